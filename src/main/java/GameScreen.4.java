import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas and its own worker thread. All state is static and shared between run() and the
 * paint code, and run() both loads the data and drives every frame.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    /**
     * PNG chunk type names, kept as bytes so they can be compared with chunk data.
     */
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[33790];
    private static int imageLength;
    private static byte[] decodeBuffer = new byte[33790];
    private static Image[] images = new Image[126];
    private static VolumeControl volumeControl;
    private static int volumeLevel;
    /**
     * MIDP font constants: face proportional (64), style bold (1), and size small (8), medium (0)
     * or large (16).
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int currentSound;
    /**
     * -1 means no sound is queued or playing.
     */
    private static int queuedSound = -1;
    private static int playingSound = -1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int screenHeight = 416;
    private static int lastTime;
    private static int frameTick;
    private static int currentTime;
    private static int frameDelta;
    private static boolean selectionChanged;
    private static int selectionChangeTick;
    private static int textOffset;
    private static int textLineCount;
    private static int textTop;
    private static int textWidth;
    private static int textHeight;
    /**
     * Byte 2 is a flag cleared after loading, bytes 4 to 15 are level scores in pairs, byte 16 is
     * the unlock mask, bytes 17 to 20 are match results, and bytes 21 to 24 hold the level,
     * attempt count and current score.
     */
    private static byte[] saveData;
    private static byte[] headerData;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean initialized;
    private static byte savedFlag;
    private static DataInputStream dataStream;
    private static String[] texts = new String[163];
    /**
     * At most 20 key events are held per pass.
     */
    private static int[] keyQueue = new int[20];
    private static boolean[] keyHeld = new boolean[110];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean repaintRequested;
    private static boolean paintFinished;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean paused;
    private static boolean waitForPaint;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean showingSplash;
    private static boolean dialogOpen;
    private static boolean confirmPending;
    private static boolean exitPending;
    private static int menuTimer;
    private static String pendingTitle;
    private static int[] menuStack = new int[5];
    private static int[] menuItems = new int[11];
    private static int menuDepth;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuType;
    private static int highlightedItem;
    private static int nextScreen;
    private static int returnScreen;
    private static int sliderCursor;
    private static int dialogSelection;
    private static int loadedTable;
    private static int[] scoreTable;
    private static String[] scoreNames;
    private static int listSize;
    private static int sliderMax;
    private static int sliderValue;
    private static int messageFont;
    private static int messageWidth;
    private static int messageY;
    private static String messageText;
    private static int secondOfDay;
    private static int dayOfMonth;
    private static int month;
    private static int year;
    private static String formattedText;
    private static int timeZoneOffset;
    private static int cameraX;
    private static int selectedLevel;
    private static int[] smallLayout;
    private static int[] mediumLayout;
    private static int[] largeLayout;
    private static int zoom;
    private static int[] bonusTable;
    private static int[] lanePositions;
    private static int[] particles;
    private static int[] spawnSlots;
    private static int windOffset;
    private static int windSpeed;
    private static int windTarget;
    private static int[] firstPath;
    private static int[] secondPath;
    private static int[] clouds;
    private static int[] animationSequence;
    private static int scrollDistance;
    private static int markerPosition;
    private static int secondMarker;
    private static int markerSpeed;
    private static int markerState;
    private static int markerTimer;
    private static int[] effectTable;
    private static int[] effectState;
    private static byte[] smallByteTable;
    private static byte[] mediumByteTable;
    private static boolean effectActive;
    private static byte[] levelTiers;
    private static int[] rewardTable;
    private static byte[] rewardCounts;
    private static int[] rewardValues;
    private static int[] scoreWeights;
    private static int levelIndex;
    private static int levelCount;
    private static int attemptCount;
    private static int stateStartTick;
    private static int crowdLevel;
    private static int crowdTimer;
    private static boolean crowdCheering;
    private static boolean crowdBooing;
    private static int[] crowdState;
    private static int resultsSelection;
    private static int introStep;
    private static int introTimer;
    private static int introFrame;
    private static int tutorialStep;
    private static int tutorialRetryStep;
    private static boolean tutorialHint;
    private static int tutorialTimer;
    private static boolean specialReady;
    private static boolean rallyActive;
    private static int leftSide;
    private static int rightSide;
    private static int[] pathPoints;
    private static int[] pathState;
    private static int maxFaults;
    private static int lastHitter;
    private static int playerScore;
    private static int opponentScore;
    private static int gameMode;
    private static int specialState;
    private static int specialDistance;
    private static int specialStart;
    private static int specialLength;
    private static byte[] frameTable;
    private static int[] hitboxPoints;
    private static int[] outlinePoints;
    private static int[] jointPoints;
    private static int[] markerPoints;
    private static byte[] frameOrder;
    private static byte[] frameDelays;
    private static byte[] frameLengths;
    private static byte[] frameIndices;
    private static int[] stageLayout;
    private static int stageIndex;
    private static int stageLevel;
    private static int stageTimer;
    private static Actor[] actors = new Actor[5];
    private static int celebrationX;
    private static int celebrationCount;
    private static byte celebrationFrame;
    private static int celebrationTimer;
    private static boolean tournamentOver;
    private static int[] finaleSequence;
    private static int enabledActions;
    private static int gameState;
    private static boolean levelDone;
    private static boolean firstRun;
    private static int distance;
    private static int distanceStep;
    private static int previousDistance;
    private static int gameSpeed;
    private static int pageIndex;
    private static int summaryStart;
    private static int summaryShown;
    private static int resultTime;
    private static int skipTime;
    private static int finaleStart;
    private static int summaryStep;
    private static int summaryTick;
    private static int totalBonus;
    private static boolean specialPoint;
    private static boolean targetPoint;
    private static int specialPoints;
    private static int targetPoints;
    private static int bonusCount;
    private static int awardedBonus;
    private static int earnedBonus;

    public final void run() {
        initialized = false;
        loadedTable = -1;
        paintFinished = true;
        try {
            // The resource is read in a fixed order: 11 header bytes, 450 shorts, 27 ints, then
            // the texts. Changing that order shifts every later value. An IOException is
            // swallowed, so the tables may be left only partly filled.
            openStream("i", 0L);
            headerData = new byte[11];
            readBytes(0, 11, headerData);
            shortTable = new short[450];
            for (int index = 0; index < 450; index++) {
                shortTable[index] = dataStream.readShort();
            }
            intTable = new int[27];
            for (int index = 0; index < 27; index++) {
                intTable[index] = dataStream.readInt();
            }
            loadTexts();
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
            // Byte 2 is read once into savedFlag and then cleared in memory.
            savedFlag = saveData[2];
            saveData[2] = 0;
            timeZoneOffset = -1;
            initSound(2);
            initialized = true;
            preloadImages(4);
            showingSplash = true;
            nextScreen = -1;
            confirmPending = false;
            exitPending = false;
            highlightedItem = -1;
            returnScreen = -1;
            dialogOpen = false;
            firstRun = true;
            smallLayout = loadIntTable(0, 2571, 96, smallLayout);
            mediumLayout = loadIntTable(0, 2667, 144, mediumLayout);
            largeLayout = loadIntTable(0, 2811, 192, largeLayout);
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
            enabledActions = 255;
            // 256 is the neutral speed factor used for distanceStep.
            gameSpeed = 256;
            pageIndex = 0;
            selectedLevel = -1;
            fastWinIndex = 0;
            speedCodeTime = -5000;
            speedCodeIndex = 0;
            effectActive = false;
            levelIndex = -1;
            crowdLevel = 0;
            crowdTimer = 0;
            crowdCheering = false;
            crowdBooing = false;
            introStep = 0;
            introTimer = 0;
            introFrame = 0;
            cameraX = 0;
            // 12800 is the normal zoom; the special halves it.
            zoom = 12800;
            // + binds tighter than <<, so the whole sum -176 + randomInt() % 352 is shifted left
            // by 8.
            windOffset = -176 + randomInt() % 352 << 8;
            windSpeed = 0;
            windTarget = 0;
            scrollDistance = 0;
            markerPosition = -10000;
            secondMarker = -10000;
            markerSpeed = 0;
            markerState = 0;
            markerTimer = 0;
            tutorialStep = -1;
            tutorialRetryStep = 0;
            tutorialTimer = 0;
            leftSide = 1;
            rightSide = 2;
            maxFaults = 5;
            gameMode = 0;
            specialState = 0;
            specialDistance = 0;
            stageIndex = 0;
            stageLevel = 1;
            stageTimer = 0;
            for (int index = 0; index < 5; index++) {
                actors[index] = new Actor();
                actors[index].frame = 0;
                actors[index].frameTimer = 0;
                actors[index].animation = 0;
                actors[index].target = -1;
                actors[index].faults = 0;
                actors[index].hitType = 0;
                actors[index].hits = 0;
                actors[index].spin = 0;
                actors[index].height = 0;
                actors[index].verticalSpeed = 0;
            }
            stageLayout = loadIntTable(0, 2075, 440, stageLayout);
            hitCounts = new int[2];
            laneFlags = new int[8];
            sideFlags = new int[2];
            lanePositions = new int[8];
            for (int index = 0; index < lanePositions.length; index++) {
                // Lane i sits at i * 24 shifted left by 8, so lane 3 holds 72 << 8 = 18432.
                lanePositions[index] = index * 24 << 8;
            }
            effectTable = loadIntTable(0, 1955, 120, effectTable);
            effectState = new int[38];
            pathPoints = new int[54];
            pathState = new int[12];
            smallByteTable = loadByteTable(0, 2515, 24, smallByteTable);
            mediumByteTable = loadByteTable(0, 2539, 32, mediumByteTable);
            hitboxPoints = loadIntTable(0, 1091, 136, hitboxPoints);
            outlinePoints = loadIntTable(0, 1227, 104, outlinePoints);
            jointPoints = loadIntTable(0, 1331, 68, jointPoints);
            markerPoints = loadIntTable(0, 1399, 52, markerPoints);
            frameOrder = loadByteTable(0, 1074, 17, frameOrder);
            frameIndices = loadByteTable(0, 1024, 50, frameIndices);
            frameTable = loadByteTable(0, 1451, 5, frameTable);
            frameDelays = loadByteTable(0, 1456, 20, frameDelays);
            frameLengths = loadByteTable(0, 1476, 36, frameLengths);
            (levelTiers = new byte[10])[0] = 1;
            levelTiers[1] = 1;
            levelTiers[2] = 1;
            levelTiers[3] = 2;
            levelTiers[4] = 2;
            levelTiers[5] = 3;
            levelTiers[6] = 4;
            levelTiers[7] = 4;
            levelTiers[8] = 5;
            levelTiers[9] = 5;
            rewardTable = loadIntTable(0, 1744, 128, rewardTable);
            rewardCounts = loadByteTable(0, 1872, 7, rewardCounts);
            rewardValues = loadIntTable(0, 1879, 28, rewardValues);
            scoreWeights = loadIntTable(0, 1907, 20, scoreWeights);
            bonusTable = loadIntTable(0, 1927, 28, bonusTable);
            crowdState = new int[7];
            // x, y and type for each of the 100 background particles
            particles = new int[300];
            for (int index = 0; index < 100; index++) {
                // Coordinates are shifted left by 8 like the lanes. The type keeps the low three
                // bits, 0 to 7.
                particles[index * 3] = randomInt() % 704 << 8;
                particles[index * 3 + 1] = randomInt() % 416 << 8;
                particles[index * 3 + 2] = randomInt() & 7;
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
                    // (randomInt() % 58) * 6 is shifted by 9, so a remainder of 10 gives 60 << 9 =
                    // 30720. At least 58 distinct values exist, so 16 distinct slots can always be
                    // found.
                    slot = randomInt() % 58 * 6 << 9;
                    for (int previous = 0; previous < index; previous++) {
                        if (spawnSlots[previous] == slot) {
                            duplicate = 1;
                        }
                    }
                }
                spawnSlots[index] = slot;
            }
            firstPath = null;
            firstPath = loadIntTable(0, 1512, 128, firstPath);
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
            secondPath = loadIntTable(0, 1640, 104, secondPath);
            for (int index = 1; index < secondPath[0] + 1; index += 3) {
                secondPath[index + 1] += 352;
            }
            for (int index = secondPath[0] + 2; index < secondPath[0] + 2 + secondPath[secondPath[0] + 1]; index += 3) {
                secondPath[index + 1] += 352;
            }
            clouds = new int[20];
            for (int index = 0; index < 5; index++) {
                // Each cloud takes four ints: a position from randomInt() % 180224 (704 << 8), two
                // single-bit flags, and a value from 32 to 95.
                clouds[index << 2] = randomInt() % 180224;
                clouds[(index << 2) + 1] = randomInt() & 1;
                clouds[(index << 2) + 2] = randomInt() & 1;
                clouds[(index << 2) + 3] = 32 + (randomInt() & 0x3f);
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
        paused = false;
        waitForPaint = false;
        openMenu();
        requestRepaint();
        while (gameThread != null) {
            pollKeys();
            for (int index = 0; index < keyQueueSize; index++) {
                int keyCode = keyQueue[index];
                if (keyQueuePressed[index]) {
                    // keyHeld is indexed by key code, so every code must be below 110.
                    keyHeld[keyCode] = true;
                    if (!inGame) {
                        int key = keyCode;
                        if (dialogOpen) {
                            if (isKey(key, 262148)) {
                                selectMenuItem(14, 1);
                            }
                            if (isKey(key, 43)) {
                                selectMenuItem(15, 1);
                            }
                            // The dialog selection is kept within 0..listSize - 1.
                            if (isKey(key, 131072) && --dialogSelection < 0) {
                                dialogSelection = 0;
                            }
                            if (isKey(key, 131074) && ++dialogSelection >= listSize - 1) {
                                dialogSelection = listSize - 1;
                            }
                        } else if (showingSplash) {
                            // Dismissing the splash frees image group 9 before loading group 4.
                            if (isKey(key, 327690)) {
                                showingSplash = false;
                                freeImageGroup(9);
                                loadImageGroup(4);
                                openMenu();
                                requestRepaint();
                            }
                        } else {
                            switch (menuType) {
                                case 0:
                                    {
                                        int step = 0;
                                        if (isKey(key, 131072)) {
                                            step = -1;
                                        }
                                        if (isKey(key, 131074)) {
                                            step = 1;
                                        }
                                        // move on until an item with a zero flag is reached
                                        while (step != 0) {
                                            selectionChanged = true;
                                            selectionChangeTick = frameTick;
                                            // The selection wraps at both ends of the item list.
                                            if ((menuSelection += step) < 0) {
                                                menuSelection = menuItemCount - 1;
                                            }
                                            if (menuSelection >= menuItemCount) {
                                                menuSelection = 0;
                                            }
                                            short itemFlag;
                                            // Each menu item has four shorts starting at
                                            // shortTable[322 + item * 4], and the third is the
                                            // flag tested here; item 3 reads shortTable[336]. At
                                            // least one item must have a zero flag, or this loop
                                            // never stops.
                                            if ((itemFlag = shortTable[322 + ((menuItems[menuSelection] << 2) + 2)]) == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = menuItems[menuSelection];
                                        // Only these three keys select, with modes 1, 2 and 3. Any
                                        // other key stops after navigation.
                                        if (!isKey(key, 262148) && !isKey(key, 131087) && !isKey(key, 131089)) {
                                            break;
                                        }
                                        int mode = 1;
                                        if (!isKey(key, 262148)) {
                                            if (isKey(key, 131087)) {
                                                mode = 2;
                                            } else if (isKey(key, 131089)) {
                                                mode = 3;
                                            }
                                        }
                                        selectMenuItem(item, mode);
                                        break;
                                    }
                                case 1:
                                    {
                                        int currentMenu = menuStack[menuDepth];
                                        int sliderKey = key;
                                        int handled;
                                        // Menu 6 is the slider. Keys move sliderValue within
                                        // 0..sliderMax, confirm applies it and back closes it.
                                        // handled = 1 skips the back-key check below.
                                        if (currentMenu == 6) {
                                            int menuId = menuStack[menuDepth];
                                            int pressedKey = sliderKey;
                                            if (isKey(sliderKey, 131074)) {
                                                if (sliderValue < sliderMax) {
                                                    moveSlider(2);
                                                }
                                            } else if (isKey(pressedKey, 131072)) {
                                                if (sliderValue > 0) {
                                                    moveSlider(4);
                                                }
                                            } else if (isKey(pressedKey, 43)) {
                                                closeSlider();
                                            } else if (isKey(pressedKey, 262148)) {
                                                int selectedMenu = menuId;
                                                if (menuId == 6) {
                                                    applySlider();
                                                } else {
                                                    closeMenu();
                                                }
                                            }
                                            handled = 1;
                                        } else {
                                            handled = 0;
                                        }
                                        // Other menus of this type move sliderCursor, clamped to
                                        // 0..sliderMax, and still fall through to the back-key
                                        // check.
                                        if (handled == 0) {
                                            if (isKey(key, 131074)) {
                                                sliderCursor++;
                                            }
                                            if (isKey(key, 131072)) {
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
                                    if (!isKey(key, 131072) && !isKey(key, 131074)) {
                                        continue;
                                    }
                                    selectionChanged = true;
                                    selectionChangeTick = frameTick;
                                    continue;
                                default:
                                    break;
                            }
                            // At the top level, back selects item 11 once a game has started and
                            // item 5 before that. Deeper levels use item 13.
                            if (isKey(key, 43)) {
                                if (menuDepth == 0) {
                                    if (gameStarted) {
                                        selectMenuItem(11, 1);
                                    } else {
                                        selectMenuItem(5, 1);
                                    }
                                } else {
                                    selectMenuItem(13, 1);
                                }
                            }
                        }
                    } else {
                        int key = keyCode;
                        if (gameState == 5) {
                            if (isKey(key, 262148)) {
                                // The closing confirm counts only once summaryStep is 5,
                                // summaryTick is back at zero and 2000 ms have passed since
                                // summaryStart. Any earlier confirm goes to the else branch, which
                                // adds up the bonus.
                                if (summaryStep == 5 && summaryTick == 0 && currentTime - summaryStart >= 2000) {
                                    awardedBonus = 0;
                                    earnedBonus = 0;
                                    int won = 0;
                                    if (playerScore >= 5) {
                                        won = 1;
                                    }
                                    int matchWon = won;
                                    if (won != 0) {
                                        // Each won match is packed at bytes 17 onward, with the
                                        // player score in the high nibble and the opponent score
                                        // in the low one, so 5-3 becomes 0x53. Only the low four
                                        // bits of the opponent score are kept.
                                        saveData[17 + attemptCount] = (byte) (playerScore << 4 | opponentScore & 0xf);
                                        attemptCount++;
                                        saveData[22] = (byte) attemptCount;
                                        // Four won matches complete the level. attemptCount is
                                        // reset to zero below, so only bytes 17 to 20 are ever
                                        // written.
                                        if (attemptCount >= 4) {
                                            int tableIndex = levelIndex % levelCount;
                                            // Level scores take two offset bytes per level,
                                            // starting at byte 4. Level n uses bytes 4 + 2(n - 1)
                                            // and the next one, and the value is (hi + 127) << 8 |
                                            // (lo + 127). A score of 1000 is stored as hi = 3 -
                                            // 127 = -124 and lo = (byte)(1000 - 127) = 105, and it
                                            // decodes back to 768 | 232 = 1000. This needs
                                            // levelIndex % levelCount to be at least 1.
                                            int levelScore = saveData[4 + (levelIndex % levelCount - 1 << 1)] + 127 << 8
                                                    | saveData[4 + (levelIndex % levelCount - 1 << 1) + 1] + 127;
                                            Object unusedEntry = null;
                                            int unusedFlags = 0;
                                            int unusedCount = 0;
                                            int newScore = levelScore;
                                            Object unusedName = null;
                                            int table = tableIndex;
                                            if (loadedTable != table || scoreTable == null) {
                                                loadScoreTable(table);
                                            }
                                            int insertedAt = -1;
                                            int slot = 0;
                                            // The score table has a single slot. A new score
                                            // enters only if it is strictly higher than the stored
                                            // one, so an equal score leaves the entry unchanged.
                                            while (slot < 1) {
                                                if (newScore <= scoreTable[0]) {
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
                                                    timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, dayOfMonth, 1, secondOfDay * 1000)
                                                            / 1000;
                                                }
                                                // The second call converts the same instant to local
                                                // time, so the date text shows local date and time.
                                                setDateFromSeconds(now + timeZoneOffset);
                                                String template;
                                                formattedText = template = texts[51];
                                                insertNumber(1, year);
                                                insertNumber(2, month);
                                                insertNumber(3, dayOfMonth);
                                                // secondOfDay is split into hours, minutes and
                                                // seconds: 45296 gives 12, 34 and 56.
                                                insertNumber(4, secondOfDay / 3600);
                                                insertNumber(5, secondOfDay / 60 % 60);
                                                insertNumber(6, secondOfDay % 60);
                                                String dateText = formattedText;
                                                scoreTable[0] = newScore;
                                                scoreTable[1] = 0;
                                                scoreTable[2] = 0;
                                                scoreTable[3] = (int) (System.currentTimeMillis() / 1000L);
                                                scoreTable[4] = 0;
                                                scoreNames[0] = dateText;
                                                scoreNames[1] = "";
                                                insertedAt = 0;
                                                break;
                                            }
                                            int saveResult;
                                            if (insertedAt >= 0) {
                                                for (int entry = 0; entry < 1; entry++) {
                                                    if (scoreTable[0] == -1) {
                                                        int oldValue = scoreTable[4];
                                                    }
                                                    scoreTable[1] = 1;
                                                }
                                                saveScoreTable();
                                                saveResult = 0;
                                            } else {
                                                saveResult = -1;
                                            }
                                            int result = saveResult;
                                            // Level names start at text 77, indexed by levelIndex
                                            // % levelCount.
                                            String text = replacePlaceholder(texts[29], texts[77 + levelIndex % levelCount], 1);
                                            if (levelIndex % levelCount < 6) {
                                                // Completing a level below the sixth sets the unlock
                                                // bit of the following one in byte 16. With
                                                // levelIndex 2 and levelCount 7 that is bit 3, value
                                                // 8.
                                                saveData[16] = (byte) (saveData[16] | 1 << (levelIndex + 1) % levelCount);
                                                int nextName;
                                                // The next-level name is text 77 + level + 1, except
                                                // that index 83 is replaced by text 32.
                                                if ((nextName = 77 + levelIndex % levelCount + 1) == 83) {
                                                    nextName = 32;
                                                }
                                                text = new StringBuffer().append(text).append(replacePlaceholder(texts[30], texts[nextName], 1))
                                                        .toString();
                                            } else {
                                                // From the sixth level on, a completed level ends
                                                // the tournament instead of unlocking another.
                                                tournamentOver = true;
                                            }
                                            String scoreText = replacePlaceholder(texts[31],
                                                    new StringBuffer()
                                                    .append(saveData[4 + (levelIndex % levelCount - 1 << 1)] + 127 << 8
                                                    | saveData[4 + (levelIndex % levelCount - 1 << 1) + 1] + 127).toString(), 1);
                                            String fullText = new StringBuffer().append(text).append(scoreText).toString();
                                            if (result == 0) {
                                                // texts[33] is appended only when the score table
                                                // was written.
                                                fullText = new StringBuffer().append(fullText).append(' ').append(texts[33])
                                                        .toString();
                                            }
                                            drawWrappedText(0, fullText, 298, 288, true);
                                            celebrationFrame = 0;
                                            celebrationTimer = 0;
                                            celebrationX = randomInt() % 72;
                                            celebrationCount = randomInt() % 35 + 8;
                                            resultsSelection = 0;
                                            attemptCount = 0;
                                            saveData[22] = 0;
                                            gameState = 6;
                                            stopSound();
                                            playSound(4, 1);
                                        } else {
                                            gameState = 3;
                                        }
                                    } else {
                                        attemptCount = 0;
                                        saveData[22] = 0;
                                        // A lost match clears the attempt count and sets both
                                        // current-score bytes to -127, which decodes to 0.
                                        saveData[23] = -127;
                                        saveData[24] = -127;
                                        gameState = 7;
                                        introTimer = 0;
                                        stateStartTick = frameTick;
                                    }
                                    // Progress is stored before the match and level are reset, on
                                    // both the win path and the loss path.
                                    storeProgress();
                                    resetMatch();
                                    prepareLevel();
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
                                    earnedBonus = (earnedBonus = (earnedBonus += specialPoints * scoreWeights[2]) + targetPoints * scoreWeights[3]) + bonusCount * scoreWeights[4];
                                    // Only the part not yet awarded is added, so awardedBonus must
                                    // hold whatever was already counted into totalBonus.
                                    totalBonus += earnedBonus - awardedBonus;
                                    int levelScore = (saveData[4 + (levelIndex % levelCount - 1 << 1)] + 127 << 8
                                            | saveData[4 + (levelIndex % levelCount - 1 << 1) + 1] + 127) + (earnedBonus - awardedBonus);
                                    // Writes the updated level score back in the same two-byte
                                    // form it is read in. Bytes 23 and 24 get a copy for the
                                    // current match.
                                    saveData[4 + (levelIndex % levelCount - 1 << 1)] = (byte) ((levelScore >> 8) - 127);
                                    saveData[4 + (levelIndex % levelCount - 1 << 1) + 1] = (byte) (levelScore - 127);
                                    saveData[23] = (byte) ((levelScore >> 8) - 127);
                                    saveData[24] = (byte) (levelScore - 127);
                                    summaryStep = 5;
                                    summaryTick = 0;
                                    summaryStart = 0;
                                }
                            } else if (isKey(key, 43)) {
                                inGame = false;
                                openMenu();
                            }
                        } else if (gameState == 12 && (playerScore >= 5 || opponentScore >= 5)) {
                            if (isKey(key, 262148)) {
                                // Once the match is decided, confirm pages through the result
                                // text. After the last page it stops the match, plays sound 2 for
                                // a win or 3 for a loss, and opens the summary in state 5.
                                if (pageIndex < listSize - 1) {
                                    pageIndex++;
                                } else {
                                    pageIndex = 0;
                                    int won = 0;
                                    if (playerScore >= 5) {
                                        won = 1;
                                    }
                                    int matchWon = won;
                                    stopMatch();
                                    resetPlayers();
                                    if (matchWon != 0) {
                                        playSound(2, 1);
                                    } else {
                                        playSound(3, 1);
                                    }
                                    drawWrappedText(0, "", 298, getFontHeight(0) * 3 - 32, true);
                                    summaryStart = currentTime;
                                    summaryStep = 0;
                                    summaryTick = 0;
                                    totalBonus = 0;
                                    gameState = 5;
                                    requestRepaint();
                                }
                            } else if (isKey(key, 43)) {
                                inGame = false;
                                openMenu();
                            }
                        } else if (gameState == 6) {
                            // The results selection is kept within 0..listSize - 1.
                            if (isKey(key, 131072) && resultsSelection > 0) {
                                resultsSelection--;
                            }
                            if (isKey(key, 131074) && resultsSelection < listSize - 1) {
                                resultsSelection++;
                            }
                            if (isKey(key, 262148)) {
                                if (tournamentOver) {
                                    finishTournament();
                                    requestRepaint();
                                } else {
                                    int screen = 8;
                                    nextScreen = 8;
                                    levelDone = true;
                                    levelIndex++;
                                    saveData[21] = (byte) levelIndex;
                                    // Reaching levelIndex 6 sets levelCount to 7, which changes
                                    // every levelIndex % levelCount computed after this.
                                    if (levelIndex == 6) {
                                        levelCount = 7;
                                    }
                                    // Sets the unlock bit of the level just entered in byte 16.
                                    saveData[16] = (byte) (saveData[16] | 1 << levelIndex % levelCount);
                                    prepareLevel();
                                    gameState = 2;
                                    stateStartTick = frameTick;
                                    requestRepaint();
                                }
                            } else if (isKey(key, 43)) {
                                inGame = false;
                                openMenu();
                            }
                        } else if (gameState == 4) {
                            if (isKey(key, 262148)) {
                                finishTournament();
                            } else if (isKey(key, 131080)) {
                                inGame = false;
                                openMenu();
                            }
                        } else if (gameState == 7) {
                            if (isKey(key, 262148)) {
                                gameState = 2;
                                levelDone = true;
                            } else if (isKey(key, 131080)) {
                                inGame = false;
                                openMenu();
                            }
                        } else if (gameState < 10) {
                            int offset = 0;
                            if (gameState == 2) {
                                offset = 1;
                            }
                            handleLevelKeys(key, 9 - offset);
                        } else if (tutorialStep == -1 && !isKey(key, 262148) && isKey(key, 131080)) {
                            inGame = false;
                            openMenu();
                        } else if (gameState == 11) {
                            if (tournamentOver) {
                                // While the tournament is over, presses are ignored in the first
                                // 1000 ms after finaleStart and after the 3000 ms window has
                                // passed.
                                if (currentTime - finaleStart < 1000 || currentTime - skipTime >= 3000) {
                                    continue;
                                }
                                // Moving skipTime 5000 ms back makes currentTime - skipTime equal
                                // 5000, past the 3000 ms window, and restarts resultTime from now.
                                skipTime = currentTime - 3000 - 2000;
                                resultTime = currentTime;
                            }
                            // In state 11, keys do nothing during the first 1000 ms. A press
                            // inside the 3000 ms window only closes that window, and later
                            // confirms page on.
                            if (currentTime - finaleStart >= 1000) {
                                if (currentTime - skipTime < 3000) {
                                    skipTime = currentTime - 3000 - 2000;
                                    resultTime = currentTime;
                                    summaryShown = currentTime;
                                } else if (isKey(key, 262148)) {
                                    if (pageIndex < listSize - 1) {
                                        pageIndex++;
                                    } else {
                                        gameState = 10;
                                        if (gameMode == 0) {
                                            setTutorialStep(0, 0);
                                        } else {
                                            tutorialStep = -1;
                                            tutorialHint = false;
                                            enabledActions = 255;
                                        }
                                    }
                                }
                            }
                        } else if (gameState == 12) {
                            if (isKey(key, 262148)) {
                                if (pageIndex < listSize - 1) {
                                    pageIndex++;
                                } else {
                                    // After a normal point, the last page restarts the rally with
                                    // the default zoom and both markers back at -10000.
                                    pageIndex = 0;
                                    resetRally();
                                    specialReady = false;
                                    rallyActive = true;
                                    resetPositions();
                                    specialScored = false;
                                    zoom = 12800;
                                    markerPosition = -10000;
                                    secondMarker = -10000;
                                    gameState = 10;
                                }
                            }
                        } else if (gameState == 10) {
                            if (tournamentOver) {
                                if (!isKey(key, 262148)) {
                                    continue;
                                }
                                int sequenceStep;
                                // finaleSequence advances one entry every 5000 ms from resultTime.
                                // With 9 entries, a confirm after 45000 ms prepares the level
                                // again and clears tournamentOver.
                                if ((sequenceStep = (currentTime - resultTime) / 5000) >= finaleSequence.length) {
                                    prepareLevel();
                                    tournamentOver = false;
                                    levelDone = true;
                                }
                            }
                            int[] fastWinCode = {106, 102, 105, 105, 102, 106};
                            int[] speedCode = {92, 85, 98, 106, 98, 106, 85, 92};
                            // The index advances on every key in this state and resets on any
                            // mismatch, so the six codes must come one after another. The sixth
                            // sets playerScore to 5.
                            if (isKey(key, fastWinCode[fastWinIndex++])) {
                                if (fastWinIndex == 6) {
                                    playerScore = 5;
                                    fastWinIndex = 0;
                                }
                            } else {
                                fastWinIndex = 0;
                            }
                            // Eight matching keys in a row add 32 to gameSpeed, which wraps to 32
                            // once it passes 512. speedCodeTime records the moment of the change.
                            if (isKey(key, speedCode[speedCodeIndex++])) {
                                if (speedCodeIndex == 8) {
                                    speedCodeTime = currentTime;
                                    if ((gameSpeed += 32) > 512) {
                                        gameSpeed = 32;
                                    }
                                    speedCodeIndex = 0;
                                }
                            } else {
                                speedCodeIndex = 0;
                            }
                            // Each move key works only while its bit in enabledActions is set: 1,
                            // 2, 4 and 8 for the four moves and 0x10 for the special.
                            if (isKey(key, 102) && (enabledActions & 1) != 0) {
                                triggerMove(1, leftSide, false);
                            }
                            if (isKey(key, 104) && (enabledActions & 2) != 0) {
                                triggerMove(1, rightSide, true);
                            }
                            if (isKey(key, 99) && (enabledActions & 4) != 0) {
                                triggerMove(2, leftSide, false);
                            }
                            if (isKey(key, 101) && (enabledActions & 8) != 0) {
                                triggerMove(2, rightSide, false);
                            }
                            if (isKey(key, 131091) && (enabledActions & 0x10) != 0) {
                                // The special key uses a ready special in state 1. Otherwise it
                                // starts one, unless state 2 is already running with actor 0 at a
                                // non-negative position.
                                if (specialState == 1 && specialReady) {
                                    useSpecial();
                                } else if (specialState != 2 || actors[0].position < 0) {
                                    startSpecial();
                                }
                            }
                            // Confirm first pages through the current text. After the last page,
                            // only the listed steps advance: step 16 ends the tutorial and step 50
                            // returns to tutorialRetryStep.
                            if (tutorialStep != -1) {
                                if (isKey(key, 262148)) {
                                    if (pageIndex < listSize - 1) {
                                        pageIndex++;
                                    } else if (tutorialStep == 0) {
                                        setTutorialStep(1, 1);
                                    } else if (tutorialStep == 2) {
                                        setTutorialStep(3, 3);
                                    } else if (tutorialStep == 4) {
                                        setTutorialStep(5, 5);
                                    } else if (tutorialStep == 6) {
                                        setTutorialStep(7, 7);
                                    } else if (tutorialStep == 7) {
                                        setTutorialStep(8, 8);
                                    } else if (tutorialStep == 9) {
                                        setTutorialStep(10, 10);
                                    } else if (tutorialStep == 11) {
                                        setTutorialStep(12, 12);
                                    } else if (tutorialStep == 12) {
                                        setTutorialStep(13, 13);
                                    } else if (tutorialStep == 13) {
                                        setTutorialStep(14, 14);
                                    } else if (tutorialStep == 15) {
                                        setTutorialStep(14, 14);
                                    } else if (tutorialStep == 16) {
                                        // Ending the tutorial sets bit 1 in byte 16, moves to the
                                        // next level with a fresh attempt count, and enters state
                                        // 2.
                                        int screen = 8;
                                        nextScreen = 8;
                                        levelDone = true;
                                        levelIndex++;
                                        saveData[21] = (byte) levelIndex;
                                        saveData[16] = (byte) (saveData[16] | 2);
                                        attemptCount = 0;
                                        saveData[22] = (byte) attemptCount;
                                        gameState = 2;
                                        stateStartTick = frameTick;
                                        stopSound();
                                        playSound(1, 1);
                                        resetMatch();
                                        prepareLevel();
                                    } else if (tutorialStep == 50) {
                                        setTutorialStep(tutorialRetryStep, 50);
                                    }
                                } else if (isKey(key, 131080)) {
                                    inGame = false;
                                    openMenu();
                                }
                            }
                        }
                    }
                } else if (keyHeld[keyCode]) {
                    // A release only clears the held flag; it never triggers an action.
                    keyHeld[keyCode] = false;
                }
            }
            // The queue is emptied after every pass, so each key event is handled once.
            keyQueueSize = 0;
            // A null gameThread is the stop signal. It is checked between stages so the thread
            // returns without touching state after being stopped.
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                previousDistance = distance;
                // gameSpeed scales the frame time over 256: with frameDelta 40, speed 256 moves 40
                // and speed 384 moves 60.
                distanceStep = frameDelta * gameSpeed >> 8;
                distance += distanceStep;
                scrollDistance += distanceStep;
                // In mode 6, scrolling and the marker are wound back by the full step while within
                // 3500 of markerPosition, and the step itself is rescaled by the gap.
                if (gameMode == 6 && distance - markerPosition < 3500) {
                    int gap;
                    if ((gap = distance - markerPosition) < 0) {
                        gap = 0;
                    }
                    scrollDistance -= distanceStep;
                    markerPosition -= distanceStep;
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
                    // distance is rebuilt from previousDistance, so the rescaled step replaces the
                    // one added above.
                    distance = previousDistance + distanceStep;
                }
                if (gameState >= 10) {
                    if (gameState == 10) {
                        updateActors(-1, -1);
                        if (tutorialStep != -1) {
                            // Steps 1 and 3 enable only their own move once the actor reaches
                            // -5120 (-20 << 8), and advance once it reaches -15360 (-60 << 8).
                            if (tutorialStep == 1) {
                                if (actors[1].position >= -5120) {
                                    enabledActions = 1;
                                }
                                if (enabledActions == 1 && actors[1].position <= -15360) {
                                    setTutorialStep(2, 2);
                                }
                            } else if (tutorialStep == 3) {
                                if (actors[2].position >= -5120) {
                                    enabledActions = 4;
                                }
                                if (enabledActions == 4 && actors[2].position <= -15360) {
                                    setTutorialStep(4, 4);
                                }
                            } else if (tutorialStep == 5) {
                                // Steps 5, 8, 10 and 14 wait for actor 0 to run out of energy. A
                                // failure shows a text, restarts paging and goes to step 50.
                                if (actors[0].energy <= 0) {
                                    drawWrappedText(0, texts[139], 255, 319, true);
                                    pageIndex = 0;
                                    setTutorialStep(50, 4);
                                } else if (actors[0].hitType == 7) {
                                    setTutorialStep(6, 6);
                                }
                            } else if (tutorialStep == 8) {
                                if (actors[0].energy <= 0) {
                                    if (actors[0].landingType == 1) {
                                        setTutorialStep(9, 9);
                                    } else {
                                        drawWrappedText(0, texts[143], 255, 319, true);
                                        pageIndex = 0;
                                        setTutorialStep(50, 8);
                                    }
                                }
                            } else if (tutorialStep == 10) {
                                if (actors[0].energy <= 0) {
                                    if (actors[0].landingType == 1) {
                                        setTutorialStep(11, 11);
                                    } else {
                                        drawWrappedText(0, texts[143], 255, 319, true);
                                        pageIndex = 0;
                                        setTutorialStep(50, 10);
                                    }
                                }
                            } else if (tutorialStep == 14 && actors[0].energy <= 0) {
                                int side;
                                if (specialScored && ((side = actors[0].position) < 0 ? -1 : 1) < 0) {
                                    drawWrappedText(0, texts[149], 255, 319, true);
                                    pageIndex = 0;
                                    setTutorialStep(50, 15);
                                } else if (actors[0].hitType == 0) {
                                    drawWrappedText(0, texts[148], 255, 319, true);
                                    pageIndex = 0;
                                    setTutorialStep(50, 14);
                                } else {
                                    setTutorialStep(16, 16);
                                }
                            }
                        } else if (actors[0].faults > 3 || actors[0].energy <= 0) {
                            playSound(9, 1);
                            vibrate(125);
                            rallyActive = false;
                            specialPoint = false;
                            targetPoint = false;
                            int side;
                            // The sign of actors[0].position decides the point. Position 0 counts
                            // as positive, so a stop exactly at 0 scores for the player.
                            if (((side = actors[0].position) < 0 ? -1 : 1) > 0) {
                                playerScore++;
                                // At most one bonus applies per point, and hitType 1 takes
                                // priority over a set target.
                                if (actors[0].hitType == 1) {
                                    addBonus(250);
                                    specialPoint = true;
                                    specialPoints++;
                                } else if (actors[0].target != -1) {
                                    addBonus(500);
                                    targetPoint = true;
                                    targetPoints++;
                                }
                            }
                            int losingSide;
                            if (((losingSide = actors[0].position) < 0 ? -1 : 1) < 0) {
                                opponentScore++;
                            }
                            gameState = 12;
                            String resultText;
                            if (actors[0].hitType == 0) {
                                String template = !specialScored ? texts[101] : texts[102];
                                if (playerScore < 5 && opponentScore < 5) {
                                    template = new StringBuffer().append(template).append(' ').append(texts[103]).toString();
                                }
                                int sideSign;
                                if (((sideSign = actors[0].position) < 0 ? -1 : 1) < 0) {
                                    String partial;
                                    // Which name fills placeholder 1 and which fills placeholder 2
                                    // depends on the side.
                                    resultText = replacePlaceholder(partial = replacePlaceholder(template, texts[85], 1), texts[86 + actors[3].character], 2);
                                } else {
                                    String partial;
                                    resultText = replacePlaceholder(partial = replacePlaceholder(template, texts[86 + actors[3].character], 1), texts[85], 2);
                                }
                            } else if (actors[0].faults == 4) {
                                resultText = texts[130];
                            } else {
                                int pick = randomInt() % 3;
                                String name = texts[85];
                                String phrase;
                                // When pick is below 2 and the position side matches the last
                                // hitter's character group (below 10 on the negative side, 10 and
                                // up on the positive side), a phrase is taken from the 13 starting
                                // at text 104. Otherwise one of the 7 from text 117 is used.
                                if (pick < 2 && (actors[0].position < 0 && actors[lastHitter].character < 10 || actors[0].position > 0 && actors[lastHitter].character >= 10)) {
                                    if (actors[0].position < 0) {
                                        name = texts[86 + actors[lastHitter].character];
                                    }
                                    phrase = texts[104 + randomInt() % 13];
                                } else {
                                    if (actors[0].position > 0) {
                                        if (actors[0].velocity < 0) {
                                            name = texts[86 + actors[4].character];
                                        } else {
                                            name = texts[86 + actors[3].character];
                                        }
                                    }
                                    phrase = texts[117 + randomInt() % 7];
                                }
                                resultText = replacePlaceholder(phrase, name, 1);
                            }
                            String scoreLine = new StringBuffer().append(resultText).append("\n\n").append(playerScore).append(" - ").append(opponentScore)
                                    .toString();
                            // Before the match ends, a special or target prefix is added. At the
                            // end, the win or loss text is appended instead.
                            if (playerScore < 5 && opponentScore < 5) {
                                if (specialPoint) {
                                    scoreLine = new StringBuffer().append(texts[127]).append(' ').append(scoreLine).toString();
                                } else if (targetPoint) {
                                    scoreLine = new StringBuffer().append(texts[124 + randomInt() % 3]).append(' ').append(scoreLine)
                                            .toString();
                                }
                            } else {
                                int won = 0;
                                if (playerScore >= 5) {
                                    won = 1;
                                }
                                int matchWon = won;
                                scoreLine = new StringBuffer().append(scoreLine).append("\n\n")
                                        .append(matchWon != 0 ? texts[128] : texts[129]).toString();
                            }
                            drawWrappedText(0, scoreLine, 255, 319, true);
                            summaryStart = currentTime;
                            resultTime = currentTime;
                            summaryShown = currentTime;
                            pageIndex = 0;
                        }
                    }
                    if (specialState == 2 && specialReady) {
                        specialDistance += distanceStep;
                        // Once the distance since specialStart exceeds specialLength, the special
                        // resolves. Target is 0 when actor 0 is at a negative position and 2
                        // otherwise. Actor target + 1 and actor 0 both drop to zero energy, which
                        // ends the point on the next frame.
                        if (distance - specialStart > specialLength) {
                            int target = 0;
                            int side;
                            if (((side = actors[0].position) < 0 ? -1 : 1) > 0) {
                                target = 2;
                            }
                            resolveSpecial(target, 0);
                            actors[target + 1].energy = 0;
                            actors[0].energy = 0;
                            specialState = 0;
                            specialScored = true;
                        }
                        // The zoom is halved from the 12800 default while the special runs.
                        zoom = 6400;
                    }
                    advanceWorld(distanceStep);
                } else {
                    updateMenu(-1);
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
                    stopMatch();
                    resetLevel();
                    gameStarted = false;
                    inGame = false;
                    waitForPaint = false;
                    openMenu();
                    requestRepaint();
                }
            } else if (!isBusy()) {
                if (gameThread == null) {
                    return;
                }
                waitForPaint = false;
                inGame = true;
                if (!gameStarted) {
                    freeImageGroup(1);
                    loadImageGroup(0);
                    pendingTitle = null;
                    resetLevel();
                    gameStarted = true;
                    levelDone = false;
                    resetLevel();
                } else if (messageText != null) {
                    drawWrappedText(messageFont, messageText, messageWidth, messageY, false);
                }
                requestRepaint();
            }
            if (gameThread == null) {
                return;
            }
            // Blocks until paintFinished is set and no repaint was requested during the wait.
            // repaintRequested is cleared on each pass, so a request that arrives mid-wait forces
            // another pass.
            if (waitForPaint) {
                instance.paintFrame();
                // wait until the frame has been painted
                do {
                    repaintRequested = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintFinished || repaintRequested);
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
}
