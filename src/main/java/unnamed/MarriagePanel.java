/*
 * Five-tab panel with a tab strip above a content area. Tab 0 pages a text box, tab 1 shows a
 * login-reward grid, and tab 2 lists status rows with details on the right. Tab 3 lists war
 * notices or a single prompt, and tab 4 hosts a menu. The constructor fills labels, details and
 * per-tab row counts from Game.currentAccount when one exists, then builds the reward grid.
 * onEvent switches tabs, moves rows and forwards keys to the current tab's widget, and paint draws
 * only the current tab's content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class MarriagePanel extends BaseScreen {
   private int width2;
   private int height2;
   /**
    * pageSize is the tab count and the length of every per-tab array. visibleCount, the number of
    * tabs the strip shows, drops to 3 on screens narrower than 240 pixels.
    */
   private int pageSize = 5;
   private int visibleCount = 5;
   private TabStrip tabBar;
   private static int rowHeight;
   private int x2 = 0;
   private int y2 = 0;
   public int tab = 0;
   private int scrollOffset = 0;
   private String[] tabNames = null;
   private int tabWidth = 0;
   private int listWidth = 0;
   private TextBox textBox = null;
   private MapNpcMenu menu = null;
   private BracketBoard grid = null;
   private String[] onlineItems = null;
   private String[] details = null;
   /**
    * Indexed by tab: the selected row, the first row shown, and the row count. The constructor
    * sets counts only for tabs 2 and 3.
    */
   private int[] selectedIndex;
   private int[] firstVisible;
   private int[] itemCount;
   /**
    * Static, so a pending reward day and its flags outlive any one panel. pendingCode stays -1
    * until setPending runs.
    */
   public static int pendingAction = 0;
   public static int savedIndex = 0;
   public static int pendingCode = -1;
   public boolean hasNoMarriage = false;
   private String marriageStatus = "";
   /**
    * Passed to drawPanelEdges on every paint. markDirty sets it to 1.
    */
   private int dirty = 0;
   private static String[] chooseCountryTexts;
   private static String[] warNoticeTexts;
   private String[] warStatus = null;

   /**
    * The geometry is the panel's own rectangle, and text fills the tab-0 text box. The constructor
    * relies on rowHeight, which the static block sets when the class loads.
    */
   public MarriagePanel(int left, int top, int panelWidth, int panelHeight, String text) {
      super((short)227);
      this.width2 = panelWidth;
      this.height2 = panelHeight;
      this.x2 = left;
      this.y2 = top;
      if(GameRenderer.screenWidth < 240) {
         this.visibleCount = 3;
      }

      this.selectedIndex = new int[this.pageSize];
      this.firstVisible = new int[this.pageSize];
      this.itemCount = new int[this.pageSize];
      this.tab = 0;
      this.scrollOffset = 0;
      this.tabNames = new String[this.pageSize];
      this.tabNames[0] = Strings.getString(336);
      this.tabNames[1] = "每日奖励";
      this.tabNames[2] = Strings.getString(4);
      this.tabNames[3] = "战争";
      this.tabNames[4] = Strings.getString(29);
      // Copy the tab names starting at the current scroll offset.
      int start = this.scrollOffset;
      String[] shownTabs = new String[this.pageSize];

      for(int i = 0; i < this.pageSize; ++i) {
         shownTabs[i] = this.tabNames[start + i];
      }

      int panelW = this.width2;
      // The list width is the panel width minus two selection-image widths, and the strip is
      // centred on screen over it. Every tab is as wide as tab 3's label plus 10 pixels.
      this.listWidth = panelW - (GameRenderer.selectImage.getWidth() << 1);
      this.tabWidth = Strings.maxWidth(new String[]{this.tabNames[3]}) + 10;
      this.tabBar = new TabStrip(shownTabs, (GameRenderer.screenWidth - this.listWidth) / 2, this.y2 + 5, this.tabWidth, rowHeight);
      this.tabBar.layout();
      this.tabBar.setClipWidth(this.listWidth);
      this.setTab(this.tab);
      // The text box, like the reward grid, starts one row plus 5 pixels below the panel top and
      // is two rows plus 5 pixels shorter than the panel.
      this.textBox = TextBox.create("", text, this.width2, this.height2 - 2 * rowHeight - 5, this.x2, this.y2 + rowHeight + 5, (byte)2);
      this.textBox.setColors(-1, -1, 6310728, 16709814);
      this.menu = new MapNpcMenu(this.width2, this.height2);
      // Its jumps and entries go to the loop, as the task list's own do.
      this.menu.setListener(MainMidlet.loader);
      this.menu.moveSelectionTo(this.selectedIndex[4]);
      this.onlineItems = new String[]{"好友在线", "配偶在线", "婚礼邀请", "婚礼祝福", "最新活动", "未读邮件"};
      // These defaults are used when Game.currentAccount is null. Otherwise they are replaced
      // below with account values, one per entry of onlineItems.
      String[] detailTexts = new String[]{"30/124", "小明（在线）", "有3对新人即将结婚", "有4对新人可送祝福", "查看详情", ""};
      if(Game.currentAccount != null) {
         // An empty partner name marks the account as unmarried. Otherwise the name gets a
         // coloured online or offline suffix.
         if(Game.currentAccount.partnerName.equals("")) {
            this.hasNoMarriage = true;
            this.marriageStatus = Strings.getString(323);
         } else {
            this.marriageStatus = Game.currentAccount.partnerName;
            if(Game.currentAccount.online) {
               this.marriageStatus += TextUtil.colorize("(" + Strings.getString(509) + ")", 3407616);
            } else {
               this.marriageStatus += TextUtil.colorize("(" + Strings.getString(510) + ")", 6710988);
            }
         }

         detailTexts = new String[]{Game.currentAccount.currentCount + "/" + Game.currentAccount.capacity + "人", this.marriageStatus, "你收到" + TextUtil.colorize("" + Game.currentAccount.inviteCount, 16711680) + "个婚礼邀请", "有" + TextUtil.colorize("" + Game.currentAccount.blessingCount, 16711680) + "对新人等你祝福", "查看详情", Game.currentAccount.daysLeft + Strings.getString(575)};
      }

      this.details = detailTexts;

      for(int i = 0; i < this.details.length; ++i) {
         System.out.println(this.details[i]);
      }

      // Each war entry keeps its default text unless the account supplies a non-null, non-empty
      // value.
      String[] wars = new String[]{"没有国战", "没有争夺战"};
      if(Game.currentAccount != null && Game.currentAccount.nationWar != null && !Game.currentAccount.nationWar.equals("")) {
         wars[0] = Game.currentAccount.nationWar;
      }

      if(Game.currentAccount != null && Game.currentAccount.competitionWar != null && !Game.currentAccount.competitionWar.equals("")) {
         wars[1] = Game.currentAccount.competitionWar;
      }

      this.warStatus = wars;
      this.itemCount[2] = this.onlineItems.length;
      // Tab 3 shows both war rows only when a notice text exists. Otherwise it shows one row
      // holding the prompt, and paintList chooses between the two by this count.
      if(Game.currentAccount != null && Game.currentAccount.noticeText != null && !Game.currentAccount.noticeText.equals("")) {
         this.itemCount[3] = 2;
      } else {
         this.itemCount[3] = 1;
      }

      this.buildLoginRewards();
   }

   public final void setTab(int tab) {
      if(this.tabBar != null) {
         this.tabBar.setSelected(tab);
         this.tab = tab;
      }

   }

   /**
    * Rebuilds the tab-1 grid with one row per day reward: a day label plus a status chosen by
    * flags 0, 1 or 2. Rows whose reward has no tool, or whose flags fall outside 0 to 2, keep null
    * cells. With no rewards at all, the grid gets null rows.
    */
   public final void buildLoginRewards() {
      String[][] rows = (String[][])null;
      if(Game.dayRewards != null && Game.dayRewards.length > 0) {
         rows = new String[Game.dayRewards.length][2];

         for(int day = 0; day < Game.dayRewards.length; ++day) {
            Equipment reward;
            if((reward = Game.dayRewards[day].tool) != null) {
               // Game.counter is 1-based. Counter 3 calls setPending(3, flags of dayRewards[2]).
               if(day == Game.counter - 1) {
                  setPending(day + 1, Game.dayRewards[day].flags);
               }

               rows[day][0] = "第" + (day + 1) + "天登录奖励";
               switch(Game.dayRewards[day].flags) {
               case 0:
                  rows[day][1] = "已领取";
                  break;
               case 1:
                  rows[day][1] = "未领取";
                  break;
               case 2:
                  rows[day][1] = "即将领取";
               }
            }
         }
      }

      this.grid = BracketBoard.create(this.x2, this.y2 + rowHeight + 5, this.width2, this.height2 - 2 * rowHeight - 5, (String[])null, rows);
      this.grid.kind = 251;
      this.grid.truncateText = true;
      // Sets column 1's alignment only when the board has a second column, so columnAlign is never
      // indexed past its end.
      byte align = 8;
      byte column = 1;
      BracketBoard board = this.grid;
      if(column < board.columnCount) {
         board.columnAlign[column] = align;
      }

      // Preselects the current login day's row: counter 3 selects row 2.
      this.grid.setSelectedIndex(Game.counter - 1);
   }

   public static void setPending(int action, byte code) {
      pendingAction = action;
      pendingCode = code;
   }

   public final void refresh() {
   }

   /**
    * Returns a tab's selected row, or -1 for an unknown tab or when the array does not exist.
    */
   public final int getSelected(int index) {
      if(this.selectedIndex == null) {
         return -1;
      } else {
         return index >= 0 && index < this.selectedIndex.length?this.selectedIndex[index]:-1;
      }
   }

   public final void markDirty(int value) {
      this.dirty = 1;
   }

   /**
    * Draws tab 3's rows. Stripes alternate by row parity, and the selected row is filled with
    * selectedColor. Shift binds looser than minus, so textInset is (lineHeight minus the font line
    * height) / 2; for example, 20 and 16 give 2. Text is anchored BOTTOM|LEFT (36) at the row's
    * lower edge minus that inset, and only rows below itemCount[3] get text.
    */
   private void paintList(Graphics g, int left, int top, int areaWidth, int areaHeight, int selected, int first, int textColor, int evenColor, int oddColor, int selectedColor) {
      int lineHeight = rowHeight;
      int rows = areaHeight / lineHeight;
      int textInset = lineHeight - Strings.lineHeight >> 1;

      for(int row = 0; row < rows; ++row) {
         g.setColor((row & 1) == 0?evenColor:oddColor);
         boolean highlighted = false;
         if(selected == first + row) {
            g.setColor(selectedColor);
            highlighted = true;
         }

         g.fillRect(left + 1, top + lineHeight * row + 1, areaWidth - 2, lineHeight);
         if(first + row < this.itemCount[3]) {
            g.setColor(textColor);
            TextUtil label;
            if(this.itemCount[3] == 1) {
               label = TextUtil.of(chooseCountryTexts[row]);
            } else {
               label = TextUtil.of(warNoticeTexts[row]);
            }

            label.draw(g, left + 5, top + lineHeight * (row + 1) - textInset, 36);
            if(this.itemCount[3] == 2) {
               TextUtil status = TextUtil.of(this.warStatus[first + row]);
               int textWidth;
               // A status at least half the area wide is fitted into the right half. A shorter one
               // is drawn BOTTOM|RIGHT (40), 5 pixels from the right edge.
               if((textWidth = Strings.font.stringWidth(status.text)) >= areaWidth / 2) {
                  GameRenderer.drawFittedItem(g, status, left + areaWidth / 2 + 5, top + lineHeight * (row + 1) - textInset, areaWidth / 2 - 5, highlighted, 8);
               } else {
                  status.draw(g, left + areaWidth - 5, top + lineHeight * (row + 1) - textInset, 40);
               }
            }
         }
      }

   }

   /**
    * Draws tab 2's status rows with the same striping and label-detail layout as paintList. Row
    * height is the area height split over the items and capped at rowHeight: 90 pixels over six
    * items gives 15, or 12 if rowHeight is 12.
    */
   private void paintItems(Graphics g, int left, int top, int areaWidth, int areaHeight, int selected, int first, int textColor, int evenColor, int oddColor, int selectedColor) {
      if(this.onlineItems != null && this.details != null) {
         int lineHeight;
         if((lineHeight = areaHeight / this.onlineItems.length) > rowHeight) {
            lineHeight = rowHeight;
         }

         int rows = areaHeight / lineHeight;
         int textInset = lineHeight - Strings.lineHeight >> 1;

         for(int row = 0; row < rows; ++row) {
            g.setColor((row & 1) == 0?evenColor:oddColor);
            boolean highlighted = false;
            if(selected == first + row) {
               g.setColor(selectedColor);
               highlighted = true;
            }

            g.fillRect(left + 1, top + lineHeight * row + 1, areaWidth - 2, lineHeight);
            // Rows past the last item are striped but left without text.
            if(row < this.onlineItems.length && first + row < this.onlineItems.length) {
               g.setColor(textColor);
               TextUtil label;
               (label = TextUtil.of(this.onlineItems[first + row])).draw(g, left + 5, top + lineHeight * (row + 1) - textInset, 36);
               TextUtil detail = TextUtil.of(this.details[first + row]);
               int textWidth;
               if((textWidth = Strings.font.stringWidth(detail.text)) >= areaWidth / 2) {
                  GameRenderer.drawFittedItem(g, detail, left + areaWidth / 2 + 5, top + lineHeight * (row + 1) - textInset, areaWidth / 2 - 5, highlighted, 8);
               } else {
                  detail.draw(g, left + areaWidth - 5, top + lineHeight * (row + 1) - textInset, 40);
               }
            }
         }

      }
   }

   public final String getLabel() {
      return null;
   }

   public final void onEvent(int keyCode, int param) {
      if(this.menu != null && this.tab == 4) {
         // When the menu has an open popup, the popup takes the key alone. Otherwise the menu sees
         // the key and the panel still handles it below.
         if(this.menu.popupMenu != null) {
            this.menu.onEvent(keyCode, param);
            return;
         }

         this.menu.onEvent(keyCode, param);
      }

      switch(keyCode) {
      // Keys 1 and 4 select the previous tab, wrapping from 0 to the last tab. With visibleCount
      // 3, wrapping sets scrollOffset to 2, and moving back to tab 1 lowers it to 1.
      case 49:
      case 52:
         if(this.tabBar != null) {
            this.tabBar.selectPrevious();
            --this.tab;
            if(this.tab < 0) {
               this.tab = this.pageSize - 1;
               this.scrollOffset = this.pageSize - this.visibleCount;
            }

            if(this.tab < this.pageSize - this.visibleCount && this.scrollOffset >= this.pageSize - this.visibleCount) {
               --this.scrollOffset;
            }
         }
         break;
      // Key 2 moves the selection up, wrapping to the last row, and pulls firstVisible up so the
      // selection stays in view.
      case 50: {
         int current = this.tab;
         --this.selectedIndex[current];
         if(this.selectedIndex[current] < 0) {
            this.selectedIndex[current] = this.itemCount[current] - 1;
         }

         if(this.selectedIndex[current] < this.firstVisible[current]) {
            this.firstVisible[current] = this.selectedIndex[current];
         }
         break;
      }
      // These keys select the next tab, and wrapping to 0 resets scrollOffset. With visibleCount
      // 3, tab 3 sets scrollOffset to 1 and tab 4 sets it to 2.
      case 51:
      case 54:
      case 65538:
         if(this.tabBar != null) {
            this.tabBar.selectNext();
            ++this.tab;
            if(this.tab >= this.pageSize) {
               this.tab = 0;
               this.scrollOffset = 0;
            }

            if(this.tab >= this.visibleCount && this.scrollOffset < this.pageSize - this.visibleCount) {
               ++this.scrollOffset;
            }
         }
         break;
      // On tab 0 the key goes to the text box. On any other tab it reports action 0 to the
      // listener.
      case 53:
      case 65536:
         if(this.textBox != null && this.tab == 0) {
            this.textBox.onEvent(keyCode, param);
         }

         if(this.tab > 0) {
            this.notifyListener(0);
         }
         break;
      // Key 8 moves the selection down; wrapping to row 0 also scrolls back to the top.
      case 56: {
         int current = this.tab;
         ++this.selectedIndex[current];
         if(this.selectedIndex[current] >= this.itemCount[current]) {
            this.selectedIndex[current] = 0;
            this.firstVisible[current] = 0;
         }
         break;
      }
      case 65537:
         this.notifyListener();
      }

      // This is checked after the switch, so a key that has just moved onto tab 1 also reaches the
      // grid.
      if(this.grid != null && this.tab == 1) {
         this.grid.onEvent(keyCode, param);
      }

   }

   /**
    * Advances the renderer's blink tick, then releases the text box and, if present, the menu.
    */
   public final void release() {
      GameRenderer.tickBlink();
      this.textBox.release();
      if(this.menu != null) {
         this.menu.release();
      }

   }

   public final void paint(Graphics g, int dx, int dy) {
      GameRenderer.fillRectClipped(g, 5456508, this.x2, this.y2, this.width2, this.height2);
      if(this.tabBar != null) {
         this.tabBar.draw(g);
         // While bobPhase is 1, frames are drawn at both ends of the list width, beside the tab
         // strip.
         if(GameRenderer.bobPhase == 1) {
            g.setColor(16711680);
            g.setFont(Strings.font);
            GameRenderer.drawFrame(g, GameRenderer.centerX - this.listWidth / 2, this.y2 + 6, 24, 0);
            GameRenderer.drawFrame(g, GameRenderer.centerX + this.listWidth / 2, this.y2 + 6, 20, 1);
         }
      }

      GameRenderer.drawFramedPanel(g, this.x2, this.y2, this.width2, this.height2, -1);
      GameRenderer.drawPanelEdges(g, this.x2, this.y2, this.width2, this.height2, this.dirty);
      switch(this.tab) {
      case 0:
         this.textBox.paint(g, 0, 0);
         // A paging hint, centred one row above the panel bottom, appears only when the text spans
         // more than one page.
         if(this.textBox.pageCount > 1) {
            g.setColor(16709814);
            String hint = (new StringBuffer()).append("按").append(TextUtil.colorize("5键", 3407616)).append("翻页").toString();
            TextUtil.of(hint).draw(g, GameRenderer.screenWidth >> 1, this.y2 + this.height2 - rowHeight, 17);
         }
         break;
      case 1:
         this.grid.paint(g, 0, 0);
         break;
      case 2:
         this.paintItems(g, this.x2 + 2, this.y2 + rowHeight + 5, this.width2 - 4, this.height2 - rowHeight - 10, this.selectedIndex[2], this.firstVisible[2], 6310728, 16709814, 14409379, 16764491);
         break;
      case 3:
         this.paintList(g, this.x2 + 2, this.y2 + rowHeight + 5, this.width2 - 4, this.height2 - rowHeight - 10, this.selectedIndex[3], this.firstVisible[3], 6310728, 16709814, 14409379, 16764491);
         break;
      case 4:
         this.menu.draw(g, this.x2, this.y2 + rowHeight + 5, false);
      }

   }

   static {
      // Runs when the class loads, so rowHeight is set before any constructor or paint uses it.
      rowHeight = Strings.lineHeight;
      chooseCountryTexts = new String[]{"选择国家加入"};
      warNoticeTexts = new String[]{"国战预告", "争夺战预告"};
   }
}
