/*
 * Shows a two-grid trading screen. The upper ItemGrid lists the offered `items` vector and the
 * lower one lists the hero's own inventory from `session.attributes`, with an item info bar, stat
 * bars and currency totals between and below them. onEvent sends each key to an open popup
 * ChoiceList first, then to an open TextBox, and only then to the active grid. The active grid
 * moves between top and bottom when its handleKey returns 2 or 1. Key 53 builds a context menu
 * whose entries depend on `kind` and the item's slot count, and chosen actions leave through
 * notifyListener. paint lays out every band from static heights that the constructor recomputes
 * for each new screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {

    /**
     * Every fixed band height below is derived from the font baseline, so the layout grows or
     * shrinks with the font.
     */
    private static final int unitSize = Strings.baseline;
    private static final int headerHeight = unitSize;
    /**
     * Static and recomputed by every constructor, so all instances share the value from the most
     * recently built screen; paint reads it when stacking bands.
     */
    private static int topPanelHeight;
    private static final int infoHeight = unitSize;
    /**
     * Not final because the constructor raises it to the full unitSize for kinds 0x99 and 0x9A,
     * which draw a single stat box instead of three bars.
     */
    private static int detailHeight = unitSize - 2;
    private static final int labelHeight = unitSize;
    private static int statsHeight = unitSize - 2;
    private static int bottomPanelHeight;
    /**
     * The footer reserves the renderer's header height at the bottom of the frame.
     */
    private static final int footerHeight = GameRenderer.headerHeight;

    /**
     * Drawn centred in the header band by paint.
     */
    public String title = Strings.text(0x00FE);

    private ItemGrid topPanel;
    private ItemGrid bottomPanel;
    /**
     * Always one of the two grids after construction. It decides which grid receives keys, which
     * grid paint highlights and which item the info and stat bars describe.
     */
    private ItemGrid activePanel;

    /**
     * When non-null and no popup is open, this box consumes every key until 65537, 65536 or 53
     * closes it.
     */
    private TextBox dialog;
    /**
     * When non-null it takes priority over every other key handling in onEvent.
     */
    private ChoiceList popupMenu;

    /**
     * Passed to both grids and counted by the paging checks, which offer the 0x61 entry once it
     * holds 30 or more elements.
     */
    public Vector items;
    private Hero session;
    /**
     * Multiplies every cost quoted in buildPurchaseInfo, both in the displayed figure and in the
     * affordability colour check.
     */
    public byte priceMultiplier;

    /**
     * Rebuilt from the top grid's current item by Game.buildRenderEntry whenever showDetail is on
     * and the cursor may have moved; paint advances its frame on each repaint.
     */
    private SpriteAnimation detailView;
    private boolean showDetail = false;
    private int offsetX, offsetY;

    /**
     * The screen id is passed to BaseScreen, and the rest of this class branches on the inherited
     * `kind` field.
     */
    public ShopScreen(short screenId, Hero session, Vector items, int width, int height) {
        super(screenId);
        // The number glyph sheets are loaded lazily here and dropped by refresh, so each new
        // screen reloads them if an earlier one released them.
        if (GameRenderer.numberGlyphs == null) {
            GameRenderer.numberGlyphs = GameRenderer.loadSpriteSheets();
        }
        this.items = items;
        this.session = session;
        // The frame is capped at 176 by 240. On a 240-pixel-wide display, a requested width of 240
        // becomes 176, and offsetX later becomes (240 - 176) >> 1 = 32.
        if (width > 176) width = 176;
        this.width = width;
        if (height > 240) height = 240;
        this.height = height;

        // Kinds 0x99 and 0x9A get the wider detail band here. paint uses the same test to choose
        // the single stat box.
        boolean isBazaar = (this.kind == 0x99 || this.kind == 0x9A);
        if (isBazaar) {
            detailHeight = unitSize;
        }

        // The height left after all fixed bands, minus 2 for the frame, is split evenly between
        // the two grids. For example, a 240-pixel height with a baseline of 16 and a footer of 20
        // gives (240 - (16+16+14+16+14+20) - 2) >> 1 = 71 per grid.
        topPanelHeight = ((this.height - (headerHeight + infoHeight + detailHeight + labelHeight + statsHeight + footerHeight)) - 2) >> 1;
        bottomPanelHeight = topPanelHeight;

        // The top grid has 2 columns by default, 3 for kind 0x9A and 4 for 0xDB. The same count is
        // also stored as the grid's mode.
        byte cols = 2;
        if (this.kind == 0x9A) cols = 3;
        if (this.kind == 0xDB) cols = 4;
        topPanel = new ItemGrid(0, headerHeight, this.width, topPanelHeight, cols, null, this.items);
        topPanel.mode = cols;

        // The single-column bottom grid is anchored so that it ends directly above the stats bar
        // and footer. It reads its cells from the hero's attributes.
        bottomPanel = new ItemGrid(0, (this.height - footerHeight - statsHeight) - bottomPanelHeight, this.width, bottomPanelHeight, (byte) 1, this.session.attributes, this.items);
        bottomPanel.mode = 1;

        // Screens 0x0C, 0x0E and 0x2F start with focus on the inventory grid instead of the offer
        // grid.
        if (screenId == 0x0C || screenId == 0x0E || screenId == 0x2F) {
            activePanel = bottomPanel;
        } else {
            activePanel = topPanel;
        }

        // While Game.activeType is 6 at depth 3, focus is forced to the bottom grid whatever the
        // screen id. onEvent checks the same activeType for depths 5 and 9.
        if (Game.activeType == 6) {
            if (Game.depth == 3) {
                activePanel = bottomPanel;
            }
        }

        // These are negative when the screen is smaller than the capped size. paint() clamps them
        // at zero.
        offsetX = (GameRenderer.screenWidth - this.width) >> 1;
        offsetY = (GameRenderer.screenHeight - this.height) >> 1;
    }

    /**
     * Returns focus to the offer grid without touching the cursor positions of either grid.
     */
    public final void selectTopPanel() {
        activePanel = topPanel;
    }

    /**
     * Called by onEvent on keys 65537 and 65540 just before notifyListener(1). It drops the glyph
     * sheets and resets Game state by kind: kinds 45, 46, 10, 14 and 47 get an empty pendingItems
     * vector, while kind 11 clears both shop references.
     */
    public final void refresh() {
        GameRenderer.numberGlyphs = null;
        switch (kind) {
            case 45:
            case 46:
            case 10:
            case 14:
            case 47:
                Game.pendingItems = new Vector();
                break;
            case 11:
                Game.shopItems = null;
                Game.shopScreen = null;
                break;
        }
    }

    /**
     * Delegates to whichever grid has focus, so the same index can yield different text after
     * focus moves.
     */
    public final String getTextAt(int index) {
        return activePanel.findCellByKey(index);
    }

    /**
     * Returns the popup's current entry, or null when no menu is open; listeners notified from
     * onEvent can read it before the menu is cleared.
     */
    public final String getLabel() {
        if (popupMenu != null) {
            return popupMenu.getLabel();
        }
        return null;
    }

    /**
     * Keys are handled in strict priority order: popup menu, then text box, then the focused grid.
     * Each earlier layer returns before the later ones see the key.
     */
    public final void onEvent(int key, int action) {
        // A zero key with a zero action is ignored entirely.
        if (key == 0 && action == 0) {
            return;
        }
        if (popupMenu != null) {
            // Key 65537 closes the popup and its dialog without acting on the selection.
            if (key == 65537) {
                dialog = null;
                popupMenu = null;
                return;
            }
            // Keys other than 65536 and 53 only navigate. Keys 52 and 54 go to the dialog when one
            // is open, and every other key moves the list.
            if (key != 65536 && key != 53) {
                if (key == 52 || key == 54) {
                    if (dialog != null) {
                        dialog.onEvent(key, action);
                    }
                } else {
                    popupMenu.onEvent(key, action);
                }
                return;
            }
            // From here on the key is a confirm, and the label of the selected entry decides what
            // happens.
            String actionCommand = popupMenu.getLabel();
            if (Strings.text(43).equals(actionCommand)) {
                dialog = null;
                popupMenu = null;
                return;
            }
            // indexOf is used because buildMenuOptions prefixes this entry with Strings.text(55)
            // while the detail view is showing.
            if (actionCommand.indexOf(Strings.text(0x032B)) >= 0) {
                showDetail = !showDetail;
                dialog = null;
                popupMenu = null;
                if (showDetail) {
                    detailView = Game.buildRenderEntry(session, detailView, getTopItem());
                }
                return;
            }
            // Any label other than the two comparison entries is reported through
            // notifyListener(0). The popup is cleared only afterwards, so getLabel still returns
            // the chosen entry during the callback.
            if (!Strings.text(0x8C).equals(actionCommand) && !Strings.text(0x8D).equals(actionCommand)) {
                notifyListener(0);
                dialog = null;
                popupMenu = null;
                return;
            }
            Equipment item = getTopItem();
            // Without a top item, the confirm is dropped and the popup stays open.
            if (item == null) {
                return;
            }
            // The selected row is carried over so the rebuilt menu keeps the cursor on the same
            // position.
            int selected = popupMenu.getSelectedIndex();
            if (Strings.text(0x8C).equals(actionCommand)) {
                // Passing letter = true puts the 0x8D entry where 0x8C was. Each confirm therefore
                // swaps between the comparison dialog and the plain status dialog.
                String[] menuOptions = buildMenuOptions(item, kind, true);
                // The menu is sized to the widest label plus 4 pixels, but never narrower than
                // 100.
                int menuWidth = Strings.maxWidth(menuOptions) + 4;
                if (menuWidth < 100) {
                    menuWidth = 100;
                }
                popupMenu = new ChoiceList(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, menuOptions);
                popupMenu.setColorScheme();
                popupMenu.selectedIndex = selected;
                // slotKind gives the equipment slot for the item's category, with -1 meaning none;
                // only -3 and -11 are folded to positive slot numbers here.
                int compareSlot = ItemBag.slotKind((short) item.category);
                if (compareSlot == -3) {
                    compareSlot = 3;
                } else if (compareSlot == -11) {
                    compareSlot = 11;
                }
                // With no matching slot, compareWith receives null.
                Equipment compareWith = compareSlot == -1 ? null : Game.getItemById((short) compareSlot);
                dialog = TextBox.create(null, item.compareWith(compareWith));
                return;
            }
            if (Strings.text(0x8D).equals(actionCommand)) {
                String[] menuOptions2 = buildMenuOptions(item, kind, false);
                int menuWidth = Strings.maxWidth(menuOptions2) + 4;
                if (menuWidth < 100) {
                    menuWidth = 100;
                }
                popupMenu = new ChoiceList(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, menuOptions2);
                popupMenu.setColorScheme();
                popupMenu.selectedIndex = selected;
                dialog = TextBox.create(null, item.getStatusText());
            }
            return;
        }
        // Every key is forwarded to the dialog first, and keys 65537, 65536 and 53 then close it.
        if (dialog != null) {
            dialog.onEvent(key, action);
            if (key == 65537 || key == 65536 || key == 53) {
                dialog = null;
            }
            return;
        }
        if (activePanel == null) {
            return;
        }
        // A result of 2 from the top grid moves focus down, and a result of 1 from the bottom grid
        // moves it up; any other result keeps focus where it is.
        int result = activePanel.handleKey(key);
        if (activePanel == topPanel) {
            if (result == 2) {
                activePanel = bottomPanel;
            }
        } else if (activePanel == bottomPanel && result == 1) {
            activePanel = topPanel;
        }
        // The preview is rebuilt after every grid key, because the cursor may now be on a
        // different item.
        if (showDetail) {
            detailView = Game.buildRenderEntry(session, detailView, getTopItem());
        }
        // Key 53 opens an action menu built for the focused grid and kind, and opens a status
        // dialog for any selected item.
        if (key == 53) {
            Equipment item = null;
            String[] strings = null;
            if (activePanel == topPanel) {
                item = getTopItem();
                if (item == null) {
                    // An empty cell in kind 0x2D still offers the paging entries from
                    // buildBaseOptions.
                    if (kind == 0x2D) {
                        strings = buildBaseOptions();
                    }
                } else {
                    Vector options;
                    // These four kinds use the full option list from buildMenuOptions; other kinds
                    // build fixed two-entry lists or their own vectors below.
                    if (kind == 0x0A || kind == 0x0B || kind == 0x2D || kind == 0x99) {
                        strings = buildMenuOptions(item, kind, false);
                    } else if (kind == 0x0C) {
                        strings = new String[]{Strings.text(0x2E), Strings.text(0x2B)};
                    } else if (kind == 0x0E || kind == 0x2E) {
                        strings = new String[]{Strings.text(0x0347), Strings.text(0x2B)};
                    } else if (kind == 0x2F) {
                        strings = new String[]{Strings.text(0x033B), Strings.text(0x2B)};
                    } else if (kind == 0x9A) {
                        options = new Vector();
                        options.addElement(Strings.text(0x2B));
                        options.addElement(Strings.text(0x03B4));
                        // A stack of exactly 1 adds the 0x2C entry, and a larger stack adds 0x88
                        // and 0x89; a slot count of 0 or less adds neither.
                        if (item.slot == 1) {
                            options.addElement(Strings.text(0x2C));
                        } else if (item.slot > 1) {
                            options.addElement(Strings.text(0x88));
                            options.addElement(Strings.text(0x89));
                        }
                        strings = new String[options.size()];
                        options.copyInto(strings);
                    } else if (kind == 0xDB) {
                        options = new Vector();
                        options.addElement(Strings.text(0x2B));
                        options.addElement("\u4ece\u5bb6\u5ead\u4ed3\u5e93\u53d6\u51fa");
                        strings = new String[options.size()];
                        options.copyInto(strings);
                    }
                }
            } else if (activePanel == bottomPanel) {
                item = getBottomItem();
                // When the previous key was also 53, no menu is built for the bottom grid except
                // in kind 0x9A, but the status dialog below still opens.
                if (Clock.lastKey == 53 && kind != 0x9A) {
                    strings = null;
                } else if (item == null) {
                    if (kind == 0x2D) {
                        strings = buildBaseOptions();
                    }
                } else if (!item.pending) {
                    Vector options = new Vector();
                    if (kind == 0x0A || kind == 0x99) {
                        // Categories 1 and 11 only offer cancel here, whatever the item's slot count.
                        int category = Game.getTierOf(item.id);
                        if (category == 1 || category == 11) {
                            options.addElement(Strings.text(0x2B));
                        } else if (item.slot == 1) {
                            options.addElement(Strings.text(0x2B));
                            options.addElement(Strings.text(0x2C));
                        } else if (item.slot > 1) {
                            options.addElement(Strings.text(0x2B));
                            options.addElement(Strings.text(0x88));
                            options.addElement(Strings.text(0x89));
                        }
                    } else if (kind == 0x0B) {
                        options.addElement(Strings.text(0x2B));
                    } else if (kind == 0x0C) {
                        options.addElement(Strings.text(0x2D));
                        options.addElement(Strings.text(0x2B));
                    } else if (kind == 0x0E) {
                        options.addElement(Strings.text(0x0345));
                        options.addElement(Strings.text(0x2B));
                    } else if (kind == 0x2E) {
                        options.addElement(Strings.text(0x2B));
                    } else if (kind == 0x2D) {
                        options.addElement(Strings.text(0x2B));
                    } else if (kind == 0x2F) {
                        options.addElement(Strings.text(0x0346));
                        options.addElement(Strings.text(0x2B));
                    } else if (kind == 0x9A) {
                        options.addElement(Strings.text(0x2B));
                        options.addElement(Strings.text(0x03B3));
                        if (item.slot == 1) {
                            options.addElement(Strings.text(0x2C));
                        } else if (item.slot > 1) {
                            options.addElement(Strings.text(0x88));
                            options.addElement(Strings.text(0x89));
                        }
                    } else if (kind == 0xDB) {
                        options.addElement(Strings.text(0x2B));
                        options.addElement("\u653e\u5165\u5bb6\u5ead\u4ed3\u5e93");
                    }
                    // A kind with no branch here, such as 0x0D, or kind 0x0A with a slot count of
                    // 0, leaves the vector empty, so no popup opens.
                    if (options.size() > 0) {
                        strings = new String[options.size()];
                        options.copyInto(strings);
                    }
                }
            }
            if (strings != null) {
                // Uses the same 100-pixel minimum width rule as the other menus.
                int menuWidth = Strings.maxWidth(strings) + 4;
                if (menuWidth < 100) {
                    menuWidth = 100;
                }
                popupMenu = new ChoiceList(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, strings);
                popupMenu.setColorScheme();
                // At activeType 6 and depth 5, the first entry found among 0x2C, 0x88 and 0x89 is
                // preselected, and a centred prompt shows the selected label through replaceToken.
                // The loader's active panel is then shifted up by its own height.
                if (Game.activeType == 6) {
                    if (Game.depth == 5) {
                        if (!popupMenu.selectItem(Strings.text(0x2C), true) && !popupMenu.selectItem(Strings.text(0x88), true)) {
                            popupMenu.selectItem(Strings.text(0x89), true);
                        }
                        GameRenderer.openDialogAtCenter(ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", popupMenu.getLabel()), -1, GameRenderer.centerY);
                        ((BaseScreen) mi.MainMidlet.loader.getActivePanel()).y -= ((BaseScreen) mi.MainMidlet.loader.getActivePanel()).height;
                    } else if (Game.depth == 9) {
                        // At depth 9, the 0x8A entry is preselected and the prompt opens in a box
                        // a third of the screen high, at a third of the screen height.
                        popupMenu.selectItem(Strings.text(0x8A), true);
                        GameRenderer.openDialog(ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", popupMenu.getLabel()), -1, GameRenderer.screenHeight / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                    }
                }
            }
            // The status dialog opens alongside any popup built above; kind 0x0D creates it with
            // an extra false argument.
            if (item == null) {
                return;
            }
            String statusText = item.getStatusText();
            if (kind == 0x0D) {
                dialog = TextBox.create(null, statusText, false);
                return;
            }
            dialog = TextBox.create(null, statusText);
            return;
        } else if (key == 65536) {
            if (kind == 0x2D) {
                String[] strings = buildBaseOptions();
                if (strings != null) {
                    int menuWidth = Strings.maxWidth(strings) + 4;
                    if (menuWidth < 100) {
                        menuWidth = 100;
                    }
                    popupMenu = new ChoiceList(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, strings);
                    popupMenu.setColorScheme();
                }
                return;
            }
            notifyListener(0);
        } else if (key == 65537 || key == 65540) {
            refresh();
            notifyListener(1);
        }
    }

    /**
     * Returns the paging entries, or null when neither applies. For example, page 0 with 30 items
     * yields only the 0x61 entry, while page 2 with 10 items yields only 0x62.
     */
    private String[] buildBaseOptions() {
        Vector options = new Vector();
        if (Clock.currentPage > 0) {
            options.addElement(Strings.text(0x0062));
        }
        if (items.size() >= 30) {
            options.addElement(Strings.text(0x0061));
        }
        if (options.size() == 0) {
            return null;
        }
        String[] result = new String[options.size()];
        options.copyInto(result);
        return result;
    }

    /**
     * The first entry is always Strings.get(43) and the last is always the detail toggle. The
     * middle entries depend on the screen id, the item and the hero's equipped slots.
     */
    private String[] buildMenuOptions(Equipment item, short screenId, boolean letter) {
        Vector options = new Vector();
        options.addElement(Strings.get(43));
        // If the previous key was 53, all action entries are replaced by one fixed literal.
        if (Clock.lastKey != 53) {
            // In screen 11, a stack of 12 yields 0x8A, then 0x8B (since 12 > 10), then 56; a
            // single item yields only text(1).
            if (screenId == 11) {
                if (item.slot > 1) {
                    options.addElement(Strings.text(0x008A));
                    if (item.slot > 10) {
                        options.addElement(Strings.text(0x008B));
                    }
                    options.addElement(Strings.text(56));
                } else {
                    options.addElement(Strings.text(1));
                }
                // Special items get two extra fixed entries after the stack entries.
                if (item.isSpecial()) {
                    options.addElement("\u5ba0\u7269\u8d44\u6599");
                    options.addElement("\u5ba0\u7269\u6280\u80fd");
                }
            } else if (screenId == 45) {
                // In screen 45, text(1) appears only while pendingDuration is positive, followed
                // by the same paging entries that buildBaseOptions produces.
                if (item.pendingDuration > 0) {
                    options.addElement(Strings.text(1));
                    if (item.isSpecial()) {
                        options.addElement("\u5ba0\u7269\u8d44\u6599");
                        options.addElement("\u5ba0\u7269\u6280\u80fd");
                    }
                }
                if (Clock.currentPage > 0) {
                    options.addElement(Strings.text(0x0062));
                }
                if (items.size() >= 30) {
                    options.addElement(Strings.text(0x0061));
                }
            } else if (item.isRepairable()) {
                options.addElement(Strings.text(0x008A));
                options.addElement(Strings.text(0x008B));
            } else {
                options.addElement(Strings.text(1));
            }
        } else {
            options.addElement("\u56de\u8d2d");
        }
        // Negative slot codes are negated to index the slot array, so -3 reads slots[3]; -1 skips
        // the comparison entry.
        short categoryCode = ItemBag.slotKind((short)item.category);
        if (categoryCode != -1) {
            if (categoryCode < 0) {
                categoryCode = (short)(-categoryCode);
            }
            // The comparison entry appears only if the hero has something in that slot and the
            // item is not special. Its code flips with `letter` so onEvent can swap between the
            // two.
            if (!(session.attributes.slots[categoryCode] == null || item.isSpecial())) {
                if (letter) {
                    options.addElement(Strings.text(0x008D));
                } else {
                    options.addElement(Strings.text(0x008C));
                }
            }
        }
        // onEvent matches this entry with indexOf, so the prefixed and plain forms both toggle the
        // preview.
        if (showDetail) {
            options.addElement(Strings.text(55) + Strings.text(0x032B));
        } else {
            options.addElement(Strings.text(0x032B));
        }
        String[] result = new String[options.size()];
        options.copyInto(result);
        return result;
    }

    /**
     * Bands are drawn top to bottom, with panelY advancing by each band's height. The frame is
     * then edged, and finally the dialog and popup are drawn in untranslated screen coordinates.
     */
    public final void paint(Graphics g, int anchorX, int anchorY) {
        // Negative offsets are clamped to zero, as noted in the constructor.
        int transX = offsetX > 0 ? offsetX : 0;
        int transY = offsetY > 0 ? offsetY : 0;
        g.translate(transX, transY);
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

        boolean isBazaar = (kind == 0x99 || kind == 0x9A);
        int panelX = 0;
        int panelY = 0;

        GameRenderer.drawFramedPanel(g, panelX, panelY, width, height, 0x604B48);

        // ---- Determine active item info ----
        Equipment activeItem;
        String itemText = "";
        int statA = 0;
        int statB = 0;
        int statC = 0;
        int statD = 0;

        // The info and stat bars describe the cursor item of whichever grid has focus.
        if (activePanel == bottomPanel) {
            activeItem = getBottomItem();
        } else {
            activeItem = getTopItem();
        }

        if (activeItem != null) {
            // An item with a slot count of 0 is permanently given Clock.defaultGrade here, as a side effect
            // of drawing.
            if (activeItem.slot == 0) activeItem.slot = Clock.defaultGrade;

            // Inventory items show their name and " x count". Bazaar kinds show weight only for
            // relics, in the single box, while other kinds put weight in the third bar.
            if (activePanel == bottomPanel) {
                itemText = activeItem.name;
                if (activeItem.slot > 1) {
                    itemText += " x " + activeItem.slot;
                }
                if (isBazaar) {
                    if (activeItem.isRelic()) {
                        statD = activeItem.weight;
                    }
                } else {
                    statC = activeItem.weight;
                }
            } else if (kind != 0x0C && kind != 0x0D) {
                // Kinds 0x2D, 0x0E, 0x2E and 0x2F also use the pending fields, while every other
                // kind uses the range and gold fields.
                if (kind != 0x2D && kind != 0x0E && kind != 0x2E && kind != 0x2F) {
                    // For kind 11, a slot count of 1 appends text(0x100) followed directly by "1",
                    // and a count of 5 appends text(0x100) followed by " 5"; a count of 0 or less
                    // shows the 0xFF marker in brackets.
                    if (kind == 11) {
                        itemText = activeItem.name;
                        if (activeItem.slot <= 0) {
                            itemText += "(" + Strings.text(0x00FF) + ")";
                        } else {
                            itemText += Strings.text(0x100);
                            if (activeItem.slot > 1) {
                                itemText += " " + activeItem.slot;
                            } else {
                                itemText += "1";
                            }
                        }
                        statA = activeItem.rangeMin;
                        statB = activeItem.rangeMax;
                        statC = activeItem.costGold;
                    } else {
                        itemText = activeItem.name;
                        if (activeItem.slot > 1) {
                            itemText += " x " + activeItem.slot;
                        }
                        statA = activeItem.rangeMin;
                        statB = activeItem.rangeMax;
                        statC = activeItem.costGold;
                        // statD feeds only the single box that the bazaar kinds draw, taking
                        // weight for 0x9A and gem cost for 0x99.
                        if (kind == 0x9A) {
                            statD = activeItem.weight;
                        } else if (kind == 0x99) {
                            statD = activeItem.costGems;
                        }
                    }
                } else {
                    if (activeItem.pendingDuration <= 0) {
                        itemText = activeItem.name + "(" + Strings.text(0x00FF) + ")";
                    } else if (activeItem.isRepairable()) {
                        itemText = activeItem.name + " X " + activeItem.pendingDuration;
                    } else {
                        itemText = activeItem.name;
                    }
                    statA = activeItem.pendingX;
                    statB = activeItem.pendingY;
                    statC = activeItem.pendingZ;
                    if (kind == 0x2D) {
                        // pendingDelta returns two adjustments that are added to the second and
                        // third values. buildPurchaseInfo applies the same adjustment, so the
                        // displayed stats match the quoted price.
                        int[] delta = Strings.pendingDelta(statA, statB, statC);
                        statB += delta[0];
                        statC += delta[1];
                    }
                }
            } else {
                if (activeItem.pendingDuration <= 0) {
                    itemText = activeItem.name + "(" + Strings.text(0x00FF) + ")";
                } else {
                    itemText = activeItem.name + Strings.text(0x0100);
                    if (activeItem.pendingDuration > 1) {
                        itemText += " " + activeItem.pendingDuration;
                    } else {
                        itemText += "1";
                    }
                }
                statA = activeItem.pendingX;
                statB = activeItem.pendingY;
                statC = activeItem.pendingZ;
            }
        }

        // ---- Draw header bar ----
        g.setColor(kind == 0x0C ? 0x4C9FCD : 0x957291);
        g.fillRect(panelX + 2, panelY + 2, width - 4, headerHeight);
        g.setColor(0xFCF293);
        // The text is anchored at its bottom on the baseline, so it sits inside the unitSize-high
        // header.
        g.drawString(title, panelX + (width >> 1), panelY + Strings.baseline, Graphics.BOTTOM | Graphics.HCENTER);
        panelY += headerHeight;

        // ---- Draw top panel (shop items) ----
        g.setColor(kind == 0x0C ? 0x3B6495 : 0x65577C);
        g.fillRect(panelX + 2, panelY, width - 4, topPanelHeight);
        if (topPanel != null) {
            topPanel.paint(g, activePanel == topPanel, false);
        }
        panelY += topPanelHeight;

        // ---- Draw item detail view ----
        if (showDetail) {
            // This local detailHeight hides the static band height only inside this block.
            int detailWidth = 44;
            int detailHeight = 58;
            int detailX = x + 10;
            int detailY = y + headerHeight - 4;
            // The preview box goes on the right when the top cursor is in the left half of the
            // columns, and on the left otherwise. With 4 columns, cursorX values 0 and 1 place it
            // on the right.
            if (topPanel.cursorX < (topPanel.cols >> 1)) {
                detailX = (panelX + width) - 10 - detailWidth;
            }
            GameRenderer.drawFramedPanel(g, detailX, detailY, detailWidth, detailHeight, 0x604F54);
            if (detailView != null) {
                detailView.advanceFrame();
                detailView.draw(g, detailX + (detailWidth >> 1), (detailY + detailHeight) - 2);
            }
        }

        // ---- Draw item info text bar ----
        if (itemText != null) {
            g.setColor(kind == 0x0C ? 0x293E60 : 0x433858);
            g.fillRect(panelX + 2, panelY, width - 4, infoHeight);
            g.setColor(0xE4B64F);
            GameRenderer.drawFittedText(g, itemText, x + 2, panelY + unitSize, width - 4, true);
        }
        panelY += infoHeight;

        // ---- Draw stat bars ----
        if (!isBazaar) {
            GameRenderer.drawThreeStatBarsDefault(g, 0xEDB757, panelX + 2, panelY, width - 4, detailHeight, statA, statB, statC, false);
        } else {
            GameRenderer.drawStatBox(g, 0xEDB757, panelX + 2, panelY, width - 4, detailHeight, statD, false);
        }
        panelY += detailHeight;

        // ---- Draw section label ----
        g.setColor(0x7E6C51);
        g.fillRect(panelX + 2, panelY, width - 4, labelHeight);
        g.setColor(0xFCF293);
        g.drawString(Strings.text(3), panelX + (width >> 1), panelY + Strings.baseline, Graphics.BOTTOM | Graphics.HCENTER);
        panelY += labelHeight;

        // ---- Draw bottom panel (inventory items) ----
        g.setColor(0x5D4C49);
        g.fillRect(panelX + 2, panelY, width - 4, bottomPanelHeight);
        if (bottomPanel != null) {
            bottomPanel.paint(g, activePanel == bottomPanel, true);
        }
        panelY += bottomPanelHeight;

        // ---- Draw player stats ----
        if (!isBazaar) {
            GameRenderer.drawThreeStatBarsDefault(g, 0xEDB757, panelX + 2, panelY, width - 4, statsHeight,
                    session.goldCount, session.silverCount, session.bronzeCount, true);
        } else {
            GameRenderer.drawStatBox(g, 0xEDB757, panelX + 2, panelY, width - 4, detailHeight,
                    session.rubyCount, true);
        }

        // ---- Draw panel edges ----
        GameRenderer.drawPanelEdges(g, 0, 0, width, height, 1);

        // Translation is reset to the origin so the popup layers draw at absolute screen
        // positions. The popup is drawn last so it appears above the dialog.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

        // ---- Draw popup dialogs ----
        if (dialog != null) {
            dialog.paint(g, -1, -1);
        }
        if (popupMenu != null) {
            popupMenu.paintList(g);
        }
    }

    /**
     * Maps bottom cursor 0 to index 20 in the hero's attributes. It returns -1 when the grid,
     * session or attributes are missing.
     */
    public final short getBottomIndex() {
        if (bottomPanel == null) return -1;
        if (session == null) return -1;
        if (session.attributes == null) return -1;
        return (short)(bottomPanel.cursorIndex + 20);
    }

    public final Equipment getBottomItem() {
        if (session == null) return null;
        if (session.attributes == null) return null;
        // The item comes from the hero's attributes at the index from getBottomIndex.
        return session.attributes.getItemAt(getBottomIndex());
    }

    public final short getTopIndex() {
        if (topPanel == null) return -1;
        if (items == null) return -1;
        // Returns the grid's flat cursor index, or -1 when the grid or the item list is missing.
        return (short)topPanel.cursorIndex;
    }

    public final Equipment getTopItem() {
        // The lookup uses the cursor's row and column rather than cursorIndex.
        return topPanel.itemAt(topPanel.cursorY, topPanel.cursorX);
    }

    /**
     * Returns null only if focus is on neither grid.
     */
    public final Equipment getActiveItem() {
        if (activePanel == topPanel) {
            return getTopItem();
        } else if (activePanel == bottomPanel) {
            return getBottomItem();
        }
        return null;
    }

    public final void release() {
        if (dialog != null) {
            dialog.release();
        }
    }

    /**
     * The text has four lines: a heading with the item name, the per-currency cost, the player's
     * current holdings, and a closing question. The cost source depends on kind: pending fields
     * adjusted by pendingDelta for 0x2D, range and gold fields for 0x0B, and raw pending fields
     * otherwise.
     */
    public final String buildPurchaseInfo(Equipment item) {
        StringBuffer info = new StringBuffer();
        info.append("\u8d2d\u4e70\u7269\u54c1\u4fe1\u606f");
        info.append("\n");
        info.append("\u4f60\u5c06\u8d2d\u4e70\u7684\u662f:" + item.name);
        info.append("\n");
        info.append("\u4f60\u9700\u8981\u82b1\u8d39:");
        int goldCost = item.pendingX;
        int silverCost = item.pendingY;
        int bronzeCost = item.pendingZ;
        if (kind == 0x2D) {
            int[] costs = Strings.pendingDelta(goldCost, silverCost, bronzeCost);
            silverCost += costs[0];
            bronzeCost += costs[1];
        } else if (kind == 0x0B) {
            // Screen 0x0B uses the same three fields that paint() shows as its stats, in place of
            // the pending costs.
            goldCost = item.rangeMin;
            silverCost = item.rangeMax;
            bronzeCost = item.costGold;
        }
        // Only positive costs are listed, each multiplied by priceMultiplier. For example, a gold
        // cost of 3 with multiplier 2 shows 6, in red if the player holds only 5 gold.
        if (goldCost > 0) {
            info.append(" ");
            info.append(TextUtil.colorText("" + goldCost * priceMultiplier, Game.localPlayer.goldCount >= goldCost * priceMultiplier ? 0x6325F5 : 0xff0000));
            info.append(" \u91d1");
        }
        if (silverCost > 0) {
            info.append(" ");
            info.append(TextUtil.colorText("" + silverCost * priceMultiplier, Game.localPlayer.silverCount >= silverCost * priceMultiplier ? 0x6325F5 : 0xff0000));
            info.append(" \u94f6");
        }
        if (bronzeCost > 0) {
            info.append(" ");
            info.append(TextUtil.colorText("" + bronzeCost * priceMultiplier, Game.localPlayer.bronzeCount >= bronzeCost * priceMultiplier ? 0x6325F5 : 0xff0000));
            info.append(" \u94dc");
        }
        info.append("\n");
        info.append(" \u73b0\u62e5\u6709:");
        // Holdings are listed unscaled, each currency in its own fixed colour.
        info.append(TextUtil.colorText("" + Game.localPlayer.goldCount, 0x2463CE) + " \u91d1");
        info.append(" " + TextUtil.colorText("" + Game.localPlayer.silverCount, 0x015CF7) + " \u94f6");
        info.append(" " + TextUtil.colorText("" + Game.localPlayer.bronzeCount, 0x7B1700) + " \u94dc");
        info.append("\n");
        // This reads Game.localPlayer rather than the session passed to the constructor.
        info.append(Strings.text(0x0185) + Strings.text(1) + "?");
        return info.toString();
    }

}
