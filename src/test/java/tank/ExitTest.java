package tank;

import static org.junit.Assert.assertEquals;
import static tank.Emulator.awaitMenu;
import static tank.Emulator.key;
import static tank.Emulator.menu;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ExitTest {
    @Test
    public void exitQuitsOnTheLeftSoftKey() throws Exception {
        awaitMenu(0);
        while (!menu("choice").equals(6)) {
            key(-4);
        }
        key(-5);
        key(-6);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(true, destroyed.get(GameMidlet.instance));
    }
}
