package unnamed;

/**
 * The order as the billing service describes it (type 1 reply, PayResponseHandler): what is
 * bought, its price, the service phone and the two SMS (destination and text) that confirm it.
 */
final class Order {
   String goodsName;
   /** The price in fen, as the reply's text. */
   String amount;
   String customerPhone;
   String retCode;
   String retMsg;
   /** SMS 1 (type 30): destination and text. */
   String mo1Called;
   String mo1Msg;
   /** SMS 2 (type 31): destination and text. */
   String mo2Called;
   String mo2Msg;

   /** The price in fen; 0 until the order is known. */
   final int getPrice() {
      // Integer.parseInt throws NumberFormatException for text that is not a plain integer, such
      // as "9.9". "200" gives 200 fen.
      return this.amount == null ? 0 : Integer.parseInt(this.amount);
   }

   final int getPriceFen() {
      return getPrice();
   }
}
