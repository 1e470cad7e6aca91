/*
 * Draws a horizontal row of labelled tabs with one highlighted selection, which can be moved and
 * wraps at either end. Before layout() runs, every tab has the fixed tabWidth and labels that are
 * too wide are drawn fitted inside it. After layout(), each tab widens to fit its label, and
 * setClipWidth may narrow the visible strip. draw then clips to that strip and scrolls it so the
 * selected tab stays in view. setClipWidth has no effect unless layout() has run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabStrip {
   private int originX;
   private int originY;
   private int tabWidth;
   private int height;
   private String[] labels;
   private int totalWidth;
   private int[] widths;
   private int textColor;
   private int fillColor;
   private int selectedColor;
   private int separatorColor;
   private int selected;
   /**
    * Horizontal shift applied to every tab in the laid-out mode. It is zero or negative when
    * scrolled left, and draw adjusts it.
    */
   private int scrollOffset;
   /**
    * How many pixels the full tab row exceeds the visible width. It stays 0 unless setClipWidth
    * narrows the strip.
    */
   private int overflow;
   private boolean initialized;

   public TabStrip(String[] labels, int originX, int originY, int tabWidth, int height) {
      this.textColor = 6310728;
      this.fillColor = 13546625;
      this.selectedColor = 16708034;
      this.separatorColor = 6310728;
      this.selected = 0;
      this.overflow = 0;
      // With null labels the geometry stays zero, getCount returns -1, and draw paints nothing.
      if(labels == null) {
         return;
      }

      this.originX = originX;
      this.originY = originY;
      this.tabWidth = tabWidth;
      this.height = height;
      this.labels = labels;
   }

   public final void layout() {
      this.initialized = true;
      this.widths = new int[this.labels.length];
      this.scrollOffset = 0;
      if(this.labels != null) {
         int count = this.labels.length;

         for(int index = 0; index < count; ++index) {
            int textWidth;
            // Each tab is as wide as its text plus 4, but never narrower than tabWidth. With
            // tabWidth 40, a 50-pixel label gets 54 and a 20-pixel label gets 40. totalWidth is
            // the sum of these widths.
            if((textWidth = Strings.font.stringWidth(this.labels[index])) + 4 > this.tabWidth) {
               this.widths[index] = textWidth + 4;
               this.totalWidth += textWidth + 4;
            } else {
               this.widths[index] = this.tabWidth;
               this.totalWidth += this.tabWidth;
            }
         }
      }

   }

   public final void setClipWidth(int width) {
      if(!this.initialized) {
         return;
      } else {
         // Only a width strictly between 0 and the full row width applies. Full width 200 clipped
         // to 150 gives overflow 50, and totalWidth becomes 150 from then on.
         if(width > 0 && width < this.totalWidth) {
            this.overflow = this.totalWidth - width;
            this.totalWidth = width;
         }

      }
   }

   private int getTabOffset(int index) {
      // Sums the widths of the tabs before index. Passing the tab count gives the right edge of
      // the last tab, which draw uses for the closing separator.
      if(index == 0) {
         return 0;
      } else {
         int offset = 0;

         for(int tab = 0; tab < index; ++tab) {
            offset += this.widths[tab];
         }

         return offset;
      }
   }

   public final void setSelected(int index) {
      // No range check here. draw paints nothing while the index is outside the labels.
      this.selected = index;
   }

   public final int getSelected() {
      return this.selected;
   }

   public final int getCount() {
      return this.labels == null?-1:this.labels.length;
   }

   public final void draw(Graphics graphics) {
      if(this.initialized) {
         if(this.labels != null) {
            int count = this.labels.length;
            if(this.selected < 0 || this.selected >= count) {
               return;
            }

            // These are the selected tab's screen edges under the current scroll, used to decide
            // the correction below.
            int tabStart = this.scrollOffset + this.originX + this.getTabOffset(this.selected) + 1;
            int tabEnd = tabStart + this.widths[this.selected];
            // keep the scroll within bounds and the selected tab inside the clip area
            if(this.scrollOffset > this.overflow && this.overflow != 0) {
               this.scrollOffset = 0;
            } else if(this.scrollOffset < -this.overflow - 1 && this.overflow != 0) {
               this.scrollOffset = -this.overflow - 1;
            } else if(tabStart < this.originX) {
               this.scrollOffset += this.originX - tabStart;
            } else if(tabEnd > this.originX + this.totalWidth) {
               this.scrollOffset += this.originX + this.totalWidth - tabEnd;
            }

            // The clip keeps scrolled tabs from drawing outside the strip. It is then reset to the
            // full screen, not to whatever clip was set before.
            graphics.setClip(this.originX, this.originY, this.totalWidth, this.height);

            for(int index = 0; index < count; ++index) {
               graphics.setColor(index == this.selected?this.selectedColor:this.fillColor);
               // Each fill is inset by 1 pixel on each side, which leaves a gap where the
               // separator is drawn.
               graphics.fillRect(this.scrollOffset + this.originX + this.getTabOffset(index) + 1, this.originY, this.widths[index] - 2, this.height);
               GameRenderer.drawHighlight(graphics, this.separatorColor, this.scrollOffset + this.originX + this.getTabOffset(index), this.originY + 5, -5, 6);
               if(index == count - 1) {
                  GameRenderer.drawHighlight(graphics, this.separatorColor, this.scrollOffset + this.originX + this.getTabOffset(count), this.originY + 5, -5, 6);
               }

               graphics.setColor(this.textColor);
               graphics.drawString(this.labels[index], this.scrollOffset + this.originX + this.getTabOffset(index) + (this.widths[index] >> 1), this.originY, 17);
            }

            graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
         }
      } else {
         if(this.labels == null) {
            return;
         }

         int count = this.labels.length;
         if(this.selected < 0 || this.selected >= count) {
            return;
         }

         for(int index = 0; index < count; ++index) {
            graphics.setColor(index == this.selected?this.selectedColor:this.fillColor);
            graphics.fillRect(this.originX + index * this.tabWidth + 1, this.originY, this.tabWidth - 2, this.height);
            GameRenderer.drawHighlight(graphics, this.separatorColor, this.originX + index * this.tabWidth, this.originY + 5, -5, 6);
            if(index == count - 1) {
               GameRenderer.drawHighlight(graphics, this.separatorColor, this.originX + count * this.tabWidth, this.originY + 5, -5, 6);
            }

            graphics.setColor(this.textColor);
            if(this.tabWidth < Strings.font.stringWidth(this.labels[index])) {
               GameRenderer.drawFittedText(graphics, this.labels[index], this.originX + index * this.tabWidth, this.originY + Strings.font.getHeight(), this.tabWidth, false);
            } else {
               graphics.drawString(this.labels[index], this.originX + index * this.tabWidth + (this.tabWidth >> 1), this.originY, 17);
            }
         }

      }
   }

   /**
    * Returns 1 when the selection wraps from the last tab back to the first, otherwise 0.
    */
   public final int selectNext() {
      ++this.selected;
      if(this.selected >= this.labels.length) {
         this.selected = 0;
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Returns 1 when the selection wraps from the first tab to the last, otherwise 0.
    */
   public final int selectPrevious() {
      --this.selected;
      if(this.selected < 0) {
         this.selected = this.labels.length - 1;
         return 1;
      } else {
         return 0;
      }
   }
}
