/*
 * Drives the front end as a state machine over the field state: logo reveals in 21 and 22, a
 * loading bar in 20, the main menu in 0, level select in 1, screens 2 to 6 with scrolling text
 * pages in 4 and 5 and an exit prompt in 6, and 11 while handing off to the game. tick advances
 * timed and held-key behaviour, keyPressed handles single presses, and paint, paintScreen and
 * paintSoftKeys draw background, content and soft keys for the same state. Each move through the
 * loading bar sets nextState and calls reset; tick then swaps image sets and, for nextState 1,
 * builds the player and stage before passing control to GameView.
 */
package tank;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Menu {
    private Image logoFirst;
    private Image logoSecond;
    private Image loadingImage;
    private Image backImage;
    private Image selectImage;
    private Image mainBackImage;
    Image modeBackImage;
    Image softRightImage;
    Image softLeftImage;
    Image menuTitleImage;
    private Image numberImage;
    private Image lockImage;
    private Image exitImage;
    private Image arrowImage;
    private String titleText;
    private String helpText;
    private Vector textLines;
    private int scrollOffset;
    private int scrollStep;
    private int textWidth;
    private int textHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * When true, the left soft key image is drawn at the right screen edge and the right one at
     * the left edge.
     */
    static boolean rightAligned = false;
    private static Font font;
    private int state;
    private int logoColumns;
    private int logoRows;
    /**
     * One threshold 0..15 per logo cell; a cell stays covered while its value exceeds fadeLevel.
     */
    private int[][] grid;
    /**
     * Main-menu item, 1-based; it picks the title row and becomes state on select. The left and
     * right keys only reach 1, 4, 5 and 6.
     */
    private int choice;
    private int mainTitleY;
    private int subTitleY;
    /**
     * Highlighted level row, 1 to 5; it moves together with scrollRow, so cursorRow - scrollRow
     * stays 1.
     */
    private int cursorRow;
    /**
     * Zero-based list row of the highlight, 0 to 4, used to place the selection image.
     */
    private int scrollRow;
    /**
     * Page of five levels, 1 to 5, wrapping at both ends under left and right.
     */
    private int cursorPage;
    private GameView owner;
    /**
     * Ticks spent in the loading state; reaching frameLimit (25) ends it.
     */
    private int frameCounter;
    private int frameLimit;
    /**
     * Direction of the logo reveal; fadeLevel runs between 0 and 15.
     */
    private boolean fadingIn;
    private int fadeLevel;
    /**
     * State entered when loading finishes; 1 also starts the game.
     */
    int nextState;

    /**
     * Only the two logos load here; the menu images come once the first logo has faded out, and
     * state starts at 21.
     */
    Menu(GameView gameView) {
        titleText = Config.titleText;
        helpText = Config.helpText;
        textLines = new Vector();
        scrollOffset = 0;
        scrollStep = Config.scrollStep;
        textWidth = Config.textWidth;
        textHeight = Config.textHeight;
        screenWidth = Config.screenWidth;
        screenHeight = Config.screenHeight;
        logoColumns = Config.logoColumns;
        logoRows = Config.logoRows;
        grid = new int[logoRows][logoColumns];
        choice = 1;
        mainTitleY = Config.mainTitleY;
        subTitleY = Config.subTitleY;
        cursorRow = 1;
        scrollRow = 0;
        cursorPage = 1;
        frameCounter = 0;
        frameLimit = 25;
        fadingIn = true;
        fadeLevel = 1;
        nextState = -1;
        owner = gameView;
        logoFirst = Util.loadImage("/logo1.png");
        logoSecond = Util.loadImage("/logo2.png");

        // Random thresholds 0..15; cells holding 0 or 1 show from the first frame because
        // fadeLevel starts at 1.
        for (int column = logoColumns - 1; column >= 0; --column) {
            for (int row = logoRows - 1; row >= 0; --row) {
                grid[row][column] = Util.randomInt(0, 15);
            }
        }

        state = 21;
    }

    /**
     * Draws the full-screen background for the state; the logo and handoff states draw none here,
     * and the default covers screens 2 to 6.
     */
    final void paint(Graphics g) {
        GameView.setClip(g, 0, 0, this.screenWidth, this.screenHeight);
        switch (this.state) {
            case 0:{
                GameView.drawImage(g, this.mainBackImage, 0, 0, 0);
                break;
            }
            case 1:{
                GameView.drawImage(g, this.modeBackImage, 0, 0, 0);
                break;
            }
            case 11:
            case 21:
            case 22:{
                break;
            }
            case 20:{
                g.setColor(0x3892D2);
                GameView.setClip(g, 0, 0, this.screenWidth, this.screenHeight);
                // The bar starts at screenWidth / 9 and grows from 2/9 to 7/9 of the width as
                // frameCounter goes from 0 to frameLimit; on a 180-pixel screen it grows from 40
                // to 140 pixels.
                GameView.fillRect(g, this.screenWidth / 9, this.screenHeight * 3 / 7,
                        (this.screenWidth << 1) / 9 + this.screenWidth * this.frameCounter * 5 / (9 * this.frameLimit), (this.screenHeight << 2) / 7);
                GameView.drawImage(g, this.loadingImage, 0, 0, 0);
                break;
            }
            default:{
                GameView.drawImage(g, this.backImage, 0, 0, 0);
            }
        }

    }

    /**
     * Skips the logo, loading and handoff states, where the soft key images may not be loaded yet.
     */
    final void paintSoftKeys(Graphics g) {
        if (state == 21 || state == 22 || state == 20 || state == 11) {
            return;
        }

        int keyWidth = this.softRightImage.getWidth();
        // Soft key images hold three frames stacked vertically; the left key shows the top one,
        // the right key the middle one by drawing a frame height higher.
        int keyHeight = this.softRightImage.getHeight() / 3;
        int keyY = this.screenHeight - keyHeight;
        int keyX;
        if (rightAligned) {
            keyX = this.screenWidth - keyWidth;
        } else {
            keyX = 0;
        }

        GameView.setClip(g, keyX, keyY, keyWidth, keyHeight);
        // The left key appears in states 2, 3 and 6, the right key in 1, 2, 4, 5 and 6.
        switch (this.state) {
            case 2:
            case 3:
            case 6:{
                GameView.drawImage(g, this.softLeftImage, keyX, keyY, 0);
                break;
            }
            default:
                break;
        }

        if (rightAligned) {
            keyX = 0;
        } else {
            keyX = this.screenWidth - keyWidth;
        }

        GameView.setClip(g, keyX, keyY, keyWidth, keyHeight);
        switch (this.state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:{
                GameView.drawImage(g, this.softRightImage, keyX, keyY - keyHeight, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * menuTitleImage is a strip of ten stacked rows: row choice-1 for the main menu, state-1 for
     * screens 2 to 6, 8 for the level header and 9 for each level label.
     */
    final void paintScreen(Graphics g) {
        switch (this.state) {
            case 0:{
                int titleWidth = this.menuTitleImage.getWidth();
                int titleHeight = this.menuTitleImage.getHeight() / 10;
                int titleX = (this.screenWidth - titleWidth) / 2;
                int titleY = this.mainTitleY;
                GameView.setClip(g, titleX, titleY, titleWidth, titleHeight);
                // Choice 4 selects row 3, so the image is drawn three row heights above the clip.
                GameView.drawImage(g, this.menuTitleImage, titleX, titleY - titleHeight * (this.choice - 1), 0);
                return;
            }
            case 20:{
                return;
            }
            case 21:{
                g.setColor(255, 255, 255);
                GameView.fillRect(g, 0, 0, this.screenWidth, this.screenHeight);
                int logoX = (this.screenWidth - this.logoFirst.getWidth()) / 2;
                int logoY = (this.screenHeight - this.logoFirst.getHeight()) / 2;
                GameView.drawImage(g, this.logoFirst, logoX, logoY, 0);

                // cover the cells of the logo that are not revealed yet
                for (int column = this.logoColumns - 1; column >= 0; --column) {
                    for (int row = this.logoRows - 1; row >= 0; --row) {
                        // With fadeLevel 7, a cell holding 9 is painted white and one holding 7
                        // shows; the extra pixel on each rectangle closes gaps left by integer
                        // division of the logo size.
                        if (this.grid[row][column] > this.fadeLevel) {
                            GameView.fillRect(g, logoX + column * this.logoFirst.getWidth() / this.logoColumns, logoY + row * this.logoFirst.getHeight() / this.logoRows,
                                    this.logoFirst.getWidth() / this.logoColumns + 1, this.logoFirst.getHeight() / this.logoRows + 1);
                        }
                    }
                }
                return;
            }
            case 22:{
                g.setColor(255, 255, 255);
                GameView.fillRect(g, 0, 0, this.screenWidth, this.screenHeight);
                int logoX = (this.screenWidth - this.logoSecond.getWidth()) / 2;
                int logoY = (this.screenHeight - this.logoSecond.getHeight()) / 2;
                GameView.drawImage(g, this.logoSecond, logoX, logoY, 0);

                // cover the cells of the logo that are not revealed yet
                for (int column = this.logoColumns - 1; column >= 0; --column) {
                    for (int row = this.logoRows - 1; row >= 0; --row) {
                        if (this.grid[row][column] > this.fadeLevel) {
                            GameView.fillRect(g, logoX + column * this.logoSecond.getWidth() / this.logoColumns, logoY + row * this.logoSecond.getHeight() / this.logoRows,
                                    this.logoSecond.getWidth() / this.logoColumns + 1, this.logoSecond.getHeight() / this.logoRows + 1);
                        }
                    }
                }
                return;
            }
            case 1:{//level select
                int selectHeight = this.selectImage.getHeight();
                int selectWidth = this.selectImage.getWidth();
                int rowHeight = this.menuTitleImage.getHeight() / 10;
                int selectX = (this.screenWidth - selectWidth) / 2;
                // Since << binds looser than -, the row term is (cursorRow - (cursorRow -
                // scrollRow)) << 1, that is 2 * scrollRow; list lines start at screenHeight / 2
                // two rows apart, so the highlight is centred on line scrollRow.
                int selectY = this.screenHeight / 2 + (this.cursorRow - (this.cursorRow - this.scrollRow) << 1) * rowHeight - (selectHeight - rowHeight) / 2;
                GameView.setClip(g, selectX, selectY, selectWidth, selectHeight);
                GameView.drawImage(g, this.selectImage, selectX, selectY, 0);
                int headerWidth = this.menuTitleImage.getWidth() + this.numberImage.getWidth() * 3 / 11;
                int headerX = (this.screenWidth - headerWidth) / 2;
                int headerY = this.screenHeight / 2 - rowHeight * 2;
                GameView.setClip(g, headerX, headerY, headerWidth, rowHeight);
                GameView.drawImage(g, this.menuTitleImage, headerX, headerY - rowHeight * 8, 0);
                int digitWidth = this.numberImage.getWidth() / 11;
                int digitHeight = this.numberImage.getHeight();
                GameView.setClip(g, headerX + digitWidth + this.menuTitleImage.getWidth(), headerY, digitWidth, digitHeight);
                // numberImage holds 11 glyphs side by side; shifting it left by cursorPage glyph
                // widths shows glyph cursorPage in the clip one digit past the title.
                GameView.drawImage(g, this.numberImage, headerX + digitWidth + this.menuTitleImage.getWidth() - this.cursorPage * digitWidth, headerY, 0);
                int arrowWidth = this.arrowImage.getWidth() / 2;
                int leftArrowX = headerX - arrowWidth;
                GameView.setClip(g, leftArrowX, headerY, arrowWidth, this.arrowImage.getHeight());
                GameView.drawImage(g, this.arrowImage, leftArrowX, headerY, 0);
                int rightArrowX = leftArrowX + (arrowWidth + this.menuTitleImage.getWidth() + this.numberImage.getWidth() * 3 / 11);
                GameView.setClip(g, rightArrowX, headerY, arrowWidth, this.arrowImage.getHeight());
                // arrowImage holds two halves; the left arrow shows the first and the right arrow,
                // drawn one half-width further left, shows the second.
                GameView.drawImage(g, this.arrowImage, rightArrowX - arrowWidth, headerY, 0);

                //levels are shown here
                int lineWidth = this.menuTitleImage.getWidth() + (this.numberImage.getWidth() << 2) / 11 + this.lockImage.getWidth();
                int lineX = (this.screenWidth - lineWidth) / 2;
                int lineHeight = this.menuTitleImage.getHeight() / 10;
                int lineY = headerY + lineHeight * 2;

                // Line row shows level cursorRow + (cursorPage - 1) * 5 + row - scrollRow; since
                // cursorRow - scrollRow stays 1, page 2 lists levels 6 to 10.
                for (int row = 0; row < 5; ++row) {
                    if (this.cursorRow + row - this.scrollRow > 25) {
                        return;
                    }

                    GameView.setClip(g, lineX, lineY, lineWidth, lineHeight);
                    GameView.drawImage(g, this.menuTitleImage, lineX, lineY - lineHeight * 9, 0);
                    int levelDigitWidth = this.numberImage.getWidth() / 11;
                    int levelDigitHeight = this.numberImage.getHeight();
                    int tensX = lineX + (this.menuTitleImage.getWidth() + levelDigitWidth);
                    GameView.setClip(g, tensX, lineY, levelDigitWidth, levelDigitHeight);
                    // Tens and units come from the same strip: for level 12 the tens clip is
                    // shifted by 1 glyph and the units clip by 2.
                    GameView.drawImage(g, this.numberImage, tensX - (this.cursorRow + (this.cursorPage - 1) * 5 + row - this.scrollRow) / 10 * levelDigitWidth,
                            lineY, 0);
                    int unitsX = tensX + levelDigitWidth;
                    GameView.setClip(g, unitsX, lineY, levelDigitWidth, levelDigitHeight);
                    GameView.drawImage(g, this.numberImage, unitsX - (this.cursorRow + (this.cursorPage - 1) * 5 + row - this.scrollRow) % 10 * levelDigitWidth,
                            lineY, 0);
                    // Levels above highScore + 1 get a lock, so with highScore 3 levels 1 to 4 are
                    // open, matching the rule used on select.
                    if (this.cursorRow + (this.cursorPage - 1) * 5 + row - this.scrollRow > GameView.highScore + 1) {
                        int lockX = unitsX + levelDigitWidth * 2;
                        int lockHeight = this.lockImage.getHeight();
                        GameView.setClip(g, lockX, lineY, this.lockImage.getWidth(), lockHeight);
                        GameView.drawImage(g, this.lockImage, lockX, lineY, 0);
                    }

                    lineWidth = this.menuTitleImage.getWidth() + (this.numberImage.getWidth() << 2) / 11 + this.lockImage.getWidth();
                    lineX = (this.screenWidth - lineWidth) / 2;
                    lineHeight = this.menuTitleImage.getHeight() / 10;
                    lineY += lineHeight * 2;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:{
                int titleWidth = this.menuTitleImage.getWidth();
                int titleHeight = this.menuTitleImage.getHeight() / 10;
                int titleX = (this.screenWidth - titleWidth) / 2;
                int titleY = this.subTitleY;
                GameView.setClip(g, titleX, titleY, titleWidth, titleHeight);
                GameView.drawImage(g, this.menuTitleImage, titleX, titleY - titleHeight * (this.state - 1), 0);
                // Text pages draw the lines wrapped on entry inside a textHeight window two title
                // rows under the title, shifted up by scrollOffset and each centred within
                // textWidth.
                if (this.state == 4 || this.state == 5) {
                    int textX = (this.screenWidth - this.textWidth) / 2;
                    int textY = titleY + (titleHeight << 1);
                    int lineHeight = font.getHeight();
                    GameView.setClip(g, 0, textY, this.screenWidth, this.textHeight);
                    g.setColor(0xFFFFFF);
                    g.setFont(font);
                    int lineY = textY - this.scrollOffset;

                    for (int line = 0; line < this.textLines.size(); ++line) {
                        String text = (String) this.textLines.elementAt(line);
                        Util.drawOutlinedText(text, textX + (this.textWidth - font.stringWidth(text)) / 2, lineY, 0, g);
                        lineY += lineHeight;
                    }

                    return;
                }

                if (this.state == 6) {
                    int exitWidth = this.exitImage.getWidth();
                    int exitHeight = this.exitImage.getHeight();
                    int exitX = (this.screenWidth - exitWidth) / 2;
                    int exitY = (this.screenHeight - exitHeight) / 2;
                    GameView.setClip(g, exitX, exitY, exitWidth, exitHeight);
                    GameView.drawImage(g, this.exitImage, exitX, exitY, 0);
                }
                break;
            }
            default:
        }
    }

    final void keyPressed(int keyCode) {
        switch (this.state) {
            case 0:
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                    case -3:{
                        --this.choice;
                        // Left and right skip choices 2 and 3: from 4, left gives 3 and is reset
                        // to 1; from 1, right gives 2 and is set to 4; 0 and 7 wrap, so the cycle
                        // is 1, 4, 5, 6.
                        if (this.choice == 3) {
                            this.choice = 1;
                        }

                        if (this.choice == 0) {
                            this.choice = 6;
                            return;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM6:
                    case -4:{
                        ++this.choice;
                        if (this.choice == 2) {
                            this.choice = 4;
                        }

                        if (this.choice == 7) {
                            this.choice = 1;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM5:
                    case -5:{
                        // Select enters the state numbered by choice; text pages are wrapped once
                        // here with spaces as break points and start scrolled to the top.
                        this.state = this.choice;
                        if (this.state != 1) {
                            if (this.state == 4) {
                                this.textLines = Util.wrapText(this.titleText, font, this.textWidth, " ");
                                this.scrollOffset = 0;
                                return;
                            }

                            if (this.state == 5) {
                                this.textLines = Util.wrapText(this.helpText, font, this.textWidth, " ");
                                this.scrollOffset = 0;
                                return;
                            }
                        }

                        return;
                    }
                    case -6:{
                        if (this.state == 6) {
                            GameMidlet.instance.notifyDestroyed();
                            return;
                        }

                        return;
                    }
                    case -7:{
                        switch (this.state) {
                            case 4:
                            case 5:
                            case 6:{
                                this.state = 0;
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    default:
                        return;
                }
            case 1:
                switch (keyCode) {
                    case Canvas.KEY_NUM8:
                    case -2:{
                        // Down raises cursorRow only below 5 and scrollRow follows, so both move
                        // in step; up lowers each while above its minimum.
                        if (this.cursorRow < 5) {
                            ++this.cursorRow;
                            if (this.scrollRow < 4) {
                                ++this.scrollRow;
                                return;
                            }
                        }

                        return;
                    }
                    case Canvas.KEY_NUM2:
                    case -1:{
                        if (this.cursorRow > 1) {
                            --this.cursorRow;
                        }

                        if (this.scrollRow > 0) {
                            --this.scrollRow;
                            return;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM4:
                    case -3:{
                        --this.cursorPage;
                        if (this.cursorPage == 0) {
                            this.cursorPage = 5;
                            return;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM6:
                    case -4: {
                        ++this.cursorPage;
                        if (this.cursorPage == 6) {
                            this.cursorPage = 1;
                            return;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM5:
                    case -5:
                    case -6:{
                        // A level starts only if it is at most highScore + 1; page 3 with
                        // cursorRow 2 gives level 12, which needs highScore 11 or more. The stage
                        // number is stored and loading runs with nextState 1.
                        if (this.cursorRow + (this.cursorPage - 1) * 5 <= GameView.highScore + 1) {
                            GameView.repeatArmed = false;
                            GameView.stageNumber = this.cursorRow + (this.cursorPage - 1) * 5;
                            nextState = 1;
                            reset();
                            return;
                        }
                        return;
                    }
                    case -7:{
                        this.state = 0;
                        return;
                    }
                    default:
                        return;
                }
            case 2:
                if (keyCode == -7) {
                    this.state = 0;
                }

                return;
            case 3:
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                    case -3:{
                        // The volume stays within 0..6.
                        --GameView.volumeLevel;
                        if (GameView.volumeLevel < 0) {
                            GameView.volumeLevel = 0;
                        }

                        return;
                    }
                    case Canvas.KEY_NUM6:
                    case -4:{
                        ++GameView.volumeLevel;
                        if (GameView.volumeLevel > 6) {
                            GameView.volumeLevel = 6;
                            return;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM5:
                    case -5:
                    case -6:
                    case -7:{
                        this.state = 0;
                        return;
                    }
                    default:
                        break;
                }

                return;
            case 4:
            case 5:
                if (keyCode == -7) {
                    this.state = 0;
                }

                return;
            case 6:
                if (keyCode == -6) {
                    GameMidlet.instance.notifyDestroyed();
                    return;
                }

                if (keyCode == -7) {
                    this.state = 0;
                }

                return;
            default:
        }
    }

    /**
     * Takes held-key bits; only the text pages read them, and the other branches advance the
     * loading and logo timers.
     */
    final void tick(int keyStates) {
        if (this.state == 4 || this.state == 5) {
            if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                this.scrollOffset -= this.scrollStep;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }

            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                this.scrollOffset += this.scrollStep;
                // The offset is capped at total text height minus the window: 20 lines of 12
                // pixels in a 100-pixel window cap it at 140, and text shorter than the window
                // pins it to 0.
                if (this.scrollOffset > this.textLines.size() * font.getHeight() - this.textHeight) {
                    if (this.textLines.size() * font.getHeight() > this.textHeight) {
                        this.scrollOffset = this.textLines.size() * font.getHeight() - this.textHeight;
                        return;
                    }

                    this.scrollOffset = 0;
                }
            }

            return;
        } else if (this.state == 20) {
            ++this.frameCounter;
            // Frame 1 swaps image sets: toward the game it drops the menu images and loads the
            // game ones, toward the menu it releases the game images and reloads the menu ones.
            if (this.frameCounter == 1) {
                if (this.nextState == 1) {
                    this.arrowImage = null;
                    this.numberImage = null;
                    this.lockImage = null;
                    this.backImage = null;
                    this.selectImage = null;
                    this.mainBackImage = null;
                    this.exitImage = null;
                    GameView.loadHighScore();
                    GameView.loadImages();
                } else if (this.nextState == 0) {
                    GameView.releaseImages();
                    this.loadImages();
                }
            }

            // Frame 5 builds a fresh PlayerTank with three lives and loads the chosen stage, after
            // frame 1 has loaded the game images.
            if (this.frameCounter == 5 && this.nextState == 1) {
                GameView.hero = new PlayerTank(GameView.heroImage);
                PlayerTank.lives = 3;
                new Popup().loadStage(GameView.stageNumber);
            }

            // At frameLimit the game path switches GameView to its state 1 and starts the music,
            // which is created once and reused; the menu then takes nextState as its own state and
            // the counter restarts.
            if (this.frameCounter == this.frameLimit) {
                if (this.nextState == 1) {
                    this.owner.state = 1;
                    this.state = 11;
                    if (GameView.music == null) {
                        GameView.music = new MusicPlayer("/music.mid");
                    }

                    GameView.music.play();
                    // Maps volume 0..6 to 0..100, so level 3 gives 50.
                    GameView.music.setVolume(GameView.volumeLevel * 100 / 6);
                }

                this.state = this.nextState;
                this.frameCounter = 0;
            }

            return;
        } else if (this.state == 21 || this.state == 22) {
            // At full reveal the logo holds for 1200 ms, then the level falls back and cells are
            // covered again; at 0 the direction turns back up.
            if (this.fadeLevel == 15) {
                Util.sleep(1200L);
                this.fadingIn = false;
            } else if (this.fadeLevel == 0) {
                this.fadingIn = true;
            }

            if (this.fadingIn) {
                ++this.fadeLevel;
            } else {
                --this.fadeLevel;
            }

            // When the first logo is hidden, it is dropped and the menu images are loaded before
            // the second logo starts; after the second, loading runs toward the main menu.
            if (this.fadeLevel == 0) {
                switch (this.state) {
                    case 21:{
                        this.logoFirst = null;
                        this.loadImages();
                        this.state = 22;
                        break;
                    }
                    case 22:{
                        reset();
                        this.nextState = 0;
                        this.logoSecond = null;
                        break;
                    }
                }
            }

        }
    }

    /**
     * Loads each menu image and the high score; loading toward the menu calls this again after the
     * game images are released.
     */
    private void loadImages() {
        this.arrowImage = Util.loadImage("/arrow.png");
        this.modeBackImage = Util.loadImage("/modeback.png");
        this.numberImage = Util.loadImage("/num.png");
        this.lockImage = Util.loadImage("/lock.png");
        this.loadingImage = Util.loadImage("/loading.png");
        this.backImage = Util.loadImage("/back.png");
        this.selectImage = Util.loadImage("/select.png");
        this.mainBackImage = Util.loadImage("/mainback.png");
        this.softLeftImage = Util.loadImage("/softL.png");
        this.softRightImage = Util.loadImage("/softR.png");
        this.menuTitleImage = Util.loadImage("/menuStr.png");
        Util.loadImage("/gameStr.png");
        this.exitImage = Util.loadImage("/exit.png");
        GameView.loadHighScore();
    }

    /**
     * Enters the loading state at frame 0; callers set nextState to choose where it ends.
     */
    final void reset() {
        this.frameCounter = 0;
        this.state = 20;
    }

    static {
        // The same font wraps and draws the text pages, so the scroll limits match the drawn
        // height.
        font = Config.font;
    }
}
