/*
 * Models one grid actor whose state sits mostly in packed bit fields: a flags byte holding link
 * type, size and pending mode, paired stat words bitsA/bitsB, a third word packedStats, and a grid
 * position at 24 pixels per cell. Units come from read(), which decodes a stream record; getStat
 * reads each field either from those words or from the items in the attribute bag. computeStats
 * rebuilds the words from equipped items plus an override item, and buildSprite passes the packed
 * fields to the SpriteAnimation factories. Units form groups through parent/children, a partner
 * follows its unit's position, and every unit shares the static primarySlots/secondarySlots banks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Unit
{
    /**
     * Row typeA - 1 lists the types that isCompatible accepts for typeA, so typeA must be 1..4.
     * The relation is one-way: (3, 4) matches because row 3 is {4, 6}, but (4, 3) does not because
     * row 4 is {5}.
     */
    public static final byte[][] compatibleTypes =
    {
        {1, 2},
        {1, 3},
        {4, 6},
        {5}
    };

    public SpriteAnimation sprite = null;
    public SpriteAnimation display = null;
    public SpriteAnimation shadow = null;
    public static SpriteAnimation hoverSprite = null;
    
    /**
     * Kinds 0 and 1 count as temporary, kind 4 as summoned, and only kind 2 (the default, also set
     * by read) may have a partner.
     */
    public byte kind = 2;
    
    public int typeId;
    public String title = "";
    public String description = "";
    
    /**
     * isBusy is true for phase 1, 2 or 5, and isActive for subState 1; facing 0..3 picks the
     * sprite sequences in applyFacing.
     */
    public byte phase = 0;
    public byte subState = 0;
    public byte facing = 1;
    
    /**
     * Grid cell; setPosition derives pixelX/pixelY as cell * 24 and then moves the partner.
     */
    public byte column;
    public byte row;
    public short pixelX;
    public short pixelY;
    
    /**
     * Bit 7 of the flags byte and the character index passed to buildSprite; markDead sets it to
     * 99, which isDead checks.
     */
    public byte lift;
    public byte variant;
    public byte mode = 0;
    
    /**
     * Bits 4-6 of the flags byte, returned by getStat fields 0 and 1 and used as the animation
     * state in createSprite.
     */
    public byte category;
    // bits 0-1: link type, bits 2-4: size, bits 5-6: pending mode
    private byte packedFlags;
    
    public byte level = 0;
    public byte rank = 0;
    
    /**
     * Third stat word: getStat fields 13-18 read it, and computeStats rebuilds it from slots 0, 14
     * and 16.
     */
    public int packedStats = 0;
    /**
     * Paired words: extractBits takes a field from bitsA as its low bits and the same bit
     * positions of bitsB as the bits above. The low two bytes of bitsA also feed
     * buildSpriteFromPos.
     */
    public int bitsA;
    public int bitsB;
    /**
     * Tested by hasFlag; read replaces a zero mask with a fixed default.
     */
    public int flagMask = 0;
    public int extra = 0;
    public byte sortKey = 0;
    public byte weight = 0;
    
    public int stamp = -1;
    /**
     * Starts at -1. matchesGroup needs tag equal to the group id with tier 4, and hasRank needs a
     * positive tag with tier above 1.
     */
    public int tag = -1;
    public String note = "";
    public byte tier = 0;
    
    /**
     * A root holds children and has parent == this; a child points at its root; an orphan has a
     * null parent.
     */
    public Vector children = null;
    public Unit parent = null;
    /**
     * Only counted when kind is 2; setPosition and clearMode carry changes over to it.
     */
    public Unit partner = null;
    
    public boolean enabled = true;
    public byte rules;
    
    /**
     * Slots read from this bag are 0-4 for stats, 13 and 14 for the attribute getters, 15 for the
     * override item and 16 for the last stat pair.
     */
    public ItemBag attributes = null;
    
    /**
     * Shared by all units: indices 0-22 form the regular range and 23-27 the alternate range used
     * by findSlot, releasePrimarySlot and isInSecondaryBank. secondarySlots stays null until
     * assigned; summoned units use it.
     */
    public static AttributeFormatter[] primarySlots = new AttributeFormatter[28];
    public static AttributeFormatter[] secondarySlots = null;
    public AttributeFormatter[] slots = null;

    public final boolean isActive()
    {
        if (subState == 1)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isBusy()
    {
        if (phase == 1 || phase == 5 || phase == 2)
        {
            return true;
        }
        return false;
    }

    public final void setMode (byte value)
    {
        // -97 is every bit except 5 and 6, so the old mode is cleared before the low two bits of
        // value go in. setMode(2) leaves 0x40 in those bits, and setMode(5) stores 1.
        packedFlags = (byte) (packedFlags & -97);
        packedFlags = (byte) (packedFlags | ((value & 3) << 5));
    }

    public final void setSize (byte value)
    {
        // -29 clears bits 2-4; value is cut to three bits, so setSize(9) stores 1.
        packedFlags = (byte) (packedFlags & -29);
        packedFlags = (byte) (packedFlags | ((value & 7) << 2));
    }

    public final byte getSize()
    {
        return (byte) ((packedFlags >> 2) & 7);
    }

    // True while a pending mode (bits 5-6) is set; clearMode steps it back to 0 and restores the
    // standing sequence, so this is the step animation still running
    public final boolean isMoving()
    {
        return ((packedFlags >> 5) & 3) != 0;
    }

    public final void setLinkType (byte value)
    {
        // -4 clears bits 0-1, leaving size and mode untouched.
        packedFlags = (byte) (packedFlags & -4);
        packedFlags = (byte) (packedFlags | (value & 3));
    }

    public final byte getLinkType()
    {
        return (byte) (packedFlags & 3);
    }

    public final byte getLowByteA()
    {
        // Bits 0-7 of bitsA; the cast makes values above 127 negative. For bitsA = 0x1234 this
        // gives 0x34, and getHighByteA gives 0x12.
        return (byte) (bitsA & 255);
    }

    public final byte getHighByteA()
    {
        return (byte) ((bitsA >> 8) & 255);
    }
    
    public final boolean matchesGroup (int groupId)
    {
        if (tag == groupId && tier == 4)
        {
            return true;
        }
        return false;
    }
    
    public final boolean hasRank()
    {
        if (tag > 0 && tier > 1)
        {
            return true;
        }
        return false;
    }
    
    public final Equipment getFirstAttr()
    {
        Equipment eq = null;
        if (attributes == null)
        {
            return null;
        }
        // Slot 13; yields null both when there is no bag and when the slot is empty.
        eq = attributes.getItemSlot ((short) 13);
        if (eq == null)
        {
            return null;
        }
        return eq;
    }
    
    public final Equipment getSecondAttr()
    {
        Equipment eq = null;
        if (attributes == null)
        {
            return null;
        }
        // Slot 14; createSpriteFor chooses its sprite variant by whether this slot is filled.
        eq = attributes.getItemSlot ((short) 14);
        if (eq == null)
        {
            return null;
        }
        return eq;
    }
    
    public final Unit getNextSibling()
    {
        if (parent == null)
        {
            return null;
        }
        Vector siblings = parent.children;
        if (siblings == null || siblings.size() <= 0)
        {
            return null;
        }
        // A root's next unit is its first child.
        if (parent == this)
        {
            return (Unit) siblings.elementAt(0);
        }
        // Stops one short of the end, so the last child, a unit missing from the list, and a
        // one-child list all yield null instead of wrapping.
        for (int i = 0; i < siblings.size() - 1; i++)
        {
            if (siblings.elementAt(i) == this)
            {
                return (Unit) siblings.elementAt(i + 1);
            }
        }
        return null;
    }
    
    public final boolean hasActiveSibling()
    {
        if (parent == null)
        {
            return false;
        }
        // The root counts as well as every child, including this unit itself.
        if (parent.isActive())
        {
            return true;
        }
        Vector siblings = parent.children;
        if (siblings == null || siblings.size() <= 0)
        {
            return false;
        }
        for (int i = 0; i < siblings.size(); i++)
        {
            Unit u = (Unit) siblings.elementAt(i);
            if (u.isActive())
            {
                return true;
            }
        }
        return false;
    }
    
    public final boolean isChild()
    {
        // A root, whose parent is itself, is not a child.
        if (parent != null && parent != this)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isRoot()
    {
        if (parent == this)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isOrphan()
    {
        if (parent == null)
        {
            return true;
        }
        return false;
    }
    
    public static boolean sameParent (Unit a, Unit b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        if (a.isOrphan() || b.isOrphan())
        {
            return false;
        }
        // Compares parent objects, so a root and its own child match: the child's parent is the
        // root, and so is the root's.
        if (a.parent == b.parent)
        {
            return true;
        }
        return false;
    }
    
    public final boolean hasPartner()
    {
        // Partners of units of other kinds are ignored by every caller of this check.
        if (kind != 2)
        {
            return false;
        }
        if (partner != null)
        {
            return true;
        }
        return false;
    }
    
    public static boolean isCompatible (byte typeA, byte typeB)
    {
        int i = 0;
        // Linear scan of the 1-based row: isCompatible(3, 6) finds 6 in {4, 6} and returns true,
        // while isCompatible(4, 4) only sees {5} and returns false.
        while (i < compatibleTypes[typeA - 1].length)
        {
            if (compatibleTypes[typeA - 1][i] == typeB)
            {
                return true;
            }
            i++;
        }
        return false;
    }
    
    private static int extractBits (int source, int previous, int shift, int numBits)
    {
        int mask = 0;
        // Builds numBits ones, e.g. numBits 5 gives 31.
        for (int i = 0; i < numBits; i++)
        {
            mask |= 1 << i;
        }
        int current = (source >> shift) & mask;
        int prev = (previous >> shift) & mask;
        // The field from previous sits above the field from source. With shift 30 and numBits 2,
        // source bits 01 and previous bits 10 give 1 | (2 << 2) = 9.
        return current | (prev << numBits);
    }
    
    // raw == true reads the equipped items, otherwise the packed bit fields
    public final int getStat (byte field, boolean raw)
    {
        int bitsA = this.bitsA;
        int bitsB = this.bitsB;
        int packed = 0;
        Equipment eq = null;
        // Packed layout by field number, as shift/width: 2 at 30/2, 3 at 28/2, 4 at 23/5, 5 at
        // 21/2, 6 at 16/5 plus 250, 7 at 14/2, 8 at 11/3 plus 500, 9 at 9/2, 10 at 1/8 plus 750,
        // 12 at 0/1, all over bitsA and bitsB. Fields 13-18 come from packedStats only. Field 11
        // and unknown fields give -1. Raw reads of item fields call attributes directly, so they
        // need a non-null bag.
        switch (field)
        {
            case 0:
            case 1:
                return this.category;
            case 2:
                if (raw)
                {
                    return this.getLinkType();
                }
                return extractBits (bitsA, bitsB, 30, 2);
            case 3:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 1);
                    if (eq == null)
                    {
                        return 0;
                    }
                    return eq.bonusA;
                }
                return extractBits (bitsA, bitsB, 28, 2);
            case 4:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 1);
                    if (eq == null)
                    {
                        return 0;
                    }
                    return eq.upgradeCount;
                }
                return extractBits (bitsA, bitsB, 23, 5);
            case 5:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 2);
                    if (eq == null)
                    {
                        return 0;
                    }
                    return eq.bonusA;
                }
                return extractBits (bitsA, bitsB, 21, 2);
            case 6:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 2);
                    if (eq == null)
                    {
                        // An empty slot returns the base 250, the same value the packed path gives
                        // for a zero offset. For example, bits 16-20 equal to 3 in bitsA and 0 in
                        // bitsB read as 253.
                        return 250;
                    }
                    return eq.upgradeCount;
                }
                return extractBits (bitsA, bitsB, 16, 5) + 250;
            case 7:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 4);
                    // The item in slot 4 only counts when its category is 11; otherwise the raw
                    // reads give 0 and the base 500.
                    if (eq != null && eq.category == 11)
                    {
                        return eq.bonusA;
                    }
                    return 0;
                }
                return extractBits (bitsA, bitsB, 14, 2);
            case 8:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 4);
                    if (eq != null && eq.category == 11)
                    {
                        return eq.upgradeCount;
                    }
                    return 500;
                }
                return extractBits (bitsA, bitsB, 11, 3) + 500;
            case 9:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 3);
                    if (eq == null)
                    {
                        return 0;
                    }
                    return eq.bonusA;
                }
                return extractBits (bitsA, bitsB, 9, 2);
            case 10:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 3);
                    if (eq == null)
                    {
                        return 750;
                    }
                    return eq.upgradeCount;
                }
                return extractBits (bitsA, bitsB, 1, 8) + 750;
            case 12:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 3);
                    if (eq == null)
                    {
                        return 0;
                    }
                    // Field 12 is a single flag, set when the item's colorRed is at least 7.
                    if (eq.colorRed >= 7)
                    {
                        return 1;
                    }
                    return 0;
                }
                return extractBits (bitsA, bitsB, 0, 1);
            case 13:
                // In raw mode fields 13 and 14 rerun computeStats on every call and read its third
                // word.
                packed = raw ? this.getComputedExtra() : this.packedStats;
                return (packed >> 6) & 3;
            case 14:
                packed = raw ? this.getComputedExtra() : this.packedStats;
                return packed & 63;
            case 15:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 0);
                    if (eq == null)
                    {
                        return 0;
                    }
                    return eq.bonusA;
                }
                // Fields 15-18 take no high bits from bitsB, so their range is their bit width
                // plus the base, e.g. field 16 spans 1250..1313.
                return (this.packedStats >> 14) & 3;
            case 16:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 0);
                    if (eq == null)
                    {
                        return 1250;
                    }
                    return eq.upgradeCount;
                }
                return ((this.packedStats >> 8) & 63) + 1250;
            case 17:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 16);
                    if (eq == null)
                    {
                        return 0;
                    }
                    return eq.bonusA;
                }
                return (this.packedStats >> 22) & 3;
            case 18:
                if (raw)
                {
                    eq = attributes.getItemSlot ((short) 16);
                    if (eq == null)
                    {
                        return 1314;
                    }
                    return eq.upgradeCount;
                }
                return ((this.packedStats >> 16) & 63) + 1314;
            default:
                return -1;
        }
    }
    
    // Splits an override word and the item's upgrade word into per-field values
    public static int[] unpackOverride (int packed, Equipment eq)
    {
        int upgrade = eq.upgradeCount;
        int[] values = new int[20];
        // Each field takes its low bits from packed and the same bit positions of upgradeCount
        // shifted above them. For field 4, packed bits 23-27 equal to 2 and upgrade bits equal to
        // 1 give 2 | (1 << 5) = 34.
        values[2] = packed >> 30 & 3;
        values[2] |= (upgrade >> 30 & 3) << 2;
        values[3] = packed >> 28 & 3;
        values[3] |= (upgrade >> 28 & 3) << 2;
        values[4] = packed >> 23 & 31;
        values[4] |= (upgrade >> 23 & 31) << 5;
        values[5] = packed >> 21 & 3;
        values[5] |= (upgrade >> 21 & 3) << 2;
        values[6] = packed >> 16 & 31;
        values[6] |= (upgrade >> 16 & 31) << 5;
        values[15] = packed >> 14 & 3;
        values[15] |= (upgrade >> 14 & 3) << 2;
        values[16] = packed >> 9 & 31;
        values[16] |= (upgrade >> 9 & 31) << 5;
        values[17] = packed >> 7 & 3;
        values[17] |= (upgrade >> 7 & 3) << 2;
        values[18] = packed >> 1 & 63;
        values[18] |= (upgrade >> 1 & 63) << 6;
        // Field 12 has no high part. Indices 7-10, 13 and 14 stay 0, which mergeField treats as no
        // override.
        values[12] = packed & 1;
        return values;
    }
    
    private int[] computeStats()
    {
        // Temporary and summoned units keep only bitsA and report zero for the other two words;
        // ids accepted by Game.isValidId return the stored words unchanged.
        if (!this.isTemporary() && !this.isSummoned())
        {
            if (Game.isValidId(this.typeId))
            {
                return new int[] {this.bitsA, this.bitsB, this.packedStats};
            }
            // Indices match getStat field numbers. Upgrade counts are stored as offsets from the
            // bases 250, 500, 750, 1250 and 1314 so they fit the packed widths; slot 1 has no
            // base.
            int[] current = new int[20];
            current[2] = this.getLinkType() & 3;
            if (attributes != null)
            {
                Equipment eq = attributes.getItemSlot ((short) 1);
                if (eq != null)
                {
                    current[3] = eq.bonusA;
                    current[4] = eq.upgradeCount;
                }
                eq = attributes.getItemSlot ((short) 2);
                if (eq != null)
                {
                    current[5] = eq.bonusA;
                    current[6] = eq.upgradeCount - 250;
                }
                eq = attributes.getItemSlot ((short) 4);
                if (eq != null && eq.category == 11)
                {
                    current[7] = eq.bonusA;
                    current[8] = eq.upgradeCount - 500;
                }
                eq = attributes.getItemSlot ((short) 3);
                if (eq != null)
                {
                    current[9] = eq.bonusA;
                    current[10] = eq.upgradeCount - 750;
                    current[12] = eq.colorRed >= 7 ? 1 : 0;
                }
                // Slot 14 supplies fields 13 and 14, which end up in the third word.
                eq = attributes.getItemSlot ((short) 14);
                if (eq != null)
                {
                    current[13] = eq.bonusA;
                    current[14] = eq.upgradeCount;
                }
                eq = attributes.getItemSlot ((short) 0);
                if (eq != null)
                {
                    int offset = eq.upgradeCount - 1250;
                    // Only the offsets for fields 16 and 18 are clamped to 0; a slot 0 upgrade of
                    // 1200 becomes 0, not -50.
                    if (offset < 0)
                    {
                        offset = 0;
                    }
                    current[15] = eq.bonusA;
                    current[16] = offset;
                }
                eq = attributes.getItemSlot ((short) 16);
                if (eq != null)
                {
                    int offset = eq.upgradeCount - 1314;
                    if (offset < 0)
                    {
                        offset = 0;
                    }
                    current[17] = eq.bonusA;
                    current[18] = offset;
                }
            }
            // Stays all zeros without a slot 15 item, so every mergeField call then uses the item
            // values in current.
            int[] override = new int[20];
            if (attributes != null)
            {
                Equipment overrideItem = attributes.getItemSlot ((short) 15);
                if (overrideItem != null)
                {
                    // The override word is rebuilt from two 16-bit halves; attrValueB is masked so
                    // a negative low half cannot spill sign bits into the high half.
                    override = unpackOverride (overrideItem.attrValueA << 16 & ~0xffff | overrideItem.attrValueB & 0xffff, overrideItem);
                }
            }
            // pair[0] becomes the bitsA word and pair[1] the bitsB word, laid out as extractBits
            // reads them. A combined field 2 value of 9 puts 1 in bits 30-31 of pair[0] and 2 in
            // pair[1], which extractBits joins back into 9.
            int[] pair = new int[] {0, 0};
            pair = mergeField (pair, current, override, 2, -1, 30, 0, 3, 0, 2, 0);
            pair = mergeField (pair, current, override, 4, 3, 23, 28, 31, 3, 5, 2);
            pair = mergeField (pair, current, override, 6, 5, 16, 21, 31, 3, 5, 2);
            // Field 8 uses 3 bits at 11 and field 7 uses 2 bits at 14, with the high parts shifted
            // by 3 and 2.
            pair = mergeField (pair, current, override, 8, 7, 11, 14, 7, 3, 3, 2);
            // Field 10 takes eight bits at shift 1, so its high part starts at bit 8 of the value;
            // field 9 sits at 9.
            pair = mergeField (pair, current, override, 10, 9, 1, 9, 255, 3, 8, 2);
            pair = mergeField (pair, current, override, 12, -1, 0, 0, 1, 0, 1, 0);
            // Only extraPair[0] is kept, so the third word holds the low parts of fields 13-18 at
            // the positions getStat reads from packedStats.
            int[] extraPair = new int[] {0, 0};
            extraPair = mergeField (extraPair, current, override, 16, 15, 8, 14, 63, 3, 6, 2);
            extraPair = mergeField (extraPair, current, override, 18, 17, 16, 22, 63, 3, 6, 2);
            extraPair = mergeField (extraPair, current, override, 14, 13, 0, 6, 63, 3, 6, 2);
            return new int[] {pair[0], pair[1], extraPair[0]};
        }
        return new int[] {this.bitsA, 0, 0};
    }
    
    // Packs a primary and a secondary value into result; override values win when the primary override is set
    private static int[] mergeField (int[] result, int[] current, int[] override, int primaryIndex, int secondaryIndex,
            int primaryShift, int secondaryShift, int primaryMask, int secondaryMask, int primaryHighShift,
            int secondaryHighShift)
    {
        // Any array that is null or too short, or an index of 20 or more, leaves result unchanged.
        if (result == null || result.length < 2)
        {
            return result;
        }
        if (current == null || current.length < 20)
        {
            return result;
        }
        if (override == null || override.length < 20)
        {
            return result;
        }
        if (primaryIndex >= 20 || secondaryIndex >= 20)
        {
            return result;
        }
        // Stays 0 when primaryIndex is -1; every call here passes -1 for both indices in that
        // case.
        int primaryOverride = 0;
        if (primaryIndex >= 0)
        {
            primaryOverride = override[primaryIndex];
            // Zero or negative counts as no override.
            int value = primaryOverride > 0 ? primaryOverride : current[primaryIndex];
            // The masked low part goes to result[0] and the bits above the high shift to
            // result[1], both at the same shift. With value 34, mask 31 and high shift 5, 2 lands
            // in result[0] and 1 in result[1]. Fields are ORed in, so result must start at zero
            // and fields must not overlap.
            result[0] |= (value & primaryMask) << primaryShift;
            result[1] |= (value >> primaryHighShift & primaryMask) << primaryShift;
        }
        if (secondaryIndex >= 0)
        {
            // The secondary field follows the primary's choice, so both come from the override
            // item even when its secondary value is 0.
            int value = primaryOverride > 0 ? override[secondaryIndex] : current[secondaryIndex];
            result[0] |= (value & secondaryMask) << secondaryShift;
            result[1] |= (value >> secondaryHighShift & secondaryMask) << secondaryShift;
        }
        return result;
    }
    
    public final int getComputedExtra()
    {
        // computeStats returns three elements on every path; for temporary or summoned units the
        // third is 0.
        int[] result = this.computeStats();
        if (result.length < 3)
        {
            return 0;
        }
        return result[2];
    }
    
    public final int[] getComputedPair()
    {
        // Temporary and summoned units get {bitsA, 0}.
        int[] result = this.computeStats();
        if (result.length < 1)
        {
            return new int[] {0, 0};
        }
        return new int[] {result[0], result[1]};
    }
    
    public final boolean isTemporary()
    {
        if (kind == 1)
        {
            return true;
        }
        if (kind == 0)
        {
            return true;
        }
        return false;
    }
    
    public static String describeFlags (int flags)
    {
        StringBuffer buf = new StringBuffer();
        // Only bits 3 to 15 are named, and bits past the end of FLAG_NAMES are skipped. Names are
        // joined with ", ", e.g. 0x18 lists the names for bits 3 and 4, and no set bits give an
        // empty string.
        for (int bit = 3; bit <= 15; bit++)
        {
            if ((flags >> bit & 1) != 0)
            {
                if (bit < Strings.FLAG_NAMES.length)
                {
                    if (buf.length() != 0)
                    {
                        buf.append(", ");
                    }
                    buf.append(Strings.text(Strings.FLAG_NAMES[bit]));
                }
            }
        }
        return buf.toString();
    }
    
    public final void applyStats (int[] stats)
    {
        // stats needs at least two elements.
        this.bitsA = stats[0];
        this.bitsB = stats[1];
        // The link type is derived again from the new words; setLinkType keeps only the low two
        // bits, so a combined value of 9 stores 1.
        this.setLinkType ((byte) this.getStat ((byte) 2, false));
    }
    
    public final void refreshSprite()
    {
        this.sprite = this.createSprite (false);
        // Facing is applied again so that the new sprite shows that facing's sequence.
        this.applyFacing (this.facing);
    }
    
    public final void unpackFlags (byte flags)
    {
        // Flags 0xA5 give lift 1, category 2 and variant 5; the & 1 after the shift keeps the sign
        // of a negative byte out of lift.
        lift = (byte) ((flags >> 7) & 1);
        category = (byte) ((flags >> 4) & 7);
        variant = (byte) (flags & 15);
    }
    
    public final void setPosition (byte col, byte r)
    {
        this.column = col;
        this.row = r;
        // At 24 pixels per cell, column 3 gives pixelX 72.
        this.pixelX = (short) (this.column * 24);
        this.pixelY = (short) (this.row * 24);
        this.syncPartnerPosition();
    }
    
    public final void syncPartnerPosition()
    {
        if (!this.hasPartner())
        {
            return;
        }
        // The partner stands one column to the left, or to the right when this unit is at column 0
        // or less. Column 5 puts it at 4 with pixelX 96; it always shares the row.
        if (this.column <= 0)
        {
            this.partner.column = (byte) (this.column + 1);
        }
        else
        {
            this.partner.column = (byte) (this.column - 1);
        }
        this.partner.pixelX = (short) (this.partner.column * 24);
        this.partner.row = this.row;
        this.partner.pixelY = this.pixelY;
    }

    // syncPartnerPosition under the name Game.syncActors calls (after a partner is attached)
    public final void refreshAppearance()
    {
        this.syncPartnerPosition();
    }
    
    public final SpriteAnimation createSprite (boolean selectBattle)
    {
        SpriteAnimation result = null;
        // Returns null while Clock.isReady() is true; otherwise the sprite is built from lift,
        // category and the link type bits.
        if (Clock.isReady())
        {
            return null;
        }
        byte charIndex = this.lift;
        byte animState = this.category;
        byte direction = (byte) (this.packedFlags & 3);
        result = this.buildSprite (charIndex, animState, direction, selectBattle);
        return result;
    }
    
    public final void clearMode()
    {
        // The pending mode needs two calls to clear: the first moves 1 to 2, and the second resets
        // 2 to 0 after selecting sequence 0 for facings 0-3.
        byte val = (byte) ((this.packedFlags >> 5) & 3);
        if (val != 0)
        {
            if (val == 1)
            {
                this.setMode ((byte) 2);
            }
            else
            {
                if (val == 2)
                {
                    switch (this.facing)
                    {
                        case 0:
                        case 1:
                        case 2:
                            if (this.sprite != null)
                            {
                                this.sprite.selectSequenceById (0);
                            }
                            break;
                        case 3:
                            if (this.sprite != null)
                            {
                                this.sprite.selectSequenceById (0);
                            }
                            break;
                        default:
                    }
                    this.setMode ((byte) 0);
                }
            }
        }
        if (this.hasPartner())
        {
            // Runs on every call, whatever the mode was, so the partner's mode steps along with
            // this unit's.
            this.partner.clearMode();
        }
    }
    
    public final void changeFacing (byte dir)
    {
        // A real change applies the new facing; other than summoned units (kind 4), units stop
        // there. Summoned units, and any unit already facing dir, get sequence 2 for dirs 0-3.
        if (this.facing != dir)
        {
            this.applyFacing (dir);
            if (this.kind != 4)
            {
                return;
            }
        }
        if (this.sprite == null)
        {
            return;
        }
        switch (dir)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                this.sprite.selectSequenceById (2);
                break;
            default:
        }
    }
    
    public final void applyFacing (byte dir)
    {
        boolean found = false;
        // While Clock.isReady() is true even the facing field is left unchanged; without a sprite
        // the facing is still stored.
        if (Clock.isReady())
        {
            return;
        }
        this.facing = dir;
        if (this.sprite == null)
        {
            return;
        }
        switch (dir)
        {
            // Facings 0 and 1 try sequence 0 and then 4, highlighted for 0 and not for 1. Facings
            // 2 and 3 select sequence 0 and leave the highlight as it was.
            case 0:
                found = this.sprite.selectSequenceById (0);
                if (found)
                {
                    this.sprite.setHighlighted (true);
                    return;
                }
                found = this.sprite.selectSequenceById (4);
                if (found)
                {
                    this.sprite.setHighlighted (true);
                }
                break;
            case 1:
                found = this.sprite.selectSequenceById (0);
                if (found)
                {
                    this.sprite.setHighlighted (false);
                    return;
                }
                found = this.sprite.selectSequenceById (4);
                if (found)
                {
                    this.sprite.setHighlighted (false);
                    return;
                }
                break;
            case 2:
                this.sprite.selectSequenceById (0);
                return;
            case 3:
                this.sprite.selectSequenceById (0);
                return;
            default:
        }
    }
    
    public final SpriteAnimation buildSprite (int charId, int animId, int direction, boolean flag)
    {
        SpriteAnimation result = null;
        // Every value comes from the packed words, never from items, so the words must be current
        // before a sprite is built.
        int upgrade1 = this.getStat ((byte) 4, false);
        int bonus1 = this.getStat ((byte) 3, false);
        int upgrade2 = this.getStat ((byte) 6, false);
        int bonus2 = this.getStat ((byte) 5, false);
        int upgrade4 = this.getStat ((byte) 8, false);
        int bonus4 = this.getStat ((byte) 7, false);
        int upgrade3 = this.getStat ((byte) 10, false);
        int bonus3 = this.getStat ((byte) 9, false);
        int upgrade0 = this.getStat ((byte) 16, false);
        int bonus0 = this.getStat ((byte) 15, false);
        int upgrade16 = this.getStat ((byte) 18, false);
        int bonus16 = this.getStat ((byte) 17, false);
        int primaryFlag = this.getStat ((byte) 12, false);
        int colorIndex = 0;
        // The color index is read only for the local player, or when the game flag 0x20000000 is
        // clear; otherwise it stays 0 and the flagged factory is used.
        if (this.isPlayerUnit() || !Game.hasFlag (0x20000000))
        {
            colorIndex = this.getStat ((byte) 14, false);
        }
        int accessory = this.getStat ((byte) 13, false);
        // This path also passes the slot 4 fields 7 and 8, and sets a badge level only when flag
        // is false. The other path drops those fields, adds color and accessory, and always sets
        // the badge.
        if (flag || colorIndex <= 0)
        {
            result = SpriteAnimation.createSpriteWithFlag (charId, animId, direction, upgrade1, upgrade2, upgrade4, upgrade3, upgrade0, upgrade16, bonus1, bonus2, bonus4, bonus3, bonus0, bonus16, primaryFlag, flag);
            if (result == null)
            {
                return null;
            }
            if (!flag)
            {
                result.setBadgeLevel (this.sortKey);
            }
        }
        else
        {
            result = SpriteAnimation.createSpriteSimple (charId, animId, direction, upgrade1, upgrade2, upgrade3, upgrade0, upgrade16, bonus1, bonus2, bonus3, bonus0, bonus16, primaryFlag, colorIndex, accessory);
            if (result == null)
            {
                return null;
            }
            result.setBadgeLevel (this.sortKey);
        }
        return result;
    }
    
    public final SpriteAnimation buildSpriteFromPos (boolean flag)
    {
        // Uses bits 0-7 and 8-15 of bitsA as its two indices.
        SpriteAnimation result = SpriteAnimation.createCharacterSprite (this.getLowByteA(), this.getHighByteA(), flag);
        return result;
    }
    
    public static byte countPrimarySlots()
    {
        // A nibble of -1 counts every non-null entry.
        return countSlots (primarySlots, (byte) - 1);
    }
    
    public static byte countSecondarySlots()
    {
        return countSlots (secondarySlots, (byte) - 1);
    }
    
    public static byte countSlots (AttributeFormatter[] arr, byte nibble)
    {
        byte count = 0;
        if (arr == null)
        {
            return 0;
        }
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] != null)
            {
                // A null array counts as 0; otherwise only entries whose kind equals nibble are
                // counted.
                if (nibble == (byte) - 1 || arr[i].kind == nibble)
                {
                    count++;
                }
            }
        }
        return count;
    }
    
    public static boolean releasePrimarySlot (int slotId, boolean useCustomRange)
    {
        int startIdx = 0;
        if (primarySlots == null)
        {
            return false;
        }
        if (useCustomRange)
        {
            // Searches 0-27, or just the alternate range 23-27, and clears only the first entry
            // holding slotId.
            startIdx = 23;
        }
        for (int i = startIdx; i <= 27 && i < primarySlots.length; i++)
        {
            if (primarySlots[i] != null && primarySlots[i].index == slotId)
            {
                primarySlots[i] = null;
                return true;
            }
        }
        return false;
    }
    
    public static boolean releaseSecondarySlot (int slotId)
    {
        if (secondarySlots == null)
        {
            return false;
        }
        for (int i = 0; i < secondarySlots.length; i++)
        {
            // Clears the first entry holding slotId and reports whether one was found.
            if (secondarySlots[i] != null && secondarySlots[i].index == slotId)
            {
                secondarySlots[i] = null;
                return true;
            }
        }
        return false;
    }
    
    public final void copyDisplayFrom (Unit source)
    {
        if (source == null)
        {
            return;
        }
        this.title = source.title;
        this.description = source.description;
        this.tag = source.tag;
        this.note = source.note;
        this.tier = source.tier;
        this.level = source.level;
        // The local player keeps its own facing; others take the source's facing through
        // applyFacing.
        if (this != Game.localPlayer)
        {
            this.applyFacing (source.facing);
        }
    }
    
    public final void copyStateFrom (Unit source)
    {
        if (source == null)
        {
            return;
        }
        // Goes through setPosition so the pixel position and the partner follow. Only the link
        // type bits of the source's flags are copied, not size or mode, and the sprite is not
        // rebuilt.
        this.setPosition (source.column, source.row);
        this.lift = source.lift;
        this.category = source.category;
        this.variant = source.variant;
        this.bitsA = source.bitsA;
        this.bitsB = source.bitsB;
        this.packedStats = source.packedStats;
        this.setLinkType ((byte) (source.packedFlags & 3));
        this.stamp = source.stamp;
        this.flagMask = source.flagMask;
        this.extra = source.extra;
        this.phase = source.phase;
        this.subState = source.subState;
        this.sortKey = source.sortKey;
        this.weight = source.weight;
        this.rank = source.rank;
    }
    
    // sections bit 0: position and stats, bit 1: display texts
    public static Unit read (DataInputStream stream, byte sections) throws IOException
    {
        if (stream == null)
        {
            return null;
        }
        // An id of zero or less yields null after only these four bytes have been read; the caller
        // handles the rest of that record.
        int id = stream.readInt();
        if (id <= 0)
        {
            return null;
        }
        Unit unit = new Unit();
        unit.typeId = id;
        unit.kind = 2;
        // Section 1 order: stamp int, column and row bytes, bitsA, bitsB and packedStats ints,
        // flags, phase and subState bytes, flagMask and extra ints, sortKey byte, one unused byte,
        // rank byte.
        if ((sections & 1) != 0)
        {
            unit.stamp = stream.readInt();
            // A new unit has no partner yet, so setPosition only sets its own cell and pixels.
            unit.setPosition (stream.readByte(), stream.readByte());
            int bitsA = stream.readInt();
            int bitsB = stream.readInt();
            int packedStats = stream.readInt();
            byte flags = stream.readByte();
            byte phase = stream.readByte();
            byte subState = stream.readByte();
            int flagMask = stream.readInt();
            unit.extra = stream.readInt();
            byte sortKey = stream.readByte();
            // Read and discarded to keep later fields aligned.
            stream.readByte();
            byte rank = stream.readByte();
            unit.unpackFlags (flags);
            unit.packedStats = packedStats;
            unit.bitsA = bitsA;
            unit.bitsB = bitsB;
            // Must follow the assignment of bitsA and bitsB, because the link type is taken from
            // field 2 of those words.
            unit.setLinkType ((byte) unit.getStat ((byte) 2, false));
            unit.phase = phase;
            unit.subState = subState;
            unit.flagMask = flagMask;
            if (unit.flagMask == 0)
            {
                // A zero mask from the stream is replaced by this fixed default.
                unit.flagMask = 4524361;
            }
            unit.sortKey = sortKey;
            unit.rank = rank;
        }
        if ((sections & 2) != 0)
        {
            // Section 2 order: title UTF, description UTF, level byte, tag int, note UTF, tier
            // byte, facing byte. Facing is stored directly because no sprite exists yet.
            unit.title = stream.readUTF();
            unit.description = stream.readUTF();
            unit.level = stream.readByte();
            unit.tag = stream.readInt();
            unit.note = stream.readUTF();
            unit.tier = stream.readByte();
            unit.facing = stream.readByte();
        }
        return unit;
    }
    
    public final boolean isRuleEnabled()
    {
        if ((this.rules & 1) == 1)
        {
            return true;
        }
        return false;
    }
    
    public final boolean hasFlag (int flag)
    {
        if ((this.flagMask & flag) != 0)
        {
            return true;
        }
        return false;
    }
    
    public static byte highNibble (byte value)
    {
        // Masks with 255 before shifting so that a negative byte gives 0..15: (byte) 0xF3 yields
        // 15, not -1.
        return (byte) ((value & 255) >> 4);
    }
    
    public static byte lowNibble (byte value)
    {
        return (byte) (value & 15);
    }
    
    // Returns the index holding slotId, else the first free index, -1 if none, -3 on missing data
    public static int findSlot (Unit u, int slotId, boolean useAltRange)
    {
        int startIdx = 0;
        int endIdx = 0;
        int emptyIdx = -1;
        AttributeFormatter[] targetArr = null;
        // Summoned units search all of secondarySlots and have no alternate range (-1); others
        // search primarySlots 0-22, or 23-27 with useAltRange. A missing array gives -3, and the
        // end index is clamped to the array length.
        if (u == null)
        {
            return -3;
        }
        if (u.isSummoned())
        {
            if (useAltRange)
            {
                return -1;
            }
            targetArr = secondarySlots;
            if (secondarySlots != null)
            {
                endIdx = secondarySlots.length - 1;
            }
        }
        else
        {
            targetArr = primarySlots;
            endIdx = 22;
        }
        if (targetArr == null)
        {
            return -3;
        }
        if (useAltRange)
        {
            startIdx = 23;
            endIdx = 27;
        }
        if (endIdx >= targetArr.length)
        {
            endIdx = targetArr.length - 1;
        }
        // A match anywhere in range wins over an earlier free entry: with index 0 empty and index
        // 1 holding slotId, the result is 1.
        for (int i = startIdx; i <= endIdx; i++)
        {
            AttributeFormatter checkSlot = targetArr[i];
            if (checkSlot == null)
            {
                if (emptyIdx == -1)
                {
                    emptyIdx = i;
                }
            }
            else if (checkSlot.index == slotId)
            {
                return i;
            }
        }
        return emptyIdx;
    }
    
    public final void markDead (boolean dropItems)
    {
        // Overwrites the character index with the 99 marker that isDead tests.
        this.lift = 99;
    }
    
    public final boolean isDead()
    {
        if (this.lift == 99)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isDeadOrFocused()
    {
        if (this.isDead())
        {
            return true;
        }
        // The local player and its partner also count, even while alive.
        if (this.isPlayerUnit() || this.isPlayerPartner())
        {
            return true;
        }
        return false;
    }
    
    public final boolean isPlayerUnit()
    {
        if (this == Game.localPlayer)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isPlayerPartner()
    {
        Unit playerPartner = null;
        // Without a local player the comparison is against null, which no unit equals.
        if (Game.localPlayer != null)
        {
            playerPartner = Game.localPlayer.partner;
        }
        if (this == playerPartner)
        {
            return true;
        }
        return false;
    }
    
    public boolean setAttribute (byte field, int value)
    {
        // Codes 32, 113, 30 and 116 set flagMask, extra, phase and subState; phase and subState
        // are cut to a byte. Any other code changes nothing and returns false.
        switch (field)
        {
            case 32:
                this.flagMask = value;
                break;
            case 113:
                this.extra = value;
                break;
            case 30:
                this.phase = (byte) value;
                break;
            case 116:
                this.subState = (byte) value;
                break;
            default:
                return false;
        }
        return true;
    }
    
    public final boolean isSummoned()
    {
        if (kind == 4)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isSpecial()
    {
        // The same test computeStats uses to return the stored words unchanged.
        return Game.isValidId(this.typeId);
    }
    
    public static boolean matchesPrimary (AttributeFormatter slot)
    {
        if (slot == null)
        {
            return false;
        }
        if (secondarySlots == null || secondarySlots.length < 1)
        {
            return false;
        }
        // Compares only against the index of the first secondary entry.
        if (secondarySlots[0] != null && slot.index == secondarySlots[0].index)
        {
            return true;
        }
        return false;
    }
    
    public static SpriteAnimation createSpriteFor (Unit u)
    {
        if (u == null)
        {
            return null;
        }
        Equipment secondAttr = null;
        boolean flag = true;
        // An empty slot 14 selects the flagged sprite path without a badge; a filled one selects
        // the normal path.
        secondAttr = u.getSecondAttr();
        if (secondAttr != null)
        {
            flag = false;
        }
        return u.createSprite (flag);
    }
    
    public static boolean isInSecondaryBank (AttributeFormatter slot)
    {
        int lastSlotIdx = 0;
        if (slot == null)
        {
            return false;
        }
        if (primarySlots == null || primarySlots.length < 1)
        {
            return false;
        }
        // Keeps the last primary entry sharing slot's index; it is in the bank when that entry
        // sits in 23-27. No match leaves 0, which gives false.
        for (int i = 0; i < primarySlots.length; i++)
        {
            if (primarySlots[i] != null && slot.index == primarySlots[i].index)
            {
                lastSlotIdx = i;
            }
        }
        if (lastSlotIdx >= 23 && lastSlotIdx < 28)
        {
            return true;
        }
        return false;
    }
}
