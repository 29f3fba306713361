import org.junit.Test;

public class ProbeTest {
	@Test
	public void probe() throws Throwable {
		Game.boot(Game.home(), Probe.class);
	}

	public static class Probe implements Runnable {
		void show(GameScreen g, String what) throws Exception {
			Sprite2 h = g.players[0];
			System.err.println("PROBE " + what + " map=" + Game.get(g, "mapId") + " hero=" + h.x + "," + h.z + " dir=" + h.currentDir + " state=" + h.state
					+ " top=" + Game.canvas.getCurrent() + " cam=" + g.offsetX + "," + g.offsetY + " stage=" + ((GameMap) Game.get(g, "stage")).name + " music=" + Game.get(GameScreen.class, "currentMusic"));
		}
		public void run() {
			try {
				TitleTest.titleOpen();
				Game.press(Game.FIRE);
				GameScreen g = Game.field();
				Game.until(g, "mapId", (byte) 100);
				Game.pause(3000);
				show(g, "start");
				Game.walk(3, 11); Game.walk(0, 2); show(g, "bandit");
				Game.press(Game.FIRE); Game.pause(500); show(g, "talk");
				Game.press(Game.FIRE);
				Game.until(g, "inBattle", true);
				for (int i = 0; i < 40 && (Boolean) Game.get(g, "inBattle"); i++) {
					Game.pause(1000);
					Object top = Game.canvas.getCurrent();
					System.err.println("PROBE t=" + i + " top=" + top + " actor=" + Game.get(g, "activeActor") + " hp=" + g.players[0].hp + " sel=" + Game.get(g, "selectingTarget"));
					if (top instanceof ArrowMenu) { Game.press(Game.LEFT); Game.press(Game.FIRE); }
					else if (top instanceof ItemMenu) { Game.press(Game.FIRE); }
					else if ((Boolean) Game.get(g, "selectingTarget")) { Game.press(Game.FIRE); }
					else if (top != null) { Game.press(Game.FIRE); }
				}
				Game.pause(3000);
				show(g, "after");
				System.err.println("PROBE level=" + g.players[0].power + " xp=" + g.players[0].baseResist + " items=" + java.util.Arrays.toString(java.util.Arrays.copyOf(g.itemCounts, 60)));
				byte[] flags = (byte[]) Game.get(g, "flags");
				System.err.println("PROBE flag10=" + flags[10] + " gold=" + g.itemCounts[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
