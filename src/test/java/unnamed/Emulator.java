package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import stubs.GameServerStub;

/**
 * Starts MainMidlet once per test run in MicroEmulator's headless host, against the stand-in game
 * server. The MIDlet's classes live in the emulator's class loader (it serves their resources), so
 * tests reach them by reflection through the helpers here.
 */
final class Emulator {
   static GameServerStub server;
   private static ClassLoader loader;

   static synchronized void start() throws Exception {
      if(loader != null) {
         return;
      }
      server = new GameServerStub();
      server.log = false;
      server.start(0);
      server.addAccount("alice", "secret");
      System.setProperty(Clock.SERVER_SETTING, server.url());
      org.microemu.app.Headless.main(new String[]{"mi.MainMidlet"});
      // Waits up to 10 s; if no MIDlet has come up by then, the next line throws a
      // NullPointerException.
      for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; ++i) {
         Thread.sleep(100L);
      }
      // Classes the tests name directly (Clock, CustomBase64) come from the test class path; the
      // MIDlet's static state is reached only through this loader.
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
   }

   /** A class of the MIDlet; a simple name means package unnamed. */
   static Class type(String name) throws Exception {
      return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
   }

   static Object get(String type, Object target, String field) throws Exception {
      // Public fields only, declared or inherited; field() reaches private ones.
      return type(type).getField(field).get(target);
   }

   /** Calls the method of that name and argument count (static when target is null). */
   static Object call(String type, Object target, String name, Object[] args) throws Exception {
      Method[] methods = type(type).getDeclaredMethods();
      for(int i = 0; i < methods.length; ++i) {
         // The first match wins; overloads with the same argument count aren't told apart.
         if(methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
            methods[i].setAccessible(true);
            return methods[i].invoke(target, args);
         }
      }
      throw new NoSuchMethodException(type + "." + name);
   }

   static Object clock() throws Exception {
      // MainMidlet's static loader is the Clock object whose methods the helpers call.
      return get("mi.MainMidlet", null, "loader");
   }

   /**
    * Logs the account in through the login form as a user would (rows 0 and 1 typed, row 3 fired)
    * and enters the world (enterWorld); does nothing when the loop is on the map already.
    */
   static void login(String name, String password) throws Exception {
      // Screen state 10 is the map; whichever account is in stays there, so callers that switch
      // accounts log out first.
      if(new Integer(10).equals(get("Clock", null, "screenState2"))) {
         return;
      }
      Object form = waitFor("AccountPanel");
      type(form, 0, name);
      type(form, 1, password);
      choose(form, 3);
      enterWorld(name);
   }

   /**
    * After the login: an account without characters gets one named after it (the name entry that
    * r=58 opens), then fire on the character list (kind 54) enters the world with the row selected;
    * waits until the player is on the map. The headless host keeps record stores in memory
    * (Headless adds --rms memory), so a login kept by the check box stays in this run.
    */
   static void enterWorld(String name) throws Exception {
      // Waits up to 10 s for either the character list or a name entry; which one shows decides
      // whether a character is made first.
      for(int i = 0; i < 100 && !characterList() && !(((Display)get("mi.MainMidlet", null, "display")).getCurrent()
            instanceof javax.microedition.lcdui.TextBox); ++i) {
         Thread.sleep(100L);
      }
      if(!characterList()) {
         enter(name);
      }
      waitFor("ChoiceList");
      // Fires on the row selected now, row 0 unless the caller moved it.
      key(-5);
      // Doesn't fail when the map never comes; callers assert the state themselves.
      for(int i = 0; i < 100 && !new Integer(10).equals(get("Clock", null, "screenState2")); ++i) {
         Thread.sleep(100L);
      }
   }

   static boolean characterList() throws Exception {
      Object top = top();
      // Kind 54 tells the character list from the other ChoiceLists.
      return top != null && top.getClass().getName().equals("unnamed.ChoiceList") && new Short((short)54).equals(get("BaseScreen", top, "kind"));
   }

   /**
    * Back to the login form, for the tests that start there: the open screens close, and the key
    * path 1-#-9 logs out on the loop's thread (Clock.logout: r=18, the world dropped, the login
    * form). Where the keys can't reach the map (a battle), Clock.logout runs from here, and
    * Game.forceLogout may wait up to 8 s for the reply that the loop takes.
    */
   static void logout() throws Exception {
      // Off the map nothing happens and nothing is waited for; callers wait for the form
      // themselves.
      if(!new Integer(10).equals(get("Clock", null, "screenState2"))) {
         return;
      }
      // Closes the screens first so that the key path reaches the bare map.
      call("Clock", clock(), "clearScreens", new Object[0]);
      keys(49, 35, 57);
      for(int i = 0; i < 30 && new Integer(10).equals(get("Clock", null, "screenState2")); ++i) {
         Thread.sleep(100L);
      }
      if(new Integer(10).equals(get("Clock", null, "screenState2"))) {
         call("Clock", clock(), "logout", new Object[0]);
      }
      waitFor("AccountPanel");
   }

   /** Moves the selection to the row, presses fire, types into the native entry and confirms. */
   static void type(Object form, int row, String text) throws Exception {
      choose(form, row);
      enter(text);
   }

   /** Fills the native text entry now shown (or about to be) and confirms it with OK. */
   static void enter(String text) throws Exception {
      Displayable entry = null;
      for(int i = 0; i < 50 && !((entry = ((Display)get("mi.MainMidlet", null, "display")).getCurrent())
            instanceof javax.microedition.lcdui.TextBox); ++i) {
         Thread.sleep(100L);
      }
      ((javax.microedition.lcdui.TextBox)entry).setString(text);
      call("Clock", clock(), "commandAction", new Object[]{new Command("OK", Command.OK, 1), entry});
   }

   static void choose(Object form, int row) throws Exception {
      // Each key is expected to move the selection one row: up while above the row, down while
      // below.
      while(((Integer)get("AccountPanel", form, "selectedIndex")).intValue() > row) {
         key(-1);
      }
      while(((Integer)get("AccountPanel", form, "selectedIndex")).intValue() < row) {
         key(-2);
      }
      key(-5);
   }

   /**
    * Walks the player to the cell by the client's own idea of where it stands (after an earlier
    * login in the same run it may differ from the server's): columns first, then rows.
    */
   static void walkTo(int column, int row) throws Exception {
      Object player = get("Game", null, "localPlayer");
      // At most 40 steps; a blocked path returns without reaching the cell.
      for(int i = 0; i < 40 && (cell(player, "column") != column || cell(player, "row") != row); ++i) {
         int at = cell(player, "column");
         // -4 raises the column, -3 lowers it, -2 raises the row, -1 lowers it: from (0,6) to
         // (2,7) that is -4, -4, -2.
         key(at < column ? -4 : at > column ? -3 : cell(player, "row") < row ? -2 : -1);
      }
   }

   /** Talks to the NPC faced: fire for its greeting, fire for its menu, fire on the menu's row 0. */
   static void talk() throws Exception {
      key(-5);
      waitFor("TextBox");
      key(-5);
      waitFor("ChoiceList");
      key(-5);
   }

   static int cell(Object unit, String field) throws Exception {
      return ((Number)get("Unit", unit, field)).intValue();
   }

   /** A raw key (MicroEmulator's codes: -1 up, -2 down, -5 fire), handled by the next frame. */
   static void key(int raw) throws Exception {
      call("Clock", clock(), "keyPressed", new Object[]{new Integer(raw)});
      // The pause lets the loop's frame take this key before the next one is sent.
      Thread.sleep(300L);
   }

   /** A key path's three keys (1, then two more), each handled before the next. */
   static void keys(int first, int second, int third) throws Exception {
      key(first);
      key(second);
      key(third);
   }

   static Object top() throws Exception {
      // Null before the MIDlet has set its Clock.
      return clock() == null ? null : call("Clock", clock(), "getActivePanel", new Object[0]);
   }

   /** A field of a MIDlet object by its declaring class (simple name), private ones too. */
   static Object field(String type, Object target, String name) throws Exception {
      java.lang.reflect.Field field = type(type).getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }

   /** Waits until the screen on top is no longer the old one, then for one of the class. */
   static Object waitForOther(String type, Object old) throws Exception {
      // Up to 5 s; if the top never changes, waitFor still returns the old screen when it has the
      // class.
      for(int i = 0; i < 50 && top() == old; ++i) {
         Thread.sleep(100L);
      }
      return waitFor(type);
   }

   /** Waits until a screen of the class (simple name, package unnamed) is on top of the stack. */
   static Object waitFor(String type) throws Exception {
      for(int i = 0; i < 100; ++i) {
         Object top = top();
         // An exact class name: a subclass doesn't match.
         if(top != null && top.getClass().getName().equals("unnamed." + type)) {
            return top;
         }
         Thread.sleep(100L);
      }
      throw new AssertionError("no " + type + " on top");
   }
}
