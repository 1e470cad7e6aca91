package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tutorial's pointer overlay: an arrow (GameRenderer.drawFrame) aimed at a spot of the HUD.
 * Game creates it when a tutorial starts, moves and shows it per step, paints it over the game
 * and releases it when the tutorial ends.
 */
public final class TutorialPointer {
   private int x;
   private int y;
   /** Anchor bits and arrow kind of GameRenderer.drawDirectionTip; the tutorials use 33 and 3. */
   private int align;
   private int kind;
   /**
    * Starts false, so nothing is drawn until setVisible(true).
    */
   private boolean visible;

   /** Points the arrow at x, y with the given anchor and arrow kind. */
   public final void setViewport(int x, int y, int align, int kind) {
      this.x = x;
      this.y = y;
      this.align = align;
      this.kind = kind;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void paint(Graphics g) {
      if (visible) {
         // align and kind are passed on as set by setViewport, unchecked.
         GameRenderer.drawFrame(g, x, y, align, kind);
      }
   }

   /** Hides the arrow for good. */
   public final void release() {
      // Keeps the last position; only visibility changes.
      visible = false;
   }
}
