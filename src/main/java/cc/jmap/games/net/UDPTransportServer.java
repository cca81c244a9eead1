/*
 * A UDP transport built on two threads. SendThread drains the MatchService send queue into
 * datagrams sent to a fixed host and port, and RecvThread receives on a local port and enqueues
 * datagrams that begin with a whole command. The constructor picks ports by role (master receives
 * on 8201 and sends to 8100, the other side the reverse) and stores them in static fields that the
 * thread constructors read, so the ports must be chosen before the threads are made. start
 * launches both threads, and destroy stops them.
 */
package cc.jmap.games.net;

import cc.jmap.games.GameLogic;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public class UDPTransportServer {

	static class SendThread extends Thread {
		int sendPort;
		final String hostName;
		private DatagramConnection dc;
		private MatchService service;
		/**
		 * volatile so that destroy, running on another thread, is seen by the loop.
		 */
		private volatile boolean running;	
		String sendHost;
		final UDPTransportServer udpServer;
		
		public SendThread(UDPTransportServer server, MatchService service) {
			udpServer = server;
			sendPort = UDPTransportServer.sendport;
			hostName = UDPTransportServer.sendhost;
			dc = null;
			this.service = null;
			running = true;
			
			sendHost = "datagram://" + hostName + ":" + sendPort;

			this.service = service;
		}
		
		public void run() {
			GameCommand cmd = null;
			int dataLen = 0;
			
			try {
				// If this fails the thread ends, and nothing is ever sent.
				dc = (DatagramConnection) Connector.open(sendHost);
			} catch (Exception e) {
				System.out.println("Failed to send message: " + e);
				return;
			}
	
			byte[] data = new byte[200];
			
			while (running) {
				cmd = service.dequeueSendCommand();
				while (cmd != null) {
					GameLogic.lastSentSeq = cmd.getSeq();
					dataLen = cmd.length();
					
					System.arraycopy(cmd.getBytes(), 0, data, 0, dataLen);
					try {
				        // Sends only the first length() bytes of the serialized buffer.
				        Datagram dobject = dc.newDatagram(cmd.getBytes(), dataLen, sendHost);
						dc.send(dobject);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					cmd = service.dequeueSendCommand();
				}			
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					
				}
			}
			try {
				dc.close();
			} catch (IOException e) {
			}
		}
	}
	
	static class RecvThread extends Thread {
		DatagramConnection dconn;
		Datagram dg;		
		private volatile boolean running;
		private int count;
	    private MatchService service;
	    int receiveport;
	    final UDPTransportServer udpServer;
	    
		public RecvThread(UDPTransportServer server, MatchService service) {
			udpServer = server;
			dconn = null;
			running = true;
			count = 0;
			this.service = null;
			receiveport = UDPTransportServer.receiveport;
			this.service = service;
		}
		
		public void run() {
			GameCommand cmd = null;
			String recvAddr = "datagram://:" + String.valueOf(receiveport);	
			
		    try {
		    	System.out.println("RecvThread run #1:  "+recvAddr);
		        // Opened read-only; the third argument asks for timeout exceptions.
		        dconn = (DatagramConnection)Connector.open(recvAddr,Connector.READ,true);
		    	System.out.println("RecvThread run #2");		        
		    } catch(Exception e) {
		        System.out.println("Failed to initialize Connector");
		        return;
		    }
		    
		    try {
		    	while (running) { 
		    		try {
		    	        // A fresh datagram at maximum size each time, so a full packet always
		    	        // fits.
		    	        dg = dconn.newDatagram(dconn.getMaximumLength());
		    	        dconn.receive(dg);
		    	        
		    	        byte[] data = dg.getData();
		    	        int dataLen = dg.getLength();
		    	        
		    	        // One command per datagram: it is kept only if a valid command starts at
		    	        // offset 0, and anything after it is ignored.
		    	        if (GameCommand.dividBytes(data, dataLen, 0) == 0) {
		    	        	cmd = service.enqueueRecvCommand(data, dataLen, 0);
		    	        	if (cmd != null) {
		    	        		GameLogic.lastRecvSeq = cmd.getSeq();
		    	        	}
		    	        }

						count++;
		    		} catch (IOException ioe) {
		    			System.out.println("IOException");		    			
		    		}

	    	    }
		    } catch (Exception e) {
		    	System.err.println("Failed to receive message:"+e);
		    	e.printStackTrace();
		    }finally {
		    	if(dconn != null){
		            try{
		                dconn.close();
		            }
		            catch(Exception e){
		            	System.err.println("Failed to close Connector: " + e);
		            }
		        }
		    }

		}
	}
	
    private MatchService service = null;

    private SendThread sendThread = null;

    private RecvThread recvThread = null;

	/**
	 * Static so the thread constructors can read them; the constructor overwrites them for its
	 * role.
	 */
	public static int receiveport = 8200;

	public static int sendport = 8101;

	public static String sendhost = "10.10.65.107";
    
    public UDPTransportServer(MatchService service, boolean isMaster) {
    	this.service = service;
    	
    	if (isMaster) {
    		System.out.println("master..");
    		sendhost = "10.10.65.107";
    		receiveport = 8201;
    		sendport = 8100;
    		
    	} else {
    		System.out.println("slave.");
    		sendhost = "10.10.65.107";
    		receiveport = 8200;
    		sendport = 8101;
    		
    	}
    	
    	sendThread = new SendThread(this, service);
    	recvThread = new RecvThread(this, service);
    }
    
    public void start() {
    	sendThread.start();
    	recvThread.start();
    }
    
    /**
     * The sender sees the cleared flag within 50 ms and closes its own connection; the receiver
     * may be blocked in receive, so its connection is closed here to wake it.
     */
    public void destroy() {
    	sendThread.running = false;
    	recvThread.running = false;
    	try {
    		if (recvThread.dconn != null) recvThread.dconn.close();
    	} catch (IOException e) {
    	}
    }
}
