/*
 * Entry point. The constructor stores the MIDlet in a static field, and the first startApp builds
 * the GameView and shows it. On pause, the view's shared state changes from 1 to 8.
 */
package tank;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMidlet extends MIDlet {
    static GameMidlet instance;
    private GameView view;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // showNotify calls this again: the view is made and shown once
        if (view == null) {
            view = new GameView();
            Display.getDisplay(this).setCurrent(view);
        }
    }

    protected void pauseApp() {
        // Only state 1 is changed on pause; any other state is left as it is.
        if (GameView.state == 1) {
            GameView.state = 8;
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
