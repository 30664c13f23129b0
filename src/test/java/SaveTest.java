import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
	@Test
	public void progressComesBackOnTheNextRun() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(1);
		Game.finishFirstLevel();
		int best = ((int[]) Game.get("levelBest"))[0];
		Game.restart();
		Game.toMenu();
		assertEquals(1, Game.i("difficulty"));
		assertEquals(2, Game.i("highestUnlocked"));
		assertEquals(1, Game.i("lastLevel"));
		assertEquals(best, ((int[]) Game.get("levelBest"))[0]);
		assertEquals(best, Game.i("totalBest"));
		// With a level unlocked, the menu's second item is level select, its cursor on the last level.
		Game.choose(1, 8, 3000);
		assertEquals(1, Game.i("menuCursor"));
		assertTrue(best > 0);
	}
}
