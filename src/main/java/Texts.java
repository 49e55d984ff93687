/*
 * Maps string keys to the game's English texts, filled once when constructed; getHashedString
 * returns the text for a key, or null for a key not in the table.
 */
import java.util.Hashtable;

public class Texts {

	public Hashtable strings = new Hashtable();

	public Texts()
	{
		strings.put("ENTER_NAME", "Enter your name");
		strings.put("LEVEL", "Level");
		strings.put("COMPLETED", "completed!");
		strings.put("GAME_OVER", "Game over");
		strings.put("ENABLE_SOUNDS", "Enable sounds?");
		strings.put("LOADING", "Loading...");
		// The long texts are single strings joined from literals with one space between sentences,
		// holding no line breaks of their own.
		strings.put("INST_TXT", "Pizza ingredients fly up from the bottom of the screen: slice them before they fall back. "
				+ "Endless game: every piece you slice scores a point, and three or more in one stroke add a combo bonus. "
				+ "Slicing the poison bottle or letting an ingredient fall back costs a life, and the third lost life ends the game. "
				+ "Arcade: each of the 20 levels asks for some ingredients. Slice as many of each as it shows to win the level and open the next one. "
				+ "Slicing an ingredient it does not ask for or the poison, or missing one it asks for, costs a life. "
				+ "The fewer lives you lose, the more stars you win.");
		strings.put("TOUCH_CONTROLS", "Touch controls: drag across the ingredients to slice them. "
				+ "Tap a menu item to choose it, and the buttons in the corners for their actions. "
				+ "The right button pauses the game.");
		strings.put("KEY_CONTROLS", "Key controls: 1, 2 or 3 slice along the upper line, 4, 5 or 6 along the middle line, "
				+ "7, 8 or 9 along the lower line. In the menus choose with 2, 4, 6 and 8 or the arrows and enter with 5 or fire. "
				+ "Scroll this text with up and down. The soft keys do what the buttons in the corners show; "
				+ "the right soft key pauses the game.");
		// GAME_COMPLETED and INST_TXT both state 20 levels, so a change to the number of levels
		// means changing both texts.
		strings.put("GAME_COMPLETED", "Congratulations! You have won all 20 levels and completed the game. "
				+ "Play them again for more stars, or try the endless game for a high score.");
	}

	public String getHashedString(String key)
	{
		return (String)strings.get(key);
	}
}
