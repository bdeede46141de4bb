package br;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the real MIDlet in MicroEmulator's Headless launcher, with a fresh record store, and drives it. */
public abstract class HeadlessMIDlet {

	BookReader myApp;

	@Before
	public void start() {
		// The memory record store gives each test fresh books and properties. With the system
		// class loader, the test sees the same BookReader.instance the MIDlet sets.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "br.BookReader",
				"--propertiesjad", "src/main/jad/BookReader.jad" });
		myApp = BookReader.instance;
	}

	/** a new start of the MIDlet in the same emulator, with the same record stores */
	void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		myApp = BookReader.instance;
	}

	/** selects a book in the list, as FIRE on it does */
	void select(int index) {
		myApp.myBookList.setSelectedIndex(index, true);
		myApp.commandAction(List.SELECT_COMMAND, myApp.myBookList);
	}

	/** waits until the loading thread and the display have shown d */
	void waitFor(Displayable d) throws InterruptedException {
		// Polls up to 200 times 10 ms, about two seconds.
		for (int i = 0; i < 200 && BookReader.display.getCurrent() != d; i++)
			Thread.sleep(10);
		assertTrue("shown: " + BookReader.display.getCurrent(), BookReader.display.getCurrent() == d);
		// serviceRepaints makes the page painted before the caller reads positions or pixels.
		if (d instanceof ReadCanvas)
			((ReadCanvas) d).serviceRepaints();
	}

	/** waits until the display shows a screen of that type */
	static Displayable waitFor(Class type) throws InterruptedException {
		for (int i = 0; i < 200 && !type.isInstance(BookReader.display.getCurrent()); i++)
			Thread.sleep(10);
		// This returns whatever is shown even if the type never came, so a caller's cast then
		// fails.
		return BookReader.display.getCurrent();
	}

	/** opens a book on the first start: loading screen, then OK */
	ReadCanvas open(int index) throws InterruptedException {
		select(index);
		waitFor(myApp.myLoadingForm);
		// OK is sent once the first-time flag has cleared, or after about two seconds.
		for (int i = 0; i < 200 && myApp.myIsFirstTime; i++)
			Thread.sleep(10);
		myApp.commandAction(BookReader.CMD_OK, myApp.myLoadingForm);
		waitFor(myApp.myView);
		return myApp.myView;
	}

	void key(int keyCode) {
		myApp.myView.keyPressed(keyCode);
		myApp.myView.serviceRepaints();
	}

	void tap(int x, int y) {
		myApp.myView.pointerPressed(x, y);
		myApp.myView.pointerReleased(x, y);
		myApp.myView.serviceRepaints();
	}

	int position() {
		return myApp.myView.myText.getPosition();
	}

	/** what the phone's screen shows now */
	static BufferedImage screen() {
		// The screen image comes from MicroEmulator's display, not from the canvas.
		return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
	}
}
