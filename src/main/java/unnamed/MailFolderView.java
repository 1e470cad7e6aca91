/*
 * Presents a scrolling menu of mail folders in which some rows are unselectable section headers
 * and the rest are indented entries. Either constructor fills rowLabels and sectionRows. paint
 * lays out as many rows as fit below a title bar and stores that count in visibleRows, which
 * onEvent then uses to keep the selection in view while stepping it past header rows. visibleRows
 * is set only by paint, so scrolling in onEvent depends on at least one paint having run.
 * Confirming or leaving is reported through notifyListener, and callers read the choice through
 * getSelectedRow, getLabel or valueAt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MailFolderView extends BaseScreen {

    /**
     * Index into rowLabels of the highlighted row. It starts at 1 because row 0 is a header in
     * both constructors.
     */
    private int selectedRow;
    private int visibleRows;
    /**
     * Index of the first row drawn. onEvent keeps selectedRow between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    private int scrollOffset;
    private String[] rowLabels;
    /**
     * Row indices of section headers, which are drawn in header colors and skipped by the cursor.
     * Only the first three entries are ever read.
     */
    private int[] sectionRows;
    /**
     * Values for the dynamic rows, indexed from the first row after the three fixed ones.
     */
    private int[] rowValues;
    private static final int titleHeight = Strings.fontHeight + 4;
    /**
     * A minimum height only; paint stretches each row to rowPitch.
     */
    private static final int rowHeight = Strings.fontHeight - 2;
    private int rowCount;

    public final void refresh() {
    }

    /**
     * Maps a row to rowValues by dropping the three fixed rows, so row 3 gives rowValues[0]. Rows
     * 0 to 2, or rows past the end of the array, give -1.
     */
    public final int valueAt(int row) {
        if (row - 3 < 0 || (row - 3) >= rowValues.length) {
            return -1;
        }
        return rowValues[row - 3];
    }

    /**
     * Builds three fixed rows followed by one row per dynamic title. A title whose action is 1
     * becomes an unindented header, and its row is recorded in sectionRows; any other title is
     * indented with "  *". For example, four titles with actions {1,0,0,1} and sectionCount 2 give
     * rowCount 7 and sectionRows {0,3,6}.
     */
    public MailFolderView(String[] dynamicTitles, int[] dynamicActions,
                          int sectionCount, int[] rowValues) {
        super((short) 206);

        selectedRow = 1;
        sectionRows = new int[2];
        rowCount = 11 - 8 + dynamicTitles.length;
        rowLabels = new String[rowCount];
        rowLabels[0] = "撰写邮件";
        rowLabels[1] = "  *联系玩家";
        rowLabels[2] = "  *" + Strings.get(751);

        // Entry 0 marks row 0 as a header. Later entries are filled in order as header titles are
        // found, and any left unfilled stay 0.
        sectionRows = new int[sectionCount + 1];
        sectionRows[0] = 0;
        this.rowValues = rowValues;
        int sectionIndex = 0;
        for (int i = 0; i < dynamicTitles.length; i++) {
            String label;
            if (dynamicActions[i] == 1) {
                label = dynamicTitles[i];
                sectionRows[++sectionIndex] = 3 + i;
            } else {
                label = "  *" + dynamicTitles[i];
            }
            rowLabels[3 + i] = label;
        }
    }

    /**
     * Fixed layout of eleven rows, with headers at rows 0, 3 and 8.
     */
    public MailFolderView() {
        super((short) 206);
        selectedRow = 1;
        sectionRows = new int[2];
        rowCount = 11;
        rowLabels = new String[]{
                "撰写邮件",
                "  *联系玩家",
                "  *" + Strings.get(751),
                Strings.get(75),
                "  *" + Strings.get(928),
                "  *" + Strings.get(927),
                "  *客服邮件",
                "  *玩家邮件",
                "退信回执",
                "  *过期邮件",
                "  *回执邮件"
        };
        sectionRows = new int[]{0, 3, 8};
    }

    /**
     * Used by onEvent to step the cursor over header rows.
     */
    private boolean isSectionRow(int row) {
        if (row == sectionRows[0]) {
            return true;
        }
        if (row == sectionRows[1]) {
            return true;
        }
        if (row == sectionRows[2]) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g, int x, int y) {
        GameRenderer.clearToColor(g, 0x604b48);
        String label = null;
        GameRenderer.drawLabeledBarSimple(g, label, 0, 0, GameRenderer.screenWidth, titleHeight, 1);
        g.setColor(0);
        g.drawString("邮件系统", GameRenderer.screenWidth >> 1, (titleHeight + Strings.fontHeight) >> 1, 33);

        int oy = 0 + titleHeight;
        final int w = GameRenderer.screenWidth;
        final int h = GameRenderer.screenHeight - titleHeight;

        // For example, with h = 200 and rowHeight = 14: numVisibleRows = 198 / 14 = 14 and
        // rowPitch = 200 / 14 = 14. That gives totalRowsHeight = 196, so the list starts 2 pixels
        // below the title.
        int numVisibleRows = (h - 2) / rowHeight;
        visibleRows = numVisibleRows;
        // Rows are stretched to share the available height evenly
        int rowPitch = h / numVisibleRows;
        int totalRowsHeight = numVisibleRows * rowPitch;
        int leftoverSpace = (h - totalRowsHeight) >> 1;
        int listStartY = oy + leftoverSpace;

        // Offset that centres the text vertically within a stretched row.
        int yOffsetForText = (rowPitch - Strings.fontHeight) >> 1;
        for (int i = 0; i < numVisibleRows; i++) {
            int rowIndex = scrollOffset + i;
            final boolean isSelected = selectedRow == rowIndex;
            int rowColor;
            // The stripe color follows the screen position i rather than the row index, so stripes
            // stay in place while the list scrolls.
            if ((i & 1) == 0) {
                rowColor = 0xfef8b6;
            } else {
                rowColor = 0xdbdea3;
            }

            if (isSelected) {
                rowColor = 0xffce4b;
            }
            // The header color is applied after the selection color, so a header row never shows
            // as selected.
            if (rowIndex == sectionRows[0] || rowIndex == sectionRows[1] || rowIndex == sectionRows[2]) {
                rowColor = 0x949762;
            }

            g.setColor(rowColor);
            g.fillRect(1, listStartY + i * rowPitch + 1, w - 2, rowPitch);

            // Visible slots past the last label are drawn as empty bars.
            if (scrollOffset + i < rowLabels.length) {
                if (rowIndex == sectionRows[0] || rowIndex == sectionRows[1] || rowIndex == sectionRows[2]) {
                    g.setColor(0xffedae);
                    g.drawString(rowLabels[rowIndex], 10,
                            listStartY + i * rowPitch + yOffsetForText + 2, 20);
                } else {
                    if (rowIndex >= 0 && rowIndex < rowLabels.length && rowLabels[rowIndex] != null) {
                        g.setColor(0x604b48);
                        g.drawString(rowLabels[rowIndex], 10,
                                listStartY + i * rowPitch + yOffsetForText + 2, 20);
                    }
                }
            }
        }

        // The scroll bar is given a total of 11 rows whatever rowCount is.
        GameRenderer.drawScrollBar(g, 0 + w - 12, listStartY, 10, totalRowsHeight
                , scrollOffset, selectedRow - scrollOffset, visibleRows, 11, GameRenderer.gaugeImage, 0xfff29b, 0x4c53);


        // The indicator under the list is drawn while scrollOffset plus the visible rows is below
        // 11.
        if (scrollOffset + numVisibleRows < 11) {
            GameRenderer.drawFrame(g, 0 + (w >> 1), listStartY + h, 17, 3);
        }

    }

    public final String getLabel() {
        return rowLabels[selectedRow];
    }

    public final int getSelectedRow() {
        return selectedRow;
    }

    /**
     * Action 50 moves the selection to earlier rows and 56 to later rows, skipping one header per
     * step. 53 and 65536 report 0 to the listener, while 65537 and 65540 report 1.
     */
    public final void onEvent(int action, int data) {
        switch (action) {
            case 50:
                // When rowCount is 4, action 50 leaves the selection unchanged.
                if (rowCount != 4) {
                    selectedRow--;
                    boolean skip = isSectionRow(selectedRow);
                    if (skip) {
                        selectedRow--;
                    }
                    // Wrapping upward, using the default rows: from row 1, the cursor skips header
                    // row 0, reaches -1 and wraps to row 10. scrollOffset then jumps to show the
                    // last page, clamped at 0 when every row fits.
                    if (selectedRow < 0) {
                        selectedRow = rowCount - 1;
                        if (isSectionRow(selectedRow)) {
                            selectedRow--;
                        }
                        if (isSectionRow(selectedRow)) {
                            selectedRow--;
                        }

                        scrollOffset = rowCount - visibleRows >= 0 ? rowCount - visibleRows : 0;
                    }
                    if (selectedRow < scrollOffset) {
                        scrollOffset = selectedRow;
                    }
                    GameRenderer.scrollTick = 0;
                }
                return;

            case 56:
                // In the default layout, moving down from row 2 skips header row 3 and lands on
                // row 4.
                selectedRow++;
                if (isSectionRow(selectedRow)) {
                    selectedRow++;
                }
                // Past the last row the cursor wraps to row 1, moving further if headers sit
                // there, and the view returns to the top.
                if (selectedRow >= rowCount) {
                    selectedRow = 1;
                    if (isSectionRow(selectedRow)) {
                        selectedRow++;
                    }
                    if (isSectionRow(selectedRow)) {
                        selectedRow++;
                    }
                    scrollOffset = 0;
                }

                // scrollOffset grows by only one row per key press, even when a header was
                // skipped.
                if (selectedRow >= scrollOffset + visibleRows) {
                    scrollOffset++;
                }
                return;

            case 53:
            case 65536:
                notifyListener(0);
                return;

            case 65537:
            case 65540:
                notifyListener(1);
                return;
        }
    }

    public final void release() {
    }
}
