package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rankings and the tournament, from the map's key paths: 1-3-1 asks for the level ranking (r=45),
 * whose page (Game.parseEventList) opens InventoryScreen kind 25; its menu pages (next page: r=45
 * page 1) and shows an entry's card (r=83, Game.parseEventDetail). 1-3-3 lists the tournaments
 * (r=27), and the choice shows the round the player is in (r=89, Game.parseOptionList) on
 * TournamentScreen.
 */
public class RankingJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("rita", "pwd");
      Emulator.server.setLevel("rita", 90);
      // More characters than one page of 20 holds, so the ranking has a second page.
      for(int i = 0; Emulator.server.rankedNames(1).size() <= 20; ++i) {
         Emulator.server.addAccount("ranked" + i, "pwd");
         Emulator.server.setLevel("ranked" + i, 1 + i % 7);
      }
      Emulator.logout();
      Emulator.login("rita", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      for(int i = 0; i < 5 && Emulator.top() != null; ++i) {
         Emulator.key(-7);
      }
      Emulator.logout();
   }

   private static Object field(Object target, String name) throws Exception {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   /** The names of the entries of the page shown (Game.clanMessages), in order. */
   private static List<String> shownNames() throws Exception {
      List<String> names = new ArrayList<String>();
      Vector entries = (Vector)Emulator.get("Game", null, "clanMessages");
      for(int i = 0; i < entries.size(); ++i) {
         names.add((String)Emulator.get("Item", entries.elementAt(i), "name"));
      }
      return names;
   }

   /** Opens the list's menu and confirms the entry with that text. */
   private static void chooseFromMenu(Object list, int text) throws Exception {
      Emulator.key(-5);
      Object menu = field(list, "menu");
      String label = (String)Emulator.call("Strings", null, "get", new Object[]{new Integer(text)});
      for(int i = 0; i < 6 && !label.equals(Emulator.call("ChoiceList", menu, "getLabel", new Object[0])); ++i) {
         Emulator.key(-2);
      }
      assertEquals(label, Emulator.call("ChoiceList", menu, "getLabel", new Object[0]));
      Emulator.key(-5);
   }

   @Test
   public void theLevelRankingPagesAndShowsACard() throws Exception {
      Emulator.keys(49, 51, 49);
      Object list = Emulator.waitFor("InventoryScreen");
      assertEquals(new Short((short)25), Emulator.get("BaseScreen", list, "kind"));
      List<String> ranked = Emulator.server.rankedNames(1);
      assertEquals(ranked.subList(0, 20), shownNames());
      assertEquals("rita", shownNames().get(0));
      int pages = (ranked.size() + 19) / 20;
      assertEquals(new Integer(pages), field(list, "totalCount"));
      // rita leads: 100 % of the ranked are not ahead of her.
      assertEquals(new Integer(100), field(list, "percent"));

      chooseFromMenu(list, 97);
      Object second = Emulator.waitForOther("InventoryScreen", list);
      assertEquals(new Integer(1), Emulator.get("Clock", null, "currentPage"));
      assertEquals(ranked.subList(20, Math.min(40, ranked.size())), shownNames());
      assertEquals(new Short((short)21), Emulator.get("Item", ((Vector)Emulator.get("Game", null, "clanMessages")).elementAt(0), "id"));

      chooseFromMenu(second, 124);
      for(int i = 0; i < 50 && !Boolean.TRUE.equals(field(second, "showingDetail")); ++i) {
         Thread.sleep(100L);
      }
      Object card = field(second, "selectedItem");
      assertEquals(ranked.get(20), Emulator.get("Item", card, "name"));
      assertTrue(((String)Emulator.get("Item", card, "desc")).endsWith(" gold"));

      // Back leaves the card, then the list (its close drops the entries).
      Emulator.key(-7);
      Emulator.key(-7);
      assertTrue(Emulator.top() != second);
      assertEquals(null, Emulator.get("Game", null, "clanMessages"));
   }

   @Test
   public void theTournamentShowsThePlayersRound() throws Exception {
      Emulator.keys(49, 51, 51);
      Object tournaments = Emulator.waitFor("ChoiceList");
      assertEquals(new Short((short)27), Emulator.get("BaseScreen", tournaments, "kind"));
      Emulator.key(-5);
      Object screen = Emulator.waitFor("TournamentScreen");

      int id = ((Number)Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "typeId")).intValue();
      int round = Emulator.server.cupRoundOf(id);
      assertEquals("" + (round + 1), field(screen, "roundNumber"));
      assertEquals("Stand-in Cup", field(screen, "eventName"));
      String[] first = (String[])field(screen, "player1Names");
      String[] second = (String[])field(screen, "player2Names");
      int[] winners = (int[])field(screen, "winnerIndices");
      List<String> shown = new ArrayList<String>();
      for(int i = 0; i < first.length; ++i) {
         shown.add(first[i] + "/" + second[i] + "/" + winners[i]);
      }
      assertEquals(Emulator.server.cupPairings(round), shown);
      // rita has the highest level, so she wins through to the final.
      assertEquals(Emulator.server.cupPairings(round).size(), 1);

      Emulator.key(-7);
      assertTrue(Emulator.top() == tournaments);
      Emulator.key(-7);
      assertTrue(Emulator.top() == null);
   }

   @Test
   public void fireOnAPairingAsksForItsMatch() throws Exception {
      Emulator.keys(49, 51, 51);
      Emulator.waitFor("ChoiceList");
      Emulator.key(-5);
      Object screen = Emulator.waitFor("TournamentScreen");
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.server.matchRequests.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      assertEquals("" + ((int[])field(screen, "winScores"))[0], Emulator.server.matchRequests.get(0));
      Emulator.key(-7);
      Emulator.key(-7);
   }
}
