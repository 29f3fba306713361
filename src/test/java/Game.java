import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as its start command does: MicroEmulator starts GameMIDlet, headless, and a
 * scenario presses keys into its canvas. Each boot loads the emulator and the game anew, so every
 * boot starts from fresh statics; the record stores are files under the boot's home folder, so a
 * second boot over the same home is a restart of the game.
 */
public class Game {
	/** Raw key codes of MicroEmulator's default device. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The running game, as seen from a scenario. */
	static MIDlet midlet;
	static GameCanvas canvas;
	/** The canvas's game thread. */
	static Thread ticker;

	/**
	 * Called on the MIDlet loader's copy of Game, whose statics the scenario reads.
	 */
	public static void attach(MIDlet game, Object gameCanvas, Thread thread) {
		midlet = game;
		canvas = (GameCanvas) gameCanvas;
		ticker = thread;
	}

	/** Whether thread is running GameCanvas.run and is waiting for the next tick there. */
	static boolean ticking(Thread thread) {
		StackTraceElement[] stack = thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			// Only a sleep straight above GameCanvas.run means between ticks; anything deeper is a
			// flow run from the loop.
			if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
				return i > 0 && stack[i - 1].getMethodName().equals("sleep");
			}
		}
		return false;
	}

	/** Waits until the game thread is inside the named method. */
	static void inside(final String method) throws Exception {
		until(new Check() {
			public boolean holds() {
				for (StackTraceElement frame : ticker.getStackTrace()) {
					if (frame.getMethodName().equals(method)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Waits until the game is back in its main loop, with no flow of its own running. */
	static void idle() throws Exception {
		until(new Check() {
			public boolean holds() {
				return ticking(ticker);
			}
		});
	}

	/** A new, empty home folder. */
	static File home() throws Exception {
		return Files.createTempDirectory("game").toFile();
	}

	/**
	 * Boots the game over home in a class loader of its own and runs the scenario in it; the
	 * scenario is loaded by the emulator's MIDlet class loader, beside the game's classes.
	 */
	static void boot(File home, Class<? extends Runnable> scenario) throws Throwable {
		List<URL> urls = new ArrayList<>();
		StringBuilder appPath = new StringBuilder();
		// Surefire's test class path when it is set, else the JVM's own.
		String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : path.split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
			// Only folders, the compiled game and its resources, go on the emulator's app path;
			// every entry goes in the boot's loader.
			if (new File(entry).isDirectory()) {
				appPath.append(appPath.length() > 0 ? File.pathSeparator : "").append(entry);
			}
		}
		// files a test writes under home/res are the game's resources too
		appPath.append(File.pathSeparator).append(new File(home, "res"));
		// The file record store writes under user.home, so each boot's records go to its own home.
		System.setProperty("user.home", home.getPath());
		// Under the platform loader nothing from the test's own loader is shared, so every boot
		// gets fresh statics.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		try {
			loader.loadClass(Game.class.getName()).getMethod("play", String.class, String.class).invoke(null,
					appPath.toString(), scenario.getName());
		} catch (InvocationTargetException e) {
			// Unwrapped so the scenario's own assertion reaches JUnit.
			throw e.getCause();
		}
	}

	/** Starts GameMIDlet in MicroEmulator and runs the scenario; runs in the boot's class loader. */
	public static void play(String appPath, String scenario) throws Throwable {
		// Threads already running are left out when the game thread is sought.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Headless.main(new String[] { "--appclasspath", appPath, "--rms", "file", "GameMIDlet" });
		long end = System.currentTimeMillis() + 10000;
		MIDlet game;
		// Up to ten seconds for the MIDlet to show a Canvas.
		while ((game = MIDletBridge.getCurrentMIDlet()) == null || !(Display.getDisplay(game).getCurrent() instanceof Canvas)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not start");
			}
			Thread.sleep(20);
		}
		Object canvas = Display.getDisplay(game).getCurrent();
		Thread thread = null;
		// No time limit here; loops until a new thread sleeps in GameCanvas.run.
		while (thread == null) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && ticking(t)) {
					thread = t;
				}
			}
			Thread.sleep(5);
		}
		ClassLoader midletLoader = game.getClass().getClassLoader();
		midletLoader.loadClass(Game.class.getName()).getMethod("attach", MIDlet.class, Object.class, Thread.class)
				.invoke(null, game, canvas, thread);
		Runnable run = (Runnable) midletLoader.loadClass(scenario).getDeclaredConstructor().newInstance();
		try {
			run.run();
		} finally {
			// ends the game, whatever flow it was in, and its music
			canvas.getClass().getMethod("hideNotify").invoke(canvas);
			thread.stop();
			midletLoader.loadClass("SoundPlayer").getMethod("stop").invoke(null);
		}
	}

	/**
	 * Starts a new game from the title, answers the opening's line of speech on map 100 and waits
	 * for the hero to stand in the village, map 2.
	 */
	static GameScreen newGame() throws Exception {
		untilScene(TitleScreen.class);
		until(scene(), "state", (byte) 2);
		press(FIRE);
		GameScreen game = field();
		untilTop(ScrollTextView.class);
		press(FIRE);
		until(game, "mapId", (byte) 2);
		idle();
		return game;
	}

	/** Presses fire on popups until the top layer is of type, or gone when type is null. */
	static void confirmUntil(final Class<?> type) throws Exception {
		until(new Check() {
			public boolean holds() {
				Object top = canvas.getCurrent();
				if (type == null ? top == null : type.isInstance(top)) {
					return true;
				}
				// Only text boxes are confirmed; any other layer is waited out.
				if (top instanceof ScrollTextView) {
					// Presses inside the check, so each poll that sees a text box presses FIRE
					// once more.
					press(FIRE);
				}
				return false;
			}
		});
	}

	/** Opens the main menu and picks its entry at index. */
	static void mainMenu(int index) throws Exception {
		idle();
		press(SOFT_LEFT);
		untilTop(ItemMenu.class);
		// DOWN index times from the first entry.
		press(DOWN, index);
		press(FIRE);
	}

	/** The current scene, once there is one. */
	static Screen scene() throws Exception {
		untilScene(Screen.class);
		return canvas.getScene();
	}

	static GameScreen field() throws Exception {
		untilScene(GameScreen.class);
		return (GameScreen) scene();
	}

	static void untilScene(final Class<?> type) throws Exception {
		until(new Check() {
			public boolean holds() {
				return type.isInstance(canvas.getScene());
			}
		});
	}

	/** Waits for the top layer to be of type, or for no layer when type is null. */
	static void untilTop(final Class<?> type) throws Exception {
		until(new Check() {
			public boolean holds() {
				return type == null ? canvas.getCurrent() == null : type.isInstance(canvas.getCurrent());
			}
		});
	}

	/** Waits for a field, private or not, to equal value. */
	static void until(final Object owner, final String field, final Object value) throws Exception {
		until(new Check() {
			public boolean holds() throws Exception {
				return value.equals(get(owner, field));
			}
		});
	}

	/**
	 * Presses a key until the game takes it, or for about two ticks where it only reads it, then
	 * gives the game time to act on it.
	 */
	static void press(int raw) {
		canvas.keyPressed(raw);
		long end = System.currentTimeMillis() + 80;
		// pollKey stays nonzero until the game takes the key; give up after 80 ms.
		while (canvas.pollKey() != 0 && System.currentTimeMillis() < end) {
			pause(2);
		}
		canvas.keyReleased(raw);
		pause(250);
	}

	static void press(int raw, int times) {
		for (int i = 0; i < times; i++) {
			press(raw);
		}
	}

	/** Holds a key down for a good while, as a player pushing against something. */
	static void push(int raw) {
		canvas.keyPressed(raw);
		pause(300);
		canvas.keyReleased(raw);
		pause(200);
	}

	/** Holds a key down until the check holds, then lets it go. */
	static void hold(int raw, Check done) throws Exception {
		canvas.keyPressed(raw);
		try {
			long end = System.currentTimeMillis() + 10000;
			while (!done.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the key did nothing");
				}
				Thread.sleep(2);
			}
		} finally {
			canvas.keyReleased(raw);
		}
	}

	/** Walks the hero steps cells in a direction (0 up, 1 down, 2 left, 3 right), turning first. */
	static void walk(final int dir, int steps) throws Exception {
		final Actor hero = field().players[0];
		final int raw = new int[] { UP, DOWN, LEFT, RIGHT }[dir];
		// Turning is its own hold, ended by the direction change, so the first step is not used up
		// by the turn.
		if (hero.currentDir != dir) {
			hold(raw, new Check() {
				public boolean holds() {
					return hero.currentDir == dir;
				}
			});
			pause(100);
		}
		for (int i = 0; i < steps; i++) {
			final int x = hero.x, z = hero.z;
			hold(raw, new Check() {
				public boolean holds() {
					// State 10 or a new cell means the step began; state 0 below means it ended.
					return hero.state == 10 || hero.x != x || hero.z != z;
				}
			});
			until(new Check() {
				public boolean holds() {
					return hero.state == 0;
				}
			});
			pause(50);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the condition. */
	static void until(Check condition) throws Exception {
		until(condition, 10000);
	}

	static void until(Check condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// An already true condition returns at once, without a pause.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			pause(20);
		}
	}

	/** Calls a method the game keeps private. */
	static Object call(Object owner, String name, Object... args) throws Exception {
		for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
			// Matched by name and argument count alone; the first such method wins, and only the
			// class's own are searched.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Sets a field the game keeps private. */
	static void set(Object owner, String name, Object value) throws Exception {
		field(owner.getClass(), name).set(owner, value);
	}

	/** The field of that name in type or the nearest class above it. */
	static Field field(Class<?> type, String name) throws Exception {
		// Searches superclasses too, so a private field declared in a parent is found.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Reads a field the game keeps private. */
	static Object get(Object owner, String name) throws Exception {
		// A Class as owner reads a static field.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		return field(type, name).get(owner instanceof Class ? null : owner);
	}
}
