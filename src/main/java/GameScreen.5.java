import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static int readPosition;
    private static int readLength;
    private static byte[] paletteChunkTag = "PLTE".getBytes();
    private static byte[] dataChunkTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageData = new byte[33790];
    private static int imageDataLength;
    private static int imageDataPosition;
    private static byte[] inflateBuffer = new byte[33790];
    private static int[] offsetTable = new int[126];
    private static boolean[] soundLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentSoundIndex;
    private static int pendingSound;
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int clipState;
    private static int lastKey = -1;
    private static int heldKey = -1;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 352;
    private static int viewHeight = 416;
    private static int frameCounter;
    private static int cameraX3;
    private static byte[] saveData;
    private static short[] shortTable;
    private static byte defaultLevel;
    private static String[] menuStrings = new String[163];
    private static Graphics graphics;
    private static boolean flagJ;
    private static boolean needsRedraw;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean finished2;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean flagR;
    private static int activeButton;
    private static String dialogText;
    private static int[] menuStack = new int[5];
    private static int[] scrollStack = new int[5];
    private static int[] choiceIds = new int[11];
    private static int counterD;
    private static int counterE;
    private static int choiceCount;
    private static int counterG;
    private static int counterH;
    private static int counterI;
    private static int counterJ;
    private static int counterK;
    private static int counterL;
    private static int counterM;
    private static int counterN;
    private static int counterO;
    private static int[] indexesI;
    private static String[] namesB;
    private static int counterP;
    private static int lineCount;
    private static int pageCount;
    private static int counterS;
    private static int[] levelScores = new int[160];
    private static String[] levelNames = new String[160];
    private static String[] levelDescriptions = new String[160];
    private static int counterT;
    private static int counterV;
    private static int counterW;
    private static int counterX;
    private static int counterY;
    private static String pendingText;
    private static int counterAg;
    private static boolean flagS;
    private static int activeSlot;
    private static int activeValue;
    private static int animStep;
    private static int phase;
    private static boolean finished;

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
        if (flagO) {
            loadGroup(9);
            loadStrings(4);
            saveData[0] = 0;
            checkSelection(9);
            return;
        }
        // Number of visible rows in the 280-pixel menu area.
        counterM = 280 / getFontHeight(512);
        finished2 = false;
        counterD = -1;
        if (flagJ) {
            if (counterK != -1) {
                pushMenu(counterK);
                counterK = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        /* Load main menu */
        loadGroup(1);
        loadStrings(0);

        if (!flagR) {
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
            if (!flagR) {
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
                updateTitleFlags();
                updateNeighbourFlags();
                flagS = true;
                // Makes this menu rewrite happen only once.
                flagR = true;
            }
        }
        pushMenu(0);

        if (counterJ != -1) {
            pushMenu(counterJ);
            counterJ = -1;
        }
    }

    private static boolean advanceFrame() {
        if (flagO) {
            if (!flagQ && !flagP) {
                counterAg = -1;
                initTrigTables();
                loadSounds(0);
                loadStrings(0);
                loadGroup(1);
                loadGroup(13);
                playSound(0, 1);
                counterAg = cameraX3;
                flagQ = true;
            }
            needsRedraw = true;
            return true;
        }

        if (finished2) {
            return false;
        }

        // Scrolls the window so the selection counterE stays within counterI ..
        // counterI+counterM-1.
        while (counterI > counterE) {
            counterI--;
        }

        while ((counterI + counterM) <= counterE) {
            counterI++;
        }

        if (counterG == 0) {
            getFontHeight(512);
        }
        needsRedraw = true;
        return true;
    }

    // Opens a confirmation dialog for items that need one; returns true when the item may proceed.
    private static boolean checkSelection(int id) {
        // The second short of an item is 1 when it needs confirmation. While flagP is set, a
        // dialog is already open and items go straight through.
        short i = shortTable[322 + ((id << 2) + 1)];
        if (flagP || i != 1) {
            return true;
        }

        flagP = true;
        activeButton = id;

        dialogText = null;

        if (id == 1) {
            dialogText = menuStrings[75];
        }
        if (dialogText == null) {
            dialogText = replacePlaceholder(menuStrings[54], menuStrings[shortTable[322 + ((id << 2) + 3)]], 1);
        }

        drawWrappedText(512, dialogText, 264, 280, false);

        counterN = 0;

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
                    finished2 = true;
                }
                if (id == 5) {
                    destroyMidlet();
                }
                if (id == 13) {
                    popMenu();
                }
                if (id == 14) {
                    // Runs the item that asked for confirmation. flagP is still true here, so
                    // checkSelection lets it pass, and only then is the dialog closed.
                    activateItem(activeButton, 1);
                    flagP = false;
                }
                if (id == 15) {
                    flagP = false;
                }
                if (id == 7) {
                    // createRecord changes counterO, so the selected record is put back
                    // afterwards.
                    int charactersSlot = counterO;
                    for (int i = 0; i < 7; i++) {
                        createRecord(i);
                    }
                    counterO = charactersSlot;
                }
                if (id == 9) {
                    // A default of 0 falls back to volume 32, so sound is never restored as
                    // silent.
                    saveData[2] = defaultLevel;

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
                updateTitleFlags();
                activeValue = 0;
            }

            if (id == 0) {
                activeSlot = saveData[21];
                activeValue = saveData[22];
                // Packs slots 23 and 24, each offset by 127, into 16 bits, then takes the bytes
                // apart again. For example, 1 and 2 give 0x8081, and the high byte minus 127 is 1.
                // The low byte wraps back to 2. Slot activeSlot uses bytes 4+2*(activeSlot-1) and
                // the byte after it.
                saveData[4 + ((activeSlot - 1) << 1)] = (byte) ((((saveData[23] + 127 << 8) | (saveData[24] + 127)) >> 8) - 127);
                saveData[4 + ((activeSlot - 1) << 1) + 1] = (byte) (((saveData[23] + 127 << 8) | (saveData[24] + 127)) - 127);
                animStep = 0;
                pushMenu(9);
                phase = 3;
            }

            if (id == 12) {
                finished2 = true;
                finished = true;
                updateTitleFlags();
                updateNeighbourFlags();
            }
            resetKeys();
        }
    }

    private static void layoutCurrentMenu() {
        int someString;
        int type;
        int action;
        int menu = menuStack[counterD];
        // Menu descriptors are found through the offset table at 295 into the data at 169.
        short offset = shortTable[(menu) + 295];
        // A menu descriptor is the type (0 list, 1 text page, 2 level start), then a short, then a
        // count or text kind, then entries.
        counterG = shortTable[offset + 169];
        counterH = shortTable[offset + 169 + 1];
        choiceCount = 0;
        counterI = 0;
        if (counterG == 0) {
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
        } else if (counterG == 1) {
            String message = "";
            type = shortTable[offset + 169 + 2];
            action = shortTable[offset + 169 + 3];

            switch (type) {
                case 1:
                    someString = action;
                    message = menuStrings[someString];
                    if (menu == 3) {
                        message += "\n\n" + menuStrings[2];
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
            counterL = 0;
            choiceCount++;
        } else if (counterG == 2) {
            startLevel(menu);
        }
    }

    private static void pushMenu(int id) {
        // Stores the selection of the current level before going deeper. counterD is -1 when no
        // menu is open, and the stacks hold five levels.
        if (counterD >= 0) {
            scrollStack[counterD] = counterE;
        }
        counterD++;
        menuStack[counterD] = id;
        counterE = 0;
        layoutCurrentMenu();
    }

    private static void popMenu() {
        counterD--;
        counterE = scrollStack[counterD];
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
        int element = entry;

        short offset = shortTable[id + 295];

        // Shifts entries from index onward down by one, and the new entry takes the position of
        // afterElement. The count is unchanged, so the last entry is overwritten.
        for (i = shortTable[offset + 169 + 2] - 1; i > index; i--) {
            shortTable[offset + 169 + i + 3] = shortTable[offset + 169 + i + 2];
        }

        shortTable[offset + 169 + index + 3] = (short) element;
    }

    private static void checkUrlProperty() {
        boolean success = false;
        String url;

        url = midlet.getAppProperty("X-Mrg-GMG-URL");

        success = openUrl(url);
        if (success) {
            destroyMidlet();
        }
    }

    private static void drawScrollArrows(boolean top, boolean bottom) {
        int y = 415 - getFontHeight(512) + (getFontHeight(512) >> 1);
        int height = getFontHeight(512) >> 1;

        int k = height;
        int j = height;

        // A black arrow is drawn first, then a white one a pixel right and up, giving a shadow.
        graphics.setColor(0x000000);

        // top arrowheads
        if (top) {
            fillTriangle(176 - k, y - 1, 176, y - height - 1, 176 + k, y - 1);
        }

        // bottom arrowheads
        if (bottom) {
            fillTriangle(176 - j, y + 1, 176, y + height + 1, 176 + j, y + 1);
        }

        y--;

        graphics.setColor(0xffffff);
        if (top) {
            fillTriangle(177 - k, y - 1, 177, y - height - 1, 177 + k, y - 1);
        }
        if (bottom) {
            fillTriangle(177 - j, y + 1, 177, y + height + 1, 177 + j, y + 1);
        }
    }

    private static void drawSoftKeyLabels(int string2, int string3) {
        clipState = 0;
        graphics.setColor(7385061);
        if (string2 != -1) {
            drawText(512, menuStrings[string2], 5, 415 - getFontHeight(512), 20);
        }

        if (string3 != -1) {
            // Right edge at 347 leaves the same 5-pixel margin as the left label on the 352-wide
            // screen.
            drawText(512, menuStrings[string3], 347, 415 - getFontHeight(512), 24);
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

        if (indexesI == null) {
            indexesI = new int[5];
            namesB = new String[2];
        }

        DataInputStream dataInputStream;
        counterO = key;
        int i;
        byte[] dataBytes;
        // Each record is stored under "420" followed by its number.
        String recordName = "420" + counterO;
        dataBytes = readRecordStore(recordName);

        // A missing record is created with defaults, and the method reports false.
        if (dataBytes == null) {
            createRecord(key);
            return false;
        } else {
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(dataBytes));
                for (i = 0; i < (indexesI.length); i++) {
                    indexesI[i] = dataInputStream.readInt();
                }

                for (i = 0; i < namesB.length; i++) {
                    namesB[i] = dataInputStream.readUTF();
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
        // With no record selected (counterO < 0) nothing is written.
        if (counterO < 0) {
            return false;
        }
        try {
            bytestream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(bytestream);
            // Writes five ints and then two strings, the same order loadRecord reads.
            for (i = 0; i < (indexesI.length); i++) {
                dataStream.writeInt(indexesI[i]);
            }
            for (i = 0; i < namesB.length; i++) {
                dataStream.writeUTF(namesB[i]);
            }
        } catch (Exception E) {
            return false;
        }
        recordName = "420" + counterO;
        return writeRecordStore(recordName, bytestream.toByteArray());
    }

    private static void createRecord(int recordId) {
        int j;

        if (indexesI == null) {
            indexesI = new int[5];
            namesB = new String[2];
        }
        counterO = recordId;

        for (j = 0; j < 1; j++) {
            indexesI[1] = 1;
            indexesI[0] = 0;
            indexesI[2] = 0;

            namesB[0] = "";

            indexesI[4] = 0;

            // Creation time in seconds.
            indexesI[3] = (int) (System.currentTimeMillis() / 1000L);

            namesB[1] = "";
        }

        saveRecord();
    }

    private static String formatRecordSummary(int recordId) {
        StringBuffer stringbuffer;
        int ai;
        if (counterO != recordId) {
            loadRecord(recordId);
        }

        stringbuffer = new StringBuffer();
        for (ai = 0; ai < 1; ai++) {
            // Left text followed by '\025' makes drawWrappedText show this as two columns, with
            // indexesI[0] at the right.
            stringbuffer.append('\024');
            stringbuffer.append(indexesI[1]);
            stringbuffer.append(' ');
            stringbuffer.append(namesB[0]);
            stringbuffer.append('\025');
            stringbuffer.append(indexesI[0]);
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
            counterW = font;
            pendingText = text;
            counterX = width;
            counterY = height;
        }

        lineStart = -1;
        lastSpace = -1;
        // Alignment values are Graphics anchors: 17 is HCENTER|TOP, 20 is LEFT|TOP and 24 is
        // RIGHT|TOP.
        align = 17;

        for (i = 0; i < 160; i++) {
            levelNames[i] = null;
            levelDescriptions[i] = null;
        }

        System.gc();
        counterV = width;
        // Lines per page. For example, height 280 with a 20-pixel font gives 14. It is clamped to
        // 1 so a tiny area still shows a line.
        counterP = height / getFontHeight(font);
        if (counterP < 1) {
            counterP = 1;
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
                    newAlign = 20;
                    break;

                case '\026':
                    newAlign = 17;
                    break;

                case '\025':
                    // The first '\025' after left-aligned text is a column split, not an alignment
                    // change. It is treated as a space so a later width check can break there.
                    if (align == 20 && splitPos < 0) {
                        leftColumn = text.substring(lineStart + 1, i);
                        splitPos = i;
                        breakLine = 0;
                        currentCharacter = ' ';
                    } else {
                        newAlign = 24;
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
            } else if (breakLine == 0 && stringWidth2(font, text.substring(lineStart + 1, i + 1)) >= counterV) {
                breakLine = 1;

                // If the split line gets too wide, it breaks at the split point and the rest
                // continues right-aligned on the next line.
                if (splitPos >= 0) {
                    lineEnd = splitPos;
                    splitPos = -1;
                    newAlign = 24;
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
                    levelNames[lineCount] = leftColumn;
                    levelDescriptions[lineCount] = text.substring(splitPos + 1, lineEnd);
                    // Marks a two-column line. drawLines turns this value back into left alignment
                    // and draws levelDescriptions right-aligned. The value must stay outside the
                    // real anchor values 17, 20 and 24.
                    levelScores[lineCount] = -65535;
                    splitPos = -1;
                } else {
                    levelNames[lineCount] = text.substring(lineStart + 1, lineEnd);
                    levelScores[lineCount] = align;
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

                // counterT keeps the widest line measured. It is never reset here, so it only
                // grows across calls.
                if ((lineWidth = stringWidth2(font, levelNames[lineCount - 1])) > counterT) {
                    counterT = lineWidth;
                }
            }
        }

        pageCount = 0;
        // Rounds up. For example, 7 lines at 3 per page gives 3 pages.
        while (pageCount * counterP < lineCount) {
            pageCount++;
        }

        // Last usable start line. It is negative when everything fits on one page.
        counterS = lineCount - counterP;

        System.gc();
    }

    private static void drawLines(int fontType, int startXPos, int startYPos, int startLine) {

        int line;
        int lineFlags;

        int xPos = startXPos;
        int yPos = startYPos;

        boolean lineSeparator;

        for (line = startLine; line < (startLine + counterP) && line < lineCount; line++) {

            // Keeps reads inside the 160-entry line arrays.
            if (line < 0 || line >= 160) {
                continue;
            }

            lineFlags = levelScores[line];

            lineSeparator = false;
            // Two-column lines draw their second part right-aligned.
            if (lineFlags == -65535) {
                lineFlags = 20;
                lineSeparator = true;
            }

            xPos = startXPos;
            // Bit 1 is HCENTER and bit 8 is RIGHT, so x moves to the middle or right edge of the
            // text area to match the anchor.
            if ((lineFlags & 1) != 0) {
                xPos = startXPos + (counterV >> 1);
            }
            if ((lineFlags & 8) != 0) {
                xPos = startXPos + counterV;
            }

            drawText(fontType, levelNames[line], xPos, yPos, lineFlags);

            if (lineSeparator) {
                drawText(fontType, levelDescriptions[line], xPos + counterV, yPos, 24);
            }

            yPos += getFontHeight(fontType);
        }
    }

}
