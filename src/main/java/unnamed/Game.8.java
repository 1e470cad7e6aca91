package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static game state plus decoders for server replies. Each decoder reads big-endian fields in a
 * fixed order, and reordering any read shifts every field after it.
 */
public final class Game {
	public static int counter;
	public static MailInfo[] dayRewards = null;
	private static Vector pendingQueue = null;
	public static int bufferSize2 = 2048;
	public static byte flags2 = 0;
	public static Hero localPlayer = null;
	public static Hashtable actorsById = new Hashtable();
	private static byte[] blockTypes = null;
	private static short[][] tileTable = null;
	private static Hashtable actorsById2 = new Hashtable();
	public static Vector activeEntities = new Vector();
	private static Hashtable cache2 = new Hashtable();
	private static byte lastType = 0;
	private static int lastRequest;
	public static int keepAliveCount;
	public static int counter2;
	public static short selectedItem;
	public static short bonusY;
	private static int lastRefresh;
	private static long expiryTime;
	public static int actionCount = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int cameraZ = 0;
	public static TileMap activeZone;
	private static short[] aniOffsetB = null;
	private static short[] aniIndexC = null;
	public static int selectedIndex = -1;
	public static int scrollOffset;
	public static int playerId = 0;
	public static int selectedIndex2 = -1;
	public static boolean isLoaded = false;
	public static Vector eventList;
	public static int sequence;
	public static boolean stateFlag = false;
	public static String asNo = "";
	public static String channelCode = "0";
	public static String errorText = "";
	public static String infoText = "";
	public static boolean enabled = true;
	public static boolean autoSave = false;
	public static int counter3 = 0;
	public static byte deathTimer = -99;
	public static Hero lastUnit = null;
	public static int mapId = -1;
	public static int keyCode = 0;
	public static int countA = 0;
	public static int indexB = -1;
	public static int countD;
	public static int carryWeight;
	public static int lastIndex = -1;
	private static boolean changed = false;
	public static boolean hasMoreData = false;
	public static boolean autoAttack = true;
	public static int heightH = -1;
	public static int lastFlagZ = -1;
	public static int buffFlags = 0;
	public static boolean hasDuel = false;
	private static LoginScreen itemList;

	public static int decodeHeader(byte[] abyte0) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		Vector vector = null;
		byte byte0 = 0;
		int i = 0;
		int j = 0;
		short word0 = 0;
		try {
			datainputstream.readByte();
			byte0 = datainputstream.readByte();
			j = datainputstream.readInt();
			word0 = datainputstream.readShort();
			i = datainputstream.readByte();
			vector = readItemDefs(datainputstream);
			datainputstream.readByte();
			readMessageList(datainputstream);
		} catch (Exception exception) {
			Game2.assetStore.entries = null;
			return 24;
		}

		Game2.assetStore.slot = byte0;
		Game2.assetStore.offset = j;
		// Kind 12 stores only slot and offset and returns 0; the entry list read above is
		// discarded.
		if (i == 12) {
			return 0;
		}

		for (int l = 0; l < vector.size(); l++) {
			vector.elementAt(l);
		}

		Game2.assetStore.setEntries(vector);
		Game2.messageQueue2 = Game2.assetStore.entries;
		Game2.assetStore.offset = j;
		// The toSeconds result is taken as seconds; for example, 60 gives an endTime of now +
		// 60,000 ms.
		Game2.assetStore.endTime = System.currentTimeMillis() + Strings.toSeconds(word0) * 1000;
		Game2.assetStore.kind = (byte) i;
		deathTimer = (byte) i;
		return 24;
	}

	public static int decodeRoomList(byte[] data, Vector list) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

		try {
			byte category = in.readByte();
			short result = in.readShort();

			if (result < 0) {
				Strings.errorMessage = in.readUTF();
				return result;
			}

			// This takes effect before the remaining fields are read, so it stays even if a later
			// read fails.
			if (category == 35) {
				((Unit) localPlayer).phase = 2;
			}

			int code = in.readInt();
			byte flag = in.readByte();
			short value1 = in.readShort();
			short value2 = in.readShort();
			byte type = in.readByte();

			Hero[] actiArr = readNpcArray(in);
			// Slots are indexed by tier2 in the range 0..19. Heroes outside that range are
			// dropped, and a later hero with the same tier2 replaces an earlier one.
			Hero[] actiArr2 = new Hero[20];

			for (int i = 0; i < actiArr.length; i++) {
				Hero acti = actiArr[i];

				if (acti != null && acti.tier2 >= 0 && acti.tier2 < actiArr2.length) {
					actiArr2[acti.tier2] = acti;
				}
			}

			Battle battle = new Battle(0L, actiArr2, 0, (byte) 1);
			battle.stateCode = 1;
			battle.phaseCode = flag;
			battle.battleId = code;
			battle.mapCode = value1;
			battle.endTime = System.currentTimeMillis() + Strings.toSeconds(value2) * 1000;

			list.addElement(battle);

			counter3 = code;
			deathTimer = type;
			return result;
		} catch (IOException e) {
			return -11;
		}
	}

	public static int decodeRecord(byte[] abyte0, Track track) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		byte byte0 = -1;
		short word0 = 0;
		try {
			datainputstream.readByte();
			byte0 = datainputstream.readByte();
			word0 = datainputstream.readShort();
			if (word0 < 0) {
				Strings.errorMessage = datainputstream.readUTF();
				return word0;
			}
			switch (byte0) {
				case 1:
					DataInputStream datainputstream2 = datainputstream;
					Track track2 = track;
					// A null track skips the section, but the section byte is still returned.
					if (track2 != null) {
						try {
							track2.sourceId = datainputstream2.readInt();
							// An id of 0 or below means no further fields follow.
							if (track2.sourceId > 0) {
								track2.kind = datainputstream2.readByte();
								track2.title = datainputstream2.readUTF();
								track2.setTag(0, datainputstream2.readUTF());
								track2.weight = datainputstream2.readInt();
								track2.level = datainputstream2.readInt();
								track2.count = datainputstream2.readInt();
								track2.total = datainputstream2.readInt();
								track2.score = datainputstream2.readInt();
								track2.power = datainputstream2.readInt();
								track2.speed = datainputstream2.readInt();
								track2.range = datainputstream2.readInt();
								track2.cost = datainputstream2.readInt();
								track2.typeCode = datainputstream2.readByte();
								track2.hours = datainputstream2.readInt();
								track2.minutes = datainputstream2.readInt();
								track2.seconds = datainputstream2.readInt();
								track2.subType = datainputstream2.readByte();
								track2.year = datainputstream2.readShort();
								track2.trackNumber = datainputstream2.readInt();

								// The skipped long here and the skipped int below keep the
								// remaining fields aligned.
								datainputstream2.readLong();

								track2.artist = datainputstream2.readUTF();
								track2.album = datainputstream2.readUTF();
								track2.genre = datainputstream2.readUTF();
								track2.studio = datainputstream2.readUTF();
								track2.producer = datainputstream2.readUTF();
								track2.url = datainputstream2.readUTF();
								track2.path = datainputstream2.readUTF();
								track2.rank = datainputstream2.readInt();
								track2.state = datainputstream2.readByte();
								track2.mode = datainputstream2.readByte();

								datainputstream2.readInt();

								track2.note = datainputstream2.readUTF();
								track2.durationMinutes = datainputstream2.readInt();
								track2.comment = datainputstream2.readUTF();
								track2.position = datainputstream2.readInt();
								track2.offset = datainputstream2.readInt();
							}
						} catch (Exception exception) {
						}
					}
					break;

				case 2:
					readExtras(datainputstream, track);
					break;

				case 3:
					DataInputStream datainputstream3 = datainputstream;
					Track track3 = track;
					if (track3 != null) {
						try {
							track3.setTag(0, datainputstream3.readUTF());
							track3.setTag(1, datainputstream3.readUTF());
							track3.setTag(2, datainputstream3.readUTF());

							track3.setTag(3, datainputstream3.readUTF());

							track3.setTag(4, datainputstream3.readUTF());
						} catch (Exception exception) {
						}
					}
					break;

				default:
					break;
			}
		} catch (Exception exception1) {
		}
		// Returns the section byte. It is -1 if the stream ended before it, or the negative status
		// code if one was sent. Read failures inside a section leave the track partly filled.
		return byte0;
	}

	public static int decodeTaskList(byte[] abyte0, Vector vector, int ai[]) {
		// Two output slots are required before anything is read.
		if (ai.length < 2) {
			return -3;
		}
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		short word0 = -1;
		try {
			datainputstream.readByte();
			word0 = datainputstream.readShort();
			// Unlike the sibling decoders, an error reply is skipped and 0 is returned, not the
			// status.
			if (word0 < 0) {
				datainputstream.readUTF();
				return 0;
			}
			for (int i = 0; i < word0; i++) {
				Track track = new Track();
				track.sourceId = datainputstream.readInt();
				track.title = datainputstream.readUTF();
				track.rating = datainputstream.readInt();
				track.hours = datainputstream.readInt();
				track.minutes = datainputstream.readInt();
				track.seconds = datainputstream.readInt();
				vector.addElement(track);
			}

			byte byte0 = datainputstream.readByte();
			byte byte1 = datainputstream.readByte();
			ai[0] = byte0;
			ai[1] = byte1;
			cameraY = datainputstream.readInt();
			cameraZ = datainputstream.readInt();
			actionCount = datainputstream.readInt();
			cameraX = datainputstream.readInt();
		} catch (Exception exception) {
		}
		// Always 0. Tracks read before a failure stay in the vector.
		return 0;
	}

	public static int decodeSelectionList(byte[] abyte0, Vector vector) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		// The vector is emptied first, so an error or failed read leaves it empty or partial.
		vector.removeAllElements();
		short word0 = -1;
		try {
			datainputstream.readByte();
			word0 = datainputstream.readShort();
			if (word0 < 0) {
				Strings.errorMessage = datainputstream.readUTF();
				return word0;
			}
			byte byte0 = datainputstream.readByte();
			// The count is a signed byte, so at most 127 entries; a negative value yields none.
			for (int i = 0; i < byte0; i++) {
				Hero hero;
				(hero = new Hero()).typeId = datainputstream.readInt();
				hero.title = datainputstream.readUTF();
				hero.turnOrder = datainputstream.readInt();
				vector.addElement(hero);
			}

			// A null localPlayer throws here, and the exception is swallowed after the list is
			// already filled.
			localPlayer.turnOrder = datainputstream.readInt();
		} catch (Exception exception) {
		}
		return 0;
	}

	public static int decodeActorList(byte[] abyte0, Vector vector) {
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			datainputstream.readByte();
			short word0 = datainputstream.readShort();
			// An error reply returns 0 without reading the message text.
			if (word0 < 0) {
				return 0;
			}

			scrollOffset = datainputstream.readInt();
			for (int i = 0; i < word0; i++) {
				Unit unit = new Unit();
				unit.typeId = datainputstream.readInt();
				unit.title = datainputstream.readUTF();
				unit.level = datainputstream.readByte();
				unit.variant = datainputstream.readByte();
				unit.tier = datainputstream.readByte();
				unit.rules = datainputstream.readByte();
				// Only these server types send the extra int, so the record layout depends on
				// serverType.
				if (Strings.serverType == 3 || Strings.serverType == 4) {
					unit.bitsA = datainputstream.readInt();
				}
				// Entries are appended; the vector is not cleared first.
				vector.addElement(unit);
			}

		} catch (Exception exception) {
		}
		return 0;
	}

	// Each set bit of the section mask announces a block that follows in the stream.
	public static int decodeUpdate(byte[] abyte0) {
		boolean flag = false;
		ByteArrayInputStream bytearrayinputstream =
				new ByteArrayInputStream(abyte0);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			// The leading byte is skipped, as in the other decoders.
			datainputstream.readByte();

			int i = datainputstream.readInt();
			int j = datainputstream.readInt();
			int k = datainputstream.readInt();
			heightH = k;
			int l = datainputstream.readInt();
			lastFlagZ = l;
			// Map id 0 always counts as a change.
			changed = mapId == 0 || mapId != j;
			if (changed) {
				countA = 0;
			}

			int i1 = datainputstream.readInt();
			int j1 = datainputstream.readInt();
			int k1 = datainputstream.readInt();
			int l1 = datainputstream.readInt();
			// Bit 0x10000000 turns auto attack off; when it is clear, auto attack is back on.
			if ((l1 & 0x10000000) != 0) {
				autoAttack = false;
			} else {
				autoAttack = true;
			}
			// Without bit 0x4000 the accumulated section bits start over. With it, bits from
			// earlier updates are kept and ORed with the new ones.
			if ((l1 & 0x4000) == 0) {
				buffFlags = 0;
			}

			// Bits are visited from low to high, so the blocks must arrive in that order. A set
			// bit with no case reads nothing, so any bytes sent for it would shift every later
			// block.
			for (int l2 = 0; l2 < 32; l2++) {
				int i3 = l1 & 1 << l2;

				if (i3 != 0) {
					buffFlags |= i3;

					switch (i3) {
						case 2: {
							Hero hero = readPlayer(datainputstream);

							if (hero == null) {
								break;
							}
							if (localPlayer == null) {
								localPlayer = hero;
								playerId = hero.typeId;
								registerEntity(localPlayer);
							} else {
								localPlayer.copyFrom(hero);
								if (localPlayer.hasPartner()) {
									if (hero.hasPartner()) {
										SpriteAnimation sprite = null;
										// The existing partner sprite survives only when the
										// partner type is unchanged; otherwise it is set to null.
										// The player object itself is updated in place rather than
										// replaced.
										if (((Unit) localPlayer).partner.typeId == ((Unit) hero).partner.typeId) {
											sprite = ((Unit) localPlayer).partner.sprite;
										}
										((Unit) localPlayer).partner = ((Unit) hero).partner;
										((Unit) localPlayer).partner.sprite = sprite;
									} else {
										((Unit) localPlayer).partner = null;
									}
								} else {
									((Unit) localPlayer).partner = ((Unit) hero).partner;
								}

								localPlayer.syncPartnerPosition();
							}
							GameRenderer.playerActor = localPlayer;
							break;
						}

						case 4: {
							// read may fill fewer than 1000 bytes. The array keeps its full length
							// either way.
							byte[] abyte1 = new byte[1000];
							datainputstream.read(abyte1);
							ListEntry.rawData = abyte1;
							break;
						}

						case 8: {
							Vector vector = null;
							// A negative count leaves ListEntry.entries untouched. Zero installs
							// an empty 10-slot array. Entries past the tenth are still read from
							// the stream but dropped.
							byte count = datainputstream.readByte();
							if (count >= 0) {
								vector = new Vector();
								for (int k3 = 0; k3 < count; k3++) {
									ListEntry entry = new ListEntry();
									entry.readFromStream(datainputstream, false);
									vector.addElement(entry);
								}
							}
							if (vector != null) {
								Enumeration enumeration = vector.elements();
								ListEntry.entries = new ListEntry[10];
								int index = 0;
								while (enumeration.hasMoreElements()) {
									ListEntry entry = (ListEntry) enumeration.nextElement();
									if (entry != null) {
										ListEntry.entries[index] = entry;
										if (++index >= 10) {
											break;
										}
									}
								}
							}
							break;
						}

						case 16: {
							Vector vector = readRecordList(datainputstream);
							if (localPlayer != null) {
								RecordSet recordSet = new RecordSet(localPlayer);
								recordSet.setRecords(vector);
								localPlayer.recordSet = recordSet;
								if (localPlayer.recordSet != null) {
									localPlayer.applyValues(new int[]{localPlayer.bitsA, localPlayer.bitsB});
									updateSpecialFlags();
								}
							}
							break;
						}

						case 32: {
							Vector vector = readItemList(datainputstream, false);
							fillSlotsByIndex(Unit.primarySlots, vector);
							break;
						}

						case 128:
							activeEntities.removeAllElements();
							readPlayerList(datainputstream, activeEntities);
							break;

						case 256: {
							// This must be recomputed before mapId is overwritten on the next
							// line. Otherwise the new id would always equal j and the caches would
							// never be reset.
							changed = mapId == 0 || mapId != j;
							updateTime(i);
							mapId = j;
							Unit aunit[] = readEntities(datainputstream, (byte) 1);
							// Effects are cleared before caches are reset and actors synced for
							// the new entity list.
							Effect.clearAll();
							if (changed) {
								resetCaches();
							}
							syncActors(aunit);
							System.gc();

							if (localPlayer != null) {
								localPlayer.goldCount = i1;
								localPlayer.silverCount = j1;
								localPlayer.bronzeCount = k1;
							}
							break;
						}

						case 512: {
							Unit aunit2[] = readEntities(datainputstream, (byte) 2);
							mergeUnits(aunit2);
							break;
						}

						case 1024:
							readMessageList(datainputstream);
							break;

						case 2048:
						case 4096: {
							int l3 = datainputstream.readInt();
							TileMap tileMap;
							// An id of 0 carries no further fields and leaves activeZone and
							// hasDuel unchanged.
							if (l3 == 0) {
								tileMap = null;
							} else {
								datainputstream.readByte();
								String s1 = datainputstream.readUTF();
								int i5 = datainputstream.readInt();
								tileMap = new TileMap(l3);
								tileMap.subtitle = s1;
								tileMap.zoneCount = i5;
								tileMap.load(datainputstream);
								int itemLevel = tileMap.levelId;

								// Bit 0x10 of zoneCount below can set the flag even when the level
								// id is not in any listed range.
								hasDuel = false;
								if (itemLevel >= 4034 && itemLevel <= 4046
										|| itemLevel >= 3001 && itemLevel <= 3011
										|| isSpecialItemId(itemLevel)
										|| isCurrentSlotCompleted()) {
									hasDuel = true;
								} else if (itemLevel == 1002
										|| itemLevel == 1003
										|| itemLevel == 1004
										|| itemLevel == 1045
										|| itemLevel == 2002
										|| itemLevel == 2003
										|| itemLevel == 2004
										|| itemLevel == 2064
										|| itemLevel == 2065
										|| itemLevel == 4002
										|| itemLevel == 4003
										|| itemLevel == 4004
										|| itemLevel == 4005
										|| itemLevel == 4006) {
									hasDuel = true;
								}

								if ((tileMap.zoneCount & 0x10) == 16) {
									hasDuel = true;
								}
								mapId = tileMap.levelId;
							}

							if (tileMap != null) {
								// Images are merged from the outgoing zone before the reference is
								// replaced, while it is still reachable.
								tileMap.mergeImages(activeZone);
								activeZone = tileMap;
								System.gc();
							}
							break;
						}

						case 8192: {
							enabled = false;
							Quest[] questArr = Quest.readQuests(datainputstream, (byte) 1, false);

							if (activeZone != null) {
								activeZone.setEntities(questArr);
								for (int l4 = 0; l4 < questArr.length; l4++) {
									Quest quest1;
									if ((quest1 = questArr[l4]) != null) {
										registerQuest(quest1);
									}
								}
								updateNearbyFlags();
							}
							break;
						}

						case 16384: {
							Quest[] questArr = Quest.readQuests(datainputstream, (byte) 2, false);

							if (activeZone != null) {
								updateAll(questArr, activeZone);
							}
							break;
						}

						case 32768: {
							byte[][] data = readPairTable(datainputstream);

							// The type comes from the header map id j, not from a map that a
							// 2048/4096 block may have loaded in this update.
							if (TileMap.getType(j) == 1) {
								Game2.loadSkillTable(activeZone, lastType, data);
							}
							break;
						}

						case 65536:
							readBlockTable(datainputstream);
							break;

						case 131072: {
							Vector vector = readPlayerList(datainputstream);
							Vector vector1 = readItemList(datainputstream, false);

							Enumeration enumeration = vector.elements();
							while (enumeration.hasMoreElements()) {
								Unit unit6;
								if ((unit6 = (Unit) enumeration.nextElement()) != null) {
									actorsById2.put(new Integer(unit6.typeId), unit6);
								}
							}

							Game2.indexEntries(vector1);
							break;
						}

						case 262144:
							readMapData(datainputstream);
							Notifier.post(4, null);
							break;

						case 524288:
							readSoundData(datainputstream);
							Notifier.post(8, null);
							break;

						case 1048576:
							readSpriteData(datainputstream);
							Notifier.post(2, null);
							break;

						case 2097152: {
							String as[] = readHeader(datainputstream);

							// readHeader has already consumed the block, so breaking early keeps
							// the stream aligned. The text is kept only when the level is 0 or
							// below, at or above maxLevel, or maxLevel is negative.
							if (localPlayer != null && ((Unit) localPlayer).level > 0 && Strings.maxLevel >= 0 && ((Unit) localPlayer).level < Strings.maxLevel) {
								break;
							}
							StringBuffer stringbuffer = new StringBuffer();
							for (int i4 = 0; i4 < as.length; i4++)
								stringbuffer.append(as[i4]).append("\n\n");

							Game2.infoText = stringbuffer.toString();
							break;
						}

						case 8388608: {
							lastRequest = datainputstream.readInt();
							// A value of 0 or below means the rest of this block is absent.
							if (lastRequest <= 0) {
								break;
							}
							keepAliveCount = datainputstream.readInt();
							counter2 = datainputstream.readInt();
							selectedItem = datainputstream.readShort();
							bonusY = datainputstream.readShort();
							lastRefresh = datainputstream.readInt();
							short j5 = datainputstream.readShort();
							// The value is a count of minutes; for example, 30 gives now +
							// 1,800,000 ms.
							expiryTime = System.currentTimeMillis() + j5 * 60000;
							datainputstream.readUTF();
							datainputstream.readUTF();
							break;
						}

						case 16777216:
							flag = true;
							break;

						case 33554432:
							carryWeight = 0;
							readMapState(datainputstream);
							break;

						case 67108864:
							countD = 0;
							// The seven following fields are present only when the count is
							// positive. They are read solely to keep the stream aligned.
							if ((countD = datainputstream.readInt()) > 0) {
								datainputstream.readInt();
								datainputstream.readInt();
								datainputstream.readByte();
								datainputstream.readInt();
								datainputstream.readInt();
								datainputstream.readByte();
								datainputstream.readInt();
							}
							break;

						case 536870912:
							datainputstream.readInt();
							counter = datainputstream.readInt();
							datainputstream.readUTF();
							pendingQueue = new Vector();
							readObjectList(datainputstream, pendingQueue);
							// The dayRewards array is rebuilt at the queue's size each time this
							// block arrives.
							dayRewards = new MailInfo[pendingQueue.size()];
							for (int i6 = 0; i6 < pendingQueue.size(); i6++) {
								MailInfo mailinfo = (MailInfo) pendingQueue.elementAt(i6);
								dayRewards[i6] = mailinfo;
							}
							break;

						default:
							break;
					}
				}
			}

			// Cleared on every update that lacks bit 0x1000000.
			hasMoreData = flag;

			// The result reflects the accumulated buffFlags, not just this packet. While bit
			// 0x4000 stays set, a 0x100 seen in an earlier update still yields 10.
			if ((buffFlags & 0x100) != 256) {
				return 0;
			}
			return 10;
		} catch (Exception exception1) {
			return 6;
		}
	}
}
