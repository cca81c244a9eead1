/*
 * Full-screen game canvas that maps touches to game actions by GameLogic state and fixed screen
 * regions, storing any exception's text in PageCanvas.btstatus.
 */
package cc.jmap.games;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GCanvas extends GameCanvas {
    
    public GCanvas(){
        // Passing true suppresses key events for the game keys, as defined by GameCanvas.
        super(true);
        setFullScreenMode(true);    
    }
    
    public Graphics getGraphics(){
        return super.getGraphics();
    }
    
    //触摸事件
    protected void pointerPressed(int x, int y) {
    	try{
    		if (GameLogic.instance.getState() == GameLogic.STATE_GAME_END) {
    			// At the game end the strip below y 520 splits at x 120 and 240: left restarts, right
    			// returns to the menu, and the middle uploads the score only in single play.
    			if(y>520 && x<120){//重新开始
    				GameLogic.restartGame();
    			}else if(y>520 && x>240){
    				GameLogic.backToMenu();
    			}else if(y>520 && x<=240 && x>=120){
    				if(GameLogic.playerMode == GameLogic.MODE_SINGLE){
    					GameLogic.uploadScore();
    				}
    			}    				
    		} else if (GameLogic.instance.getState() == GameLogic.STATE_GAME_PAUSED){    					
    			// Touches with y from 321 to 339 fall in both ranges, and the back branch wins
    			// because it is tested first.
    			if(y>320 && y<460){//back 
    				GameLogic.abortGame();	
    				GameLogic.backToMenu();
    			}else if (y<340 &&y>240){//resume
    				GameLogic.instance.resumeGame();
    			}
    		}else if(GameLogic.instance.getState() == GameLogic.STATE_GAME_PASSIVE_PAUSED){
    			if(y>320 && y<460){//back 
    				GameLogic.abortGame();	
    				GameLogic.backToMenu();
    			}
    		}else if(GameLogic.instance.getState() == GameLogic.STATE_GAME_PLAY_BT_ERROR){
    			if(y>320 && y<460){//back 
    				GameLogic.abortGame();	
    				GameLogic.backToMenu();
    			}
    		}else if(GameLogic.instance.getState() == GameLogic.STATE_GAME_PLAY){
    			// The pause corner is tested first, so it wins wherever it overlaps another
    			// region.
    			if(y<100 && x < 100){//pause
    				GameLogic.instance.pauseGame();    					
    			}else if (x < 120 && y > 530){//use crate
    				GameLogic.instance.getActiveActor().useCrate();
    			}else if(y>30 && y<130 && x<360 && x>310){
    				SoundPlayer.toggleSoundState();
    				repaint();
    			}else if(y>30 && y<130 && x<310 && x>240){
    				SoundPlayer.toggleMusicState();
    				repaint();
    			}
    		}else if (GameLogic.instance.getState() == GameLogic.STATE_GAME_GO_BFORE_PLAY){
    			GameLogic.instance.GoToPlay();
    		}
    	}catch(Exception e){
	    	// Any exception is reduced to its text for display, and the touch is dropped.
	    	PageCanvas.btstatus = e.toString() ;
    	}
    }
}
