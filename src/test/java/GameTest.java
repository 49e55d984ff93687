import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the MIDlet X in MicroEmulator, headless, in the test's own JVM
// (surefire forks one JVM a test class), and drives it as its host does.
public abstract class GameTest {

	static MainCanvas canvas;

	static void startGame() throws Exception
	{
		// The emulator starts once per JVM, and later tests of the class reuse the running canvas.
		if(MainCanvas.canvas == null)
		{
			// With the system class loader the test and the MIDlet share the same MainCanvas
			// statics. The device is 240 by 320 and resizable.
			Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "X"});
		}
		waitFor("MainCanvas shown", () -> MainCanvas.canvas != null && Display.getDisplay(X.singleton).getCurrent() == MainCanvas.canvas);
		canvas = MainCanvas.canvas;
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 5 ms and fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
			Thread.sleep(5);
		}
	}

	// holds MainCanvas's run loop (its timer set far ahead), so that the test steps the game itself
	static void holdLoop() throws InterruptedException
	{
		int count;
		// Repeats until runCounter stays the same over 100 ms, so a step already under way has
		// finished.
		do {
			count = canvas.runCounter;
			MainCanvas.lastRun = Long.MAX_VALUE;
			Thread.sleep(100);
		} while(count != canvas.runCounter);
	}

	// from the start to the main menu: the sound question answered with the left (off) or right (on) soft key
	static void toMainMenu(boolean sound) throws Exception
	{
		startGame();
		waitFor("the sound question", () -> canvas.mode == MainCanvas.mode_sound);
		holdLoop();
		key(sound ? MainCanvas.iRightKey : MainCanvas.iLeftKey);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
	}

	static void key(int keyCode)
	{
		// A press and a release, as one tap of the key.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	// a screen to paint on, as the host's
	static Graphics screen()
	{
		// An off-screen image the size of the device's screen.
		return Image.createImage(240, 320).getGraphics();
	}

	// puts an ingredient of the type, still, centred on x, y
	static void place(int type, int x, int y, int speedY)
	{
		for(int i = 0; i < canvas.MAX_OBJECTS; i++)
		{
			// INT_NULL in objectX marks a free slot, so objectX is set last, after the other
			// fields.
			if(canvas.objectX[i] == MainCanvas.INT_NULL)
			{
				canvas.objectType[i] = type;
				canvas.objectFrame[i] = 0;
				canvas.objectW[i] = canvas.sprGameObject[type].getWidth();
				canvas.objectH[i] = canvas.sprGameObject[type].getHeight();
				// Horizontal speed 0; a positive speedY moves the piece down.
				canvas.objectSpeed[i] = 0;
				canvas.objectSpeedY[i] = speedY;
				canvas.objectSpeedBuffer[i] = 0;
				canvas.objectY[i] = y;
				canvas.objectX[i] = x;
				return;
			}
		}
		// Fails when all MAX_OBJECTS slots are in use.
		fail("no free object");
	}

	static int objectCount()
	{
		int count = 0;
		for(int i = 0; i < canvas.MAX_OBJECTS; i++)
		{
			if(canvas.objectX[i] != MainCanvas.INT_NULL) count++;
		}
		return count;
	}
}
