/*
 * Builds and runs a tree of scripted dialogue and quest steps for a Mission. buildFrom turns a
 * mission and its quest items into nodes whose type decides their behaviour: sequences, menus,
 * text boxes, condition rules, and actions that change quest state, items or attributes, or queue
 * Effects. The running root is held in the static instance, and each getStatus call runs update on
 * it once; update passes down into whichever children are due. A node that opens a screen
 * registers itself as the listener and stays unfinished until onPanelClosed or onPanelAction ends
 * it or moves a menu on. State 1 marks a finished node, and some node types also finish their
 * parent, their grandparent or the whole script.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import mi.MainMidlet;

/**
 * One node of the script tree. What its numeric fields mean depends on type, and the same object
 * listens to the screens its node opens.
 */
public final class ScriptNode implements PanelListener {
    /**
     * Root of the script that getStatus drives. onPanelAction clears it when a type-1 text box
     * gets action 1, and several node types set its state to 1 to end the whole script.
     */
    public static ScriptNode instance;
    // kind passed to Item2.applyStateChange when a quest is finished
    private static byte finishMode = 9;
    // kind passed to Item2.applyStateChange when a quest is accepted
    private static byte acceptMode = 6;
    /**
     * Picks the branch in update; set once by the constructor.
     */
    private int type;
    /**
     * For a type-16 rule, value, index and count are the ids that its first, second and third
     * conditions read. A type-2 menu reuses index for a remembered option and count for that
     * option's value, and type 43 stores its capacity result in index.
     */
    private int value;
    private int index;
    private int count;
    /**
     * Per-type operands. amount is the id or count used by types 9, 12, 31, 36 and 40 and the
     * first rule threshold. slot and extra are the second and third thresholds, and slot is also
     * the value a type-15 node writes.
     */
    private short amount;
    private short slot;
    private short extra;
    private short level;
    /**
     * kind and mode, flagA and flagB, and flagC and flagD are the condition kind and comparison
     * mode pairs of a rule. kind also classifies menu options (0 to 5) and is the state-change
     * mode of type 12.
     */
    private byte kind;
    private byte mode;
    private byte flagA;
    private byte flagB;
    private byte flagC;
    private byte flagD;
    private String text;
    private String title;
    /**
     * Set by addChild. A type-28 node uses it and its parent to finish the nodes that enclose it.
     */
    private ScriptNode parent;
    /**
     * Created lazily by addChild. Once a choice is made, a type-2 menu replaces it with the chosen
     * option's children.
     */
    private Vector children;
    private Hero target;
    /**
     * Progress within the node's own steps, starting at 0; menus use 0 to open, 1 to wait and 2 to
     * run the chosen children.
     */
    private int stage;
    /**
     * Position of the child that advanceChildren runs next.
     */
    private int childIndex;
    /**
     * 2 while running and 1 once finished; isFinished only tests for 1.
     */
    private int state;
    /**
     * The menu node that is waiting on a confirm prompt after a kind-5 option was picked. It is
     * cleared when the prompt is answered.
     */
    static ScriptNode pendingNode;
    /**
     * The list or prompt this node last showed. onPanelAction reads back its selected index, label
     * and kind.
     */
    private ChoiceList menu;
    private TextBox textBox;

    /**
     * Every operand starts at -1. The builders use this to mean unset, and checkCondition passes
     * any condition whose kind is -1. The node starts unfinished (state 2) at stage 0.
     */
    private ScriptNode(int n) {
        this.type = -1;
        this.value = -1;
        this.index = -1;
        this.count = -1;
        this.amount = -1;
        this.slot = -1;
        this.extra = -1;
        this.level = -1;
        this.kind = -1;
        this.mode = -1;
        this.flagA = -1;
        this.flagB = -1;
        this.flagC = -1;
        this.flagD = -1;
        this.text = null;
        this.title = null;
        this.parent = null;
        this.children = null;
        this.target = null;
        this.stage = 0;
        this.childIndex = 0;
        this.state = 2;
        this.type = n;
    }

    /**
     * Shared by text boxes and menus. Closing the screen marks this node finished, so the sequence
     * that holds it moves on at its next update.
     */
    @Override
    public final void onPanelClosed(final BaseScreen panel) {
        MainMidlet.loader.closeCurrent();
        this.state = 1;
    }

    /**
     * Returns 0 when no script is set. Otherwise it runs one update step on the root and returns 2
     * once the root is finished, or 1 while it still runs.
     */
    public static int getStatus() {
        if (ScriptNode.instance == null) {
            return 0;
        }
        ScriptNode.instance.update();
        if (ScriptNode.instance.isFinished()) {
            return 2;
        }
        return 1;
    }

    /**
     * Runs one step of this node according to its type. A finished node returns at once. Most
     * action types set state 1 before they act, so they run only once even when the action is
     * skipped, and a type with no case here never finishes.
     */
    private void update() {
        if (this.state == 1) {
            return;
        }
        switch (this.type) {
            // Stop node: it ends both itself and the whole script by finishing the root. The
            // builders append it wherever a path should end the conversation.
            case 24: {
                this.state = 1;
                if (ScriptNode.instance != null) {
                    ScriptNode.instance.state = 1;
                    break;
                }
                break;
            }
            // Row action from buildFrom. It ends the script, then queues on pendingEffects an
            // Effect built from slot, extra, the player's typeId and amount. Without a local
            // player no Effect is queued, but the script still ends.
            case 9: {
                this.state = 1;
                if (ScriptNode.instance != null) {
                    ScriptNode.instance.state = 1;
                }
                final Unit player = Game.localPlayer;
                if (player == null) {
                    break;
                }
                final Effect create = Effect.create((byte)this.slot, (byte)this.extra, player.typeId, this.amount);
                Effect.pendingEffects.addElement(create);
                Clock.exitCode = 11;
                break;
            }
            // Menu options are never run on their own. A menu reads them and then runs their
            // children, so update leaves them unfinished.
            case 3: {
                break;
            }
            case 12: {
                this.state = 1;
                final short amount = this.amount;
                final byte kind = this.kind;
                // Bit 0x2 of kind enforces the active-quest limit. acceptMode 6 has that bit, so
                // accepting while Item2.countActive() is 10 or more shows a message and ends the
                // script without changing anything. finishMode 9 lacks the bit and is never
                // blocked.
                if ((kind & 0x2) == 0x2 && Item2.countActive() >= 10) {
                    MainMidlet.loader.showMessage(Strings.get(327), Strings.get(430), false);
                    if (ScriptNode.instance != null) {
                        ScriptNode.instance.state = 1;
                    }
                    break;
                }
                // kind is the state-change mode and amount the quest id. When a local player
                // exists, an Effect of kind 82 carrying both values is queued afterwards.
                Item2.applyStateChange(kind, amount);
                final Unit player2 = Game.localPlayer;
                if (player2 != null) {
                    final Effect create2 = Effect.create((byte)82, amount, player2.typeId, kind);
                    Effect.queue.addElement(create2);
                    break;
                }
                break;
            }
            case 31: {
                this.state = 1;
                if (ScriptNode.instance != null) {
                    ScriptNode.instance.state = 1;
                }
                // The script is already ended before the attempt. exitCode 27 is set only when the
                // attempt returns 0 and Game.finishedFlag is set.
                final int progress = Game.tryStartAction(this.amount);
                if (progress == 0 && Game.finishedFlag) {
                    Clock.exitCode = 27;
                    break;
                }
                break;
            }
            case 15: {
                this.state = 1;
                // The target falls back to the local player and is kept on the node for later
                // runs. Only mode 0 acts.
                if (this.target == null) {
                    this.target = Game.localPlayer;
                    if (this.target == null) {
                        break;
                    }
                }
                final int typeId = this.target.typeId;
                final byte mode = this.mode;
                final byte kind = this.kind;
                final short slot = this.slot;
                switch (mode) {
                    case 0: {
                        // For kind 11 with a positive value, warnFlag is raised when the value
                        // exceeds stat 80 minus the current stat 11. For example, stat 80 of 100,
                        // stat 11 of 95 and slot 10 give 10 > 5, so the flag is set, and the
                        // attribute is still written.
                        if (kind == 11 && slot > 0) {
                            final int current = this.target.getStat((byte)11);
                            if (slot > this.target.getStat((byte)80) - current) {
                                Game.warnFlag = true;
                            }
                        }
                        this.target.setAttribute(kind, slot);
                        final Effect create3 = Effect.create(kind, (short)(-1), typeId, slot);
                        Effect.queue.addElement(create3);
                    }
                    break;
                }
                break;
            }
            case 36: {
                this.state = 1;
                final int value = this.value;
                final byte kind = this.kind;
                final short amount2 = this.amount;
                // Unlike type 15, this always retargets the local player. value is the item id and
                // amount the signed count.
                this.target = Game.localPlayer;
                if (this.target == null) {
                    break;
                }
                final ItemBag bag = this.target.attributes;
                if (bag == null) {
                    break;
                }
                switch (kind) {
                    case 0: {
                        // Only negative counts touch the bag here, removing -amount of the item.
                        // For positive counts only the Effect below is queued, with the count
                        // narrowed to a byte.
                        if (amount2 < 0) {
                            bag.removeByType(value, -amount2);
                        }
                        final Effect create4 = Effect.createItemEffect((byte)1, (byte)amount2, (byte)(-1), this.target.typeId, value);
                        Effect.queue.addElement(create4);
                        break;
                    }
                    case 1: {
                        break;
                    }
                }
                break;
            }
            case 40: {
                // The node is finished before acting, so the enclosing sequence moves on at its
                // next step. The text box shown for amount 21 still reports through onPanelClosed,
                // which only sets state 1 again.
                this.state = 1;
                final short amount3 = this.amount;
                // Amounts 22 and 21 need a non-null Game.localPlayer and, for 21, a loaded
                // Game.activeZone. Any other amount is passed on as a manager action.
                if (amount3 == 22) {
                    final Effect create7 = Effect.create((byte)101, (short)0, Game.localPlayer.typeId, 1);
                    Effect.queue.addElement(create7);
                    if (this.stage == 0) {
                        ++this.stage;
                        break;
                    }
                    break;
                }
                else if (amount3 == 21) {
                    final Effect create8 = Effect.create((byte)22, (short)0, Game.localPlayer.typeId, Game.activeZone.mapId);
                    Effect.queue.addElement(create8);
                    if (this.stage == 0) {
                        this.textBox = TextBox.create(Strings.get(26), Strings.get(1085), false);
                        if (this.textBox != null) {
                            MainMidlet.loader.show(this.textBox);
                            this.textBox.setListener(this);
                        }
                        ++this.stage;
                        break;
                    }
                    break;
                }
                else {
                    MainMidlet.loader.handleAction(amount3);
                    break;
                }
            }
            // Rule node from newRuleNode. Stage 0 tests three condition slots:
            // kind/mode/amount/value, flagA/flagB/slot/index and flagC/flagD/extra/count. Any
            // failure finishes the node without running its children, which lets an enclosing
            // sequence fall through to its next branch. Once all three pass, the node runs its
            // children one by one and finishes when advanceChildren reports the end.
            case 16: {
                final byte kind = this.kind;
                final byte mode = this.mode;
                final byte flagA = this.flagA;
                final byte flagB = this.flagB;
                final byte flagC = this.flagC;
                final byte flagD = this.flagD;
                final short amount4 = this.amount;
                final short slot2 = this.slot;
                final short extra = this.extra;
                final int value = this.value;
                final int index = this.index;
                final int count = this.count;
                switch (this.stage) {
                    case 0: {
                        if (!checkCondition(kind, mode, amount4, value)) {
                            this.state = 1;
                            break;
                        }
                        if (!checkCondition(flagA, flagB, slot2, index)) {
                            this.state = 1;
                            break;
                        }
                        if (!checkCondition(flagC, flagD, extra, count)) {
                            this.state = 1;
                            break;
                        }
                        // The children first run on the next call, not in this one.
                        this.stage = 1;
                        break;
                    }
                    case 1: {
                        if (this.advanceChildren()) {
                            this.state = 1;
                        }
                    }
                    case 2: {
                        break;
                    }
                }
                break;
            }
            case 1: {
                // A null or blank body finishes at once and shows no screen. Otherwise stage 0
                // shows the box, and later calls only wait for the listener to finish the node.
                if (this.text == null || "".equals(this.text.trim())) {
                    this.state = 1;
                    break;
                }
                switch (this.stage) {
                    case 0: {
                        this.textBox = TextBox.create(this.title, this.text, false);
                        if (this.textBox != null) {
                            boolean b = false;
                            // flagA 1 comes from the mission intro node that buildFrom adds. It
                            // repositions the box and sets the box kind to 167.
                            if (this.flagA == 1) {
                                b = true;
                            }
                            if (b) {
                                this.textBox.setOffset((byte)(-1), (byte)1);
                                this.textBox.kind = 167;
                            }
                            this.textBox.dismissable = true;
                            MainMidlet.loader.show(this.textBox);
                            this.textBox.setListener(this);
                        }
                        ++this.stage;
                    }
                    case 1: {}
                    case 2: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.openMenu();
                break;
            }
            // Plain sequences: they run their children in order and finish after the last one, or
            // at once when they have no children.
            case 4:
            case 18:
            case 19:
            case 20: {
                if (this.advanceChildren()) {
                    this.state = 1;
                }
                break;
            }
            // Sequence created by addEmptyNode. A type-28 node inside one of its children can end
            // it before its later children run.
            case 27: {
                if (this.advanceChildren()) {
                    this.state = 1;
                }
                break;
            }
            // End node: it finishes itself, its parent and its grandparent. Under a rule inside a
            // type-27 step sequence, this ends that sequence so later branches are skipped. Under
            // a menu option, it ends the option and the menu that ran it. It needs both a parent
            // and a grandparent.
            case 28: {
                this.state = 1;
                this.parent.state = 1;
                (this.parent.parent).state = 1;
                break;
            }
            case 26: {
                // Prompt box with a fixed title and this node's text. After stage 0 it waits, like
                // type 1, until the listener finishes it.
                switch (this.stage) {
                    case 0: {
                        this.textBox = TextBox.createWithStyle(Strings.get(431), this.text, -1);
                        if (this.textBox != null) {
                            MainMidlet.loader.show(this.textBox);
                            this.textBox.setListener(this);
                        }
                        ++this.stage;
                    }
                    case 1: {
                        break;
                    }
                }
                break;
            }
            case 25: {
                break;
            }
            // Parallel group: each call steps every child, and the node finishes only in a call
            // where all children report finished. With no children it finishes at once.
            case 17: {
                switch (this.stage) {
                    case 0: {
                        if (this.children != null && this.children.size() != 0) {
                            for (int i = 0; i < this.children.size(); ++i) {
                                ((ScriptNode)this.children.elementAt(i)).update();
                            }
                            // Returning here keeps stage 0, so every child is stepped again on the
                            // next call.
                            for (int j = 0; j < this.children.size(); ++j) {
                                if (!((ScriptNode)this.children.elementAt(j)).isFinished()) {
                                    return;
                                }
                            }
                            this.state = 1;
                            ++this.stage;
                            break;
                        }
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        break;
                    }
                }
                break;
            }
            // Branch on bag capacity. Stage 0 stores checkInventoryCapacity(amount, value) in
            // index as 1 or 0. After that, each call runs only the type-19 child when the result
            // is 1, or the type-20 child when it is 0.
            case 43: {
                final int value = this.value;
                final short amount6 = this.amount;
                boolean b2 = true;
                if (this.stage == 0) {
                    this.target = Game.localPlayer;
                    // Without a player or bag, stage stays 0 and the node stays unfinished, so the
                    // check is tried again next call.
                    if (this.target == null) {
                        break;
                    }
                    final ItemBag bag3 = this.target.attributes;
                    if (bag3 == null) {
                        break;
                    }
                    this.index = (checkInventoryCapacity(amount6, value) ? 1 : 0);
                    ++this.stage;
                }
                final boolean b3 = this.index == 1;
                // runs the branch child (19 when there is room, 20 otherwise)
                if (this.children != null && this.children.size() == 2) {
                    for (int k = 0; k < this.children.size(); ++k) {
                        final ScriptNode scriptNode3 = (ScriptNode)this.children.elementAt(k);
                        if (scriptNode3 != null) {
                            if (scriptNode3.type == 19 && b3) {
                                scriptNode3.update();
                                b2 = scriptNode3.isFinished();
                                break;
                            }
                            if (scriptNode3.type == 20 && !b3) {
                                scriptNode3.update();
                                b2 = scriptNode3.isFinished();
                                break;
                            }
                        }
                    }
                }
                // b2 stays true when there aren't exactly two children or no child matches, so
                // then the node finishes at once.
                if (b2) {
                    this.state = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs the child at childIndex and steps past it once it is finished. It returns true when the
     * index passes the last child, or when there are no children or the index is out of range. At
     * most one child is stepped per call: with children [A, B] where A finishes on its first step,
     * the call returns false with childIndex 1, and B first runs on the next call.
     */
    private boolean advanceChildren() {
        if (this.children == null) {
            return true;
        }
        if (this.childIndex < 0 || this.childIndex >= this.children.size()) {
            return true;
        }
        final ScriptNode scriptNode = (ScriptNode)this.children.elementAt(this.childIndex);
        // A null entry is skipped without running anything.
        if (scriptNode == null) {
            ++this.childIndex;
            if (this.childIndex >= this.children.size()) {
                return true;
            }
            return false;
        }
        else {
            scriptNode.update();
            if (scriptNode.isFinished()) {
                ++this.childIndex;
                if (this.childIndex >= this.children.size()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Tests one condition. b picks the quantity to read, b2 the comparison and n the threshold,
     * while n2 is the item or quest id for the kinds that need one. Any b of 0 or less passes,
     * which is why -1 marks an empty slot in rule nodes.
     */
    public static boolean checkCondition(final byte b, final byte b2, final short n, final int n2) {
        if (b <= 0) {
            return true;
        }
        int i = -1;
        final Hero player = Game.localPlayer;
        switch (b) {
            // 83 reads how many of item n2 the bag holds, and 89 reads the free bag slots. Both
            // fail without a player or bag.
            case 83: {
                if (player == null) {
                    return false;
                }
                final ItemBag bag = player.attributes;
                if (bag == null) {
                    return false;
                }
                i = bag.totalAmount(n2);
                break;
            }
            case 89: {
                if (player == null) {
                    return false;
                }
                final ItemBag bag2 = player.attributes;
                if (bag2 == null) {
                    return false;
                }
                i = bag2.countFreeSlots();
                break;
            }
            case 82: {
                i = Item2.readStatus(n2);
                break;
            }
            // 84, 85 and 86 ask whether goal 1, 2 or 3 of quest n2 is met. The result is returned
            // directly, ignoring b2 and n, and an unknown quest fails.
            case 84:
            case 85:
            case 86: {
                final Item2 byId = Item2.findById(n2);
                if (byId == null) {
                    return false;
                }
                boolean b3;
                if (byId.isGoalMet((int)(b - 84 + 1), Game.localPlayer)) {
                    b3 = true;
                }
                else {
                    b3 = false;
                }
                return b3;
            }
            // 87 and 88 turn accepted and completed into 1 or 0. So mode 1 with threshold 0 means
            // not accepted (or not completed), and threshold 1 means accepted (or completed).
            case 87: {
                i = Item2.isAccepted(n2) ? 1 : 0;
                break;
            }
            case 88: {
                i = Item2.isCompleted(n2) ? 1 : 0;
                break;
            }
            case 110: {
                i = Game.canRest() ? 1 : 0;
                break;
            }
            case 111: {
                i = Game.canSave() ? 1 : 0;
                break;
            }
            case 108: {
                i = Game.localPlayer.hasPartner() ? 1 : 0;
                break;
            }
            // 115 leaves i at -1 for the comparison below.
            case 115: {
                break;
            }
            // Any other kind reads player stat b. Kinds 13 and 14 with threshold 0 pass without
            // reading it.
            default: {
                if (player == null) {
                    return false;
                }
                if ((b == 14 || b == 13) && n == 0) {
                    return true;
                }
                i = ((player == null) ? -1 : player.getStat(b));
                break;
            }
        }
        boolean b4 = false;
        // Mode 0 passes when i >= n, mode 1 when i equals n and mode 2 when i <= n; any other mode
        // fails. For example, kind 89 with mode 2 and n 2 passes when the bag has 2 or fewer free
        // slots.
        switch (b2) {
            case 0: {
                if (i >= n) {
                    b4 = true;
                    break;
                }
                b4 = false;
                break;
            }
            case 1: {
                if (i == n) {
                    b4 = true;
                    break;
                }
                b4 = false;
                break;
            }
            case 2: {
                if (i <= n) {
                    b4 = true;
                    break;
                }
                b4 = false;
                break;
            }
        }
        boolean b5 = b4;
        // Kind 94 is read as a stat, and it also fails while Game.isConnected() and not
        // Game.isActive().
        if (b == 94 && Game.isConnected() && !Game.isActive()) {
            b5 = false;
        }
        return b5;
    }

    /**
     * Menu node. Stage 0 opens a list of its type-3 children and stage 1 waits for onPanelAction.
     * That callback swaps in the chosen option's children and moves to stage 2, where they run as
     * a sequence until the last one ends the menu.
     */
    private void openMenu() {
        final String text = this.text;
        switch (this.stage) {
            case 0: {
                // An empty menu finishes without showing a screen.
                if (this.children == null || this.children.size() <= 0) {
                    this.state = 1;
                    break;
                }
                final String[] array = new String[this.children.size()];
                final byte[] array2 = new byte[this.children.size()];
                Image[] array3 = null;
                String[] array4 = null;
                boolean b = false;
                // A non-empty node text is passed as every option's second string. The builders'
                // blank menus carry "", so they have none.
                if (text != null && !"".equals(text)) {
                    b = true;
                }
                if (b) {
                    array4 = new String[this.children.size()];
                }
                for (int i = 0; i < array.length; ++i) {
                    final ScriptNode scriptNode = (ScriptNode)this.children.elementAt(i);
                    if (scriptNode != null) {
                        // Only type-3 children get a label. Other entries stay null but keep their
                        // positions, so the selected index still maps back to the child.
                        if (scriptNode.type == 3) {
                            array[i] = scriptNode.text;
                            array2[i] = scriptNode.kind;
                            // Option kinds set by buildFrom: 4 (accepted quest) and 3 (new quest)
                            // get a bracketed coloured suffix. 2 (ready to hand in) gets
                            // rankIcons[1] and a label wrapped in angle brackets after a prefix,
                            // and 1 (the quest group) gets rankIcons[0]. Kinds 0 and 5 show plain
                            // text, and the icon array is allocated only when some option needs
                            // one.
                            if (array2[i] == 4) {
                                array[i] += TextUtil.colored("(" + Strings.get(432) + ")", 65535);
                            }
                            else if (array2[i] == 3) {
                                array[i] += TextUtil.colored("(" + Strings.get(29) + ")", 16711680);
                            }
                            else if (array2[i] == 2) {
                                if (array3 == null) {
                                    array3 = new Image[array.length];
                                }
                                array3[i] = GameRenderer.rankIcons[1];
                                final String[] array5 = array;
                                final int n = i;
                                array5[n] = Strings.get(324) + " <" + array5[n] + ">";
                            }
                            else if (array2[i] == 1) {
                                if (array3 == null) {
                                    array3 = new Image[array.length];
                                }
                                array3[i] = GameRenderer.rankIcons[0];
                            }
                            if (b) {
                                array4[i] = text;
                            }
                        }
                    }
                }
                // A positive amount shows an ItemScreen for amount and slot instead of a list.
                // buildEquipNode sets these to the quest id and the mission typeId on its confirm
                // menu.
                if (this.amount <= 0) {
                    this.menu = ChoiceList.create(array, array4, array3, Strings.margin + 5);
                    if (this.menu == null) {
                        // Falls back to the direct constructor when ChoiceList.create yields null.
                        this.menu = new ChoiceList(array, array4, array3);
                    }
                    this.menu.setColorScheme();
                    this.menu.setOffset((byte)0, (byte)(-1));
                    MainMidlet.loader.show(this.menu);
                    this.menu.setListener(this);
                }
                else {
                    this.menu = new ItemScreen(this.amount, this.slot);
                    this.menu.setOffset((byte)(-1), (byte)(-1));
                    MainMidlet.loader.show(this.menu);
                    this.menu.setListener(this);
                }
                // Falls into stage 1 and returns there, so the menu waits for its listener.
                ++this.stage;
            }
            case 1: {
                break;
            }
            // Runs the chosen option's children. The menu finishes after the last one unless a
            // type-28 child has already finished it.
            case 2: {
                if (this.advanceChildren()) {
                    this.state = 1;
                    ++this.stage;
                    break;
                }
                break;
            }
        }
    }

    private boolean isFinished() {
        return this.state == 1;
    }

    /**
     * Shows a two-choice confirm prompt with text s, created with kind 72. onPanelAction
     * recognises the reply by that kind and by comparing the label with the same two strings. The
     * prompt replaces menu, so the pending option must already be stored in index.
     */
    public final void showPrompt(final String s) {
        final String[] array = {Strings.get(691), Strings.get(693)};
        this.menu = MainMidlet.loader.createMenu((short)72, new String[] { s }, array, true, null, true);
        this.menu.setColorScheme();
        this.menu.setOffset((byte)0, (byte)(-1));
        MainMidlet.loader.show(this.menu);
        this.menu.setListener(this);
    }

    /**
     * Screen callback for this node's panels. Action 1 on a type-1 text box ends the whole script
     * by clearing instance. Otherwise actions 0 and 1 close the screen, then either handle a menu
     * choice (type 2) or finish the node. Any other action code leaves everything as it is.
     */
    public final void onPanelAction(final BaseScreen panel, final int n) {
        if (n == 1 && this.type == 1) {
            MainMidlet.loader.closeCurrent();
            ScriptNode.instance = null;
        }
        else if (n == 0 || n == 1) {
            MainMidlet.loader.closeCurrent();
            switch (this.type) {
                case 2: {
                    if (this.menu != null) {
                        int selectedIndex = this.menu.getSelectedIndex();
                        // Reply to the showPrompt confirm. The first choice restores the option
                        // remembered in index, and the second reopens the menu from stage 0 and
                        // forgets it.
                        if (this.menu.kind == 72) {
                            ScriptNode.pendingNode = null;
                            final String selectedText = this.menu.getLabel();
                            if (selectedText == null) {
                                return;
                            }
                            if (selectedText.equals(Strings.get(691))) {
                                selectedIndex = this.index;
                            }
                            else if (selectedText.equals(Strings.get(693))) {
                                this.stage = 0;
                                this.index = -1;
                                this.openMenu();
                                break;
                            }
                        }
                        if (this.children != null && this.children.size() > 0) {
                            // An out-of-range selection drops the children, and the node stays at
                            // stage 1.
                            if (selectedIndex < 0 || selectedIndex >= this.children.size()) {
                                this.children = null;
                                break;
                            }
                            final ScriptNode scriptNode = (ScriptNode)this.children.elementAt(selectedIndex);
                            // A kind-5 option from the lost-items menu is not taken at once. Its
                            // index and value are stored, pendingNode points here and
                            // Clock.schedule receives the value, so the choice only proceeds once
                            // the prompt confirms it.
                            if (scriptNode.kind == 5 && this.menu.kind != 72) {
                                this.index = selectedIndex;
                                this.count = scriptNode.value;
                                ScriptNode.pendingNode = this;
                                Clock.schedule(new int[] { this.count });
                                break;
                            }
                            else {
                                // The option's children keep the option as their parent, so a
                                // type-28 node among them still finishes the option and this menu.
                                this.children = scriptNode.children;
                                ++this.stage;
                                break;
                            }
                        }
                    }
                    break;
                }
                default: {
                    this.state = 1;
                    break;
                }
            }
        }
    }

    /**
     * Builds a type-16 rule with three condition slots: (b, b2, amount, value), (b3, b4, slot,
     * index) and (b5, b6, extra, count). level records how many slots the builder filled.
     */
    private static ScriptNode newRuleNode(final byte b, final byte b2, final byte b3, final byte b4, final byte b5, final byte b6, final short amount, final short slot, final short extra, final short level, final int value, final int index, final int count, final Vector children) {
        final ScriptNode scriptNode = new ScriptNode(16);
        scriptNode.kind = b;
        scriptNode.mode = b2;
        scriptNode.flagA = b3;
        scriptNode.flagB = b4;
        scriptNode.flagC = b5;
        scriptNode.flagD = b6;
        scriptNode.amount = amount;
        scriptNode.slot = slot;
        scriptNode.extra = extra;
        scriptNode.level = level;
        scriptNode.value = value;
        scriptNode.index = index;
        scriptNode.count = count;
        scriptNode.children = null;
        return scriptNode;
    }

    /**
     * Type-2 menu. Its text, when not empty, is shown beside every option.
     */
    private static ScriptNode newHeaderNode(final String text, final Vector children) {
        final ScriptNode scriptNode = new ScriptNode(2);
        scriptNode.text = text;
        scriptNode.children = null;
        return scriptNode;
    }

    /**
     * Type-3 menu option with its display kind, not yet attached to a parent.
     */
    private static ScriptNode newTextNode(final String text, final byte kind, final Vector children) {
        final ScriptNode scriptNode = new ScriptNode(3);
        scriptNode.text = text;
        scriptNode.kind = kind;
        scriptNode.children = null;
        return scriptNode;
    }

    /**
     * Type-4 sequence whose value holds the mission typeId.
     */
    private static ScriptNode newCountNode(final int value, final Vector children) {
        final ScriptNode scriptNode = new ScriptNode(4);
        scriptNode.value = value;
        scriptNode.children = null;
        return scriptNode;
    }

    /**
     * Type-12 quest state change: kind is the mode (acceptMode or finishMode) and amount the quest
     * id.
     */
    private static ScriptNode newStatNode(final byte kind, final short amount) {
        final ScriptNode scriptNode = new ScriptNode(12);
        scriptNode.kind = kind;
        scriptNode.amount = amount;
        return scriptNode;
    }

    /**
     * Type-15 attribute setter in mode 0: kind picks the attribute and slot is the value written.
     */
    private static ScriptNode newSlotNode(final byte kind, final byte b, final short n, final short slot) {
        final ScriptNode scriptNode = new ScriptNode(15);
        scriptNode.kind = kind;
        scriptNode.mode = 0;
        scriptNode.amount = 0;
        scriptNode.slot = slot;
        return scriptNode;
    }

    /**
     * Type-36 item change: value is the item id and amount the signed count, negative to take
     * items away.
     */
    private static ScriptNode newBonusNode(final byte b, final short amount, final int value) {
        final ScriptNode scriptNode = new ScriptNode(36);
        scriptNode.kind = 0;
        scriptNode.amount = amount;
        scriptNode.value = value;
        return scriptNode;
    }

    /**
     * Appends the child and makes this node its parent, which type-28 end nodes depend on.
     */
    private void addChild(final ScriptNode scriptNode) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(scriptNode);
        scriptNode.parent = this;
    }

    /**
     * Builds a script for mission, or returns null in four cases. These are a blocked Strings
     * (which also sets blockedFlag), a null mission, a kind-1 mission without a usable first goal,
     * and a mission with nothing to show. The root is a type-4 sequence, and the result is not
     * installed as instance here.
     */
    public static ScriptNode buildFrom(final Mission mission) {
        if (Strings.isBlocked()) {
            Strings.blockedFlag = true;
            return null;
        }
        if (mission == null) {
            return null;
        }
        ScriptNode scriptNode;
        // The check above has already returned for null, so only the Mission.instance and normal
        // branches can run here.
        if (mission == null) {
            scriptNode = null;
        }
        else if (mission == Mission.instance) {
            scriptNode = newCountNode(mission.typeId, null);
        }
        else {
            final ScriptNode headerNode = newCountNode(mission.typeId, null);
            // Kind-1 missions only run the special action of their first goal and then stop.
            if (mission.kind == 1) {
                if (mission.goalIds == null || mission.goalIds.length <= 0) {
                    return null;
                }
                final short n = mission.goalIds[0];
                if (n == 0) {
                    return null;
                }
                newSpecialNode(headerNode, n);
                addStopNode(headerNode);
                scriptNode = headerNode;
            }
            else if ("".equals(mission.hint.trim()) && !Mission.hasDescription(mission) && !Mission.hasMembers(mission) && Mission.countRows(mission) <= 0 && Mission.countGoals(mission) <= 0 && Mission.countRewards(mission) <= 0) {
                scriptNode = null;
            }
            else {
                // The intro text is a child of the root that runs before the choice menu, and it
                // is left out when showPanel is set.
                final boolean b2 = !mission.showPanel;
                if (b2) {
                    newDescNode(headerNode, mission.title, (byte)mission.tier, (byte)1, mission.hint);
                }
                // Main menu. Its options come in this order: description, member quests in list
                // order, the quest group, rows, goals, rewards, and finally the leave option.
                final ScriptNode emptyNode = addBlankNode(headerNode);
                // The description option shows startText as its label and endText in a text box.
                // Its end node then ends the option and the main menu.
                if (Mission.hasDescription(mission)) {
                    final ScriptNode labelNode = newLabelNode(emptyNode, mission.startText);
                    newDescNodeDefault(labelNode, mission.title, (byte)mission.tier, mission.endText);
                    addEndNode(labelNode);
                }
                if (Mission.hasMembers(mission)) {
                    final ScriptNode groupNode = newTextNode(mission.name, (byte)1, null);
                    final ScriptNode groupMenu = addBlankNode(groupNode);
                    int n2 = 0;
                    for (int i = 0; i < mission.members.size(); ++i) {
                        final Item2 item = (Item2)mission.members.elementAt(i);
                        // A member quest is listed when it is hidden or not yet completed, its own
                        // first condition passes, and it is neither primary nor secondary for this
                        // mission.
                        if (item != null && (item.isHidden || !Item2.isCompleted(item.missionId)) && checkCondition(item.category, item.difficulty, item.minLevel, item.rewardGold) && !Mission.isPrimary(item, mission) && !Mission.isSecondary(item, mission)) {
                            // Accepted quests whose goals are all met go straight into the main
                            // menu as kind 2, outside any group.
                            if (Item2.isAccepted(item.missionId) && !Item2.isCompleted(item.missionId) && Item2.allGoalsMet(Item2.findById(item.missionId), Game.localPlayer)) {
                                buildItemNode(emptyNode, mission, item, (byte)2);
                            }
                            else {
                                // Other quests are kind 4 when accepted and 3 when not. They go
                                // into the group submenu when the mission has a non-blank name,
                                // and only these quests are counted in n2.
                                final int itemKind = Item2.isAccepted(item.missionId) ? 4 : 3;
                                if (mission.name != null && !"".equals(mission.name.trim())) {
                                    buildItemNode(groupMenu, mission, item, (byte)itemKind);
                                }
                                else {
                                    buildItemNode(emptyNode, mission, item, (byte)itemKind);
                                }
                                ++n2;
                            }
                        }
                    }
                    // The group option is attached after the loop, so it follows every quest
                    // placed directly in the main menu, and only when it holds at least one quest.
                    // Its end node ends the main menu once the submenu has finished.
                    if (mission.name != null && !"".equals(mission.name.trim())) {
                        addEndNode(groupNode);
                        if (n2 > 0) {
                            emptyNode.addChild(groupNode);
                        }
                    }
                }
                if (Mission.countRows(mission) > 0) {
                    for (int j = 0; j < mission.rowIds.length; ++j) {
                        // Each valid row whose step status matches its flag becomes an option
                        // running a type-9 action, which ends the script by itself.
                        if (Mission.isRowValid(mission, j) && matchesValue(mission.rowStep[j], mission.rowFlags[j])) {
                            final ScriptNode newLabelNode = newLabelNode(emptyNode, mission.rowLabels[j]);
                            final ScriptNode statNode = new ScriptNode(9);
                            statNode.amount = mission.rowIds[j];
                            statNode.slot = mission.rowMin[j];
                            statNode.extra = mission.rowMax[j];
                            newLabelNode.addChild(statNode);
                            addEndNode(newLabelNode);
                        }
                    }
                }
                if (Mission.countGoals(mission) > 0) {
                    // This loop runs over goalIds.length, so the goal arrays must be at least as
                    // long as goalIds.
                    for (int k = 0; k < mission.goalIds.length; ++k) {
                        // matchesValue lets an entry through when its count is 0, or when
                        // Item2.readStatus(count) equals its flag.
                        if (Mission.isGoalValid(mission, k) && matchesValue(mission.goalCounts[k], mission.goalFlags[k])) {
                            final ScriptNode effectLabel = newLabelNode(emptyNode, mission.goalNames[k]);
                            newSpecialNode(effectLabel, mission.goalIds[k]);
                            addEndNode(effectLabel);
                        }
                    }
                }
                if (Mission.countRewards(mission) > 0) {
                    for (int l = 0; l < mission.rewardIds.length; ++l) {
                        if (Mission.isRewardValid(mission, l) && matchesValue(mission.rewardCounts[l], mission.rewardFlags[l])) {
                            final ScriptNode newLabelNode2 = newLabelNode(emptyNode, mission.rewardNames[l]);
                            // The reward option runs a type-40 action with the reward id as its
                            // amount.
                            final ScriptNode bonusNode = new ScriptNode(40);
                            bonusNode.amount = mission.rewardIds[l];
                            newLabelNode2.addChild(bonusNode);
                            addEndNode(newLabelNode2);
                        }
                    }
                }
                if (emptyNode.children != null && emptyNode.children.size() > 0) {
                    // The last option, labelled Strings.get(94), holds only a stop node, so
                    // picking it ends the script.
                    addStopNode(newLabelNode(emptyNode, Strings.get(94)));
                    scriptNode = headerNode;
                }
                else {
                    // A menu with no options is removed, so the root only shows the intro text.
                    headerNode.children.removeElement(emptyNode);
                    scriptNode = headerNode;
                }
            }
        }
        return scriptNode;
    }

    /**
     * Adds a menu option for a quest item with three branches: accepting (buildEquipNode), handing
     * in (buildEffectNode) and a completed hint (buildBonusNode). Each branch's end node finishes
     * the branch and the type-27 sequence around it, so within one sequence only the first branch
     * whose conditions pass runs. A repeatable quest puts accepting in a sequence of its own, so
     * after accepting, the hand-in and hint branches are still tried against the state at that
     * moment. The final stop node ends the script.
     */
    private static ScriptNode buildItemNode(final ScriptNode parent, final Mission mission, final Item2 item2, final byte b) {
        final ScriptNode child = newTextNode(item2.title, b, null);
        parent.addChild(child);
        final ScriptNode emptyNode = addEmptyNode(child);
        if (!item2.isRepeatable) {
            buildEquipNode(emptyNode, mission, item2);
            buildEffectNode(emptyNode, mission, item2);
            buildBonusNode(emptyNode, mission, item2);
        }
        else {
            buildEquipNode(emptyNode, mission, item2);
            final ScriptNode emptyNode2 = addEmptyNode(child);
            buildEffectNode(emptyNode2, mission, item2);
            buildBonusNode(emptyNode2, mission, item2);
        }
        addStopNode(child);
        return child;
    }

    /**
     * Accept branch. slotNode passes when the quest is neither accepted nor completed, or only not
     * accepted for hidden items. It then runs stepNode, which tries ruleNode with the item's own
     * conditions and otherwise the fallback.
     */
    private static ScriptNode buildEquipNode(final ScriptNode scriptNode, final Mission mission, final Item2 item2) {
        final ScriptNode slotNode;
        if (!item2.isHidden) {
            slotNode = newRuleNode((byte)87, (byte)1, (byte)88, (byte)1, (byte)(-1), (byte)(-1), (short)0, (short)0, (short)(-1), (short)2, item2.missionId, item2.missionId, -1, null);
        }
        else {
            slotNode = newRuleNode((byte)87, (byte)1, (byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), (short)0, (short)(-1), (short)(-1), (short)1, item2.missionId, -1, -1, null);
        }
        scriptNode.addChild(slotNode);
        final ScriptNode stepNode = addEmptyNode(slotNode);
        // up to three conditions taken from the item
        byte kind1 = -1;
        byte mode1 = -1;
        short value1 = -1;
        int amount1 = -1;
        byte kind2 = -1;
        byte mode2 = -1;
        short value2 = -1;
        int amount2 = -1;
        byte kind3 = -1;
        byte mode3 = -1;
        short value3 = -1;
        int amount3 = -1;
        short conditionCount = 0;
        // Each of the item's three conditions keeps its own slot (category first, stageIndex
        // second, areaType third). A slot left at kind -1 always passes, and conditionCount only
        // counts the slots that are set.
        if (item2.category > 0) {
            kind1 = item2.category;
            mode1 = item2.difficulty;
            value1 = item2.minLevel;
            amount1 = item2.rewardGold;
            conditionCount = 1;
        }
        if (item2.stageIndex > 0) {
            kind2 = item2.stageIndex;
            mode2 = item2.repeatType;
            value2 = item2.orderIndex;
            amount2 = item2.timeLimit;
            conditionCount++;
        }
        if (item2.areaType > 0) {
            kind3 = item2.areaType;
            mode3 = item2.flagByte;
            value3 = item2.needItemId;
            amount3 = item2.rewardExp;
            conditionCount++;
        }
        final ScriptNode ruleNode = newRuleNode(kind1, mode1, kind2, mode2, kind3, mode3, value1, value2, value3, conditionCount, amount1, amount2, amount3, null);
        stepNode.addChild(ruleNode);
        // Quests that can't be abandoned show startDialog first, and main ones also list their
        // goals and rewards.
        if (!item2.canAbandon) {
            newDescNodeDefault(ruleNode, mission.title, (byte)mission.tier, item2.startDialog);
        }
        if (item2.isMain && !item2.canAbandon) {
            String goals;
            if (item2 == null) {
                goals = "--";
            }
            else {
                final StringBuffer sb = new StringBuffer();
                // formatLine adds one line per goal with a positive target, under a heading when
                // there is at least one.
                if (item2.goalOneTarget > 0 || item2.goalTwoTarget > 0 || item2.goalThreeTarget > 0) {
                    sb.append(Strings.get(446));
                    sb.append(":");
                    sb.append("\n");
                }
                if (item2.goalOneTarget > 0) {
                    sb.append(formatLine(item2.goalOneTarget, item2.goalOneProgress, item2.goalOneText));
                }
                if (item2.goalTwoTarget > 0) {
                    sb.append(formatLine(item2.goalTwoTarget, item2.goalTwoProgress, item2.goalTwoText));
                }
                if (item2.goalThreeTarget > 0) {
                    sb.append(formatLine(item2.goalThreeTarget, item2.goalThreeProgress, item2.goalThreeText));
                }
                goals = sb.toString();
            }
            if (goals != null && !"".equals(goals.trim())) {
                newDescNodeDefault(ruleNode, mission.title, (byte)mission.tier, goals);
            }
            final String rewards = describeItem(item2);
            if (rewards != null && !"".equals(rewards.trim())) {
                newDescNodeDefault(ruleNode, mission.title, (byte)mission.tier, rewards);
            }
        }
        // The accept node is built once and attached to whichever path is taken below.
        final ScriptNode acceptNode = newStatNode(acceptMode, item2.missionId);
        // Abandonable quests ask first through a menu whose positive amount makes openMenu show an
        // ItemScreen. The yes option accepts and then shows a prompt with the title in 《》
        // brackets. The no option has no children, so picking it just ends the menu.
        if (item2.canAbandon) {
            final ScriptNode confirmNode = addBlankNode(ruleNode);
            confirmNode.amount = item2.missionId;
            confirmNode.slot = (short)mission.typeId;
            final ScriptNode yesNode = newLabelNode(confirmNode, Strings.get(87));
            yesNode.addChild(acceptNode);
            if (!item2.isRepeatable) {
                newPromptNode(yesNode, Strings.get(440) + "\u300a" + item2.title + "\u300b");
            }
            newLabelNode(confirmNode, Strings.get(86));
        }
        else {
            // Otherwise the quest is accepted directly. When the quest list is full, the accept
            // node ends the script before the prompt is reached.
            ruleNode.addChild(acceptNode);
            if (!item2.isRepeatable) {
                newPromptNode(ruleNode, Strings.get(440) + "\u300a" + item2.title + "\u300b");
            }
        }
        // Ends ruleNode and stepNode, so the fallback with midDialog only runs when ruleNode's
        // conditions fail.
        addEndNode(ruleNode);
        // Every kind is -1, so checkCondition passes all three slots and this branch always runs
        // when reached.
        final ScriptNode fallbackNode = newRuleNode((byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), (short)(-1), (short)(-1), (short)(-1), (short)0, -1, -1, -1, null);
        stepNode.addChild(fallbackNode);
        newDescNodeDefault(fallbackNode, mission.title, (byte)mission.tier, item2.midDialog);
        addEndNode(fallbackNode);
        // Ends slotNode and the sequence that holds it, so no later branch from buildItemNode runs
        // after this one.
        addEndNode(slotNode);
        return slotNode;
    }

    /**
     * Hand-in branch. slotNode passes when the quest is accepted and not completed, then checkNode
     * requires goals 1, 2 and 3 of the quest to be met. If they are, it shows endDialog, checks
     * bag space, takes collected goal items, writes attribute rewards, gives and takes step items,
     * marks the quest finished and stops the script. If not, checkNode finishes at once and
     * failDialog is shown instead.
     */
    private static ScriptNode buildEffectNode(final ScriptNode scriptNode, final Mission mission, final Item2 item2) {
        final ScriptNode slotNode = newRuleNode((byte)87, (byte)1, (byte)88, (byte)1, (byte)(-1), (byte)(-1), (short)1, (short)0, (short)(-1), (short)2, item2.missionId, item2.missionId, -1, null);
        scriptNode.addChild(slotNode);
        final ScriptNode checkNode = newRuleNode((byte)84, (byte)1, (byte)85, (byte)1, (byte)86, (byte)1, (short)1, (short)1, (short)1, (short)3, item2.missionId, item2.missionId, item2.missionId, null);
        newDescNodeDefault(checkNode, mission.title, (byte)mission.tier, item2.endDialog);
        int gained = 0;
        int lost = 0;
        // Each row pairs a step item id with a count: positive means given to the player and
        // negative means taken.
        final int[][] counts = collectCounts(item2);
        if (counts != null && counts.length > 0) {
            for (int i = 0; i < counts.length; ++i) {
                final int n = counts[i][1];
                if (n > 0) {
                    ++gained;
                }
                else if (n < 0) {
                    ++lost;
                }
            }
        }
        // free bag slots needed for the items handed out
        final int needed = gained + (lost > 0 ? 1 : 0);
        // Space check: kind 89 with mode 2 passes when free slots are at most needed - 1, that is,
        // too few. A prompt then names the needed count, and the stop node ends the script before
        // any reward. For example, two items gained and one lost give needed 3, so a bag with 2
        // free slots stops here.
        if (needed > 0) {
            final ScriptNode spaceNode = newRuleNode((byte)89, (byte)2, (byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), (short)(needed - 1), (short)(-1), (short)(-1), (short)1, -1, -1, -1, null);
            newPromptNode(spaceNode, Strings.get(441) + needed + Strings.get(442));
            addStopNode(spaceNode);
            checkNode.addChild(spaceNode);
        }
        // Goal targets from 10000 to 59999 are handled as item ids whose collected amount is
        // removed on hand-in. A goal target of 12000 with progress 5 gives a bonus node that takes
        // 5 of item 12000.
        if (item2.goalOneTarget > 9999 && item2.goalOneTarget <= 59999) {
            checkNode.addChild(newBonusNode((byte)0, (short)(-item2.goalOneProgress), item2.goalOneTarget));
        }
        if (item2.goalTwoTarget > 9999 && item2.goalTwoTarget <= 59999) {
            checkNode.addChild(newBonusNode((byte)0, (short)(-item2.goalTwoProgress), item2.goalTwoTarget));
        }
        if (item2.goalThreeTarget > 9999 && item2.goalThreeTarget <= 59999) {
            checkNode.addChild(newBonusNode((byte)0, (short)(-item2.goalThreeProgress), item2.goalThreeTarget));
        }
        final StringBuffer sb = new StringBuffer();
        // Each attribute reward adds a type-15 setter and a line in the summary prompt. Attributes
        // 11, 16, 17, 96 and 95 are set to maxCount, startNpcId, endNpcId, bonusItemId and
        // bonusPoints.
        if (item2.maxCount > 0) {
            checkNode.addChild(newSlotNode((byte)11, (byte)0, (short)0, (short)item2.maxCount));
            sb.append(Strings.get(443) + item2.maxCount + Strings.get(444));
        }
        if (item2.startNpcId > 0 || item2.endNpcId > 0) {
            if (sb.length() != 0) {
                sb.append("\n");
            }
            if (item2.startNpcId > 0) {
                checkNode.addChild(newSlotNode((byte)16, (byte)0, (short)0, item2.startNpcId));
                sb.append(Strings.get(445) + Strings.get(398) + item2.startNpcId + "\n");
            }
            if (item2.endNpcId > 0) {
                checkNode.addChild(newSlotNode((byte)17, (byte)0, (short)0, item2.endNpcId));
                sb.append(Strings.get(445) + Strings.get(399) + item2.endNpcId + "\n");
            }
        }
        if (item2.bonusItemId != 0) {
            checkNode.addChild(newSlotNode((byte)96, (byte)0, (short)0, item2.bonusItemId));
            sb.append(Strings.get(410) + (item2.bonusItemId > 0 ? "+" : "") + item2.bonusItemId + "\n");
        }
        if (item2.bonusPoints != 0) {
            checkNode.addChild(newSlotNode((byte)95, (byte)0, (short)0, item2.bonusPoints));
            sb.append(Strings.get(412) + (item2.bonusPoints > 0 ? "+" : "") + item2.bonusPoints);
        }
        if (sb.length() > 0) {
            newPromptNode(checkNode, sb.toString());
        }
        // Gained items are listed together in one text box, and each adds a bonus node; a positive
        // bonus node only queues an Effect.
        if (gained > 0) {
            String list = "";
            if (counts != null && counts.length > 0) {
                for (int i = 0; i < counts.length; ++i) {
                    final int id = counts[i][0];
                    final int n = counts[i][1];
                    if (n > 0) {
                        list = list + Item2.getStepText(item2, id) + " x " + n + "\n";
                        checkNode.addChild(newBonusNode((byte)0, (short)n, id));
                    }
                }
            }
            newDescNodeDefault(checkNode, mission.title, (byte)mission.tier, Strings.get(433) + ":" + "\n" + list);
        }
        if (lost > 0) {
            // the player picks one of the items to give up
            final ScriptNode choiceNode = newHeaderNode(Strings.get(434) + ":", null);
            checkNode.addChild(choiceNode);
            if (counts != null && counts.length > 0) {
                for (int i = 0; i < counts.length; ++i) {
                    final int id = counts[i][0];
                    final int n = counts[i][1];
                    if (n < 0) {
                        final int lostAmount = -n;
                        String name = Item2.getStepText(item2, id);
                        if (lostAmount > 1) {
                            name = name + " x " + lostAmount;
                        }
                        // Each lost item becomes a kind-5 option whose value is the item id.
                        // Picking it goes through the confirm prompt in onPanelAction before its
                        // bonus node removes -n of that item.
                        final ScriptNode optionNode = new ScriptNode(3);
                        optionNode.text = name;
                        optionNode.kind = 5;
                        optionNode.value = id;
                        optionNode.children = null;
                        choiceNode.addChild(optionNode);
                        optionNode.addChild(newBonusNode((byte)0, (short)n, id));
                    }
                }
            }
        }
        // The quest is marked with finishMode and then the script stops, so once the hand-in runs,
        // the failDialog after checkNode never shows.
        checkNode.addChild(newStatNode(finishMode, item2.missionId));
        addStopNode(checkNode);
        slotNode.addChild(checkNode);
        // Reached only when checkNode's goal conditions fail.
        newDescNodeDefault(slotNode, mission.title, (byte)mission.tier, item2.failDialog);
        addEndNode(slotNode);
        return slotNode;
    }

    /**
     * Hint branch: it runs only for a completed quest and shows hintText.
     */
    private static ScriptNode buildBonusNode(final ScriptNode scriptNode, final Mission mission, final Item2 item2) {
        final ScriptNode slotNode = newRuleNode((byte)88, (byte)1, (byte)(-1), (byte)(-1), (byte)(-1), (byte)(-1), (short)1, (short)(-1), (short)(-1), (short)1, item2.missionId, -1, -1, null);
        scriptNode.addChild(slotNode);
        newDescNodeDefault(slotNode, mission.title, (byte)mission.tier, item2.hintText);
        addEndNode(slotNode);
        return slotNode;
    }

    /**
     * Appends a type-27 sequence to the given node.
     */
    private static ScriptNode addEmptyNode(final ScriptNode scriptNode) {
        final ScriptNode scriptNode2 = new ScriptNode(27);
        scriptNode2.children = null;
        final ScriptNode scriptNode3 = scriptNode2;
        scriptNode.addChild(scriptNode3);
        return scriptNode3;
    }

    /**
     * Appends an end node. When it runs, its parent and grandparent are finished, so the node it
     * is added to needs a parent of its own.
     */
    private static ScriptNode addEndNode(final ScriptNode scriptNode) {
        final ScriptNode scriptNode2 = new ScriptNode(28);
        scriptNode.addChild(scriptNode2);
        return scriptNode2;
    }

    /**
     * Appends a stop node, which ends the whole script when reached.
     */
    private static ScriptNode addStopNode(final ScriptNode scriptNode) {
        final ScriptNode scriptNode2 = new ScriptNode(24);
        scriptNode.addChild(scriptNode2);
        return scriptNode2;
    }

    /**
     * Appends a menu option of kind 0, a plain label.
     */
    private static ScriptNode newLabelNode(final ScriptNode scriptNode, final String text) {
        final ScriptNode scriptNode2 = new ScriptNode(3);
        scriptNode2.text = text;
        scriptNode2.kind = 0;
        scriptNode2.children = null;
        final ScriptNode scriptNode3 = scriptNode2;
        scriptNode.addChild(scriptNode3);
        return scriptNode3;
    }

    /**
     * Appends a menu with blank text, so its options show no second string.
     */
    private static ScriptNode addBlankNode(final ScriptNode scriptNode) {
        final ScriptNode newHeaderNode = newHeaderNode("", null);
        scriptNode.addChild(newHeaderNode);
        return newHeaderNode;
    }

    /**
     * Appends a type-26 prompt that shows text under a fixed title.
     */
    private static ScriptNode newPromptNode(final ScriptNode scriptNode, final String text) {
        final ScriptNode scriptNode2 = new ScriptNode(26);
        scriptNode2.kind = 0;
        scriptNode2.text = text;
        final ScriptNode scriptNode3 = scriptNode2;
        scriptNode.addChild(scriptNode3);
        return scriptNode3;
    }

    /**
     * Appends a type-1 text box. text is the title and text2 the body, kind keeps the mission
     * tier, and flagA 1 selects the intro layout.
     */
    private static ScriptNode newDescNode(final ScriptNode scriptNode, final String text, final byte kind, final byte flagA, final String text2) {
        final ScriptNode scriptNode2 = new ScriptNode(1);
        scriptNode2.kind = kind;
        scriptNode2.mode = 0;
        scriptNode2.flagA = flagA;
        scriptNode2.text = text2;
        scriptNode2.title = text;
        final ScriptNode scriptNode3 = scriptNode2;
        scriptNode.addChild(scriptNode3);
        return scriptNode3;
    }

    private static ScriptNode newDescNodeDefault(final ScriptNode scriptNode, final String s, final byte b, final String s2) {
        return newDescNode(scriptNode, s, b, (byte)0, s2);
    }

    /**
     * Appends a type-31 special action with the given id.
     */
    private static ScriptNode newSpecialNode(final ScriptNode scriptNode, final short amount) {
        final ScriptNode scriptNode2 = new ScriptNode(31);
        scriptNode2.amount = amount;
        scriptNode2.children = null;
        final ScriptNode scriptNode3 = scriptNode2;
        scriptNode.addChild(scriptNode3);
        return scriptNode3;
    }

    /**
     * Formats one goal line, with n as the target id and n2 as the amount. 4001 and 4002 print a
     * threshold (4002 multiplied by 100). Ranges 1–3999, 5000–9999 and 10000–59999 pick a prefix
     * string, and any other id shows Strings.get(328), "--" and the id. For example, n = 12000, n2
     * = 3 and str "Ore" give Strings.get(439) + " Ore x 3" plus a newline, and with n2 = 0 the "
     * x" part is left out.
     */
    private static String formatLine(final int n, final int n2, final String str) {
        if (n == 4001) {
            return Strings.get(410) + ">" + n2 + "\n";
        }
        if (n == 4002) {
            return Strings.get(412) + ">" + n2 * 100 + "\n";
        }
        return (((n >= 1) && n <= 3999) ? Strings.get(437) : (n >= 5000 && n <= 9999) ? Strings.get(438) : (n >= 10000 && n <= 59999) ? Strings.get(439) : (Strings.get(328) + "--" + n)) + " " + str + ((n2 > 0) ? (" x " + n2) : "") + "\n";
    }

    /**
     * Builds the reward summary: attribute values first, then positive step items, then a separate
     * section with its own coloured heading for items taken. The Strings.get(435) heading is
     * prepended only when the first part has content, so a summary with only taken items starts
     * with that section. A null item gives "--".
     */
    public static String describeItem(final Item2 item2) {
        if (item2 == null) {
            return "--";
        }
        final StringBuffer sb = new StringBuffer();
        if (item2.maxCount > 0) {
            sb.append(Strings.attributeName(11) + ":" + item2.maxCount);
            sb.append("\n");
        }
        if (item2.startNpcId > 0) {
            sb.append(Strings.get(398) + ":" + item2.startNpcId);
            sb.append("\n");
        }
        if (item2.endNpcId > 0) {
            sb.append(Strings.get(399) + ":" + item2.endNpcId);
            sb.append("\n");
        }
        final int[][] collectCounts = collectCounts(item2);
        int n = 0;
        int n2 = 0;
        if (collectCounts != null && collectCounts.length > 0) {
            for (int i = 0; i < collectCounts.length; ++i) {
                final int n3 = collectCounts[i][0];
                final int n4 = collectCounts[i][1];
                if (n3 > 0 && n4 > 0) {
                    ++n;
                    sb.append(Item2.getStepText(item2, n3) + " x " + n4 + "\n");
                }
                if (n3 > 0 && n4 < 0) {
                    ++n2;
                }
            }
            if (n2 > 0) {
                sb.append("\n");
                sb.append(TextUtil.colored(Strings.get(436),16711680) + ":");
                sb.append("\n");
                for (int j = 0; j < collectCounts.length; ++j) {
                    final int n5 = collectCounts[j][0];
                    final int n6 = collectCounts[j][1];
                    if (n5 > 0 && n6 < 0) {
                        sb.append(Item2.getStepText(item2, n5) + " x " + (-n6) + "\n");
                    }
                }
            }
        }
        if (item2.maxCount > 0 || item2.startNpcId > 0 || item2.endNpcId > 0 || n > 0) {
            sb.insert(0, TextUtil.colored(Strings.get(435),16711680) + ":" + "\n");
        }
        return sb.toString();
    }

    /**
     * Gathers up to four (step id, count) pairs from the item, keeping only ids above 0, and
     * returns them in a trimmed array that is empty when there are none. For example, stepIdOne 0
     * and stepIdTwo 7 give the single row {7, extraFlagA}.
     */
    private static int[][] collectCounts(final Item2 item2) {
        if (item2 == null) {
            return null;
        }
        final int[][] array = new int[4][];
        int n = 0;
        if (item2.stepIdOne > 0) {
            array[n++] = new int[] { item2.stepIdOne, item2.dialogFlag };
        }
        if (item2.stepIdTwo > 0) {
            array[n++] = new int[] { item2.stepIdTwo, item2.extraFlagA };
        }
        if (item2.stepIdThree > 0) {
            array[n++] = new int[] { item2.stepIdThree, item2.extraFlagB };
        }
        if (item2.stepIdFour > 0) {
            array[n++] = new int[] { item2.stepIdFour, item2.extraFlagC };
        }
        final int[][] array2 = new int[n][];
        System.arraycopy(array, 0, array2, 0, n);
        return array2;
    }

    /**
     * A count of 0 means no requirement; otherwise the stored status for n must equal b.
     */
    private static boolean matchesValue(final short n, final byte b) {
        return n == 0 || Item2.readStatus(n) == b;
    }

    /**
     * Test for type 43. A positive n asks for at least one free slot; otherwise the bag must hold
     * at least -n of item n2. For example, n = -3 needs 3 of item n2, and n = 0 passes whenever a
     * bag exists. No player or no bag gives false.
     */
    private static boolean checkInventoryCapacity(final short n, final int n2) {
        final Unit player = Game.localPlayer;
        if (player == null) {
            return false;
        }
        final ItemBag bag = player.attributes;
        if (bag == null) {
            return false;
        }
        if (n > 0) {
            return bag.countFreeSlots() >= 1;
        }
        return bag.totalAmount(n2) >= -n;
    }

    static {
        pendingNode = null;
    }
}
