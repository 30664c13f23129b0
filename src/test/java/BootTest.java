/*
 * Boots the game with an empty record store and checks the intro path: declining the sound prompt
 * reaches the title with sound and music off, and fire opens the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class BootTest {
	@Test
	public void introEndsInTheSoundPromptThenTitleThenMenu() throws Exception {
		Game.start();
		// The prompt's text is drawn in white from the font sheet, once the emulator has shown the frame.
		Game.waitFor(() -> {
			BufferedImage frame = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
					.getDisplayImage()).getImage();
			// Scans the 352 × 24 = 8448 pixels of the band from row 196, row by row; i % 352 is
			// the column.
			for(int i = 0; i < 352 * 24; i++) {
				if((frame.getRGB(i % 352, 196 + i / 352) & 0xffffff) == 0xffffff) {
					return true;
				}
			}
			return false;
		}, 5000);
		// The right soft key declines sound, so both flags stay off.
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 26, 5000);
		assertFalse((Boolean) Game.get("soundOn") || (Boolean) Game.get("musicOn"));
		Game.choose(0, 7, 5000);
		assertEquals(0, Game.i("menuCursor"));
	}
}
