/*
 * Shows a hero's equipped items as a panel: an upper slot grid split into a left block and a right
 * block with the hero's sprite between them, a stat bar row, a one-line name row for the focused
 * slot, and either a scrollable item grid (menuPanel) or, for kind 0x14, a status text box. Keys
 * go to an open dialog first, then to a popup, then to menuPanel or to grid navigation, and last
 * '5' and 65537 act on the focused slot. Painting and input both go through currentSlotId to find
 * the focused slot. Chosen actions are reported through notifyListener(0) while pendingAction
 * holds the action string, which getLabel exposes. Layout sizes are static and each constructor
 * rewrites them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PetPanel2 extends BaseScreen {

    // Slot id for each grid cell, six cells per row; -1 marks a cell without a slot
    private byte[] slotTable = {
        0,   1, 2, 7, 8,  -1,
        3,  -1, 4, 9,10, 13,
        5,  -1, 6,11,12, 14,
       16,  -1,17,15,18,-1
    };

    /**
     * rowHeight is the stat bar row, lineHeight the name row, and bottomMargin the strip left free
     * under the bottom area.
     */
    private static final int rowHeight = Strings.lineSpacing;
    private static final int lineHeight = Strings.lineSpacing;
    private static final int bottomMargin = GameRenderer.headerHeight;

    /**
     * These sizes are static, so all instances share them and the latest constructor's panel size,
     * capped at 176 by 220, wins.
     */
    private static int topHeight;
    private static int bottomHeight;
    private static int panelWidth;
    private static int panelHeight;

    /**
     * Top-left of the panel on screen, half the spare screen space each way; paint applies only
     * positive values, so a screen smaller than the panel draws from the origin.
     */
    private int offsetX;
    private int offsetY;

    /**
     * True while keys move menuPanel's cursor, false while they move the slot grid focus; kind
     * 0x14 has no menuPanel, starts false and no path sets it true.
     */
    private boolean inMenuMode = true;

    public ItemGrid menuPanel;
    private TextBox popup;
    private TextBox infoBox;

    private ChoiceList dialog = null;
    /**
     * Values stored in dialog.kind so that onEvent and currentSlotId can tell the action list, the
     * item-pick list and the yes/no dialog apart.
     */
    private static byte listDialogType = 1;
    private static byte itemDialogType = 2;
    private static byte confirmDialogType = 3;

    public Hero hero;
    private SpriteAnimation petView;
    /**
     * Action string being reported; set before notifyListener(0) and normally cleared after, but
     * kept while a confirm dialog is open or the string-980 wait is active.
     */
    private String pendingAction = null;
    /**
     * Last name-row text; a change restarts GameRenderer.scrollTick.
     */
    private String lastInfoText = null;
    /**
     * Last text given to infoBox, so setText runs only when the status text changes; null until
     * the first kind 0x14 paint.
     */
    private String lastStatusText = null;

    /**
     * gridRow picks one of six columns across both blocks (0..2 left, 3..5 right) and gridCol one
     * of four rows.
     */
    private int gridRow;
    private int gridCol;
    /**
     * Counts 1..14 across paints; divided by 5 it gives the 0, 1 or 2 pixels by which the focus
     * box grows.
     */
    private int pulseCounter = 0;

    /**
     * Handed out by colorFor in order; an eighth distinct enchant level within one frame gets 0.
     */
    private static int[] colorPalette = {
        0x74E3FF, 0xFFBA00, 0x7DFF2C, 0xC35EFF, 0xFF4D4D, 0xFFEE30, 0x2D7BA0
    };

    /**
     * Enchant level to color, cleared at the start of every paintPetSlots so assignments restart
     * each frame.
     */
    private Hashtable colorCache;
    private int animTick = 0;
    /**
     * stripeSize is the slot width, so the stripe runs round one slot; the offset in
     * drawAnimatedBorder advances two pixels per tick and wraps every stripePeriod ticks, while
     * animTick itself wraps at animCycle.
     */
    private int stripeSize = GameRenderer.slotWidth;
    private int stripePeriod = (stripeSize / 2);
    private int animCycle = stripePeriod << 2;
    private int frameCounter = 0;

    /**
     * Set by the string-980 action, which keeps pendingAction; the next '5' then calls
     * notifyListener(0) with that action still readable, while 65537 clears the flag and restores
     * menuPanel's cursor.
     */
    public boolean awaitingExit = false;
    public int savedSlot = -1;

    /**
     * Drops shared render state: numberGlyphs goes null so the next constructor reloads it, and
     * Game.lastUnit and Game.otherUnit are cleared. onEvent calls this before notifyListener()
     * when 65537 closes the panel.
     */
    public final void refresh() {
        GameRenderer.numberGlyphs = null;
        Game.lastUnit = null;
        Game.otherUnit = null;
    }

    /**
     * topHeight starts at half the panel less one row and is raised to fit four slot images plus
     * 20 pixels; e.g. panelHeight 220, rowHeight 16 and 30-pixel slots give 94, raised to 140.
     * bottomHeight takes what is left after the stat row, the name row and bottomMargin.
     */
    public PetPanel2(short type, Hero unit, int w, int h) {
        super(type);
        this.hero = unit;
        panelWidth = (w > 176 ? 176 : w);
        panelHeight = (h > 220 ? 220 : h);
        topHeight = panelHeight / 2 - rowHeight;
        if (GameRenderer.slotImage != null && topHeight < GameRenderer.slotImage.getHeight() * 4 + 20) {
            topHeight = GameRenderer.slotImage.getHeight() * 4 + 20;
        }
        bottomHeight = panelHeight - topHeight - rowHeight - lineHeight - bottomMargin;

        // Kind 0x14 shows a text box for the focused item in place of the item grid and never
        // enters menu mode.
        if (type == 0x14) {
            infoBox = new TextBox(3);
            infoBox.setColors(-1, -1, 0x604B48, 0xFEF1C2);
            this.inMenuMode = false;
        } else {
            // menuPanel fills the bottom area just above bottomMargin and shows the hero's
            // attributes.
            menuPanel = new ItemGrid(0, panelHeight - bottomHeight - bottomMargin, panelWidth, bottomHeight, (byte) 1, unit.attributes, null);
            this.inMenuMode = true;
        }

        // Without a hero or a sprite the constructor stops before offsets and colorCache are set,
        // so the panel draws at the origin and colorFor returns 0.
        if (unit == null) {
            return;
        }
        System.gc();
        petView = Unit.createSpriteFor(unit);

        if (petView == null) {
            return;
        }
        petView.setBadgeLevel(unit.sortKey);

        // Loaded only when null, so a panel created after refresh loads it again.
        if (GameRenderer.numberGlyphs == null) {
            GameRenderer.numberGlyphs = GameRenderer.loadSpriteSheets();
        }

        // >> binds looser than -, so this is half the spare width; e.g. screenWidth 240 and
        // panelWidth 176 give 32.
        offsetX = GameRenderer.screenWidth - panelWidth >> 1;
        offsetY = GameRenderer.screenHeight - panelHeight >> 1;
        colorCache = new Hashtable();
    }

    /**
     * Draws in panel coordinates: frame, slot grid, stat bars, name row, then menuPanel or
     * infoBox; translation is then reset so popup and dialog draw in screen coordinates on top.
     */
    public final void paint(Graphics g, int screenW, int screenH) {
        String infoVal = "";
        // Nothing is drawn while Clock is frozen.
        if (Clock.isFrozen()) {
            return;
        }
        g.translate(offsetX > 0 ? offsetX : 0, offsetY > 0 ? offsetY : 0);
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        GameRenderer.drawFramedPanel(g, 0, 0, panelWidth, panelHeight, 0x604B48);
        paintPetSlots(g, hero, panelWidth - 8, topHeight - 6, 4, 5);

        GameRenderer.drawPanelEdges(g, 0, 0, panelWidth, panelHeight, 1);
        Equipment selectedItem = findItem((short) this.currentSlotId());

        // Kind 0x14 fills the bar row with the focused item's weight only; other kinds show the
        // hero's goldCount, silverCount and bronzeCount.
        if (this.kind == 0x14) {
            int weight = selectedItem == null ? 0 : selectedItem.weight;
            GameRenderer.drawThreeStatBarsDefault(g, 0xEDB757, 4, topHeight + 2, panelWidth - 8, rowHeight - 4, 0, 0, weight, false);
        } else {
            GameRenderer.drawThreeStatBarsDefault(g, 0xEDB757, 4, topHeight + 2, panelWidth - 8, rowHeight - 4, hero.goldCount, hero.silverCount, hero.bronzeCount, true);
        }
        drawItemInfoRow(g, 6, topHeight + rowHeight, panelWidth - 12);
        if (this.kind != 0x14) {
            if (menuPanel != null) {
                menuPanel.paint(g, inMenuMode, false);
            }
        } else {
            Equipment item = selectedItem;
            Graphics graphics = g;
            int screenWidth = panelWidth - 8;
            if (item != null) {
                infoVal = item.getStatusText();
            }

            // The text area begins two pixels below the top of the bottom area.
            int infoY = panelHeight - bottomHeight - bottomMargin + 2;
            int infoHeight = bottomHeight - 2;
            // The first paint gives the box empty text; later paints call setText only when the
            // text differs from lastStatusText.
            if (lastStatusText == null) {
                lastStatusText = "";
                infoBox.setText(lastStatusText, 4, infoY, screenWidth, infoHeight);
            } else if (infoVal == null) {
                infoBox.setText("--", 4, infoY, screenWidth, infoHeight);
            } else if (!lastStatusText.equals(infoVal)) {
                lastStatusText = infoVal;
                infoBox.setText(lastStatusText, 4, infoY, screenWidth, infoHeight);
            }

            infoBox.paint(graphics, false);
        }


        // Undoes whatever translation is in place before overlays are drawn.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (popup != null) {
            popup.paint(g, -1, -1);
        }

        if (dialog != null) {
            dialog.paintList(g);
        }
    }

    // Hands out palette colors to enchant levels in the order they are first seen
    private int colorFor(int index) {
        if (colorCache == null) {
            return 0;
        }
        Integer key = new Integer(index);
        Object obj = colorCache.get(key);
        if (obj != null) {
            return ((Integer) obj).intValue();
        }
        // The cache size before insertion picks the palette entry: levels 3, 5, 3 seen in that
        // order get 0x74E3FF, 0xFFBA00, then 0x74E3FF again from the cache. Past seven distinct
        // levels size stays 0.
        int size = 0;
        int len = 0;
        if (colorCache != null) {
            len = colorCache.size();
        }
        if (len >= 0 && len < colorPalette.length) {
            size = colorPalette[len];
        }
        colorCache.put(key, new Integer(size));
        return size;
    }

    // Draws a short stripe that runs around the edge of a slot
    private void drawAnimatedBorder(Graphics g, int color, int x, int y) {
        // % binds tighter than <<, so the offset is twice animTick modulo stripePeriod. With
        // stripeSize 24 and animTick 9 the offset is 18, headLen 6 and tailLen 4.
        int type1 = animTick % stripePeriod << 1;
        int headLen = stripeSize - type1;
        if (headLen > 10) {
            headLen = 10;
        }
        // The ten-pixel segment is split: headLen stays on the current edge and tailLen continues
        // past the corner onto the next edge.
        int tailLen = 10 - headLen;
        g.setColor(color);
        // The same segment is drawn on each edge, top moving right, right moving down, bottom
        // moving left and left moving up, so four stripes circle the slot together.
        g.fillRect(x + type1, y, headLen, 2);
        if (tailLen > 0) {
            g.fillRect(x + stripeSize - 2, y, 2, tailLen + 1);
        }
        g.fillRect(x + stripeSize - 2, y + type1, 2, headLen);
        if (tailLen > 0) {
            g.fillRect(x + stripeSize - tailLen, y + stripeSize - 2 + 1, tailLen, 2);
        }
        g.fillRect(x + stripeSize - type1 - headLen, y + stripeSize - 2 + 1, headLen, 2);
        if (tailLen > 0) {
            g.fillRect(x, y + stripeSize - tailLen, 2, tailLen);
        }
        g.fillRect(x, y + stripeSize - type1 - headLen, 2, headLen);
        if (tailLen > 0) {
            g.fillRect(x, y, tailLen + 1, 2);
        }
    }

    /**
     * Builds the focused slot's name line and draws it in a rounded box, fitted to w. With no
     * item, ids 0..19 show -- plus the slot name and any other id shows string 318.
     */
    private void drawItemInfoRow(Graphics g, int x, int y, int w) {
        Equipment item = findItem((short) currentSlotId());
        short slotId = (short) currentSlotId();
        Equipment itemInSlot = findItem(slotId);
        String name = Strings.get(318);
        if (itemInSlot != null) {
            name = itemInSlot.name;
            // Special items add requiredStrength and string 242, the same form as item-pick
            // labels; repairable items add a fixed character and their slot count.
            if (itemInSlot.isSpecial()) {
                name = new StringBuffer().append(name).append(" ").append(itemInSlot.requiredStrength).append(Strings.get(242)).toString();
            } else if (itemInSlot.isRepairable()) {
                name = new StringBuffer().append(name).append("\uff58").append(itemInSlot.slot).toString();
            }
        } else if (slotId >= 0 && slotId <= 19) {
            name = new StringBuffer().append("--").append(ItemBag.slotName(slotId)).toString();
        }
        // Kind 19 also shows durability: wearable items get durability/maxDurability, then the
        // repair cost if damaged or string 391 if not; other items get string 390 in parentheses.
        if (this.kind == 19) {
            Equipment eq = item;
            String durText;
            if (item == null) {
                durText = "";
            } else if (eq.isWearable()) {
                String base = new StringBuffer().append(Strings.get(392)).append(eq.durability).append("/").append(eq.maxDurability).toString();
                if (eq.isDamaged()) {
                    durText = new StringBuffer().append(base).append(Strings.get(393)).append(eq.computeRepairCost()).toString();
                } else {
                    durText = new StringBuffer().append(base).append(Strings.get(391)).toString();
                }
            } else {
                durText = new StringBuffer().append("(").append(Strings.get(390)).append(")").toString();
            }
            name = new StringBuffer().append(name).append(" ").append(durText).toString();
        }
        // A changed text restarts the fitted text's scrolling from tick 0.
        if (!name.equals(lastInfoText)) {
            GameRenderer.scrollTick = 0;
        }
        lastInfoText = name;
        Strings.font.stringWidth(name);
        g.setColor(0xA2CC9C);
        GameRenderer.fillRoundRect(g, x, y, panelWidth - 12, lineHeight);
        g.setColor(0x12001E);
        GameRenderer.drawFittedText(g, name, x, y + lineHeight, w, true);
    }

    /**
     * Draws three background bands, then the left block (only the top cell of its middle column),
     * the pet sprite, and the right block (its third column holds only the two inner rows).
     * frameWidth splits 13/24, 7/24 and the rest: 168 gives 91, 49 and 28, and the right block
     * spans the last two bands.
     */
    private void paintPetSlots(Graphics g, Hero unit, int frameWidth, int frameHeight, int padX, int padY) {
        this.animTick = this.animTick + 1;
        if (this.animTick >= this.animCycle) {
            this.animTick = 0;
        }
        this.frameCounter = this.frameCounter + 1;
        if (this.frameCounter >= 8) {
            this.frameCounter = 0;
        }
        // Cleared every frame, so enchant colors follow first appearance in this frame's draw
        // order.
        if (this.colorCache != null) {
            this.colorCache.clear();
        }
        int leftWidth = frameWidth * 13 / 24;
        int middleWidth = frameWidth * 7 / 24;
        int rightWidth = frameWidth - leftWidth - middleWidth;
        g.setColor(0xDBDEA3);
        g.fillRect(padX, padY, leftWidth, frameHeight);
        g.setColor(0xFEF8B6);
        g.fillRect(padX + leftWidth, padY, middleWidth, frameHeight);
        g.setColor(0xDBDEA3);
        g.fillRect(padX + leftWidth + middleWidth, padY, rightWidth, frameHeight);
        // Without a hero or a slot image only the bands are drawn.
        if (unit == null || GameRenderer.slotImage == null) {
            return;
        }
        int slotImgWidth = GameRenderer.slotImage.getWidth();
        int slotImgHeight = GameRenderer.slotImage.getHeight();

        // Three slots share a block's width with four gaps and four rows share the height with
        // five gaps; if the left block or the height cannot fit them, no slots are drawn. e.g.
        // leftWidth 91 and 24-pixel slots give xGap1 (91-72)>>2 = 4.
        int xGap1 = (leftWidth - slotImgWidth * 3) >> 2;
        int xGap2 = (middleWidth + rightWidth - slotImgWidth * 3) / 4;
        int yGap = (frameHeight - slotImgHeight * 4) / 5;
        if (xGap1 < 0 || yGap < 0) {
            return;
        }
        // Offsets that center a 12-pixel icon in a slot.
        int iconBaseX = (slotImgWidth - 12) >> 1;
        int iconBaseY = (slotImgHeight - 12) >> 1;
        int i, j;
        // pulseCounter runs 1..14, so the box grows by 0 for 1-4, 1 for 5-9 and 2 for 10-14; it
        // resets to 0 after 14 has been used.
        this.pulseCounter = pulseCounter + 1;
        int j_pulseCounter = this.pulseCounter / 5;
        if (this.pulseCounter == 14) {
            this.pulseCounter = 0;
        }
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 4; j++) {
                // In the middle left column only row 0 has a slot; the rest of that column holds
                // the sprite.
                if (i == 1 && j != 0) {
                    continue;
                }

                int x = padX + xGap1 * (i + 1) + slotImgWidth * i;
                int y = padY + yGap * (j + 1) + slotImgHeight * j;

                g.drawImage(GameRenderer.slotImage, x, y, 0x14);

                // The focus outline is drawn only while keys drive the grid, expanding outward by
                // the pulse amount.
                if (i == this.gridRow && j == this.gridCol && !this.inMenuMode) {
                    GameRenderer.drawOutlineBox(g, x + (1 - j_pulseCounter), y + (1 - j_pulseCounter), slotImgWidth + (j_pulseCounter << 1) - 2, slotImgHeight + (j_pulseCounter << 1) - 2, 16716288, 0xE1FDFF);
                }
                // slotAt takes the row first, so j and i swap places here.
                short slotL = this.slotAt(j, i, true);
                if (slotL < 0 || unit.attributes == null) {
                    continue;
                }
                // Slot 17 always shows the iconHelp tiling, whatever it holds.
                if (slotL == 17) {

                    GameRenderer.drawTiledImage(g, x + 2, y + 2, slotImgWidth - 4, slotImgHeight - 4, GameRenderer.iconHelp);
                    continue;
                }

                Equipment equippedItem = unit.attributes.getItemSlot(slotL);
                if (equippedItem == null) {
                    // The empty slot at column 2, row 1 (slot 4) shows the item in slot 3 with
                    // iconHelp tiled over it when that item's slot kind is -3.
                    Equipment weapon = unit.attributes.getItemSlot((short) 3);
                    if (i == 2 && j == 1 && weapon != null && ItemBag.slotKind((short) weapon.category) == -3) {
                        GameRenderer.drawNumber(g, weapon.bonusB, weapon.requiredLevel, x + iconBaseX, y + iconBaseY);
                        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                        GameRenderer.drawTiledImage(g, x + 2, y + 2, slotImgWidth - 4, slotImgHeight - 4, GameRenderer.iconHelp);
                    }
                    continue;
                }

                // After drawNumber the clip is set back to the whole screen before drawing
                // continues.
                GameRenderer.drawNumber(g, equippedItem.bonusB, equippedItem.requiredLevel, x + iconBaseX, y + iconBaseY);
                g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

                // Items that are both normal type and crafted get the moving border in their
                // enchant level's color.
                if (equippedItem.isNormalType() && equippedItem.isCrafted()) {
                    drawAnimatedBorder(g, this.colorFor(equippedItem.enchantLevel), x, y);
                }
            }
        }

        // The sprite steps one frame per paint and is anchored at the center of the middle left
        // column's bottom row.
        if (this.petView != null) {
            this.petView.advanceFrame();
            this.petView.draw(g, 4 + slotImgWidth + (slotImgWidth >> 1) + (xGap1 << 1), padY + frameHeight - yGap - (slotImgHeight >> 1));
        }
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 4; j++) {
                // Right block column 2 has slots only in rows 1 and 2.
                if (i == 2 && (j == 0 || j == 3)) {
                    continue;
                }

                // The image is drawn at leftWidth + x, so padX and the gaps are counted from the
                // end of the left band.
                int x = padX + xGap2 * (i + 1) + slotImgWidth * i;
                int y = padY + yGap * (j + 1) + slotImgHeight * j;
                g.drawImage(GameRenderer.slotImage, leftWidth + x, y, 0x14);

                // Focus columns 3..5 map to right-block columns 0..2.
                if (i == this.gridRow - 3 && j == this.gridCol && !this.inMenuMode) {
                    GameRenderer.drawOutlineBox(g, leftWidth + x + (1 - j_pulseCounter), y + (1 - j_pulseCounter), slotImgWidth + (j_pulseCounter << 1) - 2, slotImgHeight + (j_pulseCounter << 1) - 2, 16716288, 0xE1FDFF);
                }

                short slotR = this.slotAt(j, i, false);
                if (slotR < 0) {
                    continue;
                }

                Equipment equippedItem = unit.attributes.getItemSlot(slotR);
                if (equippedItem == null) {
                    // An empty slot 18 still shows drawNumber(41, 0).
                    if (slotR == 18) {
                        GameRenderer.drawNumber(g, 41, 0, leftWidth + x + iconBaseX, y + iconBaseY);
                        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    }
                    continue;
                }

                GameRenderer.drawNumber(g, equippedItem.bonusB, equippedItem.requiredLevel, leftWidth + x + iconBaseX, y + iconBaseY);
                g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

                if (equippedItem.isNormalType() && equippedItem.isCrafted()) {
                    drawAnimatedBorder(g, this.colorFor(equippedItem.enchantLevel), leftWidth + x, y);
                }
            }
        }

    }

    /**
     * Returns slotTable's id for a row and a block column 0..2, adding 3 for the right block;
     * positions outside the table give -1. e.g. row 1, column 2 of the right block is index 1*6+5
     * = 11, slot 13.
     */
    private short slotAt(int row, int col, boolean left) {
        if (left == false) {
            col = col + 3;
        }
        int index = row * 6 + col;
        if (index >= 0 && index < this.slotTable.length) {
            return (short) this.slotTable[index];
        }
        return -1;
    }

    /**
     * Lets a listener read the chosen action during notifyListener(0).
     */
    public final String getLabel() {
        return pendingAction;
    }

    /**
     * Every branch returns once a dialog or popup is open, so grid movement and the '5'/65537
     * handling below run only with neither shown.
     */
    public final void onEvent(int key, int mode) {
        if (Clock.isFrozen()) {
            return;
        }

        if (dialog != null) {
            int keyMode = mode;
            int keyCode = key;
            PetPanel2 self = this;
            if (self.dialog != null) {
                if (self.dialog.kind == listDialogType) {
                    // 65537 closes the list and its popup without reporting anything.
                    if (keyCode == 65537) {
                        self.popup = null;
                        self.dialog = null;
                        return;
                    }
                    if (keyCode == 65536 || keyCode == '5') {
                        self.pendingAction = self.dialog.getLabel();
                        // These three actions need a yes/no confirmation first. pendingAction is
                        // kept, so the confirm dialog can still report it through notifyListener(0).
                        if (Strings.get(52).equals(self.pendingAction) || Strings.get(152).equals(self.pendingAction) || Strings.get(153).equals(self.pendingAction)) {
                            // A 50-pixel message box just above center; the yes/no list starts 5
                            // pixels below it.
                            int msgY = GameRenderer.centerY - 50;
                            int listY = msgY + 50 + 5;
                            self.dialog = new ChoiceList(-1, listY, -1, -1, Strings.confirmOptions, null, -1, msgY, -1, 50, new String[]{new StringBuffer().append(Strings.get(389)).append(self.pendingAction).append("?").toString()}, null);
                            self.dialog.kind = confirmDialogType;
                            self.dialog.autoScroll = false;
                            self.dialog.setColorScheme();
                        } else {
                            // This stores the menu cursor and the focused slot and then waits for
                            // the next key. See the awaitingExit checks in onEvent.
                            if (Strings.get(980).equals(self.pendingAction)) {
                                self.awaitingExit = true;
                                self.menuPanel.saveCursor();
                                self.savedSlot = self.currentSlotId();
                                self.dialog = null;
                                self.popup = null;
                                return;
                            } else if (Strings.get(886).equals(self.pendingAction)) {
                                // The list gets one line per option, at most centerY; the message
                                // gets half that but at least centerY/2, and the pair is centered
                                // vertically. e.g. 2 options, lineSpacing 16, centerY 160,
                                // screenHeight 320: list 32, message 80, top 104, list at 189.
                                // pendingAction is kept for the answer.
                                int cursor_row1 = Strings.confirmOptions.length * Strings.lineSpacing;
                                if (cursor_row1 > GameRenderer.centerY) {
                                    cursor_row1 = GameRenderer.centerY;
                                }
                                int dlgw = cursor_row1 / 2;
                                if (dlgw < GameRenderer.centerY / 2) {
                                    dlgw = GameRenderer.centerY / 2;
                                }
                                int dlgy = (GameRenderer.screenHeight - dlgw - cursor_row1) / 2;
                                self.dialog = new ChoiceList(-1, dlgy + dlgw + 5, -1, cursor_row1, Strings.confirmOptions, null, -1, dlgy, -1, dlgw, new String[]{Strings.get(1273)}, null);
                                self.dialog.kind = (short) confirmDialogType;
                                self.dialog.setColorScheme();
                                return;
                            } else if (Strings.get(140).equals(self.pendingAction) || Strings.get(141).equals(self.pendingAction)) {
                                // 140 and 141 swap the list between two views of one item, keeping
                                // the cursor: 140 rebuilds with the flag true, which lists 141 in
                                // its place, and shows a comparison popup; 141 does the reverse
                                // with the status popup.
                                Equipment item = self.findItem(self.currentSlotId());
                                if (item != null) {
                                    int saved_cursor = self.dialog.getSelectedIndex();
                                    if (Strings.get(140).equals(self.pendingAction)) {
                                        String[] opts1 = buildMenuOptions(item, true);
                                        int dlg_width = Strings.maxWidth(opts1) + 4;
                                        if (dlg_width < 100) {
                                            dlg_width = 100;
                                        }

                                        self.dialog = new ChoiceList(-1, GameRenderer.centerY + 5, dlg_width, GameRenderer.centerY - 10, opts1);
                                        self.dialog.kind = (short) listDialogType;
                                        self.dialog.setColorScheme();
                                        self.dialog.selectedIndex = saved_cursor;
                                        // Slot kinds -3 and -11 are turned positive before looking
                                        // up the item to compare with; -1 means nothing to
                                        // compare, so compareWith gets null.
                                        short slot_class = ItemBag.slotKind((short) item.category);
                                        if (slot_class == -3) {
                                            slot_class = 3;
                                        } else if (slot_class == -11) {
                                            slot_class = 11;
                                        }
                                        Equipment eqi = slot_class == -1 ? null : Game.getItemById(slot_class);
                                        self.popup = TextBox.create(null, item.compareWith(eqi));
                                    } else if (Strings.get(141).equals(self.pendingAction)) {
                                        String[] opts = buildMenuOptions(item, false);
                                        int dlgWidth = Strings.maxWidth(opts) + 4;
                                        if (dlgWidth < 100) {
                                            dlgWidth = 100;
                                        }

                                        self.dialog = new ChoiceList(-1, GameRenderer.centerY + 5, dlgWidth, GameRenderer.centerY - 10, opts);
                                        self.dialog.kind = (short) listDialogType;
                                        self.dialog.setColorScheme();
                                        self.dialog.selectedIndex = saved_cursor;
                                        self.popup = TextBox.create(null, item.getStatusText());
                                    }
                                }

                                // Switching views reports nothing, so pendingAction is cleared
                                // here; with no focused item the list is left as it was.
                                self.pendingAction = null;
                                return;
                            }

                            // Any other choice closes the dialog and reports the action through
                            // notifyListener(0) while pendingAction is still set. It is cleared right
                            // after.
                            self.popup = null;
                            self.dialog = null;
                            self.notifyListener(0);
                            self.pendingAction = null;
                            return;
                        }

                        return;
                    }

                    // Only '4' and '6' go to the popup, and only when one is open; all other keys
                    // move the list.
                    if (keyCode != '4' && keyCode != '6') {
                        self.dialog.onEvent(keyCode, keyMode);
                        return;
                    }

                    if (self.popup != null) {
                        self.popup.onEvent(keyCode, keyMode);
                        return;
                    }
                    return;
                }

                if (self.dialog.kind == itemDialogType) {
                    if (keyCode == 65537) {
                        self.popup = null;
                        self.dialog = null;
                        return;
                    }

                    if (keyCode == 65536 || keyCode == '5') {
                        // Picking an item from the slot list is reported as the action with string
                        // 33. pendingAction only holds that value during the notifyListener(0) call.
                        self.pendingAction = Strings.get(33);
                        self.notifyListener(0);
                        self.dialog = null;
                        self.pendingAction = null;
                        return;
                    }

                    self.dialog.onEvent(keyCode, keyMode);
                    return;
                }

                if (self.dialog.kind == confirmDialogType) {
                    if (keyCode == 65536 || keyCode == '5') {
                        // Choosing string 55 closes without reporting and leaves pendingAction
                        // set; any other choice reports it through notifyListener(0) and then
                        // clears it.
                        Object selected = self.dialog.getLabel();
                        if (Strings.get(55).equals(selected)) {
                            self.popup = null;
                            self.dialog = null;
                        } else {
                            self.popup = null;
                            self.dialog = null;
                            self.notifyListener(0);
                            self.pendingAction = null;
                        }

                        return;
                    }

                    self.dialog.onEvent(keyCode, keyMode);
                }
            }

            return;
        }

        // A popup on its own closes on 65537, 65536 or '5'; every key is consumed while it is
        // open.
        if (popup != null) {
            if (key == 65537 || key == 65536 || key == '5') {
                popup = null;
            }
            return;
        }

        int result = 0;

        // A result of 1 from menuPanel hands focus to the grid, except in kind 0x14.
        if (inMenuMode) {
            result = menuPanel.handleKey(key);
            if (result == 1) {
                if (kind != 0x14) {
                    inMenuMode = false;
                }
            }
        } else {
            switch (key) {
                case '2':
                    // '2' moves up a row; column 5 cannot go above row 1 because row 0 there has
                    // no slot.
                    if (gridRow == 5 && gridCol == 1) {
                        break;
                    }

                    gridCol--;
                    if (gridCol <= 0) {
                        gridCol = 0;
                        break;
                    }
                    break;

                case '4':
                    // '4' moves one column left, jumping over column 1 in rows 1..3 where it is
                    // empty; e.g. from column 2, row 2 it lands on column 0.
                    gridRow--;
                    if (gridRow <= 0) {
                        gridRow = 0;
                        break;
                    }
                    if (gridRow == 1 && gridCol >= 1) {
                        gridRow = gridRow - 1;
                    }
                    break;

                case '6':
                    // '6' moves right; from column 4 it cannot enter column 5 in rows 0 and 3,
                    // from column 0 in rows 1..3 it skips to 2, and it stops at column 5.
                    if (gridRow == 4 && (gridCol == 0 || gridCol == 3)) {
                        break;
                    }

                    gridRow = (gridRow + 1);
                    if (gridRow == 1 && gridCol >= 1) {
                        gridRow = gridRow + 1;
                        break;
                    }
                    if (gridRow >= 5) {
                        gridRow = 5;
                    }
                    break;

                case '8':
                    // '8' moves down a row; where no slot lies below (column 5 row 2, column 1 row
                    // 0, or any bottom-row cell) result 1 hands focus to menuPanel instead.
                    if (gridRow == 5 && gridCol == 2) {
                        result = 1;
                    } else if (!(gridCol == 0 && gridRow == 1)) {
                        if (gridCol < 3 && (gridRow != 1 || gridCol < 3)) {
                            gridCol = gridCol + 1;
                        } else {
                            result = 1;
                        }
                    } else {
                        result = 1;
                    }
                    break;
            }
            if (result == 1 && this.kind != 0x14) {
                inMenuMode = true;
            }
        }

        switch (key) {
            case '5':
                // In menu mode the focused id is 20 or more, so '5' on an empty cell never opens
                // the item-pick list.
                short itemId = (short) currentSlotId();
                Equipment targetItem = hero.attributes.getItemSlot(itemId);
                // While awaitingExit, '5' only reports, with pendingAction still holding the
                // string-980 action.
                if (awaitingExit == true) {
                    notifyListener(0);
                } else if (targetItem == null) {
                    if (kind != 0x14) {
                        // An empty equipped slot opens a list of bag items that fit it;
                        // buildItemList may instead show a popup or report 27 and return null.
                        if (itemId >= 0 && itemId <= 19) {
                            dialog = buildItemList(itemId);
                            if (dialog != null) {
                                dialog.kind = (short) itemDialogType;
                                dialog.setColorScheme();
                            }
                        }
                    }
                } else {
                    // Slot 18 and kind 0x14 report string 35 at once, with no menu.
                    if (itemId == 18 || this.kind == 0x14) {
                        pendingAction = Strings.get(35);
                        notifyListener(0);
                        pendingAction = null;
                    } else {

                        String[] actionMenu;
                        // Kind 0x13 offers 35, then 1011 when damaged, then 1012; its width has no
                        // 100-pixel minimum.
                        if (kind == 0x13) {
                            if (targetItem == null) {
                                actionMenu = null;
                            } else {
                                Vector actionVector = new Vector();
                                actionVector.addElement(Strings.get(35));
                                if (targetItem.isDamaged()) {
                                    actionVector.addElement(Strings.get(1011));
                                }
                                actionVector.addElement(Strings.get(1012));
                                actionMenu = new String[actionVector.size()];
                                actionVector.copyInto(actionMenu);
                            }

                            int dialogWidth = Strings.maxWidth(actionMenu) + 4;
                            dialog = new ChoiceList(-1, GameRenderer.centerY, dialogWidth, GameRenderer.centerY,actionMenu);
                            dialog.kind = (short) listDialogType;
                        } else if (kind == 133) {
                            if (targetItem == null) {
                                actionMenu = null;
                            } else {
                                Vector actionVector = new Vector();
                                actionVector.addElement(Strings.get(43));
                                if (!targetItem.isNormalType()) {

                                    Equipment eqptItem = targetItem;

                                    boolean isConsumable = false;
                                    if (targetItem.category == 5) {
                                        isConsumable = true;
                                    } else if (eqptItem.category == 9) {
                                        isConsumable = true;
                                    } else if (eqptItem.category == 8) {
                                        isConsumable = true;
                                    } else if (eqptItem.category == 3) {
                                        isConsumable = true;
                                    } else if (eqptItem.category == 25 || eqptItem.category == 36) {
                                        isConsumable = true;
                                    } else if (eqptItem.category >= 12 && eqptItem.category <= 23) {
                                        isConsumable = true;
                                    }

                                    if (isConsumable) {
                                        actionVector.addElement(Strings.get(887));
                                    }
                                    if (targetItem.ownerId > 0) {
                                        actionVector.addElement(Strings.get(886));
                                    }
                                }

                                if (targetItem.isWearable() || targetItem.isSpecial()) {
                                    if (targetItem.isNormalType()) {
                                        actionVector.addElement(Strings.get(34));
                                    } else {
                                        actionVector.addElement(Strings.get(33));
                                    }
                                }

                                actionMenu = new String[actionVector.size()];
                                actionVector.copyInto(actionMenu);
                            }

                            int dialogWidth = Strings.maxWidth(actionMenu) + 12;
                            if (dialogWidth < 100) {
                                dialogWidth = 100;
                            }

                            dialog = new ChoiceList(-1, GameRenderer.centerY, dialogWidth, GameRenderer.centerY,actionMenu);
                            dialog.kind = (short) listDialogType;
                        } else {
                            // Other kinds use buildMenuOptions; when Game.activeType is 0xF and
                            // Game.depth is 6 the cursor starts on entry 108.
                            actionMenu = buildMenuOptions(targetItem, false);
                            int dialogWidth = Strings.maxWidth(actionMenu) + 4;
                            if (dialogWidth < 100) {
                                dialogWidth = 100;
                            }

                            dialog = new ChoiceList(-1, GameRenderer.centerY + 5, dialogWidth, GameRenderer.centerY - 10, actionMenu);
                            dialog.kind = (short) listDialogType;

                            if (Game.activeType == 0xF && Game.depth == 6) {
                                dialog.selectItem(Strings.get(108), true);
                            }
                        }

                        dialog.setColorScheme();
                        // Each action menu opened here comes with a popup of the item's status
                        // text.
                        popup = TextBox.create(null, targetItem.getStatusText());
                    }
                }
                break;

            case 65537:
                // 65537 first cancels a pending string-980 wait; otherwise shared render state is
                // cleared and notifyListener() is called with no argument.
                if (awaitingExit) {
                    awaitingExit = false;
                    menuPanel.restoreCursor();
                    break;
                }
                refresh();
                notifyListener();
        }
    }

    public final void release() {
        if (popup != null) {
            popup.release();
        }
        if (infoBox != null) {
            infoBox.release();
        }
    }

    /**
     * Gives the slot id under focus. While an item-pick dialog is open, it is the chosen item's
     * variant, or -1 if the selection carries no Equipment. In menu mode it is 20 plus the menu
     * cursor, so bag ids start at 20 and never clash with equipped slots 0..19. Otherwise it comes
     * from the grid.
     */
    public final int currentSlotId() {
        Object dataObj;
        int sideRaw;
        int targetRow;

        if (this.dialog != null && this.dialog.kind == itemDialogType) {
            dataObj = this.dialog.getSelectedItemData();
            if (dataObj == null || !(dataObj instanceof Equipment)) {
                return -1;
            }
            Equipment item = (Equipment) this.dialog.getSelectedItemData();
            return item.variant;
        }

        if (this.inMenuMode) {
            return this.menuPanel == null ? -1 : (20 + this.menuPanel.cursorIndex);
        }

        // Grid example: gridRow 4, gridCol 2 becomes right-block column 1, row 2, index 16, slot
        // 12.
        targetRow = this.gridCol;
        sideRaw = this.gridRow;
        if (this.gridRow >= 3) {
            sideRaw -= 3;
        }

        return this.slotAt(targetRow, sideRaw, this.gridRow < 3);
    }

    /**
     * Returns null when there is no hero or no attributes.
     */
    private Equipment findItem(int id) {
        return (this.hero == null || this.hero.attributes == null) ? null : this.hero.attributes.getItemSlot((short) id);
    }

    /**
     * Rebuilds the hero's sprite with its current facing and a new pet view, collecting garbage
     * first.
     */
    public final void reload() {
        System.gc();
        hero.sprite = hero.createSprite(false);
        hero.applyFacing(((Unit) hero).facing);
        petView = Unit.createSpriteFor(this.hero);
    }

    /**
     * Builds the action list for one item. It returns null for a null item. mustHaveReplacement
     * picks entry 141 over 140 when the bag holds something in the same slot kind. Bag items
     * (variant above 19) also get exit and discard entries. Repairable items above a slot count of 1 get
     * two discard variants.
     */
    private static String[] buildMenuOptions(Equipment item, boolean mustHaveReplacement) {
        if (item == null) {
            return null;
        }

        Vector actionVector = new Vector();
        // Entry 34 for normal-type items and 33 otherwise, added only for wearable or special
        // items.
        if (item.isWearable() || item.isSpecial()) {
            if (item.isNormalType()) {
                actionVector.addElement(Strings.get(34));
            } else {
                actionVector.addElement(Strings.get(33));
            }
        }

        if (item.isSpecial()) {
            actionVector.addElement("\u5ba0\u7269\u8d44\u6599");
            actionVector.addElement("\u5ba0\u7269\u6280\u80fd");
        }

        // Negative slot kinds are flipped positive to index the scene's slots; -1 is skipped, and
        // special items never get 140 or 141.
        short itemType = ItemBag.slotKind((short) item.category);
        if (!item.isNormalType() && itemType != -1) {
            if (itemType < 0) {
                itemType = (short) (-itemType);
            }

            if (Game.getSceneData().slots[itemType] != null) {
                if (!item.isSpecial()) {
                    if (mustHaveReplacement) {
                        actionVector.addElement(Strings.get(141));
                    } else {
                        actionVector.addElement(Strings.get(140));
                    }
                }
            }
        }

        if (item.isMarked()) {
            actionVector.addElement(Strings.get(108));
        }

        // Entry 114 appears only for standard items that are not upgradable.
        if (item.isStandard() && !item.isUpgradable()) {
            actionVector.addElement(Strings.get(114));
        }

        if (item.variant > 19) {
            actionVector.addElement(Strings.get(980));
            if (!item.isRepairable() || item.slot <= 1) {
                actionVector.addElement(Strings.get(52));
            } else {
                actionVector.addElement(Strings.get(152));
                actionVector.addElement(Strings.get(153));
            }
        }

        String[] result = new String[actionVector.size()];
        actionVector.copyInto(result);
        return result;
    }

    /**
     * Collects bag items in ids 20..49 whose category is one of slotsOfKind(slot) and that the
     * hero can use, in bag order; labels take the same form as the name row for special items.
     */
    private ChoiceList buildItemList(short slot) {
        if (slot < 0 || slot > 19) {
            return null;
        }

        ItemBag bag = Game.getSceneData();
        if (bag == null) {
            return null;
        }
        Vector items = new Vector();
        Vector labels = new Vector();
        short[] validSlots = ItemBag.slotsOfKind(slot);
        for (short i = 20; i <= 49; i++) {
            Equipment item = bag.getItemSlot(i);
            if (item != null) {
                for (int k = 0; k < validSlots.length; k++) {
                    if (validSlots[k] == item.category && Equipment.canUseWith(this.hero, item, null)) {
                        items.addElement(item);
                        labels.addElement(new StringBuffer().append(item.name).append(" ").append(item.requiredStrength).append(Strings.get(242)).toString());
                        break;
                    }
                }
            }
        }
        // No match: slot 18 reports event 27 to the listener, other slots show a popup naming the
        // slot in 0xff0000. Both return null, so no dialog opens.
        if (items.size() == 0) {
            String msg = new StringBuffer().append(Strings.get(1084)).append(TextUtil.colorize(ItemBag.slotName(slot), 0xff0000)).toString();
            if (slot == 18) {
                notifyListener(27);
                return null;
            } else {
                popup = TextBox.create(null, msg, false);
                popup.kind = (short) 15;
                popup.setOffset((byte) 0, (byte) 1);
                return null;
            }
        }
        // itemArray follows the labels' order, so the selected row's data is its Equipment, which
        // currentSlotId reads as the chosen variant.
        Equipment[] itemArray = new Equipment[items.size()];
        String[] labelArray = new String[items.size()];
        items.copyInto(itemArray);

        labels.copyInto(labelArray);
        ChoiceList dialog = new ChoiceList(labelArray);
        dialog.setColorScheme();
        dialog.kind = (short) itemDialogType;
        dialog.setItemData(itemArray);
        return dialog;
    }

    /**
     * Puts grid focus on column 5, row 1 (slot 13) and leaves menu mode.
     */
    public final void moveCursorToEnd() {
        gridRow = 5;
        gridCol = 1;
        inMenuMode = false;
    }
}
