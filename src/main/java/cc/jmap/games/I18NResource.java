/*
 * Holds the game's localized text and images for traditional Chinese, simplified Chinese and
 * English, and swaps which set is active. init fills a separate string table for each language,
 * for a two-page help screen and for the Bluetooth messages. setLanguage then points the shared
 * helpLines and btLines arrays at one language's tables, loads that language's images into
 * i18Imgs, and tells PageCanvas and GameObject to refresh. Everything is static, so one language
 * is active for the whole program at a time. init must run before setLanguage, because the
 * per-language tables hold only nulls until it does.
 */
package cc.jmap.games;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class I18NResource {
	
	/**
	 * Language codes accepted by setLanguage; lang records the last one applied. It starts as
	 * LANG_TC, but the text and image arrays stay empty until setLanguage runs.
	 */
	public static final int LANG_TC = 0;
	public static final int LANG_SC = 1;
	public static final int LANG_EN = 2;
	public static int lang = LANG_TC;
	
	static final int HELP_LINE_NO = 40;
	/**
	 * Null until setLanguage picks a language. After that it refers to one of the per-language
	 * tables rather than to a copy, so writing through it changes that table.
	 */
	static String[] helpLines = null;
	static String[] helpLinesTC = new String[HELP_LINE_NO];
	static String[] helpLinesEN = new String[HELP_LINE_NO];
	static String[] helpLinesSC = new String[HELP_LINE_NO];
	
	static final int BT_LINE_NO = 26;
	/**
	 * setLanguage replaces this with a reference to one of the tables below, so the 26-element
	 * array created here is what readers see only before a language is set.
	 */
	static String[] btLines = new String[BT_LINE_NO];
	/**
	 * init fills indices 0 through 25 of each of these tables; the remaining slots stay null.
	 */
	static String[] btLinesTC = new String[HELP_LINE_NO];
	static String[] btLinesEN = new String[HELP_LINE_NO];
	static String[] btLinesSC = new String[HELP_LINE_NO];
	
	/**
	 * Offsets into btLines. A message starts at its offset and runs up to the next constant, which
	 * is why most of them step by two. BT_TEXT_FAILED spans four lines, 10 to 13. From
	 * BT_TEXT_NONE at 20 onward each entry is one line, except BT_TEXT_PASSIVE_PAUSE, which
	 * continues at 25.
	 */
	public static final int BT_TEXT_HOST_MENUITEM = 0;
	public static final int BT_TEXT_GUEST_DISCOVER_MENUITEM = 2;
	public static final int BT_TEXT_GUEST_DIRECT_MENUITEM = 4;
	public static final int BT_TEXT_CONNECTING_DIALOG = 6;
	public static final int BT_TEXT_CONNECTED_DIALOG = 8;
	public static final int BT_TEXT_FAILED = 10;
	public static final int BT_TEXT_GUEST_SELECT_DIALOG = 14;
	public static final int BT_TEXT_HOST_WAITING = 16;
	public static final int BT_TEXT_HOST_READY = 18;
	public static final int BT_TEXT_NONE = 20;
	public static final int BT_TEXT_GUEST_DISCOVERING_DIALOG = 21;
	public static final int BT_TEXT_NEXT_PAGE = 22;
	public static final int BT_NO_SERVER_IN_RANGE = 23;
	public static final int BT_TEXT_PASSIVE_PAUSE = 24;
		
	/**
	 * Fills every per-language table but leaves helpLines and btLines alone, so setLanguage must
	 * follow before any of this text is shown. Calling it again just rewrites the same strings.
	 */
	public static void init(){
		//init text resources
		String s_space = "　　　　　";
		//繁中
		helpLinesTC[0] = "米滷蛋天降神兵";
		helpLinesTC[1] = "";
		helpLinesTC[2] = "米滷蛋在跳傘訓練的時候碰";
		helpLinesTC[3] = "到了幽浮！羽毛可以減緩降";
		helpLinesTC[4] = "落速度，撞到幽浮會加速墜";
		helpLinesTC[5] = "落，寶箱則有可能會提供助";
		helpLinesTC[6] = "力。停留在空中越久，就可";
		helpLinesTC[7] = "以看到越多幽浮，也越有話";
		helpLinesTC[8] = "題性！";
		helpLinesTC[9] = "";
		helpLinesTC[10] = "操作方式";
		helpLinesTC[11] = "　搖擺手機控制漂浮方向。";
		helpLinesTC[12] = "排行榜";
		helpLinesTC[13] = "　將成績送交到線上排行榜";
		helpLinesTC[14] = "　，挑戰全球玩家！" ;
		helpLinesTC[15] = "" ;
		helpLinesTC[16] = "本遊戲只支援縱向顯示，不";
		helpLinesTC[17] = "支援橫向顯示。";	
		// Five ideographic spaces from s_space push the page marker toward the right of the line.
		helpLinesTC[18] = s_space + "(1/2)";
		helpLinesTC[19] = "";
		
		helpLinesTC[20] = "雙人對戰操作方式";
		helpLinesTC[21] = "";
		helpLinesTC[22] = "使用藍牙進行連線對戰，一";
		helpLinesTC[23] = "方主持對戰，另一方加入。";
		helpLinesTC[24] = "";
		helpLinesTC[25] = "主持：";
		helpLinesTC[26] = "開啟遊戲後，等待其他玩家";
		helpLinesTC[27] = "加入後，再按下開始對戰。";
		helpLinesTC[28] = "";
		helpLinesTC[29] = "加入：";
		helpLinesTC[30] = "搜尋手機後，點擊主持手機";
		helpLinesTC[31] = "來進行連線。或直接點擊再";
		helpLinesTC[32] = "次連線，重複上次的連線。";
		helpLinesTC[33] = "";
		helpLinesTC[34] = "軟體版本1.0.1";
		helpLinesTC[35] = "製作：範例遊戲工作室";
		helpLinesTC[36] = "美術：老林（米滷蛋）";
		helpLinesTC[37] = "www.examplegames.example (Example Games Inc.)";
		helpLinesTC[38] = "support@examplegames.example";
		helpLinesTC[39] = s_space + "(2/2)";
		//english
		helpLinesEN[0] = "Miluegg Paratrooper";
		helpLinesEN[1] = "";
		helpLinesEN[2] = "During a parachute course, ";
		helpLinesEN[3] = "Miluegg encounters aliens! ";
		helpLinesEN[4] = "Feathers to decrease speed, UFO ";
		helpLinesEN[5] = "to fall down , and crates gives ";
		helpLinesEN[6] = "useful help. Keep observing, and ";
		helpLinesEN[7] = "Miluegg will be a UFO expert!";
		helpLinesEN[8] = "";
		helpLinesEN[9] = "Control";
		helpLinesEN[10] = "　Swing the mobile phone to ";
		helpLinesEN[11] = "　catch feather and avoid UFO.";
		helpLinesEN[12] = "Ranking";
		helpLinesEN[13] = "　Submit your best score to ";
		helpLinesEN[14] = "　challenge worldwide players.";
		helpLinesEN[15] = "";
		// The English pages break their sentences at different points than the Chinese ones, so
		// the same index does not hold the same sentence across languages. Only the page markers
		// at 18 and 39 line up.
		helpLinesEN[16] = "Horizontal view isn't supported.";
		helpLinesEN[17] = "Please keep handset portrait.";		
		helpLinesEN[18] = s_space + "(1/2)";
		helpLinesEN[19] = "";
		helpLinesEN[20] = "2 Players Mode";
		helpLinesEN[21] = "";
		helpLinesEN[22] = "Bluetooth link for 1-on-1 play.";
		helpLinesEN[23] = "Host creates a match for guest ";
		helpLinesEN[24] = "to join in.";
		helpLinesEN[25] = "";
		helpLinesEN[26] = "Host";
		helpLinesEN[27] = "After created a match, wait for ";
		helpLinesEN[28] = "other player to join, and then";
		helpLinesEN[29] = "click Start Match";
		helpLinesEN[30] = "Guest";
		helpLinesEN[31] = "Search for a host, and click to ";
		helpLinesEN[32] = "join. For a fast rematch, click";
		helpLinesEN[33] = "on the Reconnect to... button.";
		helpLinesEN[34] = "";
		helpLinesEN[35] = "Version 1.0.1";
		helpLinesEN[36] = "Artist: Alex Lin";
		helpLinesEN[37] = "www.examplegames.example (Example Games Inc.)";
		helpLinesEN[38] = "support@examplegames.example";
		helpLinesEN[39] = s_space + "(2/2)";
		//简中
		helpLinesSC[0] = "米卤蛋天降神兵";
		helpLinesSC[1] = "";
		helpLinesSC[2] = "米卤蛋在跳伞训练的时候碰";
		helpLinesSC[3] = "到了幽浮！羽毛可以减缓降";
		helpLinesSC[4] = "落速度，撞到幽浮会加速坠";
		helpLinesSC[5] = "落，宝箱则有可能会提供助";
		helpLinesSC[6] = "力。停留在空中越久，就可";
		helpLinesSC[7] = "以看到越多幽浮，也越有话";
		helpLinesSC[8] = "题性！";
		helpLinesSC[9] = "";
		helpLinesSC[10] = "操作方式";
		helpLinesSC[11] = "　摇摆手机控制漂浮方向。";
		helpLinesSC[12] = "排行榜";
		helpLinesSC[13] = "　将成绩送交到线上排行榜";
		helpLinesSC[14] = "　，挑战全球玩家！" ;
		helpLinesSC[15] = "" ;
		helpLinesSC[16] = "本游戏只支持纵向显示，不";
		helpLinesSC[17] = "支援横向显示。";	
		helpLinesSC[18] = s_space + "(1/2)";
		helpLinesSC[19] = "";
		
		helpLinesSC[20] = "双人对战操作方式";
		helpLinesSC[21] = "";
		helpLinesSC[22] = "使用蓝牙进行连线对战，一";
		helpLinesSC[23] = "方主持对战，另一方加入。";
		helpLinesSC[24] = "";
		helpLinesSC[25] = "主持：";
		helpLinesSC[26] = "开启游戏后，等待其他玩家";
		helpLinesSC[27] = "加入后，再按下开始对战。";
		helpLinesSC[28] = "";
		helpLinesSC[29] = "加入：";
		helpLinesSC[30] = "搜寻手机后，点击主持手机";
		helpLinesSC[31] = "来进行连线。或直接点击再";
		helpLinesSC[32] = "次连线，重复上次的连线。";
		helpLinesSC[33] = "";
		helpLinesSC[34] = "软件版本1.0.1";
		helpLinesSC[35] = "制作：范例游戏工作室";
		helpLinesSC[36] = "美术：老林（米卤蛋）";
		helpLinesSC[37] = "www.examplegames.example (Example Games Inc.)";
		helpLinesSC[38] = "support@examplegames.example";
		helpLinesSC[39] = s_space + "(2/2)";		
		
		//繁中
		btLinesTC[0] = "主持藍牙對戰，讓";
		btLinesTC[1] = "另一位玩家加入";
		
		// Slots here are filled out of numeric order. What matters is that each index matches its
		// BT_TEXT constant; for example, index 21 holds the searching text for
		// BT_TEXT_GUEST_DISCOVERING_DIALOG.
		btLinesTC[4] = "再次連線至";
		btLinesTC[5] = "";
		
		
		btLinesTC[2] = "搜尋手機，加入";
		btLinesTC[3] = "已開啟的遊戲";
		btLinesTC[21] = "搜尋手機中...";
		btLinesTC[6] = "正在連線...";
		btLinesTC[7] = "";
		btLinesTC[8] = "連線成功，";
		btLinesTC[9] = "請等待對戰開始";
		// The failure message fills indices 10 through 13, which is why
		// BT_TEXT_GUEST_SELECT_DIALOG begins at 14.
		btLinesTC[10] = "連線失敗!";
		btLinesTC[11] = "請確認藍牙裝置開啟，";
		btLinesTC[12] = "且對戰手機在附近";
		btLinesTC[13] = "重新再來一次!";
		btLinesTC[14] = "請選擇要連線的手機";
		btLinesTC[15] = "";
		btLinesTC[16] = "正在等待另一位";
		btLinesTC[17] = "玩家加入遊戲...";
		btLinesTC[18] = "連線成功!";
		btLinesTC[19] = "請選擇開始遊戲";
		
		btLinesTC[20] = "(無)";
		btLinesTC[22] = "下一頁 ";
		btLinesTC[23] = "(找不到任何藍芽手機)";
		btLinesTC[24] = "等待對方繼續遊戲,";
		btLinesTC[25] = "或按返回選單離開";
		
		//简中
		btLinesSC[0] = "主持蓝牙对战，让";
		// The simplified Chinese table mirrors the traditional one index for index, so every
		// BT_TEXT offset reads the same message in either language.
		btLinesSC[1] = "另一位玩家加入";
		
		btLinesSC[4] = "再次连线至";
		btLinesSC[5] = "";
		
		btLinesSC[2] = "搜寻手机，加入";
		btLinesSC[3] = "已开启的游戏";
		btLinesSC[21] = "搜寻手机中...";
		btLinesSC[6] = "正在连线...";
		btLinesSC[7] = "";
		btLinesSC[8] = "连线成功!";
		btLinesSC[9] = "请等待游戏开始";
		btLinesSC[10] = "连线失败!";
		btLinesSC[11] = "请确认蓝牙装置开启，";
		btLinesSC[12] = "同时对战手机在附近";
		btLinesSC[13] = "重新再来一次!";
		btLinesSC[14] = "请选择要连线的手机";
		btLinesSC[15] = "";
		btLinesSC[16] = "正在等待另一位";
		btLinesSC[17] = "玩家加入游戏...";
		btLinesSC[18] = "连线成功!";
		btLinesSC[19] = "请选择开始游戏";
		
		btLinesSC[20] = "(无)";
		btLinesSC[22] = "下一页 ";
		btLinesSC[23] = "(找不到任何蓝芽手机)";
		btLinesSC[24] = "等待对方继续游戏";
		btLinesSC[25] = "或按返回菜单离开";
		
		//english
		btLinesEN[0] = "Host Bluetooth game,";
		// The English table keeps the same slot layout as the Chinese ones, including the empty
		// second lines at 5, 7 and 15.
		btLinesEN[1] = "Allow guest to join";
		
		btLinesEN[4] = "Reconnect to";
		btLinesEN[5] = "";
		
		btLinesEN[2] = "Search any host";
		btLinesEN[3] = "to join the match";
		btLinesEN[21] = "Searching...";
		btLinesEN[6] = "Connecting...";
		btLinesEN[7] = "";
		btLinesEN[8] = "Successfully Connected";
		btLinesEN[9] = "Wait for game start...";
		btLinesEN[10] = "Bluetooth Connection Failed";
		btLinesEN[11] = "Check Bluetooth is opened,";
		btLinesEN[12] = "phones are close to each other.";
		btLinesEN[13] = "Please retry.";
		btLinesEN[14] = "Please choose host handset.";
		btLinesEN[15] = "";
		btLinesEN[16] = "Waiting for guest to";
		btLinesEN[17] = "join the game.";
		btLinesEN[18] = " Successfully Connected ";
		btLinesEN[19] = "Please start Match";
		
		btLinesEN[20] = "(None)";
		btLinesEN[22] = "Next...";
		btLinesEN[23] = "Cannot find any Bluetooth device";
		btLinesEN[24] = "Wait for resume";
		btLinesEN[25] = "Or press 'Main Menu' to leave";
		
	}
	
	//local image resources foreach language
	public final static int IMG_MAIN_LOGO = 0;
	/**
	 * Indices into i18Imgs, running without gaps from 0 to 17, which is why the array below has 18
	 * slots. Adding an image means a new constant, a larger array and a new load line in
	 * setLanguage.
	 */
	public final static int IMG_MAIN_START = 1;
	public final static int IMG_MAIN_RANK = 2;
	public final static int IMG_MAIN_HELP = 3;
	public final static int IMG_MAIN_EXIT = 4;
	public final static int IMG_OVER_RESTART = 5;
	public final static int IMG_OVER_UPLOAD = 6;
	public final static int IMG_OVER_BACK = 7;
	public final static int IMG_PAUSE_PAGE = 8;
	public final static int IMG_GAME_PORTRAIT = 9;
	public final static int IMG_MAIN_TWO = 10;
	public final static int IMG_TWO_START = 11;
	public final static int IMG_TWO_START_DISABLED = 12;
	public final static int IMG_TWO_HOST = 13;
	public final static int IMG_TWO_GUEST = 14;
	public final static int IMG_TWO_BACK = 15;
	public final static int IMG_BT_PAUSE = 16;
	public final static int IMG_BT_STOP_SEARCH = 17;
	
	/**
	 * Filled by setLanguage. Each slot holds the image for the most recently loaded language, or
	 * null before the first successful load.
	 */
	static Image[] i18Imgs = new Image[18];
	
	/**
	 * Repoints the shared text arrays, reloads every image for the chosen language and notifies
	 * the two display classes. An unknown code leaves helpLines, btLines and lang unchanged but
	 * still reloads the images with the _tc.png suffix, because that is the default value of
	 * lang_sufix.
	 */
	public static void setLanguage(int lang_in){
		String lang_sufix = "_tc.png";
		if(lang_in == LANG_TC){
			helpLines = helpLinesTC;
			btLines = btLinesTC;
			lang_sufix = "_tc.png";
			lang = LANG_TC;
		}
		else if(lang_in == LANG_SC){
			helpLines = helpLinesSC;
			btLines = btLinesSC;
			lang_sufix = "_sc.png";
			lang = LANG_SC;
		}
		else if(lang_in == LANG_EN){
			helpLines = helpLinesEN;
			btLines = btLinesEN;
			lang_sufix = "_en.png";
			lang = LANG_EN;
		}
		System.out.println("lang_sufix:" + lang_sufix);
		
		// The images load in index order inside one try block, so an IOException stops at the
		// failing file. Earlier slots already hold the new language, while later slots keep the
		// previous language's images, or stay null on the first call. The exception is only
		// printed, and the method then carries on to the notifications.
		try {
			//load all images
			i18Imgs[IMG_MAIN_LOGO] = Image.createImage("/i18n/main_logo" + lang_sufix);
			i18Imgs[IMG_MAIN_START] = Image.createImage("/i18n/main_startgame" + lang_sufix);
			i18Imgs[IMG_MAIN_RANK] = Image.createImage("/i18n/main_rank" + lang_sufix);
			i18Imgs[IMG_MAIN_HELP] = Image.createImage("/i18n/main_help" + lang_sufix);
			i18Imgs[IMG_MAIN_EXIT] = Image.createImage("/i18n/main_exit" + lang_sufix);
			i18Imgs[IMG_OVER_RESTART] = Image.createImage("/i18n/over_restart" + lang_sufix);
			i18Imgs[IMG_OVER_UPLOAD] = Image.createImage("/i18n/over_upload" + lang_sufix);
			i18Imgs[IMG_OVER_BACK] = Image.createImage("/i18n/over_back" + lang_sufix);
			i18Imgs[IMG_PAUSE_PAGE] = Image.createImage("/i18n/pause" + lang_sufix);
			i18Imgs[IMG_GAME_PORTRAIT] = Image.createImage("/i18n/portrait" + lang_sufix);
			i18Imgs[IMG_MAIN_TWO] = Image.createImage("/i18n/main_startbt" + lang_sufix);
			i18Imgs[IMG_TWO_START] = Image.createImage("/i18n/main_startbt2" + lang_sufix);
			i18Imgs[IMG_TWO_START_DISABLED] = Image.createImage("/i18n/main_startbt3" + lang_sufix);
			i18Imgs[IMG_TWO_HOST] = Image.createImage("/i18n/bt_host" + lang_sufix);
			i18Imgs[IMG_TWO_GUEST] = Image.createImage("/i18n/bt_guest" + lang_sufix);
			i18Imgs[IMG_TWO_BACK] = Image.createImage("/i18n/main_back" + lang_sufix);
			i18Imgs[IMG_BT_PAUSE] = Image.createImage("/i18n/bt_pause" + lang_sufix);
			i18Imgs[IMG_BT_STOP_SEARCH] = Image.createImage("/i18n/bt_stop" + lang_sufix);
			
			System.out.println("i18Imgs load end");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// These hooks run only after the arrays and images have been swapped, so any read of this
		// class's fields from inside them sees the new language, even when some image failed to
		// load.
		PageCanvas.setI18N();
		GameObject.setI18N();
	}

}
