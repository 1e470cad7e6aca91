package unnamed;

/**
 * The record of a detail reply (Game.parseDetailRecord), read in this field order.
 */
public final class DetailRecord {
   public short recordType;
   public byte category;
   public byte state;
   public int ownerId;
   public int targetId;
   public String label;
   public int amount;
   public int price;
   /**
    * These bounds are ints, unlike the short bounds of Config.
    */
   public int minValue;
   public int maxValue;
   public int extraValue;
}
