package unnamed;

import java.util.Vector;

/**
 * Battle participant lists for the p= parameter: r=33 sends packList enciphered
 * (IntArrayCipher), r=30 sends encodeString. A list is: byte count, then per pet (Hero) int
 * typeId and byte slot (tier2).
 */
public final class DataCodec {
   /** The list bytes; null for a null list. */
   public static byte[] packList(Vector pets) {
      if (pets == null) {
         return null;
      }
      int n = pets.size();
      // Five bytes per pet after the count byte, so three pets give 16 bytes.
      byte[] b = new byte[1 + n * 5];
      // Only the low 8 bits of the size are kept.
      b[0] = (byte)n;
      for (int i = 0; i < n; i++) {
         Hero pet = (Hero)pets.elementAt(i);
         int id = pet.typeId;
         int off = 1 + i * 5;
         b[off] = (byte)(id >> 24);
         b[off + 1] = (byte)(id >> 16);
         b[off + 2] = (byte)(id >> 8);
         b[off + 3] = (byte)id;
         b[off + 4] = pet.tier2;
      }
      return b;
   }

   /** The list as lowercase hex (Strings.encodeBytes); "" for a null list. */
   public static String encodeString(Vector pets) {
      return pets == null ? "" : Strings.encodeBytes(packList(pets));
   }
}
