/*
 * The DeviceControl stub prints each light change, so System.out is captured while the reading
 * screen takes keys. The level printed last must follow each key.
 */
package br;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The platform plug-in: the light reaches the device's DeviceControl. */
public class PluginTest extends HeadlessMIDlet {

	@Test
	public void starAndMenu8TurnTheLightOffAndOn() throws Exception {
		ReadCanvas view = open(0);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Star flips the light: first to level 0, then back to 100.
			key(Canvas.KEY_STAR);
			assertTrue(printed.toString(), printed.toString().trim().endsWith("light 0 level 0"));
			key(Canvas.KEY_STAR);
			assertTrue(printed.toString().trim().endsWith("light 0 level 100"));
			key(view.getKeyCode(Canvas.FIRE));
			// The menu's item 8 also turns it off.
			key(Canvas.KEY_NUM8);
			assertTrue(printed.toString().trim().endsWith("light 0 level 0"));
		} finally {
			// The real stream is put back even when an assert fails.
			System.setOut(out);
		}
	}
}
