/*
 * Stand-in for the phone's JSR-256 sensor API: an open sensor that delivers its samples to a
 * listener.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

	public void setDataListener(DataListener listener, int bufferSize);

	public void removeDataListener();
}
