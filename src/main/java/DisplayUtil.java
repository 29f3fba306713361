import javax.microedition.lcdui.Display;

/**
 * Holds the MIDlet's Display.
 */
public final class DisplayUtil {
	private static Display display;

	/**
	 * Keeps the last Display passed in, and each call replaces it.
	 */
	public static void setDisplay(Display d) {
		display = d;
	}
}
