import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colors;
    private static int crc;
    private static int bitDepth;
    private static int cameraY2;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[33790];
    private static byte[] backBuffer = new byte[33790];
    private static int imageWidth;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int cachedFontVersion = -1;
    private static int clipX = 0;
    private static int cameraX3;
    private static int clock;
    private static boolean paused;
    private static int bonus;
    private static int delay;
    private static int averageDelta;
    private static int gameTimer;
    private static byte[] saveData;
    private static byte[] dataBuffer;
    private static short[] shortTable;
    private static byte defaultLevel;
    private static DataInputStream dataStream;
    private static String[] labels = new String[163];
    private static boolean[] collisionFlags = new boolean[110];
    private static int activeKeyCount = 0;
    private static Graphics graphics;
    private static int lineSpacing;
    private static int lineCount;
    private static short[] cosTable;
    private static byte[] firstByteTable;
    private static byte[] secondByteTable;
    private static int levelDistance;
    private static int levelSpeed;
    private static byte[] levelResourceGroups;
    private static int activeSlot;
    private static int cycleLength;
    private static int activeValue;
    private static boolean autoPilot;
    private static boolean collisionEnabled;
    private static int[] actorBounds;
    private static int[] actorTimes;
    private static int actorCount;
    private static int[] drawOrder;
    private static int[] scratchIndexes;
    private static int bonusCounter;
    private static int comboCounter;
    private static int levelIndex;
    private static int bonusMode;
    private static int[] actorTuning;
    private static int levelProgress;
    private static int difficulty;
    private static int baseDifficulty;
    private static int[] effectData;
    private static Actor[] actors = new Actor[5];
    private static boolean endingFlag;
    private static int phase;
    private static int gameTime;
    private static int scrollLine;
    private static int lastHitTime;
    private static int nextMouthTime;
    private static int mouthFrame;
    private static int talkStartTime;
    private static int popupStartTime;
    private static int baseTime;
    private static int bonusPoints;
    private static int bonusShownTime;
    private static int minorBonusCount;
    private static int majorBonusCount;
    private static int topBonusCount;
    private static int resultCounter;
    private static boolean finishedFlag;

    private static boolean canActivate(int actorIndex, int threshold) {
        // Tuning records are 11 ints per entry: field 1 is the normal delay limit, field 5 (low 16
        // bits only) replaces it in bonus mode.
        int delayLimit = actorTuning[actors[actorIndex].tuningIndex * 11 + 1];
        if (bonusMode != 0)
            delayLimit = actorTuning[actors[actorIndex].tuningIndex * 11 + 5] & (char) -1;
        return shouldTrigger(actorIndex, threshold, delayLimit);
    }

    private static boolean shouldTrigger(int actorIndex, int chance, int period) {
        // Timing is always measured on actor 0's path, whichever actor is asked.
        int elapsed = gameTime - actorTimes[actors[0].pathSlot * 2];
        // The first 600 ms of a path never trigger.
        if ((elapsed -= 600) < 0)
            return false;
        if (bonusMode != 0 && elapsed < actorTuning[actors[actorIndex].tuningIndex * 11 + 9])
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
        int offset = ((actorTimes[actors[actorIndex].pathSlot * 2 + 1] - actorTimes[actors[actorIndex].pathSlot * 2]) >> 1) - (gameTime - actorTimes[actors[actorIndex].pathSlot * 2]);
        if (offset < 0)
            offset = -offset;
        int result = 600 + offset * 2;
        // This only fires if 600 + offset * 2 overflows.
        if (result < 600)
            result = 600;
        return result;
    }

    private static void chooseNextMove() {
        // Autopilot in bonus mode 2 ends the bonus instead of choosing a move.
        if (bonusMode == 2 && autoPilot) {
            bonusMode = 0;
            autoPilot = false;
            return;
        }
        if (bonusMode == 0 || actors[0].posX < 0) {
            if (actorBounds[actors[0].pathSlot * 3 * 3 + 6 + 2] > 0)
                requestState(1, 3);
            else
                requestState(2, 3);
        }
    }

    private static void placeActor(int actorIndex, int startY, int targetX, int pending, int duration) {
        if (actors[actorIndex].kind == 1) {
            // Maps slot s to 9 - s, so slots 4 and 5 swap.
            actors[0].pathSlot = 5 - (actors[0].pathSlot - 4);
            if (actors[0].pathSlot == actors[0].nextSlot)
                actors[0].nextSlot = -1;
        }
        // Each path slot takes 9 ints: start x/y/z at 0-2, control x/y at 3-4, end x/y/z at 6-8;
        // actorTimes keeps its start and end time.
        actorBounds[actors[actorIndex].pathSlot * 3 * 3] = actors[actorIndex].posX;
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 1] = actors[actorIndex].posY;
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 2] = actors[actorIndex].posZ;
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 6] = targetX;
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 6 + 1] = 0;
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 6 + 2] = pending;
        // The control point's x sits halfway between start and target.
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 3] = actors[actorIndex].posX + ((targetX - actors[actorIndex].posX) >> 1);
        actorBounds[actors[actorIndex].pathSlot * 3 * 3 + 3 + 1] = startY;
        actorTimes[actors[actorIndex].pathSlot * 2] = gameTime;
        actorTimes[actors[actorIndex].pathSlot * 2 + 1] = actorTimes[actors[actorIndex].pathSlot * 2] + duration;
    }

    private static int[] getPathPoint(int actorIndex, int time) {
        return interpolatePath(actorIndex, time, actors[actorIndex].pathSlot, false);
    }

    // Quadratic curve in x/y through the control point, linear in z, in 8-bit fixed point.
    private static int[] interpolatePath(int actorIndex, int time, int slot, boolean reverse) {
        int duration = actorTimes[slot * 2 + 1] - actorTimes[slot * 2];
        int elapsed;
        // Before the segment starts, or exactly at its start, there is no point to report.
        if ((elapsed = time - actorTimes[slot * 2]) <= 0)
            return null;
        int startX = actorBounds[slot * 3 * 3];
        int startY = actorBounds[slot * 3 * 3 + 1];
        int startZ = actorBounds[slot * 3 * 3 + 2];
        int ctrlX = actorBounds[slot * 3 * 3 + 3];
        int ctrlY = actorBounds[slot * 3 * 3 + 3 + 1];
        int endX = actorBounds[slot * 3 * 3 + 6];
        int endY = actorBounds[slot * 3 * 3 + 6 + 1];
        int endZ = actorBounds[slot * 3 * 3 + 6 + 2];
        // Past the end of the path, only the end point is returned, and only while the actor's
        // last x, y and z all differ from it; reverse lookups get null.
        if (elapsed > duration) {
            if (reverse)
                return null;
            if (actors[actorIndex].lastX != endX && actors[actorIndex].lastY != endY && actors[actorIndex].lastZ != endZ)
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

    private static void addFrame(int actorIndex, int value, int dx, int dy, int extra) {
        // Each actor owns a ring of 10 trail entries of 6 ints, matching the size of effectData
        // built in startLevel.
        if (++actors[actorIndex].trailIndex >= 10)
            actors[actorIndex].trailIndex = 0;
        int index = actorIndex * 10 * 6 + actors[actorIndex].trailIndex * 6;
        effectData[index] = value;
        effectData[index + 1] = actors[actorIndex].posX + dx;
        effectData[index + 2] = actors[actorIndex].posY + dy;
        effectData[index + 3] = actors[actorIndex].posZ;
    }

    /**
     * Unloads the same groups that startLevel loads.
     */
    private static void releaseResources() {
        unloadGroup(levelResourceGroups[levelIndex]);
        unloadGroup(13);
        unloadGroup(2);
        unloadGroup(0);
        unloadGroup(11);
        clearStrings(3);
        scratchIndexes = null;
        drawOrder = null;
        effectData = null;
        cosTable = null;
        firstByteTable = null;
        secondByteTable = null;
    }

    private static void startLevel() {
        levelIndex = activeSlot % cycleLength;
        // The level is stored in the options before its resources are loaded.
        saveData[21] = (byte) levelIndex;
        saveOptions();
        clearStrings(1);
        unloadGroup(3);
        loadGroup(levelResourceGroups[levelIndex]);
        loadGroup(13);
        loadGroup(2);
        loadGroup(0);
        loadGroup(11);
        loadStrings(3);
        levelProgress = 0;
        difficulty = 0;
        drawOrder = new int[5];
        scratchIndexes = new int[10];
        // drawOrder holds 5 entries, so actorCount must not exceed 5.
        for (int slot = 0; slot < actorCount; slot++)
            drawOrder[slot] = slot;
        effectData = new int[actorCount * 10 * 6];
        buildScene();
        collisionEnabled = true;
        topBonusCount = 0;
        majorBonusCount = 0;
        minorBonusCount = 0;
        // Far in the past, so checks on elapsed time treat these events as long over.
        bonusShownTime = -100000;
        lastHitTime = -100000;
        // A read failure is silently ignored, which leaves any table not yet allocated at null.
        try {
            openResource("b0", 0L);
            firstByteTable = new byte[256];
            for (int index = 0; index < 256; index++)
                firstByteTable[index] = dataStream.readByte();
            secondByteTable = new byte[256];
            for (int index = 0; index < 256; index++)
                secondByteTable[index] = dataStream.readByte();
            cosTable = new short[256];
            for (int index = 0; index < 256; index++)
                cosTable[index] = dataStream.readShort();
            closeStream();
        } catch (Exception ex) {
        }
        phase = 11;
        levelSpeed = 12800;
        // Shifting binds after the subtraction, so level 2 with activeValue 0 gives 1 + 4 = 5.
        baseDifficulty = (difficulty = 1 + (levelIndex - 1 << 2) + activeValue);
        buildScene();
        bonusCounter = 0;
        comboCounter = 0;
        resultCounter = 0;
        finishedFlag = false;
        String template = labels[100];
        String first = labels[86];
        String second = labels[86];
        if (activeSlot % cycleLength != 0) {
            first = labels[86 + actors[4].teamIndex];
            second = labels[86 + actors[3].teamIndex];
        }
        String[] values = { first, second };
        drawWrappedText(0, new StringBuffer().append(replaceAllPlaceholders(template, values)).toString(), 255, 319, true);
        stopAllSounds();
        playSound(5, 1);
        // Talking starts 5000 ms from now.
        talkStartTime = clock + 3000 + 2000;
        nextMouthTime = clock + 3000 + 2000;
        baseTime = clock;
        popupStartTime = clock + 1000;
        levelDistance = 105472;
        scrollLine = 0;
        if (levelIndex == 0) {
            drawWrappedText(0, labels[135], 255, 319, true);
        }
        if (endingFlag)
            for (int index = 0; index < actorCount; index++) {
                actors[index].active = false;
                actors[index].posX = 0;
            }

        resetKeys();
    }

    private static void drawDigits(String text, int x, int y, int flags) {
        int offset = 0;
        // Flag 0x4 lays glyphs out rightwards from x; flags 0x18 lay them out leftwards, from the
        // last character.
        if ((flags & 0x4) != 0) {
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
        if ((flags & 0x18) != 0) {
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
        if (paused)
            drawSprite(55, 0, 416, 36, 0);
    }

    private static void setState(int state) {
        // Only an amount of exactly 500 counts towards the top bonus.
        if (state == 500)
            topBonusCount++;
        bonusPoints = state;
        bonusShownTime = clock;
    }

    private static void drawPopup(int amount) {
        // The popup stays hidden for the first 5000 ms of phase 11 after popupStartTime.
        if (phase == 11 && clock - popupStartTime < 5000)
            return;
        int pad = 0;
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
            drawSprite(89, 11, top, 20, 0);
            drawSprite(89, 298, top, 24, 1);
            drawSprite(89, 11, top + height, 36, 3);
            drawSprite(89, 298, top + height, 40, 2);
            graphics.setColor(1415166);
            graphics.drawLine(39, top + 2, 270, top + 2);
            graphics.drawLine(13, top + 28, 13, top + height - 28);
            graphics.drawLine(39, top + height - 3, 270, top + height - 3);
            graphics.drawLine(295, top + 28, 295, top + height - 28);
            // The text is drawn only once the box has fully opened.
            if (height == cappedHeight) {
                graphics.setColor(0);
                drawLines(0, 27, top + 16, scrollLine * lineSpacing);
            }
        }
        int offset;
        if ((offset = amount * 72 / 500) < 0)
            offset = 0;
        drawSprite(82, 352 + offset, 416, 40, 0);
        // Animate the speaker's mouth while the text is being read.
        if (clock - nextMouthTime > 0) {
            // The mouth moves for 600 ms per text line, switching every 64 to 191 ms; frame 3
            // leaves the mouth overlay undrawn.
            if (clock < talkStartTime + 600 * lineCount) {
                nextMouthTime += 64 + (nextRandomPositive() & 0x7f);
                mouthFrame = nextRandomPositive() & 0x3;
            } else {
                mouthFrame = 3;
            }
        }
        if (mouthFrame != 3)
            drawSprite(83 + mouthFrame, 352 + offset, 416, 40, 0);
        drawOverlay();
    }
}
