package unnamed;

import java.util.Vector;

/**
 * The current battle (Clock.battle / Clock.assetStore): its ids, the pets by slot, the turn's
 * action groups and timer. Slots 0-9 are side 1 (left), 10-19 side 2 (right), as BattleScene
 * lays them out.
 */
public final class Battle {
   public int battleId;
   /** Sent as rnd=. */
   public long seed;
   /** Sent as seed= and part of the r=33 cipher key. */
   public int seedBase;
   /** 1: the short r=33 form (bid only). */
   public byte battleType;
   /** Side of the local player, 1 or 2. */
   public int side = 1;
   public int hp;
   public int mp;
   public int stateCode;
   public byte phaseCode;
   public int mapCode;
   /** Absolute time (ms) the current turn ends. */
   public long endTime;
   public boolean active;
   public int mode;
   public int phase;
   public byte speed;
   public int turnCount;
   /** Logs go to Clock.post instead of the on-screen list. */
   public boolean deferLog;
   /** Bit per slot whose pet shows the info icon. */
   public int aliveMask;
   /** The turn's action groups (each a Vector of Effect), for BattleScene.setActionQueue. */
   public Vector entries;
   public byte slot;
   public int offset;
   public byte kind;
   /** Pets by slot (tier2), 20 entries. */
   private Hero[] units;

   public Battle(long seed, Hero[] units, int seedBase, byte battleType) {
      this.seed = seed;
      // A null array becomes twenty empty slots, so the slot loops below never test units itself
      // for null.
      this.units = units == null ? new Hero[20] : units;
      this.seedBase = seedBase;
      this.battleType = battleType;
      Hero player = Game.localPlayer;
      // The last unit whose typeId matches the local player decides the side; with no match, or no
      // player yet, side stays 1.
      for (int i = 0; player != null && i < this.units.length; i++) {
         if (this.units[i] != null && this.units[i].typeId == player.typeId) {
            this.side = sideOf(this.units[i]);
         }
      }
   }

   /** 1 for slots 0-9, 2 for slots 10-19. */
   public static byte sideOf(Hero pet) {
      // A null pet counts as side 1; tier2 of 10 or above is side 2.
      return pet != null && pet.tier2 >= 10 ? (byte)2 : (byte)1;
   }

   /**
    * The slots an action with this source code hits, the first being where the attacker goes:
    * 0-19 that slot; 20-39, 40-59 and 60-79 the related slot (code minus 20, 40 or 60); 120 all
    * twenty; 121 side 2; 122 side 1. Any other code gives null.
    */
   public static byte[] targetsOf(byte source) {
      if (source >= 0 && source <= 79) {
         // The slot is the code modulo 20: code 45 gives slot 5, code 79 gives slot 19.
         return new byte[]{(byte)(source % 20)};
      }
      int first;
      int n;
      if (source == 120) {
         first = 0;
         n = 20;
      } else if (source == 121) {
         first = 10;
         n = 10;
      } else if (source == 122) {
         first = 0;
         n = 10;
      } else {
         return null;
      }
      // 120 yields slots 0-19, 121 slots 10-19, 122 slots 0-9.
      byte[] slots = new byte[n];
      for (int i = 0; i < n; i++) {
         slots[i] = (byte)(first + i);
      }
      return slots;
   }

   /**
    * Status icons of the pet in slot, one flag per set bit 3-15: row 0 from its buffFlags, row 1
    * from its debuffFlags.
    */
   public final short[] slotsOf(byte slot, byte row) {
      // A slot outside units, or an empty one, gives flags 0 and so an empty array.
      Hero pet = slot >= 0 && slot < units.length ? units[slot] : null;
      // The 0xfff8 mask drops bits 0-2: buffFlags 0x000b gives the single icon 0x0008.
      int flags = pet == null ? 0 : (row == 0 ? pet.buffFlags : pet.debuffFlags) & 0xfff8;
      int n = 0;
      for (int bit = 3; bit < 16; bit++) {
         if ((flags & 1 << bit) != 0) {
            n++;
         }
      }
      // Counted first so the array holds exactly one entry per set bit.
      short[] icons = new short[n];
      n = 0;
      for (int bit = 3; bit < 16; bit++) {
         if ((flags & 1 << bit) != 0) {
            icons[n++] = (short)(1 << bit);
         }
      }
      return icons;
   }

   /** Milliseconds left in the given turn: until endTime for the current turn, else 0. */
   public final int remaining(int turn) {
      if (turn != turnCount) {
         return 0;
      }
      // Once endTime has passed the result is clamped to 0.
      long left = endTime - Clock.now();
      return left > 0L ? (int)left : 0;
   }

   /** The pets present, in slot order. */
   public final Vector getParticipants() {
      Vector pets = new Vector();
      for (int i = 0; i < units.length; i++) {
         if (units[i] != null) {
            pets.addElement(units[i]);
         }
      }
      return pets;
   }

   /** One turn's records become its single action group; an empty turn has none. */
   public final void setEntries(Vector effects) {
      entries = new Vector();
      // entries is always a fresh non-null Vector afterwards; null or empty effects leave it with
      // no group.
      if (effects != null && effects.size() > 0) {
         entries.addElement(effects);
      }
   }
}
