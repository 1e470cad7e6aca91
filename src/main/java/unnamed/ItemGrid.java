/*
 * Lays out item cells 16 pixels square and maps each cell to an Equipment from one of four
 * sources: bag slots, a list by position, a list searched by type code, or a party list. Rows past
 * the visible ones are reached by scrolling pageOffset, and pageCount is the total number of rows.
 * handleKey moves the cursor with the 2/4/6/8 keys and returns an edge code when the cursor leaves
 * the grid, so the caller can move focus. The constructor can place the cursor on a specific item
 * depending on Game.activeType and Game.depth. paint draws the grid, items, scroll bar and a
 * pulsing cursor, plus a second box for a cell kept by saveCursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid
{

    public final void saveCursor()
    {
        // The column goes into saveY and the row into saveX; paint reads them in that same order.
        saveY = cursorX;
        saveX = cursorY;
    }

    /**
     * Call only after saveCursor, or the cursor becomes -1, -1. Clearing both to -1 stops paint
     * drawing the second box.
     */
    public final void restoreCursor()
    {
        cursorX = saveY;
        cursorY = saveX;
        saveY = -1;
        saveX = -1;
        updateCursorIndex();
    }

    /**
     * Builds a grid of 16-pixel cells; gridMode picks the mode (1 bag slots, 2 list by index, 3
     * list by type code, 4 party list) and replaces the default mode 1.
     */
    public ItemGrid(int left, int top, int width, int height, byte gridMode, ItemBag bag, Vector list)
    {
        x = 0;
        y = 0;
        w = 176;
        h = 208;
        cols = 10;
        rows = 3;
        cursorX = 0;
        cursorY = 0;
        cursorIndex = 0;
        bankTabIndex  = 0;
        saveX = -1;
        saveY = -1;
        pageCount = 3;
        pageOffset = 0;
        animTick = 0;
        mode = 1;
        source = bag;
        items = list;
        mode = gridMode;
        // Negative left or top keep the default 0.
        if(left >= 0)
            x = left;
        if(top >= 0)
            y = top;
        // w and h start at 176 and 208, so these checks always pass and width and height are
        // always taken.
        if(w > 0)
            w = width;
        if(h > 0)
            h = height;
        // Columns and rows come from the size in 16-pixel cells but never exceed the defaults of
        // 10 and 3; width 120 gives 7 columns, and width 200 stays at 10.
        if(w / 16 <= cols)
            cols = w / 16;
        if(h / 16 <= rows)
            rows = h / 16;
        if(gridMode == 4)
        {
            // Mode 4 shows one row per party member, up to three, and scrolls over partySize rows.
            rows = Game.partySize;
            if(rows > 3)
                rows = 3;
            pageCount = Game.partySize;
        }
        if(gridMode == 3)
            pageCount = 5;
        int cells = cols * rows;
        if(mode == 1)
        {
            // With a bag and fewer than 30 cells, the bag scrolls over 3 rows.
            if(source != null && cells < 30)
            {
                pageCount = 3;
                scrollable = true;
            }
        } else
        if(mode == 2)
        {
            if(items != null)
            {
                int count = items.size();
                // 25 items in 10 columns give pageCount 3, and scrolling turns on only when the
                // items exceed the visible cells.
                pageCount = count / cols + 1;
                if(count > cols * rows)
                    scrollable = true;
            }
        } else
        if(mode == 3)
        {
            scrollable = true;
        } else
        {
            if(mode == 4 && Game.partySize > 3)
                scrollable = true;
        }
        // center the grid inside the given area
        padX = w - (cols << 4) >> 1;
        padY = h - (rows << 4) >> 1;
        // These searches cover only the visible rows at pageOffset 0.
        if(Game.activeType == 2)
        {
            findCellByKey(47115);
            return;
        }
        if(Game.activeType == 4)
        {
            findCellByKey(19003);
            return;
        }
        if(Game.activeType == 5 && Game.depth == 5)
        {
            findCellByKey(Game.getTargetSlotA());
            return;
        }
        if(Game.activeType == 5 && Game.depth == 13)
        {
            // place the cursor on the first special item
            for(cursorY = 0; cursorY < rows; cursorY++)
            {
                for(cursorX = 0; cursorX < cols; cursorX++)
                {
                    Equipment item;
                    if((item = itemAt(cursorY, cursorX)) != null && (item.isSpecial()))
                    {
                        updateCursorIndex();
                        return;
                    }
                }

            }

        } else
        if(Game.activeType == 6 && Game.depth == 3)
        {
            String s;
            // When the item is found, a dialog naming it opens over the middle third of the
            // screen; the constructor returns either way.
            if((s = findCellByKey(Game.getTargetSlotB())) != null)
                GameRenderer.openDialog(ResourceStrings.replaceToken("请按/cff0000/i确认键/c%U。", new StringBuffer().append("选择/cff0000/i").append(s).append("/c").toString()), -1, GameRenderer.screenHeight / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
            return;
        }
        if(Game.activeType == 15 && Game.depth == 5)
            findCellByKey(Game.getTargetSlotA());
    }

    public final void paint(Graphics g, boolean flag, boolean flag1)
    {
        // Resets the clip to the whole screen.
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        int i = y + padY;
        for(int j = 0; j < rows; j++)
        {
            int k = x + padX;
            for(int l = 0; l < cols; l++)
            {
                // Cells alternate two colours by the parity of row plus column, giving a
                // checkerboard.
                int i1 = (l + j & 1) == 0 ? 0xe0d5a9 : 0xfef1c2;
                g.setColor(i1);
                g.fillRect(k, i, 16, 16);
                g.setColor(0x12001e);
                g.drawRect(k, i, 16, 16);
                // cross out slots that are not unlocked yet
                if((j + pageOffset) * cols + l >= Game.unlockedCount && mode == 4)
                {
                    g.setColor(0xff0000);
                    g.drawLine(k + 3, i + 3, (k + 16) - 3, (i + 16) - 3);
                    g.drawLine(k + 3, (i + 16) - 3, (k + 16) - 3, i + 3);
                }
                Equipment item;
                if((item = itemAt(j, l)) != null)
                {
                    GameRenderer.drawNumber(g, item.bonusB, item.hpBonus, k + 2, i + 2);
                    // Puts back the full-screen clip after each item is drawn.
                    g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    if(flag1 && item.pending)
                        GameRenderer.drawTiledImage(g, k + 2, i + 2, 12, 12, GameRenderer.iconHelp);
                }
                k += 16;
            }

            i += 16;
        }

        // The scroll bar sits right of the cells, 10 pixels wide and as tall as the visible rows.
        if(scrollable)
            GameRenderer.drawScrollBar(g, x + w - padX, y + padY, 10, 16 * rows, pageOffset, cursorY, rows, pageCount, GameRenderer.gaugeImage, 0xfff29b, 0x4c53);
        if(flag)
        {
            // animTick runs 1 to 14 and k1 = animTick / 5 gives 0, 1 or 2. The box grows from 14
            // pixels inset by 1 to 18 pixels starting 1 pixel outside the cell, then starts again.
            animTick++;
            int k1 = animTick / 5;
            if(animTick == 14)
                animTick = 0;
            GameRenderer.drawOutlineBox(g, x + padX + (cursorX << 4) + (1 - k1), y + padY + (cursorY << 4) + (1 - k1), (16 + (k1 << 1)) - 2, (16 + (k1 << 1)) - 2, 0xff1200, 0xe1fdff);
            if(saveX != -1 && saveY != -1)
                GameRenderer.drawOutlineBox(g, x + padX + (saveY << 4) + (1 - k1), y + padY + (saveX << 4) + (1 - k1), (16 + (k1 << 1)) - 2, (16 + (k1 << 1)) - 2, 0xff1200, 0xe1fdff);
            // In these type and depth states, the cursor cell's centre in screen coordinates
            // (including the graphics translation) is passed to Game.onViewportChanged.
            if(Game.activeType == 2 && Game.depth == 5 || Game.activeType == 4 && Game.depth == 5 || Game.activeType == 5 && Game.depth == 5 || Game.activeType == 5 && Game.depth == 13 || Game.activeType == 6 && Game.depth == 4 || Game.activeType == 6 && Game.depth == 8 || Game.activeType == 15 && Game.depth == 5)
            {
                int l1 = g.getTranslateX();
                int i2 = g.getTranslateY();
                Game.setRendererVisible(true);
                Game.onViewportChanged(x + padX + ((cursorX << 4) + 8) + l1, y + padY + (cursorY << 4) + i2 + 8, 33, 3);
            }
        }
    }

    /**
     * i is the visible row and j the column; the scroll offset is added here.
     */
    public final Equipment itemAt(int i, int j)
    {
        switch(mode)
        {
        case 1: // '\001'
            int idx;
            short slot;
            if(source == null)
                return null;
            // bag slots are offset by 20
            idx  = pageOffset + i;
            // Bag index is bankTabIndex + 20 + column + (pageOffset + row) * cols; bankTabIndex 0,
            // 10 columns, row 1 and column 3 give slot 33. After the short cast, indexes past
            // 32767 wrap negative and return null.
            idx  = bankTabIndex  + 20 + j + idx  * (cols);
            slot = (short)idx ;
            idx  = slot;
            if(idx  < 0)
                return null;
            slot = (short)idx ;
            return source.getItemSlot(slot);

        case 2: // '\002'
            if(items == null)
                return null;
            int idx2 = pageOffset + i;
            if((idx2 = j + idx2 * cols) >= 0 && idx2 < items.size())
                return ((Equipment)items.elementAt(idx2));
            else
                return null;

        case 3: // '\003'
            if(items == null)
                return null;
            // cells map to type codes starting at 140
            int idx3 = pageOffset + i;
            // The cell's absolute index plus 140 is the variant searched for, and the first list
            // item with that variant is returned.
            idx3 = j + idx3 * cols + 140;
            Equipment item = null;
            for(int l1 = 0; l1 < items.size(); l1++)
                if((item = (Equipment)items.elementAt(l1)) != null && item.variant == idx3)
                    return item;

            return null;

        case 4: // '\004'
            if(items == null)
                return null;
            Equipment item2 = null;
            int pageIdx = pageOffset + i;
            // Positions past the list end or holding null give null.
            if((pageIdx = j + pageIdx * cols) < items.size() && ((item2 = (Equipment)items.elementAt(pageIdx)) != null))
                return item2;
            else
                return null;
        }
        return null;
    }

    public final String findCellByKey(int i)
    {
        // Moves the cursor as it scans. With no match it returns null, leaves cursorY equal to
        // rows and does not update cursorIndex.
        for(cursorY = 0; cursorY < rows; cursorY++)
        {
            for(cursorX = 0; cursorX < cols; cursorX++)
            {
                Equipment item;
                if((item = itemAt(cursorY, cursorX)) != null && item.id == i)
                {
                    updateCursorIndex();
                    return ((String) (item.name));
                }
            }

        }

        return null;
    }

    // absolute index of the cell under the cursor
    private void updateCursorIndex()
    {
        // Adds the scrolled rows, so the index matches the one itemAt uses before its mode
        // offsets.
        cursorIndex = cursorX + (pageOffset + cursorY) * cols;
    }

    /**
     * Returns 0 after a move inside the grid or for any other key. Leaving the grid left or right
     * wraps the cursor to the far column and returns 3 or 4. At the top or bottom edge the grid
     * scrolls when it can; otherwise it returns 1 or 2.
     */
    public final int handleKey(int i)
    {
        boolean flag = false;
        switch(i)
        {
        case 52: // '4'
            if(--cursorX < 0)
            {
                cursorX = cols - 1;
                flag = true;
                updateCursorIndex();
                return 3;
            }
            flag = true;
            break;

        case 54: // '6'
            if(++cursorX >= cols)
            {
                cursorX = 0;
                flag = true;
                updateCursorIndex();
                return 4;
            }
            flag = true;
            break;

        case 50: // '2'
            if(--cursorY < 0)
            {
                if(scrollable && pageOffset > 0)
                {
                    pageOffset--;
                    cursorY = 0;
                } else
                {
                    cursorY = 0;
                    flag = true;
                    updateCursorIndex();
                    return 1;
                }
            }
            flag = true;
            break;

        case 56: // '8'
            if(++cursorY >= rows)
                if(scrollable && pageOffset + rows < pageCount)
                {
                    pageOffset++;
                    cursorY = rows - 1;
                } else
                {
                    cursorY = rows - 1;
                    flag = true;
                    updateCursorIndex();
                    return 2;
                }
            flag = true;
            break;
        }
        if(flag)
            updateCursorIndex();
        return 0;
    }

    /**
     * Keeps pageOffset, so the cursor goes to the first visible cell and not to the first item.
     */
    public final void resetCursor()
    {
        cursorX = 0;
        cursorY = 0;
        updateCursorIndex();
    }

    private int x;
    private int y;
    private int w;
    private int h;
    private int padX;
    private int padY;
    public int cols;
    private int rows;
    int cursorX;
    int cursorY;
    int cursorIndex;
    /**
     * Extra offset added to bag slot numbers in mode 1.
     */
    int bankTabIndex ;
    private boolean scrollable;
    /**
     * Total row count, not a page count, as handleKey compares it with pageOffset + rows.
     */
    private int pageCount;
    /**
     * First visible row.
     */
    private int pageOffset;
    private int animTick;
    byte mode;
    private ItemBag source;
    private Vector items;
    public int saveX;
    public int saveY;

}
