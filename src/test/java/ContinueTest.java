/*
 * Checks continues on Hard: each of the first three puts the hero back at the checkpoint with its
 * saved coins, full health and safety, the fourth restarts the level, and declining returns to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
	Object hero;

	/** Takes the hero's last health on an enemy and waits for the continue screen. */
	void die() throws Exception {
		// Clearing the safe flag lets the enemy's touch hurt him, and health 1 lets that hit open
		// the continue screen.
		Game.put(hero, "flags", (Integer) Game.of(hero, "flags") & ~0x02000000);
		Game.put(hero, "health", 1);
		Game.touch(Game.object(11));
		Game.waitFor(() -> Game.i("screenId") == 24 && Game.i("Sprite2.continueFlag") == 1, 3000);
	}

	@Test
	public void continuingReturnsToTheCheckpointAndHardRestartsOnTheFourth() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(1);
		hero = Game.hero();
		// Coins are 5 when the checkpoint (feedback 63) saves and 9 after it, so reading 5 after a
		// continue shows the count came from the checkpoint.
		Game.set("PlayerState.coins", 5);
		Game.moveTo(hero, 17 * 28 + 14, 10 * 28 + 20);
		Game.waitFor(() -> Game.i("pendingFeedback") == 63, 5000);
		Game.set("PlayerState.coins", 9);
		for(int round = 1; round <= 3; round++) {
			die();
			Game.choose(0, 10, 3000);
			hero = Game.hero();
			assertEquals(round, Game.i("continueCount"));
			assertEquals(5, Game.i("PlayerState.coins"));
			assertEquals(17 * 28 + 14, (Integer) Game.of(hero, "posX") >> 8);
			assertEquals(60, (int) (Integer) Game.of(hero, "health"));
			assertTrue(((Integer) Game.of(hero, "flags") & 0x02000000) != 0);
		}
		// On Hard the fourth continue starts the level again.
		die();
		Game.choose(0, 10, 3000);
		assertEquals(0, Game.i("continueCount"));
		assertEquals(0, Game.i("PlayerState.coins"));
		assertEquals(42, (Integer) Game.of(Game.hero(), "posX") >> 8);
		// Declining goes back to the main menu.
		hero = Game.hero();
		die();
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
	}
}
