/*
 * Runs one timed battle effect per instance and steps it forward one frame at a time; `kind` picks
 * the behaviour. Kind 1 is a bouncing label, 2 an animated health bar, 3 a shimmering image, 4 and
 * 5 a weapon attack with hit effects, 6 a fly-off, 7 a reveal, 8 a shake, 9 a scripted sprite
 * sequence and 10 a message popup. The static factories fill in the fields a kind needs and append
 * the action to `stage.effects`. The owner then calls `update` each frame, `draw` for kinds 1 to
 * 3, and `isDone` to learn when to drop it. Actions can be chained: `addChild` parks a child as
 * inactive, and the parent wakes it once the parent enters state 2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Action {
    public BattleScene stage;
    public String message = null;

    /**
     * An inactive action neither updates nor draws. It becomes active again when its parent
     * reaches state 2 or, at its next update, when the stage is animating.
     */
    private boolean active;
    private byte kind;
    /**
     * Step within the current kind's script. Kinds 4, 5, 6 and 9 use 6 as their closing step.
     */
    private byte phase = 0;
    private boolean done = false;
    /**
     * Incremented at the top of every active, undelayed update, so the first real update sees 1.
     * Several steps reset it to time their own stage.
     */
    private int frames;
    /**
     * Countdown for the shake (starts at 6) and count-up for the pause in the fly-off.
     */
    private int count;
    public int posX;
    public int posY;
    /**
     * Number of frames kinds 1 and 2 linger in phase 1 after their motion has settled, before
     * reporting done.
     */
    private int holdFrames = 8;
    /**
     * While positive, each update only decrements it, so a value of 3 holds the action still for
     * three updates. Zero and the initial -1 both mean no wait.
     */
    int delay = -1;
    Hero targetToken;
    boolean moveLeft;
    Hero sourceToken;
    private byte spriteIndex;
    /**
     * Sequence the sprite switches to after a kind 9 move ends. The value -99 leaves the sprite on
     * whatever sequence it has.
     */
    private byte spriteState;
    private byte spriteCount;
    private int offsetX;
    /**
     * When set, a kind 9 move hides the source hero's weapon at the end and leaves a copy of the
     * stage backdrop sprite in its place.
     */
    private boolean autoRelease = false;
    /**
     * Frame array selected at the start of a kind 9 move. If the sprite's array later differs,
     * something else took over the sprite, and the move ends early.
     */
    private byte[] lastFrames;
    String name = "";
    private Hero followToken;
    /**
     * Pet slot indexes that receive the hit effects in kinds 4 and 5. Slot 0 is also the spot a
     * strong hit's weapon moves to.
     */
    byte[] sequence;
    private SpriteAnimation sprite;
    Hero target;
    boolean strongHit;
    /**
     * Selects the attack script. Code 20 gets the strong-hit move and the return glide, 4 and 30
     * pick other weapon sequences, and any other value gets sequence 13.
     */
    short actionCode = -1;
    /**
     * Effect sprite id, offset by 100 when loaded. Only values above 0 count as an attack, so both
     * 0 and -1 mean none.
     */
    short primaryId = -1;
    short secondaryId = -1;
    /**
     * Reset to 0 at every update. Moving to 2 activates all chained children, so children start
     * when the parent's effect has landed, not when the parent finishes.
     */
    private byte state = 0;
    private Vector chained = null;
    private Image image;
    /**
     * Horizontal or vertical shift of alternating image slices in kind 3. A value of 0 draws the
     * image unbroken.
     */
    private int frameOffset;
    /**
     * Largest shift used in kind 3: a third of the icon width for layout 0, half its height for
     * layout 1, or the raw index when no icon exists.
     */
    private int imageSpan;
    /**
     * 0 slices the image into rows shifted sideways. 1 slices it into columns shifted vertically.
     * Any other value draws nothing.
     */
    private byte layout;
    /**
     * Bar data: [0] the value currently shown, [1] the target, [2] the maximum, [3] the change to
     * apply to the hero.
     */
    private int[] barValues;
    /**
     * Hero whose health receives barValues[3]. It is cleared after one use so the change is never
     * applied twice.
     */
    private Hero healTarget = null;
    private byte barStyle;
    /**
     * Label motion: [0] horizontal step per frame, [1] vertical velocity, [2] vertical offset from
     * posY. Negative values are above the baseline.
     */
    public int[] motion;
    public String label;
    int labelStyle;
    Image icon = null;

    public Action(byte t) {
        this.kind = t;
        this.active = true;
    }

    /**
     * A finished action still reports not done while the clock is paused, so a paused effect stays
     * in the list.
     */
    public final boolean isDone() {
        if (Clock.isPaused()) return false;
        return this.done;
    }

    public final void update() {
        // Waking returns immediately, so the action's first real frame comes on the following
        // update.
        if (!this.active) {
            if (this.stage != null && this.stage.animating) {
                this.active = true;
            }
            return;
        }
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        // Drops back to state 0 every frame. State 1 or 2 lasts only for the update that set it,
        // though children it woke stay active.
        this.setState((byte) 0);
        this.frames++;
        switch (this.kind) {
            case 1: {
                switch (this.phase) {
                    case 0: {
                        this.posX += this.motion[0];
                        this.motion[2] += this.motion[1];
                        // Landing at or below the baseline bounces. The offset snaps to 0 and the
                        // velocity flips and halves with integer division, so 5 becomes -2, and 1
                        // becomes 0, which ends the bounce.
                        if (this.motion[2] >= 0) {
                            this.motion[2] = 0;
                            this.motion[1] = (short)(-this.motion[1] / 2);
                            if (this.motion[1] == 0) {
                                this.phase = 1;
                                this.frames = 0;
                            }
                            break;
                        }
                        // Gravity: each airborne frame increases the velocity by one towards the
                        // baseline.
                        this.motion[1]++;
                        break;
                    }
                    case 1: {
                        if (this.frames < this.holdFrames) break;
                        this.done = true;
                    }
                }
                return;
            }
            case 2: {
                switch (this.phase) {
                    case 0: {
                        // The change is applied to the hero once, on the first frame, clamped to
                        // 0..its maximum health (stat 2), and the reference is cleared so it is not
                        // applied again.
                        if (this.healTarget != null) {
                            Hero hero = this.healTarget;
                            hero.currentHealth += this.barValues[3];
                            if (this.healTarget.currentHealth >= this.healTarget.getStat((byte) 2)) {
                                this.healTarget.currentHealth = this.healTarget.getStat((byte) 2);
                            }
                            if (this.healTarget.currentHealth < 0) {
                                this.healTarget.currentHealth = 0;
                            }
                            this.healTarget = null;
                        }
                        // Moves the shown value a step towards the target, and the bar holds for
                        // holdFrames once it arrives.
                        this.barValues[0] = Strings.approach(this.barValues[0], this.barValues[1], false);
                        if (this.barValues[0] != this.barValues[1]) break;
                        this.phase = 1;
                        this.frames = 0;
                        break;
                    }
                    case 1: {
                        if (this.frames < this.holdFrames) break;
                        this.done = true;
                    }
                }
                return;
            }
            case 3: {
                // Shift schedule by frame: 1 to 2 full span, 3 to 4 four pixels, 5 to 10 none, 11
                // to 12 four pixels, 13 to 14 full span. Frame 15 finishes.
                if (this.frames <= 2) {
                    this.frameOffset = this.imageSpan;
                    break;
                }
                if (this.frames <= 4) {
                    this.frameOffset = 4;
                    break;
                }
                if (this.frames <= 10) {
                    this.frameOffset = 0;
                    break;
                }
                if (this.frames <= 12) {
                    this.frameOffset = 4;
                    break;
                }
                if (this.frames <= 14) {
                    this.frameOffset = this.imageSpan;
                    break;
                }
                this.done = true;
                return;
            }
            case 4: 
            case 5: {
                // Without a target or weapon sprite there is nothing to animate, so the action
                // only waits six frames and ends.
                if (this.target == null) {
                    this.phase = 6;
                    if (this.frames >= 6) {
                        this.done = true;
                    }
                } else if (this.target.mainWeapon == null) {
                    this.phase = 6;
                    if (this.frames >= 6) {
                        this.done = true;
                    }
                } else {
                    switch (this.phase) {
                        case 0: {
                            this.buildMessage();
                            // The first frame shows the popup, picks the weapon's attack sequence
                            // for the code, and spawns the matching flash animation above the
                            // target. Code 4 gets no flash.
                            if (this.actionCode == 20) {
                                this.target.mainWeapon.selectSequenceLooped(5, 1);
                                Action.createAnimation(this.stage, 0, this.target, (byte)1);
                            } else if (this.actionCode == 4) {
                                this.target.mainWeapon.selectSequenceLooped(9, 1);
                            } else {
                                if (this.actionCode == 30) {
                                    this.target.mainWeapon.selectSequenceLooped(15, 1);
                                } else {
                                    this.target.mainWeapon.selectSequenceLooped(13, 1);
                                }
                                Action.createAnimation(this.stage, 3, this.target, (byte)1);
                            }
                            this.setState((byte)1);
                            this.phase = 1;
                            break;
                        }
                        case 1: {
                            // Waits for the attack sequence to end. Only a code 20 strong hit
                            // takes the extra move in phase 2, and every other path goes straight
                            // to the effects in phase 3.
                            boolean ready = Action.isSpriteFinished(this.target.mainWeapon);
                            if (ready) {
                                if (this.actionCode == 20) {
                                    if (this.strongHit) {
                                        this.target.mainWeapon.selectSequenceLooped(6, 1);
                                        this.phase = 2;
                                        this.frames = 0;
                                        break;
                                    }
                                    this.target.mainWeapon.selectSequenceLooped(7, 1);
                                    this.phase = 3;
                                    break;
                                }
                                this.phase = 3;
                            }
                            break;
                        }
                        case 2: {
                            this.target.mainWeapon.setAutoPlay(true);
                            // Autoplay is switched off for the hero at the destination slot while
                            // the attacker's weapon moves there.
                            Hero holder = BattleScene.getPet(this.sequence[0]);
                            if (holder != null) {
                                holder.mainWeapon.setAutoPlay(false);
                            }
                            int xx = this.stage.getSlotPosition(this.sequence[0], 0);
                            short yy = this.stage.getSlotPosition(this.sequence[0], 1);
                            // Aims 29 pixels short of the slot on the side the weapon approaches
                            // from, so it stops beside the target, not on it.
                            if (this.target.mainWeapon.offsetX > xx) {
                                xx += 29;
                            } else if (this.target.mainWeapon.offsetX < xx) {
                                xx -= 29;
                            }
                            this.target.mainWeapon.offsetX = (short)Strings.approach(this.target.mainWeapon.offsetX, xx, true);
                            this.target.mainWeapon.offsetY = (short)Strings.approach(this.target.mainWeapon.offsetY, yy, true);
                            // After 15 frames the weapon snaps to the spot, so a slow approach
                            // cannot stall the move.
                            if (this.frames > 15) {
                                this.target.mainWeapon.offsetX = (short)xx;
                                this.target.mainWeapon.offsetY = (short)yy;
                            }
                            if (this.target.mainWeapon.offsetX != xx || this.target.mainWeapon.offsetY != yy) break;
                            this.target.mainWeapon.selectSequenceLooped(7, 1);
                            this.phase = 3;
                            break;
                        }
                        case 3: {
                            boolean ready = Action.isSpriteFinished(this.target.mainWeapon);
                            if (!ready) break;
                            // With no effect ids, the effect lands at once, so children are
                            // released here. Otherwise they wait for phase 4.
                            if (!this.hasPrimaryAttack() && !this.hasSecondaryAttack()) {
                                this.setState((byte)2);
                            }
                            // Each listed pet gets the primary and then the secondary effect.
                            // this.sprite records the first pet's effect, preferring the primary,
                            // and later phases watch it.
                            for (int i = 0; i < this.sequence.length; ++i) {
                                Hero pet = BattleScene.getPet(this.sequence[i]);
                                if (pet == null) continue;
                                if (this.hasPrimaryAttack()) {
                                    SpriteAnimation effect = null;
                                    // Effects are only loaded when effectsMode is 0. Otherwise
                                    // attachSprite receives null and does nothing.
                                    if (Game.effectsMode == 0) {
                                        effect = SpriteAnimation.createSpriteById(100 + this.primaryId, true);
                                    }
                                    Action.attachSprite(this.stage, effect, 1, pet);
                                    if (i == 0) {
                                        this.sprite = effect;
                                    }
                                }
                                if (!this.hasSecondaryAttack()) continue;
                                SpriteAnimation effect = null;
                                if (Game.effectsMode == 0) {
                                    effect = SpriteAnimation.createSpriteById(100 + this.secondaryId, true);
                                }
                                Action.attachSprite(this.stage, effect, 1, pet);
                                if (i != 0 || this.sprite != null) continue;
                                this.sprite = effect;
                            }
                            this.phase = 4;
                            break;
                        }
                        case 4: {
                            // Code 20 does not wait on the effect sprite. Any code waits while the
                            // weapon still has loops left.
                            boolean ready = Action.isSpriteFinished(this.sprite);
                            if (this.actionCode == 20) {
                                ready = true;
                            }
                            // Once the weapon's loops are used up, code 20 switches it to sequence
                            // 8 and every other code to sequence 4 with loop count -1. These calls
                            // repeat on each frame the effect is still running.
                            if (this.target.mainWeapon.frameSequence != null && this.target.mainWeapon.loopsLeft > 0) {
                                ready = false;
                            } else if (this.actionCode == 20) {
                                this.target.mainWeapon.selectSequenceLooped(8, 1);
                            } else {
                                this.target.mainWeapon.selectSequenceLooped(4, -1);
                            }
                            if (!ready) break;
                            this.frames = 0;
                            this.setState((byte)2);
                            this.phase = 5;
                            break;
                        }
                        case 5: {
                            // Only code 20 moved the weapon, so only code 20 needs to return it.
                            // The same 15-frame snap applies.
                            if (this.actionCode == 20) {
                                // glide back to the position the action started from
                                int homeX = this.posX;
                                int homeY = this.posY;
                                this.target.mainWeapon.offsetX = (short)Strings.approach(this.target.mainWeapon.offsetX, homeX, true);
                                this.target.mainWeapon.offsetY = (short)Strings.approach(this.target.mainWeapon.offsetY, homeY, true);
                                if (this.frames > 15) {
                                    this.target.mainWeapon.offsetX = (short)homeX;
                                    this.target.mainWeapon.offsetY = (short)homeY;
                                }
                                if (this.target.mainWeapon.offsetX != homeX || this.target.mainWeapon.offsetY != homeY) break;
                            }
                            this.target.mainWeapon.selectSequenceLooped(4, -1);
                            this.phase = 6;
                            this.frames = 0;
                            break;
                        }
                        case 6: {
                            this.target.mainWeapon.setAutoPlay(false);
                            // Ends six frames after entering this phase, or later if the watched
                            // effect sprite is still looping.
                            if (this.frames < 6 || this.sprite != null && this.sprite.isLooping()) break;
                            this.done = true;
                        }
                    }
                }
                return;
            }
            case 6: {
                switch (this.phase) {
                    case 0: {
                        // Shows the weapon and spawns animation 5 with layout 0 above it. The next
                        // four updates are a pause before the weapon starts moving.
                        this.targetToken.mainWeapon.setVisible(true);
                        Action.createAnimation(this.stage, 5, this.targetToken, (byte)0);
                        this.count = 0;
                        this.phase = 1;
                        break;
                    }
                    case 1: {
                        ++this.count;
                        if (this.count < 4) break;
                        this.targetToken.mainWeapon.selectSequenceLooped(8, 1);
                        this.phase = 2;
                        // The speed is seeded with 2. Since frames is incremented before use and
                        // then doubled, the step sizes run 3, 7, 15, 31 and so on, accelerating
                        // the weapon off screen.
                        this.frames = 2;
                        break;
                    }
                    case 2: {
                        if (this.moveLeft) {
                            this.targetToken.mainWeapon.offsetX -= this.frames;
                            if (this.targetToken.mainWeapon.offsetX <= -50) {
                                // The weapon is considered gone once it is 50 pixels past either
                                // screen edge.
                                this.phase = 6;
                            }
                        } else {
                            this.targetToken.mainWeapon.offsetX += this.frames;
                            if (this.targetToken.mainWeapon.offsetX >= GameRenderer.screenWidth + 50) {
                                this.phase = 6;
                            }
                        }
                        this.frames <<= 1;
                        break;
                    }
                    case 6: {
                        this.targetToken.mainWeapon.setVisible(false);
                        // Hides the weapon and puts it back at posX/posY on sequence 4, ready for
                        // its next appearance.
                        this.targetToken.mainWeapon.offsetX = (short)this.posX;
                        this.targetToken.mainWeapon.offsetY = (short)this.posY;
                        this.targetToken.mainWeapon.selectSequenceLooped(4, -1);
                        this.targetToken.mainWeapon.setAutoPlay(false);
                        this.done = true;
                    }
                }
                return;
            }
            case 7: {
                // Makes the source hero's weapon visible and ends in the same frame.
                this.sourceToken.mainWeapon.setVisible(true);
                this.done = true;
                return;
            }
            case 8: {
                --this.count;
                int dx = 0;
                int dy = 0;
                if (this.count > 0) {
                    // While the count is positive, x jitters by ±2 depending on the count's parity
                    // and y by a random -1 to 1. Starting from 6, that gives five shaken frames,
                    // then the exact position is restored and the action ends.
                    dx = (this.count & 1) == 0 ? -2 : 2;
                    dy = Strings.randomInRange(-1, 1);
                }
                this.followToken.mainWeapon.offsetX = (short)(this.posX + dx);
                this.followToken.mainWeapon.offsetY = (short)(this.posY + dy);
                if (this.count > 0) return;
                this.done = true;
                return;
            }
            case 9: {
                // A loop count of 0 or less means there is no sequence to play, so the action ends
                // on its first update.
                if (this.spriteCount > 0) {
                    switch (this.phase) {
                        case 0: {
                            // Plays sequence spriteIndex for spriteCount loops and shifts the
                            // sprite by offsetX from its starting point.
                            this.sprite.selectSequenceLooped(this.spriteIndex, this.spriteCount);
                            this.lastFrames = this.sprite.frameSequence;
                            this.sprite.setOffset(this.posX + this.offsetX, this.posY);
                            this.phase = 1;
                            return;
                        }
                        case 1: {
                            // the sequence was replaced or has run out: finish the move
                            if (this.sprite.frameSequence != this.lastFrames) {
                                this.placeSprite();
                                this.phase = 6;
                                return;
                            }
                            if (this.sprite.frameSequence == null) {
                                this.placeSprite();
                                this.phase = 6;
                                return;
                            }
                            if (this.sprite.loopsLeft > 0) return;
                            // When the loops run out, the sprite moves to its after-state unless
                            // that is the -99 keep-current value.
                            if (this.spriteState != -99) {
                                this.sprite.selectSequenceLooped(this.spriteState, -1);
                            }
                            this.placeSprite();
                            this.phase = 6;
                            return;
                        }
                        case 6: {
                            // Returns the source weapon to the position recorded when the move was
                            // created, then falls through to finish.
                            if (this.sourceToken != null) {
                                this.sourceToken.mainWeapon.setOffset(this.posX, this.posY);
                            }
                            break;
                        }
                        default:
                            return;
                    }
                }
                this.done = true;
                return;
            }
            case 10: {
                this.buildMessage();
                this.done = true;
                return;
            }
            default:
        }
    }

    /**
     * Puts a popup on the stage: the speaker name, coloured and followed by ": ", then the message
     * text, stamped with the current time. A null or empty message shows nothing.
     */
    private final void buildMessage() {
        if (this.message == null) return;
        if ("".equals(this.message)) return;
        this.stage.popup = TextUtil.parse(String.valueOf(TextUtil.colorize(new StringBuffer().append(this.name).append(": ").toString(), 7529724)) + this.message);
        this.stage.popupStart = Clock.now();
    }

    /**
     * Acts only when there is a source hero, its weapon is visible and autoRelease is set. The
     * weapon is then hidden even if no backdrop copy can be placed.
     */
    private void placeSprite() {
        if (this.sourceToken == null) {
            return;
        }
        if (!this.sourceToken.mainWeapon.isVisible()) {
            return;
        }
        if (!this.autoRelease) {
            return;
        }
        this.sourceToken.mainWeapon.setVisible(false);
        if (this.stage == null) {
            return;
        }
        SpriteAnimation copy = SpriteAnimation.copySprite(this.stage.backdrop);
        if (copy == null) {
            return;
        }
        // The copy plays sequence 1 once, flipped, at the weapon's position, as one of the hero's
        // effects.
        copy.selectSequenceLooped(1, 1);
        copy.setFlipped(true);
        copy.setOffset(this.sourceToken.mainWeapon.offsetX, this.sourceToken.mainWeapon.offsetY);
        if (this.sourceToken.effectList == null) {
            this.sourceToken.effectList = new Vector();
        }
        this.sourceToken.effectList.addElement(copy);
    }

    /**
     * Returns null when the hero or its weapon sprite is missing, and nothing is queued. posX/posY
     * capture the sprite's current offset as the home position that phase 6 restores.
     */
    public static Action createMoveTo(BattleScene stage, Hero token, int index, int state, int loopCount, int offsetX, boolean autoRelease) {
        if (token == null) {
            return null;
        }
        SpriteAnimation sprite = token.mainWeapon;
        Action result;
        if (sprite == null) {
            result = null;
        } else {
            Action action = new Action((byte)9);
            action.stage = stage;
            action.sprite = sprite;
            action.spriteIndex = (byte)index;
            action.spriteState = (byte)state;
            action.spriteCount = (byte)loopCount;
            action.offsetX = offsetX;
            action.autoRelease = autoRelease;
            action.posX = sprite.offsetX;
            action.posY = sprite.offsetY;
            stage.effects.addElement(action);
            result = action;
        }
        if (result != null) {
            result.sourceToken = token;
        }
        return result;
    }

    /**
     * Queues a popup with the pet's title as the speaker. Returns null without queuing when no pet
     * is in that slot.
     */
    public static Action createAction(BattleScene stage, int petIndex, String desc) {
        Action action = new Action((byte)10);
        action.stage = stage;
        Unit unit = BattleScene.getPet(petIndex);
        if (unit == null) {
            return null;
        }
        action.name = unit.title;
        action.message = desc;
        stage.effects.addElement(action);
        return action;
    }

    public static Action createMove(BattleScene stage, Hero token, int index, int state, int loopCount, boolean autoRelease) {
        return Action.createMoveTo(stage, token, index, state, loopCount, 0, autoRelease);
    }

    /**
     * Starts a shake around the weapon's current offset, with count 6. The token and its weapon
     * must be non-null, since both are read without a check.
     */
    public static Action createFollow(BattleScene stage, Hero token, int index) {
        Action action = new Action((byte)8);
        action.stage = stage;
        action.followToken = token;
        action.posX = token.mainWeapon.offsetX;
        action.posY = token.mainWeapon.offsetY;
        action.count = 6;
        stage.effects.addElement(action);
        return action;
    }

    /**
     * Gives the effect the hero's weapon position and adds it to the hero's effect list, creating
     * the list if needed. It returns quietly if any of stage, hero, weapon or sprite is null.
     */
    private static void attachSprite(BattleScene stage, SpriteAnimation sprite, int index, Hero token) {
        if (stage == null) {
            return;
        }
        if (token == null) {
            return;
        }
        if (token.mainWeapon == null) {
            return;
        }
        if (sprite == null) {
            return;
        }
        if (token.effectList == null) {
            token.effectList = new Vector();
        }
        sprite.setLooping(true);
        sprite.setFlipped(true);
        // The index argument is passed on as the loop count. Every caller in this class passes 1.
        sprite.setLoopCount(index);
        sprite.setOffset(token.mainWeapon.offsetX, token.mainWeapon.offsetY);
        // Effects on heroes outside the front tier, as judged by isFront on tier2, are
        // highlighted.
        if (!BattleScene.isFront(token.tier2)) {
            sprite.setHighlighted(true);
        }
        token.effectList.addElement(sprite);
    }

    public static void attachSpriteById(BattleScene stage, int index, int state, Hero token) {
        if (stage == null) {
            return;
        }
        // An id of -1 means no effect. Other ids get the same +100 offset used when attack effects
        // are created.
        if (index == -1) {
            return;
        }
        index += 100;
        // reuse a copy of an effect with the same id that is already loaded
        SpriteAnimation result = null;
        search:
        for (int petIndex = 0; petIndex < 20; ++petIndex) {
            Hero pet = BattleScene.getPet(petIndex);
            if (pet == null || pet.effectList == null) continue;
            int len = pet.effectList.size();
            for (int i = 0; i < len; ++i) {
                SpriteAnimation effect = (SpriteAnimation)pet.effectList.elementAt(i);
                if (effect == null || effect.spriteId != index) continue;
                result = SpriteAnimation.copySprite(effect);
                break search;
            }
        }
        SpriteAnimation sprite = result;
        if (result == null) {
            System.gc();
            sprite = SpriteAnimation.createSpriteById(index, true);
        }
        Action.attachSprite(stage, sprite, 1, token);
    }

    /**
     * Only kinds 1, 2 and 3 draw anything. Inactive actions draw nothing.
     */
    public final void draw(Graphics g, int camX, int camY) {
        if (!this.active) {
            return;
        }
        switch (this.kind) {
            case 1: {
                int offx = 0;
                int offy = 0;
                if (this.label != null) {
                    int x = this.posX + offx;
                    int y = this.posY + this.motion[2] + offy;
                    // A negative style draws the label as plain font text in a filled box one
                    // pixel wider on each side, centred on x and sitting above y. Other styles use
                    // glyph strings, with an optional icon centred half a line up.
                    if (this.labelStyle < 0) {
                        int w = Strings.font.stringWidth(this.label);
                        int bx = x - (w >> 1) - 1;
                        int by = y - Strings.fontHeight;
                        g.setColor(3758425);
                        g.fillRect(bx, by, w + 2, Strings.fontHeight);
                        g.setColor(16776960);
                        g.drawString(this.label, bx + 1, by, 0);
                        break;
                    }
                    if (this.icon != null) {
                        g.drawImage(this.icon, x, y - Strings.fontHeight / 2, 3);
                    }
                    GameRenderer.drawGlyphString(g, this.label, x, y, this.labelStyle, 33);
                }
                return;
            }
            case 2: {
                // The bar is a 30×7 frame, a 28×5 inner panel and a 26-pixel track, centred on
                // posX.
                int x = this.posX - 15;
                int y = this.posY - 3;
                g.setColor(15917285);
                g.fillRect(x, y, 30, 7);
                ++x;
                ++y;
                g.setColor(4063534);
                g.fillRect(x, y, 28, 5);
                ++x;
                ++y;
                // A maximum of 0 would divide by zero, so only the empty frame is drawn.
                if (this.barValues[2] == 0) return;
                // Widths scale to 26 pixels, and any positive value shows at least 1 pixel. For
                // example, 3 of 100 gives 78/100 = 0, which is raised to 1.
                int currentW = 26 * this.barValues[0] / this.barValues[2];
                if (this.barValues[0] > 0 && currentW == 0) {
                    currentW = 1;
                }
                int targetW = 26 * this.barValues[1] / this.barValues[2];
                if (this.barValues[1] > 0 && targetW == 0) {
                    targetW = 1;
                }
                g.setColor(9519695);
                g.fillRect(x, y, 26, 3);
                // Style 0 paints the target width first and the current value over it. Other
                // styles paint current first with the target on top.
                if (this.barStyle == 0) {
                    g.setColor(2723466);
                    g.fillRect(x, y, targetW, 3);
                    g.setColor(16765737);
                    g.fillRect(x, y, currentW, 3);
                    return;
                }
                g.setColor(16733184);
                g.fillRect(x, y, currentW, 3);
                g.setColor(16765737);
                g.fillRect(x, y, targetW, 3);
                return;
            }
            case 3: {
                if (this.image == null) return;
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                int x0 = this.posX;
                int y0 = this.posY;
                int len = 0;
                // Layout 0 anchors the image bottom-centre on the position and slices it by rows.
                // Layout 1 does the same by columns.
                if (this.layout == 0) {
                    len = this.image.getHeight();
                    y0 -= len;
                    x0 -= this.image.getWidth() / 2;
                } else if (this.layout == 1) {
                    len = this.image.getWidth();
                    x0 -= len / 2;
                    y0 -= this.image.getHeight();
                }
                int yy = 0;
                // Each pass clips to a single row or column and redraws the whole image. Even
                // slices shift one way and odd slices the other, producing the shimmer.
                for (int i = 0; i < len; ++i) {
                    int dx = x0;
                    int dy = y0;
                    if (this.layout == 0) {
                        g.setClip(cx, dy + yy, cw, 1);
                    } else {
                        g.setClip(dx + yy, cy, 1, ch);
                    }
                    if ((i & 1) == 0) {
                        if (this.layout == 0) {
                            dx -= this.frameOffset;
                        } else {
                            dy -= this.frameOffset;
                        }
                    } else if (this.layout == 0) {
                        dx += this.frameOffset;
                    } else {
                        dy += this.frameOffset;
                    }
                    g.drawImage(this.image, dx, dy, 20);
                    ++yy;
                }
                // Restores the caller's clip, which the per-slice clipping overwrote.
                g.setClip(cx, cy, cw, ch);
                return;
            }
        }
    }

    /**
     * A missing sprite or frame sequence counts as finished. Otherwise the sprite is finished when
     * its loops are used up or, if frameSequence[1] is non-negative, when (frameCursor-2)/2 equals
     * it: frameSequence[1] = 3 with frameCursor = 8 gives 3, so it is finished.
     */
    public static boolean isSpriteFinished(SpriteAnimation entity) {
        if (entity == null) {
            return true;
        }
        if (entity.frameSequence == null) {
            return true;
        }
        if (entity.frameSequence[1] >= 0) {
            if ((entity.frameCursor - 2) / 2 == entity.frameSequence[1]) {
                return true;
            }
            if (entity.loopsLeft <= 0) {
                return true;
            }
            return false;
        }
        if (entity.loopsLeft <= 0) {
            return true;
        }
        return false;
    }

    private boolean hasPrimaryAttack() {
        if (this.primaryId > 0) {
            return true;
        }
        return false;
    }

    private boolean hasSecondaryAttack() {
        if (this.secondaryId > 0) {
            return true;
        }
        return false;
    }

    private void setState(byte state) {
        this.state = state;
        if (this.state != 2) {
            return;
        }
        if (this.chained == null) {
            return;
        }
        int len = this.chained.size();
        for (int i = 0; i < len; ++i) {
            Action child = (Action)this.chained.elementAt(i);
            child.active = true;
        }
    }

    /**
     * The child stops updating and drawing until this action reaches state 2. A null child is
     * ignored.
     */
    public final void addChild(Action child) {
        if (child == null) {
            return;
        }
        if (this.chained == null) {
            this.chained = new Vector();
        }
        child.active = false;
        this.chained.addElement(child);
    }

    /**
     * The bar sits on the hero's weapon, or at 0,0 without one. barValues[3] holds targetValue
     * minus oldValue, and that change is applied to the hero's health on the first update, clamped
     * to 0..stat 2.
     */
    public static Action createProgressBar(BattleScene stage, Hero token, int oldValue, int targetValue, int maxValue, byte barStyle) {
        short x = 0;
        short y = 0;
        if (token != null && token.mainWeapon != null) {
            x = token.mainWeapon.offsetX;
            y = token.mainWeapon.offsetY;
        }
        Action action = new Action((byte)2);
        action.stage = stage;
        action.posX = x;
        action.posY = y;
        action.barStyle = barStyle;
        action.barValues = new int[4];
        action.barValues[0] = oldValue;
        action.barValues[1] = targetValue;
        action.barValues[2] = maxValue;
        action.barValues[3] = targetValue - oldValue;
        action.healTarget = token;
        stage.effects.addElement(action);
        return action;
    }

    /**
     * Places the flash 34 pixels above the hero's weapon, using menu icon index as its image when
     * that icon exists. Without the icon, nothing is drawn, but the shift schedule still runs to
     * completion.
     */
    public static Action createAnimation(BattleScene stage, int index, Hero token, byte layout) {
        short x = 0;
        int y = 0;
        if (token != null && token.mainWeapon != null) {
            x = token.mainWeapon.offsetX;
            y = token.mainWeapon.offsetY - 40 + 6;
        }
        Image menuIcon = null;
        if (GameRenderer.menuIcons != null && index >= 0 && index < GameRenderer.menuIcons.length) {
            menuIcon = GameRenderer.menuIcons[index];
        }
        Action action = new Action((byte)3);
        action.stage = stage;
        action.posX = x;
        action.posY = y;
        action.layout = layout;
        if (menuIcon == null) {
            action.imageSpan = index;
        } else if (layout == 0) {
            // For example, a 48-pixel-wide icon in layout 0 gives a span of 16 pixels.
            action.imageSpan = menuIcon.getWidth() / 3;
        } else {
            action.imageSpan = menuIcon.getHeight() / 2;
        }
        action.image = menuIcon;
        action.frameOffset = 0;
        stage.effects.addElement(action);
        return action;
    }
}
