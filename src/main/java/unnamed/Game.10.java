package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

// Game - main game logic, protocol handling, networking
public final class Game
{
  public static int state;
  public static DataRecord[] records = null;
  public static byte mode = 0;
  public static int bufferSize = 2048;
  public static byte subMode = 0;
  public static byte flagByte = 0;
  private static int[] levelSizes = {256, 1048576, 100697600, 262144, 524288};
  public static Hero localPlayer = null;
  public static Hashtable unitsById = new Hashtable();
  private static int[] blockIds = null;
  private static short[][] tileTable = null;
  private static byte[][] blockData = null;
  private static Hashtable actorsById2 = new Hashtable();
  public static Vector pendingList = null;
  public static boolean loaded = false;
  public static Hashtable cache = new Hashtable();
  private static Hashtable cache2 = new Hashtable();
  public static Vector entries = null;
  public static Vector itemList2 = new Vector();
  public static int counter;
  public static short sceneId;
  public static int frameCount = 0;
  public static TileMap activeZone;
  public static int playerId = 0;
  public static int selectedIndex = -1;
  public static int retryCount = 0;
  public static boolean paused;
  public static int sessionValue;
  public static boolean debugMode = false;
  public static String notice = "";
  public static short targetId = -1;
  public static String title = "";
  public static String serverName = "";
  private static int sessionId = 0;
  public static int mapId = -1;
  public static Connection connection = new Connection();
  public static String lastUrl2 = "";
  static String pendingMessage = "";
  private static Random random = new Random();
  private static byte[] lastRequest2 = null;
  private static String encodedPayload = null;
  public static long lastLoginTime = 0L;
  public static int buffFlags = 0;
  public static int timeSlot = 0;
  public static int currentFlag;
  public static long lastSyncTime = 0L;
  public static int[] flagValues = null;

  /**
   * Returns -3 for a null or empty list, otherwise 0.
   */
  private static int mergeUnits(Unit[] list)
  {
    if(list == null)
      return -3;

    if(list.length == 0)
      return -3;

    Hashtable table = new Hashtable();

    for(int i = 0; i < list.length; i++)
    {
      Unit actor = list[i];

      if(actor == null)
        continue;

      boolean isLocal = localPlayer != null && localPlayer.typeId == actor.typeId;

      // Reuse an already known unit with the same id
      Unit existing = lookupUnit(actor.typeId);

      // A known unit keeps its identity: it takes the new data and replaces the entry in the list,
      // so callers holding the old object stay valid.
      if(existing != null)
      {
        existing.copyFrom(actor);

        // The local player's partner is never replaced here.
        if(!isLocal)
        {
          Sprite sprite;

          // The existing partner sprite is reused when both partners have the same tileCoastLand,
          // so the sprite is not rebuilt.
          if(existing.partner != null && actor.partner != null &&
             (sprite = existing.partner.sprite) != null &&
             existing.partner.tileCoastLand == actor.partner.tileCoastLand)
          {
            actor.partner.sprite = sprite;
            actor.refreshAppearance();
            actor.partner.setFacing(((Unit)actor.partner).facing);
          }

          existing.partner = actor.partner;
        }

        actor = existing;
        list[i] = actor;
      }

      // Links are cleared here and rebuilt by linkEntityParents once the new table is in place.
      actor.parent = null;
      actor.target = null;
      table.put(new Integer(actor.typeId), actor);
    }

    Enumeration en = getEntityEnumeration();

    while(en.hasMoreElements())
    {
      Unit actor = (Unit)en.nextElement();

      // Entities with typeId below 10000 are added after the list, so they override list entries
      // with the same id.
      if(actor != null && actor.typeId < 10000)
        table.put(new Integer(actor.typeId), actor);
    }

    // The table is built completely and then swapped in, so unitsById is never seen half filled.
    unitsById = table;

    if(localPlayer != null)
    {
      if(localPlayer.sprite == null)
        localPlayer.loadSprite();

      if(GameRenderer.flagImage == null)
        GameRenderer.flagImage = Sprite.copy(localPlayer.sprite);

      if(localPlayer.hasPartner())
      {
        localPlayer.refreshAppearance();

        if(((Unit)localPlayer).partner.sprite == null)
          ((Unit)localPlayer).partner.sprite = ((Unit)localPlayer).partner.buildSprite(false);

        ((Unit)localPlayer).partner.setFacing(((Unit)((Unit)localPlayer).partner).facing);
      }
    }

    // Request missing sprites
    for(int i = 0; i < list.length; i++)
    {
      Unit actor = list[i];

      if(actor == null)
        continue;

      if(actor.sprite == null)
        Notifier.post(16, actor);

      if(actor.hasPartner() && actor.partner.sprite == null)
        Notifier.post(64, actor);
    }

    linkEntityParents();

    return 0;
  }

  private static int applyItemTimers(int[][] rows)
  {
    if(rows == null)
      return -3;

    if(localPlayer == null)
      return -3;

    if(localPlayer.attributes == null)
      return -3;

    for(int i = 0; i < rows.length; i++)
    {
      int[] row = rows[i];

      // Rows need at least five values: item type, duration and the x, y, z values; shorter rows
      // are skipped.
      if(row == null || row.length < 5)
        continue;

      short itemType = (short)row[0];
      Equipment item = localPlayer.attributes.getItem(itemType);

      if(item == null)
        continue;

      item.pending = true;
      item.pendingDuration = (short)row[1];
      item.pendingX = row[2];
      item.pendingY = row[3];
      item.pendingZ = row[4];
    }

    return 0;
  }

  public static int sendRequest(String url)
  {
    lastUrl2 = url;
    if(url == null)
      return -3;

    // The session id is appended before encoding, so it travels inside the encoded payload rather
    // than as a visible parameter.
    url = url + "&s=" + sessionId;

    if(random == null)
      random = new Random();

    lastRequest2 = url.getBytes();

    // nextInt() % 10 lies in -9..9, so abs gives 0..9 and tmp 1..10; e.g. -37 gives -7, then 7,
    // then tmp 8.
    byte tmp = (byte)(1 + Math.abs(random.nextInt() % 10));

    if(tmp < 1 || tmp > 10)
      tmp = 1;

    encodedPayload = CustomBase64.encode(tmp, lastRequest2);
    encodedPayload = "cv=" + tmp + "&es=" + encodedPayload;

    if(url.startsWith("local://"))
    {
      connection.enqueue(url);
      return 0;
    }

    connection.enqueue(Clock.serverUrl + encodedPayload);

    return 0;
  }

  public static boolean isConnected2()
  {
    return connection.hasPending();
  }

  public static byte[] getResponseBytes()
  {
    return connection.takeResult();
  }

  /**
   * Returns 0 when skipped because a request is pending or throttled, 1 when sent, or the negative
   * sendRequest result.
   */
  public static int requestUpdate()
  {
    // If a request has already been sent and response not received, return success
    if(connection.hasPending())
      return 0;

    // Wait until the next allowed request time
    if(Strings.language == 1 && Effect.queue.isEmpty())
      if(System.currentTimeMillis() < Clock.lastActionTime)
        return 0;

    if(Strings.language != 1)
      if(System.currentTimeMillis() < Clock.lastActionTime)
        return 0;

    // Default 10 s; 30 s when the login is over 180 s old, there is no local player or it is in
    // phase 3; otherwise 5 s if flag 0x20000 is present and 20 s if 0x80000, with 0x20000 checked
    // first.
    long delay = 10 * 1000;

    if((System.currentTimeMillis() - lastLoginTime) > 180 * 1000)
      delay = 30 * 1000;
    else if(localPlayer == null)
      delay = 30 * 1000;
    else if(localPlayer.phase == 3)
      delay = 30 * 1000;
    else
    {
      // Adjust delay with fast/slow status effects
      Unit leader = null;

      if((leader = localPlayer.parent) != null)
      {
        if(leader.hasFlag(0x20000))
          delay = 5 * 1000;
        else if(leader.hasFlag(0x80000))
          delay = 20 * 1000;
      }
      else
      {
        if(hasUnitAt(0x20000))
          delay = 5 * 1000;
        else if(hasUnitAt(0x80000))
          delay = 20 * 1000;
      }
    }

    // The next allowed time is set before sending, so a failed send still throttles the next
    // attempt.
    Clock.lastActionTime = System.currentTimeMillis() + delay;

    int id = 12;
    String msg = encodeMessage(pendingMessage);
    // The chat text is cleared before the send result is known, so it is lost if sendRequest
    // fails.
    pendingMessage = "";
    boolean merge = true;
    String data = Effect.describe(merge);
    int savedTime = timeSlot;

    StringBuffer url = new StringBuffer();
    url.append("r=" + id);
    url.append("&pid=" + playerId);
    url.append("&map=" + mapId);
    url.append("&d=" + data);
    url.append("&t=" + savedTime);
    url.append("&msg=" + msg);
    url.append("&b=" + getCacheFlags());

    int r;
    String temp = null;
    temp = url.toString();
    if((r = sendRequest(temp)) < 0)
      return r;

    // Queued effects are cleared only after a successful send; on failure they stay for the next
    // update.
    Effect.queue.removeAllElements();

    return 1;
  }

  private static void appendEventSummary(StringBuffer buff, int dayReward, int perfectBonus,
                                          int npcReward, Effect[] evList)
  {
    if(dayReward > 0)
    {
      buff.append(Strings.label(11) + "：" + dayReward);
      buff.append("\n");

      if(dayReward <= 1)
      {
        buff.append(Colors.colorize("(" + Strings.text(1225) + ")",
                                16711680));
        buff.append("\n");
      }
    }

    if(perfectBonus > 0)
    {
      buff.append(Strings.text(782) + Strings.label(11) +
              "：" + perfectBonus);
      buff.append("\n");
    }

    // Show item operation results
    for(int i = 0; i < evList.length; i++)
    {
      Effect ev2 = evList[i];

      switch(ev2.group)
      {
      case 12:
        switch(ev2.code)
        {
        case 10:
          buff.append(Strings.text(376) + Strings.text(377) +
                  ev2.value + Strings.text(242));
          buff.append("\n");
          break;
        case 78:
          buff.append(Strings.text(378) + "：" +
                  ev2.value);
          buff.append("\n");
          break;
        case 79:
          buff.append(Strings.text(379) + "：" +
                  ev2.value);
          buff.append("\n");
          break;
        case 17:
          if(ev2.value > 0)
          {
            buff.append(Strings.text(399) + "：" + ev2.value);
            buff.append("\n");
          }
        }
        break;

      case 19:
        switch(ev2.code)
        {
        case 7:
        case 6:
        case 5:
        case 4:
        case 8:
        case 9:
          buff.append(Strings.text(782) +
                  Strings.formatStat(ev2.code, ev2.param));
          buff.append("\n");
          break;
        case 78:
          buff.append(Strings.text(782) + Strings.text(378)+"："+
                  ev2.param);
          buff.append("\n");
          break;
        case 10:
          buff.append(Strings.text(782) + Strings.text(377) + ev2.param +
                  Strings.text(242));
          buff.append("\n");
          break;
        }

        break;

      case 14:
        if(ev2.code == 1)
        {
          if(ev2.count > 0)
          {
            int itemId = ev2.value;
            Equipment item = Game.getItemDef(itemId);

            buff.append(item.name);

            // Unlike code 9, the count is appended even when it is 1.
            if(ev2.count > 0)
            {
              buff.append("x");
              buff.append(ev2.count);
            }
            buff.append("\n");
          }
        }
        else if(ev2.code == 9)
        {
          if(ev2.count > 0)
          {
            int itemId = ev2.value;
            Equipment item = Game.getItemDef(itemId);

            buff.append(Strings.text(334) + ":" + item.name);

            if(ev2.count > 1)
            {
              buff.append("x");
              buff.append(ev2.count);
            }
            buff.append("\n");
          }

          if(ev2.count < 0)
          {
            short itemType = (short)ev2.target;
            Equipment item = localPlayer.attributes.getItem(itemType);

            if(item != null)
            {
              buff.append(item.name+" "+Strings.text(1020));
              buff.append("\n");
            }
          }
        }
        break;

      case 18:
        if(ev2.code == 1)
        {
          byte target = ev2.target;
          byte extra = ev2.extra;

          if(target > 0)
          {
            buff.append(AttributeFormatter.formatEffect(target, extra));
            buff.append(" " + Strings.text(1019));
            buff.append("\n");
          }
        }
        break;
      }
    }

    if(npcReward > 0)
    {
      buff.append("佣兵消费：" + npcReward + Strings.text(399));
      buff.append("\n");
    }

    if(!"".equals(buff.toString()))
    {
      // Check if inventory is full
      int slot = localPlayer.attributes.findFreeSlot();
      if(slot < 0)
      {
        buff.append(Colors.colorize(Strings.text(1015), 16711680));
        buff.append("\n");
      }
    }
  }

  public static void sendStatus(boolean wait, byte mode)
  {
    sendEvent(wait, mode, null, null, (short)-1, (byte)-1, false);
  }

  public static void sendCommand(String cmd)
  {
    sendEvent(false, (byte)8, null, cmd, (short)-1, (byte)-1, false);
  }

  public static void sendEvent(boolean wait, byte mode, String msg,
                                String cmd, short infoId, byte status,
                                boolean info)
  {
    String url = null;

    // The command path ignores msg, infoId and status and leaves pending effects untouched.
    if(cmd != null)
    {
      url = buildSessionUrl(wait, mode);

      if(cmd != null)
        url = url + "&cmd=" + encodeMessage(cmd);

      sendRequest(url);

      return;
    }

    // Without a command, nothing is sent unless effects are pending; they are cleared after
    // sending whatever the result.
    if(Effect.pendingEffects == null || Effect.pendingEffects.isEmpty())
      return;

    url = buildSessionUrl(wait, mode);

    if(msg != null)
      url = url + "&msg=" + encodeMessage(msg);

    if(infoId > 0)
      url = url + "&teleport=" + infoId;
    if(status >= 0)
      url = url + "&type=" + status;

    sendRequest(url);

    Effect.pendingEffects.removeAllElements();
  }

  public static boolean forceLogout()
  {
    System.out.println("强制登出.....");

    debugMode = false;

    String url = "r=18&pid=" + playerId + "&d=" +
        Effect.describe(true) + "&t=" + timeSlot;
    sendRequest(url);

    // Wait for response up to 8 seconds
    boolean result;
    byte[] resp;
    // Polls every 100 ms for up to 8 s; local state below is cleared whether or not a reply
    // arrived.
    long endTime = System.currentTimeMillis() + 8000;

    while(true)
    {
      try
      {
        Thread.sleep(100);
      }
      catch(Exception ex)
      {
      }

      if(System.currentTimeMillis() > endTime)
      {
        result = false;

        break;
      }

      resp = connection.takeResult();
      if(resp != null)
      {
        if(resp.length < 3)
          continue;

        if(resp[0] != (byte)18)
          continue;

        // Reads the reply tag at byte 0 and a two-byte status after it; a reply shorter than 3
        // bytes or with another tag is taken off the connection and dropped.
        int error = ((int)resp[1] << 8 & (int)resp[2]);
        result = (error >= 0);
        break;
      }
    }

    // Cleanup
    Clock.clearInput();
    localPlayer = null;
    GameRenderer.flagImage = null;

    activeZone = null;

    resetCaches();

    pendingList = null;
    cache = new Hashtable();
    cache2 = new Hashtable();
    entries = null;
    itemList2 = new Vector();

    // 清空地图
    TileMap.variantCache = new Hashtable();
    TileMap.imageCache = new Hashtable();

    System.gc();

    // 清空角色对象
    GameRenderer.clearActorBuckets();
    Unit.primarySlots = new AttributeFormatter[28];
    ScriptNode.instance = null;
    Effect.reset();

    System.gc();

    return result;
  }

  private static void updateTime(int newTime)
  {
    // The effect list is cleared only when time advances, but timeSlot is overwritten even with an
    // older value.
    if(newTime > timeSlot)
      if(Effect.effectList != null)
        Effect.effectList.removeAllElements();

    timeSlot = newTime;
  }

  public static void applyFlags(int bits)
  {
    // For each entry whose bits are all present in bits, the following entry becomes currentFlag
    // and is requested.
    for(int i = 0; i < levelSizes.length - 1; i++)
    {
      if((bits & levelSizes[i]) == levelSizes[i])
      {
        currentFlag = levelSizes[i + 1];

        String url = buildMapQuery(levelSizes[i + 1], null, false);

        if(currentFlag != 0)
          sendRequest(url);
        else
        {
          int s = levelSizes[i + 1];

          if((s & 0x80000) != 0)
          {
            Notifier.post(0x08, null);
          }

          if((s & 0x100000) != 0)
          {
            Notifier.post(0x02, null);
          }

          if((s & 0x40000) != 0 || (s & 0x400000) != 0)
          {
            Notifier.post(0x04, null);
          }

          buffFlags = s;
        }
      }
    }
  }

  private static int indexOfSlot(int slot_id)
  {
    if(blockIds == null)
      return -1;

    for(int i = 0; i < blockIds.length; i++)
      if(blockIds[i] == slot_id)
        return i;

    return -1;
  }

  public static Hero[] buildMonsters(int idx)
  {
    if(blockIds == null)
      return null;

    // idx is a block id; its position selects the matching rows of tileTable and blockData.
    int slot_id = indexOfSlot(idx);
    short[] team_ids = null;

    team_ids = tileTable == null ? null : (slot_id >= 0 &&
                                           slot_id < tileTable.length) ?
        tileTable[slot_id] : null;

    if(team_ids == null)
      return null;

    byte[] team_levels = null;

    team_levels = blockData == null ? null : (slot_id >= 0 && slot_id <
                                              blockData.length) ?
        blockData[slot_id] : null;

    if(team_levels == null)
      return null;

    short[] tmp = null;
    byte[] tmp2 = null;

    tmp = team_ids;

    if(tmp == null)
      return null;

    tmp2 = team_levels;

    if(tmp2 == null)
      return null;

    // The result length follows the id row, so the level row must be at least as long.
    Hero[] result = new Hero[tmp.length];

    for(int i = 0; i < tmp.length; i++)
    {
      // Fallback units get typeId 100 plus their position.
      int typeID = 100 + i;
      short team_id = tmp[i];
      Hero template = null;

      if(actorsById2 == null)
        template = null;
      else
        template = (Hero)actorsById2.get(new Integer(team_id));

      Hero actor1 = null;

      if(template == null)
        actor1 = null;
      else
      {
        // Create a new actor based on the template
        actor1 = new Hero();
        ((Unit)actor1).kind = 1;
        actor1.typeId = template.typeId;
        actor1.title = template.title;
        actor1.tileCoastLand = template.tileCoastLand;
        actor1.tileRoad = template.tileRoad;
        actor1.setLinkType(template.getLinkType());
        ((Unit)actor1).lift = ((Unit)template).lift;
        ((Unit)actor1).category = ((Unit)template).category;
        ((Unit)actor1).level = ((Unit)template).level;
        ((Unit)actor1).kind = ((Unit)template).kind;
        actor1.rankIndex = template.rankIndex;
        // Together with the two lines after the field copy, this leaves currentHealth and
        // flatAttackBonus both equal to the template's flatAttackBonus, and flatPowerBonus and
        // currentStamina both equal to its currentStamina.
        actor1.currentHealth = template.flatAttackBonus; // 此处不同
        actor1.flatPowerBonus = template.currentStamina; // 此处不同
        actor1.levelG = template.levelG;
        actor1.weaponType = template.weaponType;
        actor1.attackBonus = template.attackBonus;
        actor1.defenseBonus = template.defenseBonus;
        actor1.speedBase = template.speedBase;
        actor1.luckBase = template.luckBase;
        actor1.agilityBase = template.agilityBase;
        actor1.healthMax = template.healthMax;
        actor1.manaMax = template.manaMax;
        actor1.staminaMax = template.staminaMax;
        actor1.wisdomBase = template.wisdomBase;
        actor1.strengthBase = template.strengthBase;
        actor1.vitalityBase = template.vitalityBase;
        actor1.charisma = template.charisma;
        actor1.hitRate = template.hitRate;
        actor1.dodgeRate = template.dodgeRate;
        actor1.critRate = template.critRate;
        actor1.slotItemIds = template.slotItemIds;
        actor1.slotItemLevels = template.slotItemLevels;
        actor1.slotItemCounts = template.slotItemCounts;
        actor1.hasMoved = template.hasMoved;
        actor1.isBoss = template.isBoss;
        actor1.flags = template.flags;
        // Equipment flags always start at zero, whatever the template holds.
        actor1.equipmentFlags = 0;
        // Initialize with templates HP and MP
        actor1.flatAttackBonus = actor1.currentHealth;
        actor1.currentStamina = actor1.flatPowerBonus;
      }

      if(actor1 == null)
      {
        // 如果找不到英雄历史怪物
        actor1 = new Hero();
        actor1.typeId = typeID;
        ((Unit)actor1).kind = 1;
        actor1.title = Strings.text(405);
        actor1.flatAttackBonus = 50;
        actor1.currentHealth = 50;
        actor1.flatPowerBonus = 50;
        actor1.currentStamina = 50;
        ((Unit)actor1).level = 1;
        actor1.weaponType = 1;
        actor1.healthBase = 50;
        actor1.manaBase = 100;
        actor1.staminaBase = 150;
      }

      actor1.tier2 = tmp2[i];
      result[i] = actor1;
    }

    return result;
  }

  public static String buildPidQuery()
  {
    // Requires localPlayer to be non-null.
    final String url = "r=" + 69 + "&pid=" + ((Unit)localPlayer).typeId;

    return url;
  }

  public static int parseBlockResponse(byte[] data, Vector parts,
                                       StringBuffer strState)
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bis);

    try
    {
      byte draw_type = dis.readByte();
      short state = dis.readShort();

      // A negative state is followed by an error text and is returned as is; otherwise a length
      // and that many bytes follow.
      if(state < 0)
      {
        String error_msg = dis.readUTF();
        strState.append(error_msg);
        return state;
      }

      int len = dis.readInt();

      // An out-of-range length, like any read error, returns 0 without adding a part, so callers
      // must check whether parts grew.
      if(len < 0 || len > dis.available())
        return 0;

      byte[] buf = new byte[len];
      Strings.readFully(dis, buf, 0, buf.length);
      parts.addElement(buf);
    }
    catch(Exception ex)
    {
    }

    return 0;
  }

  public static int parseItemResponse(byte[] data, StringBuffer strState)
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bis);

    try
    {
      byte direction = dis.readByte();
      short state = dis.readShort();
      // The message is read for every state; a negative state also stores it in Strings.loginName.
      String msg = dis.readUTF();

      strState.append(msg);

      if(state < 0)
      {
        Strings.loginName = msg;
        return state;
      }

      byte op_kind = dis.readByte();
      byte[] buff3 = new byte[12];
      Vector evList = new Vector();

      // A count of 12-byte effect records follows the operation kind.
      short len = dis.readShort();

      for(int k = 0; k < (int)len; k++)
      {
        // Ignore read errors
        try
        {
          // A failed read leaves buff3 holding the previous record, which is then decoded again.
          Strings.readFully(dis, buff3, 0, 12);
        }
        catch(Exception ex2)
        {
        }

        Effect ev = Effect.fromBytes(buff3);

        if(op_kind == 1)
        {
          byte ac = ev.code;
          byte type = ev.group;

          if(type == 14)
            if(ac == 9)
            {
              byte itemType = ev.target;

              ItemBag bag = Game.getSceneData();
              if(bag == null)
                continue;

              Equipment item = bag.getItem((short)itemType);
              if(item == null)
                continue;

              // state is non-negative here, since negative states returned earlier.
              item.pendingCount = (int)state;
            }
        }

        if(ev != null)
          evList.addElement(ev);
      }

      Effect.setList(evList);

      // Returns the operation kind, the negative state, or -1 on a read error; the effect list is
      // replaced only on success.
      return (int)op_kind;
    }
    catch(Exception ex)
    {
      return -1;
    }
  }
}
