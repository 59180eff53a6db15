/*
 * Moves one tank-like sprite over the tile map, stopping at walls, map edges and other tanks, and
 * lets the hero pick up items. It also fires shots, takes hits from the other side's shots,
 * explodes and paints its animated frame. Other tanks are found through GameView's hero, turret
 * and enemy fields, and shots through the Blast list. draw is where incoming shots are checked,
 * zero health starts the explosion, the explosion plays out and the sprite is painted.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RepeatTimer {
    private final Image image;
    private final int columns;
    private final int cells;
    int posX;
    int posY;
    int width;
    int height;
    int direction; // 0 up, 1 left, 2 down, 3 right
    int phase; // the facing
    int speed;
    int step; // pixels the last move went
    int health = 10;
    int maxHealth = 10;
    int level; // weapon level 0..3
    int fireDelay;
    long lastShotTime;
    long lastHitTime;
    boolean moving = true; // false: holds still until first drawn
    boolean indestructible;
    boolean dead;
    boolean destroyed;
    boolean exploding;
    boolean finished; // takes no more hits
    int cellCount = 3; // cells of each explosion image
    /**
     * Size of the box that shots must reach, centred in the frame; it starts as the full frame.
     */
    int hitWidth;
    int hitHeight;
    boolean visible = true;
    boolean active; // burning, once destroyed
    long lastRepeatTime;
    int repeatCount;
    boolean charged;
    private boolean blocked;
    private int blink;

    // the image holds columns x rows frames, a quarter of them for each direction
    RepeatTimer(Image image, int columns, int rows) {
        this.image = image;
        this.columns = columns;
        // paint gives each of the four directions cells / 4 consecutive frames.
        cells = columns * rows;
        width = hitWidth = image.getWidth() / columns;
        height = hitHeight = image.getHeight() / rows;
    }

    void move(int direction) {
        // The facing changes even when the tank is not allowed to move.
        this.direction = phase = direction;
        step = 0;
        if (!moving || destroyed) {
            return;
        }
        // line up with the tile grid across the way
        if (direction % 2 == 0) {
            // Vertical moves snap x to the nearest tile column and horizontal moves snap y to the
            // nearest row: with 16-pixel tiles, x 86 becomes (86 + 8) / 16 * 16 = 80.
            posX = (posX + Config.tileWidth / 2) / Config.tileWidth * Config.tileWidth;
        } else {
            posY = (posY + Config.tileHeight / 2) / Config.tileHeight * Config.tileHeight;
        }
        int dx = direction == 1 ? -1 : direction == 3 ? 1 : 0;
        int dy = direction == 0 ? -1 : direction == 2 ? 1 : 0;
        // Tries the full speed first and shortens the step a pixel at a time until the target spot
        // is free, so a tank ends flush against a wall; step ends at 0 when even one pixel is
        // blocked.
        for (step = speed; step > 0 && !isFree(posX + dx * step, posY + dy * step); step--) {
        }
        posX += dx * step;
        posY += dy * step;
        // A blocked tank shows a still frame in paint.
        blocked = step == 0;
        if (this instanceof PlayerTank) {
            pickUp();
        }
    }

    /**
     * A spot is free when the frame stays inside the map, every tile it covers is passable and it
     * overlaps no live tank or turret; negative ids block, as do ids from 16 up except 31, 32 and
     * 36 to 38.
     */
    private boolean isFree(int x, int y) {
        TileMap map = GameView.stage;
        if (x < 0 || y < 0 || x + width > map.getPixelWidth() || y + height > map.getPixelHeight()) {
            return false;
        }
        // Tile ranges run from the top-left tile to the tile holding the last pixel, hence the -
        // 1.
        for (int row = y / Config.tileHeight; row <= (y + height - 1) / Config.tileHeight; row++) {
            for (int col = x / Config.tileWidth; col <= (x + width - 1) / Config.tileWidth; col++) {
                int tile = map.getTile(col, row);
                // ground, items and 0; open gates; tree tops and rubble
                if (!(tile >= 0 && tile <= 15 || tile == 31 || tile == 32 || tile >= 36 && tile <= 38)) {
                    return false;
                }
            }
        }
        if (overlaps(GameView.hero, x, y) || overlaps(GameView.turretA, x, y) || overlaps(GameView.turretB, x, y)) {
            return false;
        }
        // Empty enemy slots are null, and overlaps skips them.
        for (int i = 0; i < GameView.enemies.length; i++) {
            if (overlaps(GameView.enemies[i], x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A strict box test at the candidate spot, so tanks that only touch edges still pass; the tank
     * itself and dead tanks never block.
     */
    private boolean overlaps(RepeatTimer other, int x, int y) {
        return other != null && other != this && !other.dead && x < other.posX + other.width
                && other.posX < x + width && y < other.posY + other.height && other.posY < y + height;
    }

    private void pickUp() {
        // The item taken is the one under the tank's centre.
        int col = (posX + width / 2) / Config.tileWidth;
        int row = (posY + height / 2) / Config.tileHeight;
        switch (GameView.stage.getTile(col, row)) {
        case 1:
            health = maxHealth;
            break;
        case 2:
            speed = Config.screenWidth / 40;
            break;
        case 3:
            if (level < 3) {
                level++;
            }
            break;
        case 4:
            indestructible = true;
            ((PlayerTank) this).invulnerable = true;
            break;
        case 5:
            if (PlayerTank.lives < 9) {
                PlayerTank.lives++;
            }
            break;
        default:
            // Any other tile stays in place.
            return;
        }
        // A taken item becomes tile 38, which isFree lets tanks cross.
        GameView.stage.setTile(col, row, 38);
    }

    void fire() {
        if (destroyed || System.currentTimeMillis() - lastShotTime < fireDelay) {
            return;
        }
        new Blast(this, level, charged);
        // At level 2 two Rotators go out beside the main Blast, and at level 3 four.
        if (this instanceof GameObject && level > 1) {
            new Rotator((GameObject) this, 0);
            new Rotator((GameObject) this, 1);
            if (level > 2) {
                new Rotator((GameObject) this, 2);
                new Rotator((GameObject) this, 3);
            }
        }
        charged = false;
        repeatCount = 0;
    }

    void hit(int frames) {
        // render counts blink down and paints only on even values, so hit(4) hides the sprite on
        // the first and third of the next four renders.
        blink = frames;
    }

    boolean isDead() {
        return dead;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    void setMoving(boolean moving) {
        this.moving = moving;
    }

    public void draw(Graphics g) {
        if (!destroyed && !finished) {
            // shots of the other side that reach the hit box
            for (Blast blast = Blast.head; blast != null; blast = blast.next) {
                if (!blast.done && blast.owner instanceof PlayerTank != this instanceof PlayerTank
                        && blast.posX < posX + (width + hitWidth) / 2 && posX + (width - hitWidth) / 2 < blast.posX + blast.width
                        && blast.posY < posY + (height + hitHeight) / 2 && posY + (height - hitHeight) / 2 < blast.posY + blast.height) {
                    // done keeps one shot from scoring twice.
                    blast.done = true;
                    blast.hitX = posX;
                    blast.hitY = posY;
                    lastHitTime = System.currentTimeMillis();
                    if (!indestructible) {
                        health--;
                        hit(4);
                    }
                }
            }
        }
        // Zero health starts the explosion only once, and lastHitTime becomes its clock.
        if (health <= 0 && !exploding && !dead) {
            destroyed = exploding = active = true;
            lastHitTime = System.currentTimeMillis();
        }
        if (exploding) {
            // One frame per 100 ms, and each explosion image holds cellCount cells side by side:
            // with cellCount 3, frame 4 shows cell 1 of image 1.
            int frame = (int) ((System.currentTimeMillis() - lastHitTime) / 100);
            if (frame < GameView.explosionImages.length * cellCount) {
                Image burst = GameView.explosionImages[frame / cellCount];
                int burstWidth = burst.getWidth() / cellCount;
                int x = posX + GameView.stage.offsetX + (width - burstWidth) / 2;
                int y = posY + GameView.stage.offsetY + (height - burst.getHeight()) / 2;
                GameView.setClip(g, x, y, burstWidth, burst.getHeight());
                // The image is shifted left so the chosen cell falls inside the clip.
                GameView.drawImage(g, burst, x - frame % cellCount * burstWidth, y, 0);
                GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
                return;
            }
            exploding = false;
            dead = true;
            if (this instanceof PlayerTank && !GameView.lost) {
                // With lives 1 the count drops to 0 and a fresh hero still appears; with lives 0
                // it drops to -1 and the game is lost.
                if (--PlayerTank.lives >= 0) {
                    GameView.hero = new PlayerTank(GameView.heroImage);
                } else {
                    GameView.lost = true;
                }
            }
            return;
        }
        render(g);
    }

    public void render(Graphics g) {
        if (blink > 0) {
            blink--;
        }
        if (visible && blink % 2 == 0) {
            paint(g);
        }
    }

    public void paint(Graphics g) {
        int perDirection = cells / 4;
        // The frame advances every 4 pixels moved. With 8 cells, direction 3 and posX + posY = 12,
        // the frame is 6 + 3 % 2 = 7.
        int frame = direction * perDirection + (blocked ? 0 : (posX + posY) / 4 % perDirection);
        int x = posX + GameView.stage.offsetX;
        int y = posY + GameView.stage.offsetY;
        GameView.setClip(g, x, y, width, height);
        // The whole sheet is drawn shifted so that the chosen cell lands in the clip at the tank's
        // screen spot.
        GameView.drawImage(g, image, x - frame % columns * width, y - frame / columns * height, 0);
        GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
    }
}
