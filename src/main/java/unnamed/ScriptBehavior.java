package unnamed;

public final class ScriptBehavior extends Behavior {

	public ScriptBehavior(Game game) {
		super(game);
	}
	
	public final void update(Actor actor) {
		// Evaluate command code if found, otherwise continue or advance on ignored index
		while(actor.script != null && !actor.scriptHalted) {
			Script s = actor.script;
			String[] lines = (String[])s.commands.elementAt(s.index);
			// The index wraps, so after its last line a script starts over, e.g. size 3 and index
			// 2 give 0.
			s.index = ++s.index % s.commands.size();
			int code = GameUtil.commandCode(lines[0]);
			if (code == -1) {
				continue;
			}
			boolean finished = true;
			switch(code) {
				case 25: // decrement pending count
					game.scriptEngine.pendingCount--;
					break;
				case 59: // increment pending count
					game.scriptEngine.pendingCount++;
					break;
				case 12: // set animation state
					actor.setAnimState(Integer.parseInt(lines[1]));
					break;
				case 56: // set animation state (byte)
					actor.setAnimState((byte)Integer.parseInt(lines[1]));
					break;
				case 7: // call script
					game.scriptEngine.callScript(Integer.parseInt(lines[1]));
					break;
				case 55: // set facing
					actor.setFacing((byte)Integer.parseInt(lines[1]));
					break;
				case 57: // face while moving
					actor.faceMovement = Integer.parseInt(lines[1]) == 1;
					break;
				case 61: // take direction from facing, halt script
					actor.direction = actor.findFacing();
					actor.scriptHalted = true;
					break;
				case 58: // no-clip
					actor.noClip = Integer.parseInt(lines[1]) == 1;
					break;
				case 60: // face current direction
					actor.setFacing(actor.direction);
					break;
				case 90: // diagonal move to <endx> <endy>
				{
					int dx = Integer.parseInt(lines[1]) - actor.posX;
					int dy = Integer.parseInt(lines[2]) - actor.posY;
					int step = 1;
					// Step length is half the size when the gaps are equal or |dx| exceeds |dy| by
					// more than 48, else 1. Example: dx 24, dy 48 gives step 1, stepX 1, stepY 2
					// and 24 steps.
					if (Math.abs(dx) == Math.abs(dy) || Math.abs(dx) - Math.abs(dy) > 48) {
						step = actor.size >> 1;
					}
					boolean faceHorizontal = false;
					if (Math.abs(dx) == Math.abs(dy)) {
						// Even diagonal
						actor.stepX = (short)(GameUtil.sign(dx) * step);
						actor.stepY = (short)(GameUtil.sign(dy) * step);
						faceHorizontal = Integer.parseInt(lines[3]) == 0;
					} else if (Math.abs(dx) < Math.abs(dy)) {
						// X2
						actor.stepX = (short)(GameUtil.sign(dx) * step);
						actor.stepY = (short)(GameUtil.sign(dy) * Math.abs(dy / (dx / Math.abs(actor.stepX))));
					} else {
						// Y2
						faceHorizontal = true;
						actor.stepY = (short)(GameUtil.sign(dy) * step);
						actor.stepX = (short)(GameUtil.sign(dx) * Math.abs(dx / (dy / Math.abs(actor.stepY))));
					}
					// Direction 4 makes the base applyMotion copy stepX and stepY.
					actor.direction = 4;
					// Face direction
					if (actor.faceMovement) {
						byte diagFace;
						// faceHorizontal picks a horizontal facing from dx, otherwise a vertical one
						// from dy.
						if (faceHorizontal) {
							diagFace = (dx < 0 ? (byte)3 : (byte)1);
						} else {
							diagFace = (dy < 0 ? (byte)0 : (byte)2);
						}
						actor.setFacing(diagFace);
					}
					actor.moveSteps = (short)Math.abs(dx / actor.stepX);
					actor.moveProgress = 0;
					finished = false;
				}
				break;
				case 50: // wait
					// Direction 10 matches no motion case; an argument of 2 with size 8 presets
					// moveProgress to 6.
					actor.direction = 10;
					actor.moveSteps = 1;
					actor.moveProgress = (short)(Integer.parseInt(lines[1]) * 24 / actor.size);
					finished = false;
					break;
				case 51: // horizontal move by <dx>
				case 52: // horizontal move to <endx>
				{
					int dx = Integer.parseInt(lines[1]);
					if (code == 52) {
						dx -= actor.posX;
					}
					actor.direction = dx > 0 ? (byte)1 : (byte)3;
					if (actor.faceMovement) {
						actor.setFacing(actor.direction);
					}
					// Truncates to whole steps: dx 50 with size 12 gives 4 steps, and dx 0 gives
					// west with no steps.
					actor.moveSteps = (short)Math.abs(dx / actor.size);
					actor.moveProgress = 0;
					finished = false;
				}
				break;
				case 53: // vertical move by <dy>
				case 54: // vertical move to <endy>
				{
					int dy = Integer.parseInt(lines[1]);
					if (code == 54) {
						dy -= actor.posY;
					}
					actor.direction = dy > 0 ? (byte)2 : (byte)0;
					if (actor.faceMovement) {
						actor.setFacing(actor.direction);
					}
					actor.moveSteps = (short)Math.abs(dy / actor.size);
					actor.moveProgress = 0;
					finished = false;
				}
				break;
				default:
					finished = false;
					break;
			}
			// Stop at commands that take time
			if (!finished) {
				break;
			}
		}
	}
}
