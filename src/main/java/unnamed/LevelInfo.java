/*
 * Holds one level's numeric settings, frame rectangles and texts, filled by loadLevel from the
 * loader's data input for a level id. loadLevel reads twenty-three signed shorts into the public
 * fields in declaration order, then five rows of four shorts into frames, then four
 * length-prefixed strings and up to five names, so the read order must match the data layout
 * exactly. The static getters only read these fields back. An IOException stops loading silently,
 * leaving fields already read updated and the rest as they were.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelInfo {

	private String title;
	private String subtitle;
	private String briefing;
	private String hint;
	public int count;
	public int version;
	public int flags;
	public int timeLimit;
	public int points;
	public int speed;
	public int lanes;
	public int trafficLimit;
	public int weather;
	public int fuel;
	public int damage;
	public int lives;
	public int score;
	public int gear;
	public int time;
	public int range;
	public int mapIndex;
	public int counter2;
	public int counter3;
	public int counter4;
	public int needed;
	public int type;
	public int health;
	public int[][] frames = new int[5][4];
	private String[] names = new String[5];

	public LevelInfo() {
	}
	
	public static int getCount(LevelInfo info) {
		return info.count;
	}
	
	public static String getTitle(LevelInfo info) {
		return info.title;
	}
	
	public static String getSubtitle(LevelInfo info) {
		return info.subtitle;
	}
	
	public static String getHint(LevelInfo info) {
		return info.hint;
	}
	
	public static String getBriefing(LevelInfo info) {
		return info.briefing;
	}
	
	/**
	 * Returns the row array itself, so a caller writing into it changes info.frames.
	 */
	public static int[] getFrame(LevelInfo info, short index) {
		return info.frames[index];
	}
	
	public static String getName(LevelInfo info, int index) {
		return info.names[index];
	}

	public static void loadLevel(int levelId, LevelInfo info) {
		try {
			DataInputStream dis = (DataInputStream) GameMIDletDRV.loader.getDataInput(5,
					levelId);
			info.version = dis.readShort();
			info.flags = dis.readShort();
			info.count = dis.readShort();
			info.timeLimit = dis.readShort();
			info.points = dis.readShort();
			info.speed = dis.readShort();
			info.lanes = dis.readShort();
			info.trafficLimit = dis.readShort();
			info.weather = dis.readShort();
			info.fuel = dis.readShort();
			info.damage = dis.readShort();
			info.lives = dis.readShort();
			info.score = dis.readShort();
			info.gear = dis.readShort();
			info.time = dis.readShort();
			info.range = dis.readShort();
			info.mapIndex = dis.readShort();
			info.counter2 = dis.readShort();
			info.counter3 = dis.readShort();
			info.counter4 = dis.readShort();
			info.needed = dis.readShort();
			info.type = dis.readShort();
			info.health = dis.readShort();

			for (int i = 0; i < 5; i++) {
				info.frames[i][0] = dis.readShort();
				info.frames[i][1] = dis.readShort();
				info.frames[i][2] = dis.readShort();
				info.frames[i][3] = dis.readShort();
			}

			info.title = readString(dis);
			info.subtitle = readString(dis);
			info.hint = readString(dis);
			info.briefing = readString(dis);

			// Only the first count names are read and later slots are set to null; for example,
			// count 2 reads two names and nulls slots 2 to 4, while a count above five reads just
			// five.
			for (int i = 0; i < 5; i++) {
				if (i < info.count) {
					info.names[i] = readString(dis);
				} else {
					info.names[i] = null;
				}
			}
		} catch (IOException e) {
			;
		}
	}

	/**
	 * A zero length gives null rather than an empty string, and each byte becomes one character
	 * under ISO-8859-1. For example, length 3 followed by three bytes yields a three-character
	 * string. Errors are swallowed here and return null, so loadLevel keeps reading after a failed
	 * string.
	 */
	public static String readString(DataInputStream in) {
		String str = null;

		try {
			short length = in.readShort();
			if (length != 0) {
				byte[] buf = new byte[length];
				in.readFully(buf, 0, length);
				str = new String(buf, "ISO-8859-1");
			}
		} catch (IOException e) {
			;
		}

		return str;
	}
}
