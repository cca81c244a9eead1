package cc.jmap.games.net;

import cc.jmap.games.ParatrooperMidlet;

/**
 * Creates the Bluetooth server or client, and holds two ring queues of reused GameCommand slots
 * that game code and a transport thread share. Producer and consumer indexes only grow; the slot
 * is the index mod CMD_LEN, and the gap between the two indexes tells whether a queue is empty or
 * full. Queue methods are synchronized because both threads call them. Commands are copied into
 * slots, and the slots handed out are reused later.
 */
public class MatchService implements MatchInterface {
	private final int CMD_QUEUE_LEN = 50;
	
	private boolean masterFlag = false;
	
	private final boolean udpFlag = false;
	private UDPTransportServer udpServer;
	private BTServer btServer;
	private BTClient btClient;
	
	/**
	 * The ring size: only the first 10 array slots are created, and every index is taken mod 10.
	 */
	private static final int CMD_LEN = 10;
	// sending cmds
	private int sendProducerIdx = 0;
	private int sendConsumerIdx = 0;
	private GameCommand[] sendCmds = new GameCommand[CMD_QUEUE_LEN];

	//receving cmds
	private int recvProducerIdx = 0;
	private int recvConsumerIdx = 0;
	private GameCommand[] recvCmds = new GameCommand[CMD_QUEUE_LEN];
	
	public MatchService() {
		for (int i = 0; i < CMD_LEN; i++) {
			sendCmds[i] = GameCommand.newInstance();
		}

		for (int i = 0; i < CMD_LEN; i++) {
			recvCmds[i] = GameCommand.newInstance();
		}
	}
	
	/**
	 * Drops everything queued by moving the indexes; the slots are left as they are.
	 */
	public synchronized void reset() {
		sendProducerIdx = 0;
		sendConsumerIdx = 0;
		recvProducerIdx = 0;
		recvConsumerIdx = 0;		
	}
	
	public void openAsServer() {
		masterFlag = true;
		System.out.println("openAsServer()");
		// udpFlag is a constant false, so the Bluetooth path is always taken.
		if (udpFlag) {
			
		} else {
			btServer = new BTServer(ParatrooperMidlet.instance, this);
		}
	}
	
	public void searchServers(String serverUrl) {
		masterFlag = false;
		if (udpFlag) {
			
		} else {
			btClient = new BTClient(ParatrooperMidlet.instance, this);
			btClient.requestSearch(serverUrl);
		}		
	}
	
	public void stopAndReset() {
			if (btServer != null) {
				btServer.destroy();
			}
			
			if (btClient != null) {
				btClient.destroy();
			}		
	}
	
	public void cancelService() {
	}

	public void gameStart() {
		
	}
	
	public synchronized GameCommand dequeueSendCommand() {
		GameCommand cmd = null;
		
		// The queue is empty when the indexes are equal.
		if (sendProducerIdx > sendConsumerIdx) {
			cmd = sendCmds[sendConsumerIdx % CMD_LEN];
			sendConsumerIdx++;
		}
		
		return cmd;
	}
	
	public synchronized void sendGameCommand(GameCommand cmdIn) {
		// a full queue drops the new command rather than overwrite one not yet sent
		if (sendProducerIdx - sendConsumerIdx >= CMD_LEN) {
			return;
		}
		// For example, producer index 12 writes slot 2.
		GameCommand cmd = sendCmds[sendProducerIdx % CMD_LEN];
		cmd.setValue(cmdIn);
		sendProducerIdx++;
	}

	public synchronized GameCommand enqueueRecvCommand(byte[] bytes, int len, int offset) {
		GameCommand cmd; 
		// Full at 10 unread commands, as on the send side; the bytes are dropped and null is
		// returned.
		if (recvProducerIdx - recvConsumerIdx >= CMD_LEN) {
			return null;
		}
		cmd = recvCmds[recvProducerIdx % CMD_LEN];
		cmd.setFromBytes(bytes, len, offset);
		
		recvProducerIdx++;

		return cmd;
	}	
	
	public synchronized GameCommand recvGameCommand() {
		GameCommand cmd = null;
		
		if (recvProducerIdx > recvConsumerIdx) {
			// The returned slot is reused by a later enqueue, so its contents can change after
			// this call.
			cmd = recvCmds[recvConsumerIdx % CMD_LEN];
			recvConsumerIdx++;
		}
		
		return cmd;		
	}


}
