/*
 * Shows a framed, scrollable list of word-wrapped text items on a MIDP screen, with an optional
 * detail panel whose text follows the selected item and can scroll by itself. The constructor
 * wraps each item and records per-item pixel heights and running offsets, then fixes the list and
 * panel rectangles. onEvent moves selectedIndex and scrollOffset using those offsets, and
 * paintList reads the same state to draw rows, the highlight, a scrollbar and the panel.
 * updateScrollState has to run after each selection change because it resets the panel scroll and
 * the auto-scroll timer. Layout reads the static screen sizes, so setScreenSize must be called
 * before a list is built.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceList extends BaseScreen {

    /**
     * Shared by every instance and read only when a list is built, so a later change through
     * setScreenSize affects only lists built afterwards.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    private static short halfScreenWidth = (short) (screenWidth >> 1);
    private int frameColor = 0xB2BE80;
    private int textColor = 0x604B48;
    private int highlightColor = 0xFEF1C2;
    private int selectedTextColor = 0x502823;
    private int borderColor = 0x604B48;
    private int outerBorderColor = 0xF6D975;
    private int scrollThumbColor = 0xF6D975;
    private byte iconMode = (byte) 1;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. Its height is the pixel
     * height of one wrapped line, so item heights are line counts times this value even though
     * rows are drawn with Strings.font.
     */
    private static Font font = Font.getFont(0, 0, 8);
    private static final int fontHeight = font.getHeight();
    public static final int lineHeight = fontHeight;
    private static int itemHeight = fontHeight;
    private long scrollDelayUntil = 0;
    /**
     * Optional per-item integers, read by getValue at the selected index.
     */
    public int[] values;
    public int itemCount = 0;
    /**
     * itemHeights[i] is the pixel height of item i and itemOffsets[i] is the sum of all earlier
     * heights, so offsets are content coordinates where 0 is the top of the first item.
     */
    private int[] itemHeights = null;
    private int[] itemOffsets = null;
    private int[] itemNumbers = null;
    /**
     * One wrapped array per item; when there is only a single entry, that text is shown for every
     * item.
     */
    private TextUtil[][] detailLines = null;
    private TextUtil[][] itemLines = null;
    private Object[] itemData = null;
    private Object userData;
    /**
     * The default width is three quarters of the screen, 180 at 240 wide, and left centres it,
     * because the shift applies after the subtraction: (240 - 180) >> 1 = 30.
     */
    int width = halfScreenWidth + (screenWidth >> 2);
    int viewHeight;
    private int left = screenWidth - this.width >> 1;
    int top;
    private int detailWidth = this.width;
    private int detailHeight;
    private int detailX = 2;
    private int detailY = screenHeight - this.detailHeight - 2;
    private Image[] icons = null;
    private int iconWidth = 0;
    /**
     * scrollOffset counts the content pixels hidden above the top of the view.
     */
    int selectedIndex = 0;
    private int scrollOffset = 0;
    /**
     * Runs from -detailHeight, where the text sits just below the panel, to detailContentHeight,
     * where it has scrolled past the top, and wraps between the two ends.
     */
    private int detailScroll = 0;
    public boolean autoScroll = false;
    private int totalHeight = 0;
    private int detailContentHeight = 0;
    /**
     * Set by an empty icon array: rows then show a key label in the icon column, and a key that
     * matches a label picks that row directly.
     */
    private boolean showIndexLabels = false;
    public String[] labels = null;

    /**
     * Returns 0 both when no values are set and when the selection is outside the array, so a 0
     * result can't be told apart from a stored 0.
     */
    public final int getValue() {
        if (this.values == null) {
            return 0;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.values.length) {
            return this.values[this.selectedIndex];
        }
        return 0;
    }

    /**
     * A negative position or size argument keeps the computed default. A non-null icon array turns
     * on the icon column, and non-null details add the detail panel.
     */
    public ChoiceList(int x, int y, int w, int h, String[] items, int[] numbers, int dx, int dy, int dw, int dh, String[] details, Image[] icos) {

        super((short) 1);

        this.icons = icos;
        // An empty array reserves a 9-pixel column for labels. Otherwise the column is the widest
        // non-null icon plus 2, and it stays 0 when no icons are given.
        if (this.icons != null) {
            if (this.icons.length <= 0) {
                this.showIndexLabels = true;
                this.iconWidth = 9;
            } else {
                for (int i = 0; i < this.icons.length; ++i) {
                    if (this.icons[i] == null || this.iconWidth >= this.icons[i].getWidth()) {
                        continue;
                    }
                    this.iconWidth = this.icons[i].getWidth();
                }
                this.iconWidth += 2;
            }
        }
        // First guess at the height: four fifths of the screen, or two thirds minus 7 when a panel
        // must fit too. It is clamped to the content height further down.
        if (details == null) {
            this.viewHeight = screenHeight * 4 / 5;
            this.top = screenHeight - this.viewHeight >> 1;
        } else {
            this.viewHeight = (screenHeight << 1) / 3 - 7;
            this.top = 2;
        }
        if (w >= 0) {
            this.width = w;
        }
        if (h >= 0) {
            this.viewHeight = h;
        }
        if (items == null) {
            this.itemLines = null;
        } else {
            this.itemCount = items.length;
            this.itemOffsets = new int[this.itemCount];
            this.itemHeights = new int[this.itemCount];
            this.itemLines = new TextUtil[this.itemCount][];
            int curOffset = 0;
            this.totalHeight = 0;
            // Example with lineHeight 12 and items wrapping to 1, 2 and 1 lines: heights 12, 24,
            // 12, offsets 0, 12, 36, totalHeight 48. The wrap width leaves room for the icon
            // column and a 3-pixel margin.
            for (int i = 0; i < this.itemCount; ++i) {
                this.itemLines[i] = TextUtil.wrap(items[i], this.width - this.iconWidth - 3);
                int lines = this.itemLines[i].length;
                this.itemHeights[i] = lines * lineHeight;
                this.itemOffsets[i] = curOffset;
                curOffset += this.itemHeights[i];
            }
            this.totalHeight = curOffset;
            this.scrollOffset = 0;
            // the numbers argument is not taken over; no per-item numbers are kept
            int[] shownNumbers = null;
            if (shownNumbers != null && shownNumbers.length != items.length) {
                this.itemNumbers = null;
            } else {
                this.itemNumbers = shownNumbers;
            }
        }
        // Shrinks the view so a short list has no empty space. With no items the sum is 0, and so
        // is viewHeight. The centring below uses the clamped height.
        int totalHeight = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            totalHeight += this.itemHeights[i];
        }
        if (this.viewHeight > totalHeight) {
            this.viewHeight = totalHeight;
        }
        if (details == null) {
            this.top = screenHeight - this.viewHeight >> 1;
        } else {
            this.top = screenHeight - this.viewHeight >> 1;
            // The default panel is one line tall plus 4 pixels of padding, placed just above the
            // list with the same width.
            this.detailX = this.left;
            this.detailY = this.top - itemHeight - 4;
            this.detailWidth = this.width;
            this.detailHeight = itemHeight + 4;
        }
        // The default left edge is recomputed here so that it centres the final width, including a
        // width passed in.
        if (x >= 0) {
            this.left = x;
        } else {
            this.left = screenWidth - this.width >> 1;
        }
        if (y >= 0) {
            this.top = y;
        }
        if (dx >= 0) {
            this.detailX = dx;
        }
        if (dy >= 0) {
            this.detailY = dy;
        }
        if (dw >= 0) {
            this.detailWidth = dw;
        }
        if (dh >= 0) {
            this.detailHeight = dh;
        }
        if (details == null) {
            this.detailContentHeight = 0;
            this.detailLines = null;
            this.autoScroll = false;
            return;
        }
        // Details are wrapped 8 pixels narrower than the panel, which leaves room for the 4-pixel
        // inset used by paintDetail.
        this.detailLines = new TextUtil[details.length][];
        for (int i = 0; i < details.length; ++i) {
            this.detailLines[i] = TextUtil.wrap(details[i], this.detailWidth - 8);
        }
        // Sets detailContentHeight and autoScroll for the first item. A list without details has
        // already cleared both in the early return above.
        this.selectedIndex = 0;
        this.updateScrollState();
    }

    public ChoiceList(String[] items) {
        this(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null, null);
    }

    /**
     * kind selects the soft-key and refresh behaviour in onEvent and refresh, and the location
     * panel in paintList.
     */
    public ChoiceList(short commandId, String[] items) {
        this(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null, null);
        this.kind = commandId;
    }

    /**
     * Builds an empty list with no layout arrays; itemCount stays 0.
     */
    public ChoiceList() {
        super((short) 1);
    }

    public ChoiceList(int x, int y, int w, int h, String[] items) {
        this(-1, y, w, h, items, null, -1, -1, -1, -1, null, null);
    }

    public ChoiceList(int x, int y, int w, int h, String[] items, Image[] ico) {
        this(x, y, w, h, items, null, -1, -1, -1, -1, null, ico);
    }

    public ChoiceList(String[] items, String[] details, Image[] icos) {
        this(-1, -1, -1, -1, items, null, -1, -1, -1, -1, details, icos);
    }

    /**
     * Returns null when there are no details. recommendedLines is used directly as the panel
     * height in pixels. The panel is centred on GameRenderer.centerY with a 50-pixel allowance,
     * and the list starts 5 pixels below it; for example, centerY 160 and 40 give a panel top of
     * 160 - 45 = 115 and a list top of 160.
     */
    public static ChoiceList create(String[] items, String[] details, Image[] icos, int recommendedLines) {
        if (details == null) {
            return null;
        }
        int detailsHeight = recommendedLines;
        int detailsTop = GameRenderer.centerY - (detailsHeight + 50) / 2;
        int top = detailsTop + detailsHeight + 5;
        return new ChoiceList(-1, top, -1, -1, items, null, -1, detailsTop, -1, detailsHeight, details, icos);
    }

    /**
     * Rebuilds an item's text by joining its wrapped line texts with nothing between them. Returns
     * null for an index out of range or when there are no items.
     */
    public final String getItemText(int item) {
        if (this.itemLines == null) {
            return null;
        }
        if (item >= 0 && item < this.itemLines.length) {
            String text = "";
            for (int j = 0; j < this.itemLines[item].length; ++j) {
                if (this.itemLines[item][j] == null) {
                    continue;
                }
                text = new StringBuffer().append(text).append(this.itemLines[item][j].text).toString();
            }
            return text;
        }
        return null;
    }

    public String getLabel() {
        return this.getItemText(this.selectedIndex);
    }

    /**
     * Compares against each wrapped line on its own, not the whole item, so an exact match
     * succeeds only when the wanted text fits on one line. Every item is scanned and the last
     * match wins. Null or empty text, or no match, returns false and leaves the selection
     * unchanged.
     */
    public final boolean selectItem(String itemText, boolean exactMatch) {
        if (itemText == null || "".equals(itemText)) {
            return false;
        }
        if (this.itemLines == null) {
            return false;
        }
        int foundIndex = -1;
        for (int i = 0; i < this.itemLines.length; ++i) {
            if (this.itemLines[i] == null) {
                continue;
            }
            for (int j = 0; j < this.itemLines[i].length; ++j) {
                if (this.itemLines[i][j] == null) {
                    continue;
                }
                if (exactMatch) {
                    if (!itemText.equals(this.itemLines[i][j].text)) {
                        continue;
                    }
                    foundIndex = i;
                    continue;
                }
                if (!this.itemLines[i][j].text.startsWith(itemText)) {
                    continue;
                }
                foundIndex = i;
            }
        }
        if (foundIndex == -1) {
            return false;
        }
        this.setSelectedIndex(foundIndex);
        return true;
    }

    /**
     * An index at or beyond itemCount is ignored. When the item's bottom reaches the view height,
     * the list scrolls so that bottom sits on the view bottom: offset 36, height 12 and view 40
     * give scrollOffset 8. Otherwise scrollOffset is left as it is.
     */
    public final void setSelectedIndex(int index) {
        if (index >= this.itemCount) {
            return;
        }
        this.selectedIndex = index;
        if (this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] >= this.viewHeight) {
            this.scrollOffset = this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] - this.viewHeight;
        }
        this.updateScrollState();
    }

    public final void setItemData(Object[] data) {
        this.itemData = data;
    }

    public final void setUserData(Object data) {
        this.userData = data;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final Object getUserData() {
        return this.userData;
    }

    /**
     * Returns null while the Clock is paused, so callers get no choice during a pause, and also
     * for an index outside the data array.
     */
    public final Object getSelectedItemData() {
        Object result = null;
        if (Clock.isPaused()) {
            return null;
        }
        if (this.itemData == null) {
            return null;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.itemData.length) {
            return this.itemData[this.selectedIndex];
        }
        return null;
    }

    /**
     * Restarts the 1500 ms wait before the detail text auto-scrolls, and puts that text back at
     * the top. The height comes from the selected item's details when there are items and more
     * than one details entry, and from the first entry otherwise. Auto-scroll is on only when the
     * text is taller than the panel. Without details, only the timer is reset.
     */
    private void updateScrollState() {
        int contentHeight = 0;
        long now = 0;
        Object result = null;
        this.scrollDelayUntil = Clock.getTime() + 1500L;
        if (this.detailLines != null && this.detailLines.length > 0) {
            this.detailScroll = 0;
            int lineCount = this.detailLines[0].length;
            if (this.itemLines != null && this.detailLines.length > 1 && this.selectedIndex < this.detailLines.length) {
                lineCount = this.detailLines[this.selectedIndex].length;
            }
            this.detailContentHeight = itemHeight * lineCount;
            this.autoScroll = this.detailContentHeight > this.detailHeight;
            return;
        }
    }

    /**
     * Draws the frame unclipped, then clips to the panel so that lines pushed out by detailScroll
     * are cut off. Lines start 4 pixels in and are spaced itemHeight apart; anchor 20 is TOP|LEFT.
     */
    private void paintDetail(Graphics graphics, int itemIndex, int dx, int dy, int dw, int dh) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintFrame(graphics, dx - 1, dy - 1, dw + 1, dh + 1);
        graphics.setClip(dx, dy, dw, dh);
        int cellY = dy - this.detailScroll;
        int cellX3 = dx + 4;
        graphics.setColor(this.textColor);
        if (this.detailLines != null && itemIndex < this.detailLines.length && itemIndex >= 0) {
            TextUtil[] lines = this.detailLines[itemIndex];
            if (lines == null) {
                return;
            }
            graphics.setFont(Strings.font);
            TextUtil[] lineIterator = lines;
            for (int i = 0; i < lines.length; ++i) {
                lineIterator[i].draw(graphics, cellX3, cellY, 20);
                cellY += itemHeight;
            }
            return;
        }
    }

    /**
     * Acts only on a list that has details but no items. There each confirm steps to the next
     * detail page and returns -1. It returns 0 when paused, for item lists and on the last page,
     * and onEvent treats 0 as a final confirm.
     */
    private int advanceSelection() {
        Object result = null;
        if (Clock.isPaused()) {
            return 0;
        }
        if (this.itemLines != null) {
            return 0;
        }
        if (this.selectedIndex < this.detailLines.length - 1) {
            int selectedIndex = this.selectedIndex;
            this.selectedIndex = selectedIndex + 1;
            return -1;
        }
        return 0;
    }

    /**
     * Fills one pixel beyond the given box, then draws three nested outlines: borderColor at the
     * box and two pixels out, and outerBorderColor between them, one pixel out.
     */
    private void paintFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(this.frameColor);
        graphics.fillRect(x - 1, y - 1, w + 3, h + 3);
        graphics.setColor(this.borderColor);
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
        graphics.setColor(this.outerBorderColor);
        graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
    }

    /**
     * Keys 48 to 57 are the digit key codes 0 to 9: 2 and 8 move the selection, 5 confirms, 1 and
     * 7 scroll the details, 0 resumes auto-scroll, and 4 and 6 report listener codes 5 and 4.
     */
    public void onEvent(int key, int repeatCount) {
        if (this.showIndexLabels) {
            // In label mode, a key found in labels selects that row and confirms at once with code
            // 0, but only when advanceSelection reports no page change. Other keys go on to the
            // switch.
            int charIndex = Strings.indexOf(key, this.labels);
            if (this.advanceSelection() == 0 && charIndex >= 0 && charIndex < this.itemLines.length) {
                this.selectedIndex = charIndex;
                this.notifyListener(0);
                return;
            }
        }
        switch (key) {
            case 53:
            case 65536: {
                // Only a press that did not turn a detail page confirms with code 0.
                if (this.advanceSelection() == 0) {
                    this.notifyListener(0);
                    return;
                }
                // falls through to the soft key handling
            }
            case 65537: {
                // For these command IDs the soft key runs command 1. For any other ID it runs
                // refresh cleanup and then goes back.
                if (this.kind == 116 || this.kind == 124 || this.kind == 37 || this.kind == 54 || this.kind == 86 || this.kind == 142 || this.kind == 166) {
                    this.notifyListener(1);
                    return;
                } else {
                    this.refresh();
                    this.notifyListener();
                    return;
                }
            }
            case 56: {
                if (this.itemLines == null) {
                    return;
                }
                if (this.selectedIndex >= this.itemHeights.length) {
                    return;
                }
                // A selected item taller than the view is read in 3-pixel steps until its bottom
                // is at or above the middle of the view. Only then does the selection move on.
                if (this.itemHeights[this.selectedIndex] <= this.viewHeight || this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] <= this.scrollOffset + (this.viewHeight >> 1)) {
                    // From the last item, the selection wraps to the first and the view returns to
                    // its top.
                    if (this.selectedIndex >= this.itemCount - 1) {
                        this.selectedIndex = 0;
                        this.scrollOffset = this.itemOffsets[this.selectedIndex];
                        this.updateScrollState();
                        return;
                    }
                    // A next item at least as tall as the view is scrolled so its top sits 3
                    // pixels above the view middle, never scrolling back. A shorter one is
                    // scrolled just enough to show its bottom: with view 100, next offset 200,
                    // height 30 and scroll 120, 230 > 220, so scrollOffset becomes 130.
                    if (this.itemHeights[this.selectedIndex + 1] >= this.viewHeight) {
                        if (this.scrollOffset < this.itemOffsets[this.selectedIndex + 1] - (this.viewHeight >> 1) + 3) {
                            this.scrollOffset = this.itemOffsets[this.selectedIndex + 1] - (this.viewHeight >> 1) + 3;
                        }
                    } else if (this.itemOffsets[this.selectedIndex + 1] + this.itemHeights[this.selectedIndex + 1] > this.scrollOffset + this.viewHeight) {
                        this.scrollOffset = this.itemOffsets[this.selectedIndex + 1] + this.itemHeights[this.selectedIndex + 1] - this.viewHeight;
                    }
                    int selectedIndex = this.selectedIndex;
                    this.selectedIndex = selectedIndex + 1;
                    this.updateScrollState();
                    return;
                } else {
                    this.scrollOffset += 3;
                    return;
                }
            }
            case 50: {
                if (this.itemLines == null) {
                    return;
                }
                // Mirror of the down key: a tall selected item scrolls back 3 pixels at a time
                // until its top is at or below the middle of the view.
                if (this.itemHeights[this.selectedIndex] <= this.viewHeight || this.itemOffsets[this.selectedIndex] >= this.scrollOffset + (this.viewHeight >> 1)) {
                    // From the first item, the selection wraps to the last one, scrolled so its
                    // bottom meets the view bottom. With a single item the offset is kept.
                    if (this.selectedIndex <= 0) {
                        this.selectedIndex = this.itemCount - 1;
                        if (this.itemCount > 1) {
                            this.scrollOffset = this.itemOffsets[this.selectedIndex] + this.itemHeights[this.selectedIndex] - this.viewHeight;
                        }
                        this.updateScrollState();
                        return;
                    }
                    // For a previous item no taller than the view, the view scrolls up only as far
                    // as needed to show its top.
                    if (this.itemHeights[this.selectedIndex - 1] > this.viewHeight) {
                        if (this.scrollOffset > this.itemOffsets[this.selectedIndex - 1] - (this.viewHeight >> 1) - 3) {
                            this.scrollOffset = this.itemOffsets[this.selectedIndex] - (this.viewHeight >> 1) - 3;
                        }
                    } else if (this.itemOffsets[this.selectedIndex - 1] < this.scrollOffset) {
                        this.scrollOffset = this.itemOffsets[this.selectedIndex - 1];
                    }
                    int selectedIndex = this.selectedIndex;
                    this.selectedIndex = selectedIndex - 1;
                    this.updateScrollState();
                    return;
                } else {
                    this.scrollOffset -= 3;
                    return;
                }
            }
            case 54: {
                this.notifyListener(4);
                return;
            }
            case 52: {
                this.notifyListener(5);
                return;
            }
            // Manual scroll by half a line stops auto-scroll. Past the end it wraps to
            // -detailHeight, so the text re-enters from the panel bottom, and the 1 key wraps the
            // other way.
            case 55: {
                this.autoScroll = false;
                this.detailScroll += itemHeight >> 1;
                if (this.detailScroll > this.detailContentHeight) {
                    this.detailScroll = -this.detailHeight;
                    return;
                } else {
                    return;
                }
            }
            case 49: {
                this.autoScroll = false;
                this.detailScroll -= itemHeight >> 1;
                if (this.detailScroll < -this.detailHeight) {
                    this.detailScroll = this.detailContentHeight;
                    return;
                } else {
                    return;
                }
            }
            // Only turns auto-scroll back on; paintList does the stepping.
            case 48: {
                this.autoScroll = true;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Rows are drawn in content coordinates shifted by scrollOffset. Rows wholly above the view
     * only advance cellY, and drawing stops at the first row that starts below the view. The
     * method also draws the scrollbar, the location panel and the detail panel, and advances
     * auto-scroll, so it must run every frame for auto-scroll to move.
     */
    public final void paintList(Graphics graphics) {
        int cellHeight;
        if (this.itemLines != null) {
            int startX = this.left;
            int firstItemY = this.top;
            int listWidth = this.width;
            int listHeight = this.viewHeight;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintFrame(graphics, startX - 1, firstItemY - 1, listWidth + 1, listHeight + 1);
            // The clip leaves one pixel at the top and bottom so partly hidden rows don't paint
            // over the frame.
            graphics.setClip(startX, firstItemY + 1, listWidth, listHeight - 2);
            int cellY = firstItemY - this.scrollOffset;
            int visibleEndY = this.scrollOffset + listHeight;
            int runningHeight = 0;
            graphics.setColor(this.textColor);
            graphics.setFont(Strings.font);
            for (int row = 0; row < this.itemCount; ++row) {
                int lineCount = this.itemLines[row].length;
                cellHeight = this.itemHeights[row];
                if (runningHeight + cellHeight < this.scrollOffset) {
                    cellY += cellHeight;
                } else {
                    if (runningHeight > visibleEndY) {
                        break;
                    }
                    // On these tutorial and step combinations, the selected row also turns on the
                    // game highlight and shows a hint at the row's right edge.
                    if ((Game.activeType == 1 && Game.depth == 3) || (Game.activeType == 1 && Game.depth == 4)
                            || (Game.activeType == 1 && Game.depth == 8)
                            || (Game.activeType == 2 && Game.depth == 3)
                            || (Game.activeType == 2 && Game.depth == 4)
                            || (Game.activeType == 2 && Game.depth == 6)
                            || (Game.activeType == 2 && Game.depth == 7)
                            || (Game.activeType == 3 && Game.depth == 3)
                            || (Game.activeType == 3 && Game.depth == 4)
                            || (Game.activeType == 4 && Game.depth == 3)
                            || (Game.activeType == 4 && Game.depth == 4)
                            || (Game.activeType == 4 && Game.depth == 6)
                            || (Game.activeType == 5 && Game.depth == 3)
                            || (Game.activeType == 5 && Game.depth == 4)
                            || (Game.activeType == 5 && Game.depth == 6)
                            || (Game.activeType == 5 && Game.depth == 7)
                            || (Game.activeType == 5 && Game.depth == 11)
                            || (Game.activeType == 5 && Game.depth == 12)
                            || (Game.activeType == 5 && Game.depth == 14)
                            || (Game.activeType == 5 && Game.depth == 17)
                            || (Game.activeType == 5 && Game.depth == 18)
                            || (Game.activeType == 5 && Game.depth == 19)
                            || (Game.activeType == 5 && Game.depth == 20)
                            || (Game.activeType == 6 && Game.depth == 5)
                            || (Game.activeType == 6 && Game.depth == 9)
                            || (Game.activeType == 7 && Game.depth == 2)
                            || (Game.activeType == 8 && Game.depth == 2)
                            || (Game.activeType == 8 && Game.depth == 3)
                            || (Game.activeType == 9 && Game.depth == 3)
                            || (Game.activeType == 9 && Game.depth == 4)
                            || (Game.activeType == 15 && Game.depth == 3)
                            || (Game.activeType == 15 && Game.depth == 4)
                            || (Game.activeType == 15 && Game.depth == 6)
                            || (Game.activeType == 15 && Game.depth == 8)
                            || (Game.activeType == 14 && Game.depth == 3)
                            || (Game.activeType == 14 && Game.depth == 4)
                            || (Game.activeType == 14 && Game.depth == 8)
                            || (Game.activeType == 14 && Game.depth == 9)
                            || (Game.activeType == 14 && Game.depth == 10)
                            || (Game.activeType == 13 && Game.depth == 4)
                            || (Game.activeType == 13 && Game.depth == 8)
                            || (Game.activeType == 13 && Game.depth == 9)
                            || (Game.activeType == 12 && Game.depth == 7)
                            || (Game.activeType == 10 && Game.depth == 4)
                            || (Game.activeType == 10 && Game.depth == 5)
                            || (Game.activeType == 10 && Game.depth == 7)
                            || (Game.activeType == 10 && Game.depth == 8)
                            || (Game.activeType == 10 && Game.depth == 9)
                            || (Game.activeType == 11 && Game.depth == 4)
                            || (Game.activeType == 11 && Game.depth == 5)
                            || (Game.activeType == 11 && Game.depth == 7)
                            || (Game.activeType == 11 && Game.depth == 8)
                            || (Game.activeType == 11 && Game.depth == 9)) {
                        if (row == this.selectedIndex) {
                            Game.setRendererVisible(true);
                            Game.onViewportChanged(startX + listWidth - 20, cellY, 20, 0);
                        }
                    }
                    if (row == this.selectedIndex) {
                        // The clip is widened 5 pixels on each side for the highlight, then
                        // restored. The blink colour follows GameRenderer.bobPhase. The three
                        // highlight fills (inset 3 vertically, inset 3 horizontally, inset 1 all
                        // round) cover all of it except small L-shaped marks at the four corners.
                        graphics.setClip(startX - 5, firstItemY, listWidth + 10, listHeight);
                        if (GameRenderer.bobPhase == 0) {
                            graphics.setColor(0x660000);
                        } else {
                            graphics.setColor(0xFF6600);
                        }
                        graphics.fillRect(startX, cellY, listWidth, cellHeight);
                        graphics.setColor(this.highlightColor);
                        graphics.fillRect(startX, cellY + 3, listWidth, cellHeight - 6);
                        graphics.fillRect(startX + 3, cellY, listWidth - 6, cellHeight);
                        graphics.fillRect(startX + 1, cellY + 1, listWidth - 2, cellHeight - 2);
                        graphics.setClip(startX, firstItemY + 1, listWidth, listHeight - 2);
                        graphics.setColor(this.selectedTextColor);
                    } else {
                        graphics.setColor(this.textColor);
                    }
                    for (int itemY = 0; itemY < lineCount; ++itemY) {
                        if (itemY == lineCount - 1 && this.itemNumbers != null && this.itemNumbers[row] < 0) {
                            graphics.drawString(String.valueOf(this.itemNumbers[row]), startX + listWidth - 3, cellY + 1, 24);
                        }
                        if (this.icons != null) {
                            String cmd;
                            if (itemY == 0) {
                                if (this.showIndexLabels) {
                                    // The label uses its own fixed colour, then the row colour is
                                    // restored for the item text.
                                    graphics.setColor(13458714);
                                    cmd = "";
                                    if (this.labels != null) {
                                        if (row >= 0 && row < this.labels.length) {
                                            cmd = this.labels[row];
                                        }
                                    } else {
                                        cmd = Strings.keyLabel(row);
                                    }
                                    graphics.drawString(cmd, startX + (this.iconWidth >> 1) + 2, cellY + 1, 17);
                                    if (row == this.selectedIndex) {
                                        graphics.setColor(this.selectedTextColor);
                                    } else {
                                        graphics.setColor(this.textColor);
                                    }
                                } else {
                                    Image icon;
                                    if ((icon = this.icons[row]) != null) {
                                        graphics.drawImage(icon, startX - (this.iconWidth >> 1) + (listWidth >> 1) - (Strings.font.stringWidth(this.itemLines[row][itemY].text) >> 1), cellY, 20);
                                    }
                                }
                            }
                            this.itemLines[row][itemY].draw(graphics, startX + (this.iconWidth >> 1) + (listWidth >> 1), cellY + 1, 17);

                        } else if (this.iconMode == 0) {

                            // Without icons, iconMode 0 left-aligns text 3 pixels in and 1 centres
                            // it; the field starts at 1.
                            this.itemLines[row][itemY].draw(graphics, startX + 3, cellY + 1, 20);

                        } else if (this.iconMode == 1) {

                            this.itemLines[row][itemY].draw(graphics, startX + (listWidth >> 1), cellY + 1, 17);
                        }
                        cellY += lineHeight;
                    }

                    // A separator goes under every drawn row. After the selected row, the text
                    // colour is reset for the rows below.
                    graphics.setColor(this.borderColor);
                    graphics.drawLine(startX, cellY, startX + this.width + 5, cellY);
                    if (row == this.selectedIndex) {
                        graphics.setColor(this.textColor);
                    }
                }
                runningHeight += cellHeight;
            }
            // The scrollbar appears only when the content is taller than the view. Thumb position
            // and length scale by view over content: view 100, content 400 and scrollOffset 150
            // give thumbY 37 and length 100 * 100 / 400 + 1 = 26.
            if (listHeight < this.totalHeight) {
                if (this.totalHeight != 0) {
                    int scrollBarX = startX + listWidth;
                    int scrollBarY = firstItemY;
                    int scrollBarWidth = 6;
                    int scrollBarHeight = listHeight + 6;
                    graphics.setClip(scrollBarX, scrollBarY - 3, scrollBarWidth, scrollBarHeight);
                    this.paintFrame(graphics, scrollBarX, scrollBarY - 1, 2, listHeight + 1);
                    int thumbY = this.scrollOffset * listHeight / this.totalHeight;
                    cellHeight = listHeight * listHeight / this.totalHeight + 1;
                    scrollBarY = scrollBarY + thumbY;
                    graphics.setColor(this.scrollThumbColor);
                    graphics.fillRect(scrollBarX + 1, scrollBarY, 1, cellHeight);
                }
            }
        }
        // For kind 50, a centred panel above the list shows the active zone title and the local
        // player's column and row.
        if (this.kind == 50) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String debugText = new StringBuffer().append(Game.activeZone.title).append("(").append(((Unit) Game.localPlayer).column).append(",").append(((Unit) Game.localPlayer).row).append(")").toString();
            int debugWidth = Strings.font.stringWidth(debugText) + 20;
            int debugHeight = Strings.textHeight + 6;
            int debugY = this.top - debugHeight;
            GameRenderer.drawFramedPanel(graphics, this.left + this.width / 2 - debugWidth / 2, debugY, debugWidth, debugHeight, this.highlightColor);
            graphics.setColor(this.selectedTextColor);
            graphics.drawString(debugText, this.left + this.width / 2, debugY + 3, 17);
        }
        if (this.detailLines != null) {
            // The panel shows the selected item's text, or entry 0 when there are too few detail
            // entries for the selected index.
            int itemIndex = 0;
            if (this.detailLines.length > this.selectedIndex) {
                itemIndex = this.selectedIndex;
            }
            this.paintDetail(graphics, itemIndex, this.detailX, this.detailY, this.detailWidth, this.detailHeight);
        }
        // Auto-scroll moves 3 pixels each time 300 ms have passed since the last step, or 1500 ms
        // after a selection change, and wraps to -detailHeight past the end. Its speed therefore
        // also depends on how often paintList runs.
        if (this.autoScroll) {
            long now = 0;
            Object result = null;
            if (Clock.getTime() >= this.scrollDelayUntil) {
                int contentHeight = 0;
                long now2 = 0;
                Object result2 = null;
                this.scrollDelayUntil = Clock.getTime() + 300L;
                this.detailScroll += 3;
                if (this.detailScroll > this.detailContentHeight) {
                    this.detailScroll = -this.detailHeight;
                }
            }
        }
    }

    /**
     * Only the statics change, cast to short. Existing lists keep the geometry they computed when
     * built.
     */
    public static final void setScreenSize(int width, int height) {
        screenWidth = (short) width;
        screenHeight = (short) height;
        halfScreenWidth = (short) (screenWidth >> 1);
    }

    /**
     * Switches this list to a second palette; the scrollbar thumb colour is the same in both.
     */
    public final void setColorScheme() {
        this.frameColor = 0xCEB480;
        this.textColor = 0x291A18;
        this.highlightColor = 0xFFCA62;
        this.selectedTextColor = 0x291A18;
        this.borderColor = 0x28140B;
        this.outerBorderColor = 0xFFF29B;
        this.scrollThumbColor = 0xF6D975;
    }

    /**
     * Clears game caches by kind: 31 drops the cached tiles, 51 and 81 also drop the pending data
     * and items, and other kinds do nothing.
     */
    public void refresh() {
        switch (this.kind) {
            case 31: {
                Game.cachedTiles = null;
                break;
            }
            case 51:
            case 81: {
                Game.cachedTiles = null;
                Game.pendingData = null;
                Game.pendingItems = null;
                break;
            }
        }
    }

    /**
     * Ignores the size and width arguments and draws using the list's own layout.
     */
    public void paint(Graphics graphics, int size, int width) {
        this.paintList(graphics);
    }

    /**
     * Only advances GameRenderer's blink state.
     */
    public void release() {
        GameRenderer.tickBlink();
    }

    /**
     * Places a 100-pixel panel at centerY - 75 and the list 5 pixels below it, reaching down to
     * GameRenderer.screenHeight. With centerY 160 and height 320, the panel starts at 85 and the
     * list at 190 with height 130, which the constructor may shrink to the content height.
     */
    public static ChoiceList createSimple(String[] items, String[] details) {
        int detailHeight = 100;
        int listHeight = 5;
        int detailY = GameRenderer.centerY - 75;
        int listY = detailY + detailHeight + listHeight;
        int listBottom = GameRenderer.screenHeight - listY;
        ChoiceList result = new ChoiceList(-1, listY, -1, listBottom, items, null, -1, detailY, -1, detailHeight, details, null);
        return result;
    }
}
