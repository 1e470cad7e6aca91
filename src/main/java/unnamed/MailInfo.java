/*
 * Holds a record read from a binary stream, with texts, reward and care counters, and a crop id
 * and count. It also offers yes/no queries over those values and pulls a web link out of the link
 * text. read fills a fresh instance; any field it does not read keeps the default declared here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MailInfo {
	public int version = 0;
	public int buildNumber = 0;
	public String title = "";
	public String subtitle = "";
	public String body = "";
	public String link = "";
	public short level = -1;
	public int cropId = -1;
	public int seedId = -1;
	public int itemId = -1;
	public int count = 0;
	public int experience = 0;
	public int gold = 0;
	public int energy = 0;
	public int fertilizer = 0;
	public int water = 0;
	public int pests = 0;
	public long timestamp = 0L;
	public byte flags = 0;
	public Equipment tool = null;

	/**
	 * Fields must be read in exactly this stream order. The long just before timestamp is read and
	 * dropped so that timestamp lines up. count is read from a short and widened to int.
	 */
	public static MailInfo read(DataInputStream reader) throws IOException {
		MailInfo info = new MailInfo();
		info.version = reader.readInt();
		info.buildNumber = reader.readInt();
		info.title = reader.readUTF();
		info.body = reader.readUTF();
		info.link = reader.readUTF();
		info.experience = reader.readInt();
		info.gold = reader.readInt();
		info.energy = reader.readInt();
		info.fertilizer = reader.readInt();
		info.water = reader.readInt();
		info.pests = reader.readInt();
		info.cropId = reader.readInt();
		info.count = reader.readShort();
		info.flags = reader.readByte();
		reader.readLong();
		info.timestamp = reader.readLong();
		return info;
	}

	public final boolean needsWork() {
		if (count > 0) {
			return true;
		}
		if (experience > 0 || gold > 0 || energy > 0) {
			return true;
		}
		return fertilizer > 0 || water > 0 || pests > 0;
	}

	public final boolean isHarvestable() {
		return cropId > 0 && count > 0;
	}

	public final boolean needsCare() {
		return fertilizer > 0 || water > 0 || pests > 0;
	}

	/**
	 * A null title gives false, because equals is called on the table string and not on title.
	 */
	public final boolean isGuestAccount() {
		if (Strings.get(26).equals(title)) {
			return true;
		}
		return (Strings.get(26) + Strings.get(0)).equals(title);
	}

	public final String extractUrl() {
		if (this.link == null) {
			return null;
		}
		int start = this.link.indexOf("http://");
		if (start < 0) {
			return null;
		}
		String url = this.link.substring(start);
		int end = url.indexOf(" ");
		if (end < 0) {
			return url;
		}
		return url.substring(0, end);
	}
}
