/*
 * Joins the game to its Bluetooth match service. Commands the game sends go into
 * MatchService's send queue, which the BTServer or BTClient message loop writes out; commands
 * that loop receives are applied to the game by recvGameState, which the engine calls every
 * frame. masterFlag tells which side drives the shared world: the host, or a single-player game.
 */
package cc.jmap.games;

import cc.jmap.games.net.GameCommand;
import cc.jmap.games.net.MatchService;

public class GameSync {

	/**
	 * True unless a guest session runs; GameLogic.startSlave clears it, stopAndReset sets it
	 * back.
	 */
	public static boolean masterFlag = true;

	MatchService service = new MatchService();

	/**
	 * Whether a host or guest session was started since the last stopAndReset.
	 */
	private boolean session = false;

	/**
	 * Hosts a match. The queues start empty, so nothing queued before is sent to the guest.
	 */
	public void startMaster() {
		session = true;
		service.reset();
		service.openAsServer();
	}

	/**
	 * Joins a match: an empty URL searches for hosts, any other connects to it.
	 */
	public void startSlave(String serverUrl) {
		session = true;
		service.reset();
		service.searchServers(serverUrl);
	}

	public void sendGameCommand(GameCommand cmd) {
		service.sendGameCommand(cmd);
	}

	/**
	 * Applies every command received from the peer, in order. Actor commands 3 to 6 tell of the
	 * peer's own player, the idle actor here; 7 is the peer's flash, which hits this phone's
	 * player.
	 */
	public void recvGameState() {
		GameLogic logic = GameLogic.instance;
		GameCommand cmd;
		while ((cmd = service.recvGameCommand()) != null) {
			int[] v = cmd.getValues();
			switch (cmd.getCid()) {
			case GameCommand.CMD_SYS_EVENT:
				if (v[0] == GameCommand.SYS_GAME_START) {
					PageCanvas.clientStartToPlay();
				} else if (v[0] == GameCommand.SYS_GAME_REPLAY) {
					logic.syncReplayGame();
				} else if (v[0] == GameCommand.SYS_GAME_PAUSE) {
					logic.syncPauseGame();
				} else if (v[0] == GameCommand.SYS_GAME_RESUME) {
					logic.syncResumeGame();
				} else if (v[0] == GameCommand.SYS_GAME_END) {
					logic.syncEndingGame();
				} else if (v[0] == GameCommand.SYS_GAME_ABORT) {
					logic.syncAbortGame();
				}
				break;
			case GameCommand.CMD_ACTOR_STEP:
				logic.getIdleActor().syncStep(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
				break;
			case GameCommand.CMD_ACTOR_HITUFO:
				logic.getIdleActor().syncUfoHit(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
				break;
			case GameCommand.CMD_ACTOR_HITFEATHER:
				logic.getIdleActor().syncFeatherHit(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
				break;
			case GameCommand.CMD_ACTOR_HITCRATE:
				logic.getIdleActor().syncCrateHit(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
				break;
			case GameCommand.CMD_ACTOR_USE_FLASH:
				logic.getActiveActor().syncUseCrateFlash();
				break;
			case GameCommand.CMD_OBJECT_RENEW:
				Flying.syncReset(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
				break;
			case GameCommand.CMD_OBJECT_STEP:
				Flying.syncStep(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
				break;
			}
		}
	}

	/**
	 * Ends any Bluetooth session, empties both queues and goes back to single play. A session's
	 * message loop writes the send queue every 50 ms: it first gets the time to send what is
	 * queued, such as the abort that tells the peer this phone has left.
	 */
	public void stopAndReset() {
		if (session) {
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
		}
		session = false;
		service.stopAndReset();
		service.reset();
		masterFlag = true;
	}
}
