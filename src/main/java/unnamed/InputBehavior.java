package unnamed;

import java.util.Vector;

public final class InputBehavior extends Behavior {
	
	public InputBehavior(Game game) {
		super(game);
	}

	public final void update(Actor actor) {
		if (actor.paused || game.scriptEngine.waitingInput || !game.map.playerControl || game.scriptEngine.waitTicks != 0) {
			return;
		}
		// Reverse direction after a bump
		if (actor.moveState == 1) {
			actor.direction += 2;
			actor.direction %= 4;
			actor.moveState = 2;
			actor.moveSteps = (short)(24 / actor.size);
			game.scriptEngine.pendingCount++;
		// Otherwise read the pressed key once the actor is ready
		} else if (actor.moveState != 2) {
			if (!actor.ready) {
				return;
			}
			actor.moveSteps = 1;
			game.scriptEngine.refreshFlag = true;
			// Process key event
			switch(KeyInput.getKey()) {
				case 2:
					actor.direction = 2; // south
					break;
				case 4:
					actor.direction = 3; // west
					break;
				case 8:
					actor.direction = 1; // east
					break;
				case 1:
					actor.direction = 0; // north
					break;
				case 16:
					if (actor.linkId != -1) {
						// Turn the linked actor towards this one if it has interactions
						if (!game.scriptEngine.waitingInput) {
							Actor linked = game.scriptEngine.game.map.findSpriteById(actor.linkId);
							if (linked != null && linked.interactions != null && linked.interactions.length > 0) {
								// Faces the linked actor opposite this actor's direction, so it
								// turns towards this actor.
								linked.setFacing((actor.direction + 2) % 4);
								game.scriptEngine.waitingInput = true;
							} else {
								game.scriptEngine.waitingInput = false;
							}
						}
						KeyInput.consume();
					}
					actor.moveSteps = 0;
					break;
				case 256:
				case 512:
				case 1024:
				case 2048:
				case 32:
				case 64:
					// Array order is the hotkeyScripts index; without the HUD only the first four keys can
					// call scripts, and a script of -1 means none.
					int[] keys = { 256, 512, 1024, 2048, 32, 64 };
					int hotkeys = keys.length;
					if (!game.scriptEngine.showHud) {
						hotkeys -= 2;
					}
					for(int i = 0;i < hotkeys; i++) {
						if (KeyInput.getKey() == keys[i]) {
							if (game.scriptEngine.hotkeyScripts[i] != -1) {
								game.scriptEngine.callScript(game.scriptEngine.hotkeyScripts[i]);
							}
							break;
						}
					}
					actor.moveSteps = 0;
					KeyInput.consume();
					break;
				default:
					actor.moveSteps = 0;
					break;
			}
			actor.moveProgress = 0;
		}
		// Finish the bump reversal when no steps remain, otherwise face the movement direction
		if (actor.moveSteps == 0) {
			if (actor.moveState == 2) {
				game.scriptEngine.pendingCount--;
				actor.moveState = 0;
			}
		} else {
			// During a reversal the facing is left unchanged, so the actor backs away. Clearing
			// handled lets reset run its checks once after this move.
			if (actor.moveState == 0) {
				actor.setFacing(actor.direction);
			}
			actor.handled = false;
		}
	}

	public final void reset(Actor actor) {
		super.reset(actor);
		if (actor.handled) {
			return;
		}
		actor.handled = true;
		// Try to activate trigger
		if (game.scriptEngine.checkTrigger(actor, actor.posX, actor.posY)) {
			actor.setAnimState(0);
		}
		// Try to activate link
		short oldLinkId = (short)-1;
		Vector actors = game.scriptEngine.game.map.sprites;
		Actor target = null;
		// Scanning from the end means the last ready overlapping actor in the vector wins.
		for(int i = actors.size() - 1; i >= 0; i--) {
			Actor a = (Actor)actors.elementAt(i);
			if (a.ready && GameUtil.rectsOverlap(actor.posX, actor.posY, 24, 24, a.posX, a.posY, 24, 24)) {
				target = a;
				break;
			}
		}
		// oldLinkId carries the previous link so it can be deactivated below.
		if (target != null) {
			if (target.id != actor.linkId) {
				oldLinkId = actor.linkId;
				actor.linkId = target.id;
				if (target.interactive) {
					target.setActivated(true);
					target.linkedComponent.setState(1);
				}
			}
		} else if (actor.linkId != -1) {
			oldLinkId = actor.linkId;
			actor.linkId = (short)-1;
		}
		if (oldLinkId != -1) {
			Actor oldLinked = game.map.findSpriteById(oldLinkId);
			if (oldLinked != null) {
				oldLinked.setActivated(false);
			}
		}
	}
}
