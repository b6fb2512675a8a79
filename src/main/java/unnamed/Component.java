package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
	
	public byte index = -1;
	public Game game;
	
	/**
	 * Skips ASCII and ideographic spaces; anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public static final void drawChar(Graphics g, char c, int x, int y) {
		if (c == ' ' || c == '　') {
			return;
		}
		g.drawChar(c, x, y, 20);
	}
	
	public void paint(Graphics g) {
	}
	
	public void update() {
	}

	public void activate() {
	}
	
	public void deactivate() {
	}

	public void setState(int state) {
	}
	
	public void keyPressed(int key) {
	}
	
	/**
	 * Returns the text unchanged by default.
	 * @param item the item being translated
	 * @param text the text to localize
	 */
	public String localize(TextItem item, String text) {
		return text;
	}
}
