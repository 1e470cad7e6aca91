/*
 * Draws the game's screens on MIDP Graphics: the tile world and its actors, the battle header,
 * player status bars, loading screens, framed panels, meters and a small fixed-width bitmap font.
 * loadCommonImages fills the static image fields from one resource bundle and should run before
 * drawing, because many methods return early or skip parts while those fields are null. drawWorld
 * gets the active TileMap and entities from Game and sorts the visible actors into per-row Vectors
 * in actorBuckets. It then has the map paint and draws HUD layers on top. Screen size, the blink
 * phase and the shared scroll counter are static state changed by setScreenSize, tickBlink and the
 * text-fitting methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

    public static Image cornerImage = null;
    /**
     * Four 16-pixel frame tiles from bundle entries 2 to 5. Entry 0 gives the corners, 1 the
     * horizontal edges and 2 the vertical edges of drawFramedPanel, and 3 the corner pieces
     * drawPanelEdges adds; mirrored copies come from drawRegion transforms.
     */
    private static Image[] frameTiles = null;
    public static Image arrowTips = null;
    public static Image selectImage = null;
    public static Image focusImage = null;
    private static Image markerImage = null;
    /**
     * Icons drawn to the left of the three status bars in drawPlayerStatus, one per bar, loaded
     * from consecutive bundle entries.
     */
    public static Image[] barIcons;
    private static Image comboBar = null;
    public static Image pointerImage = null;
    public static Image cursorImage = null;
    public static Image gaugeImage = null;
    /**
     * Icons before the three slots of drawThreeStatBars, used in the order 1, 0, 2 from left to
     * right; while null, drawStatBox and drawThreeStatBars stop after painting their background.
     */
    public static Image[] gaugeParts = null;
    /**
     * Three slots, but loadCommonImages fills only indexes 0 and 1, so entry 2 stays null;
     * drawActor checks the chosen entry for null before drawing it.
     */
    public static Image[] rankIcons = null;
    private static Image[] rankLabels = null;
    public static Image[] sideIcons = null;
    private static Image nameplate = null;
    private static Image sideBadge = null;
    private static Image[] statusIcons = null;
    private static Image[] actionIcons = null;
    /**
     * Sheet of 12 by 12 pixel cells read by drawNumber, ten cells per row; loadSpriteSheets
     * returns it directly once it is set.
     */
    public static Image[] numberGlyphs = null;
    public static Image slotImage = null;
    /**
     * Default width used until slotImage loads; loadCommonImages replaces it with the image's
     * width when that entry decodes.
     */
    public static int slotWidth = 20;
    public static Image[] menuIcons;
    public static Image iconHelp;
    public static Image iconInfo;
    public static Image iconClose;
    public static Image iconTool;
    /**
     * Camera target and the reference point for every tile-distance test in drawWorld and
     * drawActor; those tests read its column and row without a null check.
     */
    public static Unit playerActor = null;
    /**
     * One Vector of actors per map row, indexed by row minus the view's minRow; drawWorld
     * allocates it when null and only empties the Vectors on later frames, so invalidate must null
     * it when the map bounds change.
     */
    public static Vector[] actorBuckets = null;
    public static Image backdrop = null;
    /**
     * Counts down from 12 after startFlash; drawActor turns it into step = 12 - flashTimer, which
     * picks the beam size and the colors of the text over the local player.
     */
    private static int flashTimer = 0;
    /**
     * Vertical strip of digit cells, digitRows tall; drawDigits shows one cell by clipping and
     * shifting this image.
     */
    public static Image digitSheet = null;
    private static Image headerBar = null;
    public static int headerHeight;
    public static int digitWidth = 18;
    public static int digitHeight = 8;
    /**
     * Number of cells stacked in digitSheet; loadCommonImages divides the sheet height by it to
     * get digitHeight.
     */
    private static int digitRows = 7;
    /**
     * Gap between the digits and the bottom screen edge in drawSideGauges; hudMargin is their
     * horizontal inset from either side.
     */
    private static byte hudPadding = 2;
    public static byte hudMargin = 8;
    public static byte hudGap = 5;
    private static Image[] fontGlyphs = null;
    /**
     * One entry per bitmap font index 0 to 2; every glyph of a font has the same width, so a
     * string's width is that width times its character count.
     */
    private static byte[] glyphWidths = {5, 11, 11};
    private static byte[] glyphHeights = {7, 14, 14};
    /**
     * Maps each character from '*' to ':' (c - '*' gives the column) to a cell in that font's
     * strip; -1 means the character is drawn with the system font instead.
     */
    private static final byte[][] glyphIndex = {
            {-1, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1},
            {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1},
            {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}
    };

    /**
     * Offset of the moving blocks in drawLoadingBar, advanced by 2 per call and wrapped back to 0
     * at 110, the bar's width.
     */
    private static byte barScroll;
    public static SpriteAnimation overlaySprite = null;
    public static Image flagImage = null;
    /**
     * Defaults until setScreenSize runs; nearly every clip reset in this class restores the full
     * rectangle of these two values.
     */
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    /**
     * Screen size capped at 240 by 320; setScreenSize derives tilesAcross and tilesDown from it.
     */
    private static short layoutWidth = 240;
    private static short layoutHeight = 320;
    /**
     * Computed once from the defaults here and recomputed by setScreenSize.
     */
    public static short centerX = (short) (GameRenderer.screenWidth >> 1);
    public static short centerY = (short) (GameRenderer.screenHeight >> 1);
    private static byte tilesAcross = (byte) (GameRenderer.layoutWidth / 24 + 1);
    private static byte tilesDown = (byte) (GameRenderer.layoutHeight / 24 + 1);

    /**
     * Toggles between 0 and 1 every sixth tickBlink call; icons drawn only while it is 0 blink,
     * and markers subtract it from their y so they bob by one pixel.
     */
    public static int bobPhase = 0;
    private static byte blinkTick;
    public static boolean hudVisible = false;
    /**
     * Shared by every text that scrolls in drawFittedTextAligned and drawFittedItem, so two long
     * labels on screen advance one counter together.
     */
    public static byte scrollTick = 0;
    // Minimap style read by TileMap.drawMinimap: 0 draws small filled dots, any other value larger
    // outlined marks; nothing in the code base changes it
    public static int displayMode = 0;

    /**
     * Picks a 9 by 9 cell from the backdrop strip, where each tileId owns two adjacent cells
     * chosen by parity, and draws it bottom-centered (anchor 33 is BOTTOM|HCENTER) on destX,
     * destY. Example: tileId 3, parity 1 gives srcX = 9 * 7 = 63.
     */
    public static void drawTile(Graphics g, int tileId, int parity, int destX, int destY) {
        if (backdrop == null) {
            return;
        }
        int srcX = 9 * (tileId * 2 + parity);
        drawImageRegion(g, backdrop, srcX, 0, 9, 9, 0, destX, destY, 33);
    }

    /**
     * Reads the bundle and decodes its entries in a fixed order into the static image fields,
     * pulling arrowTips, the rank labels and comboBar from separate PNG resources. Entries 0 and 1
     * must be present, since their widths and heights are read at once. If the bundle can't be
     * read, every field keeps its old value.
     */
    public static void loadCommonImages() {
        String resourcePath = "/common/p3";
        byte[][] blobs;
        if ((blobs = readBundle(resourcePath)) == null) {
            return;
        }
        int index = 0;
        // The increments keep index one past each explicitly numbered entry, so after blobs[9] it
        // reaches 10 and the loops below continue from entry 10.
        index++;
        digitSheet = decodeImage(blobs[0]);
        digitWidth = digitSheet.getWidth();
        digitHeight = digitSheet.getHeight() / digitRows;
        index++;
        headerBar = decodeImage(blobs[1]);
        headerHeight = headerBar.getHeight();
        frameTiles = new Image[4];
        for (int i = 0; i < 4; i++) {
            frameTiles[i] = decodeImage(blobs[index++]);
        }
        index++;
        selectImage = decodeImage(blobs[6]);
        index++;
        focusImage = decodeImage(blobs[7]);
        index++;
        decodeImage(blobs[8]);
        index++;
        markerImage = decodeImage(blobs[9]);
        arrowTips = loadImageResource("/common/arrowTips.png");
        fontGlyphs = new Image[3];
        for (int i = 0; i < fontGlyphs.length; i++) {
            fontGlyphs[i] = decodeImage(blobs[index++]);
        }
        barIcons = new Image[3];
        barIcons[0] = decodeImage(blobs[index++]);
        barIcons[1] = decodeImage(blobs[index++]);
        barIcons[2] = decodeImage(blobs[index++]);
        pointerImage = decodeImage(blobs[index++]);
        cursorImage = decodeImage(blobs[index++]);
        gaugeImage = decodeImage(blobs[index++]);
        gaugeParts = new Image[3];
        for (int i = 0; i < gaugeParts.length; i++) {
            gaugeParts[i] = decodeImage(blobs[index++]);
        }
        rankIcons = new Image[3];
        rankLabels = new Image[3];
        // Only two rank icons and labels are loaded; each label comes from its own file,
        // /common/n0.png and /common/n1.png.
        for (int i = 0; i < 2; i++) {
            rankIcons[i] = decodeImage(blobs[index++]);
            rankLabels[i] = loadImageResource(new StringBuffer().append("/common/n").append(i).append(".png").toString());
        }
        sideIcons = new Image[3];
        for (int i = 0; i < 2; i++) {
            sideIcons[i] = decodeImage(blobs[index++]);
        }
        statusIcons = new Image[4];
        for (int i = 0; i < 4; i++) {
            statusIcons[i] = decodeImage(blobs[index++]);
        }
        nameplate = decodeImage(blobs[index++]);
        slotImage = decodeImage(blobs[index++]);
        if (slotImage != null) {
            slotWidth = slotImage.getWidth();
        }
        sideBadge = decodeImage(blobs[index++]);
        menuIcons = new Image[6];
        for (int i = 0; i < 6; i++) {
            // Slot 2 of menuIcons is left null and does not consume a bundle entry, so the five
            // icons come from five consecutive entries.
            if (i != 2) {
                menuIcons[i] = decodeImage(blobs[index++]);
            }
        }
        iconTool = decodeImage(blobs[index++]);
        iconInfo = decodeImage(blobs[index++]);
        iconClose = decodeImage(blobs[index++]);
        iconHelp = decodeImage(blobs[index++]);
        actionIcons = new Image[5];
        for (int i = 0; i < 5; i++) {
            actionIcons[i] = decodeImage(blobs[index++]);
        }
        comboBar = loadImageResource("/common/ns.png");
    }

    /**
     * Bundle format: one signed byte with the entry count, then for each entry a signed 2-byte
     * length followed by that many bytes. A length of zero or less leaves that entry null and
     * reads nothing. Any exception, including a missing resource or a truncated stream, makes the
     * whole read return null.
     */
    private static byte[][] readBundle(String path) {
        try {
            // The resource is looked up through the String class, so the path is taken as an
            // absolute classpath path.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            // A count above 127 reads as negative and the array allocation throws, which the catch
            // below turns into null.
            byte count = stream.readByte();
            byte[][] blobs = new byte[count][];
            for (int i = 0; i < count; i++) {
                short len;
                if ((len = stream.readShort()) > 0) {
                    blobs[i] = new byte[len];
                    stream.readFully(blobs[i]);
                }
            }
            stream.close();
            return blobs;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Empties every row Vector but keeps the array, so the same buckets are reused frame to frame;
     * does nothing before the first drawWorld.
     */
    public static void clearActorBuckets() {
        if (actorBuckets == null) {
            return;
        }
        int rows = actorBuckets.length;
        for (int i = 0; i < rows; i++) {
            actorBuckets[i].removeAllElements();
        }
    }

    /**
     * Drops the row buckets so the next drawWorld builds them again for the current map (Game
     * calls it after a sync that set needsRefresh; the body is inferred from drawWorld).
     */
    public static void invalidate() {
        actorBuckets = null;
    }

    /**
     * Clears the screen, then, with an active zone, updates the camera on playerActor, rebuilds
     * the row buckets from the entity list, paints the map and minimap, and draws the battle
     * header, player status and the right-hand action icons. Nothing beyond the black fill is
     * drawn when Game.activeZone is null.
     */
    public static void drawWorld(Graphics g) {
        int chestCount = 0;
        clearToBlack(g);
        TileMap map;
        if ((map = Game.activeZone) == null) {
            return;
        }
        map.updateCamera(playerActor);
        int minCol = map.minCol;
        int maxCol = map.maxCol;
        int minRow = map.minRow;
        int maxRow = map.maxRow;
        // Rows allocated are the larger of the map's row span and the rows that fit on screen
        // (screenHeight / 24), plus 4. Example: a 320 pixel screen gives 13 view rows; with minRow
        // 5 and maxRow 12 the span is 7, so 13 + 4 = 17 buckets are made.
        if (actorBuckets == null) {
            int viewRows = screenHeight / 24;
            int rows = maxRow - minRow;
            if (rows < viewRows) {
                rows = viewRows;
            }
            // The extra rows cover actors accepted on row maxRow + 1, whose index is maxRow -
            // minRow + 1.
            rows += 4;
            actorBuckets = new Vector[rows];
            for (int i = 0; i < rows; i++) {
                actorBuckets[i] = new Vector();
            }
        }
        // Needed on every frame because the buckets survive between frames and would otherwise
        // collect the same actors again.
        clearActorBuckets();
        boolean inBattle = Game.isInBattle();
        boolean debugView = Game.inFight || inBattle || Game.hasDuel;
        Enumeration e = Game.getEntityEnumeration();
        while (e.hasMoreElements()) {
            Unit actor = (Unit) e.nextElement();
            if (debugView) {
                Game.selectNextTarget(actor);
            }
            // Runs for every entity, including the ones skipped below as out of view, because it
            // comes before the bounds test.
            actor.clearMode();
            // Actors one row below maxRow are still kept so figures standing just under the view
            // can still be drawn into it.
            if (actor.column < minCol || actor.column > maxCol || actor.row < minRow || actor.row > maxRow + 1) {
                continue;
            }
            if (actor != playerActor) {
                // Kind-2 actors without the same parent as the player are limited: at most 20 are
                // bucketed per frame, none while flag 1024 is set or mapMode is 3, and unless flag
                // 128 is set only those within a tile radius of the player are kept.
                if (actor.kind == 2 && !Unit.sameParent(playerActor, actor)) {
                    if (chestCount >= 20) {
                        continue;
                    }
                    if (Game.hasFlag(1024) || Game.mapMode == 3) {
                        continue;
                    }
                    if (!Game.hasFlag(128) && Game.mapMode != 3) {
                        int threshold = 3;
                        if (Game.hasFlag(256) || Game.mapMode == 1) {
                            threshold = 6;
                        }
                        // Example: threshold 3 with the player at column 10 and the actor at
                        // column 14 gives a distance of 4 and the actor is skipped; flag 256 or
                        // mapMode 1 widens the radius to 6.
                        if (Math.abs(playerActor.column - actor.column) > threshold
                                || Math.abs(playerActor.row - actor.row) > threshold) {
                            continue;
                        }
                    }
                    chestCount++;
                }
                actorBuckets[actor.row - minRow].addElement(actor);
                Unit partner;
                // A partner goes into its own row's bucket, with the same bounds test as its
                // owner, unless Game.partnersHidden is true.
                if (actor.hasPartner() && !Game.partnersHidden()
                        && (partner = actor.partner).column >= minCol
                        && partner.column <= maxCol
                        && partner.row >= minRow
                        && partner.row <= maxRow + 1) {
                    actorBuckets[partner.row - minRow].addElement(partner);
                }
                continue;
            }
            // The player actor itself is never added to a bucket here; only its partner is, under
            // the same conditions as for other actors.
            Unit partner;
            if (actor.hasPartner() && !Game.partnersHidden()
                    && (partner = actor.partner).column >= minCol
                    && partner.column <= maxCol
                    && partner.row >= minRow
                    && partner.row <= maxRow + 1) {
                actorBuckets[partner.row - minRow].addElement(partner);
            }
        }
        map.paint(g, false);
        // Flag 16 hides the minimap, and in battle it also lets the header below use the full
        // width instead of giving up 50 pixels.
        if (!Game.hasFlag(16)) {
            map.drawMinimap(g, inBattle);
        }
        if (inBattle) {
            // The header has a centered remaining-ticks counter in the large glyph font with a
            // meter on each side. Example on a 240 pixel screen with the minimap: width 188,
            // roundLabelW 24, halfLen 82, centerX 95; the left meter spans x 2 to 82 and the right
            // meter x 108 to 188. The local centerX shadows the field.
            Graphics gf = g;
            int h = glyphHeight(1);
            int width = screenWidth - 2;
            if (!Game.hasFlag(16)) {
                width -= 50;
            }
            int roundLabelW = glyphSpan(1, 2) + 2;
            int halfLen = width - roundLabelW >> 1;
            int centerX = (width >> 1) + 1;
            int baseY = 2 + (h >> 1);
            String roundText = new StringBuffer().append("").append(Game.getRemainingTicks()).toString();
            drawGlyphString(gf, roundText, centerX, baseY, 1, 3);
            int hpX = centerX - (roundLabelW >> 1);
            int hpY = baseY;
            int barW = halfLen - 2;
            // The left meter shows 1000 - selectedItem with its colors swapped, so it fills from
            // the opposite end toward the center.
            drawMeter(gf, hpX - halfLen + 1, hpY - 5, barW, 10, 16777215, 13959425, 16768079, 1000 - Game.selectedItem, 1000);
            String label = Strings.get(776);
            // The side label gets the Strings 777 suffix when the local player's tag matches
            // keepAliveCount; the right side does the same with counter2.
            if (Game.localPlayer.tag == Game.keepAliveCount) {
                label = new StringBuffer().append(label).append(Strings.get(777)).toString();
            }
            // Each label is drawn twice, one pixel lower in the first color and then in place,
            // which gives it a drop shadow.
            gf.setColor(7211829);
            gf.drawString(label, hpX - halfLen, baseY + 1 + 5, 0);
            gf.setColor(16776542);
            gf.drawString(label, hpX - halfLen, baseY + 5, 0);
            hpX = centerX + (roundLabelW >> 1);
            hpY = baseY;
            barW = halfLen - 2;
            drawMeter(gf, hpX + 1, hpY - 5, barW, 10, 16777215, 16768079, 13959425, Game.bonusY, 1000);
            label = Strings.get(775);
            if (Game.localPlayer.tag == Game.counter2) {
                label = new StringBuffer().append(label).append(Strings.get(777)).toString();
            }
            gf.setColor(7211829);
            // Anchor 24 is TOP|RIGHT, so the right label ends where the right meter ends.
            gf.drawString(label, centerX + (roundLabelW >> 1) + halfLen, baseY + 1 + 5, 24);
            gf.setColor(9632255);
            gf.drawString(label, centerX + (roundLabelW >> 1) + halfLen, baseY + 5, 24);
        }
        if (Game.hasFlag(1)) {
            drawPlayerStatus(g, Game.localPlayer, false, false);
        }
        // Status icons stack down the right screen edge at 11 pixel steps; the first three show
        // only while bobPhase is 0, so they blink with tickBlink.
        int x = screenWidth;
        if (actionIcons != null) {
            Graphics gf = g;
            Hero h = Game.localPlayer;
            if (h != null) {
                if (h.attributes == null) {
                    // A local player with no attributes ends drawWorld here, so none of the icons
                    // are drawn.
                    return;
                }
                int y = 44 + Strings.lineHeight + 2;
                if (Strings.hasUnread() && bobPhase == 0) {
                    gf.drawImage(actionIcons[4], x, y, 24);
                }
                if ((Game.fontId & 2) != 0 && bobPhase == 0) {
                    gf.drawImage(actionIcons[1], x, y + 11, 24);
                }
                if (Game.noticePending && bobPhase == 0) {
                    gf.drawImage(actionIcons[0], x, y + 22, 24);
                }
                if (h.isSpecialRanged()) {
                    gf.drawImage(actionIcons[2], x, y + 33, 24);
                }
                // The fourth icon shows when either the weapon or the armor slot holds the value
                // 81.
                if ((h.weaponSlot == 81 ? 1 : h.armorSlot == 81 ? 1 : 0) != 0) {
                    gf.drawImage(actionIcons[3], x, y + 44, 24);
                }
            }
        }
    }

    /**
     * Builds a TextBox from the message and makes it Game's active dialog; a negative x or y keeps
     * the position TextBox.create gave it.
     */
    public static void openDialog(String message, int x, int y, int boxW, int boxH) {
        Game.activeDialog = TextBox.create(boxW, boxH, null, message, -1, true, 3);
        if (x >= 0) {
            ((TextBox) Game.activeDialog).x = x;
        }
        if (y >= 0) {
            ((TextBox) Game.activeDialog).y = y;
        }
    }

    /**
     * Passes centerX and centerY as the box width and height, so the dialog is half the screen in
     * each direction.
     */
    public static void openDialogAtCenter(String message, int x, int y) {
        openDialog(message, x, y, centerX, centerY);
    }

    /**
     * Draws one actor at its map position with the camera offset: the sprite, the flash effect on
     * the local player's type, mission markers and panels, name labels that depend on distance,
     * and status icons. The actor's feet sit on the bottom center of its 24 pixel tile, which is
     * why 12 and 24 are added before anchoring at BOTTOM|HCENTER.
     */
    public static void drawActor(Graphics g, Unit actor) {
        int cameraX = TileMap.offsetX;
        int cameraY = TileMap.offsetY;
        int screenX = actor.pixelX + 12 + cameraX;
        int screenY = actor.pixelY + 24 + cameraY;
        // Size-2 actors are shown only as the marker image, with no labels or icons.
        if (actor.getSize() == 2) {
            if (markerImage != null) {
                g.drawImage(markerImage, screenX, screenY, 33);
            }
            return;
        }
        boolean onTile = false;
        boolean offTile = false;
        boolean inRange = false;
        boolean outOfRange = false;
        // Missions compute their tile distance to the player: onTile when on the player's own
        // tile, inRange within 2 tiles, or within 1 when category is above 0. For other actors all
        // four flags stay false.
        if (actor instanceof Mission) {
            int dx = Math.abs(playerActor.column - actor.column);
            int dy = Math.abs(playerActor.row - actor.row);
            onTile = dx < 1 && dy < 1;
            offTile = !onTile;
            int range = 2;
            if (((Mission) actor).category > 0) {
                range = 1;
            }
            inRange = dx <= range && dy <= range;
            outOfRange = !inRange;
        }
        if (actor.sprite != null) {
            if (!actor.sprite.isVisible()) {
                return;
            }
            // Three cases hide the sprite: it reports itself not visible, it is a disabled kind-4
            // actor, or the local player is active and the actor has the same typeId as the local
            // player's partner.
            if (!actor.enabled && actor.kind == 4) {
                return;
            }
            if (Game.localPlayer.isActive()
                    && Game.localPlayer.partner != null
                    && actor.typeId == Game.localPlayer.partner.typeId) {
                return;
            }
            actor.sprite.advanceFrame();
            if (actor.typeId == Game.localPlayer.typeId) {
                if (flashTimer != 0) {
                    // The timer only drops while blinkTick is even, and each draw of a matching
                    // actor in that tick drops it again, so the effect lasts a number of frames
                    // rather than ticks.
                    if (blinkTick % 2 == 0) {
                        flashTimer--;
                    }
                    int arcW = 0;
                    int arcH = 0;
                    int step;
                    // Step goes from 1 to 12 as the timer drops. Steps 4 to 7 draw a wide oval
                    // alternating between two colors, steps 8 to 11 narrow it, and steps 1 and 3
                    // set width 0 so nothing is drawn.
                    if ((step = 12 - flashTimer) == 4 || step == 6) {
                        g.setColor(12779007);
                        arcW = 40;
                        arcH = 24;
                    }
                    if (step == 5 || step == 7) {
                        g.setColor(16777215);
                        arcW = 40;
                        arcH = 24;
                    }
                    if (step == 8) {
                        g.setColor(6737151);
                        arcW = 32;
                        arcH = 16;
                    }
                    if (step == 9) {
                        g.setColor(6737151);
                        arcW = 16;
                        arcH = 8;
                    }
                    if (step == 10) {
                        g.setColor(6724095);
                        arcW = 10;
                    }
                    if (step == 11) {
                        g.setColor(6697983);
                        arcW = 2;
                    }
                    // The oval sits on the actor's feet and the rectangle runs from the top of the
                    // screen down to them, making a vertical beam; at steps 10 and 11 the oval
                    // height is 0 and only the beam shows.
                    g.fillArc(screenX - (arcW >> 1), screenY - (arcH >> 1), arcW, arcH, 0, 360);
                    g.fillRect(screenX - (arcW >> 1), 0, arcW, screenY);
                    if (step == 2) {
                        g.setColor(16777215);
                        g.fillArc(screenX - 20, screenY - 36 - 18, 40, 36, 0, 360);
                    }
                }
            }
            // The hover sprite is loaded once and shared by all active actors; it is drawn 40
            // pixels to the left when the actor's sprite is highlighted and 40 to the right
            // otherwise, with the same highlight state.
            if (actor.isActive()) {
                if (Unit.hoverSprite == null) {
                    Unit.hoverSprite = SpriteAnimation.loadSpriteFromResource("/ani/spr/", "npc_9021.spr", new Hero());
                }
                Unit.hoverSprite.setHighlighted(actor.sprite.isHighlighted());
                Unit.hoverSprite.draw(g, screenX + (actor.sprite.isHighlighted() ? -40 : 40), screenY);
                Unit.hoverSprite.advanceFrame();
            }
            actor.sprite.draw(g, screenX, screenY);
            drawStatusIcon(g, screenX, screenY, actor);
            if (actor.typeId == Game.localPlayer.typeId) {
                // While the flash runs, text 559 rises 2 pixels per step above the local player,
                // its outline and fill colors chosen by step.
                String msg = Strings.get(559);
                if (flashTimer != 0) {
                    int step = 12 - flashTimer;
                    int outlineColor = 16777215;
                    int fillColor = 0;
                    if (step == 1 || step == 3 || step == 5 || step == 7) {
                        fillColor = 16757760;
                    } else if (step == 2 || step == 4 || step == 6) {
                        fillColor = 16739328;
                    } else if (step == 8) {
                        fillColor = 13343485;
                    } else if (step == 9) {
                        outlineColor = 9108479;
                        fillColor = 6654463;
                    } else if (step == 10) {
                        outlineColor = 6999807;
                        fillColor = 6395903;
                    } else if (step == 11) {
                        fillColor = 13408767;
                    }
                    drawOutlinedText(g, outlineColor, fillColor, msg, screenX, screenY - 40 - (step << 1), 17);
                }
            }
            if (actor instanceof Mission) {
                Mission quest = (Mission) actor;
                if (offTile) {
                    // computeProgress picks the rank icon, so it must return 0 to 2; index 2 is
                    // null and draws nothing.
                    int rankIndex = quest.computeProgress();
                    Image rank;
                    if ((rank = rankIcons[rankIndex]) != null) {
                        // The marker rises 8 pixels higher unless flag 64 is set, and bobPhase
                        // moves it up one more pixel on alternate blink phases.
                        int bob = 0 - bobPhase - (Game.hasFlag(64) ? 0 : 8);
                        int rankX = screenX;
                        int rankY = screenY + bob - 40;
                        // On special maps the rank label is drawn centered and the icon moves left
                        // by half of both widths. Example: a 30 pixel label and a 10 pixel icon
                        // move the icon 20 pixels left, so it ends just past the label's left
                        // edge.
                        if (Game.activeZone != null && rankLabels != null && Game.isSpecialItemId(Game.activeZone.mapId)) {
                            g.drawImage(rankLabels[rankIndex], rankX, rankY, 33);
                            rankX -= (rankLabels[rankIndex].getWidth() + rank.getWidth()) / 2;
                        }
                        g.drawImage(rank, rankX, rankY, 33);
                    }
                }
                // A standing mission's panel is centered above the actor with a 12 pixel gap over
                // the 40 pixel sprite height; its anchor point is set just below the box's bottom
                // center before it paints.
                if (onTile && quest.panel != null) {
                    ((TextBox) quest.panel).x = screenX - (((TextBox) quest.panel).width >> 1);
                    ((TextBox) quest.panel).y = screenY - ((TextBox) quest.panel).height - 40 - 12;
                    quest.panel.anchorX = ((TextBox) quest.panel).x + ((TextBox) quest.panel).width / 2;
                    quest.panel.anchorY = ((TextBox) quest.panel).y + ((TextBox) quest.panel).height + 4;
                    quest.panel.paint(g, 0, 0);
                }
            }
            // A null title is replaced with "--" on the actor itself, so it stays set after this
            // call.
            if (actor.title == null) {
                actor.title = "--";
            }
            // Kind-2 names show within 3 tiles and never for the local player or while flag 64 is
            // set; the text sits higher when the sprite has an attachment.
            if (actor.kind == 2) {
                if (!Game.hasFlag(64) && actor != Game.localPlayer) {
                    int textY = actor.pixelY + cameraY;
                    if (actor.sprite.hasAttachment()) {
                        textY -= 22;
                    } else {
                        textY -= 10;
                    }
                    if (Math.abs(playerActor.column - actor.column) <= 3
                            && Math.abs(playerActor.row - actor.row) <= 3) {
                        // Flag 8388608 draws a single plain string instead of the five-pass
                        // outlined text.
                        if (Game.hasFlag(8388608)) {
                            g.setColor(4921903);
                            g.drawString(actor.title, screenX, textY, 33);
                        } else {
                            drawOutlinedText(g, 4921903, 14661055, actor.title, screenX, textY, 33);
                        }
                        // A positive tag adds the note one line higher: one color when it matches
                        // the local player's tag, another outside fights, and a third during a
                        // battle, fight or duel.
                        if (actor.tag > 0) {
                            if (actor.tag == Game.localPlayer.tag) {
                                g.setColor(16777215);
                            } else if (!Game.isInBattle()
                                    && !Game.inFight
                                    && !Game.hasDuel) {
                                g.setColor(65535);
                            } else {
                                g.setColor(16711680);
                            }
                            textY -= Strings.lineHeight - 6;
                            g.drawString(actor.note, screenX, textY, 33);
                        }
                        // A non-empty description goes one further line up, above the tag line
                        // when there is one.
                        if (actor.description != null && !"".equals(actor.description)) {
                            int descY = textY - (Strings.lineHeight - 6);
                            drawOutlinedText(g, 16737038, 16777215, actor.description, screenX, descY, 33);
                        }
                    }
                }
            } else if (actor.kind == 4) {
                // Kind-4 names show within 2 tiles; actors whose low byte reads 8 draw their label
                // 20 pixels lower, at their own top edge.
                if (!Game.hasFlag(64)) {
                    int textY = actor.pixelY - 20 + cameraY;
                    if (actor.getLowByteA() == 8) {
                        textY = actor.pixelY + cameraY;
                    }
                    if (Math.abs(playerActor.column - actor.column) <= 2
                            && Math.abs(playerActor.row - actor.row) <= 2) {
                        if (Game.hasFlag(8388608)) {
                            g.setColor(4921903);
                            g.drawString(actor.title, screenX, textY, 33);
                        } else {
                            drawOutlinedText(g, 4921903, 14661055, actor.title, screenX, textY, 33);
                        }
                    }
                }
            } else if (inRange) {
                // Only missions can reach this branch, because inRange stays false for other
                // actors; kind 0 gets an outlined name, others a plain one.
                int textY = actor.pixelY - 10 + cameraY;
                if (actor.kind == 0) {
                    drawOutlinedText(g, 1061214, 1293182, actor.title, screenX, textY, 33);
                } else {
                    g.setColor(16711680);
                    g.drawString(actor.title, screenX, textY, 33);
                }
            }
        } else if (actor == Game.localPlayer) {
            // A local player without a sprite is drawn as the marker image, mirrored (mapTransform
            // of 1 gives Sprite.TRANS_MIRROR) when facing is 0.
            if (markerImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int transform = mapTransform(actor.facing == 0 ? (byte) 1 : (byte) 0);
                drawImageRegion(g, markerImage, 0, 0, markerImage.getWidth(), markerImage.getHeight(), transform, screenX, screenY, 33);
            }
            drawStatusIcon(g, screenX, screenY, actor);
        }
        Mission quest;
        // A distant mission with a positive category shows one 19 by 21 cell of comboBar to the
        // upper left of the actor, picked by clipping and shifting the strip. Example: category 3
        // gives srcX 38, so the strip is drawn 38 pixels left of the clip. The caller's clip is
        // restored afterwards.
        if (outOfRange && actor instanceof Mission && (quest = (Mission) actor).category > 0) {
            int bob = 0 - bobPhase - (Game.hasFlag(64) ? 0 : 8);
            int markX = screenX - 24;
            int markY = screenY + bob - 40 - 10;
            byte mark = quest.category;
            if (comboBar != null && (mark > 0 || mark <= 4)) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                int srcX = (mark - 1) * 19;
                g.setClip(markX, markY, 19, 21);
                g.drawImage(comboBar, markX - srcX, markY, 20);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * Picks one status icon from the actor's phase and draws it above the head, about 44 pixels
     * over the feet. Sprites with an attachment lift it 9 more pixels, and the local player 5 more
     * while that sprite is not paused. Phase 3 draws a different icon near the feet instead.
     */
    private static void drawStatusIcon(Graphics g, int screenX, int screenY, Unit actor) {
        if (actor == null) {
            return;
        }
        if (statusIcons == null) {
            return;
        }
        switch (actor.phase) {
            case 0:
                // Phase 0 shows icon 2 for tier-4 actors whose tag equals the low 24 bits of the
                // active map's id, and icon 0 for the local player; any other phase-0 actor gets
                // no icon. It reads Game.activeZone without a null check.
                if (actor.tag > 0
                        && actor.tag == (Game.activeZone.mapId & 0xFFFFFF)
                        && actor.tier == 4) {
                    if (actor.sprite != null && actor.sprite.hasAttachment()) {
                        screenY -= 9;
                    }
                    g.drawImage(statusIcons[2], screenX, screenY - 40 - 4, 33);
                    return;
                }
                if (actor == Game.localPlayer) {
                    if (actor.sprite != null && actor.sprite.hasAttachment()) {
                        screenY -= 9;
                        if (!actor.sprite.isPaused()) {
                            screenY -= 5;
                        }
                    }
                    g.drawImage(statusIcons[0], screenX, screenY - 40 - 4, 33);
                    return;
                }
                break;
            case 1:
            case 2:
            case 5:
                if (actor.sprite != null && actor.sprite.hasAttachment()) {
                    screenY -= 9;
                }
                g.drawImage(statusIcons[1], screenX, screenY - 40 - 4, 33);
                return;
            case 3:
                g.drawImage(statusIcons[3], screenX - 2, screenY - 13, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the flash effect that drawActor plays over the local player's type.
     */
    public static void startFlash() {
        flashTimer = 12;
    }

    /**
     * Returns null instead of throwing when the resource is missing or can't be decoded.
     */
    public static Image loadImageResource(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Afterwards the clip becomes the full screen, not whatever clip the caller had before.
     */
    public static void fillRectClipped(Graphics g, int color, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Resets the clip first so the whole screen is filled even if an earlier call left a smaller
     * clip.
     */
    public static void clearToBlack(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void clearToColor(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shifts x and y by the image size according to Graphics anchor bits (RIGHT 8, HCENTER 1,
     * BOTTOM 32, VCENTER 2), then draws TOP|LEFT. Example: anchor 36 (BOTTOM|LEFT) at y =
     * screenHeight puts the image's bottom edge on the screen's bottom edge.
     */
    public static void drawImageAligned(Graphics g, Image img, int x, int y, int align) {
        if (img == null) {
            return;
        }
        if ((align & 8) != 0) {
            x -= img.getWidth();
        } else if ((align & 1) != 0) {
            x -= img.getWidth() >> 1;
        }
        if ((align & 32) != 0) {
            y -= img.getHeight();
        } else if ((align & 2) != 0) {
            y -= img.getHeight() >> 1;
        }
        g.drawImage(img, x, y, 20);
    }

    /**
     * Turns this game's transform codes into javax.microedition.lcdui.game.Sprite transform
     * constants: 1 gives TRANS_MIRROR, 2 TRANS_MIRROR_ROT180 (a vertical flip), 4 TRANS_ROT180,
     * and unknown codes TRANS_NONE.
     */
    public static int mapTransform(byte transform) {
        switch (transform) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 5;
            case 4:
                return 3;
            case 5:
                return 6;
            case 6:
                return 4;
            case 7:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Takes a game transform code, not a Sprite constant; the code goes through mapTransform
     * before drawRegion is called.
     */
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        drawImageRegion(g, img, 0, 0, w, h, mapTransform((byte) transform), x, y, anchor);
    }

    public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
        if (img == null) {
            return;
        }
        g.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, anchor);
    }

    /**
     * Draws the header bar at the bottom left and a mirrored copy at the bottom right, each with
     * one digit. A negative value hides that side. The digit sits digitHeight + hudPadding above
     * the bottom, inset hudMargin from its edge.
     */
    public static void drawSideGauges(Graphics g, int leftValue, int rightValue) {
        int bottomY = screenHeight;
        int textY = bottomY - digitHeight - hudPadding;
        if (leftValue >= 0) {
            drawImageAligned(g, headerBar, 0, bottomY, 36);
            drawDigits(g, leftValue, 0 + hudMargin, textY);
        }
        if (rightValue >= 0) {
            drawImageTransformed(g, headerBar, screenWidth, bottomY, 40, 1);
            drawDigits(g, rightValue, screenWidth - digitWidth - hudMargin, textY);
        }
    }

    /**
     * Shows the value's cell of digitSheet by clipping to one cell and drawing the sheet value *
     * digitHeight higher. Example: value 3 with digitHeight 8 draws the sheet 24 pixels up. Values
     * at or above digitRows fall past the sheet and show nothing. Afterwards the clip is the full
     * screen.
     */
    public static void drawDigits(Graphics g, int value, int x, int y) {
        if (value < 0) {
            return;
        }
        if (digitSheet == null) {
            return;
        }
        g.setClip(x, y, digitWidth, digitHeight);
        g.drawImage(digitSheet, x, y - value * digitHeight, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Four passes offset one pixel left, right, down and up in the outline color, then the fill on
     * top, give a one pixel outline.
     */
    public static void drawOutlinedText(Graphics g, int outline, int fill, String text, int x, int y, int anchor) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a rounded outer box, a rounded inner box and a fill whose top and height scale offset
     * and value against max over the inner height minus 2. Example: h 52 gives an inner height of
     * 50 and a scale of 48, so value 12 of 48 fills 12 pixels. A zero max throws
     * ArithmeticException.
     */
    public static void drawVerticalGauge(Graphics g, int x, int y, int w, int h, int value, int max, int offset) {
        int totalHeight = h - 2;
        int boxX = x + 1;
        if (totalHeight <= 2) {
            return;
        }
        g.setColor(4522808);
        fillRoundRect(g, boxX - 1, y, w, totalHeight + 2);
        g.setColor(9649714);
        fillRoundRect(g, boxX, y + 1, w - 2, totalHeight);
        int fillTop = (totalHeight - 2) * offset / max;
        int fillHeight = (totalHeight - 2) * value / max;
        // A zero or tiny value still shows a one pixel fill.
        if (fillHeight < 1) {
            fillHeight = 1;
        }
        g.setColor(16177525);
        g.fillRect(boxX + 1, y + 2 + fillTop, w - 4, fillHeight);
    }

    /**
     * Draws a 10 pixel wide track and places the thumb at (first + offset) over total - 1 of the
     * free travel. It returns the thumb's offset from y, or -1 when there is no thumb image or
     * everything fits. Example: height 100, thumb 10, total 10, first + offset 3 gives track 90
     * and thumbY y + 30.
     */
    public static int drawScrollBar(Graphics g, int x, int y, int width, int height, int first, int offset, int visible, int total, Image thumb, int borderColor, int flags) {
        if (thumb == null) {
            return -1;
        }
        if (visible >= total) {
            return -1;
        }
        g.setColor(19539);
        g.fillRect(x, y, 10, height);
        g.setColor(borderColor);
        g.drawRect(x, y, 10, height);
        int track = height - thumb.getHeight();
        int thumbY = y + track * (first + offset) / (total - 1);
        // Positions past the last item, or results past the end of the track, are clamped to the
        // bottom of the track.
        if (first + offset >= total) {
            thumbY = y + track;
        }
        if (thumbY > y + track) {
            thumbY = y + track;
        }
        g.drawImage(thumb, x + 5, thumbY, 17);
        return thumbY - y;
    }

    /**
     * Paints a label and one value bar whose number is drawn in glyph font 0, centered in the bar.
     * Numbers longer than the bar holds (barWidth / 5 characters) lose their last three digits and
     * gain a dot, so 123456 becomes "123."; a zero value is blank unless showZero is set.
     */
    public static void drawStatBox(Graphics g, int color, int x, int y, int width, int height, int value, boolean showZero) {
        g.setColor(color);
        g.fillRect(2, y, width, height);
        int halfWidth = width / 2 - 2;
        int barWidth = halfWidth - 10 - 2;
        int charLimit = barWidth / glyphWidths[0];
        if (gaugeParts == null) {
            return;
        }
        g.setColor(16777215);
        String label = Strings.get(929);
        g.drawString(label, 4, y, 20);
        int labelWidth = Strings.font.stringWidth(label);
        g.setColor(6310728);
        g.fillRect(labelWidth + 2 + 10, y + 3, barWidth, height - 6);
        String valueText = new StringBuffer().append("").append(value).toString();
        if (valueText.length() > charLimit) {
            valueText = new StringBuffer().append(valueText.substring(0, valueText.length() - 3)).append(".").toString();
        }
        if (value == 0 && !showZero) {
            valueText = "";
        }
        drawGlyphString(g, valueText, labelWidth + 2 + 10 + (barWidth >> 1), y + (height >> 1), 0, 3);
    }

    /**
     * Splits the width into three equal slots, each with an icon and a value bar, and outlines the
     * slot matching labelIndex (1 to 3; any other value outlines none). The values appear in
     * reverse order: the left slot shows bar3 and the right slot bar1. Long numbers are cut and
     * zeros hidden as in drawStatBox.
     */
    public static void drawThreeStatBars(Graphics g, int color, int startX, int y, int width, int height, int bar1, int bar2, int bar3, int labelIndex, boolean showZero) {
        g.setColor(color);
        g.fillRect(startX, y, width, height);
        int partWidth = width / 3 - 2;
        int barWidth = partWidth - 10 - 2;
        int charLimit = barWidth / glyphWidths[0];
        if (gaugeParts == null) {
            return;
        }
        // Anchor 6 is VCENTER|LEFT, so each icon is vertically centered on the row.
        g.drawImage(gaugeParts[1], startX + 2, y + (height >> 1), 6);
        g.setColor(6310728);
        g.fillRect(startX + 2 + 10, y + 3, barWidth, height - 6);
        if (labelIndex == 1) {
            g.setColor(15813120);
            g.drawRect(startX + 2 + 10, y + 3, barWidth, height - 6);
        }
        String text1 = new StringBuffer().append("").append(bar3).toString();
        if (text1.length() > charLimit) {
            text1 = new StringBuffer().append(text1.substring(0, text1.length() - 3)).append(".").toString();
        }
        if (bar3 == 0 && !showZero) {
            text1 = "";
        }
        drawGlyphString(g, text1, startX + 2 + 10 + (barWidth >> 1), y + (height >> 1), 0, 3);
        g.drawImage(gaugeParts[0], startX + 2 + partWidth, y + (height >> 1), 6);
        g.setColor(6310728);
        g.fillRect(startX + 4 + partWidth + 10, y + 3, barWidth, height - 6);
        if (labelIndex == 2) {
            g.setColor(15813120);
            g.drawRect(startX + 4 + partWidth + 10, y + 3, barWidth, height - 6);
        }
        String text2 = new StringBuffer().append("").append(bar2).toString();
        if (text2.length() > charLimit) {
            text2 = new StringBuffer().append(text2.substring(0, text2.length() - 3)).append(".").toString();
        }
        if (bar2 == 0 && !showZero) {
            text2 = "";
        }
        drawGlyphString(g, text2, startX + 4 + partWidth + 10 + (barWidth >> 1), y + (height >> 1), 0, 3);
        g.drawImage(gaugeParts[2], startX + 2 + (partWidth << 1), y + (height >> 1), 6);
        g.setColor(6310728);
        g.fillRect(startX + 6 + (partWidth << 1) + 10, y + 3, barWidth, height - 6);
        if (labelIndex == 3) {
            g.setColor(15813120);
            g.drawRect(startX + 6 + (partWidth << 1) + 10, y + 3, barWidth, height - 6);
        }
        String text3 = new StringBuffer().append("").append(bar1).toString();
        if (text3.length() > charLimit) {
            text3 = new StringBuffer().append(text3.substring(0, text3.length() - 3)).append(".").toString();
        }
        if (bar1 == 0 && !showZero) {
            text3 = "";
        }
        drawGlyphString(g, text3, startX + 6 + (partWidth << 1) + 10 + (barWidth >> 1), y + (height >> 1), 0, 3);
    }

    public static void drawThreeStatBarsDefault(Graphics g, int color, int startX, int y, int width, int height, int bar1, int bar2, int bar3, boolean showZero) {
        drawThreeStatBars(g, color, startX, y, width, height, bar1, bar2, bar3, -1, showZero);
    }

    /**
     * Clips to the target box and repeats the image left to right, then row by row, down to one
     * row past the bottom, which the clip trims; the caller's clip is then restored. An image with
     * zero width or height never ends the loop.
     */
    public static void drawTiledImage(Graphics g, int destX, int destY, int maxWidth, int maxHeight, Image img) {
        if (img == null) {
            return;
        }
        if (g == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(destX, destY, maxWidth, maxHeight);
        int iw = img.getWidth();
        int ih = img.getHeight();
        int x = destX;
        int y = destY;
        while (y <= maxHeight + destY) {
            g.drawImage(img, x, y, 0);
            if ((x += iw) >= maxWidth + destX) {
                x = destX;
                y += ih;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Builds four copies of /common/i.png: the original and three copies recolored from the i_1,
     * i_2 and i_3 palette files. The result is not stored in numberGlyphs here, so until that
     * field is set each call reads and decodes all four again.
     */
    public static Image[] loadSpriteSheets() {
        if (numberGlyphs != null) {
            return numberGlyphs;
        }
        byte[] baseData = Strings.readResource("/common/i.png");
        byte[] pl1 = Strings.readResource("/common/i_1.pl");
        byte[] pl2 = Strings.readResource("/common/i_2.pl");
        byte[] pl3 = Strings.readResource("/common/i_3.pl");
        Image[] result = new Image[4];
        result[0] = decodeImage(baseData);
        result[1] = decodeImageWithPalette(baseData, pl1, 1);
        result[2] = decodeImageWithPalette(baseData, pl2, 1);
        result[3] = decodeImageWithPalette(baseData, pl3, 1);
        return result;
    }

    /**
     * An indeterminate progress bar: three 5 by 4 blocks 6 pixels apart slide right by 2 pixels
     * per call and wrap after 110. A clip keeps them inside the bar's inner 106 pixels, and the
     * caller's clip is restored afterwards.
     */
    private static void drawLoadingBar(Graphics g, int centerY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        barScroll = (byte) (barScroll + 2);
        if (barScroll >= 110) {
            barScroll = 0;
        }
        int barX = (screenWidth - 110) >> 1;
        g.setColor(16777215);
        g.fillRect(barX, centerY, 110, 8);
        g.setColor(19539);
        g.fillRect(barX + 1, centerY + 1, 108, 6);
        g.setColor(16763726);
        g.setClip(barX + 2, clipY, 106, clipH);
        int x = barX + 2 + barScroll;
        for (int i = 0; i < 3; i++) {
            g.fillRect(x, centerY + 2, 5, 4);
            x += 6;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Without details, draws only the moving bar near the screen center over whatever is already
     * there. With details, paints a full background, the given TextBox, a bar near the bottom and
     * the message under it. The bar is filled from progress when showBackdrop is set and moving
     * otherwise.
     */
    public static void drawLoadingScreen(Graphics g, int progress, TextBox next, String message, boolean showBackdrop, boolean showDetails) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int barX = (screenWidth - 110) / 2;
        int barY = screenHeight - Strings.lineHeight - 18;
        if (!showDetails) {
            drawLoadingBar(g, centerY - 4);
            return;
        }
        g.setColor(6310728);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (next != null) {
            next.paint(g, 0, 0);
        }
        if (showBackdrop) {
            g.setColor(16777215);
            g.fillRect(barX, barY, 110, 8);
            g.setColor(19539);
            g.fillRect(barX + 1, barY + 1, 108, 6);
            if (progress >= 100) {
                progress = 100;
            }
            // Progress is capped at 100 and scaled to the 106 pixel inner width. Example: 50 gives
            // a fill of 53 pixels.
            int fillWidth = progress * 106 / 100;
            g.setColor(16763726);
            g.fillRect(barX + 2, barY + 2, fillWidth, 4);
        } else {
            drawLoadingBar(g, barY);
        }
        // The overlay sprite, when set, is advanced and drawn centered on top of the bar.
        if (overlaySprite != null) {
            overlaySprite.advanceFrame();
            overlaySprite.draw(g, centerX, barY - 1);
        }
        barY += 13;
        drawOutlinedText(g, 4522808, 16776437, message, centerX, barY, 17);
    }

    /**
     * When replacePalette is nonzero, works on a copy of the PNG bytes, so the caller's array is
     * unchanged. It overwrites the PLTE chunk's data with the palette bytes and then decodes the
     * result. Returns null for null data or a decode failure, and decodes the bytes as given when
     * the flag is 0 or no PLTE chunk is found.
     */
    public static Image decodeImageWithPalette(byte[] data, byte[] palette, int replacePalette) {
        if (data == null) {
            return null;
        }
        try {
            if (replacePalette != 0) {
                byte[] temp = new byte[data.length];
                System.arraycopy(data, 0, temp, 0, data.length);
                data = temp;
                // locate the PLTE chunk of the PNG data
                int plteIndex = -1;
                int i = 8;
                int end = data.length - 8;
                while (i < end) {
                    // The walk starts after the 8-byte PNG signature. Each chunk has a 4-byte
                    // length, a 4-byte type, its data and a 4-byte CRC, hence the step of 12 plus
                    // the length.
                    int chunkLen = Strings.readInt(data, i);
                    if (data[i + 4] == 80
                            && data[i + 5] == 76
                            && data[i + 6] == 84
                            && data[i + 7] == 69) {
                        plteIndex = i;
                        break;
                    }
                    i += 12 + chunkLen;
                }
                if (plteIndex >= 0 && palette != null) {
                    try {
                        int writeStart = plteIndex + 8;
                        int writeLen;
                        // Up to the chunk length plus 4 bytes are written from the chunk data on,
                        // so a palette file covers the color entries followed by the chunk's
                        // 4-byte CRC; a shorter file replaces only its own length.
                        if ((writeLen = Strings.readInt(data, plteIndex) + 4) > palette.length) {
                            writeLen = palette.length;
                        }
                        for (i = 0; i < writeLen; i++) {
                            data[writeStart + i] = palette[i];
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            return decodeImage(data);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Image decodeImageWithPaletteDefault(byte[] data, byte[] palette) {
        return decodeImageWithPalette(data, palette, 1);
    }

    /**
     * Only null is caught here; bytes that are not a valid image make Image.createImage throw
     * IllegalArgumentException to the caller.
     */
    public static Image decodeImage(byte[] data) {
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Picks a 12 by 12 cell from the chosen glyph sheet: the column is value % 10 and the row is
     * value / 10. Example: 37 gives srcX 84 and srcY 36. An out-of-range index or a null sheet
     * draws nothing.
     */
    public static void drawNumber(Graphics g, int value, int index, int x, int y) {
        if (numberGlyphs == null) {
            return;
        }
        if (index >= 0 && index < numberGlyphs.length) {
            Image img;
            if ((img = numberGlyphs[index]) == null) {
                return;
            }
            int srcX = 12 * (value % 10);
            int srcY = 12 * (value / 10);
            g.setClip(x, y, 12, 12);
            g.drawImage(img, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Chooses win or loss for the player: winner must equal result, or for isLeft winner must be
     * 2, and then the label is "右方". A non-win with winner 4 uses text 272 alone. Challenge mode
     * overrides both, counting winner 1 as success. It draws a two-tone band, outlined centered
     * text and thin strips above and below.
     */
    public static void drawResultBanner(Graphics g, byte winner, byte result, boolean isLeft) {
        boolean isPlayerWin = winner == result;
        String unitLabel = Strings.get(270);
        if (isLeft) {
            isPlayerWin = winner == 2;
            unitLabel = "右方";
        }
        String resultText = isPlayerWin
                ? new StringBuffer().append(unitLabel).append(Strings.get(271)).toString()
                : (winner == 4 ? Strings.get(272) : new StringBuffer().append(unitLabel).append(Strings.get(273)).toString());
        int bannerY = centerY - Strings.lineHeight / 2 - 3;
        if (Game.challengeMode) {
            if (winner == 1) {
                isPlayerWin = true;
                resultText = "挑战成功";
            } else {
                isPlayerWin = false;
                resultText = "挑战失败";
            }
        }
        g.setColor(isPlayerWin ? 16763215 : 2533293);
        g.fillRect(0, bannerY, screenWidth, Strings.lineHeight + 6);
        g.setColor(isPlayerWin ? 16774332 : 11067576);
        g.fillRect(0, bannerY + 3, screenWidth, Strings.lineHeight);
        drawOutlinedText(g, isPlayerWin ? 14876729 : 3231101, 16776676, resultText, centerX, bannerY + 3, 17);
        g.setColor(isPlayerWin ? 16750117 : 1536904);
        g.fillRect(0, bannerY - 5, screenWidth, 4);
        g.fillRect(0, bannerY + Strings.lineHeight + 6 + 1, screenWidth, 4);
    }

    /**
     * Draws the status block near the bottom center, or at the origin in compact mode. It shows
     * the nameplate with the flag, a centered level, title and description line (full mode only),
     * and three bars for the hero: two in compact mode, where the first uses flagsExtra. Then
     * comes a partner section with a badge, a level and smaller meters.
     */
    public static void drawPlayerStatus(Graphics g, Hero character, boolean compact, boolean partnerReady) {
        if (character == null) {
            return;
        }
        int statusX = centerX;
        if (character.hasPartner()) {
            // A partner moves the block 18 more pixels left so the partner meters to its right
            // still fit.
            statusX -= 58;
        } else {
            statusX -= 40;
        }
        int statusY = screenHeight - 31;
        if (compact) {
            statusX = 0;
            statusY = 0;
        }
        int baseY = statusY;
        if (nameplate != null) {
            g.drawImage(nameplate, statusX, statusY, 0);
            int flagY = statusY + 7;
            int flagX = statusX + 3;
            if (character.lift == 0) {
                flagY = statusY + 5;
                flagX = statusX + 2;
            }
            if (flagImage != null) {
                drawImageTransformed(g, flagImage, flagX, flagY, 20, 1);
            }
            statusX += nameplate.getWidth() - 10;
            nameplate.getHeight();
        } else {
            statusX += 12;
        }
        if (!compact) {
            String levelText = new StringBuffer().append("Lv").append(character.level).append(" ").toString();
            String title = character.title;
            boolean hasDescription = character.description != null && !"".equals(character.description);
            int levelWidth = Strings.font.stringWidth(levelText);
            int titleWidth = Strings.font.stringWidth(title);
            int descWidth = 0;
            if (hasDescription) {
                descWidth = Strings.font.stringWidth(character.description);
            }
            // Level, title and description are measured together and centered as one run on
            // centerX + 3; anchor 36 (BOTTOM|LEFT) puts their bottom 6 pixels below the block's
            // top.
            int textX = centerX + 3 - (levelWidth + titleWidth + descWidth >> 1);
            drawOutlinedText(g, 1048575, 0, levelText, textX, baseY + 6, 36);
            drawOutlinedText(g, 4987443, 16594483, title, textX + levelWidth, baseY + 6, 36);
            if (hasDescription) {
                drawOutlinedText(g, 16737038, 16777215, character.description, textX + levelWidth + titleWidth, baseY + 6, 36);
            }
        }
        int hp;
        if (compact) {
            hp = character.flagsExtra;
        } else {
            hp = character.getStat((byte) 0);
        }
        int barY = baseY + 6;
        drawExpBar(g, statusX, barY, 35, 5, barIcons[0], 4522808, 16759552, 10826303, hp, character.getStat((byte) 2), false, false);
        // In active type 9 at depth 2 the renderer is marked visible and Game is told the area
        // just right of the first bar.
        if (Game.activeType == 9 && Game.depth == 2) {
            Game.setRendererVisible(true);
            Game.onViewportChanged(statusX + 30, barY + 2, 17, 2);
        }
        barY += 7;
        drawExpBar(g, statusX, barY, 34, 5, barIcons[1], 4522808, 1488895, 4672758, character.getStat((byte) 1), character.getStat((byte) 3), false, false);
        if (!compact) {
            barY += 7;
            drawExpBar(g, statusX, barY, 32, 5, barIcons[2], 4522808, 16775632, 418922, character.getStat((byte) 11), character.getStat((byte) 80), false, false);
        } else {
            barY += 6;
        }
        Hero pal;
        if ((pal = (Hero) character.partner) == null) {
            return;
        }
        int palHp;
        if (compact) {
            palHp = pal.flagsExtra;
            statusX += 12;
        } else {
            // In full mode partnerReady is replaced by the partner's own canUseSkill result and
            // the partner meters start back at the top row; in compact mode the caller's value is
            // kept.
            partnerReady = pal.canUseSkill();
            palHp = pal.getStat((byte) 0);
            barY = baseY + 6;
            statusX += 48;
        }
        if (sideBadge != null) {
            statusX += glyphWidths[0];
            g.drawImage(sideBadge, statusX, barY, 0);
            // The cross blinks with bobPhase in full mode and stays on in compact mode; in compact
            // mode an unready partner also gets no meters.
            if (!partnerReady && (compact || bobPhase == 0)) {
                // red cross over the partner badge
                int crossY = barY + 1;
                int crossX = statusX + 2;
                g.setColor(16711680);
                g.drawLine(crossX, crossY, crossX + 10, crossY + 10);
                g.drawLine(crossX, crossY + 1, crossX + 10, crossY + 10 + 1);
                g.drawLine(crossX, crossY + 10, crossX + 10, crossY);
                g.drawLine(crossX, crossY + 10 + 1, crossX + 10, crossY + 1);
            }
            String palLevel = new StringBuffer().append("").append(pal.level).toString();
            statusX += 14;
            if (compact) {
                if (!partnerReady) {
                    return;
                }
            } else {
                drawGlyphString(g, palLevel, statusX, barY + 12, 0, 24);
            }
            statusX++;
        }
        barY++;
        drawMeter(g, statusX, barY, 20, 4, 4522808, 16759552, 10826303, palHp, pal.getStat((byte) 2));
        barY += 6;
        drawMeter(g, statusX, barY, 20, 4, 4522808, 1488895, 4672758, pal.getStat((byte) 1), pal.getStat((byte) 3));
        if (!compact) {
            barY += 6;
            drawMeter(g, statusX, barY, 20, 4, 4522808, 16775632, 418922, pal.getStat((byte) 11), pal.getStat((byte) 80));
        }
    }

    /**
     * Stores the new size and recenters, then caps the layout size at 240 by 320 and derives the
     * tile counts from it. Example: a 240 pixel layout width gives 240 / 24 = 10, then 11 tiles
     * across.
     */
    public static final void setScreenSize(int w, int h) {
        screenWidth = (short) w;
        screenHeight = (short) h;
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        layoutWidth = 240 < screenWidth ? (short) 240 : screenWidth;
        layoutHeight = 320 < screenHeight ? (short) 320 : screenHeight;
        if ((tilesAcross = (byte) (layoutWidth / 24)) % 24 != 0) {
            tilesAcross = (byte) (tilesAcross + 1);
        }
        if ((tilesDown = (byte) (layoutHeight / 24)) % 24 != 0) {
            tilesDown = (byte) (tilesDown + 1);
        }
    }

    /**
     * Called once per tick; every sixth call flips bobPhase and restarts the count.
     */
    public static void tickBlink() {
        if (++blinkTick == 6) {
            bobPhase = 1 - bobPhase;
            blinkTick = 0;
        }
    }

    public static void drawFittedText(Graphics g, String item, int x, int y, int width, boolean rollOver) {
        drawFittedTextAligned(g, item, x, y, width, rollOver, 1);
    }

    /**
     * Text narrower than the box is drawn bottom-anchored, at the box center when textAlign is 1
     * (HCENTER) or at x otherwise. Wider text either scrolls or is cut to fit before a trailing
     * "...". Afterwards the clip is the full screen.
     */
    public static void drawFittedTextAligned(Graphics g, String item, int x, int y, int width, boolean rollOver, int textAlign) {
        if (item == null) {
            return;
        }
        int textWidth = Strings.font.stringWidth(item);
        int textX;
        if (textWidth < width) {
            textX = x;
            if (textAlign == 1) {
                textX = x + (width >> 1);
            }
            g.drawString(item, textX, y, 32 | textAlign);
            return;
        }
        int clipTop = y - Strings.lineHeight;
        int scrollX;
        if (rollOver) {
            // The scroll offset grows 8 pixels every 5 calls through the shared scrollTick and
            // restarts once it reaches the text width. Example: scrollTick 12 gives 16 pixels; the
            // text starts at the box center and slides left.
            if ((scrollX = (++scrollTick / 5) << 3) >= textWidth) {
                scrollTick = 0;
            }
            g.setClip(x, clipTop, width, Strings.lineHeight);
            g.drawString(item, x + (width >> 1) - scrollX, y, 36);
        } else {
            // The clip stops the text short of the width of "...", which is then drawn in the
            // space left at the right edge.
            scrollX = Strings.font.stringWidth("...");
            g.setClip(x, clipTop, width - scrollX, Strings.lineHeight);
            g.drawString(item, x, y, 36);
            g.setClip(x, clipTop, width, Strings.lineHeight);
            g.drawString("...", x + width - scrollX, y, 36);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same fitting as drawFittedTextAligned for a TextUtil item, except that text which fits is
     * drawn BOTTOM|RIGHT at x and scrolling moves 5 pixels every 5 calls; textAlign is not read.
     */
    public static void drawFittedItem(Graphics g, TextUtil item, int x, int y, int width, boolean rollOver, int textAlign) {
        if (item == null) {
            return;
        }
        int textWidth = Strings.font.stringWidth(item.text);
        if (textWidth < width) {
            item.draw(g, x, y, 40);
            return;
        }
        int clipTop = y - Strings.lineHeight;
        int scrollX;
        if (rollOver) {
            if ((scrollX = (++scrollTick / 5) * 5) >= textWidth) {
                scrollTick = 0;
            }
            g.setClip(x, clipTop, width, Strings.lineHeight);
            item.draw(g, x + (width >> 1) - scrollX, y, 36);
        } else {
            scrollX = Strings.font.stringWidth("...");
            g.setClip(x, clipTop, width - scrollX, Strings.lineHeight);
            item.draw(g, x, y, 36);
            g.setClip(x, clipTop, width, Strings.lineHeight);
            g.drawString("...", x + width - scrollX, y, 36);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paints a background one pixel wider on each side, then splits the inner row into a filled
     * part of width * value / maxValue and an empty part in the other color. A zero maxValue shows
     * the meter full; a positive value that rounds to 0 still fills one pixel. Example: width 20,
     * value 3, max 100 gives 1.
     */
    private static void drawMeter(Graphics g, int x, int y, int width, int height, int bgColor, int filledColor, int emptyColor, int value, int maxValue) {
        g.setColor(bgColor);
        g.fillRect(x - 1, y, width + 2, height);
        int innerHeight = height - 2;
        int innerWidth = 0;
        if (maxValue == 0) {
            innerWidth = width;
        } else {
            innerWidth = width * value / maxValue;
        }
        if (innerWidth <= 0 && value > 0) {
            innerWidth = 1;
        }
        int emptyWidth = width - innerWidth;
        g.setColor(filledColor);
        g.fillRect(x, y + 1, innerWidth, innerHeight);
        g.setColor(emptyColor);
        g.fillRect(x + innerWidth, y + 1, emptyWidth, innerHeight);
    }

    /**
     * Caps value at maxValue so the meter never overflows, draws the icon at x, then a 5 pixel
     * high meter after the icon plus 2 pixels, or at a fixed x + 17 when alignIcon is set. With
     * showValue, a "value/max" text in glyph font 0 follows 5 pixels after the meter.
     */
    public static void drawExpBar(Graphics g, int x, int y, int width, int height, Image icon, int bgColor, int filledColor, int emptyColor, int value, int maxValue, boolean showValue, boolean alignIcon) {
        int iconWidth = 0;
        if (icon != null) {
            iconWidth = icon.getWidth();
        }
        if (value > maxValue) {
            value = maxValue;
        }
        int boxStartX;
        if (alignIcon) {
            boxStartX = x + 12 + 5;
        } else {
            boxStartX = x + iconWidth + 2;
        }
        int labelX = boxStartX + width + 5;
        if (icon != null) {
            g.drawImage(icon, x, y, 20);
        }
        drawMeter(g, boxStartX, y, width, 5, bgColor, filledColor, emptyColor, value, maxValue);
        if (!showValue) {
            return;
        }
        drawGlyphString(g, new StringBuffer().append(value).append("/").append(maxValue).toString(), labelX, y, 0, 20);
    }

    /**
     * Draws a centered preview box, at most 70 wide and 40 high (otherwise 4 less than the area),
     * with a strip along its bottom. It then draws "--" for a null unit, or advances and draws the
     * unit's sprite centered, so calling it every frame animates the sprite.
     */
    public static void drawUnitPreview(Graphics g, int x, int y, int width, int height, Unit unit) {
        int fillColor = 16709814;
        int stripColor = 12225449;
        int boxW = width >= 70 ? 70 : width - 4;
        int boxH = height >= 60 ? 40 : height - 4;
        int halfW = boxW >> 1;
        int halfH = boxH >> 1;
        int midX = x + (width >> 1);
        int midY = y + (height >> 1);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(fillColor);
        g.fillRect(midX - halfW, midY - halfH, boxW, boxH);
        g.setColor(stripColor);
        g.fillRect(midX - halfW, midY + halfH - 10, boxW, 10);
        if (unit == null) {
            g.setColor(4522808);
            g.drawString("--", midX, y + (height + Strings.lineHeight) / 2, 33);
            return;
        }
        if (unit.sprite == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        unit.sprite.advanceFrame();
        unit.sprite.draw(g, midX, midY);
    }

    /**
     * Fills and outlines the slot in colors chosen by selected, then draws text 405 for an empty
     * slot or the unit's sprite 18 pixels below center so it stands inside the box; the sprite is
     * advanced each call.
     */
    public static void drawUnitSlot(Graphics g, Unit unit, int x, int y, int width, int height, boolean selected) {
        int normalFill = 11375212;
        int normalBorder = 8875091;
        int selectedFill = 16709814;
        int selectedBorder = 16764491;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(!selected ? normalFill : selectedFill);
        g.fillRect(x, y, width, height);
        g.setColor(!selected ? normalBorder : selectedBorder);
        g.drawRect(x, y, width, height);
        if (unit == null) {
            g.setColor(4522808);
            g.drawString(Strings.get(405), x + width / 2, y + (height + Strings.lineHeight) / 2, 33);
            return;
        }
        if (unit.sprite == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        unit.sprite.advanceFrame();
        unit.sprite.draw(g, x + width / 2, y + height / 2 + 18);
    }

    /**
     * Picks an image and transform code from kind through case fall-through, applies the same
     * anchor bits as drawImageAligned, and draws through mapTransform. Kinds 0 and 1 default to
     * selectImage, with kind 1 mirrored. With an override image they use codes 5 and 3, which
     * become quarter turns. Kinds 2 and 3 default to focusImage, with kind 3 flipped vertically.
     * Any other kind needs an override image to draw anything.
     */
    public static void drawDirectionTip(Graphics g, int x, int y, int align, int kind, Image overrideImg) {
        Image img = overrideImg;
        int transform = 0;
        switch (kind) {
            case 1:
                transform = 1;
            case 0:
                if (img == null) {
                    img = selectImage;
                } else if (kind == 1) {
                    transform = 3;
                } else {
                    transform = 5;
                }
                break;
            case 3:
                transform = 2;
            case 2:
                if (img == null) {
                    img = focusImage;
                }
                break;
            default:
                break;
        }
        if (img == null) {
            return;
        }
        if ((align & 8) != 0) {
            x -= img.getWidth();
        } else if ((align & 1) != 0) {
            x -= img.getWidth() >> 1;
        }
        if ((align & 32) != 0) {
            y -= img.getHeight();
        } else if ((align & 2) != 0) {
            y -= img.getHeight() >> 1;
        }
        drawImageTransformed(g, img, x, y, 20, transform);
    }

    public static int stringPixelWidth(int fontIndex, String text) {
        if (text == null) {
            return 0;
        }
        return glyphSpan(fontIndex, text.length());
    }

    /**
     * Returns 0 for a font index outside the table rather than throwing.
     */
    private static int glyphSpan(int fontIndex, int charCount) {
        if (fontIndex >= 0 && fontIndex < glyphWidths.length) {
            return glyphWidths[fontIndex] * charCount;
        }
        return 0;
    }

    public static int glyphHeight(int fontIndex) {
        if (fontIndex >= 0 && fontIndex < glyphHeights.length) {
            return glyphHeights[fontIndex];
        }
        return 0;
    }

    /**
     * Aligns using the fixed-width estimate, then draws only characters from '*' to ':', skipping
     * all others without advancing. Each mapped glyph is cut from the font strip by intersecting
     * the clip with one cell. Example: in font 0, '5' is column 11, mapped to cell 4, so the strip
     * is drawn 20 pixels left. fontGlyphs must have been created by loadCommonImages.
     */
    public static void drawGlyphString(Graphics g, String text, int x, int y, int fontIndex, int align) {
        if ((align & 8) != 0) {
            x -= stringPixelWidth(fontIndex, text);
        } else if ((align & 1) != 0) {
            x -= stringPixelWidth(fontIndex, text) / 2;
        }
        if ((align & 32) != 0) {
            y -= glyphHeight(fontIndex);
        } else if ((align & 2) != 0) {
            y -= glyphHeight(fontIndex) / 2;
        }
        if (text == null) {
            return;
        }
        if (fontGlyphs[fontIndex] == null) {
            return;
        }
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c;
            if ((c = text.charAt(i)) >= '*'
                    && c <= ':') {
                byte idx;
                if ((idx = glyphIndex[fontIndex][c - '*']) == -1) {
                    // Characters without a glyph are drawn with the current system font and
                    // advance by that font's width, so the aligned position can differ from the
                    // fixed-width estimate.
                    byte[] buf = new byte[]{(byte) c};
                    String s = new String(buf);
                    g.drawString(s, x, y, 20);
                    x += g.getFont().stringWidth(s);
                } else {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    g.clipRect(x, y, glyphWidths[fontIndex], glyphHeights[fontIndex]);
                    g.drawImage(fontGlyphs[fontIndex], x - idx * glyphWidths[fontIndex], y, 0);
                    g.setClip(clipX, clipY, clipW, clipH);
                    x += glyphWidths[fontIndex];
                }
            }
        }
    }

    /**
     * Draws a highlighted or plain title cell and, when hasSecondary is set, a detail cell gap
     * pixels to its right; without it, the title cell spans the whole screen width. hasSplit adds
     * a direction tip inside each end of the detail cell, the right one mirrored.
     */
    public static void drawVersusRow(Graphics g, String title, String detail, int type, int y, int leftWidth, int rightWidth, int gap, boolean highlighted, boolean hasSplit, boolean hasSecondary) {
        int borderColor = 6310728;
        int unhighlightedBg = 15593891;
        int unhighlightedFg = 6310728;
        int highlightedBg = 16764491;
        int highlightedFg = 6310728;
        int secondaryBg = 8875091;
        int secondaryFg = 16177525;
        int secondaryHighlightBg = 11375212;
        int secondaryHighlightFg = 16764491;
        int height = Strings.lineHeight;
        int rowX = 0;
        if (!hasSecondary) {
            leftWidth = screenWidth;
        }
        g.setColor(highlighted ? highlightedBg : unhighlightedBg);
        g.fillRect(0 + rowX, y, leftWidth, height);
        g.setColor(highlighted ? highlightedFg : unhighlightedFg);
        // The row height equals the line height, so this y puts the text's bottom on the row's
        // bottom edge with anchor 33 (BOTTOM|HCENTER).
        g.drawString(title, 0 + rowX + (leftWidth >> 1), y + (height + Strings.lineHeight >> 1), 33);
        g.setColor(borderColor);
        g.drawRect(0 + rowX, y, leftWidth, height);
        if (!hasSecondary) {
            return;
        }
        int secondaryStart = rowX + leftWidth + gap;
        g.setColor(highlighted ? secondaryHighlightBg : secondaryBg);
        g.fillRect(secondaryStart, y, rightWidth, height);
        g.setColor(highlighted ? secondaryHighlightFg : secondaryFg);
        g.drawString(detail, secondaryStart + (rightWidth >> 1), y + (height + Strings.lineHeight >> 1), 33);
        g.setColor(borderColor);
        g.drawRect(secondaryStart, y, rightWidth, height);
        if (hasSplit) {
            drawFrame(g, secondaryStart + 1, y + (height >> 1), 6, 0);
            drawFrame(g, secondaryStart + rightWidth - 1, y + (height >> 1), 10, 1);
        }
    }

    public static void drawLabeledBarSimple(Graphics g, String label, int x, int y, int width, int height, int flags) {
        drawLabeledBar(g, label, x, y, width, height, 8875091, 13215078, 16177525, flags, false, 0);
    }

    /**
     * Stacks a framed panel, an inner box inset by 5 pixels, optional corner pieces from flags,
     * and an outlined label. The label is clipped 10 pixels inside each side and is vertically
     * centered. It is horizontally centered unless forceCenter is set, in which case it starts at
     * forcedTextX.
     */
    public static void drawLabeledBar(Graphics g, String label, int x, int y, int width, int height, int borderColor, int bgColor1, int dotColor, int flags, boolean forceCenter, int forcedTextX) {
        drawFramedPanel(g, x, y, width, height, borderColor);
        drawBorderedBox(g, x + 5, y + 5, width - 10, height - 10, bgColor1, dotColor, 2);
        drawPanelEdges(g, x, y, width, height, flags);
        if (label != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(x + 10, y, width - 20, height);
            if (forceCenter) {
                drawOutlinedText(g, 8875091, 16709814, label, forcedTextX, y + height / 2 + Strings.lineHeight / 2, 36);
            } else {
                drawOutlinedText(g, 8875091, 16709814, label, x + (width >> 1), y + height / 2 + Strings.lineHeight / 2, 33);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Optionally fills the area, then tiles 16 pixel edge pieces along all four sides and adds the
     * corners: the top-right piece mirrored, the bottom-left flipped vertically and the
     * bottom-right rotated 180 degrees. Edge counts are w / 16 and h / 16, so widths and heights
     * that are multiples of 16 close without gaps. A fill color of 0 or less paints no fill.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int w, int h, int fillColor) {
        Image[] tiles = frameTiles;
        if (tiles == null) {
            return;
        }
        if (fillColor > 0) {
            g.setColor(fillColor);
            g.fillRect(x - 1, y - 1, w + 3, h + 3);
        }
        int cols = w / 16;
        int rows = h / 16;
        int col = 0;
        while (col < cols) {
            g.drawImage(tiles[1], x + col * 16, y, 20);
            drawImageRegion(g, tiles[1], 0, 0, 16, 16, mapTransform((byte) 2), x + col * 16, y + h, 36);
            col++;
        }
        int row = 0;
        while (row < rows) {
            g.drawImage(tiles[2], x, y + row * 16, 20);
            drawImageRegion(g, tiles[2], 0, 0, 16, 16, mapTransform((byte) 1), x + w, y + row * 16, 24);
            row++;
        }
        g.drawImage(tiles[0], x, y, 20);
        drawImageRegion(g, tiles[0], 0, 0, 16, 16, mapTransform((byte) 1), x + w, y, 24);
        drawImageRegion(g, tiles[0], 0, 0, 16, 16, mapTransform((byte) 2), x, y + h, 36);
        drawImageRegion(g, tiles[0], 0, 0, 16, 16, mapTransform((byte) 4), x + w, y + h, 40);
    }

    /**
     * Fills the whole box in the border color, then the inside inset by 2 pixels on every side in
     * the fill color.
     */
    public static void drawBorderedBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor, int thickness) {
        g.setColor(borderColor);
        g.fillRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, w - (2 * 2), h - 4);
    }

    /**
     * Bit 1 of flags adds the top corner pieces (the right one mirrored); bit 2 adds the bottom
     * pair, flipped vertically and rotated 180 degrees.
     */
    public static void drawPanelEdges(Graphics g, int x, int y, int w, int h, int flags) {
        if (frameTiles == null) {
            return;
        }
        if ((flags & 1) != 0) {
            g.drawImage(frameTiles[3], x, y, 20);
            drawImageRegion(g, frameTiles[3], 0, 0, 16, 16, mapTransform((byte) 1), x + w, y, 24);
        }
        if ((flags & 2) != 0) {
            drawImageRegion(g, frameTiles[3], 0, 0, 16, 16, mapTransform((byte) 2), x, y + h, 36);
            drawImageRegion(g, frameTiles[3], 0, 0, 16, 16, mapTransform((byte) 4), x + w, y + h, 40);
        }
    }

    /**
     * Three nested one pixel rectangles: the outer and inner ones in outerColor, the middle one in
     * innerColor.
     */
    public static void drawOutlineBox(Graphics g, int x, int y, int w, int h, int outerColor, int innerColor) {
        g.setColor(outerColor);
        g.drawRect(x, y, w, h);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(innerColor);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
    }

    /**
     * Three overlapping fills cut each corner by one step, making a box with 2 pixel rounded
     * corners; boxes 3 pixels high or less are filled as plain rectangles.
     */
    public static void fillRoundRect(Graphics g, int x, int y, int w, int h) {
        if (h <= 3) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x + 2, y, w - (2 * 2), h);
        g.fillRect(x + 1, y + 1, w - (2 * 1), h - 2);
        g.fillRect(x, y + 2, w, h - (2 * 2));
    }

    /**
     * Draws the line five times, centered and offset one pixel up, left, down and right, giving a
     * line about three pixels thick.
     */
    public static void drawCross(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1 - 1, x2, y2 - 1);
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
    }

    public static void drawFrame(Graphics g, int x, int y, int align, int kind) {
        drawDirectionTip(g, x, y, align, kind, (Image) null);
    }

    /**
     * Draws count lines from the start point to a row length pixels below, their ends one pixel
     * apart and centered on endX. Example: count 6 and endX 100 give ends at x 97 to 102.
     */
    public static void drawLineFan(Graphics g, int color, int startX, int startY, int length, int count, int endX) {
        int baseX = endX - (count >> 1);
        int endY = startY + length;
        g.setColor(color);
        for (int i = 0; i < count; i++) {
            g.drawLine(startX, startY, i + baseX, endY);
        }
    }

    /**
     * Draws a fan of 6 lines ending 5 pixels above the start point, centered on startX.
     */
    public static void drawHighlight(Graphics g, int color, int startX, int startY, int length, int spread) {
        drawLineFan(g, color, startX, startY, -5, 6, startX);
    }
}
