package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start and login job: MainMidlet in MicroEmulator's headless host, against the stand-in game
 * server, driven with keys and the native text entry as a user would.
 */
public class LoginJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
   }

   @Test
   public void wrongPasswordIsRefusedThenTheRightOneEntersTheWorld() throws Exception {
      Object form = waitFor("AccountPanel");
      type(form, 0, "alice");
      type(form, 1, "wrong");
      Emulator.type("Strings").getField("errorMessage").set(null, "");
      choose(form, 3);
      waitFor("TextBox");
      assertTrue(((String)Emulator.get("Strings", null, "errorMessage")).length() > 0);
      key(-5);
      assertEquals(form, waitFor("AccountPanel"));
      assertEquals(new Integer(0), Emulator.get("Clock", null, "screenState2"));

      type(form, 1, "secret");
      choose(form, 3);
      for(int i = 0; i < 100 && !new Integer(10).equals(Emulator.get("Clock", null, "screenState2")); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      assertNotNull(Emulator.get("Game", null, "localPlayer"));
      assertNull(top());
   }

   /** Moves the selection to the row, presses fire, types into the native entry and confirms. */
   private static void type(Object form, int row, String text) throws Exception {
      choose(form, row);
      Displayable entry = null;
      for(int i = 0; i < 50 && !((entry = ((Display)Emulator.get("mi.MainMidlet", null, "display")).getCurrent())
            instanceof javax.microedition.lcdui.TextBox); ++i) {
         Thread.sleep(100L);
      }
      ((javax.microedition.lcdui.TextBox)entry).setString(text);
      Emulator.call("Clock", Emulator.clock(), "commandAction", new Object[]{new Command("OK", Command.OK, 1), entry});
   }

   private static void choose(Object form, int row) throws Exception {
      while(((Integer)Emulator.get("AccountPanel", form, "selectedIndex")).intValue() > row) {
         key(-1);
      }
      while(((Integer)Emulator.get("AccountPanel", form, "selectedIndex")).intValue() < row) {
         key(-2);
      }
      key(-5);
   }

   /** A raw key (MicroEmulator's codes: -1 up, -2 down, -5 fire), handled by the next frame. */
   private static void key(int raw) throws Exception {
      Emulator.call("Clock", Emulator.clock(), "keyPressed", new Object[]{new Integer(raw)});
      Thread.sleep(300L);
   }

   private static Object top() throws Exception {
      return Emulator.clock() == null ? null : Emulator.call("Clock", Emulator.clock(), "getActivePanel", new Object[0]);
   }

   /** Waits until a screen of the class (simple name, package unnamed) is on top of the stack. */
   private static Object waitFor(String type) throws Exception {
      for(int i = 0; i < 100; ++i) {
         Object top = top();
         if(top != null && top.getClass().getName().equals("unnamed." + type)) {
            return top;
         }
         Thread.sleep(100L);
      }
      throw new AssertionError("no " + type + " on top");
   }
}
