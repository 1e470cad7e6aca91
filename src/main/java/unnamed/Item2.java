/*
 * Holds one mission record decoded from a stream and keeps global mission state in two static
 * tables: a 10-slot array of active mission objects and a packed byte table giving each mission id
 * two status bits. applyStateChange turns a flag byte into status-bit updates, adds a definition
 * to a free slot or removes a finished one, then calls Game hooks; toggleAccepted also recounts
 * inventory goals through refreshGoalProgress. isGoalMet, allGoalsMet and buildGoalText judge or
 * describe a goal by the range of its target id: 1 to 3999 another mission's completion bit, 4001
 * and 4002 hero stats, 10000 to 59999 amounts counted from the local player's attributes.
 */
package unnamed;

import java.io.DataInputStream;

public final class Item2
{
    public short missionId;
    public String title;
    public String summary;
    public byte category;
    public byte difficulty;
    public int rewardGold;
    public short minLevel;
    public byte stageIndex;
    public byte repeatType;
    public int timeLimit;
    public short orderIndex;
    public byte areaType;
    public byte flagByte;
    public int rewardExp;
    public short needItemId;
    /**
     * Target id whose range decides how isGoalMet and buildGoalText treat this goal; the Progress
     * and Max bytes of the same goal are the two values compared.
     */
    public int goalOneTarget;
    public String goalOneText;
    public byte goalOneProgress;
    /**
     * For targets 10000 to 59999 refreshGoalProgress overwrites this with the counted amount
     * capped at 99, and applyStateChange zeroes it when the mission is added.
     */
    public byte goalOneMax;
    public int goalTwoTarget;
    public String goalTwoText;
    public byte goalTwoProgress;
    public byte goalTwoMax;
    public int goalThreeTarget;
    public String goalThreeText;
    public byte goalThreeProgress;
    public byte goalThreeMax;
    /**
     * getStepText compares a requested id against the four step ids in order and returns the
     * matching text.
     */
    public int stepIdOne;
    private String stepTextOne;
    public byte dialogFlag;
    public int stepIdTwo;
    private String stepTextTwo;
    public byte extraFlagA;
    public int stepIdThree;
    private String stepTextThree;
    public byte extraFlagB;
    public int stepIdFour;
    private String stepTextFour;
    public byte extraFlagC;
    /**
     * Read as an unsigned 16-bit value, so it ranges 0 to 65535.
     */
    public int maxCount;
    public short startNpcId;
    public short endNpcId;
    public String startDialog;
    public String midDialog;
    public String endDialog;
    public String failDialog;
    public String hintText;
    public boolean isHidden;
    public boolean canAbandon;
    public boolean isMain;
    public boolean isRepeatable;
    public short prerequisiteMission;
    public String prereqText;
    public String completeText;
    public byte scriptFlag;
    public byte scriptType;
    public short triggerNpc;
    public String triggerText;
    public byte triggerType;
    public byte triggerParam;
    public boolean isSpecial;
    public short bonusItemId;
    public short bonusPoints;
    public int mapX;
    public int mapY;
    /**
     * A value of -1 in worldX or worldY makes applyWorldSetup call Game.clearStatus instead of
     * Game.setFlow.
     */
    private int worldX;
    private int worldY;
    private int worldRadius;
    private int worldAngle;
    public short sceneId;
    public short spawnFlag;
    /**
     * Active missions; a null slot is free, and applyStateChange refuses to add once 10 slots are
     * filled.
     */
    public static Item2[] missions = new Item2[10];
    /**
     * Packed status table: 1000 bytes of four ids each cover ids 0 to 3999; bit 0x1 is what
     * isAccepted tests and bit 0x2 what isCompleted tests.
     */
    public static byte[] missionBits = new byte[1000];

    /**
     * Strings start empty and most numeric fields start at -1 as an unset marker, so
     * hasMapPosition is false and applyWorldSetup clears status until a stream sets real values.
     */
    public Item2() {
        this.title = "";
        this.summary = "";
        this.startDialog = "";
        this.midDialog = "";
        this.endDialog = "";
        this.failDialog = "";
        this.hintText = "";
        this.isHidden = false;
        this.canAbandon = true;
        this.isMain = false;
        this.isRepeatable = false;
        this.prerequisiteMission = -1;
        this.prereqText = "";
        this.completeText = "";
        this.scriptFlag = -1;
        this.scriptType = -1;
        this.triggerNpc = -1;
        this.triggerText = "";
        this.triggerType = -1;
        this.triggerParam = -1;
        this.isSpecial = false;
        this.bonusItemId = -1;
        this.bonusPoints = -1;
        this.mapX = -1;
        this.mapY = -1;
        this.worldX = -1;
        this.worldY = -1;
        this.worldRadius = -1;
        this.worldAngle = -1;
        this.sceneId = 0;
        this.spawnFlag = 0;
    }

    /**
     * Judges goal 1, 2 or 3 against the hero; any other index or a null hero gives false.
     */
    public final boolean isGoalMet(final int index, final Hero character) {
        if (index <= 0 || index >= 4) {
            return false;
        }
        if (character == null) {
            return false;
        }
        int n = index;
        int targetId;
        int requiredAmount;
        int currentProgress;
        if (n == 1) {
            targetId = this.goalOneTarget;
            requiredAmount = this.goalOneMax;
            currentProgress = this.goalOneProgress;
        }
        else {
            if (n == 2) {
                targetId = this.goalTwoTarget;
                requiredAmount = this.goalTwoMax;
                currentProgress = this.goalTwoProgress;
            }
            else {
                targetId = this.goalThreeTarget;
                requiredAmount = this.goalThreeMax;
                currentProgress = this.goalThreeProgress;
            }
        }
        // Targets 1 to 3999 are satisfied by that mission id's completion bit alone, ignoring both
        // bytes.
        if (targetId >= 1 && targetId <= 3999) {
            return isCompleted(targetId);
        }
        // For 4001 a hero stat replaces the stored amount, so the progress byte acts as the
        // required value.
        if (targetId == 4001) {
            requiredAmount = character.getStat((byte)96);
        }
        // For 4002 the progress byte is scaled by 100 before comparison: progress 5 needs a stat
        // of at least 500.
        if (targetId == 4002) {
            requiredAmount = character.getStat((byte)95);
            currentProgress *= 100;
        }
        // All other targets compare the two bytes; for an inventory goal with progress 5 and a
        // counted 7 the goal is met, and a target of 0 with both bytes 0 passes since 0 >= 0.
        return requiredAmount >= currentProgress;
    }

    /**
     * Recounts inventory goals for each non-null mission from the local player's attributes;
     * missions are skipped while there is no player or no attributes.
     */
    public static void refreshGoalProgress(final Item2[] missions) {
        if (missions == null) {
            return;
        }
        for (int n = 0; n < missions.length; ++n) {
            if (missions[n] != null) {
                final Item2 mission = missions[n];
                if (mission != null) {
                    final Unit player = Game.localPlayer;
                    if (player == null) {
                        continue;
                    }
                    final ItemBag attributes = player.attributes;
                    if (attributes == null) {
                        continue;
                    }
                    // The count is capped at 99 so it fits the byte field; a total of 150 is
                    // stored as 99.
                    if (mission.goalOneTarget >= 10000 && mission.goalOneTarget <= 59999) {
                        final int totalAmount = attributes.totalAmount(mission.goalOneTarget);
                        int goalOneMax;
                        if (totalAmount > 99) {
                            goalOneMax = 99;
                        }
                        else {
                            goalOneMax = totalAmount;
                        }
                        mission.goalOneMax = (byte)goalOneMax;
                    }
                    if (mission.goalTwoTarget >= 10000 && mission.goalTwoTarget <= 59999) {
                        final int totalAmount2 = attributes.totalAmount(mission.goalTwoTarget);
                        int goalTwoMax;
                        if (totalAmount2 > 99) {
                            goalTwoMax = 99;
                        }
                        else {
                            goalTwoMax = totalAmount2;
                        }
                        mission.goalTwoMax = (byte)goalTwoMax;
                    }
                    if (mission.goalThreeTarget >= 10000) {
                        if (mission.goalThreeTarget <= 59999) {
                            final int totalAmount3 = attributes.totalAmount(mission.goalThreeTarget);
                            int goalThreeMax;
                            if (totalAmount3 > 99) {
                                goalThreeMax = 99;
                            }
                            else {
                                goalThreeMax = totalAmount3;
                            }
                            mission.goalThreeMax = (byte)goalThreeMax;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one newline-terminated progress line for goal id n with text s, current n2 and
     * required n3; an id of 0 gives the empty string so unused goals add nothing.
     */
    public static String buildGoalText(final int n, final String s, final int n2, final int n3, final Hero character) {
        if (n == 0) {
            return "";
        }
        String s2;
        // Mission-dependency goals show a completion word chosen by that mission's status bit
        // instead of numbers.
        if (n >= 1 && n <= 3999) {
            s2 = new StringBuffer().append(Strings.getString(324)).append(Strings.getString(29)).append(": ").append(s).append(" (").append(isCompleted(n) ? Strings.getString(324) : Strings.getString(325)).append(")\n").toString();
        }
        else if (n > 4999 && n <= 9999) {
            // Ids 5000 to 9999 and 10000 to 59999 show n2/n3 behind different prefixes.
            s2 = new StringBuffer().append("击败").append(Strings.getString(326)).append(": ").append(s).append(" ").append(n2).append("/").append(n3).append("\n").toString();
        }
        else if (n > 9999 && n <= 59999) {
            s2 = new StringBuffer().append(Strings.getString(691)).append(": ").append(s).append(" ").append(n2).append("/").append(n3).append("\n").toString();
        }
        else if (n == 4001) {
            int stat = 0;
            if (character != null) {
                stat = character.getStat((byte)96);
            }
            s2 = new StringBuffer().append(Strings.getString(410)).append(": ").append(stat).append("/").append(n3).append("\n").toString();
        }
        else if (n == 4002) {
            // The required value is shown scaled by 100, matching the comparison in isGoalMet.
            final int n5 = n3 * 100;
            int stat = 0;
            if (character != null) {
                stat = character.getStat((byte)95);
            }
            s2 = new StringBuffer().append(Strings.getString(412)).append(": ").append(stat).append("/").append(n5).append("\n").toString();
        }
        else {
            // Ids in no known range, such as 4000 or 4003 to 4999, fall back to the raw id with
            // n2/n3.
            s2 = new StringBuffer().append("--").append(n).append(" ").append(n2).append("/").append(n3).append("\n").toString();
        }
        return s2;
    }

    /**
     * Returns the text of the first step whose id equals n, checking steps one to four in order; a
     * null mission or no match gives the empty string.
     */
    public static String getStepText(final Item2 item2, final int n) {
        String s;
        if (item2 == null) {
            s = "";
        }
        else if (n == item2.stepIdOne) {
            s = item2.stepTextOne;
        }
        else if (n == item2.stepIdTwo) {
            s = item2.stepTextTwo;
        }
        else if (n == item2.stepIdThree) {
            s = item2.stepTextThree;
        }
        else if (n == item2.stepIdFour) {
            s = item2.stepTextFour;
        }
        else {
            s = "";
        }
        return s;
    }

    /**
     * Fields are read in a fixed order that must match the record layout exactly; an exception
     * ends reading silently, leaving fields read so far updated and the rest at their previous
     * values.
     */
    public final void readFromStream(final DataInputStream dataInputStream, final boolean b) {
        try {
            this.missionId = dataInputStream.readShort();
            this.title = dataInputStream.readUTF();
            this.summary = dataInputStream.readUTF();
            this.category = dataInputStream.readByte();
            this.difficulty = dataInputStream.readByte();
            this.rewardGold = dataInputStream.readInt();
            this.minLevel = dataInputStream.readShort();
            this.stageIndex = dataInputStream.readByte();
            this.repeatType = dataInputStream.readByte();
            this.timeLimit = dataInputStream.readInt();
            this.orderIndex = dataInputStream.readShort();
            this.areaType = dataInputStream.readByte();
            this.flagByte = dataInputStream.readByte();
            this.rewardExp = dataInputStream.readInt();
            this.needItemId = dataInputStream.readShort();
            this.goalOneTarget = dataInputStream.readInt();
            this.goalOneText = dataInputStream.readUTF();
            this.goalOneProgress = dataInputStream.readByte();
            this.goalOneMax = dataInputStream.readByte();
            this.goalTwoTarget = dataInputStream.readInt();
            this.goalTwoText = dataInputStream.readUTF();
            this.goalTwoProgress = dataInputStream.readByte();
            this.goalTwoMax = dataInputStream.readByte();
            this.goalThreeTarget = dataInputStream.readInt();
            this.goalThreeText = dataInputStream.readUTF();
            this.goalThreeProgress = dataInputStream.readByte();
            this.goalThreeMax = dataInputStream.readByte();
            this.stepIdOne = dataInputStream.readInt();
            this.stepTextOne = dataInputStream.readUTF();
            this.dialogFlag = dataInputStream.readByte();
            this.stepIdTwo = dataInputStream.readInt();
            this.stepTextTwo = dataInputStream.readUTF();
            this.extraFlagA = dataInputStream.readByte();
            this.stepIdThree = dataInputStream.readInt();
            this.stepTextThree = dataInputStream.readUTF();
            this.extraFlagB = dataInputStream.readByte();
            this.stepIdFour = dataInputStream.readInt();
            this.stepTextFour = dataInputStream.readUTF();
            this.extraFlagC = dataInputStream.readByte();
            // Masking with 0xFFFF keeps the value unsigned: a stored 0xFFFF becomes 65535, not -1.
            this.maxCount = (dataInputStream.readShort() & 0xFFFF);
            this.startNpcId = dataInputStream.readShort();
            this.endNpcId = dataInputStream.readShort();
            this.startDialog = dataInputStream.readUTF();
            this.midDialog = dataInputStream.readUTF();
            this.endDialog = dataInputStream.readUTF();
            this.failDialog = dataInputStream.readUTF();
            this.hintText = dataInputStream.readUTF();
            this.isHidden = dataInputStream.readBoolean();
            this.canAbandon = dataInputStream.readBoolean();
            this.isMain = dataInputStream.readBoolean();
            this.isRepeatable = dataInputStream.readBoolean();
            this.prerequisiteMission = dataInputStream.readShort();
            this.prereqText = dataInputStream.readUTF();
            this.completeText = dataInputStream.readUTF();
            this.scriptFlag = dataInputStream.readByte();
            this.scriptType = dataInputStream.readByte();
            this.triggerNpc = dataInputStream.readShort();
            this.triggerText = dataInputStream.readUTF();
            this.triggerType = dataInputStream.readByte();
            this.triggerParam = dataInputStream.readByte();
            this.isSpecial = dataInputStream.readBoolean();
            this.bonusItemId = dataInputStream.readShort();
            // two bytes in the record are not used
            dataInputStream.readByte();
            dataInputStream.readByte();
            this.bonusPoints = dataInputStream.readShort();
            this.sceneId = dataInputStream.readShort();
            this.spawnFlag = dataInputStream.readShort();
            this.mapX = dataInputStream.readInt();
            this.mapY = dataInputStream.readInt();
            this.worldX = dataInputStream.readInt();
            this.worldY = dataInputStream.readInt();
            this.worldRadius = dataInputStream.readInt();
            this.worldAngle = dataInputStream.readInt();
            new StringBuffer("MIssion.fromBytes()__").append(this.toString());
        }
        catch (Exception ex) {}
    }

    public static boolean isCompleted(final int n) {
        // True when bit 0x2 of the id's two status bits is set.
        return (readStatus(n) & 0x2) == 0x2;
    }

    public static void toggleCompleted(final int n) {
        // XOR flips bit 0x2, so calling it twice restores the original state.
        writeStatus(n, (byte)(readStatus(n) ^ 0x2));
    }

    public static void clearAccepted(final int n) {
        // Keeps only bit 0x1, which clears bit 0x2 and leaves bit 0x1 as it was.
        writeStatus(n, (byte)(readStatus(n) & 0x1));
    }

    public static boolean isAccepted(final int n) {
        // True when bit 0x1 of the id's two status bits is set.
        return (readStatus(n) & 0x1) == 0x1;
    }

    public static void toggleAccepted(final int n) {
        // Flips bit 0x1, then recounts inventory goals of all active missions.
        writeStatus(n, (byte)(readStatus(n) ^ 0x1));
        refreshGoalProgress(Item2.missions);
    }

    public static void clearCompleted(final int n) {
        // Keeps only bit 0x2, which clears bit 0x1 and leaves bit 0x2 as it was.
        writeStatus(n, (byte)(readStatus(n) & 0x2));
    }

    /**
     * Counts non-null slots; applyStateChange compares this with 10 before adding.
     */
    public static int countActive() {
        if (missions == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < missions.length; ++i) {
            if (missions[i] != null) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Every one of goals 1 to 3 must pass isGoalMet; a null mission gives false.
     */
    public static boolean allGoalsMet(final Item2 item2, final Hero character) {
        if (item2 == null) {
            return false;
        }
        for (int i = 1; i <= 3; ++i) {
            if (!item2.isGoalMet(i, character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search of the active slots; returns the first mission with this id or null.
     */
    public static final Item2 findById(final int n) {
        if (Item2.missions == null) {
            return null;
        }
        for (int i = 0; i < Item2.missions.length; ++i) {
            if (Item2.missions[i] != null) {
                if (Item2.missions[i].missionId == n) {
                    return Item2.missions[i];
                }
            }
        }
        return null;
    }

    /**
     * Applies flag bits in the order 0x1, 0x2, 0x4, 0x8, so one byte can combine steps; with 0x3
     * bit 0x1 is cleared first, so the later XOR in toggleAccepted sets it. Returns 0 on success
     * and -3 or -6 on failure, in which case later flags are not applied.
     */
    public static int applyStateChange(final byte b, final int n) {
        if ((b & 0x1) == 0x1) {
            clearCompleted(n);
        }
        if ((b & 0x2) == 0x2) {
            // The object returned for this id is what gets stored in the free slot.
            final Item2 definition = Game.getDefinition(n);
            if (definition == null) {
                return -3;
            }
            if (Item2.missions == null) {
                Item2.missions = new Item2[10];
            }
            int n2;
            // Already active, table full and no free slot set internal codes -1, -2 and -6; all of
            // them surface as -6.
            if (findById(definition.missionId) != null) {
                n2 = -1;
            }
            else if (countActive() < 10) {
                int n3 = 0;
                for (int i = 0; i < Item2.missions.length; ++i) {
                    if (Item2.missions[i] == null) {
                        Item2.missions[i] = definition;
                        // Inventory counts restart at 0 before toggleAccepted recounts them.
                        definition.goalOneMax = 0;
                        definition.goalTwoMax = 0;
                        definition.goalThreeMax = 0;
                        n3 = 1;
                        break;
                    }
                }
                n2 = ((n3 != 0) ? 0 : -6);
            }
            else {
                n2 = -2;
            }
            if (n2 < 0) {
                return -6;
            }
            // Status bits are addressed by n, while the duplicate check above used the
            // definition's missionId.
            toggleAccepted(n);
            definition.applyWorldSetup();
            Game.checkFlowReady(1);
        }
        if ((b & 0x4) == 0x4) {
            clearAccepted(n);
        }
        // Completing needs the mission in the active table; otherwise -3 is returned after any
        // earlier flags were already applied.
        if ((b & 0x8) == 0x8) {
            final Item2 findById = findById(n);
            if (findById == null) {
                return -3;
            }
            // Bonus points are copied into Game.hoveredSlot, and a positive bonus item or bonus
            // points also sets Game.isLoggedIn.
            Game.hoveredSlot = findById.bonusPoints;
            if (findById.bonusPoints > 0 || findById.bonusItemId > 0) {
                Game.isLoggedIn = true;
            }
            removeMission(findById);
            toggleCompleted(n);
            findById.applyWorldSetup();
            Game.checkFlowReady(2);
        }
        return 0;
    }

    // Each mission id owns two status bits, four ids per byte.
    private static void writeBits(final byte[] array, final int n, final byte b) {
        // Byte index is id / 4 and bit offset (id mod 4) * 2: id 6 uses byte 1, bits 4 and 5.
        final int n2 = n >> 2;
        final int n3 = (n & 0x3) << 1;
        // Ids whose byte falls outside the table, including negative ids, are ignored without
        // error.
        if (n2 < 0 || n2 >= array.length) {
            return;
        }
        // Clears the id's two bits with a mask, then ORs in the low two bits of b, leaving the
        // other three ids in the byte untouched.
        array[n2] = (byte)((array[n2] & (byte)~(3 << n3)) | (byte)((b & 0x3) << n3));
    }

    /**
     * Writes into the shared static status table.
     */
    private static void writeStatus(final int n, final byte b) {
        writeBits(Item2.missionBits, n, b);
    }

    /**
     * Returns the id's two status bits as 0 to 3, or -1 when its byte index falls outside the
     * table.
     */
    public static byte readStatus(final int n) {
        final byte[] missionBits = Item2.missionBits;
        final int n2 = n >> 2;
        final int n3 = (n & 0x3) << 1;
        if (n2 < 0 || n2 >= missionBits.length) {
            return -1;
        }
        return (byte)(missionBits[n2] >> n3 & 0x3);
    }

    /**
     * Clears the first slot holding the same missionId and returns true; false when none matches.
     */
    public static final boolean removeMission(final Item2 item2) {
        if (item2 == null) {
            return false;
        }
        if (Item2.missions == null) {
            return false;
        }
        for (int i = 0; i < Item2.missions.length; ++i) {
            if (Item2.missions[i] != null) {
                if (Item2.missions[i].missionId == item2.missionId) {
                    Item2.missions[i] = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the mission from the active table and zeroes both of its status bits; unit is only
     * checked for null, and true is returned even when no slot held the id.
     */
    public static final boolean clearMissionState(final Unit unit, final int n) {
        if (unit == null) {
            return false;
        }
        if (Item2.missions == null) {
            return false;
        }
        if (Item2.missionBits == null) {
            return false;
        }
        // Unlike removeMission, every slot with this id is cleared, not just the first.
        for (int i = 0; i < Item2.missions.length; ++i) {
            if (Item2.missions[i] != null) {
                if (Item2.missions[i].missionId == n) {
                    Item2.missions[i] = null;
                }
            }
        }
        writeBits(Item2.missionBits, n, (byte)0);
        return true;
    }

    /**
     * Both coordinates must be strictly positive, so the -1 defaults count as no position.
     */
    public final boolean hasMapPosition() {
        return this.mapX > 0 && this.mapY > 0;
    }

    /**
     * Either clears status or hands the mission id and its four world values to Game.setFlow.
     */
    private void applyWorldSetup() {
        new StringBuffer("Mission.SetWorldSub()").append(this.toString());
        if (this.worldX == -1 || this.worldY == -1) {
            Game.clearStatus();
            return;
        }
        Game.setFlow(this.missionId, this.worldX, this.worldY, this.worldRadius, this.worldAngle);
    }
}
