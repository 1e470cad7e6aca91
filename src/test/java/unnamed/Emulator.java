package unnamed;

import java.lang.reflect.Method;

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
      for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; ++i) {
         Thread.sleep(100L);
      }
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
   }

   /** A class of the MIDlet; a simple name means package unnamed. */
   static Class type(String name) throws Exception {
      return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
   }

   static Object get(String type, Object target, String field) throws Exception {
      return type(type).getField(field).get(target);
   }

   /** Calls the method of that name and argument count (static when target is null). */
   static Object call(String type, Object target, String name, Object[] args) throws Exception {
      Method[] methods = type(type).getDeclaredMethods();
      for(int i = 0; i < methods.length; ++i) {
         if(methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
            methods[i].setAccessible(true);
            return methods[i].invoke(target, args);
         }
      }
      throw new NoSuchMethodException(type + "." + name);
   }

   static Object clock() throws Exception {
      return get("mi.MainMidlet", null, "loader");
   }
}
