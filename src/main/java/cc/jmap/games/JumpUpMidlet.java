/*
 * Runs a tilt-controlled game as a MIDlet: first start builds the page canvas, the game engine,
 * shared resources and sound, then checks for the sensor API and starts a thread that keeps the
 * backlight on during play. An acceleration sensor, once opened, feeds its first channel's integer
 * reading to the engine as the X value. Later starts only repaint, and pauses pause the engine,
 * both guarded by canvas and game-logic states. Static helpers give haptic feedback and build
 * score-submission and high-score requests, keyed by MD5 hex hashes of a device property.
 */
package cc.jmap.games;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.TactileFeedback;

import java.io.IOException;
import java.security.MessageDigest;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Acts as both the backlight loop and the sensor callback; other classes reach it through the
 * static instance and engine fields.
 */
public class JumpUpMidlet extends MIDlet implements Runnable, DataListener{


	/**
	 * Created once in loadResource and shared statically, so it must exist before pause, destroy
	 * or sensor callbacks use it.
	 */
	public static GameEngine engine;

    private int count = 0;
    /**
     * Latest integer reading per sensor channel, indexed the same way as channelNames.
     */
    private int[] channels = new int[3];
    private String[] channelNames = new String[3];
    private SensorConnection sensor;
    /**
     * Set by findSensorInfo only for a sensor reporting exactly three channels; null means no
     * usable sensor was found.
     */
    private String sensorUrl;
	
	
	public static JumpUpMidlet instance = null;
	private PageCanvas pageCanvas = null;

	/**
	 * Guards loadResource so the engine, sound and resources are built at most once.
	 */
	private boolean resource_loaded = false;	
	private boolean engineStarFlag  = false;
	/**
	 * Keeps the backlight loop in run alive; destroyApp clears it, which also tells startApp that
	 * checkSensor has already shut the app down.
	 */
	private boolean lightRunningFlag = true;
	public static final boolean DEBUG = false;
	
	/**
	 * Static rather than per instance, so any later startApp call resumes instead of rebuilding.
	 */
	private static boolean firstInit = false;
	private static final int BUFFER_SIZE = 1;

	public void startApp() throws MIDletStateChangeException{
		
		if (!firstInit) {
			firstInit = true;
			instance = this;
			
			pageCanvas = new PageCanvas(this);
		
			loadResource();
			// Stops before starting the thread or showing the canvas, because the app has already
			// been destroyed at this point.
			if (!lightRunningFlag) // destroyed by checkSensor: no sensor API
				return;
			
			new Thread(this).start();
			
			Display.getDisplay(this).setCurrent(pageCanvas);

		} else {
			// On every start after the first, nothing is rebuilt; only the repaint guarded by
			// resumeApp runs.
			resumeApp();
		}
	}
	
    public void resumeApp() {

    	// Returns early while the canvas or the game logic is in state 0, and also in logic states
    	// 3 or 4, so only other states repaint.
    	if(pageCanvas.getState() == 0 || GameLogic.instance.getState() == 0)
    		return;
    	
    	if(GameLogic.instance.getState() == 3 || GameLogic.instance.getState() == 4)
    		return;
    	
    	GameEngine.repaint();
        System.out.println("TastyDreamMidlet resumeApp()");
    }

    protected void pauseApp() {
    	
    	// Skips pausing under the same state-0 guard as resumeApp, and in logic state 4.
    	if(pageCanvas.getState() == 0 || GameLogic.instance.getState() == 0)
    		return;
    	
    	if(GameLogic.instance.getState() == 4)
    		return;
    	
    	engine.pauseEngine();
    }
	
    private void loadResource(){
    	if (!resource_loaded) {
			resource_loaded = true;
			
			pageCanvas.initOthers();
			
			// Created before checkSensor runs, because a failed check calls destroyApp, which
			// calls stopEngine on it.
			engine = new GameEngine(12);
			
			GameObject.loadResource();
			
			new SoundPlayer().start();
			SoundPlayer.soundInit();
			
			checkSensor();
		}
    }
	
	public void gotoBrand() {
		loadResource();
	}

	public void gotoMain() {
		Display.getDisplay(this).setCurrent(pageCanvas);
		pageCanvas.showMain();
	}

	/**
	 * Records the time, starts the engine and the game, then waits half a second on the calling
	 * thread before showing the drawing area.
	 */
	public void gotoPlay() {
		gameDisplaytime = System.currentTimeMillis();
		engine.startEngine();
		engine.logic.startGame();
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		Display.getDisplay(this).setCurrent(engine.getDrawingArea());
	}
	
	/**
	 * Set to the current time each time gotoPlay starts a game.
	 */
	public static long gameDisplaytime = 0;

    private void checkSensor() {
        String sensorVersion =
            System.getProperty("microedition.sensor.version");
        // A missing microedition.sensor.version property is taken to mean the Sensor API is
        // absent, so the app shuts itself down.
        if (sensorVersion == null) {
            System.out.println("Sensor not supported!");
            // Sensor API not supported: release resources
            try {
                destroyApp(true);
            } catch (Exception e) {
            }
            notifyDestroyed();
            return;
        }
        System.out.println("Sensor version: " + sensorVersion);
        findSensorInfo();
    }

    public void openSensor() {
    	
    	// Looks sensors up again lazily, and if there is still no URL it returns without opening
    	// anything.
    	if(sensorUrl == null)
    		findSensorInfo();
    	if(sensorUrl == null)
    		return;
    	
         try {
             sensor = (SensorConnection) Connector.open(sensorUrl);
             // A buffer size of 1 has dataReceived called for each single sample rather than
             // batched ones.
             sensor.setDataListener(this, 1);
         } catch (IOException ex) {
             ex.printStackTrace();
         }
    }

    public void closeSensor() {
        if (sensor != null) {
        	try{
	        	sensor.removeDataListener();
	            sensor.close();
	            // Clearing the field makes further closeSensor calls do nothing.
	            sensor = null;
        	}catch (Exception e) {
			}
        }
    }

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.out.print("destroyApp #1");
		// Cleared first so the backlight loop in run ends on its next pass.
		lightRunningFlag = false;
		closeSensor();
		engine.stopEngine();
		SoundPlayer.soundFinalize();
         System.out.print("destroyApp #N");
	}
    
	public void exit() {
		try{
			destroyApp(false);
		}catch (Exception e) {
		}
		notifyDestroyed();
	}

	/**
	 * Every 500 ms while the flag holds, it sets light 0 to level 80 whenever the game logic is in
	 * state 1; an interrupt ends the loop early.
	 */
	public void run() {
		// Let the backlight of the device not to turn off
		try {
			while (lightRunningFlag) {
				if(GameLogic.instance.getState() == 1){
					DeviceControl.setLights(0, 80);
				}
				Thread.sleep(500);
			}			
		} catch (InterruptedException e) {
		}
		
		System.out.print("JumpUpMidlet run #N");
	}



    /**
     * Callback method from Sensor API.
     */
    public void dataReceived(SensorConnection sensor, Data[] data,
                             boolean isDataLost) {

        // Each Data entry is matched to a slot by comparing its channel name with the names
        // recorded by findSensorInfo; unmatched names are ignored.
        count++;
        for (int i = 0; i < data.length; i++) {
            if (data[i].getChannelInfo().getName().compareTo(
                    channelNames[0]) == 0) {
                // Only the first value of each entry is kept, so with a buffer size of 1 this is
                // the newest sample.
                channels[0] = data[i].getIntValues()[0];
            } else if (data[i].getChannelInfo().getName().compareTo(
                    channelNames[1]) == 0) {
                channels[1] = data[i].getIntValues()[0];
            } else if (data[i].getChannelInfo().getName().compareTo(
                    channelNames[2]) == 0) {
                channels[2] = data[i].getIntValues()[0];
            }
         }
         // Only the first channel reaches the engine; the other two readings are stored but not
         // used here.
         engine.setX(channels[0]);
    }

    /**
     * Finds sensors which have:  Quantity: "acceleration",  Context: "user",
     * logs their details and records the URL and three channel names.
     */
    private void findSensorInfo() {
        // Any exception, including a null unit on a channel, is printed and ends the search;
        // values recorded before it stay set.
        try {
            SensorInfo[] si =
                SensorManager.findSensors("acceleration", "user");
            // Every qualifying sensor overwrites sensorUrl and channelNames, so the last one with
            // three channels wins.
            for (int i = 0; i < si.length; i++) {
                SensorInfo s = si[i];
                System.out.println("getDescription: "
                                   + s.getDescription());

                System.out.println("isAvailable: "
                                   + s.isAvailable());
                System.out.println("isAvailabilityPushSupported: "
                                   + s.isAvailabilityPushSupported());
                System.out.println("isConditionPushSupported: "
                                   + s.isConditionPushSupported());
                System.out.println("getConnectionType: "
                                   + s.getConnectionType());
                System.out.println("getContextType: "
                                   + s.getContextType());
                System.out.println("getMaxBufferSize: "
                                   + s.getMaxBufferSize());
                System.out.println("getModel: "
                                   + s.getModel());
                System.out.println("getQuantity: "
                                   + s.getQuantity());
                String url = s.getUrl();
                System.out.println("getUrl: " +
                                   url);

                System.out.println("Properties:");
                String[] propNames = s.getPropertyNames();
                for (int r = 0; r < propNames.length; r++) {
                    System.out.println("  " + propNames[r]
                                       + ": " + s.getProperty(propNames[r]));
                }

                ChannelInfo[] cInfos = s.getChannelInfos();
                // Only three-channel sensors are recorded, which is what the three-slot arrays in
                // dataReceived rely on.
                if (cInfos.length == 3) {
                    sensorUrl = url;
                    System.out.println("Channels:");
                    for (int r = 0; r < cInfos.length; r++) {
                        ChannelInfo c = cInfos[r];
                        channelNames[r] = c.getName();
                        System.out.println("  getName: " + channelNames[r]);

                        int type = c.getDataType();
                        switch (type) {
                            case ChannelInfo.TYPE_DOUBLE: {
                                System.out.println("  Data type: TYPE_DOUBLE");
                                System.out.println("Should be TYPE_INT");
                                break;
                            }
                            case ChannelInfo.TYPE_INT: {
                                System.out.println("  Data type: TYPE_INT");
                                break;
                            }
                            case ChannelInfo.TYPE_OBJECT: {
                                System.out.println("  Data type: TYPE_OBJECT");
                                System.out.println("Should be TYPE_INT");
                                break;
                            }
                        }
                        System.out.println("  getScale: " + c.getScale());
                        System.out.println("  getUnit: " + c.getUnit().toString());

                        System.out.println("  getAccuracy: " + c.getAccuracy());
                        MeasurementRange[] ranges = c.getMeasurementRanges();
                        System.out.println("  Measurement range:");
                        for (int p = 0; p < ranges.length; p++) {
                            MeasurementRange m = ranges[p];
                            System.out.println("    getSmallestValue:" + m.getSmallestValue());
                            System.out.println("    getLargestValue: " + m.getLargestValue());
                            System.out.println("    getResolution: " + m.getResolution());

                        }
                    }
                } else {
                    System.out.println("Should support 3 channels but reports "
                            + cInfos.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Created when the class loads and shared by all vibrate calls.
     */
    public static TactileFeedback feedback = new TactileFeedback();
    
    public static void vibrate(){
    	feedback.directFeedback(1);
    }
    
    /**
     * Returns 32 lowercase hex characters, or an empty string if any step throws, for example a
     * NullPointerException when s is null.
     */
    public static String getMD5(String s) {
		String ret = "";
		int md5DigestLen = 32;
		byte[] newDigest = new byte[md5DigestLen];

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(s.getBytes("UTF-8"), 0, s.getBytes().length);
			// MD5 writes its 16 bytes at offset 0, so only the first half of the 32-byte buffer
			// holds digest bytes and the rest stays zero.
			md.digest(newDigest, 0, md5DigestLen);

			StringBuffer hexString = new StringBuffer();

			// Each byte becomes two hex digits, high nibble first; for byte 0xA7 (-89), sign
			// extension gives 0xFFFFFFA7, >>> 4 then & 0xF gives a, and & 0xF gives 7, so "a7".
			for (int i = 0; i < newDigest.length; i++) {
				hexString.append(Integer
						.toHexString(0xF & (newDigest[i] >>> 4)));
				hexString.append(Integer.toHexString(0xF & newDigest[i]));
			}
			// The 16 digest bytes give the first 32 of the 64 characters; the zero-filled tail is
			// dropped.
			ret = hexString.toString().substring(0, 32);
		} catch (Exception e) {
		}
		return ret;
	}

	public static void submitScore(int score){
		try {
			String imei = System.getProperty("com.nokia.mid.imei");
			String hash = getMD5(imei);
			// An empty hash means hashing the device property failed, so nothing is submitted.
			if (hash.length() == 0) {
				return;
			}
			String lang = String.valueOf(I18NResource.lang);
			String ts = String.valueOf(GameLogic.startTime);
			String scoreStr = String.valueOf(score);
			// Hashes the device hash, score and game start time joined as one string; with score
			// 120 and start time 5000 the input is hash + "1205000".
			String shash = getMD5(hash + scoreStr + ts);
			String url = "https://rank.gamestudio.example/rank/submit/?s="
					+ scoreStr + "&g=1" + "&h=" + hash + "&sh=" + shash
					+ "&l=" + lang + "&t=" + ts + "&name=jump";
			// platformRequest hands the URL to the platform, which opens it outside the MIDlet; if
			// the platform cannot handle it, the exception is swallowed and nothing happens.
			instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}
	
	/**
	 * Opens the top-100 page for this device hash and language; unlike submitScore it does not
	 * check for an empty hash.
	 */
	public static void viewHighScore(){
		try{
			String imei = System.getProperty("com.nokia.mid.imei");
			String hash = getMD5(imei);
			String lang = String.valueOf(I18NResource.lang);
			String url = "https://rank.gamestudio.example/rank/top/100/?h=" + hash + "&g=1&l="+lang+ "&name=jump";
			instance.platformRequest(url);
		}catch (ConnectionNotFoundException e) {
		}
	}
	
	
}
