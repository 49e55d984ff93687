import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ScoreTest extends GameTest {

	// an endless game of so many sliced pieces, lost to the poison, then the right soft key
	static void playEndless(int pieces)
	{
		// 4 then 5 starts the endless game, as in EndlessTest.
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM5);
		for(int i = 0; i < pieces; i++)
		{
			// Each piece on the upper line, sliced with 1, scores a point.
			place(0, 120, canvas.keySliceH, 0);
			key(Canvas.KEY_NUM1);
		}
		// Three poisons take all three lives.
		for(int i = 0; i < 3; i++)
		{
			place(6, 120, canvas.keySliceH, 0);
			key(Canvas.KEY_NUM1);
		}
		assertEquals(MainCanvas.mode_gameOver, canvas.mode);
		// On the game-over screen this leads to the name entry when the score makes the table, and
		// to the menu otherwise.
		key(MainCanvas.iRightKey);
	}

	static void enterName(String name) throws Exception
	{
		Display display = Display.getDisplay(X.singleton);
		// Waits because showNotify sets the TextBox only once the table is shown.
		waitFor("the name entry", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox)display.getCurrent();
		assertEquals(canvas.scoreStr[0], box.getTitle());
		box.setString(name);
		// Called directly, as the host would call it for OK.
		X.scoreCanvas.commandAction(X.scoreCanvas.cmdOk, box);
		waitFor("the table", () -> display.getCurrent() == X.scoreCanvas);
	}

	@Test
	public void aRecordThatMakesTheTableAsksForTheNameAndOthersGoToTheMenu() throws Exception
	{
		toMainMenu(false);
		playEndless(2);
		enterName("ANNA");
		playEndlessFromTable(3);
		enterName("BOB");
		// 3 beats 2, so BOB takes first place and ANNA moves down.
		assertEquals("BOB", X.scoreCanvas.names[0][0]);
		assertEquals(3, X.scoreCanvas.scores[0][0]);
		assertEquals("ANNA", X.scoreCanvas.names[0][1]);
		assertEquals(2, X.scoreCanvas.scores[0][1]);
		X.scoreCanvas.paint(screen());

		// kept in the store: a new table reads the same
		assertEquals("ANNA", new ScoreCanvas().names[0][1]);

		// a score below a full table goes straight to the menu
		for(int i = 2; i < ScoreCanvas.TABLE_SIZE; i++) X.scoreCanvas.addScore("P" + i, 5);
		playEndlessFromTable(1);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
		assertTrue(Display.getDisplay(X.singleton).getCurrent() == canvas);

		// the main menu's top item shows the table; its back button leads to the menu
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		waitFor("the table", () -> Display.getDisplay(X.singleton).getCurrent() == X.scoreCanvas);
		X.scoreCanvas.pointerPressed(20, 300);
		waitFor("the menu", () -> Display.getDisplay(X.singleton).getCurrent() == canvas);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
	}

	// the left soft key leads from the table back to the menu, where the next game starts
	static void playEndlessFromTable(int pieces) throws Exception
	{
		X.scoreCanvas.keyPressed(MainCanvas.iLeftKey);
		waitFor("the menu", () -> Display.getDisplay(X.singleton).getCurrent() == canvas);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
		playEndless(pieces);
	}
}
