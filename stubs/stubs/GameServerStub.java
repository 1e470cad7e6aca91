package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * A stand-in for the game server, which can't be had here. It serves the game client on
 * 127.0.0.1 only, over the client's own transport (GET &lt;Clock.serverUrl&gt;cv=k&amp;es=..., see
 * Request), holds accounts and characters in memory and builds every reply from that state and from
 * what the client sent, field by field in the order the client's parser reads it.
 * Start: java -cp &lt;classes&gt; stubs.GameServerStub [port [billing port]] (default 8765); the client
 * then uses serverUrl http://127.0.0.1:&lt;port&gt;/game? . With a billing port the billing stand-in
 * runs in the same process and takes r=87's orders (billing-server http://127.0.0.1:&lt;billing
 * port&gt;/billing). From a test: new GameServerStub().start(port) ...
 * stop(). Layouts and open questions: /work/notes/stubserver.md.
 */
public final class GameServerStub extends LoopbackServer {
   public static final int DEFAULT_PORT = 8765;
   /** The path the notes name; any path is served alike. */
   public static final String PATH = "/game";

   // Status codes of refusals. -1, -5, -11 are the client's own parse-failure codes, -2 and -45 have
   // extra meaning in parseLoginResponse, -3 is sendRequest's null query: none of them is used.
   static final short UNKNOWN_ACCOUNT = -20;
   static final short WRONG_PASSWORD = -21;
   static final short MISSING_FIELD = -22;
   static final short ACCOUNT_TAKEN = -23;
   static final short NAME_TAKEN = -24;
   static final short NOT_HANDLED = -99;
   static final short NO_SUCH_ACTION = -25;

   // Sections of the world-state reply (Game.decodeUpdate) that this server can write.
   static final int S_PLAYER = 0x2, S_MISSION_BITS = 0x4, S_MISSIONS = 0x8, S_INVENTORY = 0x10, S_SKILLS = 0x20,
         S_PLAYER_LIST = 0x80, S_UNITS = 0x100, S_UNIT_TEXTS = 0x200, S_MESSAGES = 0x400,
         S_MAP = 0x800, S_NPCS = 0x2000, S_NPC_ITEMS = 0x4000, S_SKILL_TABLE = 0x8000, S_BLOCKS = 0x10000, S_TEMPLATES = 0x20000,
         S_MODELS = 0x40000, S_SOUNDS = 0x80000, S_TILE_IMAGES = 0x100000, S_NEWS = 0x200000,
         S_AREA = 0x2000000, S_SKIPPED = 0x4000000, S_DAY_REWARDS = 0x20000000;
   static final int SUPPORTED_SECTIONS = S_PLAYER | S_MISSION_BITS | S_MISSIONS | S_INVENTORY | S_SKILLS | S_PLAYER_LIST
         | S_UNITS | S_UNIT_TEXTS | S_MESSAGES | S_MAP | S_NPCS | S_NPC_ITEMS | S_SKILL_TABLE | S_BLOCKS | S_TEMPLATES | S_MODELS
         | S_SOUNDS | S_TILE_IMAGES | S_NEWS | S_AREA | S_SKIPPED | S_DAY_REWARDS;
   /**
    * Sent on entering the world whether asked or not: the player, the units with their texts, the
    * map and its NPCs.
    */
   static final int WORLD_ENTRY_SECTIONS = S_PLAYER | S_UNITS | S_UNIT_TEXTS | S_MAP | S_NPCS;

   /** The one map of this server: an open field of one ground tile. */
   static final int MAP_ID = 1010, MAP_WIDTH = 12, MAP_HEIGHT = 10, START_X = 5, START_Y = 4;
   static final short GROUND_IMAGE_ID = 1;

   /** An account, made by r=66. */
   static final class Account {
      private static int count;
      /** The user id: the accepted login's first text, sent back as uid=. */
      final String userId = Integer.toString(++count);
      final String name;
      String password;
      final String mobile;
      final List<GameCharacter> characters = new ArrayList<GameCharacter>();

      Account(String name, String password, String mobile) {
         this.name = name;
         this.password = password;
         this.mobile = mobile;
      }
   }

   /** A character of an account. */
   static final class GameCharacter {
      final int id;
      final String name;
      final Account account;
      /** The four look bytes of r=63 as sent (d=), kept; their bit layout in bitsA/bitsB is unknown. */
      final byte[] look;
      int bitsA, bitsB, packedStats;
      byte flags, level = START_LEVEL, mode;
      int mapId = MAP_ID, x = START_X, y = START_Y;
      int health = 100, mana = 20, maxMana = 20, gold = Integer.getInteger("stub.gold", 100), silver = 0, bronze = 0, ruby = 0;
      /** guard is what Game.readPlayer reads as guardPower: the client's stat 79, the free attribute points. */
      short stamina = 100, attack = 10, guard = 10;
      /** The six attributes in Game.readPlayer's order: the client's stats 4, 5, 8, 9, 7, 6. */
      final short[] skills = new short[6];
      boolean inWorld;
      /** The direction of the last step (the client's facing codes: 0 right, 1 left, 2 down, 3 up). */
      byte facing;
      /** The change count when it last entered the world or moved (see changes). */
      int changed;
      /** Chat and system lines for its next r=12, oldest first (at most INBOX_SIZE). */
      final List<ChatLine> inbox = new ArrayList<ChatLine>();

      GameCharacter(int id, String name, Account account, byte[] look) {
         this.id = id;
         this.name = name;
         this.account = account;
         this.look = look;
      }
   }

   /**
    * An NPC of a map (section 0x2000, Mission.readAll with flags 1): its greeting (the hint, shown
    * first by its script) and one function row (a reward row of the record: the client's script
    * turns it into a menu entry whose choice sends r=22 op=action, id=the NPC) with the text that
    * r=22 answers.
    */
   public static final class Npc {
      public final int id;
      public final String title;
      public final int mapId, x, y;
      /** The client's facing codes: 0 right, 1 left, 2 down, 3 up. */
      public final byte facing;
      public final String greeting;
      public final short action;
      public final String actionLabel;
      public String answer;
      /**
       * The script node its function row becomes: 40 a reward row (the action), 9 a row (ScriptNode
       * type 9: stat gains action, sent back with r=15), 31 a goal (type 31: a fight against the
       * foes of group action), 0 none. The missions whose end it holds (Quest.holder) are its quest
       * items.
       */
      public int node = 40;
      public byte stat;

      public Npc(int id, String title, int mapId, int x, int y, int facing, String greeting, int action,
            String actionLabel, String answer) {
         this.id = id;
         this.title = title;
         this.mapId = mapId;
         this.x = x;
         this.y = y;
         this.facing = (byte) facing;
         this.greeting = greeting;
         this.action = (short) action;
         this.actionLabel = actionLabel;
         this.answer = answer;
      }
   }

   /** The NPCs of the maps (ids below 10000, apart from the characters'); tests may add some. */
   public final List<Npc> npcs = Collections.synchronizedList(new ArrayList<Npc>());

   {
      npcs.add(new Npc(101, "Old Wen", MAP_ID, START_X + 2, START_Y, 1,
            "Welcome to the field, traveller.", 3, "Any news?", "The road to the east is open again."));
   }

   /**
    * The level of new characters: 1, or the system property stub.level. The client shows the
    * message overlay (chat) only from level 10 (MessageOverlay.drawAll).
    */
   static final byte START_LEVEL = Byte.parseByte(System.getProperty("stub.level", "1"));
   static final int INBOX_SIZE = 20;

   /**
    * A line of the message block (Game.readMessages): b kind (bit 1 picks the sender's colour),
    * i sender id, U sender, then the body (b length, UTF-8), whose first character is the channel
    * (Message.codeChar: 't' the map's channel, 'x' a system line).
    */
   static final class ChatLine {
      final byte kind;
      final int senderId;
      final String sender;
      final String body;

      ChatLine(int kind, int senderId, String sender, String body) {
         this.kind = (byte) kind;
         this.senderId = senderId;
         this.sender = sender;
         this.body = body;
      }
   }

   /** Every chat line received (msg= of r=12, or say), as "name: text", in order; for tests. */
   public final List<String> chatLog = Collections.synchronizedList(new ArrayList<String>());

   /** The r=22 NPC actions asked, as "op/id", in order; for tests. */
   public final List<String> npcActions = Collections.synchronizedList(new ArrayList<String>());

   private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
   private final Map<Integer, GameCharacter> characters = new HashMap<Integer, GameCharacter>();
   /** The server settings answered to r=124 (Game.parseConfig's keys); tests may change them. */
   public final Map<String, String> settings = new LinkedHashMap<String, String>();

   {
      settings.put("buy_queues", "false");
      settings.put("daily_reward", "true");
      settings.put("auto_equip", "false");
      settings.put("daily_mission", "true");
      settings.put("daily_mission_refresh_time", "0");
      settings.put("daily_mission_refresh_cost", "10");
      settings.put("auto_assigned_cp", "0");
      settings.put("arena_is_apply", "1");
      settings.put("arena_apply_arena_level", "30");
   }

   /** Session stamp (the login reply's cacheStamp, sent back as s=) to account; open for tests. */
   public final Map<Integer, Account> sessions = Collections.synchronizedMap(new HashMap<Integer, Account>());
   private int nextCharacterId = 10001;
   private int turn = 0;
   /**
    * Counts entries into the world and steps. An r=12 poll sends the units on the poller's map that
    * changed after the count it last saw (seen, by character id); r=65 sends them all.
    */
   private int changes = 0;
   private final Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
   /** The b= of every r=13, in order; for tests. */
   public final List<Integer> mapMasks = Collections.synchronizedList(new ArrayList<Integer>());
   private final long startTime = System.currentTimeMillis();
   private final Random random = new Random();
   private byte[] groundImage;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      GameServerStub stub = new GameServerStub();
      if (args.length > 1) {
         stub.billing = new BillingServerStub();
         stub.billing.start(Integer.parseInt(args[1]));
         System.out.println("Stand-in billing service on " + stub.billing.url());
      }
      stub.start(port);
      System.out.println("Stand-in game server on " + stub.url());
   }

   /** The value for Clock.serverUrl: the client appends "cv=..&es=..". */
   public String url() {
      return "http://127.0.0.1:" + port + PATH + "?";
   }

   /** Makes an account, as r=66 would; for tests. Returns false when the name is taken. */
   public synchronized boolean addAccount(String name, String password) {
      if (accounts.containsKey(name)) {
         return false;
      }
      accounts.put(name, new Account(name, password, ""));
      return true;
   }

   void serve(HttpExchange exchange) throws IOException {
      byte[] body;
      int status = 200;
      try {
         Request request = Request.fromHttpQuery(exchange.getRequestURI().getRawQuery());
         synchronized (this) {
            body = reply(request);
         }
         if (log) {
            System.out.println("[stub] " + request.describe() + " -> " + body.length + " bytes");
         }
      } catch (IllegalArgumentException e) {
         // Not a request of the client: a plain 400, which ResourceLoader turns into {0x90, 0x01}.
         status = 400;
         body = ("bad request: " + e.getMessage()).getBytes("UTF-8");
         if (log) {
            System.out.println("[stub] " + exchange.getRequestURI() + " -> 400 " + e.getMessage());
         }
      }
      // ResourceLoader.fetch fetches a reply of any other type a second time and then fails.
      exchange.getResponseHeaders().set("Content-Type", "audio/midi");
      exchange.sendResponseHeaders(status, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }

   /** One handler per request code; byte 0 of every reply is the request's r. */
   byte[] reply(Request q) throws IOException {
      switch (q.r) {
         case 12:
            return poll(q);
         case 33:
            return fightStart(q);
         case 30:
            return fightTurn(q);
         case 36:
            return fightResult(q);
         case 13:
            return mapUpdate(q);
         case 23:
            return weddingList(q);
         case 25:
            return detailList(q);
         case 18:
            return logout(q);
         case 57:
            return init(q);
         case 59:
            return serverList(q);
         case 22:
            return npcAction(q);
         case 15:
            return statusSync(q);
         case 76:
            return buyWare(q);
         case 24:
            return learn(q);
         case 81:
            return useItem(q);
         case 43:
            return petRecord(q);
         case 80:
            return npcShop(q);
         case 90:
            return worldMap(q);
         case 91:
            return aid(q);
         case 105:
            return training(q);
         case 118:
            return farm(q);
         case 60:
            return login(q);
         case 58:
            return characterQuery(q);
         case 63:
            return createCharacter(q);
         case 64:
            return deleteCharacter(q);
         case 68:
            return changePassword(q);
         case 65:
            return enterWorld(q);
         case 66:
            return register(q);
         case 124:
            return settings(q);
         case 20:
            return mailPage(q);
         case 21:
            return sendMail(q);
         case 87:
            return purchase(q);
         case 45:
            return rankingPage(q);
         case 83:
            return rankCard(q);
         case 27:
            return tournaments(q);
         case 89:
            return tournamentRound(q);
         case 48:
            // r=48 buildMatchUrl (pid, match): the client ties no reader to its reply; the match is noted.
            matchRequests.add(q.get("match"));
            return notHandled(q);
         case 122:
            return mercenaryRequest(q);
         case 44:
            return petFusion(q);
         default:
            return notHandled(q);
      }
   }

   // ---- replies -------------------------------------------------------------------------------

   /** r=57 buildInitQuery -> Game.parseHeader: b 57, s status, U primaryText, U (skipped), U secondaryText. */
   private byte[] init(Request q) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(57);
      out.writeShort(0);
      out.writeUTF("");
      out.writeUTF("");
      out.writeUTF("");
      return bytes.toByteArray();
   }

   /**
    * r=124 buildConfigQuery -> Game.parseConfig: b 124, s status, U the server settings as one JSON
    * object of string values, built from settings.
    */
   private byte[] settings(Request q) throws IOException {
      StringBuilder json = new StringBuilder("{");
      for (Map.Entry<String, String> e : settings.entrySet()) {
         json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"")
               .append(e.getValue()).append('"');
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(124);
      out.writeShort(0);
      out.writeUTF(json.append('}').toString());
      return bytes.toByteArray();
   }

   /**
    * r=59 buildStatusUrl -> Game.parseHeader2: b 59, b code, code x (U key, U value, U label)
    * into Strings.keys/values/labels. Code 0 counts as a failure there, so one entry goes: this server.
    */
   private byte[] serverList(Request q) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(59);
      out.writeByte(1);
      out.writeUTF("1");
      out.writeUTF("127.0.0.1:" + port);
      out.writeUTF("Stand-in server");
      return bytes.toByteArray();
   }

   /** r=60 buildLoginUrl (un, pwd) -> Game.parseLoginResponse. */
   private byte[] login(Request q) throws IOException {
      String name = q.get("un");
      String password = q.get("pwd");
      Account account = name == null ? null : accounts.get(name);
      if (account == null) {
         return refusal(q.r, UNKNOWN_ACCOUNT, "Unknown account: " + (name == null ? "" : name));
      }
      if (!account.password.equals(password)) {
         return refusal(q.r, WRONG_PASSWORD, "Wrong password for " + name + ".");
      }
      return loginAccepted(q.r, account);
   }

   /** r=66 buildRegisterUrl (un, pwd, mob) -> Game.parseLoginResponse; a new account is logged in. */
   private byte[] register(Request q) throws IOException {
      String name = q.get("un");
      String password = q.get("pwd");
      if (name == null || name.trim().length() == 0) {
         return refusal(q.r, MISSING_FIELD, "The account name must not be empty.");
      }
      // The register form has only the account field: the server gives the password, and the
      // reply's notice hands both back for the login form.
      if (password == null || password.length() == 0) {
         password = Integer.toString(100000 + random.nextInt(900000));
      }
      if (accounts.containsKey(name)) {
         return refusal(q.r, ACCOUNT_TAKEN, "The account name " + name + " is taken.");
      }
      Account account = new Account(name, password, q.get("mob") == null ? "" : q.get("mob"));
      accounts.put(name, account);
      return loginAccepted(q.r, account);
   }

   /**
    * The accepted login in the order Game.parseLoginResponse reads it: b tag, s status 0,
    * U userId, U serverName, U serverHost, U serverPath, U serverRegion, b versionMajor,
    * b versionMinor, b hasExtra (1 for r=66: U errorText2, the new account's name and password),
    * the entity list (read as readActorList:
    * b n, n x (i id, U name, i bitsA, i bitsB, i packed, b flags, b level, b mode)), the type table
    * (readTypeTable: writeOptions), b configMode, i cacheStamp, b notice (1: U loginName, U announcement),
    * U expectedName, U actualName, b pairs (0), the settings (readConfigTable: b 0).
    */
   private byte[] loginAccepted(int tag, Account account) throws IOException {
      int stamp = newSession(account);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeShort(0);
      out.writeUTF(account.userId);
      out.writeUTF("Stand-in server");
      out.writeUTF("127.0.0.1:" + port);
      out.writeUTF(PATH);
      out.writeUTF("");
      out.writeByte(1);
      out.writeByte(0);
      out.writeByte(tag == 66 ? 1 : 0);
      if (tag == 66) {
         out.writeUTF("Account: " + account.name + ", password: " + account.password);
      }
      out.writeByte(account.characters.size());
      for (int i = 0; i < account.characters.size(); i++) {
         GameCharacter c = account.characters.get(i);
         out.writeInt(c.id);
         out.writeUTF(c.name);
         out.writeInt(c.bitsA);
         out.writeInt(c.bitsB);
         out.writeInt(c.packedStats);
         out.writeByte(c.flags);
         out.writeByte(c.level);
         out.writeByte(c.mode);
      }
      writeOptions(out);
      out.writeByte(0);
      out.writeInt(stamp);
      out.writeByte(1);
      out.writeUTF(account.name);
      out.writeUTF(account.password);
      out.writeUTF("");
      out.writeUTF("");
      out.writeByte(0);
      out.writeByte(0);
      return bytes.toByteArray();
   }

   /**
    * r=63 buildUserInfoUrl (un, cn = hex of the UTF-8 name, d = hex of 4 look bytes) ->
    * Game.parseRosterEntry: b 63, s status, i id, U name, i bitsA, i bitsB, b flags, b level.
    */
   private byte[] createCharacter(Request q) throws IOException {
      Account account = accountOf(q);
      String name = q.getHexText("cn");
      if (account == null) {
         return refusal(q.r, UNKNOWN_ACCOUNT, "Not logged in.");
      }
      if (name == null || name.trim().length() == 0) {
         return refusal(q.r, MISSING_FIELD, "The character needs a name.");
      }
      for (GameCharacter other : characters.values()) {
         if (other.name.equals(name)) {
            return refusal(q.r, NAME_TAKEN, "The name " + name + " is taken.");
         }
      }
      byte[] look = q.get("d") == null ? null : Request.hexToBytes(q.get("d"));
      GameCharacter c = newCharacter(account, name, look);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(63);
      out.writeShort(0);
      out.writeInt(c.id);
      out.writeUTF(c.name);
      out.writeInt(c.bitsA);
      out.writeInt(c.bitsB);
      out.writeByte(c.flags);
      out.writeByte(c.level);
      return bytes.toByteArray();
   }

   /**
    * r=58 buildUserQuery (uid) -> Game.createPlayer, asked before a new character: b 58, s status;
    * refused once the account has MAX_CHARACTERS, else z, z, U, U (false, false, "", "": what the
    * client reads there, nothing shows).
    */
   private byte[] characterQuery(Request q) throws IOException {
      Account account = accountOf(q);
      if (account == null) {
         return refusal(q.r, UNKNOWN_ACCOUNT, "Not logged in.");
      }
      if (account.characters.size() >= MAX_CHARACTERS) {
         return refusal(q.r, CHARACTER_LIMIT, "An account holds at most " + MAX_CHARACTERS + " characters.");
      }
      return new byte[]{58, 0, 0, 0, 0, 0, 0, 0, 0};
   }

   static final int MAX_CHARACTERS = 4;
   static final short CHARACTER_LIMIT = -26;

   /**
    * r=64 buildLoginUrl(pid, pwd) (pid, un, pwd) -> Game.removeById: b 64, s 0, i the character
    * deleted, once the account's password is given.
    */
   private byte[] deleteCharacter(Request q) throws IOException {
      Account account = accounts.get(q.get("un"));
      GameCharacter c = characters.get(Integer.valueOf(q.getInt("pid", 0)));
      if (account == null || c == null || c.account != account || !account.password.equals(q.get("pwd"))) {
         return refusal(q.r, WRONG_PASSWORD, "Not a character of this account and password.");
      }
      account.characters.remove(c);
      characters.remove(Integer.valueOf(c.id));
      return new byte[]{64, 0, 0, (byte) (c.id >> 24), (byte) (c.id >> 16), (byte) (c.id >> 8), (byte) c.id};
   }

   /**
    * r=68 buildAccountUpdateUrl (op, oun, opwd, pwd) -> Game.parseNoticeMessage: b 68, b op, s status,
    * U text. Op 4 sets the password of the account oun/opwd to pwd and answers it.
    */
   private byte[] changePassword(Request q) throws IOException {
      Account account = accounts.get(q.get("oun"));
      String password = q.get("pwd");
      short status = 0;
      String text = password;
      if (account == null || !account.password.equals(q.get("opwd"))) {
         status = WRONG_PASSWORD;
         text = "Wrong account or password.";
      } else if (q.getInt("op", 0) != 4 || password == null || password.length() == 0) {
         status = MISSING_FIELD;
         text = "Only a new password (op 4) can be set.";
      } else {
         account.password = password;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(68);
      out.writeByte(q.getInt("op", 0));
      out.writeShort(status);
      out.writeUTF(text);
      return bytes.toByteArray();
   }

   /**
    * r=65 buildKeepAliveUrl (uid, pid, b) -> Game.decodeUpdate: the sections asked for in b that this
    * server writes, plus the player, the units with their texts and the map.
    */
   private byte[] enterWorld(Request q) throws IOException {
      worldEntries.add(q.get("pid"));
      GameCharacter c = characters.get(Integer.valueOf(q.getInt("pid", 0)));
      if (c == null) {
         // No character of that pid: a bare header, no sections.
         return update(65, null, 0);
      }
      c.inWorld = true;
      c.changed = ++changes;
      seen.put(Integer.valueOf(c.id), Integer.valueOf(changes));
      welcome(c);
      return update(65, c, (q.getInt("b", 0) & SUPPORTED_SECTIONS) | WORLD_ENTRY_SECTIONS);
   }

   /** The pid= of every r=65, in order; for tests. */
   public final List<String> worldEntries = Collections.synchronizedList(new ArrayList<String>());

   /** r=13 buildMapQuery (pid, b, map, t, i/fra/spx) or buildNpcUrl (npc) -> Game.decodeUpdate with the asked sections it writes. */
   private byte[] mapUpdate(Request q) throws IOException {
      mapMasks.add(Integer.valueOf(q.getInt("b", 0)));
      if (q.getInt("b", 0) == S_DAY_REWARDS) {
         return claimReward(q);
      }
      GameCharacter c = characterOf(q, false);
      if (c == null) {
         // Nobody logged in: a bare header, no sections.
         return update(13, null, 0);
      }
      askedNpcs.clear();
      byte[] ids = Request.hexToBytes(q.get("npc") == null ? "" : q.get("npc"));
      for (int i = 0; ids != null && i + 1 < ids.length; i += 2) {
         Npc npc = npcOf((short) (ids[i] << 8 | ids[i + 1] & 255));
         if (npc != null) {
            askedNpcs.add(npc);
         }
      }
      return update(13, c, q.getInt("b", 0) & SUPPORTED_SECTIONS);
   }

   /**
    * r=12 requestUpdate (pid, map, d, t, msg, b) -> Game.parseEffects: b 12, i turnId (a new one each
    * poll, else the client skips the effects), s n units (readEntities(.., 3): n x (i id, Unit.read
    * section 1, section 2, partner i 0)), s effect bytes, the 12-byte records, the message block
    * (writeMessages: its inbox). First the poller's own steps in d= are applied, and its chat line
    * in msg= goes to the inboxes of the characters on its map. The units are the other characters on its map
    * that entered or moved since its last poll (or its r=65), with one type-7 record naming them
    * (count n, from unit 0): the client merges them into its actors (Clock.applyEffects).
    */
   private byte[] poll(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      List<GameCharacter> units = new ArrayList<GameCharacter>();
      if (c != null) {
         applySteps(c, q.get("d"));
         chat(c, q.getHexText("msg"));
         Integer last = seen.get(Integer.valueOf(c.id));
         for (GameCharacter u : unitsOnMap(c.mapId)) {
            if (u != c && u.changed > (last == null ? 0 : last.intValue())) {
               units.add(u);
            }
         }
         seen.put(Integer.valueOf(c.id), Integer.valueOf(changes));
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(12);
      out.writeInt(++turn);
      out.writeShort(units.size());
      for (GameCharacter u : units) {
         out.writeInt(u.id);
         writeUnitPosition(out, u);
         writeUnitText(out, u);
         out.writeInt(0);
      }
      if (units.isEmpty()) {
         out.writeShort(0);
      } else {
         // Effect record: b type 7, b code, b target, b count (units), i value, i param (first unit).
         out.writeShort(12);
         out.writeByte(7);
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(units.size());
         out.writeInt(0);
         out.writeInt(0);
      }
      writeMessages(out, c);
      return bytes.toByteArray();
   }

   /** A system line for the character that enters the world, sent with its first r=12. */
   private void welcome(GameCharacter c) {
      deliver(c, new ChatLine(0, -1, "", "xWelcome to the field, " + c.name + "."));
   }

   /**
    * A chat line of the character (msg= of its r=12, Game.encodeMessage: hex of UTF-8): to every
    * character in the world on its map, itself too (the client shows only what comes back), on the
    * map's channel 't', cut to the 255 bytes of a message body.
    */
   private void chat(GameCharacter c, String text) {
      if (text == null || text.length() == 0) {
         return;
      }
      chatLog.add(c.name + ": " + text);
      String body = "t" + text;
      while (body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 255) {
         body = body.substring(0, body.length() - 1);
      }
      for (GameCharacter u : unitsOnMap(c.mapId)) {
         deliver(u, new ChatLine(0, c.id, c.name, body));
      }
   }

   private void deliver(GameCharacter c, ChatLine line) {
      if (c.inbox.size() >= INBOX_SIZE) {
         c.inbox.remove(0);
      }
      c.inbox.add(line);
   }

   /** The message block of Game.readMessages: b n, then the lines (ChatLine); the inbox empties. */
   private void writeMessages(DataOutputStream out, GameCharacter c) throws IOException {
      List<ChatLine> lines = c == null ? new ArrayList<ChatLine>() : new ArrayList<ChatLine>(c.inbox);
      out.writeByte(lines.size());
      for (ChatLine line : lines) {
         byte[] body = line.body.getBytes("UTF-8");
         out.writeByte(line.kind);
         out.writeInt(line.senderId);
         out.writeUTF(line.sender);
         out.writeByte(body.length);
         out.write(body);
      }
      if (c != null) {
         c.inbox.clear();
      }
   }

   /** A chat line of the account's character, as its r=12 msg= would bring; for tests. */
   public synchronized boolean say(String name, String text) {
      Account account = accounts.get(name);
      if (account == null || account.characters.isEmpty()) {
         return false;
      }
      chat(account.characters.get(0), text);
      return true;
   }

   /**
    * d= of r=12 (Effect.describe(true)): lowercase hex of s count, then 12-byte records (b type,
    * b code, b target, b count, i value, i param). A step is type 3 (MapAction.MOVE) with the
    * character's id in value and the direction in count (Clock.worldKey); the server moves the
    * character itself and ignores the cell in param. Stat changes (code 0, arg -1: target and count
    * -1, value the character, param the change) are attribute points (spendPoints). An item record
    * whose count is a loss (type 1, code the count, target -1, value the character, param the item:
    * a toll given up) takes that many of the item out of the bag. Other records are ignored.
    */
   private void applySteps(GameCharacter c, String d) {
      byte[] b = d == null ? null : Request.hexToBytes(d);
      if (b == null || b.length < 2) {
         return;
      }
      ByteBuffer in = ByteBuffer.wrap(b);
      int n = in.getShort();
      Map<Integer, Integer> stats = new HashMap<Integer, Integer>();
      for (int i = 0; i < n && in.remaining() >= 12; i++) {
         byte type = in.get();
         byte code = in.get();
         byte target = in.get();
         byte direction = in.get();
         int value = in.getInt();
         int param = in.getInt();
         if (type == 3 && value == c.id) {
            step(c, direction);
         } else if (code == 0 && target == -1 && direction == -1 && value == c.id) {
            // A stat change (Effect.create(stat, -1, unit, change)): the attribute points of PetPanel.
            Integer old = stats.get(Integer.valueOf(type));
            stats.put(Integer.valueOf(type), Integer.valueOf(param + (old == null ? 0 : old.intValue())));
         } else if (type == 1 && code < 0 && target == -1 && value == c.id) {
            losses.add(c.id + "/" + param + "/" + code);
            List<Ware> bag = bags.get(c.id);
            for (int k = 0, left = -code; bag != null && k < bag.size() && left > 0; k++) {
               if (bag.get(k).id == param) {
                  bag.remove(k--);
                  left--;
               }
            }
         }
      }
      spendPoints(c, stats);
   }

   /** Every item record of r=12 whose count is a loss, as "character/item/count", in order; for tests. */
   public final List<String> losses = Collections.synchronizedList(new ArrayList<String>());

   /** Stats 4..9 in the order of GameCharacter.skills. */
   static final int[] SKILL_STATS = {4, 5, 8, 9, 7, 6};

   /**
    * Attribute points: the stats 4..9 rise by what leaves the free points (stat 79, guard). Applied
    * only as a whole, when nothing else is asked, no stat falls and the free points pay for all.
    */
   private void spendPoints(GameCharacter c, Map<Integer, Integer> stats) {
      Integer free = stats.remove(Integer.valueOf(79));
      int spent = 0;
      int[] add = new int[SKILL_STATS.length];
      for (int i = 0; i < SKILL_STATS.length; i++) {
         Integer v = stats.remove(Integer.valueOf(SKILL_STATS[i]));
         add[i] = v == null ? 0 : v.intValue();
         if (add[i] < 0) {
            return;
         }
         spent += add[i];
      }
      if (free == null || !stats.isEmpty() || spent != -free.intValue() || spent > c.guard) {
         return;
      }
      c.guard -= spent;
      for (int i = 0; i < SKILL_STATS.length; i++) {
         c.skills[i] += add[i];
      }
      pointLog.add(c.name + ": " + java.util.Arrays.toString(c.skills) + " free " + c.guard);
   }

   /**
    * r=15 Game.sendStatus (pid, d = Effect.describe(pendingEffects, true), map, t, up, a, b) ->
    * Game.parseSyncData: b 15, s 0, s n, n effect records, b 0 equipment, b 0 items, i 0 partner,
    * b 0 messages. A script's stat change in d= (ScriptNode type 9: type = the stat, code 0,
    * value = the character, param = the change) raises that attribute of the six, and comes back
    * as a type-12 record (code = the stat, value = the change) that the client adds to its player.
    */
   private byte[] statusSync(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      byte[] b = q.get("d") == null ? null : Request.hexToBytes(q.get("d"));
      List<int[]> changes = new ArrayList<int[]>();
      ByteBuffer in = ByteBuffer.wrap(b == null ? new byte[2] : b);
      for (int i = in.getShort(); i > 0 && c != null && in.remaining() >= 12; i--) {
         byte type = in.get();
         byte code = in.get();
         in.getShort();
         int value = in.getInt();
         int param = in.getInt();
         for (int k = 0; k < SKILL_STATS.length; k++) {
            if (SKILL_STATS[k] == type && code == 0 && value == c.id) {
               c.skills[k] += param;
               changes.add(new int[]{type, param});
               statChanges.add(c.name + ": stat " + type + " +" + param);
            }
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(15);
      out.writeShort(0);
      out.writeShort(changes.size());
      for (int[] change : changes) {
         out.writeByte(12);
         out.writeByte(change[0]);
         out.writeShort(0);
         out.writeInt(change[1]);
         out.writeInt(0);
      }
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeByte(0);
      return bytes.toByteArray();
   }

   /** Every stat change of r=15, as "name: stat n +change"; for tests. */
   public final List<String> statChanges = Collections.synchronizedList(new ArrayList<String>());

   /** Every accepted point spending, as "name: [the six attributes] free n"; for tests. */
   public final List<String> pointLog = Collections.synchronizedList(new ArrayList<String>());

   /** One cell in the direction (0 right, 1 left, 2 down, 3 up) when it stays on the map. */
   private void step(GameCharacter c, int direction) {
      int x = c.x + (direction == 0 ? 1 : direction == 1 ? -1 : 0);
      int y = c.y + (direction == 2 ? 1 : direction == 3 ? -1 : 0);
      c.facing = (byte) direction;
      if (x >= 0 && x < MAP_WIDTH && y >= 0 && y < MAP_HEIGHT) {
         c.x = x;
         c.y = y;
      }
      c.changed = ++changes;
   }

   // ---- for tests -----------------------------------------------------------------------------

   /**
    * Puts the account's character (made if it has none) in the world on the map at (x, y), as its
    * r=65 would. Returns the character's id, or -1 for an unknown account.
    */
   public synchronized int placeInWorld(String name, int x, int y) {
      Account account = accounts.get(name);
      if (account == null) {
         return -1;
      }
      GameCharacter c = account.characters.isEmpty() ? newCharacter(account, name, null) : account.characters.get(0);
      c.x = x;
      c.y = y;
      c.inWorld = true;
      c.changed = ++changes;
      return c.id;
   }

   /** Sets the level of the account's character (made if it has none); for tests. */
   public synchronized boolean setLevel(String name, int level) {
      Account account = accounts.get(name);
      if (account == null) {
         return false;
      }
      (account.characters.isEmpty() ? newCharacter(account, name, null) : account.characters.get(0)).level = (byte) level;
      return true;
   }

   /** Moves the account's character one cell (0 right, 1 left, 2 down, 3 up), as a step in its r=12 would. */
   public synchronized boolean moveCharacter(String name, int direction) {
      Account account = accounts.get(name);
      if (account == null || account.characters.isEmpty()) {
         return false;
      }
      step(account.characters.get(0), direction);
      return true;
   }

   /** Where the account's character stands, {x, y}, or null. */
   public synchronized int[] positionOf(String name) {
      Account account = accounts.get(name);
      if (account == null || account.characters.isEmpty()) {
         return null;
      }
      GameCharacter c = account.characters.get(0);
      return new int[]{c.x, c.y};
   }

   /** The gold of the character (by id, the client's pid), or -1; for tests. */
   public synchronized int goldOf(int characterId) {
      GameCharacter c = characters.get(Integer.valueOf(characterId));
      return c == null ? -1 : c.gold;
   }

   /** The names of the wares in the character's (by id) bag, in the order bought; for tests. */
   public synchronized List<String> bagOf(int characterId) {
      List<String> names = new ArrayList<String>();
      for (Ware ware : wareSlots(characterId).values()) {
         names.add(ware.name);
      }
      return names;
   }

   // ---- shops and skill teachers (r=80, r=76) ----------------------------------------------------

   /** A ware of a merchant: an item record of category 28 (Equipment kind 5: one count byte) and its gold price. */
   public static final class Ware {
      public final int id;
      public final String name;
      public final int price;

      public Ware(int id, String name, int price) {
         this.id = id;
         this.name = name;
         this.price = price;
      }
   }

   /**
    * A skill a teacher lists (AttributeFormatter, read by Game.readItemDef): index, the highest level
    * it teaches, name, text, and its price: level L costs L skill points and L x price gold.
    */
   public static final class Lesson {
      public final int index;
      public final int level;
      public final String name;
      public final String text;
      public final int price;

      public Lesson(int index, int level, String name, String text, int price) {
         this.index = index;
         this.level = level;
         this.name = name;
         this.text = text;
         this.price = price;
      }
   }

   /** Merchants' wares and teachers' skills, by NPC id: an NPC whose row sends action 80 has one. */
   public final Map<Integer, List<Ware>> shops = Collections.synchronizedMap(new HashMap<Integer, List<Ware>>());
   public final Map<Integer, List<Lesson>> teachers = Collections.synchronizedMap(new HashMap<Integer, List<Lesson>>());
   /** The shop each character opened last (r=80), by character id: r=76 buys from it. */
   private final Map<Integer, Integer> openShops = new HashMap<Integer, Integer>();
   private final Map<Integer, List<Ware>> bags = new HashMap<Integer, List<Ware>>();
   /** The levels of the skills each character learnt, by character id and skill index. */
   private final Map<Integer, Map<Integer, Integer>> learnt = new HashMap<Integer, Map<Integer, Integer>>();
   /** Every purchase, as "character/ware id", in order; for tests. */
   public final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());
   /**
    * Every lesson taken (r=24) as "character/skill/level reached" and every ware used (r=81) as
    * "character/ware id", in order; for tests.
    */
   public final List<String> lessons = Collections.synchronizedList(new ArrayList<String>());
   public final List<String> uses = Collections.synchronizedList(new ArrayList<String>());
   /** Every r=80, as "character/shop", in order; for tests. */
   public final List<String> shopRequests = Collections.synchronizedList(new ArrayList<String>());

   static final short NO_SHOP = -26, NO_GOLD = -27, NO_LESSON = -35, NO_ITEM = -36;
   /** The health a used ware gives back, up to FULL_HEALTH. */
   static final int WARE_HEALTH = 20, FULL_HEALTH = 100;

   {
      npcs.add(new Npc(102, "Trader Lin", MAP_ID, START_X - 2, START_Y, 0,
            "Good wares, fair prices.", 80, "Show me your wares", ""));
      shops.put(102, new ArrayList<Ware>(java.util.Arrays.asList(new Ware(2001, "Herb", 10),
            new Ware(2002, "Torch", 25), new Ware(2003, "Rope", 40))));
      npcs.add(new Npc(103, "Master Ko", MAP_ID, START_X, START_Y + 2, 3,
            "Every skill has its price.", 80, "Teach me", ""));
      teachers.put(103, new ArrayList<Lesson>(java.util.Arrays.asList(new Lesson(1, 3, "Slash", "A quick cut.", 10),
            new Lesson(2, 2, "Guard", "Raise your shield.", 5))));
   }

   /**
    * r=80 buildShopUrl(shop) (pid, shop = the NPC, type 1). A merchant answers its list as
    * Game.parseShopItems reads it, a teacher as Game.parseCollection does; both begin b 80, i status,
    * b phase, and the phase is the panel the client opens: 10 the shop, 7 the skill book.
    */
   private byte[] npcShop(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int shop = q.getInt("shop", -1);
      shopRequests.add((c == null ? 0 : c.id) + "/" + shop);
      if (c != null && shops.containsKey(shop)) {
         openShops.put(c.id, shop);
         return wareList(80, shops.get(shop));
      }
      if (c != null && teachers.containsKey(shop)) {
         openShops.put(c.id, shop);
         return lessonList(80, teachers.get(shop), c);
      }
      return statusText(80, NO_SHOP, "Nothing to sell here (shop " + shop + ").");
   }

   /**
    * r=76 buildShopPurchaseUrl(idx) (pid, shop = the ware's index in the list r=80 sent): the price
    * leaves the character's gold, the ware goes into its bag, and the list is answered again.
    */
   private byte[] buyWare(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      Integer shop = c == null ? null : openShops.get(c.id);
      List<Ware> wares = shop == null ? null : shops.get(shop);
      int idx = q.getInt("shop", -1);
      if (wares == null || idx < 0 || idx >= wares.size()) {
         return statusText(76, NO_SHOP, "That is not for sale.");
      }
      Ware ware = wares.get(idx);
      if (c.gold < ware.price) {
         return statusText(76, NO_GOLD, "Not enough gold for " + ware.name + ".");
      }
      c.gold -= ware.price;
      List<Ware> bag = bags.get(c.id);
      if (bag == null) {
         bags.put(c.id, bag = new ArrayList<Ware>());
      }
      bag.add(ware);
      purchases.add(c.id + "/" + ware.id);
      return wareList(76, wares);
   }

   /**
    * Game.parseShopItems: b tag, i status 0, b phase 10, ub n, n x (readRecord: s id, s variant,
    * U name, U text, b level, b category 28, b, i weight, b, b, s lifetime -1 (none), b count; then
    * 3 x (s rank, U name, b need) and i price, i, i (the gold, silver, bronze costs, inferred)).
    */
   private byte[] wareList(int tag, List<Ware> wares) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeInt(0);
      out.writeByte(10);
      out.writeByte(wares.size());
      for (Ware ware : wares) {
         wareRecord(out, ware, 0);
         for (int i = 0; i < 3; i++) {
            out.writeShort(0);
            out.writeUTF("");
            out.writeByte(0);
         }
         out.writeInt(ware.price);
         out.writeInt(0);
         out.writeInt(0);
      }
      return bytes.toByteArray();
   }

   /**
    * Game.parseCollection (parseBlockResponse2): b tag, i status 0, b phase 7, b n, n x (writeSkill,
    * then b (skipped), i gold, i silver, i bronze: the costs besides the skill points). Per lesson the
    * level the character learns next and, when higher, the highest one (the book shows the first,
    * its "learn to the highest" entry the second); a mastered lesson lists its highest level only.
    */
   private byte[] lessonList(int tag, List<Lesson> lessons, GameCharacter c) throws IOException {
      ByteArrayOutputStream entries = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(entries);
      int n = 0;
      for (Lesson lesson : lessons) {
         int next = Math.min(levelOf(c, lesson.index) + 1, lesson.level);
         for (int level = next; level <= lesson.level; level += Math.max(1, lesson.level - next)) {
            writeSkill(out, lesson, level);
            out.writeByte(0);
            out.writeInt(level * lesson.price);
            out.writeInt(0);
            out.writeInt(0);
            n++;
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream head = new DataOutputStream(bytes);
      head.writeByte(tag);
      head.writeInt(0);
      head.writeByte(7);
      head.writeByte(n);
      head.write(entries.toByteArray());
      return bytes.toByteArray();
   }

   /**
    * Game.readItemDef: s index, b level, b kind 1, U name, U text, s base (the skill points the level
    * costs), 8 x b (mode .. direction), s power, b duration, b effect, s value, b param, b effect,
    * s value, b param.
    */
   private static void writeSkill(DataOutputStream out, Lesson lesson, int level) throws IOException {
      out.writeShort(lesson.index);
      out.writeByte(level);
      out.writeByte(1);
      out.writeUTF(lesson.name);
      out.writeUTF(lesson.text);
      out.writeShort(level);
      out.write(new byte[8]);
      out.writeShort(0);
      out.writeByte(0);
      for (int i = 0; i < 2; i++) {
         out.writeByte(0);
         out.writeShort(0);
         out.writeByte(0);
      }
   }

   private int levelOf(GameCharacter c, int index) {
      Integer level = learnt(c).get(Integer.valueOf(index));
      return level == null ? 0 : level.intValue();
   }

   private Map<Integer, Integer> learnt(GameCharacter c) {
      Map<Integer, Integer> own = learnt.get(Integer.valueOf(c.id));
      if (own == null) {
         learnt.put(Integer.valueOf(c.id), own = new LinkedHashMap<Integer, Integer>());
      }
      return own;
   }

   /**
    * r=24 buildBookUrl (pid, type 1 = the next level, 2 = up to the highest, bookid = the skill) at
    * the teacher the character opened last: levels from - to cost their skill points (the
    * character's attack, the client's stat 78) and gold; the teacher's list is answered again.
    */
   private byte[] learn(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      Integer teacher = c == null ? null : openShops.get(c.id);
      List<Lesson> list = teacher == null ? null : teachers.get(teacher);
      Lesson lesson = null;
      for (int i = 0; list != null && i < list.size(); i++) {
         if (list.get(i).index == q.getInt("bookid", -1)) {
            lesson = list.get(i);
         }
      }
      int type = q.getInt("type", 0);
      if (lesson == null || type < 1 || type > 2) {
         return statusText(24, NO_LESSON, "Nobody here teaches that.");
      }
      int from = levelOf(c, lesson.index);
      int to = type == 2 ? lesson.level : from + 1;
      if (from >= lesson.level) {
         return statusText(24, NO_LESSON, lesson.name + " is mastered already.");
      }
      int points = 0, gold = 0;
      for (int level = from + 1; level <= to; level++) {
         points += level;
         gold += level * lesson.price;
      }
      if (c.attack < points || c.gold < gold) {
         return statusText(24, NO_GOLD, lesson.name + " " + to + " costs " + points + " skill points and " + gold
               + " gold.");
      }
      c.attack -= points;
      c.gold -= gold;
      learnt(c).put(Integer.valueOf(lesson.index), Integer.valueOf(to));
      lessons.add(c.id + "/" + lesson.index + "/" + to);
      return lessonList(24, list, c);
   }

   /** Section 0x20 (Game.readItemList(dis, false)): b n, n x (b slot, writeSkill): the skills learnt. */
   private void writeSkills(DataOutputStream out, GameCharacter c) throws IOException {
      List<Lesson> known = new ArrayList<Lesson>();
      for (List<Lesson> list : teachers.values()) {
         for (Lesson lesson : list) {
            if (levelOf(c, lesson.index) > 0) {
               known.add(lesson);
            }
         }
      }
      out.writeByte(known.size());
      for (int i = 0; i < known.size(); i++) {
         out.writeByte(i);
         writeSkill(out, known.get(i), levelOf(c, known.get(i).index));
      }
   }

   /** b tag, i status (negative), U text: the refusal of the parsers whose status is an int. */
   private byte[] statusText(int tag, int status, String text) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeInt(status);
      out.writeUTF(text);
      return bytes.toByteArray();
   }

   /**
    * r=22 buildActionUrl(op, id) (pid, op, id) -> Game.parseItemResponse(byte[], StringBuffer):
    * b 22, s state, U text, then for state >= 0: b opKind 0, s 0 effect records. The NPC id with
    * its function op answers its text; anything else is refused (the client shows the text too).
    */
   private byte[] npcAction(Request q) throws IOException {
      int op = q.getInt("op", -1);
      int id = q.getInt("id", -1);
      npcActions.add(op + "/" + id);
      synchronized (npcs) {
         for (Npc npc : npcs) {
            if (npc.id == id && npc.action == op) {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeByte(22);
               out.writeShort(0);
               out.writeUTF(npc.answer);
               out.writeByte(0);
               out.writeShort(0);
               return bytes.toByteArray();
            }
         }
      }
      return refusal(22, NO_SUCH_ACTION, "Nobody here answers that (op " + op + ", id " + id + ").");
   }

   /** The status answered to r=18 (0 = done); tests may set a refusal. */
   public short logoutStatus = 0;
   /** The pid= of every r=18, in order; for tests. */
   public final List<String> logouts = Collections.synchronizedList(new ArrayList<String>());

   /** r=18 Game.forceLogout -> read inline: b 18, then the status as two bytes, high first. */
   private byte[] logout(Request q) throws IOException {
      logouts.add(q.get("pid"));
      GameCharacter c = characterOf(q, false);
      if (c != null) {
         c.inWorld = false;
      }
      sessions.remove(Integer.valueOf(q.getInt("s", 0)));
      return new byte[]{18, (byte) (logoutStatus >> 8), (byte) logoutStatus};
   }

   /**
    * Any other r: the common header with a negative status and a text (b r, s -99, U text). The
    * client's parser for that request may read it otherwise; the reply keeps the FIFO order intact.
    */
   private byte[] notHandled(Request q) throws IOException {
      return refusal(q.r, NOT_HANDLED, "The stand-in server does not handle r=" + q.r + " yet.");
   }

   /** b tag, s status (negative), U text: read into Strings.errorMessage by the header parsers. */
   private byte[] refusal(int tag, short status, String text) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeShort(status);
      out.writeUTF(text);
      return bytes.toByteArray();
   }

   // ---- the farm (r=118) and the training ground (r=105) ----------------------------------------

   /**
    * A plot of a character's farm: its kind (1..4, FarmPlot.typeNameOf), level and growing time; a
    * hired worker (level 1..4) makes it grow until ripe, and harvesting frees it again.
    */
   public static final class FarmField {
      public final int type, level;
      public int growSeconds;
      public int worker;
      public long ripeAt;

      public FarmField(int type, int level, int growSeconds) {
         this.type = type;
         this.level = level;
         this.growSeconds = growSeconds;
      }
   }

   /** A training slot of a character's ground: the course (a TrainingSlotPanel level code), the level it trains, its end. */
   static final class TrainingSlot {
      int course, level;
      long endsAt;
   }

   /** The growing time of new plots and the length of a training, in seconds; tests may shorten them. */
   public int farmSeconds = 600, trainingSeconds = 300;
   /** The course a training slot runs: 58, the training hall of TrainingSlotPanel.levelCodes. */
   static final int TRAINING_COURSE = 58, TRAINING_SLOTS = 4;
   static final short FARM_REFUSED = -28, TRAINING_REFUSED = -29;
   private final Map<Integer, List<FarmField>> farms = new HashMap<Integer, List<FarmField>>();
   private final Map<Integer, TrainingSlot[]> grounds = new HashMap<Integer, TrainingSlot[]>();
   /** Every harvest, as "character/plot index/worker points", in order; for tests. */
   public final List<String> harvests = Collections.synchronizedList(new ArrayList<String>());
   /** Every finished training, as "character/slot/new level", in order; for tests. */
   public final List<String> trainings = Collections.synchronizedList(new ArrayList<String>());

   {
      npcs.add(new Npc(104, "Farmer Tian", MAP_ID, 2, 8, 3,
            "The soil is good this year.", 118, "My farm", ""));
      npcs.add(new Npc(105, "Drillmaster Bo", MAP_ID, 9, 8, 3,
            "Sweat now, bleed less later.", 105, "Training ground", ""));
   }

   /** A character's farm: three plots, made on its first visit. */
   public synchronized List<FarmField> farmOf(int characterId) {
      List<FarmField> farm = farms.get(characterId);
      if (farm == null) {
         farm = new ArrayList<FarmField>();
         farm.add(new FarmField(1, 1, farmSeconds));
         farm.add(new FarmField(2, 2, farmSeconds));
         farm.add(new FarmField(3, 1, farmSeconds));
         farms.put(characterId, farm);
      }
      return farm;
   }

   /** The worker points a worker of that level earns on a plot (the stand-in's own rule). */
   static int workerPoints(FarmField plot, int worker) {
      return worker * 3 * plot.level;
   }

   /**
    * r=118 buildActionUrl(type, a2, a3, p2): type 9 (sort = worker level 1..4, tpos = plot) hires a
    * worker on a free plot, which is ripe after its growing time; type 6 (tpos = plot) harvests a
    * ripe plot: its worker points go to the character, its money yield (FarmPlot.calcYield) to its
    * gold, and the plot is free again. Every type answers the plots (Game.parseFarm); a refused
    * action answers b 118, s status, U text.
    */
   private byte[] farm(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      if (c == null) {
         return refusal(118, FARM_REFUSED, "No farm without a character.");
      }
      List<FarmField> farm = farmOf(c.id);
      int type = q.getInt("type", 0);
      int pos = q.getInt("tpos", -1);
      FarmField plot = pos >= 0 && pos < farm.size() ? farm.get(pos) : null;
      long now = System.currentTimeMillis();
      if (type == 9) {
         int worker = q.getInt("sort", 0);
         if (plot == null || plot.worker != 0 || worker < 1 || worker > 4) {
            return refusal(118, FARM_REFUSED, "That plot cannot take a worker now.");
         }
         plot.worker = worker;
         plot.ripeAt = now + plot.growSeconds * 1000L;
      } else if (type == 6) {
         if (plot == null || plot.worker == 0 || now < plot.ripeAt) {
            return refusal(118, FARM_REFUSED, "Nothing is ripe there yet.");
         }
         c.gold += plot.level * 15 * plot.worker * (plot.growSeconds / 60) / 120;
         harvests.add(c.id + "/" + pos + "/" + workerPoints(plot, plot.worker));
         plot.worker = 0;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(118);
      out.writeShort(0);
      out.writeByte(farm.size());
      for (FarmField f : farm) {
         // FarmPlot.read: b category, b type, b worker level, i flags, b progress -1 (no details).
         out.writeByte(0);
         out.writeByte(f.type);
         out.writeByte(f.worker);
         out.writeInt(0);
         out.writeByte(-1);
         out.writeByte(f.worker == 0 ? 0 : 1);
         out.writeInt(f.worker == 0 ? 0 : (int) Math.max(0L, (f.ripeAt - now + 999L) / 1000L));
         out.writeInt(f.level);
         out.writeInt(f.growSeconds);
         out.writeInt(workerPoints(f, f.worker));
      }
      return bytes.toByteArray();
   }

   /**
    * r=105 buildPosUrl(type, tid, pos) (tid = the trainer NPC, pos = the slot): type 1 puts the
    * character into the empty slot pos (one slot at a time), where it trains for trainingSeconds;
    * type 2 takes it out of slot pos once the time is up, one level higher. Every type answers the
    * slots, as Game.decodeRecord reads section 2: b 105, b 2, s 0, b n, n x (b slot, b course,
    * b level, i seconds left), b 0 upgrade records. A refused action: b 105, b 0, s status, U text.
    */
   private byte[] training(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      if (c == null) {
         return trainingRefusal("No training without a character.");
      }
      TrainingSlot[] slots = grounds.get(c.id);
      if (slots == null) {
         grounds.put(c.id, slots = new TrainingSlot[TRAINING_SLOTS]);
      }
      int type = q.getInt("type", 0);
      int pos = q.getInt("pos", -1);
      long now = System.currentTimeMillis();
      if (type == 1 || type == 2) {
         if (pos < 0 || pos >= slots.length) {
            return trainingRefusal("There is no such slot.");
         }
         if (type == 1) {
            for (TrainingSlot slot : slots) {
               if (slot != null) {
                  return trainingRefusal("You are training already.");
               }
            }
            TrainingSlot slot = new TrainingSlot();
            slot.course = TRAINING_COURSE;
            slot.level = c.level;
            slot.endsAt = now + trainingSeconds * 1000L;
            slots[pos] = slot;
         } else if (slots[pos] == null || now < slots[pos].endsAt) {
            return trainingRefusal("The training is not over yet.");
         } else {
            c.level++;
            trainings.add(c.id + "/" + pos + "/" + c.level);
            slots[pos] = null;
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(105);
      out.writeByte(2);
      out.writeShort(0);
      int used = 0;
      for (TrainingSlot slot : slots) {
         used += slot == null ? 0 : 1;
      }
      out.writeByte(used);
      for (int i = 0; i < slots.length; i++) {
         if (slots[i] != null) {
            out.writeByte(i);
            out.writeByte(slots[i].course);
            out.writeByte(slots[i].level);
            out.writeInt((int) Math.max(0L, (slots[i].endsAt - now + 999L) / 1000L));
         }
      }
      out.writeByte(0);
      return bytes.toByteArray();
   }

   private byte[] trainingRefusal(String text) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(105);
      out.writeByte(0);
      out.writeShort(TRAINING_REFUSED);
      out.writeUTF(text);
      return bytes.toByteArray();
   }

   // ---- rankings and the tournament (r=45, r=83, r=27, r=89) ------------------------------------

   /** The characters known, best first: list type 2 by gold, any other by level; then the other, then the id. */
   synchronized List<GameCharacter> ranking(final int type) {
      List<GameCharacter> list = new ArrayList<GameCharacter>(characters.values());
      Collections.sort(list, new java.util.Comparator<GameCharacter>() {
         public int compare(GameCharacter a, GameCharacter b) {
            long first = type == 2 ? (long) b.gold - a.gold : b.level - a.level;
            long second = type == 2 ? b.level - a.level : (long) b.gold - a.gold;
            return first != 0 ? (first < 0 ? -1 : 1) : second != 0 ? (second < 0 ? -1 : 1) : a.id - b.id;
         }
      });
      return list;
   }

   /**
    * r=45 buildSortedListUrl (pid, type, sort, page, psize, f) -> Game.parseEventList (a reading: the
   * code ties no parser to r=45; parseEventList is what fills Game.clanMessages, the list
   * InventoryScreen shows): b 45, s 0, b kind 0, b pages, s percent, s first rank, b n, n x (s rank,
   * U name, b level). percent: the share of the ranked characters the asker is not behind.
   */
   private byte[] rankingPage(Request q) throws IOException {
      List<GameCharacter> list = ranking(q.getInt("type", 1));
      int size = Math.max(1, Math.min(100, q.getInt("psize", 20)));
      int page = q.getInt("page", 0);
      int pages = Math.max(1, (list.size() + size - 1) / size);
      if (page < 0 || page >= pages) {
         return refusal(45, NO_SUCH_PAGE, "There is no page " + (page + 1) + " (of " + pages + ").");
      }
      GameCharacter asker = characterOf(q, false);
      if (asker != null) {
         rankTypes.put(Integer.valueOf(asker.id), Integer.valueOf(q.getInt("type", 1)));
      }
      int rank = asker == null ? list.size() : list.indexOf(asker) + 1;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(45);
      out.writeShort(0);
      out.writeByte(0);
      out.writeByte(pages);
      out.writeShort(list.isEmpty() || rank <= 0 ? 0 : (list.size() - rank + 1) * 100 / list.size());
      out.writeShort(page * size + 1);
      int end = Math.min(list.size(), (page + 1) * size);
      out.writeByte(end - page * size);
      for (int i = page * size; i < end; i++) {
         out.writeShort(i + 1);
         out.writeUTF(list.get(i).name);
         out.writeByte(list.get(i).level);
      }
      return bytes.toByteArray();
   }

   static final short NO_SUCH_PAGE = -28, NO_SUCH_ENTRY = -29;

   /**
    * r=83 buildCardUrl (type, cid, pid) -> Game.parseEventDetail (a reading, as for r=45): the card of
    * the character at rank cid of the list the client shows (the last r=45 type of pid): b 83, s 0,
    * b kind 0, Item.read(kind 0, full): s rank, U name, b level, b flag 0, U title, U desc (its
    * gold), U extra, b grade 0, s icon length 0.
    */
   private byte[] rankCard(Request q) throws IOException {
      GameCharacter asker = characterOf(q, false);
      Integer type = asker == null ? null : rankTypes.get(Integer.valueOf(asker.id));
      List<GameCharacter> list = ranking(type == null ? 1 : type.intValue());
      int rank = q.getInt("cid", 0);
      if (rank < 1 || rank > list.size()) {
         return refusal(83, NO_SUCH_ENTRY, "Nobody is ranked " + rank + ".");
      }
      GameCharacter c = list.get(rank - 1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(83);
      out.writeShort(0);
      out.writeByte(0);
      out.writeShort(rank);
      out.writeUTF(c.name);
      out.writeByte(c.level);
      out.writeByte(0);
      out.writeUTF(c.account.name);
      out.writeUTF(c.gold + " gold");
      out.writeUTF(c.silver + " silver, " + c.bronze + " bronze");
      out.writeByte(0);
      out.writeShort(0);
      return bytes.toByteArray();
   }

   /** The last ranking type (r=45 type=) each character asked for, by id. */
   private final Map<Integer, Integer> rankTypes = new HashMap<Integer, Integer>();

   /** The match id of every r=48, in order; for tests. */
   public final List<String> matchRequests = Collections.synchronizedList(new ArrayList<String>());

   /** The stand-in's one tournament: every character, seeded in id order. */
   public static final int CUP_ID = 1;
   public static final String CUP_NAME = "Stand-in Cup";

   /**
    * The rounds of the cup, played out on the characters' data: round 1 pairs the characters in id
    * order (the last one of an odd count has a bye, against ""), the better of each pair (ranking
    * type 1: level, then gold, then the lower id) goes on, until one is left. Each match is
    * {first id, second id or -1, winner 1 or 2}.
    */
   public synchronized List<List<int[]>> cupRounds() {
      List<GameCharacter> ranked = ranking(1);
      List<GameCharacter> field = new ArrayList<GameCharacter>(characters.values());
      Collections.sort(field, new java.util.Comparator<GameCharacter>() {
         public int compare(GameCharacter a, GameCharacter b) {
            return a.id - b.id;
         }
      });
      List<List<int[]>> rounds = new ArrayList<List<int[]>>();
      while (field.size() > 1 || rounds.isEmpty() && field.size() == 1) {
         List<int[]> round = new ArrayList<int[]>();
         List<GameCharacter> next = new ArrayList<GameCharacter>();
         for (int i = 0; i < field.size(); i += 2) {
            GameCharacter a = field.get(i);
            GameCharacter b = i + 1 < field.size() ? field.get(i + 1) : null;
            boolean firstWins = b == null || ranked.indexOf(a) < ranked.indexOf(b);
            round.add(new int[]{a.id, b == null ? -1 : b.id, firstWins ? 1 : 2});
            next.add(firstWins ? a : b);
         }
         rounds.add(round);
         field = next;
      }
      return rounds;
   }

   /** The round of the cup (from 0) the character is in now: the last it reached; 0 for one not in it. */
   public synchronized int cupRoundOf(int characterId) {
      List<List<int[]>> rounds = cupRounds();
      int shown = 0;
      for (int r = 0; r < rounds.size(); r++) {
         for (int[] match : rounds.get(r)) {
            if (match[0] == characterId || match[1] == characterId) {
               shown = r;
            }
         }
      }
      return shown;
   }

   /** The matches of that round as "first/second/winner" (names; "" for a bye); for tests. */
   public synchronized List<String> cupPairings(int round) {
      List<String> pairings = new ArrayList<String>();
      for (int[] match : cupRounds().get(round)) {
         pairings.add(characters.get(Integer.valueOf(match[0])).name + "/"
               + (match[1] < 0 ? "" : characters.get(Integer.valueOf(match[1])).name) + "/" + match[2]);
      }
      return pairings;
   }

   /** The names of the characters known, best first, by the ranking of that type; for tests. */
   public synchronized List<String> rankedNames(int type) {
      List<String> names = new ArrayList<String>();
      for (GameCharacter c : ranking(type)) {
         names.add(c.name);
      }
      return names;
   }

   /**
    * r=27 buildWarUrl (pid, type) -> Game.parseStringTable(byte[], Vector) (a reading: no parser is
    * tied to r=27): type 0 lists the tournaments, b 27, s n, n x (i id, U name). Other types (1 signs
    * up for a war on a map and date) are refused.
    */
   private byte[] tournaments(Request q) throws IOException {
      if (q.getInt("type", 0) != 0) {
         return refusal(27, NOT_HANDLED, "The stand-in server has no wars to sign up for.");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(27);
      out.writeShort(1);
      out.writeInt(CUP_ID);
      out.writeUTF(CUP_NAME);
      return bytes.toByteArray();
   }

   /**
    * r=89 buildWarInfoUrl (pid, war) -> Game.parseOptionList (a reading, by the types: it builds the
    * Vector TournamentScreen takes): the round of the cup the asker is in now (the last it reached;
    * the first round for one who is not in it): b 89, s 0, b round, b n, n x (i match id = round * 100
    * + number, U first name, i winner 1/2, U second name).
    */
   private byte[] tournamentRound(Request q) throws IOException {
      if (q.getInt("war", 0) != CUP_ID) {
         return refusal(89, NO_SUCH_ENTRY, "There is no tournament " + q.get("war") + ".");
      }
      List<List<int[]>> rounds = cupRounds();
      GameCharacter asker = characterOf(q, false);
      int shown = cupRoundOf(asker == null ? -1 : asker.id);
      if (rounds.isEmpty()) {
         return refusal(89, NO_SUCH_ENTRY, "Nobody has entered the tournament yet.");
      }
      List<int[]> round = rounds.get(shown);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(89);
      out.writeShort(0);
      out.writeByte(shown + 1);
      out.writeByte(round.size());
      for (int i = 0; i < round.size(); i++) {
         int[] match = round.get(i);
         out.writeInt((shown + 1) * 100 + i + 1);
         out.writeUTF(characters.get(Integer.valueOf(match[0])).name);
         out.writeInt(match[2]);
         out.writeUTF(match[1] < 0 ? "" : characters.get(Integer.valueOf(match[1])).name);
      }
      return bytes.toByteArray();
   }

   // ---- mail (r=20, r=21) -------------------------------------------------------------------------

   /**
    * The r=20 types this server fills: 0 the system's mail (the client's key path 1-*-0), 7 the
    * players' mail (row 7 of the client's mail folders, "玩家邮件"); other types are empty.
    */
   public static final int SYSTEM_MAIL = 0, PLAYER_MAIL = 7;
   static final short NO_RECIPIENT = -40, NO_MAIL = -41;
   /** The number MailView shows beside a mail's sender (DownloadTask.kind): read as the days it is kept. */
   static final byte MAIL_DAYS = 30;

   /** A mail of a character's mailbox: its folder type, sender, text and three attached sums. */
   public static final class Mail {
      public final int id;
      public final int type;
      public final String sender;
      public final int senderId;
      public final String text;
      /** buildAttachmentUrl's first three att values (MailInfo experience, gold, energy); kept, not paid out. */
      public final int[] sums;

      Mail(int id, int type, String sender, int senderId, String text, int[] sums) {
         this.id = id;
         this.type = type;
         this.sender = sender;
         this.senderId = senderId;
         this.text = text;
         this.sums = sums;
      }
   }

   /** Mailboxes by character id, newest mail first. */
   private final Map<Integer, List<Mail>> mailboxes = new HashMap<Integer, List<Mail>>();
   private int nextMailId = 1;
   /** Every mail sent with r=21, as "sender -> recipient: text", in order; for tests. */
   public final List<String> mailLog = Collections.synchronizedList(new ArrayList<String>());

   /** The character's mailbox; a new one holds the system's welcome mail. */
   private List<Mail> mailboxOf(GameCharacter c) {
      List<Mail> box = mailboxes.get(c.id);
      if (box == null) {
         mailboxes.put(c.id, box = new ArrayList<Mail>());
         box.add(new Mail(nextMailId++, SYSTEM_MAIL, "GM", 0, "Welcome, " + c.name + "! Mail finds you here.",
               new int[3]));
      }
      return box;
   }

   /**
    * r=20 buildPageItemUrl (pid, page, psize, id, type) -> Game.parseItemList3: b 20, s count,
    * b layout 1, count x (s id, b days, U sender (the row's fileName), U sender (path), U sender id
    * (author), b percent 100, i item 0, U item name, b item count, 4 x i sums (elapsed, startIndex,
    * count, speed), U text (summary)): page page of the poller's mails of that type, psize a page.
    * A page without mails is refused with a text (the client opens no empty list).
    */
   private byte[] mailPage(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      if (c == null) {
         return refusal(20, NOT_HANDLED, "Nobody is logged in.");
      }
      int type = q.getInt("type", SYSTEM_MAIL);
      int size = Math.max(1, q.getInt("psize", 10));
      int skip = Math.max(0, q.getInt("page", 0)) * size;
      List<Mail> page = new ArrayList<Mail>();
      for (Mail mail : mailboxOf(c)) {
         if (mail.type == type && skip-- <= 0 && page.size() < size) {
            page.add(mail);
         }
      }
      if (page.isEmpty()) {
         return refusal(20, NO_MAIL, "No mail here.");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(20);
      out.writeShort(page.size());
      out.writeByte(1);
      for (Mail mail : page) {
         out.writeShort(mail.id);
         out.writeByte(MAIL_DAYS);
         out.writeUTF(mail.sender);
         out.writeUTF(mail.sender);
         out.writeUTF(String.valueOf(mail.senderId));
         out.writeByte(100);
         out.writeInt(0);
         out.writeUTF("");
         out.writeByte(0);
         out.writeInt(mail.sums[0]);
         out.writeInt(mail.sums[1]);
         out.writeInt(mail.sums[2]);
         out.writeInt(0);
         out.writeUTF(mail.text);
      }
      return bytes.toByteArray();
   }

   /**
    * r=21 buildAttachmentUrl (pid, att = hex of 30 bytes: 6 x i sums, b item, i count, b flags;
    * msg = hex of UTF-8 "recipient\ntitle\ntext", the title being the sender's name) ->
    * Game.appendServerText: b 21, s status, U text. The mail goes to the players' mail of the
    * character of that name; an unknown name is refused.
    */
   private byte[] sendMail(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      String msg = q.getHexText("msg");
      String[] lines = (msg == null ? "" : msg).split("\n", 3);
      GameCharacter to = null;
      for (GameCharacter u : characters.values()) {
         if (u.name.equals(lines[0].trim())) {
            to = u;
         }
      }
      if (c == null || to == null) {
         return refusal(21, NO_RECIPIENT, "No player is called \"" + lines[0].trim() + "\".");
      }
      byte[] att = Request.hexToBytes(q.get("att") == null ? "" : q.get("att"));
      ByteBuffer sums = ByteBuffer.wrap(att == null || att.length < 12 ? new byte[12] : att);
      post(c, to, lines.length > 2 ? lines[2] : "", new int[]{sums.getInt(0), sums.getInt(4), sums.getInt(8)});
      // Status 0 with its text: the layout of refusal.
      return refusal(21, (short) 0, "Mail sent to " + to.name + ".");
   }

   /** A player's mail into the players' mail of the recipient, newest first. */
   private void post(GameCharacter from, GameCharacter to, String text, int[] sums) {
      mailboxOf(to).add(0, new Mail(nextMailId++, PLAYER_MAIL, from.name, from.id, text, sums));
      mailLog.add(from.name + " -> " + to.name + ": " + text);
   }

   /** A mail between the accounts' characters, as r=21 would bring it; for tests. */
   public synchronized boolean post(String from, String to, String text) {
      Account sender = accounts.get(from);
      Account recipient = accounts.get(to);
      if (sender == null || recipient == null || sender.characters.isEmpty() || recipient.characters.isEmpty()) {
         return false;
      }
      post(sender.characters.get(0), recipient.characters.get(0), text, new int[3]);
      return true;
   }

   // ---- mercenaries (r=122) and pet fusion (r=44) -----------------------------------------------

   /**
    * A mercenary: one of the pool the hire list offers, or a character's hired copy of one (its own
    * id, poolId the one it was hired from). The three prices (gold, silver, bronze) are the hire
    * price and, for a hired one, the lowest rent. The record is Game.readPlayerList's.
    */
   public static final class Mercenary {
      public final int id, poolId;
      public final String name;
      public final int level, gold, silver, bronze;
      public final String intro;
      /** Minutes of service left (a hired one). */
      public int minutes;
      /** Rented out: the rent and its unit (0 gold, 1 silver, 2 bronze); -1 = not rented out. */
      public int rentPrice = -1, rentUnit;

      public Mercenary(int id, int poolId, String name, int level, int gold, int silver, int bronze, String intro) {
         this.id = id;
         this.poolId = poolId;
         this.name = name;
         this.level = level;
         this.gold = gold;
         this.silver = silver;
         this.bronze = bronze;
         this.intro = intro;
      }
   }

   /**
    * A pet in a bag slot (20-49): an item of category 27 (Equipment kind 3, level = its
    * requiredStrength) with six attributes in the order FusionPanel.showResult prints them.
    */
   public static final class Pet {
      public final int slot;
      public final String name;
      public int level;
      public final int[] stats;

      public Pet(int slot, String name, int level, int[] stats) {
         this.slot = slot;
         this.name = name;
         this.level = level;
         this.stats = stats;
      }
   }

   /** Hire list page size (HireScreen: 20 a page), minutes of a hire, rent tax %, rent minutes. */
   static final int HIRE_PAGE = 20, HIRE_MINUTES = 120, RENT_TAX = 10, RENT_MINUTES = 180;
   static final short NO_MERCENARY = -31, LOW_RENT = -32, NO_PETS = -33;
   /** The attribute ids of a pet's six stats, as FusionPanel.showResult prints them. */
   static final int[] PET_STATS = {4, 5, 9, 8, 7, 6};

   /** The pool the hire list offers (22: two pages). */
   public final List<Mercenary> mercenaries = Collections.synchronizedList(new ArrayList<Mercenary>());
   private final Map<Integer, List<Mercenary>> troops = new HashMap<Integer, List<Mercenary>>();
   private final Map<Integer, Integer> hirePages = new HashMap<Integer, Integer>();
   private final Map<Integer, List<Pet>> pets = new HashMap<Integer, List<Pet>>();
   private int nextTroopId = 50001;
   /** For tests: "character/pool id" per hire, "character/troop/rent/unit" per rent-out, "character/main+second" per fusion. */
   public final List<String> hires = Collections.synchronizedList(new ArrayList<String>());
   public final List<String> rentals = Collections.synchronizedList(new ArrayList<String>());
   public final List<String> fusions = Collections.synchronizedList(new ArrayList<String>());

   {
      String[] names = {"Bran", "Cora", "Dax", "Edda", "Finch", "Gale", "Hale", "Iris", "Jory", "Kell", "Lark"};
      for (int i = 0; i < 22; i++) {
         mercenaries.add(new Mercenary(3001 + i, 3001 + i, names[i % names.length] + " " + (i / names.length + 1),
               1 + i / 2, 20 + 5 * i, 0, 0, "I fight for whoever pays, level " + (1 + i / 2) + "."));
      }
      npcs.add(new Npc(141, "Captain Rook", MAP_ID, START_X, START_Y - 2, 2,
            "Swords for hire, paid by the day.", 122, "Hire a mercenary", ""));
      npcs.add(new Npc(142, "Broker Sal", MAP_ID, START_X - 1, START_Y - 2, 2,
            "Idle swords earn nothing. Rent them out.", 192, "Rent out a mercenary", ""));
      npcs.add(new Npc(143, "Breeder Mei", MAP_ID, START_X + 1, START_Y - 2, 2,
            "Two pets go in, one stronger pet comes out.", 171, "Fuse pets", ""));
   }

   /** The mercenaries the character (by id) hired; for tests. */
   public synchronized List<Mercenary> troopsOf(int characterId) {
      List<Mercenary> own = troops.get(Integer.valueOf(characterId));
      return own == null ? new ArrayList<Mercenary>() : new ArrayList<Mercenary>(own);
   }

   /** The pets in the character's bag (two to start with); for tests. */
   public synchronized List<Pet> petsOf(int characterId) {
      List<Pet> own = pets.get(Integer.valueOf(characterId));
      if (own == null) {
         pets.put(Integer.valueOf(characterId), own = new ArrayList<Pet>());
         own.add(new Pet(20, "Pup", 3, new int[]{12, 8, 6, 5, 30, 10}));
         own.add(new Pet(21, "Kit", 2, new int[]{7, 10, 9, 6, 24, 14}));
      }
      return own;
   }

   private List<Mercenary> ownTroops(GameCharacter c) {
      List<Mercenary> own = troops.get(Integer.valueOf(c.id));
      if (own == null) {
         troops.put(Integer.valueOf(c.id), own = new ArrayList<Mercenary>());
      }
      return own;
   }

   private static Mercenary findMercenary(List<Mercenary> list, int id) {
      for (Mercenary m : list) {
         if (m.id == id) {
            return m;
         }
      }
      return null;
   }

   /** The page (20) of the pool the character has not hired from yet. */
   private List<Mercenary> hireList(GameCharacter c, int page) {
      List<Mercenary> offered = new ArrayList<Mercenary>();
      for (Mercenary m : mercenaries) {
         boolean hired = false;
         for (Mercenary own : ownTroops(c)) {
            hired |= own.poolId == m.id;
         }
         if (!hired) {
            offered.add(m);
         }
      }
      int from = Math.min(Math.max(page, 0) * HIRE_PAGE, offered.size());
      return offered.subList(from, Math.min(from + HIRE_PAGE, offered.size()));
   }

   /**
    * r=122 (pid, type): Game.buildDayUrl's type 10 (day = the page) lists the pool; the types of
    * Game.buildMercenaryUrl (tid = a mercenary) hire one (11: its price leaves the money, the list
    * again), list the hired ones (12), give the rent-out terms of one (13), rent one out (14: price,
    * unit; at least its lowest rent in that unit, once) and dismiss one (15: the hired ones again).
    */
   private byte[] mercenaryRequest(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int type = q.getInt("type", -1);
      if (c == null) {
         return refusal(122, NO_MERCENARY, "Nobody is logged in.");
      }
      List<Mercenary> own = ownTroops(c);
      Integer page = hirePages.get(Integer.valueOf(c.id));
      Mercenary m = findMercenary(type == 11 ? hireList(c, page == null ? 0 : page.intValue()) : own, q.getInt("tid", -1));
      if (type == 10) {
         hirePages.put(Integer.valueOf(c.id), Integer.valueOf(q.getInt("day", 0)));
         return mercenaryList(hireList(c, q.getInt("day", 0)));
      } else if (type == 12) {
         return mercenaryList(own);
      } else if (m == null || type < 11 || type > 15) {
         return refusal(122, NO_MERCENARY, "There is no such mercenary (" + q.get("tid") + ").");
      } else if (type == 11) {
         if (c.gold < m.gold || c.silver < m.silver || c.bronze < m.bronze) {
            return refusal(122, NO_GOLD, "You cannot pay " + m.gold + " gold for " + m.name + ".");
         }
         c.gold -= m.gold;
         c.silver -= m.silver;
         c.bronze -= m.bronze;
         Mercenary hired = new Mercenary(nextTroopId++, m.id, m.name, m.level, m.gold, m.silver, m.bronze, m.intro);
         hired.minutes = HIRE_MINUTES;
         own.add(hired);
         hires.add(c.id + "/" + m.id);
         return mercenaryList(hireList(c, page == null ? 0 : page.intValue()));
      } else if (type == 13) {
         return rentTerms(m);
      } else if (type == 14) {
         int price = q.getInt("price", -1);
         int unit = q.getInt("unit", -1);
         int least = unit == 0 ? m.gold : unit == 1 ? m.silver : unit == 2 ? m.bronze : -1;
         if (m.rentPrice >= 0) {
            return refusal(122, LOW_RENT, m.name + " is rented out already.");
         }
         if (least < 0 || price <= 0 || price < least) {
            return refusal(122, LOW_RENT, "The rent of " + m.name + " is at least " + least + ".");
         }
         m.rentPrice = price;
         m.rentUnit = unit;
         m.minutes = RENT_MINUTES;
         rentals.add(c.id + "/" + m.id + "/" + price + "/" + unit);
         return mercenaryList(own);
      }
      own.remove(m);
      return mercenaryList(own);
   }

   /**
    * Game.parseUserList: b 122, s status 0, b (skipped), then readPlayerList: b n, n x (i id, i, b,
    * U name, b category, b variant, b, b level, i bitsA, i bitsB, i stats, i health, s stamina, i, s,
    * i, b, 11 x i, 2 x s, 5 x i, i minutes left, i level again (the list's middle column), i gold,
    * i silver, i bronze, b turnCount, U self-introduction, i, b skills 0, b item ids 0).
    */
   private byte[] mercenaryList(List<Mercenary> list) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(122);
      out.writeShort(0);
      out.writeByte(0);
      out.writeByte(list.size());
      for (Mercenary m : list) {
         out.writeInt(m.id);
         out.writeInt(0);
         out.writeByte(0);
         out.writeUTF(m.name);
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(m.level);
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(100 + 10 * m.level);
         out.writeShort(20);
         out.writeInt(0);
         out.writeShort(0);
         out.writeInt(0);
         out.writeByte(0);
         for (int i = 0; i < 11; i++) {
            out.writeInt(0);
         }
         out.writeShort(0);
         out.writeShort(0);
         for (int i = 0; i < 5; i++) {
            out.writeInt(0);
         }
         out.writeInt(m.minutes);
         out.writeInt(m.level);
         out.writeInt(m.gold);
         out.writeInt(m.silver);
         out.writeInt(m.bronze);
         out.writeByte(m.level);
         out.writeUTF(m.intro);
         out.writeInt(0);
         out.writeByte(0);
         out.writeByte(0);
      }
      return bytes.toByteArray();
   }

   /**
    * Game.parseBattleInfo (RentScreen.setData's Vector): b 122, s 0, b, b turnCount, b sideId 1,
    * b n, n x readItemDef (its skills: one active, kind 3, one automatic, kind 2), i, i, i (lowest
    * rent in gold, silver, bronze: its hire price), b tax %, s minutes, i advertising cost.
    */
   private byte[] rentTerms(Mercenary m) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(122);
      out.writeShort(0);
      out.writeByte(0);
      out.writeByte(m.level);
      out.writeByte(1);
      out.writeByte(2);
      String[] skills = {"Cleave", "Second Wind"};
      for (int i = 0; i < 2; i++) {
         out.writeShort(i + 1);
         out.writeByte(1);
         out.writeByte(3 - i);
         out.writeUTF(skills[i]);
         out.writeUTF("");
         out.writeShort(0);
         for (int k = 0; k < 8; k++) {
            out.writeByte(0);
         }
         out.writeShort(0);
         out.writeByte(0);
         for (int k = 0; k < 2; k++) {
            out.writeByte(0);
            out.writeShort(0);
            out.writeByte(0);
         }
      }
      out.writeInt(m.gold);
      out.writeInt(m.silver);
      out.writeInt(m.bronze);
      out.writeByte(RENT_TAX);
      out.writeShort(RENT_MINUTES);
      out.writeInt(0);
      return bytes.toByteArray();
   }

   /**
    * Section 0x10 (Game.readRecordList): b n, n x readRecord of a pet: s id, s variant = its slot,
    * U name, U text, b, b category 27, b, i, b, b, s lifetime -1; kind 3: b, s, b, s, b, i, b,
    * b level, 6 x s stats, b, s, b, s, b, b, b, b, s, b, s, s, b; then the wares bought (wareRecord).
    */
   private void writeBag(DataOutputStream out, GameCharacter c) throws IOException {
      List<Pet> own = c == null ? new ArrayList<Pet>() : petsOf(c.id);
      Map<Integer, Ware> wares = c == null ? new HashMap<Integer, Ware>() : wareSlots(c.id);
      out.writeByte(own.size() + wares.size());
      for (Pet p : own) {
         out.writeShort(4000 + p.slot);
         out.writeShort(p.slot);
         out.writeUTF(p.name);
         out.writeUTF("");
         out.writeByte(0);
         out.writeByte(27);
         out.writeByte(0);
         out.writeInt(0);
         out.writeByte(0);
         out.writeByte(0);
         out.writeShort(-1);
         out.writeByte(0);
         out.writeShort(0);
         out.writeByte(0);
         out.writeShort(0);
         out.writeByte(0);
         out.writeInt(0);
         out.writeByte(0);
         out.writeByte(p.level);
         for (int stat : p.stats) {
            out.writeShort(stat);
         }
         out.write(new byte[18]);
      }
      for (Map.Entry<Integer, Ware> ware : wares.entrySet()) {
         wareRecord(out, ware.getValue(), ware.getKey().intValue());
      }
   }

   /** readRecord of a ware, its price as its text (itemRecord). */
   private static void wareRecord(DataOutputStream out, Ware ware, int slot) throws IOException {
      itemRecord(out, ware.id, slot, ware.name, ware.price + " gold");
   }

   /**
    * readRecord of an item: s id, s variant (the slot; 0 in a shop's list), U name, U text, b level 1,
    * b category 28, b, i weight, b, b, s lifetime -1 (none), b count 1.
    */
   private static void itemRecord(DataOutputStream out, int id, int slot, String name, String text) throws IOException {
      out.writeShort(id);
      out.writeShort(slot);
      out.writeUTF(name);
      out.writeUTF(text);
      out.writeByte(1);
      out.writeByte(28);
      out.writeByte(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(-1);
      out.writeByte(1);
   }

   /** The wares in the character's bag by slot: the slots from 20 on that its pets leave free, in order. */
   private Map<Integer, Ware> wareSlots(int characterId) {
      Map<Integer, Ware> slots = new LinkedHashMap<Integer, Ware>();
      List<Ware> bag = bags.get(Integer.valueOf(characterId));
      int slot = 20;
      for (int i = 0; bag != null && i < bag.size(); i++, slot++) {
         while (findPet(petsOf(characterId), slot) != null) {
            slot++;
         }
         slots.put(Integer.valueOf(slot), bag.get(i));
      }
      return slots;
   }

   /**
    * r=81 buildItemUrl (pid, item = the item ids as hex ints): the first ware of the bag with the
    * first id is used up and gives back WARE_HEALTH health (up to FULL_HEALTH). Game.parseSlotResult:
    * b 81, s 0, i the slot, b result 2 (effects applied), s 1, the effect (type 12, code 0 = health,
    * value = the health gained), b 0 (no record); a refusal is b 81, s status, U text.
    */
   private byte[] useItem(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      byte[] ids = q.get("item") == null ? null : Request.hexToBytes(q.get("item"));
      int id = ids == null || ids.length < 4 ? -1 : ByteBuffer.wrap(ids).getInt();
      Map<Integer, Ware> wares = c == null ? new HashMap<Integer, Ware>() : wareSlots(c.id);
      Integer slot = null;
      for (Map.Entry<Integer, Ware> ware : wares.entrySet()) {
         if (slot == null && ware.getValue().id == id) {
            slot = ware.getKey();
         }
      }
      if (slot == null) {
         return refusal(81, NO_ITEM, "That is nothing to use.");
      }
      bags.get(c.id).remove(wares.get(slot));
      int gain = Math.min(WARE_HEALTH, Math.max(0, FULL_HEALTH - c.health));
      c.health += gain;
      uses.add(c.id + "/" + id);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(81);
      out.writeShort(0);
      out.writeInt(slot.intValue());
      out.writeByte(2);
      out.writeShort(1);
      out.write(new byte[]{12, 0, 0, 0});
      out.writeInt(gain);
      out.writeInt(0);
      out.writeByte(0);
      return bytes.toByteArray();
   }

   /**
    * r=43 buildPetUrl (pid, petid = the pet's item id, tid = its holder) -> Game.parseEntity: b 43,
    * s 0, then readObject(.., true, false): i id, U name, b, b, b element, b level, U text, i mana,
    * i maxMana, s attack, s weight, b weapon, 3 x i, 6 x s stats (the pet's, FusionPanel's order),
    * 6 x b, 7 x s, 6 x i, 3 x U (clan), b, b, i health, s stamina, 4 x s item slots, then its skills
    * (readItemList(dis, false): b n, n x (b slot, writeSkill)): every pet knows Bite at its level.
    */
   private byte[] petRecord(Request q) throws IOException {
      GameCharacter holder = characters.get(Integer.valueOf(q.getInt("tid", -1)));
      Pet pet = holder == null ? null : findPet(petsOf(holder.id), q.getInt("petid", -1) - 4000);
      if (pet == null) {
         return refusal(43, NO_PETS, "There is no such pet.");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(43);
      out.writeShort(0);
      out.writeInt(4000 + pet.slot);
      out.writeUTF(pet.name);
      out.write(new byte[3]);
      out.writeByte(pet.level);
      out.writeUTF(pet.name + " of " + holder.name);
      out.writeInt(0);
      out.writeInt(0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeByte(0);
      out.write(new byte[12]);
      for (int stat : pet.stats) {
         out.writeShort(stat);
      }
      out.write(new byte[6 + 14 + 24]);
      for (int i = 0; i < 3; i++) {
         out.writeUTF("");
      }
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(10 * pet.level);
      out.writeShort(0);
      out.write(new byte[8]);
      out.writeByte(1);
      out.writeByte(0);
      writeSkill(out, PET_SKILL, pet.level);
      return bytes.toByteArray();
   }

   /** The skill every pet knows (petRecord). */
   static final Lesson PET_SKILL = new Lesson(101, 9, "Bite", "Teeth first.", 0);

   private static Pet findPet(List<Pet> list, int slot) {
      for (Pet p : list) {
         if (p.slot == slot) {
            return p;
         }
      }
      return null;
   }

   /**
    * The fusion bonuses the second pet offers the main one: its three best stats, half of each, as
    * amount * 100 + attribute id (PetPanel.formatBonus), best first.
    */
   static int[] fusionBonuses(Pet second) {
      int[] bonus = new int[3];
      boolean[] used = new boolean[6];
      for (int b = 0; b < 3; b++) {
         int best = -1;
         for (int i = 0; i < 6; i++) {
            if (!used[i] && (best < 0 || second.stats[i] > second.stats[best])) {
               best = i;
            }
         }
         used[best] = true;
         bonus[b] = second.stats[best] / 2 * 100 + PET_STATS[best];
      }
      return bonus;
   }

   /**
    * r=44 buildPetFightUrl (pid, pet1, pet2 = bag slots, type) -> Game.parseStatBlock: b 44, s 0,
    * b row (1 the main pet, else the second), 6 x s that pet's stats, 3 x i bonuses, b chance %,
    * b label (-1: none). Type 1 / 2: the pet just chosen as main / second (the bonuses once both
    * are); type 3 fuses: the main pet gains the best bonus and a level, the second one is used up.
    */
   private byte[] petFusion(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int type = q.getInt("type", -1);
      List<Pet> own = c == null ? new ArrayList<Pet>() : petsOf(c.id);
      Pet main = findPet(own, q.getInt("pet1", -1));
      Pet second = q.getInt("pet2", -1) == q.getInt("pet1", -1) ? null : findPet(own, q.getInt("pet2", -1));
      Pet shown = type == 2 ? second : main;
      if (type < 1 || type > 3 || shown == null || type == 3 && second == null) {
         return refusal(44, NO_PETS, "Choose two different pets first.");
      }
      int[] bonus = second == null || main == null ? new int[3] : fusionBonuses(second);
      if (type == 3) {
         int k = 0;
         while (PET_STATS[k] != bonus[0] % 100) {
            k++;
         }
         main.stats[k] += bonus[0] / 100;
         main.level++;
         own.remove(second);
         fusions.add(c.id + "/" + main.slot + "+" + second.slot);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(44);
      out.writeShort(0);
      out.writeByte(type == 2 ? 2 : 1);
      for (int stat : shown.stats) {
         out.writeShort(stat);
      }
      for (int b : bonus) {
         out.writeInt(b);
      }
      out.writeByte(0);
      out.writeByte(-1);
      return bytes.toByteArray();
   }

   // ---- battle (r=33, 30, 36; job "battle") ----------------------------------------------------

   /** A foe an NPC sends into a fight (r=33 with mgid = the NPC): its name, health and attack. */
   public static final class Foe {
      public final String name;
      public final int health, attack;

      public Foe(String name, int health, int attack) {
         this.name = name;
         this.health = health;
         this.attack = attack;
      }
   }

   /** One fighter of a battle: the character (slot 0) or a foe (slots 10, 11, ...). */
   static final class Fighter {
      final int id, slot, maxHealth, attack;
      final byte kind;
      final String name;
      int health;

      Fighter(int id, int kind, String name, int slot, int health, int attack) {
         this.id = id;
         this.kind = (byte) kind;
         this.name = name;
         this.slot = slot;
         this.health = this.maxHealth = health;
         this.attack = attack;
      }
   }

   /** A character's battle: its fighters, its dice (seeded by the request's seed=) and turns. */
   static final class Fight {
      final int id;
      final GameCharacter character;
      final Random dice;
      final List<Fighter> fighters = new ArrayList<Fighter>();
      int turns;

      Fight(int id, GameCharacter character, Random dice) {
         this.id = id;
         this.character = character;
         this.dice = dice;
      }

      boolean sideDown(boolean foes) {
         for (Fighter f : fighters) {
            if ((f.slot >= 10) == foes && f.health > 0) {
               return false;
            }
         }
         return true;
      }
   }

   static final short NO_FIGHT = -34;
   /** The seconds a turn may take (the countdown the client shows); foes' ids start here. */
   static final int TURN_SECONDS = 30, FOE_ID_BASE = 50001;

   /** The foes of each fighting NPC, by NPC id; tests may change them. */
   public final Map<Integer, List<Foe>> foes = Collections.synchronizedMap(new HashMap<Integer, List<Foe>>());
   /** The battle requests, in order, for tests: "33/group", "30/target slot", "36/won" or "36/lost". */
   public final List<String> battleLog = Collections.synchronizedList(new ArrayList<String>());
   private final Map<Integer, Fight> fights = new HashMap<Integer, Fight>();
   private int nextFightId = 1;

   {
      npcs.add(new Npc(161, "Sergeant Vex", MAP_ID, START_X + 3, START_Y + 1, 1,
            "So you want a fight? My rats are hungry.", 33, "Fight the rats", ""));
      foes.put(161, new ArrayList<Foe>(java.util.Arrays.asList(new Foe("Field Rat", 20, 4), new Foe("Rat King", 30, 6))));
   }

   /**
    * r=33 buildBattleStartUrl (pid, mgid = the NPC whose foes fight, bs, p, hp, mp, ehp, emp, seed,
    * tm) -> Game.decodeRoomList: b 33, s 0, i battle id, b phase 1, s map, s turn seconds, b type 0,
    * b n, n x readNpc (writeFighter). The character stands in slot 0 with its health and attack,
    * the NPC's foes in slots 10, 11, ...; the request's seed= seeds the battle's dice.
    */
   private byte[] fightStart(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int group = q.getInt("mgid", -1);
      List<Foe> list = foes.get(group);
      battleLog.add("33/" + group);
      if (c == null || list == null) {
         return refusal(33, NO_FIGHT, "Nobody here wants a fight (group " + group + ").");
      }
      Fight fight = new Fight(nextFightId++, c, new Random(q.getInt("seed", random.nextInt())));
      fight.fighters.add(new Fighter(c.id, 2, c.name, 0, c.health, c.attack));
      for (int i = 0; i < list.size(); i++) {
         Foe foe = list.get(i);
         fight.fighters.add(new Fighter(FOE_ID_BASE + i, 1, foe.name, 10 + i, foe.health, foe.attack));
      }
      fights.put(c.id, fight);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(33);
      out.writeShort(0);
      out.writeInt(fight.id);
      out.writeByte(1);
      out.writeShort(c.mapId);
      out.writeShort(TURN_SECONDS);
      out.writeByte(0);
      out.writeByte(fight.fighters.size());
      for (Fighter f : fight.fighters) {
         writeFighter(out, f);
      }
      return bytes.toByteArray();
   }

   /**
    * readNpc: i id, b kind (2 the character, 1 a foe), U name, i mask, i attrs, i stats, b flags,
    * b slot, b level, i health, i max health (a foe's stat 2), s stamina, s power, s flags, b weapon.
    */
   private void writeFighter(DataOutputStream out, Fighter f) throws IOException {
      out.writeInt(f.id);
      out.writeByte(f.kind);
      out.writeUTF(f.name);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeByte(f.slot);
      out.writeByte(1);
      out.writeInt(f.health);
      out.writeInt(f.maxHealth);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeByte(0);
   }

   /**
    * r=30 buildBattleUrl (bid, pid, rnd, p = hex of the chosen target as a pet list: b n, n x (i id,
    * b slot)) -> Game.decodeHeader: b 30, b slot 0, i turn, s turn seconds, b kind 0, s n, n x 12-byte
    * records, n x U labels, b 0, b 0 messages. The rules: the character strikes the target it chose
    * (else the first foe standing) for attack + 0..attack, doubled on a critical (1 in 8); then every
    * foe standing strikes the character for attack + 0..attack/2. A battle it doesn't know gets a
    * turn with no records.
    */
   private byte[] fightTurn(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      Fight fight = c == null ? null : fights.get(c.id);
      byte[] chosen = q.get("p") == null ? new byte[0] : Request.hexToBytes(q.get("p"));
      int slot = chosen.length >= 6 ? chosen[5] : -1;
      battleLog.add("30/" + slot);
      List<byte[]> records = new ArrayList<byte[]>();
      List<String> labels = new ArrayList<String>();
      if (fight != null && fight.id == q.getInt("bid", -1)) {
         fight.turns++;
         Fighter hero = fight.fighters.get(0);
         Fighter target = null;
         for (Fighter f : fight.fighters) {
            if (f.slot >= 10 && f.health > 0 && (target == null || f.slot == slot)) {
               target = f;
            }
         }
         if (hero.health > 0 && target != null) {
            boolean critical = fight.dice.nextInt(8) == 0;
            int damage = (hero.attack + fight.dice.nextInt(hero.attack + 1)) * (critical ? 2 : 1);
            strike(hero, target, damage, critical, "Strike", records, labels);
         }
         for (Fighter foe : fight.fighters) {
            if (foe.slot >= 10 && foe.health > 0 && hero.health > 0) {
               strike(foe, hero, foe.attack + fight.dice.nextInt(foe.attack / 2 + 1), false, "Bite", records, labels);
            }
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(30);
      out.writeByte(0);
      out.writeInt(fight == null ? 0 : fight.turns);
      out.writeShort(TURN_SECONDS);
      out.writeByte(0);
      out.writeShort(records.size());
      for (byte[] record : records) {
         out.write(record);
      }
      for (String label : labels) {
         out.writeUTF(label);
      }
      out.writeByte(0);
      out.writeByte(0);
      return bytes.toByteArray();
   }

   /**
    * One strike as two Effect records: the head (b type 1, b code 70, b striker's slot, b 1
    * follow-up, s amount 0, s 0, s 0, b struck slot, b 0) labelled with the move, and its follow-up
    * (b kind 10 | 0x80 when critical, b code 71, b striker's slot, b stat 0 = HP, s -damage, s 0,
    * s 0, b struck slot, b 0) with no label. The struck fighter's health drops, to 0 at least.
    */
   private static void strike(Fighter from, Fighter to, int damage, boolean critical, String move,
         List<byte[]> records, List<String> labels) {
      to.health = Math.max(0, to.health - damage);
      ByteBuffer head = ByteBuffer.allocate(12);
      head.put((byte) 1).put((byte) 70).put((byte) from.slot).put((byte) 1);
      head.putShort((short) 0).putShort((short) 0).putShort((short) 0).put((byte) to.slot).put((byte) 0);
      ByteBuffer hit = ByteBuffer.allocate(12);
      hit.put((byte) (10 | (critical ? 0x80 : 0))).put((byte) 71).put((byte) from.slot).put((byte) 0);
      hit.putShort((short) -damage).putShort((short) 0).putShort((short) 0).put((byte) to.slot).put((byte) 0);
      records.add(head.array());
      records.add(hit.array());
      labels.add(move);
      labels.add("");
   }

   /**
    * r=36 buildBattleResultUrl (bid, pid, rnd, msg) -> Game.applyUpdate: b 36, s 0, i 0, b status 0,
    * s area 0, i 0, i 0, s 12 effect bytes (type 12, code 15: the gold won, which the client adds),
    * b 0 records, b 0, i 0 partner, U the outcome, b 0 messages.
    * A refusal: b 36, s status, i 0, U text. A won battle (no foe standing) pays 5 gold per foe; the character keeps the health it ends
    * with (at least 1). The battle is over either way.
    */
   private byte[] fightResult(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      Fight fight = c == null ? null : fights.remove(c.id);
      if (fight == null || fight.id != q.getInt("bid", -1)) {
         battleLog.add("36/none");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(36);
         out.writeShort(NO_FIGHT);
         out.writeInt(0);
         out.writeUTF("There is no such battle.");
         return bytes.toByteArray();
      }
      boolean won = fight.sideDown(true);
      battleLog.add(won ? "36/won" : "36/lost");
      int reward = won ? 5 * (fight.fighters.size() - 1) : 0;
      c.gold += reward;
      c.health = Math.max(1, fight.fighters.get(0).health);
      String outcome = won ? "Victory! The rats are beaten. +" + reward + " gold."
            : fight.sideDown(false) ? "Defeat. The rats drag you off the field." : "The fight is a draw.";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(36);
      out.writeShort(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeShort(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeShort(12);
      out.write(new byte[]{12, 15, 0, 0});
      out.writeInt(reward);
      out.writeInt(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeUTF(outcome);
      out.writeByte(0);
      return bytes.toByteArray();
   }

   // ---- the world-state reply (Game.decodeUpdate) -----------------------------------------------

   /**
    * Header: b tag, i time, i mapId, i heightH, i lastFlagZ, i gold, i silver, i bronze, i mask;
    * then one block per set bit of mask, from the low bit to the high one.
    */
   private byte[] update(int tag, GameCharacter c, int mask) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeInt(time());
      out.writeInt(c == null ? 0 : c.mapId);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(c == null ? 0 : c.gold);
      out.writeInt(c == null ? 0 : c.silver);
      out.writeInt(c == null ? 0 : c.bronze);
      out.writeInt(mask);
      for (int bit = 0; bit < 32; bit++) {
         int section = mask & 1 << bit;
         if (section != 0) {
            writeSection(out, section, c);
         }
      }
      return bytes.toByteArray();
   }

   private void writeSection(DataOutputStream out, int section, GameCharacter c) throws IOException {
      switch (section) {
         case S_PLAYER:
            writePlayer(out, c);
            break;
         case S_MISSION_BITS:
            writeMissionBits(out);
            break;
         case S_MISSIONS:
            writeMissions(out);
            break;
         case S_INVENTORY:
            // readRecordList: the pets and wares (writeBag)
            writeBag(out, c);
            break;
         case S_SKILLS:
            writeSkills(out, c);
            break;
         case S_PLAYER_LIST:
            // readPlayerList(dis, Vector): b n: 0
            out.writeByte(0);
            break;
         case S_UNITS:
            writeUnits(out, c);
            break;
         case S_UNIT_TEXTS:
            writeUnitTexts(out, c);
            break;
         case S_MESSAGES:
            // readMessages: b n: 0
            out.writeByte(0);
            break;
         case S_MAP:
            writeMap(out, c.mapId);
            break;
         case S_NPCS:
            writeNpcs(out, c.mapId);
            break;
         case S_NPC_ITEMS:
            writeNpcItems(out);
            break;
         case S_SKILL_TABLE:
            // readPairTable: b n, 0 = none
            out.writeByte(0);
            break;
         case S_BLOCKS:
            // readBlockTable: b n, 0 = keep the old tables
            out.writeByte(0);
            break;
         case S_TEMPLATES:
            // the character templates (b n: 0), then readItemList(dis, false) (b n: 0)
            out.writeByte(0);
            out.writeByte(0);
            break;
         case S_MODELS:
            // readMapData: ub n: 0
            out.writeByte(0);
            break;
         case S_SOUNDS:
            // readSoundData: ub n, below 2 = nothing more
            out.writeByte(0);
            break;
         case S_TILE_IMAGES:
            writeTileImages(out);
            break;
         case S_NEWS:
            writeNews(out, c);
            break;
         case S_AREA:
            // the area block (readAreaData): b state, 0 or below = nothing more
            out.writeByte(0);
            break;
         case S_SKIPPED:
            // i n, 0 = nothing more
            out.writeInt(0);
            break;
         case S_DAY_REWARDS:
            writeDayRewards(out, c);
            break;
         default:
            throw new IllegalStateException("no writer for section 0x" + Integer.toHexString(section));
      }
   }

   /**
    * Game.readPlayer: i id, 6 x s skills, i health, s stamina, s attack, s guard, b level, i mana,
    * i maxMana, i gold, i silver, i bronze, i ruby, 4 x s item slots, i avatarId, b tier, i goldAmount,
    * i kills, i defense bonus, i speed bonus, b weaponSlot, i weaponSlotBonus, i minutes, b armorSlot,
    * i armorSlotBonus, i minutes, b expMultiplier, b goldMultiplier, b classId, 3 x b, i statusFlags,
    * i spawnCount, U skillText, then the partner (readObject(.., true, true)): i 0 = none.
    */
   private void writePlayer(DataOutputStream out, GameCharacter c) throws IOException {
      out.writeInt(c.id);
      for (int i = 0; i < 6; i++) {
         out.writeShort(c.skills[i]);
      }
      out.writeInt(c.health);
      out.writeShort(c.stamina);
      out.writeShort(c.attack);
      out.writeShort(c.guard);
      out.writeByte(c.level);
      out.writeInt(c.mana);
      out.writeInt(c.maxMana);
      out.writeInt(c.gold);
      out.writeInt(c.silver);
      out.writeInt(c.bronze);
      out.writeInt(c.ruby);
      for (int i = 0; i < 4; i++) {
         out.writeShort(0);
      }
      out.writeInt(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeInt(0);
      // expMultiplier and goldMultiplier are the bag's rows and tier (ItemBag(Hero)): the Hero defaults 1, 1
      out.writeByte(1);
      out.writeByte(1);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeUTF("");
      out.writeInt(0);
   }

   /**
    * readEntities(dis, 1): s n, n x (Unit.read section 1: i id, i stamp, b x, b y, i bitsA, i bitsB,
    * i packed, b flags, b phase, b subState, i flagMask (0 = the client's default), i extra, b sortKey,
    * b (skipped), b rank; then the partner short record readObject(.., false, false): i 0 = none).
    * The units are the characters in the world on the player's map, the player among them.
    */
   private void writeUnits(DataOutputStream out, GameCharacter c) throws IOException {
      List<GameCharacter> units = unitsOnMap(c.mapId);
      out.writeShort(units.size());
      for (int i = 0; i < units.size(); i++) {
         GameCharacter u = units.get(i);
         out.writeInt(u.id);
         writeUnitPosition(out, u);
         out.writeInt(0);
      }
   }

   /**
    * Unit.read section 1 after the id: i stamp (-1: in no group, see Game.linkEntityParents), b x,
    * b y, i bitsA, i bitsB, i packedStats, b flags, b phase, b subState, i flagMask, i extra,
    * b sortKey, b (skipped), b rank.
    */
   private void writeUnitPosition(DataOutputStream out, GameCharacter u) throws IOException {
      out.writeInt(-1);
      out.writeByte(u.x);
      out.writeByte(u.y);
      out.writeInt(u.bitsA);
      out.writeInt(u.bitsB);
      out.writeInt(u.packedStats);
      out.writeByte(u.flags);
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
   }

   /** Unit.read section 2 after the id: U title, U description, b level, i tag, U note, b tier, b facing. */
   private void writeUnitText(DataOutputStream out, GameCharacter u) throws IOException {
      out.writeUTF(u.name);
      out.writeUTF("");
      out.writeByte(u.level);
      out.writeInt(0);
      out.writeUTF("");
      out.writeByte(0);
      out.writeByte(u.facing);
   }

   /**
    * readEntities(dis, 2): s n, n x (Unit.read section 2: i id, U title, U description, b level,
    * i tag, U note, b tier, b facing); no partner record.
    */
   private void writeUnitTexts(DataOutputStream out, GameCharacter c) throws IOException {
      List<GameCharacter> units = unitsOnMap(c.mapId);
      out.writeShort(units.size());
      for (int i = 0; i < units.size(); i++) {
         GameCharacter u = units.get(i);
         out.writeInt(u.id);
         writeUnitText(out, u);
      }
   }

   /**
    * i mapId, b (skipped), U subtitle, i zoneFlags, then TileMap.load: U title, U (skipped), b layers,
    * ub width, ub height, b n blocked words (0: all walkable), layers x height x width b frame (0: the
    * ground), ub tiles, ub frames, tiles x (b sheet size cols<<4|rows, ub height, b palette|transform<<6,
    * s imageId), b animations (0), b objects (0).
    */
   private void writeMap(DataOutputStream out, int mapId) throws IOException {
      out.writeInt(mapId);
      out.writeByte(0);
      out.writeUTF("");
      out.writeInt(0);
      out.writeUTF(mapTitle(mapId));
      out.writeUTF("");
      out.writeByte(1);
      out.writeByte(MAP_WIDTH);
      out.writeByte(MAP_HEIGHT);
      out.writeByte(0);
      for (int cell = 0; cell < MAP_WIDTH * MAP_HEIGHT; cell++) {
         out.writeByte(0);
      }
      out.writeByte(1);
      out.writeByte(1);
      out.writeByte(0x11);
      out.writeByte(24);
      out.writeByte(0);
      out.writeShort(GROUND_IMAGE_ID);
      out.writeByte(0);
      out.writeByte(0);
   }

   /**
    * Mission.readAll(dis, 1, false): s n, per NPC s typeId, U title, b kind 0, b column, b row,
    * b facing | category << 4 (no quest mark), s bitsA 0 (no model; size stays 0), b type 0,
    * b enabled 1, b (skipped), b active 1, z showPanel false (the greeting opens the script),
    * b phase 0 (stands still), b rangeX, b rangeY, U name; the function row (Npc.node) as one of:
    * b n rows (s id = the action, U label, s stat, s 0, s step 0, b flags 0), b n goals (s id = the
    * action, U label, s count 0, b flags 0), b n reward rows (s id = the action, U label, s count 0,
    * b flags 0: shown whatever the quest states); U startText, U endText (none: no quest texts),
    * U hint = the greeting; b n quest items (s mission, writeConditions, i map, i the NPC: owned
    * here).
    */
   private void writeNpcs(DataOutputStream out, int mapId) throws IOException {
      List<Npc> here = new ArrayList<Npc>();
      synchronized (npcs) {
         for (Npc npc : npcs) {
            if (npc.mapId == mapId) {
               here.add(npc);
            }
         }
      }
      out.writeShort(here.size());
      for (Npc npc : here) {
         out.writeShort(npc.id);
         out.writeUTF(npc.title);
         out.writeByte(0);
         out.writeByte(npc.x);
         out.writeByte(npc.y);
         out.writeByte(npc.facing);
         out.writeShort(0);
         out.writeByte(0);
         out.writeByte(1);
         out.writeByte(0);
         out.writeByte(1);
         out.writeBoolean(false);
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(0);
         out.writeUTF(npc.title);
         for (int node : new int[]{9, 31, 40}) {
            // the rows, the goals, the reward rows: the function row among them
            out.writeByte(npc.node == node ? 1 : 0);
            if (npc.node == node) {
               out.writeShort(npc.action);
               out.writeUTF(npc.actionLabel);
               if (node == 9) {
                  out.writeShort(npc.stat);
                  out.writeShort(0);
               }
               out.writeShort(0);
               out.writeByte(0);
            }
         }
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF(npc.greeting);
         List<Quest> held = heldBy(npc);
         out.writeByte(held.size());
         for (Quest quest : held) {
            out.writeShort(quest.id);
            writeConditions(out);
            out.writeInt(npc.mapId);
            out.writeInt(npc.id);
         }
      }
   }

   /**
    * readSpriteData: ub n (shorts that follow as ids and masks, 3 per image), per image s id,
    * s frame mask 0-11, s frame mask 12-23, and for frame 0: s length, the PNG bytes. The map's one
    * image goes, whatever ids the client listed in i= (its encoding, encodeShorts, is not known here).
    */
   private void writeTileImages(DataOutputStream out) throws IOException {
      byte[] png = groundImage();
      out.writeByte(3);
      out.writeShort(GROUND_IMAGE_ID);
      out.writeShort(1);
      out.writeShort(0);
      out.writeShort(png.length);
      out.write(png);
   }

   /** The billing stand-in that r=87 makes its orders at (main's second port, or a test's); null refuses every purchase. */
   public BillingServerStub billing;
   /** The r=87 purchases asked, as "pid/rmb/type -> order id", in order; for tests. */
   public final List<String> orders = Collections.synchronizedList(new ArrayList<String>());
   static final short NO_BILLING = -26;
   private int nextOrder = 1;

   /**
    * r=87 buildPurchaseUrl(type, rmb) (pid, rmb, type) -> Game.parseResultCode (a reading: the code
    * ties no parser to r=87): b 87, s 0, U the order id, b 0. The order (rmb yuan, its price in fen)
    * is made known to the billing stand-in, which answers it unpaid. Without a billing stand-in, a
    * character or a positive rmb: b 87, s NO_BILLING, U the refusal.
    */
   private byte[] purchase(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int rmb = q.getInt("rmb", 0);
      if (billing == null || c == null || rmb <= 0) {
         return refusal(87, NO_BILLING, "Purchases are not available (rmb " + rmb + ").");
      }
      String orderId = "G" + c.id + "-" + nextOrder++;
      billing.addOrder(orderId, rmb + " yuan top-up", rmb * 100);
      orders.add(c.id + "/" + rmb + "/" + q.getInt("type", -1) + " -> " + orderId);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(87);
      out.writeShort(0);
      out.writeUTF(orderId);
      out.writeByte(0);
      return bytes.toByteArray();
   }

   // ---- world map, map jumps and the task list (r=90, r=91, section 8) ---------------------------

   /** The second map of this server: the same open field under another title. */
   static final int SHORE_ID = 1020;
   static final short NO_PLACE = -28;

   /** A place of the world map (the client's Place): the map it is, its title and text, and where
    * it is marked on the map picture. */
   public static final class MapPlace {
      public final int mapId;
      public final String title;
      public final String detail;
      public final int x, y;

      public MapPlace(int mapId, String title, String detail, int x, int y) {
         this.mapId = mapId;
         this.title = title;
         this.detail = detail;
         this.x = x;
         this.y = y;
      }
   }

   /** The one region (code 1) of the world map: every map of this server. */
   public final List<MapPlace> places = Collections.synchronizedList(new ArrayList<MapPlace>());

   /**
    * A mission of the task list (the client's Item2, section 8): the NPC who gives it (a jump with
    * op 11 goes next to it) and its target, a map cell (op 12 goes there).
    */
   public static final class Quest {
      public final int id;
      public final String title;
      public final String summary;
      public final int npcId;
      public final int targetMap, targetX, targetY;
      /** The NPC that holds its end (section 0x4000), 0 none; one of the toll's things is given up
       * there to end it (record steps of count -1: a kind-5 script choice). */
      public int holder;
      public String[] toll = {};

      public Quest(int id, String title, String summary, int npcId, int targetMap, int targetX, int targetY) {
         this.id = id;
         this.title = title;
         this.summary = summary;
         this.npcId = npcId;
         this.targetMap = targetMap;
         this.targetX = targetX;
         this.targetY = targetY;
      }
   }

   /** The missions every character has. */
   public final List<Quest> quests = Collections.synchronizedList(new ArrayList<Quest>());
   /** Every r=91 as "op/aid", and every jump done as "character/map/x/y", in order; for tests. */
   public final List<String> aidRequests = Collections.synchronizedList(new ArrayList<String>());
   public final List<String> jumps = Collections.synchronizedList(new ArrayList<String>());

   {
      places.add(new MapPlace(MAP_ID, "Stand-in field", "Grass as far as the eye can see.", 70, 90));
      places.add(new MapPlace(SHORE_ID, "Stand-in shore", "Sand, gulls and the sea.", 160, 210));
      quests.add(new Quest(501, "A letter for the shore", "Old Wen asks you to take his letter to the shore.",
            101, SHORE_ID, 8, 6));
   }

   /** The NPCs whose script nodes the loop carries out: a stat change, a fight, a paid choice. */
   {
      Npc sage = new Npc(181, "Sage Liu", MAP_ID, START_X - 1, START_Y + 2, 3,
            "Tired? My tonic makes the arm strong.", 2, "Drink the tonic", "");
      sage.node = 9;
      sage.stat = 4;
      npcs.add(sage);
      Npc warden = new Npc(182, "Warden Hu", MAP_ID, START_X + 1, START_Y + 2, 3,
            "The gate guards want a sparring partner.", 182, "Spar with the guards", "");
      warden.node = 31;
      npcs.add(warden);
      foes.put(182, new ArrayList<Foe>(java.util.Arrays.asList(new Foe("Gate Guard", 25, 5))));
      Npc pedlar = new Npc(183, "Pedlar Qiu", MAP_ID, START_X + 2, START_Y - 1, 1,
            "Back from your errand? The road toll is one of your trinkets.", 0, "", "");
      pedlar.node = 0;
      npcs.add(pedlar);
      Quest toll = new Quest(502, "The pedlar's toll", "Pedlar Qiu lets you pass for one of your trinkets.",
            183, MAP_ID, START_X + 3, START_Y - 1);
      toll.holder = 183;
      toll.toll = new String[]{"Copper ring", "Silk scarf"};
      quests.add(toll);
   }

   private MapPlace placeOf(int mapId) {
      synchronized (places) {
         for (MapPlace place : places) {
            if (place.mapId == mapId) {
               return place;
            }
         }
      }
      return null;
   }

   private String mapTitle(int mapId) {
      MapPlace place = placeOf(mapId);
      return place == null ? "Stand-in field" : place.title;
   }

   private Npc npcOf(int id) {
      synchronized (npcs) {
         for (Npc npc : npcs) {
            if (npc.id == id) {
               return npc;
            }
         }
      }
      return null;
   }

   /**
    * r=90 buildMapUrl(map) (pid, map, type 1) -> Game.parseMapResponse: the region of a known map
    * (or region 1 itself): b 90, s code 1, the places (readInfoList: b n, n x (i code = the map,
    * U title, U detail, s placeType 0, s x, s y, b alert 0)), the bounds (readShortTable: s 0 =
    * none), b 1 and the two pictures (s length, PNG): the map and the corner. Else a refusal.
    */
   private byte[] worldMap(Request q) throws IOException {
      int map = q.getInt("map", 0);
      if (map != 1 && placeOf(map) == null) {
         return refusal(90, NO_PLACE, "No world map shows map " + map + ".");
      }
      List<MapPlace> all;
      synchronized (places) {
         all = new ArrayList<MapPlace>(places);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(90);
      out.writeShort(1);
      out.writeByte(all.size());
      for (MapPlace place : all) {
         out.writeInt(place.mapId);
         out.writeUTF(place.title);
         out.writeUTF(place.detail);
         out.writeShort(0);
         out.writeShort(place.x);
         out.writeShort(place.y);
         out.writeByte(0);
      }
      out.writeShort(0);
      out.writeByte(1);
      byte[] picture = mapPicture(all);
      out.writeShort(picture.length);
      out.write(picture);
      byte[] corner = compass();
      out.writeShort(corner.length);
      out.write(corner);
      return bytes.toByteArray();
   }

   /**
    * r=91 buildAidUrl(aid, op) (pid, aid, op) -> Game.parseResponse; op is the client's screen action.
    * 13: the NPCs of map aid (code 0, b n, n x (s id, U title, U greeting, s 0, b 0, b 0, b price 1:
    * jumps allowed)); 16: where NPC aid stands (code 3, s id, U title, U text); jumps (code 1, s map,
    * U its title): 14 to map aid's start cell, 17 next to NPC aid, 11 next to mission aid's NPC, 12 to
    * its target. Anything else: b 91, s status (negative), U text.
    */
   private byte[] aid(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int op = q.getInt("op", -1);
      int aid = q.getInt("aid", -1);
      aidRequests.add(op + "/" + aid);
      Quest quest = null;
      synchronized (quests) {
         for (Quest each : quests) {
            if (each.id == aid) {
               quest = each;
            }
         }
      }
      Npc npc = npcOf(op == 11 && quest != null ? quest.npcId : aid);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(91);
      if (c == null) {
         return refusal(91, UNKNOWN_ACCOUNT, "Not logged in.");
      } else if (op == 13 && placeOf(aid) != null) {
         List<Npc> here = new ArrayList<Npc>();
         synchronized (npcs) {
            for (Npc each : npcs) {
               if (each.mapId == aid) {
                  here.add(each);
               }
            }
         }
         if (here.isEmpty()) {
            return refusal(91, NO_PLACE, "Nobody to meet at " + mapTitle(aid) + ".");
         }
         out.writeShort(0);
         out.writeByte(here.size());
         for (Npc each : here) {
            out.writeShort(each.id);
            out.writeUTF(each.title);
            out.writeUTF(each.greeting);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(1);
         }
      } else if (op == 16 && npc != null) {
         out.writeShort(3);
         out.writeShort(npc.id);
         out.writeUTF(npc.title);
         out.writeUTF(npc.title + " stands on " + mapTitle(npc.mapId) + " at (" + npc.x + ", " + npc.y + ").");
      } else if (op == 14 && placeOf(aid) != null) {
         jump(c, aid, START_X, START_Y, out);
      } else if ((op == 17 || op == 11 && quest != null) && npc != null) {
         // The cell the NPC faces (0 right, 1 left, 2 down, 3 up).
         jump(c, npc.mapId, npc.x + (npc.facing == 0 ? 1 : npc.facing == 1 ? -1 : 0),
               npc.y + (npc.facing == 2 ? 1 : npc.facing == 3 ? -1 : 0), out);
      } else if (op == 12 && quest != null) {
         jump(c, quest.targetMap, quest.targetX, quest.targetY, out);
      } else {
         return refusal(91, NO_PLACE, "No way there (op " + op + ", aid " + aid + ").");
      }
      return bytes.toByteArray();
   }

   /** Puts the character on the map at the cell (others see it leave and arrive) and answers code 1. */
   private void jump(GameCharacter c, int mapId, int x, int y, DataOutputStream out) throws IOException {
      c.mapId = mapId;
      c.x = x;
      c.y = y;
      c.changed = ++changes;
      jumps.add(c.id + "/" + mapId + "/" + x + "/" + y);
      out.writeShort(1);
      out.writeShort(mapId);
      out.writeUTF(mapTitle(mapId));
   }

   /**
    * Section 8 (decodeUpdate: b n, n x Item2.readFromStream): the missions, field by field. The NPC
    * line of the task list is the NPC's title and map with its cell (prereqText, completeText,
    * scriptFlag, scriptType), the target line the target's map and cell (triggerNpc = the map,
    * triggerText, triggerType, triggerParam); mapX/mapY (the target cell) give the jump its cost line.
    */
   private void writeMissions(DataOutputStream out) throws IOException {
      List<Quest> all;
      synchronized (quests) {
         all = new ArrayList<Quest>(quests);
      }
      out.writeByte(all.size());
      for (Quest quest : all) {
         writeQuest(out, quest, false);
      }
   }

   /**
    * The first fields of a mission record: its three conditions (category, difficulty, rewardGold,
    * minLevel; stageIndex ...; areaType ... needItemId: b kind, b mode, i amount, s value), none.
    */
   private static void writeConditions(DataOutputStream out) throws IOException {
      for (int i = 0; i < 3; i++) {
         out.writeByte(0);
         out.writeByte(0);
         out.writeInt(0);
         out.writeShort(0);
      }
   }

   /** Step ids of a toll's things (TOLL_ITEM + its index). */
   static final int TOLL_ITEM = 20001;

   /**
    * Item2.readFromStream: a mission as section 8 lists it or, held, as its holder's quest item
    * (section 0x4000): there its steps are the toll (count -1 each), mapX/mapY the map and the
    * holder (owned there), and no NPC ids nor bonuses, so that its end asks only the toll.
    */
   private void writeQuest(DataOutputStream out, Quest quest, boolean held) throws IOException {
      Npc npc = npcOf(quest.npcId);
      out.writeShort(quest.id);
      out.writeUTF(quest.title);
      out.writeUTF(quest.summary);
      writeConditions(out);
      for (int i = 0; i < 3; i++) {
         // goal: i target (0: none), U text, b needed, b count
         out.writeInt(0);
         out.writeUTF("");
         out.writeByte(0);
         out.writeByte(0);
      }
      for (int i = 0; i < 4; i++) {
         // step: i id, U text, b flag
         boolean toll = held && i < quest.toll.length;
         out.writeInt(toll ? TOLL_ITEM + i : 0);
         out.writeUTF(toll ? quest.toll[i] : "");
         out.writeByte(toll ? -1 : 0);
      }
      out.writeShort(0); // maxCount
      out.writeShort(held ? 0 : quest.npcId); // startNpcId
      out.writeShort(held ? 0 : quest.npcId); // endNpcId
      for (int i = 0; i < 5; i++) {
         // startDialog, midDialog, endDialog, failDialog, hintText
         out.writeUTF("");
      }
      out.writeBoolean(false); // isHidden
      out.writeBoolean(true); // canAbandon
      out.writeBoolean(true); // isMain
      out.writeBoolean(false); // isRepeatable
      out.writeShort(-1); // prerequisiteMission
      out.writeUTF(npc == null ? "" : npc.title);
      out.writeUTF(npc == null ? "" : mapTitle(npc.mapId));
      out.writeByte(npc == null ? -1 : npc.x);
      out.writeByte(npc == null ? -1 : npc.y);
      out.writeShort(quest.targetMap);
      out.writeUTF(mapTitle(quest.targetMap));
      out.writeByte(quest.targetX);
      out.writeByte(quest.targetY);
      out.writeBoolean(false); // isSpecial
      out.writeShort(held ? 0 : -1); // bonusItemId
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(held ? 0 : -1); // bonusPoints
      out.writeShort(0); // sceneId
      out.writeShort(0); // spawnFlag
      out.writeInt(held ? MAP_ID : quest.targetX); // mapX
      out.writeInt(held ? quest.holder : quest.targetY); // mapY
      for (int i = 0; i < 4; i++) {
         // worldX, worldY, worldRadius, worldAngle: -1 = none
         out.writeInt(-1);
      }
   }

   private List<Quest> heldBy(Npc npc) {
      List<Quest> held = new ArrayList<Quest>();
      synchronized (quests) {
         for (Quest quest : quests) {
            if (quest.holder == npc.id) {
               held.add(quest);
            }
         }
      }
      return held;
   }

   /**
    * Section 4 (decodeUpdate: 1000 bytes, Item2.missionBits, two bits an id, four ids a byte): the
    * missions of section 8 are accepted (bit 0x1).
    */
   private void writeMissionBits(DataOutputStream out) throws IOException {
      byte[] bits = new byte[1000];
      synchronized (quests) {
         for (Quest quest : quests) {
            bits[quest.id >> 2] |= 1 << ((quest.id & 3) << 1);
         }
      }
      out.write(bits);
   }

   /** The NPCs whose quest items the r=13 being answered asks for (npc=). */
   private final List<Npc> askedNpcs = new ArrayList<Npc>();

   /**
    * Section 0x4000 (Mission.readAll(dis, 2, false): s n, per NPC s id, b n, n x writeQuest held):
    * the quest items of the NPCs an r=13 buildNpcUrl asked for (npc= hex of their ids as shorts);
    * the client merges them into its NPCs and opens the last one's script (Game.updateAll).
    */
   private void writeNpcItems(DataOutputStream out) throws IOException {
      out.writeShort(askedNpcs.size());
      for (Npc npc : askedNpcs) {
         List<Quest> held = heldBy(npc);
         out.writeShort(npc.id);
         out.writeByte(held.size());
         for (Quest quest : held) {
            writeQuest(out, quest, true);
         }
      }
   }

   /** The world map picture: sea, two islands, each place marked with a dot and a ring. */
   private byte[] mapPicture(List<MapPlace> all) throws IOException {
      BufferedImage image = new BufferedImage(240, 300, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = image.createGraphics();
      g.setColor(new java.awt.Color(0x2d6fa3));
      g.fillRect(0, 0, 240, 300);
      g.setColor(new java.awt.Color(0x6aa84f));
      g.fillOval(15, 30, 130, 120);
      g.setColor(new java.awt.Color(0xe0c77a));
      g.fillOval(105, 160, 120, 110);
      for (MapPlace place : all) {
         g.setColor(new java.awt.Color(0xe68600));
         g.fillOval(place.x - 5, place.y - 5, 10, 10);
         g.setColor(java.awt.Color.WHITE);
         g.drawOval(place.x - 7, place.y - 7, 14, 14);
      }
      g.dispose();
      return png(image);
   }

   /** The corner picture: a small compass rose. */
   private byte[] compass() throws IOException {
      BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics2D g = image.createGraphics();
      g.setColor(new java.awt.Color(0xf6d975));
      g.fillPolygon(new int[]{12, 15, 12, 9}, new int[]{1, 12, 23, 12}, 4);
      g.fillPolygon(new int[]{1, 12, 23, 12}, new int[]{12, 9, 12, 15}, 4);
      g.dispose();
      return png(image);
   }

   private static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      return png.toByteArray();
   }

   // ---- marriage hub, login rewards, weddings (sections 0x200000, 0x20000000; r=23); options ------

   /**
    * Each character's spouse, by character name (none = unmarried); tests may set it, and the system
    * property stub.married ("name:spouse,...") for a run.
    */
   public final Map<String, String> partners = Collections.synchronizedMap(new HashMap<String, String>());

   {
      for (String couple : System.getProperty("stub.married", "").split(",")) {
         String[] names = couple.split(":");
         if (names.length == 2) {
            partners.put(names[0], names[1]);
         }
      }
   }
   /** The day of the seven-day login reward week every character is on (Game.counter). */
   public static final int REWARD_DAY = 3, REWARD_DAYS = 7;
   /** The reward days each character has claimed, as "character id/day"; also the order of claims. */
   public final List<String> claims = Collections.synchronizedList(new ArrayList<String>());

   /**
    * A row of a wedding list (Game.parseItemList2 into WeddingEntry): where, whether taken (flag),
    * the couple (text, note) and the style (kind).
    */
   public static final class Wedding {
      public final String place;
      public final int flag, kind;
      public final String first, second;

      public Wedding(String place, int flag, int kind, String first, String second) {
         this.place = place;
         this.flag = flag;
         this.kind = kind;
         this.first = first;
         this.second = second;
      }
   }

   /** The wedding lists by mode (r=23 type): 1 the halls to apply for, 0 the ceremonies. */
   public final Map<Integer, List<Wedding>> weddings = Collections.synchronizedMap(new HashMap<Integer, List<Wedding>>());

   {
      weddings.put(1, new ArrayList<Wedding>(java.util.Arrays.asList(new Wedding("Rose Hall", 0, 0, "", ""),
            new Wedding("Lotus Garden", 1, 1, "Ann", "Bo"))));
      weddings.put(0, new ArrayList<Wedding>(java.util.Arrays.asList(new Wedding("Lotus Garden", 1, 1, "Ann", "Bo"))));
   }

   /**
    * The option table of the login reply (Game.readTypeTable into Strings.subOptions): b n, n x
    * (b code, U name, U description, U extra, b level). The client groups the options by extra.
    */
   static final String[][] OPTIONS = {
      {"1", "North", "The northern realm.", "Realm"},
      {"2", "South", "The southern realm.", "Realm"},
      {"3", "Warrior", "Fights up close.", "Calling"},
   };

   private void writeOptions(DataOutputStream out) throws IOException {
      out.writeByte(OPTIONS.length);
      for (String[] option : OPTIONS) {
         out.writeByte(Integer.parseInt(option[0]));
         out.writeUTF(option[1]);
         out.writeUTF(option[2]);
         out.writeUTF(option[3]);
         out.writeByte(1);
      }
   }

   /**
    * Section 0x200000 (Game.readHeader): b n news lines (one), then b 1 account record: i friends
    * online (the characters in the world), i capacity, U spouse ("" = none), b spouse online,
    * i wedding invitations, i weddings to bless (the ceremonies), U, U (the two war notices: the cup
    * as the nation war, no other), U notice (the cup), i the last summary number (0).
    */
   private void writeNews(DataOutputStream out, GameCharacter c) throws IOException {
      out.writeByte(1);
      out.writeUTF("Welcome to the stand-in server.");
      out.writeByte(1);
      int online = 0;
      GameCharacter spouse = null;
      String partner = partners.get(c.name);
      for (GameCharacter other : characters.values()) {
         online += other.inWorld ? 1 : 0;
         spouse = other.name.equals(partner) ? other : spouse;
      }
      out.writeInt(online);
      out.writeInt(50);
      out.writeUTF(partner == null ? "" : partner);
      out.writeBoolean(spouse != null && spouse.inWorld);
      out.writeInt(weddings.get(0).size());
      out.writeInt(weddings.get(0).size());
      out.writeUTF(CUP_NAME);
      out.writeUTF("");
      out.writeUTF(CUP_NAME);
      out.writeInt(0);
   }

   /**
    * Section 0x20000000: i (skipped), i today (REWARD_DAY, sent back as day=), U (skipped), then
    * readObjectList: b n days, n x (MailInfo.read: i, i, U title, U, U, i experience, i gold,
    * i energy, 4 x i, s, b, l, l; b 1 tool follows, the tool (readRecord, category 28: kind 5, one
    * count byte), b state: 0 claimed, 1 today's and not claimed, 2 a later day). Day d gives 10 x d
    * (the client adds it to its stat 15, goldCount) and the tool "Gift d".
    */
   private void writeDayRewards(DataOutputStream out, GameCharacter c) throws IOException {
      out.writeInt(0);
      out.writeInt(REWARD_DAY);
      out.writeUTF("");
      out.writeByte(REWARD_DAYS);
      for (int day = 1; day <= REWARD_DAYS; day++) {
         out.writeInt(0);
         out.writeInt(0);
         out.writeUTF("Day " + day);
         out.writeUTF("");
         out.writeUTF("");
         out.writeInt(10 * day);
         for (int i = 0; i < 6; i++) {
            out.writeInt(0);
         }
         out.writeShort(0);
         out.writeByte(0);
         out.writeLong(0L);
         out.writeLong(0L);
         out.writeByte(1);
         itemRecord(out, 3000 + day, 0, "Gift " + day, "A login reward.");
         out.writeByte(day < REWARD_DAY || claims.contains(c.id + "/" + day) ? 0 : day == REWARD_DAY ? 1 : 2);
      }
   }

   /**
    * r=13 with the reward section alone (b=0x20000000, day=the day) claims that day's reward (a
    * reading: the client's claimLoginReward has no request of its own): b 13, s 0, s 10 when it is
    * today's and not yet claimed (the day's 10 x d gold is added), else s 0 (nothing granted).
    */
   private byte[] claimReward(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      int day = q.getInt("day", -1);
      boolean granted = c != null && day == REWARD_DAY && !claims.contains(c.id + "/" + day);
      if (granted) {
         claims.add(c.id + "/" + day);
         c.gold += 10 * day;
      }
      return new byte[]{13, 0, 0, 0, (byte) (granted ? 10 : 0)};
   }

   /**
    * r=23 buildListUrl (pid, page, psize, type = the mode, stype, value) -> Game.parseItemList2 (a
    * reading: no request is tied to the wedding lists): b 23, s n, b mode, i page, n x (i number,
    * i, U first, i, U second, b flag, b kind, U place). With stype 1 the asker first takes part in
    * the wedding numbered value (takePart).
    */
   private byte[] weddingList(Request q) throws IOException {
      List<Wedding> list = weddings.get(q.getInt("type", -1));
      if (list == null) {
         return refusal(23, NOT_HANDLED, "There is no such wedding list.");
      }
      String refused = q.getInt("stype", 0) == 1 ? takePart(characterOf(q, false), list, q.getInt("value", 0) - 1) : null;
      if (refused != null) {
         return refusal(23, NOT_HANDLED, refused);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(23);
      out.writeShort(list.size());
      out.writeByte(q.getInt("type", 0));
      out.writeInt(q.getInt("page", 0));
      for (int i = 0; i < list.size(); i++) {
         Wedding w = list.get(i);
         out.writeInt(i + 1);
         out.writeInt(0);
         out.writeUTF(w.first);
         out.writeInt(0);
         out.writeUTF(w.second);
         out.writeByte(w.flag);
         out.writeByte(w.kind);
         out.writeUTF(w.place);
      }
      return bytes.toByteArray();
   }

   /** The fee of a wedding (the client's question names it), in gold. */
   static final int WEDDING_FEE = 399;
   /** Every yes to a wedding row, as "name books place" or "name attends place"; for tests. */
   public final List<String> weddingLog = Collections.synchronizedList(new ArrayList<String>());

   /**
    * The asker's yes to row number row of a wedding list: in the ceremonies it attends the wedding;
    * in the halls a married character books a free hall for WEDDING_FEE gold, and the hall, taken
    * by the couple, joins the ceremonies. Returns the refusal, or null.
    */
   private String takePart(GameCharacter c, List<Wedding> list, int row) {
      if (c == null || row < 0 || row >= list.size()) {
         return "There is no such wedding.";
      }
      Wedding w = list.get(row);
      String partner = partners.get(c.name);
      if (list != weddings.get(1)) {
         weddingLog.add(c.name + " attends " + w.place);
         return null;
      } else if (partner == null || w.flag != 0 || c.gold < WEDDING_FEE) {
         return partner == null ? "Only the married can book a hall." : w.flag != 0 ? w.place + " is taken."
               : "A wedding costs " + WEDDING_FEE + " gold.";
      }
      c.gold -= WEDDING_FEE;
      list.set(row, new Wedding(w.place, 1, w.kind, c.name, partner));
      weddings.get(0).add(list.get(row));
      weddingLog.add(c.name + " books " + w.place);
      return null;
   }

   /**
    * A record of the detail list (Game.parseItemDetails into TimeRecord, shown by ItemListPanel);
    * the fields keep the client's names.
    */
   public static final class Detail {
      public final int id;
      public final String name, phone, address, remark, title;

      public Detail(int id, String name, String phone, String address, String remark, String title) {
         this.id = id;
         this.name = name;
         this.phone = phone;
         this.address = address;
         this.remark = remark;
         this.title = title;
      }
   }

   /** The detail list, and the id of the record marked as the asker's own (drawn red). */
   public final List<Detail> details = Collections.synchronizedList(new ArrayList<Detail>(java.util.Arrays.asList(
         new Detail(1, "Red Banner", "Ann", "East gate", "Open to all.", "Banner"),
         new Detail(2, "Blue Lantern", "Bo", "Mill road", "By invitation.", "Lantern"))));
   public int ownDetail = 1;

   /**
    * r=25 buildInfoUrl (pid) -> Game.parseItemDetails (a reading: no request is tied to it): b 25,
    * s n, n x (i id, U name, l time, U phone, U address, b home, b status, U remark, U title, i year,
    * i month, i day, i money, i money2, i hour, s pageNo, s level), i the own record's id.
    */
   private byte[] detailList(Request q) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(25);
      synchronized (details) {
         out.writeShort(details.size());
         for (Detail d : details) {
            out.writeInt(d.id);
            out.writeUTF(d.name);
            out.writeLong(startTime);
            out.writeUTF(d.phone);
            out.writeUTF(d.address);
            out.writeByte(1);
            out.writeByte(d.id);
            out.writeUTF(d.remark);
            out.writeUTF(d.title);
            out.writeInt(2026);
            out.writeInt(1);
            out.writeInt(d.id);
            out.writeInt(10 * d.id);
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(30);
            out.writeShort(d.id);
         }
      }
      out.writeInt(ownDetail);
      return bytes.toByteArray();
   }

   // ---- state ---------------------------------------------------------------------------------

   private int newSession(Account account) {
      int stamp;
      do {
         stamp = 1 + random.nextInt(Integer.MAX_VALUE - 1);
      } while (sessions.containsKey(Integer.valueOf(stamp)));
      sessions.put(Integer.valueOf(stamp), account);
      return stamp;
   }

   private GameCharacter newCharacter(Account account, String name, byte[] look) {
      GameCharacter c = new GameCharacter(nextCharacterId++, name, account, look);
      account.characters.add(c);
      characters.put(Integer.valueOf(c.id), c);
      return c;
   }

   /** The account whose user id uid= names; null for none. */
   private Account accountOf(Request q) {
      for (Account account : accounts.values()) {
         if (account.userId.equals(q.get("uid"))) {
            return account;
         }
      }
      return null;
   }

   /**
    * The character pid= names, else the first one of the request's account; with create, an account
    * without characters gets one named after it (the client may enter the world without r=63).
    */
   private GameCharacter characterOf(Request q, boolean create) {
      GameCharacter c = characters.get(Integer.valueOf(q.getInt("pid", 0)));
      if (c != null) {
         return c;
      }
      Account account = accountOf(q);
      if (account == null) {
         return null;
      }
      if (account.characters.isEmpty()) {
         return create ? newCharacter(account, account.name, null) : null;
      }
      return account.characters.get(0);
   }

   private List<GameCharacter> unitsOnMap(int mapId) {
      List<GameCharacter> list = new ArrayList<GameCharacter>();
      for (GameCharacter c : characters.values()) {
         if (c.inWorld && c.mapId == mapId) {
            list.add(c);
         }
      }
      return list;
   }

   /** Seconds since start, from 1: the header time that the client sends back as t=. */
   private int time() {
      return 1 + (int) ((System.currentTimeMillis() - startTime) / 1000);
   }

   /** A 24 x 24 grass tile, drawn once and written as PNG. */
   private byte[] groundImage() throws IOException {
      if (groundImage == null) {
         BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
         for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
               int speck = (x * 7 + y * 13) % 11 == 0 ? 0x183010 : 0;
               image.setRGB(x, y, 0x3c8c3c - speck);
            }
         }
         ByteArrayOutputStream png = new ByteArrayOutputStream();
         ImageIO.write(image, "png", png);
         groundImage = png.toByteArray();
      }
      return groundImage;
   }
}
