/*
 * Keeps a character's items in one 190-slot array, split into equipment slots, a resizable
 * inventory and four banks, and carries out every move between those ranges. Each stored item's
 * variant records its own slot index, and its slot field holds its stack count, which is capped at
 * 99 when stacks merge. The low-level swapSlots and mergeStacks do the actual moves. useItemSlot,
 * splitItem and mergeOrMove build on them, and sellItem, sellItemSimple and moveItem reach
 * mergeOrMove. Several operations do nothing, or return 0, while Clock.isBusy() or
 * Clock.isStopped() holds. Quantity changes are reported through Game.recordItemChange with the
 * holder.
 */
package unnamed;

import java.util.Vector;

public final class ItemBag {

	// equipment slot kind per item category; -3 fits either ring slot (3/4), -11 either of slots 11/12
	private static byte[]	slotKinds	= { -1, 0, 1, 2, 10, 9, 5, 6, 7, 8, -11, 4, 3, -3, -3, 3, -3, -3, 3, -3, -3, -3, -3, -3, 4, -3, 14, 13,
			-1, -1, -1, -1, 15, -1, -1, -1, -3, 18, 16										};
	/**
	 * Copied from the holder's typeId in the constructor; nothing else in this class reads the
	 * field.
	 */
	private int				kind		= 0;
	/**
	 * Number of ten-slot inventory rows; lastSlot is derived from it, so change it only through
	 * setRows to keep the two in step.
	 */
	private int				rows		= 3;
	public int				tier		= 3;
	private int				version		= 1;
	/**
	 * Last inventory index, inclusive: 3 rows give 3*10+20-1 = 49, so the inventory is 20..49,
	 * just below the first bank at 50.
	 */
	private int				lastSlot	= (byte) (this.rows * 10 + 20 - 1);

	public ItemBag() {
	}

	/**
	 * Slot layout: 0..19 are equipment slots, 20..lastSlot is the inventory, and 50..189 are four
	 * banks. Banks 0-2 hold 30 slots each; bank 3 starts at 140 and runs to 189. An item's
	 * variant is kept equal to the slot it sits in.
	 */
	public Equipment[]		slots		= new Equipment[190];
	/**
	 * May be null; stat recomputation is then skipped, and the null holder is passed to
	 * Game.recordItemChange as is.
	 */
	private Hero			holder		= null;

	public static byte emptyMarker = -1;

	/**
	 * Takes kind, rows and tier from the holder; with a null holder the defaults of 3 rows and
	 * tier 3 remain.
	 */
	public ItemBag(Hero ui_) {
		this.holder = ui_;
		if (this.holder != null) {
			this.kind = this.holder.typeId;
			// expMultiplier is truncated to int for the row count; setRows ignores it while
			// Clock.isBusy(), which leaves the default of 3 rows.
			this.setRows((int) this.holder.expMultiplier);
			this.tier = this.holder.goldMultiplier;
		}
	}

	public final void setRows(int nrows) {

		// While busy, the row count and lastSlot both stay as they were.
		if (Clock.isBusy()) {
			return;
		}

		this.rows = nrows;

		// For example, 4 rows give 59, so the inventory then spans 20..59.
		this.lastSlot = this.rows * 10 + 20 - 1;
	}

	public final void setTier(int _tier) {
		this.tier = _tier;
	}

	/**
	 * Places the item at the slot stored in its own variant. Returns -3 if either the bag or the
	 * item is null, -2 if that slot is out of range or already taken, and 0 on success. An
	 * occupied slot is never overwritten.
	 */
	public final int addItem(Equipment item) {

		if (this.slots == null) {
			return -3;
		}

		if (item == null) {
			return -3;
		}

		short slot;

		// The item's variant must already name its target slot, so set it before calling.
		if ((slot = item.variant) < 0 || slot >= 190) {

			return -2;

		}

		if (this.slots[slot] != null) {
			return -2;
		}

		this.slots[slot] = item;
		return 0;
	}

	public final int addAllItems(Vector items) {
		if (this.slots == null) {
			return -3;
		}

		if (items == null) {
			return -3;
		}
		// Each element is cast to Equipment; a rejected item (null, out of range or aimed at an
		// occupied slot) is skipped silently, and the method still returns 0.
		for (int i = 0; i < items.size(); i++) {
			this.addItem((Equipment) items.elementAt(i));
		}
		return 0;
	}

	/**
	 * The argument is not used; the search always looks for attribute type 92. Items with a slot
	 * count of 0 are skipped.
	 */
	public final byte findSlotWithMark(byte type0) {
		final int type = 92;
		// Only inventory slots are searched, in ascending order, so the lowest matching slot wins.
		for (int i = 20; i <= this.lastSlot; i++) {
			Equipment item;
			if ((item = this.slots[i]) == null || item.slot == 0) {
				continue;
			}
			if (item.attrTypeA == type || item.attrTypeB == type) {
				return (byte) i;
			}
		}
		return -1;
	}

	private short findEmptySlot(short slotStart, short slotEnd) {
		// Both bounds are inclusive; -1 means the range is full.
		for (short i = slotStart; i <= slotEnd; i++) {
			if (this.slots[i] == null) {
				return i;
			}
		}
		return -1;
	}

	public final void tickItems() {

		// Placeholders with id 10000, which removeFromSlot leaves behind, are dropped here; other
		// pending items only have their pending state cleared.
		for (int i = 20; i <= this.lastSlot; i++) {
			if (this.slots[i] == null) {
				continue;
			}
			if (this.slots[i].id == 10000) {
				this.slots[i] = null;
			} else if (this.slots[i].pending) {

				this.slots[i].clearPending();
			}
		}
	}

	public final short findStack(Equipment item, int qty) {
		if (item == null) {
			return -1;
		}
		short foundSlot = -1;
		// Only items where isRepairable() is true can join an existing stack; others always go to
		// a fresh empty slot.
		if (item.isRepairable()) {
			for (short i = 20; i <= this.lastSlot; i++) {
				if (this.slots[i] == null) {
					continue;
				}
				// A stack matches on the same id and the same hasExtension, and must stay at 99 or
				// below after adding: a stack of 95 accepts qty 4 but not qty 5.
				if (this.slots[i].id == item.id && this.slots[i].hasExtension() == item.hasExtension() && this.slots[i].slot + qty <= 99) {

					foundSlot = i;
					break;
				}
			}
		}
		if (foundSlot >= 0) {
			return foundSlot;
		}
		// With no matching stack, the first empty inventory slot is used; -1 if there is none.
		return this.findFreeSlot();
	}

	public final short findFreeSlot() {
		return this.findEmptySlot((short) 20, (short) (this.lastSlot));
	}

	private short countItems(short slotStart, short slotEnd) {
		// Counts occupied slots in an inclusive range; useItemSlot uses it for the slot pairs 3..4
		// and 11..12.
		byte count = 0;

		for (int i = slotStart; i <= slotEnd; i++) {
			if (this.slots[i] != null) {
				count++;
			}
		}
		return count;
	}

	public final short countFreeSlots() {
		// Reports 0 while the clock is stopped, the same value as a full inventory, so useItemSlot
		// then refuses a ring change while both ring slots are worn.
		if (Clock.isStopped()) {
			return 0;
		}
		short count = 0;
		int i = 20;
		for (; i <= this.lastSlot; i++) {
			if (this.slots[i] == null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Works like findStack but only within one bank, and it stacks on hasExtension as
	 * findStack does. For tier 1 the range is 80..109; for tier 3 it is 140..189.
	 */
	public final short findStackInRange(Equipment item, byte tier, int qty) {
		if (item == null) {
			return -1;
		}
		short foundSlot = -1;
		short rangeEnd;
		// Bank index times 30, past 50: tier 0 gives 50..79 and tier 2 gives 110..139.
		short rangeStart = (short) (50 + tier * 30);
		rangeEnd = (short) (rangeStart + 30 - 1);
		// the last bank is 20 slots larger than the others
		if (tier == 3) {
			rangeEnd += 20;
		}
		if (item.isRepairable()) {
			for (short i = rangeStart; i <= rangeEnd; i++) {
				if (this.slots[i] == null) {
					continue;
				}
				if (this.slots[i].id == item.id && this.slots[i].hasExtension() == item.hasExtension() && this.slots[i].slot + qty <= 99) {

					foundSlot = i;
					break;
				}
			}
		}
		if (foundSlot >= 0) {
			return foundSlot;
		}
		// Same fallback as findStack, but limited to the chosen bank.
		return this.findEmptySlot(rangeStart, rangeEnd);
	}

	public final Equipment getItemSlot(short slot) {
		// Accepts any of the 190 slots, equipment and banks included; getItemAt, by contrast,
		// accepts only the inventory.
		if (slot < 0 || slot >= 190) {
			return null;
		}
		if (this.slots == null) {
			return null;
		}
		return this.slots[slot];
	}

	public final Equipment findItemById(int itemId) {

		// Scans every slot, equipment and banks included, and returns the lowest-numbered match.
		for (int i = 0; i < 190; i++) {
			if (this.slots[i] == null) {
				continue;
			}
			if (this.slots[i].id == itemId) {
				return this.slots[i];
			}
		}
		return null;
	}

	public final int getAmount(short slot) {

		Equipment item;
		if ((item = this.getItemSlot(slot)) == null) {
			return 0;
		}
		// An empty or out-of-range slot gives 0.
		return item.slot;
	}

	public final int totalAmount(int itemId) {
		int total = 0;
		// Sums only the inventory, so equipped or banked copies are not counted.
		for (byte i = 20; i <= this.lastSlot; i++) {
			if (this.slots[i] == null) {
				continue;
			}
			if (this.slots[i].id == itemId) {
				total += this.slots[i].slot;
			}
		}
		return total;
	}

	public final Equipment getItemAt(short slot) {
		if (slot < 20 || slot > this.lastSlot) {
			return null;
		}
		if (this.slots == null) {
			return null;
		}
		return this.slots[slot];
	}

	public final Equipment findItemByType(int typeId) {
		// Unlike findItemById, this scans only the inventory.
		for (int i = 20; i <= this.lastSlot; i++) {
			if (this.slots[i] == null) {
				continue;
			}
			if (this.slots[i].id == typeId) {
				return this.slots[i];
			}
		}
		return null;
	}

	public final short findSlotOfType(int typeId) {
		for (short i = 20; i <= this.lastSlot; i++) {
			if (this.slots[i] == null) {
				continue;
			}
			if (this.slots[i].id == typeId) {
				return i;
			}
		}
		return -1;
	}

	public final int removeFromSlot(short fromSlot, int qty) {

		Equipment item;

		if ((item = this.getItemSlot(fromSlot)) == null) {
			return -3;
		}

		// A qty larger than the stack is rejected before the negative check, and nothing changes
		// on any non-zero return.
		if (qty > item.slot) {
			return -2;
		}

		if (qty < 0) {
			return -1;
		}

		item.slot -= qty;
		// A stack drained to zero frees its slot; the item object is still held locally for the
		// pending handling and the change record below.
		if (item.slot <= 0) {
			this.slots[fromSlot] = null;
		}

		// For a pending item with a negative pendingCount, the removed amount is also taken off
		// pendingDuration.
		if (item.pending && item.pendingCount < 0) {
			item.pendingDuration -= qty;
			if (this.slots[fromSlot] == null) {

				// keep an empty placeholder in the slot while the item is still pending
				Equipment pendingItem = new Equipment();
				// id 10000 marks the placeholder so that tickItems removes it on its next pass.
				pendingItem.id = 10000;
				pendingItem.name = item.name;
				pendingItem.bonusB = item.bonusB;
				pendingItem.requiredLevel = item.requiredLevel;
				pendingItem.pending = true;
				pendingItem.pendingDuration = 0;
				pendingItem.slot = 0;
				pendingItem.variant = fromSlot;
				this.slots[fromSlot] = pendingItem;

			}
		}
		// Logged with the negated amount, even for qty 0.
		Game.recordItemChange(this.holder, item.id, -qty);
		return 0;
	}

	/**
	 * Checks the total first, so the removal either completes fully or changes nothing. Each
	 * non-repairable item counts as 1 toward qty, whatever its slot count. Items are taken in slot
	 * order starting at 20.
	 */
	public final int removeByType(int itemId, int qty) {
		if (qty < 0) {
			return -1;
		}

		// totalAmount counts the inventory only, so banked and equipped items cannot make up a
		// shortfall.
		if (qty > this.totalAmount(itemId)) {
			return -2;
		}
		int remaining;
		remaining = qty;
		for (byte i = 20; i <= this.lastSlot; i++) {
			if (this.slots[i] == null) {
				continue;
			}
			if (this.slots[i].id == itemId) {
				if (!this.slots[i].isRepairable()) {
					this.slots[i] = null;
					remaining--;
				} else {
					// Takes the smaller of the stack and what is still needed: with stacks of 5
					// and 7 and qty 8, the first slot is emptied and the second drops from 7 to 4.
					int removeQty = (this.slots[i].slot < remaining) ? this.slots[i].slot : remaining;

					this.slots[i].slot -= removeQty;
					if (this.slots[i].slot == 0) {
						this.slots[i] = null;
					}
					remaining -= removeQty;
				}
				if (remaining <= 0) {
					break;
				}
			}
		}
		// One change record for the full qty, not one per slot touched.
		Game.recordItemChange(this.holder, itemId, -qty);
		return 0;
	}

	/**
	 * Both slots may be empty. After the swap, each moved item's variant is updated to its new
	 * slot.
	 */
	private synchronized boolean swapSlots(short fromSlot, short toSlot) {
		// Returns false without touching anything while the clock is stopped.
		if (Clock.isStopped()) {
			return false;
		}
		if (!ItemBag.isValidSlot(fromSlot)) {
			return false;
		}

		if (!ItemBag.isValidSlot(toSlot)) {
			return false;
		}

		Equipment srcItem = this.slots[fromSlot];
		Equipment dstItem = this.slots[toSlot];
		// Each side's variant is rewritten so it keeps matching the slot index the item now sits
		// in.
		this.slots[toSlot] = srcItem;
		if (this.slots[toSlot] != null) {
			this.slots[toSlot].variant = toSlot;
		}

		this.slots[fromSlot] = dstItem;
		if (this.slots[fromSlot] != null) {
			this.slots[fromSlot].variant = fromSlot;
		}
		// Mission progress is refreshed after every successful swap, so a compound move refreshes
		// once per swap.
		Item2.refreshGoalProgress(Item2.missions);
		return true;
	}

	public final int useItem(short slot) {
		// 0 when the item was moved into an equipment slot, -1 when it could not be used this way.
		return this.useItemSlot(slot) != null ? 0 : -1;
	}

	/**
	 * Moves the inventory item at slot into the equipment slot that slotKind gives for its
	 * category, and pushes whatever was there into the inventory. Returns {equipment slot, source
	 * slot, extra inventory slot or -1}, or null when refused.
	 */
	private synchronized short[] useItemSlot(short slot) {

		if (!(slot >= 20 && slot <= this.lastSlot)) {
			return null;
		}

		Equipment item;

		if ((item = this.slots[slot]) == null) {
			return null;
		}

		short targetSlot;
		if ((targetSlot = ItemBag.slotKind((short) item.category)) == -1) {
			return null;
		}
		short[] swapped = null;
		if (targetSlot == -11) {

			short sourceSlot = slot;

			// Slots 11 and 12 form a pair; the new item fills the empty one, or slot 11 when both
			// are free.
			final short itemCount = this.countItems((short) 11, (short) 12);
			int swapCount = 0;

			swapped = new short[] { -1, -1, -1 };

			if (itemCount == 2) {

				// With both full (A in 11, B in 12, new item N at the source), the first swap
				// gives 11=N and source=A, and the second gives 12=N and 11=B, so A returns to the
				// inventory and B shifts down.
				this.swapSlots((short) 11, sourceSlot);

				this.swapSlots((short) 12, (short) 11);

				swapped[swapCount++] = 12;

				swapped[swapCount++] = sourceSlot;
			}

			else if (itemCount == 1) {

				targetSlot = this.findEmptySlot((short) 11, (short) 12);

				this.swapSlots(targetSlot, sourceSlot);

				swapped[swapCount++] = targetSlot;

				swapped[swapCount++] = sourceSlot;
			}

			else {

				targetSlot = (short) 11;

				this.swapSlots(targetSlot, sourceSlot);

				swapped[swapCount++] = targetSlot;

				swapped[swapCount++] = sourceSlot;
			}
		}

		else if (targetSlot == -3) {

			short sourceSlot = slot;

			// Ring slots 3 and 4; the free-slot check below needs one free inventory slot when
			// both are taken, because two rings leave them.
			short rings = this.countItems((short) 3, (short) 4);

			if (this.countFreeSlots() < rings - 1) {
				swapped = null;
			} else {

				swapped = new short[] { -1, -1, -1 };
				int swapCount = 0;

				if (rings == 2) {

					short freeSlot;

					if ((freeSlot = this.findFreeSlot()) < 0) {
						swapped = null;
					} else {

						// The ring in slot 4 goes to a free inventory slot first; then the new
						// ring swaps into slot 3, and the old slot-3 ring takes its place at the
						// source.
						this.swapSlots((short) 4, freeSlot);

						this.swapSlots((short) 3, sourceSlot);

						swapped[swapCount++] = 3;

						swapped[swapCount++] = sourceSlot;

						swapped[swapCount++] = freeSlot;
					}
				}

				else if (rings == 1) {

					// With one ring worn, the new ring always ends in slot 3 and the old ring goes
					// to the source slot; slot 4 is left empty.
					if (this.slots[3] != null) {

						this.swapSlots((short) 3, sourceSlot);

						swapped[swapCount++] = 3;

						swapped[swapCount++] = sourceSlot;
					}

					else if (this.slots[4] != null) {

						// With the ring in 4, the first swap puts the new ring in 4 and the old
						// ring at the source, and the second moves the new ring from 4 into the
						// empty slot 3.
						this.swapSlots((short) 4, sourceSlot);

						this.swapSlots((short) 4, (short) 3);

						swapped[swapCount++] = 3;

						swapped[swapCount++] = sourceSlot;
					} else {
						swapped = null;
					}
				}

				else {

					targetSlot = (short) 3;

					this.swapSlots(targetSlot, sourceSlot);

					swapped[swapCount++] = targetSlot;

					swapped[swapCount++] = sourceSlot;
				}
			}
		}

		else {

			// Slot 4 is refused while slot 3 holds an item whose category uses the -3 ring kind.
			if (targetSlot == 4) {

				if (this.slots[3] != null) {

					if (ItemBag.slotKind((short) this.slots[3].category) == -3) {

						return null;
					}
				}
			}

			if (!this.swapSlots(targetSlot, slot)) {
				return null;
			} else {
				swapped = new short[] { targetSlot, slot, -1 };
			}
		}

		// Entries 1 and 2 are the inventory slots that received displaced items, and those get
		// setCrafted(false); -1 entries and slots left empty are skipped.
		if (swapped != null && swapped.length >= 3) {
			short aWin = swapped[1];
			short bWin = swapped[2];

			if (aWin >= 0 && this.slots[aWin] != null) {
				this.slots[aWin].setCrafted(false);
			}
			if (bWin >= 0 && this.slots[bWin] != null) {
				this.slots[bWin].setCrafted(false);
			}
		}
		if (this.holder != null) {
			// The holder's derived fields are rebuilt after any change to the equipped set.
			this.holder.bitsA = this.holder.getComputedPair()[0];
			this.holder.bitsB = this.holder.getComputedPair()[1];
			this.holder.packedStats = this.holder.getComputedExtra();
		}
		return swapped;
	}

	public final short putItem(Equipment item, short qty) {

		if (item == null) {
			return -3;
		}
		// Returns -2 for qty 0 and for a stackable qty above 99, -3 for a null item or when no
		// slot is available, and otherwise the slot index used.
		if (qty == 0) {
			return -2;
		}
		if (item.isRepairable() && qty > 99) {
			return -2;
		}
		short targetSlot;
		if ((targetSlot = this.findStack(item, qty)) < 0) {
			return -3;
		}

		// An occupied target is a matching stack found by findStack, and its count grows by qty.
		if (this.slots[targetSlot] != null) {
			if (!item.isRepairable()) {
				return -1;
			}
			this.slots[targetSlot].slot += qty;
			Game.recordItemChange(this.holder, item.id, qty);
			return targetSlot;
		}

		if (!item.isRepairable()) {
			// A non-stackable item always occupies one slot with a slot count of 1.
			qty = 1;
		}

		if (item.expireTime > 0) {
			Clock.currentTime();
		}
		int flags = 0;
		if (item.isMarked()) {
			// Flag value 2 is the same bit that markChild sets.
			flags = 2;
		}
		// The bag stores a new Equipment object filled from the argument, not the argument itself.
		Equipment equipment = new Equipment();
		equipment.copyFrom(item);
		equipment.variant = targetSlot;
		equipment.slot = qty;
		equipment.stateFlags = (byte) flags;
		equipment.durability = item.durability;
		equipment.colorRed = item.colorRed;
		equipment.colorAlpha = item.colorAlpha;
		equipment.colorBlue = item.colorBlue;
		equipment.ownerId = item.ownerId;
		equipment.ownerLevel = item.ownerLevel;
		equipment.socketCount = item.socketCount;
		equipment.ownerName = item.ownerName;
		this.slots[targetSlot] = equipment;
		Game.checkFlowReady(3);
		Game.recordItemChange(this.holder, equipment.id, qty);
		return targetSlot;
	}

	public final synchronized short splitItem(short targetSlot) {
		// Only equipment slots 0..19 can be unequipped; anything else returns -6, an empty slot -3
		// and a full inventory -2.
		if (targetSlot >= 0 && targetSlot <= 19) {
			Equipment item;
			if ((item = this.slots[targetSlot]) == null) {
				return -3;
			}
			short handslot;
			if ((handslot = this.findFreeSlot()) < 0) {
				return -2;
			}
			// The target was free, so the swap leaves the equipment slot empty.
			this.swapSlots(targetSlot, handslot);
			if (this.holder != null) {
				this.holder.bitsA = this.holder.getComputedPair()[0];
				this.holder.bitsB = this.holder.getComputedPair()[1];
				this.holder.packedStats = this.holder.getComputedExtra();
			}
			item.setCrafted(false);
			// Returns the inventory slot the item landed in.
			return handslot;
		}
		return -6;
	}

	public final int useAt(short slot, byte uses) {

		// A stopped clock returns 0, the same as success, without removing anything.
		if (Clock.isStopped()) {
			return 0;
		}

		if (slot < 0 || slot >= 190) {
			return -1;
		}
		if (this.holder == null) {
			return -2;
		}
		Equipment item;
		if ((item = this.slots[slot]) == null) {
			return -3;
		}

		int error;
		// Any failure from removeFromSlot (too many or negative uses) becomes -4.
		if ((error = this.removeFromSlot(slot, uses)) < 0) {
			return -4;
		}

		return 0;
	}

	/**
	 * Charges the item's repair cost to hero stat 17 and restores the item to maxDurability.
	 * Returns -3 for a null hero or empty slot, -6 if the item is not wearable, -1 on a negative
	 * cost and -2 if stat 17 is below the cost.
	 */
	public final int equipItem(Hero hero, short slot) {
		if (hero == null) {
			return -3;
		}

		Equipment item;

		if ((item = this.getItemSlot(slot)) == null) {
			return -3;
		}

		if (!item.isWearable()) {
			return -6;
		}

		final int repairCost;

		if ((repairCost = item.computeRepairCost()) < 0) {
			return -1;
		}

		if (repairCost > hero.getStat((byte) 17)) {
			return -2;
		} else {
			// setAttribute is passed the negated cost, so the stat drops by exactly that amount.
			hero.setAttribute((byte) 17, -repairCost);
			item.durability = item.maxDurability;
			Game.updateBusyFlag();
		}

		return 0;
	}

	public final int equipAll(Hero hero) {

		if (hero == null) {
			return -3;
		}

		// Covers slots 0..18 and stops at the first failure; items already processed keep their
		// restored durability.
		for (short i = 0; i < 19; i++) {

			Equipment item;
			int result;
			if ((item = this.slots[i]) != null && item.isWearable()) {

				if ((result = this.equipItem(hero, i)) < 0) {

					return result;
				}
			}
		}
		return 0;
	}

	public final int countEquippable(Unit hero) {

		if (hero == null) {
			return -3;
		}

		int count = 0;
		// Counts items in slots 0..18 that are both wearable and damaged.
		for (short i = 0; i < 19; i++) {
			Equipment item;
			if ((item = this.slots[i]) != null && item.isWearable() && item.isDamaged()) {

				count++;
			}
		}
		return count;
	}

	public final void clearBackpack() {

		if (Clock.isBusy()) {
			return;
		}

		// Clears slots 50..139, which are banks 0 to 2; bank 3 at 140..189 is left alone.
		for (short i = 50; i <= 139; i++) {
			this.slots[i] = null;
		}
	}

	public final void clearBank(byte bank) {

		if (bank < 0 || bank >= 4) {
			return;
		}

		short bankStart;
		short bankEnd;
		// Same layout as findStackInRange: bank 2 covers 110..139 and bank 3 covers 140..189.
		bankStart = (short) (50 + bank * 30);
		bankEnd = (short) (bankStart + 30 - 1);
		// the last bank is 20 slots larger than the others
		if (bank == 3) {
			bankEnd += 20;
		}
		for (int i = bankStart; i <= bankEnd; i++) {
			this.slots[i] = null;
		}
	}

	public final int totalWeight() {
		int total = 0;
		// Sums computeRepairCost over damaged items in slots 0..18.
		for (short i = 0; i < 19; i++) {
			Equipment item;
			if ((item = this.getItemSlot(i)) == null || !item.isDamaged()) {
				continue;
			}
			total += item.computeRepairCost();
		}
		return total;
	}

	public static short slotKind(short slot) {
		if (slot < 0 || slot >= ItemBag.slotKinds.length) {
			return -1;
		}
		return (short) ItemBag.slotKinds[slot];
	}

	/**
	 * Lists the category indices, not slot numbers, whose slotKinds entry fits kind: kind 4 gives
	 * {11, 24}, kind 11 or 12 gives {10} through the -11 entry, and kind 3 also collects every -3
	 * entry.
	 */
	public static short[] slotsOfKind(short kind) {
		if (kind < 0 || kind > 19) {
			return new short[0];
		}
		// Sized for the worst case, then trimmed to count below.
		short[] result = new short[ItemBag.slotKinds.length];
		int count = 0;
		// Index 0 is skipped; its entry is -1 and could not match a kind in 0..19 anyway.
		for (short i = 1; i < ItemBag.slotKinds.length; i++) {
			short ss = (short) ItemBag.slotKinds[i];

			if (kind == ss) {
				result[count] = i;
				count++;
			} else if (kind == 3 && ss == -3) {
				result[count] = i;
				count++;
			} else if ((kind == 11 || kind == 12) && ss == -11) {
				result[count] = i;
				count++;
			}
		}
		short[] resizedResult = new short[count];
		System.arraycopy(result, 0, resizedResult, 0, count);
		return resizedResult;
	}

	public final synchronized short sellItem(Equipment item, short qty) {

		if (Clock.isStopped()) {
			// Returns 0 while the clock is stopped.
			return 0;
		}

		short foundSlot;
		// The item is moved from its own variant slot into the stack or empty inventory slot that
		// findStack picks.
		if ((foundSlot = this.findStack(item, qty)) < 0) {
			return -2;
		}
		return this.mergeOrMove(item.variant, foundSlot, qty);
	}

	public final synchronized short sellItemSimple(Equipment item, byte tier, short qty) {

		short foundSlot;
		// Same as sellItem, but the target is searched in the bank chosen by tier.
		if ((foundSlot = this.findStackInRange(item, tier, qty)) < 0) {
			return -2;
		}
		return this.mergeOrMove(item.variant, foundSlot, qty);
	}

	public final synchronized int moveItem(short fromSlot, short toSlot) {

		Equipment item = this.getItemSlot(fromSlot);
		Equipment item2 = this.getItemSlot(toSlot);
		// Only moves into an empty slot; the whole stack is passed as qty, so mergeOrMove performs
		// a plain swap.
		if (item == null) {
			return -3;
		} else if (item2 != null) {
			return -3;
		} else {
			return this.mergeOrMove(fromSlot, toSlot, item.slot);
		}
	}

	private synchronized short mergeOrMove(short fromSlot, short toSlot, short qty) {

		// While busy, 0 is returned and nothing moves.
		if (Clock.isBusy()) {
			return 0;
		}

		if (!ItemBag.isValidSlot(fromSlot)) {
			return -3;
		}

		if (!ItemBag.isValidSlot(toSlot)) {
			return -3;
		}

		Equipment fromItem = this.slots[fromSlot];

		Equipment toItem = this.slots[toSlot];

		if (fromItem == null) {
			return -3;
		}

		if (toItem == null) {

			// A full stack moving into an empty slot becomes a swap, which also updates the
			// variant.
			if (fromItem.slot == qty) {

				if (this.swapSlots(fromSlot, toSlot)) {
					return 0;
				} else {
					return -1;
				}
			}

			else if (fromItem.slot > qty) {

				this.alwaysTrue();
				return 0;
			} else {
				return -1;
			}
		}

		// Different items trade places; only equal ids are merged.
		if (fromItem.id != toItem.id) {

			if (this.swapSlots(fromSlot, toSlot)) {
				return 0;
			} else {
				return -1;
			}
		}

		if (this.mergeStacks(fromSlot, toSlot, qty)) {
			return 0;
		} else {
			return -1;
		}
	}

	private synchronized boolean mergeStacks(short fromSlot, short toSlot, short qty) {

		if (!ItemBag.isValidSlot(fromSlot)) {
			return false;
		}

		if (!ItemBag.isValidSlot(toSlot)) {
			return false;
		}

		if (fromSlot == toSlot) {
			return false;
		}

		Equipment fromItem = this.slots[fromSlot];

		Equipment toItem = this.slots[toSlot];

		if (fromItem == null || toItem == null) {
			return false;
		}

		if (fromItem != null && toItem == null) {

			this.slots[toSlot] = fromItem;
			this.slots[toSlot].variant = toSlot;
			this.slots[fromSlot] = null;
			return true;
		}

		if (fromItem == null && toItem != null) {

			this.slots[fromSlot] = toItem;
			this.slots[fromSlot].variant = fromSlot;
			this.slots[toSlot] = null;
			return true;
		}

		// Requires 0 < qty <= the source count.
		if (qty <= 0 || fromItem.slot < qty) {
			return false;
		}

		int desiredToQuantity;
		int newTo = desiredToQuantity = qty + toItem.slot;
		// The target is capped at 99, and newFrom keeps the total constant: source 10, target 95,
		// qty 6 gives newTo = 99 and newFrom = 10+95-99 = 6, so only 4 move.
		if (desiredToQuantity >= 99) {
			newTo = 99;
		}

		int newFrom = fromItem.slot + toItem.slot - newTo;

		// Either slot that ends at zero is cleared below.
		this.slots[toSlot].slot = (byte) newTo;

		this.slots[fromSlot].slot = (byte) newFrom;
		if (this.slots[fromSlot].slot == 0) {
			this.slots[fromSlot] = null;
		}

		if (this.slots[toSlot].slot == 0) {
			this.slots[toSlot] = null;
		}
		return true;
	}

	private synchronized boolean alwaysTrue() {

		return true;
	}

	private static boolean isValidSlot(short slot) {

		if (slot < 0 || slot >= 190) {
			return false;
		}
		return true;
	}

	public final int countByKind(byte kind) {
		if (Clock.isStopped()) {
			return 0;
		}
		switch (kind) {
		// 40 reads slot 4 only, 41 and 42 sum over all equipment slots, and 75..77 read slot 3;
		// any other kind gives 0.
		case 40:
			return this.countRange(kind, 4, 4);
		case 41:
		case 42:
			return this.countRange(kind, 0, 19);
		case 75:
		case 76:
		case 77: {
			short slot = 3;
			if (this.slots[slot] == null) {
				// With slot 3 empty, kind 77 still reports 1, while 75 and 76 report 0.
				if (kind == 77) {
					return 1;
				}
				return 0;
			}
			return this.slots[slot].attributeValue(kind);
		}
		}
		return 0;
	}

	/**
	 * Inclusive range; empty slots add nothing.
	 */
	private int countRange(byte kind, int startSlot, int endSlot) {
		int count = 0;

		for (int i = startSlot; i <= endSlot; i++) {
			if (this.slots[i] != null) {
				count += this.slots[i].attributeValue(kind);
			}
		}
		return count;
	}

	public final int countAll(byte type) {
		int total = 0;
		// Sums sumAttribute(type) over all equipment slots 0..19.
		for (int i = 0; i <= 19; i++) {
			if (this.slots[i] != null) {
				total += this.slots[i].sumAttribute(type);
			}
		}
		return total;
	}

	public final void setActiveByTag(int categoryTag, boolean active) {
		for (short i = 0; i <= 19; i++) {
			// Selects equipment items whose enchantLevel equals categoryTag.
			if (this.slots[i] == null || this.slots[i].enchantLevel != categoryTag) {
				continue;
			}

			this.slots[i].setCrafted(active);

		}
	}

	public final void applyWear(int wearAmount) {
		for (short i = 0; i <= 19; i++) {
			int dur;
			if (this.slots[i] == null || !this.slots[i].isUsable()) {
				continue;
			}
			// A positive wearAmount restores and a negative one wears, with the result clamped to
			// 0..maxDurability: durability 5 with -8 becomes 0.
			if ((dur = this.slots[i].durability + wearAmount) < 0) {
				dur = 0;
			}

			if (dur > this.slots[i].maxDurability) {
				dur = this.slots[i].maxDurability;
			}

			this.slots[i].durability = (byte) dur;
		}
		// Called once after all slots are updated, even when no item changed.
		Game.updateBusyFlag();
	}

	public final void collectOwned(Vector items) {
		if (items == null) {
			return;
		}

		// The vector is emptied first, so it ends holding only this call's results.
		items.removeAllElements();

		for (short i = 20; i <= this.lastSlot; i++) {
			Equipment item;
			// Includes the id-10000 placeholders from removeFromSlot, since those are marked
			// pending.
			if ((item = this.slots[i]) != null && item.pending) {

				items.addElement(item);
			}
		}
	}

	public static String slotName(short slot) {
		// Returns an empty string for any index outside Strings.slotNames.
		if (slot < 0 || slot >= Strings.slotNames.length) {
			return "";
		}
		return Strings.slotNames[slot];
	}

	public final int markChild(short slot) {
		Equipment item;
		if ((item = this.slots[slot]) == null) {
			return -1;
		}

		// Only a locked item gets flag bit 2; an empty slot returns -1 and an unlocked item -2.
		if (!item.isLocked()) {
			return -2;
		}

		// ORs in the bit so other stateFlags bits survive.
		item.stateFlags |= 2;
		return 0;
	}
}
