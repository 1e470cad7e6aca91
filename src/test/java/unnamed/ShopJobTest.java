package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shops and skills: the stand-in's merchant (two cells left of the start) and skill teacher (two
 * cells below) each have one row, action 80; choosing it sends r=80 for the NPC, and its reply opens
 * ShopScreen kind 10 (the wares) or SkillBook kind 7 (the skills). In the shop the confirm key buys
 * the ware under the cursor (r=76): the stand-in takes its price from the gold and bags it.
 */
public class ShopJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("erin", "pwd");
      Emulator.server.addAccount("finn", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   /**
    * Logs a fresh account in, walks to the start cell (5,4) by the client's own idea of where the
    * player stands (after an earlier login in the same run it may differ from the server's), steps
    * once with the key and talks: greeting, menu, row 0.
    */
   private static void talkAfterStep(String name, int key) throws Exception {
      Emulator.logout();
      Emulator.login(name, "pwd");
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      Emulator.walkTo(5, 4);
      Emulator.key(key);
      Emulator.talk();
   }

   @Test
   public void theMerchantsRowOpensShopKind10AndTheConfirmKeyBuys() throws Exception {
      talkAfterStep("erin", -3);
      Object shop = Emulator.waitFor("ShopScreen");
      assertEquals(new Short((short)10), Emulator.get("BaseScreen", shop, "kind"));
      assertTrue(Emulator.server.shopRequests.get(Emulator.server.shopRequests.size() - 1).endsWith("/102"));
      assertEquals(3, ((Vector)Emulator.get("ShopScreen", shop, "items")).size());
      // The buyer is the character the client sends as pid (Game.localPlayer).
      int buyer = ((Number)Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "typeId")).intValue();
      int gold = Emulator.server.goldOf(buyer);
      assertTrue(gold >= 10);

      Emulator.key(-6);
      for(int i = 0; i < 50 && Emulator.server.purchases.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(buyer + "/2001", Emulator.server.purchases.get(0));
      assertEquals(gold - 10, Emulator.server.goldOf(buyer));
      assertEquals(Arrays.asList("Herb"), Emulator.server.bagOf(buyer));

      Emulator.key(-7);
      assertTrue(Emulator.top() != shop);
   }

   @Test
   public void theTeachersRowOpensSkillBookKind7() throws Exception {
      talkAfterStep("finn", -2);
      Object book = Emulator.waitFor("SkillBook");
      assertEquals(new Short((short)7), Emulator.get("BaseScreen", book, "kind"));
      assertEquals(2, ((Object[])Emulator.get("SkillBook", book, "skills")).length);
      Emulator.key(-7);
      assertTrue(Emulator.top() != book);
   }
}
