/*
 * Drives the midlet through the shared static Harness. Most tests freeze a driving mission, place
 * cars by tile, feed a set number of ticks with a held key mask, then check heading, position,
 * speed and health. Positions are fixed point with ten fractional bits, so a shift right by 10
 * gives pixels. Other tests walk the menus by label and compare the state number the harness
 * reports, or call the record-store helpers and the save format directly. The static sound player
 * is replaced in one test and put back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ixvovio.game.GameMIDletDRV;

/** Starting and playing a mission, pausing it, and the rules the driving rests on. */
public class PlayTest {
	/**
	 * Bit masks for held input, combined with | as in UP | RIGHT (9) and passed to Harness.ticks
	 * for every tick it runs.
	 */
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, KEY_1 = 32, KEY_5 = 512, KEY_7 = 2048, KEY_0 = 16384;

	@Test
	public void undercoverStartsStraightAwayWithoutASaveAndOffersContinueWithOne() throws Exception {
		Harness.toMenu();
		Harness.choose("Undercover");
		MissionGame game = Harness.throughQuickGuide();
		// Without a save, the first mission starts as level 10 and stays paused until
		// Harness.play.
		assertEquals(10, game.levelId());
		assertTrue(Harness.midlet.gameView.isPaused());
		assertEquals(LevelInfo.getTitle(game.mission), Harness.midlet.subtitle);
		Harness.play();
		game.missionIndex = 1;
		assertTrue(Harness.midlet.saveGame());
		Harness.toMenu();
		Harness.choose("Undercover");
		// With a save present, choosing Undercover leads to state 45 instead of starting a
		// mission, and the in-memory mission index reads 0 again.
		assertEquals(45, Harness.state());
		assertEquals(0, game.missionIndex);
		Harness.choose("Continue Game");
		Harness.throughQuickGuide();
		// Continue applies the saved mission index 1, giving level 11, while New Game goes back to
		// level 10.
		assertEquals(11, game.levelId());
		Harness.toMenu();
		Harness.choose("Undercover");
		Harness.choose("New Game");
		Harness.throughQuickGuide();
		assertEquals(10, game.levelId());
	}

	@Test
	public void eachDrivingGameStartsAMissionOfItsType() throws Exception {
		String[] styles = { "Drive", "Follow", "Evade", "Kill", "Defend" };
		for (int i = 0; i < styles.length; i++) {
			MissionGame game = Harness.startDrivingGame(styles[i]);
			// Each style's position in the array is both its replay index and its mission type.
			// Car 3 is active for every style except Drive.
			assertEquals(i, game.replayIndex);
			assertEquals(i, game.mission.type);
			assertEquals(64, game.nodeCount);
			assertEquals(i > 0, game.cars[3].active);
		}
		MissionGame game = Harness.play();
		int ticks = game.missionTicks;
		// Unfrozen, the mission clock must advance more than 200 ticks within the 3000 ms limit.
		Harness.waitFor(() -> game.missionTicks > ticks + 200, 3000);
	}

	@Test
	public void directionalSteeringTurnsTowardTheKeyAndReversesOnFive() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		assertEquals(90, car.heading);
		Harness.placeAt(car, 3, 11, 90);
		int x = car.position[0];
		Harness.ticks(12, RIGHT);
		// Heading 0 moves the car along increasing x, and heading 90 along increasing y.
		assertEquals(0, car.heading);
		assertTrue(car.speed > 0 && car.position[0] > x);
		// Five reverses the car without changing its heading.
		Harness.ticks(12, KEY_5);
		assertTrue(car.speed < 0);
		assertEquals(0, car.heading);
	}

	@Test
	public void realSteeringTurnsRelativeToTheCarWithBurnoutAndEBrake() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		Harness.placeAt(car, 3, 10, 90);
		VehicleSetup.configure(car, false, false, true, false);
		Harness.ticks(1, LEFT);
		assertEquals("no turn standing still", 90, car.heading);
		Harness.ticks(6, UP);
		int y = car.position[1];
		assertTrue(car.speed > 0);
		Harness.ticks(1, UP | RIGHT);
		// TURN is 12, as the 54 in the traction test implies. Up with right gives 90 + 12 = 102.
		assertEquals("up/right is a burnout", 90 + MissionGame.TURN, car.heading);
		Harness.ticks(1, UP);
		assertTrue(car.position[1] > y);
		int speed = car.speed;
		Harness.ticks(1, KEY_7);
		// The e-brake turns by 2 * TURN against the earlier turn: 102 - 24 = 78.
		assertEquals("e-brake turns twice as sharp", 90 + MissionGame.TURN - 2 * MissionGame.TURN, car.heading);
		// The e-brake must take off at least about a quarter of the speed held before it.
		assertTrue(car.speed < speed * 3 / 4 + 1);
		car.speed = 0;
		Harness.ticks(1, KEY_1);
		// At zero speed, key 1 still turns by another TURN, from 78 to 66.
		assertEquals("burnout turns on the spot", 90 - 2 * MissionGame.TURN, car.heading);
		Harness.ticks(3, DOWN);
		assertTrue(car.speed < 0);
	}

	@Test
	public void tractionSnapsToTheClosestMajorHeadingWhenTheTurnEnds() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		for (boolean traction : new boolean[] { false, true }) {
			Harness.placeAt(car, 3, 10, 90);
			VehicleSetup.configure(car, false, traction, true, false);
			Harness.ticks(3, UP);
			Harness.ticks(2, UP | LEFT);
			Harness.ticks(1, UP | LEFT);
			// Three ticks with left held give 90 - 36 = 54 whether or not traction is on.
			assertEquals(90 - 3 * MissionGame.TURN, car.heading);
			Harness.ticks(1, UP);
			// When the turn ends, traction moves 54 to the nearest multiple of 45. Without
			// traction the car keeps 54.
			assertEquals(traction ? 45 : 54, car.heading);
		}
	}

	@Test
	public void aTurnKeyTapAtFullSpeedChangesLanes() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		for (boolean lanes : new boolean[] { true, false }) {
			Harness.placeAt(car, 2, 6, 90);
			VehicleSetup.configure(car, false, false, true, lanes);
			car.speed = MissionGame.MAX_SPEED;
			int x = car.position[0];
			Harness.ticks(1, LEFT);
			Harness.ticks(1, UP);
			if (lanes) {
				assertEquals(90, car.heading);
				Harness.ticks(8, UP);
				// The delta of 64 units is a sixteenth of a pixel. A lane to the left lies at
				// larger x when heading 90.
				assertEquals("a lane to the left", x + MissionGame.LANE, car.position[0], 64);
			} else {
				// Without lane changes, the same tap is an ordinary turn of one TURN.
				assertEquals(90 - MissionGame.TURN, car.heading);
			}
		}
	}

	@Test
	public void wallsStopTheCarAndDamageItAndCloseTheMapsEdges() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		Harness.placeAt(car, 3, 6, 180);
		Harness.ticks(30, LEFT);
		// the border is tiles 0 and 1; the car's nose stays outside them
		assertTrue((car.position[0] >> 10) - 7 >= 32);
		assertTrue(car.health < 100);
		// After the crash the car is either stopped or reversing, or below half of MAX_SPEED.
		assertTrue(car.speed <= 0 || car.speed < MissionGame.MAX_SPEED / 2);
		// roads end inside the map too: driven up a road at the edge, the car stays on the map
		Harness.placeAt(car, 3, 6, 270);
		Harness.ticks(40, UP);
		assertTrue((car.position[1] >> 10) - 7 >= 32);
	}

	@Test
	public void carsCollideAndBothAreDamaged() throws Exception {
		MissionGame game = Harness.frozen("Kill");
		Car car = game.cars[0], target = game.cars[3];
		Harness.placeAt(car, 3, 30, 90);
		Harness.placeAt(target, 3, 33, 90);
		target.health = 100;
		Harness.ram(0, 8);
		// After ramming, the two cars sit at least three quarters of their summed extents apart
		// instead of interlocked.
		assertTrue(MissionGame.distance(car, target.position) >= (car.extent + target.extent) * 3 / 4);
		assertTrue(car.health < 100 && target.health < 100);
		// a car that already overlaps another has hit that car
		Harness.placeAt(car, 3, 30, 90);
		Harness.placeAt(target, 3, 30, 90);
		// Shifts the target 2 pixels on each axis so the bodies overlap without coinciding.
		target.position[0] += 2 << 10;
		target.position[1] += 2 << 10;
		ContactInfo contact = new ContactInfo();
		// A one-pixel move along x, from a start that already overlaps, must still report the
		// overlap and the body hit.
		assertTrue(Matrix.collideBodies(car, target, new int[] { 1024, 0 }, true, contact));
		assertTrue(contact.overlap);
		assertSame(target, contact.hitBody);
	}

	@Test
	public void tannerLeavesAStoppedCarWalksAndGetsBackIn() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0], tanner = game.cars[1];
		Harness.placeAt(car, 3, 11, 90);
		car.speed = 2048;
		Harness.ticks(1, KEY_0);
		// At speed 2048 the exit key is refused and traffic message 9 is shown.
		assertFalse(game.onFoot);
		assertEquals(MenuText.trafficMessages[9], game.messageText);
		car.speed = 0;
		Harness.ticks(1, KEY_0);
		assertTrue(game.onFoot && tanner.active);
		int y = tanner.position[1];
		Harness.ticks(20, DOWN);
		// Twenty ticks of down must carry Tanner more than 30 pixels (30 * 1024 units) along
		// increasing y.
		assertTrue(tanner.position[1] > y + 30 * 1024);
		assertEquals(90, car.heading);
		Harness.ticks(1, KEY_0);
		// Pressing key 0 while away from the car shows message 10 and leaves Tanner on foot.
		assertEquals(MenuText.trafficMessages[10], game.messageText);
		assertTrue(game.onFoot);
		Harness.ticks(20, UP);
		Harness.ticks(1, KEY_0);
		// Walking the 20 ticks back up brings Tanner within reach, so key 0 gets him back in and
		// deactivates his body.
		assertFalse(game.onFoot || tanner.active);
	}

	@Test
	public void theActiveCameraSnapsAndThePassiveOneGlides() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		for (boolean active : new boolean[] { true, false }) {
			// Places the car at different rows on the two passes, so the passive camera always has
			// distance to cover.
			Harness.placeAt(car, 3, active ? 20 : 40, 90);
			VehicleSetup.configure(car, true, true, active, false);
			Harness.ticks(1, 0);
			int centred = (car.position[1] >> 10) - GameView.viewHeight / 2;
			// Only the active camera reaches the centred scroll after the first tick.
			assertEquals(active, game.physics.getScrollY() == centred);
			Harness.ticks(30, 0);
			// After 30 more ticks both cameras are within 3 pixels of centred.
			assertEquals(centred, game.physics.getScrollY(), 3);
		}
	}

	@Test
	public void theGuideArrowPointsToTheNextCheckpointAndTilesAnimate() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Car car = game.cars[0];
		Harness.ticks(1, 0);
		assertTrue(game.guideArrow.getFrame() == 0);
		Harness.placeAt(car, 40, 3, 0);
		Harness.ticks(1, 0);
		// Frame 4 points west and frame 6 points north, matching where the checkpoint lies from
		// each placement.
		assertEquals("west", 4, game.guideArrow.getFrame());
		Harness.placeAt(car, 27, 11, 0);
		Harness.ticks(1, 0);
		assertEquals("north", 6, game.guideArrow.getFrame());
		short[][] sequences = game.physics.animSequences[0];
		short[] water = sequences[1], copy = water.clone();
		// Adds a clone of the water sequence as a third one. Both advance in step, so after 15
		// ticks they still match while frame 4 has moved on.
		game.physics.animSequences[0] = new short[][] { sequences[0], water, copy };
		int frame = water[4];
		Harness.ticks(15, 0);
		assertNotEquals(frame, water[4]);
		assertArrayEquals(water, copy);
		// two running sequences charge the layer's timer once a tick
		int[] layer = game.physics.getLayerInfo(0);
		int timer = layer[11] - MissionGame.TICK;
		Harness.ticks(1, 0);
		// With the timer at 3 * TICK, for example, one tick leaves 2 * TICK, not TICK. A timer
		// that reaches zero or below wraps by adding layer[10].
		assertEquals(timer > 0 ? timer : timer + layer[10], layer[11]);
	}

	@Test
	public void aMapNarrowerThanTheViewIsDrawnOnce() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Matrix physics = game.physics;
		short[][] map = { { 3, 3, 3 }, { 3, 3, 3 }, { 3, 3, 3 } };
		Image image = Image.createImage(GameView.canvasWidth, GameView.canvasHeight);
		Harness.onEventThread(() -> {
			physics.defineLayer(0, physics.tileImages[0], 16, 16, map, physics.attrMaps[0], null, null);
			physics.setScroll(0, 0);
			physics.paint(image.getGraphics());
		});
		int[] pixel = new int[2];
		// The map here is 3 tiles of 16 pixels, which is 48 pixels wide, so x = 24 lies on it and
		// x = 100 lies past its right edge.
		image.getRGB(pixel, 0, 1, 24, 24, 1, 1);
		image.getRGB(pixel, 1, 1, 100, 24, 1, 1);
		// The mask drops the alpha byte that getRGB returns.
		assertEquals("a building", 0xe6aa78, pixel[0] & 0xffffff);
		assertNotEquals("past the map's edge", 0xe6aa78, pixel[1] & 0xffffff);
	}

	@Test
	public void spritesFollowTheCarsSortedByY() throws Exception {
		MissionGame game = Harness.frozen("Defend");
		Harness.placeAt(game.cars[3], 4, 4, 0);
		Harness.ticks(1, 0);
		Sprite[] sprites = Harness.midlet.gameView.sprites;
		for (int i = 1; i < sprites.length; i++) {
			assertTrue(sprites[i - 1].getY() <= sprites[i].getY());
		}
		int shown = 0;
		for (Sprite sprite : sprites) {
			if (sprite.car.active && sprite.car.zoom > 0) {
				shown++;
				// A shown sprite's x is the car's pixel x minus the horizontal scroll.
				assertEquals((sprite.car.position[0] >> 10) - game.physics.getScrollX(), sprite.getX());
			}
		}
		// Only the cars that are both active and have a positive zoom count here.
		assertEquals(3, shown);
	}

	@Test
	public void pauseMenuShowsTheMissionTheGuideAndOptionsWhoseBackRestoresThemAndReturns() throws Exception {
		// Reuses the midlet when an earlier test has already started one.
		GameMIDletDRV midlet = Harness.midlet == null ? Harness.start() : Harness.midlet;
		Harness.startDrivingGame("Follow");
		MissionGame game = Harness.play();
		Harness.key('#');
		assertEquals(25, Harness.state());
		assertTrue(midlet.gameView.isPaused());
		Harness.choose("Show Mission");
		assertEquals(44, Harness.state());
		assertEquals(7, game.state);
		assertEquals(LevelInfo.getSubtitle(game.mission), String.join(" ",
				(String[]) Harness.get(midlet.menuScreen, "lines")));
		Harness.key(-Canvas.FIRE);
		assertEquals(25, Harness.state());
		Harness.choose("Quick Guide");
		assertEquals(22, Harness.state());
		Harness.command(midlet.okCommand);
		assertEquals(25, Harness.state());
		Harness.choose("Options");
		boolean directional = midlet.optionValues[2];
		// The two downs move to the option at index 2, and right flips it, turning the directional
		// setting on or off for all 8 cars.
		Harness.key(-Canvas.DOWN);
		Harness.key(-Canvas.DOWN);
		Harness.key(-Canvas.RIGHT);
		Harness.command(midlet.okCommand);
		assertEquals(25, Harness.state());
		for (int i = 0; i < 8; i++) {
			assertEquals(!directional, game.cars[i].directional);
		}
		boolean[] held = midlet.optionValues.clone();
		Harness.choose("Options");
		// Left changes an option, then Back discards the change, leaving the values, the stored
		// setting and the sound player's flag as they were.
		Harness.key(-Canvas.LEFT);
		Harness.command(midlet.backCommand);
		assertEquals(25, Harness.state());
		assertArrayEquals(held, midlet.optionValues);
		// Option 0 is the sound setting, stored as the first boolean of record 3 in s.dat.
		assertEquals(held[0], MissionGame.openRecordStream("s.dat", 3).readBoolean());
		assertEquals(held[0], Harness.get(GameMIDletDRV.soundPlayer, "soundEnabled"));
		Harness.choose("Return to game");
		assertEquals(24, Harness.state());
		int ticks = game.missionTicks;
		Harness.waitFor(() -> game.missionTicks > ticks + 200, 3000);
		Harness.command(midlet.exitCommand);
		assertEquals(25, Harness.state());
		Harness.choose("Exit to menu");
		assertEquals(1, Harness.state());
	}

	@Test
	public void aMissionStartedAfterExitToMenuOrAStopTicksOnce() throws Exception {
		for (int run = 0; run < 3; run++) {
			Harness.startDrivingGame("Drive");
			MissionGame game = Harness.play();
			Thread.sleep(300);
			int ticks = game.missionTicks;
			long start = System.currentTimeMillis();
			Thread.sleep(1000);
			long real = System.currentTimeMillis() - start;
			assertTrue("game time " + (game.missionTicks - ticks) + " in " + real,
					game.missionTicks - ticks <= real * 5 / 4);
			if (run == 1) {
				// stopped while it runs, as destroyApp's cleanup does
				Harness.onEventThread(() -> Harness.midlet.gameView.stop());
				Thread.sleep(100);
			} else {
				Harness.key('#');
				Harness.choose("Exit to menu");
			}
			int stopped = game.missionTicks;
			Thread.sleep(200);
			// After stopping, no further ticks may arrive within 200 ms.
			assertEquals(stopped, game.missionTicks);
		}
	}

	@Test
	public void pauseAppClearsKeysAndPausesAndStartAppOpensThePauseMenu() throws Exception {
		Harness.startDrivingGame("Drive");
		MissionGame game = Harness.play();
		Harness.press(-Canvas.UP);
		Harness.waitFor(() -> game.inputHeld != 0, 1000);
		Harness.onEventThread(() -> MIDletBridge.getMIDletAccess(Harness.midlet).pauseApp());
		// Pausing clears the held, pressed and released masks alike, so no key stays down on
		// resume.
		assertEquals(0, game.inputHeld | game.inputPressed | game.inputReleased);
		assertTrue(Harness.midlet.gameView.isPaused());
		Harness.onEventThread(() -> {
			try {
				MIDletBridge.getMIDletAccess(Harness.midlet).startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(25, Harness.state());
	}

	@Test
	public void aCrashPlaysItsSoundAndVibrates() throws Exception {
		final List<String> events = new ArrayList<String>();
		SoundPlayer real = GameMIDletDRV.soundPlayer;
		// Records sounds and vibrations instead of playing them. The real player is restored in
		// the finally block because the field is static and shared with other tests.
		GameMIDletDRV.soundPlayer = new SoundPlayer(Harness.midlet, null) {
			public void play(int index, int loops) {
				events.add("sound " + index);
			}

			public void vibrate(int duration) {
				events.add("vibrate");
			}
		};
		try {
			MissionGame game = Harness.frozen("Drive");
			// Turns sound on so the crash actually reaches play.
			Harness.midlet.optionValues[0] = true;
			Harness.placeAt(game.cars[0], 3, 6, 180);
			Harness.ticks(30, LEFT);
			assertTrue(events.toString(), events.contains("sound 2") && events.contains("vibrate"));
		} finally {
			GameMIDletDRV.soundPlayer = real;
		}
	}

	@Test
	public void theRecordStoreHelpersKeepRecordsInOrder() throws Exception {
		Harness.start();
		assertTrue(MissionGame.writeRecord("t.dat", 3, new byte[] { 7 }));
		assertArrayEquals(new byte[] { 7 }, MissionGame.readRecord("t.dat", 3));
		// A record that was never written reads back as EMPTY_RECORD.
		assertArrayEquals(ResourceLoader.EMPTY_RECORD, MissionGame.readRecord("t.dat", 1));
		assertTrue(MissionGame.spaceAvailable("t.dat") > 0);
		MissionGame.deleteRecord("t.dat");
		assertEquals(null, MissionGame.openRecordStream("t.dat", 3));
		// the all-zero save of a fresh store is no save; a written one is, applied only on request
		MissionGame game = Harness.midlet.gameWorld;
		assertFalse(game.deserialize(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[2048])), true));
		game.missionIndex = 2;
		game.totalScore = 500;
		byte[] save = game.serialize(false);
		assertEquals(2048, save.length);
		game.resetStats();
		assertTrue(game.deserialize(new java.io.DataInputStream(new java.io.ByteArrayInputStream(save)), false));
		// Passing false only checks the save and applies nothing, so the index that resetStats set
		// stays at 0.
		assertEquals(0, game.missionIndex);
		assertTrue(game.deserialize(new java.io.DataInputStream(new java.io.ByteArrayInputStream(save)), true));
		assertEquals(2, game.missionIndex);
		assertEquals(500, game.totalScore);
	}
}
