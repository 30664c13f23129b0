/*
 * Plays level 1 through the Game helper, which reads and writes game fields by name. It checks
 * walking, running, coins and the trigger's block, enemy damage and the power, a power kept across
 * a checkpoint and continue, and carrying a crate up to the exit. Positions come from tile
 * coordinates of 28 px, so tile (9, 7) centres at 9 * 28 + 14 = 266 and 7 * 28 + 14 = 210.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Level 1 from the start: the hero at tile (1, 7), coins to his right, the trigger at (9, 7),
 * the wall at column 11.
 */
public class PlayTest {
	/**
	 * Hero object of the current run, fetched again before each test.
	 */
	Object hero;

	/**
	 * Runs before each test, so each one starts a fresh game on the first level.
	 */
	@Before
	public void play() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(0);
		hero = Game.hero();
	}

	/**
	 * posX is fixed point with 8 fraction bits, so shifting right by 8 gives pixels: 9216 >> 8 =
	 * 36.
	 */
	int x(Object o) throws Exception {
		return (Integer) Game.of(o, "posX") >> 8;
	}

	@Test
	public void walkingCollectsCoinsStopsAtWallsAndStartsTheBlock() throws Exception {
		Game.hold(Game.LEFT, 6);
		assertEquals(36, x(hero)); // the collision box meets the wall at x 28
		// A double tap runs (state 3).
		Game.display().keyPressed(Game.RIGHT);
		Game.frames(1);
		Game.display().keyReleased(Game.RIGHT);
		Game.frames(1);
		Game.display().keyPressed(Game.RIGHT);
		Game.waitFor(() -> (Integer) Game.of(hero, "state") == 3, 3000);
		Game.waitFor(() -> Game.i("activeBlock") >= 0, 10000);
		Game.display().keyReleased(Game.RIGHT);
		assertEquals(4, Game.i("PlayerState.coins"));
		String[] names = (String[]) Game.get("levelStrings");
		// The check uses ==, so the message must be the very string object held in
		// levelStrings[0].
		Game.waitFor(() -> Game.get("messageText") == names[0], 3000);
		assertTrue(Game.i("cameraX") > 0);
		// Fire runs the block to its end; the hero stands where it walked him, and the trigger is
		// spent.
		Game.press(Game.FIRE);
		assertEquals(-1, Game.i("activeBlock"));
		assertNull(Game.get("messageText"));
		// 9 * 28 + 14 + 28 = 294 is the trigger tile's centre plus one tile.
		int end = 9 * 28 + 14 + 28;
		assertEquals(end, x(hero));
		Game.hold(Game.RIGHT, 6);
		// The wall at column 11 starts at x 308; the hero stops at 300, which is 8 px short of it.
		assertEquals(11 * 28 - 8, x(hero));
	}

	@Test
	public void enemiesHurtAndThePowerBeatsThem() throws Exception {
		Object enemy = Game.object(11);
		Game.touch(enemy);
		Game.waitFor(() -> (Integer) Game.of(hero, "health") < 60, 3000);
		// One touch costs 10 health, taking the hero from 60 to 50.
		assertEquals(50, (int) (Integer) Game.of(hero, "health"));
		assertEquals(64, Game.i("pendingFeedback"));
		assertTrue((Boolean) Game.get("shakeActive"));
		Object power = Game.object(3);
		Game.moveTo(hero, x(power), 9 * 28 + 14);
		// Screen 15 shows while the power starts, and play resumes on screen 10.
		Game.waitFor(() -> Game.i("screenId") == 15, 3000);
		assertNotNull(Game.get("PlayerState.effect"));
		assertTrue((Boolean) Game.get("inRoundTransition"));
		Game.waitFor(() -> Game.i("screenId") == 10, 5000);
		assertTrue(Game.i("PlayerState.powerTicks") > 0);
		Object target = Game.object(11);
		int beaten = ((int[]) Game.get("roundScores"))[2];
		int record = (Integer) Game.of(target, "spawnIndex");
		Game.touch(target);
		Game.waitFor(() -> ((Integer) Game.of(target, "flags") & 1) != 0, 3000);
		assertEquals(beaten + 1, ((int[]) Game.get("roundScores"))[2]);
		// Beaten, the enemy is gone for good: its record refuses the next spawn.
		short[] offsets = (short[]) Game.get("objectStateOffset");
		// The record starts at objectStateOffset[record]; its word +1 holds the lasting flags, and
		// bit 0 there marks the enemy beaten.
		assertEquals(1, ((short[]) Game.get("objectData"))[offsets[record] + 1] & 1);
		assertNull(Game.call("spawnObject", record, false));
	}

	@Test
	public void aPowerKeptByTheCheckpointEndsAgainAfterAContinue() throws Exception {
		Object power = Game.object(3);
		Game.moveTo(hero, x(power), 9 * 28 + 14);
		Game.waitFor(() -> Game.i("screenId") == 15, 3000);
		Game.waitFor(() -> Game.i("screenId") == 10, 5000);
		Game.moveTo(hero, 17 * 28 + 14, 10 * 28 + 20);
		Game.waitFor(() -> Game.i("pendingFeedback") == 63, 5000);
		Game.set("flashCountdown", 1);
		// The power has run out before the death, so its return after the continue can only come
		// from the checkpoint taken while it was active.
		Game.waitFor(() -> Game.i("PlayerState.powerTicks") == 0, 3000);
		// With this bit cleared and health at 1, a single enemy touch ends the life and leads to
		// screen 24.
		Game.put(hero, "flags", (Integer) Game.of(hero, "flags") & ~0x02000000);
		Game.put(hero, "health", 1);
		Game.touch(Game.object(11));
		Game.waitFor(() -> Game.i("screenId") == 24, 3000);
		Game.choose(0, 10, 3000);
		assertTrue(Game.i("PlayerState.powerTicks") > 0);
		assertNotNull(Game.get("PlayerState.effect"));
		// The power lasts 120 ticks of 80 ms.
		Game.waitFor(() -> Game.i("PlayerState.powerTicks") == 0, 15000);
	}

	@Test
	public void checkpointCrateAndExit() throws Exception {
		Game.moveTo(hero, 15 * 28 + 14, 5 * 28 + 14);
		Game.waitFor(() -> Game.object(5) != null, 5000);
		Object crate = Game.object(5);
		Game.moveTo(hero, 15 * 28 + 14, 4 * 28 + 30);
		Game.frames(2);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.get("PlayerState.carried") == crate, 3000);
		Game.hold(Game.DOWN, 5);
		// A carried crate follows the hero, sharing his x.
		assertEquals(x(hero), x(crate));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.get("PlayerState.carried") == null, 3000);
		// Dropped, the crate lands 30 px ahead of the hero.
		assertEquals(x(hero) + 30, x(crate));
		// The flag keeps the hero's place in his record.
		Game.moveTo(hero, 17 * 28 + 14, 10 * 28 + 20);
		Game.waitFor(() -> Game.i("pendingFeedback") == 63, 5000);
		short[] saved = (short[]) Game.get("savedObjectData");
		// The hero's record sits at index spawnCount, one past the spawned records; words +2 and
		// +3 hold his x and y in pixels, here 490 and 300.
		int at = ((short[]) Game.get("objectStateOffset"))[Game.i("spawnCount")];
		assertEquals(17 * 28 + 14, saved[at + 2]);
		assertEquals(10 * 28 + 20, saved[at + 3]);
		Game.finishFirstLevel();
	}
}
