package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Game {
	
    public static int counter2;
    public static byte flags2 = 0;
    public static Hero localPlayer = null;
    private static int blockIds[] = null;
    private static byte blockTypes[] = null;
    private static short blockData[][] = null;
    private static byte blockValues[][] = null;
    private static Hashtable objectTable = new Hashtable();
    public static int selectionCount;
    public static short selectedItem;
    public static int counter = 0;
    private static short aniIndexC[] = null;
    public static int selectedIndex = -1;
    public static boolean isLoggedIn = false;
    public static int sequence;
    public static String channelCode = "0";
    public static boolean enabledFlag = false;
    public static String hintText = "";
    public static String clanName2 = "";
    public static String clanMotto = "";
    public static String clanOwner = "";
    private static int lastTab = -1;
    public static Hero lastUnit = null;
    public static AttributeFormatter inventoryItems[] = null;
    public static int avatarId = 0;
    public static Hashtable itemModels = new Hashtable();
    public static Hashtable itemModelParts = new Hashtable();
    public static Hashtable handlerTable = new Hashtable();
    public static int indexB = -1;
    public static int lastFlagY = -1;
    private static byte byteBuffer[] = null;
    
    /**
     * This turns a negative length into an IOException before it reaches an array allocation,
     * which would otherwise throw NegativeArraySizeException.
     */
    private static void requireCount(int n) throws IOException {
        if (n < 0) {
            throw new IOException("Negative count: " + n);
        }
    }
    
    private static void readBlockTable(DataInputStream in) throws IOException {
        byte size = 0;
        // A zero count keeps the previous tables. The signed byte limits the table to 127 entries.
        if ((size = in.readByte()) == 0) return;
        requireCount(size);
        blockIds = new int[size];
        blockTypes = new byte[size];
        blockData = new short[size][];
        blockValues = new byte[size][];
        int i;
        byte b2;
        for (i = 0; i < size; ++i) {
            blockIds[i] = in.readShort();
            blockTypes[i] = in.readByte();
            byte size2 = 0;
            size2 = in.readByte();
            requireCount(size2);
            for (blockData[i] = new short[size2], blockValues[i] = new byte[size2], b2 = 0; b2 < size2; ++b2) {
            	blockData[i][b2] = in.readShort();
            	blockValues[i][b2] = in.readByte();
            }
        }
    }
    
    private static int readSpriteData(DataInputStream in) {
        int size = 0;
        size = 0;
        byte frame = 0;
        try {
            int i = 0;
            size = in.readByte() & 0xFF;
            // The counter moves by three for each record, so a header of 6 reads two records.
            while (i < size) {
                short id = in.readShort();
				i++;
                int frame1 = in.readShort();
                i++;
                int frame2 = in.readShort();
                i++;
                // two 12-bit masks tell which of the 24 frames are present
                for (frame = 0; frame < 24; ++frame) {
                	int b = 0;
                    int s = frame % 12;
                    if (frame < 12) {
                        if ((frame1 & 1 << s) != 0x0) {
                        	b = 1;
                        }
                    }
                    else if (frame < 24 && (frame2 & 1 << s) != 0x0) {
                    	b = 1;
                    }
                    if (b != 0) {
                        // Frame 0 has a signed short length and goes to imageCache by id. The
                        // other frames have an unsigned byte length of at most 255 and are keyed
                        // by packPair(id, frame).
                        if (frame == 0) {
                            int size2 = 0;
                            if ((size2 = in.readShort()) > 0) {
                            	byte data[] = new byte[size2];
                                in.read(data);
                                TileMap.imageCache.put(new Integer(id), data);
                            }
                        }
                        else {
                            int size2 = 0;
                            if ((size2 = (in.readByte() & 0xFF)) > 0) {
                            	byte data2[] = new byte[size2];
                                in.read(data2);
                                int key = TileMap.packPair(id, frame);
                                TileMap.variantCache.put(new Integer(key), data2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        return size;
    }
    
    private static int readSoundData(DataInputStream in) throws IOException {
        int size = 0;
        // A count of 0 or 1 returns at once, and nothing after the count byte is read.
        if ((size = (in.readByte() & 0xFF)) < 2) return 0;
        int i = 0;
        while (i < size) {
            int id = in.readShort();
			i++;
            short frame = 0;
            frame = in.readShort();
            i++;
            // A zero or negative mask reads no payloads for this id. A negative mask only means
            // bit 15 is set.
            if (frame > 0) {
            	int flag = 1;
                // Bit 0 of the mask is never tested. Slot b matches bit b, so a mask of 0x0006
                // reads slots 1 and 2.
                for (byte b = 1; b <= 10; ++b) {
                    if ((frame & 1 << flag++) != 0x0) {
                        int size2 = 0;
                        if ((size2 = in.readShort()) > 0) {
                        	byte data[] = new byte[size2];
                            in.read(data);
                            Short key = new Short((short)id);
                            Hashtable hashtable;
                            if ((hashtable = (Hashtable)TileMap.tileCache.get(key)) == null) {
                                hashtable = new Hashtable();
                                TileMap.tileCache.put(key, hashtable);
                            }
                            hashtable.put(new Byte(b), data);
                        }
                    }
                }
            }
        }
        int size3 = 0;
        size3 = in.readByte() & 0xFF;
        for (int j = 0; j < size3; ++j) {
        	int size2 = 0;
        	int frame = in.readShort();
            Short key2 = new Short((short)frame);
            if ((size2 = (in.readByte() & 0xFF)) > 0) {
            	byte data3[] = new byte[size2];
                in.read(data3);
                TileMap.cachedTiles.put(key2, data3);
                // The id payload length is read only when the tile payload is non-empty. Only its
                // length adds to cacheSize.
                if ((size2 = in.readShort()) > 0) {
                	byte data2[] = new byte[size2];
                    in.read(data2);
                    TileMap.cachedIds.put(key2, data2);
                    TileMap.cacheSize += size2;
                }
            }
        }
        return size;
    }
    
    private static int cacheBytes;
    private static int readMapData(DataInputStream in) throws IOException {
        int size = 0;
        size = (in.readByte() & 0xFF);
        int i = 0;
        while (i < size) {
            int id = in.readShort();
            short size2 = 0;
            size2 = in.readShort();
            // A non-positive size2 is only a presence flag, and no other bytes follow for this
            // record.
            if (size2 > 0) {
            	short frame = 0;
                frame = in.readShort();
                Short key = new Short((short)id);
                if (frame > 0) {
                	byte data[] = new byte[frame];
                    in.read(data);
                    itemModels.put(key, data);
                    // cacheBytes counts every payload byte of the model, its parts and its
                    // handlers.
                    cacheBytes += frame;
                }
                byte size3 = 0;
                size3 = in.readByte();
                requireCount(size3);
                byte[][] array = new byte[size3][];
                byte[][] array2 = new byte[size3][];
                // Both arrays are stored under the same key before they are filled, so the two
                // tables always have the same number of slots per id.
                itemModelParts.put(key, array2);
                handlerTable.put(key, array);
                int k = 0;
                // A zero-length part leaves both array[k] and array2[k] null. In that case no
                // handler length is read for it.
                while (k < size3) {
                    if ((frame = (short)(in.readByte() & 0xFF)) > 0) {
                        array2[k] = new byte[frame];
                        in.read(array2[k]);
                        cacheBytes += frame;
                        if ((frame = in.readShort()) > 0) {
                            array[k] = new byte[frame];
                            in.read(array[k]);
                            cacheBytes += frame;
                        }
                    }
                    ++k;
                }
            }
            ++i;
        }
        return size;
    }
    
    private static int[][] readIntTable(DataInputStream in) throws IOException {
        int size = 0;
        size = in.readByte();
        requireCount(size);
        int[][] array = new int[size][];
        for (int i = 0; i < size; ++i) {
            // Each row holds two unsigned bytes followed by three ints.
            int k = (in.readByte() & 0xFF);
            int l = (in.readByte() & 0xFF);
            int m = in.readInt();
            int n = in.readInt();
            int n2 = in.readInt();
            array[i] = new int[] { k, l, m, n, n2 };
        }
        return array;
    }
    
	private static Hero readPlayer(DataInputStream dis) throws IOException {
		Hero u = new Hero();
		u.typeId = dis.readInt();
		u.swordSkill = dis.readShort();
		u.axeSkill = dis.readShort();
		u.shieldSkill = dis.readShort();
		u.magicSkill = dis.readShort();
		u.spearSkill = dis.readShort();
		u.bowSkill = dis.readShort();
		u.currentHealth = dis.readInt();
		u.currentStamina = dis.readShort();
		u.attackPower = dis.readShort();
		u.guardPower = dis.readShort();
		((Unit) u).level = dis.readByte();
		u.currentMana = dis.readInt();
		u.maxMana = dis.readInt();
		u.goldCount = dis.readInt();
		u.silverCount = dis.readInt();
		u.bronzeCount = dis.readInt();
		u.rubyCount = dis.readInt();
		for (int i = 0; i < 4; i++) {
			u.itemSlots[i] = dis.readShort();
		}
		// avatarId is stored globally and not on the returned hero, but it must still be read at
		// this point in the record.
		avatarId = dis.readInt();
		
		((Unit) u).tier = dis.readByte();
		u.goldAmount = dis.readInt();
		u.killCount = dis.readInt();
		u.flatDefenseBonus = dis.readInt();
		u.flatSpeedBonus = dis.readInt();
		u.weaponSlot = dis.readByte();
		u.weaponSlotBonus = dis.readInt();
		u.lastActionTime = dis.readInt();
		// The stream carries minutes. They become an absolute time in milliseconds, so 5 gives now
		// + 300000.
		u.nextActionTime = System.currentTimeMillis() + u.lastActionTime
				* 60000L;
		u.armorSlot = dis.readByte();
		u.armorSlotBonus = dis.readInt();
		u.cooldownEnd = dis.readInt();
		u.effectEnd = System.currentTimeMillis() + u.cooldownEnd * 60000L;
		u.expMultiplier = dis.readByte();
		u.goldMultiplier = dis.readByte();
		u.classId = dis.readByte();
		// These three bytes are consumed and ignored. They are needed to keep the following fields
		// aligned.
		dis.readByte();
		dis.readByte();
		dis.readByte();
		u.statusFlags = dis.readInt();
		u.spawnCount = dis.readInt();
		u.skillText = dis.readUTF();
		((Unit) u).partner = readObject(dis, true, true);
		u.syncPartnerPosition();
		return u;
	}
	
	private static Vector readItemDefs(DataInputStream dis) throws IOException {
		Vector effects = new Vector();
		short amount = dis.readShort();
		for (int i = 0; i < amount; i++) {
			byte[] data = new byte[12];
			dis.read(data);
			Effect effect  = Effect.parse(data);
			effect.toString();
			if (effect == null) {
				effect = new Effect();
			}
			effects.addElement(effect);
		}

		// Labels come in a second pass in the same order as the 12-byte records. An empty string
		// becomes a null label.
		for (int i = 0; i < amount; i++) {
			String text = dis.readUTF();
			int index = i;
			
			String message = "".equals(text) ? null : text;
			Effect effect = (Effect) effects.elementAt(index);
			if (effect != null) {
				effect.label = message;
			}
		}
		return effects;
	}
	
	private static Hero readNpc(DataInputStream dis) throws IOException {
		if (dis == null) {
			return null;
		}
		int id = dis.readInt();
		byte kind = dis.readByte();
		String name = dis.readUTF();
		int mask = dis.readInt();
		int rawAttrs = dis.readInt();
		int stats = dis.readInt();
		byte flags = dis.readByte();
		byte tier = dis.readByte();
		byte level = dis.readByte();
		int health = dis.readInt();
		int attackBonus = dis.readInt();
		short stam = dis.readShort();
		short power = dis.readShort();
		short flatPowerBonus = dis.readShort();
		byte weaponFlags = dis.readByte();
		Hero unit = null;

		// The local player is reused only when the id matches and kind is not 4. Kind 4 with the
		// partner's id reuses the existing partner object. Every field above is read before this
		// choice so the stream stays aligned on all paths.
		if ((localPlayer == null) || (kind == 4) || (id != localPlayer.typeId)) {
			if ((localPlayer != null) && (localPlayer.hasPartner()) && (kind == 4) && (id == ((Unit) localPlayer).partner.typeId)) {
				unit = (Hero) ((Unit) localPlayer).partner;
				((Unit) unit).kind = 4;
			} else {
				unit = new Hero();
				unit.typeId = id;
				((Unit) unit).kind = kind;
				
				unit.title = name;
				unit.unpackFlags(flags);
				unit.applyStats(new int[] { mask, rawAttrs });
				unit.packedStats = stats;
				((Unit) unit).level = level;
				unit.currentHealth = health;
				unit.flatAttackBonus = attackBonus;
				unit.currentStamina = stam;
				unit.flatPowerBonus = power;
				unit.equipmentFlags = flatPowerBonus;
				unit.weaponType = weaponFlags;
				
				// flatAttackBonus is raised to at least the current health.
				if (unit.currentHealth > attackBonus) {
					unit.flatAttackBonus = unit.currentHealth;
				}
			}
		} else {
			unit = localPlayer;
			if (unit == null) {
				unit = new Hero();
				unit.typeId = id;
				unit.title = "--";
				unit.flatAttackBonus = 1;
				unit.currentHealth = 1;
			}
			((Unit) unit).kind = 2;
		}
		// A reused player or partner has only stamina, health, equipmentFlags and tier2 refreshed.
		// The name and the other stats are read and then discarded.
		if (unit != null) {
			unit.currentStamina = stam;
			unit.currentHealth = health;
			unit.equipmentFlags = flatPowerBonus;
			unit.tier2 = tier;
		}
		return unit;
	}
	
	private static Hero[] readNpcArray(DataInputStream dis) throws IOException {
		byte size = 0;
		size = dis.readByte();
		requireCount(size);
		Hero[] array = new Hero[size];
		for (int i = 0; i < size; ++i) {
			Hero unit;
			if ((unit = readNpc(dis)) != null) array[i] = unit;
		}
		return array;
	}
	
	private static Vector readItemList(DataInputStream dis, boolean flag) throws IOException {
		 Vector info = new Vector();
        if (dis == null) return info;
        byte size = dis.readByte();
        // A negative count yields an empty list, and no items are read.
        if (size < 0) return info;
        for (int i = 0; i < size; ++i) {
            byte index = 0;
            // Without flag each item is preceded by an owner index byte. With flag it is followed
            // by one skipped byte and three ints.
            if (!flag) {
                index = dis.readByte();
            }
            AttributeFormatter item;
            if ((item = readItemDef(dis)) != null) {
                if (!flag) {
                    item.ownerTag = index;
                }
                
                if (flag) {
                    dis.readByte();
                    item.statB = dis.readInt();
                    item.statC = dis.readInt();
                    item.statD = dis.readInt();
                }
                info.addElement(item);
            }
        }
        return info;
	}
	
	private static AttributeFormatter readItemDef(DataInputStream dis) throws IOException {
        if (dis == null) return null;
        AttributeFormatter info = new AttributeFormatter();
        info.index = dis.readShort();
        info.level = dis.readByte();
        info.kind = dis.readByte();
        info.name = dis.readUTF();
        info.description = dis.readUTF();
        info.baseValue = dis.readShort();
        info.mode = dis.readByte();
        info.group = dis.readByte();
        info.flag = dis.readByte();
        info.priority = dis.readByte();
        info.cooldown = dis.readByte();
        info.target = dis.readByte();
        info.action = dis.readByte();
        info.direction = dis.readByte();
        info.power = dis.readShort();
        info.duration = dis.readByte();
        info.primaryEffect = dis.readByte();
        info.primaryValue = dis.readShort();
        info.primaryParam = dis.readByte();
        info.secondaryEffect = dis.readByte();
        info.secondaryValue = dis.readShort();
        info.secondaryParam = dis.readByte();
        return info;
    }
	
	public static Item2 readDataRecord(DataInputStream in) {
        if (in == null) {
            return null;
        }
        Item2 record;
        (record = new Item2()).readFromStream(in, false);
        return record;
    }
	
	private static Vector readInfoList(DataInputStream dis) throws IOException {
		Vector info = new Vector();
		int size = 0;
		// A negative count returns null and zero returns an empty Vector, so callers can tell
		// "absent" from "empty".
		if ((size = dis.readByte()) < 0) {
			return null;
		}
		if (size == 0) {
			return info;
		}
		for (int i = 0; i < size; i++) {
			Place info2 = new Place();
			info2.read(dis);
			info.addElement(info2);
		}
		return info;
	}
	
	private static short[][] readShortTable(DataInputStream dis) throws IOException {
		int size = 0;
		if ((size = dis.readShort()) < 0) {
		return null;
	}
	// Zero and negative counts both return null and never an empty table.
	if (size == 0) {
		return null;
	}
	short[][] array = new short[size][4];
	for (int i = 0; i < size; i++) {
		array[i][0] = (short)dis.readShort();
		array[i][1] = (short)dis.readShort();
		array[i][2] = (short)dis.readShort();
		array[i][3] = (short)dis.readShort();
	}
		return array;
	}
	
	private static Unit[] readEntities(DataInputStream dis, byte b) throws IOException {
        int n = 0;
        // A negative count returns an empty array, and a count of zero returns one as well.
        if ((n = dis.readShort()) < 0)
            return new Unit[0];
        Unit[] array = new Unit[n];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Unit.readFrom(dis, b);
            // Bit 0 of b means each entity is followed by a partner record. That record is read
            // even when the entity is null so the stream stays aligned.
            if ((b & 0x1) != 0x0) {
                Unit object = readObject(dis, false, false);
                if (array[i] != null) {
                	array[i].partner = object;
                	array[i].syncPartnerPosition();
                }
            }
        }
        return array;
    }
	
	private static Unit readObject(final DataInputStream dis, boolean unitFlag, boolean unitFlag2) throws IOException {
        if (dis == null) return null;
        byte b2 = 0;
        byte b = 0;
        byte rawAttrA = 0;
        int level = 0;
        // A type id of zero or less marks an absent record, and nothing more is read for it.
        if ((level = dis.readInt()) <= 0) {
            return null;
        }
        // Without unitFlag only the short form is read: id, title and two flag bytes.
        if (!unitFlag) {
            Unit info = new Unit();
            info.kind = 4;
            info.typeId = level;
            info.title = dis.readUTF();
            b2 = dis.readByte();
            b = dis.readByte();
            // The first byte read is the low byte, so b2 = 0x34 and b = 0x12 give 0x1234.
            info.bitsA = ((b & 0xFF) << 8 | (b2 & 0xFF));
            return info;
        }
        Hero info2 = new Hero();
        ((Unit) info2).kind = 4;
        info2.typeId = level;
        info2.title = dis.readUTF();
        b2 = dis.readByte();
        b = dis.readByte();
        info2.elementType = dis.readByte();
        rawAttrA = dis.readByte();
        ((Unit) info2).level = rawAttrA;
        info2.itemText = dis.readUTF();
        info2.currentMana = dis.readInt();
        info2.maxMana = dis.readInt();
        info2.attackPower = dis.readShort();
        info2.weightValue = dis.readShort();
        info2.weaponType = dis.readByte();
        info2.rangedBonus = dis.readInt();
        info2.attackBonus = dis.readInt();
        info2.defenseBonus = dis.readInt();
        info2.swordSkill = dis.readShort();
        info2.axeSkill = dis.readShort();
        // The skill order here differs from readPlayer, because magic comes before shield.
        info2.magicSkill = dis.readShort();
        info2.shieldSkill = dis.readShort();
        info2.spearSkill = dis.readShort();
        info2.bowSkill = dis.readShort();
        info2.armorValue = (short)dis.readByte();
        info2.shieldValue = (short)dis.readByte();
        info2.damageValue = (short)dis.readByte();
        info2.healValue = (short)dis.readByte();
        info2.poisonValue = (short)dis.readByte();
        info2.burnValue = (short)dis.readByte();
        info2.frostValue = dis.readShort();
        info2.shockValue = dis.readShort();
        info2.lightValue = dis.readShort();
        info2.holyValue = dis.readShort();
        info2.earthValue = dis.readShort();
        info2.windValue = dis.readShort();
        info2.darkValue = dis.readShort();
        final int[] array = { dis.readInt(), dis.readInt() };
        final int[] array2 = { dis.readInt(), dis.readInt() };
        final int[] array3 = { dis.readInt(), dis.readInt() };
        info2.levelA = array[0];
        info2.levelC = array[1];
        info2.levelE = array2[0];
        info2.levelB = array2[1];
        info2.levelD = array3[0];
        info2.levelF = array3[1];
        // Clan strings are kept in static fields, so each full record overwrites the previous
        // values.
        clanName2 = dis.readUTF();
        clanMotto = dis.readUTF();
        clanOwner = dis.readUTF();
        info2.energy = dis.readByte();
        info2.maxEnergy = dis.readByte();
        info2.currentHealth = dis.readInt();
        info2.currentStamina = dis.readShort();
        for (int i = 0; i < 4; ++i) {
            info2.itemSlots[i] = dis.readShort();
        }
        info2.bitsA = (((b & 0xFF) << 8) | (b2 & 0xFF));
        Vector items = readItemList(dis, false);

        // Both branches allocate a fresh 28-slot array, so the old contents are dropped.
        if (unitFlag2) {
            fillSlotsByIndex(Unit.secondarySlots = new AttributeFormatter[28], items);
            copyStateToAction(localPlayer, info2);
        }
        else {
            fillSlotsByIndex(inventoryItems = new AttributeFormatter[28], items);
        }
        return info2;
    }
	
	private static void readExtras(final DataInputStream dis, final Track info) throws IOException {
        if (info == null) return;
        int size = 0;
        size = dis.readByte();
        // Both vectors are replaced even when their counts are zero. A negative count leaves them
        // empty.
        info.children = new Vector();
        for (int i = 0; i < size; ++i) {
            final int[] array = new int[4];
            array[0] = dis.readByte();
            array[1] = dis.readByte();
            array[2] = dis.readByte();
            array[3] = dis.readInt();
            info.children.addElement(array);
        }
        size = 0;
        size = dis.readByte();
        info.history = new Vector();
        for (int j = 0; j < size; ++j) {
            final int[] array6 = new int[11];
            array6[0] = dis.readByte();
            array6[1] = dis.readByte();
            array6[2] = dis.readShort();
            array6[3] = dis.readShort();
            array6[4] = dis.readInt();
            array6[5] = dis.readShort();
            array6[6] = dis.readShort();
            array6[7] = dis.readShort();
            array6[8] = dis.readInt();
            array6[9] = dis.readByte();
            array6[10] = dis.readByte();
            info.history.addElement(array6);
        }
    }
	
	private static Vector readTradeOffers(final DataInputStream dis) throws IOException {

		// a list with player records

		 Vector info2 = new Vector();
         short size = 0;

         // A negative count also returns an empty list, because the loop does not run.
         if ((size = dis.readShort()) == 0) {
             return info2;
         }
         int i = 0;
         while (i < size) {
             final PlayerRecord record = new PlayerRecord();
             record.cost = dis.readInt();

             record.title2 = dis.readUTF();
             record.tier3 = dis.readShort();
             record.maxHp = dis.readInt();
             // Unused fields must still be consumed so the next record starts at the right byte.
             dis.readInt();
             dis.readInt();
             dis.readInt();
             record.setFlagBits(dis.readByte());
             dis.readInt();

             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readShort();
             dis.readInt();

             record.subKind = dis.readByte();
             record.flags2 = dis.readByte();
             dis.readByte();
             record.rewardA = dis.readInt();
             record.startTime = dis.readLong();
             dis.readByte();
             record.rewardB = dis.readInt();
             record.entries = readItemList(dis, false);

             final byte b3 = dis.readByte();

             // A positive flag byte means a linked block with its own item list follows.
             if (b3 > 0) {

                 record.link = new ItemList();

            dis.readInt();
            dis.readInt();
            dis.readUTF();
            dis.readShort();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readShort();
            dis.readByte();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            record.link.items = readItemList(dis, false);
             }
		info2.addElement(record);
		++i;
		 }
		 return info2;
	}
	
	private static void readObjectList(DataInputStream in, Vector to) throws IOException {
		int size = 0;
		if ((size = in.readByte()) < 0)
			return;
		if (size == 0)
			return;
		int b;
		for (int i = 0; i < size; ++i) {
			MailInfo record = null;
			record = MailInfo.read(in);
			// A non-zero byte means a tool record follows. The flags byte comes after it in either
			// case.
			if ((b = in.readByte()) != 0) {
				record.tool = readRecord(in);
			}
			record.flags = in.readByte();
			to.addElement(record);
		}
	}
}
