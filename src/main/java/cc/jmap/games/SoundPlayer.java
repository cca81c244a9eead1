/*
 * Plays the game's audio on a background thread fed by a ring of ten reusable commands. The static
 * playFile and playMidi methods queue work through the single instance; run takes one command at a
 * time and either starts a prefetched MP3 player or plays a tone. playStop, pause and
 * toggleMusicState stop players directly on the caller's thread instead. The music and sound
 * switches are saved as two bytes in record 1 of the "sound" record store and are restored when
 * the instance is built. The instance must exist before anything is queued, and
 * ParatrooperMidlet.instance must be set before players are loaded.
 */
package cc.jmap.games;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SoundPlayer extends Thread
{
	/**
	 * Sound ids must stay below 10, because run treats types from 10 up as queued tones.
	 */
	public final static int SOUND_START = 0;
	public final static int SOUND_BGM = 1;
	public final static int SOUND_GAMEOVER = 2;
	public final static int SOUND_EAT = 3;
	public final static int SOUND_HIT = 4;
			
	/**
	 * Created only by playStart.
	 */
	private static Player startPlayer;
	private static Player bgmPlayer;
	private static Player gameOverPlayer;
	private static Player eatPlayer;
	private static Player hitPlayer;
	
	/**
	 * musicFlag gates the background music and soundFlag gates the effects; both are saved by
	 * saveData.
	 */
	public static boolean musicFlag = true;
	public static boolean soundFlag = true;
	
	public static SoundPlayer instance = null;
	
	private volatile boolean running = true;
	/**
	 * Both counters only grow; a slot is index % 10, and their difference is the number of pending
	 * commands.
	 */
	private int producerIndex = 0;
	private int consumerIndex = 0;
	private Command[] commands = new Command[10];
	
	class Command {
		public int type = 0;
		public boolean play = true;
	}
	
	public SoundPlayer() {
		instance = this;
		// Restores the saved flags before any sound can be queued.
		restoreData();
		for (int i = 0; i < 10; i++) {
			commands[i] = new Command();
		}
		
	}
	public void run() {
		while (running) {
			try {
				int type = -1;
				// A command is taken under the lock, but it is played outside it, so callers that
				// queue sounds are not blocked during playback.
				synchronized (this) {
					if (producerIndex > consumerIndex) {
						type = commands[consumerIndex % 10].type;
						consumerIndex++;
					}
				}
				if (type >= 0) {
					// Types from 10 upward are tones queued by playMidi
					if (type >= 10) {
						playMidiInternal(type - 10);
					} else {
						playFileInternal(type);
					}
				} else {
					try {
						// An empty queue is polled every 30 ms.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						
					}
				}
			} catch (IllegalMonitorStateException e) {
			}
		}
	}
	
	public void closeResource() {
		// run exits after the iteration in progress.
		running = false;
	}
	
	private synchronized void addCommand(int type, boolean playOrStop) {
		// a full queue drops the new sound rather than overwrite one not yet played
		if (producerIndex - consumerIndex >= 10) {
			return;
		}
		// Reuses a preallocated Command instead of allocating one for each sound.
		Command cmd = commands[producerIndex % 10];
		cmd.type = type;
		cmd.play = playOrStop;
		producerIndex++;
	}
	
	public static void toggleMusicState()
	{
		if(musicFlag)
    	{
    		musicFlag = false;
    		// Turning music off stops it at once on the caller's thread, while turning it on goes
    		// through the queue.
    		playStop(SOUND_BGM);
    	}
    	else
    	{
    		musicFlag = true;
    		playFile(SOUND_BGM);
    	}
		saveData();
	}
	
	public static void toggleSoundState()
	{
		if(soundFlag)
    	{
    		// Only future effects are gated; an effect already playing is not stopped.
    		soundFlag = false;
    	}
    	else
    	{
    		soundFlag = true;
    	}
		saveData();
	}
	
	public static void resumeMusic()
	{
		if(instance != null && musicFlag)
		{
			playFile(SOUND_BGM);
		}
	}
	
	public static void pause()
	{
		if(instance != null)
		{
			playStop(SOUND_BGM);
			playStop(SOUND_GAMEOVER);
		}
	}
			
	/**
	 * Creates each player lazily; a load failure is silent, leaves that player null and is retried
	 * on the next call. Players already created are skipped, so the repeated calls from playStop
	 * and playFileInternal cost little.
	 */
	public static void soundInit()
	{
		if(bgmPlayer==null)
	    {
	    	try
	    	{
		    	InputStream in = ParatrooperMidlet.instance.getClass().getResourceAsStream("/sounds/miluegg_para_bgm.mp3");
		    	bgmPlayer=Manager.createPlayer(in,"audio/mpeg");
				// A loop count of -1 repeats the background music until it is stopped.
				bgmPlayer.setLoopCount(-1);
		    	bgmPlayer.realize();
		    	bgmPlayer.prefetch();
	    	}
				catch(Exception e)
				{				
				}
	    }
		if(gameOverPlayer==null)
	    {
	    	try
	    	{
		    	InputStream in = ParatrooperMidlet.instance.getClass().getResourceAsStream("/sounds/miluegg_para_gameover.mp3");
		    	gameOverPlayer=Manager.createPlayer(in,"audio/mpeg");
		    	gameOverPlayer.realize();
		    	gameOverPlayer.prefetch();
	    	}
				catch(Exception e)
				{				
				}
	    }
		if(eatPlayer==null)
	    {
	    	try
	    	{
		    	InputStream in = ParatrooperMidlet.instance.getClass().getResourceAsStream("/sounds/miluegg_para_eat.mp3");
		    	eatPlayer=Manager.createPlayer(in,"audio/mpeg");
		    	eatPlayer.realize();
		    	eatPlayer.prefetch();
	    	}
				catch(Exception e)
				{				
				}
	    }
		if(hitPlayer==null)
	    {
	    	try
	    	{
		    	InputStream in = ParatrooperMidlet.instance.getClass().getResourceAsStream("/sounds/miluegg_para_hit.mp3");
		    	hitPlayer=Manager.createPlayer(in,"audio/mpeg");
		    	hitPlayer.realize();
		    	hitPlayer.prefetch();
	    	}
				catch(Exception e)
				{				
				}
	    }
	}
	
	public static void soundFinalize()
	{
		// One try covers all players, so an exception while closing one skips the rest.
		try
		{
			if(startPlayer!=null)
				startPlayer.close();
			if(bgmPlayer!=null)
				bgmPlayer.close();
			if(gameOverPlayer!=null)
				gameOverPlayer.close();
			if(eatPlayer!=null)
				eatPlayer.close();
			if(hitPlayer!=null)
				hitPlayer.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops synchronously on the caller's thread rather than through the queue.
	 */
	public static void playStop(int sound)
	{
		try
		{
			soundInit();
			if(sound == SOUND_START && startPlayer != null)
				startPlayer.stop();
			if(sound == SOUND_BGM && bgmPlayer != null)
				bgmPlayer.stop();
			if(sound == SOUND_GAMEOVER && gameOverPlayer != null)
				gameOverPlayer.stop();
			if(sound == SOUND_EAT && eatPlayer != null)
				eatPlayer.stop();
			if(sound == SOUND_HIT && hitPlayer != null)
				hitPlayer.stop();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void playFileInternal(int sound) {
		try
		{
			soundInit();
			
			// Background music restarts from the beginning, and only while musicFlag is on.
			if(sound == SOUND_BGM && bgmPlayer != null && musicFlag)
			{
				bgmPlayer.setMediaTime(0);
				bgmPlayer.start();
			}
			
			if(soundFlag) {
				// The start jingle plays here only after playStart has created its player; eat and
				// hit effects are started without rewinding.
				if(sound == SOUND_START && startPlayer != null)
					startPlayer.start();
				else if(sound == SOUND_GAMEOVER && gameOverPlayer != null)
				{
					gameOverPlayer.setMediaTime(0);
					gameOverPlayer.start();
					
					if(bgmPlayer != null)
						bgmPlayer.stop();
				}
				else if(sound == SOUND_EAT && eatPlayer != null)
					eatPlayer.start();
				else if(sound == SOUND_HIT && hitPlayer != null)
					hitPlayer.start();
			}
			
			// Game over stops the music even when effects are switched off.
			if(sound == SOUND_GAMEOVER && bgmPlayer != null)
				bgmPlayer.stop();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void playFile(int file)
	{
			try {
				// If no instance exists yet, the resulting exception is caught and printed, and
				// the sound is dropped.
				instance.addCommand(file, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Maps notes 0 to 7 onto a major scale above MIDI note 72 and plays a 200 ms tone at full
	 * volume; note 4 gives 72 + 7 = 79, and any other value falls back to 72.
	 */
	private void playMidiInternal(int note)
	{
		try
		{
			int base = 72; // Do
			int noteVal = base;
			if(note == 0)
				noteVal = base;
			else if(note == 1)
				noteVal = base + 2; // Re
			else if(note == 2)
				noteVal = base + 4; // Mi
			else if(note == 3)
				noteVal = base + 5; // Fa
			else if(note == 4)
				noteVal = base + 7; // Sol
			else if(note == 5)
				noteVal = base + 9; // La
			else if(note == 6)
				noteVal = base + 11; // Si
			else if(note == 7)
				noteVal = base + 12; // Do
			Manager.playTone(noteVal, 200, 100);
		} catch(MediaException e) {
			e.printStackTrace();
		}
	}
	
	public static void playMidi(int note)
	{
			try {
				// Tones are encoded as note + 10 in the shared queue, so note 3 becomes type 13
				// and run turns it back into 3.
				instance.addCommand(note + 10, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Creates and plays the start jingle once; later calls do nothing because the player already
	 * exists, and replaying needs playFile(SOUND_START).
	 */
	public static void playStart()
	{
		if(startPlayer==null)
	    {
	    	try
	    	{
		    	InputStream in = ParatrooperMidlet.instance.getClass().getResourceAsStream("/sounds/game_start.mp3");
				startPlayer = Manager.createPlayer(in,"audio/mpeg");
				startPlayer.realize();
				startPlayer.prefetch();
				startPlayer.start();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Two-byte buffer shared by saveData and restoreData: music flag first, sound flag second.
	 */
	private static byte data[] = new byte[2];
	
	public static void saveData()
	{
		System.out.println("saveData");
		data[0] = musicFlag ? (byte) 1 : (byte) 0;
		data[1] = soundFlag ? (byte) 1 : (byte) 0;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
			try
			{
				// The first record ever added gets id 1, which matches RECORD_ID, so later saves
				// overwrite that same record.
				if(rs.getNextRecordID() == 1) // store is still empty
				{
					rs.addRecord(data, 0, data.length);
					System.out.println("saveData #1");
				}
				else
				{
					rs.setRecord(RECORD_ID, data, 0, data.length);
					System.out.println("saveData #1B");
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
			System.out.println("saveData #2");
		}catch(RecordStoreFullException e)
		{
			e.printStackTrace();
		}catch(RecordStoreNotFoundException e)
		{
			e.printStackTrace();
		}catch(RecordStoreException e)
		{
			e.printStackTrace();
		}         
		System.out.println("saveData #N");
	}
	
	private final static String RMS_NAME = "sound";
	private final static int RECORD_ID = 1;
	/**
	 * A missing record or a short one throws, and the catch then writes the current flags as
	 * defaults. Any stored byte other than 1 reads as off.
	 */
	public static void restoreData()
	{
		System.out.println("restoreData");
		try
		{
			RecordStore rs = RecordStore.openRecordStore(RMS_NAME, true);
			byte[] d;
			try
			{
				d = rs.getRecord(RECORD_ID);
			}
			finally
			{
				rs.closeRecordStore();
			}
			data[0] = d[0]; 
			data[1] = d[1];
			System.out.println("restoreData() data[0]:" + data[0] + "/data[1]:" + data[1]);

            musicFlag = (data[0] == 1);
			soundFlag = (data[1] == 1);
		}catch(Exception e)
		{
			//catch the exception       
			e.printStackTrace();
			saveData();
		}
		System.out.println("restoreData #N");
	}

}
