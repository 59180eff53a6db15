/*
 * Drives the main menu with key codes in the emulator. Covers startup reaching menu state 0, the
 * cycle of choices and the screen each one opens, text wrapping and scrolling in About and Help,
 * and the level select's lock on stages past the high score.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tank.Emulator.awaitMenu;
import static tank.Emulator.choose;
import static tank.Emulator.hold;
import static tank.Emulator.key;
import static tank.Emulator.menu;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class MenuTest {

    @Test
    public void startsThroughTheLogosToTheMainMenu() throws Exception {
        assertTrue(Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameView);
        awaitMenu(0);
        assertEquals(0, GameView.state);
    }

    @Test
    public void mainMenuCyclesStartAboutHelpExit() throws Exception {
        awaitMenu(0);
        choose(1);
        // Key -4 steps the choice through 1, 4, 5, 6 and wraps back to 1; -3 steps backwards, so
        // from 1 it gives 6.
        int[] choices = { 4, 5, 6, 1 };
        for (int i = 0; i < choices.length; i++) {
            key(-4);
            assertEquals(choices[i], menu("choice"));
        }
        key(-3);
        assertEquals(6, menu("choice"));
        // Selecting a choice sets the menu state to the choice's number, and -7 goes back to state
        // 0.
        key(-5);
        assertEquals(6, menu("state"));
        key(-7);
        assertEquals(0, menu("state"));
        key(-4);
        key(-5);
        assertEquals(1, menu("state"));
        key(-7);
        assertEquals(0, menu("state"));
    }

    @Test
    public void aboutAndHelpWrapTheirTextAndScroll() throws Exception {
        awaitMenu(0);
        choose(5);
        key(-5);
        assertEquals(5, menu("state"));
        Vector lines = (Vector) menu("textLines");
        // The text is taller than its area, so it has to scroll, and no wrapped line is wider than
        // the area.
        assertTrue(lines.size() * Config.font.getHeight() > Config.textHeight);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(Config.font.stringWidth((String) lines.elementAt(i)) <= Config.textWidth);
        }
        hold(-2, 3000);
        // Holding down for three seconds reaches the largest offset, which is the text height less
        // the area height.
        int end = lines.size() * Config.font.getHeight() - Config.textHeight;
        assertEquals(end, menu("scrollOffset"));
        hold(-1, 300);
        assertTrue((Integer) menu("scrollOffset") < end);
        key(-7);
        key(-3);
        key(-5);
        assertEquals(4, menu("state"));
        assertTrue(((Vector) menu("textLines")).size() > 1);
        key(-7);
        assertEquals(0, menu("state"));
    }

    @Test
    public void levelSelectLocksStagesPastTheHighScore() throws Exception {
        awaitMenu(0);
        choose(1);
        GameView.highScore = 5;
        key(-5);
        assertEquals(1, menu("state"));
        // -3 reaches page 5. Two -4 presses then wrap through page 1 to page 2, and row 2 there is
        // stage 7, past highScore + 1.
        key(-3);
        assertEquals(5, menu("cursorPage"));
        key(-4);
        key(-4);
        key(-2);
        assertEquals(2, menu("cursorRow"));
        key(-5); // stage 7: locked
        assertEquals(1, menu("state"));
        key(-1);
        key(-5); // stage 6
        assertEquals(6, GameView.stageNumber);
        for (int i = 0; i < 100 && GameView.state != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, GameView.state);
        // -7 pauses the stage and -6 then returns to the menu.
        key(-7);
        key(-6);
        awaitMenu(0);
    }
}
