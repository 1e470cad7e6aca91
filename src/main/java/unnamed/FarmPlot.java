/*
 * Holds one farm plot entry. read fills its fields from a binary stream in a fixed order, and the
 * text getters turn those fields into colored status and info strings for display. The bonus
 * getters look up the two equipped items by id through the local player and add each item's bonus
 * on top of a base value, so their results depend on that player's state at call time. state,
 * endTime and the other public fields that read does not touch are set elsewhere, and
 * getStatusText compares endTime with the clock on every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FarmPlot {
    /**
     * Indexed by level minus one, so level 1 maps to the first entry; see levelNameOf.
     */
    private static String[] levelNames = {
        Strings.text(944),
        Strings.text(941),
        Strings.text(943),
        Strings.text(942)
    };

    /**
     * Indexed by type minus one, in the same way as levelNames.
     */
    private static String[] typeNames = {
        Strings.text(1294),
        Strings.text(1291),
        Strings.text(1293),
        Strings.text(1292)
    };

    public byte category;
    public byte type;
    public int level;
    public int slot;
    private int flags;
    public byte state;
    public int equipA;
    public int equipB;
    public String title = "";
    public String subtitle = "";
    public String note = "";
    public String hint = "";
    public int stock;
    public long endTime;
    /**
     * Read as a byte. A negative value means the stream carried no detail block, and getFullInfo
     * then returns an empty string.
     */
    private int progress;
    private int posX;
    private int posY;
    private int seedCount;
    private String seedLabel = null;
    private int fruitCount;
    private String fruitLabel = null;
    public int baseValue;
    private int timeA;
    private int timeB;
    private int yield;
    public int growSeconds;

    /**
     * Converts the 1-based level to an array index. Level 0, a negative level or a level above the
     * table size yields null rather than throwing.
     */
    public static String levelNameOf(int level) {
        int index = level - 1;
        return (index >= 0 && index < levelNames.length) ? levelNames[index] : null;
    }

    public static String typeNameOf(int type) {
        int index = type - 1;
        return (index >= 0 && index < typeNames.length) ? typeNames[index] : null;
    }

    /**
     * Builds the status line from state. States 0 and 2 give fixed texts, state 1 is a running
     * timer, and any other state gives an empty string.
     */
    public final String getStatusText() {
        long remaining;
        switch (state) {
            case 0:
                return Strings.text(972);
            case 1:
                // Despite its name, this holds the current clock time, not the time left. The
                // timer counts as done once the clock reaches endTime.
                remaining = Clock.getTimeMillis();
                if (remaining >= endTime) {
                    // The finished text carries a different bracketed suffix for the area owner
                    // than for other players.
                    return Game.isAreaOwner()
                            ? TextUtil.colorText(new StringBuffer().append(Strings.text(968)).append("(").append(Strings.text(969)).append(")").toString(), 255)
                            : TextUtil.colorText(new StringBuffer().append(Strings.text(968)).append("(").append(Strings.text(970)).append(")").toString(), 255);
                }
                // Milliseconds left become whole seconds, rounded down, so 2500 ms left shows as 2
                // seconds.
                int seconds = (int)(endTime - remaining) / 1000;
                return new StringBuffer().append(TextUtil.colorText(TrainingSlotPanel.formatDuration(seconds, false), 255)).append("\u540e\u5b8c\u6210").toString();
            case 2:
                return Game.isAreaOwner()
                        ? TextUtil.colorText(new StringBuffer().append(Strings.text(971)).append("(").append(Strings.text(974)).append(")").toString(), 16711680)
                        : TextUtil.colorText(Strings.text(971), 16711680);
        }
        return "";
    }

    /**
     * All arithmetic is on ints, and b is cut to whole minutes first. For example, base 10, a 2
     * and b 150 give 10*15*2*2/120 = 5, and any b under 60 gives 0.
     */
    public static int calcYield(int base, int a, int b) {
        return base * 15 * a * (b / 60) / 120;
    }

    /**
     * Builds three lines: a heading with posX and posY, each followed by a label, then a duration
     * line from timeA, then the yield value.
     */
    public final String getPlantInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtil.colorText(Strings.text(471), 16711680));
        sb.append("(");
        sb.append(new StringBuffer().append(TextUtil.colorText(new StringBuffer().append("").append(posX).toString(), 65280)).append(Strings.text(397)).toString());
        sb.append(",");
        sb.append(new StringBuffer().append(TextUtil.colorText(new StringBuffer().append("").append(posY).toString(), 65280)).append(Strings.text(929)).toString());
        sb.append(")");
        sb.append("\n");
        sb.append(new StringBuffer().append(TextUtil.colorText(new StringBuffer().append(Strings.text(559)).append(Strings.text(893)).toString(), 16711680)).append("\uff1a").append(TrainingSlotPanel.formatDuration(timeA, false)).toString());
        sb.append("\n");
        sb.append(new StringBuffer().append(TextUtil.colorText(Strings.text(252), 16711680)).append(yield).toString());
        return sb.toString();
    }

    /**
     * Uses the same layout as getPlantInfo, but the bracket lists the seed and fruit labels with
     * their counts, and the duration comes from timeB. A count of zero or less leaves its entry
     * out, and the comma appears only when both counts are positive, so with no seeds and no fruit
     * the bracket is empty.
     */
    public final String getHarvestInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtil.colorText(Strings.text(471), 16711680));
        sb.append("(");
        if (seedCount > 0) {
            sb.append(new StringBuffer().append(seedLabel).append(TextUtil.colorText(new StringBuffer().append("X").append(seedCount).toString(), 65280)).toString());
            if (fruitCount > 0) {
                sb.append(",");
            }
        }
        if (fruitCount > 0) {
            sb.append(new StringBuffer().append(fruitLabel).append(TextUtil.colorText(new StringBuffer().append("X").append(fruitCount).toString(), 65280)).toString());
        }
        sb.append(")");
        sb.append("\n");
        sb.append(new StringBuffer().append(TextUtil.colorText(new StringBuffer().append(Strings.text(559)).append(Strings.text(893)).toString(), 16711680)).append("\uff1a").append(TrainingSlotPanel.formatDuration(timeB, false)).toString());
        sb.append("\n");
        sb.append(new StringBuffer().append(TextUtil.colorText(Strings.text(252), 16711680)).append(yield).toString());
        return sb.toString();
    }

    /**
     * Joins both info blocks, each under its own colored heading.
     */
    public final String getFullInfo() {
        if (progress < 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtil.colorText("方式1", 2384846));
        sb.append("\n");
        sb.append(getPlantInfo());
        sb.append("\n");
        sb.append(TextUtil.colorText("方式2", 2384846));
        sb.append("\n");
        sb.append(getHarvestInfo());
        return sb.toString();
    }

    /**
     * The field order must match the stream exactly. When the progress byte is negative the method
     * stops right after it, so the position, seed, fruit, yield and time fields keep whatever
     * values they held before.
     */
    public final void read(DataInputStream dis) throws IOException {
        category = dis.readByte();
        type = dis.readByte();
        level = dis.readByte();
        flags = dis.readInt();
        progress = dis.readByte();
        if (progress < 0) {
            return;
        }
        posX = dis.readInt();
        posY = dis.readInt();
        // This int, and the one read before fruitCount, are read only to keep the stream aligned
        // and are discarded.
        dis.readInt();
        seedCount = dis.readInt();
        seedLabel = dis.readUTF();
        dis.readInt();
        fruitCount = dis.readInt();
        fruitLabel = dis.readUTF();
        yield = dis.readInt();
        timeA = dis.readInt();
        timeB = dis.readInt();
    }

    /**
     * The base is (level + 2*slot - 1) * 3, so level 2 and slot 1 give 9. Each equipped item that
     * is found by id adds its own bonus, computed from that base.
     */
    public final int getTimeWithBonus(int harvestType) {
        int base = (level + (slot << 1) - 1) * 3;
        int bonus = 0;
        Equipment eq1 = Game.localPlayer.attributes.findItemById(equipA);
        Equipment eq2 = Game.localPlayer.attributes.findItemById(equipB);
        if (eq1 != null) {
                bonus = eq1.percentBonusKindThree(base);
        }
        if (eq2 != null) {
                bonus += eq2.percentBonusKindThree(base);
        }
        int variant = 0;
        // Only four harvestType and type pairs match: 3 with 4, 5 with 1, 2 with 2, and 4 with 3.
        // A match adds 20 percent of the base, rounded down, so a base of 9 gains 1.
        if (harvestType == 3 && type == 4) {
                variant = 1;
        } else if (harvestType == 5 && type == 1) {
                variant = 1;
        } else if (harvestType == 2 && type == 2) {
                variant = 1;
        } else if (harvestType == 4 && type == 3) {
                variant = 1;
        }
        if (variant == 1) {
                bonus += base * 20 / 100;
        }
        return base + bonus;
    }

    /**
     * Returns baseValue plus the percentBonus of each equipped item found. With neither item found
     * it returns baseValue unchanged.
     */
    public final int getTotal() {
        Equipment eq1 = Game.localPlayer.attributes.findItemById(equipA);
        Equipment eq2 = Game.localPlayer.attributes.findItemById(equipB);
        int result = 0;
        if (eq1 != null) {
                result = eq1.percentBonus(baseValue);
        }
        if (eq2 != null) {
                result += eq2.percentBonus(baseValue);
        }
        return baseValue + result;
    }

    /**
     * Sums the bonus minutes of the equipped items found and returns them as seconds, so 3 minutes
     * give 180.
     */
    public final int getBonusSeconds() {
        Equipment eq1 = Game.localPlayer.attributes.findItemById(equipA);
        Equipment eq2 = Game.localPlayer.attributes.findItemById(equipB);
        int minutes = 0;
        if (eq1 != null) {
                minutes = eq1.getBonusMinutes();
        }
        if (eq2 != null) {
                minutes += eq2.getBonusMinutes();
        }
        return minutes * 60;
    }

    public final int getGrowSeconds() {
        return growSeconds;
    }

    /**
     * The byte fields widen to int with their sign kept, so a stored byte of -1 appears as -1.
     */
    public final int[] toArray() {
        return new int[] {category, type, level, flags};
    }
}
