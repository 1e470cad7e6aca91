/*
 * Full-screen panel that shows training slots in one of four modes, chosen by the factory that
 * builds it. Slot data sit in static parallel arrays. setSlot, applyItem, useItem and clearSlot
 * write them. refreshPanels reads them to rebuild the board in panels[0], and release reads them
 * to update that board's status cells in place. The static levelCodes/levelNames tables map level
 * codes to names. buildDetail looks up int[] records in items to build requirement text. Every
 * factory stores its instance in current, and refresh() clears that shared state. Key events move
 * between panels, notify the listener, or go to the selected panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TrainingSlotPanel extends BaseScreen
{
    /**
     * Mode set by the factory: 0 from createMain, 1 from createWithNames, 2 from createIdle, 3
     * from createFromSource. refreshPanels and release act on it.
     */
    private byte state;
    public static final int SCREEN_TYPE = Strings.SCREEN_BASE + 4;
    // Title-bar height in pixels of the list screens and of MapNpcMenu.
    public static final int TITLE_BAR_HEIGHT = 25;
    /**
     * createMain allocates two entries (slot board and optional BracketView). The other factories
     * allocate one.
     */
    private BaseScreen[] panels;
    /**
     * Index of the panel that is painted and receives forwarded keys. onEvent wraps it back to 0
     * once it reaches panelCount.
     */
    private int selectedIndex;
    /**
     * Each factory copies it from panels.length.
     */
    private int panelCount;
    
    /**
     * Shared by all instances and set to null by refresh(). itemAt and buildDetail return null or
     * empty text while it is null.
     */
    public static Vector items = null;
    
    // 属性面板各行的标签
    private static String[] itemNames = new String[] {
        Strings.get(701), Strings.get(702), Strings.get(703), Strings.get(704), Strings.get(63), Strings.get(763),
        "\u514d\u6218\u671f\u9650", Strings.get(764), Strings.get(765), Strings.get(766), Strings.get(705), Strings.get(706),
        new StringBuffer().append(Strings.get(684)).append(1).toString(),
        new StringBuffer().append(Strings.get(684)).append(2).toString(),
        new StringBuffer().append(Strings.get(684)).append(3).toString(),
        new StringBuffer().append(Strings.get(684)).append(4).toString(),
        new StringBuffer().append(Strings.get(684)).append(5).toString(), Strings.get(410), Strings.get(708), Strings.get(709), Strings.get(710),
        Strings.get(400), Strings.get(402), Strings.get(401), Strings.get(711), Strings.get(712), Strings.get(713)
    };
    
    /**
     * Parallel to levelNames by position, with 17 entries each. Codes are not contiguous, so every
     * lookup searches this array linearly instead of indexing by code.
     */
    private static byte[] levelCodes = new byte[] { 
        51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 62, 64, 65, 66, 68, 70, 72
    };
    
    /**
     * Number of rows listed in mode 0, and the length createMain gives every slot array.
     */
    private static byte slotCount = 15;
    /**
     * The slot arrays are static, so all instances share them. Each factory reallocates them, and
     * refresh() sets them to null. Every slot accessor checks for null and for the index range, and
     * returns 0 or false instead of throwing.
     */
    private static byte[] slotStates;
    private static byte[] slotCounts;
    private static long[] slotEndTimes;
    private static boolean[] slotBusy;
    private static boolean[] slotWaiting;
    
    /**
     * Kept only in mode 3, so that release() can recompute the remaining-time cell from its level
     * and expiresAt.
     */
    private ItemInfo source;
    /**
     * Set only by createWithNames.
     */
    public Track host;
    
    public final byte getState() { return this.state; }
    
    /**
     * Each factory overwrites this with its new instance, and refresh() sets it back to null.
     */
    public static TrainingSlotPanel current = null;
    
    /**
     * Returns null while items is null or when index falls outside 0..size-1.
     */
    public static Product itemAt(int index)
    {
    	int i = index;
        if (items == null || items.size() < 0)
        {
            return null;
        }
        else
        {
            if (i < 0 || i >= items.size())
            {
                return null;
            }
            else
            {
                return (Product)items.elementAt(i);
            }
        }
    }
    
    /**
     * Returns 0 for an index outside levelCodes, so 0 stands for "no level" to callers.
     */
    public static byte levelAt(int index) {
        if (index < 0 || index >= levelCodes.length) {
            return 0;
        }
        return levelCodes[index];
    }
    
    // 与 levelCodes 一一对应的等级名称
    public static String[] levelNames = null;
    
    static {
        levelNames = new String[] { 
            Strings.get(725),
            Strings.get(726),
            Strings.get(727),
            Strings.get(728),
            Strings.get(729),
            Strings.get(730),
            Strings.get(731),
            "\u4fa0\u5ba2\u8bad\u7ec3\u6240",
            Strings.get(733),
            Strings.get(734),
            Strings.get(736),
            Strings.get(738),
            Strings.get(739),
            Strings.get(740),
            Strings.get(742),
            Strings.get(744),
            Strings.get(975)
        };
    }
    
    /**
     * Returns null when panels is unset or selectedIndex is out of range. It can also return null
     * when the selected slot holds no panel, as panels[1] does in createMain for category 0 or
     * below.
     */
    public final BaseScreen getActivePanel()
    {
        if (this.panels == null)
        {
            return null;
        }
        else
        {
            if (this.selectedIndex >= 0 && this.selectedIndex < this.panels.length)
            {
                return this.panels[this.selectedIndex];
            }
            else
            {
                return null;
            }
        }
    }
    
    public final int getSelectedIndex() { return this.selectedIndex; }
    
    /**
     * 根据等级码在 levelNames 表中查找对应名称
     *
     * @param level 等级码
     * @return 该等级对应的名称，未找到返回"--"
     */
    public static final String nameOf(byte level)
    {
    	byte l = level;
        for (int i = 0; i < levelCodes.length; i++)
        {
            if (levelCodes[i] == l)
            {
                return levelNames[i];
            }
        }
        return "--";
    }
    
    /**
     * Finds the code's position in levelCodes and returns text 715 for an unknown code. Otherwise
     * the header shows the given tier, and the detail is built for tier+1, matching the next-step
     * line formatInfo prints.
     */
    public static String describe(byte level, byte tier)
    {
    	byte l = level;
    	byte t = tier;
        int f = -1;
        for (int i = 0; i < levelCodes.length; i++)
        {
            if (levelCodes[i] == l)
            {
            	f = i;
                break;
            }
        }
        if (f < 0 || f >= levelNames.length)
        {
            return Strings.get(715);
        }
        else
        {
            String s = levelNames[f];
            // Description ids are offset from the code. For example, code 51 gives id 1113 and
            // code 72 gives id 1134.
            String name = Strings.get(l + 1113 - 51);  // 等级说明
            return formatInfo(t, s, name, buildDetail(l, (byte)(t + 1)));
        }
    }
    
    /**
     * Layout is title with "(level + unit)", the name, a blank line, heading 716 with "(level+1 +
     * unit)", then detail. Callers therefore pass detail for the next tier.
     */
    private static String formatInfo(int level, String title, String name, String detail)
    {
    	int l = level;
    	String s = title;
    	String n = name;
    	String d = detail;
        StringBuffer sb = new StringBuffer();
        sb.append(s);
        sb.append(" (");
        sb.append(l);
        sb.append(Strings.get(242));
        sb.append(")");
        sb.append("\n");
        sb.append(n);
        sb.append("\n");
        sb.append("\n");
        sb.append(Strings.get(716));
        sb.append("(");
        sb.append(l + 1);
        sb.append(Strings.get(242));
        sb.append(")");
        sb.append("\n");
        sb.append(d);
        return sb.toString();
    }
    
    /**
     * Takes a table position, not a level code. It always uses tier 1 and, unlike formatInfo,
     * prints no next-tier heading. Both arrays are bounds-checked separately, and an out-of-range
     * position gives text 715.
     */
    public static String describeLevel(int f)
    {
    	int i = f;
        String title;
        String name;
        String detail;
        if (i >= 0 && i < levelNames.length)
        {
            if (i >= 0 && i < levelCodes.length)
            {
                title = levelNames[i];
                byte l = levelCodes[i];
                name = Strings.get(l + 1113 - 51);
                int tier = 1;
                String qualifier = Strings.get(242);
                byte levelValue = l;
                detail = buildDetail(levelValue, (byte)tier);
                return new StringBuffer().append(title).append(" (").append(tier).append(qualifier).append(")").append("\n").append(name).append("\n").append("\n").append(detail).toString();
            }
            else
            {
                return Strings.get(715);
            }
        }
        else
        {
            return Strings.get(715);
        }
    }
    
    /**
     * 在 items 中按等级码和层数查找一条记录，并生成其晋升条件文本
     * @return 条件文本，未找到返回空串
     */
    static String buildDetail(byte level, byte tier)
    {
        // Takes the first record whose [0] equals the code and [1] the tier. As read here, [2..4]
        // feed Strings.formatTime, [5..7] print only when positive, [8] is a duration in seconds,
        // and [9]/[10] are a required level code and tier.
        int[] record = null;
        if(items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                int[] candidate = (int[])items.elementAt(i);
                if(candidate != null && candidate.length >= 2 && candidate[0] == level && candidate[1] == tier)
                {
                    record = candidate;
                    break;
                }
            }
        }
        // No matching record yields an empty string. A match with 10 or fewer ints yields text
        // 715, because index 10 is read further down.
        if(record == null)
        {
            return "";
        }
        if(record.length <= 10)
        {
            return Strings.get(715);
        }
        StringBuffer sb;
        (sb = new StringBuffer()).append(new StringBuffer().append(Strings.get(717)).append(":").toString());
        sb.append("\n");
        sb.append(Strings.formatTime(record[2], record[3], record[4], ":", "\n", false));
        if(record[5] > 0)
        {
            sb.append(new StringBuffer().append(Strings.get(402)).append(":").toString());
            sb.append(record[5]);
            sb.append("\n");
        }
        if(record[6] > 0)
        {
            sb.append(new StringBuffer().append(Strings.get(400)).append(":").toString());
            sb.append(record[6]);
            sb.append("\n");
        }
        if(record[7] > 0)
        {
            sb.append(new StringBuffer().append(Strings.get(401)).append(":").toString());
            sb.append(record[7]);
            sb.append("\n");
        }
        sb.append(new StringBuffer().append(Strings.get(718)).append(":").toString());
        sb.append(formatDuration(record[8], true));
        sb.append("\n");
        // The requirement line appears only when both required code and tier are positive. The
        // trailing newline below is appended either way.
        if(record[9] > 0 && record[10] > 0)
        {
            sb.append(new StringBuffer().append(Strings.get(719)).append(":").toString());
            byte requiredCode = (byte)record[9];
            byte requiredTier = (byte)record[10];
            int index = -1;
            // The levelNames index is found by searching levelCodes, because codes above 60
            // skip values.
            for (int i = 0; i < levelCodes.length; i++)
            {
                if (levelCodes[i] == requiredCode)
                {
                    index = i;
                    break;
                }
            }
            if(index >= 0 && index < levelNames.length)
            {
                sb.append(new StringBuffer().append(levelNames[index]).append("(").append(requiredTier).append(Strings.get(242)).append(")").toString());
            }
            else
            {
                // A required code missing from levelCodes falls back to raw text, e.g. code 61
                // tier 2 gives "B61 2".
                sb.append(new StringBuffer().append("B").append(requiredCode).append(" ").append(requiredTier).toString());
            }
        }
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * A null item gives "". Otherwise item.level is the printed tier, item.type the level code,
     * and item.getUpgradeText() the detail.
     */
    public static String describeItem(Product item)
    {
        return item == null ? "" :
        formatInfo(item.level,
                nameOf(item.type),
                Product.descriptionOf(item.type),
                item.getUpgradeText());
    }
    
    /**
     * Rebuilds panels[0] from the slot arrays, replacing any earlier board. Only modes 0 and 2 do
     * anything; modes 1 and 3 keep the board made by initPanels. Mode 0 lists all slotCount rows,
     * and mode 2 lists four.
     */
    public final void refreshPanels()
    {
        if (this.state == 0)
        {
            String title = Strings.get(720);
            String[] titles = new String[] { title };
            String[][] entries = new String[slotCount][2];
            for (int i = 0; i < slotCount; i++)
            {
                int index = i;
                // A slot whose state is 0 shows only its 1-based number and text 721. Its column 1
                // is left blank.
                if (!isSlotActive(i))
                {
                    entries[index][0] = new StringBuffer().append(i + 1).append(": ").append(Strings.get(721)).toString();
                    entries[index][1] = "";
                }
                else
                {
                    String slotName = nameOf(getSlotState(i));
                    byte count = getSlotCount(i);
                    long endTime = getSlotEndTime(i);
                    long duration = endTime - Clock.currentTime();
                    // Remaining time is (endTime - now) in whole seconds. For example, an end 90
                    // 000 ms ahead gives 90, which formatDuration shows as 1 minute 30 seconds.
                    int remainingSeconds = (int)duration / 1000;
                    String status = "";
                    // Busy is tested first. Waiting text appears only for a slot not marked busy,
                    // and a slot with neither flag gets an empty status.
                    if (isBusy(i))
                    {
                    	String busyStatus = new StringBuffer().append(Strings.get(722)).append("(").append(formatDuration(remainingSeconds, true)).append(")").toString();
                        status = busyStatus;
                    }
                    else if (isWaiting(i))
                    {
                    	String waitingStatus = new StringBuffer().append(Strings.get(723)).append("(").append(formatDuration(remainingSeconds, true)).append(")").toString();
                        status = waitingStatus;
                    }
                    int slotColor = 16711680;
                    // Only a positive count prefixes the name, e.g. count 3 becomes "3" plus unit
                    // 242 before the level name.
                    String countText = count <= 0 ? "" : new StringBuffer().append(count).append(Strings.get(242)).toString();
                    entries[i][0] = new StringBuffer().append(i + 1).append(": ")
                                    .append(TextUtil.colorize(new StringBuffer().append(countText).append(slotName).toString(), slotColor))
                                    .toString();
                    int statusColor = 255;
                    entries[i][1] = TextUtil.colorize(status, statusColor);
                }
            }
            // The board keeps the 20-pixel bottom margin used by initPanels and createMain.
            BracketBoard board = BracketBoard.create(x, y, this.width, height - 20, titles, entries);
            this.panels[0] = board;
        }
        else if (state == 2)
        {
            String title = Strings.get(932);
            String[] titles = new String[] { title };
            String[][] entries = new String[ 4][2];
            for (int i = 0; i < 4; i++)
            {
                // Unlike mode 0, every one of the four rows shows name and count even when the
                // slot state is 0. Only the busy flag produces a status.
                byte slotState = getSlotState(i);
                byte count = getSlotCount(i);
                long endTime = getSlotEndTime(i);
                long duration = endTime - Clock.currentTime();
                int remainingSeconds = (int)duration / 1000;
                entries[i][0] = new StringBuffer().append(i + 1).append(":").append(nameOf(slotState)).toString();
                entries[i][0] = new StringBuffer().append(entries[i][0]).append("(").append(count).append(Strings.get(242)).append(")").toString();
                if (isBusy(i))
                {
                	String busyStatus = new StringBuffer().append(Strings.get(722)).append("(").append(formatDuration(remainingSeconds, true)).append(")").toString();
                    entries[i][1] = TextUtil.colorize(busyStatus, 255);
                }
                else
                {
                    entries[i][1] = "";
                }
            }
            BracketBoard board = BracketBoard.create(x, y, this.width, height - 20, titles, entries);
            this.panels[0] = board;
        }
    }
    
    
    /**
     * A nonzero state marks a slot active. Returns false once refresh() has cleared the arrays.
     */
    public static boolean isSlotActive(int which)
    {
        return slotStates == null ? false : 
            (which >= 0 && which < slotStates.length && slotStates[which] != 0);
    }
    
    private static void setSlotState(int which, byte state) {
        if (slotStates == null) {
            return;
        }
        if (which >= 0 && which < slotStates.length) {
            slotStates[which] = state;
        }
    }
    
    public static byte getSlotState(int which)
    {
        return slotStates == null ? 0 : 
            (which >= 0 && which < slotStates.length ? slotStates[which] : 0);
    }
    
    private static void setSlotCount(int which, byte count) {
        if (slotCounts == null) {
            return;
        }
        if (which >= 0 && which < slotCounts.length) {
            slotCounts[which] = count;
        }
    }
    
    public static byte getSlotCount(int which)
    {
        return slotCounts == null ? 0 : 
            (which >= 0 && which < slotCounts.length ? slotCounts[which] : 0);
    }
    
    private static long getSlotEndTime(int which)
    {
        return slotEndTimes == null ? 0L : 
            (which >= 0 && which < slotEndTimes.length ? slotEndTimes[which] : 0L);
    }
    
    /**
     * 将指定槽位标记为忙碌，同时取消等待标记
     *
     * @param which 槽位索引
     */
    private static final void setBusy(int which, boolean dummy)
    {
        if (slotBusy == null)
        {
            return;
        }
        if (which >= 0 && which < slotBusy.length)
        {
            slotBusy[which] = true;
            // Clearing the other flag keeps a slot in at most one of busy or waiting. The boolean
            // parameter is not read.
            slotWaiting[which] = false;
        }
    }
    
    public static boolean isBusy(int which)
    {
        return slotBusy == null ? false : 
            (which >= 0 && which < slotBusy.length ? slotBusy[which] : false);
    }
    
    private static final void setWaiting(int which, boolean dummy)
    {
        if (slotWaiting == null)
        {
            return;
        }
        if (which >= 0 && which < slotWaiting.length)
        {
            // Mirror of setBusy: sets waiting and clears busy. The boolean parameter is not read.
            slotWaiting[which] = true;
            slotBusy[which] = false;
        }
    }
    
    private static final boolean isWaiting(int which)
    {
        return slotWaiting == null ? false : 
            (which >= 0 && which < slotWaiting.length ? slotWaiting[which] : false);
    }

    /**
     * Stores state and count, and sets the end time to now plus seconds. With positive seconds, a
     * count of 0 marks the slot waiting and any other count marks it busy. Seconds of 0 or less
     * leave both flags as they were. For example, setSlot(2, 53, 0, 120) leaves slot 2 waiting
     * with its end two minutes ahead.
     */
    public static void setSlot(byte index, byte slotState, byte count, int seconds)
    {
        setSlotState((int)index, slotState);
        setSlotCount(index, count);
        if (slotEndTimes != null && index >= 0 && index < slotEndTimes.length)
        {
            slotEndTimes[index] = System.currentTimeMillis() + seconds * 1000;
        }
        if (seconds > 0)
        {
            if (count == 0)
            {
                setWaiting(index, true);
                return;
            }
            setBusy(index, true);
        }
    }

	/**
	 * Puts quality in the state, sets count to 1 and marks the slot waiting. The end time is left
	 * as stored, so the shown remaining time comes from the last setSlot.
	 */
	public final void applyItem(int index, byte quality) {
		setSlotState(index, quality);
        setSlotCount(index, (byte)1);
        setWaiting(index, true);
        refreshPanels();
	}

	/**
	 * Does nothing while Clock is suspended. The incremented count goes through a byte cast, so
	 * 127 + 1 becomes -128.
	 */
	public final void useItem(int index) {
        if (Clock.isSuspended())
        {
            return;
        }
        
        setSlotCount(index, (byte)(getSlotCount(index) + 1));
        setBusy(index, true);
        refreshPanels();
	}

	/**
	 * State 0 makes the slot inactive in the mode 0 list. Count, flags and end time stay as they
	 * were.
	 */
	public final void clearSlot(int index) {
		 setSlotState(index, (byte)0);
	     refreshPanels();
	}

	private TrainingSlotPanel(byte t)
    {
    	// The panel covers the whole screen; x and y come from BaseScreen.
    	super((short) 18);
        this.width = GameRenderer.screenWidth;
        this.height = GameRenderer.screenHeight;
        this.state = t;
    }
    
    /**
     * 初始化面板（单面板版）
     */
    private final void initPanels(String[] header, String[] values, String title)
    {
        int contentHeight = height - 20;
        this.panels = new BaseScreen[1];
        int count = header.length;
        String[][] entries = new String[count][2];
        for (int i = 0; i < count; i++) {
            entries[i][0] = header[i];
            entries[i][1] = values[i];
        }
        this.panels[0] = BracketBoard.create(x, y, this.width, contentHeight, new String[]{title}, entries);
        this.panelCount = this.panels.length;
    }
    
    /**
     * 创建 state=2 的实例，共 4 个槽位
     */
    public static TrainingSlotPanel createIdle()
    {
        TrainingSlotPanel panel = new TrainingSlotPanel((byte)2);
        panel.panels = new BaseScreen[1];
        slotStates = new byte[4];
        slotCounts = new byte[4];
        slotEndTimes = new long[4];
        slotWaiting = new boolean[4];
        slotBusy = new boolean[4];
        panel.panelCount = panel.panels.length;
        current = panel;
        return panel;
    }
    
    /**
     * 创建 state=3 的实例，用 ItemInfo 的标签和数值填充面板
     */
    public static TrainingSlotPanel createFromSource(String name, ItemInfo src)
    {
        TrainingSlotPanel panel = new TrainingSlotPanel((byte)3);
        panel.initPanels(src.buildProductLines(), src.buildInfoLines(), name);
        panel.source = src;
        current = panel;
        return panel;
    }
    
    /**
     * The mode 0 board in panels[0] is built later by refreshPanels. panels[1] is a BracketView
     * for the local player's category, or for 1 when there is no local player. It stays null for 0
     * or below.
     */
    public static TrainingSlotPanel createMain()
    {
        byte tmp = 0;
        TrainingSlotPanel instance = new TrainingSlotPanel(tmp);
        int yOffset = 20;
        int contentHeight = instance.height - yOffset;
        instance.panels = new BaseScreen[2];
        slotStates = new byte[slotCount];
        slotCounts = new byte[slotCount];
        slotEndTimes = new long[slotCount];
        slotWaiting = new boolean[slotCount];
        slotBusy = new boolean[slotCount];
        byte viewType = 1;
        if (Game.localPlayer != null)
        {
            Unit activeUnit = (Unit)Game.localPlayer;
            viewType = activeUnit.category;
        }
        String boardTitle = Strings.get(1135);
        if (viewType <= 0)
        {
            instance.panels[1] = null;
        }
        else
        {
            int viewHeight = contentHeight;
            BracketView bracketView = new BracketView(viewType, boardTitle, viewHeight);
            instance.panels[1] = bracketView;
        }
        instance.panelCount = instance.panels.length;
        current = instance;
        return instance;
    }
    
    /**
     * 以 itemNames 为标签、names 为数值创建 state=1 的实例，空值显示为"--"
     * @param names  各行的数值
     * @param title  面板标题
     * @param track  关联的 Track
     */
    public static TrainingSlotPanel createWithNames(String[] names, String title, Track track)
    {
    	TrainingSlotPanel panel = new TrainingSlotPanel((byte)1);
        if(itemNames != null) {
           int length = itemNames.length;
           for(int i = 0; i < length; ++i) {
              if(names[i] == null) {
                 names[i] = "--";
              }
           }
        }

        panel.initPanels(itemNames, names, title);
        panel.host = track;
        current = panel;
        return panel;
    }
    
    public final void onEvent(int key, int controlType)
    {
        // Keys 51/65538 advance to the next panel, wrapping to 0. 53/65536 notify the listener
        // with 0, and 65537/65540 with 1. Any other key goes to the selected panel when one is
        // present.
        switch(key)
        {
            case 51:
            case 65538:
                ++this.selectedIndex;
                if (this.selectedIndex >= this.panelCount)
                {
                    this.selectedIndex = 0;
                    return;
                }
                break;
            case 53:
            case 65536:
                this.notifyListener(0);
                return;
            case 65537:
            case 65540:
                this.notifyListener(1);
                return;
            default:
                if (this.panels[this.selectedIndex] != null)
                {
                    this.panels[this.selectedIndex].onEvent(key, controlType);
                }
                break;
        }
    }
    
    /**
     * Draws nothing while Clock is suspended. Otherwise it clips to its own bounds, draws the
     * framed background, and then draws the selected panel on top.
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        if (Clock.isSuspended())
        {
            return;
        }
        
        graphics.setClip(x, y, this.width, height);
        GameRenderer.drawFramedPanel(graphics, x, y, this.width, height, 6310728);
        if (this.panels[this.selectedIndex] != null)
        {
            this.panels[this.selectedIndex].paint(graphics, offsetX, offsetY);
        }
    }
    
    public final String getLabel()
    {
        return null;
    }
    
    /**
     * Updates cells of the existing board in place instead of rebuilding it, and mode 1 is
     * skipped. Mode 3 rewrites row 7, column 1 from source. Modes 0 and 2 rewrite column 1 only
     * for busy or waiting slots, so other rows keep their earlier text.
     */
    public final void release()
    {
        if (this.state != 2 && this.state != 0 && this.state != 3)
        {
            return;
        }
        byte count = 4;
        byte slotCountVal = slotCount;
        if (this.state != 2)
        {
            count = slotCountVal;
        }
        BracketBoard board = (BracketBoard)this.panels[0];
        if (board == null)
        {
            return;
        }
        if (this.state == 3)
        {
            if (this.source != null)
            {
                board.setCell(7, 1, ItemInfo.formatRemaining(this.source.level, this.source.expiresAt));
            }
            return;
        }
        for (int i = 0; i < count; i++)
        {
            long endTime = getSlotEndTime(i);
            long currentTime = Clock.currentTime();
            long diff = endTime - currentTime;
            int remainingTime = (int)diff / 1000;
            if (isBusy(i))
            {
                String busyText = new StringBuffer().append(Strings.get(722)).append("(").append(formatDuration(remainingTime, true)).append(")").toString();
                int slotColor = 255;
                board.setCell(i, 1, TextUtil.colorize(busyText, slotColor));
            }
            else if (isWaiting(i))
            {
                String waitingText = new StringBuffer().append(Strings.get(723)).append("(").append(formatDuration(remainingTime, true)).append(")").toString();
                int slotColor = 255;
                board.setCell(i, 1, TextUtil.colorize(waitingText, slotColor));
            }
        }
    }
    
    /**
     * Clears state shared by every instance, including items and current. Slot accessors then
     * return 0 or false until a factory reallocates the arrays.
     */
    public final void refresh()
    {
        current = null;
        slotStates = null;
        slotCounts = null;
        slotEndTimes = null;
        slotBusy = null;
        slotWaiting = null;
        items = null;
        System.gc();
    }
    
    /**
     * 将秒数格式化为可读字符串：
     * 不足一分钟只显示秒，不足一小时显示分和秒，否则显示时和分
     */
    public static String formatDuration(int seconds, boolean useLabel)
    {
        if (seconds <= 0)
        {
            if (useLabel)
            {
                return Strings.get(724);
            }
            return "0";
        }
        if (seconds < 60)
        {
            return new StringBuffer().append(seconds).append(Strings.get(522)).toString();
        }
        int hours = seconds / 3600;
        int rest;
        int minutes = (rest = seconds % 3600) / 60;
        int secs = rest % 60;
        if (hours <= 0)
        {
            return new StringBuffer().append(minutes).append(Strings.get(524)).append(secs).append(Strings.get(522)).toString();
        }
        return new StringBuffer().append(hours).append(Strings.get(523)).append(minutes).append(Strings.get(524)).toString();
    }
    
    /**
     * Reverse of nameOf. It returns the code of the first exact name match, or 0 when no name
     * matches.
     */
    public static int levelForName(String name)
    {
    	String s = name;
        for (int i = 0; i < levelNames.length; i++)
        {
            if (levelNames[i].equals(s))
            {
                return levelCodes[i];
            }
        }
        return 0;
    }
}
