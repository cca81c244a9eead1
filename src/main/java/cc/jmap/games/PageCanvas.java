/*
 * Draws and drives the game's menu pages on a full-screen touch canvas: the brand page with its
 * language picker, the main menu, two help pages, and the Bluetooth two-player flow for a host
 * (master) or a joiner (slave). One int state decides what paint draws and how pointerPressed
 * reads a tap, using fixed pixel regions laid out for a 360x640 screen. Bluetooth code calls the
 * static callbacks through the static instance, so a canvas must be constructed before any of them
 * runs. mainPage and sfont are loaded only by initOthers, so it must run before any page other
 * than the brand page is painted. Found devices live in BTClient.devices and are shown five to a
 * page.
 */
package cc.jmap.games;

import cc.jmap.games.net.BTClient;
import cc.jmap.games.net.ClientConnectThread;
import cc.jmap.games.net.GameCommand;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageCanvas extends Canvas {

	/**
	 * Page ids; the current one is kept in state and matched by both paint and pointerPressed.
	 */
	public static final int PAGE_BRAND 				= 0;
	public static final int PAGE_MAIN 				= 1;
	public static final int PAGE_MAIN_HELP_1		= 2;
	public static final int PAGE_MAIN_HELP_2		= 3;
	public static final int PAGE_MAIN_TWO_CHOOSE	= 4; // choose master or slave
	public static final int PAGE_MAIN_TWO_MASTER_WAIT	= 5;
	public static final int PAGE_MAIN_TWO_MASTER_READY_TO_PLAY	= 6;
	public static final int PAGE_MAIN_TWO_SLAVE_DISCOVERING		= 7;
	public static final int PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES	= 8;
	public static final int PAGE_MAIN_TWO_SLAVE_CONNECTING		= 9;
	public static final int PAGE_MAIN_TWO_SLAVE_CONNECTED		= 10;
	public static final int PAGE_MAIN_TWO_CONNECTING_ERROR		= 11;
	
	private int state = PAGE_BRAND;
	
	
	private Image brandPage = null;
	private Image mainPage = null;
	
	/**
	 * These arrays are static, so every canvas shares them; btIcons is public so other classes can
	 * draw the same Bluetooth art.
	 */
	private static Image[] langIcons = new Image[3];
	private static Image[] helpIcons = new Image[2];
	public  static Image[] btIcons = new Image[7];
	
	private ParatrooperMidlet midlet = null;
	
	/**
	 * Stays null until initOthers runs; drawCenterString measures with it.
	 */
	public static Font sfont = null;
	
	/**
	 * Free-text status overwritten by setBTStatus and the tap and connect paths; only drawDebug
	 * displays it.
	 */
	public static String btstatus = "";
	/**
	 * Set by the constructor; every static callback dereferences it and throws
	 * NullPointerException if no canvas exists yet.
	 */
	public static PageCanvas instance = null;
	
	/**
	 * Only ever incremented; the shown page is this value modulo the page count, so it wraps. With
	 * 12 devices (3 pages), a value of 4 shows page 1.
	 */
	private static int btSelectPage = 0;
	
	/**
	 * Holds the most recently started connect thread; each connect or services callback replaces
	 * it.
	 */
	private static ClientConnectThread clientThread = null;
	
	/**
	 * Everything shares one try, so an IOException on any image skips the loads after it; if
	 * help_box.png fails, BTClient.initData never runs.
	 */
	public void initOthers(){
		try {
			sfont = Font.getFont(
					Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, 
					Font.SIZE_SMALL);
			
			I18NResource.init();
			mainPage = Image.createImage("/main/main.png"); 
			helpIcons[0] = Image.createImage("/main/help_box.png");
			helpIcons[1] = Image.createImage("/main/help_check.png");
			
			BTClient.initData();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public int getState(){
		return state;
	}
	
	public static void setI18N(){
		
	}
	
	/**
	 * An IOException while loading skips the remaining images and leaves their slots null. midlet
	 * and instance are still set afterwards.
	 */
	public PageCanvas( ParatrooperMidlet parent ){
		setFullScreenMode(true);
		
		try {
			brandPage = Image.createImage("/brand/brand.png"); 
			langIcons[0] = Image.createImage("/brand/btn_en.png");
			langIcons[1] = Image.createImage("/brand/btn_tc.png");
			langIcons[2] = Image.createImage("/brand/btn_sc.png");
			
			btIcons[0] = Image.createImage("/bt/box01.png");
			btIcons[1] = Image.createImage("/bt/box02.png");
			btIcons[2] = Image.createImage("/bt/box03.png");
			btIcons[3] = Image.createImage("/bt/bt_go.png");
			
			btIcons[4] = Image.createImage("/bt/bt_go2.png");
			
			btIcons[5] = Image.createImage("/bt/bt_light.png");
			btIcons[6] = Image.createImage("/bt/bt_light2.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		midlet = parent;
		instance = this;
	}
	
	/**
	 * Any exception from stopping the sync, for example when no game has been created yet, is
	 * swallowed so the return to the menu always happens.
	 */
	public void showMain(){
		try {
			ParatrooperMidlet.engine.logic.sync.stopAndReset();
		} catch (Exception e) {
			
		}
		state = PAGE_MAIN;
		repaint();
	}
	
	public void showTwoChoose(){
		state = PAGE_MAIN_TWO_CHOOSE;
		repaint();
	}
	
	/**
	 * Called from outside the canvas. The error page draws fixed text lines, so the reason is
	 * visible only through btstatus.
	 */
	public static void goError(String reason){
		instance.state = PAGE_MAIN_TWO_CONNECTING_ERROR;
		btstatus = reason;
		instance.repaint();
	}
	
	public void showMaster(){
		System.out.println("showMaster");
	}
	
	public void showSlave(){
		System.out.println("showSlave");
	}
	
	public void showHelp(){
		state = PAGE_MAIN_HELP_1;
		repaint();
	}
	
	/**
	 * Centres against the 360-pixel width using sfont metrics; a 100-pixel string lands at x=130.
	 * It draws with whatever font is current, so callers set sfont first to keep the measure and
	 * the drawing in step.
	 */
	private void drawCenterString(Graphics g,String text,int y){
		int x = ( 360 - sfont.stringWidth(text) ) / 2;
		g.drawString(text, x, y, 0);
	}
	
	/**
	 * The three menu buttons sit at y 200, 290 and 380, inside the tap bands 180-280, 280-370 and
	 * 370-460 in pointerPressed. The quit button's y uses the help image's height, so both bottom
	 * buttons share one baseline.
	 */
	private void drawMain( Graphics g ){
		int x = 60;
		int y = 200;
		int ygap = 90;
		g.drawImage( mainPage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_MAIN_LOGO], (360-I18NResource.i18Imgs[I18NResource.IMG_MAIN_LOGO].getWidth())/2, 0, Graphics.LEFT | Graphics.TOP);
		
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_MAIN_START], x , y , Graphics.LEFT | Graphics.TOP); // single
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_MAIN_TWO],x , y+ygap*1 , Graphics.LEFT | Graphics.TOP); // two
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_MAIN_RANK], x , y+ygap*2 , Graphics.LEFT | Graphics.TOP); // high score

		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_MAIN_HELP] , 0, 640-I18NResource.i18Imgs[I18NResource.IMG_MAIN_HELP].getHeight() , Graphics.LEFT | Graphics.TOP); //help
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_MAIN_EXIT], 360-I18NResource.i18Imgs[I18NResource.IMG_MAIN_EXIT].getWidth() , 640-I18NResource.i18Imgs[I18NResource.IMG_MAIN_HELP].getHeight() , Graphics.LEFT | Graphics.TOP); // quit
	}
	
	/**
	 * The host and join rows match the tap regions y 220-350 and 380-465. The last-device row at
	 * 480 matches 465-550.
	 */
	private void drawMasterSlaveSelect(Graphics g){
		int x = 50;
		int ygap = 30;
		
		g.drawImage( mainPage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( btIcons[0], 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( btIcons[1], 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_TWO_HOST], 0, 175, Graphics.LEFT | Graphics.TOP);
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_TWO_GUEST], 0, 345, Graphics.LEFT | Graphics.TOP);
		
		g.drawImage( btIcons[3], 270, 235, Graphics.LEFT | Graphics.TOP);
		g.drawImage( btIcons[3], 270, 400, Graphics.LEFT | Graphics.TOP);
		
		Font PLAIN_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(PLAIN_SMALL);
		
		g.setColor(0xffffff);
		g.drawString(I18NResource.btLines[0], x, 230, Graphics.LEFT | Graphics.TOP);
		g.drawString(I18NResource.btLines[1], x, 230+ygap*1, Graphics.LEFT | Graphics.TOP);
		
		g.drawString(I18NResource.btLines[2], x, 400, Graphics.LEFT | Graphics.TOP);
		g.drawString(I18NResource.btLines[3], x, 400+ygap*1, Graphics.LEFT | Graphics.TOP);
		
		//last device
		if( ! BTClient.lastServerFriendlyName.equals("") ){
			g.drawImage( btIcons[3], 270, 480, Graphics.LEFT | Graphics.TOP);
			g.drawString(I18NResource.btLines[4], x, 480, Graphics.LEFT | Graphics.TOP);
			g.drawString(BTClient.lastServerFriendlyName, x, 480+ygap*1, Graphics.LEFT | Graphics.TOP);
		}
		else{
			g.drawImage( btIcons[4], 270, 480, Graphics.LEFT | Graphics.TOP);
			g.drawString(I18NResource.btLines[4], x, 480, Graphics.LEFT | Graphics.TOP);
			g.drawString(I18NResource.btLines[20], x, 480+ygap*1, Graphics.LEFT | Graphics.TOP);
		}
		
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_TWO_BACK] , 360-I18NResource.i18Imgs[I18NResource.IMG_TWO_BACK].getWidth(), 640-I18NResource.i18Imgs[I18NResource.IMG_TWO_BACK].getHeight() , Graphics.LEFT | Graphics.TOP); //quit
	}
	
	/**
	 * Serves both host pages and differs only in the two text lines and the button image chosen by
	 * state.
	 */
	private void drawMaster(Graphics g){
		g.setFont(sfont);
		g.setColor(0xffffff);
		
		int ygap = 30;
		g.drawImage( mainPage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( btIcons[2], 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_TWO_HOST], 0, 180, Graphics.LEFT | Graphics.TOP);
		Image img = I18NResource.i18Imgs[I18NResource.IMG_TWO_BACK];
		g.drawImage( img , 360-img.getWidth(), 640-img.getHeight(), Graphics.LEFT | Graphics.TOP);
		
		
		if( state == PAGE_MAIN_TWO_MASTER_WAIT ){
			
			drawCenterString(g,I18NResource.btLines[16], 250);
			drawCenterString(g,I18NResource.btLines[17], 250+ygap*1);
			
			img = I18NResource.i18Imgs[I18NResource.IMG_TWO_START_DISABLED];
			g.drawImage( img , (360-img.getWidth())/2, 450, Graphics.LEFT | Graphics.TOP);
		}
		else if( state == PAGE_MAIN_TWO_MASTER_READY_TO_PLAY ){
		
			drawCenterString(g,I18NResource.btLines[18], 250);
			drawCenterString(g,I18NResource.btLines[19], 250+ygap*1);
			
			img = I18NResource.i18Imgs[I18NResource.IMG_TWO_START];
			g.drawImage( img , (360-img.getWidth())/2, 440, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Serves the four joiner pages. Each one repaints the background, banner and quit button, then
	 * its own content.
	 */
	private void drawSlave(Graphics g){
		g.setFont(sfont);
		g.setColor(0xffffff);
		
		int x = 100;
		int ygap = 30;
		int y = 0;
		g.drawImage( mainPage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( btIcons[2], 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_TWO_GUEST], 0, 180, Graphics.LEFT | Graphics.TOP);
		
		Image img = I18NResource.i18Imgs[I18NResource.IMG_TWO_BACK];
		g.drawImage( img , 360-img.getWidth(), 640-img.getHeight(), Graphics.LEFT | Graphics.TOP);
		
		if( state == PAGE_MAIN_TWO_SLAVE_DISCOVERING ){
			drawCenterString(g,I18NResource.btLines[2], 250);
			drawCenterString(g,I18NResource.btLines[3], 250+ygap*1);
			drawCenterString(g,BTClient.lastFoundDeviceName, 250+ygap*2);
		
			// The cancel button is drawn only while BTClient allows cancelling; the tap handler
			// checks the same condition again.
			if( BTClient.canCancel() ){
				img = I18NResource.i18Imgs[I18NResource.IMG_BT_STOP_SEARCH];
				g.drawImage( img , (360-img.getWidth())/2, 440, Graphics.LEFT | Graphics.TOP);
			}
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES ){
			// Six row backgrounds 53 pixels apart from y=230: five device rows plus a sixth for
			// page info. This grid is the one pointerPressed divides by 53.
			img = btIcons[6];
			x = (360-img.getWidth())/2;
			y = 230;
			ygap = 53;
			
			for(int i=0;i<6;i++){
				g.drawImage( img, x, y+ygap*i, Graphics.LEFT | Graphics.TOP);
			}
			y = 230;
			
			int total_page = getDeviceTotalPage();
			
			int now_page = btSelectPage%total_page;
			
			
			
			g.setColor(0xffffff);
			
			if( BTClient.devices.size() == 0 ){
				String text = I18NResource.btLines[23];
				x = (360-sfont.stringWidth(text))/2;
				g.drawString(  text, x, y+ygap*0+8, Graphics.LEFT | Graphics.TOP);
				return ;
			}
			
			// Covers the five indices of the current page; page 1 covers 5 to 9. i%5 gives the
			// row, and indices past the list end are skipped.
			for(int i=now_page*5;i<(now_page+1)*5;i++){
				
				if( i < BTClient.devices.size() ){
				
					try {
						RemoteDevice device = (RemoteDevice)BTClient.devices.elementAt(i);
						// A null entry leaves its row blank.
						if( device == null ) continue;
						
						String name = BTClient.getFriendlyName(device);
						x = (360-sfont.stringWidth(name))/2;
						drawCenterString(g,name, y+ygap*(i%5)+8);
						
					} catch (Exception e) {
						// A failure on one device is recorded in the status and the loop moves on
						// to the next.
						setBTStatus("e1A "+e.getMessage());
					}
				}
				
			}
			
			// Page info goes on the sixth row only when there is more than one page, reading for
			// example the label followed by " 2/3".
			if( total_page > 1 ){
				String pageInfo = I18NResource.btLines[22];
				pageInfo+=" "+(now_page+1)+"/"+total_page;
				
				x = (360-sfont.stringWidth(pageInfo))/2;
				g.drawString(  pageInfo, x, y+ygap*5+8, Graphics.LEFT | Graphics.TOP);
			}
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_CONNECTING ){
			drawCenterString(g,I18NResource.btLines[6], 250);
			drawCenterString(g,I18NResource.btLines[7], 250+ygap*1);
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_CONNECTED ){
			drawCenterString(g,I18NResource.btLines[8], 250);
			drawCenterString(g,I18NResource.btLines[9], 250+ygap*1);
		}
	}
	
	/**
	 * Shown after a failed connect or a discovery that found no devices. Only the quit tap leaves
	 * it.
	 */
	private void drawClientConnectError(Graphics g){
		g.setFont(sfont);
		g.setColor(0xffffff);
		int ygap = 30;
		g.drawImage( mainPage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( btIcons[2], 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage( I18NResource.i18Imgs[I18NResource.IMG_TWO_GUEST], 0, 180, Graphics.LEFT | Graphics.TOP);
		Image img = I18NResource.i18Imgs[I18NResource.IMG_TWO_BACK];
		g.drawImage( img , 360-img.getWidth(), 640-img.getHeight(), Graphics.LEFT | Graphics.TOP);
		
		drawCenterString(g,I18NResource.btLines[10], 250);
		drawCenterString(g,I18NResource.btLines[11], 250+ygap*1);
		drawCenterString(g,I18NResource.btLines[12], 250+ygap*2);
		drawCenterString(g,I18NResource.btLines[13], 250+ygap*3);
		
	}
	
	/**
	 * Paints a black 100-pixel strip at the top with the current state number and btstatus in red.
	 */
	private void drawDebug(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0, 0, 360, 100);
		
		g.setFont(sfont);
		g.setColor(0xff0000);
		
		int x = 5;
		int ygap = 22;
		
		g.drawString( "state:"+state, x, ygap*0, Graphics.LEFT | Graphics.TOP);
		g.drawString( "bt.status:"+btstatus, x, ygap*1, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Overwrites the previous status; nothing is kept.
	 */
	public static void setBTStatus( String status ){
		
		btstatus = status;
	}
	

	/**
	 * A state not listed below draws nothing.
	 */
	public void paint(Graphics g){
		
		if( state == PAGE_BRAND ){
			g.drawImage( brandPage, 0, 0, Graphics.LEFT | Graphics.TOP);
			
			// language buttons at the bottom
			
			g.drawImage( langIcons[0], 0, 640-langIcons[0].getHeight(), Graphics.LEFT | Graphics.TOP);
			// Left, centre and right buttons; pointerPressed splits the bottom strip into the same
			// thirds.
			g.drawImage( langIcons[1], (360-langIcons[1].getWidth())/2, 640-langIcons[1].getHeight(), Graphics.LEFT | Graphics.TOP);
			g.drawImage( langIcons[2], 360-langIcons[2].getWidth(), 640-langIcons[2].getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		else if( state == PAGE_MAIN ){
			
			drawMain(g);
		}
		else if( state == PAGE_MAIN_HELP_1 || state == PAGE_MAIN_HELP_2 ){
			
			// The help box is drawn over the main menu, which stays visible around it.
			drawMain(g);
			
			Font font = Font.getFont(
					Font.FONT_STATIC_TEXT,
					Font.STYLE_PLAIN, 
					Font.SIZE_SMALL);
			g.setFont(font);
			g.drawImage( helpIcons[0], (360-helpIcons[0].getWidth())/2, (640-helpIcons[0].getHeight())/2 , Graphics.LEFT | Graphics.TOP);
			g.setColor(0xd7d7d7);
			int x = 29;
			int y = 33;
			
			int yGap = 26; 
			// The first page shows helpLines 0-19 and the second 20-39, 26 pixels apart from y=33,
			// so helpLines needs at least 40 entries.
			int start=0,end=20;
			if( state == PAGE_MAIN_HELP_2 ){
				start=20;
				end=40;
			}
			for(int i=start;i<end;i++){
				g.drawString( I18NResource.helpLines[i], x, y+(yGap*(i-start)), Graphics.LEFT | Graphics.TOP);
			}
			
			if( state == PAGE_MAIN_HELP_2 ){
				// The check icon appears only on the second page; a tap there returns to the menu.
				g.drawImage( helpIcons[1], (360-helpIcons[1].getWidth())/2, 575, Graphics.LEFT | Graphics.TOP);
			}
		}
		else if( state == PAGE_MAIN_TWO_CHOOSE ){ 
			
			drawMasterSlaveSelect(g);
		}
		else if( state == PAGE_MAIN_TWO_MASTER_WAIT ){
			
			drawMaster(g);
		}
		else if( state == PAGE_MAIN_TWO_MASTER_READY_TO_PLAY ){
			
			drawMaster(g);
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_DISCOVERING ){
			
			drawSlave(g);
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES ){
			
			drawSlave(g);
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_CONNECTING ){
			
			drawSlave(g);
		}
		else if( state == PAGE_MAIN_TWO_SLAVE_CONNECTED ){
			
			drawSlave(g);
		}
		else if( state == PAGE_MAIN_TWO_CONNECTING_ERROR ){
			drawClientConnectError(g);
		}
		
	}
		
	
	
	
	protected void pointerPressed(int x,int y){
		
		// Any exception in a tap handler is recorded in btstatus instead of leaving the method.
		try{
			
			if( state == PAGE_BRAND ){
				boolean flag = false;
					// Regions are thirds of the width below y=520, with strict bounds, so a tap at
					// exactly x=120 or x=240 selects nothing.
					if( x<120 && y>520 ){
						I18NResource.setLanguage( I18NResource.LANG_EN );
						flag = true;
					}
					else if( x>120 && x<240 && y>520 ){
						I18NResource.setLanguage( I18NResource.LANG_TC );
						flag = true;
					}
					else if( x>240 && y>520 ){
						I18NResource.setLanguage( I18NResource.LANG_SC );
						flag = true;
					}
					
					// Only a language choice plays the start sound and leaves the brand page.
					if( flag ){
						SoundPlayer.playStart();
						showMain();
						midlet.gotoMain();
					}
				
			}
			else if( state == PAGE_MAIN ){
				// single player game
				
				if( x>40 && y>180 && x<320 && y<280 ){
					// Sets the single-player mode before the game starts.
					GameLogic.playerMode = GameLogic.MODE_SINGLE;
					midlet.gotoPlay();
				}
				else if( x>40 && y>280 && x<320 && y<370 ){
					
					// bluetooth
					state = PAGE_MAIN_TWO_CHOOSE;
					repaint();
					
				}
				else if( x>40 && y>370 && x<320 && y<460 ){
					// high score
					ParatrooperMidlet.viewHighScore();
				}
				else if( x<180 && y>570 ){
					// The bottom strip splits at x=180: left is help, right is quit.
					showHelp();
				}
				else if( x>180 && y>570 ){
					// quit
					midlet.exit();
				}
				
			}
			else if( state == PAGE_MAIN_HELP_1 ){
				// Any tap anywhere turns to the second help page.
				state = PAGE_MAIN_HELP_2;
				repaint();
			}
			else if( state == PAGE_MAIN_HELP_2 ){
				showMain();
			}
			else if( state == PAGE_MAIN_TWO_CHOOSE ){
				// State is set and repainted before goMasterBinding so the waiting page is already
				// showing when hosting starts.
				if( x>10 && y>220 && x<360 && y<350 ){
					//master
					state = PAGE_MAIN_TWO_MASTER_WAIT;
					repaint();
					
					midlet.goMasterBinding();
				}
				else if( x>10 && y>380 && x<360 && y<465 ){
					// slave and do bluetooth game search
					
					state = PAGE_MAIN_TWO_SLAVE_DISCOVERING;
					repaint();
					// An empty string starts a search; the last-device path below passes the
					// stored server URL to connect straight to it.
					midlet.goSlaveDiscovery("");
					btstatus = "goSlaveDiscovery() #N";
				}
				else if( x>10 && y>465 && x<360 && y<550 ){
					//last device
					if( ! BTClient.lastServerFriendlyName.equals("") ){
						BTClient.lastSelectDeviceName = BTClient.lastServerFriendlyName;
						state = PAGE_MAIN_TWO_SLAVE_CONNECTING;
						repaint();
						midlet.goSlaveDiscovery( BTClient.lastServerUrl );
						btstatus = "goSlaveDiscovery() #N2";
					}
				}
				
				else if( x>180 && y>570 ){
					
					showMain();
				}
				
			}
			else if( state == PAGE_MAIN_TWO_MASTER_WAIT ){
				if( x>180 && y>570 ){
					showMain();
				}
			}
			else if( state == PAGE_MAIN_TWO_MASTER_READY_TO_PLAY ){
				
				// A tap on the button area tells the guest that play starts, then starts it here.
				if( x>10 && y>380 && x<350 && y<550 ){
					GameLogic.sendSystemStatus(GameCommand.CMD_SYS_EVENT, GameCommand.SYS_GAME_START);
					ParatrooperMidlet.instance.goMasterStartPlay();
				}
				else if( x>180 && y>570 ){
					
					showMain();
				}
			}
			else if( state == PAGE_MAIN_TWO_SLAVE_DISCOVERING ){
				if( x>10 && y>380 && x<350 && y<550 ){
					// Cancelling calls btInquiryCompleted directly, which moves to the device list
					// or to the error page depending on how many devices were found.
					if( BTClient.canCancel() ){
						BTClient.instance.cancelDeviceDiscovered();
						btInquiryCompleted();	
					}
				}
				else if( x>180 && y>570 ){
					
					showMain();
				}
			}
			else if( state == PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES ){
				// select device to connect
				
				if( BTClient.devices.size() != 0 ){
				
					// After showMain, execution falls through to the row maths. y>570 gives index
					// 6 ((570-230)/53), so nothing else runs.
					if( x>180 && y>570 ){
						
						showMain();
					}
					
					int ypos = 230;
					
					// y=300 gives 70/53 = 1, row 1; y=520 gives 290/53 = 5, the page-info row.
					// Integer division truncates toward zero, so taps from y=178 to 229 also give
					// 0: the rows start at y=230.
					int index = ( y - ypos ) / 53;
					
					setBTStatus( "SELECT_DEVICES:"+index );
					
					if( index == 5 ){
						btSelectPage++;
						repaint();
					}
					else if( y>=ypos && index <=4 ){
						int total_page = getDeviceTotalPage();
						
						int now_page = btSelectPage%total_page;
						
						// Maps the row to a list position: row 2 on page 1 is device 7.
						int num = ( index + 5 * now_page );
						if( num < BTClient.devices.size() ){
							try {
								// The name is stored before the connect starts.
								BTClient.lastSelectDeviceName = BTClient.getFriendlyName( (RemoteDevice) BTClient.devices.elementAt(num) );
								
								clientConnectTo(num);
							} catch (Exception e) {
								setBTStatus("e7:"+e.getMessage());
							}
						}
					}
					
				}
				
			}
			else if( state == PAGE_MAIN_TWO_SLAVE_CONNECTING ){
				if( x>180 && y>570 ){
					
					showMain();
				}
			}
			else if( state == PAGE_MAIN_TWO_SLAVE_CONNECTED ){
				if( x>180 && y>570 ){
					
					showMain();
				}
			}
			else if( state == PAGE_MAIN_TWO_CONNECTING_ERROR ){
				if( x>180 && y>570 ){
					
					showMain();
				}
			}
			
		}
		catch(Exception e){
			setBTStatus( "pointerPressed:"+e.toString() );
		}
		
		
	}

	/**
	 * Ceiling of size/5: 10 devices give 2 pages, 11 give 3, none gives 0.
	 */
	public int getDeviceTotalPage() {
		
		int more = ( BTClient.devices.size() % 5 == 0 ) ? 0 : 1;
		int total_page = ( BTClient.devices.size() / 5 )+more;
		
		return total_page;
	}
	
	
	
	
	/**
	 * Acts only from the waiting page, so a late call after the user has left is ignored.
	 */
	public static void serverReadyToStart(){
		if( instance.state == PAGE_MAIN_TWO_MASTER_WAIT ){
			instance.state = PAGE_MAIN_TWO_MASTER_READY_TO_PLAY;
			instance.repaint();
		}
			
	}
	
	/**
	 * No page change happens here; the midlet switches to the joiner's game.
	 */
	public static void clientStartToPlay(){
		setBTStatus("clientStartToPlay()");
		ParatrooperMidlet.instance.goSlavePlay();
	}
	
	/**
	 * The connect runs on a new thread given the list index. The page switches to connecting and
	 * repaints after the thread starts.
	 */
	public static void clientConnectTo(int index){
		// go connect
		try {
		
			instance.state = PAGE_MAIN_TWO_SLAVE_CONNECTING;
			
			clientThread = new ClientConnectThread();
			clientThread.setIndexToRun(index);
			clientThread.start();
			
			instance.repaint();
		} catch (Exception e) {
			setBTStatus( "e3"+e.getMessage() );
		}
	}
	
	/**
	 * Repaints so the discovering page shows the latest found device name.
	 */
	public static void btDeviceDiscovered(){
		instance.repaint();
	}

	/**
	 * Acts only while discovering, so a completion arriving after the user has left the page
	 * changes nothing.
	 */
	public static void btInquiryCompleted() {
		if( instance.state == PAGE_MAIN_TWO_SLAVE_DISCOVERING ){
			if( BTClient.devices.size() > 0 ){
				instance.state = PAGE_MAIN_TWO_SLAVE_SELECT_DEVICES;
				instance.repaint();
			}
			else{
				instance.state = PAGE_MAIN_TWO_CONNECTING_ERROR;
				instance.repaint();	
			}
			
		}
	}
	
	
	/**
	 * Starts a fresh ClientConnectThread at step 2 and replaces the stored thread reference. The
	 * page state is not changed.
	 */
	static public void btServicesDiscovered(){
		clientThread = new ClientConnectThread();
		clientThread.setStep(2);
		clientThread.start();
	}
	
	/**
	 * Switches to the connected page whatever the current state, even if the user has already left
	 * the connecting page.
	 */
	public static void btClientConnected(){
		instance.state = PAGE_MAIN_TWO_SLAVE_CONNECTED;
		
		instance.repaint();
		setBTStatus("#1 btClientConnected() #N");
	}

	
}
