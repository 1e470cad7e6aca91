package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import mi.MainMidlet;

// Parsers that turn server replies into game state (items, shop entries, events, records,
// configuration and notices) and a few request query builders.
public final class Game {

    private static int[] BlessingCost = {
        256, 1 << 20, 100697600, 1 << 18, 1 << 19
    };

    public static Character localPlayer = null;
    public static Hashtable actorsById = new Hashtable();

    private static byte[] blockTypes = null;

    private static Hashtable cache2 = new Hashtable();

    public static byte phase = 0;

    public static int counter2;
    public static int actionCount = 0;

    public static int bufferSize2 = 0;
    public static int bufferSize3 = 0;
    public static int listCount = 0;

    public static byte lastAction = 0;

    private static short[] aniIndexB = null;

    public static byte flags2 = 0;

    public static String errorText2 = "";

    public static String loginName = "";
    public static String announcementText = "";

    public static String clanName = "";
    public static boolean autoSave = false;

    public static String expectedName, actualName;

    public static Hashtable commandMap;

    private static int cacheStamp = 0;

    public static boolean crossHair = false;
    public static Vector chatLines;
    public static int detailChecksum = -1;

    public static Vector shopItems;
    public static Vector clanMessages;

    public static MailInfo[] dayRewards = null;

    public static int counter;

    public static int selectedIndex2 = -1;

    public static int lastMainPhase;

    public static int claimLoginReward(byte[] signInfo) {
        if (signInfo == null) {
            return 0;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(signInfo);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            dis.readShort();
            short signedInCount = dis.readShort();
            // Only a sign-in count of exactly 10 grants a reward. Any other value falls through,
            // and the method returns 0 either way.
            if (signedInCount == 10) {
                ItemBag bag = localPlayer.itemBag;
                // savedIndex is 1-based, so day 1 maps to dayRewards[0]. Only the upper bound is
                // checked against counter.
                int index = MarriagePanel.savedIndex - 1;
                if (index <= counter) {
                    Equipment eq = dayRewards[index].tool;
                    if (eq == null) {
                        eq = Equipment.create(eq.id);
                    }
                    bag.findStack(eq, eq.grade);

                    if (dayRewards[index].experience > 0) {
                        // Attribute codes 15, 16 and 17 receive the day's experience, gold and
                        // energy. Each is applied only when positive.
                        localPlayer.setAttribute((byte) 15,
                                dayRewards[index].experience);
                    }

                    if (dayRewards[index].gold > 0) {
                        localPlayer.setAttribute((byte) 16,
                                dayRewards[index].gold);
                    }

                    if (dayRewards[index].energy > 0) {
                        localPlayer.setAttribute((byte) 17,
                                dayRewards[index].energy);
                    }
                    MainMidlet.loader.showMessage(
                            Strings.getString(327),
                            "恭喜你获得第"
                            + MarriagePanel.savedIndex
                            + "天登录奖励，奖励已存放入你的背包。",
                            true);
                    // Raised after the reward dialog is shown, so anything polling crossHair sees
                    // it once the bag and attributes are already updated.
                    crossHair = true;

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the record layout byte (1 = full download record, anything else = short record), not
     * the count. A negative status returns with Strings.errorMessage set; a read failure returns
     * -11.
     */
    public static int parseItemList3(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            int len = 0;
            dis.readByte();
            len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            // One layout byte covers every entry in the reply. Entries are never mixed.
            int type_soaregg = dis.readByte();
            short count = (short) len;
            for (short i = 0; i < count; i++) {
                DownloadTask o = new DownloadTask();
                if (type_soaregg == 1) {
                    o.total = dis.readShort();
                    o.kind = dis.readByte();
                    o.fileName = dis.readUTF();
                    o.path = dis.readUTF();
                    o.author = dis.readUTF();
                    o.percent = dis.readByte();
                    o.received = dis.readInt();

                    o.label = dis.readUTF();
                    o.state = dis.readByte();
                    o.elapsed = dis.readInt();
                    o.startIndex = dis.readInt();
                    o.count = dis.readInt();
                    o.speed = dis.readInt();
                    o.summary = dis.readUTF();
                } else {
                    o.total = dis.readShort();
                    o.kind = dis.readByte();
                    o.summary = dis.readUTF();
                }
                result.addElement(o);
            }
            return type_soaregg;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Here the status short doubles as a selector for one of three payload shapes (1, 2 or 3) and
     * is returned unchanged. Other positive values add nothing.
     */
    public static int parseEffectList(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            int len = 0;
            dis.readByte();
            len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            switch (len) {
                case 1:
                    ItemInfo buyOption = new ItemInfo();
                    byte numZb = dis.readByte();
                    buyOption.products = new Product[numZb];
                    for (int i = 0; i < numZb; i++) {
                        Product zb = new Product();
                        zb.type = dis.readByte();
                        zb.quality = dis.readByte();
                        zb.level = dis.readByte();
                        int at = dis.readInt();
                        // Offsets arrive in seconds and become absolute times. The product is int,
                        // so it is exact only up to 2,147,483 s (about 24.8 days).
                        zb.expiryTime = System.currentTimeMillis()
                                + (at * 1000);
                        buyOption.products[i] = zb;
                    }
                    buyOption.label = dis.readUTF();
                    buyOption.kind = dis.readByte();
                    int a = dis.readInt();
                    buyOption.expireTime = System.currentTimeMillis() + a * 1000;
                    result.addElement(buyOption);
                    break;
                case 2:
                    byte num2 = dis.readByte();
                    for (int i = 0; i < num2; i++) {
                        Product zbinfo = new Product();
                        zbinfo.readFrom(dis);
                        result.addElement(zbinfo);
                    }
                    break;
                case 3:
                    Product fbdefull = new Product();
                    fbdefull.quality = dis.readByte();
                    fbdefull.slot = dis.readByte();
                    fbdefull.type = dis.readByte();
                    fbdefull.level = dis.readByte();
                    fbdefull.flag = dis.readByte();
                    fbdefull.price = dis.readInt();
                    fbdefull.displayName = dis.readUTF();
                    fbdefull.count = dis.readInt();
                    fbdefull.description = dis.readUTF();
                    // This int is read and dropped so the following fields stay aligned with the
                    // wire order.
                    dis.readInt();
                    fbdefull.duration = dis.readInt();
                    int time = dis.readInt();
                    fbdefull.expiryTime = System.currentTimeMillis()
                            + (time * 1000);
                    fbdefull.value = dis.readInt();
                    fbdefull.extra = dis.readInt();
                    // Case 3 also sets the global Clock mode and start time as a side effect of
                    // parsing.
                    Clock.actionMode = dis.readByte();
                    time = dis.readInt();
                    Clock.startTime = System.currentTimeMillis() + time * 1000;
                    result.addElement(fbdefull);
                    break;
            }
            return len;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Unlike the other parsers there is no error branch. A negative count skips the loop and is
     * returned as is.
     */
    public static int parseTaskList(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            int len = 0;
            dis.readByte();

            len = dis.readShort();

            for (int i = 0; i < len; i++) {
                TimeRecord photoinfo = new TimeRecord();
                photoinfo.id = dis.readInt();
                photoinfo.hours = dis.readInt();
                photoinfo.code = dis.readUTF();

                photoinfo.minutes = dis.readInt();
                photoinfo.address = dis.readUTF();
                photoinfo.phone = dis.readUTF();
                int tempYear = dis.readInt();
                int tempMonth = dis.readInt();
                int tempDay = dis.readInt();

                photoinfo.year = tempYear;

                photoinfo.month = tempMonth;
                photoinfo.day = tempDay;

                photoinfo.remark = dis.readUTF();
                photoinfo.seconds = dis.readInt();

                boolean pre = dis.readBoolean();
                // Only a true flag sets level to 1. Otherwise level keeps whatever TimeRecord
                // starts with.
                if (pre) {
                    photoinfo.level = 1;
                }
                result.addElement(photoinfo);
            }
            return len;
        } catch (Exception e) {
            return -11;
        }
    }

    public static int parseResultCode(byte[] data) {
        int resultCode = 0;
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            // The message is read before the sign test, so it is always present and always
            // replaces Strings.errorMessage, even on success.
            Strings.errorMessage = dis.readUTF();
            if (len < 0) {
                return len;
            }
            resultCode = dis.readByte();
        } catch (Exception e) {
            return -11;
        }
        return resultCode;
    }

    public static int parseItemDetails(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            // The list is replaced before parsing. A truncated reply leaves chatLines holding only
            // the records read so far.
            chatLines = new Vector();
            for (int i = 0; i < len; i++) {
                TimeRecord photoinfo = new TimeRecord();

                photoinfo.id = dis.readInt();
                photoinfo.name = dis.readUTF();
                photoinfo.timeMillis = dis.readLong();
                photoinfo.phone = dis.readUTF();
                photoinfo.address = dis.readUTF();
                photoinfo.type = dis.readByte();
                photoinfo.status = dis.readByte();
                photoinfo.remark = dis.readUTF();
                photoinfo.code = dis.readUTF();

                int tempYear = dis.readInt();
                int tempMonth = dis.readInt();
                int tempDay = dis.readInt();
                photoinfo.year = tempYear;
                photoinfo.month = tempMonth;
                photoinfo.day = tempDay;

                photoinfo.hours = dis.readInt();
                photoinfo.minutes = dis.readInt();
                photoinfo.seconds = dis.readInt();

                photoinfo.pageNo = dis.readShort();
                photoinfo.pageSize = dis.readShort();
                chatLines.addElement(photoinfo);
            }
            // A trailing int follows the records. It is stored only when every record parsed, so
            // it stays -1 until a complete reply arrives.
            detailChecksum = dis.readInt();
            return len;
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Returns the record type byte, not the count. Type 0 carries no entries; types 2 and 3 share
     * the three-string layout.
     */
    public static int parseRecordList2(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            int len = 0;
            dis.readByte();
            len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            byte type = dis.readByte();
            short totPages = dis.readShort();
            switch (type) {
                case 0:
                    break;
                case 1:
                    for (int i = 0; i < totPages; i++) {
                        Config config = new Config();
                        config.configId = dis.readInt();
                        config.configName = dis.readUTF();
                        config.minValue = dis.readShort();
                        config.maxValue = dis.readShort();
                        result.addElement(config);
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < totPages; i++) {
                        String[] rec = new String[3];
                        rec[0] = dis.readUTF();
                        rec[1] = dis.readUTF();
                        rec[2] = dis.readUTF();
                        result.addElement(rec);
                    }
                    break;
            }
            return type;
        } catch (Exception e) {
            return -11;
        }
    }

    public static MatchSummary getShopItem(short idx) {
        // Out-of-range or empty lookups return null rather than throwing.
        if (shopItems == null || shopItems.size() <= 0) {
            return null;
        }
        if (idx < 0 || idx >= shopItems.size()) {
            return null;
        }
        return (MatchSummary) shopItems.elementAt(idx);
    }

    /**
     * Builds a query string, not a full URL. localPlayer must be set before calling.
     */
    public static String buildShopPurchaseUrl(int idx) {
        String uri = "r=76";
        uri += "&pid=" + localPlayer.playerId;
        uri += "&shop=" + idx;
        return uri;
    }

    public static String buildShopRefreshUrl(int bias) {
        String uri = "r=108";
        uri += "&pid=" + localPlayer.playerId;
        uri += "&shop=" + bias;
        return uri;
    }

    public static int parseShopItems(byte[] data) {
        // Cleared up front, so a failed parse leaves an empty or partial list.
        shopItems = new Vector();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            // This int is the status. A negative value means an error text follows instead of
            // items, and that value is returned.
            selectedIndex2 = dis.readInt();

            if (selectedIndex2 >= 0) {
                phase = dis.readByte();

                int len = 0;
                // The count is read unsigned, giving 0 to 255 entries.
                len = dis.readByte() & 0xFF;
                for (int i = 0; i < len; i++) {
                    Equipment eq = readRecord(dis);
                    MatchSummary itemRes = new MatchSummary();
                    itemRes.setEquipment(eq);
                    itemRes.tier = (itemRes.baseTier);
                    itemRes.rank1 = Strings.getRankName(dis.readShort());
                    itemRes.name1 = dis.readUTF();
                    itemRes.need1 = dis.readByte();
                    itemRes.rank2 = Strings.getRankName(dis.readShort());
                    itemRes.name2 = dis.readUTF();
                    itemRes.need2 = dis.readByte();
                    itemRes.rank3 = Strings.getRankName(dis.readShort());
                    itemRes.name3 = dis.readUTF();
                    itemRes.need3 = dis.readByte();
                    itemRes.minStrength = dis.readInt();
                    itemRes.minAgility = dis.readInt();
                    itemRes.minIntellect = dis.readInt();

                    shopItems.addElement(itemRes);
                }
                return len;
            } else {
                Strings.errorMessage = dis.readUTF();
                return selectedIndex2;
            }
        } catch (Exception e) {
            return -11;
        }
    }

    public static Item getEventById(int id) {
        if (clanMessages == null) {
            return null;
        }
        // Linear scan that skips null slots and returns the first id match.
        for (int i = 0; i < clanMessages.size(); i++) {
            Item hd = (Item) clanMessages.elementAt(i);
            if (hd != null) {
                if (hd.id == id) {
                    return hd;
                }
            }
        }
        return null;
    }

    public static int parseEventList(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            byte type = dis.readByte();
            byte eventToolType = dis.readByte();
            short eventEntryLineamount = dis.readShort();
            short eventProfession = dis.readShort();
            // The count is a signed byte, so wire values above 127 read as negative and no items
            // are parsed.
            short count = (short) (dis.readByte());
            // The result receives only this header triple. The items themselves go to
            // clanMessages.
            result.addElement(new int[]{eventToolType, eventEntryLineamount, eventProfession});
            // Replaced before the loop, so a read failure leaves a partial event list.
            clanMessages = new Vector();
            for (int i = 0; i < count; i++) {
                Item equip = Item.read(dis, type, false);
                clanMessages.addElement(equip);
            }
            return type;
        } catch (Exception e) {
            return -11;
        }
    }

    public static int parseEventDetail(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            byte type = dis.readByte();
            // The detail form passes true where the list form passes false, so Item.read can
            // choose its layout.
            Item equip = Item.read(dis, type, true);
            result.addElement(equip);
            return 0;
        } catch (Exception e) {
            return -11;
        }
    }

    public static String[] messages = null;
    public static int[] codeTable = null;

    public static int parseStringTable(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            String[] strs = new String[len];
            int[] codes = new int[len];
            for (int i = 0; i < len; i++) {
                codes[i] = dis.readByte();
                strs[i] = dis.readUTF();
            }
            // Both tables are assigned only after every entry is read, so a truncated reply leaves
            // the previous tables intact.
            codeTable = codes;
            messages = strs;
        } catch (Exception e) {
            return -11;
        }
        return 0;
    }

    /**
     * The text is appended whatever the sign of the status, and that status is returned. On a read
     * failure -11 is returned, and reply may be unchanged.
     */
    public static int appendServerText(byte[] data, StringBuffer reply) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            String msg = dis.readUTF();
            reply.append(msg);
            return len;
        } catch (Exception e) {
        }
        return -11;
    }

    public static int appendServerNotice(byte[] data, StringBuffer reply) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();

            short len = dis.readShort();
            String msg = dis.readUTF();
            reply.append(msg);
            return len;
        } catch (Exception e) {
        }
        return -11;
    }

    /**
     * Errors are swallowed: the method always returns 0, and records read before a failure stay in
     * the result. Null records are skipped.
     */
    public static int parseSimpleItems(byte[] data, Vector result) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            int len = 0;
            dis.readByte();
            len = dis.readShort();
            if (len < 0) {
                dis.readUTF();
                return 0;
            }
            for (int i = 0; i < len; i++) {
                Equipment eqInfo = readRecord(dis);
                if (eqInfo != null) {
                    result.addElement(eqInfo);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static int parseLoginResponse(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                // Status -2 may embed a clan name between the markers "/i" and "/c". For example,
                // "x/iABC/cy" gives clanName "ABC" and turns autoSave on.
                if (len == -2) {
                    String clanFlag = "/i";
                    String sb = "";

                    if (Strings.errorMessage.indexOf(clanFlag) >= 0) {
                        sb = Strings.errorMessage.substring(Strings.errorMessage.indexOf(clanFlag) + clanFlag.length());
                    }

                    String clanEndFlag = "/c";
                    // The "/c" search runs only on the text after the first "/i". Without "/i", sb
                    // stays empty and nothing changes.
                    if (sb.indexOf(clanEndFlag) >= 0) {
                        clanName = sb.substring(0, sb.indexOf(clanEndFlag));
                        autoSave = true;
                    }
                }
                // Status -45 carries a second text after the error message.
                if (len == -45) {
                    errorText2 = dis.readUTF();
                }
                return len;
            } else {
                Strings.sessionToken = dis.readUTF();
                Strings.serverName = dis.readUTF();
                Strings.serverHost = dis.readUTF();
                Strings.serverPath = dis.readUTF();
                Strings.serverRegion = dis.readUTF();
                Strings.versionMajor = dis.readByte();
                Strings.versionMinor = dis.readByte();
                // The raw byte is kept in Strings.hasExtra. Any nonzero value means an extra text
                // follows at this point in the stream.
                boolean preparing = (Strings.hasExtra = dis.readByte()) != 0;
                if (preparing) {
                    errorText2 = dis.readUTF();
                }
                // Cleared on every successful login before the entity list and tables are
                // reloaded.
                Strings.ready = false;
                // Every read below must keep the wire order. Each field is consumed in sequence,
                // with no lengths to resync on.
                Clock.entityList = readEntityList(dis);
                readTypeTable(dis);
                Strings.configMode = dis.readByte();
                cacheStamp = dis.readInt();
                byte notice = dis.readByte();
                if (notice == 1) {
                    loginName = dis.readUTF();
                    announcementText = dis.readUTF();
                }
                // The map is replaced even when the reply carries no pairs. The pair count is a
                // signed byte, so at most 127 pairs are read.
                commandMap = new Hashtable();
                expectedName = dis.readUTF();
                actualName = dis.readUTF();
                byte count = dis.readByte();
                for (int i = 0; i < count; i++) {
                    String key = dis.readUTF();
                    String value = dis.readUTF();
                    commandMap.put(key, value);
                }
                readConfigTable(dis);
                return len;
            }
        } catch (Exception e) {
            return -11;
        }
    }

    /**
     * Fills up to eight settings arrays, each needing at least two slots: index 0 takes the type,
     * index 1 the value.
     */
    private static void readConfigTable(DataInputStream dis) throws IOException {
        int[][] list = new int[][]{Strings.settingA, Strings.settingB, Strings.settingC, Strings.settingD, Strings.settingE, Strings.settingF, Strings.settingG, Strings.settingH};
        byte count = dis.readByte();
        for (int i = 0; i < count; i++) {
            byte type = dis.readByte();
            int value = dis.readInt();
            // Entries past the eighth are still read, so the stream stays aligned. Slots with no
            // entry keep their old values.
            if (i < list.length) {
                int[] vs = list[i];
                vs[0] = type;
                vs[1] = value;
            }
        }
    }

    public static int parseVersionInfo(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();
            short len = dis.readShort();
            if (len < 0) {
                Strings.errorMessage = dis.readUTF();
                return len;
            }
            expectedName = dis.readUTF();
            Clock.entityList = readEntityList(dis);
        } catch (Exception e) {
            return -11;
        }
        // Success returns 0 rather than the status.
        return 0;
    }

    public static int parseNoticeMessage(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        try {
            dis.readByte();

            // Unlike the other replies, a type byte comes before the status short.
            byte messageType = dis.readByte();
            short len = dis.readShort();
            // The message is read before the sign test, since both branches use it.
            String msg = dis.readUTF();
            if (len < 0) {
                Strings.errorMessage = msg;
                return len;
            } else {
                // Unlisted message types are ignored, but their status is still returned.
                switch (messageType) {
                    case 4:
                        announcementText = msg;
                        break;
                    case 1:
                        loginName = msg;
                        break;
                    case 2:
                        // A title notice is dropped while no local player exists.
                        if (Game.localPlayer != null) {
                            Game.localPlayer.title = msg;
                        }
                        break;
                }
            }
            return len;
        } catch (Exception e) {
            return -11;
        }
    }

    public static String buildInitQuery() {
        String query = "r=57&v=72280&lan=0";
        return query;
    }
}
