/*
 * Plays battles end to end inside the running game. Each test boots MicroEmulator over a fresh
 * home with Game.boot and runs one nested Runnable scenario in the game's class loader. Each
 * scenario starts a new game and alters the hero's fields. It then reaches a battle, either the
 * bandit's through fightTheBandit or a random one in the wilds through FieldTest.roam. From there
 * it drives keys or reaches private methods and fields through Game.call, Game.get and Game.set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Battles, played through the field: the bandit's scripted one and the wilds' random ones. */
public class BattleTest {

	/** Walks to the bandit and talks until his battle opens its menu for the hero. */
	static GameScreen fightTheBandit(GameScreen game) throws Exception {
		// From the village start: eleven cells right, two up, then fire to talk to whoever he now
		// faces.
		Game.walk(3, 11);
		Game.walk(0, 2);
		Game.press(Game.FIRE);
		Game.untilTop(ScrollTextView.class);
		// The second fire closes the speech, which lets the event start the battle.
		Game.press(Game.FIRE);
		Game.until(game, "inBattle", true);
		return game;
	}

	/** Plays the hero's turns with the basic attack until the battle is over. */
	static void attackUntilOver(GameScreen game) throws Exception {
		// The loop gives up after a minute without failing, so the caller's asserts report a
		// battle that never ended.
		long end = System.currentTimeMillis() + 60000;
		while ((Boolean) Game.get(game, "inBattle") && System.currentTimeMillis() < end) {
			Object top = Game.canvas.getCurrent();
			// On the arrow menu, LEFT then FIRE picks the attack entry.
			if (top instanceof ArrowMenu) {
				Game.press(Game.LEFT);
				Game.press(Game.FIRE);
			} else if (top instanceof ItemMenu || top instanceof ScrollTextView || (Boolean) Game.get(game, "selectingTarget")) {
				Game.press(Game.FIRE);
			} else {
				// Not the hero's turn yet, so the enemy is left time to act.
				Game.pause(100);
			}
		}
	}

	@Test
	public void aWonBattleGivesExperienceAndReturnsToTheField() throws Throwable {
		Game.boot(Game.home(), Won.class);
	}

	/**
	 * Scenarios are public static with a no-argument constructor because Game.play loads them by
	 * name and builds them by reflection.
	 */
	public static class Won implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				Actor hero = game.players[0];
				// A raised baseCooldown and baseAttack let the hero win within attackUntilOver's
				// minute.
				hero.baseCooldown = 120;
				hero.baseAttack = 60;
				fightTheBandit(game);
				// the bandit's event marks him fought before the battle starts
				assertEquals(1, FieldTest.flag(game, 13));
				// The bandit exists only once the battle has built its actors, so this waits for
				// id 20 in the registry.
				Game.until(new Game.Check() {
					public boolean holds() {
						return Actor.registry != null && Actor.getById(20) != null;
					}
				});
				assertEquals("山贼", Actor.getById(20).name);
				attackUntilOver(game);
				Game.idle();
				assertFalse((Boolean) Game.get(game, "inBattle"));
				assertEquals(30, hero.exp);
				assertEquals(2, hero.level);
				assertEquals((byte) 2, Game.get(game, "mapId"));
				assertEquals(16, hero.x);
				assertEquals(5, hero.z);
			} catch (Exception e) {
				// run cannot throw checked exceptions, so they are wrapped and rethrown to fail
				// the test.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void aLostBattleEndsOnTheTitleWhenTheOfferIsDeclined() throws Throwable {
		Game.boot(Game.home(), Lost.class);
	}

	public static class Lost implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				// With 1 hp and a baseCooldown of 1, a single blow from the bandit ends the
				// battle.
				game.players[0].hp = 1;
				game.players[0].baseCooldown = 1;
				fightTheBandit(game);
				// the bandit strikes first; the defeat screen types its line, then offers revival
				Game.inside("showDefeatScreen");
				// Fire pages through the typed line until a text box shows right soft key 1, the
				// revival offer.
				while (!(Game.canvas.getCurrent() instanceof ScrollTextView) || ((Widget) Game.canvas.getCurrent()).getSoftKeyRight() != 1) {
					Game.press(Game.FIRE);
				}
				// The right soft key declines the offer, and confirmUntil(null) then closes every
				// popup left.
				Game.press(Game.SOFT_RIGHT);
				Game.confirmUntil(null);
				Game.untilScene(TitleScreen.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void escapingARandomBattleReturnsToTheWilds() throws Throwable {
		Game.boot(Game.home(), Escape.class);
	}

	public static class Escape implements Runnable {
		public void run() {
			try {
				GameScreen game = Game.newGame();
				game.players[0].baseCooldown = 120;
				FieldTest.toTheWilds(game);
				assertTrue(FieldTest.roam(game, 20000));
				Game.untilTop(ArrowMenu.class);
				// savedX is read before the escape so the hero's x after it can be compared with
				// it.
				int x = (Byte) Game.get(game, "savedX");
				// DOWN then FIRE picks the second entry of the arrow menu.
				Game.press(Game.DOWN);
				Game.press(Game.FIRE);
				Game.confirmUntil(null);
				Game.until(game, "inBattle", false);
				Game.idle();
				assertEquals((byte) 1, Game.get(game, "mapId"));
				assertEquals(x, game.players[0].x);
				assertEquals(0, game.players[0].exp);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void hitsDamageByAttackLessDefenseAndMissBelowTheHitChance() throws Throwable {
		Game.boot(Game.home(), Hits.class);
	}

	public static class Hits implements Runnable {
		public void run() {
			try {
				GameScreen game = fightTheBandit(Game.newGame());
				Game.untilTop(ArrowMenu.class);
				Actor hero = game.players[0];
				Actor bandit = Actor.getById(20);
				SkillData attack = SkillData.find((byte) 1);
				// At 1000 hp the bandit survives every hit, so hp lost is the damage dealt.
				bandit.hp = 1000;
				hero.baseCooldown = 120;
				// Damage must fall within 4 of attack plus the skill's cost, less defense; a
				// spread of 20 accepts 16 to 24.
				int spread = hero.getAttack() + attack.cost - bandit.getDefense();
				// Each call is made with the hero set as activeActor.
				Game.set(game, "activeActor", hero);
				Game.call(game, "applySkillHits", bandit, attack);
				assertTrue(1000 - bandit.hp >= spread - 4 && 1000 - bandit.hp <= spread + 4);
				// weakened, the hero hits with half his attack
				hero.specialType = 4;
				bandit.hp = 1000;
				Game.set(game, "activeActor", hero);
				Game.call(game, "applySkillHits", bandit, attack);
				int weak = (hero.getAttack() + attack.cost) / 2 - bandit.getDefense();
				assertTrue(1000 - bandit.hp >= weak - 4 && 1000 - bandit.hp <= weak + 4);
				hero.specialType = 0;
				// a hit chance of nothing always misses
				hero.baseCooldown = (short) -attack.cooldown;
				bandit.hp = 1000;
				Game.set(game, "activeActor", hero);
				Game.call(game, "applySkillHits", bandit, attack);
				assertEquals(1000, bandit.hp);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void levelsStopAtTheCapDropsDoubleWithFlag80AndGaugesMakeUnitsReady() throws Throwable {
		Game.boot(Game.home(), Rules.class);
	}

	public static class Rules implements Runnable {
		public void run() {
			try {
				GameScreen game = fightTheBandit(Game.newGame());
				Game.untilTop(ArrowMenu.class);
				byte[] flags = (byte[]) Game.get(game, "flags");
				// levels stop at 15, or at 30 with flag 77, learning the role's skills on the way
				Actor hero = game.players[0];
				// 30000 exp is far beyond the cap, so one call climbs to it.
				hero.exp = 30000;
				assertTrue((Boolean) Game.call(game, "applyLevelUps", hero, true));
				assertEquals(15, hero.level);
				// false on a second call shows no level is gained once at the cap.
				assertFalse((Boolean) Game.call(game, "applyLevelUps", hero, true));
				assertEquals(3, hero.skills[2]);
				flags[77] = 1;
				Game.call(game, "applyLevelUps", hero, true);
				assertEquals(30, hero.level);
				// a drop of 50% always falls with flag 80, and not always without
				Vector drops = new Vector();
				Game.set(game, "droppedItems", drops);
				int without = 0;
				// Forty tries with a 50% drop; at least one miss is expected without flag 80.
				for (int i = 0; i < 40; i++) {
					drops.removeAllElements();
					drops.addElement(Byte.valueOf((byte) 50));
					if (Game.call(game, "pickRewards") != null) {
						without++;
					}
				}
				assertTrue(without < 40);
				flags[80] = 1;
				for (int i = 0; i < 10; i++) {
					assertTrue(Game.call(game, "pickRewards") != null);
				}
				// Each successful pick adds one of item 50, so the count is the sum of both loops.
				assertEquals(without + 10, game.itemCounts[50]);
				// a unit is ready (state 20) once its action gauge fills by its speed each tick
				Actor bandit = Actor.getById(20);
				bandit.state = 0;
				bandit.actionGauge = 0;
				// specialCharge is private and is cleared through Game.set.
				Game.set(bandit, "specialCharge", (short) 0);
				// ticks is 1000 / cooldown + 1 in whole steps; a cooldown of 100 gives 11, so the
				// bandit stays in state 0 through 11 updates and turns ready on the 12th.
				int ticks = (1000 + bandit.getCooldown()) / bandit.getCooldown();
				for (int i = 0; i < ticks; i++) {
					Actor.updateTimers();
					assertEquals(0, bandit.state);
				}
				Actor.updateTimers();
				assertEquals(20, bandit.state);
				assertEquals(1001, bandit.actionGauge);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
