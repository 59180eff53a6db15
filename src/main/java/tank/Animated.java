/*
 * Holds frame, timing, sight-range and movement counters on top of GameObject; the one-argument
 * constructor passes 4 columns and 2 rows.
 */
package tank;

import javax.microedition.lcdui.Image;

public class Animated extends GameObject {
    int sightRange = 5;
    int frame = 0;
    long interval = 500L;
    long lastTick = 0L;
    int moveBudget = 0;

    public Animated(Image image) {
        super(image, 4, 2);
    }

    public Animated(Image image, int columns, int rows) {
        super(image, columns, rows);
    }
}
