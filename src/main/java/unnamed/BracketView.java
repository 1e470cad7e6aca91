/*
 * Shows a scrollable panel of three 100-pixel boxes, each laying out five numbered cells on a 3x3
 * grid taken from a per-round table, joined by small connector strips. The constructor sizes the
 * visible area from the panel height and optional title and centres the 310x100 content in it.
 * onEvent moves scrollX and scrollY in 10-pixel steps within that content, and paint clips to the
 * inner area and offsets every box by the scroll position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BracketView extends BaseScreen
{
    /**
     * Row of bracketLayout to read; drawRound clamps values past the last row to it.
     */
    private int roundIndex;
    private int titleColor = 0x604B48;

    private int scrollX;
    private int scrollY;

    private int contentWidth;
    private int contentHeight;

    private int viewWidth;
    private int viewHeight;

    private TextUtil title;

    /**
     * Each row has 15 entries indexed by the key from TileMap.combineIndex; each value from 0 to 8
     * names a slot of a 3x3 grid, column val % 3 and row val / 3.
     */
    private byte[][] bracketLayout = new byte[][] {
        {},
        {4, 1, 3, 5, 6, 0, 1, 2, 3, 4, 1, 2, 6, 7, 8},
        {1, 0, 3, 5, 6, 1, 2, 4, 5, 7, 1, 4, 5, 7, 8},
        {6, 8, 3, 0, 2, 0, 3, 2, 5, 7, 0, 2, 4, 6, 8},
        {2, 4, 6, 7, 8, 1, 2, 3, 7, 8, 0, 4, 6, 7, 8}
    };

    public BracketView(int round, String tit, int ht)
    {
        super((short) 17);

        this.roundIndex = round;
        this.width = GameRenderer.screenWidth;
        this.height = ht;

        if (tit != null)
        {
            this.title = TextUtil.parse(tit);
        }

        // Panel height less the vertical insets; a title bar takes another TITLE_BAR_HEIGHT rows.
        this.viewHeight = ht - 6 - 4;

        if (tit != null)
        {
            this.viewHeight -= TrainingSlotPanel.TITLE_BAR_HEIGHT;
        }

        // Width less the 8- and 4-pixel side insets; a 176-pixel screen gives 164.
        this.viewWidth = this.width - 8 - 4;
        // 310 is three 100-pixel boxes plus two 5-pixel gaps, matching the steps in paint; 100 is
        // one box height.
        this.contentWidth = 310;
        this.contentHeight = 100;

        if (this.contentWidth > this.viewWidth)
        {
            // Centre horizontally: with viewWidth 164, scrollX starts at (310 - 164) / 2 = 73.
            this.scrollX = (this.contentWidth - this.viewWidth) / 2;
        }

        // Unlike scrollX, this is set whatever the sizes, so a viewHeight of 110 gives -5, which
        // paint turns into a 5-pixel downward shift.
        this.scrollY = (this.contentHeight - this.viewHeight) / 2;
    }

    public final void onEvent(int i, int key)
    {
        // A nonzero key code takes precedence over i, so either argument can carry the digit.
        if (key != 0)
        {
            i = key;
        }

        switch (i)
        {
            case 54: // KEY_NUM6
                if (this.viewWidth < this.contentWidth)
                {
                    this.scrollX += 10;

                    // Clamp so the view's right edge never passes contentWidth: scrollX 140 with
                    // viewWidth 164 steps to 150, then clamps to 146.
                    if (this.scrollX + this.viewWidth >= this.contentWidth)
                    {
                        this.scrollX = this.contentWidth - this.viewWidth;
                    }
                }
                break;
            case 52: // KEY_NUM4
                if (this.viewWidth < this.contentWidth)
                {
                    this.scrollX -= 10;

                    // Clamp at the content's left edge.
                    if (this.scrollX <= 0)
                    {
                        this.scrollX = 0;
                    }
                }
                break;
            case 56: // KEY_NUM8
                // Vertical scrolling works like the horizontal case and only when the content is
                // taller than the view.
                if (this.viewHeight < this.contentHeight)
                {
                    this.scrollY += 10;

                    if (this.scrollY + this.viewHeight >= this.contentHeight)
                    {
                        this.scrollY = this.contentHeight - this.viewHeight;
                    }
                }
                break;
            case 50: // KEY_NUM2
                if (this.viewHeight < this.contentHeight)
                {
                    this.scrollY -= 10;

                    if (this.scrollY <= 0)
                    {
                        this.scrollY = 0;
                    }
                }
                break;
        }
    }

    /**
     * Fills a panel background, optionally after a black outline. drawRect covers w+1 by h+1
     * pixels, so with a border the origin moves one pixel in; the fill then starts one pixel
     * inside that origin and is w-2 by h-2.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, boolean border)
    {
        if (border)
        {
            g.setColor(0);
            g.drawRect(x, y, w, h);

            ++x;
            ++y;
        }

        g.setColor(0xFFF9B7);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Draws one 100x100 box, then, for rounds 0 to 2 only, its five cells: each position maps
     * through TileMap.combineIndex to a key, the key picks a grid slot from bracketLayout, and the
     * slot becomes a 32-pixel cell offset. For example, slot 5 gives column 2 and row 1, so the
     * cell starts 64 pixels right and 32 down.
     */
    private final void drawRound(Graphics g, int x, int y, int round)
    {
        drawFrame(g, x, y, 100, 100, true);

        ++x;
        ++y;

        if (round > 2)
        {
            return;
        }

        // An extra pixel of left margin for the cells only, after the shared one-pixel inset.
        ++x;

        for (byte position = 0; position < 5; ++position)
        {
            byte key = TileMap.combineIndex((byte)round, position);

            int idx = this.roundIndex;

            // Only the upper bound is clamped, so a roundIndex beyond the table reuses its last
            // row.
            if (idx >= this.bracketLayout.length)
            {
                idx = this.bracketLayout.length - 1;
            }

            byte val = this.bracketLayout[idx][key];

            int sx = val % 3;
            int sy = val / 3;

            int cx = x + (sx << 5);
            int cy = y + (sy << 5);

            // Only key 0 of round 0 gets the red and gold highlight; every other cell gets a plain
            // 28-pixel tile.
            boolean isHighlight = round == 0 && key == 0;

            if (isHighlight)
            {
                g.setColor(0xD50101);
                g.fillRect(cx + 2, cy + 2, 28, 28);

                g.setColor(0xFFC000);
                g.fillRect(cx + 3, cy + 3, 26, 26);
            }
            else
            {
                g.setColor(0xCBBF85);
                g.fillRect(cx + 2, cy + 2, 28, 28);
            }

            // Cells are labelled from 1 and centred on the 32-pixel cell.
            GameRenderer.drawGlyphString(g, String.valueOf(key + 1), cx + 16, cy + 16, 1, 3);
        }
    }

    /**
     * The panel is drawn unclipped; then the clip limits the boxes to the interior below any title
     * bar, and the scroll offsets move all boxes together. Boxes for rounds 2, 0 and 1 run from
     * left to right, 105 pixels apart.
     */
    public final void paint(Graphics g, int a2, int a3)
    {
        int fx = this.x;
        int fy = this.y;

        GameRenderer.drawFramedPanel(g, fx, fy, this.width, this.height, 0x604B48);

        fx += 4;
        fy += 3;

        // draw title line
        if (this.title != null)
        {
            g.setColor(this.titleColor);
            GameRenderer.drawLabeledBarSimple(g, this.title.text, this.x, this.y, this.width, TrainingSlotPanel.TITLE_BAR_HEIGHT, 1);

            // With a title, content starts just under the bar instead of at the 3-pixel inset.
            fy = this.y + TrainingSlotPanel.TITLE_BAR_HEIGHT;
        }

        // begin custom clipping
        g.setClip(fx, fy, this.width - 8, this.height - (fy - this.y) - 3);

        // Subtracting the scroll moves the content against the scroll direction: scrollX 73 draws
        // the first box 73 pixels left of the inner edge.
        fx = fx + 1 - this.scrollX;
        fy = fy + 2 - this.scrollY;

        this.drawRound(g, fx, fy, 2);

        fx += 100 + 5;

        this.drawRound(g, fx, fy, 0);

        // draw the connector between the left and middle boxes
        g.setClip(fx - 5 - 1, fy + 50 - 5, 8, 10);
        // The clip keeps the strip from fx-6 to fx+1 at the box mid-height, bridging the 4-pixel
        // gap and covering two pixels of each box's edge; the 9-pixel fill from fx-7 is cut by the
        // clip.
        drawFrame(g, fx - 5 - 3, fy + 50 - 5, 11, 10, false);
        // Restore a clip of the whole panel before the next box; the second connector leaves its
        // narrow clip set when paint returns.
        g.setClip(this.x, this.y, this.width, this.height);

        fx += 100 + 5;

        this.drawRound(g, fx, fy, 1);

        // draw the connector between the middle and right boxes
        g.setClip(fx - 5 - 1, fy + 50 - 5, 8, 10);
        drawFrame(g, fx - 5 - 3, fy + 50 - 5, 11, 10, false);
    }

    public final String getLabel()
    {
        return null;
    }

    /**
     * No resources or cached data to release or rebuild.
     */
    public final void release() { }

    public final void refresh() { }
}
