/*
 * Lists the entries of Game.placeEntries as a table of name and description and offers a menu for
 * each entry. Selecting a row builds a menu whose options depend on the entry: 983 or 842
 * depending on Game.isValidId(typeId), and 843 only when price is above zero. Choosing 842 or 983
 * raises event 16. Choosing 843 raises event 17 unless the local player's state blocks it and a
 * warning is shown. showMenu builds a smaller menu and, for a non-empty entryText, a text box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class MapMenuScreen
		extends BaseScreen {
	private BracketBoard list;
	private ChoiceList menu;
	private TextBox dialog;

	/**
	 * The list is only built when placeEntries has entries. Otherwise list stays null and the screen
	 * shows nothing selectable.
	 */
	public MapMenuScreen() {
		super((short) 43);
		if (Game.placeEntries != null && 
			Game.placeEntries.size() > 0) { 
			int size = 
				Game.placeEntries.size();
			ItemData2[] arr = 
			        new ItemData2[size];
			Game.placeEntries.copyInto(arr);
			String[] headers={Strings.get(840),Strings.get(841)};
			String[][] items = 
				new String[size][2];
			for (int i=0;i<size;i++) {
				ItemData2 be = 
					arr[i];
				// A null element leaves its row's cells null but keeps its index in arr.
				if (be != null) {
					items[i][0] = be.name;
					items[i][1] = be.description;
				}
			}

			list = BracketBoard.createWithTitle(
	    			0, 0, 
	    			GameRenderer.screenWidth, 
	    			GameRenderer.screenHeight, 
	    			Strings.get(823), 
	    			headers, items);  
			list.items = arr;
    	}
	}

	/**
	 * A screen built after this call has no table until placeEntries is filled again.
	 */
	public final void refresh() {
	    Game.placeEntries = null;
	}

    public final void paint(
    		Graphics g, int w, int h) {
    	if (list != null)
    		list.paint(g, w, h);
    	if (dialog != null)
    		dialog.paint(g, w, h);
    	if (menu != null) 
    		menu.paintList(g);
  	}

    public final String getLabel() {
		return null;
	}

    public final void onEvent(int w, int h) {    
    	// While a menu is open it takes every key. 65537 closes menu and dialog, and 65536 or 53
    	// acts on the option. 52 and 54 go to the dialog when one exists, and any other key goes
    	// to the menu.
    	if (menu != null) {
		int key = w;
		int type = h;
		MapMenuScreen self = this;
		if (key == 65537) {
			self.menu = null;
			self.dialog = null;
			return;
		}
		if (key == 65536 || key == 53) {
			String title = null;
			if ((title = self.menu.getLabel()) != null) {
				// Both overlays close before the option is handled, so even a blocked 843 leaves
				// no menu. A null label leaves both open.
				self.menu = null;				
				self.dialog = null;
				if (Strings.get(842).equals(title) || 
					Strings.get(983).equals(title)) {
		    		self.notifyListener(8 + 8);
		    		return;
				} else if (Strings.get(843).equals(title)) {
					// hasActiveSibling is only called when isActive is false. If either
					// condition is true, a fixed warning is shown instead of event 17.
					if(Game.localPlayer.isActive() || Game.localPlayer.hasActiveSibling()) {
		                MainMidlet.loader.showMessage(
		                    Strings.getString(327),
		                     "\u8fd0\u9556\u65f6\u4e0d\u80fd\u4f7f\u7528\u5730\u56fe\u8df3\u8f6c\u529f\u80fd\uff01", 
		                    false);
		                return;
					}
					self.notifyListener(17);
				}
				// Option 43 and any unmatched label only close the overlays.
				return;
			}
			return;
	    } else if(self.dialog != null &&
	    		(key == 52 || key == 54)) {
	    	self.dialog.onEvent(key, type);
	    	return;
	    } else {
	    	self.menu.onEvent(key, type);
	    	return;
	    }
    	}
	
    	// Every key reaches the table first, and then the switch handles select and back.
    	if (list != null)
    		list.onEvent(w, h);
    	switch (w) {
    	case 53:
    	case 65536:
    	  ItemData2 item = 
    		  getSelectedItem();
    	  if (item == null)
    		  return;
     	  Vector vec = new Vector();
     	  vec.addElement(Strings.get(43));
     	   // An entry with a valid typeId and price 10 gives options 43, 983 and 843. One with an
     	   // invalid id and price 0 gives 43 and 842.
     	   if (Game.isValidId(item.typeId))
     		   vec.addElement(Strings.get(983));
     	  else
     		   vec.addElement(Strings.get(842));
     	  if (item.price > 0)
     		  vec.addElement(Strings.get(843));
     	  String[] arr = 
     	       new String[vec.size()];
     	  vec.copyInto(arr);
     	   menu = new ChoiceList(arr);
     	   menu.setColorScheme();            
    	  break;
    	case 65537:
    	case 65540:
    	   notifyListener(1);
    	   break;
      }
      return;
    }

    public final void release() {
    	if (list != null) 
            list.release();
    	if (dialog != null)
    		dialog.release();
    }

    /**
     * Null when there is no table, no selection, or the selection is not an ItemData2.
     */
    public final ItemData2 getSelectedItem() {
    	if (list == null)
    		return null;
    	Object obj = 
    		list.getSelectedItem();
    	if (obj == null)
    		return null;
    	if (!(obj instanceof ItemData2))
    		return null;
    	return (ItemData2) obj;
    }

    public final void showMenu() {
		ItemData2 item =
			getSelectedItem();
   		if (item == null)
   			return;
   		if (item.entryText == null) 
   			return;
   		String[] arr = null;
   		if (item.price > 0)
   			arr = new String[]{
   				Strings.get(43),
   				Strings.get(843)};
   		else
   			arr = new String[]{
   				Strings.get(43)};
   		// The width is the widest label plus 4, raised to 100 and then capped at screenWidth - 20.
   		// Labels 60 wide give 64, raised to 100, and on a 110-pixel screen the cap of 90 wins.
   		int width = 
   			Strings.maxWidth(arr) + 4;
   		if (width < 100)
   			width = 100;
   		if (width >= GameRenderer.screenWidth - 20)
   			width = GameRenderer.screenWidth - 20;
   		int height = 
   			GameRenderer.centerY - 10;
   		menu = new ChoiceList(
   			-1, GameRenderer.centerY + 5, width, height, 
   				arr);
   		menu.setColorScheme();
   		// An empty entryText shows the menu without a text box, while a null entryText shows nothing
   		// at all.
   		if (item.entryText.equals(""))
                    return;
   		dialog = TextBox.create(
   			null, item.entryText);
   	}
}
