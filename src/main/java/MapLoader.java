import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Runs a map's script, /map/s<id>.dat: u2 event count, then per event a u1 trigger (0 map built,
 * 1 action key, 2 field tick), a u2 length and that many bytes: u1 condition count, conditions,
 * u1 action count, actions. Each op is a u1 code and the arguments of the GameScreen method it
 * calls, in order (byte, short, int, long, boolean, UTF as DataInputStream reads them). An event
 * runs its actions when all its conditions hold; a map change ends the pass.
 */
public final class MapLoader {
	private static GameScreen game;
	private static byte[][] events;
	/** Counts loads and releases, so a pass sees that its map was left. */
	private static int generation;

	/** Reads the script of a map; nothing runs until setMode. */
	public static void load(String path, GameScreen gs) {
		game = gs;
		events = null;
		generation++;
		// Monster zones are cleared even when the script cannot be read.
		for (int i = 0; i < gs.monsterZones.length; i++) {
			gs.monsterZones[i] = 0;
		}
		try {
			DataInputStream in = new DataInputStream(gs.getClass().getResourceAsStream(path));
			// events stays null until the whole file is read, so a missing or short file leaves
			// the map with no script.
			byte[][] read = new byte[in.readUnsignedShort()][];
			for (int i = 0; i < read.length; i++) {
				byte trigger = in.readByte();
				// Each event is stored as its trigger followed by its body, so the body starts at
				// index 1.
				read[i] = new byte[1 + in.readUnsignedShort()];
				read[i][0] = trigger;
				in.readFully(read[i], 1, read[i].length - 1);
			}
			in.close();
			events = read;
		} catch (Exception e) {
			System.out.println("no script: " + path);
		}
	}

	public static void release() {
		events = null;
		generation++;
	}

	/** Runs the events of this trigger; an action key runs at most one event. */
	public static void setMode(byte mode) {
		if (events == null) {
			return;
		}
		// An action that loads or releases a map bumps generation. The pass checks it after each
		// event and stops.
		int gen = generation;
		byte[][] list = events;
		for (int i = 0; i < list.length; i++) {
			// Events of this trigger run in file order.
			if (list[i][0] != mode) {
				continue;
			}
			boolean ran = false;
			try {
				ran = run(new DataInputStream(new ByteArrayInputStream(list[i], 1, list[i].length - 1)), gen);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The pass also stops after the first action-key event whose conditions held.
			if (gen != generation || ran && mode == 1) {
				return;
			}
		}
	}

	private static boolean run(DataInputStream in, int gen) throws IOException {
		// Conditions are checked in order, and the first false one ends the event. Its unread
		// bytes do not matter, since each event has its own stream.
		for (int n = in.readUnsignedByte(); n > 0; n--) {
			if (!call(in.readUnsignedByte(), in)) {
				return false;
			}
		}
		// Actions stop as soon as one of them leaves the map.
		for (int n = in.readUnsignedByte(); n > 0 && gen == generation; n--) {
			call(in.readUnsignedByte(), in);
		}
		return true;
	}

	private static String text(DataInputStream in) throws IOException {
		// Interned, so equal texts from the script are the same String object.
		return in.readUTF().intern();
	}

	/** Calls the method of one op with its arguments; actions give true. */
	private static boolean call(int op, DataInputStream in) throws IOException {
		GameScreen g = game;
		switch (op) {
		case 0x01: return g.isHeroAt(in.readByte(), in.readByte());
		case 0x02: return g.heroIsTarget(in.readByte());
		case 0x03: return g.confirmPrompt(text(in));
		case 0x04: return g.flagEquals(in.readByte(), in.readByte());
		case 0x05: return g.memberIn(in.readByte());
		case 0x06: return GameScreen.hpAtMost(in.readByte(), in.readByte());
		case 0x07: return GameScreen.levelEquals(in.readByte(), in.readByte());
		case 0x08: return g.flagBelow(in.readByte(), in.readByte());
		case 0x09: return g.flagAbove(in.readByte(), in.readByte());
		case 0x0A: return g.giveReward(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readShort());
		case 0x0B: return g.checkNear(in.readByte(), in.readByte());
		case 0x0C: return g.hasItemCount(in.readByte(), in.readByte());
		case 0x0D: return g.isTargeting(in.readByte());
		case 0x0E: return g.spendItem(in.readByte(), in.readByte());
		case 0x0F: return g.hasEquipped(in.readByte(), in.readByte());
		case 0x10: return g.memberCountAtLeast(in.readByte());
		case 0x11: return g.confirmSms(text(in), in.readByte());
		case 0x12: return GameScreen.hasSkill(in.readByte(), in.readByte());
		case 0x13: return g.setFlag(in.readByte(), in.readByte());
		case 0x20: g.showMessageNow(text(in)); break;
		case 0x21: g.restoreScene(in.readByte(), in.readInt(), in.readInt(), in.readByte()); break;
		case 0x22: GameScreen.addNpc(text(in), in.readInt(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readBoolean(), in.readByte()); break;
		case 0x23: g.spawnNpc(text(in), in.readInt(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readBoolean(), in.readByte()); break;
		case 0x24: g.addMonsterZone(in.readByte(), in.readByte()); break;
		case 0x25: g.showSpeech(in.readInt(), text(in), in.readByte()); break;
		case 0x26: g.clearSelection(); break;
		case 0x27: g.queueShopItem(in.readByte()); break;
		case 0x28: g.openShop(); break;
		case 0x29: g.setFlagValue(in.readByte(), in.readByte()); break;
		case 0x2A: g.loadRole(text(in), in.readByte()); break;
		case 0x2B: g.addStat(in.readByte(), in.readShort()); break;
		case 0x2C: g.setStat(in.readByte(), in.readShort()); break;
		case 0x2D: g.showDefeatScreen(); break;
		case 0x2E: g.setPauseState(in.readBoolean()); break;
		case 0x2F: g.waitFrame(in.readLong()); break;
		case 0x30: GameScreen.setFace(in.readByte(), in.readByte()); break;
		case 0x31: GameScreen.setFaceLevel(in.readByte(), in.readByte()); break;
		case 0x32: g.walkTo(in.readByte(), in.readBoolean(), in.readByte(), in.readByte(), in.readByte()); break;
		case 0x33: g.teleportTo(in.readByte(), in.readBoolean(), in.readByte(), in.readByte(), in.readByte()); break;
		case 0x34: GameScreen.removeActor(in.readByte()); break;
		case 0x35: g.startWar(in.readShort()); break;
		case 0x36: g.adjustGold(in.readByte(), in.readByte()); break;
		case 0x37: g.addGold(in.readInt()); break;
		case 0x38: g.setStageName(text(in)); break;
		case 0x39: GameScreen.setRoleName(in.readByte(), text(in)); break;
		case 0x3A: g.removeRole(in.readByte()); break;
		case 0x3B: g.openChoice(in.readByte(), in.readByte(), text(in), text(in)); break;
		case 0x3C: g.setRank(in.readShort(), in.readByte(), in.readByte()); break;
		case 0x3D: g.endWar(); break;
		case 0x3E: g.setActorMode(in.readByte(), in.readByte(), in.readByte()); break;
		case 0x3F: g.randomFlag(in.readByte(), in.readByte()); break;
		case 0x40: g.onResume(); break;
		case 0x41: g.showSlowText(text(in)); break;
		case 0x42: g.exitToTitle(); break;
		case 0x43: g.loadEvents(in.readByte(), in.readByte()); break;
		case 0x44: g.startRoute(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte()); break;
		case 0x45: g.flushActors(); break;
		case 0x46: GameScreen.setActorPos(in.readByte(), in.readByte(), in.readByte()); break;
		case 0x47: GameScreen.setMusic(in.readByte(), in.readByte()); break;
		case 0x48: GameScreen.stopMusic(in.readByte()); break;
		// setMode catches this, prints it and goes on with the next event. The rest of this event
		// is skipped.
		default: throw new IOException("op " + op);
		}
		return true;
	}
}
