package unnamed;

/**
 * Behaviour "auto": the actor wanders a tile at a time, with random pauses, where it may walk and
 * within two tiles of where it was placed (lastX, lastY). It stands still while the script engine
 * waits for a talk to start or shows something blocking (activeCount above 0).
 */
public final class AutoBehavior extends Behavior {

	private static final int[] STEP_X = { 0, 1, 0, -1 };
	private static final int[] STEP_Y = { -1, 0, 1, 0 };

	public AutoBehavior(Game game) {
		super(game);
	}

	public final void update(Actor actor) {
		if (actor.moveState == 1) {
			// bumped half way: go back to the cell it came from
			actor.moveState = 0;
			actor.direction = (byte) ((actor.direction + 2) % 4);
			actor.moveSteps = 0;
			return;
		}
		if (!actor.ready || !actor.isAligned()) {
			return;
		}
		if (actor.moveSteps > 0) {
			// the step was refused (someone stands there): give up and wait a little
			actor.moveSteps = 0;
			actor.waitTime = 5 + GameUtil.randomInt(10);
			return;
		}
		if (actor.waitTime > 0) {
			actor.waitTime--;
			return;
		}
		if (game.scriptEngine.waitingInput || game.scriptEngine.activeCount > 0) {
			return;
		}
		actor.waitTime = 10 + GameUtil.randomInt(30);
		int first = GameUtil.randomInt(4);
		for (int i = 0; i < 4; i++) {
			int d = (first + i) % 4;
			int x = actor.posX + STEP_X[d] * 24;
			int y = actor.posY + STEP_Y[d] * 24;
			if (Math.abs(x - actor.lastX) <= 48 && Math.abs(y - actor.lastY) <= 48 && isWalkable(actor, x, y)) {
				actor.direction = (byte) d;
				actor.setFacing(d);
				actor.moveSteps = 1;
				actor.moveProgress = 0;
				return;
			}
		}
	}
}
