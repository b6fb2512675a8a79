/*
 * Moves an enemy actor that chases the player when near, starts an encounter script on contact and
 * otherwise patrols, turning back after each tile. update picks a direction, including diagonal
 * codes 4 to 7, from the player's relative position. applyMotion turns that direction into a dx/dy
 * step after walkability checks from Behavior. getDirectionBits builds a mask of north 0x1, south
 * 0x2, west 0x4 and east 0x8, which the switch in update maps to direction codes.
 */
package unnamed;

public final class ChaseBehavior extends Behavior {
	
	public ChaseBehavior(Game game) {
		super(game);
	}

	/**
	 * true compares posX and adds west (0x4) or east (0x8), and false compares posY and adds
	 * north (0x1) or south (0x2). Equal coordinates add nothing.
	 */
	private int getDirectionBits(Actor actor, int bits, boolean horizontal) {
		Actor player = game.map.player;
		if (horizontal) {
			if (actor.posX > player.posX) {
				bits |= 0x4;
			} else if (actor.posX < player.posX) {
				bits |= 0x8;
			}
		} else {
			if (actor.posY > player.posY) {
				bits |= 0x1;
			} else if (actor.posY < player.posY) {
				bits |= 0x2;
			}
		}
		return bits;
	}

	public final void update(Actor actor) {
		// While the script engine is waiting, the actor freezes completely, including its cooldown
		// countdown.
		if (game.scriptEngine.waitTicks != 0) {
			return;
		}
		// After an encounter, waitTime counts down once per update, and ready comes back only when
		// it reaches zero.
		if (actor.waitTime > 0) {
			actor.waitTime--;
			if (actor.waitTime == 0) {
				actor.ready = true;
			}
			return;
		}
		// Chase the player when near, run the contact script on touch, otherwise patrol
		Actor player = game.map.player;
		// The actor acts only when its 24x48 box, which includes the tile above it, overlaps the
		// 240x320 view at the viewport offset.
		if (GameUtil.rectsOverlap(actor.posX, actor.posY - 24, 24, 48, game.map.viewport.offsetX, game.map.viewport.offsetY, 240, 320)) {
			// The player box is widened by 48 on each side to 120x120, so the chase starts within
			// about two tiles.
			if (player.enabled && GameUtil.rectsOverlap(actor.posX, actor.posY, 24, 24, player.posX - 48, player.posY - 48, 120, 120)) {
				short[][] encounters = game.map.encounterTable;
				if (!actor.alerted) {
					actor.alerted = true;
					actor.setAnimState(2);
					// The first alert shrinks size by one, which shortens later steps in
					// applyMotion.
					actor.size--;
				}
				// Contact uses the player box inset by one pixel (23x23), so edges that only touch
				// do not count.
				if (GameUtil.rectsOverlap(actor.posX, actor.posY, 24, 24, player.posX + 1, player.posY + 1, 23, 23)) {
					// Pick a weighted entry from the spawn table and queue it as a script
					int roll = GameUtil.randomInt(100);
					int total = 0;
					int entry = -1;
					// Column 0 holds weights that are summed until they pass the roll. For
					// example, with a roll of 45, weights 30 then 70 give totals 30 then 100, so
					// entry 1 is picked.
					for(int j = 0; j < encounters.length; j++) {
						total += encounters[j][0];
						if (roll < total) {
							entry = j;
							break;
						}
					}
					int count = encounters[entry].length - 1;
					String[] scriptLines = { "`70", "1", "1000", "1" };
					String[] lines = new String[count + scriptLines.length];
					for(int j = 0; j < scriptLines.length; j++) {
						lines[j] = scriptLines[j];
					}
					for(int j = 0; j < count; j++) {
						lines[j + scriptLines.length] = Integer.toString(encounters[entry][j + 1]);
					}
					game.scriptEngine.queueScript(lines, true);
					// These settings hold the actor still until the countdown above finishes.
					actor.waitTime = 500;
					actor.ready = false;
				} else {
					// Step towards the player
					int bits = 0;
					// Within one tile of the player, both axes are combined, which gives a
					// diagonal when both coordinates differ.
					if (GameUtil.rectsOverlap(actor.posX, actor.posY, 24, 24, player.posX - 24, player.posY - 24, 48, 48)) {
						bits = getDirectionBits(actor, bits, true);
						bits = getDirectionBits(actor, bits, false);
					} else {
						int dx = Math.abs(actor.posX - player.posX);
						int dy = Math.abs(actor.posY - player.posY);
						// Farther away, a diagonal is used only when the axis gaps differ by less
						// than size. For example, with size 8, dx 100 and dy 95 set both bits,
						// while dx 100 and dy 40 set only the horizontal one.
						if (Math.abs(dx - dy) < actor.size) {
							bits = getDirectionBits(actor, bits, true);
							bits = getDirectionBits(actor, bits, false);
						} else if (dx > dy) {
							bits = getDirectionBits(actor, bits, true);
						} else {
							bits = getDirectionBits(actor, bits, false);
						}
					}
					// Get direction from bitmask
					switch(bits) {
						// Any other mask, such as 0 when the positions match, keeps the current
						// direction.
						case 0x1:
							actor.direction = 0; // north
							break;
						case 0x2:
							actor.direction = 2; // south
							break;
						case 0x4:
							actor.direction = 3; // west
							break;
						case 0x5:
							actor.direction = 4; // north-west
							break;
						case 0x6:
							actor.direction = 6; // south-west
							break;
						case 0x8:
							actor.direction = 1; // east
							break;
						case 0x9:
							actor.direction = 5; // north-east
							break;
						case 0xa:
							actor.direction = 7; // south-east
							break;
					}
				}
			} else {
				boolean turnBack = false;
				if (actor.alerted) {
					// Return to idle
					actor.alerted = false;
					// Losing the player makes the current position the new patrol origin.
					actor.lastX = actor.posX;
					actor.lastY = actor.posY;
					actor.setAnimState(0);
					turnBack = true;
				}
				// Dividing by 24 means a turn happens once a whole tile separates the actor from
				// lastX/lastY.
				if (Math.abs((actor.posX - actor.lastX) / 24) > 0 || Math.abs((actor.posY - actor.lastY) / 24) > 0) {
					turnBack = true;
				}
				if (turnBack) {
					// Adding 2 modulo 4 swaps 0 with 2 and 1 with 3. Diagonals 4, 5, 6 and 7
					// become 2, 3, 0 and 1.
					actor.direction += 2;
					actor.direction %= 4;
					actor.setFacing(actor.direction);
				}
			}
			actor.redraw = true;
			actor.moveSteps = 1;
			actor.moveProgress = 0;
		}
	}

	/**
	 * North and west probe size pixels back, while south and east probe the first pixel of the
	 * next tile at +24. Codes other than 0 to 3 are always open.
	 */
	private boolean isDirectionOpen(Actor actor, int direction) {
		switch (direction) {
			case 0: // north
				return isWalkable(actor, actor.posX, actor.posY - actor.size);
			case 2: // south
				return isWalkable(actor, actor.posX, actor.posY + 24);
			case 1: // east
				return isWalkable(actor, actor.posX + 24, actor.posY);
			case 3: // west
				return isWalkable(actor, actor.posX - actor.size, actor.posY);
			default: 
				return true;
		}
	}

	public final boolean applyMotion(Actor actor) {
		actor.redraw = true;
		// This is half the size rounded up; for example, size 7 gives 4.
		int sdiv2 = actor.size + 1 >> 1;
		switch(actor.direction) {
			case 0: // north
				if (isDirectionOpen(actor, actor.direction)) {
					actor.dy = (short)(-actor.size);
				}
				break;
			case 2: // south
				if (isDirectionOpen(actor, actor.direction)) {
					actor.dy = (short)(actor.size);
				}
				break;
			case 1: // east
				if (isDirectionOpen(actor, actor.direction)) {
					actor.dx = (short)(actor.size);
				}
				break;
			case 3: // west
				if (isDirectionOpen(actor, actor.direction)) {
					actor.dx = (short)(-actor.size);
				}
				break;
			case 5: // north-east
				// A diagonal step needs the corner point and both cardinal neighbours to be open,
				// so it never cuts a blocked corner.
				if (isWalkable(actor, actor.posX + 24, actor.posY - sdiv2) &&
					isDirectionOpen(actor, 1) && 
					isDirectionOpen(actor, 0)) {
					actor.dx = (short)(sdiv2);
					actor.dy = (short)(-sdiv2);
				}
				break;
			case 4: // north-west
				if (isWalkable(actor, actor.posX - sdiv2, actor.posY - sdiv2) && 
					isDirectionOpen(actor, 3) && 
					isDirectionOpen(actor, 0)) {
					actor.dx = (short)(-sdiv2);
					actor.dy = (short)(-sdiv2);
				}
				break;
			case 7: // south-east
				if (isWalkable(actor, actor.posX + 24, actor.posY + 24) && 
					isDirectionOpen(actor, 1) && 
					isDirectionOpen(actor, 2)) {
					actor.dx = (short)(sdiv2);
					actor.dy = (short)(sdiv2);
				}
				break;
			case 6: // south-west
				if (isWalkable(actor, actor.posX - sdiv2, actor.posY + 24) && 
					isDirectionOpen(actor, 3) && 
					isDirectionOpen(actor, 2)) {
					actor.dx = (short)(-sdiv2);
					actor.dy = (short)(sdiv2);
				}
				break;
		}
		return actor.isAligned();
	}
}
