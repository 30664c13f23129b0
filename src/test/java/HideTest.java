/*
 * Checks that hiding the game during play brings it back on the pause menu (screen 11). It hides
 * the game in two ways: first by putting another Form on the Display and then the canvas again,
 * then by having the host call pauseApp and startApp directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HideTest {
	@Test
	public void hiddenPlayComesBackPaused() throws Exception {
		Game.start();
		Game.toMenu();
		Game.newGame(0);
		Display display = Display.getDisplay(MIDletBridge.getMIDletAccess().midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("Call"));
		// Paused must turn true within 3 s of the canvas being covered, and the pause menu must
		// still take keys once it is shown again.
		Game.waitFor(() -> (Boolean) Game.get("paused"), 3000);
		display.setCurrent(canvas);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
		assertTrue(!(Boolean) Game.get("paused"));
		// The host's own pause and resume, as when the phone hides the game.
		Game.choose(0, 10, 3000);
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		// pauseApp sets paused at once, since the next assert does not wait.
		host.pauseApp();
		assertTrue((Boolean) Game.get("paused"));
		host.startApp();
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
		Game.frames(3);
		assertTrue(!(Boolean) Game.get("paused"));
		Game.press(Game.DOWN);
		assertEquals(1, Game.i("menuCursor"));
	}
}
