/*
 * Shows a two-column table built from the records in Game.chatLines, with overlays stacked on it:
 * a row action menu, a details or notice text box, and a confirmation menu. onEvent sends each key
 * to the menu if one is open, else to the dialog, else to the table, so only the topmost layer
 * reacts. The action labelled Strings.get(897) goes through a dialog and then the kind 1
 * confirmation menu, which decides whether event 18 is raised.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListPanel 
		extends BaseScreen {
	private BracketBoard list;
	/**
	 * kind 0 is the row action menu and kind 1 the confirmation built after accepting a kind 2
	 * dialog.
	 */
	private ChoiceList menu;
	/**
	 * kind 3 is a read-only details or notice box, and kind 2 leads to the confirmation menu when
	 * accepted.
	 */
	private TextBox dialog;

	/**
	 * Builds the table from Game.chatLines. If chatLines is null, list stays null, and paint,
	 * onEvent and getSelectedItem all allow for that.
	 */
	public ItemListPanel() {
		super((short) 127);
		if (Game.chatLines == null)
			return;
		String title = Strings.get(892);
		String[] headers={Strings.get(893),Strings.get(894)};
		int size = 
			Game.chatLines.size();
		String items[][] = 
			new String[size][headers.length];
		TimeRecord arr[] = null;
		for (int i=0;i<size;i++) {
			TimeRecord item = 
				(TimeRecord) Game.chatLines.elementAt(i);
			// A null entry leaves its row's cells null, but the array copied below keeps the same
			// index, so rows and records stay aligned.
			if (item != null) {
				// The row whose id equals Game.detailChecksum is drawn in red in both columns.
				// refresh sets detailChecksum to -1.
				if(item.id == Game.detailChecksum) {
					items[i][0] = TextUtil.color(item.phone, 0xff0000);
					items[i][1] = TextUtil.color(item.name + Strings.get(895), 0xff0000);
				} else {
					items[i][0] = item.phone;
					items[i][1] = item.name + Strings.get(895);
				}
			}
		}
		// arr is copied in Vector order, so list.items[i] is the record behind table row i.
		arr = new TimeRecord[size];
		Game.chatLines.copyInto(arr);

    	list = 
    		BracketBoard.createWithTitle(
    				0, 0, 
    				GameRenderer.screenWidth, 
    				GameRenderer.screenHeight, 
    				title, 
    				headers, items);  
    	list.items = arr;
    }

	/**
	 * Clears the cached records and the highlight id. A panel built afterwards has no table until
	 * chatLines is set again.
	 */
	public final void refresh() {
	    Game.chatLines = null;
	    Game.detailChecksum=-1;
	}

    public final void paint(
    		Graphics g, int w, int h) {
    	// Painted as table, then dialog, then menu, so the menu draws over the rest.
    	if (list != null)
    		list.paint(g, w, h);
        if (dialog != null)
        	dialog.paint(g, w, h);
    	if (menu != null)
    		menu.paintList(g);
    }

    public final String getLabel() {
    	if(menu != null)
    		return menu.getLabel();
    	return null;	
    }

    /**
     * w is the key code and h goes on as the event type. 65536 and 53 act as select and 65537 as
     * back at every layer.
     */
    public final void onEvent(
    		int w, int h) {
    	if(menu != null) {
    		int key = w;
			int type = h;
			ItemListPanel self = this;
			if (key == 65537) {
				self.menu = null;
				return;
			}
			if (key == 65536 ||
					key == 53) {
				String title = null;
				// A null label leaves the menu open.
				if ((title = self.menu.getLabel()) != null) { 
					if (Strings.get(43).equals(title) || Strings.get(55).equals(title)) {
						self.menu = null;
						return;
					}
					// kind 1 is the yes/no confirmation built in the dialog branch below.
					// Only option 54 raises event 18, and any other answer just closes it.
					if(self.menu.kind == 1) {
						if(Strings.get(54).equals(title))
							self.notifyListener(18);
						self.menu = null;
						return;	
					}

					int kind = 0;
					String msg = null;
					TimeRecord item = null;
					// Details shows a kind 3 box of the selected record's fields. With no
					// selection nothing changes and the menu stays open.
					if (Strings.get(896).equals(title)) {
						if ((item = self.getSelectedItem()) != null) {
							if(item != null) {
								TimeRecord value = item;
								StringBuffer buf = new StringBuffer();
								buf.append(Strings.get(905)).append(": ").append(TextUtil.color(value.phone, 255)).append("\n");
								buf.append(Strings.get(906)).append(": ").append(TextUtil.color(value.address, 255)).append("\n");
								buf.append(Strings.get(907)).append(": ").append(TextUtil.color(value.remark, 255)).append("\n");
								buf.append(Strings.get(908)).append(": ").append(TextUtil.colorize(value.home + "-" + value.status + Strings.get(242), 0x8E569B)).append("\n");
								buf.append(Strings.get(909)).append(": ").append("\n").append(TextUtil.color(value.describe(false), 0xff0000)).append("\n");
								buf.append(Strings.get(910)).append(": ").append(TextUtil.colorize(value.title, 0x9F3C)).append("\n");
								buf.append(Strings.get(911)).append(": ").append(TextUtil.colorize(value.level + "/" + value.pageNo, 0x9F3C)).append("\n");
								msg = buf.toString();  
							} else
								msg= "";
							self.dialog = new TextBox(2);
							self.dialog.kind = 3;
							self.dialog.setColors(-1, -1,
									0x4A3F34, 0xFEF9B6);
							int sx = 0;
							int sy = 0;
							int sw = GameRenderer.screenWidth;
							int sh = GameRenderer.screenHeight;
							self.dialog.setContent(
									title, msg, sx, sy, sw, sh, -1);
							self.menu = null;
							return;
						}
						return;
					} else if(Strings.get(897).equals(title)) {
						String buf = null;
						// If the check fails, a kind 3 notice replaces the action. Otherwise a
						// kind 2 dialog leads to the confirmation menu.
						// The check: the player leads its own clan (tag is the clan id, r=84's cid=).
						if (!Game.localPlayer.matchesGroup(Game.localPlayer.tag)) {
							kind = 3;  
							buf = Strings.get(1275);
						} else {
							if ((item = self.getSelectedItem()) == null)
								return;
							kind = 2;
							String msgs[] = new String[4];
							msgs[0] = TextUtil.color(item.name, 0xAE0E48);
							msgs[1] = TextUtil.color(item.phone, 0xff);
							msgs[2] = TextUtil.color(item.describe(false), 0xff0000);
							msgs[3] = TextUtil.color(item.name, 0xAE0E48);
							buf = ResourceStrings.replaceTokens(Strings.get(1276), msgs);	
						}
						self.dialog = new TextBox(2);
						self.dialog.kind = (short) kind;
						self.dialog.setColors(-1, -1,
								0x4A3F34, 0xFEF9B6);
						int sx = 0;
						int sy = 0;
						int sw = GameRenderer.screenWidth;
						int sh = GameRenderer.screenHeight;
						self.dialog.setContent(
								title, buf, sx, sy, sw, sh, -1);
					}
					// Event 0 is raised after the 897 dialog is built. It is also raised for any
					// other option, such as 898, which does nothing else here.
					self.notifyListener(0);
					self.menu = null;
					return;
				}
			} else {
				self.menu.onEvent(key, type);
			}
    		return;
    	}
		if (dialog != null) {
    		 if(w == 65537) {
				dialog = null;
				return;
			} 
			if (w == 65536 ||w == 53) {
				// Accepting a kind 3 box only closes it. Accepting a kind 2 box replaces it with a
				// one-line kind 1 confirmation menu naming the selected record.
				if (dialog.kind == 3) {
					dialog = null;
					return;
				}
				dialog = null;
				String msg;
				int cy, offx, offy;
				// With centerY 160 and screenHeight 320, cy is 85, offx is 85 + 100 + 5 = 190 and
				// offy is 130.
				cy = GameRenderer.centerY - 75;
				offx = offy = 0;
				offx = cy + 100 + 5;
				offy = GameRenderer.screenHeight - offx;
				msg = Strings.get(389) + Strings.get(897) + "(" + getSelectedItem().name + ")" + "?";
				menu = new ChoiceList(-1, offx, -1, offy, Strings.dialogTitle, null, -1, cy, -1, 100, new String[]{msg}, null);
				menu.kind = 1;
				menu.setColorScheme();  
			} else {
				dialog.onEvent(w, h);
			}
			return;
    	}
		// The table sees every key, select included, before the switch acts on the same key.
		if(list != null) {
			list.onEvent(w, h);
		}
			
		switch (w) {
			case 53:
			case 65536:
				TimeRecord item = getSelectedItem();
				if (item != null) {
		    		Vector vfs = new Vector();
		    		vfs.addElement(Strings.get(43));
		    		vfs.addElement(Strings.get(896));
		    		vfs.addElement(Strings.get(897));
		    		vfs.addElement(Strings.get(898));
		    		String[] strs = new String[vfs.size()];
		    		vfs.copyInto(strs);
					menu = new ChoiceList(strs);
					menu.kind = 0;
					menu.setColorScheme();  
				}        			
				break;
			case 65537:
			case 65540:
				notifyListener(1);
		       	break;
		}
	}

    public final void release() {
    	if (dialog != null) {
    		dialog.release();
    	}
    }

    /**
     * Returns null when there is no table, no selection, or the selection is not a TimeRecord, so
     * callers must check.
     */
    public final TimeRecord getSelectedItem() {
    	if (list == null)
    		return null;
    	Object obj = list.getSelectedItem();
    	if (obj == null)
    		return null;
    	if (!(obj instanceof TimeRecord))
    		return null;
    	return (TimeRecord) obj;
    }
}
