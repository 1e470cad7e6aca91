/*
 * Shows a title bar above a BracketBoard that lists one round's pairings, one row per match, with
 * the two player names on either side of a fixed middle word. The constructor unpacks the round
 * data and builds the board once. paint places the board under the bar on every call, onEvent
 * passes events to the board before mapping some codes to listener notifications, and release
 * frees the board.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen listing the pairings of one tournament round below a title bar.
 */
public final class TournamentScreen extends BaseScreen {

    private BracketBoard board;

    // Layout height
    private static final int LAYOUT = Strings.lineHeight + 4;

    // Data
    private String titleText;
    private String eventName;
    private String roundNumber;
    private String[] player1Names;
    private String[] player2Names;
    private int[] winScores;

    /**
     * Its length sets matchCount, so both name arrays need at least that many entries.
     */
    private int[] winnerIndices;
    private int matchCount;

    public TournamentScreen(Vector towerData, String bracketData) {
        super((short) 0xc7);

        this.titleText = "";
        this.eventName = "";
        this.eventName = bracketData;

        // towerData must hold, in order, the round number, the int[] scores, the first players'
        // names, the int[] winner indices and the second players' names; with fewer than five
        // elements the arrays stay null and matchCount stays 0, giving a board with no rows.
        if (towerData != null && towerData.size() >= 5) {
            this.roundNumber = towerData.elementAt(0).toString();
            this.winScores = (int[]) towerData.elementAt(1);
            this.player1Names = (String[]) towerData.elementAt(2);
            this.winnerIndices = (int[]) towerData.elementAt(3);
            this.player2Names = (String[]) towerData.elementAt(4);
            this.matchCount = this.winnerIndices.length;
        }

        this.buildBoard();
    }

    /**
     * Returns the selected match's score.
     */
    public final int getCurrentScore() {
        // Indexes winScores by the board's current selection, so the selection must lie within
        // that array.
        return this.winScores[this.board.selectedIndex];
    }

    private void buildBoard() {
        this.titleText = "\u5929\u4e0b\u6b66\u6597\u4f1a\u73b0\u573a\u62a5\u9053";

        // Three header columns; only the middle one has text, built from eventName and
        // roundNumber.
        String[] header = new String[] {
            "",
            this.eventName + "\u7b2c" + this.roundNumber + "\u8f6e\u6bd4\u8d5b",
            ""
        };

        String[][] rows = new String[this.matchCount][3];
        for (int i = 0; i < this.matchCount; ++i) {
            rows[i][0] = this.player1Names[i];
            rows[i][1] = "\u5bf9\u9635";
            rows[i][2] = this.player2Names[i];
        }

        // This height, together with y = LAYOUT - 2 in paint, makes the board end exactly at the
        // screen bottom while overlapping the bar by 2 pixels; LAYOUT 20 gives y 18 and a height
        // of screenHeight - 18.
        this.board = BracketBoard.create(
            GameRenderer.screenWidth,
            GameRenderer.screenHeight - LAYOUT + 2,
            header, rows
        );
        this.board.lockLayout(true);
    }

    public final void refresh() { }

    public final void paint(Graphics g, int a2, int a3) {
        GameRenderer.drawLabeledBarSimple(g, this.titleText,
            0, 0, GameRenderer.screenWidth, LAYOUT, 1);

        if (this.board != null) {
            // The board is repositioned on each paint, just before it draws.
            this.board.y = LAYOUT - 2;
            this.board.paint(g, a2, a3);
        }
    }

    public final String getLabel() {
        return "";
    }

    public final void onEvent(int a2, int a3) {
        // The board sees every event first; then codes 53 and 0x10000 report 0 to the listener,
        // and 0x10001 and 0x10004 report 1, whatever the board did.
        if (this.board != null) {
            this.board.onEvent(a2, a3);
        }

        switch (a2) {
            case 53:
            case 0x10000:
                this.notifyListener(0);
                break;
            case 0x10001:
            case 0x10004:
                this.notifyListener(1);
                break;
        }
    }

    public final void release() {
        // The board is the only resource this screen releases.
        if (this.board != null) {
            this.board.release();
        }
    }
}
