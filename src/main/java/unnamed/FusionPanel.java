/*
 * Collects two picks from an ItemBag and shows the outcome in a one-column BracketBoard whose rows
 * have fixed roles: row 0 and row 2 are the two pick slots, rows 1, 3 and 6 to 10 receive results,
 * and row 11 opens a help dialog. Confirming on row 0 or 2 opens a ChoiceList of special items
 * from bag slots 20 to 49, and choosing one stores its slot id in firstPick or secondPick,
 * rewrites the row and notifies the listener with 24. showResult later fills the result rows from
 * an int array. Events go to an open help dialog first, then to an open picker, and only otherwise
 * to the board.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FusionPanel extends BaseScreen {
	/**
	 * ItemBag slot ids chosen for row 0 and row 2; -1 means none yet.
	 */
	public int firstPick = -1;
	public int secondPick = -1;
	public ItemBag petList = null;
	private BracketBoard listView;
	private ChoiceList pickerMenu = null;
	private TextBox infoDialog = null;

	/**
	 * Needs at least 12 values: the six-value summary from result[1..6] goes to row 1 when
	 * result[0] is 1 and to row 3 otherwise; result[7..9] fill rows 6 to 8, result[10] is
	 * substituted into row 9's template, and result[11] indexes Strings.labelIds for row 10, which
	 * is left as it is when out of range.
	 */
	public final void showResult(int[] result) {
		if (result == null || result.length < 12)
			return;
		int row = 1;
		int type = result[0];
		if (type != 1)
			row = 3;

		StringBuffer buffer = new StringBuffer();
		// Each label is followed by its value and a comma, except the last one, so six values give
		// one comma-separated line.
		buffer.append(new StringBuffer().append(Strings.attributeName(4)).append(result[1]).append(",").toString());
		buffer.append(new StringBuffer().append(Strings.attributeName(5)).append(result[2]).append(",").toString());
		buffer.append(new StringBuffer().append(Strings.attributeName(9)).append(result[3]).append(",").toString());
		buffer.append(new StringBuffer().append(Strings.attributeName(8)).append(result[4]).append(",").toString());
		buffer.append(new StringBuffer().append(Strings.attributeName(7)).append(result[5]).append(",").toString());
		buffer.append(new StringBuffer().append(Strings.attributeName(6)).append(result[6]).toString());
		this.listView.setCell(row, 0, buffer.toString());
		this.listView.setCell(6, 0, PetPanel.formatBonus(result[7], true));
		this.listView.setCell(7, 0, PetPanel.formatBonus(result[8], true));
		this.listView.setCell(8, 0, PetPanel.formatBonus(result[9], true));
		this.listView.setCell(9, 0,
				ResourceStrings.replaceToken("\u4e3b\u5ba0\u7269\u5c06\u6709%U%\u51e0\u7387\u9886\u609f", new StringBuffer().append("").append(result[10]).toString()));
		int idx = result[11];
		if (idx >= 0 && idx < Strings.labelIds.length) {
			String text = new StringBuffer().append(Strings.get(Strings.labelIds[idx])).append(Strings.get(891))
					.append(Strings.get(12)).toString();
			this.listView.setCell(10, 0, TextUtil.colorize(text, 16711680));
		}
	}

	/**
	 * The board is one font height shorter than the screen, leaving the bottom strip for the
	 * prompt drawn in paint, and lockLayout makes its over-wide rows scroll when selected.
	 */
	public FusionPanel() {
		super((short) 171);
		this.width = GameRenderer.screenWidth;
		this.height = GameRenderer.screenHeight;
		this.petList = Game.getSceneData();
		// The array positions fix the row indexes that onEvent and showResult address.
		String[] texts = new String[12];
		texts[0] = describeSlot(0, "--");
		texts[1] = "--";
		texts[2] = describeSlot(2, "--");
		texts[3] = "--";
		texts[4] = "\u5408\u6210\u7ed3\u679c";
		texts[5] = "\u4e3b\u5ba0\u7269\u5c06\u83b7\u5f97\u5982\u4e0b\u4e00\u9879\u5c5e\u6027\u7684\u589e\u51cf\u6548\u679c";
		texts[6] = "--";
		texts[7] = "--";
		texts[8] = "--";
		texts[9] = ResourceStrings.replaceToken("\u4e3b\u5ba0\u7269\u5c06\u6709%U%\u51e0\u7387\u9886\u609f", "0");
		texts[10] = "--";
		texts[11] = TextUtil.colorize("(\u67e5\u770b\u5ba0\u7269\u878d\u5408\u7cfb\u7edf\u8bf4\u660e)", 255);
		String[][] cells = new String[12][1];
		for (int i = 0; i < 12; i++)
			cells[i][0] = texts[i];
		// Headers are null, so the board takes its single column from cells.
		this.listView = BracketBoard.createWithTitle(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight
				- Strings.fontHeight, new StringBuffer().append(Strings.get(782)).append(Strings.get(981)).toString(),
				null, cells);
		this.listView.lockLayout(true);
	}

	/**
	 * Slots 0 and 2 get a colored prefix and a slot label before the item name; any other slot
	 * gives the plain placeholder.
	 */
	private static String describeSlot(int slot, String itemName) {
		if (slot == 0)
			return new StringBuffer().append(TextUtil.colorize("\uff08\u9009\u62e9\u5ba0\u7269\uff09", 255)).append(
					"\u4e3b\u5ba0\u7269\uff1a").append(itemName).toString();
		else if (slot == 2)
			return new StringBuffer().append(TextUtil.colorize("\uff08\u9009\u62e9\u5ba0\u7269\uff09", 255)).append(
					"\u526f\u5ba0\u7269\uff1a").append(itemName).toString();
		else
			return "--";
	}

	public final void refresh() {
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		GameRenderer.drawFramedPanel(g, this.x, this.y, this.width, this.height, 16709814);
		if (this.listView != null)
			this.listView.paint(g, offsetX, offsetY);
		// The prompt is drawn only while GameRenderer.bobPhase is 1, centred on the bottom edge
		// (anchor 33 is HCENTER | BOTTOM).
		if (GameRenderer.bobPhase == 1) {
			g.setColor(16711680);
			g.drawString("\u6309\u786e\u5b9a\u5f00\u59cb\u878d\u5408", GameRenderer.centerX, GameRenderer.screenHeight, 33);
		}
		// The picker and the help dialog are drawn after the board so they cover it.
		if (this.pickerMenu != null)
			this.pickerMenu.paint(g, offsetX, offsetY);
		if (this.infoDialog != null)
			this.infoDialog.paint(g, offsetX, offsetY);
	}

	public final String getLabel() {
		return null;
	}

	public final void onEvent(int eventCode, int param) {
		// 65537 or 65536 close the help dialog; every other code goes to it.
		if (this.infoDialog != null) {
			if (eventCode == 65537 || eventCode == 65536)
				this.infoDialog = null;
			else
				this.infoDialog.onEvent(eventCode, param);
		} else if (this.pickerMenu != null) {
			int key = param;
			int action = eventCode;
			FusionPanel self = this;
			if (action == 65537)
				self.pickerMenu = null;
			else if (action == 65536 || action == 53) {
				String selectedText = self.pickerMenu.getLabel();
				if (selectedText == null)
					return;
				if (self.petList == null)
					return;
				// Confirming on the Strings.get(43) entry that buildPicker puts first, or on
				// Strings.get(55), just closes the picker.
				if (Strings.get(43).equals(selectedText) || Strings.get(55).equals(selectedText)) {
					self.pickerMenu = null;
					return;
				}
				Object selectedData = self.pickerMenu.getSelectedItemData();
				if (selectedData == null)
					return;
				int itemId = ((Integer) selectedData).intValue();
				BracketBoard board = self.listView;
				// The board gets no events while the picker is open, so its selected row is still
				// the slot, 0 or 2, that opened it.
				int slot = board.selectedIndex;
				if (slot == 0)
					self.firstPick = itemId;
				else if (slot == 2)
					self.secondPick = itemId;
				Equipment item = self.petList.getItemSlot((short) itemId);
				// An empty bag slot leaves the picker open and reports nothing.
				if (item != null) {
					String entry = describeSlot(slot, new StringBuffer().append(item.name).append(" ").append(
							item.requiredStrength).append(Strings.get(242)).toString());
					self.listView.setCell(self.listView.selectedIndex, 0, entry);
					self.pickerMenu = null;
					self.notifyListener(24);
				}
			} else {
				self.pickerMenu.onEvent(action, key);
			}
		} else {
			if (this.listView != null) {
				switch (eventCode) {
				case 53:
					if (this.listView.selectedIndex == 0)
						this.buildPicker(0);
					else if (this.listView.selectedIndex == 2)
						this.buildPicker(2);
					else if (this.listView.selectedIndex == 11) {
						this.infoDialog = TextBox.create(1, "\u5ba0\u7269\u878d\u5408\u8bf4\u660e", Strings.get(1375));
						this.infoDialog.state = 0;
					}
					break;
				case 65536:
					this.notifyListener(0);
					break;
				}

				// Every event also reaches the board, which moves its selection on 56 and 50 and
				// calls its own listener on the confirm and cancel codes.
				this.listView.onEvent(eventCode, param);
			}
			// 65537 and 65540 report 1 here; 65536 was already reported as 0 above.
			switch (eventCode) {
			case 53:
			case 65536:
				break;
			case 65537:
			case 65540:
				this.notifyListener(1);
				break;
			}

		}
	}

	public final int getSelectedRow() {
		return this.listView.selectedIndex;
	}

	/**
	 * Returns null and leaves pickerMenu unchanged when petList is null; otherwise the list starts
	 * with the Strings.get(43) entry carrying id -1, then each special item in slots 20 to 49 not
	 * already picked for the other slot.
	 */
	private ChoiceList buildPicker(int slot) {
		Vector labels = new Vector();
		Vector ids = new Vector();
		if (this.petList == null)
			return null;
		labels.addElement(Strings.get(43));
		ids.addElement(new Integer(-1));
		for (short idx = 20; idx <= 49; idx++) {
			Equipment item = this.petList.getItemSlot(idx);
			if (item != null && item.isSpecial()) {
				// a pet already chosen for the other slot is not offered again
				if (slot == 0 && idx == this.secondPick)
					continue;
				if (slot == 2 && idx == this.firstPick)
					continue;
				labels.addElement(
						new StringBuffer().append(item.name).append(" ").append(item.requiredStrength).append(
								Strings.get(242)).toString());
				ids.addElement(new Integer(idx));
			}
		}

		String[] labelArr = new String[labels.size()];
		Integer[] idArr = new Integer[ids.size()];
		// Both vectors are appended together, so label i and id i always describe the same entry.
		ids.copyInto(idArr);
		labels.copyInto(labelArr);
		this.pickerMenu = new ChoiceList(labelArr);
		this.pickerMenu.setColorScheme();
		this.pickerMenu.setItemData(idArr);
		return this.pickerMenu;
	}

	/**
	 * Calls GameRenderer.tickBlink() and releases the help dialog when one is open.
	 */
	public final void release() {
		GameRenderer.tickBlink();
		if (this.infoDialog != null)
			this.infoDialog.release();
	}
}
