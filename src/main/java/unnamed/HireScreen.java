/*
 * Shows a page of hireable heroes as a header line plus a three-column table (name, a column
 * chosen by the filter settings, price), with a popup action menu on top. The constructor builds
 * both from the given Vector and the filter state in Strings.selection and Strings.choices. Keys
 * go to the popup while it is open; otherwise they go to the table, and select opens the popup for
 * the highlighted hero. Listener code 0 reports a chosen popup entry and code 1 reports leaving
 * the screen, and buildConfirmText describes the selected hero's costs against the local player's
 * funds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HireScreen extends BaseScreen {

    public HireScreen(Vector vector) {
        super((short) 194);
        items = new Vector();
        listView = null;
        menu = null;
        // Starts empty so paint still has header text when buildIntro returns early.
        introText = "";
        items = vector;
        // When the list is empty or a filter index is out of range, listView stays null and only
        // the header is drawn.
        buildIntro();
    }

    public final void refresh() {
    }

    public final void paint(Graphics g, int i, int j) {
        GameRenderer.drawLabeledBarSimple(g, introText, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        // The table is pulled two pixels up over the header's bottom edge; buildIntro makes it
        // screenHeight - headerHeight + 2 tall, so it reaches the screen bottom.
        if (listView != null) {
            ((BaseScreen) listView).y = headerHeight - 2;
            listView.paint(g, i, j);
        }
        // Drawn last so the popup sits above the table.
        if (menu != null)
            menu.paint(g, i, j);
    }

    public final String getLabel() {
        // Null when no popup is open; otherwise the popup's highlighted entry.
        if (menu == null)
            return null;
        else
            return menu.getLabel();
    }

    public final void onEvent(int i, int j) {
        // An open popup takes every event, and the table gets none until the popup closes.
        if (menu != null) {
            switch (i) {
                // Closes the popup without notifying anyone.
                case 65537:
                    menu = null;
                    break;

                case 65536:
                case 53:
                    // The entry matching Strings.get(43) only closes the popup. For any other
                    // entry the listener runs while menu is still set, so getLabel still returns
                    // that entry during the call.
                    if (Strings.get(43).equals(menu.getLabel())) {
                        menu = null;
                    } else {
                        notifyListener(0);
                        menu = null;
                    }
                    break;

                default:
                    menu.onEvent(i, j);
                    break;
            }
            return;
        }
        // The table sees the key first, so a select key acts on the row it leaves highlighted.
        if (listView != null)
            listView.onEvent(i, j);
        switch (i) {
            case 65537:
            case 65540:
                notifyListener(1);
                break;
            case 65536:
            case 53:
                Hero hero;
                // The popup opens only when the highlighted row holds a Hero.
                if ((hero = getSelectedMercenary()) != null) {
                    Vector vector = new Vector();
                    // This entry appears only past the first page.
                    if (Clock.currentPage > 0)
                        vector.addElement(Strings.getString(98));
                    vector.addElement("查看自我介绍");
                    vector.addElement(Strings.getString(146));
                    // Rental mode 4 changes the action entry's wording; every other mode uses the
                    // hire wording.
                    if (Clock.rentalMode == 4)
                        vector.addElement((new StringBuffer()).append(Strings.getString(55)).append("出租").toString());
                    else
                        vector.addElement((new StringBuffer()).append(Strings.getString(54)).append("雇佣").toString());
                    // Added only when the list fills a whole 20-row page.
                    if (items.size() >= 20)
                        vector.addElement(Strings.getString(97));
                    if (vector.size() != 0) {
                        String as[] = new String[vector.size()];
                        vector.copyInto(as);
                        int k;
                        // Width is the widest label plus 4, kept between 100 and screenWidth - 20;
                        // a 60-pixel label gives 100, and on a 176-wide screen a 200-pixel label
                        // gives 156. On screens narrower than 120 the upper limit wins.
                        if ((k = Strings.maxWidth(as) + 4) < 100)
                            k = 100;
                        if (k >= GameRenderer.screenWidth - 20)
                            k = GameRenderer.screenWidth - 20;
                        // The popup starts 5 pixels below centerY and is centerY - 10 tall.
                        menu = new ChoiceList(-1, GameRenderer.centerY + 5, k, GameRenderer.centerY - 10, as);
                        menu.setColorScheme();
                    }
                }
                break;
        }
    }

    public final void release() {
        if (listView != null)
            listView.release();
    }

    public final Hero getSelectedMercenary() {
        // Returns null when there is no table, nothing is selected, or the entry is not a Hero.
        if (listView == null)
            return null;
        Object obj;
        if ((obj = listView.getSelectedItem()) == null)
            return null;
        if (!((obj instanceof Hero)))
            return null;
        else
            return (Hero) obj;
    }

    public final String buildConfirmText() {
        // Empty string when no hero is selected.
        if (getSelectedMercenary() == null)
            return "";
        Hero hero;
        // The three costs come from the hero's pendingAttacks, pendingDefends and extraCount
        // fields; each shows in red when the player has less than the cost.
        int gold = (hero = getSelectedMercenary()).pendingAttacks;
        int silver = hero.pendingDefends;
        int bronze = hero.extraCount;
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("您确认雇佣该佣兵吗？");
        stringbuffer.append("\n");
        if (gold > 0) {
            stringbuffer.append(Strings.getString(245));
            stringbuffer.append(TextUtil.colorize((new StringBuffer()).append("").append(gold).toString(), Game.localPlayer.goldCount >= gold ? 0x6325f5 : 0xff0000));
            stringbuffer.append("\n");
            stringbuffer.append((new StringBuffer()).append("现拥有(").append(Strings.get(397)).append("):").append(Game.localPlayer.getStat((byte) 15)).toString());
            stringbuffer.append("\n");
        }
        if (silver > 0) {
            stringbuffer.append(Strings.getString(246));
            stringbuffer.append(TextUtil.colorize((new StringBuffer()).append("").append(silver).toString(), Game.localPlayer.silverCount >= silver ? 0x6325f5 : 0xff0000));
            stringbuffer.append("\n");
            stringbuffer.append((new StringBuffer()).append("现拥有(").append(Strings.get(398)).append("):").append(Game.localPlayer.getStat((byte) 16)).toString());
            stringbuffer.append("\n");
        }
        if (bronze > 0) {
            stringbuffer.append(Strings.getString(247));
            stringbuffer.append(TextUtil.colorize((new StringBuffer()).append("").append(bronze).toString(), Game.localPlayer.bronzeCount >= bronze ? 0x6325f5 : 0xff0000));
            stringbuffer.append("\n");
            stringbuffer.append((new StringBuffer()).append("现拥有(").append(Strings.get(399)).append("):").append(Game.localPlayer.getStat((byte) 17)).toString());
            stringbuffer.append("\n");
        }
        // trim drops the trailing newline, so with all costs zero only the question remains.
        return stringbuffer.toString().trim();
    }

    private void buildIntro() {
        // The table and header are built only when there are heroes and selections 0 and 3 index
        // into their choice lists.
        if (items != null && items.size() > 0)
            if (Strings.selection[0] >= 0 && Strings.selection[0] < Strings.choices[0].length)
                if (Strings.selection[3] >= 0 && Strings.selection[3] < Strings.choices[3].length) {
                    StringBuffer stringbuffer;
                    (stringbuffer = new StringBuffer()).append("(");
                    stringbuffer.append(Strings.choices[0][Strings.selection[0]]);
                    stringbuffer.append(") ");
                    // Filter 0 is always shown, while filters 1 to 3 are shown only when their
                    // selection is not 0.
                    for (int i = 1; i < 4; i++)
                        if (Strings.selection[i] != 0) {
                            stringbuffer.append("(");
                            stringbuffer.append(Strings.choices[i][Strings.selection[i]]);
                            stringbuffer.append(") ");
                        }

                    stringbuffer.append("雇佣");
                    stringbuffer.append("(");
                    // Page p shows entries p*20+1 to (p+1)*20, so page 2 reads (41--60) even when
                    // fewer heroes are listed.
                    stringbuffer.append(Clock.currentPage * 20 + 1);
                    stringbuffer.append("--");
                    stringbuffer.append((Clock.currentPage + 1) * 20);
                    stringbuffer.append(")");
                    introText = stringbuffer.toString();
                    String s = Strings.choices[4][Strings.selection[4]];
                    // Selection 0 of filter 4 uses a fixed header string instead of its choice
                    // text.
                    if (Strings.selection[4] == 0)
                        s = Strings.getString(586);
                    String as[] = {"姓名", s, "价格"};
                    int j;
                    Hero heroes[] = new Hero[j = items.size()];
                    items.copyInto(heroes);
                    String as1[][] = new String[j][3];
                    for (int k = 0; k < j; k++) {
                        Hero hero;
                        // Null heroes are skipped and leave their row's three cells null.
                        if ((hero = heroes[k]) == null)
                            continue;
                        as1[k][0] = hero.title;
                        as1[k][1] = (new StringBuffer()).append("").append(hero.selectedTarget).toString();
                        String as2[] = as1[k];
                        Hero hero1 = hero;
                        String s1;
                        // The price cell is the three costs formatted by Strings.formatTime; an
                        // empty result shows Strings.get(329) instead.
                        as2[2] = (s1 = Strings.formatTime(hero.pendingAttacks, hero1.pendingDefends, hero1.extraCount, "", "", true)).length() == 0 ? Strings.get(329) : s1;
                    }

                    listView = BracketBoard.create(GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight + 2, as, as1);
                    listView.lockLayout(true);
                    // The entries are the same array as the rows, so getSelectedItem can return a Hero;
                    // rows for null heroes stay null.
                    listView.items = heroes;
                }
    }

    private Vector items;
    private BracketBoard listView;
    private ChoiceList menu;
    /**
     * Header bar height, four pixels taller than a text line.
     */
    private static final int headerHeight = Strings.fontHeight + 4;
    private String introText;
}
