/*
 * Checks the hidden menu code. The keys 7, 9, 7, 9 (key codes 55 and 57) turn showAllLevels on,
 * while ending on a wrong key (49) leaves it off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void keys7979ToggleAllLevelsAndAWrongKeyStartsOver() throws Exception {
		Game.start();
		Game.toMenu();
		for(int key : new int[] { 55, 57, 55, 49 }) {
			Game.press(key);
		}
		assertFalse((Boolean) Game.get("showAllLevels"));
		// The wrong sequence leaves no progress behind, so this full sequence counts from its
		// first key.
		for(int key : new int[] { 55, 57, 55, 57 }) {
			Game.press(key);
		}
		assertTrue((Boolean) Game.get("showAllLevels"));
		// The menu now offers level select as its second item.
		Game.choose(1, 8, 3000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 7, 3000);
		// Back from level select lands on the menu with the cursor on its first item.
		assertEquals(0, Game.i("menuCursor"));
	}
}
