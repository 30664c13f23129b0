import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsTest {
	@Test
	public void creditsScrollWithTheVersionAndFireReturns() throws Exception {
		Game.start();
		Game.toMenu();
		assertTrue(((String[]) Game.get("strings"))[31].contains("|VERSION 1.0.0 |"));
		for(int i = 0; i < 5; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("screenId") == 6, 3000);
		// The credits scroll 2 px a frame.
		Game.waitFor(() -> Game.i("stateFrame") > 10, 3000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
	}
}
