package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class Game {

    public static int counter = 0;
    public static Slot2[] dayRewards = null;
	private static Vector pendingQueue = null;
    public static byte lastAction = 0;
	public static int bufferSize = 4096;
    public static int bufferSize2 = 2048;
    public static byte mode = 0;
    public static byte flags = 0;
    public static byte flags2 = 0;
    private static int[] levelSizes = new int[]{256, 1048576, 100697600, 262144, 524288};
    public static Character localPlayer = null;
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
    public static Camera activeZone;
    private static short[] aniIndexA = null;
    private static short[] aniOffsetA = null;
    private static short[] aniIndexB = null;
    private static short[] aniOffsetB = null;
    private static short[] aniIndexC = null;
    private static short[] aniOffsetC = null;
    public static short[] levelData = null;
    public static byte[][] dataBlocks = null;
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
    private static int flowCode = -1;
    private static int lastRow = -1;
    private static int lastCol = -1;
    private static int currentId = -1;
    private static int lastTab = -1;
    public static boolean dirty3;
    public static boolean drawing = false;
    public static byte weatherType = 0;
    public static int activeType = 0;
    public static byte depth = 0;
    public static Panel activeDialog = null;
    public static String expectedName;
    public static String actualName;
    public static Hashtable commandMap;
    private static int cacheStamp;
    public static String lastUrl = null;
    public static int counter3 = 0;
    public static int currentAreaId = -1;
    public static byte deathTimer = -99;
    public static Character lastUnit = null;
    public static Character otherUnit = null;
    public static Slot[] inventoryItems = null;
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
    public static Mailbox connection = new Mailbox();
    public static String lastUrl2 = "";
    public static int keyCode = 0;
    public static Vector soundQueue;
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
    public static SceneManager currentAccount;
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
    public static Character[] enemies;
    public static String playerName = "";
    public static String playerTitle = "";
    public static boolean hasBank = false;
    public static boolean hasShop = false;
    public static boolean hasSpecialC = false;
    public static boolean hasDuel = false;
    private static Menu2 itemList;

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
     * búsqueda por typeId en el caché de actores activos.
     */
    public static Actor findEntity(int typeId) {
        // Linear scan that returns the first match. Every element is cast to Character, so only
        // Character instances may be placed in activeEntities.
        int i = 0;
        while (i < activeEntities.size()) {
            Character ch = (Character) activeEntities.elementAt(i);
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
    public static void addActiveEntity(Character actor) {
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
            Character actor = (Character) activeEntities.elementAt(i);
            if (actor != null && actor.typeId == typeId) {
                activeEntities.removeElementAt(i);
            }
            i++;
        }
    }

    /**
     * remueve un actor del caché de actores activos.
     */
    public static void removeActiveEntity(Character actor) {
        if (activeEntities == null) {
            return;
        }
        // Matches by typeId, not identity; actor must be non-null whenever the list is non-empty.
        int i = 0;
        while (i < activeEntities.size()) {
            Character c = (Character) activeEntities.elementAt(i);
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

    public static Actor[] collectPlayers(Hashtable actors) {
        // Keeps actors with typeId 10000 or more, in Hashtable enumeration order; an empty table
        // gives an empty array.
        Vector players = new Vector();
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            Actor actor = (Actor) enumeration.nextElement();
            if (actor != null) {
                if (actor.typeId >= 10000) {
                    players.addElement(actor);
                }
            }
        }
        Actor[] result = new Actor[players.size()];
		players.copyInto(result);
        return result;
    }

	private static void registerEntity(Actor actor) {
        // Stores the actor under its typeId, replacing any earlier entry with that id. The actor
        // whose typeId equals playerId also becomes Screen.playerActor, and becomes localPlayer
        // only when it is a Character.
        if (actorsById == null) {
            actorsById = new Hashtable();
        }
        if (actor == null) {
            return;
        }
        if (actor.typeId == playerId) {
            if (actor instanceof Character) {
                localPlayer = (Character) actor;
            }
            Screen.playerActor = actor;
        }
        actorsById.put(new Integer(actor.typeId), actor);
    }

    /**
     * remueve un actor del registro y avisa a Action de su baja.
     */
    public static void unregisterEntity(Actor ch) {
        // ch must be non-null. Action is told of the removal even when no entry with that id was
        // stored.
        actorsById.remove(new Integer(ch.typeId));
        Action.removeActor(ch.typeId);
    }

	public static Actor getEntity(int id) {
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

    public static Actor lookupEntity(int typeId) {
        // The local player is answered first and needs no entry in actorsById; a missing id gives
        // null.
        if (localPlayer != null && typeId == localPlayer.typeId) {
            return localPlayer;
        }
        if (actorsById == null) {
            actorsById = new Hashtable();
        }
        Actor actor = (Actor) actorsById.get(new Integer(typeId));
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
            Actor actor = (Actor) actors.nextElement();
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
            Actor entity;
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
        Camera map = activeZone;
        if (map == null) {
            return;
        }
        // Type 1 entities with state 3 inside the 5 by 5 square around the local player, at most 2
        // columns and 2 rows away, are advanced. map.entities must be non-null, and a local player
        // must exist whenever a type 1 entity is present.
        for (int i = 0; i < map.entities.length; i++) {
            Mission n = map.entities[i];
            if (n != null) {
                if (n.type == 1) {
                    int dx = Math.abs(((Actor) localPlayer).column - n.posX);
                    int dy = Math.abs(((Actor) localPlayer).row - n.posY);
                    if (dx <= 2 && dy <= 2 && n.state == 3) {
                        n.advance();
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
        if (((Actor) localPlayer).phase == 3) {
            return false;
        }
        // These three checks block interaction only while isRunning is set. They are evaluated
        // before isBlocked, so they run even for a blocked player.
        boolean skip = isSpecialCommand() || hasMoreData || isFastTravelArea();
        if (localPlayer.isBlocked()) {
            return false;
        }
        if (isRunning && skip) {
            return false;
        }
        return true;
    }

    /**
     * orienta al npc hacia la dirección opuesta a la recibida y arma la interacción
     * con {@link Field#buildFrom(Mission)}.
     * @param n npc con quien entablar una interacción
     * @param action dirección desde la que se interactúa
     */
    public static Field handleAction(Mission n, byte action) {
        Field proj = null;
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
            n.setFacing((byte) dirval);
        }

        Field newBeam;
        if ((newBeam = Field.buildFrom(n)) != null) {
            // A type 1 npc targeted by a special command yields null even though a field was
            // built, and it is not advanced. A null from buildFrom is also returned as is.
            if (n.type == 1 && isSpecialCommand() && isCommandForTarget()) {
                return null;
            }
            if (n.state == 3) {
                n.advance();
            }
        }
        Field projectile = newBeam;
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
    public static void updateEntity(Actor item) {
        if (item == null) {
            return;
        }
        // A known id is merged field by field into the stored object rather than replaced, so
        // references to it held elsewhere stay valid. No notification is posted on that path; only
        // a new actor posts event 16, plus event 64 when hasPartner() is true.
        Actor wo = (Actor) actorsById.get(new Integer(item.typeId));
        if (wo == null) {
            // Unlike registerEntity, this path never sets localPlayer or Screen.playerActor, even
            // when the id equals playerId.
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
        Actor player = null;

        Enumeration enumeration = actorsById.elements();
        while (enumeration.hasMoreElements()) {
            Actor c = (Actor) enumeration.nextElement();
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
                        Actor parent = lookupEntity(c.stamp);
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
            Actor c = (Actor) enumeration.nextElement();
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
    public static void registerDefinition(SyncHelper o) {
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
    public static SyncHelper getDefinition(int id) {
        if (cache2 == null) {
            cache2 = new Hashtable();
        }
        // A missing id gives null.
        SyncHelper definition = (SyncHelper) cache2.get(new Integer(id));
        if (definition == null) {
            return null;
        }
        return definition;
    }

    /**
     * obtiene un ítem del diccionario de ítems cargado a partir del identificador.
     * si no existe, devuelve una entrada genérica con el texto del ítem.
     */
    public static Attribute getItemDef(int id) {
        // Never returns null. A missing entry becomes Attribute.create(id) with a description such
        // as "42=(null)", or "(itemList=null)" when cache itself is null. This method does not
        // store that fallback in cache.
        Attribute item = null;
        String description = "";
        if (cache == null) {
            description = "(itemList=null)";
        } else {
            item = (Attribute) cache.get(new Integer(id));
            if (item == null) {
                description = id+"=(null)";
            }
        }
        if (item == null) {
            item = Attribute.create(id);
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
    public static int applyEffect(Actor actor, int itemId, int delta) {
        if (actor == null) {
            return -3;
        }

        if (SyncHelper.missions == null) {
            return -3;
        }

        int applied = 0;

        // Each of a mission's three slots whose item id matches gets delta added, capped at 99
        // upward only. A count of 97 plus 5 stores 99, while a negative delta is not floored. A
        // mission counts once toward the result however many slots match, and progress messages
        // appear only for a positive delta.
        for (int i = 0; i < SyncHelper.missions.length; i++) {
            SyncHelper mission = SyncHelper.missions[i];
            if (mission != null) {
                int result = 0;
                if (mission.itemIdA == itemId) {
                    int count;
                    if ((count = mission.countA + delta) > 99) {
                        count = 99;
                    }
                    mission.countA = (byte) count;
                    if (delta > 0) {
                        MessageLog.show("", "x" + mission.label + " " + mission.itemNameA
                                + "(" + mission.countA + "/" + mission.requiredA + ")");
                    }
                    result = 1;
                }
                if (mission.itemIdB == itemId) {
                    int count;
                    if ((count = mission.countB + delta) > 99) {
                        count = 99;
                    }
                    mission.countB = (byte) count;
                    result = 1;
                    if (delta > 0) {
                        MessageLog.show("", "x" + mission.label + " " + mission.itemNameB
                                + "(" + mission.countB + "/" + mission.requiredB + ")");
                    }
                }
                if (mission.itemIdC == itemId) {
                    int count;
                    if ((count = mission.countC + delta) > 99) {
                        count = 99;
                    }
                    mission.countC = (byte) count;
                    result = 1;
                    if (delta > 0) {
                        MessageLog.show("", "x" + mission.label + " " + mission.itemNameC
                                + "(" + mission.countC + "/" + mission.requiredC + ")");
                    }
                }
                if (result >= 0) {
                    applied += result;
                }
            }
        }

        return applied;
    }

    /**
     * tabla de ítems del personaje local, o null si no hay personaje.
     */
    public static AttributeTable getSceneData() {
        // Null when there is no local player; getItemById passes that null on.
        if (localPlayer == null) {
            return null;
        }
        return localPlayer.attributes;
    }

    /**
     * atributo (equipable o no) por su ID.
     */
    public static Attribute getItemById(short c) {
        AttributeTable equip;
        if ((equip = getSceneData()) == null) {
            return null;
        }
        return equip.getItem(c);
    }

    private static void addMenuEntry(Slot o) {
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
            Slot e = (Slot) entries.elementAt(i);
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

    private static void registerItemDef(Attribute item) {
        // Replaces any earlier definition with the same id; item must be non-null.
        if (cache == null) {
            cache = new Hashtable();
        }
        cache.put(new Integer(item.id), item);
    }

}
