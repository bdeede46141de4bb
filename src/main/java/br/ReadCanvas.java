/*
 * Shows a book's text through a GlyphRenderer and turns key presses and pointer gestures into
 * moves of the Text position: line, page, home, end or a chosen percent. myDisplayMode picks what
 * paint draws and how keyPressed reads keys: the text itself, the auto-scroll delay screen, or the
 * options menu. A background thread pages down on its own once the chosen delay has passed since
 * the last paint, but only while myAutoScrollAllowed is set; key presses clear that flag, and
 * paging down or leaving the delay screen sets it again. One Alert and one TextBox are reused for
 * messages and numeric input, and commandAction returns the display to this canvas.
 */
package br;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** TEXT DISPLAY, ALL NAVIGATION, AUTO-SCROLL ************************************************************** */
public class ReadCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Its position is passed to render as the start of the shown page, so every navigation step
	 * only changes this position and repaints.
	 */
	Text myText = new Text();
	/**
	 * Coordinates of the last press in text mode; pointerReleased compares them with the release
	 * point to tell a drag from a tap.
	 */
	int myLastClickX = 0, myLastClickY = 0;

	GlyphRenderer myRenderer = null;

	Display display;
	Thread myAutoScrollThread = null;

	/**
	 * Set on each paint; run measures the auto-scroll delay from here, so any repaint postpones
	 * the next automatic page.
	 */
	private long myLastPaintTime = 0;
	private boolean myAutoScrollAllowed = false;

	/**
	 * Compared with getKeyName in keyPressed; a key with this name always pages down.
	 */
	String myPageDownKeyName = null;
	String myTextLabel = null;
	boolean myBkLightState = true;

	/**
	 * After the header line, each line starts with the digit that menuItemSelected receives as its
	 * index; the pound key maps to index 0.
	 */
	private String myTextMenuItems = "# Read\n"
		+ "1 Books list\n"
		+ "2 Exit\n"
		+ "3 Search\n"
		+ "4 Goto\n"
		+ "5 Autoscroll\n"
		+ "6 Show last line\n"
		+ "7 Orientation\n"
		+ "8 Light off/on\n"
		+ "9 Help";

	public ReadCanvas(Display display)
	{
		super();
		this.display = display;

		myPageDownKeyName = BookReader.getProperty("main", "pagedown.name");
		
		// Both input commands report to this object, so commandAction handles OK and Cancel for
		// every input mode.
		myInputBox.addCommand(BookReader.CMD_OK);
		myInputBox.addCommand(BookReader.CMD_CANCEL);
		myInputBox.setCommandListener(this);

		// custom sizes correction
		int w = getWidth(), h = getHeight();
		Logger.LOG.put("screen", w + "x" + h);
		// A width of 120 forces a height of 160, and 240 forces 276, whatever height the device
		// reports; any other width keeps getHeight.
		if (w == 120) { h = 160; } 
		else if (w == 240) { h = 276; }
		
		myRenderer = new GlyphRenderer(this, w, h);
		myRenderer.setMenu(myTextMenuItems.toCharArray(), 0);
	}
	
	/**
	 * Resets to text mode and pauses auto-scroll; a null id drops the thread reference, so run
	 * ends at its next check, and the renderer gets null instead of the text.
	 */
	public void setText(String textId, String textLabel)
	{
		myText.init(textId);
		myTextLabel = textLabel;
		myAutoScrollAllowed = false;
		myDisplayMode = TEXT;
		if (textId == null) { myAutoScrollThread = null; }
		myRenderer.setText(textId == null ? null : myText);
	}

	public void paint(Graphics g)
	{
		myLastPaintTime = System.currentTimeMillis();

		int x = g.getClipX(), y = g.getClipY();
		int w = g.getClipWidth(), h = g.getClipHeight(); 

		if (myDisplayMode == OPTIONSMENU) 
		{ 
			// render menu
			myRenderer.displayMenu(g); 
		}
		else if (myDisplayMode == AUTOSCROLL)
		{
			g.setColor(BookReader.BACKGROUND_COLOR);
			g.fillRect(x, y, w, h);

			g.setColor(0x000000);
			int lineH = g.getFont().getHeight(), xCenter = w / 2;
			
			// The four-line block starts two line heights above the middle, e.g. h=320 and
			// lineH=20 give lines at y=120, 140, 160 and 180.
			y = h / 2 - lineH - lineH;
			
			g.drawString("AutoScroll:", xCenter, y, Graphics.HCENTER | Graphics.TOP);

			String secs = "OFF";
			// Delays are multiples of 500 ms, so the remainder is 0 or 500; 2500 shows "2,5 sec"
			// and 0 shows "OFF".
			if (myAutoScrollDelayMs != 0) 
			{
				StringBuffer asd = new StringBuffer(); 
				asd.append(myAutoScrollDelayMs/1000);
				if (myAutoScrollDelayMs % 1000 > 0) { asd.append(",5"); }
				asd.append(" sec");
				secs = asd.toString(); 
			}
			g.drawString(secs, xCenter, y + lineH, Graphics.HCENTER | Graphics.TOP);

			g.drawString("change-", xCenter, y + lineH + lineH, Graphics.HCENTER | Graphics.TOP);
			g.drawString("keys 3,9", xCenter, y + lineH + lineH + lineH, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			// On a render error the book list is shown and the alert is laid over it, so
			// dismissing the alert leads back to the list.
			String renderError = myRenderer.render(g, myText, myText.getPosition(), !isDoubleBuffered());
			if (renderError != null)
			{
				BookReader.instance.showBooksList(false, false);
				
				myMessageBox.setType(AlertType.ERROR);
				myMessageBox.setString(renderError);
				display.setCurrent(myMessageBox, BookReader.instance.myBookList);
			}
		}
	}
	
	/* KEYS ACTIONS ************************************************************** */
	public static final int TEXT = 0;
	public static final int AUTOSCROLL = 1;
	public static final int OPTIONSMENU = 2;

	int myDisplayMode = TEXT;
	int myAutoScrollDelayMs = 0;
	int AUTOSCROLL_MAX_MS = 20000;

	private void lineUp()
	{
		// getNextLinePos and getNextPagePos come from the last render; moving only when the value
		// changes and stays inside the text keeps the final page from scrolling past the end.
		myText.setPosition(myRenderer.getPrevLinePos(myText.getPosition()));
		repaint();
	}

	private void lineDown()
	{
		int posNext = myRenderer.getNextLinePos();
		if (posNext != myText.getPosition() && posNext < myText.getCharCount()) 
		{
			myText.setPosition(posNext);
			repaint(); 
		}
	}

	private void pageUp()
	{
		myText.setPosition(myRenderer.getPrevPagePos(myText.getPosition()));
		repaint();
	}

	private void pageDown()
	{
		// Explicit paging re-enables auto-scroll; the scroll thread also calls this.
		myAutoScrollAllowed = true;

		int posNew = myRenderer.getNextPagePos();
		if (posNew != myText.getPosition() && posNew < myText.getCharCount()) 
		{
			myText.setPosition(posNew);
			repaint(); 
		}
	}

	private void goHome()
	{
		myText.setPosition(0);
		repaint();
	}

	private void goEnd()
	{
		// pageUp then moves back one page from the last character and repaints.
		myText.setPosition(myText.getCharCount() - 1);
		pageUp();
	}

	/**
	 * Returns true when the caller should go straight back to text mode; index 0 only closes the
	 * menu, while message cases switch mode themselves and goto leaves it to commandAction.
	 */
	private boolean menuItemSelected(int selectedIndex)
	{
		System.out.println("Menu Selected: " + selectedIndex);

		String message = null;

		if (selectedIndex == 0)
		{
			return true;
		}
		else if (selectedIndex == 1) // books
		{
			BookReader.instance.showBooksList(false, false);
		}
		else if (selectedIndex == 2) // quit
		{
			BookReader.instance.destroyApp(true);
		}
		else if (selectedIndex == 3) // search
		{ 
			message = "Not implemented (HE PA6OTAET)";
		} 
		else if (selectedIndex == 4) // goto
		{ 
			gotoPercent(); 
		}
		else if (selectedIndex == 5) // autoscroll
		{
			myDisplayMode = AUTOSCROLL;
			repaint();
		}
		else if (selectedIndex == 6) 
		{
			message = "Not implemented (HE PA6OTAET)";
		}
		else if (selectedIndex == 7)
		{
			myRenderer.nextDisplayType();
			return true;
		}
		else if (selectedIndex == 8)
		{
			myBkLightState = !myBkLightState;
			BookReader.setBackLight(myBkLightState);
			return true;
		}
		else if (selectedIndex == 9)
		{
			message = HELP_MESSAGE;
		}

		if (message != null)
		{
			// The alert is titled with the time and shown over this canvas; help uses INFO and the
			// other messages WARNING.
			myMessageBox.setTitle(getTimeStr());
			myMessageBox.setType(selectedIndex == 9 ? AlertType.INFO : AlertType.WARNING);
			myMessageBox.setString(message);
			display.setCurrent(myMessageBox);
			myDisplayMode = TEXT;
		}
		return false;
	}

	protected void keyPressed(int keyCode)
	{
		// Any key turns the backlight on before it is handled.
		BookReader.setBackLight(true);

		int gameKeyCode = getGameAction(keyCode);

		if (myDisplayMode == OPTIONSMENU)
		{
			int option = -1;
			// Pound picks 0, a digit picks its own index, FIRE picks the highlighted item, and UP
			// or DOWN only move the highlight.
			if (keyCode == Canvas.KEY_POUND) { option = 0; }
			else if (gameKeyCode == UP || gameKeyCode == DOWN) { myRenderer.moveMenuSelection(gameKeyCode == DOWN); repaint(); }
			else if (gameKeyCode == FIRE) { option = myRenderer.getCurrentItemIndex(); }
			else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) { option = keyCode - Canvas.KEY_NUM0; }

			if (option >= 0)
			{
				if (menuItemSelected(option))
				{
					myDisplayMode = TEXT;
					repaint();
				}
			}
		}
		else
		{
			myAutoScrollAllowed = false;

			// In clockwise orientation keys are remapped for the rotated page: LEFT becomes line
			// down, RIGHT line up, UP page up and DOWN page down.
			boolean isClockwise = "clockwise".equals(BookReader.getProperty(myText.getId(), "pagedisplay"));
			int action = 0;

			// The delay keys are 3 and 9 normally and 9 and 7 when clockwise; they work in text
			// mode too.
			if (isClockwise ? keyCode == Canvas.KEY_NUM9 : keyCode == Canvas.KEY_NUM3) { changeAutoScroll(-1); }
			else if (isClockwise ? keyCode == Canvas.KEY_NUM7 : keyCode == Canvas.KEY_NUM9) { changeAutoScroll(1); }
			else
			{
				// Any other key leaves the delay screen for the text and re-enables auto-scroll.
				if (myDisplayMode == AUTOSCROLL)
				{
					myAutoScrollAllowed = true;
					myDisplayMode = TEXT;
				}

				if (getKeyName(keyCode).equals(myPageDownKeyName)) { pageDown(); }
				else if (gameKeyCode == LEFT || keyCode == Canvas.KEY_NUM4)
				{
					action = isClockwise ? DOWN : LEFT;
				}
				else if (gameKeyCode == RIGHT || keyCode == Canvas.KEY_NUM6)
				{
					action = isClockwise ? UP : RIGHT;
				}
				else if (gameKeyCode == UP || keyCode == Canvas.KEY_NUM2)
				{
					action = isClockwise ? LEFT : UP;
				}
				else if (gameKeyCode == DOWN || keyCode == Canvas.KEY_NUM8)
				{
					action = isClockwise ? RIGHT : DOWN;
				}
				else if (isClockwise ? keyCode == Canvas.KEY_NUM3 : keyCode == Canvas.KEY_NUM1) // home
				{
					goHome();
				}
				else if (isClockwise ? keyCode == Canvas.KEY_NUM1 : keyCode == Canvas.KEY_NUM7) // end
				{
					goEnd();
				}
				else if (gameKeyCode == FIRE)
				{
					myDisplayMode = OPTIONSMENU;
					repaint();
				}
				else if (keyCode == Canvas.KEY_STAR)
				{
					myBkLightState = !myBkLightState;
					BookReader.setBackLight(myBkLightState);
				}
				else if (keyCode == Canvas.KEY_POUND)
				{
					boolean imageChanged = myRenderer.nextDisplayType();
					if (imageChanged) { repaint(); }
				}

				// action stays 0 when no direction was chosen, which matches no case.
				switch (action)
				{
				case UP: lineUp(); break;
				case DOWN: lineDown(); break;
				case LEFT: pageUp(); break;
				case RIGHT: pageDown(); break;
				}
			}
		}
	}

	/**
	 * Steps are 500 ms below 10 s and 1000 ms from 10 s up, and the value wraps: 0 minus a step
	 * gives -500, which becomes 20000, and 20000 plus a step gives 21000, which becomes 0; going
	 * down from 10000 gives 9000, skipping 9500.
	 */
	private void changeAutoScroll(int direction)
	{
		myAutoScrollAllowed = true;
		int asdValue = myAutoScrollDelayMs;

		if (direction == 0) { asdValue = 0; }
		else
		{
			int stepMs = asdValue >= 10000 ? 1000 : 500;
			asdValue += direction > 0 ? stepMs : -stepMs;

			if (asdValue < 0) { asdValue = AUTOSCROLL_MAX_MS; }
			else if (asdValue > AUTOSCROLL_MAX_MS) { asdValue = 0; }
		}

		if (myAutoScrollDelayMs != asdValue)
		{
			myAutoScrollDelayMs = asdValue;
			myDisplayMode = AUTOSCROLL;
			repaint();

			// A thread is started only when none is running and the delay is non-zero.
			if (myAutoScrollThread == null && myAutoScrollDelayMs != 0)
			{
				myAutoScrollThread = new Thread(this);
				myAutoScrollThread.start();
			}
		}
		System.out.println("Now, Delay is " + myAutoScrollDelayMs);
	}

	/**
	 * Polls every 500 ms while the thread field is set; a zero delay keeps it polling without
	 * paging. The repaint from pageDown resets myLastPaintTime, so with a 3000 ms delay pages turn
	 * about every 3 to 3.5 s.
	 */
	public void run()
	{
		try
		{
			while (myText != null && myAutoScrollThread != null)
			{
				long ct = System.currentTimeMillis();
				if (myDisplayMode == TEXT && myAutoScrollAllowed && myAutoScrollDelayMs != 0 && 
					myAutoScrollDelayMs + myLastPaintTime < ct && isShown())
				{
					pageDown();
				}
				Thread.sleep(500);
			}
		}
		catch (InterruptedException e)
		{
			// the thread has been interrupted
		}
		// Clearing the field lets changeAutoScroll start a new thread later.
		myAutoScrollThread = null;
	}

	/* TOUCHSCREEN ACTIONS ************************************************************** */
	public void pointerReleased(int x, int y)
	{
		if (myDisplayMode == TEXT)
		{
			boolean isClockwise = "clockwise".equals(BookReader.getProperty(myText.getId(), "pagedisplay"));
			// A drag up or left of more than a fifth of the screen switches orientation; if
			// nextDisplayType reports no change, the release is treated as a tap.
			if ( 
				myLastClickX - x > getWidth() / 5 || myLastClickY - y > getHeight() / 5)
			{
				// change display mode on drag
				if (myRenderer.nextDisplayType()) { repaint(); return; }
			}

			// xy is the distance along the reading direction, taken from x when clockwise; with
			// pageH=320, taps below 80 page up, below 160 go a line up, below 240 a line down, and
			// the rest page down.
			int pageH = myRenderer.getHeight(), xy = isClockwise ? pageH - x : y;

			if (xy < pageH / 4) // top quarter
			{
				pageUp();
			}
			else if (xy < pageH / 2) // second quarter
			{
				lineUp();
			}
			else if (xy < pageH * 3 / 4) // third quarter
			{
				lineDown();
			}
			else
			{
				pageDown();
			}
		}
	}

	public void pointerPressed(int x, int y)
	{
		if (myDisplayMode == TEXT)
		{
			myLastClickX = x;
			myLastClickY = y;
		}
	}

	/* ADDITIONAL APIs ************************************************************** */
	Alert myMessageBox = new Alert("Book Reader", "", null, AlertType.INFO);
	TextBox myInputBox = new TextBox("", "", 50, TextField.ANY);
	
	int myInputMode = 0;
	private static final int SEARCH = 1; // input box mode: search
	private static final int GOTOPERCENT = 2; // input box mode: go to percent

	/**
	 * The touch lines are added only on devices that report pointer events.
	 */
	public final String HELP_MESSAGE = "Book Reader by John Sample"
		+ "\nDIAL-options\n*-backlight\n#-rotate\n2/4/6/8/ Arrows- scroll\n1-Home,7-End\n3,9-Autoscroll"
		+ (hasPointerEvents() ? "\nClick upper/lower screen half: scroll up/down"
			+ "\nDrag up/left - toggle orientation" : "");

	/**
	 * Zero-padded 24-hour time, e.g. 9:05 gives "09:05".
	 */
	private String getTimeStr()
	{
		StringBuffer buffer = new StringBuffer();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		if (hours < 10) { buffer.append('0'); }
		buffer.append(hours).append(':');
		if (min < 10) { buffer.append('0'); }
		buffer.append(min);
		return buffer.toString();
	}

	private void search()
	{
		myInputMode = SEARCH;
		myInputBox.setTitle("search");
		myInputBox.setString("");
		myInputBox.setConstraints(TextField.ANY);
		display.setCurrent(myInputBox);
	}

	private void gotoPercent()
	{
		myInputMode = GOTOPERCENT;
		myInputBox.setTitle("Go to %");
		// Pre-filled with the current percent using integer division, e.g. position 2500 of 10000
		// gives 25.
		myInputBox.setString(myText.getPosition() * 100 / myText.getCharCount() + "");
		myInputBox.setConstraints(TextField.NUMERIC);
		display.setCurrent(myInputBox);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Cancel always returns to the text; OK with the current percent changes nothing, while
		// invalid or out-of-range input keeps the box open under a new title.
		boolean backCommand = true;
		if (c != BookReader.CMD_CANCEL)
		{
			if (myInputMode == GOTOPERCENT)
			{
				int textLen = myText.getCharCount();
				int percent = myText.getPosition() * 100 / textLen;
				int enterValue;
				try { enterValue = Integer.parseInt(myInputBox.getString()); }
				catch (NumberFormatException e) { enterValue = -1; } // empty or non-numeric input is out of range
				if (enterValue != percent)
				{
					if (enterValue < 0 || enterValue > 100)
					{
						myInputBox.setTitle("Enter %! 0-100");
						backCommand = false;
					}
					else
					{
						// For example, length 10000 and 100% give 10000, which is clamped to the
						// last index, 9999.
						int newPosition = textLen * enterValue / 100;
						if (newPosition >= textLen) { newPosition = textLen - 1; }
						myText.setPosition(newPosition);
					}
				}
			}
			else if (myInputMode == SEARCH)
			{
			}
		}

		if (backCommand)
		{
			myDisplayMode = TEXT;
			display.setCurrent(this);
			repaint();
		}
	}
}
