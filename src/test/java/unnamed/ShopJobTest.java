package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GameServerStub;

/**
 * Shops and skills: the stand-in's merchant (two cells left of the start) and skill teacher (two
 * cells below) each have one row, action 80; choosing it sends r=80 for the NPC, and its reply opens
 * ShopScreen kind 10 (the wares) or SkillBook kind 7 (the skills). In the shop the confirm key buys
 * the ware under the cursor (r=76): the stand-in takes its price from the gold and bags it, and the
 * player's gold and bag follow (r=13). In the book a learn entry takes a skill's next level (r=24).
 * In the bag (1-7-7) the use entry uses a ware up (r=81).
 */
public class ShopJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("erin", "pwd");
      Emulator.server.addAccount("finn", "pwd");
      Emulator.server.addAccount("hugo", "pwd");
      Emulator.server.addAccount("ivy", "pwd");
      Emulator.server.addAccount("quinn", "pwd");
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
      Object bag = Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "attributes");

      buy(buyer);
      assertEquals(buyer + "/2001", Emulator.server.purchases.get(Emulator.server.purchases.size() - 1));
      assertEquals(gold - 10, Emulator.server.goldOf(buyer));
      assertEquals(Arrays.asList("Herb"), Emulator.server.bagOf(buyer));
      // The open shop shows the reply's list; its bag (the player's, still the same object) has the
      // Herb after the two pets, and the gold is the server's.
      assertTrue(Emulator.get("Game", null, "shopItems") == Emulator.get("ShopScreen", shop, "items"));
      assertTrue(Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "attributes") == bag);
      assertEquals("Herb", Emulator.get("Equipment", slot(22), "name"));

      Emulator.key(-7);
      assertTrue(Emulator.top() != shop);
   }

   @Test
   public void theTeachersRowOpensSkillBookKind7() throws Exception {
      talkAfterStep("finn", -2);
      Object book = Emulator.waitFor("SkillBook");
      assertEquals(new Short((short)7), Emulator.get("BaseScreen", book, "kind"));
      assertEquals(2, ((Object[])Emulator.get("SkillBook", book, "skills")).length);
      // Both skills are passive, so the other two headers stand last, side by side: down from
      // Guard steps over both and wraps to Slash.
      Emulator.key(-2);
      Emulator.key(-2);
      assertEquals(new Integer(1), Emulator.get("SkillBook", book, "selectedIndex"));
      // Slash, the first row: its menu, then Strings 47 (learn) below cancel.
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.server.lessons.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(pid() + "/1/1", Emulator.server.lessons.get(0));
      for(int i = 0; i < 50 && !new Byte((byte)2).equals(firstSkillLevel(book)); ++i) {
         Thread.sleep(100L);
      }
      assertEquals("the book offers the next level", new Byte((byte)2), firstSkillLevel(book));
      assertEquals(Boolean.FALSE, Emulator.get("Clock", null, "inputLocked"));
      Emulator.key(-7);
      assertTrue(Emulator.top() != book);
   }

   @Test
   public void aRefusedPurchaseShowsItsText() throws Exception {
      talkAfterStep("hugo", -3);
      Emulator.waitFor("ShopScreen");
      // Rope, 40 gold: the stand-in's 100 pay for two.
      Emulator.key(-4);
      Emulator.key(-4);
      buy(pid());
      buy(pid());
      Emulator.key(-6);
      Object refusal = Emulator.waitFor("TextBox");
      assertEquals("Not enough gold for Rope.", Emulator.field("TextBox", refusal, "text"));
      // The loop's Graphics keeps what the last frame left; the next one paints the shop's header
      // band (left of the box) and the box in their places all the same.
      Image screen = Image.createImage(240, 320);
      Graphics g = screen.getGraphics();
      g.translate(32, 40);
      g.setClip(0, 0, 10, 10);
      Emulator.call("Clock", Emulator.clock(), "render", new Object[]{g});
      assertEquals(0x957291, pixel(screen, 5, 10));
      int x = ((Integer)Emulator.get("BaseScreen", refusal, "x")).intValue();
      int y = ((Integer)Emulator.get("BaseScreen", refusal, "y")).intValue();
      int height = ((Integer)Emulator.get("BaseScreen", refusal, "height")).intValue();
      assertEquals(((Integer)Emulator.field("TextBox", refusal, "bgColor")).intValue(), pixel(screen, x + 6, y + height - 3));
      Emulator.key(-5);
   }

   @Test
   public void aBoughtWareIsUsedUpFromTheBag() throws Exception {
      talkAfterStep("ivy", -3);
      Emulator.waitFor("ShopScreen");
      buy(pid());
      Emulator.key(-7);
      Emulator.keys(49, 55, 55);
      Emulator.waitFor("PetScreen");
      // The Herb in slot 22, its menu, Strings 42 (use) on top.
      Emulator.key(-4);
      Emulator.key(-4);
      Emulator.key(-5);
      Emulator.key(-5);
      Emulator.waitFor("TextBox");
      assertEquals(Arrays.asList(pid() + "/2001"), Emulator.server.uses);
      for(int i = 0; i < 50 && slot(22) != null; ++i) {
         Thread.sleep(100L);
      }
      assertNull("used up", slot(22));
      Emulator.key(-5);
      Emulator.key(-7);
   }

   @Test
   public void aBagItemOfCategory11OffersOnlyCancel() throws Exception {
      // The Seal's id, 4901, is of Game.getTierOf's category 11: its bag menu in the shop is cancel
      // alone. The Herb (2001, category 4) also offers its sell entry.
      List<GameServerStub.Ware> wares = Emulator.server.shops.get(102);
      wares.add(new GameServerStub.Ware(4901, "Seal", 5));
      try {
         talkAfterStep("quinn", -3);
         Object shop = Emulator.waitFor("ShopScreen");
         buy(pid());
         Emulator.keys(-4, -4, -4);
         buy(pid());
         // Down into the bag's first cell, then right past the two pets and the Herb.
         Emulator.keys(-2, -2, -2);
         Emulator.keys(-4, -4, -4);
         assertEquals(1, bagMenuSize(shop, "Seal"));
         Emulator.key(-3);
         assertEquals(2, bagMenuSize(shop, "Herb"));
         Emulator.key(-7);
      } finally {
         wares.remove(3);
      }
   }

   /** Fire on the bag item under the cursor (named name): the size of its menu, which cancel closes. */
   private static int bagMenuSize(Object shop, String name) throws Exception {
      assertEquals(name, Emulator.get("Equipment", Emulator.call("ShopScreen", shop, "getBottomItem", new Object[0]), "name"));
      Emulator.key(-5);
      int size = ((Number)Emulator.get("ChoiceList", Emulator.field("ShopScreen", shop, "popupMenu"), "itemCount")).intValue();
      Emulator.key(-5);
      return size;
   }

   /** Buys the ware under the cursor (left soft key); waits until the client has the stand-in's gold. */
   private static void buy(int buyer) throws Exception {
      int bought = Emulator.server.purchases.size();
      Emulator.key(-6);
      Object player = Emulator.get("Game", null, "localPlayer");
      for(int i = 0; i < 50 && (Emulator.server.purchases.size() == bought
            || ((Number)Emulator.get("Hero", player, "goldCount")).intValue() != Emulator.server.goldOf(buyer)); ++i) {
         Thread.sleep(100L);
      }
      assertEquals(Emulator.server.goldOf(buyer), ((Number)Emulator.get("Hero", player, "goldCount")).intValue());
   }

   /** The player's id, the pid the client sends. */
   private static int pid() throws Exception {
      return ((Number)Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "typeId")).intValue();
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   private static Object firstSkillLevel(Object book) throws Exception {
      return Emulator.get("AttributeFormatter", ((Object[])Emulator.get("SkillBook", book, "skills"))[0], "level");
   }

   /** The item in the player's bag slot, or null. */
   private static Object slot(int slot) throws Exception {
      Object bag = Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "attributes");
      return Emulator.call("ItemBag", bag, "getItemSlot", new Object[]{new Short((short)slot)});
   }

}
