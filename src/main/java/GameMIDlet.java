/*
 * Runs the MIDlet lifecycle: the first start sets up the display, reads shared game data, builds
 * the canvas and shows the first scene, and later starts only call the canvas's showNotify. The
 * MIDlet also serves as the canvas's screen factory, turning scene ids into screen objects. It
 * exits by calling destroyApp and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements ScreenFactory {

	private GameCanvas canvas;

	private Display display;

	public GameMIDlet() {
	}

	protected void startApp() {
		try {
			if (canvas == null) {
				display = Display.getDisplay(this);
				DisplayUtil.setDisplay(display);
				// Global game data comes from pack 1 and must be copied by loadGlobal before
				// closeEntry() frees the pack.
				PackManager.openEntry("efgame01", 1 ,null);
				GameScreen.loadGlobal(PackManager.readStream(1));
				PackManager.closeEntry();
				canvas = new GameCanvas(this);
				canvas.setScreenFactory(this);
				showScene((byte) 1);
			} else
				canvas.showNotify();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
		this.canvas.hideNotify();
	}

	protected void destroyApp(boolean uncond) {
	}

	public final Screen createScreen(byte sceneId) {
		Screen scene = null;
		// Scene id 1 gives a title screen and 4 gives a game screen; any other id returns null.
		switch (sceneId) {
		case 1:
			scene = new TitleScreen();
			break;
		case 4:
			scene = new GameScreen();
			break;
		}

		return scene;
	}

	public final void showScene(byte nextScene) {
		this.canvas.setScene((byte) 1);
		if (this.display.getCurrent() != this.canvas)
			this.display.setCurrent(this.canvas);
	}

	public final void exitApp() {
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
