import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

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
    private static int[] imageTags = new int[126];
    private static int pixelOffset;
    private static boolean[] soundLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static int currentPlayer;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundOn = false;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallPlainFont = Font.getFont(0, 0, 8);
    private static int pressedKey;
    private static int lastKey = -1;
    private static int repeatKey = -1;
    private static Graphics screenGraphics = null;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int screenWidth = 352;
    private static int screenHeight = 416;
    private static int centerX;
    private static int centerY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean paused;
    private static int tick;
    private static boolean redraw;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int frameCount;
    private static int[] keyCodes = new int[4];
    private static byte[] mapData;
    private static byte[] tileFlags;
    private static short[] resourceIndex;
    private static int[] levelOffsets;
    private static boolean loaded;
    private static byte language;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[163];
    private static int[] settings = new int[20];
    private static boolean[] unlocked = new boolean[110];
    private static boolean[] achievements = new boolean[20];
    private static int score = 0;
    private static boolean running;
    private static Graphics bufferGraphics;
    private static boolean initialized = false;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyFire;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean interrupted;
    private static boolean shown;
    private static boolean soundMuted;
    private static boolean introShown;
    private static boolean cheatMode;
    private static int menuIndex;
    private static String message;
    private static int[] highScores = new int[5];
    private static int[] highLevels = new int[5];
    private static int[] levelStars = new int[11];
    private static int menuTop;
    private static int menuCount;
    private static int menuScroll;
    private static int menuWidth;
    private static int menuHeight;
    private static int textScroll;
    private static int textLines;
    private static int textWidth;
    private static int textX;
    private static int textY;
    private static int popupTimer;
    private static int popupType;
    private static int[] lineBreaks;
    private static String[] menuItems;
    private static int level;
    private static int world;
    private static int lives;
    private static int bonus;
    private static int[] objectTypes = new int[160];
    private static String[] objectNames = new String[160];
    private static String[] objectTexts = new String[160];
    private static int objectCount;
    private static int selectedObject;
    private static int hintIndex;
    private static int hintTimer;
    private static int dialogTimer;
    private static int dialogState;
    private static String dialogText;
    private static int titleTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static int loadingStep;
    private static String statusText;
    private static int mapWidth;
    private static int[] mapColumns;
    private static int[] mapRows;
    private static int mapHeight;
    private static int tileSize;
    private static int layerCount;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerSpeed;
    private static int scrollX;
    private static int scrollY;
    private static short[] tileMap;
    private static byte[] collisionMap;
    private static byte[] triggerMap;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerState;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyType;
    private static int[] enemyState;
    private static int enemyCount;
    private static int itemCount;
    private static int bulletCount;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int playerFrame;
    private static int playerDirection;
    private static int playerHealth;
    private static int playerAnimTimer;
    private static int jumpHeight;
    private static int jumpTimer;
    private static int invincibleTimer;
    private static int comboCount;
    private static int comboTimer;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleLife;
    private static byte[] particleType;
    private static Random random;
    private static boolean updating;
    private static byte[] saveData;
    private static int[] savedScores;
    private static byte[] recordBuffer;
    private static int[] doorX;
    private static int[] doorY;
    private static int doorCount;
    private static int keyCount;
    private static int coinCount;
    private static int coinTotal;
    private static int timeLeft;
    private static int timeBonus;
    private static int levelTime;
    private static boolean levelComplete;
    private static boolean gameOver;
    private static boolean bossActive;
    private static int[] bossParts;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossState;
    private static int bossTimer;
    private static int shakeTimer;
    private static boolean shaking;
    private static int flashTimer;
    private static boolean flashing;
    private static boolean demoMode;
    private static int demoStep;
    private static int demoTimer;
    private static int[] platformX;
    private static int[] platformY;
    private static int platformCount;
    private static int[] switchStates;
    private static int[] switchTargets;
    private static int switchCount;
    private static int checkpointX;
    private static int checkpointY;
    private static int spawnX;
    private static int spawnY;
    private static int exitX;
    private static int exitY;
    private static int exitState;
    private static byte[] objectFlags;
    private static int[] projectileX;
    private static int[] projectileY;
    private static int[] projectileSpeedX;
    private static int[] projectileSpeedY;
    private static byte[] projectileType;
    private static byte[] projectileLife;
    private static byte[] effectType;
    private static byte[] effectFrame;
    private static int[] effectX;
    private static int effectCount;
    private static int projectileCount;
    private static int animationTick;
    private static int[] effectY;
    private static Actor[] actors = new Actor[5];
    private static int actorCount;
    private static int activeActor;
    private static byte difficulty;
    private static int stageIndex;
    private static boolean tutorial;
    private static int[] tutorialSteps;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static int volume;
    private static int soundIndex;
    private static int musicIndex;
    private static int loopCount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorBlink;
    private static int pageIndex;
    private static int pageCount;
    private static int arrowTimer;
    private static int logoTimer;
    private static int splashState;
    private static int creditsScroll;
    private static int creditsLength;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean confirmExit;
    private static boolean confirmRestart;
    private static int starsEarned;
    private static int starsTotal;
    private static int rankIndex;
    private static int lastScore;
    private static int bestScore;
    private static boolean newRecord;
    private static int[] scoreDigits;
    private static int[] timeDigits;
    private static int digitWidth;
    private static int digitHeight;
    private static int digitSpacing;
    private static int[] frameDurations;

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
        Image image;
        image = Image.createImage(data, 0, length);
        return image;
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
     * Tag 0 returns the group's first image from resourceIndex[group + 42]. Otherwise the scan
     * stops early at an entry tagged 15 and returns that index. On a match it returns the index
     * after the matching entry.
     */
    private static int findImage(int group, int tag) {
        int index = resourceIndex[group + 42];
        if (tag != 0) {
            int current;
            do {
                if ((current = imageTags[index]) == 15) {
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
        // resourceIndex[group + 27] and resourceIndex[group + 28] bound the group's image slots,
        // with the end excluded.
        int index = resourceIndex[group + 27];
        // Palettes are read once from resource "p". Each count and size is an unsigned byte, and
        // entry 0 of every palette stays 0 because it is not stored. If reading fails,
        // palettesLoaded stays false and the next call retries.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = resourceStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int size;
                    if ((size = resourceStream.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[i] = new short[size];
                    for (int j = 1; j < size; j++) {
                        palettes[i][j] = resourceStream.readShort();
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
            for (; index < resourceIndex[27 + (group + 1)]; index = nextImageIndex(index)) {
                loadImage(2, index);
            }
            // Not reached when loading throws, and any exception is dropped silently.
            closeResource();
        } catch (Exception e) {}
    }

    private static void unloadImageGroup(int group) {
        // Clearing the group's slots, including the first, lets the next loadImageGroup reload it.
        for (int i = resourceIndex[group + 27]; i < resourceIndex[27 + (group + 1)]; i++) {
            images[i] = null;
        }
    }
}
