import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesTurnBothWaysAndBackReturns() throws Exception {
		Game.start();
		Game.toMenu();
		for(int i = 0; i < 4; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("screenId") == 22, 3000);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.i("menuPage"));
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals(2, Game.i("menuPage"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
	}
}
