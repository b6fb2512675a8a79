package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen effect of command 9 (and 98, 100). Kind 0 fades to the effect's colour (black by
 * default) over FADE_TICKS ticks and stays; kind 1 starts in that colour, fades it out over
 * FADE_TICKS ticks and expires; kind 8 (queued before a battle) fades to the colour and expires,
 * so that the battle command after it runs. Other kinds draw nothing yet. Every kind expires once duration
 * ticks have passed.
 */
public class TimedEffect {

    private static final int FADE_TICKS = 8;

    public int id;
    public int kind;
    /** The engine state it was made in; ScriptEngine.paintEffects draws it only in that state. */
    public byte scene;
    /**
     * Set while the effect holds one activeCount and one pendingCount of the engine: from the
     * start when blocking, or from command 98. They are given back once, when the effect ends.
     */
    public boolean active;
    /** Cover strength, 0 (none) to 15 (opaque). */
    public byte alpha;
    public boolean expired;

    private int color;
    private int duration;
    private int ticks;
    private int[] row;

    public TimedEffect(int scene, int id, int kind, boolean blocking, int color, int duration) {
        this.scene = (byte) scene;
        this.id = id;
        this.kind = kind;
        this.color = color & 0xFFFFFF;
        this.duration = duration;
        if (kind == 1) {
            alpha = 15;
        }
        if (blocking) {
            ScriptEngine engine = Midlet.game.scriptEngine;
            engine.activeCount++;
            engine.pendingCount++;
            active = true;
        }
    }

    public void update() {
        if (expired) {
            return;
        }
        ticks++;
        switch (kind) {
            case 0, 8 -> {
                alpha = (byte) (15 * Math.min(ticks, FADE_TICKS) / FADE_TICKS);
                if (ticks >= FADE_TICKS) {
                    release();
                    expired = kind == 8;
                }
            }
            case 1 -> {
                alpha = (byte) (15 - 15 * Math.min(ticks, FADE_TICKS) / FADE_TICKS);
                if (ticks >= FADE_TICKS) {
                    expired = true;
                }
            }
            default -> {
            }
        }
        if (ticks >= duration) {
            expired = true;
        }
        if (expired) {
            release();
        }
    }

    public void paint(Graphics g) {
        if ((kind != 0 && kind != 1 && kind != 8) || alpha <= 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        if (alpha >= 15) {
            g.setColor(color);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if (row == null) {
            row = new int[240];
        }
        int argb = (alpha * 17) << 24 | color;
        if (row[0] != argb) {
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
        }
        for (int y = 0; y < 320; y++) {
            g.drawRGB(row, 0, 240, 0, y, 240, 1, true);
        }
    }

    public void finish() {
        release();
    }

    public void dispose() {
        release();
        row = null;
    }

    /**
     * Gives back the engine counts this effect holds, once.
     */
    private void release() {
        if (active) {
            active = false;
            ScriptEngine engine = Midlet.game.scriptEngine;
            engine.activeCount--;
            engine.pendingCount--;
        }
    }
}
