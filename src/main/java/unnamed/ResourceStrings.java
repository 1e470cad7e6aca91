/*
 * Loads strings from classpath resources stored as DataInputStream data, either as a count
 * followed by UTF strings or as a packed layout with a table of byte offsets and blocks of 32
 * strings. Every reader swallows any exception and returns whatever it had built, which is null
 * when the resource is missing or malformed. It also substitutes "%U" tokens and builds a colored
 * hint message from text looked up in Strings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceStrings {
	public static String[] strings;

	public static String[] readStringArray(String fileName) {
		String[] result = null;
		InputStream s = null;
		DataInputStream d = null;
		try {
			// Resolved through String's class, so a name without a leading slash is looked up
			// relative to that class's package; a missing resource gives null, and the call on it
			// ends in the empty catch.
			s = "".getClass().getResourceAsStream(fileName);
			int MAX_SIZE = 25000;
			byte[] buffer = new byte[MAX_SIZE];
			int length = 0;
			int i;
			// Keeps reading into the buffer until read returns zero or less; once 25000 bytes are
			// filled the requested length becomes zero, so at most that many bytes are kept.
			for (i = 0; true; i += length) {
				length = s.read(buffer, i, MAX_SIZE - i);
				if (length <= 0)
					break;
			}
			s.close();
			byte[] buffer2 = new byte[i];
			System.arraycopy(buffer, 0, buffer2, 0, i);
			ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
					buffer2);

			d = new DataInputStream(arrayInputStream);
			// A negative count yields null rather than an empty array.
			int nrStrings = d.readInt();
			if (nrStrings < 0)
				return null;

			result = new String[nrStrings];
			for (int j = 0; j < nrStrings; j++) {
				String str = d.readUTF();
				result[j] = str;
			}
			d.close();
		} catch (Exception e) {

		}
		return result;
	}

	public static String readStringAt(String fileName, int index) {
		String result = null;
		InputStream s = null;
		DataInputStream d = null;
		try {
			s = "".getClass().getResourceAsStream(fileName);

			d = new DataInputStream(s);
			int nrStrings = d.readInt();
			if (nrStrings < 0)
				return null;

			// Reads strings one by one, discarding those before index; an index outside 0 to
			// count-1 leaves the result null.
			for (int j = 0; j < nrStrings; j++) {
				if (index == j) {
					result = d.readUTF();
					break;
				} else {
					d.readUTF();
				}
			}
			d.close();
		} catch (Exception e) {

		}
		return result;
	}

	// The resource starts with a table of offsets; each block holds 32 strings.
	public static String readPackedString(String fileName, int nrStrings) {
		String result = null;
		InputStream s = null;
		DataInputStream d = null;
		try {
			s = "".getClass().getResourceAsStream(fileName);
			d = new DataInputStream(s);

			int[] offset = null;

			int header = d.readShort();
			// The first short is also the first offset; for example 10 gives (10-2)>>1 = 4
			// offsets.
			int numberOfOffsets = (header - 2) >> 1;
			int nextOffset = header;
			offset = new int[numberOfOffsets];
			offset[0] = nextOffset;
			for (int i = 1; i < numberOfOffsets; i++) {
				nextOffset = d.readShort();
				offset[i] = nextOffset;
			}
			// For string 70, block 70/32 = 2 is loaded and 70%32 = 6 strings are skipped before
			// the seventh is read.
			int msg = nrStrings / 32;
			if (msg >= offset.length)
				return "BUG1";
			// Offsets count from the stream start, and 2 bytes per offset have already been read,
			// so only the difference is skipped.
			d.skip(offset[msg] - (numberOfOffsets << 1));
			// The block's length comes from the next offset, so asking for the last block throws
			// and the method returns null.
			byte[] buffer = new byte[offset[msg + 1] - offset[msg]];

			d.readFully(buffer);
			ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
					buffer);

			DataInputStream strInput = new DataInputStream(arrayInputStream);
			int msg2 = nrStrings % 32;
			for (int i = 0; i < msg2; i++)
				strInput.readUTF();
			result = strInput.readUTF();

			strInput.close();
			d.close();
		} catch (Exception e) {

		}

		return result;
	}

	public static String[] readPackedStringArray(String fileName) {
		String[] result = null;
		InputStream s = null;
		DataInputStream d = null;
		try {
			s = "".getClass().getResourceAsStream(fileName);
			d = new DataInputStream(s);

			int nrStrings;
			int offset[] = null;

			int header = d.readShort();
			int numberOfOffsets = (header - 2) >> 1;
			int nextOffset = header;
			offset = new int[numberOfOffsets];
			offset[0] = nextOffset;
			for (int i = 1; i < numberOfOffsets; i++) {
				nextOffset = d.readShort();
				offset[i] = nextOffset;
			}

			// Reads the count directly after the offset table, without skipping to any block.
			nrStrings = d.readShort();
			result = new String[nrStrings];
			for (int i = 0; i < nrStrings; i++) {
				result[i] = d.readUTF();
			}
			d.close();
		} catch (Exception e) {

		}
		return result;
	}

	public static String replaceTokens(String textIn, String[] values) {
		String result = new String(textIn);
		// Each pass replaces only the first remaining "%U", so values fill tokens left to right:
		// "a %U b %U" with {x, y} gives "a x b y".
		for (int i = 0; i < values.length; i++) {
			result = replaceSubstring(result, "%U", values[i], false);
		}
		return result;
	}

	public static String replaceToken(String textIn, String value) {
		return replaceSubstring(textIn, "%U", value, true);
	}

	public static String replaceSubstring(String textIn, String origToken,
			String newToken, boolean allReplacements) {
		String remaining = textIn;
		String output = remaining;
		int mPos;
		// Each pass searches the already-replaced text from its start; if origToken never appears,
		// textIn comes back unchanged.
		while ((mPos = remaining.indexOf(origToken)) != -1) {
			output = remaining.substring(0, mPos)
					+ newToken
					+ remaining
							.substring(mPos + origToken.length(), remaining
									.length());
			remaining = output;
			if (allReplacements == false)
				break;
		}
		return output;
	}

	public static final String messageFor(byte stat) {
		// Stat codes 2, 4 and 5 share one message index; codes other than 2 to 5 fall to the
		// default.
		switch (stat) {
		case 2:
		case 4:
		case 5:
			return Strings.get(584);
		case 3:
			return Strings.get(582);
		default:
			return Strings.get(580);
		}
	}

	public static final String buildHint(byte stat) {
		// Out-of-range stats give an empty hint instead of indexing past Strings.statNames.
		if (stat >= 0 && stat < Strings.statNames.length) {
			// The same red-colored text fills both "%U" slots of the template.
			String str = TextUtil.colorize(messageFor(stat), 0xff0000);
			return replaceTokens(
					"现在你还没有足够的%U点穿上这件装备，请先把/cff0000/i1点属性点/c增加在%U上。按+/-可以分配属性点。",
					new String[] { str, str });
		} else {
			return "";
		}
	}
}
