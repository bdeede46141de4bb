/*
 * Each test starts a fresh MIDlet through HeadlessMIDlet and works the book list through
 * commandAction. It checks the list's labels, the opened Text and the stored properties. restart()
 * keeps the same in-memory record stores, so what one start writes the next start reads back.
 */
package br;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The book list: labels, record-store books, rename, properties across a new start, the JAD's keys. */
public class BookReaderTest extends HeadlessMIDlet {

	/**
	 * Opens the rename box for the selected book and waits for a TextBox to be current; the cast
	 * throws if another screen is still shown when the wait ends.
	 */
	TextBox rename() throws InterruptedException {
		myApp.commandAction(BookReader.CMD_RENAME, myApp.myBookList);
		return (TextBox) waitFor(TextBox.class);
	}

	@Test
	public void labelsAndARecordStoreBook() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("book-mine", true);
		byte[] text = "Caf\u00e9 au lait".getBytes("UTF-8");
		rs.addRecord(text, 0, 4); // the records, in order, hold the text; a character may span two
		rs.addRecord(text, 4, text.length - 4);
		rs.closeRecordStore();
		// After this refresh, the two jar books come before the record-store book, which sits at
		// index 2.
		myApp.showBooksList(true, false);
		assertEquals("The Lighthouse Keeper", myApp.myBookList.getString(0));
		assertEquals("Jar Book 2", myApp.myBookList.getString(1));
		assertEquals("Book 1", myApp.myBookList.getString(2));
		ReadCanvas view = open(2);
		// The id is "R" plus the record store's name, the form Text.init reads back.
		assertEquals("Rbook-mine", view.myText.getId());
		// The 13 bytes decode to 12 characters, with the é at index 3, only because Text.init
		// joins every record before the UTF-8 decode.
		assertEquals(12, view.myText.getCharCount());
		assertEquals('\u00e9', view.myText.charAt(3));
	}

	@Test
	public void renameWithOkAndWithCancel() throws Exception {
		myApp.myBookList.setSelectedIndex(1, true);
		TextBox box = rename();
		assertEquals("Jar Book 2", box.getString());
		box.setString("Notes");
		// OK keeps the typed label and leaves the same row selected; Cancel below drops what was
		// typed.
		myApp.commandAction(BookReader.CMD_OK, box);
		assertEquals("Notes", myApp.myBookList.getString(1));
		assertEquals(1, myApp.myBookList.getSelectedIndex());
		box = rename();
		box.setString("Other");
		myApp.commandAction(BookReader.CMD_CANCEL, box);
		assertEquals("Notes", myApp.myBookList.getString(1));
	}

	@Test
	public void lastBookAndLabelsKeptAcrossExitAndNewStart() throws Exception {
		// FIRE opens the menu and its 2 exits, so the book opened here is the one stored for the
		// next start.
		open(1);
		myApp.myView.keyPressed(myApp.myView.getKeyCode(Canvas.FIRE));
		myApp.myView.keyPressed(Canvas.KEY_NUM2); // Exit
		restart();
		waitFor(myApp.myView); // straight to the page, no OK this time
		// Index 1 in the list is the jar book whose id is J/textfile1.txt.
		assertEquals("J/textfile1.txt", myApp.myView.myText.getId());
		myApp.myView.keyPressed(myApp.myView.getKeyCode(Canvas.FIRE));
		myApp.myView.keyPressed(Canvas.KEY_NUM1); // Books list
		TextBox box = rename();
		box.setString("Notes");
		myApp.commandAction(BookReader.CMD_OK, box);
		// Exiting from the list, not from the page, must still keep the new label, and this time
		// the new start shows the list.
		myApp.commandAction(BookReader.CMD_EXIT, myApp.myBookList);
		restart();
		waitFor(myApp.myBookList);
		assertEquals("Notes", myApp.myBookList.getString(1));
	}

	@Test
	public void pageDownKeyFromTheJadOnTheFirstStart() throws Exception {
		ReadCanvas view = open(0);
		// The page drawn after opening ends here, so the JAD's page-down key must land on it
		// exactly.
		int nextPage = view.myRenderer.getNextPagePos();
		key(Canvas.KEY_NUM0);
		assertEquals(nextPage, position());
	}
}
