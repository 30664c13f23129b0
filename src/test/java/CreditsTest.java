/*
 * Checks that the credits text carries the version, that the credits scroll, and that fire returns
 * to the main menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {
	@Test
	public void creditsScrollWithTheVersionAndFireReturns() throws Exception {
		Game.start();
		Game.toMenu();
		assertTrue(((String[]) Game.get("strings"))[31].contains("|VERSION 1.0.0 |"));
		Game.choose(5, 6, 3000);
		// The credits scroll 2 px a frame.
		Game.waitFor(() -> Game.i("stateFrame") > 10, 3000);
		Game.choose(0, 7, 3000);
	}
}
