/*
 * Builds and draws a form panel in one of two layouts chosen by the kind passed to the
 * constructor: kind 21 shows a plain field, a masked field, a checkbox, a scrolling text line and
 * four option rows, while kind 22 shows one field, two option rows and, on tall panels, wrapped
 * hint text. The constructor fixes the labels, the count of selectable rows and the vertical
 * spacing from the panel height. paint then walks down the panel, advancing by rowGap plus
 * rowPadding per row and highlighting the row whose index equals selectedIndex. onEvent moves
 * selectedIndex within 0 to optionCount-1, or passes code 0 or 1 to notifyListener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AccountPanel extends BaseScreen
{
    private String headerText;
    private String[] optionLabels;
    /**
     * Row index shared by paint and onEvent; for kind 21 rows 0 to 2 are the two fields and the
     * checkbox and rows 3 to 6 the options, for kind 22 row 0 is the field and rows 1 to 2 the
     * options.
     */
    public int selectedIndex;
    /**
     * Count of selectable rows, not the length of optionLabels: 7 for kind 21 and 3 for kind 22;
     * onEvent clamps selectedIndex below it and the constructor splits the free height into
     * optionCount + 1 slots.
     */
    private int optionCount;
    /**
     * Set once in the static initializer from the line height; shared by every instance for layout
     * and header drawing.
     */
    private static int headerHeight;
    private int valueWidth;
    private int rowGap;
    private int rowPadding;
    private TextUtil[] hintRows;
    public String serverName;
    public String accountName;
    public boolean useSavedLogin;
    private String valueText;
    private String accountIdLabel;
    private String passwordLabel;
    private String prefixText;
    private String confirmLabel;
    public boolean hasSavedValue;
    /**
     * Counts paints while the text line is wider than the panel; paint turns it into a pixel shift
     * and resets it once the whole string has moved past.
     */
    private int scrollOffset;

    public AccountPanel(final byte kind, final int width, final int height) {
        super((short) kind);
        this.headerText = "";
        // Starts at 15 widths of "B" and is shrunk further down when that would leave less than 15
        // pixels of the panel width.
        this.valueWidth = Strings.font.stringWidth("B") * 15;
        this.rowGap = Strings.lineHeight;
        this.rowPadding = 8;
        this.valueText = Strings.getString(546);
        this.accountIdLabel = "星游ID";
        this.passwordLabel = Strings.getString(1072);
        this.prefixText = Strings.getString(1205);
        this.confirmLabel = Strings.getString(1074);
        this.hasSavedValue = false;
        if (kind == 21) {
            this.headerText = Strings.getString(1201);
        }
        else if (kind == 22) {
            this.headerText = "注册帐号";
            if (height >= 200) {
                this.hintRows = TextUtil.wrap("按/cff/i确定键或者5键/c输入您想注册的账号。输入完成后点击/cff/i注册账号/c即可轻松完成注册。", width - 6);
            }
        }
        super.width = width;
        super.height = height;
        // With "B" 8 pixels wide and a width of 128, 120 >= 113, so the field becomes 128 - 40 =
        // 88 pixels.
        if (this.valueWidth >= width - 15) {
            this.valueWidth = width - Strings.font.stringWidth("B") * 5;
        }
        if (kind == 21) {
            this.serverName = Game.loginName;
            this.accountName = Game.announcementText;
            this.useSavedLogin = Strings.savedLogin;
            // Both saved strings must be non-empty; their concatenation replaces the default text
            // line and selection starts on row 3, the first option row of kind 21.
            if (Strings.savedAccount != null && !Strings.savedAccount.equals("") && Strings.savedServer != null && !Strings.savedServer.equals("")) {
                this.valueText = new StringBuffer().append(Strings.savedAccount).append(Strings.savedServer).toString();
                this.selectedIndex = 3;
                this.hasSavedValue = true;
            }
            this.optionLabels = new String[] { Strings.getString(1070), Strings.getString(1202), Strings.getString(1203), Strings.getString(1204) };
            // Three top rows (two fields and the checkbox) plus four options give selectable
            // indexes 0 to 6.
            this.optionCount = 7;
        }
        else if (kind == 22) {
            this.optionLabels = new String[] { "注册帐号", Strings.getString(1203) };
            this.optionCount = 3;
        }
        // Height left below the header; panels taller than 240 also reserve the renderer's own
        // header height.
        int n = height - AccountPanel.headerHeight;
        if (height > 240) {
            n -= GameRenderer.headerHeight;
        }
        this.rowPadding = 0;
        this.rowGap = Strings.lineHeight;
        // If every slot fits a full line, the leftover is shared out as padding; otherwise rows
        // are squeezed by shrinking rowGap and padding stays 0. With line height 16, header 22 and
        // height 200, n is 178; kind 21 needs 8 * 16 = 128, so padding is 50 / 8 = 6.
        if (n >= Strings.lineHeight * (this.optionCount + 1)) {
            this.rowPadding = (n - Strings.lineHeight * (this.optionCount + 1)) / (this.optionCount + 1);
        }
        else {
            this.rowGap = n / (this.optionCount + 1);
        }
        if (this.rowPadding > 8) {
            this.rowPadding = 8;
        }
        // Kind 22 always uses 6, overriding both the computed and the capped value.
        if (kind == 22) {
            this.rowPadding = 6;
        }
    }

    @Override
    public final void refresh() {
    }

    /**
     * Draws from the top down with n4 as the current row's y; each row advances by rowGap then
     * rowPadding, so the rows drawn here must stay in the order selectedIndex numbers them.
     */
    @Override
    public final void paint(final Graphics graphics, final int n, final int n2) {
        int i = 0;
        graphics.setColor(16708034);
        graphics.fillRect(0, 0, this.width, this.height);
        GameRenderer.drawFramedPanel(graphics, super.x, super.y, this.width, this.height, 16708034);
        GameRenderer.drawBorderedBox(graphics, super.x + 2, super.y + 2, this.width - 4, AccountPanel.headerHeight - 4, 5456508, 5456508, 2);
        GameRenderer.drawPanelEdges(graphics, super.x, super.y, this.width, this.height, 1);
        if (this.headerText != null) {
            // Anchor 33 is HCENTER | BOTTOM, so the text's bottom sits half a line below the
            // header's middle.
            GameRenderer.drawOutlinedText(graphics, 5456508, 16777215, this.headerText, super.x + (this.width >> 1), super.y + AccountPanel.headerHeight / 2 + Strings.lineHeight / 2, 33);
        }
        int n3 = i + AccountPanel.headerHeight;
        int n4 = n3 + this.rowPadding;
        final String accountIdLabel = this.accountIdLabel;
        final int stringWidth = Strings.font.stringWidth(accountIdLabel);
        // Left x that centres the label, a 5-pixel gap and the field box as one block; with width
        // 176, field 120 and label 40 this is (176 - 165) >> 1 = 5.
        final int n5 = this.width - (this.valueWidth + stringWidth + 5) >> 1;
        graphics.setColor(0);
        graphics.drawString(accountIdLabel, n5, n4, 20);
        int n6 = 6381191;
        if (this.selectedIndex == 0) {
            n6 = 16764491;
        }
        // The first field shows serverName unmasked; its border colour switches to the highlight
        // when row 0 is selected.
        drawField(graphics, n5 + stringWidth + 5, n4, this.valueWidth, Strings.lineHeight, n6, 16775068, this.serverName, false);
        n3 = n4 + this.rowGap;
        n4 = n3 + this.rowPadding;
        if (super.kind == 21) {
            final String passwordLabel = this.passwordLabel;
            graphics.setColor(0);
            graphics.drawString(passwordLabel, n5, n4, 20);
            int n7 = 6381191;
            if (this.selectedIndex == 1) {
                n7 = 16764491;
            }
            // Uses the first label's width for the x offset so both field boxes line up, and masks
            // accountName with one '*' per character.
            drawField(graphics, n5 + stringWidth + 5, n4, this.valueWidth, Strings.lineHeight, n7, 16775068, this.accountName, true);
            n3 = n4 + this.rowGap;
            n4 = n3 + this.rowPadding;
            int n8 = 6310728;
            if (this.selectedIndex == 2) {
                n8 = 16764491;
            }
            // Centres the 10-pixel checkbox square in the line; with line height 16 it starts 3
            // pixels below the row top.
            final int n9 = n4 + (Strings.lineHeight - 10 >> 1);
            graphics.setColor(n8);
            graphics.fillRect(n5, n9, 10, 10);
            // A set box is marked by an X drawn in the background colour across the square.
            if (this.useSavedLogin) {
                graphics.setColor(16708034);
                graphics.drawLine(n5, n9, n5 + 10, n9 + 10);
                graphics.drawLine(n5, n9 + 10, n5 + 10, n9);
            }
            graphics.setColor(6769736);
            graphics.drawString(this.confirmLabel, n5 + 15, n4, 20);
            n3 = n4 + this.rowGap;
            final int n10 = n3 + this.rowPadding;
            final int n11 = n10;
            final int n12 = 3;
            // The text line is not selectable; it sits between the checkbox row and the options,
            // which is why option rows start at index 3.
            String s = this.prefixText + this.valueText;
            final int stringWidth2 = Strings.font.stringWidth(s);
            final int n13 = this.width - 6;
            // Fits within 6 pixels of the width: drawn once, centred with anchor TOP | HCENTER at
            // 3 + (width - 6) / 2.
            if (stringWidth2 < n13) {
                graphics.drawString(s, n12 + (n13 >> 1), n11, 17);
            }
            else {
                // scrolls the text in steps of five pixels
                ++this.scrollOffset;
                final int shift = this.scrollOffset / 5 * 5;
                // After the shift covers the whole string width the counter restarts, so the text
                // scrolls in again from the centre.
                if (shift >= stringWidth2) {
                    this.scrollOffset = 0;
                }
                // Clips to this single row so the shifted string cannot draw over neighbouring
                // rows.
                graphics.setClip(n12, n11, n13, Strings.lineHeight);
                graphics.drawString(s, n12 + (n13 >> 1) - shift, n11 + Strings.lineHeight, 36);
                // Restores a full-screen clip so later drawing in this frame is not cut to the
                // row.
                graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            }
            n3 = n10 + this.rowGap;
            n4 = n3 + this.rowPadding;
        }
        if (this.optionLabels != null) {
            for (int j = 0; j < this.optionLabels.length; ++j) {
                // Maps option j to its row index: kind 21 options start after three selectable
                // rows, kind 22 after one.
                final int n14 = (super.kind == 21) ? 3 : 1;
                int n15 = 13879710;
                if (this.selectedIndex == j + n14) {
                    n15 = 16764491;
                }
                graphics.setColor(n15);
                graphics.fillRect(super.x + 5, n4, this.width - 10, Strings.lineHeight);
                graphics.setColor(6769736);
                if (this.optionLabels[j] != null) {
                    graphics.drawString(this.optionLabels[j], n5, n4 + Strings.lineHeight, 36);
                }
                n3 = n4 + this.rowGap;
                n4 = n3 + this.rowPadding;
            }
        }
        // Hint rows exist only for kind 22 panels at least 200 high; they follow the last option
        // and advance one line height each.
        if (this.hintRows != null) {
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(0);
            for (int k = 0; k < this.hintRows.length; ++k) {
                this.hintRows[k].draw(graphics, 3, n4, 20);
                n4 += Strings.lineHeight;
            }
        }
    }

    /**
     * Fills a box of n3 by n4 with colour n5, outlines it with n6 and writes s 5 pixels in,
     * bottom-anchored on the box's lower edge; when b is set the text becomes one '*' per
     * character of s.
     */
    private static void drawField(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final String s, final boolean b) {
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(n6);
        graphics.drawRect(n, n2, n3, n4);
        String s2 = "";
        if (b) {
            for (int i = 0; i < s.length(); ++i) {
                s2 = new StringBuffer().append(s2).append("*").toString();
            }
        }
        else {
            s2 = s;
        }
        graphics.drawString(s2, n + 5, n2 + n4, 36);
    }

    @Override
    public final String getLabel() {
        return null;
    }

    /**
     * Code 50 decrements selectedIndex and stops at 0, 56 increments it and stops at optionCount -
     * 1, 53 and 65536 call notifyListener(0), and 65537 and 65540 call notifyListener(1); other
     * codes are ignored.
     */
    @Override
    public final void onEvent(final int n, final int n2) {
        switch (n) {
            case 50: {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    return;
                }
                break;
            }
            case 53:
            case 65536: {
                this.notifyListener(0);
                return;
            }
            case 56: {
                ++this.selectedIndex;
                if (this.selectedIndex >= this.optionCount) {
                    this.selectedIndex = this.optionCount - 1;
                    return;
                }
                break;
            }
            case 65537:
            case 65540: {
                this.notifyListener(1);
                break;
            }
        }
    }

    @Override
    public final void release() {
    }

    static {
        // Runs once at class initialisation, so Strings.lineHeight must already hold its final
        // value when this class is first used.
        AccountPanel.headerHeight = Strings.lineHeight + 6;
    }
}
