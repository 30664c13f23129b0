import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its thread once; the host's pause and resume
 * hide and show the canvas.
 */
public final class AppHost extends MIDlet
{
	static AppHost instance;
	// Its class finds all_sounds.mid by a relative name, so it stays a default-package object.
	static Object resourceAnchor;
	private GameCanvas canvas;

	public AppHost()
	{
		instance = this;
		resourceAnchor = this;
	}

	protected final void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGameThread();
		}
		else
		{
			// The canvas is still current: setCurrent again would hide it after showing it.
			canvas.showNotify();
		}
	}

	protected final void pauseApp()
	{
		canvas.hideNotify();
	}

	protected final void destroyApp(boolean unconditional)
	{
		GameCanvas.exitRequested = true;
	}
}
