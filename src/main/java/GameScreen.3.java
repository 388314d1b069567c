import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Everything is static and reached through the single instance. paint draws only after
 * requestRepaint has set needsRedraw.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;
    private static int auxValue;
    private static int auxCount;
    private static byte[] pngEndMarker = "IEND".getBytes();
    private static boolean initialized = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageDataBuffer = new byte[33790];
    private static int dataOffset;
    private static byte[] imageWorkBuffer = new byte[33790];
    private static Image[] images = new Image[126];
    private static boolean[] loadedFlags;
    private static int storedValue;
    private static int savedValue;
    private static int clipState;
    private static int cachedFontKey = -1;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int cameraX3;
    private static byte[] saveData;
    private static short[] shortTable;
    private static int[] textOffsets;
    private static DataInputStream dataStream;
    private static String[] labels = new String[163];
    private static int[] activeKeys = new int[20];
    private static boolean[] collisionFlags = new boolean[110];
    private static boolean[] achieved = new boolean[20];
    private static int activeKeyCount = 0;
    private static boolean needsFlush;
    private static Graphics graphics;
    private static boolean needsRedraw = false;
    private static boolean canRender;
    private static boolean flagJ;
    private static boolean flagK;
    private static boolean flagL;
    private static boolean flagM;
    private static GameMidlet midlet;
    private static GameScreen instance;
    private static boolean flagO;
    private static boolean flagP;
    private static int counterC;
    private static int[] menuStack = new int[5];
    private static int[] choiceIds = new int[11];
    private static int counterD;
    private static int counterE;
    private static int choiceCount;
    private static int counterG;
    private static int counterI;
    private static int counterL;
    private static int counterM;
    private static int counterN;
    private static int counterP;
    private static int pageCount;
    private static int counterS;
    private static int[] sinTable;
    private static int animStep2;
    private static int counterAg;
    private static boolean flagB3;

    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ex) {}
            dataStream = null;
        }
    }

    private static void openResource(String filename, long offset) {
        try {
            tickPeriodic(4, (int) offset);
            // Only one stream is open at a time. Any previous one is closed first, and a failed
            // open leaves dataStream null.
            closeStream();
            InputStream in = instance.getClass().getResourceAsStream("/" + filename);
            DataInputStream din = new DataInputStream(in);
            long remaining = offset;
            // skip() may skip fewer bytes than asked, so it repeats until the whole offset has
            // been consumed.
            while (remaining > 0) {
                remaining -= din.skip(remaining);
            }
            dataStream = din;
        } catch (Exception ex) {}
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int bytesRead;
        // read() may return fewer bytes than requested, so it loops until length bytes are in
        // buffer from offset on.
        while (length > 0) {
            bytesRead = dataStream.read(buffer, offset, length);
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    private static byte[] readBytes(int page, int address, int count, byte[] buffer) {
        byte[] result = buffer;
        // The caller's buffer is reused when it holds at least count bytes. It may then be longer
        // than count, so callers must not rely on its length.
        if (buffer == null || buffer.length < count) {
            result = new byte[count];
        }
        try {
            openResource("b" + 0, address);
            readFully(0, count, result);
            closeStream();
        } catch (IOException ex) {}
        return result;
    }

    private static int[] readInts(int page, int address, int count, int[] buffer) {
        int[] result = buffer;
        // count is in bytes, and only whole ints are read: count 10 reads 2 big-endian ints and
        // ignores the last 2 bytes.
        if (buffer == null || buffer.length < count >> 2) {
            result = new int[count >> 2];
        }
        try {
            openResource("b" + 0, address);
            for (int i = 0; i < count >> 2; i++) {
                result[i] = dataStream.readInt();
            }
            closeStream();
        } catch (IOException ex) {}
        return result;
    }

    private static void vibrate(int duration) {
        // Vibration happens only while saveData[1] is non-zero.
        if (saveData[1] != 0) {
            GameMidlet.display.vibrate(duration);
        }
    }

    private static void unloadText(int block) {
        // Labels for block b occupy indices shortTable[21 + b] up to, but not including,
        // shortTable[22 + b]. Clearing the first entry makes loadText read the block again.
        for (int i = shortTable[block + 21]; i < shortTable[21 + (block + 1)]; i++) {
            labels[i] = null;
        }
    }

    // Text blocks are read lazily from resource "l"; a block counts as loaded once its first entry is set.
    private static void loadText(int block) {
        if (labels[shortTable[block + 21]] != null) {
            return;
        }
        try {
            openResource("l", textOffsets[block]);
            for (int i = shortTable[block + 21]; i < shortTable[21 + (block + 1)]; i++) {
                labels[i] = dataStream.readUTF();
            }
            closeStream();
        } catch (Exception ex) {}
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        // Only the first "%" + index is replaced, and exactly two characters are removed.
        // Replacing %1 in "Score %1" with "42" gives "Score 42".
        int pos = text.indexOf("%" + index);
        if (pos == -1) {
            return text;
        }
        String before = text.substring(0, pos);
        String after = text.substring(pos + 2, text.length());
        return before + replacement + after;
    }

    private static String replaceAllPlaceholders(String text, String[] replacements) {
        // replacements[0] fills %1, replacements[1] fills %2, and so on. An empty array returns
        // the text unchanged.
        for (int i = 0; i < replacements.length; i++) {
            text = replacePlaceholder(text, replacements[i], i + 1);
        }
        return text;
    }

    private static void resetKeys() {
        activeKeyCount = 0;
        for (int i = 0; i < 110; i++) {
            collisionFlags[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Only key codes -50..59 are accepted. Adding 50 maps them onto the 110 entries used by
        // collisionFlags and shortTable key lists.
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }
        needsFlush = true;
        // activeKeys holds 20 entries. The queue is emptied at 19 so that the store below always
        // has room, but every held flag is dropped with it.
        if (activeKeyCount >= 19) {
            resetKeys();
        }
        keyCode += 50;
        activeKeys[activeKeyCount] = keyCode;
        // achieved is parallel to activeKeys: true records a press and false a release, kept in
        // arrival order.
        achieved[activeKeyCount] = true;
        activeKeyCount++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 110 | keyCode < -50) {
            return;
        }
        needsFlush = true;
        if (activeKeyCount >= 19) {
            resetKeys();
        }
        keyCode += 50;
        activeKeys[activeKeyCount] = keyCode;
        achieved[activeKeyCount] = false;
        activeKeyCount++;
    }

    // Values of 65536 and above pack a count (high 16 bits) and an offset into shortTable (low 16 bits).
    private static boolean isActionHeld(int codes) {
        if (codes >= 65536) {
            for (int i = 0; i < codes >> 16; i++) {
                int keyIndex = shortTable[(codes & '\uffff') + i];
                if (keyIndex < 110 && collisionFlags[keyIndex]) {
                    return true;
                }
            }
            return false;
        } else if (codes < 110) {
            // Below 65536 the value is a single key index. Values from 110 to 65535 are never
            // reported as held.
            return collisionFlags[codes];
        } else {
            return false;
        }
    }

    private static boolean matchesCode(int keyCode, int codes) {
        if (codes < 65536) {
            // A plain value matches only exactly. A packed value matches any key in its shortTable
            // list.
            return keyCode == codes;
        }
        for (int i = 0; i < codes >> 16; i++) {
            if (shortTable[(codes & '\uffff') + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint() {
        // serviceRepaints blocks until paint has run. paint ignores calls without needsRedraw and
        // sets canRender back to true when it is done.
        canRender = false;
        needsRedraw = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // This is cleared even on paints that draw nothing, so the cache never outlives the
        // Graphics it was set on.
        cachedFontKey = -1;
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        graphics = g;
        int y;
        int w;
        int x;
        int center;
        int y2;
        int v;
        int columns;
        int n;
        if (flagL) {
            drawPanelWithDefaults(-2, -2, 0, 0, 45527, 16758091, 31931, 16745238, 31931, true, false);
            if (flagB3) {
                // animStep2 * 10 % 6 cycles through sprites 43..48, and the x position wraps
                // across the 352-pixel width.
                drawSprite(43 + animStep2 * 10 % 6, animStep2 * 11 % 352, 377, 3, 0);
                String logoText;
                if ((logoText = labels[69]) != null) {
                    clipState = 0;
                    graphics.setColor(16758091);
                    drawText(513, logoText, 176, 208, 33);
                }
            }
        } else if (!flagK) {
            setClipRect(0, 0, 352, 416);
            if (flagP) {
                renderFrame();
                graphics.setColor(7385061);
                // The first line drawn is counterN * counterP, so each page starts counterP lines
                // after the previous one.
                drawLines(512, 44, 66, counterN * counterP);
                boolean canScrollUp = false;
                if (counterN > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (counterN < pageCount - 1) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(52, 53);
            } else if (flagO) {
                int highColor = 7935189;
                int lowColor = 16758091;
                graphics.setColor(lowColor);
                graphics.fillRect(0, 0, 352, 416);
                int scroll = cameraX3 - counterAg;
                // riseHeight grows by 416 pixels per 8192 scroll units, so scroll 4096 gives 208.
                // It is capped at 208, and from 224 onward the uncapped value pushes splitPoint
                // down from 260, up to 416.
                int riseHeight = scroll * 416 >> 13;
                int splitPoint = 260;
                int effect = 0;
                if (scroll >> 6 >= 150) {
                    // This only applies from scroll 9600 (9600 >> 6 == 150). At scroll 9664,
                    // effect is 300 - 302 = -2, and verticalOffset below becomes -832 >> 7 = -7,
                    // because the arithmetic shift rounds toward minus infinity.
                    effect = -((scroll >> 5) - 300);
                }
                if (riseHeight > 208) {
                    riseHeight = 208;
                    if (scroll * 416 >> 13 > 224) {
                        splitPoint = 260 + (scroll * 416 >> 13) - 224;
                        if (splitPoint > 416) {
                            splitPoint = 416;
                        }
                    }
                }
                int verticalOffset = effect * 416 >> 7;
                int offsetSplit = splitPoint + verticalOffset;
                y = (offsetSplit - 416 + 104);
                if (y < 0) {
                    x = 592 + (y >> 1);
                    if (x < 416) {
                        x = 416;
                    }
                    center = -176 - (y >> 1);
                    if (center > 0) {
                        center = 0;
                    }
                    w = (y >> 1) + 528;
                    if (w < 352) {
                        w = 352;
                    }
                    y2 = 208 + (832 + y << 1);
                    v = -1;
                    columns = -1;
                    if (y2 + 74 < 0 && y < -832) {
                        int edge = y2 + 74;
                        v = -edge >> 1;
                        columns = -edge;
                    }
                    if (v > 22) {
                        v = 22;
                    }
                    if (columns > 40) {
                        columns = 40;
                        // The 50 is subtracted because keyPressed adds it back, so this queues a
                        // press of the key index stored in shortTable[4].
                        instance.keyPressed(shortTable[4] - 50);
                    }
                    n = 352 - (v << 1);
                    int panelHeight = 416 - (columns << 1);
                    // The panel width is kept at no less than 330 - v, and its height below at no
                    // less than 372 - columns.
                    if (v + n < 330) {
                        n = 330 - v;
                    }
                    if (columns + panelHeight < 372) {
                        panelHeight = 372 - columns;
                    }
                    drawPanel(v, columns, n, panelHeight, 45527, 16758091, 31931, 16745238, 31931, true, center, 0, w, x);
                    if (columns != -1) {
                        int spriteY = 2 - (40 - columns);
                        drawSprite(13, 176, spriteY, 17, 0);
                    }
                    if (y < -208) {
                        int logoY = 490 + (208 + y);
                        if (logoY < 208) {
                            logoY = 208;
                        }
                        if (y < -832) {
                            logoY = 208 + (832 + y << 1);
                        }
                        drawSprite(76, 176, logoY, 3, 0);
                    }
                }
                fillGradientBar(0, verticalOffset, 352, splitPoint, highColor, lowColor, 20, false);
                drawSprite(75, 176, 416 - riseHeight + verticalOffset, 3, 0);
                if (splitPoint < 416) {
                    fillGradientBar(0, splitPoint + verticalOffset, 352, 416 - splitPoint, lowColor, highColor, 12, false);
                    for (int row = 0; row < 200; row++) {
                        int baseY = verticalOffset + splitPoint;
                        int depth = (200 - row << 8) / (row + 1);
                        // Each of the 200 reflection rows samples one source row of sprite 75.
                        // depth runs from 51200 at row 0 down to 1 at row 199, and the table index
                        // wraps at 360. A table entry of 65536 shifts the sampled row by 4 pixels
                        // (<<2 then >>16).
                        int sourceRow = 200 - row - (416 - riseHeight + verticalOffset - baseY) - 100 + (sinTable[(depth + row + (cameraX3 >> 2)) % 360] << 2 >> 16);
                        if (sourceRow >= 0 && sourceRow < 200) {
                            drawSpriteClipped(75, 176, baseY + row, 17, 146, 1, 0, sourceRow);
                        }
                    }
                }
                setClipRect(0, 0, 352, 416);
                drawSoftKeyLabels(162, -1);
            } else {
                renderFrame();
                int selectedItem = 66;
                int arrowLocation = -1;
                boolean shouldDraw2 = false;
                boolean shouldDraw = false;
                int rightSoftKey;
                // Right soft key label: 56 while counterD is above zero, otherwise 59 or 58
                // depending on flagJ.
                if (counterD > 0) {
                    rightSoftKey = 56;
                } else if (flagJ) {
                    rightSoftKey = 59;
                } else {
                    rightSoftKey = 58;
                }
                switch (counterG) {
                    case 0:
                        // At most counterM rows are shown, starting at counterI. The arrows below
                        // show when rows are hidden above or below.
                        for (columns = counterI; columns < choiceCount && columns - counterI < counterM; columns++) {
                            v = choiceIds[columns];
                            int n1 = v << 2;
                            // Each choice id owns four consecutive shorts from 322 + id * 4: the
                            // type (4 is a toggle, 5 a bar), a saveData index, a value where 1
                            // selects a separate color, and the label index.
                            int characteristics = shortTable[322 + n1];
                            int settingIndex = shortTable[323 + n1];
                            int label = shortTable[324 + n1];
                            int option = shortTable[325 + n1];
                            String text = labels[option];
                            int color = 7385061;

                            if (characteristics == 4) {
                                text = text + " : ";
                                if (saveData[settingIndex] == 1) {
                                    text = text + labels[60];
                                } else {
                                    text = text + labels[61];
                                }
                            }

                            y2 = 176;
                            if (characteristics == 5) {
                                text = text + " : ";
                                int textWidth;
                                // The text and an 88-pixel bar are centred as one unit around x
                                // 176. With textWidth 100, the text spans 82..182 and the bar
                                // 182..270; y2 becomes 132, the text's own centre, because it is
                                // drawn with HCENTER.
                                int barX = 176 - ((textWidth = stringWidth2(512, text)) + 88 >> 1) + textWidth;
                                y2 = barX - (textWidth >> 1);
                                // For setting index 0, the bar shows saveData[2] instead of
                                // saveData[0].
                                if (settingIndex == 0) {
                                    drawProgressBar(barX, selectedItem, 88, getFontHeight(512), saveData[2]);
                                } else {
                                    drawProgressBar(barX, selectedItem, 88, getFontHeight(512), saveData[settingIndex]);
                                }
                                if (columns == counterE) {
                                    int leftInset = 1;
                                    int rightInset = 1;
                                    int arrowY = 415 - getFontHeight(512) + (getFontHeight(512) >> 1);
                                    int arrowHalf = getFontHeight(512) >> 1;
                                    int arrowWidth = 1;
                                    // This keeps the arrow width odd. A font height of 20 gives
                                    // arrowHalf 10 and arrowWidth 11.
                                    if ((arrowHalf & arrowWidth) == 0) {
                                        arrowWidth = arrowHalf + 1;
                                    } else {
                                        arrowWidth = arrowHalf;
                                    }

                                    graphics.setColor(0);
                                    fillTriangle(175, arrowY - arrowHalf, 176 - arrowWidth, arrowY, 175, arrowY + arrowHalf);
                                    fillTriangle(177, arrowY - arrowHalf, arrowWidth + 176, arrowY, 177, arrowY + arrowHalf);
                                    // The white arrows are drawn one pixel up and right of the
                                    // black ones, so the black shows as an edge.
                                    arrowY--;
                                    graphics.setColor(16777215);
                                    fillTriangle(176, arrowY - arrowHalf, 177 - arrowWidth, arrowY, 176, arrowY + arrowHalf);
                                    fillTriangle(178, arrowY - arrowHalf, arrowWidth + 177, arrowY, 178, arrowY + arrowHalf);
                                }
                            }

                            if (label == 1) {
                                color = 5592405;
                            } else if (columns == counterE) {
                                color = 16777215;
                                if (characteristics == 4 || characteristics == 5) {
                                    arrowLocation = 57;
                                } else {
                                    arrowLocation = 55;
                                }
                            }

                            clipState = 0;
                            graphics.setColor(color);
                            drawText(512, text, y2, selectedItem, 17);
                            selectedItem += getFontHeight(512);
                        }
                        if (counterI > 0) {
                            shouldDraw2 = true;
                        }
                        if (counterI < choiceCount - counterM) {
                            shouldDraw = true;
                        }
                        drawScrollArrows(shouldDraw2, shouldDraw);
                        drawSoftKeyLabels(arrowLocation, rightSoftKey);
                        break;
                    case 1:
                        graphics.setColor(7385061);
                        drawLines(512, 44, 66, counterL);
                        if (counterL > 0) {
                            shouldDraw2 = true;
                        }
                        if (counterL < counterS) {
                            shouldDraw = true;
                        }
                        drawScrollArrows(shouldDraw2, shouldDraw);
                        drawSoftKeyLabels(-1, rightSoftKey);
                        break;
                    case 2:
                        updateScroll(center = menuStack[counterD]);
                        drawFrame(center);
                        break;
                }
            }
        } else {
            drawHud();
        }
        canRender = true;
    }

    private static void waitForFrame() {
        if (!canRender) {
            return;
        }
        // flagL makes paint draw only the loading panel. The thread yields until paint finishes,
        // and it returns at once if a frame is already pending.
        flagM = false;
        flagL = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!canRender);
        flagL = false;
    }

    private static boolean openUrl(String url) {
        try {
            // Under MIDP, true from platformRequest means the MIDlet must exit before the request
            // is handled. The method returns true whenever no exception is thrown.
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
