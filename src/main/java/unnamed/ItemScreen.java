/*
 * Shows one item's detail screen: a title band with an optional highlighted copy of a unit's
 * sprite, a text box with the item summary, goals and script description, and a two-entry button
 * menu at the bottom. The constructor builds every box once from the item and the active zone.
 * paint draws them in that fixed order, plus a separator with a notch and the centred item name.
 * onEvent hands horizontal-scroll keys to the details box and all other keys to the menu. The
 * owner reads the choice through getSelectedIndex or getLabel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemScreen extends ChoiceList {
   private Item2 item;
   private ChoiceList menu;
   private TextBox detailsBox;
   private TextBox nameBox;
   private SpriteAnimation sprite;
   private String[] buttons;

   /**
    * If the item definition or the active zone is missing, this returns before the menu and boxes
    * exist, so they stay null and paint skips them.
    */
   public ItemScreen(short itemId, short unitId) {
      this.buttons = new String[]{Strings.get(87), Strings.get(86)};
      this.item = Game.getDefinition(itemId);
      if(this.item == null) {
         return;
      }
      if(Game.activeZone == null) {
         return;
      }
      Unit npc;
      // The sprite is copied rather than shared, so highlighting it here leaves the unit's own
      // sprite unchanged.
      if((npc = Game.activeZone.findEntityById(unitId)) != null) {
         this.sprite = SpriteAnimation.copySprite(npc.sprite);
         if(this.sprite != null) {
            this.sprite.setHighlighted(true);
         }
      }

      width = GameRenderer.screenWidth;
      this.menu = new ChoiceList(-1, GameRenderer.centerY + 5, this.width, GameRenderer.screenHeight - (GameRenderer.centerY + 5) - 5, this.buttons);
      this.menu.setColorScheme();
      // When the menu needs less than the space below centerY, it is pushed down to sit on the
      // bottom edge. Example: screenHeight 320 and centerY 160 give 150 free pixels; a viewHeight
      // of 60 sets top to 260.
      if(this.menu.viewHeight < GameRenderer.screenHeight - (GameRenderer.centerY + 5) - 5) {
         this.menu.top = GameRenderer.screenHeight - this.menu.viewHeight;
      }

      String details = "" + this.item.summary + "\n";
      // The goal heading and its lines are only added when at least one of the three goal targets
      // is non-zero.
      if(this.item.goalOneTarget != 0 || this.item.goalTwoTarget != 0 || this.item.goalThreeTarget != 0) {
         details = details + TextUtil.colorize(Strings.get(446), 16711680) + ":" + "\n";
         details = details + Item2.buildGoalText(this.item.goalOneTarget, this.item.goalOneText, this.item.goalOneMax, this.item.goalOneProgress, Game.localPlayer);
         details = details + Item2.buildGoalText(this.item.goalTwoTarget, this.item.goalTwoText, this.item.goalTwoMax, this.item.goalTwoProgress, Game.localPlayer);
         details = details + Item2.buildGoalText(this.item.goalThreeTarget, this.item.goalThreeText, this.item.goalThreeMax, this.item.goalThreeProgress, Game.localPlayer);
         details = details + "\n";
      }
      details = details + ScriptNode.describeItem(this.item);
      this.detailsBox = new TextBox(2, 0);
      this.detailsBox.mode = 1;
      this.detailsBox.setColors(2693656, 13546624, 0, 16709814);
      // Layout is keyed to menu.top: the name box fills the top third and the details box the
      // remaining two thirds above the menu. With top 210 the name takes rows 0 to 69 and the
      // details start at 70 with height 140.
      this.detailsBox.setContent(null, details, 0, this.menu.top / 3, GameRenderer.screenWidth, this.menu.top * 2 / 3, -1);
      this.nameBox = new TextBox(2, 0);
      this.nameBox.mode = 1;
      this.nameBox.setColors(2693656, 13546624, 0, 16709814);
      this.nameBox.setContent(this.item.title, "", 0, 0, GameRenderer.screenWidth, this.menu.top / 3, -1);
   }

   public final void refresh() {
   }

   public final void paint(Graphics g, int x, int y) {
      if(this.nameBox != null) {
         this.nameBox.paint(g, -1, -1);
      }
      if(this.detailsBox != null) {
         this.detailsBox.paint(g, -1, -1);
      }
      if(this.menu != null) {
         this.menu.paintList(g);
      }
      if(this.sprite != null) {
         this.sprite.advanceFrame();
         // The clip keeps the sprite inside the left third of the title band. The sprite is
         // anchored at screenWidth/6, three pixels above the band's bottom, and the full-screen
         // clip is restored afterwards.
         g.setClip(0, this.y, GameRenderer.screenWidth / 3, this.menu.top / 3);
         this.sprite.draw(g, 0 + (GameRenderer.screenWidth / 3) / 2, this.y + (this.menu.top / 3) - 3);
         g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
      }

      if(this.menu == null) {
         return;
      }

      // Marks the selected button: the frame sits right of centre by the width of the first label,
      // halfway down the selected row.
      GameRenderer.drawFrame(g, GameRenderer.centerX + Strings.font.stringWidth(Strings.get(87)), this.menu.top + this.menu.selectedIndex * lineHeight + lineHeight / 2, 6, 0);
      g.setColor(16709814);
      // A 6-pixel band is centred on the separator at top/3. The line then rises and falls by
      // top/21 to draw a notch at a quarter of the width. With top 210 it runs flat to width/4, up
      // to y 60, back to 70, and on to the right edge.
      g.fillRect(3, this.menu.top / 3 - 3, this.menu.width - 6, 6);
      g.setColor(8875091);
      g.drawLine(2, this.menu.top / 3, this.menu.width / 4, this.menu.top / 3);
      g.drawLine(this.menu.width / 4, this.menu.top / 3, this.menu.width / 4 + this.menu.top / 21, this.menu.top / 3 - this.menu.top / 21);
      g.drawLine(this.menu.width / 4 + this.menu.top / 21, this.menu.top / 3 - this.menu.top / 21, this.menu.width / 4 + this.menu.top / 21 + this.menu.top / 21, this.menu.top / 3);
      g.drawLine(this.menu.width / 4 + this.menu.top / 21 + this.menu.top / 21, this.menu.top / 3, this.menu.width, this.menu.top / 3);
      g.setColor(0);
      String itemName = this.item.title;
      int tw = Strings.font.stringWidth(itemName);
      // Anchor 20 is Graphics.TOP | LEFT, so the name is left-aligned at an x that centres it, one
      // ninth of the way down to the menu.
      g.drawString(itemName, (this.menu.width - tw) / 2, this.menu.top / 9, 20);
   }

   public final String getLabel() {
      return this.menu.getItemText(this.menu.selectedIndex);
   }

   public final void onEvent(int key, int repeat) {
      if(this.menu != null) {
         // The confirm keys notify the listener and still fall through to the menu below, so the
         // menu also sees them.
         if(key == 65536 || key == 53) {
            this.notifyListener(0);
         }

         // left/right scroll the details text, everything else goes to the menu
         if(key == 52 || key == 54) {
            if(this.detailsBox != null) {
               this.detailsBox.onEvent(key, repeat);
            }
            return;
         }

         this.menu.onEvent(key, repeat);
      }
   }

   public final void release() {
      if(this.detailsBox != null) {
         this.detailsBox.release();
      }

   }

   public final int getSelectedIndex() {
      return this.menu.selectedIndex;
   }
}
