/*
 * Runs one step of the Bluetooth client setup off the caller's thread, taking step and index from
 * setters called before start. Step 1 searches the services at the index and connects, step 2 only
 * connects, and an IOException opens an error page.
 */
package cc.jmap.games.net;

import cc.jmap.games.PageCanvas;

import java.io.IOException;

public class ClientConnectThread extends Thread {
	private int index = 0;
	private int step = 1;
	
	public void setIndexToRun(int i) {
		index = i;
	}
	
	public void setStep(int step) {
		this.step = step;
	}

	public void run() {
		try {
			if (step == 1) {
				// process services
				BTClient.instance.searchServicesAndConnect(index);
			}
			if (step == 2) {
				BTClient.instance.serviceConnect();
			}
		} catch (IOException e) {
			PageCanvas.goError("e20."+e.getMessage());
		}
	}
}
