/*
 * Shows a scrollable list of main options in a titled panel, where each option can be expanded to
 * list its sub-options beneath it. rebuildRows flattens names, details and expanded children into
 * rows and records in groupStarts the row where each option's header sits; cursor and scrollTop
 * index into those rows. onEvent moves the cursor with wrap-around, expands or collapses the
 * option under it, and reports picks through notifyListener. getSelectedValue maps the cursor back
 * to a SubOption code. Every change to checked, enabled or children calls rebuildRows, which keeps
 * rows and groupStarts in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectList extends BaseScreen { // 主选项，带复选框，子选项列表
    /**
     * The title bar is one text line tall plus 6 px of padding.
     */
    private static final int TITLE_HEIGHT = Strings.LINE_HEIGHT + 6;
    private static final int FOOTER_HEIGHT = GameRenderer.headerHeight;
    private static final int ROW_HEIGHT = Strings.LINE_HEIGHT;
    private String[] names;
    private String[] details;
    private SubOption[][] children;
    private boolean[] checked;
    private boolean[] enabled;
    private String[] rows;
    private int[] groupStarts;
    private int cursor;
    private int scrollTop;
    private int rowCount;
    private int visibleRows;

  public SelectList(int x, int y, int width, int height, String[] names, String[] details, SubOption[][] children) {
    super((short) 23);
    this.x = 0;
      this.y = 0;
    this.width = width;
    this.height = height;
    this.names = names;
    this.details = details;
    // children are supplied later through setChildren
    this.children = null;
    // Every option starts collapsed and not allowed, so selecting one notifies 9 until setAllowed
    // enables it.
    if (this.names != null) {
      int count = names.length;
      this.checked = new boolean[count];
        this.enabled = new boolean[count];
        for (int i = 0; i < count; i++) {
            this.checked[i] = false;
            this.enabled[i] = false;
        }
      // children was just set to null, so this always makes one empty slot per option for
      // setChildren to fill.
      if (this.children == null) {
        this.children = new SubOption[names.length][];
      }
    }
    // With null names this produces the single placeholder row.
    rebuildRows();
  }

  public final void release() {}

  public final void paint(Graphics g, int x, int y) {
    int offsetX = this.x + 2;
    int offsetY = this.y;
      g.setColor(0xfef1c2);
      g.fillRect(this.x, offsetY, this.width, this.height);
      GameRenderer.drawFramedPanel(g, this.x, offsetY, this.width, this.height, -1);
      GameRenderer.drawBorderedBox(g, this.x + 2, offsetY + 2, this.width - 4, TITLE_HEIGHT - 4, 0x53427c, 0x53427c, 2);
      GameRenderer.drawPanelEdges(g, this.x, offsetY, this.width, this.height, 1);
      g.setColor(0xffffff);
      // A bottom anchor at the bar's middle plus half a line centres the text vertically in the
      // title bar.
      g.drawString(Strings.get(1215), this.x + (this.width >> 1), offsetY + TITLE_HEIGHT / 2 + Strings.LINE_HEIGHT / 2, Graphics.HCENTER | Graphics.BOTTOM);
    offsetY += TITLE_HEIGHT; // Update offsetY for the list area
    // The list area is what remains after the title bar and the footer.
    int listHeight = this.height - TITLE_HEIGHT - FOOTER_HEIGHT; // Height of the list area
      int listWidth = this.width - 4; // Width of the list area
      int currentSelectedRow = this.cursor;
      int topVisibleRow = this.scrollTop;
    if (this.rows != null) {
      int totalRows = this.rows.length;
      // Rows that fit, less a 2 px margin: listHeight 122 with 20 px rows gives 6. rowItemHeight
      // then shares the full height, 122 / 6 = 20.
      this.visibleRows = (listHeight - 2) / ROW_HEIGHT;
      // If the cursor is below the window, this draw centres it, for example cursor 10 with 6
      // visible rows gives top 7. Only the local copy changes; scrollTop keeps its value.
      if (currentSelectedRow >= topVisibleRow + this.visibleRows) {
        topVisibleRow = currentSelectedRow - (this.visibleRows >> 1);
      }
      int rowItemHeight = listHeight / this.visibleRows; // Height of each row item
      // Leave room for the scroll bar when not all rows fit
      int rowContentWidth = listWidth - (this.visibleRows < totalRows ? 10 : 0);
        for (int i = 0; i < this.visibleRows; i++) {
            // Indexes before the first row or past the last leave their slot blank.
            if (topVisibleRow + i < 0 || topVisibleRow + i >= this.rows.length) {
        continue;
      }
        int currentRowIndex = topVisibleRow + i;
        boolean isFirst = false;
        // Header rows get a box inset only 1 px and shifted down 1 px; child rows are indented 8
        // px on each side.
        if (this.groupStarts != null) {
          for (int j = 0; j < this.groupStarts.length; j++) {
              if (currentRowIndex == this.groupStarts[j]) {
              isFirst = true;
              break;
            }
          }
        }
          int rowX = isFirst ? 1 : 8;
          int rowY = isFirst ? 1 : 0;
          if (currentSelectedRow == topVisibleRow + i) { // 加亮显示
              g.setColor(0xffce4b);
              g.fillRect(offsetX + rowX, offsetY + rowItemHeight * i + 1 + rowY, rowContentWidth - (rowX << 1),
                      rowItemHeight - (rowY << 1));
              GameRenderer.drawOutlinedText(g, 0xff0000, 0xffffff, this.rows[topVisibleRow + i], offsetX + 10,
                      offsetY + rowItemHeight * (i + 1), Graphics.LEFT | Graphics.BOTTOM);
          } else {
              if (isFirst) {
                  g.setColor(0xd4ba93);
                  g.fillRect(offsetX + rowX, offsetY + rowItemHeight * i + 1 + rowY, rowContentWidth - (rowX << 1),
                          rowItemHeight - (rowY << 1));
                  GameRenderer.drawOutlinedText(g, 0x604b48, 0xffffff, this.rows[topVisibleRow + i], offsetX + 10,
                          offsetY + rowItemHeight * (i + 1), Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.setColor(0xc0ba97);
                  g.fillRect(offsetX + rowX, offsetY + rowItemHeight * i + 1 + rowY, rowContentWidth - (rowX << 1),
                          rowItemHeight - (rowY << 1));
                g.setColor(0x604b48);
                  g.drawString(this.rows[topVisibleRow + i], offsetX + 10, offsetY + rowItemHeight * (i + 1),
                          Graphics.LEFT | Graphics.BOTTOM);
            }
          }
      }
        // The scroll bar sits 12 px in from the list's right edge, in the 10 px that
        // rowContentWidth leaves free.
        GameRenderer.drawScrollBar(
              g, offsetX + listWidth - 12, offsetY, 10, listHeight, topVisibleRow, currentSelectedRow - topVisibleRow,
              this.visibleRows, totalRows, GameRenderer.gaugeImage, 0xfff29b, 0x004c53);

        // A marker below the list shows that more rows lie past the window.
        if (topVisibleRow + this.visibleRows < totalRows) {
          GameRenderer.drawFrame(g, offsetX + (listWidth >> 1), offsetY + listHeight, Graphics.HCENTER | Graphics.TOP, 3);
      }
    }
  }

  // 组合子选项
  public final void setChildren(String name, SubOption[] children) {
    // Null names, null children or an empty array leave the list unchanged.
    if (this.names == null || children == null || children.length <= 0) {
        return;
    }
    // The option is found by name; an unknown name is ignored.
    int index = Strings.indexOf(this.names, name);
    if (index < 0 || index >= this.names.length) {
        return;
    }
    if (this.children == null) {
        this.children = new SubOption[this.names.length][];
    }
    // Replaces any earlier children for that option; the rebuild shows them only if the option is
    // expanded.
    this.children[index] = children;
    rebuildRows();
  }

  // 移动到指定值的位置
  public final void moveToValue(String name, int value) {
    // groupStarts is needed to find the option's header row.
    if (this.names == null || this.children == null || this.groupStarts == null) {
        return;
    }
    int index = Strings.indexOf(this.names, name);
    if (index < 0 || index >= this.names.length || index >= this.groupStarts.length) {
        return;
    }
    SubOption[] subs = this.children[index];
    if (subs == null) {
        return;
    }
    int find = -1;
    for (int i = 0; i < subs.length; i++) {
        SubOption sub = subs[i];
      if (sub == null) {
          continue;
      }
      if (value == sub.code) {
          find = i;
          break;
      }
    }
    // Collapsed: cursor goes to the header. Expanded: it goes to the matching child, for example
    // header row 3 and match index 2 give row 6; with no match it goes to the first child row.
    int base = this.groupStarts[index];
    if (!this.checked[index]) {
        this.cursor = base;
        return;
    }
    if (find < 0) {
        if (subs.length >= 1) {
            this.cursor = base + 1;
        }
        return;
    }
    int row = base + (find + 1);
    if (row >= 0 && row < this.rows.length) {
        this.cursor = row;
    }
  }

  private void rebuildRows() {
    String[] tmpRows = null;
    // While Clock.isLocked() is true, rows, groupStarts and rowCount keep their previous values.
    if (Clock.isLocked()) {
        return;
    }
    if (this.names != null && this.children != null && this.checked != null) {
        int count = this.names.length;
      this.groupStarts = new int[count];
      Vector v = new Vector();
      for (int i = 0; i < count; i++) {
        // Full-width minus marks an expanded option and plus a collapsed one; onEvent reads these
        // prefixes to decide what a selection does.
        String title = this.checked[i] ? "－" + this.names[i] : "＋" + this.names[i];
          if ((this.details != null) && (i >= 0) && (i < this.details.length)) {
          title = title + this.details[i];
        }
        // Recorded before the header is added, so it is the header's own row index.
        this.groupStarts[i] = v.size();
        v.addElement(title);
          if (!this.checked[i] || this.children[i] == null) {
          continue;
        }
        for (int j = 0; j < this.children[i].length; j++) {
            int level = 1;
            // The last child gets "_" as its branch marker and the others "-".
            if (j == this.children[i].length - 1) {
              level = 2;
          }
          v.addElement("  |" + (level == 1 ? "-" : "_") + this.children[i][j].name);
        }
      }
      this.rows = new String[v.size()];
      v.copyInto(this.rows);
        // rowCount, which onEvent uses for wrap-around, is updated only on this path.
        this.rowCount = this.rows.length;
        return;
    }
    // The "*" prefix makes onEvent ignore selection of this placeholder.
    this.rows = new String[] { "*" + Strings.get(405) };

  }

  // 返回选中的项
  public final String getLabel() {
    if (this.rows == null) {
        return null;
    }
    if (this.cursor >= 0 && this.cursor < this.rows.length) {
        return this.rows[this.cursor];
    }
    return null;
  }

  /**
   * Returns the option whose block contains the cursor, meaning the last header at or above it.
   * With groupStarts {0, 3, 5} and cursor 4, the first start past 4 is at i = 2, so it returns 1.
   * Past the last header it returns the last option.
   */
  private int findGroupIndex() {
      if (this.groupStarts == null || this.groupStarts.length <= 0) {
      return -1;
    }
      if (this.groupStarts.length == 1) {
        return 0;
    }
      for (int i = 0; i < this.groupStarts.length; i++) {
        if (this.groupStarts[i] > this.cursor) {
            return i - 1;
        }
    }
      return this.groupStarts.length - 1;
  }

  /**
   * Matches only when the cursor is exactly on a header row; child rows give -1.
   */
  private int findCursorGroup() {
    if (this.groupStarts == null) {
        return -1;
    }
      for (int i = 0; i < this.groupStarts.length; i++) {
        if (this.cursor == this.groupStarts[i]) {
            return i;
        }
    }
    return -1;
  }

  public final void onEvent(int code, int action) {
    switch (code) {
    // Moving up past the first row wraps to the last one and scrolls to the final page: 10 rows
    // with 6 visible gives scrollTop 4, or 0 when all rows fit.
    case 50:
      this.cursor--;
      if (this.cursor < 0) {
          this.cursor = this.rowCount - 1;
        this.scrollTop = this.rowCount - this.visibleRows >= 0 ? this.rowCount - this.visibleRows : 0;
      }
      if (this.cursor < this.scrollTop) {
          this.scrollTop = this.cursor;
      }
      break;
    // Moving down past the last row wraps to the top.
    case 56:
      this.cursor++;
      if (this.cursor >= this.rowCount) {
          this.cursor = 0;
          this.scrollTop = 0;
      }
      // The window moves one row when the cursor passes its bottom edge.
      if (this.cursor >= this.scrollTop + this.visibleRows) {
          this.scrollTop += 1;
      }
      break;
    case 53:
    case 65536:
      String text = getLabel();
      if (text != null) {
          // A header with minus collapses. A header with plus expands only if enabled, and
          // otherwise notifies 9. Any other row not starting with "*", meaning a child row,
          // notifies 0.
          if (text.trim().startsWith("－")) {
            int index = findCursorGroup();
            if (index >= 0 && index < this.checked.length) {
                this.checked[index] = false;
                rebuildRows();
                // After collapsing, if everything now fits, scroll back to the top.
                if (this.rows.length <= this.visibleRows) {
                  this.scrollTop = 0;
              }
              return;
            }
          } else if (text.trim().startsWith("＋")) {
            int index = findCursorGroup();
            if (index >= 0 && index < this.checked.length) {
                if (!this.enabled[index]) { // 根据条件判断是否允许选择菜单
                    notifyListener(9);
                } else {
                  this.checked[index] = true;
                  rebuildRows();
                }
                return;
            }
          } else if (!text.trim().startsWith("*")) {
            notifyListener(0);
          }
      }
      break;
    // Codes 65537 and 65540 both notify 1.
    case 65537:
    case 65540:
      notifyListener(1);
      break;

    default:
      break;
    }
  }

  public final void refresh() {}

  // 某项是否选择
  public final void setChecked(int index, boolean on) {
      // Indexes out of range are ignored; the rebuild shows or hides that option's children.
      if (this.checked == null) {
      return;
    }
      if (index < 0 || index >= this.checked.length) {
      return;
    }
    this.checked[index] = on;
    rebuildRows();
  }

    // 设置某项是否允许选择
    public final void setAllowed(int index, boolean allowed) {
        // Only affects whether selecting a collapsed option can expand it.
        if (this.enabled == null) {
            return;
        }
        if (index < 0 || index >= this.enabled.length) {
            return;
        }
        this.enabled[index] = allowed;
        rebuildRows();
    }

  // 返回光标所在主选项的名称
  public final String getSelectedName() {
    // Only a header row gives a name; child rows give "".
    int index = findCursorGroup();
      if (index < 0 || index >= this.names.length) {
      return "";
    }
    return this.names[index];
  }

  // 返回选择项值
  public final int getSelectedValue() {
    // subIndex is the cursor's offset below its option's header: groupStarts {0, 3} with cursor 5
    // gives option 1 and child 1. On a header it is -1, so the result is -4. The values -1 to -5
    // tell the failure cases apart.
    int index = findGroupIndex();
    int subIndex = (this.groupStarts == null) ? -1 : findGroupIndex();
      subIndex = (subIndex < 0) ? -1 : (this.cursor - this.groupStarts[subIndex] - 1);
      if (this.names == null || this.children == null) {
      return -1;
    }
      if (index < 0 || index >= this.names.length) {
      return -2;
    }
      SubOption[] subs = this.children[index];
    if (subs == null) {
      return -3;
    }
    if (subIndex < 0 || subIndex >= subs.length) {
      return -4;
    }
    SubOption sub = subs[subIndex];
    if (sub == null) {
      return -5;
    }
    return sub.code;
  }
}
