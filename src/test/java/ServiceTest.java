/*
 * Tests the service menus opened by the right soft key, and the MIDlet's pause and resume.
 * offered() waits for an ItemMenu on top and prints its itemValues, so each assertion compares the
 * exact codes on offer and their order. Purchases go through a ScrollTextView prompt where the
 * right soft key declines and the left accepts. Pausing is checked on the music player's state and
 * on whether keys still move the hero.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** The value-added service menus, and pausing and resuming the game. */
public class ServiceTest {

	/** The action codes of the menu on top. */
	static String offered() throws Exception {
		// Waiting first keeps it from reading the values of a layer still opening.
		Game.untilTop(ItemMenu.class);
		return Arrays.toString((byte[]) Game.get(Game.canvas.getCurrent(), "itemValues"));
	}

	@Test
	public void doubleExperienceGoesThroughItsPromptAndRaisesTheTier() throws Throwable {
		Game.boot(Game.home(), DoubleExperience.class);
	}

	public static class DoubleExperience implements Runnable {
		public void run() {
			try {
				Game.newGame();
				Game.press(Game.SOFT_RIGHT);
				assertEquals("[36, 37, 38, 39, 45, 40, 41]", offered());
				// declined, the offer goes back to the menu
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.press(Game.SOFT_RIGHT);
				assertEquals("[36, 37, 38, 39, 45, 40, 41]", offered());
				Game.press(Game.FIRE);
				Game.untilTop(ScrollTextView.class);
				Game.press(Game.SOFT_LEFT);
				// After accepting, every following message is confirmed until no layer is left,
				// and profile[5] has risen from 0 to 1.
				Game.confirmUntil(null);
				assertEquals(1, GameScreen.profile[5]);
				assertEquals(1, Counter.take(18, 1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void theMenusOfferOnlyWhatIsNotYetBought() throws Throwable {
		Game.boot(Game.home(), Offers.class);
	}

	public static class Offers implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// The screen's own flags array, so writes to it change what the menus offer.
				byte[] flags = (byte[]) Game.get(game, "flags");
				GameScreen.profile[5] = 1;
				flags[60] = 1;
				Game.press(Game.SOFT_RIGHT);
				// With profile[5] at 1 and flag 60 set, codes 36 and 45 drop out.
				assertEquals("[37, 38, 39, 40, 41]", offered());
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(null);
				GameScreen.profile[5] = 2;
				flags[77] = 1;
				flags[80] = 1;
				Game.press(Game.SOFT_RIGHT);
				// Raising profile[5] to 2 and setting flags 77 and 80 takes out codes 37, 40 and
				// 41 as well.
				assertEquals("[38, 39]", offered());
				Game.press(Game.SOFT_RIGHT);
				Game.untilTop(null);
				// in battle the right soft key offers victory, a level and the ring first
				flags[60] = 0;
				BattleTest.fightTheBandit(game);
				Game.untilTop(ArrowMenu.class);
				Game.press(Game.SOFT_RIGHT);
				assertEquals("[44, 43, 39, 45]", offered());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void pausingStopsTheGameAndItsMusicAndResumingGoesOn() throws Throwable {
		Game.boot(Game.home(), PauseResume.class);
	}

	public static class PauseResume implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// player is a static field, so Game.get is given the class.
				Player music = (Player) Game.get(SoundPlayer.class, "player");
				assertEquals(Player.STARTED, music.getState());
				GameMIDlet midlet = (GameMIDlet) Game.midlet;
				midlet.pauseApp();
				// pauseApp moves the music from STARTED to PREFETCHED, the state of a stopped
				// player.
				assertEquals(Player.PREFETCHED, music.getState());
				// paused, the game takes no keys
				Game.push(Game.UP);
				assertEquals(7, game.players[0].z);
				midlet.startApp();
				assertEquals(Player.STARTED, music.getState());
				Game.walk(0, 1);
				// After startApp the same walk works again, taking z from 7 to 6.
				assertEquals(6, game.players[0].z);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
