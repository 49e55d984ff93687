import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InstructionsTest extends GameTest {

	// holds a key down for a number of the run loop's steps
	static void scroll(int keyCode, int steps)
	{
		canvas.keyPressed(keyCode);
		for(int i = 0; i < steps; i++)
		{
			// Turns the held key into the loop's key state before each step, as the run loop does.
			canvas.updateKeysForRun();
			canvas.runInstruction();
		}
		canvas.keyReleased(keyCode);
	}

	// the lines, each checked to fit the screen, joined again
	static String instructions()
	{
		String text = "";
		for(int i = 0; i < canvas.vecInstructions.size(); i++)
		{
			String line = (String)canvas.vecInstructions.elementAt(i);
			// Every line must fit the screen width less one SPACING on each side.
			assertTrue(line, MainCanvas.fontSN.stringWidth(line) <= Defines.WIDTH - canvas.SPACING * 2);
			// Joined with spaces, so a phrase split across lines is still found.
			text += line + " ";
		}
		return text;
	}

	@Test
	public void instructionsWrapWithinTheScreenAndScrollStopsAtBothEnds() throws Exception
	{
		toMainMenu(false);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_instructions, canvas.mode);

		assertTrue(instructions().indexOf("Key controls: 1, 2 or 3") > 0);
		// The text is taller than its clip, so there is room to scroll.
		assertTrue(canvas.instTextH > canvas.instClipH);
		canvas.paint(screen());

		scroll(Canvas.KEY_NUM8, 1000);
		// Scrolling stops at clipH - textH, a negative offset; 1000 steps are enough to reach it.
		assertEquals(canvas.instClipH - canvas.instTextH, MainCanvas.tableMove);
		canvas.paint(screen());
		scroll(Canvas.KEY_NUM2, 1000);
		assertEquals(0, MainCanvas.tableMove);

		// a drag scrolls too; the back button leads to the menu, and the touch controls replace the keys'
		canvas.pointerPressed(120, 200);
		canvas.pointerDragged(120, 150);
		// A drag from y 200 to 150 moves the text up 50.
		assertEquals(-50, MainCanvas.tableMove);
		canvas.pointerReleased(120, 150);
		// A tap on the back button at the bottom left.
		canvas.pointerPressed(20, 300);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		// After touch input the instructions show the touch controls instead.
		assertTrue(instructions().indexOf("Touch controls: drag") > 0);
	}
}
