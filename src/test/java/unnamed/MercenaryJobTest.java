package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GameServerStub;

/**
 * Mercenaries and pet fusion. Above the start the stand-in has three NPCs: Captain Rook (two cells
 * up, action 122: r=122 type 10, the hire list in HireScreen 194), Broker Sal (up left, action 192:
 * the hired ones in RentScreen 192) and Breeder Mei (up right, action 171: FusionPanel). Key path
 * 1-7-2 lists the hired ones in HiredTroopList 190.
 */
public class MercenaryJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("gwen", "pwd");
      Emulator.server.addAccount("hugo", "pwd");
      Emulator.server.addAccount("iris", "pwd");
      Emulator.server.addAccount("jack", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   /** Logs a fresh account in; the client's pid. */
   private static int login(String name) throws Exception {
      Emulator.logout();
      Emulator.login(name, "pwd");
      // 10 means the player is in the world.
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      return Emulator.cell(Emulator.get("Game", null, "localPlayer"), "typeId");
   }

   /**
    * Walks to (column, 4) by the client's own idea of where the player stands (after an earlier
    * login in the same run it may differ from the server's), steps up and talks: greeting, menu,
    * row 0.
    */
   private static void talkAbove(int column) throws Exception {
      Object player = Emulator.get("Game", null, "localPlayer");
      // Up to 30 steps: the row is fixed first, then the column.
      for(int i = 0; i < 30 && (Emulator.cell(player, "column") != column || Emulator.cell(player, "row") != 4); ++i) {
         int row = Emulator.cell(player, "row");
         Emulator.key(row < 4 ? -2 : row > 4 ? -1 : Emulator.cell(player, "column") < column ? -4 : -3);
      }
      // One step up from row 4 faces the NPC above.
      Emulator.key(-1);
      Emulator.talk();
   }

   /** Opens the screen's popup (fire), goes down to the entry and confirms it. */
   private static void choose(int entry) throws Exception {
      Emulator.key(-5);
      for(int i = 0; i < entry; ++i) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
   }

   @Test
   public void aConfirmedHireIsPaidListedOnPath172AndRentedOut() throws Exception {
      int pid = login("gwen");
      talkAbove(5);
      Object hire = Emulator.waitFor("HireScreen");
      // items is read through its declared field.
      java.lang.reflect.Field items = hire.getClass().getDeclaredField("items");
      items.setAccessible(true);
      // 20 mercenaries on the first page.
      assertEquals(20, ((Vector)items.get(hire)).size());
      Object first = Emulator.call("HireScreen", hire, "getSelectedMercenary", new Object[0]);
      assertEquals("Bran 1", Emulator.get("Unit", first, "title"));
      int gold = Emulator.server.goldOf(pid);
      // Popup: self-introduction, #146, hire, next page; the hire asks first (ChoiceList 194).
      choose(2);
      Object question = Emulator.waitFor("ChoiceList");
      assertEquals(new Short((short)194), Emulator.get("BaseScreen", question, "kind"));
      Emulator.key(-5);
      // Confirming the question brings back a new HireScreen.
      hire = Emulator.waitForOther("HireScreen", question);
      for(int i = 0; i < 50 && Emulator.server.hires.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      // The server logs a hire as pid/mercenary id.
      assertEquals(pid + "/3001", Emulator.server.hires.get(0));
      // The first mercenary costs 20 gold.
      assertEquals(gold - 20, Emulator.server.goldOf(pid));
      Emulator.key(-7);

      // '1', '7', '2'.
      Emulator.keys(49, 55, 50);
      Object troops = Emulator.waitFor("HiredTroopList");
      Vector soldiers = (Vector)Emulator.get("HiredTroopList", troops, "soldiers");
      assertEquals(1, soldiers.size());
      assertEquals("Bran 1", Emulator.get("Unit", soldiers.elementAt(0), "title"));
      Emulator.key(-7);

      // Broker Sal: the form; row 0 picks the mercenary (its terms follow: the lowest rent 20 gold).
      talkAbove(4);
      Object rent = Emulator.waitFor("RentScreen");
      choose(1);
      // The rent stays 0 until the mercenary's terms arrive.
      for(int i = 0; i < 50 && ((int[])Emulator.get("RentScreen", rent, "rents"))[0] == 0; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(20, ((int[])Emulator.get("RentScreen", rent, "rents"))[0]);
      // Row 5 types the rent (the form rebuilds its rows after each change, from row 0): 5 is below
      // the lowest and is refused, 25 is taken.
      String[] rents = {"5", "25"};
      for(int r = 0; r < 2; ++r) {
         // The form restarts from row 0 after each change, so five steps down reach row 5 every
         // round.
         for(int i = 0; i < 5; ++i) {
            Emulator.key(-2);
         }
         Emulator.key(-5);
         Emulator.enter(rents[r]);
         // The left soft key submits the rent; the question that follows is confirmed with fire.
         Emulator.key(-6);
         Emulator.waitFor("ChoiceList");
         Emulator.key(-5);
         if(r == 0) {
            Object refusal = Emulator.waitFor("TextBox");
            Emulator.key(-5);
            assertTrue(Emulator.top() != refusal);
         }
      }
      Emulator.waitForOther("HiredTroopList", rent);
      List<GameServerStub.Mercenary> own = Emulator.server.troopsOf(pid);
      // The server logs a rental as pid/mercenary id/rent/last field.
      assertEquals(pid + "/" + own.get(0).id + "/25/0", Emulator.server.rentals.get(0));
      // Only one rental: the refused rent of 5 is not recorded.
      assertEquals(1, Emulator.server.rentals.size());
      Emulator.key(-7);
   }

   @Test
   public void theSecondPageOffersTheDearOnesAndAHireBeyondTheGoldIsRefused() throws Exception {
      int pid = login("hugo");
      talkAbove(5);
      Object hire = Emulator.waitFor("HireScreen");
      // Entry 3 on the first page is the next page.
      choose(3);
      hire = Emulator.waitForOther("HireScreen", hire);
      assertEquals(new Integer(1), Emulator.get("Clock", null, "currentPage"));
      int gold = Emulator.server.goldOf(pid);
      // Popup: page before, self-introduction, #146, hire.
      choose(3);
      Emulator.waitFor("ChoiceList");
      Emulator.key(-5);
      Object refusal = Emulator.waitFor("TextBox");
      // The refused hire takes no gold.
      assertEquals(gold, Emulator.server.goldOf(pid));
      Emulator.key(-5);
      assertTrue(Emulator.top() == hire);
      Emulator.key(-7);
   }

   @Test
   public void entry146ShowsTheMercenaryInPetPanel191() throws Exception {
      login("jack");
      talkAbove(5);
      Object hire = Emulator.waitFor("HireScreen");
      Object first = Emulator.call("HireScreen", hire, "getSelectedMercenary", new Object[0]);
      // Entry 1 is #146.
      choose(1);
      Object panel = Emulator.waitFor("PetPanel");
      assertEquals(new Short((short)191), Emulator.get("BaseScreen", panel, "kind"));
      // The panel shows the same mercenary object, not a copy.
      assertTrue(Emulator.get("PetPanel", panel, "pet") == first);
      Emulator.key(-7);
      assertTrue(Emulator.top() == hire);
      Emulator.key(-7);
   }

   @Test
   public void twoPetsFuseIntoTheMainOneWithTheSecondsBestStat() throws Exception {
      int pid = login("iris");
      talkAbove(6);
      Object panel = Emulator.waitFor("FusionPanel");
      // Fusing before both pets are chosen is refused.
      Emulator.key(-6);
      Emulator.waitFor("TextBox");
      Emulator.key(-5);
      assertTrue(Emulator.top() == panel);
      // Row 0: the main pet (Pup, slot 20); row 2: the second one (Kit, the only one left).
      choose(1);
      Emulator.key(-2);
      Emulator.key(-2);
      choose(1);
      assertEquals(new Integer(20), Emulator.get("FusionPanel", panel, "firstPick"));
      assertEquals(new Integer(21), Emulator.get("FusionPanel", panel, "secondPick"));
      Emulator.key(-6);
      for(int i = 0; i < 50 && Emulator.server.fusions.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(pid + "/20+21", Emulator.server.fusions.get(0));
      List<GameServerStub.Pet> pets = Emulator.server.petsOf(pid);
      assertEquals(1, pets.size());
      assertEquals(4, pets.get(0).level);
      // Kit's best stat is its 24 of attribute 7 (the fifth): half of it goes to Pup's 30.
      assertEquals(42, pets.get(0).stats[4]);
      // The bag that follows has lost the second pet.
      Object bag = Emulator.call("Game", null, "getSceneData", new Object[0]);
      // The bag is fetched again on every round, for up to 5 s, until slot 21 is gone.
      for(int i = 0; i < 50 && Emulator.call("ItemBag", bag, "getItemSlot", new Object[]{new Short((short)21)}) != null; ++i) {
         Thread.sleep(100L);
         bag = Emulator.call("Game", null, "getSceneData", new Object[0]);
      }
      assertNull(Emulator.call("ItemBag", bag, "getItemSlot", new Object[]{new Short((short)21)}));
      Emulator.key(-7);
      assertTrue(Emulator.top() != panel);
   }
}
