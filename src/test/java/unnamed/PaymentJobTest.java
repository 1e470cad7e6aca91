package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BillingServerStub;

/**
 * Payment: key path 1-#-8 sends r=87 (Game.buildPurchaseUrl); the stand-in game server makes the
 * order at the billing stand-in and answers its id; the payment module (PaymentApp) shows the order,
 * and when the user leaves it the game's canvas comes back. The billing stand-in answers unpaid.
 */
public class PaymentJobTest {
   private static BillingServerStub billing;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("paula", "pwd");
      billing = new BillingServerStub();
      billing.log = false;
      billing.start(0);
      System.setProperty(PaymentApp.BILLING_SETTING, billing.url());
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.server.billing = null;
      Emulator.logout();
      billing.stop();
      System.clearProperty(PaymentApp.BILLING_SETTING);
   }

   private static Object current() throws Exception {
      return ((Display)Emulator.get("mi.MainMidlet", null, "display")).getCurrent();
   }

   /** Waits until the display shows an object of the class (package unnamed). */
   private static Object waitShown(String type) throws Exception {
      for(int i = 0; i < 100; ++i) {
         Object shown = current();
         if(shown != null && shown.getClass().getName().equals("unnamed." + type)) {
            return shown;
         }
         Thread.sleep(100L);
      }
      throw new AssertionError("no " + type + " shown");
   }

   /** A raw key to a payment screen (they read keys themselves). */
   private static void payKey(Object screen, String type, int raw) throws Exception {
      Emulator.call(type, screen, "keyPressed", new Object[]{new Integer(raw)});
      Thread.sleep(300L);
   }

   private static boolean paid(Object payment) throws Exception {
      return ((Boolean)Emulator.call("PaymentApp", null, "isPurchaseOk", new Object[]{payment})).booleanValue();
   }

   /** Logs in and walks the key path 1-#-8; returns the order id the stand-in gave. */
   private static String buy() throws Exception {
      Emulator.server.billing = billing;
      Emulator.logout();
      Emulator.login("paula", "pwd");
      int before = Emulator.server.orders.size();
      Emulator.keys(49, 35, 56);
      for(int i = 0; i < 50 && Emulator.server.orders.size() == before; ++i) {
         Thread.sleep(100L);
      }
      String order = Emulator.server.orders.get(before);
      int pid = ((Number)Emulator.get("Unit", Emulator.get("Game", null, "localPlayer"), "typeId")).intValue();
      assertTrue(order, order.startsWith(pid + "/10/1 -> "));
      return order.substring(order.indexOf(" -> ") + 4);
   }

   @Test
   public void keyPath1Hash8ShowsTheOrderAndTheCanvasComesBackUnpaid() throws Exception {
      buy();
      Object navigator = waitShown("Navigator");
      Object payment = Emulator.field("Clock", Emulator.clock(), "payment");
      Object order = Emulator.call("PaymentApp", null, "getOrder", new Object[]{payment});
      assertEquals("10 yuan top-up", Emulator.field("Order", order, "goodsName"));
      assertEquals("1000", Emulator.field("Order", order, "amount"));

      // Confirm sends SMS 1, which this platform can't send: an error page, left with back.
      payKey(navigator, "Navigator", -6);
      Object page = waitShown("MessageCanvas");
      for(int i = 0; i < 50 && !Boolean.TRUE.equals(Emulator.field("MessageCanvas", page, "error")); ++i) {
         Thread.sleep(100L);
      }
      payKey(page, "MessageCanvas", -7);
      assertTrue(current() == Emulator.clock());
      assertFalse(paid(payment));
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
   }

   @Test
   public void theOrderStateDecidesAndAnUnpaidOrderStaysUnpaid() throws Exception {
      String orderId = buy();
      waitShown("Navigator");
      Object payment = Emulator.field("Clock", Emulator.clock(), "payment");
      // The order-state query (type 2) that follows a sent SMS 2: the stand-in answers unpaid, the
      // module asks twice more, then its result screen; confirm leaves it.
      Emulator.call("PaymentApp", payment, "restart", new Object[0]);
      Object result = waitShown("PayResultScreen");
      for(int i = 0; i < 50 && ((Integer)Emulator.call("PaymentApp", null, "getRetryCount", new Object[]{payment})).intValue() < 2; ++i) {
         Thread.sleep(100L);
      }
      Thread.sleep(500L);
      assertFalse(paid(payment));
      payKey(result, "PayResultScreen", -6);
      assertTrue(current() == Emulator.clock());
      assertFalse(paid(payment));
      // Only the billing service's own word pays it.
      billing.setPaid(orderId);
      Emulator.call("PaymentApp", payment, "restart", new Object[0]);
      for(int i = 0; i < 50 && !paid(payment); ++i) {
         Thread.sleep(100L);
      }
      assertTrue(paid(payment));
      payKey(waitShown("PayResultScreen"), "PayResultScreen", -6);
      assertTrue(current() == Emulator.clock());
   }

   @Test
   public void aRefusedPurchaseShowsTheServersText() throws Exception {
      Emulator.logout();
      Emulator.login("paula", "pwd");
      Emulator.server.billing = null;
      Emulator.keys(49, 35, 56);
      Object box = Emulator.waitFor("TextBox");
      assertEquals("Purchases are not available (rmb 10).", Emulator.get("Strings", null, "errorMessage"));
      assertTrue(current() == Emulator.clock());
      Emulator.key(-5);
      assertTrue(Emulator.top() != box);
   }
}
