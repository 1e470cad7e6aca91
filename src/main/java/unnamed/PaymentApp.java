package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The payment controller: the order and its state, the images and the four screens of the payment
 * flow (order screen Navigator, ConfirmPayScreen, PayResultScreen, MessageCanvas), shown on the
 * owner MIDlet's Display. The order information (type 1) and the order state (type 2) come from
 * the billing service over HTTP; the two SMS steps (types 30, 31) go through RequestThread. The
 * host learns the end through its PayExitListener and reads isPurchaseOk.
 * The screens read everything through the static accessors that take the owner first.
 */
public final class PaymentApp {
   /** MIDlet property (JAD) or, failing that, system property naming the billing service URL. */
   public static final String BILLING_SETTING = "billing-server";

   private final Display display;
   private final PayExitListener exitListener;
   /** The order id the billing service knows, sent with the type 1 and type 2 requests. */
   private final String orderId;
   /** From BILLING_SETTING; null when unset, and then every HTTP request reports a failure. */
   private final String billingUrl;

   /**
    * There is one Order per flow, filled in place from the type 1 reply. getPrice gives 0 until
    * then.
    */
   private final Order order = new Order();
   private final PayConfig payConfig = new PayConfig();

   private final Image banner;
   private final Image leftBanner;
   private final Image rightBanner;

   private final MessageCanvas messageCanvas;
   private final Navigator orderScreen;
   private final ConfirmPayScreen confirmScreen;
   private final PayResultScreen resultScreen;

   /** Listener of the SMS steps (types 30 and 31). */
   final ResultListener requestListener;
   /** Listener of the billing service replies (types 1 and 2). */
   private final ResultListener responseHandler;

   private boolean requestOk;
   private boolean paid;
   private boolean pending;
   private int retryCount;

   private PaymentApp(MIDlet owner, String orderId, PayExitListener exitListener) {
      this.display = Display.getDisplay(owner);
      this.orderId = orderId;
      this.exitListener = exitListener;
      // The MIDlet property wins. The system property is read only when the MIDlet property is
      // absent.
      String url = owner.getAppProperty(BILLING_SETTING);
      this.billingUrl = url != null ? url : System.getProperty(BILLING_SETTING);
      // A missing or undecodable image is stored as null, and every image accessor then returns
      // null.
      this.banner = loadImage("/pay/banner.png");
      this.leftBanner = loadImage("/pay/left.png");
      this.rightBanner = loadImage("/pay/right.png");
      // The screens get this before the constructor ends. A screen constructor that read a field
      // assigned later, such as resultScreen, would see null.
      this.requestListener = new PayResultListener(this);
      this.responseHandler = new PayResponseHandler(this);
      this.messageCanvas = new MessageCanvas(this);
      this.orderScreen = new Navigator(this);
      this.confirmScreen = new ConfirmPayScreen(this);
      this.resultScreen = new PayResultScreen(this);
   }

   /**
    * The entry point: shows the message screen on the owner MIDlet's Display and asks the billing
    * service for the order (type 1). exitListener.onFinish() is called when the user leaves the
    * flow; isPurchaseOk then tells whether the order was paid.
    */
   public static PaymentApp start(MIDlet owner, String orderId, PayExitListener exitListener) {
      PaymentApp app = new PaymentApp(owner, orderId, exitListener);
      // The request runs on its own thread, so start returns at once with the message screen
      // showing.
      app.display.setCurrent(app.messageCanvas);
      new RequestThread(app.responseHandler, 1, app.billingUrl, orderId).start();
      return app;
   }

   /** Asks the billing service for the order state again (type 2). */
   public final void restart() {
      // Each call starts a new thread. retryCount is raised only by retry, not here.
      new RequestThread(this.responseHandler, 2, this.billingUrl, this.orderId).start();
   }

   /** An image of the JAR, or null when it is missing. */
   private static Image loadImage(String path) {
      try {
         // Image.createImage throws IOException when the resource is absent or cannot be decoded.
         return Image.createImage(path);
      } catch (IOException e) {
         return null;
      }
   }

   /** The header image, stretched to the screen width by each screen. */
   static Image getBanner(PaymentApp owner) {
      return owner.banner;
   }

   /**
    * This and the other aliases return the same object under the names the screens use.
    */
   static Image headerImage(PaymentApp owner) {
      return getBanner(owner);
   }

   static Image getTitleImage(PaymentApp owner) {
      return getBanner(owner);
   }

   /** The bottom-left image: the confirm key. */
   static Image getLeftBanner(PaymentApp owner) {
      return owner.leftBanner;
   }

   static Image leftImage(PaymentApp owner) {
      return getLeftBanner(owner);
   }

   /** The result screen's OK sits where the confirm image sits and acts as confirm: the same image. */
   static Image getBottomBanner(PaymentApp owner) {
      return getLeftBanner(owner);
   }

   /** The bottom-right image: the back key. */
   static Image getRightBanner(PaymentApp owner) {
      return owner.rightBanner;
   }

   static Image rightImage(PaymentApp owner) {
      return getRightBanner(owner);
   }

   static Image getBackImage(PaymentApp owner) {
      return getRightBanner(owner);
   }

   static Order getOrder(PaymentApp owner) {
      return owner.order;
   }

   static Order getProduct(PaymentApp owner) {
      return getOrder(owner);
   }

   static PayConfig getPayConfig(PaymentApp owner) {
      return owner.payConfig;
   }

   static Display getDisplay(PaymentApp owner) {
      return owner.display;
   }

   static Navigator getOrderScreen(PaymentApp owner) {
      return owner.orderScreen;
   }

   static ConfirmPayScreen getConfirmScreen(PaymentApp owner) {
      return owner.confirmScreen;
   }

   static PayResultScreen getResultScreen(PaymentApp owner) {
      return owner.resultScreen;
   }

   /** The host's exit callback. */
   static PayExitListener getPayHandler(PaymentApp owner) {
      return owner.exitListener;
   }

   static PayExitListener getWindow(PaymentApp owner) {
      return getPayHandler(owner);
   }

   static PayExitListener getNavigator(PaymentApp owner) {
      return getPayHandler(owner);
   }

   /** Shows text on the message screen; an error page is red and can be left with back. */
   static void showMessage(PaymentApp owner, String text, boolean isError) {
      owner.messageCanvas.error = isError;
      owner.messageCanvas.setMessage(text);
      // Switches to the message screen whichever payment screen is showing.
      owner.display.setCurrent(owner.messageCanvas);
   }

   /** Whether the point (x, y) lies in the rectangle at (rx, ry) of size rw x rh. */
   static boolean hitTest(PaymentApp owner, int x, int y, int rx, int ry, int rw, int rh) {
      // Half-open bounds: rx and ry are inside, rx + rw and ry + rh are not. With rx 10 and rw 20,
      // x covers 10 to 29.
      return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
   }

   static boolean isInside(PaymentApp owner, int x, int y, int rx, int ry, int rw, int rh) {
      return hitTest(owner, x, y, rx, ry, rw, rh);
   }

   /** Whether the order request was answered with retCode 0000. */
   static void setRequestOk(PaymentApp owner, boolean ok) {
      owner.requestOk = ok;
   }

   static boolean isRequestOk(PaymentApp owner) {
      return owner.requestOk;
   }

   static void setPaid(PaymentApp owner, boolean paid) {
      owner.paid = paid;
   }

   /** Whether the order was paid: what the host reads after the exit callback. */
   public static boolean isPurchaseOk(PaymentApp owner) {
      // Stays false unless setPaid(owner, true) was called.
      return owner.paid;
   }

   /** The order state is not final yet, so asking again may still find it paid. */
   static void setPending(PaymentApp owner, boolean pending) {
      owner.pending = pending;
   }

   static boolean canRetry(PaymentApp owner) {
      // Depends only on pending. Any cap on retryCount is up to the caller.
      return owner.pending;
   }

   static int getRetryCount(PaymentApp owner) {
      return owner.retryCount;
   }

   /** Counts one more order-state query. */
   static void retry(PaymentApp owner) {
      // Never reset, so it counts every query made over this PaymentApp's life.
      ++owner.retryCount;
   }
}
