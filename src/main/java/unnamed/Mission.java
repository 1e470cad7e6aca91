package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Map actor built from level data; readAll fills it from a stream, init places it, and update runs
 * its queued actions and random walk.
 */
public final class Mission extends Unit {
	public static final Mission instance = new Mission();

	public byte type = -1;
	private Vector actions = new Vector();
	private boolean active = true;
	/**
	 * Items read for this mission.
	 */
	public Vector members = new Vector();
	/**
	 * Reference entries for the mission items.
	 */
	private Vector syncHelpers = new Vector();

	/**
	 * Mission name.
	 */
	public String name = "";
	/**
	 * Start text.
	 */
	public String startText = "";
	/**
	 * Completion text.
	 */
	public String endText = "";

	/**
	 * Text shown on the info panel.
	 */
	public String hint = "";

	/**
	 * Whether at least one row is valid.
	 */
	public boolean hasRewards = false;

	public String[] rowLabels;
	public short[] rowIds;
	public short[] rowMin;
	public short[] rowMax;
	public short[] rowStep;
	public byte[] rowFlags;

	public String[] goalNames;
	public short[] goalIds;
	public short[] goalCounts;
	public byte[] goalFlags;

	public String[] rewardNames;
	public short[] rewardIds;
	public short[] rewardCounts;
	public byte[] rewardFlags;
	private short[] itemIds;

	/**
	 * Movement mode; 1 lets the actor wander around its origin.
	 */
	public byte phase = 0;

	/**
	 * Allowed range for horizontal trip from origin.
	 */
	public short rangeX = 0;

	/**
	 * Allowed range for vertical trip from origin.
	 */
	public short rangeY = 0;

	/**
	 * Column of point to walk from.
	 */
	public int originX = 0;

	/**
	 * Row of point to walk from.
	 */
	public int originY = 0;


	private long lastSpawnTime = 0;

	/**
	 * Whether sprite is enabled.
	 */
	private boolean enabled = true;

	public boolean showPanel = false;
	/**
	 * Category; values 1-4 are the quest mark GameRenderer draws over the actor.
	 */
	public byte category = 0;

	/**
	 * 流程延迟
	 */
	private short delay = -1;

	/**
	 * Mission info panel
	 */
	TextBox panel = null;

	/**
	 * Only tested against null: an active mission with one shows on the minimap (TileMap).
	 */
	public Object current = null;

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(final boolean flag) {
		enabled = flag;
		if (sprite != null)
			sprite.setVisible(flag);
	}

	public Mission() {
		kind = 0;
	}

	public final boolean hasItems() {
		if (itemIds == null)
			return false;
		// With no item ids there is nothing to collect, so the result is false.
		if (itemIds.length <= 0)
			return false;

		// All items already present as members means nothing is left to collect.
		if (members.size() == itemIds.length)
			return false;
		return true;
	}

	public final void copyFrom(Mission other) {
		if (other == null)
			return;
		itemIds = other.itemIds;
		// Both references are shared with other, not copied, so later changes through either
		// mission affect both.
		members = other.members;
	}

	public final void init() {
		if (rewardIds != null)
			for (int i = 0; i < rewardIds.length; i++) {
				if (rewardIds[i] == 21)
					Game.hasSpecialReward = true;
			}
		hasRewards = (countRows(this) > 0);
		// bitsA picks the size: 1 to 7999 gives 3, 8000 to 8999 gives 2, 9000 and up gives 5; zero
		// or below keeps the current size.
		if (bitsA > 0)
			if (bitsA < 8000)
				setSize((byte) 3);
			else if (bitsA < 9000)
				setSize((byte) 2);
			else
				setSize((byte) 5);
		setPosition(column, row);
		applyFacing(facing);

		// Reapplied after positioning so the sprite visibility matches the flag read from the
		// stream.
		setEnabled(enabled);

		originX = column;
		originY = row;

		if (showPanel && hint != null && !"".equals(hint)) {
			// Panel width is four 24 px cells, or five on screens at least 240 wide.
			int width = 24 * 4;
			if (GameRenderer.screenWidth >= 240)
				width = 24 * 5;
			panel = TextBox.create(width, GameRenderer.centerY,
					null, hint, -1, true, 3);
		}
	}

	/**
	 * Loads level missions. <br>
	 */
	public static Mission[] readAll(final DataInputStream str,
			final byte flags, final boolean loadActive) throws IOException {
		// Reads mission count.
		final short count = str.readShort();
		final Mission[] members = new Mission[count];

		for (int i = 0; i < count; i++) {
			final Mission mission = new Mission();
			final boolean flag = false;
			Mission mis = mission;
			byte flag1 = flags;
			DataInputStream datainputstream = str;
			// Load next mission.
			try {
				// Each record is read field by field in a fixed order, so any change here must
				// match the writer of the stream exactly.
				mis.typeId = datainputstream.readShort();

				// Read only if Bit0 of flags is enabled
				if ((flag1 & 1) != 0) {
					mis.title = datainputstream.readUTF();
					mis.kind = datainputstream.readByte();
					mis.column = datainputstream.readByte();
					mis.row = datainputstream.readByte();
					int dir = datainputstream.readByte();
					// Low four bits give the facing, high four bits the category.
					mis.facing = (byte) (dir & 15);
					mis.category = (byte) (dir >> 4 & 0xf);
					mis.bitsA = datainputstream.readShort();

					mis.type = datainputstream.readByte();
					mis.enabled = datainputstream.readByte() == 1;
					// One byte is skipped to stay aligned with the stream layout.
					datainputstream.readByte();

					mis.active = datainputstream.readByte() == 1;
					mis.showPanel = datainputstream.readBoolean();
					mis.phase = datainputstream.readByte();
					mis.rangeX = datainputstream.readByte();
					mis.rangeY = datainputstream.readByte();

					mis.name = datainputstream.readUTF();

					final byte targetRowCount;
					int h = 0;
					mis.rowIds = new short[targetRowCount = datainputstream
							.readByte()];
					mis.rowLabels = new String[targetRowCount];
					mis.rowMin = new short[targetRowCount];
					mis.rowMax = new short[targetRowCount];
					mis.rowStep = new short[targetRowCount];
					mis.rowFlags = new byte[targetRowCount];

					for (int j = 0; j < targetRowCount; j++) {
						mis.rowIds[j] = datainputstream.readShort();
						mis.rowLabels[j] = datainputstream.readUTF();
						mis.rowMin[j] = datainputstream.readShort();
						mis.rowMax[j] = datainputstream.readShort();
						mis.rowStep[j] = datainputstream.readShort();
						mis.rowFlags[j] = datainputstream.readByte();
					}

					final byte goalRowCount;
					mis.goalIds = new short[goalRowCount = datainputstream
							.readByte()];
					mis.goalNames = new String[goalRowCount];
					mis.goalCounts = new short[goalRowCount];
					mis.goalFlags = new byte[goalRowCount];
					for (int j = 0; j < goalRowCount; j++) {
						mis.goalIds[j] = datainputstream.readShort();
						mis.goalNames[j] = datainputstream.readUTF();
						mis.goalCounts[j] = datainputstream.readShort();
						mis.goalFlags[j] = datainputstream.readByte();
					}

					final byte rewardRowCount;
					mis.rewardIds = new short[rewardRowCount = datainputstream
							.readByte()];
					mis.rewardNames = new String[rewardRowCount];
					mis.rewardCounts = new short[rewardRowCount];
					mis.rewardFlags = new byte[rewardRowCount];
					for (int j = 0; j < rewardRowCount; j++) {
						mis.rewardIds[j] = datainputstream.readShort();
						mis.rewardNames[j] = datainputstream.readUTF();
						mis.rewardCounts[j] = datainputstream.readShort();
						mis.rewardFlags[j] = datainputstream.readByte();
					}

					// Mission texts.
					mis.startText = datainputstream.readUTF();
					mis.endText = datainputstream.readUTF();
					mis.hint = datainputstream.readUTF();

					// flag is always false, so the item list is always read when bit 0 is set.
					if (!flag) {
						// Reads list of mission items.
						final byte memberCount;
						mis.itemIds = new short[memberCount = datainputstream
								.readByte()];
						// A negative count byte gives a negative array size and throws before the
						// loop is reached.
						for (byte j = 0; j < memberCount; j++) {
							mis.itemIds[j] = datainputstream.readShort();
							final Item2 item = new Item2();
							item.missionId = mis.itemIds[j];
							item.category = datainputstream.readByte();
							item.difficulty = datainputstream.readByte();
							item.rewardGold = datainputstream.readInt();
							item.minLevel = datainputstream.readShort();
							item.stageIndex = datainputstream.readByte();
							item.repeatType = datainputstream.readByte();
							item.timeLimit = datainputstream.readInt();
							item.orderIndex = datainputstream.readShort();
							item.areaType = datainputstream.readByte();
							item.flagByte = datainputstream.readByte();
							item.rewardExp = datainputstream.readInt();
							item.needItemId = datainputstream.readShort();
							// ownerId: the map the mission belongs to
							item.mapX = datainputstream.readInt();
							// ownerType: the map actor (typeId) it belongs to
							item.mapY = datainputstream.readInt();

							mis.syncHelpers.addElement(item);
						}
					}
				}

				// Read only if Bit1 of flags is enabled
				if ((flag1 & 2) != 0) {
					final byte memberCount;
					mis.itemIds = new short[memberCount = datainputstream
							.readByte()];
					for (byte j = 0; j < memberCount; j++) {
						final Item2 helper;
						// A null helper leaves itemIds[j] at 0 but keeps the slot, so itemIds can
						// be longer than members.
						if ((helper = Game.readDataRecord(datainputstream)) == null)
							continue;
						mis.itemIds[j] = helper.missionId;
						Game.registerDefinition(helper);
						mis.members.addElement(helper);
					}
				}
			} catch (IOException _ex) {
			}

			// init uses the bit 0 fields, so it only runs when they were read.
			if ((flags & 1) != 0)
				mission.init();
			members[i] = mission;
		}

		return members;
	}

	/**
	 * Stops this mission for a while.
	 */
	public final void suspend() {
		setEnabled(false);
		active = false;

		// Plan to enable this mission shortly.
		delay = 1000;
	}

	/**
	 * Runs queued actions and lets the actor wander around its origin.
	 */
	public final void update() {
		int delay = 0;

		// Missions with a nonzero size never run actions or walk.
		if (getSize() != 0)
			return;

		if (this.delay > 0) {
			// Count down the delay, then return.
			this.delay--;

			if (this.delay <= 0) {

				// Turn on the mission.
				setEnabled(true);
				active = true;
			}

			return;
		}

		// Nothing runs while a dialog is open or the game is blocked.
		if (active && ScriptNode.instance == null) {
			if (Clock.isBlocked())
				return;

			final Mission befriendMission = this;

			// Actions part
			if (!befriendMission.actions.isEmpty()) {
				final MapAction action;
				byte statement = (action = (MapAction) befriendMission.actions
						.elementAt(0)).getType();
				// A type 1 action is removed even when the talk conditions fail, so it is never
				// retried.
				if (statement == 1) {
					befriendMission.actions.removeElementAt(0);
					final Mission fightMission = befriendMission;
					// Talk needs an idle, grid-aligned player outside auto modes, a type 3 mission
					// aligned on the 24 px grid, and a distance of at most one cell.
					if (!(ScriptNode.instance != null)
							&& !Game.localPlayer.isBusy()
							&& ((Unit) Game.localPlayer).subState == 0
							&& !Game.localPlayer.isMoving()
							&& (!Game.autoMode || !Game.isAutoTalking())
							&& (!Game.autoMode || !Game.autoFighting)
							&& (!Game.autoMode || !Game.isAutoWalking())
							&& (fightMission.type == 3
							&& fightMission.pixelX % 24 == 0 && fightMission.pixelY % 24 == 0)
							&& (((Unit) Game.localPlayer).pixelX % 24 == 0 && ((Unit) Game.localPlayer).pixelY % 24 == 0)) {
						int k;
						if ((k = Math.abs(((Unit) Game.localPlayer).column
								- fightMission.column)
								+ Math.abs(((Unit) Game.localPlayer).row
								- fightMission.row)) > 1) {
						}

						else {
							ScriptNode.instance = ScriptNode.buildFrom(fightMission);
							if (ScriptNode.instance != null)
								if (fightMission.kind == 1
										&& Game.isAutoTalking()
										&& Game.isAutoTaskDone()) {
									ScriptNode.instance = null;
								} else if (fightMission.type == 3)
									fightMission.suspend();
						}
					}
				}
				// Turn and move steps (the walks planned below) run one per update.
				else {
					befriendMission.actions.removeElementAt(0);
					action.run(befriendMission);
				}
				if (befriendMission.actions.isEmpty()) {
					final Mission mob = befriendMission;
					long data = 0;
					Object obj = null;
					// Restarts the wait so the next walk is at least two seconds after the queue
					// empties.
					mob.lastSpawnTime = Clock.now();
				}

				return;
			}

			final Mission mob = this;
			// Wait of 2000 to 5000 ms between walks, drawn again on every call.
			delay = Strings.random(2, 5) * 1000;

			// Only proceed if mission is enabled.
			if (!mob.enabled || !mob.active)
				return;

			long now;
			if ((mob.phase != 1)
					|| ((now = Clock.now()) - mob.lastSpawnTime < delay)
					|| !TileMap.isOnScreen(mob))
				return;

			// May move now
			final TileMap state = Game.activeZone;
			byte[] columns = {
					mob.column,
					mob.row
			};

			final byte[] data = null;
			byte[] positions = new byte[2];
			delay = 0;

			// Random number of steps.
			final int pointCount = Strings.random(2, 5);
			for (int i = 0; i < pointCount; i++) {
				// delay is reused as the direction, 0 to 3, and each accepted step moves from the
				// last accepted point.
				positions = Game.adjustCoords(columns[0], columns[1], (byte) (delay = Strings.random(0, 3)));

				// Out of level bounds
				final int x, y;
				if (positions[0] < 0 || positions[0] >= state.width || positions[1] < 0 || positions[1] >= state.height)
					continue;

				// Found non-walkable position.
				if (!state.isWalkable(positions[0], positions[1]))
					continue;

				// Possible position is found, but out of range.
				if ((x = Math.abs(positions[0] - mob.originX)) > mob.rangeX)
					continue;

				if ((y = Math.abs(positions[1] - mob.originY)) > mob.rangeY)
					continue;

				// Step is accepted
				columns = positions;

				// Accept point and face change there if required.
				if (delay != mob.facing) {
					final MapAction act = MapAction.turn((byte) delay, mob.typeId);
					mob.actions.addElement(act);
				}

				// Then move to target point
				final MapAction move = MapAction.move(
						(byte) delay, (mob.typeId));
				move.status = 3;
				mob.actions.addElement(move);
			}

			final Mission mission = mob;
			final Object obj = null;
			final long time = 0;
			final Object obj1 = null;

			// Remember when the moves were planned.
			mission.lastSpawnTime = Clock.now();
		}
	}

	/**
	 * Checks if mission has descriptions.
	 */
	public static boolean hasDescription(final Mission mission) {
		// Both start and end text must be non-blank.
		if (mission.startText == null || "".equals(mission.startText.trim()))
			return false;

		return mission.endText != null && !"".equals(mission.endText.trim());
	}

	/**
	 * Checks if mission has members.
	 */
	public static boolean hasMembers(final Mission mission) {
		if (mission == null)
			return false;

		return (mission.members != null && mission.members.size() != 0);
	}

	/**
	 * Calculates number of filled rows for mission.
	 */
	public static int countRows(final Mission mission) {
		if (mission == null)
			return 0;
		if (mission.rowIds == null)
			return 0;

		int r = 0;
		for (int i = 0; i < mission.rowIds.length; i++) {
			// Checks if row is filled with data
			boolean q;
			if (q = isRowValid(mission, i))
				r++;
		}
		return r;
	}

	public static boolean isRowValid(final Mission mission, final int row) {
		if (mission == null)
			return false;
		if (mission.rowIds == null)
			return false;
		if (row < 0 || row >= mission.rowIds.length)
			return false;

		final String s = mission.rowLabels[row];
		final short id = mission.rowIds[row];
		final short placeId = mission.rowMin[row];
		final short npcId = mission.rowMax[row];

		// A row needs a positive id, nonnegative min and max, and a non-blank label; step and
		// flags are not checked.
		if (id <= 0 || placeId < 0 || npcId < 0)
			return false;
		if (s == null || "".equals(s.trim()))
			return false;

		return true;
	}


	/**
	 * Calculates number of filled goals for mission.
	 */
	public static int countGoals(final Mission mission) {
		if (mission == null)
			return 0;
		if (mission.goalIds == null)
			return 0;

		int r = 0;
		for (int i = 0; i < mission.goalIds.length; i++) {
			// Checks if row is filled with data
			boolean q;
			if (q = isGoalValid(mission, i))
				r++;
		}
		return r;
	}

	public static boolean isGoalValid(final Mission mission, final int row) {
		if (mission == null)
			return false;
		if (mission.goalIds == null)
			return false;
		if (row < 0 || row >= mission.goalIds.length)
			return false;
		final String s = mission.goalNames[row];
		final short placeId;
		if ((placeId = mission.goalIds[row]) <= 0)
			return false;
		if (s == null || "".equals(s.trim()))
			return false;
		return true;
	}


	/**
	 * Calculates number of filled reward rows for mission.
	 */
	public static int countRewards(final Mission mission) {
		if (mission == null)
			return 0;
		if (mission.rewardIds == null)
			return 0;

		int r = 0;
		for (int i = 0; i < mission.rewardIds.length; i++) {
			// Checks if row is filled with data
			boolean q;
			if (q = isRewardValid(mission, i))
				r++;
		}
		return r;
	}

	public static boolean isRewardValid(final Mission mission, final int row) {
		if (mission == null)
			return false;
		if (mission.rewardIds == null)
			return false;
		if (row < 0 || row >= mission.rewardIds.length)
			return false;
		final String s = mission.rewardNames[row];
		final short placeId;
		if ((placeId = mission.rewardIds[row]) <= 0)
			return false;
		if (s == null || "".equals(s.trim()))
			return false;
		return true;
	}

	public final int computeProgress() {
		// Returns 2 when no item applies, 0 when a plain unlocked item is still needed, and 1 at
		// once for a special unlocked one.
		if (itemIds == null || itemIds.length <= 0)
			return 2;

		int state = 2;

		for (int i = 0, size = itemIds.length; i < size; i++) {
			// Item ID.
			final short id = itemIds[i];

			// Mission artifact
			final Item2 primary = Game.getDefinition(id);

			// Skip items that already count for this mission.
			if (isPrimary(primary, this) || isSecondary(primary, this))
				continue;

			// Reference value
			Item2 reference = null;

			// Missing reference entry means no extra condition
			if (i < syncHelpers.size()) {
				reference = (Item2) syncHelpers.elementAt(i);
				if (reference == null
						|| isPrimary(reference, this)
						|| !ScriptNode.checkCondition(reference.category,
						reference.difficulty, reference.minLevel, reference.rewardGold))
					continue;
			}

			final boolean special = Item2.isAccepted(id);
			final boolean locked = Item2.isCompleted(id);

			if (!special && !locked) {
				state = 0;
				continue;
			}

			// A special, unlocked item decides the result at once.
			if (special && !locked)
				return 1;
		}

		return state;
	}

	public static boolean isPrimary(final Item2 artifact,
									final Mission mission) {
		// Primary means a non-special item owned by this level and this mission type.
		return !(Game.activeZone == null || artifact == null || mission == null)
				&& !Item2.isAccepted(artifact.missionId)
				&& artifact.mapX == Game.activeZone.mapId
				&& artifact.mapY == mission.typeId;
	}

	public static boolean isSecondary(final Item2 artifact,
									  final Mission mission) {
		// Secondary means a special, unlocked, ready item owned by another level or mission.
		return !(Game.activeZone == null || artifact == null || mission == null)
				&& Item2.isAccepted(artifact.missionId)
				&& !Item2.isCompleted(artifact.missionId)
				&& Item2.allGoalsMet(artifact, Game.localPlayer)
				&& !(artifact.mapX == Game.activeZone.mapId
				&& artifact.mapY == mission.typeId);
	}
}
