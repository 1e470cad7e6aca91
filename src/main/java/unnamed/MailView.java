/*
 * Shows a page of mail as a two-column list and lets the user open one item as scrolling detail
 * text and act on it through pop-up menus. Events go to three layers in priority order: an open
 * actionMenu takes them first, otherwise an open detailBox, otherwise mailList. Clearing a layer's
 * field returns control to the layer below. Menus opened from the list have kind 0 and menus
 * opened from the detail have kind 1, and onEvent tells them apart when an entry is confirmed.
 * Entries not handled here go out through notifyListener(0), and callers read the choice through
 * getLabel and getSelectedMail.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MailView extends BaseScreen {

    private static final int headerHeight = Strings.lineHeight + 4;
    /**
     * Column headers for the list, shared by all instances and read once when the class loads.
     */
    private static String[] actionLabels = {Strings.get(951), Strings.get(869)};
    /**
     * Header text while the list is showing. paint uses selectedName instead while a detail is
     * open.
     */
    private String title;
    private String selectedName;
    private TextBox detailBox;
    private BracketBoard mailList;
    /**
     * Non-null while a pop-up menu is open. Its kind records whether it was opened from the list
     * (0) or from the detail (1).
     */
    private ChoiceList actionMenu;

    public final void refresh() {
    }

    /**
     * Copies the mails into an array that becomes the list's items, so getSelectedMail returns the
     * DownloadTask for the chosen row. Each row's first cell joins fileName with kind and string
     * 242 in parentheses, and the second cell shows percentText. A null element leaves both cells
     * null.
     */
    public MailView(Vector mails) {
        super((short) 160);
        DownloadTask[] items = new DownloadTask[mails.size()];
        mails.copyInto(items);
        String[][] colLabels = new String[items.length][2];
        for (int i = 0; i < colLabels.length; i++) {
            DownloadTask dt = (DownloadTask) mails.elementAt(i);
            if (dt != null) {
                colLabels[i][0] = dt.fileName +
                        "(" + dt.kind + Strings.get(242) + ")";
                colLabels[i][1] =
                        dt.percentText();
            }
        }
        mailList = BracketBoard.create(0, headerHeight,
                GameRenderer.screenWidth,
                GameRenderer.screenHeight - headerHeight, actionLabels, colLabels);
        mailList.items = items;
        String info = Strings.get(830);
        // The token in string 830 is replaced with Clock.currentPage + 1. For example, page index 2
        // gives "3".
        info = ResourceStrings.replaceToken(info, "" + (Clock.currentPage + 1));
        title = Strings.get(950) + " " + info;
    }

    public final void paint(Graphics g, int x, int y) {
        // While a detail is open, the header shows the opened mail's name.
        String label = title;
        if (detailBox != null) {
            label = selectedName;
        }
        GameRenderer.drawLabeledBarSimple(g, label, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        // Layers are drawn bottom to top, so the menu covers the detail and the detail covers the
        // list.
        if (mailList != null) {
            mailList.paint(g, x, y);
        }
        if (detailBox != null) {
            detailBox.paint(g, x, y);
        }
        if (actionMenu != null) {
            actionMenu.paintList(g);
        }
    }

    /**
     * Returns the highlighted menu entry, or null when no menu is open.
     */
    public final String getLabel() {
        if (actionMenu != null) {
            return actionMenu.getLabel();
        }
        return null;
    }

    public final void onEvent(int action, int data) {
        if (actionMenu != null) {
            // 65537 closes only the menu, leaving the detail or the list as it was.
            if (action == 65537) {
                actionMenu = null;
                return;
            }
            if (action == 65536 || action == 53) {
                String label = actionMenu.getLabel();
                // In the list menu, entry 124 opens the detail, and any other confirmed entry goes
                // to the listener.
                if (actionMenu.kind == 0) {
                    if (Strings.get(124).equals(label)) {
                        actionMenu = null;
                        final DownloadTask selectedDT = getSelectedMail();
                        if (selectedDT != null) {
                            // The detail text holds a line with kind, a line with path and author
                            // ending in ")", and a line with percentText, followed by the numbered
                            // attachment lines and the summary.
                            StringBuffer combined = new StringBuffer();
                            combined.append(Strings.get(951) + Strings.get(586));
                            combined.append(":");

                            combined.append(selectedDT.kind);
                            combined.append("\n");
                            combined.append(Strings.get(471));
                            combined.append(":");
                            combined.append(selectedDT.path);
                            String author = selectedDT.author;
                            combined.append(Strings.get(472) + author + ")");
                            combined.append("\n");

                            combined.append(Strings.get(471) + Strings.get(968));
                            combined.append(":");
                            combined.append(selectedDT.percentText());
                            combined.append("\n");

                            // Attachment lines, numbered from 1
                            StringBuffer attachments = new StringBuffer();
                            // Only amounts above zero are listed, and the numbers stay
                            // consecutive. For example, if elapsed is 0 and startIndex is 5,
                            // startIndex is numbered 1.
                            int attachmentNo = 0;
                            if (selectedDT.elapsed > 0) {
                                attachmentNo++;
                                attachments.append(Strings.get(877));
                                // This is always the first possible entry, so the literal 1 equals
                                // attachmentNo here.
                                attachments.append(1);
                                attachments.append(":");
                                attachments.append(TextUtil.colorize(Strings.attributeName(11) + selectedDT.elapsed, 0x9f3c));
                                attachments.append("\n");
                            }
                            if (selectedDT.startIndex > 0) {
                                attachmentNo++;
                                attachments.append(Strings.get(877));
                                attachments.append(attachmentNo);
                                attachments.append(":");
                                attachments.append(TextUtil.colorize(Strings.attributeName(15) + selectedDT.startIndex, 0x9f3c));
                                attachments.append("\n");
                            }
                            if (selectedDT.count > 0) {
                                attachmentNo++;
                                attachments.append(Strings.get(877));
                                attachments.append(attachmentNo);
                                attachments.append(":");
                                attachments.append(TextUtil.colorize(Strings.attributeName(16) + selectedDT.count, 0x9f3c));
                                attachments.append("\n");
                            }
                            if (selectedDT.speed > 0) {
                                attachmentNo++;
                                attachments.append(Strings.get(877));
                                attachments.append(attachmentNo);
                                attachments.append(":");
                                attachments.append(TextUtil.colorize(Strings.attributeName(17) + selectedDT.speed, 0x9f3c));
                                attachments.append("\n");
                            }
                            if (selectedDT.received > 0) {
                                attachmentNo++;
                                attachments.append(Strings.get(877));
                                attachments.append(attachmentNo);
                                attachments.append(":");
                                attachments.append(TextUtil.colorize(selectedDT.label, 0x9f3c));
                                // A count is appended only when state exceeds 1. For example,
                                // state 3 adds " x 3", while state 1 adds nothing.
                                if (selectedDT.state > 1) {
                                    attachments.append(" x ");
                                    attachments.append(TextUtil.colorize("" + selectedDT.state, 0x9f3c));
                                }
                                attachments.append("\n");
                            }
                            // The summary follows a blank line and is added only when it is
                            // non-null and non-empty.
                            if (selectedDT.summary != null && !"".equals(selectedDT.summary)) {
                                attachments.append("\n");
                                attachments.append(Strings.get(955));
                                attachments.append(":");
                                attachments.append(TextUtil.colorize(selectedDT.summary, 0xff));
                            }
                            combined.append(attachments.toString());
                            detailBox = new TextBox(1);
                            detailBox.setColors(-1, -1, 0x4a3f34, 0xfef9b6);
                            detailBox.setText(combined.toString(), 0, headerHeight,
                                    GameRenderer.screenWidth,
                                    GameRenderer.screenHeight - headerHeight);
                            // Stored so that paint shows this mail's name in the header while
                            // detailBox is open.
                            selectedName = selectedDT.fileName;

                        }
                        // If no mail is selected, the menu still closes and nothing opens.
                        return;
                    }
                    // The listener is notified before actionMenu is cleared, so it can still read
                    // the chosen entry through getLabel.
                    notifyListener(0);
                    actionMenu = null;
                    return;
                }
                if (actionMenu.kind == 1) {
                    // Entry 43 alone closes the menu and returns to the detail. Entry 43 followed
                    // by 950 also closes the detail and returns to the list.
                    if (Strings.get(43).equals(label)) {
                        actionMenu = null;
                        return;
                    }
                    if ((Strings.get(43) + Strings.get(950)).equals(label)) {
                        actionMenu = null;
                        detailBox = null;
                        return;
                    }
                    notifyListener(0);
                    actionMenu = null;
                    return;
                }
            }
            // Any other action, confirmed or not, is passed to the menu itself.
            actionMenu.onEvent(action, data);
            return;
        }

        if (detailBox != null) {
            if (action == 65537) {
                detailBox = null;
                return;
            }
            // Opens the detail menu, whose first two entries are always present. Entry 692 is
            // added only when received is positive, and 953 only when percent is at least 100.
            if (action == 65536 || action == 53) {
                final DownloadTask mail = getSelectedMail();
                if (mail != null) {
                    Vector v = new Vector();
                    v.addElement(Strings.get(43));
                    v.addElement(Strings.get(43) + Strings.get(950));
                    if (mail.received > 0) {
                        v.addElement(Strings.get(692));
                    }
                    if (mail.percent >= 100) {
                        v.addElement(Strings.get(953));
                    }
                    String[] labels = new String[v.size()];
                    v.copyInto(labels);
                    actionMenu = new ChoiceList(labels);
                    actionMenu.kind = 1;
                    actionMenu.setColorScheme();
                }
            } else {
                // All remaining actions go to the detail text box.
                detailBox.onEvent(action, data);
            }
            return;
        }

        if (mailList != null) {
            // The list receives every action before the switch below, so a confirm action reaches
            // mailList as well as opening the menu.
            mailList.onEvent(action, data);
        }
        switch (action) {
            case 53:
            case 65536:
                Vector options;
                options = new Vector();
                // Entry 98 appears only when Clock.currentPage is positive, and entry 97 only when
                // the list has 10 or more rows.
                if (Clock.currentPage > 0) {
                    options.addElement(Strings.get(98));
                }
                if (mailList.getRowCount() >= 10) {
                    options.addElement(Strings.get(97));
                }
                // Entry 124 is always offered. The kind-0 branch handles it by opening the detail.
                options.addElement(Strings.get(124));
                DownloadTask mail = getSelectedMail();
                // Entry 953 is offered only when a mail is selected and its percent is at least
                // 100.
                if (mail != null && mail.percent >= 100) {
                    options.addElement(Strings.get(953));
                }
                String t1[] = new String[options.size()];
                options.copyInto(t1);
                actionMenu = new ChoiceList(t1);
                actionMenu.kind = 0;
                actionMenu.setColorScheme();
                return;

            case 65537:
            case 65540:
                // These actions report 1 to the listener without closing anything here.
                notifyListener(1);
                return;
        }
    }

    /**
     * Only the detail box is released; the list and the menu are left untouched.
     */
    public final void release() {
        if (detailBox != null) {
            detailBox.release();
        }
    }

    /**
     * Returns null when there is no list, no selected item, or an item that is not a DownloadTask.
     */
    public final DownloadTask getSelectedMail() {
        if (mailList == null) {
            return null;
        }
        Object obj = mailList.getSelectedItem();
        if (obj == null) {
            return null;
        }
        if (obj instanceof DownloadTask) {
            return (DownloadTask) obj;
        }
        return null;
    }
}
