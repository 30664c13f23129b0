import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StoryTest {
	/** From the results, any key opens the story; fire turns its pages until the next screen. */
	static void toStory() throws Exception {
		Game.waitFor(() -> Game.i("stateFrame") > 28, 5000);
		Game.choose(0, 16, 5000);
	}

	static void readStory() throws Exception {
		while(Game.i("screenId") == 16) {
			Game.frames(16);
			Game.press(Game.FIRE);
		}
	}

	@Test
	public void storiesFollowTheLevelsAndCreditsFollowTheLast() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(0);
		// Each scene's bands are open again when it ends, and in the second before its messages.
		Game.touch(Game.object(6));
		Game.waitFor(() -> Game.i("activeBlock") < 0, 15000);
		assertEquals(0, Game.i("letterboxTicks"));
		Game.finishFirstLevel();
		toStory();
		// The story after the first level opens on a page with its hint picture.
		assertEquals(0, Game.i("messageMode"));
		assertNotNull(Game.get("hintImage"));
		assertEquals(((String[]) Game.get("levelStrings"))[0], Game.get("messageText"));
		readStory();
		Game.waitFor(() -> Game.i("screenId") == 10, 20000);
		assertEquals(1, Game.i("levelIndex"));
		Game.touch(Game.object(6));
		Game.waitFor(() -> Game.get("messageText") != null, 12000);
		assertEquals(0, Game.i("letterboxTicks"));
		Game.waitFor(() -> Game.i("activeBlock") < 0, 12000);
		assertEquals(0, Game.i("letterboxTicks"));
		Game.moveTo(Game.hero(), 28 * 28 + 14, 1 * 28 + 24);
		Game.waitFor(() -> Game.i("screenId") == 19, 8000);
		toStory();
		readStory();
		Game.waitFor(() -> Game.i("screenId") == 6, 3000);
		assertEquals(2, Game.i("highestUnlocked"));
		assertEquals(0, Game.i("lastLevel"));
	}
}
