/*
 * Models one player's character in a two-device game. Each frame step() either steers from the
 * tilt sensor or, after a feather or UFO hit, drives height toward targetHeight; it then turns
 * height into screen Y and clamps the result. Only the active side reads the sensor and broadcasts
 * its state as GameCommands through sendStepState. The other device applies those commands through
 * the sync* methods, which overwrite position, height and hit state. render() picks an animation
 * frame from moveState and renderCount and draws the held crate icon.
 */
package cc.jmap.games;

import cc.jmap.games.net.GameCommand;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Actor  extends GameObject{
	public static final int STATE_HIT=30;
	public static final int STATE_FALL=32;

	public static final int STATE_C=2;
	public static final int STATE_C_NO=2;
	public static final int STATE_L=4;
	public static final int STATE_L_NO=3;
	public static final int STATE_R=8;
	public static final int STATE_R_NO=2;
	/**
	 * moveState also serves as the base index into the actor frames in render(), so its values
	 * select images.
	 */
	private int moveState=STATE_C;
	
	public static final int HIT_NONE=10;
	public static final int HIT_FEATHER=11;
	public static final int HIT_UFO=12;
	private int hitState=HIT_NONE;
	
	private static final int SPEED_NO=20;
	private static final int SPEED_SLOW=21;
	private static final int SPEED_FAST=22;
	private int speedType=SPEED_NO;
	
	/**
	 * height is the world height, which is converted to posY every step; targetHeight is where a
	 * feather or UFO hit stops moving it.
	 */
	private int targetHeight=400;
	private int height=400;
	private double posX=180;
	private int speed=0;
	private double vH=0; // vertical speed
	/**
	 * renderCount also throttles the type-3 step messages in sendStepState.
	 */
	private int renderCount=0;
	
	private boolean milu=true;

    
	private static final float X_SLOW=0.8f;
	private static final float X_FAST=1.9f;

	/**
	 * Sent with hit commands so the peer can disable the same flying object; 200 marks a hit
	 * caused by a crate rather than a flying object.
	 */
	private int lastFlyingHitID=-1;
	
	
	//Actor crate 
	public static final int CRATE_NONE=0;
	public static final int CRATE_FLASH=1;
	public static final int CRATE_FEATHER=2;
	private int crate=CRATE_NONE;
	public static String crateStatus="";
	
	public boolean winnerFlag=false;
	
	public Actor(boolean isMilu){
		milu=isMilu;
	}
	
	/**
	 * The master device controls the milu actor and the other device controls the second one, so
	 * exactly one side drives each actor.
	 */
	public boolean isActiveSide(){
		if(GameSync.masterFlag&&milu) return true;
		if((!GameSync.masterFlag)&&(!milu)) return true;
		return false;
	}
	
	public int getHitState(){
		return hitState;
	}
	
	/**
	 * Only one crate is held at a time; a second pickup is refused, which makes setCrateHit return
	 * false.
	 */
	public boolean addCrate(int item){
		if(crate==CRATE_NONE){
			crate=item;
			return true;
		}else{
			return false;
		}
	}
	/**
	 * A flash crate has no local effect here; it only sends command 7 from this side.
	 */
	public void useCrate(){
		if(crate==CRATE_FEATHER){
			useFeatherCrate();
			crate=CRATE_NONE;
		}else if(crate==CRATE_FLASH){
			this.useFlashCrate();
			crate=CRATE_NONE;
		}
	}
	
	public void reset(){
		crate=CRATE_NONE;
		hitState=HIT_NONE;
		moveState=STATE_C;
		targetHeight=400;
		renderCount=0;
		speed=0;
		posX=180;
		vH=0.0;
		// Placing height at screen row 100 and converting it back puts posY exactly on that row.
		height=GameLogic.getHFromPosY(100);
		posY=GameLogic.getPosYFromH(height);
	}
	
	public double getPosX(){
		return posX;
	}
	
	public int getPosY(){
		return posY;
	}
	
	/**
	 * pos10X is posX times ten, and the integer division drops the fraction (1805 gives 180). The
	 * hitStat parameter is not read, because the state is forced to HIT_FEATHER.
	 */
	void syncFeatherHit(int gameH,int pos10X,int h,int stat,int hitStat,int flyingID,int targetH){
		System.out.println("syncFeatherHit #1 state:"+hitState+"/th:"+targetH);
		if(!GameSync.masterFlag){
			GameLogic.height=gameH;
		}
		if(flyingID!=200){
			Flying.flyings[flyingID].disable();
		}
		posX=pos10X/10;
		height=h;
		moveState=stat;
		targetHeight=targetH;
		hitState=HIT_FEATHER;
		SoundPlayer.playFile(SoundPlayer.SOUND_EAT);
		System.out.println("syncFeatherHit #N state:"+hitState+"/th:"+targetH);
		
	}
	
	/**
	 * The feather lowers height by 1100 or 850, clamped at the height of screen row 100. For
	 * example, height 2000 gives a target of 900 or 1150. The score bonus is tiered: a score of
	 * 12000 adds 200, and a score of 100000 or more adds nothing.
	 */
	public void setFeatherHit(int flyingID){
		lastFlyingHitID=flyingID;
		int min_height=GameLogic.getHFromPosY(100);
		hitState=HIT_FEATHER;
		moveState=STATE_C;
		if(GameLogic.getPosYFromH(height)>400){
			targetHeight=height-1100;
		}else{
			targetHeight=height-850;
		}
		if(targetHeight<min_height){
			targetHeight=min_height;
		}
		checkBoundary();
		SoundPlayer.playFile(SoundPlayer.SOUND_EAT);
		if(GameLogic.score<5000){
			GameLogic.itemScore+=50;
		}else if(GameLogic.score<20000){
			GameLogic.itemScore+=200;
		}else if(GameLogic.score<50000){
			GameLogic.itemScore+=500;
		}else if(GameLogic.score<100000){
			GameLogic.itemScore+=1000;
		}
		sendStepState(GameCommand.CMD_ACTOR_HITFEATHER);
	}
	public void useFeatherCrate(){
		setFeatherHit(200);
	}
	
	
	/**
	 * Mirrors setUfoHit on the peer, adopting the sender's targetHeight instead of computing one.
	 */
	void syncUfoHit(int gameH,int pos10X,int h,int stat,int hitStat,int flyingID,int targetH){
		if(!GameSync.masterFlag){
			GameLogic.height=gameH;
		}
		if(flyingID!=200){
			Flying.flyings[flyingID].disable();
		}
		posX=pos10X/10;
		height=h;
		speedType=SPEED_NO;
		targetHeight=targetH;
		hitState=HIT_UFO;
		moveState=STATE_HIT;
		vH=-160;
		SoundPlayer.playFile(SoundPlayer.SOUND_HIT);
		System.out.println("syncUfoHit #N state:"+hitState+"/vH:"+vH);
		
	}

	/**
	 * vH starts at -160 and step() adds 16 each time, so height falls by 144, 128 and so on, about
	 * 720 in total over ten steps, before rising. At the tenth step vH reaches 0 and the frame
	 * switches to STATE_FALL. The hit ends once height passes targetHeight, which is capped at
	 * screen row 640.
	 */
	public void setUfoHit(int flyingID){
		lastFlyingHitID=flyingID;
		hitState=HIT_UFO;
		moveState=STATE_HIT;
		vH=-160;
		targetHeight=height+1100;
		int max_height=GameLogic.getHFromPosY(640);
		if(targetHeight>max_height){
			targetHeight=max_height;
		}
		checkBoundary();
		SoundPlayer.playFile(SoundPlayer.SOUND_HIT);
		ParatrooperMidlet.vibrate();
		sendStepState(GameCommand.CMD_ACTOR_HITUFO);
	}
	
	public void syncUseCrateFlash(){
		setUfoHit(200);
		crateStatus="syncUseCrateFlash(200)";
	}
	public void useFlashCrate(){
		crateStatus="useFlashCrate()";
		sendStepState(GameCommand.CMD_ACTOR_USE_FLASH);
	}
	/**
	 * Updates position and removes the crate object, but gives no crate to this actor. flyingID is
	 * always used as an index here.
	 */
	void syncCrateHit(int gameH,int pos10X,int h,int stat,int hitStat,int flyingID,int targetH){
		
		crateStatus="syncCrateHit:"+String.valueOf(flyingID);
		System.out.println("syncCrateHit #1 state:"+hitState+"/vH:"+vH);
		Flying.flyings[flyingID].disable();
		posX=pos10X/10;
		height=h;
		speedType=SPEED_NO;
		targetHeight=targetH;
		SoundPlayer.playFile(SoundPlayer.SOUND_EAT);
		
	}

	public boolean setCrateHit(int flyingID){
		// An even result from nextInt(100) gives a feather, so each kind has an even chance.
		int item=(GameLogic.ran.nextInt(100)%2==0?CRATE_FEATHER:CRATE_FLASH);
		boolean ret=addCrate(item);
		if(!ret){
			return false;
		}
		crateStatus="setCrateHit:"+String.valueOf(flyingID);
		lastFlyingHitID=flyingID;
		checkBoundary();
		SoundPlayer.playFile(SoundPlayer.SOUND_EAT);
		ParatrooperMidlet.vibrate();
		sendStepState(GameCommand.CMD_ACTOR_HITCRATE);
		return true;
	}
	
	/**
	 * Nothing is clamped in game state 5. posY is pinned at 50 at the top but not at the bottom,
	 * where passing 606 ends the game on the active side.
	 */
	public void checkBoundary(){
		if(GameLogic.instance.getState()==GameLogic.STATE_GAME_ENDING){
			return;
		}
		if(posX<35){
			posX=35;
		}else if(posX>326){
			posX=326;
		}
		if(posY<50){
			posY=50;
			height=GameLogic.getHFromPosY(posY);
		}else if(posY>606){ //to the bottom
			if((GameLogic.instance.getState()==GameLogic.STATE_GAME_PLAY)&&isActiveSide()){
				sendStepState(GameCommand.CMD_ACTOR_LOSE);
			}
			if(isActiveSide()){
				GameLogic.instance.endingGame();
			}
			
		}
	}

	/**
	 * During a hit only posX is taken from the peer; the local step() keeps driving height.
	 */
	void syncStep(int gameH,int pos10X,int h,int stat,int hitStat,int speedTy,int targetH){
		if(!GameSync.masterFlag){
			GameLogic.height=gameH;
		}
			hitState=hitStat;
			if(hitState!=HIT_NONE){
				System.out.println("onion sync step:"+hitState+" x:"+posX+"/h:"+height+"/th:"+targetHeight+"/vH:"+vH);
			}
			if(hitState==HIT_NONE){
				posX=pos10X/10;
				height=h;
				moveState=stat;
				speedType=speedTy;
			}else{
				posX=pos10X/10;
			}
	}

	void step(){
		// If |sensor| is at most 8, the actor centres; up to 25 it moves slow; beyond 25 it moves
		// fast. A negative value moves right, so -30 adds 1.9 to posX and 7 to height.
		int B=8;
		int B2=25;
		if(hitState==HIT_NONE){
			if(isActiveSide()){
				if((GameLogic.sensorValue>=-B)&&(GameLogic.sensorValue<=B)){
					moveState=STATE_C;
					speedType=SPEED_NO;
				}else if(GameLogic.sensorValue<-B2){
					moveState=STATE_R;
					speedType=SPEED_FAST;
				}else if(GameLogic.sensorValue<-B){
					moveState=STATE_R;
					speedType=SPEED_SLOW;
				}else if(GameLogic.sensorValue>B2){
					moveState=STATE_L;
					speedType=SPEED_FAST;
				}else if(GameLogic.sensorValue>B){
					moveState=STATE_L;
					speedType=SPEED_SLOW;
				}
			}
			// Height still grows by 2 while centred, so the actor keeps descending.
			int h_inc=2; //height increment per step
			if(moveState==STATE_C){
				speed=0;
			}else if(moveState==STATE_R){ //right
				if(speedType==SPEED_FAST){
					posX+=X_FAST;
					h_inc=7;
					speed=2;
				}else if(speedType==SPEED_SLOW){
					posX+=X_SLOW;
					h_inc=3;
					speed=1;
				}
			}else if(moveState==STATE_L){ //left
				if(speedType==SPEED_FAST){
					posX-=X_FAST;
					h_inc=7;
					speed=2;
				}else if(speedType==SPEED_SLOW){
					posX-=X_SLOW;
					h_inc=3;
					speed=1;
				}
			}
			height+=h_inc;
			sendStepState(GameCommand.CMD_ACTOR_STEP);
		}else if(hitState==HIT_FEATHER){
			if(targetHeight<height){
				// Each step closes 1/20 of the gap plus 10. From 2000 to 900 that is 65 per step,
				// so height can overshoot below the target by less than one step.
				int diff=(height-targetHeight)/20+10;
				height-=diff;
			}else{
				hitState=HIT_NONE;
			}
		}else if(hitState==HIT_UFO){
			vH+=16; //acceleration
			height+=(int)vH;
			if(vH>-10){
				moveState=STATE_FALL;
			}
			if(targetHeight<height){
				hitState=HIT_NONE;
			}
		}
		posY=GameLogic.getPosYFromH(height);
		checkBoundary();//to check boundary
	}
	
	/**
	 * The crate slot is drawn at a fixed bottom-left position, with the feather or flash icon over
	 * it.
	 */
	void drawCrate(Graphics g,GameCanvas canvas){
		Image img=null;
		img=(Image)GameObject.itemImgVec.elementAt(2);
		g.drawImage(img,13,560,Graphics.LEFT|Graphics.TOP);
		if(crate==CRATE_FEATHER){
			img=(Image)GameObject.flyingImgVec.elementAt(Flying.IMG_FEATHER_START);
			g.drawImage(img,11,569,Graphics.LEFT|Graphics.TOP);
		}else if(crate==CRATE_FLASH){
			img=(Image)GameObject.flyingImgVec.elementAt(Flying.IMG_FLASH);
			g.drawImage(img,20,568,Graphics.LEFT|Graphics.TOP);
		}
	}
		
	void render(Graphics g,GameCanvas canvas){
		renderCount++;
		int img_index=0;
		int cc1=0; //cycle count 1
		int offset=0;
        // Frames for the second actor start 10 entries later in actorImgVec.
        offset=milu?0:10;
		if(speed==1){ //slow movement animates at a fifth of the rate
			cc1=renderCount/5;
		}else{
			cc1=renderCount;
		}
		if(moveState==STATE_C){
			img_index=moveState+cc1%2; //2-3
		}else if(moveState==STATE_L){
			img_index=moveState+cc1%3; //4-6
		}else if(moveState==STATE_R){
			img_index=moveState+cc1%2; //8-9
		}else if(moveState==STATE_HIT){
			img_index=1; //1
		}else if(moveState==STATE_FALL){
			img_index=0; //0
		}
		if(GameLogic.instance.getState()==GameLogic.STATE_GAME_ENDING){ //falling
				img_index=0;
		}
		img_index+=offset;
		Image img=(Image)GameObject.actorImgVec.elementAt(img_index);
        if(milu){
           g.drawImage(img,(int)posX-50,posY-45,Graphics.LEFT|Graphics.TOP);		
        }else{
          // The second actor is drawn only when playerMode is not 0.
          if(GameLogic.playerMode!=GameLogic.MODE_SINGLE)g.drawImage(img,(int)posX-39,posY-47,Graphics.LEFT|Graphics.TOP);
        }
        
        if(crate!=CRATE_NONE){
        	drawCrate(g,canvas);
        }
	}
	
	/**
	 * Types 4 to 7 send lastFlyingHitID in the slot where type 3 sends speedType. Type 3 goes out
	 * only on every third render while unhit. Other types, such as 8, send a command without actor
	 * state.
	 */
	private void sendStepState(int cmdType){
		if(isActiveSide()){
			GameCommand cmd=GameCommand.newInstance();
			if(cmdType==GameCommand.CMD_ACTOR_HITUFO||(cmdType==GameCommand.CMD_ACTOR_HITFEATHER)||(cmdType==GameCommand.CMD_ACTOR_HITCRATE)||(cmdType==GameCommand.CMD_ACTOR_USE_FLASH)){
				cmd.setActorState(cmdType,GameLogic.height,(int)(posX*10),height,moveState,hitState,lastFlyingHitID,targetHeight);
			}else{
				if(cmdType==GameCommand.CMD_ACTOR_STEP){
					if((renderCount%3!=0)&&hitState==HIT_NONE) return; //rate controller
					cmd.setActorState(cmdType,GameLogic.height,(int)(posX*10),height,moveState,hitState,speedType,targetHeight);
				}
			}
			GameLogic.instance.sync.sendGameCommand(cmd);
		}
	}
    
}
