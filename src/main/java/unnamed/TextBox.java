package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text panel and dialog: an optional title, then marked text (TextUtil markup) word-wrapped to
 * the box and shown a page at a time. Style 1 is a plain area, 2 a panel in the frame tiles, 3 a
 * rounded box (a hint or speech bubble, with a tail down to anchorX/anchorY when they are set).
 * Keys: 50/52 page back, 56/54 page on, 53 pages on and on the last page confirms, 65536 confirms
 * (action 0), 65537/65540 go back (action 1) when dismissable.
 */
public final class TextBox extends BaseScreen {
   /**
    * Pixels between wrapped lines; each line takes fontHeight + LINE_GAP.
    */
   private static final int LINE_GAP = 2;
   private int style;
   private String title = null;
   private TextUtil titleLine = null;
   private String text = null;
   private TextUtil[] lines = null;
   // Lines per page as asked for; -1 fits as many as the height allows.
   private int pageLines = -1;
   private int linesPerPage = 1;
   /**
    * Size and padding at the last layout; paint lays out again when they differ, so callers may
    * set width, height or padding directly.
    */
   private int laidWidth = -1;
   private int laidHeight = -1;
   private int laidPadding = -1;
   private int ticks = 0;
   private int titleColor = 16709814;
   private int titleBgColor = 8875091;
   private int textColor = 6310728;
   private int bgColor = 16709814;
   /**
    * 0 draws the title in the standard labelled bar, 1 in a band of the title colours.
    */
   public byte mode = 0;
   /**
    * The page shown, from 0.
    */
   public int state = 0;
   /**
    * At least 1, even for empty text.
    */
   public int pageCount = 1;
   /**
    * Inset of the text from the box edges.
    */
   public int padding = 4;
   /**
    * When set, the back keys report action 1; otherwise only a confirm closes the box.
    */
   public boolean dismissable = false;
   // Set by the tutorials on their dialog; nothing reads them.
   public boolean acceptOpenCombat = false;
   public boolean acceptInventorySw = false;
   /**
    * Tip of a style-3 box's tail; -1 draws no tail.
    */
   public int anchorX = -1;
   public int anchorY = -1;

   public TextBox(int style) {
      this(style, 0);
   }

   public TextBox(int style, int kind) {
      super((short)kind);
      this.style = style;
   }

   /**
    * A standard framed box with its text fitted, in the top half above the menus that open at
    * centerY + 5.
    */
   public static TextBox create(String title, String text) {
      return create(title, text, true);
   }

   /**
    * As create(title, text), but with fit false the box keeps the full top-half height.
    */
   public static TextBox create(String title, String text, boolean fit) {
      // The box is centred first and then moved up. With centerY 160 and a fitted height of 60, y
      // = 160 - 5 - 60 = 95, so its bottom edge is at 155.
      TextBox box = create(GameRenderer.screenWidth - 20, GameRenderer.centerY - 10, title, text, -1, fit, 2);
      box.y = GameRenderer.centerY - 5 - box.height;
      return box;
   }

   /**
    * A box of the given style filling the screen less a 10-pixel margin.
    */
   public static TextBox create(int style, String title, String text) {
      return create(GameRenderer.screenWidth - 20, GameRenderer.screenHeight - 20, title, text, -1, false, style);
   }

   public static TextBox create(String title, String text, int w, int h, int x, int y, byte style) {
      TextBox box = new TextBox(style);
      box.setContent(title, text, x, y, w, h, -1);
      return box;
   }

   /**
    * As create(title, text, false) in the given style; a negative style keeps the standard one.
    */
   public static TextBox createWithStyle(String title, String text, int style) {
      TextBox box = create(title, text, false);
      if(style >= 0) {
         // No new layout is needed, as layout does not depend on style.
         box.style = style;
      }
      return box;
   }

   /**
    * A box w wide and at most h high, centred on the screen. With fit it shrinks to its text.
    */
   public static TextBox create(int w, int h, String title, String text, int pageLines, boolean fit, int style) {
      TextBox box = new TextBox(style);
      // The minus binds before the shift. For example, a screen 240 wide and w 220 give x = 10.
      box.setContent(title, text, GameRenderer.screenWidth - w >> 1, GameRenderer.screenHeight - h >> 1, w, h, pageLines);
      if(fit) {
         int count = box.lines.length;
         // A set pageLines caps the fitted height at one page.
         if(pageLines > 0 && count > pageLines) {
            count = pageLines;
         }
         // Empty text still keeps room for one line.
         if(count < 1) {
            count = 1;
         }
         // For example, fontHeight 14, padding 4, a mode-0 title (14 + 12 = 26) and 3 lines: 26 +
         // 8 + 3 * 16 = 82.
         int need = box.titleHeight() + (box.padding << 1) + count * (Strings.fontHeight + LINE_GAP);
         // Fitting only shrinks the box; text longer than h pages instead.
         if(need < h) {
            box.height = need;
            box.y = GameRenderer.screenHeight - need >> 1;
            // The height changed, so linesPerPage and pageCount must be worked out again.
            box.layout();
         }
      }
      return box;
   }

   /**
    * Colours of the title text, the title band, the body text and the background; -1 keeps one.
    */
   public final void setColors(int titleColor, int titleBgColor, int textColor, int bgColor) {
      if(titleColor != -1) {
         this.titleColor = titleColor;
      }
      if(titleBgColor != -1) {
         this.titleBgColor = titleBgColor;
      }
      if(textColor != -1) {
         this.textColor = textColor;
      }
      if(bgColor != -1) {
         this.bgColor = bgColor;
      }
   }

   /**
    * Sets the text and the box, and goes back to the first page.
    */
   public final void setText(String text, int x, int y, int w, int h) {
      this.text = text;
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      this.state = 0;
      this.layout();
   }

   public final void setContent(String title, String text, int x, int y, int w, int h, int pageLines) {
      this.title = title;
      // The parsed title is used only by mode 1; mode 0 hands the raw title to the labelled bar.
      this.titleLine = title == null ? null : TextUtil.parse(title);
      this.pageLines = pageLines;
      this.setText(text, x, y, w, h);
   }

   private int titleHeight() {
      if(this.title == null || this.title.length() == 0) {
         return 0;
      }
      // Mode 1's band leaves 2 pixels above and below the text (drawn at y + 2).
      return Strings.fontHeight + (this.mode == 1 ? 4 : 12);
   }

   private void layout() {
      this.lines = TextUtil.wrap(this.text, this.width - (this.padding << 1));
      int areaHeight = this.height - this.titleHeight() - (this.padding << 1);
      // For example, height 100, title 26 and padding 4 leave 66 pixels; with a step of 16 that is
      // 4 lines.
      this.linesPerPage = this.pageLines > 0 ? this.pageLines : areaHeight / (Strings.fontHeight + LINE_GAP);
      if(this.linesPerPage < 1) {
         this.linesPerPage = 1;
      }
      // Rounds up: 9 lines at 4 per page give 3 pages. Empty text gives 0, which is raised to 1
      // below.
      this.pageCount = (this.lines.length + this.linesPerPage - 1) / this.linesPerPage;
      if(this.pageCount < 1) {
         this.pageCount = 1;
      }
      // Keeps the shown page in range when new text has fewer pages.
      if(this.state >= this.pageCount) {
         this.state = this.pageCount - 1;
      }
      this.laidWidth = this.width;
      this.laidHeight = this.height;
      this.laidPadding = this.padding;
   }

   /**
    * Draws the box at its own x and y; the offsets are not used.
    */
   public final void paint(Graphics g, int dx, int dy) {
      this.paint(g, true);
   }

   /**
    * Draws the background, title, the current page and, while more pages follow, a blinking
    * marker. With framed, also the style's frame (tiles for 2, outline and tail for 3); without,
    * the box sits in a panel that draws its own frame.
    */
   public final void paint(Graphics g, boolean framed) {
      // Lines are null after refresh().
      if(this.lines == null || this.laidWidth != this.width || this.laidHeight != this.height || this.laidPadding != this.padding) {
         this.layout();
      }
      // A round rect one pixel larger in the text colour, with the background drawn over it,
      // leaves a 1-pixel outline.
      if(framed && this.style == 3) {
         g.setColor(this.textColor);
         GameRenderer.fillRoundRect(g, this.x - 1, this.y - 1, this.width + 2, this.height + 2);
      }
      g.setColor(this.bgColor);
      if(this.style == 3) {
         GameRenderer.fillRoundRect(g, this.x, this.y, this.width, this.height);
         if(framed && this.anchorX >= 0 && this.anchorY >= 0) {
            // The tail uses the background colour so it joins the box.
            GameRenderer.drawHighlight(g, this.bgColor, this.anchorX, this.anchorY, -5, 6);
         }
      } else {
         g.fillRect(this.x, this.y, this.width, this.height);
         if(framed && this.style == 2) {
            GameRenderer.drawFramedPanel(g, this.x, this.y, this.width, this.height, -1);
         }
      }
      int th = this.titleHeight();
      if(th > 0) {
         if(this.mode == 1) {
            g.setColor(this.titleBgColor);
            g.fillRect(this.x, this.y, this.width, th);
            g.setColor(this.titleColor);
            this.titleLine.draw(g, this.x + (this.width >> 1), this.y + 2, Graphics.TOP | Graphics.HCENTER);
         } else {
            GameRenderer.drawLabeledBarSimple(g, this.title, this.x, this.y, this.width, th, 1);
         }
      }
      // clipRect only narrows the clip, so the caller's clip is saved and put back after the text.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // Keeps the last line of a page from spilling below the box or over the title.
      g.clipRect(this.x, this.y + th, this.width, this.height - th);
      g.setColor(this.textColor);
      int step = Strings.fontHeight + LINE_GAP;
      int lineY = this.y + th + this.padding;
      int first = this.state * this.linesPerPage;
      for(int i = first; i < this.lines.length && i < first + this.linesPerPage; ++i) {
         this.lines[i].draw(g, this.x + this.padding, lineY, Graphics.TOP | Graphics.LEFT);
         lineY += step;
      }
      g.setClip(clipX, clipY, clipW, clipH);
      // Bit 2 of ticks blinks the marker: shown for 4 ticks, hidden for 4.
      if(this.state < this.pageCount - 1 && (this.ticks & 4) == 0) {
         GameRenderer.drawHighlight(g, this.textColor, this.x + this.width - this.padding - 3, this.y + this.height - 3, -5, 6);
      }
   }

   public final void onEvent(int key, int param) {
      switch(key) {
      case 50:
      case 52:
         if(this.state > 0) {
            --this.state;
         }
         break;
      case 56:
      case 54:
         if(this.state < this.pageCount - 1) {
            ++this.state;
         }
         break;
      case 53:
         if(this.state < this.pageCount - 1) {
            ++this.state;
            break;
         }
         // From the last page, 5 turns back to the first and confirms.
         this.state = 0;
         this.notifyListener(0);
         break;
      case 65536:
         this.notifyListener(0);
         break;
      case 65537:
      case 65540:
         if(this.dismissable) {
            this.notifyListener(1);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Per-frame tick: times the blink of the more-pages marker.
    */
   public final void release() {
      // Only bit 2 is tested, so the blink goes on even if ticks wraps past Integer.MAX_VALUE.
      ++this.ticks;
   }

   /**
    * Close-time cleanup: drops the laid-out lines (paint lays them out again) and the page.
    */
   public final void refresh() {
      this.lines = null;
      this.state = 0;
   }

   /**
    * A text box has no rows to select.
    */
   public final String getLabel() {
      return null;
   }
}
