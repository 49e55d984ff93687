import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ArcadeTest extends GameTest {

	/**
	 * Ingredient types, used as indexes into sprGameObject.
	 */
	static final int TOMATO = 3;
	static final int ONION = 0;
	static final int POISON = 6;

	// slices along the middle line with the 5 key
	static void sliceMiddle(int type)
	{
		// keySliceH * 2 is the middle slice line; x 120 is the middle of the 240-wide screen.
		place(type, 120, canvas.keySliceH * 2, 0);
		key(Canvas.KEY_NUM5);
	}

	@Test
	public void winningLevelsUnlocksAndSavesTheNextUpToTheGameCompleted() throws Exception
	{
		toMainMenu(false);
		// From the main menu, 6 selects the right item and 5 enters it, here the level select.
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_levelSelect, canvas.mode);
		canvas.paint(screen());

		// level 2 is locked: it does not open
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_levelSelect, canvas.mode);

		// level 1 asks for one tomato
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_levelTask, canvas.mode);
		assertEquals(1, canvas.levelTask[TOMATO]);
		canvas.paint(screen());
		key(MainCanvas.iRightKey);
		assertEquals(MainCanvas.mode_game, canvas.mode);

		// an onion it does not ask for costs a life; missing one costs none
		sliceMiddle(ONION);
		// Three lives less the one the onion cost.
		assertEquals(2, canvas.playerLife);
		// At y 400, below the 320-high screen and moving down, the onion drops out at the next
		// update.
		place(ONION, 120, 400, 8);
		canvas.updateObjects();
		assertEquals(0, objectCount());
		assertEquals(2, canvas.playerLife);

		sliceMiddle(TOMATO);
		assertEquals(MainCanvas.mode_win, canvas.mode);
		// Won with two lives left gives one star. The next level opens with 0 stars, where
		// INT_NULL would mean locked.
		assertEquals(1, canvas.levelScore[0]);
		assertEquals(0, canvas.levelScore[1]);
		canvas.winCounter = 0;
		canvas.paint(screen());
		key(MainCanvas.iRightKey);
		assertEquals(MainCanvas.mode_levelSelect, canvas.mode);

		// the save, loaded into fresh values
		for(int i = 0; i < canvas.MAX_LEVELS; i++) canvas.levelScore[i] = MainCanvas.INT_NULL;
		canvas.state.loadGame("B");
		assertEquals(1, canvas.levelScore[0]);
		assertEquals(0, canvas.levelScore[1]);
		assertEquals(MainCanvas.INT_NULL, canvas.levelScore[2]);

		// won again with fewer lives, level 1 keeps its best stars, saved too
		key(Canvas.KEY_NUM5);
		key(MainCanvas.iRightKey);
		sliceMiddle(ONION);
		sliceMiddle(ONION);
		sliceMiddle(TOMATO);
		assertEquals(MainCanvas.mode_win, canvas.mode);
		canvas.state.loadGame("B");
		// Two onions leave one life, but the level keeps its best star and the save agrees.
		assertEquals(1, canvas.levelScore[0]);
		canvas.winCounter = 0;
		key(MainCanvas.iRightKey);

		// level 2 now opens; its asked ingredient, missed, costs a life, and the lives gone lead back
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_levelTask, canvas.mode);
		key(MainCanvas.iRightKey);
		// Level 2 asks for onions, so a missed one costs a life: 3 to 2.
		place(ONION, 120, 400, 8);
		canvas.updateObjects();
		assertEquals(2, canvas.playerLife);
		// The two poisons take the last two lives.
		sliceMiddle(POISON);
		sliceMiddle(POISON);
		assertEquals(MainCanvas.mode_gameOver, canvas.mode);
		key(MainCanvas.iRightKey);
		assertEquals(MainCanvas.mode_levelSelect, canvas.mode);

		// level 20, open as after 19 won levels, leads to the game-completed text
		canvas.levelScore[19] = 0;
		// These keys move the selection from level 2 to level 20, as the check on level 19
		// confirms.
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM5);
		assertEquals(19, canvas.level);
		key(MainCanvas.iRightKey);
		// Slices each asked type but the last, until its count reaches 0.
		for(int type = 0; type < canvas.TYPE_COUNT - 1; type++)
		{
			while(canvas.levelTask[type] > 0) sliceMiddle(type);
		}
		assertEquals(MainCanvas.mode_win, canvas.mode);
		key(MainCanvas.iRightKey);
		assertEquals(MainCanvas.mode_gameCompleted, canvas.mode);
		canvas.paint(screen());
		key(MainCanvas.iRightKey);
		assertEquals(MainCanvas.mode_levelSelect, canvas.mode);
	}
}
