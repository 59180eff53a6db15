/*
 * Checks that choosing Exit and then pressing -6 destroys the game, reading MIDlet's private
 * destroyed flag by reflection.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static tank.Emulator.awaitMenu;
import static tank.Emulator.call;
import static tank.Emulator.choose;
import static tank.Emulator.key;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ExitTest {
    @Test
    public void exitQuitsOnTheLeftSoftKey() throws Exception {
        awaitMenu(0);
        choose(6);
        key(-5);
        call("keyPressed", -6); // the game is gone before the key comes up
        // Gives the destroy time to finish before the flag is read.
        Thread.sleep(300);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(true, destroyed.get(GameMidlet.instance));
    }
}
