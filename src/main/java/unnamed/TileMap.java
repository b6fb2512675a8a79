package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a scene and the camera over it. Tiles are 24 px. The visible tiles are kept in
 * a ring buffer image (target) one column and one row larger than the screen: the first visible
 * column sits at shiftX in it, the next at shiftX + 24 (wrapping at mapWidth), and so on, and
 * GameMap scrolls it by redrawing one column or row. An axis on which the map is not larger than
 * the screen is locked: the map is drawn centred in the buffer and the camera does not move.
 * <p>
 * File "/mapdata/N.map": short columns, short rows, then columns * rows bytes each of layer 0,
 * layer 0 flags, layer 1, layer 1 flags and the walk levels (tiles), row by row.
 */
public final class TileMap {

	/** Camera position in map pixels (negative on a locked axis: the centring margin). */
	public int offsetX, offsetY;
	public short shiftX, shiftY;
	/** Ring buffer size: (240 / 24 + 1) * 24 by (ceil(320 / 24) + 1) * 24. */
	public short mapWidth = 264, mapHeight = 360;
	public short firstColumn, firstRow;
	public short visibleColumns, visibleRows;
	public boolean lockX, lockY;
	public int pixelWidth, pixelHeight;
	public short columns, rows;
	public byte[] layer0, layer0Flags, layer1, layer1Flags;
	/** Walk levels, signed: 255 (-1) always blocks; see Behavior.isWalkable. */
	public byte[] tiles;
	/** The tile set (mappic/N), set by ScriptEngine. */
	public Image image;
	public String imageName;
	public short tilesPerRow;
	public Image target;
	private Graphics buffer;
	/** The .map path loaded last. */
	public String path;
	/** Set when a map is loaded and the buffer not yet drawn for it. */
	public boolean dirty;
	/** Set once the buffer has been drawn for the loaded map. */
	public boolean ready;

	public TileMap() {
		graphics();
	}

	private Graphics graphics() {
		if (target == null) {
			target = Image.createImage(mapWidth, mapHeight);
			buffer = target.getGraphics();
		}
		return buffer;
	}

	public void load(String path) {
		GameUtil.beginRead(path);
		try {
			columns = GameUtil.readShort();
			rows = GameUtil.readShort();
			int n = columns * rows;
			layer0 = readBytes(n);
			layer0Flags = readBytes(n);
			layer1 = readBytes(n);
			layer1Flags = readBytes(n);
			tiles = readBytes(n);
		} finally {
			GameUtil.endRead();
		}
		this.path = path;
		pixelWidth = columns * 24;
		pixelHeight = rows * 24;
		lockX = pixelWidth <= 240;
		lockY = pixelHeight <= 320;
		visibleColumns = (short) Math.min(columns, mapWidth / 24);
		visibleRows = (short) Math.min(rows, mapHeight / 24);
		firstColumn = 0;
		firstRow = 0;
		shiftX = 0;
		shiftY = 0;
		dirty = true;
		ready = false;
	}

	private static byte[] readBytes(int n) {
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++) {
			data[i] = GameUtil.readByte();
		}
		return data;
	}

	/**
	 * Centres the camera on the 24 px cell at x, y, clamped to the map. A locked axis takes minus
	 * its margin, so that actors (drawn at pos - offset) land on the centred map.
	 */
	public void setPosition(int x, int y) {
		if (lockX) {
			offsetX = -((240 - pixelWidth) >> 1);
		} else {
			offsetX = Math.max(0, Math.min(x + 12 - 120, pixelWidth - 240));
		}
		if (lockY) {
			offsetY = -((320 - pixelHeight) >> 1);
		} else {
			offsetY = Math.max(0, Math.min(y + 12 - 160, pixelHeight - 320));
		}
	}

	/** Redraws the whole ring buffer for the current camera, with the ring start at 0, 0. */
	public void update() {
		Graphics g = graphics();
		g.setClip(0, 0, mapWidth, mapHeight);
		g.setColor(0);
		g.fillRect(0, 0, mapWidth, mapHeight);
		firstColumn = lockX ? 0 : (short) (offsetX / 24);
		firstRow = lockY ? 0 : (short) (offsetY / 24);
		shiftX = 0;
		shiftY = 0;
		// the same margins GameMap adds when it scrolls the other axis
		int marginX = lockX ? 240 - pixelWidth >> 1 : 0;
		int marginY = lockY ? 320 - pixelHeight >> 1 : 0;
		for (int r = 0; r < visibleRows; r++) {
			for (int c = 0; c < visibleColumns; c++) {
				drawTile(firstRow + r, firstColumn + c, marginX + c * 24, marginY + r * 24);
			}
		}
		dirty = false;
		ready = true;
	}

	/** Clears the buffer cell at x, y and draws cell (row, col) of layers 0 and 1 into it. */
	public void drawTile(int row, int col, int x, int y) {
		Graphics g = graphics();
		g.setClip(x, y, 24, 24);
		g.setColor(0);
		g.fillRect(x, y, 24, 24);
		if (row >= 0 && row < rows && col >= 0 && col < columns && layer0 != null) {
			int i = row * columns + col;
			drawImageTile(g, layer0[i], x, y);
			drawImageTile(g, layer1[i], x, y);
		}
		g.setClip(0, 0, mapWidth, mapHeight);
	}

	/** Tile t of the tile set at x, y inside the current clip; a negative t draws nothing. */
	private void drawImageTile(Graphics g, int t, int x, int y) {
		if (t < 0 || image == null || tilesPerRow <= 0) {
			return;
		}
		int sx = t % tilesPerRow * 24;
		int sy = t / tilesPerRow * 24;
		g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
	}
}
