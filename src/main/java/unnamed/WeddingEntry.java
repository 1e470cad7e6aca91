/*
 * Plain record; new entries start with flag 0 and empty text and note.
 */
package unnamed;

public  final class WeddingEntry {
	public byte kind;
	public byte flag;
	public int count;
	public String name;
	public String text;
	public String note;
	public WeddingEntry() {
		flag = 0;
		text = "";
		note = "";
	}
}
