/*
 * A full-screen canvas draws a fee confirmation page for the product held by a PaymentApp and
 * turns keys or taps into confirm or back. drawContent paints the whole page into the off-screen
 * buffer and flushes it. The constructor calls drawContent, and redraw repaints the page for other
 * callers. Confirm shows a waiting message and starts a RequestThread with the parent's
 * requestListener and the product's mo1 fields. Back closes the parent's window.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class Navigator extends GameCanvas	
{
	final private PaymentApp parent;
	private Graphics graphics;
	private Font   titleFont;
	private Font   textFont;
	private int    titleFontHeight;
	private int y;
	public Navigator(PaymentApp parent)
	{
		super(false);
		this.parent = parent;
		setFullScreenMode(true);
		graphics = getGraphics();
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		textFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		TextRenderer.font = textFont;
		titleFont.charWidth('刚');
		titleFontHeight = titleFont.getHeight();
		drawContent();
	}
	
	private void drawContent()
	{
		graphics.setColor(0xf3f9fb);
		graphics.fillRect(0, 0, getWidth(), getHeight());	
		// When present, the header is scaled to the canvas width at its own height, and its height
		// sets where the title starts.
		if(PaymentApp.headerImage(parent) != null)
			graphics.drawImage(TextRenderer.scaleImage(PaymentApp.headerImage(parent), getWidth(), 
					PaymentApp.headerImage(parent).getHeight()), 0, 0, Graphics.TOP|Graphics.LEFT);
		//
		// title
		//
		graphics.setColor(0, 0, 0);
		graphics.setFont(titleFont);
		// y tracks the next drawing row. With a 40-pixel header and titleFontHeight 20, the title
		// goes at 45, the rule at 70, the shaded band starts at 71 and the first text line at 76.
		y = (PaymentApp.headerImage(parent) != null ? PaymentApp.headerImage(parent).getHeight() : 0) + titleFontHeight/2 - 5;
		graphics.drawString("资费说明", getWidth()/2, y, Graphics.TOP|Graphics.HCENTER);
		//
		// line
		//
		graphics.setColor(0xdddddd);
		y += (titleFontHeight + titleFontHeight/2 - 5);
		graphics.drawLine(0, y, getWidth(), y);
		//
		// rectangle
		//
		graphics.setColor(0xd9e9f5);
		y ++;
		// The band is three title heights plus 5 tall and holds three text rows, each advancing by
		// titleFontHeight.
		graphics.fillRect(0, y, getWidth(), titleFontHeight*3+5);
		// 
		// text
		//
		graphics.setColor(0x000000);
		graphics.setFont(textFont);
		y += 5;
		
		graphics.drawString("商品名称："+PaymentApp.getProduct(parent).goodsName, 10, y, Graphics.TOP|Graphics.LEFT);
		y += titleFontHeight;
		
		String str = "商品价格：";
		graphics.drawString(str, 10, y, Graphics.TOP|Graphics.LEFT);
		
		// The price starts where the label ends and the note follows the price, both positions
		// measured with titleFont.
		int x = titleFont.stringWidth(str);
		// Integer division: getPriceFen() of 1500 or 1550 both show as 15.
		str = PaymentApp.getProduct(parent).getPriceFen()/100+"元";
		graphics.setColor(0xff0000);
		graphics.drawString(str, x, y, Graphics.TOP|Graphics.LEFT);	
		
		x += titleFont.stringWidth(str);
		
		graphics.setColor(0x000000);
		graphics.drawString("(不含通讯费)", x, y, Graphics.TOP|Graphics.LEFT);
		y += titleFontHeight;
		
		graphics.drawString("客服电话："+PaymentApp.getProduct(parent).customerPhone, 10, y, Graphics.TOP|Graphics.LEFT);
		//
		// line
		//                                                   
		graphics.setColor(0xdddddd);
		y += titleFontHeight;
		graphics.drawLine(0, y, getWidth(), y);
		//
		// text
		//
		graphics.setColor(0x000000);
		y += titleFontHeight/2;
		str="尊敬的用户，点击“确认”即同意向12300000发送短信以确认购买。";
		TextRenderer.drawWrappedText(graphics, str, getWidth()-10, 5, y, titleFontHeight);
		//
		// image
		//
		if(PaymentApp.leftImage(parent) != null)
			graphics.drawImage(PaymentApp.leftImage(parent), 0, getHeight()-PaymentApp.leftImage(parent).getHeight(), 0);
		if(PaymentApp.rightImage(parent) != null)
			graphics.drawImage(PaymentApp.rightImage(parent), getWidth()-PaymentApp.rightImage(parent).getWidth(),
					getHeight()-PaymentApp.rightImage(parent).getHeight(), 0);
		// Nothing appears until flushGraphics copies the buffer to the screen.
		flushGraphics();
	}
	
	protected final void keyPressed(int keyCode) 
	{
		System.out.print("keycode = "+keyCode);
		// Back and confirm each accept several raw key codes, and confirm also accepts any key
		// whose game action is FIRE.
		if( keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == -4 || keyCode == -203)
		{
			// 返回商品界面
			PaymentApp.getWindow(parent).close();
		}
		else if(keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == -1 || keyCode == -202
				|| GameCanvas.FIRE == getGameAction(keyCode))
		{
			//确认
			PaymentApp.showMessage(parent, "正在确认信息....", false);
			// A new request thread is started on each confirm press.
			RequestThread th = new RequestThread(parent.requestListener, 30, 
					PaymentApp.getProduct(parent).mo1Called, PaymentApp.getProduct(parent).mo1Msg);
			th.start();
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		// A tap inside both rectangles counts as confirm, because the left image is tested first.
		if(PaymentApp.leftImage(parent) != null && PaymentApp.isInside(parent, x, y, 0, getHeight()-PaymentApp.leftImage(parent).getHeight(), 
				PaymentApp.leftImage(parent).getWidth(), PaymentApp.leftImage(parent).getHeight()))
		{
			//提交订单
			keyPressed(-6);
		}
		else if(PaymentApp.rightImage(parent) != null && PaymentApp.isInside(parent, x, y, getWidth()-PaymentApp.rightImage(parent).getWidth(),
				getHeight()-PaymentApp.rightImage(parent).getHeight(), PaymentApp.rightImage(parent).getWidth(), PaymentApp.rightImage(parent).getHeight()))
		{
			//返回
			keyPressed(-7);
		}
	
	}
	
    protected final void pointerReleased(int x, int y)
    {
	
    }	

	/**
	 * Gives other classes in this package a way to repaint the page.
	 */
	static void redraw(Navigator navigator)
	{
		navigator.drawContent();
	}
}
