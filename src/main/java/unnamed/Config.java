package unnamed;

/**
 * One entry of a list reply of type 1 (Game.parseRecordList2), read in this field order.
 */
public final class Config {
   public int configId;
   public String configName;
   /**
    * Read as 16-bit values, unlike the int bounds of DetailRecord.
    */
   public short minValue;
   public short maxValue;
}
