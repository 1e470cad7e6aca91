/*
 * Shows a pet's details in a tabbed panel and, for kind 2, lets the player move attribute points
 * between six attributes before committing them. The constructor builds the tab strip, and
 * initView builds every list's labels and values plus a snapshot of the pet's stats. paint draws
 * the header, the selected tab's top block and scrolling list, and any open ChoiceList dialog on
 * top. onEvent moves per-tab cursors and writes point changes straight to the pet, counting them
 * in addedValues and pointsSpent. Its dialogs either commit those counts as the new baseline and
 * rebuild, or undo them through applyChanges. refresh undoes pending changes and restores the
 * sprite state saved by the constructor, so it runs before the screen is left.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The code branches on three kinds: 2 (point editing, three tabs, timed-effect rows), 38 (four
 * tabs, with a fusion-slot tab and a percent column) and 191 (three tabs fixed on tab 1, with two
 * extra skill rows in the option list).
 */
public final class PetPanel extends BaseScreen {

    private TabStrip menu;
    private ChoiceList dialog;
    /**
     * Number of tabs: 3, or 4 for kind 38. It sets the length of every per-tab array below.
     */
    private int count = 3;
    /**
     * Selected item per tab, as an index into that tab's whole list rather than into the visible
     * page.
     */
    private int[] cursor;
    /**
     * Item count per tab, set in initView; the up and down keys wrap the cursor at this bound.
     */
    private int[] slotMax;
    /**
     * Index of the first visible item per tab. The key handlers keep offset <= cursor < offset +
     * pageSize.
     */
    private int[] offset;
    /**
     * Visible rows per tab. It is written only when that tab's list is painted, so it stays zero
     * until the tab has been drawn once.
     */
    private int[] pageSize;
    /**
     * Pixel height of one list row per tab, recorded while painting.
     */
    private int[] rowHeights;
    /**
     * Top y of each tab's list area, as last painted.
     */
    private int[] barTops;
    /**
     * Height of each tab's list area, as last painted.
     */
    private int[] barSizes;
    /**
     * True while attribute points come from the free pool. It turns false when key 52 is pressed
     * on an unchanged panel, which switches to paid mode where each removed point is charged. Key
     * 54 on an unchanged panel sets it back to true.
     */
    private boolean instant = true;
    /**
     * Live value of the pet's free-point stat 0x4f during editing. It rises when a point is taken
     * off an attribute and falls when one is added.
     */
    public int pointsSpent = 0;
    /**
     * Free points at the last initView or commit. pointsSpent - basePoints is the net change that
     * is painted, summarised and refunded.
     */
    public int basePoints = 0;
    private String[] rowLabels = null;
    /**
     * The six attribute stats, in rowLabels order, as last read by readValues.
     */
    private int[] currentValues = null;
    /**
     * Net points added (positive) or removed (negative) per attribute since the last commit,
     * indexed like rowLabels. applyChanges reverses these and zeroes them.
     */
    public int[] addedValues = null;
    /**
     * Per attribute, the total stat minus its base stat (ids 0x22 to 0x27). It is taken once in
     * initView and not changed by point edits.
     */
    private int[] diffValues = null;
    /**
     * Kind 38 only: six values shown as percentages in the right column of tab 0.
     */
    public int[] percentValues = null;
    /**
     * Drawn after text(793) in the pet row for kind 38.
     */
    public String subtitle = "";
    private String[] optionLabels = null;
    private String[] optionValues = null;
    private String[] detailLabels = null;
    private String[] detailValues = null;
    private String[] tabLabels = null;
    private String[] tabValues = null;
    /**
     * Height of the tab strip row that sits under the 25 px header.
     */
    private static int lineHeight = Strings.fontHeight;
    /**
     * One text line, plus 27 px for the three bars that drawPetRow places from y + h - 27
     * downward, plus a 3 px margin.
     */
    private int detailHeight = Strings.fontHeight + 27 + 3;
    /**
     * Three text lines plus 3 px, so drawAttributeBars gets a step of fontHeight + 1 per line.
     */
    private static int blockHeight = Strings.fontHeight * 3 + 3;
    private static int barHeight = Strings.fontHeight;
    private static int footerHeight = GameRenderer.headerHeight;
    private static int rowUnit = Strings.fontHeight;
    private int width;
    private int height;
    public Hero pet;
    private boolean savedFlag;
    /**
     * Option values parsed to ints when the snapshot is taken (oldValues) and at the latest
     * refresh (newValues). Their differences colour the option list and fill the change summary.
     */
    private int[] oldValues;
    private int[] newValues;
    /**
     * Stats 2 and 3 at snapshot time; buildChangeText compares them with the current values.
     */
    private int hitRate;
    private int dodgeRate;
    /**
     * The sprite's frame sequence from before the constructor changed it; refresh puts it back.
     */
    private byte[] savedBytes;
    public String[] texts = null;
    /**
     * Number of timed-effect rows at the top of tab 0: 0 to 2, and set only for kind 2. Attribute
     * rows start at this index.
     */
    public int effectCount = 0;
    private String[] effectLabels = {"", ""};
    /**
     * The last slot of kind 3 (activeSkill) and of kind 2 (autoSkill) that buildLabels found on
     * the pet.
     */
    public AttributeFormatter activeSkill = null;
    public AttributeFormatter autoSkill = null;

    /**
     * x and y are stored as the panel's width and height.
     */
    public PetPanel(short kind, Hero pet, int x, int y) {
        super(kind);
        this.pet = pet;
        width = x;
        height = y;
        if (kind == 38) {
            count = 4;
        }
        cursor = new int[count];
        slotMax = new int[count];
        offset = new int[count];
        pageSize = new int[count];
        rowHeights = new int[count];
        barTops = new int[count];
        barSizes = new int[count];
        // The "/t2" string table supplies the tab labels and the dialog texts at indexes 0 to 17.
        // If it is missing, construction stops with menu null, and getSelectedRow then returns -3.
        texts = ResourceStrings.readStringArray("/t2");
        if (texts == null) {
            return;
        }
        String labels[] = new String[count];
        labels[0] = texts[0];
        labels[1] = texts[1];
        if (kind == 38) {
            labels[2] = Strings.text(802);
            labels[3] = Strings.text(981);
        } else {
            labels[2] = texts[2];
        }
        Strings.font.stringWidth(texts[16]);
        // Every tab gets the same width: the widest label plus 10 px.
        int l = Strings.maxWidth(labels) + 10;
        menu = new TabStrip(labels, 2, 25, l, lineHeight);
        // Without a pet or sprite the view is never built; rowLabels, addedValues and the other
        // lists stay null, and refresh or any point key would fail on them.
        if (pet == null) {
            return;
        }
        if (pet.sprite == null) {
            return;
        }
        // The sprite's highlight flag and frame sequence are saved before this screen changes
        // them, so that refresh can put them back on exit.
        savedFlag = pet.sprite.isHighlighted();
        SpriteAnimation sprite = pet.sprite;
        savedBytes = sprite.frameSequence;
        pet.sprite.selectSequenceById(0);
        pet.sprite.setHighlighted(true);
        initView();
        // When Game.isActive, tab 0 starts on the attribute row whose label equals the text for
        // the pet's variant. With no match, the cursor stays at 0.
        if (Game.isActive()) {
            byte variant = ((Unit) pet).variant;
            if (rowLabels != null) {
                String label = ResourceStrings.messageFor(variant);
                for (int row = 0; row < rowLabels.length; row++) {
                    if (rowLabels[row] != null && rowLabels[row].equals(label)) {
                        cursor[0] = row;
                        break;
                    }
                }
            }
        }
        // Kind 191 opens on tab 1. Keys 49 and 51 do not change tabs for it, so it stays there.
        if (kind == 191 && menu != null) {
            menu.setSelected(1);
        }
    }

    /**
     * Undoes uncommitted point changes, then restores the frame sequence and highlight flag saved
     * by the constructor. It needs the constructor to have passed its pet and sprite checks.
     */
    public final void refresh() {
        applyChanges();
        pet.sprite.setFrameSequence(savedBytes);
        pet.sprite.setHighlighted(savedFlag);
    }

    /**
     * Draws in a fixed order: background, a 25 px header bar, the tab strip, the selected tab's
     * top block and list, the outer frame, and last any dialog, so the dialog covers everything
     * else.
     */
    public final void paint(Graphics g, int i, int j) {
        GameRenderer.clearToColor(g, 5456508);
        if (pet == null) {
            g.setColor(0xffffff);
            // Anchor 0x21 is HCENTER|BOTTOM in MIDP Graphics.
            g.drawString("--", width >> 1, width >> 1, 0x21);
            return;
        }
        GameRenderer.drawLabeledBarSimple(g, (new StringBuffer()).append(pet.title).append(" ( ID : ").append(pet.typeId).append(")").toString(), 0, 0, width, 25, 1);
        if (menu != null) {
            menu.draw(g);
        }
        // Each case sizes its list as the panel height minus the header, tab strip, top block and
        // footer, so the list ends exactly footerHeight above the bottom.
        switch (getSelectedRow()) {
            case 0:
                drawPetRow(g, pet, 2, 25 + lineHeight, width, detailHeight);
                g.setColor(13879710);
                g.fillRect(0, 25 + lineHeight + detailHeight, width, barHeight);
                if (kind == 2) {
                    String pointsLabel = texts[17];
                    g.setColor(6310728);
                    // Anchor 0x14 is TOP|LEFT. The label is drawn at the top of the points bar.
                    g.drawString(pointsLabel, 4, 25 + lineHeight + detailHeight, 0x14);
                    int labelWidth = Strings.font.stringWidth(pointsLabel);
                    // basePoints is drawn 20 px after the label and the net change 40 px after it,
                    // both centred vertically in the bar.
                    GameRenderer.drawGlyphString(g, (new StringBuffer()).append("").append(basePoints).toString(), labelWidth + 20, 25 + lineHeight + detailHeight + (barHeight >> 1), 0, 3);
                    // Example: basePoints 5 and pointsSpent 3 give "-2". pointsSpent 7 gives "+2",
                    // because only positive values get the plus sign.
                    int netPoints = pointsSpent - basePoints;
                    GameRenderer.drawGlyphString(g, netPoints > 0 ? (new StringBuffer()).append("+").append(netPoints).toString() : (new StringBuffer()).append("").append(netPoints).toString(), labelWidth + 40, 25 + lineHeight + detailHeight + (barHeight >> 1), 0, 3);
                } else if (kind == 38) {
                    g.setColor(6310728);
                    // Anchors 17 (TOP|HCENTER) and 24 (TOP|RIGHT) centre one heading and
                    // right-align the other above the list columns.
                    g.drawString(Strings.text(783), x + (width >> 1), 25 + lineHeight + detailHeight, 17);
                    g.drawString(Strings.text(784), x + width - 5, 25 + lineHeight + detailHeight, 24);
                }
                // listTop reduces to 25 + lineHeight + detailHeight + barHeight, so the list
                // starts right under the points bar. Example: height 208, lineHeight 16,
                // detailHeight 46, barHeight 16 and footerHeight 20 give listHeight 85 and listTop
                // 103.
                int listHeight = height - 25 - lineHeight - detailHeight - barHeight - footerHeight;
                int listTop = (height - listHeight) - footerHeight;
                barSizes[0] = listHeight;
                barTops[0] = listTop;
                drawNumberList(g, 0, listTop, width, listHeight, cursor[0], offset[0], 6310728, 16709814, 14409379, 16764491);
                break;

            case 1:
                drawPetRow(g, pet, 2, 25 + lineHeight, width, detailHeight);
                // Tab 1 has no points bar, so its list starts directly under the pet row.
                int j2 = height - 25 - lineHeight - detailHeight - footerHeight;
                int l2 = (height - j2) - footerHeight;
                barSizes[1] = j2;
                barTops[1] = l2;
                drawOptionList(g, 0, l2, width, j2, cursor[1], offset[1], 6310728, 16709814, 14409379, 16764491);
                break;

            case 2:
                // Kind 2 shows the three count lines (blockHeight) and kind 38 the pet row
                // (detailHeight). Other kinds draw no block but still reserve blockHeight above
                // the list.
                int i3 = blockHeight;
                if (kind == 2) {
                    drawAttributeBars(g, pet, 2, 25 + lineHeight, width, blockHeight);
                } else if (kind == 38) {
                    drawPetRow(g, pet, 2, 25 + lineHeight, width, detailHeight);
                    i3 = detailHeight;
                }
                int k3 = height - 25 - lineHeight - i3 - footerHeight;
                int j3 = (height - k3) - footerHeight;
                barSizes[2] = k3;
                barTops[2] = j3;
                drawDetailList(g, 0, j3, width, k3, cursor[2], offset[2], 6310728, 16709814, 14409379, 16764491, kind, pet.isPlayerPartner());
                break;

            case 3:
                // Only kind 38 has a fourth tab.
                if (kind == 38) {
                    int l3 = blockHeight;
                    if (kind == 38) {
                        drawPetRow(g, pet, 2, 25 + lineHeight, width, detailHeight);
                        l3 = detailHeight;
                    }
                    int i4 = height - 25 - lineHeight - l3 - footerHeight;
                    int k4 = (height - i4) - footerHeight;
                    barSizes[3] = i4;
                    barTops[3] = k4;
                    drawTabList(g, 0, k4, width, i4, cursor[3], offset[3], 6310728, 16709814, 14409379, 16764491, pet.isPlayerPartner());
                }
                break;

            default:
                break;
        }
        // Drawn after the lists so the frame sits over their edges.
        GameRenderer.drawFramedPanel(g, 0, 0, width, height, -1);
        if (dialog != null) {
            dialog.paintList(g);
        }
    }

    /**
     * Builds the popup text for the selected timed effect: the effect line, the remaining whole
     * minutes, and a coloured note. Any effectCount other than 1 or 2 returns an empty string.
     */
    public final String buildEffectText() {
        StringBuffer text = new StringBuffer();
        long minutes = 0L;
        String effect = "";
        if (effectCount == 1) {
            // With a single effect, the weapon slot is checked first; the armor slot is used only
            // when the weapon slot is empty, matching the order initView adds the rows.
            if (pet.weaponSlot > 0) {
                effect = AttributeFormatter.formatEffect((byte) pet.weaponSlot, pet.weaponSlotBonus);
                // Integer division truncates: 150000 ms left gives 2 minutes.
                minutes = (pet.nextActionTime - Clock.now()) / 60000L;
            } else if (pet.armorSlot > 0) {
                effect = AttributeFormatter.formatEffect((byte) pet.armorSlot, pet.armorSlotBonus);
                minutes = (pet.effectEnd - Clock.now()) / 60000L;
            }
        } else {
            if (effectCount != 2) {
                return "";
            }
            // With two effects, cursor[0] 0 selects the first row and 1 the second. Any other
            // cursor leaves the effect text empty and minutes 0.
            if (getSelectedEffect() == 0) {
                effect = AttributeFormatter.formatEffect((byte) pet.weaponSlot, pet.weaponSlotBonus);
                minutes = (pet.nextActionTime - Clock.now()) / 60000L;
            } else if (getSelectedEffect() == 1) {
                effect = AttributeFormatter.formatEffect((byte) pet.armorSlot, pet.armorSlotBonus);
                minutes = (pet.effectEnd - Clock.now()) / 60000L;
            }
        }
        // Time that has already expired shows as 0 minutes rather than a negative number.
        if (0L > minutes) {
            minutes = 0L;
        }
        text.append(effect);
        text.append("\n");
        text.append((new StringBuffer()).append("\u5269\u4f59\u65f6\u95f4\uff1a").append(minutes).append(" \u5206\u949f").toString());
        text.append("\n");
        text.append(TextUtil.colorize("\u540c\u7c7b\u578b\u589e\u76ca\u6548\u679c\u53ea\u4fdd\u7559\u6700\u65b0\u4e00\u4e2a\uff0c\u4e14\u6e29\u6cc9\u795d\u798f\uff0c\u559c\u7cd6\u795d\u798f\uff0c\u7ecf\u9a8c\u5377\u8f74\u7b49\u6548\u679c\u4f1a\u4e92\u76f8\u8986\u76d6\u3002", 16737792));
        return text.toString();
    }

    /**
     * Paints the pet summary block: a text line chosen by kind and tab, the sprite at the left,
     * and three stat bars along the bottom.
     */
    private void drawPetRow(Graphics g, Hero hero, int x, int y, int w, int h) {
        if (hero == null) {
            return;
        }
        g.setColor(16708034);
        g.fillRect(2, y, w, h);
        // Kind 38 shows stat 10 and the subtitle. Tab 1 shows two display texts. Every other case
        // shows stat 10, the grade name and the variant text.
        if (kind == 38) {
            String s = (new StringBuffer()).append(Strings.attributeName(10)).append(hero.getStat((byte) 10)).append("  ").append(Strings.text(793)).append(":").append(subtitle).toString();
            g.setColor(10826303);
            g.drawString(s, 39, y + Strings.fontHeight, 36);
        } else if (getSelectedRow() == 1) {
            String s = (new StringBuffer()).append(Strings.text(5)).append(" ").append(hero.getDisplayText((byte) 93)).toString();
            g.setColor(10826303);
            g.drawString(s, 39, y + Strings.fontHeight, 36);
            // The value column starts 10 px after the text (the text is drawn at 39 and measured
            // from 37) but never left of 2 + width/2 + 15. For example, width 176 puts it at 105
            // or further right.
            int valueX = 37 + Strings.font.stringWidth(s) + 10;
            if (valueX < 2 + (width >> 1) + 15) {
                valueX = 2 + (width >> 1) + 15;
            }
            g.setColor(15295232);
            hero.getDisplayText((byte) 94);
            g.drawString(hero.getDisplayText((byte) 94), valueX, y + Strings.fontHeight, 36);
        } else {
            String s = (new StringBuffer()).append(Strings.attributeName(10)).append(hero.getStat((byte) 10)).toString();
            g.setColor(10826303);
            g.drawString(s, 39, y + Strings.fontHeight, 36);
            int valueX = 37 + Strings.font.stringWidth(s) + 10;
            g.drawString((new StringBuffer()).append(Strings.gradeNames[((Unit) hero).category]).append("  ").append(Strings.get(Strings.attributeTextIds[((Unit) hero).variant])).toString(), valueX + 2, y + Strings.fontHeight, 36);
        }
        if (hero.sprite != null) {
            // Resets the clip to the whole panel before the sprite is drawn.
            g.setClip(0, 0, width, height);
            // only other players' pets and the 191 screen animate the sprite
            if (kind == 38 && hero != ((Unit) Game.localPlayer).partner || kind == 191) {
                hero.sprite.advanceFrame();
            }
            // The sprite is anchored 22 px from the left and 4 px above the block's bottom edge.
            hero.sprite.draw(g, 22, y + h - 4);
        }
        // Three 50x5 bars, 9 px apart, at x 37, filling the bottom 27 px of the block. They take
        // the stat pairs (0,2), (1,3) and (11,80).
        GameRenderer.drawExpBar(g, 37, y + h - 27, 50, 5, GameRenderer.barIcons[0], 4522808, 16759552, 10826303, hero.getStat((byte) 0), hero.getStat((byte) 2), true, true);
        GameRenderer.drawExpBar(g, 37, y + h - 18, 50, 5, GameRenderer.barIcons[1], 4522808, 1488895, 4672758, hero.getStat((byte) 1), hero.getStat((byte) 3), true, true);
        GameRenderer.drawExpBar(g, 37, y + h - 9, 50, 5, GameRenderer.barIcons[2], 4522808, 16775632, 418922, hero.getStat((byte) 11), hero.getStat((byte) 80), true, true);
    }

    /**
     * Draws three lines, each with an icon, a label and a glyph count, spaced h/3 apart. With
     * fontHeight 16, h is 51 and the step is 17.
     */
    private void drawAttributeBars(Graphics g, Hero hero, int x, int y, int w, int h) {
        g.setColor(16708034);
        g.fillRect(x, y, w, h);
        if (hero != null) {
            int baseY = y + Strings.fontHeight;
            g.setColor(6310728);
            int step = h / 3;
            // Icons sit 5 px above each text line and counts are drawn at x 82. Anchor 36 is
            // BOTTOM|LEFT.
            g.drawImage(GameRenderer.gaugeParts[1], 7, baseY - 5, 36);
            g.drawString(Strings.text(399), 27, baseY, 36);
            GameRenderer.drawGlyphString(g, (new StringBuffer()).append("").append(hero.bronzeCount).toString(), 82, baseY - 5, 0, 36);
            g.drawImage(GameRenderer.gaugeParts[0], 7, baseY + step - 5, 36);
            g.drawString(Strings.text(398), 27, baseY + step, 36);
            GameRenderer.drawGlyphString(g, (new StringBuffer()).append("").append(hero.silverCount).toString(), 82, baseY + step - 5, 0, 36);
            g.drawImage(GameRenderer.gaugeParts[2], 7, baseY + 2 * step - 5, 36);
            g.drawString(Strings.text(397), 27, baseY + 2 * step, 36);
            GameRenderer.drawGlyphString(g, (new StringBuffer()).append("").append(hero.goldCount).toString(), 82, baseY + 2 * step - 5, 0, 36);
        }
    }

    /**
     * Paints tab 0. The first effectCount rows are the timed-effect labels; the six attribute rows
     * follow, each showing its base value with the bonus in brackets. Kind 2 adds arrows and the
     * edited value, and kind 38 adds a percentage.
     */
    private void drawNumberList(Graphics g, int x, int y, int w, int h, int selected, int first, int textColor, int evenColor, int oddColor, int selColor) {
        if (rowLabels != null && currentValues != null) {
            int total = slotMax[0];
            // h must leave room for at least one row (h - 2 >= rowUnit), because rowH divides by
            // rows. Example: h 100 and rowUnit 16 give 6 rows of 16 px.
            int rows = (h - 2) / rowUnit;
            pageSize[0] = rows;
            int rowH = h / rows;
            rowHeights[0] = rowH;
            int arrowOffset = Strings.font.stringWidth("999(+999)") >> 1;
            // Subtraction binds before >>, so this is (rowH - fontHeight) / 2, the space that
            // centres text in a row.
            int pad = rowH - Strings.fontHeight >> 1;
            for (int r = 0; r < rows; r++) {
                g.setColor((r & 1) == 0 ? evenColor : oddColor);
                if (selected == first + r) {
                    g.setColor(selColor);
                    // When Game.activeType is 1 and Game.depth is 6, the viewport is pointed at
                    // the right-hand arrow of the selected row.
                    if (Game.activeType == 1 && Game.depth == 6 && GameRenderer.selectImage != null) {
                        Game.setRendererVisible(true);
                        Game.onViewportChanged(x + (w >> 1) + arrowOffset + GameRenderer.selectImage.getWidth() / 2, y + rowH * r + (rowH >> 1), 33, 3);
                    }
                }
                // Row backgrounds alternate by page row; the selected row takes selColor instead.
                g.fillRect(1, y + rowH * r + 1, w - 2, rowH);
                if (first + r < effectCount) {
                    g.setColor(textColor);
                    TextUtil.parse(effectLabels[first + r]).draw(g, 10, y + rowH * (r + 1) - pad, 36);
                } else if (first + r < rowLabels.length + effectCount) {
                    g.setColor(textColor);
                    int idx = first + r - effectCount;
                    g.drawString(rowLabels[idx], 10, y + rowH * (r + 1) - pad, 36);
                    // Example: current 30, added 2 and diff 5 show "23(5)", and the kind 2 right
                    // column shows 30 - 5 = 25.
                    int value = currentValues[idx] - addedValues[idx] - diffValues[idx];
                    g.drawString((new StringBuffer()).append(value).append("(").append(diffValues[idx]).append(")").toString(), x + (w >> 1), y + rowH * (r + 1) - pad, 33);
                    if (kind == 2) {
                        GameRenderer.selectImage.getWidth();
                        GameRenderer.selectImage.getHeight();
                        // Arrows sit on either side of the value column, half the width of
                        // "999(+999)" from its centre.
                        GameRenderer.drawFrame(g, x + (w >> 1) - arrowOffset, y + rowH * r + (rowH >> 1), 10, 0);
                        GameRenderer.drawFrame(g, x + (w >> 1) + arrowOffset, y + rowH * r + (rowH >> 1), 6, 1);
                        // The edited value is red when points were taken off and green when points
                        // were added. It keeps textColor when unchanged.
                        if (addedValues[idx] < 0) {
                            g.setColor(15728640);
                        } else if (addedValues[idx] > 0) {
                            g.setColor(49664);
                        }
                        g.drawString((new StringBuffer()).append("").append(currentValues[idx] - diffValues[idx]).toString(), w + x - 20, y + rowH * (r + 1) - pad, 40);
                    } else if (kind == 38) {
                        // percentValues is indexed by first + r. For kind 38 effectCount is 0, so
                        // this is the same as idx.
                        g.drawString((new StringBuffer()).append(percentValues[first + r]).append("%").toString(), w + x - 20, y + rowH * (r + 1) - pad, 40);
                    }
                }
            }
            GameRenderer.drawScrollBar(g, w + x - 12, y, 10, rowH * rows, first, selected - first, pageSize[0], total, GameRenderer.gaugeImage, 16773787, 19539);
            // A down marker below the list shows that more items follow the current page.
            if (first + rows < total) {
                GameRenderer.drawFrame(g, x + (w >> 1), y + h, 17, 3);
            }
        }
    }

    /**
     * Paints tab 1, with option labels on the left and values right-aligned 20 px from the right
     * edge. Its row layout matches drawNumberList.
     */
    private void drawOptionList(Graphics g, int x, int y, int w, int h, int selected, int first, int textColor, int evenColor, int oddColor, int selColor) {
        if (optionLabels != null && optionValues != null) {
            int length = optionLabels.length;
            int rows = (h - 2) / rowUnit;
            pageSize[1] = rows;
            int rowH = h / rows;
            rowHeights[1] = rowH;
            int pad = rowH - Strings.fontHeight >> 1;
            for (int r = 0; r < rows; r++) {
                g.setColor((r & 1) == 0 ? evenColor : oddColor);
                boolean isSelected = false;
                // isSelected is passed to drawFittedItem, so a long value is drawn differently in
                // the selected row.
                if (selected == first + r) {
                    g.setColor(selColor);
                    isSelected = true;
                }
                g.fillRect(1, y + rowH * r + 1, w - 2, rowH);
                if (first + r < optionLabels.length) {
                    g.setColor(textColor);
                    TextUtil.parse(optionLabels[first + r]).draw(g, 10, y + rowH * (r + 1) - pad, 36);
                    int valueWidth = Strings.font.stringWidth(optionValues[first + r]);
                    TextUtil value = TextUtil.parse(optionValues[first + r]);
                    // long values scroll inside half the screen width
                    if (valueWidth >= GameRenderer.screenWidth / 2) {
                        GameRenderer.drawFittedItem(g, value, w + x - 20, y + rowH * (r + 1) - pad, GameRenderer.screenWidth / 2, isSelected, 8);
                    } else {
                        value.draw(g, w + x - 20, y + rowH * (r + 1) - pad, 40);
                    }
                }
            }
            GameRenderer.drawScrollBar(g, w + x - 12, y, 10, rowH * rows, first, selected - first, pageSize[1], length, GameRenderer.gaugeImage, 16773787, 19539);
            if (first + rows < length) {
                GameRenderer.drawFrame(g, x + (w >> 1), y + h, 17, 3);
            }
        }
    }

    /**
     * Paints tab 2 unless Clock.isBusy, in which case nothing of the list is drawn.
     */
    private void drawDetailList(Graphics g, int x, int y, int w, int h, int selected, int first, int textColor, int evenColor, int oddColor, int selColor, short kind, boolean partner) {
        if (Clock.isBusy()) {
            return;
        }
        if (detailLabels != null && detailValues != null) {
            int length = detailLabels.length;
            int rows = (h - 2) / rowUnit;
            pageSize[2] = rows;
            int rowH = h / rows;
            rowHeights[2] = rowH;
            int pad = rowH - Strings.fontHeight >> 1;
            for (int r = 0; r < rows; r++) {
                g.setColor((r & 1) == 0 ? evenColor : oddColor);
                if (selected == first + r) {
                    g.setColor(selColor);
                }
                g.fillRect(1, y + rowH * r + 1, w - 2, rowH);
                if (first + r < detailLabels.length) {
                    g.setColor(textColor);
                    g.drawString(detailLabels[first + r], 10, y + rowH * (r + 1) - pad, 36);
                    // For the player's own partner in kind 38, the first row gets a red bracketed
                    // text at the right edge, and the value is right-aligned against that text.
                    if (first + r == 0 && kind == 38 && partner) {
                        int right = w + x - 20;
                        g.setColor(16711680);
                        String s = (new StringBuffer()).append("(").append(Strings.text(125)).append(")").toString();
                        g.drawString(s, right, y + rowH * (r + 1) - pad, 40);
                        g.setColor(textColor);
                        int valueRight = right - Strings.font.stringWidth(s);
                        g.drawString(detailValues[first + r], valueRight, y + rowH * (r + 1) - pad, 40);
                    } else {
                        g.drawString(detailValues[first + r], w + x - 20, y + rowH * (r + 1) - pad, 40);
                    }
                }
            }
            GameRenderer.drawScrollBar(g, w + x - 12, y, 10, rowH * rows, first, selected - first, pageSize[2], length, GameRenderer.gaugeImage, 16773787, 19539);
            if (first + rows < length) {
                GameRenderer.drawFrame(g, x + (w >> 1), y + h, 17, 3);
            }
        }
    }

    /**
     * Paints the fusion-slot tab of kind 38: three rows per slot and a final count row.
     */
    private void drawTabList(Graphics g, int x, int y, int w, int h, int selected, int first, int textColor, int evenColor, int oddColor, int selColor, boolean partner) {
        if (tabLabels == null) {
            return;
        }
        int length = tabLabels.length;
        int rows = (h - 2) / rowUnit;
        pageSize[3] = rows;
        int rowH = h / rows;
        rowHeights[3] = rowH;
        int pad = rowH - Strings.fontHeight >> 1;
        for (int r = 0; r < rows; r++) {
            g.setColor((r & 1) == 0 ? evenColor : oddColor);
            if (selected == first + r) {
                g.setColor(selColor);
            }
            g.fillRect(1, y + rowH * r + 1, w - 2, rowH);
            if (first + r < tabLabels.length) {
                g.setColor(textColor);
                g.drawString(tabLabels[first + r], 10, y + rowH * (r + 1) - pad, 36);
                // Rows 0, 3 and 6 of the page show their value only for the player's own partner,
                // and in red. For other pets those rows show the label alone.
                if (r == 0 || r == 3 || r == 6) {
                    if (!partner) {
                        continue;
                    }
                    g.setColor(16711680);
                }
                g.drawString(tabValues[first + r], w + x - 20, y + rowH * (r + 1) - pad, 40);
            }
        }
        GameRenderer.drawScrollBar(g, w + x - 12, y, 10, rowH * rows, first, selected - first, pageSize[3], length, GameRenderer.gaugeImage, 16773787, 19539);
        if (first + rows < length) {
            GameRenderer.drawFrame(g, x + (w >> 1), y + h, 17, 3);
        }
    }

    /**
     * Returns null; this screen supplies no label.
     */
    public final String getLabel() {
        return null;
    }

    /**
     * Handles a key. An open dialog gets the key first; otherwise the key moves the cursor,
     * switches tabs, edits points or opens a dialog.
     */
    public final void onEvent(int key, int param) {
        if (dialog != null) {
            // Key 0x10001 closes any dialog without acting on it.
            if (key == 0x10001) {
                dialog = null;
                return;
            }
            // On a confirm key the chosen option's label, not its index, decides the action, and
            // the dialog kind refines it.
            if (key == 0x10000 || key == 53) {
                String s1 = dialog.getLabel();
                String s2 = Strings.text(55);
                // Option text(55): kinds 2 and 5 just close. Kind 1 discards pending point
                // changes. Any other kind leaves the screen.
                if (s2.equals(s1)) {
                    if (dialog.kind == 2) {
                        dialog = null;
                        return;
                    }
                    if (dialog.kind == 5) {
                        dialog = null;
                        return;
                    }
                    if (dialog.kind == 1) {
                        dialog = null;
                        // Lists are rebuilt after the undo so they show the restored stats.
                        applyChanges();
                        refreshValues();
                    } else {
                        refresh();
                        notifyListener();
                    }
                    return;
                }
                s2 = Strings.text(43);
                if (s2.equals(s1)) {
                    dialog = null;
                    return;
                }
                // Option text(0) closes and sends event 8, as offered by the shortfall dialogs.
                s2 = Strings.text(0);
                if (s2.equals(s1)) {
                    dialog = null;
                    notifyListener(8);
                    return;
                }
                // Commit: pending changes become the new baseline. Event 7 is sent first, counters
                // are zeroed, basePoints takes pointsSpent, and initView re-reads all values and
                // takes a fresh snapshot. While Strings.isLocked, event 19 is sent and the dialog
                // stays open.
                if (dialog.kind == 1) {
                    if (Strings.isLocked()) {
                        notifyListener(19);
                        return;
                    }
                    notifyListener(7);
                    for (int j1 = 0; j1 < addedValues.length; j1++) {
                        addedValues[j1] = 0;
                    }

                    basePoints = pointsSpent;
                    dialog = null;
                    initView();
                    return;
                }
                if (dialog.kind == 2) {
                    notifyListener(10);
                    dialog = null;
                    return;
                }
                if (dialog.kind == 5) {
                    notifyListener(22);
                    dialog = null;
                    return;
                }
                // For any other dialog kind, this confirm leaves the dialog open.
                return;
            } else {
                dialog.onEvent(key, param);
            }
            return;
        }
        switch (key) {
            case 53:
            case 65536:
                // On tabs 0 and 1, confirm only sends event 0.
                if (getSelectedRow() == 0 || getSelectedRow() == 1) {
                    notifyListener(0);
                    return;
                }
                // Kind 38, tab 2, first row of the player's own partner: offers the unlock, priced
                // by Strings.unlockCost.
                if (kind == 38 && getSelectedRow() == 2 && pet.isPlayerPartner()) {
                    if (cursor != null && cursor[2] == 0) {
                        if (Strings.isLocked()) {
                            notifyListener(19);
                            return;
                        }
                        String s = Strings.text(1222);
                        String s2 = Strings.formatCost(Strings.unlockCost);
                        String s3 = ResourceStrings.replaceToken(s, TextUtil.colorize((new StringBuffer()).append("").append(s2).toString(), 0xff0000));
                        // When the player cannot afford it, dialog 4 adds texts[15] and offers
                        // text(43) or text(0). When they can, dialog 2 uses the standard choices,
                        // and confirming it sends event 10.
                        if (!Game.checkThreshold(Strings.unlockCost)) {
                            showDialog((byte) 4, (new StringBuffer()).append(s3).append(texts[15]).toString(), new String[]{
                                Strings.text(0x2b), Strings.text(0)
                            }, 0x6e);
                        } else {
                            showDialog((byte) 2, s3, Strings.confirmOptions, 100);
                        }
                        return;
                    }
                } else if (kind == 38 && getSelectedRow() == 3 && pet.isPlayerPartner() && cursor != null) {
                    // Kind 38 fusion tab for the player's own partner. The row comes from
                    // getLevel(3), which reads 0 while Clock.isPaused.
                    boolean filled = false;
                    String bonus = null;
                    String rate = null;
                    int row = getLevel(3);
                    // Rows 0, 3 and 6 are the first rows of slots 1 to 3; each slot keeps two
                    // packed values.
                    if (row == 0 || row == 3 || row == 6) {
                        if (row == 0 && (((Hero) pet).levelA != 0 || pet.levelB != 0)) {
                            filled = true;
                            bonus = formatBonus(((Hero) pet).levelA, false);
                            rate = formatRate(pet.levelB, null);
                        } else if (row == 3 && (((Hero) pet).levelC != 0 || ((Hero) pet).levelD != 0)) {
                            filled = true;
                            bonus = formatBonus(((Hero) pet).levelC, false);
                            rate = formatRate(((Hero) pet).levelD, null);
                        } else if (row == 6 && (((Hero) pet).levelE != 0 || pet.levelF != 0)) {
                            filled = true;
                            bonus = formatBonus(((Hero) pet).levelE, false);
                            rate = formatRate(pet.levelF, null);
                        }
                        // A filled slot opens a red confirmation dialog of kind 5, and confirming
                        // it sends event 22. An empty slot opens a notice whose only option,
                        // text(43), closes it.
                        if (filled) {
                            StringBuffer text = new StringBuffer();
                            text.append((new StringBuffer()).append(Strings.text(1365)).append("\u5c06\u4f1a\u4f7f\u4f60\u7684\u5ba0\u7269\u5931\u53bb").toString());
                            text.append("\n");
                            text.append(TextUtil.colorize((new StringBuffer()).append(Strings.text(0x117)).append(":").append(bonus).toString(), 0xff0000));
                            text.append("\n");
                            text.append(TextUtil.colorize((new StringBuffer()).append(Strings.text(12)).append(":").append(rate).toString(), 0xff0000));
                            text.append("\n");
                            text.append("\u4f60\u7684\u5ba0\u7269\u5c06\u4f1a\u6062\u590d\u4e00\u6b21\u878d\u5408\u6b21\u6570,");
                            text.append((new StringBuffer()).append(Strings.text(389)).append("\u653e\u5f03").append("?").toString());
                            showDialog((byte) 5, text.toString(), Strings.confirmOptions, GameRenderer.centerY);
                            if (dialog != null) {
                                dialog.setColorScheme();
                            }
                        } else {
                            showDialog((byte) 5, (new StringBuffer()).append(Strings.text(546)).append(Strings.text(981)).toString(), new String[]{
                                Strings.text(0x2b)
                            }, GameRenderer.centerY);
                        }
                    }
                    // Rows 2, 5 and 8, the last row of each slot, send event 26.
                    if (row == 2 || row == 5 || row == 8) {
                        notifyListener(26);
                    }
                    return;
                }
                break;

            // Previous tab, except for kind 191 or without a tab strip.
            case 49:
                if (kind != 191 && menu != null) {
                    menu.selectPrevious();
                    return;
                }
                break;

            // Up with wraparound. Example: 8 items, pageSize 5, cursor 0 moves to 7 with offset 3.
            // Otherwise the page scrolls only when the cursor goes above it.
            case 50:
                int row = getSelectedRow();
                cursor[row]--;
                if (cursor[row] < 0) {
                    cursor[row] = slotMax[row] - 1;
                    offset[row] = slotMax[row] - pageSize[row] >= 0 ? slotMax[row] - pageSize[row] : 0;
                }
                if (cursor[row] < offset[row]) {
                    offset[row] = cursor[row];
                }
                return;

            // Next tab, with the same exceptions as key 49.
            case 51:
            case 65538:
                if (kind != 191 && menu != null) {
                    menu.selectNext();
                    return;
                }
                break;

            // Takes one point off the selected attribute. This works only for kind 2 when canOpen
            // holds, and only on tab 0. Effect rows (cursor below effectCount) are ignored.
            case 52:
                if (canOpen() && kind == 2) {
                    if (cursor[0] - effectCount < 0) {
                        return;
                    }

                    if (getSelectedRow() == 0) {
                        // the first change after a reset switches to paid mode
                        if (isUnchanged()) {
                            if (Strings.isLocked()) {
                                notifyListener(19);
                                return;
                            }
                            String s4 = Strings.formatCost(Strings.pointCost);
                            showDialog((byte) 3, (new StringBuffer()).append(ResourceStrings.replaceToken(texts[13], s4)).append(texts[14]).toString(), new String[]{
                                Strings.text(0x2b)
                            }, 110);
                            instant = false;
                        }
                        byte byte1 = getAttrIndex(cursor[0] - effectCount);
                        // In free mode, this only takes back points added earlier in the session
                        // (addedValues above 0) and returns them to the pool.
                        if (instant) {
                            if (addedValues[cursor[0] - effectCount] > 0) {
                                pet.setAttribute(byte1, -1);
                                pet.setAttribute((byte) 0x4f, 1);
                                pointsSpent++;
                                addedValues[cursor[0] - effectCount]--;
                                refreshValues();
                            }
                        } else if (pet.getStat(byte1) - diffValues[cursor[0] - effectCount] > 0) {
                            int ai[] = Strings.pointCost;
                            if (!Game.checkThreshold(ai)) {
                                String s5 = Strings.formatCost(ai);
                                showDialog((byte) 4, ResourceStrings.replaceToken((new StringBuffer()).append(texts[13]).append(texts[15]).toString(), s5), new String[]{
                                    Strings.text(0x2b), Strings.text(0)
                                }, 110);
                            } else {
                                pet.setAttribute(byte1, -1);
                                pet.setAttribute((byte) 0x4f, 1);
                                pet.applyEffect(ai, true);
                                pointsSpent++;
                                addedValues[cursor[0] - effectCount]--;
                                refreshValues();
                            }
                        }
                    }
                }
                break;

            // Adds one point to the selected attribute, under the same kind, canOpen, tab and
            // effect-row conditions as key 52.
            case 54:
                if (canOpen() && kind == 2) {
                    if (cursor[0] - effectCount < 0) {
                        return;
                    }

                    if (getSelectedRow() == 0) {
                        // On an unchanged panel, adding starts a free session.
                        if (isUnchanged()) {
                            instant = true;
                        }
                        byte byte0 = getAttrIndex(cursor[0] - effectCount);
                        if (instant) {
                            // In free mode, a point is added only while pointsSpent, the free
                            // pool, is above 0.
                            if (pointsSpent > 0) {
                                pointsSpent--;
                                addedValues[cursor[0] - effectCount]++;
                                pet.setAttribute(byte0, 1);
                                pet.setAttribute((byte) 0x4f, -1);
                                refreshValues();
                            }
                        } else if (addedValues[cursor[0] - effectCount] < 0) {
                            pointsSpent--;
                            addedValues[cursor[0] - effectCount]++;
                            pet.setAttribute(byte0, 1);
                            pet.setAttribute((byte) 0x4f, -1);
                            Hero character = pet;
                            int ai[] = Strings.pointCost;
                            character.applyEffect(ai, false);
                            refreshValues();
                        }
                    }
                }
                break;

            // Down with wraparound to the top of the list. Example: pageSize 5, offset 0, cursor 4
            // to 5 sets offset 1. Before the first paint pageSize is 0, so every press scrolls.
            case 56:
                int row1 = getSelectedRow();
                cursor[row1]++;
                if (cursor[row1] >= slotMax[row1]) {
                    cursor[row1] = 0;
                    offset[row1] = 0;
                }
                if (cursor[row1] >= offset[row1] + pageSize[row1]) {
                    offset[row1]++;
                }
                return;

            // Exit key. If changes are pending, a kind 1 summary dialog asks first. The height
            // argument parses as (centerY + centerY) >> 1, which is centerY.
            case 65537:
                if (!isUnchanged()) {
                    showDialog((byte) 1, buildChangeText(), Strings.confirmOptions, GameRenderer.centerY + GameRenderer.centerY >> 1);
                    // showDialog does nothing while Clock.isBusy, so the dialog can still be null
                    // here.
                    if (dialog == null) {
                        return;
                    }
                    dialog.autoScroll = true;
                    // When Game.activeType is 1 and Game.depth is 8, option index 1 is
                    // preselected.
                    if (Game.activeType == 1 && Game.depth == 8) {
                        dialog.setSelectedIndex(1);
                    }
                    return;
                }
                // With nothing pending, the screen restores the sprite and notifies the listener
                // that it is leaving.
                refresh();
                notifyListener();
                break;

            default:
                break;
        }
    }

    /**
     * Returns tab i's cursor. It gives 0 while Clock.isPaused, and -1 when there are no cursors or
     * i is out of range.
     */
    public final int getLevel(int i) {
        if (Clock.isPaused()) {
            return 0;
        }
        if (cursor == null) {
            return -1;
        }
        if (i < 0 || i >= cursor.length) {
            return -1;
        } else {
            return cursor[i];
        }
    }

    /**
     * The tab strip's selection, or -3 when construction stopped before the tab strip was made.
     */
    public final int getSelectedRow() {
        if (menu == null) {
            return -3;
        }
        return menu.getSelected();
    }

    /**
     * cursor[0] is an effect index only while it is below effectCount; buildEffectText relies on
     * that.
     */
    public final int getSelectedEffect() {
        if (cursor == null) {
            return -1;
        }
        return cursor[0];
    }

    public final void release() {
    }

    /**
     * Maps list position 0 to 5 to stat ids 4, 5, 9, 8, 7 and 6, the same order as rowLabels,
     * readValues and diffValues. Any other position throws ArrayIndexOutOfBoundsException.
     */
    private static byte getAttrIndex(int pos) {
        byte status[] = {
            4, 5, 9, 8, 7, 6
        };
        return status[pos];
    }

    /**
     * Rebuilds only the fusion-slot values, for callers outside this class.
     */
    public final void refreshDetails() {
        tabValues = buildSummary();
    }

    /**
     * Runs after each point change. buildLabels(false) compares against the existing snapshot
     * without retaking it.
     */
    private void refreshValues() {
        currentValues = readValues();
        optionValues = buildLabels(false);
        detailValues = buildDetails();
    }

    private int[] readValues() {
        int values[] = {
            pet.getStat((byte) 4), pet.getStat((byte) 5), pet.getStat((byte) 9), pet.getStat((byte) 8), pet.getStat((byte) 7), pet.getStat((byte) 6)
        };
        return values;
    }

    /**
     * Builds the option-list values as strings. It also records the pet's active and auto skills.
     * With flag true it takes the snapshot and returns plain values; with flag false it marks each
     * change against that snapshot.
     */
    private String[] buildLabels(boolean flag) {
        String s = "\u65e0\u6280\u80fd";
        String s1 = s;
        s = "\u65e0\u6280\u80fd";
        String s2 = s;
        // Slots of kind 2 and 3 replace the default text. If several slots share a kind, the last
        // one wins.
        if (pet.slots != null) {
            for (int i = 0; i < pet.slots.length; i++) {
                AttributeFormatter skill = pet.slots[i];
                if (skill == null) {
                    continue;
                }
                if (skill.kind == 2) {
                    autoSkill = skill;
                    s2 = (new StringBuffer()).append(skill.name).append(" ").append(skill.level).append(Strings.text(242)).toString();
                } else if (skill.kind == 3) {
                    activeSkill = skill;
                    s1 = (new StringBuffer()).append(skill.name).append(" ").append(skill.level).append(Strings.text(242)).toString();
                }
            }

        }
        // The 21 entries follow the order of optionLabels in initView. Two of them carry fixed
        // maxima, /700 and /500, after the stat.
        String as[] = {
            (new StringBuffer()).append("").append(pet.getStat((byte) 10)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x4e)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x30)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x4b)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x4c)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x29)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x31)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x32)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x33)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x34)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x35)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x3a)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x3b)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x38)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x48)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x49)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x37)).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x39)).toString(),
            (new StringBuffer()).append(pet.getStat((byte) 0x3d)).append("/").append(700).toString(),
            (new StringBuffer()).append("").append(pet.getStat((byte) 0x3e)).toString(),
            (new StringBuffer()).append(pet.getStat((byte) 0x4a)).append("/").append(500).toString()
        };
        // Kind 191 appends the active and auto skill texts, matching the two labels initView adds.
        if (kind == 191) {
            String as1[] = new String[as.length + 2];
            for (int j = 0; j < as.length; j++) {
                as1[j] = as[j];
            }

            as1[as.length] = s1;
            as1[as.length + 1] = s2;
            as = as1;
        }
        // The snapshot: each entry is parsed with default 0, and the newValues copy starts equal
        // to it.
        if (flag) {
            oldValues = new int[as.length];
            newValues = new int[as.length];
            for (int k = 0; k < as.length; k++) {
                oldValues[k] = Strings.parseInt(as[k], 0);
                newValues[k] = oldValues[k];
            }

            hitRate = pet.getStat((byte) 2);
            dodgeRate = pet.getStat((byte) 3);
            return as;
        }
        // Without a snapshot there is nothing to compare, and null is returned.
        if (oldValues == null) {
            return null;
        }
        for (int l = 0; l < as.length; l++) {
            int i1 = oldValues[l];
            int j1 = Strings.parseInt(as[l], 0);
            newValues[l] = j1;
            int l1 = j1 - i1;
            // Example: snapshot 120 and now 125 give "125" plus a green "(+5)". 118 gives a red
            // "(-2)", and an unchanged value stays plain.
            if (l1 > 0) {
                as[l] = (new StringBuffer()).append(j1).append(TextUtil.colorize((new StringBuffer()).append("(+").append(l1).append(")").toString(), 0xc200)).toString();
            } else if (l1 < 0) {
                as[l] = (new StringBuffer()).append(j1).append(TextUtil.colorize((new StringBuffer()).append("(").append(l1).append(")").toString(), 0xff0000)).toString();
            }
        }

        return as;
    }

    /**
     * Returns the tab 2 values in the order of detailLabels: 12 each for kinds 2/191 and 38, and
     * null for any other kind.
     */
    private String[] buildDetails() {
        if (kind == 2 || kind == 191) {
            int i = 0;
            if (pet.attributes != null) {
                i = pet.attributes.tier;
            }
            // One of two fixed texts is chosen by whether pet.sortKey is above 0. The tier falls
            // back to 0 when the pet has no attributes.
            String s = "\u672a\u5f00\u901a";
            if (pet.sortKey > 0) {
                s = "\u5df2\u5f00\u901a";
            }
            String as[] = {
                ((Unit) pet).description, (new StringBuffer()).append(pet.getStat((byte) 0x60)).append("").toString(), pet.getDisplayText((byte) 93), (new StringBuffer()).append(pet.tag).append("").toString(), pet.getDisplayText((byte) 94), (new StringBuffer()).append(pet.getStat((byte) 0x5f)).append("").toString(), pet.getDisplayText((byte) 97), (new StringBuffer()).append(pet.getStat((byte) 0x62)).append("").toString(), (new StringBuffer()).append(pet.getStat((byte) 0x63)).append("").toString(), s, (new StringBuffer()).append(i).append("").toString(), (new StringBuffer()).append(pet.isShielded(2) ? Strings.text(0x197) : Strings.text(0x198)).append(Strings.text(409)).toString()
            };
            return as;
        }
        if (kind == 38) {
            String as1[] = {
                pet.title, Equipment.levelLabel(pet.elementType), (new StringBuffer()).append("").append(pet.frostValue).toString(), (new StringBuffer()).append("").append(pet.weightValue).append("/").append(Hero.computeCooldown(pet.elementType)).toString(), (new StringBuffer()).append(pet.energy).append("/").append(pet.maxEnergy).toString(), AttributeFormatter.labels[pet.weaponType], (new StringBuffer()).append("").append(pet.shockValue).toString(), (new StringBuffer()).append("").append(pet.lightValue).toString(), (new StringBuffer()).append("").append(pet.holyValue).toString(), (new StringBuffer()).append("").append(pet.earthValue).toString(), (new StringBuffer()).append("").append(pet.windValue).toString(), (new StringBuffer()).append("").append(pet.darkValue).toString()
            };
            return as1;
        } else {
            return null;
        }
    }

    /**
     * Builds every list and resets the editing state. It runs in the constructor and again after
     * each commit. effectCount must be set before slotMax[0], and optionLabels before slotMax[1].
     * It always returns 0.
     */
    private int initView() {
        rowLabels = new String[]{
            Strings.attributeName(4), Strings.attributeName(5), Strings.attributeName(9), Strings.attributeName(8), Strings.attributeName(7), Strings.attributeName(6)
        };
        currentValues = readValues();
        addedValues = new int[6];
        Hero character = pet;
        // Each pair subtracts the base stat from the total, in the same attribute order as
        // getAttrIndex.
        diffValues = (new int[]{
            character.getStat((byte) 4) - character.getStat((byte) 0x22), character.getStat((byte) 5) - character.getStat((byte) 0x23), character.getStat((byte) 9) - character.getStat((byte) 0x25), character.getStat((byte) 8) - character.getStat((byte) 0x24), character.getStat((byte) 7) - character.getStat((byte) 0x27), character.getStat((byte) 6) - character.getStat((byte) 0x26)
        });
        if (kind == 38) {
            percentValues = (new int[]{
                pet.armorValue, pet.shieldValue, pet.damageValue, pet.healValue, pet.poisonValue, pet.burnValue
            });
        }
        // Kind 2 lists up to two timed effects, the weapon slot first, ahead of the attribute
        // rows.
        effectCount = 0;
        if (kind == 2) {
            if (pet.weaponSlot > 0) {
                effectLabels[effectCount] = (new StringBuffer()).append("\u9650\u65f6\u589e\u76ca\u6548\u679c1").append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.text(42)).append(")").toString(), 0xff0000)).toString();
                effectCount++;
            }
            if (pet.armorSlot > 0) {
                effectLabels[effectCount] = (new StringBuffer()).append("\u9650\u65f6\u589e\u76ca\u6548\u679c2").append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.text(42)).append(")").toString(), 0xff0000)).toString();
                effectCount++;
            }
        }
        slotMax[0] = rowLabels.length + effectCount;
        // Both start from stat 0x4f, so isUnchanged is true right after this.
        pointsSpent = pet.getStat((byte) 0x4f);
        basePoints = pet.getStat((byte) 0x4f);
        optionLabels = (new String[]{
            Strings.attributeName(10), Strings.attributeName(0x4e), Strings.attributeName(0x30), Strings.attributeName(0x4b), Strings.attributeName(0x4c), Strings.attributeName(0x29), (new StringBuffer()).append(Strings.attributeName(0x31)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x32)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x33)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x34)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x35)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x3a)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x3b)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x38)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x48)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x49)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x37)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.attributeName(0x39)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.get(988)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.get(989)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString(), (new StringBuffer()).append(Strings.get(990)).append(TextUtil.colorize((new StringBuffer()).append("(").append(Strings.get(42)).append(")").toString(), 0xff0000)).toString()
        });
        // Kind 191 adds two fixed labels for the active and auto skill rows.
        if (kind == 191) {
            String as[] = new String[optionLabels.length + 2];
            for (int i = 0; i < optionLabels.length; i++) {
                as[i] = optionLabels[i];
            }

            as[optionLabels.length] = "\u4e3b\u52a8\u6280\u80fd";
            as[optionLabels.length + 1] = "\u81ea\u52a8\u6280\u80fd";
            optionLabels = as;
        }
        // Retakes the snapshot that later change markers and the change summary compare against.
        optionValues = buildLabels(true);
        slotMax[1] = optionLabels.length;
        if (kind == 2 || kind == 191) {
            detailLabels = (new String[]{
                Strings.get(952), Strings.get(410), Strings.get(411), "\u6240\u5c5e\u56fd\u5bb6ID", Strings.get(386), Strings.get(412), Strings.get(413), Strings.get(414), Strings.get(415), "\u7279\u6743\u72b6\u6001", Strings.get(417), Strings.get(418)
            });
        } else if (kind == 38) {
            detailLabels = (new String[]{
                "", Strings.get(785), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(10)).toString(), (new StringBuffer()).append(Strings.get(787)).append("/").append(Strings.get(788)).toString(), Strings.get(789), Strings.get(790), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(4)).toString(), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(5)).toString(), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(9)).toString(), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(8)).toString(), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(7)).toString(), (new StringBuffer()).append(Strings.get(786)).append(Strings.attributeName(6)).toString()
            });
        }
        detailValues = buildDetails();
        slotMax[2] = detailLabels.length;
        if (kind == 38) {
            // Three labels per slot, numbered 1 to 3, plus a final summary label: 10 entries,
            // matching the 9 slot values plus 1 count from buildSummary.
            tabLabels = (new String[]{
                ResourceStrings.replaceToken(Strings.get(0x556), "1"), (new StringBuffer()).append(Strings.get(0x557)).append(1).toString(), (new StringBuffer()).append(Strings.get(0x558)).append(1).toString(), ResourceStrings.replaceToken(Strings.get(0x556), "2"), (new StringBuffer()).append(Strings.get(0x557)).append(2).toString(), (new StringBuffer()).append(Strings.get(0x558)).append(2).toString(), ResourceStrings.replaceToken(Strings.get(0x556), "3"), (new StringBuffer()).append(Strings.get(0x557)).append(3).toString(), (new StringBuffer()).append(Strings.get(0x558)).append(3).toString(), Strings.get(0x559)
            });
            tabValues = buildSummary();
            slotMax[3] = tabLabels.length;
        }
        return 0;
    }

    /**
     * i packs an attribute id in its last two decimal digits and an amount above them. Example:
     * 1205 gives attribute 5 and "+12". An id of 0 gives "--" when flag is set, else text(546).
     * flag also colours the amount red.
     */
    public static String formatBonus(int i, boolean flag) {
        int j = i % 100;
        i /= 100;
        if (j <= 0) {
            return flag ? "--" : Strings.text(546);
        }
        String s = Strings.attributeName(j);
        String s1 = (new StringBuffer()).append("+").append(i).toString();
        if (flag) {
            s1 = TextUtil.colorize(s1, 0xff0000);
        }
        return (new StringBuffer()).append(s).append(s1).toString();
    }

    /**
     * i packs an id above the last two decimal digits and a level in them. Example: 30705 gives id
     * 307 and level 5, then name, 5 and text(242). It returns null while Clock.isPaused. For pets
     * other than the player's partner, the name is the passed s.
     */
    private String formatRate(int i, String s) {
        if (Clock.isPaused()) {
            return null;
        }
        int j = i;
        i /= 100;
        j %= 100;
        if (i <= 0) {
            return Strings.text(546);
        }
        if (pet.isPlayerPartner()) {
            AttributeFormatter item = pet.findItemById(i);
            if (item == null) {
                s = (new StringBuffer()).append("BUG_").append(i).toString();
            } else {
                s = item.name;
            }
        }
        return (new StringBuffer()).append(s).append(j).append(Strings.text(242)).toString();
    }

    /**
     * Adds three strings for one fusion slot: three "--" when both packed values are 0, otherwise
     * a heading, the bonus and the rate.
     */
    private void addRow(Vector vector, int i, int j, String s) {
        if (i == 0 && j == 0) {
            vector.addElement("--");
            vector.addElement("--");
            vector.addElement("--");
        } else {
            vector.addElement((new StringBuffer()).append("(").append(Strings.text(1365)).append(")").toString());
            vector.addElement(formatBonus(i, false));
            vector.addElement(formatRate(j, s));
        }
    }

    /**
     * Kind 38 only, and not while Clock.isBusy. It returns 9 slot strings plus the number of empty
     * slots. Example: only slot 1 filled gives "2".
     */
    private String[] buildSummary() {
        if (Clock.isBusy()) {
            return null;
        }
        if (kind == 38) {
            Vector vector = new Vector();
            addRow(vector, ((Hero) pet).levelA, pet.levelB, Game.slotName1);
            addRow(vector, ((Hero) pet).levelC, ((Hero) pet).levelD, Game.slotName2);
            addRow(vector, ((Hero) pet).levelE, pet.levelF, Game.slotName3);
            StringBuffer stringbuffer1 = new StringBuffer();
            Hero character = pet;
            int i = 3;
            if (character.levelA != 0 || character.levelB != 0) {
                i--;
            }
            if (character.levelC != 0 || character.levelD != 0) {
                i--;
            }
            if (character.levelE != 0 || character.levelF != 0) {
                i--;
            }
            vector.addElement(stringbuffer1.append(i).toString());
            String as[] = new String[vector.size()];
            vector.copyInto(as);
            return as;
        } else {
            return null;
        }
    }

    /**
     * Reverses every uncommitted change. Each attribute loses its added points, and the free-point
     * stat loses the net gain. In paid mode a net gain j above 0 is refunded as pointCost with its
     * second element times j. Example: base 5, pointsSpent 8 and added {0,-3,0,0,0,0} give
     * attribute 5 +3, points -3 and a refund of three points' cost.
     */
    private void applyChanges() {
        for (int i = 0; i < addedValues.length; i++) {
            pet.setAttribute(getAttrIndex(i), -addedValues[i]);
            addedValues[i] = 0;
        }

        int j = pointsSpent - basePoints;
        pet.setAttribute((byte) 0x4f, -j);
        if (!instant && j > 0) {
            int ai[] = {
                Strings.pointCost[0], Strings.pointCost[1] * j
            };
            Hero character = pet;
            int ai1[] = ai;
            character.applyEffect(ai1, false);
        }
        pointsSpent = basePoints;
    }

    /**
     * True only when no attribute has pending points and the free points equal the baseline. It is
     * false before initView has made addedValues.
     */
    private boolean isUnchanged() {
        if (addedValues == null) {
            return false;
        }
        int i = addedValues.length;
        for (int j = 0; j < i; j++) {
            if (addedValues[j] != 0) {
                return false;
            }
        }

        if (pointsSpent != basePoints) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the kind 1 summary text. Free mode shows its header and the remaining points. Paid
     * mode shows the unit cost and the total for pointsSpent - basePoints. Then each changed value
     * gets a line.
     */
    private String buildChangeText() {
        StringBuffer stringbuffer1 = new StringBuffer();
        if (instant) {
            stringbuffer1.append(texts[9]);
            stringbuffer1.append("\n");
            stringbuffer1.append((new StringBuffer()).append(texts[11]).append(pointsSpent).toString());
        } else {
            stringbuffer1.append(ResourceStrings.replaceToken(texts[12], Strings.formatCost(Strings.pointCost)));
            int i = pointsSpent - basePoints;
            int ai[] = {
                Strings.pointCost[0], Strings.pointCost[1] * i
            };
            stringbuffer1.append(Strings.formatCost(ai));
            stringbuffer1.append(texts[10]);
        }
        stringbuffer1.append("\n");
        // Two extra passes after the options compare stats 2 and 3 with the values saved at
        // snapshot time.
        for (int j = 0; j < optionValues.length + 2; j++) {
            String s;
            int k;
            int l;
            if (j == optionValues.length) {
                s = Strings.text(578);
                k = hitRate;
                l = pet.getStat((byte) 2);
            } else if (j == optionValues.length + 1) {
                s = Strings.text(579);
                k = dodgeRate;
                l = pet.getStat((byte) 3);
            } else {
                s = optionLabels[j];
                k = oldValues[j];
                l = newValues[j];
            }
            int i1 = l - k;
            int j1 = 0xff0000;
            // Unchanged values are skipped. Changed ones read "label:old->new", with the new value
            // blue when it rose and red when it fell.
            if (i1 != 0) {
                if (i1 > 0) {
                    j1 = 0x3366ff;
                }
                stringbuffer1.append(s);
                stringbuffer1.append(":");
                stringbuffer1.append(k);
                stringbuffer1.append("->");
                stringbuffer1.append(TextUtil.colorize((new StringBuffer()).append("").append(l).toString(), j1));
                stringbuffer1.append("\n");
            }
        }

        return stringbuffer1.toString();
    }

    private void showDialog(byte dialogKind, String text, String options[], int textHeight) {
        // While Clock.isBusy no dialog is made, and the previous dialog value is kept.
        if (Clock.isBusy()) {
            return;
        }
        // The dialog is centred vertically with an extra 50 px for the option list; the options
        // begin 5 px below the text area of height textHeight.
        int textTop = GameRenderer.centerY - (textHeight + 50) / 2;
        int optionsTop = textTop + textHeight + 5;
        dialog = new ChoiceList(-1, optionsTop, -1, -1, options, null, -1, textTop, -1, textHeight, new String[]{
            text
        }, null);
        dialog.autoScroll = false;
        dialog.kind = dialogKind;
    }

    /**
     * Returns an empty string when there is no pet.
     */
    public final String getPetName() {
        if (pet == null) {
            return "";
        } else {
            return pet.title;
        }
    }

    /**
     * Opens when there is no local player, or when that player's level is at least 4.
     */
    public static boolean canOpen() {
        if (Game.localPlayer == null || ((Unit) Game.localPlayer).level >= 4) {
            return true;
        }

        return false;
    }
}
