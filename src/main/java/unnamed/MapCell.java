package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One drawable entry of a TileMap row: kind 0 is a strip of tall tiles (a run of frames of one
 * tile image, TileMap.buildTallTiles), kind 1 a map object (a Plot, TileMap.addObject).
 * Positions are map pixels; draw adds the scroll offset.
 */
public final class MapCell {
   public byte kind;
   public Plot tile;
   public short x;
   public short y;
   /** Strip width in pixels (kind 0). */
   public short width;
   public Image image;
   /** Sprite transform for Graphics.drawRegion (GameRenderer.mapTransform of rawTransform). */
   public int transform;
   public byte rawTransform;
   /** Index into the map's tile frames (kind 0). */
   public short frameIndex;
   /**
    * Map-pixel rectangle used only to cull in draw. right and bottom are exclusive edges.
    */
   private int left;
   private int top;
   private int right;
   private int bottom;

   public final void setBounds(int x, int y, int w, int h) {
      left = x;
      top = y;
      // For example, setBounds(48, 72, 24, 24) gives left 48, top 72, right 72, bottom 96.
      right = x + w;
      bottom = y + h;
   }

   /** An object takes the 24x24 cell at its tile's position. */
   public final void updateBounds() {
      if (tile != null) {
         setBounds(tile.x, tile.y, 24, 24);
      }
   }

   /** Takes position and bounds again from tile, after tile was replaced. */
   public final void refresh() {
      if (tile != null) {
         x = tile.x;
         y = tile.y;
      }
      updateBounds();
   }

   /**
    * Draws the cell if its bounds meet the screen. Kind 0 draws width pixels of image from source
    * x frame, bottom at y; kind 1 draws the tile's view at the cell's bottom centre, as units are
    * drawn.
    */
   public final void draw(Graphics g, int frame, int offX, int offY) {
      // The cell is skipped only when it lies wholly left of, right of, above or below the screen
      // once offset.
      if (right + offX < 0 || left + offX > GameRenderer.screenWidth || bottom + offY < 0 || top + offY > GameRenderer.screenHeight) {
         return;
      }
      if (kind == 0) {
         if (image == null) {
            return;
         }
         int w = width;
         // Clips the strip at the image's right edge. Frame 40 with width 24 on a 56-pixel image
         // draws 16 pixels.
         if (frame + w > image.getWidth()) {
            w = image.getWidth() - frame;
         }
         // A frame outside the image draws nothing, since drawRegion would throw for a region
         // outside the source.
         if (frame < 0 || w <= 0) {
            return;
         }
         // The strip is anchored by its bottom, so its top is y minus the image height.
         g.drawRegion(image, frame, 0, w, image.getHeight(), transform, x + offX, y + offY - image.getHeight(), Graphics.TOP | Graphics.LEFT);
      } else if (tile != null && tile.view != null) {
         // Adding 12 and 24 gives the bottom centre of the 24x24 cell.
         tile.view.draw(g, x + offX + 12, y + offY + 24);
      }
   }
}
