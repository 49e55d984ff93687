import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CFont {

	public Font font;
	public boolean bCentering;
	public int iLineSpacing;

	public void reset()
	{
		font = Font.getDefaultFont();
		bCentering = false;
		iLineSpacing = 0;
	}

	public void setFont(Font f)
	{
		font = f;
	}

	// breaks text at spaces into lines no wider than width; a "\n" word ends a line
	public Vector preprocessText(String text, int width)
	{
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while(start < text.length())
		{
			// Words are split at single spaces only, so a "\n" counts only when it stands between
			// spaces.
			int end = text.indexOf(' ', start);
			if(end < 0)
			{
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;

			if(word.equals("\n"))
			{
				// A "\n" at the start or right after another adds an empty line.
				lines.addElement(line);
				line = "";
			}
			else if(line.length() == 0)
			{
				// A word wider than width still gets a line of its own and is never split.
				line = word;
			}
			else if(font.stringWidth(line + " " + word) <= width)
			{
				line = line + " " + word;
			}
			else
			{
				lines.addElement(line);
				line = word;
			}
		}
		// An empty last line is dropped.
		if(line.length() > 0)
		{
			lines.addElement(line);
		}
		return lines;
	}

	// draws lines from firstLine on, one under another from y, as many as fit in height
	public void drawLineSeparatedText(Vector lines, int firstLine, int x, int y, int width, int height, Graphics g)
	{
		int lineH = font.getHeight() + iLineSpacing;
		g.setFont(font);
		// A line is drawn only if it fits whole. With lineH 15 and height 50, three lines are
		// drawn.
		for(int i = firstLine; i < lines.size() && (i - firstLine + 1) * lineH <= height; i++)
		{
			String line = (String)lines.elementAt(i);
			int lineX = x;
			if(bCentering)
			{
				// A line wider than width gets a negative offset and starts left of x.
				lineX = x + ((width - font.stringWidth(line))>>1);
			}
			g.drawString(line, lineX, y + (i - firstLine) * lineH, Graphics.TOP | Graphics.LEFT);
		}
	}
}
