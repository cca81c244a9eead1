/*
 * Models one platform of a vertical jumping game. refreshNextPlatform reuses the object as the
 * next platform above a given one in GameLogic.platforms, picking its type, an optional enemy or
 * bonus, its height and its x position from random draws whose odds and gaps change with
 * GameLogic.height. step moves TYPE_MOVE platforms back and forth, and draw maps world height to
 * screen rows relative to GameLogic.height. stepOn records the landing time that drives the bounce
 * and vanish animations, while static cooldowns shared by every platform keep enemies and bonuses
 * spaced out.
 */
package cc.jmap.games;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Platform extends GameObject
{
	public static final int	TYPE_FIXED = 0;

	public static final int	TYPE_JUMP = 1;

	public static final int	TYPE_MOVE = 2;

	public static final int	TYPE_ONCE = 3;

	public static final int	TYPE_ONCE_DISMISSED = 4;

	/**
	 * Indices into platImgs chosen by draw from ptype and the time since stepped.
	 */
	public static final int	IMG_FIXED = 0;

	public static final int	IMG_JUMP = 1;

	public static final int	IMG_JUMP_D = 2;

	public static final int	IMG_JUMP_U = 3;

	public static final int	IMG_MOVE = 4;

	public static final int	IMG_ONCE = 5;

	public static final int	IMG_ONCE_A = 6;

	public static final int	IMG_ONCE_B = 7;

	public static final int	ENEMY_HEIDAI = 0;

	public static final int	ENEMY_ONION_HEAD = 1;

	public static final int	ENEMY_TSONG = 2;

	public static Random	ran = new Random();

	public int				ptype = 0;

	/**
	 * Zero means not landed on yet; otherwise the System.currentTimeMillis value from stepOn.
	 */
	private long			stepped = 0;

	/**
	 * Origin x that step measures the moveLen range from.
	 */
	private int				posOX = 0;

	/**
	 * Pixels moved per step; the sign gives the direction.
	 */
	private int				vX = 0;

	private static final int	HOFFSET_LONG = 125;
	private static final int	HOFFSET_SHORT = 75;
	
	/**
	 * Half the platform width: draw puts the image's left edge at posX - HALF_X, and
	 * getNextPlatformPosX keeps posX within [40, 320] so it fits a 360-wide screen.
	 */
	private static final int	HALF_X = 40;

	private int				moveLen = 125;

	/**
	 * -1 for none, otherwise an ENEMY_* value.
	 */
	public int				enemy = -1;

	/**
	 * Shared by all platforms: the earliest GameLogic.now at which another enemy may be placed.
	 */
	private static long		last_enemy_time = 0;

	/**
	 * -1 for none, otherwise 0..5, an index into bonusImgs.
	 */
	public int				bonus = -1;

	private static long		last_bonus_time = 0;

	/**
	 * 0 until eaten; then 6 or 8, the first of two bonusImgs score frames that draw shows.
	 */
	public int				bonusScoreIndex = 0;

	public long				bonusTimeStamp = 0;

	private static final int	V_VERY_FAST = -11;
    private static final int	V_FAST = -9;
    private static final int	V_SLOW = -6;

	public Platform( int index, int ptype, int posX, int posH )
	{
		super();
		this.type = 0;
		this.ptype = ptype;
		this.posX = posX;
		this.posH = posH;
		this.posOX = posX;
		vX = V_SLOW;
		enemy = -1;
		bonus = -1;
		bonusScoreIndex = 0;
	}

	/**
	 * Same reset as the constructor for reusing the object; index is ignored, and stepped and
	 * moveLen keep their old values.
	 */
	public void setValues( int index, int ptype, int posX, int posH )
	{
		this.type = 0;
		this.ptype = ptype;
		this.posX = posX;
		this.posH = posH;
		posOX = posX;
		vX = V_SLOW;
		enemy = -1;
		bonus = -1;
		bonusScoreIndex = 0;
	}

	public static void reset()
	{
	}

	/**
	 * Ascending bounds on GameLogic.height / 10; getNextPlatformType uses the first entry not
	 * below h as the row index into P_TYPE_RAN.
	 */
	private static int P_TYPE_LEVELS[] = { 50, 200, 550, 750, 1000, 1800, 2100, 2300, 2570, 2700, 2900, 3950, 4200,
			6920, 9500, 12000, 13000, 14200, 16000, 10000000 };

	/**
	 * Cumulative cutoffs for a roll r in 1..98: above column 0 gives JUMP, above 1 ONCE, above 2
	 * slow MOVE, above 3 fast MOVE, else FIXED. A cutoff of 100 can never be passed, so it
	 * disables that outcome.
	 */
	private static int P_TYPE_RAN[][] = {
			{ 100, 100, 100, 100 },
			{ 90, 100, 100, 100 },
			{ 100, 100, 100, 100 },
			{ 0, 100, 100, 100 },

			{ 100, 100, 85, 100 },
			{ 90, 70, 100, 100 },
			{ 0, 100, 100, 100 },
			{ 100, 70, 0, 100 },

			{ 93, 75, 55, 100 },
			{ 95, 10, 5, 0 },
			{ 100, 50, 0, 100 },
			{ 93, 85, 80, 65 },
			{ 100, 50, 20, 0 },
			{ 95, 85, 30, 0 },
			{ 85, 60, 40, 30 },

			{ 95, 100, 100, 0 },
			{ 100, 60, 40, 0 },
			{ 93, 70, 50, 25 },
			{ 100, 100, 80, 0 },
			{ 95, 75, 55, 30 },
			{ 95, 60, 40, 10 },

	};

	/**
	 * Last row index and roll, kept only for drawDebug.
	 */
	private static int	prIndex = 0;

	private static int	pr = 0;

	private int getNextPlatformType( int prevType )
	{
		int r = (ran.nextInt(10000) % 98) + 1 ;
		int h = GameLogic.height;
		int ret = TYPE_FIXED;

		h /= 10;
		vX = V_SLOW;
		int index = 0;
		// Scanning down from the top ends on the lowest level at or above h, e.g. h = 300 stops at
		// index 2 (550) because 200 < 300.
		for (int i = P_TYPE_LEVELS.length - 1; i >= 0; i--)
		{
			int levelHeight = P_TYPE_LEVELS[i];
			if (h > levelHeight)
				break;
			index = i;
		}

		prIndex = index;
		pr = r;

		// For row 8 {93, 75, 55, 100}: r = 96 gives JUMP, 80 ONCE, 60 slow MOVE, and r <= 55 gives
		// FIXED because no r exceeds 100.
		if ( r > P_TYPE_RAN[index][0])
		{
			ret = TYPE_JUMP;
		}
		else if ( r > P_TYPE_RAN[index][1])
		{
			ret = TYPE_ONCE;
		}
		else if ( r > P_TYPE_RAN[index][2])
		{
			ret = TYPE_MOVE;
			vX = V_SLOW;
			// The roll's last digit picks the sweep range: 5..9 gives 125 pixels, 0..4 gives 75.
			moveLen = (r % 10 >= 5) ? HOFFSET_LONG : HOFFSET_SHORT;
		}
		else if ( r > P_TYPE_RAN[index][3])
		{
			ret = TYPE_MOVE;
			vX = V_FAST;
			moveLen = (r % 10 >= 5) ? HOFFSET_LONG : HOFFSET_SHORT;
			if ( GameLogic.height > 5000 )
			{
				vX = V_VERY_FAST;
			}
		}
		else
		{
			ret = TYPE_FIXED;
		}
		
		return ret;
	}

	private int getNextEnemyType( int prevHeight, int prevType, int index )
	{
		int ret = -1;

		if (GameLogic.height < 7000)
			return -1;
		
		// Once the cooldown has passed, an enemy is picked and the next one is held off for 15000
		// to 39000 units of GameLogic.now.
		if (GameLogic.now - last_enemy_time > 0)
		{
			ret = ran.nextInt(1000) % 3;
			last_enemy_time = GameLogic.now + (15 + ran.nextInt(25)) * 1000; //extra gap
		}

		return ret;
	}

	private int getNextBonusType( int prevHeight, int prevType, int index )
	{
		int ret = -1;

		if (GameLogic.height < 4000)
			return -1;
		
		if (GameLogic.now - last_bonus_time > 0)
		{
			// Types 0..5; the next bonus is held off for 10000 to 29000 units of GameLogic.now.
			ret = ran.nextInt(1000) % 6;
			last_bonus_time = GameLogic.now + (10 + ran.nextInt(20)) * 1000; //extra gap
		}

		return ret;
	}

	/**
	 * Credits more points above height 6666 and starts the score popup timed from bonusTimeStamp.
	 */
	public void eatBonus( )
	{
		if (GameLogic.height > 6666)
		{
			GameLogic.bonusScore += 1000;
			bonusScoreIndex = 8;
		}
		else
		{
			GameLogic.bonusScore += 500;
			bonusScoreIndex = 6;
		}
		
		bonusTimeStamp = GameLogic.now;
	}

	private int getNextPlatformHeight( int prevHeight, int prevType, int enemy, int prevEnemy )
	{
		// An enemy on this or the previous platform fixes the gap at 60..99, whatever the height.
		if ( enemy != -1 || prevEnemy != -1 )
			return (prevHeight + ran.nextInt(40) + 60);
		
		int ret = 40;
		int h = GameLogic.height / 10;

		// Higher tiers widen the gap, e.g. h = 500 gives prevHeight + 65..99.
		if (h < 400)
		{
			ret = prevHeight + ran.nextInt(35) + 50;
		}
		else if( h < 700 )
		{
			ret = prevHeight + ran.nextInt(35) + 65;
		}
		else if( h < 1600 )
		{
			ret = prevHeight + ran.nextInt(40) + 80;
		}
		else if (h < 2000)
		{
			ret = prevHeight + ran.nextInt(55) + 95;
		}
		else if( h < 3000 )
		{
			ret = prevHeight + ran.nextInt(50) + 115;
		}
		else if( h < 4000 )
		{
			ret = prevHeight + ran.nextInt(50) + 125;
		}
		else if( h < 5000 )
		{
			ret = prevHeight + ran.nextInt(45) + 150;
		}
		else if( h < 6000 )
		{
			ret = prevHeight + ran.nextInt(68) + 130;
		}
		else if( h < 8000 )
		{
			ret = prevHeight + ran.nextInt(30) + 170;
		}
		else if( h < 12000 )
		{
			ret = prevHeight + ran.nextInt(28) + 180;
		}
		else if( h < 16000 )
		{
			ret = prevHeight + ran.nextInt(30) + 190;
		}
		else
		{
			ret = prevHeight + ran.nextInt(75) + 150;
		}

		return ret;
	}

	private int getNextPlatformPosX( int prePosX, int enemy, int prevEnemy )
	{
		// Starting value is uniform over 20..339.
		int ret = 180 + (ran.nextInt(320) - 160);

		int diff = prePosX - ret;
		if ( enemy != -1 || prevEnemy != -1 )
		{
			// Beside an enemy the new x is pushed half the screen away when it is within -85..95
			// of the previous one, e.g. prev 200 and ret 190 give 370 % 360 = 10.
			if (diff < 95 && diff > -85)
			{

				ret = (ret + 180) % 360;
			}
		}
		else
		{
			if (diff < 35 && diff > -35)
			{
				ret = (ret + 100) % 360;
			}
		}

		// After the modulo ret lies in 0..359; this nudge maps it into [40, 320], e.g. 10 becomes
		// 50.
		if ( ret < HALF_X )
			ret += HALF_X;
		else if ( ret > 360 - HALF_X )
			ret -= HALF_X;
		
		return ret;
	}

	public void refreshNextPlatform( int index, int prevIndex )
	{
		Platform prevPlat = GameLogic.platforms[prevIndex];
		// Type is chosen first because it also sets vX and moveLen; enemy and bonus come before
		// height and x because both use the enemy values.
		ptype = getNextPlatformType(prevPlat.ptype);
		enemy = getNextEnemyType(prevPlat.posH, prevPlat.ptype, prevIndex);
		bonus = getNextBonusType(prevPlat.posH, prevPlat.ptype, prevIndex);
		posH = getNextPlatformHeight(prevPlat.posH, prevPlat.ptype, enemy, prevPlat.enemy);
		posX = getNextPlatformPosX(prevPlat.posX, enemy, prevPlat.enemy);
		posOX = posX;
		stepped = 0;

		// Enemies only sit on fixed platforms; the cooldown is set just 100 ahead so a later
		// platform can get one soon. Height and x were already spaced for the dropped enemy.
		if (ptype != TYPE_FIXED && enemy != -1)
		{
			enemy = -1;
			last_enemy_time = GameLogic.now + 100;
		}

		// The bonus cooldown advanced by getNextBonusType stays in effect even when the bonus is
		// cleared here.
		if (ptype != TYPE_FIXED || enemy != -1)
			bonus = -1;
	}

	public void draw( Graphics g, GameCanvas canvas )
	{
		// Screen y is 640 - (posH - GameLogic.height), so a platform 200 above the current height
		// draws at row 440.
		if (ptype == TYPE_ONCE_DISMISSED)
		{
			long now = System.currentTimeMillis();
			Image pimg = null;
			// A dismissed platform shows frame A for 300 ms after landing, frame B up to 500 ms,
			// then is no longer drawn.
			if (stepped == 0 || now - stepped <= 500)
			{
				if (stepped != 0 && now - stepped > 300)
				{
					pimg = platImgs[IMG_ONCE_B];
					g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height) - 13, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					pimg = platImgs[IMG_ONCE_A];
					g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height) - 11, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		else if (ptype == TYPE_ONCE)
		{
			Image pimg = platImgs[IMG_ONCE];
			g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height), Graphics.TOP | Graphics.LEFT);
		}
		else if (ptype == TYPE_JUMP)
		{
			long now = System.currentTimeMillis();
			Image pimg = null;
			// Landing plays IMG_JUMP_D for the first 300 ms, IMG_JUMP_U until 600 ms, then returns
			// to IMG_JUMP; the extra offsets raise each frame so it sits on the platform line.
			if (stepped != 0 && now - stepped > 600)
			{
				pimg = platImgs[IMG_JUMP];
				g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height) - 4, Graphics.TOP | Graphics.LEFT);
			}
			else if (stepped != 0 && now - stepped > 300)
			{
				pimg = platImgs[IMG_JUMP_U];
				g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height) - 14, Graphics.TOP | Graphics.LEFT);
			}
			else if (stepped != 0 && now - stepped > 0)
			{
				pimg = platImgs[IMG_JUMP_D];
				g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height) - 16, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				pimg = platImgs[IMG_JUMP];
				g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height) - 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (ptype == TYPE_MOVE)
		{
			Image pimg = platImgs[IMG_MOVE];
			g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height), Graphics.TOP | Graphics.LEFT);
		}
		else if (ptype == TYPE_FIXED)
		{
			Image pimg = platImgs[IMG_FIXED];
			g.drawImage(pimg, posX - HALF_X, 640 - (posH - GameLogic.height), Graphics.TOP | Graphics.LEFT);
		}

		// Enemies are centered on posX with their bottom edge on the platform's screen row.
		if (enemy == ENEMY_HEIDAI)
		{
			Image pimg = enemyImgs[ENEMY_HEIDAI];
			g.drawImage(pimg, posX - pimg.getWidth()/2 , 640 - (posH - GameLogic.height) - pimg.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		else if (enemy == ENEMY_ONION_HEAD)
		{
			Image pimg = enemyImgs[ENEMY_ONION_HEAD];
			g.drawImage(pimg, posX - pimg.getWidth()/2 , 640 - (posH - GameLogic.height) - pimg.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		else if (enemy == ENEMY_TSONG)
		{
			Image pimg = enemyImgs[ENEMY_TSONG];
			g.drawImage(pimg, posX - pimg.getWidth()/2 , 640 - (posH - GameLogic.height) - pimg.getHeight(), Graphics.TOP | Graphics.LEFT);
		}


		if (bonus != -1)
		{
			Image pimg;
			if (bonusScoreIndex == 0)
			{
				pimg = bonusImgs[bonus];
				g.drawImage(pimg, posX - pimg.getWidth()/2 , 640 - (posH - GameLogic.height) - pimg.getHeight(), Graphics.TOP | Graphics.LEFT);				
			}
			else
			{
				int index = bonusScoreIndex;
				// The eaten score shows frame bonusScoreIndex for 500, the next frame until 1000,
				// then nothing.
				if (GameLogic.now - bonusTimeStamp > 1000)
				{
					return;
				}
				else if (GameLogic.now - bonusTimeStamp > 500)
    			{
					index += 1;
    			}
				pimg = bonusImgs[index];
				g.drawImage(pimg, posX - pimg.getWidth()/2 , 640 - (posH - GameLogic.height) - pimg.getHeight(), Graphics.TOP | Graphics.LEFT);				
			}
		}
	}

	public void drawDebug( Graphics g, GameCanvas canvas )
	{
		g.drawString("fps:" + GameEngine.currentFps, 10, 100, 0);
		g.drawString("h:" + (GameLogic.height / 10), 10, 120, 0);
		g.drawString("index:" + prIndex, 10, 140, 0);
		g.drawString("r:" + pr, 10, 160, 0);
	}

	/**
	 * vX starts negative, so movement begins to the left. The direction flips before the move, so
	 * one step can pass the moveLen range or the screen edge.
	 */
	public void step()
	{
		if (ptype == TYPE_MOVE)
		{
			if (vX > 0)
			{
				// Rightward, it turns back once past moveLen from posOX or once its right edge
				// passes 360.
				if (posX - posOX > moveLen || posX + HALF_X > 360)
				{
					vX *= -1;
				}
			}
			else
			{
				if (posOX - posX > moveLen || posX - HALF_X < 0)
				{
					vX *= -1;
				}
			}

			posX += vX;
		}
	}

	public void stepOn()
	{
		stepped = System.currentTimeMillis();
		// Marking the platform dismissed makes draw play its vanish frames from the stepped time.
		if (ptype == TYPE_ONCE)
		{
			this.ptype = TYPE_ONCE_DISMISSED;
		}
	}
}
