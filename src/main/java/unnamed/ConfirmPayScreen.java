/*
 * Draws a full-screen page asking the user to confirm a pending payment, and turns key presses or
 * taps into either a confirm or a cancel. The constructor picks the fonts, shares the small one
 * with TextRenderer and paints once; refresh repaints from the owner's current banner images and
 * order fields. Painting stacks sections from top to bottom, moving drawY down after each one so
 * that each section starts below the previous one. Confirm shows a progress message and starts a
 * type 31 RequestThread with the order's mo2 fields; cancel hands control to the pay handler's
 * onFinish.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class ConfirmPayScreen extends GameCanvas {

    private Graphics graphics;

    private Font bigFont;

    private Font smallFont;

    private int lineHeight;

    /**
     * Running y coordinate used only inside render; each section either sets it or adds to it
     * before drawing.
     */
    private int drawY;

    private final PaymentApp owner;

    public ConfirmPayScreen(PaymentApp owner) {
        super(false);
        this.owner = owner;
        setFullScreenMode(true);
        this.graphics = getGraphics();
        // MIDP constants: face 64 is FACE_PROPORTIONAL, style 1 is STYLE_BOLD and size 16 is
        // SIZE_LARGE; used for the title and as the measuring font for price layout.
        this.bigFont = Font.getFont(64, 1, 16);
        // Plain (style 0), small (size 8) proportional font for the order detail rows.
        this.smallFont = Font.getFont(64, 0, 8);
        // Assigns a static field, so whichever screen is constructed last decides its value;
        // PayResultScreen's constructor assigns it in the same way.
        TextRenderer.font = this.smallFont;
        this.bigFont.charWidth('\u521a');
        // Every row, including the small-font rows, is spaced by the big font's height.
        this.lineHeight = this.bigFont.getHeight();
        render();
    }

    private void render() {
        // Background colour 0xF3F9FB, given in decimal, fills the whole canvas before anything
        // else is drawn.
        this.graphics.setColor(15989243);
        this.graphics.fillRect(0, 0, getWidth(), getHeight());
        if (PaymentApp.getBanner(this.owner) != null) {
            // The banner is stretched to the screen width but keeps its own height; anchor 20 is
            // TOP|LEFT.
            this.graphics.drawImage(TextRenderer.scaleImage(PaymentApp.getBanner(this.owner), getWidth(), PaymentApp.getBanner(this.owner).getHeight()), 0, 0,
                    20);
        }
        this.graphics.setColor(0, 0, 0);
        this.graphics.setFont(this.bigFont);
        // The title's top sits half a line below the banner, less 5 px: a 40 px banner with 20 px
        // lines gives 40 + 10 - 5 = 45. With no banner it starts from 0.
        this.drawY = (PaymentApp.getBanner(this.owner) != null ? PaymentApp.getBanner(this.owner).getHeight() : 0) + (this.lineHeight / 2) - 5;
        this.graphics.drawString("确认支付", getWidth() / 2, this.drawY, 17);
        this.graphics.setColor(255, 0, 0);
        this.drawY = this.drawY + this.lineHeight + 5;
        // The wrapped notice is inset 5 px on each side. The divider's position below is a fixed
        // offset and does not depend on how many lines drawWrapped actually used.
        TextRenderer.drawWrapped(this.graphics, "尊敬的用户，点击“确认”即同意再次向10650000发送短信以确认支付。", getWidth() - 10, 5, this.drawY, this.lineHeight);
        this.graphics.setColor(14540253);
        this.drawY = this.drawY + this.lineHeight + (this.lineHeight / 2) + 10;
        this.graphics.drawLine(0, this.drawY, getWidth(), this.drawY);
        this.graphics.setColor(14281205);
        this.drawY++;
        // The shaded panel is 3 lines plus 5 px tall, which fits the three detail rows drawn below
        // after a 5 px top gap.
        this.graphics.fillRect(0, this.drawY, getWidth(), (this.lineHeight * 3) + 5);
        this.graphics.setColor(0);
        this.graphics.setFont(this.smallFont);
        this.drawY += 5;
        this.graphics.drawString("商品名称：" + PaymentApp.getOrder(this.owner).goodsName, 10, this.drawY, 20);
        this.drawY += this.lineHeight;
        String text = "商品价格：";
        this.graphics.drawString(text, 10, this.drawY, 20);
        // The price goes at the label's width measured with bigFont, even though the label is
        // drawn with smallFont starting at x = 10.
        int width = this.bigFont.stringWidth(text);
        // Integer division by 100 drops the remainder: a price of 250 is shown as 2.
        String msg = String.valueOf(String.valueOf(PaymentApp.getOrder(this.owner).getPrice() / 100)) + "元";
        this.graphics.setColor(255, 0, 0);
        this.graphics.drawString(msg, width, this.drawY, 20);
        int x = width + this.bigFont.stringWidth(msg);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString("(不含通讯费)", x, this.drawY, 20);
        this.drawY += this.lineHeight;
        this.graphics.drawString("客服电话：" + PaymentApp.getOrder(this.owner).customerPhone, 10, this.drawY, 20);
        this.graphics.setColor(14540253);
        this.drawY += this.lineHeight;
        this.graphics.drawLine(0, this.drawY, getWidth(), this.drawY);
        if (PaymentApp.getLeftBanner(this.owner) != null) {
            // Anchor 0 is treated as TOP|LEFT, so the left image's bottom-left corner meets the
            // screen's; pointerPressed tests the same rectangles for taps.
            this.graphics.drawImage(PaymentApp.getLeftBanner(this.owner), 0, getHeight() - PaymentApp.getLeftBanner(this.owner).getHeight(), 0);
        }
        if (PaymentApp.getRightBanner(this.owner) != null) {
            this.graphics.drawImage(PaymentApp.getRightBanner(this.owner), getWidth() - PaymentApp.getRightBanner(this.owner).getWidth(),
                    getHeight() - PaymentApp.getRightBanner(this.owner).getHeight(), 0);
        }
        flushGraphics();
    }

    protected final void keyPressed(int key) {
        // Codes treated as the cancel or right-soft key on various handsets; cancelling sends no
        // further request.
        if (key == -7 || key == -22 || key == 22 || key == -4 || key == -203) {
            PaymentApp.getPayHandler(this.owner).onFinish();
        } else if (key == -6 || key == -21 || key == 21 || key == -1 || key == -202 || getGameAction(key) == 8) {
            PaymentApp.showMessage(this.owner, "正在完成支付....", false);
            // Type 31 is the request that PayResultListener handles on status 300, either
            // restarting or showing the result screen.
            new RequestThread(this.owner.requestListener, 31, PaymentApp.getOrder(this.owner).mo2Called, PaymentApp.getOrder(this.owner).mo2Msg).start();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // A tap inside the bottom-left image acts as key -6 (confirm), and one inside the
        // bottom-right image acts as -7 (cancel). Taps anywhere else, or with an image missing,
        // are ignored.
        if (PaymentApp.getLeftBanner(this.owner) != null && PaymentApp.hitTest(this.owner, x, y, 0, getHeight() - PaymentApp.getLeftBanner(this.owner).getHeight(), PaymentApp.getLeftBanner(this.owner).getWidth(),
                PaymentApp.getLeftBanner(this.owner).getHeight())) {
            keyPressed(-6);
        } else if (PaymentApp.getRightBanner(this.owner) != null && PaymentApp.hitTest(this.owner, x, y, getWidth() - PaymentApp.getRightBanner(this.owner).getWidth(),
                getHeight() - PaymentApp.getRightBanner(this.owner).getHeight(), PaymentApp.getRightBanner(this.owner).getWidth(),
                PaymentApp.getRightBanner(this.owner).getHeight())) {
            keyPressed(-7);
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Static hook that lets listeners repaint this screen after the order data changes.
     */
    static void refresh(ConfirmPayScreen instance) {
        instance.render();
    }
}
