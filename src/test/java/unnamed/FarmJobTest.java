package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The farm: the stand-in's farmer (2,8) has one row, action 118; choosing it sends r=118 type 1 and
 * its reply (Game.parseFarm) lists the plots. A free plot opens WorkerScreen kind 151 in mode 1,
 * whose left soft key hires the worker (r=118 type 9); once the crop is ripe the plot opens in mode
 * 2, whose left soft key harvests it (r=118 type 6).
 */
public class FarmJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("farmhand", "pwd");
      Emulator.server.farmSeconds = 1;
   }

   @AfterClass
   public static void stop() throws Exception {
      // Right soft until the stack is empty, so the map is bare for logout's key path.
      while(Emulator.top() != null) {
         Emulator.key(-7);
      }
      Emulator.logout();
   }

   /** Walks to (2,6) by the client's own position, steps down (facing the farmer) and talks: row 0. */
   private static void talkToTheFarmer() throws Exception {
      // From (2,6) one step down lands on (2,7), facing the farmer at (2,8).
      Emulator.walkTo(2, 6);
      Emulator.key(-2);
      Emulator.talk();
   }

   /** Waits for the farm list of a reply newer than old: a ChoiceList whose user data is the plots. */
   private static Vector plots(Vector old) throws Exception {
      for(int i = 0; i < 50; ++i) {
         Object top = Emulator.top();
         if(top != null && top.getClass().getName().equals("unnamed.ChoiceList")) {
            Object data = Emulator.call("ChoiceList", top, "getUserData", new Object[0]);
            // Identity check: each reply builds a new Vector, so the list shown before the request
            // is skipped.
            if(data instanceof Vector && data != old) {
               return (Vector)data;
            }
         }
         Thread.sleep(100L);
      }
      throw new AssertionError("no farm list on top");
   }

   private static int field(Object plot, String name) throws Exception {
      return ((Number)Emulator.get("FarmPlot", plot, name)).intValue();
   }

   @Test
   public void aHiredWorkerGrowsThePlotAndTheRipePlotIsHarvested() throws Exception {
      // Test order isn't fixed; logging out first makes the login go through the form as farmhand.
      Emulator.logout();
      Emulator.login("farmhand", "pwd");
      talkToTheFarmer();
      Vector plots = plots(null);
      assertEquals(3, plots.size());
      assertEquals(0, field(plots.elementAt(0), "state"));

      // Plot 0 is free: the worker screen in hire mode. Fire on row 0 opens its level chooser; the
      // second entry is a level-2 worker, and the left soft key hires it.
      Emulator.key(-5);
      Object screen = Emulator.waitFor("WorkerScreen");
      assertEquals(new Short((short)151), Emulator.get("BaseScreen", screen, "kind"));
      assertEquals(new Byte((byte)1), Emulator.get("WorkerScreen", screen, "mode"));
      // Fire opens the level chooser, down selects its second entry, fire takes it.
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      assertEquals(2, field(Emulator.get("WorkerScreen", screen, "worker"), "level"));
      // Left soft hires: r=118 type 9, whose reply lists the plots again.
      Emulator.key(-6);
      Vector growing = plots(plots);
      // State 1 is growing, with the hired worker's level.
      assertEquals(1, field(growing.elementAt(0), "state"));
      assertEquals(2, field(growing.elementAt(0), "level"));
      // Its yield goes by the growing time (the stand-in's rule): as if 8 minutes, 2 gold.
      Object player = Emulator.get("Game", null, "localPlayer");
      int farmer = Emulator.cell(player, "typeId");
      Emulator.server.farmOf(farmer).get(0).growSeconds = 480;

      // Ripe after its second: mode 2, and the left soft key harvests it.
      Thread.sleep(1200L);
      Emulator.key(-5);
      screen = Emulator.waitFor("WorkerScreen");
      assertEquals(new Byte((byte)2), Emulator.get("WorkerScreen", screen, "mode"));
      Emulator.key(-6);
      Vector after = plots(growing);
      assertEquals(farmer + "/0/6", Emulator.server.harvests.get(Emulator.server.harvests.size() - 1));
      // The harvested plot is free again.
      assertEquals(0, field(after.elementAt(0), "state"));
      // The player's record follows at once (r=13): the harvest's gold.
      for(int i = 0; i < 30 && !Emulator.get("Hero", player, "goldCount").equals(Emulator.server.goldOf(farmer)); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(Emulator.server.goldOf(farmer), Emulator.get("Hero", player, "goldCount"));

      Emulator.key(-7);
      assertTrue(Emulator.top() == null);
   }
}
