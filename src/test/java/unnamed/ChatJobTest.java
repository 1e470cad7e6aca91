package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat and messages: on the bare map the key path 1-*-1 opens the chat input (a native text entry);
 * its line goes out in msg= of the r=12 that follows at once, and the reply's message block brings
 * the stand-in's welcome, another account's line and the player's own line back into the message
 * overlay (Game.readMessages -> Clock.onMessage -> MessageOverlay.post).
 */
public class ChatJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("erin", "pwd");
      Emulator.server.addAccount("frank", "pwd");
      // Brings back the login form so erin's login goes through it, whatever an earlier class left
      // on the map.
      Emulator.logout();
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   @Test
   public void theChatKeyPathSendsALineAndTheRepliesBringTheLinesOfOthersToTheOverlay() throws Exception {
      Emulator.login("erin", "pwd");
      // frank stands in erin's world and his line is queued before erin sends anything, so a reply
      // to erin can carry it.
      Emulator.server.placeInWorld("frank", 0, 9);
      Emulator.server.say("frank", "Hello from frank");

      Emulator.keys(49, 42, 49);
      Displayable entry = null;
      // Up to 5 s: the key path opens the entry on the loop's thread, not in keys().
      for(int i = 0; i < 50 && !((entry = ((Display)Emulator.get("mi.MainMidlet", null, "display")).getCurrent())
            instanceof javax.microedition.lcdui.TextBox); ++i) {
         Thread.sleep(100L);
      }
      assertTrue("1-*-1 opens the chat input", entry instanceof javax.microedition.lcdui.TextBox);
      ((javax.microedition.lcdui.TextBox)entry).setString("Hi, I am erin");
      // Fires OK straight at Clock.commandAction, as Emulator.enter does for the login form.
      Emulator.call("Clock", Emulator.clock(), "commandAction", new Object[]{new Command("OK", Command.OK, 1), entry});

      for(int i = 0; i < 50 && !Emulator.server.chatLog.contains("erin: Hi, I am erin"); ++i) {
         Thread.sleep(100L);
      }
      assertTrue("msg= of r=12 reached the stand-in", Emulator.server.chatLog.contains("erin: Hi, I am erin"));
      for(int i = 0; i < 50 && !overlayHas("erin", "tHi, I am erin"); ++i) {
         Thread.sleep(100L);
      }
      assertTrue("the player's own line came back", overlayHas("erin", "tHi, I am erin"));
      assertTrue("the other account's line", overlayHas("frank", "tHello from frank"));
      // The welcome has an empty sender and its body starts with 'x', not 't'.
      assertTrue("the stand-in's welcome", overlayHas("", "xWelcome to the field, erin."));
   }

   /** Whether the message overlay holds a message of that sender and body (channel character first). */
   private static boolean overlayHas(String sender, String body) throws Exception {
      // Before the first message there may be no overlay or no item list; both count as "not there
      // yet".
      Object overlay = Emulator.field("MessageOverlay", null, "instance");
      Vector items = overlay == null ? null : (Vector)Emulator.field("MessageOverlay", overlay, "items");
      for(int i = 0; items != null && i < items.size(); ++i) {
         Object message = items.elementAt(i);
         if(sender.equals(Emulator.get("Message", message, "sender")) && body.equals(Emulator.get("Message", message, "body"))) {
            return true;
         }
      }
      return false;
   }

}
