package cc.jmap.games;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import cc.jmap.games.net.GameCommand;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;


/**
 * The other phone of a match: a second device on BlueCove's emulated stack in the test's JVM
 * that speaks the game's GameCommand bytes over a real connection, as host or as guest.
 */
class Peer {
	private static final String UUID_TEXT = "F0E0D0C0B0A000908070605040302222";

	/** Every command the game sent to this phone, in order. */
	final List<GameCommand> received = new CopyOnWriteArrayList<GameCommand>();
	volatile boolean closed = false;
	volatile String address;
	private volatile StreamConnectionNotifier notifier;
	private volatile StreamConnection conn;
	private volatile OutputStream out;
	private volatile int steering = -1;
	private Thread steerer;

	/**
	 * Runs the in-process emulator that the game's phone and the peers share. Every thread of
	 * the game's phone uses one device, the default; each peer has a device of its own.
	 */
	static void startBluetooth() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	/** Runs a phone on a device of its own, which is gone when the phone ends. */
	private static void onNewDevice(Runnable phone) throws Exception {
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				phone.run();
			} finally {
				BlueCoveImpl.shutdownThreadBluetoothStack();
			}
		});
	}

	/** A phone that is only there to be found by an inquiry. */
	static Peer bystander() throws Exception {
		Peer peer = new Peer();
		onNewDevice(() -> {
			try {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				peer.address = LocalDevice.getLocalDevice().getBluetoothAddress();
				while (!peer.closed) {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return peer;
	}

	/** Joins the game hosted by the phone under test: finds its service and connects. */
	static Peer join() throws Exception {
		Peer peer = new Peer();
		onNewDevice(() -> {
			try {
				String url = null;
				while (url == null) {
					url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(UUID_TEXT, false),
							ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				}
				peer.serve((StreamConnection) MicroeditionConnector.open(url));
			} catch (IOException e) {
				peer.closed = true;
			}
		});
		return peer;
	}

	/** Hosts a game for the phone under test and serves each guest that connects, one after another. */
	static Peer host() throws Exception {
		Peer peer = new Peer();
		onNewDevice(() -> {
			try {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				peer.address = LocalDevice.getLocalDevice().getBluetoothAddress();
				peer.notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + UUID_TEXT + ";name=BTGame");
				while (!peer.closed) {
					peer.serve(peer.notifier.acceptAndOpen());
				}
			} catch (IOException e) {
				peer.closed = true;
			}
		});
		return peer;
	}

	/** Reads the game's commands until the connection ends. */
	private void serve(StreamConnection connection) throws IOException {
		conn = connection;
		out = connection.openOutputStream();
		DataInputStream in = connection.openDataInputStream();
		byte[] bytes = new byte[100];
		try {
			while (true) {
				bytes[0] = in.readByte();
				bytes[1] = in.readByte();
				in.readFully(bytes, 2, bytes[1] - 2);
				GameCommand cmd = GameCommand.newInstance();
				cmd.setFromBytes(bytes, bytes[1], 0);
				received.add(cmd);
			}
		} catch (IOException e) {
			out = null;
		}
	}

	boolean connected() {
		return out != null;
	}

	synchronized void send(GameCommand cmd) throws IOException {
		out.write(cmd.getBytes(), 0, cmd.length());
		out.flush();
	}

	void sendStatus(int status) throws IOException {
		send(status(status));
	}

	/**
	 * Sends this phone's player's step every 250 ms, as a playing phone does, at x pos10X / 10,
	 * until silenced or hung up.
	 */
	void keepSteering(int pos10X) throws Exception {
		steering = pos10X;
		if (steerer == null) {
			steerer = new Thread(() -> {
				try {
					while (!closed) {
						if (steering >= 0 && connected()) {
							send(actor(GameCommand.CMD_ACTOR_STEP, steering, Actor.HIT_NONE, 20, 0));
						}
						Thread.sleep(250);
					}
				} catch (Exception e) {
				}
			});
			steerer.start();
		}
	}

	void silence() {
		steering = -1;
	}

	static GameCommand status(int status) {
		GameCommand cmd = GameCommand.newInstance();
		cmd.setSystemState(GameCommand.CMD_SYS_EVENT, status);
		return cmd;
	}

	static GameCommand actor(int type, int pos10X, int hitState, int flyingID, int targetLift) {
		GameCommand cmd = GameCommand.newInstance();
		int height = GameLogic.height + 2000;
		cmd.setActorState(type, GameLogic.height, pos10X, height, Actor.STATE_C, hitState, flyingID, height + targetLift);
		return cmd;
	}

	static GameCommand flying(int type, int id, int posX) {
		GameCommand cmd = GameCommand.newInstance();
		cmd.setFlyingReset(type, id, posX, GameLogic.height + 3000, Flying.MOTION_TYPE_UP_DIRECT, 0, 0, 0, 0, 0, 0);
		return cmd;
	}


	/** The last command of this type the game sent, or null. */
	GameCommand last(int cid) {
		GameCommand found = null;
		for (GameCommand cmd : received) {
			if (cmd.getCid() == cid) {
				found = cmd;
			}
		}
		return found;
	}

	/** Whether the game sent a command of this type whose first value is this one. */
	boolean got(int cid, int value) {
		for (GameCommand cmd : received) {
			if (cmd.getCid() == cid && cmd.getValues()[0] == value) {
				return true;
			}
		}
		return false;
	}

	boolean gotStatus(int status) {
		return got(GameCommand.CMD_SYS_EVENT, status);
	}

	void hangUp() throws IOException {
		closed = true;
		if (conn != null) {
			conn.close();
		}
		if (notifier != null) {
			notifier.close();
		}
	}
}
