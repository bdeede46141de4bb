/*
 * Book-reader MIDlet that lists books found as jar resources and as record stores, shows the
 * chosen one on a ReadCanvas, and keeps per-book settings in one string saved to record 1 of the
 * "strprops" store. startApp loads that string, fills the list and reopens the last book.
 * Selecting a book shows a loading form and loads the text on a worker thread through run().
 * setProperty and getProperty change the string in memory only, so saveProps must follow any
 * change that should persist; pauseApp and destroyApp also close the store through it. Book ids
 * start with a type letter, 'J' for jar resources and 'R' for record stores.
 */
package br;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet implements CommandListener, Runnable {

	/**
	 * Set by the constructor so static code can reach the running MIDlet.
	 */
	static BookReader instance = null;

	public static Display display;

	ReadCanvas myView = null;

	/**
	 * Book ids kept parallel to myBookList: list entry i shows the book whose id is element i.
	 */
	Vector myBookIdList = null;

	List myBookList = null;

	/**
	 * Remembers which command opened the current TextBox, so that an OK from that box is routed to
	 * renameBook.
	 */
	Command myTextEditCommand = null;

	static final Command CMD_OK = new Command("Ok", Command.OK, 0);

	static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 0);

	static final Command CMD_EXIT = new Command("Exit", Command.STOP, 0);

	static final Command CMD_RENAME = new Command("Rename", Command.ITEM, 1);

	static final Command CMD_REMOVE = new Command("Remove", Command.ITEM, 1);

	static final Command CMD_TEXTPROPS = new Command("Properties",Command.ITEM, 1);

	static final Command CMD_DOWNLOAD = new Command("Download",	Command.ITEM, 1);

	static final Command CMD_NEW = new Command("New", Command.ITEM, 1);

	static String ERROR_OUT_OF_MEM = "Sorry, text is too big. Try splitting it onto smaller parts.\n"
			+ "TEKCT HE B/\\E3, nuXAuTE KyCKAMu.";

	public static int BACKGROUND_COLOR = 0xFFFFFF;

	/**
	 * True when no last-read book was stored; the first load then keeps the loading form with its
	 * help text on screen until OK is pressed.
	 */
	boolean myIsFirstTime = false;

	/**
	 * Open while the app runs; null after a failed open or after saveProps(true), and saveProps
	 * does nothing while it is null.
	 */
	static RecordStore myRS = null;

	private static String myState = null; // storage format: entries "\0BOOKKEY\nPROPNAME=PROPVALUE" concatenated

	Form myLoadingForm = null;

	/**
	 * ctr only called once
	 */
	public BookReader() {
		instance = this;
		Logger.init(true);
	}

	/**
	 * Called when MIDlet is started.
	 * Loads stored properties, fills the book list and opens the last read book if any.
	 */
	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		try { // read/init store
			// Opening with create=true makes the store on first run. getNextRecordID returning 1
			// means no record was ever added, so record 1 cannot be read yet.
			myRS = RecordStore.openRecordStore("strprops", true);
			if (myRS.getNextRecordID() == 1)
				myState = "\0"; // initialize
			else {
				byte[] data = myRS.getRecord(1); // gets requested record from a RecordStore
				if (data != null)
				{
					// Record 1 holds the whole state written by saveProps with writeUTF, so
					// readUTF restores it in one piece.
					myState = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
				}
			}
		}
		catch (Exception ex) {
			// Any failure turns persistence off for this run, while properties still work in
			// memory.
			myRS = null;
			myState = "\0"; // initialize
		}

		setBackLight(true);
		
		// A page-down key name from the application descriptor overrides the stored one on each
		// start.
		String pgd = getAppProperty("TC-BookReader-PageDownKey");
		Logger.LOG.put("pagedown", "" + pgd);
		if (pgd != null)
			setProperty("main", "pagedown.name", pgd);

		myView = new ReadCanvas(display);

		fillBookList();

		// startApp runs again after pauseApp, which cleared the view and the id list, so both are
		// rebuilt above before the last book is looked up.
		String lastID = getProperty("main", "lasttext");
		myIsFirstTime = lastID == null;
		if (lastID != null) {
			int ind = myBookIdList.indexOf(lastID);
			// A stored id whose book no longer exists is ignored, and the book list stays on
			// screen.
			if (ind != -1) {
				myBookList.setSelectedIndex(ind, true);
				waitLoadSelectedText();
			}
		}
	}

	/**
	 * fills book list including loading labels, removes previous list entries if any
	 */
	private void fillBookList() {
		if (myBookList == null) {
			myBookList = new List("Books", Choice.IMPLICIT);
			myBookList.addCommand(CMD_EXIT);
			myBookList.addCommand(CMD_RENAME);
			myBookList.setCommandListener(this);
		} else {
			while (myBookList.size() > 0)
				myBookList.delete(0);
		}
		display.setCurrent(myBookList);

		myBookIdList = getBookIdList();
		boolean labelsChanged = false;

		// counterInType numbers books within a run of the same type letter. getBookIdList adds all
		// jar ids before all record-store ids, so "J/textfile.txt", "J/textfile1.txt" and
		// "Rbook-a" get counters 0, 1 and 0. Their default labels come from TC-Booklet-Label-0 and
		// -1, or else "Jar Book 1" and "Jar Book 2", and then "Book 1".
		char prevType = 0;
		int counterInType = 0;
		int bicount = myBookIdList.size();
		for (int i = 0; i < bicount; ++i) {
			String id = (String) myBookIdList.elementAt(i);
			String label = getProperty(id, "label");
			char type = id.charAt(0);
			if (type != prevType) {
				prevType = type;
				counterInType = 0;
			} else
				counterInType++;
			if (label == null) {
				if (type == 'J') {
					label = getAppProperty("TC-Booklet-Label-"
							+ counterInType);
					if (label == null)
						label = "Jar Book " + (counterInType + 1);
				} else if (type == 'R')
					label = "Book " + (counterInType + 1);
				else if (type == 'F')
					label = id.substring(1);
				// Generated labels are stored so they stay fixed across later list rebuilds; they
				// are saved once, after the loop.
				setProperty(id, "label", label);
				labelsChanged = true;
			}
			myBookList.append(label, null);
		}
		if (labelsChanged)
			saveProps(false);
	}

	/**
	 * reads list of possible books
	 */
	private Vector getBookIdList() {
		Vector res = new Vector();
		try {
			// jar
			int num = 0;
			// Probes "/textfile.txt", then "/textfile1.txt", "/textfile2.txt" and so on, and stops
			// at the first missing resource, so a gap in the numbering hides every later file.
			while (true) {
				String resName = "/"
					+ (num > 0 ? ("textfile" + num + ".txt") : "textfile.txt");
				InputStream is = getClass().getResourceAsStream(resName);
				if (is == null)
					break;
				is.close();
				res.addElement("J" + resName);
				++num;
			}
			// RMS
			String[] files = RecordStore.listRecordStores();
			// Only record stores whose names start with "book-" count as books; the id keeps the
			// full store name after the 'R'.
			for (int i = 0; i < files.length; ++i) {
				if (files[i].startsWith("book-"))
					res.addElement("R" + files[i]);
			}

			return res;

		} catch (Exception ex) {
			System.out.println("Error reading " + ex);
		}
		return res;
	}
	
	/**
	 * Called by the system to indicate that a command has been invoked on a
	 * particular displayable.
	 * 
	 * @param c
	 *            the Command that was invoked
	 * @param s
	 *            the Displayable on which the command was invoked
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == List.SELECT_COMMAND)
			waitLoadSelectedText();
		else if (c == CMD_RENAME)
			renameBook(null);
		else if (c == CMD_OK && s == myLoadingForm) {
			// OK appears on the loading form only after a first-time load has finished; pressing
			// it switches to the text.
			display.setCurrent(myView);
		} else if (c == CMD_OK && myTextEditCommand == CMD_RENAME
				&& s instanceof TextBox)
			renameBook((TextBox) s);
		else if (c == CMD_DOWNLOAD) {
		} else if (c == CMD_CANCEL)
			display.setCurrent(myBookList);
		else if (c == CMD_EXIT) {
			// Exit on any other screen, such as a message form, returns to the list; only on the
			// list itself does it end the app.
			if (s != myBookList)
				display.setCurrent(myBookList);
			else
				destroyApp(true);
		}
	}

	/**
	 * Entry point of the worker thread started by waitLoadSelectedText.
	 */
	public void run() {
		loadSelectedText();
	}

	
	/**
	 * (has been done in separate thd)
	 */
	private void loadSelectedText() {
		try {
			int ind = myBookList.getSelectedIndex();
			myView.setText(null, null); // clear, to free memory
			String id = (String) myBookIdList.elementAt(ind);
			myView.setText(id, getProperty(id, "label"));

			// On a first-time load, the "Loading..." item is removed and OK is offered, leaving
			// the help text visible.
			if (myIsFirstTime) {
				myIsFirstTime = false;
				myLoadingForm.delete(0);
				myLoadingForm.addCommand(CMD_OK);
			} else
				display.setCurrent(myView);
		} catch (OutOfMemoryError ex) {
			showMessage(ERROR_OUT_OF_MEM, "Error");
		} catch (Throwable ex) {
			display.setCurrent(new Alert("cant read text", ex.getMessage(),
					null, AlertType.ERROR));
		}
	}

	void waitLoadSelectedText() {
		String msg = "Loading...";
		// Form.append(String) adds a StringItem, so item 0 is the status text that later calls
		// reset through the cast below.
		if (myLoadingForm == null) {
			myLoadingForm = new Form("(c)Example Author");
			try {
				myLoadingForm.append(msg);
				myLoadingForm.append(myView.HELP_MESSAGE);
			} catch (Exception ex) {
			}
			myLoadingForm.setCommandListener(this);
		} else {
			((StringItem) myLoadingForm.get(0)).setText(msg);
			myLoadingForm.removeCommand(CMD_OK);
		}
		display.setCurrent(myLoadingForm);
		// The selection is persisted before loading starts, so the next start reopens this book.
		setProperty("main", "lasttext", (String) myBookIdList
					.elementAt(myBookList.getSelectedIndex()));
		saveProps(false);
		(new Thread(this)).start();
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
		// saveProps(true) closes the store; startApp reopens it and rebuilds the view and list on
		// resume.
		setBackLight(false);
		saveProps(true); // saving and closing store
		myBookIdList = null;
		display = null;
		myView.myAutoScrollThread = null; // ends its auto-scroll thread
		myView = null;
	}

	/**
	 * A single argument array reused for every backlight plugin call.
	 */
	private static Object[] backLightParam = new Object[1];

	private static Boolean ON = new Boolean(true), OFF = new Boolean(false);

	/**
	 * Passes the flag to the plugin named after the detected platform; the call does nothing when
	 * no plugin class of that name loads.
	 */
	public static void setBackLight(boolean on) {
		backLightParam[0] = on ? ON : OFF;
		Plugin.call(Plugin.USE_PLATFORM_CLASS, "bglight", backLightParam);
	}

	/**
	 * Destroy must cleanup everything not handled by the garbage collector.
	 * 
	 * @param unconditional
	 *            if true, then the MIDlet has to be unconditionally
	 *            destroyed, regardless of the return value
	 */
	public void destroyApp(boolean unconditional) {
		// The store is saved and closed before notifyDestroyed ends the MIDlet.
		saveProps(true);
		this.notifyDestroyed();
	}

	/**
	 * reloads book id list, and sets previously selected file current.
	 */
	public void showBooksList(boolean checkForFiles, boolean remActive) {
		try {
			if (myView != null)
				myView.setText(null, null); // clear, to free memory
			// Clearing lasttext means that a start after leaving a book shows the list instead of
			// reopening that book.
			setProperty("main", "lasttext", "");
			saveProps(false);

			// The list is rebuilt only on first use or when a rescan is requested; otherwise the
			// existing list is just shown.
			if (myBookIdList == null || checkForFiles) {
				int selInd = 0;
				Vector prevIDList = null;
				if (remActive && myBookIdList != null) {
					prevIDList = new Vector();
					for (int i = 0; i < myBookIdList.size(); ++i)
						prevIDList.addElement(myBookIdList.elementAt(i));
				} else if (myBookList != null)
					selInd = myBookList.getSelectedIndex();

				fillBookList();

				if (prevIDList != null) {
					// Picks the last index at which the old and new id lists differ. For example,
					// old [A, B] and new [A, B, C] select index 2, the added book; when the lists
					// are the same, selInd stays 0.
					for (int i = 0; i < myBookIdList.size() || i < prevIDList.size(); ++i)
						if (i >= myBookIdList.size()
								|| i >= prevIDList.size()
								|| !myBookIdList.elementAt(i).equals(prevIDList.elementAt(i)))
							selInd = i;
				}
				// Guards against -1 from an empty list and against an index past the end after
				// books were removed.
				if (selInd >= 0 && selInd < myBookList.size())
					myBookList.setSelectedIndex(selInd, true);
			} else
				display.setCurrent(myBookList);
		} catch (Exception ex) {
			System.out.println("SBL: Ex " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * error message box, created each time
	 */
	private void showMessage(String msg, String title) {
		// The form's Exit command leads back to the book list through commandAction.
		Form f = new Form(title == null ? "Info" : title);
		f.addCommand(CMD_EXIT);
		f.setCommandListener(this);
		f.append(msg);
		display.setCurrent(f);
	}

	private void renameBook(TextBox changed) {
		// Works in two steps. A null argument opens an edit box holding the current label, limited
		// to 30 characters; the OK from that box calls back with it, which stores the new label
		// and rebuilds the list.
		String key = (String) myBookIdList.elementAt(myBookList.getSelectedIndex());
		if (changed == null)
		{
			myTextEditCommand = CMD_RENAME;
			Displayable disp = new TextBox("Rename:", getProperty(key, "label"), 30, TextField.ANY);
			disp.addCommand(CMD_OK);
			disp.addCommand(CMD_CANCEL);
			disp.setCommandListener(this);
			display.setCurrent(disp);
		} else {
			setProperty(key, "label", changed.getString());
			showBooksList(true, false);
		}
	}

	/**
	 * sets property in memory only; written to the store by saveProps
	 */
	public static void setProperty(String key, String prop, String val) {
		// Entries look like "\0KEY\nPROP=VALUE". An existing value runs up to the next \0 or the
		// end of the string and is replaced in place; otherwise the entry is appended.
		String fullKey = "" + (char) 0 + key + "\n" + prop + "=";
		int ind = myState.indexOf(fullKey);
		if (ind == -1)
			myState = myState + fullKey + val;
		else {
			int end = ind + fullKey.length(); // end of prop name
			int endVal = myState.indexOf("" + (char) 0, end);
			if (endVal == -1)
				endVal = myState.length();
			myState = myState.substring(0, end) + val
					+ myState.substring(endVal);
		}
	}

	/**
	 * retrieves props, null if key not found
	 */
	public static String getProperty(String key, String prop) {
		// For example, with state "\0main\nlasttext=Jx\0Jx\nlabel=Foo", getProperty("Jx", "label")
		// finds "\0Jx\nlabel=", sees no later \0 and returns "Foo". An empty stored value gives
		// "", not null.
		String res = null;
		String fullKey = "" + (char) 0 + key + '\n' + prop + "=";
		int ind = myState.indexOf(fullKey);
		if (ind != -1) {
			int end = ind + fullKey.length(); // end of prop name
			int endVal = myState.indexOf("" + (char) 0, end);
			if (endVal == -1)
				endVal = myState.length();
			res = myState.substring(end, endVal);
		}
		return res;
	}

	/**
	 * @param close 
	 * save to RMS, and close the store if requested
	 */ 
	public static void saveProps(boolean close) {
		try {
			if (myRS != null) {
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				(new DataOutputStream(s)).writeUTF(myState);
				byte[] data = s.toByteArray();
				// The first save adds the record, which receives id 1; later saves overwrite
				// record 1.
				if (myRS.getNextRecordID() == 1) { // empty
					
					myRS.addRecord(data, 0, data.length);
				} else
					myRS.setRecord(1, data, 0, data.length);
				if (close) {
					myRS.closeRecordStore();
					myRS = null;
				}
			}
		} catch (Exception ex) {
			System.out.println("error saving/closing props:" + ex);
		}
	}
	

}
