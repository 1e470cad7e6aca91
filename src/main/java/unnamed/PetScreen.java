/*
 * Drives a centred panel screen whose grid lists either bag slots or Game.itemList2 entries. Below
 * the grid sit a scrolling title row, an info text box and three stat bars for the owner. paint
 * re-reads the selection on every call and only re-lays the info text when it changes. onEvent
 * sends keys to an open popup first, in three kinds: 0 confirms, 1 is the per-item action menu, 2
 * is the tab menu. Otherwise keys go to the grid and the action switch. A chosen command is kept
 * in command and reported through notifyListener, and the listener reads it back through getLabel
 * and the selection getters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Pet and item grid screen. The screen id selects the data source and the menu set: 135 and 169
 * list Game.itemList2, and other ids read the owner's bag.
 */
public final class PetScreen extends BaseScreen {
   private TabStrip tabs;
   public ItemGrid list;
   private TextBox infoBox;
   /**
    * Set once in the static initialiser from the number of tab labels; selectTab rejects tab ids
    * at or above it.
    */
   private static byte tabCount;
   /**
    * The panel size is static, so each new instance overwrites it for all others.
    */
   private static int panelWidth;
   private static int panelHeight;
   private int panelX;
   private int panelY;
   /**
    * Caches the last laid-out info text. null means nothing has been laid out yet, which paint
    * treats specially.
    */
   private String lastInfo;
   private String lastTitle;
   private int margin;
   private int headerHeight;
   private int footerHeight;
   private int listHeight;
   private final int rowHeight;
   private final int bottomHeight;
   private int infoHeight;
   public boolean[] flags;
   private Hero farm;
   private String command;
   private ChoiceList popup;
   private boolean showDetail;
   private SpriteAnimation sprite;
   /**
    * True after the Strings.get(980) command. While set, confirm reports to the listener and back
    * restores the saved grid cursor.
    */
   public boolean feeding;
   /**
    * Bag slot that was selected when feeding started, or -1.
    */
   public int feedSlot;

   public PetScreen(short screenId, Hero owner, int maxWidth, int maxHeight) {
      super(screenId);
      this.lastInfo = null;
      this.lastTitle = null;
      this.margin = 5;
      this.headerHeight = Strings.fontHeight;
      this.footerHeight = GameRenderer.headerHeight;
      this.rowHeight = Strings.fontHeight;
      this.bottomHeight = Strings.fontHeight;
      this.flags = new boolean[]{false, false, false};
      this.showDetail = false;
      this.feeding = false;
      this.feedSlot = -1;
      this.farm = owner;
      // Clamps the panel to at most 200 by 240 pixels, or to the given limits when those are
      // smaller.
      panelWidth = maxWidth > 200?200:maxWidth;
      panelHeight = maxHeight > 240?240:maxHeight;
      // Screens 135, 169 and 134 have no tab strip, so no header rows are reserved for it.
      boolean hasTabs = screenId != 135 && screenId != 169 && screenId != 134;
      if(!hasTabs) {
         this.headerHeight = 0;
      }

      this.listHeight = 70;
      // Whatever height the fixed rows leave becomes the info box. Example: panelHeight 240,
      // fontHeight 16 and a footer of 20 give 240 - 5 - 16 - 16 - 20 - 5 - 70 - 16 = 92.
      this.infoHeight = panelHeight - this.margin - this.headerHeight - this.bottomHeight - this.footerHeight - 5 - this.listHeight - this.rowHeight;
      if(hasTabs) {
         this.tabs = new TabStrip(Strings.tabLabels, 4, this.margin, Strings.maxWidth(Strings.tabLabels) + 4, this.headerHeight);
      }

      // Only 135 and 169 list the shared Game.itemList2 (grid mode 2); every other id shows the
      // owner's attribute slots (mode 1).
      if(screenId != 135 && screenId != 169) {
         this.list = new ItemGrid(0, this.margin + this.headerHeight, panelWidth, this.listHeight, (byte)1, owner.attributes, null);
      } else {
         this.list = new ItemGrid(0, this.margin + this.headerHeight, panelWidth, this.listHeight, (byte)2, null, Game.itemList2);
      }

      this.infoBox = new TextBox(3);
      this.infoBox.setColors(-1, -1, 6310728, 16708034);
      GameRenderer.numberGlyphs = GameRenderer.loadSpriteSheets();
      // A negative marker means no storage is open; the popup options in onEvent depend on this.
      ItemBag.emptyMarker = -1;
      // Centres the panel by halving the free space: a 240-wide screen and a 200-wide panel give
      // panelX 20. A negative value is clamped to 0 in paint.
      this.panelX = GameRenderer.screenWidth - panelWidth >> 1;
      this.panelY = GameRenderer.screenHeight - panelHeight >> 1;
   }

   /**
    * refresh also drops the shared Game caches and the item list, so it must not be called while
    * another screen still uses them.
    */
   public final void refresh() {
      // Besides local state, this clears the owner's backpack and nulls shared Game fields,
      // including Game.itemList2.
      GameRenderer.numberGlyphs = null;
      if(this.farm.attributes != null) {
         this.farm.attributes.clearBackpack();
      }

      this.lastInfo = null;
      this.tabs = null;
      this.list = null;
      this.infoBox = null;
      Game.lastUnit = null;
      Game.otherUnit = null;
      Game.itemList2 = null;
   }

   public final void paint(Graphics g, int x, int y) {
      // Everything up to the stat bars is drawn in panel coordinates.
      g.translate(this.panelX > 0?this.panelX:0, this.panelY > 0?this.panelY:0);
      g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
      g.setColor(6310728);
      g.fillRect(0, 0, panelWidth, panelHeight);
      GameRenderer.drawFramedPanel(g, 0, 0, panelWidth, panelHeight, 6310728);
      if(this.tabs != null) {
         this.tabs.draw(g);
      }

      GameRenderer.drawPanelEdges(g, 0, 0, panelWidth, panelHeight, 1);
      if(this.list != null) {
         this.list.paint(g, true, false);
      }

      if(this.showDetail) {
         int spriteX = this.x + 10;
         int spriteY = this.y + this.margin + this.headerHeight - 4;
         // keep the portrait away from the cursor's half of the grid
         if(this.list.cursorX < this.list.cols >> 1) {
            spriteX = panelWidth - 10 - 44;
         }
         GameRenderer.drawFramedPanel(g, spriteX, spriteY, 44, 58, 6311764);
         if(this.sprite != null) {
            this.sprite.advanceFrame();
            this.sprite.draw(g, spriteX + 22, spriteY + 58 - 2);
         }
      }

      Equipment selected = null;
      // The selection is read fresh each frame. In bag mode it is the slot from getSelectedSlot in
      // the owner's attributes; otherwise it is the itemList2 entry at the cursor, with a bounds
      // check so an empty or short list yields null.
      if(kind != 135 && kind != 169) {
         short slot = (short)this.getSelectedSlot();
         if(this.farm != null && this.farm.attributes != null) {
            selected = this.farm.attributes.getItemSlot(slot);
         }
      } else {
         int index;
         if((index = this.list.cursorIndex) >= 0 && index < Game.itemList2.size()) {
            selected = (Equipment)Game.itemList2.elementAt(index);
         }
      }

      String title = Strings.get(318);
      if(selected != null) {
         title = selected.name;
         // The suffixes apply only in bag mode: special items show the required strength, and
         // repairable ones show their slot value.
         if(kind != 135 && kind != 169) {
            if(selected.isSpecial()) {
               title = title + " " + selected.requiredStrength + Strings.get(242);
            } else if(selected.isRepairable()) {
               title = title + "\uff58" + selected.slot;
            }
         }
      }

      int titleY = this.margin + this.headerHeight + this.listHeight;
      int titleWidth = panelWidth - 12;
      // A changed title resets the shared scroll tick, so a long title that does not fit starts
      // scrolling from its beginning.
      if(!title.equals(this.lastTitle)) {
         GameRenderer.scrollTick = 0;
      }

      this.lastTitle = title;
      g.setColor(10669212);
      GameRenderer.fillRoundRect(g, 6, titleY, panelWidth - 12, this.rowHeight);
      g.setColor(1179678);
      GameRenderer.drawFittedText(g, title, 6, titleY + this.rowHeight, titleWidth, true);
      String info = "";
      if(selected != null) {
         info = selected.getStatusText();
      }

      // On screens 135 and 169 the selected entry is cast to MatchSummary, and a headed
      // description replaces the status text.
      if(kind == 135) {
         if(selected != null) {
            info = Strings.get(885) + ":" + "\n" + ((MatchSummary)selected).getDescription(false);
         }
      } else if(kind == 169 && selected != null) {
         info = Strings.get(977) + ":" + "\n" + ((MatchSummary)selected).getDescription(true);
      }

      int infoY = panelHeight - this.infoHeight - this.footerHeight - this.bottomHeight;
      // The first paint after construction only lays out empty text and records "", so the real
      // info appears from the next frame. A null info shows "--" without updating the cache.
      if(this.lastInfo == null) {
         this.lastInfo = "";
         this.infoBox.setText(this.lastInfo, 4, infoY, panelWidth - 8, this.infoHeight);
      } else if(info == null) {
         this.infoBox.setText("--", 4, infoY, panelWidth - 8, this.infoHeight);
      } else if(!this.lastInfo.equals(info)) {
         this.lastInfo = info;
         this.infoBox.setText(this.lastInfo, 4, infoY, panelWidth - 8, this.infoHeight);
      }

      this.infoBox.paint(g, false);
      // The bottom row shows the owner's gold, silver and bronze counts as three bars.
      GameRenderer.drawThreeStatBarsDefault(g, 15578967, 4, panelHeight - this.bottomHeight - this.footerHeight + 2, panelWidth - 8, this.bottomHeight - 4, this.farm.goldCount, this.farm.silverCount, this.farm.bronzeCount, true);
      // Undoing the whole translation lets the popup draw in screen coordinates, which its own
      // layout uses.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      if(this.popup != null) {
         this.popup.paintList(g);
      }

   }

   // backpack slots start at 20, each further tab adds 30
   public final int getSelectedSlot() {
      // Example: tab 2 with the cursor at 5 gives 20 + 60 + 5 = 85. A tab outside 0 to 3 gives -3,
      // and no grid gives -1. Screens 135 and 169 return the plain cursor index.
      if(this.list == null) {
         return -1;
      } else if(kind != 135 && kind != 169) {
         int tab = 0;
         if(this.tabs != null) {
            tab = this.tabs.getSelected();
         }

         if(tab == 0) {
            return 20 + this.list.cursorIndex;
         } else {
            return tab >= 1 && tab <= 3?20 + tab * 30 + this.list.cursorIndex:-3;
         }
      } else {
         return this.list.cursorIndex;
      }
   }

   public final Equipment getSelectedPet() {
      // In bag mode this reads the bag from Game.getSceneData(), not the owner's attributes that
      // paint uses.
      if(kind != 135 && kind != 169) {
         ItemBag bag;
         return (bag = Game.getSceneData()) == null?null:bag.getItemSlot((short)this.getSelectedSlot());
      } else {
         Equipment pet = null;
         int index;
         if((index = this.list.cursorIndex) >= 0 && index < Game.itemList2.size()) {
            pet = (Equipment)Game.itemList2.elementAt(index);
         }

         return pet;
      }
   }

   public final String getLabel() {
      return this.command;
   }

   public final void onEvent(int key, int repeat) {
      if(Clock.isPaused()) {
         return;
      }
      // A zero key with zero repeat is ignored.
      if(key == 0 && repeat == 0) {
         return;
      }

      // An open popup takes every key. Key 65537 closes it, and only 65536 or 53 confirm; other
      // keys move within it.
      if(this.popup != null) {
         if(key == 65537) {
            this.popup = null;
            return;
         }
         switch(this.popup.kind) {
         case 0:
            if(key != 65536 && key != 53) {
               this.popup.onEvent(key, repeat);
               return;
            }
            // A confirm popup closes silently on the Strings.get(55) label. Any other choice
            // reports 0, with command still holding the action that opened the confirmation.
            if(Strings.get(55).equals(this.popup.getLabel())) {
               this.popup = null;
               return;
            }

            this.popup = null;
            this.notifyListener(0);
            return;
         case 1:
            if(key != 65536 && key != 53) {
               this.popup.onEvent(key, repeat);
               return;
            }
            this.command = this.popup.getLabel();
            // Strings.get(43) only closes the action menu.
            if(Strings.get(43).equals(this.command)) {
               this.popup = null;
               return;
            }

            // Matching by indexOf lets the same branch handle both the show-detail label and the
            // hide-detail label, which begins with Strings.get(55).
            if(this.command.indexOf(Strings.get(811)) >= 0) {
               this.showDetail = !this.showDetail;
               this.popup = null;
               if(this.showDetail) {
                  this.sprite = Game.buildRenderEntry(this.farm, this.sprite, this.getSelectedPet());
               }
               return;
            }

            // Strings.get(51), 52, 152 and 153 are not reported at once. They fall to the generic
            // confirmation below, built from Strings.get(389), the command and a question mark.
            if(!Strings.get(51).equals(this.command) && !Strings.get(52).equals(this.command) && !Strings.get(152).equals(this.command) && !Strings.get(153).equals(this.command)) {
               if(Strings.get(980).equals(this.command)) {
                  // Feeding stores the cursor and slot now; the next confirm on the grid reports
                  // the target.
                  this.feeding = true;
                  this.list.saveCursor();
                  this.feedSlot = this.getSelectedSlot();
                  this.popup = null;
                  return;
               }

               if(Strings.get(884).equals(this.command)) {
                  Equipment pet;
                  if((pet = this.getSelectedPet()) != null) {
                     String message = ResourceStrings.replaceToken(Strings.get(1271), "" + pet.weight);
                     int boxHeight;
                     // The option box is capped at centerY, and the message area is at least half
                     // of centerY. Together they are centred vertically. Example: 2 options at
                     // fontHeight 16 give 32; 16 is raised to 80; screenHeight 320 gives textY 104
                     // and boxY 189.
                     if((boxHeight = Strings.confirmOptions.length * Strings.fontHeight) > GameRenderer.centerY) {
                        boxHeight = GameRenderer.centerY;
                     }

                     int textHeight;
                     if((textHeight = boxHeight / 2) < GameRenderer.centerY / 2) {
                        textHeight = GameRenderer.centerY / 2;
                     }

                     int textY = (GameRenderer.screenHeight - textHeight - boxHeight) / 2;
                     int boxY = textY + textHeight + 5;
                     this.popup = new ChoiceList(-1, boxY, -1, boxHeight, Strings.confirmOptions, null, -1, textY, -1, textHeight, new String[]{message}, null);
                     this.popup.kind = 0;
                     this.popup.setColorScheme();
                     return;
                  }
                  // With no selected pet the action popup stays open, and the method returns after
                  // the switch.
                  break;
               }

               if(Strings.get(885).equals(this.command)) {
                  Equipment pet;
                  if((pet = this.getSelectedPet()) != null) {
                     String message = ResourceStrings.replaceToken(Strings.get(1272), ((MatchSummary)pet).getRequirementText());
                     // Here the message area is a fixed 100 pixels, starting 75 above centre.
                     int textY = GameRenderer.centerY - 75;
                     int boxY = textY + 100 + 5;
                     this.popup = new ChoiceList(-1, boxY, -1, -1, Strings.confirmOptions, null, -1, textY, -1, 100, new String[]{message}, null);
                     this.popup.kind = 0;
                     this.popup.setColorScheme();
                     return;
                  }
                  break;
               }

               // Any other action closes the menu and is reported directly with 0.
               this.popup = null;
               this.notifyListener(0);
               return;
            }

            String[] options = Strings.confirmOptions;
            if(Strings.get(51).equals(this.command)) {
               options = Strings.confirmOptions;
            }

            // The generic confirmation uses a 50-pixel message area starting 50 above centre, with
            // the options 5 pixels below it.
            int textY = GameRenderer.centerY - 50;
            int boxY = textY + 50 + 5;
            this.popup = new ChoiceList(-1, boxY, -1, -1, options, null, -1, textY, -1, 50, new String[]{Strings.get(389) + this.command + "?"}, null);
            this.popup.kind = 0;
            this.popup.autoScroll = false;
            this.popup.setColorScheme();
            return;
         case 2:
            // In the tab menu, keys other than confirm move the selection. Confirm stores the
            // label as command and reports 0.
            if(key != 65536 && key != 53) {
               this.popup.onEvent(key, repeat);
               break;
            }
            this.command = this.popup.getLabel();
            this.popup = null;
            this.notifyListener(0);
            return;
         default:
            break;
         }
         return;
      }

      if(this.list != null) {
         // The grid moves first, so the detail sprite and the menu built below refer to the new
         // selection.
         this.list.handleKey(key);
      }

      if(this.showDetail) {
         this.sprite = Game.buildRenderEntry(this.farm, this.sprite, this.getSelectedPet());
      }

      switch(key) {
      case 53:
      case 65536: {
         Equipment pet = this.getSelectedPet();
         if(this.feeding) {
            this.notifyListener(0);
            return;
         }

         if(pet != null) {
            // Screen 175 has no action menu; confirming a pet reports 0 at once.
            if(kind == 175) {
               this.notifyListener(0);
               return;
            }

            Vector options = new Vector();
            if(kind == 49) {
               options.addElement(Strings.get(42));
               options.addElement(Strings.get(856));
            } else if(kind == 4) {
               byte marker = ItemBag.emptyMarker;
               // Markers 0 to 2 mean a storage tab is open, which offers Strings.get(177) instead of
               // trade and repair actions, and hides the move to the storage that is already open.
               boolean storageOpen = marker >= 0 && marker < 3;
               options.addElement(Strings.get(42));
               if(pet.isSpecial()) {
                  options.addElement("\u5ba0\u7269\u8d44\u6599");
                  options.addElement("\u5ba0\u7269\u6280\u80fd");
               }

               options.addElement(Strings.get(980));
               if(storageOpen) {
                  options.addElement(Strings.get(177));
               } else {
                  if(pet.isTradable()) {
                     options.addElement(Strings.get(51));
                  }

                  if(pet.isRepairable() && pet.slot > 1) {
                     options.addElement(Strings.get(152));
                     options.addElement(Strings.get(153));
                  } else {
                     options.addElement(Strings.get(52));
                  }
               }

               // Each move to storage 0, 1 or 2 is offered unless that storage is the marked one
               // or the pet is a starter.
               if(marker != 0 && !pet.isStarter()) {
                  options.addElement(Strings.get(174));
               }

               if(marker != 1 && !pet.isStarter()) {
                  options.addElement(Strings.get(175));
               }

               if(marker != 2 && !pet.isStarter()) {
                  options.addElement(Strings.get(176));
               }
            } else if(kind == 134) {
               options.addElement(Strings.text(43));
               options.addElement(Strings.get(517));
               if(pet.isWearable()) {
                  options.addElement(Strings.get(884));
               }
            } else if(kind == 135 || kind == 169) {
               options.addElement(Strings.get(43));
               options.addElement(Strings.get(517));
               // While the detail view is shown, the toggle entry carries the Strings.get(55)
               // prefix.
               if(this.showDetail) {
                  options.addElement(Strings.get(55) + Strings.get(811));
               } else {
                  options.addElement(Strings.get(811));
               }

               if(kind == 169) {
                  options.addElement(Strings.get(978));
                  options.addElement(Strings.get(977));
               } else {
                  options.addElement(Strings.get(883));
                  options.addElement(Strings.get(885));
               }
            }

            String[] items = new String[options.size()];
            options.copyInto(items);
            int menuWidth;
            // The popup is 12 pixels wider than its longest label, and never narrower than 100.
            if((menuWidth = Strings.maxWidth(items) + 12) < 100) {
               menuWidth = 100;
            }

            this.popup = new ChoiceList(-1, -1, menuWidth, -1, items);
            this.popup.kind = 1;
            this.popup.setColorScheme();
            // Preselects the Strings.get(51) entry when present. If the menu cannot open or is empty,
            // the code breaks out, while the popup object remains assigned.
            if(Game.isActive() && items.length > 0) {
               for(int i = 0; i < items.length; ++i) {
                  if(Strings.get(51).equals(items[i])) {
                     this.popup.setSelectedIndex(i);
                  }
               }
               return;
            }
         }
         break;
      }
      case 65537:
         // Back first leaves feeding mode and returns the grid cursor to where feeding began.
         if(this.feeding) {
            this.feeding = false;
            this.list.restoreCursor();
            return;
         }

         if(kind == 175) {
            this.notifyListener(1);
            return;
         }

         // Leaving the screen drops its data and shared caches through refresh before the
         // no-argument notify.
         this.refresh();
         this.notifyListener();
         break;
      case 65539:
         if(this.tabs != null) {
            // The tab menu offers a switch to each tab except the current one, followed by five
            // fixed entries.
            int tab = this.tabs.getSelected();
            Vector options = new Vector();
            if(tab != 0) {
               options.addElement(Strings.get(178));
            }

            if(tab != 1) {
               options.addElement(Strings.get(179));
            }

            if(tab != 2) {
               options.addElement(Strings.get(180));
            }

            if(tab != 3) {
               options.addElement(Strings.get(181));
            }

            options.addElement("\u6574\u7406\u80cc\u5305");
            options.addElement("\u6574\u7406\u4ed3\u5e931");
            options.addElement("\u6574\u7406\u4ed3\u5e932");
            options.addElement("\u6574\u7406\u4ed3\u5e933");
            options.addElement("\u6574\u7406\u519c\u573a\u4ed3\u5e93");
            String[] items = new String[options.size()];
            options.copyInto(items);
            int menuWidth;
            if((menuWidth = Strings.maxWidth(items) + 12) < 100) {
               menuWidth = 100;
            }

            this.popup = new ChoiceList(-1, -1, menuWidth, -1, items);
            this.popup.kind = 2;
            this.popup.setColorScheme();
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void release() {
      if(this.infoBox != null) {
         this.infoBox.release();
      }

   }

   public final void selectTab(int id) {
      // Callers pass a zero-based id that is shifted up by one, so 0 selects tab 1 and any
      // negative id selects tab 0.
      if(id >= 0) {
         ++id;
      } else {
         id = 0;
      }

      if(id >= 0 && id < tabCount) {
         if(this.tabs != null) {
            this.tabs.setSelected(id);
         }

         if(this.list != null) {
            this.list.resetCursor();
         }

         if(this.list != null) {
            ItemGrid grid = this.list;
            // The grid offset uses the same 30-slot step as getSelectedSlot: id 2 gives 60.
            grid.bankTabIndex = id * 30;
         }

      }
   }

   static {
      tabCount = (byte)Strings.tabLabels.length;
   }
}
