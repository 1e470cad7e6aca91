/*
 * Keeps an item's name, level, expiry time and up to five product slots, and turns them into
 * string arrays for screens. buildProductLines lists the filled slots by position, and
 * buildInfoLines lists the name, a player stat, each product's description, the level text and the
 * remaining time from formatRemaining. Static helpers map levels 1 to 4 to durations and labels,
 * and give 0 or "" for any other level.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds the state shown on an info screen.
 */
public final class ItemInfo {

	/**
	 * Creates an empty entry.
	 */
	public ItemInfo() {
		name = "--";
		level = 0;
		expiresAt = 0;
		// Five slots. Empty slots stay null and both line builders skip them.
		products = new Product[5];
	}

	/**
	 * Item name.
	 */
	public String name;

	/**
	 * Current level.
	 */
	public byte level = 0;

	/**
	 * Time when the level expires.
	 */
	public long expiresAt = 0;

	/**
	 * Labels of the five entries.
	 */
	public static final String[] LABELS = { Strings.get(936),
			Strings.get(937),
			Strings.get(938),
			Strings.get(939),
			Strings.get(940) };

	public Product[] products;


	/**
	 * Gets option texts for the levels.
	 */
	public static String[] getOptionTexts() {
		return new String[] {
				Strings.get(1286) +  "\n" + Strings.get(1314),
				Strings.get(1287) +  "\n" + Strings.get(1314),
				Strings.get(1288) +  "\n" + Strings.get(1314),
				Strings.get(1289) +  "\n" + Strings.get(1314),
				Strings.get(1290) +  "\n" + Strings.get(1314),
		};
	}
	/**
	 * 刷新道具信息
	 */
	public final String[] buildProductLines() {
		final Vector info = new Vector();
		info.addElement(Strings.get(945));
		ItemInfo item = this;
		info.addElement(Strings.get(929));
		for (int i = 0; i < item.products.length; i++) {
			Product s1 = item.products[i];
			if (s1 == null)
				continue;
			// The number is the slot index plus one, so gaps are kept: filled slots 0 and 2 print
			// as "1:" and "3:".
			info.addElement((i + 1) + ":" + TrainingSlotPanel.nameOf(s1.type) + "生产");
		}
		info.addElement(Strings.get(946));
		info.addElement("守卫时间");
		final String[] result = new String[info.size()];
		info.copyInto(result);
		return result;
	}
	/**
	 * 刷新界面信息
	 */
	public final String[] buildInfoLines() {

		ItemInfo item = this;
		final Vector info = new Vector();
		info.addElement(item.name);
		String s = "";

		s += "" + Game.localPlayer.getStat((byte) 109);
		info.addElement(s);

		for (int i = 0; i < item.products.length; i++) {
			Product s1 = item.products[i];
			if (s1 == null) {
				continue;
			}
			info.addElement(s1.describe());
		}
		if (item.level == 0)
			info.addElement(Strings.get(396));
		else
			info.addElement(item.level + Strings.get(242));
		// At level 0 this adds an empty string, so the last line is always present but may be
		// blank.
		info.addElement(formatRemaining(item.level, item.expiresAt));
		final String[] result = new String[info.size()];
		info.copyInto(result);
		return result;
	}

	/**
	 * Formats remaining duration.
	 */
	public static String formatRemaining(final int level, final long expiresAt) {
		// Level 0 means there is no timed level, so there is no time text to show.
		if (level == 0)
			return "";

		// Already expired.
		if (System.currentTimeMillis() >= expiresAt)
			return "失效";

		// Remaining duration in seconds
		final int remaining = (int) (expiresAt - System.currentTimeMillis())
				/ 1000;

		// The remaining time is truncated to whole seconds: 2500 ms left gives 2.
		return TrainingSlotPanel.formatDuration(remaining, false);
	}

	/**
	 * Gets duration for a level in milliseconds.
	 */
	public static int durationMs(final int level) {
		if (level == 1)
			return 1000;
		if (level == 2)
			return 3000;
		if (level == 3)
			return 5000;
		if (level == 4)
			return 10000;

		// Any level outside 1 to 4, including 0 and negative values, has no duration.
		return 0;
	}

	/**
	 * Gets label for a level.
	 */
	public static String labelOf(final int level) {
		if (level == 1)
			return Strings.get(1307);
		if (level == 2)
			return Strings.get(1308);
		if (level == 3)
			return Strings.get(1309);
		if (level == 4)
			return Strings.get(1310);

		return "";
	}
}
