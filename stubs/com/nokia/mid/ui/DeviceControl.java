/*
 * Stand-in for a Nokia phone's backlight control (a device): it prints what it is asked.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
