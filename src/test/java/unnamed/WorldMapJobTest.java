package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * World map and map jumps, and the task list: 1 then fire asks r=90 and opens MapScreen kind 41 on
 * the stand-in's region (its two maps, the field and the shore); a place confirmed with its cost
 * jumps there (r=91 op 14), and the client enters the world again on the new map (r=65). 1-7-0
 * opens the task list (MapNpcMenu kind 9) of the missions section 8 brought; its detail rows jump
 * to the mission's target (12) and back to its NPC (11); its abandon row drops the mission.
 */
public class WorldMapJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      // One account per test, so each test starts with its own character, unmoved by the jumps of
      // the others.
      Emulator.server.addAccount("wanda", "pwd");
      Emulator.server.addAccount("xena", "pwd");
      Emulator.server.addAccount("yuri", "pwd");
      Emulator.server.addAccount("zora", "pwd");
      Emulator.server.addAccount("vera", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   private static void freshLogin(String name) throws Exception {
      // Logging out first makes every test start from the login form, whatever the test before it
      // left open.
      Emulator.logout();
      Emulator.login(name, "pwd");
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
   }

   private static int number(String type, Object target, String field) throws Exception {
      // Read through Number, so Byte, Short and Integer fields all come back as int.
      return ((Number)Emulator.get(type, target, field)).intValue();
   }

   private static void keys(int key, int times) throws Exception {
      for(int i = 0; i < times; ++i) {
         Emulator.key(key);
      }
   }

   /** Waits until the stand-in has recorded a jump, and the client has entered the world on its map. */
   private static String awaitJump(int jumpsBefore, int map) throws Exception {
      List jumps = Emulator.server.jumps;
      // Up to 10 s, until a new jump is recorded, both Game.mapId and the active zone's map are
      // the target, and input is unlocked again.
      for(int i = 0; i < 100 && (jumps.size() == jumpsBefore || number("Game", null, "mapId") != map
            || number("TileMap", Emulator.get("Game", null, "activeZone"), "mapId") != map
            || Boolean.TRUE.equals(Emulator.get("Clock", null, "inputLocked"))); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(jumpsBefore + 1, jumps.size());
      assertEquals(map, number("Game", null, "mapId"));
      assertEquals(map, number("TileMap", Emulator.get("Game", null, "activeZone"), "mapId"));
      assertEquals(Boolean.FALSE, Emulator.get("Clock", null, "inputLocked"));
      assertNull("the jump closes the screens", Emulator.top());
      // The jump record is "character/map/x/y"; the callers compare it against pid().
      return (String)jumps.get(jumps.size() - 1);
   }

   private static String pid() throws Exception {
      // The player's typeId is the character id the server puts first in a jump record.
      return String.valueOf(number("Unit", Emulator.get("Game", null, "localPlayer"), "typeId"));
   }

   @Test
   public void oneThenFireOpensTheWorldMapAndAConfirmedPlaceJumpsToThatMap() throws Exception {
      freshLogin("wanda");
      // The character starts on map 1010, the field.
      assertEquals(1010, number("Game", null, "mapId"));
      Emulator.key(49);
      Emulator.key(-5);
      Object map = Emulator.waitFor("MapScreen");
      assertEquals(new Short((short)41), Emulator.get("BaseScreen", map, "kind"));
      assertEquals(2, ((Vector)Emulator.get("Place", null, "places")).size());
      // The selection starts on the player's map; down goes to the place below it, the shore.
      assertEquals(1010, number("Place", Emulator.call("MapScreen", map, "getSelectedPlace", new Object[0]), "code"));
      Emulator.key(-2);
      assertEquals(1020, number("Place", Emulator.call("MapScreen", map, "getSelectedPlace", new Object[0]), "code"));
      // Fire: the place's menu; its third row (Strings 846) shows the cost, whose confirm jumps.
      Emulator.key(-5);
      keys(-2, 2);
      Emulator.key(-5);
      int before = Emulator.server.jumps.size();
      Emulator.key(-5);
      // 5/4 is the start cell that a jump to a map's place lands on.
      assertEquals(pid() + "/1020/5/4", awaitJump(before, 1020));
      Object player = Emulator.get("Game", null, "localPlayer");
      assertEquals(5, number("Unit", player, "column"));
      assertEquals(4, number("Unit", player, "row"));
   }

   @Test
   public void aPlacesListJumpsNextToTheNpcChosen() throws Exception {
      freshLogin("xena");
      Emulator.key(49);
      Emulator.key(-5);
      Object map = Emulator.waitFor("MapScreen");
      // The second row of the place's menu (Strings 844) lists who is there (r=91 op 13).
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      Object list = Emulator.waitFor("MapMenuScreen");
      assertEquals(new Short((short)43), Emulator.get("BaseScreen", list, "kind"));
      assertEquals("13/1010", Emulator.server.aidRequests.get(Emulator.server.aidRequests.size() - 1));
      // The first entry is Old Wen (7,4, facing left); its menu's last row (Strings 843) jumps.
      Emulator.key(-5);
      keys(-2, 2);
      int before = Emulator.server.jumps.size();
      Emulator.key(-5);
      // Old Wen stands at (7, 4) facing left, so the cell he faces is 7 - 1 = 6, row 4.
      assertEquals(pid() + "/1010/6/4", awaitJump(before, 1010));
      // The jump closed the world map, so it is no longer the top screen.
      assertTrue(map != Emulator.top());
   }

   /**
    * Tutorial 13 (the world map) as a mission's change would start it: Game.setFlow with the
    * mission's world fields (flow 1 = accepted, sub-type 13, the target place 1020), then
    * checkFlowReady(1), as Item2.applyStateChange does on accepting (no stand-in NPC offers a
    * quest yet). The loop's Game.tutorialFlow starts it; its keys open the map (1, fire), select
    * the target, confirm it and its cost, and the jump's end (Clock.inputLocked) lets it finish.
    */
   @Test
   public void tutorial13LeadsThroughTheWorldMapToAJump() throws Exception {
      freshLogin("zora");
      Emulator.call("Game", null, "setFlow", new Object[]{new Integer(501), new Integer(1), new Integer(13),
            new Integer(1020), new Integer(0)});
      Emulator.call("Game", null, "checkFlowReady", new Object[]{new Integer(1)});
      // Waits up to 5 s for the loop to start tutorial 13.
      for(int i = 0; i < 50 && number("Game", null, "activeType") != 13; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(13, number("Game", null, "activeType"));
      try {
         walkTutorial13();
      } finally {
         // A tutorial left running would take the keys of the tests after this one.
         Emulator.call("Game", null, "resetState", new Object[0]);
      }
   }

   private static void walkTutorial13() throws Exception {
      Emulator.key(-5);
      Emulator.key(49);
      Emulator.key(-5);
      Object map = Emulator.waitFor("MapScreen");
      // The map's hint, then fire selects the place the tutorial names (slot A, the shore).
      keys(-5, 2);
      assertEquals(1020, number("Place", Emulator.call("MapScreen", map, "getSelectedPlace", new Object[0]), "code"));
      int before = Emulator.server.jumps.size();
      // The menu with Strings 846 preselected, its cost with Strings 54 preselected, the jump.
      keys(-5, 3);
      assertEquals(pid() + "/1020/5/4", awaitJump(before, 1020));
      Emulator.key(-5);
      // Depth 11 is the tutorial's step after the jump; the fire below ends it.
      assertEquals(11, number("Game", null, "depth"));
      Emulator.key(-5);
      assertEquals(0, number("Game", null, "activeType"));
   }

   @Test
   public void theTaskListJumpsToTheMissionsTargetAndBackToItsNpc() throws Exception {
      freshLogin("yuri");
      // Keys 49, 55, 48 are the characters '1', '7', '0'.
      keys(49, 1);
      Emulator.key(55);
      Emulator.key(48);
      Object tasks = Emulator.waitFor("MapNpcMenu");
      assertEquals(new Short((short)9), Emulator.get("BaseScreen", tasks, "kind"));
      // The first entry of the task list is mission 501.
      assertEquals(501, ((int[])Emulator.get("MapNpcMenu", null, "npcIds"))[0]);
      // Fire: the entry's menu; its first row (Strings 30) the detail, whose third row is the
      // target; fire asks to confirm the cost, fire jumps (action 12).
      Emulator.key(-5);
      Emulator.key(-5);
      keys(-2, 2);
      Emulator.key(-5);
      int before = Emulator.server.jumps.size();
      Emulator.key(-5);
      // 8/6 is mission 501's target cell on the shore, 1020.
      assertEquals(pid() + "/1020/8/6", awaitJump(before, 1020));
      assertFalse(Emulator.server.aidRequests.isEmpty());
      assertEquals("12/501", Emulator.server.aidRequests.get(Emulator.server.aidRequests.size() - 1));

      // Back to the mission's NPC (action 11, the detail's second row): next to Old Wen.
      Emulator.keys(49, 55, 48);
      Emulator.waitFor("MapNpcMenu");
      Emulator.key(-5);
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      before = Emulator.server.jumps.size();
      Emulator.key(-5);
      // Back in front of Old Wen: (7 - 1, 4) on the field.
      assertEquals(pid() + "/1010/6/4", awaitJump(before, 1010));
   }

   @Test
   public void theTaskListAbandonsAMission() throws Exception {
      freshLogin("vera");
      Emulator.keys(49, 55, 48);
      Object tasks = Emulator.waitFor("MapNpcMenu");
      // Fire: the entry's menu; its second row (Strings 31), confirmed (prompt 404), abandons.
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      Emulator.key(-5);
      assertTrue(Emulator.top() != tasks);
      // The abandoned mission leaves its slot of the list as 0.
      assertEquals(0, ((int[])Emulator.get("MapNpcMenu", null, "npcIds"))[0]);
      assertNull(Emulator.call("Item2", null, "findById", new Object[]{new Integer(501)}));
      assertEquals(Boolean.FALSE, Emulator.call("Item2", null, "isAccepted", new Object[]{new Integer(501)}));
   }
}
