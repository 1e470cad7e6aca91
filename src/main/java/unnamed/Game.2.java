package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mi.MainMidlet;

// 游戏逻辑类
public final class Game {
    public static int counter;

    public static MailInfo[] dayRewards = null;

    private static Vector pendingQueue = null;

    public static byte mode = 0;
    public static byte flags = 0;
    public static byte flags2 = 0;

    private static int[] levelSizes = new int[] { 256, 1048576, 100697600, 262144, 524288 };
    /** 本地玩家 */
    public static Hero localPlayer = null;
    public static Hashtable actorsById = new Hashtable();
    private static int[] blockIds = null;
    private static byte[][] blockData = null;
    public static Vector pendingList = null;
    public static Hashtable cache = new Hashtable();
    private static Hashtable cache2 = new Hashtable();
    public static Vector entries = null;
    public static Vector itemList2 = new Vector();
    public static TileMap activeZone;
    // 动画资源的索引表与偏移表，由 loadIndexTables 加载
    private static short[] aniIndexA = null;
    private static short[] aniOffsetA = null;
    private static short[] aniIndexB = null;
    private static short[] aniOffsetB = null;
    private static short[] aniIndexC = null;
    private static short[] aniOffsetC = null;
    public static short[] levelData = null;
    public static byte[][] dataBlocks = null;
    /** 状态标志位 */
    public static byte fontId = 0;
    public static int selectedIndex = -1;
    public static String lastMessage = "";
    public static int[] highlightIds = null;
    public static int sequence;
    public static String serverAddress;
    public static boolean enabled = true;
    private static int lastCol = -1;
    public static int activeType = 0;
    public static byte depth = 0;
    public static TextBox activeDialog = null;
    public static String expectedName;
    public static String actualName;
    public static Hashtable commandMap;
    public static AttributeFormatter[] inventoryItems = null;
    public static Track config = null;
    public static Hashtable npcDefs = new Hashtable();
    private static LoginScreen itemList = null;

    public static Equipment getItem(short index) {
        if (itemList2 == null) {
            return null;
        } else {
            // Out-of-range indexes return null instead of throwing.
            if (index < 0 || index >= itemList2.size()) {
                return null;
            }

            return (Equipment) itemList2.elementAt(index);
        }
    }

    public static Vector getItemList() {
        if (itemList2 == null)
            itemList2 = new Vector();
        return itemList2;
    }

    /**
     * True only for levels 3000 to 3999, the single range that getTierOf maps to tier 9.
     */
    public static boolean isBossLevel(int level) {
        if (getTierOf(level) == 9) {
            return true;
        }

        return false;
    }

    /**
     * The tiers do not rise with level: 3000 to 3999 is tier 9, 4000 to 4499 is tier 5, and 4500
     * to 4999 splits into tiers 10 and 11 before 6, 7 and 8 follow.
     */
    public static byte getTierOf(int level) {
        if (level <= 9)
            return 1;
        else if (level <= 19)
            return 2;
        else if (level <= 99)
            return 3;
        else if (level <= 2999)
            return 4;
        else if (level <= 3999)
            return 9;
        else if (level <= 4499)
            return 5;
        else if (level <= 4899)
            return 10;
        else if (level <= 4999)
            return 11;
        else if (level <= 7999)
            return 6;
        else if (level <= 9999)
            return 7;
        else
            return 8;
    }

    /**
     * 查找 kind 为 3 的槽位下标
     */
    public static int[] findTypeThreeIndices(Hero hero) {
        if (hero == null) {
            return null;
        }

        AttributeFormatter[] table = Unit.primarySlots;
        if (hero.isSummoned()) {
            table = Unit.secondarySlots;
        }
        if (table == null) {
            return null;
        }

        Vector cookingIndices = new Vector();
        AttributeFormatter slot;
        for (int i = 0; i < table.length; i++) {
            if ((slot = table[i]) != null) {
                if (slot.kind == 3) {
                    cookingIndices.addElement(new Integer(i));
                }
            }
        }

        int count = cookingIndices.size();
        if (count <= 0) {
            return null;
        }

        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = ((Integer) cookingIndices.elementAt(i)).intValue();
        }

        return indices;
    }

    /**
     * 查找 kind 为 2 的槽位下标
     */
    public static int[] findTypeTwoIndices(Hero hero) {
        if (hero == null) {
            return null;
        }

        AttributeFormatter[] table = Unit.primarySlots;
        if (hero.isSummoned()) {
            table = Unit.secondarySlots;
        }
        if (table == null) {
            return null;
        }

        Vector plantIndices = new Vector();
        AttributeFormatter slot;
        for (int i = 0; i < table.length; i++) {
            if ((slot = table[i]) != null) {
                if (slot.kind == 2) {
                    plantIndices.addElement(new Integer(i));
                }
            }
        }

        int count = plantIndices.size();
        if (count <= 0) {
            return null;
        }

        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = ((Integer) plantIndices.elementAt(i)).intValue();
        }

        return indices;
    }

    /**
     * Result codes: -4 no hero, -1 empty slot, -2 companion not allowed (checked for player units
     * only), -3 stamina below item.power, 0 usable.
     */
    public static byte validateUse(Hero hero, byte slot) {
        if (hero == null) {
            return -4;
        }

        AttributeFormatter item;
        if ((item = hero.getEquipItem(slot)) == null) {
            return -1;
        }

        if (hero.isPlayerUnit()) {
            int companionValue = hero.getCompanionValue();
            if (!item.isAllowedFor(companionValue)) {
                return -2;
            }
        }

        if (hero.currentStamina < item.power) {
            return -3;
        }

        return 0;
    }

    public static int[] findSpecialSlots() {
        if (localPlayer == null) {
            return null;
        }

        if (localPlayer.attributes == null) {
            return null;
        }

        Vector candidateIndices = new Vector();
        Equipment equip;
        // Scans slots 20 to 49 inclusive, so slots must hold at least 50 entries.
        for (int i = 20; i <= 49; i++) {
            if ((equip = localPlayer.attributes.slots[i]) != null) {
                if (equip.category == 29 || equip.category == 30) {
                    candidateIndices.addElement(new Integer(i));
                }
            }
        }

        int count = candidateIndices.size();
        if (count <= 0) {
            return null;
        }

        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = ((Integer) candidateIndices.elementAt(i)).intValue();
        }

        return indices;
    }

    /**
     * Only the first two items with a matching index are compared, and a tie returns the second.
     * Fewer than two matches return null.
     */
    public static AttributeFormatter pickBestOfKind(Vector candidates, int index) {
        if (candidates == null) {
            return null;
        }

        int i;
        AttributeFormatter item;
        Vector sameIndex = new Vector();
        for (i = 0; i < candidates.size(); i++) {
            if ((item = (AttributeFormatter) candidates.elementAt(i)) != null) {
                if (item.index == index) {
                    sameIndex.addElement(item);
                }
            }
        }

        if (sameIndex.size() > 1) {
            AttributeFormatter item1 = (AttributeFormatter) sameIndex.elementAt(0);
            AttributeFormatter item2 = (AttributeFormatter) sameIndex.elementAt(1);
            if (item1.level > item2.level) {
                return item1;
            }

            return item2;
        }
        return null;
    }

    /**
     * Keeps one item per index, at the position where that index first appears. A later item
     * replaces it only if its level is higher and it is enabled. A null source gives an empty
     * array.
     */
    public static AttributeFormatter[] filterBest(Vector source, Unit unit) {
        if (source == null) {
            return new AttributeFormatter[0];
        }

        AttributeFormatter[] table = Unit.primarySlots;
        // The secondary table is used only when the unit is summoned and the local player also has
        // a partner.
        if (unit.isSummoned()) {
            if (((Unit) localPlayer).partner != null) {
                table = Unit.secondarySlots;
            }
        }

        AttributeFormatter item;
        Vector filtered = new Vector();
        for (int i = 0; i < source.size(); i++) {
            if ((item = (AttributeFormatter) source.elementAt(i)) != null) {
                int level = findLevel(table, item.index);
                // This sets the enabled flag on every source item as a side effect. An index the
                // table lacks counts as level 0, so any item with a positive level becomes
                // disabled.
                item.enabled = level >= item.level;

                AttributeFormatter current = null;
                int curIdx = -1;
                for (int j = 0; j < filtered.size(); j++) {
                    if ((current = (AttributeFormatter) filtered.elementAt(j)) != null) {
                        if (current.index == item.index) {
                            curIdx = j;
                            break;
                        }
                    }
                }

                if (curIdx != -1 && current != null) {
                    if (item.level > current.level && item.enabled) {
                        filtered.removeElementAt(curIdx);
                        filtered.insertElementAt(item, curIdx);
                    }
                } else {
                    filtered.addElement(item);
                }
            }
        }

        AttributeFormatter[] result = new AttributeFormatter[filtered.size()];
        for (int i = 0; i < filtered.size(); i++) {
            result[i] = (AttributeFormatter) filtered.elementAt(i);
        }

        return result;
    }

    private static int findLevel(AttributeFormatter[] slots, int targetIndex) {
        if (slots == null) {
            return 0;
        }

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                if (slots[i].index == targetIndex) {
                    return slots[i].level;
                }
            }
        }

        return 0;
    }

    public static int storeEntry(Unit unit, AttributeFormatter item, boolean flag) {
        if (item == null) {
            return -3;
        }

        if (unit == null) {
            return -3;
        }

        AttributeFormatter[] table;
        if (unit.isSummoned()) {
            table = Unit.secondarySlots;
        } else {
            table = Unit.primarySlots;
        }
        if (table == null) {
            return -3;
        }

        // A negative slot index stores nothing, yet the method still returns 0.
        int slotIndex = Unit.findSlot(unit, item.index, flag);

        if (slotIndex >= 0) {
            // The table receives item.copy(), not the caller's object.
            table[slotIndex] = item.copy();
        }

        return 0;
    }

    /**
     * Checks run in a fixed order, and the first failure decides the code: -3 no item, -1 level
     * not above 0, -2 no slot, -7 no hero, -8 fewer than four stat requirements, -4 or -5 a stat
     * too low, -10 stat 10 below item.flag, 0 passed.
     */
    public static int checkRequirements(Hero hero, AttributeFormatter item) {
        if (item == null) {
            return -3;
        }

        if (item.level <= 0) {
            return -1;
        }

        int slotIndex = Unit.findSlot(hero, item.index, false);
        if (slotIndex < 0) {
            return -2;
        }

        if (hero == null) {
            return -7;
        }

        int idx = -1;
        int[] stats;
        if ((stats = item.getStats((Unit) hero)) == null) {
            return -8;
        } else {
            // stats[0] is compared with the hero's stat 78, while stats[1] to stats[3] are
            // compared with the local player's stats 15, 16 and 17.
            if (stats.length < 4) {
                return -8;
            }

            int idx2 = idx + 1;
            int value = stats[idx2];
            if (hero.getStat((byte) 78) < value) {
                return -4;
            }

            idx2++;
            value = stats[idx2];
            if (localPlayer.getStat((byte) 15) < value) {
                return -5;
            }

            idx2++;
            value = stats[idx2];
            if (localPlayer.getStat((byte) 16) < value) {
                return -5;
            }

            idx2++;
            value = stats[idx2];
            if (localPlayer.getStat((byte) 17) < value) {
                return -5;
            }

            value = ((Hero) hero).getStat((byte) 10);
            if (value < item.flag) {
                return -10;
            }

            return 0;
        }
    }

    // 将校验结果码转换为提示文本
    public static String getErrorMessage(int code, Hero hero) {
        switch (code) {
            case -1:
                return Util.getText(263);
            case -2:
                int soultreeRes = 23;
                if (hero != null && ((Hero) hero).isSummoned()) {
                    Hero summon = (Hero) hero;
                    int soultree;
                    if (hero == null || !hero.isSummoned()) {
                        soultree = 28;
                    } else {
                        switch (summon.elementType) {
                            case 0:
                                soultree = 9;
                                break;
                            case 1:
                                soultree = 11;
                                break;
                            case 2:
                                soultree = 12;
                                break;
                            case 3:
                                soultree = 13;
                                break;
                            default:
                                soultree = 9;
                                break;
                        }
                    }

                    // The number shown is one less than the table value; for example, element type
                    // 2 gives 12 and displays 11, and a hero that is not summoned displays 23.
                    soultreeRes = soultree - 1;
                }

                return Util.getText(264) + soultreeRes + Util.getText(265);
            case -9:
                return Util.getText(269);
            case -10:
                return Util.getText(269);
            case -3:
            case -7:
            case -8:
                // Codes -3, -7 and -8 share one generic message with the numeric code appended.
                return Util.getText(26) + Util.getText(328) + "：" + code;
            case -4:
                return Util.getText(266);
            case -5:
                return Util.getText(267);
            case -6:
            default:
                return "";
        }
    }

    // gene 为 -1 时不比较等级
    public static AttributeFormatter findItemById(int id, byte gene) {
        if (entries == null) {
            return null;
        }

        AttributeFormatter equip = null;
        for (int i = 0; i < entries.size(); i++) {
            if ((equip = (AttributeFormatter) entries.elementAt(i)) != null) {
                if (id == equip.index) {
                    if (gene == -1) {
                        return equip;
                    }

                    else if (gene == equip.level) {
                        return equip;
                    }
                }
            }
        }

        return null;
    }

    public static AttributeFormatter getSkillByKey(int id, byte type) {
        if (npcDefs == null) {
            return null;
        }

        Integer key = Util.makeKey(id, type);
        return (AttributeFormatter) npcDefs.get(key);
    }

    // 设置状态，状态为 2 或 3 时清空其余数据
    private static void setSlotState(int id, byte flag) {
        if (pendingList == null) {
            return;
        }

        Enumeration e = pendingList.elements();
        MailInfo entry;
        while (e.hasMoreElements()) {
            entry = (MailInfo) e.nextElement();
            if (entry != null) {
                if (entry.version == id) {
                    entry.flags = flag;
                    if (flag == 2 || flag == 3) {
                        entry.experience = 0;
                        entry.gold = 0;
                        entry.energy = 0;
                        entry.fertilizer = 0;
                        entry.water = 0;
                        entry.pests = 0;
                        // A cleared entry has its level set to -1, not 0.
                        entry.level = -1;
                        entry.cropId = 0;
                        entry.count = 0;
                    }
                }
            }
        }
    }

    // 按大端序打包成字节后编码为字符串
    public static String encodeRecord(byte type, byte subType, int effectFlags, int duration, int id,
            int extra) {
        byte[] frames = new byte[12];
        int index = -1 + 1;
        frames[index] = type;
        index++;
        frames[index] = subType;
        index++;
        int v = effectFlags;
        frames[index] = (byte) (v >> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        v = duration;
        frames[index] = (byte) (v >> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        v = id;
        frames[index] = (byte) (v >> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        v = extra;
        frames[index] = (byte) (v >>> 24);
        index++;
        frames[index] = (byte) (v >>> 16);
        index++;
        frames[index] = (byte) (v >>> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        return Util.encode(frames);
    }

    /**
     * Packs 19 bytes: 1 for type, 2 for idx, and 4 each for the four ints, all big-endian.
     */
    public static String encodeLongRecord(byte type, short idx, int value11, int value12, int value21,
            int value22) {
        byte[] frames = new byte[19];
        int index = -1 + 1;
        frames[index] = type;
        index++;
        frames[index] = (byte) (idx >> 8);
        index++;
        frames[index] = (byte) idx;
        index++;
        int v = value11;
        frames[index] = (byte) (v >>> 24);
        index++;
        frames[index] = (byte) (v >>> 16);
        index++;
        frames[index] = (byte) (v >>> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        v = value12;
        frames[index] = (byte) (v >>> 24);
        index++;
        frames[index] = (byte) (v >>> 16);
        index++;
        frames[index] = (byte) (v >>> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        v = value21;
        frames[index] = (byte) (v >>> 24);
        index++;
        frames[index] = (byte) (v >>> 16);
        index++;
        frames[index] = (byte) (v >>> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        v = value22;
        frames[index] = (byte) (v >>> 24);
        index++;
        frames[index] = (byte) (v >>> 16);
        index++;
        frames[index] = (byte) (v >>> 8);
        index++;
        frames[index] = (byte) v;
        index++;
        return Util.encode(frames);
    }

    public static void loadIndexTables(String resMaidenLove) {
        try {
            DataInputStream in;
            int count;
            // The resource actually opened is the given name with "99" appended.
            resMaidenLove = new StringBuffer().append(resMaidenLove).append(99).toString();
            in = new DataInputStream(("").getClass().getResourceAsStream(resMaidenLove));
            // Each table starts with a short count followed by count pairs of (index, offset)
            // shorts; the offset array has one extra slot so that a slice end can be read at
            // offset + 1.
            count = in.readShort();
            aniIndexA = new short[count];
            aniOffsetA = new short[count + 1];
            for (int i = 0; i < count; i++) {
                aniIndexA[i] = in.readShort();
                aniOffsetA[i] = in.readShort();
            }

            // The second block in the file fills the C tables and the third fills the B tables, so
            // the read order here must match the file layout, not the field names.
            count = in.readShort();
            aniIndexC = new short[count];
            aniOffsetC = new short[count + 1];
            for (int j = 0; j < count; j++) {
                aniIndexC[j] = in.readShort();
                aniOffsetC[j] = in.readShort();
            }

            count = in.readShort();
            aniIndexB = new short[count];
            aniOffsetB = new short[count + 1];
            for (int k = 0; k < count; k++) {
                aniIndexB[k] = in.readShort();
                aniOffsetB[k] = in.readShort();
            }

            in.close();
        } catch (Exception ex) {
        }
    }

    // 根据资源编号选出数据文件，再按索引表读取对应的片段
    public static byte[] loadAnimationFrames(int resourceId, byte aniType) {
        // Any exception while looking up or reading the slice makes the method return null rather
        // than throw.
        try {
            short aniOffsets[] = null;
            short aniIndex[] = null;
            int dataId = 0;
            String resName = null;
            // Type 0 uses the A tables, type 2 the B tables, and any other value the C tables.
            if (aniType == 0) {
                aniIndex = aniIndexA;
                aniOffsets = aniOffsetA;
                int resId = resourceId;

                if (resId < 1000) {
                    dataId = 25;
                } else if (resId < 2000) {
                    if (resId <= 1118) {
                        dataId = 30;
                    } else {
                        dataId = 31;
                    }
                } else if (resId < 3000) {
                    // Ids 2000 to 2999 and 29000 to 29999 both map to file 22.
                    dataId = 22;
                } else if (resId < 5000) {
                    if (resId <= 3330) {
                        dataId = 26;
                    } else if (resId <= 3554) {
                        dataId = 27;
                    } else if (resId < 3860) {
                        dataId = 28;
                    } else {
                        dataId = 29;
                    }
                } else if (resId < 6000) {
                    dataId = 23;
                } else if (resId < 7000) {
                    dataId = 24;
                } else if (resId < 8000) {
                    if (resId <= 7036) {
                        dataId = 20;
                    } else {
                        dataId = 21;
                    }
                } else if (resId < 9000) {
                    if (resId <= 8430) {
                        dataId = 36;
                    } else {
                        dataId = 37;
                    }
                } else if (resId < 11000) {
                    if (resId <= 10016) {
                        dataId = 32;
                    } else {
                        dataId = 33;
                    }
                } else if (resId < 29000) {
                    dataId = 34;
                } else if (resId < 30000) {
                    dataId = 22;
                } else {

                    dataId = 35;
                }
                resName = (new StringBuffer()).append("/ani/").append(dataId).toString();
            } else if (aniType == 2) {
                aniIndex = aniIndexB;
                aniOffsets = aniOffsetB;
                int resId = resourceId;

                if (resId <= 1171) {
                    dataId = 60;
                } else if (resId <= 3399) {
                    dataId = 61;
                } else if (resId <= 6000) {
                    dataId = 62;
                } else {
                    dataId = 63;
                }
                resName = (new StringBuffer()).append("/ani/").append(dataId).toString();
            } else {
                aniIndex = aniIndexC;
                aniOffsets = aniOffsetC;
                int resId = resourceId;

                if (resId >= 3000) {
                    dataId = (17);
                } else if (resId >= 2000) {
                    dataId = (16);
                } else if (resId >= 1000) {
                    dataId = (15);
                } else if (resId >= 800) {
                    dataId = (14);
                } else if (resId >= 700) {
                    if (resId <= 707) {
                        dataId = (6);
                    } else if (resId <= 712) {
                        dataId = (7);
                    } else {
                        dataId = 8;
                    }
                } else if (resId >= 600) {
                    if (resId <= 615) {
                        dataId = (3);
                    } else if (resId <= 621) {
                        dataId = (4);
                    } else {
                        dataId = 5;
                    }
                } else if (resId >= 500) {
                    if (resId <= 515) {
                        dataId = (0);
                    } else if (resId <= 521) {
                        dataId = (1);
                    } else {
                        dataId = 2;
                    }
                } else if (resId >= 400) {
                    dataId = (11);
                } else if (resId >= 300) {
                    dataId = (10);
                } else if (resId >= 200) {
                    dataId = (9);
                } else if (resId <= 117) {
                    dataId = 12;
                } else {
                    dataId = 13;
                }
                resName = (new StringBuffer()).append("/ani/").append(dataId).toString();
            }
            int subOffset = 0;
            // Files 1, 4, 7, 13 and 33 are looked up under resourceId + 1, and files 2, 5 and 8
            // under resourceId + 2; every other file uses resourceId unchanged.
            switch (dataId) {
                case 1:
                case 4:
                case 7:
                case 13:
                case 33:
                    subOffset = 1;
                    break;
                case 2:
                case 5:
                case 8:
                    subOffset = 2;
                    break;
            }
            // The slice for an entry runs from its offset up to the next entry's offset, both read
            // as unsigned 16-bit values; for example, offsets 100 and 340 give a 240-byte slice
            // starting at byte 100.
            int offset = Util.indexOf(aniIndex, resourceId + subOffset);
            int start = aniOffsets[offset] & 0xffff;
            int end = aniOffsets[offset + 1] & 0xffff;
            int len = end - start;
            byte ret[] = new byte[len];
            InputStream in;
            DataInputStream din;
            in = ("").getClass().getResourceAsStream(resName);
            if (in == null) {
                return null;
            }
            din = new DataInputStream(in);
            din.skip(start);
            din.read(ret);
            din.close();
            return ret;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 从资源文件加载字节数组表
     * @param resPrefix 资源名前缀
     * @param resId 资源ID
     * @return byte[][]数组
     */
    public static byte[][] loadFrameBlocks(String resPrefix, int resId) {
        byte[][] array2D = null;
        try {
            // The resource name is prefix + id + 'k'. The file holds a short block count, then
            // each block as a short length followed by that many bytes.
            String name = new StringBuffer().append(resPrefix).append(resId).append('k').toString();
            InputStream in = ("").getClass().getResourceAsStream(name);
            DataInputStream din = new DataInputStream(in);
            int number = din.readShort();
            // The array is created before the blocks are read, so a read failure can return it
            // with later entries still null; a failure before this point returns null.
            array2D = new byte[number][];
            for (int i = 0; i < number; i++) {
                int length = din.readShort();
                byte[] cells = new byte[length];
                din.read(cells);
                array2D[i] = cells;
            }
        } catch (Exception e) {
        }
        return array2D;
    }

    /**
     * 从资源文件加载短整型数组
     * @param resPrefix 资源名前缀
     * @param resId 资源ID
     * @return short数组
     */
    public static short[] loadShortTable(String resPrefix, int resId) {
        short[] array = null;
        try {
            String name = new StringBuffer().append(resPrefix).append(resId).append('k').toString();
            InputStream in = ("").getClass().getResourceAsStream(name);
            DataInputStream din = new DataInputStream(in);
            // The file holds a short count followed by that many shorts; on failure the result is
            // null or a partly filled array.
            int number = din.readShort();
            array = new short[number];
            for (int i = 0; i < number; i++) {
                short value = din.readShort();
                array[i] = value;
            }
        } catch (Exception e) {
        }
        return array;
    }

    public static boolean hasUnitAt(int tileType) {
        if (localPlayer == null) {
            return false;
        }

        return localPlayer.hasFlag(tileType);
    }

    public static void cycleAppearance(int appearance, int direction) {
        if (localPlayer == null) {
            return;
        }

        int externAppearance = localPlayer.extra;
        int[] ii = Util.appearanceTable[0];
        // If the current appearance is not in the table, stepping starts from index 0.
        int currentIndex = 0;
        for (int i = 0; i < ii.length; i++) {
            if (externAppearance == ii[i]) {
                currentIndex = i;
                break;
            }
        }

        int nextIndex = currentIndex + direction;
        // Wrapping only handles a single overshoot: past the end goes to 0, and below 0 goes to
        // the last entry. For example, with length 5, index 4 + 1 gives 0.
        if (nextIndex >= ii.length) {
            nextIndex = 0;
        } else if (nextIndex < 0) {
            nextIndex = ii.length - 1;
        }

        int nextAppearance = Util.appearanceTable[0][nextIndex];
        localPlayer.extra = nextAppearance;
    }

    public static void cycleFlags(int group, int direction) {
        if (localPlayer == null) {
            return;
        }

        int flags = localPlayer.flagMask;
        int[] ii = Util.flagTables[group];
        // The current entry is the first whose bits overlap the mask; with no overlap it is index
        // 0.
        int currentIndex = 0;
        for (int i = 0; i < ii.length; i++) {
            if ((flags & ii[i]) != 0) {
                currentIndex = i;
                break;
            }
        }

        int nextIndex = currentIndex + direction;
        if (nextIndex >= ii.length) {
            nextIndex = 0;
        } else if (nextIndex < 0) {
            nextIndex = ii.length - 1;
        }

        // Every bit of the group is cleared before the next entry is set, so only one entry of the
        // group stays in the mask.
        for (int i = 0; i < ii.length; i++) {
            int ff;
            if ((ff = Util.flagTables[group][i]) != 0) {
                flags &= ~ff;
            }
        }

        flags |= Util.flagTables[group][nextIndex];
        localPlayer.flagMask = flags;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    /** 检查前 20 个装备槽中是否有耐久耗尽的装备，并设置对应标志位 */
    public static void updateBusyFlag() {
        // Bit 2 is cleared before any check, so it stays set only if this scan finds a worn-out
        // item, and it is cleared even when there is no player.
        fontId &= ~2;
        if (Game.localPlayer == null) {
            return;
        }

        Inventory attributes;
        if ((attributes = Game.localPlayer.attributes) == null) {
            return;
        }

        for (short i = 0; i <= 19; i++) {
            Equipment weapon;
            if ((weapon = attributes.getSlot(i)) != null && weapon.isWearable() && weapon.isNormalType()) {
                // Only items that have a durability limit and have reached 0 count as worn out.
                if (weapon.durability == 0 && weapon.maxDurability > 0) {
                    fontId |= 2;
                    break;
                }
            }
        }
    }

    private static void startGame() {
        MainMidlet.loader.reset();
        ScriptNode.instance = null;

        activeType = lastCol;
        depth = 1;

        // 创建LoginScreen（如果不存在）
        if (itemList == null) {
            itemList = new LoginScreen();
            itemList.setVisible(false);
        }

        handleKeyPress(53);
    }

    public static void resetState() {
        activeType = 0;
        depth = 0;
        activeDialog = null;

        clearStatus();

        // 释放LoginScreen
        if (itemList != null) {
            // Setting the field to null makes the next startGame create a fresh instance.
            itemList.release();
            itemList = null;
        }
    }

    public static boolean isActive() {
        // Any nonzero type counts as active, including negative values.
        if (activeType != 0) {
            return true;
        }

        return false;
    }

    private static void incrementDepth() {
        depth++;
    }

    /**
     * Never returns null; a missing map or key gives an empty string.
     */
    public static String getProperty(String name) {
        if (commandMap == null) {
            return "";
        }

        String obj;
        if ((obj = (String) commandMap.get(name)) == null) {
            obj = "";
        }

        return obj;
    }

    public static boolean hasProperties() {
        if (commandMap == null) {
            return false;
        }

        // A map with a single entry counts as having no properties.
        if (commandMap.size() > 1) {
            return true;
        }

        return false;
    }

    public static boolean namesMatch() {
        if (actualName == null || expectedName == null) {
            return false;
        }

        if (actualName.equals(expectedName)) {
            return true;
        }

        return false;
    }

}
