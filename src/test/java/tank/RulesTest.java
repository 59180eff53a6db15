/*
 * Tests game rules on the objects directly rather than through keys. Covers passable tiles, item
 * effects, the fire delay and turret spread, what shots do to each kind of tile, the headquarters,
 * and damage and lives. Also covers enemy aim, stage loading and the score store. arena builds a
 * cleared stage 1 with the hero at a known spot; the helpers set one tile beside or above a tank
 * and report what became of it. Hits and explosions are resolved in draw, so draw is called on an
 * off-screen Graphics.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static tank.Emulator.park;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class RulesTest {
    private final Graphics g = Image.createImage(Config.screenWidth, Config.screenHeight).getGraphics();
    private PlayerTank hero;

    // stage 1 with open ground around the hero at column 5, row 10, and no enemies
    private void arena() throws Exception {
        // park returns to the menu first, so only the test moves things on the stage.
        park();
        GameView.hero = new PlayerTank(GameView.heroImage);
        new Popup().loadStage(1);
        for (int row = 5; row < 16; row++) {
            for (int col = 1; col < 16; col++) {
                GameView.stage.setTile(col, row, 6);
            }
        }
        // An all-null enemy array leaves the stage without enemies.
        GameView.enemies = new EnemyTank[15];
        hero = GameView.hero;
        hero.posX = 5 * Config.tileWidth;
        hero.posY = 10 * Config.tileHeight;
        hero.draw(g);
    }

    /**
     * Puts the tile right of the hero, makes four right moves from column 5 and returns the pixels
     * gained: 16 when the tile is passable, 0 when it blocks from the first pixel.
     */
    private int driveRightOnto(int tile) {
        hero.posX = 5 * Config.tileWidth;
        GameView.stage.setTile(6, 10, tile);
        for (int i = 0; i < 4; i++) {
            hero.move(3);
        }
        return hero.posX - 5 * Config.tileWidth;
    }

    private Blast shoot(RepeatTimer tank, int direction, int level, int tile) {
        tank.direction = direction;
        tank.level = level;
        // Zeroed so the fire delay never holds the shot back.
        tank.lastShotTime = 0;
        GameView.stage.setTile(tank.posX / Config.tileWidth, tank.posY / Config.tileHeight - 2, tile);
        tank.fire();
        // The newest shot is the tail of the Blast list.
        Blast blast = Blast.head;
        while (blast.next != null) {
            blast = blast.next;
        }
        // Steps the shot by hand and checks the map after each step, until the shot finishes.
        while (!blast.isFinished()) {
            blast.advance();
            blast.collidesWithMap();
        }
        return blast;
    }

    private int above(RepeatTimer tank) {
        return GameView.stage.getTile(tank.posX / Config.tileWidth, tank.posY / Config.tileHeight - 2);
    }

    @Test
    public void tanksDriveOverGroundAndStopAtWallsEdgesAndTanks() throws Exception {
        arena();
        // These ids match the passable set in isFree, while the shut list takes a negative id and
        // ids from each blocking range.
        int[] open = { 0, 6, 15, 31, 32, 36, 38 };
        for (int i = 0; i < open.length; i++) {
            assertEquals(16, driveRightOnto(open[i]));
        }
        int[] shut = { -3, 16, 19, 20, 22, 26, 29, 33 };
        for (int i = 0; i < shut.length; i++) {
            assertEquals(0, driveRightOnto(shut[i]));
        }
        // A live enemy in column 6 blocks the way; once dead it no longer does.
        EnemyTank enemy = GameView.enemies[0] = new EnemyTank(0, 6 * Config.tileWidth, 10 * Config.tileHeight);
        assertEquals(0, driveRightOnto(6));
        enemy.dead = true;
        assertEquals(16, driveRightOnto(6));
        hero.posX = 0;
        hero.posY = 0;
        // At the map's top-left corner, moving up would leave the map, so step stays 0.
        hero.move(0);
        assertEquals(0, hero.step);
        hero.posX = 5 * Config.tileWidth + 6;
        hero.posY = 10 * Config.tileHeight;
        // Six pixels off the column, an upward move snaps x back to column 5.
        hero.move(0);
        assertEquals(5 * Config.tileWidth, hero.posX);
    }

    @Test
    public void itemsChangeHealthSpeedWeaponShieldAndLives() throws Exception {
        arena();
        hero.health = 1;
        // Each item applies its effect, and its tile becomes 38.
        driveRightOnto(1);
        assertEquals(hero.maxHealth, hero.health);
        assertEquals(38, GameView.stage.getTile(6, 10));
        driveRightOnto(2);
        assertTrue(hero.speed > 4);
        driveRightOnto(3);
        assertEquals(1, hero.level);
        driveRightOnto(4);
        assertTrue(hero.indestructible && hero.invulnerable);
        PlayerTank.lives = 3;
        driveRightOnto(5);
        assertEquals(4, PlayerTank.lives);
    }

    @Test
    public void shotsWaitForTheFireDelayAndTurretsFireFiveWays() throws Exception {
        arena();
        hero.fire();
        hero.fire();
        // The second, immediate shot is refused by the fire delay.
        assertEquals(1, Blast.count);
        Explosion turret = new Explosion(GameView.bossImage, 8, 8);
        turret.level = 3;
        // At level 3, fire adds a Blast and four Rotators, which the count shows as five.
        turret.fire();
        assertEquals(1 + 5, Blast.count);
    }

    @Test
    public void shotsBreakCrackUncoverExplodeAndStopAtSteel() throws Exception {
        arena();
        // A breakable wall becomes rubble 38 or an item 1 to 5. A cracked wall 20 becomes 21 at
        // level 0 but is cleared by a level-3 shot. Tile -3 becomes 3, and steel 29 stays.
        shoot(hero, 0, 0, 22);
        assertTrue(above(hero) == 38 || above(hero) >= 1 && above(hero) <= 5);
        shoot(hero, 0, 0, 20);
        assertEquals(21, above(hero));
        shoot(hero, 0, 3, 20);
        assertEquals(38, above(hero));
        shoot(hero, 0, 0, -3);
        assertEquals(3, above(hero));
        shoot(hero, 0, 0, 29);
        assertEquals(29, above(hero));

        EnemyTank enemy = GameView.enemies[0] = new EnemyTank(5, 8 * Config.tileWidth, 10 * Config.tileHeight);
        // An enemy's shot leaves tile -3 as it was.
        shoot(enemy, 0, 0, -3);
        assertEquals(-3, above(enemy));
        enemy.posX = 7 * Config.tileWidth;
        enemy.posY = 9 * Config.tileHeight;
        // Clearing tile 19 also clears the nearby 19 at column 6, row 8, and costs the nearby
        // enemy one health.
        GameView.stage.setTile(6, 8, 19);
        int health = enemy.health;
        shoot(hero, 0, 0, 19);
        assertEquals(38, above(hero));
        assertEquals(38, GameView.stage.getTile(6, 8));
        assertEquals(health - 1, enemy.health);
    }

    @Test
    public void enemyShotsTakeTheHeadquartersInTwoHits() throws Exception {
        arena();
        EnemyTank enemy = GameView.enemies[0] = new EnemyTank(0, 8 * Config.tileWidth, 10 * Config.tileHeight);
        // The hero's shot leaves headquarters 33 alone; an enemy's first hit makes it 34, and the
        // second makes it 35 and loses the game.
        shoot(hero, 0, 0, 33);
        assertEquals(33, above(hero));
        shoot(enemy, 0, 0, 33);
        assertEquals(34, above(enemy));
        assertFalse(GameView.lost);
        shoot(enemy, 0, 0, 34);
        assertEquals(35, above(enemy));
        assertTrue(GameView.lost);
    }

    @Test
    public void enemyShotsCostTheHeroHealthThenALife() throws Exception {
        arena();
        EnemyTank enemy = GameView.enemies[0] = new EnemyTank(0, 5 * Config.tileWidth, 11 * Config.tileHeight);
        // The enemy sits one row below the hero and faces up, so its shot meets the hero; the hit
        // lands when the hero is drawn.
        enemy.direction = 0;
        enemy.fire();
        hero.draw(g);
        assertEquals(5, hero.health);
        assertTrue(Blast.head.done);
        // An indestructible tank keeps its health.
        hero.indestructible = true;
        enemy.lastShotTime = 0;
        enemy.fire();
        hero.draw(g);
        assertEquals(5, hero.health);

        // With one life, the explosion is over within a second and brings a fresh hero, leaving 0
        // lives.
        PlayerTank.lives = 1;
        hero.health = 0;
        hero.draw(g);
        assertTrue(hero.exploding);
        Thread.sleep(1000);
        hero.draw(g);
        assertTrue(hero.dead);
        assertNotSame(hero, GameView.hero);
        assertEquals(0, PlayerTank.lives);
    }

    @Test
    public void enemiesTurnToTheHeroInLineAndFire() throws Exception {
        arena();
        EnemyTank enemy = GameView.enemies[0] = new EnemyTank(0, 9 * Config.tileWidth, 10 * Config.tileHeight);
        enemy.direction = 0;
        enemy.moveBudget = 1000;
        hero.indestructible = true;
        // State 1 lets the game loop run the enemy for 1.5 s. It is expected to turn left (1)
        // toward the hero in its row and hit it; indestructible keeps the hero alive.
        GameView.state = 1;
        Thread.sleep(1500);
        GameView.state = 0;
        assertEquals(1, enemy.direction);
        assertTrue(hero.lastHitTime > 0);
    }

    @Test
    public void aStageLoadsItsMarksAsGroundWithEnemiesFromTheBottomUp() throws Exception {
        park();
        GameView.hero = new PlayerTank(GameView.heroImage);
        GameView.won = true;
        // Loading must reset won and the Blast count.
        new Popup().loadStage(20);
        assertFalse(GameView.won);
        assertEquals(0, Blast.count);
        boolean hidden = false;
        for (int row = 0; row < GameView.stage.getRows(); row++) {
            for (int col = 0; col < GameView.stage.getCols(); col++) {
                int tile = GameView.stage.getTile(col, row);
                // No mark of 39 or above survives loading, while some negative tiles remain.
                assertTrue(tile < 39);
                hidden |= tile < 0;
            }
        }
        assertTrue(hidden);
        assertEquals(PlayerTank.startY, GameView.hero.posY);
        // Enemies are created bottom row first, so their y never rises along the array.
        for (int i = 1; GameView.enemies[i] != null; i++) {
            assertTrue(GameView.enemies[i].posY <= GameView.enemies[i - 1].posY);
        }
    }

    @Test
    public void theScoreRecordIsAddedOnceThenRead() throws Exception {
        SaveStore store = new SaveStore("rules");
        // Record stores live in memory under Emulator's --rms option, so this store starts empty
        // in this run.
        assertFalse(store.hasScore());
        store.writeScore(7);
        assertTrue(store.hasScore());
        // A second handle on the same store reads the record written through the first.
        assertEquals(7, new SaveStore("rules").readScore(1));
    }
}
