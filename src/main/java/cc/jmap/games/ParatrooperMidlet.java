/*
 * Runs the game as a MIDlet. The first startApp builds the page canvas and loads the engine,
 * sprites, sound thread and accelerometer lookup. It then starts the engine and a backlight
 * thread; later startApp calls only resume. Menu methods set the single- or dual-player mode on
 * GameLogic and switch the display to the play area. Accelerometer samples reach dataReceived, are
 * kept per channel and are forwarded to the game logic. Static helpers sign leaderboard requests
 * with MD5 hashes and open them through platformRequest; other classes reach this object through
 * the static instance and engine fields.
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

public class ParatrooperMidlet extends MIDlet implements Runnable, DataListener  
{
	/**
	 * Created in loadResource, so it is null until the first startApp has run; shared statically
	 * with the rest of the game.
	 */
	public static GameEngine engine;

      /**
       * Latest integer reading per accelerometer channel, indexed in the order findSensorInfo
       * stored the channel names.
       */
      private int[] channels = new int[3];
      private String[] channelNames = new String[3];
      private SensorConnection sensor;
      /**
       * Set by findSensorInfo only for a sensor with exactly three channels; while null,
       * openSensor does nothing.
       */
      private String sensorUrl;

	/**
	 * Assigned before loadResource runs, because SoundPlayer.soundInit loads its audio files
	 * through this instance and the score helpers call platformRequest on it.
	 */
	public static ParatrooperMidlet instance = null;
	private PageCanvas pageCanvas = null;

	private boolean resource_loaded = false;
	/**
	 * Loop condition of the backlight thread; destroyApp clears it, and startApp also reads it to
	 * detect that loadResource shut the MIDlet down.
	 */
	private boolean lightRunningFlag = true;

	public final static boolean DEBUG = false;

	/**
	 * Static, so it separates the first startApp from later calls that follow a pauseApp.
	 */
	private static boolean firstInit = false;
	
	/**
	 * A buffer of one sample makes the sensor call dataReceived for every single reading.
	 */
	private static final int SENSOR_BUFFER_SIZE = 1; 
	
	public static final boolean sensorEnable = true;

    public void startApp() throws MIDletStateChangeException
    {
        if(!firstInit)
        {
        	firstInit = true;
        	instance =  this;
            
			// Must exist before loadResource, which calls initOthers on it.
			pageCanvas= new PageCanvas(this);
			this.loadResource();
			if (!lightRunningFlag) // destroyed by loadResource: no sensor API
				return;
			// Order matters: engine is only non-null once loadResource has returned normally.
			engine.startEngine();
			// Starts run(), which keeps the backlight on during play.
			new Thread(this).start();
        	Display.getDisplay(this).setCurrent(pageCanvas);
        }
        else
        {
            resumeApp();
        }
    }
    
    public void resumeApp()
    {	
    	 // Nothing to redraw on the brand page, the GO screen or the game's ending
    	 if( pageCanvas.getState() == PageCanvas.PAGE_BRAND
    		|| GameLogic.instance.getState() == GameLogic.STATE_GAME_GO_BFORE_PLAY
    		|| GameLogic.instance.getState() == GameLogic.STATE_GAME_ENDING
    		|| GameLogic.instance.getState() == GameLogic.STATE_GAME_END )
    	{
    		return;
    	}
    	// Asks the engine to redraw the current frame after an interruption.
    	GameEngine.repaint();

        System.out.println("TastyDreamMidlet resumeApp()");
    }

    protected void pauseApp()
    {
   	 // Uses the same state list as resumeApp, so a pause and its resume are skipped in the same
   	 // screens.
   	 if( pageCanvas.getState() == PageCanvas.PAGE_BRAND
			|| GameLogic.instance.getState() == GameLogic.STATE_GAME_GO_BFORE_PLAY
			|| GameLogic.instance.getState() == GameLogic.STATE_GAME_ENDING
			|| GameLogic.instance.getState() == GameLogic.STATE_GAME_END )
	{
		return;
	}
    	
    	engine.pauseEngine();
    }

    
    private void loadResource()
    {
        // Guard makes later calls, such as the one from gotoBrand, do nothing.
        if(!resource_loaded)
        {
            resource_loaded = true;
            pageCanvas.initOthers();
            
            engine = new GameEngine(12);
            
            GameObject.loadResource();
            // The constructor sets SoundPlayer.instance and restores the saved flags; start
            // launches its queue thread before soundInit prefetches the players.
            new SoundPlayer().start();
	        SoundPlayer.soundInit();
            // Without the sensor API the game cannot be steered, so the MIDlet tears itself down
            // and returns early.
            String sensorVersion = System.getProperty("microedition.sensor.version");
 		   if (sensorVersion == null) {
 		      System.out.println("Sensor not supported!");
 		      try {
 		         destroyApp(true);
 		      } catch (Exception e) {
 		      }
 		      notifyDestroyed();
 		      return;
 		   }
 			System.out.println("Sensor version: " + sensorVersion);
 			
 			// Rereads the version and then fills sensorUrl and channelNames.
 			checkSensor();
        }
    }
    
    public void gotoBrand() {
    	loadResource();
    }
    
    public void gotoMain()
    {
    	Display.getDisplay(this).setCurrent(pageCanvas);
    	pageCanvas.showMain();
    }
    
    public void goMasterBinding()
    {
    	// The mode must be set before startMaster so the logic knows which side of the link it is.
    	GameLogic.playerMode = GameLogic.MODE_DUAL_MASTER;
    	engine.logic.startMaster();
    }
    
    public void goMasterStartPlay()
    {
    	// Marks the GO screen as handled before play starts.
    	GameLogic.goShown = true; 
    	gotoPlay();
    }
    
    public void goSlaveDiscovery(String lastServerURL)
    {
    	GameLogic.playerMode = GameLogic.MODE_DUAL_SLAVE;
    	engine.logic.startSlave(lastServerURL);
    }
    
    public void goSlavePlay()
    {
    	GameLogic.goShown = true; 
    	gotoPlay();
    }
    
    public void gotoPlay()
    {
    	// Timestamp of the moment the play screen was set up, read elsewhere through this static
    	// field.
    	gameDisplaytime = System.currentTimeMillis();
    	
    	engine.startEngine();
    	
    	engine.logic.startGame();
    	
    	try{Thread.sleep(200);} catch(Exception e){}
    	Display.getDisplay(this).setCurrent(engine.getDrawingArea());

    }
	
	public static long gameDisplaytime = 0L;
    
	/**
	 * Logs the sensor version and scans for a usable accelerometer.
	 */
	private void checkSensor() {
		String sensorVersion = System.getProperty("microedition.sensor.version");
		if (sensorVersion == null) {
			System.out.println("Sensor not supported!");
			try {
				destroyApp(true);
			} catch (Exception e) {
			}
		}
		System.out.println("Sensor version: " + sensorVersion);

		findSensorInfo();
	}
	
   /**
    * Looks the sensor up lazily; if no three-channel sensor exists it returns quietly, and an
    * IOException is printed and leaves sensor null.
    */
   public void openSensor()
   {
      if (sensorUrl == null) 
    	  findSensorInfo();
      if (sensorUrl == null)
    	  return;
      
      try {
  	 sensor = (SensorConnection) Connector.open(sensorUrl);
  	 sensor.setDataListener(this, SENSOR_BUFFER_SIZE);
	  } catch (IOException ex) {
		 ex.printStackTrace();
	  }
      
   }
   public void closeSensor()
   {
      if (sensor != null) {
    	  try{
    		  // The listener is removed before closing; if either call throws, the exception is
    		  // ignored and the field keeps its reference.
    		  sensor.removeDataListener();
    		  sensor.close();
    		  sensor = null;
    	  }catch(Exception ex)
    	  {
    		  
    	  }
      }       
   }

    protected void destroyApp(boolean flag) throws MIDletStateChangeException
    {
    	// Stop order: end the backlight loop, close the sensor, stop the engine, reset the link
    	// sync, then release the audio players; the flag argument is not read.
    	lightRunningFlag=false;
    	closeSensor();    	
    	
        engine.stopEngine();
        engine.logic.sync.stopAndReset();
    		SoundPlayer.soundFinalize();
    }

    public void exit()
    {
        try {
           	 destroyApp(false);
		} catch (Exception e) {
		}
        notifyDestroyed();    	
    }
    
    /**
     * Keeps the backlight on while state 1 is active.
     */
    public void run()
    {
     try{
      while(lightRunningFlag){
       // Refreshes the backlight every 500 ms only while a game is being played; the loop ends
       // within about 500 ms once lightRunningFlag is cleared.
       if(GameLogic.instance.getState() == GameLogic.STATE_GAME_PLAY)
        DeviceControl.setLights(0, 100);
       Thread.sleep(500);
      }
     }catch (InterruptedException e) {} 
        
        System.out.print("JumpUpMidlet run #N");
    }    

    /**
     *  @param isDataLost  If true, one or more SensorData objects have been
     *                     discarded since the last delivery. If that is
     *                     because the user of the sensor cannot keep up with
     *                     the data delivery, he should lower its frequency.
     *                     If there is no such user control over data delivery
     *                     frequency, the isDataLost flag is the only indication
     *                     that some data is not provided through the listener.
     */
    public void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
        // Each Data object is matched to a slot by its channel name, and only its first int value
        // is kept; names that match no slot are ignored, as is isDataLost.
        for(int i=0; i< data.length; i++) {
           	if(data[i].getChannelInfo().getName().compareTo(channelNames[0])==0)       	
           		channels[0] =  data[i].getIntValues()[0]; 
              else if(data[i].getChannelInfo().getName().compareTo(channelNames[1])==0)
              	channels[1] =  data[i].getIntValues()[0]; 
            else if(data[i].getChannelInfo().getName().compareTo(channelNames[2])==0)
            	channels[2] =  data[i].getIntValues()[0]; 
        }

    	// Only the first and third channels are forwarded; the second is stored but not passed on.
    	engine.logic.setSensorValue(channels[0], channels[2]);
    }
    
    /**
     * Queries acceleration sensors with the user context and logs their details. Every sensor with
     * exactly three channels overwrites sensorUrl and channelNames, so the last such sensor wins.
     * Any exception is printed and leaves whatever was already set.
     */
    private void findSensorInfo() {
        try{        
        	//Find all acceleration sensors
            SensorInfo[] si = SensorManager.findSensors("acceleration", "user") ;
            for( int i = 0; i<si.length; i++ ) {
                SensorInfo s = si[i];
        	      System.out.println("getDescription: " + s.getDescription());
                System.out.println("isAvailable: " + s.isAvailable());
                System.out.println("isAvailabilityPushSupported: " + s.isAvailabilityPushSupported());
                System.out.println("isConditionPushSupported: " + s.isConditionPushSupported());
                System.out.println("getConnectionType: " + s.getConnectionType());
                System.out.println("getContextType: " + s.getContextType());
                System.out.println("getMaxBufferSize: " + s.getMaxBufferSize());
                System.out.println("getModel: " + s.getModel());
                System.out.println("getQuantity: " + s.getQuantity());
                
                String url = s.getUrl();
                System.out.println("getUrl: " + url);
                System.out.println("Properties:");
                String[] propNames = s.getPropertyNames();
                for (int j = 0; j < propNames.length; j++) {
                    System.out.println("  " + propNames[j] + ": " + s.getProperty(propNames[j]));
                }
                
                ChannelInfo[] cInfos = s.getChannelInfos();
                if(cInfos.length == 3) {
                    sensorUrl = url;
                    System.out.println("Channels:");
                	for (int k = 0; k<cInfos.length; k++) {
                	    ChannelInfo c = cInfos[k]; 
                    channelNames[k] = c.getName(); 
                    System.out.println("  getName: " + channelNames[k]);
                    // The data type is only logged; dataReceived reads getIntValues whatever it
                    // is.
                    int type =  c.getDataType();
                    switch(type) {
                        case ChannelInfo.TYPE_DOUBLE:
                        	System.out.println("  Data type: TYPE_DOUBLE");
                          	System.out.println("Should be TYPE_INT");
                        break;
                        case ChannelInfo.TYPE_INT:
                        	System.out.println("  Data type: TYPE_INT");
                        break;                        
                        case ChannelInfo.TYPE_OBJECT:
                        	System.out.println("  Data type: TYPE_OBJECT");
                          	System.out.println("Should be TYPE_INT");
                        break;                        
                    }
                    System.out.println("  getScale: " + c.getScale());
                    System.out.println("  getUnit: " + c.getUnit().toString());
                    System.out.println("  getAccuracy: " + c.getAccuracy());
                    MeasurementRange[] ranges = c.getMeasurementRanges();
                    System.out.println("  Measurement range:");
                    for (int n = 0; n<ranges.length; n++) {
                    	MeasurementRange m = ranges[n];
                        System.out.println("    getSmallestValue:" + m.getSmallestValue());
                        System.out.println("    getLargestValue: " + m.getLargestValue());
                        System.out.println("    getResolution: " + m.getResolution());
                    }
                } 
                }
                else {
                	System.out.println("Should support 3 channels but reports " + cInfos.length);
                }
          }
        }catch(Exception ex){
           ex.printStackTrace();
        }
    }
    
    public static TactileFeedback feedback = new TactileFeedback();
    
    public static void vibrate() {
        feedback.directFeedback(1);
    }
    
    
    /**
     * Returns the MD5 of the text as 32 lowercase hex digits, or an empty string on any exception,
     * for example when info is null. The digest fills the first 16 bytes of the 32-byte buffer,
     * and the 64 hex digits built from it are cut back to 32, which keeps exactly those 16 bytes.
     */
    public static String getMD5(String info) // MD5
    {
   	 String ret ="";
   	 int md5DigestLen = 32;
   	 byte[] newDigest = new byte[md5DigestLen];
   	 try{
     MessageDigest md = MessageDigest.getInstance("MD5");
     md.reset();
 	md.update(info.getBytes("UTF-8"), 0, info.getBytes().length );
  	md.digest(newDigest, 0, md5DigestLen);

  	StringBuffer hexString = new StringBuffer();
    for (int i=0; i<newDigest.length; i++) {
    	// Each byte gives its high nibble and then its low nibble; for 0xA5 the shift and mask
    	// yield "a" and then "5".
    	hexString.append(Integer.toHexString(0xf & (newDigest[i] >>> 4)));
    	hexString.append(Integer.toHexString(0xf & newDigest[i]));
    }
    ret = hexString.toString().substring(0, 32);
    }catch(Exception ex)
    {
   	 
    }
    return ret;
   }
    
    /**
     * Builds a signed score request: a hash of the device IMEI, then a second hash of that hash,
     * the score and the game start time. For score 120 and start time 5000, the second hash covers
     * hash + "1205000". The URL is handed to the platform, and a ConnectionNotFoundException is
     * ignored.
     */
    public static void submitScore(int score)
    {
   	 String url ="";
   	 try{
   	 String imei =System.getProperty("com.nokia.mid.imei");
   	 String hash = getMD5(imei);
   	 // An empty hash means getMD5 failed, for instance because the IMEI property is absent, so
   	 // nothing is sent.
   	 if (hash.length() == 0)
   		 return;
   	 String lang = String.valueOf(I18NResource.lang);
   	 String ts = String.valueOf(GameLogic.startTime);
   	 String scoreStr = String.valueOf(score);
   	 String shash = getMD5(hash+scoreStr+ts);
   	 url = "https://leaderboard.example/rank/submit/?s="+ scoreStr +"&g=4"+ "&h=" + hash+"&sh="+shash+"&l=" + lang+"&t="+ts;
   	 instance.platformRequest(url);
   	 } catch (ConnectionNotFoundException e) {

		}
    }
    
    /**
     * Opens the top-100 page for this device and language; unlike submitScore it does not check
     * for an empty hash.
     */
    public static void viewHighScore()
    {
   	 String url ="";
   	 try{
   	 String imei =System.getProperty("com.nokia.mid.imei");
   	 String hash = getMD5(imei);
   	 String lang = String.valueOf(I18NResource.lang);
   	 url = "https://leaderboard.example/rank/top/100/?h=" + hash + "&g=4" + "&l=" + lang;
   	 instance.platformRequest(url);
   	 } catch (ConnectionNotFoundException e) {

		}
    }
}
