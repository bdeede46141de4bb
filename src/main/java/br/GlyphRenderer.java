package br;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** PAGE LAYOUT AND DRAWING, UPRIGHT OR TURNED; THE OPTIONS MENU ************************************************************** */
public class GlyphRenderer
{
	/**
	 * These are the upright sizes; when turned clockwise, page width and height swap.
	 */
	private int myWidth, myHeight; // the page upright
	private Font myFont = Font.getDefaultFont();
	private Text myText = null;
	private boolean myIsClockwise = false;
	private Image myBuffer = null; // off-screen page, made when first needed

	private int myNextLinePos = 0, myNextPagePos = 0;

	private char[] myMenu = null;
	private int myMenuCount = 0, myMenuSelected = 0;

	public GlyphRenderer(Canvas canvas, int w, int h)
	{
		myWidth = w;
		myHeight = h;
	}

	/**
	 * sets the book to draw (null: none) and brings back its stored display type
	 */
	public void setText(Text text)
	{
		myText = text;
		// A null book or no stored value gives upright; the buffer is dropped because its size
		// depends on the turn.
		myIsClockwise = text != null && "clockwise".equals(BookReader.getProperty(text.getId(), "pagedisplay"));
		myBuffer = null;
	}

	/**
	 * height of the page as it is shown now
	 */
	public int getHeight()
	{
		return myIsClockwise ? myWidth : myHeight;
	}

	private int getPageWidth()
	{
		return myIsClockwise ? myHeight : myWidth;
	}

	/**
	 * start of the line after the one that starts at pos: wraps at spaces, breaks a word longer than a line
	 */
	private int nextLine(Text text, int pos)
	{
		// x is the running width up to and including c.
		int count = text.getCharCount(), width = getPageWidth(), x = 0, afterSpace = -1;
		for (int i = pos; i < count; ++i)
		{
			char c = text.charAt(i);
			if (c == '\n') { return i + 1; }
			x += myFont.charWidth(c);
			// A space that overflows is taken into this line. Otherwise the line breaks after the
			// last space, or before c when the word has no space. At least one character is always
			// taken, so a character wider than the page still advances.
			if (x > width)
			{
				if (c == ' ') { return i + 1; }
				if (afterSpace != -1) { return afterSpace; }
				return i > pos ? i : i + 1;
			}
			if (c == ' ') { afterSpace = i + 1; }
		}
		return count;
	}

	/**
	 * draws the page that starts at pos; returns null, or why it can't be drawn
	 */
	public String render(Graphics g, Text text, int pos, boolean useOwnBuffer)
	{
		int pageW = getPageWidth(), pageH = getHeight(), lineH = myFont.getHeight();
		Graphics pg = g;
		// A turned page is drawn into a pageW by pageH buffer, then rotated onto the screen.
		if (useOwnBuffer || myIsClockwise)
		{
			try
			{
				if (myBuffer == null) { myBuffer = Image.createImage(pageW, pageH); }
			}
			catch (OutOfMemoryError ex)
			{
				return "No memory for the page image";
			}
			pg = myBuffer.getGraphics();
		}
		pg.setColor(BookReader.BACKGROUND_COLOR);
		pg.fillRect(0, 0, pageW, pageH);
		pg.setColor(0x000000);
		pg.setFont(myFont);

		int count = text.getCharCount();
		myNextLinePos = pos;
		// Only whole lines are drawn; a line that would not fit is left for the next page.
		for (int y = 0; y + lineH <= pageH && pos < count; y += lineH)
		{
			int end = nextLine(text, pos);
			for (int x = 0; pos < end; ++pos)
			{
				char c = text.charAt(pos);
				if (c != '\n')
				{
					pg.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
					x += myFont.charWidth(c);
				}
			}
			// This stays pos when nothing was drawn, e.g. pos already at the end.
			if (y == 0) { myNextLinePos = end; }
		}
		myNextPagePos = pos;

		// TRANS_ROT90 turns the pageW by pageH buffer into myWidth by myHeight, filling the
		// upright screen.
		if (myIsClockwise) { g.drawRegion(myBuffer, 0, 0, pageW, pageH, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT); }
		else if (pg != g) { g.drawImage(myBuffer, 0, 0, Graphics.TOP | Graphics.LEFT); }
		return null;
	}

	public int getNextLinePos()
	{
		return myNextLinePos;
	}

	public int getNextPagePos()
	{
		return myNextPagePos;
	}

	/**
	 * start of the line that ends just before pos, laid out from its paragraph's start
	 */
	public int getPrevLinePos(int pos)
	{
		if (pos <= 0) { return 0; }
		int start = pos - 1;
		// Line breaks depend on layout from the paragraph start, so the walk goes back to the last
		// newline first.
		while (start > 0 && myText.charAt(start - 1) != '\n') { --start; }
		// This steps forward line by line and keeps the last start that is still before pos.
		for (int next = nextLine(myText, start); next < pos; next = nextLine(myText, next)) { start = next; }
		return start;
	}

	/**
	 * start of the page that ends just before pos
	 */
	public int getPrevPagePos(int pos)
	{
		// Steps back as many lines as a page holds, e.g. height 200 and font 16 give 12 lines.
		// This uses myText, not the book given to render.
		for (int lines = getHeight() / myFont.getHeight(); lines > 0; --lines) { pos = getPrevLinePos(pos); }
		return pos;
	}

	/**
	 * turns the page a quarter clockwise, or back upright, and stores that for the book
	 */
	public boolean nextDisplayType()
	{
		if (myText == null) { return false; }
		myIsClockwise = !myIsClockwise;
		myBuffer = null;
		BookReader.setProperty(myText.getId(), "pagedisplay", myIsClockwise ? "clockwise" : "upright");
		return true;
	}

	/* OPTIONS MENU ************************************************************** */
	/**
	 * items: one line an item
	 */
	public void setMenu(char[] items, int selected)
	{
		myMenu = items;
		myMenuSelected = selected;
		// Items are newlines plus one, so an empty array still counts one item. setMenu must come
		// before moveMenuSelection, or the count 0 there divides by zero.
		myMenuCount = 1;
		for (int i = 0; i < items.length; ++i)
		{
			if (items[i] == '\n') { myMenuCount++; }
		}
	}

	public void displayMenu(Graphics g)
	{
		int lineH = myFont.getHeight(), start = 0, line = 0;
		g.setColor(BookReader.BACKGROUND_COLOR);
		g.fillRect(0, 0, myWidth, myHeight);
		g.setFont(myFont);
		// The i == length pass draws the last item, which has no trailing newline.
		for (int i = 0; i <= myMenu.length; ++i)
		{
			if (i == myMenu.length || myMenu[i] == '\n')
			{
				g.setColor(0x000000);
				if (line == myMenuSelected)
				{
					g.fillRect(0, line * lineH, myWidth, lineH);
					g.setColor(BookReader.BACKGROUND_COLOR);
				}
				g.drawChars(myMenu, start, i - start, 2, line * lineH, Graphics.TOP | Graphics.LEFT);
				start = i + 1;
				line++;
			}
		}
	}

	public void moveMenuSelection(boolean down)
	{
		// Adding count - 1 instead of subtracting 1 keeps the modulo non-negative: with 10 items,
		// moving up from 0 gives 9.
		myMenuSelected = (myMenuSelected + (down ? 1 : myMenuCount - 1)) % myMenuCount;
	}

	public int getCurrentItemIndex()
	{
		return myMenuSelected;
	}
}
