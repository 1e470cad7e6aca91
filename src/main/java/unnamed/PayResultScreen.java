/*
 * Draws the final success or failure page after a payment, built from the owner's banners and
 * order each time refresh is called. The layout follows ConfirmPayScreen: banner, centred title,
 * then wrapped body text. The confirm or left soft key, FIRE, or a tap on the bottom image ends
 * the flow through the pay handler's onFinish.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class PayResultScreen extends GameCanvas {

    private Graphics graphics;

    private Font bigFont;

    private Font smallFont;

    private int lineHeight;

    private int drawY;

    private final PaymentApp owner;

    public PayResultScreen(PaymentApp owner) {
        super(false);
        this.owner = owner;
        setFullScreenMode(true);
        this.graphics = getGraphics();
        this.bigFont = Font.getFont(64, 1, 16);
        this.smallFont = Font.getFont(64, 0, 8);
        TextRenderer.font = this.smallFont;
        this.bigFont.charWidth('\u521a');
        this.lineHeight = this.bigFont.getHeight();
        render();
    }

    private void render() {
        this.graphics.setColor(15989243);
        this.graphics.fillRect(0, 0, getWidth(), getHeight());
        if (PaymentApp.getBanner(this.owner) != null) {
            this.graphics.drawImage(TextRenderer.scaleImage(PaymentApp.getBanner(this.owner), getWidth(), PaymentApp.getBanner(this.owner).getHeight()), 0, 0,
                    20);
        }
        String title;
        String msg;
        // The success text includes the goods name and the price divided by 100 in integers; the
        // failure text is fixed.
        if (PaymentApp.isPurchaseOk(this.owner)) {
            title = "购买成功";
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("感谢您使用通信账户支付服务。\n");
            stringBuffer.append("购买【");
            stringBuffer.append(PaymentApp.getOrder(this.owner).goodsName);
            stringBuffer.append("】费用为【");
            stringBuffer.append(PaymentApp.getOrder(this.owner).getPrice() / 100);
            stringBuffer.append("】元。\n客服电话：");
            stringBuffer.append("4000000000");
            msg = stringBuffer.toString();
        } else {
            title = "购买失败";
            msg = "此手机号码暂时无法完成支付，请稍后再试或使用其他支付方式购买，感谢您的支持！客服电话：4000000000";
        }
        this.graphics.setColor(0, 0, 0);
        this.graphics.setFont(this.bigFont);
        // Same title placement as the confirm page: half a line below the banner, less 5 px.
        this.drawY = (PaymentApp.getBanner(this.owner) != null ? PaymentApp.getBanner(this.owner).getHeight() : 0) + (this.lineHeight / 2) - 5;
        this.graphics.drawString(title, getWidth() / 2, this.drawY, 17);
        this.graphics.setColor(0);
        this.drawY = this.drawY + this.lineHeight + 5;
        // The body starts one line plus 5 px below the title, inset 5 px on each side.
        TextRenderer.drawWrapped(this.graphics, msg, getWidth() - 10, 5, this.drawY, this.lineHeight);
        if (PaymentApp.getBottomBanner(this.owner) != null) {
            // The bottom image is anchored at the bottom-left corner; pointerPressed tests this
            // same rectangle.
            this.graphics.drawImage(PaymentApp.getBottomBanner(this.owner), 0, getHeight() - PaymentApp.getBottomBanner(this.owner).getHeight(), 0);
        }
        flushGraphics();
    }

    protected final void keyPressed(int key) {
        // Only confirm or left-soft codes and FIRE respond; the cancel codes used by the confirm
        // page do nothing here. Both branches end in onFinish.
        if (key == -6 || key == -21 || key == 21 || key == -1 || key == -202 || getGameAction(key) == 8) {
            if (PaymentApp.isPurchaseOk(this.owner)) {
                PaymentApp.getPayHandler(this.owner).onFinish();
            } else {
                PaymentApp.getPayHandler(this.owner).onFinish();
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (PaymentApp.getBottomBanner(this.owner) != null && PaymentApp.hitTest(this.owner, x, y, 0, getHeight() - PaymentApp.getBottomBanner(this.owner).getHeight(), PaymentApp.getBottomBanner(this.owner).getWidth(),
                PaymentApp.getBottomBanner(this.owner).getHeight())) {
            // A tap on the bottom image is handled like left soft key -6.
            keyPressed(-6);
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    static void refresh(PayResultScreen instance) {
        instance.render();
    }
}
