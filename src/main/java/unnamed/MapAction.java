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
   /**
    * Shared by all actors. Steps leave it only through run, one step at a time, or through
    * removeActor, which drops all of an actor's steps. A step that is created but never run stays
    * listed.
    */
   private static Hashtable stepsByActor = new Hashtable();
   private byte type;
   public byte direction;
   public int actorId;
   public byte status;

   private MapAction(byte type, byte direction, int actorId) {
      this.type = type;
      this.direction = direction;
      this.actorId = actorId;
      // Hashtable keys must be objects, so the id is boxed. An actor's steps stay in creation
      // order.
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

   /**
    * Runs this step on its actor and drops it from the actor's steps: a turn faces the direction,
    * a move faces it and steps one cell that way (step).
    */
   public void run(Unit actor) {
      // The step is dropped before it acts. removeElement matches by identity, because equals is
      // not overridden here.
      Vector steps = (Vector)stepsByActor.get(new Integer(actorId));
      if(steps != null) {
         steps.removeElement(this);
      }
      // Any other type, TALK included, is only dropped from the list.
      if(type == TURN) {
         actor.changeFacing(direction);
      } else if(type == MOVE) {
         step(actor, direction);
      }
   }

   /**
    * One cell in direction (Game.adjustCoords: 0 right, 1 left, 2 down, 3 up; also the facing
    * codes) on the active map: the actor faces that way, and moves when the cell is on the map and
    * walkable. The step animation runs while the mode is set (GameRenderer.drawWorld clears it).
    * Returns false when the actor stays.
    */
   public static boolean step(Unit actor, byte direction) {
      TileMap map = Game.activeZone;
      actor.changeFacing(direction);
      byte[] cell = Game.adjustCoords(actor.column, actor.row, direction);
      // The facing set above is kept even when the move is refused by a null map, an off-map cell
      // or an unwalkable cell.
      if(map == null || cell[0] < 0 || cell[0] >= map.width || cell[1] < 0 || cell[1] >= map.height
            || !map.isWalkable(cell[0], cell[1])) {
         return false;
      }
      actor.setPosition(cell[0], cell[1]);
      actor.setMode((byte)1);
      return true;
   }

   /** Drops the actor's queued steps. */
   public static void removeActor(int actorId) {
      stepsByActor.remove(new Integer(actorId));
   }
}
