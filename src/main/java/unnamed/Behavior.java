package unnamed;

public class Behavior {

	public Game game;
	
	public Behavior(Game game) {
		this.game = game;
	}
	
	// Basic grid movement: probes walkability ahead and corrects misalignment on the other axis
	public boolean applyMotion(Actor actor) {
		// Distance past the last size grid line, or a full size when on it, e.g. posX 30 with size
		// 12 gives 6.
		short offX = (short)(actor.posX % actor.size);
		short offY = (short)(actor.posY % actor.size);
		// Probe walkability and potentially correct misalignment
		if (offX == 0) {
			offX = (short)(actor.size);
		}
		if (offY == 0) {
			offY = (short)(actor.size);
		}
		byte probe = 0;
		switch(actor.direction) {
			case 2: // south
			case 0: { // north
				// Probes both corners of the leading edge: 0x1 is the left or top one, 0x2 the
				// right or bottom one; 0x4 means off the 24 px grid on the other axis.
				int y = actor.direction == 0 ? actor.posY - offY : actor.posY + 24 - 1 + offY;
				if (isWalkable(actor, actor.posX, y)) probe |= 0x1;
				if (isWalkable(actor, actor.posX + 24 - 1, y)) probe |= 0x2;
				if (actor.posX % 24 != 0) probe |= 0x4;
				break;
			}
			case 3: // west
			case 1: { // east
				int x = actor.direction == 3 ? actor.posX - offX : actor.posX + 24 - 1 + offX;
				if (isWalkable(actor, x, actor.posY)) probe |= 0x1;
				if (isWalkable(actor, x, actor.posY + 24 - 1)) probe |= 0x2;
				if (actor.posY % 24 != 0) probe |= 0x4;
				break;
			}
			case 4:
				// Custom movement uses the precomputed step
				actor.dx = actor.stepX;
				actor.dy = actor.stepY;
				break;
		}
		// Move on by keeping the true direction, or correct movement on the other axis
		if (actor.isAligned()) {
			if ((probe & 0x3) != 0) {
				// Face obstacle head-on or on diagonal, move on other axis, don't handle corners until intersecting
				boolean bothOpen = (probe & 0x3) == 0x3;
				boolean firstOpen = (probe & 0x1) == 0x1;
				boolean offGrid = (probe & 0x4) == 0x4;
				switch(actor.direction) {
					case 0: { // north
						if (bothOpen) {
							actor.dy = (short)(offY * -1);
						} else if (offGrid) {
							actor.dx = (short)(offX * (firstOpen ? -1 : 1));
						}
						break;
					}
					case 2: { // south
						if (bothOpen) {
							actor.dy = (short)(offY * 1);
						} else if (offGrid) {
							actor.dx = (short)(offX * (firstOpen ? -1 : 1));
						}
						break;
					}
					case 1: { // east
						if (bothOpen) {
							actor.dx = (short)(offX * 1);
						} else if (offGrid) {
							actor.dy = (short)(offY * (firstOpen ? -1 : 1));
						}
						break;
					}
					case 3: { // west
						if (bothOpen) {
							actor.dx = (short)(offX * -1);
						} else if (offGrid) {
							actor.dy = (short)(offY * (firstOpen ? -1 : 1));
						}
						break;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	public final boolean isWalkable(Actor actor, int x, int y) {
		TileMap map = game.map.viewport;
		if (x < 0 || x >= map.pixelWidth || y < 0 || y >= map.pixelHeight) {
			return false;
		}
		// Map bounds still apply to no-clip and disabled actors.
		if (actor.noClip || !actor.enabled) {
			return true;
		}
		// Determine walkability from the difference between source and destination raw tile values
		int csx = actor.posX / 24;
		int csy = actor.posY / 24;
		int dtx = x / 24;
		int dty = y / 24;
		boolean blocked = false;
		if (dtx >= 0 && dtx < map.columns && dty >= 0 && dty < map.rows) {
			int ti = dty * map.columns + dtx;
			int tt = map.tiles[ti];
			// Tile bytes are signed; adding 256 gives 0-255, and 255 always blocks.
			if (tt < 0) {
				tt += 256;
				if (tt == 255) {
					blocked = true;
				}
			}
			if (!blocked) {
				ti = csy * map.columns + csx;
				int st = map.tiles[ti];
				if (st < 0) {
					st += 256;
				}
				// Otherwise source and destination values may differ by at most 1, e.g. 3 to 4
				// passes and 3 to 5 blocks.
				blocked = Math.abs(tt - st) > 1;
			}
		} else {
			blocked = true;
		}
		return !blocked;
	}

	// Does nothing by default
	public void update(Actor actor) {
	}
	
	// Safe default, resets actor trigger
	public void reset(Actor actor) {
		actor.triggerKind = -1;
	}
}
