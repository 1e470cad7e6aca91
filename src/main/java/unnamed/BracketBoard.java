/*
 * A table screen built from an optional title, header strings and a grid of cell strings, each
 * parsed once into a TextUtil; the constructor works out how many rows fit and how wide each
 * column is. onEvent moves selectedIndex and the firstVisible window on the step codes and passes
 * the confirm or cancel codes to the listener. paint draws the title, the header row, alternately
 * filled visible rows and a gauge when not all rows fit. Cells wider than their column are
 * clipped, and on the selected row they scroll sideways over successive paint calls using the
 * per-column scrollOffsets and scrollTicks, which resetScroll clears on every selection step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BracketBoard extends BaseScreen {
	/**
	 * Optional values in row order; getSelectedItem indexes it with selectedIndex and returns null
	 * when it is unset or shorter than that index.
	 */
	public Object[] items;
	/**
	 * Colors are packed 0xRRGGBB values, as Graphics.setColor takes them.
	 */
	private int textColor = 6310728;
	private int evenRowColor = 14409379;
	private int oddRowColor = 16709814;
	private int selectedColor = 16764491;
	private int headerColor = 10669412;
	private int headerLineColor = 6919462;
	private int tagColor = 6400;
	/**
	 * Set by the constructor only when there are more rows than fit; it takes GameRenderer.hudGap
	 * pixels of width for the gauge and turns on the gauge and the marker below the box in paint.
	 */
	private boolean scrollable = false;
	/**
	 * Package-visible so FusionPanel reads the highlighted row directly; onEvent keeps it within 0
	 * to rowCount - 1 by wrapping.
	 */
	int selectedIndex;
	/**
	 * paint draws rows firstVisible through firstVisible + visibleRows - 1.
	 */
	private int firstVisible;
	private int visibleRows;
	private int rowCount;
	int columnCount;
	/**
	 * Integer share of the inner width per column, so up to columnCount - 1 pixels can be left
	 * over at the right.
	 */
	private int columnWidth;
	private int rowHeight = Strings.fontHeight;
	/**
	 * rowHeight equals Strings.fontHeight here, so this is 0. Recompute it if rowHeight ever
	 * changes.
	 */
	private int textOffsetY = (rowHeight - Strings.fontHeight) / 2;
	/**
	 * Written by paint as the y where rows start, and used there as the top of the gauge.
	 */
	private int headerBottom;
	private int scrollbarHeight;
	private Vector headers = new Vector();
	private Vector cells = new Vector();
	private String title = null;
	/**
	 * Per-column anchor: with 8 the text is drawn from x + columnWidth, the column's right edge;
	 * with 4 it is drawn from the left edge. 0x10 is ORed in at every draw.
	 */
	int[] columnAlign;
	/**
	 * When true, column 0 takes the clipping, scrolling branch in paint for text wider than its
	 * column.
	 */
	boolean truncateText;
	/**
	 * Set by lockLayout; it sends every column through the first clipping branch in paint.
	 */
	private boolean layoutLocked = false;
	/**
	 * Horizontal scroll position in pixels of each column's over-wide text on the selected row.
	 */
	private int[] scrollOffsets;
	/**
	 * Paint-call counter per column; the matching offset advances only when it reaches a multiple
	 * of 4.
	 */
	private int[] scrollTicks;

	public final Object getSelectedItem() {
		if (items == null)
			return null;
		else {
			int selIdx = this.selectedIndex;
			if (selIdx < 0 || selIdx >= this.items.length)
				return null;
			else
				return this.items[selIdx];
		}
	}

	/**
	 * Anchors the last column at its left edge and sets layoutLocked, so paint clips and scrolls
	 * any over-wide cell in any column; it only has an effect once the constructor has built
	 * columnAlign.
	 */
	public final void lockLayout(boolean lock) {
		if (this.columnAlign == null)
			return;
		this.columnAlign[this.columnAlign.length - 1] = 4;
		this.layoutLocked = true;
	}

	/**
	 * columnCount comes from headers and is then replaced by the length of the first cell row when
	 * cells is given, so a non-null cells array needs at least one row and every row needs at
	 * least columnCount entries.
	 */
	private BracketBoard(int x, int y, int width, int height, String title, String[] headers, String[][] cells) {
		super((short) 16);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.title = title;
		if (headers != null) {
			for (int i = 0; i < headers.length; i++)
				this.headers.addElement(TextUtil.parse(headers[i]));
			this.columnCount = headers.length;
		}
		if (cells != null) {
			this.columnCount = cells[0].length;
			this.rowCount = cells.length;
		}
		this.columnAlign = new int[this.columnCount];
		for (int i = 0; i < this.columnCount; i++)
			this.columnAlign[i] = 4;
		// Tables of three or more columns anchor the last column at its right edge, e.g. three
		// columns give {4, 4, 8}.
		if (this.columnCount >= 3)
			this.columnAlign[this.columnCount - 1] = 8;
		this.scrollOffsets = new int[this.columnCount];
		this.scrollTicks = new int[this.columnCount];
		for (int i = 0; i < this.rowCount; i++) {
			TextUtil[] row = new TextUtil[this.columnCount];
			for (int j = 0; j < this.columnCount; j++)
				row[j] = TextUtil.parse(cells[i][j]);
			this.cells.addElement(row);
		}
		// 6 covers the 3-pixel margins at top and bottom. The title and the header row each take a
		// bar of TrainingSlotPanel.TITLE_BAR_HEIGHT pixels.
		int availableHeight = height - 6;
		if (headers != null)
			availableHeight -= TrainingSlotPanel.TITLE_BAR_HEIGHT;
		if (title != null)
			availableHeight -= TrainingSlotPanel.TITLE_BAR_HEIGHT;
		// For example, with height 120, headers only, a bar height of 20 and rowHeight 16, (120 -
		// 6 - 20) / 16 = 5 rows fit; 12 rows make the table scrollable, while 3 rows cut
		// visibleRows to 3.
		this.visibleRows = availableHeight / rowHeight;
		if (this.visibleRows > this.rowCount)
			this.visibleRows = this.rowCount;
		else if (this.visibleRows < this.rowCount)
			this.scrollable = true;
		// 8 leaves 4-pixel margins on each side, matching the rows that start at x + 4; with width
		// 176, hudGap 6 and 3 columns, (176 - 8 - 6) / 3 = 54.
		int cellWidth = width - 8;
		if (this.scrollable)
			cellWidth -= GameRenderer.hudGap;
		// With neither headers nor cells, columnCount stays 0 and this guard avoids a division by
		// zero.
		if (this.columnCount != 0)
			this.columnWidth = cellWidth / this.columnCount;
	}

	public static BracketBoard create(int x, int y, int w, int h, String[] headers, String[][] cells) {
		return createWithTitle(x, y, w, h, null, headers, cells);
	}

	public static BracketBoard createWithTitle(int x, int y, int w, int h, String title, String[] headers,
			String[][] cells) {
		BracketBoard result = null;
		result = new BracketBoard(x, y, w, h, title, headers, cells);
		return result;
	}

	public static BracketBoard createCentered(int w, int h, String[] headers, String[][] cells) {
		// Centres the box using >> 1 as halving, e.g. screen width 240 and w 200 give x = 20.
		return create((GameRenderer.screenWidth - w) >> 1, (GameRenderer.screenHeight - h) >> 1, w, h, headers, cells);
	}

	public static BracketBoard create(int w, int h, String[] headers, String[][] cells) { return createCentered(w, h, headers, cells); }

	public static BracketBoard createSingle(String title, String[][] cells) {
		// A single header makes paint draw it as a full-width labelled bar instead of a column
		// header row.
		String[] headers = new String[] { title };
		return create(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, headers, cells);
	}

	/**
	 * Codes 53 and 65536 report 0 to the listener and 65537 or 65540 report 1; 56 and 50 step the
	 * selection down and up with wraparound, moving firstVisible by one row when the selection
	 * leaves the window.
	 */
	public final void onEvent(int eventCode, int param) {
		switch (eventCode) {
		case 53:
		case 65536:
			this.notifyListener(0);
			break;
		case 56:
			this.selectedIndex++;
			// Stepping past the last row wraps to row 0 and scrolls back to the top.
			if (this.selectedIndex >= this.rowCount) {
				this.selectedIndex = 0;
				this.firstVisible = 0;
			} else if (this.selectedIndex >= this.firstVisible + this.visibleRows)
				this.firstVisible++;
			// Clearing the scroll state makes the newly selected row's wide text start from the
			// column edge.
			this.resetScroll();
			break;
		case 50:
			this.selectedIndex--;
			// Stepping above row 0 wraps to the last row and shows the final page, e.g. 12 rows
			// with 5 visible give firstVisible 7.
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.rowCount - 1;
				this.firstVisible = this.rowCount - this.visibleRows;
				if (this.firstVisible < 0)
					this.firstVisible = 0;
			} else if (this.selectedIndex < this.firstVisible)
				this.firstVisible--;
			this.resetScroll();
			break;
		case 65537:
		case 65540:
			this.notifyListener(1);
			break;
		}
	}

	/**
	 * Draws in order the marker below the box, the framed background, the title, the headers, the
	 * rows and the gauge; the clip is narrowed for each over-wide cell and restored to the box
	 * after it.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		int drawX = this.x;
		int drawY = this.y;
		// The marker is drawn before the clip is set, and only while rows remain below the
		// selection.
		if (this.scrollable && this.selectedIndex < this.rowCount - 1)
			GameRenderer.drawFrame(g, drawX + (this.width >> 1), drawY + this.height - 4, 17, 3);
		g.setClip(drawX, drawY, this.width, this.height);
		GameRenderer.drawFramedPanel(g, drawX, drawY, this.width, this.height, this.oddRowColor);
		int cellX = drawX + 4;
		int cellY = drawY + 3;
		int headerTop = drawY;
		// A title pushes the header and the rows down by one bar height.
		if (this.title != null) {
			g.setColor(this.textColor);
			GameRenderer.drawLabeledBarSimple(g, this.title, drawX, drawY, this.width, TrainingSlotPanel.TITLE_BAR_HEIGHT, 1);
			headerTop += TrainingSlotPanel.TITLE_BAR_HEIGHT;
			cellY = headerTop;
		}
		int startY;
		// Two or more headers form a filled header row with a 2-pixel underline and a right-hand
		// strip that also covers the gauge column when scrollable.
		if (this.headers.size() == 1) {
			g.setColor(this.textColor);
			TextUtil headerText = (TextUtil) this.headers.elementAt(0);
			if (headerText != null)
				GameRenderer.drawLabeledBarSimple(g, headerText.text, drawX, drawY, this.width,
						TrainingSlotPanel.TITLE_BAR_HEIGHT, 1);
			cellY = headerTop + TrainingSlotPanel.TITLE_BAR_HEIGHT;
			startY = cellY;
		} else if (this.headers.size() > 1) {
			int headerX = cellX;
			int headerY = cellY;
			g.setColor(this.headerColor);
			g.fillRect(headerX, headerY, this.width - 8, this.rowHeight);
			g.setColor(this.headerLineColor);
			g.fillRect(headerX, headerY + this.rowHeight, this.width - 8, 2);
			if (this.scrollable)
				g.fillRect(headerX + this.width - 8 - GameRenderer.hudGap, headerY, 2 + GameRenderer.hudGap,
						this.rowHeight + 2);
			else
				g.fillRect(headerX + this.width - 8, headerY, 2, this.rowHeight + 2);
			int col = 0;
			while (true) {
				if (col >= this.columnCount)
					break;
				g.setColor(this.tagColor);
				TextUtil headerText = (TextUtil) this.headers.elementAt(col);
				if (headerText != null) {
					if (this.columnAlign[col] == 8)
						headerText.draw(g, headerX + this.columnWidth, headerY,
								this.columnAlign[col] | 0x10);
					else
						headerText.draw(g, headerX, headerY,
								this.columnAlign[col] | 0x10);
					headerX += this.columnWidth;
				}
				++col;
			}
			cellY = headerTop + TrainingSlotPanel.TITLE_BAR_HEIGHT;
			startY = cellY;
		}

		else
			startY = cellY;

		// Kept so the gauge starts right under the header.
		this.headerBottom = startY;
		int rowFillWidth = this.width - 8;
		if (this.scrollable)
			rowFillWidth -= GameRenderer.hudGap;
		int row = this.firstVisible;
		while (true) {
			if (row >= this.firstVisible + this.visibleRows || row >= this.rowCount)
				break;
			int cellX2 = cellX;
			// Even and odd rows alternate fill colors; the selected row overrides both.
			g.setColor((row & 1) == 0 ? this.evenRowColor : this.oddRowColor);
			if (row == this.selectedIndex)
				g.setColor(this.selectedColor);
			g.fillRect(cellX2, cellY, rowFillWidth, this.rowHeight);
			int col = 0;
			while (true) {
				if (col >= this.columnCount)
					break;
				g.setColor(this.textColor);
				TextUtil cell = this.getCell(row, col);
				if (cell != null && cell.text != null) {
					int cellWidth;
					int textWidth;
					// Three branches choose how a cell is drawn: locked layout or the first two
					// columns when column 1 is left-anchored, column 0 with truncateText, and
					// every other cell; in each, text no wider than columnWidth falls through to
					// the plain draw further down.
					if (this.layoutLocked || this.columnCount >= 2 && this.columnAlign[1] == 4 && col <= 1) {
						textWidth = Strings.font.stringWidth(cell.text);
						if (textWidth > this.columnWidth) {
							g.setClip(cellX2, cellY, this.columnWidth, this.rowHeight);
							if (row == this.selectedIndex) {
								// text too wide: the selected row scrolls it a step every fourth frame
								this.scrollTicks[col]++;
								// With a step of 6 every fourth paint, a 90-pixel text in a
								// 54-pixel column reaches offset 90 after 60 paints and restarts
								// at -54, entering again from the column's right edge.
								if ((this.scrollTicks[col] & 3) == 0) {
									this.scrollOffsets[col] += 6;
									if (this.scrollOffsets[col] >= textWidth)
										this.scrollOffsets[col] = -this.columnWidth;
								}
								cell.draw(g, cellX2 - this.scrollOffsets[col], cellY + this.textOffsetY,
										this.columnAlign[col] | 0x10);
							} else {
								// With several columns, an unselected over-wide cell shows only
								// its first four characters plus an ellipsis; a one-column table
								// draws the full text clipped.
								String displayText = cell.text;
								if (this.columnCount > 1 && cell.text.length() > 4)
									displayText = new StringBuffer().append(displayText.substring(0, 4)).append("...")
											.toString();
								// Cells with a link are drawn in red (0xFF0000) while
								// Clock.linkTarget is set.
								if (Clock.linkTarget != null && Clock.linkTarget != null && cell.link != null)
									g.setColor(16711680);
								// Anchor 20 is Graphics.TOP | Graphics.LEFT.
								g.drawString(displayText, cellX2, cellY + this.textOffsetY, 20);
							}
							cellX2 += this.columnWidth;
							g.setClip(drawX, drawY, this.width, this.height);
							++col;
							// continue skips the shared plain draw and ++col at the end of the
							// loop body, so each clipping branch advances col and cellX2 itself.
							continue;
						}
					} else if (this.truncateText && col == 0) {
						cellWidth = Strings.font.stringWidth(cell.text);
						if (cellWidth > this.columnWidth) {
							g.setClip(cellX2, cellY, this.columnWidth, this.rowHeight);
							if (row == this.selectedIndex) {
								this.scrollTicks[col]++;
								if ((this.scrollTicks[col] & 3) == 0) {
									this.scrollOffsets[col] += 6;
									if (this.scrollOffsets[col] >= cellWidth)
										this.scrollOffsets[col] = -this.columnWidth;
								}
								cell.draw(g, cellX2 - this.scrollOffsets[col], cellY + this.textOffsetY,
										this.columnAlign[col] | 0x10);
							} else {
								String displayText = cell.text;
								if (this.columnCount > 1 && cell.text.length() > 4)
									displayText = new StringBuffer().append(displayText.substring(0, 4)).append("...")
											.toString();
								g.drawString(displayText, cellX2, cellY + this.textOffsetY, 20);
							}
							cellX2 += this.columnWidth;
							g.setClip(drawX, drawY, this.width, this.height);
							++col;
							continue;
						}
					} else {
						cellWidth = Strings.font.stringWidth(cell.text);
						if (cellWidth > this.columnWidth) {
							g.setClip(cellX2, cellY, this.columnWidth, this.rowHeight);
							if (row == this.selectedIndex) {
								this.scrollTicks[col]++;
								if ((this.scrollTicks[col] & 3) == 0) {
									this.scrollOffsets[col] += 6;
									if (this.scrollOffsets[col] >= cellWidth)
										this.scrollOffsets[col] = -this.columnWidth;
								}
								// A right-anchored cell starts from the column's right edge and
								// moves left by the same offset.
								if (this.columnAlign[col] == 8)
									cell.draw(g, cellX2 + this.columnWidth - this.scrollOffsets[col], cellY + this.textOffsetY,
											this.columnAlign[col] | 0x10);
								else
									cell.draw(g, cellX2 - this.scrollOffsets[col], cellY + this.textOffsetY,
											this.columnAlign[col] | 0x10);
							} else if (this.columnAlign[col] == 8)
								cell.draw(g, cellX2 + this.columnWidth, cellY + this.textOffsetY,
										this.columnAlign[col] | 0x10);
							else
								cell.draw(g, cellX2, cellY + this.textOffsetY, this.columnAlign[col] | 0x10);
							cellX2 += this.columnWidth;
							g.setClip(drawX, drawY, this.width, this.height);
							++col;
							continue;
						}
					}

					// Text that fits is drawn with the clip opened to the whole screen.
					g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
					if (this.columnAlign[col] == 8)
						cell.draw(g, cellX2 + this.columnWidth, cellY + this.textOffsetY,
								this.columnAlign[col] | 0x10);
					else
						cell.draw(g, cellX2, cellY + this.textOffsetY, this.columnAlign[col] | 0x10);
					cellX2 += this.columnWidth;
				}
				++col;
			}
			cellY += this.rowHeight;
			++row;
		}
		g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
		if (this.scrollable) {
			// The gauge fills the hudGap-wide strip inside the right margin, from headerBottom
			// down to 3 pixels above the box bottom, and shows firstVisible within rowCount using
			// visibleRows.
			int scrollX = this.x + this.width - 4 - GameRenderer.hudGap;
			int scrollY = this.headerBottom;
			int scrollWidth = GameRenderer.hudGap;
			this.scrollbarHeight = this.y + this.height - 3 - scrollY;

			GameRenderer.drawVerticalGauge(g, scrollX, scrollY, scrollWidth, this.scrollbarHeight, this.visibleRows,
					this.rowCount, this.firstVisible);
		}
	}

	private void resetScroll() {
		if (this.scrollTicks != null) {
			for (int i = 0; i < this.scrollTicks.length; i++)
				this.scrollTicks[i] = 0;
		}
		if (this.scrollOffsets != null) {
			for (int i = 0; i < this.scrollOffsets.length; i++)
				this.scrollOffsets[i] = 0;
		}
	}

	public final void release() {
	}

	/**
	 * Returns the text of column 0 in the selected row, or null when that cell is missing.
	 */
	public final String getLabel() {
		TextUtil cell = this.getCell(this.selectedIndex, 0);
		if (cell != null)
			return cell.text;
		else
			return null;
	}

	/**
	 * Returns null for a row or column out of range, a missing row, or whenever Clock.checkHashB()
	 * is true; paint then skips the cell and getLabel returns null.
	 */
	private TextUtil getCell(int row, int col) {
		TextUtil result = null;
		if (Clock.checkHashB()) {
			result = null;
			return result;
		}
		if (this.cells == null)
			return null;
		if (row < 0 || row >= this.cells.size())
			return null;
		TextUtil[] rowArray = (TextUtil[]) this.cells.elementAt(row);
		if (rowArray == null)
			return null;
		if (col < 0 || col >= rowArray.length)
			return null;
		else
			return rowArray[col];
	}

	/**
	 * setCell only replaces cells, so this stays equal to the row count the board was built with.
	 */
	public final int getRowCount() {
		if (this.cells == null)
			return 0;
		else
			return this.cells.size();
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * An index inside the window only moves the highlight; one outside it also becomes
	 * firstVisible, putting the selection at the top of the window.
	 */
	public final void setSelectedIndex(int index) {
		if (index >= this.firstVisible && index < this.firstVisible + this.visibleRows)
			this.selectedIndex = index;
		else if (index < this.firstVisible) {
			this.selectedIndex = index;
			this.firstVisible = this.selectedIndex;
		} else if (index >= this.firstVisible + this.visibleRows) {
			this.selectedIndex = index;
			this.firstVisible = this.selectedIndex;
		}
	}

	/**
	 * For kind 110 it first clears Game.pendingList and Game.showChat; kinds 110, 80, 82, 83, 84
	 * and 214 then request garbage collection.
	 */
	public final void refresh() {
		switch (this.kind) {
		case 110:
			Game.pendingList = null;
			Game.showChat = false;
			// falls through to the garbage collection
		case 80:
		case 82:
		case 83:
		case 84:
		case 214:
			System.gc();
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces one cell's parsed text; null text and positions out of range are ignored, and no
	 * rows are added, so rowCount and visibleRows stay as built.
	 */
	public final void setCell(int row, int col, String text) {
		if (text == null)
			return;
		if (row < 0 || row >= this.cells.size())
			return;
		TextUtil[] rowArray = (TextUtil[]) this.cells.elementAt(row);
		if (rowArray == null)
			return;
		if (col < 0 || col >= rowArray.length)
			return;
		rowArray[col] = TextUtil.parse(text);
	}
}
