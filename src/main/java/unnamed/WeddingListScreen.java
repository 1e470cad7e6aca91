/*
 * Shows wedding entries as a two-column BracketBoard under a title bar, with the title and prompt
 * text chosen by mode. The constructor stores the vector and builds the table once, keeping the
 * entry array on the board so a selected row can be returned as a WeddingEntry. Keys go to the
 * board first, then confirm and back keys are reported to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wedding list screen.
 * Shows the list of wedding entries in one of two modes: 1 (application list) or
 * 0 (ceremony list). The list itself is a {@link BracketBoard}.
 */
public final class WeddingListScreen extends BaseScreen {

    private Vector entries = new Vector();   // of WeddingEntry
    private BracketBoard list;
    /**
     * Height of the title bar, also used to place and size the board beneath it.
     */
    private static final int bottomMargin = Strings.lineHeight + 4;
    private String title = "";
    public int mode = -1;

    public WeddingListScreen(Vector v, int mode) {
        super((short) 212);
        entries = v;
        this.mode = mode;
        buildList();
    }

    private void buildList() {
        if (mode == 1) {
            title = "婚礼申请列表";
        } else if (mode == 0) {
            title = "婚礼举行列表";
        }
        // An empty or null vector leaves list null. paint, onEvent and getSelectedEntry all check
        // for that.
        if (entries == null || entries.size() <= 0) {
            return;
        }
        String[] cols = { Strings.getString(893), Strings.getString(14) };
        WeddingEntry[] arr = new WeddingEntry[entries.size()];
        // Copies the vector into an array so that rows and board items share the same indices.
        entries.copyInto(arr);
        String[][] data = new String[arr.length][2];
        for (int i = 0; i < arr.length; i++) {
            WeddingEntry e = arr[i];
            // A null entry leaves both cells of its row null.
            if (e == null) {
                continue;
            }
            data[i][0] = e.name;
            // A flag of 0 shows a fixed status text; any other value joins the entry's text and
            // note with an ampersand.
            data[i][1] = "" + (e.flag == 0 ? "空闲" : (e.text + " & " + e.note));
        }
        // The board is 2 pixels taller than the space below the bar, and paint sets its y to
        // bottomMargin minus 2, so its bottom lands exactly on the screen bottom.
        list = BracketBoard.create(GameRenderer.screenWidth,
                GameRenderer.screenHeight - bottomMargin + 2, cols, data);
        list.lockLayout(true);
        list.items = arr;
    }

    public final String describeEntry(WeddingEntry e) {
        StringBuffer sb = new StringBuffer();
        // Mode 1 builds a two-line question naming the entry and its style (kind 1 chooses the
        // first style), mode 0 returns a fixed sentence, and any other mode returns an empty
        // string.
        if (mode == 1) {
            String kind = (e.kind == 1) ? "中式" : "西式";
            sb.append("是否选择在" + e.name + "进行" + kind + "婚礼？");
            sb.append("\n");
            sb.append("（扣取婚礼费用399金）");
        } else if (mode == 0) {
            sb.append("我要去参加婚礼！（需有婚礼请帖或您是婚礼举办人）");
        }
        return sb.toString();
    }

    public final void refresh() {
    }

    public final void paint(Graphics g, int mx, int my) {
        GameRenderer.drawLabeledBarSimple(g, title, 0, 0, GameRenderer.screenWidth,
                bottomMargin, 1);
        if (list != null) {
            ((BaseScreen) list).y = bottomMargin - 2;
            list.paint(g, mx, my);
        }
    }

    public final String getLabel() {
        return null;
    }

    /**
     * The board sees every key before confirm and back are reported, so a confirm reaches the
     * listener only after the board has handled it.
     */
    public final void onEvent(int key, int cmd) {
        if (list != null) {
            list.onEvent(key, cmd);
        }
        switch (key) {
        case 53:
        case 65536:
            notifyListener(0);
            return;
        case 65537:
        case 65540:
            notifyListener(1);
            break;
        default:
            break;
        }
    }

    public final WeddingEntry getSelectedEntry() {
        if (list == null) {
            return null;
        }
        Object obj = list.getSelectedItem();
        if (obj == null) {
            return null;
        }
        // Items that are not WeddingEntry objects are returned as null.
        if (obj instanceof WeddingEntry) {
            return (WeddingEntry) obj;
        }
        return null;
    }

    public final void release() {
    }
}
