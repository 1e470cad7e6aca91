package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The marriage hub: on the bare map 1-*-3 asks for the hub's data (r=13 with the account and
 * login-reward sections) and its reply opens MarriagePanel kind 227. Tab 1 is the login-reward
 * grid: fire claims today's reward (r=13 with the reward section alone, read by claimLoginReward),
 * once. Tab 2's wedding rows open WeddingListScreen kind 212 (r=23): invitations the ceremonies
 * (mode 0), the spouse row the halls to apply for (mode 1), only for the married; a row's question
 * is yes or no, and yes takes part (r=23, stype 1). The unread-mail row opens the system mail, the
 * news row tab 0; tab 3's war rows the wars (r=27). Tab 4, the task list, jumps as the list alone
 * does.
 */
public class MarriageJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("gwen", "pwd");
      Emulator.server.partners.put("gwen", "Hal");
      Emulator.server.addAccount("ivo", "pwd");
      Emulator.server.addAccount("jade", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   private static Object openHub(String name) throws Exception {
      Emulator.logout();
      Emulator.login(name, "pwd");
      Emulator.keys(49, 42, 51);
      return Emulator.waitFor("MarriagePanel");
   }

   private static int number(String type, Object target, String name) throws Exception {
      return ((Number)Emulator.get(type, target, name)).intValue();
   }

   @Test
   public void todaysRewardIsClaimedOnceAndTheWeddingRowsOpenTheirLists() throws Exception {
      Object hub = openHub("gwen");
      assertEquals(new Short((short)227), Emulator.get("BaseScreen", hub, "kind"));
      assertEquals("Hal", Emulator.get("Account", Emulator.get("Game", null, "currentAccount"), "partnerName"));
      assertEquals(3, number("Game", null, "counter"));
      assertEquals(3, number("MarriagePanel", null, "pendingAction"));
      assertEquals(1, number("MarriagePanel", null, "pendingCode"));
      Object player = Emulator.get("Game", null, "localPlayer");
      int gold = number("Hero", player, "goldCount");

      // Tab 1, fire: today's reward (day 3: 30 gold) is claimed, with its message.
      Emulator.key(51);
      Emulator.key(-5);
      Emulator.waitFor("TextBox");
      int id = number("Unit", player, "typeId");
      assertEquals(id + "/3", Emulator.server.claims.get(Emulator.server.claims.size() - 1));
      assertEquals(gold + 30, number("Hero", player, "goldCount"));
      assertEquals(3, number("MarriagePanel", null, "savedIndex"));
      // The hub's data came again: day 3 is claimed now, and fire claims nothing more.
      for(int i = 0; i < 50 && number("MailInfo", ((Object[])Emulator.get("Game", null, "dayRewards"))[2], "flags") != 0; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(0, number("MailInfo", ((Object[])Emulator.get("Game", null, "dayRewards"))[2], "flags"));
      assertEquals(0, number("MarriagePanel", null, "pendingCode"));
      Emulator.key(-5);
      assertTrue(Emulator.top() == hub);
      int claims = Emulator.server.claims.size();
      Emulator.key(-5);
      assertEquals(claims, Emulator.server.claims.size());
      assertEquals(gold + 30, number("Hero", player, "goldCount"));

      // Tab 2, row 2 (invitations): the ceremonies.
      Emulator.key(51);
      Emulator.key(-2);
      Emulator.key(-2);
      Emulator.key(-5);
      Object list = Emulator.waitFor("WeddingListScreen");
      assertEquals(new Short((short)212), Emulator.get("BaseScreen", list, "kind"));
      assertEquals(0, number("WeddingListScreen", list, "mode"));
      assertEquals(1, ((Vector)Emulator.field("WeddingListScreen", list, "entries")).size());
      // Fire asks yes or no; yes goes to the wedding (r=23, stype 1), and the list comes again.
      Emulator.key(-5);
      assertEquals(new Short((short)212), Emulator.get("BaseScreen", Emulator.waitFor("ChoiceList"), "kind"));
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.top() == list; ++i) {
         Thread.sleep(100L);
      }
      assertTrue(Emulator.server.weddingLog.contains("gwen attends Lotus Garden"));
      Emulator.waitFor("WeddingListScreen");
      Emulator.key(-7);
      assertTrue(Emulator.top() == hub);

      // Row 1 (the spouse): the halls to apply for.
      Emulator.key(-1);
      Emulator.key(-5);
      list = Emulator.waitFor("WeddingListScreen");
      assertEquals(1, number("WeddingListScreen", list, "mode"));
      Object hall = Emulator.call("WeddingListScreen", list, "getSelectedEntry", new Object[0]);
      assertEquals("Rose Hall", Emulator.get("WeddingEntry", hall, "name"));
      // Lotus Garden, of style 1: its question names the first wedding style.
      Emulator.key(-2);
      hall = Emulator.call("WeddingListScreen", list, "getSelectedEntry", new Object[0]);
      String question = (String)Emulator.call("WeddingListScreen", list, "describeEntry", new Object[]{hall});
      assertTrue(question, question.indexOf("Lotus Garden\u8fdb\u884c\u4e2d\u5f0f") >= 0);
      Emulator.key(-7);
      Emulator.key(-7);
      assertTrue(Emulator.top() == null);
   }

   /** The hub on tab 2, fire on the row that many up from row 0 (the cursor wraps to row 5). */
   private static Object fireSummaryRow(int up) throws Exception {
      Object hub = openHub("ivo");
      Emulator.key(51);
      Emulator.key(51);
      for(int i = 0; i < up; ++i) {
         Emulator.key(-1);
      }
      Emulator.key(-5);
      return hub;
   }

   @Test
   public void theUnreadMailRowOpensTheSystemMail() throws Exception {
      Object hub = fireSummaryRow(1);
      Emulator.waitFor("MailView");
      Emulator.key(-7);
      assertTrue(Emulator.top() == hub);
      Emulator.key(-7);
   }

   @Test
   public void theNewsRowTurnsToTheNews() throws Exception {
      Object hub = fireSummaryRow(2);
      assertEquals(0, number("MarriagePanel", hub, "tab"));
      Emulator.key(-7);
   }

   @Test
   public void theWarRowsOpenTheWars() throws Exception {
      openHub("ivo");
      for(int i = 0; i < 3; ++i) {
         Emulator.key(51);
      }
      Emulator.key(-5);
      assertEquals(new Short((short)27), Emulator.get("BaseScreen", Emulator.waitFor("ChoiceList"), "kind"));
      Emulator.key(-7);
      Emulator.key(-7);
   }

   @Test
   public void theSpouseRowOpensNoApplicationsForTheUnmarried() throws Exception {
      Object hub = openHub("ivo");
      assertEquals("", Emulator.get("Account", Emulator.get("Game", null, "currentAccount"), "partnerName"));
      Emulator.key(51);
      Emulator.key(51);
      Emulator.key(-2);
      Emulator.key(-5);
      Thread.sleep(500L);
      assertTrue(Emulator.top() == hub);
      Emulator.key(-7);
      assertTrue(Emulator.top() == null);
   }

   @Test
   public void theTaskTabJumpsToTheMissionsTarget() throws Exception {
      openHub("jade");
      // Left to tab 4; fire: the entry's menu, its detail, the target row, the cost, the jump (12).
      Emulator.key(-3);
      Emulator.key(-5);
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-2);
      Emulator.key(-5);
      int before = Emulator.server.aidRequests.size();
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.server.aidRequests.size() == before; ++i) {
         Thread.sleep(100L);
      }
      assertEquals("12/501", Emulator.server.aidRequests.get(before));
   }
}
