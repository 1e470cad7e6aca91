/*
 * Builds a ten-row list from the slots of Item2.missions, each row showing a title and, for titled
 * slots, a goal-status text, and draws it as a striped, scrolling list. Selection state (selected,
 * scrollOffset, visibleCount) is changed only through moveUp and moveDown, and drawList recomputes
 * visibleCount on every paint. Confirming a row opens a ChoiceList popup whose kind decides how
 * the next confirm is handled: kind 0 is the action menu, 1 the detail list, 2 a confirmation, and
 * 3 or 4 a prompt from showPrompt. Results reach the listener as codes 0, 1, 11 or 12, and
 * getLabel supplies the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

/** 
 * Map NPC menu screen
 */
public final class MapNpcMenu extends BaseScreen {
	// Menu panel dimensions
	private static final int itemHeight = Strings.fontHeight;
	/**
	 * Static fields read renderer values once, when the class initialises; bottomMargin is
	 * subtracted from the list height in draw.
	 */
	private static final int bottomMargin = GameRenderer.headerHeight;
	/**
	 * Upper bounds that the constructor uses to clamp the requested panel size.
	 */
	private static int maxWidth = GameRenderer.screenWidth;
	private static int maxHeight = GameRenderer.screenHeight;

	// Menu entries and actual panel size
	private int width = GameRenderer.screenWidth;
	/**
	 * These fields shadow BaseScreen's width and height; the constructor copies the clamped values
	 * into them, and draw reads them.
	 */
	private int height = GameRenderer.screenHeight;
	private static String[] names;
	private static String[] descriptions;
	/**
	 * Holds each row's missionId; empty slots keep the array default of 0, and confirm on the list
	 * ignores rows whose id is not positive.
	 */
	public static int[] npcIds;
	// Currently selected menu item
	private int selected;

	// Rendering state
	private int scrollOffset;
	/**
	 * Fixed at 10 by the constructor; moveUp and moveDown wrap on this value, not on the number of
	 * visible rows.
	 */
	private int itemCount;
	/**
	 * Stays 0 until the first drawList call, so constructor-time moves scroll with every step (see
	 * moveSelectionTo).
	 */
	private int visibleCount;

	// Optional details panel shown for the chosen entry
	private TextBox detailPanel;
	// Context menu for the selected entry
	public ChoiceList popupMenu = null;
	public static int lastOpenedIndex = -1;

	/** Creates the NPC menu and fills its entries */
	public MapNpcMenu(final int screenWidth, final int screenHeight) {
		super((short) 9);
		// Clamp the panel to the screen size
		super.width = screenWidth > maxWidth ? maxWidth : screenWidth;
		super.height = screenHeight > maxHeight ? maxHeight : screenHeight;
		width = super.width;
		height = super.height;
		// The three arrays are static, so building a second menu replaces the entries any other
		// instance reads, and refresh on any instance nulls them for all.
		names = new String[10];
		descriptions = new String[10];
		npcIds = new int[10];
		// Always 10, because the arrays are created with a fixed length of ten.
		itemCount = names.length;
		int npcListIndex = 0;
		// Walks the ten mission slots in order, so row i always mirrors Item2.missions[i].
		while (npcListIndex < 10) {
			final Item2 item2;
			// An empty slot gets Strings.get(405), a null description and an id of 0.
			if((item2 = Item2.missions[npcListIndex]) == null) {
				names[npcListIndex] = Strings.get(405);
			} else {
				npcIds[npcListIndex] = item2.missionId;
				// A mission without a title still records its id but shows "--" and gets no
				// description.
				if(item2.title == null) {
					names[npcListIndex] = "--";
				} else {
					names[npcListIndex] = item2.title;
					// The status text depends on whether Item2.allGoalsMet holds for the local
					// player at construction time; it is not recomputed later.
					if((Item2.allGoalsMet(item2, Game.localPlayer))) {
						descriptions[npcListIndex] = TextUtil.colorize(Strings.get(324), 16711680);
					} else {
						descriptions[npcListIndex] = Strings.get(325);
					}
					// In guided states 10 and 11 at depth 6, the row whose missionId equals
					// Game.selectedId is preselected.
					if(((Game.activeType == 10) && (Game.depth == 6)) && (item2.missionId == Game.selectedId)) {
						moveSelectionTo(npcListIndex);
					} else {
						if(((Game.activeType == 11) && (Game.depth == 6)) && (item2.missionId == Game.selectedId)) {
							moveSelectionTo(npcListIndex);
						}
					}
				}
			}
			++npcListIndex;
		}
	}

	/** Releases the cached entry lists */
	@Override
	public final void refresh() {
		// drawList returns early while these are null, so the list draws nothing after a refresh.
		names = null;
		descriptions = null;
		npcIds = null;
	}

	/** Draws the menu view with its border, list and open panels */
	public final void draw(final Graphics graphics, final int xOffset, final int yOffset, final boolean isFullScreen) {
		final int headerHeight = TrainingSlotPanel.TITLE_BAR_HEIGHT;
		// Only full-screen mode clears the background and draws the frame and title bar; embedded
		// mode draws the list at the caller's offset.
		if (isFullScreen) {
			graphics.setClip(0, 0, width, height);
			graphics.setColor(6310728);
			graphics.fillRect(0, 0, width, height);
			GameRenderer.drawFramedPanel(graphics, 0, 0, width, height, 6310728);
			GameRenderer.drawLabeledBarSimple(graphics, Strings.get(403), 0, 0, width, headerHeight, 1);
		}
		// For example, a height of 320 with a header of 25 and a bottomMargin of 25 leaves 270
		// pixels for rows.
		final int contentHeight = (height - headerHeight) - bottomMargin;
		if (isFullScreen) {
			// height - contentHeight - bottomMargin equals headerHeight, so the list starts just
			// below the title bar.
			drawList(graphics, 0, height - contentHeight - bottomMargin, width, contentHeight, selected, scrollOffset, 6310728, 16709814, 14409379, 16764491);
		} else {
			drawList(graphics, xOffset, yOffset, width, contentHeight, selected, scrollOffset, 6310728, 16709814, 14409379, 16764491);
		}
		if (detailPanel != null) {
			detailPanel.paint(graphics, -1, -1);
		}
		if (popupMenu != null) {
			popupMenu.paintList(graphics);
		}
		// Resets the clip to the full screen so that later drawing is not limited to the panel.
		graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
	}

	/** Draws the menu as a full-screen view */
	@Override
	public final void paint(final Graphics graphics, final int xOffset, final int yOffset) {
		draw(graphics, xOffset, yOffset, true);
	}

	/** Draws visible menu rows, descriptions, slider, and paging frames */
	private void drawList(final Graphics graphics, final int xOffset, final int yOffset, final int screenWidth, final int contentHeight, final int selectedIndex, final int scrollOffset, final int textColor, final int evenRowColor, final int oddRowColor, final int highlightColor) {
		int row = 0;
		// While Clock.canOpen() returns true, the list draws nothing, including the scroll bar.
		if(Clock.canOpen()) {
			return;
		}
		if((names) == null || (descriptions) == null) {
			return;
		}
		final int itemCount = names.length;
		// Despite its name, this local is the number of rows: with contentHeight 270 and a font
		// height of 16, (268)/16 gives 16 rows. contentHeight must be at least fontHeight + 2, or
		// the division on the next line is by zero.
		final int itemHeight = (contentHeight - 2) / MapNpcMenu.itemHeight;
		// Stored so that moveUp and moveDown page against the row count actually drawn.
		visibleCount = itemHeight;
		final int rowHeight = contentHeight / itemHeight;
		final int textOffset = (rowHeight - Strings.fontHeight) >> 1;
		// The width of Strings.get(325) reserves a right-hand column for the status text on every
		// row.
		final int noDescWidth = Strings.font.stringWidth(Strings.get(325)) ;

		for(; row < itemHeight; ++row) {
			// Rows alternate between two colours, and the selected row is overdrawn with the
			// highlight colour.
			graphics.setColor(((row & 1) == 0) ? evenRowColor : oddRowColor);
			final boolean isSelected = selectedIndex == (scrollOffset + row);
			if (isSelected) {
				graphics.setColor(highlightColor);
			}
			graphics.fillRect(xOffset + 1, yOffset + (rowHeight * row) + 1, screenWidth - 2, rowHeight);
			// On the guided screens the selected row opens one centred hint dialog and a pointer;
			// the Game.activeDialog null check keeps it from reopening every frame.
			if((((Game.activeType == 10) && (Game.depth == 6))
					&& isSelected)
					|| (((Game.activeType == 11) && (Game.depth == 6)) && isSelected)) {
				if (Game.activeDialog == null) {
					GameRenderer.openDialogAtCenter(ResourceStrings.replaceToken("请按/cff0000/i确认键/c%U。", (("选择/cff0000/i"
							+ names[scrollOffset + row]) + "/c")), -1, GameRenderer.screenHeight);
					((BaseScreen) Game.activeDialog).y -= ((BaseScreen) Game.activeDialog).height + Strings.fontHeight;
					Game.setRendererVisible(true);
					if ((yOffset + (rowHeight * row) + 1 + (rowHeight / 2)) > (contentHeight >> 1)) {
						Game.onViewportChanged(xOffset + (screenWidth / 2), ((yOffset + (rowHeight * row)
								+ 1) + (rowHeight / 2))
								, 33, 3);
					}
					else {
						Game.onViewportChanged(xOffset + (screenWidth / 2), ((yOffset + (rowHeight * row) + 1) + (rowHeight / 2))
								, 17, 2);
					}
				}
			}
			// Rows beyond the ten entries get only their background stripe.
			if (scrollOffset + row < names.length) {
				graphics.setColor(textColor);
				// The name column is the width minus the status column and 18 pixels of margin;
				// the fitting call trims a further 10.
				final int textWidth = (screenWidth - noDescWidth) - 8 - 10;
				// The baseline sits at the bottom of the row, raised by textOffset so that the
				// text is centred vertically.
				final int textY = (yOffset + (rowHeight * (row + 1))) - textOffset;
				GameRenderer.drawFittedTextAligned(graphics, ((((scrollOffset + row) + 1) + ": ") + names[scrollOffset + row]), xOffset + 4, textY, textWidth - 10
						, isSelected, 4);

				// Anchor 33 is HCENTER|BOTTOM, so the status is centred in the reserved right
				// column on the same baseline as the name.
				final TextUtil text;
				(text = TextUtil.wrap(descriptions[scrollOffset + row])).draw(graphics, ((xOffset + screenWidth) - 4 - (noDescWidth / 2)) - 10, textY, 33);
			}
		}
		final int sliderWidth = 10;
		final int sliderColor = 16773787;
		// A 10-pixel bar, inset 2 pixels from the right edge, spans the full list height.
		GameRenderer.drawScrollBar(graphics, xOffset + (screenWidth - sliderWidth) - 2, yOffset, sliderWidth, contentHeight, scrollOffset, selectedIndex - scrollOffset, visibleCount, itemCount, GameRenderer.gaugeImage, sliderColor, 19539);
		// The down arrow appears only when entries remain below the last visible row.
		if((scrollOffset + itemHeight) < itemCount) {
			GameRenderer.drawFrame(graphics, xOffset + (screenWidth >> 1), yOffset + contentHeight, 17, 3);
		}
	}

	/** Returns the selected entry's name, or the popup menu's selection while it is open */
	public final String getLabel() {
		// Bounds check guards the stale or out-of-range selection; a null names array after
		// refresh still throws here.
		if((selected >= 0) && (selected < (names.length))) {
			// With a kind-2 confirmation open, the label is always Strings.get(31), whichever
			// option is highlighted.
			if((popupMenu) != null) {
				if((popupMenu.kind) == 2) {
					return Strings.get(31);
				}
				return popupMenu.getLabel();
			}
			return names[selected];
		}
		return null;
	}

	/** Returns the currently selected row index */
	public final int getSelectedRow() {
		return selected;
	}

	/** Handles keys for the open menu or a child popup menu */
	@Override
	public final void onEvent(int key, final int keyCode) {
		// While a popup is open, it owns all keys and the list does not move.
		if (popupMenu != null) {
			// The back key closes both the popup and any detail panel in one step.
			if (key == 65537) {
				popupMenu = null;
				detailPanel = null;
				return;
			}
			if ((key == 65536) || (key == 53)) {
				// In a kind-2 confirmation, Strings.get(54) notifies code 0 but leaves the popup
				// open, and Strings.get(55) closes it.
				if ((popupMenu.kind) == 2) {
					if (Strings.get(54).equals(popupMenu.getLabel())) {
						notifyListener(0);
						return;
					} else {
						if (Strings.get(55).equals(popupMenu.getLabel())) {
							popupMenu = null;
							detailPanel = null;
							return;
						}
					}
				} else {
					// Kinds 3 and 4 come from showPrompt; accepting notifies 11 for kind 3 and 12
					// for kind 4, then closes.
					if (((popupMenu.kind) == 3) || ((popupMenu.kind) == 4)) {
						if (Strings.get(55).equals(popupMenu.getLabel())) {
							popupMenu = null;
							detailPanel = null;
							return;
						} else {
							if (Strings.get(54).equals(popupMenu.getLabel())) {
								if (popupMenu.kind == 3) {
									notifyListener(11);
								} else {
									notifyListener(12);
								}
								popupMenu = null;
								detailPanel = null;
								return;
							}
						}
					} else {
						// In the kind-0 action menu, Strings.get(31) opens a confirmation,
						// Strings.get(30) opens details, and any other entry notifies 0 with the
						// menu still open, so getLabel returns that entry.
						if (popupMenu.kind == 0) {
							if (Strings.get(31).equals(popupMenu.getLabel())) {
								popupMenu = ChoiceList.create(Strings.confirmOptions, new String[]{Strings.get(404)}, null, Strings.fontHeight + 5);
								popupMenu.setColorScheme();
								popupMenu.kind = 2;
								return;
							} else if (Strings.get(30).equals(popupMenu.getLabel())) {
								// If no item matches the row's id, the action menu stays open
								// unchanged.
								final Item2 selectedItem = Item2.findById(npcIds[selected]);
								if (selectedItem != null) {
									final Vector textItem = new Vector();
									final String desc = "\n";
									final String line1 = (((Strings.get(29) + "NPC:") + selectedItem.prereqText) + desc
											+ selectedItem.completeText + "(" + selectedItem.scriptFlag + "," + selectedItem.scriptType + ")");
									// The order of entries matters: index 0 closes, index 1 leads
									// to a type-3 prompt, and index 2, added only when triggerNpc
									// > 0, leads to a type-4 prompt.
									textItem.addElement(Strings.get(43));
									textItem.addElement(line1);
									if (selectedItem.triggerNpc > 0) {
										final String line2 = (((Strings.get(29) + Strings.get(862)) + ":") + desc + selectedItem.triggerText + "(" + selectedItem.triggerType + "," + selectedItem.triggerParam + ")");
										textItem.addElement(line2);
									}
									final String[] getItem = new String[textItem.size()];
									textItem.copyInto(getItem);
									Strings.maxWidth(getItem);
									// The list starts 5 pixels below the screen centre and reaches
									// to 5 pixels above the bottom.
									final int y = (GameRenderer.centerY) + 5;
									final int w = GameRenderer.screenWidth;
									final int h = (GameRenderer.screenHeight - y) - 5;

									popupMenu = new ChoiceList(-1, y, w, h, getItem);
									popupMenu.kind = 1;
									popupMenu.setColorScheme();
									// A list shorter than the space is pinned to the bottom:
									// screenHeight 320 with viewHeight 60 gives a top of 260,
									// before the header adjustment below.
									if ((popupMenu.viewHeight) < h) {
										final int viewHeight = popupMenu.viewHeight;
										popupMenu.top = GameRenderer.screenHeight - viewHeight;
									}
									if ((Game.activeType == 10) && (Game.depth == 8)) {
										popupMenu.selectItem((Strings.get(29) + Strings.get(862)), false);
									} else {
										if ((Game.activeType == 11) && (Game.depth == 8)) {
											popupMenu.selectItem((Strings.get(29) + "NPC"), false);
										}
									}
									popupMenu.top -= GameRenderer.headerHeight;
									// The TextBox fills the area above the list, so its height is
									// the list's final top.
									final int panelHeight = popupMenu.top;
									Item2 entry=selectedItem;

									String p = "";
									p += (entry.summary) + "\n";
									// The goals block is added only when at least one goal target
									// is non-zero.
									if ((entry.goalOneTarget) != 0 || (entry.goalTwoTarget) != 0 || (entry.goalThreeTarget) != 0) {
										p += (TextUtil.colorize(Strings.get(446), 16711680) + ":") + "\n";
										p = p + (Item2.buildGoalText(entry.goalOneTarget, entry.goalOneText, entry.goalOneMax, entry.goalOneProgress, Game.localPlayer));

										p = p + (Item2.buildGoalText(entry.goalTwoTarget, entry.goalTwoText, entry.goalTwoMax, entry.goalTwoProgress, Game.localPlayer));

										p = p + (Item2.buildGoalText(entry.goalThreeTarget, entry.goalThreeText, entry.goalThreeMax, entry.goalThreeProgress, Game.localPlayer));
										p += "\n";
									}
									p = p + (ScriptNode.describeItem(entry));
									final TextBox panel = new TextBox(2, 0);
									panel.mode = 1;
									panel.setColors(16711680, 16177525, 0, 16709814);

									final String name = entry.title;
									final String content = p;

									final short panelWidth = GameRenderer.screenWidth;
									panel.setContent(name, content, 0, 0, panelWidth, panelHeight, -1);
									detailPanel = panel;
								}
								return;
							} else {
								notifyListener(0);
								return;
							}
						} else {
							if (popupMenu.kind == 1) {
								if (popupMenu.getSelectedIndex() == 0) {
									popupMenu = null;
									detailPanel = null;
									return;
								} else {
									if (popupMenu.getSelectedIndex() == 1) {
										final Item2 importedItem = Item2.findById(npcIds[selected]);
										showPrompt(importedItem, popupMenu.getLabel(), (byte) 3);
										return;
									} else {
										if (popupMenu.getSelectedIndex() == 2) {
											final Item2 importedItem = Item2.findById(npcIds[selected]);
											showPrompt(importedItem, popupMenu.getLabel(), (byte) 4);
											return;
										}
									}
								}
							}
						}
					}
				}
			}
			// Keys not consumed above, including confirms that matched no branch, reach the popup;
			// keys 52 and 54 go to the detail panel instead.
			if ((key != 52) && (key != 54)) {
				popupMenu.onEvent(key, keyCode);
			} else {
				if (detailPanel != null) {
					detailPanel.onEvent(key, keyCode);
				}
			}
			return;
		}
		// Maps keyCode 50 or 56 onto key, so up and down work whichever parameter carries them.
		switch (keyCode) {
			case 50: {
				key = keyCode;
				break;
			}
			case 56: {
				key = keyCode;
				break;
			}
		}
		switch (key) {
			case 50: {
				moveUp(true);
				GameRenderer.scrollTick = 0;
				break;
			}
			case 56: {
				moveDown(true);
				GameRenderer.scrollTick = 0;
				break;
			}
			case 65537: {
				// Outside kind 176, refresh clears the shared arrays before the listener is told.
				if (kind == 176) {
					notifyListener(1);
				} else {
					refresh();
					notifyListener();
				}
				break;
			}
			case 53:
			case 65536: {
				// Confirm acts only on rows with a positive mission id, so empty slots do nothing.
				if ((selected >= 0) && (selected < (npcIds.length))
						&& (npcIds[selected]) > 0) {
					// Kind 176 reports the row with code 0 at once, without opening an action
					// menu.
					if (kind == 176) {
						notifyListener(0);
					} else {
						Vector textItem = new Vector();
						String[] getItem = null;
						textItem.addElement(Strings.get(30));
						textItem.addElement(Strings.get(31));
						textItem.addElement("查找拥有该任务玩家");
						getItem = new String[textItem.size()];
						textItem.copyInto(getItem);
						// The entries are only measured; the menu shows Strings.popupItems
						popupMenu = new ChoiceList(-1, -1, Strings.maxWidth(getItem) + 10, -1
								, Strings.popupItems);
						popupMenu.kind = 0;
						popupMenu.setColorScheme();
						// Guided state 10 at depth 7 highlights the Strings.get(30) entry.
						if ((Game.activeType == 10) && (Game.depth == 7)) {
							popupMenu.selectItem(Strings.get(30), true);
							break;
						} else {
							break;
						}
					}
				}
				break;
			}
		}
	}

	/** Moves the visible selection upward */
	private void moveUp(final boolean wrap) {
		// With wrap, moving up from row 0 with itemCount 10 and visibleCount 6 selects row 9 and
		// scrolls to offset 4.
		--selected;
		if((selected) < 0) {
			if(wrap) {
				selected = itemCount - 1;
				final int lastPage = itemCount - visibleCount;
				int offset = 0;
				// If every entry fits, lastPage is negative and the offset stays 0.
				if(lastPage >= 0) {
					offset = lastPage;
				}
				scrollOffset = offset;
			} else {
				selected = 0;
			}
		}
		// Scrolls up just far enough to keep the selection visible.
		if((selected) < (scrollOffset)) {
			scrollOffset = selected;
		}
	}

	/** Moves the visible selection downward */
	private void moveDown(final boolean wrap) {
		// Moving past the last row wraps to the top when wrap is set, and otherwise stays on the
		// last row.
		++selected;
		if((selected) >= (itemCount)) {
			if(wrap) {
				selected = 0;
				scrollOffset = 0;
			} else {
				selected = itemCount - 1;
			}
		}
		// Scrolls one row at a time, which is enough because the selection moves by one.
		if((selected) >= (scrollOffset + visibleCount)) {
			++scrollOffset;
		}
	}

	/** Forwards the tick to the details panel */
	public final void release() {
		// The details panel's release is called only while the panel exists.
		if((detailPanel) != null) {
			detailPanel.release();
		}
	}

	/** Steps the selection to the given index without wrapping */
	public final void moveSelectionTo(final int d) {
		// Moves one step at a time through moveUp or moveDown so that scrolling stays consistent.
		// In the constructor visibleCount is still 0, so moving from 0 to 3 leaves scrollOffset at
		// 3, with the selected row first.
		final int steps = Math.abs(d - selected);
		final int upward = (d - selected) < 0 ? 1 : 0;
		for(int i = 0; i < steps; ++i) {
			if(upward != 0) {
				moveUp(false);
			} else {
				moveDown(false);
			}
		}
	}

	/** Displays a context action prompt for the selected NPC */
	private void showPrompt(final Item2 entry, final String actionName,
                            final byte actionType) {
		// If no entry is found, no prompt opens and any current popup remains.
		if(entry == null) {
			return;
		}
        // While the local player is active or has an active sibling, a message is shown instead of
        // a prompt.
        if (Game.localPlayer.isActive() || Game.localPlayer.hasActiveSibling()) {
            MainMidlet.loader.showMessage(Strings.get(327), "运镖时不能使用地图跳转功能！", false);
            return;
        }
			// The prompt names the action, then Strings.get(860), then either Strings.get(1267)
			// with the player's totalAmount(46578), or Strings.get(1268) when the entry has no map
			// position.
			String text = (actionName + "\n") + Strings.get(860) + ": ";
			text = entry.hasMapPosition() ? (text + Strings.get(1267))
					+ (Game.localPlayer.attributes).totalAmount(46578) : text
					+ Strings.get(1268);
			final int top = GameRenderer.centerY - 80;
			final String promptText = text;
			// A 110-pixel text area begins 80 pixels above the centre, and the confirm options sit
			// 5 pixels below it.
			popupMenu = new ChoiceList(-1, top + 110 + 5, -1, -1, Strings.confirmOptions, null, -1, top, -1, 110, new String[]{promptText}, null);
			popupMenu.autoScroll = false;
			// Storing actionType as kind is what makes accepting report 11 or 12 in onEvent.
			popupMenu.kind = actionType;
			// In guided states, Strings.get(54) is highlighted in advance: state 10 at depth 9 for
			// type 4, and state 11 at depth 9 for type 3.
			if((Game.activeType == 10) && (Game.depth == 9) && (actionType == 4)) {
				popupMenu.selectItem(Strings.get(54), true);
			}
		else if((Game.activeType == 11) && (Game.depth == 9) && (actionType == 3)) {
            popupMenu.selectItem(Strings.get(54), true);
        }
	}
}
