package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import mi.MainMidlet;

/**
 * Global game state kept in static fields; the class has no instance members. handleKeyPress
 * drives the tutorials through tutorialId and tutorialStep.
 */
public final class Game {

    public static int    mode;
    public static Slot[] slots = null;
    public static byte   currentState = 0;
    public static byte   gameTime     = 0;
    public static byte   prevState    = 0;
    private static int[] p_sizes = {256, 1048576, 100697600, 262144, 524288};
    public static Entity player   = null;
    private static int[] escapeDest = null;
    private static byte[] levelIdWaits = null;
    public static int clientTick;
    public static Hashtable cache = new Hashtable();
    public static Vector items = null;
    public static short   ooo;
    public static short   tt;
    public static int     ant  = 0;
    public static TileMap pool;
    private static short[] titleLoadTarget = null;
    private static short[] titleImageA     = null;
    private static short[] titleImageB     = null;
    public static int      connected = -1;
    public static String   wraddr    = "";
    public static int      lastTargetId = -1;
    public static int[]    minimapCellCountSnap = null;
    public static String   pendingText = "";
    public static boolean  canvasDirty = true;
    /**
     * Starts at -1. handleKeyPress never assigns it. It only reads it for buildShopUrl and
     * tryStartAction, and copies it into lastTargetId.
     */
    private static int     targetId = -1;
    public static boolean  drawing = false;
    /**
     * Selects the script in handleKeyPress. Only 1 to 16 have scripts; any other value, 0
     * included, makes handleKeyPress return false without touching tutorialStep.
     */
    public static int      tutorialId = 0;
    /**
     * Position within the current script. Every script begins at step 1. A value with no matching
     * case, such as 0 or one past the last step, falls to default and the call returns true with
     * nothing done.
     */
    public static byte     tutorialStep = 0;
    public static TextBox  activeDialog = null;
    public static ResourceLoader connection = new ResourceLoader();
    public static int      selection = 0;
    public static String[] activeTrigger = null;
    public static Entity[] enemies;

    // Feeds a key code to the active tutorial and advances its hint sequence.
    public static boolean handleKeyPress(int code) {
        // Returns false when tutorialId has no script, and on the many step paths that end in
        // "return false". Returns true whenever a case ends in break, which includes every key a
        // step ignores. A step moves on only for the codes it tests; any other code leaves
        // tutorialStep as it is. Some steps wait on outside state instead: a pending connection,
        // the active panel, the battle phase, Clock.inputLocked or a hidden canvas. Those steps
        // never look at the code, so they move on only when a later key event arrives after that
        // state has changed.
        switch (tutorialId) {
            case 1: {
                int k1 = code;
                String msg = null;
                switch (tutorialStep) {
                    case 1:
                        // Step 1 waits for code 53; any other code returns true and the step stays
                        // at 1.
                        if (k1 == 53) {
                            advanceStep();
                            // replaceToken puts the key sequence in place of %U. At this step the
                            // whole sequence is shown with no highlight.
                            msg = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u7167\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\uff0c\u589e\u52a0\u4f60\u7684\u5c5e\u6027\u3002",
                                "1-7-1");
                            GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                            setRendererVisible(true);
                            // Points at the HUD: x = hudQuestX + digitWidth / 2, y = screenHeight
                            // - digitHeight. With hudQuestX 100, digitWidth 10, screenHeight 320
                            // and digitHeight 12 this gives (105, 308). The 33 and 3 are passed
                            // unchanged in every call.
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 2:
                        // Either 49 or 65539 counts as the first key of the sequence; all other
                        // codes break out and leave the step unchanged.
                        if (k1 != 49 && k1 != 65539) { break; }
                        advanceStep();
                        msg = ResourceStrings.replaceToken(
                            "\u73b0\u5728\u8bf7\u4f60\u7167\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\uff0c\u589e\u52a0\u4f60\u7684\u5c5e\u6027\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-1").toString());
                        GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                        return false;
                    case 3:
                        if (k1 == 55) {
                            advanceStep();
                            msg = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u7167\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u4eba\u7269\u5c5e\u6027\uff0c\u589e\u52a0\u4f60\u7684\u5c5e\u6027\u3002",
                                new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("1").toString());
                            GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 4:
                        if (k1 != 49 && k1 != 53) { break; }
                        setRendererVisible(false);
                        advanceStep();
                        // The cast needs player to be a Unit while tutorial 1 runs; any other
                        // Entity throws ClassCastException here.
                        String body = ResourceStrings.buildHint(((Unit) player).attributes);
                        activeDialog = TextBox.create(Strings.getString(327), body, false);
                        // The flag is set on the box just returned by create, before any later
                        // step can replace activeDialog.
                        activeDialog.acceptOpenCombat = true;
                        setRendererVisible(false);
                        return false;
                    case 5:
                        if (k1 == 53) {
                            advanceStep();
                            msg = ResourceStrings.replaceToken(
                                "\u8bf7\u6309\u65b9\u5411\u53f3\u952e\u589e\u52a0\u8be5\u9879\u5c5e\u6027\uff0c\u4f60\u8fd8\u6709%U\u70b9\u53ef\u5206\u914d",
                                TextUtil.colorize("" + player.getStat((byte) 79), 0xFF0000));
                            // centerX / 2 puts the box at a quarter of the width, e.g. centerX 120
                            // gives x 60.
                            GameRenderer.openDialogAtCenter(msg, GameRenderer.centerX / 2, 0);
                        }
                        break;
                    case 6:
                        if (k1 == 54) {
                            advanceStep();
                            GameRenderer.openDialogAtCenter("\u8bf7\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u786e\u8ba4\u589e\u52a0\u5c5e\u6027\u3002", -1, -1);
                            setRendererVisible(true);
                            // Right-edge anchor: screenWidth - digitWidth, e.g. 240 - 10 = 230.
                            // Step 7 then accepts only 65537.
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 7:
                        if (k1 == 65537) {
                            advanceStep();
                            msg = ResourceStrings.replaceToken(
                                "\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                Strings.getString(54));
                            GameRenderer.openDialogAtCenter(msg, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 8:
                        if (k1 == 53) {
                            setRendererVisible(false);
                            advanceStep();
                            GameRenderer.openDialogAtCenter("\u8bf7\u4f7f\u7528\u76f8\u540c\u7684\u65b9\u6cd5\u5206\u914d\u4e00\u4e0b\u5c5e\u6027\u70b9\u5427\uff01", -1, -1);
                            return false;
                        }
                        break;
                    case 9:
                        if (k1 == 53) {
                            // The last step ends the script through exitState and does not call
                            // advanceStep.
                            exitState();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 2: {
                int k2 = code;
                String msg2 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k2 == 53) {
                            advanceStep();
                            msg2 = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u80cc\u5305\uff0c\u4f7f\u7528\u65b0\u624b\u5b9d\u7bb1\uff0c\u83b7\u5f97\u5956\u52b1\u3002",
                                "1-7-7");
                            GameRenderer.openDialogAtCenter(msg2, -1, GameRenderer.centerY);
                        }
                        break;
                    case 2:
                        if (k2 != 49 && k2 != 65539) { break; }
                        advanceStep();
                        msg2 = ResourceStrings.replaceToken(
                            "\u73b0\u5728\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u80cc\u5305\uff0c\u4f7f\u7528\u65b0\u624b\u5b9d\u7bb1\uff0c\u83b7\u5f97\u5956\u52b1\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-7").toString());
                        GameRenderer.openDialogAtCenter(msg2, -1, GameRenderer.centerY);
                        return false;
                    case 3:
                        if (k2 == 55) {
                            advanceStep();
                            msg2 = ResourceStrings.replaceToken(
                                "\u73b0\u5728\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u80cc\u5305\uff0c\u4f7f\u7528\u65b0\u624b\u5b9d\u7bb1\uff0c\u83b7\u5f97\u5956\u52b1\u3002",
                                new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("7").toString());
                            GameRenderer.openDialogAtCenter(msg2, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 4:
                        if (k2 == 55) {
                            advanceStep();
                            msg2 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                "\u9009\u62e9\u4f7f\u7528\u8fd9\u4e2a\u7269\u54c1");
                            GameRenderer.openDialogAtCenter(msg2, -1, -1);
                            return false;
                        }
                        break;
                    case 5:
                        if (k2 == 53) {
                            advanceStep();
                            msg2 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                "\u4f7f\u7528\uff0c\u5373\u53ef\u83b7\u5f97\u5956\u52b1");
                            // Width argument centerX * 3 / 4: centerX 120 gives 90. Multiplying
                            // first keeps the rounding to one division.
                            GameRenderer.openDialog(msg2, GameRenderer.centerX, 0, GameRenderer.centerX * 3 / 4, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 6:
                        if (k2 == 53) {
                            advanceStep();
                            msg2 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                "\u518d\u6b21\u786e\u8ba4");
                            GameRenderer.openDialogAtCenter(msg2, -1, -1);
                            return false;
                        }
                        break;
                    case 7:
                        if (k2 == 53) {
                            activeDialog = null;
                            advanceStep();
                            return false;
                        }
                        break;
                    case 8:
                        // Runs on every call at step 8, whatever the code, so any box opened
                        // meanwhile is dropped. The script ends only once the loader has no active
                        // panel; until then it returns false.
                        activeDialog = null;
                        if (MainMidlet.loader.getActivePanel() == null) {
                            exitState();
                            break;
                        }
                        return false;
                    default:
                        break;
                }
                return true;
            }
            case 3: {
                int k3 = code;
                String msg3 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k3 == 53) {
                            advanceStep();
                            msg3 = ResourceStrings.replaceToken(
                                "\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u7cfb\u7edf\u90ae\u4ef6\u529f\u80fd\u3002\u63a5\u53d7\u6211\u4eec\u6240\u8d60\u9001\u4f60\u7684\u7269\u54c1\u3002",
                                "1-*-0");
                            // (screenHeight << 1) / 3 is two thirds of the height, and the shift
                            // happens before the division. A 240x320 screen gives y 213, width 160
                            // and height 106.
                            GameRenderer.openDialog(msg3, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k3 != 49 && k3 != 65539) { break; }
                        advanceStep();
                        msg3 = ResourceStrings.replaceToken(
                            "\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u7cfb\u7edf\u90ae\u4ef6\u529f\u80fd\u3002\u63a5\u53d7\u6211\u4eec\u6240\u8d60\u9001\u4f60\u7684\u7269\u54c1\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("*-0").toString());
                        GameRenderer.openDialog(msg3, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        // In this sequence the third key is code 42, not 55.
                        if (k3 == 42) {
                            advanceStep();
                            msg3 = ResourceStrings.replaceToken(
                                "\u8bf7\u4f60\u987a\u5e8f\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u7cfb\u7edf\u90ae\u4ef6\u529f\u80fd\u3002\u63a5\u53d7\u6211\u4eec\u6240\u8d60\u9001\u4f60\u7684\u7269\u54c1\u3002",
                                new StringBuffer().append(TextUtil.colorize("1-*-", 0xFF0000)).append("0").toString());
                            GameRenderer.openDialog(msg3, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 4:
                        // Codes 48 and -6 are both accepted here.
                        if (k3 != 48 && k3 != -6) { break; }
                        advanceStep();
                        setRendererVisible(false);
                        return false;
                    case 5:
                        // Ignores the code: it moves on at the first call made after
                        // connection.hasPending() turns false.
                        if (!connection.hasPending()) {
                            advanceStep();
                            GameRenderer.openDialog("\u8bf7\u5c1d\u8bd5\u6253\u5f00\u90ae\u7bb1\u91cc\u7684/cff0000/i\u90ae\u4ef6/c\uff0c\u67e5\u770b\u4e00\u4e0b\u3002",
                                -1, -1, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 6:
                        if (k3 == 53) {
                            exitState();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 4: {
                int k4 = code;
                String msg4 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k4 == 53) {
                            advanceStep();
                            msg4 = ResourceStrings.replaceToken("\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u680f\u3002", "1-7-3");
                            GameRenderer.openDialogAtCenter(msg4, -1, GameRenderer.centerY);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k4 != 49 && k4 != 65539) { break; }
                        advanceStep();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u680f\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-3").toString());
                        GameRenderer.openDialogAtCenter(msg4, -1, GameRenderer.centerY);
                        return false;
                    case 3:
                        // 53 is accepted as well as 55 at this step, and 53 or 51 at the next one,
                        // unlike tutorial 1, which accepts only 55.
                        if (k4 != 53 && k4 != 55) { break; }
                        advanceStep();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u680f\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("3").toString());
                        GameRenderer.openDialogAtCenter(msg4, -1, GameRenderer.centerY);
                        return false;
                    case 4:
                        if (k4 != 53 && k4 != 51) { break; }
                        setRendererVisible(false);
                        advanceStep();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                            new StringBuffer().append("\u9009\u62e9\u8fd9\u4e2a").append(Strings.getString(33)).toString());
                        GameRenderer.openDialogAtCenter(msg4, -1, -1);
                        return false;
                    case 5:
                        if (k4 != 53 && k4 != -6) { break; }
                        advanceStep();
                        msg4 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(33));
                        GameRenderer.openDialog(msg4, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 4);
                        return false;
                    case 6:
                        if (k4 == 53) {
                            advanceStep();
                            // Plain literal with inline highlight markup; no %U, so replaceToken
                            // is not needed.
                            msg4 = "\u4f60\u6210\u529f\u628a/cff0000/i\u4fe1\u4ef0\u4e4b\u6212/c\u88c5\u5907\u4e86\uff0c\u8bf7\u628a/cff0000/i\u5176\u5b83\u88c5\u5907/c\u4e5f\u4e00\u8d77\u7a7f\u4e0a\u5427\uff01";
                            GameRenderer.openDialogAtCenter(msg4, -1, -1);
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 7:
                        if (k4 == 53) {
                            exitState();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 5: {
                int k5 = code;
                String msg5 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k5 == 53) {
                            advanceStep();
                            msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u80cc\u5305\u754c\u9762\u3002", "1-7-7");
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k5 != 49 && k5 != 65539) { break; }
                        advanceStep();
                        // The highlight is written inline as /cff0000/i ... /c, using the same
                        // colour value that other scripts pass to colorize.
                        msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u80cc\u5305\u754c\u9762\u3002", "/cff0000/i1-/c7-7");
                        GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        if (k5 == 55) {
                            advanceStep();
                            msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u80cc\u5305\u754c\u9762\u3002", "/cff0000/i1-7-/c7");
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 4:
                        if (k5 == 55) {
                            advanceStep();
                            msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                new StringBuffer().append(Strings.getString(51)).append("\u8fd9\u4e2a").append(Strings.getString(11)).toString());
                            // y is twice Strings.scale, e.g. scale 16 gives 32.
                            GameRenderer.openDialog(msg5, -1, Strings.scale << 1, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 5:
                        if (k5 == 53) {
                            advanceStep();
                            msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(51));
                            GameRenderer.openDialog(msg5, -1, Strings.scale << 1, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 6:
                        if (k5 == 53) {
                            advanceStep();
                            msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(51));
                            GameRenderer.openDialog(msg5, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 4);
                            return false;
                        }
                        break;
                    case 7:
                        if (k5 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 8:
                        if (k5 == 53) {
                            advanceStep();
                            msg5 = "\u53ec\u5524\u5ba0\u7269\u540e\uff0c\u5fc5\u987b\u628a\u5b83/cff0000/i\u88c5\u5907\u5728\u8eab\u4e0a/c\u624d\u53ef\u4ee5\u5e2e\u52a9\u4f60\u6218\u6597\u7684\uff01";
                            GameRenderer.openDialogAtCenter(msg5, -1, -1);
                            return false;
                        }
                        break;
                    case 9:
                        if (k5 == 53) {
                            // Loader screens are cleared before the second key sequence (1-7-3) is
                            // shown.
                            MainMidlet.loader.clearScreens();
                            advanceStep();
                            msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "1-7-3");
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 10:
                        if (k5 != 49 && k5 != 65539) { break; }
                        advanceStep();
                        msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-", 0xFF0000)).append("7-3").toString());
                        GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 11:
                        if (k5 != 53 && k5 != 55) { break; }
                        advanceStep();
                        msg5 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002",
                            new StringBuffer().append(TextUtil.colorize("1-7-", 0xFF0000)).append("3").toString());
                        GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 12:
                        if (k5 != 53 && k5 != 51) { break; }
                        advanceStep();
                        msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                            new StringBuffer().append(Strings.getString(33)).append("\u8fd9\u53ea\u5ba0\u7269").toString());
                        GameRenderer.openDialog(msg5, -1, GameRenderer.screenHeight / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 13:
                        if (k5 != 53 && k5 != -6) { break; }
                        advanceStep();
                        msg5 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(33));
                        GameRenderer.openDialog(msg5, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 14:
                        if (k5 == 53) {
                            advanceStep();
                            msg5 = "\u5ba0\u7269\u81ea\u52a8\u653b\u51fb\u4f1a\u6709\u70b9\u7b28\u7684\uff0c\u8fd8\u662f/cff0000/i\u624b\u52a8\u63a7\u5236/c\u6bd4\u8f83\u65b9\u4fbf\u3002";
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 15:
                        if (k5 == 53) {
                            advanceStep();
                            msg5 = "\u4e0d\u8fc7\u6709\u70b9\u4f60\u9700\u8981\u6ce8\u610f\u7684\uff0c\u8bf4\u5230\u5e95\u5ba0\u7269\u59cb\u7ec8\u662f\u91ce\u751f\u751f\u7269\uff0c\u5b83\u4eec\u7684\u884c\u52a8\u4e0d\u4e00\u5b9a\u662f\u4f60\u5982\u4f60\u60f3\u8c61\u822c\u7684\u806a\u660e\u3002\u4f60\u53ef\u4ee5\u5230/cff0000/i\u7cfb\u7edf > \u6e38\u620f\u8bbe\u7f6e > \u5ba0\u7269\u6218\u6597\u6307\u4ee4/c\uff0c\u628a\u4ed6\u8bbe\u5b9a\u6210\u624b\u52a8\u3002\uff08\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u79bb\u5f00\uff09";
                            GameRenderer.openDialog(msg5, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 16:
                        // Only code 65537 ends this script, and that path returns false.
                        if (k5 == 65537) {
                            exitState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 6: {
                int k6 = code;
                String msg6 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k6 == 53) {
                            advanceStep();
                            msg6 = "\u627e\u5230\u5546\u4eba\u540e\uff0c\u548c\u4ed6\u4eec/cff0000/i\u5bf9\u8bdd/c\u8fdb\u5165\u5546\u5e97\u3002";
                            GameRenderer.openDialog(msg6, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        }
                        break;
                    case 2:
                        if (k6 == 53) {
                            activeDialog = null;
                            advanceStep();
                            // lastTargetId is set before the request is built, so it matches the
                            // id sent.
                            lastTargetId = targetId;
                            String request = buildShopUrl(targetId);
                            sendRequest(request);
                            // Called after sendRequest, so the request is already out when the
                            // screen is reset.
                            Clock.resetScreen(80);
                        }
                        break;
                    case 3: {
                        BaseScreen screen;
                        // Waits, whatever the code, until the active panel has kind 10. It returns
                        // false until then, and advances with no new dialog once the panel is
                        // there.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 10) {
                            advanceStep();
                            break;
                        }
                        return false;
                    }
                    case 4:
                        if (k6 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 5:
                        if (k6 == 53) {
                            advanceStep();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 6: {
                        BaseScreen screen;
                        // Holds at this step, returning false, while a panel of kind 15 is active.
                        // The first call after it closes advances and shows the next hint in the
                        // same call.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        advanceStep();
                        msg6 = "\u5728\u8fd9\u5e1d\u56fd\u91cc\uff0c/cff0000/i\u6b66\u5668\u3001\u9632\u5177\u6216\u9053\u5177\u5546\u4eba/c\u90fd\u613f\u610f\u4ee5\u94dc\u5e01\u8d2d\u4e70\u4f60\u7684\u7269\u54c1\u3002\u8fc7\u65f6\u3001\u7834\u635f\u4e86\u7684\u88c5\u5907\u53ef\u4ee5\u900f\u8fc7\u8fd9\u4e2a\u65b9\u6cd5\u6362\u56de\u70b9\u672c\u94b1\u3002\u5bf9\u4e86\uff0c\u79bb\u5f00\u524d\u522b\u5fd8\u4e86\u8d2d\u4e70/cff0000/i\u533b\u7597\u7528\u54c1/c\u554a\u3002";
                        GameRenderer.openDialog(msg6, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        break;
                    }
                    case 7:
                        if (k6 == 53) {
                            advanceStep();
                            BaseScreen screen;
                            // advanceStep has already run. If the active panel is not a
                            // ShopScreen, the script is at step 8 with no new dialog and no exit.
                            if ((screen = MainMidlet.loader.getActivePanel()) != null && screen instanceof ShopScreen) {
                                ((ShopScreen) screen).selectTopPanel();
                                String textAt;
                                // If getTextAt(41003) returns null, the script ends through
                                // exitState instead of showing the purchase hint.
                                if ((textAt = ((ShopScreen) screen).getTextAt(41003)) != null) {
                                    msg6 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u8d2d\u4e70/cff0000/i%U/c\u3002", textAt);
                                    GameRenderer.openDialog(msg6, -1, Strings.scale, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                                    break;
                                }
                                exitState();
                            }
                        }
                        break;
                    case 8:
                        if (k6 == 53) {
                            advanceStep();
                            return false;
                        }
                        break;
                    case 9:
                        if (k6 == 53) {
                            advanceStep();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 10: {
                        BaseScreen screen;
                        // Same wait on a panel of kind 15 as step 6.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        advanceStep();
                        msg6 = "\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u8fd4\u56de\u79bb\u5f00\u3002";
                        GameRenderer.openDialog(msg6, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        setRendererVisible(true);
                        onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        break;
                    }
                    case 11:
                        if (k6 == 65537) {
                            exitState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 7: {
                int k7 = code;
                String msg7 = null;
                switch (tutorialStep) {
                    case 1:
                        // Polls, whatever the code, until no request is pending. A result of 0
                        // from tryStartAction sets Clock.exitCode to 27 and advances; any other
                        // result ends the script.
                        if (!connection.hasPending()) {
                            int result;
                            if ((result = tryStartAction(targetId)) == 0) {
                                new StringBuffer().append("\u8fdb\u5165\u6307\u5b9a\u7684\u6218\u6597ID....").append(targetId).toString();
                                Clock.exitCode = 27;
                                advanceStep();
                                break;
                            }
                            exitState();
                        }
                        break;
                    case 2:
                        // Battle phase 10 ends the script at once, checked before the key.
                        if (Clock.battlePhase == 10) {
                            exitState();
                            return false;
                        }
                        // All three conditions are needed: a box still open, code 53, and a
                        // current target in Clock.
                        if (activeDialog != null && k7 == 53 && Clock.currentTarget != null) {
                            advanceStep();
                            msg7 = "\u770b\u5230\u654c\u4eba\u5934\u4e0a\u7684/cff0000/i\u5c0f\u5251/c\u5417\uff1f\u90a3\u662f\u9009\u4e2d\u4e86\u7684/cff0000/i\u653b\u51fb\u76ee\u6807/c\u3002\u6309/cff0000/i\u786e\u8ba4\u952e/c\u5f00\u59cb\u653b\u51fb\u8fd9\u4e2a/cff0000/i\u654c\u4eba/c\u5427\u3002";
                            GameRenderer.openDialog(msg7, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            return false;
                        }
                        break;
                    case 3:
                        if (k7 == 53) {
                            advanceStep();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 4:
                        // With no enemy group the script ends. Any phase other than 22 returns
                        // false and keeps waiting. Phase 22 advances and shows the next hint.
                        if (Clock.enemyGroup == null) {
                            exitState();
                            break;
                        }
                        if (Clock.battlePhase != 22) {
                            return false;
                        }
                        advanceStep();
                        msg7 = "\u6210\u529f\u4e86\uff01\uff01\u8bf7\u4ee5\u540c\u6837\u65b9\u6cd5\u628a/cff0000/i\u5269\u4e0b/c\u7684\u654c\u4eba\u90fd\u6d88\u706d\u5427\u3002(\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed)";
                        GameRenderer.openDialog(msg7, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 5:
                        if (k7 == 53) {
                            advanceStep();
                            activeDialog = null;
                        }
                        break;
                    case 6:
                        // The last step exits on any call, whatever the code.
                        exitState();
                        return false;
                    default:
                        break;
                }
                return true;
            }
            case 8: {
                int k8 = code;
                String msg8 = null;
                switch (tutorialStep) {
                    case 1:
                        if (!connection.hasPending()) {
                            int result;
                            if ((result = tryStartAction(targetId)) == 0) {
                                new StringBuffer().append("\u8fdb\u5165\u6307\u5b9a\u7684\u6218\u6597ID....").append(targetId).toString();
                                Clock.exitCode = 27;
                                advanceStep();
                                break;
                            }
                            exitState();
                        }
                        break;
                    case 2:
                        if (Clock.battlePhase == 10) {
                            exitState();
                            return false;
                        }
                        if (activeDialog != null && k8 == 53 && Clock.currentTarget != null) {
                            advanceStep();
                            return false;
                        }
                        break;
                    case 3:
                        if (k8 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            msg8 = "\u770b\u5230\u654c\u4eba\u5934\u4e0a\u7684/cff0000/i\u5c0f\u5251/c\u5417\uff1f\u90a3\u662f\u9009\u4e2d\u4e86\u7684/cff0000/i\u653b\u51fb\u76ee\u6807/c\u3002\u6309/cff0000/i\u786e\u8ba4\u952e/c\u5f00\u59cb\u653b\u51fb\u8fd9\u4e2a/cff0000/i\u654c\u4eba/c\u5427\u3002";
                            GameRenderer.openDialogAtCenter(msg8, -1, GameRenderer.centerY);
                            return false;
                        }
                        break;
                    case 4:
                        if (k8 == 53) {
                            advanceStep();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 5:
                        // Unlike tutorials 7 and 9, a missing enemy group here advances to step 6
                        // rather than exiting, so the player still has to press 53 to finish.
                        if (Clock.enemyGroup == null) {
                            advanceStep();
                            break;
                        }
                        if (Clock.battlePhase != 22) {
                            return false;
                        }
                        advanceStep();
                        msg8 = "\u6210\u529f\u4e86\uff01\uff01\u8bf7\u4ee5\u540c\u6837\u65b9\u6cd5\u628a/cff0000/i\u5269\u4e0b/c\u7684\u654c\u4eba\u90fd\u6d88\u706d\u5427\u3002(\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed)";
                        GameRenderer.openDialog(msg8, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 6:
                        if (k8 == 53) { exitState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 9: {
                int k9 = code;
                switch (tutorialStep) {
                    case 1:
                        if (!connection.hasPending()) {
                            int result;
                            if ((result = tryStartAction(targetId)) == 0) {
                                new StringBuffer().append("\u8fdb\u5165\u6307\u5b9a\u7684\u6218\u6597ID....").append(targetId).toString();
                                Clock.exitCode = 27;
                                advanceStep();
                                break;
                            }
                            exitState();
                        }
                        break;
                    case 2:
                        if (Clock.battlePhase == 10) {
                            exitState();
                            return false;
                        }
                        if (activeDialog != null && k9 == 53 && Clock.currentTarget != null) {
                            activeDialog = null;
                            setRendererVisible(false);
                            advanceStep();
                            return false;
                        }
                        break;
                    case 3:
                        // Steps 3 and 4 need a box still open as well as code 53.
                        if (activeDialog != null && k9 == 53) {
                            advanceStep();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 4:
                        if (activeDialog != null && k9 == 53) {
                            advanceStep();
                            GameRenderer.openDialogAtCenter("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u9009\u62e9/cff0000/i\u81ea\u5df1/c\u3002\u6ce8\u610f\u4e0d\u8981\u9009\u9519\u654c\u4eba\u5594\uff01",
                                -1, GameRenderer.centerY);
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 5:
                        if (k9 == 53) {
                            advanceStep();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 6:
                        if (Clock.enemyGroup == null) {
                            exitState();
                            break;
                        }
                        if (Clock.battlePhase != 22) {
                            return false;
                        }
                        advanceStep();
                        GameRenderer.openDialog("\u8fd9\u6837\u5c31\u80fd\u6062\u590d\u4f53\u529b\u4e86\u3002\u628a/cff0000/i\u5269\u4e0b/c\u654c\u4eba\u90fd\u6d88\u706d\u5427\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\u3002",
                            -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 7:
                        if (k9 == 53) { exitState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 10: {
                int k10 = code;
                String text56 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k10 == 53) {
                            advanceStep();
                            text56 = "\u4f7f\u7528/cff0000/i\u4efb\u52a1\u4f20\u9001\u529f\u80fd/c\u53ef\u4ee5\u5feb\u901f\u5230\u8fbe/cff0000/i\u4efb\u52a1\u76ee\u7684\u5730/c\uff01\u7279\u522b\u662f\u4e00\u4e9b/cff0000/i\u65e0\u6cd5\u901a\u8fc7\u6b63\u5e38\u9053\u8def/c\u627e\u5230\u7684\u5730\u65b9\u3002";
                            GameRenderer.openDialog(text56, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        }
                        break;
                    case 2:
                        if (k10 == 53) {
                            advanceStep();
                            text56 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u3002", "1-7-0");
                            GameRenderer.openDialogAtCenter(text56, -1, GameRenderer.centerY);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            setRendererVisible(true);
                        }
                        break;
                    case 3:
                        if (k10 != 49 && k10 != 65539) { break; }
                        advanceStep();
                        text56 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u3002", "/cff0000/i1-/c7-0");
                        GameRenderer.openDialogAtCenter(text56, -1, GameRenderer.centerY);
                        return false;
                    case 4:
                        if (k10 != 53 && k10 != 55) { break; }
                        advanceStep();
                        text56 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u3002", "/cff0000/i1-7-/c0");
                        GameRenderer.openDialog(text56, -1, (GameRenderer.screenHeight << 1) / 3, GameRenderer.screenWidth * 3 / 4, GameRenderer.screenHeight / 3);
                        return false;
                    case 5:
                        if (k10 != 53 && k10 != 48) { break; }
                        setRendererVisible(false);
                        advanceStep();
                        activeDialog = null;
                        return false;
                    case 6:
                        if (k10 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            text56 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(30));
                            // (screenHeight << 2) / 5 is four fifths, e.g. 320 gives y 256 with
                            // height 64.
                            GameRenderer.openDialog(text56, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            return false;
                        }
                        break;
                    case 7:
                        if (k10 == 53) {
                            advanceStep();
                            text56 = "\u6309/cff0000/i\u786e\u8ba4\u952e/c\u9009\u62e9/cff0000/i\u4efb\u52a1\u76ee\u7684\u5730/c\u5c31\u53ef\u4ee5\u8fdb\u884c\u4f20\u9001\u4e86\uff01";
                            GameRenderer.openDialog(text56, -1, -1, (GameRenderer.screenWidth << 2) / 5, GameRenderer.screenHeight / 5);
                            ((BaseScreen) activeDialog).y -= ((BaseScreen) activeDialog).height;
                            return false;
                        }
                        break;
                    case 8:
                        if (k10 == 53) {
                            advanceStep();
                            text56 = "\u6ce8\u610f\uff01\u8fdb\u884c\u4f20\u9001\u662f\u9700\u8981\u6d88\u8017\u4f20\u9001\u77f3\u7684\uff01\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u786e\u8ba4\u3002";
                            // screenHeight * 5 / 6: 320 gives 266, and height / 6 gives 53.
                            GameRenderer.openDialog(text56, -1, GameRenderer.screenHeight * 5 / 6, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 6);
                            return false;
                        }
                        break;
                    case 9:
                        if (k10 == 53) {
                            exitState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 11: {
                int k11 = code;
                String text64 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k11 == 53) {
                            advanceStep();
                            text64 = ResourceStrings.replaceToken("\u606d\u559c\uff0c\u5df2\u7ecf\u5b8c\u6210\u4efb\u52a1\uff01\u73b0\u5728\u4f7f\u7528/cff0000/i\u4f20\u9001\u77f3/c\uff0c\u56de\u5230\u4efb\u52a1NPC\u8eab\u8fb9\u5427\u3002", "1-7-0");
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                        }
                        break;
                    case 2:
                        if (k11 == 53) {
                            advanceStep();
                            text64 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u4efb\u52a1\u680f\u3002", "1-7-0");
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            setRendererVisible(true);
                        }
                        break;
                    case 3:
                        if (k11 != 49 && k11 != 65539) { break; }
                        advanceStep();
                        text64 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u4efb\u52a1\u680f\u3002", "/cff0000/i1-/c7-0");
                        GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                        return false;
                    case 4:
                        if (k11 != 53 && k11 != 55) { break; }
                        advanceStep();
                        text64 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\uff0c\u8fdb\u5165\u4efb\u52a1\u680f\u3002", "/cff0000/i1-7-/c0");
                        // Box placed at centerX and 20 instead of the usual -1 and centerY.
                        GameRenderer.openDialogAtCenter(text64, GameRenderer.centerX, 20);
                        return false;
                    case 5:
                        if (k11 != 53 && k11 != 48) { break; }
                        advanceStep();
                        setRendererVisible(false);
                        activeDialog = null;
                        return false;
                    case 6:
                        if (k11 == 53) {
                            advanceStep();
                            text64 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(30));
                            GameRenderer.openDialogAtCenter(text64, -1, (GameRenderer.screenHeight << 1) / 3);
                            return false;
                        }
                        break;
                    case 7:
                        if (k11 == 53) {
                            advanceStep();
                            text64 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                new StringBuffer().append("\u9009\u62e9").append(Strings.getString(29)).append("NPC").toString());
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                            ((BaseScreen) activeDialog).y -= ((BaseScreen) activeDialog).height;
                            return false;
                        }
                        break;
                    case 8:
                        if (k11 == 53) {
                            advanceStep();
                            text64 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(54));
                            GameRenderer.openDialogAtCenter(text64, -1, GameRenderer.centerY);
                            ((BaseScreen) activeDialog).y -= ((BaseScreen) activeDialog).height;
                            return false;
                        }
                        break;
                    case 9:
                        if (k11 == 53) {
                            exitState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 12: {
                int k12 = code;
                String msg12 = null;
                switch (tutorialStep) {
                    case 1: {
                        // Step 1 never reads the code. The first call sends the shop request and
                        // advances straight away.
                        advanceStep();
                        String request = buildShopUrl(targetId);
                        sendRequest(request);
                        Clock.resetScreen(80);
                        break;
                    }
                    case 2: {
                        BaseScreen screen;
                        // Waits, whatever the code, for an active panel of kind 7; returns false
                        // until then.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 7) {
                            advanceStep();
                            msg12 = "\u5b66\u4e60\u6280\u80fd\u6d88\u8017/cff0000/i\u6280\u80fd\u70b9\u6570/c\uff0c\u8d8a\u9ad8\u7ea7\u7684\u6280\u80fd\uff0c\u6240\u6d88\u8017\u7684\u70b9\u6570\u5c31\u8d8a\u591a\u3002\uff08\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\uff09";
                            GameRenderer.openDialog(msg12, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            break;
                        }
                        return false;
                    }
                    case 3:
                        if (k12 == 53) {
                            advanceStep();
                            setRendererVisible(true);
                            msg12 = "\u8fd9\u4e2a\u6570\u5b57\u5c31\u662f\u4f60\u7684/cff0000/i\u6280\u80fd\u70b9\u6570/c\uff0c\u968f\u7740\u7b49\u7ea7\u7684\u63d0\u5347\uff0c\u8fd9\u4e2a\u6570\u5b57\u4e5f\u4f1a\u589e\u52a0\u3002\uff08\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\uff09";
                            GameRenderer.openDialog(msg12, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 4:
                        if (k12 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            BaseScreen screen;
                            // The next hint needs a SkillMenu of kind 7 as the active panel.
                            // Otherwise the script ends and returns false, even though advanceStep
                            // has already run.
                            if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 7 && screen instanceof SkillMenu) {
                                msg12 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                                    new StringBuffer().append("\u9009\u62e9\u8fd9\u4e2a").append(Strings.getString(12)).toString());
                                GameRenderer.openDialog(msg12, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                                break;
                            }
                            exitState();
                            return false;
                        }
                        break;
                    case 5:
                        if (k12 == 53) {
                            advanceStep();
                            msg12 = "\u5b66\u4e60\u6280\u80fd\u9664\u4e86\u4f1a\u6d88\u8017/cff0000/i\u6280\u80fd\u70b9\u6570/c\u4e4b\u5916\uff0c\u8fd8\u9700\u8981/cff0000/i\u91d1\u94b1/c\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u7ee7\u7eed\u3002";
                            // y = screenHeight - (scale << 1) - 5, height scale << 1. With 320 and
                            // scale 16 that is y 283 and height 32.
                            GameRenderer.openDialog(msg12, -1, GameRenderer.screenHeight - (Strings.scale << 1) - 5, GameRenderer.screenWidth * 3 / 4, Strings.scale << 1);
                            return false;
                        }
                        break;
                    case 6:
                        if (k12 == 53) {
                            advanceStep();
                            msg12 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(47));
                            GameRenderer.openDialog(msg12, -1, GameRenderer.screenHeight - (Strings.scale << 1) - 5, GameRenderer.screenWidth * 3 / 4, Strings.scale << 1);
                        }
                        break;
                    case 7:
                        if (k12 == 53) {
                            advanceStep();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 8:
                        // Returns false while Clock.inputLocked is set. It advances on the first
                        // call after the lock clears, whatever the code.
                        if (Clock.inputLocked) {
                            return false;
                        }
                        advanceStep();
                        setRendererVisible(false);
                        break;
                    case 9:
                        if (k12 == 53) {
                            advanceStep();
                            GameRenderer.openDialogAtCenter("\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u8fd4\u56de\u79bb\u5f00\u3002", -1, GameRenderer.centerY);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                        }
                        break;
                    case 10:
                        if (k12 == 65537) {
                            exitState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 13: {
                int k13 = code;
                String msg13 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k13 == 53) {
                            advanceStep();
                            msg13 = "\u76ee\u7684\u5730\u6bd4\u8f83\u8fdc\uff0c\u53c8\u4e0d\u5e0c\u671b\u4e2d\u9014\u9047\u5230\u602a\u7269\u65f6\uff0c\u4f7f\u7528/cff0000/i\u5730\u56fe\u529f\u80fd/c\u76f4\u63a5\u5230\u8fbe/cff0000/i\u76ee\u7684\u5730/c\u662f\u6700\u597d\u7684\u9009\u62e9\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002";
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 2:
                        if (k13 == 53) {
                            advanceStep();
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            msg13 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u6253\u5f00\u4e16\u754c\u5730\u56fe\u3002", "\u83dc\u5355-\u5730\u56fe");
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        }
                        break;
                    case 3:
                        if (k13 != 49 && k13 != 65539) { break; }
                        advanceStep();
                        msg13 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f9d\u6b21\u6309%U\uff0c\u6253\u5f00\u4e16\u754c\u5730\u56fe\u3002", "/cff0000/i\u83dc\u5355-/c\u5730\u56fe");
                        GameRenderer.openDialog(msg13, -1, GameRenderer.screenHeight * 3 / 4, GameRenderer.screenWidth * 3 / 4, GameRenderer.screenHeight / 4);
                        return false;
                    case 4:
                        if (k13 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 5: {
                        BaseScreen screen;
                        // Runs only while a panel of kind 41 is active; otherwise returns false.
                        // The info box opens only when no box is showing, so repeated keys do not
                        // reopen it. Code 53 replaces it in the same call.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 41) {
                            if (activeDialog == null) {
                                GameRenderer.openDialog("\u5730\u56fe\u754c\u9762\u6253\u5f00\u4e86\uff0c\u4e0a\u9762/c005AFF/i\u84dd\u8272/c\u7684\u5730\u65b9\u662f\u4f60\u73b0\u5728\u7684\u4f4d\u7f6e\u3002\u5176\u4f59/cE68600/i\u6a58\u8272/c\u7684\u70b9\u662f\u4f60\u80fd\u4f20\u9001\u8fc7\u53bb\u7684\u5730\u65b9\u3002",
                                    -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            }
                            if (k13 == 53) {
                                advanceStep();
                                msg13 = "\u6309\u65b9\u5411\u952e\u70b9\u9009/cff0000/i\u60f3\u67e5\u770b\u7684\u5730\u65b9/c\uff0c\u8fd9\u91cc\u4f1a\u663e\u793a\u8be5\u5730\u70b9\u7b80\u5355\u7684\u4fe1\u606f\u3002";
                                GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            }
                            break;
                        }
                        return false;
                    }
                    case 6:
                        if (k13 == 53) {
                            advanceStep();
                            return false;
                        }
                        break;
                    case 7:
                        if (k13 == 53) {
                            advanceStep();
                            setRendererVisible(false);
                            msg13 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(846));
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            return false;
                        }
                        break;
                    case 8:
                        if (k13 == 53) {
                            advanceStep();
                            msg13 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002", Strings.getString(54));
                            GameRenderer.openDialog(msg13, -1, (GameRenderer.screenHeight << 2) / 5, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 5);
                            return false;
                        }
                        break;
                    case 9:
                        if (k13 == 53) {
                            advanceStep();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 10:
                        // Same wait on Clock.inputLocked as tutorial 12 step 8, followed by the
                        // closing hint.
                        if (Clock.inputLocked) {
                            return false;
                        }
                        advanceStep();
                        GameRenderer.openDialogAtCenter("\u770b\uff0c\u4f60\u5230\u4e86\u3002\u5feb\u53bb\u627e/cff0000/i\u4efb\u52a1NPC/c\u5427\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u79bb\u5f00\u3002",
                            -1, GameRenderer.centerY);
                        break;
                    case 11:
                        if (k13 == 53) { exitState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 14: {
                int k14 = code;
                String msg14 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k14 == 53) {
                            advanceStep();
                            msg14 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u7136\u540e\u8f93\u5165\u8981\u53d1\u9001\u7684\u4fe1\u606f\u5427\u3002", "1-*-1");
                            GameRenderer.openDialog(msg14, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k14 != 49 && k14 != 65539) { break; }
                        advanceStep();
                        msg14 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u7136\u540e\u8f93\u5165\u8981\u53d1\u9001\u7684\u4fe1\u606f\u5427\u3002", "/cff0000/i1-/c*-1");
                        GameRenderer.openDialog(msg14, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        // Codes 53 and 42 both count for the second key, and 53 or 49 for the
                        // third.
                        if (k14 != 53 && k14 != 42) { break; }
                        advanceStep();
                        msg14 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u7136\u540e\u8f93\u5165\u8981\u53d1\u9001\u7684\u4fe1\u606f\u5427\u3002", "/cff0000/i1-*-/c1");
                        GameRenderer.openDialog(msg14, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 4:
                        if (k14 != 53 && k14 != 49) { break; }
                        advanceStep();
                        activeDialog = null;
                        setRendererVisible(false);
                        return false;
                    case 5:
                        // Holds, returning false, while the loader reports the canvas hidden. It
                        // advances on the first call after the canvas shows again.
                        if (MainMidlet.loader.isCanvasHidden()) {
                            return false;
                        }
                        advanceStep();
                        msg14 = "\u9047\u5230\u6295\u7f18\u7684\u670b\u53cb\uff0c\u53ef\u4ee5\u628a\u4ed6\u4eec\u52a0\u8fdb\u597d\u53cb\u540d\u5355\u4e2d\u3002\u53ea\u8981\u4f60\u6309\u987a\u5e8f\u70b9\u51fb/cff0000/i\u83dc\u5355-\u793e\u4ea4-\u597d\u53cb-\u6dfb\u52a0\u597d\u53cb\uff08\u5feb\u6377\u65b9\u5f0f\uff1a1-*-9-1\uff09/c\uff0c\u7136\u540e\u8f93\u5165\u597d\u53cb\u7684\u540d\u5b57\u5c31\u53ef\u4ee5\u4e86\uff01";
                        GameRenderer.openDialog(msg14, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        break;
                    case 6:
                        if (k14 == 53) { exitState(); }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 15: {
                int k15 = code;
                String msg15 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k15 == 53) {
                            advanceStep();
                            msg15 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "1-7-3");
                            GameRenderer.openDialog(msg15, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.hudQuestX + GameRenderer.digitWidth / 2, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 2:
                        if (k15 != 49 && k15 != 65539) { break; }
                        advanceStep();
                        msg15 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "/cff0000/i1-/c7-3");
                        GameRenderer.openDialog(msg15, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 3:
                        if (k15 != 53 && k15 != 55) { break; }
                        advanceStep();
                        msg15 = ResourceStrings.replaceToken("\u73b0\u5728\u8bf7\u4f60\u4f9d\u6b21\u6309%U\u4e09\u4e2a\u6309\u952e\uff0c\u8fdb\u5165\u88c5\u5907\u754c\u9762\u3002", "/cff0000/i1-7-/c3");
                        GameRenderer.openDialog(msg15, -1, (GameRenderer.screenHeight << 1) / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 4:
                        if (k15 != 53 && k15 != 51) { break; }
                        advanceStep();
                        msg15 = ResourceStrings.replaceToken("\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c%U\u3002",
                            new StringBuffer().append("\u9009\u62e9\u8fd9\u4e2a").append(Strings.getString(33)).toString());
                        GameRenderer.openDialog(msg15, -1, GameRenderer.screenHeight / 3, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 3);
                        return false;
                    case 5:
                        if (k15 == 53) {
                            advanceStep();
                            msg15 = "\u53ea\u6709\u53ef\u4ee5\u9576\u5d4c\u5b9d\u77f3\u7684\u88c5\u5907\u624d\u4f1a\u51fa\u73b0/cff0000/i\u5b9d\u77f3\u9576\u5d4c/c\u7684\u9009\u9879\u3002\u8bf7\u6309/cff0000/i\u786e\u8ba4\u952e/c\u9009\u62e9\u5b9d\u77f3\u9576\u5d4c\u3002";
                            GameRenderer.openDialog(msg15, -1, GameRenderer.screenHeight * 3 / 4, (GameRenderer.screenWidth << 1) / 3, GameRenderer.screenHeight / 4);
                            return false;
                        }
                        break;
                    case 6:
                        if (k15 == 53) {
                            advanceStep();
                            activeDialog = null;
                            setRendererVisible(false);
                            return false;
                        }
                        break;
                    case 7: {
                        BaseScreen screen;
                        // Holds, returning false, while a panel of kind 15 is active.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        advanceStep();
                        // The flag is set only if a box is still open; with none, the step still
                        // advances.
                        if (activeDialog != null) {
                            activeDialog.acceptInventorySw = true;
                        }
                        break;
                    }
                    case 8:
                        if (k15 == 53) {
                            advanceStep();
                            activeDialog = null;
                            return false;
                        }
                        break;
                    case 9: {
                        BaseScreen screen;
                        // Same wait on a panel of kind 15, then the renderer is hidden and the
                        // next hint opens.
                        if ((screen = MainMidlet.loader.getActivePanel()) != null && screen.kind == 15) {
                            return false;
                        }
                        advanceStep();
                        setRendererVisible(false);
                        GameRenderer.openDialogAtCenter("\u540c\u4e00\u4ef6\u88c5\u5907\u53ea\u53ef\u4ee5\u9576\u5d4c/cff0000/i\u540c\u4e00\u79cd\u5c5e\u6027\u7684\u5b9d\u77f3/c\uff0c\u5373\u4e00\u65e6\u9576\u5d4c\u4e86\u529b\u91cf\u5b9d\u77f3\uff0c\u5176\u5b83\u5c5e\u6027\u7684\u5b9d\u77f3\u5c31\u9576\u5d4c\u4e0d\u4e86\u3002",
                            -1, -1);
                        break;
                    }
                    case 10:
                        if (k15 == 53) {
                            advanceStep();
                            GameRenderer.openDialogAtCenter("\u8fd8\u6709\u5c31\u662f\u4e00\u65e6/cff0000/i\u9576\u5d4c\u5931\u8d25/c\uff0c\u6240\u6709\u9576\u5d4c\u4e8e\u8fd9\u4ef6\u88c5\u5907\u7684\u5b9d\u77f3\u90fd\u4f1a\u635f\u574f\u3002\u8bf7\u6309/cff0000/i\u53f3\u8f6f\u952e/c\u79bb\u5f00\u3002",
                                -1, -1);
                            setRendererVisible(true);
                            onViewportChanged(GameRenderer.screenWidth - GameRenderer.digitWidth, GameRenderer.screenHeight - GameRenderer.digitHeight, 33, 3);
                            return false;
                        }
                        break;
                    case 11:
                        if (k15 == 65537) {
                            exitState();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            case 16: {
                int k16 = code;
                String msg16 = null;
                switch (tutorialStep) {
                    case 1:
                        if (k16 == 53) {
                            advanceStep();
                            msg16 = "\u6765\u5386\u4e0d\u660e\u7684\u5927\u9646\u6b63\u5728\u4ece\u6d77\u5e73\u9762\u4e0b\u5347\u8d77\uff0c\u53e4\u5927\u9646\u4e0a\u5996\u98ce\u8086\u8650\uff0c\u9b3c\u602a\u6a2a\u884c\uff0c\u4eba\u4eec\u62c5\u5fc3\u5929\u5730\u95f4\u7684\u5de8\u53d8\u5c06\u4f1a\u6bc1\u6389\u81ea\u5df1\u548c\u5e73\u7684\u751f\u6d3b\u3002\u5373\u5c06\u964d\u4e34\u7684\uff0c\u662f\u6bc1\u706d\u4e16\u754c\u7684\u5929\u707e\uff0c\u8fd8\u662f\u503c\u5f97\u61a7\u61ac\u7684\u5e0c\u671b\uff1f";
                            GameRenderer.openDialog(msg16, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                        }
                        break;
                    case 2:
                        if (k16 == 53) {
                            advanceStep();
                            msg16 = "\u5934\u4e0a\u6709/cff0000/i\u611f\u53f9\u53f7/c\u7684\u90fd\u662f\u6709\u9700\u8981\u5e2e\u52a9\u7684\u4eba\uff0c\u9760\u8fd1\u4ed6\u770b\u770b\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\uff01";
                            GameRenderer.openDialog(msg16, -1, -1, (GameRenderer.screenWidth << 1) / 3, (GameRenderer.screenHeight << 1) / 3);
                            GameRenderer.openDialog(msg16, -1, GameRenderer.centerY, (GameRenderer.screenWidth << 1) / 3, GameRenderer.centerY);
                        }
                        break;
                    case 3:
                        if (k16 == 53) {
                            exitState();
                            // drawing is cleared after exitState, so it ends false whatever
                            // exitState leaves in it.
                            drawing = false;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
            default:
                // No script for this tutorialId, 0 included: the call returns false and
                // tutorialStep is untouched.
                return false;
        }
    }
}
