import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void pickedLevelLoadsAndBackReturnsToTheList() throws Exception {
		Game.start();
		Game.toMenu();
		Game.set("highestUnlocked", 2);
		Game.choose(1, 8, 3000);
		Game.choose(1, 21, 3000);
		// Backing out of the difficulty returns to the list with the level still chosen.
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 8, 3000);
		assertEquals(1, Game.i("menuCursor"));
		Game.press(Game.FIRE);
		Game.choose(0, 10, 20000);
		assertEquals(1, Game.i("levelIndex"));
		assertEquals(1, Game.i("lastLevel"));
		// The second level is at night: its tile sheets show palette 2.
		assertEquals(0x80, Game.i("levelFlags"));
		Object[] sheets = (Object[]) Game.get("layerSprites");
		assertEquals(2, (int) (Integer) Game.of(sheets[0], "curPalette"));
	}
}
