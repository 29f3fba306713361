/*
 * Reads startup values from two bundled resources and offers blocking popup dialogs. The
 * constructor builds an info string from /w.w, falling back to "NOFILE". configure reads a port
 * number from /u.u, starts a helper thread and waits until that thread stores a non-negative
 * state. The popup helpers show a ScrollTextView, feed it keys every 20 ms and restore the canvas
 * once a confirm or cancel key arrives.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StartupConfig {

	private String gameId;
	private String gameInfo;
	/**
	 * Negative while configure waits. It is read and written only through the synchronized
	 * accessors, because another thread sets it.
	 */
	private byte state;
	/**
	 * Static, so the last value passed to configure is shared by every instance.
	 */
	static byte mode;
	String port;
	String dictate;
	String valueText;

	public StartupConfig(GameMIDlet midlet) {
		gameId = null;
		gameInfo = null;
		state = -127;
		String info = readGameInfo();
		if (info != null) {
			gameInfo = info;
		} else {
			gameId = "NOFILE";
			gameInfo = "NOFILE";
		}
	}

	private String readGameInfo() {
		String info = null;
		InputStream in = getClass().getResourceAsStream("/w.w");
		DataInputStream stream = new DataInputStream(in);
		// When the resource is missing, in is null, the wrapper is never read and null is
		// returned.
		if (in != null) {
			try {
				gameId = String.valueOf(stream.readInt());
				int wId = stream.readInt();
				int ps = stream.readInt();
				// Three big-endian ints form a string such as G5W2PS7 for the values 5, 2 and 7.
				// Any read failure leaves info null, and the constructor then substitutes NOFILE.
				info = new StringBuffer("G").append(gameId).append("W").append(wId).append("PS").append(ps)
						.toString();
				return info;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return info;
	}

	public final byte configure(byte valueCode, byte modeValue) {
		// Defaults that apply when /u.u is absent or unreadable; only port is overwritten from the
		// file.
		port = "100000000";
		dictate = "J 236";
		valueText = String.valueOf(valueCode);
		mode = modeValue;
		state = -127;
		InputStream in = getClass().getResourceAsStream("/u.u");
		DataInputStream stream = new DataInputStream(in);
		if (in != null) {
			try {
				port = String.valueOf(stream.readInt());
				System.out.println(new StringBuffer("strDictate==").append(dictate).toString());
				System.out.println(new StringBuffer("strPort==").append(port).toString());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		StateSetterThread setter = new StateSetterThread(this);
		setter.start();
		// Sleeps in 20 ms steps until the helper thread stores a non-negative state.
		// StateSetterThread stores 0, so the method returns 0.
		while (getState() < 0) {
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getState();
	}

	/**
	 * Synchronized so that the polling loop sees the value written by the other thread.
	 */
	private synchronized byte getState() {
		return state;
	}

	synchronized final void setState(byte newState) {
		state = newState;
	}

	static String getGameInfo(StartupConfig config) {
		return config.gameInfo;
	}

	public StartupConfig() {
	}

	public static boolean showPopup(String text, int rows, byte okButton, byte cancelButton, byte textAlign,
			GameCanvas gameCanvas, boolean repaintBackgrounds) {
		ScrollTextView scrollTextView = new ScrollTextView(gameCanvas);
		scrollTextView.layoutText(text, rows);
		// Keeps the view's x position and centres it vertically, using the height that layoutText
		// chose.
		scrollTextView.setPosition(scrollTextView.getX(), (GameCanvas.getScreenHeight() - scrollTextView.getHeight())
				>> 1);
		scrollTextView.setSoftKeys(okButton, cancelButton);
		gameCanvas.setScreen(scrollTextView);

		int key;
		// Keys 32 and 16 confirm and return true, and key 64 cancels and returns false. Because 16
		// ends the loop here, it never reaches onKey as a scroll-down key.
		while ((key = gameCanvas.pollKey()) != 32 && key != 16) {
			if (key == 64) {
				gameCanvas.restore();
				return false;
			}
			scrollTextView.onKey(key);
			gameCanvas.repaint();
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gameCanvas.restore();
		return true;
	}

	public static boolean showPopupAt(String text, int rows, byte okButton, byte cancelButton, byte textAlign,
			GameCanvas gameCanvas, boolean repaintBackgrounds, int width, int height) {
		ScrollTextView scrollTextView = new ScrollTextView(gameCanvas, width, height);
		scrollTextView.layoutText(text, rows);
		// Centres the given width horizontally and the laid-out height vertically.
		scrollTextView.setPosition((GameCanvas.getScreenWidth() - width) >> 1,
				(GameCanvas.getScreenHeight() - scrollTextView.getHeight()) >> 1);
		scrollTextView.setSoftKeys(okButton, cancelButton);
		gameCanvas.setScreen(scrollTextView);
		if (repaintBackgrounds) {
			// Replays the canvas's last key to the new screen once.
			gameCanvas.getScreen().onKey(gameCanvas.getLastKey());
		}

		while (true) {
			int key = gameCanvas.pollKey();
			// A button passed as -1 disables its keys, which then fall through to the view's
			// onKey.
			if (okButton != -1 && (key == 32 || key == 16)) {
				gameCanvas.restore();
				return true;
			}
			if (cancelButton != -1 && key == 64) {
				gameCanvas.restore();
				return false;
			}
			scrollTextView.onKey(key);
			gameCanvas.repaint();
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
