import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest {
	static void pause() throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
	}

	/** Moves the pause menu's cursor to an item and confirms it. */
	static void choose(int item) throws Exception {
		while(Game.i("menuCursor") != item) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	@Test
	public void pauseMenuResumesRestartsTogglesHelpsAndQuits() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(0);
		Object hero = Game.hero();
		Game.hold(Game.RIGHT, 10);
		int moved = (Integer) Game.of(hero, "posX");
		pause();
		choose(0);
		Game.waitFor(() -> Game.i("screenId") == 10, 3000);
		// Restart: the prompt's right soft key goes back, its left soft key restarts.
		pause();
		choose(2);
		Game.waitFor(() -> Game.i("screenId") == 12, 3000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
		choose(2);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor(() -> Game.i("screenId") == 10, 3000);
		assertEquals(42 << 8, (int) (Integer) Game.of(Game.hero(), "posX"));
		assertFalse(moved == 42 << 8);
		pause();
		choose(3);
		assertFalse((Boolean) Game.get("soundOn"));
		choose(4);
		assertFalse((Boolean) Game.get("musicOn"));
		// Help comes back to the pause menu.
		choose(5);
		Game.waitFor(() -> Game.i("screenId") == 22, 3000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
		// Exit asks first; its right soft key comes back.
		choose(6);
		Game.waitFor(() -> Game.i("screenId") == 3, 3000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
		choose(1);
		Game.waitFor(() -> Game.i("screenId") == 27, 3000);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
		assertEquals(null, Game.get("objectData"));
	}
}
