/*
 * Runs a motion-controlled game as a MIDlet, tying the page canvas, the game engine, sound and an
 * accelerometer together. The first start loads resources and looks up a three-channel
 * acceleration sensor, starts a thread that keeps the backlight on while the game is in state 1,
 * and shows the page canvas. gotoPlay opens the sensor, and dataReceived turns each sample into a
 * running mean whose jumps make the actor jump up or down. destroyApp stops the backlight thread,
 * the sensor, the engine and sound. Static helpers give vibration, an MD5 hex digest and score
 * submission or viewing through platformRequest.
 */
package cc.jmap.games;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.TactileFeedback;

import java.io.IOException;
import java.security.MessageDigest;

import javax.microedition.io.Connection;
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

public class TastyDreamMidlet extends javax.microedition.midlet.MIDlet 
	implements Runnable, DataListener {
	
	/**
	 * Shared static engine, created once in loadResource; pauseApp, gotoPlay, destroyApp and the
	 * sensor code all reach the game logic through it.
	 */
	public static GameEngine engine;

	// Received sample counter
	private int count=0;
	// Data arrays for the 3 channels
	private  int[] channels = new int[3];
	// Channel names
	private  String[] channelNames = new String[3];
	// Sensor connection
	private SensorConnection sensor;
	// Sensor URL
	private String sensorUrl;

	// The running MIDlet instance
	public static TastyDreamMidlet instance = null; 
	private PageCanvas pageCanvas = null;
    /**
     * Guards loadResource so that gotoBrand and startApp set up the engine, sound and sensor only
     * once.
     */
    private boolean resource_loaded = false;
    /**
     * Set on the first gotoPlay that has a sensor URL, so the sensor connection is opened at most
     * once from there.
     */
    private boolean engineStarFlag = false;
    /**
     * Keeps the backlight loop in run going; destroyApp clears it, and startApp checks it to stop
     * when loadResource has already destroyed the app.
     */
    private boolean lightRunningFlag = true;
       
	public final static boolean DEBUG = false;
	/**
	 * Static, so any later startApp call, such as after a pause, goes to resumeApp instead of
	 * building a new canvas.
	 */
	private static boolean firstInit = false;

    private final static int BUFFER_SIZE=1;
    
    
    // Callback method when this MIDlet is started
	public void startApp() throws MIDletStateChangeException  {  
	    if(!firstInit ) {
	      	firstInit = true;
	       	instance = this;
	       	pageCanvas = new PageCanvas(this);
	       	loadResource();
	       	// Only false here if loadResource found no sensor API and already called destroyApp
	       	// and notifyDestroyed, so no thread or screen is set.
	       	if( !lightRunningFlag ) // destroyed by loadResource: no sensor API
	       		return;
	       	// The backlight loop must start before the canvas is shown; it runs until
	       	// lightRunningFlag is cleared.
	       	new Thread(this).start();
	       	Display.getDisplay(this).setCurrent(pageCanvas);
	      }else{
	    	  resumeApp();
	      }
    }
    
	public void resumeApp() {
		// A page canvas in state 0 makes resume a no-op; otherwise a repaint happens only while
		// the game logic is outside states 0, 3 and 4.
		if (pageCanvas.getState()==0) {
			return;
		}
		if( (GameLogic.instance.getState()!=0 ) && 
			(GameLogic.instance.getState()!=3) && 
			(GameLogic.instance.getState()!=4) ) {
	        GameEngine.repaint();
			System.out.println( "TastyDreamMidlet resumeApp()" );
		}
	}
	
	protected void pauseApp() {
		// Same state checks as resumeApp, so the engine is paused only when the logic is outside
		// states 0, 3 and 4.
		if (pageCanvas.getState()==0) {
			return;
		}
		if( (GameLogic.instance.getState()!=0 ) && 
			(GameLogic.instance.getState()!=3) &&
			(GameLogic.instance.getState()!=4) ) {
            engine.pauseEngine();
			System.out.println( "TastyDreamMidlet pauseApp()" );
		}
	}
   
    private void loadResource(){
        if( !resource_loaded ) {
	    resource_loaded = true; 
        pageCanvas.initOthers();
	    engine = new GameEngine( 12 );
       	GameObject.loadResource();
           
           new SoundPlayer().start();
           SoundPlayer.soundInit();
           
           // Without the sensor version property the game cannot be driven, so the app tears
           // itself down and stops before checkSensor runs.
           String sensorVersion = System.getProperty("microedition.sensor.version");
           if (sensorVersion == null) {
               System.out.println("Sensor not supported!");
               try {
                   destroyApp(true);
               } catch (Exception ex) {
                   ;
               }
               notifyDestroyed();
               return;
           }
           System.out.println("Sensor version: " + sensorVersion);
           
           //check sensor status
           checkSensor();
        }
    }
	
    public void gotoBrand(){
        loadResource();
	System.out.println( "TastyDreamMidlet gotoBrand()" );
    }
	
    public void gotoMain(){
        Display.getDisplay(this).setCurrent(pageCanvas);
        pageCanvas.showMain();
	System.out.println( "TastyDreamMidlet gotoMain()" );
    }
            
    public void gotoPlay(){
		System.out.println( "TastyDreamMidlet gotoPlay()" );
        // The sensor is opened only if findSensorInfo found a three-channel sensor; gotoPlay still
        // starts the engine without one.
        if( !engineStarFlag && sensorUrl != null ) {
	    engineStarFlag = true;
            //Initialise the sensor reading
            try {
                sensor = (SensorConnection) Connector.open(sensorUrl);
                // Buffer size 1 gives one value per channel in each callback, which is why
                // dataReceived reads only index 0.
                sensor.setDataListener(this, 1);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Records when play began, before the engine starts and before the 500 ms delay.
        gameDisplaytime = System.currentTimeMillis();		
        engine.startEngine();
        engine.logic.startGame();
        // Short pause before showing the game screen
        try{
            Thread.sleep(500);
        }catch(Exception e){}
        Display.getDisplay(this).setCurrent(engine.getDrawingArea());
        System.out.println( "TastyDreamMidlet gotoPlay() #N" );
    }
    
    public static long gameDisplaytime = 0;

/**
 * Repeats the version check, but unlike loadResource it goes on to findSensorInfo even when the
 * property is missing.
 */
private void checkSensor(){
          	
    // Check if sensor API is available and get the sensor version
    String version = System.getProperty("microedition.sensor.version");
    if (version == null) {
        System.out.println("Sensor not supported!");
        try {
            destroyApp(true);
        } catch (Exception ex) {
            ;
        }
    }
    System.out.println("Sensor version: " + version);
    // Find the sensor
    findSensorInfo();
}
  
/**
 * Looks the sensor up lazily if no URL is known yet and returns quietly when none is found, so
 * callers can call it without checks.
 */
public void openSensor(){
    if (sensorUrl == null)
        findSensorInfo();
    if (sensorUrl == null)
        return;
    
    try {                  
        sensor = (SensorConnection) Connector.open(sensorUrl);
        sensor.setDataListener(this, 1);            
    } catch (IOException ex) {
        ex.printStackTrace();
    }
}
   
public void closeSensor(){
    if( sensor!=null ) {
        try {
            // The listener is removed before the connection closes; sensor is cleared only on
            // success, so a failed close leaves it set and a later call tries again.
            sensor.removeDataListener();
            ((Connection)sensor).close();
            sensor = null;
        } catch (Exception ex) {
            ;
        }
    }
}    

    // This method is called when the MIDlet is destroyed
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		System.out.print( "destroyApp #1B" );
		// Clearing this ends the run loop within one 500 ms sleep.
		lightRunningFlag = false;
                closeSensor();
		engine.stopEngine();
		SoundPlayer.soundFinalize();	
		System.out.print( "destroyApp #N" );
	}
			
	// Callback method to quit the MIDlet
	public void exit() {
		// Errors from teardown are ignored so notifyDestroyed is always reached.
		try {
			destroyApp(false);
		} catch (Exception e) {
		}
		notifyDestroyed(); //notify application manager that 
		//all of the MIDlets resources have been freed
	}
	
	public void run() {
		try {
			// Every 500 ms, while the game logic is in state 1, the backlight is set again through
			// setLights with level 80.
			while( lightRunningFlag ) {
				if (GameLogic.instance.getState() == 1 ) {
					DeviceControl.setLights( 0, 80 );
				}
				Thread.sleep( 500 );
			}
		} catch( InterruptedException e ){}
		System.out.print( "JumpUpMidlet run #N" );
	}
	
        // Callback method to process sensor data
	public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
	    
            // Each Data item is matched by channel name against the names stored by
            // findSensorInfo; a name that matches none of the three is ignored, and a channel
            // missing from a callback keeps its last value.
            for (int i = 0; i < data.length; i++) {
	        if (data[i].getChannelInfo().getName().compareTo(channelNames[0]) == 0) {
	            channels[0] = data[i].getIntValues()[0];
                } else if (data[i].getChannelInfo().getName().compareTo(channelNames[1]) == 0) {
	             channels[1] = data[i].getIntValues()[0];	
                } else if (data[i].getChannelInfo().getName().compareTo(channelNames[2]) == 0) {	
	             channels[2] = data[i].getIntValues()[0];		
                }	   
            }
            
            // Samples feed the mean and the jump checks only while the game logic is in state 1.
            if( GameLogic.instance.getState()== 1 )
                computeSensorMean( channels[0], channels[1], channels[2]);
	}
        
        private double xm=0, ym=0, zm=0;
        /**
         * The mean halves toward each sample: with xm 0 and x 100, xm becomes 50. The first 21
         * calls (count 0 to 20) only build the mean; from the 22nd call the summed distance is
         * tested. For example, offsets of 30, 20 and 10 give 60, above 55, so the actor jumps up,
         * while a sum of 30 falls between 25 and 55 and makes it jump down.
         */
        private void computeSensorMean( int x, int y, int z ) {
           
            if( count++ > 20 ) {
                double diff = abs(x-xm) + abs(y-ym) + abs(z-zm);
                // During the first second after GameLogic.startTime this returns before the
                // averaging lines, so the mean is frozen for that window.
                if( GameLogic.now - GameLogic.startTime < 1000 ) {
					return;
				}
                if( diff > 55 ) {
                    engine.logic.actor.jumpUp();
                }
                else if( diff > 25 ) {
                    engine.logic.actor.jumpDown();
                }		
            }
				
            xm = (x+xm)/2; 
            ym = (y+ym)/2; 
            zm = (z+zm)/2; 
        }
        
        private double abs(double v){
            if( v<0 ) return -1*v;
            return v;
        }
	

	/**
	 * Asks for "acceleration" sensors in the "user" context and logs each one's details. Only a
	 * sensor with exactly three channels sets sensorUrl and channelNames; if several qualify, the
	 * last one in the list wins. Any exception is printed and leaves the fields as they were.
	 */
	private void findSensorInfo() {
		try   {    
			// Find 3D accelerometer
			SensorInfo[] si = SensorManager.findSensors(
                      			"acceleration", "user");
      
			// Go through the found accelerometers
			for (int i = 0; i < si.length; i++) {
				SensorInfo s = si[i];
	        
				// Print info about the sensor 
				System.out.println("getDescription: "+s.getDescription());
				System.out.println("isAvailable: "+s.isAvailable());
				System.out.println("isAvailabilityPushSupported: "+s.isAvailabilityPushSupported());
				System.out.println("isConditionPushSupported: "+s.isConditionPushSupported());
				System.out.println("getConnectionType: "+s.getConnectionType());
				System.out.println("getContextType: "+s.getContextType());
				System.out.println("getMaxBufferSize: "+s.getMaxBufferSize());
				System.out.println("getModel: "+s.getModel());
				System.out.println("getQuantity: "+s.getQuantity());
				String url = s.getUrl();
				System.out.println("getUrl: "+url);
		
				// Print sensor properties
				System.out.println("Properties:");
				String[] propNames = s.getPropertyNames();
				for (int r = 0; r < propNames.length; r++)
					System.out.println("  "+propNames[r]+": "+s.getProperty(propNames[r]));

				// Print channel info
				ChannelInfo[] cInfos = s.getChannelInfos();
				if (cInfos.length == 3) {
					sensorUrl = url;
					System.out.println("Channels:");
					for (int r = 0; r < cInfos.length; r++) {
						ChannelInfo c = cInfos[r];
						channelNames[r] = c.getName();
						System.out.println("  getName: "+channelNames[r]);
						// Print data type and a warning if the type is not integer
						int type = c.getDataType();
						// Non-integer channel types are only reported; dataReceived still reads
						// them with getIntValues.
						switch(type) {
							case ChannelInfo.TYPE_DOUBLE : System.out.println("  Data type: TYPE_DOUBLE");
									System.out.println("Should be TYPE_INT");
									break;
							case ChannelInfo.TYPE_INT : System.out.println("  Data type: TYPE_INT");
									break;
							case ChannelInfo.TYPE_OBJECT : System.out.println("  Data type: TYPE_OBJECT");
									System.out.println("Should be TYPE_INT");		
									break;
							default : break;
						}
						System.out.println("  getScale: "+c.getScale());
						System.out.println("  getUnit: "+c.getUnit().toString());
						System.out.println("  getAccuracy: "+c.getAccuracy());
						// Print measurement ranges
						MeasurementRange[] ranges = c.getMeasurementRanges();
                        System.out.println("  Measurement range:");
						for (int p = 0; p < ranges.length; p++) {
							MeasurementRange m = ranges[p];
							System.out.println("    getSmallestValue:"+m.getSmallestValue());
							System.out.println("    getLargestValue: "+m.getLargestValue());
							System.out.println("    getResolution: "+m.getResolution());
						}
					}
				} else {
					System.out.println("Should support 3 channels but reports "+
							cInfos.length);
				}
			}
		} catch (Exception ex)   {
			ex.printStackTrace();
		}
	}
	
         public static TactileFeedback feedback=new TactileFeedback();
         public static void vibrate(){
				 feedback.directFeedback(1);
         }
         
         /**
          * Each digest byte becomes two hex digits, high nibble first, and the result is cut to 32
          * characters; any exception leaves the empty string.
          */
         public static String getMD5( String s ) { 
			String ret =""; 
			final int md5DigestLen = 32; 
			byte[] newDigest = new byte[md5DigestLen]; 
			MessageDigest md = null; 
			
			try { 
				md = MessageDigest.getInstance("MD5"); 
				md.reset(); 
				md.update(s.getBytes("UTF-8"),0,s.getBytes().length); 
				md.digest(newDigest,0,md5DigestLen); 
				StringBuffer  hexString = new StringBuffer(); 
				for (int i=0;i<newDigest.length;i++) { 
					hexString.append(Integer.toHexString(0x0F & (newDigest[i] >>> 4))); 
					hexString.append(Integer.toHexString(0x0F & newDigest[i])); 
				} 
				ret = hexString.toString().substring(0,32); 
			} catch (Exception e) {} 
			return ret; 
		} 

		public static void submitScore( int score ) {
			try {
				String imei = System.getProperty("com.nokia.mid.imei");
				String hash = getMD5(imei);
				// An empty hash means hashing failed, so nothing is sent.
				if (hash.length() == 0) {
					return;
				}
				String lang = String.valueOf(I18NResource.lang);
				String ts = String.valueOf(GameLogic.startTime);
				String scoreStr = String.valueOf(score);
				
				// The signature hash covers the constant prefix, the device hash, the score and
				// the game start time, in that order, and the same start time is also sent as the
				// t parameter.
				String shash = getMD5("SCORE_SALT_PLACEHOLDER" + hash + scoreStr + ts);

			    String url="https://rank.game-scores.example/rank/submit/?s="+
				scoreStr +
				"&g=2&h="+
				hash + "&sh=" + shash + "&l=" + lang + "&t=" + ts + "&name=tasty";

				( (MIDlet) instance).platformRequest( url );

			} catch (ConnectionNotFoundException cnfe) {;} 
		}

		public static void viewHighScore(  ) {
			try {
				String imei = System.getProperty("com.nokia.mid.imei");
				// Unlike submitScore there is no empty-hash check, so the request is made even
				// when hashing failed.
				String hash = getMD5(imei);
				String lang = String.valueOf(I18NResource.lang);

			    String url="https://rank.game-scores.example/rank/top/100/?h="+
				hash + "&g=2&l=" + lang + "&name=tasty";

				( (MIDlet) instance).platformRequest( url );

			} catch (ConnectionNotFoundException cnfe) {;} 
		}

}
