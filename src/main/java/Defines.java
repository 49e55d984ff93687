/**
 * Both are 0 until set, as static ints start at zero.
 */
public class Defines {

	// screen size, set by MainCanvas.getResolution() and read by all the layout
	public static int WIDTH;
	public static int HEIGHT;
}
