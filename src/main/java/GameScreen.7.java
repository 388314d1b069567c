import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] tableData;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int chunkOffset;
    private static int chunkSize;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static int textStyle;
    private static Graphics activeGraphics = null;
    private static int loadStep = 0;
    private static int frameTime;
    private static int clock;
    private static boolean selectionActive;
    private static byte[] saveData;
    private static String[] labels = new String[163];
    private static int[] counters = new int[20];
    private static Graphics graphics;
    private static boolean hideBackKey;
    private static int pageHeight;
    private static int pageCount;
    private static int[] sinTable;
    private static int[] worldColors;
    private static int[] bonusPoints;
    private static int worldIndex;
    private static int previousWorldIndex;
    private static int worldCount;
    private static int levelIndex;
    private static int transitionStart;
    private static int scrollOffset;
    private static boolean canScrollDown;
    private static boolean canScrollUp;
    private static int[] worldRequirements;
    private static int pageIndex;
    private static int flightFrame;
    private static int flightProgress;
    private static int appliedSteps;
    private static int solvedCount;
    private static int failedCount;
    private static byte[] levelPairs;
    private static int sparkleX;
    private static int sparkleY;
    private static byte sparkleFrame;
    private static int sparkleCount;
    private static int screenState;
    private static int flightSpeed;
    private static int stepStartTime;
    private static int summaryStep;
    private static int countedItems;
    private static int earnedScore;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int totalScore;

    /**
     * Paints the world and level screens. screenState 5 is the level summary, 6 the paged world
     * text, 4 the level intro and 7 the flight transition. screen 9 or state 3 gives the level
     * list, and screen 8 or state 2 the world picker.
     */
    private static void paintLevelScreen(int screen) {
        // Java's % keeps the sign, so a negative index is lifted by whole worldCounts first. Both
        // indices move together so their difference, the slide direction, is kept. This loop never
        // ends unless worldCount is above zero.
        while (worldIndex < 0) {
            worldIndex += worldCount;
            previousWorldIndex += worldCount;
        }
        int world = worldIndex % worldCount;
        int previousWorld = previousWorldIndex % worldCount;
        int worldIcon = world;
        // Locked worlds show icon 7 instead of their own.
        if (!isUnlocked(world)) {
            worldIcon = 7;
        }
        int previousIcon = previousWorld;
        if (!isUnlocked(previousWorld)) {
            previousIcon = 7;
        }
        // worldColors holds four colours per world. For example, world 2 uses entries 8..11.
        int color1 = worldColors[world << 2];
        int color2 = worldColors[(world << 2) + 1];
        int color3 = worldColors[(world << 2) + 2];
        int color4 = worldColors[(world << 2) + 3];
        if (screenState == 5) {
            drawPanel(11, 1 + (fontHeight(513) << 1) + 13, 330, fontHeight(0) * 5, color1, color2, color3, color4, 16777215, true, false);
            drawImage(worldIcon + 31, 0, -6, 20, 0);
            String levelNumber = new StringBuffer().append(levelIndex + 1).toString();
            String title = formatLabel(labels[35], levelNumber, 1);
            graphics.setColor(16777215);
            textStyle = 0;
            drawText(513, title, 76, 5, 20);
            drawTextBlock(0, 27, 1 + (fontHeight(513) << 1) + 13 + 16, 0);
            String rowLabel = labels[38 + summaryStep];
            if (summaryStep == 0) {
                String solvedText = new StringBuffer().append(solvedCount).toString();
                String failedText = new StringBuffer().append(failedCount).toString();
                String[] args = {solvedText, failedText};
                rowLabel = formatLabelArgs(labels[38], args);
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
                    if (++summaryStep == 1 && (solvedCount < 5 || failedCount != 0)) {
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
                    target = solvedCount - failedCount;
                }
                if (summaryStep == 1) {
                    target = 1;
                }
                if (summaryStep == 2) {
                    target = bonusA;
                }
                if (summaryStep == 3) {
                    target = bonusB;
                }
                if (summaryStep == 4) {
                    target = bonusC;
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
                if (solvedCount >= 5) {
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
                        earnedScore += bonusPoints[summaryStep];
                        totalScore += bonusPoints[summaryStep];
                        // world scores are stored as two bytes, each offset by 127
                        int worldScore = (saveData[4 + (world - 1 << 1)] + 127 << 8 | saveData[4 + (world - 1 << 1) + 1] + 127) + bonusPoints[summaryStep];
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
            setClipRect(11, 1 + (fontHeight(513) << 1) + 13, 330, fontHeight(0) * 3);
            if (resultLabel == null) {
                drawText(0, rowLabel, 31 - slide, 1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3), 20);
                String amount = "";
                // Step 1 shows only the points, without an "N x" count.
                if (summaryStep != 1) {
                    String countText = new StringBuffer().append(amount).append(countedItems).toString();
                    amount = new StringBuffer().append(countText).append('x').toString();
                }
                String pointsText;
                drawPlainText(pointsText = new StringBuffer().append(amount).append(bonusPoints[summaryStep]).toString(), slide + 321,
                        1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3), 24);
            } else {
                // The result row is centred on x = 176, with half a space on each side of the
                // middle.
                int halfSpace = textWidth(0, " ") >> 1;
                drawText(0, rowLabel, 176 - slide - halfSpace, 1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3), 24);
                drawText(0, resultLabel, slide + 176 + halfSpace, 1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3), 20);
            }
            setClipRect(0, 0, 352, 416);
            drawText(0, labels[43], 31, 1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3) + (fontHeight(0) << 1), 20);
            drawPlainText(new StringBuffer().append(earnedScore).toString(), 321,
                    1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3) + (fontHeight(0) << 1), 24);
            drawText(0, labels[44], 31, 1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3) + fontHeight(0) * 3, 20);
            // Shows this world's stored score, decoded the same way as above.
            drawPlainText(new StringBuffer().append(saveData[4 + (world - 1 << 1)] + 127 << 8 | saveData[4 + (world - 1 << 1) + 1] + 127).toString(),
                    321, 1 + (fontHeight(513) << 1) + 13 + (fontHeight(0) * 3 >> 3) + fontHeight(0) * 3, 24);
            drawSoftKeys(98, -1);
            return;
        }
        if (screenState == 6) {
            int offset = 0;
            drawPanel(11, 52, 330, 320, color1, color2, color3, color4, 16777215, true, false);
            drawTextBlock(0, 27, 68, pageIndex * pageHeight);
            textStyle = 0;
            graphics.setColor(16777215);
            drawImage(39, 0, 0, 20, 0);
            // Five sparkles of three frames each appear at random spots within x 0..71 and y
            // 8..42. A pause then follows until sparkleCount passes 40.
            if (sparkleCount < 5) {
                drawImage(40 + (sparkleFrame >> 8), sparkleX, sparkleY, 3, 0);
                if (++sparkleFrame == 3) {
                    sparkleFrame = 0;
                    sparkleCount++;
                    sparkleX = nextRandom() % 72;
                    sparkleY = nextRandom() % 35 + 8;
                }
            } else if (++sparkleCount > 40) {
                sparkleFrame = 0;
                sparkleCount = 0;
            }
            int line = 0;
            drawText(513, labels[world + 77], 77, 6, 20);
            fontHeight(513);
            boolean showUp = false;
            if (pageIndex != 0) {
                showUp = true;
            }
            boolean showDown = false;
            if (pageIndex < pageCount - 1) {
                showDown = true;
            }
            drawScrollArrows(showUp, showDown);
            drawSoftKeys(98, -1);
            return;
        }
        if (screen != 8 && screenState != 2) {
            if (screen != 9 && screenState != 3) {
                if (screenState == 4) {
                    drawPanel(11, 52, 330, fontHeight(0) << 1, color1, color2, color3, color4, 16777215, true, false);
                    drawImage(worldIcon + 31, 0, -6, 20, 0);
                    String levelNumber = new StringBuffer().append(levelIndex + 1).toString();
                    textStyle = 0;
                    graphics.setColor(16777215);
                    drawText(513, new StringBuffer().append(formatLabel(labels[35], levelNumber, 1)).toString(), 76, 5, 20);
                    drawImage(69, 33, 52 + (fontHeight(0) << 1 >> 1) - 7, 20, 0);
                    drawImage(68, 9, 52 + (fontHeight(0) << 1 >> 1) + 7, 36, 0);
                    drawText(0, labels[85], 209, 52 + (fontHeight(0) << 1 >> 1) - (fontHeight(0) >> 1), 17);
                    graphics.setColor(0);
                    drawText(0, labels[36], 176, 52 + (fontHeight(0) << 1) + fontHeight(0), 33);
                    graphics.setColor(color2);
                    graphics.fillRect(11, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2, 330, fontHeight(0) * 3);
                    graphics.setColor(0);
                    graphics.drawRect(11, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2, 330, fontHeight(0) * 3);
                    // Each level has two bytes in levelPairs, four levels per world. For example,
                    // world 2 level 1 gives (-3 + 8 + 1) * 2 = bytes 12 and 13. The byte at +1 is
                    // shown first, with its label at 86 + value and image at 58 + value.
                    byte first = levelPairs[(-3 + (world << 2) + levelIndex << 1) + 1];
                    byte second = levelPairs[-3 + (world << 2) + levelIndex << 1];
                    graphics.setColor(16777215);
                    drawSymbol(15, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) - (fontHeight(0) >> 1), first);
                    drawSymbol(15, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) + (fontHeight(0) >> 1), second);
                    drawText(0, labels[first + 86], 161, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) - 1, 36);
                    drawText(0, labels[second + 86], 161, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) + 1, 20);
                    drawImage(first + 58, 334, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) + 7, 40, 0);
                    drawImage(second + 58, 344, 52 + (fontHeight(0) << 1) + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) - 7, 24, 0);
                    drawSoftKeys(98, -1);
                    return;
                }
                if (screenState == 7) {
                    // frameTime is quartered, so the 500-step colour blend spans 2000 ms.
                    int elapsed = frameTime - transitionStart >> 2;
                    // Colour entries 28..31 are the target the world colours fade to during the
                    // flight.
                    int blend1 = blendColor(worldColors[world << 2], worldColors[28], elapsed, 500);
                    int blend2 = blendColor(worldColors[(world << 2) + 1], worldColors[29], elapsed, 500);
                    int blend3 = blendColor(worldColors[(world << 2) + 2], worldColors[30], elapsed, 500);
                    int blend4 = blendColor(worldColors[(world << 2) + 3], worldColors[31], elapsed, 500);
                    drawPanel(11, 208 - (fontHeight(0) << 1 >> 1), 330, fontHeight(0) << 1, blend1, blend2, blend3, blend4, 16777215, true, false);
                    textStyle = 0;
                    graphics.setColor(16777215);
                    drawText(512, labels[37], 176, 208 - (fontHeight(0) << 1 >> 1) + (fontHeight(0) << 1 >> 1) - (fontHeight(0) >> 1), 17);
                    int distance;
                    // flightProgress grows by flightSpeed plus 15 per completed lap. distance is
                    // progress / 4 and lap is distance / 360; for example distance 720 gives lap
                    // 2.
                    int lap = (distance = (flightProgress += flightSpeed + (flightProgress >> 2) / 360 * 15) >> 2) / 360;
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
                    int flyerY = 208 - (fontHeight(0) << 1 >> 1) - sinTable[bounce] / (1024 + lap * 512 * lap);
                    // After four laps the flyer rests on the panel top and its animation frame
                    // freezes.
                    if (lap >= 4) {
                        flyerY = 208 - (fontHeight(0) << 1 >> 1);
                    } else {
                        flightFrame = frameTime >> 7;
                    }
                    int sprite = 43 + flightFrame % 6;
                    if (distance < 2200) {
                        drawImage(sprite, flyerX, flyerY, 33, 0);
                    }
                    setClipRect(0, 0, 352, 208 - (fontHeight(0) << 1 >> 1));
                    // Eight puffs start 50 units apart from distance 1800 and each lasts 400
                    // units. A puff rises 1 px per 8 units and steps through images 50..54,
                    // clipped to the area above the panel.
                    for (int puff = 0; puff < 8; puff++) {
                        int puffStart = 1800 + puff * 50;
                        if (distance > puffStart && distance < puffStart + 400) {
                            for (int particle = 0; particle < 3; particle++) {
                                int particleY = 208 - (fontHeight(0) << 1 >> 1) - (distance - puffStart >> 3) + (nextRandom() & 1) + 3;
                                drawImage((distance - puffStart) * 5 / 400 + 50, flyerX - 3 + hashRandom(puff + particle + 99999) % 7, particleY, 33, 0);
                            }
                        }
                    }
                    setClipRect(0, 0, 352, 416);
                    drawSoftKeys(98, -1);
                    return;
                }
                return;
            }
            drawPanel(-2, -1, 0, 0, color1, color2, color3, color4, 16777215, true, false);
            int offset = 0;
            int line = 0;
            setClipRect(0, 51, 352, 321);
            // Up to four rows, each three text lines high, are shifted by scrollOffset, which is
            // fixed-point with 8 fraction bits. A row starting below 372 ends the loop, and rows
            // wholly above 52 are skipped.
            for (int row = 0; row < 4; row++) {
                int column = 0;
                int rowY;
                if ((rowY = 52 + row * (fontHeight(0) * 3) + (scrollOffset >> 8)) > 372) {
                    break;
                }
                if (rowY + fontHeight(0) * 3 >= 52) {
                    if (levelIndex == row) {
                        // Masking with 0xfefefe before halving keeps each channel's low bit from
                        // spilling into the next. Rows past levelIndex, and the selected row while
                        // selectionActive, are drawn at half brightness.
                        graphics.setColor(selectionActive ? (color2 & 0xfefefe) >> 1 : color2);
                    } else {
                        graphics.setColor(levelIndex >= row ? color2 : (color2 & 0xfefefe) >> 1);
                    }
                    graphics.fillRect(11, rowY, 330, fontHeight(0) * 3);
                    graphics.setColor(0);
                    graphics.drawRect(11, rowY, 330, fontHeight(0) * 3);
                    // Rows before levelIndex are finished and show saveData[17 + row] as two
                    // values, the high and low nibble.
                    if (levelIndex > row) {
                        if (worldIndex % worldCount != 6) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        String highText = new StringBuffer().append(saveData[row + 17] >> 4).toString();
                        String lowText = new StringBuffer().append(saveData[row + 17] & 0xf).toString();
                        String[] args = {highText, lowText};
                        drawText(0, new StringBuffer().append(formatLabelArgs(labels[34], args)).toString(), 17, rowY + fontHeight(0), 20);
                    }
                    graphics.setColor(16777215);
                    if (levelIndex == row) {
                        drawImage(48 - (frameTime >> 7) % 6, 18, rowY + (fontHeight(0) * 3 >> 1), 6, 0);
                    }
                    byte first = levelPairs[(-3 + (world << 2) + row << 1) + 1];
                    byte second = levelPairs[-3 + (world << 2) + row << 1];
                    if (levelIndex < row) {
                        graphics.setColor(8355711);
                    } else {
                        graphics.setColor(16777215);
                    }
                    // The text starts past room for a "5-5" wide result plus margins.
                    drawText(0, new StringBuffer().append(labels[first + 86]).append(" &").toString(), 11 + (11 + textWidth(0, "5-5") + 6),
                            rowY + (fontHeight(0) * 3 >> 1) - 1, 36);
                    drawText(0, new StringBuffer().append(labels[second + 86]).toString(), 11 + (11 + textWidth(0, "5-5") + 6),
                            rowY + (fontHeight(0) * 3 >> 1) + 1, 20);
                }
            }
            if (selectionActive) {
                int selectedY = 52 + levelIndex * (fontHeight(0) * 3) + (scrollOffset >> 8);
                graphics.setColor(-1);
                graphics.drawRect(10, selectedY - 1, 332, fontHeight(0) * 3 + 2);
            }
            // The icons are drawn in a second pass after the selection frame so they sit on top of
            // it.
            for (int row = 0; row < 4; row++) {
                int column = 0;
                int rowY;
                if ((rowY = 52 + row * (fontHeight(0) * 3) + (scrollOffset >> 8)) > 372) {
                    break;
                }
                if (rowY + fontHeight(0) * 3 >= 52) {
                    byte first = levelPairs[(-3 + (world << 2) + row << 1) + 1];
                    byte second = levelPairs[-3 + (world << 2) + row << 1];
                    // Only reached or finished levels show their icons.
                    if (levelIndex >= row) {
                        drawImage(first + 58, 334, rowY + (fontHeight(0) * 3 >> 1) + 7, 40, 0);
                        drawImage(second + 58, 344, rowY + (fontHeight(0) * 3 >> 1) - 7, 24, 0);
                    }
                }
            }
            setClipRect(0, 0, 352, 416);
            drawImage(worldIcon + 31, 0, -6, 20, 0);
            textStyle = 0;
            graphics.setColor(-1);
            drawText(513, labels[world + 77], 83, 5, 20);
            drawScrollArrows(canScrollUp, canScrollDown);
            // When hideBackKey is set, the right soft key is left empty.
            drawSoftKeys(55, hideBackKey ? -1 : 56);
            return;
        }
        int elapsed = frameTime - transitionStart;
        // While switching worlds, the panel colours blend over 500 ms from the previous world to
        // the new one.
        if (worldIndex != previousWorldIndex) {
            color1 = blendColor(worldColors[previousWorld << 2], worldColors[world << 2], elapsed, 500);
            color2 = blendColor(worldColors[(previousWorld << 2) + 1], worldColors[(world << 2) + 1], elapsed, 500);
            color3 = blendColor(worldColors[(previousWorld << 2) + 2], worldColors[(world << 2) + 2], elapsed, 500);
            color4 = blendColor(worldColors[(previousWorld << 2) + 3], worldColors[(world << 2) + 3], elapsed, 500);
        }
        drawPanel(11, 1 + (fontHeight(513) << 1) + 13 + 6, 330, fontHeight(0) << 1, color1, color2, color3, color4, 16777215, true, false);
        String worldTitle;
        // World 0 has its own title, and a locked world 5 shows labels[84] instead of its name.
        if (world == 0) {
            worldTitle = labels[77];
        } else if (world == 5 && !isUnlocked(world)) {
            worldTitle = labels[84];
        } else {
            String worldNumber = new StringBuffer().append(world).toString();
            worldTitle = new StringBuffer().append(formatLabel(labels[28], worldNumber, 1)).append(' ').append(labels[world + 77]).toString();
        }
        drawText(0, worldTitle, 176, 1 + (fontHeight(513) << 1) + 13 + 6 + (fontHeight(0) << 1 >> 1) - (fontHeight(0) >> 1), 17);
        int line = 0;
        textStyle = 0;
        graphics.setColor(16777215);
        drawText(513, labels[25], 176, 1, 17);
        int iconY = 1 + (fontHeight(513) << 1);
        if (worldIndex != previousWorldIndex) {
            // slide the world icons while switching worlds
            int direction = worldIndex - previousWorldIndex;
            // The icons slide 90 px, in the direction given by the index difference. For example,
            // direction 1 at 250 ms gives slideX = 131, with the new icon at 221. The clip keeps
            // them inside the 90 px window.
            int slideX = 176 - direction * 90 * elapsed / 500;
            setClipRect(131, 15, 90, 416);
            drawImage(worldIcon + 31, slideX + direction * 90, iconY, 3, 0);
            drawImage(previousIcon + 31, slideX, iconY, 3, 0);
            setClipRect(0, 0, 352, 416);
        } else {
            drawImage(worldIcon + 31, 176, iconY, 3, 0);
        }
        if (selectionActive) {
            int unusedA = 0;
            int unusedB = 0;
            int unusedC = 0;
            int unusedD = 0;
            int unusedE = 0;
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
            drawText(0, new StringBuffer().append(requirementLabel).append(' ').append(worldRequirements[world]).toString(), 176, 312, 33);
            if (!isUnlocked(world)) {
                drawText(0, labels[27], 176, 312 - fontHeight(0), 33);
            }
        }
        // The select key is offered only for unlocked worlds.
        drawSoftKeys(isUnlocked(world) ? 55 : -1, 56);
    }
}
