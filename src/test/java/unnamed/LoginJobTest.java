package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, login and server settings jobs: MainMidlet in MicroEmulator's headless host, against the stand-in game
 * server, driven with keys and the native text entry as a user would.
 */
public class LoginJobTest {
   @BeforeClass
   public static void start() throws Exception {
      // No logout here: each test logs out itself, since their order isn't fixed.
      Emulator.start();
   }

   @Test
   public void wrongPasswordIsRefusedThenTheRightOneEntersTheWorld() throws Exception {
      Emulator.logout();
      Object form = Emulator.waitFor("AccountPanel");
      Emulator.type(form, 0, "alice");
      Emulator.type(form, 1, "wrong");
      // Cleared so that the check below sees a message set by this refusal, not an earlier one.
      Emulator.type("Strings").getField("errorMessage").set(null, "");
      Emulator.choose(form, 3);
      Emulator.waitFor("TextBox");
      assertTrue(((String)Emulator.get("Strings", null, "errorMessage")).length() > 0);
      // Fire closes the refusal and shows the same form again.
      Emulator.key(-5);
      assertEquals(form, Emulator.waitFor("AccountPanel"));
      // Screen state 0: the refusal keeps the loop off the map.
      assertEquals(new Integer(0), Emulator.get("Clock", null, "screenState2"));

      // The form keeps the name alice; only the password is typed again.
      Emulator.type(form, 1, "secret");
      Emulator.choose(form, 3);
      Emulator.enterWorld("alice");
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      assertNotNull(Emulator.get("Game", null, "localPlayer"));
      assertNull(Emulator.top());
   }

   /**
    * Register: the reply's extra text shows the new account's password, which fills the form; log
    * in (a first character made), log out with 1-#-9, log in again from the form as it comes back,
    * make a second character with the right soft key and enter with it (r=65 names its pid). The
    * news of the update stays out of Game.infoText, the device text that the requests send as scc=.
    */
   @Test
   public void aRegisteredAccountLogsInOutAndInAgainWithASecondCharacter() throws Exception {
      Emulator.logout();
      Object form = Emulator.waitFor("AccountPanel");
      // Row 4 opens the register form: its row 0 takes the name, its row 1 sends it.
      Emulator.choose(form, 4);
      Emulator.type(Emulator.top(), 0, "newbie");
      Emulator.choose(Emulator.top(), 1);
      Emulator.waitFor("TextBox");
      // Read while the notice shows; the fire that follows closes it.
      String details = (String)Emulator.get("Game", null, "errorText2");
      Emulator.key(-5);
      form = Emulator.waitFor("AccountPanel");
      // The form's accountName holds the password, as the saved-login test reads it too.
      assertTrue(details, details.indexOf(", password: " + Emulator.get("AccountPanel", form, "accountName")) > 0);
      Emulator.choose(form, 3);
      Emulator.enterWorld("newbie");
      Emulator.logout();
      // The form comes back filled, so row 3 logs in without typing.
      Emulator.choose(Emulator.waitFor("AccountPanel"), 3);
      Emulator.waitFor("ChoiceList");
      // Right soft on the character list asks for a new character (r=58) and opens the name entry.
      Emulator.key(-7);
      Emulator.enter("newbie2");
      Vector characters = (Vector)Emulator.get("Clock", null, "entityList");
      // Up to 5 s for the second character to reach the list.
      for(int i = 0; i < 50 && characters.size() < 2; ++i) {
         Thread.sleep(100L);
      }
      Emulator.enterWorld("newbie2");
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      assertEquals(String.valueOf(Emulator.get("Unit", characters.elementAt(1), "typeId")),
            Emulator.server.worldEntries.get(Emulator.server.worldEntries.size() - 1));
      assertEquals("", Emulator.get("Game", null, "infoText"));
   }

   /**
    * Two accounts in at once: gil fills its character list here, then hal logs in at the stand-in
    * from another client (an r=60 as Game.sendRequest writes it). gil's right soft key (r=58, uid=
    * the login reply's user id) gets the limit's refusal, not a name entry for hal's account.
    */
   @Test
   public void theCharacterRequestsActOnTheirOwnAccount() throws Exception {
      Emulator.logout();
      Emulator.server.addAccount("gil", "pwd");
      Emulator.server.addAccount("hal", "pwd");
      Object form = Emulator.waitFor("AccountPanel");
      Emulator.type(form, 0, "gil");
      Emulator.type(form, 1, "pwd");
      Emulator.choose(form, 3);
      Emulator.enter("gil1");
      Vector characters = (Vector)Emulator.get("Clock", null, "entityList");
      // Each pass waits for i-1 characters and asks for one more, so gil1 to gil4 make four; the
      // fifth ask is made after hal's login.
      for(int i = 2; i <= 5; ++i) {
         for(int j = 0; j < 50 && characters.size() < i - 1; ++j) {
            Thread.sleep(100L);
         }
         Emulator.waitFor("ChoiceList");
         if(i == 5) {
            // The request as the client writes it: cv=1 and es= the query encoded with alphabet 1.
            new java.net.URL(Emulator.server.url() + "cv=1&es=" + CustomBase64.encode((byte)1, "r=60&un=hal&pwd=pwd&s=0".getBytes())).openStream().close();
         }
         Emulator.key(-7);
         if(i < 5) {
            Emulator.enter("gil" + i);
         }
      }
      // The limit's refusal, not a name entry.
      Emulator.waitFor("TextBox");
      Emulator.key(-5);
      Emulator.enterWorld("gil");
      // Still four: the fifth was refused.
      assertEquals(4, characters.size());
   }

   /** The left arrow on the character list deletes the character once confirmed (r=64). */
   @Test
   public void leftArrowDeletesACharacter() throws Exception {
      Emulator.logout();
      Emulator.server.addAccount("dora", "pwd");
      Emulator.login("dora", "pwd");
      // The first login made a character named dora.
      Emulator.logout();
      Emulator.choose(Emulator.waitFor("AccountPanel"), 3);
      Emulator.waitFor("ChoiceList");
      // Left arrow on row 0 asks to delete dora; fire confirms, so enterWorld finds no character
      // and makes dora2.
      Emulator.key(-3);
      Emulator.key(-5);
      Emulator.enterWorld("dora2");
      assertEquals("dora2", Emulator.get("Unit", ((Vector)Emulator.get("Clock", null, "entityList")).elementAt(0), "title"));
   }

   /** Row 6 types a new password for the form's account (r=68); its answer fills the form. */
   @Test
   public void row6SetsANewPassword() throws Exception {
      Emulator.logout();
      Emulator.server.addAccount("pat", "old");
      Object form = Emulator.waitFor("AccountPanel");
      Emulator.type(form, 0, "pat");
      Emulator.type(form, 1, "old");
      Emulator.type(form, 6, "new");
      // Up to 5 s for r=68 to replace the form; the new form carries the answer.
      for(int i = 0; i < 50 && Emulator.top() == form; ++i) {
         Thread.sleep(100L);
      }
      assertEquals("new", Emulator.get("AccountPanel", Emulator.waitFor("AccountPanel"), "accountName"));
   }

   /**
    * The check box keeps the login in the record store; the start (loadLogin, after what the
    * program held in memory is gone) fills the form with it, on the login row.
    */
   @Test
   public void theCheckedBoxKeepsTheLoginForTheNextStart() throws Exception {
      Emulator.logout();
      // Row 2 is the check box; fire ticks it before the login.
      Emulator.choose(Emulator.waitFor("AccountPanel"), 2);
      Emulator.login("alice", "secret");
      Emulator.logout();
      // Wipes the copies held in memory, so only the record store can fill the form.
      Emulator.type("Game").getField("loginName").set(null, "");
      Emulator.type("Game").getField("announcementText").set(null, "");
      Emulator.type("Strings").getField("savedAccount").set(null, null);
      Emulator.call("Clock", null, "loadLogin", new Object[0]);
      // Clears the screens so that showLogin puts a new form on top.
      Emulator.call("Clock", Emulator.clock(), "clearScreens", new Object[0]);
      Emulator.call("Clock", Emulator.clock(), "showLogin", new Object[0]);
      Object form = Emulator.waitFor("AccountPanel");
      // serverName holds the account name and accountName the password; row 3 is the login row.
      assertEquals("alice", Emulator.get("AccountPanel", form, "serverName"));
      assertEquals("secret", Emulator.get("AccountPanel", form, "accountName"));
      assertEquals(new Integer(3), Emulator.get("AccountPanel", form, "selectedIndex"));
   }

   /** The server settings job: the start asks for them (r=124) and keeps the JSON reply's values. */
   @Test
   public void serverSettingsArriveAtTheStart() throws Exception {
      // Up to 5 s: the r=124 reply may come after the start has returned.
      for(int i = 0; i < 50 && !new Integer(30).equals(Emulator.get("Game", null, "arenaApplyLevel")); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(new Integer(30), Emulator.get("Game", null, "arenaApplyLevel"));
      assertEquals(new Integer(1), Emulator.get("Game", null, "arenaIsApply"));
   }
}
