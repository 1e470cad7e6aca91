package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared static state plus parsers for server packets. Most packets start with a tag byte and a
 * short code, where a negative code is followed by a UTF error text.
 */
public final class Game {
   public static int status;
   private static Vector cache2 = null;
   public static byte mode = 0;
   public static byte option = 0;
   private static int[] masks = new int[]{256, 1048576, 100697600, 262144, 524288};
   public static Hero player = null;
   private static byte[] rawData = null;
   private static short[][] table = null;
   public static boolean requestPending = false;
   public static int slotId;
   private static Hashtable registry = new Hashtable();
   public static Vector equipmentList = new Vector();
   private static byte stage = 0;
   public static byte listType = 0;
   public static int counter;
   public static short code;
   public static int index = 0;
   private static short[] offsets = null;
   public static byte subMode = 0;
   public static int selection = -1;
   public static int[] values = null;
   public static int total = 0;
   public static int amount = 0;
   public static int arenaIsApply;
   public static int arenaApplyLevel;
   public static String cpCode = "0";
   public static String token = "";
   public static String hashValue = "";
   public static boolean needsRefresh = false;
   public static boolean hasError = false;
   public static int offset = 0;
   public static int targetIndex = -1;
   public static int position = 0;
   public static int selectedId = -1;
   public static boolean loginFailed = false;
   public static boolean autoContinue = true;
   public static int turnId = 0;
   public static Hero[] players;
   private static LoginScreen cache;

   public static int parseHeader(byte[] data) {
      // A null packet, a first byte other than 57, or any read failure returns -11.
      if(data == null) {
         return -11;
      } else {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(byteStream);

         try {
            byte tag;
            if((tag = input.readByte()) != 57) {
               return -11;
            } else {
               short result;
               // A negative result is returned as it is, with its text kept in errorMessage.
               if((result = input.readShort()) < 0) {
                  Strings.errorMessage = input.readUTF();
                  return result;
               } else {
                  // The second string is read only to move past it. A non-negative result always
                  // returns 0, whatever its value.
                  String first = input.readUTF();
                  input.readUTF();
                  String third = input.readUTF();
                  Strings.primaryText = first;
                  Strings.secondaryText = third;
                  return 0;
               }
            }
         } catch (Exception e) {
            return -11;
         }
      }
   }

   public static String buildUserQuery() {
      String query;
      return query = (new StringBuffer()).append("r=58&lan=0&v=72280&uid=").append(Strings.userId).toString();
   }

   public static int createPlayer(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code = input.readShort();
         // The code goes into result first, so on a read failure result can hold it without the
         // entries that should follow. On success result holds the code, then either the error
         // text or a boolean[2] and a String[2].
         result.addElement(new Integer(code));
         if(code < 0) {
            result.addElement(input.readUTF());
            return 0;
         } else {
            boolean firstFlag = input.readBoolean();
            boolean secondFlag = input.readBoolean();
            String firstText = input.readUTF();
            String secondText = input.readUTF();
            result.addElement(new boolean[]{firstFlag, secondFlag});
            result.addElement(new String[]{firstText, secondText});
            return 0;
         }
      } catch (Exception e) {
         return -11;
      }
   }

   public static int parseResultCode2(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      short code = 0;

      try {
         input.readByte();
         if((code = input.readShort()) < 0) {
            hasError = true;
            Strings.errorMessage = input.readUTF();
            return 8;
         }
      } catch (Exception e) {
         ;
      }

      // A packet too short to hold the code leaves code at 0, so it also returns 11. A positive
      // code returns 0.
      if(code == 0) {
         return 11;
      } else {
         return 0;
      }
   }

   public static int readMessage(byte[] data, StringBuffer out) {
      byte kind = 0;

      try {
         // Byte 0 is not read. The kind comes from byte 1 and the text from byte 2 on. With 2
         // bytes or fewer an empty string is appended. If anything fails, out is left unchanged
         // and the kind read so far, or 0, is returned.
         kind = data[1];
         String text = "";
         int length;
         if((length = data.length - 2) > 0) {
            byte[] body = new byte[length];
            System.arraycopy(data, 2, body, 0, length);
            text = new String(Strings.decode(body), "UTF-8");
         }

         out.append(text);
      } catch (Exception e) {
         ;
      }

      return kind;
   }

   public static int parseEffects(byte[] data) {
      // The list is cleared before the tag is checked, so a packet with the wrong tag or a read
      // failure still leaves it empty.
      Effect.list.removeAllElements();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         byte tag;
         if((tag = input.readByte()) != 12) {
            return 255;
         } else {
            int readTurn = input.readInt();
            // This is compared before setTurnId stores the new id. When a packet repeats the
            // current turn id, every effect in it is skipped.
            boolean sameTurn = turnId == readTurn;
            setTurnId(readTurn);
            Unit[] units = readUnits(input, (byte)3);
            short length;
            byte[] effectData = new byte[length = input.readShort()];
            input.read(effectData);
            Effect[] effects = Effect.parseAll(effectData);

            for(int n = 0; n < effects.length; ++n) {
               Effect effect;
               // The player's own effects of types 1, 2, 3, 11 and 12 are dropped here. Effects of
               // other owners, and the player's other types, go on.
               if((effect = effects[n]) != null && !sameTurn && (effect.getOwnerId() != player.id || effect.type != 1 && effect.type != 2 && effect.type != 11 && effect.type != 12 && effect.type != 3)) {
                  if(effect.type == 7) {
                     short start = effect.startIndex;
                     byte count;
                     // The target range must lie inside units. For example, start 2 and count 3
                     // take units 2 to 4, so units must have at least 5 entries.
                     if((count = effect.count) <= 0 || start < 0 || start + count - 1 >= units.length) {
                        continue;
                     }

                     Unit[] targets = new Unit[count];

                     for(int t = 0; t < count; ++t) {
                        targets[t] = units[start + t];
                     }

                     effect.targets = targets;
                  } else if(effect.type == 37 || effect.type == 38 || effect.type == 40 || effect.type == 41) {
                     Effect.addSpecial(effect);
                     continue;
                  }

                  Effect.add(effect);
               }
            }

            readMessages(input);
            return 0;
         }
      } catch (Exception e) {
         return 6;
      }
   }

   public static int parseSyncData(byte[] data, Vector effects, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      byte[] effectData = new byte[12];

      try {
         byte tag = input.readByte();
         short code = input.readShort();
         // Tag 106 marks a quiet packet. Its error lines are posted without the prefix, and it
         // returns 0 instead of setting loginFailed.
         boolean quiet = tag == 106;
         if(code < 0) {
            String text;
            String[] lines;
            if((lines = Strings.split(text = input.readUTF(), "\n")) != null) {
               for(int n = 0; n < lines.length; ++n) {
                  String line = lines[n];
                  if(!quiet) {
                     line = (new StringBuffer()).append("b").append(line).toString();
                  }

                  Clock.postMessage("", line);
               }
            }

            if(quiet) {
               return 0;
            } else {
               loginFailed = true;
               return 11;
            }
         } else {
            if(needsRefresh) {
               needsRefresh = false;
               GameRenderer.invalidate();
            }

            short effectCount = input.readShort();

            // Each effect record is a fixed 12 bytes, read into a buffer that is used again for
            // every record.
            for(int n = 0; n < effectCount; ++n) {
               try {
                  Strings.readFully(input, effectData, 0, 12);
               } catch (Exception e) {
                  ;
               }

               Effect effect;
               if((effect = Effect.parse(effectData)) != null) {
                  effects.addElement(effect);
               }
            }

            Vector equipments = readEquipmentList(input);
            Vector attributes = readItemList(input, true);
            Unit linked;
            // The linked unit is attached before refresh, and its state is computed only after
            // that.
            if((linked = readUnit(input, true, true)) != null) {
               ((Unit)player).linkedUnit = linked;
               player.refresh();
               ((Unit)player).linkedUnit.state = ((Unit)player).linkedUnit.computeState(false);
               ((Unit)player).linkedUnit.applyValue(((Unit)((Unit)player).linkedUnit).value);
            }

            byte messageCount = input.readByte();

            for(int n = 0; n < messageCount; ++n) {
               input.readByte();
               input.readInt();
               input.readUTF();
               int length;
               byte[] body = new byte[length = input.readByte() & 255];
               Strings.readFully(input, body, 0, length);
               String message;
               if(Clock.isServerCommand(message = new String(Strings.decode(body), "UTF-8"))) {
                  Clock.handleServerCommand(message);
               } else if(message.length() > 1) {
                  // The first character of each message is dropped, so a message of one character
                  // adds nothing.
                  out.append(message.substring(1, message.length()));
               }
            }

            // Equipment and attributes are registered only after the message loop has read to the
            // end. A packet that is cut short in the messages throws first, so nothing from it is
            // registered.
            Enumeration equipmentItems = equipments.elements();

            while(equipmentItems.hasMoreElements()) {
               Equipment equipment;
               if((equipment = (Equipment)equipmentItems.nextElement()) != null) {
                  registerEquipment(equipment);
               }
            }

            Enumeration attributeItems = attributes.elements();

            while(attributeItems.hasMoreElements()) {
               AttributeFormatter attribute;
               if((attribute = (AttributeFormatter)attributeItems.nextElement()) != null) {
                  registerAttribute(attribute);
               }
            }

            int flags;
            // Returning 27 needs all three: bit 8 set in the flags from applying the effects, a
            // target state of 0, and autoContinue on. Any other case returns 10.
            if(((flags = Effect.applyAll(effects)) & 8) == 0 || getTargetState(targetIndex) != 0 || !autoContinue) {
               return 10;
            }

            return 27;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseItemResponse(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            readItemsInto(input, result);
            return 10;
         }
      } catch (Exception e) {
         // A failure also returns 10, so callers cannot tell it from success.
         return 10;
      }
   }

   public static int parseMapData(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      new Vector();

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            // Any pending request is cancelled before the error text is stored.
            PendingRequest request;
            if((request = getPendingRequest()) != null) {
               request.cancel();
            }

            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            int[][] grid = readGrid(input);
            applyMapData(grid);
            if(player != null) {
               ((Unit)player).phase = 3;
            }

            return 0;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseMailList(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            // The count is a signed byte, so only 0 to 127 entries are read.
            byte count = input.readByte();

            for(int n = 0; n < count; ++n) {
               MailEntry entry;
               (entry = new MailEntry()).kind = input.readByte();
               entry.text = input.readUTF();
               entry.value = input.readInt();
               result.addElement(entry);
            }

            return 0;
         }
      } catch (Exception e) {
         // A failure returns 0, and any entries read before it stay in result.
         return 0;
      }
   }

   public static int parseEffectUpdate(byte[] data, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      byte[] effectData = new byte[12];
      Vector effects = new Vector();

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            // The error text goes to out, and 0 is returned. Success appends text 500 and returns
            // 10.
            out.append(input.readUTF());
            return 0;
         } else {
            short effectCount = input.readShort();

            for(int n = 0; n < effectCount; ++n) {
               try {
                  Strings.readFully(input, effectData, 0, 12);
               } catch (Exception e) {
                  ;
               }

               Effect effect;
               if((effect = Effect.parse(effectData)) != null) {
                  effects.addElement(effect);
               }
            }

            Effect.applyAll(effects);
            out.append(Strings.getText(500));
            return 10;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseSlotResult(byte[] data, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);
      byte[] effectData = new byte[12];
      Vector effects = new Vector();

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            // Only the error path clears requestPending.
            requestPending = false;
            out.append(input.readUTF());
            return 0;
         } else {
            // slotId is stored before the result byte is handled, so it changes even when the
            // result matches no case.
            slotId = input.readInt();
            byte result = input.readByte();
            short effectCount = input.readShort();

            for(int n = 0; n < effectCount; ++n) {
               try {
                  Strings.readFully(input, effectData, 0, 12);
               } catch (Exception e) {
                  ;
               }

               Effect effect;
               if((effect = Effect.parse(effectData)) != null) {
                  effects.addElement(effect);
               }
            }

            byte hasEquipment;
            if((hasEquipment = input.readByte()) > 0) {
               Equipment equipment = readEquipment(input);
               registerEquipment(equipment);
            }

            // Only result 2 applies the parsed effects. Results 3 and 4 only set the slot state,
            // and other values change nothing here.
            switch (result) {
               case 2:
                  Effect.applyAll(effects);
                  setSlotState(slotId, (byte)2);
                  out.append(Strings.getText(501));
                  break;
               case 3:
                  setSlotState(slotId, (byte)3);
                  out.append(Strings.getText(502));
                  break;
               case 4:
                  setSlotState(slotId, (byte)4);
                  out.append(Strings.getText(499));
                  break;
               default:
                  break;
            }

            return 10;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   public static int parseEquipmentList(byte[] data, StringBuffer out) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         int ownerId;
         // A negative owner id marks an error and is followed by its text. There is no separate
         // result code in this packet.
         if((ownerId = input.readInt()) < 0) {
            out.append(input.readUTF());
            return 10;
         } else {
            listType = input.readByte();
            // The count is read unsigned, from 0 to 255 entries.
            int count = input.readByte() & 255;
            Vector list = new Vector();

            for(int n = 0; n < count; ++n) {
               Equipment equipment;
               if((equipment = readEquipment(input)) != null) {
                  int firstStat = input.readInt();
                  int secondStat = input.readInt();
                  int thirdStat = input.readInt();
                  // For a boss level only the third stat is kept, as bossStat. The three ints are
                  // still read so that the stream stays aligned.
                  if(isBossLevel(ownerId)) {
                     equipment.bossStat = thirdStat;
                  } else {
                     equipment.firstStat = firstStat;
                     equipment.secondStat = secondStat;
                     equipment.thirdStat = thirdStat;
                  }

                  list.addElement(equipment);
                  if(ownerId == player.id) {
                     Equipment owned;
                     // An item the player lacks is added as owned with a count of 10000. An item
                     // already held but not owned only gets its owned fields set.
                     if((owned = player.inventory.findById(equipment.itemId)) == null) {
                        Equipment added;
                        (added = new Equipment()).count = 10000;
                        added.name = equipment.name;
                        added.icon = equipment.icon;
                        added.grade = equipment.grade;
                        added.owned = true;
                        added.itemId = equipment.itemId;
                        player.inventory.add(added);
                     } else if(!owned.owned) {
                        owned.owned = true;
                        owned.ownedKind = equipment.kind;
                        owned.ownedFirstStat = equipment.firstStat;
                        owned.ownedSecondStat = equipment.secondStat;
                        owned.ownedThirdStat = equipment.thirdStat;
                     }
                  }
               }
            }

            // For the player, the list goes into the inventory and equipmentList is kept. For any
            // other owner it replaces equipmentList.
            if(ownerId == player.id) {
               player.inventory.applyList(equipmentList);
            } else {
               equipmentList = list;
            }

            return 10;
         }
      } catch (Exception e) {
         // A failure returns 10, the same as success. This includes the case where player is null.
         return 10;
      }
   }

   public static int parseEquipmentPage(byte[] data, Vector result) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         short code;
         if((code = input.readShort()) < 0) {
            Strings.errorMessage = input.readUTF();
            return code;
         } else {
            byte page = input.readByte();
            byte count = input.readByte();

            for(int n = 0; n < count; ++n) {
               Equipment equipment;
               if((equipment = readEquipment(input)) != null) {
                  result.addElement(equipment);
               }
            }

            // On success the page byte is returned, and on a read failure -1.
            return page;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   private static void readMessages(DataInputStream input) throws IOException {
      // Trailing messages are optional, and nothing is read once the stream is used up.
      if(input.available() <= 0) {
         ;
      } else {
         byte count = input.readByte();

         for(int n = 0; n < count; ++n) {
            byte kind = input.readByte();
            int senderId = input.readInt();
            String sender = input.readUTF();
            int length;
            // The body length is one unsigned byte, from 0 to 255.
            byte[] body = new byte[length = input.readByte() & 255];
            Strings.readFully(input, body, 0, length);
            String text;
            // Texts that decode to an empty string are ignored.
            if((text = new String(Strings.decode(body), "UTF-8")).length() >= 1) {
               if(Clock.isServerCommand(text)) {
                  Clock.handleServerCommand(text);
               } else {
                  Message message;
                  Clock.onMessage(message = new Message(sender, senderId, text, kind));
               }
            }
         }

      }
   }

   public static String buildConfigQuery() {
      String query;
      return query = (new StringBuffer()).append("r=124&v=72280&cp=").append(cpCode).append("&hs=").append(hashValue).toString();
   }

   public static String buildProductQuery(int productId) {
      String query;
      // Same as the config query, with the product id appended.
      return query = (new StringBuffer()).append("r=124&v=72280&cp=").append(cpCode).append("&hs=").append(hashValue).append("&pid=").append(productId).toString();
   }

   public static int parseConfig(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         input.readByte();
         input.readShort();
         String json = input.readUTF();
         JsonValue config;
         readConfigValue(config = new JsonValue(json), "buy_queues");
         readConfigValue(config, "daily_reward");
         readConfigValue(config, "auto_equip");
         readConfigValue(config, "daily_mission");
         readConfigValue(config, "daily_mission_refresh_time");
         readConfigValue(config, "daily_mission_refresh_cost");
         readConfigValue(config, "auto_assigned_cp");
         readConfigValue(config, "arena_apply_arena_level");
         String applied;
         // arenaIsApply is stored before the level is parsed, so a failure on the level keeps the
         // new apply flag. A key with no default gives null here. Integer.parseInt then throws,
         // the catch returns 0, and the field keeps its old value.
         arenaIsApply = Integer.parseInt(applied = readConfigValue(config, "arena_is_apply"));
         String applyLevel;
         arenaApplyLevel = Integer.parseInt(applyLevel = readConfigValue(config, "arena_apply_arena_level"));
         return 0;
      } catch (Exception e) {
         return 0;
      }
   }

   // Falls back to a default value when the key is missing from the config.
   private static String readConfigValue(JsonValue config, String key) {
      String value = null;

      try {
         value = config.getString(key);
      } catch (JsonException e) {
         e.printStackTrace();
         if(key == "chartboost_status") {
            return "0";
         }

         if(key == "chartboost_exclude_cp") {
            return "0";
         }

         if(key == "review_level") {
            return "0";
         }

         if(key == "buy_queues") {
            return "false";
         }

         if(key == "review_tips") {
            return "";
         }

         if(key == "daily_reward") {
            return "false";
         }

         if(key == "auto_equip") {
            return "false";
         }

         if(key == "daily_mission") {
            return "0";
         }

         if(key == "daily_mission_refresh_time") {
            return "8";
         }

         if(key == "daily_mission_refresh_cost") {
            return "m2:1000";
         }

         if(key == "arena_apply_arena_level") {
            return "0";
         }

         if(key == "arena_is_apply") {
            return "0";
         }

         if(key == "auto_assigned_cp") {
            return "1:4,2:4,3:6,4:8,5:8,6:4";
         }

         if(key == "enable_new_mycard") {
            return "0";
         }
      }

      return value;
   }

   private static void readNoticeText(DataInputStream input) throws IOException {
      if(input.available() <= 0) {
         ;
      } else {
         byte count = input.readByte();
         String notice = "";

         for(int n = 0; n < count; ++n) {
            input.readByte();
            input.readInt();
            input.readUTF();
            int length;
            byte[] body = new byte[length = input.readByte() & 255];
            Strings.readFully(input, body, 0, length);
            String text;
            if((text = new String(Strings.decode(body), "UTF-8")).length() >= 1) {
               if(Clock.isServerCommand(text)) {
                  Clock.handleServerCommand(text);
               } else if(text.startsWith("x")) {
                  notice = (new StringBuffer()).append(notice).append(text.substring(1, text.length())).append("\n").toString();
               }
            }
         }

         // When no notice is gathered, errorMessage is cleared to null instead of set to an empty
         // string.
         if(notice == null || notice.equals("")) {
            Strings.errorMessage = null;
         } else {
            Strings.errorMessage = notice;
         }

      }
   }
}
