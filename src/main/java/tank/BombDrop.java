package tank;

import javax.microedition.lcdui.Image;

// The bomber of stage 25: GameView flies it down the hero's column and drops its bombs.
public final class BombDrop {
    Image image = Util.loadImage("/plane.png");
    Image bombImage = Util.loadImage("/bomb.png"); // the falling bomb, two frames stacked
    int frameWidth = image.getWidth();
    int bombWidth = bombImage.getWidth();
    /**
     * The bomb image stacks two frames one above the other, so one frame is half its height.
     */
    int fallHeight = bombImage.getHeight() / 2;
    int fallSpeed = 2;
    int dropOffset = image.getHeight() / 2;
    int steps = 16;
    int step = -1; // no bomb falling
    long stepDelay = 1500L;
    long lastStepTime;
    long dropDelay = 3000L;
    long lastDropTime = System.currentTimeMillis();
    boolean active;
    int posY;
    int targetX;
    int dropX;
    int dropY;
    long landTime;
    Blast blast;
}
