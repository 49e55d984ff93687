/*
 * Shows and keeps the high-score table, read from and written to the record store S through State.
 * After a game, prepareForGetNewName arms a flag; once the canvas is shown, showNotify puts up a
 * name box of up to 12 characters, and its OK leads through commandAction to addScore, which
 * inserts the score in order and saves before the canvas comes back. The left soft key or a tap on
 * the bottom-left button returns to the main menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ScoreCanvas extends Canvas implements CommandListener {

	public static final String STORE = "S";
	public static final int TABLE_COUNT = 1;
	public static final int TABLE_SIZE = 8;

	// names[table][i] is null for an empty place, whose score is 0
	public String[][] names = new String[TABLE_COUNT][TABLE_SIZE];
	public int[][] scores = new int[TABLE_COUNT][TABLE_SIZE];
	public int activeTable = 0;

	public boolean getNewName = false;
	public int newScore;
	public TextBox nameBox;
	public Command cmdOk = new Command("OK", Command.OK, 1);

	public ScoreCanvas()
	{
		super.setFullScreenMode( true );
		loadTables();
	}

	public boolean isScoreForTable(int score)
	{
		// Only a score strictly above the last place enters; an empty place holds 0, so any
		// positive score fits a table that is not yet full.
		return score > scores[activeTable][TABLE_SIZE - 1];
	}

	public void prepareForGetNewName(int score)
	{
		newScore = score;
		getNewName = true;
	}

	protected void showNotify()
	{
		if(getNewName)
		{
			// Cleared first, so that showing the canvas again after the name is entered opens no
			// second box.
			getNewName = false;
			nameBox = new TextBox(MainCanvas.canvas.scoreStr[0], "", 12, TextField.ANY);
			nameBox.addCommand(cmdOk);
			nameBox.setCommandListener(this);
			Display.getDisplay(X.singleton).setCurrent(nameBox);
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		addScore(nameBox.getString(), newScore);
		Display.getDisplay(X.singleton).setCurrent(this);
	}

	public void addScore(String name, int score)
	{
		String[] tableNames = names[activeTable];
		int[] tableScores = scores[activeTable];
		for(int i = 0; i < TABLE_SIZE; i++)
		{
			// The first place the score beats strictly takes it, so a tie goes under the older
			// entry: with scores 9, 5, 3 a new 5 lands at index 2, the places below shift down one
			// and the last place is dropped.
			if(score > tableScores[i])
			{
				for(int j = TABLE_SIZE - 1; j > i; j--)
				{
					tableNames[j] = tableNames[j - 1];
					tableScores[j] = tableScores[j - 1];
				}
				tableNames[i] = name;
				tableScores[i] = score;
				saveTables();
				return;
			}
		}
	}

	public void loadTables()
	{
		DataInputStream in = State.readRecord(STORE);
		try {
			for(int t = 0; in != null && t < TABLE_COUNT; t++)
			{
				for(int i = 0; i < TABLE_SIZE; i++)
				{
					// Each place is a presence flag, the name if present, then the score, in the
					// order saveTables writes them; with no record the table stays empty.
					names[t][i] = in.readBoolean() ? in.readUTF() : null;
					scores[t][i] = in.readInt();
				}
			}
		} catch (Exception e) {
			MainCanvas.trace("Error loadTables " + e);
		}
	}

	public void saveTables()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int t = 0; t < TABLE_COUNT; t++)
			{
				for(int i = 0; i < TABLE_SIZE; i++)
				{
					out.writeBoolean(names[t][i] != null);
					if(names[t][i] != null)
					{
						out.writeUTF(names[t][i]);
					}
					out.writeInt(scores[t][i]);
				}
			}
			State.writeRecord(STORE, bytes.toByteArray());
		} catch (Exception e) {
			MainCanvas.trace("Error saveTables " + e);
		}
	}

	protected void paint(Graphics g)
	{
		MainCanvas canvas = MainCanvas.canvas;
		int rowH = canvas.menuFont.getHeight() + canvas.SPACING;
		int tableH = rowH * TABLE_SIZE + (canvas.sprTable.getHeight() << 1);
		// Centres the table in the height left above the bottom button row.
		int tableY = (Defines.HEIGHT - canvas.imgButton.getHeight() - canvas.SPACING - tableH) >> 1;
		canvas.paintBck(g);
		canvas.paintTable(tableY, tableH, g);

		// Stops at the first empty name, as addScore keeps filled places together from the top.
		for(int i = 0; i < TABLE_SIZE && names[activeTable][i] != null; i++)
		{
			int y = tableY + canvas.sprTable.getHeight() + i * rowH;
			String score = scores[activeTable][i] + "";
			canvas.menuFont.DrawText(g, canvas.SPACING * 2, y, (i + 1) + ". " + names[activeTable][i]);
			// The score is right-aligned, its measured width taken from the right margin.
			canvas.scoreFont.DrawText(g, Defines.WIDTH - canvas.SPACING * 2 - canvas.scoreFont.GetTextWidth(score), y, score);
		}
		canvas.paintLeftButton(canvas.BTN_BACK, g);
	}

	public void back()
	{
		MainCanvas.canvas.modeMainMenu();
		Display.getDisplay(X.singleton).setCurrent(MainCanvas.canvas);
	}

	protected void keyPressed(int keyCode)
	{
		if(keyCode == MainCanvas.iLeftKey)
		{
			back();
		}
	}

	protected void pointerPressed(int x, int y)
	{
		MainCanvas canvas = MainCanvas.canvas;
		// Hit area of the back button in the bottom-left corner.
		if(x < canvas.SPACING + canvas.imgButton.getWidth() && y > Defines.HEIGHT - canvas.SPACING - canvas.imgButton.getHeight())
		{
			back();
		}
	}
}
