package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log out: key path 1-#-9 on the map runs Game.forceLogout (r=18, waits for its answer, drops the
 * world) and brings the login form back; the next login enters the world without the old pid.
 */
public class LogoutJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("lou", "pwd");
      Emulator.server.addAccount("lia", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.server.logoutStatus = 0;
      Emulator.logout();
   }

   /**
    * The local player's typeId is the pid the server knows.
    */
   private static int playerId() throws Exception {
      return ((Number)Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "typeId")).intValue();
   }

   @Test
   public void keyPath1Hash9LogsOutAndTheNextLoginNamesNoOldPid() throws Exception {
      // Logging out first starts the test from the login form, whatever the earlier tests left.
      Emulator.logout();
      Emulator.login("lou", "pwd");
      int pid = playerId();
      // The session is keyed by cacheStamp on the server, so its removal shows the logout arrived.
      Object stamp = Emulator.field("Game", null, "cacheStamp");
      assertTrue(Emulator.server.sessions.containsKey(stamp));
      // '1', '#', '9'.
      Emulator.keys(49, 35, 57);
      Emulator.waitFor("AccountPanel");
      // Here the login form gives 0; once in the world it is 10, as the second login below shows.
      assertEquals(new Integer(0), Emulator.get("Clock", null, "screenState2"));
      assertEquals(String.valueOf(pid), Emulator.server.logouts.get(Emulator.server.logouts.size() - 1));
      assertFalse(Emulator.server.sessions.containsKey(stamp));
      assertNull(Emulator.get("Game", null, "localPlayer"));
      // Clearing the pid keeps it from reaching the next login's world entry.
      assertEquals(new Integer(0), Emulator.get("Game", null, "playerId"));

      Emulator.login("lia", "pwd");
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      assertEquals(String.valueOf(playerId()), Emulator.server.worldEntries.get(Emulator.server.worldEntries.size() - 1));
      assertTrue(playerId() != pid);
   }

   /**
    * The status is the two bytes after the tag, high first: 0xFF00 (-256) is a refusal, and
    * forceLogout says so as soon as the answer is in (not after its 8 s wait). The loop polls the
    * same connection, so it is held at its key queue meanwhile, or it would take the answer.
    */
   @Test
   public void forceLogoutReadsTheTwoByteStatus() throws Exception {
      Emulator.logout();
      Emulator.login("lou", "pwd");
      // As a short, 0xFF00 is -256, and its high byte 0xFF is sent first.
      Emulator.server.logoutStatus = (short)0xFF00;
      Emulator.type("Clock").getField("screenState2").set(null, new Integer(0));
      Field field = Emulator.type("Clock").getDeclaredField("keys");
      field.setAccessible(true);
      Object ok;
      long start;
      // The pause lets the loop reach its key queue and block there before forceLogout sends.
      synchronized(field.get(Emulator.clock())) {
         Thread.sleep(300L);
         start = System.currentTimeMillis();
         ok = Emulator.call("Game", null, "forceLogout", new Object[0]);
      }
      long took = System.currentTimeMillis() - start;
      // The refusing status is reset before any assert, so a failure does not leave it set for
      // later tests.
      Emulator.server.logoutStatus = 0;
      // The login form is brought back here, so the class ends on it even if an assert fails.
      Emulator.call("Clock", Emulator.clock(), "showLogin", new Object[0]);
      assertFalse(((Boolean)ok).booleanValue());
      // 4000 ms is half the 8 s wait, so an answer read only after the timeout fails this assert.
      assertTrue("answered after " + took + " ms", took < 4000L);
      assertNull(Emulator.get("Game", null, "localPlayer"));
   }
}
