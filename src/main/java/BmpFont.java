/*
 * Draws text from one strip image holding all glyphs side by side, each glyph being the column at
 * xPos of its index in chars, widths wide. DrawText and GetTextWidth skip the same missing
 * characters and advance by the same width plus spacing, so a measured width matches the drawn
 * one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BmpFont {

	public Image image;
	public short[] chars;
	public short[] xPos;
	public byte[] widths;
	public int spacing;

	// the last argument is false at every call and has no behaviour
	public BmpFont(Image image, short[] chars, short[] xPos, byte[] widths, int spacing, boolean flag)
	{
		this.image = image;
		this.chars = chars;
		this.xPos = xPos;
		this.widths = widths;
		this.spacing = spacing;
	}

	// index of c in the glyph table, -1 for a character the font lacks
	public int getCharIndex(char c)
	{
		for(int i = 0; i < chars.length; i++)
		{
			if(chars[i] == c)
			{
				return i;
			}
		}
		return -1;
	}

	public void DrawText(Graphics g, int x, int y, String text)
	{
		for(int i = 0; i < text.length(); i++)
		{
			int id = getCharIndex(text.charAt(i));
			if(id >= 0)
			{
				// Each glyph is drawn as tall as the whole image.
				g.drawRegion(image, xPos[id], 0, widths[id], image.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				x += widths[id] + spacing;
			}
		}
	}

	public int GetTextWidth(String text)
	{
		int width = 0;
		for(int i = 0; i < text.length(); i++)
		{
			int id = getCharIndex(text.charAt(i));
			if(id >= 0)
			{
				// Spacing follows every glyph, the last one included: "ab" with widths 5 and 6 and
				// spacing 1 measures 5+1+6+1 = 13.
				width += widths[id] + spacing;
			}
		}
		return width;
	}

	public int getHeight()
	{
		return image.getHeight();
	}
}
