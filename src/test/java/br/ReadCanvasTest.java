/*
 * Each test opens a jar book and presses keys or taps through the helpers, which also service
 * repaints. It checks the Text position against the positions the renderer reported for the page
 * it drew. Some tests read the screen's pixels, some the stored pagedisplay property, and the
 * autoscroll tests join the scrolling thread to see it end.
 */
package br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The reading screen: pages, keys, menu, go to %, the turn, autoscroll and touch. */
public class ReadCanvasTest extends HeadlessMIDlet {

	/** dark pixels in the canvas's top rows (the canvas starts below the 22 pixel status bar) */
	static int inkInTopRows() {
		BufferedImage img = screen();
		int ink = 0;
		// Only the blue byte is tested; a value under 0x80 counts as ink.
		for (int y = 22; y < 40; y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFF) < 0x80)
					ink++;
		return ink;
	}

	@Test
	public void firstOpeningShowsHelpThenThePage() throws Exception {
		ReadCanvas view = open(0);
		assertEquals(view.HELP_MESSAGE, ((StringItem) myApp.myLoadingForm.get(0)).getText());
		assertEquals(0, position());
		// The first page must end past 0 and leave ink at the top of the screen.
		assertTrue(view.myRenderer.getNextPagePos() > 0);
		assertTrue(inkInTopRows() > 50);
	}

	@Test
	public void keysPageAndLineForthAndBack() throws Exception {
		ReadCanvas view = open(0);
		// Both positions come from the first page's render, so each key must land on them exactly:
		// 6 is a page down, 4 a page up, 8 a line down and 2 a line up.
		int nextPage = view.myRenderer.getNextPagePos(), nextLine = view.myRenderer.getNextLinePos();
		key(Canvas.KEY_NUM6);
		assertEquals(nextPage, position());
		key(Canvas.KEY_NUM4);
		assertEquals(0, position());
		key(Canvas.KEY_NUM8);
		assertEquals(nextLine, position());
		key(Canvas.KEY_NUM2);
		assertEquals(0, position());
		key(Canvas.KEY_NUM7);
		// 7 jumps to the last page, whose render ends at the character count.
		assertEquals(view.myText.getCharCount(), view.myRenderer.getNextPagePos());
		int end = position();
		key(Canvas.KEY_NUM6); // nothing after the last page
		assertEquals(end, position());
		key(Canvas.KEY_NUM1);
		assertEquals(0, position());
	}

	@Test
	public void gotoPercentAndItsErrors() throws Exception {
		ReadCanvas view = open(0);
		key(view.getKeyCode(Canvas.FIRE));
		// FIRE opens the menu and its 4 opens the go-to-percent box.
		key(Canvas.KEY_NUM4);
		waitFor(view.myInputBox);
		view.myInputBox.setString("");
		view.commandAction(BookReader.CMD_OK, view.myInputBox);
		// An empty entry keeps the box open and puts the range into its title.
		assertEquals("Enter %! 0-100", view.myInputBox.getTitle());
		view.myInputBox.setString("101");
		view.commandAction(BookReader.CMD_OK, view.myInputBox);
		// 101 is out of range, so the box stays current.
		assertSame(view.myInputBox, BookReader.display.getCurrent());
		view.myInputBox.setString("50");
		view.commandAction(BookReader.CMD_OK, view.myInputBox);
		waitFor(view);
		// 50 must land at half the character count, rounded down by integer division.
		assertEquals(view.myText.getCharCount() / 2, position());
	}

	@Test
	public void menuPicksByFireOrDigitAndClosesOnPound() throws Exception {
		ReadCanvas view = open(0);
		int fire = view.getKeyCode(Canvas.FIRE);
		key(fire);
		assertEquals(ReadCanvas.OPTIONSMENU, view.myDisplayMode);
		key(view.getKeyCode(Canvas.UP));
		// UP goes through moveMenuSelection's wrap, (selected + count - 1) % count; from item 0 in
		// a ten-item menu that gives 9, the help item.
		assertEquals(9, view.myRenderer.getCurrentItemIndex());
		key(fire);
		Alert help = view.myMessageBox;
		waitFor(help);
		assertEquals(view.HELP_MESSAGE, help.getString());
		key(fire);
		// FIRE closes the help, then # closes the menu back to the text.
		key(Canvas.KEY_POUND);
		assertEquals(ReadCanvas.TEXT, view.myDisplayMode);
		key(fire);
		key(Canvas.KEY_NUM7);
		// The menu's 7 turns the page and stores it for the book.
		assertEquals("clockwise", BookReader.getProperty(view.myText.getId(), "pagedisplay"));
	}

	@Test
	public void poundTurnsThePageAndTheKeysFollow() throws Exception {
		ReadCanvas view = open(0);
		int upright = inkInTopRows();
		key(Canvas.KEY_POUND);
		assertEquals("clockwise", BookReader.getProperty(view.myText.getId(), "pagedisplay"));
		// A turned page puts different ink in the same rows.
		assertNotEquals(upright, inkInTopRows());
		int nextLine = view.myRenderer.getNextLinePos();
		key(Canvas.KEY_NUM4); // turned: a line down
		assertEquals(nextLine, position());
		key(Canvas.KEY_NUM2); // turned: a page up
		assertEquals(0, position());
		key(Canvas.KEY_POUND);
		// Turning back must redraw the upright page with the same ink as before.
		assertEquals(upright, inkInTopRows());
	}

	@Test
	public void autoscrollDelayTurnsPagesByThemselves() throws Exception {
		ReadCanvas view = open(0);
		key(Canvas.KEY_NUM9);
		assertEquals(500, view.myAutoScrollDelayMs);
		assertEquals(ReadCanvas.AUTOSCROLL, view.myDisplayMode);
		key(Canvas.KEY_NUM3);
		// One 3 from 500 gives 0, so each step is 500 ms.
		assertEquals(0, view.myAutoScrollDelayMs);
		key(Canvas.KEY_NUM3); // below off wraps to the longest delay, above it back to off
		assertEquals(view.AUTOSCROLL_MAX_MS, view.myAutoScrollDelayMs);
		key(Canvas.KEY_NUM9);
		key(Canvas.KEY_NUM9);
		// From AUTOSCROLL_MAX_MS one 9 wraps to off and the next gives 500 again.
		assertEquals(500, view.myAutoScrollDelayMs);
		key(Canvas.KEY_NUM5); // back to the text
		// Polls for about three seconds for the first page turned by the thread.
		for (int i = 0; i < 300 && position() == 0; i++)
			Thread.sleep(10);
		assertTrue(position() > 0);
	}

	@Test
	public void autoscrollThreadEndsWhenTheTextIsClearedOrTheAppPauses() throws Exception {
		ReadCanvas view = open(0);
		key(Canvas.KEY_NUM9);
		Thread scroller = view.myAutoScrollThread;
		key(view.getKeyCode(Canvas.FIRE));
		key(Canvas.KEY_NUM1); // back to the books list
		// Leaving for the list clears the text, and the thread must end within two seconds of
		// that.
		scroller.join(2000);
		assertFalse(scroller.isAlive());
		select(0);
		// The help was seen already, so the second opening goes straight to the page without OK.
		waitFor(myApp.myView);
		key(Canvas.KEY_NUM9);
		scroller = view.myAutoScrollThread;
		// Pausing must end a new scrolling thread as well.
		myApp.pauseApp();
		scroller.join(2000);
		assertFalse(scroller.isAlive());
		myApp.startApp();
	}

	@Test
	public void tapsInQuartersAndDragTurns() throws Exception {
		ReadCanvas view = open(0);
		int nextPage = view.myRenderer.getNextPagePos(), nextLine = view.myRenderer.getNextLinePos();
		// At x 80, the tap's height picks the move: 170 is a page down, 10 a page up, 110 a line
		// down and 60 a line up.
		tap(80, 170);
		assertEquals(nextPage, position());
		tap(80, 10);
		assertEquals(0, position());
		tap(80, 110);
		assertEquals(nextLine, position());
		tap(80, 60);
		assertEquals(0, position());
		// A drag from 150 up to 50 turns the page and leaves the position where it was.
		view.pointerPressed(80, 150);
		view.pointerReleased(80, 50);
		assertEquals("clockwise", BookReader.getProperty(view.myText.getId(), "pagedisplay"));
		assertEquals(0, position());
	}

	@Test
	public void bookThatCantBeReadShowsAnAlert() throws Exception {
		RecordStore.openRecordStore("book-gone", true).closeRecordStore();
		// The empty store exists while the list is built, so it gets index 2; once it is deleted,
		// Text.init throws on opening and the app shows the alert.
		myApp.showBooksList(true, false);
		RecordStore.deleteRecordStore("book-gone");
		select(2);
		assertEquals("cant read text", ((Alert) waitFor(Alert.class)).getTitle());
	}
}
