package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import mi.MainMidlet;

/**
 * The game's canvas and loop. The startup instance (mode 0) joins the MIDlet's start to its
 * display and its loader; the loader instance (mode 2) runs the frame loop on its own thread.
 */
public final class Clock extends GameCanvas implements Runnable {
   private final MainMidlet midlet;
   private final int mode;
   private boolean running = true;
   private int frame = 0;
   public static int lastKey = 0;

   public Clock(MainMidlet midlet, int mode) {
      super(false);
      this.midlet = midlet;
      this.mode = mode;
   }

   public Clock(int mode) {
      super(false);
      this.midlet = null;
      this.mode = mode;
      setFullScreenMode(true);
   }

   /** Sets the display up, then creates and starts the loader. */
   public void run2() {
      midlet.onRestore();
      midlet.onResume();
   }

   public void run() {
      Graphics g = getGraphics();
      while(running) {
         ++frame;
         paintLoading(g);
         flushGraphics();
         try {
            Thread.sleep(80L);
         } catch (InterruptedException e) {
            running = false;
         }
      }
   }

   private void paintLoading(Graphics g) {
      int w = getWidth();
      int h = getHeight();
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      int barWidth = w * 2 / 3;
      int x = (w - barWidth) / 2;
      int y = h / 2;
      g.setColor(0x808080);
      g.drawRect(x, y, barWidth, 8);
      g.setColor(0xFFCC00);
      g.fillRect(x + 2, y + 2, (barWidth - 3) * (frame % 50) / 49, 5);
   }

   protected void keyPressed(int raw) {
      lastKey = mapKey(raw);
   }

   /**
    * Raw key codes to the game's internal codes: 50/56/52/54/53 up/down/left/right/fire, 65536
    * left soft (confirm), 65537 right soft, 65540 back; digits, '*' and '#' stay as they are.
    */
   public int mapKey(int raw) {
      if(raw >= 48 && raw <= 57 || raw == 42 || raw == 35) {
         return raw;
      }
      switch(raw) {
      case -6: case -21: case 21: case -202:
         return 65536;
      case -7: case -22: case 22: case -203: case -4:
         return 65537;
      case -8:
         return 65540;
      }
      switch(getGameAction(raw)) {
      case UP: return 50;
      case DOWN: return 56;
      case LEFT: return 52;
      case RIGHT: return 54;
      case FIRE: return 53;
      }
      return raw;
   }
}
