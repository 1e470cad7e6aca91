package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class Game {

    public static int counter;
    private static Vector storedList = null;

    public static byte menuState = (byte)0;
    public static Hero localPlayer = null;
    private static int[] areaIds = null;
    private static Hashtable lookupTable = new Hashtable<>();

    public static TileMap activeZone;
    public static int actionDelay = -1;
    public static int clockTick = -1;
    public static int retryCount = 0;

    public static Vector eventList;
    public static int bufferSize = 0;
    public static int areaCode = 0;
    public static int sessionValue;
    public static boolean pendingRefresh = false;

    public static String handshakeToken = "";
    public static String statusText = "";
    public static String titleText = "";
    public static String infoText = "";
    public static String noticeText;

    public static int lastAreaCode = -1;
    public static int currentAreaCode = -1;

    public static Vector effectList;
    public static boolean autoAttack = true;
    public static int selectedIndex = -1;

    public static long lastActionTime = 0L;

    public static String[] messageList = null;
    public static int[] messages = null;

    public static int loadEntries(Vector entries, byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            // The first byte is skipped. A negative status short means an error string follows,
            // and the negative status is returned.
            input.readByte();
            short code;
            if ((code = input.readShort()) < 0) {
                Strings.errorMessage = input.readUTF();
                return code;
            }
            Strings.responseMode = input.readByte();
            // The count is a signed byte, so a count above 127 reads as negative and the loop adds
            // nothing.
            byte count = input.readByte();
            for (int i = 0; i < count; ++i) {
                Equipment equip;
                if ((equip = readRecord(input)) == null) continue;
                equip.pendingCount = input.readInt();
                input.readUTF();
                equip.pendingDuration = (short)input.readByte();
                equip.pendingX = input.readInt();
                equip.pendingY = input.readInt();
                equip.pendingZ = input.readInt();
                entries.addElement(equip);
            }
            return code;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int parseRecordPacket(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            input.readByte();
            short code;
            if ((code = input.readShort()) < 0) {
                Strings.errorMessage = input.readUTF();
                return code;
            }
            int id = input.readInt();
            byte kind = input.readByte();
            Vector list = new Vector();
            byte[] buffer = new byte[12];
            short count = input.readShort();
            for (int i = 0; i < count; ++i) {
                try {
                    // Each effect is a fixed 12-byte record. A failed read here is ignored and the
                    // loop goes on.
                    Strings.readFully(input, buffer, 0, 12);
                }
                catch (Exception exception) {
                }
                Effect effect;
                if ((effect = Effect.fromBytes(buffer)) == null) continue;
                list.addElement(effect);
            }
            byte extraCount;
            // At most one record is read, whatever the positive count.
            if ((extraCount = input.readByte()) > 0) {
                Equipment equip;
                registerItemDef(equip = readRecord(input));
            }
            // The effect list is replaced only after the optional record is registered. A failure
            // earlier leaves the previous effects in place.
            Effect.setAll(list);
            switch (kind) {
                // Kind 4 removes only the first entry whose id matches.
                case 4: {
                    for (int i = 0; i < Game.effectList.size(); ++i) {
                        ItemDefinition item;
                        if ((item = (ItemDefinition)Game.effectList.elementAt(i)) == null || item.id != id) continue;
                        Game.effectList.removeElementAt(i);
                        break;
                    }
                    break;
                }
            }
            // On success the packet kind is returned, not the status code.
            return kind;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int parseItemList(byte[] data, Vector list) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            input.readByte();
            short code;
            if ((code = input.readShort()) < 0) {
                Strings.errorMessage = input.readUTF();
                return code;
            }
            byte kind = input.readByte();
            byte count = input.readByte();
            for (int i = 0; i < count; ++i) {
                ItemDefinition item;
                (item = new ItemDefinition()).id = input.readInt();
                item.kind = input.readShort();
                item.level = input.readShort();
                item.value = input.readInt();
                item.cost = input.readInt();
                item.count = input.readInt();
                // Kind 1 carries only a name, kind 2 only a description, and every other kind
                // carries both, in that order.
                switch (kind) {
                    case 1: {
                        item.name = input.readUTF();
                        break;
                    }
                    case 2: {
                        item.description = input.readUTF();
                        break;
                    }
                    default: {
                        item.name = input.readUTF();
                        item.description = input.readUTF();
                    }
                }
                list.addElement(item);
            }
            return kind;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static boolean isNameMatch() {
        if (Game.localPlayer == null || Game.activeZone == null) return false;
        String note = ((Unit)Game.localPlayer).note;
        String mapName = Game.activeZone.subtitle;
        // A null or empty value on either side counts as no match, even when both are empty.
        if (note == null || "".equals(note)) return false;
        if (mapName == null || "".equals(mapName)) return false;
        return note.equals(mapName);
    }

    public static boolean isSameGroup(Unit unit) {
        if (unit == null) return false;
        // localPlayer must be non-null here.
        if (unit.tag == Game.localPlayer.tag) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialCommand() {
        byte group;
        // activeZone must be non-null. Only groups 5 and 6 count.
        if ((group = TileMap.getGroup(Game.activeZone.levelId)) != 5 && group != 6) {
            return false;
        }
        return true;
    }

    public static boolean isFastTravelArea() {
        if (currentAreaCode == 4087) {
            return true;
        }
        return false;
    }

    public static boolean isSecondaryArea() {
        if (Game.currentAreaCode == 4086) {
            return true;
        }
        return false;
    }

    public static boolean hasValidCommand() {
        int index;
        if ((index = TileMap.getIndex(Game.activeZone.levelId)) < 0) {
            return false;
        }
        return true;
    }

    public static boolean isCommandForTarget() {
        int index;
        if ((index = TileMap.getIndex(Game.activeZone.levelId)) < 0) {
            return false;
        }
        if (Game.localPlayer.tag == index) {
            return true;
        }
        return false;
    }

    public static void selectNextTarget(Unit unit) {
        // A positive actionDelay means an action is pending. It clears only when clockTick reaches
        // it, and this call never starts a new one while it is pending.
        if (Game.actionDelay > 0) {
            if (Game.clockTick == Game.actionDelay) {
                Game.actionDelay = -1;
            }
            return;
        }
        // This is negative only when lastActionTime is in the future, so lastActionTime acts as a
        // deadline that blocks new actions until it passes.
        if (System.currentTimeMillis() - Game.lastActionTime < 0L) {
            return;
        }
        if (localPlayer == null) {
            return;
        }
        if (unit == null) {
            return;
        }
        if (Game.localPlayer == unit) {
            return;
        }
        // In the fast-travel area, units from the same group and units with a tag of 0 or less can
        // still be selected.
        if (isSameGroup(unit) && !isFastTravelArea()) {
            return;
        }
        if (unit instanceof Quest) {
            return;
        }
        if (localPlayer.isChild()) {
            return;
        }
        if (localPlayer.isDead2()) {
            return;
        }
        if (unit.phase != 0) {
            return;
        }
        if (unit.tag <= 0 && !isFastTravelArea()) {
            return;
        }
        if (unit.isChild()) {
            return;
        }
        if (unit.getSize() != 0) {
            return;
        }
        // Manhattan distance of at most 1 means only the same cell or the four orthogonal
        // neighbours. Example: offsets (1,0) pass, while a diagonal (1,1) sums to 2 and is
        // rejected.
        if (Math.abs(((Unit)Game.localPlayer).column - unit.column) + Math.abs(((Unit)Game.localPlayer).row - unit.row) > 1) {
            return;
        }
        // The target's typeId is stored as the pending delay, and the check at the top compares it
        // with clockTick.
        Game.actionDelay = unit.typeId;
    }

    public static String lookupNameByCode(byte code) {
        if (messageList == null) {
            return null;
        }
        if (Game.messages == null) {
            return null;
        }
        int length = Game.messages.length;
        // messages and messageList are parallel arrays indexed together. The loop runs over
        // messages, so messageList must be at least as long.
        for (int i = 0; i < length; ++i) {
            if (code == Game.messages[i]) {
                return messageList[i];
            }
        }
        return null;
    }

    public static int lookupCodeByName(String name) {
        // Each failure has its own negative result: -1 no names, -2 no codes, -3 null name, -4 not
        // found.
        if (messageList == null) {
            return -1;
        }
        if (Game.messages == null) {
            return -2;
        }
        if (name == null) {
            return -3;
        }
        int length = messageList.length;
        for (int i = 0; i < length; ++i) {
            if (name.equals(messageList[i])) {
                return Game.messages[i];
            }
        }
        return -4;
    }

    private static void fillSlotsByIndex(AttributeFormatter[] slots, Vector vector) {
        if (vector == null) return;
        if (slots == null) return;
        // All slots are cleared first, so slots with no matching entry end up null. Out-of-range
        // indices are skipped, and a later duplicate index overwrites an earlier one.
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
        }
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            AttributeFormatter slot;
            byte slotIndex;
            if ((slot = (AttributeFormatter)vector.elementAt(i)) == null) continue;
            if ((slotIndex = slot.slotIndex) < 0) continue;
            if (slotIndex >= slots.length) continue;
            slots[slotIndex] = slot;
        }
    }

    public static boolean hasBank = false;
    public static boolean hasShop = false;
    public static boolean hasSpecialC = false;

    private static Renderer renderer;

    public static void updateSpecialFlags() {
        // The flags are reset before the early returns, so no player or no second attribute leaves
        // all three false.
        hasBank = false;
        hasShop = false;
        hasSpecialC = false;
        if (Game.localPlayer == null) return;
        Equipment equip;
        if ((equip = Game.localPlayer.getSecondAttr()) == null) {
            return;
        }
        short flagBits = 0;
        // attrTypeA takes precedence over attrTypeB when both are 106.
        if (equip.attrTypeA == 106) {
            flagBits = equip.attrValueA;
        } else if (equip.attrTypeB == 106) {
            flagBits = equip.attrValueB;
        }

        // Bit 4 is bank, bit 1 shop and bit 2 the third flag. Example: flagBits 5 sets bank and
        // shop.
        if ((flagBits & 4) != 0) {
            hasBank = true;
        }
        if ((flagBits & 1) != 0) {
            hasShop = true;
        }
        if ((flagBits & 2) != 0) {
            hasSpecialC = true;
        }
    }

    public static boolean hasAnyBonusAttr(Unit unit) {
        if (unit == null) return false;
        ItemBag bag;
        if ((bag = unit.attributes) == null) return false;
        int amount1;
        if ((amount1 = bag.totalAmount(46581)) > 0) {
            return true;
        }
        int amount2;
        if ((amount2 = bag.totalAmount(46582)) > 0) {
            return true;
        }
        int amount3;
        if ((amount3 = bag.totalAmount(46583)) > 0) {
            return true;
        }
        int amount4;
        if ((amount4 = bag.totalAmount(46584)) > 0) {
            return true;
        }
        return false;
    }

    public static SpriteAnimation buildRenderEntry(Unit unit, SpriteAnimation current, Equipment equip) {
        if (unit == null) return null;
        if (unit.attributes == null) return null;
        if (equip == null) return null;

        int headCategory = unit.getStat((byte)4, true);
        int headIcon = unit.getStat((byte)3, true);
        int bodyCategory = unit.getStat((byte)6, true);
        int bodyIcon = unit.getStat((byte)5, true);
        int legCategory = unit.getStat((byte)8, true);
        int legIcon = unit.getStat((byte)7, true);
        int wrapperCategory = unit.getStat((byte)10, true);
        int wrapperIcon = unit.getStat((byte)9, true);
        int axeCategory = unit.getStat((byte)16, true);
        int axeIcon = unit.getStat((byte)15, true);
        int shieldCategory = unit.getStat((byte)18, true);
        int shieldIcon = unit.getStat((byte)17, true);
        int linkCategory = unit.getStat((byte)12, true);

        int secondaryCategory = unit.getStat((byte)14, false);
        int secondaryIcon = unit.getStat((byte)13, false);

        boolean noSecondAttr = true;
        Equipment secondAttr;
        if ((secondAttr = unit.getSecondAttr()) != null) {
            noSecondAttr = false;
        }
        int upgrades = equip.upgradeCount;
        byte bonusValue = equip.bonusA;
        short slotKind;
        switch (slotKind = ItemBag.slotKind((short)equip.category)) {
                // Clearing the legs and then falling into case 3 means this item kind replaces
                // both the leg slot and the wrapper slot.
                case -3:
                    legCategory = 0;
                    legIcon = 0;
                    // falls through: clearing the leg slot still updates the wrapper slot
                case 3: {
                    // If the item already matches what this slot shows, the existing sprite is
                    // reused and nothing is rebuilt. This needs a non-null current; with null, a
                    // new sprite is always built.
                    if (upgrades == wrapperCategory && bonusValue == wrapperIcon && current != null) {
                        return current;
                    }
                    wrapperCategory = upgrades;
                    wrapperIcon = bonusValue;
                    break;
                }
                case 0: {
                    if (upgrades == axeCategory && bonusValue == axeIcon && current != null) {
                        return current;
                    }
                    axeCategory = upgrades;
                    axeIcon = bonusValue;
                    break;
                }
                case 1: {
                    if (upgrades == headCategory && bonusValue == headIcon && current != null) {
                        return current;
                    }
                    headCategory = upgrades;
                    headIcon = bonusValue;
                    break;
                }
                case 2: {
                    if (upgrades == bodyCategory && bonusValue == bodyIcon && current != null) {
                        return current;
                    }
                    bodyCategory = upgrades;
                    bodyIcon = bonusValue;
                    break;
                }
                case 4:
                    if (upgrades == legCategory && bonusValue == legIcon && current != null) {
                        return current;
                    }
                    legCategory = upgrades;
                    legIcon = bonusValue;
                    break;
                case 14: {
                    if (upgrades == secondaryCategory && bonusValue == secondaryIcon && current != null) {
                        return current;
                    }
                    secondaryCategory = upgrades;
                    secondaryIcon = bonusValue;
                    // Equipping a secondary item counts as having a second attribute even when
                    // getSecondAttr() returned null.
                    noSecondAttr = false;
                    break;
                }
                case 16:
                    if (upgrades == shieldCategory && bonusValue == shieldIcon && current != null) {
                        return current;
                    }
                    shieldCategory = upgrades;
                    shieldIcon = bonusValue;
                    break;
                default:
                    break;
            }
        int linkType = unit.getLinkType();
        if (equip.category == 32) {
            int packed;
            int[] bonuses;
            int bonusLevel;
            // attrValueA fills the high 16 bits and attrValueB the low 16; masking B with 0xFFFF
            // stops a negative short from sign-extending over A. Example: A=0x0001, B=0x0002 gives
            // 0x00010002.
            if ((bonusLevel = (bonuses = Unit.unpackStats(packed = (int)((long)equip.attrValueA << 16 & 0xFFFFFFFFFFFF0000L) | (equip.attrValueB & 0xFFFF), equip))[2]) != 0) {
                linkType = bonusLevel;
            }
            headIcon = bonuses[3];
            headCategory = bonuses[4];
            int bonus5 = bonuses[5];
            int bonus6;
            if ((bonus6 = bonuses[6]) != 0) {
                // A nonzero bonus is shifted into this slot's category range (+250 body, +1250
                // axe, +1314 shield); a zero bonus keeps the unit's current stat.
                bodyCategory = bonus6 + 250;
                bodyIcon = bonus5;
            }
            int bonus15 = bonuses[15];
            int bonus16;
            if ((bonus16 = bonuses[16]) != 0) {
                axeCategory = bonus16 + 1250;
                axeIcon = bonus15;
            }
            int bonus17 = bonuses[17];
            int bonus18;
            if ((bonus18 = bonuses[18]) != 0) {
                shieldCategory = bonus18 + 1314;
                shieldIcon = bonus17;
            }
            int bonus12;
            if ((bonus12 = bonuses[12]) != 0) {
                linkCategory = bonus12;
            }
        }
        // The secondary variant takes no leg slot, so leg values are dropped whenever a second
        // attribute exists and the secondary category is positive.
        if (!noSecondAttr && secondaryCategory > 0) {
            SpriteAnimation sprite;
            return sprite = SpriteAnimation.createSpriteSimple(unit.lift, unit.category, linkType, headCategory, bodyCategory, wrapperCategory, axeCategory, shieldCategory, headIcon, bodyIcon, wrapperIcon, axeIcon, shieldIcon, linkCategory, secondaryCategory, secondaryIcon);
        }
        SpriteAnimation sprite;
        return sprite = SpriteAnimation.createSpriteWithFlag(unit.lift, unit.category, linkType, headCategory, bodyCategory, legCategory, wrapperCategory, axeCategory, shieldCategory, headIcon, bodyIcon, legIcon, wrapperIcon, axeIcon, shieldIcon, linkCategory, noSecondAttr);
    }

    public static void refreshActiveTimer() {
        if (Game.localPlayer != null && Game.localPlayer.hasPartner()) {
            Hero partner = (Hero)((Unit)Game.localPlayer).partner;
            Equipment equip = Game.localPlayer.getFirstAttr();

            if (partner == null || equip == null) return;
            // The timer is reset only when the first attribute's packed colour names this
            // partner's typeId.
            if (equip.packedColor() == partner.typeId) {
                partner.weightValue = 0;
                equip.expireTime = System.currentTimeMillis();
            }
            return;
        }
    }

    public static void copyStateToAction(Unit unit, Unit source) {
        if (unit == null || source == null) return;
        Equipment item;
        if ((item = unit.getFirstAttr()) == null) {
            return;
        }
        if (item.packedColor() != source.typeId) {
            return;
        }
        // source must be a Hero or this cast throws. Because source is non-null here, the
        // following branch always runs.
        Hero character = (Hero)source;
        Equipment target = item;
        if (character != null) {
            target.requiredLevel = character.elementType;
            target.name = character.title;
            target.description = character.itemText;
            target.requiredStrength = ((Unit)character).level;
            target.attackBonus = character.swordSkill;
            target.defenseBonus = character.axeSkill;
            target.luckBonus = character.shieldSkill;
            target.speedBonus = character.magicSkill;
            target.mpBonus = character.bowSkill;
            target.hpBonus = character.spearSkill;
            target.durability = character.energy;
            // weightValue counts days. Example: a weightValue of 2 puts expireTime 172,800,000 ms
            // before now.
            target.expireTime = System.currentTimeMillis() - character.weightValue * 86400000L;
        }
    }

    public static boolean isSpecialItemId(int id) {
        if (id == 1998) return true;
        if (id == 1999) return true;
        if (id == 2050) return true;
        if (id == 2051) return true;
        if (id == 3050) return true;
        if (id == 3051) return true;
        if (id == 4027) return true;
        if (id == 4028) return true;
        if (id == 1001) return true;
        if (id == 2001) return true;
        if (id == 3001) return true;
        if (id == 4001) return true;
        return false;
    }

    public static int tryStartAction(int areaId) {
        // localPlayer must be non-null here.
        if (localPlayer.isChild()) {
            return -1;
        }
        int area = areaId;
        if (areaId <= 0) {
            if (Game.areaIds == null || Game.areaIds.length <= 0) {
                return -2;
            }
            // With no explicit area (0 or less), one of the known area ids is picked at random
            // between indices 0 and length-1. If none are known, -2 is returned.
            int index = Strings.randomInRange(0, Game.areaIds.length - 1);
            area = Game.areaIds[index];
        }
        lastAreaCode = area;
        // With settings bit 2 clear and auto-attack on, the area is requested straight away only
        // if some child lacks the high flag. If every child has it, or there are no children, an
        // effect is queued instead and 0 is returned.
        if ((Strings.settings & 2) == 0 && Game.autoAttack) {
            boolean allOk = true;
            Vector children;
            if ((children = Game.localPlayer.children) != null) {
                for (int j = 0; j < children.size(); ++j) {
                    Unit child;
                    boolean ok;
                    if ((child = (Unit)children.elementAt(j)) == null) continue;
                    if ((ok = isHighFlagSet(child.typeId))) continue;
                    allOk = false;
                    break;
                }
            }
            int result = (allOk) ? 1 : 0;
            int mismatch = (result == 1) ? 0 : 1;
            if (mismatch == 1) {
                Clock.requestArea(0, 0, (short)lastAreaCode);
                return 1;
            }
            Effect effect = Effect.create((byte)0, (short)-5, Game.localPlayer.typeId, -1);
            Effect.queue.addElement(effect);
            Clock.lastRequestTime = 0L;
            return 0;
        }
        Clock.requestArea(0, 0, (short)lastAreaCode);
        return 1;
    }

    public static boolean checkThreshold(int[] values) {
        if (values == null) return false;
        if (values.length < 2) return false;
        if (localPlayer == null) return false;
        // Only the low byte of values[0] is used as the kind. Only kinds 15 to 17 are checked, and
        // they pass when amount is at most the base stat.
        byte kind = (byte)values[0];
        int amount = values[1];
        int index = 0;
        switch (kind) {
            case 15:
            case 16:
            case 17: {
                if (amount <= localPlayer.getBaseStat(kind)) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    public static void onViewportChanged(int x, int y, int width, int height) {
        // With no renderer these calls do nothing.
        if (renderer != null) renderer.setViewport(x, y, width, height);
    }

    public static void setRendererVisible(boolean visible) {
        if (renderer != null) renderer.setVisible(visible);
    }

    public static void paintRenderer(Graphics graphics) {
        if (renderer != null) renderer.paint(graphics);
    }

    public static void handleMenuCommand(ChoiceList list, int action) {
        // Only action 0 is handled, and the choice is matched by its displayed text.
        if (action != 0) return;
        String text;
        if ((text = list.getSelectedText()) == null) return;
        if (text.equals(Strings.getString(86))) {
            MainMidlet.loader.close();
        } else if (text.equals(Strings.getString(87))) {
            MainMidlet.loader.close();
            // Both choices close the loader, but only command 236 goes on to start the game.
            if (list.commandId == 236) {
                startGame();
            }
        }
    }
}
