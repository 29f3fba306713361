/*
 * Base class for characters that live on a tile map and in battle. Static state ties them
 * together: a registry maps ids to actors, and a grid holds a chain of actors for each cell.
 * initLevel must run before register, moveTo, updateAll or updateTimers, and setGame supplies the
 * GameScreen used for the camera, equipment and encounters. Each tick, updateAll advances every
 * actor through a numeric state machine (idle and wandering, walking, hit, dead and others), and
 * updateTimers fills the battle gauges. draw paints a cell's chain together with popups and
 * effects, and write and read serialize the stats in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {

	/**
	 * Stores the sprite together with its start time; draw paints it above the actor and drops it
	 * once 2000 ms have passed.
	 */
	final void setEffect(Sprite sprite) {
		effect = sprite;
		effectStart = System.currentTimeMillis();
	}

	/**
	 * Keys are Integer ids. Registering a second actor with the same id replaces the map entry,
	 * while both actors stay in the grid. initLevel creates the map and disposeAll sets it to
	 * null.
	 */
	static Hashtable registry;

	private static GameScreen game;
	/**
	 * The map's tile grid, indexed [row][column]; canMoveTo treats any value of 0 or more as
	 * walkable.
	 */
	private static byte[][] passable;
	private static int gridCols;
	private static int gridRows;
	/**
	 * Indexed [z][x]. Each cell holds the head of a chain linked through nextInCell, so several
	 * actors can share one cell.
	 */
	static Actor[][] grid;

	private static GameMap stage;

	/**
	 * Walking sets use slots 0-3 for moving frames and 4-7 for standing frames, one per direction.
	 * loadAnimSet replaces this with 11 battle slots for kind 0, or 3 for other kinds.
	 */
	Sprite[] animations;

	String name;
	int id;
	int currentDir;
	Sprite currentAnim;
	byte graphicId;
	byte portraitId;
	byte state;

	/**
	 * Builds the walking set only when asked to and no animation exists yet. Sheet frames 0-3 go
	 * into slots 4-7 and frames 4-7 into slots 0-3, so setDirection finds the standing pose at
	 * dir+4 and the walking pose at dir. With graphicId -2 all slots stay null. resetState runs in
	 * every case.
	 */
	private void loadAnimations(boolean load) {
		if ((load) && (currentAnim == null)) {
			animations = new Sprite[8];
			if (graphicId != -2) {
				Sprite.loadSprite("r" + graphicId, null, true);
				animations[4] = Sprite.getSprite("r" + graphicId + "_" + 0, true);
				animations[5] = Sprite.getSprite("r" + graphicId + "_" + 1, true);
				animations[6] = Sprite.getSprite("r" + graphicId + "_" + 2, true);
				animations[7] = Sprite.getSprite("r" + graphicId + "_" + 3, true);
				animations[0] = Sprite.getSprite("r" + graphicId + "_" + 4, true);
				animations[1] = Sprite.getSprite("r" + graphicId + "_" + 5, true);
				animations[2] = Sprite.getSprite("r" + graphicId + "_" + 6, true);
				animations[3] = Sprite.getSprite("r" + graphicId + "_" + 7, true);
			}
		}
		System.out.println("curDir: " + currentDir);
		resetState();
	}

	/**
	 * Uses the same slot mapping as loadAnimations, but always discards the old array, even when
	 * an animation is already set.
	 */
	final void reloadAnimations() {
		animations = new Sprite[8];
		if (graphicId != -2) {
			Sprite.loadSprite("r" + graphicId, null, true);
			animations[4] = Sprite.getSprite("r" + graphicId + "_" + 0, true);
			animations[5] = Sprite.getSprite("r" + graphicId + "_" + 1, true);
			animations[6] = Sprite.getSprite("r" + graphicId + "_" + 2, true);
			animations[7] = Sprite.getSprite("r" + graphicId + "_" + 3, true);
			animations[0] = Sprite.getSprite("r" + graphicId + "_" + 4, true);
			animations[1] = Sprite.getSprite("r" + graphicId + "_" + 5, true);
			animations[2] = Sprite.getSprite("r" + graphicId + "_" + 6, true);
			animations[3] = Sprite.getSprite("r" + graphicId + "_" + 7, true);
		}
		resetState();
	}

	/**
	 * Cell column and row; pixel positions are these values times 16.
	 */
	int x;
	int z;
	byte kind;
	boolean active = true;
	byte tier;
	byte level;
	short baseMaxHp;
	short hp;
	short baseMaxMp;
	short mp;
	short baseAttack;
	short baseDefense;
	short baseMagic;
	short baseAgility;
	private short baseEvasion;
	private short baseAccuracy;
	short baseCooldown;
	private short baseCritRate;
	short exp;

	/**
	 * Battle animations. Kind 0 loads the "ar_" sheet and then fetches 11 "r"-named frames. Other
	 * kinds build 3 sprites from the "m" sheet. The battle methods index up to slot 10 for kind 0
	 * and up to slot 2 otherwise.
	 */
	final void loadAnimSet() {
		if (kind == 0) {
			Sprite.loadSprite("ar_" + graphicId, null, false);
			animations = new Sprite[11];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = Sprite.getSprite("r" + graphicId + "_" + i, true);
			}
		} else {
			animations = new Sprite[3];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = Sprite.createSprite("m" + graphicId, i, (byte) 1);
			}
		}
	}

	final void applyStatBonus(byte[] bonus) {
		// Bonuses apply only while level is 31 or less. hp and mp are refilled to the new maxima.
		if (level <= 31) {
			// bonus[0] is never read. Example: with bonus {0,1,2,3,4}, evasion rises by 1,
			// accuracy by 2, crit by 3, cooldown by 4, max hp by 16, max mp by 18, attack by 3,
			// magic by 9 and agility by 6.
			baseEvasion += bonus[1];
			baseAccuracy += bonus[2];
			baseCritRate += bonus[3];
			baseCooldown += bonus[4];
			baseMaxHp += (bonus[2] << 3);
			hp = getMaxHp();
			baseMaxMp += (bonus[3] * 6);
			mp = getMaxMp();
			baseAttack += (bonus[1] * 3);
			baseDefense = baseDefense;
			baseMagic += (bonus[3] * 3);
			baseAgility += (bonus[3] << 1);
		}
	}

	final int nextLevelExp() {
		// Equals 8 level² + 7 level. For level 2 this gives 32 + 14 = 46.
		return (3 * level + 7) * level + 5 * level * level;
	}

	/**
	 * Picks the walking slot for the current direction, then lets setDirection swap in the
	 * standing slot if one exists, and snaps the pixel position to the cell. Clearing nextInCell
	 * detaches any actors chained after this one in its grid cell.
	 */
	private void resetState() {
		if (animations != null && animations[currentDir] != null) {
			currentAnim = animations[currentDir];
			setDirection(currentDir);
			currentAnim.setFrame((byte) 1);
		}
		if (currentAnim != null) {
			updatePixelPos();
		}
		state = 0;
		offsetX = 16;
		offsetY = 16;
		nextInCell = null;
	}

	/**
	 * Skill ids, where 0 marks an empty slot; read always allocates 10 entries.
	 */
	byte[] skills;

	/**
	 * Fills the first zero slot. Ids of 0 or below are ignored, a full array drops the id
	 * silently, and duplicates are not checked.
	 */
	final void addSkill(byte skillId) {
		if (skillId <= 0)
			return;

		for (int i = 0; i < skills.length; i++) {
			if (skills[i] == 0) {
				skills[i] = skillId;
				return;
			}
		}
	}

	final void setSkill(int slot, byte skillId) {
		skills[slot] = skillId;
	}

	/**
	 * Removes only the first match and shifts later entries left, so filled slots stay contiguous.
	 * Example: [3,5,7,0] with 5 removed becomes [3,7,0,0].
	 */
	final void removeSkill(byte skillId) {
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] == skillId) {
				for (int j = i; j < skills.length - 1; j++) {
					skills[j] = skills[j + 1];
				}
				skills[skills.length - 1] = 0;
				return;
			}
		}
	}

	final Image getImage() {
		return GameCanvas.loadImage("/r" + portraitId + ".png");
	}

	/**
	 * Remaining milliseconds of the timed special effect. updateTimers subtracts 1000 for each
	 * elapsed second while effectAnim is set, and draw clears the effects once the value reaches 0
	 * or below.
	 */
	private long effectTimer = 20000L;
	/**
	 * Pixels advanced per update while walking, captured from the profile when the actor is
	 * constructed.
	 */
	int moveSpeed = GameScreen.profile[4];
	/**
	 * Shared by all actors; while true, setDirection and updateIdleAnim force slot 0 and leave
	 * currentDir unchanged.
	 */
	static boolean locked;
	int pixelX;
	int pixelY;

	/**
	 * Cells are 16 pixels square; for example, x = 3 gives pixelX = 48.
	 */
	final void updatePixelPos() {
		pixelX = x << 4;
		pixelY = z << 4;
	}

	/**
	 * Holds Byte commands. Values 0-3 walk one cell in that direction, and -1 is followed by a
	 * count that becomes idleTicks.
	 */
	ObjectQueue moveQueue = new ObjectQueue();

	/**
	 * The start cell also becomes the home cell that limits random wandering. A graphicId of -1
	 * skips animation setup entirely, leaving currentAnim null.
	 */
	protected Actor(int id, String name, byte graphicId, byte startX, byte startZ, byte dir, byte kind, boolean loadAnim) {
		this.id = id;
		this.name = name;
		this.graphicId = graphicId;
		this.x = startX;
		this.z = startZ;
		currentDir = dir;
		this.kind = kind;
		this.homeX = startX;
		this.homeY = startZ;
		if (graphicId != -1) {
			loadAnimations(loadAnim);
		}
	}

	/**
	 * All fields except direction and kind come from the subclass readExtra. That method runs
	 * during superclass construction, before any subclass field initializers.
	 */
	protected Actor(DataInputStream in, byte loadMode, boolean load) throws IOException {
		currentDir = 1;
		this.kind = 0;
		readExtra(in);
		if (graphicId != -1) {
			loadAnimations(load);
		}
	}

	/**
	 * resetState sets both offsets to 16.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Accumulate moveSpeed steps whenever the camera cannot scroll in the direction of movement.
	 */
	int velocityX;
	int velocityY;

	/**
	 * Recurses down nextInCell to the tail, so appended actors are drawn after the earlier ones in
	 * the cell.
	 */
	private void appendToChain(Actor sprite) {
		if (nextInCell != null) {
			nextInCell.appendToChain(sprite);
		} else {
			nextInCell = sprite;
		}
	}

	/**
	 * Returns the chain head with target unlinked; its followers move up to take its place. The
	 * target must be in the chain, because the recursion dereferences the end-of-chain null if it
	 * is not.
	 */
	private Actor removeFromChain(Actor head, Actor target) {
		if (head != target) {
			head.nextInCell = removeFromChain(head.nextInCell, target);
			return head;
		}

		return target.nextInCell;
	}

	Actor nextInCell;
	int homeX;
	int homeY;
	Actor target;

	final void stopAction() {
		actionGauge = 0;
		state = 0;
	}

	/**
	 * Actions are bit values: 1 up (z-1), 2 down, 4 left, 8 right and 16 interact. Kind 0 walks
	 * only if already facing the pressed direction and the cell is free; otherwise it just turns.
	 * Other kinds walk whenever the cell is free. The camera scrolls by moveSpeed if the new
	 * offset stays inside the map and the velocity does not point the other way; otherwise the
	 * velocity absorbs the step.
	 */
	final void handleAction(int action) {
		if (action == 1) {
			if (kind != 0 && canMoveTo(0) || currentDir == 0 && canMoveTo(0)) {
				beginWalk(0);
				int newY = game.offsetY - moveSpeed;
				if (stage.isInsideY(newY) && velocityY <= 0) {
					stage.setCamera(game.offsetX, newY);
				} else {
					velocityY -= moveSpeed;
				}
			} else {
				setDirection(0);
			}
		} else if (action == 2) {
			if (kind != 0 && canMoveTo(1) || currentDir == 1 && canMoveTo(1)) {
				beginWalk(1);
				int newY = game.offsetY + moveSpeed;
				if (stage.isInsideY(newY) && velocityY >= 0) {
					stage.setCamera(game.offsetX, newY);
				} else {
					velocityY += moveSpeed;
				}
			} else {
				setDirection(1);
			}
		} else if (action == 4) {
			if (kind != 0 && canMoveTo(2) || currentDir == 2 && canMoveTo(2)) {
				beginWalk(2);
				int newX = game.offsetX - moveSpeed;
				if (stage.isInsideX(newX) && velocityX <= 0) {
					stage.setCamera(newX, game.offsetY);
				} else {
					velocityX -= moveSpeed;
				}
			} else {
				setDirection(2);
			}
		} else if (action == 8) {
			if (kind != 0 && canMoveTo(3) || currentDir == 3 && canMoveTo(3)) {
				beginWalk(3);
				int newX = game.offsetX + moveSpeed;
				if (stage.isInsideX(newX) && velocityX >= 0) {
					stage.setCamera(newX, game.offsetY);
				} else {
					velocityX += moveSpeed;
				}
			} else {
				setDirection(3);
			}
		} else if (action == 16) {
			// Looks at the cell in front of the actor, skipping the lookup when that cell lies
			// outside the map.
			int checkX = x;
			int checkZ = z;
			Actor target = null;
			switch (currentDir) {
			case 0:
				if (--checkZ >= 0) target = grid[checkZ][checkX];
				break;
			case 1:
				checkZ++;
				if (checkZ != stage.height) target = grid[checkZ][checkX];
				break;
			case 2:
				if (--checkX >= 0) target = grid[checkZ][checkX];
				break;
			case 3:
				checkX++;
				if (checkX != stage.width) target = grid[checkZ][checkX];
				break;
			}
			if (target != null) {
				// first interactive sprite standing on the facing cell
				Actor action_target = null;
				while (target != null && action_target == null) {
					action_target = (target.kind == 1 && target.graphicId != -2) ? target : null;
					target = target.nextInCell;
				}
				if (action_target != null) {
					this.target = action_target;
					FacingSprite fs = (FacingSprite) this.target;
					fs.faceToward(currentDir);
					MapLoader.setMode((byte) 1);
				}
			} else MapLoader.setMode((byte) 1);
			game.host.refresh();
		}
		// Marks when walking paused, so updateMovement can shift the encounter timer forward by
		// the paused time.
		if (game.pauseStart == 0 && game.walkTime != 0) {
			game.pauseStart = System.currentTimeMillis();
		}
	}

	/**
	 * Performs the same camera or velocity step as handleAction for the current direction, but
	 * starts no walk and checks no passability.
	 */
	final void previewMove() {
		if (currentDir == 0) {
			int newY = game.offsetY - moveSpeed;
			if (stage.isInsideY(newY) && velocityY <= 0) stage.setCamera(game.offsetX, newY);
			else velocityY -= moveSpeed;
		} else if (currentDir == 1) {
			int newY = game.offsetY + moveSpeed;
			if (stage.isInsideY(newY) && velocityY >= 0) stage.setCamera(game.offsetX, newY);
			else velocityY += moveSpeed;
		} else if (currentDir == 2) {
			int newX = game.offsetX - moveSpeed;
			if (stage.isInsideX(newX) && velocityX <= 0) stage.setCamera(newX, game.offsetY);
			else velocityX -= moveSpeed;
		} else if (currentDir == 3) {
			int newX = game.offsetX + moveSpeed;
			if (stage.isInsideX(newX) && velocityX >= 0) stage.setCamera(newX, game.offsetY);
			else velocityX += moveSpeed;
		}
	}

	/**
	 * Bars are 40 pixels wide at full value. Example: hp 30 of max 120 gives 40*30*10000/120/10000
	 * = 10. The max values must be above 0, or the division throws ArithmeticException.
	 */
	final void updateDisplayStats() {
		if (kind == 0) {
			short maxHp = getMaxHp();
			short maxMp = getMaxMp();
			hpText = String.valueOf(hp) + "/" + maxHp;
			mpText = String.valueOf(mp) + "/" + maxMp;
			hpBarWidth = (short) (40L * hp * 10000 / maxHp / 10000);
			mpBarWidth = (short) (40L * mp * 10000 / maxMp / 10000);
		}
	}

	/**
	 * For kind 0, each of these getters adds the ItemData value named in its body from equipment
	 * slots 0, 1 and 2 to the base stat. Missing items add nothing, and the short sum wraps on
	 * overflow.
	 */
	final short getMaxHp() {
		short base = baseMaxHp;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getAttack();
			if (w2 != null) base += w2.getAttack();
			if (w3 != null) base += w3.getAttack();
		}
		return base;
	}

	final short getMaxMp() {
		short base = baseMaxMp;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getDefense();
			if (w2 != null) base += w2.getDefense();
			if (w3 != null) base += w3.getDefense();
		}
		return base;
	}

	final short getAttack() {
		short base = baseAttack;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getMagic();
			if (w2 != null) base += w2.getMagic();
			if (w3 != null) base += w3.getMagic();
		}
		return base;
	}

	final short getMagic() {
		short base = baseMagic;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getSpeed();
			if (w2 != null) base += w2.getSpeed();
			if (w3 != null) base += w3.getSpeed();
		}
		return base;
	}

	final short getDefense() {
		short base = baseDefense;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getLuck();
			if (w2 != null) base += w2.getLuck();
			if (w3 != null) base += w3.getLuck();
		}
		return base;
	}

	final short getSpeed() {
		short base = baseAgility;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getAgility();
			if (w2 != null) base += w2.getAgility();
			if (w3 != null) base += w3.getAgility();
		}
		return base;
	}

	final short getEvasion() {
		short base = baseCritRate;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.growth;
			if (w2 != null) base += w2.growth;
			if (w3 != null) base += w3.growth;
		}
		return base;
	}

	final short getAccuracy() {
		short base = baseEvasion;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.magicGrowth;
			if (w2 != null) base += w2.magicGrowth;
			if (w3 != null) base += w3.magicGrowth;
		}
		return base;
	}

	final short getCritRate() {
		short base = baseAccuracy;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.attackGrowth;
			if (w2 != null) base += w2.attackGrowth;
			if (w3 != null) base += w3.attackGrowth;
		}
		return base;
	}

	final short getCooldown() {
		short base = baseCooldown;
		if (kind == 0) {
			ItemData w1 = game.getEquipped(id, 0);
			ItemData w2 = game.getEquipped(id, 1);
			ItemData w3 = game.getEquipped(id, 2);
			if (w1 != null) base += w1.getLevel();
			if (w2 != null) base += w2.getLevel();
			if (w3 != null) base += w3.getLevel();
		}
		return base;
	}

	/**
	 * Out-of-map targets are refused. Otherwise the tile must be walkable, and the cell's head
	 * must be either absent or a graphicId -2 actor. Only the head is checked, not the rest of the
	 * chain.
	 */
	private boolean canMoveTo(int dir) {
		int tx = x;
		int ty = z;
		if (dir == 0) {
			if (--ty < 0) return false;
		} else if (dir == 1) {
			if (++ty >= gridRows) return false;
		} else if (dir == 2) {
			if (--tx < 0) return false;
		} else if (dir == 3) {
			if (++tx >= gridCols) return false;
		}
		Actor occupant = grid[ty][tx];
		if (!(passable[ty][tx] >= 0 && (occupant == null || occupant.graphicId == -2))) return false;
		return true;
	}

	/**
	 * updateAll plays slot 9 once in state 70 and then returns the actor to idle.
	 */
	final void playDeathAnim() {
		currentAnim = animations[9];
		state = 70;
	}

	/**
	 * Does nothing while already walking, so a direction change in the middle of a step waits
	 * until the step ends.
	 */
	final void beginWalk(int dir) {
		if (state != 10) {
			state = 10;
			if (currentDir != dir) setDirection(dir);
			currentAnim = animations[currentDir];
			animPending = false;
		}
	}

	/**
	 * Clamps hp to the max and floors it at 1, so this path never kills. Returns the change
	 * actually applied. Example: hp 5 with delta -10 leaves hp 1 and returns -4. Actors in state
	 * 60 are unchanged.
	 */
	final int changeHp(int delta) {
		if (state == 60) return 0;
		short before = hp;
		hp += delta;
		short maxHp = getMaxHp();
		if (hp > maxHp) hp = maxHp;
		if (hp <= 0) hp = 1;
		return hp - before;
	}

	/**
	 * Caps at the max but sets no lower bound, so mp can go negative.
	 */
	final int changeMp(int delta) {
		if (state == 60) return 0;
		short before = mp;
		mp += delta;
		short maxMp = getMaxMp();
		if (mp > maxMp) mp = maxMp;
		int change = mp - before;
		return change;
	}

	/**
	 * moveTo counts pixels covered in the current step. Moving up or left, the grid cell changes
	 * when the count reaches 16; moving down or right, it changes on the first update. Example
	 * with moveSpeed 4: walking down moves the actor to z+1 after 4 pixels, but walking up only
	 * after 16.
	 */
	private void updateMovement() {
		moveTo += moveSpeed;
		if (currentDir == 0) {
			pixelY -= moveSpeed;
			if (moveTo == 16) moveTo(this, x, z - 1);
		} else if (currentDir == 1) {
			pixelY += moveSpeed;
			if (moveTo == moveSpeed) moveTo(this, x, z + 1);
		} else if (currentDir == 2) {
			pixelX -= moveSpeed;
			if (moveTo == 16) moveTo(this, x - 1, z);
		} else if (currentDir == 3) {
			pixelX += moveSpeed;
			if (moveTo == moveSpeed) moveTo(this, x + 1, z);
		}
		advanceFrame();
		if (currentAnim.frameIndex >= currentAnim.animCount) currentAnim.frameIndex = 0;
		// random encounters while the lead character walks
		if (id == game.players[0].id && kind == 0 && game.spawnPending) {
			if (game.walkTime == 0) game.walkStart = System.currentTimeMillis();
			if (game.pauseStart != 0) {
				game.walkTime += System.currentTimeMillis() - game.pauseStart;
				game.walkStart += System.currentTimeMillis() - game.pauseStart;
				game.pauseStart = 0;
			} else {
				game.walkTime = System.currentTimeMillis();
			}
			// The encounter threshold is 8500 ms when profile[4] is 4 and 5000 ms otherwise. One
			// of 10 zone slots is picked at random, and a 0 entry means no battle this time.
			if (game.walkTime > game.walkStart && game.walkTime - game.walkStart > (GameScreen.profile[4] == 4 ? 8500 : 5000)) {
				Random r = new Random();
				int idx = r.nextInt(10);
				if (game.monsterZones[idx] != 0) {
					state = 0;
					moveTo = 0;
					game.startWar((short) game.monsterZones[idx]);
					game.walkTime = 0;
					game.pauseStart = 0;
				}
			}
		}
		// The step ends once 16 pixels are covered. For the party, this signals the field that the
		// step is done.
		if (moveTo >= 16) {
			if (this instanceof PartyMember) game.fieldReady = true;
			state = 0;
			moveTo = 0;
		}
	}

	int moveTo;
	private long lastFrameTime;

	abstract void readExtra(DataInputStream in) throws IOException;

	/**
	 * Steps one frame every 80 ms. It shares lastFrameTime with advanceAnimCycle, so calling both
	 * in one tick throttles them together.
	 */
	private void advanceFrame() {
		long now;
		if ((now = System.currentTimeMillis()) - lastFrameTime >= 80L) {
			lastFrameTime = now;
			currentAnim.frameIndex++;
		}
	}

	/**
	 * Slower 260 ms cycle used for standing animations and the state 40 loop.
	 */
	private void advanceAnimCycle() {
		long now;
		if ((now = System.currentTimeMillis()) - lastFrameTime >= 260L) {
			lastFrameTime = now;
			currentAnim.nextFrame();
		}
	}

	/**
	 * Uses the standing slot (dir+4) at frame 0 when it exists, and otherwise the walking slot at
	 * frame 1. Before any animation is set, only currentDir changes.
	 */
	final void setDirection(int dir) {
		if (locked) {
			currentAnim = animations[0];
			return;
		}
		currentDir = dir;
		if (currentAnim == null) return;
		if (animations[currentDir + 4] != null) {
			currentAnim = animations[currentDir + 4];
			currentAnim.setFrame((byte) 0);
		} else {
			currentAnim = animations[currentDir];
			currentAnim.setFrame((byte) 1);
		}
	}

	/**
	 * Kind 0 picks slot 5 for types 0 and 1, and slot equal to the type for types 2-4; anything
	 * else uses slot 1. State 30 plays it once and then moves on to state 40.
	 */
	final void playHitAnim(byte type) {
		if (kind == 0 && type == 0) {
			currentAnim = animations[5];
		} else if (kind == 0 && type == 1) {
			currentAnim = animations[5];
		} else if (kind == 0 && type == 2) {
			currentAnim = animations[2];
		} else if (kind == 0 && type == 3) {
			currentAnim = animations[3];
		} else if (kind == 0 && type == 4) {
			currentAnim = animations[4];
		} else {
			currentAnim = animations[1];
		}
		currentAnim.setFrame((byte) 0);
		state = 30;
	}

	/**
	 * draw raises the number 5 pixels per frame and hides it once the offset passes 32.
	 */
	final void showPopup(int value, boolean isPositive) {
		effectOffset = 0;
		popupText = new StringBuffer().append(value).toString();
		if (isPositive) {
			popupImage = game.num3Image;
		} else {
			popupImage = game.num4Image;
		}
		showPopup = true;
	}

	private boolean hasPendingEffect;

	/**
	 * On the blocked path, the damage number is shown and kind 0 gains max(20, damage/2) turn
	 * gauge: damage 30 adds 20, damage 60 adds 30. A skill with a nonzero rangeType is kept until
	 * state 50 finishes, when updateAll applies it. On the other path, the fail marker is shown
	 * and data is not read.
	 */
	final void applyHit(int damage, SkillData data, boolean blocked) {
		if (kind == 0) {
			currentAnim = animations[7];
		} else {
			currentAnim = animations[2];
		}
		currentAnim.setFrame((byte) 0);
		state = 50;
		if (blocked) {
			if (damage != 0) {
				effectOffset = 0;
				popupText = new StringBuffer().append(damage).toString();
				popupImage = game.num3Image;
				showPopup = true;
				if (kind == 0) turnGauge += damage / 2 < 20 ? 20 : damage / 2;
			}
			if (data.rangeType != 0) {
				specialEffect = data;
				return;
			}
		} else {
			if (kind == 0) {
				currentAnim = animations[6];
			} else {
				currentAnim = animations[2];
			}
			showFail = true;
			effectOffset = 0;
			currentAnim.setFrame((byte) 0);
		}
	}

	private SkillData specialEffect;

	final void setIdleAnim() {
		currentAnim = animations[0];
		currentAnim.setFrame((byte) 0);
		state = 0;
	}

	/**
	 * Releases the effect sprite, including the sprite held by the stored skill, and returns kind
	 * 0 to idle slot 0.
	 */
	final void clearEffects() {
		specialType = 0;
		effectAnim = null;
		if (specialEffect != null) {
			SkillData skill = specialEffect;
			skill.sprite = null;
			specialEffect = null;
		}
		if (kind == 0) {
			currentAnim = animations[0];
			currentAnim.setFrame((byte) 0);
		}
	}

	/**
	 * With a standing slot, animPending makes updateAll cycle it on the 260 ms timer; without one,
	 * the walking slot is held still.
	 */
	final void updateIdleAnim() {
		if (locked) {
			currentAnim = animations[0];
			animPending = true;
			state = 0;
			return;
		}
		if (currentAnim != null) {
			currentAnim.setFrame((byte) 1);
			if (animations[currentDir + 4] != null) {
				currentAnim = animations[currentDir + 4];
				animPending = true;
			} else {
				currentAnim = animations[currentDir];
			}
		}
	}

	/**
	 * Converts a screen-relative offset into a world pixel position using the camera.
	 */
	final void setOffsetX(int dx) {
		pixelX = game.offsetX + dx;
	}

	final void setOffsetY(int dy) {
		pixelY = game.offsetY + dy;
	}

	/**
	 * Field order must match read exactly. id, x, z, direction and the skills are written as
	 * single bytes, so larger values lose their high bits. read always expects 10 skill bytes, so
	 * skills must hold exactly 10 for a round trip.
	 */
	final void write(DataOutputStream stream) throws IOException {
		stream.writeByte(id);
		stream.writeByte(graphicId);
		stream.writeUTF(name);
		stream.writeByte(level);
		stream.writeByte(tier);
		stream.writeShort(baseMaxHp);
		stream.writeShort(hp);
		stream.writeShort(baseMaxMp);
		stream.writeShort(mp);
		stream.writeShort(baseAttack);
		stream.writeShort(baseDefense);
		stream.writeShort(baseMagic);
		stream.writeShort(baseAgility);
		stream.writeShort(baseEvasion);
		stream.writeShort(baseAccuracy);
		stream.writeShort(baseCooldown);
		stream.writeShort(baseCritRate);
		stream.writeShort(exp);
		stream.writeByte(x);
		stream.writeByte(z);
		stream.writeByte(currentDir);
		stream.writeByte(portraitId);
		for (int i = 0; i < skills.length; i++) {
			stream.writeByte(skills[i]);
		}
	}

	/**
	 * The loaded position also becomes the home cell for wandering.
	 */
	final void read(DataInputStream stream) throws IOException {
		id = stream.readByte();
		graphicId = stream.readByte();
		name = stream.readUTF();
		level = stream.readByte();
		tier = stream.readByte();
		baseMaxHp = stream.readShort();
		hp = stream.readShort();
		baseMaxMp = stream.readShort();
		mp = stream.readShort();
		baseAttack = stream.readShort();
		baseDefense = stream.readShort();
		baseMagic = stream.readShort();
		baseAgility = stream.readShort();
		baseEvasion = stream.readShort();
		baseAccuracy = stream.readShort();
		baseCooldown = stream.readShort();
		baseCritRate = stream.readShort();
		exp = stream.readShort();
		x = stream.readByte();
		z = stream.readByte();
		currentDir = stream.readByte();
		portraitId = stream.readByte();
		homeX = x;
		homeY = z;
		skills = new byte[10];
		for (int i = 0; i < skills.length; i++) {
			skills[i] = stream.readByte();
		}
	}

	static Random random = new Random();
	/**
	 * An interrupted actor walks queued steps without passability checks, and turns back to
	 * savedDirection once its queue is empty.
	 */
	boolean interrupted;
	/**
	 * Number of updateAll calls to stay idle; set from the count that follows a -1 queue command.
	 */
	private int idleTicks;
	boolean animPending;
	int savedDirection;

	static void setGame(GameScreen screen) {
		game = screen;
	}

	/**
	 * Afterwards register, lookups and updateAll fail until initLevel runs again.
	 */
	static void disposeAll() {
		Enumeration en = registry.elements();
		while (en.hasMoreElements()) {
			Actor sprite = (Actor) en.nextElement();
			sprite.currentAnim = null;
			if (sprite.animations != null) {
				for (int i = 0; i < sprite.animations.length; i++) {
					sprite.animations[i] = null;
				}
				sprite.animations = null;
			}
		}
		passable = null;
		registry = null;
		grid = null;
		System.gc();
	}

	static void initLevel(GameMap map) {
		stage = map;
		gridCols = map.width;
		gridRows = stage.height;
		passable = stage.tiles;
		registry = new Hashtable();
		grid = new Actor[gridRows][gridCols];
	}

	/**
	 * The actor joins the tail of its cell's chain; its x and z must lie inside the grid.
	 */
	static void register(Actor sprite) {
		registry.put(new Integer(sprite.id), sprite);
		int x = sprite.x;
		int z = sprite.z;
		if (grid[z][x] != null) grid[z][x].appendToChain(sprite);
		else grid[z][x] = sprite;
	}

	static Actor getById(int id) {
		return (Actor) registry.get(new Integer(id));
	}

	static Actor getAt(int x, int z) {
		return grid[z][x];
	}

	static void unregister(Actor sprite) {
		registry.remove(new Integer(sprite.id));
		int x = sprite.x;
		int z = sprite.z;
		Actor head = grid[z][x];
		grid[z][x] = head.removeFromChain(head, sprite);
	}

	static void removeById(int id) {
		Actor sprite = getById(id);
		if (sprite != null) unregister(sprite);
	}

	/**
	 * Performs no bounds or passability check. Returns early when the cell is unchanged, so the
	 * chain is not rebuilt.
	 */
	static void moveTo(Actor sprite, int toX, int toZ) {
		if (sprite.x == toX && sprite.z == toZ) {
			return;
		}
		int fromX = sprite.x;
		int fromZ = sprite.z;
		Actor head = grid[fromZ][fromX];
		grid[fromZ][fromX] = head.removeFromChain(head, sprite);
		// Without this reset, the actors that followed this one in the old cell would be carried
		// along into the new cell.
		sprite.nextInCell = null;
		if (grid[toZ][toX] != null) {
			grid[toZ][toX].appendToChain(sprite);
		} else {
			grid[toZ][toX] = sprite;
		}
		sprite.x = toX;
		sprite.z = toZ;
	}

	/**
	 * The loop is keyed by state: 10 walks, 0 idles or follows the move queue, 30 and 40 run the
	 * hit and post-hit animations, 50 finishes a hit and may kill, 70 finishes the death
	 * animation, and 1-4 end expired effects.
	 */
	static void updateAll() {
		Enumeration en = registry.elements();
		while (en.hasMoreElements()) {
			Actor p = (Actor) en.nextElement(), p2 = p;
			if (p.state == 10) {
				p2.updateMovement();
				continue;
			} else if (p2.state == 0) {
				// Only interrupted actors and active kind-1 actors reach the queue and wandering
				// logic; every other actor just keeps its idle animation.
				if (!p2.interrupted && (p2.kind != 1 || !p2.active)) {
					if (!p2.animPending) p2.updateIdleAnim();
				} else if (p2.idleTicks > 0) {
					p2.idleTicks--;
				} else if (p2.moveQueue.isEmpty()) {
					if (p2.interrupted) {
						p2.interrupted = false;
						p2.setDirection(p2.savedDirection);
						p2.updateIdleAnim();
					} else {
						p2.updateIdleAnim();
						if (!game.busy) {
							// wander randomly within five cells of the home position
							Actor npc = p2;
							// Values 0-8 start a walk; 9, one chance in ten, queues a 100-tick
							// pause instead.
							int cmd = Math.abs(random.nextInt() % 10);
							if (cmd < 9) {
								byte dir = (byte) cmd;
								int targetX, targetZ;
								while (true) {
									targetX = npc.x;
									targetZ = npc.z;
									if (dir == 0) targetZ--;
									else if (dir == 1) targetZ++;
									else if (dir == 2) targetX--;
									else if (dir == 3) targetX++;
									if (Math.abs(targetX - npc.homeX) <= 5 && Math.abs(targetZ - npc.homeY) <= 5) break;
									// Rerolls among the four directions until the next cell stays
									// within 5 cells of home.
									dir = (byte) Math.abs(random.nextInt() % 4);
								}
								// The distance is 0-4 and is rerolled while the end cell would
								// leave the home radius or touch the map border. A distance of 0
								// is always accepted, so the loop ends.
								int dist = Math.abs(random.nextInt() % 5), walkX, walkZ;
								while (true) {
									walkX = npc.x;
									walkZ = npc.z;
									if (dir == 0) walkZ -= dist;
									else if (dir == 1) walkZ += dist;
									else if (dir == 2) walkX -= dist;
									else if (dir == 3) walkX += dist;
									if (dist > 0 && (Math.abs(walkX - npc.homeX) > 5 || Math.abs(walkZ - npc.homeY) > 5 || walkX <= 0 || walkX >= gridCols || walkZ <= 0 || walkZ >= gridRows)) {
										dist = Math.abs(random.nextInt() % 5);
									} else break;
								}
								for (int i = 0; i < dist; i++) {
									npc.moveQueue.enqueue(new Byte(dir));
								}
							} else {
								npc.moveQueue.enqueue(new Byte((byte) -1));
								npc.moveQueue.enqueue(new Byte((byte) 100));
							}
						}
					}
				} else {
					// A -1 command is always followed by its pause count, which is dequeued with
					// it.
					byte cmd = ((Byte) p2.moveQueue.dequeue()).byteValue();
					if (cmd != -1) {
						if (p2.interrupted || p2.canMoveTo(cmd)) {
							p2.beginWalk(cmd);
							p2.updateMovement();
						}
					} else {
						p2.idleTicks = ((Byte) p2.moveQueue.dequeue()).byteValue();
					}
				}
				if (p2.animPending) p2.advanceAnimCycle();
			} else if (p2.state == 30) {
				p2.advanceFrame();
				if (p2.currentAnim.frameIndex == p2.currentAnim.animCount) {
					Actor p3 = p2;
					if (p2.kind == 0 && p3.specialType != 0) {
						p3.currentAnim = p3.animations[8];
					} else {
						p3.currentAnim = p3.animations[0];
					}
					p3.currentAnim.setFrame((byte) 0);
					p3.state = 40;
				}
			} else if (p2.state == 40) {
				p2.advanceAnimCycle();
			} else if (p2.state == 50) {
				p2.advanceFrame();
				if (p2.currentAnim.frameIndex == p2.currentAnim.animCount) {
					Actor p3 = p2;
					// Death is decided only when the hit animation ends, not at the moment of
					// damage.
					if (p2.hp <= 0) {
						if (p3.specialType != 0) p3.clearEffects();
						p3.hp = 0;
						p3.actionGauge = 0;
						p3.turnGauge = 0;
						p3.updateDisplayStats();
						p3.state = 60;
						if (p2.kind == 0) {
							p3.currentAnim = p3.animations[10];
						} else {
							p3.currentAnim = p3.animations[0];
						}
						p3.currentAnim.setFrame((byte) 0);
					} else {
						if (p2.kind == 0 && p3.specialType != 0) {
							p3.currentAnim = p3.animations[8];
						} else {
							p3.currentAnim = p3.animations[0];
						}
						p3.currentAnim.setFrame((byte) 0);
						p3.state = 0;
					}
					// A pending skill effect takes hold only if the actor survived and is not
					// already under one. Types 1-3 use the shared ef100-ef102 sheets; any other
					// type loads the skill's own sprite. Type 1 also takes its per-cycle hp cost
					// from the skill's range.
					if (p2.specialEffect != null && p2.specialEffect.rangeType != 0 && p3.state != 60) {
						System.out.println(p3.name + " into special state: " + p2.specialEffect.rangeType
							+ " last time: " + p2.specialEffect.durationMs);
						byte ct = p2.specialEffect.rangeType;
						Actor card = p3;
						if (p3.specialType == 0 && ct != 60) {
							card.specialType = ct;
							Sprite sp = null;
							Hashtable cache = new Hashtable();
							if (card.specialType == 1) {
								Sprite.loadSprite("ef100", cache, false);
								card.effectAnim = (Sprite) cache.get("ef100_0");
								if (card.kind == 0) {
									card.currentAnim = card.animations[8];
									card.currentAnim.setFrame((byte) 0);
								}
								if (card.specialEffect.range != 0) card.specialCost = card.specialEffect.range;
							} else if (card.specialType == 2) {
								Sprite.loadSprite("ef101", cache, false);
								card.effectAnim = (Sprite) cache.get("ef101_0");
								if (card.kind == 0) {
									card.currentAnim = card.animations[8];
									card.currentAnim.setFrame((byte) 0);
								}
							} else if (card.specialType == 3) {
								Sprite.loadSprite("ef102", cache, false);
								card.effectAnim = (Sprite) cache.get("ef102_0");
								if (card.kind == 0) {
									card.currentAnim = card.animations[8];
									card.currentAnim.setFrame((byte) 0);
								}
							} else {
								card.specialEffect.loadSprite();
								card.effectAnim = card.specialEffect.sprite;
							}
							cache.clear();
							card.effectStart = System.currentTimeMillis();
							card.effectTimer = card.specialEffect.durationMs;
						}
					}
				}
			} else if (p2.state == 70) {
				p2.advanceFrame();
				if (p2.currentAnim.frameIndex == p2.currentAnim.animCount) {
					Actor s = p2;
					p2.currentAnim = s.animations[0];
					s.state = 0;
					s.currentAnim.setFrame((byte) 0);
				}
			} else if (p2.state == 1 || p2.state == 2 || p2.state == 3 || p2.state == 4) {
				if (p2.effectTimer <= 0) {
					p2.clearEffects();
				}
			}
		}
	}

	/**
	 * turnGauge grows by gaugeRate (set to 20 if 0) and is capped at 2001, which sets gaugeFull.
	 * actionGauge grows by specialCharge (seeded from getCooldown) until it reaches 1001. Example:
	 * at rate 20 from 0, turnGauge passes 2000 on the 101st call and is capped on the next.
	 */
	static void updateTimers() {
		Enumeration en;
		// gauges are frozen while any popup text is still shown
		for (en = registry.elements(); en.hasMoreElements(); ) {
			Actor sp = (Actor) en.nextElement();
			if (sp.showFail || sp.showPopup) return;
		}
		en = registry.elements();
		while (en.hasMoreElements()) {
			Actor sprite = (Actor) en.nextElement(), p2 = sprite;
			if (sprite.state == 60) continue;
			if (p2.effectAnim != null && System.currentTimeMillis() - p2.effectStart >= 1000) {
				p2.effectTimer -= 1000;
				p2.effectStart = System.currentTimeMillis();
			}
			Actor p3;
			if (p2.turnGauge < 2001 && p2.gaugeRate > 0) {
				p2.turnGauge += p2.gaugeRate;
				if (p2.gaugeFull) p2.gaugeFull = false;
			} else if (p2.turnGauge < 2001 && p2.gaugeRate == 0) {
				p2.gaugeRate = 20;
				p2.turnGauge += p2.gaugeRate;
			} else {
				p3 = p2;
				p2.turnGauge = 2001;
				p3.gaugeRate = 0;
				p3.gaugeFull = true;
			}
			if (p2.actionGauge < 1001 && p2.specialCharge > 0) {
				p2.actionGauge += p2.specialCharge;
				continue;
			} else if (p2.actionGauge < 1001 && p2.specialCharge == 0) {
				p3 = p2;
				p2.specialCharge = p2.getCooldown();
				p3.actionGauge += p3.specialCharge;
				continue;
			}
			// Reached only after actionGauge is full. Type 1 then takes specialCost hp once, and
			// specialCharge is reset so the cost does not repeat on later full-gauge calls. If the
			// cost would empty hp, kind 0 enters the dead state, while other kinds are
			// unregistered and counted off enemyCount.
			p2.actionGauge = 1001;
			if (p2.specialType == 1 && p2.specialCharge != 0) {
				if (p2.hp - p2.specialCost <= 0) {
					p2.clearEffects();
					p2.hp = 0;
					p2.actionGauge = 0;
					p2.turnGauge = 0;
					p2.updateDisplayStats();
					p2.state = 60;
					if (p2.kind == 0) {
						p2.currentAnim = p2.animations[10];
						p2.currentAnim.setFrame((byte) 0);
					} else {
						unregister(p2);
						game.enemyCount--;
						continue;
					}
				} else {
					p3 = p2;
					p2.hp -= p2.specialCost;
				}
				p2.showPopup = true;
				p2.popupText = new StringBuffer().append(p2.specialCost).toString();
				p2.popupImage = game.num3Image;
				p2.effectOffset = 0;
				p2.updateDisplayStats();
				p2.specialCharge = 0;
			}
			// State 20 is entered only after any popup has finished.
			if (!p2.showPopup) p2.state = 20;
		}
	}

	boolean showFail, showPopup;
	public boolean gaugeFull = false;
	private short specialCharge = 0;
	private short gaugeRate = 0;
	/**
	 * Per-cycle hp cost for effect type 1; 10 unless a skill range overrides it.
	 */
	private short specialCost = 10;

	private String popupText;
	private Image popupImage;
	/**
	 * Vertical rise of the current popup or fail marker, in pixels.
	 */
	private int effectOffset;
	private Sprite effect;
	Sprite effectAnim;
	private long effectStart;
	private int effectX;
	private int effectY;

	/**
	 * Plays the shared game.effectSprite at absolute coordinates until its last frame.
	 */
	final void startEffect(int x, int y) {
		effectX = x;
		effectY = y;
		hasPendingEffect = true;
	}

	/**
	 * Walks the chain starting at this actor, so calling it on a cell's head draws every actor in
	 * that cell.
	 */
	final void draw(Graphics g) {
		Actor p = this;
		while (true) {
			int drawX = p.pixelX - game.offsetX;
			int drawY = p.pixelY - game.offsetY;
			if (!game.inBattle) {
			}
			// Art is anchored 8 pixels right and 16 down from the cell's pixel origin; graphicId -2
			// has none.
			if (p.currentAnim != null) p.currentAnim.paint(drawX + 8, drawY + 16, g);
			if (p.hasPendingEffect) {
				game.effectSprite.paint(p.effectX, p.effectY, g);
				if (game.effectSprite.frameIndex == game.effectSprite.animCount - 1) {
					p.hasPendingEffect = false;
				}
			}
			if (p.effectAnim != null) {
				byte offX = GameScreen.skillAnimations[0][0];
				byte offY = GameScreen.skillAnimations[0][1];
				// Drawn above the actor using offsets from skillAnimations row 0.
				p.effectAnim.paint(drawX + 8 + offX, drawY - 16 + offY, g);
				if (p.effectTimer <= 0) {
					p.clearEffects();
				} else if ((System.currentTimeMillis() - p.effectStart) % 10 == 0) {
					p.effectAnim.nextFrame();
				}
			}
			if (p.showPopup && !game.warWon) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				if (p.popupImage != null) {
					game.drawDigits(p.popupText, p.popupImage, drawX, drawY - p.effectOffset, 12, 16);
				} else {
					// Fallback for when no digit image is set: white text with a red outline
					// color.
					GameCanvas.drawText(p.popupText, drawX, drawY - p.effectOffset, 16777215, 16711680, Graphics.TOP | Graphics.LEFT, g);
				}
				// After 7 frames the offset reaches 35, which exceeds 32 and hides the popup.
				p.effectOffset += 5;
				if (p.effectOffset > 32) {
					p.showPopup = false;
					p.popupImage = null;
				}
			}
			if (p.showFail) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				if (game.missImage != null) {
					g.drawImage(game.missImage, drawX, drawY - p.effectOffset, Graphics.TOP | Graphics.LEFT);
				} else {
					// Fallback when missImage is absent: fixed text in white with a black second
					// color.
					GameCanvas.drawText("失效", drawX, drawY - p.effectOffset, 16777215, 0, Graphics.TOP | Graphics.LEFT, g);
				}
				p.effectOffset += 5;
				if (p.effectOffset > 32) {
					p.showFail = false;
				}
			}
			if (p.effect != null) {
				p.effect.paint(drawX - 2, drawY - 32 - 12, g);
				if (System.currentTimeMillis() - p.effectStart >= 2000) {
					p.effect = null;
				} else if ((System.currentTimeMillis() - p.effectStart) % 2 == 0) {
					p.effect.nextFrame();
				}
			}
			if (p.nextInCell != null) p = p.nextInCell;
			else break;
		}
	}

	private static int idCounter = 0;

	/**
	 * 0 means no special effect; 1-3 use the built-in effect sheets, and other values use the
	 * skill's own sprite.
	 */
	byte specialType;
	boolean enabled = true;
	/**
	 * actionGauge is capped at 1001 and turnGauge at 2001 by updateTimers.
	 */
	short actionGauge;
	short turnGauge;
	String hpText, mpText;
	/**
	 * Pixel widths from 0 to 40, computed by updateDisplayStats.
	 */
	short hpBarWidth, mpBarWidth;

}
