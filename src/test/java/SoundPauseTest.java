import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPauseTest extends GameTest {

	static boolean playing()
	{
		// Playing means a player exists and is started.
		return X.soundManager.player != null && X.soundManager.player.getState() == Player.STARTED;
	}

	@Test
	public void pauseMenuResumesTurnsSoundOnAndOffAndLeadsToTheMenu() throws Exception
	{
		toMainMenu(true);
		assertTrue(playing());
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_game, canvas.mode);
		assertTrue(playing());

		// the right soft key pauses; the first item resumes
		key(MainCanvas.iRightKey);
		assertEquals(MainCanvas.mode_gameMenu, canvas.mode);
		canvas.paint(screen());
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_game, canvas.mode);

		// hidden mid-game: the music stops and the pause menu waits; shown again, the music plays
		Display display = Display.getDisplay(X.singleton);
		// Showing another screen hides the canvas mid-game.
		display.setCurrent(new Form("other"));
		// Waits because the host hides the canvas on its own thread.
		waitFor("the canvas hidden", () -> canvas.mode == MainCanvas.mode_gameMenu);
		assertFalse(playing());
		display.setCurrent(canvas);
		waitFor("the music again", () -> playing());

		// the second item turns the sound off and on; up from the first wraps to the third
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
		assertFalse(canvas.music);
		// Turning the sound off closes the player.
		assertNull(X.soundManager.player);
		key(Canvas.KEY_NUM5);
		assertTrue(canvas.music);
		assertTrue(playing());
		// Up from the second item reaches the first, then wraps to the third, index 2.
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM2);
		assertEquals(2, canvas.gameMenuSelected);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_menu, canvas.mode);
		// Leaving for the menu keeps the music on.
		assertTrue(playing());
	}
}
