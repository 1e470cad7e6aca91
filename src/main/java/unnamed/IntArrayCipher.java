package unnamed;

/**
 * XTEA (32 rounds, delta 0x9E3779B9) over int pairs, for the p= parameter of r=33. The key is
 * the first 16 bytes of the key text (zero-padded) as four big-endian ints. The caller frames the
 * data as int[0] = plain length, then the bytes as big-endian ints padded to 8-byte blocks; an
 * array of odd length keeps its first int plain and enciphers the pairs after it. Standard XTEA
 * deciphering with the same key gives the data back.
 */
public final class IntArrayCipher {
   private static final int DELTA = 0x9E3779B9;
   private final int[] key = new int[4];

   public IntArrayCipher(byte[] keyText) {
      byte[] k = new byte[16];
      // A key text under 16 bytes leaves the rest zero, and bytes past 16 are ignored.
      System.arraycopy(keyText, 0, k, 0, keyText.length < 16 ? keyText.length : 16);
      bytesToInts(k, key, 0);
   }

   /** Big-endian ints from src into dst from index off; a last partial int is zero-padded. */
   public static void bytesToInts(byte[] src, int[] dst, int off) {
      // This rounds up, so 5 bytes give 2 ints. dst must have room from off for all of them.
      int n = (src.length + 3) >> 2;
      for (int j = 0; j < n; j++) {
         int v = 0;
         for (int k = 0; k < 4; k++) {
            int i = (j << 2) + k;
            v = v << 8 | (i < src.length ? src[i] & 255 : 0);
         }
         dst[off + j] = v;
      }
   }

   /** len bytes, big-endian, of the ints from src[off]. */
   public static byte[] intsToBytes(int[] src, int off, int len) {
      byte[] b = new byte[len];
      for (int i = 0; i < len; i++) {
         // Byte i comes from int i / 4, high byte first. For example, i = 5 takes bits 16-23 of
         // src[off + 1].
         b[i] = (byte)(src[off + (i >> 2)] >> (24 - ((i & 3) << 3)));
      }
      return b;
   }

   /** Enciphers v in place, pair by pair (after v[0] when the length is odd). */
   public final void encrypt(int[] v) {
      // An odd length starts at 1, so v[0] stays plain and no int is left unpaired.
      for (int i = v.length & 1; i + 1 < v.length; i += 2) {
         int v0 = v[i];
         int v1 = v[i + 1];
         int sum = 0;
         for (int r = 0; r < 32; r++) {
            v0 += (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + key[sum & 3];
            sum += DELTA;
            v1 += (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + key[sum >>> 11 & 3];
         }
         v[i] = v0;
         v[i + 1] = v1;
      }
   }
}
