/*
 * Holds a level's tile grid loaded from /mapRes/<number>.MAP and serves single-cell reads and
 * writes through getTile and setTile. It draws the grid scrolled by offsetX/offsetY. drawView
 * clears the view, moves the offsets to follow the hero and draws the non-empty cells. draw paints
 * only the empty cells at the offsets drawView last set.
 */
package tank;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private Image tiles; // the tiles
	private int tileW, tileH; // tile size
	private int tilesPerRow; // number of tiles per row in the tile image
	int offsetX, offsetY; // drawing offset of the map in pixels
	private int rows, cols; // amount of rows and columns in the map
	private int[][] map;
	private int edgeStep = Config.screenWidth / 10;

	public TileMap(Image tiles, int tileW, int tileH, int number) {
		this.tiles = tiles;
		this.tileW = tileW;
		this.tileH = tileH;
		this.tilesPerRow = tiles.getWidth() / tileW;
		StringBuffer buffer = new StringBuffer("/mapRes/");
		buffer.append(number).append(".MAP");

		map = loadMap(buffer.toString());
		// Values below 6 move down by 6, e.g. 3 becomes -3. A hero shell's hit adds the 6 back,
		// and drawTile draws negatives as tile 16.
		for (int j = 0; j < map.length; j++) {
			for (int i = 0; i < map[j].length; i++) {
				if (map[j][i] < 6) {
					map[j][i] -= 6;
				}
			}
		}
		rows = map.length;
		// loadMap gives every row the same width, so row 0 defines cols.
		cols = map[0].length;
	}
	/**
	 * A map smaller than the view is centred. Otherwise each offset steps by edgeStep toward
	 * keeping the hero at a third-line and is then clamped so the map still covers the screen.
	 */
	public final void drawView(Graphics g, int viewWidth, int viewHeight) {

		GameView.setClip(g, 0, 0, viewWidth, viewHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, viewWidth, viewHeight);
		if (getPixelWidth() < viewWidth) {
			offsetX = (viewWidth - getPixelWidth()) / 2;
		} else {
			// In state 9 only the clamp below applies horizontally.
			if (GameView.state != 9) {
				switch (GameView.hero.direction) {
				case 0:
				case 2:
					if (GameView.hero.posX + offsetX < viewWidth / 3
							&& offsetX < 0) {
						offsetX += edgeStep;
					}
					if (GameView.hero.posX + offsetX > (viewWidth << 1) / 3
							&& offsetX > (Config.screenWidth - getPixelWidth())) {
						offsetX -= edgeStep;
					}
					break;
				// Facing 1 keeps the hero near two thirds of the width and facing 3 near one
				// third; inner checks snap to the line instead of overshooting it. Example with
				// viewWidth 240, edgeStep 24, facing 3, posX 100, offsetX 0: 100 > 80, so the
				// offset becomes -24. That leaves the hero at 76, and the snap sets the offset to
				// -20.
				case 1:
					if (GameView.hero.posX + offsetX < (viewWidth << 1) / 3
							&& offsetX < 0) {
						offsetX += edgeStep;
						if (GameView.hero.posX + offsetX > (viewWidth << 1) / 3) {
							offsetX = (viewWidth << 1) / 3 - GameView.hero.posX;
						}
					}
					if (GameView.hero.posX + offsetX > (viewWidth << 1) / 3
							&& offsetX > (Config.screenWidth - getPixelWidth())) {
						offsetX -= edgeStep;
						if (GameView.hero.posX + offsetX < (viewWidth << 1) / 3) {
							offsetX = (viewWidth << 1) / 3 - GameView.hero.posX;
						}
					}
					break;
				case 3:
					if (GameView.hero.posX + offsetX < viewWidth / 3
							&& offsetX < 0) {
						offsetX += edgeStep;
						if (GameView.hero.posX + offsetX > viewWidth / 3) {
							offsetX = viewWidth / 3 - GameView.hero.posX;
						}
					}
					if (GameView.hero.posX + offsetX > viewWidth / 3
							&& offsetX > (Config.screenWidth - getPixelWidth())) {
						offsetX -= edgeStep;
						if (GameView.hero.posX + offsetX < viewWidth / 3) {
							offsetX = viewWidth / 3 - GameView.hero.posX;
						}
					}
					break;
				}
				
			}
			if (offsetX > 0) {
				offsetX = 0;
			}
				if (offsetX < (Config.screenWidth - getPixelWidth())) {
					offsetX = Config.screenWidth - getPixelWidth();
				}
		}
		
		if (getPixelHeight() < viewHeight) {
			offsetY = (viewHeight - getPixelHeight()) / 2;
		} else {
			// Mirrors the horizontal rule on Config.viewHeight: facing 0 targets two thirds,
			// facing 2 one third, and facing 1 or 3 steps only outside the middle third.
			switch (GameView.hero.direction) {
			case 0:
				if (GameView.hero.posY + offsetY < (Config.viewHeight << 1) / 3
						&& offsetY < 0) {
					offsetY += edgeStep;
					if (GameView.hero.posY + offsetY > (Config.viewHeight << 1) / 3) {
						offsetY = (Config.viewHeight << 1) / 3
								- GameView.hero.posY;
					}
				}
				if (GameView.hero.posY + offsetY > (Config.viewHeight << 1) / 3
						&& offsetY > (Config.viewHeight - getPixelHeight())) {
					offsetY -= edgeStep;
					if (GameView.hero.posY + offsetY < (Config.viewHeight << 1) / 3) {
						offsetY = (Config.viewHeight << 1) / 3 - GameView.hero.posY;
					}
				}
				break;
			case 3:
			case 1:
				if (GameView.hero.posY + offsetY < Config.viewHeight / 3
						&& offsetY < 0) {
					offsetY += edgeStep;
				}
				if (GameView.hero.posY + offsetY > (Config.viewHeight << 1) / 3
						&& offsetY > (Config.viewHeight - getPixelHeight())) {
					offsetY -= edgeStep;
				}
				break;
			case 2:
				if (GameView.hero.posY + offsetY < Config.viewHeight / 3
						&& offsetY < 0) {
					offsetY += edgeStep;
					if (GameView.hero.posY + offsetY > Config.viewHeight / 3) {
						offsetY = Config.viewHeight / 3 - GameView.hero.posY;
					}
				}
				if (GameView.hero.posY + offsetY > Config.viewHeight / 3
						&& offsetY > (Config.viewHeight - getPixelHeight())) {
					offsetY -= edgeStep;
					if (GameView.hero.posY + offsetY < Config.viewHeight / 3) {
						offsetY = Config.viewHeight / 3 - GameView.hero.posY;
					}
				}
				break;
			}
			if (offsetY > 0) {
				offsetY = 0;
			}
			if (offsetY < (Config.viewHeight - getPixelHeight())) {
				offsetY = Config.viewHeight - getPixelHeight();
			}
		}
		// The first visible cell is -offset / tile size, at least 0, and may start partly
		// off-screen. offsetX -40 with 16-pixel tiles gives column 2 at x = -8.
		int firstTileX = -offsetX / tileW;
		int firstTileY = -offsetY / tileH;
		if (firstTileY < 0) {
			firstTileY = 0;
		}
		if (firstTileX < 0) {
			firstTileX = 0;
		}
		int drawX = offsetX + (firstTileX * tileW);
		int drawY = offsetY + (firstTileY * tileH);
		for (int j = firstTileY; j < rows && drawY <= viewHeight; drawY += tileH, j++, drawX = offsetX
				+ (firstTileX * tileW)) {
			for (int i = firstTileX; i < cols && drawX <= viewWidth; drawX += tileW, i++) {
				if (Util.contains(map[j][i], Popup.emptyTiles)) {
					continue;
				} else {
					drawTile(tiles, g, drawX, drawY, map[j][i]);
				}
			}
		}
	}

	/**
	 * Any other value v draws sheet cell v - 1, counted row by row. With 8 tiles per row, v = 12
	 * gives cell 11 at row 1, column 3, so the sheet shifts by 3 tile widths and 1 tile height.
	 */
	private void drawTile(Image sprite, Graphics g, int x, int y, int tileIndex) {
		if (tileIndex < 0) {
			drawTile(sprite, g, x, y, 16);
		} else if (tileIndex == 0) {
			GameView.setClip(g, x, y, tileW, tileH);
			g.setColor(0x000000);
			g.fillRect(x, y, tileW, tileH);
		} else { // normal tile drawing
			tileIndex--;
			int rowOffset = tileIndex / tilesPerRow;
			int colOffset = tileIndex % tilesPerRow;
			GameView.setClip(g, x, y, tileW, tileH);
			GameView.drawImage(g, sprite, x - colOffset * tileW, y - rowOffset
					* tileH, 0);
		}
		
		GameView.setClip(g, 0, 0, Config.screenWidth, Config.screenHeight);
	}

	public final void draw(Graphics g) {
		int firstTileX = -offsetX / tileW;
		int firstTileY = -offsetY / tileH;
		if (firstTileY < 0) {
			firstTileY = 0;
		}
		if (firstTileX < 0) {
			firstTileX = 0;
		}
		int drawX = offsetX + (firstTileX * tileW);
		int drawY = offsetY + (firstTileY * tileH);
		for (int j = firstTileY; j < rows && drawY <= Config.viewHeight; drawY += tileH, j++, drawX = offsetX
				+ (firstTileX * tileW)) {
			for (int i = firstTileX; i < cols && drawX <= Config.screenWidth; drawX += tileW, i++) {
				if (Util.contains(map[j][i], Popup.emptyTiles)) {
					drawTile(tiles, g, drawX, drawY, map[j][i]);
				}
			}
		}
	}

	public final int getCols() {
		return cols;
	}

	/**
	 * Outside the map this returns -1.
	 */
	public final int getTile(int colIndex, int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rows || colIndex < 0
				|| colIndex >= cols) {
			return -1;
		}
		return map[rowIndex][colIndex];
	}

	/**
	 * Indices must lie inside the map.
	 */
	public final void setTile(int colIndex, int rowIndex, int tileIndex) {
		map[rowIndex][colIndex] = tileIndex;
	}

	/**
	 * Offsets are clamped between screen size minus map pixel size and 0, as in setOffset.
	 */
	public final void scroll(int incrementX, int incrementY) {
		offsetX += incrementX;
		if (offsetX > 0) {
			offsetX = 0;
		} else if (offsetX < Config.screenWidth - tileW * cols) {
			offsetX = Config.screenWidth - tileW * cols;
		}
		offsetY += incrementY;
		if (offsetY > 0) {
			offsetY = 0;
		} else if (offsetY < Config.viewHeight - tileH * rows) {
			offsetY = Config.viewHeight - tileH * rows;
		}
	}

	public final void setOffset(int x, int y) {
		offsetX = x;
		if (offsetX > 0) {
			offsetX = 0;
		} else if (offsetX < Config.screenWidth - tileW * cols) {
			offsetX = Config.screenWidth - tileW * cols;
		}
		offsetY = y;
		if (offsetY > 0) {
			offsetY = 0;
		} else if (offsetY < Config.viewHeight - tileH * rows) {
			offsetY = Config.viewHeight - tileH * rows;
		}
	}

	public final int getTileWidth() {
		return tileW;
	}

	public final int getTileHeight() {
		return tileH;
	}

	public final int getPixelWidth() {
		return cols * tileW;
	}

	public final int getPixelHeight() {
		return rows * tileH;
	}

	/**
	 * Reads a little-endian 32-bit int. At end of stream read() returns -1, which the mask turns
	 * into 0xff; on IOException the bytes read so far are returned.
	 */
	private static int readInt(InputStream inStream) {
		int value = 0;
		try {
		value |= inStream.read() & 0xff;
		value |= (inStream.read() & 0xff) << 8;
		value |= (inStream.read() & 0xff) << 16;
		value |= (inStream.read() & 0xff) << 24;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Layout is width, height, then width*height cells in row order, each stored plus one. A
	 * missing resource yields null.
	 */
	private int[][] loadMap(String resourcePath) {
		InputStream inStream = "".getClass().getResourceAsStream(resourcePath);
		if (inStream == null) {
			System.out.println("can't load map " + resourcePath);
			return null;
		}
		int w = readInt(inStream);
		int h = readInt(inStream);
		int[][] map = new int[h][w];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				map[j][i] = readInt(inStream) + 1;
			}
		}
		try {
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	public final int getRows() {
		return rows;
	}
}
