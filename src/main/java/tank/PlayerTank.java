/*
 * Defines the hero tank. The constructor places it at the shared startX/startY with six health and
 * a level-dependent fire delay. drawHud paints health, status icons and lives, and render adds a
 * blinking flag while invulnerable. lives is static, so it survives the replacement PlayerTank
 * that Blast.explodeAt creates when the hero dies.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerTank extends RepeatTimer {
	private static Image hudBlock = Util.loadImage("/block.png");
	static int lives = 3;
	private static Image statusImage = Util.loadImage("/status.png");
	private static Image numberImage = Util.loadImage("/num.png");
	
	boolean invulnerable;
	static int startX = 0;
	static int startY = 0;
	public PlayerTank(Image baseImage) {
		super(baseImage, 4, 4);
		Image cursorImage = Util.loadImage("/cursor.png");
		invulnerable = false;
		speed = Config.screenWidth / 60;
		posX = startX;
		posY = startY;

		health = 6;
		maxHealth = 6;
		fireDelay = 200;
		// level is whatever the superclass constructor left: 1 gives 300, 3 gives 400, any other
		// keeps 200.
		if (level == 1) {
			fireDelay = 300;
		} else if (level == 3) {
			fireDelay = 400;
		}
		moving = false;
	}

	public final void drawHud(Graphics g) {
		int drawX = Config.hudX;
		int drawY = Config.hudY;
		int blockHeight = hudBlock.getHeight();
		int blockWidth = hudBlock.getWidth();
		for (int i = 0; i < health; i++) {
			GameView.setClip(g, drawX, drawY, blockWidth, blockHeight);
			GameView.drawImage(g, hudBlock, drawX, drawY, 0);
			drawX += blockWidth;
		}
		drawX = Config.statusX;
		drawY = Config.statusY;
		// The status sheet is a 3-by-2 grid, and icons sit 1.5 widths apart. Column 0 follows
		// speed, column 1 level, column 2 indestructible. The top row shows for speed above 4,
		// non-zero level or indestructible, the bottom row otherwise.
		int width = statusImage.getWidth() / 3;
		int height = statusImage.getHeight() / 2;
		GameView.setClip(g, drawX, drawY, width, height);
		if (speed > 4) {
			GameView.drawImage(g, statusImage, drawX, drawY, 0);
		} else {
			GameView.drawImage(g, statusImage, drawX, drawY - height,
					0);
		}
		drawX += 3 * width / 2;
		GameView.setClip(g, drawX, drawY, width, height);
		if (level == 0) {
			GameView.drawImage(g, statusImage, drawX - width, drawY - height,
					0);
		} else {
			GameView.drawImage(g, statusImage, drawX - width, drawY,
					0);
		}
		drawX += 3 * width / 2;
		GameView.setClip(g, drawX, drawY, width, height);
		if (indestructible) {
			GameView.drawImage(g, statusImage, drawX - 2 * width, drawY,
					0);
		} else {
			GameView.drawImage(g, statusImage, drawX - 2 * width, drawY
					- height, 0);
		}
		drawX = Config.numberX;
		drawY = Config.numberY;
		// The number strip holds 11 glyphs; shifting by lives widths shows glyph lives, e.g. 3
		// shows the fourth.
		width = numberImage.getWidth() / 11;
		height = numberImage.getHeight();
		GameView.setClip(g, drawX, drawY, width, height);
		GameView.drawImage(g, numberImage, drawX - lives * width, drawY,
				0);

		GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
	}

	public final void render(Graphics g) {
		super.render(g);
		if (invulnerable) {
			// Only the top row of the 2-by-2 flag sheet shows, switching column every 500 ms.
			int flagWidth = GameView.flagImage.getWidth() / 2;
			int flagHeight = GameView.flagImage.getHeight() / 2;
			int x = posX + GameView.stage.offsetX;
			int y = posY + GameView.stage.offsetY - flagHeight;
			GameView.setClip(g, x, y, flagWidth, flagHeight);
			GameView.drawImage(g, GameView.flagImage, (int) (x - flagWidth
					* ((System.currentTimeMillis() / 500) % 2)), y, 0);
		}
		GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
		setMoving(true);
	}
}
