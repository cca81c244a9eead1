/*
 * Stand-in for a Nokia phone's vibrator (a device): it prints what it is asked.
 */
package com.nokia.mid.ui;

public class TactileFeedback {

	public void directFeedback(int style) {
		System.out.println("TactileFeedback.directFeedback(" + style + ")");
	}
}
