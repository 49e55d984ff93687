/*
 * MIDlet entry point: the first startApp sets the static singletons and shows a new MainCanvas,
 * and a later call does nothing once MainCanvas.canvas is set. destroyApp ends the canvas's run
 * loop and stops the music, and quitApp calls it before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet {

	public static X singleton;
	public static SoundManager soundManager;
	public static ScoreCanvas scoreCanvas;

	protected void startApp()
	{
		if(MainCanvas.canvas == null)
		{
			singleton = this;
			soundManager = new SoundManager();
			Display.getDisplay(this).setCurrent(new MainCanvas());
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// MainCanvas's run loop goes on while mainThread is its thread
		MainCanvas.canvas.mainThread = null;
		soundManager.Stop();
	}

	public static void quitApp()
	{
		singleton.destroyApp(true);
		singleton.notifyDestroyed();
	}

	public void startScoreCanvas(boolean show)
	{
		// Made once and reused, so the tables load from the store only the first time; show false
		// only creates it.
		if(scoreCanvas == null)
		{
			scoreCanvas = new ScoreCanvas();
		}
		if(show)
		{
			Display.getDisplay(this).setCurrent(scoreCanvas);
		}
	}
}
