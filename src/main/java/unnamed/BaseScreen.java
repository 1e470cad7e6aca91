/*
 * Abstract base for on-screen panels. It holds a kind code, a visibility flag, position, size and
 * a byte offset pair. Subclasses supply release, key handling, painting, refresh and label text.
 * Each panel reports to at most one PanelListener, which setListener sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
   public short kind = 0;
   private PanelListener listener = null;
   protected boolean visible = true;
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   /**
    * Both offsets stay -1 until setOffset is called.
    */
   public byte offsetX = -1;
   public byte offsetY = -1;

   public final void setKind(short kind) {
      this.kind = kind;
   }

   public final boolean getVisible() {
      return visible;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public abstract void release();

   public abstract void onEvent(int keyCode, int param);

   public abstract void paint(Graphics g, int dx, int dy);

   public abstract void refresh();

   public abstract String getLabel();

   public final void setOffset(byte offsetX, byte offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   public BaseScreen(short kind) {
      this.kind = kind;
   }

   /**
    * Reports that the panel closed. It does nothing while no listener is set, so subclasses may
    * call it unconditionally.
    */
   protected final void notifyListener() {
      if(this.listener != null) {
         this.listener.onPanelClosed(this);
      }

   }

   /**
    * Has the same null guard, but passes an action code that the listener interprets.
    */
   protected final void notifyListener(int action) {
      if(this.listener != null) {
         this.listener.onPanelAction(this, action);
      }

   }

   public final void setListener(PanelListener listener) {
      this.listener = listener;
   }
}
