package tank;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game in a headless MicroEmulator, as the emulator starts it, and runs the test class
 * in the game's own class loader, so that the test sees the running game.
 */
public class Emulator extends BlockJUnit4ClassRunner {
    public Emulator(Class<?> test) throws Exception {
        // The test class is loaded again through the game's loader, so GameView and the other
        // classes it names are the running game's own.
        super(start().loadClass(test.getName()));
    }

    /**
     * Synchronized and run only once per JVM, so all test classes share one running game.
     */
    private static synchronized ClassLoader start() throws Exception {
        if (MIDletResourceLoader.classLoader == null) {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            String classes = "target/classes" + File.pathSeparator + "target/test-classes";
            // "--rms memory" keeps record stores in memory, so each run starts with no saved
            // score.
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "delegating",
                    "--appclasspath", classes, "tank.GameMidlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            emulator.initMIDlet(true);
            // the test's annotations stay JUnit's own
            MIDletClassLoader loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            loader.disableClassPreporcessing(Test.class);
            loader.disableClassPreporcessing(RunWith.class);
        }
        return MIDletResourceLoader.classLoader;
    }

    static void key(int code) throws Exception {
        hold(code, 0);
    }

    // presses a key through the emulator's display, as the phone's keypad does
    static void hold(int code, long millis) throws Exception {
        call("keyPressed", code);
        Thread.sleep(millis);
        call("keyReleased", code);
        // Gives the game time to handle the key before the next one comes.
        Thread.sleep(150);
    }

    // the emulator's side of the display (the test sees copies of the emulator's own classes:
    // they are reached by reflection)
    static Object display() throws Exception {
        Field accessor = Display.class.getDeclaredField("accessor");
        accessor.setAccessible(true);
        return accessor.get(Display.getDisplay(GameMidlet.instance));
    }

    static void call(String method, int code) throws Exception {
        Method event = display().getClass().getMethod(method, int.class);
        event.setAccessible(true);
        event.invoke(display(), code);
    }

    static Object menu(String field) throws Exception {
        Field menu = GameView.class.getDeclaredField("menu");
        menu.setAccessible(true);
        Field value = Menu.class.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(menu.get(Display.getDisplay(GameMidlet.instance).getCurrent()));
    }

    // turns the main menu to a choice: 1 Start, 4 About, 5 Help, 6 Exit
    static void choose(int choice) throws Exception {
        while (!menu("choice").equals(choice)) {
            key(-4);
        }
    }

    // waits for the menu screen, as far as the logos and the loading bar take
    static void awaitMenu(int state) throws Exception {
        // Up to 300 waits of 50 ms, which is 15 seconds.
        for (int i = 0; i < 300 && !menu("state").equals(state); i++) {
            Thread.sleep(50);
        }
        assertEquals(state, menu("state"));
    }

    // the game loop leaves a stage alone while it shows the menu
    static void park() throws Exception {
        if (GameView.state != 0) {
            // State 8 asks whether to leave; the left soft key -6 answers yes and goes to the
            // menu.
            GameView.state = 8;
            key(-6);
        }
        awaitMenu(0);
        GameView.loadImages();
    }

    // starts a stage from the level select, as a player does
    static void play(int stage) throws Exception {
        park();
        // Stages up to highScore + 1 are open, so this unlocks the stage asked for.
        GameView.highScore = Math.max(GameView.highScore, stage - 1);
        choose(1);
        key(-5);
        // There are five stages to a page: stage 12 is on page 3, row 2.
        while (!menu("cursorPage").equals((stage + 4) / 5)) {
            key(-4);
        }
        while ((Integer) menu("cursorRow") > (stage - 1) % 5 + 1) {
            key(-1);
        }
        while ((Integer) menu("cursorRow") < (stage - 1) % 5 + 1) {
            key(-2);
        }
        key(-5);
        // Allows up to 5 seconds for play to start.
        for (int i = 0; i < 100 && GameView.state != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, GameView.state);
    }
}
