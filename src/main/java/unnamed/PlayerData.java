/*
 * Plain holder of a player's profile, progress and currency fields, with no behaviour; every field
 * starts at its Java default.
 */
package unnamed;

public final class PlayerData {
	public int timestamp;
	public byte rank;
	public String nickname;
	public String guild;
	public short score;
	public short wins;
	public int exp;
	public int playerLevel;
	public int energy;
	public String signature;
	public short avatarId;
	public String phone;
	public short age;
	public String email;
	public short zone;
	public byte gender;
	public int coins;
}
