/*
 * Stand-in for the device's light in Nokia's UI API, which no registry serves:
 * it only prints the light's new level. Kept out of the MIDlet's JAR; on a phone the platform has it.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		// The platform class changes the light level; this stub only prints it.
		System.out.println("DeviceControl: light " + num + " level " + level);
	}
}
