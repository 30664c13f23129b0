import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void pagesWrapAndFireOpensTheirLinks() throws Exception {
		Game.start();
		Game.toMenu();
		// The space glyph stored with no height: the pages still draw past it and answer keys.
		((byte[]) Game.of(Game.get("igpFont"), "frameSizes"))[1] = 0;
		Game.choose(2, 46, 3000);
		assertTrue((Boolean) Game.get("moreGamesSeen"));
		Game.waitFor(() -> Game.i("splashStep") == 3, 3000);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		// Left from the first page wraps to the last, which opens the operator's link.
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(Arrays.asList("http://localhost/games/kiko", "http://localhost/games/operator",
				"http://localhost/games/action"), Game.requests);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
	}
}
