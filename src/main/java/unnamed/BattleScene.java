/*
 * Runs the battle screen. The constructor computes 20 slot positions, installs the given pets into
 * the shared Game.enemies array at their tier2 slot and builds a sprite for each. playTurn is
 * meant to be called once per frame: it advances sprites and running Actions, and when nothing ran
 * it takes the next group of Effect entries from the queue given to setActionQueue, turning them
 * into Actions and log lines through applyAction and applyEffect. paint then draws the map, pets,
 * Actions, HP bars, cursor, countdown and overlays from the same shared state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle-screen renderer. Holds visible pets/effects and draws the turn sequence.
 */
public final class BattleScene {
  /**
   * Slot indexes at which paint draws highlightSprite, but only while inBattle and idle.
   */
  private byte[] highlightSlots;
  /**
   * Sprite 1, loaded in the constructor; the cursor, alternate cursor, highlight and every pet's
   * offHandItem are copies of it with different sequences.
   */
  public SpriteAnimation backdrop;
  /**
   * Actions stepped once per playTurn and removed when done; paint draws them in insertion order.
   */
  public Vector effects = new Vector();
  /**
   * Actions stepped with extra settle frames per playTurn; paint draws them back to front.
   */
  public Vector queuedEffects = new Vector();
  /**
   * Set by the constructor when the slot paired with the local player holds a summoned pet; passed
   * to drawPlayerStatus.
   */
  public boolean hasNeighbor = false;
  public boolean inBattle;
  public boolean showHpBars = false;
  /**
   * Set at the start of each playTurn and cleared when any queuedEffects Action runs; together
   * with idle it gates the countdown.
   */
  boolean animating;
  private boolean flipCursor = true;
  /**
   * True after a playTurn in which no effect sprite or Action ran; the next action group is only
   * dequeued in that case, and the cursor and highlights are only drawn then.
   */
  private boolean idle = true;
  private boolean showCount = true;
  private boolean showStatus = false;
  private boolean showFrame;
  private int screenWidth;
  private int screenHeight;
  /**
   * Slot under the cursor; setSelectedSlot leaves it unchanged while Clock.isBlocked.
   */
  private int selectedSlot;
  /**
   * Top banner text, shown for 2000 ms from bannerStart and then cleared by paint.
   */
  private String banner;
  private long bannerStart;
  /**
   * Vector of groups, each a Vector of Effect entries, consumed from the front by playTurn.
   */
  private Vector actionQueue = new Vector();
  /**
   * Per-slot HP working copy, filled from flagsExtra each time a group is dequeued; applyEffect
   * carries HP changes through the group in it. It stays null until the first group is dequeued.
   */
  private int[] currentHp = null;
  /**
   * Map drawn underneath the battle, taken from the previous screen.
   */
  private TileMap panel;
  /**
   * Bottom message drawn for 2000 ms after popupStart; paint clears it after that.
   */
  TextUtil popup = null;
  long popupStart;
  /**
   * Running number for prefixed log lines; it is never reset during this scene.
   */
  private int logCounter = 0;
  private SpriteAnimation cursorSprite;
  private SpriteAnimation cursorAltSprite;
  private SpriteAnimation highlightSprite;
  /**
   * Index [slot][0] holds x and [slot][1] holds y, filled once by layoutSlots.
   */
  private short[][] slotPositions = new short[20][2];

  /**
   * Reads the shared Game.enemies array. It gives null for slots outside 0-19 and when the array
   * is absent.
   */
  public static Hero getPet(int slot) {
    if (slot >= 0 && slot < 20) {
      if (Game.enemies == null) {
        return null;
      }
      return Game.enemies[slot];
    }
    return null;
  }

  public BattleScene(Hero[] pets, TileMap prevPanel) {
    // Uses the renderer's current screen size.
    this(pets, prevPanel, false);
  }

  public BattleScene(Hero[] pets, TileMap prevPanel, boolean addScene) {
    this(GameRenderer.screenWidth, GameRenderer.screenHeight, pets, prevPanel);
  }

  private BattleScene(int screenWidth, int screenHeight, Hero[] pets, TileMap prevPanel) {
    // Replaces the message list and the shared pet array, so pets of any earlier scene are no
    // longer reachable through getPet.
    Clock.messages = new Vector();
    Game.enemies = new Hero[20];
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    int arenaWidth = this.screenWidth;
    // Leaves 40 px at the top (the arena origin passed to layoutSlots) and 20 px at the bottom.
    int arenaHeight = this.screenHeight - 40 - 20;
    int arenaGap = 0;
    // Taller screens get the extra height in steps of 5, part of which staggers the pet rows.
    if (arenaHeight > 200) {
      // For example, a 266 px screen gives arenaHeight 206, steps 1, arenaHeight 205 and a gap of
      // 5. A 320 px screen gives 260 and a gap of 60, which is capped at 12.
      int steps = (arenaHeight - 200) / 5;
      if (steps < 0) {
        steps = 0;
      }
      arenaHeight = 200 + steps * 5;
      arenaGap = arenaHeight - 200;
      if (arenaGap >= 12) {
        arenaGap = 12;
      }
    }
    layoutSlots(0, 40, arenaWidth, arenaHeight, arenaGap);
    backdrop = SpriteAnimation.createSpriteById(1, true);
    // The cursor, alternate cursor and highlight sprites share the backdrop data and play
    // sequences 0, 3 and 4.
    cursorSprite = SpriteAnimation.copySprite(backdrop);
    cursorSprite.selectSequenceById(0);
    cursorAltSprite = SpriteAnimation.copySprite(backdrop);
    cursorAltSprite.selectSequenceById(3);
    highlightSprite = SpriteAnimation.copySprite(backdrop);
    highlightSprite.selectSequenceById(4);
    inBattle = false;
    showFrame = true;
    panel = prevPanel;
    if (pets == null) {
      return;
    }
    // Each pet goes to the slot stored in its tier2, and pets outside 0-19 are skipped. Two pets
    // with the same slot leave only the later one in Game.enemies.
    for (int i = 0; i < pets.length; i++) {
      if (pets[i] != null) {
        Hero pet = pets[i];
        byte slot = pets[i].tier2;
        if (pet != null && slot >= 0 && slot < 20) {
          Game.enemies[slot] = pet;
          // getStat(2) serves as maximum HP throughout this class. Health at or above it is
          // clamped, and only then is the displayed HP in flagsExtra set here.
          int maxHp = pet.getStat((byte) 2);
          if (pet.currentHealth >= maxHp) {
            pet.currentHealth = maxHp;
            pet.flagsExtra = pet.currentHealth;
          }
          // playTurn, resetTurn and drawPet read effectList without a null check, so each
          // installed pet needs a fresh one.
          pet.effectList = new Vector();
          pet.tier2 = slot;
          System.gc();
          // Temporary pets build their sprite from the model tables keyed by bitsA. The builder is
          // chosen by region type 1, 2 or 3; if no sprite results, a default sprite from
          // createSpriteWithFlag is used.
          if (pet.isTemporary()) {
            Short key = new Short((short) pet.bitsA);
            byte[] spriteData = (byte[]) Game.itemModels.get(key);
            byte[][] frameData = (byte[][]) Game.itemModelParts.get(key);
            byte[][] partData = (byte[][]) Game.handlerTable.get(key);
            int spriteClass;
            if ((spriteClass = Game.getRegionType(pet.typeId)) == 1) {
              pet.mainWeapon = SpriteAnimation
                  .createSpriteFromData(pet.bitsA, spriteData, partData, frameData, true);
            } else if (spriteClass == 2) {
              pet.mainWeapon = pet.createSprite(true);
            } else if (spriteClass == 3) {
              pet.mainWeapon = pet.buildSpriteFromPos(true);
            }
            if (pet.mainWeapon == null) {
              pet.mainWeapon = SpriteAnimation.createSpriteWithFlag(0, 1, 0, 0, 250, 0, 750, 0, 0,
                  0, 0, 0, 0, 0, 0, 0, true);
            }
            if (pet.mainWeapon != null) {
              // A weaponType of 1 marks the sprite selected; applyAction later copies that into
              // the Action's strongHit.
              if (pet.weaponType == 1) {
                pet.mainWeapon.setSelected(true);
              } else {
                pet.mainWeapon.setSelected(false);
              }
            }
          } else if (pet.kind == 4) {
            pet.mainWeapon = pet.buildSpriteFromPos(true);
          } else {
            pet.mainWeapon = pet.createSprite(true);
          }
          // A looping marker (sequence 2) at the same spot; drawPet shows it only when the main
          // sprite is hidden and the pet is dead.
          pet.offHandItem = SpriteAnimation.copySprite(backdrop);
          pet.offHandItem.selectSequenceLooped(2, -1);
          // Front slots (0-9) get both sprites highlighted.
          if (isFront(slot)) {
            if (pet.mainWeapon != null) {
              pet.mainWeapon.setHighlighted(true);
            }
            pet.offHandItem.setHighlighted(true);
          }
          if (pet.mainWeapon != null) {
            pet.mainWeapon.setOffset(getSlotPosition(slot, 0), getSlotPosition(slot, 1));
            // In a replay, pets that are already dead start hidden.
            if (Game.isReplay() && pet.isDead2()) {
              pet.mainWeapon.setVisible(false);
            }
          }
          pet.offHandItem.setOffset(getSlotPosition(slot, 0), getSlotPosition(slot, 1));
        }
      }
    }
    // Outside a replay, checks the slot paired with the local player: the next slot from the front
    // side, the previous one otherwise. For example, 4 pairs with 5 and 13 pairs with 12.
    if (!Game.isReplay()) {
      hasNeighbor = false;
      int neighborSlot;
      if (isFront(Game.localPlayer.tier2)) {
        neighborSlot = Game.localPlayer.tier2 + 1;
      } else {
        neighborSlot = Game.localPlayer.tier2 - 1;
      }
      Hero neighbor;
      if (neighborSlot >= 0 && neighborSlot < pets.length && (neighbor = pets[neighborSlot]) != null
          && neighbor.isSummoned()) {
        hasNeighbor = true;
      }
      // With a partner but no summoned neighbor, warns about the first failing condition: zero
      // health, then zero energy, then weightValue above computeCooldown. The early returns mean
      // at most one message is shown.
      if (Game.localPlayer.hasPartner() && !hasNeighbor && !Game.isScripted) {
        Hero partner;
        if ((partner = (Hero) Game.localPlayer.partner).currentHealth <= 0) {
          String detail = Strings.get(280) + "\u4e3a" + 0;
          MessageOverlay.showText(Strings.get(782) + TextUtil.colorize(detail, 16711680)
              + Strings.get(1220) + "\u8bf7\u6218\u6597\u5916\u4f7f\u7528"
              + TextUtil.colorize("\u5ba0\u7269\u6062\u590d\u836f\u6c34", 3407616));
          return;
        }
        if (partner.energy <= 0) {
          String detail = Strings.get(789) + "\u4e3a" + 0;
          MessageOverlay.showText(Strings.get(782) + TextUtil.colorize(detail, 16711680)
              + Strings.get(1220) + "\u8bf7\u6218\u6597\u5916\u4f7f\u7528"
              + TextUtil.colorize("\u5ba0\u7269\u9972\u6599", 3407616));
          return;
        }
        if (partner.weightValue > Hero.computeCooldown(partner.elementType)) {
          MessageOverlay.showText(Strings.get(782)
              + TextUtil.colorize(Strings.get(1221), 16711680)
              + Strings.get(1220) + "\u8bf7\u6218\u6597\u5916\u4f7f\u7528"
              + TextUtil.colorize("\u5ba0\u7269\u8fd4\u8001\u8fd8\u7ae5\u836f", 3407616));
        }
      }
    }
  }

  /**
   * Drops the sprite and effect references of all pet slots.
   */
  public final void clearPets() {
    if (Game.enemies == null) {
      return;
    }
    // The pets stay in Game.enemies. playTurn, paint and drawPet check mainWeapon first, so they
    // skip these pets afterwards.
    for (int i = 0; i < 20; i++) {
      Hero pet;
      if ((pet = getPet(i)) != null) {
        pet.mainWeapon = null;
        pet.offHandItem = null;
        pet.effectList = null;
      }
    }
    System.gc();
  }

  public final void setShowCount(boolean show) {
    showCount = show;
  }

  public final void setShowStatus(boolean show) {
    showStatus = show;
  }

  public final void setSelectedSlot(int slot) {
    // Cursor moves requested while the clock is blocked are ignored.
    if (Clock.isBlocked()) {
      return;
    }
    selectedSlot = slot;
  }

  public final void setHighlightSlots(byte[] slots) {
    highlightSlots = slots;
  }

  public final void setFlipCursor(boolean flip) {
    flipCursor = flip;
  }

  public final boolean isIdle() {
    return idle;
  }

  public final void resetTurn() {
    for (int i = 0; i < 20; i++) {
      Hero pet;
      if ((pet = getPet(i)) != null) {
        // Brings the displayed HP in line with the real health and puts each sprite back at its
        // slot, looping sequence 4, with auto-play off.
        pet.flagsExtra = pet.currentHealth;
        if (pet.mainWeapon != null) {
          pet.mainWeapon.setAutoPlay(false);
          pet.mainWeapon.selectSequenceLooped(4, -1);
          pet.mainWeapon.setOffset(getSlotPosition(pet.tier2, 0),
              getSlotPosition(pet.tier2, 1));
          // After these two checks, a sprite is visible exactly when the pet has health left and
          // flag 1 is not set.
          if (pet.hasFlag2(1) || pet.currentHealth <= 0) {
            pet.mainWeapon.setVisible(false);
          }
          if (pet.currentHealth > 0 && !pet.mainWeapon.isVisible() && !pet.hasFlag2(1)) {
            pet.mainWeapon.setVisible(true);
          }
        }
        // Clears every effect sprite and both Action lists. Because the Vector given to
        // setActionQueue is kept by reference, that caller's Vector is emptied too.
        pet.effectList.removeAllElements();
      }
    }
    effects.removeAllElements();
    actionQueue.removeAllElements();
    queuedEffects.removeAllElements();
    System.gc();
    idle = true;
  }

  /**
   * Advances all running animations and, once everything is idle, starts the next queued group
   * of actions.
   */
  public final void playTurn() {
    // Everything is reset on each call, so the action queue is emptied before the dequeue check
    // and nothing queued is played while fastForward is set.
    if (Strings.fastForward) {
      resetTurn();
    }
    idle = true;
    animating = true;
    for (int i = 0; i < 20; i++) {
      Hero pet;
      if ((pet = Game.enemies[i]) != null && pet.mainWeapon != null) {
        pet.mainWeapon.advanceFrame();
        // Clock.settleFrames extra steps per call, stopping early once the sprite reports
        // finished.
        for (int k = 0; k < Clock.settleFrames; k++) {
          if (!Action.isSpriteFinished(pet.mainWeapon)) {
            pet.mainWeapon.advanceFrame();
          }
        }
        // Iterates backwards so that removing an element does not skip the next one. Any effect
        // sprite, looping or not, keeps the scene from being idle this call.
        for (int j = pet.effectList.size() - 1; j >= 0; j--) {
          idle = false;
          SpriteAnimation effectSprite;
          (effectSprite = (SpriteAnimation) pet.effectList.elementAt(j)).advanceFrame();
          for (int m = 0; m < Clock.settleFrames; m++) {
            if (!Action.isSpriteFinished(effectSprite)) {
              effectSprite.advanceFrame();
            }
          }
          // An effect sprite is dropped once isLooping reports false after being advanced.
          if (!effectSprite.isLooping()) {
            pet.effectList.removeElement(effectSprite);
          }
        }
      }
    }
    // Stepping these Actions also clears animating, which hides the countdown while they run.
    for (int j = queuedEffects.size() - 1; j >= 0; j--) {
      Action action;
      if ((action = (Action) queuedEffects.elementAt(j)) != null) {
        idle = false;
        animating = false;
        action.update();
        for (int k = 0; k < Clock.settleFrames; k++) {
          if (!action.isDone()) {
            action.update();
          }
        }
        if (action.isDone()) {
          queuedEffects.removeElement(action);
        }
      }
    }
    // Only one update per call here, unlike queuedEffects, which also get the settle frames.
    for (int i = effects.size() - 1; i >= 0; i--) {
      Action action;
      if ((action = (Action) effects.elementAt(i)) != null) {
        idle = false;
        action.update();
        if (action.isDone()) {
          effects.removeElement(action);
        }
      }
    }
    // A new group starts only when nothing ran during this call. HP is snapshotted first so that
    // applyEffect can carry changes across the group's entries.
    if (actionQueue != null && actionQueue.size() != 0 && idle) {
      currentHp = new int[Game.enemies.length];
      for (int i = 0; i < currentHp.length; i++) {
        Hero pet;
        if ((pet = getPet(i)) != null) {
          currentHp[i] = pet.flagsExtra;
        }
      }
      Vector group = (Vector) actionQueue.elementAt(0);
      actionQueue.removeElementAt(0);
      int pending = 0;
      Effect head = null;
      Vector followups = null;
      int delay = 0;
      int size = group.size();
      // Counts entries per slot in this group; applyEffect uses the count to make stacked damage
      // numbers rise faster.
      byte[] roundCounts = new byte[20];
      // In scripted mode, stepCounts[queueIndex] is the number of groups per turn. For example,
      // with stepCounts[0] = 3, the fourth dequeue sees queueStep 3, resets it and moves to the
      // next turn. Past the end of stepCounts the group is dropped unplayed and idle stays true.
      if (Game.isScripted) {
        if (Game.queueIndex >= Game.stepCounts.length) {
          return;
        }
        if (Game.queueStep == Game.stepCounts[Game.queueIndex]) {
          Game.queueStep = 0;
          Game.queueIndex++;
          Clock.battle.turnCount++;
        }
      }
      // Code 70 opens an action whose count follow-up entries (code 71) come after it.
      for (int j = 0; j < size; j++) {
        Effect entry;
        if ((entry = (Effect) group.elementAt(j)) != null) {
          if (entry.code == 70) {
            head = entry;
            pending = entry.count;
            followups = new Vector();
            // A group made only of a head entry plays it with no follow-ups.
            if (size == 1) {
              applyAction(head, new Vector(), delay);
            }
          } else if (entry.code == 71) {
            // A code-71 entry with no open head is applied on its own, without a parent Action.
            if (pending <= 0) {
              applyEffect(null, entry, roundCounts);
            } else {
              pending--;
              followups.addElement(entry);
              if (pending == 0) {
                applyAction(head, followups, delay);
                // Each completed action starts 11 later than the previous one in the group: 0, 11,
                // 22 and so on.
                delay += 11;
              }
            }
          }
        }
      }
      if (Game.isScripted) {
        Game.queueStep++;
      }
      // Keeps the cursor hidden until the next playTurn finds everything idle again.
      idle = false;
    }
  }

  public final void setBanner(String text) {
    banner = text;
    // paint hides the banner 2000 ms after this time.
    bannerStart = Clock.now();
  }

  /**
   * Stores the decoded per-turn action groups for playback.
   */
  public final void setActionQueue(Vector queue) {
    // A null queue keeps the current one.
    if (queue == null) {
      return;
    }
    actionQueue = queue;
  }

  /**
   * Applies one decoded action to this battle scene.
   */
  private final void applyAction(Effect effect, Vector followups, int delay) {
    // Types 1, 3 and 4 build a hit Action; types 2, 5, 6 and 7 are single reactions; other types
    // do nothing.
    if (effect == null) {
      return;
    }
    switch (effect.type) {
      case 1:
      case 3:
      case 4: {
        byte target = effect.target;
        byte source = effect.sourceSlot;
        short amount = effect.amount;
        short primaryId = effect.primaryId;
        short secondaryId = effect.secondaryId;
        // Battle.targetsOf supplies the hit sequence. With no target pet or an empty sequence, no
        // Action is created and nothing is logged.
        byte[] sequence = Battle.targetsOf(source);
        Action action;
        (action = new Action((byte) 5)).stage = this;
        action.target = getPet((int) target);
        Action created;
        if (action.target == null) {
          created = null;
        } else if (sequence == null) {
          created = null;
        } else if (sequence.length <= 0) {
          created = null;
        } else {
          action.sequence = sequence;
          action.actionCode = amount;
          // Only the low byte of each id is kept; for example, 0x0123 becomes 0x23.
          action.primaryId = (short) (primaryId & 0xff);
          action.secondaryId = (short) (secondaryId & 0xff);
          action.posX = getSlotPosition(target, 0);
          action.posY = getSlotPosition(target, 1);
          if (action.target.mainWeapon != null) {
            action.target.mainWeapon.setOffset(action.posX, action.posY);
            action.strongHit = action.target.mainWeapon.isSelected();
          }
          queuedEffects.addElement(action);
          created = action;
        }
        Hero targetPet;
        if (created != null && (targetPet = getPet((int) target)) != null) {
          String actorName;
          if (effect.text != null) {
            if (!Game.isScripted) {
              created.name = targetPet.title;
              created.message = effect.text;
            }
            actorName = effect.text;
          } else {
            actorName = Strings.get(478) + Strings.get(9);
          }
          StringBuffer buffer = new StringBuffer().append(actorName).append(" \u5bf9 ");
          int relation = 0;
          int relatedSlot = -1;
          byte side = Battle.sideOf(getPet((int) target));
          String sourceName;
          // A source of 0-19 is a pet slot. Sources 20-39, 40-59 and 60-79 are another pet's slot
          // plus 20, 40 or 60, with relations 2, 3 and 4; for example, 45 names slot 5 with
          // relation 3. Sources 120-122 name no pet, and the relation of 121 and 122 depends on
          // the target's side.
          if (source >= 0 && source <= 19) {
            Hero sourcePet;
            sourceName = (sourcePet = getPet((int) source)) != null ? describePet(sourcePet) : "";
          } else {
            if (source >= 20 && source <= 39) {
              relation = 2;
              relatedSlot = source - 20;
            } else if (source >= 40 && source <= 59) {
              relation = 3;
              relatedSlot = source - 40;
            } else if (source >= 60 && source <= 79) {
              relation = 4;
              relatedSlot = source - 60;
            } else if (source == 120) {
              relation = 5;
            } else if (source == 121) {
              if (side == 1) {
                relation = 15;
                System.out.println("\u654c\u65b9\u5168\u90e8");
              } else {
                relation = 25;
              }
            } else if (source == 122) {
              if (side == 1) {
                relation = 25;
                System.out.println("\u6211\u65b9\u5168\u90e8");
              } else {
                relation = 15;
              }
            }
            String relatedName = "";
            Hero relatedPet;
            if (relatedSlot != -1 && (relatedPet = getPet(relatedSlot)) != null) {
              relatedName = describePet(relatedPet);
            }
            // The related pet's name is followed by AttributeFormatter's direction name in
            // parentheses; when no pet applies, only the parentheses part remains.
            sourceName = new StringBuffer().append(relatedName).append("(")
                .append(AttributeFormatter.directionName(relation)).append(")").toString();
          }
          logMessage(targetPet, buffer.append(sourceName).toString(), true);
          created.delay = delay;
          if (followups != null) {
            // A separate per-slot counter for this action's follow-ups, independent of the one
            // playTurn passes for stray entries.
            byte[] roundCounts = new byte[20];
            for (int i = 0; i < followups.size(); i++) {
              Effect followup;
              if ((followup = (Effect) followups.elementAt(i)) != null) {
                // Amounts of +-32767 continue in the following matching entries and are summed.
                if (Math.abs(followup.amount) == 32767) {
                  followup.totalAmount = followup.amount;
                  // Matching later entries are added into totalAmount, and i is advanced past them
                  // so they are not applied again. For example, -32767 followed by 200 gives a
                  // single application of -32567. The first mismatching entry ends the run.
                  for (int m = i + 1; m < followups.size(); m++) {
                    Effect next;
                    if ((next = (Effect) followups.elementAt(m)) != null) {
                      if (next.target != followup.target
                          || next.sourceSlot != followup.sourceSlot
                          || next.type != followup.type
                          || next.count != followup.count) {
                        break;
                      }
                      followup.totalAmount += next.amount;
                      i++;
                    }
                  }
                }
                applyEffect(created, followup, roundCounts);
              }
            }
          }
        }
        return;
      }
      case 2: {
        Hero pet = getPet((int) effect.target);
        // Plays reaction animation 1 and a move on the target pet, and logs string 656.
        Action.createAnimation(this, 1, pet, (byte) 1);
        Action.createMove(this, pet, 14, -99, 1, false);
        logMessage(pet, Strings.get(656), true);
        return;
      }
      case 5: {
        byte slot = effect.target;
        Action action;
        (action = new Action((byte) 6)).stage = this;
        // Action 6 starts from the pet's current sprite position, not its slot position, and moves
        // left for front slots.
        action.targetToken = getPet((int) slot);
        if (action.targetToken != null) {
          action.moveLeft = isFront(slot);
          action.posX = action.targetToken.mainWeapon.offsetX;
          action.posY = action.targetToken.mainWeapon.offsetY;
          queuedEffects.addElement(action);
        }
        logMessage(getPet((int) slot), Strings.get(13), true);
        return;
      }
      case 6: {
        Hero pet = getPet((int) effect.target);
        Action.createAnimation(this, 5, pet, (byte) 1);
        Action.createMove(this, pet, 8, 4, 20, false);
        logMessage(pet, new StringBuffer().append(Strings.get(13)).append(Strings.get(273))
            .toString(), true);
        return;
      }
      case 7: {
        Hero pet = getPet((int) effect.target);
        // A follow Action, plus floating text and a log line when the entry carries text outside
        // scripted mode.
        Action.createFollow(this, pet, 6);
        if (effect.text != null && !Game.isScripted) {
          Action.createAction(this, effect.target, effect.text);
          logMessage(pet, effect.text, true);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Applies one follow-up entry of an action group: reactions, HP change, number popup and text.
   */
  private final void applyEffect(Action animation, Effect effect, byte[] roundCounts) {
    if (effect == null) {
      return;
    }
    byte slot = effect.sourceSlot;
    // The low 7 bits of type give the kind and bit 7 marks a critical hit; for example, 0x8B is
    // kind 11, critical.
    byte kind = (byte) (effect.type & 0x7f);
    boolean critical = (byte) (effect.type >> 7 & 1) == 1;
    byte groupSize = effect.count;
    int amount = effect.amount;
    // A nonzero totalAmount, summed by applyAction from continued entries, replaces the single
    // entry's amount.
    if (effect.totalAmount != 0) {
      amount = effect.totalAmount;
    }
    short spriteId = effect.secondaryId;
    Hero pet;
    if ((pet = getPet((int) slot)) == null) {
      return;
    }
    if (slot >= 0 && slot < roundCounts.length) {
      // Counts this entry for its slot; the count drives the rise speed of the number popup below.
      roundCounts[slot]++;
    }
    // The attached sprite is shown only when effectsMode is 0.
    if (spriteId > 0 && Game.effectsMode == 0) {
      Action.attachSpriteById(this, spriteId, 1, pet);
    }
    if (kind == 11) {
      // The pet is pushed 3 px left, or right for side 2.
      int push = -3;
      if (Battle.sideOf(pet) == 2) {
        push = 3;
      }
      Action reaction = Action.createAnimation(this, 4, pet, (byte) 1);
      if (animation != null) {
        // When a parent Action exists, each reaction is added to it as a child; otherwise it runs
        // standalone.
        animation.addChild(reaction);
      }
      Action move = Action.createMoveTo(this, pet, 8, 4, 10, push, critical);
      if (animation != null) {
        animation.addChild(move);
      }
      logMessage(pet, Strings.get(631), false);
    }
    if (kind == 2) {
      Action move = Action.createMove(this, pet, 11, 4, 1, critical);
      if (animation != null) {
        animation.addChild(move);
      }
    }
    if (kind == 10 || kind == 13 || kind == 15) {
      Action move = Action.createMove(this, pet, 12, 4, 1, critical);
      if (animation != null) {
        animation.addChild(move);
      }
    }
    if (kind == 10 || kind == 13 || kind == 15 || kind == 2) {
      Action follow = Action.createFollow(this, pet, 6);
      if (animation != null) {
        animation.addChild(follow);
      }
    }
    if (kind == 16) {
      Action devour;
      (devour = new Action((byte) 7)).stage = this;
      Hero source;
      Action created;
      if ((source = getPet((int) slot)) == null) {
        created = null;
      } else {
        devour.sourceToken = source;
        effects.addElement(devour);
        created = devour;
      }
      if (animation != null) {
        animation.addChild(created);
      }
      // For kind 16 the amount is a percentage of maximum HP; for example, 30 with a maximum of
      // 200 becomes 60 before the HP step.
      amount = amount * pet.getStat((byte) 2) / 100;
      logMessage(pet, new StringBuffer().append(Strings.get(288)).append(amount).toString(), true);
    }
    // HP changes only for entries with a count of 0 and a nonzero amount. Such a slot always holds
    // a pet, and currentHp was filled by playTurn before any entry is applied.
    if (groupSize == 0 && amount != 0) {
      int maxHp = pet.getStat((byte) 2);
      int oldHp = currentHp[slot];
      // Clamped to 0 through maxHp; for example, 40 - 55 gives 0, and 90 + 25 with a maximum of
      // 100 gives 100. The bar animates only on a real change, with style 0 for healing and 1 for
      // damage.
      int newHp = oldHp + amount;
      if (newHp <= 0) {
        newHp = 0;
      } else if (newHp > maxHp) {
        newHp = maxHp;
      }
      currentHp[slot] = newHp;
      if (newHp != oldHp) {
        Action bar = Action.createProgressBar(this, pet, oldHp, newHp, maxHp,
            amount > 0 ? (byte) 0 : (byte) 1);
        if (animation != null) {
          animation.addChild(bar);
        }
      }
      boolean withIcon = kind == 13;
      int value = amount;
      Action number;
      Hero numberPet;
      if ((numberPet = getPet((int) slot)) == null) {
        number = null;
      } else if (numberPet.mainWeapon == null) {
        number = null;
      } else {
        short x = numberPet.mainWeapon.offsetX;
        int y = numberPet.mainWeapon.offsetY - 24;
        int dx;
        if (isFront(slot)) {
          dx = -1;
        } else {
          dx = 1;
        }
        int dy = -3;
        if (withIcon) {
          dx = 0;
          dy = -2;
        }
        int style = 1;
        if (value > 0) {
          style = 2;
          dx = 0;
        }
        if (value < 0) {
          value = -value;
        }
        String label = new StringBuffer().append("").append(value).toString();
        Action popupNumber;
        (popupNumber = new Action((byte) 1)).stage = this;
        popupNumber.posX = x;
        popupNumber.posY = y;
        popupNumber.labelStyle = style;
        popupNumber.label = label;
        popupNumber.motion = new int[3];
        popupNumber.motion[0] = dx;
        popupNumber.motion[1] = dy;
        if (withIcon) {
          popupNumber.icon = GameRenderer.iconTool;
        }
        effects.addElement(popupNumber);
        number = popupNumber;
      }
      // Later numbers on the same slot in this round rise faster so they don't overlap.
      int rise = -3 - 2 * (roundCounts[slot] - 1);
      // number is null when the pet has no sprite, in which case no rise is set.
      if (number != null && number.motion != null) {
        number.motion[1] = rise;
      }
      if (animation != null) {
        animation.addChild(number);
      }
      // The log shows the signed amount, such as +40 or -40; a critical hit appends string 657
      // colored.
      String text = new StringBuffer().append(Strings.get(280))
          .append(amount >= 0 ? "+" : "").append(amount).toString();
      if (critical) {
        text = new StringBuffer().append(text).append(",")
            .append(TextUtil.colorize(Strings.get(657), 16711680)).toString();
      }
      if (!Game.isScripted) {
        logMessage(pet, text, false);
      }
    }
    // Floating text is a separate Action from the number, and it is logged with a numbered prefix.
    if (effect.text != null && !Game.isScripted) {
      Action textAction = Action.createAction(this, slot, effect.text);
      if (animation != null) {
        animation.addChild(textAction);
      }
      logMessage(pet, effect.text, true);
    }
  }

  /**
   * Appends a colored pet name followed by a message to the battle log.
   */
  private void logMessage(Hero pet, String text, boolean prefixed) {
    // With logLevel 0, logging is skipped unless the battle is scripted. Empty or null text is
    // ignored.
    if (Game.logLevel == 0 && !Game.isScripted) {
      return;
    }
    if (text == null || text.equals("")) {
      return;
    }
    String name = describePet(pet);
    String prefix;
    // Prefixed lines read as a number and a dot before the name, such as 3.Name; other lines read
    // " -Name" and continue the previous entry.
    if (prefixed) {
      logCounter++;
      prefix = new StringBuffer().append(logCounter).append(".").append(name).toString();
    } else {
      prefix = new StringBuffer().append(" -").append(name).toString();
    }
    // The message text is the character z, the prefix, a colon and the text.
    Message message = new Message("", -1, new StringBuffer().append('z').append(prefix)
        .append(":").append(text).toString(), (byte) 0);
    // Scripted or deferred logs go through Clock.onMessage instead of the on-screen message list.
    if (Game.isScripted || Clock.battle != null && Clock.battle.deferLog) {
      Clock.onMessage(message);
    } else {
      Clock.messages.addElement(message);
    }
  }

  /**
   * Formats a pet name using a color derived from its side.
   */
  private static String describePet(Hero pet) {
    if (pet == null) {
      return "";
    }
    String title = pet.title;
    int colorIndex = 0;
    // Color 0 for pets on the local player's side and 1 for the other side.
    if (Battle.sideOf(Game.localPlayer) != Battle.sideOf(pet)) {
      colorIndex = 1;
    }
    return TextUtil.colorize(title, Message.colorFor(colorIndex));
  }

  public final void paint(Graphics g) {
    if (panel != null) {
      panel.drawMap(g, false, false);
    }
    if (showFrame) {
      // Frame image, tiled over the whole screen.
      GameRenderer.drawTiledImage(g, 0, 0, screenWidth, screenHeight, GameRenderer.iconHelp);
    }
    if (!Game.isScripted && !Clock.battle.deferLog) {
      MessageOverlay.drawTitleBanner(g);
    }
    if (!Game.isReplay() && !Game.isScripted && !Clock.battle.deferLog) {
      GameRenderer.drawPlayerStatus(g, Game.localPlayer, true, hasNeighbor);
    }
    if (inBattle) {
      SpriteAnimation highlight;
      // Highlights are drawn only between action groups.
      if (idle && highlightSlots != null && (highlight = highlightSprite) != null) {
        highlight.advanceFrame();
        for (int i = 0; i < highlightSlots.length; i++) {
          highlight.draw(g, getSlotPosition(highlightSlots[i], 0),
              getSlotPosition(highlightSlots[i], 1));
        }
      }
    }
    // Pets whose sprite is in auto-play are drawn a second time after the layered pass, sorted by
    // y, so they appear above the layer order.
    Vector visible = new Vector();
    for (int i = 0; i < 20; i++) {
      Hero pet;
      if ((pet = Game.enemies[i]) != null && pet.mainWeapon != null && pet.mainWeapon.isAutoPlay()) {
        visible.addElement(pet);
      }
    }
    Vector sorted = sortByY(visible);
    // Order by drawSide's layer: front even slots, front odd slots, back odd slots, back even
    // slots.
    drawSide(g, 1);
    drawSide(g, 2);
    drawSide(g, 4);
    drawSide(g, 3);
    for (int i = 0; i < sorted.size(); i++) {
      drawPet(g, (Hero) sorted.elementAt(i));
    }
    for (int i = 0; i < effects.size(); i++) {
      Action action;
      if ((action = (Action) effects.elementAt(i)) != null) {
        action.draw(g, 0, 0);
      }
    }
    for (int i = queuedEffects.size() - 1; i >= 0; i--) {
      Action action;
      if ((action = (Action) queuedEffects.elementAt(i)) != null) {
        action.draw(g, 0, 0);
      }
    }
    if (showHpBars) {
      for (byte slot = 0; slot < 20; slot++) {
        Hero pet;
        if ((pet = getPet((int) slot)) != null) {
          int x = getSlotPosition(slot, 0) - 15;
          // The bar sits 33 px above the slot point, and the status icons start 7 px below the
          // bar's top.
          int y = getSlotPosition(slot, 1) - 3 - 30;
          if (pet.flagsExtra > 0) {
            drawHpBar(g, x, y, 16765737, pet.flagsExtra, pet.getStat((byte) 2));
          }
          y += 7;
          drawSlotIcons(g, slot, x, y);
        }
      }
    }
    // The cursor is drawn 32 px above the slot, using the alternate sprite when flipCursor is off.
    // Its name and HP bar show only when the per-slot bars are off and flag 1 is not set on the
    // pet.
    if (inBattle) {
      if (idle) {
        short x = getSlotPosition(selectedSlot, 0);
        short y = getSlotPosition(selectedSlot, 1);
        SpriteAnimation cursor = cursorSprite;
        if (!flipCursor) {
          cursor = cursorAltSprite;
        }
        if (cursor != null) {
          cursor.advanceFrame();
          cursor.draw(g, x, y - 40 + 8);
          Hero pet;
          if (!showHpBars && (pet = getPet(selectedSlot)) != null && !pet.hasFlag2(1)) {
            pet.getStat((byte) 2);
            int barX = x - 15;
            int barY = y - 3;
            if (pet.flagsExtra > 0) {
              drawHpBar(g, barX, barY, 16765737, pet.flagsExtra, pet.getStat((byte) 2));
            }
            GameRenderer.drawOutlinedText(g, 30320, 13757398, pet.title, x, barY + 5, 17);
          }
        }
      }
    }
    Battle battle;
    if (animating && idle && showCount && (battle = Clock.battle) != null) {
      int remaining;
      if ((remaining = battle.remaining(battle.turnCount)) > 0) {
        int seconds;
        // Rounds the remaining milliseconds up to seconds: 2300 shows 3 and 2000 shows 2. One
        // glyph is used below 10 seconds.
        if ((seconds = remaining / 1000) <= 0) {
          seconds = 0;
        }
        if (remaining % 1000 != 0) {
          seconds++;
        }
        int digits = 2;
        if (seconds < 10) {
          digits = 1;
        }
        GameRenderer.drawGlyphString(g, String.valueOf(seconds), 0 + screenWidth / 2, 0, digits,
            17);
      }
    }
    int turn;
    if ((turn = Clock.battle != null ? Clock.battle.turnCount : 0) > 0) {
      // Shows the turn out of 30, anchored top-right (TOP|RIGHT is 24 in MIDP Graphics).
      String turnText = new StringBuffer().append(Strings.get(801)).append(turn).append("/")
          .append(30).toString();
      g.setColor(16709814);
      g.drawString(turnText, GameRenderer.screenWidth, 0, 24);
    }
    g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
    if (popup != null) {
      // On the frame the popup expires, paint returns early, so the banner is skipped for that
      // frame too.
      if (Clock.now() - popupStart >= 2000L) {
        popup = null;
        return;
      }
      int popupY = GameRenderer.screenHeight - Strings.barHeight;
      g.setColor(5129056);
      g.fillRect(0, popupY, GameRenderer.screenWidth, Strings.barHeight);
      g.setColor(16709814);
      popup.draw(g, GameRenderer.centerX, popupY, 17);
    }
    if (banner != null) {
      if (Clock.now() - bannerStart >= 2000L) {
        banner = null;
        return;
      }
      g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
      g.setColor(5129056);
      g.fillRect(0, 0, GameRenderer.screenWidth, Strings.fontHeight);
      g.setColor(16709814);
      g.drawString(banner, GameRenderer.centerX, 0, 17);
    }
  }

  private static void drawSlotIcons(Graphics g, byte slot, int x, int y) {
    Image icons;
    if ((icons = GameRenderer.iconClose) == null) {
      return;
    }
    Battle battle;
    if ((battle = Clock.battle) == null) {
      return;
    }
    int iconX = x;
    int iconY = y;
    // Row 0 and row 1 come from battle.slotsOf, with icons 10 px apart and the second row 10 px
    // lower. The clip is restored because drawIcon narrows it.
    short[] firstRow = battle.slotsOf(slot, (byte) 0);
    for (int i = 0; i < firstRow.length; i++) {
      drawIcon(g, iconX, iconY, firstRow[i], icons);
      iconX += 10;
    }
    int secondX = x;
    iconY += 10;
    short[] secondRow = battle.slotsOf(slot, (byte) 1);
    for (int i = 0; i < secondRow.length; i++) {
      drawIcon(g, secondX, iconY, secondRow[i], icons);
      secondX += 10;
    }
    g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
  }

  /**
   * Draws the 10x10 cell of the icon sheet selected by the lowest set bit of the flags.
   */
  private static final void drawIcon(Graphics g, int x, int y, int flags, Image image) {
    if (image == null) {
      return;
    }
    // The lowest set bit b picks cell b - 3 on a sheet 7 cells wide; for example, flags 0x20 is
    // bit 5, cell 2, column 2 of row 0, and bit 10 is cell 7, column 0 of row 1.
    int cell = -1;
    for (int bit = 0; bit < 16; bit++) {
      if ((flags & 1 << bit) != 0) {
        cell = bit - 3;
        break;
      }
    }
    // Clipping to the 10x10 box lets the image be shifted so that only the chosen cell shows.
    g.setClip(x, y, 10, 10);
    g.drawImage(image, x - 10 * (cell % 7), y - 10 * (cell / 7), 0);
  }

  /**
   * The bar is a 30x7 outer box, a 28x5 inner box and a 26 px track.
   */
  private static void drawHpBar(Graphics g, int x, int y, int color, int currentHp, int maxHp) {
    g.setColor(15917285);
    g.fillRect(x, y, 30, 7);
    x++;
    y++;
    g.setColor(4063534);
    g.fillRect(x, y, 28, 5);
    x++;
    y++;
    // The fill is proportional to 26 px; for example, 37 of 100 gives 962 / 100 = 9 px. Any HP
    // above zero shows at least 1 px.
    int fill = currentHp * 26 / maxHp;
    if (currentHp > 0 && fill == 0) {
      fill = 1;
    }
    g.setColor(9519695);
    g.fillRect(x, y, 26, 3);
    g.setColor(color);
    g.fillRect(x, y, fill, 3);
  }

  private final void drawSide(Graphics g, int layer) {
    for (int i = 0; i < 20; i++) {
      Hero pet;
      byte slot;
      if ((pet = Game.enemies[i]) != null
          && (((slot = pet.tier2) & 1) == 0 ? slot < 10 ? 1 : 3 : slot < 10 ? 2 : 4) == layer) {
        drawPet(g, pet);
      }
    }
  }

  private final void drawPet(Graphics g, Hero pet) {
    if (pet.mainWeapon == null) {
      return;
    }
    if (pet.mainWeapon != null) {
      pet.mainWeapon.draw(g, 0, 0);
    }
    // The dead marker shows only once the main sprite has been hidden.
    if (pet.mainWeapon != null && !pet.mainWeapon.isVisible() && pet.isDead2()) {
      pet.offHandItem.draw(g, 0, 0);
    }
    for (int i = pet.effectList.size() - 1; i >= 0; i--) {
      SpriteAnimation effectSprite;
      (effectSprite = (SpriteAnimation) pet.effectList.elementAt(i)).draw(g, 0, 0);
    }
    if (!showStatus) {
      return;
    }
    if (!pet.mainWeapon.isVisible()) {
      return;
    }
    // The status icon is drawn 40 px above the sprite when the slot's bit in aliveMask is set.
    if (Clock.battle != null && (Clock.battle.aliveMask >> pet.tier2 & 1) == 1) {
      g.drawImage(GameRenderer.iconInfo, pet.mainWeapon.offsetX,
          pet.mainWeapon.offsetY - 40, 17);
    }
  }

  /**
   * Insertion sort by ascending sprite y. The strict comparison keeps equal y values in input
   * order; for example, 80a, 50, 80b becomes 50, 80a, 80b.
   */
  private static Vector sortByY(Vector pets) {
    Vector sorted = new Vector(pets.size());
    for (int i = 0; i < pets.size(); i++) {
      Hero pet = (Hero) pets.elementAt(i);
      int index;
      for (index = 0; index < sorted.size(); index++) {
        Hero current = (Hero) sorted.elementAt(index);
        if (pet.mainWeapon.offsetY < current.mainWeapon.offsetY) {
          sorted.insertElementAt(pet, index);
          break;
        }
      }
      if (index == sorted.size()) {
        sorted.addElement(pet);
      }
    }
    return sorted;
  }

  public final short getSlotPosition(int slot, int axis) {
    // Out-of-range slots return 0 for both axes.
    if (slot >= 0 && slot < 20) {
      return slotPositions[slot][axis];
    }
    return 0;
  }

  public static boolean isFront(byte slot) {
    // Slots below 10, including negative values, count as front.
    if (slot < 10) {
      return true;
    }
    return false;
  }

  /**
   * Places the 20 slots in pairs: slots 0-9 on the left side, 10-19 on the right, with the
   * second slot of each pair offset vertically by rankOffset.
   */
  private void layoutSlots(int originX, int originY, int usableWidth, int usableHeight,
                           int rankOffset) {
    // For example, a width of 240 gives a margin of (120 - 54) / 3 = 22, so the left pair sits at
    // x 34 and 64 and the right pair at 176 and 206.
    int margin = (usableWidth / 2 - 54) / 3;
    if (margin <= 0) {
      margin = 0;
    }
    // Five rows per side. For example, a height of 200 with offset 0 gives rows 40 apart at y 80,
    // 120, 160, 200 and 240 from the origin of 40.
    int rowHeight = (usableHeight - rankOffset) / 5;
    int row = 0;
    boolean rightSide = false;
    int i = 0;
    while (i < 20) {
      int x = originX + margin + 12;
      int y = originY + rowHeight * (row + 1);
      // On the right side the first slot of a pair is the lower one, so the offset runs opposite
      // to the left side.
      if (rightSide) {
        x = originX + usableWidth - (margin + 12) - 30;
        y += rankOffset;
      }
      slotPositions[i][0] = (short) x;
      slotPositions[i][1] = (short) y;
      i++;
      x += 30;
      int pairY;
      if (rightSide) {
        pairY = y - rankOffset;
      } else {
        pairY = y + rankOffset;
      }
      slotPositions[i][0] = (short) x;
      slotPositions[i][1] = (short) pairY;
      i++;
      row++;
      // After ten slots, placement switches to the right side and restarts at the top row.
      if (i == 10) {
        rightSide = true;
        row = 0;
      }
    }
  }

  public final int[] getSlotRect(int slot) {
    int[] bounds = {0, 0, 0, 0};
    if (slotPositions == null) {
      return bounds;
    }
    if (slot >= 0 && slot < slotPositions.length) {
      // A 30x30 box whose top-left corner is 15 px left of and 16 px above the slot point; invalid
      // slots give all zeros.
      bounds[0] = slotPositions[slot][0] - 12 - 3;
      bounds[1] = slotPositions[slot][1] - 12 - 4;
      bounds[2] = 30;
      bounds[3] = 30;
      return bounds;
    }
    return bounds;
  }
}
