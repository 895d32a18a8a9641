/*
 * Checks start-up and the main-menu screens on the running MIDlet. Each test starts at the main
 * menu, moves with key presses and OK or Back commands, and asserts on the menu text, the MIDlet's
 * state number and what the options and high scores leave in s.dat. played collects the sound
 * indexes that a stub SoundPlayer receives. storedOptions reads record 3 back as seven booleans
 * and checks that nothing follows them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.ixvovio.game.GameMIDletDRV;

/** Start-up and the menus, through the running MIDlet. */
public class MenuTest {
	/**
	 * Sound indexes received by the stub player that turningSoundOnPlaysSoundFour installs.
	 */
	static final List<Integer> played = new ArrayList<Integer>();

	@Before
	public void menu() throws Exception {
		Harness.toMenu();
	}

	private static String[] lines() throws Exception {
		return (String[]) Harness.get(Harness.midlet.menuScreen, "lines");
	}

	@Test
	public void startUpEndsOnTheMainMenuWithItsSixEntries() throws Exception {
		assertArrayEquals(MenuText.mainMenu, lines());
		assertEquals("Undercover", Harness.midlet.menuScreen.getSelectedText());
		// the loader read the bundled resources, the title image among them
		assertTrue(GameMIDletDRV.loader.getImage(2) != null);
	}

	@Test
	public void quitOpensTheQuitDialogAndReturnToGameGoesBack() throws Exception {
		Harness.key(-Canvas.DOWN);
		assertEquals("Driving Games", Harness.midlet.menuScreen.getSelectedText());
		Harness.command(Harness.midlet.quitCommand);
		// quitCommand opens the quit dialog in state 0, and Return to game goes back to state 1.
		assertEquals(0, Harness.state());
		assertArrayEquals(MenuText.quitMenu, lines());
		Harness.choose("Return to game");
		assertEquals(1, Harness.state());
	}

	@Test
	public void optionsToggleAndAreStoredInRecordThree() throws Exception {
		GameMIDletDRV midlet = Harness.midlet;
		Harness.choose("Options");
		assertEquals(4, Harness.state());
		boolean lane = midlet.optionValues[3];
		// Three DOWN presses reach lane change (index 3), and RIGHT toggles it; record 3 is
		// rewritten straight away.
		Harness.key(-Canvas.DOWN);
		Harness.key(-Canvas.DOWN);
		Harness.key(-Canvas.DOWN);
		Harness.key(-Canvas.RIGHT);
		assertEquals(!lane, midlet.optionValues[3]);
		assertEquals(lane ? "Lane Change Off" : "Lane Change On", midlet.menuScreen.getSelectedText());
		assertEquals(!lane, storedOptions()[3]);
		// read back as the next start does
		midlet.optionValues[3] = lane;
		Harness.call("readOptions");
		assertEquals(!lane, midlet.optionValues[3]);
		Harness.command(midlet.okCommand);
		assertEquals(1, Harness.state());
	}

	@Test
	public void backFromOptionsRestoresTheValuesHeldOnEntry() throws Exception {
		GameMIDletDRV midlet = Harness.midlet;
		boolean[] before = midlet.optionValues.clone();
		Harness.choose("Options");
		// LEFT toggles option 0 and then option 1; Back must undo both, in memory and in record 3.
		Harness.key(-Canvas.LEFT);
		Harness.key(-Canvas.DOWN);
		Harness.key(-Canvas.LEFT);
		assertNotEquals(before[1], midlet.optionValues[1]);
		Harness.command(midlet.backCommand);
		assertEquals(1, Harness.state());
		assertArrayEquals(before, midlet.optionValues);
		assertArrayEquals(before, storedOptions());
	}

	@Test
	public void turningSoundOnPlaysSoundFour() throws Exception {
		GameMIDletDRV midlet = Harness.midlet;
		SoundPlayer real = GameMIDletDRV.soundPlayer;
		GameMIDletDRV.soundPlayer = new SoundPlayer(midlet, null) {
			public void play(int index, int loops) {
				played.add(index);
			}
		};
		try {
			Harness.choose("Options");
			played.clear();
			// Only turning sound on plays index 4, so whichever way the first toggle goes, the
			// following presses end with sound on and exactly one play of 4.
			Harness.key(-Canvas.RIGHT);
			boolean on = midlet.optionValues[0];
			Harness.key(-Canvas.RIGHT);
			assertEquals(!on, midlet.optionValues[0]);
			assertEquals(on ? new ArrayList<Integer>() : java.util.Arrays.asList(4), played);
			if (on) {
				Harness.key(-Canvas.RIGHT);
				assertEquals(java.util.Arrays.asList(4), played);
			}
			assertTrue(midlet.optionValues[0]);
			// The stub's private soundEnabled, read by reflection, must follow the option.
			assertTrue((Boolean) Harness.get(GameMIDletDRV.soundPlayer, "soundEnabled"));
		} finally {
			GameMIDletDRV.soundPlayer = real;
		}
	}

	@Test
	public void howToPlayAndAboutScrollAndReturn() throws Exception {
		for (String entry : new String[] { "How to Play", "About" }) {
			Harness.toMenu();
			Harness.choose(entry);
			String top = Harness.midlet.menuScreen.getSelectedText();
			// Both texts have more than eight lines, so two DOWN presses must move the selection.
			assertTrue(lines().length > 8);
			Harness.key(-Canvas.DOWN);
			Harness.key(-Canvas.DOWN);
			assertNotEquals(top, Harness.midlet.menuScreen.getSelectedText());
			Harness.key(-Canvas.UP);
			Harness.key(-Canvas.UP);
			assertEquals(top, Harness.midlet.menuScreen.getSelectedText());
			// About is left with Back and How to Play with OK.
			Harness.command(entry.equals("About") ? Harness.midlet.backCommand : Harness.midlet.okCommand);
			assertEquals(1, Harness.state());
		}
		assertTrue(String.join(" ", lines()).length() > 0);
	}

	@Test
	public void highScoresOfAFreshStoreAreFiveRowsOfXxx() throws Exception {
		Harness.choose("High Scores");
		assertEquals(30, Harness.state());
		String text = String.join("\n", lines());
		// Splitting on "XXX\n0\n" counts the five default name and score rows; record 2 stores the
		// same five pairs as a UTF name followed by an int.
		assertEquals(5, text.split("XXX\n0\n", -1).length - 1);
		DataInputStream record = MissionGame.openRecordStream("s.dat", 2);
		for (int i = 0; i < 5; i++) {
			assertEquals("XXX", record.readUTF());
			assertEquals(0, record.readInt());
		}
		Harness.command(Harness.midlet.okCommand);
		assertEquals(1, Harness.state());
	}

	private static boolean[] storedOptions() throws Exception {
		DataInputStream in = MissionGame.openRecordStream("s.dat", 3);
		boolean[] values = new boolean[7];
		for (int i = 0; i < 7; i++) {
			values[i] = in.readBoolean();
		}
		// Record 3 must hold exactly seven booleans.
		assertFalse(in.available() > 0);
		return values;
	}
}
