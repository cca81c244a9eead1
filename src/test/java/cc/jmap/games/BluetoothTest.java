/*
 * Plays two-player matches between the game's phone and a Peer, a second device on BlueCove's
 * emulated stack in this JVM that talks over a real connection. Tests run in name order and carry
 * state: b2 and b3 continue the match b1 hosts, b8 reconnects to the host b7 found, and the static
 * peer is the phone of the latest match. What the game sends is read from Peer.received, and what
 * the peer sends reaches the game through its match service. hostAMatch and playAsGuest are the
 * two ways into a match.
 */
package cc.jmap.games;

import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Image;

import cc.jmap.games.net.BTClient;
import cc.jmap.games.net.GameCommand;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static cc.jmap.games.Phone.*;
import static org.junit.Assert.*;

/**
 * The two-player jobs: the game's phone against a second phone on the emulated Bluetooth, the
 * game as host, then as guest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
	/**
	 * Replaced by hostAMatch with a joining peer and by b7 with a hosting one; later tests and the
	 * helpers talk to whichever came last.
	 */
	private static Peer peer;

	@BeforeClass
	public static void launch() throws Exception {
		// The emulator and its default device must exist before start, so that every thread of the
		// game's phone uses that device.
		Peer.startBluetooth();
		start();
		// The language tap on the brand page opens the main menu the tests start from.
		tapPage(60, 580);
	}

	@Test
	public void b0_aSearchThatFindsNoPhoneShowsTheErrorPage() throws Exception {
		// These two taps open the guest search; no Peer exists yet, so the inquiry finds no phone.
		tapPage(180, 320);
		tapPage(180, 420);
		assertEquals(PageCanvas.PAGE_MAIN_TWO_SLAVE_DISCOVERING, PageCanvas.instance.getState());
		waitUntil("the error page", 60000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN_TWO_CONNECTING_ERROR);
		waitUntil("the search's thread ends", 2000, () -> !running(BTClient.class, "run"));
		tapPage(300, 610);
		assertEquals(PageCanvas.PAGE_MAIN, PageCanvas.instance.getState());
	}

	@Test
	public void b1_hostWaitsForAGuestThenStartsTheMatch() throws Exception {
		tapPage(180, 320);
		tapPage(180, 280);
		tapPage(300, 610);
		Thread.sleep(1000);
		assertEquals("leaving the waiting page is no error", PageCanvas.PAGE_MAIN, PageCanvas.instance.getState());
		hostAMatch();
	}

	@Test
	public void b2_theMatchIsPlayedOnBothPhones() throws Exception {
		Actor own = GameLogic.player;
		Actor guests = GameLogic.opponent;
		tilt(-30, 0, 0);
		// Step values[1] is x times ten, as Peer.actor fills it, so 1900 means this player is past
		// x 190.
		waitUntil("the guest sees this player drift right", 5000, () -> peer.last(GameCommand.CMD_ACTOR_STEP) != null
				&& peer.last(GameCommand.CMD_ACTOR_STEP).getValues()[1] > 1900);
		tilt(0, 0, 0);
		peer.keepSteering(900);
		// This phone hosts, so the guest's steps move the opponent: a step at 900 shows as x 90.
		waitUntil("the guest's player is seen here", 2000, () -> guests.getPosX() == 90);

		steerInto(0, Flying.FEA_NO, () -> own.getHitState() == Actor.HIT_FEATHER);
		waitUntil("the guest sees the feather hit", 2000, () -> peer.last(GameCommand.CMD_ACTOR_HITFEATHER) != null);
		int feather = peer.last(GameCommand.CMD_ACTOR_HITFEATHER).getValues()[5];
		// As host this phone renews the world, so the feather it hit is announced to the guest
		// with its id in values[0].
		assertTrue("the guest was told of the feather", peer.got(GameCommand.CMD_OBJECT_RENEW, feather));

		// Stops the peer's steps, which carry HIT_NONE, while its UFO hit is checked; steering
		// resumes after.
		peer.silence();
		peer.send(Peer.actor(GameCommand.CMD_ACTOR_HITUFO, 900, Actor.HIT_UFO, 200, 1100));
		waitUntil("the guest's UFO hit shows here", 2000, () -> guests.getHitState() == Actor.HIT_UFO);
		peer.keepSteering(900);

		// Crates follow the feathers and UFOs in flyings, so [first, TOTAL_NO) are the crates.
		int first = Flying.FEA_NO + Flying.UFO_NO;
		steerInto(first, Flying.TOTAL_NO, () -> peer.last(GameCommand.CMD_ACTOR_HITCRATE) != null);
		int crate = peer.last(GameCommand.CMD_ACTOR_HITCRATE).getValues()[5];
		assertTrue("the guest was told of the crate", peer.got(GameCommand.CMD_OBJECT_RENEW, crate));
		waitUntil("the feather hit is over", 10000, () -> own.getHitState() == Actor.HIT_NONE);
		int feathers = count(GameCommand.CMD_ACTOR_HITFEATHER);
		tapGame(50, 580);
		// Using the crate either lifts this player, which is sent as a feather hit, or flashes the
		// guest; either is accepted, and the one seen is checked.
		waitUntil("the crate is used", 2000, () -> own.getHitState() == Actor.HIT_FEATHER
				|| peer.last(GameCommand.CMD_ACTOR_USE_FLASH) != null);
		if (own.getHitState() == Actor.HIT_FEATHER) {
			waitUntil("the guest sees the lift", 2000, () -> count(GameCommand.CMD_ACTOR_HITFEATHER) > feathers);
			// The crate's lift carries 200 in the slot that names the feather for a real feather
			// hit.
			assertEquals(200, peer.last(GameCommand.CMD_ACTOR_HITFEATHER).getValues()[5]);
		}
		waitUntil("the hit is over", 10000, () -> own.getHitState() == Actor.HIT_NONE);
		// With the last hit over, HIT_UFO can only come from the guest's flash, which
		// recvGameState applies to this phone's own player.
		peer.send(Peer.actor(GameCommand.CMD_ACTOR_USE_FLASH, 900, Actor.HIT_NONE, 200, 0));
		waitUntil("the guest's flash hits this player", 2000, () -> own.getHitState() == Actor.HIT_UFO);
		assertEquals(GameLogic.STATE_GAME_PLAY, GameLogic.state);
	}

	@Test
	public void b3_pauseResumeAndBackOnEitherPhone() throws Exception {
		tapGame(50, 50);
		waitUntil("the guest is paused", 2000, () -> peer.gotStatus(GameCommand.SYS_GAME_PAUSE));
		tapGame(180, 280);
		waitUntil("the guest resumes", 2000, () -> peer.gotStatus(GameCommand.SYS_GAME_RESUME));
		peer.sendStatus(GameCommand.SYS_GAME_PAUSE);
		// A pause from the guest gives the passive pause, not the pause a local tap gives.
		waitUntil("the passive pause", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PASSIVE_PAUSED);
		peer.sendStatus(GameCommand.SYS_GAME_RESUME);
		waitUntil("play", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);

		tapGame(50, 50);
		tapGame(180, 400);
		waitMenu();
		// Backing out sends the abort and drops the link; 3 s covers the 150 ms stopAndReset waits
		// for the message loop to write it.
		waitUntil("the guest is told and let go", 3000, () -> peer.gotStatus(GameCommand.SYS_GAME_ABORT) && !peer.connected());

		hostAMatch();
		peer.sendStatus(GameCommand.SYS_GAME_PAUSE);
		waitUntil("the passive pause", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PASSIVE_PAUSED);
		peer.sendStatus(GameCommand.SYS_GAME_ABORT);
		waitMenu();
	}

	@Test
	public void b4_theOneWhoFallsLosesAndBothReplay() throws Exception {
		hostAMatch();
		tilt(30, 0, 0);
		waitUntil("this player falls out", 120000, () -> GameLogic.state == GameLogic.STATE_GAME_END);
		tilt(0, 0, 0);
		assertTrue(peer.gotStatus(GameCommand.SYS_GAME_END));
		assertResult(GameObject.IMG_OVER_BT_YOU_LOSE);

		peer.sendStatus(GameCommand.SYS_GAME_REPLAY);
		waitUntil("the replay", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		// An end from the guest means the guest fell, so this phone shows the win image.
		peer.sendStatus(GameCommand.SYS_GAME_END);
		waitUntil("the guest fell out", 10000, () -> GameLogic.state == GameLogic.STATE_GAME_END);
		assertResult(GameObject.IMG_OVER_BT_YOU_WIN);

		tapGame(60, 600);
		assertEquals(GameLogic.STATE_GAME_PLAY, GameLogic.state);
		waitUntil("the guest replays", 2000, () -> peer.gotStatus(GameCommand.SYS_GAME_REPLAY));
		peer.sendStatus(GameCommand.SYS_GAME_END);
		waitUntil("the guest fell out", 10000, () -> GameLogic.state == GameLogic.STATE_GAME_END);
		tapGame(300, 600);
		waitMenu();
		waitUntil("the guest is let go", 3000, () -> !peer.connected());
	}

	@Test
	public void b5_aLostOrSilentGuestShowsTheBluetoothError() throws Exception {
		hostAMatch();
		// The link stays up but no steps arrive; both this silence and the hang-up below end in
		// the error overlay within 15 s.
		peer.silence();
		waitUntil("the error overlay", 15000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY_BT_ERROR);
		tapGame(180, 400);
		waitMenu();

		hostAMatch();
		peer.hangUp();
		waitUntil("the error overlay", 15000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY_BT_ERROR);
		tapGame(180, 400);
		waitMenu();
	}

	@Test
	public void b6_aHostNoGuestJoinsShowsTheErrorPage() throws Exception {
		tapPage(180, 320);
		tapPage(180, 280);
		// The host gives up between 115 s and 125 s: it is still waiting at 115 s and shows the
		// error page within 10 s more.
		Thread.sleep(115000);
		assertEquals(PageCanvas.PAGE_MAIN_TWO_MASTER_WAIT, PageCanvas.instance.getState());
		waitUntil("the error page", 10000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN_TWO_CONNECTING_ERROR);
		tapPage(300, 610);
	}

	@Test
	public void b7_guestSearchesPicksTheHostAndPlays() throws Exception {
		peer = Peer.host();
		List<Peer> others = new ArrayList<Peer>();
		for (int i = 0; i < 5; i++) {
			others.add(Peer.bystander());
		}
		waitUntil("the phones are on", 10000, () -> peer.address != null && others.stream().allMatch(o -> o.address != null));
		tapPage(180, 320);
		tapPage(180, 420);
		// canCancel turns true once a phone is found; the tap at (180, 480) then stops the search
		// early.
		waitUntil("a phone is found", 60000, BTClient::canCancel);
		tapPage(180, 480);
		waitUntil("the list", 2000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES);
		Thread.sleep(1000);
		assertEquals("the phones found stay listed", PageCanvas.PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES, PageCanvas.instance.getState());
		assertTrue("the phones found stay listed", BTClient.canCancel());
		tapPage(300, 610);

		tapPage(180, 320);
		tapPage(180, 420);
		waitUntil("the list of all six", 60000, () -> PageCanvas.instance.getState() != PageCanvas.PAGE_MAIN_TWO_SLAVE_DISCOVERING);
		assertEquals(PageCanvas.PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES, PageCanvas.instance.getState());
		assertEquals(6, BTClient.devices.size());
		assertEquals(2, PageCanvas.instance.getDeviceTotalPage());
		int index = 0;
		while (!((RemoteDevice) BTClient.devices.elementAt(index)).getBluetoothAddress().equals(peer.address)) {
			index++;
		}
		if (index >= 5) {
			// Rows start at y 230 and are 53 apart, so this taps below the fifth row, which turns
			// to the second page; e.g. index 7 taps y 505, then row 2 at y 346.
			tapPage(180, 230 + 53 * 5 + 10);
		}
		tapPage(180, 230 + 53 * (index % 5) + 10);
		waitUntil("the connected page", 30000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN_TWO_SLAVE_CONNECTED);
		for (Peer other : others) {
			other.hangUp();
		}
		playAsGuest();
	}

	@Test
	public void b8_guestReconnectsToTheRememberedHost() throws Exception {
		String name = BTClient.lastServerFriendlyName;
		// Clearing both fields before restoreData shows that the host's name was read back from
		// the record store.
		BTClient.lastServerFriendlyName = BTClient.lastServerUrl = "";
		BTClient.restoreData();
		assertEquals(name, BTClient.lastServerFriendlyName);
		assertFalse(name.equals(""));
		tapPage(180, 320);
		// This tap reconnects to the remembered host, which b7's Peer still serves because it
		// accepts guests one after another.
		tapPage(180, 510);
		waitUntil("the connected page", 30000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN_TWO_SLAVE_CONNECTED);
		playAsGuest();
	}

	/** The host starts; this phone plays the guest, sees the host's world and steers its own player. */
	private static void playAsGuest() throws Exception {
		peer.keepSteering(900);
		peer.sendStatus(GameCommand.SYS_GAME_START);
		waitUntil("play", 5000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		assertFalse(GameSync.masterFlag);
		// On a guest GameLogic.player is the host's player, moved by its steps: 900 shows as x 90.
		waitUntil("the host's player is seen here", 2000, () -> GameLogic.player.getPosX() == 90);
		peer.send(Peer.flying(GameCommand.CMD_OBJECT_RENEW, 6, 250));
		waitUntil("the host's UFO flies here", 2000, () -> Flying.flyings[6].isEnabled() && Flying.flyings[6].posX == 250);
		tilt(30, 0, 0);
		waitUntil("the host sees this player drift left", 5000, () -> peer.last(GameCommand.CMD_ACTOR_STEP) != null
				&& peer.last(GameCommand.CMD_ACTOR_STEP).getValues()[1] < 1700);
		tilt(0, 0, 0);
		peer.sendStatus(GameCommand.SYS_GAME_PAUSE);
		waitUntil("the passive pause", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PASSIVE_PAUSED);
		tapGame(180, 400);
		waitMenu();
		waitUntil("the host is told", 3000, () -> peer.gotStatus(GameCommand.SYS_GAME_ABORT));
	}

	private static void hostAMatch() throws Exception {
		tapPage(180, 320);
		tapPage(180, 280);
		assertEquals(PageCanvas.PAGE_MAIN_TWO_MASTER_WAIT, PageCanvas.instance.getState());
		peer = Peer.join();
		waitUntil("the ready page", 30000, () -> PageCanvas.instance.getState() == PageCanvas.PAGE_MAIN_TWO_MASTER_READY_TO_PLAY);
		peer.keepSteering(1800);
		tapPage(180, 500);
		waitUntil("the guest is told to start", 3000, () -> peer.gotStatus(GameCommand.SYS_GAME_START));
		waitUntil("play", 3000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		waitShown(ParatrooperMidlet.engine.getDrawingArea());
	}

	private static int count(int cid) {
		int n = 0;
		for (GameCommand cmd : peer.received) {
			if (cmd.getCid() == cid) {
				n++;
			}
		}
		return n;
	}

	/** The game-over page shows this win or lose image. */
	private static void assertResult(int image) {
		// Draws the game-over page on a screen-sized image and compares one pixel, 40 below the y
		// gameOverH maps to, with a pixel of the expected image.
		Image screen = Image.createImage(360, 640);
		GameLogic.instance.drawGameOver(screen.getGraphics(), null);
		int y = GameLogic.getPosYFromH(GameLogic.gameOverH) + 40;
		assertEquals(pixel(GameObject.gameOverImgs[image], 5, 5), pixel(screen, 180, y));
	}
}
