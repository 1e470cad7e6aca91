package stubs;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the game server (see GameServerStub). One request of the game client,
 * read back the way the client writes it: unnamed.Game.sendRequest
 * sends GET serverUrl + "cv=" + k + "&es=" + CustomBase64.encode(k, query.getBytes()), the inner
 * query being "r=..&k=v&..&s=<session>" with the values appended raw (no percent-encoding).
 */
final class Request {
   /** The ten alphabets of unnamed.CustomBase64 (index 0 is unused there as well). */
   private static final String[] ALPHABETS = {
      "",
      "4wvEiJDuMjZ10azOFSPUkGL2KQ73qlAxm_Yg6ds8t5cbyoCH9e-IrTnphWfBVRXN",
      "wZs3DGLKHzbcj-RuVenhvSq_Otoy8I9ixF10dY5QpCBAgfNMPaE7Jkl4XrT6WUm2",
      "FmfdjPK31a-HquwUMIBoN7OhVYetSTgCJLGZxQ4cRDiv5E98l0Xypbs6AkrznW2_",
      "_xBtIuhRloW1NS9X5CKAM0J7Gsca8q2Vdn64emwifvFL-pDZQyjPkrUHETzOgY3b",
      "KjVlaxNwqdS92XDoLh-gp8Hf1MBQ4snbYZO_7PGTUCuiAmyEez5rIWRvF60c3ktJ",
      "Od9UFh4t8zgq7QHnEY3_jvAouw5LDapbeTsiycWl6MxkNKR1ZfI-B2XPCVJrSG0m",
      "tUwJl8Hk3oQBsuKZyLNOD-zPr46aGTb1cCjMeI0iVfSYmdxAqhvF5pWX7gn2_E9R",
      "KzCBtjU7-cAoPxZkayHJpv5W4MOQY8shRi3L_wDNGTE920d1r6SbmFgquVelfnXI",
      "dq-3O4vY9JtMVcuGzrmTFjDQ8Rs2hWKSH_lePp61n0b57ZXgxkCIUyBiEwaALNof",
      "zYE8LTye9UCMnruGxF-_Nc2DRIm6PhvtZWJH1V07fKwOSiqBXsAQjp5bkgad43lo"};

   /** The decoded inner query, e.g. "r=60&un=a&pwd=b&...&s=0". */
   final String query;
   /** The request code, the value of r (-1 when absent or not a number). */
   final int r;
   private final List<String> names = new ArrayList<String>();
   private final List<String> values = new ArrayList<String>();

   private Request(String query) {
      this.query = query;
      // Pairs are split at '&' and at the first '=' of each; a name may repeat (r=13 sends t twice),
      // get() answers the first.
      int start = 0;
      while (start <= query.length()) {
         int end = query.indexOf('&', start);
         if (end < 0) {
            end = query.length();
         }
         String pair = query.substring(start, end);
         if (pair.length() > 0) {
            int eq = pair.indexOf('=');
            names.add(eq < 0 ? pair : pair.substring(0, eq));
            values.add(eq < 0 ? "" : pair.substring(eq + 1));
         }
         start = end + 1;
      }
      this.r = getInt("r", -1);
   }

   /** Reads the HTTP query "cv=<1..10>&es=<payload>"; throws IllegalArgumentException when malformed. */
   static Request fromHttpQuery(String httpQuery) {
      if (httpQuery == null) {
         throw new IllegalArgumentException("no query");
      }
      String cv = null;
      String es = null;
      String[] pairs = httpQuery.split("&");
      for (int i = 0; i < pairs.length; i++) {
         if (pairs[i].startsWith("cv=")) {
            cv = pairs[i].substring(3);
         } else if (pairs[i].startsWith("es=")) {
            es = pairs[i].substring(3);
         }
      }
      if (cv == null || es == null) {
         throw new IllegalArgumentException("cv or es missing");
      }
      int alphabet;
      try {
         alphabet = Integer.parseInt(cv);
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("cv is not a number: " + cv);
      }
      return new Request(text(decode(alphabet, es)));
   }

   /**
    * The inverse of unnamed.CustomBase64.encode: four characters give the byte count (bits 23-18,
    * 17-12, 11-6, 5-0), then every four characters give three bytes; the zero fill of the last group
    * is cut off by the count.
    */
   static byte[] decode(int alphabet, String es) {
      if (alphabet < 1 || alphabet >= ALPHABETS.length) {
         throw new IllegalArgumentException("cv out of range: " + alphabet);
      }
      if (es.length() < 4 || es.length() % 4 != 0) {
         throw new IllegalArgumentException("es length " + es.length() + " is not 4 + 4n");
      }
      String table = ALPHABETS[alphabet];
      int[] sextets = new int[es.length()];
      for (int i = 0; i < sextets.length; i++) {
         if ((sextets[i] = table.indexOf(es.charAt(i))) < 0) {
            throw new IllegalArgumentException("character '" + es.charAt(i) + "' is not in alphabet " + alphabet);
         }
      }
      int length = sextets[0] << 18 | sextets[1] << 12 | sextets[2] << 6 | sextets[3];
      int groups = sextets.length / 4 - 1;
      if (length > groups * 3 || length <= groups * 3 - 3) {
         throw new IllegalArgumentException("length " + length + " does not fit " + groups + " groups");
      }
      byte[] data = new byte[length];
      for (int g = 0; g < groups; g++) {
         int j = 4 + g * 4;
         int bits = sextets[j] << 18 | sextets[j + 1] << 12 | sextets[j + 2] << 6 | sextets[j + 3];
         for (int b = 0; b < 3 && g * 3 + b < length; b++) {
            data[g * 3 + b] = (byte) (bits >> (16 - 8 * b));
         }
      }
      return data;
   }

   /**
    * The client turns the query into bytes with String.getBytes() (the platform charset): read as
    * UTF-8 when the bytes are valid UTF-8, else as ISO-8859-1.
    */
   private static String text(byte[] data) {
      try {
         return Charset.forName("UTF-8").newDecoder()
               .onMalformedInput(CodingErrorAction.REPORT)
               .onUnmappableCharacter(CodingErrorAction.REPORT)
               .decode(ByteBuffer.wrap(data)).toString();
      } catch (CharacterCodingException e) {
         return new String(data, Charset.forName("ISO-8859-1"));
      }
   }

   /** The first value of the parameter, or null when it is absent. */
   String get(String name) {
      int i = names.indexOf(name);
      return i < 0 ? null : values.get(i);
   }

   /** The first value as a number, or def when absent or not a number. */
   int getInt(String name, int def) {
      String v = get(name);
      if (v == null) {
         return def;
      }
      try {
         return Integer.parseInt(v.trim());
      } catch (NumberFormatException e) {
         return def;
      }
   }

   /**
    * Text that the client sent through Strings.encodeBytes(Strings.toBytes(text, true)): lowercase
    * hex of the UTF-8 bytes. A value that is not hex is taken as plain text.
    */
   String getHexText(String name) {
      String v = get(name);
      if (v == null) {
         return null;
      }
      byte[] bytes = hexToBytes(v);
      return bytes == null ? v : new String(bytes, Charset.forName("UTF-8"));
   }

   /** Bytes sent through Strings.encodeBytes (lowercase hex), or null when v is not hex. */
   static byte[] hexToBytes(String v) {
      if (v.length() % 2 != 0) {
         return null;
      }
      byte[] out = new byte[v.length() / 2];
      for (int i = 0; i < out.length; i++) {
         int hi = Character.digit(v.charAt(2 * i), 16);
         int lo = Character.digit(v.charAt(2 * i + 1), 16);
         if (hi < 0 || lo < 0) {
            return null;
         }
         out[i] = (byte) (hi << 4 | lo);
      }
      return out;
   }

   /** The query for the log, with the values of pwd and opwd hidden. */
   String describe() {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < names.size(); i++) {
         if (i > 0) {
            sb.append('&');
         }
         String n = names.get(i);
         sb.append(n).append('=').append(n.equals("pwd") || n.equals("opwd") ? "***" : values.get(i));
      }
      return sb.toString();
   }
}
