package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite bank: rectangles of one image (modules), frames built of modules, and actions that
 * play frames for a number of ticks each. File "/sprite/<name>.bin", image "sprite/<name>":
 * <pre>
 * byte M, M x shortArray {x, y, w, h}
 * byte F, F x shortArray {n, 0, 0, 0, top, bottom, left, right, n x {module, dx, dy, param}}
 * byte A, A x shortArray {frame, ticks, frame, ticks, ...}
 * </pre>
 */
public final class ImageBank {

	public String name;
	public Image image;
	public short[][] modules;
	public short[][] frames;
	private short[][] actions;
	/** Where paint(g) draws; see recenter(). */
	public short offsetX, offsetY;
	public int action;
	/** Set when the last loop of the action has ended; the last frame stays. */
	public boolean finished;
	/** Plays left; -1 loops for ever. */
	private int loops = -1;
	private int index;
	private int ticks;

	/**
	 * Reads the bank with its own stream, not the GameUtil reader: actors load their banks while
	 * ScriptEngine is still reading a scene through that reader. A missing file leaves one empty
	 * frame, so a bank can always be asked for its current frame.
	 */
	public void load(String name) {
		this.name = name;
		modules = new short[0][];
		frames = new short[][] { new short[8] };
		actions = new short[][] { new short[] { 0, 1 } };
		InputStream stream = ImageBank.class.getResourceAsStream("/sprite/" + name + ".bin");
		if (stream != null) {
			DataInputStream in = new DataInputStream(stream);
			try {
				short[][] m = readTable(in);
				short[][] f = readTable(in);
				short[][] a = readTable(in);
				modules = m;
				if (f.length > 0) {
					frames = f;
				}
				if (a.length > 0) {
					actions = a;
				}
			} catch (IOException e) {
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		image = ResourceLoader.getCachedImage("sprite/" + name);
		action = 0;
		loops = -1;
		index = 0;
		ticks = 0;
		finished = false;
	}

	private static short[][] readTable(DataInputStream in) throws IOException {
		short[][] table = new short[in.readUnsignedByte()][];
		for (int i = 0; i < table.length; i++) {
			short[] row = new short[in.readUnsignedByte()];
			for (int j = 0; j < row.length; j++) {
				row[j] = in.readShort();
			}
			table[i] = row;
		}
		return table;
	}

	public void release() {
		if (name != null) {
			ResourceLoader.unloadImage("sprite/" + name);
		}
		image = null;
		modules = null;
		frames = null;
		actions = null;
	}

	/** Draws every entry of frame f with the frame origin at x, y. */
	public void paintFrame(Graphics g, int f, int x, int y) {
		if (image == null || frames == null || f < 0 || f >= frames.length) {
			return;
		}
		short[] frame = frames[f];
		for (int i = 0; i < frame[0]; i++) {
			int base = 8 + 4 * i;
			short[] m = modules[frame[base]];
			g.drawRegion(image, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE, x + frame[base + 1], y + frame[base + 2],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paint(Graphics g, int x, int y) {
		paintFrame(g, currentFrame(), x, y);
	}

	public void paint(Graphics g) {
		paint(g, offsetX, offsetY);
	}

	/** One tick of the current action. */
	public void update() {
		if (actions == null || finished) {
			return;
		}
		short[] a = actions[action];
		int count = a.length / 2;
		if (count == 0) {
			return;
		}
		if (++ticks < a[2 * index + 1]) {
			return;
		}
		ticks = 0;
		if (++index < count) {
			return;
		}
		if (loops > 0) {
			loops--;
		}
		if (loops != 0) {
			index = 0;
		} else {
			// the last frame stays
			index = count - 1;
			finished = true;
		}
	}

	/** Starts action a from its first frame; the loop count is kept. */
	public void setAction(int a) {
		if (actions != null && (a < 0 || a >= actions.length)) {
			a = 0;
		}
		action = a;
		index = 0;
		ticks = 0;
		finished = false;
	}

	public void setLoops(int n) {
		loops = n;
	}

	public short currentFrame() {
		if (actions == null || actions[action].length < 2) {
			return 0;
		}
		return actions[action][2 * index];
	}

	public short height(int f) {
		return (short) (frames[f][5] - frames[f][4]);
	}

	public short frameCount(int a) {
		return (short) (actions[a].length / 2);
	}

	public short frameAt(int a, int i) {
		return actions[a][2 * i];
	}

	/** The ticks that frame f is shown in action a (its first appearance), 0 when it is not there. */
	public short frameDuration(int a, int f) {
		short[] pairs = actions[a];
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i] == f) {
				return pairs[i + 1];
			}
		}
		return 0;
	}

	/** The param of entry i of frame f (k = 0). */
	public short frameParam(int f, int i, int k) {
		return frames[f][8 + 4 * i + 3 + k];
	}

	/** Moves offsetX/offsetY so that the current frame's box is centred on the point they held. */
	public void recenter() {
		short[] f = frames[currentFrame()];
		offsetX -= (f[6] + f[7]) / 2;
		offsetY -= (f[4] + f[5]) / 2;
	}
}
