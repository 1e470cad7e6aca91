/*
 * Encodes byte arrays into text using one of several alphabets chosen by index. encode writes a
 * four-character length header, then turns each group of three bytes into four characters through
 * toSextets and toChar. The last group is padded with zero bytes. The static block builds a
 * reverse table for each alphabet, mapping a character code back to that character's position.
 */
package unnamed;

public final class CustomBase64 {
   /**
    * Index 0 is an empty alphabet, so encode needs an alphabet index from 1 up; a lookup in
    * alphabet 0 would go out of bounds.
    */
   private static final char[][] ALPHABETS = new char[][]{new char[0], "4wvEiJDuMjZ10azOFSPUkGL2KQ73qlAxm_Yg6ds8t5cbyoCH9e-IrTnphWfBVRXN".toCharArray(), "wZs3DGLKHzbcj-RuVenhvSq_Otoy8I9ixF10dY5QpCBAgfNMPaE7Jkl4XrT6WUm2".toCharArray(), "FmfdjPK31a-HquwUMIBoN7OhVYetSTgCJLGZxQ4cRDiv5E98l0Xypbs6AkrznW2_".toCharArray(), "_xBtIuhRloW1NS9X5CKAM0J7Gsca8q2Vdn64emwifvFL-pDZQyjPkrUHETzOgY3b".toCharArray(), "KjVlaxNwqdS92XDoLh-gp8Hf1MBQ4snbYZO_7PGTUCuiAmyEez5rIWRvF60c3ktJ".toCharArray(), "Od9UFh4t8zgq7QHnEY3_jvAouw5LDapbeTsiycWl6MxkNKR1ZfI-B2XPCVJrSG0m".toCharArray(), "tUwJl8Hk3oQBsuKZyLNOD-zPr46aGTb1cCjMeI0iVfSYmdxAqhvF5pWX7gn2_E9R".toCharArray(), "KzCBtjU7-cAoPxZkayHJpv5W4MOQY8shRi3L_wDNGTE920d1r6SbmFgquVelfnXI".toCharArray(), "dq-3O4vY9JtMVcuGzrmTFjDQ8Rs2hWKSH_lePp61n0b57ZXgxkCIUyBiEwaALNof".toCharArray(), "zYE8LTye9UCMnruGxF-_Nc2DRIm6PhvtZWJH1V07fKwOSiqBXsAQjp5bkgad43lo".toCharArray()};
   /**
    * For each alphabet, maps a character code below 128 back to its position; characters not in
    * the alphabet map to 0, and table 0 stays all zeros.
    */
   private static final byte[][] DECODE_TABLES;

   // Output starts with the data length as four sextets, followed by the encoded data.
   public static String encode(byte alphabet, byte[] data) {
      if(data == null) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer();
         int length;
         // Only the low 24 bits of the length survive the four 6-bit masks, which are written most
         // significant first; e.g. length 5 gives sextets 0,0,0,5, and length 70 gives 0,0,1,6.
         byte lengthLow = (byte)((length = data.length) & 63);
         byte lengthMid = (byte)(length >> 6 & 63);
         byte lengthHigh = (byte)(length >> 12 & 63);
         byte lengthTop = (byte)(length >> 18 & 63);
         buffer.append(toChar(alphabet, lengthTop));
         buffer.append(toChar(alphabet, lengthHigh));
         buffer.append(toChar(alphabet, lengthMid));
         buffer.append(toChar(alphabet, lengthLow));
         // Whole 3-byte groups are encoded in the loop; a remainder of 1 or 2 bytes is handled
         // after it.
         int remainder = data.length % 3;
         int fullLength = data.length - remainder;

         for(int i = 0; i < fullLength && i + 2 < length; i += 3) {
            byte[] sextets = toSextets(data[i], data[i + 1], data[i + 2]);
            buffer.append(toChar(alphabet, sextets[0]));
            buffer.append(toChar(alphabet, sextets[1]));
            buffer.append(toChar(alphabet, sextets[2]));
            buffer.append(toChar(alphabet, sextets[3]));
         }

         if(remainder == 0) {
            return buffer.toString();
         } else {
            if(remainder == 1) {
               // The tail is padded with zero bytes and still emits four characters, with no
               // padding marker; only the length header tells a reader how many bytes are real,
               // e.g. 4 bytes give 4 header characters plus 8 data characters.
               byte[] sextets = toSextets(data[fullLength], (byte)0, (byte)0);
               buffer.append(toChar(alphabet, sextets[0]));
               buffer.append(toChar(alphabet, sextets[1]));
               buffer.append(toChar(alphabet, sextets[2]));
               buffer.append(toChar(alphabet, sextets[3]));
            } else {
               byte[] sextets = toSextets(data[fullLength], data[fullLength + 1], (byte)0);
               buffer.append(toChar(alphabet, sextets[0]));
               buffer.append(toChar(alphabet, sextets[1]));
               buffer.append(toChar(alphabet, sextets[2]));
               buffer.append(toChar(alphabet, sextets[3]));
            }

            return buffer.toString();
         }
      }
   }

   private static char toChar(byte alphabet, byte value) {
      // Every caller masks the value to 0..63 first, so encode never reaches the space fallback.
      return value >= 0 && value <= 63?ALPHABETS[alphabet][value]:' ';
   }

   private static byte[] toSextets(byte first, byte second, byte third) {
      // Masking with 255 stops sign extension of negative bytes; e.g. bytes 0xFF,0,0 give bits
      // 0xFF0000 and sextets 63,48,0,0.
      int bits = (first & 255) << 16 | (second & 255) << 8 | third & 255;
      byte sextet3 = (byte)(bits & 63);
      byte sextet2 = (byte)(bits >> 6 & 63);
      byte sextet1 = (byte)(bits >> 12 & 63);
      byte sextet0 = (byte)(bits >> 18 & 63);
      return new byte[]{sextet0, sextet1, sextet2, sextet3};
   }

   static {
      DECODE_TABLES = new byte[ALPHABETS.length][128];

      for(byte table = 0; table < ALPHABETS.length; ++table) {
         for(byte index = 0; index < ALPHABETS[table].length; ++index) {
            // Inverts the alphabet: the character's code indexes the table and stores its
            // position, which assumes every alphabet character is below 128.
            DECODE_TABLES[table][ALPHABETS[table][index]] = index;
         }
      }

   }
}
