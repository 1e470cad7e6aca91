/*
 * Shows a paged table of Items and lets the user open a popup command menu or a detail view for
 * one entry. The constructor fills a BracketBoard either from ten consecutive ids looked up
 * through Game.getEventById or from the entries of Game.clanMessages. onEvent sends keys to the
 * menu when one is open, to the detail TextBox when showItem has switched on a detail mode, and
 * otherwise to the table. paint draws whichever of those three states is active. Paging is read
 * from Clock.currentPage against totalCount, and refresh clears Game.clanMessages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryScreen extends BaseScreen {
   /**
    * The three heights are computed once when the class is initialized, so they keep the
    * Strings.fontHeight value read at that moment. For a font height of 12 they are 16, 12 and 14.
    */
   private static final int headerHeight;
   private static final int margin;
   private static final int footerHeight;
   private String title;
   private BracketBoard itemList;
   private TextBox detailView;
   private Item selectedItem;
   private int totalCount;
   private int percent;
   private boolean showingDetail;
   /**
    * Vertical space reserved between the header bar and the description text on the kind 0 detail
    * page. showItem sets it.
    */
   private int detailOffset;
   private boolean showingInfo;
   private ChoiceList menu;

   static {
      headerHeight = Strings.fontHeight + 4;
      margin = Strings.fontHeight;
      footerHeight = Strings.fontHeight + 2;
   }

   /**
    * When Game.clanMessages is null the constructor stops early, leaving itemList null; paint and
    * getSelectedItem both check for that.
    */
   public InventoryScreen(byte type, int totalCount, int percent, int firstId, boolean fromResults) {
      super((short)type);
      this.title = "";
      this.detailView = null;
      this.selectedItem = null;
      this.showingDetail = false;
      this.showingInfo = false;
      if(Game.clanMessages == null) {
         return;
      }

      this.percent = percent;
      this.totalCount = totalCount;
      String[] headers;
      // Type 25 and any other type differ only in the title and the third column heading; both
      // tables have three columns.
      if(type == 25) {
         this.title = Strings.get(866);
         headers = new String[]{new StringBuffer().append(Strings.get(864)).append("ID").toString(), Strings.get(538), Strings.get(586)};
      } else {
         this.title = Strings.get(865);
         headers = new String[]{new StringBuffer().append(Strings.get(864)).append("ID").toString(), Strings.get(538), Strings.get(867)};
      }

      Item[] items;
      Item item;
      String[][] cells;
      if(!fromResults) {
         items = new Item[10];
         cells = new String[10][3];

         // Row r shows id firstId + r. Ids that do not resolve to an Item still get a row showing
         // the id with "???" and "?", and a null entry in items, so the table always has ten
         // lines.
         for(int row = 0; row < 10; ++row) {
            if((item = Game.getEventById(row + firstId)) != null && item instanceof Item) {
               cells[row][0] = (new StringBuffer()).append(firstId + row).toString();
               cells[row][1] = TextUtil.colorize(item.name, 19224);
               // For kind 1 the level is used as an index into the category names, falling back to
               // "?" when it is out of range. Other kinds show the raw level number, and in this
               // branch it is not colorized.
               if(item.kind == 1) {
                  String category = "?";
                  if(item.level >= 0 && item.level < Strings.categoryNames.length) {
                     category = Strings.categoryNames[item.level];
                  }

                  cells[row][2] = TextUtil.colorize(category, 19224);
               } else {
                  cells[row][2] = (new StringBuffer()).append(item.level).toString();
               }

               items[row] = item;
            } else {
               items[row] = null;
               cells[row][0] = (new StringBuffer()).append(firstId + row).toString();
               cells[row][1] = TextUtil.colorize("???", 6475396);
               cells[row][2] = TextUtil.colorize("?", 6475396);
            }
         }
      } else {
         // Rows are sized to clanMessages, but only entries that are Items get filled, so other
         // entries leave null cells and a null row.
         items = new Item[Game.clanMessages.size()];
         cells = new String[Game.clanMessages.size()][3];
         Enumeration entries = Game.clanMessages.elements();

         for(int row = 0; row < Game.clanMessages.size(); ++row) {
            Object entry;
            if((entry = entries.nextElement()) != null && entry instanceof Item) {
               item = (Item)entry;
               cells[row][0] = (new StringBuffer()).append("").append(item.id).toString();
               cells[row][1] = TextUtil.colorize(item.name, 19224);
               if(item.kind == 1) {
                  String category = "?";
                  if(item.level >= 0 && item.level < Strings.categoryNames.length) {
                     category = Strings.categoryNames[item.level];
                  }

                  cells[row][2] = TextUtil.colorize(category, 19224);
               } else {
                  cells[row][2] = TextUtil.colorize((new StringBuffer()).append("").append(item.level).toString(), 19224);
               }

               items[row] = item;
            }
         }
      }

      // The table fills the space between the header bar and the footer strip.
      this.itemList = BracketBoard.create(0, headerHeight, GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight - footerHeight, headers, cells);
      // items holds the Item objects in step with the cell rows, so getSelectedItem can return the
      // Item behind the highlighted line.
      this.itemList.items = items;
   }

   public final void refresh() {
      // Dropping the list means the next InventoryScreen built with the same Game state will stop
      // early in its constructor.
      Game.clanMessages = null;
   }

   public final void paint(Graphics graphics, int x, int y) {
      if(Clock.isDrawBlocked()) {
         return;
      } else if(this.showingDetail && this.selectedItem != null) {
         Item item = this.selectedItem;
         if(item.kind != 0) {
            return;
         } else {
            graphics.setColor(16774082);
            graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            GameRenderer.drawLabeledBarSimple(graphics, (new StringBuffer()).append(item.id).append(" ").append(item.name).toString(), 0, 0, GameRenderer.screenWidth, headerHeight, 1);
            graphics.setColor(13814174);
            // Fills only the area below the header plus detailOffset, which leaves a lighter band
            // under the header for the icon and the two value lines.
            graphics.fillRect(0, headerHeight + this.detailOffset, GameRenderer.screenWidth, GameRenderer.screenHeight);
            int textX = 30;
            if(item.icon != null) {
               graphics.drawImage(item.icon, 10, headerHeight + 10, 20);
               textX = 30 + item.icon.getWidth();
            }

            // The two lines sit around the middle of the band. With detailOffset 40 and fontHeight
            // 12, the first line's top is at headerHeight + 20 − 10 − 6 = headerHeight + 4, and
            // the second line's bottom (anchor 36 is BOTTOM|LEFT) is at headerHeight + 20 + 10 + 6
            // = headerHeight + 36.
            int textY = headerHeight + (this.detailOffset >> 1) - (this.detailOffset >> 2) - (Strings.fontHeight >> 1);
            String gradeText = "";
            // A rank outside the grade table leaves the grade text empty instead of failing.
            if(item.rank >= 0 && item.rank < Strings.gradeTextIds.length) {
               gradeText = Strings.get(Strings.gradeTextIds[item.rank]);
            }

            String valueLine = (new StringBuffer()).append(Strings.get(586)).append(": ").append(item.level).append("  ").append(gradeText).toString();
            graphics.setColor(10826303);
            graphics.drawString(valueLine, textX, textY, 20);
            graphics.drawString((new StringBuffer()).append(Strings.get(875)).append(": ").append(Item.getKindName(item.flag)).toString(), textX, headerHeight + (this.detailOffset >> 1) + (this.detailOffset >> 2) + (Strings.fontHeight >> 1), 36);
            if(this.detailView != null) {
               this.detailView.paint(graphics, 0, 0);
            }

            GameRenderer.drawFramedPanel(graphics, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, -1);
         }
      } else if(this.showingInfo && this.selectedItem != null && this.detailView != null) {
         this.detailView.paint(graphics, x, y);
      } else {
         GameRenderer.drawLabeledBarSimple(graphics, this.title, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
         if(this.itemList != null) {
            this.itemList.paint(graphics, x, y);
         }

         graphics.setColor(10931044);
         graphics.fillRect(0, GameRenderer.screenHeight - footerHeight, GameRenderer.screenWidth, footerHeight);
         // The footer shows the percentage in its own color, then the page as currentPage + 1 over
         // totalCount, so page 0 of 5 reads "1/5". Anchor 33 centers it horizontally with its
         // bottom 2 pixels above the screen edge.
         TextUtil footer = TextUtil.parse((new StringBuffer()).append(Strings.get(864)).append(Strings.get(869)).append(":").append(TextUtil.colorize((new StringBuffer()).append(this.percent).append("%").toString(), 16711680)).append("  ").append(Strings.get(870)).append(":").append(Clock.currentPage + 1).append("/").append(this.totalCount).toString());
         graphics.setColor(4865844);
         footer.draw(graphics, GameRenderer.centerX, GameRenderer.screenHeight - 2, 33);
         GameRenderer.drawFramedPanel(graphics, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, -1);
         // The menu is painted last so it overlays the table and the frame.
         if(this.menu != null) {
            this.menu.paintList(graphics);
         }

      }
   }

   public final String getLabel() {
      // Returns the highlighted menu label, or null when no menu is open.
      return this.menu != null?this.menu.getLabel():null;
   }

   public final void onEvent(int key, int param) {
      // Keys go to exactly one target. In a detail mode they go to the TextBox, with an open menu
      // they go to the menu, and otherwise they go to the table.
      if(!this.showingDetail && !this.showingInfo) {
         if(this.menu != null) {
            if(key == 65537) {
               this.menu = null;
               return;
            }

            // 65536 and 53 confirm the highlighted menu entry
            if(key == 65536 || key == 53) {
               String command;
               // If the menu gives no label, the key is ignored and the menu stays open.
               if((command = this.menu.getLabel()) != null) {
                  if(Strings.get(43).equals(command)) {
                     this.menu = null;
                  } else {
                     // The 868 command opens a second menu listing category names, marked kind 1,
                     // in place of the first menu. On a kind 25 screen it skips that and goes
                     // straight to notifyListener(0).
                     if(Strings.get(868).equals(command)) {
                        if(this.kind != 25) {
                           this.menu = new ChoiceList(Strings.categoryNames);
                           this.menu.kind = 1;
                           this.menu.setColorScheme();
                           return;
                        }
                     } else if(this.menu.kind == 1) {
                        // Choosing from the category menu stores its index as the global selected
                        // category before the listener is notified.
                        Strings.selectedCategory = (byte)this.menu.getSelectedIndex();
                     }

                     this.notifyListener(0);
                  }

                  this.menu = null;
                  return;
               }
            } else {
               this.menu.onEvent(key, param);
            }

         } else {
            if(this.itemList != null) {
               // The table sees every key first, including the confirm keys, so its highlight
               // moves before a menu is built.
               this.itemList.onEvent(key, param);
            }

            switch(key) {
            case 53:
            case 65536:
               Vector options;
               (options = new Vector()).addElement(Strings.get(43));
               if(this.getSelectedItem() != null) {
                  options.addElement(Strings.get(124));
               }

               if(Clock.currentPage > 0) {
                  options.addElement(Strings.get(98));
               }

               if(Clock.currentPage < this.totalCount - 1) {
                  options.addElement(Strings.get(97));
               }

               if(this.kind == 25 && Strings.filterMode != 1) {
                  options.addElement(Strings.get(868));
               }

               if(this.kind == 26) {
                  options.addElement(Strings.get(868));
               }

               String[] labels = new String[options.size()];
               options.copyInto(labels);
               this.menu = new ChoiceList(labels);
               this.menu.kind = 0;
               this.menu.setColorScheme();
               return;
            // Outside a menu, 65537 and 65540 call notifyListener(1), while inside detail modes 65537
            // closes the view.
            case 65537:
            case 65540:
               this.notifyListener(1);
               break;
            default:
               break;
            }

         }
      } else {
         // Leaving a detail mode clears both flags and discards the TextBox, so showItem must
         // build a new one next time.
         if(key == 65537) {
            this.showingDetail = false;
            this.showingInfo = false;
            this.detailView = null;
            return;
         }

         if(this.detailView != null) {
            this.detailView.onEvent(key, param);
         }
      }

   }

   public final void release() {
      // While Clock reports blocked, the TextBox is not released.
      if(Clock.isBlocked()) {
         return;
      } else {
         if(this.detailView != null) {
            this.detailView.release();
         }

      }
   }

   public final Item getSelectedItem() {
      // Returns null while Clock is blocked, when the constructor stopped early, or when the
      // highlighted row is empty or not an Item, as happens for the "???" rows.
      if(Clock.isBlocked()) {
         return null;
      } else if(this.itemList == null) {
         return null;
      } else {
         Object row;
         if((row = this.itemList.getSelectedItem()) == null) {
            return null;
         } else {
            return !(row instanceof Item)?null:(Item)row;
         }
      }
   }

   public final void showItem(Item item) {
      if(item == null) {
         return;
      } else {
         // Only kinds 0 and 1 open a view. Any other kind leaves the screen unchanged.
         if(item.kind == 0) {
            this.selectedItem = item;
            this.showingDetail = true;
            int iconHeight = 0;
            Image icon;
            if((icon = item.icon) != null) {
               iconHeight = icon.getHeight();
            }

            // The band is the icon height plus 12, but at least two font heights. With fontHeight
            // 12, a 16-pixel icon gives 28 and no icon gives 24.
            this.detailOffset = iconHeight + 12;
            if(this.detailOffset < Strings.fontHeight << 1) {
               this.detailOffset = Strings.fontHeight << 1;
            }

            StringBuffer text = new StringBuffer();
            text.append((new StringBuffer()).append(Strings.get(7)).append(":").toString());
            if(item.title != null) {
               text.append(item.title);
            }

            text.append("\n\n");
            text.append((new StringBuffer()).append(Strings.get(12)).append(":").toString());
            if(item.desc != null) {
               text.append(item.desc);
            }

            text.append("\n\n");
            text.append((new StringBuffer()).append(Strings.get(871)).append(Strings.get(607)).append(":").toString());
            if(item.extra != null) {
               text.append(item.extra);
            }

            this.detailView = new TextBox(1);
            this.detailView.setColors(-1, -1, 4865844, 16710070);
            // The text box starts below the header, the band and one margin, and takes the
            // remaining screen height, so it sits under the lines drawn by paint.
            this.detailView.setText(text.toString(), 0, headerHeight + this.detailOffset + margin, GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight - this.detailOffset - margin);
         } else if(item.kind == 1) {
            this.selectedItem = item;
            this.showingInfo = true;
            StringBuffer text = new StringBuffer();
            text.append(Strings.get(875));
            text.append(": ");
            text.append(TextUtil.colorize(Item.getRoleName(item.flag), 11406920));
            text.append("\n");
            text.append(Strings.get(598));
            text.append(": ");
            text.append(TextUtil.colorize(item.ownerName, 9328283));
            text.append("\n");
            text.append(Strings.get(7));
            text.append(": ");
            // title is appended without a null check here, unlike in the kind 0 branch.
            text.append(item.title);
            text.append("\n");
            text.append("\n");
            text.append(Strings.get(876));
            text.append(": ");
            // An empty or null owner title or description is replaced by the 396 string, so each
            // heading always has a value under it.
            if(item.ownerTitle != null && !"".equals(item.ownerTitle)) {
               text.append("\n");
               text.append(TextUtil.colorize(item.ownerTitle, 1983205));
               text.append("\n");
            } else {
               text.append(Strings.get(396));
               text.append("\n");
            }

            text.append(Strings.get(877));
            text.append(": ");
            if(item.ownerDesc != null && !"".equals(item.ownerDesc)) {
               text.append("\n");
               text.append(TextUtil.colorize(item.ownerDesc, 40764));
               text.append("\n");
            } else {
               text.append(Strings.get(396));
            }

            // The kind 1 view is a self-contained TextBox that paint draws alone, with no header
            // or icon from this class.
            this.detailView = TextBox.create(2, item.name, text.toString());
            this.detailView.setColors(6400, 10669412, 4865844, 16709814);
            this.detailView.padding = 15;
         }

      }
   }

   public final void closeMenu() {
      this.menu = null;
   }
}
