/*
 * Runs a game loop on its own thread, created already paused in the constructor until startEngine
 * or checkPause clears the pause flag. Each frame syncs GameLogic with the server, steps it,
 * paints to the canvas and sleeps to hold the requested rate. While paused it polls every 400 ms,
 * still syncing. checkPause pauses the game when the canvas is hidden and resumes it when shown
 * again. The static repaint lets other code force a frame through the last-built instance.
 */
package cc.jmap.games;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameEngine implements Runnable {

	private GCanvas canvas;
	private int fps;

	/**
	 * Set by the constructor so the static repaint can reach the most recent engine.
	 */
	private static GameEngine instance=null;
	
	GameLogic logic;

	private Thread engineThread = null;
	
	private volatile boolean pauseEngineFlag=true, threadRunning=true;
	
	public static double currentFps=0;
	
	private int fpscount=0;

	public GameEngine(int iterationsPerSecond) {
		instance=this;
		
		//create class canvas that extends Canvas display
		canvas = new GCanvas();
		this.fps = iterationsPerSecond;
		//create the object that implement the logic of the application
		logic = new GameLogic();
		logic.initLevel();
		threadRunning=true;
		pauseEngineFlag=true;	
	
		engineThread = new Thread(this);
		engineThread.start();
	}

	public Displayable getDrawingArea() {
		return canvas;
	}
	public void startEngine() {
		fpscount=0;
		pauseEngineFlag=false;
	}
	public void stopEngine() {
		try {
			threadRunning=false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void resumeEngine() {
		pauseEngineFlag=false;
		fpscount=0;
	}
	public void pauseEngine() {
		pauseEngineFlag=true;
		logic.pauseGame();
	}
	public void paint(Graphics g) {
		// Equality tests the whole key bitmask, so sensorValue moves by 8 per painted frame only
		// when right or left is the sole key held.
		int kst=canvas.getKeyStates();
		if (kst!=GameCanvas.UP_PRESSED) {
			if (kst==GameCanvas.RIGHT_PRESSED) GameLogic.sensorValue+=8;
			else if (kst==GameCanvas.LEFT_PRESSED) GameLogic.sensorValue-=8;
		}
		logic.paint(g, canvas);
	}
	public static void repaint()
	{
		if(instance!=null)
		{
			instance.paint(instance.canvas.getGraphics());
			instance.canvas.flushGraphics();
		}
	}	
	public void checkPause() {
		long currentTime=System.currentTimeMillis();
		
		//allow the game time to start, otherwise too many keys are pressed buffered. 
		if(currentTime-ParatrooperMidlet.gameDisplaytime<1000) return;
		// While the game is in a nonzero player mode, pausing is ignored for its first 5 seconds.
		if(currentTime-GameLogic.startTime<=5000 && GameLogic.playerMode!=GameLogic.MODE_SINGLE) return;
		if(GameLogic.state==GameLogic.STATE_GAME_PLAY || GameLogic.state==GameLogic.STATE_GAME_ENDING) {
			if (!pauseEngineFlag && !canvas.isShown()) { 
				pauseEngineFlag=true;
				GameLogic.instance.pauseGame();
				GameLogic.pauseTime=System.currentTimeMillis();
			}
			else if (pauseEngineFlag && canvas.isShown()) {
				pauseEngineFlag=false;
				GameLogic.instance.resumeGame();
				if (GameLogic.pauseTime>0) {
					// shift the start time by the time spent paused
					currentTime=System.currentTimeMillis();
					// Paused time is removed from elapsed time, so game timing and the fps figure
					// resume where they stopped.
					GameLogic.startTime+=currentTime-GameLogic.pauseTime;
					GameLogic.pauseTime=0;
				}
			}
		}
	}
	
	// run method implementation for a runnable type
	public void run() {
		
		long time = 0,timeToSleep=0;
		while(threadRunning) {												// loop until stopped
			try {
				while(pauseEngineFlag && threadRunning) {
					checkPause();
					Thread.sleep(400);
					logic.syncGameState();					// synchronize the game with the server while paused
				}
				if (!threadRunning) break;								// stopped while paused: no frame on a closed display

				try {
					time = System.currentTimeMillis();					// gets the current time
		
					logic.syncGameState();							// synchronize the game with the server
					logic.step();										// increment all the moving objects
					
					paint(canvas.getGraphics());								// draw the frame
					
					canvas.flushGraphics();
					
					timeToSleep = System.currentTimeMillis() - time;	// evaluate the computational time
					// With fps 20 the frame budget is 50 ms; a 12 ms frame sleeps 38 ms.
					timeToSleep = (1000/fps) - timeToSleep;			// evaluate the time to reach fps
					timeToSleep = timeToSleep>0 ? timeToSleep : 0;		// time to sleep cannot be negative
					Thread.sleep(timeToSleep);							// sleep for that time
				
					// With 50 counted frames over 2000 ms this gives 250, then 25.0, keeping one
					// truncated decimal.
					if (time-GameLogic.startTime!=0) currentFps=(double)(int)((fpscount++*10000.0)/(time-GameLogic.startTime))/10; 
				} catch (Exception ex) {
					// Frame errors are shown as a status text instead of ending the loop.
					PageCanvas.btstatus=ex.toString();
				}
	
				checkPause();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
}
