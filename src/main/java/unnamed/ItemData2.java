package unnamed;

/**
 * Plain data holder for an item definition; it has no logic.
 */
public final class ItemData2 {

	public short typeId;

	public String name;

	public String description;

	public String entryText;

	public int price;

	// Read after the description in the item list of Game.parseResponse; nothing else uses it
	public short job;

	public byte category;
	public byte rarity;
	public byte tier;

	public int[] requirements;

	public String[] notes;

	public String detail;
}
