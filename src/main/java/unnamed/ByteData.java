/*
 * Keeps its own copy of a byte array, taken at construction, and hands it out through
 * ByteProvider.
 */
package unnamed;

public final class ByteData implements ByteProvider {

	private byte[] bytes;

	public ByteData(byte[] data) {
		this(data, data.length);
	}

	private ByteData(byte[] data, int length) {
		bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
	}

	public final byte[] getBytes() {
		return bytes;
	}
}
