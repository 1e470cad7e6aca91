package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import mi.MainMidlet;

/**
 * The game's canvas and loop. The startup instance (mode 0) joins the MIDlet's start to its
 * display and its loader; the loader instance (mode 2) runs the frame loop on its own thread.
 */
public final class Clock extends GameCanvas implements Runnable, PanelListener, CommandListener {
   private final MainMidlet midlet;
   private boolean running = true;
   private int frame = 0;
   /** The open screens (BaseScreen), bottom first; the top one is the active panel. */
   private final Vector screens = new Vector();
   public static int lastKey = 0;
   /** Keys mapped on the event thread, handled by the loop (Integer). */
   private final Vector keys = new Vector();
   /** The login form whose field a native text entry is filling, and which row. */
   private AccountPanel entryPanel;
   private int entryRow;
   private javax.microedition.lcdui.TextBox entryBox;
   /** The chat input (key path 1-*-1). */
   private javax.microedition.lcdui.TextBox chatBox;
   /**
    * The menu key paths the bare map counts (main-loop.md §0.5, the tutorials of Game.handleKeyPress):
    * the keys after 1 (49, or the menu key 65539), one or two; openPath opens each by its index.
    * How many keys of a path the map has seen, and the second.
    */
   private static final int[][] KEY_PATHS = {
      {42, 49}, // 1-*-1 chat (tutorial 14)
      {55, 49}, // 1-7-1 attributes (tutorial 1)
      {55, 51}, // 1-7-3 equipment (tutorials 4, 5, 15)
      {55, 55}, // 1-7-7 bag (tutorials 2, 5)
   };
   private int pathKeys = 0;
   private int pathSecond;
   /** The attribute of each row of PetPanel's number list (its getAttrIndex). */
   private static final byte[] POINT_STATS = {4, 5, 9, 8, 7, 6};
   private final Command okCommand = new Command("OK", Command.OK, 1);
   /** The setting that points the client at the game server: a MIDlet property or, failing that,
    * a system property of the same name. */
   public static final String SERVER_SETTING = "game-server";

   // Statics reached as Clock.* (also under the old names Platform, RankList, BattleMode, Game2
   // and MessageLog). Those marked "loop" are assigned nowhere else in the code: the loop sets them.
   /** Game-server URL prefix put before each encoded request (loop). */
   public static String serverUrl;
   /** Earliest time of the next r=12 poll; 0 polls at once. */
   public static long lastActionTime = 0L;
   /** Event text of the last r=12 reply and whether it is new. */
   public static String pendingText;
   public static boolean hasUpdate = false;
   /** List read from the login and version replies. */
   public static Vector entityList;
   /** Character name and four look bytes sent with r=63 (loop: the creation form). */
   public static String announcement;
   public static int[] mapTileIds = new int[4];
   /** List type of the pending list request (r=45/46/50/51). */
   public static byte rankTier = 0;
   /** Timed mode from an effect-list reply and the time it ends. */
   public static byte actionMode = 0;
   public static long startTime = 0L;
   /** Error text of the r=59 reply. */
   public static String friendName;
   /** parseState header: rule id, cursor row, status text and the offers read with it. */
   public static int pendingAction = 0;
   public static int cursorRow = 0;
   public static String statusText;
   public static Vector messageQueue;
   /** The eight values of parseState rules 5 and 7. */
   public static int[] scoreTable = new int[8];
   /** The current battle. */
   public static Battle battle;
   /** Battle log (Message); BattleScene renews it for each battle. */
   public static Vector messages;
   /** Extra animation frames per battle tick (loop: speed-up). */
   public static int settleFrames = 0;
   /** Battle phase (loop): 10 = battle over, 22 = waiting for the player. */
   public static int battlePhase = 0;
   /** Selected battle target and the enemy group, null when none (loop). */
   public static Hero currentTarget;
   public static Hero[] enemyGroup;
   /** True while a teleport or skill-learn request is pending (loop). */
   public static boolean inputLocked = false;
   /** Screen state (loop); 10 = idle on the map, the only state a tutorial offer shows in. */
   public static int screenState2 = 0;
   /** Pending loop event, in the parsers' result codes (11 = refresh, 27 = battle). */
   public static int exitCode = 0;
   /** CountdownTask: seconds left (-99 = stopped), running flag, and the time as text. */
   public static int selectedIndex = -99;
   public static boolean busy = false;
   public static String playerName = "";
   /** The timed activity the countdown runs for, null when none (loop); see GameState. */
   public static GameState gameState;
   /** Page of the current server list, 0 = first (loop). */
   public static int currentPage = 0;
   /** 4 = HireScreen rents out instead of hiring (loop). */
   public static int rentalMode = 0;
   /** Slot count given to shop items that have none (loop). */
   public static byte defaultGrade = 0;
   /** Non-null makes BracketBoard's link cells red (loop). */
   public static Object linkTarget;
   /** Private-chat partner name, shown with message code 109 (loop). */
   public static String playerName2 = "";
   /** Label on the mail send bar (loop). */
   public static String serviceLabel = "";
   /** resetScreen: the reply state the loop waits in (15 after parseState's r=13, 80 after r=80). */
   public static int pendingScreen = 0;
   /** requestArea: the area whose fight the loop requests next, -1 when none. */
   public static int requestedArea = -1;
   /** schedule: the deferred kind-5 script choice ({cost}); the loop resumes it through
    * ScriptNode.pendingNode.showPrompt. */
   public static int[] scheduled;
   /** handleServerCommand: commands from server messages, for the loop to run. */
   public static Vector serverCommands = new Vector();
   /** The five (id, level) pairs of update section 32768 for a type-1 map, with their count byte
    * and the map they came with (loop). */
   public static byte[][] skillTable;
   public static byte skillTableType = 0;
   public static TileMap skillTableMap;

   /** The time call: milliseconds, as System.currentTimeMillis(). */
   public static long now() {
      return System.currentTimeMillis();
   }

   public static long currentTime() {
      return now();
   }

   public static long getTime() {
      return now();
   }

   public static long nowMillis() {
      return now();
   }

   public static long getTimeMillis() {
      return now();
   }

   // Guards: nothing in the code ever sets them, so each answers false.
   public static boolean isBusy() {
      return false;
   }

   public static boolean isStopped() {
      return false;
   }

   public static boolean isPaused() {
      return false;
   }

   public static boolean isDisabled() {
      return false;
   }

   public static boolean isFrozen() {
      return false;
   }

   public static boolean isSuspended() {
      return false;
   }

   public static boolean isBlocked() {
      return false;
   }

   public static boolean isDrawBlocked() {
      return false;
   }

   public static boolean checkHashB() {
      return false;
   }

   public static boolean canOpen() {
      return false;
   }

   public static boolean isLocked() {
      return false;
   }

   public static boolean isReady() {
      return false;
   }

   public static boolean shouldSkipLoad() {
      return false;
   }

   public static boolean shouldSkipPaint() {
      return false;
   }

   /** A resource of the JAR, looked up beside the given class; null when missing. */
   public static InputStream openResource(Class cls, String name) {
      return cls.getResourceAsStream(name);
   }

   /** Posts a system line; the first character of text is its channel code (see Message). */
   public static void postMessage(String sender, String text) {
      onMessage(new Message(sender, -1, text, (byte)0));
   }

   /** Shows a chat or log message on the message overlay. */
   public static void onMessage(Message msg) {
      MessageOverlay.post(msg);
   }

   /** The code shows no command format, so no text is taken as a command: all stay messages. */
   public static boolean isServerCommand(String text) {
      return false;
   }

   public static void handleServerCommand(String text) {
      serverCommands.addElement(text);
   }

   /** Enters the wait for a reply: state 15 after parseState's r=13, 80 after r=80. */
   public static void resetScreen(int state) {
      pendingScreen = state;
   }

   /** Asks for a fight in the area; both leading arguments are 0 at every call. */
   public static void requestArea(int x, int y, short area) {
      requestedArea = area;
   }

   /** Keeps the pair table of a type-1 map's update. */
   public static void loadSkillTable(TileMap map, byte type, byte[][] table) {
      skillTableMap = map;
      skillTableType = type;
      skillTable = table;
   }

   /** Defers a kind-5 script choice; args[0] is its cost. */
   public static void schedule(int[] args) {
      scheduled = args;
   }

   /** Drops the last key and the input lock (logout cleanup). */
   public static void clearInput() {
      lastKey = 0;
      inputLocked = false;
   }

   public Clock(MainMidlet midlet, int mode) {
      super(false);
      this.midlet = midlet;
   }

   public Clock(int mode) {
      super(false);
      this.midlet = null;
      setFullScreenMode(true);
   }

   /** Sets the display up, then creates and starts the loader. */
   public void run2() {
      midlet.onRestore();
      midlet.onResume();
   }

   public void run() {
      Graphics g = getGraphics();
      boot();
      while(running) {
         ++frame;
         ++Game.clientTick;
         ++Game.clockTick;
         ++Game.frameCount;
         try {
            tick();
            render(g);
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
         flushGraphics();
         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
            running = false;
         }
      }
   }

   /**
    * Screen size to the classes that lay out by it (Strings' font first: several classes read its
    * metrics in their static initialisers), the common images, the server setting, then the first
    * request (r=57).
    */
   private void boot() {
      int w = getWidth();
      int h = getHeight();
      GameRenderer.setScreenSize(w, h);
      ChoiceList.setScreenSize(w, h);
      GameRenderer.loadCommonImages();
      String url = MainMidlet.instance == null ? null : MainMidlet.instance.getAppProperty(SERVER_SETTING);
      serverUrl = url != null ? url : System.getProperty(SERVER_SETTING);
      Game.sendRequest(Game.buildInitQuery());
   }

   /** One frame: replies to their parsers, keys, the top screen's tick, the world on the map. */
   private void tick() {
      byte[] reply;
      while((reply = Game.getResponseBytes()) != null) {
         dispatch(reply);
      }
      while(!keys.isEmpty()) {
         int key = ((Integer)keys.elementAt(0)).intValue();
         keys.removeElementAt(0);
         handleKey(key);
      }
      BaseScreen top = getActivePanel();
      if(top != null) {
         top.release();
      }
      if(screenState2 == 10) {
         tickWorld();
         Game.requestUpdate();
      }
   }

   /**
    * The map's frame: the events of the update readers (Notifier: 2 = the map's tile images are
    * in, so the map decodes them and builds its tall-tile rows, until then it paints a waiting
    * screen; 16 and 64 = a unit or its partner needs a sprite; the model and sound events 4 and 8
    * need nothing here), tile animations and NPC walks (TileMap.update runs Mission.update), and
    * the end of a finished script dialog (ScriptNode status 2).
    */
   private void tickWorld() {
      Notifier event;
      while((event = Notifier.poll()) != null) {
         Unit unit = event.arg instanceof Unit ? (Unit)event.arg : null;
         TileMap map = Game.activeZone;
         if(event.bits == 2 && map != null && map.tileImageIds != null) {
            for(int i = 0; i < map.tileImageIds.length; ++i) {
               map.loadTileImage(i);
            }
            map.tallTileRows = map.buildTallTiles();
         } else if(event.bits == 16 && unit != null && unit.sprite == null) {
            unit.refreshSprite();
         } else if(event.bits == 64 && unit != null && unit.partner != null && unit.partner.sprite == null) {
            unit.partner.sprite = unit.partner.createSprite(false);
            unit.partner.applyFacing(unit.partner.facing);
         }
      }
      if(Game.activeZone != null) {
         Game.activeZone.update();
      }
      if(ScriptNode.getStatus() == 2) {
         ScriptNode.instance = null;
      }
   }

   /**
    * The effects of an r=12 reply: a type-7 record carries units (position, look and texts) that
    * entered the map or changed; each is merged into the known actors, or added (Game.updateEntity).
    */
   private static void applyEffects() {
      for(int i = 0; i < Effect.list.size(); ++i) {
         Effect effect = (Effect)Effect.list.elementAt(i);
         for(int t = 0; effect.type == 7 && effect.targets != null && t < effect.targets.length; ++t) {
            Game.updateEntity(effect.targets[t]);
         }
      }
   }

   /**
    * On the bare map the arrows walk the player one cell (MapAction.step). The step goes to the
    * server with the next r=12, sent at once, as a MapAction.MOVE record of the d= queue: the
    * direction in the count byte, the new cell as column << 16 | row in param.
    */
   private void worldKey(int key) {
      Hero player = Game.localPlayer;
      if(pathKey(key)) {
         return;
      }
      if(key == 53) {
         talk(player);
         return;
      }
      byte dir = (byte)(key == 54 ? 0 : key == 52 ? 1 : key == 56 ? 2 : key == 50 ? 3 : -1);
      if(player != null && dir >= 0 && MapAction.step(player, dir)) {
         Effect.queue.addElement(Effect.create(MapAction.MOVE, (short)dir, player.typeId, player.column << 16 | player.row));
         lastActionTime = 0L;
      }
   }

   /**
    * Fire on the bare map talks to the NPC (a Mission of the map's section 0x2000) on the cell the
    * player faces (TileMap.findEntityAt): Game.handleAction turns it to the player and builds its
    * script, which tickWorld then runs (ScriptNode.getStatus) until it ends. The NPC's id stays in
    * Game.lastTargetId for the actions its script asks for (handleAction).
    */
   private static void talk(Hero player) {
      TileMap map = Game.activeZone;
      if(player == null || map == null || ScriptNode.instance != null || !Game.canInteract()) {
         return;
      }
      byte[] cell = Game.adjustCoords(player.column, player.row, player.facing);
      Mission npc = map.findEntityAt(cell[0], cell[1]);
      if(npc != null) {
         Game.lastTargetId = npc.typeId;
         ScriptNode.instance = Game.handleAction(npc, player.facing);
      }
   }

   /**
    * The menu key paths (KEY_PATHS): the tutorials pass on 49 or the menu key 65539, then the path's
    * second and third keys (tutorial 14: 1-*-1; 1: 1-7-1; 4, 5, 15: 1-7-3; 2, 5: 1-7-7). With no main
    * menu to walk yet, the bare map counts the three keys and the last one opens the path's screen;
    * any other key starts again. True when the key belongs to a path.
    */
   private boolean pathKey(int key) {
      for(int i = 0; pathKeys > 0 && i < KEY_PATHS.length; ++i) {
         if(pathKeys == 1 && KEY_PATHS[i][0] == key && KEY_PATHS[i].length == 1) {
            pathKeys = 0;
            openPath(i);
            return true;
         } else if(pathKeys == 1 && KEY_PATHS[i][0] == key) {
            pathKeys = 2;
            pathSecond = key;
            return true;
         } else if(pathKeys == 2 && KEY_PATHS[i][0] == pathSecond && KEY_PATHS[i][1] == key) {
            pathKeys = 0;
            openPath(i);
            return true;
         }
      }
      pathKeys = key == 49 || key == 65539 ? 1 : 0;
      return pathKeys > 0;
   }

   /**
    * The screen of a key path, for the local player: the chat input; PetPanel kind 2 (the kind whose
    * points the arrows move); PetPanel2 kind 0 (the equipment grid with the bag below); PetScreen
    * kind 4 (the bag with its storage tabs).
    */
   private void openPath(int path) {
      Hero player = Game.localPlayer;
      if(path == 0) {
         openChat();
         return;
      }
      switch(path) {
      case 1:
         if(player == null || player.attributes == null) {
            return;
         }
         // PetPanel builds its view only for a unit with a sprite (it saves and restores its frames).
         // This build has no sprite data (units get none, notes/world.md), so the player gets a
         // blank one, which draws nothing.
         if(player.sprite == null) {
            player.sprite = new SpriteAnimation();
         }
         show(new PetPanel((short)2, player, getWidth(), getHeight()));
         break;
      case 2:
         if(player != null && player.attributes != null) {
            show(new PetPanel2((short)0, player, getWidth(), getHeight()));
         }
         break;
      case 3:
         if(player != null && player.attributes != null) {
            show(new PetScreen((short)4, player, getWidth(), getHeight()));
         }
         break;
      default:
         break;
      }
   }

   /**
    * The chat input: a native text entry while the canvas is hidden (isCanvasHidden), as for the
    * login form. 80 characters fit the one-byte body length of a message (readMessages: 255 bytes
    * of UTF-8, at most 3 a character, with the channel character first).
    */
   private void openChat() {
      chatBox = openTextEntry("", 80, TextField.ANY);
   }

   /** A native text entry with OK, shown in place of the canvas; commandAction takes its text. */
   private javax.microedition.lcdui.TextBox openTextEntry(String value, int maxSize, int constraints) {
      javax.microedition.lcdui.TextBox box = new javax.microedition.lcdui.TextBox(null, value, maxSize, constraints);
      box.addCommand(okCommand);
      box.setCommandListener(this);
      MainMidlet.display.setCurrent(box);
      return box;
   }

   /**
    * OK on the chat input: the line waits in Game.pendingMessage, the msg= of the next r=12
    * (Game.requestUpdate), which goes at once; an empty line sends nothing (encodeMessage).
    */
   private void sendChat(String line) {
      chatBox = null;
      Game.pendingMessage = line;
      lastActionTime = 0L;
      MainMidlet.display.setCurrent(this);
   }

   /**
    * A reply goes to the parser of the request it answers: byte 0 is that request's r. A negative
    * result is a server status whose text is in Strings.errorMessage.
    */
   private void dispatch(byte[] reply) {
      int result;
      switch(reply.length > 0 ? reply[0] : -1) {
      case 57:
         if(Game.parseHeader(reply) < 0) {
            showMessage(null, Strings.errorMessage, true);
         }
         Game.sendRequest(Game.buildStatusUrl());
         Game.sendRequest(Game.buildConfigQuery());
         break;
      case 59:
         if(Game.parseHeader2(reply) < 0) {
            showMessage(null, friendName, true);
         }
         showLogin();
         break;
      case 60:
      case 66:
         result = Game.parseLoginResponse(reply);
         if(result < 0) {
            showMessage(null, Strings.errorMessage, true);
         } else if(reply[0] == 66) {
            // Registered: back to the login form, which the reply has filled with the account.
            clearScreens();
            showLogin();
         } else {
            clearScreens();
            Game.sendRequest(Game.buildKeepAliveUrl());
         }
         break;
      case 65:
      case 13:
         result = Game.decodeUpdate(reply);
         if(result == 10) {
            screenState2 = 10;
         }
         // The next r=13 of the section chain (0x100 -> 0x100000 -> 0x6008600 -> 0x40000 ->
         // 0x80000) follows from the sections of this update. A step with nothing to fetch is not
         // sent: applyFlags sets buffFlags to it instead, and the chain goes on from there.
         for(int flags = Game.buffFlags; result != 6; flags = Game.buffFlags) {
            Game.applyFlags(flags);
            if(Game.buffFlags == flags) {
               break;
            }
         }
         break;
      case 124:
         Game.parseConfig(reply);
         break;
      case 12:
         if(Game.parseEffects(reply) == 0) {
            applyEffects();
         }
         break;
      case 22:
         // The answer to an NPC's action (handleAction): a text, shown whatever the status.
         StringBuffer text = new StringBuffer();
         Game.parseItemResponse(reply, text);
         if(text.length() > 0) {
            showMessage(null, text.toString(), false);
         }
         break;
      case 80:
         openNpcPanel(reply);
         break;
      case 76:
      case 108:
         // A purchase or a refresh answers with the shop's list again; a refusal is shown.
         if(Game.parseShopItems(reply) < 0) {
            showMessage(null, Strings.errorMessage, false);
         }
         break;
      }
   }

   private void showLogin() {
      show(new AccountPanel((byte)21, getWidth(), getHeight()));
   }

   private void render(Graphics g) {
      BaseScreen top = getActivePanel();
      if(top == null && screenState2 != 10) {
         GameRenderer.drawLoadingScreen(g, frame % 100, null, "", false, false);
      }
      if(screenState2 == 10 && Game.activeZone != null) {
         GameRenderer.drawWorld(g);
      }
      for(int i = 0; i < screens.size(); ++i) {
         ((BaseScreen)screens.elementAt(i)).paint(g, 0, 0);
      }
      if(Game.activeDialog != null) {
         Game.activeDialog.paint(g, 0, 0);
      }
      Game.paintRenderer(g);
      MessageOverlay.drawAll(g, false);
   }

   /** Pushes a screen onto the stack; this canvas becomes its listener. */
   public void show(BaseScreen screen) {
      screen.setListener(this);
      screens.addElement(screen);
   }

   /** Pops the top screen, if any, and runs its close cleanup. */
   public void closeCurrent() {
      if(!screens.isEmpty()) {
         remove((BaseScreen)screens.lastElement());
      }
   }

   /** Pops every screen, top first. */
   public void clearScreens() {
      while(!screens.isEmpty()) {
         closeCurrent();
      }
   }

   /** The top screen, or null on the bare map. */
   public BaseScreen getActivePanel() {
      return screens.isEmpty() ? null : (BaseScreen)screens.lastElement();
   }

   /** True while another Displayable (a native text entry) replaces this canvas. */
   public boolean isCanvasHidden() {
      return !isShown();
   }

   /** A modal message box: a text box on top of the stack until it is confirmed or dismissed. */
   public void showMessage(String title, String text, boolean fit) {
      show(TextBox.create(title, text, fit));
   }

   /**
    * A dialog of the given kind: the text above, the buttons as the rows below (the layout of
    * ChoiceList.createSimple). With autoScroll false the text never scrolls by itself. The
    * caller shows it. What the last flag selects is not known; it is not used.
    */
   public ChoiceList createMenu(short kind, String[] text, String[] buttons, boolean autoScroll, Object data, boolean flag) {
      ChoiceList menu = ChoiceList.createSimple(buttons, text);
      menu.kind = kind;
      if(!autoScroll) {
         menu.autoScroll = false;
      }
      menu.setUserData(data);
      return menu;
   }

   /** As createMenu with one text, shown at once; data goes along as the user data. */
   public void createMenuWithText(short kind, String text, String[] buttons, boolean autoScroll, int[] data) {
      show(createMenu(kind, new String[]{text}, buttons, autoScroll, data, false));
   }

   /**
    * A script-requested action (ScriptNode type 40: an NPC's function row, any id but 21 and 22):
    * sent as r=22 with op = the code and id = the NPC talked to (Game.lastTargetId, set by talk).
    */
   public void handleAction(int code) {
      if(code == 80) {
         requestShop();
         return;
      }
      Game.sendRequest(Game.buildActionUrl((byte)code, Game.lastTargetId));
   }

   /**
    * Action 80 (an NPC's shop row): r=80 for the NPC talked to, then the wait for its reply, as
    * tutorials 6 and 12 send it on meeting a merchant or a skill teacher (Game.handleKeyPress).
    */
   private static void requestShop() {
      Game.sendRequest(Game.buildShopUrl(Game.lastTargetId));
      resetScreen(80);
   }

   /**
    * The r=80 reply opens the panel the NPC offers. Both of its parsers read b r, i status, then the
    * byte Game.phase (read by no one else): 7 is a skill list (parseCollection into Game.entries,
    * shown as SkillBook kind 7, the hero's best entry per skill), anything else a shop
    * (parseShopItems into Game.shopItems, shown as ShopScreen kind 10).
    */
   private void openNpcPanel(byte[] reply) {
      pendingScreen = 0;
      Hero player = Game.localPlayer;
      if(reply.length > 5 && reply[5] == 7) {
         StringBuffer error = new StringBuffer();
         Game.parseCollection(reply, error);
         if(Game.selectedIndex2 < 0) {
            showMessage(null, error.toString(), false);
         } else {
            show(new SkillBook((byte)7, player, Game.filterBest(Game.entries, player), getWidth(), getHeight()));
         }
      } else if(Game.parseShopItems(reply) < 0) {
         showMessage(null, Strings.errorMessage, false);
      } else {
         show(new ShopScreen((short)10, player, Game.shopItems, getWidth(), getHeight()));
      }
   }

   /**
    * ShopScreen action 0 (its confirm key, or a popup entry other than cancel, detail and compare)
    * on the shop's grid buys the item under the cursor: r=76 with its index.
    */
   private static void buy(ShopScreen shop) {
      if(shop.kind == 10 && shop.getActiveItem() != null && shop.getActiveItem() == shop.getTopItem()) {
         Game.sendRequest(Game.buildShopPurchaseUrl(shop.getTopIndex()));
      }
   }

   /**
    * PetPanel action 7 (its change list confirmed): the points moved on its number list go to the
    * server as stat changes in the d= queue of the next r=12, sent at once, one record per changed
    * stat as a script's stat change is sent (ScriptNode type 15): type = the stat, arg -1, value =
    * the unit, param = the change; the free points (stat 79) last. The panel has already applied them.
    */
   private static void spendPoints(PetPanel panel) {
      for(int i = 0; i < panel.addedValues.length; ++i) {
         if(panel.addedValues[i] != 0) {
            Effect.queue.addElement(Effect.create(POINT_STATS[i], (short)-1, panel.pet.typeId, panel.addedValues[i]));
         }
      }
      Effect.queue.addElement(Effect.create((byte)79, (short)-1, panel.pet.typeId, panel.pointsSpent - panel.basePoints));
      lastActionTime = 0L;
   }

   public void onPanelClosed(BaseScreen caller) {
      remove(caller);
   }

   /**
    * Back (1) closes the screen, and so does any action of a text box, which has nothing else to
    * report. The login forms are handled by onAccountAction.
    */
   public void onPanelAction(BaseScreen caller, int action) {
      if(caller instanceof AccountPanel) {
         onAccountAction((AccountPanel)caller, action);
      } else if(action == 0 && caller instanceof ShopScreen) {
         buy((ShopScreen)caller);
      } else if(action == 7 && caller instanceof PetPanel) {
         spendPoints((PetPanel)caller);
      } else if(action == 1 || caller instanceof TextBox) {
         remove(caller);
      }
   }

   /**
    * Kind 21 (login): rows 0 and 1 are typed in a native text entry, row 2 is the check box, row 3
    * logs in (r=60), row 4 opens the register form. Kind 22 (register): row 0 is typed, row 1
    * registers (r=66). Back on the register form returns to the login form.
    */
   private void onAccountAction(AccountPanel panel, int action) {
      if(action == 1) {
         if(panel.kind == 22) {
            remove(panel);
         }
         return;
      }
      int row = panel.selectedIndex;
      if(row == 0 || row == 1 && panel.kind == 21) {
         openEntry(panel, row);
      } else if(panel.kind == 21 && row == 2) {
         panel.useSavedLogin = !panel.useSavedLogin;
      } else if(panel.kind == 21 && row == 3) {
         Game.loginName = panel.serverName;
         Game.cachedCredentials = panel.accountName;
         Game.sendRequest(Game.buildLoginUrl());
      } else if(panel.kind == 21 && row == 4) {
         AccountPanel register = new AccountPanel((byte)22, getWidth(), getHeight());
         // Only the login form takes its field from the game; the register form starts empty.
         register.serverName = "";
         show(register);
      } else if(panel.kind == 22 && row == 1) {
         Game.sendRequest(Game.buildRegisterUrl(panel.serverName, "", ""));
      }
   }

   /** Typing goes through a native text entry while the canvas is hidden (isCanvasHidden). */
   private void openEntry(AccountPanel panel, int row) {
      entryPanel = panel;
      entryRow = row;
      String value = row == 0 ? panel.serverName : panel.accountName;
      entryBox = openTextEntry(value == null ? "" : value, 32, row == 0 ? TextField.ANY : TextField.PASSWORD);
   }

   /** OK on the native text entry: the text goes into the form's field, and the canvas returns. */
   public void commandAction(Command command, Displayable displayable) {
      if(displayable == entryBox && entryPanel != null) {
         if(entryRow == 0) {
            entryPanel.serverName = entryBox.getString();
         } else {
            entryPanel.accountName = entryBox.getString();
         }
         entryPanel = null;
         MainMidlet.display.setCurrent(this);
      } else if(displayable == chatBox) {
         sendChat(chatBox.getString());
      }
   }

   /** Takes the screen off the stack and runs its close cleanup (BaseScreen.refresh). */
   private void remove(BaseScreen screen) {
      if(screens.removeElement(screen)) {
         screen.refresh();
      }
   }

   protected void keyPressed(int raw) {
      keys.addElement(new Integer(mapKey(raw)));
   }

   /**
    * A running tutorial sees the key first; what it passes on goes to the top screen. lastKey is
    * the key before this one while it is handled (ShopScreen tests a confirm on the previous press).
    */
   private void handleKey(int key) {
      if(!(Game.isActive() && Game.handleKeyPress(key))) {
         BaseScreen top = getActivePanel();
         if(top != null) {
            top.onEvent(key, 0);
         } else if(screenState2 == 10) {
            worldKey(key);
         }
      }
      lastKey = key;
   }

   /**
    * Raw key codes to the game's internal codes: 50/56/52/54/53 up/down/left/right/fire, 65536
    * left soft (confirm), 65537 right soft, 65540 back; digits, '*' and '#' stay as they are.
    */
   public int mapKey(int raw) {
      if(raw >= 48 && raw <= 57 || raw == 42 || raw == 35) {
         return raw;
      }
      switch(raw) {
      case -6: case -21: case 21: case -202:
         return 65536;
      case -7: case -22: case 22: case -203:
         return 65537;
      case -8:
         return 65540;
      }
      switch(getGameAction(raw)) {
      case UP: return 50;
      case DOWN: return 56;
      case LEFT: return 52;
      case RIGHT: return 54;
      case FIRE: return 53;
      }
      return raw;
   }
}
