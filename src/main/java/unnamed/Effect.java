package unnamed;

import java.util.Vector;

/**
 * One 12-byte action/effect record, and the queues that hold them. The server sends them in
 * replies (battle logs, map updates, item and reward results); the client queues its own actions
 * and sends them as the d= parameter of r=12 and r=18 (queue) and of r=15 (pendingEffects).
 *
 * Layout, big-endian as DataInputStream reads it, the same for every record:
 *   byte 0      type    record kind; in battle follow-ups bit 7 is the critical flag and bits 0-6
 *                       the kind. 12 = the player's stat code gains value, 19 = the partner's stat
 *                       code gains param, 14 = items, 18 = effect target of value count
 *   byte 1      code    sub-code: 70 opens a battle action, 71 is one of its follow-ups; the stat
 *                       or item operation of types 12, 14 and 19
 *   byte 2      target  slot acted on: the acting pet of a battle action, a bag slot
 *   byte 3      count   follow-ups after a 70 head; on a follow-up the stat changed (0 = HP, the
 *                       only one that moves the HP bar); item count; units of a type-7 record
 *   bytes 4-7   value   int: the owner's unit id in client actions and map records (getOwnerId),
 *                       item id or amount in reward and item records
 *   bytes 8-11  param   int: the argument; a type-7 record starts its units at (short) param
 * Battle records (code 70/71, BattleScene) read bytes 4-11 as: bytes 4-5 amount, 6-7 primaryId,
 * 8-9 secondaryId (effect sprite), byte 10 sourceSlot (source code of a head, the pet hit by a
 * follow-up), byte 11 turns. These five are decoded from value and param and never set apart.
 * A client action made by create(type, arg, value, param) carries the short arg in bytes 2-3
 * (target high byte, count low byte) and code 0.
 * text, totalAmount and targets are filled on the client and never sent.
 */
public final class Effect {
   /** Client actions sent with the next r=12 (and r=18); cleared once sent. */
   public static Vector queue = new Vector();
   /** Client actions that make the next sendEvent send an r=15; cleared once sent. */
   public static Vector pendingEffects = new Vector();
   /** Effects received with the last map update or operation result. */
   public static Vector list = new Vector();
   /** Received effects of types 37, 38, 40 and 41, kept apart from list. */
   public static Vector specials = new Vector();

   public byte type;
   public byte code;
   public byte target;
   public byte count;
   public int value;
   public int param;

   public short amount;
   public short primaryId;
   public short secondaryId;
   public byte sourceSlot;
   public byte turns;

   /** Label read after the records (battle logs), or null. */
   public String text;
   /** Sum of an amount of +-32767 and the matching entries after it (BattleScene). */
   public int totalAmount;
   /** Units of a type-7 record (Game.parseEffects). */
   public Unit[] targets;

   public Effect() {
   }

   private void set(int type, int code, int target, int count, int value, int param) {
      this.type = (byte)type;
      this.code = (byte)code;
      this.target = (byte)target;
      this.count = (byte)count;
      this.value = value;
      this.param = param;
      // The battle fields are views of value and param. For example, value 0x00050003 gives amount
      // 5 and primaryId 3, and param 0x00070204 gives secondaryId 7, sourceSlot 2 and turns 4.
      this.amount = (short)(value >> 16);
      this.primaryId = (short)value;
      this.secondaryId = (short)(param >> 16);
      this.sourceSlot = (byte)(param >> 8);
      this.turns = (byte)param;
   }

   private static int readInt(byte[] b, int off) {
      // The & 255 stops sign extension of a negative byte from filling the higher bits.
      return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
   }

   private static void writeInt(byte[] b, int off, int v) {
      b[off] = (byte)(v >> 24);
      b[off + 1] = (byte)(v >> 16);
      b[off + 2] = (byte)(v >> 8);
      b[off + 3] = (byte)v;
   }

   private static Effect decode(byte[] b, int off) {
      Effect e = new Effect();
      // The signed bytes pass through set's byte casts unchanged.
      e.set(b[off], b[off + 1], b[off + 2], b[off + 3], readInt(b, off + 4), readInt(b, off + 8));
      return e;
   }

   /** The record in the 12-byte layout above. */
   public final byte[] toBytes() {
      byte[] b = new byte[12];
      b[0] = type;
      b[1] = code;
      b[2] = target;
      b[3] = count;
      writeInt(b, 4, value);
      writeInt(b, 8, param);
      return b;
   }

   /** Decodes the first 12 bytes; null when data is null or shorter than a record. */
   public static Effect parse(byte[] data) {
      if (data == null || data.length < 12) {
         return null;
      }
      return decode(data, 0);
   }

   /** parse under the name Game's update readers call. */
   public static Effect fromBytes(byte[] data) {
      return parse(data);
   }

   /** Decodes consecutive 12-byte records; bytes after the last whole record are ignored. */
   public static Effect[] parseAll(byte[] data) {
      // Null data gives an empty array. 25 bytes give two records, and the last byte is ignored.
      int n = data == null ? 0 : data.length / 12;
      Effect[] effects = new Effect[n];
      for (int i = 0; i < n; i++) {
         effects[i] = decode(data, i * 12);
      }
      return effects;
   }

   /** A client action: the short arg goes into bytes 2-3. */
   public static Effect create(byte type, short arg, int value, int param) {
      Effect e = new Effect();
      // arg >> 8 puts the high byte in target, and set keeps the low byte as count. For example,
      // arg 0x0102 gives target 1 and count 2.
      e.set(type, 0, arg >> 8, arg, value, param);
      return e;
   }

   public static Effect createItemEffect(byte type, byte code, byte target, int value, int param) {
      Effect e = new Effect();
      e.set(type, code, target, 0, value, param);
      return e;
   }

   /**
    * A lasting stat record (code 0) for the pet in slot: count = stat, amount, primaryId = mask,
    * sourceSlot = slot, target = other, turns.
    */
   public static Effect create(byte slot, byte stat, byte turns, short amount, short mask, byte type, byte other) {
      return pack(0, slot, stat, turns, amount, mask, type, other);
   }

   public static Effect create(byte slot, byte stat, byte turns, short amount, byte type, byte other) {
      return pack(0, slot, stat, turns, amount, (short)0, type, other);
   }

   /** Like create, as a battle follow-up (code 71) landing on the pet in slot. */
   public static Effect createTargeted(byte slot, byte stat, byte turns, short amount, short mask, byte type, byte other) {
      return pack(71, slot, stat, turns, amount, mask, type, other);
   }

   private static Effect pack(int code, byte slot, byte stat, byte turns, short amount, short mask, byte type, byte other) {
      Effect e = new Effect();
      // The mask is cut to 16 bits so a negative mask cannot overwrite amount. For example, amount
      // 10 and mask 3 give value 0x000A0003. In param, slot lands in byte 10 and turns in byte 11,
      // leaving secondaryId 0.
      e.set(type, code, other, stat, amount << 16 | mask & 0xffff, (slot & 255) << 8 | turns & 255);
      return e;
   }

   public final int getOwnerId() {
      return value;
   }

   /** Bit (1 << type) of the result set for this record when its type is 0-31. */
   private int flag() {
      // Types at or above 128 read as negative bytes, which includes a set critical bit. Those
      // give 0, as do types of 32 and up, where Java would wrap the shift.
      return type >= 0 && type < 32 ? 1 << type : 0;
   }

   /** Applies a reward record to the local player (type 12) or its partner (type 19). */
   public final void apply() {
      Hero player = Game.localPlayer;
      if (player == null) {
         return;
      }
      if (type == 12) {
         // Type 12 takes the amount from value, and type 19 from param.
         player.setAttribute(code, value);
      } else if (type == 19 && player.partner instanceof Hero) {
         ((Hero)player.partner).setAttribute(code, param);
      }
   }

   /** Applies every record; returns the types present as bits (see countEffects). */
   public static int applyAll(Vector effects) {
      int flags = 0;
      // A null vector counts as empty. Null entries are neither applied nor flagged.
      for (int i = 0; effects != null && i < effects.size(); i++) {
         Effect e = (Effect)effects.elementAt(i);
         if (e != null) {
            e.apply();
            flags |= e.flag();
         }
      }
      return flags;
   }

   /** The types present as bits, 1 << type for types 0-31: 8 means a type-3 record is there. */
   public static int countEffects(Vector effects) {
      int flags = 0;
      for (int i = 0; effects != null && i < effects.size(); i++) {
         Effect e = (Effect)effects.elementAt(i);
         if (e != null) {
            flags |= e.flag();
         }
      }
      return flags;
   }

   /** The queue as a d= value: see describe(Vector, boolean). */
   public static String describe(boolean counted) {
      return describe(queue, counted);
   }

   /**
    * The records as lowercase hex (Strings.encodeBytes), in queue order; when counted, a 2-byte
    * record count comes first, as the replies frame them. An empty list gives "".
    */
   public static String describe(Vector effects, boolean counted) {
      int n = effects == null ? 0 : effects.size();
      if (n == 0) {
         return "";
      }
      int off = counted ? 2 : 0;
      byte[] b = new byte[off + n * 12];
      if (counted) {
         // The count is big-endian and only its low 16 bits are kept.
         b[0] = (byte)(n >> 8);
         b[1] = (byte)n;
      }
      for (int i = 0; i < n; i++) {
         Effect e = (Effect)effects.elementAt(i);
         // A null entry leaves its 12 bytes zero, so later records keep their offsets.
         if (e != null) {
            System.arraycopy(e.toBytes(), 0, b, off + i * 12, 12);
         }
      }
      return Strings.encodeBytes(b);
   }

   public static void add(Effect e) {
      list.addElement(e);
   }

   public static void addSpecial(Effect e) {
      specials.addElement(e);
   }

   /** Replaces the received effects. */
   public static void setList(Vector effects) {
      // The given Vector is stored, not copied, and list is never left null for add and clearAll.
      list = effects == null ? new Vector() : effects;
   }

   /** Drops the received effects (a new map was entered). */
   public static void clearAll() {
      list.removeAllElements();
      specials.removeAllElements();
   }

   /** Drops every effect, received and queued (logout). */
   public static void reset() {
      clearAll();
      queue.removeAllElements();
      pendingEffects.removeAllElements();
   }
}
