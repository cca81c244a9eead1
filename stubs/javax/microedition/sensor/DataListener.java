/*
 * Stand-in for the phone's JSR-256 sensor API: receives a sensor's samples.
 */
package javax.microedition.sensor;

public interface DataListener {

	public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
