package unnamed;

/**
 * Settings of the payment flow.
 */
final class PayConfig {
   /**
    * After SMS 2 is sent, ask the billing service for the order state (true) instead of taking
    * the sent SMS as payment (PayResultListener). Fixed: the order state decides.
    */
   final boolean autoReturn = true;
}
