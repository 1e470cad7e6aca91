package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mi.MainMidlet;

public final class Game {
    public static int counter;
    public static byte flags2 = 0;
    public static Hero localPlayer = null;
    private static byte[] blockTypes = null;
    private static short[][] tileTable = null;
    public static Vector activeEntities = new Vector();
    private static Hashtable cache2 = new Hashtable();
    public static Vector entries = null;
    public static int counter2;
    public static short selectedItem;
    public static short bonusY;
    private static int lastRefresh;
    public static int actionCount = 0;
    private static short[] aniOffsetB = null;
    public static byte fontId = 0;
    public static int playerId = 0;
    public static int selectedIndex2 = -1;
    public static boolean dirty = false;
    public static Vector eventList;
    public static int bufferSize3 = 0;
    public static int listCount = 0;
    public static int retryCount = 0;
    public static int sequence;
    public static String errorText2 = "";
    public static boolean dirty2 = false;
    public static boolean paused = false;
    public static String clanName2 = "";
    public static int currentAreaId = -1;
    public static Hero lastUnit = null;
    public static Hero otherUnit = null;
    public static int lastVarbit = -1;
    public static int countD;
    public static int carryWeight;
    public static int detailChecksum = -1;
    public static int lastMenuIndex = -1;
    public static boolean hasMoreData = false;
    public static boolean autoAttack = true;
    public static int heightH = -1;
    public static SceneManager currentAccount;
    private static byte[] lastRequest2 = null;
    private static Menu2 itemList;

    private static String[] readHeader(DataInputStream in) throws IOException {
        int count = in.readByte();
        String[] ln = new String[count];
        for (int i = 0; i < count; i++) {
            ln[i] = in.readUTF();
        }
        if ((count = in.readByte()) > 0) {
            currentAccount = new SceneManager();
            currentAccount.id = in.readInt();
            currentAccount.revision = in.readInt();
            currentAccount.name = in.readUTF();
            currentAccount.active = in.readBoolean();
            currentAccount.x = in.readInt();
            currentAccount.y = in.readInt();
            currentAccount.label = in.readUTF();
            currentAccount.description = in.readUTF();
            currentAccount.iconName = in.readUTF();
            currentAccount.level = in.readInt();
        }
        return ln;
    }

    public static int applyUpdate(byte[] data, StringBuffer sb) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                in.readInt();
                String msg = in.readUTF();
                if (msg != null && !msg.equals("")
                        && Clock.gameState == null) {
                    Clock.postMessage(Strings.getString(328), "x" + msg);
                }
                return resultCode;
            }
            in.readInt();
            byte status = in.readByte();
            short a1 = in.readShort();
            int a2 = in.readInt();
            int a3 = in.readInt();
            short len = in.readShort();
            byte[] effectData = new byte[len];
            in.read(effectData);
            Effect[] effects = Effect.parseEffects(effectData);

            Vector afv = readRecordList(in);
            for (Enumeration e = afv.elements(); e.hasMoreElements();) {
                Equipment item = (Equipment) e.nextElement();
                if (item != null) {
                    registerItemDef(item);
                }
            }

            byte bFlag = in.readByte();
            if (bFlag > 0) {
                selectedItem = in.readShort();
                bonusY = in.readShort();
                lastRefresh = in.readInt();
            } else {
                lastRefresh = 0;
            }

            int dpcode = 0;
            int partnerId = in.readInt();
            if (partnerId > 0) {
                int speed = in.readInt();
                int carry = in.readInt();
                Hero dp;
                if (localPlayer.hasPartner()
                        && (dp = (Hero) ((Unit) localPlayer).partner).typeId == partnerId) {
                    dp.setAttribute((byte) 29, speed);
                    dp.setAttribute((byte) 80, carry);
                }
                dpcode = in.readInt();
            }

            String evt = in.readUTF();
            readMessageList(in);

            if (null == evt || "".equals(evt)) {
                appendEventSummary(sb, a2, dpcode, a3, effects);
                Clock.pendingText = null;
                Clock.hasUpdate = false;
            } else {
                Clock.pendingText = evt;
                sb.append(evt);
                Clock.hasUpdate = true;
            }

            int orgLevel = ((Unit) localPlayer).level;
            for (int i = 0; i < effects.length; i++) {
                Effect effect = effects[i];
                if (effect != null) {
                    effect.apply();
                }
            }
            if (localPlayer == null) {
                return 11;
            }
            copyStateToAction(localPlayer, ((Unit) localPlayer).partner);
            int newLevel = ((Unit) localPlayer).level;
            if (newLevel > orgLevel) {
                dirty2 = true;
            }
            if (lastRefresh > 0) {
                int tileFlags = TileMap.withFlag(localPlayer.tag, (byte) 0);
                Effect effect = Effect.create((byte) 10, (byte) 10,
                        localPlayer.typeId, tileFlags);
                Effect.queue.addElement(effect);
                return 11;
            }
            if (isSpecialCommand() && localPlayer.currentHealth <= 0) {
                if (activeEntities != null
                        && activeEntities.size() > 0) {
                    activeEntities.removeAllElements();
                }
                return 1035;
            }
            if (hasMoreData && localPlayer.currentHealth <= 0) {
                if (activeEntities != null
                        && activeEntities.size() > 0) {
                    activeEntities.removeAllElements();
                }
                return 1035;
            }

            if (status == 1) {
                if (resultCode == 1 && a1 > 0) {
                    currentAreaId = a1;
                }
                return 11;
            }
            if (resultCode != 1 || !autoAttack || a1 <= 0) {
                return 0;
            }
            currentAreaId = a1;
            try {
                Thread.sleep(100);
            } catch (Exception ex1) {
            }
            Effect effect = Effect.make((byte) 0, (short) -5,
                    localPlayer.typeId, -1);
            Effect.queue.addElement(effect);
            Clock.lastActionTime = 0;
            return 27;
        } catch (Exception ioe) {
            return 6;
        }
    }

    public static boolean isMarked() {
        int index = indexOfSlot(currentAreaId);
        if (index < 0) {
            return false;
        }
        if (blockTypes == null || index >= blockTypes.length) {
            return false;
        }
        if (blockTypes[index] > 0) {
            return true;
        }
        return false;
    }

    public static int parseEntries(byte[] data, Vector v) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                in.readUTF();
                return 10;
            }
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                Unit group = Unit.readFrom(in, (byte) 3);
                if (group == null) {
                    continue;
                }
                group.rules = in.readByte();
                v.addElement(group);
            }
        } catch (IOException ex) {
        }
        return 10;
    }

    public static int parsePlayers(byte[] data, Vector v) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                in.readUTF();
                return 10;
            }
            short count = in.readShort();
            new StringBuffer().append("\u73a9\u5bb6\u6570\u91cf\uff1a").append(count).toString();
            for (int i = 0; i < count; i++) {
                Unit group = new Unit();
                group.typeId = in.readInt();
                group.title = in.readUTF();
                group.bitsA = in.readInt();
                v.addElement(group);
            }
        } catch (IOException ex) {
        }
        return 10;
    }

    public static int parseStringTable(byte[] data, Vector v) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short len = in.readShort();
            if (len < 0) {
                Strings.errorMessage = in.readUTF();
                return len;
            }
            String keys[] = new String[len];
            int values[] = new int[len];
            for (int i = 0; i < len; i++) {
                int price = in.readInt();
                String desc = in.readUTF();
                keys[i] = desc;
                values[i] = price;
            }
            v.removeAllElements();
            v.addElement(keys);
            v.addElement(values);
        } catch (Exception ex) {
        }
        return 0;
    }

    public static int parseHeader2(byte[] data) {
        if (data == null) {
            return -11;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            byte type = in.readByte();
            if (type != 59) {
                return -11;
            }
            byte code = in.readByte();
            if (code <= 0) {
                Clock.friendName = in.readUTF();
                if (code == -45) {
                    errorText2 = in.readUTF();
                }
                if (code == 0) {
                    return -11;
                } else {
                    return code;
                }
            }
            String[] ks = new String[code];
            String[] vs = new String[code];
            String[] ls = new String[code];
            for (int i = 0; i < code; i++) {
                String key = in.readUTF();
                String value = in.readUTF();
                String label = in.readUTF();
                ks[i] = key;
                vs[i] = value;
                ls[i] = label;
            }
            Strings.keys = ks;
            Strings.values = vs;
            Strings.labels = ls;
        } catch (Exception ex) {
            return -5;
        }
        return 1;
    }

    public static int parseUnit(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                Strings.errorMessage = in.readUTF();
                return resultCode;
            }
            Unit unit = Unit.readFrom(in, (byte) 3);
            Hero player = new Hero();
            player.typeId = unit.typeId;
            player.copyStateFrom(unit);
            player.copyDisplayFrom(unit);
            player.killCount = (in.readInt());
            ((Unit) player).tier = (in.readByte());
            player.goldAmount = in.readInt();
            player.skillText = in.readUTF();
            player.flatDefenseBonus = in.readInt();
            player.flatSpeedBonus = in.readInt();

            ItemBag attributes = new ItemBag(player);
            Vector afv = readRecordList(in);
            if (afv == null) {
                afv = new Vector();
            }
            attributes.addAllItems(afv);
            lastUnit = player;
            player.attributes = attributes;
        } catch (Exception ex) {
            Strings.errorMessage = Strings.getErrorText(-5);
            return -5;
        }

        return 0;
    }

    public static int parseRosterEntry(byte[] data, Vector vRoster) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                Strings.errorMessage = in.readUTF();
                return resultCode;
            }
            int id = in.readInt();
            String name = in.readUTF();
            int pA = in.readInt();
            int pB = in.readInt();
            byte flags = in.readByte();
            byte level = in.readByte();

            Unit unit = new Unit();
            unit.typeId = id;
            unit.title = name;
            unit.unpackFlags(flags);
            unit.bitsA = pA;
            unit.bitsB = pB;
            unit.setLinkType((byte) unit.getStat((byte) 2, false));
            System.gc();
            unit.sprite = unit.createSprite(true);
            unit.level = level;
            vRoster.addElement(unit);
            playerId = id;
            return 19;
        } catch (Exception ex) {
        }
        return 15;
    }

    public static int removeById(byte[] data, Vector vRoster) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                Strings.errorMessage = in.readUTF();
                return resultCode;
            }
            int id = in.readInt();
            Unit partitions;
            for (Enumeration e = vRoster.elements(); e.hasMoreElements();) {
                partitions = (Unit) e.nextElement();
                if (partitions != null) {
                    if (partitions.typeId == id) {
                        vRoster.removeElement(partitions);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return 0;
    }

    public static int parseCollection(byte[] data, StringBuffer sb) {
        Vector v = new Vector();
        if ((selectedIndex2 = parseBlockResponse2(data, v, sb)) < 0) {
            return 10;
        }
        entries = v;
        return 10;
    }

    public static int parseEntity(byte[] data, StringBuffer npcDisplay) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode < 0) {
                npcDisplay.append(in.readUTF());
                return resultCode;
            }
            otherUnit = (Hero) readObject(in, true, false);
            otherUnit.markDead(true);
            return 0;
        } catch (Exception ex) {
        }
        return 0;
    }

    public static int parseState(byte[] data, Vector v) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        try {
            in.readByte();
            short resultCode = in.readShort();
            if (resultCode != 0) {
                Strings.errorMessage = in.readUTF();
                MainMidlet.loader.showMessage(Strings.getString(327),
                        Strings.errorMessage, false);
                return resultCode;
            } else {
                byte ruleID = in.readByte();
                in.readBoolean();

                Clock.pendingAction = (ruleID);
                Clock.cursorRow = (in.readInt());
                Clock.statusText = (in.readUTF());
                Vector afv = readTradeOffers(in);
                if (afv.size() != 0) {
                    Clock.messageQueue = afv;
                }

                switch (ruleID) {
                    case 1:
                        sequence = 1;
                        resultCode = 1;
                        break;
                    case 2: {
                        short len = in.readShort();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                PlayerRecord rec = new PlayerRecord();
                                rec.cost = (in.readInt());
                                rec.title2 = (in.readUTF());
                                rec.maxHp = (in.readInt());
                                rec.kind2 = in.readByte();
                                rec.tier3 = (short) in.readByte();
                                v.addElement(rec);
                            }
                        }
                        String query = buildMapQuery(2, null, false);
                        sendRequest(query);
                        Clock.resetScreen(15);
                        break;
                    }
                    case 3: {
                        Clock.gameState.enabled = (false);
                        short len = in.readShort();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                PlayerRecord rec = new PlayerRecord();
                                rec.power = (in.readInt());
                                rec.grade = (in.readByte());
                                rec.endTime = (in.readLong());
                                rec.title2 = (in.readUTF());
                                rec.ownerName = (in.readUTF());
                                v.addElement(rec);
                            }
                        }
                        break;
                    }
                    case 4: {
                        short len = in.readShort();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                PlayerRecord rec = new PlayerRecord();
                                rec.cost = (in.readInt());
                                rec.title2 = (in.readUTF());
                                rec.maxHp = (in.readInt());
                                rec.kind2 = in.readByte();
                                rec.tier3 = (short) in.readByte();
                                v.addElement(rec);
                            }
                        }
                        break;
                    }
                    case 5:
                    case 7:
                        for (int i = 0; i < 8; i++) {
                            int mcode = in.readInt();
                            Clock.scoreTable[i] = (mcode);
                        }
                        break;
                    case 6:
                    case 8: {
                        in.readInt();
                        byte speed = in.readByte();
                        byte[] buf = new byte[12];
                        Vector effectBuf = new Vector();
                        short len = (in.readShort());
                        Hero[] npcAry = new Hero[20];
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                Hero cha = readNpc(in);
                                if (cha != null) {
                                    registerEntity(cha);
                                    npcAry[cha.tier2] = cha;
                                }
                            }
                        }
                        len = (in.readShort());
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                try {
                                    Strings.readFully(in, buf, 0, 12);
                                } catch (Exception ex1) {
                                }
                                Effect effect = Effect.parseEffect(buf);
                                if (effect != null) {
                                    if (effect.type == 11) {
                                        retryCount = effect.param;
                                    }
                                    effectBuf.addElement(effect);
                                }
                            }
                        }
                        int all = Effect.countEffects(effectBuf);
                        Battle battle = new Battle(0L, npcAry, 0, (byte) 1);
                        dirty = true;
                        battle.active = true;
                        battle.mode = 1;
                        Clock.assetStore = battle;
                        battle.phase = 1;
                        listCount = 0;
                        Clock.assetStore.speed = speed;
                        short groups = (short) in.readByte();
                        if (groups > 0) {
                            eventList = new Vector();
                            for (int i = 0; i < groups; i++) {
                                Vector vitems = readItemDefs(in);
                                eventList.addElement(vitems);
                                bufferSize3 = 0;
                            }
                        }
                        if ((all & 8) != 0) {
                            resultCode = 28;
                        }
                        break;
                    }
                    case 9: {
                        short len = in.readShort();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                in.readByte();
                                in.readShort();

                                Unit player = Unit.readFrom(in, (byte) 3);
                                Hero fp = new Hero();
                                fp.typeId = player.typeId;
                                fp.copyStateFrom(player);
                                fp.copyDisplayFrom(player);
                                fp.killCount = (in.readInt());
                                ((Unit) fp).tier = (in.readByte());
                                fp.goldAmount = in.readInt();
                                fp.skillText = in.readUTF();
                                fp.flatDefenseBonus = in.readInt();
                                fp.flatSpeedBonus = in.readInt();

                                ItemBag attributes = new ItemBag(fp);
                                Vector records = readRecordList(in);
                                if (records == null) {
                                    records = new Vector();
                                }
                                attributes.addAllItems(records);
                                lastUnit = fp;
                                fp.attributes = attributes;
                            }
                            resultCode = 9;
                        }
                        break;
                    }
                    default:
                        break;
                }
                readNoticeText(in);
                return resultCode;
            }
        } catch (Exception ex) {
        }
        return -11;
    }

    private static void updateAll(Quest[] q, TileMap map) {
        if (q == null) {
            return;
        }
        if (map == null) {
            return;
        }
        Quest sc = null;
        for (int i = 0; i < q.length; i++) {
            Quest ec = q[i];
            if (ec != null && (sc = map.findEntityById(ec.id)) != null) {
                sc.merge(ec);
            }
        }
        // the last looked-up entity drives the follow-up action
        Field.instance = (handleAction(sc, ((Unit) localPlayer).facing));
    }

    private static int mergeUnits(Unit[] p) {
        if (p == null) {
            return -3;
        }
        if (p.length == 0) {
            return -3;
        }
        Unit ST, SF;
        for (int i = 0; i < p.length; i++) {
            ST = p[i];
            if (ST != null) {
                SF = lookupEntity(ST.typeId);
                if (SF != null) {
                    SF.copyDisplayFrom(ST);
                }
            }
        }
        return 0;
    }

}
