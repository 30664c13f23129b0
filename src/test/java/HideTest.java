import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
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
		Game.waitFor(() -> (Boolean) Game.get("paused"), 3000);
		display.setCurrent(canvas);
		Game.waitFor(() -> Game.i("screenId") == 11, 3000);
		assertTrue(!(Boolean) Game.get("paused"));
	}
}
