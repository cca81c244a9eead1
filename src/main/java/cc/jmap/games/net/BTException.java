/*
 * Checked exception whose message carries a Bluetooth error reason.
 */
package cc.jmap.games.net;

public class BTException extends Exception {

	
	/**
	 * Bluetooth error
	 * @param reason
	 */
	public BTException(String reason) {
		super(reason);
	}
}
