/*
 * Plays each Driving Games style and the Undercover campaign to their ends and checks the outcome
 * dialogs, scores, retry and quit, high-score entry and what lands in the record store s.dat. won
 * and lost wait for the world's state 20, then check the MIDlet's state (44 after a win, 43 after
 * a loss), its subtitle and, on a loss, the Retry and Quit menu. s.dat records are read back with
 * MissionGame.openRecordStream: record 2 holds the high scores, 3 the options and 4 the saved
 * campaign.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ixvovio.game.GameMIDletDRV;

/** Mission ends, scoring, the campaign and high scores. */
public class EndTest {
	/**
	 * Reads menuScreen's private lines field by reflection, which is the text the menu shows.
	 */
	private static String[] lines() throws Exception {
		return (String[]) Harness.get(Harness.midlet.menuScreen, "lines");
	}

	private static void won(MissionGame game) throws Exception {
		// Fails if the world has not reached state 20 within 1000 ms.
		Harness.waitFor(() -> game.state == 20, 1000);
		assertTrue(game.success);
		assertEquals(44, Harness.state());
		assertEquals("Mission Complete!", Harness.midlet.subtitle);
	}

	private static void lost(MissionGame game, String reason) throws Exception {
		Harness.waitFor(() -> game.state == 20, 1000);
		assertFalse(game.success);
		assertEquals(43, Harness.state());
		assertEquals(reason, Harness.midlet.subtitle);
		assertArrayEquals(new String[] { "Retry", "Quit to menu" }, lines());
	}

	@Test
	public void driveIsWonAtItsLastCheckpointScoredAndTheHighScoreEntered() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		// (27, 3) is the first checkpoint, and reaching it moves checkpoint to 1 while play goes
		// on; (51, 35) is the last checkpoint, and reaching it wins.
		Harness.placeAt(game.cars[0], 27, 3, 0);
		Harness.ticks(1, 0);
		assertEquals(1, game.checkpoint);
		assertEquals(2, game.state);
		Harness.placeAt(game.cars[0], 51, 35, 0);
		Harness.ticks(1, 0);
		won(game);
		// time is the time left in tenths of a second; with 90.5 s left it is 905, for a total of
		// 1000 + 1000 + 905 = 2905.
		int time = game.timeLeftMs / 100;
		assertTrue(time > 800);
		assertEquals(1000 + 1000 + time, game.totalScore);
		GameMIDletDRV midlet = Harness.midlet;
		// The first FIRE on the win dialog brings the initials prompt, still in state 44; the
		// second opens the TextBox in state 29.
		Harness.key(-Canvas.FIRE);
		assertEquals(44, Harness.state());
		assertEquals(MenuText.initialsPrompts[0], String.join("\n", lines()));
		Harness.key(-Canvas.FIRE);
		assertEquals(29, Harness.state());
		// After OK with "ABC" the table shows name and score rows, so lines[3] is the second
		// entry's name, still "XXX".
		Harness.onEventThread(() -> ((TextBox) Harness.current()).setString("ABC"));
		Harness.command(midlet.okCommand);
		assertEquals(30, Harness.state());
		assertEquals("ABC", lines()[0]);
		assertEquals(String.valueOf(game.totalScore), lines()[1]);
		assertEquals("XXX", lines()[3]);
		// listed again after a restart, read from record 2
		((String[]) Harness.get(midlet, "scoreNames"))[0] = "";
		Harness.call("readSaveData");
		assertEquals("ABC", ((String[]) Harness.get(midlet, "scoreNames"))[0]);
		assertFalse(midlet.qualifiesForHighScore(0));
	}

	@Test
	public void aScoreTheStoreCannotTakeShowsTheMemoryWarning() throws Exception {
		GameMIDletDRV midlet = Harness.start();
		Harness.toMenu();
		// Without record 2 the high score cannot be written, so OK leads to state 34 with the
		// memory warning, and Back returns to the menu.
		RecordStore store = RecordStore.openRecordStore("s.dat", false);
		store.deleteRecord(2);
		store.closeRecordStore();
		try {
			midlet.gameWorld.totalScore = 500;
			// transitionTo(29) opens the initials box directly, with a score of 500 set by hand.
			Harness.onEventThread(() -> midlet.transitionTo(29));
			Harness.onEventThread(() -> ((TextBox) Harness.current()).setString("ABC"));
			Harness.command(midlet.okCommand);
			assertEquals(34, Harness.state());
			assertEquals(MenuText.memoryWarning, String.join(" ", lines()));
			Harness.command(midlet.backCommand);
			assertEquals(1, Harness.state());
		} finally {
			// Deletes s.dat and reruns the MIDlet's start-up checks, so later tests begin from a
			// rebuilt store.
			MissionGame.deleteRecord("s.dat");
			Harness.call("isSaveValid");
			Harness.call("readSaveData");
		}
	}

	@Test
	public void runningOutOfTimeFailsAndRetryStartsTheMissionAgainAfterASuspend() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		// One TICK short of timeLimit seconds, so the single tick reaches the limit.
		game.missionTicks = game.mission.timeLimit * 1000 - MissionGame.TICK;
		Harness.ticks(1, 0);
		lost(game, "Out of time!");
		// a call suspends the MIDlet on the dialog; on resume the dialog is still there
		Harness.onEventThread(() -> {
			try {
				MIDletBridge.getMIDletAccess(Harness.midlet).pauseApp();
				MIDletBridge.getMIDletAccess(Harness.midlet).startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(43, Harness.state());
		Harness.choose("Retry");
		// Retry returns to the briefing of the same mission (world state 3, MIDlet state 44) with
		// missionTicks reset to 0.
		Harness.waitFor(() -> game.state == 3 && Harness.state() == 44, 3000);
		assertEquals(0, game.missionTicks);
		Harness.play();
		// Pausing again makes the test's tick the only one.
		Harness.onEventThread(() -> Harness.midlet.gameView.pause());
		game.missionTicks = game.mission.timeLimit * 1000 - MissionGame.TICK;
		Harness.ticks(1, 0);
		lost(game, "Out of time!");
		Harness.choose("Quit to menu");
		assertEquals("no score, no high score", 1, Harness.state());
	}

	@Test
	public void followIsWonAtTheDestinationAndLostWithTheCar() throws Exception {
		MissionGame game = Harness.frozen("Follow");
		Car car = game.cars[0], target = game.cars[3];
		// With the target one tile from the player, messageText becomes trafficMessages[5]; at
		// (43, 35), with the player three tiles behind, the mission is won.
		Harness.placeAt(target, 27, 3, 0);
		Harness.placeAt(car, 26, 3, 0);
		Harness.ticks(1, 0);
		assertEquals(MenuText.trafficMessages[5], game.messageText);
		Harness.placeAt(target, 43, 35, 0);
		Harness.placeAt(car, 40, 35, 0);
		Harness.ticks(1, 0);
		won(game);

		game.totalScore = 0;
		Harness.frozen("Follow");
		// With the player far off at (59, 59), 20 ticks bring trafficMessages[6], and 120 more
		// lose the mission.
		Harness.placeAt(game.cars[0], 59, 59, 0);
		Harness.ticks(20, 0);
		assertEquals(MenuText.trafficMessages[6], game.messageText);
		Harness.ticks(120, 0);
		lost(game, "You lost the car!");
	}

	@Test
	public void eachFollowMissionStartsWithTheMarkedCarInRange() throws Exception {
		// Both the Driving Games Follow and the first campaign mission must start in range.
		inRangeOnTheFirstTick(Harness.startDrivingGame("Follow"));
		Harness.toMenu();
		Harness.choose("Undercover");
		// When a campaign has been saved, Undercover first shows a menu in state 45, where New
		// Game is chosen.
		if (Harness.state() == 45) {
			Harness.choose("New Game");
		}
		inRangeOnTheFirstTick(Harness.throughQuickGuide());
	}

	private static void inRangeOnTheFirstTick(MissionGame game) throws Exception {
		assertEquals(1, game.mission.type);
		Harness.play();
		Harness.onEventThread(() -> Harness.midlet.gameView.pause());
		// messageText is cleared, so any message set by the first tick would be seen.
		game.messageText = null;
		Harness.ticks(1, 0);
		assertEquals(0, game.outOfRangeMs);
		assertNull(game.messageText);
	}

	@Test
	public void evadeIsWonByLosingThePursuersOrOutlastingTheClockAndLostWrecked() throws Exception {
		MissionGame game = Harness.frozen("Evade");
		// At (59, 59) the player is still playing after 70 ticks and wins within 10 more.
		Harness.placeAt(game.cars[0], 59, 59, 0);
		Harness.ticks(70, 0);
		assertEquals(2, game.state);
		Harness.ticks(10, 0);
		won(game);

		game.totalScore = 0;
		Harness.frozen("Evade");
		// Unlike Drive, reaching the time limit wins Evade.
		game.missionTicks = game.mission.timeLimit * 1000 - MissionGame.TICK;
		Harness.ticks(1, 0);
		won(game);

		game.totalScore = 0;
		Harness.frozen("Evade");
		game.applyDamage(0, 3, 2, game.cars[0].velocity, 1000, false);
		Harness.ticks(1, 0);
		lost(game, "Your car is wrecked!");
	}

	@Test
	public void killIsWonWhenTheMarkedCarIsWrecked() throws Exception {
		MissionGame game = Harness.frozen("Kill");
		// The first hit of 400 leaves the mission running; the second wrecks the target, and the
		// next tick wins.
		assertEquals(60, game.cars[3].health);
		assertTrue(game.cars[3].marked);
		game.applyDamage(3, 0, 2, game.cars[0].velocity, 400, false);
		Harness.ticks(1, 0);
		assertEquals(2, game.state);
		game.applyDamage(3, 0, 2, game.cars[0].velocity, 400, false);
		assertFalse("a wrecked unit leaves the road", game.cars[3].active);
		Harness.ticks(1, 0);
		won(game);
	}

	@Test
	public void defendIsLostWhenTheAttackerWrecksTheMarkedCarAndWonAtItsDestination() throws Exception {
		MissionGame game = Harness.frozen("Defend");
		Car marked = game.cars[3], attacker = game.cars[4];
		Harness.placeAt(marked, 3, 33, 90);
		// Each pass puts the attacker three tiles behind the marked car with the same heading and
		// rams 8 moves; health is then set to 1, so the second pass wrecks the car.
		for (int ram = 0; ram < 2; ram++) {
			Harness.placeAt(attacker, 3, 30, 90);
			Harness.ram(4, 8);
			assertTrue("pushed on", marked.speed > 0);
			assertTrue(marked.health < 100);
			marked.health = 1;
		}
		Harness.ticks(1, 0);
		lost(game, "The car was wrecked!");

		game.totalScore = 0;
		Harness.frozen("Defend");
		// Carried to (51, 51), the marked car reaches its destination and the mission is won.
		Harness.placeAt(game.cars[3], 51, 51, 0);
		Harness.ticks(1, 0);
		won(game);
	}

	@Test
	public void tannerDownFailsTheMission() throws Exception {
		MissionGame game = Harness.frozen("Drive");
		Harness.placeAt(game.cars[0], 3, 11, 90);
		// Holding input 16384 for one tick puts Tanner on foot, and the hit that follows ends the
		// mission.
		Harness.ticks(1, 16384);
		assertTrue(game.onFoot);
		game.applyDamage(1, 5, 2, game.cars[0].velocity, 1000, false);
		Harness.ticks(1, 0);
		lost(game, "Tanner is down!");
	}

	@Test
	public void theCampaignIsSavedAfterEachMissionAndItsEndUnlocksTheBonusGames() throws Exception {
		GameMIDletDRV midlet = Harness.start();
		Harness.toMenu();
		Harness.choose("Undercover");
		MissionGame game = Harness.throughQuickGuide();
		Harness.play();
		Harness.onEventThread(() -> midlet.gameView.pause());
		// Carrying cars[3] to (51, 27) wins the first campaign mission.
		Harness.placeAt(game.cars[3], 51, 27, 0);
		Harness.ticks(1, 0);
		won(game);
		int score = game.totalScore;
		// FIRE after the win leads to the next mission's briefing and saves missionIndex 1 and the
		// score to record 4.
		Harness.key(-Canvas.FIRE);
		Harness.waitFor(() -> game.state == 3, 3000);
		assertEquals("the next city", 11, game.levelId());
		// A separate MissionGame reads record 4, so the running world is left untouched.
		MissionGame saved = new MissionGame(midlet);
		assertTrue(saved.deserialize(MissionGame.openRecordStream("s.dat", 4), true));
		assertEquals(1, saved.missionIndex);
		assertEquals(score, saved.totalScore);

		Harness.toMenu();
		Harness.choose("Undercover");
		Harness.choose("Continue Game");
		Harness.throughQuickGuide();
		assertEquals(11, game.levelId());
		assertEquals(score, game.totalScore);

		// Setting missionIndex to 2 and saving jumps to the last mission, which is won at its time
		// limit; the FIRE after that win sets optionValues[6] and stores it.
		game.missionIndex = 2;
		midlet.saveGame();
		Harness.toMenu();
		Harness.choose("Undercover");
		Harness.choose("Continue Game");
		Harness.throughQuickGuide();
		Harness.play();
		Harness.onEventThread(() -> midlet.gameView.pause());
		game.missionTicks = game.mission.timeLimit * 1000 - MissionGame.TICK;
		Harness.ticks(1, 0);
		won(game);
		assertFalse(midlet.optionValues[6]);
		Harness.key(-Canvas.FIRE);
		assertTrue(midlet.optionValues[6]);
		assertTrue(String.join("\n", lines()).contains("Unlock all Cities"));
		// Record 3 begins with six one-byte booleans, so skipping 6 bytes reaches the seventh.
		java.io.DataInputStream options = MissionGame.openRecordStream("s.dat", 3);
		options.skip(6);
		assertTrue(options.readBoolean());
		assertFalse("the campaign is over", game.deserialize(MissionGame.openRecordStream("s.dat", 4), false));
		Harness.key(-Canvas.FIRE);
		assertEquals("the high score's prompt", 44, Harness.state());
		Harness.toMenu();
		Harness.choose("Driving Games");
		// The Driving Games menu now has seven entries, and the unlocked Fugitive starts a mission
		// of type 2.
		assertEquals(7, lines().length);
		Harness.choose("*Fugitive*");
		Harness.throughQuickGuide();
		assertEquals(2, game.mission.type);
	}
}
