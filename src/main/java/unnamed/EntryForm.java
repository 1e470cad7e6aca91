/*
 * Draws a centred form as stacked bands: a title, a 75-pixel button cell, a subtitle row, a body
 * text box, an item name and count, two rows of three stat bars each, and a footer. One focus
 * index from 0 to 10 picks the highlighted field. Digit keys 2, 4, 6 and 8 move it in a grid, and
 * paint reads it to draw outlines and to select bars. The values shown come from the MailInfo
 * returned by getInfo, and actions leave through notifyListener with codes 0, 1 or 6. While a
 * confirmation list is open it receives every key first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntryForm extends BaseScreen {
   private static int baseHeight;
   /**
    * baseHeight has no initializer of its own, so it is set inside titleHeight's initializer.
    * Static fields initialize in textual order, so each height below sees the font height rather
    * than 0.
    */
   private static int titleHeight = baseHeight = Strings.fontHeight;
   private static int targetRowHeight = baseHeight + 2;
   private static int subjectRowHeight = baseHeight + 2;
   private static int bodyHeaderHeight = baseHeight;
   private static int bodyHeight;
   private static int itemHeaderHeight = baseHeight;
   private static int itemRowHeight = baseHeight + 2;
   private static int firstStatsHeight = baseHeight;
   private static int secondStatsHeight = baseHeight;
   private static int footerHeight = GameRenderer.headerHeight;
   /**
    * Focus values: 0 is the button cell, 1 the subtitle, 2 the body, 3 the item name, 4 the count,
    * 5 to 7 the first stat row's bars and 8 to 10 the second row's bars.
    */
   private int focus;
   private MailInfo info;
   private TextBox textBox;
   /**
    * Non-null while the confirmation list is open. onEvent routes keys to it, and paint draws it
    * last so it lies on top.
    */
   private ChoiceList confirm = null;
   private String itemName = "";

   private EntryForm(int buildNumber, String title, int kind, String subject, String body, int width, int height) {
      super((short)114);
      this.info = new MailInfo();
      this.info.buildNumber = buildNumber;
      this.info.title = title;
      this.width = width;
      this.height = height;
      // Subtraction binds tighter than the shift, so a 200-pixel form on a 240-pixel screen gets x
      // = 20.
      this.x = GameRenderer.screenWidth - width >> 1;
      this.y = GameRenderer.screenHeight - height >> 1;
      // bodyHeight is static, so the most recently built form sets it for every instance. The body
      // takes whatever the fixed bands leave. With a 12-pixel font and a 20-pixel footer, a
      // 240-pixel form spends 122 pixels on the other bands and leaves 118.
      bodyHeight = this.height - titleHeight - targetRowHeight - subjectRowHeight - bodyHeaderHeight - itemHeaderHeight - itemRowHeight - firstStatsHeight - secondStatsHeight - footerHeight;
      this.textBox = new TextBox(3);
      this.textBox.setColors(-1, -1, 6310728, 16709076);
      // The text box sits 1 pixel below the body header and is inset 2 pixels on each side and 1
      // at top and bottom. rebuildBody repeats this geometry, so the two must change together.
      this.textBox.setText(this.info.link, 2, titleHeight + targetRowHeight + subjectRowHeight + bodyHeaderHeight + 1, this.width - 4, bodyHeight - 2);
   }

   public EntryForm(int buildNumber, String title, int width, int height) {
      this(buildNumber, title, -1, (String)null, (String)null, width, height);
   }

   public final void refresh() {
   }

   /**
    * Paints the bands top to bottom, advancing top by each band's height in the same order as the
    * sum that sets bodyHeight. A new band therefore has to be added both here and to that sum.
    */
   public final void paint(Graphics graphics, int offsetX, int offsetY) {
      int left = this.x;
      int top = this.y;
      GameRenderer.clearToBlack(graphics);
      graphics.setColor(10995556);
      graphics.fillRect(left, top, this.width, titleHeight);
      graphics.setColor(16709814);
      GameRenderer.drawOutlinedText(graphics, 6310728, 16709814, Strings.get(257), left + 10, titleHeight, 36);
      top += titleHeight;
      graphics.setColor(14409379);
      graphics.fillRect(left, top, this.width, targetRowHeight);
      graphics.setColor(6310728);
      graphics.drawString(Strings.get(258), left + 5, top + targetRowHeight - 1, 36);
      graphics.setColor(this.focus == 0?16758328:16177525);
      // The button cell starts at the form's horizontal centre. Its label is centred at (width +
      // 75) / 2, the cell's midpoint. When focus is 0 the cell gets a different fill and an
      // outline.
      graphics.fillRect(left + (this.width >> 1), top, 75, targetRowHeight);
      graphics.setColor(6310728);
      graphics.drawString(Strings.get(71), left + ((this.width + 75) >> 1), top + targetRowHeight - 1, 33);
      if(this.focus == 0) {
         graphics.setColor(15365120);
         graphics.drawRect(left + (this.width >> 1), top, 75, targetRowHeight - 1);
      }

      top += targetRowHeight;
      graphics.setColor(16709076);
      graphics.fillRect(left, top, this.width, subjectRowHeight);
      graphics.setColor(6310728);
      graphics.drawString(this.info.subtitle, left + 5, top + subjectRowHeight - 1, 36);
      if(this.focus == 1) {
         graphics.setColor(6310728);
         graphics.drawRect(left, top, this.width - 1, subjectRowHeight - 1);
      }

      top += subjectRowHeight;
      drawHeader(graphics, Strings.get(259), left, top, this.width, bodyHeaderHeight);
      top += bodyHeaderHeight;
      graphics.setColor(14996886);
      graphics.fillRect(left, top, this.width, bodyHeight);
      if(this.textBox != null) {
         this.textBox.paint(graphics, false);
      }

      if(this.focus == 2) {
         graphics.setColor(6310728);
         graphics.drawRect(left, top - 1, this.width - 1, bodyHeight - 2);
      }

      top += bodyHeight;
      drawHeader(graphics, Strings.get(260), left, top, this.width, itemHeaderHeight);
      top += itemHeaderHeight;
      graphics.setColor(14996886);
      graphics.fillRect(left, top, this.width, itemRowHeight);
      // The name cell is GameRenderer.centerX wide. A 30-pixel gap holding the "X" follows it,
      // then a 30-pixel count cell. The centring offsets are all derived from nameWidth.
      int nameWidth = GameRenderer.centerX;
      graphics.setColor(16709076);
      graphics.fillRect(left + 10, top, nameWidth, itemRowHeight);
      graphics.setColor(6310728);
      // A cropId below 0 means no item is set, so the name and the count cells are both drawn
      // empty.
      graphics.drawString(this.info.cropId < 0?"":this.itemName, left + 10 + (nameWidth >> 1), top + itemRowHeight - 1, 33);
      if(this.focus == 3) {
         graphics.setColor(6310728);
         graphics.drawRect(left + 10, top, nameWidth, itemRowHeight - 1);
      }

      graphics.setColor(16709076);
      graphics.fillRect(left + 10 + nameWidth + 30, top, 30, itemRowHeight);
      graphics.setColor(6310728);
      graphics.drawString(this.info.cropId < 0?"":(new StringBuffer()).append("").append(this.info.count).toString(), left + 10 + nameWidth + 30 + 15, top + itemRowHeight - 1, 33);
      if(this.focus == 4) {
         graphics.setColor(6310728);
         graphics.drawRect(left + 10 + nameWidth + 30, top, 30, itemRowHeight - 1);
      }

      graphics.setColor(6310728);
      graphics.drawString("X", left + 10 + nameWidth + 15, top + itemRowHeight - 1, 33);
      top += itemRowHeight;
      graphics.setColor(9550565);
      graphics.fillRect(left, top, this.width, firstStatsHeight);
      graphics.setColor(6310728);
      String label = Strings.get(261);
      int labelWidth = Strings.font.stringWidth(label);
      graphics.drawString(label, left, top + firstStatsHeight, 36);
      // Focus 5 to 7 becomes bar 1 to 3 for drawThreeStatBars, and any other focus passes -2. The
      // second row below does the same with focus 8 to 10.
      int selected = this.focus >= 5 && this.focus <= 7?this.focus - 4:-2;
      GameRenderer.drawThreeStatBars(graphics, 9550565, left + labelWidth, top, this.width - labelWidth, firstStatsHeight, this.info.experience, this.info.gold, this.info.energy, selected, false);
      top += firstStatsHeight;
      graphics.setColor(14988879);
      graphics.fillRect(left, top, this.width, firstStatsHeight);
      graphics.setColor(6310728);
      label = Strings.get(262);
      labelWidth = Strings.font.stringWidth(label);
      graphics.drawString(label, left, top + firstStatsHeight, 36);
      selected = this.focus >= 8 && this.focus <= 10?this.focus - 7:-2;
      GameRenderer.drawThreeStatBars(graphics, 14988879, left + labelWidth, top, this.width - labelWidth, secondStatsHeight, this.info.fertilizer, this.info.water, this.info.pests, selected, false);
      top += secondStatsHeight;
      graphics.setColor(11714176);
      graphics.fillRect(left, top, this.width, footerHeight);
      if(this.confirm != null) {
         this.confirm.paintList(graphics);
      }

   }

   private static void drawHeader(Graphics graphics, String text, int left, int top, int width, int height) {
      graphics.setColor(14409379);
      graphics.fillRect(left, top, width, height);
      graphics.setColor(6310728);
      graphics.drawString(text, left + 5, top + height - 1, 36);
   }

   public final String getLabel() {
      return null;
   }

   public final int getFocus() {
      return this.focus;
   }

   public final MailInfo getInfo() {
      return this.info;
   }

   /**
    * With the confirmation list open, key 53 or 65536 reads its current label. The Strings.get(54)
    * label sends code 6 and closes the list. The Strings.get(55) label just closes it. Any other
    * label falls through to the list's own handler. Key 65537 closes the list without a choice.
    */
   public final void onEvent(int key, int param) {
      if(this.confirm != null) {
         if(key != 65536 && key != 53) {
            if(key == 65537) {
               this.confirm = null;
               return;
            }
         } else {
            String choice = this.confirm.getLabel();
            if(Strings.get(54).equals(choice)) {
               this.notifyListener(6);
               this.confirm = null;
               return;
            }

            if(Strings.get(55).equals(choice)) {
               this.confirm = null;
               return;
            }
         }

         this.confirm.onEvent(key, param);
         return;
      }

      // keys '2', '4', '6', '8' move the focus between the fields
      switch(key) {
      // Moving up from the second stat row keeps the column, so focus 9 goes to 6. From the first
      // stat row focus jumps to the item name, and from the item row it jumps to the body.
      case 50:
         if(this.focus >= 8 && this.focus <= 10) {
            this.focus -= 3;
            return;
         }

         if(this.focus >= 5 && this.focus <= 7) {
            this.focus = 3;
            return;
         }

         if(this.focus >= 3 && this.focus <= 4) {
            this.focus = 2;
            return;
         }

         if(this.focus == 2) {
            this.focus = 1;
            return;
         }

         if(this.focus == 1) {
            this.focus = 0;
            return;
         }
         break;
      // Left here and right in the next digit case only move inside a row: 3 and 4 swap, and the
      // stat rows step within 5–7 and 8–10 without crossing rows. Other fields ignore the key.
      case 52:
         if(this.focus == 4) {
            this.focus = 3;
            return;
         }

         if(this.focus != 6 && this.focus != 7 && this.focus != 9 && this.focus != 10) {
            break;
         }

         --this.focus;
         return;
      case 53:
      case 65536:
         this.notifyListener(0);
         return;
      case 54:
         if(this.focus == 3) {
            this.focus = 4;
            return;
         }

         if(this.focus != 5 && this.focus != 6 && this.focus != 8 && this.focus != 9) {
            break;
         }

         ++this.focus;
         return;
      // Down mirrors up, except that from either item cell it always lands on bar 5, and from 5–7
      // it drops three to the bar below.
      case 56:
         if(this.focus == 0) {
            this.focus = 1;
            return;
         }

         if(this.focus == 1) {
            this.focus = 2;
            return;
         }

         if(this.focus == 2) {
            this.focus = 3;
            return;
         }

         if(this.focus >= 3 && this.focus <= 4) {
            this.focus = 5;
            return;
         }

         if(this.focus >= 5 && this.focus <= 7) {
            this.focus += 3;
            return;
         }
         break;
      case 65537:
      case 65540:
         this.notifyListener(1);
         break;
      // When info.needsWork() is false, code 6 is sent at once. Otherwise a confirmation list
      // opens, and code 6 goes out only if the Strings.get(54) option is picked.
      case 65541:
         if(!this.info.needsWork()) {
            this.notifyListener(6);
            return;
         }

         // The item line is added only for a harvestable item, and each stat line only when
         // formatTime returns non-empty text.
         String message = (new StringBuffer()).append(Strings.get(54)).append(Strings.get(257)).append("?").append("\n").toString();
         if(this.info.isHarvestable()) {
            message = (new StringBuffer()).append(message).append(TextUtil.colorize((new StringBuffer()).append(this.itemName).append("x").append(this.info.count).toString(), 255)).toString();
         }

         String stats;
         if((stats = Strings.formatTime(this.info.experience, this.info.gold, this.info.energy, ":", " ", false)).length() > 0) {
            String line = (new StringBuffer()).append("\n").append(Strings.get(261)).append(": ").append(stats).toString();
            message = (new StringBuffer()).append(message).append(TextUtil.colorize(line, 6497781)).toString();
         }

         String costs;
         if((costs = Strings.formatTime(this.info.fertilizer, this.info.water, this.info.pests, ":", " ", false)).length() > 0) {
            String line = (new StringBuffer()).append("\n").append(Strings.get(471)).append(": ").append(costs).toString();
            message = (new StringBuffer()).append(message).append(TextUtil.colorize(line, 16711680)).toString();
         }

         int dialogY;
         // dialogY is 75 pixels above screen centre. The buttons start 105 pixels below it, which
         // is 5 past the 100 passed further along in the same call.
         int buttonY = (dialogY = GameRenderer.centerY - 75) + 100 + 5;
         this.confirm = new ChoiceList(-1, buttonY, -1, -1, Strings.confirmOptions, null, -1, dialogY, -1, 100, new String[]{message}, null);
         this.confirm.autoScroll = false;
         return;
      default:
         break;
      }

   }

   /**
    * Call this after info.link changes so the text box reloads it. It uses the constructor's
    * geometry with the current static bodyHeight.
    */
   public final void rebuildBody() {
      this.textBox.setText(this.info.link, 2, titleHeight + targetRowHeight + subjectRowHeight + bodyHeaderHeight + 1, this.width - 4, bodyHeight - 2);
   }

   public final void release() {
      if(this.textBox != null) {
         this.textBox.release();
      }

   }
}
