package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class Game {

    public static int counter = 0;
    public static MailInfo[] dayRewards = null;
	private static Vector pendingQueue = null;
    public static byte lastAction = 0;
	public static int bufferSize = 4096;
    public static int bufferSize2 = 2048;
    public static byte mode = 0;
    public static byte flags = 0;
    public static byte flags2 = 0;
    private static int[] levelSizes = new int[]{256, 1048576, 100697600, 262144, 524288};
    /** 本地玩家 */
    public static Hero localPlayer = null;
    public static Hashtable actorsById = new Hashtable();
    private static int[] blockIds = null;
    private static byte[] blockTypes = null;
    private static short[][] tileTable = null;
    private static byte[][] blockData = null;
    private static Hashtable actorsById2 = new Hashtable();
    public static Vector activeEntities = new Vector();
    /**
     * Limit on activeEntities enforced by addActiveEntity.
     */
    private static int MAX_ACTIVE = 4;
    public static Vector pendingList = null;
    public static boolean busy = false;
    public static int clientTick;
    public static Hashtable cache = new Hashtable();
    private static Hashtable cache2 = new Hashtable();
    public static Vector entries = null;
    public static Vector itemList2 = new Vector();
    private static byte lastType = 0;
    public static byte phase = 0;
    private static int lastRequest;
    public static int keepAliveCount;
    public static int counter2;
    public static short selectedItem;
    public static short bonusY;
    private static int lastRefresh;
    private static long expiryTime;
    public static int actionCount = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraZ = 0;
    //地图 TileMap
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
    public static int lastRequestType = -1;
    public static int selectedIndex = -1;
    public static int scrollOffset = 0;
    public static int playerId = 0;
    public static String lastMessage = "";
    public static int selectedIndex2 = -1;
    public static boolean dirty = false;
    public static boolean isLoaded = false;
    public static int[] highlightIds = null;
    public static Vector eventList;
    public static int bufferSize3 = 0;
    public static int listCount = 0;
    public static int retryCount = 0;
    public static boolean loggedIn;
    public static int sequence;
    public static int arenaLevel;
    public static boolean debugMode = false;
    public static String asNo = "";
    public static String channelCode = "0";
    public static String errorText = "";
    public static String infoText = "";
    public static String handshakeToken = "";
    public static String errorText2 = "";
    public static String serverAddress;
    public static boolean enabled = true;
    public static boolean fullscreen = false;
    public static boolean showChat = false;
    public static boolean dirty2 = false;
    public static boolean isLoggedIn = false;
    public static short hoveredSlot = -1;
    public static boolean paused = false;
    public static boolean isRunning = false;
    public static String loginName = "";
    public static String announcementText = "";
    public static byte difficulty = 1;
    public static String clanName = "";
    public static String chatText = "";
    public static String hintText = "";
    public static String tooltipText = "";
    public static boolean autoSave = false;
    public static boolean autoRun = false;
    public static String clanName2 = "";
    public static String clanMotto = "";
    public static String clanOwner = "";
    /**
     * Starts at -1 and is set only by setFlow and clearStatus. handleKeyPress only reads it for
     * buildShopUrl and tryStartAction, and copies it into lastTargetId.
     */
    private static int flowCode = -1;
    private static int lastCol = -1;
    private static int currentId = -1;
    private static int lastTab = -1;
    public static boolean dirty3;
    public static boolean drawing = false;
    public static byte weatherType = 0;
    /**
     * Selects the script in handleKeyPress. Only 1 to 16 have scripts; any other value, 0
     * included, makes handleKeyPress return false without touching depth.
     */
    public static int activeType = 0;
    /**
     * Position within the current script. Every script begins at step 1. A value with no matching
     * case, such as 0 or one past the last step, falls to default and the call returns true with
     * nothing done.
     */
    public static byte depth = 0;
    public static TextBox activeDialog = null;
    public static String expectedName;
    public static String actualName;
    public static Hashtable commandMap;
    private static int cacheStamp;
    public static String lastUrl = null;
    public static int counter3 = 0;
    public static int currentAreaId = -1;
    public static byte deathTimer = -99;
    public static Hero lastUnit = null;
    public static Hero otherUnit = null;
    public static AttributeFormatter[] inventoryItems = null;
    public static Config config = null;
    public static int selectionCount = 0;
    public static Hashtable itemModels = new Hashtable();
    public static Hashtable itemModelParts = new Hashtable();
    public static Hashtable handlerTable = new Hashtable();
	/**
	 * Byte budget for the model tables, tested only in collectLoadableIds, so the tables can
	 * exceed it until the next call there.
	 */
	private static int CACHE_LIMIT = 15000;
    /**
     * Reset to 0 and recounted from the kept arrays when collectLoadableIds rebuilds the tables.
     */
    private static int cacheBytes = 0;
    public static int mapId = -1;
    public static Hashtable npcDefs = new Hashtable();
    public static ResourceLoader connection = new ResourceLoader();
    public static String lastUrl2 = "";
    public static int keyCode = 0;
    public static Vector placeEntries;
    static String pendingMessage = "";
    public static int countA = 0;
    public static Vector effectList;
    public static int indexB = -1;
    public static int lastVarbit = -1;
    public static int countD = 0;

    public static byte groupCount;
    public static int carryWeight;
    public static short groupFlags;
    public static boolean isEnabled = false;
    public static byte defaultMinLevel = 75;
    public static byte defaultMaxLevel = 70;
    public static boolean crossHair = false;
    public static Vector chatLines;
    public static int detailChecksum = -1;
    public static Vector shopItems;
    public static Vector clanMessages;
    public static boolean loadFailed = false;
    private static boolean changed = false;
    public static int lastMenuIndex = -1;
    public static boolean hasMoreData = false;
    public static boolean autoAttack = true;
    public static int heightH = -1;
    public static int lastFlagY = -1;
    public static int lastFlagZ = -1;
    public static Account currentAccount;
    private static Random random = new Random();
    private static byte[] lastRequest2 = null;
    private static String encodedPayload = null;
    public static long lastLoginTime;

    public static int buffFlags;
    public static int timeSlot;
    public static int currentFlag;
    public static long lastActionTime = 0L;
    public static String[] messages = null;
    public static int[] codeTable = null;
    public static Hero[] enemies;
    public static String playerName = "";
    public static String playerTitle = "";
    public static boolean hasBank = false;
    public static boolean hasShop = false;
    public static boolean hasSpecialC = false;
    public static boolean hasDuel = false;
    private static TutorialPointer itemList;

    // State used only by other classes; the code never sets most of it (warnFlag,
    // hasSpecialReward and pendingItems are set by their callers), so it keeps these values.
    // ItemGrid mode 4: the member count (rows) and the number of unlocked cells.
    public static int partySize = 0;
    public static int unlockedCount = 0;
    // ScriptNode: event 31 schedules event 27 only when finishedFlag is set (by the loop, while no
    // fight is on: Clock.tick); warnFlag is set when a stat gift overflows the cap.
    public static boolean finishedFlag = false;
    public static boolean warnFlag = false;
    // Mission.init: set when a mission lists reward id 21.
    public static boolean hasSpecialReward = false;
    // Mission talk checks: the automatic modes.
    public static boolean autoMode = false;
    public static boolean autoFighting = false;
    // GameRenderer: fight state, map mode (1 widens and 3 hides the kind-2 actors), the notice
    // icon and the challenge result banner.
    public static boolean inFight = false;
    public static int mapMode = 0;
    public static boolean noticePending = false;
    public static boolean challengeMode = false;
    // BattleScene: scripted playback walks stepCounts, queueStep effects per queueIndex entry.
    public static boolean isScripted = false;
    public static int queueIndex = 0;
    public static int queueStep = 0;
    public static int[] stepCounts = null;
    // Battle effect sprites are created only while effectsMode is 0 (BattleScene, Action); battle
    // log lines are dropped while logLevel is 0.
    public static int effectsMode = 0;
    public static int logLevel = 0;
    // TileMap minimap: with specialMode set, NPC 9010 shows icon 0.
    public static boolean specialMode = false;
    // Cleared when ChoiceList kinds 31, 51 and 81 close (pendingItems also by ShopScreen).
    public static Object cachedTiles = null;
    public static Object pendingData = null;
    public static Vector pendingItems = null;
    // Cleared with shopItems when ShopScreen kind 11 closes.
    public static ShopScreen shopScreen = null;
    // PetPanel kind 38 summary: the labels of the three rows.
    public static String slotName1 = "";
    public static String slotName2 = "";
    public static String slotName3 = "";

	/**
	 * With bufferSize2 at 2048 this gives 0x900 (2304).
	 */
	public static int getCacheFlags() {
        return 0x100 | bufferSize2;
    }

    /**
     * With the defaults this is 0x9BE (2494); the bits of 0xBE do not overlap those of 0x900.
     */
    public static int getDefaultFlags() {
        return 0xBE | getCacheFlags();
    }

	/**
	 * True for values from 134217728 (2^27) upward; every negative value gives false.
	 */
	public static boolean isHighFlagSet(int flag) {
        return flag >= 134217728;
    }

    /**
     * True when any bit of flag is set in the client settings mask Strings.settings, tested as
     * tryStartAction tests its bit 2. Nothing in the code fills the mask, so every flag reads clear.
     */
    public static boolean hasFlag(int flag) {
        return (Strings.settings & flag) != 0;
    }

    // MessageOverlay's name for hasFlag.
    public static boolean isFlagSet(int flag) {
        return hasFlag(flag);
    }

    // Nothing in the code sets the states these report, so each answers false: script conditions
    // 110 and 111 (ScriptNode), the automatic talk and walk modes and a finished automatic task
    // (Mission), hidden partners (GameRenderer) and a replayed battle (BattleScene).
    public static boolean canRest() {
        return false;
    }

    public static boolean canSave() {
        return false;
    }

    public static boolean isAutoTalking() {
        return false;
    }

    public static boolean isAutoWalking() {
        return false;
    }

    public static boolean isAutoTaskDone() {
        return false;
    }

    public static boolean partnersHidden() {
        return false;
    }

    public static boolean isReplay() {
        return false;
    }
	
    /**
     * búsqueda por typeId en el caché de actores activos.
     */
    public static Unit findEntity(int typeId) {
        // Linear scan that returns the first match. Every element is cast to Hero, so only
        // Hero instances may be placed in activeEntities.
        int i = 0;
        while (i < activeEntities.size()) {
            Hero ch = (Hero) activeEntities.elementAt(i);
            if (ch != null && ch.typeId == typeId) {
                return ch;
            }
            i++;
        }
        return null;
    }

    /**
     * agrega un actor al caché de actores activos.
     */
    public static void addActiveEntity(Hero actor) {
        if (actor == null) {
            return;
        }
        // The list holds at most one actor per typeId and at most MAX_ACTIVE actors. Once it is
        // full, further actors are dropped without evicting any.
        if (findEntity(actor.typeId) != null) {
            return; // ya está en el caché
        }
        if (activeEntities.size() >= MAX_ACTIVE) {
            return; // caché lleno
        }
        activeEntities.addElement(actor);
    }

    /**
     * remueve un actor del caché de actores activos.
     */
    public static void removeEntityById(int typeId) {
        if (activeEntities == null) {
            return;
        }
        // addActiveEntity admits one entry per typeId, so a single match is expected here.
        int i = 0;
        while (i < activeEntities.size()) {
            Hero actor = (Hero) activeEntities.elementAt(i);
            if (actor != null && actor.typeId == typeId) {
                activeEntities.removeElementAt(i);
            }
            i++;
        }
    }

    /**
     * remueve un actor del caché de actores activos.
     */
    public static void removeActiveEntity(Hero actor) {
        if (activeEntities == null) {
            return;
        }
        // Matches by typeId, not identity; actor must be non-null whenever the list is non-empty.
        int i = 0;
        while (i < activeEntities.size()) {
            Hero c = (Hero) activeEntities.elementAt(i);
            if (c != null && c.typeId == actor.typeId) {
                activeEntities.removeElementAt(i);
            }
            i++;
        }
    }

    /**
     * minutos que faltan hasta expiryTime.
     *
     * @return 0 si ya venció, 1 si queda menos de un minuto, si no los minutos enteros restantes
     */
    public static int getRemainingTicks() {
        long currentTime = System.currentTimeMillis();
        long remaining = expiryTime - currentTime;
        if (remaining <= 0) {
            return 0;
        }
        // Rounds down, except that any positive remainder under a minute reports 1, so 0 means
        // expired. For example, 150000 ms left gives 2 and 30000 ms gives 1.
        if (remaining < 60000) {
            return 1;
        }
        return (int) (remaining / 60000);
    }

    /**
     * True while the update block 8388608 carried a positive id (lastRequest): GameRenderer then
     * draws the two team meters (keepAliveCount/counter2 are the teams, selectedItem/bonusY their
     * progress) around getRemainingTicks.
     */
    public static boolean isInBattle() {
        return lastRequest > 0;
    }

    private static void resetCaches() {
        // cache2 is replaced rather than cleared; activeEntities, localPlayer and the model tables
        // are left as they are.
        actorsById.clear();
        actorsById2.clear();
        blockIds = null;
        tileTable = null;
        blockData = null;
        cache2 = new Hashtable();
    }

    public static Enumeration getEntityEnumeration() {
        // Recreates the map if it was set to null, so callers always get an enumeration.
        if (actorsById == null) {
            actorsById = new Hashtable();
        }
        return actorsById.elements();
    }

    public static Unit[] collectPlayers(Hashtable actors) {
        // Keeps actors with typeId 10000 or more, in Hashtable enumeration order; an empty table
        // gives an empty array.
        Vector players = new Vector();
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            Unit actor = (Unit) enumeration.nextElement();
            if (actor != null) {
                if (actor.typeId >= 10000) {
                    players.addElement(actor);
                }
            }
        }
        Unit[] result = new Unit[players.size()];
		players.copyInto(result);
        return result;
    }

	private static void registerEntity(Unit actor) {
        // Stores the actor under its typeId, replacing any earlier entry with that id. The actor
        // whose typeId equals playerId also becomes GameRenderer.playerActor, and becomes
        // localPlayer only when it is a Hero.
        if (actorsById == null) {
            actorsById = new Hashtable();
        }
        if (actor == null) {
            return;
        }
        if (actor.typeId == playerId) {
            if (actor instanceof Hero) {
                localPlayer = (Hero) actor;
            }
            GameRenderer.playerActor = actor;
        }
        actorsById.put(new Integer(actor.typeId), actor);
    }

    /**
     * remueve un actor del registro y avisa a Action de su baja.
     */
    public static void unregisterEntity(Unit ch) {
        // ch must be non-null. Action is told of the removal even when no entry with that id was
        // stored.
        actorsById.remove(new Integer(ch.typeId));
        MapAction.removeActor(ch.typeId);
    }

	public static Unit getEntity(int id) {
        // Here an id of 2^27 or more, whose low 28 bits equal the local player's typeId, is
        // searched with its full value in activeEntities, not in actorsById. For a player with
        // typeId 5, id 0x08000005 goes there, and a miss gives null with no fallback. Any other id
        // goes to lookupEntity unchanged.
        if (localPlayer != null && isHighFlagSet(id)) {
            int indexId = id & 0x0FFFFFFF;
            if (indexId == localPlayer.typeId) {
                return findEntity(id);
            }
        }
        return lookupEntity(id);
    }

    public static Unit lookupEntity(int typeId) {
        // The local player is answered first and needs no entry in actorsById; a missing id gives
        // null.
        if (localPlayer != null && typeId == localPlayer.typeId) {
            return localPlayer;
        }
        if (actorsById == null) {
            actorsById = new Hashtable();
        }
        Unit actor = (Unit) actorsById.get(new Integer(typeId));
        if (actor != null) return actor;
        return null;
	}

	/**
	 * Returns the model ids still to load, deduplicated through the keys of a Hashtable. It covers
	 * actors in actorsById2 and in the active zone whose bitsA has no entry in itemModels. Each id
	 * is bitsA minus 5000, so bitsA 5012 gives 12. The order of the ids follows Hashtable
	 * enumeration and is unspecified.
	 */
	private static short[] collectLoadableIds() {
        Hashtable result = new Hashtable();
        if (actorsById2 == null) {
            return new short[0];
        }
        // Once cacheBytes reaches CACHE_LIMIT, the three model tables are rebuilt. They keep only
        // keys still referenced by these actors, and cacheBytes is recounted from the kept model,
        // part and handler arrays. Parts or handlers whose key has no itemModels entry are
        // dropped.
        boolean reset = false;
        if (cacheBytes >= CACHE_LIMIT) {
            cacheBytes = 0;
            reset = true;
        }
        Hashtable tempModels = null;
        Hashtable tempParts = null;
        Hashtable tempHandlers = null;
        if (reset) {
            tempModels = new Hashtable();
            tempParts = new Hashtable();
            tempHandlers = new Hashtable();
        }
        for (Enumeration actors = actorsById2.elements(); actors.hasMoreElements(); ) {
            Unit actor = (Unit) actors.nextElement();
            if (actor == null || actor.bitsA <= 0) {
                continue;
            }
            Short key = new Short((short) actor.bitsA);
            byte[] cached = (byte[]) itemModels.get(key);
            if (cached != null) {
                // The tempModels check stops a model shared by several actors from being counted
                // more than once.
                if (reset && tempModels.get(key) == null) {
                    tempModels.put(key, cached);
                    cacheBytes += cached.length;
                    byte[][] parts;
                    if ((parts = (byte[][]) itemModelParts.get(key)) != null) {
                        tempParts.put(key, parts);
                        for (int i = 0; i < parts.length; i++) {
                            byte[] part;
                            if ((part = parts[i]) != null) {
                                cacheBytes += part.length;
                            }
                        }
                    }
                    byte[][] handlers;
                    if ((handlers = (byte[][]) handlerTable.get(key)) != null) {
                        tempHandlers.put(key, handlers);
                        for (int j = 0; j < handlers.length; j++) {
                            byte[] handler;
                            if ((handler = handlers[j]) != null) {
                                cacheBytes += handler.length;
                            }
                        }
                    }
                }
            } else {
                short id = (short) (actor.bitsA - 5000);
                Short itemKey = new Short(id);
                result.put(itemKey, itemKey);
            }
        }
        if (activeZone == null) {
            return new short[0];
        }
        if (activeZone.entities == null) {
            return new short[0];
        }
        for (int i = 0; i < activeZone.entities.length; i++) {
            Unit entity;
            if ((entity = activeZone.entities[i]) != null) {
                if (entity.bitsA > 0) {
                    Short key = new Short((short) entity.bitsA);
                    byte[] cached = (byte[]) itemModels.get(key);
                    if (cached != null) {
                        if (reset && tempModels.get(key) == null) {
                            tempModels.put(key, cached);
                            cacheBytes += cached.length;
                            byte[][] parts;
                            if ((parts = (byte[][]) itemModelParts.get(key)) != null) {
                                tempParts.put(key, parts);
                                for (int j = 0; j < parts.length; j++) {
                                    byte[] part;
                                    if ((part = parts[j]) != null) {
                                        cacheBytes += part.length;
                                    }
                                }
                            }
                            byte[][] handlers;
                            if ((handlers = (byte[][]) handlerTable.get(key)) != null) {
                                tempHandlers.put(key, handlers);
                                for (int k = 0; k < handlers.length; k++) {
                                    byte[] handler;
                                    if ((handler = handlers[k]) != null) {
                                        cacheBytes += handler.length;
                                    }
                                }
                            }
                        }
                    } else {
                        short id = (short) (entity.bitsA - 5000);
                        Short itemKey = new Short(id);
                        result.put(itemKey, itemKey);
                    }
                }
            }
        }
        // The rebuilt tables replace the old ones only after both loops have run, so lookups
        // during the scan still see every cached model.
        if (reset) {
            itemModels = tempModels;
            itemModelParts = tempParts;
            handlerTable = tempHandlers;
        }
        short[] ids = new short[result.size()];
        int i = 0;
        Enumeration keys = result.keys();
        while (keys.hasMoreElements()) {
            ids[i] = ((Short) keys.nextElement()).shortValue();
            i++;
        }
        return ids;
    }

    private static void updateNearbyFlags() {
        TileMap map = activeZone;
        if (map == null) {
            return;
        }
        // Type 1 entities with state 3 inside the 5 by 5 square around the local player, at most 2
        // columns and 2 rows away, are advanced. map.entities must be non-null, and a local player
        // must exist whenever a type 1 entity is present.
        for (int i = 0; i < map.entities.length; i++) {
            Mission n = map.entities[i];
            if (n != null) {
                if (n.kind == 1) {
                    int dx = Math.abs(((Unit) localPlayer).column - n.column);
                    int dy = Math.abs(((Unit) localPlayer).row - n.row);
                    if (dx <= 2 && dy <= 2 && n.type == 3) {
                        n.suspend();
                    }
                }
            }
        }
    }

    /**
     * indica si el personaje local puede interactuar con entidades y npc.
     */
    public static boolean canInteract() {
        if (localPlayer == null) {
            return false;
        }
        if (localPlayer.isChild()) {
            return false;
        }
        if (((Unit) localPlayer).phase == 3) {
            return false;
        }
        // These three checks block interaction only while isRunning is set. They are evaluated
        // before isBlocked, so they run even for a blocked player.
        boolean skip = isSpecialCommand() || hasMoreData || isFastTravelArea();
        if (localPlayer.isBusy()) {
            return false;
        }
        if (isRunning && skip) {
            return false;
        }
        return true;
    }

    /**
     * orienta al npc hacia la dirección opuesta a la recibida y arma la interacción
     * con {@link ScriptNode#buildFrom(Mission)}.
     * @param n npc con quien entablar una interacción
     * @param action dirección desde la que se interactúa
     */
    public static ScriptNode handleAction(Mission n, byte action) {
        ScriptNode proj = null;
        if (n == null) {
            return null;
        }
        byte dirval = action;
        // Turns the npc back along the incoming direction: 0 and 1 swap, 2 and 3 swap, and
        // anything else becomes -1.
        switch (dirval) {
            case 0:
                dirval = 1;
                break;
            case 1:
                dirval = 0;
                break;
            case 2:
                dirval = 3;
                break;
            case 3:
                dirval = 2;
                break;
            default:
                dirval = -1;
                break;
        }
        // An action of 3 maps to 2, so the npc's facing is left unchanged.
        if (dirval != 2) {
            n.applyFacing((byte) dirval);
        }

        ScriptNode newBeam;
        if ((newBeam = ScriptNode.buildFrom(n)) != null) {
            // A type 1 npc targeted by a special command yields null even though a field was
            // built, and it is not advanced. A null from buildFrom is also returned as is.
            if (n.kind == 1 && isSpecialCommand() && isCommandForTarget()) {
                return null;
            }
            if (n.type == 3) {
                n.suspend();
            }
        }
        ScriptNode projectile = newBeam;
        return projectile;
    }

    /**
     * agrega un actor al mundo.
     * <p>
     * si ya existe, actualiza sus datos; en caso contrario lo registra.
     * </p>
     *
     * @param item actor a agregar
     */
    public static void updateEntity(Unit item) {
        if (item == null) {
            return;
        }
        // A known id is merged field by field into the stored object rather than replaced, so
        // references to it held elsewhere stay valid. No notification is posted on that path; only
        // a new actor posts event 16, plus event 64 when hasPartner() is true.
        Unit wo = (Unit) actorsById.get(new Integer(item.typeId));
        if (wo == null) {
            // Unlike registerEntity, this path never sets localPlayer or GameRenderer.playerActor,
            // even when the id equals playerId.
            actorsById.put(new Integer(item.typeId), item);
            Notifier.post(16, item);
            if (item.hasPartner()) {
				Notifier.post(64, item);
            }
            return;
        }

        wo.setPosition(item.column, item.row);
        wo.stamp = item.stamp;
        wo.parent = item.parent;
        wo.children = item.children;
        wo.level = item.level;
        wo.applyFacing(item.facing);
        int bid = item.bitsA;
        wo.applyStats(new int[]{bid, item.bitsB});
        wo.packedStats = item.packedStats;
        wo.lift = item.lift;
        wo.category = item.category;
        wo.variant = item.variant;
        wo.tag = item.tag;
        wo.note = item.note;
        wo.stamp = item.stamp;
    }

    /**
     * enlazar relaciones padre-hijo basado en los campos stamp.
     */
    public static void linkEntityParents() {
        // Only actors with typeId 1000 or more take part. A stamp of -1 detaches the actor, and a
        // stamp equal to its own typeId makes it a group root that is its own parent. Any other
        // stamp links it under the actor with that id, which is then promoted to a root. An actor
        // that already has a parent is not re-linked, so a changed stamp only takes effect once
        // parent is cleared.
        Unit player = null;

        Enumeration enumeration = actorsById.elements();
        while (enumeration.hasMoreElements()) {
            Unit c = (Unit) enumeration.nextElement();
            if (c != null) {
                if (c.typeId >= 1000) {
                    if (c.stamp == -1) {
                        c.parent = null;
                        c.children = null;
                    } else if (c.stamp == c.typeId) {
                        c.parent = c;
                        if (c.children == null) {
                            c.children = new Vector();
                        }
                    } else if (c.parent == null) {
                        // lookupEntity answers the local player first, so a stamp naming the local
                        // player links to it even when it is absent from actorsById.
                        Unit parent = lookupEntity(c.stamp);
                        if (parent != null) {
                            c.parent = parent;
                            if (parent.stamp == -1) {
                                parent.stamp = parent.typeId;
                            }
                            if (parent.parent == null) {
                                parent.parent = parent;
                            }
                            if (parent.children == null) {
                                parent.children = new Vector();
                            }
                            if (!parent.children.contains(c)) {
                                parent.children.addElement(c);
                            }
                        }
                    }
                }
            }
        }

        // This pass must run after every link is made. It turns a root with no children back into
        // an actor with no parent. Run earlier, a root met before its members would lose its
        // parent too soon.
        enumeration = actorsById.elements();
        while (enumeration.hasMoreElements()) {
            Unit c = (Unit) enumeration.nextElement();
            if (c.parent == c) {
                if (c.children == null || c.children.isEmpty()) {
                    c.parent = null;
                }
            }
        }
    }

    /**
     * desplaza (px, py) un paso según la dirección.
     * <p>
     * 0 suma a x, 1 resta a x, 2 suma a y, 3 resta a y.
     * </p>
     *
     * @return arreglo {x, y} desplazado
     */
    public static byte[] adjustCoords(byte px, byte py, byte dir) {
        byte d0 = px;
        byte d1 = py;

        // Byte arithmetic wraps with no bounds check: px 127 with dir 0 gives -128. An unknown dir
        // returns the coordinates unchanged.
        switch (dir) {
            case 0:
                d0++;
                break;
            case 1:
                (d0) -= 1;
                break;
            case 2:
                d1 += 1;
                break;
            case 3:
                (d1) -= 1;
                break;
        }
        return new byte[]{d0, d1};
    }

    /**
     * registra una definición de misión en el caché.
     */
    public static void registerDefinition(Item2 o) {
        // Keyed by missionId: a later definition with the same id replaces the earlier one, and o
        // must be non-null.
        if (cache2 == null) {
            cache2 = new Hashtable();
        }
        cache2.put(new Integer(o.missionId), o);
    }

    /**
     * obtiene una definición de misión desde el caché.
     */
    public static Item2 getDefinition(int id) {
        if (cache2 == null) {
            cache2 = new Hashtable();
        }
        // A missing id gives null.
        Item2 definition = (Item2) cache2.get(new Integer(id));
        if (definition == null) {
            return null;
        }
        return definition;
    }

    /**
     * obtiene un ítem del diccionario de ítems cargado a partir del identificador.
     * si no existe, devuelve una entrada genérica con el texto del ítem.
     */
    public static Equipment getItemDef(int id) {
        // Never returns null. A missing entry becomes Equipment.create(id) with a description such
        // as "42=(null)", or "(itemList=null)" when cache itself is null. This method does not
        // store that fallback in cache.
        Equipment item = null;
        String description = "";
        if (cache == null) {
            description = "(itemList=null)";
        } else {
            item = (Equipment) cache.get(new Integer(id));
            if (item == null) {
                description = id+"=(null)";
            }
        }
        if (item == null) {
            item = Equipment.create(id);
            item.description = description;
        }
        return item;
    }

    /**
     * suma delta al progreso (tope 99) de las misiones que piden el ítem.
     * retorna:
     *  la cantidad de misiones cuyo progreso cambió,
     * -3 si las misiones o el actor son null.
     */
    public static int applyEffect(Unit actor, int itemId, int delta) {
        if (actor == null) {
            return -3;
        }

        if (Item2.missions == null) {
            return -3;
        }

        int applied = 0;

        // Each of a mission's three slots whose item id matches gets delta added, capped at 99
        // upward only. A count of 97 plus 5 stores 99, while a negative delta is not floored. A
        // mission counts once toward the result however many slots match, and progress messages
        // appear only for a positive delta.
        for (int i = 0; i < Item2.missions.length; i++) {
            Item2 mission = Item2.missions[i];
            if (mission != null) {
                int result = 0;
                if (mission.goalOneTarget == itemId) {
                    int count;
                    if ((count = mission.goalOneMax + delta) > 99) {
                        count = 99;
                    }
                    mission.goalOneMax = (byte) count;
                    if (delta > 0) {
                        Clock.postMessage("", "x" + mission.title + " " + mission.goalOneText
                                + "(" + mission.goalOneMax + "/" + mission.goalOneProgress + ")");
                    }
                    result = 1;
                }
                if (mission.goalTwoTarget == itemId) {
                    int count;
                    if ((count = mission.goalTwoMax + delta) > 99) {
                        count = 99;
                    }
                    mission.goalTwoMax = (byte) count;
                    result = 1;
                    if (delta > 0) {
                        Clock.postMessage("", "x" + mission.title + " " + mission.goalTwoText
                                + "(" + mission.goalTwoMax + "/" + mission.goalTwoProgress + ")");
                    }
                }
                if (mission.goalThreeTarget == itemId) {
                    int count;
                    if ((count = mission.goalThreeMax + delta) > 99) {
                        count = 99;
                    }
                    mission.goalThreeMax = (byte) count;
                    result = 1;
                    if (delta > 0) {
                        Clock.postMessage("", "x" + mission.title + " " + mission.goalThreeText
                                + "(" + mission.goalThreeMax + "/" + mission.goalThreeProgress + ")");
                    }
                }
                if (result >= 0) {
                    applied += result;
                }
            }
        }

        return applied;
    }

    // ItemBag's name for applyEffect: the holder, the item id and the change in its count.
    public static int recordItemChange(Unit holder, int itemId, int delta) {
        return applyEffect(holder, itemId, delta);
    }

    /**
     * tabla de ítems del personaje local, o null si no hay personaje.
     */
    public static ItemBag getSceneData() {
        // Null when there is no local player; getItemById passes that null on.
        if (localPlayer == null) {
            return null;
        }
        return localPlayer.attributes;
    }

    /**
     * atributo (equipable o no) por su ID.
     */
    public static Equipment getItemById(short c) {
        ItemBag equip;
        if ((equip = getSceneData()) == null) {
            return null;
        }
        return equip.getItemSlot(c);
    }

    private static void addMenuEntry(AttributeFormatter o) {
        if (o == null) {
            return;
        }

        if (entries == null) {
            entries = new Vector();
        }

        // An entry with the same index is replaced at its current position, keeping list order;
        // otherwise the new one is appended. Only the first match is replaced.
        int existingIndex = -1;
        for (int i = 0; i < entries.size(); i++) {
            AttributeFormatter e = (AttributeFormatter) entries.elementAt(i);
            if (e != null && e.index == o.index) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex >= 0) {
            entries.removeElementAt(existingIndex);
            entries.insertElementAt(o, existingIndex);
        } else {
            entries.addElement(o);
        }
    }

    private static void registerItemDef(Equipment item) {
        // Replaces any earlier definition with the same id; item must be non-null.
        if (cache == null) {
            cache = new Hashtable();
        }
        cache.put(new Integer(item.id), item);
    }

    // 游戏逻辑类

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
                return Strings.get(263);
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

                return Strings.get(264) + soultreeRes + Strings.get(265);
            case -9:
                return Strings.get(269);
            case -10:
                return Strings.get(269);
            case -3:
            case -7:
            case -8:
                // Codes -3, -7 and -8 share one generic message with the numeric code appended.
                return Strings.get(26) + Strings.get(328) + "：" + code;
            case -4:
                return Strings.get(266);
            case -5:
                return Strings.get(267);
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

        Integer key = Strings.makeKey(id, type);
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

    /**
     * Reads back the flags that setSlotState stores on the pendingList entry whose version is id.
     * Gives -1 when there is no list or no such entry.
     */
    private static int getTargetState(int id) {
        if (pendingList == null) {
            return -1;
        }

        Enumeration e = pendingList.elements();
        MailInfo entry;
        while (e.hasMoreElements()) {
            entry = (MailInfo) e.nextElement();
            if (entry != null && entry.version == id) {
                return entry.flags;
            }
        }
        return -1;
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
        return Strings.encodeBytes(frames);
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
        return Strings.encodeBytes(frames);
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
            int offset = Strings.indexOf(aniIndex, resourceId + subOffset);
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
            din.readFully(ret);
            din.close();
            return ret;
        } catch (Exception ex) {
        }
        return null;
    }

    // SpriteAnimation's name for loadAnimationFrames: type 0 pixels, 2 palette, 1 frame data.
    public static byte[] loadSpriteData(int resourceId, byte aniType) {
        return loadAnimationFrames(resourceId, aniType);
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
                din.readFully(cells);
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
        int[] ii = Strings.appearanceTable[0];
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

        int nextAppearance = Strings.appearanceTable[0][nextIndex];
        localPlayer.extra = nextAppearance;
    }

    public static void cycleFlags(int group, int direction) {
        if (localPlayer == null) {
            return;
        }

        int flags = localPlayer.flagMask;
        int[] ii = Strings.flagTables[group];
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
            if ((ff = Strings.flagTables[group][i]) != 0) {
                flags &= ~ff;
            }
        }

        flags |= Strings.flagTables[group][nextIndex];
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

        ItemBag attributes;
        if ((attributes = Game.localPlayer.attributes) == null) {
            return;
        }

        for (short i = 0; i <= 19; i++) {
            Equipment weapon;
            if ((weapon = attributes.getItemSlot(i)) != null && weapon.isWearable() && weapon.isNormalType()) {
                // Only items that have a durability limit and have reached 0 count as worn out.
                if (weapon.durability == 0 && weapon.maxDurability > 0) {
                    fontId |= 2;
                    break;
                }
            }
        }
    }

    private static void startGame() {
        MainMidlet.loader.clearScreens();
        ScriptNode.instance = null;

        activeType = lastCol;
        depth = 1;

        // 创建TutorialPointer（如果不存在）
        if (itemList == null) {
            itemList = new TutorialPointer();
            itemList.setVisible(false);
        }

        handleKeyPress(53);
    }

    public static void resetState() {
        activeType = 0;
        depth = 0;
        activeDialog = null;

        clearStatus();

        // 释放TutorialPointer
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

    public static int renderTickCount = 0;
    public static int stepCount;

    private static String buildSessionUrl(boolean flag, byte byte0)
    {
        String s = Effect.describe(Effect.pendingEffects, true);
        return "r=15&pid=" + localPlayer.typeId + "&d=" + s + "&map=" + activeZone.mapId + "&t=" + timeSlot + "&up=" +
                flag + "&a=" + byte0 + "&b=" + getCacheFlags();
    }

    public static String buildDeviceUrl(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        byte abyte0[] = new byte[4];
        abyte0[0] = byte1;
        abyte0[1] = byte0;
        abyte0[2] = byte3;
        abyte0[3] = byte2;
        return "r=67&v=" + 72280 + "&lan=" + 0 + "&scc=" + infoText + "&hs=" + handshakeToken + "&cp=" + channelCode + "&rop=" + 10 + "&d=" + Strings.encodeBytes(abyte0);
    }

    public static String buildUserInfoUrl()
    {
        String s = Strings.encodeBytes(Strings.toBytes(Clock.announcement, true));
        byte byte0 = (byte) Clock.mapTileIds[0];
        byte byte1 = (byte) Clock.mapTileIds[1];
        byte byte2 = (byte) Clock.mapTileIds[2];
        byte byte3 = (byte) Clock.mapTileIds[3];
        byte abyte0[] = new byte[4];
        abyte0[0] = byte1;
        abyte0[1] = byte0;
        abyte0[2] = byte3;
        abyte0[3] = byte2;
        return "r=63&uid=" + Strings.userId + "&un=" + loginName + "&cn=" + s + "&cp=" + channelCode + "&d=" + Strings.encodeBytes(abyte0);
    }

    public static String buildLoginUrl(int i, String s)
    {
        return "r=64&lan=" + 0 + "&pid=" + i + "&key=" + Strings.sessionKey + "&un=" + loginName + "&pwd=" + s;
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
        return Strings.encodeBytes(Strings.packBytes(abyte0));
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
            String s = Strings.encodeBytes(abyte1);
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
            s1 = s1 + "&name=" + Strings.encodeBytes(Strings.toBytes(s, true));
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
                Strings.errorMessage = datainputstream.readUTF();
                return word0;
            }
            datainputstream.readByte();
            byte byte0 = datainputstream.readByte();
            byte byte1 = datainputstream.readByte();
            byte byte3;
            if((byte3 = datainputstream.readByte()) < 0)
                byte3 = 0;
            AttributeFormatter aitem[] = new AttributeFormatter[byte3];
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
                Strings.errorMessage = datainputstream.readUTF();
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
                Strings.errorMessage = datainputstream.readUTF();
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
            hero.extraCount = datainputstream.readInt();
            hero.turnCount = datainputstream.readByte();
            hero.heroName = datainputstream.readUTF();
            datainputstream.readInt();
            byte byte3;
            if((byte3 = datainputstream.readByte()) < 0)
                byte3 = 0;
            AttributeFormatter aitem[] = new AttributeFormatter[byte3];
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
                Strings.errorMessage = datainputstream.readUTF();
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
                Strings.errorMessage = datainputstream.readUTF();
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
                Strings.errorMessage = datainputstream.readUTF();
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
                Strings.errorMessage = datainputstream.readUTF();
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
                Strings.errorMessage = datainputstream.readUTF();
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
                player_data.timestamp = datainputstream.readInt();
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
                Strings.errorMessage = datainputstream.readUTF();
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

    // Reads server records for items, actors, characters and areas and builds the request query strings for them.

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
        if (query != null) url = url + "&name=" + Strings.encodeBytes(Strings.toBytes(query, true));
        return url;
    }

    public static String buildOpUrl(byte op, int minId, int count) {
        String url = "r=94&pid=" + localPlayer.typeId + "&op=" + op + "&mid=" + minId;
        // The cnt parameter is sent only for a positive count.
        if (count > 0) url = url + "&cnt=" + count;
        return url;
    }

    /**
     * The count is a signed byte, so at most 127 entries. Zero or negative reads nothing further.
     * A non-zero flag byte after an entry means a full record follows it.
     */
    private static void readItemList(DataInputStream in, Vector target) throws IOException {
        byte count = in.readByte();
        if (count < 0) return;
        if (count == 0) return;
        for (int inv = 0; inv < count; inv++) {
            MailInfo entry = MailInfo.read(in);
            byte flag2 = in.readByte();
            if (flag2 != 0) {
                entry.tool = readRecord(in);
            }
            target.addElement(entry);
        }
    }

    private static Equipment readRecord(DataInputStream in) throws IOException {
        if (in == null) return null;
        Equipment info = new Equipment();
        info.id = Strings.unsignedShort(in.readShort());
        info.variant = in.readShort();
        info.name = in.readUTF();
        info.description = in.readUTF();
        info.requiredLevel = in.readByte();
        info.category = in.readByte();
        info.bonusB = in.readByte();
        info.weight = in.readInt();
        info.stateFlags = in.readByte();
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
        info.slot = 1;
        switch (kind) {
            case 5: {
                info.slot = Strings.fromByte(in.readByte());
                break;
            }
            case 4: {
                info.attrTypeA = in.readByte();
                info.attrValueA = in.readShort();
                info.attrTypeB = in.readByte();
                info.attrValueB = in.readShort();
                info.slot = Strings.fromByte(in.readByte());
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
                info.ownerId = in.readShort();
                // The skill level and name are on the wire only when the chance is positive.
                // Reading them unconditionally would misalign the rest of the record.
                if (info.ownerId > 0) {
                    info.ownerLevel = in.readByte();
                    info.ownerName = in.readUTF();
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
                info.ownerId = in.readShort();
                if (info.ownerId > 0) {
                    info.ownerLevel = in.readByte();
                    info.ownerName = in.readUTF();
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
            Equipment e = readRecord(in);
            if (e != null) v.addElement(e);
        }
        updateBusyFlag();
        return v;
    }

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
            AttributeFormatter id;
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
            Unit c = new Unit();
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

    public static String pendingText = "";

    public static int pendingCount = 0;

    public static boolean isTypeThreeGroupOneMap() {
        byte type = TileMap.getType(mapId);
        byte group = TileMap.getFlagBits(mapId);
        if (type == 3 && group == 1) return true;
        return false;
    }

    public static boolean isTypeThreeMap() {
        if (TileMap.getType(mapId) == 3) return true;
        return false;
    }

    /**
     * Only a positive group id counts as being in a group.
     */
    public static boolean isInGroup() {
        if (localPlayer.tag > 0) return true;
        return false;
    }

    public static String buildProfileUrl() {
        String url = "r=49&pid=" + localPlayer.typeId;
        return url;
    }

    /**
     * Calling this also records the category in Clock.rankTier as a side effect.
     */
    public static String buildCategoryUrl(byte cid) {
        Clock.rankTier = cid;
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
                Equipment record;
                if ((record = readRecord(dis)) != null) {
                    record.pendingLevel = listingId;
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
            Plot tile = new Plot(tileType, tileState, (byte) i, col, row, walkableFlag == 1, markedFlag == 1,
                    (byte) 0);
            MapCell cell;
            // An existing cell at the same column and row gets the new tile and is refreshed.
            // Otherwise the tile is added as a new cell.
            if ((cell = activeZone.findObjectAt((int) col, (int) row)) == null) {
                activeZone.addObject(tile);
            } else {
                cell.tile = tile;
                cell.refresh();
            }
        }
        // Spawns an actor for each active item in slots 20..49 next to a random actor of type 1..4.
        Mission[] actors;
        if (activeZone != null && (actors = activeZone.entities) != null && localPlayer.attributes != null) {
            Vector candidates = new Vector();
            for (int i = 0; i < actors.length; i++) {
                Unit actor;
                if ((actor = actors[i]) != null && actor.typeId >= 1 && actor.typeId <= 4) {
                    candidates.addElement(actor);
                }
            }
            if (candidates.size() > 0) {
                int spawned = 0;
                Vector added = new Vector();
                for (short slot = 20; slot <= 49; slot++) {
                    Equipment item;
                    Unit source;
                    if ((item = localPlayer.attributes.getItemAt(slot)) != null && item.isCrafted()
                            && (source = (Mission) candidates.elementAt(Strings.random(0, candidates.size() - 1))) != null) {
                        // Ids run -99, -98 and so on, one per active item in slot order. The
                        // counter advances even when the id already exists, so an item keeps its
                        // id across calls and is not spawned twice.
                        int newId = spawned - 99;
                        spawned++;
                        if (activeZone.findEntityById(newId) == null) {
                            Mission spawn;
                            ((Unit) (spawn = new Mission())).kind = 1;
                            spawn.typeId = newId;
                            spawn.column = source.column;
                            spawn.row = source.row;
                            spawn.bitsA = -1;
                            spawn.phase = 1;
                            spawn.rangeX = 5;
                            spawn.rangeY = 5;
                            spawn.sprite = SpriteAnimation.createCharacterSprite(item.sublevel, item.bonusA, false);
                            spawn.init();
                            added.addElement(spawn);
                            registerEntity(spawn);
                        }
                    }
                }
                // Existing entities keep their positions, and the new ones are appended after
                // them.
                Mission[] merged = new Mission[actors.length + added.size()];
                for (int i = 0; i < actors.length; i++) {
                    merged[i] = actors[i];
                }
                for (int i = 0; i < added.size(); i++) {
                    Mission spawn;
                    if ((spawn = (Mission) added.elementAt(i)) != null) {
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
            Hero pc = new Hero();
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
            ((Unit) pc).lift = in.readByte();
            ((Unit) pc).category = in.readByte();
            ((Unit) pc).level = in.readByte();
            ((Unit) pc).kind = 1;
            pc.rankIndex = in.readByte();
            pc.levelG = in.readInt();
            pc.currentHealth = in.readShort();
            pc.currentMana = in.readShort();
            pc.weaponType = in.readByte();
            pc.healthMax = in.readShort();
            pc.manaMax = in.readShort();
            pc.strengthBase = in.readShort();
            pc.agilityBase = in.readShort();
            pc.vitalityBase = in.readShort();
            pc.wisdomBase = in.readShort();
            pc.staminaMax = in.readShort();
            pc.luckBase = in.readShort();
            pc.attackBonus = in.readShort();
            pc.defenseBonus = in.readShort();
            pc.speedBase = in.readShort();
            pc.hitRate = in.readShort();
            pc.dodgeRate = in.readShort();
            pc.critRate = in.readShort();
            pc.charisma = in.readShort();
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
            pc.hasMoved = in.readByte();
            pc.isBoss = in.readByte();
            pc.flags = in.readShort();
            list.addElement(pc);
        }
        return list;
    }

    private static Hashtable objectTable = new Hashtable();
    public static boolean enabledFlag = false;
    public static int avatarId = 0;
    private static byte byteBuffer[] = null;
    
    /**
     * This turns a negative length into an IOException before it reaches an array allocation,
     * which would otherwise throw NegativeArraySizeException.
     */
    private static void requireCount(int n) throws IOException {
        if (n < 0) {
            throw new IOException("Negative count: " + n);
        }
    }
    
    private static void readBlockTable(DataInputStream in) throws IOException {
        byte size = 0;
        // A zero count keeps the previous tables. The signed byte limits the table to 127 entries.
        if ((size = in.readByte()) == 0) return;
        requireCount(size);
        blockIds = new int[size];
        blockTypes = new byte[size];
        tileTable = new short[size][];
        blockData = new byte[size][];
        int i;
        byte b2;
        for (i = 0; i < size; ++i) {
            blockIds[i] = in.readShort();
            blockTypes[i] = in.readByte();
            byte size2 = 0;
            size2 = in.readByte();
            requireCount(size2);
            for (tileTable[i] = new short[size2], blockData[i] = new byte[size2], b2 = 0; b2 < size2; ++b2) {
            	tileTable[i][b2] = in.readShort();
            	blockData[i][b2] = in.readByte();
            }
        }
    }
    
    private static int readSpriteData(DataInputStream in) {
        int size = 0;
        size = 0;
        byte frame = 0;
        try {
            int i = 0;
            size = in.readByte() & 0xFF;
            // The counter moves by three for each record, so a header of 6 reads two records.
            while (i < size) {
                short id = in.readShort();
				i++;
                int frame1 = in.readShort();
                i++;
                int frame2 = in.readShort();
                i++;
                // two 12-bit masks tell which of the 24 frames are present
                for (frame = 0; frame < 24; ++frame) {
                	int b = 0;
                    int s = frame % 12;
                    if (frame < 12) {
                        if ((frame1 & 1 << s) != 0x0) {
                        	b = 1;
                        }
                    }
                    else if (frame < 24 && (frame2 & 1 << s) != 0x0) {
                    	b = 1;
                    }
                    if (b != 0) {
                        // Frame 0 has a signed short length and goes to imageData by id. The
                        // other frames have an unsigned byte length of at most 255 and are keyed
                        // by paletteKey(id, frame).
                        if (frame == 0) {
                            int size2 = 0;
                            if ((size2 = in.readShort()) > 0) {
                            	byte data[] = new byte[size2];
                                in.read(data);
                                TileMap.imageData.put(new Integer(id), data);
                            }
                        }
                        else {
                            int size2 = 0;
                            if ((size2 = (in.readByte() & 0xFF)) > 0) {
                            	byte data2[] = new byte[size2];
                                in.read(data2);
                                int key = TileMap.paletteKey(id, frame);
                                TileMap.paletteData.put(new Integer(key), data2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        return size;
    }
    
    private static int readSoundData(DataInputStream in) throws IOException {
        int size = 0;
        // A count of 0 or 1 returns at once, and nothing after the count byte is read.
        if ((size = (in.readByte() & 0xFF)) < 2) return 0;
        int i = 0;
        while (i < size) {
            int id = in.readShort();
			i++;
            short frame = 0;
            frame = in.readShort();
            i++;
            // A zero or negative mask reads no payloads for this id. A negative mask only means
            // bit 15 is set.
            if (frame > 0) {
            	int flag = 1;
                // Bit 0 of the mask is never tested. Slot b matches bit b, so a mask of 0x0006
                // reads slots 1 and 2.
                for (byte b = 1; b <= 10; ++b) {
                    if ((frame & 1 << flag++) != 0x0) {
                        int size2 = 0;
                        if ((size2 = in.readShort()) > 0) {
                        	byte data[] = new byte[size2];
                            in.read(data);
                            Short key = new Short((short)id);
                            Hashtable hashtable;
                            if ((hashtable = (Hashtable)TileMap.objectImageData.get(key)) == null) {
                                hashtable = new Hashtable();
                                TileMap.objectImageData.put(key, hashtable);
                            }
                            hashtable.put(new Byte(b), data);
                        }
                    }
                }
            }
        }
        int size3 = 0;
        size3 = in.readByte() & 0xFF;
        for (int j = 0; j < size3; ++j) {
        	int size2 = 0;
        	int frame = in.readShort();
            Short key2 = new Short((short)frame);
            if ((size2 = (in.readByte() & 0xFF)) > 0) {
            	byte data3[] = new byte[size2];
                in.read(data3);
                TileMap.objectImageKeys.put(key2, data3);
                // The id payload length is read only when the tile payload is non-empty. Only its
                // length adds to cachedDataSize.
                if ((size2 = in.readShort()) > 0) {
                	byte data2[] = new byte[size2];
                    in.read(data2);
                    TileMap.objectAuxCache.put(key2, data2);
                    TileMap.cachedDataSize += size2;
                }
            }
        }
        return size;
    }
    private static int readMapData(DataInputStream in) throws IOException {
        int size = 0;
        size = (in.readByte() & 0xFF);
        int i = 0;
        while (i < size) {
            int id = in.readShort();
            short size2 = 0;
            size2 = in.readShort();
            // A non-positive size2 is only a presence flag, and no other bytes follow for this
            // record.
            if (size2 > 0) {
            	short frame = 0;
                frame = in.readShort();
                Short key = new Short((short)id);
                if (frame > 0) {
                	byte data[] = new byte[frame];
                    in.read(data);
                    itemModels.put(key, data);
                    // cacheBytes counts every payload byte of the model, its parts and its
                    // handlers.
                    cacheBytes += frame;
                }
                byte size3 = 0;
                size3 = in.readByte();
                requireCount(size3);
                byte[][] array = new byte[size3][];
                byte[][] array2 = new byte[size3][];
                // Both arrays are stored under the same key before they are filled, so the two
                // tables always have the same number of slots per id.
                itemModelParts.put(key, array2);
                handlerTable.put(key, array);
                int k = 0;
                // A zero-length part leaves both array[k] and array2[k] null. In that case no
                // handler length is read for it.
                while (k < size3) {
                    if ((frame = (short)(in.readByte() & 0xFF)) > 0) {
                        array2[k] = new byte[frame];
                        in.read(array2[k]);
                        cacheBytes += frame;
                        if ((frame = in.readShort()) > 0) {
                            array[k] = new byte[frame];
                            in.read(array[k]);
                            cacheBytes += frame;
                        }
                    }
                    ++k;
                }
            }
            ++i;
        }
        return size;
    }
    
    private static int[][] readIntTable(DataInputStream in) throws IOException {
        int size = 0;
        size = in.readByte();
        requireCount(size);
        int[][] array = new int[size][];
        for (int i = 0; i < size; ++i) {
            // Each row holds two unsigned bytes followed by three ints.
            int k = (in.readByte() & 0xFF);
            int l = (in.readByte() & 0xFF);
            int m = in.readInt();
            int n = in.readInt();
            int n2 = in.readInt();
            array[i] = new int[] { k, l, m, n, n2 };
        }
        return array;
    }
    
	private static Hero readPlayer(DataInputStream dis) throws IOException {
		Hero u = new Hero();
		u.typeId = dis.readInt();
		u.swordSkill = dis.readShort();
		u.axeSkill = dis.readShort();
		u.shieldSkill = dis.readShort();
		u.magicSkill = dis.readShort();
		u.spearSkill = dis.readShort();
		u.bowSkill = dis.readShort();
		u.currentHealth = dis.readInt();
		u.currentStamina = dis.readShort();
		u.attackPower = dis.readShort();
		u.guardPower = dis.readShort();
		((Unit) u).level = dis.readByte();
		u.currentMana = dis.readInt();
		u.maxMana = dis.readInt();
		u.goldCount = dis.readInt();
		u.silverCount = dis.readInt();
		u.bronzeCount = dis.readInt();
		u.rubyCount = dis.readInt();
		for (int i = 0; i < 4; i++) {
			u.itemSlots[i] = dis.readShort();
		}
		// avatarId is stored globally and not on the returned hero, but it must still be read at
		// this point in the record.
		avatarId = dis.readInt();
		
		((Unit) u).tier = dis.readByte();
		u.goldAmount = dis.readInt();
		u.killCount = dis.readInt();
		u.flatDefenseBonus = dis.readInt();
		u.flatSpeedBonus = dis.readInt();
		u.weaponSlot = dis.readByte();
		u.weaponSlotBonus = dis.readInt();
		u.lastActionTime = dis.readInt();
		// The stream carries minutes. They become an absolute time in milliseconds, so 5 gives now
		// + 300000.
		u.nextActionTime = System.currentTimeMillis() + u.lastActionTime
				* 60000L;
		u.armorSlot = dis.readByte();
		u.armorSlotBonus = dis.readInt();
		u.cooldownEnd = dis.readInt();
		u.effectEnd = System.currentTimeMillis() + u.cooldownEnd * 60000L;
		u.expMultiplier = dis.readByte();
		u.goldMultiplier = dis.readByte();
		u.classId = dis.readByte();
		// These three bytes are consumed and ignored. They are needed to keep the following fields
		// aligned.
		dis.readByte();
		dis.readByte();
		dis.readByte();
		u.statusFlags = dis.readInt();
		u.spawnCount = dis.readInt();
		u.skillText = dis.readUTF();
		((Unit) u).partner = readObject(dis, true, true);
		u.syncPartnerPosition();
		return u;
	}
	
	private static Vector readItemDefs(DataInputStream dis) throws IOException {
		Vector effects = new Vector();
		short amount = dis.readShort();
		for (int i = 0; i < amount; i++) {
			byte[] data = new byte[12];
			dis.read(data);
			Effect effect  = Effect.parse(data);
			effect.toString();
			if (effect == null) {
				effect = new Effect();
			}
			effects.addElement(effect);
		}

		// Labels come in a second pass in the same order as the 12-byte records. An empty string
		// becomes a null label.
		for (int i = 0; i < amount; i++) {
			String text = dis.readUTF();
			int index = i;
			
			String message = "".equals(text) ? null : text;
			Effect effect = (Effect) effects.elementAt(index);
			if (effect != null) {
				effect.text = message;
			}
		}
		return effects;
	}
	
	private static Hero readNpc(DataInputStream dis) throws IOException {
		if (dis == null) {
			return null;
		}
		int id = dis.readInt();
		byte kind = dis.readByte();
		String name = dis.readUTF();
		int mask = dis.readInt();
		int rawAttrs = dis.readInt();
		int stats = dis.readInt();
		byte flags = dis.readByte();
		byte tier = dis.readByte();
		byte level = dis.readByte();
		int health = dis.readInt();
		int attackBonus = dis.readInt();
		short stam = dis.readShort();
		short power = dis.readShort();
		short flatPowerBonus = dis.readShort();
		byte weaponFlags = dis.readByte();
		Hero unit = null;

		// The local player is reused only when the id matches and kind is not 4. Kind 4 with the
		// partner's id reuses the existing partner object. Every field above is read before this
		// choice so the stream stays aligned on all paths.
		if ((localPlayer == null) || (kind == 4) || (id != localPlayer.typeId)) {
			if ((localPlayer != null) && (localPlayer.hasPartner()) && (kind == 4) && (id == ((Unit) localPlayer).partner.typeId)) {
				unit = (Hero) ((Unit) localPlayer).partner;
				((Unit) unit).kind = 4;
			} else {
				unit = new Hero();
				unit.typeId = id;
				((Unit) unit).kind = kind;
				
				unit.title = name;
				unit.unpackFlags(flags);
				unit.applyStats(new int[] { mask, rawAttrs });
				unit.packedStats = stats;
				((Unit) unit).level = level;
				unit.currentHealth = health;
				unit.flatAttackBonus = attackBonus;
				unit.currentStamina = stam;
				unit.flatPowerBonus = power;
				unit.equipmentFlags = flatPowerBonus;
				unit.weaponType = weaponFlags;
				
				// flatAttackBonus is raised to at least the current health.
				if (unit.currentHealth > attackBonus) {
					unit.flatAttackBonus = unit.currentHealth;
				}
			}
		} else {
			unit = localPlayer;
			if (unit == null) {
				unit = new Hero();
				unit.typeId = id;
				unit.title = "--";
				unit.flatAttackBonus = 1;
				unit.currentHealth = 1;
			}
			((Unit) unit).kind = 2;
		}
		// A reused player or partner has only stamina, health, equipmentFlags and tier2 refreshed.
		// The name and the other stats are read and then discarded.
		if (unit != null) {
			unit.currentStamina = stam;
			unit.currentHealth = health;
			unit.equipmentFlags = flatPowerBonus;
			unit.tier2 = tier;
		}
		return unit;
	}
	
	private static Hero[] readNpcArray(DataInputStream dis) throws IOException {
		byte size = 0;
		size = dis.readByte();
		requireCount(size);
		Hero[] array = new Hero[size];
		for (int i = 0; i < size; ++i) {
			Hero unit;
			if ((unit = readNpc(dis)) != null) array[i] = unit;
		}
		return array;
	}
	
	private static Vector readItemList(DataInputStream dis, boolean flag) throws IOException {
		 Vector info = new Vector();
        if (dis == null) return info;
        byte size = dis.readByte();
        // A negative count yields an empty list, and no items are read.
        if (size < 0) return info;
        for (int i = 0; i < size; ++i) {
            byte index = 0;
            // Without flag each item is preceded by an owner index byte. With flag it is followed
            // by one skipped byte and three ints.
            if (!flag) {
                index = dis.readByte();
            }
            AttributeFormatter item;
            if ((item = readItemDef(dis)) != null) {
                if (!flag) {
                    item.spare = index;
                }
                
                if (flag) {
                    dis.readByte();
                    item.statB = dis.readInt();
                    item.statC = dis.readInt();
                    item.statD = dis.readInt();
                }
                info.addElement(item);
            }
        }
        return info;
	}
	
	private static AttributeFormatter readItemDef(DataInputStream dis) throws IOException {
        if (dis == null) return null;
        AttributeFormatter info = new AttributeFormatter();
        info.index = dis.readShort();
        info.level = dis.readByte();
        info.kind = dis.readByte();
        info.name = dis.readUTF();
        info.description = dis.readUTF();
        info.baseValue = dis.readShort();
        info.mode = dis.readByte();
        info.group = dis.readByte();
        info.flag = dis.readByte();
        info.priority = dis.readByte();
        info.cooldown = dis.readByte();
        info.target = dis.readByte();
        info.action = dis.readByte();
        info.direction = dis.readByte();
        info.power = dis.readShort();
        info.duration = dis.readByte();
        info.primaryEffect = dis.readByte();
        info.primaryValue = dis.readShort();
        info.primaryParam = dis.readByte();
        info.secondaryEffect = dis.readByte();
        info.secondaryValue = dis.readShort();
        info.secondaryParam = dis.readByte();
        return info;
    }
	
	public static Item2 readDataRecord(DataInputStream in) {
        if (in == null) {
            return null;
        }
        Item2 record;
        (record = new Item2()).readFromStream(in, false);
        return record;
    }
	
	private static Vector readInfoList(DataInputStream dis) throws IOException {
		Vector info = new Vector();
		int size = 0;
		// A negative count returns null and zero returns an empty Vector, so callers can tell
		// "absent" from "empty".
		if ((size = dis.readByte()) < 0) {
			return null;
		}
		if (size == 0) {
			return info;
		}
		for (int i = 0; i < size; i++) {
			Place info2 = new Place();
			info2.read(dis);
			info.addElement(info2);
		}
		return info;
	}
	
	private static short[][] readShortTable(DataInputStream dis) throws IOException {
		int size = 0;
		if ((size = dis.readShort()) < 0) {
		return null;
	}
	// Zero and negative counts both return null and never an empty table.
	if (size == 0) {
		return null;
	}
	short[][] array = new short[size][4];
	for (int i = 0; i < size; i++) {
		array[i][0] = (short)dis.readShort();
		array[i][1] = (short)dis.readShort();
		array[i][2] = (short)dis.readShort();
		array[i][3] = (short)dis.readShort();
	}
		return array;
	}
	
	private static Unit[] readEntities(DataInputStream dis, byte b) throws IOException {
        int n = 0;
        // A negative count returns an empty array, and a count of zero returns one as well.
        if ((n = dis.readShort()) < 0)
            return new Unit[0];
        Unit[] array = new Unit[n];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Unit.read(dis, b);
            // Bit 0 of b means each entity is followed by a partner record. That record is read
            // even when the entity is null so the stream stays aligned.
            if ((b & 0x1) != 0x0) {
                Unit object = readObject(dis, false, false);
                if (array[i] != null) {
                	array[i].partner = object;
                	array[i].syncPartnerPosition();
                }
            }
        }
        return array;
    }
	
	private static Unit readObject(final DataInputStream dis, boolean unitFlag, boolean unitFlag2) throws IOException {
        if (dis == null) return null;
        byte b2 = 0;
        byte b = 0;
        byte rawAttrA = 0;
        int level = 0;
        // A type id of zero or less marks an absent record, and nothing more is read for it.
        if ((level = dis.readInt()) <= 0) {
            return null;
        }
        // Without unitFlag only the short form is read: id, title and two flag bytes.
        if (!unitFlag) {
            Unit info = new Unit();
            info.kind = 4;
            info.typeId = level;
            info.title = dis.readUTF();
            b2 = dis.readByte();
            b = dis.readByte();
            // The first byte read is the low byte, so b2 = 0x34 and b = 0x12 give 0x1234.
            info.bitsA = ((b & 0xFF) << 8 | (b2 & 0xFF));
            return info;
        }
        Hero info2 = new Hero();
        ((Unit) info2).kind = 4;
        info2.typeId = level;
        info2.title = dis.readUTF();
        b2 = dis.readByte();
        b = dis.readByte();
        info2.elementType = dis.readByte();
        rawAttrA = dis.readByte();
        ((Unit) info2).level = rawAttrA;
        info2.itemText = dis.readUTF();
        info2.currentMana = dis.readInt();
        info2.maxMana = dis.readInt();
        info2.attackPower = dis.readShort();
        info2.weightValue = dis.readShort();
        info2.weaponType = dis.readByte();
        info2.rangedBonus = dis.readInt();
        info2.attackBonus = dis.readInt();
        info2.defenseBonus = dis.readInt();
        info2.swordSkill = dis.readShort();
        info2.axeSkill = dis.readShort();
        // The skill order here differs from readPlayer, because magic comes before shield.
        info2.magicSkill = dis.readShort();
        info2.shieldSkill = dis.readShort();
        info2.spearSkill = dis.readShort();
        info2.bowSkill = dis.readShort();
        info2.armorValue = (short)dis.readByte();
        info2.shieldValue = (short)dis.readByte();
        info2.damageValue = (short)dis.readByte();
        info2.healValue = (short)dis.readByte();
        info2.poisonValue = (short)dis.readByte();
        info2.burnValue = (short)dis.readByte();
        info2.frostValue = dis.readShort();
        info2.shockValue = dis.readShort();
        info2.lightValue = dis.readShort();
        info2.holyValue = dis.readShort();
        info2.earthValue = dis.readShort();
        info2.windValue = dis.readShort();
        info2.darkValue = dis.readShort();
        final int[] array = { dis.readInt(), dis.readInt() };
        final int[] array2 = { dis.readInt(), dis.readInt() };
        final int[] array3 = { dis.readInt(), dis.readInt() };
        info2.levelA = array[0];
        info2.levelC = array[1];
        info2.levelE = array2[0];
        info2.levelB = array2[1];
        info2.levelD = array3[0];
        info2.levelF = array3[1];
        // Clan strings are kept in static fields, so each full record overwrites the previous
        // values.
        clanName2 = dis.readUTF();
        clanMotto = dis.readUTF();
        clanOwner = dis.readUTF();
        info2.energy = dis.readByte();
        info2.maxEnergy = dis.readByte();
        info2.currentHealth = dis.readInt();
        info2.currentStamina = dis.readShort();
        for (int i = 0; i < 4; ++i) {
            info2.itemSlots[i] = dis.readShort();
        }
        info2.bitsA = (((b & 0xFF) << 8) | (b2 & 0xFF));
        Vector items = readItemList(dis, false);

        // Both branches allocate a fresh 28-slot array, so the old contents are dropped.
        if (unitFlag2) {
            fillSlotsByIndex(Unit.secondarySlots = new AttributeFormatter[28], items);
            copyStateToAction(localPlayer, info2);
        }
        else {
            fillSlotsByIndex(inventoryItems = new AttributeFormatter[28], items);
        }
        return info2;
    }
	
	private static void readExtras(final DataInputStream dis, final Track info) throws IOException {
        if (info == null) return;
        int size = 0;
        size = dis.readByte();
        // Both vectors are replaced even when their counts are zero. A negative count leaves them
        // empty.
        info.children = new Vector();
        for (int i = 0; i < size; ++i) {
            final int[] array = new int[4];
            array[0] = dis.readByte();
            array[1] = dis.readByte();
            array[2] = dis.readByte();
            array[3] = dis.readInt();
            info.children.addElement(array);
        }
        size = 0;
        size = dis.readByte();
        info.history = new Vector();
        for (int j = 0; j < size; ++j) {
            final int[] array6 = new int[11];
            array6[0] = dis.readByte();
            array6[1] = dis.readByte();
            array6[2] = dis.readShort();
            array6[3] = dis.readShort();
            array6[4] = dis.readInt();
            array6[5] = dis.readShort();
            array6[6] = dis.readShort();
            array6[7] = dis.readShort();
            array6[8] = dis.readInt();
            array6[9] = dis.readByte();
            array6[10] = dis.readByte();
            info.history.addElement(array6);
        }
    }
	
	private static Vector readTradeOffers(final DataInputStream dis) throws IOException {

		// a list with player records

		 Vector info2 = new Vector();
         short size = 0;

         // A negative count also returns an empty list, because the loop does not run.
         if ((size = dis.readShort()) == 0) {
             return info2;
         }
         int i = 0;
         while (i < size) {
             final PlayerRecord record = new PlayerRecord();
             record.cost = dis.readInt();

             record.title2 = dis.readUTF();
             record.tier3 = dis.readShort();
             record.maxHp = dis.readInt();
             // Unused fields must still be consumed so the next record starts at the right byte.
             dis.readInt();
             dis.readInt();
             dis.readInt();
             record.unpackFlags(dis.readByte());
             dis.readInt();

             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readInt();

             record.subKind = dis.readByte();
             record.flags2 = dis.readByte();
             dis.readByte();
             record.rewardA = dis.readInt();
             record.startTime = dis.readLong();
             dis.readByte();
             record.rewardB = dis.readInt();
             record.entries = readItemList(dis, false);

             final byte b3 = dis.readByte();

             // A positive flag byte means a linked block with its own item list follows.
             if (b3 > 0) {

                 record.link = new ItemList();

            dis.readInt();
            dis.readInt();
            dis.readUTF();
            dis.readShort();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readShort();
            dis.readByte();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            record.link.items = readItemList(dis, false);
             }
		info2.addElement(record);
		++i;
		 }
		 return info2;
	}
	
	private static void readObjectList(DataInputStream in, Vector to) throws IOException {
		int size = 0;
		if ((size = in.readByte()) < 0)
			return;
		if (size == 0)
			return;
		int b;
		for (int i = 0; i < size; ++i) {
			MailInfo record = null;
			record = MailInfo.read(in);
			// A non-zero byte means a tool record follows. The flags byte comes after it in either
			// case.
			if ((b = in.readByte()) != 0) {
				record.tool = readRecord(in);
			}
			record.flags = in.readByte();
			to.addElement(record);
		}
	}

    // Parsers that turn server replies into game state (items, shop entries, events, records,
    // configuration and notices) and a few request query builders.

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
                ItemBag bag = localPlayer.attributes;
                // savedIndex is 1-based, so day 1 maps to dayRewards[0]. Only the upper bound is
                // checked against counter.
                int index = MarriagePanel.savedIndex - 1;
                if (index <= counter) {
                    Equipment eq = dayRewards[index].tool;
                    if (eq == null) {
                        eq = Equipment.create(eq.id);
                    }
                    bag.findStack(eq, eq.slot);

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
                            Strings.get(327),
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
                    buyOption.name = dis.readUTF();
                    buyOption.level = dis.readByte();
                    int a = dis.readInt();
                    buyOption.expiresAt = System.currentTimeMillis() + a * 1000;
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
                photoinfo.money = dis.readInt();
                photoinfo.title = dis.readUTF();

                photoinfo.money2 = dis.readInt();
                photoinfo.address = dis.readUTF();
                photoinfo.phone = dis.readUTF();
                int tempYear = dis.readInt();
                int tempMonth = dis.readInt();
                int tempDay = dis.readInt();

                photoinfo.year = tempYear;

                photoinfo.month = tempMonth;
                photoinfo.day = tempDay;

                photoinfo.remark = dis.readUTF();
                photoinfo.hour = dis.readInt();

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
                photoinfo.time = dis.readLong();
                photoinfo.phone = dis.readUTF();
                photoinfo.address = dis.readUTF();
                photoinfo.home = dis.readByte();
                photoinfo.status = dis.readByte();
                photoinfo.remark = dis.readUTF();
                photoinfo.title = dis.readUTF();

                int tempYear = dis.readInt();
                int tempMonth = dis.readInt();
                int tempDay = dis.readInt();
                photoinfo.year = tempYear;
                photoinfo.month = tempMonth;
                photoinfo.day = tempDay;

                photoinfo.money = dis.readInt();
                photoinfo.money2 = dis.readInt();
                photoinfo.hour = dis.readInt();

                photoinfo.pageNo = dis.readShort();
                photoinfo.level = dis.readShort();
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
        uri += "&pid=" + localPlayer.typeId;
        uri += "&shop=" + idx;
        return uri;
    }

    public static String buildShopRefreshUrl(int bias) {
        String uri = "r=108";
        uri += "&pid=" + localPlayer.typeId;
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
                    itemRes.copyFrom(eq);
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
                Strings.userId = dis.readUTF();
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
                Clock.entityList = readActorList(dis);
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
            Clock.entityList = readActorList(dis);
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

    /*
     * Shared static state plus parsers for server packets. Most packets start with a tag byte and a
     * short code, where a negative code is followed by a UTF error text.
     */

   public static byte option = 0;
   private static byte[] rawData = null;
   private static short[][] table = null;
   public static boolean requestPending = false;
   public static int slotId;
   private static Hashtable registry = new Hashtable();
   public static Vector equipmentList = new Vector();
   private static byte stage = 0;
   public static byte listType = 0;
   public static short code;
   public static int index = 0;
   private static short[] offsets = null;
   public static byte subMode = 0;
   public static int selection = 0;
   public static int[] values = null;
   public static int total = 0;
   public static int amount = 0;
   public static int arenaIsApply;
   public static int arenaApplyLevel;
   public static String token = "";
   public static boolean needsRefresh = false;
   public static boolean hasError = false;
   public static int offset = 0;
   public static int targetIndex = -1;
   public static int position = 0;
   public static int selectedId = -1;
   public static boolean loginFailed = false;
   public static Hero[] players;

   public static int parseHeader(byte[] data) {
      // A null packet, a first byte other than 57, or any read failure returns -11.
      if(data == null) {
         return -11;
      } else {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(byteStream);

         try {
            byte tag;
            if((tag = input.readByte()) != 57) {
               return -11;
            } else {
               short result;
               // A negative result is returned as it is, with its text kept in errorMessage.
               if((result = input.readShort()) < 0) {
                  Strings.errorMessage = input.readUTF();
                  return result;
               } else {
                  // The second string is read only to move past it. A non-negative result always
                  // returns 0, whatever its value.
                  String first = input.readUTF();
                  input.readUTF();
                  String third = input.readUTF();
                  Strings.primaryText = first;
                  Strings.secondaryText = third;
                  return 0;
               }
            }
         } catch (Exception e) {
            return -11;
         }
      }
   }

   public static String buildUserQuery() {
      String query;
      return query = (new StringBuffer()).append("r=58&lan=0&v=72280&uid=").append(Strings.userId).toString();
   }

   public static int createPlayer(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code = input.readShort();
         // The code goes into result first, so on a read failure result can hold it without the
         // entries that should follow. On success result holds the code, then either the error
         // text or a boolean[2] and a String[2].
         result.addElement(new Integer(code));
         if(code < 0) {
            result.addElement(input.readUTF());
            return 0;
         } else {
            boolean firstFlag = input.readBoolean();
            boolean secondFlag = input.readBoolean();
            String firstText = input.readUTF();
            String secondText = input.readUTF();
            result.addElement(new boolean[]{firstFlag, secondFlag});
            result.addElement(new String[]{firstText, secondText});
            return 0;
         }
      } catch (Exception e) {
         return -11;
      }
   }

   public static int parseResultCode2(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      short code = 0;

      try {
         input.readByte();
         if((code = input.readShort()) < 0) {
            hasError = true;
            Strings.errorMessage = input.readUTF();
            return 8;
         }
      } catch (Exception e) {
         ;
      }

      // A packet too short to hold the code leaves code at 0, so it also returns 11. A positive
      // code returns 0.
      if(code == 0) {
         return 11;
      } else {
         return 0;
      }
   }

   public static int readMessage(byte[] data, StringBuffer out) {
      byte kind = 0;

      try {
         // Byte 0 is not read. The kind comes from byte 1 and the text from byte 2 on. With 2
         // bytes or fewer an empty string is appended. If anything fails, out is left unchanged
         // and the kind read so far, or 0, is returned.
         kind = data[1];
         String text = "";
         int length;
         if((length = data.length - 2) > 0) {
            byte[] body = new byte[length];
            System.arraycopy(data, 2, body, 0, length);
            text = new String(Strings.decode(body), "UTF-8");
         }

         out.append(text);
      } catch (Exception e) {
         ;
      }

      return kind;
   }

   public static int parseEffects(byte[] data) {
      // The list is cleared before the tag is checked, so a packet with the wrong tag or a read
      // failure still leaves it empty.
      Effect.list.removeAllElements();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         byte tag;
         if((tag = input.readByte()) != 12) {
            return 255;
         } else {
            int readTurn = input.readInt();
            // This is compared before updateTime stores the new time slot. When a packet repeats
            // the current time slot, every effect in it is skipped.
            boolean sameTurn = timeSlot == readTurn;
            updateTime(readTurn);
            Unit[] units = readEntities(input, (byte)3);
            short length;
            byte[] effectData = new byte[length = input.readShort()];
            input.read(effectData);
            Effect[] effects = Effect.parseAll(effectData);

            for(int n = 0; n < effects.length; ++n) {
               Effect effect;
               // The player's own effects of types 1, 2, 3, 11 and 12 are dropped here. Effects of
               // other owners, and the player's other types, go on.
               if((effect = effects[n]) != null && !sameTurn && (effect.getOwnerId() != localPlayer.typeId || effect.type != 1 && effect.type != 2 && effect.type != 11 && effect.type != 12 && effect.type != 3)) {
                  if(effect.type == 7) {
                     short start = (short) effect.param;
                     byte count;
                     // The target range must lie inside units. For example, start 2 and count 3
                     // take units 2 to 4, so units must have at least 5 entries.
                     if((count = effect.count) <= 0 || start < 0 || start + count - 1 >= units.length) {
                        continue;
                     }

                     Unit[] targets = new Unit[count];

                     for(int t = 0; t < count; ++t) {
                        targets[t] = units[start + t];
                     }

                     effect.targets = targets;
                  } else if(effect.type == 37 || effect.type == 38 || effect.type == 40 || effect.type == 41) {
                     Effect.addSpecial(effect);
                     continue;
                  }

                  Effect.add(effect);
               }
            }

            readMessages(input);
            return 0;
         }
      } catch (Exception e) {
         return 6;
      }
   }

   public static int parseSyncData(byte[] data, Vector effects, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      byte[] effectData = new byte[12];

      try {
         byte tag = input.readByte();
         short code = input.readShort();
         // Tag 106 marks a quiet packet. Its error lines are posted without the prefix, and it
         // returns 0 instead of setting loginFailed.
         boolean quiet = tag == 106;
         if(code < 0) {
            String text;
            String[] lines;
            if((lines = Strings.split(text = input.readUTF(), "\n")) != null) {
               for(int n = 0; n < lines.length; ++n) {
                  String line = lines[n];
                  if(!quiet) {
                     line = (new StringBuffer()).append("b").append(line).toString();
                  }

                  Clock.postMessage("", line);
               }
            }

            if(quiet) {
               return 0;
            } else {
               loginFailed = true;
               return 11;
            }
         } else {
            if(needsRefresh) {
               needsRefresh = false;
               GameRenderer.invalidate();
            }

            short effectCount = input.readShort();

            // Each effect record is a fixed 12 bytes, read into a buffer that is used again for
            // every record.
            for(int n = 0; n < effectCount; ++n) {
               try {
                  Strings.readFully(input, effectData, 0, 12);
               } catch (Exception e) {
                  ;
               }

               Effect effect;
               if((effect = Effect.parse(effectData)) != null) {
                  effects.addElement(effect);
               }
            }

            Vector equipments = readRecordList(input);
            Vector attributes = readItemList(input, true);
            Unit linked;
            // The linked unit becomes the partner and is placed next to the player before its
            // sprite is built.
            if((linked = readObject(input, true, true)) != null) {
               ((Unit)localPlayer).partner = linked;
               localPlayer.syncPartnerPosition();
               ((Unit)localPlayer).partner.sprite = ((Unit)localPlayer).partner.createSprite(false);
               ((Unit)localPlayer).partner.applyFacing(((Unit)((Unit)localPlayer).partner).facing);
            }

            byte messageCount = input.readByte();

            for(int n = 0; n < messageCount; ++n) {
               input.readByte();
               input.readInt();
               input.readUTF();
               int length;
               byte[] body = new byte[length = input.readByte() & 255];
               Strings.readFully(input, body, 0, length);
               String message;
               if(Clock.isServerCommand(message = new String(Strings.decode(body), "UTF-8"))) {
                  Clock.handleServerCommand(message);
               } else if(message.length() > 1) {
                  // The first character of each message is dropped, so a message of one character
                  // adds nothing.
                  out.append(message.substring(1, message.length()));
               }
            }

            // Equipment and attributes are registered only after the message loop has read to the
            // end. A packet that is cut short in the messages throws first, so nothing from it is
            // registered.
            Enumeration equipmentItems = equipments.elements();

            while(equipmentItems.hasMoreElements()) {
               Equipment equipment;
               if((equipment = (Equipment)equipmentItems.nextElement()) != null) {
                  registerItemDef(equipment);
               }
            }

            Enumeration attributeItems = attributes.elements();

            while(attributeItems.hasMoreElements()) {
               AttributeFormatter attribute;
               if((attribute = (AttributeFormatter)attributeItems.nextElement()) != null) {
                  addMenuEntry(attribute);
               }
            }

            int flags;
            // Returning 27 needs all three: bit 8 set in the flags from applying the effects, a
            // target state of 0, and autoAttack on. Any other case returns 10.
            if(((flags = Effect.applyAll(effects)) & 8) == 0 || getTargetState(targetIndex) != 0 || !autoAttack) {
               return 10;
            }

            return 27;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseItemResponse(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            readItemList(input, result);
            return 10;
         }
      } catch (Exception e) {
         // A failure also returns 10, so callers cannot tell it from success.
         return 10;
      }
   }

   // The request that parseMapData cancels when its reply carries an error; null when none.
   private static CountdownTask pendingRequest = null;

   private static CountdownTask getPendingRequest() {
      return pendingRequest;
   }

   public static int parseMapData(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            // Any pending request is cancelled before the error text is stored.
            CountdownTask request;
            if((request = getPendingRequest()) != null) {
               request.cancel();
            }

            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            int[][] grid = readIntTable(input);
            applyItemTimers(grid);
            if(localPlayer != null) {
               ((Unit)localPlayer).phase = 3;
            }

            return 0;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseMailList(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            // The count is a signed byte, so only 0 to 127 entries are read.
            byte count = input.readByte();

            for(int n = 0; n < count; ++n) {
               MailEntry entry;
               (entry = new MailEntry()).kind = input.readByte();
               entry.text = input.readUTF();
               entry.value = input.readInt();
               result.addElement(entry);
            }

            return 0;
         }
      } catch (Exception e) {
         // A failure returns 0, and any entries read before it stay in result.
         return 0;
      }
   }

   public static int parseEffectUpdate(byte[] data, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      byte[] effectData = new byte[12];
      Vector effects = new Vector();

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            // The error text goes to out, and 0 is returned. Success appends text 500 and returns
            // 10.
            out.append(input.readUTF());
            return 0;
         } else {
            short effectCount = input.readShort();

            for(int n = 0; n < effectCount; ++n) {
               try {
                  Strings.readFully(input, effectData, 0, 12);
               } catch (Exception e) {
                  ;
               }

               Effect effect;
               if((effect = Effect.parse(effectData)) != null) {
                  effects.addElement(effect);
               }
            }

            Effect.applyAll(effects);
            out.append(Strings.getText(500));
            return 10;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseSlotResult(byte[] data, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      byte[] effectData = new byte[12];
      Vector effects = new Vector();

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            // Only the error path clears requestPending.
            requestPending = false;
            out.append(input.readUTF());
            return 0;
         } else {
            // slotId is stored before the result byte is handled, so it changes even when the
            // result matches no case.
            slotId = input.readInt();
            byte result = input.readByte();
            short effectCount = input.readShort();

            for(int n = 0; n < effectCount; ++n) {
               try {
                  Strings.readFully(input, effectData, 0, 12);
               } catch (Exception e) {
                  ;
               }

               Effect effect;
               if((effect = Effect.parse(effectData)) != null) {
                  effects.addElement(effect);
               }
            }

            byte hasEquipment;
            if((hasEquipment = input.readByte()) > 0) {
               Equipment equipment = readRecord(input);
               registerItemDef(equipment);
            }

            // Only result 2 applies the parsed effects. Results 3 and 4 only set the slot state,
            // and other values change nothing here.
            switch (result) {
               case 2:
                  Effect.applyAll(effects);
                  setSlotState(slotId, (byte)2);
                  out.append(Strings.getText(501));
                  break;
               case 3:
                  setSlotState(slotId, (byte)3);
                  out.append(Strings.getText(502));
                  break;
               case 4:
                  setSlotState(slotId, (byte)4);
                  out.append(Strings.getText(499));
                  break;
               default:
                  break;
            }

            return 10;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseEquipmentList(byte[] data, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         int ownerId;
         // A negative owner id marks an error and is followed by its text. There is no separate
         // result code in this packet.
         if((ownerId = input.readInt()) < 0) {
            out.append(input.readUTF());
            return 10;
         } else {
            listType = input.readByte();
            // The count is read unsigned, from 0 to 255 entries.
            int count = input.readByte() & 255;
            Vector list = new Vector();

            for(int n = 0; n < count; ++n) {
               Equipment equipment;
               if((equipment = readRecord(input)) != null) {
                  int firstStat = input.readInt();
                  int secondStat = input.readInt();
                  int thirdStat = input.readInt();
                  // For a boss level only the third stat is kept, as pendingZ. The three ints are
                  // still read so that the stream stays aligned.
                  if(isBossLevel(ownerId)) {
                     equipment.pendingZ = thirdStat;
                  } else {
                     equipment.pendingX = firstStat;
                     equipment.pendingY = secondStat;
                     equipment.pendingZ = thirdStat;
                  }

                  list.addElement(equipment);
                  if(ownerId == localPlayer.typeId) {
                     Equipment owned;
                     // An item the player lacks is added as owned with a count of 10000. An item
                     // already held but not owned only gets its owned fields set.
                     if((owned = localPlayer.attributes.findItemById(equipment.id)) == null) {
                        Equipment added;
                        (added = new Equipment()).pendingCount = 10000;
                        added.name = equipment.name;
                        added.bonusB = equipment.bonusB;
                        added.slot = equipment.slot;
                        added.pending = true;
                        added.id = equipment.id;
                        localPlayer.attributes.addItem(added);
                     } else if(!owned.pending) {
                        owned.pending = true;
                        owned.pendingDuration = equipment.pendingDuration;
                        owned.pendingX = equipment.pendingX;
                        owned.pendingY = equipment.pendingY;
                        owned.pendingZ = equipment.pendingZ;
                     }
                  }
               }
            }

            // For the player, the list goes into the inventory and equipmentList is kept. For any
            // other owner it replaces equipmentList.
            if(ownerId == localPlayer.typeId) {
               localPlayer.attributes.addAllItems(equipmentList);
            } else {
               equipmentList = list;
            }

            return 10;
         }
      } catch (Exception e) {
         // A failure returns 10, the same as success. This includes the case where localPlayer is
         // null.
         return 10;
      }
   }

   public static int parseEquipmentPage(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            byte page = input.readByte();
            byte count = input.readByte();

            for(int n = 0; n < count; ++n) {
               Equipment equipment;
               if((equipment = readRecord(input)) != null) {
                  result.addElement(equipment);
               }
            }

            // On success the page byte is returned, and on a read failure -1.
            return page;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   private static void readMessages(DataInputStream input) throws IOException {
      // Trailing messages are optional, and nothing is read once the stream is used up.
      if(input.available() <= 0) {
         ;
      } else {
         byte count = input.readByte();

         for(int n = 0; n < count; ++n) {
            byte kind = input.readByte();
            int senderId = input.readInt();
            String sender = input.readUTF();
            int length;
            // The body length is one unsigned byte, from 0 to 255.
            byte[] body = new byte[length = input.readByte() & 255];
            Strings.readFully(input, body, 0, length);
            String text;
            // Texts that decode to an empty string are ignored.
            if((text = new String(Strings.decode(body), "UTF-8")).length() >= 1) {
               if(Clock.isServerCommand(text)) {
                  Clock.handleServerCommand(text);
               } else {
                  Message message;
                  Clock.onMessage(message = new Message(sender, senderId, text, kind));
               }
            }
         }

      }
   }

   public static String buildConfigQuery() {
      String query;
      return query = (new StringBuffer()).append("r=124&v=72280&cp=").append(channelCode).append("&hs=").append(handshakeToken).toString();
   }

   public static String buildProductQuery(int productId) {
      String query;
      // Same as the config query, with the product id appended.
      return query = (new StringBuffer()).append("r=124&v=72280&cp=").append(channelCode).append("&hs=").append(handshakeToken).append("&pid=").append(productId).toString();
   }

   public static int parseConfig(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         input.readShort();
         String json = input.readUTF();
         JsonValue config;
         readConfigValue(config = new JsonValue(json), "buy_queues");
         readConfigValue(config, "daily_reward");
         readConfigValue(config, "auto_equip");
         readConfigValue(config, "daily_mission");
         readConfigValue(config, "daily_mission_refresh_time");
         readConfigValue(config, "daily_mission_refresh_cost");
         readConfigValue(config, "auto_assigned_cp");
         readConfigValue(config, "arena_apply_arena_level");
         String applied;
         // arenaIsApply is stored before the level is parsed, so a failure on the level keeps the
         // new apply flag. A key with no default gives null here. Integer.parseInt then throws,
         // the catch returns 0, and the field keeps its old value.
         arenaIsApply = Integer.parseInt(applied = readConfigValue(config, "arena_is_apply"));
         String applyLevel;
         arenaApplyLevel = Integer.parseInt(applyLevel = readConfigValue(config, "arena_apply_arena_level"));
         return 0;
      } catch (Exception e) {
         return 0;
      }
   }

   // Falls back to a default value when the key is missing from the config.
   private static String readConfigValue(JsonValue config, String key) {
      String value = null;

      try {
         value = config.getString(key);
      } catch (WrappedException e) {
         e.printStackTrace();
         if(key == "chartboost_status") {
            return "0";
         }

         if(key == "chartboost_exclude_cp") {
            return "0";
         }

         if(key == "review_level") {
            return "0";
         }

         if(key == "buy_queues") {
            return "false";
         }

         if(key == "review_tips") {
            return "";
         }

         if(key == "daily_reward") {
            return "false";
         }

         if(key == "auto_equip") {
            return "false";
         }

         if(key == "daily_mission") {
            return "0";
         }

         if(key == "daily_mission_refresh_time") {
            return "8";
         }

         if(key == "daily_mission_refresh_cost") {
            return "m2:1000";
         }

         if(key == "arena_apply_arena_level") {
            return "0";
         }

         if(key == "arena_is_apply") {
            return "0";
         }

         if(key == "auto_assigned_cp") {
            return "1:4,2:4,3:6,4:8,5:8,6:4";
         }

         if(key == "enable_new_mycard") {
            return "0";
         }
      }

      return value;
   }

   private static void readNoticeText(DataInputStream input) throws IOException {
      if(input.available() <= 0) {
         ;
      } else {
         byte count = input.readByte();
         String notice = "";

         for(int n = 0; n < count; ++n) {
            input.readByte();
            input.readInt();
            input.readUTF();
            int length;
            byte[] body = new byte[length = input.readByte() & 255];
            Strings.readFully(input, body, 0, length);
            String text;
            if((text = new String(Strings.decode(body), "UTF-8")).length() >= 1) {
               if(Clock.isServerCommand(text)) {
                  Clock.handleServerCommand(text);
               } else if(text.startsWith("x")) {
                  notice = (new StringBuffer()).append(notice).append(text.substring(1, text.length())).append("\n").toString();
               }
            }
         }

         // When no notice is gathered, errorMessage is cleared to null instead of set to an empty
         // string.
         if(notice == null || notice.equals("")) {
            Strings.errorMessage = null;
         } else {
            Strings.errorMessage = notice;
         }

      }
   }

    /*
     * Static game state plus decoders for server replies. Each decoder reads big-endian fields in a
     * fixed order, and reordering any read shifts every field after it.
     */

	public static boolean stateFlag = false;
	public static int lastIndex = -1;

	public static int decodeHeader(byte[] abyte0) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		Vector vector = null;
		byte byte0 = 0;
		int i = 0;
		int j = 0;
		short word0 = 0;
		try {
			datainputstream.readByte();
			byte0 = datainputstream.readByte();
			j = datainputstream.readInt();
			word0 = datainputstream.readShort();
			i = datainputstream.readByte();
			vector = readItemDefs(datainputstream);
			datainputstream.readByte();
			readMessages(datainputstream);
		} catch (Exception exception) {
			Clock.battle.entries = null;
			return 24;
		}

		Clock.battle.slot = byte0;
		Clock.battle.offset = j;
		// Kind 12 stores only slot and offset and returns 0; the entry list read above is
		// discarded.
		if (i == 12) {
			return 0;
		}

		for (int l = 0; l < vector.size(); l++) {
			vector.elementAt(l);
		}

		Clock.battle.setEntries(vector);
		Clock.messageQueue = Clock.battle.entries;
		Clock.battle.offset = j;
		// The toSeconds result is taken as seconds; for example, 60 gives an endTime of now +
		// 60,000 ms.
		Clock.battle.endTime = System.currentTimeMillis() + Strings.unsignedShort(word0) * 1000;
		Clock.battle.kind = (byte) i;
		deathTimer = (byte) i;
		return 24;
	}

	public static int decodeRoomList(byte[] data, Vector list) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		try {
			byte category = in.readByte();
			short result = in.readShort();

			if (result < 0) {
				Strings.errorMessage = in.readUTF();
				return result;
			}

			// This takes effect before the remaining fields are read, so it stays even if a later
			// read fails.
			if (category == 35) {
				((Unit) localPlayer).phase = 2;
			}

			int code = in.readInt();
			byte flag = in.readByte();
			short value1 = in.readShort();
			short value2 = in.readShort();
			byte type = in.readByte();

			Hero[] actiArr = readNpcArray(in);
			// Slots are indexed by tier2 in the range 0..19. Heroes outside that range are
			// dropped, and a later hero with the same tier2 replaces an earlier one.
			Hero[] actiArr2 = new Hero[20];

			for (int i = 0; i < actiArr.length; i++) {
				Hero acti = actiArr[i];

				if (acti != null && acti.tier2 >= 0 && acti.tier2 < actiArr2.length) {
					actiArr2[acti.tier2] = acti;
				}
			}

			Battle battle = new Battle(0L, actiArr2, 0, (byte) 1);
			battle.stateCode = 1;
			battle.phaseCode = flag;
			battle.battleId = code;
			battle.mapCode = value1;
			battle.endTime = System.currentTimeMillis() + Strings.unsignedShort(value2) * 1000;

			list.addElement(battle);

			counter3 = code;
			deathTimer = type;
			return result;
		} catch (IOException e) {
			return -11;
		}
	}

	public static int decodeRecord(byte[] abyte0, Track track) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		byte byte0 = -1;
		short word0 = 0;
		try {
			datainputstream.readByte();
			byte0 = datainputstream.readByte();
			word0 = datainputstream.readShort();
			if (word0 < 0) {
				Strings.errorMessage = datainputstream.readUTF();
				return word0;
			}
			switch (byte0) {
				case 1:
					DataInputStream datainputstream2 = datainputstream;
					Track track2 = track;
					// A null track skips the section, but the section byte is still returned.
					if (track2 != null) {
						try {
							track2.sourceId = datainputstream2.readInt();
							// An id of 0 or below means no further fields follow.
							if (track2.sourceId > 0) {
								track2.kind = datainputstream2.readByte();
								track2.title = datainputstream2.readUTF();
								track2.setTag(0, datainputstream2.readUTF());
								track2.weight = datainputstream2.readInt();
								track2.level = datainputstream2.readInt();
								track2.count = datainputstream2.readInt();
								track2.total = datainputstream2.readInt();
								track2.score = datainputstream2.readInt();
								track2.power = datainputstream2.readInt();
								track2.speed = datainputstream2.readInt();
								track2.range = datainputstream2.readInt();
								track2.cost = datainputstream2.readInt();
								track2.typeCode = datainputstream2.readByte();
								track2.hours = datainputstream2.readInt();
								track2.minutes = datainputstream2.readInt();
								track2.seconds = datainputstream2.readInt();
								track2.subType = datainputstream2.readByte();
								track2.year = datainputstream2.readShort();
								track2.trackNumber = datainputstream2.readInt();

								// The skipped long here and the skipped int below keep the
								// remaining fields aligned.
								datainputstream2.readLong();

								track2.artist = datainputstream2.readUTF();
								track2.album = datainputstream2.readUTF();
								track2.genre = datainputstream2.readUTF();
								track2.studio = datainputstream2.readUTF();
								track2.producer = datainputstream2.readUTF();
								track2.url = datainputstream2.readUTF();
								track2.path = datainputstream2.readUTF();
								track2.rank = datainputstream2.readInt();
								track2.state = datainputstream2.readByte();
								track2.mode = datainputstream2.readByte();

								datainputstream2.readInt();

								track2.note = datainputstream2.readUTF();
								track2.durationMinutes = datainputstream2.readInt();
								track2.comment = datainputstream2.readUTF();
								track2.position = datainputstream2.readInt();
								track2.offset = datainputstream2.readInt();
							}
						} catch (Exception exception) {
						}
					}
					break;

				case 2:
					readExtras(datainputstream, track);
					break;

				case 3:
					DataInputStream datainputstream3 = datainputstream;
					Track track3 = track;
					if (track3 != null) {
						try {
							track3.setTag(0, datainputstream3.readUTF());
							track3.setTag(1, datainputstream3.readUTF());
							track3.setTag(2, datainputstream3.readUTF());

							track3.setTag(3, datainputstream3.readUTF());

							track3.setTag(4, datainputstream3.readUTF());
						} catch (Exception exception) {
						}
					}
					break;

				default:
					break;
			}
		} catch (Exception exception1) {
		}
		// Returns the section byte. It is -1 if the stream ended before it, or the negative status
		// code if one was sent. Read failures inside a section leave the track partly filled.
		return byte0;
	}

	public static int decodeTaskList(byte[] abyte0, Vector vector, int ai[]) {
		// Two output slots are required before anything is read.
		if (ai.length < 2) {
			return -3;
		}
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		short word0 = -1;
		try {
			datainputstream.readByte();
			word0 = datainputstream.readShort();
			// Unlike the sibling decoders, an error reply is skipped and 0 is returned, not the
			// status.
			if (word0 < 0) {
				datainputstream.readUTF();
				return 0;
			}
			for (int i = 0; i < word0; i++) {
				Track track = new Track();
				track.sourceId = datainputstream.readInt();
				track.title = datainputstream.readUTF();
				track.rating = datainputstream.readInt();
				track.hours = datainputstream.readInt();
				track.minutes = datainputstream.readInt();
				track.seconds = datainputstream.readInt();
				vector.addElement(track);
			}

			byte byte0 = datainputstream.readByte();
			byte byte1 = datainputstream.readByte();
			ai[0] = byte0;
			ai[1] = byte1;
			cameraY = datainputstream.readInt();
			cameraZ = datainputstream.readInt();
			actionCount = datainputstream.readInt();
			cameraX = datainputstream.readInt();
		} catch (Exception exception) {
		}
		// Always 0. Tracks read before a failure stay in the vector.
		return 0;
	}

	public static int decodeSelectionList(byte[] abyte0, Vector vector) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		// The vector is emptied first, so an error or failed read leaves it empty or partial.
		vector.removeAllElements();
		short word0 = -1;
		try {
			datainputstream.readByte();
			word0 = datainputstream.readShort();
			if (word0 < 0) {
				Strings.errorMessage = datainputstream.readUTF();
				return word0;
			}
			byte byte0 = datainputstream.readByte();
			// The count is a signed byte, so at most 127 entries; a negative value yields none.
			for (int i = 0; i < byte0; i++) {
				Hero hero;
				(hero = new Hero()).typeId = datainputstream.readInt();
				hero.title = datainputstream.readUTF();
				hero.turnOrder = datainputstream.readInt();
				vector.addElement(hero);
			}

			// A null localPlayer throws here, and the exception is swallowed after the list is
			// already filled.
			localPlayer.turnOrder = datainputstream.readInt();
		} catch (Exception exception) {
		}
		return 0;
	}

	public static int decodeActorList(byte[] abyte0, Vector vector) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			datainputstream.readByte();
			short word0 = datainputstream.readShort();
			// An error reply returns 0 without reading the message text.
			if (word0 < 0) {
				return 0;
			}

			scrollOffset = datainputstream.readInt();
			for (int i = 0; i < word0; i++) {
				Unit unit = new Unit();
				unit.typeId = datainputstream.readInt();
				unit.title = datainputstream.readUTF();
				unit.level = datainputstream.readByte();
				unit.variant = datainputstream.readByte();
				unit.tier = datainputstream.readByte();
				unit.rules = datainputstream.readByte();
				// Only these server types send the extra int, so the record layout depends on
				// serverType.
				if (Strings.serverType == 3 || Strings.serverType == 4) {
					unit.bitsA = datainputstream.readInt();
				}
				// Entries are appended; the vector is not cleared first.
				vector.addElement(unit);
			}

		} catch (Exception exception) {
		}
		return 0;
	}

	// Each set bit of the section mask announces a block that follows in the stream.
	public static int decodeUpdate(byte[] abyte0) {
		boolean flag = false;
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			// The leading byte is skipped, as in the other decoders.
			datainputstream.readByte();

			int i = datainputstream.readInt();
			int j = datainputstream.readInt();
			int k = datainputstream.readInt();
			heightH = k;
			int l = datainputstream.readInt();
			lastFlagZ = l;
			// Map id 0 always counts as a change.
			changed = mapId == 0 || mapId != j;
			if (changed) {
				countA = 0;
			}

			int i1 = datainputstream.readInt();
			int j1 = datainputstream.readInt();
			int k1 = datainputstream.readInt();
			int l1 = datainputstream.readInt();
			// Bit 0x10000000 turns auto attack off; when it is clear, auto attack is back on.
			if ((l1 & 0x10000000) != 0) {
				autoAttack = false;
			} else {
				autoAttack = true;
			}
			// Without bit 0x4000 the accumulated section bits start over. With it, bits from
			// earlier updates are kept and ORed with the new ones.
			if ((l1 & 0x4000) == 0) {
				buffFlags = 0;
			}

			// Bits are visited from low to high, so the blocks must arrive in that order. A set
			// bit with no case reads nothing, so any bytes sent for it would shift every later
			// block.
			for (int l2 = 0; l2 < 32; l2++) {
				int i3 = l1 & 1 << l2;

				if (i3 != 0) {
					buffFlags |= i3;

					switch (i3) {
						case 2: {
							Hero hero = readPlayer(datainputstream);

							if (hero == null) {
								break;
							}
							if (localPlayer == null) {
								localPlayer = hero;
								playerId = hero.typeId;
								registerEntity(localPlayer);
							} else {
								localPlayer.copyFrom(hero);
								if (localPlayer.hasPartner()) {
									if (hero.hasPartner()) {
										SpriteAnimation sprite = null;
										// The existing partner sprite survives only when the
										// partner type is unchanged; otherwise it is set to null.
										// The player object itself is updated in place rather than
										// replaced.
										if (((Unit) localPlayer).partner.typeId == ((Unit) hero).partner.typeId) {
											sprite = ((Unit) localPlayer).partner.sprite;
										}
										((Unit) localPlayer).partner = ((Unit) hero).partner;
										((Unit) localPlayer).partner.sprite = sprite;
									} else {
										((Unit) localPlayer).partner = null;
									}
								} else {
									((Unit) localPlayer).partner = ((Unit) hero).partner;
								}

								localPlayer.syncPartnerPosition();
							}
							GameRenderer.playerActor = localPlayer;
							break;
						}

						case 4: {
							// read may fill fewer than 1000 bytes. The array keeps its full length
							// either way.
							byte[] abyte1 = new byte[1000];
							datainputstream.read(abyte1);
							Item2.missionBits = abyte1;
							break;
						}

						case 8: {
							Vector vector = null;
							// A negative count leaves Item2.missions untouched. Zero installs
							// an empty 10-slot array. Entries past the tenth are still read from
							// the stream but dropped.
							byte count = datainputstream.readByte();
							if (count >= 0) {
								vector = new Vector();
								for (int k3 = 0; k3 < count; k3++) {
									Item2 entry = new Item2();
									entry.readFromStream(datainputstream, false);
									vector.addElement(entry);
								}
							}
							if (vector != null) {
								Enumeration enumeration = vector.elements();
								Item2.missions = new Item2[10];
								int index = 0;
								while (enumeration.hasMoreElements()) {
									Item2 entry = (Item2) enumeration.nextElement();
									if (entry != null) {
										Item2.missions[index] = entry;
										if (++index >= 10) {
											break;
										}
									}
								}
							}
							break;
						}

						case 16: {
							Vector vector = readRecordList(datainputstream);
							if (localPlayer != null) {
								ItemBag recordSet = new ItemBag(localPlayer);
								recordSet.addAllItems(vector);
								localPlayer.attributes = recordSet;
								if (localPlayer.attributes != null) {
									localPlayer.applyStats(new int[]{localPlayer.bitsA, localPlayer.bitsB});
									updateSpecialFlags();
								}
							}
							break;
						}

						case 32: {
							Vector vector = readItemList(datainputstream, false);
							fillSlotsByIndex(Unit.primarySlots, vector);
							break;
						}

						case 128:
							activeEntities.removeAllElements();
							readPlayerList(datainputstream, activeEntities);
							break;

						case 256: {
							// This must be recomputed before mapId is overwritten on the next
							// line. Otherwise the new id would always equal j and the caches would
							// never be reset.
							changed = mapId == 0 || mapId != j;
							updateTime(i);
							mapId = j;
							Unit aunit[] = readEntities(datainputstream, (byte) 1);
							// Effects are cleared before caches are reset and actors synced for
							// the new entity list.
							Effect.clearAll();
							if (changed) {
								resetCaches();
							}
							syncActors(aunit);
							System.gc();

							if (localPlayer != null) {
								localPlayer.goldCount = i1;
								localPlayer.silverCount = j1;
								localPlayer.bronzeCount = k1;
							}
							break;
						}

						case 512: {
							Unit aunit2[] = readEntities(datainputstream, (byte) 2);
							mergeUnits(aunit2);
							break;
						}

						case 1024:
							readMessages(datainputstream);
							break;

						case 2048:
						case 4096: {
							int l3 = datainputstream.readInt();
							TileMap tileMap;
							// An id of 0 carries no further fields and leaves activeZone and
							// hasDuel unchanged.
							if (l3 == 0) {
								tileMap = null;
							} else {
								datainputstream.readByte();
								String s1 = datainputstream.readUTF();
								int i5 = datainputstream.readInt();
								tileMap = new TileMap(l3);
								tileMap.subtitle = s1;
								tileMap.auxValue = i5;
								tileMap.load(datainputstream);
								int itemLevel = tileMap.mapId;

								// Bit 0x10 of auxValue below can set the flag even when the level
								// id is not in any listed range.
								hasDuel = false;
								if (itemLevel >= 4034 && itemLevel <= 4046
										|| itemLevel >= 3001 && itemLevel <= 3011
										|| isSpecialItemId(itemLevel)
										|| isMarked()) {
									hasDuel = true;
								} else if (itemLevel == 1002
										|| itemLevel == 1003
										|| itemLevel == 1004
										|| itemLevel == 1045
										|| itemLevel == 2002
										|| itemLevel == 2003
										|| itemLevel == 2004
										|| itemLevel == 2064
										|| itemLevel == 2065
										|| itemLevel == 4002
										|| itemLevel == 4003
										|| itemLevel == 4004
										|| itemLevel == 4005
										|| itemLevel == 4006) {
									hasDuel = true;
								}

								if ((tileMap.auxValue & 0x10) == 16) {
									hasDuel = true;
								}
								mapId = tileMap.mapId;
							}

							if (tileMap != null) {
								// Images are merged from the outgoing zone before the reference is
								// replaced, while it is still reachable.
								tileMap.shareImages(activeZone);
								activeZone = tileMap;
								System.gc();
							}
							break;
						}

						case 8192: {
							enabled = false;
							Mission[] questArr = Mission.readAll(datainputstream, (byte) 1, false);

							if (activeZone != null) {
								activeZone.setEntities(questArr);
								for (int l4 = 0; l4 < questArr.length; l4++) {
									Mission quest1;
									if ((quest1 = questArr[l4]) != null) {
										registerEntity(quest1);
									}
								}
								updateNearbyFlags();
							}
							break;
						}

						case 16384: {
							Mission[] questArr = Mission.readAll(datainputstream, (byte) 2, false);

							if (activeZone != null) {
								updateAll(questArr, activeZone);
							}
							break;
						}

						case 32768: {
							byte[][] data = readPairTable(datainputstream);

							// The type comes from the header map id j, not from a map that a
							// 2048/4096 block may have loaded in this update.
							if (TileMap.getType(j) == 1) {
								Clock.loadSkillTable(activeZone, lastType, data);
							}
							break;
						}

						case 65536:
							readBlockTable(datainputstream);
							break;

						case 131072: {
							Vector vector = readCharacterList(datainputstream);
							Vector vector1 = readItemList(datainputstream, false);

							Enumeration enumeration = vector.elements();
							while (enumeration.hasMoreElements()) {
								Unit unit6;
								if ((unit6 = (Unit) enumeration.nextElement()) != null) {
									actorsById2.put(new Integer(unit6.typeId), unit6);
								}
							}

							for (int n = 0; n < vector1.size(); n++) addMenuEntry((AttributeFormatter) vector1.elementAt(n));
							break;
						}

						case 262144:
							readMapData(datainputstream);
							Notifier.post(4, null);
							break;

						case 524288:
							readSoundData(datainputstream);
							Notifier.post(8, null);
							break;

						case 1048576:
							readSpriteData(datainputstream);
							Notifier.post(2, null);
							break;

						case 2097152: {
							String as[] = readHeader(datainputstream);

							// readHeader has already consumed the block, so breaking early keeps
							// the stream aligned. The text is kept only when the level is 0 or
							// below, at or above maxLevel, or maxLevel is negative.
							if (localPlayer != null && ((Unit) localPlayer).level > 0 && Strings.maxLevel >= 0 && ((Unit) localPlayer).level < Strings.maxLevel) {
								break;
							}
							StringBuffer stringbuffer = new StringBuffer();
							for (int i4 = 0; i4 < as.length; i4++)
								stringbuffer.append(as[i4]).append("\n\n");

							Clock.infoText = stringbuffer.toString();
							break;
						}

						case 8388608: {
							lastRequest = datainputstream.readInt();
							// A value of 0 or below means the rest of this block is absent.
							if (lastRequest <= 0) {
								break;
							}
							keepAliveCount = datainputstream.readInt();
							counter2 = datainputstream.readInt();
							selectedItem = datainputstream.readShort();
							bonusY = datainputstream.readShort();
							lastRefresh = datainputstream.readInt();
							short j5 = datainputstream.readShort();
							// The value is a count of minutes; for example, 30 gives now +
							// 1,800,000 ms.
							expiryTime = System.currentTimeMillis() + j5 * 60000;
							datainputstream.readUTF();
							datainputstream.readUTF();
							break;
						}

						case 16777216:
							flag = true;
							break;

						case 33554432:
							carryWeight = 0;
							readAreaData(datainputstream);
							break;

						case 67108864:
							countD = 0;
							// The seven following fields are present only when the count is
							// positive. They are read solely to keep the stream aligned.
							if ((countD = datainputstream.readInt()) > 0) {
								datainputstream.readInt();
								datainputstream.readInt();
								datainputstream.readByte();
								datainputstream.readInt();
								datainputstream.readInt();
								datainputstream.readByte();
								datainputstream.readInt();
							}
							break;

						case 536870912:
							datainputstream.readInt();
							counter = datainputstream.readInt();
							datainputstream.readUTF();
							pendingQueue = new Vector();
							readObjectList(datainputstream, pendingQueue);
							// The dayRewards array is rebuilt at the queue's size each time this
							// block arrives.
							dayRewards = new MailInfo[pendingQueue.size()];
							for (int i6 = 0; i6 < pendingQueue.size(); i6++) {
								MailInfo mailinfo = (MailInfo) pendingQueue.elementAt(i6);
								dayRewards[i6] = mailinfo;
							}
							break;

						default:
							break;
					}
				}
			}

			// Cleared on every update that lacks bit 0x1000000.
			hasMoreData = flag;

			// The result reflects the accumulated buffFlags, not just this packet. While bit
			// 0x4000 stays set, a 0x100 seen in an earlier update still yields 10.
			if ((buffFlags & 0x100) != 256) {
				return 0;
			}
			return 10;
		} catch (Exception exception1) {
			return 6;
		}
	}

    private static String[] readHeader(DataInputStream in) throws IOException {
        int count = in.readByte();
        String[] ln = new String[count];
        for (int i = 0; i < count; i++) {
            ln[i] = in.readUTF();
        }
        if ((count = in.readByte()) > 0) {
            currentAccount = new Account();
            currentAccount.currentCount = in.readInt();
            currentAccount.capacity = in.readInt();
            currentAccount.partnerName = in.readUTF();
            currentAccount.online = in.readBoolean();
            currentAccount.inviteCount = in.readInt();
            currentAccount.blessingCount = in.readInt();
            currentAccount.nationWar = in.readUTF();
            currentAccount.competitionWar = in.readUTF();
            currentAccount.noticeText = in.readUTF();
            currentAccount.daysLeft = in.readInt();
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
            Effect[] effects = Effect.parseAll(effectData);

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
            readMessages(in);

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
            Effect effect = Effect.create((byte) 0, (short) -5,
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
                Unit group = Unit.read(in, (byte) 3);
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
            Unit unit = Unit.read(in, (byte) 3);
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
            Strings.errorMessage = getErrorMessage(-5, null);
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
                                Effect effect = Effect.parse(buf);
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
                        Clock.battle = battle;
                        battle.phase = 1;
                        listCount = 0;
                        Clock.battle.speed = speed;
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

                                Unit player = Unit.read(in, (byte) 3);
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

    private static void updateAll(Mission[] q, TileMap map) {
        if (q == null) {
            return;
        }
        if (map == null) {
            return;
        }
        Mission sc = null;
        for (int i = 0; i < q.length; i++) {
            Mission ec = q[i];
            if (ec != null && (sc = map.findEntityById(ec.typeId)) != null) {
                sc.copyFrom(ec);
            }
        }
        // the last looked-up entity drives the follow-up action
        ScriptNode.instance = (handleAction(sc, ((Unit) localPlayer).facing));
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

    // Game - main game logic, protocol handling, networking

  public static byte flagByte = 0;
  public static boolean loaded = false;
  public static short sceneId;
  public static int frameCount = 0;
  public static int sessionValue;
  public static String notice = "";
  public static String title = "";
  public static String serverName = "";
  public static long lastSyncTime = 0L;
  public static int[] flagValues = null;

  /**
   * Returns -3 for a null or empty list, otherwise 0.
   */
  private static int syncActors(Unit[] list)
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
      Unit existing = lookupEntity(actor.typeId);

      // A known unit keeps its identity: it takes the new data and replaces the entry in the list,
      // so callers holding the old object stay valid.
      if(existing != null)
      {
        existing.copyStateFrom(actor);

        // The local player's partner is never replaced here.
        if(!isLocal)
        {
          SpriteAnimation sprite;

          // The existing partner sprite is reused when both partners have the same bitsA,
          // so the sprite is not rebuilt.
          if(existing.partner != null && actor.partner != null &&
             (sprite = existing.partner.sprite) != null &&
             existing.partner.bitsA == actor.partner.bitsA)
          {
            actor.partner.sprite = sprite;
            actor.refreshAppearance();
            actor.partner.applyFacing(((Unit)actor.partner).facing);
          }

          existing.partner = actor.partner;
        }

        actor = existing;
        list[i] = actor;
      }

      // Links are cleared here and rebuilt by linkEntityParents once the new table is in place.
      actor.parent = null;
      actor.children = null;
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

    // The table is built completely and then swapped in, so actorsById is never seen half filled.
    actorsById = table;

    if(localPlayer != null)
    {
      if(localPlayer.sprite == null)
        localPlayer.refreshSprite();

      if(GameRenderer.flagImage == null)
        GameRenderer.flagImage = SpriteAnimation.findPortraitImage(localPlayer.sprite);

      if(localPlayer.hasPartner())
      {
        localPlayer.refreshAppearance();

        if(((Unit)localPlayer).partner.sprite == null)
          ((Unit)localPlayer).partner.sprite = ((Unit)localPlayer).partner.createSprite(false);

        ((Unit)localPlayer).partner.applyFacing(((Unit)((Unit)localPlayer).partner).facing);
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
      Equipment item = localPlayer.attributes.getItemSlot(itemType);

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

    // The session stamp is appended before encoding, so it travels inside the encoded payload rather
    // than as a visible parameter.
    url = url + "&s=" + cacheStamp;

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
    return connection.isBusy();
  }

  public static byte[] getResponseBytes()
  {
    return connection.poll();
  }

  /**
   * Returns 0 when skipped because a request is pending or throttled, 1 when sent, or the negative
   * sendRequest result.
   */
  public static int requestUpdate()
  {
    // If a request has already been sent and response not received, return success
    if(connection.isBusy())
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
        buff.append(TextUtil.colorize("(" + Strings.get(1225) + ")",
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

      switch(ev2.type)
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
                  Strings.format(ev2.code, ev2.param));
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
            Equipment item = localPlayer.attributes.getItemSlot(itemType);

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
          byte extra = ev2.count;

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
        buff.append(TextUtil.colorize(Strings.get(1015), 16711680));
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

      resp = connection.poll();
      if(resp != null)
      {
        if(resp.length < 3)
          continue;

        if(resp[0] != (byte)18)
          continue;

        // Reads the reply tag at byte 0 and a two-byte status after it; a reply shorter than 3
        // bytes or with another tag is taken off the connection and dropped.
        int error = ((int)resp[1] << 8 | (int)resp[2] & 0xFF);
        result = (error >= 0);
        break;
      }
    }

    // Cleanup
    Clock.clearInput();
    localPlayer = null;
    // The player's id goes with the player (decodeUpdate sets both), or the next r=65 names it.
    playerId = 0;
    GameRenderer.flagImage = null;

    activeZone = null;

    resetCaches();

    pendingList = null;
    cache = new Hashtable();
    cache2 = new Hashtable();
    entries = null;
    itemList2 = new Vector();

    // 清空地图
    TileMap.paletteData = new Hashtable();
    TileMap.imageData = new Hashtable();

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
      if(Effect.list != null)
        Effect.list.removeAllElements();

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
        actor1.bitsA = template.bitsA;
        actor1.bitsB = template.bitsB;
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
          byte type = ev.type;

          if(type == 14)
            if(ac == 9)
            {
              byte itemType = ev.target;

              ItemBag bag = Game.getSceneData();
              if(bag == null)
                continue;

              Equipment item = bag.getItemSlot((short)itemType);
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

    private static Vector storedList = null;

    public static byte menuState = (byte)0;
    private static int[] areaIds = null;
    private static Hashtable lookupTable = new Hashtable<>();
    public static int actionDelay = -1;
    public static int clockTick = -1;
    public static int areaCode = 0;
    public static boolean pendingRefresh = false;
    public static String statusText = "";
    public static String titleText = "";
    public static String noticeText;

    public static int lastAreaCode = -1;
    public static int currentAreaCode = -1;

    public static int loadEntries(Vector entries, byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            // The first byte is skipped. A negative status short means an error string follows,
            // and the negative status is returned.
            input.readByte();
            short code;
            if ((code = input.readShort()) < 0) {
                Strings.errorMessage = input.readUTF();
                return code;
            }
            Strings.responseMode = input.readByte();
            // The count is a signed byte, so a count above 127 reads as negative and the loop adds
            // nothing.
            byte count = input.readByte();
            for (int i = 0; i < count; ++i) {
                Equipment equip;
                if ((equip = readRecord(input)) == null) continue;
                equip.pendingCount = input.readInt();
                input.readUTF();
                equip.pendingDuration = (short)input.readByte();
                equip.pendingX = input.readInt();
                equip.pendingY = input.readInt();
                equip.pendingZ = input.readInt();
                entries.addElement(equip);
            }
            return code;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int parseRecordPacket(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            input.readByte();
            short code;
            if ((code = input.readShort()) < 0) {
                Strings.errorMessage = input.readUTF();
                return code;
            }
            int id = input.readInt();
            byte kind = input.readByte();
            Vector list = new Vector();
            byte[] buffer = new byte[12];
            short count = input.readShort();
            for (int i = 0; i < count; ++i) {
                try {
                    // Each effect is a fixed 12-byte record. A failed read here is ignored and the
                    // loop goes on.
                    Strings.readFully(input, buffer, 0, 12);
                }
                catch (Exception exception) {
                }
                Effect effect;
                if ((effect = Effect.fromBytes(buffer)) == null) continue;
                list.addElement(effect);
            }
            byte extraCount;
            // At most one record is read, whatever the positive count.
            if ((extraCount = input.readByte()) > 0) {
                Equipment equip;
                registerItemDef(equip = readRecord(input));
            }
            // The effect list is replaced only after the optional record is registered. A failure
            // earlier leaves the previous effects in place.
            Effect.setList(list);
            switch (kind) {
                // Kind 4 removes only the first entry whose id matches.
                case 4: {
                    for (int i = 0; i < Game.effectList.size(); ++i) {
                        ItemDefinition item;
                        if ((item = (ItemDefinition)Game.effectList.elementAt(i)) == null || item.id != id) continue;
                        Game.effectList.removeElementAt(i);
                        break;
                    }
                    break;
                }
            }
            // On success the packet kind is returned, not the status code.
            return kind;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int parseItemList(byte[] data, Vector list) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            input.readByte();
            short code;
            if ((code = input.readShort()) < 0) {
                Strings.errorMessage = input.readUTF();
                return code;
            }
            byte kind = input.readByte();
            byte count = input.readByte();
            for (int i = 0; i < count; ++i) {
                ItemDefinition item;
                (item = new ItemDefinition()).id = input.readInt();
                item.kind = input.readShort();
                item.level = input.readShort();
                item.value = input.readInt();
                item.cost = input.readInt();
                item.count = input.readInt();
                // Kind 1 carries only a name, kind 2 only a description, and every other kind
                // carries both, in that order.
                switch (kind) {
                    case 1: {
                        item.name = input.readUTF();
                        break;
                    }
                    case 2: {
                        item.description = input.readUTF();
                        break;
                    }
                    default: {
                        item.name = input.readUTF();
                        item.description = input.readUTF();
                    }
                }
                list.addElement(item);
            }
            return kind;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static boolean isNameMatch() {
        if (Game.localPlayer == null || Game.activeZone == null) return false;
        String note = ((Unit)Game.localPlayer).note;
        String mapName = Game.activeZone.subtitle;
        // A null or empty value on either side counts as no match, even when both are empty.
        if (note == null || "".equals(note)) return false;
        if (mapName == null || "".equals(mapName)) return false;
        return note.equals(mapName);
    }

    public static boolean isSameGroup(Unit unit) {
        if (unit == null) return false;
        // localPlayer must be non-null here.
        if (unit.tag == Game.localPlayer.tag) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialCommand() {
        byte group;
        // activeZone must be non-null. Only groups 5 and 6 count.
        if ((group = TileMap.getFlagBits(Game.activeZone.mapId)) != 5 && group != 6) {
            return false;
        }
        return true;
    }

    public static boolean isFastTravelArea() {
        if (currentAreaCode == 4087) {
            return true;
        }
        return false;
    }

    public static boolean isSecondaryArea() {
        if (Game.currentAreaCode == 4086) {
            return true;
        }
        return false;
    }

    public static boolean hasValidCommand() {
        int index;
        if ((index = TileMap.getIndex(Game.activeZone.mapId)) < 0) {
            return false;
        }
        return true;
    }

    public static boolean isCommandForTarget() {
        int index;
        if ((index = TileMap.getIndex(Game.activeZone.mapId)) < 0) {
            return false;
        }
        if (Game.localPlayer.tag == index) {
            return true;
        }
        return false;
    }

    public static void selectNextTarget(Unit unit) {
        // A positive actionDelay means an action is pending. It clears only when clockTick reaches
        // it, and this call never starts a new one while it is pending.
        if (Game.actionDelay > 0) {
            if (Game.clockTick == Game.actionDelay) {
                Game.actionDelay = -1;
            }
            return;
        }
        // This is negative only when lastActionTime is in the future, so lastActionTime acts as a
        // deadline that blocks new actions until it passes.
        if (System.currentTimeMillis() - Game.lastActionTime < 0L) {
            return;
        }
        if (localPlayer == null) {
            return;
        }
        if (unit == null) {
            return;
        }
        if (Game.localPlayer == unit) {
            return;
        }
        // In the fast-travel area, units from the same group and units with a tag of 0 or less can
        // still be selected.
        if (isSameGroup(unit) && !isFastTravelArea()) {
            return;
        }
        if (unit instanceof Mission) {
            return;
        }
        if (localPlayer.isChild()) {
            return;
        }
        if (localPlayer.isDead2()) {
            return;
        }
        if (unit.phase != 0) {
            return;
        }
        if (unit.tag <= 0 && !isFastTravelArea()) {
            return;
        }
        if (unit.isChild()) {
            return;
        }
        if (unit.getSize() != 0) {
            return;
        }
        // Manhattan distance of at most 1 means only the same cell or the four orthogonal
        // neighbours. Example: offsets (1,0) pass, while a diagonal (1,1) sums to 2 and is
        // rejected.
        if (Math.abs(((Unit)Game.localPlayer).column - unit.column) + Math.abs(((Unit)Game.localPlayer).row - unit.row) > 1) {
            return;
        }
        // The target's typeId is stored as the pending delay, and the check at the top compares it
        // with clockTick.
        Game.actionDelay = unit.typeId;
    }

    public static String lookupNameByCode(byte code) {
        if (messages == null) {
            return null;
        }
        if (Game.codeTable == null) {
            return null;
        }
        int length = Game.codeTable.length;
        // codeTable and messages are parallel arrays indexed together. The loop runs over
        // codeTable, so messages must be at least as long.
        for (int i = 0; i < length; ++i) {
            if (code == Game.codeTable[i]) {
                return messages[i];
            }
        }
        return null;
    }

    public static int lookupCodeByName(String name) {
        // Each failure has its own negative result: -1 no names, -2 no codes, -3 null name, -4 not
        // found.
        if (messages == null) {
            return -1;
        }
        if (Game.codeTable == null) {
            return -2;
        }
        if (name == null) {
            return -3;
        }
        int length = messages.length;
        for (int i = 0; i < length; ++i) {
            if (name.equals(messages[i])) {
                return Game.codeTable[i];
            }
        }
        return -4;
    }

    private static void fillSlotsByIndex(AttributeFormatter[] slots, Vector vector) {
        if (vector == null) return;
        if (slots == null) return;
        // All slots are cleared first, so slots with no matching entry end up null. Out-of-range
        // indices are skipped, and a later duplicate index overwrites an earlier one.
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
        }
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            AttributeFormatter slot;
            byte slotIndex;
            if ((slot = (AttributeFormatter)vector.elementAt(i)) == null) continue;
            if ((slotIndex = slot.spare) < 0) continue;
            if (slotIndex >= slots.length) continue;
            slots[slotIndex] = slot;
        }
    }

    public static void updateSpecialFlags() {
        // The flags are reset before the early returns, so no player or no second attribute leaves
        // all three false.
        hasBank = false;
        hasShop = false;
        hasSpecialC = false;
        if (Game.localPlayer == null) return;
        Equipment equip;
        if ((equip = Game.localPlayer.getSecondAttr()) == null) {
            return;
        }
        short flagBits = 0;
        // attrTypeA takes precedence over attrTypeB when both are 106.
        if (equip.attrTypeA == 106) {
            flagBits = equip.attrValueA;
        } else if (equip.attrTypeB == 106) {
            flagBits = equip.attrValueB;
        }

        // Bit 4 is bank, bit 1 shop and bit 2 the third flag. Example: flagBits 5 sets bank and
        // shop.
        if ((flagBits & 4) != 0) {
            hasBank = true;
        }
        if ((flagBits & 1) != 0) {
            hasShop = true;
        }
        if ((flagBits & 2) != 0) {
            hasSpecialC = true;
        }
    }

    public static boolean hasAnyBonusAttr(Unit unit) {
        if (unit == null) return false;
        ItemBag bag;
        if ((bag = unit.attributes) == null) return false;
        int amount1;
        if ((amount1 = bag.totalAmount(46581)) > 0) {
            return true;
        }
        int amount2;
        if ((amount2 = bag.totalAmount(46582)) > 0) {
            return true;
        }
        int amount3;
        if ((amount3 = bag.totalAmount(46583)) > 0) {
            return true;
        }
        int amount4;
        if ((amount4 = bag.totalAmount(46584)) > 0) {
            return true;
        }
        return false;
    }

    public static SpriteAnimation buildRenderEntry(Unit unit, SpriteAnimation current, Equipment equip) {
        if (unit == null) return null;
        if (unit.attributes == null) return null;
        if (equip == null) return null;

        int headCategory = unit.getStat((byte)4, true);
        int headIcon = unit.getStat((byte)3, true);
        int bodyCategory = unit.getStat((byte)6, true);
        int bodyIcon = unit.getStat((byte)5, true);
        int legCategory = unit.getStat((byte)8, true);
        int legIcon = unit.getStat((byte)7, true);
        int wrapperCategory = unit.getStat((byte)10, true);
        int wrapperIcon = unit.getStat((byte)9, true);
        int axeCategory = unit.getStat((byte)16, true);
        int axeIcon = unit.getStat((byte)15, true);
        int shieldCategory = unit.getStat((byte)18, true);
        int shieldIcon = unit.getStat((byte)17, true);
        int linkCategory = unit.getStat((byte)12, true);

        int secondaryCategory = unit.getStat((byte)14, false);
        int secondaryIcon = unit.getStat((byte)13, false);

        boolean noSecondAttr = true;
        Equipment secondAttr;
        if ((secondAttr = unit.getSecondAttr()) != null) {
            noSecondAttr = false;
        }
        int upgrades = equip.upgradeCount;
        byte bonusValue = equip.bonusA;
        short slotKind;
        switch (slotKind = ItemBag.slotKind((short)equip.category)) {
                // Clearing the legs and then falling into case 3 means this item kind replaces
                // both the leg slot and the wrapper slot.
                case -3:
                    legCategory = 0;
                    legIcon = 0;
                    // falls through: clearing the leg slot still updates the wrapper slot
                case 3: {
                    // If the item already matches what this slot shows, the existing sprite is
                    // reused and nothing is rebuilt. This needs a non-null current; with null, a
                    // new sprite is always built.
                    if (upgrades == wrapperCategory && bonusValue == wrapperIcon && current != null) {
                        return current;
                    }
                    wrapperCategory = upgrades;
                    wrapperIcon = bonusValue;
                    break;
                }
                case 0: {
                    if (upgrades == axeCategory && bonusValue == axeIcon && current != null) {
                        return current;
                    }
                    axeCategory = upgrades;
                    axeIcon = bonusValue;
                    break;
                }
                case 1: {
                    if (upgrades == headCategory && bonusValue == headIcon && current != null) {
                        return current;
                    }
                    headCategory = upgrades;
                    headIcon = bonusValue;
                    break;
                }
                case 2: {
                    if (upgrades == bodyCategory && bonusValue == bodyIcon && current != null) {
                        return current;
                    }
                    bodyCategory = upgrades;
                    bodyIcon = bonusValue;
                    break;
                }
                case 4:
                    if (upgrades == legCategory && bonusValue == legIcon && current != null) {
                        return current;
                    }
                    legCategory = upgrades;
                    legIcon = bonusValue;
                    break;
                case 14: {
                    if (upgrades == secondaryCategory && bonusValue == secondaryIcon && current != null) {
                        return current;
                    }
                    secondaryCategory = upgrades;
                    secondaryIcon = bonusValue;
                    // Equipping a secondary item counts as having a second attribute even when
                    // getSecondAttr() returned null.
                    noSecondAttr = false;
                    break;
                }
                case 16:
                    if (upgrades == shieldCategory && bonusValue == shieldIcon && current != null) {
                        return current;
                    }
                    shieldCategory = upgrades;
                    shieldIcon = bonusValue;
                    break;
                default:
                    break;
            }
        int linkType = unit.getLinkType();
        if (equip.category == 32) {
            int packed;
            int[] bonuses;
            int bonusLevel;
            // attrValueA fills the high 16 bits and attrValueB the low 16; masking B with 0xFFFF
            // stops a negative short from sign-extending over A. Example: A=0x0001, B=0x0002 gives
            // 0x00010002.
            if ((bonusLevel = (bonuses = Unit.unpackOverride(packed = (int)((long)equip.attrValueA << 16 & 0xFFFFFFFFFFFF0000L) | (equip.attrValueB & 0xFFFF), equip))[2]) != 0) {
                linkType = bonusLevel;
            }
            headIcon = bonuses[3];
            headCategory = bonuses[4];
            int bonus5 = bonuses[5];
            int bonus6;
            if ((bonus6 = bonuses[6]) != 0) {
                // A nonzero bonus is shifted into this slot's category range (+250 body, +1250
                // axe, +1314 shield); a zero bonus keeps the unit's current stat.
                bodyCategory = bonus6 + 250;
                bodyIcon = bonus5;
            }
            int bonus15 = bonuses[15];
            int bonus16;
            if ((bonus16 = bonuses[16]) != 0) {
                axeCategory = bonus16 + 1250;
                axeIcon = bonus15;
            }
            int bonus17 = bonuses[17];
            int bonus18;
            if ((bonus18 = bonuses[18]) != 0) {
                shieldCategory = bonus18 + 1314;
                shieldIcon = bonus17;
            }
            int bonus12;
            if ((bonus12 = bonuses[12]) != 0) {
                linkCategory = bonus12;
            }
        }
        // The secondary variant takes no leg slot, so leg values are dropped whenever a second
        // attribute exists and the secondary category is positive.
        if (!noSecondAttr && secondaryCategory > 0) {
            SpriteAnimation sprite;
            return sprite = SpriteAnimation.createSpriteSimple(unit.lift, unit.category, linkType, headCategory, bodyCategory, wrapperCategory, axeCategory, shieldCategory, headIcon, bodyIcon, wrapperIcon, axeIcon, shieldIcon, linkCategory, secondaryCategory, secondaryIcon);
        }
        SpriteAnimation sprite;
        return sprite = SpriteAnimation.createSpriteWithFlag(unit.lift, unit.category, linkType, headCategory, bodyCategory, legCategory, wrapperCategory, axeCategory, shieldCategory, headIcon, bodyIcon, legIcon, wrapperIcon, axeIcon, shieldIcon, linkCategory, noSecondAttr);
    }

    public static void refreshActiveTimer() {
        if (Game.localPlayer != null && Game.localPlayer.hasPartner()) {
            Hero partner = (Hero)((Unit)Game.localPlayer).partner;
            Equipment equip = Game.localPlayer.getFirstAttr();

            if (partner == null || equip == null) return;
            // The timer is reset only when the first attribute's packed colour names this
            // partner's typeId.
            if (equip.packedColor() == partner.typeId) {
                partner.weightValue = 0;
                equip.expireTime = System.currentTimeMillis();
            }
            return;
        }
    }

    public static void copyStateToAction(Unit unit, Unit source) {
        if (unit == null || source == null) return;
        Equipment item;
        if ((item = unit.getFirstAttr()) == null) {
            return;
        }
        if (item.packedColor() != source.typeId) {
            return;
        }
        // source must be a Hero or this cast throws. Because source is non-null here, the
        // following branch always runs.
        Hero character = (Hero)source;
        Equipment target = item;
        if (character != null) {
            target.requiredLevel = character.elementType;
            target.name = character.title;
            target.description = character.itemText;
            target.requiredStrength = ((Unit)character).level;
            target.attackBonus = character.swordSkill;
            target.defenseBonus = character.axeSkill;
            target.luckBonus = character.shieldSkill;
            target.speedBonus = character.magicSkill;
            target.mpBonus = character.bowSkill;
            target.hpBonus = character.spearSkill;
            target.durability = character.energy;
            // weightValue counts days. Example: a weightValue of 2 puts expireTime 172,800,000 ms
            // before now.
            target.expireTime = System.currentTimeMillis() - character.weightValue * 86400000L;
        }
    }

    public static boolean isSpecialItemId(int id) {
        if (id == 1998) return true;
        if (id == 1999) return true;
        if (id == 2050) return true;
        if (id == 2051) return true;
        if (id == 3050) return true;
        if (id == 3051) return true;
        if (id == 4027) return true;
        if (id == 4028) return true;
        if (id == 1001) return true;
        if (id == 2001) return true;
        if (id == 3001) return true;
        if (id == 4001) return true;
        return false;
    }

    public static int tryStartAction(int areaId) {
        // localPlayer must be non-null here.
        if (localPlayer.isChild()) {
            return -1;
        }
        int area = areaId;
        if (areaId <= 0) {
            if (Game.areaIds == null || Game.areaIds.length <= 0) {
                return -2;
            }
            // With no explicit area (0 or less), one of the known area ids is picked at random
            // between indices 0 and length-1. If none are known, -2 is returned.
            int index = Strings.randomInRange(0, Game.areaIds.length - 1);
            area = Game.areaIds[index];
        }
        lastAreaCode = area;
        // With settings bit 2 clear and auto-attack on, the area is requested straight away only
        // if some child lacks the high flag. If every child has it, or there are no children, an
        // effect is queued instead and 0 is returned.
        if ((Strings.settings & 2) == 0 && Game.autoAttack) {
            boolean allOk = true;
            Vector children;
            if ((children = Game.localPlayer.children) != null) {
                for (int j = 0; j < children.size(); ++j) {
                    Unit child;
                    boolean ok;
                    if ((child = (Unit)children.elementAt(j)) == null) continue;
                    if ((ok = isHighFlagSet(child.typeId))) continue;
                    allOk = false;
                    break;
                }
            }
            int result = (allOk) ? 1 : 0;
            int mismatch = (result == 1) ? 0 : 1;
            if (mismatch == 1) {
                Clock.requestArea(0, 0, (short)lastAreaCode);
                return 1;
            }
            Effect effect = Effect.create((byte)0, (short)-5, Game.localPlayer.typeId, -1);
            Effect.queue.addElement(effect);
            Clock.lastActionTime = 0L;
            return 0;
        }
        Clock.requestArea(0, 0, (short)lastAreaCode);
        return 1;
    }

    public static boolean checkThreshold(int[] values) {
        if (values == null) return false;
        if (values.length < 2) return false;
        if (localPlayer == null) return false;
        // Only the low byte of values[0] is used as the kind. Only kinds 15 to 17 are checked, and
        // they pass when amount is at most the base stat.
        byte kind = (byte)values[0];
        int amount = values[1];
        int index = 0;
        switch (kind) {
            case 15:
            case 16:
            case 17: {
                if (amount <= localPlayer.getStat(kind)) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    public static void onViewportChanged(int x, int y, int width, int height) {
        // With no itemList these calls do nothing.
        if (itemList != null) itemList.setViewport(x, y, width, height);
    }

    public static void setRendererVisible(boolean visible) {
        if (itemList != null) itemList.setVisible(visible);
    }

    // MapScreen's name for setRendererVisible.
    public static void setBusy(boolean visible) {
        setRendererVisible(visible);
    }

    public static void paintRenderer(Graphics graphics) {
        if (itemList != null) itemList.paint(graphics);
    }

    public static void handleMenuCommand(ChoiceList list, int action) {
        // Only action 0 is handled, and the choice is matched by its displayed text.
        if (action != 0) return;
        String text;
        if ((text = list.getLabel()) == null) return;
        if (text.equals(Strings.getString(86))) {
            MainMidlet.loader.closeCurrent();
        } else if (text.equals(Strings.getString(87))) {
            MainMidlet.loader.closeCurrent();
            // Both choices close the loader, but only command 236 goes on to start the game.
            if (list.kind == 236) {
                startGame();
            }
        }
    }

    /*
     * Global game state kept in static fields; the class has no instance members. handleKeyPress
     * drives the tutorials through activeType and depth.
     */

    public static byte   currentState = 0;
    public static byte   gameTime     = 0;
    public static byte   prevState    = 0;
    private static int[] escapeDest = null;
    private static byte[] levelIdWaits = null;
    public static Vector items = null;
    public static short   ooo;
    public static short   tt;
    public static int     ant  = 0;
    public static TileMap pool;
    private static short[] titleLoadTarget = null;
    private static short[] titleImageA     = null;
    private static short[] titleImageB     = null;
    public static int      connected = -1;
    public static String   wraddr    = "";
    public static int      lastTargetId = -1;
    public static int[]    minimapCellCountSnap = null;
    public static boolean  canvasDirty = true;
    public static String[] activeTrigger = null;

    // Feeds a key code to the active tutorial and advances its hint sequence.
    public static boolean handleKeyPress(int code) {
        // Returns false when activeType has no script, and on the many step paths that end in
        // "return false". Returns true whenever a case ends in break, which includes every key a
        // step ignores. A step moves on only for the codes it tests; any other code leaves
        // depth as it is. Some steps wait on outside state instead: a pending connection,
        // the active panel, the battle phase, Clock.inputLocked or a hidden canvas. Those steps
        // never look at the code, so they move on only when a later key event arrives after that
        // state has changed.
        switch (activeType) {
            case 1: {
                int k1 = code;
                String msg = null;
                switch (depth) {
                    case 1:
                        // Step 1 waits for code 53; any other code returns true and the step stays
                        // at 1.
                        if (k1 == 53) {
                            incrementDepth();
                            // replaceToken puts the key sequence in place of %U. At this step the
                            // whole sequence is shown with no highlight.
                            msg = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u7167\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\uff0c\u589e\u52a0\u4f60\u7684\u5c5e\u6027\u3002",
                                "1-7-1");
                            GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                            setRendererVisible(true);
                            // Points at the HUD: x = hudMargin + digitWidth / 2, y = screenHeight
                            // - digitHeight. With hudMargin 100, digitWidth 10, screenHeight 320
                            // and digitHeight 12 this gives (105, 308). The 33 and 3 are passed
                            // unchanged in every call.
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 2:
                        // Either 49 or 65539 counts as the first key of the sequence; all other
                        // codes break out and leave the step unchanged.
                        if (k1 != 49 && k1 != 65539) { break; }
                        incrementDepth();
                        msg = ResourceStrings.replaceToken(
                            "\u73b0\u5728\u8bf7\u4f60\u7167\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\uff0c\u589e\u52a0\u4f60\u7684\u5c5e\u6027\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-1").toString());
                        GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                        return false;
                    case 3:
                        if (k1 == 55) {
                            incrementDepth();
                            msg = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u7167\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\uff0c\u589e\u52a0\u4f60\u7684\u5c5e\u6027\u3002",
                                new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("1").toString());
                            GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 4:
                        if (k1 != 49 && k1 != 53) { break; }
                        setRendererVisible(false);
                        incrementDepth();
                        String body = ResourceStrings.buildHint(((Unit) localPlayer).variant);
                        activeDialog = TextBox.create(Strings.getString(327), body, false);
                        // The flag is set on the box just returned by create, before any later
                        // step can replace activeDialog.
                        activeDialog.acceptOpenCombat = true;
                        setRendererVisible(false);
                        return false;
                    case 5:
                        if (k1 == 53) {
                            incrementDepth();
                            msg = ResourceStrings.replaceToken(
                                "\u8bf7\u6309\u65b9\u5411\u53f3\u952e\u589e\u52a0\u8be5\u9879\u5c5e\u6027\uff0c\u4f60\u8fd8\u6709%U\u70b9\u53ef\u5206\u914d",
                                TextUtil.colorize("" + localPlayer.getStat((byte) 79), 0xFF0000));
                            // centerX / 2 puts the box at a quarter of the width, e.g. centerX 120
                            // gives x 60.
                            GameRenderer.openDialogAtCenter(msg, GameRenderer.centerX / 2, 0);
                        }
                        break;
                    case 6:
                        if (k1 == 54) {
                            incrementDepth();
                            GameRenderer.openDialogAtCenter("\u8bf7\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u786e\u8ba4\u589e\u52a0\u5c5e\u6027\u3002", -1, -1);
                            setRendererVisible(true);
                            // Right-edge anchor: screenWidth - digitWidth, e.g. 240 - 10 = 230.
                            // Step 7 then accepts only 65537.
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 7:
                        if (k1 == 65537) {
                            incrementDepth();
                            msg = ResourceStrings.replaceToken(
                                "\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                Strings.getString(54));
                            GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 8:
                        if (k1 == 53) {
                            setRendererVisible(false);
                            incrementDepth();
                            GameRenderer.openDialogAtCenter("\u8bf7\u4f7f\u7528\u76f8\u540c\u7684\u65b9\u6cd5\u5206\u914d\u4e00\u4e0b\u5c5e\u6027\u70b9\u5427\uff01", -1, -1);
                            return false;
                        }
                        break;
                    case 9:
                        if (k1 == 53) {
                            // The last step ends the script through resetState and does not call
                            // incrementDepth.
                            resetState();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 2: {
                int k2 = code;
                String msg2 = null;
                switch (depth) {
                    case 1:
                        if (k2 == 53) {
                            incrementDepth();
                            msg2 = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u80cc\u5305\uff0c\u4f7f\u7528\u65b0\u624b\u5b9d\u7bb1\uff0c\u83b7\u5f97\u5956\u52b1\u3002",
                                "1-7-7");
                            GameRenderer.openDialogAtCenter(msg2, -1, GameRenderer.centerY);
                        }
                        break;
                    case 2:
                        if (k2 != 49 && k2 != 65539) { break; }
                        incrementDepth();
                        msg2 = ResourceStrings.replaceToken(
                            "\u73b0\u5728\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u80cc\u5305\uff0c\u4f7f\u7528\u65b0\u624b\u5b9d\u7bb1\uff0c\u83b7\u5f97\u5956\u52b1\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-7").toString());
                        GameRenderer.openDialogAtCenter(msg2, -1, GameRenderer.centerY);
                        return false;
                    case 3:
                        if (k2 == 55) {
                            incrementDepth();
                            msg2 = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u80cc\u5305\uff0c\u4f7f\u7528\u65b0\u624b\u5b9d\u7bb1\uff0c\u83b7\u5f97\u5956\u52b1\u3002",
                                new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("7").toString());
                            GameRenderer.openDialogAtCenter(msg2, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 4:
                        if (k2 == 55) {
                            incrementDepth();
                            msg2 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                "\u9009\u62e9\u4f7f\u7528\u8fd9\u4e2a\u7269\u54c1");
                            GameRenderer.openDialogAtCenter(msg2, -1, -1);
                            return false;
                        }
                        break;
                    case 5:
                        if (k2 == 53) {
                            incrementDepth();
                            msg2 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                "\u4f7f\u7528\uff0c\u5373\u53ef\u83b7\u5f97\u5956\u52b1");
                            // Width argument centerX * 3 / 4: centerX 120 gives 90. Multiplying
                            // first keeps the rounding to one division.
                            GameRenderer.openDialog(msg2, GameRenderer.centerX, 0, GameRenderer.centerX * 3 / 4, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 6:
                        if (k2 == 53) {
                            incrementDepth();
                            msg2 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                "\u518d\u6b21\u786e\u8ba4");
                            GameRenderer.openDialogAtCenter(msg2, -1, -1);
                            return false;
                        }
                        break;
                    case 7:
                        if (k2 == 53) {
                            activeDialog = null;
                            incrementDepth();
                            return false;
                        }
                        break;
                    case 8:
                        // Runs on every call at step 8, whatever the code, so any box opened
                        // meanwhile is dropped. The script ends only once the loader has no active
                        // panel; until then it returns false.
                        activeDialog = null;
                        if (MainMidlet.loader.getActivePanel() == null) {
                            resetState();
                            break;
                        }
                        return false;
                    default:
                        break;
                }
                return true;
            }
            case 3: {
                int k3 = code;
                String msg3 = null;
                switch (depth) {
                    case 1:
                        if (k3 == 53) {
                            incrementDepth();
                            msg3 = ResourceStrings.replaceToken(
                                "\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u7cfb\u7edf\u90ae\u4ef6\u529f\u80fd\u3002\u63a5\u53d7\u6211\u4eec\u6240\u8d60\u9001\u4f60\u7684\u7269\u54c1\u3002",
                                "1-*-0");
                            // (screenHeight << 1) / 3 is two thirds of the height, and the shift
                            // happens before the division. A 240x320 screen gives y 213, width 160
                            // and height 106.
                            GameRenderer.openDialog(msg3, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k3 != 49 && k3 != 65539) { break; }
                        incrementDepth();
                        msg3 = ResourceStrings.replaceToken(
                            "\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u7cfb\u7edf\u90ae\u4ef6\u529f\u80fd\u3002\u63a5\u53d7\u6211\u4eec\u6240\u8d60\u9001\u4f60\u7684\u7269\u54c1\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("*-0").toString());
                        GameRenderer.openDialog(msg3, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        // In this sequence the third key is code 42, not 55.
                        if (k3 == 42) {
                            incrementDepth();
                            msg3 = ResourceStrings.replaceToken(
                                "\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u7cfb\u7edf\u90ae\u4ef6\u529f\u80fd\u3002\u63a5\u53d7\u6211\u4eec\u6240\u8d60\u9001\u4f60\u7684\u7269\u54c1\u3002",
                                new StringBuffer().append(TextUtil.colorize("1-*-", 0xFF0000)).append("0").toString());
                            GameRenderer.openDialog(msg3, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 4:
                        // Codes 48 and -6 are both accepted here.
                        if (k3 != 48 && k3 != -6) { break; }
                        incrementDepth();
                        setRendererVisible(false);
                        return false;
                    case 5:
                        // Ignores the code: it moves on at the first call made after
                        // connection.isBusy() turns false.
                        if (!connection.isBusy()) {
                            incrementDepth();
                            GameRenderer.openDialog("\u8bf7\u5c1d\u8bd5\u6253\u5f00\u90ae\u7bb1\u91cc\u7684/cff0000/i\u90ae\u4ef6/c\uff0c\u67e5\u770b\u4e00\u4e0b\u3002",
                                -1, -1, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 6:
                        if (k3 == 53) {
                            resetState();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 4: {
                int k4 = code;
                String msg4 = null;
                switch (depth) {
                    case 1:
                        if (k4 == 53) {
                            incrementDepth();
                            msg4 = ResourceStrings.replaceToken("\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u680f\u3002", "1-7-3");
                            GameRenderer.openDialogAtCenter(msg4, -1, GameRenderer.centerY);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k4 != 49 && k4 != 65539) { break; }
                        incrementDepth();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u680f\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-3").toString());
                        GameRenderer.openDialogAtCenter(msg4, -1, GameRenderer.centerY);
                        return false;
                    case 3:
                        // 53 is accepted as well as 55 at this step, and 53 or 51 at the next one,
                        // unlike tutorial 1, which accepts only 55.
                        if (k4 != 53 && k4 != 55) { break; }
                        incrementDepth();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u680f\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("3").toString());
                        GameRenderer.openDialogAtCenter(msg4, -1, GameRenderer.centerY);
                        return false;
                    case 4:
                        if (k4 != 53 && k4 != 51) { break; }
                        setRendererVisible(false);
                        incrementDepth();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                            new StringBuffer().append("\u9009\u62e9\u8fd9\u4e2a").append(Strings.getString(33)).toString());
                        GameRenderer.openDialogAtCenter(msg4, -1, -1);
                        return false;
                    case 5:
                        if (k4 != 53 && k4 != -6) { break; }
                        incrementDepth();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(33));
                        GameRenderer.openDialog(msg4, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 4);
                        return false;
                    case 6:
                        if (k4 == 53) {
                            incrementDepth();
                            // Plain literal with inline highlight markup; no %U, so replaceToken
                            // is not needed.
                            msg4 = "\u4f60\u6210\u529f\u628a/cff0000/i\u4fe1\u4ef0\u4e4b\u6212/c\u88c5\u5907\u4e86\uff0c\u8bf7\u628a/cff0000/i\u5176\u5b83\u88c5\u5907/c\u4e5f\u4e00\u8d77\u7a7f\u4e0a\u5427\uff01";
                            GameRenderer.openDialogAtCenter(msg4, -1, -1);
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 7:
                        if (k4 == 53) {
                            resetState();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 5: {
                int k5 = code;
                String msg5 = null;
                switch (depth) {
                    case 1:
                        if (k5 == 53) {
                            incrementDepth();
                            msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u80cc\u5305\u754c\u9762\u3002", "1-7-7");
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k5 != 49 && k5 != 65539) { break; }
                        incrementDepth();
                        // The highlight is written inline as /cff0000/i ... /c, using the same
                        // colour value that other scripts pass to colorize.
                        msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u80cc\u5305\u754c\u9762\u3002", "/cff0000/i1-/c7-7");
                        GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        if (k5 == 55) {
                            incrementDepth();
                            msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u80cc\u5305\u754c\u9762\u3002", "/cff0000/i1-7-/c7");
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 4:
                        if (k5 == 55) {
                            incrementDepth();
                            msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                new StringBuffer().append(Strings.getString(51)).append("\u8fd9\u4e2a").append(Strings.getString(11)).toString());
                            // y is twice Strings.scale, e.g. scale 16 gives 32.
                            GameRenderer.openDialog(msg5, -1, Strings.scale << 1, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 5:
                        if (k5 == 53) {
                            incrementDepth();
                            msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(51));
                            GameRenderer.openDialog(msg5, -1, Strings.scale << 1, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 6:
                        if (k5 == 53) {
                            incrementDepth();
                            msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(51));
                            GameRenderer.openDialog(msg5, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 4);
                            return false;
                        }
                        break;
                    case 7:
                        if (k5 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 8:
                        if (k5 == 53) {
                            incrementDepth();
                            msg5 = "\u53ec\u5524\u5ba0\u7269\u540e\uff0c\u5fc5\u987b\u628a\u5b83/cff0000/i\u88c5\u5907\u5728\u8eab\u4e0a/c\u624d\u53ef\u4ee5\u5e2e\u52a9\u4f60\u6218\u6597\u7684\uff01";
                            GameRenderer.openDialogAtCenter(msg5, -1, -1);
                            return false;
                        }
                        break;
                    case 9:
                        if (k5 == 53) {
                            // Loader screens are cleared before the second key sequence (1-7-3) is
                            // shown.
                            MainMidlet.loader.clearScreens();
                            incrementDepth();
                            msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "1-7-3");
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 10:
                        if (k5 != 49 && k5 != 65539) { break; }
                        incrementDepth();
                        msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-3").toString());
                        GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 11:
                        if (k5 != 53 && k5 != 55) { break; }
                        incrementDepth();
                        msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("3").toString());
                        GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 12:
                        if (k5 != 53 && k5 != 51) { break; }
                        incrementDepth();
                        msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                            new StringBuffer().append(Strings.getString(33)).append("\u8fd9\u53ea\u5ba0\u7269").toString());
                        GameRenderer.openDialog(msg5, -1, GameRenderer.screenHeight / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 13:
                        if (k5 != 53 && k5 != -6) { break; }
                        incrementDepth();
                        msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(33));
                        GameRenderer.openDialog(msg5, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 14:
                        if (k5 == 53) {
                            incrementDepth();
                            msg5 = "\u5ba0\u7269\u81ea\u52a8\u653b\u51fb\u4f1a\u6709\u70b9\u7b28\u7684\uff0c\u8fd8\u662f/cff0000/i\u624b\u52a8\u63a7\u5236/c\u6bd4\u8f83\u65b9\u4fbf\u3002";
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 15:
                        if (k5 == 53) {
                            incrementDepth();
                            msg5 = "\u4e0d\u8fc7\u6709\u70b9\u4f60\u9700\u8981\u6ce8\u610f\u7684\uff0c\u8bf4\u5230\u5e95\u5ba0\u7269\u59cb\u7ec8\u662f\u91ce\u751f\u751f\u7269\uff0c\u5b83\u4eec\u7684\u884c\u52a8\u4e0d\u4e00\u5b9a\u662f\u4f60\u5982\u4f60\u60f3\u8c61\u822c\u7684\u806a\u660e\u3002\u4f60\u53ef\u4ee5\u5230/cff0000/i\u7cfb\u7edf > \u6e38\u620f\u8bbe\u7f6e > \u5ba0\u7269\u6218\u6597\u6307\u4ee4/c\uff0c\u628a\u4ed6\u8bbe\u5b9a\u6210\u624b\u52a8\u3002\uff08\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u79bb\u5f00\uff09";
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 16:
                        // Only code 65537 ends this script, and that path returns false.
                        if (k5 == 65537) {
                            resetState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 6: {
                int k6 = code;
                String msg6 = null;
                switch (depth) {
                    case 1:
                        if (k6 == 53) {
                            incrementDepth();
                            msg6 = "\u627e\u5230\u5546\u4eba\u540e\uff0c\u548c\u4ed6\u4eec/cff0000/i\u5bf9\u8bdd/c\u8fdb\u5165\u5546\u5e97\u3002";
                            GameRenderer.openDialog(msg6, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        }
                        break;
                    case 2:
                        if (k6 == 53) {
                            activeDialog = null;
                            incrementDepth();
                            // lastTargetId is set before the request is built, so it matches the
                            // id sent.
                            lastTargetId = flowCode;
                            String request = buildShopUrl(flowCode);
                            sendRequest(request);
                            // Called after sendRequest, so the request is already out when the
                            // screen is reset.
                            Clock.resetScreen(80);
                        }
                        break;
                    case 3: {
                        BaseScreen screen;
                        // Waits, whatever the code, until the active panel has kind 10. It returns
                        // false until then, and advances with no new dialog once the panel is
                        // there.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 10) {
                            incrementDepth();
                            break;
                        }
                        return false;
                    }
                    case 4:
                        if (k6 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 5:
                        if (k6 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 6: {
                        BaseScreen screen;
                        // Holds at this step, returning false, while a panel of kind 15 is active.
                        // The first call after it closes advances and shows the next hint in the
                        // same call.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        incrementDepth();
                        msg6 = "\u5728\u8fd9\u5e1d\u56fd\u91cc\uff0c/cff0000/i\u6b66\u5668\u3001\u9632\u5177\u6216\u9053\u5177\u5546\u4eba/c\u90fd\u613f\u610f\u4ee5\u94dc\u5e01\u8d2d\u4e70\u4f60\u7684\u7269\u54c1\u3002\u8fc7\u65f6\u3001\u7834\u635f\u4e86\u7684\u88c5\u5907\u53ef\u4ee5\u900f\u8fc7\u8fd9\u4e2a\u65b9\u6cd5\u6362\u56de\u70b9\u672c\u94b1\u3002\u5bf9\u4e86\uff0c\u79bb\u5f00\u524d\u522b\u5fd8\u4e86\u8d2d\u4e70/cff0000/i\u533b\u7597\u7528\u54c1/c\u554a\u3002";
                        GameRenderer.openDialog(msg6, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        break;
                    }
                    case 7:
                        if (k6 == 53) {
                            incrementDepth();
                            BaseScreen screen;
                            // incrementDepth has already run. If the active panel is not a
                            // ShopScreen, the script is at step 8 with no new dialog and no exit.
                            if ((screen = MainMidlet.loader.getActivePanel()) != null && screen instanceof ShopScreen) {
                                ((ShopScreen) screen).selectTopPanel();
                                String textAt;
                                // If getTextAt(41003) returns null, the script ends through
                                // resetState instead of showing the purchase hint.
                                if ((textAt = ((ShopScreen) screen).getTextAt(41003)) != null) {
                                    msg6 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u8d2d\u4e70/cff0000/i%U/c\u3002", textAt);
                                    GameRenderer.openDialog(msg6, -1, Strings.scale, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                                    break;
                                }
                                resetState();
                            }
                        }
                        break;
                    case 8:
                        if (k6 == 53) {
                            incrementDepth();
                            return false;
                        }
                        break;
                    case 9:
                        if (k6 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 10: {
                        BaseScreen screen;
                        // Same wait on a panel of kind 15 as step 6.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        incrementDepth();
                        msg6 = "\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u8fd4\u56de\u79bb\u5f00\u3002";
                        GameRenderer.openDialog(msg6, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        setRendererVisible(true);
                        onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        break;
                    }
                    case 11:
                        if (k6 == 65537) {
                            resetState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 7: {
                int k7 = code;
                String msg7 = null;
                switch (depth) {
                    case 1:
                        // Polls, whatever the code, until no request is pending. A result of 0
                        // from tryStartAction sets Clock.exitCode to 27 and advances; any other
                        // result ends the script.
                        if (!connection.isBusy()) {
                            int result;
                            if ((result = tryStartAction(flowCode)) == 0) {
                                new StringBuffer().append("\u8fdb\u5165\u6307\u5b9a\u7684\u6218\u6597ID....").append(flowCode).toString();
                                Clock.exitCode = 27;
                                incrementDepth();
                                break;
                            }
                            resetState();
                        }
                        break;
                    case 2:
                        // Battle phase 10 ends the script at once, checked before the key.
                        if (Clock.battlePhase == 10) {
                            resetState();
                            return false;
                        }
                        // All three conditions are needed: a box still open, code 53, and a
                        // current target in Clock.
                        if (activeDialog != null && k7 == 53 && Clock.currentTarget != null) {
                            incrementDepth();
                            msg7 = "\u770b\u5230\u654c\u4eba\u5934\u4e0a\u7684/cff0000/i\u5c0f\u5251/c\u5417\uff1f\u90a3\u662f\u9009\u4e2d\u4e86\u7684/cff0000/i\u653b\u51fb\u76ee\u6807/c\u3002\u6309/cff0000/i\u786e\u8ba4\u952e/c\u5f00\u59cb\u653b\u51fb\u8fd9\u4e2a/cff0000/i\u654c\u4eba/c\u5427\u3002";
                            GameRenderer.openDialog(msg7, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 3:
                        if (k7 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 4:
                        // With no enemy group the script ends. Any phase other than 22 returns
                        // false and keeps waiting. Phase 22 advances and shows the next hint.
                        if (Clock.enemyGroup == null) {
                            resetState();
                            break;
                        }
                        if (Clock.battlePhase != 22) {
                            return false;
                        }
                        incrementDepth();
                        msg7 = "\u6210\u529f\u4e86\uff01\uff01\u8bf7\u4ee5\u540c\u6837\u65b9\u6cd5\u628a/cff0000/i\u5269\u4e0b/c\u7684\u654c\u4eba\u90fd\u6d88\u706d\u5427\u3002(\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed)";
                        GameRenderer.openDialog(msg7, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 5:
                        if (k7 == 53) {
                            incrementDepth();
                            activeDialog = null;
                        }
                        break;
                    case 6:
                        // The last step exits on any call, whatever the code.
                        resetState();
                        return false;
                    default:
                        break;
                }
                return true;
            }
            case 8: {
                int k8 = code;
                String msg8 = null;
                switch (depth) {
                    case 1:
                        if (!connection.isBusy()) {
                            int result;
                            if ((result = tryStartAction(flowCode)) == 0) {
                                new StringBuffer().append("\u8fdb\u5165\u6307\u5b9a\u7684\u6218\u6597ID....").append(flowCode).toString();
                                Clock.exitCode = 27;
                                incrementDepth();
                                break;
                            }
                            resetState();
                        }
                        break;
                    case 2:
                        if (Clock.battlePhase == 10) {
                            resetState();
                            return false;
                        }
                        if (activeDialog != null && k8 == 53 && Clock.currentTarget != null) {
                            incrementDepth();
                            return false;
                        }
                        break;
                    case 3:
                        if (k8 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            msg8 = "\u770b\u5230\u654c\u4eba\u5934\u4e0a\u7684/cff0000/i\u5c0f\u5251/c\u5417\uff1f\u90a3\u662f\u9009\u4e2d\u4e86\u7684/cff0000/i\u653b\u51fb\u76ee\u6807/c\u3002\u6309/cff0000/i\u786e\u8ba4\u952e/c\u5f00\u59cb\u653b\u51fb\u8fd9\u4e2a/cff0000/i\u654c\u4eba/c\u5427\u3002";
                            GameRenderer.openDialogAtCenter(msg8, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 4:
                        if (k8 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 5:
                        // Unlike tutorials 7 and 9, a missing enemy group here advances to step 6
                        // rather than exiting, so the player still has to press 53 to finish.
                        if (Clock.enemyGroup == null) {
                            incrementDepth();
                            break;
                        }
                        if (Clock.battlePhase != 22) {
                            return false;
                        }
                        incrementDepth();
                        msg8 = "\u6210\u529f\u4e86\uff01\uff01\u8bf7\u4ee5\u540c\u6837\u65b9\u6cd5\u628a/cff0000/i\u5269\u4e0b/c\u7684\u654c\u4eba\u90fd\u6d88\u706d\u5427\u3002(\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed)";
                        GameRenderer.openDialog(msg8, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 6:
                        if (k8 == 53) { resetState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 9: {
                int k9 = code;
                switch (depth) {
                    case 1:
                        if (!connection.isBusy()) {
                            int result;
                            if ((result = tryStartAction(flowCode)) == 0) {
                                new StringBuffer().append("\u8fdb\u5165\u6307\u5b9a\u7684\u6218\u6597ID....").append(flowCode).toString();
                                Clock.exitCode = 27;
                                incrementDepth();
                                break;
                            }
                            resetState();
                        }
                        break;
                    case 2:
                        if (Clock.battlePhase == 10) {
                            resetState();
                            return false;
                        }
                        if (activeDialog != null && k9 == 53 && Clock.currentTarget != null) {
                            activeDialog = null;
                            setRendererVisible(false);
                            incrementDepth();
                            return false;
                        }
                        break;
                    case 3:
                        // Steps 3 and 4 need a box still open as well as code 53.
                        if (activeDialog != null && k9 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 4:
                        if (activeDialog != null && k9 == 53) {
                            incrementDepth();
                            GameRenderer.openDialogAtCenter("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u9009\u62e9/cff0000/i\u81ea\u5df1/c\u3002\u6ce8\u610f\u4e0d\u8981\u9009\u9519\u654c\u4eba\u5594\uff01",
                                -1, GameRenderer.centerY);
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 5:
                        if (k9 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 6:
                        if (Clock.enemyGroup == null) {
                            resetState();
                            break;
                        }
                        if (Clock.battlePhase != 22) {
                            return false;
                        }
                        incrementDepth();
                        GameRenderer.openDialog("\u8fd9\u6837\u5c31\u80fd\u6062\u590d\u4f53\u529b\u4e86\u3002\u628a/cff0000/i\u5269\u4e0b/c\u654c\u4eba\u90fd\u6d88\u706d\u5427\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\u3002",
                            -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 7:
                        if (k9 == 53) { resetState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 10: {
                int k10 = code;
                String text56 = null;
                switch (depth) {
                    case 1:
                        if (k10 == 53) {
                            incrementDepth();
                            text56 = "\u4f7f\u7528/cff0000/i\u4efb\u52a1\u4f20\u9001\u529f\u80fd/c\u53ef\u4ee5\u5feb\u901f\u5230\u8fbe/cff0000/i\u4efb\u52a1\u76ee\u7684\u5730/c\uff01\u7279\u522b\u662f\u4e00\u4e9b/cff0000/i\u65e0\u6cd5\u901a\u8fc7\u6b63\u5e38\u9053\u8def/c\u627e\u5230\u7684\u5730\u65b9\u3002";
                            GameRenderer.openDialog(text56, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        }
                        break;
                    case 2:
                        if (k10 == 53) {
                            incrementDepth();
                            text56 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u3002", "1-7-0");
                            GameRenderer.openDialogAtCenter(text56, -1, GameRenderer.centerY);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            setRendererVisible(true);
                        }
                        break;
                    case 3:
                        if (k10 != 49 && k10 != 65539) { break; }
                        incrementDepth();
                        text56 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u3002", "/cff0000/i1-/c7-0");
                        GameRenderer.openDialogAtCenter(text56, -1, GameRenderer.centerY);
                        return false;
                    case 4:
                        if (k10 != 53 && k10 != 55) { break; }
                        incrementDepth();
                        text56 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u3002", "/cff0000/i1-7-/c0");
                        GameRenderer.openDialog(text56, -1, (GameRenderer.screenHeight << 1) / 3, GameRenderer.screenWidth * 3 / 4, GameRenderer.screenHeight / 3);
                        return false;
                    case 5:
                        if (k10 != 53 && k10 != 48) { break; }
                        setRendererVisible(false);
                        incrementDepth();
                        activeDialog = null;
                        return false;
                    case 6:
                        if (k10 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            text56 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(30));
                            // (screenHeight << 2) / 5 is four fifths, e.g. 320 gives y 256 with
                            // height 64.
                            GameRenderer.openDialog(text56, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            return false;
                        }
                        break;
                    case 7:
                        if (k10 == 53) {
                            incrementDepth();
                            text56 = "\u6309/cff0000/i\u786e\u8ba4\u952e/c\u9009\u62e9/cff0000/i\u4efb\u52a1\u76ee\u7684\u5730/c\u5c31\u53ef\u4ee5\u8fdb\u884c\u4f20\u9001\u4e86\uff01";
                            GameRenderer.openDialog(text56, -1, -1, (GameRenderer.screenWidth << 2) / 5, GameRenderer.screenHeight / 5);
                            ((BaseScreen) activeDialog).y -= ((BaseScreen) activeDialog).height;
                            return false;
                        }
                        break;
                    case 8:
                        if (k10 == 53) {
                            incrementDepth();
                            text56 = "\u6ce8\u610f\uff01\u8fdb\u884c\u4f20\u9001\u662f\u9700\u8981\u6d88\u8017\u4f20\u9001\u77f3\u7684\uff01\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u786e\u8ba4\u3002";
                            // screenHeight * 5 / 6: 320 gives 266, and height / 6 gives 53.
                            GameRenderer.openDialog(text56, -1, GameRenderer.screenHeight * 5 / 6, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 6);
                            return false;
                        }
                        break;
                    case 9:
                        if (k10 == 53) {
                            resetState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 11: {
                int k11 = code;
                String text64 = null;
                switch (depth) {
                    case 1:
                        if (k11 == 53) {
                            incrementDepth();
                            text64 = ResourceStrings.replaceToken("\u606d\u559c\uff0c\u5df2\u7ecf\u5b8c\u6210\u4efb\u52a1\uff01\u73b0\u5728\u4f7f\u7528/cff0000/i\u4f20\u9001\u77f3/c\uff0c\u56de\u5230\u4efb\u52a1NPC\u8eab\u8fb9\u5427\u3002", "1-7-0");
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                        }
                        break;
                    case 2:
                        if (k11 == 53) {
                            incrementDepth();
                            text64 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u4efb\u52a1\u680f\u3002", "1-7-0");
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            setRendererVisible(true);
                        }
                        break;
                    case 3:
                        if (k11 != 49 && k11 != 65539) { break; }
                        incrementDepth();
                        text64 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u4efb\u52a1\u680f\u3002", "/cff0000/i1-/c7-0");
                        GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                        return false;
                    case 4:
                        if (k11 != 53 && k11 != 55) { break; }
                        incrementDepth();
                        text64 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u4efb\u52a1\u680f\u3002", "/cff0000/i1-7-/c0");
                        // Box placed at centerX and 20 instead of the usual -1 and centerY.
                        GameRenderer.openDialogAtCenter(text64, GameRenderer.centerX, 20);
                        return false;
                    case 5:
                        if (k11 != 53 && k11 != 48) { break; }
                        incrementDepth();
                        setRendererVisible(false);
                        activeDialog = null;
                        return false;
                    case 6:
                        if (k11 == 53) {
                            incrementDepth();
                            text64 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(30));
                            GameRenderer.openDialogAtCenter(text64, -1, (GameRenderer.screenHeight << 1) / 3);
                            return false;
                        }
                        break;
                    case 7:
                        if (k11 == 53) {
                            incrementDepth();
                            text64 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                new StringBuffer().append("\u9009\u62e9").append(Strings.getString(29)).append("NPC").toString());
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                            ((BaseScreen) activeDialog).y -= ((BaseScreen) activeDialog).height;
                            return false;
                        }
                        break;
                    case 8:
                        if (k11 == 53) {
                            incrementDepth();
                            text64 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(54));
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                            ((BaseScreen) activeDialog).y -= ((BaseScreen) activeDialog).height;
                            return false;
                        }
                        break;
                    case 9:
                        if (k11 == 53) {
                            resetState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 12: {
                int k12 = code;
                String msg12 = null;
                switch (depth) {
                    case 1: {
                        // Step 1 never reads the code. The first call sends the shop request and
                        // advances straight away.
                        incrementDepth();
                        String request = buildShopUrl(flowCode);
                        sendRequest(request);
                        Clock.resetScreen(80);
                        break;
                    }
                    case 2: {
                        BaseScreen screen;
                        // Waits, whatever the code, for an active panel of kind 7; returns false
                        // until then.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 7) {
                            incrementDepth();
                            msg12 = "\u5b66\u4e60\u6280\u80fd\u6d88\u8017/cff0000/i\u6280\u80fd\u70b9\u6570/c\uff0c\u8d8a\u9ad8\u7ea7\u7684\u6280\u80fd\uff0c\u6240\u6d88\u8017\u7684\u70b9\u6570\u5c31\u8d8a\u591a\u3002\uff08\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\uff09";
                            GameRenderer.openDialog(msg12, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            break;
                        }
                        return false;
                    }
                    case 3:
                        if (k12 == 53) {
                            incrementDepth();
                            setRendererVisible(true);
                            msg12 = "\u8fd9\u4e2a\u6570\u5b57\u5c31\u662f\u4f60\u7684/cff0000/i\u6280\u80fd\u70b9\u6570/c\uff0c\u968f\u7740\u7b49\u7ea7\u7684\u63d0\u5347\uff0c\u8fd9\u4e2a\u6570\u5b57\u4e5f\u4f1a\u589e\u52a0\u3002\uff08\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\uff09";
                            GameRenderer.openDialog(msg12, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 4:
                        if (k12 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            BaseScreen screen;
                            // The next hint needs a SkillBook of kind 7 as the active panel.
                            // Otherwise the script ends and returns false, even though incrementDepth
                            // has already run.
                            if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 7 && screen instanceof SkillBook) {
                                msg12 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                    new StringBuffer().append("\u9009\u62e9\u8fd9\u4e2a").append(Strings.getString(12)).toString());
                                GameRenderer.openDialog(msg12, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                                break;
                            }
                            resetState();
                            return false;
                        }
                        break;
                    case 5:
                        if (k12 == 53) {
                            incrementDepth();
                            msg12 = "\u5b66\u4e60\u6280\u80fd\u9664\u4e86\u4f1a\u6d88\u8017/cff0000/i\u6280\u80fd\u70b9\u6570/c\u4e4b\u5916\uff0c\u8fd8\u9700\u8981/cff0000/i\u91d1\u94b1/c\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\u3002";
                            // y = screenHeight - (scale << 1) - 5, height scale << 1. With 320 and
                            // scale 16 that is y 283 and height 32.
                            GameRenderer.openDialog(msg12, -1, GameRenderer.screenHeight - (Strings.scale << 1) - 5, GameRenderer.screenWidth * 3 / 4, Strings.scale << 1);
                            return false;
                        }
                        break;
                    case 6:
                        if (k12 == 53) {
                            incrementDepth();
                            msg12 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(47));
                            GameRenderer.openDialog(msg12, -1, GameRenderer.screenHeight - (Strings.scale << 1) - 5, GameRenderer.screenWidth * 3 / 4, Strings.scale << 1);
                        }
                        break;
                    case 7:
                        if (k12 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 8:
                        // Returns false while Clock.inputLocked is set. It advances on the first
                        // call after the lock clears, whatever the code.
                        if (Clock.inputLocked) {
                            return false;
                        }
                        incrementDepth();
                        setRendererVisible(false);
                        break;
                    case 9:
                        if (k12 == 53) {
                            incrementDepth();
                            GameRenderer.openDialogAtCenter("\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u8fd4\u56de\u79bb\u5f00\u3002", -1, GameRenderer.centerY);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 10:
                        if (k12 == 65537) {
                            resetState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 13: {
                int k13 = code;
                String msg13 = null;
                switch (depth) {
                    case 1:
                        if (k13 == 53) {
                            incrementDepth();
                            msg13 = "\u76ee\u7684\u5730\u6bd4\u8f83\u8fdc\uff0c\u53c8\u4e0d\u5e0c\u671b\u4e2d\u9014\u9047\u5230\u602a\u7269\u65f6\uff0c\u4f7f\u7528/cff0000/i\u5730\u56fe\u529f\u80fd/c\u76f4\u63a5\u5230\u8fbe/cff0000/i\u76ee\u7684\u5730/c\u662f\u6700\u597d\u7684\u9009\u62e9\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002";
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 2:
                        if (k13 == 53) {
                            incrementDepth();
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            msg13 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u6253\u5f00\u4e16\u754c\u5730\u56fe\u3002", "\u83dc\u5355-\u5730\u56fe");
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 3:
                        if (k13 != 49 && k13 != 65539) { break; }
                        incrementDepth();
                        msg13 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u6253\u5f00\u4e16\u754c\u5730\u56fe\u3002", "/cff0000/i\u83dc\u5355-/c\u5730\u56fe");
                        GameRenderer.openDialog(msg13, -1, GameRenderer.screenHeight * 3 / 4, GameRenderer.screenWidth * 3 / 4, GameRenderer.screenHeight / 4);
                        return false;
                    case 4:
                        if (k13 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 5: {
                        BaseScreen screen;
                        // Runs only while a panel of kind 41 is active; otherwise returns false.
                        // The info box opens only when no box is showing, so repeated keys do not
                        // reopen it. Code 53 replaces it in the same call.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 41) {
                            if (activeDialog == null) {
                                GameRenderer.openDialog("\u5730\u56fe\u754c\u9762\u6253\u5f00\u4e86\uff0c\u4e0a\u9762/c005AFF/i\u84dd\u8272/c\u7684\u5730\u65b9\u662f\u4f60\u73b0\u5728\u7684\u4f4d\u7f6e\u3002\u5176\u4f59/cE68600/i\u6a58\u8272/c\u7684\u70b9\u662f\u4f60\u80fd\u4f20\u9001\u8fc7\u53bb\u7684\u5730\u65b9\u3002",
                                    -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            }
                            if (k13 == 53) {
                                incrementDepth();
                                msg13 = "\u6309\u65b9\u5411\u952e\u70b9\u9009/cff0000/i\u60f3\u67e5\u770b\u7684\u5730\u65b9/c\uff0c\u8fd9\u91cc\u4f1a\u663e\u793a\u8be5\u5730\u70b9\u7b80\u5355\u7684\u4fe1\u606f\u3002";
                                GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            }
                            break;
                        }
                        return false;
                    }
                    case 6:
                        if (k13 == 53) {
                            incrementDepth();
                            return false;
                        }
                        break;
                    case 7:
                        if (k13 == 53) {
                            incrementDepth();
                            setRendererVisible(false);
                            msg13 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(846));
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            return false;
                        }
                        break;
                    case 8:
                        if (k13 == 53) {
                            incrementDepth();
                            msg13 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(54));
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            return false;
                        }
                        break;
                    case 9:
                        if (k13 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 10:
                        // Same wait on Clock.inputLocked as tutorial 12 step 8, followed by the
                        // closing hint.
                        if (Clock.inputLocked) {
                            return false;
                        }
                        incrementDepth();
                        GameRenderer.openDialogAtCenter("\u770b\uff0c\u4f60\u5230\u4e86\u3002\u5feb\u53bb\u627e/cff0000/i\u4efb\u52a1NPC/c\u5427\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u79bb\u5f00\u3002",
                            -1, GameRenderer.centerY);
                        break;
                    case 11:
                        if (k13 == 53) { resetState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 14: {
                int k14 = code;
                String msg14 = null;
                switch (depth) {
                    case 1:
                        if (k14 == 53) {
                            incrementDepth();
                            msg14 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u7136\u540e\u8f93\u5165\u8981\u53d1\u9001\u7684\u4fe1\u606f\u5427\u3002", "1-*-1");
                            GameRenderer.openDialog(msg14, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k14 != 49 && k14 != 65539) { break; }
                        incrementDepth();
                        msg14 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u7136\u540e\u8f93\u5165\u8981\u53d1\u9001\u7684\u4fe1\u606f\u5427\u3002", "/cff0000/i1-/c*-1");
                        GameRenderer.openDialog(msg14, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        // Codes 53 and 42 both count for the second key, and 53 or 49 for the
                        // third.
                        if (k14 != 53 && k14 != 42) { break; }
                        incrementDepth();
                        msg14 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u7136\u540e\u8f93\u5165\u8981\u53d1\u9001\u7684\u4fe1\u606f\u5427\u3002", "/cff0000/i1-*-/c1");
                        GameRenderer.openDialog(msg14, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 4:
                        if (k14 != 53 && k14 != 49) { break; }
                        incrementDepth();
                        activeDialog = null;
                        setRendererVisible(false);
                        return false;
                    case 5:
                        // Holds, returning false, while the loader reports the canvas hidden. It
                        // advances on the first call after the canvas shows again.
                        if (MainMidlet.loader.isCanvasHidden()) {
                            return false;
                        }
                        incrementDepth();
                        msg14 = "\u9047\u5230\u6295\u7f18\u7684\u670b\u53cb\uff0c\u53ef\u4ee5\u628a\u4ed6\u4eec\u52a0\u8fdb\u597d\u53cb\u540d\u5355\u4e2d\u3002\u53ea\u8981\u4f60\u6309\u987a\u5e8f\u70b9\u51fb/cff0000/i\u83dc\u5355-\u793e\u4ea4-\u597d\u53cb-\u6dfb\u52a0\u597d\u53cb\uff08\u5feb\u6377\u65b9\u5f0f\uff1a1-*-9-1\uff09/c\uff0c\u7136\u540e\u8f93\u5165\u597d\u53cb\u7684\u540d\u5b57\u5c31\u53ef\u4ee5\u4e86\uff01";
                        GameRenderer.openDialog(msg14, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        break;
                    case 6:
                        if (k14 == 53) { resetState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 15: {
                int k15 = code;
                String msg15 = null;
                switch (depth) {
                    case 1:
                        if (k15 == 53) {
                            incrementDepth();
                            msg15 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "1-7-3");
                            GameRenderer.openDialog(msg15, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudMargin + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k15 != 49 && k15 != 65539) { break; }
                        incrementDepth();
                        msg15 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "/cff0000/i1-/c7-3");
                        GameRenderer.openDialog(msg15, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        if (k15 != 53 && k15 != 55) { break; }
                        incrementDepth();
                        msg15 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "/cff0000/i1-7-/c3");
                        GameRenderer.openDialog(msg15, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 4:
                        if (k15 != 53 && k15 != 51) { break; }
                        incrementDepth();
                        msg15 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                            new StringBuffer().append("\u9009\u62e9\u8fd9\u4e2a").append(Strings.getString(33)).toString());
                        GameRenderer.openDialog(msg15, -1, GameRenderer.screenHeight / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 5:
                        if (k15 == 53) {
                            incrementDepth();
                            msg15 = "\u53ea\u6709\u53ef\u4ee5\u9576\u5d4c\u5b9d\u77f3\u7684\u88c5\u5907\u624d\u4f1a\u51fa\u73b0/cff0000/i\u5b9d\u77f3\u9576\u5d4c/c\u7684\u9009\u9879\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u9009\u62e9\u5b9d\u77f3\u9576\u5d4c\u3002";
                            GameRenderer.openDialog(msg15, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 4);
                            return false;
                        }
                        break;
                    case 6:
                        if (k15 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 7: {
                        BaseScreen screen;
                        // Holds, returning false, while a panel of kind 15 is active.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        incrementDepth();
                        // The flag is set only if a box is still open; with none, the step still
                        // advances.
                        if (activeDialog != null) {
                            activeDialog.acceptInventorySw = true;
                        }
                        break;
                    }
                    case 8:
                        if (k15 == 53) {
                            incrementDepth();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 9: {
                        BaseScreen screen;
                        // Same wait on a panel of kind 15, then the renderer is hidden and the
                        // next hint opens.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        incrementDepth();
                        setRendererVisible(false);
                        GameRenderer.openDialogAtCenter("\u540c\u4e00\u4ef6\u88c5\u5907\u53ea\u53ef\u4ee5\u9576\u5d4c/cff0000/i\u540c\u4e00\u79cd\u5c5e\u6027\u7684\u5b9d\u77f3/c\uff0c\u5373\u4e00\u65e6\u9576\u5d4c\u4e86\u529b\u91cf\u5b9d\u77f3\uff0c\u5176\u5b83\u5c5e\u6027\u7684\u5b9d\u77f3\u5c31\u9576\u5d4c\u4e0d\u4e86\u3002",
                            -1, -1);
                        break;
                    }
                    case 10:
                        if (k15 == 53) {
                            incrementDepth();
                            GameRenderer.openDialogAtCenter("\u8fd8\u6709\u5c31\u662f\u4e00\u65e6/cff0000/i\u9576\u5d4c\u5931\u8d25/c\uff0c\u6240\u6709\u9576\u5d4c\u4e8e\u8fd9\u4ef6\u88c5\u5907\u7684\u5b9d\u77f3\u90fd\u4f1a\u635f\u574f\u3002\u8bf7\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u79bb\u5f00\u3002",
                                -1, -1);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 11:
                        if (k15 == 65537) {
                            resetState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 16: {
                int k16 = code;
                String msg16 = null;
                switch (depth) {
                    case 1:
                        if (k16 == 53) {
                            incrementDepth();
                            msg16 = "\u6765\u5386\u4e0d\u660e\u7684\u5927\u9646\u6b63\u5728\u4ece\u6d77\u5e73\u9762\u4e0b\u5347\u8d77\uff0c\u53e4\u5927\u9646\u4e0a\u5996\u98ce\u8086\u8650\uff0c\u9b3c\u602a\u6a2a\u884c\uff0c\u4eba\u4eec\u62c5\u5fc3\u5929\u5730\u95f4\u7684\u5de8\u53d8\u5c06\u4f1a\u6bc1\u6389\u81ea\u5df1\u548c\u5e73\u7684\u751f\u6d3b\u3002\u5373\u5c06\u964d\u4e34\u7684\uff0c\u662f\u6bc1\u706d\u4e16\u754c\u7684\u5929\u707e\uff0c\u8fd8\u662f\u503c\u5f97\u61a7\u61ac\u7684\u5e0c\u671b\uff1f";
                            GameRenderer.openDialog(msg16, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        }
                        break;
                    case 2:
                        if (k16 == 53) {
                            incrementDepth();
                            msg16 = "\u5934\u4e0a\u6709/cff0000/i\u611f\u53f9\u53f7/c\u7684\u90fd\u662f\u6709\u9700\u8981\u5e2e\u52a9\u7684\u4eba\uff0c\u9760\u8fd1\u4ed6\u770b\u770b\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\uff01";
                            GameRenderer.openDialog(msg16, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                            GameRenderer.openDialog(msg16, -1, GameRenderer.centerY, (GameRenderer.screenWidth << 1) / 3, GameRenderer.centerY);
                        }
                        break;
                    case 3:
                        if (k16 == 53) {
                            resetState();
                            // drawing is cleared after resetState, so it ends false whatever
                            // resetState leaves in it.
                            drawing = false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            default:
                // No script for this activeType, 0 included: the call returns false and
                // depth is untouched.
                return false;
        }
    }

	private static Vector entryList = null;
	private static int lastFlow = -1;

	/**
	 * Sets dirty3 from the state stored by setFlow. A flow matching lastFlow counts as ready. For
	 * flow 3 the result depends only on whether the stored ids are in localPlayer.attributes, so
	 * localPlayer must be set by then.
	 */
	public static void checkFlowReady(int flow) {
		boolean working = false;
		// -1 is the cleared value from clearStatus, and zero is treated the same, so nothing is
		// ever ready until setFlow stores positive values.
		if (lastFlow <= 0 || lastCol <= 0) {
			dirty3 = false;
			return;
		}

		if (lastFlow == flow) {
			if (lastCol != -1) {
				working = true;
			}

		}

		// Sub-type 15 under flow 3 needs both ids to be positive and both items to be in the bag.
		// This replaces any earlier match on lastFlow.
		if (lastCol == 15 && flow == 3 && currentId > 0 && lastTab > 0) {
			working = false;
			boolean foundA = false;
			boolean foundB = false;
			if (localPlayer.attributes.findItemById(currentId) != null)
				foundA = true;
			if (localPlayer.attributes.findItemById(lastTab) != null)
				foundB = true;
			if (foundA && foundB)
				working = true;
		} else if (flow == 3) {
			working = false;
			boolean foundA = false;
			boolean foundB = false;
			if (currentId > 0) {
				if (localPlayer.attributes.findItemById(currentId) != null)
					foundA = true;
			}

			if (lastTab > 0) {
				if (localPlayer.attributes.findItemById(lastTab) != null)
					foundB = true;
			}
			// A found flag can only be true when its id is positive, so these three branches
			// amount to foundA || foundB.
			if (currentId > 0 && foundA && lastTab > 0 && foundB) {
				working = true;
			} else if (currentId > 0 && foundA) {
				working = true;
			} else if (lastTab > 0 && foundB) {
				working = true;
			}
		}
		// This is written on every call, so a false result cancels readiness from an earlier call.
		dirty3 = working;
	}

	/**
	 * Acts once on a ready flow, then clears dirty3 and lastFlow so it will not run again until
	 * setFlow and checkFlowReady run again.
	 */
	public static void tutorialFlow() {
		if (!dirty3)
			return;
		ItemBag bag = null;
		Equipment item = null;
		// These sub-types skip the dialog and call startGame, unless Strings.isLocked().
		switch (lastCol) {
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
			if (Strings.isLocked())
				(new StringBuffer())
						.append(
								"World.doSubFunctionByType() \u4fdd\u62a4\u9501\u5f00\u542f, \u4e0d\u6267\u884c\u6559\u5b66\u6d41\u7a0b ")
						.append(lastCol).toString();
			else
				startGame();
			break;
		case 1:
		case 2:
		case 3:
		case 5:
		case 14:
		case 15:
			// When locked, the step still reaches the reset below, so it is dropped rather than
			// retried.
			if (Strings.isLocked()) {
				(new StringBuffer())
						.append(
								"World.doSubFunctionByType() \u4fdd\u62a4\u9501\u5f00\u542f, \u4e0d\u6267\u884c\u6559\u5b66\u6d41\u7a0b ")
						.append(lastCol).toString();
				break;
			}
			// The dialog is shown only when not locked and Clock.screenState2 is 10, plus any
			// per-sub-type item or stat requirement.
			boolean flag = true;
			int subType = lastCol;
			if (Strings.isLocked())
				flag = false;
			else if (Clock.screenState2 != 10)
				flag = false;
			else
				switch (subType) {
				default:
					break;
				// Sub-type 1 requires stat 79 to be positive.
				case 1:
					int statValue;
					if ((statValue = localPlayer
							.getStat((byte) 79)) <= 0)
						flag = false;
					break;

				case 4:
					bag = getSceneData();
					item = bag
							.findItemByType(19003);
					if (item == null)
						flag = false;
					break;

				case 2:
					bag = getSceneData();
					item = bag
							.findItemByType(47115);
					if (item == null)
						flag = false;
					break;
				}
			if (flag) {
				String buttons[] = { Strings.text(87),
						Strings.text(86) };
				String messageLines[] = null;
				// Integer layout arithmetic. With centerY 100, boxTop is 100 - 150/2 = 25 and
				// buttonTop is 25 + 100 + 5 = 130.
				int boxTop = GameRenderer.centerY - (50 + GameRenderer.centerY)
						/ 2;
				int buttonTop = boxTop + GameRenderer.centerY + 5;
				switch (subType) {
				case 1:
					messageLines = (new String[] { "\u7a7f\u4e0a\u4e00\u4ef6\u88c5\u5907\u9664\u4e86\u9650\u5236/cff0000/i\u7b49\u7ea7/c\u4ee5\u5916\uff0c\u8fd8\u9700\u8981/cff0000/i\u8db3\u591f\u7684\u5c5e\u6027\u70b9/c\u3002\u73b0\u5728\u6211\u6559\u4f60\u600e\u4e48\u5206\u914d\u81ea\u5df1\u7684\u5c5e\u6027\u70b9\u5427\u3002" });
					break;
				case 2:
					messageLines = (new String[] { "\u606d\u559c\u4f60\u589e\u5f3a\u4e86\u81ea\u5df1\u7684\u5c5e\u6027\uff0c\u83b7\u5f97\u6211\u4eec\u8d60\u9001\u7684/cff0000/i1\u7ea7\u65b0\u624b\u5b9d\u7bb1/c\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 3:
					messageLines = (new String[] { "\u90ae\u7bb1\u662f\u4e2a\u5f88\u5f3a\u5927\u7684\u529f\u80fd\u3002\u4ed6\u8ba9\u4f60\u53ef\u968f\u65f6\u968f\u5730\u6536\u53d1\u90ae\u4ef6\u3002\u8981\u5b66\u4e60\u63a5\u6536\u90ae\u4ef6\u7684\u65b9\u6cd5\u5417?" });
					break;
				case 4:
					messageLines = (new String[] { "\u73b0\u5728\u6211\u6559\u4f60\u600e\u4e48\u7a7f\u4e0a\u4e00\u4ef6\u88c5\u5907\u3002" });
					break;
				case 5:
					messageLines = (new String[] { "\u5ba0\u7269\u86cb\u653e\u5728\u80cc\u5305\u91cc\u662f\u4e0d\u4f1a\u5f97\u5230\u5ba0\u7269\u7684\uff0c\u4f60\u5fc5\u987b\u8ba9\u5b83\u4eec\u5b75\u5316\uff0c\u5e76\u88c5\u5907\u5728\u8eab\u4e0a\uff0c\u5ba0\u7269\u624d\u4f1a\u5e2e\u4f60\u6218\u6597\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 6:
					messageLines = (new String[] { "\u8fd9\u4e2a\u4e16\u754c\u4e0a\u5b58\u5728\u6709\u5404\u5f0f\u5404\u6837\u505a\u751f\u610f\u7684\u4eba\uff0c\u6709\u7684\u4e70\u5356\u88c5\u5907\u3001\u9053\u5177\u3002\u6709\u7684\u4e13\u95e8\u7ef4\u4fee\u7834\u635f\u4e86\u7684\u88c5\u5907\u3002\u5356\u7ed9\u5546\u4eba\uff0c\u662f\u4e2a\u5904\u5206\u65e7\u4e86\u6216\u5df2\u7834\u635f\u88c5\u5907\u4e0d\u9519\u7684\u65b9\u6cd5\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 7:
					messageLines = (new String[] { "\u5982\u4f55\u7b80\u5355\u7684\u83b7\u5f97\u6bcf\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c/cff0000/i\u666e\u901a\u653b\u51fb/c\u662f\u6700\u76f4\u63a5\u7684\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 8:
					messageLines = (new String[] { "\u5982\u4f55\u5de7\u5999\u7684\u83b7\u5f97\u6bcf\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c/cff0000/i\u6280\u80fd\u653b\u51fb/c\u662f\u6700\u7075\u6d3b\u7684\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 9:
					messageLines = (new String[] { "\u5982\u4f55\u575a\u5f3a\u7684\u83b7\u5f97\u6bcf\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c/cff0000/i\u4f7f\u7528\u836f\u6c34/c\u662f\u6700\u91cd\u8981\u7684\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 10:
					messageLines = (new String[] { "\u6709\u53d1\u73b0\u5230\u4efb\u52a1\u5bfc\u822a\u7684\u7bad\u5934\u6ca1\u6709\u51fa\u73b0\u5417?\u4e00\u822c\u8d70\u8def\u80fd\u591f\u8fdb\u5165\u7684\u5730\u65b9\uff0c\u4efb\u52a1\u5bfc\u822a\u662f\u53ef\u4ee5\u5f15\u5bfc\u7684\u3002\u5f53\u6ca1\u901a\u5f80\u76ee\u7684\u5730\u7684\u4f20\u9001\u70b9\u65f6\uff0c\u5c31\u5f97\u9760\u522b\u7684\u65b9\u6cd5\u8fdb\u5165\u4e86\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 11:
					messageLines = (new String[] { "\u597d\u4e86\uff0c\u73b0\u5728\u4f7f\u7528\u4f20\u9001\u77f3\uff0c\u56de\u5230\u4efb\u52a1NPC\u8eab\u8fb9\u5427\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 12:
					messageLines = (new String[] { "\u4f60\u5373\u5c06\u8981\u5bf9\u4ed8\u7684\u654c\u4eba\u5e76\u4e0d\u7b80\u5355\uff0c\u6240\u4ee5\u6211\u4f1a\u6559\u4f60/cff0000/i\u65b0\u7684\u6280\u80fd/c\u53bb\u5e94\u4ed8\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 13:
					messageLines = (new String[] { "\u76ee\u7684\u5730\u6bd4\u8f83\u8fdc\uff0c\u53c8\u4e0d\u5e0c\u671b\u9014\u4e2d\u9047\u5230\u602a\u7269\u65f6\uff0c\u6d88\u8017\u4f20\u9001\u77f3/cff0000/i\u76f4\u63a5\u5230\u8fbe/c\u662f\u4f60\u6700\u597d\u7684\u9009\u62e9\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 14:
					messageLines = (new String[] { "\u5728\u8fd9\u4e2a\u4e16\u754c\u5e76\u4e0d\u53ea\u6709\u4f60\u4e00\u4e2a\uff0c\u5982\u679c\u8981\u548c\u522b\u6210\u4e3a\u670b\u53cb\u5148\u8981\u5927\u58f0\u8ddf\u4ed6\u4eec\u6253\u4e2a\u62db\u547c\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 15:
					messageLines = (new String[] { "\u4f60\u53ef\u4ee5\u6839\u636e\u81ea\u5df1\u7684\u9700\u8981\uff0c\u628a\u5404\u79cd\u4e0d\u540c\u6548\u679c\u7684/cff0000/i\u5b9d\u77f3/c\u9576\u5d4c\u5230\u88c5\u5907\u4e0a\u3002\u4e00\u65e6\u9576\u5d4c\u6210\u529f\uff0c\u4f60\u7684\u88c5\u5907\u5c31\u4f1a\u5e26\u6709\u8be5\u6548\u679c\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 16:
					messageLines = (new String[] { "\u80cc\u666f\u63d0\u793a\u6559\u7a0b\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				}
				// The dialog is pushed as a layer onto MainMidlet.loader, which is also its user
				// data.
				ChoiceList dialog = new ChoiceList(
						-1, buttonTop,
						-1, -1, buttons,
						null, -1,
						boxTop, -1,
						GameRenderer.centerY,
						messageLines, null);
				dialog.kind = 0xec;
				dialog.setColorScheme();
				dialog.setUserData(MainMidlet.loader);
				MainMidlet.loader.show(dialog);
			}
			break;

		// An unknown sub-type clears all stored state, including flowCode and both slot ids,
		// unlike the normal path.
		default:
			clearStatus();
			return;
		}
		// flowCode, lastCol and both slot ids are kept, so the getters still report them after the
		// step has run.
		dirty3 = false;
		lastFlow = -1;
	}

	/**
	 * Stores the values without checking them. checkFlowReady decides later whether they are
	 * usable.
	 */
	public static void setFlow(int flow, int triggerFlow, int subType, int slotA,
			int slotB) {
		flowCode = flow;
		lastFlow = triggerFlow;
		lastCol = subType;
		currentId = slotA;
		lastTab = slotB;
	}

	/**
	 * Returns every field to the -1 sentinel and drops any pending readiness.
	 */
	public static void clearStatus() {
		dirty3 = false;
		flowCode = -1;
		lastFlow = -1;
		lastCol = -1;
		currentId = -1;
		lastTab = -1;
	}

	public static int getFlowCode() {
		return flowCode;
	}

	public static int getTargetSlotA() {
		return currentId;
	}

	public static int getTargetSlotB() {
		return lastTab;
	}

    /*
     * Global client state together with the request builders and response
     * parsers used to talk to the game server.
     */

  public static int statusCode;
  public static Vector queue = new Vector();
  public static short zoneId;
  private static long lastTime;
  private static short[] loadedIds = null;
  private static short[] pendingIds = null;
  public static int serverId;
  public static String cachedCredentials = "";
  public static int posX;
  public static int posY;
  public static int selectedSlot = -1;
  public static long timestamp = 0L;
  public static String[] options = null;

  /**
   * Throws if localPlayer is null. Only state 2 counts as connected.
   */
  public static boolean isConnected(){
     return ((Unit) localPlayer).phase == 2;
  }

  /**
   * Returns an empty string when there is no local player.
   */
  public final static String describeStatus() {

    String result="";
    Hero me = localPlayer;
    if (me==null) return result;
    String newline = "\n";
    result+=Strings.get(519)+":"+newline;
    result+=Strings.attributeName(15)+":"+me.goldCount+newline;
    result+=Strings.attributeName(16)+":"+me.silverCount+newline;
    result+=Strings.attributeName(17)+":"+me.bronzeCount+newline;
    
    return result;
  }

  
  /**
   * Checks whether a step in the given direction stays inside a map of
   * the given width and height.
   */
  public static boolean canStep(int mw, int mh, int x, int y, byte dir) {

    switch (dir) {
    case 0:
      if (x>=mw-1) return false;
      else return true;
    case 1:
      if (x<=0) return false;
      else return true;
    case 2:
      if (y>=mh-1) return false;
      else return true;
    case 3:
      if (y<=0) return false;
      else return true;
    }
    return true;
  }
  
  /**
   * Like the other builders that read localPlayer.typeId, this throws if localPlayer is null.
   */
  public static String buildPageUrl(byte type, int pageNo, int offset) {
    String url = "r=107"
                 + "&pid=" + localPlayer.typeId
                 +"&type="+type
                 +"&page="+pageNo
                 +"&psize="+ 10;
    return url;
  }

  public static String buildDayUrl(int offset, int day) {
    String url = "r=122&pid=" + localPlayer.typeId
                 +"&type="+10
                 +"&day="+day;
    return url;
  }

  /**
   * r=122 of another type, for one mercenary (tid): 11 hire, 12 the hired ones, 13 the rent-out
   * terms, 14 rent out, 15 dismiss (the types are a reading; only type 10 is in the code).
   */
  public static String buildMercenaryUrl(int type, int tid) {
    return "r=122&pid=" + localPlayer.typeId + "&type=" + type + "&tid=" + tid;
  }

  public static String buildPosUrl(byte type, int tid, int pos) {
    String url = "r=105"
                 + "&pid=" + localPlayer.typeId
                 +"&type="+type
                 +"&pos=" +pos
                 +"&tid="+ tid;
    return url;
  }

  public static String buildPasswordUrl(byte type, String pwd) {
    String url = "r=28"
                 + "&pid=" + localPlayer.typeId
                 +"&type="+type;
    // A null password leaves the pwd parameter out entirely.
    if (pwd!=null) {
      url+="&pwd="+pwd;
    }
    return url;
  }

  public static String buildInfoUrl() {
    String url = "r=25" + "&pid=" + localPlayer.typeId;
    return url;
  }
	
  public static String buildQuitUrl() {
    String url = "r=26" + "&pid=" + localPlayer.typeId;
    return url;
  }
	
  public static String buildWarUrl(byte type, int mapId, String dateTime) {
    String url = "r=27&pid=" + localPlayer.typeId
                 +"&type="+type;
    // The map and date are sent only for type 1.
    if (type==1) {
      url+="&wmap="+mapId;
      url+="&warDate="+dateTime;
    }
    return url;
  }

  public static String buildListUrl(byte type, int pageNo, int psize, byte tType, byte value) {
    String url = "r=23" + "&pid="
                 + localPlayer.typeId
                 +"&page="+pageNo+"&psize="+ 10+"&type="+type+"&stype="+tType+"&value="+value;
    return url;
  }

  public static String buildBookUrl(byte type, int targetTypeId) {
    String url = "r=24" + "&pid="
                 + localPlayer.typeId
                 +"&type="+type
                 +"&bookid="+ targetTypeId;
    return url;
  }

  public static String buildWarInfoUrl(int war) {
    String url = "r=89" + "&pid="
                 + localPlayer.typeId
                 +"&war="+war;
    return url;
  }
  
  public static String buildCombatUrl(int df, int offst, int atsize) {
    String url = "r=88" + "&pid="
                 + localPlayer.typeId
                 +"&df="+df
                 +"&m1="+offst
                 +"&m2="+atsize;
    return url;
  }
  
  public static String buildItemUrl(int [] itemIds) {
    String url = "r=81" + "&pid="
                 + localPlayer.typeId
                 +"&item="+Strings.encodeInts(itemIds);
    return url;
  }
  
  public static String buildLoginUrl() {
    String url = "r=60"
                 + "&un="+ loginName
                 + "&pwd="+cachedCredentials
                 + "&cp="+channelCode
                 + "&rop="+"10"
                 +"&v="+72280
                 +"&lan="+0
                 +"&scc="+infoText
                 +"&hs="+handshakeToken;
    return url;
  }

  public static String buildRegisterUrl(String userName,
                                        String password,
                                        String mobile) {
    String url = "r=66"
                 + "&un="+ userName
                 + "&pwd="+password
                 + "&cp="+channelCode
                 + "&asno="+ asNo
                 + "&rop="+"10"
                 + "&mob="+ mobile
                 +"&v="+72280
                 +"&lan="+0
                 +"&scc="+infoText
                 +"&hs="+handshakeToken
                 ;
    return url;
  }
  
  /**
   * The serverId parameter is a String and hides the static int serverId.
   */
  public static String buildSessionUrl(String serverId) {
    String url = "r=54"
                 + "&uid="+ Strings.userId
                 + "&pwd="+cachedCredentials
                 + "&zone="+ serverId
                 + "&cp="+channelCode
                 + "&rop="+"10"
                 +"&s="+cacheStamp
                 +"&v="+72280
                 +"&lan="+0
                 +"&scc="+infoText
                 ;
    return url;
  }
  
  public static String buildKeepAliveUrl() {
    String url = "r=65";
    // With bufferSize2 at 2048 (getCacheFlags() 0x900), this gives 0x202009BE.
    int flag = 0xbe | getCacheFlags() | 0x200000 | 0x20000000;
    url = url
                 + "&uid="+ Strings.userId
                 + "&pid="+playerId
                 + "&pwd="
                 + "&v="+72280
                 + "&hs="+handshakeToken
                 +"&b="+flag
                 + "&cp="+channelCode
                 + "&lan="+0
                 +"&scc="+infoText
                 + "&ke="+keyCode
                 ;
    return url;
  }
  
  
  public static String buildAccountUpdateUrl(byte updateType, int pid,
                                String userName, String certName,
                                String newPassword, String activationCode) {
    // certName is turned into bytes and encoded, so it is not sent as raw text.
    String encodeStr = Strings.encodeBytes(Strings.toBytes(certName, true));
    // The current loginName and cachedCredentials go along as oun and opwd, next to the new name
    // and password.
    String url = "r=68"
                 +"&op="+updateType
                 +"&pid="+ pid
                 +"&key="+Strings.sessionKey
                 +"&v="+72280
                 + "&asno="+asNo
                 + "&un="+ userName
                 + "&oun="+ loginName
                 + "&pwd="+newPassword
                 + "&opwd="+cachedCredentials
                 + "&cn="+encodeStr
                 +"&acode="+activationCode
                 ;
    return url;
  }
  
  /**
   * For example, 9999 is rejected and 10000 is accepted.
   */
  public static boolean isValidId(int pri_id){
    
    return pri_id >= 10000;
  }
  
  public static String buildAidUrl(int aid,byte op) {
    String url = "r=91" + "&pid="
                 +playerId
                 +"&aid="+ aid
                 +"&op="+ op;
    return url;
  }

  /**
   * Reads one leading byte that is skipped, then a signed short code. A negative code carries a
   * UTF error message, which is stored in Strings.errorMessage and returned unchanged. Any read
   * failure, such as truncated data, returns -11.
   */
  public static int parseResponse(byte [] respData, Vector response) {

    ByteArrayInputStream bais = new ByteArrayInputStream(respData);
    DataInputStream in = new DataInputStream(bais);
    ItemData2 data = new ItemData2();
    try {
      in.readByte();
        short code=in.readShort();
        if (code<0) {
          /** error messages */
          String message=in.readUTF();
          Strings.errorMessage=message;
          
          return code;
        }else {
          switch (code) {
          case 0: {
            // The count is a signed byte, so counts above 127 read as negative and, like zero,
            // give -1. Items are added to response one by one, and no ItemData2 summary follows
            // them.
            int len=in.readByte();
            if (len<=0) return -1;//error
            for(int i=0; i<len; i++) {
              ItemData2 item=new ItemData2();
              item.typeId=in.readShort();
              item.name=in.readUTF();
              item.description=in.readUTF();
              item.job=in.readShort();
              item.category=in.readByte();
              item.rarity=in.readByte();
              item.price=in.readByte();
              response.addElement(item);              
            }
            return code;
          } 
          case 1:
            data.typeId=in.readShort();
            data.name=in.readUTF();
            break;
          case 2: {
            data.typeId=in.readShort();
            data.name=in.readUTF();
            // A negative length byte makes the array allocation throw, which ends in the -11
            // return.
            int len=in.readByte();
            data.requirements=new int[len];
            data.notes=new String[len];
            for(int i=0;i<len;i++) {
              data.requirements[i]=in.readShort();
              data.notes[i]=in.readUTF();
            }
            break;
          }
          case 3:
            data.typeId=in.readShort();
            data.name=in.readUTF();
            data.entryText = in.readUTF();
            break;
          }
        }
      // Non-negative codes other than 0 to 3 still add an empty ItemData2.
      response.addElement(data);
      return code;
    } catch (Exception e) {
    }
    return -11;
  }
  
  public final static String buildMapUrl(int currentMap) {
    String url = "r=90";
        
    url+= "&pid="+ playerId;
    
    url+= "&map="+currentMap;
    
    url+= "&type=1";
    
    return url;
  }
  
  /**
   * Codes 1 to 10 add a sub-zone list and a short table, plus two byte arrays when the flag byte
   * is 1. So response grows by 2 or 4 elements.
   */
  public final static int parseMapResponse(byte [] respData,
                                           Vector response) {
    ByteArrayInputStream bais = new ByteArrayInputStream(respData);
    DataInputStream in = new DataInputStream(bais);
    
    try {
      in.readByte();
      short code=in.readShort();
      if (code>0&&code<=10) {
        Vector subZones=readInfoList(in);
        short[][] elements=readShortTable(in);
        
        response.addElement(subZones);
        response.addElement(elements);
        // optional sequence list and edge data follow
        boolean hasData=in.readByte()==1;
        if (hasData) {
          // Sizes are signed shorts, so a negative size throws and ends in the -11 return.
          short seqSize = in.readShort();
          byte [] data1=new byte[seqSize];
          if (seqSize>0) {
            in.read(data1);
          }
          
          short edgeSize=in.readShort();
          byte [] data2=new byte[edgeSize];
          if (edgeSize>0) {
            in.read(data2);
          }
          response.addElement(data1);
          response.addElement(data2);
        }
        return code;

      }else if (code<=10) {
        String message=in.readUTF();
        Strings.errorMessage=message;
        return code;
      }else {
        // Codes above 10 carry a description for the first Place whose placeType equals the code.
        // Without a match the text is dropped, and the code is still returned.
        String desc=in.readUTF();
        if (Place.places==null) return -1;
        for(int placeType=0;
            placeType<Place.places.size();
            placeType++) {
          Place ov=(Place) Place.places
                                            .elementAt(placeType);
          if (ov!=null&&ov.placeType==code){
            ov.description=desc;
            return code;
          }
        }
          return code;
      }
    } catch (Exception e) {
      return -11;
    }
  }

  /**
   * When every bit of 0x06008600 is set, bit 0x00010000 is added if the state changed or blockIds
   * is not loaded yet. Bit 0x00020000 is added if the state changed or actorsById2 is empty. For
   * example, 0x06008600 with nothing cached becomes 0x06038600.
   */
  public static String buildMapQuery(int andMask, String oldMapId,
                                     boolean newPlace) {
    if ((andMask & 0x06008600)==0x06008600) {
      boolean hpUpdate=false;
      if (changed) hpUpdate=true;
      else if (blockIds==null){
        hpUpdate=true;
      }
      boolean skUpdate=false;
      if (changed
          ||actorsById2==null
          ||actorsById2.size()<=0) skUpdate=true;
      
      if (hpUpdate) andMask|=0x00010000;
      if (skUpdate) andMask|=0x00020000;
    }
    String url = "r=13&pid="
                 +playerId
                 +"&pwd="
                 +"&b="+ andMask
                 +"&map="+ mapId
                 +"&t="+ timeSlot;
    if (newPlace) url+="&rs=1";
    // A blank or whitespace-only oldMapId adds no &d, and in that case &t appears only once.
    if (oldMapId!=null&&!oldMapId.trim().equals("")) {
      url+="&d="+oldMapId;
      url+="&t="+timeSlot;
    }
    int moff=-1;
    // Parameters are appended in bit order from low to high. Each matched value moff is the single
    // bit itself, so the cases compare against one-bit constants.
    for (int bit=0;bit<32;bit++) {
      int mask = 0x01 << bit;
      if ((moff=(andMask&mask))!=0) {
        /** bit match */
        switch (moff) {
        case 0x00040000:
        case 0x00400000:{
          short[] ids=null;
          if (activeZone==null) ids=new short[0];
          else ids=collectLoadableIds();
          url += ("&spx="+Strings.encodeShorts(ids));
          if (ids.length<=0) {
            // An empty list clears the bit in currentFlag, not in andMask, so the parameter is
            // still sent this time.
            currentFlag&=~mask;//remove flag
          }
          break;
        }
          case 0x00080000:{
            short[] ids=null;
            if (activeZone==null) ids=new short[0];
            else ids=activeZone.collectMissingObjectImages();
            url += ("&fra="+Strings.encodeShorts(ids));
            if (ids.length<=0) {
              currentFlag&=~mask;//remove flag
            }
            break;
          }
          case 0x00100000:{
            short[] ids=null;
            if (activeZone==null) ids=new short[0];
            else ids=TileMap.collectMissingImages(activeZone.tileImageIds,activeZone.tilePalettes);
            url += ("&i="+Strings.encodeShorts(ids));
            if (ids.length<=0) {
              currentFlag&=~mask;//remove flag
            }
            break;
          }
        case 0x20000000:
          url+="&day="+counter;
          break;
        default:
          break;
        }
      }
    }
    return url;
  }
  
  /**
   * The map sent comes from the static mapId. The flag value 16384 is 0x4000.
   */
  public final static String buildNpcUrl(short[] npcIds, int mapId1) {
    String url = "r=13&pid="
                 + playerId
                 + "&pwd="
                 +"&b="+ 16384
                 +"&map="+mapId
                 +"&t="+timeSlot;
    url+="&npc="+Strings.encodeShorts(npcIds);
    return url;
  }

  public static String buildListQuery(byte type, byte offset, byte pageNo,
			byte psize, int value) {

  	// Stores the requested type in Clock.rankTier as a side effect of building the request.
  	Clock.rankTier=type;
		String url = "r=40&pid="
	                 + localPlayer.typeId
	                 +"&type="+type
	                 +"&sort="+0
	                 +"&page="+pageNo
				  	 +"&psize="+20
				  	 +"&f="+value;
		return url;
	}

  public static String buildActionUrl(byte type, int actionType2, int actionType3,
                                      int parm2) {

  	String url = "r=118";
  	// If localPlayer is null, the exception is swallowed and the bare "r=118" is returned.
  	try {
			switch (type) {
				case 1:
					url+=(("&pid="+localPlayer.typeId+"&type="+1));
					break;
				case 2:
					url+=(("&pid="+localPlayer.typeId+"&type="+2));
					break;
				case 3:
					url+=(("&pid="+localPlayer.typeId+"&type="+3));
					break;
				case 4:
					url+=(("&pid="+localPlayer.typeId+"&type="+4));
					break;
				case 5:
					url+=(("&pid="+localPlayer.typeId+"&type="+5+"&sid="+actionType3+"&spos="+parm2));
					break;
				case 6:
					url+=(("&pid="+localPlayer.typeId+"&type="+6+"&tpos="+actionType2));
					break;
				case 7:
					url+=(("&pid="+localPlayer.typeId+"&type="+7));
					break;
				case 8:
					url+=(("&pid="+localPlayer.typeId+"&type="+8+"&sort="+actionType2+"&bid="+actionType3));
					break;
				case 9:{
					// With sort 2, tpos is placed before type; otherwise it follows sort.
					if(actionType2==2){
						url+=(("&pid="+localPlayer.typeId+"&tpos="+actionType3+"&type="+9+"&sort="+actionType2));
					}else{
						url+=(("&pid="+localPlayer.typeId+"&type="+9+"&sort="+actionType2+"&tpos="+actionType3));
					}
					break;
				}
				case 10:
					url+=(("&pid="+localPlayer.typeId+"&type="+10+"&sort="+parm2));
					break;

				// Unknown types send only the player id, with no type parameter.
				default:
					url+=(("&pid="+localPlayer.typeId));
					break;
			}
		} catch (Exception e) {
		}
  	
    return url;
  }

  /**
   * The r=118 reply (any type): the farm's plots. b tag, s status (< 0: U text into
   * Strings.errorMessage, returned), b n, n x (FarmPlot.read, then b state, i seconds left until the
   * crop is ripe, i plot level, i growing time in seconds, i worker points). Returns n.
   */
  public static int parseFarm(byte[] data, Vector plots) {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      dis.readByte();
      short status = dis.readShort();
      if (status < 0) {
        Strings.errorMessage = dis.readUTF();
        return status;
      }
      byte n = dis.readByte();
      for (int i = 0; i < n; i++) {
        FarmPlot plot = new FarmPlot();
        plot.read(dis);
        plot.state = dis.readByte();
        plot.endTime = System.currentTimeMillis() + dis.readInt() * 1000L;
        plot.baseValue = dis.readInt();
        plot.growSeconds = dis.readInt();
        plot.stock = dis.readInt();
        plots.addElement(plot);
      }
      return n;
    } catch (IOException e) {
      return -11;
    }
  }

  public static String buildRankUrl(byte type, byte pageNo, byte psize) {
    
    String url = "r=19&pid="
                 + localPlayer.typeId
                 +"&type="+type
                 +"&page="+pageNo
                 +"&psize="+20;
    return url;
  }

  
  public static String buildOrderUrl(byte type, byte offset, byte pageNo,  byte psize, int value) {
	   
	  // Stores the requested type in Clock.rankTier, the same way buildListQuery does.
	  Clock.rankTier=type;
	  String url = "r=55&pid="
	                 +localPlayer.typeId
	                 +"&type="+type
	                 +"&sort="+0
	                 +"&page="+pageNo
	                 +"&psize="+20
	                 +"&f="+0;
	  return url;
  }
 
  public static String buildAttachmentUrl(MailInfo ai){
    // A null mail yields a null URL rather than a request.
    if (ai==null) return null;
	String url = "r=21&pid="
  				 + localPlayer.typeId
  				 +"&att="
  				 ;
	// attachment values packed big-endian into 30 bytes
	byte[] packed = new byte[30];
	packed[0] = (byte) (0xff & ai.experience >> 24);
	packed[1] = (byte) (0xff & ai.experience >> 16);
	packed[2] = (byte) (0xff & ai.experience >> 8);
	packed[3] = (byte) (0xff & ai.experience);
	packed[4] = (byte) (0xff & ai.gold >> 24);
	packed[5] = (byte) (0xff & ai.gold >> 16);
	packed[6] = (byte) (0xff & ai.gold >> 8);
	packed[7] = (byte) (0xff & ai.gold);
	packed[8] = (byte) (0xff & ai.energy >> 24);
	packed[9] = (byte) (0xff & ai.energy >> 16);
	packed[10] = (byte) (0xff & ai.energy >> 8);
	packed[11] = (byte) (0xff & ai.energy);
	packed[12] = (byte) (0xff & ai.fertilizer >> 24);
	packed[13] = (byte) (0xff & ai.fertilizer >> 16);
	packed[14] = (byte) (0xff & ai.fertilizer >> 8);
	packed[15] = (byte) (0xff & ai.fertilizer);
	packed[16] = (byte) (0xff & ai.water >> 24);
	packed[17] = (byte) (0xff & ai.water >> 16);
	packed[18] = (byte) (0xff & ai.water >> 8);
	packed[19] = (byte) (0xff & ai.water);
	packed[20] = (byte) (0xff & ai.pests >> 24);
	packed[21] = (byte) (0xff & ai.pests >> 16);
	packed[22] = (byte) (0xff & ai.pests >> 8);
	packed[23] = (byte) (0xff & ai.pests);
	packed[24] = (byte) (0xff & ai.cropId);
	packed[25] = (byte) (0xff & ai.count >> 24);
	packed[26] = (byte) (0xff & ai.count >> 16);
	packed[27] = (byte) (0xff & ai.count >> 8);
	packed[28] = (byte) (0xff & ai.count);
	packed[29] = (byte) ai.flags;
	url+=Strings.encodeBytes(packed);
	// Recipient, title and content are joined by newlines before encoding.
	String email=ai.subtitle
                   +"\n"+ai.title
                   +"\n"+ai.body;
    url+=("&msg="+encodeMessage(email));
     
	return url;
  }

  
  public static String buildPageItemUrl(int pageNo, byte itemType, int lastId) {
	// Remembers the requested item type in lastMenuIndex.
	lastMenuIndex=itemType;
	
	String url = "r=20&pid="
				  + localPlayer.typeId
				 +"&page="+pageNo
				  	 +"&psize="+10
				  	 +"&id="+lastId
				  	 +"&type="+itemType;
		return url;
  }
  
  public static String buildSearchUrl(String category) {
    String url
    = "r=77&pid="+localPlayer.typeId
      +"&sl="+category;
    return url;
  }
  
  public static String buildShopUrl(int shop) {
    String url = "r=80&pid="
                 + localPlayer.typeId
                 +"&shop="+shop
                 +"&type="+1;
    return url;
  }
  
  public static String buildStoreUrl(int store) {
    String url = "r=42&pid="
                 + localPlayer.typeId
                 +"&store="+store;
    return url;
  }
}
