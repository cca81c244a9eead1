package cc.jmap.games;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The phone of a test: starts ParatrooperMidlet headless in MicroEmulator, as the phone's
 * launcher does, and lets the test act as its player, by taps on the canvases and by lines of
 * samples into the accelerometer's standard input.
 */
class Phone {
	/** URLs the MIDlet handed to platformRequest, as the emulator reports them. */
	static final List<String> requests = new CopyOnWriteArrayList<String>();

	private static PipedOutputStream accelerometer;

	static ParatrooperMidlet start() throws IOException {
		PipedInputStream in = new PipedInputStream();
		accelerometer = new PipedOutputStream(in);
		System.setIn(in);
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", ParatrooperMidlet.class.getName() });
		return ParatrooperMidlet.instance;
	}

	static void tilt(int x, int y, int z) throws IOException {
		accelerometer.write((x + " " + y + " " + z + "\n").getBytes());
		accelerometer.flush();
	}

	static void tapPage(int x, int y) {
		PageCanvas.instance.pointerPressed(x, y);
	}

	static void tapGame(int x, int y) {
		((GCanvas) ParatrooperMidlet.engine.getDrawingArea()).pointerPressed(x, y);
	}

	static void waitShown(Displayable screen) throws InterruptedException {
		waitUntil(screen + " is shown", 3000, () -> Display.getDisplay(ParatrooperMidlet.instance).getCurrent() == screen);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/** Whether a live thread runs the method of the class. */
	static boolean running(Class<?> type, String method) {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
				frame -> frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method)));
	}

	static void waitMenu() throws InterruptedException {
		waitShown(PageCanvas.instance);
		waitUntil("the menu", 2000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN);
	}

	static void waitUntil(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Tilts the player toward the first flying object of flyings[from..to) that is in the air
	 * until it has hit one.
	 */
	static void steerInto(int from, int to, BooleanSupplier hit) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!hit.getAsBoolean()) {
			assertTrue("no hit", System.currentTimeMillis() < end);
			assertEquals(GameLogic.STATE_GAME_PLAY, GameLogic.state);
			int tilt = 0;
			for (int i = from; i < to; i++) {
				if (Flying.flyings[i].isEnabled()) {
					double dx = Flying.flyings[i].posX - GameLogic.player.getPosX();
					tilt = dx > 3 ? (dx > 40 ? -30 : -15) : dx < -3 ? (dx < -40 ? 30 : 15) : 0;
					break;
				}
			}
			tilt(tilt, 0, 0);
			Thread.sleep(40);
		}
	}
}
