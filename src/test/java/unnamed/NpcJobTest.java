package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talk to NPCs, scripted dialogs: the map update brings the stand-in's NPC (section 0x2000) two
 * cells right of the start; one step right and fire open its script: the greeting (a TextBox),
 * then the menu (a ChoiceList) whose first row sends r=22 for the NPC's function; the reply's text
 * is shown and the script has ended. What a script hands to the loop is carried out: a stat change
 * goes with r=15 and comes back into the player's attributes, a fight node starts the fight
 * (r=33), and a paid choice asks its cost before it runs to its end.
 */
public class NpcJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("carol", "pwd");
      // A fresh account starts on the server's start cell, left of the NPC.
      Emulator.logout();
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   @Test
   public void fireNextToTheNpcRunsItsDialogAndItsChoiceGetsTheServersAnswer() throws Exception {
      Emulator.login("carol", "pwd");
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      Object map = Emulator.get("Game", null, "activeZone");
      Object[] npcs = (Object[])Emulator.get("TileMap", map, "entities");
      assertNotNull("the map update carries the NPCs", npcs);
      assertEquals(Emulator.server.npcs.size(), npcs.length);
      assertEquals(new Integer(101), Emulator.get("Unit", npcs[0], "typeId"));

      Emulator.key(-4);
      Emulator.key(-5);
      Emulator.waitFor("TextBox");
      assertNotNull(Emulator.get("ScriptNode", null, "instance"));

      Emulator.key(-5);
      Emulator.waitFor("ChoiceList");
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.server.npcActions.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      assertEquals("3/101", Emulator.server.npcActions.get(0));
      Object answer = Emulator.waitFor("TextBox");
      assertNull("the script has ended", Emulator.get("ScriptNode", null, "instance"));
      Emulator.key(-5);
      assertTrue(Emulator.top() != answer);
   }

   private static Object freshPlayer(String name) throws Exception {
      Emulator.logout();
      Emulator.server.addAccount(name, "pwd");
      Emulator.login(name, "pwd");
      return Emulator.get("Game", null, "localPlayer");
   }

   private static void await(java.util.List log) throws Exception {
      for(int i = 0; i < 50 && log.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
   }

   private static int stat4(Object player) throws Exception {
      return ((Integer)Emulator.call("Hero", player, "getStat", new Object[]{new Byte((byte)4)})).intValue();
   }

   @Test
   public void theStatChangeNodeSendsR15AndThePlayerGainsTheStat() throws Exception {
      Object player = freshPlayer("dina");
      int before = stat4(player);
      // Sage Liu, below the cell left of the start: left, down, and talk; the row is the stat node.
      Emulator.walkTo(4, 5);
      Emulator.talk();
      await(Emulator.server.statChanges);
      assertEquals("dina: stat 4 +2", Emulator.server.statChanges.get(0));
      for(int i = 0; i < 50 && stat4(player) == before; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(before + 2, stat4(player));
      assertEquals(new Integer(0), Emulator.get("Clock", null, "exitCode"));
   }

   @Test
   public void theFightNodeStartsTheFight() throws Exception {
      freshPlayer("eddy");
      int fights = Emulator.server.battleLog.size();
      // Warden Hu, below the cell right of the start; his row is a fight node (type 31).
      Emulator.walkTo(6, 5);
      Emulator.talk();
      for(int i = 0; i < 50 && !new Integer(22).equals(Emulator.get("Clock", null, "battlePhase")); ++i) {
         Thread.sleep(100L);
      }
      assertEquals("33/182", Emulator.server.battleLog.get(fights));
      assertEquals(new Integer(22), Emulator.get("Clock", null, "battlePhase"));
   }

   @Test
   public void aPaidChoiceAsksItsCostAndRunsToItsEnd() throws Exception {
      Object player = freshPlayer("fern");
      // Pedlar Qiu, right of the cell above the start: his quest items come first (r=13 0x4000).
      Emulator.walkTo(5, 3);
      Emulator.key(-4);
      Emulator.talk();
      // The toll's things (kind 5): the first one; the prompt (kind 72) asks its cost; yes.
      Emulator.waitFor("ChoiceList");
      Emulator.key(-5);
      Object prompt = Emulator.waitFor("ChoiceList");
      assertEquals(new Short((short)72), Emulator.get("BaseScreen", prompt, "kind"));
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.get("ScriptNode", null, "instance") != null; ++i) {
         Thread.sleep(100L);
      }
      assertNull("the script has ended", Emulator.get("ScriptNode", null, "instance"));
      assertEquals(Boolean.TRUE, Emulator.call("Item2", null, "isCompleted", new Object[]{new Integer(502)}));
      // The thing given up (20001) goes with the next poll, which a step sends at once: a loss of 1.
      Emulator.key(-3);
      await(Emulator.server.losses);
      assertEquals("[" + Emulator.cell(player, "typeId") + "/20001/-1]", Emulator.server.losses.toString());
   }
}
