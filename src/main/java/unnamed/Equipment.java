/*
 * Holds one item's catalogue data (id, category, requirements, attribute slots, damage and armor)
 * together with its per-instance state (durability, two flag bytes, expiry time, owner, pending
 * coordinates), and derives predicates, attribute sums and display text from them. Most predicates
 * test the category code or bits of stateFlags and markFlags, and getKind, isWearable, isMarked
 * and appendStatBonuses also consult the global Clock, so their answers change while it reports
 * disabled. describe and compareWith build multi-line tooltip strings from Strings lookups and
 * AttributeFormatter. appendShortfalls checks a Hero's level and stats against the item's
 * thresholds on behalf of explainRequirements and canUseWith.
 */
package unnamed;

import java.util.Vector;

public class Equipment
{
    public short slot = 0;
    /**
     * Current durability. At zero or below, attributeValue answers only code 77, and sumAttribute
     * returns 0 for usable categories. At exactly zero, describe adds a broken marker to wearable
     * items.
     */
    public byte durability = 0;
    /**
     * colorRed, colorAlpha and colorBlue serve several roles: packedColor packs all three for
     * category 27, sumAttribute and describe treat colorAlpha as an attribute type whose value is
     * colorBlue, and describe shows colorRed as a count out of 20 for marked items.
     */
    public byte colorRed = 0;
    public byte colorAlpha = 0;
    public short colorBlue = 0;
    /**
     * A positive ownerId makes describe add a line built from ownerName and ownerLevel.
     */
    public short ownerId = 0;
    public byte ownerLevel = 0;
    public String ownerName = "";
    /**
     * Read only by isNormalType, which accepts 0 to 19; copyFrom leaves it unchanged.
     */
    public short variant = 0;
    // bit 2: upgradable, bit 4: crafted, bit 8: hidden
    public byte stateFlags = 0;
    /**
     * Millisecond timestamp compared with Clock.nowMillis(). For standard items, zero or below
     * means no expiry in isExpired, so the default -1 never expires. The special branch of
     * describe instead counts whole days elapsed since it.
     */
    public long expireTime = -1L;
    
    /**
     * Several fixed id ranges carry meaning here: 46590 to 46614 are gems in isGem and gemLevel,
     * 40000 to 40199 are trophies, and 10000 cuts describe short.
     */
    public int id = 0;
    public String name = "--";
    public int upgradeCount = 0;
    public byte bonusA;
    public byte bonusB = 0;
    /**
     * Both branches of describe treat an empty string or the text "0" as no description.
     */
    public String description = "--";
    /**
     * Main type code; getKind, isUsable, isRepairable, isSpecial (27), isRelic (35), typeLabel and
     * several describe branches switch on it.
     */
    public byte category;
    public byte requiredLevel = 0;
    /**
     * Compared against the hero's level, not a stat, in appendShortfalls and in the special branch
     * of describe; it also scales computeRepairCost.
     */
    public byte requiredStrength = 0;
    /**
     * attackBonus through mpBonus act as minimum stats: appendShortfalls compares each with
     * hero.getStat of the matching code (4, 5, 9, 8, 7, 6), and appendStatBonuses lists the
     * positive ones.
     */
    public short attackBonus = 0;
    public short defenseBonus = 0;
    public short speedBonus = 0;
    public short luckBonus = 0;
    public short hpBonus = 0;
    public short mpBonus = 0;
    // bit 2: marked, bit 4: locked, bit 8: timed, bit 0x10: not sellable
    public byte markFlags = 0;
    public int weight = 0;
    public byte subtype = 0;
    /**
     * Slots A to D each pair a type code with a value, and type 0 marks an empty slot. Slots A and
     * B always count, while C and D count in sumAttribute only while stateFlags bit 0x2 is set.
     */
    public byte attrTypeA = 0;
    public byte attrTypeB = 0;
    public short attrValueA = 0;
    public short attrValueB = 0;
    public byte attrTypeC = 0;
    public short attrValueC = 0;
    public byte attrTypeD = 0;
    public short attrValueD = 0;
    /**
     * Returned by attributeValue for code 77 only while durability is positive; a broken item
     * answers 1 for that code regardless.
     */
    public byte attackType = 1;
    public short minDamage = 0;
    public short maxDamage = 0;
    public byte armorPierce = 0;
    public short armorValue = 0;
    public byte tier;
    public byte maxDurability = 100;
    public byte repairCount = 0;
    public byte socketCount = 0;
    public byte sublevel = 0;
    public int rangeMin;
    public int rangeMax;
    public int costGold;
    public int costGems;
    /**
     * Set by setPending and reset by clearPending; neither of them touches pendingCount or
     * pendingLevel.
     */
    public boolean pending = false;
    public short pendingDuration = 0;
    public int pendingX = 0;
    public int pendingY = 0;
    public int pendingZ = 0;
    public int pendingCount = 0;
    public int pendingLevel = 0;
    public short enchantLevel = 0;
    /**
     * attrLevel and attrValueX form an extra type/value pair. describe shows it under
     * enchantLevel, and sumAttribute adds it only while the crafted bit 0x4 is set.
     */
    public byte attrLevel;
    public int attrValueX;
    /**
     * Builds an item with only id and a placeholder name set, e.g. id 42 gets the name "F42";
     * every other field keeps its declared default.
     */
    public static Equipment create(int id) {
        final Equipment equipment = new Equipment();
        equipment.id = id;
        equipment.name = "F" + id;
        return equipment;
    }
    
    /**
     * Copies catalogue fields plus the color and owner fields from another item, and ignores a
     * null source. Instance state such as slot, durability, variant, stateFlags, expireTime and
     * the pending fields keeps its current value. Strings are shared by reference rather than
     * duplicated.
     */
    public final void copyFrom(final Equipment equipment) {
        if (equipment == null) {
            return;
        }
        this.id = equipment.id;
        this.name = equipment.name;
        this.upgradeCount = equipment.upgradeCount;
        this.bonusA = equipment.bonusA;
        this.bonusB = equipment.bonusB;
        this.description = equipment.description;
        this.category = equipment.category;
        this.requiredLevel = equipment.requiredLevel;
        this.requiredStrength = equipment.requiredStrength;
        this.attackBonus = equipment.attackBonus;
        this.defenseBonus = equipment.defenseBonus;
        this.speedBonus = equipment.speedBonus;
        this.luckBonus = equipment.luckBonus;
        this.hpBonus = equipment.hpBonus;
        this.mpBonus = equipment.mpBonus;
        this.markFlags = equipment.markFlags;
        this.weight = equipment.weight;
        this.subtype = equipment.subtype;
        this.attrTypeA = equipment.attrTypeA;
        this.attrTypeB = equipment.attrTypeB;
        this.attrValueA = equipment.attrValueA;
        this.attrValueB = equipment.attrValueB;
        this.attrTypeC = equipment.attrTypeC;
        this.attrValueC = equipment.attrValueC;
        this.attrTypeD = equipment.attrTypeD;
        this.attrValueD = equipment.attrValueD;
        this.attackType = equipment.attackType;
        this.minDamage = equipment.minDamage;
        this.maxDamage = equipment.maxDamage;
        this.armorPierce = equipment.armorPierce;
        this.armorValue = equipment.armorValue;
        this.tier = equipment.tier;
        this.maxDurability = equipment.maxDurability;
        this.repairCount = equipment.repairCount;
        this.enchantLevel = equipment.enchantLevel;
        this.attrLevel = equipment.attrLevel;
        this.attrValueX = equipment.attrValueX;
        this.socketCount = equipment.socketCount;
        this.sublevel = equipment.sublevel;
        this.rangeMin = equipment.rangeMin;
        this.rangeMax = equipment.rangeMax;
        this.costGold = equipment.costGold;
        this.weight = equipment.weight;
        this.colorRed = equipment.colorRed;
        this.colorAlpha = equipment.colorAlpha;
        this.colorBlue = equipment.colorBlue;
        this.ownerId = equipment.ownerId;
        this.ownerLevel = equipment.ownerLevel;
        this.ownerName = equipment.ownerName;
    }
    
    /**
     * True for categories 28 to 31 and 35, the same set that getKind maps to kinds 5 and 4, unless
     * the timed bit 0x8 of markFlags is set. setPending uses it to decide whether the caller's
     * duration is kept.
     */
    public final boolean isRepairable() {
        return !this.hasTimer() && ((this.category >= 28 && this.category <= 31) || this.category == 35);
    }
    
    /**
     * Wearable means kind 1 or 2. Because getKind returns 0 while Clock.isDisabled(), nothing is
     * wearable then, which also hides durability lines and the broken marker in describe.
     */
    public final boolean isWearable() {
        final byte kind = this.getKind();
        return kind == 1 || kind == 2;
    }
    
    public final boolean isSpecial() {
        return this.category == 27;
    }
    
    public final boolean isNormalType() {
        return this.variant >= 0 && this.variant <= 19;
    }
    
    public final boolean isGem() {
        return this.id >= 46590 && this.id <= 46614;
    }
    
    /**
     * Maps an id in the gem range to a level from 1 to 5, in bands of five consecutive ids. For
     * example, 46597 falls in 46595..46599 and yields 2, and any id outside 46590..46614 yields
     * -1.
     */
    public static byte gemLevel(final int n) {
        if (n >= 46590 && n <= 46594) {
            return 1;
        }
        if (n >= 46595 && n <= 46599) {
            return 2;
        }
        if (n >= 46600 && n <= 46604) {
            return 3;
        }
        if (n >= 46605 && n <= 46609) {
            return 4;
        }
        if (n >= 46610 && n <= 46614) {
            return 5;
        }
        return -1;
    }

    
    public final boolean isRelic() {
        return this.category == 35;
    }

    /**
     * Non-zero only for level-2 gems: it returns 60 times attrValueA, so an attrValueA of 30 gives
     * 1800.
     */
    public final int getBonusMinutes() {
        if (gemLevel(this.id) != 2) {
            return 0;
        }
        return 60 * this.attrValueA;
    }
    
    /**
     * For gem levels 1 and 5, scales n by attrValueA percent using integer division, which
     * truncates toward zero. For example, attrValueA 15 and n 250 give 3750 / 100 = 37; every
     * other item gives 0.
     */
    public final int percentBonus(final int n) {
        final byte gemLevel = gemLevel(this.id);
        if (gemLevel != 1 && gemLevel != 5) {
            return 0;
        }
        return this.attrValueA * n / 100;
    }
    
    /**
     * Uses the same percentage formula as percentBonus, but only for level-3 gems.
     */
    public final int percentBonusKindThree(final int n) {
        final byte gemLevel = gemLevel(this.id);
        if (gemLevel == 3) {
            return this.attrValueA * n / 100;
        }
        return 0;
    }
    
    public final boolean isTrophy() {
        return this.id >= 40000 && this.id < 40200;
    }

    /**
     * Looks up a fixed attribute code. Codes 40 and 41 split armorValue by category: category 11
     * reports it only under 40, and all other categories only under 41, so it never counts under
     * both.
     */
    public final int attributeValue(final byte b) {
        if (this.durability <= 0) {
            if (b == 77) {
                return 1;
            }
            return 0;
        } else {
            switch (b) {
                case 40: {
                    if (this.category == 11) {
                        return this.armorValue;
                    }
                    return 0;
                }
                case 41: {
                    if (this.category == 11) {
                        return 0;
                    }
                    return this.armorValue;
                }
                // Codes 42 and 56 both read armorPierce.
                case 42:
                case 56: {
                    return this.armorPierce;
                }
                case 75: {
                    return this.minDamage;
                }
                case 76: {
                    return this.maxDamage;
                }
                case 77: {
                    return this.attackType;
                }
                default: {
                    return 0;
                }
            }
        }
    }
    /**
     * Adds up every value whose type slot equals b, so repeated types accumulate. For example,
     * attrTypeA 3 with value 10, attrTypeB 3 with value 5, no upgradable bit, and colorAlpha 3
     * with colorBlue 2 give 17.
     */
    public final int sumAttribute(final byte b) {
        // A hidden item (stateFlags bit 0x8) of category 37 contributes nothing.
        if (this.category == 37 && this.isHidden()) {
            return 0;
        }
        // A broken item contributes nothing only when its category is usable; other categories
        // still sum their slots at zero durability.
        if (this.durability <= 0 && this.isUsable()) {
            return 0;
        }
        int n = 0;
        if (this.attrTypeA == b) {
            n += this.attrValueA;
        }
        if (this.attrTypeB == b) {
            n += this.attrValueB;
        }
        // Slots C and D count only while stateFlags bit 0x2 is set.
        if (this.isUpgradable()) {
            if (this.attrTypeC == b) {
                n += this.attrValueC;
            }
            if (this.attrTypeD == b) {
                n += this.attrValueD;
            }
        }
        // colorAlpha acts as one more type slot, with colorBlue as its value, and needs no flag.
        if (this.colorAlpha == b) {
            n += this.colorBlue;
        }
        // The attrLevel/attrValueX pair counts only for crafted items.
        if (this.isCrafted() && this.attrLevel == b) {
            n += this.attrValueX;
        }
        return n;
    }
    
    /**
     * Passes isSellable() as describe's flag. A not-sellable item therefore gets the extra marker
     * after its name and placeholder lines for its empty attribute slots.
     */
    public final String getStatusText() {
        return this.describe(this.isSellable());
    }
    
    /**
     * Builds tooltip text along one of two paths. Category 27 items get a fixed layout with level,
     * day counter, durability and all six stat values; every other item lists only the sections
     * whose fields are set. Both paths end with trim() to drop the last newline, except the early
     * returns for id 10000 and for attrTypeA 100.
     */
    public final String describe(final boolean b) {
        if (this.isSpecial()) {
            final Equipment equipment = this;
            final StringBuffer sb = new StringBuffer();
            sb.append(equipment.name);
            // Color value for the level line; it is switched when the local player's level is
            // below requiredStrength.
            int n = 65280;
            if (((Unit)Game.localPlayer).level < equipment.requiredStrength) {
                n = 16711680;
            }
            sb.append(TextUtil.colorText("（" + equipment.requiredStrength + Strings.get(242) + "）", n));
            sb.append("\n");
            // Only durability of exactly zero adds this warning line.
            if (equipment.durability == 0) {
                final String string = Strings.get(789) + "为" + 0;
                sb.append(TextUtil.colorText("（" + string + "）", 16711680));
                sb.append("\n");
            }
            // days elapsed since the stored time
            final int n3 = (int)((Clock.nowMillis() - equipment.expireTime) / 86400000L);
            final short computeCooldown = Hero.computeCooldown(equipment.requiredLevel);
            // Once the elapsed days reach the limit from Hero.computeCooldown(requiredLevel), a
            // warning line is added; the same pair is printed later as elapsed/limit.
            if (n3 >= computeCooldown) {
                sb.append(TextUtil.colorText("（" + Strings.get(1221) + "）", 16711680));
                sb.append("\n");
            }
            sb.append(Strings.get(464));
            sb.append("：");
            sb.append(levelLabel(equipment.requiredLevel) + Strings.get(782));
            sb.append("\n");
            // Id 10000 stops after the level line and returns without the final trim.
            if (equipment.id == 10000) {
                sb.append("(" + Strings.get(449) + ")");
                return sb.toString();
            }
            if (equipment.description.length() > 0 && !"0".equals(equipment.description)) {
                sb.append(equipment.description);
                sb.append("\n");
            }
            sb.append(Strings.get(787) + "：" + n3 + "/" + computeCooldown);
            sb.append("\n");
            sb.append(Strings.get(789) + "：" + equipment.durability + "/" + equipment.maxDurability);
            sb.append("\n");
            sb.append(Strings.getAttr(4) + ":" + equipment.attackBonus);
            sb.append(" ");
            sb.append(Strings.getAttr(5) + ":" + equipment.defenseBonus);
            sb.append("\n");
            sb.append(Strings.getAttr(9) + ":" + equipment.speedBonus);
            sb.append(" ");
            sb.append(Strings.getAttr(8) + ":" + equipment.luckBonus);
            sb.append("\n");
            sb.append(Strings.getAttr(7) + ":" + equipment.hpBonus);
            sb.append(" ");
            sb.append(Strings.getAttr(6) + ":" + equipment.mpBonus);
            sb.append("\n");
            // The damage range is shown only when both bounds are positive.
            if (equipment.minDamage > 0 && equipment.maxDamage > 0) {
                sb.append(Strings.get(805));
                sb.append(Strings.get(465));
                sb.append("：");
                sb.append(equipment.minDamage + "-" + equipment.maxDamage);
                sb.append("\n");
            }
            return sb.toString().trim();
        }
        else {
            final Object sb2 = new StringBuffer();
            ((StringBuffer)sb2).append(this.name);
            // b comes from isSellable() in getStatusText, and false adds the marker here.
            if (!b) {
                ((StringBuffer)sb2).append("（" + Strings.get(1360) + "）");
            }
            // Wearable items at exactly zero durability get a broken marker.
            if (this.isWearable() && this.durability == 0) {
                ((StringBuffer)sb2).append("（" + Strings.get(447) + "）");
            }
            // The expired marker needs both the timed bit and a positive expireTime that has
            // already passed.
            if (this.hasTimer() && this.isExpired()) {
                ((StringBuffer)sb2).append("（" + Strings.get(448) + "）");
            }
            // A hidden category 37 item gets a colored marker, matching sumAttribute ignoring such
            // items.
            if (this.category == 37 && this.isHidden()) {
                ((StringBuffer)sb2).append(TextUtil.colorText("（" + Strings.get(979) + "）", 16711680));
            }
            ((StringBuffer)sb2).append("\n");
            ((StringBuffer)sb2).append(Strings.get(460) + "：" + rankLabel(this.requiredLevel));
            ((StringBuffer)sb2).append("\n");
            // As in the special branch, id 10000 stops after the rank line and returns untrimmed.
            if (this.id == 10000) {
                ((StringBuffer)sb2).append("(" + Strings.get(449) + ")");
                return ((StringBuffer)sb2).toString();
            }
            if (this.description.length() > 0 && !"0".equals(this.description)) {
                ((StringBuffer)sb2).append(this.description);
                ((StringBuffer)sb2).append("\n");
            }
            // Category 37 never shows the locked line, even when markFlags bit 0x4 is set.
            if (this.category != 37 && this.isLocked()) {
                ((StringBuffer)sb2).append("(" + Strings.get(452) + ")");
                ((StringBuffer)sb2).append("\n");
            }
            if (this.isUpgradable()) {
                ((StringBuffer)sb2).append("(" + Strings.get(451) + ")");
                ((StringBuffer)sb2).append("\n");
            }
            // For marked items, colorRed is shown as a count out of 20. When colorRed is positive,
            // the colorAlpha/colorBlue pair is also formatted as an effect.
            if (this.isMarked()) {
                ((StringBuffer)sb2).append(Strings.get(453));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(this.colorRed + "/" + 20);
                ((StringBuffer)sb2).append("\n");
                if (this.colorRed > 0) {
                    ((StringBuffer)sb2).append(Strings.get(455));
                    ((StringBuffer)sb2).append("：");
                    ((StringBuffer)sb2).append(AttributeFormatter.formatEffect(this.colorAlpha, this.colorBlue));
                    ((StringBuffer)sb2).append("\n");
                }
            }
            if (this.hasTimer()) {
                final long k = this.expireTime;
                // seconds left until expiry
                final int n5 = (int)((k - Clock.nowMillis()) / 1000L);
                String text = Strings.formatTime(n5);
                // Integer division truncates, so 1500 ms left become 1 second and 500 ms become 0.
                // A count of 0 or below uses the expired text, and a null or empty formatTime
                // result for a positive count falls back to a second fixed text.
                if (n5 <= 0) {
                    text = Strings.get(450);
                }
                else if (text == null || text.length() == 0) {
                    text = Strings.get(463);
                }
                ((StringBuffer)sb2).append(Strings.get(462) + "：" + text);
                ((StringBuffer)sb2).append("\n");
            }
            // attrTypeA 100 skips the type, damage, slot, enchant, owner and durability sections,
            // shows only stat bonuses, and returns untrimmed.
            if (this.attrTypeA == 100) {
                this.appendStatBonuses((StringBuffer)sb2);
                return ((StringBuffer)sb2).toString();
            }
            final String typeLabel;
            // typeLabel returns null for category 37 and for codes without a label, and the type
            // line is then omitted.
            if ((typeLabel = typeLabel(this.category)) != null) {
                ((StringBuffer)sb2).append(Strings.get(464));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(typeLabel);
                ((StringBuffer)sb2).append("\n");
            }
            if (this.minDamage > 0 && this.maxDamage > 0) {
                ((StringBuffer)sb2).append(Strings.get(465) + "：" + this.minDamage + "-" + this.maxDamage);
                ((StringBuffer)sb2).append("\n");
            }
            if (this.armorPierce != 0) {
                ((StringBuffer)sb2).append(Strings.get(466) + "：" + this.armorPierce);
                ((StringBuffer)sb2).append("\n");
            }
            if (this.armorValue != 0) {
                ((StringBuffer)sb2).append(Strings.get(467) + "：" + this.armorValue);
                ((StringBuffer)sb2).append("\n");
            }
            // Slots A and B share heading 461, and an empty formatEffect result suppresses the
            // line. An empty slot (type 0 or negative) gets a placeholder line only when b is
            // false.
            if (this.attrTypeA > 0) {
                final String formatValue;
                if ((formatValue = AttributeFormatter.formatEffect(this.attrTypeA, this.attrValueA)).length() != 0) {
                    ((StringBuffer)sb2).append(Strings.get(461));
                    ((StringBuffer)sb2).append("：");
                    ((StringBuffer)sb2).append(formatValue);
                    ((StringBuffer)sb2).append("\n");
                }
            }
            else if (!b) {
                ((StringBuffer)sb2).append(Strings.get(461));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(Strings.get(1362));
                ((StringBuffer)sb2).append("\n");
            }
            if (this.attrTypeB > 0) {
                final String formatValue2;
                if ((formatValue2 = AttributeFormatter.formatEffect(this.attrTypeB, this.attrValueB)).length() != 0) {
                    ((StringBuffer)sb2).append(Strings.get(461));
                    ((StringBuffer)sb2).append("：");
                    ((StringBuffer)sb2).append(formatValue2);
                    ((StringBuffer)sb2).append("\n");
                }
            }
            else if (!b) {
                ((StringBuffer)sb2).append(Strings.get(461));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(Strings.get(1362));
                ((StringBuffer)sb2).append("\n");
            }
            // Slots C and D use heading 456. While the upgradable bit is clear they are drawn in a
            // second color, which matches sumAttribute ignoring them then.
            if (this.attrTypeC > 0) {
                final String formatValue3;
                if ((formatValue3 = AttributeFormatter.formatEffect(this.attrTypeC, this.attrValueC)).length() != 0) {
                    ((StringBuffer)sb2).append(Strings.get(456));
                    ((StringBuffer)sb2).append("：");
                    if (this.isUpgradable()) {
                        ((StringBuffer)sb2).append(formatValue3);
                    }
                    else {
                        ((StringBuffer)sb2).append(TextUtil.colorText(formatValue3, 11576954));
                    }
                    ((StringBuffer)sb2).append("\n");
                }
            }
            else if (!b) {
                ((StringBuffer)sb2).append(Strings.get(456));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(Strings.get(1362));
                ((StringBuffer)sb2).append("\n");
            }
            if (this.attrTypeD > 0) {
                final String formatValue4;
                if ((formatValue4 = AttributeFormatter.formatEffect(this.attrTypeD, this.attrValueD)).length() != 0) {
                    ((StringBuffer)sb2).append(Strings.get(456));
                    ((StringBuffer)sb2).append("：");
                    if (this.isUpgradable()) {
                        ((StringBuffer)sb2).append(formatValue4);
                    }
                    else {
                        ((StringBuffer)sb2).append(TextUtil.colorText(formatValue4, 11576954));
                    }
                    ((StringBuffer)sb2).append("\n");
                }
            }
            else if (!b) {
                ((StringBuffer)sb2).append(Strings.get(456));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(Strings.get(1362));
                ((StringBuffer)sb2).append("\n");
            }
            // Any positive enchantLevel adds this line. An attrLevel of 0 or below prints " -- ";
            // otherwise the attrLevel/attrValueX effect is colored by the crafted bit, and an
            // empty effect leaves the heading with no value.
            if (this.enchantLevel > 0) {
                ((StringBuffer)sb2).append(Strings.get(901));
                ((StringBuffer)sb2).append("：");
                if (this.attrLevel <= 0) {
                    ((StringBuffer)sb2).append(" -- ");
                }
                else {
                    final String formatValue5;
                    if ((formatValue5 = AttributeFormatter.formatEffect(this.attrLevel, this.attrValueX)).length() != 0) {
                        if (this.isCrafted()) {
                            ((StringBuffer)sb2).append(TextUtil.colorText(formatValue5, 65280));
                        }
                        else {
                            ((StringBuffer)sb2).append(TextUtil.colorText(formatValue5, 11576954));
                        }
                    }
                }
                ((StringBuffer)sb2).append("\n");
            }
            if (this.ownerId > 0) {
                ((StringBuffer)sb2).append(Strings.get(902));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(this.ownerName + "(" + this.ownerLevel + Strings.get(242) + ")");
                ((StringBuffer)sb2).append("\n");
            }
            if (this.socketCount > 0) {
                ((StringBuffer)sb2).append(Strings.get(468));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(this.socketCount);
                ((StringBuffer)sb2).append("\n");
            }
            // Categories 29 and 30 show sublevel through AttributeFormatter.directionName.
            if (this.category == 29 || this.category == 30) {
                ((StringBuffer)sb2).append(Strings.get(470));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(AttributeFormatter.directionName(this.sublevel));
                ((StringBuffer)sb2).append("\n");
            }
            // Stat bonuses come before durability, which only wearable items show.
            this.appendStatBonuses((StringBuffer)sb2);
            if (this.isWearable()) {
                ((StringBuffer)sb2).append(Strings.get(473));
                ((StringBuffer)sb2).append("：");
                ((StringBuffer)sb2).append(this.durability);
                ((StringBuffer)sb2).append("/");
                ((StringBuffer)sb2).append(this.maxDurability);
                ((StringBuffer)sb2).append("\n");
            }
            return ((StringBuffer)sb2).toString().trim();
        }
    }
    
    /**
     * Appends one comma-separated line of the positive requirement values, each followed by its
     * label. Nothing is added while Clock.isDisabled() or when none is positive. For example,
     * attackBonus 5 and hpBonus 10 alone give the heading, "5" with the attribute 4 label, a
     * comma, "10" with the attribute 7 label, and a newline.
     */
    private void appendStatBonuses(final StringBuffer sb) {
        if (Clock.isDisabled()) {
            return;
        }
        if (this.requiredStrength > 0 || this.attackBonus > 0 || this.defenseBonus > 0 || this.speedBonus > 0 || this.luckBonus > 0 || this.mpBonus > 0 || this.hpBonus > 0) {
            sb.append(Strings.get(471));
            sb.append("：");
            // b stays true until the first entry is written, so commas go only between entries.
            boolean b = true;
            if (this.requiredStrength > 0) {
                b = false;
                sb.append(this.requiredStrength + Strings.get(242));
            }
            if (this.attackBonus > 0) {
                if (!b) {
                    sb.append(",");
                }
                b = false;
                sb.append(this.attackBonus + Strings.getAttr(4));
            }
            if (this.defenseBonus > 0) {
                if (!b) {
                    sb.append(",");
                }
                b = false;
                sb.append(this.defenseBonus + Strings.getAttr(5));
            }
            if (this.speedBonus > 0) {
                if (!b) {
                    sb.append(",");
                }
                b = false;
                sb.append(this.speedBonus + Strings.getAttr(9));
            }
            if (this.luckBonus > 0) {
                if (!b) {
                    sb.append(",");
                }
                b = false;
                sb.append(this.luckBonus + Strings.getAttr(8));
            }
            if (this.hpBonus > 0) {
                if (!b) {
                    sb.append(",");
                }
                b = false;
                sb.append(this.hpBonus + Strings.getAttr(7));
            }
            // hp is written before mp even though the test above names mp first. As the last
            // entry, mp does not need to clear b.
            if (this.mpBonus > 0) {
                if (!b) {
                    sb.append(",");
                }
                sb.append(this.mpBonus + Strings.getAttr(6));
            }
            sb.append("\n");
        }
    }
    
    /**
     * Maps a category to its label: 37 has none, 38 has a dedicated string, and other codes index
     * Strings.labelIds. Negative or too-large codes give null.
     */
    public static String typeLabel(final int n) {
        if (n == 37) {
            return null;
        }
        if (n == 38) {
            return Strings.get(992);
        }
        if (n >= 0 && n < Strings.labelIds.length) {
            return Strings.get(Strings.labelIds[n]);
        }
        return null;
    }
    
    /**
     * Four labels cover values 0 to 3; anything else, e.g. 5 or -1, falls back to its decimal
     * text. rankLabel shares entries 0 and 2 but uses different strings at 1 and 3, and only
     * describe's special branch uses this method.
     */
    public static String levelLabel(final int n) {
        final String[] array = { Strings.get(478), Strings.get(806), Strings.get(480), Strings.get(807) };
        if (n >= 0 && n < array.length) {
            return array[n];
        }
        return "" + n;
    }
    
    private static String rankLabel(final int n) {
        final String[] array = { Strings.get(478), Strings.get(479), Strings.get(480), Strings.get(481) };
        if (n >= 0 && n < array.length) {
            return array[n];
        }
        return "" + n;
    }
    
    /**
     * Marks the item pending at the given coordinates. Only repairable items keep the requested
     * duration, and all others get 1. For example, a category 30 item without the timed bit keeps
     * 45, while a category 5 item is set to 1.
     */
    public final void setPending(final int pendingX, final int pendingY, final int pendingZ, final short pendingDuration) {
        this.pending = true;
        this.pendingX = pendingX;
        this.pendingY = pendingY;
        this.pendingZ = pendingZ;
        if (this.isRepairable()) {
            this.pendingDuration = pendingDuration;
            return;
        }
        this.pendingDuration = 1;
    }
    
    /**
     * Undoes setPending by zeroing the same fields it sets.
     */
    public final void clearPending() {
        this.pending = false;
        this.pendingX = 0;
        this.pendingY = 0;
        this.pendingZ = 0;
        this.pendingDuration = 0;
    }
    
    /**
     * Turns slots A and B, but not C or D, into Effect objects via
     * AttributeFormatter.createEffectsFor. It skips slots of type 0 and null array entries. Either
     * hero being null yields null rather than an empty Vector, so callers must check.
     */
    public final Vector collectEffects(final Hero hero, final Hero hero2) {
        if (hero == null) {
            return null;
        }
        if (hero2 == null) {
            return null;
        }
        final Vector vector = new Vector();
        if (this.attrTypeA != 0) {
            // The last argument is 9 for a non-negative value and 10 for a negative one.
            byte b = 10;
            if (this.attrValueA >= 0) {
                b = 9;
            }
            final Effect[] array = AttributeFormatter.createEffectsFor(hero, hero2, this.attrTypeA, this.attrValueA, (byte)-1, this.socketCount, b);
            if (array != null) {
                for (int i = 0; i < array.length; ++i) {
                    if (array[i] != null) {
                        vector.addElement(array[i]);
                    }
                }
            }
        }
        if (this.attrTypeB != 0) {
            byte b2 = 10;
            if (this.attrValueB >= 0) {
                b2 = 9;
            }
            final Effect[] array2 = AttributeFormatter.createEffectsFor(hero, hero2, this.attrTypeB, this.attrValueB, (byte)-1, this.socketCount, b2);
            if (array2 != null) {
                for (int j = 0; j < array2.length; ++j) {
                    if (array2[j] != null) {
                        vector.addElement(array2[j]);
                    }
                }
            }
        }
        return vector;
    }
    
    /**
     * All refusal checks run before the acceptance checks, so a gem or an expired item is refused
     * even in category 30 or 31. Past them, only categories 30 and 31 and attrTypeA 83 or 100 are
     * accepted, and everything else is refused.
     */
    public final boolean isTradable() {
        if (Clock.isFrozen()) {
            return false;
        }
        if (this.isGem()) {
            return false;
        }
        if (this.attrTypeA == 95 || this.attrTypeB == 95) {
            return false;
        }
        if (this.id >= 46060 && this.id <= 46062) {
            return false;
        }
        if (this.id >= 47001 && this.id <= 47007) {
            return false;
        }
        if (this.isExpired()) {
            return false;
        }
        if (this.category == 31) {
            return true;
        }
        if (this.category == 30) {
            return true;
        }
        if (this.attrTypeA == 83) {
            return true;
        }
        if (this.attrTypeA == 100) {
            return true;
        }
        return false;
    }
    
    /**
     * Always appends the header line, even with a null hero, in which case it returns false. It
     * passes false to appendShortfalls, so special items are checked against all six stats as well
     * as level, and it returns true only when nothing falls short.
     */
    public final boolean explainRequirements(final Hero hero, final StringBuffer sb) {
        sb.append(Strings.get(320));
        sb.append("\n");
        if (hero == null) {
            return false;
        }
        return appendShortfalls(hero, this, sb, false);
    }
    
    public final boolean hasExtension() {
        return this.isLocked() || this.isUpgradable();
    }
    
    public final boolean isUpgradable() {
        return (this.stateFlags & 0x2) > 0;
    }
    
    public final boolean isCrafted() {
        return (this.stateFlags & 0x4) > 0;
    }
    
    public final boolean isStandard() {
        return !this.isSpecial();
    }
    
    /**
     * Reads markFlags bit 0x2, but reports false while Clock.isDisabled().
     */
    public final boolean isMarked() {
        if (Clock.isDisabled()) {
            return false;
        }
        return (this.markFlags & 0x2) > 0;
    }
    
    public final boolean isLocked() {
        return (this.markFlags & 0x4) > 0;
    }
    
    /**
     * The masked value is 0 or 16, so this is a plain bit test that is true unless bit 0x10 is
     * set.
     */
    public final boolean isSellable() {
        return (this.markFlags & 0x10) <= 0;
    }
    
    /**
     * Requires a wearable item with a positive maximum, so items with maxDurability 0 never count
     * as damaged.
     */
    public final boolean isDamaged() {
        return this.isWearable() && this.maxDurability > 0 && this.durability < this.maxDurability;
    }
    
    public final boolean isStarter() {
        return this.id == 46658;
    }
    
    /**
     * These categories make sumAttribute return 0 once durability drops to zero or below.
     */
    public final boolean isUsable() {
        return (this.category >= 1 && this.category <= 25) || this.category == 36 || this.category == 38 || this.category == 32 || this.category == 26;
    }
    
    public final boolean meetsLevel() {
        return this.requiredLevel >= 2 || this.isTrophy();
    }
    
    public final boolean isSpecialCode() {
        return this.id == 46575 || this.id == 46651 || this.id == 46652 || this.id == 46653;
    }
    
    /**
     * An expireTime of zero or below means no expiry; otherwise the item counts as expired from
     * the exact millisecond that is reached.
     */
    private boolean isExpired() {
        if (this.expireTime <= 0L) {
            return false;
        }
        final long k = this.expireTime;
        return k - Clock.nowMillis() <= 0L;
    }
    
    /**
     * The timed bit 0x8 of markFlags gates the countdown and expired marker in describe, and it
     * blocks isRepairable.
     */
    private boolean hasTimer() {
        return (this.markFlags & 0x8) > 0;
    }
    
    /**
     * Cost is the missing durability times (requiredLevel + 1) times a strength factor of
     * requiredStrength / 10 + 1. For example, max 100, current 40, requiredLevel 2 and
     * requiredStrength 25 give 60 * 3 * 3 = 540, and a full item costs 0.
     */
    public final int computeRepairCost() {
        final int n = this.requiredStrength / 10 + 1;
        return (this.maxDurability - this.durability) * (this.requiredLevel + 1) * n;
    }
    
    /**
     * Sets or clears stateFlags bit 0x4. The compound operators narrow the int result back to byte
     * implicitly, and the mask 0xFFFFFFFB keeps every other bit.
     */
    public final void setCrafted(final boolean b) {
        if (b) {
            this.stateFlags |= 0x4;
            return;
        }
        this.stateFlags &= 0xFFFFFFFB;
    }
    
    private boolean isHidden() {
        return (this.stateFlags & 0x8) > 0;
    }
    
    /**
     * Shows the numbers themselves, with " -> " between them.
     */
    private static String formatChange(final int oldValue, final int newValue) {
        return formatChange(oldValue, newValue, "" + oldValue, "" + newValue, " -> ");
    }
    
    /**
     * Renders oldLabel, then the separator, then newLabel, coloring newLabel by comparing the
     * numeric values: one color when newValue is larger, another when it is smaller, and none when
     * equal. For example, (5, 8) gives "5 -> " followed by a colored "8". Callers may compare one
     * pair of numbers while showing other text.
     */
    private static String formatChange(final int oldValue, final int newValue, final String oldLabel, final String newLabel, final String separator) {
        final String string = "" + oldLabel + separator;
        if (newValue > oldValue) {
            return string + TextUtil.colorText(newLabel, 65535);
        }
        if (newValue == oldValue) {
            return string + newLabel;
        }
        return string + TextUtil.colorText(newLabel, 16711680);
    }
    
    /**
     * Describes the change from the given item, left of each arrow, to this one, on the right. A
     * null argument or a non-wearable this falls back to getStatusText. Damage, pierce and armor
     * lines appear when either item has them, and the result is trimmed.
     */
    public final String compareWith(final Equipment equipment) {
        if (equipment == null || !this.isWearable()) {
            return this.getStatusText();
        }
        final String s = "";
        final String string = " -> ";
        String s2 = s + equipment.name + string + this.name + "\n";
        s2 = new StringBuffer().append(s2).append(Strings.get(460)).append("：").append(formatChange(equipment.requiredLevel, this.requiredLevel, rankLabel(equipment.requiredLevel), rankLabel(this.requiredLevel), " -> ")).append("\n").toString();
        // The count line compares 20 for a marked item with 0 for an unmarked one, not colorRed.
        final int n = (equipment.isMarked() ? 20 : 0);
        final int n2 = (this.isMarked() ? 20 : 0);
        s2 = new StringBuffer().append(s2).append("镶嵌次数：").append(formatChange(n, n2)).append("\n").toString();
        s2 = new StringBuffer().append(s2).append(Strings.get(464)).append("：").append(typeLabel(equipment.category)).append(string).append(typeLabel(this.category)).append("\n").toString();
        if ((this.minDamage > 0 && this.maxDamage > 0) || (equipment.minDamage > 0 && equipment.maxDamage > 0)) {
            s2 = new StringBuffer().append(s2).append(Strings.get(465)).append("(").append(Strings.get(476)).append(")").append("：").append(formatChange(equipment.minDamage, this.minDamage)).append("\n").toString();
            s2 = new StringBuffer().append(s2).append(Strings.get(465)).append("(").append(Strings.get(475)).append(")").append("：").append(formatChange(equipment.maxDamage, this.maxDamage)).append("\n").toString();
        }
        if (this.armorPierce != 0 || equipment.armorPierce != 0) {
            s2 = new StringBuffer().append(s2).append(Strings.get(466)).append("：").append(formatChange(equipment.armorPierce, this.armorPierce)).append("\n").toString();
        }
        if (this.armorValue != 0 || equipment.armorValue != 0) {
            s2 = new StringBuffer().append(s2).append(Strings.get(467)).append("：").append(formatChange(equipment.armorValue, this.armorValue)).append("\n").toString();
        }
        // For each slot, the same type on both sides compares values. Two different non-empty
        // types are printed one above the other without color. When one side is empty, the type
        // codes are compared, so gaining a slot (0 to 12, say) shows as an increase and losing one
        // as a decrease.
        if (this.attrTypeA > 0 || equipment.attrTypeA > 0) {
            String s3 = AttributeFormatter.formatEffect(equipment.attrTypeA, equipment.attrValueA);
            String s4 = AttributeFormatter.formatEffect(this.attrTypeA, this.attrValueA);
            if (s3.length() == 0) {
                s3 = "(" + Strings.get(321) + ")";
            }
            if (s4.length() == 0) {
                s4 = "(" + Strings.get(321) + ")";
            }
            s2 = new StringBuffer().append(s2).append(Strings.get(461)).append("：").toString();
            if (this.attrTypeA == equipment.attrTypeA) {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrValueA, this.attrValueA, s3, s4, new StringBuffer().append("\n").append(string).toString())).toString();
            } else if (this.attrTypeA != 0 && equipment.attrTypeA != 0) {
                s2 = new StringBuffer().append(s2).append(s3).append("\n").append(string).append(s4).toString();
            } else {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrTypeA, this.attrTypeA, s3, s4, new StringBuffer().append("\n").append(string).toString())).toString();
            }
            s2 = new StringBuffer().append(s2).append("\n").toString();
        }
        if (this.attrTypeB > 0 || equipment.attrTypeB > 0) {
            String s6 = AttributeFormatter.formatEffect(equipment.attrTypeB, equipment.attrValueB);
            String s7 = AttributeFormatter.formatEffect(this.attrTypeB, this.attrValueB);
            if (s6.length() == 0) {
                s6 = "(" + Strings.get(321) + ")";
            }
            if (s7.length() == 0) {
                s7 = "(" + Strings.get(321) + ")";
            }
            s2 = new StringBuffer().append(s2).append(Strings.get(461)).append("：").toString();
            if (this.attrTypeB == equipment.attrTypeB) {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrValueB, this.attrValueB, s6, s7, new StringBuffer().append("\n").append(string).toString())).toString();
            } else if (this.attrTypeB != 0 && equipment.attrTypeB != 0) {
                s2 = new StringBuffer().append(s2).append(s6).append("\n").append(string).append(s7).toString();
            } else {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrTypeB, this.attrTypeB, s6, s7, new StringBuffer().append("\n").append(string).toString())).toString();
            }
            s2 = new StringBuffer().append(s2).append("\n").toString();
        }
        // An empty formatted effect is replaced by a bracketed placeholder; slots C and D use a
        // different placeholder string than A and B.
        if (this.attrTypeC > 0 || equipment.attrTypeC > 0) {
            String formatValue = AttributeFormatter.formatEffect(equipment.attrTypeC, equipment.attrValueC);
            String formatValue2 = AttributeFormatter.formatEffect(this.attrTypeC, this.attrValueC);
            if (formatValue.length() == 0) {
                formatValue = "(" + Strings.get(477) + ")";
            }
            if (formatValue2.length() == 0) {
                formatValue2 = "(" + Strings.get(477) + ")";
            }
            s2 = new StringBuffer().append(s2).append(Strings.get(456)).append("：").toString();
            if (this.attrTypeC == equipment.attrTypeC) {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrValueC, this.attrValueC, formatValue, formatValue2, new StringBuffer().append("\n").append(string).toString())).toString();
            } else if (this.attrTypeC != 0 && equipment.attrTypeC != 0) {
                s2 = new StringBuffer().append(s2).append(formatValue).append("\n").append(string).append(formatValue2).toString();
            } else {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrTypeC, this.attrTypeC, formatValue, formatValue2, new StringBuffer().append("\n").append(string).toString())).toString();
            }
            s2 = new StringBuffer().append(s2).append("\n").toString();
        }
        if (this.attrTypeD > 0 || equipment.attrTypeD > 0) {
            String string7 = AttributeFormatter.formatEffect(equipment.attrTypeD, equipment.attrValueD);
            String string8 = AttributeFormatter.formatEffect(this.attrTypeD, this.attrValueD);
            if (string7.length() == 0) {
                string7 = "(" + Strings.get(477) + ")";
            }
            if (string8.length() == 0) {
                string8 = "(" + Strings.get(477) + ")";
            }
            s2 = new StringBuffer().append(s2).append(Strings.get(456)).append("：").toString();
            if (this.attrTypeD == equipment.attrTypeD) {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrValueD, this.attrValueD, string7, string8, new StringBuffer().append("\n").append(string).toString())).toString();
            } else if (this.attrTypeD != 0 && equipment.attrTypeD != 0) {
                s2 = new StringBuffer().append(s2).append(string7).append("\n").append(string).append(string8).toString();
            } else {
                s2 = new StringBuffer().append(s2).append(formatChange(equipment.attrTypeD, this.attrTypeD, string7, string8, new StringBuffer().append("\n").append(string).toString())).toString();
            }
            s2 = new StringBuffer().append(s2).append("\n").toString();
        }
        // Durability and maximum durability lines are added for every pair of items.
        s2 = new StringBuffer().append(s2).append("当前耐久度：").append(formatChange(equipment.durability, this.durability)).append("\n").toString();
        s2 = new StringBuffer().append(s2).append(Strings.get(474)).append("：").append(formatChange(equipment.maxDurability, this.maxDurability)).append("\n").toString();
        return s2.trim();
    }

    /**
     * Returns effect text for slots A and B. It returns an empty string for attrTypeA 85 to 90,
     * attrTypeA 100 and four fixed ids, and Strings.get(321) when no line is produced.
     */
    public final String getAttributeSummary() {
        if (this.attrTypeA >= 85 && this.attrTypeA <= 90) {
            return "";
        }
        if (this.attrTypeA == 100) {
            return "";
        }
        if (this.id == 46576 || this.id == 46577 || this.id == 46570 || this.id == 46579) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        // For attrTypeA 97, slot B's effect comes first, followed by a duration of attrValueA * 60
        // passed to formatTime (30 gives 1800). The general slot handling below still runs
        // afterwards.
        if (this.attrTypeA == 97) {
            sb.append(AttributeFormatter.formatEffect(this.attrTypeB, this.attrValueB));
            // The duration follows the effect text on its own line.
            sb.append("\n" + Strings.get(469) + ": " + Strings.formatTime(this.attrValueA * 60));
        }
        if (this.attrTypeA > 0) {
            final String formatValue;
            if ((formatValue = AttributeFormatter.formatEffect(this.attrTypeA, this.attrValueA)).length() != 0) {
                sb.append(formatValue);
                sb.append("\n");
            }
        }
        if (this.attrTypeB > 0) {
            final String formatValue2;
            if ((formatValue2 = AttributeFormatter.formatEffect(this.attrTypeB, this.attrValueB)).length() != 0) {
                sb.append(formatValue2);
                sb.append("\n");
            }
        }
        if (sb.length() == 0) {
            return Strings.get(321);
        }
        return sb.toString();
    }
    
    /**
     * Checks level against requiredStrength, then each stat threshold against hero.getStat with
     * the matching code. It appends one line per shortfall and keeps going, so every shortfall is
     * listed. It returns true only if all checks pass, and with b true and a special item only the
     * level check runs.
     */
    private static boolean appendShortfalls(final Hero hero, final Equipment equipment, final StringBuffer sb, final boolean b) {
        boolean b2 = true;
        if (((Unit)hero).level < equipment.requiredStrength) {
            sb.append(Strings.getAttr(10) + Strings.get(471) + equipment.requiredStrength + Strings.get(472) + ((Unit)hero).level + ")" + "\n");
            b2 = false;
        }
        if (b && equipment.isSpecial()) {
            return b2;
        }
        if (hero.getStat((byte)4) < equipment.attackBonus) {
            sb.append(Strings.getAttr(4) + Strings.get(471) + equipment.attackBonus + Strings.get(472) + hero.getStat((byte)4) + ")" + "\n");
            b2 = false;
        }
        if (hero.getStat((byte)5) < equipment.defenseBonus) {
            sb.append(Strings.getAttr(5) + Strings.get(471) + equipment.defenseBonus + Strings.get(472) + hero.getStat((byte)5) + ")" + "\n");
            b2 = false;
        }
        if (hero.getStat((byte)9) < equipment.speedBonus) {
            sb.append(Strings.getAttr(9) + Strings.get(471) + equipment.speedBonus + Strings.get(472) + hero.getStat((byte)9) + ")" + "\n");
            b2 = false;
        }
        if (hero.getStat((byte)8) < equipment.luckBonus) {
            sb.append(Strings.getAttr(8) + Strings.get(471) + equipment.luckBonus + Strings.get(472) + hero.getStat((byte)8) + ")" + "\n");
            b2 = false;
        }
        if (hero.getStat((byte)7) < equipment.hpBonus) {
            sb.append(Strings.getAttr(7) + Strings.get(471) + equipment.hpBonus + Strings.get(472) + hero.getStat((byte)7) + ")" + "\n");
            b2 = false;
        }
        if (hero.getStat((byte)6) < equipment.mpBonus) {
            sb.append(Strings.getAttr(6) + Strings.get(471) + equipment.mpBonus + Strings.get(472) + hero.getStat((byte)6) + ")" + "\n");
            b2 = false;
        }
        return b2;
    }
    
    /**
     * Returns false for null arguments, and a null buffer is replaced by a local one whose text is
     * discarded. The item must be wearable or special, and appendShortfalls runs regardless, so
     * the buffer still receives shortfall lines for an item rejected on kind.
     */
    public static boolean canUseWith(final Hero hero, final Equipment equipment, StringBuffer sb) {
        if (hero == null || equipment == null) {
            return false;
        }
        if (sb == null) {
            sb = new StringBuffer();
        }
        boolean b = true;
        if (!equipment.isWearable() && !equipment.isSpecial()) {
            b = false;
        }
        if (!appendShortfalls(hero, equipment, sb, true)) {
            b = false;
        }
        return b;
    }
    
    /**
     * Maps category to a kind: 0 while Clock.isDisabled(), 3 for 27, 5 for 28, 1 for 12 to 25 and
     * 36, 4 for 29 to 31 and 35, and 2 for everything else, including 0 to 11 and negative codes.
     */
    public final byte getKind() {
        if (Clock.isDisabled()) {
            return 0;
        }
        if (this.category == 27) {
            return 3;
        }
        if (this.category == 28) {
            return 5;
        }
        if ((this.category >= 12 && this.category <= 25) || this.category == 36) {
            return 1;
        }
        if ((this.category >= 29 && this.category <= 31) || this.category == 35) {
            return 4;
        }
        return 2;
    }
    
    // alpha byte in bits 24-31, red byte in bits 16-23, blue value in the low 16 bits
    public final int packedColor() {
        // Only category 27 items carry a packed color; all others return 0.
        if (this.category != 27) {
            return 0;
        }
        // Each byte is masked after shifting, which strips the sign extension of negative bytes.
        // For example, colorAlpha 1, colorRed 2 and colorBlue 3 give 0x01020003, and colorRed -1
        // still fills only 0xFF0000.
        return (this.colorAlpha << 24 & 0xFF000000) | (this.colorRed << 16 & 0xFF0000) | (this.colorBlue & 0xFFFF);
    }
}
