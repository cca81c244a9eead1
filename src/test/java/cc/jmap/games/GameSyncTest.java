/*
 * Tests GameSync with no radio: a command from the peer is put as bytes straight into the match
 * service's receive queue, and what the game queues to send is drained and checked. Tests run in
 * name order on one MIDlet: a1 is a guest driven by host commands, a2 checks that ending it
 * restored single play, and a3 is a host whose own actions are sent.
 */
package cc.jmap.games;

import java.util.ArrayList;
import java.util.List;

import cc.jmap.games.net.GameCommand;
import cc.jmap.games.net.MatchService;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static cc.jmap.games.Peer.actor;
import static cc.jmap.games.Peer.flying;
import static cc.jmap.games.Peer.status;
import static cc.jmap.games.Phone.*;
import static org.junit.Assert.*;

/**
 * GameSync between the game and the match service: what the peer's commands do to this phone's
 * game, and what this phone's game queues for the peer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSyncTest {
	private static ParatrooperMidlet midlet;
	private static MatchService service;

	@BeforeClass
	public static void launch() throws Exception {
		midlet = start();
		tapPage(60, 580);
		// The same service whose receive queue recvGameState drains each frame.
		service = GameLogic.instance.sync.service;
	}

	@Test
	public void a1_theHostsCommandsDriveAGuestsGame() throws Exception {
		tapPage(180, 320);
		tapPage(180, 420);
		// These taps start a guest search, which clears masterFlag; commands are then fed in by
		// hand.
		assertFalse(GameSync.masterFlag);
		receive(status(GameCommand.SYS_GAME_START));
		waitShown(ParatrooperMidlet.engine.getDrawingArea());
		waitUntil("play", 3000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		Actor hostsPlayer = GameLogic.player;
		// On a guest the host's player is GameLogic.player, since received steps drive the idle
		// actor.
		Actor guestsPlayer = GameLogic.opponent;

		receive(flying(GameCommand.CMD_OBJECT_RENEW, 0, 100));
		receive(flying(GameCommand.CMD_OBJECT_RENEW, 6, 200));
		receive(flying(GameCommand.CMD_OBJECT_RENEW, 14, 300));
		waitUntil("the host's feather, UFO and crate fly here", 2000, () -> Flying.flyings[0].isEnabled()
				&& Flying.flyings[6].posX == 200 && Flying.flyings[14].isEnabled());
		receive(flying(GameCommand.CMD_OBJECT_STEP, 0, 150));
		waitUntil("the feather moves", 2000, () -> Flying.flyings[0].posX == 150);

		receive(actor(GameCommand.CMD_ACTOR_STEP, 1234, Actor.HIT_NONE, 20, 0));
		// A pos10X of 1234 shows as x 123, the tenth rounded down.
		waitUntil("the host's player steps", 2000, () -> hostsPlayer.getPosX() == 123);
		receive(actor(GameCommand.CMD_ACTOR_HITUFO, 1500, Actor.HIT_UFO, 6, 1100));
		waitUntil("the host's player is hit by the UFO", 2000, () -> hostsPlayer.getHitState() == Actor.HIT_UFO);
		// The UFO hit also takes UFO 6 out of the air, as the feather and crate hits below do for
		// theirs.
		assertFalse(Flying.flyings[6].isEnabled());
		receive(actor(GameCommand.CMD_ACTOR_HITFEATHER, 1600, Actor.HIT_FEATHER, 0, -1100));
		waitUntil("the host's player catches the feather", 2000, () -> hostsPlayer.getHitState() == Actor.HIT_FEATHER);
		assertFalse(Flying.flyings[0].isEnabled());
		receive(actor(GameCommand.CMD_ACTOR_HITCRATE, 1700, Actor.HIT_NONE, 14, 0));
		waitUntil("the host's player takes the crate", 2000, () -> !Flying.flyings[14].isEnabled());
		assertEquals(170, (int) hostsPlayer.getPosX());
		assertEquals(Actor.HIT_NONE, guestsPlayer.getHitState());
		// The flash goes to the active actor, this phone's player, not to the host's.
		receive(actor(GameCommand.CMD_ACTOR_USE_FLASH, 1700, Actor.HIT_NONE, 200, 0));
		waitUntil("the host's flash hits this phone's player", 2000, () -> guestsPlayer.getHitState() == Actor.HIT_UFO);

		receive(status(GameCommand.SYS_GAME_PAUSE));
		waitUntil("the passive pause", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PASSIVE_PAUSED);
		receive(status(GameCommand.SYS_GAME_RESUME));
		waitUntil("the resume", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		receive(status(GameCommand.SYS_GAME_END));
		waitUntil("the game-over screen", 5000, () -> GameLogic.state == GameLogic.STATE_GAME_END);
		// An end from the host means the host fell, so only the guest's player wins.
		assertTrue("the host fell, the guest wins", guestsPlayer.winnerFlag && !hostsPlayer.winnerFlag);
		receive(status(GameCommand.SYS_GAME_REPLAY));
		waitUntil("the replay", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		receive(status(GameCommand.SYS_GAME_PAUSE));
		receive(status(GameCommand.SYS_GAME_ABORT));
		waitMenu();
	}

	@Test
	public void a2_aSinglePlayerGameAfterAGuestSessionDrivesThePlayer() throws Exception {
		assertTrue(GameSync.masterFlag);
		// stopAndReset emptied the queues, so no guest command is left to go out.
		assertNull("nothing is left to send", service.dequeueSendCommand());
		tapPage(180, 230);
		waitUntil("play", 3000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		tilt(-30, 0, 0);
		waitUntil("the player drifts right", 5000, () -> GameLogic.player.getPosX() > 200);
		tilt(0, 0, 0);
		tapGame(50, 50);
		tapGame(180, 400);
		waitMenu();
	}

	@Test
	public void a3_theHostsOwnPauseResumeEndingRestartAndAbortAreSent() throws Exception {
		tapPage(180, 320);
		tapPage(180, 280);
		assertTrue(GameSync.masterFlag);
		// Starts play as if a guest had joined.
		midlet.goMasterStartPlay();
		waitUntil("play", 3000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		// Drains what starting queued, so the checks below see only what each tap adds.
		sent();
		tapGame(50, 50);
		assertEquals(GameCommand.SYS_GAME_PAUSE, lastStatus(sent()));
		tapGame(180, 280);
		assertEquals(GameCommand.SYS_GAME_RESUME, lastStatus(sent()));

		tilt(30, 0, 0);
		long end = System.currentTimeMillis() + 120000;
		List<GameCommand> sent = new ArrayList<GameCommand>();
		// Drains the queue every 20 ms while the player falls, keeping every command sent, for up
		// to 120 s.
		while (GameLogic.state != GameLogic.STATE_GAME_END && System.currentTimeMillis() < end) {
			sent.addAll(sent());
			Thread.sleep(20);
		}
		tilt(0, 0, 0);
		assertEquals(GameCommand.SYS_GAME_END, lastStatus(sent));
		assertFalse("the host fell and lost", GameLogic.player.winnerFlag);
		tapGame(60, 600);
		assertEquals(GameCommand.SYS_GAME_REPLAY, lastStatus(sent()));
		tapGame(50, 50);
		sent();
		// Aborts from the pause, and the abort must be queued for the peer.
		GameLogic.abortGame();
		assertEquals(GameCommand.SYS_GAME_ABORT, lastStatus(sent()));
		tapGame(180, 400);
		waitMenu();
		// After going back no command is left queued and masterFlag is set again.
		assertNull("nothing is left to send", service.dequeueSendCommand());
		assertTrue(GameSync.masterFlag);
	}

	/** A command as the peer sends it: its bytes arrive at the match service. */
	private static void receive(GameCommand cmd) {
		byte[] bytes = cmd.getBytes();
		// The bytes are read from offset 0, up to the command's length.
		service.enqueueRecvCommand(bytes, cmd.length(), 0);
	}

	private static List<GameCommand> sent() {
		List<GameCommand> sent = new ArrayList<GameCommand>();
		// Each dequeued command is copied into a new GameCommand; the list holds the copies, not
		// the queue's instances.
		for (GameCommand cmd = service.dequeueSendCommand(); cmd != null; cmd = service.dequeueSendCommand()) {
			GameCommand copy = GameCommand.newInstance();
			copy.setValue(cmd);
			sent.add(copy);
		}
		return sent;
	}

	private static int lastStatus(List<GameCommand> sent) {
		// Stays -1 when no system event was sent; otherwise it ends as the value of the last one.
		int status = -1;
		for (GameCommand cmd : sent) {
			if (cmd.getCid() == GameCommand.CMD_SYS_EVENT) {
				status = cmd.getValues()[0];
			}
		}
		return status;
	}
}
