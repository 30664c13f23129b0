import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	@Test
	public void optionsSwitchSoundsAndMusicPlaysOnTheMenu() throws Exception {
		Game.start();
		Game.toMenu();
		assertNotNull(Game.get("MusicPlayer.player"));
		Game.waitFor(() -> Game.i("currentTrack") == 2, 3000);
		Game.choose(3, 18, 3000);
		// Leaving the menu stopped its music; the confirm sound plays out.
		Game.waitFor(() -> Game.i("currentTrack") == 3, 3000);
		Game.waitFor(() -> Game.i("currentTrack") == -1, 3000);
		// Sounds off: the confirm sound is dropped.
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get("soundOn"));
		Game.frames(3);
		assertEquals(-1, Game.i("currentTrack"));
		// Sounds on: the confirm sound plays.
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("currentTrack") == 3, 3000);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get("musicOn"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
		// Asking for a sound never waits while the player thread naps.
		long waited = 0;
		for(int i = 0; i < 10; i++) {
			Thread.sleep(30);
			long start = System.currentTimeMillis();
			Game.call("sendMusicCommand", -1);
			waited += System.currentTimeMillis() - start;
		}
		assertTrue(waited < 400);
	}
}
