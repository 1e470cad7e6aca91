package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers of the payment screens: image scaling and wrapped text.
 */
final class TextRenderer {
   /** The font wrapped text is measured and drawn with; each payment screen sets its small font. */
   static Font font = Font.getDefaultFont();

   /** src scaled to w x h (nearest pixel, alpha kept); src itself when it already has that size. */
   static Image scaleImage(Image src, int w, int h) {
      int srcW = src.getWidth();
      int srcH = src.getHeight();
      // Returns src itself, not a copy, when the size already matches.
      if (srcW == w && srcH == h) {
         return src;
      }
      int[] in = new int[srcW * srcH];
      src.getRGB(in, 0, srcW, 0, 0, srcW, srcH);
      int[] out = new int[w * h];
      for (int y = 0; y < h; ++y) {
         // Nearest source pixel by integer division. Halving 100 pixels to 50, x 10 reads source x
         // 20.
         int row = (y * srcH / h) * srcW;
         for (int x = 0; x < w; ++x) {
            out[y * w + x] = in[row + x * srcW / w];
         }
      }
      // true keeps the alpha read by getRGB.
      return Image.createRGBImage(out, w, h, true);
   }

   static Image fitImage(Image src, int w, int h) {
      return scaleImage(src, w, h);
   }

   /**
    * Draws text from (x, y) down in lines of lineH, each at most maxW wide in font: a line ends at
    * '\n', else before the character that would overflow it (at the last space when it has one).
    */
   static void drawWrapped(Graphics g, String text, int maxW, int x, int y, int lineH) {
      g.setFont(font);
      int length = text.length();
      int start = 0;
      while (start < length) {
         int end = start;
         int space = -1;
         int width = 0;
         while (end < length && text.charAt(end) != '\n') {
            char c = text.charAt(end);
            int charW = font.charWidth(c);
            // end > start puts at least one char on a line, so a char wider than maxW cannot stop
            // the loop advancing.
            if (width + charW > maxW && end > start) {
               break;
            }
            if (c == ' ') {
               space = end;
            }
            width += charW;
            ++end;
         }
         int next = end;
         // The space at the break is dropped from both lines. A space at the line's first char is
         // not used as a break.
         if (end < length && text.charAt(end) != '\n' && space > start) {
            end = space;
            next = space + 1;
         } else if (end < length && text.charAt(end) == '\n') {
            // A trailing '\n' ends the loop without drawing an empty last line.
            next = end + 1;
         }
         g.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
         y += lineH;
         start = next;
      }
   }

   static void drawWrappedText(Graphics g, String text, int maxW, int x, int y, int lineH) {
      drawWrapped(g, text, maxW, x, y, lineH);
   }
}
