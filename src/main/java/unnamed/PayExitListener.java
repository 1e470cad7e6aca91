package unnamed;

/**
 * The host's exit callback of the payment flow (PaymentApp.start): called when the user leaves
 * it, paid or not; the host then reads PaymentApp.isPurchaseOk.
 */
public abstract class PayExitListener {
   /**
    * close and goBack both end here, so the host cannot tell which screen was left.
    */
   public abstract void onFinish();

   /** Back from the order screen. */
   final void close() {
      onFinish();
   }

   /** Back from an error page. */
   final void goBack() {
      onFinish();
   }
}
