/*
 * Checks help paging: right from page 0 gives 1, two lefts go to 0 then wrap to 2, and back
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesTurnBothWaysAndBackReturns() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(4, 22, 3000);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.i("menuPage"));
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals(2, Game.i("menuPage"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
	}
}
