/*
 * Shows one mail entry as a full-screen panel and handles its action menu. The constructor centres
 * the panel, gives the detail area whatever height the fixed rows leave, and fills the text box.
 * paint draws a title bar, the sender and validity rows, an item row, two rows of three stat bars,
 * a status label, the text box and a footer, then draws any open ChoiceList last so it sits on
 * top. onEvent has two modes: with no list open, a confirm key builds the action menu; with a list
 * open, keys go to that list until a choice closes it, opens a confirmation list, or is reported
 * to the listener. getLabel then returns the recorded choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class MailAction extends BaseScreen {

    /**
     * Every row height is derived from the font height once, when the class loads. Only
     * textRowHeight adds 4 pixels of padding.
     */
    private static int fontHeight = Strings.fontHeight;
    private static int headerHeight = fontHeight;
    private static int rowHeight = fontHeight;
    private static int lineHeight = fontHeight;
    private static int textRowHeight = fontHeight + 4;
    private static int priceRowHeight = fontHeight;
    private static int countRowHeight = fontHeight;
    private static int statusRowHeight = fontHeight;
    /**
     * This field is static and each constructor call sets it, so the most recently built panel
     * decides it for all instances.
     */
    private static int detailHeight;
    private static int footerHeight = GameRenderer.headerHeight;
    private String lastAction;
    private ChoiceList choiceList;
    /**
     * These are tags stored in choiceList.kind. primaryKind marks the action menu and
     * secondaryKind marks the confirmation list opened by openChoice, which lets onEvent tell the
     * two apart.
     */
    private static byte primaryKind;
    private static byte secondaryKind;
    private TextBox infoBox;
    public MailInfo mail;
    static {
        Strings.font.stringWidth(Strings.names[0]);
        primaryKind = 1;
        secondaryKind = 2;
    }

    public MailAction(final MailInfo mailInfo, final int width, final int height) {
        super((short)113);
        this.mail = mailInfo;
        this.width = width;
        this.height = height;
        // The subtraction binds before the shift, so this centres the box: a screen width of 240
        // and width 200 give x = 20.
        this.x = GameRenderer.screenWidth - width >> 1;
        this.y = GameRenderer.screenHeight - height >> 1;
        // The detail area gets whatever height the eight fixed rows leave. If the panel is shorter
        // than their sum, this value becomes zero or negative.
        detailHeight = this.height - headerHeight - rowHeight - lineHeight - textRowHeight - priceRowHeight - countRowHeight - statusRowHeight - footerHeight;
        this.infoBox = new TextBox(3);
        this.infoBox.setColors(-1, -1, 6310728, 14996886);
        // Places the box in the detail area just above the footer, inset 2 pixels at each side and
        // 1 pixel at the top.
        this.infoBox.setText(mailInfo.link, this.x + 2, this.y + this.height - footerHeight - detailHeight + 1, this.width - 4, detailHeight - 2);
        // The glyph sheets load only on the first construction; later instances reuse the shared
        // copy.
        if (GameRenderer.numberGlyphs == null) {
                GameRenderer.numberGlyphs = GameRenderer.loadSpriteSheets();
        }
    }

    public final void refresh() {
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        int x = this.x;
        int y = this.y;
        // The whole screen is cleared first. The title bar is then drawn at the very top of the
        // screen, not at this.y.
        GameRenderer.clearToColor(graphics, 6310728);
        GameRenderer.drawLabeledBarSimple(graphics, null, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        graphics.setColor(0);
        // Anchor 33 is HCENTER|BOTTOM, so the title is centred horizontally and its bottom sits at
        // (headerHeight + fontHeight) / 2.
        graphics.drawString(Strings.text(394), GameRenderer.screenWidth >> 1, headerHeight + Strings.fontHeight >> 1, 33);
        int n3 = y + headerHeight;
        drawLabeledRow(graphics, Strings.text(395), this.mail.title, x, n3, this.width, rowHeight);
        int n4 = n3 + rowHeight;
        String text = null;
        // Chooses the validity text by account kind before the two half-width rows are drawn.
        if (this.mail.isGuestAccount()) {
                text = Strings.text(888);
        } else {
                text = Strings.text(889);
        }
        drawLabeledRow(graphics, "发件ID", new StringBuffer().append("").append(this.mail.buildNumber).toString(), x, n4, this.width / 2, rowHeight);
        drawLabeledRow(graphics, "时效", new StringBuffer().append("").append(text).toString(), x + this.width / 2, n4, this.width / 2, rowHeight);
        graphics.drawLine(x, n4, this.width, n4);
        int n5 = n4 + lineHeight;
        graphics.setColor(14996886);
        graphics.fillRect(x, n5, this.width, textRowHeight);
        graphics.setColor(6310728);
        graphics.drawString(Strings.text(260), x + 5, n5 + textRowHeight, 36);
        // The value area starts after a 2-pixel margin, a 16-pixel icon cell, a 5-pixel gap and
        // the label width. The icon cell therefore lies just left of it, at n6 - 16.
        int n6 = x + 2 + 16 + 5 + Strings.font.stringWidth(Strings.text(260));
        graphics.setColor(16709076);
        GameRenderer.fillRoundRect(graphics, n6, n5 + 2, this.width - n6 - 2, textRowHeight - 4);
        graphics.setColor(6310728);
        String s = null;
        // With no tool, a fixed text is shown. Otherwise the row shows the tool name (marked when
        // the tool is special), its icon and the count.
        if (this.mail.tool == null) {
                s = Strings.text(318);
        } else {
                s = this.mail.tool.name;
                if (this.mail.tool != null && this.mail.tool.isSpecial()) {
                        s = new StringBuffer().append(s).append("(").append(Strings.text(782)).append(")").toString();
                }
                graphics.setColor(16709076);
                graphics.fillRect(n6 - 16, n5, 16, textRowHeight);
                GameRenderer.drawNumber(graphics, this.mail.tool.bonusB, this.mail.tool.requiredLevel, n6 + 2 - 16, n5 + (textRowHeight - 12) / 2);
                // Resets the clip to the whole screen after the icon is drawn, so later drawing is
                // not cut off.
                graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                int n7 = 0;
                int n8 = Math.max(textRowHeight, 20);
                graphics.setColor(0);
                // Anchor 20 is TOP|LEFT. The count is centred vertically within a height of at
                // least 20 pixels.
                graphics.drawString(new StringBuffer().append(" X ").append(this.mail.count).toString(), n6, n5 + (n8 - Strings.fontHeight) / 2, 20);
        }
        graphics.setColor(255);
        // The name starts 32 pixels right of the value area and is fitted to the width left after
        // that offset and the 2-pixel right margin.
        GameRenderer.drawFittedText(graphics, s, n6 + 32, n5 + (textRowHeight + fontHeight >> 1), this.width - n6 - 2 - 32, true);
        int n9 = n5 + textRowHeight;
        graphics.setColor(9550565);
        graphics.fillRect(x, n9, this.width, priceRowHeight);
        graphics.setColor(6310728);
        final String text2 = Strings.text(261);
        final int stringWidth = Strings.font.stringWidth(text2);
        // Anchor 36 is LEFT|BOTTOM, so the label's bottom sits on the row's lower edge. The stat
        // bars then take the remaining width.
        graphics.drawString(text2, x, n9 + priceRowHeight, 36);
        GameRenderer.drawThreeStatBarsDefault(graphics, 9550565, x + stringWidth, n9, this.width - stringWidth, priceRowHeight, this.mail.experience, this.mail.gold, this.mail.energy, false);
        int n10 = n9 + priceRowHeight;
        graphics.setColor(14988879);
        graphics.fillRect(x, n10, this.width, priceRowHeight);
        graphics.setColor(6310728);
        final String text3 = Strings.text(262);
        final int stringWidth2 = Strings.font.stringWidth(text3);
        graphics.drawString(text3, x, n10 + priceRowHeight, 36);
        // Shows the fertilizer, water and pests values in the same way as the row above.
        GameRenderer.drawThreeStatBarsDefault(graphics, 14988879, x + stringWidth2, n10, this.width - stringWidth2, countRowHeight, this.mail.fertilizer, this.mail.water, this.mail.pests, false);
        int n11 = n10 + countRowHeight;
        graphics.setColor(11714176);
        graphics.fillRect(x, n11, this.width, statusRowHeight);
        graphics.setColor(6310728);
        graphics.drawString(Strings.text(1038), x + 5, n11 + statusRowHeight, 36);
        int n12 = n11 + statusRowHeight;
        graphics.setColor(11714176);
        graphics.fillRect(x, n12, this.width, detailHeight);
        if (this.infoBox != null) {
                this.infoBox.paint(graphics, false);
        }
        int n13 = n12 + detailHeight;
        graphics.setColor(11714176);
        graphics.fillRect(x, n13, this.width, footerHeight);
        // The list is painted last so that it overlays the panel.
        if (this.choiceList != null) {
                this.choiceList.paintList(graphics);
        }
    }

    /**
     * Returns the label of the last menu entry acted on. It is null until a choice records one.
     */
    public final String getLabel() {
        return this.lastAction;
    }

    /**
     * Key codes 53 and 65536 confirm, and 65537 backs out; 65540 also backs out, but only when no
     * list is open. While a list is open, all other keys are forwarded to it.
     */
    public final void onEvent(final int n, final int n2) {
        if (this.choiceList != null) {
            if (n != 65536 && n != 53) {
                // Backing out of either list just closes it, without notifying the listener.
                if (n == 65537) {
                        this.choiceList = null;
                        return;
                }
                this.choiceList.onEvent(n, n2);
                return;
            } else {
                final String selectedText = this.choiceList.getLabel();
                // The entry with text 105 opens a confirmation only when the mail needs care. The
                // confirmation lists the fertilizer, water and pests costs, the tool with its
                // count, and the experience, gold and energy gained, leaving out any gain of zero
                // or less.
                if (Strings.text(105).equals(selectedText) && this.mail.needsCare()) {
                        this.lastAction = this.choiceList.getLabel();
                        String s = new StringBuffer().append(Strings.text(1166)).append("\n").toString();
                        final String formatLines = Strings.formatTime(this.mail.fertilizer, this.mail.water, this.mail.pests, ":", "\n", false);
                        String s2 = new StringBuffer().append(s).append(TextUtil.colorText(formatLines, 16711680)).toString();
                        String s3 = TextUtil.colorText(Strings.text(1026), 255);
                        if (this.mail.tool != null) {
                                String s4 = new StringBuffer().append(this.mail.tool.name).append(" X ").append(this.mail.count).toString();
                                if (this.mail.tool.isSpecial()) {
                                        s4 = new StringBuffer().append(s4).append("(").append(Strings.text(782)).append(")").toString();
                                }
                                s3 = TextUtil.colorText(s4, 255);
                        }
                        String s5 = new StringBuffer().append(s2).append(Strings.text(1219)).append("\n").append(s3).append("\n").toString();
                        String s6 = new StringBuffer().append(s5).append(Strings.text(260)).append(Strings.text(380)).append(":").append("\n").toString();
                        String s7 = new StringBuffer().append("").append((this.mail.experience > 0) ? new StringBuffer().append(Strings.text(397)).append(":").append(this.mail.experience).append("\n").toString() : "").toString();
                        String s8 = new StringBuffer().append(s7).append((this.mail.gold > 0) ? new StringBuffer().append(Strings.text(398)).append(":").append(this.mail.gold).append("\n").toString() : "").toString();
                        String s9 = new StringBuffer().append(s8).append((this.mail.energy > 0) ? new StringBuffer().append(Strings.text(399)).append(":").append(this.mail.energy).toString() : "").toString();
                        String s10 = new StringBuffer().append(s6).append(TextUtil.colorText(s9, 14433500)).toString();
                        // n3 picks which shortage to report. It is 0 when gold is below the
                        // fertilizer cost; otherwise it is 1 when silver is below the water cost
                        // or bronze below the pests cost; -1 means every cost is covered. For
                        // example, gold 5 against fertilizer 10 gives 0 even if silver is also
                        // short.
                        int n3 = -1;
                        if (Game.localPlayer.goldCount < this.mail.fertilizer) {
                                n3 = 0;
                        } else if (Game.localPlayer.silverCount < this.mail.water || Game.localPlayer.bronzeCount < this.mail.pests) {
                                n3 = 1;
                        }
                        if (n3 != -1) {
                                // On a shortage, a separate menu with id 102 opens instead of the
                                // confirmation, and this panel's list stays as it was.
                                MainMidlet.loader.createMenuWithText((short)102, new StringBuffer().append(Strings.text(267)).append(Strings.text(756)).toString(), Strings.okButtons, false, new int[] { n3, 0 });
                                return;
                        }
                        openChoice(s10, Strings.confirmButtons, 100);
                        return;
                } else if (Strings.text(1230).equals(selectedText)) {
                        this.lastAction = this.choiceList.getLabel();
                        openChoice(ResourceStrings.replaceToken(Strings.text(1231), this.mail.extractUrl()), Strings.confirmButtons, 100);
                        return;
                } else {
                        // Picking the entry with text 55 closes the list without notifying the
                        // listener.
                        if (Strings.text(55).equals(selectedText)) {
                                this.choiceList = null;
                                return;
                        }
                        // Entries from the action menu record their label here. A confirmation
                        // list keeps the label recorded when it was opened, so confirming it
                        // reports that action: after choosing text 105, confirming reports text
                        // 105 with event 0.
                        if (this.choiceList.kind == primaryKind) {
                                this.lastAction = this.choiceList.getLabel();
                        }
                        this.choiceList = null;
                        this.notifyListener(0);
                        return;
                }
            }
        } else {
            // With no list open, a confirm builds the action menu from the mail's state.
            switch (n) {
                case 53:
                case 65536:
                    String[] array2 = null;
                    final MailInfo mail = this.mail;
                    String[] array3 = null;
                    if (mail != null) {
                        final Vector elements = new Vector<String>();
                        // The first four entries appear only for non-guest mail.
                        if (!mail.isGuestAccount()) {
                            elements.addElement(Strings.text(101));
                            elements.addElement(Strings.text(102));
                            elements.addElement(Strings.text(99));
                            elements.addElement(Strings.text(100));
                        }
                        // Work entries need needsWork and a flags value other than 2 or 3. The
                        // combined entry is skipped when the title equals text 26 followed by text
                        // 0. Choosing the combined entry does not match text 105 in the branch
                        // above, so it is reported to the listener directly.
                        if (mail.needsWork() && mail.flags != 2 && mail.flags != 3) {
                            elements.addElement(Strings.text(105));
                            if (!new StringBuffer().append(Strings.text(26)).append(Strings.text(0)).toString().equals(mail.title)) {
                                elements.addElement(new StringBuffer().append(Strings.text(105)).append("\u5e76").append(Strings.text(103)).toString());
                            }
                            // Harvestable mail adds one entry, plus two more when the tool is
                            // special.
                            if (mail.isHarvestable()) {
                                elements.addElement(Strings.text(154));
                                if (mail.tool != null && mail.tool.isSpecial()) {
                                    elements.addElement("宠物资料");
                                    elements.addElement("宠物技能");
                                }
                            }
                            if (!mail.isGuestAccount()) {
                                elements.addElement(Strings.text(106));
                            }
                        }
                        if (mail.isGuestAccount() && mail.extractUrl() != null) {
                            elements.addElement(Strings.text(1230));
                        }
                        // This entry is always added last, so the menu is never empty while mail
                        // is set.
                        elements.addElement(Strings.text(155));
                        array3 = new String[elements.size()];
                        elements.copyInto(array3);
                    }
                    array2 = array3;
                    this.choiceList = new ChoiceList(array2);
                    // Tagged as the action menu, so choices made from it update lastAction.
                    this.choiceList.kind = (short)primaryKind;
                    this.choiceList.setColorScheme();
                    return;
                case 65537:
                case 65540:
                    this.notifyListener(1);
                    return;
                default:
                    return;
            }
        }
    }

    public final void release() {
        if (this.infoBox != null) {
                this.infoBox.release();
        }
    }

    /**
     * Draws a label cell 60 pixels wide with the label centred in it, then centres the value in
     * the remaining n3 - 60 pixels. Here n is x, n2 is y and n4 is the row height.
     */
    private static void drawLabeledRow(final Graphics graphics, final String s, final String s2, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(11714176);
        graphics.fillRect(n, n2, 60, n4);
        graphics.setColor(6310728);
        graphics.drawString(s, n + 30, n2 + n4, 33);
        graphics.setColor(14996886);
        graphics.fillRect(n + 60, n2, n3 - 60, n4);
        graphics.setColor(6310728);
        // Values equal to text 26, to text 26 followed by text 0, or to GM are drawn in colour
        // 0xFF0000.
        if (Strings.text(26).equals(s2) || new StringBuffer().append(Strings.text(26)).append(Strings.text(0)).toString().equals(s2) || "GM".equals(s2)) {
                graphics.setColor(16711680);
        }
        graphics.drawString(s2, n + 60 + (n3 - 60 >> 1), n2 + n4, 33);
    }

    /**
     * Replaces any open list with a confirmation list that shows s with the given buttons,
     * positioned relative to GameRenderer.centerY.
     */
    private void openChoice(final String s, final String[] array, final int n) {
        final int n2 = GameRenderer.centerY - 75;
        this.choiceList = new ChoiceList(-1, n2 + 100 + 5, -1, -1, array, null, -1, n2, -1, 100, new String[] { s }, null);
        // Tagged secondary, so confirming this list leaves lastAction unchanged; auto-scroll is
        // turned off for it.
        this.choiceList.kind = (short)secondaryKind;
        this.choiceList.autoScroll = false;
    }
}
