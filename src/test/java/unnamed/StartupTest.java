package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startsIntoTheMainMenu() throws Exception {
		Harness.start();
		assertSame(Harness.midlet.menuScreen, Harness.current());
		assertEquals("Undercover", Harness.midlet.menuScreen.getSelectedText());
	}
}
