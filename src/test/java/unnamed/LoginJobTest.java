package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, login and server settings jobs: MainMidlet in MicroEmulator's headless host, against the stand-in game
 * server, driven with keys and the native text entry as a user would.
 */
public class LoginJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
   }

   @Test
   public void wrongPasswordIsRefusedThenTheRightOneEntersTheWorld() throws Exception {
      Object form = Emulator.waitFor("AccountPanel");
      Emulator.type(form, 0, "alice");
      Emulator.type(form, 1, "wrong");
      Emulator.type("Strings").getField("errorMessage").set(null, "");
      Emulator.choose(form, 3);
      Emulator.waitFor("TextBox");
      assertTrue(((String)Emulator.get("Strings", null, "errorMessage")).length() > 0);
      Emulator.key(-5);
      assertEquals(form, Emulator.waitFor("AccountPanel"));
      assertEquals(new Integer(0), Emulator.get("Clock", null, "screenState2"));

      Emulator.type(form, 1, "secret");
      Emulator.choose(form, 3);
      for(int i = 0; i < 100 && !new Integer(10).equals(Emulator.get("Clock", null, "screenState2")); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      assertNotNull(Emulator.get("Game", null, "localPlayer"));
      assertNull(Emulator.top());
   }

   /** The server settings job: the start asks for them (r=124) and keeps the JSON reply's values. */
   @Test
   public void serverSettingsArriveAtTheStart() throws Exception {
      for(int i = 0; i < 50 && !new Integer(30).equals(Emulator.get("Game", null, "arenaApplyLevel")); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(new Integer(30), Emulator.get("Game", null, "arenaApplyLevel"));
      assertEquals(new Integer(1), Emulator.get("Game", null, "arenaIsApply"));
   }
}
