/*
 * Stand-in for the phone's JSR-256 sensor API (a device; no registry serves it). It knows one
 * sensor, the accelerometer that com.sun.cdc.io.j2me.sensor.Protocol feeds from standard input.
 */
package javax.microedition.sensor;

public class SensorManager {

	private static final SensorInfo ACCELEROMETER = new StdinAccelerometer();

	/**
	 * A null quantity or context type matches any.
	 */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		if ((quantity == null || quantity.equals(ACCELEROMETER.getQuantity()))
				&& (contextType == null || contextType.equals(ACCELEROMETER.getContextType()))) {
			return new SensorInfo[] { ACCELEROMETER };
		}
		return new SensorInfo[0];
	}
}
