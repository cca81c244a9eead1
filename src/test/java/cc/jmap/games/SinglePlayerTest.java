/*
 * Plays one phone from launch to quit. Tests run in name order, and each starts where the last
 * left off: on the menu, or for a9 with a game left paused. The IMEI property is set before
 * launch, and its MD5 hex is the h value checked in the leaderboard requests that Phone records
 * from platformRequest.
 */
package cc.jmap.games;

import java.security.MessageDigest;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static cc.jmap.games.Phone.*;
import static org.junit.Assert.*;

/**
 * The single-player jobs, one phone played from launch to quit, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {
	private static final String IMEI = "356938035643809";
	private static ParatrooperMidlet midlet;

	@BeforeClass
	public static void launch() throws Exception {
		// Set before start so the MIDlet can read it at launch.
		System.setProperty("com.nokia.mid.imei", IMEI);
		midlet = start();
	}

	@Test
	public void a1_launchShowsTheBrandPage() throws Exception {
		waitShown(PageCanvas.instance);
		assertEquals(PageCanvas.PAGE_BRAND, PageCanvas.instance.getState());
	}

	@Test
	public void a2_languageButtonSetsItsTextAndImagesAndOpensTheMenu() throws Exception {
		tapPage(60, 580);
		assertEquals(I18NResource.LANG_EN, I18NResource.lang);
		assertSame(I18NResource.helpLinesEN, I18NResource.helpLines);
		assertSame(I18NResource.btLinesEN, I18NResource.btLines);
		assertNotNull(I18NResource.i18Imgs[I18NResource.IMG_BT_STOP_SEARCH]);
		// The restart button image is the same object in both tables.
		assertSame(I18NResource.i18Imgs[I18NResource.IMG_OVER_RESTART], GameObject.gameOverImgs[GameObject.IMG_GO_BTN_RESTART]);
		waitMenu();
	}

	@Test
	public void a3_helpShowsTwoPagesThenTheMenu() {
		tapPage(60, 600);
		assertEquals(PageCanvas.PAGE_MAIN_HELP_1, PageCanvas.instance.getState());
		tapPage(180, 300);
		assertEquals(PageCanvas.PAGE_MAIN_HELP_2, PageCanvas.instance.getState());
		tapPage(180, 600);
		assertEquals(PageCanvas.PAGE_MAIN, PageCanvas.instance.getState());
	}

	@Test
	public void a4_highScoreHandsTheLeaderboardToThePhone() throws Exception {
		// From the menu this tap hands the leaderboard address to the phone, which Phone records
		// in requests.
		tapPage(180, 420);
		String hash = md5(IMEI);
		waitUntil("the leaderboard is requested", 5000, () -> requests.stream().anyMatch(
				r -> r.endsWith("https://leaderboard.example/rank/top/100/?h=" + hash + "&g=4&l=2")));
	}

	@Test
	public void a5_singlePlayTiltFeathersUfosAndFallingOut() throws Exception {
		tapPage(180, 230);
		waitShown(ParatrooperMidlet.engine.getDrawingArea());
		// Single play first shows a GO screen; a tap on it starts play.
		waitUntil("the GO screen", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_GO_BFORE_PLAY);
		tapGame(180, 300);
		assertEquals(GameLogic.STATE_GAME_PLAY, GameLogic.state);

		Actor player = GameLogic.player;
		tilt(30, 0, 0);
		waitUntil("the player drifts left and down", 10000, () -> player.getPosX() < 170 && player.getPosY() > 150);
		assertTrue("the world scrolls and the score rises", GameLogic.height > 0 && GameLogic.score > 0);

		steerInto(0, Flying.FEA_NO, () -> player.getHitState() == Actor.HIT_FEATHER);
		int hitY = player.getPosY();
		// After one feather, itemScore is 50.
		assertEquals(50, GameLogic.itemScore);
		waitUntil("the feather has lifted the player", 10000, () -> player.getHitState() == Actor.HIT_NONE);
		// Y grows downward, so a smaller y after the feather means a lift, and a larger one after
		// the UFO below means a push down.
		assertTrue("a feather lifts", player.getPosY() < hitY);

		steerInto(Flying.FEA_NO, Flying.FEA_NO + Flying.UFO_NO, () -> player.getHitState() == Actor.HIT_UFO);
		hitY = player.getPosY();
		waitUntil("the UFO has pushed the player", 10000, () -> player.getHitState() == Actor.HIT_NONE);
		assertTrue("a UFO pushes down", player.getPosY() > hitY);

		fallToGameOver();
		// The final score adds itemScore to score: e.g. 1000 and 50 give 1050.
		assertEquals(GameLogic.score + GameLogic.itemScore, GameLogic.gameOverScore);
	}

	@Test
	public void a6_gameOverUploadsRestartsAndReturnsToTheMenu() throws Exception {
		// The upload carries the final score and the hashed IMEI.
		String upload = "https://leaderboard.example/rank/submit/?s=" + GameLogic.gameOverScore + "&g=4&h=" + md5(IMEI);
		tapGame(180, 600);
		waitUntil("the score is uploaded", 5000, () -> requests.stream().anyMatch(r -> r.contains(upload)));

		// Restart resets itemScore and height; height is below 50 because play has just begun.
		tapGame(60, 600);
		assertEquals(GameLogic.STATE_GAME_PLAY, GameLogic.state);
		assertEquals(0, GameLogic.itemScore);
		assertTrue(GameLogic.height < 50);

		fallToGameOver();
		// From the game-over screen this tap goes back to the menu.
		tapGame(300, 600);
		waitMenu();
	}

	@Test
	public void a7_pauseResumeAndBackToTheMenu() throws Exception {
		tilt(0, 0, 0);
		tapPage(180, 230);
		waitUntil("play", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		Thread.sleep(1200);
		tapGame(50, 50);
		assertEquals(GameLogic.STATE_GAME_PAUSED, GameLogic.state);
		int height = GameLogic.height;
		Thread.sleep(500);
		assertEquals("the world stands still", height, GameLogic.height);

		tapGame(180, 280);
		assertEquals(GameLogic.STATE_GAME_PLAY, GameLogic.state);
		waitUntil("the world moves again", 2000, () -> GameLogic.height > height);

		tapGame(50, 50);
		tapGame(180, 400);
		waitMenu();
	}

	@Test
	public void a8_musicAndSoundButtonsToggleAndAreKept() throws Exception {
		tapPage(180, 230);
		waitUntil("play", 2000, () -> GameLogic.state == GameLogic.STATE_GAME_PLAY);
		// These taps switch sound and music off; iconImgs 0 and 2 are then shown, and 1 and 3 once
		// both are on again.
		tapGame(335, 80);
		tapGame(275, 80);
		assertFalse(SoundPlayer.soundFlag);
		assertFalse(SoundPlayer.musicFlag);
		assertSoundIcons(GameObject.iconImgs[0], GameObject.iconImgs[2]);

		// what the next start of the MIDlet reads back from record store "sound"
		SoundPlayer.musicFlag = SoundPlayer.soundFlag = true;
		// restoreData overwrites both flags with the stored false values, so the toggles were
		// saved.
		SoundPlayer.restoreData();
		assertFalse(SoundPlayer.soundFlag);
		assertFalse(SoundPlayer.musicFlag);

		tapGame(335, 80);
		tapGame(275, 80);
		assertTrue(SoundPlayer.soundFlag && SoundPlayer.musicFlag);
		assertSoundIcons(GameObject.iconImgs[1], GameObject.iconImgs[3]);
		tapGame(50, 50);
		// Going back to the menu leaves the game paused, which a9 relies on.
		tapGame(180, 400);
		assertEquals(PageCanvas.PAGE_MAIN, PageCanvas.instance.getState());
	}

	@Test
	public void a9_quitDestroysTheMidlet() throws Exception {
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		assertEquals("the game was left paused", GameLogic.STATE_GAME_PAUSED, GameLogic.state);
		// Quit destroys the MIDlet, and the engine thread must end within 2 s.
		tapPage(300, 610);
		assertNull(MIDletBridge.getMIDletContext(midlet));
		waitUntil("the engine's thread ends", 2000, () -> !running(GameEngine.class, "run"));
	}

	private static void fallToGameOver() throws Exception {
		tilt(30, 0, 0);
		// The player first passes the bottom, giving the ending state, and the game-over screen
		// follows.
		waitUntil("the player falls past the bottom", 120000, () -> GameLogic.state == GameLogic.STATE_GAME_ENDING);
		waitUntil("the game-over screen", 10000, () -> GameLogic.state == GameLogic.STATE_GAME_END);
		tilt(0, 0, 0);
	}

	private static void assertSoundIcons(Image music, Image sound) {
		Image screen = Image.createImage(360, 640);
		Graphics g = screen.getGraphics();
		// Draws the buttons on a blank screen image and compares one pixel of each with a pixel of
		// the expected icon: music at (265, 75), sound at (315, 75).
		GameLogic.instance.drawSoundBtn(g, null);
		assertEquals(pixel(music, 5, 5), pixel(screen, 265, 75));
		assertEquals(pixel(sound, 5, 5), pixel(screen, 315, 75));
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			// Two lowercase hex digits per byte, so the hash text is 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
