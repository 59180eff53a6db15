/*
 * Holds fixed screen layout, timing and text constants as package-visible static finals shared
 * across the game. Only the small system font is fetched from the platform; every other value is a
 * literal. The sizes agree with one another, so changing one usually means changing the others.
 */
package tank;

import javax.microedition.lcdui.Font;

public final class Config {
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static final int screenWidth = 240;
    /**
     * Together, 288 for play and 32 for the strip add up to the full 320 height.
     */
    static final int screenHeight = 320;
    // the map is shown above a HUD strip of 32 pixels
    static final int playHeight = 288;
    static final int viewHeight = 288;
    /**
     * With 16-pixel tiles, the 240 by 288 play area holds 15 columns and 18 rows.
     */
    static final int tileWidth = 16;
    static final int tileHeight = 16;
    static final int sleepStep = 10;

    // HUD strip: health blocks, speed/weapon/shield icons, lives
    static final int hudX = 4;
    /**
     * This is 4 pixels below the 288-pixel bottom of the play area, the same inset that hudX uses
     * from the left.
     */
    static final int hudY = 292;
    static final int statusX = 96;
    static final int statusY = 292;
    static final int numberX = 200;
    static final int numberY = 292;

    static final String titleText = "TANK\n\nDefend the headquarters and clear 25 stages of enemy tanks.\n\nVersion 1.0";
    static final String helpText = "Goal: destroy every enemy tank of the stage and keep the headquarters standing.\n\n"
            + "Arrows: drive. Enter or 5: fire; hold it to charge a piercing shot.\n\n"
            + "Shots break bricks, crack walls, uncover hidden items and set off explosive tiles; steel stops them.\n\n"
            + "Items: health, speed, weapon, shield and one more life. The strip below the map shows health, "
            + "speed, weapon, shield and lives.\n\n"
            + "Some stages open their gates once the first enemies fall. The last stage ends with two turrets and a bomber.\n\n"
            + "In play, left soft key: volume; right soft key: exit.";
    static final int scrollStep = 2;
    /**
     * At 200 pixels wide, the text box leaves 40 of the 240 screen pixels for margins.
     */
    static final int textWidth = 200;
    static final int textHeight = 200;

    static final int logoColumns = 8;
    static final int logoRows = 8;
    static final int mainTitleY = 220;
    static final int subTitleY = 30;
}
