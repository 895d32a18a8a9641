package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game world: the record store, the campaign, and the mission being played. World positions
 * are pixels in 10-bit fixed point; a tick is 40 ms of game time.
 *
 * Cars: 0 the player's, 1 Tanner on foot, 2 the mission's destination (never drawn, never hit),
 * 3-4 the mission units and 5-7 the traffic that PathPlanner drives.
 *
 * A level file (LevelInfo) uses: flags (1 = Tanner may leave the car), count (goal names),
 * timeLimit (seconds, -1 none), points, trafficLimit, counter2, counter3 and counter4 (the traffic
 * counters 2, 3 and 4), range (Follow's and Evade's range in pixels), mapIndex (the map's data
 * index), type (0 Drive, 1 Follow, 2 Evade, 3 Kill, 4 Defend), health (the marked car's),
 * frames[0] the player's start (tile x, y, heading), frames[1..2] the units (tile x, y, state,
 * the car chased), frames[3..4] the checkpoints or destination (tile x, y, radius in pixels).
 *
 * A map file: width, height, tile size, the tile attributes (count, then 12 shorts each), the
 * animation sequences (count, then 7 shorts each), the animation table (count, then the tiles),
 * the tile sheet's image, then one byte per cell, row after row.
 */
public class MissionGame {
	public static final int TICK = 40;
	public static final int MAX_SPEED = 8192;
	public static final int REVERSE_SPEED = 3072;
	public static final int ACCEL = 512;
	public static final int TURN = 12;
	public static final int TAP_TICKS = 5;
	public static final int LANE = 16 << 10;
	public static final int WALK = 2048;
	// campaign: Miami, Nice, Istanbul
	public static final int MISSIONS = 3;

	/** Frames per image in icons: cars and Tanner by heading, then the effects, then the marker. */
	public static final int[] iconFrames = { 8, 8, 8, 8, 8, 4, 4, 4, 2, 1 };
	public static final int ICON_SPARKS = 5, ICON_SMOKE = 6, ICON_EXPLOSION = 7, ICON_FLAG = 8;

	private static final Random random = new Random();
	/**
	 * Each direction accepts either of two input bits, so either key moves the same way.
	 */
	private static final int KEY_UP = 1 | 64, KEY_DOWN = 2 | 4096, KEY_LEFT = 4 | 256, KEY_RIGHT = 8 | 1024;
	private static final int KEY_FIRE = 16, KEY_1 = 32, KEY_3 = 128, KEY_5 = 512, KEY_7 = 2048,
			KEY_9 = 8192, KEY_0 = 16384;

	public GameMIDletDRV midlet;
	public GameView view;
	public final Object lock = new Object();
	public int state;
	public int isReplay;
	public int replayIndex;
	public int missionIndex;
	public int totalScore;
	public LevelInfo mission = new LevelInfo();

	// input: pressed since the last tick, held, released since the last tick
	public int inputPressed, inputHeld, inputReleased;
	public long tickStart, tickEnd, frameTime;
	public int frameCount;
	public int missionTicks;
	public int timeLeftMs;

	public Matrix physics = new Matrix();
	public PathPlanner traffic;
	public Car[] cars = new Car[8];
	public boolean onFoot;

	// PathPlanner's state: the mission units (cars 3-4) and the traffic items (cars 5-7)
	public Snapshot[] units = { new Snapshot(), new Snapshot() };
	public TileMapHolder[] items = { new TileMapHolder(), new TileMapHolder(), new TileMapHolder() };
	public Node[] effects = new Node[256];
	public int nodeCount;
	public Node[] slots = new Node[4];
	public int[] slotDists = new int[4];
	public int slotCount;
	public Node[] nearest = new Node[6];
	public int[] nearestDists = new int[6];
	public int worstSlot;
	public int[] slotPos = new int[2];
	public int[] innerMin = new int[2], innerMax = new int[2], outerMin = new int[2], outerMax = new int[2];
	public int laneSide, counterTotal, counter2, counter3, counter4;
	public int trafficCount, trafficLimit;

	// drawing
	public Image[] icons = new Image[10];
	public boolean[] timerActive = new boolean[8];
	public int[] timerTicks = new int[8];
	public int[] timerKinds = new int[8];
	public int[][] timerPos = new int[8][2];
	public Sprite speedGauge = new Sprite(), tachometer = new Sprite(), healthBar = new Sprite(), guideArrow = new Sprite();
	public int[][] hudPositions = new int[2][2];
	public boolean messageShowing;
	public String messageText;
	private int messageTicks;

	// mission progress
	public int checkpoint;
	public boolean success;
	public boolean targetWrecked;
	public int outOfRangeMs;
	private int tapTicks, tapSign;
	private final boolean[] steering = new boolean[4];
	private final int[][] cells = new int[24][5];
	private final int[] cellCount = new int[1];
	private final ContactInfo contact = new ContactInfo();
	private final int[] vec = new int[2], move = new int[2], tile = new int[2];

	public MissionGame(GameMIDletDRV midlet) {
		this.midlet = midlet;
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Node();
		}
		traffic = new PathPlanner(this);
	}

	// ---------------------------------------------------------------- record store

	public static byte[] readRecord(String name, int id) {
		// Any failure, including a missing store (it is opened without create), returns null.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(id);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	/** Writes record id, adding empty records before it in a store that does not reach it yet. */
	public static boolean writeRecord(String name, int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// Adds one-byte filler records until id exists, so setRecord cannot fail on a short
			// store; an empty store and id 4 get fillers 1 to 4, then 4 is overwritten.
			while (store.getNextRecordID() <= id) {
				store.addRecord(ResourceLoader.EMPTY_RECORD, 0, 1);
			}
			store.setRecord(id, data, 0, data.length);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** The room the store still has, in bytes. */
	public static int spaceAvailable(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			return store.getSizeAvailable();
		} catch (Exception e) {
			return 0;
		} finally {
			close(store);
		}
	}

	public static DataInputStream openRecordStream(String name, int id) {
		byte[] data = readRecord(name, id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static int randomInt(int bound) {
		// The >>> 1 clears the sign bit, so the result is 0 to bound-1; bound must be positive.
		return (random.nextInt() >>> 1) % bound;
	}

	// ---------------------------------------------------------------- campaign

	public void resetStats() {
		totalScore = 0;
		missionIndex = 0;
	}

	/** The campaign save, 2048 bytes; blank gives the all-zero record that holds no save. */
	public byte[] serialize(boolean blank) {
		// The save is a version byte 1 and two ints, nine bytes at the front; a blank record's
		// zero first byte makes deserialize refuse it.
		byte[] record = new byte[2048];
		if (!blank) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeByte(1);
				out.writeInt(missionIndex);
				out.writeInt(totalScore);
				byte[] data = bytes.toByteArray();
				System.arraycopy(data, 0, record, 0, data.length);
			} catch (Exception e) {
			}
		}
		return record;
	}

	public boolean deserialize(DataInputStream stream, boolean apply) {
		try {
			if (stream.readByte() != 1) {
				return false;
			}
			int index = stream.readInt();
			int score = stream.readInt();
			// The range is checked before anything is applied, so apply=false only validates.
			if (index < 0 || index >= MISSIONS) {
				return false;
			}
			if (apply) {
				missionIndex = index;
				totalScore = score;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- mission set-up

	public void reset(boolean clearEffects) {
		synchronized (lock) {
			// The input fields are written under lock here as in tick.
			inputPressed = inputHeld = inputReleased = 0;
		}
		state = 0;
		missionTicks = 0;
		checkpoint = 0;
		success = false;
		targetWrecked = false;
		outOfRangeMs = 0;
		onFoot = false;
		messageShowing = false;
		tapTicks = 0;
		if (clearEffects) {
			for (int i = 0; i < 8; i++) {
				timerActive[i] = false;
			}
		}
	}

	public void setView(GameView view) {
		this.view = view;
		physics.setup(view, GameView.clipX, GameView.clipY, GameView.viewWidth, GameView.viewHeight);
		for (int i = 0; i < 10; i++) {
			icons[i] = GameMIDletDRV.loader.getImage(6 + i);
		}
		speedGauge.setFrames(GameMIDletDRV.loader.getImage(16), 8);
		tachometer.setFrames(GameMIDletDRV.loader.getImage(17), 8);
		healthBar.setFrames(GameMIDletDRV.loader.getImage(18), 8);
		guideArrow.setFrames(GameMIDletDRV.loader.getImage(19), 8);
		int y = GameView.clipY + GameView.viewHeight - speedGauge.getFrameHeight() - 2;
		speedGauge.setPosition(GameView.clipX + 2, y);
		tachometer.setPosition(GameView.clipX + 4 + speedGauge.getFrameWidth(), y);
		healthBar.setPosition(GameView.clipX + 6 + 2 * speedGauge.getFrameWidth(), y);
		guideArrow.setPosition(GameView.clipX + GameView.viewWidth - guideArrow.getFrameWidth() - 2, y);
		speedGauge.setVisible(true);
		tachometer.setVisible(true);
		healthBar.setVisible(true);
		// the box behind the mission timer
		hudPositions[0][0] = GameView.clipX + GameView.viewWidth - 32;
		hudPositions[0][1] = GameView.clipY;
		hudPositions[1][0] = 32;
		hudPositions[1][1] = 12;
		for (int i = 0; i < 8; i++) {
			view.sprites[i] = new Sprite();
		}
	}

	public void setUiState(int state) {
		this.state = state;
	}

	public int levelId() {
		// Replays use ids 3 and up, the campaign 10 and up: the third mission (index 2) is level
		// 12.
		return isReplay == 1 ? 3 + replayIndex : 10 + missionIndex;
	}

	public void startMission() {
		LevelInfo.loadLevel(levelId(), mission);
		loadMap(mission.mapIndex);
		cars[0] = new Car(0, 7, 4);
		cars[1] = new Car(4, 3, 3);
		cars[2] = new Car(0, 0, 0);
		// The destination car has no size and zoom 0, so updateSprites never shows it.
		cars[2].zoom = 0;
		for (int i = 3; i < 8; i++) {
			// Car.kind doubles as the icons index: 2 for the units, 3 for traffic.
			cars[i] = new Car(i < 5 ? 2 : 3, 7, 4);
		}
		for (int i = 0; i < 8; i++) {
			VehicleSetup.configure(cars[i], midlet.optionValues[2], midlet.optionValues[5],
					midlet.optionValues[4], midlet.optionValues[3]);
			view.sprites[i].car = cars[i];
		}
		int[] start = mission.frames[0];
		traffic.toWorld(start, cars[0].position);
		cars[0].turnTo(start[2]);
		cars[0].active = true;
		// A destination at tile column 0 is never placed.
		if (mission.frames[3][0] > 0) {
			traffic.toWorld(mission.frames[3], cars[2].position);
		}
		traffic.begin(true);
		// With no limit (-1) this is -1000; checkGoals only recomputes it when the limit is 0 or
		// more.
		timeLeftMs = mission.timeLimit * 1000;
		scrollTo(cars[0], true);
		midlet.playSound(1);
	}

	private void loadMap(int id) {
		try {
			DataInput in = GameMIDletDRV.loader.getDataInput(5, id);
			int width = in.readShort(), height = in.readShort(), size = in.readShort();
			short[][] attrs = readShorts(in, 12);
			short[][] anims = readShorts(in, 7);
			short[] table = new short[in.readShort()];
			for (int i = 0; i < table.length; i++) {
				table[i] = in.readShort();
			}
			Image sheet = GameMIDletDRV.loader.getImage(in.readShort());
			short[][] map = new short[height][width];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					map[y][x] = in.readByte();
				}
			}
			physics.defineLayer(0, new Image[] { sheet }, size, size, map, attrs, anims, table);
		} catch (Exception e) {
		}
	}

	private static short[][] readShorts(DataInput in, int width) throws java.io.IOException {
		short[][] rows = new short[in.readShort()][width];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < width; j++) {
				rows[i][j] = in.readShort();
			}
		}
		return rows;
	}

	/** The PathPlanner's setup call from begin: the units, then the traffic's limit and counters. */
	public void configureAi(int count, int first) {
		int[] pos = new int[2];
		for (int i = first; i < first + count; i++) {
			int[] frame = mission.frames[1 + i];
			// State 0 means no unit in this frame; frame[3] is the car the unit chases.
			if (frame[2] != 0) {
				traffic.toWorld(frame, pos);
				traffic.setUnitPosition(i, pos);
				traffic.setUnitState(i, frame[2]);
				traffic.setUnitSlot(i, frame[3]);
			}
		}
		traffic.setLimit(mission.trafficLimit);
		traffic.setCounter(2, mission.counter2);
		traffic.setCounter(3, mission.counter3);
		traffic.setCounter(4, mission.counter4);
	}

	// ---------------------------------------------------------------- the loop

	public void tick() {
		int mask, held;
		synchronized (lock) {
			mask = inputPressed;
			// A key pressed and released within one tick still counts as held for that tick.
			held = inputHeld | mask;
			inputPressed = 0;
			inputReleased = 0;
		}
		if (state == 1) {
			// the briefing, over the paused game; its OK starts play
			state = 3;
			view.pause();
			midlet.changeStateWithDetails(44, LevelInfo.getBriefing(mission), false, LevelInfo.getTitle(mission));
			return;
		}
		if (state != 2) {
			return;
		}
		// missionTicks counts milliseconds, 40 per tick.
		missionTicks += TICK;
		physics.animate(TICK);
		if (onFoot) {
			walk(held, mask);
		} else {
			drive(held, mask);
		}
		feedTraffic();
		traffic.update(TICK);
		for (int i = 0; i < 8; i++) {
			// An effect lasts one tick per frame, so an explosion of 4 frames lasts 4 ticks.
			if (timerActive[i] && ++timerTicks[i] >= iconFrames[timerKinds[i]]) {
				timerActive[i] = false;
			}
		}
		if (messageShowing && --messageTicks <= 0) {
			messageShowing = false;
		}
		scrollTo(onFoot ? cars[1] : cars[0], false);
		updateHud();
		checkGoals();
		view.repaint();
		view.serviceRepaints();
		long spent = System.currentTimeMillis() - tickStart;
		// Pads the tick to 40 ms measured from tickStart; a slow tick is not caught up.
		if (spent < TICK) {
			try {
				Thread.sleep(TICK - spent);
			} catch (InterruptedException e) {
			}
		}
	}

	private void walk(int held, int mask) {
		Car tanner = cars[1];
		if ((mask & KEY_0) != 0) {
			// Tanner must be within 28 pixels of an unwrecked car.
			if (distance(tanner, cars[0].position) < 28 << 10 && cars[0].health > 0) {
				onFoot = false;
				tanner.active = false;
				midlet.playSound(8);
			} else {
				showMessage(10);
			}
			return;
		}
		// Each of dx and dy is -1, 0 or 1; opposite keys cancel.
		int dx = ((held & KEY_RIGHT) != 0 ? 1 : 0) - ((held & KEY_LEFT) != 0 ? 1 : 0);
		int dy = ((held & KEY_DOWN) != 0 ? 1 : 0) - ((held & KEY_UP) != 0 ? 1 : 0);
		tanner.speed = 0;
		if (dx != 0 || dy != 0) {
			tanner.turnTo(headingOf(dx, dy));
			tanner.speed = WALK;
		}
		moveCar(1);
	}

	private void drive(int held, int mask) {
		Car car = cars[0];
		if ((mask & KEY_0) != 0) {
			if ((mission.flags & 1) == 0) {
				showMessage(8);
			} else if (Math.abs(car.speed) > 256) {
				showMessage(9);
			} else {
				leaveCar();
				return;
			}
		}
		// The exit key is handled above, so Tanner can still leave a wrecked car.
		if (car.health <= 0) {
			car.speed = 0;
			return;
		}
		boolean up = (held & KEY_UP) != 0, down = (held & KEY_DOWN) != 0;
		boolean left = (held & KEY_LEFT) != 0, right = (held & KEY_RIGHT) != 0;
		int turn = 0;
		int throttle = 0;
		boolean skid = false;
		if (car.directional) {
			int dx = (right ? 1 : 0) - (left ? 1 : 0);
			int dy = (down ? 1 : 0) - (up ? 1 : 0);
			if ((held & (KEY_5 | KEY_FIRE)) != 0) {
				throttle = -1;
			} else if (dx != 0 || dy != 0) {
				// Turns 12 degrees a tick toward the key's heading and snaps exactly once within
				// 12.
				int diff = angleDiff(car.heading, headingOf(dx, dy));
				turn = diff > 0 ? 1 : diff < 0 ? -1 : 0;
				if (Math.abs(diff) <= TURN) {
					turn = 0;
					car.turnTo(headingOf(dx, dy));
				}
				throttle = 1;
			}
		} else {
			// && binds tighter than ||: key 1 alone, or up together with left.
			boolean burnLeft = (held & KEY_1) != 0 || up && left, burnRight = (held & KEY_3) != 0 || up && right;
			boolean brakeLeft = (held & KEY_7) != 0 || down && left, brakeRight = (held & KEY_9) != 0 || down && right;
			if (burnLeft || burnRight) {
				// burnout: full power, turning on the spot
				turn = burnLeft ? -1 : 1;
				throttle = 2;
				skid = true;
			} else if (brakeLeft || brakeRight) {
				// e-brake: a sharp turn while the speed drops
				turn = brakeLeft ? -2 : 2;
				// Loses a quarter each tick: 8192 becomes 6144.
				car.speed -= car.speed >> 2;
				skid = true;
			} else {
				turn = (right ? 1 : 0) - (left ? 1 : 0);
				throttle = up ? 1 : down ? -1 : 0;
			}
		}
		// a tap of a turn key at full speed changes lanes instead of turning
		if (car.laneChange && turn != 0 && !skid && car.laneShift == 0 && tapTicks < TAP_TICKS
				&& (tapTicks > 0 || car.speed >= MAX_SPEED - ACCEL)) {
			// The turn is held back for up to 4 ticks and only starts at 7680 or more; held for 5
			// ticks it falls through to a normal turn.
			tapTicks++;
			tapSign = turn;
			turn = 0;
		} else if (turn == 0) {
			if (tapTicks > 0 && tapTicks < TAP_TICKS) {
				// ±16384 is one lane, which moveCar uses up at 2048 a tick over 8 ticks.
				car.laneShift = tapSign * LANE;
			}
			tapTicks = 0;
		}
		// A rolling car needs more than 256 to steer unless skidding or directional; reversing
		// inverts the turn in the non-directional mode.
		if (turn != 0 && (skid || Math.abs(car.speed) > 256 || car.directional)) {
			steer(0, car.heading + (car.speed < 0 && !car.directional ? -turn : turn) * TURN);
		} else if (turn == 0 && car.traction && car.heading % 45 != 0) {
			// traction snaps the car to the closest major heading once the turn ends
			steer(0, (car.heading + 22) / 45 * 45);
		}
		if (throttle > 0) {
			// A burnout's throttle 2 adds 1024 a tick.
			car.speed = Math.min(MAX_SPEED, car.speed + throttle * ACCEL);
		} else if (throttle < 0) {
			// Braking while moving forward takes 1024 a tick, reversing takes 512, down to -3072.
			car.speed = Math.max(-REVERSE_SPEED, car.speed - (car.speed > 0 ? 2 * ACCEL : ACCEL));
		} else {
			friction(car);
		}
		// missionTicks / TICK is the tick count, so smoke appears every fourth tick.
		if (skid && (missionTicks / TICK & 3) == 0) {
			effect(ICON_SMOKE, car.position);
		}
		moveCar(0);
	}

	/** Tanner gets out on the car's right, or else on its left; with walls on both, he stays in. */
	private void leaveCar() {
		Car car = cars[0], tanner = cars[1];
		for (int side = 90; side <= 270; side += 180) {
			FixedMath.fromAngle(vec, car.heading + side);
			// The heading vector is 1024 per pixel, so this is 12 pixels to the side.
			tanner.position[0] = car.position[0] + vec[0] * 12;
			tanner.position[1] = car.position[1] + vec[1] * 12;
			tanner.turnTo(car.heading);
			if (!inWall(tanner)) {
				car.speed = 0;
				tanner.health = 100;
				tanner.active = true;
				onFoot = true;
				midlet.playSound(8);
				return;
			}
		}
		showMessage(7);
	}

	private static void friction(Car car) {
		// The drop is speed/16 + 64: 8192 loses 576, and anything at or below the drop stops.
		int drop = (Math.abs(car.speed) >> 4) + 64;
		car.speed = Math.abs(car.speed) <= drop ? 0 : car.speed - (car.speed > 0 ? drop : -drop);
	}

	/**
	 * Turns a car; where its corners would end up inside a wall it backs off 3 pixels first, and
	 * where that does not help either it keeps its heading.
	 */
	private void steer(int index, int heading) {
		Car car = cars[index];
		int old = car.heading;
		car.turnTo(heading);
		if (inWall(car)) {
			FixedMath.fromAngle(vec, old);
			car.position[0] -= vec[0] * 3;
			car.position[1] -= vec[1] * 3;
			if (inWall(car)) {
				car.position[0] += vec[0] * 3;
				car.position[1] += vec[1] * 3;
				car.turnTo(old);
			}
		}
	}

	private boolean inWall(Car car) {
		FixedMath.fromAngle(move, car.heading);
		// Gives sweepBody the full room of cells again before each call.
		cellCount[0] = cells.length;
		return physics.sweepBody(car, 0, move, true, cells, cellCount, contact) && contact.overlap;
	}

	/** Moves a car by its speed along its heading and a lane change, against walls and other cars. */
	public void moveCar(int index) {
		Car car = cars[index];
		FixedMath.fromAngle(vec, car.heading);
		// At full speed, 8192, this is 8 pixels a tick along the heading.
		move[0] = vec[0] * car.speed >> 10;
		move[1] = vec[1] * car.speed >> 10;
		if (car.laneShift != 0) {
			int step = car.laneShift > 0 ? Math.min(2048, car.laneShift) : Math.max(-2048, car.laneShift);
			car.laneShift -= step;
			// (-vy, vx) is the heading turned 90 degrees clockwise, so a positive shift moves
			// right, at most 2 pixels a tick.
			move[0] -= vec[1] * step >> 10;
			move[1] += vec[0] * step >> 10;
		}
		// Keeps the whole tick's move before it is split; damage and PathPlanner read it.
		FixedMath.copy(car.velocity, move);
		// steps of at most 2 pixels: Matrix's segment test grows coarse over longer ones
		int steps = 1 + Math.max(Math.abs(move[0]), Math.abs(move[1])) / 2048;
		move[0] /= steps;
		move[1] /= steps;
		int hitCar = -1;
		// Stops at the first hit, or when a step rounds to zero.
		for (int step = 0; step < steps && hitCar < 0 && (move[0] != 0 || move[1] != 0); step++) {
			hitCar = moveStep(car, index);
		}
		if (hitCar >= 0) {
			// 8192 gives impact 128, 12 health by applyDamage, and bounces back at -2048.
			int impact = Math.abs(car.speed) >> 6, push = car.speed;
			car.speed = -car.speed >> 2;
			car.laneShift = 0;
			if (hitCar == 8) {
				// a wall hurts a car, not Tanner walking into it
				applyDamage(index, 8, 2, car.velocity, index == 1 ? 0 : impact, index < 2);
				// An impact over 32 means a speed over 2048.
				if (index == 0 && impact > 32) {
					showMessage(7);
				}
			} else if (index >= 3 && hitCar >= 3 && (index > 4 || mission.frames[index - 2][3] != hitCar)) {
				// AI cars push each other apart, but a unit rams the car it chases as the player does
				traffic.pushApart(0, index, hitCar);
			} else {
				// The car that is hit takes on the speed of the one that hit it.
				cars[hitCar].speed += push;
				applyDamage(hitCar, index, 2, car.velocity, impact, hitCar < 2 || index < 2);
				applyDamage(index, hitCar, 2, car.velocity, impact, hitCar < 2 || index < 2);
			}
		}
	}

	/** Moves a car by move up to the first wall (8) or car it hits, and returns that, or -1. */
	private int moveStep(Car car, int index) {
		int fraction = 1024;
		int hitCar = -1;
		cellCount[0] = cells.length;
		if (physics.sweepBody(car, 0, move, true, cells, cellCount, contact)) {
			// inside a wall already: only a move away from the cell's centre gets out
			tile[0] = contact.cellCol;
			tile[1] = contact.cellRow;
			traffic.toWorld(tile, vec);
			FixedMath.subtract(vec, car.position, vec);
			if (!contact.overlap || FixedMath.dot(vec, move) <= 0) {
				// Stops 64/1024 short of the contact: a contact at 512 moves only 448.
				fraction = Math.max(0, contact.fraction - 64);
				hitCar = 8;
			}
		}
		for (int j = 0; j < 8; j++) {
			Car other = cars[j];
			// The destination car and inactive cars never block.
			if (j != index && j != 2 && other.active && Matrix.collideBodies(car, other, move, false, contact)) {
				FixedMath.subtract(vec, other.position, car.position);
				// Only cars ahead along the move count, and the nearest contact wins.
				if (FixedMath.dot(vec, move) > 0 && contact.fraction - 64 < fraction) {
					fraction = Math.max(0, contact.fraction - 64);
					hitCar = j;
				}
			}
		}
		car.position[0] += move[0] * fraction >> 10;
		car.position[1] += move[1] * fraction >> 10;
		return hitCar;
	}

	/** Hands the AI cars' positions and velocities to PathPlanner. */
	private void feedTraffic() {
		for (int i = 0; i < 2; i++) {
			Car car = cars[traffic.unitIdOf(i)];
			if (car.active) {
				traffic.setUnitPosition(i, car.position);
				traffic.setUnitBase(i, car.velocity);
			}
		}
		for (int i = 0; i < 3; i++) {
			Car car = cars[traffic.itemIdOf(i)];
			if (car.active) {
				traffic.setItemPosition(i, car.position);
				traffic.setItemBase(i, car.velocity);
			}
		}
	}

	/** PathPlanner's callback for a unit (id 3-4): 1 created, 2 placed, 3 each frame, 4 removed. */
	public boolean onUnitEvent(int op, int time, boolean moving, int id, int index) {
		Car car = cars[id];
		switch (op) {
		case 1:
			car.active = true;
			car.marked = true;
			// Only unit 0 (car 3) takes the mission's health; 0 gives 100.
			car.health = mission.health > 0 && index == 0 ? mission.health : 100;
			car.kind = units[index].actor.state == 5 ? 1 : 2;
			break;
		case 2:
			place(car, units[index].actor);
			break;
		case 3:
			traffic.updateUnitSteering(index, steering);
			driveAi(id, units[index].actor);
			break;
		case 4:
			car.active = false;
			car.marked = false;
			break;
		}
		return true;
	}

	/** PathPlanner's callback for a traffic car (id 5-7), with the same operations. */
	public boolean onTrafficEvent(int op, int time, boolean moving, int id, int index) {
		Car car = cars[id];
		switch (op) {
		case 1:
			car.active = true;
			car.health = 100;
			break;
		case 2:
			place(car, items[index].actor);
			break;
		case 3:
			traffic.updateItemSteering(index, steering);
			driveAi(id, items[index].actor);
			break;
		case 4:
			car.active = false;
			break;
		}
		return true;
	}

	private void place(Car car, Actor actor) {
		FixedMath.copy(car.position, actor.acceleration);
		car.speed = 0;
		car.laneShift = 0;
		FixedMath.setZero(car.velocity);
	}

	/**
	 * Drives an AI car by the steering flags: 0 and 1 turn, 2 speeds up, 3 slows down. A car
	 * too slow to steer first faces its target (the actor's velocity point).
	 */
	private void driveAi(int id, Actor actor) {
		Car car = cars[id];
		FixedMath.subtract(vec, actor.velocity, actor.acceleration);
		// Below 1024, one pixel a tick, the car faces its target rounded to 45 degrees.
		if (car.speed < 1024 && (vec[0] != 0 || vec[1] != 0)) {
			steer(id, (FixedMath.angle(vec) + 22) / 45 * 45);
		} else if (steering[0]) {
			steer(id, car.heading - TURN);
		} else if (steering[1]) {
			steer(id, car.heading + TURN);
		}
		if (steering[2]) {
			car.speed = Math.min(MAX_SPEED, car.speed + 2 * ACCEL);
		} else if (steering[3]) {
			// AI cars brake to 0 and never reverse.
			car.speed = Math.max(0, car.speed - 2 * ACCEL);
		} else {
			// Coasting loses 1/32 a tick.
			car.speed -= car.speed >> 5;
		}
		moveCar(id);
	}

	/**
	 * Damages car id (by amount / 10 of 100) from a hit by car other (8: a wall or nothing),
	 * plays sound kind, and vibrates when asked to. A wrecked unit or traffic car is removed.
	 */
	public void applyDamage(int id, int other, int kind, int[] direction, int amount, boolean vibrate) {
		Car car = cars[id];
		// Below 10 the damage would round to 0; a wrecked car is skipped, so it explodes only
		// once.
		if (!car.active || car.health <= 0 || amount < 10) {
			return;
		}
		car.health = Math.max(0, car.health - amount / 10);
		effect(ICON_SPARKS, car.position);
		if (vibrate) {
			midlet.playSound(kind);
			GameMIDletDRV.soundPlayer.vibrate(100);
		}
		if (id == 1) {
			showMessage(0);
		}
		if (car.health == 0) {
			effect(ICON_EXPLOSION, car.position);
			// Car 3 is the target that the Follow, Defend and Kill goals watch.
			if (id >= 3 && id < 5) {
				if (id == 3) {
					targetWrecked = true;
				}
				traffic.dropUnit(id - 3);
			} else if (id >= 5) {
				traffic.removeItem(id - 5);
			} else if (id == 0) {
				showMessage(11);
			}
		}
	}

	// ---------------------------------------------------------------- goals

	private void checkGoals() {
		int type = mission.type;
		Car player = onFoot ? cars[1] : cars[0];
		if (mission.timeLimit >= 0) {
			// A limit of 90 gives 90000 minus the elapsed milliseconds.
			timeLeftMs = Math.max(0, mission.timeLimit * 1000 - missionTicks);
			if (timeLeftMs == 0) {
				// outlasting the clock is Evade's goal and every other mission's failure
				endMission(type == 2, "Out of time!");
				return;
			}
			// missionTicks moves in steps of 40 and limits are whole seconds, so this is hit on
			// exactly one tick.
			if (timeLeftMs == 10000) {
				showMessage(2);
			}
		}
		// && binds first: a wrecked car ends the mission only if Tanner may not leave; Tanner down
		// always does.
		if (cars[0].health <= 0 && (mission.flags & 1) == 0 || cars[1].health <= 0) {
			endMission(false, cars[1].health <= 0 ? "Tanner is down!" : "Your car is wrecked!");
			return;
		}
		Car target = cars[3];
		switch (type) {
		case 0:
			// The radius is in pixels, so it is shifted into fixed point.
			if (distance(player, checkpointPos(checkpoint)) < mission.frames[3 + checkpoint][2] << 10) {
				midlet.playSound(3);
				checkpoint++;
				// There are at most two checkpoints (frames 3 and 4), and the first test keeps
				// frame 5 from being read; a second with radius 0 or less ends the mission after
				// the first.
				if (checkpoint >= 2 || mission.frames[3 + checkpoint][2] <= 0) {
					endMission(true, null);
				}
			}
			break;
		case 1:
		case 4:
			if (targetWrecked) {
				endMission(false, "The car was wrecked!");
			} else if (distance(target, cars[2].position) < mission.frames[3][2] << 10) {
				endMission(true, null);
			} else if (type == 1) {
				int gap = distance(player, target.position);
				// Closer than 40 pixels or beyond range warns; 5 seconds of either fails.
				int msg = gap < 40 << 10 ? 5 : gap > mission.range << 10 ? 6 : -1;
				outOfRangeMs = msg < 0 ? 0 : outOfRangeMs + TICK;
				if (msg >= 0) {
					showMessage(msg);
				}
				if (outOfRangeMs > 5000) {
					endMission(false, "You lost the car!");
				}
			}
			break;
		case 2:
			boolean near = false;
			for (int i = 3; i < 5; i++) {
				near |= cars[i].active && distance(player, cars[i].position) < mission.range << 10;
			}
			// Evade wins after 3 seconds without either unit within range.
			outOfRangeMs = near ? 0 : outOfRangeMs + TICK;
			if (outOfRangeMs >= 3000) {
				endMission(true, null);
			}
			break;
		case 3:
			if (targetWrecked) {
				endMission(true, null);
			}
			break;
		}
	}

	private int[] checkpointPos(int index) {
		// Returns the shared vec, which the next movement call overwrites; use it at once.
		traffic.toWorld(mission.frames[3 + index], vec);
		return vec;
	}

	private void endMission(boolean won, String reason) {
		state = 20;
		success = won;
		view.pause();
		if (won) {
			int points = mission.points;
			// Health 60 gives 600; the time bonus counts tenths of a second, so 12340 ms gives
			// 123.
			int condition = cars[0].health * 10;
			int time = mission.timeLimit >= 0 ? timeLeftMs / 100 : 0;
			totalScore += points + condition + time;
			midlet.playSound(6);
			midlet.changeStateWithDetails(44, "Points: " + points + "\nCondition bonus: " + condition
					+ "\nTime bonus: " + time + "\nTotal score: " + totalScore, false, "Mission Complete!");
		} else {
			midlet.playSound(7);
			midlet.changeStateWithList(43, new String[] { "Retry", "Quit to menu" }, false, reason);
		}
	}

	/**
	 * The answer to dialog 44 (index -1) or 43, by the game's state; returns the midlet's next
	 * state, having changed screens itself for any but 24 and 25.
	 */
	public int handleAction(int index) {
		switch (state) {
		case 3:
			state = 2;
			return 24;
		case 7:
			state = 2;
			return 25;
		case 20:
			if (!success) {
				if (index == 0) {
					return startNext();
				}
				return endRun();
			}
			if (isReplay == 1) {
				return endRun();
			}
			missionIndex++;
			if (missionIndex < MISSIONS) {
				midlet.saveGame();
				return startNext();
			}
			// the campaign is beaten: the bonus driving games open up
			midlet.optionValues[6] = true;
			midlet.saveOptions();
			// Overwrites the campaign save with the blank record, so a beaten campaign leaves no
			// save.
			writeRecord("s.dat", 4, serialize(true));
			state = 21;
			midlet.menuScreen.requestRedraw();
			String text = "";
			for (int i = 0; i < MenuText.cheatDescriptions.length; i++) {
				text += MenuText.cheatDescriptions[i] + "\n\n";
			}
			midlet.changeStateWithDetails(44, "Speed Demon and Fugitive unlocked!\n\n" + text, true, "Congratulations!");
			return 44;
		case 21:
			return endRun();
		case 22:
			midlet.transitionTo(29);
			return 29;
		}
		return 24;
	}

	private int startNext() {
		view.stop();
		midlet.transitionTo(39);
		return 39;
	}

	/** The run is over: a qualifying score asks for initials, anything else goes to the menu. */
	private int endRun() {
		view.stop();
		// the dialogs that follow replace the game: clear what it left on the screen
		midlet.menuScreen.requestRedraw();
		if (midlet.qualifiesForHighScore(totalScore)) {
			state = 22;
			midlet.changeStateWithDetails(44, MenuText.initialsPrompts[0], true, "High Score!");
			return 44;
		}
		midlet.transitionTo(1);
		return 1;
	}

	// ---------------------------------------------------------------- drawing

	private void scrollTo(Car focus, boolean snap) {
		int x = (focus.position[0] >> 10) - GameView.viewWidth / 2;
		int y = (focus.position[1] >> 10) - GameView.viewHeight / 2;
		if (!snap && !cars[0].activeCamera) {
			// the passive camera glides a quarter of the way each tick
			x = physics.getScrollX() + (x - physics.getScrollX()) / 4;
			y = physics.getScrollY() + (y - physics.getScrollY()) / 4;
		}
		physics.setScroll(x, y);
	}

	private void updateHud() {
		Car car = cars[0];
		int speed = Math.abs(car.speed);
		// 8192 gives frame 7 and 4096 frame 3; the + 1 keeps it below 8.
		speedGauge.setFrame(Math.min(7, speed * 8 / (MAX_SPEED + 1)));
		int gear = MAX_SPEED / 4;
		// gear is 2048, so each quarter of the range sweeps frames 0 to 7: 3072 gives 4; exactly
		// 8192 would wrap to 0, so 7 is added.
		tachometer.setFrame(Math.min(7, speed % gear * 8 / gear + (speed == MAX_SPEED ? 7 : 0)));
		int health = onFoot ? cars[1].health : car.health;
		// 100 gives frame 7 and 12 gives 0.
		healthBar.setFrame(Math.min(7, health * 8 / 101));
		int[] goal = null;
		if (mission.type == 0 && checkpoint < 2) {
			goal = checkpointPos(checkpoint);
		} else if (mission.type == 1 || mission.type == 4) {
			goal = cars[2].position;
		} else if (mission.type == 3 && cars[3].active) {
			goal = cars[3].position;
		}
		guideArrow.setVisible(goal != null);
		Car focus = onFoot ? cars[1] : car;
		if (goal != null) {
			FixedMath.subtract(move, goal, focus.position);
			// 350 degrees gives 372/45 = 8, so it wraps to frame 0.
			guideArrow.setFrame((FixedMath.angle(move) + 22) / 45 % 8);
			if (mission.type == 0) {
				flag(goal);
			}
		}
	}

	private void flag(int[] pos) {
		timerActive[0] = true;
		timerKinds[0] = ICON_FLAG;
		// The flag alternates between its two frames every 320 ms, 8 ticks.
		timerTicks[0] = (missionTicks / 320) & 1;
		FixedMath.copy(timerPos[0], pos);
	}

	/** Starts an effect (icons[kind], one frame a tick) in a free slot; slot 0 is the flag's. */
	private void effect(int kind, int[] pos) {
		// When all seven slots are busy, the effect is dropped.
		for (int i = 1; i < 8; i++) {
			if (!timerActive[i]) {
				timerActive[i] = true;
				timerKinds[i] = kind;
				timerTicks[i] = 0;
				FixedMath.copy(timerPos[i], pos);
				return;
			}
		}
	}

	private void showMessage(int index) {
		messageText = MenuText.trafficMessages[index];
		messageShowing = true;
		// 40 ticks is 1.6 seconds.
		messageTicks = 40;
	}

	/** Places each car's sprite on the view and sorts view.sprites by y for drawSprites. */
	public void updateSprites() {
		Sprite[] sprites = view.sprites;
		int scrollX = physics.getScrollX() - physics.originX, scrollY = physics.getScrollY() - physics.originY;
		for (int i = 0; i < sprites.length; i++) {
			Sprite sprite = sprites[i];
			Car car = sprite.car;
			boolean shown = car != null && car.active && car.zoom > 0;
			sprite.setVisible(shown);
			if (shown) {
				sprite.setImage(icons[car.kind], icons[car.kind].getWidth() / iconFrames[car.kind], 0);
				sprite.setFrame((car.heading + 22) / 45 % 8);
				sprite.setPosition((car.position[0] >> 10) - scrollX,
						(car.position[1] >> 10) - scrollY + (sprite.getFrameHeight() >> 1));
			} else {
				// A hidden sprite is put far below the rest, so the y sort moves it to the end.
				sprite.setPosition(0, Integer.MAX_VALUE - 16);
			}
		}
		// An insertion sort, stable, of the 8 sprites by y.
		for (int i = 1; i < sprites.length; i++) {
			Sprite sprite = sprites[i];
			int j = i - 1;
			for (; j >= 0 && sprites[j].getY() > sprite.getY(); j--) {
				sprites[j + 1] = sprites[j];
			}
			sprites[j + 1] = sprite;
		}
	}

	// ---------------------------------------------------------------- helpers

	public static int distance(Car car, int[] pos) {
		// Whole pixels keep the squares in int range up to about 46000 pixels; the result is a
		// multiple of 1024.
		int dx = (car.position[0] - pos[0]) >> 10, dy = (car.position[1] - pos[1]) >> 10;
		return FixedMath.sqrt(dx * dx + dy * dy) << 10;
	}

	/** The heading (degrees, 0 east, 90 south) of a key direction. */
	private static int headingOf(int dx, int dy) {
		vecTmp[0] = dx << 10;
		vecTmp[1] = dy << 10;
		// Rounds to the nearest 45; % 360 turns 360 into 0.
		return (FixedMath.angle(vecTmp) + 22) / 45 * 45 % 360;
	}

	private static final int[] vecTmp = new int[2];

	/** The signed turn, -179..180 degrees, from one heading to another. */
	private static int angleDiff(int from, int to) {
		// From 350 to 10 gives 20, from 10 to 350 gives -20, and exactly opposite gives 180.
		int diff = ((to - from) % 360 + 360) % 360;
		return diff > 180 ? diff - 360 : diff;
	}
}
