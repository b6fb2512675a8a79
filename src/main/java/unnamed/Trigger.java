/*
 * Holds a trigger's area, kind, level, scripts and enabled flag.
 */
package unnamed;

public final class Trigger {
	
	public byte level;
	public short startX, startY;
	public short width, height;
	public byte kind;
	public String[][] scripts;
	public boolean enabled;
	
}
