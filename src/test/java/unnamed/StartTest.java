package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start-up with a resource that the record store should hold and does not. */
public class StartTest {
	@Test
	public void aResourceMissingFromTheRecordStoreStillEndsOnTheMainMenu() throws Exception {
		// sound slot 0 is not bundled: marked as kept in the record store, which lacks it
		Resources.resourceFlags[Resources.resourceCounts[1]] = 1;
		Harness.start();
		// Despite the missing record, start-up must still reach state 1, the main menu.
		assertEquals(1, Harness.state());
	}
}
