/*
 * Static helpers for the game: time-seeded random integers, a polling sleep, loading images stored
 * as byte-reversed resources, greedy word wrapping against a font width, outlined text, slicing
 * enemy sprites from two sheets, and a linear search of an int array. The only state is a counter
 * mixed into each random seed and the class used to resolve resources.
 */
package tank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
    /**
     * Grows by 3 on each randomInt call, so calls within the same millisecond still get different
     * seeds.
     */
    private static int seed = 0;
    /**
     * Class whose getResourceAsStream resolves the image paths in loadImage.
     */
    private static Class resourceClass = Util.class;

    /**
     * Returns an int in [min, max] inclusive, or 0 when min exceeds max, using a fresh Random each
     * call.
     */
    public static int randomInt(int min, int max) {
        seed += 2;
        Random randomGen = new Random(System.currentTimeMillis() + (seed << 1));
        int result = 0;
        if (min <= max) {
            int difference;
            // The remainder of nextInt by the range size lies between -(size-1) and size-1, so
            // negating negatives gives 0..size-1; randomInt(0, 15) has size 16 and yields 0 to 15.
            if ((difference = randomGen.nextInt() % (max + 1 - min)) < 0) {
                difference = -difference;
            }

            result = difference + min;
        }

        ++seed;
        return result;
    }

    /**
     * Waits at least sleepTime milliseconds by sleeping in Config.sleepStep slices and rechecking
     * the clock; an interrupt ends the wait early without an error.
     */
    public static void sleep(long sleepTime) {
        try {
            long startTime = System.currentTimeMillis();

            while (System.currentTimeMillis() - startTime < sleepTime) {
                Thread.sleep(Config.sleepStep);
            }
        } catch (InterruptedException e) {
        }

    }

    /**
     * "/arrow.png" is read from resource "/arrow"; after printing the trace, an IOException leaves
     * the result null.
     */
    public static Image loadImage(String imagePath) {
        // the last four characters of the path are dropped and the stored bytes are reversed
        char[] nameChars = new char[imagePath.length() - 4];
        imagePath.getChars(0, imagePath.length() - 4, nameChars, 0);
        String resourceName = new String(nameChars);
        Image image = null;

        try {
            DataInputStream dataIn = new DataInputStream(resourceClass.getResourceAsStream(resourceName));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads byte by byte into memory because the whole file must be present before it can
            // be reversed.
            for (int b = dataIn.read(); b != -1; b = dataIn.read()) {
                bytes.write(b);
            }
            dataIn.close();
            byte[] data = bytes.toByteArray();
            byte[] reversed = new byte[data.length];

            for (int i = 0; i < data.length; ++i) {
                reversed[i] = data[data.length - 1 - i];
            }

            image = Image.createImage(new ByteArrayInputStream(reversed));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Splits fullText into lines no wider than wrapLimit in the given font, honouring newlines and
     * preferring to break just after a character from allowedBreakers; on any exception it prints
     * it and returns the lines built so far.
     */
    public static Vector wrapText(String fullText, Font font, int wrapLimit, String allowedBreakers) {
        Vector lines = new Vector();
        String remainingText = fullText;
        // Length of the previous line, used as the starting guess for the next search so lines of
        // similar length need few width measurements.
        int lastEnd = 1;

        try {
            while (!remainingText.equals("")) {
                int end;
                // A newline is the break only if it is past position 0 and the text before it
                // fits; a wider segment goes to the width search, and a newline at position 0
                // yields an empty line.
                if ((end = remainingText.indexOf("\n")) > 0 && font.stringWidth(remainingText.substring(0, end)) > wrapLimit) {
                    end = -1;
                }

                search:
                {
                    if (end == -1) {
                        // A guess past the end takes the whole remainder without measuring.
                        if (lastEnd > remainingText.length()) {
                            end = remainingText.length();
                        } else {
                            end = lastEnd;
                            // Step -1 shrinks a guess that is too wide and +1 grows one that fits;
                            // the loop stops where the prefix fits and one more character would
                            // not, or at the end of the text.
                            int step = font.stringWidth(remainingText.substring(0, end)) > wrapLimit ? -1 : 1;
                            if (end < remainingText.length()) {
                                // move until the longest prefix that still fits is found
                                while ((font.stringWidth(remainingText.substring(0, end)) > wrapLimit
                                        || font.stringWidth(remainingText.substring(0, end + 1)) <= wrapLimit)
                                        && (end += step) != remainingText.length()) {
                                }
                            }
                        }

                        if (!allowedBreakers.equals("")) {
                            int fittingEnd = end;
                            if (end < remainingText.length()) {
                                // step back to the last breaker character, if there is one
                                do {
                                    // For "aa bb" with 4 characters fitting, end 4 checks "b",
                                    // then end 3 checks " " and stops, so the line is "aa " and
                                    // the rest "bb".
                                    if (allowedBreakers.indexOf(remainingText.substring(end - 1, end)) != -1) {
                                        break search;
                                    }
                                } while (--end != 0);

                                // No breaker in the prefix, so the line is cut mid-word at the
                                // widest fit.
                                end = fittingEnd;
                            }
                        }
                    }
                }

                lastEnd = end;
                lines.addElement(remainingText.substring(0, end));
                if (end == remainingText.length()) {
                    remainingText = "";
                } else {
                    String rest;
                    // The newline that ended a line is consumed so the next line does not start
                    // with it.
                    if ((rest = remainingText.substring(end)).substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
                    }

                    remainingText = rest;
                }
            }

            return lines;
        } catch (Exception e) {
            System.out.println("wrapText:" + e);
        }

        return lines;
    }

    /**
     * Draws a one-pixel outline by drawing the text four times shifted up, down, right and left in
     * 0x664624, then once in white at x, y; the colour is left white.
     */
    public static void drawOutlinedText(String text, int x, int y, int anchor, Graphics g) {
        g.setColor(0x664624);
        GameView.drawText(g, text, x, y + 1, 0);
        GameView.drawText(g, text, x, y - 1, 0);
        GameView.drawText(g, text, x + 1, y, 0);
        GameView.drawText(g, text, x - 1, y, 0);
        g.setColor(0xFFFFFF);
        GameView.drawText(g, text, x, y, 0);
    }

    /**
     * Types 0 to 2 come from enemyImage1 and 3 upward from enemyImage2; each sheet splits into
     * three equal rows and type % 3 picks one, so type 4 takes the middle row of enemyImage2.
     */
    public static Image getEnemyImage(int type) {
        Image enemyImage;
        if (type >= 3) {
            enemyImage = GameView.enemyImage2;
        } else {
            enemyImage = GameView.enemyImage1;
        }
        int frameHeight = enemyImage.getHeight() / 3;
        return Image.createImage(enemyImage, 0, type % 3 * frameHeight, enemyImage.getWidth(), frameHeight, 0);
    }

    /**
     * Linear scan; returns true on the first equal element and false for an empty array.
     */
    public static boolean contains(int value, int[] array) {
        for (int i : array) {
            if (value == i) {
                return true;
            }
        }
        return false;
    }
}
