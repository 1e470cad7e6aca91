/*
 * Loads and plays layered sprite animations. A sprite file lists parts, frames and sequences. Each
 * part is a sub-image with 5-byte rectangles. Each frame places parts with offsets and transforms.
 * Each sequence is a list of (frame, delay) pairs. The factory methods build a base sprite with
 * loadSprite, which clones or shares parts already held by live units or map objects, then walk
 * the part slots and remap each one to an equipment-dependent id through bucketOf, loadPart and
 * clearPart. advanceFrame steps through the selected sequence once per tick, and draw renders the
 * current frame with its attachment, overlay, badge and spark markers. A flag byte gates
 * visibility, playback, mirroring and attachment layering.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    /**
     * Sequence table: each entry holds an id byte matched by selectSequenceById, a second header
     * byte, then (frame index, delay) byte pairs starting at offset 2.
     */
    private byte[][] sequenceIndex;
    /**
     * Frames indexed by frameIndex; each is a run of 5-byte entries read by readSequence and
     * walked by drawParts.
     */
    public byte[][] sequences;
    /**
     * Per-part rectangle lists: each 5-byte entry is a key byte followed by x, y, width and height
     * within the part image.
     */
    public byte[][] partData;
    /**
     * File-local part ids read by readSprite; readSequence searches them to turn a part id into a
     * slot index.
     */
    private short[] partIds;
    /**
     * Per part: [0] is the id the part was first loaded under and drives bucketOf remapping; [1]
     * is the id currently loaded, or -1 when the part is hidden, and is what indexOfKey matches.
     */
    private short[][] partSlots;
    private Image[] partImages;
    /**
     * Spark state for one body part: [0] is the relative-coordinates mode, [1] the part slot, then
     * (step, x, y) triples, built by initLinkState and consumed by drawParts.
     */
    private short[] linkState;
    /**
     * Badge state of 11 shorts: [0] tick counter, [1] tile frame, [2] vertical bob, [3] bob
     * direction, [4] level, then two (step, x, y) marker triples at 5 and 8.
     */
    private short[] badgeState;
    private short frameIndex;
    private short frameDelay;
    /**
     * Byte offset into frameSequence of the current (frame, delay) pair; it moves in steps of 2
     * and restarts at 2.
     */
    public short frameCursor;
    private short frameTick;
    /**
     * Remaining passes through the sequence: negative never counts down, so it plays forever; 0
     * stops advanceFrame from moving the frame.
     */
    public byte loopsLeft = -1;
    public byte[] frameSequence;
    /**
     * Id the sprite was loaded under; loadSprite compares it to find a live sprite to clone
     * instead of parsing again.
     */
    public int spriteId = -1;
    /**
     * Folder the parts are loaded from; "/ani/" and "/building/" also choose which caches and live
     * objects are searched.
     */
    private String basePath = "";
    private boolean cacheable = true;
    /**
     * Extra sprite drawn at parts whose original id is 1008 or 1012, and advanced together with
     * this sprite.
     */
    private SpriteAnimation overlay;
    public SpriteAnimation attachment;
    /**
     * Bits: 0x01 draw attachment underneath, 0x02 stop after the last loop, 0x04 playing, 0x08
     * visible, 0x10 mirrored, 0x20 selected, 0x40 autoplay, 0x80 lower the body over an
     * attachment.
     */
    private byte flags;
    public short offsetX;
    public short offsetY;

    /**
     * Maps a part id to the lower bound of its range, which tells the factory methods how to remap
     * the part. Most ranges are 1000 wide, but 3000, 11000, 13000 and 23000 cover wider spans. For
     * example, 7003 maps to 7000, 4500 to 3000, any negative id to 0, and 31000 to 30000.
     */
    private static short bucketOf(short id) {
        if (id < 1000) {
            return 0;
        }
        if (id < 2000) {
            return 1000;
        }
        if (id < 3000) {
            return 2000;
        }
        if (id < 5000) {
            return 3000;
        }
        if (id < 6000) {
            return 5000;
        }
        if (id < 7000) {
            return 6000;
        }
        if (id < 8000) {
            return 7000;
        }
        if (id < 9000) {
            return 8000;
        }
        if (id < 10000) {
            return 9000;
        }
        if (id < 11000) {
            return 10000;
        }
        if (id < 13000) {
            return 11000;
        }
        if (id < 23000) {
            return 13000;
        }
        if (id < 28000) {
            return 23000;
        }
        if (id < 29000) {
            return 28000;
        }
        if (id < 30000) {
            return 29000;
        }
        return 30000;
    }

    /**
     * A level of 0 or below removes the badge. Otherwise the method allocates the 11-short state
     * once and makes sure the shared badge image is loaded, so draw can start the badge animation
     * on its next call.
     */
    public final void setBadgeLevel(byte level) {
        if (Clock.isDisabled()) {
            return;
        }
        if (level <= 0) {
            this.badgeState = null;
            return;
        }
        if (this.badgeState == null) {
            this.badgeState = new short[11];
        }
        if (GameRenderer.backdrop == null) {
            GameRenderer.backdrop = GameRenderer.loadImageResource("/common/vip.png");
        }
        this.badgeState[4] = (short) level;
        // Seeds the two marker triples at 5 and 8 with step counters 0 and 2, so the two sparkles
        // run out of phase.
        int index = 5;
        for (int n = 0; n < 2; n++) {
            this.badgeState[index] = (short) (n << 1);
            index += 3;
        }
    }

    /**
     * Rewinds to the first (frame, delay) pair. A sequence shorter than 4 bytes has no pair, so
     * frameIndex and frameDelay keep their old values.
     */
    private void resetFrameState() {
        this.frameCursor = 2;
        this.frameTick = 0;
        if (this.frameSequence == null) {
            return;
        }
        if (this.frameSequence.length >= 4) {
            this.frameIndex = Strings.unsignedByte(this.frameSequence[2]);
            this.frameDelay = (short) this.frameSequence[3];
        }
    }

    /**
     * The count is narrowed to a byte, so 200 becomes -56 and then loops forever; playback
     * restarts from the first pair.
     */
    public final void setLoopCount(int count) {
        this.loopsLeft = (byte) count;
        this.resetFrameState();
    }

    /**
     * A null sequence returns false and changes nothing. Passing the array already playing returns
     * true without rewinding, so callers may select it on every tick without restarting it. A new
     * sequence resets the loop count to unlimited.
     */
    public final boolean setFrameSequence(byte[] sequence) {
        if (sequence == null) {
            return false;
        }
        SpriteAnimation other = this;
        if (this.frameSequence == sequence) {
            return true;
        }
        this.frameSequence = sequence;
        this.loopsLeft = -1;
        this.resetFrameState();
        return true;
    }

    /**
     * Linear search on each entry's first byte; the first match wins. With no match, null is
     * passed on, so the result is false and the current sequence keeps playing.
     */
    public final boolean selectSequenceById(int id) {
        int wanted = id;
        SpriteAnimation other = this;
        byte[] data;
        if (this.sequenceIndex != null) {
            for (int k = 0; k < other.sequenceIndex.length; k++) {
                if (other.sequenceIndex[k] != null && other.sequenceIndex[k][0] == wanted) {
                    data = other.sequenceIndex[k];
                    return this.setFrameSequence(data);
                }
            }
        }
        data = null;
        return this.setFrameSequence(data);
    }

    /**
     * The loop count is applied to whatever sequence is current after the lookup, which is the
     * previous one if the id was not found.
     */
    public final void selectSequenceLooped(int id, int loops) {
        this.selectSequenceById(id);
        SpriteAnimation other = this;
        byte[] frames;
        if ((frames = other.frameSequence) != null) {
            this.setLoopCount(loops);
        }
    }

    /**
     * Records the id and folder used for later cloning and lookups. The sprite starts visible and
     * playing, because draw and advanceFrame both return early without bit 0x04.
     */
    private SpriteAnimation(int spriteId, String basePath) {
        this.spriteId = spriteId;
        this.basePath = basePath;
        this.setVisible(true);
        this.setLooping(true);
    }

    /**
     * Used by loadSpriteFromResource, which sets basePath itself after construction.
     */
    public SpriteAnimation() {
        this.setVisible(true);
        this.setLooping(true);
    }

    /**
     * Kind is forced into 1..25. The variant packs the weapon in bits 0-1 and the armor in bits
     * 2-3, so variant 6 gives armor 1 and weapon 2. The cacheable flag chooses load id 700+kind
     * over 400+kind and is also the image load flag for the parts.
     */
    public static SpriteAnimation createCharacterSprite(byte kind, int variant, boolean cacheable) {
        if (kind <= 0 || kind > 25) {
            kind = 1;
        }
        int armor = variant >> 2 & 3;
        int weapon;
        if ((weapon = variant & 3) < 0 || weapon > 3) {
            weapon = 0;
        }
        int unused = 0;
        int id;
        if (cacheable) {
            id = kind + 700;
        } else {
            id = kind + 400;
        }
        SpriteAnimation sprite;
        // fromPartner is true here, so a clone source is looked for among partner sprites; a null
        // result is returned unchanged.
        if ((sprite = loadSprite(id, "/ani/", null, null, null, false, true, cacheable)) == null) {
            return sprite;
        }
        if (sprite.partSlots != null) {
            for (int p = 0; p < sprite.partSlots.length; p++) {
                short partId = sprite.partSlots[p][0];
                short slot;
                short newSlot = slot = sprite.partSlots[p][1];
                short bucket;
                // Weapon parts move to partId+weapon. With armor 0, every armor part except 8044
                // is hidden. With armor above 0, only ids from 8400 upward shift by armor-1. Kinds
                // 6 and 7 also swap 3000-range parts: kind 6 with armor 2 gives 8400+24+1 = 8425.
                if ((bucket = bucketOf(partId)) == 7000) {
                    newSlot = (short) (partId + weapon);
                } else if (bucket == 8000) {
                    int high = partId >= 8400 ? 1 : 0;
                    if (armor == 0) {
                        if (partId != 8044) {
                            newSlot = -1;
                        }
                    } else if (high == 1) {
                        newSlot = (short) (partId + (armor - 1));
                    }
                } else if (bucket == 3000 && (kind == 6 || kind == 7) && armor > 0) {
                    newSlot = (short) (8400 + (kind << 2) + (armor - 1));
                }
                // An unchanged slot is reloaded only if its image is missing and it is not hidden;
                // a slot newly set to -1 is cleared; any other change loads the new id.
                if (newSlot == slot) {
                    if (sprite.partImages[p] != null || newSlot == -1) {
                        continue;
                    }
                } else if (newSlot == -1) {
                    sprite.clearPart(p);
                    continue;
                }
                sprite.loadPart(p, newSlot, null, sprite.basePath, cacheable);
            }
        }
        // Only cacheable sprites touch the selected bit; kinds 4, 5, 11, 24 and 25 have it
        // cleared.
        if (cacheable) {
            if (kind != 5 && kind != 4 && kind != 11 && kind != 25 && kind != 24) {
                sprite.setSelected(true);
            } else {
                sprite.setSelected(false);
            }
        }
        return sprite;
    }

    /**
     * Turns a body tier into an animation group. Tiers up to 0 and 750 give 0, and 975-990 and
     * 1231-1246 give 36. Other tiers count groups of 16 from base 751, or from 1007 above 1006.
     * For example, 800 gives 12+(49>>4) = 15 and 1100 gives 12+(93>>4) = 17.
     */
    public static int animationGroupOf(int tier) {
        if (tier <= 0) {
            return 0;
        }
        int baseId = 751;
        if (tier > 1006) {
            baseId = 1007;
        }
        if (tier == 750) {
            return 0;
        }
        if (tier >= 975 && tier <= 990 || tier >= 1231 && tier <= 1246) {
            return 36;
        }
        return 12 + (tier - baseId >> 4);
    }

    public final boolean hasAttachment() {
        if (this.attachment != null) {
            return true;
        }
        return false;
    }

    /**
     * Loads decoration 800+id without caching, and moves only its 28000-range parts to
     * partId+variant. Game mode 1 forces variant 0; other parts are loaded only if their image is
     * missing.
     */
    public static SpriteAnimation createDecorationSprite(int id, int variant) {
        int loadId;
        SpriteAnimation sprite;
        if ((sprite = loadSprite(loadId = id + 800, "/ani/", null, null, null, false, false, false)) == null) {
            return sprite;
        }
        if (Game.mode == 1) {
            variant = 0;
        }
        if (sprite.partSlots != null) {
            for (int p = 0; p < sprite.partSlots.length; p++) {
                short partId = sprite.partSlots[p][0];
                short slot;
                short newSlot = slot = sprite.partSlots[p][1];
                short bucket;
                if ((bucket = bucketOf(partId)) == 28000) {
                    newSlot = (short) (partId + variant);
                }
                if (newSlot == slot) {
                    if (sprite.partImages[p] != null || newSlot == -1) {
                        continue;
                    }
                } else if (newSlot == -1) {
                    sprite.clearPart(p);
                    continue;
                }
                sprite.loadPart(p, newSlot, null, sprite.basePath, false);
            }
        }
        return sprite;
    }

    /**
     * Passes tierB and slotD as 0, which hides every 2000-range part, and never caches.
     */
    public static SpriteAnimation createSpriteSimple(int type, int level, int variant, int slotA, int headId,
            int bodyId, int tierD, int extraId, int slotB, int slotC, int bodySlot, int slotE, int extraSlot,
            int linkValue, int attachType, int attachLevel) {
        return createSpriteFull(type, level, variant, slotA, headId, 0, bodyId, tierD, extraId, slotB, slotC, 0,
                bodySlot, slotE, extraSlot, linkValue, attachType, attachLevel, false);
    }

    /**
     * Passes no attachment, so no decoration sprite is built.
     */
    public static SpriteAnimation createSpriteWithFlag(int type, int level, int variant, int slotA, int headId,
            int tierB, int bodyId, int tierD, int extraId, int slotB, int slotC, int slotD, int bodySlot, int slotE,
            int extraSlot, int linkValue, boolean cacheable) {
        return createSpriteFull(type, level, variant, slotA, headId, tierB, bodyId, tierD, extraId, slotB, slotC,
                slotD, bodySlot, slotE, extraSlot, linkValue, 0, 0, cacheable);
    }

    /**
     * Builds a full unit sprite. The inputs are normalised first, the base sprite is then loaded
     * by body group, and each part range is remapped from the equipment arguments. After that the
     * spark state, the attachment and the extra overlay sprite are added.
     */
    public static SpriteAnimation createSpriteFull(int type, int level, int variant, int slotA, int headId, int tierB,
            int bodyId, int tierD, int extraId, int slotB, int slotC, int slotD, int bodySlot, int slotE,
            int extraSlot, int linkValue, int attachType, int attachLevel, boolean cacheable) {
        int origHead = headId;
        // Head 250 is replaced by a level-dependent head; later the head parts are computed
        // relative to 250.
        if ((headId == 250 ? 0 : 1) == 0) {
            switch (level) {
                case 2: {
                    headId = 252;
                    break;
                }
                case 3: {
                    headId = 272;
                    break;
                }
                case 4: {
                    headId = 256;
                    break;
                }
                default: {
                    headId = 251;
                    break;
                }
            }
        }
        // A tierB of 500, a tierD up to 1250 and an extraId up to 1314 all end up as 0, which
        // hides the matching parts or skips the overlay.
        if (tierB == 500) {
            tierB = 0;
        }
        if (tierD <= 1250) {
            tierD = 0;
        }
        extraId -= 1314;
        if (extraId < 0) {
            extraId = 0;
        }
        // Level becomes zero-based for the 5000 and 6000 slot formulas.
        if (level > 0) {
            --level;
        }
        int group;
        // Groups 13, 16 and 19 shift the body id down one 16-tier block. For example, body 767 is
        // in group 12+(16>>4) = 13 and becomes 751.
        if ((group = animationGroupOf(bodyId)) == 13 || group == 16 || group == 19) {
            bodyId -= 16;
        }
        int id;
        // With an attachment, the id is 1000 or 2000 plus 100 times the attachment tier plus the
        // group; type 1 with attachType 12 gives 2200+group. Without one, cacheable sprites use
        // 500/600 and the others 200/300.
        if (attachType > 0) {
            int basePart;
            if (type == 0) {
                basePart = 1000;
            } else {
                basePart = 2000;
            }
            id = basePart + SpriteAnimation.tierOf(attachType) * 100 + group;
        } else {
            int baseId;
            if (cacheable) {
                if (type == 0) {
                    baseId = 500;
                } else {
                    baseId = 600;
                }
            } else if (type == 0) {
                baseId = 200;
            } else {
                baseId = 300;
            }
            id = baseId + group;
        }
        SpriteAnimation sprite;
        if ((sprite = loadSprite(id, "/ani/", null, null, null, false, false, cacheable)) == null) {
            return sprite;
        }
        if (sprite.partSlots != null) {
            for (int p = 0; p < sprite.partSlots.length; p++) {
                short partId = sprite.partSlots[p][0];
                short slot;
                short newSlot = slot = sprite.partSlots[p][1];
                short bucket;
                // Slot formulas: each range packs its selector times 4 plus a slot. The head range
                // adds type plus twice the head offset; for example, type 1, head 252 and slotC 3
                // give 1000+((1+4)<<2)+3 = 1023. Body 751 with bodySlot 1 gives 3005.
                if ((bucket = bucketOf(partId)) == 0) {
                    if (slotA == 0) {
                        newSlot = -1;
                    } else {
                        newSlot = (short) (0 + (slotA << 2) + slotB);
                    }
                } else if (bucket == 1000) {
                    newSlot = (short) (1000 + (type + (headId - 250 << 1) << 2) + slotC);
                } else if (bucket == 2000) {
                    if (tierB == 0) {
                        newSlot = -1;
                    } else {
                        newSlot = (short) (2000 + (tierB - 500 << 2) + slotD);
                    }
                } else if (bucket == 29000) {
                    if (tierD == 0) {
                        newSlot = -1;
                    } else {
                        newSlot = (short) (29000 + (tierD - 1250 << 2) + slotE);
                    }
                } else if (bucket == 5000) {
                    newSlot = (short) (5000 + (type << 2) + level);
                } else if (bucket == 6000) {
                    newSlot = (short) (6000 + (type + (variant << 1) << 2) + level);
                } else if (bucket == 3000) {
                    newSlot = (short) (3000 + (bodyId - 750 << 2) + bodySlot);
                }
                if (newSlot == slot) {
                    if (sprite.partImages[p] != null || newSlot == -1) {
                        continue;
                    }
                } else if (newSlot == -1) {
                    sprite.clearPart(p);
                    continue;
                }
                sprite.loadPart(p, newSlot, null, sprite.basePath, cacheable);
            }
        }
        // Groups 22, 23 and 25 clear the selected bit; this applies only to cacheable sprites.
        if (cacheable) {
            if (group != 22 && group != 23 && group != 25) {
                sprite.setSelected(true);
            } else {
                sprite.setSelected(false);
            }
        }
        sprite.initLinkState(group, linkValue);
        // Attachment types 11-13, 22 and 23 lock the attachment underneath the body. Types 5 and 8
        // set bit 0x80, which makes draw lower the body by 8 pixels over an unlocked attachment.
        if (attachType > 0) {
            sprite.attachment = SpriteAnimation.createDecorationSprite(attachType, attachLevel);
            if (attachType != 22 && attachType != 23 && (attachType < 11 || attachType >= 14)) {
                if (attachType == 5 || attachType == 8) {
                    sprite.setPaused(true);
                }
            } else {
                sprite.setLocked(true);
            }
        }
        // The overlay is sprite 3000+extraId. Only its 30000-range parts move to partId+extraSlot,
        // with game mode 1 forcing 0. The overlay field is assigned even when the load returned
        // null.
        if (extraId > 0) {
            int extraLoad = extraSlot;
            int extraId2;
            SpriteAnimation overlaySprite;
            if ((overlaySprite = loadSprite(extraId2 = extraId + 3000, "/ani/", null, null, null, false, false,
                    false)) != null) {
                if (Game.mode == 1) {
                    extraLoad = 0;
                }
                if (overlaySprite.partSlots != null) {
                    for (int p = 0; p < overlaySprite.partSlots.length; p++) {
                        short partId = overlaySprite.partSlots[p][0];
                        short slot;
                        short newSlot = slot = overlaySprite.partSlots[p][1];
                        short bucket;
                        if ((bucket = bucketOf(partId)) == 30000) {
                            newSlot = (short) (partId + extraLoad);
                        }
                        if (newSlot == slot) {
                            if (overlaySprite.partImages[p] != null || newSlot == -1) {
                                continue;
                            }
                        } else if (newSlot == -1) {
                            overlaySprite.clearPart(p);
                            continue;
                        }
                        overlaySprite.loadPart(p, newSlot, null, overlaySprite.basePath, false);
                    }
                }
            }
            sprite.overlay = overlaySprite;
        }
        return sprite;
    }

    /**
     * Builds spark state for the first 3000-range part that has an image and rectangle data. Once
     * linkState exists, every later part is skipped, so at most one part gets sparks. Nothing
     * happens when value is 0 or below.
     */
    public final void initLinkState(int type, int value) {
        if (this.partSlots == null) {
            return;
        }
        if (value <= 0) {
            return;
        }
        for (int p = 0; p < this.partSlots.length; ++p) {
            if (this.partSlots[p] == null) {
                continue;
            }
            if (0 >= this.partSlots[p].length) {
                continue;
            }
            if (SpriteAnimation.bucketOf(this.partSlots[p][0]) != 3000) {
                continue;
            }
            int flag = 0;
            // Groups 13, 16, 19, 21 and 36 use mode 1: 3 sparks per rectangle with positions
            // relative to the part. Other groups get 5 sparks with screen positions.
            if (type == 13 || type == 16 || type == 21 || type == 36 || type == 19) {
                flag = 1;
            }
            int mode = flag;
            int slotIndex = p;
            byte[] data;
            int count;
            if (this.linkState != null)
                continue;
            if (this.partImages == null)
                continue;
            if (this.partData == null)
                continue;
            if (slotIndex < 0)
                continue;
            if (slotIndex >= this.partImages.length)
                continue;
            if (slotIndex >= this.partData.length)
                continue;
            if (this.partImages[slotIndex] == null)
                continue;
            if ((data = this.partData[slotIndex]) == null)
                continue;
            if ((count = data.length / 5) <= 0)
                continue;
            // At most two rectangles get sparks. For example, mode 0 with two rectangles allocates
            // 2+15*2 = 32 shorts.
            if (count > 2) {
                count = 2;
            }
            int cycle;
            int entries;
            if (mode == 1) {
                cycle = 3;
                entries = 9;
            } else {
                cycle = 5;
                entries = 15;
            }
            this.linkState = new short[2 + entries * count];
            this.linkState[0] = mode != 0 ? (short) 1 : 0;
            this.linkState[1] = (short) slotIndex;
            int w = 2;
            // Step counters start at 0, -2, -4 and so on, so the sparks of one rectangle appear
            // one after another; their x and y stay 0 until the step reaches 2 in drawParts.
            for (int s = 0; s < count; ++s) {
                for (int k = 0; k < cycle; ++k) {
                    this.linkState[w] = (short) (k * -2);
                    w += 3;
                }
            }
        }
    }

    /**
     * Returns the image of the first part whose original id lies in the 6000 range; null when the
     * sprite, its arrays or such a part is missing.
     */
    public static Image findPortraitImage(SpriteAnimation sprite) {
        if (sprite == null) {
            return null;
        }
        if (sprite.partSlots != null) {
            if (sprite.partImages != null) {
                for (int i = 0; i < sprite.partSlots.length; ++i) {
                    short partId;
                    if (sprite.partSlots[i] == null)
                        continue;
                    if (sprite.partSlots[i].length <= 0)
                        continue;
                    if (i >= sprite.partImages.length)
                        continue;
                    if (SpriteAnimation.bucketOf(partId = sprite.partSlots[i][0]) != 6000)
                        continue;
                    return sprite.partImages[i];
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Tier 0 for levels up to 0; tier 2 for 11, 12, 13, 22 and 23; tier 1 for all others.
     */
    public static final int tierOf(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level != 22 && level != 23 && (level < 11 || level >= 14)) {
            return 1;
        }
        return 2;
    }

    /**
     * Image sources are tried in order: raw PNG bytes, a sheet for one computed id, a
     * palette-recoloured base image, a PNG under a non-"/ani/" path, then game sprite data. Any
     * exception yields null.
     */
    private static Image loadFrameImage(short id, byte[] data, String path) {
        try {
            Image image;
            if (data != null && data.length > 0) {
                image = Image.createImage(data, 0, data.length);
            } else {
                // Reverses the 2000-range formula: id 2053 gives sub 1 and sheet
                // ((2052-2000)>>2)+500 = 513, which loads "/ani/spr/514.png".
                int sub = id & 3;
                int sheet;
                if ((sheet = (id - sub - 2000 >> 2) + 500) == 513) {
                    Image image1 = Image.createImage(new StringBuffer().append("/ani/spr/").append(sheet + sub)
                            .append(".png").toString());
                    Thread.yield();
                    return image1;
                }
                byte[] palette = null;
                // Nonzero sub-slots outside 8000-27999 first try a palette of type 2. If one
                // exists, the pixels of the base id (id - sub) are decoded with it, so all
                // variants share one pixel set.
                if ((sub > 0) & (id < 8000 || id >= 28000)) {
                    palette = Game.loadSpriteData(id, (byte) 2);
                }
                if (palette != null) {
                    byte[] pixels;
                    image = GameRenderer.decodeImageWithPaletteDefault(pixels = Game.loadSpriteData(id - sub, (byte) 0),
                            palette);
                } else if (path != "/ani/") {
                    image = Image.createImage(new StringBuffer().append(path).append(id).append(".png").toString());
                } else {
                    byte[] pixels;
                    image = GameRenderer.decodeImage(pixels = Game.loadSpriteData(id, (byte) 0));
                }
            }
            // Yields after each decode so other threads get time during bulk part loading.
            Thread.yield();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one part's rectangle list: a count byte, then count*5 bytes. A count of 0 returns and
     * leaves the part empty. The image is loaded only when the load flag is set; without an image,
     * width and height stay 0 and clamping does nothing. An exception can leave the part half
     * filled.
     */
    private final void readFrameEntry(DataInputStream stream, int index, short id, String path, byte[] data,
            boolean load) {
        try {
            short count;
            if ((count = Strings.unsignedByte(stream.readByte())) <= 0) {
                return;
            }
            Image image = null;
            if (load) {
                image = SpriteAnimation.loadFrameImage(id, data, path);
            }
            short width = 0;
            short height = 0;
            if (image != null) {
                width = (short) image.getWidth();
                height = (short) image.getHeight();
            }
            byte[] entries = new byte[count * 5];
            stream.readFully(entries);
            this.partData[index] = entries;
            this.partImages[index] = image;
            for (int k = 0; k < count; ++k) {
                this.clampFrameRect(index, width, height, k);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Keeps one rectangle inside an image of maxW by maxH. x and y are capped at the edge, and
     * width and height are cut so the rectangle ends at the edge. For example, a 32-wide image
     * with x 30 and width 8 ends with width 2. Does nothing when either size is 0.
     */
    private final void clampFrameRect(int index, short maxW, short maxH, int entry) {
        if (maxW > 0 && maxH > 0) {
            int base;
            int xi = (base = entry * 5) + 1;
            int yi = base + 2;
            int wi = base + 3;
            int hi = base + 4;
            short x = Strings.unsignedByte(this.partData[index][xi]);
            short y = Strings.unsignedByte(this.partData[index][yi]);
            short w = Strings.unsignedByte(this.partData[index][wi]);
            short h = Strings.unsignedByte(this.partData[index][hi]);
            if (x < 0) {
                this.partData[index][xi] = 0;
            }
            if (x > maxW) {
                this.partData[index][xi] = (byte) maxW;
                x = maxW;
            }
            if (y < 0) {
                this.partData[index][yi] = 0;
            }
            if (y > maxH) {
                this.partData[index][yi] = (byte) maxH;
            }
            if (x + w > maxW) {
                this.partData[index][wi] = (byte) (maxW - x);
            }
            if (y + h > maxH) {
                this.partData[index][hi] = (byte) (maxH - y);
            }
            return;
        }
    }

    /**
     * Frame data comes, in order, from the byte array passed as palette, from the game's data
     * block whose index Strings.indexOf finds in Game.levelData for "/ani/", or from resource
     * path+id+".fr". When the resource is missing, the method returns before the slot ids are
     * written. The data array is handed on as raw image bytes.
     */
    private void loadSubSprite(int index, short id, String path, byte[] data, byte[] palette, boolean load) {
        try {
            DataInputStream stream;
            if (palette != null && palette.length > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(palette);
                stream = new DataInputStream(bytes);
            } else {
                byte[] cached = null;
                int found;
                if (path == "/ani/" && (found = Strings.indexOf(Game.levelData, id)) >= 0) {
                    cached = Game.dataBlocks[found];
                }
                if (cached != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(cached);
                    stream = new DataInputStream(bytes);
                } else {
                    String fullPath = new StringBuffer().append(path).append(id).append(".fr").toString();
                    InputStream resource = Clock.openResource("".getClass(), fullPath);
                    if (resource == null) {
                        return;
                    }
                    stream = new DataInputStream(resource);
                }
            }
            // Both slot ids are set before reading, so indexOfKey can match this part even if the
            // read fails partway.
            this.partSlots[index][0] = id;
            this.partSlots[index][1] = id;
            this.readFrameEntry(stream, index, id, path, data, load);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each sequence entry is written as 5 bytes: part slot index, byte offset of the rectangle
     * within partData, dx, dy, transform. An unknown part id writes slot -1 and leaves the offset
     * byte 0.
     */
    private void readSequence(DataInputStream stream, int index) {
        // The rectangle key byte is resolved here. A part with exactly one rectangle always uses
        // offset 0. Otherwise the first rectangle whose key byte equals the value is used, and -1
        // means no match, -2 no part data, -3 an empty part. drawParts reads the offset as
        // unsigned, so these markers pass its bounds check only when the part has enough bytes.
        try {
            short count;
            byte[] out = new byte[(count = Strings.unsignedByte(stream.readByte())) * 5];
            int o = 0;
            for (int k = 0; k < count; ++k) {
                short partId = Strings.unsignedByte(stream.readByte());
                int found;
                l1: {
                    if (this.partIds != null) {
                        for (int j = 0; j < this.partIds.length; ++j) {
                            if (this.partIds[j] == partId) {
                                found = j;
                                break l1;
                            }
                        }
                    }
                    found = -1;
                }
                byte slot = (byte) found;
                out[o++] = slot;
                byte value = stream.readByte();
                if (slot >= 0) {
                    int valueIndex = o++;
                    int entryIndex;
                    l2: {
                        if (this.partData == null) {
                            entryIndex = -2;
                        } else {
                            byte[] partBytes;
                            if ((partBytes = this.partData[slot]) == null) {
                                entryIndex = -3;
                            } else {
                                int length;
                                if ((length = partBytes.length) != 5) {
                                    for (int m = 0; m < length; m += 5) {
                                        if (partBytes[m] == value) {
                                            entryIndex = m;
                                            break l2;
                                        }
                                    }
                                    entryIndex = -1;
                                } else {
                                    entryIndex = 0;
                                }
                            }
                        }
                    }
                    out[valueIndex] = (byte) entryIndex;
                } else {
                    ++o;
                }
                out[o++] = stream.readByte();
                out[o++] = stream.readByte();
                // The transform byte is left 0 here; readSprite's patch table fills it in
                // afterwards.
                ++o;
            }
            this.sequences[index] = out;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * An entry holds a pair-count byte, two header bytes, then count*2 pair bytes, so 3 pairs take
     * 8 bytes. A failed read leaves the entry null.
     */
    private void readSequenceIndex(DataInputStream stream, int index) {
        try {
            byte[] data;
            (data = new byte[2 + (Strings.unsignedByte(stream.readByte()) << 1)])[0] = stream.readByte();
            data[1] = stream.readByte();
            for (int k = 2; k < data.length; ++k) {
                data[k] = stream.readByte();
            }
            this.sequenceIndex[index] = data;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * File order: a part count, then per part a local id byte and a load id short; then the
     * frames; then the sequence table; then transform patches. The first sequence becomes current.
     * Any exception stops parsing and keeps whatever was read.
     */
    private final void readSprite(DataInputStream stream, byte[][] partBytes, byte[][] paletteBytes,
            boolean searchHeroes) {
        DataInputStream input = stream;
        byte[][] parts = partBytes;
        byte[][] palettes = paletteBytes;
        boolean search = searchHeroes;
        try {
            short partCount = Strings.unsignedByte(input.readByte());
            if (parts == null) {
                parts = new byte[partCount][];
            }
            if (palettes == null) {
                palettes = new byte[partCount][];
            }
            this.partData = new byte[partCount][];
            this.partImages = new Image[partCount];
            this.partIds = new short[partCount];
            this.partSlots = new short[partCount][2];
            for (int i = 0; i < partCount; ++i) {
                short partId = Strings.unsignedByte(input.readByte());
                short loadId = input.readShort();
                this.partIds[i] = partId;
                SpriteAnimation found;
                // A part already loaded by a live sprite is shared by reference: the image, slot
                // ids and rectangle array are the same objects as in the source sprite.
                if ((found = SpriteAnimation.findLoadedSprite(loadId, this.basePath, search)) != null) {
                    int index;
                    if ((index = found.indexOfKey(loadId)) >= 0) {
                        this.partImages[i] = found.partImages[index];
                        this.partSlots[i][1] = found.partSlots[index][1];
                        this.partData[i] = found.partData[index];
                        this.partSlots[i][0] = found.partSlots[index][0];
                    } else {
                        found = null;
                    }
                }
                if (found == null) {
                    // Building parts take their frame bytes and image bytes from the TileMap
                    // caches keyed by load id; other paths use the caller's per-part arrays, which
                    // may be null entries.
                    if (this.basePath == "/building/") {
                        Short key = new Short(loadId);
                        byte[] cachedIds = (byte[]) TileMap.objectAuxCache.get(key);
                        byte[] cachedTiles = (byte[]) TileMap.objectImageKeys.get(key);
                        this.loadSubSprite(i, loadId, this.basePath, cachedIds, cachedTiles, this.cacheable);
                    } else {
                        this.loadSubSprite(i, loadId, this.basePath, parts[i], palettes[i], this.cacheable);
                    }
                }
            }
            short seqCount = Strings.unsignedByte(input.readByte());
            this.sequences = new byte[seqCount][];
            for (int i = 0; i < seqCount; ++i) {
                this.readSequence(input, i);
            }
            short indexCount = Strings.unsignedByte(input.readByte());
            this.sequenceIndex = new byte[indexCount][];
            for (int i = 0; i < indexCount; ++i) {
                this.readSequenceIndex(input, i);
            }
            if (this.sequenceIndex.length > 0) {
                this.setFrameSequence(this.sequenceIndex[0]);
            }
            // Each patch is (frame, entry, transform), with the entry counted from the end. For
            // example, with 4 entries, entry 0 writes position (4-1-0)*5+4 = 19, which is the
            // transform of the last entry.
            short patchCount = Strings.unsignedByte(input.readByte());
            for (int i = 0; i < patchCount; ++i) {
                byte seq = input.readByte();
                byte entry = input.readByte();
                byte patch = input.readByte();
                int count;
                int pos;
                if (this.sequences == null)
                    continue;
                if (seq < 0)
                    continue;
                if (seq >= this.sequences.length)
                    continue;
                if ((pos = ((count = this.sequences[seq].length / 5) - 1 - entry) * 5 + 4) < 0)
                    continue;
                if (pos >= this.sequences[seq].length)
                    continue;
                this.sequences[seq][pos] = patch;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Finds the first part whose current id equals id, or -1. Hidden parts hold -1, so a search
     * for -1 matches them.
     */
    private int indexOfKey(short id) {
        if (this.partSlots == null) {
            return -1;
        }
        for (int i = 0; i < this.partSlots.length; ++i) {
            if (this.partSlots[i][1] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The load flag is used as the search flag for findLoadedSprite. A live sprite's image is
     * shared when one holds this id; otherwise the image is loaded with no raw bytes.
     */
    private void loadPart(int index, short id, byte[] data, String path, boolean load) {
        SpriteAnimation found;
        if ((found = SpriteAnimation.findLoadedSprite(id, path, load)) != null) {
            int foundIndex;
            if ((foundIndex = found.indexOfKey(id)) >= 0) {
                this.partImages[index] = found.partImages[foundIndex];
            } else {
                found = null;
            }
        }
        if (found == null) {
            this.partImages[index] = null;
            this.partImages[index] = SpriteAnimation.loadFrameImage(id, null, path);
        }
        // On success, the new id is recorded and the existing rectangles are clamped to the new
        // image size. On failure, the slot is marked -1, so later remaps treat the part as hidden.
        if (this.partImages[index] != null) {
            this.partSlots[index][1] = id;
            Image image;
            byte[] bs2;
            if ((image = this.partImages[index]) != null && (bs2 = this.partData[index]) != null) {
                int count = bs2.length / 5;
                short w = (short) image.getWidth();
                short h = (short) image.getHeight();
                for (int k = 0; k < count; k++) {
                    this.clampFrameRect(index, w, h, k);
                }
            }
            return;
        }
        this.partSlots[index][1] = -1;
    }

    /**
     * Hides one part. The spark state is dropped when it belongs to this slot, or when it is
     * shorter than 2 shorts, and kept when it belongs to another slot.
     */
    private void clearPart(int index) {
        this.partImages[index] = null;
        int slotIndex = index;
        if (this.linkState != null) {
            int k = 0;
            while (true) {
                if (k >= this.linkState.length) {
                    this.linkState = null;
                    break;
                }
                if (this.linkState.length > 1 && this.linkState[1] != slotIndex) {
                    break;
                }
                ++k;
            }
        }
        this.partSlots[index][1] = -1;
    }

    /**
     * The clone gets new slot and image arrays holding the same Image objects, but shares
     * partData, partIds, sequences and sequenceIndex with the source. Clamping a clone's
     * rectangles therefore also changes the source's rectangles. Playback, overlay, attachment,
     * badge, sparks, offsets and every flag except selected start fresh.
     */
    public static SpriteAnimation cloneSprite(SpriteAnimation source, String path) {
        if (source == null) {
            return null;
        }
        SpriteAnimation copy;
        SpriteAnimation copy2 = copy = new SpriteAnimation(source.spriteId, path);
        SpriteAnimation src = source;
        SpriteAnimation dst = copy;
        if (src != null) {
            if (src.partSlots != null) {
                dst.partSlots = new short[src.partSlots.length][2];
                for (int i = 0; i < dst.partSlots.length; i++) {
                    dst.partSlots[i][0] = src.partSlots[i][0];
                    dst.partSlots[i][1] = src.partSlots[i][1];
                }
            }
            if (src.partImages != null) {
                dst.partImages = new Image[src.partImages.length];
                for (int i = 0; i < dst.partImages.length; i++) {
                    dst.partImages[i] = src.partImages[i];
                }
            }
            dst.partData = src.partData;
            dst.partIds = src.partIds;
        }
        copy2.setSelected(source.isSelected());
        copy2.sequenceIndex = source.sequenceIndex;
        copy2.sequences = source.sequences;
        if (copy2.sequenceIndex != null && copy2.sequenceIndex.length > 0) {
            copy2.setFrameSequence(copy2.sequenceIndex[0]);
        }
        return copy2;
    }

    public static SpriteAnimation copySprite(SpriteAnimation source) {
        if (source == null) {
            return null;
        }
        return SpriteAnimation.cloneSprite(source, "/ani/");
    }

    /**
     * For "/building/", the method scans the active zone's object grid for a tile view holding the
     * id. Otherwise it scans each unit's sprite, then the unit's attachment, then an overlay, then
     * the partner's sprite. With search set, it finally scans the main weapons of enemies that are
     * not dead. The first hit is returned.
     */
    private static SpriteAnimation findLoadedSprite(short id, String path, boolean search) {
        if (path == null) {
            return null;
        }
        if (path == "/building/") {
            TileMap map;
            if ((map = Game.activeZone) == null) {
                return null;
            }
            if (map.objects == null) {
                return null;
            }
            int rows = map.objects.length;
            for (int i = 0; i < rows; i++) {
                int cols = map.objects[i].length;
                for (int j = 0; j < cols; j++) {
                    MapCell cell;
                    Plot tile;
                    SpriteAnimation sprite;
                    int index;
                    if ((cell = map.objects[i][j]) != null && (tile = cell.tile) != null) {
                        if ((sprite = tile.view) != null && (index = sprite.indexOfKey(id)) >= 0) {
                            return sprite;
                        }
                    }
                }
            }
        } else {
            Hashtable units;
            if ((units = Game.actorsById) == null) {
                return null;
            }
            Enumeration enumeration = units.elements();
            while (enumeration.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit) enumeration.nextElement()) != null) {
                    SpriteAnimation sprite;
                    if ((sprite = unit.sprite) != null) {
                        int index;
                        if ((index = sprite.indexOfKey(id)) >= 0) {
                            return sprite;
                        }
                        // When an attachment exists, sprite now refers to it, so the overlay
                        // checked next is the attachment's rather than the unit sprite's.
                        int attIndex;
                        if (sprite.attachment != null && (attIndex = (sprite = sprite.attachment)
                                .indexOfKey(id)) >= 0) {
                            return sprite;
                        }
                        SpriteAnimation ov;
                        int ovIndex;
                        if (sprite.overlay != null && (ovIndex = (ov = sprite.overlay)
                                .indexOfKey(id)) >= 0) {
                            return ov;
                        }
                    }
                    SpriteAnimation partnerSprite;
                    int pIndex;
                    if (unit.partner != null && (partnerSprite = unit.partner.sprite) != null
                            && (pIndex = partnerSprite.indexOfKey(id)) >= 0) {
                        return partnerSprite;
                    }
                }
            }
            if (search) {
                Hero[] heroes;
                if ((heroes = Game.enemies) == null) {
                    return null;
                }
                for (int i = 0; i < heroes.length; i++) {
                    Hero hero;
                    int index;
                    if ((hero = heroes[i]) != null) {
                        if (!hero.isDead2()) {
                            if (hero.mainWeapon != null
                                    && (index = hero.mainWeapon.indexOfKey(id)) >= 0) {
                                return hero.mainWeapon;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * First looks for a live sprite whose spriteId equals id: building tile views, or each unit's
     * sprite (or its partner's sprite when fromPartner is set), its attachment and its overlay. A
     * match is cloned instead of parsed. Otherwise the sprite is parsed from raw bytes, from game
     * data of type 1 for "/ani/", or from resource path+id+".spr". A missing stream or any
     * exception gives null.
     */
    private static final SpriteAnimation loadSprite(int id, String path, byte[] data, byte[][] partBytes,
            byte[][] paletteBytes, boolean cacheable, boolean fromPartner, boolean searchHeroes) {
        try {
            SpriteAnimation found;
            l1: {
                if (id != -1 && path != null) {
                    if (path == "/building/") {
                        TileMap map;
                        if ((map = Game.activeZone) != null && map.objects != null) {
                            int rows = map.objects.length;
                            for (int i = 0; i < rows; i++) {
                                int cols = map.objects[i].length;
                                for (int j = 0; j < cols; j++) {
                                    MapCell cell;
                                    Plot tile;
                                    SpriteAnimation sprite;
                                    if ((cell = map.objects[i][j]) != null
                                            && (tile = cell.tile) != null) {
                                        if ((sprite = tile.view) != null
                                                && sprite.spriteId == id) {
                                            found = SpriteAnimation.cloneSprite(sprite, path);
                                            break l1;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Hashtable units;
                        if ((units = Game.actorsById) != null) {
                            Enumeration enumeration = units.elements();
                            while (enumeration.hasMoreElements()) {
                                Unit unit;
                                if ((unit = (Unit) enumeration.nextElement()) != null) {
                                    SpriteAnimation sprite = null;
                                    if (fromPartner) {
                                        if (unit.partner != null) {
                                            sprite = unit.partner.sprite;
                                        }
                                    } else {
                                        sprite = unit.sprite;
                                    }
                                    if (sprite != null) {
                                        if (sprite.spriteId == id) {
                                            found = SpriteAnimation.cloneSprite(sprite, path);
                                            break l1;
                                        }
                                        SpriteAnimation att;
                                        if ((att = sprite.attachment) != null
                                                && att.spriteId == id) {
                                            found = SpriteAnimation.cloneSprite(att, path);
                                            break l1;
                                        }
                                        SpriteAnimation ov;
                                        if ((ov = sprite.overlay) != null
                                                && ov.spriteId == id) {
                                            found = SpriteAnimation.cloneSprite(ov, path);
                                            break l1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    found = null;
                } else {
                    found = null;
                }
            }
            if (found != null) {
                // A clone takes the caller's cacheable flag rather than the source's.
                found.cacheable = cacheable;
                return found;
            }
            InputStream stream = null;
            if (data != null && data.length > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                stream = new DataInputStream(bytes);
            } else if (path == "/ani/") {
                byte[] bytesFromGame;
                if ((bytesFromGame = Game.loadSpriteData(id, (byte) 1)) != null) {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(bytesFromGame);
                    stream = new DataInputStream(bytes);
                }
            } else {
                String resName = new StringBuffer().append(path).append(id).append(".spr").toString();
                if ((stream = "".getClass().getResourceAsStream(resName)) == null) {
                    return null;
                }
            }
            if (stream == null) {
                return null;
            }
            DataInputStream input = new DataInputStream(stream);
            SpriteAnimation sprite;
            (sprite = new SpriteAnimation(id, path)).cacheable = cacheable;
            sprite.readSprite(input, partBytes, paletteBytes, searchHeroes);
            input.close();
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a sprite from path+fileName. Every 6000-range part then gets the unit's portrait
     * image, and the unit's sprite is created first if it has none. After an exception, whatever
     * was built so far is returned, or null.
     */
    public static SpriteAnimation loadSpriteFromResource(String path, String fileName, Unit unit) {
        SpriteAnimation sprite = null;
        DataInputStream stream2 = null;
        InputStream stream = null;
        try {
            if ((stream = "".getClass()
                    .getResourceAsStream(new StringBuffer().append(path).append(fileName).toString())) == null) {
                return null;
            }
            stream2 = new DataInputStream(stream);
            (sprite = new SpriteAnimation()).cacheable = true;
            sprite.basePath = path;
            sprite.readSprite(stream2, null, null, false);
            int i = 0;
            while (i < sprite.partSlots.length) {
                short partId;
                if (sprite.partSlots[i] != null && sprite.partSlots[i].length > 0) {
                    if (i < sprite.partImages.length && (SpriteAnimation.bucketOf(partId = sprite.partSlots[i][0]) == 6000)) {
                        if (unit.sprite == null) {
                            unit.sprite = unit.createSprite(false);
                        }
                        sprite.partImages[i] = SpriteAnimation.findPortraitImage(unit.sprite);
                    }
                }
                ++i;
            }
        } catch (Exception e) {
        }
        return sprite;
    }

    /**
     * Cacheable "/ani/" sprite that is cloned from a live unit sprite when one has the same id.
     */
    public static SpriteAnimation createSpriteById(int id, boolean searchHeroes) {
        return SpriteAnimation.loadSprite(id, "/ani/", null, null, null, true, false, searchHeroes);
    }

    public static SpriteAnimation createSpriteFromData(int id, byte[] data, byte[][] partBytes, byte[][] paletteBytes,
            boolean searchHeroes) {
        return SpriteAnimation.loadSprite(id, "/ani/", data, partBytes, paletteBytes, true, false, searchHeroes);
    }

    public static SpriteAnimation createBuildingSprite(int id, int variant, byte[] data) {
        // The variant goes into the high 16 bits: id 12 with variant 1 becomes 65548. That value
        // is the spriteId matched against existing building views.
        return SpriteAnimation.loadSprite(id | variant << 16, "/building/", data, null, null, true, false, false);
    }

    /**
     * Bit 0x80 is read by draw: over an unlocked attachment, the body is drawn 8 pixels lower.
     */
    public final void setPaused(boolean value) {
        this.flags &= -129;
        this.flags |= 0x80;
    }

    public final boolean isPaused() {
        return (this.flags & 0x80) != 0;
    }

    /**
     * Bit 0x01: draw gives the attachment this sprite's frame and draws it before the body, and
     * drawParts then draws every entry in one pass.
     */
    public final void setLocked(boolean value) {
        this.flags &= -2;
        this.flags |= 1;
    }

    /**
     * While Clock.isDisabled() is true, sprites report unlocked, so their attachments are drawn
     * over the body.
     */
    private boolean isLocked() {
        if (Clock.isDisabled()) {
            return false;
        }
        return (this.flags & 1) != 0;
    }

    /**
     * Bit 0x02 is read by advanceFrame: once the last loop ends, playback stops. Nothing changes
     * while Clock.isFrozen() is true.
     */
    public final void setFlipped(boolean value) {
        if (Clock.isFrozen()) {
            return;
        }
        this.flags = (byte) (this.flags & -3);
        this.flags = (byte) (this.flags | 2);
    }

    /**
     * Bit 0x04 gates both advanceFrame and draw, so clearing it stops the sprite and hides it.
     */
    public final void setLooping(boolean value) {
        this.flags = (byte) (this.flags & -5);
        if (value) {
            this.flags = (byte) (this.flags | 4);
        }
    }

    public final boolean isLooping() {
        return (this.flags & 4) != 0;
    }

    public final void setVisible(boolean value) {
        this.flags = (byte) (this.flags & -9);
        if (value) {
            this.flags = (byte) (this.flags | 8);
        }
    }

    public final boolean isVisible() {
        return (this.flags & 8) != 0;
    }

    /**
     * Bit 0x10 is what draw and drawParts use to mirror the sprite horizontally; draw copies it to
     * the attachment and overlay.
     */
    public final void setHighlighted(boolean value) {
        this.flags = (byte) (this.flags & -17);
        if (value) {
            this.flags = (byte) (this.flags | 0x10);
        }
    }

    public final boolean isHighlighted() {
        return (this.flags & 0x10) != 0;
    }

    public final void setAutoPlay(boolean value) {
        this.flags = (byte) (this.flags & -65);
        if (value) {
            this.flags = (byte) (this.flags | 0x40);
        }
    }

    public final boolean isAutoPlay() {
        return (this.flags & 0x40) != 0;
    }

    /**
     * Bit 0x20 is the only flag cloneSprite carries over to the copy.
     */
    public final void setSelected(boolean value) {
        this.flags = (byte) (this.flags & -33);
        if (value) {
            this.flags = (byte) (this.flags | 0x20);
        }
    }

    public final boolean isSelected() {
        return (this.flags & 0x20) != 0;
    }

    public final void setOffset(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    /**
     * Call once per tick. The overlay advances first. When frameTick reaches frameDelay and loops
     * remain, the cursor moves to the next pair and wraps to 2 at the end. A delay of 0 or below,
     * read as a signed byte, advances on every tick.
     */
    public final void advanceFrame() {
        if (!this.isLooping()) {
            return;
        }
        if (this.frameSequence == null) {
            return;
        }
        if (this.sequences.length <= 0) {
            return;
        }
        if (this.overlay != null) {
            this.overlay.advanceFrame();
        }
        ++this.frameTick;
        if (this.loopsLeft != 0 && this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            this.frameCursor = (short)(this.frameCursor + 2);
            if (this.frameCursor >= this.frameSequence.length) {
                this.frameCursor = (short)2;
            }
            int next;
            if ((next = this.frameCursor + 1) < this.frameSequence.length) {
                this.frameIndex = Strings.unsignedByte(this.frameSequence[this.frameCursor]);
                this.frameDelay = (short) this.frameSequence[next];
            }
            // Each wrap uses up one loop when the count is positive. On the last one, the cursor
            // is parked on the final pair, so that frame stays shown. For example, pairs
            // (3,4),(5,2) with one loop show frame 3 for 4 ticks and frame 5 for 2, then stay on
            // frame 5.
            if (this.frameCursor == 2 && this.loopsLeft > 0) {
                --this.loopsLeft;
                if (this.loopsLeft <= 0) {
                    if (this.frameSequence.length >= 4) {
                        this.frameCursor = (short) (this.frameSequence.length - 2);
                        this.frameIndex = Strings.unsignedByte(this.frameSequence[this.frameCursor]);
                        this.frameDelay = (short) this.frameSequence[this.frameCursor + 1];
                    }
                    if (((this.flags & 2) != 0)) {
                        this.setLooping(false);
                    }
                }
            }
            this.frameTick = 0;
            return;
        }
    }

    /**
     * Draw order: a locked attachment first, then the overlay at its anchor parts, then the body's
     * back parts, then the badge, then an unlocked attachment with the body's front parts on top
     * of it.
     */
    public final void draw(Graphics graphics, int x, int y) {
        if (!this.isVisible() || !this.isLooping()) { return; }
        if (this.sequences == null) {
            return;
        }
        if (this.frameIndex < 0 || this.frameIndex >= this.sequences.length) {
            return;
        }
        if (this.partData == null) {
            return;
        }
        if (this.partImages == null) {
            return;
        }
        byte[] seq;
        if ((seq = this.sequences[this.frameIndex]) == null) {
            return;
        }
        int baseX = x + this.offsetX;
        int baseY = y + this.offsetY;
        boolean flipped = this.isHighlighted();
        // A locked attachment is drawn at the unshifted position with this sprite's frame index,
        // so both stay in step.
        if (this.attachment != null) {
            if (this.isLocked()) {
                this.attachment.frameIndex = this.frameIndex;
                this.attachment.setHighlighted(flipped);
                this.attachment.draw(graphics, x, y);
            } else if (this.isPaused()) {
                baseY += 8;
            }
        }
        byte[] seqData = seq;
        boolean flipFlag = flipped;
        int drawY = baseY;
        int drawX = baseX;
        Graphics gfx = graphics;
        // The overlay is anchored at every frame entry whose part's original id is 1008 or 1012,
        // offset by (9, 30). When mirrored, transforms 0 and 1 move the anchor to the other side
        // of the rectangle, using its width. The entry byte is used directly as the rectangle
        // offset.
        if (this.overlay != null && seqData != null) {
            this.overlay.setHighlighted(flipFlag);
            int p = 0;
            while (p < seqData.length) {
                byte part = seqData[p++];
                int entry = seqData[p++] & 0xFF;
                byte ox = seqData[p++];
                byte oy = seqData[p++];
                byte mode = seqData[p++];
                byte[] ovData;
                if (this.partSlots != null) {
                    short partId;
                    // The slot index comes from sequence data and is range-tested before use.
                    if (part >= 0 && part < this.partSlots.length
                            && ((partId = this.partSlots[part][0]) == 1008 || partId == 1012)) {
                        if (part >= 0 && part < this.partData.length) {
                            if ((ovData = this.partData[part]) != null) {
                                int px = drawX + ox;
                                int py = drawY + oy;
                                short ovW = Strings.unsignedByte(ovData[entry + 3]);
                                if (flipFlag) {
                                    switch (mode) {
                                        case 0: {
                                            px = drawX - ox - ovW;
                                            break;
                                        }
                                        case 1: {
                                            px = drawX - ox - ovW;
                                            break;
                                        }
                                    }
                                }
                                this.overlay.draw(gfx, px + 9, py + 30);
                            }
                        }
                    }
                }
            }
        }
        this.drawParts(graphics, baseX, baseY, flipped, seq, false);
        // The badge sits 40 pixels above the body and 16 pixels toward the side the sprite faces.
        int topY = baseY - 40;
        int badgeX = baseX + (flipped ? -16 : 16);
        Graphics gfx2 = graphics;
        if (this.badgeState != null) {
            // Every 4 draws the tile frame toggles. Each time it returns to 0, the bob moves 2
            // pixels toward +2 or -2 and reverses at the ends, so it runs 0, 2, 0, -2, 0.
            this.badgeState[0]++;
            if (this.badgeState[0] >= 4) {
                this.badgeState[0] = 0;
                this.badgeState[1] = (byte)(1 - this.badgeState[1]);
                if (this.badgeState[1] == 0) {
                    if (this.badgeState[3] == 0) {
                        this.badgeState[2] += 2;
                        if (this.badgeState[2] >= 2) {
                            this.badgeState[3] = 1;
                    }
                    } else {
                        this.badgeState[2] -= 2;
                        if (this.badgeState[2] <= -2) {
                            this.badgeState[3] = 0;
                    }
                    }
                }
            }
            int bx = badgeX;
            int by = topY + this.badgeState[2];
            int idx = 5;
            short level = this.badgeState[4];
            int kind = 0;
            // Levels 1-2 use tile 0, 3-4 tile 1, 5 tile 2, and 6 or more tile 3; the same kind
            // picks the marker colours.
            if (level >= 6) {
                kind = 3;
            } else if (level == 5) {
                kind = 2;
            } else if (level >= 3) {
                kind = 1;
            }
            GameRenderer.drawTile(gfx2, kind, this.badgeState[1], bx, by);
            // Each marker's step runs 0 to 9 and wraps. At step 2 it takes a new position beside
            // the badge, which depends on the bob direction; at other steps drawMarker draws the
            // shape for that step.
            for (int n = 0; n < 2; n++) {
                short s2 = this.badgeState[idx];
                short s3 = this.badgeState[idx + 1];
                short s4 = this.badgeState[idx + 2];
                short s5;
                if ((s5 = (short)(s2 + 1)) >= 10) {
                    s5 = 0;
                }
                this.badgeState[idx] = s5;
                if (this.badgeState[idx] == 2) {
                    if (this.badgeState[3] == 0) {
                        this.badgeState[idx + 1] = (short)(bx - 1);
                        this.badgeState[idx + 2] = (short)(by - 10);
                    } else {
                        this.badgeState[idx + 1] = (short)(bx + 1);
                        this.badgeState[idx + 2] = (short)by;
                    }
                    idx += 3;
                } else {
                    int c1 = 16776515;
                    int c2 = 16760603;
                    int c3 = 15637515;
                    switch (kind) {
                    case 0: {
                        c1 = 16579836;
                        c2 = 7007487;
                        c3 = 7056895;
                        break;
                    }
                    case 1: {
                        c1 = 16185231;
                        c2 = 16751579;
                        c3 = 15029759;
                        break;
                    }
                    case 3: {
                        c1 = 16769383;
                        c2 = 16750926;
                        c3 = 16735324;
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                    SpriteAnimation.drawMarker(gfx2, this.badgeState[idx], s3, s4, c1, c2, c3);
                    idx += 3;
                }
            }
        }
        // An unlocked attachment is drawn after the back parts and badge; the front parts are then
        // drawn over it.
        if (this.attachment == null) {
            return;
        }
        if (this.isLocked()) {
            return;
        }
        this.attachment.frameIndex = this.frameIndex;
        this.attachment.setHighlighted(flipped);
        this.attachment.draw(graphics, x, y);
        this.drawParts(graphics, baseX, baseY, flipped, seq, true);
    }

    /**
     * Walks the frame's 5-byte entries (slot, rectangle offset, dx, dy, transform). An entry is
     * skipped when its slot, part data or rectangle bytes are out of range or missing. The front
     * flag picks which entries are drawn in this pass.
     */
    private final void drawParts(Graphics graphics, int x, int y, boolean flipped, byte[] seq, boolean front) {
        if (seq == null) {
            return;
        }
        int idx = 0;
        while (idx < seq.length) {
            byte slotIndex = seq[idx++];
            int entryOffset = seq[idx++] & 0xFF;
            byte dx = seq[idx++];
            byte dy = seq[idx++];
            byte trans = seq[idx++];
            int drawX = x + dx;
            int drawY = y + dy;
            byte[] data;
            int lastIndex;
            // the last three entries go in front of an attachment drawn afterwards
            if (slotIndex >= 0 && slotIndex < this.partData.length && (data = this.partData[slotIndex]) != null
                    && (front ? idx > seq.length - 15
                            : this.attachment == null || this.isLocked() || idx <= seq.length - 15)
                    && (lastIndex = entryOffset + 4) >= 0 && lastIndex < data.length) {
                short srcX = Strings.unsignedByte(data[entryOffset + 1]);
                short srcY = Strings.unsignedByte(data[entryOffset + 2]);
                short width = Strings.unsignedByte(data[entryOffset + 3]);
                short height = Strings.unsignedByte(data[entryOffset + 4]);
                // Mirroring swaps each transform for its horizontal mirror and measures x from the
                // far edge. Transforms 3 and 5 rotate the rectangle, so its height is used as the
                // drawn width.
                if (flipped) {
                    switch (trans) {
                        case 0:
                            trans = 1;
                            drawX = x - dx - width;
                            break;
                        case 1:
                            trans = 0;
                            drawX = x - dx - width;
                            break;
                        case 2:
                            trans = 4;
                            drawX = x - dx - width;
                            break;
                        case 3:
                            trans = 6;
                            drawX = x - dx - height;
                            break;
                        case 4:
                            drawX = x - dx - width;
                            trans = 2;
                            break;
                        case 5:
                            trans = 7;
                            drawX = x - dx - height;
                            break;
                        default:
                            break;
                    }
                }
                Image image;
                if (slotIndex >= 0 && slotIndex < this.partImages.length
                        && (image = this.partImages[slotIndex]) != null) {
                    // Anchor 20 is Graphics.TOP|LEFT, so the rectangle's top-left corner lands on
                    // drawX, drawY.
                    GameRenderer.drawImageRegion(graphics, image, srcX, srcY, width, height,
                            GameRenderer.mapTransform(trans), drawX, drawY, 20);
                    // Sparks attach to the part whose slot is stored in linkState[1]. The
                    // rectangle offset divided by 5 selects a block of 9 or 15 shorts. The length
                    // check skips rectangles beyond the blocks initLinkState allocated.
                    int entryIndex = entryOffset / 5;
                    if (this.linkState != null && slotIndex == this.linkState[1]) {
                        int attached = this.linkState[0] == 1 ? 1 : 0;
                        int sparkCount;
                        int stride;
                        if (attached == 1) {
                            sparkCount = 3;
                            stride = 9;
                        } else {
                            sparkCount = 5;
                            stride = 15;
                        }
                        int entryBase;
                        if ((entryBase = 2 + entryIndex * stride) + stride <= this.linkState.length) {
                            for (int k = 0; k < sparkCount; k++) {
                                short step = this.linkState[entryBase];
                                int sparkX = this.linkState[entryBase + 1];
                                int sparkY = this.linkState[entryBase + 2];
                                short nextStep;
                                // Each spark step runs 0 to 13. At step 2 a new position is taken
                                // from Strings.clamp over the rectangle's extent: relative in mode
                                // 1, on screen otherwise. Mode 1 positions are offset by the
                                // part's draw position.
                                if ((nextStep = (short) (step + 1)) >= 14) {
                                    nextStep = 0;
                                }
                                this.linkState[entryBase] = nextStep;
                                if (attached != 0) {
                                    sparkX += drawX;
                                    sparkY += drawY;
                                }
                                if (this.linkState[entryBase] == 2) {
                                    if (attached != 0) {
                                        this.linkState[entryBase + 1] = (short) Strings.clamp(0, width);
                                        this.linkState[entryBase + 2] = (short) Strings.clamp(0, height);
                                    } else {
                                        this.linkState[entryBase + 1] = (short) Strings.clamp(drawX, drawX + width);
                                        this.linkState[entryBase + 2] = (short) Strings.clamp(drawY, drawY + height);
                                    }
                                } else {
                                    SpriteAnimation.drawMarker(graphics, this.linkState[entryBase], sparkX, sparkY,
                                            16776515, 16760603, 15637515);
                                }
                                entryBase += 3;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The step number picks the sparkle shape. Steps 3-4 draw a 2x2 dot, 5-6 a 5-pixel cross in
     * colA, 7-8 four short dashes in colB, and 9-10 four single pixels in colC farther out. Any
     * other step draws nothing.
     */
    private static void drawMarker(Graphics gfx, int kind, int x, int y,
                                  int colA, int colB, int colC) {
        switch (kind) {
        case 3:
        case 4:
            gfx.setColor(16776940);
            gfx.fillRect(x, y, 2, 2);
            return;
        case 5:
        case 6:
            gfx.setColor(colA);
            gfx.fillRect(x, y - 2, 1, 5);
            gfx.fillRect(x - 2, y, 5, 1);
            return;
        case 7:
        case 8:
            gfx.setColor(colB);
            gfx.fillRect(x - 3, y, 2, 1);
            gfx.fillRect(x + 2, y, 2, 1);
            gfx.fillRect(x, y - 3, 1, 2);
            gfx.fillRect(x, y + 2, 1, 2);
            return;
        case 9:
        case 10:
            gfx.setColor(colC);
            gfx.fillRect(x - 4, y, 1, 1);
            gfx.fillRect(x + 3, y, 1, 1);
            gfx.fillRect(x, y - 4, 1, 1);
            gfx.fillRect(x, y + 3, 1, 1);
            return;
        default:
            return;
        }
    }
}
