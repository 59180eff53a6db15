/*
 * Models tank shells and the explosions they can set off. A shell built from a shooter is added to
 * a static doubly linked list (head, tail, count). A loop can walk that list from head through
 * next: advance moves a shell, render draws it, collidesWithMap and isFinished end it, and unlink
 * removes it and returns the following shell. Tile hits go through hitTile, which rewrites map
 * cells and records hitX/hitY for the flame that draw paints. On tile 19, hitTile calls explodeAt,
 * whose dirty rectangle drawFire later burns and paints. Images and the flame sprite are static
 * and shared by every shell.
 */
package tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Blast {
	/**
	 * The first shooter-built shell loads these. For directions 0 and 2 the six frames lie side by
	 * side; for 1 and 3 they are stacked vertically.
	 */
	private static Image bltImages[] = new Image[4]; // shell images, one per
														// direction
	private static Image shotImage = GameView.shotImage;
	private static Image flameImage = Util.loadImage("/flame.png");

	private static Image flame1Image = Util.loadImage("/flame1.png");
	private static Image flame2Image = Util.loadImage("/flame2.png");
	private static Image flame3Image = Util.loadImage("/flame3.png");

	/**
	 * Stays null for shells made by the coordinate constructor, and explodeAt then tests only the
	 * hero.
	 */
	RepeatTimer owner;
	private static Sprite flameSprite;
	static int count = 0;
	static Blast head;
	private static Blast tail;
	Blast next;
	private Blast prev;

	int posX;
	int posY;
	int width;
	int height;
	int power = 1;
	/**
	 * Selects the strip frame. 0 draws the single shotImage. 1 and 2 are launch frames that
	 * advance turns into 2 + power, and phase - 1 is the strip column or row shown.
	 */
	int phase = 0;
	/**
	 * On a 240-pixel screen this is 8, so a 5-tile range of 16-pixel tiles (80) ends after 10
	 * advances.
	 */
	private int speed = Config.screenWidth / 30;
	private int travelled = 0;
	private int range;
	int direction;
	boolean done = false;
	final boolean piercing;
	int hitX = 999;
	int hitY = 999;
	private long lastFrameTime = 0;
	int frameIndex = 0;
	int animFlag = 1;
	/**
	 * Only explodeAt sets this rectangle. It stays empty for ordinary hits, and drawFire then
	 * skips it.
	 */
	private int dirtyLeft = 0, dirtyRight = 0, dirtyTop = 0,
			dirtyBottom = 0;

	/**
	 * Needs a non-null shooter. Levels above 2 lose 2 for phase, so level 3 gives 1 and level 4
	 * gives 2. Piercing shells gain power: a level 1 one gets power 3, while a level 0 one becomes
	 * power 1 for the hero or 2 for other shooters. Range still follows the unmodified level.
	 */
	Blast(RepeatTimer shooter, int level, boolean piercing) {
		owner = shooter;
		shooter.lastShotTime = System.currentTimeMillis();
		power = level;
		phase = power;
		if (phase > 2) {
			phase -= 2;
		}
		if (piercing) {
			if (phase == 0) {
				if (owner == GameView.hero) {
					power = 1;
					phase = 1;
				} else {
					power = 2;
					phase = 2;
				}
			} else {
				if (power < 3) {
					power += 2;
				}
			}
		}

		if (level == 0) {
			range = 4 * Config.tileWidth;
		} else if (level < 3) {
			range = 5 * Config.tileWidth;
		} else {
			range = 6 * Config.tileWidth;
		}
		this.piercing = piercing;
		if (bltImages[0] == null) {
			bltImages[0] = Util.loadImage("/blt0.png");
			bltImages[1] = Util.loadImage("/blt1.png");
			bltImages[2] = Util.loadImage("/blt2.png");
			bltImages[3] = Util.loadImage("/blt3.png");
		}
		if (flameImage == null) {
			flameImage = Util.loadImage("/flame.png");
		}
		if (flameSprite == null) {
			flameSprite = new Sprite(flameImage, flameImage.getWidth() / 5,
					flameImage.getHeight());
		}
		// append to the list of blasts
		if (count == 0) {
			head = this;
			tail = this;
		} else {
			prev = tail;
			tail.next = this;
			tail = this;
		}

		direction = owner.direction;
		// One frame's size: the whole shot image for phase 0, otherwise a sixth of the strip along
		// its frame axis.
		if (phase == 0) {
			width = shotImage.getWidth();
			height = shotImage.getHeight();
		} else {
			switch (direction) {
			case 0:
			case 2:
				width = (bltImages[direction].getWidth()) / 6;
				height = bltImages[direction].getHeight();
				break;
			case 1:
			case 3:
				width = bltImages[direction].getWidth();
				height = (bltImages[direction].getHeight()) / 6;
				break;
			}
		}
		// Starts at the shooter's centre, then steps out so the shell sits just past its front
		// edge, centred crosswise. Example: facing 0, a 16x16 shooter at (100,200) and a 4x8 shell
		// give centre (108,208), then posY 192 and posX 106. The shell's bottom then touches the
		// shooter's top.
		posX = owner.posX + owner.width / 2;
		posY = owner.posY + owner.height / 2;

		switch (direction) {
		case 0:
			posY -= owner.height / 2 + height;
			posX -= width / 2;
			break;
		case 1:
			posX -= owner.width / 2 + width;
			posY -= height / 2;
			break;
		case 2:
			posY += owner.height / 2;
			posX -= width / 2;
			break;
		case 3:
			posX += owner.width / 2;
			posY -= height / 2;
			break;
		}
		count++;
	}

	/**
	 * This shell is never linked into the list and starts done. Any later hitTile on an in-map
	 * tile therefore returns true at once.
	 */
	Blast(int x, int y) {
		direction = 0;
		range = 0;
		piercing = false;
		done = true;
		explodeAt(x, y);
	}

	public final void advance() {
		// Only launch frames 1 and 2 change, so this takes effect once; phase 0 shells keep the
		// plain image.
		if (phase != 0 && phase < 3) {
			phase = 2 + power;
		}
		switch (direction) {
		case 0:
			posY -= speed;
			break;
		case 1:
			posX -= speed;
			break;
		case 2:
			posY += speed;
			break;
		case 3:
			posX += speed;
			break;
		}
		travelled += speed;
		if (travelled >= range) {
			done = true;
		}
	}

	public final void render(Graphics g) {
		int drawX = posX + GameView.stage.offsetX;
		int drawY = posY + GameView.stage.offsetY;
		GameView.setClip(g, drawX, drawY, width, height);
		switch (direction) {
		case 0:
		case 2:
			if (phase == 0) {
				GameView.drawImage(g, shotImage, drawX, drawY, 0);
			} else {
				// Shifting the strip by (phase - 1) frame widths shows that frame through the
				// clip.
				GameView.drawImage(g, bltImages[direction], drawX
						- (phase - 1) * width, drawY, 0);
			}
			break;
		case 1:
		case 3:
			if (phase == 0) {
				GameView.drawImage(g, shotImage, drawX, drawY, 0);
			} else {
				GameView.drawImage(g, bltImages[direction], drawX, drawY
						- (phase - 1) * height, 0);
			}
			break;
		}
		GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
	}

	public final boolean isFinished() {
		// Negative positions are allowed until the whole shell has left the map's pixel area.
		if (posX > GameView.stage.getPixelWidth() || posX < -width
				|| posY > GameView.stage.getPixelHeight() || posY < -height) {
			done = true;
		}
		return done;
	}

	/**
	 * Tests up to three tiles and stops at the first hit: the tile under the trailing edge, the
	 * tile ahead of it in the travel direction, then the tile under the leading edge. Phase 0
	 * shells test only the first. For direction 0 these are (posX, posY+height), the row above it,
	 * then (posX, posY).
	 */
	public final boolean collidesWithMap() {
		int tileX = -1;
		int tileY = -1;
		switch (direction) {
		case 0:
			tileX = (posX) / (GameView.stage.getTileWidth());
			tileY = (posY + height) / (GameView.stage.getTileHeight());
			break;
		case 1:
			tileX = (posX + width) / (GameView.stage.getTileWidth());
			tileY = (posY) / (GameView.stage.getTileHeight());
			break;
		case 2:
			tileX = (posX) / (GameView.stage.getTileWidth());
			tileY = (posY) / (GameView.stage.getTileHeight());
			break;
		case 3:
			tileX = (posX) / (GameView.stage.getTileWidth());
			tileY = (posY) / (GameView.stage.getTileHeight());
			break;
		}
		if (hitTile(tileX, tileY)) {
			return true;
		} else {
			if (phase != 0) {
				switch (direction) {
				case 0:
					tileY--;
					break;
				case 1:
					tileX--;
					break;
				case 2:
					tileY++;
					break;
				case 3:
					tileX++;
					break;
				}

				if (hitTile(tileX, tileY)) {
					return true;
				} else {
					switch (direction) {
					case 0:
						tileX = (posX) / (GameView.stage.getTileWidth());
						tileY = (posY) / (GameView.stage.getTileHeight());
						break;
					case 1:
						tileX = (posX) / (GameView.stage.getTileWidth());
						tileY = (posY) / (GameView.stage.getTileHeight());
						break;
					case 2:
						tileX = (posX) / (GameView.stage.getTileWidth());
						tileY = (posY + height) / (GameView.stage.getTileHeight());
						break;
					case 3:
						tileX = (posX + width) / (GameView.stage.getTileWidth());
						tileY = (posY) / (GameView.stage.getTileHeight());
						break;
					}
					if (hitTile(tileX, tileY)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Returns true when the shell stops here or is already done, changing the tile as a side
	 * effect. Off-map indices never count. A piercing shell of power 3 or more breaks a breakable
	 * tile and returns true without becoming done, so hitX/hitY stay unchanged.
	 */
	private boolean hitTile(int tileX, int tileY) {
		if (tileX < 0
				|| tileY < 0
				|| tileX >= GameView.stage.getCols()
				|| tileY >= GameView.stage.getRows()) { // outside the map
			return false;
		}
		if (done) {
			return true;
		}
		int tileID = GameView.stage.getTile(tileX, tileY);
		if (Util.contains(tileID, Popup.solidTiles)) {
			done = true;
		} else if (tileID == 33
				&& owner != GameView.hero) { // headquarters hit
			// Non-hero shells turn 33 into 34 and 34 into 35. The second of these hits also sets
			// lost, and both lower fadeSpeed.
			done = true;
			GameView.stage.setTile(tileX, tileY, 34);
			GameView.fadeSpeed--;
		} else if (tileID == 34
				&& owner != GameView.hero) {
			done = true;
			GameView.fadeSpeed--;
			GameView.stage.setTile(tileX, tileY, 35);
			GameView.lost = true;
		} else if (tileID == 33
				&& owner == GameView.hero) {
			done = true;
		} else if (tileID < 0 && owner == GameView.hero) {
			// Adds back the 6 that TileMap subtracted at load, e.g. -3 returns to 3; other
			// shooters' shells fall through to the checks below.
			GameView.stage.setTile(tileX, tileY, tileID + 6);
			done = true;
		} else if (Util.contains(tileID, Popup.breakableTiles)) {
			int random;
			// A roll of 5 or less becomes the new tile value; any other roll leaves tile 38.
			if ((random = Util.randomInt(1, 125)) <= 5) {
				GameView.stage.setTile(tileX, tileY, random);
			} else {
				GameView.stage.setTile(tileX, tileY, 38);
			}
			// ongoing pierce
			if (power >= 3 && piercing) {
				return true;
			}
			done = true;
		} else if (Util.contains(tileID, Popup.upgradeTiles)) {
			done = true;
			if (power < 3) {
				GameView.stage.setTile(tileX, tileY, tileID + 1);
			} else {
				GameView.stage.setTile(tileX, tileY, 38);
			}
		} else if (tileID == 19) { // explosive tile
			done = true;
			GameView.stage.setTile(tileX, tileY, 38);
			explodeAt(tileX * Config.tileWidth, tileY * Config.tileHeight);
		}
		if (done) {
			hitX = Config.tileWidth * tileX;
			hitY = Config.tileHeight * tileY;
		}
		return done;
	}

	/**
	 * Needs this shell to be in the list. The successor is captured before relinking, so a loop
	 * can continue from the result. count tells a sole head from a head with followers.
	 */
	public final Blast unlink() {
		Blast n = next;
		if (head == this) {
			if (count > 1) {
				head = next;
				next.prev = null;
			} else {
				head = null;
				tail = null;
			}
		} else if (tail == this) {
			tail = prev;
			prev.next = null;
		} else {
			prev.next = next;
			next.prev = prev;
		}
		count--;
		return n;
	}
	public final void draw(Graphics g) {
		// Frame is frameIndex + 2 * animFlag, capped at the last sprite frame 4. With animFlag 1,
		// frameIndex 0 gives 2.
		int frame = (frameIndex) + (animFlag << 1);
		if (frame > 4) {
			frame = 4;
		}
		flameSprite.setFrame(frame);
		flameSprite.setPosition(hitX + GameView.stage.offsetX
				+ GameView.offsetX, hitY + GameView.stage.offsetY
				+ GameView.offsetY);
		int rand = 0;
		// The roll picks the five-frame sprite on 0, or one of three three-frame flame strips on 1
		// to 3. When animFlag is not 1 the sprite is always used.
		if ((rand = Util.randomInt(0, 3)) == 0 || animFlag != 1) {
			GameView.setClip(g, hitX + GameView.stage.offsetX, hitY
					+ GameView.stage.offsetY, Config.tileWidth,
					Config.tileHeight);
			flameSprite.paint(g);
		} else if (rand == 1) {
			GameView.setClip(g, hitX + GameView.stage.offsetX, hitY
					+ GameView.stage.offsetY, flame1Image.getWidth() / 3,
					flame1Image.getHeight());
			GameView.drawImage(g, flame1Image, (hitX + GameView.stage.offsetX)
					- frameIndex * flame1Image.getWidth() / 3, hitY
					+ GameView.stage.offsetY, 0);
		} else if (rand == 2) {
			GameView.setClip(g, hitX + GameView.stage.offsetX, hitY
					+ GameView.stage.offsetY, flame2Image.getWidth() / 3,
					flame2Image.getHeight());
			GameView.drawImage(g, flame2Image, (hitX + GameView.stage.offsetX)
					- frameIndex * flame2Image.getWidth() / 3, hitY
					+ GameView.stage.offsetY, 0);
		} else if (rand == 3) {
			GameView.setClip(g, hitX + GameView.stage.offsetX, hitY
					+ GameView.stage.offsetY, flame3Image.getWidth() / 3,
					flame3Image.getHeight());
			GameView.drawImage(g, flame3Image,
					(hitX + GameView.stage.offsetX)
							- frameIndex * flame3Image.getWidth() / 3, hitY
							+ GameView.stage.offsetY, 0);
		}
		// The first call only starts the timer. frameIndex then steps on each call that comes more
		// than 100 ms after the last step.
		if (lastFrameTime == 0) {
			lastFrameTime = System.currentTimeMillis();
		}
		if (lastFrameTime + 100 < System.currentTimeMillis()) {
			frameIndex++;
			lastFrameTime = System.currentTimeMillis();
		}
		drawFire(g);
	}
	public final void drawFire(Graphics g) {
		// Walks the dirty rectangle tile by tile, row by row, with j reset to dirtyLeft for each
		// row. Each breakable cell becomes 38, and the flame sheet's fifth frame (shifted by 4
		// frame widths) is drawn on every cell.
		if (dirtyRight > dirtyLeft) {
			int h = flameImage.getHeight();
			int w = flameImage.getWidth() / 5;
			int i, j;
			for (j = dirtyLeft, i = dirtyTop; i < dirtyBottom; i += Config.tileHeight, j = dirtyLeft) {
				for (; j < dirtyRight; j += Config.tileWidth) {
					if (Util.contains(GameView.stage.getTile(j
							/ Config.tileWidth, i / Config.tileHeight),
							Popup.breakableTiles)) {
						GameView.stage.setTile(j / Config.tileWidth, i
								/ Config.tileHeight,
								38);
					}
					GameView.setClip(g, j + GameView.stage.offsetX, i
							+ GameView.stage.offsetY, w, h);
					GameView.drawImage(g, flameImage, j - w * 4
							+ GameView.stage.offsetX, i
							+ GameView.stage.offsetY, 0);
				}
			}
		}
		GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
	}

	private void explodeAt(int x, int y) { // sets off the explosive tiles
											// around the given point and
											// damages the tanks in range
		dirtyLeft = x - Config.tileWidth;
		// Starts with the 3x3 tile block around (x, y). With 16-pixel tiles and x = 32, it spans
		// pixels 16 to 64, which is columns 1 to 3.
		dirtyTop = y - Config.tileHeight;
		dirtyRight = x + 2 * Config.tileWidth;
		dirtyBottom = y + 2 * Config.tileHeight;

		long now = System.currentTimeMillis();
		x /= Config.tileWidth;
		y /= Config.tileHeight;
		// Each of the eight neighbours holding 19 becomes 38 and widens the rectangle one tile
		// toward its side. Widening repeats per match, so two such tiles in the row above push
		// dirtyTop up twice, and a diagonal neighbour widens two sides.
		for (int row = y - 1; row <= y + 1; row++) {
			if (row < 0 || row >= GameView.stage.getRows()) {
				continue;
			}
			for (int col = x - 1; col <= x + 1; col++) {
				if (col < 0 || col >= GameView.stage.getCols()
						|| (row == y && col == x)) {
					continue;
				}
				if (GameView.stage.getTile(col, row) == 19) {
					GameView.stage.setTile(col, row, 38);
					if (row < y) {
						dirtyTop -= Config.tileHeight;
					} else if (row > y) {
						dirtyBottom += Config.tileHeight;
					}
					if (col < x) {
						dirtyLeft -= Config.tileWidth;
					} else if (col > x) {
						dirtyRight += Config.tileWidth;
					}
				}
			}
		}
		RepeatTimer target;
		// The extra index enemies.length stands for the hero, who is checked after every enemy.
		for (int j = 0; j <= GameView.enemies.length; j++) { // explosion hits all around,
			// even: the owner
			if (owner == null) { // no owner: only the hero is checked
				j = GameView.enemies.length;
			}
			if (j == GameView.enemies.length) {
				target = GameView.hero;
			} else {
				target = GameView.enemies[j];
			}
			if (target != null && !target.isDead()) {
				// Any partial overlap counts: the target's left edge must lie inside (dirtyLeft -
				// width, dirtyRight), and likewise vertically.
				if (target.posX > dirtyLeft - target.width
						&& target.posX < dirtyRight
						&& target.posY > dirtyTop - target.height
						&& target.posY < dirtyBottom) {
					System.out.println("hit " + target.toString());
					if (!target.indestructible) {
						target.health--;
					}
					// For the hero, each death costs a life and brings a fresh PlayerTank at
					// startX/startY. Once lives falls below 0, the hero is marked destroyed and
					// the game lost.
					if (target.health <= 0) {
						target.health = 0;
						if (target == GameView.hero) {
							if (--PlayerTank.lives >= 0) {// has lives
								// remaining
								GameView.hero = new PlayerTank(
										GameView.heroImage);
							} else { // no more respawn
								GameView.hero.destroyed = true;
								GameView.lost = true;
							}
						}
					} else {
						target.lastHitTime = System.currentTimeMillis();
						if (!target.indestructible) {
							target.hit(4);
						}
					}
				}
			}
		}
	}
}
