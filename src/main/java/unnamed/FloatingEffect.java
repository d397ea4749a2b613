/*
 * Moves an effect by (dx, dy) on every update and removes it after lifetime updates. Kind 0 cycles
 * through the frames images. Kind 1, which start always sets, draws value as shadowed text with
 * the given renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingEffect {

    public int x;
    public int y;
    public int dx;
    public int dy;
    public Image[] frames;
    public int frame;
    public int lifetime;
    public int age;
    public int value;
    public int kind;
    public boolean alive;
    public FontRenderer textPainter;

    public FloatingEffect() {
        x = 0;
        y = 0;
        dx = 0;
        dy = 0;
        frame = 0;
        lifetime = 0;
        age = 0;
        alive = false;
    }

    public final void start(int sx, int sy, int vx, int vy, int duration, int label, FontRenderer font) {
        x = sx;
        y = sy;
        dx = vx;
        dy = vy;
        lifetime = duration;
        age = 0;
        frame = 0;
        value = label;
        kind = 1;
        textPainter = font;
        alive = true;
    }

    public final void update() {
        if (!alive) {
            return;
        }
        // Age counts up before the move. With lifetime 3, the effect moves twice and the third
        // update clears alive, so a lifetime of 0 or 1 ends at the first update.
        age++;
        if (age >= lifetime) {
            alive = false;
            return;
        }
        x += dx;
        y += dy;
        if (kind == 0) {
            frame++;
            if (frame == frames.length) {
                frame = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        if (!alive) {
            return;
        }
        if (kind == 0) {
            g.drawImage(frames[frame], x, y, 3);
        }
        if (kind == 1) {
            // The shadow is on only for this draw, and the renderer is left with the shadow off
            // afterwards.
            textPainter.shadowEnabled = true;
            textPainter.drawString(String.valueOf(value).toString(), x, y, g);
            textPainter.shadowEnabled = false;
        }
    }
}
