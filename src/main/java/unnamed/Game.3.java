package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Game
{

    private static Hashtable cache2 = new Hashtable();
    public static int actionCount = 0;
    static String pendingMessage = "";
    private static int cacheStamp = 0;
    public static int timeSlot = 0;
    public static String loginName = "";
    public static String handshakeToken = "";
    public static boolean autoAttack = true;
    public static String infoText = "";
    public static boolean isLoggedIn = false;
    public static int lastRequestType = -1;
    public static boolean dirty = false;
    public static int playerId = 0;
    public static int selectionCount = 0;
    //地图 TileMap
    public static TileMap activeZone;
    public static int mapId = -1;

    public static String channelCode = "0";
    public static boolean isRunning = false;
    public static int renderTickCount = 0;
    public static Hero localPlayer = null;
    public static int sequence;
    public static int counter = 0;
    public static int counter2;
    public static int stepCount;
    public static byte flags2 = 0;
    private static Vector pendingQueue = null;

    private static String buildSessionUrl(boolean flag, byte byte0)
    {
        String s = DataCodec.encodeDevice(DataCodec.deviceData, true);
        return "r=15&pid=" + localPlayer.typeId + "&d=" + s + "&map=" + activeZone.levelId + "&t=" + timeSlot + "&up=" +
                flag + "&a=" + byte0 + "&b=" + getCacheFlags();
    }

    public static String buildDeviceUrl(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        byte abyte0[] = new byte[4];
        abyte0[0] = byte1;
        abyte0[1] = byte0;
        abyte0[2] = byte3;
        abyte0[3] = byte2;
        return "r=67&v=" + 72280 + "&lan=" + 0 + "&scc=" + infoText + "&hs=" + handshakeToken + "&cp=" + channelCode + "&rop=" + 10 + "&d=" + NetSession.encodeBytes(abyte0);
    }

    public static String buildUserInfoUrl()
    {
        String s = NetSession.encodeBytes(NetSession.toBytes(Clock.announcement, true));
        byte byte0 = (byte) Clock.mapTileIds[0];
        byte byte1 = (byte) Clock.mapTileIds[1];
        byte byte2 = (byte) Clock.mapTileIds[2];
        byte byte3 = (byte) Clock.mapTileIds[3];
        byte abyte0[] = new byte[4];
        abyte0[0] = byte1;
        abyte0[1] = byte0;
        abyte0[2] = byte3;
        abyte0[3] = byte2;
        return "r=63&uid=" + NetSession.userId + "&un=" + loginName + "&cn=" + s + "&cp=" + channelCode + "&d=" + NetSession.encodeBytes(abyte0);
    }

    public static String buildLoginUrl(int i, String s)
    {
        return "r=64&lan=" + 0 + "&pid=" + i + "&key=" + NetSession.sessionKey + "&un=" + loginName + "&pwd=" + s;
    }

    public static String buildChatUrl(int i, String s)     //生成请求，附带待发送的消息 pendingMessage
    {
        String s1 = "r=35&pid=" + playerId + "&tid=" + i + "&map=" + mapId + "&t=" + timeSlot + "&b=" + getCacheFlags();
        if(s != null)
            s1 = s1 + "&d=" + s;
        s1 = s1 + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
        return s1;
    }

    private static String encodeMessage(String s)   //将文字转换为 utf-8 字节, 处理后编码为字符串。
    {
        if(s.length() <= 0)
            return "";
        byte abyte0[] = null;
        try
        {
            abyte0 = s.getBytes("UTF-8");
        }
        catch(Exception exception)
        {
            return "";
        }
        return NetSession.encodeBytes(NetSession.packBytes(abyte0));
    }

    public static String buildBattleResultUrl( Battle battle)
    {
        String s = "r=36&bid=" + battle.battleId + "&pid=" + playerId + "&rnd=" + battle.seed + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
        return s;
    }

    public static String buildBattleUrl(Battle battle, Vector vector) {
        Vector vector1 = null;
        if(vector != null)
            vector1 = vector;
        String s = DataCodec.encodeString(vector1);
        String s1 = "r=30&bid=" + battle.battleId + "&pid=" + playerId + "&rnd=" + battle.seed + "&p=" + s + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
        return s1;
    }

    public static String buildBattleStartUrl( Battle battle, int i)
    {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("r=");
        stringbuffer.append(33);
        stringbuffer.append("&pid=");
        stringbuffer.append(playerId);
        boolean flag;
        if(!(flag = battle.battleType == 1)
                && autoAttack)
        {
            Vector vector;
            byte abyte0[] = DataCodec.packList(vector = battle.getParticipants());
            IntArrayCipher intarraycipher = new IntArrayCipher(("" + "0" + battle.seedBase + cacheStamp).getBytes());
            byte abyte1[];
            if(abyte0 == null)
                abyte1 = null;
            else
            {
                // 每 8 字节对应 2 个 int，首元素保存原始长度
                int ai[] = new int[((abyte0.length / 8 + (abyte0.length % 8 == 0 ? 0 : 1)) << 1) + 1];
                ai[0] = abyte0.length;
                IntArrayCipher.bytesToInts(abyte0, ai, 1);
                intarraycipher.encrypt(ai);
                abyte1 = IntArrayCipher.intsToBytes(ai, 0, ai.length << 2);
            }
            String s = NetSession.encodeBytes(abyte1);
            stringbuffer.append("&mgid=");
            stringbuffer.append(i);
            stringbuffer.append("&bs=");
            stringbuffer.append(battle == null ? 1 : battle.side);
            stringbuffer.append("&p=");
            stringbuffer.append(s);
            stringbuffer.append("&hp=");
            stringbuffer.append(battle.hp);
            stringbuffer.append("&mp=");
            stringbuffer.append(battle.mp);
            stringbuffer.append("&ehp=");
            stringbuffer.append(localPlayer.currentHealth);
            stringbuffer.append("&emp=");
            stringbuffer.append(localPlayer.currentStamina);
            stringbuffer.append("&seed=");
            stringbuffer.append(battle.seedBase);
        } else
        {
            stringbuffer.append("&bid=");
            stringbuffer.append(battle == null ? 0 : battle.battleId);
        }
        long l = System.currentTimeMillis();
        stringbuffer.append("&tm=");
        stringbuffer.append(l);
        return stringbuffer.toString();
    }

    public static String buildPurchaseUrl(int i, int j)
    {
        return "r=" + 87 + "&pid=" + localPlayer.typeId + "&rmb=" + j + "&type=" + i;
    }

    public static String buildSelectTeamUrl(int i)
    {
        return "r=41&pid=" + localPlayer.typeId + "&tid=" + i;
    }

    public static String buildRecordUrl(int i, int j, int k, String s)
    {
        String s1 = "r=84&pid=" + localPlayer.typeId + "&cid=" + localPlayer.tag + "&page=" + i + "&type=" + j + "&v=" + 72280 + "&lan=" + 0 + "&blg=" + k;
        if(s != null)
            s1 = s1 + "&name=" + NetSession.encodeBytes(NetSession.toBytes(s, true));
        return s1;
    }

    public static String buildStatusUrl()
    {
        return "r=59&v=" + 72280 + "&lan=" + 0 + "&scc=" + infoText + "&hs=" + handshakeToken;
    }

    public static String buildRankUrl(int i, int j, int k, int l)
    {
        return "r=85&page=" + j + "&cid=" + i + "&pid=" + playerId + "&rank=" + k + "&level=" + l + "&lan=" + 0;
    }

    public static String buildCardUrl(int i, int j)
    {
        return "r=83&type=" + i + "&cid=" + j + "&pid=" + playerId;
    }

    public static String buildRefreshUrl()
    {
        return "r=56&pid=" + playerId;
    }


    public static String buildPetUrl(int i, int j)
    {
        return "r=43&pid=" + playerId + "&petid=" + j + "&tid=" + i;
    }



    public static String buildActionUrl(byte byte0, int i)
    {
        return "r=22&pid=" + localPlayer.typeId + "&op=" + byte0 + "&id=" + i;
    }

    public static String buildMatchUrl(int i)
    {
        return "r=48&pid=" + playerId + "&match=" + i;
    }

    public static String buildQuitUrl2()
    {
        return "r=47&pid=" + playerId;
    }

    public static String buildTypedListUrl(byte byte0, int i)
    {
        return buildPageListUrl(byte0, -1, i);
    }

    public static String buildPageListUrl(byte byte0, int i, int j)
    {
        Clock.rankTier = byte0;
        return "r=50&type=" + byte0 + "&mapid=" + i + "&pid=" + playerId + "&page=" + j;
    }

    public static String buildSortedListUrl(int i, byte byte0, byte byte1, int j, byte rankType)
    {
        Clock.rankTier = rankType;
        return "r=45&pid=" + localPlayer.typeId + "&type=" + rankType + "&sort=" + i + "&page=" + byte0 + "&psize=" + 20 + "&f=" + j;
    }

    public static String buildTypeFourListUrl()
    {
        Clock.rankTier = 4;
        return "r=45&pid=" + playerId + "&type=" + 4;
    }

    public static String buildTypeOneListUrl()
    {
        Clock.rankTier = 1;
        return "r=45&pid=" + playerId + "&type=" + 1;
    }

    public static String buildSubUrl(int i)
    {
        Clock.rankTier = 2;
        return "r=46&pid=" + localPlayer.typeId + "&sid=" + i + "&type=" + 2;
    }

    public static String buildTypeOneSubUrl()
    {
        Clock.rankTier = 1;
        return "r=46&pid=" + playerId + "&type=" + 1;
    }

    public static int parseBattleInfo(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            byte byte0 = datainputstream.readByte();
            byte byte1 = datainputstream.readByte();
            byte byte3;
            if((byte3 = datainputstream.readByte()) < 0)
                byte3 = 0;
            ItemFormatter aitem[] = new ItemFormatter[byte3];
            for(int i = 0; i < byte3; i++)
                aitem[i] = readItemDef(datainputstream);

            vector.addElement(aitem);
            int ai[] = new int[6];
            ai[0] = datainputstream.readInt();
            ai[1] = datainputstream.readInt();
            ai[2] = datainputstream.readInt();
            ai[3] = datainputstream.readByte();
            ai[4] = datainputstream.readShort();
            ai[5] = datainputstream.readInt();
            vector.addElement(ai);
            vector.addElement(new Integer(byte0));
            vector.addElement(new Integer(byte1));
            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public static int parseFriendList(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            byte byte0 = datainputstream.readByte();
            for(int i = 0; i < byte0; i++)
            {
                Unit unit;
                (unit = new Hero()).typeId = datainputstream.readInt();
                unit.title = datainputstream.readUTF();
                unit.variant = datainputstream.readByte();
                unit.level = datainputstream.readByte();
                vector.addElement(unit);
            }

            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public static int parseUserList(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            readPlayerList(datainputstream, vector);
            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    private static Vector readPlayerList(DataInputStream datainputstream, Vector vector) throws IOException
    {
        byte byte0 = datainputstream.readByte();
        for(int n = 0; n < byte0; n++)
        {
            Hero hero;
            (hero = new Hero()).typeId = datainputstream.readInt();
            hero.pendingDamage = datainputstream.readInt();
            hero.kind = datainputstream.readByte();
            hero.title = datainputstream.readUTF();
            hero.category = datainputstream.readByte();
            hero.variant = datainputstream.readByte();
            hero.lift = datainputstream.readByte();
            hero.level = datainputstream.readByte();
            hero.bitsA = datainputstream.readInt();
            hero.bitsB = datainputstream.readInt();
            hero.packedStats = datainputstream.readInt();
            hero.setLinkType((byte) hero.getStat((byte) 2, false));
            hero.currentHealth = datainputstream.readInt();
            hero.currentStamina = datainputstream.readShort();
            hero.flatAttackBonus = datainputstream.readInt();
            hero.flatPowerBonus = datainputstream.readShort();
            hero.levelG = datainputstream.readInt();
            hero.weaponType = datainputstream.readByte();
            hero.attackBonus = datainputstream.readInt();
            hero.defenseBonus = datainputstream.readInt();
            hero.speedBase = datainputstream.readInt();
            hero.luckBase = datainputstream.readInt();
            hero.agilityBase = datainputstream.readInt();
            hero.healthBase = datainputstream.readInt();
            hero.manaBase = datainputstream.readInt();
            hero.staminaBase = datainputstream.readInt();
            hero.healthMax = datainputstream.readInt();
            hero.manaMax = datainputstream.readInt();
            hero.staminaMax = datainputstream.readInt();
            hero.wisdomBase = datainputstream.readShort();
            hero.strengthBase = datainputstream.readShort();
            hero.vitalityBase = datainputstream.readInt();
            hero.charisma = datainputstream.readInt();
            hero.hitRate = datainputstream.readInt();
            hero.dodgeRate = datainputstream.readInt();
            hero.critRate = datainputstream.readInt();
            hero.lastActionTime = datainputstream.readInt();
            hero.selectedTarget = datainputstream.readInt();
            hero.pendingAttacks = datainputstream.readInt();
            hero.pendingDefends = datainputstream.readInt();
            hero.pendingBlocks = datainputstream.readInt();
            hero.turnCount = datainputstream.readByte();
            hero.heroName = datainputstream.readUTF();
            datainputstream.readInt();
            byte byte3;
            if((byte3 = datainputstream.readByte()) < 0)
                byte3 = 0;
            ItemFormatter aitem[] = new ItemFormatter[byte3];
            for(int i = 0; i < byte3; i++)
                aitem[i] = readItemDef(datainputstream);
            byte byte4 = datainputstream.readByte();
            int ai[] = new int[byte4];
            for(int j = 0; j < ai.length; j++)
                ai[j] = datainputstream.readInt();
            hero.itemSlots = ai;

            hero.slots = aitem;
            vector.addElement(hero);
        }

        return vector;
    }

    public static int parseResultPair(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            short word1 = datainputstream.readShort();
            short word2 = datainputstream.readShort();
            vector.addElement(new Integer(word1));
            vector.addElement(new Integer(word2));
            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }


    public static int parseItemList2(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            datainputstream.readInt();
            for(int j = 0; j < word0; j++)
            {
                WeddingEntry weddingentry;
                (weddingentry = new WeddingEntry()).count = datainputstream.readInt();
                datainputstream.readInt();
                weddingentry.text = datainputstream.readUTF();
                datainputstream.readInt();
                weddingentry.note = datainputstream.readUTF();
                weddingentry.flag = datainputstream.readByte();
                weddingentry.kind = datainputstream.readByte();
                weddingentry.name = datainputstream.readUTF();
                vector.addElement(weddingentry);
            }
            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public static int parseRecordList(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            for(int i = 0; i < word0; i++)
            {
                PlaceRecord placerecord;
                (placerecord = new PlaceRecord()).code = datainputstream.readInt();
                placerecord.title = datainputstream.readUTF();
                placerecord.detail = datainputstream.readUTF();
                placerecord.type = datainputstream.readShort();
                vector.addElement(placerecord);
            }

            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public static int parseOptionList(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            byte byte0 = datainputstream.readByte();
            vector.addElement(new Integer(byte0));
            byte byte4;
            String as[] = new String[byte4 = datainputstream.readByte()];
            String as1[] = new String[byte4];
            int ai[] = new int[byte4];
            int ai1[] = new int[byte4];
            for(int i = 0; i < byte4; i++)
            {
                ai[i] = datainputstream.readInt();
                as[i] = datainputstream.readUTF();
                ai1[i] = datainputstream.readInt();
                as1[i] = datainputstream.readUTF();
            }

            vector.addElement(ai);
            vector.addElement(as);
            vector.addElement(ai1);
            vector.addElement(as1);
            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }


    public static int parsePetList(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            byte byte0 = datainputstream.readByte();
            for(int i = 0; i < byte0; i++)
            {
                PlayerData player_data;
                (player_data = new PlayerData()).coins = datainputstream.readInt();
                player_data.rank = datainputstream.readByte();
                player_data.nickname = datainputstream.readUTF();
                player_data.score = datainputstream.readShort();
                player_data.wins = datainputstream.readShort();
                player_data.exp = datainputstream.readInt();
                player_data.playerLevel = datainputstream.readInt();
                player_data.energy = datainputstream.readInt();
                datainputstream.readInt();
                player_data.signature = datainputstream.readUTF();
                player_data.avatarId = datainputstream.readShort();
                datainputstream.readInt();
                player_data.phone = datainputstream.readUTF();
                player_data.age = datainputstream.readShort();
                datainputstream.readInt();
                player_data.email = datainputstream.readUTF();
                player_data.zone = datainputstream.readShort();
                player_data.gender = datainputstream.readByte();
                player_data.guild = datainputstream.readUTF();
                player_data.points = datainputstream.readInt();
                vector.addElement(player_data);
            }

            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    public static String buildPetFightUrl(int i, int j, int k)
    {
        return "r=44&pid=" + playerId + "&pet1=" + i + "&pet2=" + j + "&type=" + k;
    }

    public static int parseStatBlock(byte abyte0[], Vector vector)
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            datainputstream.readByte();
            short word0;
            if((word0 = datainputstream.readShort()) < 0)
            {
                NetSession.errorMessage = datainputstream.readUTF();
                return word0;
            }
            int ai[] = new int[12];
            ai[0] = datainputstream.readByte();
            ai[1] = datainputstream.readShort();
            ai[2] = datainputstream.readShort();
            ai[3] = datainputstream.readShort();
            ai[4] = datainputstream.readShort();
            ai[5] = datainputstream.readShort();
            ai[6] = datainputstream.readShort();
            ai[7] = datainputstream.readInt();
            ai[8] = datainputstream.readInt();
            ai[9] = datainputstream.readInt();
            ai[10] = datainputstream.readByte();
            ai[11] = datainputstream.readByte();
            vector.addElement(ai);
            return 0;
        }
        catch(Exception exception)
        {
            return 0;
        }
    }


}
