package unnamed;

/**
 * Plain data holder for an item definition; it has no logic.
 */
public final class ItemData2 {

	public short typeId;

	public String name;

	public String description;

	public String iconPath;

	public int price;

	public byte category;
	public byte rarity;
	public byte tier;

	public int[] requirements;

	public String[] notes;

	public String detail;
}
