package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One queued map step of an actor (Mission's walk, called Action there): talk (type 1), turn to a
 * direction, or move one cell that way. The steps of each actor are also kept by actor id, so that
 * removeActor can drop them when the actor leaves the map.
 */
public final class MapAction {
   public static final byte TALK = 1;
   public static final byte TURN = 2;
   public static final byte MOVE = 3;
   private static Hashtable stepsByActor = new Hashtable();
   private byte type;
   public byte direction;
   public int actorId;
   public byte status;

   private MapAction(byte type, byte direction, int actorId) {
      this.type = type;
      this.direction = direction;
      this.actorId = actorId;
      Integer key = new Integer(actorId);
      Vector steps = (Vector)stepsByActor.get(key);
      if(steps == null) {
         stepsByActor.put(key, steps = new Vector());
      }
      steps.addElement(this);
   }

   public static MapAction turn(byte direction, int actorId) {
      return new MapAction(TURN, direction, actorId);
   }

   public static MapAction move(byte direction, int actorId) {
      return new MapAction(MOVE, direction, actorId);
   }

   public byte getType() {
      return type;
   }

   /** Drops the actor's queued steps. */
   public static void removeActor(int actorId) {
      stepsByActor.remove(new Integer(actorId));
   }
}
