import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngSize;
    private static byte[] ihdrType = "IHDR".getBytes(); //IHDR
    private static byte[] plteType = "PLTE".getBytes(); //PLTE
    private static byte[] trnsType = "tRNS".getBytes(); //tRNS
    private static byte[] iendType = "IEND".getBytes(); //IEND
    private static byte[] idatType = "IDAT".getBytes(); //IDAT
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] imageBuffer = new byte[33790];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelData = new byte[33790];
    private static int pixelBase;
    private static Image[] images = new Image[126];
    private static int[] frameOps = new int[126];
    private static int pixelOffset;
    private static boolean[] flags;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static int currentPlayerIndex;
    private static Sound[] sounds;
    private static int currentSoundIndex;
    private static boolean soundEnabled = false;
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textStyle;
    private static int lastFont = -1;
    private static int lastFrame = -1;
    private static Graphics lastGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 352;
    private static int clipHeight = 416;
    private static int frameCount;
    private static int smoothTime;
    private static int clock;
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
    /**
     * Byte 2 is a flag cleared after loading, bytes 4 to 15 are level scores in pairs, byte 16 is
     * the unlock mask, bytes 17 to 20 are match results, and bytes 21 to 24 hold the level,
     * attempt count and current score.
     */
    private static byte[] saveData;
    private static byte[] resourceTypes;
    private static short[] shortTable;
    private static int[] resourceInfo;
    private static boolean initialized;
    private static byte savedVolume;
    private static DataInputStream dataStream;
    private static String[] labels = new String[163];
    private static int[] activeKeys = new int[20];
    private static boolean[] keyHeld = new boolean[110];
    private static boolean[] activeKeyDown = new boolean[20];
    private static int activeKeyCount = 0;
    private static boolean needsFlush;
    private static Graphics graphics;
    private static boolean needsRedraw = false;
    private static boolean canRender;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean showingProgress;
    private static boolean waitForPaint;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean menuDone;
    private static boolean showingSplash;
    private static boolean dialogOpen;
    private static boolean splashStarted;
    private static boolean menuRewritten;
    private static int pendingItem;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] scrollStack = new int[5];
    private static int[] choiceIds = new int[11];
    private static int menuDepth;
    private static int menuSelection;
    private static int choiceCount;
    private static int menuType;
    private static int menuTitle;
    private static int menuScroll;
    private static int nextScreen;
    private static int returnScreen;
    private static int sliderCursor;
    private static int visibleRows;
    private static int dialogSelection;
    private static int loadedRecord;
    private static int[] scoreTable;
    private static String[] scoreNames;
    private static int pageHeight;
    private static int lineCount;
    private static int pageCount;
    private static int sliderMax;
    private static int[] lineAnchors = new int[160];
    private static String[] lineTexts = new String[160];
    private static String[] lineRightTexts = new String[160];
    private static int widestLine;
	private static int cursorIndex;
    private static int wrapWidth;
    private static int messageFont;
    private static int messageWidth;
    private static int messageY;
    private static String messageText;
    private static int secondOfDay;
	private static int dateDay;
	private static int dateMonth;
	private static int dateYear;
    private static String formattedText;
    private static int timeZoneOffset;
	private static int[] sinTable;
	private static int[] cosTable;
    private static int lastProgressTime;
    private static int progressStep;
    private static int splashStartTime;
    private static int[] smallLayout;
    private static int[] mediumLayout;
    private static int[] largeLayout;
	private static int waveX;
	private static int waveY;
    private static short[] sinTable256;
    private static byte[] firstByteTable;
    private static byte[] secondByteTable;
    private static int cameraY;
	private static int cameraX;
	private static int smoothX;
	private static int smoothY;
	private static int cameraLimitX;
    private static int[] worldSkyColors;
    private static int[] lanePositions;
    private static int[] particles;
    private static int[] spawnSlots;
    private static int patrolX;
    private static int patrolState;
    private static int patrolDirection;
    private static int[] firstPath;
    private static int[] secondPath;
    private static int[] bouncerData;
    private static int[] animationSequence;
    private static int scrollDistance;
    private static int strikeStartTime;
    private static int lastStrikeTime;
    private static int strikerX;
    private static int swingOffsetX;
    private static int swingOffsetY;
    private static int cameraDepth;
	private static int sinValue;
	private static int cosValue;
    private static int[] courtPoints;
    private static int[] screenPoints;
    private static byte[] courtLines;
    private static byte[] targetQuads;
	private static Random random;
    private static boolean effectActive;
    private static byte[] characterTiers;
    private static int[] worldColors;
    private static byte[] worldImageGroups;
    private static int[] worldGroundSprites;
    private static int[] scoreWeights;
    private static int worldIndex;
	private static int displayedWorld;
    private static int worldCount;
    private static int matchIndex;
	private static int stateStartTick;
	private static int listScroll;
	private static int scrollDirection;
	private static boolean moreBelow;
	private static boolean moreAbove;
	private static boolean atBoundary;
    private static int[] worldBestScores;
    private static int resultsSelection;
    private static int flightFrame;
    private static int flightProgress;
    private static int appliedSteps;
    private static int tutorialStep;
    private static int tutorialRetryStep;
    private static boolean confirmed;
    private static int tutorialTimer;
    private static boolean autoPilot;
    private static boolean rallyActive;
    private static int leftSide;
    private static int rightSide;
    private static int[] pathPoints;
    private static int[] pathTimes;
    private static int actorCount;
    private static int[] drawOrder;
    private static int[] actorPoints;
    private static int lastHitter;
    private static int playerScore;
    private static int opponentScore;
    private static int currentWorld;
    private static int serveMode;
    private static int specialDistance;
    private static int specialStart;
    private static int bonusDuration;
    private static byte[] frameTable;
    private static int[] hitboxPoints;
    private static int[] outlinePoints;
    private static int[] jointPoints;
    private static int[] markerPoints;
    private static byte[] frameOrder;
    private static byte[] frameDelays;
    private static byte[] frameLengths;
    private static byte[] levelPairs;
    private static int[] actorTuning;
    private static int stageIndex;
    private static int opponentSet;
    private static int servingSide;
    private static int[] effectData;
    private static Actor[] actors = new Actor[5];
    private static int sparkleX;
    private static int sparkleY;
    private static byte sparkleFrame;
    private static int sparkleCount;
    private static boolean tournamentOver;
    private static int[] finaleSequence;
    private static int buttonMask;
    private static int gameState;
    private static boolean levelDone;
    private static boolean firstRun;
    private static int gameTime;
    private static int distanceStep;
    private static int previousGameTime;
    private static int gameSpeed;
    private static int pageIndex;
    private static int stepStartTime;
    private static int nextMouthTime;
    private static int mouthFrame;
    private static int resultTime;
    private static int skipTime;
    private static int fadeStartTime;
    private static int bonusPoints;
    private static int bonusShownTime;
    private static int summaryStep;
    private static int countedItems;
    private static int totalBonus;
    private static boolean specialPoint;
    private static boolean targetPoint;
    private static int specialPoints;
    private static int targetPoints;
    private static int topBonusCount;
    private static int awardedBonus;
    private static int earnedBonus;
    private static boolean specialScored;
    private static int[] trailPoint;
    private static int[] labelPoints;
	private static int fastWinIndex;
    private static int speedCodeTime;
    private static int speedCodeIndex;
    private static int[] shadowPoint;

    /**
     * Builds the standard PNG/zlib CRC-32 table on first use. The running value lives in the
     * static crc, so callers must set crc to -1 before the first call and invert it afterwards, as
     * writeChunk does.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int k = 0; k < 256; k++) {
                int c = k;
                for (int n = 0; n < 8; n++) {
                    if ((c & 1) != 0)
                        c = 0xedb88320 ^ (c >>> 1);
                    else
                        c >>>= 1;
                }
                crcTable[k] = c;
            }
        }
        for (int i = 0; i < length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
    }

    /**
     * Stores i big-endian at chunkData[k..k+3]. The first shift can be signed because the cast
     * keeps only the low 8 bits.
     */
    private static void putInt(int k, int i) {
        chunkData[k] = (byte) (i >> 24);
        chunkData[k + 1] = (byte) (i >>> 16);
        chunkData[k + 2] = (byte) (i >>> 8);
        chunkData[k + 3] = (byte) (i);
    }

    /**
     * Appends at pngLength, which advances. Nothing checks the bound against imageBuffer's 33790
     * bytes.
     */
    private static void writeBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++)
            imageBuffer[pngLength++] = data[i];
    }

    private static void writeInt(int value) {
        imageBuffer[pngLength++] = (byte) (value >> 24);
        imageBuffer[pngLength++] = (byte) (value >>> 16);
        imageBuffer[pngLength++] = (byte) (value >>> 8);
        imageBuffer[pngLength++] = (byte) (value);
    }

    // Writes one PNG chunk (length, type, data from chunkData, CRC) into imageBuffer.
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and data but not the length field. The data must already be in
        // chunkData[0..length) when this is called.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        writeInt(~crc);
    }

    // Encodes the paletted pixels at pos as an uncompressed PNG at the start of imageBuffer;
    // returns the position after the pixels read.
    private static int buildPng(int pos) {
        int width, height, palette;
        pngLength = 0;
        // The fixed 8-byte PNG file signature.
        writeBytes(new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 0xd, 0xa, 0x1a, 0xa}, 8);
        if (transposed) {
            width = imageHeight;
            height = imageWidth;
        } else {
            width = imageWidth;
            height = imageHeight;
        }
        palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR: bit depth 8, colour type 3 (indexed), then default compression, filter and
        // interlace.
        chunkData[8] = 8; chunkData[9] = 3; chunkData[10] = 0; chunkData[11] = 0; chunkData[12] = 0;
        writeChunk(ihdrType, 13);

        // palette entries are RGB565, expanded to 8 bits per channel
        for (int i = 1; i < palettes[palette].length; i++) {
            short color = palettes[palette][i];
            int r = (color >> 11) & 0x1f;
            chunkData[i * 3] = (byte) ((r << 3) + (r >> 2));
            int g = (color >> 5) & 0x3f;
            chunkData[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
            int b = color & 0x1f;
            chunkData[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }
        writeChunk(plteType, palettes[palette].length * 3 + 3);
        // A 1-byte tRNS sets alpha only for palette index 0. That byte is still width >> 24, which
        // is 0 for any real width, so index 0 is fully transparent and every other index stays
        // opaque.
        writeChunk(trnsType, 1);
        // Records where the source pixels start relative to pixelBase. copyFlipped and copyRotated
        // use this offset to place the pixels before the next build.
        pixelOffset = pos - pixelBase;
        // The zlib header is sent as its own IDAT chunk. PNG decoders join all IDAT data into one
        // stream, so the header and each stored block can go out separately.
        chunkData[0] = 0x78; chunkData[1] = (byte) 0xda;
        writeChunk(idatType, 2);
        int adlerA = 1;
        int adlerB = 0;
        // Each row gets a leading filter byte, so width 10 and height 4 give 44 bytes.
        int remaining = (width + 1) * height;
        int count = 0;
        // A do-while always emits at least one block. Even with no pixel bytes, the stream still
        // ends with a final stored block.
        do {
            int blockSize = remaining;
            // Block size is capped so the 5-byte block header plus data fits in chunkData: 5 +
            // 4087 = 4092, within 4096.
            if (remaining > 4087)
                blockSize = 4087;
            remaining -= blockSize;
            for (int j = 0; j < blockSize; j++) {
                int value = 0;
                // each row starts with a zero filter byte
                if (count % (width + 1) != 0) {
                    // Pixels are read from imageBuffer, the same array the PNG is being written
                    // into from index 0. pixelBase must therefore lie far enough ahead that the
                    // output never overtakes unread pixels.
                    value = imageBuffer[pos];
                    pos++;
                }
                count++;
                chunkData[j + 5] = (byte) value;
                // Java bytes are signed, so the value is brought into 0..255 before the Adler-32
                // sums.
                if (value < 0) value += 256;
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Reducing modulo 65521 on every byte keeps both sums far below int overflow.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // Deflate stored-block header: bit 0 marks the last block, and block type 00 means
            // stored.
            if (remaining == 0)
                chunkData[0] = 1;
            else
                chunkData[0] = 0;
            // LEN is little-endian, followed by NLEN, its one's complement, as deflate requires
            // for stored blocks.
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (~blockSize);
            chunkData[4] = (byte) ((~blockSize) >>> 8);
            writeChunk(idatType, blockSize + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is big-endian, with B in the high 16 bits and A in the low.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        // pngSize is the byte count to hand to the image decoder; the PNG always starts at
        // imageBuffer[0].
        pngSize = pngLength;
        return pos;
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    // Copies pixelData into imageBuffer, optionally mirrored horizontally and/or vertically.
    private static void copyFlipped(boolean mirror, boolean flip) {
        int step = 1, rowSkip = 0;
        transposed = false;
        int dest = pixelBase + pixelOffset;
        int src = pixelOffset;
        // Mirror starts each row at its right end and walks left. Worked example: with width 4,
        // row 0 fills 3, 2, 1, 0, leaving dest at -1; the skip of 8 brings it to 7, the end of row
        // 1.
        if (mirror) {
            step = -1;
            dest += imageWidth - 1;
            if (!flip)
                rowSkip = imageWidth << 1;
        }
        // Flip starts at the last row and moves up one row each time, with a skip of -2 * width.
        // With both mirror and flip set, the skip stays 0 and dest walks backward through the
        // whole image, which turns it by 180 degrees.
        if (flip) {
            dest += imageWidth * (imageHeight - 1);
            if (!mirror)
                rowSkip = -imageWidth << 1;
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageBuffer[dest] = pixelData[src];
                dest += step;
                src++;
            }
            dest += rowSkip;
        }
    }

    // Copies pixelData into imageBuffer transposed, optionally mirrored, so width and height swap.
    private static void copyRotated(boolean mirror, boolean flip) {
        transposed = true;
        int step = imageHeight;
        // After a source row, dest has moved width * height, so this returns it to the top of the
        // next column. Worked example: with width 3 and height 2, row 0 fills 0, 2, 4, dest
        // reaches 6, and -6 + 1 brings it to 1 for row 1.
        int rowSkip = -imageWidth * imageHeight + 1;
        int dest = pixelBase + pixelOffset;
        int src = pixelOffset;
        if (mirror && flip) {
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            dest += imageWidth * imageHeight - 1;
        } else if (mirror) {
            rowSkip = -imageHeight * imageWidth - 1;
            dest += imageHeight - 1;
        } else if (flip) {
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            dest += imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageBuffer[dest] = pixelData[src];
                dest += step;
                src++;
            }
            dest += rowSkip;
        }
    }

    /**
     * Tag 0 returns the group's first image from shortTable[group + 42]. Otherwise the scan
     * stops early at an entry tagged 15 and returns that index. On a match it returns the index
     * after the matching entry.
     */
    private static int findImage(int group, int tag) {
        int index = shortTable[group + 42];
        if (tag != 0) {
            int current;
            do {
                if ((current = frameOps[index]) == 15) {
                    return index;
                }
                index++;
            } while (current != tag);
            return index;
        }
        return index;
    }

    /**
     * Measures the first image of the group, which must already be loaded.
     */
    private static int getImageHeight(int group) {
        int index = findImage(group, 0);
        return images[index].getHeight();
    }

    private static int getImageWidth(int group) {
        int index = findImage(group, 0);
        return images[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        // shortTable[group + 27] and shortTable[group + 28] bound the group's image slots,
        // with the end excluded.
        int index = shortTable[group + 27];
        // Palettes are read once from resource "p". Each count and size is an unsigned byte, and
        // entry 0 of every palette stays 0 because it is not stored. If reading fails,
        // palettesLoaded stays false and the next call retries.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int size;
                    if ((size = dataStream.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[i] = new short[size];
                    for (int j = 1; j < size; j++) {
                        palettes[i][j] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // A non-null first slot means the whole group counts as loaded, so the group is not read
        // again.
        if (images[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < shortTable[27 + (group + 1)]; index = loadFrame(index)) {
            }
            // Not reached when loading throws, and any exception is dropped silently.
            closeStream();
        } catch (Exception e) {}
    }

    private static void unloadImageGroup(int group) {
        // Clearing the group's slots, including the first, lets the next loadImageGroup reload it.
        for (int i = shortTable[group + 27]; i < shortTable[27 + (group + 1)]; i++) {
            images[i] = null;
        }
    }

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
            int dataSize = ((paletteIndex = dataStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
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
                        int smooth = 0;
                        if ((frameFlags & 0x10) != 0) {
                            smooth = 1;
                        }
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
            transposed = false;
            int copyOffset = dataOffset;
            pixelBase = dataOffset;
            // Snapshot of the finished pixels, so each variant starts from the untransformed
            // frame.
            for (int k = 0; k < imageWidth * imageHeight; k++) {
                pixelData[k] = imageBuffer[k + copyOffset];
            }
            buildPng(dataOffset);
            images[frameIndex] = decodeImage(imageBuffer, 0, pngSize);
            int variantCount;
            // The low four bits give the variant count, 0 to 15, followed by one operation byte
            // per variant. Values outside 1 to 7 leave the pixels as restored.
            if ((variantCount = dataStream.readByte() & 0xf) > 0) {
                int[] variantOps = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    variantOps[k] = dataStream.readByte();
                }
                int variant = 0;
                while (variant < variantCount) {
                    int op = variantOps[variant];
                    int k = 0;
                    while (true) {
                        if (k >= pixelOffset) {
                            switch (op) {
                                case 1:
                                    copyRotated(true, false);
                                    break;
                                case 2:
                                    copyFlipped(true, true);
                                    break;
                                case 3:
                                    copyRotated(false, true);
                                    break;
                                case 4:
                                    copyFlipped(true, false);
                                    break;
                                case 5:
                                    copyFlipped(false, true);
                                    break;
                                case 6:
                                    copyRotated(false, false);
                                    break;
                                case 7:
                                    copyRotated(true, true);
                                    break;
                                default:
                                    break;
                            }
                            buildPng(pixelBase);
                            images[frameIndex + 1] = decodeImage(imageBuffer, 0, pngSize);
                            // frameOps[i] holds the operation that produced images[i + 1].
                            // The entry of the last variant is set to 15.
                            frameOps[frameIndex] = variantOps[variant];
                            frameIndex++;
                            variant++;
                            break;
                        }
                        // Restore the untransformed pixels before the next variant.
                        imageBuffer[k + pixelBase] = pixelData[k];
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
        int frameWidth = getImageWidth(frame);
        int frameHeight = getImageHeight(frame);
        int left = x - anchorX(anchor, frameWidth);
        int top = y - anchorY(anchor, frameHeight);
        int imageIndex = findImage(frame, op);
        graphics.drawImage(images[imageIndex], left, top, 0);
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
     * Nothing plays while saveData[0] is zero. Any failure to start is ignored, but the index is
     * still recorded as current.
     */
    private static void playSound(int index, int mode) {
        byte type = resourceTypes[index];
        if (saveData[0] == 0) {
            return;
        }
        stopAllSounds();
        short slot = shortTable[index + 158];
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (currentPlayerIndex != -1) {
                stopSound(currentPlayerIndex);
            }
            try {
                setPlayerVolume(saveData[2], slot);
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
     * HCENTER centres and RIGHT right-aligns, with centring winning if both are set. Width 31
     * centred gives 15.
     */
    private static int anchorX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int style, String text, int x, int y, int anchor) {
        int fontId = style & 0x7f;
        // Only change the font when the context, frame or font differs.
        if (lastGraphics != graphics || lastFrame != frameCount || lastFont != fontId) {
            lastGraphics = graphics;
            lastFrame = frameCount;
            lastFont = fontId;
            graphics.setFont(getFont(fontId));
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
        return getFont(style).stringWidth(text);
    }

    private static Font getFont(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallFont;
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
        switch (style & 0x7f) {
            case 0:
                return smallFont.getHeight();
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

    private static void drawHorizontalLine(int x1, int y, int x2) {
        // Endpoints may come in either order. The right end is excluded, so equal ends draw
        // nothing.
        if (x2 < x1) {
            int swap = x2;
            x2 = x1;
            x1 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        // After these three swaps the vertices are ordered by y, top first.
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Only triangles lying wholly above the screen or wholly below row 416 are skipped.
        if (y3 >= 0 && y1 <= 416) {
            int upperHeight = y2 - y1;
            int fullHeight = y3 - y1;
            int lowerHeight = y3 - y2;
            int upperSlope = 0;
            int longSlope = 0;
            int lowerSlope = 0;
            // Edge slopes in 8.8 fixed point.
            if (upperHeight != 0) {
                // For example, 5 pixels across over 10 rows gives 128, half a pixel per row.
                upperSlope = ((x2 - x1) << 8) / upperHeight;
            }
            if (fullHeight != 0) {
                longSlope = ((x3 - x1) << 8) / fullHeight;
            }
            if (lowerHeight != 0) {
                lowerSlope = ((x3 - x2) << 8) / lowerHeight;
            }
            int upperX = 0;
            int longX = 0;
            // The upper half runs between edges from the top vertex to the middle and bottom
            // vertices. The lower half replaces the first edge with middle-to-bottom. The bottom
            // row itself is not filled.
            for (int row = y1; row < y2; row++) {
                drawHorizontalLine(x1 + (upperX >> 8), row, x1 + (longX >> 8));
                upperX += upperSlope;
                longX += longSlope;
            }
            int lowerX = 0;
            for (int row = y2; row < y3; row++) {
                drawHorizontalLine(x2 + (lowerX >> 8), row, x1 + (longX >> 8));
                lowerX += lowerSlope;
                longX += longSlope;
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
        clock = 0;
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
        if (inGame) {
            clock += frameDelta;
        }
        // The blink state flips after more than 400 ms of smoothed time.
        if (smoothTime - lastBlinkTime > 400) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", saveData);
    }

    private static void tickPeriodic(int phase, int step) {
        if (!initialized) {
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
            waitForFrame();
            lastProgressTime = smoothTime;
            progressStep++;
        }
    }

    public final void hideNotify() {
        stopAllSounds();
        // Losing the display ends a running game and returns to the menu.
        if (inGame) {
            inGame = false;
            loadMenu();
        }
    }

    public final void showNotify() {
        resetKeys();
        waitForPaint = true;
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

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore recordStore = null;
        boolean saved = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // Each store holds one record. The first save adds it, which in a new store gets id 1,
            // and later saves overwrite record 1. Any failure returns false, while errors on close
            // are ignored.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            saved = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
        return saved;
    }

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
            openResource("b0", address);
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
            openResource("b0", address);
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
            openResource("l", resourceInfo[block]);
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
            keyHeld[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Only key codes -50..59 are accepted. Adding 50 maps them onto the 110 entries used by
        // keyHeld and shortTable key lists.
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
        // activeKeyDown is parallel to activeKeys: true records a press and false a release, kept
        // in arrival order.
        activeKeyDown[activeKeyCount] = true;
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
        activeKeyDown[activeKeyCount] = false;
        activeKeyCount++;
    }

    // Values of 65536 and above pack a count (high 16 bits) and an offset into shortTable (low 16 bits).
    private static boolean isActionHeld(int codes) {
        if (codes >= 65536) {
            for (int i = 0; i < codes >> 16; i++) {
                int keyIndex = shortTable[(codes & 0xffff) + i];
                if (keyIndex < 110 && keyHeld[keyIndex]) {
                    return true;
                }
            }
            return false;
        } else if (codes < 110) {
            // Below 65536 the value is a single key index. Values from 110 to 65535 are never
            // reported as held.
            return keyHeld[codes];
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
            if (shortTable[(codes & 0xffff) + i] == keyCode) {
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
        lastFont = -1;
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
        if (showingProgress) {
            drawPanelWithDefaults(-2, -2, 0, 0, 45527, 16758091, 31931, 16745238, 31931, true, false);
            if (firstRun) {
                // progressStep * 10 % 6 cycles through sprites 43..48, and the x position wraps
                // across the 352-pixel width.
                drawSprite(43 + progressStep * 10 % 6, progressStep * 11 % 352, 377, Graphics.VCENTER | Graphics.HCENTER, 0);
                String logoText;
                if ((logoText = labels[69]) != null) {
                    textStyle = 0;
                    graphics.setColor(16758091);
                    drawText(513, logoText, 176, 208, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } else if (!inGame) {
            setClipRect(0, 0, 352, 416);
            if (dialogOpen) {
                drawHud();
                graphics.setColor(7385061);
                // The first line drawn is dialogSelection * pageHeight, so each page starts
                // pageHeight lines after the previous one.
                drawLines(512, 44, 66, dialogSelection * pageHeight);
                boolean canScrollUp = false;
                if (dialogSelection > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (dialogSelection < pageCount - 1) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(52, 53);
            } else if (showingSplash) {
                int highColor = 7935189;
                int lowColor = 16758091;
                graphics.setColor(lowColor);
                graphics.fillRect(0, 0, 352, 416);
                int scroll = smoothTime - splashStartTime;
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
                        drawSprite(13, 176, spriteY, Graphics.TOP | Graphics.HCENTER, 0);
                    }
                    if (y < -208) {
                        int logoY = 490 + (208 + y);
                        if (logoY < 208) {
                            logoY = 208;
                        }
                        if (y < -832) {
                            logoY = 208 + (832 + y << 1);
                        }
                        drawSprite(76, 176, logoY, Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                }
                fillGradientBar(0, verticalOffset, 352, splitPoint, highColor, lowColor, 20, false);
                drawSprite(75, 176, 416 - riseHeight + verticalOffset, Graphics.VCENTER | Graphics.HCENTER, 0);
                if (splitPoint < 416) {
                    fillGradientBar(0, splitPoint + verticalOffset, 352, 416 - splitPoint, lowColor, highColor, 12, false);
                    for (int row = 0; row < 200; row++) {
                        int baseY = verticalOffset + splitPoint;
                        int depth = (200 - row << 8) / (row + 1);
                        // Each of the 200 reflection rows samples one source row of sprite 75.
                        // depth runs from 51200 at row 0 down to 1 at row 199, and the table index
                        // wraps at 360. A table entry of 65536 shifts the sampled row by 4 pixels
                        // (<<2 then >>16).
                        int sourceRow = 200 - row - (416 - riseHeight + verticalOffset - baseY) - 100 + (sinTable[(depth + row + (smoothTime >> 2)) % 360] << 2 >> 16);
                        if (sourceRow >= 0 && sourceRow < 200) {
                            drawSpriteClipped(75, 176, baseY + row, Graphics.TOP | Graphics.HCENTER, 146, 1, 0, sourceRow);
                        }
                    }
                }
                setClipRect(0, 0, 352, 416);
                drawSoftKeyLabels(162, -1);
            } else {
                drawHud();
                int selectedItem = 66;
                int arrowLocation = -1;
                boolean showUp = false;
                boolean showDown = false;
                int rightSoftKey;
                // Right soft key label: 56 while menuDepth is above zero, otherwise 59 or 58
                // depending on gameStarted.
                if (menuDepth > 0) {
                    rightSoftKey = 56;
                } else if (gameStarted) {
                    rightSoftKey = 59;
                } else {
                    rightSoftKey = 58;
                }
                switch (menuType) {
                    case 0:
                        // At most visibleRows rows are shown, starting at menuScroll. The arrows
                        // below show when rows are hidden above or below.
                        for (columns = menuScroll; columns < choiceCount && columns - menuScroll < visibleRows; columns++) {
                            v = choiceIds[columns];
                            int base = v << 2;
                            // Each choice id owns four consecutive shorts from 322 + id * 4: the
                            // type (4 is a toggle, 5 a bar), a saveData index, a value where 1
                            // selects a separate color, and the label index.
                            int type = shortTable[322 + base];
                            int settingIndex = shortTable[323 + base];
                            int itemFlag = shortTable[324 + base];
                            int labelIndex = shortTable[325 + base];
                            String text = labels[labelIndex];
                            int color = 7385061;

                            if (type == 4) {
                                text = text + " : ";
                                if (saveData[settingIndex] == 1) {
                                    text = text + labels[60];
                                } else {
                                    text = text + labels[61];
                                }
                            }

                            y2 = 176;
                            if (type == 5) {
                                text = text + " : ";
                                int textWidth;
                                // The text and an 88-pixel bar are centred as one unit around x
                                // 176. With textWidth 100, the text spans 82..182 and the bar
                                // 182..270; y2 becomes 132, the text's own centre, because it is
                                // drawn with HCENTER.
                                int barX = 176 - ((textWidth = stringWidth(512, text)) + 88 >> 1) + textWidth;
                                y2 = barX - (textWidth >> 1);
                                // For setting index 0, the bar shows saveData[2] instead of
                                // saveData[0].
                                if (settingIndex == 0) {
                                    drawProgressBar(barX, selectedItem, 88, getFontHeight(512), saveData[2]);
                                } else {
                                    drawProgressBar(barX, selectedItem, 88, getFontHeight(512), saveData[settingIndex]);
                                }
                                if (columns == menuSelection) {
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

                            if (itemFlag == 1) {
                                color = 5592405;
                            } else if (columns == menuSelection) {
                                color = 16777215;
                                if (type == 4 || type == 5) {
                                    arrowLocation = 57;
                                } else {
                                    arrowLocation = 55;
                                }
                            }

                            textStyle = 0;
                            graphics.setColor(color);
                            drawText(512, text, y2, selectedItem, Graphics.TOP | Graphics.HCENTER);
                            selectedItem += getFontHeight(512);
                        }
                        if (menuScroll > 0) {
                            showUp = true;
                        }
                        if (menuScroll < choiceCount - visibleRows) {
                            showDown = true;
                        }
                        drawScrollArrows(showUp, showDown);
                        drawSoftKeyLabels(arrowLocation, rightSoftKey);
                        break;
                    case 1:
                        graphics.setColor(7385061);
                        drawLines(512, 44, 66, sliderCursor);
                        if (sliderCursor > 0) {
                            showUp = true;
                        }
                        if (sliderCursor < sliderMax) {
                            showDown = true;
                        }
                        drawScrollArrows(showUp, showDown);
                        drawSoftKeyLabels(-1, rightSoftKey);
                        break;
                    case 2:
                        updateScroll(center = menuStack[menuDepth]);
                        paintLevelScreen(center);
                        break;
                }
            }
        } else {
            renderFrame();
        }
        canRender = true;
    }

    private static void waitForFrame() {
        if (!canRender) {
            return;
        }
        // showingProgress makes paint draw only the loading panel. The thread yields until paint
        // finishes, and it returns at once if a frame is already pending.
        waitForPaint = false;
        showingProgress = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!canRender);
        showingProgress = false;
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

    public final void run() {
        initialized = false;
        loadedRecord = -1;
        canRender = true;
        try {
            // The resource is read in a fixed order: 11 header bytes, 450 shorts, 27 ints, then
            // the texts. Changing that order shifts every later value. An IOException is
            // swallowed, so the tables may be left only partly filled.
            openResource("i", 0L);
            resourceTypes = new byte[11];
            readFully(0, 11, resourceTypes);
            shortTable = new short[450];
            for (int index = 0; index < 450; index++) {
                shortTable[index] = dataStream.readShort();
            }
            resourceInfo = new int[27];
            for (int index = 0; index < 27; index++) {
                resourceInfo[index] = dataStream.readInt();
            }
            loadText(2);
        } catch (IOException ex) {}
        // This setup runs only while initialized is still false after loading, and it sets the
        // flag itself.
        if (!initialized) {
            // The options record must be exactly 25 bytes. A missing record or any other length is
            // replaced by defaults, with bytes 0 and 1 set to 1.
            if ((saveData = loadRecord("ropt")) == null || saveData.length != 25) {
                saveData = new byte[25];
                for (int index = 0; index < 25; index++) {
                    saveData[index] = 0;
                }
                saveData[0] = 1;
                saveData[1] = 1;
                saveData[2] = 0;
            }
            // Byte 2 is read once into savedVolume and then cleared in memory.
            savedVolume = saveData[2];
            saveData[2] = 0;
            timeZoneOffset = -1;
            loadSounds(2);
            initialized = true;
            loadImageGroup(4);
            showingSplash = true;
            nextScreen = -1;
            splashStarted = false;
            menuRewritten = false;
            menuTitle = -1;
            returnScreen = -1;
            dialogOpen = false;
            firstRun = true;
            smallLayout = readInts(0, 2571, 96, smallLayout);
            mediumLayout = readInts(0, 2667, 144, mediumLayout);
            largeLayout = readInts(0, 2811, 192, largeLayout);
            tournamentOver = false;
            (finaleSequence = new int[9])[0] = -1;
            finaleSequence[1] = -2147483542;
            finaleSequence[2] = 9;
            finaleSequence[3] = -2;
            finaleSequence[4] = 4;
            finaleSequence[5] = 8;
            finaleSequence[6] = 2;
            finaleSequence[7] = 0;
            finaleSequence[8] = -2147483541;
            // 255 sets every action bit checked in the key handling, so all moves and the special
            // are enabled.
            buttonMask = 255;
            // 256 is the neutral speed factor used for distanceStep.
            gameSpeed = 256;
            pageIndex = 0;
            splashStartTime = -1;
            fastWinIndex = 0;
            speedCodeTime = -5000;
            speedCodeIndex = 0;
            effectActive = false;
            worldIndex = -1;
            listScroll = 0;
            scrollDirection = 0;
            moreBelow = false;
            moreAbove = false;
            flightFrame = 0;
            flightProgress = 0;
            appliedSteps = 0;
            progressStep = 0;
            // 12800 is the normal zoom; the special halves it.
            cameraLimitX = 12800;
            // + binds tighter than <<, so the whole sum -176 + nextRandomPositive() % 352 is
            // shifted left by 8.
            patrolX = -176 + nextRandomPositive() % 352 << 8;
            patrolState = 0;
            patrolDirection = 0;
            scrollDistance = 0;
            strikeStartTime = -10000;
            lastStrikeTime = -10000;
            strikerX = 0;
            swingOffsetX = 0;
            swingOffsetY = 0;
            tutorialStep = -1;
            tutorialRetryStep = 0;
            tutorialTimer = 0;
            leftSide = 1;
            rightSide = 2;
            actorCount = 5;
            currentWorld = 0;
            serveMode = 0;
            specialDistance = 0;
            stageIndex = 0;
            opponentSet = 1;
            servingSide = 0;
            for (int index = 0; index < 5; index++) {
                actors[index] = new Actor();
                actors[index].animFrame = 0;
                actors[index].animTime = 0;
                actors[index].state = 0;
                actors[index].trailSlot = -1;
                actors[index].hitCount = 0;
                actors[index].hitType = 0;
                actors[index].hits = 0;
                actors[index].spin = 0;
                actors[index].height = 0;
                actors[index].verticalSpeed = 0;
            }
            actorTuning = readInts(0, 2075, 440, actorTuning);
            trailPoint = new int[2];
            labelPoints = new int[8];
            shadowPoint = new int[2];
            lanePositions = new int[8];
            for (int index = 0; index < lanePositions.length; index++) {
                // Lane i sits at i * 24 shifted left by 8, so lane 3 holds 72 << 8 = 18432.
                lanePositions[index] = index * 24 << 8;
            }
            courtPoints = readInts(0, 1955, 120, courtPoints);
            screenPoints = new int[38];
            pathPoints = new int[54];
            pathTimes = new int[12];
            courtLines = readBytes(0, 2515, 24, courtLines);
            targetQuads = readBytes(0, 2539, 32, targetQuads);
            hitboxPoints = readInts(0, 1091, 136, hitboxPoints);
            outlinePoints = readInts(0, 1227, 104, outlinePoints);
            jointPoints = readInts(0, 1331, 68, jointPoints);
            markerPoints = readInts(0, 1399, 52, markerPoints);
            frameOrder = readBytes(0, 1074, 17, frameOrder);
            levelPairs = readBytes(0, 1024, 50, levelPairs);
            frameTable = readBytes(0, 1451, 5, frameTable);
            frameDelays = readBytes(0, 1456, 20, frameDelays);
            frameLengths = readBytes(0, 1476, 36, frameLengths);
            (characterTiers = new byte[10])[0] = 1;
            characterTiers[1] = 1;
            characterTiers[2] = 1;
            characterTiers[3] = 2;
            characterTiers[4] = 2;
            characterTiers[5] = 3;
            characterTiers[6] = 4;
            characterTiers[7] = 4;
            characterTiers[8] = 5;
            characterTiers[9] = 5;
            worldColors = readInts(0, 1744, 128, worldColors);
            worldImageGroups = readBytes(0, 1872, 7, worldImageGroups);
            worldGroundSprites = readInts(0, 1879, 28, worldGroundSprites);
            scoreWeights = readInts(0, 1907, 20, scoreWeights);
            worldSkyColors = readInts(0, 1927, 28, worldSkyColors);
            worldBestScores = new int[7];
            // x, y and type for each of the 100 background particles
            particles = new int[300];
            for (int index = 0; index < 100; index++) {
                // Coordinates are shifted left by 8 like the lanes. The type keeps the low three
                // bits, 0 to 7.
                particles[index * 3] = nextRandomPositive() % 704 << 8;
                particles[index * 3 + 1] = nextRandomPositive() % 416 << 8;
                particles[index * 3 + 2] = nextRandomPositive() & 7;
            }
            // 16 distinct random slots
            spawnSlots = new int[16];
            for (int index = 0; index < 16; index++) {
                // Each candidate is compared against the slots already filled and redrawn on a
                // match.
                int duplicate = 1;
                int slot = 0;
                while (duplicate != 0) {
                    duplicate = 0;
                    // (nextRandomPositive() % 58) * 6 is shifted by 9, so a remainder of 10 gives
                    // 60 << 9 = 30720. At least 58 distinct values exist, so 16 distinct slots can
                    // always be found.
                    slot = nextRandomPositive() % 58 * 6 << 9;
                    for (int previous = 0; previous < index; previous++) {
                        if (spawnSlots[previous] == slot) {
                            duplicate = 1;
                        }
                    }
                }
                spawnSlots[index] = slot;
            }
            firstPath = null;
            firstPath = readInts(0, 1512, 128, firstPath);
            // Each path table holds a count at [0], that many values in triples, then a second
            // count and its triples. The second value of every triple in both blocks is moved by
            // 352.
            for (int index = 1; index < firstPath[0] + 1; index += 3) {
                firstPath[index + 1] += 352;
            }
            for (int index = firstPath[0] + 2; index < firstPath[0] + 2 + firstPath[firstPath[0] + 1]; index += 3) {
                firstPath[index + 1] += 352;
            }
            secondPath = null;
            secondPath = readInts(0, 1640, 104, secondPath);
            for (int index = 1; index < secondPath[0] + 1; index += 3) {
                secondPath[index + 1] += 352;
            }
            for (int index = secondPath[0] + 2; index < secondPath[0] + 2 + secondPath[secondPath[0] + 1]; index += 3) {
                secondPath[index + 1] += 352;
            }
            bouncerData = new int[20];
            for (int index = 0; index < 5; index++) {
                // Each cloud takes four ints: a position from nextRandomPositive() % 180224
                // (704 << 8), two single-bit flags, and a value from 32 to 95.
                bouncerData[index << 2] = nextRandomPositive() % 180224;
                bouncerData[(index << 2) + 1] = nextRandomPositive() & 1;
                bouncerData[(index << 2) + 2] = nextRandomPositive() & 1;
                bouncerData[(index << 2) + 3] = 32 + (nextRandomPositive() & 0x3f);
            }
            (animationSequence = new int[10])[0] = 0;
            animationSequence[1] = 191;
            animationSequence[2] = 0;
            animationSequence[3] = 181;
            animationSequence[4] = 1;
            animationSequence[5] = 151;
            animationSequence[6] = 2;
            animationSequence[7] = 136;
            animationSequence[8] = 0;
            animationSequence[9] = 5;
            for (int index = 0; index < hitboxPoints.length; index++) {
                if ((index & 1) == 0) {
                    // Even entries become (x + 1) * 2 and odd entries are doubled, so 5 and 7
                    // become 12 and 14.
                    hitboxPoints[index] = hitboxPoints[index] + 1 << 1;
                } else {
                    hitboxPoints[index] <<= 1;
                }
            }
            for (int index = 0; index < outlinePoints.length; index++) {
                if ((index & 1) == 0) {
                    // Even entries become (x - 15) * 2 + 14, so 20 becomes 24 and 15 becomes 14.
                    // Odd entries are doubled.
                    outlinePoints[index] = (outlinePoints[index] - 15 << 1) + 14;
                } else {
                    outlinePoints[index] <<= 1;
                }
            }
            for (int index = 0; index < jointPoints.length; index++) {
                jointPoints[index] <<= 1;
            }
            for (int index = 0; index < markerPoints.length; index++) {
                markerPoints[index] <<= 1;
            }
        }
        gameStarted = false;
        inGame = false;
        showingProgress = false;
        waitForPaint = false;
        loadMenu();
        requestRepaint();
        while (gameThread != null) {
            updateTimer();
            for (int index = 0; index < activeKeyCount; index++) {
                int key = activeKeys[index];
                if (activeKeyDown[index]) {
                    // keyHeld is indexed by key code, so every code must be below 110.
                    keyHeld[key] = true;
                    if (!inGame) {
                        if (dialogOpen) {
                            if (matchesCode(key, 262148)) {
                                activateItem(14, 1);
                            }
                            if (matchesCode(key, 43)) {
                                activateItem(15, 1);
                            }
                            // The dialog selection is kept within 0..pageCount - 1.
                            if (matchesCode(key, 131072) && --dialogSelection < 0) {
                                dialogSelection = 0;
                            }
                            if (matchesCode(key, 131074) && ++dialogSelection >= pageCount - 1) {
                                dialogSelection = pageCount - 1;
                            }
                        } else if (showingSplash) {
                            // Dismissing the splash frees image group 9 before loading group 4.
                            if (matchesCode(key, 327690)) {
                                showingSplash = false;
                                unloadImageGroup(9);
                                loadImageGroup(4);
                                loadMenu();
                                requestRepaint();
                            }
                        } else {
                            switch (menuType) {
                                case 0:
                                    {
                                        int step = 0;
                                        if (matchesCode(key, 131072)) {
                                            step = -1;
                                        }
                                        if (matchesCode(key, 131074)) {
                                            step = 1;
                                        }
                                        // move on until an item with a zero flag is reached
                                        while (step != 0) {
                                            blinkOn = true;
                                            lastBlinkTime = smoothTime;
                                            // The selection wraps at both ends of the item list.
                                            if ((menuSelection += step) < 0) {
                                                menuSelection = choiceCount - 1;
                                            }
                                            if (menuSelection >= choiceCount) {
                                                menuSelection = 0;
                                            }
                                            short itemFlag;
                                            // Each menu item has four shorts starting at
                                            // shortTable[322 + item * 4], and the third is the
                                            // flag tested here; item 3 reads shortTable[336]. At
                                            // least one item must have a zero flag, or this loop
                                            // never stops.
                                            if ((itemFlag = shortTable[322 + ((choiceIds[menuSelection] << 2) + 2)]) == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = choiceIds[menuSelection];
                                        // Only these three keys select, with modes 1, 2 and 3. Any
                                        // other key stops after navigation.
                                        if (!matchesCode(key, 262148) && !matchesCode(key, 131087) && !matchesCode(key, 131089)) {
                                            break;
                                        }
                                        int mode = 1;
                                        if (!matchesCode(key, 262148)) {
                                            if (matchesCode(key, 131087)) {
                                                mode = 2;
                                            } else if (matchesCode(key, 131089)) {
                                                mode = 3;
                                            }
                                        }
                                        activateItem(item, mode);
                                        break;
                                    }
                                case 1:
                                    {
                                        int currentMenu = menuStack[menuDepth];
                                        int handled;
                                        // Menu 6 is the slider. Keys move cursorIndex within
                                        // 0..sliderMax, confirm applies it and back closes it.
                                        // handled = 1 skips the back-key check below.
                                        if (currentMenu == 6) {
                                            if (matchesCode(key, 131074)) {
                                                if (cursorIndex < sliderMax) {
                                                    moveCursor(2);
                                                }
                                            } else if (matchesCode(key, 131072)) {
                                                if (cursorIndex > 0) {
                                                    moveCursor(4);
                                                }
                                            } else if (matchesCode(key, 43)) {
                                                popMenu();
                                            } else if (matchesCode(key, 262148)) {
                                                popMenu();
                                            }
                                            handled = 1;
                                        } else {
                                            handled = 0;
                                        }
                                        // Other menus of this type move sliderCursor, clamped to
                                        // 0..sliderMax, and still fall through to the back-key
                                        // check.
                                        if (handled == 0) {
                                            if (matchesCode(key, 131074)) {
                                                sliderCursor++;
                                            }
                                            if (matchesCode(key, 131072)) {
                                                sliderCursor--;
                                            }
                                            if (sliderCursor > sliderMax) {
                                                sliderCursor = sliderMax;
                                            }
                                            if (sliderCursor < 0) {
                                                sliderCursor = 0;
                                            }
                                            break;
                                        }
                                        continue;
                                    }
                                case 2:
                                    // An up or down key records the tick of the change. continue
                                    // skips the shared back-key handling.
                                    handleLevelKeys(key, menuStack[menuDepth]);
                                    if (!matchesCode(key, 131072) && !matchesCode(key, 131074)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    lastBlinkTime = smoothTime;
                                    continue;
                                default:
                                    break;
                            }
                            // At the top level, back selects item 11 once a game has started and
                            // item 5 before that. Deeper levels use item 13.
                            if (matchesCode(key, 43)) {
                                if (menuDepth == 0) {
                                    if (gameStarted) {
                                        activateItem(11, 1);
                                    } else {
                                        activateItem(5, 1);
                                    }
                                } else {
                                    activateItem(13, 1);
                                }
                            }
                        }
                    } else {
                        if (gameState == 5) {
                            if (matchesCode(key, 262148)) {
                                // The closing confirm counts only once summaryStep is 5,
                                // countedItems is back at zero and 2000 ms have passed since
                                // stepStartTime. Any earlier confirm goes to the else branch, which
                                // adds up the bonus.
                                if (summaryStep == 5 && countedItems == 0 && clock - stepStartTime >= 2000) {
                                    awardedBonus = 0;
                                    earnedBonus = 0;
                                    int won = 0;
                                    if (playerScore >= 5) {
                                        won = 1;
                                    }
                                    if (won != 0) {
                                        // Each won match is packed at bytes 17 onward, with the
                                        // player score in the high nibble and the opponent score
                                        // in the low one, so 5-3 becomes 0x53. Only the low four
                                        // bits of the opponent score are kept.
                                        saveData[17 + matchIndex] = (byte) (playerScore << 4 | opponentScore & 0xf);
                                        matchIndex++;
                                        saveData[22] = (byte) matchIndex;
                                        // Four won matches complete the level. matchIndex is
                                        // reset to zero below, so only bytes 17 to 20 are ever
                                        // written.
                                        if (matchIndex >= 4) {
                                            // Level scores take two offset bytes per level,
                                            // starting at byte 4. Level n uses bytes 4 + 2(n - 1)
                                            // and the next one, and the value is (hi + 127) << 8 |
                                            // (lo + 127). A score of 1000 is stored as hi = 3 -
                                            // 127 = -124 and lo = (byte)(1000 - 127) = 105, and it
                                            // decodes back to 768 | 232 = 1000. This needs
                                            // worldIndex % worldCount to be at least 1.
                                            int levelScore = saveData[4 + (worldIndex % worldCount - 1 << 1)] + 127 << 8
                                                    | saveData[4 + (worldIndex % worldCount - 1 << 1) + 1] + 127;
                                            if (loadedRecord != worldIndex % worldCount || scoreTable == null) {
                                                loadRecord(worldIndex % worldCount);
                                            }
                                            int insertedAt = -1;
                                            int slot = 0;
                                            // The score table has a single slot. A new score
                                            // enters only if it is strictly higher than the stored
                                            // one, so an equal score leaves the entry unchanged.
                                            while (slot < 1) {
                                                if (levelScore <= scoreTable[0]) {
                                                    slot++;
                                                    continue;
                                                }
                                                int now;
                                                setDateFromSeconds(now = (int) (System.currentTimeMillis() / 1000L));
                                                // -1 marks the zone offset as unknown, so the
                                                // TimeZone lookup runs at most once.
                                                // TimeZone.getOffset takes a zero-based month, hence
                                                // month - 1, and returns milliseconds, hence / 1000.
                                                if (timeZoneOffset == -1) {
                                                    timeZoneOffset = TimeZone.getDefault().getOffset(1, dateYear, dateMonth - 1, dateDay, 1, secondOfDay * 1000)
                                                            / 1000;
                                                }
                                                // The second call converts the same instant to local
                                                // time, so the date text shows local date and time.
                                                setDateFromSeconds(now + timeZoneOffset);
                                                formattedText = labels[51];
                                                appendNumber(1, dateYear);
                                                appendNumber(2, dateMonth);
                                                appendNumber(3, dateDay);
                                                // secondOfDay is split into hours, minutes and
                                                // seconds: 45296 gives 12, 34 and 56.
                                                appendNumber(4, secondOfDay / 3600);
                                                appendNumber(5, secondOfDay / 60 % 60);
                                                appendNumber(6, secondOfDay % 60);
                                                scoreTable[0] = levelScore;
                                                scoreTable[1] = 0;
                                                scoreTable[2] = 0;
                                                scoreTable[3] = (int) (System.currentTimeMillis() / 1000L);
                                                scoreTable[4] = 0;
                                                scoreNames[0] = formattedText;
                                                scoreNames[1] = "";
                                                insertedAt = 0;
                                                break;
                                            }
                                            int saveResult;
                                            if (insertedAt >= 0) {
                                                for (int entry = 0; entry < 1; entry++) {
                                                    scoreTable[1] = 1;
                                                }
                                                saveRecord();
                                                saveResult = 0;
                                            } else {
                                                saveResult = -1;
                                            }
                                            // Level names start at text 77, indexed by worldIndex
                                            // % worldCount.
                                            String text = replacePlaceholder(labels[29], labels[77 + worldIndex % worldCount], 1);
                                            if (worldIndex % worldCount < 6) {
                                                // Completing a level below the sixth sets the unlock
                                                // bit of the following one in byte 16. With
                                                // worldIndex 2 and worldCount 7 that is bit 3,
                                                // value 8.
                                                saveData[16] = (byte) (saveData[16] | 1 << (worldIndex + 1) % worldCount);
                                                int nextName;
                                                // The next-level name is text 77 + level + 1, except
                                                // that index 83 is replaced by text 32.
                                                if ((nextName = 77 + worldIndex % worldCount + 1) == 83) {
                                                    nextName = 32;
                                                }
                                                text = new StringBuffer().append(text).append(replacePlaceholder(labels[30], labels[nextName], 1))
                                                        .toString();
                                            } else {
                                                // From the sixth level on, a completed level ends
                                                // the tournament instead of unlocking another.
                                                tournamentOver = true;
                                            }
                                            String scoreText = replacePlaceholder(labels[31],
                                                    new StringBuffer()
                                                    .append(saveData[4 + (worldIndex % worldCount - 1 << 1)] + 127 << 8
                                                    | saveData[4 + (worldIndex % worldCount - 1 << 1) + 1] + 127).toString(), 1);
                                            String fullText = new StringBuffer().append(text).append(scoreText).toString();
                                            if (saveResult == 0) {
                                                // labels[33] is appended only when the score table
                                                // was written.
                                                fullText = new StringBuffer().append(fullText).append(' ').append(labels[33])
                                                        .toString();
                                            }
                                            drawWrappedText(0, fullText, 298, 288, true);
                                            sparkleFrame = 0;
                                            sparkleCount = 0;
                                            sparkleX = nextRandomPositive() % 72;
                                            sparkleY = nextRandomPositive() % 35 + 8;
                                            resultsSelection = 0;
                                            matchIndex = 0;
                                            saveData[22] = 0;
                                            gameState = 6;
                                            stopAllSounds();
                                            playSound(4, 1);
                                        } else {
                                            gameState = 3;
                                        }
                                    } else {
                                        matchIndex = 0;
                                        saveData[22] = 0;
                                        // A lost match clears the attempt count and sets both
                                        // current-score bytes to -127, which decodes to 0.
                                        saveData[23] = -127;
                                        saveData[24] = -127;
                                        gameState = 7;
                                        flightProgress = 0;
                                        stateStartTick = smoothTime;
                                    }
                                    // Progress is stored before the match and level are reset, on
                                    // both the win path and the loss path.
                                    saveOptions();
                                    updateContinueItem();
                                    updateCharacterFlags();
                                    requestRepaint();
                                } else {
                                    // The margin part is floored at zero, so a lost match earns
                                    // nothing from the score difference.
                                    if ((earnedBonus = (playerScore - opponentScore) * scoreWeights[0]) < 0) {
                                        earnedBonus = 0;
                                    }
                                    // The second weight is paid only for a 5-0 result.
                                    if (playerScore >= 5 && opponentScore == 0) {
                                        earnedBonus += scoreWeights[1];
                                    }
                                    // With weights of 100, 500, 250, 500 and 50, a 5-2 win with
                                    // one special point, no target point and two bonuses earns 300
                                    // + 250 + 100 = 650.
                                    earnedBonus = (earnedBonus = (earnedBonus += specialPoints * scoreWeights[2]) + targetPoints * scoreWeights[3]) + topBonusCount * scoreWeights[4];
                                    // Only the part not yet awarded is added, so awardedBonus must
                                    // hold whatever was already counted into totalBonus.
                                    totalBonus += earnedBonus - awardedBonus;
                                    int levelScore = (saveData[4 + (worldIndex % worldCount - 1 << 1)] + 127 << 8
                                            | saveData[4 + (worldIndex % worldCount - 1 << 1) + 1] + 127) + (earnedBonus - awardedBonus);
                                    // Writes the updated level score back in the same two-byte
                                    // form it is read in. Bytes 23 and 24 get a copy for the
                                    // current match.
                                    saveData[4 + (worldIndex % worldCount - 1 << 1)] = (byte) ((levelScore >> 8) - 127);
                                    saveData[4 + (worldIndex % worldCount - 1 << 1) + 1] = (byte) (levelScore - 127);
                                    saveData[23] = (byte) ((levelScore >> 8) - 127);
                                    saveData[24] = (byte) (levelScore - 127);
                                    summaryStep = 5;
                                    countedItems = 0;
                                    stepStartTime = 0;
                                }
                            } else if (matchesCode(key, 43)) {
                                inGame = false;
                                loadMenu();
                            }
                        } else if (gameState == 12 && (playerScore >= 5 || opponentScore >= 5)) {
                            if (matchesCode(key, 262148)) {
                                // Once the match is decided, confirm pages through the result
                                // text. After the last page it stops the match, plays sound 2 for
                                // a win or 3 for a loss, and opens the summary in state 5.
                                if (pageIndex < pageCount - 1) {
                                    pageIndex++;
                                } else {
                                    pageIndex = 0;
                                    int won = 0;
                                    if (playerScore >= 5) {
                                        won = 1;
                                    }
                                    releaseResources();
                                    resetLevelState();
                                    if (won != 0) {
                                        playSound(2, 1);
                                    } else {
                                        playSound(3, 1);
                                    }
                                    drawWrappedText(0, "", 298, getFontHeight(0) * 3 - 32, true);
                                    stepStartTime = clock;
                                    summaryStep = 0;
                                    countedItems = 0;
                                    totalBonus = 0;
                                    gameState = 5;
                                    requestRepaint();
                                }
                            } else if (matchesCode(key, 43)) {
                                inGame = false;
                                loadMenu();
                            }
                        } else if (gameState == 6) {
                            // The results selection is kept within 0..pageCount - 1.
                            if (matchesCode(key, 131072) && resultsSelection > 0) {
                                resultsSelection--;
                            }
                            if (matchesCode(key, 131074) && resultsSelection < pageCount - 1) {
                                resultsSelection++;
                            }
                            if (matchesCode(key, 262148)) {
                                if (tournamentOver) {
                                    startLevel();
                                    requestRepaint();
                                } else {
                                    nextScreen = 8;
                                    levelDone = true;
                                    worldIndex++;
                                    saveData[21] = (byte) worldIndex;
                                    // Reaching worldIndex 6 sets worldCount to 7, which changes
                                    // every worldIndex % worldCount computed after this.
                                    if (worldIndex == 6) {
                                        worldCount = 7;
                                    }
                                    // Sets the unlock bit of the level just entered in byte 16.
                                    saveData[16] = (byte) (saveData[16] | 1 << worldIndex % worldCount);
                                    updateCharacterFlags();
                                    gameState = 2;
                                    stateStartTick = smoothTime;
                                    requestRepaint();
                                }
                            } else if (matchesCode(key, 43)) {
                                inGame = false;
                                loadMenu();
                            }
                        } else if (gameState == 4) {
                            if (matchesCode(key, 262148)) {
                                startLevel();
                            } else if (matchesCode(key, 131080)) {
                                inGame = false;
                                loadMenu();
                            }
                        } else if (gameState == 7) {
                            if (matchesCode(key, 262148)) {
                                gameState = 2;
                                levelDone = true;
                            } else if (matchesCode(key, 131080)) {
                                inGame = false;
                                loadMenu();
                            }
                        } else if (gameState < 10) {
                            int offset = 0;
                            if (gameState == 2) {
                                offset = 1;
                            }
                            handleLevelKeys(key, 9 - offset);
                        } else if (tutorialStep == -1 && !matchesCode(key, 262148) && matchesCode(key, 131080)) {
                            inGame = false;
                            loadMenu();
                        } else if (gameState == 11) {
                            if (tournamentOver) {
                                // While the tournament is over, presses are ignored in the first
                                // 1000 ms after fadeStartTime and after the 3000 ms window has
                                // passed.
                                if (clock - fadeStartTime < 1000 || clock - skipTime >= 3000) {
                                    continue;
                                }
                                // Moving skipTime 5000 ms back makes clock - skipTime equal
                                // 5000, past the 3000 ms window, and restarts resultTime from now.
                                skipTime = clock - 3000 - 2000;
                                resultTime = clock;
                            }
                            // In state 11, keys do nothing during the first 1000 ms. A press
                            // inside the 3000 ms window only closes that window, and later
                            // confirms page on.
                            if (clock - fadeStartTime >= 1000) {
                                if (clock - skipTime < 3000) {
                                    skipTime = clock - 3000 - 2000;
                                    resultTime = clock;
                                    nextMouthTime = clock;
                                } else if (matchesCode(key, 262148)) {
                                    if (pageIndex < pageCount - 1) {
                                        pageIndex++;
                                    } else {
                                        gameState = 10;
                                        if (currentWorld == 0) {
                                            setScreen(0, 0);
                                        } else {
                                            tutorialStep = -1;
                                            confirmed = false;
                                            buttonMask = 255;
                                        }
                                    }
                                }
                            }
                        } else if (gameState == 12) {
                            if (matchesCode(key, 262148)) {
                                if (pageIndex < pageCount - 1) {
                                    pageIndex++;
                                } else {
                                    // After a normal point, the last page restarts the rally with
                                    // the default zoom and both markers back at -10000.
                                    pageIndex = 0;
                                    resetRally();
                                    autoPilot = false;
                                    rallyActive = true;
                                    buildScene();
                                    specialScored = false;
                                    cameraLimitX = 12800;
                                    strikeStartTime = -10000;
                                    lastStrikeTime = -10000;
                                    gameState = 10;
                                }
                            }
                        } else if (gameState == 10) {
                            if (tournamentOver) {
                                if (!matchesCode(key, 262148)) {
                                    continue;
                                }
                                // finaleSequence advances one entry every 5000 ms from resultTime.
                                // With 9 entries, a confirm after 45000 ms prepares the level
                                // again and clears tournamentOver.
                                if ((clock - resultTime) / 5000 >= finaleSequence.length) {
                                    updateCharacterFlags();
                                    tournamentOver = false;
                                    levelDone = true;
                                }
                            }
                            int[] fastWinCode = {106, 102, 105, 105, 102, 106};
                            int[] speedCode = {92, 85, 98, 106, 98, 106, 85, 92};
                            // The index advances on every key in this state and resets on any
                            // mismatch, so the six codes must come one after another. The sixth
                            // sets playerScore to 5.
                            if (matchesCode(key, fastWinCode[fastWinIndex++])) {
                                if (fastWinIndex == 6) {
                                    playerScore = 5;
                                    fastWinIndex = 0;
                                }
                            } else {
                                fastWinIndex = 0;
                            }
                            // Eight matching keys in a row add 32 to gameSpeed, which wraps to 32
                            // once it passes 512. speedCodeTime records the moment of the change.
                            if (matchesCode(key, speedCode[speedCodeIndex++])) {
                                if (speedCodeIndex == 8) {
                                    speedCodeTime = clock;
                                    if ((gameSpeed += 32) > 512) {
                                        gameSpeed = 32;
                                    }
                                    speedCodeIndex = 0;
                                }
                            } else {
                                speedCodeIndex = 0;
                            }
                            // Each move key works only while its bit in buttonMask is set: 1,
                            // 2, 4 and 8 for the four moves and 0x10 for the special.
                            if (matchesCode(key, 102) && (buttonMask & 1) != 0) {
                                chooseAction(1, leftSide, false);
                            }
                            if (matchesCode(key, 104) && (buttonMask & 2) != 0) {
                                chooseAction(1, rightSide, true);
                            }
                            if (matchesCode(key, 99) && (buttonMask & 4) != 0) {
                                chooseAction(2, leftSide, false);
                            }
                            if (matchesCode(key, 101) && (buttonMask & 8) != 0) {
                                chooseAction(2, rightSide, false);
                            }
                            if (matchesCode(key, 131091) && (buttonMask & 0x10) != 0) {
                                // The special key uses a ready special in state 1. Otherwise it
                                // starts one, unless state 2 is already running with actor 0 at a
                                // non-negative position.
                                if (serveMode == 1 && autoPilot) {
                                    launchServe();
                                } else if (serveMode != 2 || actors[0].posX < 0) {
                                    chooseNextMove();
                                }
                            }
                            // Confirm first pages through the current text. After the last page,
                            // only the listed steps advance: step 16 ends the tutorial and step 50
                            // returns to tutorialRetryStep.
                            if (tutorialStep != -1) {
                                if (matchesCode(key, 262148)) {
                                    if (pageIndex < pageCount - 1) {
                                        pageIndex++;
                                    } else if (tutorialStep == 0) {
                                        setScreen(1, 1);
                                    } else if (tutorialStep == 2) {
                                        setScreen(3, 3);
                                    } else if (tutorialStep == 4) {
                                        setScreen(5, 5);
                                    } else if (tutorialStep == 6) {
                                        setScreen(7, 7);
                                    } else if (tutorialStep == 7) {
                                        setScreen(8, 8);
                                    } else if (tutorialStep == 9) {
                                        setScreen(10, 10);
                                    } else if (tutorialStep == 11) {
                                        setScreen(12, 12);
                                    } else if (tutorialStep == 12) {
                                        setScreen(13, 13);
                                    } else if (tutorialStep == 13) {
                                        setScreen(14, 14);
                                    } else if (tutorialStep == 15) {
                                        setScreen(14, 14);
                                    } else if (tutorialStep == 16) {
                                        // Ending the tutorial sets bit 1 in byte 16, moves to the
                                        // next level with a fresh attempt count, and enters state
                                        // 2.
                                        nextScreen = 8;
                                        levelDone = true;
                                        worldIndex++;
                                        saveData[21] = (byte) worldIndex;
                                        saveData[16] = (byte) (saveData[16] | 2);
                                        matchIndex = 0;
                                        saveData[22] = (byte) matchIndex;
                                        gameState = 2;
                                        stateStartTick = smoothTime;
                                        stopAllSounds();
                                        playSound(1, 1);
                                        updateContinueItem();
                                        updateCharacterFlags();
                                    } else if (tutorialStep == 50) {
                                        setScreen(tutorialRetryStep, 50);
                                    }
                                } else if (matchesCode(key, 131080)) {
                                    inGame = false;
                                    loadMenu();
                                }
                            }
                        }
                    }
                } else if (keyHeld[key]) {
                    // A release only clears the held flag; it never triggers an action.
                    keyHeld[key] = false;
                }
            }
            // The queue is emptied after every pass, so each key event is handled once.
            activeKeyCount = 0;
            // A null gameThread is the stop signal. It is checked between stages so the thread
            // returns without touching state after being stopped.
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                previousGameTime = gameTime;
                // gameSpeed scales the frame time over 256: with frameDelta 40, speed 256 moves 40
                // and speed 384 moves 60.
                distanceStep = frameDelta * gameSpeed >> 8;
                gameTime += distanceStep;
                scrollDistance += distanceStep;
                // In mode 6, scrolling and the marker are wound back by the full step while within
                // 3500 of strikeStartTime, and the step itself is rescaled by the gap.
                if (currentWorld == 6 && gameTime - strikeStartTime < 3500) {
                    int gap;
                    if ((gap = gameTime - strikeStartTime) < 0) {
                        gap = 0;
                    }
                    scrollDistance -= distanceStep;
                    strikeStartTime -= distanceStep;
                    if (gap < 200) {
                        // Below a gap of 200 the step shrinks linearly: a gap of 50 with a step of
                        // 40 gives 30.
                        distanceStep = distanceStep * (200 - gap) / 200;
                    } else if (gap > 1500) {
                        // gap - 3500 + 2000 equals gap - 1500, so the step grows from 0 at a gap
                        // of 1500: a gap of 2500 with a step of 40 gives 20. Between 200 and 1500
                        // the step is 0.
                        distanceStep = distanceStep * (gap - 3500 + 2000) / 2000;
                    } else {
                        distanceStep = 0;
                    }
                    if (distanceStep < 0) {
                        distanceStep = 0;
                    }
                    // distance is rebuilt from previousGameTime, so the rescaled step replaces the
                    // one added above.
                    gameTime = previousGameTime + distanceStep;
                }
                if (gameState >= 10) {
                    if (gameState == 10) {
                        updateActors(-1, -1);
                        if (tutorialStep != -1) {
                            // Steps 1 and 3 enable only their own move once the actor reaches
                            // -5120 (-20 << 8), and advance once it reaches -15360 (-60 << 8).
                            if (tutorialStep == 1) {
                                if (actors[1].posX >= -5120) {
                                    buttonMask = 1;
                                }
                                if (buttonMask == 1 && actors[1].posX <= -15360) {
                                    setScreen(2, 2);
                                }
                            } else if (tutorialStep == 3) {
                                if (actors[2].posX >= -5120) {
                                    buttonMask = 4;
                                }
                                if (buttonMask == 4 && actors[2].posX <= -15360) {
                                    setScreen(4, 4);
                                }
                            } else if (tutorialStep == 5) {
                                // Steps 5, 8, 10 and 14 wait for actor 0 to run out of energy. A
                                // failure shows a text, restarts paging and goes to step 50.
                                if (actors[0].energy <= 0) {
                                    drawWrappedText(0, labels[139], 255, 319, true);
                                    pageIndex = 0;
                                    setScreen(50, 4);
                                } else if (actors[0].hitType == 7) {
                                    setScreen(6, 6);
                                }
                            } else if (tutorialStep == 8) {
                                if (actors[0].energy <= 0) {
                                    if (actors[0].landingType == 1) {
                                        setScreen(9, 9);
                                    } else {
                                        drawWrappedText(0, labels[143], 255, 319, true);
                                        pageIndex = 0;
                                        setScreen(50, 8);
                                    }
                                }
                            } else if (tutorialStep == 10) {
                                if (actors[0].energy <= 0) {
                                    if (actors[0].landingType == 1) {
                                        setScreen(11, 11);
                                    } else {
                                        drawWrappedText(0, labels[143], 255, 319, true);
                                        pageIndex = 0;
                                        setScreen(50, 10);
                                    }
                                }
                            } else if (tutorialStep == 14 && actors[0].energy <= 0) {
                                if (specialScored && (actors[0].posX < 0 ? -1 : 1) < 0) {
                                    drawWrappedText(0, labels[149], 255, 319, true);
                                    pageIndex = 0;
                                    setScreen(50, 15);
                                } else if (actors[0].hitType == 0) {
                                    drawWrappedText(0, labels[148], 255, 319, true);
                                    pageIndex = 0;
                                    setScreen(50, 14);
                                } else {
                                    setScreen(16, 16);
                                }
                            }
                        } else if (actors[0].hitCount > 3 || actors[0].energy <= 0) {
                            playSound(9, 1);
                            vibrate(125);
                            rallyActive = false;
                            specialPoint = false;
                            targetPoint = false;
                            // The sign of actors[0].posX decides the point. Position 0 counts
                            // as positive, so a stop exactly at 0 scores for the player.
                            if ((actors[0].posX < 0 ? -1 : 1) > 0) {
                                playerScore++;
                                // At most one bonus applies per point, and hitType 1 takes
                                // priority over a set target.
                                if (actors[0].hitType == 1) {
                                    awardBonus(250);
                                    specialPoint = true;
                                    specialPoints++;
                                } else if (actors[0].trailSlot != -1) {
                                    awardBonus(500);
                                    targetPoint = true;
                                    targetPoints++;
                                }
                            }
                            if ((actors[0].posX < 0 ? -1 : 1) < 0) {
                                opponentScore++;
                            }
                            gameState = 12;
                            String resultText;
                            if (actors[0].hitType == 0) {
                                String template = !specialScored ? labels[101] : labels[102];
                                if (playerScore < 5 && opponentScore < 5) {
                                    template = new StringBuffer().append(template).append(' ').append(labels[103]).toString();
                                }
                                if ((actors[0].posX < 0 ? -1 : 1) < 0) {
                                    // Which name fills placeholder 1 and which fills placeholder 2
                                    // depends on the side.
                                    resultText = replacePlaceholder(replacePlaceholder(template, labels[85], 1), labels[86 + actors[3].character], 2);
                                } else {
                                    resultText = replacePlaceholder(replacePlaceholder(template, labels[86 + actors[3].character], 1), labels[85], 2);
                                }
                            } else if (actors[0].hitCount == 4) {
                                resultText = labels[130];
                            } else {
                                int pick = nextRandomPositive() % 3;
                                String name = labels[85];
                                String phrase;
                                // When pick is below 2 and the position side matches the last
                                // hitter's character group (below 10 on the negative side, 10 and
                                // up on the positive side), a phrase is taken from the 13 starting
                                // at text 104. Otherwise one of the 7 from text 117 is used.
                                if (pick < 2 && (actors[0].posX < 0 && actors[lastHitter].character < 10 || actors[0].posX > 0 && actors[lastHitter].character >= 10)) {
                                    if (actors[0].posX < 0) {
                                        name = labels[86 + actors[lastHitter].character];
                                    }
                                    phrase = labels[104 + nextRandomPositive() % 13];
                                } else {
                                    if (actors[0].posX > 0) {
                                        if (actors[0].posZ < 0) {
                                            name = labels[86 + actors[4].character];
                                        } else {
                                            name = labels[86 + actors[3].character];
                                        }
                                    }
                                    phrase = labels[117 + nextRandomPositive() % 7];
                                }
                                resultText = replacePlaceholder(phrase, name, 1);
                            }
                            String scoreLine = new StringBuffer().append(resultText).append("\n\n").append(playerScore).append(" - ").append(opponentScore)
                                    .toString();
                            // Before the match ends, a special or target prefix is added. At the
                            // end, the win or loss text is appended instead.
                            if (playerScore < 5 && opponentScore < 5) {
                                if (specialPoint) {
                                    scoreLine = new StringBuffer().append(labels[127]).append(' ').append(scoreLine).toString();
                                } else if (targetPoint) {
                                    scoreLine = new StringBuffer().append(labels[124 + nextRandomPositive() % 3]).append(' ').append(scoreLine)
                                            .toString();
                                }
                            } else {
                                int won = 0;
                                if (playerScore >= 5) {
                                    won = 1;
                                }
                                scoreLine = new StringBuffer().append(scoreLine).append("\n\n")
                                        .append(won != 0 ? labels[128] : labels[129]).toString();
                            }
                            drawWrappedText(0, scoreLine, 255, 319, true);
                            stepStartTime = clock;
                            resultTime = clock;
                            nextMouthTime = clock;
                            pageIndex = 0;
                        }
                    }
                    if (serveMode == 2 && autoPilot) {
                        specialDistance += distanceStep;
                        // Once the distance since specialStart exceeds bonusDuration, the special
                        // resolves. Target is 0 when actor 0 is at a negative position and 2
                        // otherwise. Actor target + 1 and actor 0 both drop to zero energy, which
                        // ends the point on the next frame.
                        if (gameTime - specialStart > bonusDuration) {
                            int target = 0;
                            if ((actors[0].posX < 0 ? -1 : 1) > 0) {
                                target = 2;
                            }
                            resolveSpecial(target, 0);
                            actors[target + 1].energy = 0;
                            actors[0].energy = 0;
                            serveMode = 0;
                            specialScored = true;
                        }
                        // The zoom is halved from the 12800 default while the special runs.
                        cameraLimitX = 6400;
                    }
                    advanceWorld(distanceStep);
                } else {
                    updateScroll(-1);
                }
                int stillRunning;
                // levelDone ends the match and returns to the menu. Otherwise the frame must be
                // painted before the next step.
                if (levelDone) {
                    stillRunning = 0;
                } else {
                    waitForPaint = true;
                    stillRunning = 1;
                }
                if (stillRunning == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    releaseResources();
                    resetTimer();
                    gameStarted = false;
                    inGame = false;
                    waitForPaint = false;
                    loadMenu();
                    requestRepaint();
                }
            } else if (!advanceFrame()) {
                if (gameThread == null) {
                    return;
                }
                waitForPaint = false;
                inGame = true;
                if (!gameStarted) {
                    unloadImageGroup(1);
                    loadImageGroup(0);
                    dialogText = null;
                    resetTimer();
                    gameStarted = true;
                    levelDone = false;
                    resetTimer();
                } else if (messageText != null) {
                    drawWrappedText(messageFont, messageText, messageWidth, messageY, false);
                }
                requestRepaint();
            }
            if (gameThread == null) {
                return;
            }
            // Blocks until canRender is set and no repaint was requested during the wait.
            // needsFlush is cleared on each pass, so a request that arrives mid-wait forces
            // another pass.
            if (waitForPaint) {
                instance.requestRepaint();
                // wait until the frame has been painted
                do {
                    needsFlush = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!canRender || needsFlush);
                waitForPaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {}
            }
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void setSlot(int num, int slot, int item) {
        shortTable[326] = 3;
        shortTable[327] = (short) item;
    }

    private static void loadMenu() {
        if (showingSplash) {
            loadImageGroup(9);
            loadText(4);
            saveData[0] = 0;
            checkSelection(9);
            return;
        }
        // Number of visible rows in the 280-pixel menu area.
        visibleRows = 280 / getFontHeight(512);
        menuDone = false;
        menuDepth = -1;
        if (gameStarted) {
            if (returnScreen != -1) {
                pushMenu(returnScreen);
                returnScreen = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        /* Load main menu */
        loadImageGroup(1);
        loadText(0);

        if (!menuRewritten) {
            /* Hide the "more games" entry when no address is configured */
            try {
                String moreGamesUrl = midlet.getAppProperty("X-Mrg-GMG-URL");
                if (moreGamesUrl == null || moreGamesUrl.equals("")) {
                    // Short 388 is the visibility flag of item 16, the entry that opens this URL.
                    // Setting it to 2 hides it.
                    shortTable[388] = 2;
                }
            } catch (Exception e) {
                shortTable[388] = 2;
            }

            int entryIndex = findEntryIndex(0, 3);
            short offset = shortTable[295];
            // Puts item 16 in place of the entry that follows element 3, moving that entry down.
            insertEntry(0, 16, shortTable[169 + (offset + 4 + entryIndex)]);
            if (!menuRewritten) {
                int removeIndex = findEntryIndex(0, 3);
                short menuOffset = shortTable[295];
                short entryCount = shortTable[169 + (menuOffset + 2)];
                // Removes element 3 by shifting later entries up and filling the freed last slot
                // with -1. layoutCurrentMenu skips -1 entries.
                for (int i = removeIndex; i < entryCount - 1; i++) {
                    shortTable[169 + (menuOffset + i + 3)] = shortTable[169 + (menuOffset + i + 4)];
                }
                shortTable[169 + (menuOffset + entryCount + 2)] = -1;
                insertEntry(0, 21, 4);
                updateContinueItem();
                updateCharacterFlags();
                effectActive = true;
                // Makes this menu rewrite happen only once.
                menuRewritten = true;
            }
        }
        pushMenu(0);

        if (nextScreen != -1) {
            pushMenu(nextScreen);
            nextScreen = -1;
        }
    }

    private static boolean advanceFrame() {
        if (showingSplash) {
            if (!splashStarted && !dialogOpen) {
                splashStartTime = -1;
                initTrigTables();
                loadSounds(0);
                loadText(0);
                loadImageGroup(1);
                loadImageGroup(13);
                playSound(0, 1);
                splashStartTime = smoothTime;
                splashStarted = true;
            }
            waitForPaint = true;
            return true;
        }

        if (menuDone) {
            return false;
        }

        // Scrolls the window so the selection menuSelection stays within menuScroll ..
        // menuScroll+visibleRows-1.
        while (menuScroll > menuSelection) {
            menuScroll--;
        }

        while ((menuScroll + visibleRows) <= menuSelection) {
            menuScroll++;
        }

        waitForPaint = true;
        return true;
    }

    // Opens a confirmation dialog for items that need one; returns true when the item may proceed.
    private static boolean checkSelection(int id) {
        // The second short of an item is 1 when it needs confirmation. While dialogOpen is set, a
        // dialog is already open and items go straight through.
        if (dialogOpen || shortTable[322 + ((id << 2) + 1)] != 1) {
            return true;
        }

        dialogOpen = true;
        pendingItem = id;

        dialogText = null;

        if (id == 1) {
            dialogText = labels[75];
        }
        if (dialogText == null) {
            dialogText = replacePlaceholder(labels[54], labels[shortTable[322 + ((id << 2) + 3)]], 1);
        }

        drawWrappedText(512, dialogText, 264, 280, false);

        dialogSelection = 0;

        return false;
    }

    private static void activateItem(int id, int type) {
        // Menu items occupy four shorts each, starting at index 322.
        short action = shortTable[322 + (id << 2)];
        short param = shortTable[322 + ((id << 2) + 1)];

        if (type == 1 && id == 16) {
            checkUrlProperty();
        }

        if (action == 1 && type == 1) {
            pushMenu(param);
        }

        if (action == 4 && type == 1) {
            // Flips a 0/1 option. Slot 0 is sound and slot 1 is vibration; turning vibration on
            // gives a short vibration.
            int sound = 1 - saveData[param];

            saveData[param] = (byte) sound;
            saveOptions();

            if (param == 0) {
                stopAllSounds();
            }

            if (param == 1 && saveData[param] != 0) {
                vibrate(350);
            }
        }

        if (action == 5) {
            if (type == 1) {
                adjustSetting(param, 100);
            }
            if (type == 2) {
                adjustSetting(param, 1);
            }
            if (type == 3) {
                adjustSetting(param, -1);
            }

            if (param == 0 && saveData[param] == 0) {
                stopAllSounds();
            }

            saveOptions();
        }

        if (action == 2) {
            if (type == 1 && checkSelection(id)) {
                if (id == 11) {
                    menuDone = true;
                }
                if (id == 5) {
                    destroyMidlet();
                }
                if (id == 13) {
                    popMenu();
                }
                if (id == 14) {
                    // Runs the item that asked for confirmation. dialogOpen is still true here, so
                    // checkSelection lets it pass, and only then is the dialog closed.
                    activateItem(pendingItem, 1);
                    dialogOpen = false;
                }
                if (id == 15) {
                    dialogOpen = false;
                }
                if (id == 7) {
                    // createRecord changes loadedRecord, so the selected record is put back
                    // afterwards.
                    int charactersSlot = loadedRecord;
                    for (int i = 0; i < 7; i++) {
                        createRecord(i);
                    }
                    loadedRecord = charactersSlot;
                }
                if (id == 9) {
                    // A default of 0 falls back to volume 32, so sound is never restored as
                    // silent.
                    saveData[2] = savedVolume;

                    if (saveData[2] == 0) {
                        saveData[2] = 32;
                    }
                    saveData[0] = 1;
                    setVolume(saveData[2]);
                }
            }
        }

        if (action == 3 && type == 1 && checkSelection(id)) {
            if (id == 1) {
                pushMenu(8);
                saveData[22] = 0;
                updateContinueItem();
                matchIndex = 0;
            }

            if (id == 0) {
                worldIndex = saveData[21];
                matchIndex = saveData[22];
                // Packs slots 23 and 24, each offset by 127, into 16 bits, then takes the bytes
                // apart again. For example, 1 and 2 give 0x8081, and the high byte minus 127 is 1.
                // The low byte wraps back to 2. Slot worldIndex uses bytes 4+2*(worldIndex-1) and
                // the byte after it.
                saveData[4 + ((worldIndex - 1) << 1)] = (byte) ((((saveData[23] + 127 << 8) | (saveData[24] + 127)) >> 8) - 127);
                saveData[4 + ((worldIndex - 1) << 1) + 1] = (byte) (((saveData[23] + 127 << 8) | (saveData[24] + 127)) - 127);
                listScroll = 0;
                pushMenu(9);
                gameState = 3;
            }

            if (id == 12) {
                menuDone = true;
                levelDone = true;
                gameState = 2;
                updateContinueItem();
                updateCharacterFlags();
            }
            resetKeys();
        }
    }

    private static void layoutCurrentMenu() {
        int type;
        int action;
        int menu = menuStack[menuDepth];
        // Menu descriptors are found through the offset table at 295 into the data at 169.
        short offset = shortTable[(menu) + 295];
        // A menu descriptor is the type (0 list, 1 text page, 2 level start), then a short, then a
        // count or text kind, then entries.
        menuType = shortTable[offset + 169];
        menuTitle = shortTable[offset + 169 + 1];
        choiceCount = 0;
        menuScroll = 0;
        if (menuType == 0) {
            int i = 3;
            for (i = 3; i < (3 + shortTable[offset + 169 + 2]); i++) {
                short s = shortTable[offset + 169 + i];
                if (s != -1) {
                    // Hidden items (flag 2) are left out of the selectable list.
                    if (shortTable[322 + ((s << 2) + 2)] != 2) {
                        choiceIds[choiceCount] = s;
                        choiceCount++;
                    }
                }
            }
        } else if (menuType == 1) {
            String message = "";
            type = shortTable[offset + 169 + 2];
            action = shortTable[offset + 169 + 3];

            switch (type) {
                case 1:
                    message = labels[action];
                    if (menu == 3) {
                        message += "\n\n" + labels[2];
                    }
                    break;

                case 2:
                case 3:
                    if (action < 256) {
                        if (type == 2) {
                            message = formatRecordSummary(action);
                        } else {
                            message = buildScoreSummary();
                        }
                    }
                    break;
            }
            drawWrappedText(512, message, 264, 280, false);
            sliderCursor = 0;
            choiceCount++;
        } else if (menuType == 2) {
            startLevel(menu);
        }
    }

    private static void pushMenu(int id) {
        // Stores the selection of the current level before going deeper. menuDepth is -1 when no
        // menu is open, and the stacks hold five levels.
        if (menuDepth >= 0) {
            scrollStack[menuDepth] = menuSelection;
        }
        menuDepth++;
        menuStack[menuDepth] = id;
        menuSelection = 0;
        layoutCurrentMenu();
    }

    private static void popMenu() {
        menuDepth--;
        menuSelection = scrollStack[menuDepth];
        layoutCurrentMenu();
    }

    private static int findEntryIndex(int id, int element) {
        int i;
        short offset = shortTable[id + 295];
        for (i = 0; i < shortTable[offset + 169 + 2]; i++) {
            if (shortTable[offset + 169 + 3 + i] == element) {
                return i;
            }
        }

        return -1;
    }

    private static void insertEntry(int id, int entry, int afterElement) {
        int i;
        int index = findEntryIndex(id, afterElement);

        short offset = shortTable[id + 295];

        // Shifts entries from index onward down by one, and the new entry takes the position of
        // afterElement. The count is unchanged, so the last entry is overwritten.
        for (i = shortTable[offset + 169 + 2] - 1; i > index; i--) {
            shortTable[offset + 169 + i + 3] = shortTable[offset + 169 + i + 2];
        }

        shortTable[offset + 169 + index + 3] = (short) entry;
    }

    private static void checkUrlProperty() {
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    private static void drawScrollArrows(boolean top, boolean bottom) {
        int y = 415 - getFontHeight(512) + (getFontHeight(512) >> 1);
        int height = getFontHeight(512) >> 1;

        // A black arrow is drawn first, then a white one a pixel right and up, giving a shadow.
        graphics.setColor(0x000000);

        // top arrowheads
        if (top) {
            fillTriangle(176 - height, y - 1, 176, y - height - 1, 176 + height, y - 1);
        }

        // bottom arrowheads
        if (bottom) {
            fillTriangle(176 - height, y + 1, 176, y + height + 1, 176 + height, y + 1);
        }

        y--;

        graphics.setColor(0xffffff);
        if (top) {
            fillTriangle(177 - height, y - 1, 177, y - height - 1, 177 + height, y - 1);
        }
        if (bottom) {
            fillTriangle(177 - height, y + 1, 177, y + height + 1, 177 + height, y + 1);
        }
    }

    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        textStyle = 0;
        graphics.setColor(7385061);
        if (leftLabel != -1) {
            drawText(512, labels[leftLabel], 5, 415 - getFontHeight(512), Graphics.TOP | Graphics.LEFT);
        }

        if (rightLabel != -1) {
            // Right edge at 347 leaves the same 5-pixel margin as the left label on the 352-wide
            // screen.
            drawText(512, labels[rightLabel], 347, 415 - getFontHeight(512), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void adjustSetting(int option, int direction) {
        if (option == 0) {
            // 100 toggles between mute and full. Other directions step by 8 in the range 0..64 and
            // wrap at both ends. For example, 64+8 goes to 0 and 0-8 goes to 64.
            if (direction == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (direction > 0) {
                saveData[2] += 8;
                if (saveData[2] > 64) {
                    saveData[2] = 0;
                }
            } else {
                saveData[2] -= 8;
                if (saveData[2] < 0) {
                    saveData[2] = 64;
                }
            }

            // Slot 0, the sound switch, follows whether the volume is nonzero.
            if (saveData[2] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            setVolume(saveData[2]);
        }
    }

    private static void drawProgressBar(int x, int y, int width, int height, int progress) {
        int i;
        // Bar pitch is kept in 8.8 fixed point. Each bar is width/8 pixels with a 1-pixel gap.
        int w = (width << 8) / 8;
        int h;

        for (i = 0; i < 8; i++) {
            // Bar i is lit while progress*8/64 > i, so progress runs 0..64. For example, 32 lights
            // 4 of the 8 bars.
            if (((progress << 3) >> 6) > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }

            // Heights rise from left to right, all bottom-aligned, and are at least 1 pixel.
            h = (i + 1) * (height - 2) / 9;

            if (h <= 0) {
                h = 1;
            }
            graphics.fillRect(x + i * (w >> 8), y + 1 + (height - 2) - h, (w >> 8) - 1, (h));
        }
    }

    private static boolean loadRecord(int key) {

        if (scoreTable == null) {
            scoreTable = new int[5];
            scoreNames = new String[2];
        }

        DataInputStream dataInputStream;
        loadedRecord = key;
        int i;
        byte[] dataBytes;
        // Each record is stored under "420" followed by its number.
        String recordName = "420" + loadedRecord;
        dataBytes = loadRecord(recordName);

        // A missing record is created with defaults, and the method reports false.
        if (dataBytes == null) {
            createRecord(key);
            return false;
        } else {
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(dataBytes));
                for (i = 0; i < (scoreTable.length); i++) {
                    scoreTable[i] = dataInputStream.readInt();
                }

                for (i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = dataInputStream.readUTF();
                }
            } catch (Exception E) {
            }
        }
        return true;
    }

    private static boolean saveRecord() {
        String recordName;
        ByteArrayOutputStream bytestream;
        DataOutputStream dataStream;
        int i;
        // With no record selected (loadedRecord < 0) nothing is written.
        if (loadedRecord < 0) {
            return false;
        }
        try {
            bytestream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(bytestream);
            // Writes five ints and then two strings, the same order loadRecord reads.
            for (i = 0; i < (scoreTable.length); i++) {
                dataStream.writeInt(scoreTable[i]);
            }
            for (i = 0; i < scoreNames.length; i++) {
                dataStream.writeUTF(scoreNames[i]);
            }
        } catch (Exception E) {
            return false;
        }
        recordName = "420" + loadedRecord;
        return saveRecord(recordName, bytestream.toByteArray());
    }

    private static void createRecord(int recordId) {
        int j;

        if (scoreTable == null) {
            scoreTable = new int[5];
            scoreNames = new String[2];
        }
        loadedRecord = recordId;

        for (j = 0; j < 1; j++) {
            scoreTable[1] = 1;
            scoreTable[0] = 0;
            scoreTable[2] = 0;

            scoreNames[0] = "";

            scoreTable[4] = 0;

            // Creation time in seconds.
            scoreTable[3] = (int) (System.currentTimeMillis() / 1000L);

            scoreNames[1] = "";
        }

        saveRecord();
    }

    private static String formatRecordSummary(int recordId) {
        StringBuffer stringbuffer;
        int ai;
        if (loadedRecord != recordId) {
            loadRecord(recordId);
        }

        stringbuffer = new StringBuffer();
        for (ai = 0; ai < 1; ai++) {
            // Left text followed by '\025' makes drawWrappedText show this as two columns, with
            // scoreTable[0] at the right.
            stringbuffer.append('\024');
            stringbuffer.append(scoreTable[1]);
            stringbuffer.append(' ');
            stringbuffer.append(scoreNames[0]);
            stringbuffer.append('\025');
            stringbuffer.append(scoreTable[0]);
        }

        return stringbuffer.toString();
    }

    // Breaks text into lines; '\024', '\026' and '\025' switch between left, centered and
    // right alignment, and '\025' after left-aligned text splits the line into two columns.
    private static void drawWrappedText(int font, String text, int width, int height, boolean remember) {
        int i;
        int lineStart;
        int lastSpace;
        int align;
        int splitPos;
        int hasText;
        int breakLine;
        int hardCut;
        int lineEnd;
        int newAlign;
        int lineWidth;
        char currentCharacter;
        String leftColumn;

        if (remember) {
            messageFont = font;
            messageText = text;
            messageWidth = width;
            messageY = height;
        }

        lineStart = -1;
        lastSpace = -1;
        // Alignment values are Graphics anchors.
        align = Graphics.TOP | Graphics.HCENTER;

        for (i = 0; i < 160; i++) {
            lineTexts[i] = null;
            lineRightTexts[i] = null;
        }

        System.gc();
        wrapWidth = width;
        // Lines per page. For example, height 280 with a 20-pixel font gives 14. It is clamped to
        // 1 so a tiny area still shows a line.
        pageHeight = height / getFontHeight(font);
        if (pageHeight < 1) {
            pageHeight = 1;
        }
        lineCount = 0;
        leftColumn = null;
        splitPos = -1;
        hasText = 0;

        for (i = 0; i < text.length(); i++) {
            breakLine = 1;
            hardCut = 0;
            lineEnd = i;
            newAlign = -1;
            currentCharacter = text.charAt(i);

            switch (currentCharacter) {
                case '\n':
                    break;

                case '\024':
                    newAlign = Graphics.TOP | Graphics.LEFT;
                    break;

                case '\026':
                    newAlign = Graphics.TOP | Graphics.HCENTER;
                    break;

                case '\025':
                    // The first '\025' after left-aligned text is a column split, not an alignment
                    // change. It is treated as a space so a later width check can break there.
                    if (align == (Graphics.TOP | Graphics.LEFT) && splitPos < 0) {
                        leftColumn = text.substring(lineStart + 1, i);
                        splitPos = i;
                        breakLine = 0;
                        currentCharacter = ' ';
                    } else {
                        newAlign = Graphics.TOP | Graphics.RIGHT;
                    }
                    break;

                default:
                    hasText = 1;
                    breakLine = 0;
                    break;
            }

            // An alignment code that comes before any visible text on a line only changes
            // alignment. Advancing lineStart keeps the code character out of the stored line.
            if (hasText == 0 && newAlign != -1) {
                align = newAlign;
                breakLine = 0;
                newAlign = -1;
                lineStart++;
            } else if (breakLine == 0 && stringWidth(font, text.substring(lineStart + 1, i + 1)) >= wrapWidth) {
                breakLine = 1;

                // If the split line gets too wide, it breaks at the split point and the rest
                // continues right-aligned on the next line.
                if (splitPos >= 0) {
                    lineEnd = splitPos;
                    splitPos = -1;
                    newAlign = Graphics.TOP | Graphics.RIGHT;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the line is cut before the current character.
                    lineEnd = i - 1;
                    hardCut = 1;
                }
            }

            if (currentCharacter == ' ') {
                lastSpace = i;
            }

            // Flushes whatever remains when the text ends without a break.
            if (breakLine == 0 && i == text.length() - 1) {
                breakLine = 1;
                lineEnd = text.length();
            }

            if (breakLine != 0) {
                if (splitPos >= 0) {
                    lineTexts[lineCount] = leftColumn;
                    lineRightTexts[lineCount] = text.substring(splitPos + 1, lineEnd);
                    // Marks a two-column line. drawLines turns this value back into left alignment
                    // and draws lineRightTexts right-aligned. The value must stay outside the
                    // real anchor values 17, 20 and 24.
                    lineAnchors[lineCount] = -65535;
                    splitPos = -1;
                } else {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = align;
                }

                lineStart = lineEnd;
                // The loop's i++ resumes right after the break point.
                i = lineEnd;
                if (hardCut != 0) {
                    // After a hard cut there is no space to skip. Stepping back starts the next
                    // line at the character this line left out. A space break skips the space
                    // instead.
                    lineStart--;
                }

                lineCount++;
                lastSpace = -1;
                hasText = 0;
                if (newAlign != -1) {
                    align = newAlign;
                }

                // widestLine keeps the widest line measured. It is never reset here, so it only
                // grows across calls.
                if ((lineWidth = stringWidth(font, lineTexts[lineCount - 1])) > widestLine) {
                    widestLine = lineWidth;
                }
            }
        }

        pageCount = 0;
        // Rounds up. For example, 7 lines at 3 per page gives 3 pages.
        while (pageCount * pageHeight < lineCount) {
            pageCount++;
        }

        // Last usable start line. It is negative when everything fits on one page.
        sliderMax = lineCount - pageHeight;

        System.gc();
    }

    private static void drawLines(int fontType, int startXPos, int startYPos, int startLine) {

        int line;
        int lineFlags;

        int xPos = startXPos;
        int yPos = startYPos;

        boolean lineSeparator;

        for (line = startLine; line < (startLine + pageHeight) && line < lineCount; line++) {

            // Keeps reads inside the 160-entry line arrays.
            if (line < 0 || line >= 160) {
                continue;
            }

            lineFlags = lineAnchors[line];

            lineSeparator = false;
            // Two-column lines draw their second part right-aligned.
            if (lineFlags == -65535) {
                lineFlags = Graphics.TOP | Graphics.LEFT;
                lineSeparator = true;
            }

            xPos = startXPos;
            // x moves to the middle or right edge of the text area to match the anchor.
            if ((lineFlags & Graphics.HCENTER) != 0) {
                xPos = startXPos + (wrapWidth >> 1);
            }
            if ((lineFlags & Graphics.RIGHT) != 0) {
                xPos = startXPos + wrapWidth;
            }

            drawText(fontType, lineTexts[line], xPos, yPos, lineFlags);

            if (lineSeparator) {
                drawText(fontType, lineRightTexts[line], xPos + wrapWidth, yPos, Graphics.TOP | Graphics.RIGHT);
            }

            yPos += getFontHeight(fontType);
        }
    }

	private static boolean moveCursor(final int direction) {
		// Direction 2 moves forward and 4 back, clamped to 0..sliderMax. False means the cursor
		// was already at that end; other directions change nothing and return true.
		if (direction == 2) {
			++cursorIndex;
			if (cursorIndex > sliderMax) {
				cursorIndex = sliderMax;
				return false;
			}
		} else if (direction == 4) {
			--cursorIndex;
			if (cursorIndex < 0) {
				cursorIndex = 0;
				return false;
			}
		}

		return true;
	}

	// Splits a count of seconds into the time of day and a calendar date.
	private static void setDateFromSeconds(final int timeInSeconds) {
		dateDay = timeInSeconds / 86400;
		dateDay += 718812;

		dateDay += 730;
		dateDay -= 28;
		dateDay -= 31;

		// A negative input gives a negative secondOfDay, because % keeps the sign.
		secondOfDay = timeInSeconds % 86400;

		// Whole four-year cycles of 1461 days. Adding 3 before dividing lands a cycle's last,
		// longer year inside that cycle.
		dateYear = (dateDay << 2) + 3;
		dateYear /= 1461;
		dateDay -= dateYear * 1461 / 4;
		// Months are counted from March in five-month runs of 153 days, so February's length never
		// enters the sum.
		dateMonth = (dateDay * 5) + 2;
		dateMonth /= 153;
		dateDay += 1 - (dateMonth * 153 + 2) / 5;
		// Month counts 10 and 11 are January and February of the next year. This and the next line
		// turn the count into 1..12, e.g. count 0 becomes 3 and count 10 becomes 1.
		dateYear += dateMonth / 10;
		dateMonth += 3 - (dateMonth / 10) * 12;
	}

	private static void appendNumber(final int ordinal,
			final int numberToAppend) {
		formattedText = replacePlaceholder(formattedText, new StringBuffer().append(numberToAppend)
				.toString(), ordinal);
	}

	private static void initTrigTables() {
		if (sinTable != null) {
			return;
		}

		sinTable = new int[360];
		cosTable = new int[360];
		// Cosines of whole degrees in 16.16 fixed point, built with the
		// recurrence cos(n + 1) = 2 cos(1) cos(n) - cos(n - 1).
		long cos1 = 1L << 30;
		// The fixed-point values here are scaled by 2^30; the 16.16 table entries are these
		// shifted right by 14, e.g. 1 << 30 gives 65536.
		long cos2 = 1073578287L;
		cosTable[0] = (int) (cos1 >> (30 - 16));
		cosTable[1] = (int) (cos2 >> (30 - 16));

		for (int i = 2; i < 90; i++) {
			final long temp = cos2;
			// The multiplier is 2 cos(1) in the same 2^30 scale, so the product is shifted back by
			// 30.
			cos2 = ((cos2 * 2147156574L) >> 30) - cos1;
			cosTable[i] = (int) (cos2 >> (30 - 16));
			cos1 = temp;
		}

		// Set exactly so rounding error from the recurrence cannot leave a non-zero value at 90
		// degrees.
		cosTable[90] = 0;

		// Fills 91..179 as the negated mirror of 89..1.
		for (int i = 89; i > 0; i--) {
			cosTable[90 + (90 - i)] = -cosTable[i];
		}

		cosTable[180] = -65536;

		// Fills 181..359 as the mirror of 179..1, since cosine is symmetric about 180.
		for (int i = 179; i > 0; i--) {
			cosTable[180 + (180 - i)] = cosTable[i];
		}

		// The sine table is the cosine table shifted by 270 degrees.
		for (int i = 359; i >= 0; i--) {
			sinTable[i] = cosTable[(i + 270) % 360];
		}
	}

	private static int hashInt(int value) {
		int hash = value << 13 ^ value;
		// & binds looser than +, so the mask clears the sign of the whole sum; the result is
		// always 0..0x7FFFFFFF.
		hash = hash * (hash * hash * 15731 + 789221) + 1376312589 & 0x7FFFFFFF;

		return hash;
	}

	private static void fillGradientBar(final int left, final int top,
			final int width, final int height, final int firstColor,
			final int secondColor, final int steps, final boolean vertical) {
		// Band height keeps 8 fractional bits; steps must be above zero.
		final int stepHeight = (height << 8) / steps;
		int yf = top << 8;

		for (int i = 0; i < steps; i++) {
			// Example: steps 4, i 2 gives weight 128, an even mix of both colours.
			final int weight = i * 256 / steps;
			final int inverse = 256 - weight;
			graphics.setColor(((firstColor & 0xff) * inverse + (secondColor & 0xff) * weight >> 8)
					+ ((firstColor >> 8 & 0xff) * inverse + (secondColor >> 8 & 0xff) * weight >> 8 << 8)
					+ ((firstColor >> 16 & 0xff) * inverse + (secondColor >> 16 & 0xff) * weight >> 8 << 16));
			// Rounding the band height up keeps rounding from leaving gaps between bands.
			graphics.fillRect(0, yf >> 8, 352, stepHeight + 255 >> 8);
			yf += stepHeight;
		}
	}

	private static void updateContinueItem() {
		if (saveData[22] != 0) {
			shortTable[324] = 0;
			setSlot(1, 3, 1);
		} else {
			shortTable[324] = 2;
			setSlot(1, 3, 0);
		}
	}

	private static void updateCharacterFlags() {
		if (!hasFlag(1)) {
			shortTable[408] = 1;
			return;
		}

		shortTable[408] = 0;
		// Starts at saveData[22] - 4 because flag 1 is already known to be set and adds 4 below.
		int pairCount = -4 + saveData[22];

		for (int i = 1; i < 7; i++) {
			if (hasFlag(i)) {
				pairCount += 4;
			}
		}

		if (saveData[22] == 0) {
			++pairCount;
		}

		if (pairCount > levelPairs.length) {
			pairCount = levelPairs.length;
		}

		for (int i = 0; i < pairCount; i++) {
			// Pairs start at index 2 of levelPairs; each entry n selects the table slot 322 +
			// (22 + n) * 4 + 2.
			shortTable[322 + ((22 + levelPairs[i + 1 << 1] << 2) + 2)] = 0;
			shortTable[322 + ((22 + levelPairs[(i + 1 << 1) + 1] << 2) + 2)] = 0;
		}
	}

	private static String buildScoreSummary() {
		final String[] values = new String[7];
		int totalScore = 0;

		for (int i = 1; i < 7; i++) {
			loadRecord(i);
			values[i - 1] = new StringBuffer().append(scoreTable[0]).toString();
			totalScore += scoreTable[0];
		}

		values[6] = new StringBuffer().append(totalScore).toString();
		return replaceAllPlaceholders(labels[76], values);
	}

	private static void drawHud() {
		drawPanelWithDefaults(22, 40, 308, 332, 45527, 16758091,
				31931, 16745238, 31931, true, !gameStarted);

		int character;
		if ((character = menuStack[menuDepth] - 11) >= 0 && character < 10) {
			drawSprite(58 + character, 308, 36, Graphics.BOTTOM | Graphics.RIGHT, 0);
			drawDifficultyIcons(44, 18, character);
		} else {
			boolean drawHeart = false;

			if (gameStarted) {
				graphics.setColor(16777215);
				drawText(513, labels[menuTitle], 176, 26,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				if (!gameStarted && effectActive) {
					drawHeart = true;
				}
			}

			if (drawHeart) {
				drawSprite(13, 176, 2, Graphics.TOP | Graphics.HCENTER, 0);
			}
		}
	}

	private static void drawLayout(final int[] data, int color,
			final int x1, final int y1, final int swayX, final int swayY,
			int scale, final boolean alternate) {
		if (data != null) {
			graphics.setColor(color);

			for (int i = 0; i < data.length / 6; i++) {
				final int base = i * 6;
				final int xe = data[base + 4];
				final int ye = data[base + 5];
				final int xs = data[base];
				final int ys = data[base + 1];
				final int xm = xs + xe >> 1;
				final int ym = ys + ye >> 1;
				final int yc = data[base + 3] - ym;
				final int xc = data[base + 2] - xm;
				int segmentSwayX = swayX;
				int segmentSwayY = swayY;

				if (alternate) {
					// The first segment stays still, the others sway
					// alternately at half strength.
					if (i == 0) {
						segmentSwayY = segmentSwayX = 0;
					} else {
						if ((i & 1) == 0) {
							final int temp = segmentSwayX;
							segmentSwayX = segmentSwayY;
							segmentSwayY = temp;
						}
					}
					segmentSwayX >>= 1;
					segmentSwayY >>= 1;
				}

				// Each segment is six ints: start, control and end points in units of 1/128 of the
				// screen width. The sway adds the control's offset from the segment midpoint times
				// the wave value over 1024, so a wave of 256 adds a quarter of it.
				fillTriangle(x1 + ((xs * 352) >> 7), y1
						+ ((ys * 352) >> 7),
						x1
								+ (((xc + xm) * 352) >> 7)
								+ (xc * segmentSwayX * 352 >> 17),
						y1
								+ (((yc + ym) * 352) >> 7)
								+ (yc * segmentSwayY * 352 >> 17),
						x1 + ((xe * 352) >> 7),
						y1 + ((ye * 352) >> 7));
			}
		}
	}

	private static void drawLayouts(final int sideColor, final int smallX,
			final int y, final int mediumX, final int bottom) {
		drawLayout(smallLayout, sideColor, smallX, y, waveX, waveY, 352, false);
		drawLayout(mediumLayout, sideColor, mediumX, y + 208, waveX, waveY, 352, false);
		drawLayout(largeLayout, sideColor, 11, 338 + (bottom - 416), waveX,
				waveY, 352, true);
	}

	private static void drawPanelWithDefaults(final int x, final int y,
			final int width, final int height, final int color, final int color1,
			final int color2, final int color3, final int color4, boolean decorated, boolean highlighted) {
		drawPanel(x, y, width, height, color, color1, color2, color3,
				color4, true, 0, 0, 352, 416);
	}

	private static void drawPanel(final int x, final int y, final int width,
			final int height, final int color, final int color1, final int color2,
			final int color3, final int color4, final boolean decorated,
			final int smallX, final int ignored, final int mediumX, final int bottom) {
		if (sinTable == null) {
			initTrigTables();
		}

		// Values run from -256 to 256.
		waveX = sinTable[(smoothTime * 19 >> 8) % 360] >> 8;
		waveY = sinTable[(smoothTime * 23 >> 8) % 360] >> 8;
		setClipRect(0, 0, 352, 416);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 352, 338);

		// The panel interior is redrawn under its own clip with different colours, so the fills
		// and decorations must stay in this order.
		if (decorated) {
			drawLayouts(color2, smallX, 0, mediumX, bottom);
		}
		
		setClipRect(x, y, width, height);
		graphics.setColor(color1);
		graphics.fillRect(x, y, width, height);
		
		if (decorated) {
			drawLayouts(color3, smallX, 0, mediumX, bottom);
		}
		
		setClipRect(0, 0, 352, 416);
		graphics.setColor(color2);
		graphics.fillRect(0, 338 + (bottom - 416), 352, 78);
		setClipRect(x, y, width, height);
		graphics.setColor(color3);
		graphics.fillRect(0, 338 + (bottom - 416), 352, 78);
		graphics.setColor(color4);
		setClipRect(0, 0, 352, 416);
		graphics.drawRect(x, y, width, height);
	}

	// Fixed-point length of the vector (x, y, z), found by Newton's iterations.
	private static int vectorLength(final int x, final int y, final int z) {
		// Example: x = 65536 (1.0), y = z = 0 gives sum 65536, and every iteration keeps root at
		// 65536. A zero sum only halves root, so the divisor never reaches zero.
		final int sum = mulFixed(x, x) + mulFixed(y, y) + mulFixed(z, z);
		int root = sum + 65536 >> 1;

		for (int i = 0; i < 8; i++) {
			// One Newton step, root = (root + sum / root) / 2 in 16.16. Splitting the scale into
			// << 14 and << 2 keeps headroom, but sum must stay below 131072 or the shift
			// overflows.
			root = root + ((sum << 14) / root << 2) >> 1;
		}

		return root;
	}

	private static int mulFixed(final int a, final int b) {
		// Drops 8 low bits from each factor so the product of two 16.16 values stays 16.16 without
		// a long. 65536 * 65536 gives 65536.
		return (a >> 8) * (b >> 8);
	}

	private static void updateCamera(int targX, int targY) {
		if (targX > cameraLimitX) {
			targX = cameraLimitX;
		}
		if (targX < -(cameraLimitX)) {
			targX = -(cameraLimitX);
		}

		// Shifted by half the 416-pixel screen height before clamping.
		targY = targY + 208;
		if (targY < 32) {
			targY = 32;	
		}
		
		// smoothY carries 8 fractional bits; 8192 is the 32-pixel floor in that scale. smoothX has
		// no fractional bits.
		if (smoothY < 8192) {
			smoothY = 8192;
		}

		cameraDepth = 140;

		int sx = 1;
		int sy = 1;
		final int sy2 = targY << 8;
		int dx = targX - smoothX;
		int dy = sy2 - smoothY;

		if (dx < 0) {
			dx = -dx;
			sx = -sx;
		}

		if (dy < 0) {
			dy = -dy;
			sy = -sy;
		}

		// The camera closes distanceStep/256 of the remaining distance per call. Example: dy
		// of 1000 << 8 with a limit of 64 moves 250 pixels. A limit of 256 or more snaps.
		final int maxdx = (dx * distanceStep) >> 8;
		final int maxdy = (dy * distanceStep) >> 8;

		if (dx > maxdx) {
			dx = maxdx;
		}
		if (dy > maxdy) {
			dy = maxdy;
		}

		smoothX += (sx * dx);
		smoothY += (sy * dy);

		cameraX = smoothX;
		cameraY = smoothY >> 8;
	}

	private static void followActor(final int id, final int ignored) {
		updateCamera(actors[id].posX, (32 + (actors[id].posY >> 7)) - 406);
	}

	private static int laneX(final int index) {
		int z = (cosValue * lanePositions[index]) >> 16;
		z = 230 + z;
		// Guards the division below against a zero divisor.
		if (z == 0) {
			z = 1;
		}
		
		return 176 + (-cameraX) / z - 352;
	}

	private static void drawRepeatedTile(final int imgId, final int x1, final int y1) {
		final int w = getImageWidth(imgId);
		int x = x1;

		// The frame width must be above zero or these loops never end.
		while (x < -w) {
			x += w;
		}

		while (x < 352) {
			drawSprite(imgId, x, y1, Graphics.BOTTOM | Graphics.LEFT, 0);
			x += w;
		}
	}

	private static void drawSideIcons(final int x, final int y) {
		drawSprite(87, x + 352, y, Graphics.TOP | Graphics.HCENTER, 0);
		drawSprite(88, x + 352, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
	}

	private static void projectPoint(final int x1, final int y1, final int z1, final int[] coords, final int index) {
		final int z = 2560 + z1;
		final int x = cosValue * y1 - sinValue * z >> 8;
		int z2 = (cosValue * z + sinValue * y1) >> 16;
		z2 = 230 + z2;
		// Guards the division below against a zero divisor.
		if (z2 == 0) {
			z2 = 1;
		}

		coords[index] = 176 + (((x1 - cameraX)
				* 448 >> 8) / z2);
		coords[index + 1] = 288 + cameraY + (x << 1) / z2;
	}

	private static int absValue(final int value) {
		if (value < 0) {
			return -value;
		} else {
			return value;
		}
	}

	private static int nextRandomPositive() {
		if (random == null) {
			random = new Random();
		}

		return absValue(random.nextInt());
	}

	private static boolean hasFlag(final int whichFlag) {
		boolean val = false;

		// Flag 0 is always set; flags 1 and up are bits of saveData[16].
		if (whichFlag == 0) {
			val = true;
		} else {
			if (((saveData[16] & (1 << whichFlag)) != 0)) {
				val = true;
			}
		}

		return val;
	}

	private static void startLevel(final int screen) {
		resetLevelState();

		if (screen == 8) {
			worldIndex = saveData[21];

			for (int i = 0; i < 4; i++) {
				saveData[i + 17] = 0;
			}

			for (int i = 1; i < 7; i++) {
				// Each of the six slot pairs is reset to -127.
				saveData[4 + (i - 1 << 1)] = -127;
				saveData[4 + (i - 1 << 1) + 1] = -127;
			}

			saveData[22] = 0;
			saveData[23] = -127;
			saveData[24] = -127;
			matchIndex = 0;
			saveOptions();
			stopAllSounds();
			playSound(1, 1);
		}

		for (int i = 0; i < 7; i++) {
			loadRecord(i);
			worldBestScores[i] = scoreTable[0];
		}

		worldCount = (hasFlag(6) ? 1 : 0) + 6;
		stateStartTick = smoothTime;
	}

	private static void resetLevelState() {
		loadText(1);
		loadImageGroup(3);
		loadImageGroup(11);
		atBoundary = false;
	}

	private static void handleLevelKeys(final int keyMask, final int screen) {
		if (screen == 8) {
			final int[] code = { 92, 85, 104, 105, 102, 85 };

			// Entering the whole key sequence unlocks every slot.
			if (!hasFlag(1) || !matchesCode(keyMask, code[fastWinIndex++])) {
				fastWinIndex = 0;
			} else {
				if (fastWinIndex == 6) {
					// Sets every bit, so hasFlag is true for all slots.
					saveData[16] = -1;
					worldCount = 7;
					fastWinIndex = 0;
				}
			}

			if (matchesCode(keyMask, 262148)
					&& hasFlag(worldIndex % worldCount)) {
				if (worldIndex % worldCount != 0) {
					pushMenu(9);
					gameState = 3;
				} else {
					gameState = 4;
					menuDone = true;
					startLevel();
				}
			} else if (matchesCode(keyMask, 43)) {
				activateItem(13, 1);
				gameState = -1;
			} else if (matchesCode(keyMask, 131089)) {
				// A new slot is accepted only after the display has caught up with the previous
				// one.
				if (worldIndex == displayedWorld) {
					--worldIndex;
					stateStartTick = smoothTime;
				}
			} else if (matchesCode(keyMask, 131087)) {
				if (worldIndex == displayedWorld) {
					++worldIndex;
					stateStartTick = smoothTime;
				}
			}
		} else if (screen == 9) {
			if (matchesCode(keyMask, 262148)) {
				gameState = 4;
				menuDone = true;
			} else if (matchesCode(keyMask, 131072)
					|| matchesCode(keyMask, 131074)) {
				atBoundary = true;
			} else if (!gameStarted && matchesCode(keyMask, 43)) {
				activateItem(13, 1);
				gameState = 2;
			} else if (gameStarted && matchesCode(keyMask, 131080)) {
				inGame = false;
				loadMenu();
			}
		}
	}

	private static void updateScroll(final int screen) {
		if (screen == 8 || gameState == 2) {
			// worldIndex may run negative from key presses; this wraps both slots back into range.
			while (worldIndex < 0 || displayedWorld < 0) {
				worldIndex += worldCount;
				displayedWorld += worldCount;
			}

			// The displayed slot follows the chosen one 500 time units after the last change.
			if (smoothTime - stateStartTick > 500) {
				displayedWorld = worldIndex;
			}
		} else if (screen == 9 || gameState == 3) {
			moreAbove = moreBelow = true;

			if (isActionHeld(131072)) {
				scrollDirection = 1;
			} else if (isActionHeld(131074)) {
				scrollDirection = -1;
			} else {
				scrollDirection = 0;
			}

			if (!atBoundary) {
				if (listScroll >> 8 < -(getFontHeight(0) * 3) * matchIndex) {
					scrollDirection = 1;
				} else if (listScroll >> 8 > -(getFontHeight(0) * 3) * matchIndex) {
					scrollDirection = -1;
				}
			}

			// listScroll carries 8 fractional bits; the target scroll is three font heights per
			// matchIndex.
			listScroll += scrollDirection * (frameDelta << 4);

			if (!atBoundary) {
				if (scrollDirection == 1) {
					if (listScroll >> 8 > -(getFontHeight(0) * 3) * matchIndex) {
						listScroll = (-(getFontHeight(0) * 3))
								* matchIndex << 8;
						scrollDirection = 0;
						atBoundary = true;
					}
				} else if (scrollDirection == -1
						&& listScroll >> 8 < -(getFontHeight(0) * 3)
								* matchIndex) {
					listScroll = -(getFontHeight(0) * 3) * matchIndex << 8;
					scrollDirection = 0;
					atBoundary = true;
				}
			}

			int limit = -((getFontHeight(0) * 3 << 2) - 286) << 8;
			int margin = -53 << 8;

			if ((limit += margin) >= 0) {
				limit = 0;
				moreBelow = false;
			}

			if (listScroll <= limit) {
				listScroll = limit;
				moreBelow = false;
			}

			if (listScroll >= 0) {
				listScroll = 0;
				moreAbove = false;
			}
		}
	}

	private static int blendColor(final int topColor, final int bottomColor,
			final int elapsed, final int ignored) {
		// elapsed is capped at 500: 0 gives topColor, 500 bottomColor, 250 the midpoint.
		final int capped = elapsed > 500 ? 500 : elapsed;
		final int r = topColor >> 16 & 255;
		final int g = topColor >> 8 & 255;
		final int b = topColor & 255;
		return r + ((bottomColor >> 16 & 255) - r) * capped / 500 << 16
				| g + ((bottomColor >> 8 & 255) - g) * capped / 500 << 8
				| b + ((bottomColor & 255) - b) * capped / 500;
	}

	private static void drawDifficultyIcons(int x, final int y,
			final int character) {
		final byte tier = characterTiers[character];

		for (int i = 0; i < 5; i++) {
			int index = 56;
			// The first tier icons use the next sprite; five icons are drawn 28 pixels apart.
			if (tier > i) {
				++index;
			}
			drawSprite(index, x, y, Graphics.VCENTER | Graphics.LEFT, 0);
			x += 28;
		}
	}

    /**
     * Paints the world and level screens. gameState 5 is the level summary, 6 the paged world
     * text, 4 the level intro and 7 the flight transition. screen 9 or state 3 gives the level
     * list, and screen 8 or state 2 the world picker.
     */
    private static void paintLevelScreen(int screen) {
        // Java's % keeps the sign, so a negative index is lifted by whole worldCounts first. Both
        // indices move together so their difference, the slide direction, is kept. This loop never
        // ends unless worldCount is above zero.
        while (worldIndex < 0) {
            worldIndex += worldCount;
            displayedWorld += worldCount;
        }
        int world = worldIndex % worldCount;
        int previousWorld = displayedWorld % worldCount;
        int worldIcon = world;
        // Locked worlds show icon 7 instead of their own.
        if (!hasFlag(world)) {
            worldIcon = 7;
        }
        int previousIcon = previousWorld;
        if (!hasFlag(previousWorld)) {
            previousIcon = 7;
        }
        // worldColors holds four colours per world. For example, world 2 uses entries 8..11.
        int color1 = worldColors[world << 2];
        int color2 = worldColors[(world << 2) + 1];
        int color3 = worldColors[(world << 2) + 2];
        int color4 = worldColors[(world << 2) + 3];
        if (gameState == 5) {
            drawPanelWithDefaults(11, 1 + (getFontHeight(513) << 1) + 13, 330, getFontHeight(0) * 5, color1, color2, color3, color4, 16777215, true, false);
            drawSprite(worldIcon + 31, 0, -6, Graphics.TOP | Graphics.LEFT, 0);
            String levelNumber = new StringBuffer().append(matchIndex + 1).toString();
            String title = replacePlaceholder(labels[35], levelNumber, 1);
            graphics.setColor(16777215);
            textStyle = 0;
            drawText(513, title, 76, 5, Graphics.TOP | Graphics.LEFT);
            drawLines(0, 27, 1 + (getFontHeight(513) << 1) + 13 + 16, 0);
            String rowLabel = labels[38 + summaryStep];
            if (summaryStep == 0) {
                String solvedText = new StringBuffer().append(playerScore).toString();
                String failedText = new StringBuffer().append(opponentScore).toString();
                String[] args = {solvedText, failedText};
                rowLabel = replaceAllPlaceholders(labels[38], args);
            }
            int slide = 0;
            if (clock - stepStartTime < 500) {
                // The row slides in over 500 ms, from (500 >> 3) = 62 px to 0. For example, 100 ms
                // gives 400 >> 3 = 50.
                slide = 500 - (clock - stepStartTime) >> 3;
            } else if (clock - stepStartTime > 1500 && summaryStep < 5) {
                // After 1500 ms the row slides out, and at 2000 ms (62 px) the next step starts.
                slide = clock - stepStartTime - 1000 - 500 >> 3;
                if (clock - stepStartTime > 2000 && summaryStep < 5) {
                    // Step 1 is shown only when at least five were solved with no failures;
                    // otherwise it is skipped.
                    if (++summaryStep == 1 && (playerScore < 5 || opponentScore != 0)) {
                        summaryStep++;
                    }
                    // Resets counting so the new step starts from zero and awards nothing twice.
                    countedItems = 0;
                    appliedSteps = 0;
                    stepStartTime = clock;
                }
            } else {
                int target = 0;
                if (summaryStep == 0) {
                    target = playerScore - opponentScore;
                }
                if (summaryStep == 1) {
                    target = 1;
                }
                if (summaryStep == 2) {
                    target = specialPoints;
                }
                if (summaryStep == 3) {
                    target = targetPoints;
                }
                if (summaryStep == 4) {
                    target = topBonusCount;
                }
                if (target < 0) {
                    target = 0;
                }
                // After the 500 ms slide-in, one item is counted every 150 ms, capped at target.
                // For example, 950 ms gives 450 / 150 = 3.
                if ((countedItems = (clock - stepStartTime - 500) / 150) > target) {
                    countedItems = target;
                }
            }
            String resultLabel = null;
            if (summaryStep == 5) {
                if (playerScore >= 5) {
                    rowLabel = labels[45];
                    resultLabel = labels[46];
                } else {
                    rowLabel = labels[47];
                    resultLabel = labels[48];
                }
            }
            // Only the items counted since the last frame are awarded, so each item is added to
            // the scores once even though this runs every frame.
            if (countedItems != appliedSteps && summaryStep < 5) {
                if (countedItems != 0) {
                    for (int step = appliedSteps; step < countedItems; step++) {
                        totalBonus += scoreWeights[summaryStep];
                        awardedBonus += scoreWeights[summaryStep];
                        // world scores are stored as two bytes, each offset by 127
                        int worldScore = (saveData[4 + (world - 1 << 1)] + 127 << 8 | saveData[4 + (world - 1 << 1) + 1] + 127) + scoreWeights[summaryStep];
                        saveData[4 + (world - 1 << 1)] = (byte) ((worldScore >> 8) - 127);
                        saveData[4 + (world - 1 << 1) + 1] = (byte) (worldScore - 127);
                        // Bytes 23 and 24 get a copy of the score just written for this world.
                        saveData[23] = (byte) ((worldScore >> 8) - 127);
                        saveData[24] = (byte) (worldScore - 127);
                    }
                }
                appliedSteps = countedItems;
            }
            // Clips to the three-line row area so sliding text is cut at the panel edges.
            setClipRect(11, 1 + (getFontHeight(513) << 1) + 13, 330, getFontHeight(0) * 3);
            if (resultLabel == null) {
                drawText(0, rowLabel, 31 - slide, 1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3), Graphics.TOP | Graphics.LEFT);
                String amount = "";
                // Step 1 shows only the points, without an "N x" count.
                if (summaryStep != 1) {
                    amount = new StringBuffer().append(amount).append(countedItems).append('x').toString();
                }
                drawDigits(new StringBuffer().append(amount).append(scoreWeights[summaryStep]).toString(), slide + 321,
                        1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3), Graphics.TOP | Graphics.RIGHT);
            } else {
                // The result row is centred on x = 176, with half a space on each side of the
                // middle.
                int halfSpace = stringWidth(0, " ") >> 1;
                drawText(0, rowLabel, 176 - slide - halfSpace, 1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3), Graphics.TOP | Graphics.RIGHT);
                drawText(0, resultLabel, slide + 176 + halfSpace, 1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3), Graphics.TOP | Graphics.LEFT);
            }
            setClipRect(0, 0, 352, 416);
            drawText(0, labels[43], 31, 1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3) + (getFontHeight(0) << 1), Graphics.TOP | Graphics.LEFT);
            drawDigits(new StringBuffer().append(totalBonus).toString(), 321,
                    1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3) + (getFontHeight(0) << 1), Graphics.TOP | Graphics.RIGHT);
            drawText(0, labels[44], 31, 1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, Graphics.TOP | Graphics.LEFT);
            // Shows this world's stored score, decoded the same way as above.
            drawDigits(new StringBuffer().append(saveData[4 + (world - 1 << 1)] + 127 << 8 | saveData[4 + (world - 1 << 1) + 1] + 127).toString(),
                    321, 1 + (getFontHeight(513) << 1) + 13 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, Graphics.TOP | Graphics.RIGHT);
            drawSoftKeyLabels(98, -1);
            return;
        }
        if (gameState == 6) {
            drawPanelWithDefaults(11, 52, 330, 320, color1, color2, color3, color4, 16777215, true, false);
            drawLines(0, 27, 68, resultsSelection * pageHeight);
            textStyle = 0;
            graphics.setColor(16777215);
            drawSprite(39, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
            // Five sparkles of three frames each appear at random spots within x 0..71 and y
            // 8..42. A pause then follows until sparkleCount passes 40.
            if (sparkleCount < 5) {
                drawSprite(40 + (sparkleFrame >> 8), sparkleX, sparkleY, Graphics.VCENTER | Graphics.HCENTER, 0);
                if (++sparkleFrame == 3) {
                    sparkleFrame = 0;
                    sparkleCount++;
                    sparkleX = nextRandomPositive() % 72;
                    sparkleY = nextRandomPositive() % 35 + 8;
                }
            } else if (++sparkleCount > 40) {
                sparkleFrame = 0;
                sparkleCount = 0;
            }
            drawText(513, labels[world + 77], 77, 6, Graphics.TOP | Graphics.LEFT);
            boolean showUp = false;
            if (resultsSelection != 0) {
                showUp = true;
            }
            boolean showDown = false;
            if (resultsSelection < pageCount - 1) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeyLabels(98, -1);
            return;
        }
        if (screen != 8 && gameState != 2) {
            if (screen != 9 && gameState != 3) {
                if (gameState == 4) {
                    drawPanelWithDefaults(11, 52, 330, getFontHeight(0) << 1, color1, color2, color3, color4, 16777215, true, false);
                    drawSprite(worldIcon + 31, 0, -6, Graphics.TOP | Graphics.LEFT, 0);
                    String levelNumber = new StringBuffer().append(matchIndex + 1).toString();
                    textStyle = 0;
                    graphics.setColor(16777215);
                    drawText(513, new StringBuffer().append(replacePlaceholder(labels[35], levelNumber, 1)).toString(), 76, 5, Graphics.TOP | Graphics.LEFT);
                    drawSprite(69, 33, 52 + (getFontHeight(0) << 1 >> 1) - 7, Graphics.TOP | Graphics.LEFT, 0);
                    drawSprite(68, 9, 52 + (getFontHeight(0) << 1 >> 1) + 7, Graphics.BOTTOM | Graphics.LEFT, 0);
                    drawText(0, labels[85], 209, 52 + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0);
                    drawText(0, labels[36], 176, 52 + (getFontHeight(0) << 1) + getFontHeight(0), Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(color2);
                    graphics.fillRect(11, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2, 330, getFontHeight(0) * 3);
                    graphics.setColor(0);
                    graphics.drawRect(11, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2, 330, getFontHeight(0) * 3);
                    // Each level has two bytes in levelPairs, four levels per world. For example,
                    // world 2 level 1 gives (-3 + 8 + 1) * 2 = bytes 12 and 13. The byte at +1 is
                    // shown first, with its label at 86 + value and image at 58 + value.
                    byte first = levelPairs[(-3 + (world << 2) + matchIndex << 1) + 1];
                    byte second = levelPairs[-3 + (world << 2) + matchIndex << 1];
                    graphics.setColor(16777215);
                    drawDifficultyIcons(15, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - (getFontHeight(0) >> 1), first);
                    drawDifficultyIcons(15, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + (getFontHeight(0) >> 1), second);
                    drawText(0, labels[first + 86], 161, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 1, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(0, labels[second + 86], 161, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                    drawSprite(first + 58, 334, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 7, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    drawSprite(second + 58, 344, 52 + (getFontHeight(0) << 1) + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 7, Graphics.TOP | Graphics.RIGHT, 0);
                    drawSoftKeyLabels(98, -1);
                    return;
                }
                if (gameState == 7) {
                    // smoothTime is quartered, so the 500-step colour blend spans 2000 ms.
                    int elapsed = smoothTime - stateStartTick >> 2;
                    // Colour entries 28..31 are the target the world colours fade to during the
                    // flight.
                    int blend1 = blendColor(worldColors[world << 2], worldColors[28], elapsed, 500);
                    int blend2 = blendColor(worldColors[(world << 2) + 1], worldColors[29], elapsed, 500);
                    int blend3 = blendColor(worldColors[(world << 2) + 2], worldColors[30], elapsed, 500);
                    int blend4 = blendColor(worldColors[(world << 2) + 3], worldColors[31], elapsed, 500);
                    drawPanelWithDefaults(11, 208 - (getFontHeight(0) << 1 >> 1), 330, getFontHeight(0) << 1, blend1, blend2, blend3, blend4, 16777215, true, false);
                    textStyle = 0;
                    graphics.setColor(16777215);
                    drawText(512, labels[37], 176, 208 - (getFontHeight(0) << 1 >> 1) + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
                    int distance;
                    // flightProgress grows by distanceStep plus 15 per completed lap. distance is
                    // progress / 4 and lap is distance / 360; for example distance 720 gives lap
                    // 2.
                    int lap = (distance = (flightProgress += distanceStep + (flightProgress >> 2) / 360 * 15) >> 2) / 360;
                    int bounce;
                    // Folds half the distance into 0..179 so sinTable gives one positive half-wave
                    // per hop.
                    for (bounce = (distance >> 1) % 360; bounce >= 180; bounce -= 180) {}
                    if (bounce < 0) {
                        bounce = 0;
                    }
                    int arc;
                    if ((arc = distance / 15 % 180) < 0) {
                        arc = 0;
                    }
                    // From distance 1350 (90 * 15) on, arc stays at 89 and the flyer stops moving
                    // sideways.
                    if (distance / 15 >= 90) {
                        arc = 89;
                    }
                    int flyerX = ((sinTable[arc] >> 8) * 308 >> 8) - 17;
                    // The bounce height is divided by 1024 + 512 * lap², so each lap is lower:
                    // 1024, then 1536, then 3072.
                    int flyerY = 208 - (getFontHeight(0) << 1 >> 1) - sinTable[bounce] / (1024 + lap * 512 * lap);
                    // After four laps the flyer rests on the panel top and its animation frame
                    // freezes.
                    if (lap >= 4) {
                        flyerY = 208 - (getFontHeight(0) << 1 >> 1);
                    } else {
                        flightFrame = smoothTime >> 7;
                    }
                    int sprite = 43 + flightFrame % 6;
                    if (distance < 2200) {
                        drawSprite(sprite, flyerX, flyerY, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    }
                    setClipRect(0, 0, 352, 208 - (getFontHeight(0) << 1 >> 1));
                    // Eight puffs start 50 units apart from distance 1800 and each lasts 400
                    // units. A puff rises 1 px per 8 units and steps through images 50..54,
                    // clipped to the area above the panel.
                    for (int puff = 0; puff < 8; puff++) {
                        int puffStart = 1800 + puff * 50;
                        if (distance > puffStart && distance < puffStart + 400) {
                            for (int particle = 0; particle < 3; particle++) {
                                int particleY = 208 - (getFontHeight(0) << 1 >> 1) - (distance - puffStart >> 3) + (nextRandomPositive() & 1) + 3;
                                drawSprite((distance - puffStart) * 5 / 400 + 50, flyerX - 3 + hashInt(puff + particle + 99999) % 7, particleY, Graphics.BOTTOM | Graphics.HCENTER, 0);
                            }
                        }
                    }
                    setClipRect(0, 0, 352, 416);
                    drawSoftKeyLabels(98, -1);
                    return;
                }
                return;
            }
            drawPanelWithDefaults(-2, -1, 0, 0, color1, color2, color3, color4, 16777215, true, false);
            setClipRect(0, 51, 352, 321);
            // Up to four rows, each three text lines high, are shifted by listScroll, which is
            // fixed-point with 8 fraction bits. A row starting below 372 ends the loop, and rows
            // wholly above 52 are skipped.
            for (int row = 0; row < 4; row++) {
                int rowY;
                if ((rowY = 52 + row * (getFontHeight(0) * 3) + (listScroll >> 8)) > 372) {
                    break;
                }
                if (rowY + getFontHeight(0) * 3 >= 52) {
                    if (matchIndex == row) {
                        // Masking with 0xfefefe before halving keeps each channel's low bit from
                        // spilling into the next. Rows past matchIndex, and the selected row while
                        // blinkOn, are drawn at half brightness.
                        graphics.setColor(blinkOn ? (color2 & 0xfefefe) >> 1 : color2);
                    } else {
                        graphics.setColor(matchIndex >= row ? color2 : (color2 & 0xfefefe) >> 1);
                    }
                    graphics.fillRect(11, rowY, 330, getFontHeight(0) * 3);
                    graphics.setColor(0);
                    graphics.drawRect(11, rowY, 330, getFontHeight(0) * 3);
                    // Rows before matchIndex are finished and show saveData[17 + row] as two
                    // values, the high and low nibble.
                    if (matchIndex > row) {
                        if (worldIndex % worldCount != 6) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        String highText = new StringBuffer().append(saveData[row + 17] >> 4).toString();
                        String lowText = new StringBuffer().append(saveData[row + 17] & 0xf).toString();
                        String[] args = {highText, lowText};
                        drawText(0, new StringBuffer().append(replaceAllPlaceholders(labels[34], args)).toString(), 17, rowY + getFontHeight(0), Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(16777215);
                    if (matchIndex == row) {
                        drawSprite(48 - (smoothTime >> 7) % 6, 18, rowY + (getFontHeight(0) * 3 >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
                    }
                    byte first = levelPairs[(-3 + (world << 2) + row << 1) + 1];
                    byte second = levelPairs[-3 + (world << 2) + row << 1];
                    if (matchIndex < row) {
                        graphics.setColor(8355711);
                    } else {
                        graphics.setColor(16777215);
                    }
                    // The text starts past room for a "5-5" wide result plus margins.
                    drawText(0, new StringBuffer().append(labels[first + 86]).append(" &").toString(), 11 + (11 + stringWidth(0, "5-5") + 6),
                            rowY + (getFontHeight(0) * 3 >> 1) - 1, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(0, new StringBuffer().append(labels[second + 86]).toString(), 11 + (11 + stringWidth(0, "5-5") + 6),
                            rowY + (getFontHeight(0) * 3 >> 1) + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (blinkOn) {
                int selectedY = 52 + matchIndex * (getFontHeight(0) * 3) + (listScroll >> 8);
                graphics.setColor(-1);
                graphics.drawRect(10, selectedY - 1, 332, getFontHeight(0) * 3 + 2);
            }
            // The icons are drawn in a second pass after the selection frame so they sit on top of
            // it.
            for (int row = 0; row < 4; row++) {
                int rowY;
                if ((rowY = 52 + row * (getFontHeight(0) * 3) + (listScroll >> 8)) > 372) {
                    break;
                }
                if (rowY + getFontHeight(0) * 3 >= 52) {
                    byte first = levelPairs[(-3 + (world << 2) + row << 1) + 1];
                    byte second = levelPairs[-3 + (world << 2) + row << 1];
                    // Only reached or finished levels show their icons.
                    if (matchIndex >= row) {
                        drawSprite(first + 58, 334, rowY + (getFontHeight(0) * 3 >> 1) + 7, Graphics.BOTTOM | Graphics.RIGHT, 0);
                        drawSprite(second + 58, 344, rowY + (getFontHeight(0) * 3 >> 1) - 7, Graphics.TOP | Graphics.RIGHT, 0);
                    }
                }
            }
            setClipRect(0, 0, 352, 416);
            drawSprite(worldIcon + 31, 0, -6, Graphics.TOP | Graphics.LEFT, 0);
            textStyle = 0;
            graphics.setColor(-1);
            drawText(513, labels[world + 77], 83, 5, Graphics.TOP | Graphics.LEFT);
            drawScrollArrows(moreAbove, moreBelow);
            // When gameStarted is set, the right soft key is left empty.
            drawSoftKeyLabels(55, gameStarted ? -1 : 56);
            return;
        }
        int elapsed = smoothTime - stateStartTick;
        // While switching worlds, the panel colours blend over 500 ms from the previous world to
        // the new one.
        if (worldIndex != displayedWorld) {
            color1 = blendColor(worldColors[previousWorld << 2], worldColors[world << 2], elapsed, 500);
            color2 = blendColor(worldColors[(previousWorld << 2) + 1], worldColors[(world << 2) + 1], elapsed, 500);
            color3 = blendColor(worldColors[(previousWorld << 2) + 2], worldColors[(world << 2) + 2], elapsed, 500);
            color4 = blendColor(worldColors[(previousWorld << 2) + 3], worldColors[(world << 2) + 3], elapsed, 500);
        }
        drawPanelWithDefaults(11, 1 + (getFontHeight(513) << 1) + 13 + 6, 330, getFontHeight(0) << 1, color1, color2, color3, color4, 16777215, true, false);
        String worldTitle;
        // World 0 has its own title, and a locked world 5 shows labels[84] instead of its name.
        if (world == 0) {
            worldTitle = labels[77];
        } else if (world == 5 && !hasFlag(world)) {
            worldTitle = labels[84];
        } else {
            String worldNumber = new StringBuffer().append(world).toString();
            worldTitle = new StringBuffer().append(replacePlaceholder(labels[28], worldNumber, 1)).append(' ').append(labels[world + 77]).toString();
        }
        drawText(0, worldTitle, 176, 1 + (getFontHeight(513) << 1) + 13 + 6 + (getFontHeight(0) << 1 >> 1) - (getFontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        textStyle = 0;
        graphics.setColor(16777215);
        drawText(513, labels[25], 176, 1, Graphics.TOP | Graphics.HCENTER);
        int iconY = 1 + (getFontHeight(513) << 1);
        if (worldIndex != displayedWorld) {
            // slide the world icons while switching worlds
            int direction = worldIndex - displayedWorld;
            // The icons slide 90 px, in the direction given by the index difference. For example,
            // direction 1 at 250 ms gives slideX = 131, with the new icon at 221. The clip keeps
            // them inside the 90 px window.
            int slideX = 176 - direction * 90 * elapsed / 500;
            setClipRect(131, 15, 90, 416);
            drawSprite(worldIcon + 31, slideX + direction * 90, iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
            drawSprite(previousIcon + 31, slideX, iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
            setClipRect(0, 0, 352, 416);
        } else {
            drawSprite(worldIcon + 31, 176, iconY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (blinkOn) {
            int bottomY = iconY + 4;
            int topY = iconY - 4;
            int tipY = iconY;
            // arrows on both sides of the icon: a black shadow first, then white
            for (int shadow = 1; shadow >= 0; shadow--) {
                graphics.setColor(shadow == 1 ? 0 : 16777215);
                fillTriangle(220 - shadow, bottomY + shadow, 220 - shadow, topY + shadow, 228 - shadow, tipY + shadow);
                fillTriangle(132 - shadow, bottomY + shadow, 132 - shadow, topY + shadow, 124 - shadow, tipY + shadow);
            }
        }
        // World 0 shows no requirement line.
        if (world != 0) {
            String requirementLabel = labels[26];
            drawText(0, new StringBuffer().append(requirementLabel).append(' ').append(worldBestScores[world]).toString(), 176, 312, Graphics.BOTTOM | Graphics.HCENTER);
            if (!hasFlag(world)) {
                drawText(0, labels[27], 176, 312 - getFontHeight(0), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The select key is offered only for unlocked worlds.
        drawSoftKeyLabels(hasFlag(world) ? 55 : -1, 56);
    }

    /**
     * Rebuilds the per-screen setup. tutorialTimer moves only when the previous screen was not
     * already confirmed, so a run of confirmed screens keeps the first time. resultTime and
     * nextMouthTime always restart.
     */
    private static void setScreen(int action, int param) {
        boolean confirmedWas = confirmed;
        tutorialRetryStep = param;
        tutorialStep = action;
        autoPilot = false;
        servingSide = opponentSet;
        if (action == 0) {
            resetScene();
            autoPilot = false;
            cameraLimitX = 6400;
            buttonMask = 0;
            // Every text screen resets pageIndex right after laying out new text, so the text
            // starts from the top.
            drawWrappedText(0, labels[136], 255, 319, true);
            pageIndex = 0;
            confirmed = true;
        } else if (action == 1) {
            buttonMask = 2;
            confirmed = false;
        } else if (action == 2) {
            buttonMask = 0;
            drawWrappedText(0, labels[137], 255, 319, true);
            pageIndex = 0;
            confirmed = true;
        } else if (action == 3) {
            buttonMask = 8;
            confirmed = false;
        } else if (action == 4) {
            resetScene();
            autoPilot = true;
            buttonMask = 0;
            if (tutorialRetryStep == 50) {
                drawWrappedText(0, labels[140], 255, 319, true);
                pageIndex = 0;
            } else {
                playSound(10, 1);
                drawWrappedText(0, labels[138], 255, 319, true);
                pageIndex = 0;
            }
            confirmed = true;
        } else if (action == 5) {
            resetScene();
            actors[0].visible = true;
            moveActor(0, 5120, 5120, actors[1].posZ);
            placeActor(0, 35840, -15360, actors[2].posZ, 2200);
            autoPilot = false;
            buttonMask = 15;
            confirmed = false;
        } else if (action == 6) {
            playSound(10, 1);
            autoPilot = true;
            actors[0].visible = false;
            buttonMask = 0;
            drawWrappedText(0, labels[141], 255, 319, true);
            pageIndex = 0;
            confirmed = true;
        } else if (action == 7) {
            drawWrappedText(0, labels[142], 255, 319, true);
            pageIndex = 0;
        } else if (action == 8 || action == 10) {
            resetScene();
            actors[0].visible = true;
            moveActor(0, 5120, 5120, actors[1].posZ);
            if (action == 8) {
                // Actions 8 and 10 differ only in the third placeActor argument, -15360 versus
                // -5120.
                placeActor(0, 44800, -15360, actors[2].posZ, 2750);
            } else {
                placeActor(0, 44800, -5120, actors[2].posZ, 2750);
            }
            autoPilot = false;
            buttonMask = 255;
            confirmed = false;
        } else if (action == 9 || action == 11) {
            playSound(10, 1);
            autoPilot = true;
            buttonMask = 0;
            if (action == 9) {
                drawWrappedText(0, labels[144], 255, 319, true);
                pageIndex = 0;
            } else {
                drawWrappedText(0, labels[145], 255, 319, true);
                pageIndex = 0;
            }
            confirmed = true;
        } else if (action == 12) {
            drawWrappedText(0, labels[146], 255, 319, true);
            pageIndex = 0;
        } else if (action == 13) {
            drawWrappedText(0, labels[147], 255, 319, true);
            pageIndex = 0;
        } else if (action == 14) {
            resetScene();
            cameraLimitX = 12800;
            // Sets up the same serve layout that placeServe builds when servingSide is 0: the
            // server at -23040 and the ball 768 in front of it.
            moveActor(1, -23040, 0, 6400);
            moveActor(0, actors[1].posX + 768, 2432, actors[1].posZ + 1);
            actors[0].visible = true;
            actors[0].phase = 0;
            actors[0].hitCount = 0;
            autoPilot = true;
            serveMode = 1;
            specialScored = false;
            buttonMask = 255;
            confirmed = false;
        } else if (action == 15) {
            buttonMask = 0;
            drawWrappedText(0, labels[148], 255, 319, true);
            pageIndex = 0;
            confirmed = true;
        } else if (action == 16) {
            playSound(10, 1);
            buttonMask = 0;
            drawWrappedText(0, labels[150], 255, 319, true);
            pageIndex = 0;
            confirmed = true;
        } else if (action == 50) {
            autoPilot = true;
            buttonMask = 0;
            confirmed = true;
        }
        if (!confirmedWas) {
            tutorialTimer = clock;
        }
        resultTime = clock;
        nextMouthTime = clock;
    }

    private static void resetScene() {
        // servingSide is set to opponentSet first, so the toggle in buildScene always ends with it
        // at 0. A nonzero opponentSet also gives the opponents random X positions.
        servingSide = opponentSet;
        buildScene();
        // Moves actors 1 and 2 back to their home spots, overriding the serve spot placeServe
        // chose. Their prev fields then hold that serve spot.
        moveActor(1, -15360, 0, 6400);
        moveActor(2, -15360, 0, -6400);
        actors[1].visible = true;
        actors[2].visible = true;
        actors[3].visible = false;
        actors[4].visible = false;
        serveMode = 0;
        actors[0].phase = 2;
        actors[0].visible = false;
        actors[1].state = 0;
        actors[1].nextState = 0;
        actors[2].state = 0;
        actors[2].nextState = 0;
        setActorState(1, 0);
        setActorState(2, 0);
    }

    private static void buildScene() {
        moveActor(1, -15360, 0, 6400);
        actors[1].courtSlot = 2;
        actors[1].team = 1;
        actors[1].character = levelPairs[0];
        actors[1].visible = true;
        moveActor(2, -15360, 0, -6400);
        actors[2].courtSlot = 1;
        actors[2].team = 1;
        actors[2].character = levelPairs[1];
        actors[2].visible = true;
        // A zero worldCount throws ArithmeticException here. When worldIndex is a multiple of
        // worldCount, actors 3 and 4 keep their previous placement and skill.
        if (worldIndex % worldCount != 0) {
            moveActor(3, 15360, 0, 6400);
            actors[3].courtSlot = 4;
            actors[3].team = 2;
            // levelPairs holds two entries per opponent set. For example, opponentSet 3 reads
            // indices 6 and 7.
            actors[3].character = levelPairs[opponentSet << 1];
            actors[3].baseSkill = actors[3].character;
            actors[3].visible = true;
            moveActor(4, 15360, 0, -6400);
            actors[4].courtSlot = 3;
            actors[4].team = 2;
            actors[4].character = levelPairs[(opponentSet << 1) + 1];
            actors[4].baseSkill = actors[4].character;
            actors[4].visible = true;
        }
        // All four players are reset whether or not the opponents were placed. They get slots 0 to
        // 3, and the ball takes slot 4.
        for (int index = 0; index < 4; ++index) {
            actors[index + 1].kind = 2;
            actors[index + 1].nextState = 0;
            actors[index + 1].state = 0;
            setActorState(index + 1, 0);
            actors[index + 1].pathSlot = index;
            actors[index + 1].energy = 3000;
            actors[index + 1].ready = true;
            actors[index + 1].targetIndex = -1;
            actors[index + 1].targetX = 0;
            actors[index + 1].stepX = 0;
            actors[index + 1].stepY = 0;
            actors[index + 1].stepZ = 0;
            actors[index + 1].chargeTime = 0;
        }
        moveActor(0, actors[1].posX, 20480, actors[1].posZ);
        actors[0].kind = 1;
        actors[0].hitCount = 0;
        actors[0].pathSlot = 4;
        actors[0].trailSlot = -1;
        actors[0].energy = 3000;
        actors[0].visible = true;
        actors[0].phase = 0;
        actors[0].airTime = 0;
        // effectData is read as records of 6 ints, actorCount * 10 of them. Only the first int of
        // each record is set to -1, so the array must hold at least actorCount * 60 ints.
        for (int index = 0; index < actorCount * 6 * 10; index += 6) {
            effectData[index + 0] = -1;
        }
        // This toggles servingSide. When it was nonzero, it becomes 0 and both opponents get a
        // random X of 5120 or 15360.
        if (servingSide == 0) {
            servingSide = opponentSet;
        } else {
            servingSide = 0;
            moveActor(3, (nextRandomPositive() & 1) == 0 ? 5120 : 15360, 0, 6400);
            moveActor(4, (nextRandomPositive() & 1) == 0 ? 5120 : 15360, 0, -6400);
        }
        placeServe();
        lastHitter = -1;
    }

    private static void placeServe() {
        if (servingSide == 0) {
            moveActor(1, -23040, 0, 6400);
            // The ball sits 768 toward the net from the server, 2432 up, and 1 deeper in Z.
            moveActor(0, actors[1].posX + 768, 2432, actors[1].posZ + 1);
        } else {
            moveActor(3, 23040, 0, 6400);
            moveActor(0, actors[3].posX - 768, 2432, actors[3].posZ + 1);
        }
        serveMode = 1;
        // the ball and actor 3 are on opposite halves of the court
        if ((actors[0].posX < 0 ? -1 : 1) != (actors[3].posX < 0 ? -1 : 1)) {
            autoPilot = true;
        }
    }

    private static void launchServe() {
        if (servingSide == 0) {
            placeActor(0, 35840, actors[1].posX, actors[1].posZ, 2200);
        } else {
            placeActor(0, 35840, actors[3].posX, actors[3].posZ, 2200);
        }
        serveMode = 2;
        autoPilot = false;
        // lastHitter 0 is the ball's own index. isRightSide(0) is false.
        lastHitter = 0;
    }

    /**
     * prev keeps only the position before the latest call. Two calls in a row lose the older
     * position.
     */
    private static void moveActor(int actor, int x, int y, int z) {
        actors[actor].prevX = actors[actor].posX;
        actors[actor].prevY = actors[actor].posY;
        actors[actor].prevZ = actors[actor].posZ;
        actors[actor].posX = x;
        actors[actor].posY = y;
        actors[actor].posZ = z;
    }

    // -1 when the value lies more than 10240 away from zero, otherwise 1
    private static int depthSign(int value) {
        if (value > 0) {
            if (value > 10240) {
                return -1;
            } else {
                return 1;
            }
        } else {
            if (value < -10240) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Only actors 3 and 4 count as right side. The ball (0) and -1 return false.
     */
    private static boolean isRightSide(int actor) {
        if (actor == 3 || actor == 4) {
            return true;
        } else {
            return false;
        }
    }

    private static void requestState(int actor, int state) {
        // A state flagged 1 in frameTable can be left at once. Any other state only queues the
        // request in nextState.
        if (frameTable[actors[actor].state] == 1) {
            setActorState(actor, state);
        } else {
            // While actor 1 is behind -15360, queued requests other than state 2 are dropped.
            if (actor == 1 && actors[actor].posX < -15360 && state != 2) {
                return;
            }

            actors[actor].nextState = state;
        }
    }

    private static void setActorState(int actor, int state) {
        int previous = actors[actor].state;
        actors[actor].state = state;
        actors[actor].stateTime = 0;
        actors[actor].animTime = 0;
        updateFrame(actor);
        // Leaving state 2 for any state except 0 queues state 2 again.
        if (previous == 2 && actors[actor].state != 0) {
            actors[actor].nextState = 2;
        }
        if (actors[actor].state == 3) {
            boolean moved = false;
            // Entering state 3 straight from state 2 with the target ahead of the actor shifts the
            // placement 10240 toward the net. The direction is mirrored for the right side.
            if (previous == 2) {
                if (isRightSide(actor)) {
                    if (actors[actor].targetX < actors[actor].posX) {
                        placeActor(actor, 17920, actors[actor].posX - 10240, actors[actor].posZ, 1650);
                        moved = true;
                    }
                } else {
                    if (actors[actor].targetX > actors[actor].posX) {
                        placeActor(actor, 17920, actors[actor].posX + 10240, actors[actor].posZ, 1650);
                        moved = true;
                    }
                }
            }

            if (moved == false) {
                placeActor(actor, 17920, actors[actor].posX, actors[actor].posZ, 1650);
            }

        } else {
            // Returning to state 0 replays a queued state. requestState may call back into
            // setActorState.
            if (actors[actor].state == 0 && actors[actor].nextState != 0) {
                requestState(actor, actors[actor].nextState);
                actors[actor].nextState = 0;
            }

        }
    }

    private static void updateFrame(int actor) {
        // frameDelays holds 4 bytes per state, and the frame is the second one. For example, state
        // 3 reads index 13.
        actors[actor].animFrame = frameDelays[(actors[actor].state << 2) + 1];
    }

    private static void clearFrame(int actor) {
        actors[actor].animFrame = 0;
    }

    private static void chooseAction(int actor, int key, boolean toggle) {
        // Input is ignored during a serve (serveMode above 0) and under autopilot.
        if (serveMode <= 0 && !autoPilot) {
            // A player in state 3 with state 2 queued is only redirected when toggle is set.
            if (actors[actor].state != 3 || actors[actor].nextState != 2 || toggle) {
                // This is a rush to the net. A left-side player presses rightSide in an
                // interruptible state while the ball is in phase 1 from a right-side hit, and the
                // gap between the ball slot's two pathTimes entries is under 1200.
                if (!isRightSide(actor) && key == rightSide && frameTable[actors[actor].state] == 1 && pathTimes[(actors[0].pathSlot << 1) + 1] - pathTimes[actors[0].pathSlot << 1] < 1200 && actors[0].phase == 1 && isRightSide(lastHitter)) {
                    actors[actor].targetX = -5120;
                    placeActor(actor, 2560, actors[actor].targetX, actors[actor].posZ, 500);
                    requestState(actor, 4);
                } else {
                    // distance is the absolute X. For example, posX -20000 gives 20000, which is
                    // past 15360.
                    int distance = actors[actor].posX;
                    if (distance < 0) {
                        distance = -distance;
                    }

                    if (key == leftSide) {
                        actors[actor].targetX = -15360;
                    } else {
                        if (key == rightSide) {
                            if (distance > 15360) {
                                // From deep court, rightSide with toggle switches between the back
                                // line and the net position.
                                if (actors[actor].targetX == -15360 && toggle) {
                                    actors[actor].targetX = -5120;
                                } else {
                                    actors[actor].targetX = -15360;
                                }
                            } else {
                                actors[actor].targetX = -5120;
                            }
                        }
                    }

                    // the second team plays from the other half
                    if (actors[actor].team == 2) {
                        actors[actor].targetX = -actors[actor].targetX;
                    }

                    requestState(actor, 2);
                }
            }
        }
    }

    private static boolean canActivate(int actorIndex, int threshold) {
        // Tuning records are 11 ints per entry: field 1 is the normal delay limit, field 5 (low 16
        // bits only) replaces it during a serve.
        int delayLimit = actorTuning[actors[actorIndex].tuningIndex * 11 + 1];
        if (serveMode != 0)
            delayLimit = actorTuning[actors[actorIndex].tuningIndex * 11 + 5] & 0xffff;
        return shouldTrigger(actorIndex, threshold, delayLimit);
    }

    private static boolean shouldTrigger(int actorIndex, int chance, int period) {
        // Timing is always measured on actor 0's path, whichever actor is asked.
        int elapsed = gameTime - pathTimes[actors[0].pathSlot * 2];
        // The first 600 ms of a path never trigger.
        if ((elapsed -= 600) < 0)
            return false;
        if (serveMode != 0 && elapsed < actorTuning[actors[actorIndex].tuningIndex * 11 + 9])
            return false;
        boolean result = false;
        // Period must be nonzero; a trigger is either a random hit with odds chance/period, or
        // forced once the period has run out.
        if (nextRandomPositive() % period < chance)
            result = true;
        if (elapsed > period)
            result = true;
        return result;
    }

    private static int computeDelay(int actorIndex) {
        // Offset is the distance in time from the middle of the segment; e.g. a 1000 ms segment at
        // 200 ms elapsed gives |500 - 200| = 300 and a delay of 1200.
        int offset = ((pathTimes[actors[actorIndex].pathSlot * 2 + 1] - pathTimes[actors[actorIndex].pathSlot * 2]) >> 1) - (gameTime - pathTimes[actors[actorIndex].pathSlot * 2]);
        if (offset < 0)
            offset = -offset;
        int result = 600 + offset * 2;
        // This only fires if 600 + offset * 2 overflows.
        if (result < 600)
            result = 600;
        return result;
    }

    private static void chooseNextMove() {
        // Autopilot in serve mode 2 ends the aim instead of choosing a move.
        if (serveMode == 2 && autoPilot) {
            serveMode = 0;
            autoPilot = false;
            return;
        }
        if (serveMode == 0 || actors[0].posX < 0) {
            if (pathPoints[actors[0].pathSlot * 3 * 3 + 6 + 2] > 0)
                requestState(1, 3);
            else
                requestState(2, 3);
        }
    }

    private static void placeActor(int actorIndex, int controlY, int targetX, int targetZ, int duration) {
        if (actors[actorIndex].kind == 1) {
            // Maps slot s to 9 - s, so slots 4 and 5 swap.
            actors[0].pathSlot = 5 - (actors[0].pathSlot - 4);
            if (actors[0].pathSlot == actors[0].trailSlot)
                actors[0].trailSlot = -1;
        }
        // Each path slot takes 9 ints: start x/y/z at 0-2, control x/y at 3-4, end x/y/z at 6-8;
        // pathTimes keeps its start and end time.
        pathPoints[actors[actorIndex].pathSlot * 3 * 3] = actors[actorIndex].posX;
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 1] = actors[actorIndex].posY;
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 2] = actors[actorIndex].posZ;
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 6] = targetX;
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 6 + 1] = 0;
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 6 + 2] = targetZ;
        // The control point's x sits halfway between start and target.
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 3] = actors[actorIndex].posX + ((targetX - actors[actorIndex].posX) >> 1);
        pathPoints[actors[actorIndex].pathSlot * 3 * 3 + 3 + 1] = controlY;
        pathTimes[actors[actorIndex].pathSlot * 2] = gameTime;
        pathTimes[actors[actorIndex].pathSlot * 2 + 1] = pathTimes[actors[actorIndex].pathSlot * 2] + duration;
    }

    private static int[] getPathPoint(int actorIndex, int time) {
        return interpolatePath(actorIndex, time, actors[actorIndex].pathSlot, false);
    }

    // Quadratic curve in x/y through the control point, linear in z, in 8-bit fixed point.
    private static int[] interpolatePath(int actorIndex, int time, int slot, boolean reverse) {
        int duration = pathTimes[slot * 2 + 1] - pathTimes[slot * 2];
        int elapsed;
        // Before the segment starts, or exactly at its start, there is no point to report.
        if ((elapsed = time - pathTimes[slot * 2]) <= 0)
            return null;
        int startX = pathPoints[slot * 3 * 3];
        int startY = pathPoints[slot * 3 * 3 + 1];
        int startZ = pathPoints[slot * 3 * 3 + 2];
        int ctrlX = pathPoints[slot * 3 * 3 + 3];
        int ctrlY = pathPoints[slot * 3 * 3 + 3 + 1];
        int endX = pathPoints[slot * 3 * 3 + 6];
        int endY = pathPoints[slot * 3 * 3 + 6 + 1];
        int endZ = pathPoints[slot * 3 * 3 + 6 + 2];
        // Past the end of the path, only the end point is returned, and only while the actor's
        // last x, y and z all differ from it; reverse lookups get null.
        if (elapsed > duration) {
            if (reverse)
                return null;
            if (actors[actorIndex].prevX != endX && actors[actorIndex].prevY != endY && actors[actorIndex].prevZ != endZ)
                return new int[] { endX, endY, endZ };
            return null;
        }
        // Progress t runs 0..256, so the three Bezier weights always sum to 65536 and the >>16
        // undoes that scale; e.g. elapsed 300 of 600 gives t=128 and weights 16384, 32768 and
        // 16384.
        int t = elapsed * 256 / duration;
        int w0 = (256 - t) * (256 - t);
        int w1 = 2 * (256 - t) * t;
        int w2 = t * t;
        int x = (w0 * startX + w1 * ctrlX + w2 * endX) >> 16;
        int y = (w0 * startY + w1 * ctrlY + w2 * endY) >> 16;
        int z = startZ + (endZ - startZ) * elapsed / duration;
        return new int[] { x, y, z };
    }

    private static void addEffect(int actorIndex, int age, int dx, int dy, int extra) {
        // Each actor owns a ring of 10 trail entries of 6 ints, matching the size of effectData
        // built in startLevel.
        if (++actors[actorIndex].effectIndex >= 10)
            actors[actorIndex].effectIndex = 0;
        int index = actorIndex * 10 * 6 + actors[actorIndex].effectIndex * 6;
        effectData[index] = age;
        effectData[index + 1] = actors[actorIndex].posX + dx;
        effectData[index + 2] = actors[actorIndex].posY + dy;
        effectData[index + 3] = actors[actorIndex].posZ;
    }

    /**
     * Unloads the same groups that startLevel loads.
     */
    private static void releaseResources() {
        unloadImageGroup(worldImageGroups[currentWorld]);
        unloadImageGroup(13);
        unloadImageGroup(2);
        unloadImageGroup(0);
        unloadImageGroup(11);
        unloadText(3);
        actorPoints = null;
        drawOrder = null;
        effectData = null;
        sinTable256 = null;
        firstByteTable = null;
        secondByteTable = null;
    }

    private static void startLevel() {
        currentWorld = worldIndex % worldCount;
        // The level is stored in the options before its resources are loaded.
        saveData[21] = (byte) currentWorld;
        saveOptions();
        unloadText(1);
        unloadImageGroup(3);
        loadImageGroup(worldImageGroups[currentWorld]);
        loadImageGroup(13);
        loadImageGroup(2);
        loadImageGroup(0);
        loadImageGroup(11);
        loadText(3);
        stageIndex = 0;
        opponentSet = 0;
        drawOrder = new int[5];
        actorPoints = new int[10];
        // drawOrder holds 5 entries, so actorCount must not exceed 5.
        for (int slot = 0; slot < actorCount; slot++)
            drawOrder[slot] = slot;
        effectData = new int[actorCount * 10 * 6];
        buildScene();
        rallyActive = true;
        topBonusCount = 0;
        targetPoints = 0;
        specialPoints = 0;
        // Far in the past, so checks on elapsed time treat these events as long over.
        bonusShownTime = -100000;
        stepStartTime = -100000;
        // A read failure is silently ignored, which leaves any table not yet allocated at null.
        try {
            openResource("b0", 0L);
            firstByteTable = new byte[256];
            for (int index = 0; index < 256; index++)
                firstByteTable[index] = dataStream.readByte();
            secondByteTable = new byte[256];
            for (int index = 0; index < 256; index++)
                secondByteTable[index] = dataStream.readByte();
            sinTable256 = new short[256];
            for (int index = 0; index < 256; index++)
                sinTable256[index] = dataStream.readShort();
            closeStream();
        } catch (Exception ex) {
        }
        gameState = 11;
        cameraLimitX = 12800;
        // Shifting binds after the subtraction, so level 2 with matchIndex 0 gives 1 + 4 = 5.
        servingSide = (opponentSet = 1 + (currentWorld - 1 << 2) + matchIndex);
        buildScene();
        playerScore = 0;
        opponentScore = 0;
        awardedBonus = 0;
        specialScored = false;
        String template = labels[100];
        String first = labels[86];
        String second = labels[86];
        if (worldIndex % worldCount != 0) {
            first = labels[86 + actors[4].character];
            second = labels[86 + actors[3].character];
        }
        String[] values = { first, second };
        drawWrappedText(0, new StringBuffer().append(replaceAllPlaceholders(template, values)).toString(), 255, 319, true);
        stopAllSounds();
        playSound(5, 1);
        // Talking starts 5000 ms from now.
        resultTime = clock + 3000 + 2000;
        nextMouthTime = clock + 3000 + 2000;
        fadeStartTime = clock;
        skipTime = clock + 1000;
        smoothY = 105472;
        pageIndex = 0;
        if (currentWorld == 0) {
            drawWrappedText(0, labels[135], 255, 319, true);
        }
        if (tournamentOver)
            for (int index = 0; index < actorCount; index++) {
                actors[index].visible = false;
                actors[index].posX = 0;
            }

        resetKeys();
    }

    private static void drawDigits(String text, int x, int y, int flags) {
        int offset = 0;
        // LEFT lays glyphs out rightwards from x; TOP or RIGHT lays them out leftwards, from the
        // last character.
        if ((flags & Graphics.LEFT) != 0) {
            for (int index = 0; index < text.length(); index++) {
                char ch = text.charAt(index);
                int glyph = -1;
                if (ch == '-')
                    glyph = 10;
                else if (ch == '+')
                    glyph = 11;
                else if (ch == 'x')
                    glyph = 12;
                else if (ch != ' ')
                    glyph = ch - 48;
                if (glyph != -1) {
                    drawSpriteClipped(86, x + offset, y, flags, 16, 22, glyph << 4, 0);
                    offset += 14;
                } else {
                    // Spaces only advance by 3 px, while glyphs advance by 14.
                    offset += 3;
                }
            }
            return;
        }
        if ((flags & (Graphics.TOP | Graphics.RIGHT)) != 0) {
            for (int index = text.length() - 1; index >= 0; index--) {
                char ch = text.charAt(index);
                int glyph = -1;
                if (ch == '-')
                    glyph = 10;
                else if (ch == '+')
                    glyph = 11;
                else if (ch == 'x')
                    glyph = 12;
                else if (ch != ' ')
                    glyph = ch - 48;
                if (glyph != -1) {
                    drawSpriteClipped(86, x + offset, y, flags, 16, 22, glyph << 4, 0);
                    offset -= 14;
                } else {
                    offset -= 3;
                }
            }
            return;
        }
    }

    private static void drawOverlay() {
        if (blinkOn)
            drawSprite(55, 0, 416, Graphics.BOTTOM | Graphics.LEFT, 0);
    }

    private static void awardBonus(int amount) {
        // Only an amount of exactly 500 counts towards the top bonus.
        if (amount == 500)
            topBonusCount++;
        bonusPoints = amount;
        bonusShownTime = clock;
    }

    private static void drawPopup(int amount) {
        // The popup stays hidden for the first 5000 ms of phase 11 after skipTime.
        if (gameState == 11 && clock - skipTime < 5000)
            return;
        int height = 32 + smallFont.getHeight() * lineCount;
        int remaining = amount + 750;
        int cappedHeight;
        // The box never grows taller than 351 px.
        if ((cappedHeight = height) > 351)
            cappedHeight = 351;
        if (amount != 0)
            height = ((cappedHeight - 56) * (500 - remaining) / 500 + 56) * 500 >> 8;
        if (height > cappedHeight)
            height = cappedHeight;
        // The box grows upwards from a fixed bottom edge at 403.
        int top = 403 - height;
        if (height > 28 || amount == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(39, top, 231, height);
            graphics.fillRect(11, top + 28, 287, height - 56);
            drawSprite(89, 11, top, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(89, 298, top, Graphics.TOP | Graphics.RIGHT, 1);
            drawSprite(89, 11, top + height, Graphics.BOTTOM | Graphics.LEFT, 3);
            drawSprite(89, 298, top + height, Graphics.BOTTOM | Graphics.RIGHT, 2);
            graphics.setColor(1415166);
            graphics.drawLine(39, top + 2, 270, top + 2);
            graphics.drawLine(13, top + 28, 13, top + height - 28);
            graphics.drawLine(39, top + height - 3, 270, top + height - 3);
            graphics.drawLine(295, top + 28, 295, top + height - 28);
            // The text is drawn only once the box has fully opened.
            if (height == cappedHeight) {
                graphics.setColor(0);
                drawLines(0, 27, top + 16, pageIndex * pageHeight);
            }
        }
        int offset;
        if ((offset = amount * 72 / 500) < 0)
            offset = 0;
        drawSprite(82, 352 + offset, 416, Graphics.BOTTOM | Graphics.RIGHT, 0);
        // Animate the speaker's mouth while the text is being read.
        if (clock - nextMouthTime > 0) {
            // The mouth moves for 600 ms per text line, switching every 64 to 191 ms; frame 3
            // leaves the mouth overlay undrawn.
            if (clock < resultTime + 600 * lineCount) {
                nextMouthTime += 64 + (nextRandomPositive() & 0x7f);
                mouthFrame = nextRandomPositive() & 0x3;
            } else {
                mouthFrame = 3;
            }
        }
        if (mouthFrame != 3)
            drawSprite(83 + mouthFrame, 352 + offset, 416, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawOverlay();
    }

    private static void renderFrame() {
        if (gameState < 10) {
            paintLevelScreen(-1);
            return;
        }

        if (gameState == 11) {
            if (clock - fadeStartTime < 1000) {
                for (int row = 0; row < 52; row++) {
                    for (int column = 0; column < 44; column++) {
                        int x = (column * 44) + 22;
                        int y = (row * 52) + 26;

                        // The divide comes before * 300, so at 500 ms a cell is 25 px wide. At
                        // 1000 ms cells reach 51 px, wider than their 44 px spacing, so neighbours
                        // overlap.
                        int width = (44 * (clock - fadeStartTime) / 1000 * 300) >> 8;
                        int height = (52 * (clock - fadeStartTime) / 1000 * 300) >> 8;
                        graphics.setColor(0x3b3bab);

                        graphics.fillRect(x - (width >> 1), y - (height >> 1), width, height);
                    }
                }

                return;
            } else if (clock - skipTime < 3000) {
                // The vertical offset moves from 188 to -192 over 3000 ms; at 1500 ms it is -2.
                int cameraOffset = (  (380)  -  ((380)  *  (clock - skipTime) / 3000)  ) -192;
                updateCamera(0, cameraOffset);
            }

            else if (!tournamentOver) {

                // The table index repeats every 360 * 16 = 5760 ms of gameTime, which must stay
                // non-negative for the index to be valid.
                updateCamera(sinTable[(gameTime >> 4) % 360] >> 4, -192);
            } else {

                updateCamera(0, -192);
            }
        } else if (serveMode == 2 && autoPilot || (actors[0].phase == 1)) {
            // A posX of zero counts as the positive side here and in the later side tests.
            if ((actors[0].posX < 0 ? -1 : 1) != (actors[3].posX < 0 ? -1 : 1) && lastHitter != 3) {
                updateCamera(10240, -192);
            } else if (lastHitter == 1) {
                updateCamera(10240, -192);
            } else {
                updateCamera(-10240, -192);
            }
        } else if (serveMode > 0) {
            followActor(0, 1);
        } else if (currentWorld == 6 &&  (gameTime - strikeStartTime) < 3500) {
            // Shift binds looser than plus, so the vertical argument is (-416 + swingOffsetY) <<
            // 8, not -416 plus a shifted offset.
            updateCamera( (strikerX << 8), -416 + swingOffsetY << 8) ;
        } else {
            followActor(0, 3);
        }

        // The index wraps to 0..255, so sinTable256 needs 256 entries; the second read is 64 steps
        // further along.
        sinValue =  sinTable256[cameraDepth & 0xFF];
        cosValue =  sinTable256[(cameraDepth + 64) & 0xFF];

        // Local copy of currentWorld, lowered by one when positive. It picks which scene extras are
        // drawn below, while currentWorld itself still picks the foreground tile and the sky
        // colour; currentWorld = 1 gives 0, which draws the scrolling sprites and the patrol.
        int sceneMode = currentWorld;
        if (sceneMode > 0) {
            sceneMode--;
        }

        int y = (((384) + cameraY) <<8);
        int height = 170<<8;

        for (int layer = 5; layer >= 0; layer--) {
            int yy = y >> 8;
            if (yy < 0) {
                yy = 0;
            }

            int rowY = height >> 8;

            // The strip height grows with the height already used and is capped at 34 px.
            int h = 170-rowY;
            if (h > 34) {
                h = 34;
            }

            int x = laneX(layer + 2);
            int terrainFrame = 96;

            if (yy < 416) {
                int tileWidth = getImageWidth(terrainFrame);

                // Brings x into (-tileWidth, 0] so tiling starts at or left of the screen edge.
                // tileWidth must be positive or one of these loops never ends.
                while (x > 0) {
                    x -= tileWidth;
                }

                while (x < -tileWidth) {
                    x += tileWidth;
                }

                while (x < 352) {
                    drawSpriteClipped(terrainFrame, x, yy, Graphics.TOP | Graphics.LEFT, tileWidth, h, 0, rowY);

                    x += tileWidth;
                }
            }

            if (!tournamentOver && layer == 3) {
                drawSprite(105, (laneX(layer + 3) + 352), ((y + 34 * 256) >> 8) - 10, Graphics.TOP | Graphics.HCENTER, 0);
            }

            height -= (34  *  256);
            y -= (34  *  256);
        }

        // The loop steps up once more after the last layer; this puts y back on the top layer's
        // row.
        y += 34  *  256;

        drawRepeatedTile(97, laneX(1), y >> 8);
        y -= 26  *  256;

        int x = laneX(0);
        int terrainFrame2 = worldGroundSprites[currentWorld];
        int height2 = getImageHeight(terrainFrame2);

        drawRepeatedTile(terrainFrame2, x, y >> 8);

        if (sceneMode == 0) {
            for (int index = 0; index < 16; index++) {
                if (index >= 8) {
                    spawnSlots[index] =  (spawnSlots[index] + ( (distanceStep  <<  2)  ));
                    if (spawnSlots[index] > 180224) {
                        spawnSlots[index] -= 180224;
                    }
                } else {
                    spawnSlots[index] =  (spawnSlots[index] +  ( -  (distanceStep  <<  2)  )  );
                    if (spawnSlots[index] < 0) {
                        spawnSlots[index] += 180224;
                    }
                }

                drawSprite(91 + ((hashInt(index) & 63) >> 4), x + (spawnSlots[index] >> 8), (y >> 8) - 54, Graphics.BOTTOM | Graphics.HCENTER, (index >= 8) ? 0 : 4);
            }
        }

        // Advances one step every 65536 / 400 = 163.84 ms; only steps 0 to 3 of 16 draw, so the
        // flash repeats about every 2621 ms.
        int blink = clock * 400 >> 16;
        int wheelFrame = (blink &= 15);

        if (wheelFrame < 4) {
            drawRepeatedTile(98 + wheelFrame, x, (y >> 8) - 13);
        }

        if (sceneMode == 0) {
            // patrolState works as a state: 0 moves right, 1 moves left, and 2 or more counts a
            // pause. patrolDirection keeps the last direction so the patrol resumes it once the
            // count passes 10000; with distanceStep 50 that is about 200 frames.
            int previousPosition = patrolX;
            if (patrolState < 2) {
                patrolDirection = patrolState;
            }

            if (patrolState == 0) {
                patrolX += distanceStep << 1;
                if (patrolX > 180224) {
                    patrolState = 1;
                }
            } else if (patrolState == 1) {
                patrolX -= distanceStep << 1;
                if (patrolX < 0) {
                    patrolState = 0;
                }
            } else {
                patrolState += distanceStep;
                if (patrolState > 10000) {
                    patrolState = patrolDirection;
                }
            }

            // crossing the middle of the track makes it pause for a while
            if (previousPosition >= 105600 && patrolX < 105600 || previousPosition <= 105600 && patrolX > 105600) {
                patrolState = 2;
            }

            // Unmirrored while moving left or pausing after a leftward run, mirrored otherwise, so
            // the sprite keeps facing its last direction during a pause.
            drawSprite(95, x + (patrolX >> 8), (y >> 8) - 20, Graphics.BOTTOM | Graphics.HCENTER, (patrolState != 0 && (patrolState < 2 || patrolDirection != 0)) ? 0 : 4);
        }

        if (sceneMode == 1 || sceneMode == 4) {
            int offsetY = sceneMode == 4 ? -38 : -40;
            short bouncer = 0;

            // bouncerData holds 5 records of 4 ints: position in 1/256 px, vertical offset,
            // direction 0 or 1, speed. Leaving 0..180224 flips the direction and draws a new speed
            // from 32 to 95.
            while (true) {
                short current = bouncer;
                if (current >= 5) {
                    break;
                }

                int direction = bouncerData[((current << 2)) + 2] == 0 ? -1 : 1;
                // Multiplication binds before the shift, so this is (direction * distanceStep
                // * speed) >> 8.
                bouncerData[current << 2] += (direction * ( (distanceStep  *  bouncerData[((current << 2)) + 3]) ) >> 8);

                if (bouncerData[current << 2] < 0 || bouncerData[current << 2] > 180224) {
                    bouncerData[((current << 2)) + 2] = 1 - bouncerData[((current << 2)) + 2];
                    bouncerData[((current << 2)) + 3] = 32 + ((nextRandomPositive() & 63));
                }

                int frame = 108;
                if (bouncerData[((current << 2)) + 1] == 0) {
                    frame++;
                }

                drawSprite(frame, (x + (bouncerData[current << 2] >> 8)), (y >> 8) + offsetY + bouncerData[((current << 2)) + 1] + 4, Graphics.BOTTOM | Graphics.HCENTER, bouncerData[((current << 2)) + 2] == 0 ? 0 : 4);
                bouncer = (short) (current + 1);
            }
        }

        y -= height2 << 8;
        graphics.setColor(worldSkyColors[currentWorld]);
        graphics.fillRect(0, 0, 352, y >> 8);

        if ((y >> 8) - 80 > 0) {
            graphics.setColor(3881899);
            // When gradientTop is zero or negative, this fill has no height and draws nothing.
            graphics.fillRect(0, 0, 352, ((y >> 8) - 80) - 128);

            // 16 bands of 8 pixels blending from the backdrop colour down to the sky colour
            int skyColor = worldSkyColors[currentWorld];
            int gradientTop = ((y >> 8) - 80) - 128;
            if (gradientTop < 416 && gradientTop + 128 >= 0) {
                // Steps are 1/16 of the gap to the sky colour, kept in 1/256 units; a red channel
                // of 0x7B gives (123 - 59) * 256 / 16 = 1024, four levels per band. The start
                // values match the 3881899 fill above.
                int redStep = ((skyColor >> 16 & 0xff) - 59 << 8) / 16;
                int greenStep = ((skyColor >> 8 & 0xff) - 59 << 8) / 16;
                int blueStep = ((skyColor & 0xff) - 171 << 8) / 16;
                int red = 15104;
                int green = 15104;
                int blue = 171 << 8;
                for (int bandY = gradientTop << 8; bandY < gradientTop + 128 << 8 && bandY >> 8 < 416; bandY += 2048) {
                    // red << 8 moves the integer part of the 1/256 value into bits 16 to 23;
                    // green's integer part already sits in bits 8 to 15.
                    graphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
                    // Each band is 9 px tall on an 8 px step, so neighbouring bands overlap by one
                    // row and leave no gaps.
                    graphics.fillRect(0, bandY >> 8, 352, 9);
                    red += redStep;
                    green += greenStep;
                    blue += blueStep;
                }
            }
        }

        if (sceneMode == 0 || sceneMode == 1 || sceneMode == 4) {
            int y2 = (y >> 8) - 160;

            int spriteX = 30;

            drawSprite(110, spriteX, y2, Graphics.VCENTER | Graphics.HCENTER, 0);

            if (y2 > 0 && y2 < 416) {
                for (int entry = 0; entry < animationSequence.length; entry += 2) {
                    int offset = 176 - animationSequence[entry + 1];
                    drawSprite(111 + animationSequence[entry], offset + 176, 208 + ((208 - y2) * offset) / 146, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
            }
        }

        if (!(sceneMode == 3 || sceneMode == 5)) {
            int range = (y >> 8) + 32 - cameraY;
            // range is the divisor for lift % range below, so a zero range is replaced to avoid an
            // ArithmeticException; a negative range is still allowed.
            if (range == 0) {
                range = 208;
            }

            for (int cloud = 0; cloud < 15; cloud++) {
                int speed = 64 + (cloud * 20);
                // Speed runs from 64 to 344; the slowest cloud moves gameTime / 512 px, covering
                // one 528 px lap in 270336 ms.
                int travel = hashInt(cloud + 2349) + (gameTime * speed >> 15);
                // The lift hash includes the lap number travel / 528, so each cloud takes a new
                // height every time it wraps.
                int lift = hashInt(cloud * 4 + (travel / 528) *  15 + 5890);
                int offsetX = (travel % 528) + 176;
                drawSprite(102, (x + offsetX) - 40, (y >> 8) - (lift % range), Graphics.BOTTOM | Graphics.RIGHT, 0);
            }
        }

        int pathStartA = -1;

        if (sceneMode == 1) {
            pathStartA = 0;
        } else if (sceneMode == 3) {
            pathStartA = firstPath[0] + 1;
        }

        if (pathStartA != -1) {
            // firstPath holds two lists, each headed by its length L; the second list starts at
            // firstPath[0] + 1. Records are 3 ints: flags, x offset, y offset. Flag bit 0 clips
            // at the strip bottom, bit 1 mirrors, bits 2 to 4 give the layer.
            for (int entry = pathStartA + 1; entry < (pathStartA + firstPath[pathStartA]); entry += 3) {
                int flags = firstPath[entry];
                int layer = flags >> 2 & 7;
                int clipped = flags & 1;
                int mirror = (flags & 2) != 0 ? 4 : 0;

                int spriteX = laneX(layer) + firstPath[entry + 1];
                int spriteY = (y >> 8) + firstPath[entry + 2] + height2;

                if (clipped != 0) {
                    setClipRect(0, 0, 352, (y >> 8) + height2);
                } else {
                    setClipRect(0, 0, 352, 416);
                }

                drawSprite(106, spriteX, spriteY, Graphics.BOTTOM | Graphics.LEFT, mirror);
            }

            // Restores the full 352x416 clip, which every later draw assumes.
            setClipRect(0, 0, 352, 416);
        }

        int pathStartB = -1;

        if (sceneMode == 3) {
            pathStartB = 0;
        } else if (sceneMode == 4) {
            pathStartB = secondPath[0] + 1;
        }

        if (pathStartB != -1) {
            for (int entry = pathStartB + 1; entry < (pathStartB + secondPath[pathStartB]); entry += 3) {
                int flags = secondPath[entry];
                int layer = flags >> 2 & 7;
                int mirror = (flags & 2) != 0 ? 4 : 0;

                drawSprite(107, laneX(layer) + secondPath[entry + 1], (y >> 8) + secondPath[entry + 2] + height2, Graphics.BOTTOM | Graphics.HCENTER, mirror);
            }
        }

        if (!tournamentOver) {
            drawSideIcons(laneX(2), (y >> 8) + height2 + 8 + 18);

            graphics.setColor(0);

            // perspective projection of the court outline
            for (int point = 0; point < (courtPoints.length >> 1) << 1; point += 2) {
                int lift = (-sinValue * ( ( 10  <<  8)  + (courtPoints[point + 1]) )) >> 8;
                int depth = (cosValue * ( ( 10 << 8)  + (courtPoints[point + 1]) )) >> 16;

                // A depth of exactly zero becomes 1 so the two divisions below cannot throw.
                if ((depth += 230) == 0) {
                    depth = 1;
                }

                // The multiply and shift happen before the divide: an offset of 2560 at depth 230
                // gives 2560 * 448 >> 8 = 4480, then 4480 / 230 = 19, so x = 195.
                screenPoints[point] =  (176 + (  ((courtPoints[point] - cameraX))  *  ( (28  *  16)  )  >> 8) / depth);
                screenPoints[point + 1] = (288 + cameraY) + ( (lift  <<  1)  ) / depth;
            }

            if (serveMode == 2 && autoPilot || (actors[0].phase == 1)) {
                // Bits 8 and 9 of specialDistance pick one of 4 quads, plus 4 on the positive side;
                // targetQuads holds 4 corner indices per quad, so it needs 32 entries. The quad is
                // filled as two triangles sharing the a-c diagonal.
                int quad = (specialDistance >> 8) & 3;
                if (lastHitter == 0) {
                    if ((actors[0].posX < 0 ? -1 : 1) > 0) {
                        quad += 4;
                    }
                } else if ((actors[lastHitter].posX < 0 ? -1 : 1) > 0) {
                    quad += 4;
                }

                int ax = screenPoints[targetQuads[quad <<2] << 1];
                int ay = screenPoints[(targetQuads[quad <<2] << 1) + 1];
                int bx = screenPoints[targetQuads[(quad <<2) + 1] << 1];
                int by = screenPoints[(targetQuads[(quad <<2) + 1] << 1) + 1];
                int cx = screenPoints[targetQuads[(quad <<2) + 2] << 1];
                int cy = screenPoints[(targetQuads[(quad <<2) + 2] << 1) + 1];
                int dx = screenPoints[targetQuads[(quad <<2) + 3] << 1];
                int dy = screenPoints[(targetQuads[(quad <<2) + 3] << 1) + 1];

                if (!(blinkOn || actors[0].phase != 1)) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(-65536);
                }

                fillTriangle(ax, ay, bx, by, cx, cy);
                fillTriangle(ax, ay, cx, cy, dx, dy);
            }

            int netBase = courtPoints.length;
            // The four net corners are stored after the courtPoints pairs, so screenPoints must
            // hold courtPoints.length + 8 ints.
            projectPoint(0, 480 * 16, -192 * 64, screenPoints, netBase);
            projectPoint(0, 480 * 16, 192 * 64, screenPoints, netBase + 2);
            projectPoint(0, 320 * 16, -192 * 64, screenPoints, netBase + 4);
            projectPoint(0, 320 * 16, 192 * 64, screenPoints, netBase + 6);

            // All but the last 8 courtLines entries are drawn here, before the actors; the last 4
            // are drawn after them so those segments overlap the actors.
            for (int line = 0; line < courtLines.length - 8; line += 2) {
                if (line < 6) {
                    graphics.setColor(-26880);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawLine(screenPoints[courtLines[line]], screenPoints[courtLines[line] + 1], screenPoints[courtLines[line + 1]], screenPoints[courtLines[line + 1] + 1]);
            }
        }

        if (sceneMode == 5) {
            strikerX = (sinTable[(scrollDistance >> 5) % 360] *  44  *  16  ) >> 18;
            swingOffsetX = 0;
            swingOffsetY = 0;

            if (actors[0].phase > 1) {
                if (actors[0].controlMode == 1) {
                    if ( (gameTime - strikeStartTime)  > 3500 && (gameTime - lastStrikeTime) > 20000) {
                        int distance = strikerX - (actors[0].posX >> 8);
                        if (distance < 0) {
                            distance = -distance;
                        }

                        int sinceStart = gameTime - pathTimes[actors[0].pathSlot <<1];
                        int sinceEnd = gameTime - pathTimes[(actors[0].pathSlot <<1) + 1];

                        // sinceStart - sinceEnd equals the track's end time minus its start time,
                        // so this tests the track's length, not how far along it gameTime is.
                        if (distance < 15 && (sinceStart - sinceEnd) > 700) {
                            strikeStartTime = gameTime;
                            lastStrikeTime = gameTime;
                        }
                    } else if ( (gameTime - strikeStartTime)  < 3500) {
                        int strikeTime = gameTime - strikeStartTime;

                        // t counts from 200 ms after the hit, up to 1300. The offset grows toward
                        // half the gap to actor 0 by t = 650 and then falls back to zero by t = 1300.
                        if (strikeTime > 200 && strikeTime < 1500) {
                            strikeTime -= 200;
                            int swing = (actors[0].posX - (strikerX <<  8)) * (strikeTime >> 1) / 650;

                            if (strikeTime > 650) {
                                swing = (actors[0].posX - (strikerX <<  8)) * (1300 - strikeTime >> 1) / 650;
                            }

                            swingOffsetX = swing >> 8;
                            int targetY = actors[0].screenY;
                            // t * 180 / 1300 sweeps the table index over 0..180 during the strike.
                            swingOffsetY = (sinTable[strikeTime * 180 / 1300 % 360] >> 8) * targetY >> 9;

                            for (int bolt = 0; bolt < 8; bolt++) {
                                graphics.setColor(nextRandomPositive() & 16777214);
                                graphics.drawLine(x + 352 + strikerX + swingOffsetX - 3 + (nextRandomPositive() & 7), (y >> 8) + swingOffsetY, actors[0].screenX, actors[0].screenY - 17);
                            }

                            // The ring grows from 0 to 49 px and restarts every 650 ms.
                            int ringSize = (strikeTime % 650) * 50 / 650;

                            graphics.setColor(16777215);
                            graphics.drawArc(actors[0].screenX - (ringSize >> 1), actors[0].screenY - 17 - (ringSize >> 1), ringSize, ringSize, 0, 360);
                            int boundIndex = actors[0].pathSlot * 3 * 3 + 6;
                            if ((pathPoints[boundIndex] < 0 ? -1 : 1) != (actors[lastHitter].posX < 0 ? -1 : 1)) {
                                int targetX = -pathPoints[boundIndex];
                                int start = pathTimes[actors[0].pathSlot <<1];
                                int end = pathTimes[(actors[0].pathSlot <<1) + 1];
                                int halfDuration = end - start >> 1;

                                int[] pathPoint = getPathPoint(0, gameTime + halfDuration);

                                if (pathPoint != null) {
                                    // Clearing trailSlot also stops the trail drawn for the ball
                                    // further down, which only runs while actors[0].trailSlot is
                                    // not -1.
                                    placeActor(0, 35840, targetX, -pathPoints[boundIndex + 2], 11 * 100);
                                    actors[0].trailSlot = -1;
                                    actors[0].pathStep = 0;
                                }
                            }
                        }
                    }
                }
            }

            drawSprite(71, (x + 352 + strikerX + swingOffsetX), (y >> 8) + swingOffsetY, Graphics.VCENTER | Graphics.HCENTER, 0);
        }

        // && binds tighter than ||, so state 2 always draws the drops and state 5 only with
        // matchIndex 1 or 2.
        if (sceneMode == 2 || sceneMode == 5 && (matchIndex == 1 || matchIndex == 2)) {
            for (int drop = 0; drop < 100; drop++) {
                // Each drop uses 3 ints: x and y in 1/256 px, and a layer that sets shade, speed
                // and length; the shade is capped at 255.
                int shade = 128 + (particles[drop * 3 + 2] << 4);
                if (shade > 255) {
                    shade = 255;
                }

                graphics.setColor(shade << 16 | shade << 8 | shade);

                particles[drop * 3] -= distanceStep << 2;
                particles[drop * 3 + 1] += distanceStep * (4 + particles[drop * 3 + 2]) << 2;

                if (particles[drop * 3] < 0) {
                    particles[drop * 3] += 180224;
                }

                // Parses as (416 - ((8 - layer) << 5)) << 8, so layer 0 wraps after 160 px and
                // layer 8 after 416 px.
                if (particles[drop * 3 + 1] > 416 - ((8 - particles[drop * 3 + 2]) << 5) << 8) {
                    particles[drop * 3 + 1] -= 416 * 256;
                }

                int dropX = laneX(particles[drop * 3 + 2]) + (particles[drop * 3] >> 8);
                int dropY = (y + particles[drop * 3 + 1]) >> 8;
                int length = 2 + (particles[drop * 3 + 2] << 1);

                graphics.drawLine(dropX, dropY, dropX - length / 10, dropY + (length * 5 / 10));
            }
        }

        if (tournamentOver) {
            // Starts 1000 ms after resultTime; while it is negative the banner scrolls but no page
            // or overlay is drawn.
            int creditsTime = (clock - resultTime) - 1000;
            if (gameState == 11) {
                gameState = 10;
            }

            graphics.setColor(3915263);
            graphics.fillRect(0, 0, 352, smallFont.getHeight() << 1);

            // Scrolls one pixel per 32 ms and wraps after the screen width plus the text width; at
            // creditsTime 0 the banner is already 93 px in.
            int scroll = (creditsTime + 3000 >> 5) % (352 + stringWidth(0, labels[151]));

            graphics.setColor(16777215);
            textStyle = 0;
            drawText(512, labels[151], 352 - scroll, 1, Graphics.TOP | Graphics.LEFT);

            int page = creditsTime / 5000;

            // Each page lasts 5000 ms. Captions are read from labels[152 + page], so with 163
            // labels finaleSequence can hold at most 11 pages.
            if (page < finaleSequence.length && creditsTime >= 0) {
                int pageTime = creditsTime % 5000;

                int pageKind = 1;
                int pageHeight;

                if (finaleSequence[page] == -1) {
                    pageKind = 3;
                    pageHeight = 84;
                } else if (finaleSequence[page] == -2) {
                    pageKind = 4;
                    pageHeight = 146;
                } else if (finaleSequence[page] >> 31 != 0) {
                    pageKind = 2;
                    pageHeight = getImageHeight(finaleSequence[page] & 0xfffffff);
                } else {
                    pageHeight = getImageHeight(8) + getImageHeight(58 + finaleSequence[page]);
                }

                // Rises from -pageHeight to 0 during the first 1000 ms, holds 0 until 4000 ms,
                // then falls back to -pageHeight by 5000 ms.
                int slide = -pageHeight + ((pageHeight * pageTime) / 1000);
                if (pageTime > 3000 + 1000) {
                    slide = -pageHeight * (pageTime - 1000 - 3000) / 1000;
                } else if (slide > 0) {
                    slide = 0;
                }

                setClipRect(0, 0, 352, 416 - 52);
                if (pageKind == 1) {
                    drawSprite(8, 176, 364 - slide, Graphics.BOTTOM | Graphics.HCENTER, 0);

                    int headOffset = -((getImageWidth(8) >> 1) - markerPoints[8]);
                    drawSprite(58 + finaleSequence[page], (176 - headOffset) - (getImageWidth(8) >> 1) + outlinePoints[(8 << 1)] - 1 - 3 - 13, (364 - slide) - outlinePoints[(8 << 1) + 1], Graphics.BOTTOM | Graphics.LEFT, 0);
                } else if (pageKind == 2) {
                    drawSprite(finaleSequence[page] & 0xfffffff, 176, 364 - slide, Graphics.BOTTOM | Graphics.HCENTER, 0);
                } else if (pageKind == 3) {
                    drawSideIcons(laneX(2), 330 - slide);
                } else if (pageKind == 4) {
                    drawSprite(1, 164, 364 - slide, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    drawSprite(65, 124, 304 - slide, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    drawSprite(4, 176, 364 - slide, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    drawSprite(65, 204, 292 - slide, Graphics.BOTTOM | Graphics.HCENTER, 0);
                }

                setClipRect(0, 0, 352, 416);

                // While the page is entering or leaving, the device vibrates every frame and dust
                // is drawn along the clip edge.
                if (slide < 0) {
                    vibrate(100);
                    for (int dust = 0; dust < 16; dust++) {
                        drawSprite(((nextRandomPositive() % 3)  + ( 76 +3)) , 144 + (dust << 2), 361 + (nextRandomPositive() % 6), Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                }

                graphics.setColor(16777215);
                textStyle = 0;
                drawText(512, labels[page + 152], 176, 1 + smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            } else if (creditsTime >= 0) {
                drawOverlay();
            }

            return;
        }

        for (int actor = 0; actor < actorCount; actor++) {
            projectPoint(actors[actor].posX, actors[actor].posY, actors[actor].posZ, actorPoints, actor <<1);
            actors[actor].screenX = actorPoints[actor <<1];
            actors[actor].screenY = actorPoints[(actor <<1) +1] + 5;
        }

        // insertion sort of the draw order by depth
        for (int sorted = 1; sorted < actorCount; sorted++) {
            int current = drawOrder[sorted];
            int slot = sorted;

            while (actors[drawOrder[slot - 1]].posZ > actors[current].posZ) {
                drawOrder[slot] = drawOrder[slot - 1];

                slot--;
                if (slot <= 0) {
                    break;
                }
            }

            drawOrder[slot] = current;
        }

        if (actors[0].visible) {
            projectPoint(actors[0].posX, 0, actors[0].posZ, shadowPoint, 0);
            drawSprite(49, shadowPoint[0], shadowPoint[1] + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
        }

        if (tutorialStep != -1 && blinkOn && tutorialStep < 4) {
            projectPoint(-240 * 64, 0, 100 * 64, labelPoints, 0);
            projectPoint(-80 * 64, 0, 100 * 64, labelPoints, 2);
            projectPoint(-240 * 64, 0, -100 * 64, labelPoints, 4);
            projectPoint(-80 * 64, 0, -100 * 64, labelPoints, 6);

            if ((buttonMask & 1) != 0) {
                drawLabelBox(labels[131], labelPoints[0], labelPoints[1]);
            }

            if ((buttonMask & 2) != 0) {
                drawLabelBox(labels[132], labelPoints[2], labelPoints[3]);
            }

            if ((buttonMask & 4) != 0) {
                drawLabelBox(labels[133], labelPoints[4], labelPoints[5]);
            }

            if ((buttonMask & 8) != 0) {
                drawLabelBox(labels[134], labelPoints[6], labelPoints[7]);
            }
        }

        for (int order = 0; order < actorCount; order++) {
            int actorIndex = drawOrder[order];

            if (actors[actorIndex].visible) {
                if (actors[actorIndex].kind == 2) {
                    // frameDelays holds 4 bytes per state and byte 2 is the base offset into
                    // frameLengths; the integer part of animTime picks the step. frameLengths
                    // stores frames counted from 1, hence the -1.
                    int bodyFrame = frameLengths[frameDelays[(actors[actorIndex].state << 2) + 2] + (actors[actorIndex].animTime >> 8)] - 1;
                    // Must be 0 or 1: the body is drawn on the pass equal to it and the head on
                    // the other pass, so 0 puts the head over the body and 1 puts it behind. Any
                    // other value draws the head twice and no body.
                    short headBehind = frameOrder[bodyFrame];

                    projectPoint(actors[actorIndex].posX, 0, actors[actorIndex].posZ, shadowPoint, 0);

                    if ((actors[actorIndex].posX < 0 ? -1 : 1) < 0) {
                        drawSprite(78, shadowPoint[0] - 2, shadowPoint[1], Graphics.VCENTER | Graphics.HCENTER, 0);
                    } else {
                        drawSprite(78, shadowPoint[0] - 4, shadowPoint[1], Graphics.VCENTER | Graphics.HCENTER, 0);
                    }

                    int bodyOffset;
                    int pass;
                    if ((actors[actorIndex].posX < 0 ? -1 : 1) < 0) {
                        bodyOffset = -((getImageWidth(14 + bodyFrame) >> 1) - jointPoints[bodyFrame]);
                        pass = 0;

                        do {
                            if ((pass - headBehind) == 0) {
                                drawSprite(14 + bodyFrame, actors[actorIndex].screenX + bodyOffset, actors[actorIndex].screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
                            }

                            if ((pass - headBehind) != 0) {
                                drawSprite(58 + actors[actorIndex].character, (actors[actorIndex].screenX + bodyOffset) - (getImageWidth(14 + bodyFrame) >> 1) + hitboxPoints[(bodyFrame << 1)] + 1, actors[actorIndex].screenY - hitboxPoints[(bodyFrame << 1) + 1], Graphics.BOTTOM | Graphics.HCENTER, 0);
                            }

                            pass++;
                        } while (pass < 2);
                    } else {
                        bodyOffset = -((getImageWidth(bodyFrame) >> 1) - markerPoints[bodyFrame]);
                        pass = 0;

                        do {
                            if ((pass - headBehind) == 0) {
                                drawSprite(bodyFrame, actors[actorIndex].screenX - bodyOffset, actors[actorIndex].screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
                            }

                            if ((pass - headBehind) != 0) {
                                drawSprite(58 + actors[actorIndex].character, (actors[actorIndex].screenX - bodyOffset) - (getImageWidth(bodyFrame) >> 1) + outlinePoints[(bodyFrame << 1)] - 1 - 3 - 13, actors[actorIndex].screenY - outlinePoints[(bodyFrame << 1) + 1], Graphics.BOTTOM | Graphics.LEFT, 0);
                            }

                            pass++;
                        } while (pass < 2);
                    }
                } else if (actors[actorIndex].kind == 1) {
                    if (actors[0].trailSlot != -1) {
                        int trail = 0;

                        // trail of earlier positions along the flight path
                        while (trail < 12) {
                            // 12 samples spread over the last 500 ms, using frames 50 to 54 from
                            // newest to oldest.
                            int trailDelay = trail * 500 / 12;
                            int[] point;

                            if ((point = interpolatePath(actorIndex, gameTime - trailDelay, actors[actorIndex].trailSlot, true)) != null) {
                                projectPoint(point[0], point[1], point[2], trailPoint, 0);
                                drawSprite(trail * 5 / 12 + 50, trailPoint[0], trailPoint[1] - 17, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }

                            trail++;
                        }
                    }

                    // absValue is needed because % keeps the sign of a negative spin; frames run
                    // 43 to 48.
                    drawSprite(43 + absValue((actors[actorIndex].spin >> 8) % 6), actors[actorIndex].screenX, actors[actorIndex].screenY, Graphics.BOTTOM | Graphics.HCENTER, 0);
                }

                for (int effect = 0; effect < 60; effect += 6) {
                    // effectData holds 60 ints per actor: 10 slots of age, x, y, z and the
                    // projected screen x and y, which are written back into the slot. A negative
                    // age marks an empty slot.
                    int slot = (actorIndex *  10  *  ( ( 5  +  1)  ) + effect);
                    if (effectData[slot] >= 0) {
                        projectPoint(effectData[slot + 1], effectData[slot + 2], effectData[slot + 3], effectData, slot + 4);
                        // The frame runs from 81 at age 0 to 80 at 325 and 79 at 650.
                        drawSprite((2 - ( ( 2  *  effectData[slot] ) / 650) + 79), effectData[slot + 4], effectData[slot + 5], Graphics.VCENTER | Graphics.HCENTER, 0);
                    }
                }
            }
        }

        graphics.setColor(0);

        for (int line = courtLines.length - 4; line < courtLines.length; line += 2) {
            graphics.drawLine(screenPoints[courtLines[line]], screenPoints[courtLines[line] + 1], screenPoints[courtLines[line + 1]], screenPoints[courtLines[line + 1] + 1]);
        }
        drawSprite(104, screenPoints[courtLines.length - 12], screenPoints[courtLines.length - 11], Graphics.BOTTOM | Graphics.HCENTER, 0);

        graphics.setColor(-1166541);

        // net mesh between the four projected corners
        int netStart = (courtPoints.length);
        int x0 = screenPoints[netStart];
        int y0 = screenPoints[netStart + 1];
        int x1 = screenPoints[netStart + 2];
        int y1 = screenPoints[netStart + 3];
        int x2 = screenPoints[netStart + 4];
        int y2 = screenPoints[netStart + 5];
        int x3 = screenPoints[netStart + 6];
        int y3 = screenPoints[netStart + 7];
        int divisions = 7;

        // 6 lines split the 0-1 and 2-3 edges into 7 parts; the loop below adds 2 lines across the
        // other pair.
        for (int step = 1; step < divisions; step++) {
            graphics.drawLine((x0 + (((x1 - x0)  * step) / divisions)), (y0 +  (( (y1 - y0)  * step) / divisions)), (x2 + ( ( (x3 - x2) * step) / divisions) ), (y2 +  (( (y3 - y2) * step) / divisions)));
        }

        for (int step = 1; step < 3; step++) {
            graphics.drawLine((x0 +   ( ( (x2 - x0) * step) / 3)), (y0 +  (( (y2 - y0) * step) / 3)), (x1 + ( ( (x3 - x1) *step) / 3) ), (y1 +  ( ( (y3 - y1) * step) / 3)));
        }

        graphics.setColor(0);

        drawSprite(103, screenPoints[courtLines.length - 10], screenPoints[courtLines.length - 9] + 4, Graphics.BOTTOM | Graphics.HCENTER, 0);

        if (serveMode == 2 && autoPilot) {
            int bonusElapsed = (gameTime - specialStart);

            // Both bounds are needed: they also keep bonusDuration above 1, so the division below
            // cannot be by zero.
            if (bonusElapsed > 0 && bonusElapsed < bonusDuration) {
                graphics.setColor(0);
                graphics.fillRect(10, 10, 352 - (10 + 10), 26);

                // The red part shrinks from 332 px to 0; halfway through bonusDuration it is 166
                // px.
                int spentWidth = bonusElapsed *  (352 - ((10 + 10))) / bonusDuration;
                graphics.setColor(-65536);
                graphics.fillRect(10, 10, (352 - (10 + 10)) - spentWidth, 26);

                graphics.setColor(-1);
                graphics.drawRect(10, 10, 352 - (10 + 10), 26);
            }
        }

        if (clock - bonusShownTime < 3000) {
            drawDigits(new StringBuffer().append("+").append(bonusPoints).toString(), 352 - 4, 4, Graphics.TOP | Graphics.RIGHT);
        }

        // clock - stepStartTime is negative while stepStartTime is still ahead of clock.
        if ((clock - stepStartTime < 0 || clock - stepStartTime > 3000 || blinkOn) && worldIndex != 0) {
            drawDigits(new StringBuffer().append(playerScore).append(" - ").append(opponentScore).toString(), 352 - 4, 416 - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (gameState == 11) {
            drawPopup(500 - ((clock - skipTime) - 3000 - 2000));
            drawOverlay();
        } else if (gameState == 12) {
            drawPopup(500 - (clock - stepStartTime));
        } else if (confirmed) {
            drawPopup(500 - (clock - tutorialTimer));
        }

        if ((clock - speedCodeTime) < 5 * 1000) {
            // gameSpeed is read as a fraction of 256, so 128 shows 50%.
            int percent = (100 * gameSpeed) / 256;
            drawText(16, new StringBuffer().append(percent).append('%').toString(), 1, 416 - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Box centred on (x, y), twice the text width wide and twice the larger half of the font
     * height tall: a 13 px font gives 7, so 14 px.
     */
    private static void drawLabelBox(String label, int x, int y) {
        int width = stringWidth(0, label);
        int height = getFontHeight(0) - (getFontHeight(0) >> 1);

        graphics.setColor(15345664);
        graphics.fillRect(x - width, y - height, width << 1, height << 1);

        graphics.setColor(16777215);
        graphics.drawRect(x - width, y - height, width << 1, height << 1);
        drawText(0, label, x, y + (getFontHeight(0) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
    }

    public GameScreen() {
        // false keeps normal key event delivery.
        super(false);
    }

    /**
     * Stores the midlet and this instance in statics, so the last one constructed wins; the thread
     * is created but not started here.
     */
    public GameScreen(GameMidlet main) {
        super(false);
        midlet = main;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * One frame of play in state 10, before run()'s tutorial and point-end checks, which read
     * what it leaves. The one call is updateActors(-1, -1): every actor; the arguments select
     * nothing.
     */
    private static void updateActors(int first, int last) {
        int step = distanceStep;
        Actor ball = actors[0];
        // Nobody has touched the ball since buildScene: no hit yet in this rally.
        if (lastHitter < 0 && ball.phase != 3) {
            resetRally();
        }
        // The computer's pair: its serve, then in the rally the receiver runs to the depth
        // (depthSign) where the ball comes down and its partner to the other one; a net player
        // jumps to a set from its partner.
        if (actors[3].visible && ball.visible && ball.phase != 3) {
            actors[3].tuningIndex = actors[3].character;
            actors[4].tuningIndex = actors[4].character;
            if (serveMode == 1 && !autoPilot) {
                if (actors[3].stateTime > 1000 && canActivate(3, step)) {
                    launchServe();
                }
            } else if (serveMode == 2 && !autoPilot && ball.posX > 0) {
                // A chance of 65535 beats any period: the jump comes once field 9 has passed.
                if (actors[3].state == 0 && canActivate(3, 65535)) {
                    requestState(3, 3);
                }
            } else if (serveMode == 2 && autoPilot && lastHitter == 3) {
                // ends its aim; the serve leaves below
                if (canActivate(3, step)) {
                    chooseNextMove();
                }
            } else if (serveMode == 0 && !autoPilot && ball.phase > 0) {
                int path = actors[0].pathSlot * 3 * 3;
                if (pathPoints[path + 6] > 0) {
                    int receiver = pathPoints[path + 6 + 2] > 0 ? 3 : 4;
                    for (int index = 3; index < 5; index++) {
                        int wanted = depthSign(pathPoints[path + 6]);
                        if (index != receiver) {
                            wanted = -wanted;
                        }
                        int at = actors[index].state == 2 ? actors[index].targetX : actors[index].posX;
                        if (depthSign(at) != wanted && canActivate(index, step)) {
                            chooseAction(index, wanted < 0 ? leftSide : rightSide, true);
                        }
                    }
                    if (lastHitter == 7 - receiver && depthSign(actors[receiver].posX) == 1 && actors[receiver].state == 0
                            && canActivate(receiver, step)) {
                        requestState(receiver, 3);
                    }
                }
            }
        }
        // The aim has been ended (chooseNextMove set serveMode 0): the serve leaves for the
        // centre of the quad renderFrame shows, on the receiving half, and the server's jump,
        // held during the aim, goes on where it stopped.
        if (ball.visible && ball.phase == 0 && serveMode == 0 && lastHitter > 0) {
            int server = lastHitter;
            pathTimes[actors[server].pathSlot << 1] += gameTime - specialStart;
            pathTimes[(actors[server].pathSlot << 1) + 1] += gameTime - specialStart;
            updateFrame(server);
            int quad = (specialDistance >> 8 & 3) + (actors[server].posX > 0 ? 4 : 0);
            int x = 0;
            int z = 0;
            for (int corner = 0; corner < 4; corner++) {
                int point = targetQuads[(quad << 2) + corner] << 1;
                x += courtPoints[point];
                z += courtPoints[point + 1];
            }
            if (x < 0) {
                x = -x;
            }
            x >>= 2;
            if (actors[server].team == 2) {
                x = -x;
            }
            // high enough to clear the net (top 7680) from behind the back line
            int controlY = ball.posY + 5120;
            if (controlY < 28160) {
                controlY = 28160;
            }
            placeActor(0, controlY, x, z / 4, computeDelay(server));
            ball.trailSlot = ball.pathSlot;
            ball.phase = 1;
            ball.hitType = 7;
            ball.controlMode = 0;
        }
        boolean aiming = serveMode == 2 && autoPilot;
        // The players; the server hangs while he aims.
        for (int index = 1; index < 5; index++) {
            Actor player = actors[index];
            if (!player.visible || aiming && index == lastHitter) {
                continue;
            }
            player.stateTime += step;
            if (player.state == 2) {
                // runs to targetX at 16 units a millisecond (10240, back court to net, in 640 ms)
                int move = player.targetX - player.posX;
                if (move > step << 4) {
                    move = step << 4;
                }
                if (move < -(step << 4)) {
                    move = -(step << 4);
                }
                moveActor(index, player.posX + move, player.posY, player.posZ);
                if (player.posX == player.targetX) {
                    setActorState(index, 0);
                }
            } else if (player.state == 3 || player.state == 4) {
                // the jump (setActorState) or the dash to the net (chooseAction) along its path
                if (gameTime - pathTimes[(player.pathSlot << 1) + 1] < 0) {
                    int[] point = getPathPoint(index, gameTime);
                    if (point != null) {
                        moveActor(index, point[0], point[1], point[2]);
                    }
                } else {
                    int x = pathPoints[player.pathSlot * 3 * 3 + 6];
                    int own = player.team == 1 ? -1 : 1;
                    // a running jump may end past the net: he lands on his own half
                    if (x * own < 2560) {
                        x = own * 2560;
                    }
                    moveActor(index, x, 0, pathPoints[player.pathSlot * 3 * 3 + 6 + 2]);
                    addEffect(index, 0, 0, 0, 0);
                    setActorState(index, 0);
                    // a server lands behind the back line and walks back in
                    if (player.state == 0 && (player.posX > 15360 || player.posX < -15360)) {
                        chooseAction(index, leftSide, false);
                    }
                }
            } else if (player.state == 1 && player.stateTime >= 300) {
                setActorState(index, 0);
            }
        }
        // The ball: held for the serve, hanging in the aim, or along its path.
        if (!ball.visible || serveMode == 1 || aiming) {
            return;
        }
        int oldX = ball.posX;
        int oldY = ball.posY;
        boolean landed = false;
        if (gameTime - pathTimes[(ball.pathSlot << 1) + 1] < 0) {
            int[] point = getPathPoint(0, gameTime);
            if (point != null) {
                moveActor(0, point[0], point[1], point[2]);
            }
        } else if (ball.posY != 0 || ball.phase != 3) {
            moveActor(0, pathPoints[ball.pathSlot * 3 * 3 + 6], 0, pathPoints[ball.pathSlot * 3 * 3 + 6 + 2]);
            landed = ball.phase != 3;
        }
        if (ball.phase == 3) {
            // dead: run() ends the point once the energy is gone
            ball.energy -= step * 6;
            return;
        }
        if ((oldX < 0) != (ball.posX < 0)) {
            ball.hitCount = 0;
        }
        if (ball.trailSlot != -1 && gameTime / 100 != (gameTime - step) / 100) {
            addEffect(0, 0, 0, 0, 0);
        }
        if (landed) {
            ball.phase = 3;
            ball.controlMode = 0;
            ball.landingType = lastHitter > 0 && actors[lastHitter].team != (ball.posX < 0 ? 1 : 2) ? 1 : 2;
            addEffect(0, 0, 0, 0, 0);
            placeActor(0, 2560, ball.posX, ball.posZ, 400);
            return;
        }
        // Touches: only a ball coming down, by a player on its half who did not touch it last;
        // during the toss only a jump meets it (the server's: the aim starts).
        if (!rallyActive || ball.posY >= oldY) {
            return;
        }
        for (int index = 1; index < 5; index++) {
            Actor player = actors[index];
            if (!player.visible || index == lastHitter || (player.posX < 0) != (ball.posX < 0)
                    || serveMode == 2 && player.state != 3) {
                continue;
            }
            // distance from his hands, 4608 above his feet; reach 4096
            int dx = ball.posX - player.posX;
            int dy = ball.posY - player.posY - 4608;
            int dz = ball.posZ - player.posZ;
            if (dx < -4096 || dx > 4096 || dy < -4096 || dy > 4096 || dz < -4096 || dz > 4096
                    || vectorLength(dx, dy, dz) > 4096) {
                continue;
            }
            if (serveMode == 2) {
                autoPilot = true;
                lastHitter = index;
                specialStart = gameTime;
                bonusDuration = 2500;
                // the server holds his pose while he aims
                clearFrame(index);
            } else {
                hitBall(index);
            }
            return;
        }
    }

    /**
     * A player touches the ball in the rally: a fourth touch on his side kills it; in the air
     * he spikes it over the net; from the back court he passes it up to his partner; at the
     * net, or on a block, he sends it back over.
     */
    private static void hitBall(int hitter) {
        Actor ball = actors[0];
        int state = actors[hitter].state;
        lastHitter = hitter;
        ball.phase = 2;
        ball.trailSlot = -1;
        ball.hitType = 7;
        if (++ball.hitCount > 3) {
            ball.phase = 3;
            ball.landingType = 2;
            ball.energy = 0;
            return;
        }
        if (state == 3) {
            // as fast as the jump was timed: 600 ms at its top
            hitOver(hitter, ball.posY + 5120, computeDelay(hitter));
            ball.trailSlot = ball.pathSlot;
            ball.hitType = 1;
            addEffect(0, 0, 0, 0, 0);
            return;
        }
        if (state != 4) {
            setActorState(hitter, 1);
        }
        int partner = actors[hitter].team == 1 ? 3 - hitter : 7 - hitter;
        if (state != 4 && depthSign(actors[hitter].posX) == -1 && actors[partner].visible) {
            placeActor(0, 40960, actors[partner].state == 2 ? actors[partner].targetX : actors[partner].posX,
                    actors[partner].posZ, 1700);
            ball.controlMode = 0;
        } else if (state == 4) {
            hitOver(hitter, ball.posY + 2560, 900);
        } else {
            hitOver(hitter, 35840, 1800);
        }
    }

    /**
     * Sends the ball over the net to one of the four spots of the other half: x 5120 (net) or
     * 15360 (back court), z 6400 or -6400. A control point at 20480 or more clears the net (top
     * 7680) from any spot inside the hitter's half (|x| <= 15360).
     */
    private static void hitOver(int hitter, int controlY, int duration) {
        if (controlY < 20480) {
            controlY = 20480;
        }
        int spot = nextRandomPositive();
        int x = (spot & 1) == 0 ? 5120 : 15360;
        if (actors[hitter].team == 2) {
            x = -x;
        }
        placeActor(0, controlY, x, (spot & 2) == 0 ? 6400 : -6400, duration);
        actors[0].controlMode = 1;
    }

    /**
     * States 10 to 12, after updateActors: ages the effects (renderFrame draws ages 0 to 974),
     * steps the players' animations (10 steps a second, less than one step a frame) through
     * their state's run of frameLengths, which ends at a 0 entry that renderFrame must never
     * read: states 0 and 2 start over, the others hold their last step. An animFrame of 0
     * (clearFrame) holds the pose. Spins a moving ball.
     */
    private static void advanceWorld(int step) {
        for (int index = 0; index < actorCount * 10 * 6; index += 6) {
            if (effectData[index] >= 0 && (effectData[index] += step) >= 975) {
                effectData[index] = -1;
            }
        }
        for (int index = 1; index < actorCount; index++) {
            Actor player = actors[index];
            if (player.animFrame != 0) {
                int advance = (step << 8) / 100;
                if (advance > 255) {
                    advance = 255;
                }
                player.animTime += advance;
                if (frameLengths[frameDelays[(player.state << 2) + 2] + (player.animTime >> 8)] == 0) {
                    if (player.state == 0 || player.state == 2) {
                        player.animTime = 0;
                    } else {
                        player.animTime = (player.animTime >> 8) - 1 << 8;
                    }
                }
            }
        }
        if (actors[0].phase < 3 && serveMode != 1 && !(serveMode == 2 && autoPilot)) {
            actors[0].spin += step << 3;
        }
    }

    /**
     * The ball's fields that buildScene leaves alone and run() reads at a point's end: no hit,
     * no landing yet. run() calls it before buildScene; updateActors while nobody has touched
     * the ball since buildScene (a match's first rally, the tutorial's balls).
     */
    private static void resetRally() {
        actors[0].hitType = 0;
        actors[0].landingType = 0;
    }

    /**
     * An aim ran out (run(), once): target 0 is actor 1's serve, 2 actor 3's. The ball drops
     * where it hung, on the server's half, with hitType still 0; the server lands. run() then
     * zeroes both energies, which ends the point against the server.
     */
    private static void resolveSpecial(int target, int unused) {
        moveActor(0, actors[0].posX, 0, actors[0].posZ);
        actors[0].phase = 3;
        actors[0].landingType = 2;
        actors[0].controlMode = 0;
        addEffect(0, 0, 0, 0, 0);
        moveActor(target + 1, actors[target + 1].posX, 0, actors[target + 1].posZ);
        setActorState(target + 1, 0);
    }

    // A player that reaches its end is no longer the current one, so nothing stops it again.
    private static final class MediaPlayerListener implements PlayerListener {
        public final void playerUpdate(Player player, String event, Object eventData) {
            if (PlayerListener.END_OF_MEDIA.equals(event) && currentPlayerIndex != -1 && player == players[shortTable[158 + currentPlayerIndex]]) {
                currentPlayerIndex = -1;
            }
        }
    }
}
