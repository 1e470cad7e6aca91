/*
 * Holds one combat unit's stats and exposes them through keyed access: getStat reads a stat by
 * byte key, deriving many values from skills, level, slot bonuses, shared item tables and
 * equipment attributes, and setAttribute changes a stat by key, clamps it and re-caps current
 * health and stamina when their limits move. Many derived stats fall back to a stored field alone
 * while isDeadOrFocused() is false. getBonusTotal and scaleByAuraBonus yield nothing while Clock
 * is frozen, which leaves attribute counts and stored fields. Item ownership lives in the
 * itemSlots array, in the parallel slotItemIds/slotItemLevels arrays, or in shared Unit tables
 * chosen by the unit's role. The same key numbers run through getStat, setAttribute,
 * getDisplayText and applyEffect, so a new key needs each switch that should handle it.
 */
package unnamed;

import java.util.Vector;

// Combat unit with base stats, item bonuses, status flags and owned item slots
public class Hero extends Unit {

    public byte tier2;

    /**
     * Returned as stat 42 for units of kind 4; units of other kinds read that stat from equipment
     * attributes instead.
     */
    public int rangedBonus = 0;

    /**
     * levelA, levelC and levelE each pack a skill key in value % 100 and an amount in value / 100;
     * getMatchingBonus adds the amount to that skill stat for kind 4 units.
     */
    public int levelA;

    public int levelB;

    public int levelC;
    public int levelD;

    public int levelE;
    public int levelF;

    /**
     * Flat addition to stat 48: it is the whole stat while isDeadOrFocused() is false and is
     * otherwise added after scaling; resetStats clears it.
     */
    public int levelG;

    /**
     * Stat 77 for kind 4 units and the last fallback in getAttackType, where 0 is reported as 1.
     */
    public byte weaponType;

    /**
     * Base of stat 75 for units that are not player units, raised by the type 31 percentage in
     * scaleByAuraBonus; defenseBonus plays the same part for stat 76.
     */
    public int attackBonus;

    public int defenseBonus;

    /**
     * healthBase through strengthBase are the flat fields behind stats 49 to 59 in declaration
     * order; each is the whole stat (floored at 0) while isDeadOrFocused() is false and is
     * otherwise added after any percentage step, so it is never scaled.
     */
    public int healthBase;

    public int manaBase;

    public int staminaBase;

    public int healthMax;

    public int manaMax;

    public int staminaMax;

    public int speedBase;

    public int luckBase;

    public int agilityBase;

    public int wisdomBase;

    public int strengthBase;

    public int vitalityBase;

    /**
     * Flat addition to stat 73, added after its percentage step; vitalityBase does the same for
     * stat 72.
     */
    public int charisma;

    /**
     * Flat additions to stats 61, 62 and 74; setAttribute caps the stored values at 32767, while
     * getStat further limits stat 61 to 700 and stat 74 to 500.
     */
    public int hitRate;
    public int dodgeRate;
    public int critRate;

    /**
     * Only bits 9 to 15 (mask 65024) are read, by hasFlag2, and only for units of kind 1.
     */
    public short flags = 0;

    public int flagsExtra = 0;

    public short buffFlags = 0;

    public int buffValue = 0;

    public short debuffFlags = 0;

    public int debuffValue = 0;

    public byte classId = 0;

    public byte maxCombo = 6;

    /**
     * Stats 15, 16 and 17; setAttribute saturates them at Integer.MAX_VALUE on overflow and floors
     * them at 0, and rubyCount (stat 109) follows the same rules.
     */
    public int goldCount = 0;

    public int silverCount = 0;

    public int bronzeCount = 0;

    public int rubyCount = 0;

    /**
     * The six skill fields stay within 0 to 500 through setAttribute keys 4 to 9 and start stats 4
     * to 9; stats 34 to 39 return them raw in another order (34 sword, 35 axe, 36 shield, 37
     * magic, 38 bow, 39 spear).
     */
    public short swordSkill = 0;

    public short axeSkill = 0;

    public short bowSkill = 0;

    public short spearSkill = 0;

    public short shieldSkill = 0;

    public short magicSkill = 0;

    /**
     * Kept within -100000 to 100000 by setAttribute key 33 and zeroed by resetStats.
     */
    public int experienceBonus = 0;

    /**
     * Capped by stat 2 and floored at 0 by setAttribute; reaching 0 through key 0 calls
     * resetStats, and key 91 acts only while it is at or below 0.
     */
    public int currentHealth = 0;

    /**
     * Capped by stat 3, whose own limit of 32767 keeps the short casts in setAttribute within
     * range.
     */
    public short currentStamina = 0;

    /**
     * Stat 11; key 11 adds to it and subtracts maxMana once when the sum passes it, while key 29
     * assigns it with no limit.
     */
    public int currentMana = 0;

    public int maxMana = 0;

    // Stat 81; no reader or setAttribute case fills it, so it stays 0
    public int labelValue = 0;

    /**
     * weaponSlot and armorSlot each name one bonus type; getBonusTotal adds weaponSlotBonus or
     * armorSlotBonus whenever the requested type equals that value, and isSpecialRanged checks
     * whether either lies in 1 to 6.
     */
    public int weaponSlot = 0;

    public int weaponSlotBonus = 0;

    public long lastActionTime = 0L;

    public long nextActionTime = 0L;

    public int armorSlot = 0;

    public int armorSlotBonus = 0;

    public long cooldownEnd = 0L;

    public long effectEnd = 0L;

    public int pendingAttacks = 0;

    public int pendingDefends = 0;

    public int extraCount = 0;

    public int selectedTarget = -1;

    public String heroName = "";

    public int turnCount = 0;

    public byte sideId = 0;

    /**
     * expMultiplier and goldMultiplier are passed to attributes.setRows and attributes.setTier at
     * the end of copyFrom.
     */
    public byte expMultiplier = 1;

    public byte goldMultiplier = 1;

    /**
     * Bit set changed by setAttribute keys 27 (set bits) and 28 (clear bits), which save the prior
     * value in debuffValue; hasFlag2 tests it for every kind, and key 91 clears it on revival.
     */
    public int equipmentFlags;

    /**
     * Four entries where 0 marks an empty slot; addItemSlot fills the first 0, removeItemSlot
     * closes gaps by shifting left, and copyFrom copies exactly four entries, so the length must
     * stay at least 4.
     */
    public int[] itemSlots = new int[4];

    /**
     * Stat 95, kept within 0 to 10,000,000 by setAttribute.
     */
    public int goldAmount = 0;

    /**
     * Stats 78 and 79 together with guardPower; setAttribute adds to them by compound assignment,
     * which narrows the int sum back to short.
     */
    public short attackPower = 0;

    public short guardPower = 0;

    /**
     * slotItemIds and slotItemLevels are parallel arrays read by units that pass no player-id
     * check: entry i pairs an item id with the level handed to Game.findItemById.
     */
    public int[] slotItemIds = null;

    public byte[] slotItemLevels = null;

    public byte[] slotItemCounts = null;

    public byte rankIndex = 0;

    /**
     * Percent multipliers starting at 100, changed by setAttribute keys 66 and 67.
     */
    private short attackScalePercent = 100;

    private short defenseScalePercent = 100;

    public byte hasMoved = 0;

    public byte isBoss = 0;

    private int cachedAttack = 0;

    /**
     * Stat 22, assigned directly by setAttribute key 22.
     */
    private int activeSkillId = 0;

    /**
     * Stat 96, kept within 0 to 10,000,000 and shown by getDisplayText as H- followed by the
     * count.
     */
    public int killCount = 0;

    /**
     * Only the bit with value 2 is read, by isShielded.
     */
    public int statusFlags = 0;

    /**
     * Stat 2 is this value alone (at least 1) while isDeadOrFocused() is false and otherwise is
     * added after scaling; flatPowerBonus does the same for stat 3 and is kept within 0 to 32767.
     */
    public int flatAttackBonus;

    public short flatPowerBonus;

    /**
     * Stats 98 and 99 together with flatSpeedBonus; setAttribute adds to both without limits and
     * resetStats keeps them.
     */
    public int flatDefenseBonus;

    public int flatSpeedBonus;

    public int spawnCount = 0;

    /**
     * Text for display key 97; a null or empty value shows Strings.getText(323) instead.
     */
    public String skillText = "";

    /**
     * Input to computeCooldown, which gives the highest weightValue at which canUseSkill still
     * allows a skill.
     */
    public byte elementType = 0;

    public String itemText = "";

    public short weightValue = 0;

    public short armorValue = 0;

    public short shieldValue = 0;

    public short damageValue = 0;

    public short healValue = 0;

    public short poisonValue = 0;

    public short burnValue = 0;

    /**
     * Kept within 0 and maxEnergy by setAttribute key 102; canUseSkill needs it above 0.
     */
    public byte energy = 0;

    public byte maxEnergy = 0;

    public short frostValue = 0;
    public short shockValue = 0;
    public short lightValue = 0;
    public short darkValue = 0;
    public short windValue = 0;
    public short earthValue = 0;
    public short holyValue = 0;

    public int pendingDamage = 0;

    public SpriteAnimation mainWeapon;
    public SpriteAnimation offHandItem;

    public Vector effectList;

    public int turnOrder;

    // Sums value / 100 of levelA, levelC and levelE whose type (value % 100) matches b
    private int getMatchingBonus(byte b) {
        int sum = 0;
        // For example levelA = 305 matches b = 5 (305 % 100) and adds 3 (305 / 100); entries of 0
        // or below are skipped.
        if (levelA > 0 && b == levelA % 100) sum += levelA / 100;
        if (levelC > 0 && b == levelC % 100) sum += levelC / 100;
        if (levelE > 0 && b == levelE % 100) sum += levelE / 100;
        return sum;
    }

    // Stores clockTime in the first empty slot; returns its index, -3 when the array is missing, -1 when all slots are used
    public final int addItemSlot(int clockTime) {
        if (itemSlots == null) return -3;
        // With {7, 0, 9, 0} and clockTime 5 the array becomes {7, 5, 9, 0} and 1 is returned.
        int i = 0;
        while (i < itemSlots.length) {
            int x = itemSlots[i];
            // Storing 0 returns an index but leaves the slot looking empty, so a later call can
            // overwrite it.
            if (x == 0) {
                itemSlots[i] = clockTime;
                return i;
            }
            ++i;
        }
        return -1;
    }

    // Removes itemId and shifts the following entries up; returns the index removed from, -1 if absent, 0 if stopped, or -3 if itemSlots is null
    public final int removeItemSlot(int itemId) {
        int result = -1;
        boolean found = false;
        // While Clock is stopped nothing is removed and 0 is returned, the same value as a
        // removal at index 0
        if (Clock.isStopped()) return 0;
        if (itemSlots == null) return -3;
        int i = 0;
        // Trace for {4, 7, 9, 2} removing 7: index 1 matches, each slot from 1 on takes its right
        // neighbour and the last becomes 0, giving {4, 9, 2, 0} and result 1.
        while (i < itemSlots.length) {
            // Each index is compared with its value before the shift writes into it, so {7, 7, 3,
            // 0} removing 7 loses one 7 ({7, 3, 0, 0}) and result ends as the last matching index,
            // 1.
            if (itemSlots[i] == itemId) {
                found = true;
                result = i;
                itemSlots[i] = 0;
            }
            if (found) {
                itemSlots[i] = (i < itemSlots.length - 1) ? itemSlots[i + 1] : 0;
            }
            ++i;
        }
        return result;
    }

    // Returns the 0-indexed position of clockTime in itemSlots, or -1 if absent
    public final int indexOfItemSlot(int clockTime) {
        // This method has no null check, so a null itemSlots raises NullPointerException;
        // searching for 0 finds the first empty slot.
        for (int i = 0; i < itemSlots.length; i++) {
            if (itemSlots[i] == clockTime) return i;
        }
        return -1;
    }

    /**
     * Returns text for display keys 81, 93, 94, 96 and 97 and an empty string for any other key;
     * key 81 shares the note text of key 93 rather than reading labelValue.
     */
    public final String getDisplayText(byte b) {
        switch (b) {
            case 81:
            case 93:
                if (super.note != null && !super.note.equals("")) return super.note;
                return Strings.getText(322);
            case 94:
                return Strings.tierName(super.tier);
            case 96:
                // For killCount 12 this gives H-12.
                return "H-" + killCount;
            case 97:
                if (skillText != null && !skillText.equals("")) return skillText;
                return Strings.getText(323);
            default:
                return "";
        }
    }

    /**
     * Linear in b, 70 plus 10 per step: b = 0 gives 70 and b = 3 gives 100; canUseSkill compares
     * weightValue against this result.
     */
    public static short computeCooldown(byte b) {
        return (short) (70 + b * 10);
    }

    // Returns the stored or derived value of a stat; derived stats combine base values, item bonuses and equipment
    public final int getStat(byte key) {
        // Many cases call getStat for other keys (stat 2 reads 4, 5 and 10; stat 49 reads 4 and
        // 8), so one formula change can shift several stats; keys with no case, such as 29, 33 and
        // 60, return 0.
        switch (key) {
            case 0:
                return currentHealth;
            case 1:
                return currentStamina;
            case 2: {
                int power;
                // While isDeadOrFocused() is false the stat is flatAttackBonus alone; otherwise it
                // is derived and the flat bonus is added after scaling.
                if (!isDeadOrFocused()) {
                    power = this.flatAttackBonus;
                } else {
                    // Worked example: stat 5 = 10, stat 4 = 8, level 3 and no type 7 bonus give 50
                    // + 24 + 100 + 40 = 214; a type 8 total of 50 then scales it to 214 * 150 /
                    // 100 = 321.
                    int base = 5 * this.getStat((byte) 5) + 3 * this.getStat((byte) 4) + 100
                            + 20 * (this.getStat((byte) 10) - 1)
                            + this.getBonusTotal((byte) 7);
                    int bonus = this.getBonusTotal((byte) 8);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 7);
                        bonus += this.attributes.countAll((byte) 8);
                    }
                    // This scaling runs even at a total of 0, where base * 100 / 100 leaves base
                    // unchanged.
                    base = base * (bonus + 100) / 100;
                    power = base + this.flatAttackBonus;
                    if (power > 60000) power = 60000;
                }
                // The floor of 1 keeps the cap that setAttribute applies to currentHealth above 0
                // even when flat bonuses are negative.
                if (power <= 0) power = 1;
                return power;
            }
            case 3: {
                int power;
                if (!isDeadOrFocused()) {
                    power = this.flatPowerBonus;
                } else {
                    // Same shape as stat 2 with stats 6 and 7, a base of 40 and 5 per level above
                    // 1; the result is clamped to 0..32767 so it fits the short currentStamina.
                    int base = 5 * this.getStat((byte) 6) + 3 * this.getStat((byte) 7) + 40
                            + 5 * (this.getStat((byte) 10) - 1)
                            + this.getBonusTotal((byte) 9);
                    int bonus = this.getBonusTotal((byte) 10);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 9);
                        bonus += this.attributes.countAll((byte) 10);
                    }
                    if (bonus != 0) base = base * (bonus + 100) / 100;
                    power = base + this.flatPowerBonus;
                }
                if (power < 0) power = 0;
                if (power > 32767) power = 32767;
                return power;
            }
            case 4: {
                int skill = this.swordSkill;
                // Only kind 4 units receive the packed levelA/levelC/levelE amounts; the slot
                // bonus is added before scaling, while attribute counts are added after it and so
                // are not scaled.
                if (super.kind == 4) skill += getMatchingBonus((byte) 4);
                int base = skill + this.getBonusTotal((byte) 1);
                // scaleByBonus returns only the extra part: swordSkill 40 with a type 1 total of
                // 10 gives base 50, and a key 73 total of 25 adds 50 * 25 / 100 = 12, so the stat
                // is 62 before attribute counts.
                int total = base + this.scaleByBonus(base, 73);
                if (this.attributes != null) total += this.attributes.countAll((byte) 1);
                return total;
            }
            case 5: {
                // Axe, bow, spear, shield and magic repeat the sword case with bonus types 2, 5,
                // 6, 3 and 4 and scale keys 74, 77, 78, 75 and 76.
                int skill = this.axeSkill;
                if (super.kind == 4) skill += getMatchingBonus((byte) 5);
                int base = skill + this.getBonusTotal((byte) 2);
                int total = base + this.scaleByBonus(base, 74);
                if (this.attributes != null) total += this.attributes.countAll((byte) 2);
                return total;
            }
            case 6: {
                int skill = this.bowSkill;
                if (super.kind == 4) skill += getMatchingBonus((byte) 6);
                int base = skill + this.getBonusTotal((byte) 5);
                int total = base + this.scaleByBonus(base, 77);
                if (this.attributes != null) total += this.attributes.countAll((byte) 5);
                return total;
            }
            case 7: {
                int skill = this.spearSkill;
                if (super.kind == 4) skill += getMatchingBonus((byte) 7);
                int base = skill + this.getBonusTotal((byte) 6);
                int total = base + this.scaleByBonus(base, 78);
                if (this.attributes != null) total += this.attributes.countAll((byte) 6);
                return total;
            }
            case 8: {
                int skill = this.shieldSkill;
                if (super.kind == 4) skill += getMatchingBonus((byte) 8);
                int base = skill + this.getBonusTotal((byte) 3);
                int total = base + this.scaleByBonus(base, 75);
                if (this.attributes != null) total += this.attributes.countAll((byte) 3);
                return total;
            }
            case 9: {
                int skill = this.magicSkill;
                if (super.kind == 4) skill += getMatchingBonus((byte) 9);
                int base = skill + this.getBonusTotal((byte) 4);
                int total = base + this.scaleByBonus(base, 76);
                if (this.attributes != null) total += this.attributes.countAll((byte) 4);
                return total;
            }
            case 10:
                return super.level;
            case 11:
                return currentMana;
            case 12:
                return super.lift;
            case 13:
                return super.variant;
            case 14:
                return super.category;
            case 15:
                return goldCount;
            case 16:
                return silverCount;
            case 17:
                return bronzeCount;
            case 18:
                return super.column;
            case 19:
                return super.row;
            case 20:
            case 21:
                return 0;
            case 22:
                return activeSkillId;
            case 23:
                // Stats 23 and 24 mirror 49 and 52, while setAttribute keys 23 and 24 each add to
                // three stored fields.
                return this.getStat((byte) 49);
            case 24:
                return this.getStat((byte) 52);
            case 25:
            case 26:
            case 27:
            case 28:
                return 0;
            case 30:
                return super.phase;
            case 31:
                return 0;
            case 32:
                return flagMask;
            case 34:
                return swordSkill;
            case 35:
                return axeSkill;
            case 36:
                return shieldSkill;
            case 37:
                return magicSkill;
            case 38:
                return bowSkill;
            case 39:
                return spearSkill;
            case 40: {
                int bonus = 0;
                // Stat 40 is the armorValue of the slot 4 equipment raised by the type 19
                // percentage; with no attributes or an empty slot it is 0.
                Equipment weapon = attributes == null ? null : attributes.getItemSlot((short) 4);
                if (weapon != null) {
                    bonus = weapon.armorValue;
                    int boost = this.getBonusTotal((byte) 19);
                    if (this.attributes != null) boost += this.attributes.countAll((byte) 19);
                    if (boost != 0) bonus = bonus * (boost + 100) / 100;
                }
                if (bonus < 0) bonus = 0;
                return bonus;
            }
            case 41: {
                if (attributes == null) return 0;
                // Adds the kind 41 attribute count to stat 40; with no attributes the whole stat
                // is 0.
                int alt = attributes.countByKind((byte) 41);
                return alt + this.getStat((byte) 40);
            }
            case 42: {
                // Kind 4 units keep this value in rangedBonus; others sum attribute kind 42.
                if (super.kind == 4) {
                    return rangedBonus;
                }
                return attributes == null ? 0 : attributes.countByKind((byte) 42);
            }
            case 48: {
                int value;
                if (!isDeadOrFocused()) {
                    value = this.levelG;
                } else {
                    // Stat 8 counts double: stats 8 = 20 and 7 = 10 start the value at 50 before
                    // bonuses.
                    int r = 2 * this.getStat((byte) 8) + this.getStat((byte) 7);
                    int base = r + this.getBonusTotal((byte) 41);
                    int ratio = this.getBonusTotal((byte) 20);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 41);
                        ratio += this.attributes.countAll((byte) 20);
                    }
                    if (ratio != 0) base = base * (ratio + 100) / 100;
                    value = base + this.levelG;
                }
                return value < 0 ? 0 : value;
            }
            case 49: {
                // While isDeadOrFocused() is false, stats 49 to 59 return only their stored field,
                // floored at 0.
                if (!isDeadOrFocused()) return this.healthBase < 0 ? 0 : this.healthBase;
                int h = this.getStat((byte) 4);
                int s = this.getStat((byte) 8);
                // For stat 4 = 20 and stat 8 = 10 the base is (30 + 10) * 2 = 80; integer division
                // drops fractions, so stat 4 = 5 contributes 7.
                int base = (h * 15 / 10 + s) * 2 + this.getBonusTotal((byte) 54);
                int bonus = this.getBonusTotal((byte) 25);
                int duration = this.getBonusTotal((byte) 14);
                // A non-zero type 14 bonus counts while slot 3 is empty, as it is with no attributes
                if (duration != 0 && (this.attributes == null || this.attributes.getItemSlot((short) 3) == null)) {
                    bonus += duration;
                }
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 54);
                    bonus += this.attributes.countAll((byte) 25);
                    // The attribute-side type 14 count is added only when slot 3 is empty,
                    // matching the rule for the slot bonus above.
                    int durationAttr = this.attributes.countAll((byte) 14);
                    if (durationAttr != 0 && this.attributes.getItemSlot((short) 3) == null) {
                        bonus += durationAttr;
                    }
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                // The flat field is added after scaling, so the percentage never multiplies it.
                base += this.healthBase;
                return base < 0 ? 0 : base;
            }
            case 50: {
                if (!isDeadOrFocused()) return this.manaBase < 0 ? 0 : this.manaBase;
                // Mirror of stat 49 with stats 8 and 4 swapped and types 55 and 26; the type 14
                // rule is the same.
                int h = this.getStat((byte) 8);
                int s = this.getStat((byte) 4);
                int base = (h * 15 / 10 + s) * 2 + this.getBonusTotal((byte) 55);
                int bonus = this.getBonusTotal((byte) 26);
                int duration = this.getBonusTotal((byte) 14);
                if (duration != 0 && (this.attributes == null || this.attributes.getItemSlot((short) 3) == null)) {
                    bonus += duration;
                }
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 55);
                    bonus += this.attributes.countAll((byte) 26);
                    int durationAttr = this.attributes.countAll((byte) 14);
                    if (durationAttr != 0 && this.attributes.getItemSlot((short) 3) == null) {
                        bonus += durationAttr;
                    }
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.manaBase;
                return base < 0 ? 0 : base;
            }
            case 51: {
                if (!isDeadOrFocused()) return this.staminaBase < 0 ? 0 : this.staminaBase;
                // Unlike stats 49 and 50 the sum is not doubled: stat 6 = 20 and stat 7 = 10 give
                // 30 + 10 = 40.
                int h = this.getStat((byte) 6);
                int s = this.getStat((byte) 7);
                int base = h * 15 / 10 + s + this.getBonusTotal((byte) 56);
                int bonus = this.getBonusTotal((byte) 27);
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 56);
                    bonus += this.attributes.countAll((byte) 27);
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.staminaBase;
                return base < 0 ? 0 : base;
            }
            case 52: {
                if (!isDeadOrFocused()) return this.healthMax < 0 ? 0 : this.healthMax;
                // For stat 5 = 10 and stat 9 = 4 the base is (20 + 4) * 5 = 120.
                int h = this.getStat((byte) 5);
                int s = this.getStat((byte) 9);
                int base = (h * 2 + s) * 5 + this.getBonusTotal((byte) 58);
                int bonus = this.getBonusTotal((byte) 28);
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 58);
                    bonus += this.attributes.countAll((byte) 28);
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.healthMax;
                return base < 0 ? 0 : base;
            }
            case 53: {
                if (!isDeadOrFocused()) return this.manaMax < 0 ? 0 : this.manaMax;
                // Mirror of stat 52 with stat 9 doubled plus stat 7, and types 59 and 29.
                int h = this.getStat((byte) 9);
                int s = this.getStat((byte) 7);
                int base = (h * 2 + s) * 5 + this.getBonusTotal((byte) 59);
                int bonus = this.getBonusTotal((byte) 29);
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 59);
                    bonus += this.attributes.countAll((byte) 29);
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.manaMax;
                return base < 0 ? 0 : base;
            }
            case 54: {
                if (!isDeadOrFocused()) return this.staminaMax < 0 ? 0 : this.staminaMax;
                // Stat 7 doubled plus stat 6, so 10 and 6 give 26; stats 58 and 59 divide this
                // stat by 7 and 8.
                int h = this.getStat((byte) 7);
                int s = this.getStat((byte) 6);
                int base = h * 2 + s + this.getBonusTotal((byte) 57);
                int bonus = this.getBonusTotal((byte) 30);
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 57);
                    bonus += this.attributes.countAll((byte) 30);
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.staminaMax;
                return base < 0 ? 0 : base;
            }
            case 55: {
                if (!isDeadOrFocused()) return this.speedBase < 0 ? 0 : this.speedBase;
                int h = this.getStat((byte) 8);
                int s = this.getStat((byte) 9);
                // Integer division by 3: stats 8 = 10 and 9 = 5 give 5.
                int base = (h + s) / 3 + this.getBonusTotal((byte) 53);
                int bonus = this.getBonusTotal((byte) 22);
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 53);
                    bonus += this.attributes.countAll((byte) 22);
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.speedBase;
                return base < 0 ? 0 : base;
            }
            case 56: {
                if (!isDeadOrFocused()) return this.luckBase < 0 ? 0 : this.luckBase;
                // Starts from stat 42, which is rangedBonus for kind 4 units and an attribute
                // count otherwise.
                int r = this.getStat((byte) 42);
                int base = r + this.getBonusTotal((byte) 52);
                int bonus = this.getBonusTotal((byte) 21);
                if (this.attributes != null) {
                    base += this.attributes.countAll((byte) 52);
                    bonus += this.attributes.countAll((byte) 21);
                }
                if (bonus != 0) base = base * (bonus + 100) / 100;
                base += this.luckBase;
                return base < 0 ? 0 : base;
            }
            case 57: {
                if (!isDeadOrFocused()) return this.agilityBase < 0 ? 0 : this.agilityBase;
                // No percentage step here, only flat type 46 bonuses and agilityBase.
                int base = 0 + this.getBonusTotal((byte) 46);
                if (this.attributes != null) base += this.attributes.countAll((byte) 46);
                base += this.agilityBase;
                return base < 0 ? 0 : base;
            }
            case 58: {
                if (!isDeadOrFocused()) return this.wisdomBase < 0 ? 0 : this.wisdomBase;
                // A seventh of stat 54, so stat 54 = 50 gives 7; stat 59 uses an eighth.
                int base = this.getStat((byte) 54) / 7 + this.getBonusTotal((byte) 47);
                if (this.attributes != null) base += this.attributes.countAll((byte) 47);
                base += this.wisdomBase;
                return base < 0 ? 0 : base;
            }
            case 59: {
                if (!isDeadOrFocused()) return this.strengthBase < 0 ? 0 : this.strengthBase;
                int base = this.getStat((byte) 54) / 8 + this.getBonusTotal((byte) 48);
                if (this.attributes != null) base += this.attributes.countAll((byte) 48);
                base += this.strengthBase;
                return base < 0 ? 0 : base;
            }
            case 61: {
                int chance;
                if (!isDeadOrFocused()) {
                    chance = this.hitRate;
                } else {
                    int base = 0 + this.getBonusTotal((byte) 37);
                    int bonus = this.getBonusTotal((byte) 38);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 37);
                        bonus += this.attributes.countAll((byte) 38);
                    }
                    if (bonus != 0) base = base * (bonus + 100) / 100;
                    chance = base + this.hitRate;
                }
                // Stat 61 is clamped to 0..700, stat 62 only from below and stat 74 to 0..500,
                // though setAttribute lets the stored rates reach 32767.
                if (chance < 0) chance = 0;
                else if (chance > 700) chance = 700;
                return chance;
            }
            case 62: {
                int chance;
                if (!isDeadOrFocused()) {
                    chance = this.dodgeRate;
                } else {
                    int base = 0 + this.getBonusTotal((byte) 39);
                    int bonus = this.getBonusTotal((byte) 40);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 39);
                        bonus += this.attributes.countAll((byte) 40);
                    }
                    if (bonus != 0) base = base * (bonus + 100) / 100;
                    chance = base + this.dodgeRate;
                }
                if (chance < 0) chance = 0;
                return chance;
            }
            case 65: {
                int result = 0;
                if (this.isTemporary() || this.isSummoned()) {
                    // Temporary or summoned units add stat 76 to stat 51.
                    result += this.getStat((byte) 76);
                }
                return result + this.getStat((byte) 51);
            }
            case 72: {
                int value;
                if (!isDeadOrFocused()) {
                    value = this.vitalityBase;
                } else {
                    // Starts from 100, so with no bonuses and vitalityBase 0 the stat is 100, and
                    // a type 23 total of 20 makes it 120.
                    int base = 100 + this.getBonusTotal((byte) 49);
                    int bonus = this.getBonusTotal((byte) 23);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 49);
                        bonus += this.attributes.countAll((byte) 23);
                    }
                    if (bonus != 0) base = base * (bonus + 100) / 100;
                    value = base + this.vitalityBase;
                }
                if (value < 0) value = 0;
                return value;
            }
            case 73: {
                int value;
                if (!isDeadOrFocused()) {
                    value = this.charisma;
                } else {
                    // Same shape as stat 72 with types 50 and 24; scaleByBonus with key 73 reads
                    // getBonusTotal(73), not this stat.
                    int base = 100 + this.getBonusTotal((byte) 50);
                    int bonus = this.getBonusTotal((byte) 24);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 50);
                        bonus += this.attributes.countAll((byte) 24);
                    }
                    if (bonus != 0) base = base * (bonus + 100) / 100;
                    value = base + this.charisma;
                }
                if (value < 0) value = 0;
                return value;
            }
            case 74: {
                int chance;
                if (!isDeadOrFocused()) {
                    chance = this.critRate;
                } else {
                    int base = 0 + this.getBonusTotal((byte) 79);
                    int bonus = this.getBonusTotal((byte) 80);
                    if (this.attributes != null) {
                        base += this.attributes.countAll((byte) 79);
                        bonus += this.attributes.countAll((byte) 80);
                    }
                    if (bonus != 0) base = base * (bonus + 100) / 100;
                    chance = base + this.critRate;
                }
                if (chance < 0) chance = 0;
                else if (chance > 500) chance = 500;
                return chance;
            }
            case 75: {
                // Units that are not player units use attackBonus; player units take the kind 75
                // attribute count and scale it by the category percentage of the slot 3 equipment.
                if (!this.isPlayerUnit()) {
                    int aura = this.scaleByAuraBonus(this.attackBonus, 31);
                    return this.attackBonus + aura;
                }
                int value = 0;
                if (attributes != null) {
                    value = attributes.countByKind((byte) 75);
                }
                // Example: a count of 40 with slot 3 category 13 and a type 11 total of 50 gives
                // 60, and a type 31 total of 10 adds 6 for 66.
                int scaled = this.applyCategoryBonus(this.getCompanionValue(), value);
                return scaled + this.scaleByAuraBonus(scaled, 31);
            }
            case 76: {
                if (!this.isPlayerUnit()) {
                    int aura = this.scaleByAuraBonus(this.defenseBonus, 31);
                    return this.defenseBonus + aura;
                }
                int value = 0;
                if (attributes != null) {
                    value = attributes.countByKind((byte) 76);
                }
                int scaled = this.applyCategoryBonus(this.getCompanionValue(), value);
                return scaled + this.scaleByAuraBonus(scaled, 31);
            }
            case 77: {
                // Kind 4 units report weaponType; others sum attribute kind 77, the same source
                // getAttackType uses for player units.
                if (super.kind == 4) {
                    return (int) weaponType;
                }
                return attributes == null ? 0 : attributes.countByKind((byte) 77);
            }
            case 78:
                return (int) attackPower;
            case 79:
                return (int) guardPower;
            case 80:
                return maxMana;
            case 81:
                return labelValue;
            case 94:
                return (int) super.tier;
            case 95:
                return goldAmount;
            case 96:
                return killCount;
            case 98:
                return flatDefenseBonus;
            case 99:
                return flatSpeedBonus;
            case 107:
                return sortKey;
            case 109:
                return rubyCount;
            case 112:
                return super.weight;
            case 113:
                return extra;
            case 116:
                // Each read of stat 116 also writes the value to standard output.
                System.out.println("isDartTransportationState === " + super.subState);
                return super.subState;
            default:
                // Unknown keys return 0, which callers cannot tell apart from a stored zero.
                return 0;
        }
    }

    // Scales value by the percentage bonus that belongs to the given equipment category
    private int applyCategoryBonus(int category, int value) {
        int pct;
        // Categories come from getCompanionValue, and related ones share a bonus type: 12-14 use
        // type 11, 15-17 type 12, 18-20 type 15, and 21, 22, 23 and 36 use types 13, 16, 17 and
        // 18.
        switch (category) {
            case 12:
            case 13:
            case 14:
                pct = getBonusTotal((byte) 11);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 11);
                }
                break;
            case 15:
            case 16:
            case 17:
                pct = getBonusTotal((byte) 12);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 12);
                }
                break;
            case 18:
            case 19:
            case 20:
                pct = getBonusTotal((byte) 15);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 15);
                }
                break;
            case 21:
                pct = getBonusTotal((byte) 13);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 13);
                }
                break;
            case 22:
                pct = getBonusTotal((byte) 16);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 16);
                }
                break;
            case 23:
                pct = getBonusTotal((byte) 17);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 17);
                }
                break;
            case 36:
                pct = getBonusTotal((byte) 18);
                if (attributes != null) {
                    pct += attributes.countAll((byte) 18);
                }
                break;
            default:
                pct = 0;
                break;
        }
        // A zero total or an unlisted category, including 0 from an empty or worn slot 3, returns
        // value unchanged.
        if (pct == 0) return value;
        return value * (pct + 100) / 100;
    }

    // Returns the attack type of the given slot, or of this unit when the slot is null/EMPTY; never 0
    public final byte getAttackType(AttributeFormatter dig) {
        // A given slot wins: its level is the type, with 0 mapped to 1.
        if (dig != null && dig != AttributeFormatter.EMPTY) {
            byte level = dig.level;
            if (level == 0) return 1;
            return level;
        }
        // Player units other than kind 4 sum attribute kind 77; the count is cast to byte before
        // the zero check.
        if (this.isPlayerUnit() && super.kind != 4) {
            if (attributes == null) return 1;
            byte type = (byte) attributes.countByKind((byte) 77);
            if (type == 0) {
                return 1;
            }
            return type;
        }
        if (weaponType == 0) {
            return 1;
        }
        return this.weaponType;
    }

    /**
     * Adds in int and clamps to 0..32767, so 32000 + 1000 gives 32767 and 10 - 20 gives 0.
     */
    private static short clampAddShort(int base, int added) {
        int v = base + added;
        if (v > 32767) return 32767;
        if (v < 0) return 0;
        return (short) v;
    }

    // Changes a stat by key (most keys add, some assign) and applies its limits; returns false for an unknown key
    public final boolean setAttribute(byte key, int value) {
        // Handled keys return true even when nothing changes, such as key 10 with a value of 0 or
        // key 91 on a living unit.
        switch (key) {
            case 0: {
                // Example: health 50 and value -80 give -30, clamped to 0, which then calls
                // resetStats; with a cap of 200, value +300 stops at 200.
                this.currentHealth = this.currentHealth + value;
                int health = this.getStat((byte) 2);
                if (this.currentHealth > health) {
                    this.currentHealth = health;
                } else if (this.currentHealth < 0) {
                    this.currentHealth = 0;
                }
                // resetStats returns without changes for units that are neither player units nor
                // partners.
                if (this.currentHealth <= 0) {
                    this.resetStats();
                }
                break;
            }
            case 1: {
                // clampAddShort already keeps the sum within 0..32767 before the stat 3 cap
                // applies.
                this.currentStamina = Hero.clampAddShort(this.currentStamina, value);
                int maxStamina = this.getStat((byte) 3);
                if (this.currentStamina >= maxStamina) {
                    this.currentStamina = (short) maxStamina;
                }
                if (this.currentStamina < 0) {
                    this.currentStamina = 0;
                }
                break;
            }
            case 2: {
                // Changing the flat bonus moves the stat 2 cap, so current health is lowered when
                // it now exceeds the cap; key 3 does the same for stamina.
                this.flatAttackBonus = this.flatAttackBonus + value;
                if (this.currentHealth >= this.getStat((byte) 2)) {
                    this.currentHealth = this.getStat((byte) 2);
                }
                break;
            }
            case 3: {
                // clampAddShort floors at 0, so flatPowerBonus cannot go negative through this
                // key.
                this.flatPowerBonus = Hero.clampAddShort(this.flatPowerBonus, value);
                if (this.currentStamina >= this.getStat((byte) 3)) {
                    this.currentStamina = (short) this.getStat((byte) 3);
                }
                break;
            }
            case 4: {
                // Skills are clamped to 0..500; sword and axe feed stat 2 through stats 4 and 5,
                // so health is re-capped, while bow and spear feed stat 3 and re-cap stamina.
                int sum = this.swordSkill + value;
                if (sum > 500) {
                    sum = 500;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.swordSkill = (short) sum;
                int health = this.getStat((byte) 2);
                if (this.currentHealth > health) {
                    this.currentHealth = health;
                }
                break;
            }
            case 5: {
                int sum = this.axeSkill + value;
                if (sum > 500) {
                    sum = 500;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.axeSkill = (short) sum;
                int health = this.getStat((byte) 2);
                if (this.currentHealth > health) {
                    this.currentHealth = health;
                }
                break;
            }
            case 6: {
                int sum = this.bowSkill + value;
                if (sum > 500) {
                    sum = 500;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.bowSkill = (short) sum;
                int stamina = this.getStat((byte) 3);
                if (this.currentStamina > stamina) {
                    this.currentStamina = (short) stamina;
                }
                break;
            }
            case 7: {
                int sum = this.spearSkill + value;
                if (sum > 500) {
                    sum = 500;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.spearSkill = (short) sum;
                int stamina = this.getStat((byte) 3);
                if (this.currentStamina > stamina) {
                    this.currentStamina = (short) stamina;
                }
                break;
            }
            case 8: {
                // Shield and magic feed neither stat 2 nor stat 3, so no re-cap follows.
                int sum = this.shieldSkill + value;
                if (sum > 500) {
                    sum = 500;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.shieldSkill = (short) sum;
                break;
            }
            case 9: {
                int sum = this.magicSkill + value;
                if (sum > 500) {
                    sum = 500;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.magicSkill = (short) sum;
                break;
            }
            case 10: {
                // Level only rises, and zero or negative values are ignored; a higher level only
                // raises stats 2 and 3, so nothing is re-capped.
                if (value > 0) {
                    super.level += value;
                }
                break;
            }
            case 11: {
                // Past maxMana the maxMana amount is subtracted once: maxMana 100, mana 90 and
                // value 30 give 120, stored as 20; nothing limits it from below.
                this.currentMana += value;
                if (this.currentMana > this.maxMana) {
                    this.currentMana -= this.maxMana;
                }
                break;
            }
            case 15: {
                // A positive value that wraps the int sum negative saturates at Integer.MAX_VALUE;
                // any other negative sum becomes 0, so spending more than is held stops at 0.
                int sum = this.goldCount + value;
                if (value > 0 && sum < 0) {
                    sum = Integer.MAX_VALUE;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.goldCount = sum;
                break;
            }
            case 16: {
                int sum = this.silverCount + value;
                if (value > 0 && sum < 0) {
                    sum = Integer.MAX_VALUE;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.silverCount = sum;
                break;
            }
            case 17: {
                int sum = this.bronzeCount + value;
                if (value > 0 && sum < 0) {
                    sum = Integer.MAX_VALUE;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.bronzeCount = sum;
                break;
            }
            case 22: {
                this.activeSkillId = value;
                break;
            }
            case 23: {
                // Adds one amount to the three flat fields behind stats 49, 50 and 51; key 24 does
                // the same for 52, 53 and 54.
                this.healthBase += value;
                this.manaBase += value;
                this.staminaBase += value;
                break;
            }
            case 24: {
                this.healthMax += value;
                this.manaMax += value;
                this.staminaMax += value;
                break;
            }
            case 27: {
                // The prior flag word is saved in debuffValue first: flags 5 with value 2 become 7
                // and debuffValue holds 5.
                this.debuffValue = this.equipmentFlags;
                this.equipmentFlags |= value;
                break;
            }
            case 28: {
                this.debuffValue = this.equipmentFlags;
                // Clears the bits of value, so flags 7 with value 2 become 5.
                this.equipmentFlags &= ~value;
                break;
            }
            case 29: {
                this.currentMana = value;
                break;
            }
            case 30: {
                // The cast keeps only the low 8 bits of value.
                super.phase = (byte) value;
                break;
            }
            case 32: {
                flagMask = value;
                break;
            }
            case 33: {
                this.experienceBonus += value;
                if (this.experienceBonus > 100000) {
                    this.experienceBonus = 100000;
                } else if (this.experienceBonus < -100000) {
                    this.experienceBonus = -100000;
                }
                break;
            }
            case 48: {
                // Keys 48 to 59, 72 and 73 add to the stored flat field behind the stat of the
                // same number with no limit; getStat floors the resulting stat at 0.
                levelG += value;
                break;
            }
            case 49: {
                this.healthBase += value;
                break;
            }
            case 50: {
                this.manaBase += value;
                break;
            }
            case 51: {
                this.staminaBase += value;
                break;
            }
            case 52: {
                this.healthMax += value;
                break;
            }
            case 53: {
                this.manaMax += value;
                break;
            }
            case 54: {
                this.staminaMax += value;
                break;
            }
            case 55: {
                this.speedBase += value;
                break;
            }
            case 56: {
                this.luckBase += value;
                break;
            }
            case 57: {
                this.agilityBase += value;
                break;
            }
            case 58: {
                this.wisdomBase += value;
                break;
            }
            case 59: {
                this.strengthBase += value;
                break;
            }
            case 61: {
                // Only an upper cap of 32767 applies here; getStat clamps the reported rate
                // further.
                this.hitRate += value;
                if (this.hitRate > 32767) {
                    this.hitRate = 32767;
                }
                break;
            }
            case 62: {
                this.dodgeRate += value;
                if (this.dodgeRate > 32767) {
                    this.dodgeRate = 32767;
                }
                break;
            }
            case 66: {
                // A positive value multiplies the percent by (100 + value) / 100 and a zero or
                // negative one divides by (100 - value) / 100, so +50 turns 100 into 150 and -50
                // then gives 100 * 150 / 150 = 100.
                if (value > 0) {
                    this.attackScalePercent = (short) (this.attackScalePercent * (value + 100) / 100);
                    break;
                }
                this.attackScalePercent = (short) (100 * this.attackScalePercent / (100 - value));
                break;
            }
            case 67: {
                if (value > 0) {
                    this.defenseScalePercent = (short) (this.defenseScalePercent * (value + 100) / 100);
                    break;
                }
                this.defenseScalePercent = (short) (100 * this.defenseScalePercent / (100 - value));
                break;
            }
            case 72: {
                this.vitalityBase += value;
                break;
            }
            case 73: {
                this.charisma += value;
                break;
            }
            case 74: {
                this.critRate += value;
                if (this.critRate > 32767) {
                    this.critRate = 32767;
                }
                break;
            }
            case 78: {
                // Compound assignment narrows the int sum to short, and this key applies no clamp.
                this.attackPower += value;
                break;
            }
            case 79: {
                this.guardPower += value;
                break;
            }
            case 80: {
                // Assigned, not added, unlike most keys.
                this.maxMana = value;
                break;
            }
            case 91: {
                // Revives a defeated unit with the given percentage of its maximum health
                if (this.currentHealth <= 0) {
                    // Example: value 50 with a stat 2 of 200 restores 100 health; the result is
                    // kept within 0 and the cap.
                    int maxHealth = this.getStat((byte) 2);
                    int health = value * maxHealth / 100;
                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                    if (health < 0) {
                        health = 0;
                    }
                    this.currentHealth = health;
                    this.equipmentFlags = 0;
                }
                break;
            }
            case 95: {
                // Gold amount here, and kill count below, stay within 0 to 10,000,000.
                this.goldAmount += value;
                if (this.goldAmount > 10000000) {
                    this.goldAmount = 10000000;
                } else if (this.goldAmount < 0) {
                    this.goldAmount = 0;
                }
                break;
            }
            case 96: {
                this.killCount = this.killCount + value;
                if (this.killCount > 10000000) {
                    this.killCount = 10000000;
                } else if (this.killCount < 0) {
                    this.killCount = 0;
                }
                break;
            }
            case 98: {
                flatDefenseBonus += value;
                break;
            }
            case 99: {
                flatSpeedBonus += value;
                break;
            }
            case 100: {
                // Restores health and stamina by the given percentage of their maximums
                int healthFinal = value * this.getStat((byte) 2) / 100 + this.getStat((byte) 0);
                int staminaFinal = value * this.getStat((byte) 3) / 100 + this.getStat((byte) 1);
                if (healthFinal > this.getStat((byte) 2)) {
                    healthFinal = this.getStat((byte) 2);
                } else if (healthFinal < 0) {
                    healthFinal = 0;
                }
                if (staminaFinal > this.getStat((byte) 3)) {
                    staminaFinal = this.getStat((byte) 3);
                } else if (staminaFinal < 0) {
                    staminaFinal = 0;
                }
                this.currentHealth = healthFinal;
                this.currentStamina = (short) staminaFinal;
                break;
            }
            case 102: {
                // The floor of 0 is applied before the maxEnergy cap, so the cap is the last limit
                // applied.
                int sum = this.energy + value;
                if (sum < 0) {
                    sum = 0;
                }
                if (sum > this.maxEnergy) {
                    sum = this.maxEnergy;
                }
                this.energy = (byte) sum;
                break;
            }
            case 103: {
                // Both caps are read before the change; the same amount goes to health and
                // stamina, and each is clamped to 0 and its cap.
                int maxHealth = this.getStat((byte) 2);
                int maxStamina = this.getStat((byte) 3);
                this.currentHealth += value;
                this.currentStamina += value;
                if (this.currentHealth > maxHealth) {
                    this.currentHealth = maxHealth;
                } else if (this.currentHealth < 0) {
                    this.currentHealth = 0;
                }
                if (this.currentStamina > maxStamina) {
                    this.currentStamina = (short) maxStamina;
                } else if (this.currentStamina < 0) {
                    this.currentStamina = 0;
                }
                break;
            }
            case 109: {
                int sum = this.rubyCount + value;
                if (value > 0 && sum < 0) {
                    sum = Integer.MAX_VALUE;
                } else if (sum < 0) {
                    sum = 0;
                }
                this.rubyCount = sum;
                break;
            }
            case 113: {
                // extra here, and subState under key 116 (stored as a byte), are assigned
                // directly.
                extra = value;
                break;
            }
            case 116: {
                super.subState = (byte) value;
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * For player units and partners only, zeroes experienceBonus, the flat attack and power
     * bonuses and every flat field behind stats 48 to 74; skills, level, currencies,
     * flatDefenseBonus and flatSpeedBonus stay.
     */
    public final void resetStats() {
        boolean cond = isPlayerUnit() || this.isPlayerPartner();
        if (!cond) return;
        this.experienceBonus = 0;
        this.flatAttackBonus = 0;
        this.flatPowerBonus = 0;
        this.levelG = 0;
        this.healthBase = 0;
        this.manaBase = 0;
        this.staminaBase = 0;
        this.healthMax = 0;
        this.manaMax = 0;
        this.staminaMax = 0;
        this.speedBase = 0;
        this.luckBase = 0;
        this.agilityBase = 0;
        this.wisdomBase = 0;
        this.strengthBase = 0;
        this.vitalityBase = 0;
        this.charisma = 0;
        this.hitRate = 0;
        this.dodgeRate = 0;
        this.critRate = 0;
    }

    /**
     * Kind 1 units also test their flags within bits 9 to 15 (mask 65024), and every unit tests
     * equipmentFlags; with mask 1, as canAttack passes, only equipmentFlags bit 0 can match, since
     * 65024 & 1 is 0.
     */
    public final boolean hasFlag2(int mask) {
        return ((super.kind == 1 && (this.flags & 65024 & mask) != 0) || (this.equipmentFlags & mask) != 0);
    }

    // Looks up the owned item at the given slot index through Game
    public final AttributeFormatter getSlotItem(byte index) {
        if (Game.entries == null) return null;
        if (slotItemIds != null && slotItemLevels != null) {
            if (index >= 0 && index < slotItemIds.length) {
                // slotItemLevels is read at the same index, so it must be at least as long as
                // slotItemIds.
                return Game.findItemById(slotItemIds[index], slotItemLevels[index]);
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the item at index from the table for this unit's role: summoned units use
     * Unit.secondarySlots, units passing Game.isValidId their own slots, other player units
     * Unit.primarySlots; an out-of-range index or a null table gives null.
     */
    public final AttributeFormatter getEquipItem(byte index) {
        // Other units without a player id (10000 and up) read their own id and level arrays; the
        // rest use shared tables or their own slots
        if (!this.isPlayerUnit() && !this.isSummoned() && !Game.isValidId(this.typeId)) {
            return getSlotItem(index);
        }
        AttributeFormatter[] slots;
        if (this.isSummoned()) {
            slots = Unit.secondarySlots;
        } else {
            slots = Unit.primarySlots;
            // A player id overrides the primary table with this unit's own slots
            if (Game.isValidId(this.typeId)) {
                slots = this.slots;
            }
        }
        if (slots == null) return null;
        if (index >= 0 && index < slots.length) return slots[index];
        return null;
    }

    /**
     * Finds the item with the given id, choosing tables like getEquipItem except that
     * isPlayerPartner, not isSummoned, selects Unit.secondarySlots.
     */
    public final AttributeFormatter findItemById(int id) {
        boolean isThisPartner = this.isPlayerUnit();
        boolean battleStat = this.isPlayerPartner();
        if (!isThisPartner && !battleStat && !Game.isValidId(this.typeId)) {
            if (slotItemIds != null && slotItemLevels != null) {
                // The first matching id wins, and the level at the same position is passed on.
                for (int i = 0; i < slotItemIds.length; ++i) {
                    if (id == slotItemIds[i]) {
                        return Game.findItemById(id, slotItemLevels[i]);
                    }
                }
                return null;
            }
            return null;
        }
        AttributeFormatter[] slots;
        if (battleStat) {
            slots = Unit.secondarySlots;
        } else {
            slots = Unit.primarySlots;
            if (Game.isValidId(this.typeId)) {
                slots = this.slots;
            }
        }
        if (slots == null) return null;
        for (int i = 0; i < slots.length; ++i) {
            // Matches on the index field and skips null entries; an id not found gives null.
            if (slots[i] != null && slots[i].index == id) {
                return slots[i];
            }
        }
        return null;
    }

    // Category of the equipment in slot 3, or 0 when there is none or it is worn out
    public final int getCompanionValue() {
        if (attributes == null) return 0;
        Equipment dlx = attributes.getItemSlot((short) 3);
        if (dlx == null) {
            return 0;
        }
        // Durability of 0 or less counts as no equipment, which also turns off the category
        // percentage in stats 75 and 76.
        if (dlx.durability <= 0) {
            return 0;
        }
        return dlx.category;
    }

    /**
     * Returns only the added part, base * total / 100, with the total from getBonusTotal plus
     * attribute counts; integer division truncates, so base 50 and total 25 give 12, and a total
     * of 0 gives 0.
     */
    private int scaleByBonus(int base, int key) {
        int bonus = this.getBonusTotal(key);
        if (this.attributes != null) {
            bonus += this.attributes.countAll((byte) key);
        }
        if (bonus == 0) {
            return 0;
        }
        return base * bonus / 100;
    }

    // Percentage of base from item bonus type 31; the key argument is not used
    private int scaleByAuraBonus(int base, int key) {
        // While Clock is frozen all aura and item bonuses are 0, so derived stats use base
        // values only
        if (Clock.isFrozen()) {
            return 0;
        }
        // Only the getBonusTotal type 31 total is used, with no attribute count: base 60 and a
        // total of 10 add 6.
        int bonus = this.getBonusTotal(31);
        if (bonus == 0) {
            return 0;
        }
        return base * bonus / 100;
    }

    // Sums the slot bonuses and owned-item bonuses of the given type; 0 for units without shared item tables
    private int getBonusTotal(int key) {
        if (Clock.isFrozen()) return 0;
        if (!isPlayerUnit() && !isPlayerPartner() && !isDead()) {
            return 0;
        }
        int base = 0;
        // The weapon and armor slots are tested separately, so both can add to one type: two slots
        // set to 7 with bonuses 15 and 5 give 20 before items.
        if (weaponSlot == key) {
            base += weaponSlotBonus;
        }
        if (armorSlot == key) {
            base += armorSlotBonus;
        }
        // Partners read the secondary table and dead units the table read with them
        // (Game.inventoryItems); otherwise the shared primary table is used
        AttributeFormatter[] itemStore = Unit.primarySlots;
        if (isPlayerPartner()) {
            itemStore = Unit.secondarySlots;
        } else if (isDead()) {
            itemStore = Game.inventoryItems;
        }
        if (itemStore == null) {
            return base;
        }
        int index = 0;
        while (index < itemStore.length) {
            AttributeFormatter item = itemStore[index];
            // Only entries of kind 1 add bonuses; one entry can add to two types through its
            // primary and secondary pair
            if (item != null && item.kind == 1) {
                if (item.primaryEffect == key) {
                    base += item.primaryValue;
                }
                if (item.secondaryEffect == key) {
                    base += item.secondaryValue;
                }
            }
            ++index;
        }
        return base;
    }

    /**
     * A unit can attack while its current health (stat 0) is above 0 and hasFlag2(1) finds
     * equipmentFlags bit 0 clear.
     */
    public final boolean canAttack() {
        if (this.getStat((byte) 0) <= 0) return false;
        if (this.hasFlag2(1)) return false;
        return true;
    }

    /**
     * Copies skills, current pools, level, currencies, item slots and the elemental and slot
     * fields from src, then caps health and stamina to this unit's stats 2 and 3 and pushes both
     * multipliers into attributes; a null src changes nothing.
     */
    public final void copyFrom(Hero src) {
        if (src == null) return;
        this.swordSkill = src.swordSkill;
        this.axeSkill = src.axeSkill;
        this.magicSkill = src.magicSkill;
        this.shieldSkill = src.shieldSkill;
        this.spearSkill = src.spearSkill;
        this.bowSkill = src.bowSkill;
        // current health and stamina, capped below to the new maximums
        this.currentHealth = src.currentHealth;
        this.currentStamina = src.currentStamina;
        this.attackPower = src.attackPower;
        this.guardPower = src.guardPower;
        this.level = src.level;
        this.currentMana = src.currentMana;
        this.maxMana = src.maxMana;
        // currency / inventory
        this.goldCount = src.goldCount;
        this.silverCount = src.silverCount;
        this.bronzeCount = src.bronzeCount;
        this.rubyCount = src.rubyCount;
        if (src.itemSlots != null) {
            // Copies exactly four entries, so both arrays need at least four and this.itemSlots
            // must not be null.
            for (int q = 0; q < 4; ++q)
                this.itemSlots[q] = src.itemSlots[q];
        }
        this.tier = src.tier;
        this.goldAmount = src.goldAmount;
        this.killCount = src.killCount;
        this.flatDefenseBonus = src.flatDefenseBonus;
        this.flatSpeedBonus = src.flatSpeedBonus;
        // equipment slots
        this.weaponSlot = src.weaponSlot;
        this.weaponSlotBonus = src.weaponSlotBonus;
        this.lastActionTime = src.lastActionTime;
        this.armorSlot = src.armorSlot;
        this.armorSlotBonus = src.armorSlotBonus;
        this.cooldownEnd = src.cooldownEnd;
        this.expMultiplier = src.expMultiplier;
        this.goldMultiplier = src.goldMultiplier;
        this.classId = src.classId;
        this.weight = src.weight;
        this.maxCombo = src.maxCombo;
        this.armorValue = src.armorValue;
        this.shieldValue = src.shieldValue;
        this.damageValue = src.damageValue;
        this.healValue = src.healValue;
        this.poisonValue = src.poisonValue;
        this.burnValue = src.burnValue;
        this.frostValue = src.frostValue;
        this.shockValue = src.shockValue;
        this.lightValue = src.lightValue;
        this.darkValue = src.darkValue;
        this.holyValue = src.holyValue;
        this.earthValue = src.earthValue;
        this.windValue = src.windValue;
        this.energy = src.energy;
        this.maxEnergy = src.maxEnergy;
        this.weightValue = src.weightValue;
        // flatAttackBonus, flatPowerBonus and the stat base fields are not copied, so the caps
        // come from this unit's own values after the skill and level copy.
        if (this.currentHealth > this.getStat((byte) 2))
            this.currentHealth = this.getStat((byte) 2);
        if (this.currentStamina > this.getStat((byte) 3))
            this.currentStamina = (short) this.getStat((byte) 3);
        if (this.attributes != null) {
            this.attributes.setRows((int) this.expMultiplier);
            this.attributes.setTier((int) this.goldMultiplier);
        }
    }

    /**
     * Reads currentHealth directly; canAttack gets the same value through getStat(0).
     */
    public final boolean isDead2() {
        return this.currentHealth <= 0;
    }

    // Tests bit 2 of statusFlags; the mask argument is not used
    public final boolean isShielded(int mask) {
        return (this.statusFlags & 2) != 0;
    }

    /**
     * True when weaponSlot or armorSlot holds a type from 1 to 6.
     */
    public final boolean isSpecialRanged() {
        int slot = 1;
        while (slot <= 6) {
            if (this.weaponSlot == slot || this.armorSlot == slot) {
                return true;
            }
            ++slot;
        }
        return false;
    }

    /**
     * Allowed while health and energy are above 0, weightValue does not exceed
     * computeCooldown(elementType) (90 for elementType 2), and the level is not above that of
     * Game.localPlayer, which must be set.
     */
    public final boolean canUseSkill() {
        if (this.currentHealth <= 0) {
            return false;
        }
        if (this.energy <= 0) {
            return false;
        }
        if (this.weightValue > Hero.computeCooldown(this.elementType)) {
            return false;
        }
        // A unit above the local player's level cannot use skills
        if (super.level > Game.localPlayer.level) {
            return false;
        }
        return true;
    }

    // Applies (or with isDelete reverts) a {key, value} change for keys 15 to 17
    public final void applyEffect(int[] changes, boolean isDelete) {
        if (changes == null) {
            return;
        }
        if (changes.length < 2) {
            return;
        }
        // Only the first two entries are read and the key is cast to byte; keys other than 15, 16
        // and 17 are ignored.
        byte type = (byte) changes[0];
        int value = changes[1];
        if (isDelete) {
            // Negating the value reverts an earlier apply: {16, 30} adds 30 silver and the delete
            // removes 30, though the floor of 0 in setAttribute stops a revert once the count is
            // below the amount.
            value = -value;
        }
        switch (type) {
            case 15:
            case 16:
            case 17:
            {
                this.setAttribute(type, value);
                break;
            }
            default:
                break;
        }
    }
}
