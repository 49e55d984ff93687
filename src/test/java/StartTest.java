import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class StartTest extends GameTest {

	@Test
	public void startShowsLogoSplashAndSoundQuestionThenTheMenu() throws Exception
	{
		startGame();
		// Records each new mode in order while the loop runs on its own thread, polling every 2
		// ms.
		String seen = "";
		while(canvas.mode != MainCanvas.mode_sound)
		{
			int mode = canvas.mode;
			if(!seen.endsWith(" " + mode)) seen += " " + mode;
			Thread.sleep(2);
		}
		assertTrue(seen, seen.startsWith(" " + MainCanvas.mode_logo));
		assertTrue(seen, seen.indexOf(" " + MainCanvas.mode_splash) > 0);
		// Holds the loop before any input, so it cannot change the mode under the test.
		holdLoop();
		canvas.paint(screen());

		// a tap on the right button: sounds on, the main menu and its music
		canvas.pointerPressed(220, 300);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
		assertTrue(canvas.music);
		assertNotNull(X.soundManager.player);
		canvas.paint(screen());

		// the cross: 2 top, 8 bottom, 4 left, 6 right
		int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};
		// The selected index follows the key order: top, bottom, left, right.
		for(int item = 0; item < 4; item++)
		{
			key(keys[item]);
			assertEquals(item, canvas.menuSelected);
		}

		// the left soft key turns the music off
		key(MainCanvas.iLeftKey);
		assertFalse(canvas.music);
		assertNull(X.soundManager.player);

		// a tap on the bottom item enters the instructions
		canvas.pointerPressed(120, 200);
		assertEquals(MainCanvas.mode_instructions, canvas.mode);
		key(MainCanvas.iLeftKey);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
	}

	@Test
	public void landscapeScreenShowsTheWarningUntilPortrait() throws Exception
	{
		// Reuses the running emulator when another test of the class started it.
		startGame();
		// A landscape size raises wrongSize and needs the landscape image.
		resize(320, 240);
		canvas.paint(screen());
		assertTrue(canvas.wrongSize);
		assertNotNull(canvas.landscape);
		resize(240, 320);
		canvas.paint(screen());
		assertFalse(canvas.wrongSize);
	}

	// turns the device's screen, as MicroEmulator's resizable device does
	static void resize(int width, int height)
	{
		DeviceDisplayImpl display = (DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay();
		// Both the display and the paintable area change before the MIDlet is told of the new
		// size.
		display.setDisplayRectangle(new Rectangle(0, 0, width, height));
		display.setDisplayPaintable(new Rectangle(0, 0, width, height));
		MIDletBridge.getMIDletAccess(X.singleton).getDisplayAccess().sizeChanged();
	}
}
