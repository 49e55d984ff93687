import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndlessTest extends GameTest {

	static int particleCount()
	{
		int count = 0;
		for(int i = 0; i < Particles.MAX_PARTICLES; i++)
		{
			if(Particles.life[i] != 0) count++;
		}
		return count;
	}

	@Test
	public void keySlicesScoreBurstAndCostLivesToTheGameOver() throws Exception
	{
		toMainMenu(false);
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM5);
		assertEquals(MainCanvas.mode_game, canvas.mode);
		assertEquals(3, canvas.playerLife);

		// 1 slices the upper line: the two pieces on it, not the one on the lower line
		int upper = canvas.keySliceH;
		place(0, 50, upper, 0);
		place(5, 190, upper, 0);
		place(1, 120, canvas.keySliceH * 3, 0);
		key(Canvas.KEY_NUM1);
		assertEquals(2, canvas.score);
		assertEquals(1, objectCount());
		// Each sliced piece bursts into 30 particles, so 60 for two.
		assertEquals(60, particleCount());
		canvas.paint(screen());
		// Within 40 steps every particle's life has ended.
		for(int i = 0; i < 40; i++) canvas.runGame();
		assertEquals(0, particleCount());

		// three in one stroke: a combo, added when the stroke ends
		canvas.resetGame();
		place(2, 30, upper, 0);
		place(3, 120, upper, 0);
		place(4, 210, upper, 0);
		key(Canvas.KEY_NUM3);
		// The earlier 2 plus a point for each of the three pieces, so resetGame keeps the score.
		assertEquals(5, canvas.score);
		// The combo is added only once the stroke ends: 5 plus the combo of 3 gives 8.
		for(int i = 0; i < 4; i++) canvas.updateslice();
		assertEquals(8, canvas.score);
		assertEquals(3, canvas.comboValue);
		assertTrue(canvas.comboDelay > 0);
		canvas.paint(screen());

		// the poison, and a missed ingredient, each cost a life; the third ends the game
		place(6, 120, upper, 0);
		key(Canvas.KEY_NUM2);
		assertEquals(2, canvas.playerLife);
		// A type-5 ingredient falling out costs a life; the poison falling at 806 costs none.
		place(5, 120, 400, 8);
		canvas.updateObjects();
		assertEquals(1, canvas.playerLife);
		place(6, 120, 400, 8);
		canvas.updateObjects();
		assertEquals(1, canvas.playerLife);
		place(6, 120, upper, 0);
		key(Canvas.KEY_NUM2);
		assertEquals(MainCanvas.mode_gameOver, canvas.mode);
		// The game over stores the score 8 as the record.
		assertEquals(8, canvas.recordScore);
		canvas.winCounter = 0;
		canvas.paint(screen());

		// the record is saved
		canvas.recordScore = MainCanvas.INT_NULL;
		canvas.state.loadGame("B");
		assertEquals(8, canvas.recordScore);
	}
}
