/*
 * Plays stage 1 in the emulator through key events. Checks driving and map scrolling, plain and
 * charged shots, winning and saving the high score, and losing the last life. Also checks the
 * pause and volume panels, and that play pauses when the game is hidden or the screen turns
 * landscape.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tank.Emulator.awaitMenu;
import static tank.Emulator.call;
import static tank.Emulator.display;
import static tank.Emulator.hold;
import static tank.Emulator.key;
import static tank.Emulator.play;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PlayTest {

    /**
     * Returns the last hero-owned entry in the Blast list, or null when the hero has no shot.
     */
    private static Blast heroShot() {
        Blast found = null;
        for (Blast blast = Blast.head; blast != null; blast = blast.next) {
            if (blast.owner == GameView.hero) {
                found = blast;
            }
        }
        return found;
    }

    @Test
    public void arrowsDriveAndScrollEnterFiresAndChargesAPiercingShot() throws Exception {
        play(1);
        PlayerTank hero = GameView.hero;
        // Clears the hero's column up to row 3 with ground tile 6, so the drive up meets no wall.
        for (int row = hero.posY / Config.tileHeight - 1; row > 2; row--) {
            GameView.stage.setTile(hero.posX / Config.tileWidth, row, 6);
        }
        Thread.sleep(500);
        int startY = hero.posY;
        int offsetY = GameView.stage.offsetY;
        // Holding up for 1.5 s must carry the hero more than 100 pixels and scroll the map,
        // raising offsetY.
        hold(-1, 1500);
        assertTrue(hero.posY < startY - 100);
        assertTrue(GameView.stage.offsetY > offsetY);
        // With repeatArmed set, a tap fires a plain shot. A press held through six key repeats 120
        // ms apart fires a piercing shot on release, and charged is clear again afterwards.
        GameView.repeatArmed = true;
        key(-5);
        assertFalse(heroShot().piercing);
        Thread.sleep(300);
        call("keyPressed", -5);
        for (int i = 0; i < 6; i++) {
            Thread.sleep(120);
            call("keyRepeated", -5);
        }
        call("keyReleased", -5);
        Thread.sleep(100);
        assertTrue(heroShot().piercing);
        assertFalse(hero.charged);
    }

    @Test
    public void winningSavesTheHighScoreAndLoadsTheNextStage() throws Exception {
        play(1);
        GameView.highScore = 0;
        // Zeroing each enemy's health up to the first empty slot makes them all explode, and after
        // 1.5 s the stage is won.
        for (int i = 0; GameView.enemies[i] != null; i++) {
            GameView.enemies[i].health = 0;
        }
        Thread.sleep(1500);
        assertTrue(GameView.won);
        TileMap first = GameView.stage;
        // -7 moves on to stage 2, and record 1 of the store then holds the finished stage number.
        key(-7);
        assertEquals(2, GameView.stageNumber);
        assertNotSame(first, GameView.stage);
        assertFalse(GameView.won);
        assertEquals(1, new SaveStore("myRms").readScore(1));
        // as after a restart of the game
        GameView.highScore = 0;
        GameView.loadHighScore();
        assertEquals(1, GameView.highScore);
    }

    @Test
    public void losingTheLastLifeShowsTheLostPanelThenTheMenu() throws Exception {
        play(1);
        // With no lives left, the hero's explosion ends the game.
        PlayerTank.lives = 0;
        GameView.hero.health = 0;
        Thread.sleep(1500);
        assertTrue(GameView.lost);
        key(-7);
        assertEquals(0, GameView.state);
        awaitMenu(0);
    }

    @Test
    public void rightSoftKeyAsksToExit() throws Exception {
        play(1);
        // -7 pauses (state 8) and -7 resumes; -7 then -6 leaves for the menu.
        key(-7);
        assertEquals(8, GameView.state);
        key(-7);
        assertEquals(1, GameView.state);
        key(-7);
        key(-6);
        assertEquals(0, GameView.state);
        awaitMenu(0);
    }

    @Test
    public void leftSoftKeyOpensTheVolumeAndPlaysTheMusic() throws Exception {
        play(1);
        GameView.volumeLevel = 3;
        // -6 opens the volume panel (state 10). Four raises from 3 stop at 6, one lowering gives
        // 5, and music is set by then.
        key(-6);
        assertEquals(10, GameView.state);
        key(-4);
        key(-4);
        key(-4);
        key(-4);
        assertEquals(6, GameView.volumeLevel);
        key(-3);
        assertEquals(5, GameView.volumeLevel);
        assertTrue(GameView.music != null);
        key(-6);
        assertEquals(1, GameView.state);
    }

    @Test
    public void hidingPausesAndShowingBringsTheSameGameBack() throws Exception {
        play(1);
        GameView view = (GameView) Display.getDisplay(GameMidlet.instance).getCurrent();
        PlayerTank hero = GameView.hero;
        // Hiding pauses the game; showing it again keeps the same view and the pause, and resuming
        // keeps the same hero.
        view.hideNotify();
        assertEquals(8, GameView.state);
        view.showNotify();
        Thread.sleep(200);
        assertSame(view, Display.getDisplay(GameMidlet.instance).getCurrent());
        assertEquals(8, GameView.state);
        key(-7);
        assertEquals(1, GameView.state);
        assertSame(hero, GameView.hero);
    }

    @Test
    public void aLandscapeScreenPausesPlay() throws Exception {
        play(1);
        Object portrait = resize(null);
        Thread.sleep(300);
        assertEquals(8, GameView.state);
        resize(portrait);
    }

    // turns the emulator's screen to 320 x 240, or back to the size given; returns the size it had
    private static Object resize(Object size) throws Exception {
        // Emulator classes are loaded through Display's class loader and called by reflection,
        // since the test's own copies are not the ones the emulator runs.
        Class<?> factory = Display.class.getClassLoader().loadClass("org.microemu.device.DeviceFactory");
        Object device = factory.getMethod("getDevice").invoke(null);
        Object screen = device.getClass().getMethod("getDeviceDisplay").invoke(device);
        Object old = screen.getClass().getMethod("getDisplayRectangle").invoke(screen);
        Class<?> rectangle = old.getClass();
        if (size == null) {
            size = rectangle.getConstructor(int.class, int.class, int.class, int.class).newInstance(0, 0, 320, 240);
        }
        screen.getClass().getMethod("setDisplayRectangle", rectangle).invoke(screen, size);
        // Calling sizeChanged on the display's emulator side tells the game the screen changed
        // size.
        Method sizeChanged = display().getClass().getMethod("sizeChanged");
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(display());
        return old;
    }
}
