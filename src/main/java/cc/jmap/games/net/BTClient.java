/*
 * Runs a JSR-82 Bluetooth client for the game. It finds nearby devices, searches them for the game
 * service, opens a stream connection, and then exchanges game commands until the client is closed.
 * The constructor clears the shared device list and makes itself the static instance.
 * requestSearch then either starts the client thread, whose run and processMessage drive
 * searchDevices, or schedules a direct connect to a remembered URL. Discovery callbacks fill the
 * static devices vector and the records vector and notify PageCanvas. openConnection saves the
 * server to RMS and runs handleMessageLoop, which polls input, splits it into commands for
 * MatchService and writes queued outgoing commands every 50 ms.
 */
package cc.jmap.games.net;

import cc.jmap.games.GameLogic;
import cc.jmap.games.PageCanvas;
import cc.jmap.games.ParatrooperMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BTClient implements Runnable, DiscoveryListener {
    
    /**
     * Name of the record store for the remembered server: record 1 holds the friendly name and
     * record 2 the connection URL, as saveData and restoreData use them.
     */
    private static final String RMS_NAME="bt";
    private static final int RECORD_ID = 1;
        
    /**
     * Loaded by restoreData and written by openConnection; an empty URL passed to requestSearch
     * starts a fresh inquiry instead of a direct connect.
     */
    public static String lastServerFriendlyName = "";
    public static String lastServerUrl ="";

    /**
     * Set by deviceDiscovered just before PageCanvas is notified, and cleared by destroy.
     */
    public static String lastFoundDeviceName = "";
    /**
     * Copied into lastServerFriendlyName when openConnection succeeds, so it must be set before
     * connecting for the right name to be saved.
     */
    public static String lastSelectDeviceName = "";
    
    private StreamConnection conn = null;
    private InputStream in = null;
    private OutputStream out = null;
    
    // change uuid to unique id for your application
    private static final UUID SERVER_UUID = new UUID("F0E0D0C0B0A000908070605040302222", false); 
    // the attribute to search for in a service discovery
    private static final int SRV_NAMES_ATTRIBUTE_ID = 0x4321; 

    /* * * * * * * * * * * * * * * * * * Internal Attributes  * * * * * * * * * * * * * * * * * */
    private static final int READY = 0;
    private static final int DEVICE_SEARCH = 1;
    private static final int SERVICE_SEARCH = 2;
    
    /**
     * Read by cancelSearch to decide whether to cancel the inquiry or the pending service
     * searches.
     */
    private int state = READY;  // current state
    public DiscoveryAgent discoveryAgent;
    private ParatrooperMidlet parent;
    private boolean isClosed;
    private Thread clientThread;
    private Vector records = new Vector();
    private int discType;
    /**
     * Slots are set to -1 when a search completes or fails to start; destroy and cancelSearch pass
     * every slot to cancelServiceSearch.
     */
    private int[] searchIDs; // store search IDs for bookkeeping (size is # of devices)
    private Hashtable base = null;
    private UUID[] uuidSet;
    private int[] attrSet;
    /**
     * Both flags are only ever set to true in this class, so each instance runs at most one device
     * inquiry and one service search; later searchServicesAndConnect calls reuse the records
     * already collected.
     */
    private boolean isDeviceSearch = false;
    private boolean isServiceSearch = false;
    
    private MatchService service=null;
 
    /**
     * Static so the static helpers such as canCancel can see it; it is cleared by the constructor
     * and at the start of every searchDevices.
     */
    public static Vector devices = new Vector();
    public static BTClient instance=null;

    /**
     * The thread is created but not started here; requestSearch starts it only when no server URL
     * is known. Building a new client replaces the static instance that the cancel helpers use.
     */
    BTClient(ParatrooperMidlet parent, MatchService service) {
        this.parent = parent;
        this.service = service;
                
        devices.removeAllElements();
        records.removeAllElements();
        searchIDs = null; // no search IDs yet
        base = new Hashtable();
                
        instance = this;        
        clientThread = new Thread(this);
    }
    
    /**
     * Time of the last received data; handleMessageLoop reports a timeout when it is more than 10
     * seconds old during a battle.
     */
    private static long lastRecvTimestamp=0L; 
    /**
     * Call before a battle starts: with the initial value 0, the check 0 + 10000 < now is already
     * true, so the first poll with GameLogic.state 1 would report a timeout.
     */
    public static void resetTimer(){
    	lastRecvTimestamp = System.currentTimeMillis();
    }

       
    /**
     * RMSから以前一致した機器のFriendlyNameとaddressを読み込む
     */
    public static void initData(){
    	// restoreData opens the store with create set to true, so a first run creates it and
    	// writes empty values.
    	BTClient.restoreData();//open RMS
    }
    
   
    /**
     * True once the current inquiry has found at least one device; searchDevices empties the list
     * first, so it is false right after a search starts.
     */
    public static boolean canCancel(){
    	if(devices.size()>0){
    		return true;
    	}
    	return false;
    }
    /**
     * invocation bluetooth access
     * @see Runnable#run()
     */
    public void run() {
    	// If the local device or discovery agent can't be obtained, the thread ends quietly and no
    	// search runs.
    	boolean isBTReady = false;
        try {
        	LocalDevice localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            isBTReady = true;
        } catch (Exception e) {
            System.err.println("Can't initialize bluetooth: " + e);
        }

        if (!isBTReady) {
            return;
        }

        /* * * * * * * * * * * * * * * * * *   Search Criteria     * * * * * * * * * * * * * * * */
        uuidSet = new UUID[2];
        uuidSet[0] = new UUID(0x1101);  // serial port profile
        uuidSet[1] = SERVER_UUID;       // specifically look for our service
        
        attrSet = new int[1];
        attrSet[0] = SRV_NAMES_ATTRIBUTE_ID;
                
        // processMessage is synchronized, and searchDevices needs that monitor for its wait on
        // this object.
        processMessage();

    }
    
    /**
     * returns Friendly Name or BluetoothAddress or "UNKNOWN"
     * @param btDevice
     * @return
     */
    public static String getFriendlyName(RemoteDevice btDevice){
    	// getFriendlyName(false) asks for the cached name without contacting the device. A null
    	// name becomes "UNKNOWN", a blank name such as "  " becomes the Bluetooth address, and an
    	// IOException gives "UNKNOWN".
    	String name = null;
        try {
            name = btDevice.getFriendlyName(false);
            
            if(name==null){
            	name = "UNKNOWN";
            }
            if(name.trim().equals("")){
            	name=btDevice.getBluetoothAddress();                    	
            }
            
            
        } catch (IOException ioe) {
            name = "UNKNOWN";
        }
        return name;
    }

    
    /* * * * * * * * * * * * * * * * * * JSR-82 Discovery Handlers * * * * * * * * * * * * * * * */

    /* * * * * * * * * * * * * * * * * *   Device Discovery     * * * * * * * * * * * * * * * * * */

    /**
        Called when device discovered.  Add device to list.
    */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        // The check runs before adding, so a list of 20 still takes one more device and can reach
        // 21 entries.
        if (devices.size() > 20) {
            return; // stop adding once the list holds more than 20 devices
        }
        
        // Vector.indexOf compares with equals, so a device reported twice by the inquiry is stored
        // only once.
        if (devices.indexOf(btDevice) == -1) // if device not already found
        {
            devices.addElement(btDevice);
            // Exceptions from the name lookup or the screen update are swallowed; the device stays
            // in the list either way.
            try{
            lastFoundDeviceName = getFriendlyName(btDevice);
            PageCanvas.btDeviceDiscovered();
            }catch(Exception e){
            	
            }
                              
        }
        
    }

    /** 
     * Called to stop searching for devices
     */
    public void cancelDeviceDiscovered() {
    	// The cancel runs 400 ms later on a new Timer thread and goes through the static instance,
    	// not necessarily this object.
    	CancelTimerTask task = new CancelTimerTask();
        Timer timer = new Timer();
        timer.schedule(task, 400L);
    }
    
    private static class CancelTimerTask extends TimerTask {
        public void run() {
        	try{
            if(instance.discoveryAgent!=null){
            	cancelDeviceDiscoveredImpl();
            }
        	} catch(Exception e){}
        }
    }
    
    /**
     * Cancels the inquiry of whichever client was built last; the caller is not told of any
     * failure.
     */
    public static void cancelDeviceDiscoveredImpl(){ 
    	try{
    		if(instance.discoveryAgent!=null){
    			instance.discoveryAgent.cancelInquiry(instance);
    		}
    	} catch(Exception e){
    		
    	}
    }

    /**
        Save the discovery return state
    */
    public void inquiryCompleted(int discType) {
        // Stored for the switch in searchDevices, which reads it after its wait ends.
        this.discType = discType;
        PageCanvas.setBTStatus("bt inquiryCompleted()");
        PageCanvas.btInquiryCompleted();
        synchronized (this) {
            notify(); // ends the wait in searchDevices
        }
    }

    /* * * * * * * * * * * * * * * * * *   Service Discovery     * * * * * * * * * * * * * * * * */

    /**
        Called when a service is found.  Record all services found.
    */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Records accumulate across callbacks and across devices; only searchServices and destroy
        // empty the list.
        for (int i = 0; i < servRecord.length; i++) {
            records.addElement(servRecord[i]);
        }
        PageCanvas.setBTStatus("servicesDiscovered size:"+servRecord.length);
        PageCanvas.btServicesDiscovered();
    }

    /**
        Called when a service search completed.
    */
    public void serviceSearchCompleted(int transID, int respCode) {
        // searchIDs is allocated by searchServices before any search starts, so it exists for
        // callbacks from searches it began. Unknown transaction IDs leave the array unchanged.
        int il = -1;
        // find the service search ID in the array of searches pending
        for (int i = 0; i < searchIDs.length; i++) {
            if (searchIDs[i] == transID) {
            il = i;
            break;
            }
        }

        if (il != -1) {
            searchIDs[il] = -1; // set this search to done
        }
    }

    /* * * * * * * * * * * * * * * * * *   Misc     * * * * * * * * * * * * * * * * * * * * * * * */

    /**
        Starts a device search, or connects directly to a known server URL.
    */
    void requestSearch(String serverUrl) {
    	
    	// Thread.start may only be called once, so an empty URL can start a search only once per
    	// client instance.
    	if(serverUrl.equals("")){
    		clientThread.start();
    	}
    	else{
    		// Connecting 200 ms later on a Timer thread keeps the caller free; that timer thread
    		// then runs the whole message loop until the session ends.
    		ConnectTask task = new ConnectTask(this, serverUrl);        
            Timer timer = new Timer();
            timer.schedule(task, 200L);		    		
    		    		
    	}
	  PageCanvas.setBTStatus("bt requestSearch() #N");
    }

    private static class ConnectTask extends TimerTask {
        private String url = null;
        private final BTClient client;
        public ConnectTask(BTClient client, String url){
        	this.client = client;
        	this.url = url;
        }
        
        /**
         * Failures are already reported on screen by openConnection, so anything left over is
         * ignored here.
         */
        public void run() {
        	try{
            client.openConnection(url);
        	}catch(Exception e){
        		
        	}
        }
    }
    void cancelSearch() {
        synchronized (this) {
            // if device search inquriy runing, cancel
            if (state == DEVICE_SEARCH) {
            // cancelInquiry should lead the agent to report INQUIRY_TERMINATED through
            // inquiryCompleted.
            discoveryAgent.cancelInquiry(this);
            }
            else if (state == SERVICE_SEARCH) {
                // Every stored ID is passed on, including slots already marked -1 as finished.
                for (int i = 0; i < searchIDs.length; i++) {
                    discoveryAgent.cancelServiceSearch(searchIDs[i]);
                }
            }

        }
    }

    
    void destroy() {
        // Set first so processMessage and the loop in handleMessageLoop stop at their next check.
        // Each close below has its own try, so one failure does not skip the rest.
        isClosed = true;

        try {
            if (in != null) {
                in.close();
            }
            in = null;
        } catch (Exception e) {
        }
        
        try {
            if (out != null) {
                out.close();
            }
            out = null;
        } catch (Exception e) {
        }
        
        try {
            if (conn != null) {
                conn.close();
            }
            conn = null;
        } catch (Exception e) {
        }
        
        lastFoundDeviceName = "";
        
        if (discoveryAgent != null) {
            try {
                discoveryAgent.cancelInquiry(this);
            } catch (Exception e) {
            }
            
            try {
                // If no service search has run, searchIDs is still null and the exception from
                // this loop is swallowed by the surrounding catch.
                for (int i = 0; i < searchIDs.length; i++) {
                    discoveryAgent.cancelServiceSearch(searchIDs[i]);
                }
            } catch (Exception e) {
            }
        }
        

        // Resets the discovery state so the collections start empty, as the constructor leaves
        // them.
        records.removeAllElements();
        searchIDs = null;
        base = new Hashtable();
    }
    
    public static void saveData() {       
    	RecordStore rs = null;
                
    	// A name longer than 20 characters is cut to its first 19; for example, a 25-character
    	// name is saved as 19 characters.
    	if(lastServerFriendlyName.length()>20){
    		lastServerFriendlyName = lastServerFriendlyName.substring(0, 19);
    	}
    	
    	try {
	    	rs = RecordStore.openRecordStore(RMS_NAME,true);
	    	try {
		    	// A next record ID of 1 means the store has never held a record, so the two adds
		    	// create IDs 1 and 2. Otherwise those two records are overwritten in place.
		    	if (rs.getNextRecordID() == 1) {
		    		// getBytes uses the platform default encoding, and restoreData decodes with the
		    		// same default.
		    		rs.addRecord(lastServerFriendlyName.getBytes(), 0, lastServerFriendlyName.getBytes().length);
		    		rs.addRecord(lastServerUrl.getBytes(), 0, lastServerUrl.getBytes().length);
		    	}else{
		    		rs.setRecord(1, lastServerFriendlyName.getBytes(), 0, lastServerFriendlyName.getBytes().length);            
		            rs.setRecord(2, lastServerUrl.getBytes(), 0, lastServerUrl.getBytes().length);
		    	}
	    	} finally {
		    	rs.closeRecordStore();    			    			    		
	    	}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
    	

        System.out.println("saveData #N");
    }
    
    /** RMSは一つしか所持しない。 */
    public static void restoreData() {
		RecordStore rs = null;
		
		try {
			// When the store did not exist, it is created empty and getRecord(1) throws. The catch
			// below then calls saveData, which writes the current values as records 1 and 2.
			rs = RecordStore.openRecordStore(RMS_NAME,true);
                        
            byte[] d, d2;
            try {
                d  = rs.getRecord(1);
                d2 = rs.getRecord(2);
            } finally {
                // The store is closed before the bytes are decoded, since only the arrays are needed.
                rs.closeRecordStore();
            }
            
            lastServerFriendlyName = new String(d);
            lastServerUrl = new String(d2);
            System.out.println("restoreData() friendlynane:"+ lastServerFriendlyName+"/url:"+lastServerUrl);
            
		} catch (Exception e) {
                    // セーブデータがない可能性がある
                    e.printStackTrace();
                    saveData();
		} 
		
		System.out.println("restoreData #N");
	}

    private synchronized void processMessage() { 
    	        
        // a single inquiry; connecting runs on other threads
        if (isClosed == false) {
            
            // Starts from READY. searchDevices sets DEVICE_SEARCH only during the single inquiry
            // that isDeviceSearch allows.
            state = READY;
                	
        	if(isClosed){
        		System.out.println("processImagesSearchDownload #2A");
        		return;
        	}
        	
        	if(!isDeviceSearch){
        		isDeviceSearch = true;        	
        		
	        	// A false result means interruption, closure or an unexpected inquiry result, so
	        	// the client thread ends.
	        	if (!searchDevices()) {
	        		System.out.println("processImagesSearchDownload #2B");
	        		return;
	        	}
	        	
	        	// Only logged: the error screen for an empty result is already shown inside
	        	// searchDevices.
	        	if (devices.size() == 0) {
		            System.out.println("processImagesSearchDownload #2C");
		        }
            }        	
    	}
    }
    
    /**
     * Connect to the specified device.
     * @param index 
     * @throws IOException 
     */
    public void searchServicesAndConnect(int index) throws IOException {
    	
    	// searchServices only starts asynchronous searches, so openServiceConnection may run
    	// before any record arrives and try nothing. serviceConnect can be called later to try the
    	// records collected by then.
    	if(!isServiceSearch){
    		isServiceSearch = true;
    		
            if (!searchServices(index)) {
            	return;
            }
    	}
    	openServiceConnection();
    }
    
    public void serviceConnect() throws IOException{
    	 PageCanvas.setBTStatus("#1 serviceConnect()"); 
    	 openServiceConnection();
    }
    
    /**
     * Return: false = search incomplete (client terminated)
     *         true  = search completed
     */
    private boolean searchDevices() {
            // The list is emptied before the inquiry, so the deviceDiscovered callbacks fill it
            // from scratch.
            state = DEVICE_SEARCH;
            devices.removeAllElements();

        /* * * * * Device Search * * * * */
        try {
            // General inquiry: results arrive through deviceDiscovered, and the end of the inquiry
            // through inquiryCompleted.
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            
        }
        catch(BluetoothStateException e)
        {
        	PageCanvas.goError("e11."+e.getMessage());
        	// The error is already shown, so this reports success. Only interruption, closure or
        	// an unknown inquiry result make this method return false.
        	return true;
        }

        try {
            // wait needs the monitor held through the synchronized processMessage and gives it up
            // while waiting. inquiryCompleted notifies, also when destroy cancels the inquiry.
            // isClosed is checked after waking so a closed client stops before reading discType.
            this.wait(); // waits until notified
        } catch (InterruptedException e) {
            System.err.println("Unexpected interruption: " + e);
            return false;
        }

        System.out.println("searchDevices() #4");
        
        if (isClosed) {
            return false;
        }

        // discType was stored by inquiryCompleted. Any code other than the three named ones
        // destroys the client.
        switch (discType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                System.out.println("searchDevices() INQUIRY_COMPLETED");
                // did not find any devices during the inquiry
                if (devices.size() == 0) {
                    // no devices found
                	PageCanvas.goError("e12.INQUIRY_COMPLETED");
                }
                break;
            case DiscoveryListener.INQUIRY_ERROR:
                System.out.println("searchDevices() INQUIRY_ERROR");
            	PageCanvas.goError("e12.INQUIRY_ERROR");
            	devices.removeAllElements();
            	break;
            case DiscoveryListener.INQUIRY_TERMINATED:
                // cancelled on the search page: the phones found stay listed for the player to pick
                System.out.println("searchDevices() INQUIRY_TERMINATED");
            	break;
            default:
                destroy();
                
                return false;
        }

        return true;
    }

    /**
     * Service discovery index
     * @param index target servive
     * @return
     */
    private boolean searchServices(int index) {
        // With index -1 every device is searched; otherwise only that position is. searchIDs is
        // sized to the whole list, so with 3 devices and index 1 it ends as {0, id, 0}.
        state = SERVICE_SEARCH;
        records.removeAllElements(); // reset record store
        searchIDs = new int[devices.size()];
        boolean isSearchStarted=false;
        
        for (int i = 0; i < devices.size(); i++) {
        	
            // when a client tries to connect, only look for client's selected
            // device's services
            if (index == -1 || index == i) {
            	RemoteDevice rd = (RemoteDevice)devices.elementAt(i);
                
            	System.out.println("searchServices device:" + rd);
            	
                try {
                    searchIDs[i] = discoveryAgent.searchServices(attrSet, uuidSet, rd, this);
                    
                    isSearchStarted = true;
                } catch (BluetoothStateException e) {
                    System.err.println("Can't search services for: " + rd.getBluetoothAddress() + " due to " + e);
                    // -1 marks a search that never started, the same value serviceSearchCompleted
                    // gives a finished one.
                    searchIDs[i] = -1;
                }
            
            }
        }
        
        // Fails only when no search could be started at all; a partial start still returns true.
        if(!(isSearchStarted)){
        	PageCanvas.setBTStatus("Can't search services.");
        	PageCanvas.goError("e13.not search services");
        	return false;
        }

        // タイムアウトを監視するタイマーを設ける
        SearchServiceTimerTask task = new SearchServiceTimerTask(this);        
        Timer timer = new Timer();
        timer.schedule(task, 7000L);
        
        return true;
    }
    
    private static class SearchServiceTimerTask extends TimerTask {
        private final BTClient client;
        private SearchServiceTimerTask(BTClient client){
        	this.client = client;
        }
        public void run() {
        	try{
        	client.checkIfNoServiceError();
        	}catch(Exception e){}
        }
    }
    
    /**
     * A non-null out means handleMessageLoop has opened the connection, so a late empty record
     * list is not reported as an error.
     */
    public void checkIfNoServiceError(){
    	if(records.size()==0){
    		// 接続失敗
    		if(out==null){
    			PageCanvas.goError("e14.checkIfNoServiceError");		    	
    		}
    	}
    }
        
    /**
     * Read out from local buffer, parse, 
     * every 50 msec, do enqueue-dequeue.
     */
    private void handleMessageLoop() {
    	   		       
        // One buffer serves both directions: received bytes are parsed from it, and each outgoing
        // command is copied into it before writing.
        int BUF_SIZE = 1000;
        int count = 0;
        byte[] data = new byte[BUF_SIZE];
        int length = 0;        
        GameCommand cmd=null;
        
        try {          
            out = conn.openOutputStream();
            in  = conn.openInputStream();
                       
            int index =0;//buffer index
            int len=0;
            int bodyLen=0;
            // Holds the previous received sequence number. When a command's sequence is not one
            // higher, the previous value goes to GameLogic.btGap; for example, 4 then 6 sets btGap
            // to 4. Starting at 0 lets a first sequence of 1 pass without a gap.
            int lastSeq=0;
            int seq=0;
            
            PageCanvas.setBTStatus("connected openConnection()");
            PageCanvas.btClientConnected();
            
           long now = 0;
               
            // client is connected, default operational loop
            while (isClosed == false) {
            	
            	now = System.currentTimeMillis();
                // report a timeout when nothing has been received for 10 seconds during a battle
                if ((lastRecvTimestamp + BTServer.TIMEOUT < now)&&(GameLogic.state==GameLogic.STATE_GAME_PLAY)) {
                	GameLogic.instance.onBTError("timeout");
                }            	
                
                // Polling available instead of a blocking read keeps the send side running each
                // pass. The byte count is capped at the buffer size, so larger backlogs are read
                // over several passes.
                len = in.available();
                
                if(len>BUF_SIZE){
                	len = BUF_SIZE;	
                }
                
                if (len > 0) {
                    	count = in.read(data, 0, len);
                        lastRecvTimestamp = now;//相手からメッセージが来た時刻を記録
                        
                        // divide the received bytes into commands
                        index=0;
                        while(index<count){
                        	// dividBytes gives the start of the next command at or after index, or
                        	// a negative value when none is found.
                        	int offset = GameCommand.dividBytes(data, count, index);
                        	
                        	if(offset<0 || offset+1>=count){
                        		index = count;	//stop message dividing                        		
                        	}else if((bodyLen = data[offset+1])<=0 || offset + bodyLen<=index){
                        		index = count;	//stop message dividing
                        	}else{
                        		 // divide inner-message
                        		index = offset + bodyLen;                        		
                        		// A null result skips the sequence tracking, but parsing still
                        		// moves on to the next command.
                        		cmd = service.enqueueRecvCommand(data, count, offset);                        	
                        		if(cmd!=null){
                        			seq = cmd.getSeq();                            			
                        			if(lastSeq!=seq-1){
                        				GameLogic.btGap = lastSeq;
                        				
                        			}
                        			GameLogic.lastRecvSeq = cmd.getSeq();
                        			lastSeq = seq;
                        		}
                        	}

                        }                        
                }
 
                // command-queue (send server)
                cmd = service.dequeueSendCommand();
                // Sends every queued command in this pass. A write failure is printed, and the
                // loop goes on with the next command.
                while(cmd!=null){
                	
                	GameLogic.lastSentSeq = cmd.getSeq();
                	
                	len = cmd.length();
                	System.arraycopy(cmd.getBytes(), 0, data, 0, len);                	
                	 try
                     {                         
                         out.write(data,0,len);
                         out.flush();
                     }
                     catch (IOException e)
                     { 
                    	 e.printStackTrace(); 
                     }
                	
                	cmd = service.dequeueSendCommand();
                }
                
                try
                {
                    // The 50 ms pause sets the polling rate for both receiving and sending.
                    Thread.sleep(50);
                }
                catch(Exception e)
                {                
                	PageCanvas.goError("e15."+e.getMessage());
                }
            }
            
        } catch (IOException e) {
        	// An IOException from opening the streams or reading is reported to GameLogic as
        	// "ioe". The finally block then closes and clears the streams and the connection.
        	e.printStackTrace();
        	//skip message polling
        	GameLogic.instance.onBTError("ioe");
        	return;
        } finally {
        	try {
	            if (in != null) {
	                in.close();
	            }
	            in = null;
	        } catch (Exception e) {
	        }
	        
	        try {
	            if (out != null) {
	                out.close();
	            }
	            out = null;
	        } catch (Exception e) {
	        }
	        
	        try {
	            if (conn != null) {
	                conn.close();
	            }
	            conn = null;
	        } catch (Exception e) {
	        }               	
        }
    }
                
    
    /**
     * Connector.open blocks until connected. The server name and URL are saved before the loop so
     * a later launch can connect directly. The result is true once handleMessageLoop has returned,
     * which happens when the session ends.
     */
    private boolean openConnection(String urlString){
    	
    	boolean ret = false;
    	
    	try{
            conn = (StreamConnection)Connector.open(urlString);
            
            lastServerFriendlyName = lastSelectDeviceName;
                                               
            lastServerUrl = urlString;

            saveData();
                        
            handleMessageLoop();
                        
            ret = true;

        } catch (IllegalArgumentException e) {
        	PageCanvas.setBTStatus("run() IllegalArgumentException");
            // Setting isClosed also ends openServiceConnection's loop, so no further record is tried
            // after a failed connect.
            isClosed = true;
            PageCanvas.goError("e16."+e.getMessage());
            
        } catch (IOException e) {
        	PageCanvas.setBTStatus("run() IOException");
            isClosed = true;
            PageCanvas.goError("e17."+e.getMessage());
            
        } catch (SecurityException e) {
        	PageCanvas.setBTStatus("run() SecurityException");
            isClosed = true;
            PageCanvas.goError("e18."+e.getMessage());
        	
        }finally{
        	try{
        	if (conn != null) {
                conn.close();
            }
        	}catch(Exception e){
        		
        	}
        }
    	
    	return ret;
    }
    
    /**
     * Connect device service. The connect thread and the servicesDiscovered one both come here:
     * one at a time, and none after the client was closed, so one session is opened.
     * @throws IOException 
     */
    private synchronized void openServiceConnection() throws IOException {
    	
        // Records are tried in discovery order, stopping at the first whose session ran.
        for(int i = 0; i < records.size() && !isClosed; i++)
        {
            ServiceRecord sr = (ServiceRecord)records.elementAt(i);            
            StreamConnection conn = null;
            String url  = null;
            
                // The arguments ask for a URL without authentication or encryption and with no
                // master role required.
                url = sr.getConnectionURL(0, false);
                
                
                PageCanvas.setBTStatus("bt url():"+url);
                
                boolean ret = openConnection(url);
                if(ret){
                	break;
                }
        }
    }    
    
}
