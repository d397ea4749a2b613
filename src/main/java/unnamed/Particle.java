/*
 * A small dot that drifts left or stays put, with a random vertical speed that changes by its
 * gravity on each step. step advances it and reports whether it was still alive, and paint draws
 * it smaller as life runs out.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Particle {

    public int dx;
    public int dy;
    public int x;
    public int y;
    public int life;
    public int color;
    public int gravity;
    public static Random random;

    public Particle() {
        life = 0;
        random = new Random();
    }

    public final void spawn(int sx, int sy, int c, int inertia) {
        x = sx;
        y = sy;
        // dx ranges from 0 to 5 and dy from -3 to 3. nextInt can be negative, so life ranges from
        // 1 to 9.
        dx = (random.nextInt() & 15) % 6;
        dy = (random.nextInt() & 15) % 7 - 3;
        life = random.nextInt() % 5 + 5;
        color = c;
        // For example, inertia 20 gives gravity 2, inertia from 1 to 7 rounds up to 1, and 0 gives
        // no gravity.
        gravity = inertia >> 3;
        if (gravity == 0) {
            if (inertia > 0) {
                gravity = 1;
            }
            if (inertia < 0) {
                gravity = -1;
            }
        }
    }

    public final void paint(Graphics g) {
        if (life > 0) {
            // Size is (life + 2) / 2, so life 9 draws a 5-pixel round dot and life 1 a 1-pixel
            // dot.
            int s = life + 2;
            g.setColor(color);
            g.fillRoundRect(x, y, s >> 1, s >> 1, s >> 1, s >> 1);
        }
    }

    public final boolean step() {
        if (life > 0) {
            x -= dx;
            y += dy;
            dy += gravity;
            life--;
            return true;
        } else {
            return false;
        }
    }
}
