/*
 * Tests that write a small event script for map 250, boot the game with it, and drive MapLoader by
 * hand through setMode to see which events fire and what they change: flags, the current map, the
 * hero's place and the screen's own fields. Each test passes Game.boot the home holding the script
 * and a Runnable class, whose run() calls quiet() first so that no tick fires a trigger before the
 * test does. The last test leaves scripts aside and checks GameMap.findPath on the staged village
 * map. Checked exceptions are wrapped in RuntimeException because run() cannot throw them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** The rules MapLoader runs a map's script by, and the paths GameMap.findPath finds. */
public class MapLoaderTest {

	/** Writes the script of map 250 under the boot's resources. */
	static File script(byte[]... events) throws Exception {
		// DataGen.script writes wherever DataGen.out points, so the output directory must be set
		// before it runs; each test overwrites the same map 250.
		File home = Game.home();
		DataGen.out = new File(home, "res");
		DataGen.script(250, events);
		return home;
	}

	/**
	 * In these scripts op 0x29 with bytes f and 1 sets flag f to 1, as the assertions show, so a 1
	 * read here means the event reached its last op.
	 */
	static byte flag(int f) throws Exception {
		return FieldTest.flag(Game.field(), f);
	}

	/** Starts a new game, then stops its ticks so that only the test runs the script. */
	static GameScreen quiet() throws Exception {
		GameScreen game = Game.newGame();
		Game.canvas.hideNotify();
		// Loading only after the ticks are stopped means no trigger runs until a test calls
		// setMode.
		Game.pause(100);
		MapLoader.load("/map/s250.dat", game);
		return game;
	}

	@Test
	public void aFalseConditionStopsItsEventAndTheConditionsAfterIt() throws Throwable {
		// Both events are under trigger 2: the first needs flag 20 to be 1, which a new game
		// leaves at 0, so neither its second condition (flag 21) nor its op (flag 22) runs; the
		// second needs flag 20 to be 0 and sets flag 23.
		Game.boot(script(
				DataGen.event(2, DataGen.when(DataGen.flagIs(20, 1), DataGen.setFlag(21, 1)), DataGen.op(0x29, DataGen.B(22), DataGen.B(1))),
				DataGen.event(2, DataGen.when(DataGen.flagIs(20, 0)), DataGen.op(0x29, DataGen.B(23), DataGen.B(1)))), FalseCondition.class);
	}

	public static class FalseCondition implements Runnable {
		public void run() {
			try {
				quiet();
				MapLoader.setMode((byte) 2);
				assertEquals(0, flag(21));
				assertEquals(0, flag(22));
				assertEquals(1, flag(23));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void eachTriggerRunsItsOwnEventsAndTheActionKeyOnlyOne() throws Throwable {
		// Five events, one per flag from 30 to 34, under triggers 0, 1, 1, 2 and 2.
		Game.boot(script(
				DataGen.event(0, DataGen.when(), DataGen.op(0x29, DataGen.B(30), DataGen.B(1))),
				DataGen.event(1, DataGen.when(), DataGen.op(0x29, DataGen.B(31), DataGen.B(1))),
				DataGen.event(1, DataGen.when(), DataGen.op(0x29, DataGen.B(32), DataGen.B(1))),
				DataGen.event(2, DataGen.when(), DataGen.op(0x29, DataGen.B(33), DataGen.B(1))),
				DataGen.event(2, DataGen.when(), DataGen.op(0x29, DataGen.B(34), DataGen.B(1)))), Triggers.class);
	}

	public static class Triggers implements Runnable {
		public void run() {
			try {
				quiet();
				MapLoader.setMode((byte) 2);
				// Mode 2 runs both trigger-2 events and nothing of triggers 0 or 1.
				assertEquals("0 0 0 1 1", flag(30) + " " + flag(31) + " " + flag(32) + " " + flag(33) + " " + flag(34));
				MapLoader.setMode((byte) 1);
				// Mode 1 stops after its first event: flag 31 becomes 1 while flag 32 stays 0.
				assertEquals("0 1 0", flag(30) + " " + flag(31) + " " + flag(32));
				MapLoader.setMode((byte) 0);
				assertEquals(1, flag(30));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void anEventThatChangesMapEndsThePass() throws Throwable {
		// The map change comes before the flag op, so neither the rest of that event (flag 40) nor
		// the next event (flag 41) runs.
		Game.boot(script(
				DataGen.event(2, DataGen.when(), DataGen.goMap(1, 3, 5, 1), DataGen.op(0x29, DataGen.B(40), DataGen.B(1))),
				DataGen.event(2, DataGen.when(), DataGen.op(0x29, DataGen.B(41), DataGen.B(1)))), MapChange.class);
	}

	public static class MapChange implements Runnable {
		public void run() {
			try {
				GameScreen game = quiet();
				MapLoader.setMode((byte) 2);
				assertEquals((byte) 1, Game.get(game, "mapId"));
				// The hero's x is 3, the second number given to goMap.
				assertEquals(3, game.players[0].x);
				assertEquals(0, flag(40));
				assertEquals(0, flag(41));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void actorsWithoutArtMeetingsPastTenEmptyFlushesAndAWandererInTheCornerKeepTheGameRunning() throws Throwable {
		// The trigger-0 event places actor 60 with graphic -2 and actor 61; the trigger-2 event
		// has a condition naming actor 60 and ends by setting flag 50.
		Game.boot(script(
				DataGen.event(0, DataGen.when(), DataGen.spawn("影", 60, -2, 6, 7, 1, false, -1),
						DataGen.spawn("童", 61, 10, 0, 0, 1, true, -1)),
				DataGen.event(2, DataGen.when(DataGen.op(0x0B, DataGen.B(60), DataGen.B(0))), DataGen.op(0x45),
						DataGen.op(0x29, DataGen.B(50), DataGen.B(1)))), Actors.class);
	}

	public static class Actors implements Runnable {
		public void run() {
			try {
				GameScreen game = quiet();
				// an actor of graphic -2 has no art, beside the hero
				MapLoader.setMode((byte) 0);
				// The actor's x comes from the fourth spawn argument, 6.
				assertEquals(6, Actor.getById(60).x);
				// it is met eleven times on this map, and each meeting flushes no routes
				for (int i = 0; i < 11; i++) {
					// Eleven passes, one past ten; recentCount reaching 11, flag 50 at 1 and busy
					// at false show that each pass ran the event to its end and left nothing
					// waiting.
					MapLoader.setMode((byte) 2);
				}
				assertEquals(11, Game.get(game, "recentCount"));
				assertEquals(1, flag(50));
				assertEquals(false, Game.get(game, "busy"));
				// the field paints both, and the wanderer in the corner finds no cell to walk to
				MapLoader.release();
				Game.canvas.showNotify();
				Game.pause(4000);
				Game.idle();
				// After release and showNotify the ticks run again for the pause; actor 61,
				// spawned at (0, 0), still has x 0, having found no cell to step to.
				assertEquals(0, Actor.getById(61).x);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void findPathGoesAroundWallsAndFindsNothingWhereNoneLeads() throws Throwable {
		Game.boot(Game.home(), Paths.class);
	}

	public static class Paths implements Runnable {
		public void run() {
			try {
				GameMap village = FieldTest.stage(Game.newGame());
				// the chest at (2,2) stands between (1,2) and (3,2)
				Vector path = village.findPath(1, 2, 3, 2);
				// The path holds both ends: around the chest it runs (1,2), (1,1), (2,1), (3,1),
				// (3,2), four steps and five cells.
				assertEquals(5, path.size());
				byte[] last = (byte[]) path.elementAt(0);
				assertEquals(1, last[0]);
				assertEquals(2, last[1]);
				for (int i = 1; i < path.size(); i++) {
					byte[] step = (byte[]) path.elementAt(i);
					// Each step moves exactly one cell across or down, and tiles is indexed
					// [y][x], where a non-negative value is a cell the path may use.
					assertEquals(1, Math.abs(step[0] - last[0]) + Math.abs(step[1] - last[1]));
					assertTrue(village.tiles[step[1]][step[0]] >= 0);
					last = step;
				}
				assertEquals(3, last[0]);
				assertEquals(2, last[1]);
				// the fenced yard has no way in
				assertEquals(0, village.findPath(17, 7, 18, 10).size());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
