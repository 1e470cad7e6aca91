/*
 * Draws a place map inside a framed panel, lets the player step between place markers with
 * direction keys, and routes confirm and back keys to a menu or to the listener. The constructor
 * loads marker images, decodes the map and corner images, and picks the starting place.
 * selectPlace stores the index, caches the title width for header scrolling and computes the map
 * offsets that paint adds to every drawn coordinate. While a ChoiceList is open, onEvent sends
 * keys to it or to the description popup instead of moving the selection. release supplies the
 * bounce amount used by paint for the boat and alert markers. The list and bounds live in static
 * fields on Place, which refresh clears.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen.
 * Draws the map image inside the bordered panel with a scrolling header label and the place
 * markers. The player moves the selection between places with the direction keys and opens
 * a menu for the selected place.
 */
public final class MapScreen extends BaseScreen {
    /**
     * Header text and its pixel width, cached by selectPlace so paint does not measure the string
     * each frame.
     */
    private String label;
    private int labelWidth;
    /**
     * Panel x for which scrollX was last seeded; -1 forces paint to reseed it.
     */
    private int scrollOrigin;
    private boolean scrollingLeft;
    private int scrollX;
    private Image mapImage;
    private Image cornerImage;
    private Image pinImage;
    private Image selectedPinImage;
    private Image boatImage;
    private Image alertImage;
    private int mapWidth;
    private int mapHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Offsets from Strings.alignOffset, added to the map's top-left in paint to shift the map and
     * all markers together.
     */
    private int anchorX;
    private int anchorY;

    private int selectedIndex;
    /**
     * Set by release to twice GameRenderer.bobPhase and used to nudge the boat and alert markers.
     */
    private int bounceOffset;

    private ChoiceList menu;   // action menu / popup list
    private TextBox popup;     // place-description popup

    public MapScreen(int state, byte[] mapBmp, byte[] cornerBmp) {
        super((short) 41);
        label = "";
        scrollingLeft = true;
        // Fallback size used when the map bytes fail to decode; the alert quadrant tests and
        // alignOffset then work with 240x320.
        mapWidth = 240;
        mapHeight = 320;
        menu = null;
        popup = null;
        bounceOffset = 0;

        pinImage = GameRenderer.loadImageResource("/common/wp.png");
        selectedPinImage = GameRenderer.loadImageResource("/common/wp2.png");
        boatImage = GameRenderer.loadImageResource("/common/boat.png");
        alertImage = GameRenderer.loadImageResource("/common/wp3.png");
        mapImage = GameRenderer.decodeImage(mapBmp);
        cornerImage = GameRenderer.decodeImage(cornerBmp);
        if (mapImage != null) {
            mapWidth = mapImage.getWidth();
            mapHeight = mapImage.getHeight();
        }

        // The screen fills the whole display, so the viewport width equals the screen width.
        width = GameRenderer.screenWidth;
        height = GameRenderer.screenHeight;
        viewWidth = width;
        // The header bar takes TITLE_BAR_HEIGHT pixels at the top, so the map viewport is that much
        // shorter than the screen.
        viewHeight = height - TrainingSlotPanel.TITLE_BAR_HEIGHT;

        // Start on the place whose code matches Game.mapId; if none matches or the list is
        // missing, fall back to index 0.
        int current = -1;
        if (Place.places != null) {
            for (int i = 0; i < Place.places.size(); i++) {
                Place p = (Place) Place.places.elementAt(i);
                if (p != null && Game.mapId == p.code) {
                    current = i;
                    break;
                }
            }
        }
        if (current >= 0) {
            selectPlace(current);
        } else {
            selectPlace(0);
        }
    }

    // Select place by index, updating the header label and the map offsets.
    private void selectPlace(int idx) {
        // The index is stored before the null check, so an out-of-range index stays selected but
        // leaves the label and offsets unchanged.
        selectedIndex = idx;
        Place p = getSelectedPlace();
        if (p == null) {
            return;
        }
        label = p.title;
        labelWidth = Strings.font.stringWidth(label);
        // A title at least 20 pixels narrower than the screen fits; anything wider restarts the
        // scroll state, and paint() reseeds scrollX on the next frame because scrollOrigin is -1.
        int maxW = width - 20;
        if (labelWidth >= maxW) {
            scrollOrigin = -1;
            scrollX = -1;
            scrollingLeft = true;
        }
        // Half of the viewport size is passed with each coordinate, and the results are reused by
        // paint until the next selection.
        anchorX = Strings.alignOffset(p.x, mapWidth, viewWidth, viewWidth >> 1);
        anchorY = Strings.alignOffset(p.y, mapHeight, viewHeight, viewHeight >> 1);
    }

    public final Place getSelectedPlace() {
        // Guards against a missing list and an out-of-range index; the element at a valid index
        // may still be null.
        if (Place.places == null || selectedIndex < 0 || selectedIndex >= Place.places.size()) {
            return null;
        }
        return (Place) Place.places.elementAt(selectedIndex);
    }

    /**
     * Advances the shared blink state, then doubles the bob phase into the marker bounce distance
     * and lets the description popup release as well.
     */
    public final void release() {
        GameRenderer.tickBlink();
        bounceOffset = GameRenderer.bobPhase << 1;
        if (popup != null) {
            popup.release();
        }
    }

    public final String getLabel() {
        return null; // the map view draws its own header label
    }

    /**
     * Also clears the place bounds, so paint skips the cross markings if it draws again.
     */
    public final void refresh() {
        // Leaving the map drops the shared place list and bounds. paint reads Place.places
        // without a null check, so it must not run after this.
        Place.places = null;
        Place.bounds = null;
    }

    // Move the selection to the nearest place lying in the chosen direction.
    private final void moveSelection(int direction) {
        Place cur = getSelectedPlace();
        if (cur == null) {
            return;
        }
        int cx = cur.x;
        int cy = cur.y;
        // Squared distances start at this limit, so a place whose squared distance is 9999999 or
        // more, about 3162 pixels away, is never chosen.
        int best = 9999999;
        int bestIdx = -1;
        for (int i = 0; i < Place.places.size(); i++) {
            Place p = (Place) Place.places.elementAt(i);
            if (p == null) {
                continue;
            }
            int px = p.x;
            int py = p.y;
            int dx = Math.abs(cx - px);
            int dy = Math.abs(cy - py);
            // Squared distance is compared directly, which avoids a square root and keeps the same
            // ordering.
            int dist2 = dx * dx + dy * dy;
            boolean inCone;
            switch (direction) {
            case 50: // up
                // A place counts as up when its horizontal offset is at most 1.5 times its
                // vertical offset, with integer division truncating; for example dy=20 allows dx
                // up to 30.
                inCone = py < cy && (dy * 3) / 2 >= dx;
                break;
            case 54: // right
                // Moving right from (100,100), a place at (130,140) gives dx=30 and dy=40; 40 is
                // at most 45, so it qualifies with a squared distance of 2500.
                inCone = px > cx && dy <= (dx * 3) / 2;
                break;
            case 56: // down
                inCone = cy < py && (dy * 3) / 2 >= dx;
                break;
            case 52: // left
                inCone = px < cx && dy <= (dx * 3) / 2;
                break;
            default:
                // Any other direction code accepts every place, including the current one at
                // distance 0.
                inCone = true;
                break;
            }
            if (inCone && dist2 < best) {
                best = dist2;
                bestIdx = i;
            }
        }
        // When no place lies in the cone the selection stays where it is.
        if (bestIdx != -1) {
            selectedIndex = bestIdx;
            // Calling selectPlace again refreshes the header label, its scroll state and the map
            // offsets for the new place.
            selectPlace(selectedIndex);
        }
    }

    // Show the menu for the selected place together with its description popup.
    public final void showActionMenu() {
        String[] hdr = {
            Strings.getString(43),
            Strings.getString(845) + getSelectedPlace().title,
        };
        // Width is the wider header string plus 4, at least 100 and at most 20 pixels less than
        // the screen.
        int w = Strings.maxWidth(hdr) + 4;
        if (w < 100) {
            w = 100;
        }
        int max = GameRenderer.screenWidth - 20;
        if (w >= max) {
            w = max;
        }
        menu = new ChoiceList(-1, GameRenderer.centerY + 5, w, GameRenderer.centerY - 10, hdr);
        menu.setColorScheme();

        String desc = "";
        Place sel = getSelectedPlace();
        if (sel != null) {
            desc = sel.detail;
        }
        // The popup is built from the selected place's detail text, or from an empty string when
        // nothing is selected.
        popup = TextBox.create(null, desc);
    }

    public final void onEvent(int key, int cmd) {
        // A nonzero command code replaces the key, so both paths share the comparisons below.
        if (cmd != 0) {
            key = cmd;
        }
        if (menu != null) {
            // This code closes the menu and the popup together, with no listener call.
            if (key == 65537) {
                menu = null;
                popup = null;
                return;
            }
            if (key == 65536 || key == 53) {
                String chosen = menu.getLabel();
                // A null label leaves the menu open and nothing happens.
                if (chosen != null) {
                    menu = null;
                    popup = null;
                    if (Strings.getString(54).equals(chosen)) {
                        notifyListener(14);
                    } else if (Strings.getString(43).equals(chosen) || Strings.getString(55).equals(chosen)) {
                        // only close the menu
                    } else if (Strings.getString(844).equals(chosen)) {
                        notifyListener(13);
                    } else {
                        Place sel = getSelectedPlace();
                        if (sel == null) {
                            return;
                        }
                        // Codes 1 through 10 go straight to the listener; other places get an
                        // information list showing the place name and an amount from the local
                        // player's attributes.
                        if (sel.code > 0 && sel.code <= 10) {
                            notifyListener(15);
                        } else {
                            String gname = Strings.getString(845) + sel.title;
                            String txt = gname + "\n" + Strings.getString(860) + ": "
                                    + Strings.get(1267) + Game.localPlayer.attributes.totalAmount(46578);
                            int topY = GameRenderer.centerY - 80;
                            int aw = 110;
                            // The new list is assigned to menu, so the next confirm key runs
                            // through this same label dispatch.
                            menu = new ChoiceList(-1, topY + aw + 5, -1, -1,
                                    Strings.noOptions, null, -1, topY, -1, aw,
                                    new String[] { txt }, null);
                            menu.autoScroll = false;
                            menu.setColorScheme();
                            // In this game state the information list starts with the entry for
                            // string 54 selected.
                            if (Game.activeType == 13 && Game.depth == 9) {
                                menu.selectItem(Strings.getString(54), true);
                            }
                        }
                    }
                }
            } else if (popup != null && (key == 52 || key == 54)) {
                // left/right scroll the description popup
                popup.onEvent(key, cmd);
                return;
            } else {
                menu.onEvent(key, cmd);
            }
            return;
        }

        // No menu open: map navigation.
        boolean handled = false;
        // When activeType is 13 and depth is 7, the confirm key jumps to the target place and
        // opens a hint dialog rather than the menu.
        if (Game.activeType == 13 && Game.depth == 7) {
            if (key == 53) {
                selectPlaceById(Game.getTargetSlotA());
                // selectPlaceById only changes the index, so this call updates the label and map
                // offsets.
                selectPlace(selectedIndex);
                String hint = null;
                Place p = getSelectedPlace();
                if (p != null) {
                    hint = "请按/cff0000/i确认键/c选择这里，这里就是你的/cff0000/i目的地/c。";
                }
                Game.setBusy(true);
                // Dialog placement scales with the screen; on 240x320 it gives y=256, width 160
                // and height 64.
                int y = (GameRenderer.screenHeight << 2) / 5;
                int w = (GameRenderer.screenWidth << 1) / 3;
                int h = GameRenderer.screenHeight / 5;
                GameRenderer.openDialog(hint, -1, y, w, h);
                handled = true;
            }
        }
        if (handled) {
            return;
        }
        switch (key) {
        case 65536:
        case 53: {
            Place sel = getSelectedPlace();
            if (sel != null) {
                // Places with an alert get a two-entry menu; others get three entries, with the
                // entry for string 846 preselected at depth 8.
                if (sel.hasAlert()) {
                    String[] its = {
                        Strings.getString(43),
                        Strings.getString(845) + sel.title,
                    };
                    menu = new ChoiceList(its);
                    menu.setColorScheme();
                } else {
                    String[] its = {
                        Strings.getString(43),
                        Strings.getString(844),
                        Strings.getString(846),
                    };
                    menu = new ChoiceList(its);
                    menu.setColorScheme();
                    if (Game.activeType == 13 && Game.depth == 8) {
                        menu.selectItem(Strings.getString(846), true);
                    }
                }
            }
            break;
        }
        case 65537:
        case 65540:
            notifyListener(1);
            break;
        case 50:
        case 52:
        case 54:
        case 56:
            moveSelection(key);
            break;
        default:
            break;
        }
    }

    public final void paint(Graphics g, int mx, int my) {
        int px = x;
        int py = y;
        GameRenderer.drawFramedPanel(g, px, py, width, height, 6310728);
        g.setColor(0x408466);
        g.fillRect(px, py, width, height);

        int mox = px + 4;
        int moy = py + 3;
        if (label != null) {
            // Reseeds the scroll start to a quarter of the width into the panel whenever the panel
            // moves or selectPlace has reset the origin to -1.
            if (scrollOrigin != px) {
                scrollOrigin = px;
                scrollX = scrollOrigin + (width >> 2);
            }
            int maxW = width - 20;
            boolean needScroll = labelWidth >= maxW;
            if (needScroll) {
                if (scrollingLeft) {
                    // Scrolls left 2 pixels per frame until the label's right end passes inside px
                    // plus maxW, then right until scrollX is more than 20 past the origin.
                    if (scrollX + labelWidth < px + maxW) {
                        scrollingLeft = false;
                    }
                } else if (scrollX > scrollOrigin + 20) {
                    scrollingLeft = true;
                }
                scrollX = scrollingLeft ? (scrollX - 2) : (scrollX + 2);
            }
            GameRenderer.drawLabeledBar(g, label, px, py, width, TrainingSlotPanel.TITLE_BAR_HEIGHT,
                    0x876C53, 0xC9A566, 0xF6D975, 1, needScroll, scrollX);
            // With a label the map area starts below the header bar; otherwise it starts 3 pixels
            // below the panel top.
            moy = py + TrainingSlotPanel.TITLE_BAR_HEIGHT;
        }

        // In this game state every frame marks the game busy and reports the header's centre
        // point.
        if (Game.activeType == 13 && Game.depth == 6) {
            Game.setBusy(true);
            Game.onViewportChanged(px + (width >> 1), py + (TrainingSlotPanel.TITLE_BAR_HEIGHT >> 1), 0x11, 2);
        }
        // Clips drawing to the area inside the panel border so the offset map and markers cannot
        // spill over the frame.
        g.setClip(mox, moy, width - 8, height - moy - 3);

        mox += anchorX;
        moy += anchorY;

        if (mapImage != null) {
            g.drawImage(mapImage, mox, moy, 0);
        }

        if (Place.bounds != null) {
            g.setColor(0xE97F32);
            for (int i = 0; i < Place.bounds.length; i++) {
                GameRenderer.drawCross(g,
                        mox + Place.bounds[i][0], moy + Place.bounds[i][1],
                        mox + Place.bounds[i][2], moy + Place.bounds[i][3]);
            }
        }

        // Reads Place.places without a null check, so paint depends on the list still being
        // present.
        for (int i = 0; i < Place.places.size(); i++) {
            Place p = (Place) Place.places.elementAt(i);
            int ix = mox + p.x;
            int iy = moy + p.y;
            if (p.hasAlert() && alertImage != null) {
                // the alert marker points towards the nearest map edge
                int qw = mapWidth / 4;
                int qh = mapHeight / 4;
                // With mapWidth 240 the quarter is 60, so x up to 60 uses transform 7, x of 180 or
                // more uses 6, then a top-quarter y uses 2 and every remaining place uses 0.
                if (p.x <= qw) {
                    GameRenderer.drawImageTransformed(g, alertImage, ix + bounceOffset, iy, 3, 7);
                } else if (p.x >= mapWidth / 2 + qw) {
                    GameRenderer.drawImageTransformed(g, alertImage, ix + bounceOffset, iy, 3, 6);
                } else if (p.y <= qh) {
                    GameRenderer.drawImageTransformed(g, alertImage, ix, iy - bounceOffset, 3, 2);
                } else {
                    GameRenderer.drawImageTransformed(g, alertImage, ix, iy + bounceOffset, 3, 0);
                }
            } else {
                // The place matching Game.mapId uses the highlighted pin, and all other places use
                // the normal pin.
                if (p.code == Game.mapId) {
                    if (selectedPinImage != null) {
                        g.drawImage(selectedPinImage, ix, iy, 3);
                    }
                } else if (pinImage != null) {
                    g.drawImage(pinImage, ix, iy, 3);
                }

                // The call happens only for the selected marker when activeType is 13 and depth is
                // 7.
                if ((Game.activeType != 13 || Game.depth != 5 || p.code != Game.mapId || Game.activeDialog == null)
                        && Game.activeType == 13 && Game.depth == 7 && i == selectedIndex) {
                    Game.setBusy(true);
                    Game.onViewportChanged(ix, iy - 12, 0x21, 3);
                }
            }

            // The boat sits above the selected place, bottom-centre anchored, and rises by the
            // bounce distance.
            if (i == selectedIndex && boatImage != null) {
                g.drawImage(boatImage, ix, iy - bounceOffset, 0x21);
            }
        }

        if (cornerImage != null) {
            // Anchor 24 is RIGHT|TOP, so the corner image hangs from the panel's right edge just
            // below the header.
            g.drawImage(cornerImage, width - 4, TrainingSlotPanel.TITLE_BAR_HEIGHT + 3, 24);
        }
        // The full-screen clip is restored before the popup and menu draw, so they are not cut off
        // by the map viewport.
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

        if (popup != null) {
            popup.paint(g, -1, -1);
        }
        if (menu != null) {
            menu.paintList(g);
        }
    }

    // Select the place whose code == given code.
    private void selectPlaceById(int code) {
        // When no code matches, selectedIndex keeps its previous value.
        if (Place.places == null) {
            return;
        }
        Place p = null;
        for (int i = 0; i < Place.places.size(); i++) {
            p = (Place) Place.places.elementAt(i);
            if (p != null && code == p.code) {
                selectedIndex = i;
                return;
            }
        }
    }
}
