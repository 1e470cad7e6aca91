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
 * Start: java -cp &lt;classes&gt; stubs.GameServerStub [port] (default 8765); the client then uses
 * serverUrl http://127.0.0.1:&lt;port&gt;/game? . From a test: new GameServerStub().start(port) ...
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
   static final int S_PLAYER = 0x2, S_MISSIONS = 0x8, S_INVENTORY = 0x10, S_SKILLS = 0x20,
         S_PLAYER_LIST = 0x80, S_UNITS = 0x100, S_UNIT_TEXTS = 0x200, S_MESSAGES = 0x400,
         S_MAP = 0x800, S_NPCS = 0x2000, S_SKILL_TABLE = 0x8000, S_BLOCKS = 0x10000, S_TEMPLATES = 0x20000,
         S_MODELS = 0x40000, S_SOUNDS = 0x80000, S_TILE_IMAGES = 0x100000, S_NEWS = 0x200000,
         S_AREA = 0x2000000, S_SKIPPED = 0x4000000, S_DAY_REWARDS = 0x20000000;
   static final int SUPPORTED_SECTIONS = S_PLAYER | S_MISSIONS | S_INVENTORY | S_SKILLS | S_PLAYER_LIST
         | S_UNITS | S_UNIT_TEXTS | S_MESSAGES | S_MAP | S_NPCS | S_SKILL_TABLE | S_BLOCKS | S_TEMPLATES | S_MODELS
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
      final String name;
      final String password;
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
      int health = 100, mana = 20, maxMana = 20, gold = 100, silver = 0, bronze = 0, ruby = 0;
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

   /** Session stamp (the login reply's cacheStamp, sent back as s=) to account. */
   private final Map<Integer, Account> sessions = new HashMap<Integer, Account>();
   /** The account of the last successful login: the fallback when a request names no known session. */
   private Account lastLogin;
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
         case 13:
            return mapUpdate(q);
         case 18:
            return logout(q);
         case 57:
            return init(q);
         case 59:
            return serverList(q);
         case 22:
            return npcAction(q);
         case 76:
            return buyWare(q);
         case 80:
            return npcShop(q);
         case 60:
            return login(q);
         case 63:
            return createCharacter(q);
         case 65:
            return enterWorld(q);
         case 66:
            return register(q);
         case 124:
            return settings(q);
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
    * U sessionToken, U serverName, U serverHost, U serverPath, U serverRegion, b versionMajor,
    * b versionMinor, b hasExtra (0: no errorText2), the entity list (read as readActorList:
    * b n, n x (i id, U name, i bitsA, i bitsB, i packed, b flags, b level, b mode)), the type table
    * (readTypeTable: b 0), b configMode, i cacheStamp, b notice (1: U loginName, U announcement),
    * U expectedName, U actualName, b pairs (0), the settings (readConfigTable: b 0).
    */
   private byte[] loginAccepted(int tag, Account account) throws IOException {
      int stamp = newSession(account);
      lastLogin = account;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(tag);
      out.writeShort(0);
      out.writeUTF(Integer.toHexString(stamp));
      out.writeUTF("Stand-in server");
      out.writeUTF("127.0.0.1:" + port);
      out.writeUTF(PATH);
      out.writeUTF("");
      out.writeByte(1);
      out.writeByte(0);
      out.writeByte(0);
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
      out.writeByte(0);
      out.writeByte(0);
      out.writeInt(stamp);
      out.writeByte(1);
      out.writeUTF(account.name);
      out.writeUTF(tag == 66 ? account.password : "");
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
    * r=65 buildKeepAliveUrl (uid, pid, b) -> Game.decodeUpdate: the sections asked for in b that this
    * server writes, plus the player, the units with their texts and the map.
    */
   private byte[] enterWorld(Request q) throws IOException {
      GameCharacter c = characterOf(q, true);
      Account account = accountOf(q);
      if (c != null && account != null && c.account != account) {
         // pid= left from an earlier login of the same client (Game.playerId outlives forceLogout)
         // names another account's character: the account that logged in last counts.
         c = account.characters.isEmpty() ? newCharacter(account, account.name, null) : account.characters.get(0);
      }
      if (c == null) {
         // Nobody logged in: a bare header, no sections.
         return update(65, null, 0);
      }
      c.inWorld = true;
      c.changed = ++changes;
      seen.put(Integer.valueOf(c.id), Integer.valueOf(changes));
      welcome(c);
      return update(65, c, (q.getInt("b", 0) & SUPPORTED_SECTIONS) | WORLD_ENTRY_SECTIONS);
   }

   /** r=13 buildMapQuery (pid, b, map, t, i/fra/spx) -> Game.decodeUpdate with the asked sections it writes. */
   private byte[] mapUpdate(Request q) throws IOException {
      mapMasks.add(Integer.valueOf(q.getInt("b", 0)));
      GameCharacter c = characterOf(q, false);
      if (c == null) {
         // Nobody logged in: a bare header, no sections.
         return update(13, null, 0);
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
    * -1, value the character, param the change) are attribute points (spendPoints). Other records
    * are ignored.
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
         }
      }
      spendPoints(c, stats);
   }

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

   /** The names of the wares the character (by id) bought, in order; for tests. */
   public synchronized List<String> bagOf(int characterId) {
      List<String> bag = bags.get(Integer.valueOf(characterId));
      return bag == null ? new ArrayList<String>() : new ArrayList<String>(bag);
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

   /** A skill a teacher lists (AttributeFormatter, read by Game.readItemDef): index, level, name, text. */
   public static final class Lesson {
      public final int index;
      public final int level;
      public final String name;
      public final String text;

      public Lesson(int index, int level, String name, String text) {
         this.index = index;
         this.level = level;
         this.name = name;
         this.text = text;
      }
   }

   /** Merchants' wares and teachers' skills, by NPC id: an NPC whose row sends action 80 has one. */
   public final Map<Integer, List<Ware>> shops = Collections.synchronizedMap(new HashMap<Integer, List<Ware>>());
   public final Map<Integer, List<Lesson>> teachers = Collections.synchronizedMap(new HashMap<Integer, List<Lesson>>());
   /** The shop each character opened last (r=80), by character id: r=76 buys from it. */
   private final Map<Integer, Integer> openShops = new HashMap<Integer, Integer>();
   private final Map<Integer, List<String>> bags = new HashMap<Integer, List<String>>();
   /** Every purchase, as "character/ware id", in order; for tests. */
   public final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());
   /** Every r=80, as "character/shop", in order; for tests. */
   public final List<String> shopRequests = Collections.synchronizedList(new ArrayList<String>());

   static final short NO_SHOP = -26, NO_GOLD = -27;

   {
      npcs.add(new Npc(102, "Trader Lin", MAP_ID, START_X - 2, START_Y, 0,
            "Good wares, fair prices.", 80, "Show me your wares", ""));
      shops.put(102, new ArrayList<Ware>(java.util.Arrays.asList(new Ware(2001, "Herb", 10),
            new Ware(2002, "Torch", 25), new Ware(2003, "Rope", 40))));
      npcs.add(new Npc(103, "Master Ko", MAP_ID, START_X, START_Y + 2, 3,
            "Every skill has its price.", 80, "Teach me", ""));
      teachers.put(103, new ArrayList<Lesson>(java.util.Arrays.asList(new Lesson(1, 1, "Slash", "A quick cut."),
            new Lesson(2, 1, "Guard", "Raise your shield."))));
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
         return lessonList(teachers.get(shop));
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
      List<String> bag = bags.get(c.id);
      if (bag == null) {
         bags.put(c.id, bag = new ArrayList<String>());
      }
      bag.add(ware.name);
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
         out.writeShort(ware.id);
         out.writeShort(0);
         out.writeUTF(ware.name);
         out.writeUTF(ware.price + " gold");
         out.writeByte(1);
         out.writeByte(28);
         out.writeByte(0);
         out.writeInt(0);
         out.writeByte(0);
         out.writeByte(0);
         out.writeShort(-1);
         out.writeByte(1);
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
    * Game.parseCollection (parseBlockResponse2): b 80, i status 0, b phase 7, b n, n x (readItemDef:
    * s index, b level, b kind, U name, U text, s base, 8 x b (mode .. direction), s power,
    * b duration, b effect, s value, b param, b effect, s value, b param; then b (skipped), i, i, i).
    */
   private byte[] lessonList(List<Lesson> lessons) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(80);
      out.writeInt(0);
      out.writeByte(7);
      out.writeByte(lessons.size());
      for (Lesson lesson : lessons) {
         out.writeShort(lesson.index);
         out.writeByte(lesson.level);
         out.writeByte(1);
         out.writeUTF(lesson.name);
         out.writeUTF(lesson.text);
         out.writeShort(0);
         for (int i = 0; i < 8; i++) {
            out.writeByte(0);
         }
         out.writeShort(0);
         out.writeByte(0);
         for (int i = 0; i < 2; i++) {
            out.writeByte(0);
            out.writeShort(0);
            out.writeByte(0);
         }
         out.writeByte(0);
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(0);
      }
      return bytes.toByteArray();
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

   /** r=18 Game.forceLogout -> read inline: b 18, then two status bytes (0 0 = done). */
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

   private byte[] logout(Request q) throws IOException {
      GameCharacter c = characterOf(q, false);
      if (c != null) {
         c.inWorld = false;
      }
      sessions.remove(Integer.valueOf(q.getInt("s", 0)));
      return new byte[]{18, 0, 0};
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
         case S_MISSIONS:
            // b n missions (Item2 records): 0
            out.writeByte(0);
            break;
         case S_INVENTORY:
            // readRecordList: b n items: 0
            out.writeByte(0);
            break;
         case S_SKILLS:
            // readItemList(dis, false): b n: 0
            out.writeByte(0);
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
            // readHeader: b n lines (0), b m account records (0)
            out.writeByte(0);
            out.writeByte(0);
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
            // i (skipped), i counter (sent back as day=), U (skipped), readObjectList: b n (0)
            out.writeInt(0);
            out.writeInt(time() / 86400);
            out.writeUTF("");
            out.writeByte(0);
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
      out.writeUTF("Stand-in field");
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
    * b phase 0 (stands still), b rangeX, b rangeY, U name; b 0 rows; b 0 goals; b 1 reward row
    * (s id = the action, U label, s count 0 and b flags 0: shown whatever the quest states);
    * U startText, U endText (none: no quest texts), U hint = the greeting; b 0 quest items.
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
         out.writeByte(0);
         out.writeByte(0);
         out.writeByte(1);
         out.writeShort(npc.action);
         out.writeUTF(npc.actionLabel);
         out.writeShort(0);
         out.writeByte(0);
         out.writeUTF("");
         out.writeUTF("");
         out.writeUTF(npc.greeting);
         out.writeByte(0);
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

   /** The account of the session s=, else the one named by un=, else the last one logged in. */
   private Account accountOf(Request q) {
      Account account = sessions.get(Integer.valueOf(q.getInt("s", 0)));
      if (account == null && q.get("un") != null) {
         account = accounts.get(q.get("un"));
      }
      return account == null ? lastLogin : account;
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
