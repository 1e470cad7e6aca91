package unnamed;

/**
 * Something that hands out a byte array (ByteData).
 */
public interface ByteProvider {
   /**
    * The interface does not say whether the array is shared or a copy.
    */
   byte[] getBytes();
}
