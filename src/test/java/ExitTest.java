import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksFirstAndBackKeepsTheGame() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(6, 3, 3000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
		assertFalse((Boolean) Game.get("exitRequested"));
		// Back put the cursor on the first item; up wraps to the last.
		Game.press(Game.UP);
		Game.choose(0, 3, 3000);
		// The game ends with the frame that reads the key.
		Game.display().keyPressed(Game.SOFT_LEFT);
		Game.waitFor(() -> (Boolean) Game.get("exitRequested"), 3000);
	}
}
