/*
 * Checks that the first menu item opens the difficulty screen (21), and that choosing item 1 there
 * starts level 0 with difficulty 1 and the hero at 60 of 60 health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameAsksTheDifficultyAndStartsTheFirstLevel() throws Exception {
		Game.start();
		Game.toMenu();
		Game.choose(0, 21, 3000);
		Game.choose(1, 10, 20000);
		assertEquals(1, Game.i("difficulty"));
		assertEquals(0, Game.i("levelIndex"));
		assertEquals(60, Game.i("PlayerState.maxHealth"));
		assertEquals(60, (int) (Integer) Game.of(Game.hero(), "health"));
		assertEquals(0, (int) (Integer) Game.of(Game.hero(), "poolIndex"));
	}
}
