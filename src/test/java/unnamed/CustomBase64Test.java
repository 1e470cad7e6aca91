/*
 * Checks CustomBase64.encode with alphabet 1 against hand-worked strings for a full three-byte
 * group and a one-byte 0xFF partial group, and checks that null input gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CustomBase64Test {
   // Expected values worked out by hand from alphabet 1.
   @Test
   public void encodesLengthPrefixThenGroupsOfThree() {
      assertEquals("444EKLjg", CustomBase64.encode((byte)1, new byte[]{'a', 'b', 'c'}));
   }

   @Test
   public void zeroFillsAPartialGroupAndMasksNegativeBytes() {
      assertEquals("444wN944", CustomBase64.encode((byte)1, new byte[]{(byte)0xFF}));
      // Null input yields null, not an encoded length prefix.
      assertNull(CustomBase64.encode((byte)1, null));
   }
}
