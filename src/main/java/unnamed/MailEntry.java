package unnamed;

/**
 * One entry of a mail list reply (Game.parseMailList), read in this field order.
 */
public final class MailEntry {
   /**
    * Fields are declared in the order they are read: kind, text, value.
    */
   public byte kind;
   public String text;
   public int value;
}
