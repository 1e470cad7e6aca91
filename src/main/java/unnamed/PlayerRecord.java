/*
 * Hero subtype made only of public fields. entries starts as an empty Vector, and link refers to
 * an ItemList.
 */
package unnamed;

import java.util.Vector;

public final class PlayerRecord extends Hero {
	public byte grade, subKind;
	public int power, maxHp;
	public byte kind2, flags2;
	public int cost, rewardA, rewardB;
	public long startTime, endTime;
	public short tier3;
	public String title2, ownerName;
	public Vector entries = new Vector();
	public ItemList link;
}
