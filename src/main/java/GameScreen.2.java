import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game screen using GameCanvas and a background thread.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int pngCursor;
    private static int pngLength;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] glyphTable;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[33790];
    private static int bitDepth;
    private static boolean flipped;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] backBuffer = new byte[33790];
    private static int baseOffset;
    private static Image[] frameImages = new Image[126];
    private static int[] frameOps = new int[126];
    private static int pixelCount;
    private static boolean[] flags;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static int currentPlayerIndex;
    private static Sound[] sounds;
    private static int currentSoundIndex;
    private static boolean soundEnabled = false;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallPlainFont = Font.getFont(0, 0, 8);
    private static int lastFont = -1;
    private static int lastFrame = -1;
    private static Graphics lastGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 352;
    private static int clipHeight = 416;
    private static int frameCount;
    private static int smoothTime;
    private static int gameClock;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int elapsedTime;
    private static int previousTime;
    private static int historyCount;
    private static int averageDelta;
    private static int startTime;
    private static int[] timeHistory = new int[4];
    private static byte[] options;
    private static byte[] resourceTypes;
    private static short[] shortTable;
    private static int[] resourceInfo;
    private static boolean dataReady;
    private static DataInputStream dataStream;
    private static Graphics graphics;
    private static boolean gameRunning;
    private static boolean needsRedraw;
    private static int lastProgressTime;
    private static int progressTicks;

    /**
     * Reads one frame record and stores its image at frameIndex, with any variant images in the
     * following slots. Returns the first free slot. For example, a frame with two variants loaded
     * at 10 fills 10..12 and returns 13. A read error stops loading silently, but the return value
     * still advances by one.
     */
    private static int loadFrame(int frameIndex) {
        try {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            // Depth 255 stores four bytes per pixel, otherwise one.
            int dataSize = ((bitDepth = dataStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int dataOffset;
            // Pixels go into the tail of imageBuffer, one byte short of the end, and the image is
            // later built from the start of the same buffer. For 10x8 at depth 255 this is 320
            // bytes at offset 33469.
            readFully(dataOffset = 33790 - dataSize - 1, dataSize, imageBuffer);
            byte frameFlags;
            if (((frameFlags = dataStream.readByte()) & 1) != 0) {
                // Scale the frame up by two, optionally smoothing diagonal edges.
                int sourceOffset = dataOffset;
                int sourceWidth = imageWidth;
                int sourceHeight = imageHeight;
                imageWidth <<= 1;
                imageHeight <<= 1;
                // The doubled block takes four bytes per source pixel and ends exactly where the
                // source block ends, so the two overlap. Writes for a pixel never go past that
                // pixel's own source byte. For a 16x16 source, the target starts 768 bytes before
                // the source.
                int targetOffset = dataOffset = sourceOffset - sourceWidth * sourceHeight * 3;
                // Three offsets per corner: the diagonal neighbour first, then the two neighbours
                // that share an edge with it. The corners are up-right, down-right, down-left and
                // up-left, matching quad[0..3].
                int[] neighbours = {1 - sourceWidth, -sourceWidth, 1, sourceWidth + 1, 1, sourceWidth, sourceWidth - 1, sourceWidth, -1, -1 - sourceWidth, -1, -sourceWidth};
                byte[] quad = new byte[4];
                for (int row = 0; row < sourceHeight; row++) {
                    for (int col = 0; col < sourceWidth; col++) {
                        int pixelOffset = sourceOffset + col + row * sourceWidth;
                        byte pixel = imageBuffer[pixelOffset];
                        int smoothFlag = 0;
                        if ((frameFlags & 0x10) != 0) {
                            smoothFlag = 1;
                        }
                        int smooth = smoothFlag;
                        int matches = 0;
                        for (int k = 0; k < 4; k++) {
                            quad[k] = pixel;
                        }
                        if (smooth != 0) {
                            if (col > 0 && row > 0 && col < sourceWidth - 1 && row < sourceHeight - 1) {
                                // A corner takes the diagonal colour only when that colour differs
                                // from the pixel and both edge neighbours equal it. Border pixels
                                // are never smoothed.
                                for (int corner = 0; corner < 4; corner++) {
                                    int cornerMatches = 1;
                                    int base = corner * 3;
                                    byte neighbour = imageBuffer[pixelOffset + neighbours[base]];
                                    if (pixel != neighbour) {
                                        for (int n = 1; n < 3; n++) {
                                            if (imageBuffer[pixelOffset + neighbours[base + n]] != neighbour) {
                                                cornerMatches = 0;
                                            }
                                        }
                                    } else {
                                        cornerMatches = 0;
                                    }
                                    if (cornerMatches != 0) {
                                        quad[corner] = neighbour;
                                        matches++;
                                    }
                                }
                            }
                            // If no corner or more than two corners qualify, the pixel stays a
                            // solid 2x2 block.
                            if (matches < 1 || matches > 2) {
                                for (int k = 0; k < 4; k++) {
                                    quad[k] = pixel;
                                }
                            }
                        }
                        // quad[3] goes to the top-left, quad[0] to the top-right, quad[2] to the
                        // bottom-left and quad[1] to the bottom-right output pixel.
                        imageBuffer[targetOffset + (col << 1) + (row * sourceWidth << 1 << 1)] = quad[3];
                        imageBuffer[targetOffset + (col << 1) + (row * sourceWidth << 1 << 1) + 1] = quad[0];
                        imageBuffer[targetOffset + (col << 1) + (row * sourceWidth << 1 << 1) + (sourceWidth << 1)] = quad[2];
                        imageBuffer[targetOffset + (col << 1) + (row * sourceWidth << 1 << 1) + 1 + (sourceWidth << 1)] = quad[1];
                    }
                }
            }
            flipped = false;
            int copyOffset = dataOffset;
            baseOffset = dataOffset;
            // Snapshot of the finished pixels, so each variant starts from the untransformed
            // frame.
            for (int k = 0; k < imageWidth * imageHeight; k++) {
                backBuffer[k] = imageBuffer[k + copyOffset];
            }
            buildPng(dataOffset);
            frameImages[frameIndex] = createImage(imageBuffer, 0, pngLength);
            byte variantByte;
            int variantCount;
            // The low four bits give the variant count, 0 to 15, followed by one operation byte
            // per variant. Values outside 1 to 7 leave the pixels as restored.
            if ((variantCount = (variantByte = dataStream.readByte()) & 0xf) > 0) {
                int[] variantOps = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    variantOps[k] = dataStream.readByte();
                }
                int variant = 0;
                while (variant < variantCount) {
                    int op = variantOps[variant];
                    int k = 0;
                    while (true) {
                        if (k >= pixelCount) {
                            switch (op) {
                                case 1:
                                    blitRotated(true, false);
                                    break;
                                case 2:
                                    blitFlipped(true, true);
                                    break;
                                case 3:
                                    blitRotated(false, true);
                                    break;
                                case 4:
                                    blitFlipped(true, false);
                                    break;
                                case 5:
                                    blitFlipped(false, true);
                                    break;
                                case 6:
                                    blitRotated(false, false);
                                    break;
                                case 7:
                                    blitRotated(true, true);
                                    break;
                                default:
                                    break;
                            }
                            buildPng(baseOffset);
                            frameImages[frameIndex + 1] = createImage(imageBuffer, 0, pngLength);
                            // frameOps[i] holds the operation that produced frameImages[i + 1].
                            // The entry of the last variant is set to 15.
                            frameOps[frameIndex] = variantOps[variant];
                            frameIndex++;
                            variant++;
                            break;
                        }
                        // Restore the untransformed pixels before the next variant.
                        imageBuffer[k + baseOffset] = backBuffer[k];
                        k++;
                    }
                }
                frameOps[frameIndex] = 15;
            }
        } catch (Exception e) {}
        return frameIndex + 1;
    }

    /**
     * Draws a width x height window of the frame, placed by anchor. Point (offsetX, offsetY) of
     * the frame lands at the window's top-left. The window is intersected with the current clip
     * rect, which is restored afterwards.
     */
    private static void drawSpriteClipped(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        int left = x - anchorX(anchor, width);
        int top = y - anchorY(anchor, height);
        // Windows entirely off the 352x416 screen are skipped.
        if (left < 352 && top < 416 && left + width >= 0 && top + height >= 0) {
            int spanHeight = height;
            int spanWidth = width;
            int clipTop = top;
            int clipLeft = left;
            int clipRight = left + spanWidth;
            int clipBottom = clipTop + spanHeight;
            if (clipLeft < clipX) {
                clipLeft = clipX;
            }
            if (clipTop < clipY) {
                clipTop = clipY;
            }
            if (clipRight > clipWidth + clipX) {
                clipRight = clipWidth + clipX;
            }
            if (clipBottom > clipHeight + clipY) {
                clipBottom = clipHeight + clipY;
            }
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            drawSprite(frame, left - offsetX, top - offsetY, 0, 0);
            applyClip();
        }
    }

    private static void drawSprite(int frame, int x, int y, int anchor, int op) {
        int frameWidth = getFrameWidth(frame);
        int frameHeight = getFrameHeight(frame);
        int left = x - anchorX(anchor, frameWidth);
        int top = y - anchorY(anchor, frameHeight);
        int imageIndex = findFrame(frame, op);
        graphics.drawImage(frameImages[imageIndex], left, top, 0);
    }

    private static void setVolume(int volume) {
        if (sounds != null) {
            int gain;
            // Four gain steps per volume step, capped. 40 gives 160 and 64 gives 255.
            if ((gain = volume << 2) > 255) {
                gain = 255;
            }
            for (int k = 0; k < 5; k++) {
                if (sounds[k] != null) {
                    sounds[k].setGain(gain);
                }
            }
        }
        if (currentPlayerIndex != -1) {
            // currentPlayerIndex is a resource index, so it is mapped to its player slot first.
            setPlayerVolume(volume, shortTable[158 + currentPlayerIndex]);
        }
    }

    private static void setPlayerVolume(int volume, int player) {
        if (players != null && players[player] != null) {
            int level;
            // Maps 0..64 to 0..100, since the *256 >> 8 cancels out. For example, 32 gives 50, and
            // the result is clamped into the player's range.
            if ((level = (volume * 100 >> 6) * 256 >> 8) > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }
            try {
                (volumeControl = (VolumeControl) players[player].getControl("VolumeControl")).setLevel(level);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * The first call allocates six player slots and five sound slots. flags[0] makes loading
     * happen once. A resource that fails is skipped and is not retried later.
     */
    private static void loadSounds(int index) {
        if (!soundEnabled) {
            flags = new boolean[1];
            players = new Player[6];
            currentPlayerIndex = -1;
            sounds = new Sound[5];
            currentSoundIndex = -1;
            for (int k = 0; k < 1; k++) {
                flags[0] = false;
            }
            soundEnabled = true;
        }
        if (flags[0]) {
            return;
        }
        short first = shortTable[157];
        short count = shortTable[156];
        openResource("s", resourceInfo[first + 5]);
        for (int res = first; res < first + count; res++) {
            // Keeps the progress display moving while resources load.
            tickPeriodic(3, res);
            byte type = resourceTypes[res];
            int size = resourceInfo[res + 16];
            short slot = shortTable[res + 158];
            byte[] data = new byte[size];
            try {
                readFully(0, size, data);
                int usePlayer = 0;
                String mimeType = null;
                switch (type) {
                    case 1:
                        mimeType = "audio/midi";
                        usePlayer = 1;
                        break;
                    case 2:
                        sounds[slot] = new Sound(data, 1);
                        break;
                    case 3:
                        mimeType = "audio/x-wav";
                        usePlayer = 1;
                        break;
                    case 4:
                        mimeType = "audio/amr";
                        usePlayer = 1;
                        break;
                    case 9:
                        mimeType = "audio/mpeg";
                        usePlayer = 1;
                        break;
                    case 15:
                        mimeType = "audio/aac";
                        usePlayer = 1;
                        break;
                    case 16:
                        mimeType = "audio/mp4";
                        usePlayer = 1;
                        break;
                    default:
                        break;
                }
                if (usePlayer != 0) {
                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mimeType);
                    players[slot].prefetch();
                    players[slot].addPlayerListener(playerListener);
                }
            } catch (Exception e) {}
        }
        flags[0] = true;
    }

    /**
     * Nothing plays while options[0] is zero. Any failure to start is ignored, but the index is
     * still recorded as current.
     */
    private static void playSound(int index, int mode) {
        byte type = resourceTypes[index];
        if (options[0] == 0) {
            return;
        }
        stopAllSounds();
        short slot = shortTable[index + 158];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (currentPlayerIndex != -1) {
                stopSound(currentPlayerIndex);
            }
            try {
                setPlayerVolume(options[2], slot);
                players[slot].setMediaTime(0L);
                players[slot].start();
                Thread.sleep(100L);
            } catch (Exception e) {}
            currentPlayerIndex = index;
        }
        if (type == 2) {
            if (currentSoundIndex != -1) {
                stopSound(currentSoundIndex);
            }
            try {
                sounds[slot].play(1);
            } catch (Exception e) {}
            currentSoundIndex = index;
        }
    }

    private static void stopSound(int index) {
        short slot = shortTable[index + 158];
        byte type;
        // Only the sound recorded as current is stopped. The record is cleared before stop, so a
        // failing stop still clears it.
        if (((type = resourceTypes[index]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && index == currentPlayerIndex) {
            currentPlayerIndex = -1;
            try {
                players[slot].stop();
            } catch (Exception e) {}
        }
        if (type == 2 && index == currentSoundIndex) {
            currentSoundIndex = -1;
            try {
                sounds[slot].stop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopAllSounds() {
        // Does nothing until loadSounds has run and finished.
        if (soundEnabled) {
            for (int pass = 0; pass < 1; pass++) {
                int stopped = 0;
                if (flags[0]) {
                    short first = shortTable[157];
                    short count = shortTable[156];
                    for (int res = first; res < first + count; res++) {
                        stopSound(res);
                    }
                }
            }
            return;
        }
    }

    /**
     * Bit 1 centres and bit 8 right-aligns, with centring winning if both are set. Width 31
     * centred gives 15.
     */
    private static int anchorX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int style, String text, int x, int y, int anchor) {
        Graphics target = graphics;
        int fontId = style & 0x7f;
        Graphics current = target;
        int fontKey = fontId & 0x7f;
        // Only change the font when the context, frame or font differs.
        if (lastGraphics != current || lastFrame != frameCount || lastFont != fontKey) {
            lastGraphics = current;
            lastFrame = frameCount;
            lastFont = fontKey;
            current.setFont(getFont(fontKey));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Bit 0x200 draws a black copy one pixel left and down first, as a shadow. The caller's
        // colour is restored for the main text.
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(int style, String text) {
        Font font;
        return (font = getFont(style)).stringWidth(text);
    }

    private static Font getFont(int style) {
        int fontId;
        switch (fontId = style & 0x7f) {
            case 0:
                return smallBoldFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return smallPlainFont;
            default:
                return null;
        }
    }

    private static int getFontHeight(int style) {
        int fontId;
        switch (fontId = style & 0x7f) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallPlainFont.getHeight();
            default:
                // Unknown font ids give -1.
                return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHorizontalLine(int i, int i2, int i3) {
        // Endpoints may come in either order. The right end is excluded, so equal ends draw
        // nothing.
        if (i3 < i) {
            int i4 = i3;
            i3 = i;
            i = i4;
        }
        graphics.fillRect(i, i2, i3 - i, 1);
    }

    private static void fillTriangle(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i4 < i2) {
            int i7 = i4;
            i4 = i2;
            i2 = i7;
            int i8 = i3;
            i3 = i;
            i = i8;
        }
        if (i6 < i4) {
            int i9 = i6;
            i6 = i4;
            i4 = i9;
            int i10 = i5;
            i5 = i3;
            i3 = i10;
        }
        // After these three swaps the vertices are ordered by y, top first.
        if (i4 < i2) {
            int i11 = i4;
            i4 = i2;
            i2 = i11;
            int i12 = i3;
            i3 = i;
            i = i12;
        }
        // Only triangles lying wholly above the screen or wholly below row 416 are skipped.
        if (i6 >= 0 && i2 <= 416) {
            int i13 = i4 - i2;
            int i14 = i6 - i2;
            int i15 = i6 - i4;
            int i16 = 0;
            int i17 = 0;
            int i18 = 0;
            // Edge slopes in 8.8 fixed point.
            if (i13 != 0) {
                // For example, 5 pixels across over 10 rows gives 128, half a pixel per row.
                i16 = ((i3 - i) << 8) / i13;
            }
            if (i14 != 0) {
                i17 = ((i5 - i) << 8) / i14;
            }
            if (i15 != 0) {
                i18 = ((i5 - i3) << 8) / i15;
            }
            int i19 = 0;
            int i20 = 0;
            // The upper half runs between edges from the top vertex to the middle and bottom
            // vertices. The lower half replaces the first edge with middle-to-bottom. The bottom
            // row itself is not filled.
            for (int i21 = i2; i21 < i4; i21++) {
                drawHorizontalLine(i + (i19 >> 8), i21, i + (i20 >> 8));
                i19 += i16;
                i20 += i17;
            }
            int i22 = 0;
            for (int i23 = i4; i23 < i6; i23++) {
                drawHorizontalLine(i3 + (i22 >> 8), i23, i + (i20 >> 8));
                i22 += i18;
                i20 += i17;
            }
        }
    }

    private static void resetTimer() {
        frameCount = 0;
        elapsedTime = 0;
        previousTime = 0;
        historyCount = 0;
        startTime = (int) System.currentTimeMillis();
        frameDelta = 0;
        gameClock = 0;
        smoothTime = 0;
        timerFlag = false;
        for (int k = 0; k < 4; k++) {
            timeHistory[k] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        previousTime = smoothTime;
        int drift;
        // Resynchronise when the clock jumps by more than a second.
        if ((drift = (elapsedTime = (int) System.currentTimeMillis() - startTime) - previousTime) < -1000 || drift > 1000) {
            startTime += drift;
            elapsedTime = (int) System.currentTimeMillis() - startTime;
        }
        for (int k = 0; k < 3; k++) {
            timeHistory[k] = timeHistory[k + 1];
        }
        timeHistory[3] = elapsedTime;
        if (historyCount < 4) {
            historyCount++;
        }
        // Up to four samples are used. With samples 0, 40, 80 and 120 this gives (120 - 0) / 4 =
        // 30.
        averageDelta = (elapsedTime - timeHistory[4 - historyCount]) / historyCount;
        // Smoothed time advances by the average step, then moves a quarter of the remaining gap
        // toward real time. For smooth 100, average 30 and elapsed 150, it becomes 130 + 5 = 135,
        // so the frame delta is 35.
        frameDelta = (smoothTime = (smoothTime += averageDelta) + (elapsedTime - smoothTime >> 2)) - previousTime;
        // The game clock stands still while no game is running.
        if (gameRunning) {
            gameClock += frameDelta;
        }
        // The blink state flips after more than 400 ms of smoothed time.
        if (smoothTime - lastBlinkTime > 400) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    private static void tickPeriodic(int phase, int step) {
        if (!dataReady) {
            return;
        }
        updateTimer();
        // smoothTime starts over after resetTimer, so the last progress time is reset too.
        if (lastProgressTime > smoothTime) {
            lastProgressTime = 0;
        }
        // The progress display is redrawn at most about every 100 ms of smoothed time, and only
        // after data is ready.
        if (smoothTime - lastProgressTime > 100) {
            drawProgress();
            lastProgressTime = smoothTime;
            progressTicks++;
        }
    }

    public final void hideNotify() {
        stopAllSounds();
        // Losing the display ends a running game and returns to the menu.
        if (gameRunning) {
            gameRunning = false;
            loadMenu();
        }
    }

    public final void showNotify() {
        resetKeys();
        needsRedraw = true;
    }

    /**
     * Only record 1 is read. Returns null if the store is missing or the read fails, and the store
     * is closed either way.
     */
    private static byte[] loadRecord(String name) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            data = (recordStore = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return data;
    }

    private static boolean saveRecord(String str, byte[] bArr) {
        RecordStore recordStore = null;
        boolean z = true;
        try {
            recordStore = RecordStore.openRecordStore(str, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(bArr, 0, bArr.length);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Each store holds one record. The first save adds it, which in a new store gets id 1,
            // and later saves overwrite record 1. Any failure returns false, while errors on close
            // are ignored.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception e) {
            z = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return z;
    }
}
