/*
 * Counts a timer down once per run, holding the remaining seconds in Clock.selectedIndex and
 * writing them as display text into Clock.playerName. When the count passes zero it sends action
 * 99 to the server, refreshes Clock.gameState and parks the count at -99, which stops any later
 * run.
 */
package unnamed;

import java.util.TimerTask;

final class CountdownTask extends TimerTask {
   public final void run() {
      if(Clock.selectedIndex == -99) {
         Clock.selectedIndex = -99;
         Clock.busy = false;
         this.cancel();
         return;
      }

      int minutes = 0;
      int seconds;
      // A count of 125 gives 2 minutes and 5 seconds, shown as "2:05". Counts under 60 show bare
      // seconds.
      if(Clock.selectedIndex > 60) {
         minutes = Clock.selectedIndex / 60;
         seconds = Clock.selectedIndex % 60;
      } else {
         seconds = Clock.selectedIndex;
      }

      if(Clock.selectedIndex < 60) {
         Clock.playerName = (new StringBuffer()).append("").append(seconds).toString();
      } else if(seconds < 10) {
         Clock.playerName = (new StringBuffer()).append(minutes).append(":0").append(seconds).toString();
      } else {
         Clock.playerName = (new StringBuffer()).append(minutes).append(":").append(seconds).toString();
      }

      --Clock.selectedIndex;
      if(Clock.selectedIndex == -1) {
         String url = Game.buildActionUrl((byte)99, 0, -1, -1);
         Game.sendRequest(url);
         if(Clock.gameState != null) {
            Clock.gameState.refresh(0, false);
         }

         Clock.selectedIndex = -99;
         Clock.busy = false;
         this.cancel();
      }

   }
}
