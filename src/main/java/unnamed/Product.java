package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One production entry of a building (ItemInfo.products, TrainingSlotPanel.items). type is the
 * building's level code (TrainingSlotPanel.levelCodes), level its tier.
 */
public final class Product {
   public byte type;
   public byte quality;
   public byte level;
   public byte slot;
   public byte flag;
   public int price;
   public int count;
   public int duration;
   public int value;
   public int extra;
   /** Absolute time (ms) the entry runs out. */
   public long expiryTime;
   public String displayName = "";
   public String description = "";

   /**
    * Reads one full entry, in the order of the inline reader (Game.readItemInfo kind 3): quality,
    * slot, type, level, flag, price, name, count, description, an unused int, duration, seconds
    * left, value, extra.
    */
   public final void readFrom(DataInputStream in) throws IOException {
      quality = in.readByte();
      slot = in.readByte();
      type = in.readByte();
      level = in.readByte();
      flag = in.readByte();
      price = in.readInt();
      displayName = in.readUTF();
      count = in.readInt();
      description = in.readUTF();
      // This int is read only to keep the stream aligned.
      in.readInt();
      duration = in.readInt();
      // Seconds left become an absolute time: 90 seconds read at time T gives T + 90000 ms. The
      // 1000L keeps the product in long arithmetic, so it cannot overflow int.
      expiryTime = System.currentTimeMillis() + in.readInt() * 1000L;
      value = in.readInt();
      extra = in.readInt();
   }

   /** The description text of a level code, as TrainingSlotPanel.describe takes it. */
   public static String descriptionOf(byte type) {
      // Level codes start at 51. Code 51 gives text entry 1113, and code 52 gives entry 1114.
      return Strings.get(type + 1113 - 51);
   }

   /** The requirements of the next tier (TrainingSlotPanel.describe's detail part). */
   public final String getUpgradeText() {
      // The byte cast wraps, so level 127 gives tier -128.
      return TrainingSlotPanel.buildDetail(type, (byte)(level + 1));
   }

   /** One info row: the tier with its suffix and the time left (ItemInfo's own row format). */
   public final String describe() {
      // level is appended as a number, followed by the suffix from entry 242.
      return level + Strings.get(242) + " " + ItemInfo.formatRemaining(level, expiryTime);
   }
}
