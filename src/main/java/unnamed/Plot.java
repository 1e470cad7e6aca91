/*
 * Describes one placed tile: a numeric code, a grid cell and its pixel position, and a sprite
 * whose highlight follows flipped. Both public building constructors go through the private one,
 * which computes the code and the pixel position. The four-argument constructor takes its cell
 * from a per-type table, and the eight-argument one sets state and flipped afterwards.
 */
package unnamed;

public final class Plot {
	public byte kind;
	public short code;
	public byte level;
	boolean flipped;
	public byte column;
	public byte row;
	public short x;
	public short y;
	public byte state = -1;
	public SpriteAnimation view;

	public Plot() {
	}

	public Plot(byte kind, byte type, byte level, byte slot) {
		this(kind, type, level, lookupTable(type, slot, (byte) 0), lookupTable(type, slot, (byte) 1), false, false);
	}

	public Plot(byte kind, byte level, byte state, byte col, byte row, boolean flipped, boolean alternate, byte extra) {
		this(kind, (byte) 0, level, col, row, true, alternate);
		this.state = state;
		this.flipped = flipped;
		refreshView();
	}

	/**
	 * type picks a row of column/row byte pairs, and subType picks the pair; variant 1 returns the
	 * second byte and anything else the first. Out of range, the result is 5 for variant 1, or
	 * subType times two otherwise, so lookupTable(0, 2, 0) gives 4 because row 0 is empty.
	 */
	private static byte lookupTable(byte type, byte subType, byte variant) {
		byte[][] prices = {
			{},
			{0x14, 0x0a, 0x13, 0x03, 0x09, 0x10, 0x22, 0x11, 0x0d, 0x16, 0x04, 0x0b, 0x16, 0x07, 0x25, 0x09, 0x0d, 0x12, 0x1b, 0x13, 0x16, 0x05, 0x23, 0x06, 0x08, 0x13, 0x16, 0x15, 0x25, 0x15},
			{0x12, 0x06, 0x03, 0x08, 0x07, 0x11, 0x1f, 0x12, 0x0b, 0x19, 0x16, 0x05, 0x20, 0x0a, 0x10, 0x16, 0x1f, 0x14, 0x15, 0x19, 0x15, 0x03, 0x10, 0x0d, 0x1d, 0x0b, 0x18, 0x1a, 0x22, 0x17},
			{0x05, 0x0d, 0x19, 0x11, 0x0a, 0x07, 0x12, 0x03, 0x1f, 0x03, 0x0c, 0x03, 0x06, 0x0e, 0x21, 0x07, 0x1f, 0x15, 0x12, 0x1a, 0x09, 0x09, 0x1d, 0x0c, 0x10, 0x11, 0x07, 0x18, 0x1f, 0x16},
			{0x23, 0x06, 0x12, 0x0c, 0x04, 0x12, 0x0f, 0x19, 0x22, 0x14, 0x1d, 0x04, 0x25, 0x07, 0x11, 0x0b, 0x1b, 0x10, 0x25, 0x15, 0x04, 0x0d, 0x0f, 0x12, 0x04, 0x18, 0x16, 0x1b, 0x21, 0x1a}
		};

		byte val = (byte) (variant == 1 ? 5 : subType << 1);
		if (type >= 0 && type < prices.length) {
			int size = prices[type].length / 2;
			if (subType >= 0 && subType < size) {
				if (variant == 1) {
					val = prices[type][(subType << 1) + 1];
				} else {
					val = prices[type][subType << 1];
				}
			}
		}
		return val;
	}

	private Plot(byte dirIndex, byte dirType, byte variant, byte col, byte row, boolean dir, boolean flipped) {
		this.kind = dirIndex;
		byte val = dirType;
		// Types 3 and 4 swap before scaling: dirIndex 2 with dirType 3 gives 8950 + 2 + 400 =
		// 9352. A cell is 24 pixels, so column 3 gives x = 72.
		if (dirType == 3) {
			val = 4;
		} else if (val == 4) {
			val = 3;
		}
		this.code = (short) (8950 + dirIndex + val * 0x64);
		// With dir set, the type is ignored: the code becomes 9600 + dirIndex when flipped is
		// true, and 9700 + dirIndex otherwise.
		if (dir) {
			this.code = flipped ? (short) (9600 + dirIndex) : (short) (9700 + dirIndex);
		}
		this.level = variant;
		this.flipped = false;
		this.column = col;
		this.row = row;
		this.x = (short) (0x18 * this.column);
		this.y = (short) (0x18 * this.row);
		refreshView();
	}

	public final void refreshView() {
		if (this.view != null) {
			this.view.setHighlighted(this.flipped);
		}
	}

	/**
	 * level is 1-based: kind 2 with level 3 gives 30. Indices from different kinds stay apart only
	 * for levels 1 to 14.
	 */
	public static int toIndex(byte kind, byte level) {
		return kind * 14 + (level - 1);
	}
}
