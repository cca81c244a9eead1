/*
 * Holds the shared game state and runs each frame of a vertical-scrolling game: score, height,
 * timing, player mode and a small state machine. paint() is called once per frame; it advances the
 * world through step() and then draws the layers from back to front, with any overlays on top.
 * Pause, resume and ending each come in two forms. The plain form changes local state and sends a
 * system status command to the peer through sendSystemStatus. The sync form applies a change
 * received from the peer and sends nothing back. GoToPlay resets all counters and opens the
 * sensor, and endGame closes it again.
 */
package cc.jmap.games;

import cc.jmap.games.net.BTClient;
import cc.jmap.games.net.BTServer;
import cc.jmap.games.net.GameCommand;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameLogic {
	public static final int SCREEN_HEIGHT = 680;
	public static final int SCREEN_WIDTH = 340;

	/**
	 * Derived from height on every play frame in step(). itemScore is kept separately, and the
	 * displayed total is score + itemScore.
	 */
	public static int score = 0;
	public static int itemScore = 0;

	/**
	 * 全环节统一处理的时间戳
	 */
	public static long now = 0;

	/**
	 * 传感器实时采样值
	 */
	public static int sensorValue = 0;
	public static int sensorValue2 = 0;

	/**
	 * 游戏一轮开始的时间戳
	 */
	public static long startTime = 0;

	/**
	 * 游戏暂停时长
	 */
	public static long pauseTime = 0;

	/**
	 * Set by the constructor. restartGame and sendSystemStatus dereference it, so a GameLogic must
	 * be constructed before either is called.
	 */
	static public GameLogic instance = null;

	public static final int MODE_SINGLE = 0;
	public static final int MODE_DUAL_MASTER = 2;
	public static final int MODE_DUAL_SLAVE = 3;

	/**
	 * Read in the constructor: only SINGLE or DUAL_MASTER loads the Cloud and Flying resources
	 * locally.
	 */
	public static int playerMode = MODE_DUAL_MASTER;

	public static final int STATE_GAME_GO_BFORE_PLAY = 0;
	public static final int STATE_GAME_PLAY = 1;
	public static final int STATE_GAME_PAUSED = 2;
	public static final int STATE_GAME_PASSIVE_PAUSED = 3;
	public static final int STATE_GAME_PLAY_BT_ERROR = 4;
	public static final int STATE_GAME_ENDING = 5;
	public static final int STATE_GAME_END = 6;

	public static int state = STATE_GAME_PLAY;
	
	/**
	 * Ensures the GO screen appears only on the first startGame; every later call goes straight to
	 * GoToPlay.
	 */
	public static boolean goShown = false;//是否曾经显示过GOGO

	public static int gameOverScore = 0;

	/**
	 * Set to height + 9000 when the game starts ending. paint ends the game once height passes
	 * gameOverH - 1500. At 150 per ending frame that takes 51 frames: 50 frames reach exactly
	 * +7500, which is not yet greater.
	 */
	public static long gameOverH = 0;

	/**
	 * 机芯相对于设备的水平方向加速度.
	 */
	public static double stickAccInReal = 0.0;

	/**
	 * 机芯相对于设备的水平方向速度.
	 */
	public static double stickVelInReal = 0.0;

	/**
	 * 游戏重力加速度在机芯指向上的加速度分量.
	 */
	public static double gAccOnStick = 0.0;

	/**
	 * World height in game units. It rises by HEIGHT_INC per play frame, and screen y is derived
	 * from it via getPosYFromH.
	 */
	public static int height = 0;

	public static int HEIGHT_INC = 1;

	// 难度随机切换计时
	private static long gameLevelTime = 0;
	/**
	 * Cached so that, above level 12, the same value is returned between the 25-second rerolls.
	 */
	private static int gameLevel = 0;
	public static Random ran = new Random(System.currentTimeMillis());

	public GameSync sync = null;

	// 玩家角色
	static Actor player = null;
	static Actor opponent = null;

	public static int btGap = 0;

	/**
	 * Registers this object as the static instance before anything else so that static helpers can
	 * reach sync. Both Actors are created in every mode, but only dual mode resets the opponent
	 * later.
	 */
	public GameLogic() {
		instance = this;
		sync = new GameSync();
		if (playerMode == MODE_SINGLE || playerMode == MODE_DUAL_MASTER) {
			// 单机游戏或者双机游戏的主机端需要本地资源
			Cloud.initAll();
			Flying.initAll();
		}
		player = new Actor(true);
		opponent = new Actor(false);
	}

	/**
	 * 获取空闲状态的角色
	 */
	public Actor getIdleActor() {
		// On the master the local player is the active actor and the opponent is idle; the slave
		// reverses this. getActiveActor mirrors it.
		if (GameSync.masterFlag) {
			return opponent;
		} else {
			return player;
		}
	}

	/**
	 * 获取活动状态的角色
	 */
	public Actor getActiveActor() {
		if (GameSync.masterFlag) {
			return player;
		} else {
			return opponent;
		}
	}

	public static void setGameOverScore() {
		gameOverScore = score + itemScore;
	}

	public void startMaster() {
		GameSync.masterFlag = true;
		sync.startMaster();
	}

	public void startSlave(String serverUrl) {
		GameSync.masterFlag = false;
		sync.startSlave(serverUrl);
	}

	/**
	 * 游戏难度根据高度来调整
	 * 
	 * @return 当前难度等级
	 */
	public static int getGameLevel() {
		// Worked example: height 4000 gives level 6, so gameLevel is 6, and heights 6000 to 7199
		// give 9. From level 12 (height 7200) a new level in 7..9 is drawn only when more than
		// 25000 ms of now have passed since the last draw. Otherwise the previous value is
		// returned. gameLevelTime starts at 0, so the first draw happens immediately.
		int level = height / 600;
		if (level < 1) {
			gameLevel = 0;
		} else if (level < 2) {
			gameLevel = 1;
		} else if (level < 3) {
			gameLevel = 2;
		} else if (level < 4) {
			gameLevel = 3;
		} else if (level < 5) {
			gameLevel = 4;
		} else if (level < 6) {
			gameLevel = 5;
		} else if (level < 7) {
			gameLevel = 6;
		} else if (level < 8) {
			gameLevel = 7;
		} else if (level < 10) {
			gameLevel = 8;
		} else if (level < 12) {
			gameLevel = 9;
		} else if (now - gameLevelTime > 25000) {
			gameLevelTime = now;
			gameLevel = 7 + ran.nextInt(100) % 3;
		}
		return gameLevel;
	}

	public static int getPosYFromH(long height_in) {
		// The cast applies to the difference before the division. For example, height_in 5000 with
		// height 3000 gives 200. getHFromPosY maps 200 back to 5000, but truncating division loses
		// up to 9 units on the round trip.
		return (int) (height_in - height) / 10;
	}

	public static int getHFromPosY(long pY) {
		return (int) (pY * 10 + height);
	}

	/**
	 * step() does nothing in the BT_ERROR state, so the world freezes while paint draws the
	 * drawBtError overlay.
	 */
	public void onBTError(String reason) {
		SoundPlayer.pause();
		PageCanvas.setBTStatus("onBTError." + reason);
		state = STATE_GAME_PLAY_BT_ERROR;
		GameEngine.repaint();
	}

	/**
	 * Only acts from the END state. In dual mode, status 102 is sent to the peer after the local
	 * restart.
	 */
	public static void restartGame() {
		if (state == STATE_GAME_END) {
			instance.GoToPlay();
			if (playerMode != MODE_SINGLE) {
				GameLogic.sendSystemStatus(GameCommand.CMD_SYS_EVENT, GameCommand.SYS_GAME_REPLAY);
			}

		}
	}

	/**
	 * Ignored during play, the GO screen and the ending scroll.
	 */
	public static void backToMenu() {
		if (state == STATE_GAME_END || state == STATE_GAME_PAUSED
				|| state == STATE_GAME_PASSIVE_PAUSED
				|| state == STATE_GAME_PLAY_BT_ERROR) {
			ParatrooperMidlet.instance.gotoMain();
		}
	}

	public static void uploadScore() {
		ParatrooperMidlet.submitScore(gameOverScore);
	}

	/**
	 * Saved on pause. Both pause methods accept only STATE_GAME_PLAY, so the restored value is
	 * always PLAY.
	 */
	private int oldState;

	/**
	 * Uses a separate PASSIVE_PAUSED state so that the local resumeGame, which requires PAUSED,
	 * cannot undo a pause started by the peer; only syncResumeGame can.
	 */
	public void syncPauseGame() {
		if (state == GameLogic.STATE_GAME_PLAY) {
			oldState = state;
			state = GameLogic.STATE_GAME_PASSIVE_PAUSED;
			SoundPlayer.pause();
			ParatrooperMidlet.engine.pauseEngine();
			GameEngine.repaint();
			System.out.println("GmaeLogic pauseGame()");
		}
	}

	public void pauseGame() {
		if (state == GameLogic.STATE_GAME_PLAY) {
			oldState = state;
			state = GameLogic.STATE_GAME_PAUSED;
			SoundPlayer.pause();
			ParatrooperMidlet.engine.pauseEngine();
			GameEngine.repaint();
			System.out.println("GmaeLogic pauseGame()");
			if (playerMode != MODE_SINGLE) {
				GameLogic.sendSystemStatus(GameCommand.CMD_SYS_EVENT, GameCommand.SYS_GAME_PAUSE);
			}
		}
	}

	public void syncResumeGame() {
		if (state == GameLogic.STATE_GAME_PASSIVE_PAUSED) {
			state = oldState;
			// Both network timers are reset whichever role this device has.
			BTServer.resetTimer();
			BTClient.resetTimer();
			SoundPlayer.resumeMusic();
			ParatrooperMidlet.engine.resumeEngine();
			GameEngine.repaint();
			System.out.println("GmaeLogic resumeGame()");
		}
	}

	public void resumeGame() {
		if (state == GameLogic.STATE_GAME_PAUSED) {
			state = oldState;
			BTServer.resetTimer();
			BTClient.resetTimer();
			SoundPlayer.resumeMusic();
			ParatrooperMidlet.engine.resumeEngine();
			GameEngine.repaint();
			System.out.println("GmaeLogic resumeGame()");
			if (playerMode != MODE_SINGLE) {
				GameLogic.sendSystemStatus(GameCommand.CMD_SYS_EVENT, GameCommand.SYS_GAME_RESUME);
			}
		}
	}

	/**
	 * The flags here are the inverse of endingGame for the same role, so a local end and the
	 * peer's sync produce the same flags on both devices. If the master calls endingGame, player
	 * is false and opponent is true on the master, and the slave's syncEndingGame also sets player
	 * false and opponent true.
	 */
	public void syncEndingGame() {
		if (GameSync.masterFlag) {
			player.winnerFlag = true;
		} else {
			player.winnerFlag = false;
		}
		opponent.winnerFlag = !player.winnerFlag;

		setGameOverScore();
		state = GameLogic.STATE_GAME_ENDING;
		SoundPlayer.playStop(SoundPlayer.SOUND_BGM);
		SoundPlayer.playFile(SoundPlayer.SOUND_GAMEOVER);
		gameOverH = height + 9000;
	}

	public void endingGame() {
		if (GameSync.masterFlag) {
			player.winnerFlag = false;
		} else {
			player.winnerFlag = true;
		}
		opponent.winnerFlag = !player.winnerFlag;

		setGameOverScore();
		state = GameLogic.STATE_GAME_ENDING;
		SoundPlayer.playStop(SoundPlayer.SOUND_BGM);
		SoundPlayer.playFile(SoundPlayer.SOUND_GAMEOVER);
		gameOverH = height + 9000;
		// Status 105 tells the peer that the game has entered its ending.
		sendSystemStatus(GameCommand.CMD_SYS_EVENT, GameCommand.SYS_GAME_END);
	}

	public void syncAbortGame() {
		PageCanvas.setBTStatus("syncAbortGame()");
		backToMenu();
	}

	/**
	 * Only notifies the peer with status 106; local state is left unchanged.
	 */
	public static void abortGame() {
		PageCanvas.setBTStatus( "abortGame()");
		sendSystemStatus(GameCommand.CMD_SYS_EVENT, GameCommand.SYS_GAME_ABORT);
	}

	public void syncReplayGame() {
		GoToPlay();
	}

	/**
	 * The first call only switches to the GO screen and repaints. Nothing shown here leaves that
	 * state, so a later startGame call performs GoToPlay.
	 */
	public void startGame() {
		if(goShown)	{
			GoToPlay();
			return;
		}
		
		state = STATE_GAME_GO_BFORE_PLAY;
		goShown = true;
		GameEngine.repaint();
	}

	/**
	 * Clouds are not reset here, only Flying objects and the actors. The opponent is reset only
	 * outside single mode.
	 */
	public void GoToPlay() {
		gameOverH = 0;
		sensorValue = 0;
		gameOverScore = 0;
		score = 0;
		itemScore = 0;
		height = 0;
		pauseTime = 0;
		startTime = System.currentTimeMillis();
		BTServer.resetTimer();
		BTClient.resetTimer();
		state = STATE_GAME_PLAY;

		player.reset();
		if (playerMode != MODE_SINGLE) {
			opponent.reset();
		}

		Flying.resetAll();
		SoundPlayer.playFile(SoundPlayer.SOUND_BGM);
		ParatrooperMidlet.instance.openSensor();
	}

	/**
	 * Called from inside paint, which returns early on every later frame.
	 */
	public void endGame() {
		state = STATE_GAME_END;
		ParatrooperMidlet.instance.closeSensor();
	}

	public int getState() {
		return state;
	}

	public void initLevel() {
	}

	public void drawBackground(Graphics g, GameCanvas canvas) {
		Image bg0 = ((Image) GameObject.bgImgVec.elementAt(0));
		g.drawImage(bg0, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void drawCloud(Graphics g, GameCanvas canvas, boolean isBack) {
		for (int i = 0; i < Cloud.CLOUD_NO; i++) {
			Cloud.clouds[i].render(g, canvas, isBack);
		}
	}

	public void drawFlying(Graphics g, GameCanvas canvas) {
		for (int i = 0; i < Flying.TOTAL_NO; i++) {
			Flying.flyings[i].render(g, canvas);
		}
	}

	public void drawActor(Graphics g, GameCanvas canvas) {
		player.render(g, canvas);
	}

	public void drawOpponent(Graphics g, GameCanvas canvas) {
		opponent.render(g, canvas);
	}

	public void drawScore(Graphics g, GameCanvas canvas) {
		drawScore(g, canvas, 355, 20);
	}

	/**
	 * x is the right edge and each digit takes 45 px, drawn from the right. For example, 357 puts
	 * 3 at x-135, 5 at x-90 and 7 at x-45. Totals of 10000 or more show only their lowest four
	 * digits because of the % 10 on the thousands digit.
	 */
	public void drawScore(Graphics g, GameCanvas canvas, int x, int y) {
		// TOP_RIGHT

		int sco = score + itemScore;
		int W = 45;
		int DW = 0;
		if (sco >= 1000) {
			g.drawImage(GameObject.scoreImgs[(sco / 1000) % 10], x - W * 4 - DW
					* 4, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[(sco / 100) % 10], x - W * 3 - DW
					* 3, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[(sco / 10) % 10], x - W * 2 - DW
					* 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W, y, Graphics.TOP
					| Graphics.LEFT);
		} else if (sco >= 100) {
			g.drawImage(GameObject.scoreImgs[(sco / 100) % 10], x - W * 3 - DW
					* 3, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[(sco / 10) % 10], x - W * 2 - DW
					* 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W, y, Graphics.TOP
					| Graphics.LEFT);
		} else if (sco >= 10) {
			g.drawImage(GameObject.scoreImgs[(sco / 10) % 10], x - W * 2 - DW
					* 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W * 1, y,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W * 1, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Same layout as drawScore, but the score parameter shadows the static field, so any value can
	 * be drawn.
	 */
	public void drawOverScore(Graphics g, GameCanvas canvas, int x, int y, int score) {
		// TOP_RIGHT

		int sco = score;
		int W = 45;
		int DW = 0;
		if (sco >= 1000) {
			g.drawImage(GameObject.scoreImgs[(sco / 1000) % 10], x - W * 4 - DW
					* 4, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[(sco / 100) % 10], x - W * 3 - DW
					* 3, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[(sco / 10) % 10], x - W * 2 - DW
					* 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W, y, Graphics.TOP
					| Graphics.LEFT);
		} else if (sco >= 100) {
			g.drawImage(GameObject.scoreImgs[(sco / 100) % 10], x - W * 3 - DW
					* 3, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[(sco / 10) % 10], x - W * 2 - DW
					* 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W, y, Graphics.TOP
					| Graphics.LEFT);
		} else if (sco >= 10) {
			g.drawImage(GameObject.scoreImgs[(sco / 10) % 10], x - W * 2 - DW
					* 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W * 1, y,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(GameObject.scoreImgs[sco % 10], x - W * 1, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawDebug(Graphics g, GameCanvas canvas) {
		g.drawString("h:" + height, 10, 10, 0);
		g.drawString("sensor:" + sensorValue, 10, 25, 0);
		g.drawString("memory:" + Runtime.getRuntime().freeMemory() + "/"
				+ Runtime.getRuntime().totalMemory(), 10, 70, 0);
		g.drawString("r.seq:" + lastRecvSeq, 10, 115, 0);
		g.drawString("bt:" + PageCanvas.btstatus, 10, 130, 0);
		g.drawString("state:" + state, 10, 175, 0);
	}

	/**
	 * iconImgs[1] or [0] shows the music on or off state, and [3] or [2] shows the sound on or off
	 * state.
	 */
	public void drawSoundBtn(Graphics g, GameCanvas canvas) {
		g.drawImage(GameObject.iconImgs[4], 10, 10, Graphics.TOP
				| Graphics.LEFT);

		Image mimg = null;
		if (SoundPlayer.musicFlag) {
			mimg = GameObject.iconImgs[1];
		} else {
			mimg = GameObject.iconImgs[0];
		}

		g.drawImage(mimg, 260, 70, Graphics.TOP | Graphics.LEFT);
		Image simg = null;
		if (SoundPlayer.soundFlag) {
			simg = GameObject.iconImgs[3];
		} else {
			simg = GameObject.iconImgs[2];
		}
		g.drawImage(simg, 310, 70, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Buttons are anchored to the bottom of a 640-high, 360-wide area. The centre button appears
	 * only in single mode.
	 */
	public void drawGameOverBtn(Graphics g, GameCanvas canvas) {
		Image aimg = GameObject.gameOverImgs[GameObject.IMG_GO_BTN_RESTART];
		g.drawImage(aimg, 0, 640 - aimg.getHeight(), Graphics.TOP
				| Graphics.LEFT);

		if (playerMode == MODE_SINGLE) {
			aimg = GameObject.gameOverImgs[GameObject.IMG_GO_BTN_UPLOAD];
			g.drawImage(aimg, (360 - aimg.getWidth()) / 2,
					640 - aimg.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		aimg = GameObject.gameOverImgs[GameObject.IMG_GO_BTN_MENU];
		g.drawImage(aimg, 360 - aimg.getWidth(), 640
				- aimg.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	public void drawGameOver(Graphics g, GameCanvas canvas) {
		drawGameOverBtn(g, canvas);

		// This runs only on the frame the game ends, when height has just passed gameOverH - 1500.
		// With the 150-unit steps that gives (9000 - 7650) / 10 = 135.
		int ybase = getPosYFromH(gameOverH);
		int gap = 60;
		int ystart = 70;
		int ygap = 100;
		if (playerMode == MODE_SINGLE) {
			Image aimg = GameObject.gameOverImgs[GameObject.IMG_GO_TITLE];
			g.drawImage(aimg, (360 - aimg.getWidth()) / 2, ybase, Graphics.TOP | Graphics.LEFT);

			aimg = GameObject.gameOverImgs[GameObject.IMG_GO_SCORE];
			g.drawImage(aimg, (360 - aimg.getWidth()) / 2, ybase + 170, Graphics.TOP
					| Graphics.LEFT);

			// Shifts the right edge 25 px further per extra digit: 205, 230, 255 or 280. Scores of
			// 10000 or more keep the initial 213.
			int x = 213;
			int XW = 25;
			int sco = gameOverScore;
			if (sco < 10) {
				x = 205;
			} else if (sco < 100) {
				x = 230;
			} else if (sco < 1000) {
				x = 255;
			} else if (sco < 10000) {
				x = 280;
			}
			drawOverScore(g, canvas, x, ybase + 170 + 50, sco);
		} else {
			Image winOrLose = null;
			Image aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_BT_TITLE];
			if(aimg != null) {
				g.drawImage(aimg, (360 - aimg.getWidth()) / 2, ybase - 30, Graphics.TOP | Graphics.LEFT);
			}
			
			// Which column (left or right of centre by gap) and which row (ystart or ystart +
			// ygap) each character image takes depends on both masterFlag and player.winnerFlag.
			// winOrLose is image 10 when the master's player wins or the slave's player loses,
			// otherwise 11.
			if (GameSync.masterFlag) {
				if (player.winnerFlag) {
					winOrLose = GameObject.gameOverImgs[GameObject.IMG_OVER_BT_YOU_WIN];

					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_MILU_WIN];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 - gap, ybase + ystart,
							Graphics.TOP | Graphics.LEFT);

					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_ONION_LOSE];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 + gap, ybase + ystart
							+ ygap, Graphics.TOP | Graphics.LEFT);

				} else {
					winOrLose = GameObject.gameOverImgs[GameObject.IMG_OVER_BT_YOU_LOSE];
					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_ONION_WIN];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 - gap, ybase + ystart
							+ ygap, Graphics.TOP | Graphics.LEFT);

					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_MILU_LOSE];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 + gap, ybase + ystart,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (player.winnerFlag) {
					winOrLose = GameObject.gameOverImgs[GameObject.IMG_OVER_BT_YOU_LOSE];
					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_MILU_WIN];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 - gap, ybase + ystart
							+ ygap, Graphics.TOP | Graphics.LEFT);

					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_ONION_LOSE];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 + gap, ybase + ystart,
							Graphics.TOP | Graphics.LEFT);
				} else {
					winOrLose = GameObject.gameOverImgs[GameObject.IMG_OVER_BT_YOU_WIN];
					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_ONION_WIN];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 - gap - 20, ybase + ystart
							, Graphics.TOP | Graphics.LEFT);

					aimg = GameObject.gameOverImgs[GameObject.IMG_OVER_MILU_LOSE];
					g.drawImage(aimg, (360 - aimg.getWidth()) / 2 + gap + 20, ybase + ystart
							+ ygap, Graphics.TOP | Graphics.LEFT);
				}
			}
			if(winOrLose != null) {
				g.drawImage(winOrLose, (360 - winOrLose.getWidth()) / 2, ybase + 35, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void drawPause(Graphics g, GameCanvas canvas) {
		Image aimg = I18NResource.i18Imgs[I18NResource.IMG_PAUSE_PAGE];
		if(aimg != null) {
			g.drawImage(aimg, (360 - aimg.getWidth()) / 2, (640 - aimg
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawPassivePause(Graphics g, GameCanvas canvas) {
		Image aimg = I18NResource.i18Imgs[I18NResource.IMG_BT_PAUSE];
		if(aimg != null) {
			g.drawImage(aimg, (360 - aimg.getWidth()) / 2, (640 - aimg
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		

		// The font must be set before drawCenterString, which measures text with the same sfont.
		g.setFont(PageCanvas.sfont);
		g.setColor(0xffffff);
		int ygap = 27;
		int ystart = 268;
		drawCenterString(g, I18NResource.btLines[24], ystart);
		drawCenterString(g, I18NResource.btLines[25], ystart + ygap * 1);
	}

	/**
	 * Centres str on a 360-wide area. The width is measured with PageCanvas.sfont, so callers set
	 * that font first.
	 */
	private void drawCenterString(Graphics g, String str, int y) {
		int x = (360 - PageCanvas.sfont
				.stringWidth(str)) / 2;
		g.drawString(str, x, y, 0);
	}

	public void drawBtError(Graphics g, GameCanvas canvas) {
		g.setFont(PageCanvas.sfont);
		g.setColor(0xffffff);
		Image aimg = I18NResource.i18Imgs[I18NResource.IMG_BT_PAUSE];
		if(aimg != null) {
			g.drawImage(aimg, (360 - aimg.getWidth()) / 2, (640 - aimg
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		

		int ygap = 27;
		int ystart = 268;
		drawCenterString(g, I18NResource.btLines[10], ystart);
		drawCenterString(g, I18NResource.btLines[11], ystart + ygap * 1);
		drawCenterString(g, I18NResource.btLines[12], ystart + ygap * 2);
	}

    private long goTimeStamp = 0;
    private int goCount = 0;
    private int[] goIndexes = {0,1,2,1};
	/**
	 * Advances the animation count at most once per 600 ms of now and stops at 10. Frames cycle 0,
	 * 1, 2, 1, and after the tenth step the count rests on goIndexes[10 % 4], which is frame 2.
	 * goCount is never reset here.
	 */
	public void drawGo(Graphics g, GameCanvas canvas) {
        if(now > goTimeStamp && goCount < 10) {
        	goTimeStamp = now + 600;
            goCount++;
        }
    
		int index = goIndexes[goCount%goIndexes.length];
		Image aimg = GameObject.goImgs[index];
		g.drawImage(aimg, (360 - aimg.getWidth()) / 2, (640 - aimg
				.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		
		aimg = I18NResource.i18Imgs[I18NResource.IMG_GAME_PORTRAIT];
		g.drawImage(aimg, (360 - aimg.getWidth()) / 2, 147, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 蓝牙同步游戏状态
	 */
	public void syncGameState() {
		sync.recvGameState();
	}

	/**
	 * now is refreshed on every call, even in states where nothing else moves. During play, height
	 * rises by HEIGHT_INC and score is 3/10 of it; for example, height 1000 gives 300, capped at
	 * 999999. Both actors step before the collision checks, and every Flying object is tested
	 * against each actor. During the ending, height jumps 150 per frame, only the player moves and
	 * no collisions are checked.
	 */
	public void step() {
		now = System.currentTimeMillis();
		if (state == STATE_GAME_PLAY) {
			height += HEIGHT_INC;
			score = height * 3 / 10;
			if (score >= 999999) {
				score = 999999;
			}
			opponent.step();
			player.step();

			for (int i = 0; i < Cloud.CLOUD_NO; i++) {
				Cloud.clouds[i].step();
			}

			for (int i = 0; i < Flying.TOTAL_NO; i++) {
				Flying f = Flying.flyings[i];
				f.step();
				f.collisionCheck(opponent);
				f.collisionCheck(player);
			}

		} else if (state == STATE_GAME_ENDING) {
			// loop cloud
			height += 150;
			player.step();

			for (int i = 0; i < Cloud.CLOUD_NO; i++) {
				Cloud.clouds[i].step();
			}

			for (int i = 0; i < Flying.TOTAL_NO; i++) {
				Flying f = Flying.flyings[i];
				f.step();
			}
		}
	}

	/**
	 * 传感器测量返回的数值
	 * 
	 * @param value1_raw
	 * @param value2
	 */
	public void setSensorValue(int value1_raw, int value2) {
		sensorValue2 = value2;
		// The raw value is scaled by 1 + value2/60 and rounded half up for positive results. For
		// example, raw 100 with value2 30 gives 100 × 1.5 + 0.5 = 150.5, which truncates to 150.
		sensorValue = (int) (value1_raw * (1 + value2 / 60.0) + 0.5);
	}

	/**
	 * The simulation advances inside paint, so its speed follows the repaint rate. In the paused
	 * states step() only refreshes now. END draws nothing, and the GO screen draws only the
	 * background and the GO image.
	 */
	public void paint(Graphics g, GameCanvas canvas) {
		now = System.currentTimeMillis();
		if (state == STATE_GAME_END) {
			// 渲染引擎已经停止，不进行任何绘制
			return;
		}

		if (state == STATE_GAME_GO_BFORE_PLAY) {
			drawBackground(g, canvas);
			drawGo(g, canvas);
			return;
		}

		if (state == STATE_GAME_PLAY || state == STATE_GAME_PAUSED
				|| state == STATE_GAME_PASSIVE_PAUSED
				|| state == STATE_GAME_ENDING) {
			step();
		}

		drawBackground(g, canvas);
		drawCloud(g, canvas, true);

		// In dual mode the Flying objects and the opponent are hidden while the ending scrolls;
		// single mode keeps drawing them.
		if (state != STATE_GAME_ENDING || playerMode == MODE_SINGLE) {
			drawFlying(g, canvas);
		}

		if (playerMode != MODE_SINGLE && state != GameLogic.STATE_GAME_ENDING) {
			drawOpponent(g, canvas);
		}
		if ((state != GameLogic.STATE_GAME_ENDING && state != GameLogic.STATE_GAME_END)
				|| playerMode == MODE_SINGLE) {
			drawActor(g, canvas);
		}

		drawCloud(g, canvas, false);

		if (state == STATE_GAME_PLAY) {
			drawScore(g, canvas);

			drawSoundBtn(g, canvas);
		} else if (state == STATE_GAME_ENDING && height > gameOverH - 1500) {
			endGame();
			drawGameOver(g, canvas);
		}

		if (state == STATE_GAME_PAUSED) {
			drawPause(g, canvas);
		} else if (state == STATE_GAME_PASSIVE_PAUSED) {
			drawPassivePause(g, canvas);
		} else if (state == STATE_GAME_PLAY_BT_ERROR) {
			drawBtError(g, canvas);
		}
	}

	public static int lastSentSeq = 0;
	public static int lastRecvSeq = 0;

	/**
	 * Every caller passes cmdType 2, with statuses 102 (restart), 103 (pause), 104 (resume), 105
	 * (ending) and 106 (abort). It requires instance to be set.
	 */
	public static void sendSystemStatus(int cmdType, int status) {
		GameCommand cmd = GameCommand.newInstance();
		cmd.setSystemState(cmdType, status);
		instance.sync.sendGameCommand(cmd);
	}
	
}
