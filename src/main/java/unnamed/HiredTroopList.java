package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Hired Troop list panel (雇佣兵信息)
 */
public final class HiredTroopList extends BaseScreen {
	/** Hired soldiers */
	public Vector soldiers = new Vector();

	/** First visible hired troop index */
	public int scrollTop;

	/** Visible row count */
	private int visibleRows;

	/** Number of hired troops */
	public int count;

	/** Current selected hired troop index */
	public int cursor;

	/** Row height in pixels */
	private int rowHeight;

	/** Whether list content exceeds visible space */
	private boolean overflow;

	/** Scroll arrow height */
	private int bottomPadding;

	/** Body text area height */
	private int bodyHeight;

	/** Last confirmed selection label */
	private String selectedValue;

	/** Action menu for the selected troop */
	private ChoiceList popupMenu;

	/** Creates the hired troop panel */
	public HiredTroopList(final Vector soldiers) {
		super((short) 190);
		this.overflow = false;
		this.bottomPadding = 3;
		// One line of text plus 27 pixels for the gauge bars and 20 more for spacing.
		this.bodyHeight = (Strings.fontHeight) + 27 + 20;
		this.selectedValue = null;
		this.popupMenu = null;
		this.soldiers = soldiers;
		if ((GameRenderer.focusImage) != null) {
			// The bottom padding follows the focus image height so the down arrow fits.
			bottomPadding = (GameRenderer.focusImage.getHeight()) + 2;
		}
		height = GameRenderer.screenHeight;
		width = GameRenderer.screenWidth;
		layout();
	}

	/** Removes a follower from the locally cached hired troop list */
	public final void removeSoldier(final Hero hero) {
		if (soldiers == null) {
			return;
		}
		for (int i = 0; i < soldiers.size(); ++i) {
			final Hero soldier;
			// After a removal the loop index still moves on, so an adjacent duplicate of the same
			// type is skipped. count and the scroll state are not recalculated here.
			if (((soldier = (Hero) soldiers.elementAt(i)) != null) && (soldier.typeId == (hero).typeId)) {
				soldiers.removeElementAt(i);
			}
		}
	}

	/** No cached resources to release */
	public final void refresh() {
	}

	/** Draws the hired troop panel */
	public final void paint(final Graphics g, final int xOffset, final int yOffset) {
		int y = 25;
		g.setColor(14071937);
		g.fillRect(x, this.y, width, height);
		// The counter shows the cursor from 1: cursor 0 of 3 reads 1/3.
		GameRenderer.drawLabeledBarSimple(g, ("我的雇佣兵列表" + "(" + (cursor + 1)) + "/" + count + ")", 0, 0, GameRenderer.screenWidth, 25, 1);
		for (int i = scrollTop; (i < scrollTop + visibleRows) && (i < soldiers.size()); ++i) {
			final Hero soldier;
			if (((soldier = (Hero) soldiers.elementAt(i)) != null)) {
				if ((soldier.sprite) == null) {
					soldier.sprite = soldier.createSprite(false);
				}
				final int arrowY = y + rowHeight / 2;
				g.fillRect(x, y, width, rowHeight);
				g.setColor(0);
				GameRenderer.drawLabeledBarSimple(g, soldier.title + "  " + Strings.categoryNames[((Unit) soldier).category] + "  " + Strings.get(Strings.variantNameIds[((Unit) soldier).variant]), x, y, width, 25, 1);

				// Row body: level, battle state, remaining time, sprite and HP/MP bars
				final int left = x + 10;
				final int bodyTop = y + 25;
				if (i == cursor) {
					g.setColor(14409379);
				} else {
					g.setColor(16708034);
				}
				// Row bodies fill from x 0 rather than from this.x.
				g.fillRect(0, bodyTop, width, bodyHeight);
				final int textX = left + 35;
				final String levelText = Strings.attributeName(10) + soldier.getStat((byte) 10);
				g.setColor(10826303);
				g.drawString(levelText, left + textX, bodyTop + Strings.fontHeight, 36);
				final int statusX = textX + Strings.font.stringWidth(levelText) + 10;
				String status;
				if (isFighting(soldier)) {
					status = "  " + TextUtil.colorize("出战", 16711680);
				} else {
					status = "  未出战";
				}
				TextUtil.parse(status).draw(g, statusX, bodyTop + Strings.fontHeight, 36);
				g.setColor(10826303);
				final String timeText = TextUtil.colorize("剩余时间:", 16711680) + soldier.lastActionTime + Strings.get(524);
				TextUtil.parse(timeText).draw(g, (left << 1) + 35, bodyTop + (Strings.fontHeight << 1), 36);
				Strings.font.stringWidth(timeText);
				if (soldier.sprite != null) {
					// The clip is widened before each sprite so it is not cut to an earlier clip.
					g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
					soldier.sprite.advanceFrame();
					soldier.sprite.setFlipped(true);
					soldier.sprite.draw(g, left + 20, bodyTop + rowHeight / 2);
				}
				GameRenderer.drawExpBar(g, left + 20 + 15, bodyTop + bodyHeight - 27, 50, 5, GameRenderer.barIcons[0], 4522808, 16759552, 10826303,
						soldier.getStat((byte) 0), soldier.getStat((byte) 2), true, true);
				GameRenderer.drawExpBar(g, left + 20 + 15, bodyTop + bodyHeight - 18, 50, 5, GameRenderer.barIcons[1], 4522808, 1488895, 4672758,
						soldier.getStat((byte) 1), soldier.getStat((byte) 3), true, true);

				if (i == cursor) {
					GameRenderer.drawFrame(g, x, arrowY, 6, 1);
				}
				y += rowHeight;
			}
		}
		if(overflow) {
			if((scrollTop) > 0) {
				GameRenderer.drawFrame(g, x + (width / 2), this.y, 17, 2);
			}
			if((scrollTop + visibleRows) < count) {
				final int arrowBottom = this.y + height - bottomPadding;
				GameRenderer.drawFrame(g, x + (width / 2), arrowBottom, 17, 3);
			}
		}
		if(popupMenu != null) {
			popupMenu.paint(g, xOffset, yOffset);
		}
	}

	/** Checks whether a hired troop is currently fighting */
	private static boolean isFighting(final Hero hero) {
		if((Game.localPlayer.children) == null) {
			return false;
		}
		// A soldier counts as fighting when any active unit has the same type id.
		for(int i = 0, count = (Game.localPlayer.children.size()); i < count; ++i) {
			final Unit unit;
			if(((unit = (Unit) (Game.localPlayer.children.elementAt(i)))
					!= null) && (unit.typeId == (hero).typeId)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the action confirmed by the user */
	public final String getLabel()
	{
		return selectedValue;
	}

	/** Removes the selected hired troop from the local cache */
	public final void removeSelected() {
		if((cursor >= 0) && (cursor < (soldiers.size()))) {
			soldiers.removeElementAt(cursor);
			return;
		}
	}

	/** Returns selected hired troop */
	public final Hero getSelectedSoldier() {
		if((cursor >= 0) && (cursor < soldiers.size())) {
			return (Hero) soldiers.elementAt(cursor);
		}
		return null;
	}

	/** Handles selection and cancellation keys */
	public final void onEvent(final int key, final int keyCode) {
		String[] getItem;
		if (popupMenu != null) {
			if ((key == 65537)) {
				popupMenu = null;
				return;
			}
			if ((key == 65536) || (key == 53)) {
				// The label is only kept during notifyListener(0), so listeners must read getLabel
				// inside the callback; afterwards it is null.
				selectedValue = popupMenu.getLabel();
				notifyListener(0);
				popupMenu = null;
				selectedValue = null;
				return;
			}

			popupMenu.onEvent(key, keyCode);
			return;
		}

		switch (key) {
			case 50:
				// Wrapping to the last row also scrolls to the last page, or to 0 when all rows
				// fit.
				if (--cursor < 0) {
					cursor = count - 1;
					scrollTop = (count - visibleRows) < 0 ? 0 : count - visibleRows;
				} else if (cursor < scrollTop) {
					--scrollTop;
				}
				return;
			case 65536:
			case 53:
				if (getSelectedSoldier() == null) {
					return;
				}
				 getItem = new String[] {Strings.get(146), Strings.get(38), Strings.get(39),
						 "取消雇佣", "复原HP/MP"};
				popupMenu = new ChoiceList(getItem);
				popupMenu.setColorScheme();
				break;
			case 56:
				if (++cursor >= count) {
					cursor = 0;
					scrollTop = 0;
				} else {
					if (cursor >= scrollTop + visibleRows) {
						++scrollTop;
					}
					break;
				}
				break;
			case 65537:
				notifyListener(1);
        		break;
			default:
		}
	}

	/** No per-tick work */
	public final void release() {
	}

	/** Recalculates list metrics */
	public final void layout() {
		// Space for both scroll arrows is taken off the screen height.
		final int available = height - ((bottomPadding) << 1);
		int total;
		if((soldiers) == null) {
			return;
		}
		count = (soldiers.size());
		visibleRows = (count);
		rowHeight = 25 + (bodyHeight);
		// When rows overflow, visibleRows is floored: e.g. 300 pixels with 90-pixel rows shows 3.
		if(((total = (rowHeight * count)) > available)) {
			overflow = true;
			visibleRows = (available / rowHeight);
		}
	}

}
