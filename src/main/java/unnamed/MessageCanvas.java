package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class MessageCanvas extends GameCanvas {

	/**
	 * Shows page for displaying messages.
	 */
	public MessageCanvas(final PaymentApp owner) {
		// Double buffered canvas without game-key suppression; every key reaches keyPressed, and
		// drawing happens in render through the off-screen buffer.
		super(false);
		this.owner = owner;
		message = "...";
		currentY = 0;
		error = false;

		setFullScreenMode(true);

		graphics = getGraphics();
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// TextRenderer.font is static, so every later wrapped-text call in the program uses the small
		// font set here.
		TextRenderer.font = smallFont;
		fontHeight = largeFont.getHeight();

		render();
	}

	/**
	 * Sets message. <br>
	 */
	public final void setMessage(final String text) {
		message = text;
		// Only this exact text gets the hint appended; any other text is shown unchanged.
		if ("系统异常".equals(text))
			message = text + ",请使用cmnet接入点!";
		render();
	}

	/**
	 * Repaints message screen.<br>
	 */
	private void render() {
		String str1 = "提示";
		graphics.setColor(0xF3F9FB);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		// The title image height also sets the heading position below, counted as 0 when the
		// title image is missing.
		if (PaymentApp.getTitleImage(owner) != null) {
			Image img = TextRenderer.fitImage(PaymentApp.getTitleImage(owner), getWidth(),
					PaymentApp.getTitleImage(owner).getHeight());
			graphics.drawImage(img, 0, 0, 20);
		}
		if (error) {
			str1 = "错误";
			graphics.setColor(255, 0, 0);
			if (PaymentApp.getBackImage(owner) != null)
				graphics.drawImage(PaymentApp.getBackImage(owner), getWidth()
						- PaymentApp.getBackImage(owner).getWidth(), getHeight()
						- PaymentApp.getBackImage(owner).getHeight(), 0);
		} else
			graphics.setColor(0, 0, 0);
		graphics.setFont(largeFont);

		// Heading sits half a large line below the title image, raised by 5 pixels; with a 20 px
		// font and a 40 px title that is 40 + 10 - 5 = 45.
		currentY = (PaymentApp.getTitleImage(owner) != null ? PaymentApp.getTitleImage(owner).getHeight() : 0) + fontHeight / 2 - 5;
		graphics.drawString(str1, getWidth() / 2, currentY,
				Graphics.TOP | Graphics.HCENTER);

		// Body starts one and a half large lines below the heading, less 5; from 45 with a 20 px
		// font that is 45 + 20 + 10 - 5 = 70.
		currentY = currentY + fontHeight + fontHeight / 2 - 5;
		graphics.setFont(smallFont);
		graphics.setColor(255, 0, 0);
		TextRenderer.drawWrappedText(graphics, message, getWidth() - 10, 5,
				currentY, fontHeight);
		flushGraphics();
	}

	protected final void keyPressed(final int keyCode) {
		// Information pages ignore keys; only error pages can be left with a soft or back key.
		if (!error)
			return;
		// Soft and back key codes of various handsets.
		if (keyCode == -7
				|| keyCode == -22
				|| keyCode == 22
				|| keyCode == -4
				|| keyCode == -203)
			PaymentApp.getNavigator(owner).goBack();
	}

	protected final void pointerPressed(final int x, final int y) {
		// A tap on the back image in the lower right corner acts like soft key -7, so it also does
		// nothing unless error is set.
		if (PaymentApp.getBackImage(owner) != null && PaymentApp.isInside(owner, x, y, getWidth() - PaymentApp.getBackImage(owner).getWidth(), getHeight() - PaymentApp.getBackImage(owner).getHeight(), PaymentApp.getBackImage(owner).getWidth(), PaymentApp.getBackImage(owner).getHeight()))
			keyPressed(-7);
	}

	protected final void pointerReleased(final int x, final int y) { }

	/**
	 * Screen content.
	 */

	private Graphics graphics;

	/**
	 * Fonts for large labels.
	 */
	private Font largeFont;

	/**
	 * Fonts for small text.
	 */
	private Font smallFont;

	/**
	 * Font height.
	 */
	private int fontHeight;

	/**
	 * Message to display.
	 */
	private String message;

	/**
	 * Y-position for current row of text.
	 */
	private int currentY;

	/**
	 * Whether this is an error message or simple information.
	 */
	public boolean error;

	/**
	 * Application instance.
	 */
	private final PaymentApp owner;

}
