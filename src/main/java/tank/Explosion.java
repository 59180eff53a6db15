/*
 * Draws an explosion as three particles scattered around a tile-aligned point, each playing a
 * three-frame strip from GameView.explosionImages. Each paint draws the base sprite, respawns
 * spent particles at new offsets, then draws every particle and counts it down.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Explosion extends Animated {

    // per particle: frames left, x offset, y offset
    private int[][] particles = new int[][]{new int[3], new int[3], new int[3]};
    long lastTime = 0;

    private int spread = 0;
    boolean randomized = false;

    /**
     * Position is tile-based: column 2 with 16-pixel tiles gives posX 32.
     */
    public Explosion(Image image, int column, int row) {
        super(image, 2, 2);
        this.posX = column * Config.tileWidth;
        this.posY = row * Config.tileHeight;
        cellCount = 3;
        hitWidth = 15;
        hitHeight = 15;
        visible = true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.active) {
            for (int i = 0; i < 3; ++i) {
                // A count of 0 marks a particle as spent; all three start at 0, so the first paint
                // places every particle.
                if (this.particles[i][0] == 0) {
                    this.particles[i][0] = 3;


                    if (randomized) {
                        this.particles[i][1] = Util.randomInt(0, this.width);
                        this.particles[i][2] = Util.randomInt(0, this.height);
                    } else {
                        // Each respawn here widens the scatter by 2 pixels past each edge until
                        // spread reaches width, so the cloud grows outward.
                        this.particles[i][1] = Util.randomInt(-spread, this.width + spread);
                        this.particles[i][2] = Util.randomInt(-spread, this.height + spread);

                        if (spread < width) {
                            spread += 2;
                        }
                    }


                }
            }

            for (int i = 0; i < 3; ++i) {
                int frameWidth = GameView.explosionImages[i].getWidth() / 3;
                int frameHeight = GameView.explosionImages[i].getHeight();
                int drawX = this.particles[i][1] - frameWidth / 2 + this.posX + GameView.stage.offsetX;
                int drawY = this.particles[i][2] - frameHeight / 2 + this.posY + GameView.stage.offsetY;
                GameView.setClip(g, drawX, drawY, frameWidth, frameHeight);
                // Shifting the strip left by (count - 1) frame widths shows frame 2 at count 3 and
                // frame 0 at count 1.
                GameView.drawImage(g, GameView.explosionImages[i], drawX - (this.particles[i][0] - 1) * frameWidth, drawY, 0);


                if (!randomized) {
                    --this.particles[i][0];
                } else {
                    // Randomized particles age only on paints where the clock is a multiple of 4,
                    // so they linger longer.
                    if (System.currentTimeMillis() % 4 == 0) {
                        --this.particles[i][0];
                    }
                }

            }

            GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
        }
    }
}
