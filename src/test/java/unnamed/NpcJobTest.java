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
 * is shown and the script has ended.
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
}
