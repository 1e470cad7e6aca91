/*
 * Holds one attribute or skill definition as public fields: two effect slots (id, value, bit-index
 * param), an action, a direction, a duration, four stats and a group. Its methods read those
 * fields without changing them. They sum slot values by effect id, check an action id against the
 * action's allowed list, and scale stats by level and group match. buildEffects passes each
 * nonzero slot to createEffects (one hero) or createEffectsFor (user and target) and collects the
 * non-null Effects into a Vector; copy is the only method that writes fields, and it writes them
 * on a new instance. describe builds the text in a fixed order: header, power, action, direction,
 * appendEffectText for both slots, then duration.
 */
package unnamed;

import java.util.Vector;

public final class AttributeFormatter {
    /**
     * Filled once in the static block: a blank entry at index 0, then text ids 274, 275 and 276 at
     * indexes 1 to 3.
     */
    public static final String[] labels;

    public int index;
    /**
     * Used by computeScaled as both the divisor of baseValue and the level count, and shown in the
     * describe header.
     */
    public byte level;
    /**
     * describe branches on it: kind 1 hides the power and action lines, and kinds 2 and 3 add a
     * direction line.
     */
    public byte kind;
    public String name;               // display name
    public String description;
    private byte tier;
    public byte mode;
    /**
     * Compared by matchesGroup with the hero's variant; values 7, 8 and 9 are instead matched
     * against a variant derived from a summoned hero's weapon type.
     */
    public byte group;
    public byte flag;
    public byte priority;
    public byte cooldown;
    public byte target;
    /**
     * Read by getCategory, isAllowedFor and actionName; several ids come in pairs that share one
     * allowed list (13/29, 15/30, 18/31 and so on).
     */
    public byte action;
    /**
     * Passed as the turn count to every Effect built from either slot; effect ids 62 and 69 to 71
     * produce nothing unless it is positive.
     */
    public byte duration;
    /**
     * Looked up by directionName; for kind 2, a value whose last decimal digit is 1 to 4 switches
     * describe to its scatter wording.
     */
    public byte direction;
    public short baseValue;
    public short power;
    /**
     * A slot with effect id 0 is skipped by buildEffects; appendEffectText skips any id of 0 or
     * below. The matching param is a bit index turned into the mask 1 << param, and a negative
     * param means no mask.
     */
    public byte primaryEffect;
    public short primaryValue;
    public byte primaryParam;
    public byte secondaryEffect;
    public short secondaryValue;
    public byte secondaryParam;
    /**
     * Together with baseValue these make the four entries getStats returns.
     */
    public int statB;
    public int statC;
    public int statD;
    public byte spare;
    // Character level a skill needs (SkillBook shows it when above 0); no reader fills it
    public byte requiredLevel;
    /**
     * Starts false and is carried over by copy.
     */
    public boolean enabled = false;

    /**
     * Shared instance with every field at its default value, created after labels in the static
     * block.
     */
    public static final AttributeFormatter EMPTY;

    static {
        // Runs on the first use of the class, so Strings.get is called at that moment.
        labels = new String[]{"", Strings.get(274), Strings.get(275), Strings.get(276)};
        EMPTY = new AttributeFormatter();
    }

    /** Sums the values of effect type 60 in both slots. */
    public final int getFlatBonus() {
        // Both slots can carry the same id, so both are added: primary 60/15 and secondary 60/5
        // give 20.
        int total = 0;
        if (this.primaryEffect == 60)
            total += this.primaryValue;
        if (this.secondaryEffect == 60)
            total += this.secondaryValue;
        return total;
    }

    /** Sums the slot values whose effect type belongs to the given stat type (56, 57, 72, 73); 0 for any other type. */
    public final int getBonusFor(byte statType) {
        int total = 0;
        // Maps the stat type to the effect id whose values count toward it: 56 uses 61 (the same
        // id getCritBonus sums), 57 uses 71, 72 uses 69 and 73 uses 70. For example, statType 72
        // with slots 69/8 and 70/4 gives 8.
        switch (statType) {
            case 56:
                if (this.primaryEffect == 61)
                    total += this.primaryValue;
                if (this.secondaryEffect == 61)
                    total += this.secondaryValue;
                break;
            
            case 57:
                if (this.primaryEffect == 71)
                    total += this.primaryValue;
                if (this.secondaryEffect == 71)
                    total += this.secondaryValue;
                break;
                
            case 72:
                if (this.primaryEffect == 69)
                    total += this.primaryValue;
                if (this.secondaryEffect == 69)
                    total += this.secondaryValue;
                break;
                
            case 73:
                if (this.primaryEffect == 70)
                    total += this.primaryValue;
                if (this.secondaryEffect == 70)
                    total += this.secondaryValue;
                break;
                
            default:
                break;
        }
        return total;
    }

    /** Sums the values of effect type 61 in both slots. */
    public final int getCritBonus() {
        int total = 0;
        if (this.primaryEffect == 61)
            total += this.primaryValue;
        if (this.secondaryEffect == 61)
            total += this.secondaryValue;
        return total;
    }

    /** Maps the action byte to a category. Actions below 5 are returned as they are. */
    public final byte getCategory() {
        // Checks run in order. Action 3 returns 3, and so does any negative action. Action 6
        // returns 5, action 30 returns 5, and action 24 or 28 returns 2.
        if (action < 5)
            return action;
        if (action == 5 || action == 6)
            return 5;
        // Ids 27 and 29 to 36 fall into category 5 like 5 and 6; 28 is left out here and lands in
        // category 2 below.
        if (action == 27 || action == 29 || action == 30 || action == 31
            || action == 32 || action == 33 || action == 34 || action == 35
            || action == 36) {
            return 5;
        }
        if ((action >= 22 && action <= 25) || action == 28)
            return 2;
        // Every other action, such as 13, 21 or 26, falls into category 1.
        return 1;
    }

    /**
     * Checks whether this attribute applies to the given action id.
     * Actions without a list of allowed ids accept every id.
     */
    public final boolean isAllowedFor(int actionId) {
        byte[] allowed = null;
        // Paired action ids share one allowed list, so 13 and 29 both accept only 12, 14 and 13.
        switch (this.action) {
            case 1:
                allowed = new byte[]{12, 14, 13, 15, 17, 16, 18, 20, 19, 21, 36, 0};
                break;
            case 2:
                allowed = new byte[]{23, 22, 25, 36};
                break;
            case 13:
            case 29: allowed = new byte[]{12, 14, 13}; break;
            case 15:
            case 30: allowed = new byte[]{15, 17, 16}; break;
            case 18:
            case 31: allowed = new byte[]{18, 20, 19}; break;
            case 21:
            case 32: allowed = new byte[]{21}; break;
            case 22:
            case 33: allowed = new byte[]{22}; break;
            case 23:
            case 34: allowed = new byte[]{23}; break;
            case 25:
            case 35: allowed = new byte[]{25}; break;
            case 26:
            case 36: allowed = new byte[]{0}; break;
            case 27:
            case 28: allowed = new byte[]{36}; break;
            default:
                // Actions without a list, such as 3, 5 or any id above 36, accept every actionId.
                return true;
        }
        if (allowed == null)
            return true;
        // Linear scan of the chosen list; the byte entries widen to int for the compare. Action 2
        // with actionId 25 returns true; with 24 it returns false.
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i] == actionId)
                return true;
        }
        return false;
    }

    // ────────── Build combat effects ──────────

    /** Builds the effects of both slots for the given user and target. */
    public final Vector buildEffects(Hero user, Hero target) {
        // A null user or target returns null rather than an empty Vector, so callers must tell the
        // two apart.
        if (user == null) return null;
        if (target == null) return null;
        Vector result = new Vector();
        Effect[] effs;
        // The assignment inside the condition lets one test skip both an empty slot (id 0) and a
        // slot for which createEffectsFor returns null. Both slots share this definition's
        // duration and target byte.
        if (this.primaryEffect != 0
            && (effs = createEffectsFor(user, target, primaryEffect, primaryValue,
                    primaryParam, duration, this.target)) != null) {
            // Null entries in the returned array are dropped, so the Vector holds only real
            // Effects.
            for (int i = 0; i < effs.length; i++) {
                if (effs[i] != null)
                    result.addElement(effs[i]);
            }
        }
        // The secondary slot is appended after the primary, so the primary slot's effects always
        // come first.
        if (this.secondaryEffect != 0
            && (effs = createEffectsFor(user, target, secondaryEffect, secondaryValue,
                    secondaryParam, duration, this.target)) != null) {
            for (int i = 0; i < effs.length; i++) {
                if (effs[i] != null)
                    result.addElement(effs[i]);
            }
        }
        return result;
    }

    /** Builds the effects of both slots for a single hero. */
    public final Vector buildEffects(Hero user) {
        // Same flow as the two-hero overload, but through createEffects, which knows a different
        // set of effect ids (51, 65 to 72); any other id adds nothing.
        if (user == null) return null;
        Vector result = new Vector();
        Effect[] effs;
        if (this.primaryEffect != 0
            && (effs = createEffects(user, primaryEffect, primaryValue,
                    primaryParam, duration, this.target)) != null) {
            for (int i = 0; i < effs.length; i++) {
                if (effs[i] != null)
                    result.addElement(effs[i]);
            }
        }
        if (this.secondaryEffect != 0
            && (effs = createEffects(user, secondaryEffect, secondaryValue,
                    secondaryParam, duration, this.target)) != null) {
            for (int i = 0; i < effs.length; i++) {
                if (effs[i] != null)
                    result.addElement(effs[i]);
            }
        }
        return result;
    }


    /** Creates the effects of one slot on the given hero; values above the short range are split into several effects. */
    private static Effect[] createEffects(Hero hero, byte effectId, short power, byte maxId, byte duration, byte i_other) {
        if (hero == null) return null;

        byte durTurns = duration;
        // The effect kind comes from the hero's tier2 field and is the first argument of every
        // Effect built below.
        byte kind = hero.tier2;
        short magnitude = power;
        // The param byte is a bit index: 3 gives mask 8, and any negative value gives mask 0.
        short param = (short)(maxId < 0 ? 0 : 1 << maxId);
        // Status 14 marks a zero or positive magnitude and 10 a negative one; createEffectsFor
        // uses the same rule.
        int effStatus = 10;
        if (magnitude >= 0)
            effStatus = 14;
        Effect eff = null;

        switch (effectId) {
            // Ids 51 and 72 build the same effect type, 33.
            case 51:
            case 72:
                eff = Effect.create(kind, (byte)33, durTurns, magnitude, param, (byte)effStatus, (byte)0);
                break;
            case 65:
                eff = Effect.createTargeted(kind, (byte)0, durTurns, magnitude, param, (byte)effStatus, (byte)0);
                break;
            case 66: {
                // Fallback sign used when the percentage rounds to zero, so a nonzero magnitude
                // never produces a zero change.
                int val = magnitude < 0 ? -1 : 1;
                // A percentage of the hero's stat 2 in int arithmetic: stat 5000 with magnitude 20
                // gives 1000. Stat 40 with magnitude 1 gives 0, which the next line turns into 1;
                // with magnitude -1 it turns into -1.
                int hp = hero.getStat((byte)2) * magnitude / 100;
                if (hp == 0) hp = val;
                // The int can exceed the short range: 100000 splits into [32767, 32767, 32767,
                // 1699], one targeted effect per part.
                short[] parts = splitToShorts(hp);
                Effect[] group = new Effect[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    group[i] = Effect.createTargeted(kind, (byte)0, durTurns, parts[i], param, (byte)effStatus, (byte)0);
                    // Only the first part carries the mask, so the mask is applied once across the
                    // group.
                    param = 0;
                }
                return group;
            }
            case 67:
                eff = Effect.createTargeted(kind, (byte)1, durTurns, magnitude, param, (byte)effStatus, (byte)0);
                break;
            case 68: {
                int val2 = magnitude < 0 ? -1 : 1;
                // Unlike case 66, the percentage of stat 3 is cast straight to short and always
                // yields a single effect.
                short mp = (short)(hero.getStat((byte)3) * magnitude / 100);
                if (mp == 0) mp = (short)val2;
                eff = Effect.createTargeted(kind, (byte)1, durTurns, mp, param, (byte)effStatus, (byte)0);
                break;
            }
            case 69:
                // Ids 69 to 71 need at least one turn; otherwise the slot returns null and
                // buildEffects adds nothing for it.
                if (durTurns <= 0) return null;
                eff = Effect.create(kind, (byte)72, durTurns, magnitude, param, (byte)effStatus, (byte)0);
                break;
            case 70:
                if (durTurns <= 0) return null;
                eff = Effect.create(kind, (byte)73, durTurns, magnitude, param, (byte)effStatus, (byte)0);
                break;
            case 71:
                if (durTurns <= 0) return null;
                eff = Effect.create(kind, (byte)57, durTurns, magnitude, param, (byte)effStatus, (byte)0);
                break;
            default:
                break;
        }
        return eff == null ? null : new Effect[]{eff};
    }

    /** Creates the effects of one slot cast by the user on the target. @return the effects, or null if none apply */
    public static Effect[] createEffectsFor(Hero user, Hero target, byte effectId, short power, byte maxId, byte duration, byte i_other) {
        // The target is checked first; a null user breaks out of the block and also returns null.
        if (target == null) return null;
        // The one-pass loop lets any break jump to the single null return at the end.
        do {
            if (user == null) break;
            byte durTurns = duration;
            byte otherTarget = i_other;
            // The kind comes from the target here, not from the user.
            byte effKind = target.tier2;
            short magnitude = power;
            short mask = (short)(maxId < 0 ? 0 : 1 << maxId);
            int effType = 10;
            if (magnitude >= 0)
                effType = 14;
            Effect eff = null;

            switch (effectId) {
                case 20:
                    // Percentage ids (20, 38, 40, 45, 80) scale the target's own stat: stat 48 of
                    // 300 with magnitude 10 gives 30.
                    eff = Effect.create(effKind, (byte)48, durTurns, (short)(target.getStat((byte)48) * magnitude / 100), mask, (byte)effType, otherTarget);
                    break;
                case 37:
                    eff = Effect.create(effKind, (byte)61, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 38:
                    eff = Effect.create(effKind, (byte)61, durTurns, (short)(target.getStat((byte)61) * magnitude / 100), mask, (byte)effType, otherTarget);
                    break;
                case 39:
                    eff = Effect.create(effKind, (byte)62, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 40:
                    eff = Effect.create(effKind, (byte)62, durTurns, (short)(target.getStat((byte)62) * magnitude / 100), mask, (byte)effType, otherTarget);
                    break;
                case 41:
                    eff = Effect.create(effKind, (byte)48, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 42:
                    eff = Effect.createTargeted(effKind, (byte)0, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 43: {
                    int val;
                    // The percentage of the target's stat 2 is kept in an int so that the split
                    // below can handle values beyond the short range.
                    int scaled = target.getStat((byte)2) * magnitude / 100;
                    // A negative magnitude against a Unit of kind 1 is scaled by rankIndex: rank 1
                    // keeps 80%, rank 2 50%, rank 3 20% and rank 4 nothing. For example, -1000 at
                    // rank 2 becomes -500, and any other rank keeps the full value.
                    if (magnitude < 0 && ((Unit)target).kind == 1) {
                        String dbg = new StringBuffer().append("target=").append(target.rankIndex).append(" target.name=").append(target.title).toString();
                        switch (target.rankIndex) {
                            case 1: val = scaled * 80 / 100; break;
                            case 2: val = scaled * 50 / 100; break;
                            case 3: val = scaled * 20 / 100; break;
                            case 4: val = 0; break;
                            default: val = scaled; break;
                        }
                    } else {
                        val = scaled;
                    }
                    // No zero fallback here as in case 66: a value of 0 yields one effect with a
                    // zero part.
                    short[] parts = splitToShorts(val);
                    Effect[] attackParts = new Effect[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        attackParts[i] = Effect.createTargeted(effKind, (byte)0, durTurns, parts[i], mask, (byte)effType, otherTarget);
                        // As in createEffects, only the first part keeps the mask.
                        mask = 0;
                    }
                    return attackParts;
                }
                case 44:
                    eff = Effect.createTargeted(effKind, (byte)1, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 45:
                    eff = Effect.createTargeted(effKind, (byte)1, durTurns, (short)(target.getStat((byte)3) * magnitude / 100), mask, (byte)effType, otherTarget);
                    break;
                case 46:
                    eff = Effect.create(effKind, (byte)57, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 47:
                    eff = Effect.create(effKind, (byte)58, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 48:
                    eff = Effect.create(effKind, (byte)59, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 49:
                    eff = Effect.create(effKind, (byte)72, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 50:
                    eff = Effect.create(effKind, (byte)73, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 52:
                    eff = Effect.create(effKind, (byte)56, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 53:
                    eff = Effect.create(effKind, (byte)55, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 54:
                    eff = Effect.create(effKind, (byte)49, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 55:
                    eff = Effect.create(effKind, (byte)50, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 56:
                    eff = Effect.create(effKind, (byte)51, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 57:
                    eff = Effect.create(effKind, (byte)54, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 58:
                    eff = Effect.create(effKind, (byte)52, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 59:
                    eff = Effect.create(effKind, (byte)53, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 60:
                // Ids 60 and 61 never become effects here; their values are only summed by
                // getFlatBonus and getCritBonus.
                case 61:
                    break;
                case 62:
                    // Id 62 needs a positive duration. It passes value 0 and puts the magnitude
                    // where the other cases put the mask.
                    if (durTurns <= 0) break;
                    eff = Effect.createTargeted(effKind, (byte)0, durTurns, (short)0, magnitude, (byte)effType, otherTarget);
                    break;
                case 63:
                    // Id 63 uses the shorter Effect.create overload, which takes no duration or
                    // mask.
                    eff = Effect.create(effKind, (byte)0, (byte)0, magnitude, (byte)effType, otherTarget);
                    break;
                case 64:
                    eff = Effect.createTargeted(effKind, (byte)91, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 79:
                    eff = Effect.create(effKind, (byte)74, durTurns, magnitude, mask, (byte)effType, otherTarget);
                    break;
                case 80:
                    eff = Effect.create(effKind, (byte)74, durTurns, (short)(target.getStat((byte)74) * magnitude / 100), mask, (byte)effType, otherTarget);
                    break;
                default:
                    break;
            }
            // An unknown id, or a case that built nothing, leaves eff null and falls to the null
            // return.
            if (eff == null) break;

            Effect[] effFinal = new Effect[]{eff};
            return effFinal;
        } while (false);
        return null;
    }

    // ────────── Compute stat bonuses ──────────

    /** Returns [baseValue, statB, statC, statD], doubled when the hero does not match the group. */
    public final int[] getStats(Unit hero) {
        if (hero == null) return null;
        // Order is baseValue, statB, statC, statD; a new array is built on each call.
        int[] stats = new int[]{this.baseValue, this.statB, this.statC, this.statD};
        if (this.matchesGroup(hero)) {
            return stats;
        }

        // A group mismatch doubles every entry: [10, 4, 0, 2] becomes [20, 8, 0, 4].
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = stats[i] + stats[i]; // ×2
        }
        return stats;
    }

    /**
     * Checks whether the attribute's group matches the hero.
     * For groups 7-9 and summoned heroes the group is derived from the hero's weapon type,
     * otherwise the hero's variant is compared.
     */
    public final boolean matchesGroup(Unit hero) {
        if (hero == null)
            return false;
        // The cast requires that any Unit reporting isSummoned while the group is 7 to 9 is a
        // Hero; otherwise it throws ClassCastException.
        if (this.isSkillGroup() && hero.isSummoned()) {
            Hero h = (Hero)hero;
            int variant;
            // Weapon type 1, 2 or 3 maps to variant 7, 8 or 9, and any other type counts as 7. So
            // weapon type 0 matches group 7.
            switch (h.weaponType) {
                case 1: variant = 7; break;
                case 2: variant = 8; break;
                case 3: variant = 9; break;
                default: variant = 7; break;
            }
            if (variant == this.group)
                return true;
            return false;
        }
        // A summoned hero whose group is outside 7 to 9 is compared by variant like any other
        // hero.
        return hero.variant == this.group;
    }

    /** (baseValue/level)*(level+1)*level/2, doubled when the hero does not match the group. */
    public final int computeScaled(Unit hero) {
        // A level of 0 or below divides by 1 to avoid division by zero. Base 30 at level 3 gives
        // 10 per level, then 10 * 4 * 3 / 2 = 60.
        int perLevel = this.baseValue / (this.level <= 0 ? (byte)1 : this.level);
        int scaled = perLevel * (this.level + 1) * this.level / 2;
        // matchesGroup returns false for a null hero, so a null hero gets the doubled value.
        if (this.matchesGroup(hero)) return scaled;
        return scaled + scaled;
    }

    // ────────── Проверки ──────────

    /** Whether either slot carries effect type 64. */
    public final boolean hasRegenEffect() {
        // Also consulted by hasMatchingTarget, where it lets any present hero count as a match.
        if (this.primaryEffect == 64) return true;
        if (this.secondaryEffect == 64) return true;
        return false;
    }

    // ────────── Cloning ──────────

    /** Creates a copy of the attribute definition. */
    public final AttributeFormatter copy() {
        // spare is not copied; the copy keeps 0 for it.
        AttributeFormatter copy = new AttributeFormatter();
        copy.index = this.index;
        copy.level = this.level;
        copy.baseValue = this.baseValue;
        copy.kind = this.kind;
        // name and description are shared with the original by reference.
        copy.name = this.name;
        copy.description = this.description;
        copy.tier = this.tier;
        copy.mode = this.mode;
        copy.group = this.group;
        copy.flag = this.flag;
        copy.priority = this.priority;
        copy.cooldown = this.cooldown;
        copy.target = this.target;
        copy.action = this.action;
        copy.direction = this.direction;
        copy.power = this.power;
        copy.duration = this.duration;
        copy.primaryEffect = this.primaryEffect;
        copy.primaryValue = this.primaryValue;
        copy.primaryParam = this.primaryParam;
        copy.secondaryEffect = this.secondaryEffect;
        copy.secondaryValue = this.secondaryValue;
        copy.secondaryParam = this.secondaryParam;
        copy.statB = this.statB;
        copy.statC = this.statC;
        copy.statD = this.statD;
        copy.requiredLevel = this.requiredLevel;
        copy.enabled = this.enabled;
        return copy;
    }

    // ────────── Расшифровка ──────────

    public final String describe() {
        // The header reads name, then " (", level, text 242, ")".
        StringBuffer sb = new StringBuffer();
        sb.append(this.name);
        sb.append(" (");
        sb.append((int)this.level);
        sb.append(Strings.get(242));
        sb.append(")");
        sb.append("\n");
        // Kind 1 omits both the power line and the action line.
        if (this.kind != 1) {
            sb.append(new StringBuffer().append(Strings.get(277)).append((int)this.power).toString());
            sb.append("\n");
        }
        if (this.kind != 1) {
            sb.append(Strings.get(278));
            sb.append(": ");
            sb.append(AttributeFormatter.actionName(this.action));
            sb.append("\n");
        }
        if (this.kind == 3 || this.kind == 2) {
            sb.append(Strings.get(470));
            sb.append(": ");
            String dirName = AttributeFormatter.directionName(this.direction);
            boolean isScatter = false;
            if (this.kind == 2) {
                // Only the last decimal digit matters: direction 13 or 21 gives 3 or 1 and uses
                // the scatter wording, while 5 or 15 gives 5 and does not.
                int mod = this.direction % 10;
                if (mod >= 1 && mod <= 4)
                    isScatter = true;
            }
            if (isScatter)
                sb.append(new StringBuffer().append("\u968f\u673a\u5411").append(dirName).append("\u91ca\u653e").toString());
            else
                sb.append(dirName);
            sb.append("\n");
        }
        appendEffectText(sb);
        // The duration line is shown only for a positive turn count.
        if (this.duration > 0) {
            sb.append(Strings.get(468));
            sb.append(": ");
            sb.append((int)this.duration);
            sb.append("\n");
        }
        // trim drops the trailing newline left by the last line.
        return sb.toString().trim();
    }

    public final void appendEffectText(StringBuffer sb) {
        // Slots with id 0 or below add nothing, not even a blank line.
        if (this.primaryEffect > 0) {
            // formatParam turns the bit index into its mask value, so param 2 shows as "(4)"; the
            // text is built before it is known whether it will be shown.
            String param1 = new StringBuffer().append("(").append(formatParam(this.primaryParam)).append(")").toString();
            param1 = TextUtil.colorize(param1, 2384846);
            // Three shapes: with a nonzero value, the label, ": ", the effect text and the param
            // when param is 0 or more; with a zero value but a param, the label and param with no
            // colon; otherwise a lone newline.
            if (this.primaryValue != 0) {
                sb.append(Strings.get(279));
                sb.append(": ");
                sb.append(AttributeFormatter.formatEffect(this.primaryEffect, (int)this.primaryValue));
                if (this.primaryParam >= 0) {
                    sb.append(" ");
                    sb.append(param1);
                }
                sb.append("\n");
            } else if (this.primaryParam >= 0) {
                sb.append(Strings.get(279));
                sb.append(param1);
                sb.append("\n");
            } else {
                sb.append("\n");
            }
        }
        if (this.secondaryEffect > 0) {
            String param2 = new StringBuffer().append("(").append(formatParam(this.secondaryParam)).append(")").toString();
            param2 = TextUtil.colorize(param2, 2384846);
            if (this.secondaryValue != 0) {
                sb.append(Strings.get(279));
                sb.append(": ");
                sb.append(AttributeFormatter.formatEffect(this.secondaryEffect, (int)this.secondaryValue));
                // The secondary param is hidden when it equals the primary one, so a shared mask
                // is shown only once.
                if (this.secondaryParam >= 0 && this.primaryParam != this.secondaryParam) {
                    sb.append(" ");
                    sb.append(param2);
                }
                sb.append("\n");
            } else if (this.secondaryParam >= 0 && this.primaryParam != this.secondaryParam) {
                sb.append(Strings.get(279));
                sb.append(param2);
                sb.append("\n");
            } else {
                sb.append("\n");
            }
        }
    }

    private static String formatParam(byte mask) {
        // Only -1 means no mask; param 3 shows as the number 8.
        if (mask == -1) return "";
        return Strings.number(1 << mask);
    }

    public static String formatEffect(byte effectId, int value) {
        // Id 0 means an empty slot and gives an empty string.
        if (effectId == 0) return "";
        // "+" is shown for zero and positive values; cases 37 to 40, 79 and 80 test value > 0
        // instead, so a zero is shown there without a sign.
        String prefix = value >= 0 ? "+" : "";
        switch (effectId) {
            // Ids 1 to 10 delegate to Strings.format with a stat id; 8 and 10 reuse the stat ids
            // of 7 and 9 and add "%".
            case 1: return Strings.format((byte)4, value);
            case 2: return Strings.format((byte)5, value);
            case 3: return Strings.format((byte)8, value);
            case 4: return Strings.format((byte)9, value);
            case 5: return Strings.format((byte)6, value);
            case 6: return Strings.format((byte)7, value);
            case 7: return Strings.format((byte)2, value);
            case 8: return new StringBuffer().append(Strings.format((byte)2, value)).append("%").toString();
            case 9: return Strings.format((byte)3, value);
            case 10: return new StringBuffer().append(Strings.format((byte)3, value)).append("%").toString();
            case 11: return new StringBuffer().append(Strings.get(235)).append(Strings.get(800)).append(prefix).append(value).append("%").toString();
            case 12: return new StringBuffer().append(Strings.get(236)).append(Strings.get(800)).append(prefix).append(value).append("%").toString();
            case 13: return new StringBuffer().append(Strings.get(217)).append(Strings.get(800)).append(prefix).append(value).append("%").toString();
            case 14: return new StringBuffer().append(Strings.get(1170)).append(prefix).append(value).append("%").toString();
            case 15: return new StringBuffer().append(Strings.get(237)).append(Strings.get(636)).append(prefix).append(value).append("%").toString();
            case 16: return new StringBuffer().append(Strings.get(218)).append(Strings.get(800)).append(prefix).append(value).append("%").toString();
            case 17: return new StringBuffer().append(Strings.get(219)).append(Strings.get(800)).append(prefix).append(value).append("%").toString();
            case 18: return new StringBuffer().append(Strings.get(976)).append(Strings.get(800)).append(prefix).append(value).append("%").toString();
            case 19: return new StringBuffer().append(Strings.get(1171)).append(prefix).append(value).append("%").toString();
            case 20: return new StringBuffer().append(Strings.format((byte)48, value)).append("%").toString();
            case 21: return new StringBuffer().append(Strings.format((byte)56, value)).append("%").toString();
            case 22: return new StringBuffer().append(Strings.format((byte)55, value)).append("%").toString();
            case 23: return new StringBuffer().append(Strings.format((byte)72, value)).append("%").toString();
            case 24: return new StringBuffer().append(Strings.format((byte)73, value)).append("%").toString();
            case 25: return new StringBuffer().append(Strings.format((byte)49, value)).append("%").toString();
            case 26: return new StringBuffer().append(Strings.format((byte)50, value)).append("%").toString();
            case 27: return new StringBuffer().append(Strings.format((byte)51, value)).append("%").toString();
            case 28: return new StringBuffer().append(Strings.format((byte)52, value)).append("%").toString();
            case 29: return new StringBuffer().append(Strings.format((byte)53, value)).append("%").toString();
            case 30: return new StringBuffer().append(Strings.format((byte)54, value)).append("%").toString();
            case 31: return new StringBuffer().append(Strings.get(800)).append("+").append(value).append("%").toString();
            case 33:
            case 34:
            case 35:
            case 36:
            case 110: {
                // Id 110 keeps text 671 as its area name; 33 to 36 replace it with texts 229 to
                // 232, the same texts actionName uses for actions 1 to 4.
                String tArea = Strings.get(671);
                if (effectId == 33)
                    tArea = Strings.get(229);
                else if (effectId == 34)
                    tArea = Strings.get(230);
                else if (effectId == 35)
                    tArea = Strings.get(231);
                else if (effectId == 36)
                    tArea = Strings.get(232);
                return new StringBuffer().append(value).append("%").append(Strings.get(1224)).append("\u4e3a").append(Strings.get(793)).append(Strings.get(1223)).append(tArea).append(Strings.get(9)).toString();
            }
            case 37: return new StringBuffer().append(Strings.get(988)).append(value > 0 ? "+" : "").append(value).toString();
            case 38: return new StringBuffer().append(Strings.get(988)).append(value > 0 ? "+" : "").append(value).append("%").toString();
            case 39: return new StringBuffer().append(Strings.get(989)).append(value > 0 ? "+" : "").append(value).toString();
            case 40: return new StringBuffer().append(Strings.get(989)).append(value > 0 ? "+" : "").append(value).append("%").toString();
            case 41: return Strings.format((byte)48, value);
            case 42: return Strings.format((byte)0, value);
            case 43:
                // A negative value is printed with its own minus sign here, while cases 45, 65 and
                // 67 negate it and print a positive number.
                if ((int)value >= 0)
                    return new StringBuffer().append(Strings.get(101)).append(Strings.get(797)).append(value).append("%").append(Strings.get(280)).toString();
                return new StringBuffer().append(Strings.get(799)).append(Strings.get(797)).append(value).append("%").append(Strings.get(281)).toString();
            case 44: return Strings.format((byte)1, value);
            case 45:
                if ((int)value >= 0)
                    return new StringBuffer().append(Strings.get(101)).append(Strings.get(798)).append(value).append("%").append(Strings.get(282)).toString();
                return new StringBuffer().append(Strings.get(796)).append(Strings.get(798)).append(-value).append("%").append(Strings.get(283)).toString();
            case 46: return Strings.format((byte)57, value);
            case 47: return Strings.format((byte)58, value);
            case 48: return Strings.format((byte)59, value);
            case 49: return Strings.format((byte)72, value);
            case 50: return Strings.format((byte)73, value);
            case 51: return Strings.format((byte)33, value);
            case 52: return Strings.format((byte)56, value);
            case 53: return Strings.format((byte)55, value);
            case 54: return Strings.format((byte)49, value);
            case 55: return Strings.format((byte)50, value);
            case 56: return Strings.format((byte)51, value);
            case 57: return Strings.format((byte)54, value);
            case 58: return Strings.format((byte)52, value);
            case 59: return Strings.format((byte)53, value);
            case 60: return new StringBuffer().append(Strings.get(284)).append(prefix).append(value).toString();
            case 61: return new StringBuffer().append(Strings.get(285)).append(prefix).append(value).toString();
            case 62: return new StringBuffer().append("?").append(prefix).append(value).toString();
            case 63:
                // Two exact values get fixed texts; any other value is passed to
                // Unit.describeFlags.
                if (value == 504) return Strings.get(286);
                if (value == 65024) return Strings.get(287);
                return new StringBuffer().append(Strings.get(429)).append(Unit.describeFlags(value)).toString();
            case 64: return new StringBuffer().append(Strings.get(288)).append(value).append("%").toString();
            case 65:
                if ((int)value >= 0)
                    return new StringBuffer().append(Strings.get(101)).append(Strings.get(300)).append(value).append(Strings.get(289)).toString();
                return new StringBuffer().append(Strings.get(799)).append(Strings.get(300)).append(-value).append(Strings.get(291)).toString();
            case 66:
                if ((int)value >= 0)
                    return new StringBuffer().append(Strings.get(101)).append(Strings.get(300)).append(Strings.get(797)).append(value).append("%").append(Strings.get(280)).toString();
                return new StringBuffer().append(Strings.get(799)).append(Strings.get(300)).append(Strings.get(797)).append(value).append("%").append(Strings.get(281)).toString();
            case 67:
                if ((int)value >= 0)
                    return new StringBuffer().append(Strings.get(101)).append(Strings.get(300)).append(value).append(Strings.get(290)).toString();
                return new StringBuffer().append(Strings.get(796)).append(Strings.get(446)).append(Strings.get(300)).append(-value).append(Strings.get(290)).toString();
            case 68:
                if ((int)value >= 0)
                    return new StringBuffer().append(Strings.get(101)).append(Strings.get(300)).append(Strings.get(798)).append(value).append("%").append(Strings.get(282)).toString();
                return new StringBuffer().append(Strings.get(796)).append(Strings.get(300)).append(Strings.get(798)).append(value).append("%").append(Strings.get(283)).toString();
            case 69: return new StringBuffer().append(Strings.get(292)).append(prefix).append(value).toString();
            case 70: return new StringBuffer().append(Strings.get(293)).append(prefix).append(value).toString();
            case 71: return new StringBuffer().append(Strings.get(294)).append(prefix).append(value).toString();
            case 73: return new StringBuffer().append(Strings.format((byte)4, value)).append("%").toString();
            case 74: return new StringBuffer().append(Strings.format((byte)5, value)).append("%").toString();
            case 75: return new StringBuffer().append(Strings.format((byte)8, value)).append("%").toString();
            case 76: return new StringBuffer().append(Strings.format((byte)9, value)).append("%").toString();
            case 77: return new StringBuffer().append(Strings.format((byte)6, value)).append("%").toString();
            case 78: return new StringBuffer().append(Strings.format((byte)7, value)).append("%").toString();
            case 79: return new StringBuffer().append(Strings.get(990)).append(value > 0 ? "+" : "").append(value).toString();
            case 80: return new StringBuffer().append(Strings.get(990)).append(value > 0 ? "+" : "").append(value).append("%").toString();
            case 81:
            case 82:
            case 102: {
                String tag = Strings.get(295);
                // The value is read in tenths: 25 shows as "2.5" followed by text 296, and 0 shows
                // the tag alone.
                String tc = value == 0 ? "" : new StringBuffer().append(value / 10).append(".").append(value % 10).append(Strings.get(296)).toString();
                tag = new StringBuffer().append(tag).append(tc).toString();
                if (effectId == 102)
                    tag = new StringBuffer().append(Strings.get(782)).append(tag).toString();
                return tag;
            }
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 95:
            case 99:
            case 100:
                // These ids have no visible text, and appendEffectText still writes their label
                // line.
                return "";
            case 92: return new StringBuffer().append(Strings.get(298)).append(value).append("%").toString();
            case 93: return new StringBuffer().append(Strings.get(297)).append(value).append("%").toString();
            case 96: return Strings.get(1012);
            // The value is multiplied by 60 before it is passed to Strings.formatTime.
            case 97: return new StringBuffer().append(Strings.get(299)).append(Strings.formatTime(value * 60)).toString();
            case 98: return Strings.get(748);
            case 101: return new StringBuffer().append(Strings.get(782)).append(Strings.get(297)).append(value).append("%").toString();
            case 103: return new StringBuffer().append(Strings.get(782)).append(Strings.format((byte)0, value)).append(" ").append(Strings.format((byte)1, value)).toString();
            case 104: return new StringBuffer().append(Strings.get(782)).append(Strings.get(789)).append(Strings.get(101)).append(value).toString();
            case 106: {
                String flags = "";
                // The bits are checked in the order 4, 1, 2: a value of 5 gives text 224, a space,
                // then text 813.
                if ((value & 4) != 0)
                    flags = new StringBuffer().append(flags).append(Strings.get(224)).append(" ").toString();
                if ((value & 1) != 0)
                    flags = new StringBuffer().append(flags).append(Strings.get(813)).toString();
                if ((value & 2) != 0)
                    flags = new StringBuffer().append(flags).append(Strings.get(812)).toString();
                return flags;
            }
            // The shown number is the value times 1000, so 3 shows as 3000.
            case 109: return new StringBuffer().append(Strings.get(782)).append(Strings.get(443)).append(value * 1000).toString();
            case 111: return new StringBuffer().append(Strings.get(2)).append(Strings.get(443)).append(value * 1000).toString();
            // Ids with no case, such as 32 or 72, show raw as "id/value": 32 with 7 gives "32/7".
            default: return new StringBuffer().append((int)effectId).append("/").append(value).toString();
        }
    }

    public static String actionName(int actionId) {
        // Ids 27 and 29 to 36 combine a base text with text 233, the same text that action 5 shows
        // alone; any id without a case, such as 0 or 7, gets text 396.
        switch (actionId) {
            case 1: return Strings.get(229);
            case 2: return Strings.get(230);
            case 3: return Strings.get(231);
            case 4: return Strings.get(232);
            case 5: return Strings.get(233);
            case 6: return Strings.get(234);
            case 13: return Strings.get(235);
            case 15: return Strings.get(236);
            case 18: return Strings.get(237);
            case 21: return Strings.get(217);
            case 22: return Strings.get(218);
            case 23: return Strings.get(219);
            case 25: return Strings.get(221);
            case 26: return Strings.get(238);
            case 27: return new StringBuffer().append(Strings.get(976)).append(Strings.get(233)).toString();
            case 29: return new StringBuffer().append(Strings.get(235)).append(Strings.get(233)).toString();
            case 30: return new StringBuffer().append(Strings.get(236)).append(Strings.get(233)).toString();
            case 31: return new StringBuffer().append(Strings.get(237)).append(Strings.get(233)).toString();
            case 32: return new StringBuffer().append(Strings.get(217)).append(Strings.get(233)).toString();
            case 33: return new StringBuffer().append(Strings.get(218)).append(Strings.get(233)).toString();
            case 34: return new StringBuffer().append(Strings.get(219)).append(Strings.get(233)).toString();
            case 35: return new StringBuffer().append(Strings.get(221)).append(Strings.get(233)).toString();
            case 36: return new StringBuffer().append(Strings.get(238)).append(Strings.get(233)).toString();
            case 28: return Strings.get(976);
            default: return Strings.get(396);
        }
    }

    public static String directionName(int dir) {
        // Unlisted directions, such as 8 or 16, are shown as their plain decimal number.
        switch (dir) {
            case 0: return Strings.get(300);
            case 1: return Strings.get(301);
            case 2: return Strings.get(302);
            case 3: return Strings.get(303);
            case 4: return Strings.get(304);
            case 5: return Strings.get(305);
            case 6: return Strings.get(793);
            case 7: return Strings.get(782);
            case 11: return Strings.get(306);
            case 12: return Strings.get(307);
            case 13: return Strings.get(308);
            case 14: return Strings.get(309);
            case 15: return Strings.get(310);
            case 21: return Strings.get(311);
            case 22: return Strings.get(312);
            case 23: return Strings.get(313);
            case 24: return Strings.get(314);
            case 25: return Strings.get(315);
            default: return new StringBuffer().append("").append(dir).toString();
        }
    }

    /** Returns true if an in-range index points at a hero that can attack, or at any hero while effect 64 is present. */
    public final boolean hasMatchingTarget(Hero[] allMonsters, byte[] maxids) {
        if (allMonsters == null) return false;
        if (maxids == null) return false;
        // Each maxids entry is an index into allMonsters; negative, out-of-range and empty slots
        // are skipped.
        for (int i = 0; i < maxids.length; i++) {
            if (maxids[i] < 0) continue;
            if ((int)maxids[i] >= allMonsters.length) continue;
            Hero monster = allMonsters[(int)maxids[i]];
            if (monster == null) continue;
            // With effect 64 present, the first in-range non-null hero returns true even if it
            // cannot attack.
            if (monster.canAttack()) return true;
            if (this.hasRegenEffect()) return true;
        }
        return false;
    }

    /** True if the group is 7, 8 or 9, the groups derived from the weapon type. */
    public final boolean isSkillGroup() {
        // These are the three variants matchesGroup derives from weapon types 1 to 3.
        if (this.group == 7 || this.group == 8 || this.group == 9)
            return true;
        return false;
    }

    // ────────── Range-effect ──────────

    /** True if the primary effect is one of 33-36 or 110. */
    public final boolean isRangeEffect() {
        // The same ids that formatEffect renders with its shared area template.
        if (this.primaryEffect >= 33 && this.primaryEffect <= 36) return true;
        if (this.primaryEffect == 110) return true;
        return false;
    }

    /** Returns the range type of the primary effect, or 0 if it is not a range effect. */
    public final byte getRangeType() {
        // Ids 33 to 36 map to 1 to 4 and 110 maps to 6; no id gives 5.
        switch (this.primaryEffect) {
            case 33: return 1;
            case 34: return 2;
            case 35: return 3;
            case 36: return 4;
            case 110: return 6;
            default: return 0;
        }
    }

    /**
     * Splits an int into short parts of at most 32767 in magnitude.
     * The full parts carry the sign of the input; the signed remainder, if any, comes last.
     *
     * Example: 45000 → [32767, 12233], 32767 → [32767], 12345 → [12345]
     */
    private static short[] splitToShorts(int hits) {
        // Zero still gives one entry, so callers always get at least one part.
        if (hits == 0) return new short[]{0};

        int max = Short.MAX_VALUE;

        // Java integer division truncates toward zero: -45000 / 32767 is -1, which is flipped to a
        // count of 1.
        int count = hits / max;
        if (count < 0)
            count = -count;
        // The remainder keeps the sign of the input: -45000 % 32767 is -12233.
        int remainder = hits % max;

        // An exact multiple such as 65534 has no remainder slot and gives [32767, 32767].
        int total = remainder == 0 ? count : count + 1;
        short[] result = new short[total];

        for (int i = 0; i < count; i++) {
            // Negative full parts are -32767, not Short.MIN_VALUE, so each part mirrors its
            // positive counterpart. -45000 gives [-32767, -12233].
            result[i] = hits < 0 ? (short)-max : (short)max;
        }
        if (remainder != 0) {
            result[count] = (short)remainder;
        }

        return result;
    }
}
