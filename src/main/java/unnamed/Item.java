/*
 * Reads one record from a DataInputStream in a fixed field order and maps small codes to display
 * names. Every record starts with id, name and level. With hasStats, flag and title follow, then
 * kind-specific fields. Kind 0 adds desc, extra, rank and an optional icon image. Kind 1 adds
 * three owner strings, and other kinds read nothing more.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Item {
	private static String[] ownerNames = {
			"", Strings.get(478), Strings.get(872),
			Strings.get(873), Strings.get(874)};
	private static String[] roleNames = {
			Strings.get(478), Strings.get(873), "BOSS"};
	public byte kind;
	public short id;
	public String name;
	public String title;
	public String desc;
	public String extra;
	public String ownerName;
	public String ownerTitle;
	public String ownerDesc;
	public byte level;
	public byte flag;
	public byte rank;
	public Image icon;

	private Item(byte kind) {
		this.kind = kind;
	}

	public static Item read(DataInputStream dis, byte kind, boolean hasStats) {
		try {
			Item item = new Item(kind);
			item.id = dis.readShort();
			item.name = dis.readUTF();
			item.level = dis.readByte();
			if (!hasStats)
				return item;
			item.flag = dis.readByte();
			item.title = dis.readUTF();
			if (kind == 0) {
				item.desc = dis.readUTF();
				item.extra = dis.readUTF();
				item.rank = dis.readByte();
				short len = dis.readShort();
				// A zero or negative length means no icon bytes follow, and icon stays null.
				if (len > 0) {
					byte[] bytes = new byte[len];
					dis.readFully(bytes);
					item.icon = Image.createImage(
							bytes, 0, len);
				}
			} else if (kind == 1) {
				item.ownerName = dis.readUTF();
				item.ownerTitle = dis.readUTF();
				item.ownerDesc = dis.readUTF();
			}
			return item;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static String getKindName(
			byte kind) {
		// Out-of-range codes, negatives included, give "?" instead of throwing.
		if (kind >= 0 && kind < roleNames.length)
			return roleNames[kind];
		return "?";
	}

	public static String getRoleName(
			byte role) {
		if (role >= 0 && role < ownerNames.length)
			return ownerNames[role];
		return "?";
	}

	// Rethrows any exception unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
