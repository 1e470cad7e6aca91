package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A location on the world map (MapScreen). The list and the bounds come from the map reply
 * (Game.parseMapResponse: readInfoList and readShortTable).
 */
public final class Place {
   /** The places of the open world map (Place); MapScreen drops it on hide. */
   public static Vector places;
   /** Rows of x1, y1, x2, y2 drawn as crosses on the map image. */
   public static short[][] bounds;

   /** Compared with Game.mapId; codes 1-10 are the special ones. */
   public int code;
   /**
    * Text fields default to empty, not null, until read.
    */
   public String title = "";
   /** Popup text. */
   public String detail = "";
   /** Filled later from a map reply whose code equals placeType. */
   public String description = "";
   public int placeType;
   /** Pixel position on the map image. */
   public int x;
   public int y;
   private byte alert;

   /**
    * Reads int code, UTF title, UTF detail (the order of PlaceRecord), then short placeType,
    * short x, short y and a byte alert flag.
    */
   public final void read(DataInputStream in) throws IOException {
      // The field order must match the reply. Each short is sign-extended, so a raw x of 0xFFFF
      // reads as -1.
      code = in.readInt();
      title = in.readUTF();
      detail = in.readUTF();
      placeType = in.readShort();
      x = in.readShort();
      y = in.readShort();
      // Any nonzero byte counts as an alert.
      alert = in.readByte();
   }

   /** True when the place shows the alert marker. */
   public final boolean hasAlert() {
      return alert != 0;
   }
}
