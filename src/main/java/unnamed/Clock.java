package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import mi.MainMidlet;

/**
 * The game's canvas and loop. The startup instance (mode 0) joins the MIDlet's start to its
 * display and its loader; the loader instance (mode 2) runs the frame loop on its own thread.
 */
public final class Clock extends GameCanvas implements Runnable, PanelListener, CommandListener {
   private final MainMidlet midlet;
   private boolean running = true;
   /**
    * render shows frame % 100 as the loading screen's progress, so that value cycles through 0-99.
    */
   private int frame = 0;
   /** The open screens (BaseScreen), bottom first; the top one is the active panel. */
   private final Vector screens = new Vector();
   /**
    * Set after each key is handled, so while handleKey runs it still holds the previous key.
    */
   public static int lastKey = 0;
   /** Keys mapped on the event thread, handled by the loop (Integer). */
   private final Vector keys = new Vector();
   /** The login form whose field a native text entry is filling, and which row. */
   private AccountPanel entryPanel;
   private int entryRow;
   private javax.microedition.lcdui.TextBox entryBox;
   /** The native text entry of a new character's name (r=63). */
   private javax.microedition.lcdui.TextBox nameBox;
   /** The record store of the login kept by the login form's check box. */
   private static final String LOGIN_STORE = "login";
   /** The chat input (key path 1-*-1). */
   private javax.microedition.lcdui.TextBox chatBox;
   /** The fight on screen in place of the map (r=33 and its turns), null when none. */
   private BattleScene battleScene;
   /** The r=20 type of the system mail (path 1-*-0); MailFolderView's folder rows send their row. */
   private static final int SYSTEM_MAIL = 0;
   /** The page of the mail list asked for last (r=20). */
   private int mailPage;
   /** The mail compose screen whose field a native text entry is filling, and that entry. */
   private MailComposeScreen composeScreen;
   private javax.microedition.lcdui.TextBox composeBox;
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
      {35, 56}, // 1-#-8 purchase, r=87 (no caller in the code; see purchase)
      {35, 57}, // 1-#-9 log out, r=18 (no key in the code; see logout)
      {42, 48}, // 1-*-0 system mail, r=20 (tutorial 3)
      {42, 50}, // 1-*-2 mail folders (no digit in the code: the '*' row's next free one)
      {53}, // 1, fire: world map, r=90 (tutorial 13: 菜单-地图, waits for kind 41)
      {55, 48}, // 1-7-0 task list, MapNpcMenu 9 (tutorials 10, 11)
      {51, 49}, // 1-3-1 ranking by level, r=45 (no digit in the code for any list)
      {51, 50}, // 1-3-2 ranking by gold, r=45
      {51, 51}, // 1-3-3 tournaments, r=27 then r=89
      {42, 51}, // 1-*-3 marriage hub, MarriagePanel 227, r=13 (no opener in the code; '*' row's next free digit)
      {35, 48}, // 1-#-0 option list, SelectList 23 (no opener in the code)
      {55, 50}, // 1-7-2 hired mercenaries, HiredTroopList 190, r=122 type 12 (no opener in the code)
      {35, 49}, // 1-#-1 detail list, ItemListPanel 127, r=25 (no opener in the code)
   };
   /**
    * 0: no path started; 1: after 49 or 65539; 2: after a path's first key, which pathSecond
    * keeps.
    */
   private int pathKeys = 0;
   private int pathSecond;
   /** The attribute of each row of PetPanel's number list (its getAttrIndex). */
   private static final byte[] POINT_STATS = {4, 5, 9, 8, 7, 6};
   /**
    * One OK command serves every native text entry; commandAction tells them apart by the
    * Displayable, not by the command.
    */
   private final Command okCommand = new Command("OK", Command.OK, 1);
   /** What key path 1-#-8 buys (r=87 type and rmb): the code shows no values, these are readings. */
   static final int PURCHASE_TYPE = 1, PURCHASE_RMB = 10;
   /** The last payment started (pay), null before the first. */
   PaymentApp payment;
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
   /** The news of the update (section 0x200000), the text of the marriage hub's tab 0. */
   public static String infoText = "";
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
      // Every time alias below returns this one clock, so times taken through any of them compare.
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
      // A name without a leading '/' is looked up relative to the package of cls, as
      // Class.getResourceAsStream does.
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

   /**
    * Asks for a fight in the area: r=33 with the area as the monster group (mgid). The battle of
    * the request holds the player's side (the player and its partner) for the participant list
    * and the seeds; the reply (decodeRoomList) brings the battle itself. Both leading arguments
    * are 0 at every call.
    */
   public static void requestArea(int x, int y, short area) {
      // Kept before the request so the loop knows the area asked; Game.localPlayer must be set,
      // since it is read below without a check.
      requestedArea = area;
      Hero player = Game.localPlayer;
      // The second entry is null when the player has no partner, which Battle's constructor
      // accepts.
      Hero[] side = {player, player.hasPartner() ? (Hero)player.partner : null};
      // seed is the current time, seedBase a random value between 1 and 32767; both go into the
      // r=33 request and its cipher key.
      Battle battle = new Battle(now(), side, Strings.randomInRange(1, 32767), (byte)0);
      Game.sendRequest(Game.buildBattleStartUrl(battle, area));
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
      // With suppressKeyEvents false, GameCanvas still delivers key events to keyPressed and
      // keyRepeated, which feed the key queue.
      super(false);
      this.midlet = midlet;
   }

   public Clock(int mode) {
      super(false);
      this.midlet = null;
      // Full-screen mode first, so getWidth and getHeight in boot give the whole screen.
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
      // One pass per frame: 80 ms of sleep plus the frame's own work, so at most 12.5 frames a
      // second.
      while(running) {
         ++frame;
         ++Game.clientTick;
         ++Game.clockTick;
         ++Game.frameCount;
         // A RuntimeException from one frame is printed and the loop goes on; flushGraphics still
         // runs, so a half-drawn frame can show.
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
            // An interrupt ends the loop after this frame.
            running = false;
         }
      }
   }

   /**
    * Screen size to the classes that lay out by it (Strings' font first: several classes read its
    * metrics in their static initialisers), the common images, the animation index (/ani/99, read
    * before any sprite is made), the server setting, then the first request (r=57).
    */
   private void boot() {
      int w = getWidth();
      int h = getHeight();
      GameRenderer.setScreenSize(w, h);
      ChoiceList.setScreenSize(w, h);
      GameRenderer.loadCommonImages();
      Game.loadIndexTables("/ani/");
      // MainMidlet.instance may still be null here; then only the system property is consulted.
      String url = MainMidlet.instance == null ? null : MainMidlet.instance.getAppProperty(SERVER_SETTING);
      serverUrl = url != null ? url : System.getProperty(SERVER_SETTING);
      // The kept login is read before the first request, so the login form opened after r=59
      // already shows it.
      loadLogin();
      Game.sendRequest(Game.buildInitQuery());
   }

   /** One frame: replies to their parsers, keys, the top screen's tick, the world on the map. */
   private void tick() {
      byte[] reply;
      // Every reply that has arrived is parsed before any key, so keys act on the state those
      // replies set.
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
         // Only the top screen ticks; the screens under it are painted but stay still.
         top.release();
      }
      if(battleScene != null) {
         tickBattle();
      }
      if(screenState2 == 10) {
         // A script's fight (ScriptNode type 31) is handed to the loop only while none is on.
         Game.finishedFlag = battleScene == null;
         tickWorld();
         // Called every map frame; lastActionTime (0 = at once) spaces the r=12 polls that
         // actually go out.
         Game.requestUpdate();
      }
      // Runs in every state, not only on the map, so an open screen does not hold a pending event
      // back.
      runEvents();
   }

   /**
    * What a script or a tutorial hands to the loop, read once: exitCode 11 (a script's stat change,
    * ScriptNode type 9) sends Effect.pendingEffects with r=15 (Game.sendStatus); 27 (ScriptNode
    * type 31, tutorials 7-9) asks for the fight Game.tryStartAction set up, r=33 for
    * Game.lastAreaCode (then startBattle). A kind-5 script choice deferred with its cost (schedule)
    * is resumed: the node's yes/no prompt asks the cost first, in the cost line MapScreen shows
    * (Strings 860), and yes runs the choice (ScriptNode.onPanelAction).
    */
   private static void runEvents() {
      // exitCode is cleared before acting, so an event raised while this one is handled waits for
      // the next frame instead of being lost.
      int event = exitCode;
      exitCode = 0;
      if(event == 11) {
         Game.sendStatus(false, (byte)0);
      } else if(event == 27) {
         requestArea(0, 0, (short)Game.lastAreaCode);
      }
      if(scheduled != null && ScriptNode.pendingNode != null) {
         ScriptNode.pendingNode.showPrompt(Strings.get(860) + ": " + scheduled[0]);
      }
      // Cleared every frame: a choice scheduled with no pending node is dropped, and each prompt
      // shows once.
      scheduled = null;
   }

   /**
    * The map's frame: the events of the update readers (Notifier: 2 = the map's tile images are
    * in, so the map decodes them and builds its tall-tile rows, until then it paints a waiting
    * screen; 16 and 64 = a unit or its partner needs a sprite; 4 = the map's models are in, so its
    * NPCs, which Mission.readAll leaves without a sprite, get theirs as a unit does, turned and shown
    * as Mission.init set them; the sound event 8 needs nothing here), tile animations and NPC walks
    * (TileMap.update runs Mission.update), and the end of a finished script dialog (ScriptNode
    * status 2).
    */
   private void tickWorld() {
      Notifier event;
      while((event = Notifier.poll()) != null) {
         // An event whose arg is not a Unit gets null here, so events 16 and 64 then do nothing.
         Unit unit = event.arg instanceof Unit ? (Unit)event.arg : null;
         TileMap map = Game.activeZone;
         // With tileImageIds null the event is ignored and the map keeps its waiting screen.
         if(event.bits == 2 && map != null && map.tileImageIds != null) {
            for(int i = 0; i < map.tileImageIds.length; ++i) {
               map.loadTileImage(i);
            }
            // Built only after every tile image is loaded, since the tall rows are made from them.
            map.tallTileRows = map.buildTallTiles();
         } else if(event.bits == 16 && unit != null && unit.sprite == null) {
            unit.refreshSprite();
         } else if(event.bits == 64 && unit != null && unit.partner != null && unit.partner.sprite == null) {
            unit.partner.sprite = unit.partner.createSprite(false);
            // The new sprite is turned to the partner's current facing before it shows.
            unit.partner.applyFacing(unit.partner.facing);
         } else if(event.bits == 4 && map != null && map.entities != null) {
            for(int i = 0; i < map.entities.length; ++i) {
               Mission npc = map.entities[i];
               // NPCs that already have a sprite are left alone, so a repeated event 4 rebuilds
               // nothing.
               if(npc != null && npc.sprite == null) {
                  npc.refreshSprite();
                  // Setting the enabled state again passes it on to the new sprite.
                  npc.setEnabled(npc.isEnabled());
               }
            }
         }
      }
      if(Game.activeZone != null) {
         Game.activeZone.update();
      }
      if(ScriptNode.getStatus() == 2) {
         // A finished dialog is dropped so talk can start another; talk refuses while instance is
         // set.
         ScriptNode.instance = null;
      }
      // A tutorial a mission's change made ready (Item2.applyWorldSetup -> Game.setFlow,
      // checkFlowReady) runs once: its offer, the kind-236 ChoiceList, or the tutorial at once.
      Game.tutorialFlow();
   }

   /**
    * The effects of an r=12 reply: a type-7 record carries units (position, look and texts) that
    * entered the map or changed; each is merged into the known actors, or added (Game.updateEntity).
    */
   private static void applyEffects() {
      for(int i = 0; i < Effect.list.size(); ++i) {
         Effect effect = (Effect)Effect.list.elementAt(i);
         // The type test sits in the loop condition, so records of any other type, or without
         // targets, are skipped.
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
      // Path keys go first: right after 1, fire (53) opens the world map (path 8) instead of
      // talking.
      if(pathKey(key)) {
         return;
      }
      if(key == 53) {
         talk(player);
         return;
      }
      // Keys 6, 4, 8, 2 give directions 0, 1, 2, 3; any other key gives -1 and no step.
      byte dir = (byte)(key == 54 ? 0 : key == 52 ? 1 : key == 56 ? 2 : key == 50 ? 3 : -1);
      // The step is queued only when MapAction.step reports that the player moved.
      if(player != null && dir >= 0 && MapAction.step(player, dir)) {
         // Column 3, row 5 gives param 0x30005; the row has to fit the low 16 bits.
         Effect.queue.addElement(Effect.create(MapAction.MOVE, (short)dir, player.typeId, player.column << 16 | player.row));
         // Zero lets the next r=12, which carries the step, go at once.
         lastActionTime = 0L;
      }
   }

   /**
    * Fire on the bare map talks to the NPC (a Mission of the map's section 0x2000) on the cell the
    * player faces (TileMap.findEntityAt): Game.handleAction turns it to the player and builds its
    * script, which tickWorld then runs (ScriptNode.getStatus) until it ends. An NPC whose quest items
    * are not all loaded yet (Mission.hasItems) has them asked first, r=13 section 0x4000
    * (Game.buildNpcUrl), whose reader (Game.updateAll) merges them and builds the script. The NPC's
    * id stays in Game.lastTargetId for the actions its script asks for (handleAction).
    */
   private static void talk(Hero player) {
      TileMap map = Game.activeZone;
      // No talk while a script dialog runs, so talk never replaces a running script.
      if(player == null || map == null || ScriptNode.instance != null || !Game.canInteract()) {
         return;
      }
      byte[] cell = Game.adjustCoords(player.column, player.row, player.facing);
      Mission npc = map.findEntityAt(cell[0], cell[1]);
      if(npc != null) {
         // Set before either branch, so the script built now or after the r=13 reply acts for this
         // NPC.
         Game.lastTargetId = npc.typeId;
         if(npc.hasItems()) {
            // instance stays null here: the r=13 reader (Game.updateAll) builds the script once
            // the items are in.
            Game.sendRequest(Game.buildNpcUrl(new short[]{(short)npc.typeId}, map.mapId));
         } else {
            ScriptNode.instance = Game.handleAction(npc, player.facing);
         }
      }
   }

   /**
    * The menu key paths (KEY_PATHS): the tutorials pass on 49 or the menu key 65539, then the path's
    * second and third keys (tutorial 14: 1-*-1; 1: 1-7-1; 4, 5, 15: 1-7-3; 2, 5: 1-7-7). With no main
    * menu to walk yet, the bare map counts the three keys and the last one opens the path's screen;
    * any other key starts again. True when the key belongs to a path.
    */
   private boolean pathKey(int key) {
      // The loop runs only while a path is under way; with pathKeys 0 the key can only start one
      // (below).
      for(int i = 0; pathKeys > 0 && i < KEY_PATHS.length; ++i) {
         // A one-key path (only {53}) opens on its single key right after 1.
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
      // A key that continues no path lands here: 49 or 65539 starts a new path, anything else
      // resets and is left to the map (false).
      pathKeys = key == 49 || key == 65539 ? 1 : 0;
      return pathKeys > 0;
   }

   /**
    * The screen of a key path, for the local player: the chat input; PetPanel kind 2 (the kind whose
    * points the arrows move); PetPanel2 kind 0 (the equipment grid with the bag below); PetScreen
    * kind 4 (the bag with its storage tabs); the system mail list (r=20); the mail folders;
    * the purchase (purchase) and log out (logout); the marriage hub's data (r=13, requestHub); the
    * option list (openOptions); the detail list (r=25, openDetails).
    */
   private void openPath(int path) {
      Hero player = Game.localPlayer;
      if(path == 0) {
         openChat();
         return;
      }
      switch(path) {
      case 1:
         // A player without a bag (attributes) opens none of the three pet screens.
         if(player == null || player.attributes == null) {
            return;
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
      case 4:
         purchase();
         break;
      case 5:
         logout();
         break;
      case 6:
         requestMail(SYSTEM_MAIL, 0);
         break;
      case 7:
         show(new MailFolderView());
         break;
      case 8:
         Game.sendRequest(Game.buildMapUrl(Game.mapId));
         break;
      case 9:
         show(new MapNpcMenu(getWidth(), getHeight()));
         break;
      case 10:
         requestRanking((byte)1);
         break;
      case 11:
         requestRanking((byte)2);
         break;
      case 12:
         Game.sendRequest(Game.buildWarUrl((byte)0, 0, null));
         break;
      case 13:
         requestHub();
         break;
      case 14:
         openOptions();
         break;
      case 15:
         requestTroops(0);
         break;
      case 16:
         Game.sendRequest(Game.buildInfoUrl());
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
      chatBox = openTextEntry(null, "", 80, TextField.ANY);
   }

   /**
    * A page of a mail list: r=20 (buildPageItemUrl keeps the type in Game.lastMenuIndex); the reply
    * opens the list (openMailList). The code gives no value for its id= (the last id seen,
    * inferred): 0.
    */
   private void requestMail(int type, int page) {
      // Kept for openMailList: currentPage changes only when a page with mails arrives, so asking
      // past the last page leaves it as it was.
      mailPage = page;
      Game.sendRequest(Game.buildPageItemUrl(page, (byte)type, 0));
   }

   /**
    * The r=20 reply: its mails (DownloadTask rows) in MailView, in place of the page shown before;
    * the page becomes Clock.currentPage, which MailView shows. MailView's list (BracketBoard) needs a
    * row, so a page without mails opens nothing.
    */
   private void openMailList(byte[] reply) {
      Vector mails = new Vector();
      if(Game.parseItemList3(reply, mails) < 0) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      // An empty page opens nothing and keeps the list shown before.
      if(mails.isEmpty()) {
         return;
      }
      // A MailView on top is replaced, not stacked, so paging keeps one list.
      if(getActivePanel() instanceof MailView) {
         closeCurrent();
      }
      currentPage = mailPage;
      show(new MailView(mails));
   }

   /**
    * MailFolderView action 0: row 1 (under the compose heading, row 0) opens MailComposeScreen for a
    * mail of the player, whose name is the mail's title (the second line buildAttachmentUrl sends);
    * row 2 (Strings 751) the same screen in its service mode (that title switches it). The other
    * rows are folders: r=20 with the row as the type.
    */
   private void openMailFolder(MailFolderView folders) {
      int row = folders.getSelectedRow();
      if(row == 1 || row == 2) {
         // Without a local player the sender name is empty.
         String name = Game.localPlayer == null ? "" : Game.localPlayer.title;
         show(new MailComposeScreen(0, name, getWidth(), getHeight(), row == 2 ? Strings.get(751) : null));
      } else {
         requestMail(row, 0);
      }
   }

   /**
    * MailView action 0, an entry of its menu that the view hands on (getLabel): Strings 98 and 97
    * page back and on in the same list (Game.lastMenuIndex); the others (953, 692) concern the
    * selected mail, which opens in MailAction.
    */
   private void onMailListAction(MailView view) {
      String label = view.getLabel();
      DownloadTask task = view.getSelectedMail();
      if(Strings.get(98).equals(label)) {
         // Both directions ask the type of the list shown (Game.lastMenuIndex), one page from
         // currentPage.
         requestMail(Game.lastMenuIndex, currentPage - 1);
      } else if(Strings.get(97).equals(label)) {
         requestMail(Game.lastMenuIndex, currentPage + 1);
      } else if(task != null) {
         show(new MailAction(mailOf(task), getWidth(), getHeight()));
      }
   }

   /**
    * MailAction action 0, the entry chosen (getLabel): the pet entries ask for the mail's pet
    * (requestPet, its holder the sender). Strings 101, 102, 99 and 100 (the code tells
    * them apart nowhere) open MailComposeScreen as an answer to the mail: its sender (title) is the
    * recipient and its subject (body) the text; '#' sends it (r=21). Strings 1230, confirmed, opens
    * the mail's link on the platform. The attachment entries have no request (README).
    */
   private void onMailAction(MailAction action) {
      String label = action.getLabel();
      MailInfo mail = action.mail;
      // The pet entries are tried first; only other labels reach the reply and link entries below.
      if(requestPet(label, mail.buildNumber, mail.tool)) {
         return;
      }
      if(Strings.get(101).equals(label) || Strings.get(102).equals(label) || Strings.get(99).equals(label) || Strings.get(100).equals(label)) {
         show(new MailComposeScreen(mail.version, Game.localPlayer.title, -1, mail.title, mail.body, getWidth(), getHeight()));
      } else if(Strings.get(1230).equals(label)) {
         try {
            MainMidlet.instance.platformRequest(mail.extractUrl());
         } catch(javax.microedition.io.ConnectionNotFoundException e) {
            // The platform cannot open the link: the mail stays open.
         }
      }
   }

   /**
    * A row of a mail list as MailAction shows one mail: its id (total), sender (fileName, with the
    * sender's id as text in author), text (summary) and the first three sums of its attachment
    * lines (elapsed, startIndex, count) as the mail's three sums (MailAction's row 261).
    */
   private static MailInfo mailOf(DownloadTask task) {
      MailInfo mail = new MailInfo();
      mail.version = task.total;
      mail.title = task.fileName;
      mail.link = task.summary;
      mail.experience = task.elapsed;
      mail.gold = task.startIndex;
      mail.energy = task.count;
      try {
         // A sender id that is not a number gives buildNumber 0.
         mail.buildNumber = Integer.parseInt(task.author);
      } catch (NumberFormatException e) {
         mail.buildNumber = 0;
      }
      return mail;
   }

   /**
    * MailComposeScreen action 0 (confirm on a field): the recipient (focus 1) and the text (focus 10,
    * the only field of the service mode) are typed in a native text entry; the attachment and sum
    * fields take no typing. Action 6 (the send key 65541, confirmed first when the mail carries
    * sums) sends the mail: r=21.
    */
   private void onComposeAction(MailComposeScreen screen, int action) {
      MailInfo mail = screen.getData();
      int focus = screen.getFocus();
      if(action == 6) {
         Game.sendRequest(Game.buildAttachmentUrl(mail));
      } else if(action == 0 && (focus == 1 || focus == 10)) {
         composeScreen = screen;
         // Up to 32 characters for the recipient, 200 for the text.
         composeBox = openTextEntry(null, focus == 1 ? mail.subtitle : mail.body, focus == 1 ? 32 : 200, TextField.ANY);
      }
   }

   /** OK on the compose entry: the text goes into the recipient or the text of the mail. */
   private void setComposeField(String text) {
      // No keys reach the canvas while the entry is shown, so the focus read at OK is still the
      // field that opened it.
      if(composeScreen.getFocus() == 1) {
         composeScreen.getData().subtitle = text;
      } else {
         composeScreen.getData().body = text;
         // Only the text changes the body's layout, so only it is rebuilt.
         composeScreen.rebuildBody();
      }
      composeScreen = null;
      MainMidlet.display.setCurrent(this);
   }

   /**
    * The r=21 reply (appendServerText: b, s status, U text): the text is shown; a mail sent (status
    * 0 or more) closes its compose screen.
    */
   private void mailSent(byte[] reply) {
      StringBuffer text = new StringBuffer();
      // A refusal (negative status) leaves the compose screen open so the mail can be changed and
      // sent again; its text is still shown.
      if(Game.appendServerText(reply, text) >= 0 && getActivePanel() instanceof MailComposeScreen) {
         closeCurrent();
      }
      if(text.length() > 0) {
         showMessage(null, text.toString(), false);
      }
   }

   /** A native text entry with OK, shown in place of the canvas; commandAction takes its text. */
   private javax.microedition.lcdui.TextBox openTextEntry(String title, String value, int maxSize, int constraints) {
      javax.microedition.lcdui.TextBox box = new javax.microedition.lcdui.TextBox(title, value, maxSize, constraints);
      box.addCommand(okCommand);
      box.setCommandListener(this);
      // The entry replaces the canvas at once; keyPressed gets nothing until setCurrent(this)
      // brings the canvas back.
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
      // An empty reply maps to -1, which no case takes, so it is dropped; so is a reply with an
      // unlisted r.
      switch(reply.length > 0 ? reply[0] : -1) {
      case 45:
         showRanking(reply);
         break;
      case 83:
         showCard(reply);
         break;
      case 27:
         showTournaments(reply);
         break;
      case 89:
         showTournament(reply);
         break;
      case 57:
         // A refusal is shown, but status and configuration are asked all the same.
         if(Game.parseHeader(reply) < 0) {
            showMessage(null, Strings.errorMessage, true);
         }
         Game.sendRequest(Game.buildStatusUrl());
         Game.sendRequest(Game.buildConfigQuery());
         break;
      case 59:
         if(Game.parseHeader2(reply) < 0) {
            // The r=59 refusal text is in friendName, not in Strings.errorMessage.
            showMessage(null, friendName, true);
         }
         // The login form comes whatever the status.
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
            // Kept before the list opens; the values come from the fields the form set at login
            // (row 3).
            saveLogin();
            chooseCharacter();
         }
         // The reply's second text (status -45's, or an accepted reply's extra: a new account's
         // name and password) is shown over the screen.
         if(result == -45 || result >= 0 && Strings.hasExtra != 0) {
            showMessage(null, Game.errorText2, true);
         }
         break;
      case 58:
         // Before a new character (createPlayer: the status, then two flags and two texts that
         // nothing reads): the name entry, or the refusal.
         Vector answer = new Vector();
         // Element 0 of answer is the status as an Integer; element 1, when present, is the
         // refusal text.
         if(Game.createPlayer(reply, answer) == 0 && ((Integer)answer.elementAt(0)).intValue() >= 0) {
            nameBox = openTextEntry(null, "", 32, TextField.ANY);
         } else if(answer.size() > 1) {
            showMessage(null, (String)answer.elementAt(1), false);
         }
         break;
      case 63:
      case 64:
         // A character made (parseRosterEntry: added, Game.playerId its id) or deleted
         // (removeById): the list again; or the refusal.
         if((reply[0] == 63 ? Game.parseRosterEntry(reply, entityList) : Game.removeById(reply, entityList)) < 0) {
            showMessage(null, Strings.errorMessage, false);
         } else {
            chooseCharacter();
         }
         break;
      case 68:
         // The password change (login form row 6): parseNoticeMessage puts it into the form's field.
         if(Game.parseNoticeMessage(reply) < 0) {
            showMessage(null, Strings.errorMessage, false);
         } else {
            clearScreens();
            showLogin();
         }
         break;
      case 23:
         openWeddings(reply);
         break;
      case 25:
         openDetails(reply);
         break;
      case 65:
      case 13:
         // The answer to a login-reward claim has its own layout (onHubAction).
         if(reply[0] == 13 && hubRequest == 2) {
            hubRequest = 0;
            onRewardClaimed(reply);
            break;
         }
         // The bag before the update; keepBag puts the new contents into this same object, which
         // the open grids hold.
         ItemBag bag = Game.localPlayer == null ? null : Game.localPlayer.attributes;
         result = Game.decodeUpdate(reply);
         keepBag(bag);
         if(result == 10) {
            screenState2 = 10;
         }
         // A map jump (onAidReply) ends when the world is entered again.
         inputLocked = inputLocked && reply[0] != 65;
         // The next r=13 of the section chain (0x100 -> 0x100000 -> 0x6008600 -> 0x40000 ->
         // 0x80000) follows from the sections of this update. A step with nothing to fetch is not
         // sent: applyFlags sets buffFlags to it instead, and the chain goes on from there.
         for(int flags = Game.buffFlags; result != 6; flags = Game.buffFlags) {
            Game.applyFlags(flags);
            // Unchanged flags end the chain for this update; changed ones are applied again at
            // once.
            if(Game.buffFlags == flags) {
               break;
            }
         }
         // Opened only after decodeUpdate has read the account section the hub shows.
         if(reply[0] == 13 && hubRequest == 1) {
            hubRequest = 0;
            openHub();
         }
         // After a lesson (learnt) the player's skills came: the teacher's book shows them.
         if(getActivePanel() instanceof SkillBook && getActivePanel().kind == 7) {
            ((SkillBook)getActivePanel()).setSkills(Game.filterBest(Game.entries, Game.localPlayer));
         }
         break;
      case 124:
         Game.parseConfig(reply);
         break;
      case 87:
         // The purchase's answer (a reading: the code ties no parser to r=87): the common header
         // with its text, which is the order id for the payment module, or the refusal shown.
         if(Game.parseResultCode(reply) < 0) {
            showMessage(null, Strings.errorMessage, false);
         } else {
            pay(Strings.errorMessage);
         }
         break;
      case 12:
         // Effects are applied only on status 0.
         if(Game.parseEffects(reply) == 0) {
            applyEffects();
         }
         break;
      case 15:
         onStatusReply(reply);
         break;
      case 22:
         // The answer to an NPC's action (handleAction): a text, shown whatever the status.
         StringBuffer text = new StringBuffer();
         Game.parseItemResponse(reply, text);
         if(text.length() > 0) {
            showMessage(null, text.toString(), false);
         }
         break;
      case 122:
         openMercenaries(reply);
         break;
      case 44:
         showFusion(reply);
         break;
      case 80:
         openNpcPanel(reply);
         break;
      case 33:
      case 35:
         startBattle(reply);
         break;
      case 30:
         // A turn's records: the scene plays them (tickBattle).
         if(battleScene != null) {
            Game.decodeHeader(reply);
            // Queues the groups decodeHeader left in battle.entries; tickBattle waits until they
            // have played.
            battleScene.setActionQueue(battle.entries);
         }
         break;
      case 36:
         endBattle(reply);
         break;
      case 118:
         openFarm(reply);
         break;
      case 105:
         openTraining(reply);
         break;
      case 90:
         openMap(reply);
         break;
      case 91:
         onAidReply(reply);
         break;
      case 20:
         openMailList(reply);
         break;
      case 21:
         mailSent(reply);
         break;
      case 76:
      case 108:
         showShopList(reply);
         break;
      case 24:
         learnt(reply);
         break;
      case 81:
         itemUsed(reply);
         break;
      case 43:
         showPet(reply);
         break;
      }
   }

   /**
    * The r=15 reply (Game.parseSyncData, a reading: the code ties no parser to r=15): its effect
    * records applied (type 12: a stat of the player gains the value), its text shown; its result
    * is the loop's next event (runEvents: 27 a fight).
    */
   private void onStatusReply(byte[] reply) {
      StringBuffer text = new StringBuffer();
      // exitCode is set directly; runEvents, later in this same tick, acts on it.
      exitCode = Game.parseSyncData(reply, new Vector(), text);
      if(text.length() > 0) {
         showMessage(null, text.toString(), false);
      }
   }

   private void showLogin() {
      show(new AccountPanel((byte)21, getWidth(), getHeight()));
   }

   /**
    * A login accepted: with the form's check box on (Strings.savedLogin) the account, its password
    * and the server's name are kept in the record store for the next start (loadLogin); with it
    * off, what was kept is dropped.
    */
   private static void saveLogin() {
      boolean keep = Strings.savedLogin;
      Strings.savedAccount = keep ? Game.loginName : "";
      Strings.savedServer = keep ? Strings.serverName : "";
      try {
         // Record layout: a boolean, then three UTF strings (account, password, server); loadLogin
         // reads the same order.
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(keep);
         out.writeUTF(Strings.savedAccount);
         // With the box off all three strings are empty but the record is still written, so the
         // old login is replaced.
         out.writeUTF(keep ? Game.cachedCredentials : "");
         out.writeUTF(Strings.savedServer);
         // The store is created on first use.
         RecordStore store = RecordStore.openRecordStore(LOGIN_STORE, true);
         // The first addRecord of a new store gets id 1, the id setRecord here and loadLogin use.
         if(store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         } else {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
         }
         store.closeRecordStore();
      } catch(Exception e) {
         // Not kept: the next start shows an empty form.
      }
   }

   /** The start: the login kept by saveLogin fills the login form's fields, check box and line. */
   private static void loadLogin() {
      try {
         // Opened without creating: before the first saveLogin this throws, and the catch keeps
         // the defaults.
         RecordStore store = RecordStore.openRecordStore(LOGIN_STORE, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         // getRecord returns a copy of the bytes, so the store can close before the fields are
         // read.
         store.closeRecordStore();
         Strings.savedLogin = in.readBoolean();
         Game.loginName = Strings.savedAccount = in.readUTF();
         Game.announcementText = in.readUTF();
         Strings.savedServer = in.readUTF();
      } catch(Exception e) {
         // None kept yet.
      }
   }

   /**
    * After the login: the account's characters (entityList) in a ChoiceList of kind 54 over the
    * login form, in place of the list shown before; its right soft key reports action 1 instead of
    * closing it; on the row of Game.playerId (a character just made). An account without
    * characters goes to making one (r=58) at once.
    */
   private void chooseCharacter() {
      if(getActivePanel() instanceof ChoiceList) {
         closeCurrent();
      }
      if(entityList.isEmpty()) {
         Game.sendRequest(Game.buildUserQuery());
         return;
      }
      String[] names = new String[entityList.size()];
      int chosen = 0;
      for(int i = 0; i < names.length; ++i) {
         Unit unit = (Unit)entityList.elementAt(i);
         names[i] = unit.title;
         // The last row with Game.playerId is chosen; without one, row 0.
         chosen = unit.typeId == Game.playerId ? i : chosen;
      }
      ChoiceList list = new ChoiceList((short)54, names);
      list.setSelectedIndex(chosen);
      show(list);
   }

   /**
    * The character list: fire enters the world with the character (r=65 with its pid), the right
    * soft key (1) makes a new one (r=58, its name, r=63), the left arrow (5) deletes the character
    * once the question is confirmed (r=64 with the login's password).
    */
   private void onCharacterAction(ChoiceList list, int action) {
      Unit unit = (Unit)entityList.elementAt(list.getSelectedIndex());
      if(action == 0) {
         Game.playerId = unit.typeId;
         // Screens are cleared before r=65, so the world is entered with none over it.
         clearScreens();
         Game.sendRequest(Game.buildKeepAliveUrl());
      } else if(action == 1) {
         Game.sendRequest(Game.buildUserQuery());
      } else if(action == 5) {
         // Kind 64 sends the answer to onConfirmed, which sends the deletion.
         confirm(64, unit.title, unit);
      }
   }

   /**
    * The world, then the screens bottom first, then the boxes over them; each gets the whole screen
    * again (wholeScreen), whatever translation or clip the one before left.
    */
   private void render(Graphics g) {
      wholeScreen(g);
      BaseScreen top = getActivePanel();
      // The loading screen shows only with no screen open and the world not shown; frame % 100
      // animates it.
      if(top == null && screenState2 != 10) {
         GameRenderer.drawLoadingScreen(g, frame % 100, null, "", false, false);
      }
      // A battle replaces the map entirely: the world is not drawn under it.
      if(battleScene != null) {
         battleScene.paint(g);
      } else if(screenState2 == 10 && Game.activeZone != null) {
         GameRenderer.drawWorld(g);
      }
      // Bottom first, so the top screen paints last and covers the rest.
      for(int i = 0; i < screens.size(); ++i) {
         wholeScreen(g);
         ((BaseScreen)screens.elementAt(i)).paint(g, 0, 0);
      }
      wholeScreen(g);
      if(Game.activeDialog != null) {
         Game.activeDialog.paint(g, 0, 0);
      }
      Game.paintRenderer(g);
      // Messages paint last, over every screen and dialog.
      MessageOverlay.drawAll(g, false);
   }

   /** No translation, and the clip is the whole screen. */
   private void wholeScreen(Graphics g) {
      // translate adds to the current origin, so translating by its negative puts it back at 0, 0.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, getWidth(), getHeight());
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
      // Each pop runs its own cleanup, top first, as closing them one by one would.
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
      // isShown is false whenever another Displayable, such as a native entry, is current.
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
      // createSimple takes the buttons first and the text second, the reverse of this method's
      // parameters.
      ChoiceList menu = ChoiceList.createSimple(buttons, text);
      menu.kind = kind;
      // autoScroll is only ever turned off here: true keeps the list's own default.
      if(!autoScroll) {
         menu.autoScroll = false;
      }
      // The user data tells onConfirmed and onPanelAction what the list concerns; the farm list is
      // recognised by it.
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
      // These codes are handled before the general r=22 below, which none of them reaches.
      if(code == 80) {
         requestShop();
         return;
      }
      if(code == 33) {
         // A fight row: r=33 with the NPC talked to as the monster group.
         requestArea(0, 0, (short)Game.lastTargetId);
         return;
      }
      if(code == 118) {
         // A farmer's row: r=118 type 1, the farm's plots.
         Game.sendRequest(Game.buildActionUrl((byte)1, 0, -1, -1));
         return;
      }
      if(code == 122 || code == 192 || code == 171) {
         // Mercenaries: hire (r=122), rent out (RentScreen 192's list); pet fusion (FusionPanel 171).
         if(code == 122) {
            requestHireList(0);
         } else if(code == 192) {
            requestTroops(4);
         } else {
            show(new FusionPanel());
         }
         return;
      }
      if(code == 105) {
         // A trainer's row: r=105 type 0, the training slots at this trainer (tid), no slot.
         Game.sendRequest(Game.buildPosUrl((byte)0, Game.lastTargetId, -1));
         return;
      }
      // The code goes as a byte: codes up to 127 are sent unchanged.
      Game.sendRequest(Game.buildActionUrl((byte)code, Game.lastTargetId));
   }

   /**
    * Action 80 (an NPC's shop row): r=80 for the NPC talked to, then the wait for its reply, as
    * tutorials 6 and 12 send it on meeting a merchant or a skill teacher (Game.handleKeyPress).
    */
   private static void requestShop() {
      Game.sendRequest(Game.buildShopUrl(Game.lastTargetId));
      // The wait state is entered right after sending; openNpcPanel clears it when the reply
      // comes.
      resetScreen(80);
   }

   /**
    * Key path 1-#-8, the purchase: nothing in the code calls Game.buildPurchaseUrl or names its
    * values, so the path sends r=87 for type PURCHASE_TYPE and PURCHASE_RMB yuan (readings); the
    * reply's order goes to the payment module (pay).
    */
   private static void purchase() {
      if(Game.localPlayer != null) {
         Game.sendRequest(Game.buildPurchaseUrl(PURCHASE_TYPE, PURCHASE_RMB));
      }
   }

   /**
    * The payment module (PaymentApp) takes the display for the order until the user leaves it; it
    * shows the outcome itself (its result screen or error page). Then the canvas comes back; the
    * result stays readable in PaymentApp.isPurchaseOk(payment).
    */
   private void pay(String orderId) {
      payment = PaymentApp.start(MainMidlet.instance, orderId, new PayExitListener() {
         public void onFinish() {
            // MainMidlet.loader becomes current again once the payment module finishes.
            MainMidlet.display.setCurrent(MainMidlet.loader);
         }
      });
   }

   /**
    * Key path 1-#-9, log out (the code names no key for it): the loop leaves the map (and a battle), Game.forceLogout
    * sends r=18, waits for its reply (up to 8 s) and drops the world whatever the answer, and the
    * login form comes back. The poll's next time (set by Game.requestUpdate) is cleared, so the next
    * login polls at once, as the first one does.
    */
   private void logout() {
      // Leaving state 10 first stops world ticks and map keys while the logout runs.
      screenState2 = 0;
      // dropBattle leaves battlePhase at 10, ending any turn in progress.
      dropBattle();
      clearScreens();
      Game.forceLogout();
      lastActionTime = 0L;
      showLogin();
   }

   /**
    * A fight's reply (r=33, or r=35's list; Game.decodeRoomList): the battle with its fighters by
    * slot goes on screen in place of the map (BattleScene, painted by render), and the first turn
    * waits for the player (battlePhase 22) with the first living foe as the target. A refusal is
    * shown.
    */
   private void startBattle(byte[] reply) {
      Vector battles = new Vector();
      // A refusal, or a reply without a battle, is shown and no scene opens.
      if(Game.decodeRoomList(reply, battles) < 0 || battles.isEmpty()) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      battle = (Battle)battles.elementAt(0);
      Vector fighters = battle.getParticipants();
      Hero[] pets = new Hero[20];
      Vector foes = new Vector();
      for(int i = 0; i < fighters.size(); ++i) {
         Hero pet = (Hero)fighters.elementAt(i);
         // tier2 indexes the 20 slots, so it must lie in 0-19 or this throws.
         pets[pet.tier2] = pet;
         // Every pet not on the local player's side is a foe, whatever its health; selectTarget
         // skips the dead.
         if(Battle.sideOf(pet) != battle.side) {
            foes.addElement(pet);
         }
      }
      enemyGroup = new Hero[foes.size()];
      foes.copyInto(enemyGroup);
      battleScene = new BattleScene(pets, Game.activeZone);
      battleScene.resetTurn();
      // Turn 1 starts here; tickBattle counts up to 30.
      battle.turnCount = 1;
      // Cleared so nextTurn picks the first living foe, not one from a past battle.
      currentTarget = null;
      nextTurn();
   }

   /** The player's turn: the cursor over the target (a living foe), keys taken (battleKey). */
   private void nextTurn() {
      // A living target is kept from one turn to the next.
      if(currentTarget == null || currentTarget.currentHealth <= 0) {
         selectTarget(1);
      }
      battleScene.inBattle = true;
      battlePhase = 22;
   }

   /**
    * The next (step 1) or previous (-1) living foe after the current target becomes the target;
    * with none yet, the first living one.
    */
   private void selectTarget(int step) {
      int n = enemyGroup.length;
      int at = -1;
      for(int i = 0; i < n; ++i) {
         if(enemyGroup[i] == currentTarget) {
            at = i;
         }
      }
      // With no foes (n 0) the loop does not run, so the modulo below never divides by zero and no
      // target is set.
      for(int i = 1; i <= n; ++i) {
         // Java's % keeps the sign, so + n and % n wrap it: n 4, at 0, step -1 gives index 3; with
         // no target (at -1) and step 1 the search starts at 0.
         Hero foe = enemyGroup[((at + step * i) % n + n) % n];
         // Dead foes are skipped; when all are dead the target stays as it was.
         if(foe.currentHealth > 0) {
            currentTarget = foe;
            battleScene.setSelectedSlot(foe.tier2);
            return;
         }
      }
   }

   /**
    * Keys of the player's turn (tutorials 7-9: the sword marks the target, confirm attacks it):
    * the arrows move the target among the living foes, fire or the left soft key sends the turn,
    * r=30 with the target as the pet list (p=); the cursor hides until the turn has played.
    */
   private void battleKey(int key) {
      // Keys count only while the player's turn waits (22).
      if(battlePhase != 22) {
         return;
      }
      if(key == 52 || key == 50) {
         selectTarget(-1);
      } else if(key == 54 || key == 56) {
         selectTarget(1);
      } else if(key == 53 || key == 65536) {
         Vector chosen = new Vector();
         // A single target makes up the pet list p=.
         chosen.addElement(currentTarget);
         // entries null marks the turn's reply as not come yet; tickBattle waits on it.
         battle.entries = null;
         // Phase 0 while the turn plays, so a second fire is ignored until nextTurn sets 22.
         battlePhase = 0;
         battleScene.inBattle = false;
         Game.sendRequest(Game.buildBattleUrl(battle, chosen));
      }
   }

   /**
    * The battle's frame: the scene plays the turn's action groups (the r=30 reply, decodeHeader);
    * once they are played, the shown HP is synced (resetTurn), and then either a side has no
    * fighter standing, or the 30 turns the scene counts are up, and the result is asked (r=36,
    * battlePhase 10), or the next turn begins.
    */
   private void tickBattle() {
      battleScene.playTurn();
      // The turn ends only once its reply has come (entries set), every group has been taken off
      // (empty) and the scene is idle.
      if(battlePhase != 0 || battle.entries == null || !battle.entries.isEmpty() || !battleScene.isIdle()) {
         return;
      }
      battleScene.resetTurn();
      // Turn 30 is the last: after it the result is asked even with both sides standing.
      if(sideDown((byte)1) || sideDown((byte)2) || battle.turnCount >= 30) {
         battlePhase = 10;
         Game.sendRequest(Game.buildBattleResultUrl(battle));
      } else {
         ++battle.turnCount;
         nextTurn();
      }
   }

   /** True when no fighter of the side (1 left, 2 right) has health left. */
   private static boolean sideDown(byte side) {
      for(int i = 0; i < 20; ++i) {
         // Health is read from the scene's pets (BattleScene.getPet), after resetTurn has synced
         // them.
         Hero pet = BattleScene.getPet(i);
         if(pet != null && Battle.sideOf(pet) == side && pet.currentHealth > 0) {
            return false;
         }
      }
      return true;
   }

   /**
    * The result's reply (r=36, Game.applyUpdate: rewards applied, a summary or the server's text)
    * ends the battle: the scene goes, the map is shown again, and the summary is shown.
    */
   private void endBattle(byte[] reply) {
      StringBuffer text = new StringBuffer();
      // The reply is applied before the scene goes, so its summary is ready to show over the map.
      Game.applyUpdate(reply, text);
      dropBattle();
      if(text.length() > 0) {
         showMessage(null, text.toString(), false);
      }
   }

   /** The scene goes and the map is shown again (a battle's end, or logging out in one). */
   private void dropBattle() {
      if(battleScene != null) {
         battleScene.clearPets();
      }
      battleScene = null;
      currentTarget = null;
      enemyGroup = null;
      // 10 = battle over, also after a logout during a battle.
      battlePhase = 10;
   }

   /**
    * The r=80 reply opens the panel the NPC offers. Both of its parsers read b r, i status, then the
    * byte Game.phase (read by no one else): 7 is a skill list (parseCollection into Game.entries,
    * shown as SkillBook kind 7, the hero's best entry per skill), anything else a shop
    * (parseShopItems into Game.shopItems, shown as ShopScreen kind 10).
    */
   private void openNpcPanel(byte[] reply) {
      // Any r=80 answer ends the wait set by resetScreen(80).
      pendingScreen = 0;
      Hero player = Game.localPlayer;
      // Byte 5 is Game.phase: it follows 1 byte of r and 4 bytes of status. A reply of 5 bytes or
      // fewer counts as a shop.
      if(reply.length > 5 && reply[5] == 7) {
         StringBuffer error = new StringBuffer();
         Game.parseCollection(reply, error);
         // Game.selectedIndex2 below 0 marks a refusal from parseCollection; its text is in error.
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
    * on the shop's grid buys the item under the cursor: r=76 with its index. The pet entries of a
    * ware ask for the pet instead (requestPet; the holder is the shop talked to, a reading).
    */
   private static void buy(ShopScreen shop) {
      if(requestPet(shop.getLabel(), Game.lastTargetId, shop.getTopItem())) {
         return;
      }
      // Bought only on shop kind 10, and only when the cursor's item is the grid's top item.
      if(shop.kind == 10 && shop.getActiveItem() != null && shop.getActiveItem() == shop.getTopItem()) {
         Game.sendRequest(Game.buildShopPurchaseUrl(shop.getTopIndex()));
      }
   }

   /**
    * The r=76 (a purchase) and r=108 (a refresh) replies: the shop's list again (Game.parseShopItems),
    * which the open shop shows in its own Vector (its grid holds it); a refusal is shown. A purchase
    * took gold and filled the bag: the player's record and bag follow (r=13, sections 0x2, 0x10).
    */
   private void showShopList(byte[] reply) {
      BaseScreen top = getActivePanel();
      if(Game.parseShopItems(reply) < 0) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      if(top instanceof ShopScreen) {
         // The new list is copied into the screen's own Vector and Game.shopItems then points at
         // it, so the grid and the game share one list.
         Vector items = ((ShopScreen)top).items;
         items.removeAllElements();
         for(int i = 0; i < Game.shopItems.size(); ++i) {
            items.addElement(Game.shopItems.elementAt(i));
         }
         Game.shopItems = items;
      }
      if(reply[0] == 76) {
         // 0x12 is sections 0x2 and 0x10: the player's record and bag.
         Game.sendRequest(Game.buildMapQuery(0x12, null, false));
      }
   }

   /**
    * An update's bag (section 0x10 makes a new ItemBag) goes into the bag the player had, which the
    * open screens' grids hold (ShopScreen, PetScreen, PetPanel2).
    */
   private static void keepBag(ItemBag bag) {
      Hero player = Game.localPlayer;
      // Nothing to do when there was no bag before, or the update kept the same object.
      if(bag != null && player != null && player.attributes != null && player.attributes != bag) {
         // The old object takes the new slots and goes back into the player, so grids that hold it
         // show the new contents.
         bag.slots = player.attributes.slots;
         player.attributes = bag;
      }
   }

   /**
    * SkillBook action 0 on its learn entries, Strings 47 (the next level, type 1) and "学习到最高级" (up
    * to the highest level the teacher lists, type 2): r=24 for the skill (bookid = its index).
    * Clock.inputLocked holds until the reply (tutorial 12 waits on it).
    */
   private static void learn(SkillBook book) {
      String label = book.getLabel();
      AttributeFormatter skill = book.getSelectedSkill();
      // Any other label gives type 0 and sends nothing.
      byte type = (byte)(Strings.text(47).equals(label) ? 1 : "学习到最高级".equals(label) ? 2 : 0);
      if(skill != null && type > 0) {
         // Locked until learnt runs, whatever the reply says.
         inputLocked = true;
         Game.sendRequest(Game.buildBookUrl(type, skill.index));
      }
   }

   /**
    * The r=24 reply: the teacher's list again (Game.parseCollection, as after r=80); the book's menu
    * closes, and the player's record and skills follow (r=13, sections 0x2, 0x20), after which the
    * book shows the list (dispatch). A refusal is shown.
    */
   private void learnt(byte[] reply) {
      StringBuffer error = new StringBuffer();
      inputLocked = false;
      Game.parseCollection(reply, error);
      if(Game.selectedIndex2 < 0) {
         showMessage(null, error.toString(), false);
      } else {
         if(getActivePanel() instanceof SkillBook) {
            ((SkillBook)getActivePanel()).popupMenu = null;
         }
         // 0x22 is sections 0x2 and 0x20: the player's record and skills.
         Game.sendRequest(Game.buildMapQuery(0x22, null, false));
      }
   }

   /** The entry of the last pet asked for (r=43): "宠物资料" (its card) or "宠物技能" (its skills). */
   private static String petView;

   /**
    * The pet entries, "宠物资料" and "宠物技能", of an item of the bag, the equipment, a shop or a mail:
    * r=43 (Game.buildPetUrl) with tid = the pet's holder and petid = the pet's id. True when the
    * entry was one of them.
    */
   private static boolean requestPet(String label, int holder, Equipment pet) {
      // A null pet answers false even for a pet label, so the caller may go on with its other
      // entries.
      if(pet == null || !"宠物资料".equals(label) && !"宠物技能".equals(label)) {
         return false;
      }
      // Remembered so showPet knows which view to open; a later request overwrites it.
      petView = label;
      Game.sendRequest(Game.buildPetUrl(holder, pet.id));
      return true;
   }

   /**
    * The r=43 reply (Game.parseEntity: the pet into Game.otherUnit, its skills into
    * Game.inventoryItems): its card, PetPanel kind 38 (the pet's sprite built as a unit's), or
    * its skills, SkillBook kind 39. A refusal is shown.
    */
   private void showPet(byte[] reply) {
      StringBuffer error = new StringBuffer();
      Hero pet = Game.parseEntity(reply, error) < 0 ? null : Game.otherUnit;
      if(pet == null) {
         showMessage(null, error.toString(), false);
      } else if("宠物技能".equals(petView)) {
         show(new SkillBook((byte)39, pet, Game.inventoryItems, getWidth(), getHeight()));
      } else {
         if(pet.sprite == null) {
            pet.refreshSprite();
         }
         show(new PetPanel((short)38, pet, getWidth(), getHeight()));
      }
   }

   /**
    * Action 0 of the bag (PetScreen) and the equipment (PetPanel2) with the entry chosen
    * (getLabel): the pet entries ask for the item's pet (requestPet); the bag's Strings 42 uses the
    * item, r=81 (Game.buildItemUrl) with its id. The code shows no request for the other entries
    * (README).
    */
   private static void onItemAction(BaseScreen caller) {
      String label = caller.getLabel();
      if(caller instanceof PetPanel2) {
         Hero hero = ((PetPanel2)caller).hero;
         requestPet(label, hero.typeId, hero.attributes.getItemSlot((short)((PetPanel2)caller).currentSlotId()));
      } else {
         Equipment item = ((PetScreen)caller).getSelectedPet();
         // The pet entries are tried first; Strings 42 then needs an item under the cursor.
         if(!requestPet(label, Game.localPlayer.typeId, item) && item != null && Strings.get(42).equals(label)) {
            Game.sendRequest(Game.buildItemUrl(new int[]{item.id}));
         }
      }
   }

   /**
    * The r=81 reply (Game.parseSlotResult): its text is shown; a use done (10) changed the player
    * and the bag, which follow (r=13, sections 0x2, 0x10).
    */
   private void itemUsed(byte[] reply) {
      StringBuffer text = new StringBuffer();
      // Only 10 asks for the record and bag again; the text is shown whatever the result.
      if(Game.parseSlotResult(reply, text) == 10) {
         Game.sendRequest(Game.buildMapQuery(0x12, null, false));
      }
      showMessage(null, text.toString(), false);
   }

   /**
    * PetPanel action 7 (its change list confirmed): the points moved on its number list go to the
    * server as stat changes in the d= queue of the next r=12, sent at once, one record per changed
    * stat as a script's stat change is sent (ScriptNode type 15): type = the stat, arg -1, value =
    * the unit, param = the change; the free points (stat 79) last. The panel has already applied them.
    */
   private static void spendPoints(PetPanel panel) {
      for(int i = 0; i < panel.addedValues.length; ++i) {
         // Unchanged rows send nothing; addedValues must have no more rows than POINT_STATS.
         if(panel.addedValues[i] != 0) {
            Effect.queue.addElement(Effect.create(POINT_STATS[i], (short)-1, panel.pet.typeId, panel.addedValues[i]));
         }
      }
      // The free points go last and always, even when zero: pointsSpent 12 with basePoints 10
      // sends 2.
      Effect.queue.addElement(Effect.create((byte)79, (short)-1, panel.pet.typeId, panel.pointsSpent - panel.basePoints));
      lastActionTime = 0L;
   }

   /**
    * The r=90 reply (Game.parseMapResponse): codes 1-10 are a region of the world map, its places
    * (Place.places), the bounds drawn as crosses (Place.bounds) and, with the flag byte, the map and
    * corner images; they open MapScreen kind 41, in place of an open one (whose close drops
    * Place.places, so it goes first). A code above 10 only fills a place's description, which no
    * screen shows; 0 and below are a refusal with its text.
    */
   private void openMap(byte[] reply) {
      Vector parts = new Vector();
      int code = Game.parseMapResponse(reply, parts);
      if(code > 0 && code <= 10) {
         if(getActivePanel() instanceof MapScreen) {
            // Removed first: its close empties Place.places, which would wipe the new places if
            // done after.
            remove(getActivePanel());
         }
         // A null place list becomes an empty one, so MapScreen never gets null.
         Place.places = parts.elementAt(0) == null ? new Vector() : (Vector)parts.elementAt(0);
         Place.bounds = (short[][])parts.elementAt(1);
         // parts holds 2 to 4 entries: places, bounds, then the optional map and corner images.
         byte[] picture = parts.size() > 2 ? (byte[])parts.elementAt(2) : null;
         show(new MapScreen(code, picture, parts.size() > 3 ? (byte[])parts.elementAt(3) : null));
      } else if(code <= 0) {
         showMessage(null, Strings.errorMessage, false);
      }
   }

   /**
    * The world map's actions. MapScreen: 15 (a region place, code 1-10, chosen) asks r=90 for that
    * region; 13 (Strings 844) asks r=91 op 13 for the place's list (MapMenuScreen); 14 (a place
    * confirmed with its cost) jumps there. MapMenuScreen: 16 asks r=91 op 16 for the entry's text,
    * 17 jumps to the entry. MapNpcMenu (the task list): 11 jumps back to the mission's NPC, 12 to its
    * target. r=91 (Game.buildAidUrl) carries aid = the place, entry or mission and op = the action,
    * as an NPC row's action goes as r=22's op (handleAction).
    */
   private static void onMapAction(BaseScreen caller, int action) {
      int aid;
      if(caller instanceof MapScreen) {
         Place place = ((MapScreen)caller).getSelectedPlace();
         if(place == null) {
            return;
         } else if(action == 15) {
            Game.sendRequest(Game.buildMapUrl(place.code));
            return;
         }
         aid = place.code;
      } else if(caller instanceof MapMenuScreen) {
         ItemData2 item = ((MapMenuScreen)caller).getSelectedItem();
         if(item == null) {
            return;
         }
         aid = item.typeId;
      } else {
         aid = MapNpcMenu.npcIds[((MapNpcMenu)caller).getSelectedRow()];
      }
      // A jump holds Clock.inputLocked until the world is entered again (tutorial 13 step 10 waits).
      inputLocked = action != 13 && action != 16;
      Game.sendRequest(Game.buildAidUrl(aid, (byte)action));
   }

   /**
    * MapNpcMenu action 0 (the task list, alone or as the marriage hub's tab 4): its abandon entry
    * (Strings 31, confirmed by prompt 404) drops the mission under the cursor from the list and its
    * state (Item2.clearMissionState), and the list alone is built again without it; the popup
    * closes. The code shows no request that tells the server, nor any for the other entries.
    */
   private void onTaskAction(MapNpcMenu tasks) {
      if(Strings.get(31).equals(tasks.getLabel())) {
         Item2.clearMissionState(Game.localPlayer, MapNpcMenu.npcIds[tasks.getSelectedRow()]);
         // Rebuilt only when the task list is itself on top; as a hub tab it stays as it is.
         if(tasks == getActivePanel()) {
            remove(tasks);
            show(new MapNpcMenu(getWidth(), getHeight()));
         }
      }
      // The popup closes whatever the entry.
      tasks.popupMenu = null;
   }

   /**
    * The r=91 reply (Game.parseResponse): code 0 is a place's list (op 13), in Game.placeEntries
    * for MapMenuScreen kind 43; code 3 the text of one entry (op 16), which MapMenuScreen.showMenu
    * shows under its menu with the jump row; other codes are a jump done (1: the map and its
    * title): the screens close and the world is entered again (r=65, Game.buildKeepAliveUrl, as
    * after the login), which brings the new map with the player's place on it.
    */
   private void onAidReply(byte[] reply) {
      Vector items = new Vector();
      int code = Game.parseResponse(reply, items);
      BaseScreen top = getActivePanel();
      if(code < 0) {
         // A refused jump unlocks input at once; a jump done stays locked until the r=65 reply
         // (dispatch).
         inputLocked = false;
         showMessage(null, Strings.errorMessage, false);
      } else if(code == 0) {
         Game.placeEntries = items;
         show(new MapMenuScreen());
      } else if(code == 3) {
         ItemData2 item = top instanceof MapMenuScreen ? ((MapMenuScreen)top).getSelectedItem() : null;
         // The text is taken only if the entry it answers is still the one selected.
         if(item != null && item.typeId == ((ItemData2)items.elementAt(0)).typeId) {
            item.entryText = ((ItemData2)items.elementAt(0)).entryText;
            ((MapMenuScreen)top).showMenu();
         }
      } else {
         clearScreens();
         Game.sendRequest(Game.buildKeepAliveUrl());
      }
   }

   /** The plots of the last r=118 reply, in the server's order (a plot's index is its tpos). */
   private static Vector farmPlots = new Vector();

   /**
    * The r=118 reply (Game.parseFarm): the farm's plots in a list, each with its state
    * (FarmPlot.getStatusText). A hire or a harvest answers with the plots again: the worker screen
    * and the old list make way for the new one; after a harvest (mode 2) the player's record and
    * bag follow (r=13, sections 0x2, 0x10). A refusal is shown.
    */
   private void openFarm(byte[] reply) {
      Vector plots = new Vector();
      if(Game.parseFarm(reply, plots) < 0) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      // Tested before the screens go: a mode-2 screen means a harvest, which changed the record
      // and bag.
      if(getActivePanel() instanceof WorkerScreen && ((WorkerScreen)getActivePanel()).mode == 2) {
         Game.sendRequest(Game.buildMapQuery(0x12, null, false));
      }
      // Walks down from the top, so removals do not shift the entries still to visit.
      for(int i = screens.size() - 1; i >= 0; --i) {
         BaseScreen screen = (BaseScreen)screens.elementAt(i);
         // The old farm list is known by its user data being the current farmPlots, so this must
         // run before farmPlots is replaced.
         if(screen instanceof WorkerScreen || screen instanceof ChoiceList && ((ChoiceList)screen).getUserData() == farmPlots) {
            remove(screen);
         }
      }
      farmPlots = plots;
      String[] names = new String[plots.size()];
      String[] states = new String[plots.size()];
      for(int i = 0; i < names.length; ++i) {
         FarmPlot plot = (FarmPlot)plots.elementAt(i);
         // Row label: the plot's type name, its baseValue and the unit text Strings 242.
         names[i] = FarmPlot.typeNameOf(plot.type) + " " + plot.baseValue + Strings.get(242);
         states[i] = names[i] + "\n" + plot.getStatusText();
      }
      show(createMenu((short)151, states, names, false, plots, false));
   }

   /**
    * A plot chosen in the farm list opens WorkerScreen kind 151 for it: a free plot (state 0) in
    * mode 1, where the worker's level and tools are chosen; a worked one in mode 2, its worker's
    * points and the time until the crop is ripe.
    */
   private void openWorker(FarmPlot plot) {
      WorkerScreen screen = new WorkerScreen();
      screen.setWorker(plot, plot.state == 0 ? (byte)1 : (byte)2);
      show(screen);
   }

   /**
    * WorkerScreen action 0 (its left soft key): mode 1 hires the chosen worker, r=118 type 9 (sort =
    * the worker's level, tpos = the plot); mode 2 harvests a ripe plot, r=118 type 6 (tpos = the plot).
    */
   private static void workPlot(WorkerScreen screen) {
      // The plot's index in the latest list is its tpos; -1 when the plot is not in that list.
      int index = farmPlots.indexOf(screen.worker);
      if(screen.mode == 1) {
         Game.sendRequest(Game.buildActionUrl((byte)9, screen.worker.level, index, -1));
      } else if(screen.mode == 2 && now() >= screen.worker.endTime) {
         Game.sendRequest(Game.buildActionUrl((byte)6, index, -1, -1));
      }
   }

   /**
    * The r=105 reply (Game.decodeRecord, section 2: Track.children are the slots, b slot, b course,
    * b level, i seconds left) in TrainingSlotPanel's 4-slot state (createIdle). An answer to a slot
    * action replaces the open panel, on the same row; when that row's slot was taken (type 2), the
    * player's record and bag follow (r=13, sections 0x2, 0x10). A refusal is shown.
    */
   private void openTraining(byte[] reply) {
      Track ground = new Track();
      if(Game.decodeRecord(reply, ground) < 0) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      int row = 0;
      if(TrainingSlotPanel.current != null) {
         // The row is read before the old panel goes, so the new panel opens on it.
         row = ((BracketBoard)TrainingSlotPanel.current.getActivePanel()).selectedIndex;
         // Read before setSlot below, so this is the slot's state before the reply: occupied means
         // it was just taken out.
         if(TrainingSlotPanel.isSlotActive(row)) {
            Game.sendRequest(Game.buildMapQuery(0x12, null, false));
         }
         remove(TrainingSlotPanel.current);
      }
      TrainingSlotPanel panel = TrainingSlotPanel.createIdle();
      for(int i = 0; ground.children != null && i < ground.children.size(); ++i) {
         int[] slot = (int[])ground.children.elementAt(i);
         // Each slot is {slot, course, level, seconds left}.
         TrainingSlotPanel.setSlot((byte)slot[0], (byte)slot[1], (byte)slot[2], slot[3]);
      }
      panel.refreshPanels();
      ((BracketBoard)panel.getActivePanel()).selectedIndex = row;
      show(panel);
   }

   /**
    * TrainingSlotPanel action 0 (fire or the left soft key) on the slot under the cursor: r=105 with
    * pos = the slot and tid = the trainer talked to; type 1 puts the player's character into an
    * empty slot, type 2 takes it out of an occupied one.
    */
   private static void useSlot(TrainingSlotPanel panel) {
      int pos = ((BracketBoard)panel.getActivePanel()).selectedIndex;
      // Type 2 when the slot is occupied, 1 when it is empty.
      Game.sendRequest(Game.buildPosUrl(TrainingSlotPanel.isSlotActive(pos) ? (byte)2 : (byte)1, Game.lastTargetId, pos));
   }

   /** The tournament chosen from the r=27 list: TournamentScreen's title for its r=89 reply. */
   private String tournamentName = "";

   /**
    * Key paths 1-3-1 and 1-3-2: the first page of a ranking, r=45 with the list type (the builder
    * keeps it in rankTier, for the other pages): 1 by level, 2 by gold (the stand-in's reading).
    */
   private static void requestRanking(byte type) {
      currentPage = 0;
      // Page 0 with 20 entries; the builder keeps the type in rankTier for later pages.
      Game.sendRequest(Game.buildSortedListUrl(0, (byte)0, (byte)20, 0, type));
   }

   /**
    * A ranking page (r=45) -> Game.parseEventList: the entries (Item: id = the rank, name, level)
    * into Game.clanMessages, the header {pages, percent, first rank} in the order InventoryScreen
    * takes them; shown as kind 25 + the entries' kind, every entry of the page (fromResults). The
    * page shown before goes first: its close cleanup drops Game.clanMessages.
    */
   private void showRanking(byte[] reply) {
      // Closed before parsing: its cleanup drops Game.clanMessages, which parseEventList then
      // fills.
      if(getActivePanel() instanceof InventoryScreen) {
         closeCurrent();
      }
      Vector header = new Vector();
      int kind = Game.parseEventList(reply, header);
      if(kind < 0 || header.isEmpty()) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      // The header is {pages, percent, first rank}.
      int[] values = (int[])header.elementAt(0);
      // Kind 25 + the entries' kind: entries of kind 1 give screen kind 26.
      show(new InventoryScreen((byte)(25 + kind), values[0], values[1], values[2], true));
   }

   /**
    * InventoryScreen action 0, by the menu entry chosen (getLabel, while its menu is still open):
    * detail (Strings 124) asks for the card of the entry under the cursor (r=83); next (97) and
    * previous (98) page, and anything else (868, which on kind 25 reloads from the first page) ask
    * for that page of the same list (rankTier) again.
    */
   private static void changePage(InventoryScreen screen) {
      String label = screen.getLabel();
      Item item = screen.getSelectedItem();
      if(Strings.get(124).equals(label)) {
         if(item != null) {
            Game.sendRequest(Game.buildCardUrl(item.kind, item.id));
         }
         return;
      }
      // Next and previous move one page; any other label goes back to page 0.
      currentPage = Strings.get(97).equals(label) ? currentPage + 1 : Strings.get(98).equals(label) ? currentPage - 1 : 0;
      Game.sendRequest(Game.buildSortedListUrl(0, (byte)currentPage, (byte)20, Strings.selectedCategory, rankTier));
   }

   /** A card (r=83) -> Game.parseEventDetail: the entry in full, shown by the list on top. */
   private void showCard(byte[] reply) {
      Vector card = new Vector();
      if(Game.parseEventDetail(reply, card) < 0 || card.isEmpty()) {
         showMessage(null, Strings.errorMessage, false);
      } else if(getActivePanel() instanceof InventoryScreen) {
         ((InventoryScreen)getActivePanel()).showItem((Item)card.elementAt(0));
      }
   }

   /**
    * Key path 1-3-3, the tournaments (r=27 type 0) -> Game.parseStringTable(reply, v): {names, ids},
    * shown as a ChoiceList of kind 27 (the request's code); its choice goes to openTournament.
    */
   private void showTournaments(byte[] reply) {
      Vector table = new Vector();
      if(Game.parseStringTable(reply, table) < 0 || table.isEmpty()) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      ChoiceList list = new ChoiceList((short)27, (String[])table.elementAt(0));
      // The ids travel as user data, parallel to the names, for openTournament.
      list.setUserData(table.elementAt(1));
      show(list);
   }

   /** The tournament list's choice: r=89 for its id; its name titles the reply's screen. */
   private void openTournament(ChoiceList list) {
      tournamentName = list.getLabel();
      Game.sendRequest(Game.buildWarInfoUrl(((int[])list.getUserData())[list.getSelectedIndex()]));
   }

   /**
    * A tournament round (r=89) -> Game.parseOptionList: {round, match ids, first names, winners,
    * second names}, the Vector TournamentScreen (kind 199) takes.
    */
   private void showTournament(byte[] reply) {
      Vector round = new Vector();
      if(Game.parseOptionList(reply, round) < 0) {
         showMessage(null, Strings.errorMessage, false);
      } else {
         show(new TournamentScreen(round, tournamentName));
      }
   }

   /** What the marriage hub waits for from its r=13: 1 its data (open or refresh it), 2 a claim. */
   private int hubRequest = 0;
   /** The mode of the wedding list asked for with r=23: 1 applications, 0 ceremonies. */
   private int weddingMode = 0;

   /**
    * Key path 1-*-3, the marriage hub: its data first, r=13 with the account section (0x200000: the
    * spouse and summary rows of Game.currentAccount, the news text of tab 0 in infoText) and
    * the login rewards (0x20000000: Game.dayRewards, today = Game.counter); the reply opens the hub.
    */
   private void requestHub() {
      // Set before sending, so dispatch routes the r=13 reply to openHub.
      hubRequest = 1;
      // 0x200000 | 0x20000000 = 0x20200000: the account and reward sections in one request.
      Game.sendRequest(Game.buildMapQuery(0x200000 | 0x20000000, null, false));
   }

   /** MarriagePanel over the screen (its constructor reads the account), or the open one's grid rebuilt. */
   private void openHub() {
      MarriagePanel hub = null;
      // The last hub in the stack wins; only it is rebuilt.
      for(int i = 0; i < screens.size(); ++i) {
         if(screens.elementAt(i) instanceof MarriagePanel) {
            hub = (MarriagePanel)screens.elementAt(i);
         }
      }
      if(hub != null) {
         hub.buildLoginRewards();
      } else if(Game.currentAccount != null) {
         show(new MarriagePanel(0, 0, getWidth(), getHeight(), infoText));
      }
   }

   /**
    * MarriagePanel action 0 (fire on tabs 1-4). Tab 1, the login rewards: today's reward (the row
    * buildLoginRewards hands to setPending: the day and its state, 0 claimed, 1 not yet, 2 to come)
    * is claimed while in state 1: savedIndex = that day, then r=13 with the reward section alone,
    * whose &day= names the day. Tab 2, the summary rows: the wedding rows ask for a wedding list,
    * r=23 with type = the mode: rows 2 and 3 (invitations, blessings) the ceremonies (mode 0), row 1
    * (the spouse), once married, the applications (mode 1). (Readings: the code ties no request to
    * claimLoginReward or to the wedding lists.) Row 4 (the latest news) turns to tab 0, the news;
    * row 5 (unread mail) opens the system mail (r=20, as key path 1-*-0). Tab 3, with a war notice,
    * the war rows: the wars (r=27, as key path 1-3-3). Row 0 (friends online) and tab 3's country
    * row have no request (README).
    */
   private void onHubAction(MarriagePanel hub) {
      int row = hub.getSelected(2);
      // Only a reward in state 1 is claimed; claimed (0) and coming (2) ones send nothing.
      if(hub.tab == 1 && MarriagePanel.pendingCode == 1) {
         MarriagePanel.savedIndex = MarriagePanel.pendingAction;
         // 2 sends the r=13 answer to onRewardClaimed instead of the update reader.
         hubRequest = 2;
         Game.sendRequest(Game.buildMapQuery(0x20000000, null, false));
      } else if(hub.tab == 2 && (row == 2 || row == 3 || row == 1 && !hub.hasNoMarriage)) {
         weddingMode = row == 1 ? 1 : 0;
         // From entry 0, 10 entries, stype 0: the list only, no booking.
         Game.sendRequest(Game.buildListUrl((byte)weddingMode, 0, 10, (byte)0, (byte)0));
      } else if(hub.tab == 2 && row == 4) {
         hub.setTab(0);
      } else if(hub.tab == 2 && row == 5) {
         openPath(6);
      } else if(hub.tab == 3 && !"".equals(Game.currentAccount.noticeText)) {
         openPath(12);
      }
   }

   /**
    * The claim's answer, read by claimLoginReward (b 13, s status, s count: 10 puts the day's reward
    * into the bag and stats, shows its message and raises Game.crossHair); the hub's data is then
    * asked again, so that its grid shows the day claimed.
    */
   private void onRewardClaimed(byte[] reply) {
      Game.claimLoginReward(reply);
      // Cleared here, so each raise refreshes the hub once.
      if(Game.crossHair) {
         Game.crossHair = false;
         requestHub();
      }
   }

   /** The r=23 reply: WeddingListScreen kind 212 of the mode asked for (in place of one shown), or the refusal. */
   private void openWeddings(byte[] reply) {
      Vector entries = new Vector();
      if(Game.parseItemList2(reply, entries) < 0) {
         showMessage(null, Strings.errorMessage, false);
      } else {
         // A shown list is replaced, so a booking's answer does not stack a second one.
         if(getActivePanel() instanceof WeddingListScreen) {
            closeCurrent();
         }
         show(new WeddingListScreen(entries, weddingMode));
      }
   }

   /**
    * The r=25 reply (a reading: the code ties no request to it): the detail list, read by
    * parseItemDetails into Game.chatLines (TimeRecord) and Game.detailChecksum (the own record), for
    * ItemListPanel kind 127, which the build leaves out for now (notes/job-marriage-lists.md); or the
    * refusal.
    */
   private void openDetails(byte[] reply) {
      if(Game.parseItemDetails(reply) < 0) {
         showMessage(null, Strings.errorMessage, false);
      } else {
         show(new ItemListPanel());
      }
   }

   /**
    * WeddingListScreen action 0: the question of the chosen row (describeEntry), yes or no; yes
    * (onConfirmed) books the hall or attends the wedding: r=23 of the list's mode with stype 1 and
    * the row's number as the value (a reading of buildListUrl's stype and value), answered by the
    * list again.
    */
   private void onWeddingChosen(WeddingListScreen list) {
      WeddingEntry entry = list.getSelectedEntry();
      if(entry != null) {
         confirm(212, list.describeEntry(entry), entry);
      }
   }

   /**
    * Key path 1-#-0: the option table of the login reply (Strings.subOptions) as SelectList kind 23,
    * one check-box group per SubOption.extra, in the order met, holding its options; every group
    * may open. (A reading: the code fills no SelectList.)
    */
   private void openOptions() {
      Vector groups = new Vector();
      for(int i = 0; i < Strings.subOptions.length; ++i) {
         // Vector.contains compares with equals, so the groups are distinct texts in the order
         // first met.
         if(!groups.contains(Strings.subOptions[i].extra)) {
            groups.addElement(Strings.subOptions[i].extra);
         }
      }
      String[] names = new String[groups.size()];
      groups.copyInto(names);
      SelectList list = new SelectList(0, 0, getWidth(), getHeight(), names, null, null);
      for(int i = 0; i < names.length; ++i) {
         Vector group = new Vector();
         for(int j = 0; j < Strings.subOptions.length; ++j) {
            if(names[i].equals(Strings.subOptions[j].extra)) {
               group.addElement(Strings.subOptions[j]);
            }
         }
         SubOption[] options = new SubOption[group.size()];
         group.copyInto(options);
         list.setChildren(names[i], options);
         list.setAllowed(i, true);
      }
      show(list);
   }

   /** SelectList action 0 (an option row chosen): the option of that code, its name and text shown. */
   private void onOptionChosen(SelectList list) {
      int code = list.getSelectedValue();
      for(int i = 0; i < Strings.subOptions.length; ++i) {
         // The first option with that code is shown.
         if(Strings.subOptions[i].code == code) {
            showMessage(Strings.subOptions[i].name, Strings.subOptions[i].description, false);
            return;
         }
      }
   }

   /** The type of the last r=122 sent (Game.buildDayUrl 10, Game.buildMercenaryUrl 11-15): its reply's parser and screen. */
   private int mercenaryRequest;
   /** The type of the last r=44 sent (3 = fuse). */
   private int fusionRequest;
   /** The rent-out form whose rent (action 5) or self-introduction (3) a native text entry is filling. */
   private RentScreen rentForm;
   private int rentRow;
   private javax.microedition.lcdui.TextBox rentBox;

   /**
    * Action 122 (an NPC's hire row) and HireScreen's page entries: r=122 type 10 (Game.buildDayUrl)
    * for that page of 20 (currentPage); the reply opens HireScreen 194, hiring (rentalMode 0).
    */
   private void requestHireList(int page) {
      currentPage = page;
      rentalMode = 0;
      // Offset is page times 20: page 2 asks from entry 40.
      sendMercenary(10, Game.buildDayUrl(page * 20, page));
   }

   private void sendMercenary(int type, String url) {
      // Kept so openMercenaries can tell which parser and screen the reply needs.
      mercenaryRequest = type;
      Game.sendRequest(url);
   }

   /**
    * Key path 1-7-2 (mode 0) and action 192 (an NPC's rent-out row, mode 4): r=122 type 12, the
    * hired mercenaries, shown in HiredTroopList 190, or in rentalMode 4 in RentScreen 192.
    */
   private void requestTroops(int mode) {
      rentalMode = mode;
      sendMercenary(12, Game.buildMercenaryUrl(12, 0));
   }

   /**
    * The r=122 reply. To type 13 the rent-out terms (Game.parseBattleInfo: the Vector
    * RentScreen.setData takes) for the open RentScreen; to the others a list of mercenaries
    * (Game.parseUserList: Hero records), shown in place of the mercenary screen on top: the pool
    * (10, 11) in HireScreen, the hired ones (12, 14, 15) in HiredTroopList or, in rentalMode 4,
    * RentScreen. A refusal is shown. A hire is paid: the player record (r=13, section 2) follows.
    */
   private void openMercenaries(byte[] reply) {
      Vector list = new Vector();
      BaseScreen top = getActivePanel();
      // Type 13 has its own layout; it feeds the open RentScreen and opens nothing.
      if(mercenaryRequest == 13) {
         if(Game.parseBattleInfo(reply, list) < 0) {
            showMessage(null, Strings.errorMessage, false);
         } else if(top instanceof RentScreen) {
            ((RentScreen)top).setData(list);
         }
         return;
      }
      if(Game.parseUserList(reply, list) < 0) {
         showMessage(null, Strings.errorMessage, false);
         return;
      }
      // The mercenary screen on top is replaced, not stacked.
      if(top instanceof HireScreen || top instanceof HiredTroopList || top instanceof RentScreen) {
         remove(top);
      }
      if(mercenaryRequest == 10 || mercenaryRequest == 11) {
         show(new HireScreen(list));
      } else if(mercenaryRequest == 12 && rentalMode == 4) {
         // With nobody to rent out the form shows its own message and builds no menu.
         RentScreen rent = new RentScreen(list);
         // A RentScreen without a menu has nobody to rent out and is not shown.
         if(rent.menu != null) {
            show(rent);
         }
      } else {
         show(new HiredTroopList(list));
      }
      if(mercenaryRequest == 11) {
         // Section 2: the player's record, after a hire is paid.
         Game.sendRequest(Game.buildMapQuery(2, null, false));
      }
   }

   /**
    * HireScreen action 0, by the popup entry (getLabel): Strings 98 / 97 the page before / after,
    * "查看自我介绍" the record's self-introduction (heroName), Strings 54 + "雇佣" asks
    * buildConfirmText's question before the hire (r=122 type 11), Strings 146 shows the record
    * (showMercenary).
    */
   private void onHireAction(HireScreen screen) {
      String label = screen.getLabel();
      Hero hero = screen.getSelectedMercenary();
      if(Strings.get(98).equals(label)) {
         requestHireList(currentPage - 1);
      } else if(Strings.get(97).equals(label)) {
         requestHireList(currentPage + 1);
      } else if(hero != null && "查看自我介绍".equals(label)) {
         showMessage(hero.title, hero.heroName, false);
      } else if(hero != null && (Strings.get(54) + "雇佣").equals(label)) {
         confirm(194, screen.buildConfirmText(), hero);
      } else if(hero != null && Strings.get(146).equals(label)) {
         showMercenary(hero);
      }
   }

   /**
    * Strings 146 of HireScreen and HiredTroopList: the mercenary in PetPanel kind 191, the mercenary
    * view (its option tab adds the active and auto skill). PetPanel builds its view only for a unit
    * with a sprite: a record of a list gets its sprite as a unit on the map does.
    */
   private void showMercenary(Hero hero) {
      if(hero.sprite == null) {
         hero.refreshSprite();
      }
      show(new PetPanel((short)191, hero, getWidth(), getHeight()));
   }

   /** A yes/no question: a ChoiceList of the asking screen's kind, rows Strings 54 and 55; row 0 goes to onConfirmed. */
   private void confirm(int kind, String text, Object data) {
      show(createMenu((short)kind, new String[]{text}, new String[]{Strings.get(54), Strings.get(55)}, false, data, false));
   }

   private void onConfirmed(ChoiceList question) {
      // The question goes before its answer is acted on, so a new screen lands on the one that
      // asked.
      remove(question);
      Object data = question.getUserData();
      // Any row but 0 (Strings 55) is no.
      if(question.getSelectedIndex() != 0) {
         return;
      }
      if(question.kind == 194) {
         sendMercenary(11, Game.buildMercenaryUrl(11, ((Hero)data).typeId));
      } else if(question.kind == 212) {
         Game.sendRequest(Game.buildListUrl((byte)weddingMode, 0, 10, (byte)1, (byte)((WeddingEntry)data).count));
      } else if(question.kind == 64) {
         Game.sendRequest(Game.buildLoginUrl(((Unit)data).typeId, Game.cachedCredentials));
      } else {
         RentScreen rent = (RentScreen)data;
         // The chosen unit's rent and that unit's index are appended to the type-14 request.
         sendMercenary(14, Game.buildMercenaryUrl(14, rent.getRole().typeId) + "&price=" + rent.rents[rent.priceIndex]
               + "&unit=" + rent.priceIndex);
      }
   }

   /**
    * RentScreen: 28 (a mercenary chosen) asks its terms (r=122 type 13); 3 and 5 type the
    * self-introduction and the rent in a native text entry (hintLabel, hintValue); 0 and 8 ask
    * getInfoText's question before renting it out (r=122 type 14: rent and its unit).
    */
   private void onRentAction(RentScreen rent, int action) {
      if(action == 28) {
         sendMercenary(13, Game.buildMercenaryUrl(13, rent.getRole().typeId));
      } else if(action == 3 || action == 5) {
         rentForm = rent;
         rentRow = action;
         // The rent takes up to 9 digits, so 999999999 still fits an int for parseInt.
         rentBox = openTextEntry(rent.hintLabel, rent.hintValue, action == 5 ? 9 : 40, action == 5 ? TextField.NUMERIC : TextField.ANY);
      } else if((action == 0 || action == 8) && rent.getRole() != null) {
         confirm(192, rent.getInfoText(), rent);
      }
   }

   /** OK on the rent-out form's text entry: the rent (a number, else unchanged) or the introduction. */
   private void setRentField(String text) {
      if(rentRow == 3) {
         rentForm.selfIntro = text;
      } else {
         try {
            // A non-number keeps the previous rent.
            rentForm.rents[rentForm.priceIndex] = Integer.parseInt(text);
         } catch(NumberFormatException e) {
         }
      }
      // Rebuilt either way, so the form shows the current value.
      rentForm.buildMenu();
      rentForm = null;
      MainMidlet.display.setCurrent(this);
   }

   /**
    * HiredTroopList action 0: "取消雇佣" dismisses the mercenary under the cursor (r=122 type 15);
    * Strings 146 shows it (showMercenary).
    */
   private void onTroopAction(HiredTroopList troops) {
      Hero soldier = troops.getSelectedSoldier();
      if(soldier != null && "取消雇佣".equals(troops.getLabel())) {
         sendMercenary(15, Game.buildMercenaryUrl(15, soldier.typeId));
      } else if(soldier != null && Strings.get(146).equals(troops.getLabel())) {
         showMercenary(soldier);
      }
   }

   /**
    * FusionPanel: 24 (a pet chosen) shows that pet (r=44 type 1 for the main pet, row 0; 2 for the
    * second one), with the bonuses once both are chosen; 0 fuses them (type 3). Pets are bag slots.
    */
   private void onFusionAction(FusionPanel panel, int action) {
      // Action 0 fuses (3); otherwise row 0 picks the main pet (1), any other row the second (2).
      fusionRequest = action == 0 ? 3 : panel.getSelectedRow() == 0 ? 1 : 2;
      Game.sendRequest(Game.buildPetFightUrl(panel.firstPick, panel.secondPick, fusionRequest));
   }

   /**
    * The r=44 reply (Game.parseStatBlock: showResult's twelve values) for the open FusionPanel; a
    * refusal is shown. A fusion used up a pet: the bag follows (r=13, section 0x10).
    */
   private void showFusion(byte[] reply) {
      Vector result = new Vector();
      BaseScreen top = getActivePanel();
      if(Game.parseStatBlock(reply, result) < 0) {
         showMessage(null, Strings.errorMessage, false);
      } else if(result.size() > 0 && top instanceof FusionPanel) {
         ((FusionPanel)top).showResult((int[])result.elementAt(0));
         // Only a fusion changes the bag: section 0x10 follows.
         if(fusionRequest == 3) {
            Game.sendRequest(Game.buildMapQuery(0x10, null, false));
         }
      }
   }

   public void onPanelClosed(BaseScreen caller) {
      remove(caller);
   }

   /**
    * Back (1) closes the screen, and so does any action of a text box, which has nothing else to
    * report. The login forms are handled by onAccountAction.
    */
   public void onPanelAction(BaseScreen caller, int action) {
      // First match wins, so order matters: the login forms and the character list (kind 54) take
      // every action, 1 included, before the general Back at the end.
      if(caller instanceof AccountPanel) {
         onAccountAction((AccountPanel)caller, action);
      } else if(caller instanceof ChoiceList && caller.kind == 54) {
         onCharacterAction((ChoiceList)caller, action);
      } else if(action == 0 && caller instanceof ShopScreen) {
         buy((ShopScreen)caller);
      } else if(action == 0 && caller instanceof InventoryScreen) {
         changePage((InventoryScreen)caller);
      } else if(action == 0 && caller instanceof ChoiceList && caller.kind == 27) {
         openTournament((ChoiceList)caller);
      } else if(action == 0 && caller instanceof TournamentScreen) {
         // Fire on a pairing: r=48 for its match, whose id getCurrentScore gives (the r=89 reply's).
         Game.sendRequest(Game.buildMatchUrl(((TournamentScreen)caller).getCurrentScore()));
      } else if(action == 0 && caller instanceof ChoiceList && ((ChoiceList)caller).getUserData() == farmPlots) {
         openWorker((FarmPlot)farmPlots.elementAt(((ChoiceList)caller).getSelectedIndex()));
      } else if(action == 0 && caller instanceof WorkerScreen) {
         workPlot((WorkerScreen)caller);
      } else if(action == 0 && caller instanceof TrainingSlotPanel) {
         useSlot((TrainingSlotPanel)caller);
      } else if(action == 0 && caller instanceof HireScreen) {
         onHireAction((HireScreen)caller);
      } else if(action == 0 && caller instanceof HiredTroopList) {
         onTroopAction((HiredTroopList)caller);
      } else if(action != 1 && caller instanceof RentScreen) {
         onRentAction((RentScreen)caller, action);
      } else if(action == 0 && caller instanceof ChoiceList && (caller.kind == 194 || caller.kind == 192 || caller.kind == 212 || caller.kind == 64)) {
         onConfirmed((ChoiceList)caller);
      } else if((action == 0 || action == 24) && caller instanceof FusionPanel) {
         onFusionAction((FusionPanel)caller, action);
      } else if(action == 0 && caller instanceof SkillBook) {
         learn((SkillBook)caller);
      } else if(action == 0 && (caller instanceof PetScreen || caller instanceof PetPanel2)) {
         onItemAction(caller);
      } else if(action == 7 && caller instanceof PetPanel) {
         spendPoints((PetPanel)caller);
      } else if(action == 0 && caller instanceof ChoiceList && caller.kind == 236) {
         // The tutorial offer (Game.tutorialFlow): its rows close it, Strings 87 starts the tutorial.
         Game.handleMenuCommand((ChoiceList)caller, action);
      } else if(action == 0 && caller instanceof MapNpcMenu) {
         onTaskAction((MapNpcMenu)caller);
      } else if(action > 10 && (caller instanceof MapScreen || caller instanceof MapMenuScreen || caller instanceof MapNpcMenu)) {
         onMapAction(caller, action);
      } else if(action == 0 && caller instanceof MailFolderView) {
         openMailFolder((MailFolderView)caller);
      } else if(action == 0 && caller instanceof MailView) {
         onMailListAction((MailView)caller);
      } else if(action == 0 && caller instanceof MailAction) {
         onMailAction((MailAction)caller);
      } else if(action == 0 && caller instanceof ChoiceList && caller.kind == 102) {
         // MailAction's box of the gold or silver the mail's costs lack: either row closes it.
         remove(caller);
      } else if(action != 1 && caller instanceof MailComposeScreen) {
         onComposeAction((MailComposeScreen)caller, action);
      } else if(action == 0 && caller instanceof MarriagePanel) {
         onHubAction((MarriagePanel)caller);
      } else if(action == 0 && caller instanceof WeddingListScreen) {
         onWeddingChosen((WeddingListScreen)caller);
      } else if(action == 0 && caller instanceof SelectList) {
         onOptionChosen((SelectList)caller);
      } else if(action == 1 || caller instanceof TextBox) {
         remove(caller);
      }
   }

   /**
    * Kind 21 (login): rows 0 and 1 are typed in a native text entry, row 2 is the check box (the
    * login kept for the next start, saveLogin), row 3 logs in (r=60), row 4 opens the register
    * form, row 6 types a new password for the form's account (r=68). Kind 22 (register): row 0 is
    * typed, row 1 registers (r=66). Back on the register form returns to the login form.
    */
   private void onAccountAction(AccountPanel panel, int action) {
      if(action == 1) {
         // Back on the login form itself does nothing; only the register form closes.
         if(panel.kind == 22) {
            remove(panel);
         }
         return;
      }
      int row = panel.selectedIndex;
      // Row 0 types on both forms; rows 1 and 6 only on the login form.
      if(row == 0 || (row == 1 || row == 6) && panel.kind == 21) {
         openEntry(panel, row);
      } else if(panel.kind == 21 && row == 2) {
         // Only toggles the box; the choice is used at login (row 3).
         panel.useSavedLogin = !panel.useSavedLogin;
      } else if(panel.kind == 21 && row == 3) {
         // The form's fields go into the login: serverName to Game.loginName, accountName to
         // Game.cachedCredentials.
         Game.loginName = panel.serverName;
         Game.cachedCredentials = panel.accountName;
         Strings.savedLogin = panel.useSavedLogin;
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
      String value = row == 0 ? panel.serverName : row == 1 ? panel.accountName : "";
      // Row 0 types plain text, the others a password field, up to 32 characters; a null field
      // starts empty.
      entryBox = openTextEntry(null, value == null ? "" : value, 32, row == 0 ? TextField.ANY : TextField.PASSWORD);
   }

   /** OK on the native text entry: the text goes into the form's field, and the canvas returns. */
   public void commandAction(Command command, Displayable displayable) {
      // Each entry is matched by identity with the box it opened; the owner check keeps an entry
      // from acting once its form has been handled.
      if(displayable == entryBox && entryPanel != null) {
         if(entryRow == 0) {
            entryPanel.serverName = entryBox.getString();
         } else if(entryRow == 6) {
            // The new password of the form's account, the form's pair the old one: r=68 op 4, the
            // type whose answer (parseNoticeMessage) rewrites the password field.
            Game.loginName = entryPanel.serverName;
            Game.cachedCredentials = entryPanel.accountName;
            Game.sendRequest(Game.buildAccountUpdateUrl((byte)4, Game.playerId, Game.loginName, "", entryBox.getString(), ""));
         } else {
            entryPanel.accountName = entryBox.getString();
         }
         entryPanel = null;
         MainMidlet.display.setCurrent(this);
      } else if(displayable == nameBox) {
         // The new character's name goes with r=63; its look (mapTileIds) stays the default.
         announcement = nameBox.getString();
         // The canvas returns before r=63 goes out.
         MainMidlet.display.setCurrent(this);
         Game.sendRequest(Game.buildUserInfoUrl());
      } else if(displayable == chatBox) {
         sendChat(chatBox.getString());
      } else if(displayable == rentBox && rentForm != null) {
         setRentField(rentBox.getString());
      } else if(displayable == composeBox && composeScreen != null) {
         setComposeField(composeBox.getString());
      }
   }

   /** Takes the screen off the stack and runs its close cleanup (BaseScreen.refresh). */
   private void remove(BaseScreen screen) {
      if(screens.removeElement(screen)) {
         screen.refresh();
      }
   }

   protected void keyPressed(int raw) {
      // Runs on the event thread: only the mapped code is queued, and the loop handles it.
      keys.addElement(new Integer(mapKey(raw)));
   }

   /**
    * MicroEmulator reports the release of a '*' or '#' typed with Shift as the release of another
    * key, so it keeps that key held and reports its next press as a repeat: a press all the same.
    */
   protected void keyRepeated(int raw) {
      // Only '*' and '#' repeats count as presses; other held keys repeat nothing.
      if(raw == 42 || raw == 35) {
         keyPressed(raw);
      }
   }

   /**
    * A running tutorial sees the key first; what it passes on goes to the top screen. lastKey is
    * the key before this one while it is handled (ShopScreen tests a confirm on the previous press).
    */
   private void handleKey(int key) {
      // A running tutorial may take the key; otherwise it goes to the top screen, then the battle,
      // then the bare map.
      if(!(Game.isActive() && Game.handleKeyPress(key))) {
         BaseScreen top = getActivePanel();
         if(top != null) {
            top.onEvent(key, 0);
         } else if(battleScene != null) {
            battleKey(key);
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
      // '#' is the send key (65541) of the mail compose screen, the one screen that tests it.
      if(raw == 35 && getActivePanel() instanceof MailComposeScreen) {
         // Checked before the digit rule below, which would pass 35 unchanged.
         return 65541;
      }
      if(raw >= 48 && raw <= 57 || raw == 42 || raw == 35) {
         return raw;
      }
      switch(raw) {
      // Soft key codes differ between devices; all of these map to the left soft key.
      case -6: case -21: case 21: case -202:
         return 65536;
      // Likewise for the right soft key.
      case -7: case -22: case 22: case -203:
         return 65537;
      case -8:
         return 65540;
      }
      // The remaining codes go through the device's game actions, so the arrows become 2, 8, 4, 6
      // and fire becomes 5.
      switch(getGameAction(raw)) {
      case UP: return 50;
      case DOWN: return 56;
      case LEFT: return 52;
      case RIGHT: return 54;
      case FIRE: return 53;
      }
      // Unmapped codes pass through unchanged.
      return raw;
   }
}
