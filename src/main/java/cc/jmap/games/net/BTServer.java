/*
 * Runs a Bluetooth serial-port server on its own thread, which the constructor starts. The thread
 * opens an SPP notifier, then waits for one client at a time and serves it in a polling loop.
 * Incoming bytes are split into commands with GameCommand.dividBytes and pushed onto the
 * MatchService receive queue, and queued outgoing commands are written back to the client. While
 * the server waits, a two-minute timer task calls expireCheck. destroy sets isClosed and closes
 * the streams, connection and notifier, which ends both the wait and the loop.
 */
package cc.jmap.games.net;

import cc.jmap.games.GameLogic;
import cc.jmap.games.PageCanvas;
import cc.jmap.games.ParatrooperMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BTServer implements java.lang.Runnable {
	/**
	 * Clients must search for this service UUID; the false argument marks it as a full 128-bit
	 * UUID rather than a short one.
	 */
	private final static UUID SERVER_UUID = new UUID("F0E0D0C0B0A000908070605040302222", false);
	
	private LocalDevice localDevice;
	private StreamConnectionNotifier notifier;
	private ServiceRecord record;

	private ParatrooperMidlet parent;
	
	/**
	 * Set by destroy, by expireCheck and by run's error handlers; both loops test it, so setting
	 * it ends the session at their next check.
	 */
	private boolean isClosed;
	private StreamConnection conn;

	private InputStream in = null;
	private OutputStream out = null;
	private Thread btServerThread;
	private MatchService service = null;
	
	private MyTimerTask task = null;
	private Timer timer = null;
	/**
	 * Static so resetTimer can refresh it without an instance; the message loop compares it with
	 * the current time to spot a silent peer.
	 */
	private static long lastRecvTimestamp = 0;
	private final int STATE_ERROR = -1;
	private final int STATE_UNINIT = 0;
	private final int STATE_OPENED = 1;
	private final int STATE_CONNECTED = 2;
	private final int STATE_CLOSED = 3;
	/**
	 * Goes from UNINIT to OPENED while waiting in accept, then to CONNECTED; expireCheck acts only
	 * in OPENED, so a timer firing after a client connected does nothing.
	 */
	private int state = STATE_UNINIT;
	/**
	 * Milliseconds of receive silence allowed during play before onBTError("timeout").
	 */
	public static final int TIMEOUT = 10000;
	
	BTServer(ParatrooperMidlet parent, MatchService service) {
		this.parent = parent;
		this.service = service;
		state = STATE_UNINIT;
		btServerThread = new Thread(this);
		btServerThread.start();
	}
	
	/**
	 * Refreshing the stamp before play starts keeps an old value from tripping the timeout at
	 * once.
	 */
	public static void resetTimer() {
		lastRecvTimestamp = System.currentTimeMillis();
	}
	
	public void run() {
		boolean isBTReady = false;
		
		try {
	        localDevice = LocalDevice.getLocalDevice();
	    	// A failure to become discoverable is swallowed, and the service is still opened.
	    	try {
	        	localDevice.setDiscoverable(DiscoveryAgent.GIAC);
	        } catch (Exception e) {
	        	
	        }
	        
	        StringBuffer url = new StringBuffer("btspp://localhost:");
	        url.append(SERVER_UUID.toString())
	        	.append(";name=BTGame")
	        	.append(";authorize=false");	        	
	    	System.out.println("bt server url: " + url);
			notifier = (StreamConnectionNotifier) Connector.open(url.toString());

	        record = localDevice.getRecord( notifier );
	        isBTReady = true;
        	
	        if (!isBTReady) {
	        	return;
	        }
	        
	        // Each pass serves one client; if handleMessageLoop returns while isClosed is still
	        // false, the server goes back to accepting.
	        while (!isClosed) {
				conn = null;
		        try {
		        	// A new Timer is made for every wait because a cancelled Timer cannot be
		        	// scheduled again.
		        	task = new MyTimerTask(this);
		            timer = new Timer();
		            timer.schedule(task, 120000 /* expires in 2 minutes */);
	            } catch (Exception e) {
					PageCanvas.setBTStatus("e8:"+e.toString());
				}
				state = STATE_OPENED;
                // Blocks until a client connects; if destroy closes the notifier, this throws
                // IOException, which the handler below does not report because isClosed is already
                // set.
                conn = notifier.acceptAndOpen();
                state = STATE_CONNECTED;
                // Cancelled so the expiry check cannot fire during a game.
                if (timer != null) timer.cancel();

                PageCanvas.serverReadyToStart();
				
				PageCanvas.setBTStatus("serverReadyToPlay()");
				
				handleMessageLoop(conn);
	        }
		} catch (IllegalArgumentException iae) {
			PageCanvas.setBTStatus("run() IllegalArgumentException");
			isClosed = true;
			PageCanvas.goError("e1."+iae.getMessage());
		} catch (IOException ioe) {
			PageCanvas.setBTStatus("run() IOException");
			// a notifier closed by destroy, once this phone has left the host pages, is no error
			if (!isClosed) {
				PageCanvas.goError("e2."+ioe.getMessage());
			}
			isClosed = true;
		} catch (SecurityException secEx) {
			PageCanvas.setBTStatus("run() SecurityException");
			isClosed = true;
			PageCanvas.goError("e3."+secEx.getMessage());
		} catch (Exception ioe) {
			PageCanvas.setBTStatus("run() Exception");
			isClosed = true;
			PageCanvas.goError("e4."+ioe.getMessage());
		}
	}

	/**
	 * Runs on the timer thread two minutes after a wait began, and gives up only if no client has
	 * connected and no game is in play.
	 */
	void expireCheck() {
		if (state == STATE_OPENED) {
			try {
				if (timer != null) {
					timer.cancel();
				}
				// no client connected and game not running: give up
				if (GameLogic.state != GameLogic.STATE_GAME_PLAY) {
					PageCanvas.goError("e5.no services");
					isClosed = true;
					state = STATE_ERROR;
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Polls every 50 ms: it reads only what is available, so it never blocks, parses whole
	 * commands, then drains the send queue. It returns once isClosed is set or a stream throws.
	 */
	private void handleMessageLoop(StreamConnection conn) {
	    int BUF_SIZE = 1000;
		byte[] data = new byte[BUF_SIZE];
		GameCommand cmd = null;
		int dataLen = 0;
		int avail = 0;
		int startOffset = 0;
		int lastSeq = 0;
		long now = 0;
		int offset = 0;
		byte b = 0;
		
		try {
		out = conn.openOutputStream();
		in = conn.openInputStream();

		while (true) {
			if (isClosed)
				break;
			
			now = System.currentTimeMillis();
			// A silent peer is reported only during play (the next if is nested); otherwise the
			// loop keeps polling.
			if (lastRecvTimestamp + TIMEOUT < now) 
			if (GameLogic.state == GameLogic.STATE_GAME_PLAY) {
				GameLogic.instance.onBTError("timeout");
			}
			
			// Each read is capped at the 1000-byte buffer; anything beyond stays in the stream for
			// the next pass.
			avail = in.available();
			if (avail > BUF_SIZE) {
				avail = BUF_SIZE;
			}
			if (avail > 0) {
				dataLen = in.read(data, 0, avail);	
				lastRecvTimestamp = now;
				startOffset = 0;
				try {
					// Walks the chunk command by command, using the length byte at offset+1 to
					// move on: two 34-byte step commands give offsets 0 and 34, then startOffset
					// 68 equals dataLen and the walk stops. If no whole command is found, the rest
					// of the chunk is dropped and not kept for the next read.
					while (startOffset < dataLen) {
						offset = GameCommand.dividBytes(data, dataLen, startOffset);
						if (offset >= 0) {
							b = data[offset+1];
							startOffset = offset + b;
							// Returns null when the receive queue is full; that command is lost
							// and the sequence bookkeeping is skipped.
							cmd = service.enqueueRecvCommand(data, dataLen, offset);
							if (cmd != null) {
								// Records where sequence numbers stop being consecutive: with
								// lastSeq 5 and an incoming 7, btGap becomes 5.
								if (lastSeq != (cmd.getSeq() -1))
									GameLogic.btGap = lastSeq;
								GameLogic.lastRecvSeq = cmd.getSeq();
								lastSeq = cmd.getSeq();
							}
						} else
							startOffset = dataLen;
					}
				} catch( Exception e) { 
					PageCanvas.setBTStatus("bt e1:"+e.getMessage());
				}
			}
		        
			// send from queue
			cmd = service.dequeueSendCommand();
			while (cmd != null) {
				GameLogic.lastSentSeq = cmd.getSeq();
				dataLen = cmd.length();	
				System.arraycopy(cmd.getBytes(), 0, data, 0, dataLen);
				try {
					// A failed write is only printed; that command is not retried.
					out.write(data, 0, dataLen);
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				cmd = service.dequeueSendCommand();
			}			
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				PageCanvas.setBTStatus("bt e2:"+e.getMessage());
			}
		}
	} catch(IOException e ) {
		e.printStackTrace();
		GameLogic.instance.onBTError("ioe");
	} finally {
        // Closing here covers every exit path; destroy may close the same objects again, and those
        // exceptions are ignored.
        try { if (in != null) in.close(); } catch (IOException e) {}
        try { if (out != null) out.close(); } catch (IOException e) {}
        try { if (conn != null) conn.close(); } catch (IOException e) {}
	}
	
}
	
	/**
	 * Can be called from another thread; isClosed is set before anything is closed, so the
	 * exceptions this causes in run are not reported as errors.
	 */
	void destroy() {
		isClosed = true;
        try { if (in != null) in.close(); } catch (IOException e) {}
        try { if (out != null) out.close(); } catch (IOException e) {}
        try { if (conn != null) conn.close(); } catch (IOException e) {}
        try { if (notifier != null) notifier.close(); } catch (IOException e) {}
		if (timer != null)
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		
		// Back to UNINIT, so a timer task still pending finds no OPENED state and does nothing.
		state = STATE_UNINIT;
	}

	private static class MyTimerTask extends TimerTask {
		final BTServer btServer;
		private MyTimerTask(BTServer server) {
			btServer = server;
		}
		
		public void run() {
			btServer.expireCheck();
		}
	}
}
