package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.GameServerStub;

/**
 * The start and login job: MainMidlet in MicroEmulator's headless host, against the stand-in game
 * server, driven with keys and the native text entry as a user would. The MIDlet's classes live in
 * the emulator's class loader (it serves their resources), so they are reached by reflection.
 */
public class LoginJobTest {
   private static GameServerStub server;
   private static ClassLoader midletLoader;

   @BeforeClass
   public static void start() throws Exception {
      server = new GameServerStub();
      server.log = false;
      server.start(0);
      server.addAccount("alice", "secret");
      System.setProperty(Clock.SERVER_SETTING, server.url());
      org.microemu.app.Headless.main(new String[]{"mi.MainMidlet"});
      for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; ++i) {
         Thread.sleep(100L);
      }
      midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
   }

   @AfterClass
   public static void stop() {
      server.stop();
   }

   @Test
   public void wrongPasswordIsRefusedThenTheRightOneEntersTheWorld() throws Exception {
      Object form = waitFor("AccountPanel");
      type(form, 0, "alice");
      type(form, 1, "wrong");
      choose(form, 3);
      waitFor("TextBox");
      assertTrue(((String)get("Strings", null, "errorMessage")).length() > 0);
      key(-5);
      assertEquals(form, waitFor("AccountPanel"));
      assertEquals(new Integer(0), get("Clock", null, "screenState2"));

      type(form, 1, "secret");
      choose(form, 3);
      for(int i = 0; i < 100 && !new Integer(10).equals(get("Clock", null, "screenState2")); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(new Integer(10), get("Clock", null, "screenState2"));
      assertNotNull(get("Game", null, "localPlayer"));
      assertNull(clock().getClass().getMethod("getActivePanel").invoke(clock()));
   }

   /** Moves the selection to the row, presses fire, types into the native entry and confirms. */
   private static void type(Object form, int row, String text) throws Exception {
      choose(form, row);
      Displayable entry = null;
      for(int i = 0; i < 50 && !((entry = ((Display)get("mi.MainMidlet", null, "display")).getCurrent())
            instanceof javax.microedition.lcdui.TextBox); ++i) {
         Thread.sleep(100L);
      }
      ((javax.microedition.lcdui.TextBox)entry).setString(text);
      clock().getClass().getMethod("commandAction", Command.class, Displayable.class)
            .invoke(clock(), new Command("OK", Command.OK, 1), entry);
   }

   private static void choose(Object form, int row) throws Exception {
      while(((Integer)get("AccountPanel", form, "selectedIndex")).intValue() > row) {
         key(-1);
      }
      while(((Integer)get("AccountPanel", form, "selectedIndex")).intValue() < row) {
         key(-2);
      }
      key(-5);
   }

   /** A raw key (MicroEmulator's codes: -1 up, -2 down, -5 fire), handled by the next frame. */
   private static void key(int raw) throws Exception {
      Method press = clock().getClass().getDeclaredMethod("keyPressed", int.class);
      press.setAccessible(true);
      press.invoke(clock(), new Integer(raw));
      Thread.sleep(300L);
   }

   /** Waits until a screen of the class (simple name, package unnamed) is on top of the stack. */
   private static Object waitFor(String type) throws Exception {
      for(int i = 0; i < 100; ++i) {
         Object top = clock() == null ? null : clock().getClass().getMethod("getActivePanel").invoke(clock());
         if(top != null && top.getClass().getName().equals("unnamed." + type)) {
            return top;
         }
         Thread.sleep(100L);
      }
      throw new AssertionError("no " + type + " on top");
   }

   private static Object clock() throws Exception {
      return get("mi.MainMidlet", null, "loader");
   }

   private static Object get(String type, Object target, String field) throws Exception {
      return midletLoader.loadClass(type.indexOf('.') < 0 ? "unnamed." + type : type).getField(field).get(target);
   }
}
