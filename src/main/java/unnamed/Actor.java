package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import Engine.Midlet;

/**
 * A character or object on the map: a 24 x 24 cell at posX, posY drawn with its sprite bank, moved
 * by its behaviour (or, while it runs a script, by the "serial" behaviour).
 * <p>
 * Movement: a behaviour sets direction (0 north, 1 east, 2 south, 3 west; 4 = stepX/stepY; others
 * move nothing) and moveSteps, the number of motion steps to make, one per tick. Each step the
 * behaviour's applyMotion fills dx/dy (about size px). A step in a cardinal direction that leaves
 * the actor off the 24 px grid is carried on until the actor is on the grid again, so grid walkers
 * always stop on a tile. moveProgress, when set, makes one step last that many ticks (a wait).
 * Whenever a move ends on the grid the behaviour's reset runs (the player's trigger and link checks).
 * <p>
 * Blocking: solid actors (kind 1, map.solidActors) block everyone, and the player blocks all
 * but chasers; a cell another actor is walking into counts as taken. A step refused before it
 * starts (on the grid) just does not happen, and for the player links the actor in the way, so
 * that the fire key talks to it. A step refused half way sets moveState 1 (bumped).
 */
public final class Actor {

	/** Cleared by ScriptEngine while pendingCount is above 0: only scripts and moves under way go on. */
	public static boolean movementEnabled = true;

	/** Step size in px for speed 0, 1, 2, 3 and above; each divides 24. */
	private static final int[] SIZES = { 4, 8, 12, 24 };
	private static final int[] STEP_X = { 0, 1, 0, -1 };
	private static final int[] STEP_Y = { -1, 0, 1, 0 };

	public short id;
	/** 0 the player, 1 solid, 2 a chaser. */
	public byte kind;
	public boolean onTop;
	public ImageBank sprite;
	private short[][] shownFrames;
	private int shownAction, shownBankAction;
	public Behavior behavior;
	public Script script;
	public boolean scriptHalted;
	/** Talk commands, queued when the player talks to this actor. */
	public String[][] interactions;

	public int posX, posY;
	public int lastX, lastY;
	/** The cell this actor is walking into (its position when it stands). */
	private int destX, destY;
	/** Set while a cardinal move is under way, until the actor is on the grid again. */
	private boolean stepping;
	public int size;
	private int baseSize;
	public byte direction;
	private byte facing;
	public short moveSteps;
	public short moveProgress;
	public short dx, dy;
	public short stepX, stepY;
	/** 1 bumped into an actor half way; 2 backing away (InputBehavior). */
	public byte moveState;

	public boolean enabled = true;
	public boolean savedEnabled = true;
	public boolean paused;
	/** May take the next input or step (kept by the actor for the player); only ready actors are linked. */
	public boolean ready = true;
	public boolean noClip;
	public boolean faceMovement;
	public boolean alerted;
	public boolean redraw;
	public boolean handled;
	public boolean marked;
	public boolean interactive;
	public Component linkedComponent;
	/** Id of the actor the player would talk to, -1 none. */
	public short linkId = -1;
	public short triggerKind = -1;
	public int waitTime;
	/** 0 hidden, else drawn. */
	public byte visibleFlag = 1;
	/** Animation state: the action shown is pose * 4 + facing. */
	public byte pose;
	/** The sprite frame shown last. */
	public byte frame;
	public byte variant;

	/**
	 * moveType is accepted and not used. speed picks size from SIZES; layer 1 draws on top.
	 */
	public Actor(int id, int kind, byte layer, byte moveType, String name, Behavior behavior, Script script, byte speed,
			String[][] interactions) {
		this.id = (short) id;
		this.kind = (byte) kind;
		this.onTop = layer == 1;
		this.behavior = behavior;
		this.script = script;
		this.interactions = interactions;
		baseSize = SIZES[Math.max(0, Math.min(speed, SIZES.length - 1))];
		size = baseSize;
		sprite = new ImageBank();
		sprite.load(name);
		shownFrames = sprite.frames;
		showAction(true);
	}

	/**
	 * Shows action pose * 4 + facing (ImageBank.setAction takes 0 for an action the bank does not
	 * have). Left alone while it is already shown, so that its frames run on.
	 */
	private void showAction(boolean force) {
		if (sprite.frames == null) {
			return;
		}
		int a = pose * 4 + facing;
		if (force || a != shownAction || sprite.action != shownBankAction) {
			sprite.setAction(a);
			sprite.setLoops(-1);
			shownAction = a;
			shownBankAction = sprite.action;
		}
	}

	public void setAnimState(int state) {
		pose = (byte) state;
		showAction(false);
	}

	public void setFacing(int f) {
		if (f >= 0 && f < 4) {
			facing = (byte) f;
			showAction(false);
		}
	}

	public byte findFacing() {
		return facing;
	}

	public boolean isAligned() {
		return posX % 24 == 0 && posY % 24 == 0;
	}

	public void setPosition(int x, int y, byte dir) {
		posX = x;
		posY = y;
		lastX = x;
		lastY = y;
		destX = x;
		destY = y;
		stepping = false;
		moveSteps = 0;
		moveProgress = 0;
		dx = 0;
		dy = 0;
		if (dir >= 0 && dir < 4) {
			direction = dir;
			setFacing(dir);
		}
	}

	public void setBehavior(Behavior b) {
		behavior = b;
	}

	public void setScript(Script s) {
		script = s;
		scriptHalted = false;
	}

	/** Map events: 0 hides and disables the actor; n > 0 shows and enables it with pose n - 1. */
	public void setState(byte state) {
		boolean on = state != 0;
		visibleFlag = (byte) (on ? 1 : 0);
		enabled = on;
		ready = on;
		if (on) {
			setAnimState(state - 1);
		}
	}

	public void setMarked(boolean b) {
		marked = b;
	}

	public void setVisible(boolean b) {
		visibleFlag = (byte) (b ? 1 : 0);
	}

	/** Tells the linked component of an interactive actor that the player stands at it (or left). */
	public void setActivated(boolean b) {
		if (interactive && linkedComponent != null) {
			linkedComponent.setState(b ? 1 : 0);
		}
	}

	/** Halts movement and the script. */
	public void stop() {
		moveSteps = 0;
		moveProgress = 0;
		dx = 0;
		dy = 0;
		stepping = false;
		destX = posX;
		destY = posY;
		script = null;
		scriptHalted = true;
	}

	public void release() {
		sprite.release();
	}

	/** The per-tick step. */
	public void update() {
		Game game = Midlet.game;
		GameMap map = game.map;
		if (sprite.frames != shownFrames) {
			// the bank was reloaded (command 105)
			shownFrames = sprite.frames;
			showAction(true);
		}
		// ChaseBehavior takes one px off size when it gives chase; the chase over, the speed is back.
		if (!alerted) {
			size = baseSize;
		}
		if (!paused) {
			Behavior motion = behavior;
			if (script != null && !scriptHalted) {
				// the script takes its next command once the previous move is over
				motion = ResourceLoader.getBehavior("serial");
				if (motion != null && moveSteps == 0 && !stepping) {
					motion.update(this);
				}
			} else if (behavior != null && (movementEnabled && enabled || moveState != 0)) {
				// Disabled actors and a halted world run the behaviour only to finish a bump.
				ScriptEngine engine = game.scriptEngine;
				boolean waiting = engine.waitingInput;
				behavior.update(this);
				if (!waiting && engine.waitingInput) {
					talk(map, engine);
				}
			}
			if (moveSteps > 0 || stepping) {
				step(map, motion);
			}
			if (kind == 0) {
				ready = moveSteps == 0 && !stepping;
			}
		}
		sprite.update();
		frame = (byte) sprite.currentFrame();
	}

	/**
	 * InputBehavior has just turned the linked actor towards this one (fire key) and set
	 * waitingInput: queue that actor's talk, once per press. ScriptEngine clears waitingInput when
	 * it runs the queue.
	 */
	private void talk(GameMap map, ScriptEngine engine) {
		Actor other = linkId == -1 ? null : map.findSpriteById(linkId);
		if (other != null && other.interactions != null && other.interactions.length > 0) {
			engine.queueScript(other.interactions, true);
		} else {
			engine.waitingInput = false;
		}
	}

	/** One motion step. */
	private void step(GameMap map, Behavior motion) {
		int sz = Math.max(1, size);
		dx = 0;
		dy = 0;
		boolean counted = moveSteps > 0;
		if (counted && motion != null) {
			motion.applyMotion(this);
		}
		boolean grid = direction >= 0 && direction < 4;
		if (!grid) {
			// only cardinal moves are carried on to the grid
			stepping = false;
		}
		if (dx == 0 && dy == 0 && grid && !isAligned() && (counted || stepping)) {
			// carry on to the grid: along the way to the next line, on the other axis to the nearest
			dx = (short) clamp(gridLine(posX, STEP_X[direction]) - posX, sz);
			dy = (short) clamp(gridLine(posY, STEP_Y[direction]) - posY, sz);
		}
		if (dx != 0 || dy != 0) {
			Actor blocker = blockerAt(map, posX + dx, posY + dy);
			if (blocker != null) {
				dx = 0;
				dy = 0;
				if (isAligned()) {
					// refused before it started: nothing moves; the player faces the actor in the way
					if (kind == 0) {
						link(map, blocker);
						moveSteps = 0;
						moveProgress = 0;
					}
				} else {
					moveState = 1;
				}
				// the step is tried again next tick
				return;
			}
			posX += dx;
			posY += dy;
			if (moveState == 1) {
				moveState = 0;
			}
			if (grid) {
				stepping = true;
				destX = gridLine(posX, STEP_X[direction]);
				destY = gridLine(posY, STEP_Y[direction]);
			} else {
				destX = posX;
				destY = posY;
			}
			if (isAligned()) {
				stepping = false;
				destX = posX;
				destY = posY;
				if (kind == 0) {
					// not ready while reset runs, so that the player does not link itself
					ready = false;
				}
				if (motion != null) {
					motion.reset(this);
				}
			}
		} else if (counted && grid && isAligned() && kind == 0) {
			// a wall ahead: drop a link to an actor that is no longer faced
			link(map, null);
		}
		if (counted) {
			if (moveProgress > 0) {
				moveProgress--;
			}
			if (moveProgress == 0) {
				moveSteps--;
			}
		}
	}

	private static int clamp(int v, int limit) {
		return Math.max(-limit, Math.min(limit, v));
	}

	/** The 24 px grid line from p: the next one towards sign, or the nearest for sign 0. */
	private static int gridLine(int p, int sign) {
		int r = (p % 24 + 24) % 24;
		if (r == 0) {
			return p;
		}
		int below = p - r;
		if (sign < 0) {
			return below;
		}
		if (sign > 0) {
			return below + 24;
		}
		return r < 12 ? below : below + 24;
	}

	/** The actor that keeps this one from standing at x, y, or null. */
	private Actor blockerAt(GameMap map, int x, int y) {
		if (noClip || !enabled) {
			return null;
		}
		Vector solids = map.solidActors;
		for (int i = 0; i < solids.size(); i++) {
			Actor a = (Actor) solids.elementAt(i);
			if (blocks(a, x, y)) {
				return a;
			}
		}
		Actor player = map.player;
		if (kind != 0 && kind != 2 && player != null && blocks(player, x, y)) {
			return player;
		}
		return null;
	}

	/** a takes its cell and the cell it walks into; an actor already overlapping a is let go. */
	private boolean blocks(Actor a, int x, int y) {
		if (a == this || a.visibleFlag == 0 || !a.enabled || a.noClip || overlaps(a, posX, posY)) {
			return false;
		}
		return GameUtil.rectsOverlap(x, y, 24, 24, a.posX, a.posY, 24, 24)
				|| GameUtil.rectsOverlap(x, y, 24, 24, a.destX, a.destY, 24, 24);
	}

	private static boolean overlaps(Actor a, int x, int y) {
		return GameUtil.rectsOverlap(x, y, 24, 24, a.posX, a.posY, 24, 24)
				|| GameUtil.rectsOverlap(x, y, 24, 24, a.destX, a.destY, 24, 24);
	}

	/**
	 * Links the player to the ready actor it faces (as InputBehavior.reset does for an actor on its
	 * cell); null drops the link unless the linked actor still overlaps the player.
	 */
	private void link(GameMap map, Actor target) {
		short old = linkId;
		if (target != null) {
			if (!target.ready || target.id == -1 || target.id == old) {
				return;
			}
			linkId = target.id;
			if (target.interactive) {
				target.setActivated(true);
			}
		} else {
			Actor current = old == -1 ? null : map.findSpriteById(old);
			if (old == -1 || current != null && GameUtil.rectsOverlap(posX, posY, 24, 24, current.posX, current.posY, 24, 24)) {
				return;
			}
			linkId = -1;
		}
		Actor previous = old == -1 ? null : map.findSpriteById(old);
		if (previous != null) {
			previous.setActivated(false);
		}
	}

	/** Draws the sprite with its frame origin at the cell's top left on screen. */
	public void paint(Graphics g, int offsetX, int offsetY) {
		redraw = false;
		if (visibleFlag == 0) {
			return;
		}
		int x = posX - offsetX;
		int y = posY - offsetY;
		sprite.paint(g, x, y);
		if (marked && sprite.frames != null) {
			// a small marker over the head
			int top = y + sprite.frames[sprite.currentFrame()][4] - 8;
			g.setColor(0xFFE040);
			g.fillTriangle(x + 7, top, x + 17, top, x + 12, top + 6);
		}
	}
}
