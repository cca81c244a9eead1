package cc.jmap.games;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static cc.jmap.games.Phone.*;
import static org.junit.Assert.*;

/**
 * A phone without the sensor API: the MIDlet cannot be steered there, so it ends at launch.
 */
public class NoSensorTest {
	@Test
	public void launchWithoutTheSensorApiDestroysTheMidlet() throws Exception {
		System.clearProperty("microedition.sensor.version");
		ParatrooperMidlet midlet = start();
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
