/*
 * Keeps a pool of 15 parallax clouds, 6 back and 9 front. Each step moves a cloud's height down,
 * by 15 for front clouds and 5 for back ones, and disables it once its screen Y is above -50. A
 * disabled cloud respawns through reset() after a delay, while its layer has fewer enabled clouds
 * than its quota. render() draws only the requested layer.
 */
package cc.jmap.games;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Cloud extends GameObject{
	public static final int TYPE_BACK=0;
	public static final int TYPE_FRONT=1;
	private int type=TYPE_BACK;
	private int image_index=0;
	private int posH=110;
	private long height=0;
	public static long lastHeight=2000;
	
	public static final int CLOUD_NO=15;
	public static final int BACK_CLOUD_NO=6;
	public static final int FRONT_CLOUD_NO=9;
	/**
	 * Indices 0 to 5 hold back clouds and 6 to 14 hold front clouds.
	 */
	static Cloud[] clouds=new Cloud[CLOUD_NO];
	private boolean enable=false;
	private static long lastBackRefresh=0L;
	private static long lastFrontRefresh=0L;
	public static int enableBackCount=0;
	public static int enableFrontCount=0;
	public int lastPosX=0;
	
	/**
	 * reset() is run first and its height is then overridden with a staggered start; for back
	 * cloud 2 that is 4200+2400+2*r, with r in 0..999. Each reset() increments the enabled counts,
	 * so after this they are 6 and 9.
	 */
	static void initAll(){
		for(int i=0;i<BACK_CLOUD_NO;i++){
			clouds[i]=new Cloud(TYPE_BACK);
			clouds[i].reset();
			clouds[i].height=4200+i*1200+i*GameLogic.ran.nextInt(1000);
		}
		for(int i=BACK_CLOUD_NO;i<CLOUD_NO;i++){
			clouds[i]=new Cloud(TYPE_FRONT);
			clouds[i].reset();
			clouds[i].height=6400+i*1800+i*GameLogic.ran.nextInt(1500);
		}
		lastHeight=14400;
	}
	
	static void refreashAll(){
		
	}
	
	public Cloud(int aType){
		type=aType;
	}
	/**
	 * Back clouds use images 7 to 12 and front clouds use 1 to 6. The shared refresh time is set 0
	 * to 3 s ahead.
	 */
	void reset(){
		int r=GameLogic.ran.nextInt(100);
		if(type==TYPE_BACK){
			image_index=7+r%6;
			lastBackRefresh=GameLogic.now+1000*(r%4);
			enableBackCount++;
		}
		if(type==TYPE_FRONT){
			image_index=1+r%6;
			lastFrontRefresh=GameLogic.now+1000*(r%4);
			enableFrontCount++;
		}
		posX=-30+GameLogic.ran.nextInt(290);
		// lastPosX belongs to each cloud, so only its own previous spot is avoided. For example, a
		// last position of 100 and a new one of 130 gives 200.
		if(posX<lastPosX+60&&posX>lastPosX-60){
			if(lastPosX<160){
				posX=lastPosX+100;
			}else{
				posX=lastPosX-100;
			}
		}
		lastPosX=posX;
		// Spawns 6400 to 6899 above the current game height.
		height =GameLogic.height+6400+GameLogic.ran.nextInt(500);
		lastHeight=height;
		enable=true;
	}
	void step(){
		if(enable){
			if(type==TYPE_FRONT){
				height-=15;
			}else{
				height-=5;
			}
			posH=GameLogic.getPosYFromH(height);
			if(posH<-50){
				enable=false;
				if(type==TYPE_FRONT){
					enableFrontCount--;
				}else{
					enableBackCount--;
				}
				
			}
		}else{
			// A back cloud respawns 7 s after the last back refresh time, and a front cloud after
			// 5 s.
			if(enableBackCount<BACK_CLOUD_NO&&type==TYPE_BACK&&(GameLogic.now-lastBackRefresh>7000L)){
				reset();
			}
			if(enableFrontCount<FRONT_CLOUD_NO&&type==TYPE_FRONT&&(GameLogic.now-lastFrontRefresh>5000L)){
				reset();
			}
		}
	}
	
	void render(Graphics g,GameCanvas canvas,boolean isBack){
		if(!enable) return;
		boolean drawFlag=false;
		if(isBack){
			if(type==TYPE_BACK){
				drawFlag=true;
			}
		}else{
			if(type==TYPE_FRONT){
				drawFlag=true;
			}
		}
		if(drawFlag){
			Image img=(Image)bgImgVec.elementAt(image_index);
			g.drawImage(img,posX,posH,Graphics.LEFT|Graphics.TOP);
		}
	}
}
