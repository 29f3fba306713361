/*
 * Each test boots the game on a home directory and plays the title screen with key presses,
 * reading private fields such as cursor, state, blink and the sound player by reflection.
 * titleOpen waits for state 2 so that no key is sent before the title takes input. The sound test
 * boots twice on one home, so the second run can only see the toggle if the first run stored it.
 * The other tests cover cycling the options, starting a new game, the credits text and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Test;

/** The title screen's jobs, each played through GameMIDlet in MicroEmulator. */
public class TitleTest {

	/**
	 * cursor is read from the TitleScreen class rather than from an instance.
	 */
	static int cursor() throws Exception {
		return (Integer) Game.get(TitleScreen.class, "cursor");
	}

	/** Waits until the list bar has opened and the title takes keys. */
	static void titleOpen() throws Exception {
		Game.untilScene(TitleScreen.class);
		Game.until(Game.scene(), "state", (byte) 2);
	}

	@Test
	public void theListOpensAndUpDownCycleTheFiveOptions() throws Throwable {
		Game.boot(Game.home(), CycleOptions.class);
	}

	public static class CycleOptions implements Runnable {
		public void run() {
			try {
				final Screen title = Game.scene();
				// listCenter is non-null only once the list bar starts opening, and a scrollOffset
				// still above 0 shows the check ran during that opening.
				Game.until(new Game.Check() {
					public boolean holds() throws Exception {
						return Game.get(title, "listCenter") != null;
					}
				});
				assertTrue((Integer) Game.get(title, "scrollOffset") > 0);
				titleOpen();
				assertEquals(0, cursor());
				// Up from 0 wraps to 4; three downs then go 0, 1, 2, and three more go 3, 4, 0.
				Game.press(Game.UP);
				assertEquals(4, cursor());
				Game.press(Game.DOWN, 3);
				assertEquals(2, cursor());
				Game.press(Game.DOWN, 3);
				assertEquals(0, cursor());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void startBeginsANewGameOnMap100() throws Throwable {
		Game.boot(Game.home(), StartGame.class);
	}

	public static class StartGame implements Runnable {
		public void run() {
			try {
				titleOpen();
				Game.press(Game.FIRE);
				GameScreen game = Game.field();
				Game.until(game, "mapId", (byte) 100);
				// A new game has no save slot, so currentSlot stays -1, and the party holds one
				// member.
				assertEquals(-1, GameScreen.currentSlot);
				assertEquals(1, game.memberCount);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void theSoundToggleSurvivesARestart() throws Throwable {
		File home = Game.home();
		Game.boot(home, ToggleSound.class);
		Game.boot(home, SoundStaysOff.class);
	}

	public static class ToggleSound implements Runnable {
		public void run() {
			try {
				titleOpen();
				assertTrue(GameScreen.isSoundOn());
				// the title's music plays
				Player music = (Player) Game.get(SoundPlayer.class, "player");
				// STARTED shows the music is actually playing, not just loaded.
				assertEquals(Player.STARTED, music.getState());
				assertEquals((byte) 0, Game.get(GameScreen.class, "currentMusic"));
				// Two downs select option 2; soft-left opens its ItemMenu, and soft-left there
				// turns sound off and leaves the player field null.
				Game.press(Game.DOWN, 2);
				Game.press(Game.SOFT_LEFT);
				Game.untilTop(ItemMenu.class);
				Game.press(Game.SOFT_LEFT);
				Game.untilTop(null);
				assertFalse(GameScreen.isSoundOn());
				assertNull(Game.get(SoundPlayer.class, "player"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class SoundStaysOff implements Runnable {
		public void run() {
			try {
				titleOpen();
				assertFalse(GameScreen.isSoundOn());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void gameInfoTypesTheCreditsAndAKeyReturns() throws Throwable {
		Game.boot(Game.home(), Credits.class);
	}

	public static class Credits implements Runnable {
		public void run() {
			try {
				titleOpen();
				// Two ups from 0 go to 4 and then to 3.
				Game.press(Game.UP, 2);
				assertEquals(3, cursor());
				Game.press(Game.FIRE);
				Game.inside("showText");
				// fire shows all of the text, and fire again closes it
				Game.press(Game.FIRE);
				Game.inside("showText");
				Game.press(Game.FIRE);
				Game.idle();
				// The third fire closes the text and returns to the title.
				assertTrue(Game.scene() instanceof TitleScreen);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void exitAsksThenNoStaysAndYesEndsTheMidlet() throws Throwable {
		Game.boot(Game.home(), Exit.class);
	}

	public static class Exit implements Runnable {
		public void run() {
			try {
				titleOpen();
				// One up from 0 selects option 4; soft-right on the prompt says no, and the MIDlet
				// stays shown on the title.
				Game.press(Game.UP);
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(null);
				assertTrue(Game.canvas.isShown());
				assertTrue(Game.scene() instanceof TitleScreen);
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				// Soft-left on the second prompt says yes.
				Game.press(Game.SOFT_LEFT);
				// the title no longer ticks once the MIDlet has ended
				final Screen title = Game.scene();
				// The check retries until blink holds the same value across 300 ms, which shows
				// the title has stopped updating.
				Game.until(new Game.Check() {
					public boolean holds() throws Exception {
						Object blink = Game.get(title, "blink");
						Game.pause(300);
						return blink.equals(Game.get(title, "blink"));
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
