package unnamed;

/**
 * The timed activity a CountdownTask counts down for (Clock.gameState; null when there is none).
 * While one exists, Game.applyUpdate does not post its error texts as messages. parseState's
 * rule 3 disables it; when the countdown has run out and r=118 is sent, CountdownTask refreshes
 * it with the seconds left (0) and the enabled state (false).
 */
public final class GameState {
   /**
    * A new state starts enabled until a refresh or rule 3 turns it off.
    */
   public boolean enabled = true;
   /** Seconds left at the last refresh. */
   public int secondsLeft;

   public final void refresh(int secondsLeft, boolean enabled) {
      this.secondsLeft = secondsLeft;
      this.enabled = enabled;
   }
}
