/*
 * A fixed binary message: byte 0 is the command id, byte 1 the total length, bytes 2–5 a
 * big-endian sequence number, then valueCount(id) big-endian ints. Setters fill the fields and
 * serialize them into the reused byteData array, setFromBytes parses the same layout, and
 * dividBytes finds a valid header in a byte stream. Sequence numbers come from a static counter
 * when an instance is made, and setValue copies them so a queued copy keeps the number of the
 * command it copies.
 */
package cc.jmap.games.net;

public class GameCommand {	
	/**
	 * The longest command is 6+4*10 = 46 bytes, which fits.
	 */
	private final static int DATA_LEN = 100;
	
	byte[] byteData = new byte[DATA_LEN];	

	public static final byte CMD_UNINIT = -1;
	public static final byte CMD_SYS_EVENT = 2;
	public static final byte CMD_ACTOR_STEP = 3;
	public static final byte CMD_ACTOR_HITUFO = 4;
	public static final byte CMD_ACTOR_HITFEATHER = 5;
	public static final byte CMD_ACTOR_HITCRATE = 6;
	public static final byte CMD_ACTOR_USE_FLASH = 7;
	public static final byte CMD_ACTOR_LOSE = 8;
	public static final byte CMD_OBJECT_RENEW = 9;
	public static final byte CMD_OBJECT_STEP = 10;

	/**
	 * dividBytes accepts a byte as a command id only inside this range; the SYS_ values lie
	 * outside it.
	 */
	public static final byte CMD_START = CMD_SYS_EVENT;
	public static final byte CMD_END = CMD_OBJECT_STEP;
	
	public static final byte SYS_SERVER_READY = 100;
	public static final byte SYS_GAME_START = 101;
	public static final byte SYS_GAME_REPLAY = 102;
	public static final byte SYS_GAME_PAUSE = 103;
	public static final byte SYS_GAME_RESUME = 104;
	public static final byte SYS_GAME_END = 105;
	public static final byte SYS_GAME_ABORT = 106;
	
	private static int seqCount = 0;
	private byte cid = CMD_UNINIT;
	private byte len = 0;
	private int seq = 0;
	/**
	 * valueCount never asks for more than 10 of these slots.
	 */
	private int[] intValues = new int[15];
	
	public byte getCid() {
		return cid;
	}

	public int getSeq() {
		return seq;
	}

	public static GameCommand newInstance() {
		// Each new instance takes the next number from the shared counter.
		return new GameCommand(seqCount++);
	}

	private GameCommand(int s) {
		//init in MatchService.MatchService()
		cid = CMD_UNINIT;
		seq = s;
	}
	
	public void setActorState(int cmdType, 
			int gameH,
			int posX, int height, int state, int hitState, int speedType, 
			int targetHeight) 
	{ 
		cid = (byte)cmdType;
		// The header plus the ints: a step command is 6+4*7 = 34 bytes. Since the maximum is 46,
		// the byte cast never wraps.
		len = (byte)(6+4*valueCount(cid));
		intValues[0] = gameH;
		intValues[1] = posX;
		intValues[2] = height;
		intValues[3] = state;
		intValues[4] = hitState;
		intValues[5] = speedType;
		intValues[6] = targetHeight;

		// Serializing right away keeps byteData in step with the fields.
		getBytes();
	}

	public void setFlyingReset(int cmdType, int flyingID, 
			int posX, int height, int motion, int mSpeed1, int mSpeed2,
			int motionV1, int motionV2, int motionV3, int motionV4) 
	{ 
		cid = (byte)cmdType;
		len = (byte)(6+4*valueCount(cid));
		intValues[0] = flyingID;
		
		intValues[1] = posX;
		intValues[2] = height;
		intValues[3] = motion;
		intValues[4] = mSpeed1;
		intValues[5] = mSpeed2;
		intValues[6] = motionV1;
		intValues[7] = motionV2;
		intValues[8] = motionV3;
		intValues[9] = motionV4;
	
		getBytes();
	}
	
	public void setFlyingStep(int cmdType, int flyingID, 
			int posX, int height, int motion, int mSpeed1, int mSpeed2,
			int motionV1, int motionV2, int motionV3, int motionV4) 
	{ 
		cid = (byte)cmdType;
		len = (byte)(6+4*valueCount(cid));
		intValues[0] = flyingID;
		intValues[1] = posX;
		intValues[2] = height;
		intValues[3] = motion;
		intValues[4] = mSpeed1;
		intValues[5] = mSpeed2;
		intValues[6] = motionV1;
		intValues[7] = motionV2;
		intValues[8] = motionV3;
		intValues[9] = motionV4;
	
		getBytes();
	}	
	
	public void setCrateReset(int cmdType, int flyingID, 
			int posX, int height, int motion, int mSpeed1, int mSpeed2,
			int motionV1, int motionV2, int motionV3, int motionV4) 
	{ 
		cid = (byte)cmdType;
		len = (byte)(6+4*valueCount(cid));
		intValues[0] = flyingID;
		
		intValues[1] = posX;
		intValues[2] = height;
		intValues[3] = motion;
		intValues[4] = mSpeed1;
		intValues[5] = mSpeed2;
		intValues[6] = motionV1;
		intValues[7] = motionV2;
		intValues[8] = motionV3;
		intValues[9] = motionV4;
	
		getBytes();
	}
	
	public void setSystemState(int cmdType, int sysStatus) 
	{ 
		cid = (byte)cmdType;
		len = (byte)(6+4*valueCount(cid));
		// Only the fields are set here; byteData is filled when getBytes or setValue runs.
		intValues[0] = sysStatus; 
	
	}
		
	// number of int values carried by a command type
	private static int valueCount(int c) {
		// Unknown ids fall back to 10 values, so every length stays at or below 46 bytes.
		if (c == CMD_ACTOR_STEP) return 7;
		if (c == CMD_ACTOR_USE_FLASH) return 7;
		if (c == CMD_ACTOR_HITUFO || c == CMD_ACTOR_HITFEATHER || c == CMD_ACTOR_HITCRATE) return 10;
		if (c == CMD_OBJECT_RENEW || c == CMD_OBJECT_STEP) return 10;
		if (c == CMD_SYS_EVENT) return 1;
		return 10;
	}

	public int[] getValues() {
		return intValues;
	}
	
	/**
	 * A queue slot takes on a caller's command this way: it copies the id, length, sequence and
	 * only the used values, then re-serializes.
	 */
	public void setValue(GameCommand cmd) {
		cid = cmd.cid;
		len = cmd.len;
		seq = cmd.seq;
		for (int i = 0; i < valueCount(cid); i++) {
			intValues[i] = cmd.intValues[i];
		}
		getBytes();
	}
	
	public void setFromBytes(byte[] bytesIn, int len, int offset) {
		// Reads from offset on; value slots past valueCount keep their old contents, and the
		// caller must make sure the whole command lies inside the array.
		cid = bytesIn[0+offset];
		this.len = bytesIn[1+offset];
		seq = byteArrayToInt(bytesIn, 2 + offset);

		for (int i = 0; i < valueCount(cid); i++) {
			intValues[i] = byteArrayToInt(bytesIn, 6+i*4 + offset);
		}		
	}
	
	public byte[] getBytes() {
		byteData[0] = cid;
		byteData[1] = len;

		intToByteArray(seq, byteData, 2);
		for (int i = 0; i < valueCount(cid); i++) {
			intToByteArray(intValues[i], byteData, 6+4*i);
		}

		return byteData;
	}
	
	public int length() {
		return len;
	}

    /**
     * Big-endian: 0x01020304 is written as bytes 01 02 03 04.
     */
    public static void intToByteArray(int value, byte[] array, int offset) {
        array[offset] = (byte) (value >>> 24);
        array[offset + 1] = (byte) ((value >> 16) & 0xff);
        array[offset + 2] = (byte) ((value >> 8) & 0xff);
        array[offset + 3] = (byte) (value & 0xff);
    }
    
    public final static int byteArrayToInt(byte[] array, int offset) {
		// The first byte is left unmasked so the sign carries through: bytes FF FF FF FE give -2.
		return 	(array[offset] << 24) + 
				((array[offset + 1] & 0xFF) << 16) +
				((array[offset + 2] & 0xFF) << 8) +
				(( array[offset + 3] & 0xFF));
    }
    
    // finds the offset of the next complete command in data, or -1
    public final static int dividBytes(byte[] data, int len, int startOffset) {
		boolean hit = false;
		
    	byte b = 0, b2 = 0;

		if (len > data.length) {
			len = data.length;
		}
		// The bound i+1 < len keeps both header bytes readable; the first position that passes
		// every check is returned.
		for (int i = startOffset; i + 1 < len; i++) {
			b = data[i];
			b2 = data[i+1];
			// cid
			if (b >= CMD_START && b <= CMD_END) {
				// len
				if (b2 ==  (byte)(6+4*valueCount(b))) {
					// The whole command, e.g. 34 bytes for id 3, must lie within the first len
					// bytes.
					if ((i+b2) <= len) {
						hit = true;
					}
				}
			}
			if (hit) {
				return i;
			}
		}
    	
    	return -1;
    }
}
