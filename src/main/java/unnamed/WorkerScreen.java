/*
 * Shows a ten-row label/value board about a worker on a FarmPlot, and in mode 1 lets the player
 * pick its level and two tools. setWorker fills the board; until it runs, paint, onEvent and
 * updateMenu skip the board. Confirming row 0, 1 or 3 opens a ChoiceList, which takes all input
 * while it is open. A confirmed choice is written into the worker and echoed into the board cells.
 * Other actions are passed to the listener as codes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WorkerScreen extends BaseScreen {
	/**
	 * Row captions in board order: 0 level, 1–2 first tool and its text, 3–4 second tool and its
	 * text, then 5 to 9. setWorker fills its values array with the same indices.
	 */
	private static String[] labels = {
		Strings.get(1297),
		Strings.get(1298) + "1",
		Strings.get(1299),
		Strings.get(1298) + "2",
		Strings.get(1299),
		Strings.get(1300),
		Strings.get(1313),
		Strings.get(1301),
		Strings.get(1302),
		Strings.get(1304)
	};
	private BracketBoard menu;
	/**
	 * kind tells onEvent which choice the list holds: 1 is the level, 2 the first tool, 3 the
	 * second tool.
	 */
	private ChoiceList dialog;
	public FarmPlot worker;
	private String title;
	/**
	 * 1 is the editable mode, 2 shows a hint once the worker's endTime has passed, and 3 shows
	 * "--" as the wage.
	 */
	public byte mode;

	public WorkerScreen() {
		super((short) 0x97);
		this.width = GameRenderer.screenWidth;
		this.height = GameRenderer.screenHeight;
	}

	public final void refresh() {
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		GameRenderer.drawFramedPanel(g, this.x, this.y, this.width, this.height, 0xfef8b6);

		if (this.menu != null) {
			this.menu.paint(g, offsetX, offsetY);
		}
		if (this.dialog != null) {
			this.dialog.paintList(g);
		} else {
			String hint = "";
			switch (this.mode) {
				case 1:
					hint = Strings.get(1315);
					break;
				case 2:
					if (this.worker != null) {
						// In mode 2 the hint appears only once endTime has passed; before that
						// an empty string is drawn.
						if (Clock.getTimeMillis() >= this.worker.endTime) {
							hint = Strings.get(1316);
						}
					}
					break;
				case 3:
					hint = Strings.get(1317);
					break;
			}
			// The hint is drawn only while bobPhase is 1, so it blinks. It sits centred on the
			// free line below the board.
			if (GameRenderer.bobPhase == 1) {
				g.setColor(0xff0000);
				g.drawString(hint, GameRenderer.centerX, GameRenderer.screenHeight, 33);
			}
		}
	}

	public final String getLabel() {
		String label = null;
		if (Clock.checkHashB()) {
			return null;
		}
		if (this.dialog != null) {
			label = this.dialog.getLabel();
		}
		return label;
	}

	public final void onEvent(int action, int code) {
		if (this.dialog != null) {
			int selected = code;
			int keyCode = action;
			WorkerScreen self = this;
			// 65537 closes the list with no change, and 65536 or 53 confirm the highlighted entry.
			// Any other action is passed to the list.
			if (keyCode == 65537) {
				self.dialog = null;
				return;
			}
			if (keyCode == 65536 || keyCode == 53) {
				String selectedText = self.dialog.getLabel();
				int selectedIndex = self.dialog.getSelectedIndex();
				if (selectedText == null) {
					return;
				}
				// The fallback list built when no gem fits holds only entry 43, so confirming it
				// ends here.
				if (Strings.get(43).equals(selectedText) || Strings.get(55).equals(selectedText)) {
					self.dialog = null;
					return;
				}
				// Index 0 to 3 becomes level 1 to 4. The row written is row 0, because the board
				// gets no events while the list is open. Row 5 and rows 7 to 9 depend on the
				// level, so they are recomputed.
				if (self.dialog.kind == 1) {
					self.worker.level = selectedIndex + 1;
					self.dialog = null;
					String text = String.valueOf(self.worker.level) + "级工人" + "(" + TextUtil.colorize("选择工人", 0xff0000) + ")";
					BracketBoard board = self.menu;
					board.setCell(board.selectedIndex, 1, text);
					self.menu.setCell(5, 1, FarmPlot.calcYield(self.worker.baseValue, self.worker.level, self.worker.growSeconds) + Strings.get(929));
					self.updateMenu();
					return;
				}
				if (self.dialog.kind == 2 || self.dialog.kind == 3) {
					if (Strings.get(43).equals(selectedText)) {
						self.dialog = null;
						return;
					}
					int id = 0;
					String name = "无道具";
					String description = "";
					// Entry 396 leads every tool list and clears the slot to id 0 with the fixed
					// empty-slot name. Any other entry must carry an Equipment; without one, the
					// list stays open.
					if (!Strings.get(396).equals(selectedText)) {
						Equipment gem = (Equipment) self.dialog.getSelectedItemData();
						if (gem == null) {
							return;
						}
						id = gem.id;
						name = gem.name;
						description = gem.description;
					}
					// Kind 2 writes equipA, title, subtitle and rows 1–2, and kind 3 writes
					// equipB, note, hint and rows 3–4. updateMenu then refreshes rows 7 to 9.
					if (self.dialog.kind == 2) {
						self.worker.equipA = id;
						self.worker.title = name;
						self.worker.subtitle = description;
						self.menu.setCell(1, 1, name + "(" + TextUtil.colorize("选择道具", 0xff0000) + ")");
						self.menu.setCell(2, 1, description);
					} else if (self.dialog.kind == 3) {
						self.worker.equipB = id;
						self.worker.note = name;
						self.worker.hint = description;
						self.menu.setCell(3, 1, name + "(" + TextUtil.colorize("选择道具", 0xff0000) + ")");
						self.menu.setCell(4, 1, description);
					}
					self.updateMenu();
					self.dialog = null;
					return;
				}
			}
			self.dialog.onEvent(keyCode, selected);
			return;
		}
		if (this.menu != null) {
			switch (action) {
				case 53:
					int idx = this.menu.selectedIndex;
					// Outside mode 1 this returns early, so the board does not get the confirm
					// either.
					if (this.mode != 1) {
						return;
					}
					if (idx == 0) {
						this.showWorkerChoices();
						break;
					}
					if (idx == 1) {
						this.dialog = this.buildToolList(1);
						if (this.dialog != null) {
							this.dialog.kind = 2;
						}
						break;
					}
					if (idx == 3) {
						this.dialog = this.buildToolList(3);
						if (this.dialog != null) {
							this.dialog.kind = 3;
						}
						break;
					}
					// Rows 2 and 4 call the listener, with 20 or 21, only when that slot holds a
					// tool id above 0.
					if (idx == 2) {
						if (this.worker.equipA > 0) {
							this.notifyListener(20);
						}
						break;
					}
					if (idx == 4 && this.worker.equipB > 0) {
						this.notifyListener(21);
					}
					break;
				case 65536:
					this.notifyListener(0);
					break;
			}
			this.menu.onEvent(action, code);
		}
		// Also runs when there is no board: 53 and 65536 stop here, while 65537 and 65540 send
		// listener code 1.
		switch (action) {
			case 53:
			case 65536:
				return;
			case 65537:
			case 65540:
				this.notifyListener(1);
				break;
		}
	}

	public final void release() {
		GameRenderer.tickBlink();
		// Outside mode 1, row 8's status is rewritten on every call so that it keeps pace with
		// time.
		if (this.menu != null && this.mode != 1) {
			this.menu.setCell(8, 1, this.worker.getStatusText());
		}
	}

	/**
	 * Must use the same row 7 to 9 formulas as setWorker. Mode 1 shows values from getTimeWithBonus and
	 * the time methods; other modes show the stored points, status and harvest time.
	 */
	private void updateMenu() {
		if (this.menu == null) {
			return;
		}
		if (this.mode == 1) {
			this.menu.setCell(7, 1, this.worker.getTimeWithBonus(Game.groupCount) + "点");
			this.menu.setCell(8, 1, TrainingSlotPanel.formatDuration(this.worker.getTotal(), false));
			this.menu.setCell(9, 1, TrainingSlotPanel.formatDuration(this.worker.getBonusSeconds(), false));
		} else {
			this.menu.setCell(7, 1, this.worker.stock + "点");
			this.menu.setCell(8, 1, this.worker.getStatusText());
			this.menu.setCell(9, 1, TrainingSlotPanel.formatDuration(this.worker.getGrowSeconds(), false));
		}
	}

	/**
	 * A null worker is ignored. Mode 1 resets the level to 1 and adds a red prompt to rows 0, 1
	 * and 3. A tool slot shows its stored name only when its id is above 0.
	 */
	public final void setWorker(FarmPlot worker, byte mode) {
		if (worker == null) {
			return;
		}
		this.worker = worker;
		this.title = FarmPlot.typeNameOf(this.worker.type) + " " + this.worker.baseValue + Strings.get(242);
		this.mode = mode;

		int count = labels.length;
		String[] values = new String[count];
		boolean hireMode = false;
		if (mode == 1) {
			hireMode = true;
		}
		if (hireMode) {
			this.worker.level = 1;
			values[0] = this.worker.level + "级工人" + "(" + TextUtil.colorize("选择工人", 0xff0000) + ")";
		} else {
			values[0] = this.worker.level + "级工人";
		}
		String tool1 = "无道具";
		if (this.worker.equipA > 0) {
			tool1 = this.worker.title;
		}
		if (hireMode) {
			tool1 = tool1 + "(" + TextUtil.colorize("选择道具", 0xff0000) + ")";
		}
		values[1] = tool1;
		values[2] = this.worker.subtitle;
		String tool2 = "无道具";
		if (this.worker.equipB > 0) {
			tool2 = this.worker.note;
		}
		if (hireMode) {
			tool2 = tool2 + "(" + TextUtil.colorize("选择道具", 0xff0000) + ")";
		}
		values[3] = tool2;
		values[4] = this.worker.hint;
		values[5] = FarmPlot.calcYield(this.worker.baseValue, this.worker.level, this.worker.growSeconds) + Strings.get(929);

		String wage;
		if (this.mode == 3) {
			wage = "--";
		} else {
			wage = TextUtil.colorize("" + Game.localPlayer.getStat((byte) 109), 0xff) + Strings.get(929);
		}
		values[6] = wage;

		if (this.mode == 1) {
			values[7] = this.worker.getTimeWithBonus(Game.groupCount) + "点";
			values[8] = TrainingSlotPanel.formatDuration(this.worker.getTotal(), false);
			values[9] = TrainingSlotPanel.formatDuration(this.worker.getBonusSeconds(), false);
		} else {
			values[7] = this.worker.stock + "点";
			values[8] = this.worker.getStatusText();
			values[9] = TrainingSlotPanel.formatDuration(this.worker.getGrowSeconds(), false);
		}

		String[][] data = new String[count][2];
		for (int i = 0; i < count; i++) {
			data[i][0] = labels[i];
			data[i][1] = values[i];
		}
		// The board ends one font line above the screen bottom, leaving room for the hint that
		// paint draws there.
		this.menu = BracketBoard.createWithTitle(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight - Strings.fontHeight, this.title, null, data);
	}

	private void showWorkerChoices() {
		if (this.worker == null) {
			return;
		}
		String[] choices = new String[4];
		String[] details = new String[4];
		for (int i = 0; i < 4; i++) {
			String label = (i + 1) + "级工人";
			choices[i] = label;
			details[i] = label + "\n" + "将提高设备生产效率, 使其获得更好的生产";
		}
		this.dialog = ChoiceList.createSimple(choices, details);
		this.dialog.kind = 1;
	}

	/**
	 * Stores the list in dialog and also returns it. Without a scene bag it returns null, and the
	 * caller then clears dialog.
	 */
	private ChoiceList buildToolList(int slotType) {
		Vector choices = new Vector();
		Vector details = new Vector();
		Vector dataItems = new Vector();
		choices.addElement(Strings.get(396));
		details.addElement("不使用道具");
		dataItems.addElement(null);
		ItemBag bag = Game.getSceneData();
		if (bag == null) {
			return null;
		}
		// Scans bag slots 20 to 49 for gems and skips any gem whose gemLevel matches the other
		// slot's. This list therefore never offers a gem of that level.
		for (short slot = 20; slot <= 49; slot++) {
			Equipment gem = bag.getItemSlot(slot);
			if (gem == null || !gem.isGem()) {
				continue;
			}
			if (slotType == 1 && Equipment.gemLevel(gem.id) == Equipment.gemLevel(this.worker.equipB)) {
				continue;
			}
			if (slotType == 3 && Equipment.gemLevel(gem.id) == Equipment.gemLevel(this.worker.equipA)) {
				continue;
			}
			String amount = "";
			if (gem.slot > 1) {
				amount = " x " + gem.slot;
			}
			choices.addElement(gem.name + amount);
			details.addElement(gem.description);
			dataItems.addElement(gem);
		}
		String[] choiceArray;
		String[] detailArray;
		Equipment[] dataArray;
		// If only entry 396 is present, no gem fits; the list becomes the single entry 43 with
		// empty item data.
		if (choices.size() == 1) {
			choiceArray = new String[]{Strings.get(43)};
			detailArray = new String[]{"你没有更多可使用的农场道具!"};
			dataArray = new Equipment[0];
		} else {
			choiceArray = new String[choices.size()];
			detailArray = new String[choices.size()];
			dataArray = new Equipment[choices.size()];
			choices.copyInto(choiceArray);
			details.copyInto(detailArray);
			dataItems.copyInto(dataArray);
		}
		this.dialog = ChoiceList.createSimple(choiceArray, detailArray);
		this.dialog.setItemData(dataArray);
		return this.dialog;
	}
}
