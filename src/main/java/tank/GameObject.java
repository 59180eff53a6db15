/*
 * Subclass of RepeatTimer that passes image, columns and rows unchanged to its constructor.
 */
package tank;

import javax.microedition.lcdui.Image;

public class GameObject extends RepeatTimer {
    public GameObject(Image image, int columns, int rows) {
        super(image, columns, rows);
    }
}
