import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class BootTest {
	@Test
	public void introEndsInTheSoundPromptThenTitleThenMenu() throws Exception {
		Game.start();
		// The prompt's text is drawn in white from the font sheet.
		BufferedImage frame = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
		int white = 0;
		for(int x = 0; x < 352; x++) {
			white += (frame.getRGB(x, 203) & 0xffffff) == 0xffffff ? 1 : 0;
		}
		assertNotEquals(0, white);
		Game.press(Game.SOFT_RIGHT);
		Game.waitFor(() -> Game.i("screenId") == 26, 5000);
		assertFalse((Boolean) Game.get("musicOnA") || (Boolean) Game.get("musicOnB"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.i("screenId") == 7, 5000);
		assertEquals(0, Game.i("menuCursor"));
	}
}
