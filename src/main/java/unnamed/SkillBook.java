/*
 * Shows a hero's skills as a scrolling list in three groups, each under a header row, and turns
 * input events into a popup menu, a confirmation dialog or a listener notification. rebuild fills
 * the parallel arrays labels, levels and skillIndexes from the skills array. paint draws them
 * through paintList, which also records how many rows fit. onEvent sends an event first to an open
 * confirmDialog, then to an open popupMenu, and only then to list navigation, so these overlays
 * capture input while shown. getSelectedSkill and describeSkill map the selected row back to its
 * AttributeFormatter, and the scroll arithmetic in onEvent relies on the visibleRows value left by
 * the most recent paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SkillBook extends BaseScreen {

    /**
     * Height of the title bar drawn at the top of paint; the list starts directly beneath it.
     */
    private static final int headerHeight = Strings.fontHeight + 4;

    /**
     * Reuses GameRenderer.headerHeight as the space kept free under the list.
     */
    private final int footerHeight = GameRenderer.headerHeight;

    /**
     * Minimum row height; paintList divides the list height by this to get the row count, then
     * stretches the rows to fill the space.
     */
    private static final int rowPadding = Strings.lineHeight - 2;

    /**
     * Hero whose title and stats head the screen; when null, paint shows only a placeholder and
     * addSkillsOfType writes no rows.
     */
    public Hero hero;

    /**
     * Label of the popup entry last confirmed; getLabel returns it so a listener told through
     * notifyListener(0) can tell which entry was chosen.
     */
    private String selectedAction;

    /**
     * Screen width, and with height3 the screen height, given to the constructor; paint lays
     * everything out in this area.
     */
    private int width3;

    /**
     * Row index into labels; starts at 1 because row 0 is always the first group header.
     */
    public int selectedIndex = 1;
    private int height3;

    /**
     * Index of the first list row drawn at the top of the list area.
     */
    private int scrollOffset;

    /**
     * Total row count, including the three header rows; rebuild sets it to labels.length.
     */
    private int itemCount;

    /**
     * Number of rows that fit; paintList writes it on each paint, and the up and down handling
     * reads it to keep the selection in view.
     */
    private int visibleRows;

    /**
     * Row positions of the three group headers; these rows get their own colours and selection
     * skips them. Until rebuild runs with skills, all three are 0.
     */
    private int[] highlightIndexes;

    /**
     * Parallel arrays indexed by row: labels holds display text, levels holds -1 for enabled
     * skills or the skill level otherwise, and skillIndexes holds the skill's position in skills;
     * header rows keep 0 in levels and skillIndexes.
     */
    private String[] labels;

    private int[] levels;

    private int[] skillIndexes;

    public AttributeFormatter[] skills;

    /**
     * Action menu opened by event 53; while it is non-null it receives events, unless
     * confirmDialog is open.
     */
    public ChoiceList popupMenu;

    /**
     * Confirmation dialog opened from the popup entry Strings.text(57); it is drawn and handled
     * ahead of popupMenu.
     */
    public ChoiceList confirmDialog;

    /**
     * Creates the default header array before rebuild, so isHighlighted has values to compare
     * against even when skills is null and rebuild returns early.
     */
    public SkillBook(byte b, Hero hero, AttributeFormatter[] skills, int width, int height) {
        super((short) b);
        this.highlightIndexes = new int[3];
        this.hero = hero;
        this.skills = skills;
        this.width3 = width;
        this.height3 = height;
        this.rebuild();
    }

    /**
     * Drops the shared Game.entries list; event 65537 calls this before notifying the listener,
     * and the kind 7/40 menu looks up its best entry in that list.
     */
    public final void refresh() {
        Game.entries = null;
    }

    /**
     * Draws the title bar, then the skill list in the space between header and footer, then at
     * most one overlay, with confirmDialog taking precedence over popupMenu.
     */
    public final void paint(Graphics g, int clipX, int clipY) {
        int x0 = 0;
        int y0 = 0;
        GameRenderer.clearToColor(g, 6310728);
        // Without a hero only a placeholder string is drawn and nothing else is painted.
        if (this.hero == null) {
            g.setColor(16777215);
            g.drawString("--", width3 >> 1, width3 >> 1, 33);
            return;
        }

        GameRenderer.drawLabeledBarSimple(g,
                null,
                x0, y0,
                this.width3,
                this.headerHeight, 1);

        // The header text includes the hero title only on screens wider than 200 px, followed by
        // Strings.get(239) and the hero's stat 78, each colourized.
        TextUtil c = TextUtil.parse(
                (this.width3 > 200 ? (this.hero.title + " ") : "") +
                TextUtil.colorize(Strings.get(239), 0x0000FF) +
                TextUtil.colorize(this.hero.getStat((byte) 78) + "", 0xFF0000));

        g.setColor(8875091);
        int gap = 2;
        // Anchor 33 is HCENTER|BOTTOM in MIDP, so the text is centred and its bottom sits the gap
        // below half of headerHeight plus lineHeight.
        c.draw(g, this.width3 >> 1,
                headerHeight * 0 + (headerHeight + Strings.lineHeight >> 1) + gap,
                33);

        // In activeType 12 at depth 4, the renderer is shown and pointed at the centre of the
        // header's bottom edge.
        if (Game.activeType == 12 && Game.depth == 4) {
            Game.setRendererVisible(true);
            Game.onViewportChanged(this.width3 >> 1,
                    headerHeight * 0 + this.headerHeight,
                    20, 2);
        }
        y0 += this.headerHeight * 0;


        // The list gets the height left after the header and footerHeight; for example height3
        // 320, header 20 and footer 30 leave 270 px.
        this.paintList(g, x0, y0 + this.headerHeight, this.width3,
                this.height3 - (y0 + this.headerHeight) - this.footerHeight,
                this.selectedIndex, this.scrollOffset);
        if (this.confirmDialog != null) {
            this.confirmDialog.paintList(g);
        } else if (this.popupMenu != null) {
            this.popupMenu.paintList(g);
        }
    }

    /**
     * Draws visible rows from offsetTop, with index marking the selected row, then the scroll bar
     * and a marker when more rows follow. Rows are sized to fill the height exactly: with height
     * 200 and rowPadding 14, (200 - 2) / 14 gives 14 rows, 200 / 14 gives a rowHeight of 14, and
     * the 4 px left over is split so listY is y + 2.
     */
    private void paintList(Graphics g, int x, int y, int width, int height, int index, int offsetTop) {
        int paddingVertical = 2;
        if (this.labels == null || this.levels == null) {
            return;
        }
        int labelCount = this.labels.length;
        // The height must be at least paddingVertical plus rowPadding, because a count of zero
        // rows would make the next division fail.
        int visibleRowCount = (height - paddingVertical) / rowPadding;
        // Stored for onEvent, which scrolls by it.
        this.visibleRows = visibleRowCount;
        int rowHeight = height / visibleRowCount;
        // Centres the rows vertically by shifting them down by half the unused height.
        int listY = y + (height - visibleRowCount * rowHeight >> 1);
        int labelOffsetY = rowHeight - Strings.lineHeight >> 1;
        for (int row = 0; row < visibleRowCount; row++) {
            int row_offset = offsetTop + row;
            boolean selected = index == row_offset;
            // The background alternates by screen row, not by list index; the selection colour
            // overrides it, and the header colour overrides both.
            g.setColor((row & 1) == 0 ? 16709814 : 14409379);
            if (selected) {
                g.setColor(16764491);
            }
            if (row_offset == this.highlightIndexes[0] ||
                    row_offset == this.highlightIndexes[1] ||
                    row_offset == this.highlightIndexes[2]) {
                g.setColor(9738082);
            }
            g.fillRect(x + 1, listY + rowHeight * row + 1, width - 2, rowHeight);
            // In activeType 12 at depth 5 with a dialog open, the renderer is pointed at the
            // centre of the selected row.
            if (Game.activeType == 12 && Game.depth == 5 && selected && Game.activeDialog != null) {
                Game.setRendererVisible(true);
                Game.onViewportChanged(x + (width >> 1),
                        listY + rowHeight * row + (rowHeight >> 1),
                        17, 2);
            }
            // Rows past the end of labels keep only their background.
            if (offsetTop + row < this.labels.length) {
                // Header rows draw their label in the header text colour and have no level column.
                if (row_offset == this.highlightIndexes[0] ||
                        row_offset == this.highlightIndexes[1] ||
                        row_offset == this.highlightIndexes[2]) {
                    g.setColor(16772526);
                    g.drawString(this.labels[offsetTop + row],
                            x + 10,
                            listY + rowHeight * row + labelOffsetY,
                            20);
                } else if (row_offset >= 0 && row_offset < this.labels.length && this.labels[row_offset] != null) {
                    g.setColor(6310728);
                    int rowTop = listY + rowHeight * row;
                    String label = this.labels[row_offset];
                    int skillIndex = this.skillIndexes[row_offset];
                    // For kind 39 the row built from skills[0] gets a Strings.text(891) prefix;
                    // kind 6 adds a Strings.text(887) prefix to rows for skills at positions 23 to
                    // 27.
                    if (this.kind == 39 && skillIndex == 0) {
                        label = "(" + Strings.text(891) + ")" + label;
                    }
                    if (this.kind == 6) {
                        if (skillIndex >= 23 && skillIndex < 28) {
                            label = "(" + Strings.text(887) + ")" + label;
                        }
                    }
                    // The room for the label is the screen width minus the width of "(" +
                    // Strings.text(241) + ")" and 30 px, which leaves space for the level column;
                    // longer labels go through drawFittedText, which gets the selected flag and a
                    // y measured from the row bottom.
                    int l = Strings.font.stringWidth(label);
                    int t = Strings.font.stringWidth("(" +
                            Strings.text(241) + ")");
                    int paddingX = 30;
                    t += paddingX;
                    if (l < this.width3 - t) {
                        g.drawString(label, x + 10, rowTop + labelOffsetY, 20);
                    } else {
                        GameRenderer.drawFittedText(g, label, x + 10,
                                rowTop + rowHeight - labelOffsetY,
                                this.width3 - t, selected);
                    }
                    // The level column is right-aligned 15 px inside the list edge, since anchor
                    // 24 is RIGHT|TOP.
                    int levelX = x + width - 15;
                    // Enabled skills, stored as -1, and rows at level 0 show Strings.text(240)
                    // instead of a number.
                    if (this.levels[row_offset] <= 0) {
                        g.setColor(255);
                        g.drawString("(" + Strings.text(240) + ")", levelX,
                                rowTop + labelOffsetY, 24);
                    } else {
                        // Kinds 7 and 40 show level 1 as Strings.text(241) and higher levels as a
                        // step up from the previous one; for example a stored 3 draws (2->3
                        // followed by Strings.text(242)).
                        if (this.kind == 7 || this.kind == 40) {
                            if (this.levels[row_offset] == 1) {
                                g.drawString("(" + Strings.text(241) + ")", levelX,
                                        rowTop + labelOffsetY, 24);
                            } else {
                                TextUtil c = TextUtil.parse(
                                        "(" +
                                                (this.levels[row_offset] - 1) + "->" +
                                                TextUtil.colorize(this.levels[row_offset] + "", 62752) +
                                                Strings.text(242)
                                                + ")");
                                c.draw(g, levelX, rowTop + labelOffsetY, 24);
                            }
                        } else {
                            // Other kinds show the stored level with the Strings.text(242) suffix.
                            g.drawString("(" + this.levels[row_offset] +
                                            Strings.text(242) + ")",
                                    levelX, rowTop + labelOffsetY, 24);
                        }
                    }
                }
            }
        }
        int sliderColorBg = 16773787;
        int sliderColorFg = 19539;
        // The scroll bar takes the first visible row, the selection relative to it, the visible
        // count and the total row count including headers.
        GameRenderer.drawScrollBar(g, x + width - 12, listY, 10, rowHeight * visibleRowCount, offsetTop,
                index - offsetTop,
                this.visibleRows, labelCount, GameRenderer.gaugeImage, sliderColorBg, sliderColorFg);
        // A frame marker below the list shows that rows remain past the last visible one.
        if (offsetTop + visibleRowCount < labelCount) {
            GameRenderer.drawFrame(g, x + (width >> 1), listY + height, 17, 3);
        }
    }

    /**
     * Returns the popup label last confirmed, or null if none has been.
     */
    public final String getLabel() {
        return this.selectedAction;
    }

    /**
     * Maps selectedIndex through skillIndexes into skills, returning null when either index is out
     * of range or an array is missing. A header row would map to skills[0], since headers keep 0
     * in skillIndexes, but navigation steps over headers.
     */
    public final AttributeFormatter getSelectedSkill() {
        if (this.skills == null || this.skillIndexes == null
                || this.highlightIndexes == null) {
            return null;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.skillIndexes.length) {
            int skillIndex;
            if ((skillIndex = this.skillIndexes[this.selectedIndex]) >= 0 &&
                    skillIndex < this.skills.length) {
                return this.skills[skillIndex];
            }
            return null;
        }
        return null;
    }

    /**
     * Handles one input event. In both overlays, 65537 closes the overlay, 65536 or 53 confirms,
     * and any other type is forwarded to the overlay; only with neither open does the event move
     * the selection, leave the screen or open a menu.
     */
    public final void onEvent(int type, int action) {
        AttributeFormatter slot;
        if (this.confirmDialog != null) {
            if (type == 65537) {
                this.confirmDialog = null;
                return;
            }
            if (type != 65536 && type != 53) {
                this.confirmDialog.onEvent(type, action);
                return;
            } else if (this.confirmDialog.getSelectedIndex() == 1) {
                this.confirmDialog = null;
                return;
            } else {
                this.notifyListener(0);
                return;
            }
        }
        if (this.popupMenu != null) {
            if (type == 65537) {
                this.popupMenu = null;
                return;
            } else if (type != 65536 && type != 53) {
                this.popupMenu.onEvent(type, action);
                return;
            } else {
                // The chosen label is kept in selectedAction so getLabel can report it.
                this.selectedAction = this.popupMenu.getLabel();
                // Strings.text(43) closes the menu, Strings.text(57) opens a confirmation showing
                // the selected skill's computeScaled value, and any other entry goes to the
                // listener.
                if (Strings.text(43).equals(this.selectedAction)) {
                    this.popupMenu = null;
                    return;
                } else if (Strings.text(57).equals(this.selectedAction)) {
                    if ((slot = this.getSelectedSkill()) == null) {
                        return;
                    } else {
                        int useLevel = slot.computeScaled(this.hero);
                        String s = Strings.text(1167) +
                                useLevel +
                                ResourceStrings.replaceToken(Strings.get(1168), Strings.get(Strings.defaultKey));
                        int popupX = 0;
                        int popupY = GameRenderer.centerY - 75;
                        // The dialog offers Strings.confirmOptions and shows the message in a 100
                        // px tall info area at GameRenderer.centerY - 75, with its choices 105 px
                        // below that.
                        this.confirmDialog = new ChoiceList(-1, popupY + 100 + 5, -1, -1, Strings.confirmOptions, null, -1, popupY, -1, 100, new String[]{s}, null);
                        return;
                    }
                } else {
                    this.notifyListener(0);
                    return;
                }
            }
        }
        switch (type) {
            // Event 50 moves the selection up; with itemCount 4 there is exactly one skill row, so
            // nothing moves.
            case 50:
                if (this.itemCount == 4) {
                    break;
                }
                // Steps over headers; from row 1 this passes header 0 and reaches -1, which
                // triggers the wrap below.
                --this.selectedIndex;
                while (this.isHighlighted(this.selectedIndex)) {
                    --this.selectedIndex;
                }
                if (this.selectedIndex < 0) {
                    // Wraps to the last row, stepping back over up to two trailing headers left by
                    // empty groups, and shows the last page: itemCount 10 with visibleRows 6 gives
                    // a scrollOffset of 4.
                    this.selectedIndex = this.itemCount - 1;
                    if (this.isHighlighted(this.selectedIndex)) {
                        --this.selectedIndex;
                    }
                    if (this.isHighlighted(this.selectedIndex)) {
                        --this.selectedIndex;
                    }
                    this.scrollOffset = this.itemCount - this.visibleRows >= 0 ? this.itemCount - this.visibleRows : 0;
                }
                // Scrolls up just enough to put the selection on the top visible row.
                if (this.selectedIndex < this.scrollOffset) {
                    this.scrollOffset = this.selectedIndex;
                }
                GameRenderer.scrollTick = 0;
                break;
            // Event 56 moves the selection down, skipping headers the same way.
            case 56:
                if (this.itemCount == 4) {
                    break;
                }
                ++this.selectedIndex;
                while (this.isHighlighted(this.selectedIndex)) {
                    ++this.selectedIndex;
                }
                // Past the end the selection wraps to row 1, stepping over headers at 1 and 2 when
                // the first groups are empty, and the list scrolls back to the top.
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 1;
                    if (this.isHighlighted(this.selectedIndex)) {
                        ++this.selectedIndex;
                    }
                    if (this.isHighlighted(this.selectedIndex)) {
                        ++this.selectedIndex;
                    }
                    this.scrollOffset = 0;
                }
                // The offset moves just far enough that the selection sits on the last
                // visible row.
                if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
                    this.scrollOffset = this.selectedIndex - this.visibleRows + 1;
                }
                break;
            // Event 65537 clears Game.entries and notifies the listener with no argument.
            case 65537:
                this.refresh();
                this.notifyListener();
                break;
            case 53: { // '5'
                if ((slot = this.getSelectedSkill()) == null) {
                    break;
                }
                // Kinds 6 and 39 use the second menu below, kinds 7 and 40 build a menu with an
                // info panel, and any other kind opens nothing.
                if (this.kind != 6 && this.kind != 39) {
                    if (this.kind == 7 || this.kind == 40) {
                        String menuItems[];
                        String menuInfo[];
                        // message is the shared info text for every entry that has none of its
                        // own.
                        String message = describeSkill(slot);
                        AttributeFormatter skill = slot;
                        if (skill == null) {
                            menuItems = null;
                        } else {
                            Vector vector = new Vector();
                            vector.addElement(Strings.text(43));
                            // A skill that is not enabled gets Strings.text(47), the description
                            // entry and, when Game.entries holds a best entry for its index, the
                            // top-level entry; in kind 40 this also needs the local player to have
                            // a partner. Otherwise only the description entry follows
                            // Strings.text(43).
                            if (!skill.enabled && (this.kind != 40 || Game.localPlayer.hasPartner())) {
                                vector.addElement(Strings.text(47));
                                vector.addElement("技能作用说明");
                                if (Game.pickBestOfKind(Game.entries, skill.index) != null) {
                                    vector.addElement("学习到最高级");
                                }
                            } else {
                                vector.addElement("技能作用说明");
                            }
                            menuItems = new String[vector.size()];
                            vector.copyInto(menuItems);
                        }
                        // menuInfo runs parallel to menuItems: the top-level entry describes the
                        // best entry found, the description entry uses slot.describe(), and the
                        // rest share message.
                        menuInfo = new String[menuItems.length];
                        for (int n = 0; n < menuInfo.length; n++) {
                            if (menuItems[n].equals("学习到最高级")) {
                                menuInfo[n] = describeSkill(Game.pickBestOfKind(Game.entries, slot.index));
                            } else if (menuItems[n].equals("技能作用说明")) {
                                menuInfo[n] = slot.describe();
                            } else {
                                menuInfo[n] = message;
                            }
                        }
                        int offsetX = 10;
                        int windowY = GameRenderer.headerHeight + 2;
                        // Worked example: 3 items at lineHeight 16 with GameRenderer.headerHeight 30
                        // give windowY 32 and windowH 54. On a 320 px screen, popupSpace is 234,
                        // so the menu sits at y 234 and the info area is 234 - 32 - 3 = 199 px
                        // tall.
                        int windowH = Strings.lineHeight * menuItems.length + 3 + 3;
                        int windowX = offsetX;
                        int windowWidth = GameRenderer.screenWidth - offsetX * 2;
                        int popupSpace = GameRenderer.screenHeight - windowH - windowY;
                        // The menu spans the screen width minus 10 px on each side and sits at the
                        // bottom, with its info area filling the space from windowY down to 3 px
                        // above the menu.
                        this.popupMenu = new ChoiceList(windowX, popupSpace, windowWidth, windowH, menuItems,
                                null,
                                windowX,
                                windowY,
                                windowWidth,
                                popupSpace - windowY - 3,
                                menuInfo,
                                null);
                        if (this.popupMenu != null) {
                            this.popupMenu.setColorScheme();
                            this.popupMenu.autoScroll = false;
                        }
                        // In activeType 12 at depth 6, the menu opens with Strings.text(47)
                        // already selected.
                        if (Game.activeType == 12 && Game.depth == 6) {
                            this.popupMenu.selectItem(Strings.text(47), true);
                        }
                        break;
                    }
                    break;
                }
                // For kinds 6 and 39, the menu always starts with Strings.text(43) and the
                // description entry.
                AttributeFormatter skill = slot;
                String menuItems[];
                if (skill == null) {
                    menuItems = null;
                } else {
                    Vector vector1 = new Vector();
                    vector1.addElement(Strings.text(43));
                    vector1.addElement("技能作用说明");
                    // For a skill of kind 2, one already in a hero item slot gets
                    // Strings.text(96), and otherwise Strings.text(95) and Strings.text(57) are
                    // added; in kind 39 either addition needs the hero to be the player's partner.
                    if (skill.kind == 2) {
                        if (this.hero == null) {
                            menuItems = null;
                        } else {
                            if (this.hero.indexOfItemSlot(skill.index) >= 0) {
                                if (this.kind == 39) {
                                    if (this.hero.isPlayerPartner()) {
                                        vector1.addElement(Strings.text(96));
                                    }
                                } else {
                                    vector1.addElement(Strings.text(96));
                                }
                            } else if (this.kind != 39 || this.hero.isPlayerPartner()) {
                                vector1.addElement(Strings.text(95));
                                vector1.addElement(Strings.text(57));
                            }
                            menuItems = new String[vector1.size()];
                            vector1.copyInto(menuItems);
                        }
                    } else {
                        // Other skill kinds offer only Strings.text(57), and only when the local
                        // player is at level 13 or above and, in kind 39, the hero is the player's
                        // partner.
                        if (this.kind != 39 || this.hero.isPlayerPartner()) {
                            if (((Unit) Game.localPlayer).level >= 13) {
                                vector1.addElement(Strings.text(57));
                            }
                        }
                        menuItems = new String[vector1.size()];
                        vector1.copyInto(menuItems);
                    }
                }
                this.popupMenu = new ChoiceList(-1, -1, 100, -1, menuItems);
            }
            break;
        }
    }

    /**
     * Builds the info text for a skill: its name, then Strings.text(1169) alone for level 0 or
     * below; otherwise a level and group tag, the effect text, the current level, any required
     * character level and a list of costs. Returns an empty string for null.
     */
    private final String describeSkill(AttributeFormatter skill) {
        if (skill == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        buf.append(skill.name);
        if (skill.level <= 0) {
            buf.append("\n");
            buf.append(Strings.text(1169));
        } else {
            StringBuffer tag = new StringBuffer();
            tag.append("(");
            // For example, level 3 with a group gives "(3" + Strings.text(242) + " " + the group
            // text + Strings.text(12) + ")"; kind 40 inserts Strings.text(782) before the group
            // text.
            tag.append("" + skill.level + Strings.text(242));
            if (skill.group > 0) {
                tag.append(" ");
                if (this.kind == 40) {
                    tag.append(Strings.text(782));
                }
                tag.append(Strings.get(Strings.skillGroupTextIds[skill.group]));
                tag.append(Strings.text(12));
            }
            tag.append(")");
            buf.append(" " + tag.toString());
            buf.append("\n");
            skill.appendEffectText(buf);
            // The current level comes from the selected row, not from skill: a stored 4 gives 3,
            // while an enabled row, stored as -1, shows skill.level.
            int level = this.levels[this.selectedIndex] - 1;
            if (this.levels[this.selectedIndex] == -1) {
                level = skill.level;
            }
            buf.append("当前技能等级:" + level);
            buf.append("\n");
            StringBuffer requirements = new StringBuffer();
            if (skill.requiredLevel > 0) {
                requirements.append("需要人物等级:");
                requirements.append(skill.requiredLevel);
            }
            if (requirements.length() > 0) {
                requirements.append("\n");
            }
            buf.append(requirements.toString());
            String conditionTag;
            // When getStats yields at least four costs, each positive one is listed with its
            // amount coloured by whether there is enough and then the amount owned; costs[0] is
            // checked against the hero, and costs 1 to 3 against stats 15, 16 and 17 of the local
            // player. A skill whose group does not match the hero first gets the Strings.get(243)
            // warning.
            boolean learnable = skill.matchesGroup(this.hero);
            int[] costs;
            if ((costs = skill.getStats((Unit) this.hero)) != null && costs.length >= 4) {
                StringBuffer conditions = new StringBuffer();
                if (!learnable) {
                    conditions.append(TextUtil.colorize(Strings.get(243), 16711680));
                    conditions.append("\n");
                }
                if (costs[0] > 0) {
                    conditions.append(Strings.text(244));
                    conditions.append(TextUtil.colorize("" + costs[0],
                            this.hero.attackPower >= costs[0] ? 6497781 : 16711680));
                    conditions.append(" 现拥有(" +
                            TextUtil.colorize("" + this.hero.getStat((byte) 78), 2384846) + ")");
                    conditions.append("\n");
                }
                if (costs[1] > 0) {
                    conditions.append(Strings.text(245));
                    conditions.append(TextUtil.colorize("" + costs[1],
                            Game.localPlayer.getStat((byte) 15) >= costs[1] ? 6497781 : 16711680));
                    conditions.append(" 现拥有(" +
                            TextUtil.colorize("" + Game.localPlayer.getStat((byte) 15), 2384846) + ")");
                    conditions.append("\n");
                }
                if (costs[2] > 0) {
                    conditions.append(Strings.text(246));
                    conditions.append(TextUtil.colorize("" + costs[2],
                            Game.localPlayer.getStat((byte) 16) >= costs[2] ? 6497781 : 16711680));
                    conditions.append(" 现拥有(" +
                            TextUtil.colorize("" + Game.localPlayer.getStat((byte) 16), 89335) + ")");
                    conditions.append("\n");
                }
                if (costs[3] > 0) {
                    conditions.append(Strings.text(247));
                    conditions.append(TextUtil.colorize("" + costs[3],
                            Game.localPlayer.getStat((byte) 17) >= costs[3] ? 6497781 : 16711680));
                    conditions.append(" 现拥有(" +
                            TextUtil.colorize("" + Game.localPlayer.getStat((byte) 17), 8066816) + ")");
                    conditions.append("\n");
                }
                // trim drops the last newline, so exactly one newline follows the conditions.
                conditionTag = conditions.toString().trim();
            } else {
                conditionTag = "";
            }
            buf.append(conditionTag);
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * True when index is one of the three header rows.
     */
    private boolean isHighlighted(int index) {
        if (index == this.highlightIndexes[0]) {
            return true;
        }
        if (index == this.highlightIndexes[1]) {
            return true;
        }
        if (index == this.highlightIndexes[2]) {
            return true;
        }
        return false;
    }

    public final void release() {
    }

    /**
     * Writes each non-null skill of the given kind, in array order, into consecutive rows after
     * insertIndex, and returns the row after the last one written, which is the next header row
     * when the counts in rebuild agree. Returns -1 without writing when there is no hero.
     */
    private int addSkillsOfType(int insertIndex, byte typeFilter) {
        if (this.hero == null) {
            return -1;
        }
        int index = insertIndex + 1;
        for (byte i = 0; i < this.skills.length; i++) {
            AttributeFormatter skill;
            if ((skill = this.skills[i]) != null && skill.kind == typeFilter) {
                this.labels[index] = skill.name;
                // Kind 40 adds the group name as a prefix; kinds 6 and 39 add Strings.text(899)
                // and the one-based item slot, so slot 0 shows as 1.
                if (this.kind == 40) {
                    this.labels[index] = "(" + Strings.get(Strings.skillGroupTextIds[skill.group]) + ")" + this.labels[index];
                }
                if (this.kind == 6 || this.kind == 39) {
                    int lvl;
                    if ((lvl = this.hero.indexOfItemSlot(skill.index)) >= 0) {
                        this.labels[index] = "(" + Strings.text(899) + (lvl + 1) + ")" + this.labels[index];
                    }
                }
                // Enabled skills are stored as -1 so paint and describeSkill can tell them from a
                // numeric level.
                this.levels[index] = skill.enabled ? -1 : (int) skill.level;
                this.skillIndexes[index] = i;
                System.out.println("i===" + i + "  skill.id" + skill.index);
                index++;
            }
        }
        return index;
    }

    /**
     * Replaces the skill array and rebuilds the rows; selectedIndex and scrollOffset keep their
     * values, apart from the selection being moved off a header.
     */
    public final void setSkills(AttributeFormatter[] slots) {
        this.skills = slots;
        this.rebuild();
    }

    /**
     * Lays out the rows as header 0, the kind-1 skills, a header, the kind-3 skills, a header,
     * then the kind-2 skills. With 2 kind-1, 1 kind-3 and 2 kind-2 skills and an expCount of 5,
     * there are 8 rows, with headers at 0, 3 and 5 and skills at 1-2, 4 and 6-7.
     */
    public final void rebuild() {
        if (this.skills == null) {
            return;
        }
        byte expCount = Unit.countSlots(this.skills, (byte) -1);
        byte passiveCount = Unit.countSlots(this.skills, (byte) 1);
        byte activeCount = Unit.countSlots(this.skills, (byte) 3);
        // Three extra rows hold the headers; expCount, from countSlots with -1, sizes the skill
        // rows.
        this.labels = new String[expCount + 3];
        this.levels = new int[expCount + 3];
        this.skillIndexes = new int[expCount + 3];
        this.itemCount = this.labels.length;
        this.highlightIndexes = new int[]{0,
                passiveCount + 1, passiveCount + activeCount + 2};
        this.labels[this.highlightIndexes[0]] = AttributeFormatter.labels[1];
        this.labels[this.highlightIndexes[1]] = AttributeFormatter.labels[3];
        this.labels[this.highlightIndexes[2]] = AttributeFormatter.labels[2];
        int i = 0;
        // Each call starts one past the index it is given, so the header row between groups stays
        // free.
        i = this.addSkillsOfType(i, (byte) 1);
        i = this.addSkillsOfType(i, (byte) 3);
        i = this.addSkillsOfType(i, (byte) 2);
        // Moves the selection forward past up to two consecutive headers, such as headers at 0 and
        // 1 when there are no kind-1 skills.
        if (this.isHighlighted(this.selectedIndex)) {
            ++this.selectedIndex;
        }
        if (this.isHighlighted(this.selectedIndex)) {
            ++this.selectedIndex;
        }
    }
}
