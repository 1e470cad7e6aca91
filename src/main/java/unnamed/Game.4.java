package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// Reads server records for items, actors, characters and areas and builds the request query strings for them.
public final class Game {

    /**
     * Values from 9000 to 9499 give 2 and values from 9500 to 9999 give 3. Everything else,
     * including negative values, gives 1.
     */
    public static int getRegionType(int value) {
        if (value >= 9000 && value <= 9499) {
            return 2;
        } else if (value >= 9500 && value <= 9999) {
            return 3;
        } else {
            return 1;
        }
    }

    public static String buildListUrl(String listType, byte type) {
        String url = "r=92&pid=" + localPlayer.typeId + "&sl=" + listType + "&type=" + type;
        return url;
    }

    public static String buildItemPageUrl(int mode, int itemId, int page, int pageSize) {
        String url = "r=95&pid=" + localPlayer.typeId + "&type=" + mode + "&itemid=" + itemId + "&page=" + page + "&psize=" + 15;
        return url;
    }

    public static String buildValueUrl(int mode, int value2, String query, int page, int pageSize) {
        String url = "r=93&pid=" + localPlayer.typeId + "&type=" + mode + "&value=" + value2 + "&page=" + page + "&psize=" + 30;
        // The name parameter is added only when a query is given. It is escaped first and then
        // converted to URL form.
        if (query != null) url = url + "&name=" + Strings.toUrlForm(Strings.escapeText(query, true));
        return url;
    }

    public static String buildOpUrl(byte op, int minId, int count) {
        String url = "r=94&pid=" + localPlayer.typeId + "&op=" + op + "&mid=" + minId;
        // The cnt parameter is sent only for a positive count.
        if (count > 0) url = url + "&cnt=" + count;
        return url;
    }

    public static int counter;

    /**
     * The count is a signed byte, so at most 127 entries. Zero or negative reads nothing further.
     * A non-zero flag byte after an entry means a full record follows it.
     */
    private static void readItemList(DataInputStream in, Vector target) throws IOException {
        byte count = in.readByte();
        if (count < 0) return;
        if (count == 0) return;
        for (int inv = 0; inv < count; inv++) {
            Slot2 entry = Slot2.read(in);
            byte flag2 = in.readByte();
            if (flag2 != 0) {
                entry.tool = readRecord(in);
            }
            target.addElement(entry);
        }
    }

    private static Attribute readRecord(DataInputStream in) throws IOException {
        if (in == null) return null;
        Attribute info = new Attribute();
        info.id = Strings.fromShort(in.readShort());
        info.typeCode = in.readShort();
        info.name = in.readUTF();
        info.description = in.readUTF();
        info.requiredLevel = in.readByte();
        info.category = in.readByte();
        info.bonusB = in.readByte();
        info.weight = in.readInt();
        info.flags = in.readByte();
        info.markFlags = in.readByte();
        // The value is widened to long before scaling because a short of up to 32767 times
        // 86,400,000 ms a day overflows int. -1 means no expiry. For category 27 the value counts
        // days back from now: 2 gives now minus 172,800,000 ms. For every other category it counts
        // minutes ahead: 90 gives now plus 5,400,000 ms.
        long lt = (long)in.readShort();
        if (lt == -1) info.expireTime = -1;
        else if (info.category == 27) info.expireTime = System.currentTimeMillis() - lt*1000*60*60*24;
        else info.expireTime = System.currentTimeMillis() + lt*1000*60;
        // Everything read after this point depends on the kind, and the field order must match the
        // server layout byte for byte. One extra or missing read shifts every later field and
        // every later record in the same stream.
        byte kind = info.getKind();
        // Kinds 4 and 5 overwrite this default. All other kinds keep grade 1.
        info.grade = 1;
        switch (kind) {
            case 5: {
                info.grade = Strings.fromByte(in.readByte());
                break;
            }
            case 4: {
                info.attrTypeA = in.readByte();
                info.attrValueA = in.readShort();
                info.attrTypeB = in.readByte();
                info.attrValueB = in.readShort();
                info.grade = Strings.fromByte(in.readByte());
                info.socketCount = in.readByte();
                info.sublevel = in.readByte();
                break;
            }
            case 3: {
                info.attrTypeA = in.readByte();
                info.attrValueA = in.readShort();
                info.attrTypeB = in.readByte();
                info.attrValueB = in.readShort();
                info.sublevel = in.readByte();
                info.upgradeCount = in.readInt();
                info.bonusA = in.readByte();
                info.requiredStrength = in.readByte();
                info.attackBonus = in.readShort();
                info.defenseBonus = in.readShort();
                info.speedBonus = in.readShort();
                info.luckBonus = in.readShort();
                info.hpBonus = in.readShort();
                info.mpBonus = in.readShort();
                info.attrTypeC = in.readByte();
                info.attrValueC = in.readShort();
                info.attrTypeD = in.readByte();
                info.attrValueD = in.readShort();
                info.durability = in.readByte();
                info.maxDurability = in.readByte();
                info.colorRed = in.readByte();
                info.colorAlpha = in.readByte();
                info.colorBlue = in.readShort();
                info.attackType = in.readByte();
                info.minDamage = in.readShort();
                info.maxDamage = in.readShort();
                info.armorPierce = in.readByte();
                break;
            }
            case 2: {
                info.attrTypeA = in.readByte();
                info.attrValueA = in.readShort();
                info.attrTypeB = in.readByte();
                info.attrValueB = in.readShort();
                info.upgradeCount = in.readInt();
                info.bonusA = in.readByte();
                info.requiredStrength = in.readByte();
                info.attackBonus = in.readShort();
                info.defenseBonus = in.readShort();
                info.speedBonus = in.readShort();
                info.luckBonus = in.readShort();
                info.hpBonus = in.readShort();
                info.mpBonus = in.readShort();
                info.attrTypeC = in.readByte();
                info.attrValueC = in.readShort();
                info.attrTypeD = in.readByte();
                info.attrValueD = in.readShort();
                info.durability = in.readByte();
                info.maxDurability = in.readByte();
                info.colorRed = in.readByte();
                info.colorAlpha = in.readByte();
                info.colorBlue = in.readShort();
                info.skillChance = in.readShort();
                // The skill level and name are on the wire only when the chance is positive.
                // Reading them unconditionally would misalign the rest of the record.
                if (info.skillChance > 0) {
                    info.skillLevel = in.readByte();
                    info.skillName = in.readUTF();
                }
                info.enchantLevel = in.readShort();
                info.attrLevel = in.readByte();
                info.attrValueX = in.readShort();
                info.armorValue = in.readShort();
                break;
            }
            case 1: {
                info.attrTypeA = in.readByte();
                info.attrValueA = in.readShort();
                info.attrTypeB = in.readByte();
                info.attrValueB = in.readShort();
                info.upgradeCount = in.readInt();
                info.bonusA = in.readByte();
                info.requiredStrength = in.readByte();
                info.attackBonus = in.readShort();
                info.defenseBonus = in.readShort();
                info.speedBonus = in.readShort();
                info.luckBonus = in.readShort();
                info.hpBonus = in.readShort();
                info.mpBonus = in.readShort();
                info.attrTypeC = in.readByte();
                info.attrValueC = in.readShort();
                info.attrTypeD = in.readByte();
                info.attrValueD = in.readShort();
                info.durability = in.readByte();
                info.maxDurability = in.readByte();
                info.colorRed = in.readByte();
                info.colorAlpha = in.readByte();
                info.colorBlue = in.readShort();
                info.skillChance = in.readShort();
                if (info.skillChance > 0) {
                    info.skillLevel = in.readByte();
                    info.skillName = in.readUTF();
                }
                info.enchantLevel = in.readShort();
                info.attrLevel = in.readByte();
                info.attrValueX = in.readShort();
                info.attackType = in.readByte();
                info.minDamage = in.readShort();
                info.maxDamage = in.readShort();
                info.armorPierce = in.readByte();
                break;
            }
            default:
                break;
        }
        return info;
    }

    /**
     * A negative count yields null, so "nothing sent" can be told apart from an empty list, which
     * zero yields. The busy flag is updated only when at least one entry was read.
     */
    private static Vector readRecordList(DataInputStream in) throws IOException {
        Vector v = new Vector();
        byte count = in.readByte();
        if (count < 0) return null;
        else if (count == 0) return v;
        for (int i = 0; i < count; i++) {
            Attribute e = readRecord(in);
            if (e != null) v.addElement(e);
        }
        updateBusyFlag();
        return v;
    }

    public static byte flags2 = 0;

    /**
     * The leading byte is skipped. A non-negative int is the result and is followed by the phase
     * and the entries. A negative one is followed by an error text, which is appended to sb. Any
     * read failure returns -1, and entries already added stay in dropTable.
     */
    private static int parseBlockResponse2(byte[] b, Vector dropTable, StringBuffer sb) {
        if (b == null) return -1;
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int search;
            Slot id;
            dis.readByte();
            if ((search = dis.readInt()) >= 0) {
                phase = dis.readByte();
                byte count = dis.readByte();
                for (int i = 0; i < count; i++) {
                    if ((id=readItemDef(dis)) != null) {
                        // Each entry carries one ignored byte before its three stat ints.
                        dis.readByte();
                        id.statB = dis.readInt();
                        id.statC = dis.readInt();
                        id.statD = dis.readInt();
                        dropTable.addElement(id);
                    }
                }
                return search;
            } else {
                sb.append(dis.readUTF());
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int cameraX = 0;

    /**
     * A negative count skips the loop and also yields an empty list.
     */
    private static Vector readActorList(DataInputStream in) throws IOException {
        Vector cit = new Vector();
        byte count;
        if ((count = in.readByte()) == 0) return cit;
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            String n = in.readUTF();
            int bitsA = in.readInt();
            int bitsB = in.readInt();
            int pack = in.readInt();
            byte l1b = in.readByte();
            byte lift = in.readByte();
            byte mi = in.readByte();
            Actor c = new Actor();
            c.typeId = id;
            c.title = n;
            c.unpackFlags(l1b);
            c.bitsA = bitsA;
            c.bitsB = bitsB;
            c.packedStats = pack;
            // Stat 2 is read back only after bitsA, bitsB and the packed stats are assigned.
            c.setLinkType((byte) c.getStat((byte) 2, false));
            c.level = lift;
            c.mode = mi;
            cit.addElement(c);
        }
        return cit;
    }

    public static Camera activeZone;

    private static short[] aniIndexC = null;
    private static short[] aniOffsetC = null;

    /**
     * A count of zero or below installs an empty array rather than null. Each call replaces the
     * whole table.
     */
    private static void readTypeTable(DataInputStream in) throws IOException {
        byte count;
        if ((count = in.readByte()) <= 0) {
            Strings.subOptions = new SubOption[0];
            return ;
        }
        Strings.subOptions = new SubOption[count];
        for (int i = 0; i < count; i++) {
            SubOption typ = new SubOption();
            typ.code = in.readByte();
            typ.name = in.readUTF();
            typ.description = in.readUTF();
            typ.extra = in.readUTF();
            typ.level = in.readByte();
            Strings.subOptions[i] = typ;
        }
    }

    public static int selectedIndex = -1;
    public static int sequence;

    private static byte lastType = 0;

    /**
     * Zero yields null. Any other count, including a negative one, is stored in lastType and is
     * followed by a skipped string and exactly five id and level pairs.
     */
    private static byte[][] readPairTable(DataInputStream in) throws IOException {
        byte count;
        if ((count = in.readByte()) == 0) return null;
        lastType = count;
        in.readUTF();
        byte[][] bs = new byte[5][];
        for (int i = 0; i < 5; i++) {
            byte id = in.readByte();
            byte l = in.readByte();
            bs[i] = new byte[] {id, l};
        }
        return bs;
    }

    private static Hashtable cache2 = new Hashtable();

    public static byte phase = 0;

    public static Vector activeEntities = new Vector();

    public static String asNo = "";

    public static PlayerCharacter localPlayer = null;

    public static PlayerCharacter[] enemies;

    private static Menu2 itemList;

    public static boolean dirty2 = false;

    public static String pendingText = "";

    public static int pendingCount = 0;

    private static int[] levelSizes = {256, 1048576, 100697600, 262144, 524288};

    public static int mapId = -1;

    public static boolean isTypeThreeGroupOneMap() {
        byte type = Camera.getType(mapId);
        byte group = Camera.getGroup(mapId);
        if (type == 3 && group == 1) return true;
        return false;
    }

    public static boolean isTypeThreeMap() {
        if (Camera.getType(mapId) == 3) return true;
        return false;
    }

    /**
     * Only a positive group id counts as being in a group.
     */
    public static boolean isInGroup() {
        if (localPlayer.groupId > 0) return true;
        return false;
    }

    public static String buildProfileUrl() {
        String url = "r=49&pid=" + localPlayer.typeId;
        return url;
    }

    /**
     * Calling this also records the category in Platform.rankTier as a side effect.
     */
    public static String buildCategoryUrl(byte cid) {
        Platform.rankTier = cid;
        String url = "r=51&type=" + cid + "&pid=" + localPlayer.typeId;
        return url;
    }

    public static String buildStatusUrl2() {
        String url = "r=52&pid=" + localPlayer.typeId;
        return url;
    }

    // Each entry is {id as text, name}.
    public static int parseIdNameList(byte[] b, Vector target) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short code;
            if ((code = dis.readShort()) < 0) {
                Strings.errorMessage = dis.readUTF();
                return code;
            }
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String[] pair = new String[2];
                pair[0] = dis.readInt() + "";
                pair[1] = dis.readUTF();
                target.addElement(pair);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Adds exactly one record on success. A negative status code is returned after its message is
     * stored.
     */
    public static int parseDetailRecord(byte[] b, Vector target) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short code;
            if ((code = dis.readShort()) < 0) {
                Strings.errorMessage = dis.readUTF();
                return code;
            }
            DetailRecord rec = new DetailRecord();
            rec.recordType = dis.readShort();
            rec.category = dis.readByte();
            rec.state = dis.readByte();
            rec.ownerId = dis.readInt();
            rec.targetId = dis.readInt();
            rec.label = dis.readUTF();
            rec.amount = dis.readInt();
            rec.price = dis.readInt();
            rec.minValue = dis.readInt();
            rec.maxValue = dis.readInt();
            rec.extraValue = dis.readInt();
            target.addElement(rec);
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int pageCount = -1;
    public static int totalCount = -1;

    // Adds the page number, the total count and the records, ten records to a page.
    public static int parseRecordPage(byte[] b, Vector target) {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short code;
            if ((code = dis.readShort()) < 0) {
                Strings.errorMessage = dis.readUTF();
                return code;
            }
            int page = dis.readInt();
            // A non-negative status code also gives the number of records that follow. The page
            // count is the total divided by ten, rounded up: 25 gives 3, 20 gives 2 and 0 gives 0.
            pageCount = (totalCount = dis.readInt()) / 10 + 1;
            if (totalCount % 10 == 0) {
                pageCount--;
            }
            Vector records = new Vector();
            for (int i = 0; i < code; i++) {
                int listingId = dis.readInt();
                Attribute record;
                if ((record = readRecord(dis)) != null) {
                    record.listingId = listingId;
                    records.addElement(record);
                }
            }
            // Callers read the page, the total and the record vector back in this order.
            target.addElement(new Integer(page));
            target.addElement(new Integer(totalCount));
            target.addElement(records);
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte areaState;
    public static int areaOwnerId;
    public static short areaLevel;
    public static boolean areaOpen = false;
    public static byte areaUpperRate = 75;
    public static byte areaLowerRate = 70;

    /**
     * Only a positive owner id counts as an owner.
     */
    public static boolean hasAreaOwner() {
        if (areaOwnerId > 0) return true;
        return false;
    }

    public static boolean isAreaOwner() {
        if (areaOwnerId == localPlayer.typeId) return true;
        return false;
    }

    private static void readAreaData(DataInputStream in) throws IOException {
        // A state of zero or below ends the read here, and all area fields keep their previous
        // values.
        byte state;
        if ((state = in.readByte()) <= 0) return;
        areaState = state;
        areaOwnerId = in.readInt();
        in.readUTF();
        areaLevel = in.readShort();
        areaOpen = in.readByte() == 1;
        areaUpperRate = in.readByte();
        areaLowerRate = in.readByte();
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            byte tileType = in.readByte();
            byte tileState = in.readByte();
            byte markedFlag = in.readByte();
            byte col = in.readByte();
            byte row = in.readByte();
            byte walkableFlag = in.readByte();
            // The loop index becomes the tile index. Only a flag byte of exactly 1 counts as true.
            TileData tile = new TileData(tileType, tileState, (byte) i, col, row, walkableFlag == 1, markedFlag == 1,
                    (byte) 0);
            MapCell cell;
            // An existing cell at the same column and row gets the new tile and is refreshed.
            // Otherwise the tile is added as a new cell.
            if ((cell = activeZone.findCell((int) col, (int) row)) == null) {
                activeZone.addTile(tile);
            } else {
                cell.tile = tile;
                cell.refresh();
            }
        }
        // Spawns an actor for each active item in slots 20..49 next to a random actor of type 1..4.
        MapActor[] actors;
        if (activeZone != null && (actors = activeZone.entities) != null && localPlayer.inventory != null) {
            Vector candidates = new Vector();
            for (int i = 0; i < actors.length; i++) {
                Actor actor;
                if ((actor = actors[i]) != null && actor.typeId >= 1 && actor.typeId <= 4) {
                    candidates.addElement(actor);
                }
            }
            if (candidates.size() > 0) {
                int spawned = 0;
                Vector added = new Vector();
                for (short slot = 20; slot <= 49; slot++) {
                    Attribute item;
                    Actor source;
                    if ((item = localPlayer.inventory.getItem(slot)) != null && item.isActive()
                            && (source = (MapActor) candidates.elementAt(Strings.randomBetween(0, candidates.size() - 1))) != null) {
                        // Ids run -99, -98 and so on, one per active item in slot order. The
                        // counter advances even when the id already exists, so an item keeps its
                        // id across calls and is not spawned twice.
                        int newId = spawned - 99;
                        spawned++;
                        if (activeZone.findEntityByTypeId(newId) == null) {
                            MapActor spawn;
                            ((Actor) (spawn = new MapActor())).activeState = 1;
                            spawn.typeId = newId;
                            spawn.mapX = source.mapX;
                            spawn.mapY = source.mapY;
                            spawn.bitsA = -1;
                            spawn.behavior = 1;
                            spawn.stepSize = 5;
                            spawn.stepDelay = 5;
                            spawn.look = ActorLook.create(item.sublevel, item.bonusA, false);
                            spawn.initSprite();
                            added.addElement(spawn);
                            registerEntity(spawn);
                        }
                    }
                }
                // Existing entities keep their positions, and the new ones are appended after
                // them.
                MapActor[] merged = new MapActor[actors.length + added.size()];
                for (int i = 0; i < actors.length; i++) {
                    merged[i] = actors[i];
                }
                for (int i = 0; i < added.size(); i++) {
                    MapActor spawn;
                    if ((spawn = (MapActor) added.elementAt(i)) != null) {
                        merged[actors.length + i] = spawn;
                    }
                }
                activeZone.entities = merged;
            }
        }
    }

    /**
     * Each character carries four equipment slots in order, and each slot holds a short id, a
     * level byte and a count byte.
     */
    private static Vector readCharacterList(DataInputStream in) throws IOException {
        byte count;
        if ((count = in.readByte()) == 0) return new Vector();
        Vector list = new Vector();
        for (int i = 0; i < count; i++) {
            PlayerCharacter pc = new PlayerCharacter();
            pc.slotItemIds = new int[4];
            pc.slotItemLevels = new byte[4];
            pc.slotItemCounts = new byte[4];
            pc.typeId = in.readShort();
            pc.title = in.readUTF();
            int bitsA = in.readInt();
            int bitsB = in.readInt();
            pc.bitsA = bitsA;
            pc.bitsB = bitsB;
            pc.setLinkType(in.readByte());
            ((Actor) pc).lookType = in.readByte();
            ((Actor) pc).lookColor = in.readByte();
            ((Actor) pc).level = in.readByte();
            ((Actor) pc).activeState = 1;
            pc.rankIndex = in.readByte();
            pc.experience = in.readInt();
            pc.currentHealth = in.readShort();
            pc.currentMana = in.readShort();
            pc.weaponType = in.readByte();
            pc.maxHealth = in.readShort();
            pc.maxMana = in.readShort();
            pc.strengthBase = in.readShort();
            pc.agilityBase = in.readShort();
            pc.vitalityBase = in.readShort();
            pc.wisdomBase = in.readShort();
            pc.energyBase = in.readShort();
            pc.luckBase = in.readShort();
            pc.attackBonus = in.readShort();
            pc.defenseBonus = in.readShort();
            pc.speedBase = in.readShort();
            pc.hitRate = in.readShort();
            pc.dodgeRate = in.readShort();
            pc.critRate = in.readShort();
            pc.blockRate = in.readShort();
            pc.slotItemIds[0] = in.readShort();
            pc.slotItemLevels[0] = in.readByte();
            pc.slotItemCounts[0] = in.readByte();
            pc.slotItemIds[1] = in.readShort();
            pc.slotItemLevels[1] = in.readByte();
            pc.slotItemCounts[1] = in.readByte();
            pc.slotItemIds[2] = in.readShort();
            pc.slotItemLevels[2] = in.readByte();
            pc.slotItemCounts[2] = in.readByte();
            pc.slotItemIds[3] = in.readShort();
            pc.slotItemLevels[3] = in.readByte();
            pc.slotItemCounts[3] = in.readByte();
            pc.rankTitle = in.readByte();
            pc.honorRank = in.readByte();
            pc.avatarId = in.readShort();
            list.addElement(pc);
        }
        return list;
    }

}
