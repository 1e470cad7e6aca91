package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Training slots: the stand-in's drillmaster (9,8) has one row, action 105; choosing it sends r=105
 * type 0 for him and its reply (Game.decodeRecord, section 2) opens TrainingSlotPanel with its 4
 * slots. Fire on an empty slot puts the character in (r=105 type 1, pos = the slot); fire on an
 * occupied one takes it out (type 2), which the stand-in refuses until the training time is over.
 */
public class TrainingJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("trainee", "pwd");
      Emulator.server.trainingSeconds = 2;
   }

   @AfterClass
   public static void stop() throws Exception {
      while(Emulator.top() != null) {
         Emulator.key(-7);
      }
      Emulator.logout();
   }

   private static boolean slot(String test, int index) throws Exception {
      return ((Boolean)Emulator.call("TrainingSlotPanel", null, test, new Object[]{new Integer(index)})).booleanValue();
   }

   /** Waits for a training panel other than old on top (each r=105 reply builds a new one). */
   private static Object panel(Object old) throws Exception {
      for(int i = 0; i < 50 && (Emulator.top() == old || Emulator.top() == null
            || !Emulator.top().getClass().getName().equals("unnamed.TrainingSlotPanel")); ++i) {
         Thread.sleep(100L);
      }
      Object panel = Emulator.waitFor("TrainingSlotPanel");
      assertTrue(panel != old);
      return panel;
   }

   @Test
   public void aSlotTakesTheCharacterAndGivesItBackALevelUpOnlyWhenTheTimeIsUp() throws Exception {
      Emulator.logout();
      Emulator.login("trainee", "pwd");
      Emulator.walkTo(9, 6);
      Emulator.key(-2);
      Emulator.talk();
      Object panel = panel(null);
      assertEquals(new Short((short)18), Emulator.get("BaseScreen", panel, "kind"));
      assertEquals(new Byte((byte)2), Emulator.call("TrainingSlotPanel", panel, "getState", new Object[0]));
      assertTrue(!slot("isSlotActive", 0));

      // Fire on slot 0: the character trains there.
      Emulator.key(-5);
      panel = panel(panel);
      assertTrue(slot("isSlotActive", 0));
      assertTrue(slot("isBusy", 0));

      // Taking it out at once is refused, with the stand-in's text.
      Emulator.key(-5);
      Emulator.waitFor("TextBox");
      Emulator.key(-5);
      assertTrue(Emulator.top() == panel);
      assertTrue(Emulator.server.trainings.isEmpty());

      // After the training time it comes out one level higher, and the slot is empty again.
      Thread.sleep(2200L);
      Emulator.key(-5);
      panel = panel(panel);
      int trainee = Emulator.cell(Emulator.get("Game", null, "localPlayer"), "typeId");
      assertEquals(trainee + "/0/2", Emulator.server.trainings.get(0));
      assertTrue(!slot("isSlotActive", 0));
      // The player's record follows at once (r=13): the new level.
      Object player = Emulator.get("Game", null, "localPlayer");
      for(int i = 0; i < 30 && Emulator.cell(player, "level") != 2; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(2, Emulator.cell(player, "level"));

      Emulator.key(-7);
      assertTrue(Emulator.top() == null);
      assertTrue(Emulator.get("TrainingSlotPanel", null, "current") == null);
   }
}
