/*
 * Holds one tile map: it reads layers, tile sheets, animations, a blocking mask and placed objects
 * from a stream, then draws them with a scrolling camera, per-row depth ordering and a minimap.
 * load fills the tile and frame tables. loadTileImage or shareImages fill tileImages, and
 * buildTallTiles must run after that, since drawMap shows only a notice until it has. updateCamera
 * sets the shared static offsets and the visible cell range that drawMap reads, and update
 * animates tiles by rewriting frame source coordinates. Static hashtables cache image, palette and
 * object bytes across maps, and the two collect methods report which of those bytes are still
 * absent.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public String subtitle = "";
   /**
    * Packed id read through getType; findNearbyTile only searches when its type bits give 1.
    */
   public int mapId;
   public int auxValue;
   public String title = "";
   /**
    * Map size in cells, each cell 24 px square; both are read as unsigned bytes, so 0..255.
    */
   public int height;
   public int width;
   /**
    * Map size in pixels (cells times 24), fed to the camera scroll calculation.
    */
   private int pixelWidth;
   private int pixelHeight;
   /**
    * Screen size captured in the constructor; later screen changes do not reach an existing map.
    */
   private int viewWidth;
   private int viewHeight;
   private int halfViewWidth;
   private int halfViewHeight;
   /**
    * Inclusive visible cell range set by updateCamera and clamped to the map; drawMap iterates
    * exactly this range.
    */
   public int minCol;
   public int maxCol;
   public int minRow;
   public int maxRow;
   /**
    * Number of layers; layer 1, when present, is the one scanned for tall tiles.
    */
   private int layerCount;
   /**
    * Total frame slots. load numbers frames consecutively across all tiles, so this must cover the
    * sum of every tile's sheet columns times rows.
    */
   private int tileFrameCount;
   // per tile: sheet columns in the high nibble, sheet rows in the low nibble
   private byte[] tileSheetSize;
   /**
    * Pixel height of one frame of each tile; above 24 means the tile is drawn by the tall-tile
    * pass instead of the grid pass.
    */
   private short[] tileHeights;
   /**
    * Image id per tile; several tiles may share an id and differ only in palette.
    */
   public short[] tileImageIds;
   /**
    * Values 0..3 from the top two bits of the packed byte; 1 mirrors frame x positions within the
    * sheet, 2 mirrors y positions.
    */
   private byte[] tileTransforms;
   /**
    * Low six bits of the packed byte, so 0..63; 0 means the image is decoded without palette
    * bytes.
    */
   public byte[] tilePalettes;
   /**
    * Decoded sheet per tile; slots with equal id and palette point at the same Image.
    */
   private Image[] tileImages;
   // per frame: tile index, source x, source y
   private short[][] tileFrames;
   /**
    * Indexed [layer][row][column]; each byte is an unsigned frame index, and 255 means the cell is
    * empty.
    */
   private byte[][][] layers;
   // per animation: current step, first frame, step count
   private byte[][] animations;
   /**
    * Original source x and y of each animation's first frame, so update can restore it at step 0.
    */
   private short[][] animationOrigins;
   public Mission[] entities;
   /**
    * Placed objects per row; addObject grows each row array by one, so the order is insertion
    * order.
    */
   public MapCell[][] objects;
   private long lastAnimationTime;
   // one bit per cell, set where the cell is blocked
   private long[] blockedMask;
   /**
    * Camera offset in pixels added to world positions to get screen positions; it is static, so
    * every map and isOnScreen share it.
    */
   public static int offsetX;
   public static int offsetY;
   private long titleHiddenTime;
   /**
    * Pixels the minimap title has scrolled in the current pass.
    */
   private short titleScroll;
   private boolean showTitle = true;
   /**
    * Sorted ids parallel to preloadedImageData; a binary search on the ids gives the index into
    * the data.
    */
   public static short[] preloadedImageIds = null;
   public static byte[][] preloadedImageData = null;
   public MapCell[][] tallTileRows;
   private boolean tallTilesBuilt = false;
   /**
    * Running byte count for the object caches; once it reaches MAX_DATA_SIZE,
    * collectMissingObjectImages empties them.
    */
   public static int cachedDataSize;
   public static Hashtable objectImageKeys = new Hashtable();
   public static Hashtable objectAuxCache = new Hashtable();
   /**
    * Maps an object code to a Hashtable of level to image bytes, as read by getObjectImageData.
    */
   public static Hashtable objectImageData = new Hashtable();
   /**
    * Palette bytes keyed by paletteKey(id, palette).
    */
   public static Hashtable paletteData = new Hashtable();
   /**
    * Image bytes keyed by Integer image id; collectMissingImages prunes it once it passes
    * MAX_CACHE_SIZE.
    */
   public static Hashtable imageData = new Hashtable();
   /**
    * Byte limit for imageData.
    */
   private static final int MAX_CACHE_SIZE = 30000;
   private static final int MAX_DATA_SIZE = 15000;

   /**
    * Returns bits 24..27 of value, so 0..15.
    */
   public static byte getFlagBits(int value) {
      byte bits;
      return (bits = (byte)(value >> 24 & 15)) < 0 ? 0 : bits;
   }

   /**
    * Yields the low 24 bits as an index only when the type field is 1. Example: 0x10000005 gives
    * 5, while a type-2 value gives -1.
    */
   public static int getIndex(int value) {
      return getType(value) != 1 ? -1 : value & 16777215;
   }

   /**
    * The type lives in bits 28..30; values 4..7 fold to 0, so only 0..3 come back.
    */
   public static byte getType(int value) {
      byte type;
      return (type = (byte)(value >> 28 & 7)) >= 0 && type <= 3 ? type : 0;
   }

   public static int withFlag(int value, byte flag) {
      return 268435456 | value;
   }

   /**
    * Sets bit 29, which turns a type-0 value into type 2 as read by getType.
    */
   public static int withSpecial(int value) {
      return 536870912 | value;
   }

   /**
    * Sets one missing-level bit in a triple (id, word1, word2): level/12 picks the word after the
    * id and level%12 picks the bit. Level 0 sets bit 0 of word1, and level 14 sets bit 2 of word2.
    * Level 24 and above maps past the array and is ignored, as are null entries and entries of the
    * wrong length.
    */
   private static void markMissing(short[] entry, byte level) {
      if (entry != null) {
         if (entry.length == 3) {
            int slot = level / 12;
            int bit = level % 12;
            if ((slot += 1) >= 0 && slot < entry.length) {
               entry[slot] |= 1 << bit;
            }

         }
      }
   }

   /**
    * Returns flat triples (id, mask for levels 0..11, mask for levels 12..23) for each image or
    * palette not in the caches; bit 0 of the first mask means the base image itself is absent. ids
    * and palettes are parallel arrays. Triples come out in Hashtable enumeration order, so their
    * order is not defined.
    */
   public static short[] collectMissingImages(short[] ids, byte[] palettes) {
      if (ids != null) {
         int total = 0;
         // Summing stops as soon as the limit is passed, so the total is exact only below
         // MAX_CACHE_SIZE.
         Enumeration cached = imageData.elements();

         while(cached.hasMoreElements()) {
            byte[] data;
            if ((data = (byte[])cached.nextElement()) != null) {
               total += data.length;
            }

            if (total > MAX_CACHE_SIZE) {
               break;
            }
         }

         // Over the limit, only image bytes for ids in the current request survive and every
         // palette is dropped, so palettes get requested again.
         if (total > MAX_CACHE_SIZE) {
            Hashtable kept = new Hashtable();
            int count = ids.length;

            for(int index = 0; index < count; ++index) {
               Integer key = new Integer(ids[index]);
               Object data;
               if ((data = imageData.get(key)) != null) {
                  kept.put(key, data);
               }
            }

            imageData = kept;
            paletteData.clear();
         }
      } else {
         imageData.clear();
      }

      int count = ids.length;
      Hashtable missing = new Hashtable();

      for(int index = 0; index < count; ++index) {
         short id = ids[index];
         byte palette = palettes[index];
         int key = paletteKey(id, palette);
         Object image;
         // A preloaded id counts as present. The Integer is only a non-null marker; loadTileImage
         // fetches the bytes later.
         if ((image = imageData.get(new Integer(id))) == null) {
            image = Strings.binarySearch(preloadedImageIds, id) >= 0 ? new Integer(id) : null;
         }

         Object paletteEntry = null;
         if (palette > 0) {
            paletteEntry = paletteData.get(new Integer(key));
         }

         // Reduces to this: an entry is missing when the image is absent, or when a nonzero
         // palette has no cached bytes. Example: id 7 with its image cached but palette 3 uncached
         // yields the triple 7, 8, 0.
         if ((image == null || paletteEntry == null) && (image == null || palette != 0 && paletteEntry == null)) {
            short[] entry;
            // A repeated id merges into its existing triple, so each id appears once however many
            // tiles use it.
            if ((entry = (short[])missing.get(new Short(id))) != null) {
               if (paletteEntry == null && palette > 0) {
                  markMissing(entry, palette);
               }
            } else {
               entry = new short[3];
               entry[0] = id;
               if (image == null) {
                  markMissing(entry, (byte)0);
               }

               if (paletteEntry == null && palette > 0) {
                  markMissing(entry, palette);
               }
            }

            missing.put(new Short(id), entry);
         }
      }

      // Sized from the Hashtable count, so every slot is filled.
      short[] result = new short[missing.size() * 3];
      int position = 0;
      Enumeration entries = missing.elements();

      while(entries.hasMoreElements()) {
         short[] entry;
         if ((entry = (short[])entries.nextElement()) != null) {
            result[position++] = entry[0];
            result[position++] = entry[1];
            result[position++] = entry[2];
         }
      }

      return result;
   }

   /**
    * Returns pairs (id, level mask) for placed objects whose bytes are not cached, prefixed by
    * listObjectKeys. The cache lookup uses the object's code, while the reported id is the code
    * minus 9000. Example: two cached keys a and b plus one object of code 9003 missing at level 2
    * give 2, a, b, 3, 4. When no pair is found, the result is an empty array with no key prefix.
    */
   public final short[] collectMissingObjectImages() {
      // Past the size budget the whole object cache is dropped first, so every placed object is
      // reported again.
      if (cachedDataSize >= MAX_DATA_SIZE) {
         clearObjectCache();
      }

      Hashtable missing = new Hashtable();
      if (this.objects != null) {
         int rowCount = this.objects.length;

         for(int row = 0; row < rowCount; ++row) {
            int cellCount = this.objects[row].length;

            for(int cell = 0; cell < cellCount; ++cell) {
               MapCell mapCell;
               Plot tile;
               if ((mapCell = this.objects[row][cell]) != null && (tile = mapCell.tile) != null) {
                  byte level;
                  // Levels above 10 share the level-10 bytes, matching getObjectImageData, so bit
                  // 10 is the highest bit that can be set.
                  if ((level = tile.level) > 10) {
                     level = 10;
                  }

                  Hashtable levels;
                  if ((levels = (Hashtable)objectImageData.get(new Short(tile.code))) == null || (byte[])levels.get(new Byte(level)) == null) {
                     short bit = (short)(1 << level);
                     short id = (short)(tile.code - 9000);
                     short[] entry;
                     // Several levels of one id merge into a single pair by OR-ing bits.
                     if ((entry = (short[])missing.get(new Short(id))) != null) {
                        entry[1] |= bit;
                     } else {
                        entry = new short[]{id, bit};
                     }

                     missing.put(new Short(id), entry);
                  }
               }
            }
         }
      }

      short[] result = new short[missing.size() << 1];
      int position = 0;
      Enumeration entries = missing.elements();

      while(entries.hasMoreElements()) {
         short[] entry;
         if ((entry = (short[])entries.nextElement()) != null) {
            result[position++] = entry[0];
            result[position++] = entry[1];
         }
      }

      if (result.length <= 0) {
         return result;
      }

      short[] keys = listObjectKeys();
      short[] combined = new short[result.length + keys.length];
      System.arraycopy(keys, 0, combined, 0, keys.length);
      System.arraycopy(result, 0, combined, keys.length, result.length);
      return combined;
   }

   // first element is the key count, followed by the keys
   private static short[] listObjectKeys() {
      int position = 0;
      int size = objectImageKeys.size();
      short[] keys = new short[size + 1];
      keys[position++] = (short)size;
      Enumeration enumeration = objectImageKeys.keys();

      while(enumeration.hasMoreElements()) {
         short key = ((Short)enumeration.nextElement()).shortValue();
         keys[position++] = key;
      }

      return keys;
   }

   /**
    * Scans only the given row's list for the first object whose tile column matches. Returns null
    * when there are no objects, the row is out of range or nothing matches.
    */
   public final MapCell findObjectAt(int column, int row) {
      if (this.objects == null) {
         return null;
      } else if (row >= 0 && row < this.objects.length) {
         for(int index = 0; index < this.objects[row].length; ++index) {
            MapCell cell;
            if ((cell = this.objects[row][index]) != null && cell.tile != null && cell.tile.column == column) {
               return cell;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Returns the first tile in row order whose state plus one equals number. Negative states never
    * match, so number 0 and below never find anything.
    */
   public final Plot findTileByNumber(int number) {
      if (this.objects == null) {
         return null;
      } else {
         int rowCount = this.objects.length;

         for(int row = 0; row < rowCount; ++row) {
            int cellCount = this.objects[row].length;

            for(int index = 0; index < cellCount; ++index) {
               MapCell cell;
               Plot tile;
               if ((cell = this.objects[row][index]) != null && (tile = cell.tile) != null && tile.state >= 0 && tile.state + 1 == number) {
                  return tile;
               }
            }
         }

         return null;
      }
   }

   /**
    * Searches an 11 by 3 cell window around the given cell for objects of kind 51..100. Returns
    * the first one, column by column, that lies on the query row within two columns. Example: for
    * query column 10, a tile at column 8 or 12 is accepted but one at 13 is not.
    */
   public final Plot findNearbyTile(int column, int row) {
      if (getType(this.mapId) != 1) {
         return null;
      }

      if (this.objects == null) {
         return null;
      }

      int lastColumn = column + 5;
      int lastRow = row + 1;

      for(int x = column - 5; x <= lastColumn; ++x) {
         for(int y = row - 1; y <= lastRow; ++y) {
            MapCell cell;
            Plot tile;
            byte kind;
            if (x >= 0 && x < this.width && y >= 0 && y < this.height && (cell = this.findObjectAt(x, y)) != null && (tile = cell.tile) != null && (kind = tile.kind) >= 51 && kind <= 100) {
               boolean near;
               if (row != tile.row) {
                  near = false;
               } else if (column > tile.column) {
                  if (column - tile.column > 2) {
                     near = false;
                  } else {
                     near = true;
                  }
               } else if (column < tile.column && tile.column - column > 2) {
                  near = false;
               } else {
                  near = true;
               }

               if (near) {
                  return tile;
               }
            }
         }
      }

      return null;
   }

   /**
    * Linear scan returning the first entity whose typeId matches, or null.
    */
   public final Mission findEntity(int typeId, boolean strict) {
      if (this.entities == null) {
         return null;
      } else {
         int count = this.entities.length;

         for(int index = 0; index < count; ++index) {
            Mission entity;
            if ((entity = this.entities[index]) != null && entity.typeId == typeId) {
               return entity;
            }
         }

         return null;
      }
   }

   public final Mission findEntityById(int typeId) {
      return this.findEntity(typeId, false);
   }

   /**
    * Matches only enabled entities on the exact cell; an entity with nonzero size yields the
    * shared Mission.instance rather than itself.
    */
   public final Mission findEntityAt(int column, int row) {
      if (this.entities == null) {
         return null;
      } else {
         int count = this.entities.length;

         for(int index = 0; index < count; ++index) {
            Mission entity;
            if ((entity = this.entities[index]) != null && entity.isEnabled() && column == entity.column && row == entity.row) {
               return entity.getSize() != 0 ? Mission.instance : entity;
            }
         }

         return null;
      }
   }

   /**
    * Stores the array as given, with null replaced by an empty array.
    */
   public final void setEntities(Mission[] entities) {
      if (entities == null) {
         this.entities = new Mission[0];
      } else {
         this.entities = entities;
      }
   }

   /**
    * Tests a 36 by 40 pixel box against the screen. The box starts 6 px left of the entity and 16
    * px above it (24 minus 40), shifted by the camera offset.
    */
   public static boolean isOnScreen(Mission entity) {
      return entity == null ? false : Strings.intersects(entity.pixelX + offsetX - 6, entity.pixelY + offsetY + 24 - 40, 36, 40, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
   }

   /**
    * Lazily creates one empty list per row, then appends a new MapCell for the tile to its row by
    * copying into an array one element longer. Tiles outside width or height are dropped without
    * notice.
    */
   public final void addObject(Plot tile) {
      if (this.objects == null) {
         this.objects = new MapCell[this.height][];

         for(int row = 0; row < this.height; ++row) {
            this.objects[row] = new MapCell[0];
         }
      }

      if (tile.row >= 0 && tile.row < this.height && tile.column >= 0 && tile.column < this.width) {
         MapCell[] cells = this.objects[tile.row];
         int count = cells.length;
         MapCell[] grown = new MapCell[count + 1];

         for(int index = 0; index < count; ++index) {
            grown[index] = cells[index];
         }

         MapCell cell;
         if (tile == null) {
            cell = null;
         } else {
            cell = new MapCell();
            cell.kind = 1;
            cell.tile = tile;
            cell.x = tile.x;
            cell.y = tile.y;
            cell.updateBounds();
         }

         grown[count] = cell;
         this.objects[tile.row] = grown;
      }
   }

   /**
    * Advances tile animations at most once per 100 ms, then updates every entity on each call.
    * Each animation cycles its first frame's source rectangle: step 0 restores the stored origin,
    * and step s copies the source of frame first+s. With a step count of 3 the frame shows origin,
    * first+1, first+2, then origin again.
    */
   public final void update() {
      GameRenderer.tickBlink();
      if (this.animations != null && this.animationOrigins != null) {
         long now = Clock.now();
         if (now - this.lastAnimationTime >= 100L) {
            int count = this.animations.length;

            for(int index = 0; index < count; ++index) {
               int frame;
               // Stored as a signed byte; adding 256 recovers frame indices 128..255.
               if ((frame = this.animations[index][1]) < 0) {
                  frame += 256;
               }

               byte step;
               if ((step = this.animations[index][0]) == 0) {
                  this.tileFrames[frame][1] = this.animationOrigins[index][0];
                  this.tileFrames[frame][2] = this.animationOrigins[index][1];
               } else {
                  this.tileFrames[frame][1] = this.tileFrames[frame + step][1];
                  this.tileFrames[frame][2] = this.tileFrames[frame + step][2];
               }

               byte next;
               if ((next = (byte)(step + 1)) >= this.animations[index][2]) {
                  next = 0;
               }

               this.animations[index][0] = next;
            }

            // The time is taken once per pass, so a late call advances one step and does not catch
            // up on skipped steps.
            this.lastAnimationTime = now;
         }
      }

      if (this.entities == null) {
         return;
      }

      int count = this.entities.length;

      for(int index = 0; index < count; ++index) {
         Mission entity;
         if ((entity = this.entities[index]) != null) {
            entity.update();
         }
      }
   }

   /**
    * Cells are bits in row-major order, 64 per long. Example: width 30, row 2, column 5 is bit 65,
    * which is word 1, bit 1. A null mask, a cell outside the map or a mask too short counts as
    * walkable.
    */
   public final boolean isWalkable(int column, int row) {
      if (this.blockedMask == null) {
         return true;
      } else if (column >= 0 && row >= 0 && column < this.width && row < this.height) {
         int bit = this.width * row + column;
         int word = bit >> 6;
         bit &= 63;
         return word >= this.blockedMask.length || word < 0 ? true : (this.blockedMask[word] & 1L << bit) == 0L;
      } else {
         return true;
      }
   }

   /**
    * Only records the id and the screen size; load must run before anything that reads layers or
    * tiles.
    */
   public TileMap(int mapId) {
      this.mapId = mapId;
      this.viewWidth = GameRenderer.screenWidth;
      this.viewHeight = GameRenderer.screenHeight;
      this.halfViewWidth = this.viewWidth >> 1;
      this.halfViewHeight = this.viewHeight >> 1;
   }

   /**
    * Reads the stream in fixed order: title, an ignored string, layer count, width, height,
    * blocking mask, layer bytes row by row, tile table, animations and objects. An exception stops
    * reading where it occurred and keeps what was already read. Frame building afterwards still
    * runs if the tile table was created. Nothing is read when Clock.shouldSkipLoad returns true.
    */
   public final void load(DataInputStream stream) {
      if (Clock.shouldSkipLoad()) {
         return;
      }

      try {
         this.title = stream.readUTF();
         stream.readUTF();
         this.layerCount = stream.readByte();
         this.width = Strings.unsignedByte(stream.readByte());
         this.height = Strings.unsignedByte(stream.readByte());
         // The count is read as a signed byte.
         this.blockedMask = new long[stream.readByte()];

         for(int index = 0; index < this.blockedMask.length; ++index) {
            this.blockedMask[index] = stream.readLong();
         }

         this.layers = new byte[this.layerCount][this.height][this.width];

         for(int layer = 0; layer < this.layerCount; ++layer) {
            for(int row = 0; row < this.height; ++row) {
               for(int column = 0; column < this.width; ++column) {
                  this.layers[layer][row][column] = stream.readByte();
               }
            }
         }

         this.pixelWidth = this.width * 24;
         this.pixelHeight = this.height * 24;
         short tileCount = Strings.unsignedByte(stream.readByte());
         this.tileFrameCount = Strings.unsignedByte(stream.readByte());
         this.tileImageIds = new short[tileCount];
         this.tileSheetSize = new byte[tileCount];
         this.tileHeights = new short[tileCount];
         this.tileTransforms = new byte[tileCount];
         this.tilePalettes = new byte[tileCount];

         for(int index = 0; index < tileCount; ++index) {
            this.tileSheetSize[index] = stream.readByte();
            this.tileHeights[index] = Strings.unsignedByte(stream.readByte());
            // Packed byte: the low six bits are the palette, the top two bits the transform.
            byte packed = stream.readByte();
            this.tilePalettes[index] = (byte)(packed & 63);
            this.tileTransforms[index] = (byte)((packed & 255) >> 6 & 3);
            this.tileImageIds[index] = stream.readShort();
         }

         byte animationCount;
         if ((animationCount = stream.readByte()) > 0) {
            this.animations = new byte[animationCount][3];

            for(int index = 0; index < animationCount; ++index) {
               byte firstFrame = stream.readByte();
               byte stepCount = stream.readByte();
               this.animations[index][1] = firstFrame;
               this.animations[index][2] = stepCount;
            }
         }

         // Objects are rebuilt from scratch, discarding any added earlier.
         this.objects = new MapCell[this.height][];

         for(int row = 0; row < this.height; ++row) {
            this.objects[row] = new MapCell[0];
         }

         byte objectCount = stream.readByte();

         for(int index = 0; index < objectCount; ++index) {
            Plot tile = new Plot();

            // An object whose read fails is still added with whatever fields were set before the
            // failure.
            try {
               tile.code = stream.readShort();
               byte packed = stream.readByte();
               tile.level = (byte)(packed & 63);
               tile.flipped = ((packed & 255) >> 6 & 3) == 1;
               tile.column = stream.readByte();
               tile.row = stream.readByte();
               tile.x = (short)(24 * tile.column);
               tile.y = (short)(24 * tile.row);
               // The stored level is one less than the value used.
               ++tile.level;
               tile.refreshView();
            } catch (Exception e) {
            }

            this.addObject(tile);
         }
      } catch (Exception e) {
      }

      if (this.tileImageIds != null) {
         this.tileImages = new Image[this.tileImageIds.length];
         this.tileFrames = new short[this.tileFrameCount][3];
         int frame = 0;

         // Frames are numbered consecutively across tiles in table order; each tile contributes
         // columns times rows cells in row-major sheet order. Example: sheet byte 0x23 means 2
         // columns by 3 rows, so 6 frames, and cell 3 has source x 24 and y one tile height.
         for(int tile = 0; tile < this.tileImageIds.length; ++tile) {
            int columns = (this.tileSheetSize[tile] & 255) >> 4 & 15;
            int rows = this.tileSheetSize[tile] & 15;
            int sheetWidth = columns * 24;
            int sheetHeight = rows * this.tileHeights[tile];
            int cellCount = rows * columns;

            for(int cell = 0; cell < cellCount; ++cell) {
               this.tileFrames[frame][0] = (short)tile;
               this.tileFrames[frame][1] = (short)(24 * (cell % columns));
               this.tileFrames[frame][2] = (short)(this.tileHeights[tile] * (cell / columns));
               // Transform 1 mirrors the column position within the sheet and 2 mirrors the row
               // position. Example: in a 48 px wide sheet, x 24 becomes 0.
               if (this.tileTransforms[tile] == 1) {
                  this.tileFrames[frame][1] = (short)(sheetWidth - 24 - this.tileFrames[frame][1]);
               } else if (this.tileTransforms[tile] == 2) {
                  this.tileFrames[frame][2] = (short)(sheetHeight - this.tileHeights[tile] - this.tileFrames[frame][2]);
               }

               ++frame;
            }
         }

         // Origins are taken right after the frames are built, so they hold each first frame's
         // unanimated source.
         if (this.animations != null && this.animations.length > 0) {
            int count = this.animations.length;
            this.animationOrigins = new short[count][2];

            for(int index = 0; index < count; ++index) {
               int firstFrame = this.animations[index][1] & 255;
               this.animationOrigins[index][0] = this.tileFrames[firstFrame][1];
               this.animationOrigins[index][1] = this.tileFrames[firstFrame][2];
            }
         }
      }
   }

   /**
    * Fills one tile slot. It reuses an Image already decoded for the same id and palette;
    * otherwise it decodes bytes from imageData or, failing that, the preloaded table. Palette
    * bytes come from paletteData when the palette is nonzero. An out-of-range index or an
    * already-filled slot does nothing.
    */
   public final void loadTileImage(int index) {
      if (index >= 0 && index < this.tileImageIds.length) {
         if (this.tileImages[index] != null) {
            return;
         }

         short id = this.tileImageIds[index];
         byte palette = this.tilePalettes[index];
         int other = 0;

         int shared;
         while(true) {
            if (other >= this.tileImageIds.length) {
               shared = -1;
               break;
            }

            if (this.tileImages[other] != null && this.tileImageIds[other] == id && this.tilePalettes[other] == palette) {
               shared = other;
               break;
            }

            ++other;
         }

         if (shared >= 0) {
            this.tileImages[index] = this.tileImages[shared];
            return;
         }

         Integer key = new Integer(this.tileImageIds[index]);
         byte[] data;
         if ((data = (byte[])imageData.get(key)) == null) {
            short imageId = this.tileImageIds[index];
            int position;
            // The binary search requires preloadedImageIds to be sorted; a hit beyond the data
            // array yields null.
            data = preloadedImageData == null ? null : ((position = Strings.binarySearch(preloadedImageIds, imageId)) >= 0 && position < preloadedImageData.length ? preloadedImageData[position] : null);
         }

         byte[] paletteBytes = null;
         if (this.tilePalettes[index] != 0) {
            int combinedKey = paletteKey(this.tileImageIds[index], this.tilePalettes[index]);
            paletteBytes = (byte[])paletteData.get(new Integer(combinedKey));
         }

         // Requests a collection before the decode allocates the new Image.
         System.gc();
         Image[] images = this.tileImages;
         new StringBuffer().append("/m/").append(this.tileImageIds[index]).toString();
         images[index] = GameRenderer.decodeImageWithPalette(data, paletteBytes, this.tilePalettes[index]);
      }
   }

   /**
    * With a focus unit, recomputes the shared camera offsets from its pixel position; without one,
    * keeps the current offsets. Then derives the visible cell range. Example: offsetX -100 and
    * view width 240 give minCol 4 and maxCol 339/24 = 14, clamped to width-1.
    */
   public final void updateCamera(Unit focus) {
      if (focus != null) {
         int scrollX = Strings.scrollOffset(focus.pixelX, this.pixelWidth, this.viewWidth, this.halfViewWidth);
         int scrollY = Strings.scrollOffset(focus.pixelY, this.pixelHeight, this.viewHeight, this.halfViewHeight);
         offsetX = scrollX;
         offsetY = scrollY;
      }

      int x = offsetX;
      int y = offsetY;
      this.minCol = -x / 24;
      if (this.minCol < 0) {
         this.minCol = 0;
      }

      this.maxCol = (this.viewWidth - x - 1) / 24;
      if (this.maxCol >= this.width) {
         this.maxCol = this.width - 1;
      }

      if ((this.minRow = -y / 24) < 0) {
         this.minRow = 0;
      }

      if ((this.maxRow = (this.viewHeight - y - 1) / 24) >= this.height) {
         this.maxRow = this.height - 1;
      }
   }

   /**
    * Draws a 2-pixel-per-cell overview in a box at the top right, with blocked cells, unit dots,
    * the player marker, a scrolling title and the player's cell numbers. When combat is set and
    * Game.isCommandForTarget returned false, a wider frame in a different colour replaces the
    * plain border.
    */
   public final void drawMinimap(Graphics graphics, boolean combat) {
      if (this.layers == null) {
         return;
      }

      Unit player = Game.localPlayer;
      boolean safe = false;
      if (combat) {
         safe = Game.isCommandForTarget();
      }

      int firstColumn = 0;
      int firstRow = 0;
      int lastColumn = this.width;
      int lastRow = this.height;
      // at most 22 cells are shown in each direction, centred on the player
      if (this.width > 21) {
         // Example: width 40 and player column 35 give first 25 and last 46, past the edge, so
         // last becomes 39 and first 18.
         if ((firstColumn = player.column - 10) < 0) {
            firstColumn = 0;
         }

         if ((lastColumn = firstColumn + 21) >= this.width) {
            firstColumn = (lastColumn = this.width - 1) - 21;
         }
      }

      if (this.height > 21) {
         if ((firstRow = player.row - 10) < 0) {
            firstRow = 0;
         }

         if ((lastRow = firstRow + 21) >= this.height) {
            firstRow = (lastRow = this.height - 1) - 21;
         }
      }

      // Each cell takes 2 px and the window is inclusive, so 22 cells give 44 px.
      int mapWidth = 2 * (lastColumn - firstColumn + 1);
      int mapHeight = 2 * (lastRow - firstRow + 1);
      // Right-aligned with a 2 px margin plus a 2 px border.
      int left = GameRenderer.screenWidth - 2 - 2 - mapWidth;
      int top = 2;
      int labelY = mapHeight + 2 + Strings.lineHeight;
      int labelX = left + mapWidth;
      boolean titleBelow = true;
      // move the map to the bottom when the player stands under it
      if (player.pixelX + offsetX >= left && player.pixelY + offsetY - 24 <= mapHeight + 4) {
         top = GameRenderer.screenHeight - 2 - 2 - mapHeight;
         titleBelow = false;
         labelY = top - GameRenderer.glyphHeight(0);
      }

      if (combat && !safe) {
         titleBelow = false;
         graphics.setClip(left - 1, top - 1, mapWidth + 4, mapHeight + 4);
         graphics.setColor(16711680);
         if (GameRenderer.displayMode == 0) {
            graphics.fillRect(left, top, mapWidth + 2, mapHeight + 2);
         } else {
            graphics.fillRect(left - 1, top - 1, mapWidth + 4, mapHeight + 4);
         }
      } else {
         graphics.setClip(left, top, mapWidth + 2, mapHeight + 2);
         graphics.setColor(6376279);
         graphics.fillRect(left, top, mapWidth + 2, mapHeight + 2);
      }

      ++left;
      ++top;
      graphics.setColor(12171882);
      graphics.fillRect(left, top, mapWidth, mapHeight);
      int cellY = top;
      // Blocked cells are drawn only when game flag 4 is set.
      if (Game.hasFlag(4)) {
         for(int row = firstRow; row <= lastRow; ++row) {
            int cellX = left;

            for(int column = firstColumn; column <= lastColumn; ++column) {
               if (!this.isWalkable(column, row)) {
                  graphics.setColor(3118699);
                  graphics.fillRect(cellX, cellY, 2, 2);
               }

               cellX += 2;
            }

            cellY += 2;
         }
      }

      Enumeration units = Game.actorsById.elements();

      while(units.hasMoreElements()) {
         Unit unit;
         // The player is skipped here and drawn last, so its marker sits on top.
         if ((unit = (Unit)units.nextElement()) != null && unit != player && unit.column >= firstColumn && unit.column <= lastColumn && unit.row >= firstRow && unit.row <= lastRow) {
            int dotX = left + (unit.column - firstColumn << 1);
            int dotY = top + (unit.row - firstRow << 1);
            if (unit instanceof Mission) {
               Mission entity = (Mission)unit;
               // computeProgress chooses a side icon, and 2 means none is drawn; special mode
               // forces icon 0 for bitsA 9010.
               int icon = entity.computeProgress();
               if (Game.specialMode && entity.bitsA == 9010) {
                  icon = 0;
               }

               // Entities with rewards get their own marker and skip the bitsA filter below.
               if (entity.hasRewards) {
                  if (GameRenderer.displayMode == 0) {
                     graphics.setColor(2614271);
                     graphics.fillRect(dotX, dotY, 2, 2);
                  } else {
                     graphics.setColor(8584191);
                     graphics.drawRect(dotX - 1, dotY - 1, 2, 2);
                  }

                  Image image;
                  if (icon != 2 && (image = GameRenderer.sideIcons[icon]) != null) {
                     graphics.drawImage(image, dotX + 2, dotY, 33);
                  }

                  continue;
               }

               // Other entities show only when active, with a current value and bitsA in 1..9000
               // or exactly 9010; below 8000 the colour depends on combat.
               if (entity.bitsA > 0 && (entity.bitsA <= 9000 || entity.bitsA == 9010) && entity.isActive() && entity.current != null) {
                  if (entity.bitsA < 8000) {
                     if (combat && safe) {
                        graphics.setColor(59420);
                     } else {
                        graphics.setColor(16729383);
                     }
                  } else {
                     graphics.setColor(59420);
                     if (icon != 2 && GameRenderer.displayMode == 0) {
                        graphics.setColor(13366980);
                     }
                  }

                  graphics.fillRect(dotX, dotY, 2, 2);
                  Image image;
                  if (icon != 2 && (image = GameRenderer.sideIcons[icon]) != null) {
                     graphics.drawImage(image, dotX + 2, dotY, 33);
                  }
               }

               continue;
            }

            // In combat, plain units are coloured by whether their tag matches the local player's.
            if (combat && unit.tag != Game.localPlayer.tag) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(16777215);
            }

            graphics.fillRect(dotX, dotY, 2, 2);
         }
      }

      // Display mode 0 marks the player with a 2 px square; other modes use a 4 px square centred
      // on the cell.
      if (GameRenderer.displayMode == 0) {
         graphics.setColor(16763904);
         graphics.fillRect(left + (player.column - firstColumn << 1), top + (player.row - firstRow << 1), 2, 2);
      } else {
         graphics.setColor(16776192);
         graphics.fillRect(left + (player.column - firstColumn << 1) - 1, top + (player.row - firstRow << 1) - 1, 4, 4);
      }

      // The title scrolls right to left, one pixel per draw, from the map's right edge. Once
      // titleScroll reaches widest plus mapWidth the text has fully passed; it then stays hidden
      // for 5 s before scrolling again.
      if (this.showTitle) {
         String title = this.title;
         int titleWidth = Strings.font.stringWidth(title);
         int subtitleWidth = 0;
         if (this.subtitle != null && !this.subtitle.equals("")) {
            subtitleWidth = Strings.font.stringWidth(this.subtitle);
         }

         int widest = titleWidth;
         if (subtitleWidth > titleWidth) {
            widest = subtitleWidth;
         }

         // The title area is at least 44 px wide and widens to the left.
         if (mapWidth <= 44) {
            left -= 44 - mapWidth;
            mapWidth = 44;
         }

         if (titleBelow) {
            top += mapHeight;
            graphics.setClip(left, top - 2, mapWidth + 2, (Strings.lineHeight << 1) + 4);
         }

         GameRenderer.drawOutlinedText(graphics, 4987443, 16594483, title, left + mapWidth - this.titleScroll, top, 20);
         if (subtitleWidth > 0) {
            int scroll = this.titleScroll;
            // A subtitle that fits is held still and right-aligned instead of scrolling.
            if (subtitleWidth <= mapWidth) {
               scroll = subtitleWidth;
            }

            GameRenderer.drawOutlinedText(graphics, 5259648, 16768386, this.subtitle, left + mapWidth - scroll, top + Strings.lineHeight, 20);
         }

         ++this.titleScroll;
         if (this.titleScroll >= widest + mapWidth) {
            this.titleScroll = 0;
            this.showTitle = false;
            this.titleHiddenTime = Clock.now();
         }
      } else {
         if (Clock.now() - this.titleHiddenTime >= 5000L) {
            this.titleHiddenTime = Clock.now();
            this.showTitle = true;
         }
      }

      // The clip is reset before the coordinate labels, which may sit outside the map box.
      graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
      String rowText = new StringBuffer().append("").append(player.row).toString();
      // The row is drawn right-anchored at labelX, and the column 5 px to the left of it.
      GameRenderer.drawGlyphString(graphics, rowText, labelX, labelY, 0, 24);
      int columnX = labelX - GameRenderer.stringPixelWidth(0, rowText);
      GameRenderer.drawGlyphString(graphics, new StringBuffer().append("").append(player.column).toString(), columnX - 5, labelY, 0, 24);
   }

   /**
    * Packs id into the high 16 bits and palette into the low 16. Example: id 5 with palette 3
    * gives 327683.
    */
   public static int paletteKey(int id, int palette) {
      return id << 16 & -65536 | palette & '\uffff';
   }

   /**
    * Example: high 2 and low 3 give 13; results above 127 wrap as a signed byte.
    */
   public static byte combineIndex(byte high, byte low) {
      return (byte)(high * 5 + low);
   }

   /**
    * Fills empty image slots with the Image of the first tile in other that has the same id and
    * palette, so no decode is needed; filled slots are kept.
    */
   public final void shareImages(TileMap other) {
      if (other == null) {
         return;
      }

      int count = this.tileImageIds.length;
      int otherCount = other.tileImageIds.length;

      for(int index = 0; index < count; ++index) {
         if (this.tileImages[index] == null) {
            short id = this.tileImageIds[index];
            byte palette = this.tilePalettes[index];

            for(int otherIndex = 0; otherIndex < otherCount; ++otherIndex) {
               short otherId = other.tileImageIds[otherIndex];
               byte otherPalette = other.tilePalettes[otherIndex];
               if (id == otherId && palette == otherPalette) {
                  this.tileImages[index] = other.tileImages[otherIndex];
                  break;
               }
            }
         }
      }
   }

   // collects runs of consecutive frames on layer 1 whose tiles are taller than one cell
   public final MapCell[][] buildTallTiles() {
      // Each row gets an array even when empty, so drawMap can index any row; without a second
      // layer no tile is tall.
      MapCell[][] rows = new MapCell[this.height][0];
      if (this.layerCount <= 1) {
         this.tallTilesBuilt = true;
         return rows;
      }

      for(int row = 0; row < this.height; ++row) {
         Vector cells = new Vector();

         for(int column = 0; column < this.width; ++column) {
            int frame;
            if ((frame = this.layers[1][row][column]) < 0) {
               frame += 256;
            }

            // Only tiles whose image is already loaded and whose height exceeds 24 count, so this
            // must run after images are loaded.
            if (frame >= 0 && frame != 255) {
               short tile = this.tileFrames[frame][0];
               Image image;
               if ((image = this.tileImages[tile]) != null && this.tileHeights[tile] > 24) {
                  int previous = frame;
                  int start = column;

                  // Extends the run while the next column holds the next frame number of the same
                  // tile. column ends on the run's last cell, so the outer loop resumes after it.
                  // Example: frames 7, 8, 9 of one tile at columns 4..6 become one cell with x 96
                  // and width 72.
                  for(; column + 1 < this.width; ++column) {
                     int next;
                     if ((next = this.layers[1][row][column + 1]) < 0) {
                        next += 256;
                     }

                     if (next == 255 || next < 0 || next >= this.tileFrameCount || next != previous + 1) {
                        break;
                     }

                     previous = next;
                     if (this.tileFrames[next][0] != tile) {
                        break;
                     }
                  }

                  byte transform = this.tileTransforms[tile];
                  int length = column - start + 1;
                  MapCell cell;
                  if (image == null) {
                     cell = null;
                  } else {
                     cell = new MapCell();
                     cell.kind = 0;
                     cell.transform = GameRenderer.mapTransform(transform);
                     cell.image = image;
                     cell.rawTransform = transform;
                     cell.frameIndex = (short)frame;
                     cell.width = (short)(length * 24);
                     cell.x = (short)(start * 24);
                     // y is the bottom edge of the row, and the bounds extend the full image
                     // height upward from it.
                     cell.y = (short)(row * 24 + 24);
                     cell.setBounds(cell.x, cell.y - image.getHeight(), cell.width, image.getHeight());
                  }

                  if (cell != null) {
                     cells.addElement(cell);
                  }
               }
            }
         }

         rows[row] = new MapCell[cells.size()];

         for(int index = 0; index < cells.size(); ++index) {
            rows[row][index] = (MapCell)cells.elementAt(index);
         }
      }

      this.tallTilesBuilt = true;
      return rows;
   }

   /**
    * Draws through drawMap with objects enabled; skipped when Clock.shouldSkipPaint returns true.
    */
   public final void paint(Graphics graphics, boolean unused) {
      if (Clock.shouldSkipPaint()) {
         return;
      }

      this.drawMap(graphics, true, false);
   }

   /**
    * Empties the three object caches and resets the byte count; these static maps are shared by
    * every TileMap.
    */
   public static void clearObjectCache() {
      objectImageData.clear();
      objectAuxCache.clear();
      objectImageKeys.clear();
      cachedDataSize = 0;
   }

   /**
    * Until buildTallTiles has run, draws only a filled screen and message 530. Otherwise it first
    * paints every layer's short tiles over the visible range. It then walks rows from minRow to
    * six past maxRow, drawing tall tiles, actors and objects row by row, so lower rows overlap
    * upper ones.
    */
   public final void drawMap(Graphics graphics, boolean drawObjects, boolean unused) {
      if (this.tallTilesBuilt && this.layers != null) {
         if (this.layers != null) {
            int startX;
            // For a negative offset, the remainder gives the same screen position as minCol*24
            // plus the offset. Example: offset -100 gives -4, which is column 4 at 96 minus 100.
            if (offsetX < 0) {
               startX = offsetX % 24;
            } else {
               startX = offsetX;
            }

            int startY;
            if (offsetY < 0) {
               startY = offsetY % 24;
            } else {
               startY = offsetY;
            }

            for(int layer = 0; layer < this.layerCount; ++layer) {
               int y = startY;

               for(int row = this.minRow; row <= this.maxRow; ++row) {
                  int x = startX;

                  for(int column = this.minCol; column <= this.maxCol; ++column) {
                     int frame;
                     if ((frame = this.layers[layer][row][column]) < 0) {
                        frame += 256;
                     }

                     if (frame >= 0 && frame != 255) {
                        short[] frameData = this.tileFrames[frame];
                        short tile = frameData[0];
                        Image image;
                        // Tall tiles are left to the per-row pass below.
                        if (this.tileHeights[tile] <= 24 && (image = this.tileImages[tile]) != null) {
                           GameRenderer.drawImageRegion(graphics, image, frameData[1], frameData[2], 24, this.tileHeights[tile], GameRenderer.mapTransform(this.tileTransforms[tile]), x, y, 20);
                        }
                     }

                     x += 24;
                  }

                  y += 24;
               }
            }

            int firstRow = this.minRow;
            int lastRow = this.maxRow;
            // Six extra rows let tall tiles anchored below the screen still draw their upward
            // part.
            lastRow += 6;
            if (lastRow >= this.height) {
               lastRow = this.height - 1;
            }

            int band = 0;

            for(int row = firstRow; row <= lastRow; ++row) {
               if (drawObjects) {
                  MapCell[] cells;
                  if (this.tallTileRows != null && (cells = this.tallTileRows[row]) != null) {
                     int count = cells.length;

                     for(int index = 0; index < count; ++index) {
                        MapCell cell;
                        if ((cell = this.tallTileRows[row][index]) != null) {
                           // Passes the frame's current source x, so animation also moves tall
                           // cells.
                           cell.draw(graphics, this.tileFrames[cell.frameIndex][1], offsetX, offsetY);
                        }
                     }
                  }

                  // Actors are drawn only for visible rows. band counts from 0 at minRow, so
                  // actorBuckets is indexed relative to the view.
                  if (row < this.maxRow + 1) {
                     int size = GameRenderer.actorBuckets[band].size();

                     for(int index = 0; index < size; ++index) {
                        GameRenderer.drawActor(graphics, (Unit)GameRenderer.actorBuckets[band].elementAt(index));
                     }

                     if (GameRenderer.playerActor != null && ((Unit)GameRenderer.playerActor).row == row) {
                        GameRenderer.drawActor(graphics, GameRenderer.playerActor);
                     }
                  }

                  if (this.objects != null) {
                     int count = this.objects[row].length;

                     for(int index = 0; index < count; ++index) {
                        MapCell cell;
                        if ((cell = this.objects[row][index]) != null) {
                           cell.draw(graphics, 0, offsetX, offsetY);
                        }
                     }
                  }
               }

               ++band;
            }
         }

         return;
      }

      graphics.setColor(6310728);
      graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
      GameRenderer.drawOutlinedText(graphics, 4522808, 16776437, Strings.get(530), GameRenderer.centerX, GameRenderer.centerY - 10, 17);
   }

   /**
    * Looks up bytes by object code and level, capping the level at 10 as
    * collectMissingObjectImages does; returns null when either key is absent.
    */
   public static final byte[] getObjectImageData(short id, byte level) {
      if (level > 10) {
         level = 10;
      }

      if (objectImageData == null) {
         return null;
      }

      Hashtable levels;
      if ((levels = (Hashtable)objectImageData.get(new Short(id))) == null) {
         return null;
      }

      return (byte[])levels.get(new Byte(level));
   }
}
