/*
 * Plays a versus round, entered from the second menu item, to its end. It takes the power, beats
 * two enemies in quick succession to make a chain, and then cuts the timer to 1 to reach the
 * results (screen 19). It checks that the counts shown there match the live counters, that versus
 * unlocks no level, and that fire and then soft right lead back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersusTest {
	@Test
	public void versusCountsChainsUntilTheTimeIsUp() throws Exception {
		Game.start();
		Game.toMenu();
		// Item 1 here enters versus mode, which loads level index 2.
		Game.choose(1, 10, 20000);
		assertTrue((Boolean) Game.get("versusMode"));
		assertEquals(2, Game.i("levelIndex"));
		int left = Game.i("versusTimeLeft");
		// The round timer counts down while play runs.
		Game.waitFor(() -> Game.i("versusTimeLeft") < left, 3000);
		// The arena is as tall as the view: the camera stays on the map.
		assertEquals(0, Game.i("cameraY"));
		// Power, then enemies beaten in quick succession make a chain.
		Object hero = Game.hero();
		// Tile (3, 4) centres at (98, 126), where the power stands.
		Game.moveTo(hero, 3 * 28 + 14, 4 * 28 + 14);
		Game.waitFor(() -> Game.i("screenId") == 15, 3000);
		Game.waitFor(() -> Game.i("screenId") == 10, 5000);
		for(int beaten = 1; beaten <= 2; beaten++) {
			Object enemy = Game.object(11);
			Game.touch(enemy);
			Game.waitFor(() -> ((Integer) Game.of(enemy, "flags") & 1) != 0, 3000);
		}
		int beaten = Game.i("versusBeaten");
		assertTrue(beaten >= 2);
		assertTrue(Game.i("Sprite2.chainBest") >= 2);
		assertTrue(Game.i("versusChains") >= 1);
		int chains = Game.i("versusChains");
		// Cutting the time to 1 ends the round on the next tick.
		Game.set("versusTimeLeft", 1);
		Game.waitFor(() -> Game.i("screenId") == 19, 3000);
		int[] results = (int[]) Game.get("resultValues");
		// resultValues[0] holds the enemies beaten, [1] the chains, and [4] matches bestGlobal.
		assertEquals(beaten, results[0]);
		assertEquals(chains, results[1]);
		assertEquals(results[4], Game.i("bestGlobal"));
		// A versus round unlocks no level.
		assertEquals(1, Game.i("highestUnlocked"));
		assertEquals(0, Game.i("lastLevel"));
		Game.waitFor(() -> Game.i("stateFrame") > 20, 5000);
		Game.press(Game.FIRE);
		// Fire on the results opens a prompt; its right soft key returns to the menu (screen 7).
		Game.waitFor(() -> (Boolean) Game.get("promptOpen"), 3000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
	}
}
