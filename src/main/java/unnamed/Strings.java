package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's shared text table, font metrics, small helpers and session state. Both string
 * tables are read when the class loads, because Item reads get in its own static initialiser.
 */
public final class Strings {
   // Resources in ResourceStrings.readStringArray's format: an int count, then that many UTF
   // strings. The shipped files are placeholders whose entries show their own index.
   public static final String TEXT_RESOURCE = "/text.dat";
   public static final String STAT_RESOURCE = "/statnames.dat";

   /**
    * Must stay above confirmOptions and the other arrays built with get. Static fields initialise
    * in textual order, and get reads table.
    */
   private static String[] table = ResourceStrings.readStringArray(TEXT_RESOURCE);
   // The stat/attribute-name table read by attributeName.
   public static String[] statNames = ResourceStrings.readStringArray(STAT_RESOURCE);

   /**
    * System face, plain style, small size (FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL).
    */
   public static Font font = Font.getFont(0, 0, 8);
   /**
    * Read once at class load. Replacing font later updates neither this nor the aliases below.
    */
   public static int fontHeight = font.getHeight();
   // The same height under the names its callers use.
   public static int lineHeight = fontHeight, LINE_HEIGHT = fontHeight, lineSpacing = fontHeight,
         baseline = fontHeight, barHeight = fontHeight, scale = fontHeight, textHeight = fontHeight,
         margin = fontHeight;

   /**
    * One shared generator serves random and its aliases.
    */
   private static Random generator = new Random();

   // ---- session and configuration (filled from server replies) ----
   public static String errorMessage = "";
   public static byte language = 0;
   public static String userId = "";
   public static String sessionKey = "";
   public static String loginName = "";
   public static String serverName;
   public static String serverHost;
   public static String serverPath;
   public static String serverRegion;
   public static byte versionMajor;
   public static byte versionMinor;
   public static byte configMode;
   public static byte hasExtra;
   public static boolean ready;
   public static byte responseMode;
   public static byte serverType;
   public static int maxLevel;
   public static int settings;
   public static String primaryText;
   public static String secondaryText;
   // Written by the login reply's type table; SubOption is the record class.
   public static SubOption[] subOptions = new SubOption[0];
   // Key, value and label columns of the server's key table.
   public static String[] keys;
   public static String[] values;
   public static String[] labels;
   // {type, value} pairs filled by the config table; pre-allocated so they can be filled in place.
   public static int[] settingA = new int[2];
   public static int[] settingB = new int[2];
   public static int[] settingC = new int[2];
   public static int[] settingD = new int[2];
   public static int[] settingE = new int[2];
   public static int[] settingF = new int[2];
   public static int[] settingG = new int[2];
   public static int[] settingH = new int[2];
   // {stat key, amount} costs of a point change and of the partner unlock (PetPanel).
   public static int[] pointCost = new int[2];
   public static int[] unlockCost = new int[2];
   public static String savedAccount;
   public static String savedServer;
   public static boolean savedLogin;
   // The CMWAP gateway is never used: no run or test reaches the address ResourceLoader names.
   public static boolean useProxy = false;
   public static byte selectedCategory;
   public static byte filterMode;
   public static boolean fastForward;
   public static boolean blockedFlag;
   public static final int SCREEN_BASE = 0;

   // ---- constant tables ----
   // The OK/cancel pair (entries 54 and 55) of every confirm dialog; handlers compare against them.
   public static String[] confirmOptions = {get(54), get(55)};
   /**
    * All these names share one array, so writing an element through any of them changes all of
    * them.
    */
   public static String[] confirmButtons = confirmOptions, noOptions = confirmOptions,
         okButtons = confirmOptions, dialogTitle = confirmOptions;
   // The four storage tabs of PetScreen; entries 178-181 are its switch-to-tab options.
   public static String[] tabLabels = {get(178), get(179), get(180), get(181)};
   // MapNpcMenu's action menu; its handler tests entries 30 and 31.
   public static String[] popupItems = {get(30), get(31)};
   // The tables below are not shown by the code: placeholders sized to the indices the callers
   // reach. Id tables hold -1, which get shows as "#-1"; name tables show "?" and their index.
   public static String[] categoryNames = unknownNames(8);
   public static String[] gradeNames = unknownNames(8);
   public static String[] slotNames = unknownNames(16);
   public static String[] names = unknownNames(1);
   public static String[][] choices = {unknownNames(1), unknownNames(1), unknownNames(1), unknownNames(1),
         unknownNames(1)};
   public static int[] selection = new int[5];
   public static int[] gradeTextIds = unknownIds(8);
   public static int[] variantNameIds = unknownIds(16);
   public static int[] attributeTextIds = unknownIds(8);
   public static int[] labelIds = unknownIds(37);
   public static int[] FLAG_NAMES = unknownIds(16);
   public static int[] skillGroupTextIds = unknownIds(8);
   public static int defaultKey = -1;
   // Nothing calls Game.cycleAppearance or Game.cycleFlags, which read these.
   public static int[][] appearanceTable = {{0}};
   public static int[][] flagTables = {{0}};
   // Default keypad labels of ChoiceList rows, in keypad order.
   private static final String KEY_LABELS = "1234567890*#";

   private static String[] unknownNames(int n) {
      String[] a = new String[n];
      for (int i = 0; i < n; i++) {
         a[i] = "?" + i;
      }
      return a;
   }

   private static int[] unknownIds(int n) {
      int[] a = new int[n];
      for (int i = 0; i < n; i++) {
         a[i] = -1;
      }
      return a;
   }

   // ---- text ----
   public static String get(int id) {
      // An out-of-range id shows as "#" and the id, so 2000 gives "#2000" rather than throwing.
      return id >= 0 && id < table.length ? table[id] : "#" + id;
   }

   // The same lookup under the names its callers use.
   public static String text(int id) {
      return get(id);
   }

   public static String getString(int id) {
      return get(id);
   }

   public static String lookup(int id) {
      return get(id);
   }

   public static String getText(int id) {
      return get(id);
   }

   public static String attributeName(int stat) {
      // An unknown stat shows as "#a" and the index, so 40 gives "#a40".
      return stat >= 0 && stat < statNames.length ? statNames[stat] : "#a" + stat;
   }

   public static String getAttr(int stat) {
      return attributeName(stat);
   }

   public static String label(int stat) {
      return attributeName(stat);
   }

   // Stat name followed by the value, with "+" before zero and positive values.
   public static String format(int stat, int value) {
      // A negative value keeps its own minus sign: (3, -5) gives the name then "-5", and (3, 0)
      // gives the name then "+0".
      return attributeName(stat) + (value >= 0 ? "+" : "") + value;
   }

   // A {stat key, amount} pair (keys 15-17 are the currencies) as the amount and its name.
   public static String formatCost(int[] cost) {
      // The amount comes before the name with no space. cost needs at least two entries.
      return cost[1] + attributeName(cost[0]);
   }

   /**
    * Joins the positive values of a, b and c with delim. With units false each part is the
    * currency name (stats 15-17), sep and the value; with units true it is the value, sep and
    * the hour/minute/second unit (entries 523, 524, 522). Nothing positive gives "".
    */
   public static String formatTime(int a, int b, int c, String sep, String delim, boolean units) {
      int[] v = {a, b, c};
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < 3; i++) {
         // Zero and negative parts are skipped, and no delimiter is written for them.
         if (v[i] <= 0) {
            continue;
         }
         if (sb.length() > 0) {
            sb.append(delim);
         }
         if (units) {
            // Entries 523, 524 and 522 go with a, b and c in that order.
            sb.append(v[i]).append(sep).append(get(i == 0 ? 523 : i == 1 ? 524 : 522));
         } else {
            sb.append(attributeName(15 + i)).append(sep).append(v[i]);
         }
      }
      return sb.toString();
   }

   // Seconds as hours, minutes and seconds; 0 or less gives "".
   public static String formatTime(int seconds) {
      // 3725 seconds gives 1, 2 and 5, each followed by its unit with no separators.
      return formatTime(seconds / 3600, seconds % 3600 / 60, seconds % 60, "", "", true);
   }

   public static String number(int n) {
      return String.valueOf(n);
   }

   // The tier names are not in the code.
   public static String tierName(int tier) {
      return "?" + tier;
   }

   public static String keyLabel(int row) {
      // KEY_LABELS has twelve characters, so rows 0 to 11 each give one character and other rows
      // give "".
      return row >= 0 && row < KEY_LABELS.length() ? KEY_LABELS.substring(row, row + 1) : "";
   }

   // ---- guards and flags that nothing in the code sets ----
   public static boolean isLocked() {
      return false;
   }

   public static boolean isBlocked() {
      return false;
   }

   public static boolean hasUnread() {
      return false;
   }

   // ---- numbers ----
   public static short unsignedByte(byte b) {
      // For example, -1 gives 255.
      return (short) (b & 0xFF);
   }

   public static short fromByte(byte b) {
      return unsignedByte(b);
   }

   public static int unsignedShort(short s) {
      // For example, (short)-1 gives 65535.
      return s & 0xFFFF;
   }

   public static int getRankName(short s) {
      return unsignedShort(s);
   }

   // Random value from lo to hi, both included.
   public static int random(int lo, int hi) {
      // The + 1 makes hi reachable. A range of one value, or a reversed range, returns lo without
      // drawing.
      return hi <= lo ? lo : lo + generator.nextInt(hi - lo + 1);
   }

   public static int clamp(int lo, int hi) {
      return random(lo, hi);
   }

   public static int randomInRange(int lo, int hi) {
      return random(lo, hi);
   }

   // One step from cur toward target: a quarter of the gap, or half when fast, at least 1.
   public static int approach(int cur, int target, boolean fast) {
      // Division truncates toward zero, so a small gap gives 0, which is then forced to 1 or -1. A
      // step never overshoots: going from 0 toward 10 gives 0, 2, 4, 5, 6, 7, 8, 9, 10.
      int step = (target - cur) / (fast ? 2 : 4);
      if (step == 0 && cur != target) {
         step = target > cur ? 1 : -1;
      }
      return cur + step;
   }

   /**
    * Offset that puts pos at half of a view of size view over a map of size total, kept so the
    * map covers the view. A map smaller than the view is centred.
    */
   public static int alignOffset(int pos, int total, int view, int half) {
      if (total <= view) {
         // A map of 100 in a view of 240 gives an offset of 70.
         return (view - total) >> 1;
      }
      // The offset is kept between view - total and 0. With total 400, view 240, half 120 and pos
      // 380, it gives -260, clamped to -160.
      int offset = half - pos;
      if (offset > 0) {
         offset = 0;
      } else if (offset < view - total) {
         offset = view - total;
      }
      return offset;
   }

   public static int scrollOffset(int pos, int total, int view, int half) {
      return alignOffset(pos, total, view, half);
   }

   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Rectangles that only touch at an edge (x1 + w1 == x2) do not intersect.
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   // Index of id in an ascending array, or a negative value when absent.
   public static int binarySearch(short[] sorted, int id) {
      if (sorted == null) {
         return -1;
      }
      int lo = 0;
      int hi = sorted.length - 1;
      while (lo <= hi) {
         // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
         int mid = (lo + hi) >>> 1;
         if (sorted[mid] < id) {
            lo = mid + 1;
         } else if (sorted[mid] > id) {
            hi = mid - 1;
         } else {
            return mid;
         }
      }
      // When the id is absent, the result is -(insertion point + 1), which is always negative: {2,
      // 5, 9} searched for 6 gives -3. A null array gives -1, which reads as insertion point 0.
      return -(lo + 1);
   }

   // Row whose label (the keypad labels when labels is null) is the key's character, or -1.
   public static int indexOf(int key, String[] labels) {
      // Only the first character of each label is compared with key.
      int n = labels != null ? labels.length : KEY_LABELS.length();
      for (int i = 0; i < n; i++) {
         String s = labels != null ? labels[i] : keyLabel(i);
         if (s != null && s.length() > 0 && s.charAt(0) == key) {
            return i;
         }
      }
      return -1;
   }

   public static int indexOf(String[] a, String s) {
      if (a != null) {
         for (int i = 0; i < a.length; i++) {
            // A null s never matches, because null elements are skipped.
            if (a[i] != null && a[i].equals(s)) {
               return i;
            }
         }
      }
      return -1;
   }

   public static int indexOf(short[] a, int v) {
      if (a != null) {
         for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
               return i;
            }
         }
      }
      return -1;
   }

   public static int parseInt(String s, int dflt) {
      try {
         // Null, empty and non-numeric text all give dflt.
         return Integer.parseInt(s);
      } catch (Exception e) {
         return dflt;
      }
   }

   // Adjustment {second, third} to the costs shown on shop screen 0x2D. The code does not show
   // where it comes from, so it adds nothing.
   public static int[] pendingDelta(int first, int second, int third) {
      return new int[2];
   }

   public static Integer makeKey(int id, byte type) {
      // id goes in the upper bits and type as an unsigned byte in the low 8, so (3, 2) gives 770.
      // Keys stay distinct only for ids that fit in 24 bits.
      return new Integer(id << 8 | type & 0xFF);
   }

   // ---- text layout ----
   public static int maxWidth(String[] items) {
      int max = 0;
      if (items != null) {
         for (int i = 0; i < items.length; i++) {
            int w;
            // Null entries are skipped. A null or empty array gives 0.
            if (items[i] != null && (w = font.stringWidth(items[i])) > max) {
               max = w;
            }
         }
      }
      return max;
   }

   // Splits s at every sep; null gives null.
   public static String[] split(String s, String sep) {
      if (s == null) {
         return null;
      }
      Vector parts = new Vector();
      int start = 0;
      int at;
      // Empty parts are kept, so "a,,b" split at "," gives "a", "" and "b". Text without sep gives
      // one part.
      while ((at = s.indexOf(sep, start)) >= 0) {
         parts.addElement(s.substring(start, at));
         start = at + sep.length();
      }
      parts.addElement(s.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   // ---- streams and resources ----
   public static void readFully(DataInputStream in, byte[] b, int off, int len) throws IOException {
      in.readFully(b, off, len);
   }

   // Big-endian int at off.
   public static int readInt(byte[] d, int off) {
      // off + 3 must lie inside d. The bytes 00 00 01 02 give 258.
      return (d[off] & 0xFF) << 24 | (d[off + 1] & 0xFF) << 16 | (d[off + 2] & 0xFF) << 8 | d[off + 3] & 0xFF;
   }

   // The whole class-path resource, or null when the path is null or missing.
   public static byte[] readResource(String path) {
      if (path == null) {
         return null;
      }
      InputStream in = null;
      try {
         // This resolves through String's class, so paths must start with "/". A relative path
         // would resolve against java/lang.
         if ((in = "".getClass().getResourceAsStream(path)) == null) {
            return null;
         }
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         int n;
         while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
         }
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         closeQuietly(in);
      }
   }

   public static void closeQuietly(InputStream in) {
      if (in != null) {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
   }

   // ---- request parameter encoders ----
   private static final String HEX = "0123456789abcdef";

   // Lowercase hex, two digits a byte.
   public static String encodeBytes(byte[] data) {
      StringBuffer sb = new StringBuffer(data.length * 2);
      for (int i = 0; i < data.length; i++) {
         // Masking after the shift drops the sign extension, so (byte)0xAB gives "ab".
         sb.append(HEX.charAt(data[i] >> 4 & 15)).append(HEX.charAt(data[i] & 15));
      }
      return sb.toString();
   }

   public static String encodeShorts(short[] values) {
      byte[] b = new byte[values.length * 2];
      for (int i = 0; i < values.length; i++) {
         // Two big-endian bytes per value, so {258} gives "0102".
         b[i * 2] = (byte) (values[i] >> 8);
         b[i * 2 + 1] = (byte) values[i];
      }
      return encodeBytes(b);
   }

   public static String encodeInts(int[] values) {
      byte[] b = new byte[values.length * 4];
      for (int i = 0; i < values.length; i++) {
         // Four big-endian bytes per value, so {1} gives "00000001".
         b[i * 4] = (byte) (values[i] >> 24);
         b[i * 4 + 1] = (byte) (values[i] >> 16);
         b[i * 4 + 2] = (byte) (values[i] >> 8);
         b[i * 4 + 3] = (byte) values[i];
      }
      return encodeBytes(b);
   }

   // Message-body encoding and its inverse: the plainest pair that round-trips, a copy each way.
   // The stand-in server uses the same.
   public static byte[] packBytes(byte[] body) {
      byte[] out = new byte[body.length];
      System.arraycopy(body, 0, out, 0, body.length);
      return out;
   }

   public static byte[] decode(byte[] body) {
      byte[] out = new byte[body.length];
      System.arraycopy(body, 0, out, 0, body.length);
      return out;
   }

   // UTF-8 bytes of s; the flag's meaning is not shown by the callers.
   public static byte[] toBytes(String s, boolean flag) {
      try {
         return s.getBytes("UTF-8");
      } catch (Exception e) {
         // Every MIDP device must support UTF-8, so this falls back to the platform default
         // encoding only if it is missing.
         return s.getBytes();
      }
   }
}
