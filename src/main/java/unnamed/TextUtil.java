package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Inline colour markup and one drawable line of marked text. The markup is "/c" + hex colour +
 * "/i" + text + "/c": for example colorize("1-", 0xFF0000) gives "/cff0000/i1-/c". A bare "/c"
 * ends the coloured span; "/i" without a colour and "/b" are markers without text and are dropped.
 */
public final class TextUtil {
   /**
    * The plain text, without markers. Null when the line was parsed from null.
    */
   public String text;
   /**
    * Non-null marks a link cell (BracketBoard). Nothing in the markup sets it.
    */
   public Object link = null;
   // Each span runs from its start offset in text to the next span's start. A colour of -1
   // draws the span in the Graphics' current colour.
   private int[] spanStart;
   private int[] spanColor;

   private TextUtil(String text, int[] spanStart, int[] spanColor) {
      this.text = text;
      this.spanStart = spanStart;
      this.spanColor = spanColor;
   }

   /**
    * Wraps s in colour markup. The hex is written without zero padding, so 0xff gives "/cff/i".
    */
   public static String colorize(String s, int rgb) {
      return new StringBuffer().append("/c").append(Integer.toHexString(rgb)).append("/i").append(s).append("/c").toString();
   }

   public static String colorText(String s, int rgb) {
      return colorize(s, rgb);
   }

   public static String color(String s, int rgb) {
      return colorize(s, rgb);
   }

   public static String colored(String s, int rgb) {
      return colorize(s, rgb);
   }

   /**
    * Parses marked text into one drawable line. Line breaks stay in the text.
    */
   public static TextUtil parse(String s) {
      if(s == null) {
         // Null gives a line with no spans. draw skips it and wrap gives no lines.
         return new TextUtil(null, new int[0], new int[0]);
      }
      StringBuffer plain = new StringBuffer();
      Vector starts = new Vector();
      Vector colors = new Vector();
      int color = -1;
      int n = s.length();
      int i = 0;
      while(i < n) {
         char c = s.charAt(i);
         // A '/' as the last char, or before any letter other than c, i or b, stays as text.
         if(c == '/' && i + 1 < n) {
            char m = s.charAt(i + 1);
            if(m == 'c') {
               // "/c" followed by hex digits and "/i" opens a colour; otherwise it closes one.
               int j = i + 2;
               int rgb = 0;
               // Hex digits build the colour: "/cff0000/i" gives 0xFF0000.
               while(j < n && Character.digit(s.charAt(j), 16) >= 0) {
                  rgb = rgb << 4 | Character.digit(s.charAt(j), 16);
                  ++j;
               }
               // At least one digit and a following "/i" are needed to open a colour. Otherwise
               // only "/c" is dropped, and any hex letters after it stay as text.
               if(j > i + 2 && j + 1 < n && s.charAt(j) == '/' && s.charAt(j + 1) == 'i') {
                  color = rgb;
                  i = j + 2;
               } else {
                  color = -1;
                  i += 2;
               }
               // The span starts at the current length of the plain text.
               addSpan(starts, colors, plain.length(), color);
               continue;
            }
            if(m == 'i' || m == 'b') {
               i += 2;
               continue;
            }
         }
         plain.append(c);
         ++i;
      }
      // Text before the first marker gets a span in the current colour. For example,
      // "ab/cff/icd/c" gives text "abcd", starts {0, 2, 4} and colours {-1, 0xff, -1}. The last
      // span is empty.
      if(starts.size() == 0 || ((Integer)starts.elementAt(0)).intValue() != 0) {
         starts.insertElementAt(new Integer(0), 0);
         colors.insertElementAt(new Integer(-1), 0);
      }
      int[] st = new int[starts.size()];
      int[] co = new int[colors.size()];
      for(int k = 0; k < st.length; ++k) {
         st[k] = ((Integer)starts.elementAt(k)).intValue();
         co[k] = ((Integer)colors.elementAt(k)).intValue();
      }
      return new TextUtil(plain.toString(), st, co);
   }

   public static TextUtil of(String s) {
      return parse(s);
   }

   public static TextUtil wrap(String s) {
      return parse(s);
   }

   // A span in the previous span's colour adds nothing; one that starts where the previous one
   // starts replaces it.
   private static void addSpan(Vector starts, Vector colors, int start, int color) {
      int last = starts.size() - 1;
      // Adjacent markers of one colour would otherwise leave empty spans.
      if(last >= 0 && ((Integer)colors.elementAt(last)).intValue() == color) {
         return;
      }
      if(last >= 0 && ((Integer)starts.elementAt(last)).intValue() == start) {
         colors.setElementAt(new Integer(color), last);
      } else {
         starts.addElement(new Integer(start));
         colors.addElement(new Integer(color));
      }
   }

   /**
    * Word-wraps marked text into lines no wider than width (at least one char a line). Line
    * breaks in the text end a line; a colour that runs across a break carries on to the next line.
    */
   public static TextUtil[] wrap(String s, int width) {
      TextUtil all = parse(s);
      Vector out = new Vector();
      String t = all.text;
      Font font = Strings.font;
      // Null text gives no lines.
      int n = t == null ? 0 : t.length();
      int start = 0;
      while(start < n) {
         int end = start;
         int w = 0;
         int lastSpace = -1;
         while(end < n) {
            char c = t.charAt(end);
            if(c == '\n') {
               break;
            }
            int cw = font.charWidth(c);
            // end > start puts at least one char on each line, even when one char is wider than
            // width.
            if(w + cw > width && end > start) {
               break;
            }
            if(c == ' ') {
               lastSpace = end;
            }
            w += cw;
            ++end;
         }
         int next = end;
         // Only the one newline or space at the break is consumed; further spaces start the next
         // line.
         if(end < n && (t.charAt(end) == '\n' || t.charAt(end) == ' ')) {
            next = end + 1;
         } else if(end < n && lastSpace > start && isWordChar(t.charAt(end)) && isWordChar(t.charAt(end - 1))) {
            // A Latin word cut at the width moves whole to the next line.
            end = lastSpace;
            next = lastSpace + 1;
         }
         out.addElement(all.slice(start, end));
         start = next;
      }
      TextUtil[] lines = new TextUtil[out.size()];
      out.copyInto(lines);
      return lines;
   }

   private static boolean isWordChar(char c) {
      // Printable ASCII, excluding space and control chars.
      return c > ' ' && c < 128;
   }

   /**
    * The lines of t split at its line breaks: drawable lines (TextUtil) when styled, their plain
    * text (String) otherwise.
    */
   public static Vector lines(TextUtil t, boolean styled) {
      Vector out = new Vector();
      if(t == null || t.text == null) {
         return out;
      }
      int start = 0;
      // A trailing '\n' gives an empty last line, and "" gives one empty line. This matches
      // lineCount.
      while(true) {
         int end = t.text.indexOf('\n', start);
         if(end < 0) {
            end = t.text.length();
         }
         TextUtil line = t.slice(start, end);
         out.addElement(styled ? (Object)line : line.text);
         if(end >= t.text.length()) {
            return out;
         }
         start = end + 1;
      }
   }

   /**
    * The number of lines in t, counting its line breaks.
    */
   public static int lineCount(TextUtil t) {
      if(t == null || t.text == null) {
         return 0;
      }
      int count = 1;
      for(int i = t.text.indexOf('\n'); i >= 0; i = t.text.indexOf('\n', i + 1)) {
         ++count;
      }
      return count;
   }

   // The chars from start to end, keeping their colours.
   private TextUtil slice(int start, int end) {
      Vector starts = new Vector();
      Vector colors = new Vector();
      for(int k = 0; k < this.spanStart.length; ++k) {
         int from = this.spanStart[k];
         int to = k + 1 < this.spanStart.length ? this.spanStart[k + 1] : this.text.length();
         // The last span is never skipped, so a slice past every span start keeps that span's
         // colour.
         if(to <= start && !(k + 1 == this.spanStart.length)) {
            continue;
         }
         // Stops at the first span at or after end, but only once one span is kept, so every slice
         // has at least one. For example, slicing 3..4 of "abcd" above gives "d" in 0xff.
         if(from >= end && starts.size() > 0) {
            break;
         }
         // The span already running at start is moved to offset 0 of the slice.
         addSpan(starts, colors, from < start ? 0 : from - start, this.spanColor[k]);
      }
      int[] st = new int[starts.size()];
      int[] co = new int[colors.size()];
      for(int k = 0; k < st.length; ++k) {
         st[k] = ((Integer)starts.elementAt(k)).intValue();
         co[k] = ((Integer)colors.elementAt(k)).intValue();
      }
      return new TextUtil(this.text.substring(start, end), st, co);
   }

   /**
    * Draws the line with Strings.font at a MIDP anchor (HCENTER/RIGHT, VCENTER/BOTTOM/BASELINE;
    * 0 is TOP|LEFT). Uncoloured spans use the current colour, which is restored afterwards.
    */
   public final void draw(Graphics g, int x, int y, int anchor) {
      if(this.text == null) {
         return;
      }
      Font font = Strings.font;
      g.setFont(font);
      int w = font.stringWidth(this.text);
      // Every span is drawn TOP|LEFT from one left edge, so the anchor is applied here to the
      // whole width.
      if((anchor & Graphics.HCENTER) != 0) {
         x -= w >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         x -= w;
      }
      if((anchor & Graphics.BOTTOM) != 0) {
         y -= Strings.fontHeight;
      } else if((anchor & Graphics.VCENTER) != 0) {
         y -= Strings.fontHeight >> 1;
      } else if((anchor & Graphics.BASELINE) != 0) {
         y -= font.getBaselinePosition();
      }
      // Spans coloured -1 are drawn in this colour, which is also restored at the end.
      int base = g.getColor();
      for(int k = 0; k < this.spanStart.length; ++k) {
         int end = k + 1 < this.spanStart.length ? this.spanStart[k + 1] : this.text.length();
         // Skips empty spans, such as the one a closing "/c" at the end leaves.
         if(end <= this.spanStart[k]) {
            continue;
         }
         String part = this.text.substring(this.spanStart[k], end);
         g.setColor(this.spanColor[k] < 0 ? base : this.spanColor[k]);
         g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
         x += font.stringWidth(part);
      }
      g.setColor(base);
   }
}
