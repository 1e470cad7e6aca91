/*
 * Lays out and draws a mail compose form, and turns key codes into focus moves and listener
 * notifications. The constructor fills a MailInfo from its arguments, sizes the shared static row
 * heights and places a TextBox for the body. paint then stacks the title bar, sender rows,
 * attachment and value rows, footer, body and bottom bar from those same heights. A title equal to
 * string 751 selects service mode, which drops the attachment and value rows and leaves the body
 * as the only focus. While a confirm ChoiceList is open, onEvent hands keys to it first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Mail compose screen.
public final class MailComposeScreen extends BaseScreen {

    private static int lineHeight;
    /**
     * Java runs static initializers in textual order, so this chained assignment sets lineHeight
     * before the fields below read it; with a lineHeight of 12, the +2 rows come out at 14.
     */
    private static int titleBarHeight = lineHeight = Strings.lineHeight;
    private static int senderVertOffset = lineHeight + 2;
    private static int sendBarHeight = lineHeight + 2;
    private static int footerHeight = lineHeight;
    // set in the constructor
    private static int bodyHeight = 0;
    /**
     * paint also splits gapHeight into thirds (gapHeight / 3) for the thin strips around the
     * attachment and value rows; a gapHeight of 12 gives 4 px strips.
     */
    private static int gapHeight = lineHeight;
    /**
     * Every constructor call raises this to at least 16, so the row can hold the 16 px icon box
     * that paint draws.
     */
    private static int fieldRowHeight = lineHeight + 2;
    private static int smallGap = lineHeight;
    private static int bigGap = lineHeight;
    private static int bottomBarHeight = GameRenderer.headerHeight;
    // which of the 11 fields has focus
    private int focusIndex;

    /**
     * Holds the fields the form shows and edits; getData returns this same object.
     */
    private MailInfo data;
    /**
     * Text panel placed over the body area, created once per screen and filled from data.body.
     */
    private TextBox softKeys;
    // y of the body text panel
    private int valueY;
    // confirm dialog
    private ChoiceList dialog;
    /**
     * Drawn in the title bar and compared by isServiceMode, so it picks the layout as well as the
     * caption.
     */
    private String title;
    // attachment name
    public String bodyText;
    /**
     * Marquee position in pixels, advanced by one on each service-mode paint when the text is too
     * wide to fit.
     */
    private int scrollOffset;

    public final boolean isServiceMode() {
        // This is checked on every paint and key event, so the mode always follows the current
        // title.
        return this.title.equals(Strings.getString(751));
    }

    /**
     * All public constructors delegate here; the four- and five-argument forms pass null sender
     * and subject, so the body starts empty and subtitle keeps the MailInfo default.
     */
    private MailComposeScreen(int id, String displayName, int state, String sender,
            String subject, int w, int h, String titleText) {
        super((short)0xCF);
        this.dialog = null;
        this.title = "撰写邮件";
        this.bodyText = "";
        this.scrollOffset = 0;
        this.data = new MailInfo();
        this.data.version = id;
        this.data.title = displayName;
        if (sender != null) {
            this.data.subtitle = sender;
        }
        // A null subject becomes an empty body, so data.body is never null when it reaches setText
        // below.
        if (subject != null) {
            this.data.body = subject;
        } else {
            this.data.body = "";
        }
        if (titleText != null) {
            this.title = titleText;
        }
        this.width = w;
        this.height = h;
        // Shift binds more loosely than minus, so this centers the form: a form 200 px wide on a
        // 240 px screen gets x = 20.
        super.x = GameRenderer.screenWidth - w >> 1;
        super.y = GameRenderer.screenHeight - h >> 1;
        // The result is written back to the static field, so the 16 px minimum holds for the sums
        // below and for every later screen.
        int fieldRowMin = Math.max(fieldRowHeight, 16);
        fieldRowHeight = fieldRowMin;
        // The body gets whatever height the fixed rows leave; with lineHeight 12, header 20 and h
        // 200 the rows total 124 and the body gets 76. Because the field is static, paint and
        // rebuildBody use the height set by the newest screen.
        bodyHeight = this.height - titleBarHeight - senderVertOffset - sendBarHeight - footerHeight - gapHeight - fieldRowHeight - smallGap - bigGap - bottomBarHeight;
        this.softKeys = new TextBox(3);
        // The last two colors are the same row-text and page-background values that paint uses.
        this.softKeys.setColors(-1, -1, 6310728, 16709076);
        // Service mode has no attachment or value rows, so their height goes back to the body: the
        // same example gives 128, and the panel starts just below the footer at 12 + 14 + 14 + 12
        // + 1 = 53.
        if (this.isServiceMode()) {
            bodyHeight = this.height - titleBarHeight - senderVertOffset - sendBarHeight - footerHeight - bottomBarHeight;
            this.valueY = titleBarHeight + senderVertOffset + sendBarHeight + footerHeight + 1;
        } else {
            // Adds up the rows that paint stacks above the body, with (gapHeight / 3 << 1)
            // standing for two thin strips; with lineHeight 12 the result is 113.
            this.valueY = titleBarHeight + senderVertOffset + sendBarHeight + gapHeight + fieldRowHeight + bigGap + (gapHeight / 3 << 1) + smallGap + footerHeight + 1;
        }
        this.softKeys.setText(this.data.body, 2, this.valueY, this.width - 4, bodyHeight - 2);
        // Loaded only if GameRenderer.numberGlyphs is still unset, then kept there for later
        // screens.
        if (GameRenderer.numberGlyphs == null) {
            GameRenderer.numberGlyphs = GameRenderer.loadSpriteSheets();
        }
    }

    public MailComposeScreen(int id, String displayName, int state, String sender,
            String subject, int w, int h) {
        this(id, displayName, state, sender, subject, w, h, null);
    }

    public MailComposeScreen(int id, String displayName, int width, int height) {
        this(id, displayName, -1, null, null, width, height, null);
    }

    public MailComposeScreen(int id, String displayName, int width, int height,
            String titleText) {
        this(id, displayName, -1, null, null, width, height, titleText);
    }

    /**
     * Nothing to recompute here, because the layout is fixed when the screen is built.
     */
    public final void refresh() {
    }

    public final void paint(Graphics g, int itemIndex, int itemCount) {
        int ox = this.x;
        int oy = this.y;
        // Clears the whole screen, not just the form rectangle, before drawing.
        GameRenderer.clearToColor(g, 16709076);
        GameRenderer.drawLabeledBarSimple(g, null, 0, 0,
                GameRenderer.screenWidth, titleBarHeight, 1);
        // centered title text
        g.setColor(0);
        // Anchor 0x21 is HCENTER|BOTTOM, so y is the text's bottom edge; (titleBarHeight +
        // lineHeight) >> 1 equals lineHeight when the two match, which puts the text bottom on the
        // bar's lower edge.
        g.drawString(this.title,
                GameRenderer.screenWidth >> 1,
                titleBarHeight + Strings.lineHeight >> 1,
                0x21);
        int subOffsetY = oy + titleBarHeight;
        // Each row starts at the bottom of the row before it, and currentY carries the running
        // position into the shared footer and body code.
        int currentY;
        if (this.isServiceMode()) {
            // fixed sender row
            g.setColor(16764491);
            g.fillRect(ox, subOffsetY, this.width, senderVertOffset);
            g.setColor(6310728);
            // Anchor 0x24 is LEFT|BOTTOM, so the text sits 1 px above the bottom of the row.
            g.drawString(
                    Strings.getString(258) + ":Acme\u5ba2\u670d",
                    ox + 5,
                    subOffsetY + senderVertOffset - 1,
                    0x24);
            int rowY = subOffsetY + senderVertOffset;
            g.setColor(16709076);
            g.fillRect(ox, rowY, this.width, sendBarHeight);
            g.setColor(6310728);
            // The second service row shows Clock.serviceLabel in place of the editable subtitle.
            g.drawString(Clock.serviceLabel, ox + 5, rowY + sendBarHeight - 1, 0x24);
            currentY = rowY + sendBarHeight;
        } else {
            // sender row with a button at its right end
            g.setColor(16764491);
            g.fillRect(ox, subOffsetY, this.width, senderVertOffset);
            g.setColor(6310728);
            g.drawString(Strings.getString(258), ox + 5, subOffsetY + senderVertOffset - 1, 36);
            // The button is as wide as its label plus 6 px of padding and sits at the right end of
            // the row; focus 0 gives it another fill color and an outline.
            int sendWidth = Strings.font.stringWidth(Strings.getString(71)) + 6;
            g.setColor(this.focusIndex == 0 ? 16758328 : 16177525);
            g.fillRect(this.width - sendWidth, subOffsetY, sendWidth, senderVertOffset);
            g.setColor(6310728);
            g.drawString(Strings.getString(71), this.width - sendWidth / 2, subOffsetY + senderVertOffset - 1, 33);
            if (this.focusIndex == 0) {
                g.setColor(15365120);
                g.drawRect(this.width - sendWidth, subOffsetY, sendWidth, senderVertOffset - 1);
            }

            int rowY = subOffsetY + senderVertOffset;
            g.setColor(16709076);
            g.fillRect(ox, rowY, this.width, sendBarHeight);
            g.setColor(6310728);
            g.drawString(this.data.subtitle, ox + 5, rowY + sendBarHeight - 1, 0x24);
            // Focus 1 outlines the whole subtitle row.
            if (this.focusIndex == 1) {
                g.setColor(6310728);
                g.drawRect(ox, rowY, this.width - 1, sendBarHeight - 1);
            }

            // Attachment section
            int attachTop = rowY + sendBarHeight;
            g.setColor(14409379);
            // The attachment band is gapHeight + fieldRowHeight + bigGap tall, and the boxes
            // inside it are inset by a third of gapHeight.
            int attachTotalHeight = gapHeight + fieldRowHeight + bigGap;
            int inOffsetY = gapHeight / 3;
            g.fillRect(ox, attachTop, this.width, attachTotalHeight);

            int attachY = attachTop + inOffsetY;
            // The name box is centerX wide; the count box sits 30 px after it, and the "X" is
            // centered in that gap.
            int attachX = GameRenderer.centerX;
            // attachment icon
            g.setColor(16709076);
            g.fillRect(ox + 10, attachY, 16, fieldRowHeight);
            // Only a positive cropId draws the tool icon, and the clip is then reset to the full
            // screen before the next rows are drawn.
            if (this.data.cropId > 0) {
                GameRenderer.drawNumber(g, this.data.tool.bonusB, this.data.tool.requiredLevel, this.x + 12, attachY + (fieldRowHeight - 16) / 2 + 2);
                g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            }
            // attachment name
            int attachNameX = ox + 12 + 20;
            g.setColor(16709076);
            g.fillRect(attachNameX, attachY, attachX, fieldRowHeight);
            g.setColor(6310728);
            // A negative cropId shows the add-attachment prompt and an empty count; a cropId of
            // zero shows bodyText and the count but no icon.
            g.drawString(this.data.cropId < 0 ? "添加附件" : this.bodyText, attachNameX + (attachX >> 1), attachY + fieldRowHeight - 1, 33);
            if (this.focusIndex == 2) {
                g.setColor(6310728);
                g.drawRect(attachNameX, attachY, attachX, fieldRowHeight - 1);
            }
            // attachment count
            g.setColor(16709076);
            g.fillRect(attachNameX + attachX + 30, attachY, 30, fieldRowHeight);
            g.setColor(6310728);
            g.drawString(this.data.cropId < 0 ? "" : "" + this.data.count,
                    attachNameX + attachX + 30 + 15, attachY + fieldRowHeight - 1, 33);
            if (this.focusIndex == 3) {
                g.setColor(6310728);
                g.drawRect(attachNameX + attachX + 30, attachY, 30, fieldRowHeight - 1);
            }
            g.setColor(6310728);
            g.drawString("X", attachNameX + attachX + 15, attachY + fieldRowHeight - 1, 33);

            // first row of three values (focus 4..6)
            int upperRowY = attachY + fieldRowHeight + inOffsetY;
            g.setColor(6310728);
            String upperLabel = Strings.getString(262);
            int upperLabelWidth = Strings.font.stringWidth(upperLabel);
            g.drawString(upperLabel, ox, upperRowY + smallGap, 36);
            // The row passes 1 to 3 for the focused value, so focus 5 selects the middle one; it
            // passes -2 when focus is elsewhere.
            int selIdx = this.focusIndex >= 4 && this.focusIndex <= 6 ? this.focusIndex - 3 : -2;
            GameRenderer.drawThreeStatBars(g, 14988879, ox + upperLabelWidth, upperRowY, this.width - upperLabelWidth,
                    bigGap, this.data.fertilizer, this.data.water, this.data.pests, selIdx, false);

            int gapY = upperRowY + bigGap + inOffsetY;
            g.setColor(16709076);
            g.fillRect(ox, gapY, this.width, inOffsetY);

            // second row of three values (focus 7..9)
            int lowerRowY = gapY + inOffsetY;
            g.setColor(16709814);
            g.fillRect(ox, lowerRowY, this.width, smallGap);
            g.setColor(6310728);
            String lowerLabel = Strings.getString(261);
            int lowerLabelWidth = Strings.font.stringWidth(lowerLabel);
            g.drawString(lowerLabel, ox, lowerRowY + smallGap, 36);
            // Same mapping shifted by three: focus 7 gives 1 and focus 9 gives 3.
            int lowerSel = this.focusIndex >= 7 && this.focusIndex <= 9 ? this.focusIndex - 6 : -2;
            GameRenderer.drawThreeStatBars(g, 9550565, ox + lowerLabelWidth, lowerRowY, this.width - lowerLabelWidth,
                    smallGap, this.data.experience, this.data.gold, this.data.energy, lowerSel, false);

            int endY = lowerRowY + smallGap;
            g.setColor(16709076);
            g.fillRect(ox, endY, this.width, inOffsetY);
            // From the attachment top, the body now starts five strips plus fieldRowHeight, bigGap
            // and smallGap further down, which is the same sum valueY uses.
            currentY = endY + inOffsetY;
        }
        // footer bar
        g.setColor(14409379);
        g.fillRect(ox, currentY, this.width, footerHeight);
        g.setColor(6310728);
        g.drawString(Strings.getString(1038),
                ox + 5, currentY + footerHeight - 1, 0x24);
        // service mode marquee, only when the text does not fit
        if (this.isServiceMode()) {
            String scrollText = "服务时间:09:00-21:00";
            int marqueeW = Strings.font.stringWidth(scrollText);
            int msgStartX = ox
                    + Strings.font.stringWidth(Strings.getString(1038))
                    + 5;
            // The room for the marquee runs from the end of the footer label to centerX.
            int availableW = GameRenderer.centerX - msgStartX;
            if (marqueeW > availableW) {
                g.setClip(msgStartX + 10, currentY,
                        availableW, footerHeight);
                // Worked example: with marqueeW 120 and availableW 80 the text moves left one
                // pixel per paint; when the offset reaches 120 it jumps to -80, which places the
                // text at msgStartX + 90, the clip's right edge, so it slides back in.
                this.scrollOffset = this.scrollOffset + 1;
                int scrollStart = this.scrollOffset;
                if (scrollStart >= marqueeW) {
                    scrollStart = -availableW;
                    this.scrollOffset = scrollStart;
                }
                // Anchor 0x14 is TOP|LEFT, so the text's top sits 1 px below the footer's top.
                g.drawString(scrollText,
                        msgStartX + 10 - scrollStart,
                        currentY + 1, 0x14);
                // Resets the clip so the body and bottom bar are not cut to the marquee strip.
                g.setClip(0, 0, GameRenderer.screenWidth,
                        GameRenderer.screenHeight);
            }
        }
        currentY += footerHeight;
        // body area
        g.setColor(14996886);
        g.fillRect(ox, currentY, this.width, bodyHeight);
        if (this.softKeys != null) {
            // The panel draws at the position and size it was given in setText, not at currentY.
            this.softKeys.paint(g, false);
        }
        // Focus 10 outlines the body area.
        if (this.focusIndex == 10) {
            g.setColor(6310728);
            g.drawRect(ox, currentY - 1, this.width - 1, bodyHeight - 2);
        }
        currentY += bodyHeight;
        // bottom bar
        g.setColor(11714176);
        g.fillRect(ox, currentY, this.width, bottomBarHeight);
        // Painted last so the confirm list covers the form.
        if (this.dialog != null) {
            this.dialog.paintList(g);
        }
    }

    public final String getLabel() {
        return null;
    }

    public final int getFocus() {
        return this.focusIndex;
    }

    public final MailInfo getData() {
        return this.data;
    }

    /**
     * While a dialog is open it takes every key: fire (53 or 0x10000) acts on the chosen label,
     * 0x10001 closes the dialog, and any other key, or a fire on a label that matches neither
     * option, goes to the dialog itself.
     */
    public final void onEvent(int code, int state) {
        if (this.dialog != null) {
            if (code == 0x10000 || code == 53) {
                String selected = this.dialog.getLabel();
                String btnSend = Strings.getString(54);
                if (btnSend.equals(selected)) {
                    // Confirming sends the same notification 6 that 0x10005 sends when no
                    // confirmation is needed.
                    this.notifyListener(6);
                    this.dialog = null;
                    return;
                }
                String btnCancel = Strings.getString(55);
                if (btnCancel.equals(selected)) {
                    this.dialog = null;
                    return;
                }
            } else if (code == 0x10001) {
                this.dialog = null;
                return;
            }
            this.dialog.onEvent(code, state);
            return;
        }
        if (this.isServiceMode()) {
            // only the body has focus in service mode
            this.focusIndex = 10;
            switch (code) {
                case 53:
                case 0x10000:
                    this.notifyListener(0);
                    return;
                case 0x10001:
                case 0x10004:
                    this.notifyListener(1);
                    return;
            }
            return;
        }
        // Focus map: 0 send button, 1 subtitle, 2 attachment name, 3 count, 4 to 6 upper values, 7
        // to 9 lower values, 10 body. Left and right move only within a row and leave focus
        // unchanged at its ends.
        switch (code) {
            case 52: { // left
                int f = this.focusIndex;
                if (f == 3) { this.focusIndex = 2; return; }
                if (f == 5 || f == 6 || f == 8 || f == 9) {
                    this.focusIndex = f - 1; return;
                }
                break;
            }
            // Down and up form a loop through all rows, wrapping 10 to 0 and 0 to 10. The column
            // is kept between the two value rows, so 5 goes to 8 and back, but moving up out of a
            // value row lands on 2, never on 3.
            case 56: { // down
                int f = this.focusIndex;
                if (f == 0) { this.focusIndex = 1; return; }
                if (f == 1) { this.focusIndex = 2; return; }
                if (f >= 2 && f <= 3) { this.focusIndex = 4; return; }
                if (f >= 4 && f <= 6) { this.focusIndex = f + 3; return; }
                if (f >= 7 && f <= 9) { this.focusIndex = 10; return; }
                if (f == 10) { this.focusIndex = 0; return; }
                break;
            }
            case 54: { // right
                int f = this.focusIndex;
                if (f == 2) { this.focusIndex = 3; return; }
                if (f == 4 || f == 5 || f == 7 || f == 8) {
                    this.focusIndex = f + 1; return;
                }
                break;
            }
            case 50: { // up
                int f = this.focusIndex;
                if (f == 10) { this.focusIndex = 7; return; }
                if (f >= 7 && f <= 9) { this.focusIndex = f - 3; return; }
                if (f >= 4 && f <= 6) { this.focusIndex = 2; return; }
                if (f >= 2 && f <= 3) { this.focusIndex = 1; return; }
                if (f == 1) { this.focusIndex = 0; return; }
                if (f == 0) { this.focusIndex = 10; return; }
                break;
            }
            case 53:
            case 0x10000:
                this.notifyListener(0);
                return;
            case 0x10001:
            case 0x10004:
                this.notifyListener(1);
                return;
            // If needsWork is false, the send goes out at once as notification 6; otherwise a
            // confirm dialog is built, and the send happens only when its option is chosen in the
            // dialog branch above.
            case 0x10005: {
                if (!this.data.needsWork()) {
                    this.notifyListener(6);
                    return;
                }
                // confirm dialog listing the attachment and both value rows
                String confirm = Strings.getString(54) + Strings.getString(257) + "?" + "\n";
                // The attachment line, bodyText followed by "x" and the count, is added only when
                // the item is harvestable.
                if (this.data.isHarvestable()) {
                    String attachDesc = this.bodyText + "x" + this.data.count;
                    String colAttach = TextUtil.colorize(attachDesc, 0xFF);
                    confirm = confirm + colAttach;
                }
                // The label 261 row shows experience, gold and energy, and the label 471 row shows
                // fertilizer, water and pests. Empty formatted text omits its line.
                String timeA = Strings.formatTime(this.data.experience, this.data.gold,
                        this.data.energy, ":", " ", false);
                if (timeA.length() > 0) {
                    String colTime = TextUtil.colorize("\n" + Strings.get(261) + ": " + timeA,
                            6497781);
                    confirm = confirm + colTime;
                }
                String timeB = Strings.formatTime(this.data.fertilizer, this.data.water,
                        this.data.pests, ":", " ", false);
                if (timeB.length() > 0) {
                    String colTimeB = TextUtil.colorize("\n" + Strings.get(471) + ": " + timeB,
                            0x00FF0000);
                    confirm = confirm + colTimeB;
                }
                int dlgX = GameRenderer.centerY - 75;
                int _banW = 100;
                // The options come from Strings.confirmOptions and the text is the confirm string
                // built above.
                String[] dlgTitle = Strings.confirmOptions;
                String dlgText = confirm;
                ChoiceList fLeftMenu = new ChoiceList(-1, dlgX + _banW + 5, -1, -1,
                        dlgTitle, null,
                        -1, dlgX, -1, _banW, new String[] { dlgText }, null);
                fLeftMenu.autoScroll = false;
                // Once the dialog is stored here, the next onEvent call routes keys to it.
                this.dialog = fLeftMenu;
                break;
            }
        }
    }

    /**
     * This rebuilds the body text panel from data.body at the stored position. Call it after
     * content changes.
     */
    public final void rebuildBody() {
        // Uses the static bodyHeight, so the height set by the newest screen applies here.
        this.softKeys.setText(this.data.body, 2, this.valueY,
                this.width - 4, bodyHeight - 2);
    }

    public final void release() {
        // Nothing is released while Clock.isBlocked() reports true.
        if (Clock.isBlocked()) {
            return;
        }
        if (this.softKeys != null) {
            this.softKeys.release();
        }
    }
}
