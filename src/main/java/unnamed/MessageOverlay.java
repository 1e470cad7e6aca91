/*
 * Shows short messages stacked upward from near the screen bottom, and scrolls queued titles
 * across the top. A single shared instance, created on first post or drawAll, keeps the messages
 * and their queue times in two parallel Vectors that must stay index-aligned. drawAll runs each
 * frame: it drops expired messages from the front, draws up to a mode-dependent count, and then
 * advances the title banner. The banner takes titles from the static pendingTitles queue one at a
 * time. reset clears both the banner and the message lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageOverlay extends BaseScreen {

    // Messages currently shown (Message), oldest first.
    private Vector items = new Vector();
    // Time each message was queued (Long), parallel to 'items'. Messages are removed after their lifetime.
    private Vector timestamps = new Vector();
    /**
     * Counts draws of blinking messages; it starts at -1 so the first draw sees 0.
     */
    private byte colorPhase = -1;
    /**
     * Bottom edge of the stack; each message is drawn upward from here.
     */
    private int originY;
    private static int lineHeight;
    private static MessageOverlay instance;
    /**
     * How far the banner has scrolled in from the right edge, in pixels.
     */
    private static int titlePixelsLeft;
    /**
     * Scroll distance at which the banner ends: the screen width plus the title width.
     */
    private static int titleTotalWidth;
    private static int titlePrefixWidth;
    private static String titleText;
    private static String titlePrefix;
    /**
     * 0 waits for a pending title, 1 scrolls the current one.
     */
    private static byte titleState;
    public static Vector pendingTitles;
    static {
        lineHeight = Strings.lineHeight;
        instance = null;
        titlePixelsLeft = 0;
        titleTotalWidth = 0;
        titlePrefixWidth = 0;
        titleText = null;
        titlePrefix = null;
        titleState = 0;
        pendingTitles = new Vector();
    }

    private MessageOverlay(int y) {
        super((short)0x0062);
        this.originY = y;
    }

    // Creates the shared instance on first use.
    private static void ensureInstance() {
        if (MessageOverlay.instance != null) { return; }
        MessageOverlay.instance = new MessageOverlay(GameRenderer.screenHeight - 10);
    }

    // Queues a message and records the time it was added.
    private final void enqueue(Message m) {
        if (m == null) { return; }
        items.addElement(m);
        // Both lists grow together, so index i in one matches index i in the other.
        timestamps.addElement(new Long(Clock.now()));
    }

    // Replaces items and timestamps with new empty lists.
    public final void refresh() {
        // drawAll reads the lists through the instance each call, so the empty lists take effect
        // on the next frame.
        items = new Vector();
        timestamps = new Vector();
    }

    public final void paint(Graphics g, int x, int y) {
    }

    // Renders one message by index. Returns the height used.
    private final int drawItem(Graphics g, int index, int yOffset, boolean drawToPlayerLayer) {
        Message msg = (Message)items.elementAt(index);
        if (msg == null) { return 0; }
        TextUtil[] lines = msg.getWrappedLines();
        if (lines == null) { return 0; }
        int lineCount = lines.length;
        int totalH = lineCount * lineHeight;
        // Example: originY 310, yOffset 0 and two 12 px lines give drawY 286; the next message
        // then gets yOffset 25 and sits above it.
        int drawY = originY - yOffset - totalH;
        // Overlay mode fills a flat band; otherwise the band is tiled with GameRenderer.iconHelp.
        if (drawToPlayerLayer) {
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            g.setColor(5129056);
            g.fillRect(0, drawY, GameRenderer.screenWidth, totalH);
        } else {
            GameRenderer.drawTiledImage(g, 0, drawY, GameRenderer.screenWidth, totalH, GameRenderer.iconHelp);
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        }
        g.setColor(16709814);
        // type 108 messages blink between two colors
        if (msg.codeChar() == 108) {
            colorPhase = (byte)(colorPhase + 1);
            // (colorPhase & 2) > 1 is true when bit 1 is set, so the color swaps every two draws:
            // phases 0 and 1 use one color, 2 and 3 the other.
            if ((colorPhase & 2) > 1) {
                g.setColor(16776151);
            } else {
                g.setColor(16770391);
            }
        }
        for (int i = 0; i < lineCount; i++) {
            lines[i].draw(g, 0, drawY, 0);
            drawY += lineHeight;
        }
        return totalH;
    }

    public final String getLabel() {
        return null;
    }

    public final void onEvent(int keyCode, int state) {
    }

    public final void release() {
    }

    // Drops expired messages, draws the rest, then draws the title banner.
    public static void drawAll(Graphics g, boolean drawOverlay) {
        // hidden until the player reaches level 10
        if (Game.localPlayer != null && ((Unit)Game.localPlayer).level < 10) { return; }
        ensureInstance();
        MessageOverlay inst = MessageOverlay.instance;
        int size = inst.items.size();
        int i = 0;
        // Messages last 5000 ms by default, and 1500 ms (overlay) or 2000 ms when only one is
        // shown at a time.
        long lifetime = 5000L;
        int maxCount = 3;
        // The overlay and flag 4194304 each limit the stack to one message; flag 2097152 sets the
        // cap to 0.
        if (drawOverlay) {
            maxCount = 1;
        } else if (Game.isFlagSet(4194304)) {
            maxCount = 1;
        } else if (Game.isFlagSet(2097152)) {
            maxCount = 0;
        }
        if (maxCount == 1) {
            if (drawOverlay) {
                lifetime = 1500L;
            } else {
                lifetime = 2000L;
            }
        }
        int yPos = 0;
        // expired messages are only dropped from the front of the queue
        int removeAt = 1;
        while (i < size) {
            if (removeAt != 0) {
                if (System.currentTimeMillis() - ((Long)inst.timestamps.elementAt(i)).longValue() >= lifetime) {
                    Message msgEx = (Message)inst.items.elementAt(i);
                    if (msgEx != null) {
                        msgEx.wrappedLines = null;
                    }
                    inst.items.removeElementAt(i);
                    inst.timestamps.removeElementAt(i);
                    // with a single visible message, the next one starts a fresh lifetime
                    if (maxCount == 1 && inst.timestamps.size() > 0) {
                        inst.timestamps.removeElementAt(0);
                        inst.timestamps.insertElementAt(new Long(System.currentTimeMillis()), 0);
                    }
                    // i stays the same and size shrinks, so the element that slid into index i is
                    // checked next.
                    size--;
                    continue;
                }
                removeAt = 0;
            }
            // Adds a 1 px gap between messages; the cap is tested only after each draw.
            yPos += inst.drawItem(g, i, yPos, drawOverlay) + 1;
            if (++i >= maxCount) { break; }
        }
        if (!drawOverlay) {
            drawTitleBanner(g);
        }
    }

    // Scrolls pending titles across the top of the screen, one at a time.
    public static void drawTitleBanner(Graphics g) {
        // In state 0 a title is taken, measured and started in this call, but it is first drawn on
        // the next call.
        switch (titleState) {
            case 0:
                {
                    int size = pendingTitles.size();
                    if (size > 0) {
                        MessageOverlay.titleText = (String)pendingTitles.elementAt(0);
                        MessageOverlay.titlePrefix = Strings.getString(492) + "\uFF1A";
                        MessageOverlay.titleTotalWidth = GameRenderer.screenWidth + Strings.font.stringWidth(MessageOverlay.titleText);
                        MessageOverlay.titlePrefixWidth = Strings.font.stringWidth(MessageOverlay.titlePrefix);
                        pendingTitles.removeElementAt(0);
                        // Starts the banner part of the way in: with centerX 120 it begins at 60
                        // px, and on a 240 px screen a 100 px title ends after (340 - 60) / 3,
                        // about 94 frames.
                        MessageOverlay.titlePixelsLeft = GameRenderer.centerX >> 1;
                        MessageOverlay.titleState = 1;
                        return;
                    }
                }
                break;
            case 1:
                if (MessageOverlay.titleText == null) {
                    MessageOverlay.titleState = 0;
                    return;
                }
                g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                g.setColor(4599852);
                g.fillRect(0, 0, GameRenderer.screenWidth, Strings.barHeight);
                // The text moves left 3 px per frame as titlePixelsLeft grows.
                int xLeft = GameRenderer.screenWidth - MessageOverlay.titlePixelsLeft;
                if (MessageOverlay.titlePrefix != null) {
                    g.setColor(16734720);
                    g.drawString(MessageOverlay.titlePrefix, xLeft, 0, 20);
                }
                g.setColor(16756224);
                g.drawString(MessageOverlay.titleText, xLeft + MessageOverlay.titlePrefixWidth, 0, 20);
                MessageOverlay.titlePixelsLeft = MessageOverlay.titlePixelsLeft + 3;
                if (MessageOverlay.titlePixelsLeft >= MessageOverlay.titleTotalWidth) {
                    MessageOverlay.titlePixelsLeft = 0;
                    MessageOverlay.titleText = null;
                    MessageOverlay.titlePrefix = null;
                    MessageOverlay.titleTotalWidth = 0;
                    MessageOverlay.titleState = 0;
                }
                break;
        }
    }

    // Adds a message. Creates the overlay instance on first use.
    public static void post(Message msg) {
        if (msg == null) { return; }
        int msgType = msg.codeChar();
        // While flag 2097152 is set, only messages of type 120 are queued.
        if (Game.isFlagSet(2097152)) {
            if (msgType != 120) { return; }
        }
        ensureInstance();
        if (instance == null) { return; }
        instance.enqueue(msg);
    }

    // Adds a message of type 0 with the text "x" + text.
    public static void showText(String text) {
        // This relies on post or drawAll having already created the shared instance, because it
        // does not call ensureInstance.
        Message msg = new Message(null, 10, "x" + text, (byte)0);
        instance.enqueue(msg);
    }

    public static void reset() {
        // The static part first: the title banner stops and its queue empties.
        pendingTitles.removeAllElements();
        titlePixelsLeft = 0;
        titleText = null;
        titlePrefix = null;
        titleTotalWidth = 0;
        titleState = 0;
        if (instance != null) {
            instance.refresh();
        }
    }

}
