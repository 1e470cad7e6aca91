package unnamed;

import java.util.Vector;

/**
 * Resource events for the loop: post queues one, poll takes the oldest. Bits 2, 4 and 8: sprite,
 * map and sound data arrived (no object); 16 and 64: a unit, or the partner of a unit, has no
 * sprite yet (the unit).
 */
public final class Notifier {
   /**
    * post and poll are static synchronized and lock the class, so events keep their posting order
    * across threads.
    */
   private static Vector events = new Vector();

   public final int bits;
   public final Object arg;

   private Notifier(int bits, Object arg) {
      this.bits = bits;
      this.arg = arg;
   }

   public static synchronized void post(int bits, Object arg) {
      events.addElement(new Notifier(bits, arg));
   }

   /** The oldest event, removed from the queue, or null when there is none. */
   public static synchronized Notifier poll() {
      if (events.isEmpty()) {
         return null;
      }
      // Events come out first in, first out.
      Notifier event = (Notifier)events.elementAt(0);
      events.removeElementAt(0);
      return event;
   }
}
