/*
 * Checks, through Emulator's reflective calls into the started game, how start and login replies
 * are parsed, how message bodies are hex-encoded and packed, how colour markup is stripped and how
 * raw key codes are mapped. reply() builds each reply as a tag byte, a two-byte status and
 * strings, and parse() hands it to a named static Game parser. The parsers leave their results in
 * static fields, which the tests read back with Emulator.get.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start and login rest on: reply parsing, message encodings, markup and keys. */
public class LoginRulesTest {
   /**
    * Runs once before any test, since every call here goes through the started emulator.
    */
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
   }

   /**
    * The layout is one tag byte, a big-endian status and length-prefixed UTF strings; reply(60,
    * -2, {"x"}) gives 60, 0xFF, 0xFE, 0, 1, 'x'.
    */
   private static byte[] reply(int tag, int status, String[] texts) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeShort(status);
      for(int i = 0; i < texts.length; ++i) {
         out.writeUTF(texts[i]);
      }
      return bytes.toByteArray();
   }

   private static Object parse(String parser, byte[] data) throws Exception {
      // The null target makes this a static call, with the byte array wrapped as its only
      // argument.
      return Emulator.call("Game", null, parser, new Object[]{data});
   }

   @Test
   public void loginRefusalsKeepTheirTextAndExtras() throws Exception {
      // The refusal's whole text is kept, and the test also expects a clan name and an autoSave
      // flag drawn from it.
      assertEquals(new Integer(-2), parse("parseLoginResponse", reply(60, -2, new String[]{"x/iABC/cy"})));
      assertEquals("x/iABC/cy", Emulator.get("Strings", null, "errorMessage"));
      assertEquals("ABC", Emulator.get("Game", null, "clanName"));
      assertEquals(Boolean.TRUE, Emulator.get("Game", null, "autoSave"));
      assertEquals(new Integer(-45), parse("parseLoginResponse", reply(60, -45, new String[]{"first", "second"})));
      assertEquals("second", Emulator.get("Game", null, "errorText2"));
      // A reply cut short after the status is a parse failure.
      assertEquals(new Integer(-11), parse("parseLoginResponse", new byte[]{60, 0, 0}));
   }

   @Test
   public void startRepliesCheckTheirTag() throws Exception {
      // Parsing a well-formed reply under tag 58 still yields -11, while tag 57 is read.
      assertEquals(new Integer(-11), parse("parseHeader", reply(58, 0, new String[]{"a", "b", "c"})));
      assertEquals(new Integer(-3), parse("parseHeader", reply(57, -3, new String[]{"down"})));
      assertEquals("down", Emulator.get("Strings", null, "errorMessage"));
      assertEquals(new Integer(-11), parse("parseHeader2", new byte[]{59, 0, 0, 0}));
   }

   @Test
   public void messageBodiesRoundTripAndParametersGoAsHex() throws Exception {
      byte[] body = {0, 15, (byte)0xA0, (byte)0xFF};
      // Each byte becomes two lowercase hex digits, so 0x0F gives "0f" and four bytes give eight
      // characters.
      assertEquals("000fa0ff", Emulator.call("Strings", null, "encodeBytes", new Object[]{body}));
      Object packed = Emulator.call("Strings", null, "packBytes", new Object[]{body});
      assertArrayEquals(body, (byte[])Emulator.call("Strings", null, "decode", new Object[]{packed}));
   }

   @Test
   public void colourMarkupParsesToItsPlainText() throws Exception {
      String marked = (String)Emulator.call("TextUtil", null, "colorize", new Object[]{"1-", new Integer(0xFF0000)});
      // The text sits between a /c colour marker with six hex digits plus /i, and a closing /c.
      assertEquals("/cff0000/i1-/c", marked);
      Object line = Emulator.call("TextUtil", null, "parse", new Object[]{marked + "7-7"});
      // The markup is dropped and the appended "7-7" joins the plain text.
      assertEquals("1-7-7", Emulator.get("TextUtil", line, "text"));
   }

   @Test
   public void rawKeysMapToTheGamesCodes() throws Exception {
      // Each pair is a raw code and its expected game code; 49 and 42 pass through unchanged.
      int[][] pairs = {{-6, 65536}, {-7, 65537}, {-8, 65540}, {49, 49}, {42, 42}, {-5, 53}, {-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}};
      for(int i = 0; i < pairs.length; ++i) {
         assertEquals(new Integer(pairs[i][1]), Emulator.call("Clock", Emulator.clock(), "mapKey", new Object[]{new Integer(pairs[i][0])}));
      }
   }
}
