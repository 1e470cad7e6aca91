package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Enter the world, walk the map, see others, poll: after the login, an arrow key walks the player
 * one cell, the r=12 poll carries the step to the stand-in server, and another account's character
 * is among the map's actors and follows that account's steps.
 */
public class WorldJobTest {
   /**
    * Id of bob's character as placeInWorld returns it; the tests look it up by this id in
    * Game.actorsById.
    */
   private static int otherId;

   @BeforeClass
   public static void start() throws Exception {
      // The emulator has to be running before the server can take accounts.
      Emulator.start();
      Emulator.server.addAccount("bob", "pwd");
      // bob is in the world at (7, 4) before alice logs in, so alice's world entry already has
      // another character on the map.
      otherId = Emulator.server.placeInWorld("bob", 7, 4);
   }

   /** Back on the login form, where the login test starts. */
   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   @Test
   public void aKeyWalksThePlayerThePollCarriesItAndTheOtherCharacterShows() throws Exception {
      Emulator.login("alice", "secret");
      // Screen state 10 is the world screen. The keys below only walk once the client is in it.
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      Object player = Emulator.get("Game", null, "localPlayer");
      assertNotNull(player);
      int row = row(player);
      int[] before = Emulator.server.positionOf("alice");

      // The local move is checked at once, without waiting; only the server's copy of the position
      // is waited for below.
      Emulator.key(-2);
      assertEquals(row + 1, row(player));
      // The step reaches the server with the r=12 poll it triggers.
      int[] after = null;
      // Waits up to 50 x 100 ms = 5 s. after is assigned inside the condition, so the assert below
      // sees the last value read even if the loop ran out.
      for(int i = 0; i < 50 && (after = Emulator.server.positionOf("alice"))[1] != before[1] + 1; ++i) {
         Thread.sleep(100L);
      }
      // A step down changes only y, so x has to stay as it was.
      assertArrayEquals(new int[]{before[0], before[1] + 1}, after);

      Object other = actor(otherId);
      assertNotNull("the other account's character is among the map's actors", other);

      // bob steps up; alice's next step polls again and brings bob's new cell.
      int otherRow = row(other);
      // Direction 3 is up, so bob's row drops by one.
      Emulator.server.moveCharacter("bob", 3);
      // alice steps back up. This step's poll is what brings bob's move, and her own row returns
      // to the one read before the first step (row, row + 1, row).
      Emulator.key(-1);
      // actor(otherId) is read again on each turn instead of reusing other. The wait is up to 5 s.
      for(int i = 0; i < 50 && row(actor(otherId)) != otherRow - 1; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(otherRow - 1, row(actor(otherId)));
      assertTrue(row(player) == row);
   }

   /**
    * Each world-state reply asks for the next sections (Game.applyFlags with the reply's mask):
    * 0x100 -> r=13 0x100000 -> r=13 0x6008600 (+0x10000 +0x20000 while the tables are empty) ->
    * 0x40000 -> 0x80000; the last two have nothing to fetch here (no models, no object images),
    * so they are passed over without a request. The first world entry asks for the pair once.
    */
   @Test
   public void theWorldEntryAsksForTheSectionChainOnce() throws Exception {
      // The client fetches a map's images and tables once, so the chain shows on its first world
      // entry of the run, whichever test made it.
      Emulator.login("alice", "secret");
      // Up to 100 x 100 ms = 10 s, for the first two r=13 requests to arrive.
      for(int i = 0; i < 100 && Emulator.server.mapMasks.size() < 2; ++i) {
         Thread.sleep(100L);
      }
      Object[] masks = Emulator.server.mapMasks.toArray();
      // More entries may follow from later sections or later entries. Only the first two are
      // fixed.
      assertTrue(masks.length >= 2);
      assertEquals(new Integer(0x100000), masks[0]);
      // This is 0x6038600. The two table bits are only there while the tables are empty, so this
      // holds only on the run's first world entry.
      assertEquals(new Integer(0x6008600 | 0x10000 | 0x20000), masks[1]);
   }

   /** The animation data (/ani/) loads at the start: the player, an NPC and the other character get sprites. */
   @Test
   public void thePlayerAnNpcAndTheOtherCharacterGetSprites() throws Exception {
      Emulator.login("alice", "secret");
      Object[] units = {Emulator.get("Game", null, "localPlayer"), actor(101), actor(otherId)};
      for(int i = 0; i < units.length; ++i) {
         // Each unit gets its own wait of up to 5 s for its sprite.
         for(int t = 0; t < 50 && Emulator.get("Unit", units[i], "sprite") == null; ++t) {
            Thread.sleep(100L);
         }
         assertNotNull(Emulator.get("Unit", units[i], "sprite"));
      }
   }

   private static int row(Object unit) throws Exception {
      // The row field is read as a Byte; a field of another type fails this cast.
      return ((Byte)Emulator.get("Unit", unit, "row")).intValue();
   }

   /** The actor of that id on the map (Game.actorsById), waiting up to 5 s for it. */
   private static Object actor(int id) throws Exception {
      Object actor = null;
      // Gives null after 50 tries (5 s) instead of failing, so each caller asserts on the result
      // itself.
      for(int i = 0; i < 50 && (actor = ((Hashtable)Emulator.get("Game", null, "actorsById")).get(new Integer(id))) == null; ++i) {
         Thread.sleep(100L);
      }
      return actor;
   }
}
