/*
 * Checks that the quit command, with one move down in the prompt it opens and then OK, ends the
 * midlet and clears the display and the game view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ixvovio.game.GameMIDletDRV;

public class QuitTest {
	@Test
	public void exitGameEndsTheMidlet() throws Exception {
		GameMIDletDRV midlet = Harness.start();
		Harness.command(midlet.quitCommand);
		assertEquals(0, Harness.state());
		Harness.key(-javax.microedition.lcdui.Canvas.DOWN);
		Harness.command(midlet.okCommand);
		assertNull(GameMIDletDRV.display);
		assertTrue(midlet.gameView == null);
	}
}
