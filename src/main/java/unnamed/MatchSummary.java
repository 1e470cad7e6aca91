/*
 * Holds up to three required items, each with an id in rankN, a display name and a count, plus
 * three required amounts, and renders them as text. getRequirementText formats only the amounts.
 * getDescription reads Game.localPlayer on each call and checks each item against the hero's bag
 * through totalAmount and each amount against the hero's gold, silver and bronze counters. It
 * colours each current value green when it meets the requirement and red otherwise.
 */
package unnamed;

/**
 * Entry with up to three required items and three required amounts,
 * able to describe them against the hero's bag and counters.
 */
public final class MatchSummary extends Equipment {

    // Required items: id, name and count
    int rank1;
    /**
     * Shown as given; the slot is used only when rank1 is above zero, and the same holds for slots
     * 2 and 3.
     */
    String name1;
    byte need1;

    int rank2;
    String name2;
    byte need2;

    int rank3;
    String name3;
    byte need3;

    // Tier given to the entry (Game.parseShopItems copies it into tier); nothing sets it
    byte baseTier;

    // Required amounts
    int minStrength;
    /**
     * Each amount counts as required only when it is above zero.
     */
    int minAgility;
    int minIntellect;

    /**
     * Builds a display string of the required amounts, or a fallback
     * text when nothing is required.
     */
    public final String getRequirementText() {
        // When formatTime yields an empty string, the fallback text of entry 396 is returned
        // uncoloured instead of blue text.
        String req = Strings.formatTime(
            this.minStrength, this.minAgility, this.minIntellect, "", " ", true);

        if (req.length() > 0) {
            return TextUtil.colorize(req, 0x2463CE);
        }
        return Strings.lookup(396);
    }

    /**
     * Builds a multi-line description string for display.
     *
     * @param showHelp selects the alternate labels and footer
     * @return description string
     */
    public final String getDescription(boolean showHelp) {
        // Without a local hero or its bag nothing can be checked, so a single dash is returned.
        Hero player = Game.localPlayer;
        if (player == null) return "-";
        ItemBag inv = player.attributes;
        if (inv == null) return "-";

        StringBuffer sb = new StringBuffer();

        sb.append(this.name);
        sb.append("\n");

        // Heading of the required amounts section
        String titleName = Strings.lookup(904);
        // titleName is picked here but appended only if some amount is required.
        if (showHelp) {
            titleName = Strings.lookup(1358);
        }
        // The items heading appears only when at least one slot is in use; its first part depends
        // on showHelp.
        if (this.rank1 > 0 || this.rank2 > 0 || this.rank3 > 0) {
            sb.append((showHelp ? Strings.lookup(978) : Strings.lookup(883)) + Strings.lookup(11) + ":");
            sb.append("\n");
        }

        // First required item
        if (this.rank1 > 0) {
            int count = inv.totalAmount(this.rank1);
            // Equal counts are sufficient: need1 3 with 3 held shows a green (3) and the entry 903
            // suffix, while 2 held shows a red (2) and entries 11 and 521.
            boolean sufficient = count >= this.need1;
            int colour = sufficient ? 0x00FF00 : 0xFF0000;
            if (showHelp) {
                // In help mode the first item gets the orange label of entry 1357; the second and
                // third share entry 1356.
                sb.append(TextUtil.colorize(Strings.lookup(1357) + ":", 0xFF7200));
            }
            sb.append(this.name1 + " x " + this.need1 + " " +
                TextUtil.colorize("(" + count + ")", colour) + " " +
                (sufficient ? "(" + Strings.lookup(903) + ")" : "(" + Strings.lookup(11) + Strings.lookup(521) + ")"));
            sb.append("\n");
        }

        // Second required item
        if (this.rank2 > 0) {
            if (showHelp) {
                sb.append(TextUtil.colorize(Strings.lookup(1356) + ":", 0xFF7200));
            }
            int count = inv.totalAmount(this.rank2);
            boolean sufficient = count >= this.need2;
            int colour = sufficient ? 0x00FF00 : 0xFF0000;
            sb.append(this.name2 + " x " + this.need2 + " " +
                TextUtil.colorize("(" + count + ")", colour) + " " +
                (sufficient ? "(" + Strings.lookup(903) + ")" : "(" + Strings.lookup(11) + Strings.lookup(521) + ")"));
            sb.append("\n");
        }

        // Third required item
        if (this.rank3 > 0) {
            if (showHelp) {
                sb.append(TextUtil.colorize(Strings.lookup(1356) + ":", 0xFF7200));
            }
            int count = inv.totalAmount(this.rank3);
            boolean sufficient = count >= this.need3;
            int colour = sufficient ? 0x00FF00 : 0xFF0000;
            sb.append(this.name3 + " x " + this.need3 + " " +
                TextUtil.colorize("(" + count + ")", colour) + " " +
                (sufficient ? "(" + Strings.lookup(903) + ")" : "(" + Strings.lookup(11) + Strings.lookup(521) + ")"));
            sb.append("\n");
        }

        // Required amounts
        if (this.minStrength > 0 || this.minAgility > 0 || this.minIntellect > 0) {
            sb.append(titleName + ":");
            sb.append("\n");
        }

        if (this.minStrength > 0) {
            // This amount is checked against goldCount, the next against silverCount and the last
            // against bronzeCount; unmet amounts get entry 521 appended and met ones get nothing.
            boolean sufficient = player.goldCount >= this.minStrength;
            int colour = sufficient ? 0x00FF00 : 0xFF0000;
            sb.append(Strings.lookup(397) + ":" + this.minStrength + " / " +
                TextUtil.colorize(player.goldCount + "", colour) + " " +
                (sufficient ? "" : "(" + Strings.lookup(521) + ")"));
            sb.append("\n");
        }

        if (this.minAgility > 0) {
            boolean sufficient = player.silverCount >= this.minAgility;
            int colour = sufficient ? 0x00FF00 : 0xFF0000;
            sb.append(Strings.lookup(398) + ":" + this.minAgility + " / " +
                TextUtil.colorize(player.silverCount + "", colour) + " " +
                (sufficient ? "" : "(" + Strings.lookup(521) + ")"));
            sb.append("\n");
        }

        if (this.minIntellect > 0) {
            boolean sufficient = player.bronzeCount >= this.minIntellect;
            int colour = sufficient ? 0x00FF00 : 0xFF0000;
            sb.append(Strings.lookup(399) + ":" + this.minIntellect + " / " +
                TextUtil.colorize(player.bronzeCount + "", colour) + " " +
                (sufficient ? "" : "(" + Strings.lookup(521) + ")"));
            sb.append("\n");
        }

        // The footer text also depends on showHelp.
        if (showHelp) {
            sb.append(Strings.lookup(1355));
        } else {
            sb.append(Strings.lookup(1277));
        }

        return sb.toString();
    }
}
