import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    public static boolean paused = false;

    public static long startTime = 0L;
    public static long startTime3 = 0L;

    public static int appRunning = 1;

    public static boolean enabled = false;
    public static boolean gameRunning = false;

    // Flags stored alongside the high-score table
    public static boolean autoFire = true;
    public static boolean canFire = true;

    // Vertical position of the scrolling text
    public static short idleTimeout = 120;

    public static String statusText = "";
    public static short flashSpeed = 20;
    public static int offsetY = 0;
    public static int offsetX = 0;

    public static Image[] frameImages;
    public static Image titleImage;

    // High-score table
    public static final short[] scoreTable = { 5000, 4500, 4000, 3000, 2000, 1000 };
    public static final byte[] defaultLevels = { 3, 3, 2, 2, 1, 0 };
    public static final byte[] defaultRanks = { 0, 2, 1, 2, 1, 0 };
    public static final String[] defaultNames = {
        "UAA", "TAA", "TAA", "TAZ", "TAZ", "UAA"
    };
    public static final int[] highScores = new int[5];
    public static final int[] highScoreLevels = new int[5];
    public static final int[] highScoreBonus = new int[5];
    public static final String[] highScoreNames = new String[5];

    // Set to 0 once a stored score record has been read
    public static int scoreRecordIndex = -1;

    public static boolean hintShown = false;
    public Sib midlet;

    public static void drawSprite(
        Graphics canvasGraphics, Sprite sprite, int x, int y)
    {
        int pixelWidth = 16;
        int pixelHeight = 16;
        int srcX = 0;
        int srcY = 0;
        int imageIndex = 0;

        switch (sprite.type) {
            case 2:
                imageIndex = 32;
                pixelWidth = 14;
                pixelHeight = 14;
                srcX = sprite.frame * pixelWidth;
                break;

            case 3:
                imageIndex = 38;
                pixelWidth = 63;
                pixelHeight = 41;
                break;

            case 4:
                imageIndex = 33;
                pixelWidth = 31;
                pixelHeight = 24;
                break;

            case 5:
                imageIndex = 34;
                pixelWidth = 16;
                pixelHeight = 15;
                // Frames advance every second tick starting at the fourth cell: frame 0 gives srcX
                // 48, frame 2 gives 64.
                srcX = (sprite.frame / 2 + 3) * 16;
                break;

            case 7:
                imageIndex = 31;
                pixelWidth = 63;
                pixelHeight = 41;
                break;

            // Sprite types without a case here are never drawn.
            default:
                return;
        }

        int height = pixelHeight;

        // Keeps sprites out of the bottom 10 pixels of a 128-pixel area. Example: y = 110 and
        // height 16 gives 118 - 110 = 8 visible rows; at y >= 118 nothing is drawn.
        if (y + pixelHeight + 10 > 128) {
            height = (128 - y) - 10;
        }

        if (height > 0) {
            canvasGraphics.setClip(
                x + offsetX + 10,
                y + offsetY + 10,
                pixelWidth,
                height
            );
            // Shifting the whole strip left by srcX puts frame srcX under the clip window. Anchor
            // 0 means top-left in MIDP.
            canvasGraphics.drawImage(
                frameImages[imageIndex],
                (x + 10) - srcX,
                (y + 10 + offsetY) - srcY,
                0
            );
        }
    }

    /**
     * Reads record 1 of "SibScores_", or seeds it with the default table when the store is empty.
     * Layout, 48 bytes: five 9-byte entries (4-byte little-endian score, 3 name bytes, level byte,
     * bonus byte), then flag bytes at 45, 46 and 47 for hintShown, autoFire and canFire.
     */
    public static void loadScores() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("SibScores_", true);

            if (recordStore.getNumRecords() > 0) {
                scoreRecordIndex = 0;
                byte[] recordData = recordStore.getRecord(1);
                int offset = 0;

                for (int i = 0; i < 5; i++) {
                    // Little-endian: bytes 0x88, 0x13, 0, 0 give 0x1388 = 5000.
                    highScores[i] =
                        (recordData[offset] & 0xFF);

                    highScores[i] |=
                        (recordData[offset + 1] & 0xFF) << 8;

                    highScores[i] |=
                        (recordData[offset + 2] & 0xFF) << 16;

                    highScores[i] |=
                        (recordData[offset + 3] & 0xFF) << 24;

                    offset += 4;

                    // Decoded with the platform default encoding; only the low byte of each char
                    // is ever written, so names should stay single-byte characters.
                    highScoreNames[i] = new String(recordData, offset, 3);
                    offset += 3;

                    highScoreLevels[i] = recordData[offset] & 0xFF;
                    offset++;

                    highScoreBonus[i] = recordData[offset] & 0xFF;
                    offset++;
                }

                hintShown = (recordData[offset] == (byte)0x01);
                autoFire = (recordData[++offset] == (byte)0x01);
                canFire = (recordData[++offset] == (byte)0x01);
                offset++;
            } else {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = scoreTable[i];
                    highScoreLevels[i] = defaultLevels[i];
                    highScoreNames[i] = defaultNames[i];
                    highScoreBonus[i] = defaultRanks[i];
                }

                byte[] recordData = new byte[48];
                int offset = 0;

                for (int i = 0; i < 5; i++) {
                    recordData[offset] = (byte)(highScores[i] & 0xFF);
                    recordData[offset + 1] = (byte)((highScores[i] >> 8) & 0xFF);
                    recordData[offset + 2] = (byte)((highScores[i] >> 16) & 0xFF);
                    recordData[offset + 3] = (byte)((highScores[i] >> 24) & 0xFF);
                    offset += 4;

                    // Each name must have at least three chars or charAt throws; only the first
                    // three are stored.
                    recordData[offset] = (byte)highScoreNames[i].charAt(0);
                    recordData[offset + 1] = (byte)highScoreNames[i].charAt(1);
                    recordData[offset + 2] = (byte)highScoreNames[i].charAt(2);
                    offset += 3;

                    recordData[offset] = (byte)highScoreLevels[i];
                    offset++;

                    recordData[offset] = (byte)highScoreBonus[i];
                    offset++;
                }

                if (hintShown) {
                    recordData[offset] = (byte)0x01;
                } else {
                    recordData[offset] = (byte)0x00;
                }

                offset++;

                if (autoFire) {
                    recordData[offset] = (byte)0x01;
                } else {
                    recordData[offset] = (byte)0x00;
                }

                offset++;

                if (canFire) {
                    recordData[offset] = (byte)0x01;
                } else {
                    recordData[offset] = (byte)0x00;
                }

                offset++;
                recordStore.addRecord(recordData, 0, recordData.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception deleteEx) {
                    ex.printStackTrace();
                }
            }

            for (int i = 0; i < 5; i++) {
                highScores[i] = scoreTable[i];
                highScoreLevels[i] = defaultLevels[i];
                highScoreNames[i] = defaultNames[i];
                highScoreBonus[i] = defaultRanks[i];
            }
        }
    }

    /**
     * Writes the same 48-byte layout that loadScores reads. Failures are only printed, so the
     * stored table may lag behind memory.
     */
    public static void saveScores() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("SibScores_", true);

            byte[] recordData = new byte[48];
            int offset = 0;

            for (int i = 0; i < 5; i++) {
                recordData[offset] = (byte)(highScores[i] & 0xFF);
                recordData[offset + 1] = (byte)((highScores[i] >> 8) & 0xFF);
                recordData[offset + 2] = (byte)((highScores[i] >> 16) & 0xFF);
                recordData[offset + 3] = (byte)((highScores[i] >> 24) & 0xFF);
                offset += 4;

                recordData[offset] = (byte)highScoreNames[i].charAt(0);
                recordData[offset + 1] = (byte)highScoreNames[i].charAt(1);
                recordData[offset + 2] = (byte)highScoreNames[i].charAt(2);
                offset += 3;

                recordData[offset] = (byte)highScoreLevels[i];
                offset++;

                recordData[offset] = (byte)highScoreBonus[i];
                offset++;
            }

            if (hintShown) {
                recordData[offset] = (byte)0x01;
            } else {
                recordData[offset] = (byte)0x00;
            }

            offset++;

            if (autoFire) {
                recordData[offset] = (byte)0x01;
            } else {
                recordData[offset] = (byte)0x00;
            }

            offset++;

            if (canFire) {
                recordData[offset] = (byte)0x01;
            } else {
                recordData[offset] = (byte)0x00;
            }

            offset++;

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideNotify() {
        // Runs before paused is set, so it still sees the unpaused state.
        startGameIfReady();
        paused = true;
    }

    public void showNotify() {
        // Zeroing startTime makes timing restart after the canvas becomes visible again.
        startTime = 0L;
        paused = false;
    }

    public static Graphics activeGraphics;
    public static Font font;

    public static void drawOutlinedText(
        String text, int x, int y, int fillColor, int borderColor)
    {
        // Proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);

        // x of -1 centres the text in the 130-pixel width. Example: a 50-pixel string gives x =
        // 40.
        if (x == -1) {
            x = (130 - font.stringWidth(text)) / 2;
            if (text.compareTo("Level 4") == 0) {
                x++;
            }
        }

        activeGraphics.setFont(font);
        activeGraphics.setClip(0, 0, 130, 130);

        // A negative borderColor skips the outline. Otherwise the text is drawn four times, each
        // copy offset by one pixel, to form a border.
        if (borderColor >= 0) {
            activeGraphics.setColor(borderColor);
            int anchor = 20;

            activeGraphics.drawString(text, x + 1, y, anchor);
            activeGraphics.drawString(text, x - 1, y, anchor);
            activeGraphics.drawString(text, x, y + 1, anchor);
            activeGraphics.drawString(text, x, y - 1, anchor);
        }

        activeGraphics.setColor(fillColor);
        // 20 is TOP | LEFT.
        activeGraphics.drawString(text, x, y, 20);
    }

    public void shutdown() {
        appRunning = 0;
        // Scores are saved before the images are released and System.gc() is called.
        saveScores();

        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
        }

        System.gc();
    }

    private static void drawLabels(String labelLeft, String labelRight) {
        if (labelLeft != null) {
            drawOutlinedText(labelLeft, 2, 130 - flashSpeed, 0xFFFFFF, 0);
        }

        if (labelRight != null) {
            // Measures with the shared font, so drawOutlinedText must have run at least once
            // before this; otherwise font is null.
            drawOutlinedText(
                labelRight,
                (130 - font.stringWidth(labelRight)) - 2,
                130 - flashSpeed,
                0xFFFFFF,
                0
            );
        }
    }

    public static long lastUpdate2;

    /**
     * Lines are 12 pixels apart and start at idleTimeout. A line is drawn only when its y is
     * strictly between stopAt and 110. Returns the y of the last line.
     */
    private int drawScrollingText(
        Graphics graphics,
        String[][] messages,
        boolean quickScroll,
        int stopAt)
    {
        int offset = 0;
        int y = 0;
        int msg = 0;

        while (msg < messages.length) {
            int line = 0;

            while (line < messages[msg].length) {
                String text = messages[msg][line];

                // Placeholder line replaced by the application's version
                if (text.equals("0.0.1")) {
                    text = midlet.getAppProperty("MIDlet-Version");
                }

                int x = (130 - measureText(text)) / 2;
                y = offset + idleTimeout;

                if (y > stopAt && y < 110) {
                    drawSiberianText(graphics, text, x, y, 1);
                }

                offset += 12;
                line++;
            }

            msg++;
        }

        // Restart the scroll once the last line has passed the top limit
        if (msg >= messages.length && y <= stopAt) {
            idleTimeout = 120;
        }

        // Moves the text up 2 pixels at most once every 5 ms. When quickScroll is true the
        // position does not move.
        if (System.currentTimeMillis() - lastUpdate2 > 5L) {
            if (!quickScroll) {
                idleTimeout -= 2;
            }

            lastUpdate2 = System.currentTimeMillis();
        }

        return y;
    }

}
