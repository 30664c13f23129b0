import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultsTest {
	@Test
	public void finishingALevelScoresUnlocksAndKeepsTheBest() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(0);
		Game.set("PlayerState.coins", 7);
		Game.finishFirstLevel();
		int[] rows = (int[]) Game.get("roundScores");
		// Coins weigh 10, and a finish under the fast time earns 5000.
		assertEquals(7, rows[4]);
		assertEquals(70 + 5000, rows[6]);
		assertEquals(rows[6], ((int[]) Game.get("levelBest"))[0]);
		assertEquals(rows[6], Game.i("totalBest"));
		assertEquals(2, Game.i("highestUnlocked"));
		assertEquals(1, Game.i("lastLevel"));
		// The saved record gives the same best back.
		((int[]) Game.get("levelBest"))[0] = 0;
		Game.call("loadSavedProgress");
		assertEquals(rows[6], ((int[]) Game.get("levelBest"))[0]);
		assertEquals(2, Game.i("highestUnlocked"));
	}
}
