package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen colour effect of commands 9, 98 and 100, kept in the engine's list (drawn over
 * everything) or the map's (drawn over the actors, under the message box). Kinds:
 * <ul>
 * <li>0 fades to the colour and stays;</li>
 * <li>1 starts in the colour, fades it out and ends;</li>
 * <li>2 a colour layer that fades in to its alpha and stays;</li>
 * <li>3 and 4 a colour layer shown at its alpha at once (4 is command 100's map layer);</li>
 * <li>7 (command 98) fades what is shown away and ends;</li>
 * <li>8 the battle transition: two white flashes, then the colour closes in from the top and
 * the bottom, and it ends.</li>
 * </ul>
 * Any kind ends once duration ticks have passed; 0 sets no limit.
 */
public final class TimedEffect {

    /** Fades move the shown strength by this much a tick: 0 to 15 in 8 ticks. */
    private static final int FADE_STEP = 2;
    private static final int FLASH_TICKS = 6;
    private static final int WIPE_TICKS = 10;

    public int id;
    public int kind;
    /** The engine state it was made in; ScriptEngine.paintEffects draws it only in that state. */
    public byte scene;
    /**
     * Set while the effect holds one activeCount and one pendingCount of the engine: from the
     * start when blocking, or from a blocking command 98. Kinds 0, 2, 3 and 4 give them back
     * when they are up, the others when they end (finish).
     */
    public boolean active;
    /** Strength of the colour, 1 to 15 (opaque); command 100 sets it for its layers. */
    public byte alpha = 15;
    public boolean expired;

    private int color;
    private int duration;
    private int ticks;
    /** The strength drawn now, 0 to alpha. */
    private int shown;
    private Image strip;
    private int stripLevel;

    public TimedEffect(int scene, int id, int kind, boolean blocking, int color, int duration) {
        this.scene = (byte) scene;
        this.id = id;
        this.kind = kind;
        this.color = color & 0xFFFFFF;
        this.duration = duration;
        if (kind == 1) {
            shown = alpha;
        }
        if (blocking) {
            ScriptEngine engine = Midlet.game.scriptEngine;
            engine.activeCount++;
            engine.pendingCount++;
            active = true;
        }
    }

    public void update() {
        ticks++;
        switch (kind) {
            case 0, 2 -> {
                shown = Math.min(shown + FADE_STEP, alpha);
                if (shown == alpha) {
                    release();
                }
            }
            case 1, 7 -> {
                shown = Math.max(shown - FADE_STEP, 0);
                expired = shown == 0;
            }
            case 3, 4 -> {
                shown = alpha;
                release();
            }
            case 8 -> expired = ticks > FLASH_TICKS + WIPE_TICKS + 1;
            default -> {
            }
        }
        if (duration > 0 && ticks >= duration) {
            expired = true;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (kind == 8) {
            if (ticks <= FLASH_TICKS) {
                // white for two ticks, none for two, white again
                if (ticks / 2 % 2 == 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 240, 320);
                }
                return;
            }
            int band = 160 * Math.min(ticks - FLASH_TICKS, WIPE_TICKS) / WIPE_TICKS;
            g.setColor(color);
            g.fillRect(0, 0, 240, band);
            g.fillRect(0, 320 - band, 240, band);
            return;
        }
        if (shown <= 0) {
            return;
        }
        if (shown >= 15) {
            g.setColor(color);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        // a 240 x 16 translucent strip, drawn 20 times; made again when the strength changes
        // (drawImage blends it in MicroEmulator, where drawRGB does not)
        if (strip == null || stripLevel != shown) {
            int[] pixels = new int[240 * 16];
            int argb = shown * 17 << 24 | color;
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            strip = Image.createRGBImage(pixels, 240, 16, true);
            stripLevel = shown;
        }
        for (int y = 0; y < 320; y += 16) {
            g.drawImage(strip, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Ends the effect's run: gives back the engine counts it still holds. */
    public void finish() {
        release();
    }

    public void dispose() {
        strip = null;
    }

    private void release() {
        if (active) {
            active = false;
            ScriptEngine engine = Midlet.game.scriptEngine;
            engine.activeCount--;
            engine.pendingCount--;
        }
    }
}
