import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] workBuffer;
    private static int animTick;
    private static int gameTimer;
    private static int lifeCount;
    /**
     * The four ASCII bytes of the PNG end-chunk type.
     */
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] resourceBuffer = new byte[33790];
    private static int delay;
    private static int fpsDelay;
    private static int playerX;
    private static int elapsed;
    private static int averageDelta;
    private static int cameraX2;
    /**
     * Proportional face, bold style, small size.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int textOffset;
    private static int selectedIndex = -1;
    private static int menuIndex = 0;
    private static int lastFrameTime;
    private static int clock;
    private static int frameDelta;
    private static boolean paused;
    private static int cameraY2;
    private static int cursorX;
    private static int cursorY;
    private static int highScore;
    private static byte levelIndex;
    private static String[] labels = new String[163];
    private static int frameCounter = 0;
    private static Graphics graphics;
    private static S midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int score;
    private static int[] sinTable;
    private static short[] cosTable;
    private static int cameraY;
    private static int cameraX;
    private static int[] bgColors;
    private static int[] indexesR;
    private static int[] indexesS;
    private static int counterAo;
    private static int ballVelocity;
    private static int ballCount;
    private static int[] enemyPathA;
    private static int[] enemyPathB;
    private static int[] bouncerData;
    private static int[] difficultyTable;
    private static int counterAr;
    private static int lastHitTime;
    private static int counterAt;
    private static int counterAu;
    private static int swingOffsetX;
    private static int swingOffsetY;
    private static int counterAx;
    private static int counterAy;
    private static int cosValue;
    private static int[] animFrames;
    private static int[] animTable;
    private static byte[] byteTableM;
    private static byte[] byteTableN;
    private static int[] frameIndices;
    private static int activeSlot;
    private static int weatherMode;
    private static int counterAL;
    private static boolean confirmed;
    private static int counterAN;
    private static boolean autoPilot;
    private static int[] actorBounds;
    private static int[] actorTimes;
    private static int actorCount;
    private static int[] drawOrder;
    private static int[] indexesG;
    private static int counterAR;
    private static int comboCounter;
    private static int bonusCounter;
    private static int counterAU;
    private static int bonusMode;
    private static int bonusTally;
    private static int bonusStartTime;
    private static int bonusDuration;
    private static int[] indexesH;
    private static int[] indexesI2;
    private static int[] indexesJ;
    private static int[] indexesK2;
    private static byte[] byteTableR;
    private static byte[] animData;
    private static byte[] byteTableT;
    private static int[] effectData;
    /**
     * 11 / 2 is integer division, so there are 5 actors, indices 0 to 4.
     */
    private static Actor[] actors = new Actor[11 / 2];
    private static boolean endingFlag;
    private static int[] indexesN2;
    private static int buttonMask;
    private static int phase;
    private static int gameTime;
    private static int accelerationLimit;
    private static int counterBk;
    private static int counterBm;
    private static int counterBp;
    private static int counterBq;
    private static int fadeStartTime;
    private static int bonusPoints;
    private static int bonusShownTime;
    private static int[] indexesO2;
    private static int[] gatePos;
    private static int counterBD;
    private static int[] indexesQ2;

    private static void renderFrame() {
        if (phase < 10) {
            drawFrame(-1);
            return;
        }

        if (phase == 11) {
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
            } else if (clock - counterBq < 3000) {
                // The vertical offset moves from 188 to -192 over 3000 ms; at 1500 ms it is -2.
                int cameraOffset = (  (380)  -  ((380)  *  (clock - counterBq) / 3000)  ) -192;
                updateCamera(0, cameraOffset);
            }

            else if (!endingFlag) {

                // The table index repeats every 360 * 16 = 5760 ms of gameTime, which must stay
                // non-negative for the index to be valid.
                updateCamera(sinTable[(gameTime >> 4) % 360] >> 4, -192);
            } else {

                updateCamera(0, -192);
            }
        } else if (bonusMode == 2 && autoPilot || (actors[0].state == 1)) {
            // A posX of zero counts as the positive side here and in the later side tests.
            if ((actors[0].posX < 0 ? -1 : 1) != (actors[3].posX < 0 ? -1 : 1) && counterAR != 3) {
                updateCamera(10240, -192);
            } else if (counterAR == 1) {
                updateCamera(10240, -192);
            } else {
                updateCamera(-10240, -192);
            }
        } else if (bonusMode > 0) {
            followMarker(0, 1);
        } else if (counterAU == 6 &&  (gameTime - lastHitTime) < 3500) {
            // Shift binds looser than plus, so the vertical argument is (-416 + swingOffsetY) <<
            // 8, not -416 plus a shifted offset.
            updateCamera( (counterAu << 8), -416 + swingOffsetY << 8) ;
        } else {
            followMarker(0, 3);
        }

        // The index wraps to 0..255, so cosTable needs 256 entries; the second read is 64 steps
        // further along.
        counterAy =  cosTable[counterAx & 0xFF];
        cosValue =  cosTable[(counterAx + 64) & 0xFF];

        // Local copy of counterAU, lowered by one when positive. It picks which scene extras are
        // drawn below, while counterAU itself still picks the foreground tile and the sky colour;
        // counterAU = 1 gives 0, which draws the scrolling sprites and the ball.
        int proverka___________________________ = counterAU;
        if (proverka___________________________ > 0) {
            proverka___________________________--;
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

            int x = projectedY(layer + 2);
            int terrainFrame = 96;

            if (yy < 416) {
                int tileWidth = getFrameWidth(terrainFrame);

                // Brings x into (-tileWidth, 0] so tiling starts at or left of the screen edge.
                // tileWidth must be positive or one of these loops never ends.
                while (x > 0) {
                    x -= tileWidth;
                }

                while (x < -tileWidth) {
                    x += tileWidth;
                }

                while (x < 352) {
                    drawSpriteClipped(terrainFrame, x, yy, 20, tileWidth, h, 0, rowY);

                    x += tileWidth;
                }
            }

            if (!endingFlag && layer == 3) {
                drawSprite(105, (projectedY(layer + 3) + 352), ((y + 34 * 256) >> 8) - 10, 17, 0);
            }

            height -= (34  *  256);
            y -= (34  *  256);
        }

        // The loop steps up once more after the last layer; this puts y back on the top layer's
        // row.
        y += 34  *  256;

        drawRepeatedTile(97, projectedY(1), y >> 8);
        y -= 26  *  256;

        int x = projectedY(0);
        int terrainFrame2 = frameIndices[counterAU];
        int height2 = getFrameHeight(terrainFrame2);

        drawRepeatedTile(terrainFrame2, x, y >> 8);

        if (proverka___________________________ == 0) {
            for (int index = 0; index < 16; index++) {
                if (index >= 8) {
                    indexesS[index] =  (indexesS[index] + ( (accelerationLimit  <<  2)  ));
                    if (indexesS[index] > 180224) {
                        indexesS[index] = -180224;
                    }
                } else {
                    indexesS[index] =  (indexesS[index] +  ( -  (accelerationLimit  <<  2)  )  );
                    if (indexesS[index] < 0) {
                        indexesS[index] += 180224;
                    }
                }

                drawSprite(91 + ((hashInt(index) & 63) >> 4), x + (indexesS[index] >> 8), (y >> 8) - 54, 33, (index >= 8) ? 0 : 4);
            }
        }

        // Advances one step every 65536 / 400 = 163.84 ms; only steps 0 to 3 of 16 draw, so the
        // flash repeats about every 2621 ms.
        int blink = clock * 400 >> 16;
        int wheelFrame = (blink &= 15);

        if (wheelFrame < 4) {
            drawRepeatedTile(98 + wheelFrame, x, (y >> 8) - 13);
        }

        if (proverka___________________________ == 0) {
            // ballVelocity works as a state: 0 moves right, 1 moves left, and 2 or more counts a
            // pause. ballCount keeps the last direction so the ball resumes it once the count
            // passes 10000; with accelerationLimit 50 that is about 200 frames.
            int previousPosition = counterAo;
            if (ballVelocity < 2) {
                ballCount = ballVelocity;
            }

            if (ballVelocity == 0) {
                counterAo += accelerationLimit << 1;
                if (counterAo > 180224) {
                    ballVelocity = 1;
                }
            } else if (ballVelocity == 1) {
                counterAo -= accelerationLimit << 1;
                if (counterAo < 0) {
                    ballVelocity = 0;
                }
            } else {
                ballVelocity += accelerationLimit;
                if (ballVelocity > 10000) {
                    ballVelocity = ballCount;
                }
            }

            // crossing the middle of the track makes it pause for a while
            if (previousPosition >= 105600 && counterAo < 105600 || previousPosition <= 105600 && counterAo > 105600) {
                ballVelocity = 2;
            }

            // Unmirrored while moving left or pausing after a leftward run, mirrored otherwise, so
            // the sprite keeps facing its last direction during a pause.
            drawSprite(95, x + (counterAo >> 8), (y >> 8) - 20, 33, (ballVelocity != 0 && (ballVelocity < 2 || ballCount != 0)) ? 0 : 4);
        }

        if (proverka___________________________ == 1 || proverka___________________________ == 4) {
            int offsetY = proverka___________________________ == 4 ? -38 : -40;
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
                // Multiplication binds before the shift, so this is (direction * accelerationLimit
                // * speed) >> 8.
                bouncerData[current << 2] += (direction * ( (accelerationLimit  *  bouncerData[((current << 2)) + 3]) ) >> 8);

                if (bouncerData[current << 2] < 0 || bouncerData[current << 2] > 180224) {
                    bouncerData[((current << 2)) + 2] = 1 - bouncerData[((current << 2)) + 2];
                    bouncerData[((current << 2)) + 3] = 32 + ((nextRandomPositive() & 63));
                }

                int frame = 108;
                if (bouncerData[((current << 2)) + 1] == 0) {
                    frame++;
                }

                drawSprite(frame, (x + (bouncerData[current << 2] >> 8)), (y >> 8) + offsetY + bouncerData[((current << 2)) + 1] + 4, 33, bouncerData[((current << 2)) + 2] == 0 ? 0 : 4);
                bouncer = (short) (current + 1);
            }
        }

        y -= height2 << 8;
        graphics.setColor(bgColors[counterAU]);
        graphics.fillRect(0, 0, 352, y >> 8);

        if ((y >> 8) - 80 > 0) {
            graphics.setColor(3881899);
            // When gradientTop is zero or negative, this fill has no height and draws nothing.
            graphics.fillRect(0, 0, 352, ((y >> 8) - 80) - 128);

            // 16 bands of 8 pixels blending from the backdrop colour down to the sky colour
            int skyColor = bgColors[counterAU];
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

        if (proverka___________________________ == 0 || proverka___________________________ == 1 || proverka___________________________ == 4) {
            int y2 = (y >> 8) - 160;

            int spriteX = 30;

            drawSprite(110, spriteX, y2, 3, 0);

            if (y2 > 0 && y2 < 416) {
                for (int entry = 0; entry < difficultyTable.length; entry += 2) {
                    int offset = 176 - difficultyTable[entry + 1];
                    drawSprite(111 + difficultyTable[entry], offset + 176, 208 + ((208 - y2) * offset) / 146, 3, 0);
                }
            }
        }

        if (!(proverka___________________________ == 3 || proverka___________________________ == 5)) {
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
                drawSprite(102, (x + offsetX) - 40, (y >> 8) - (lift % range), 40, 0);
            }
        }

        short pathStartA = -1;

        if (proverka___________________________ == 1) {
            pathStartA = 0;
        } else if (proverka___________________________ == 3) {
            pathStartA = (short) (enemyPathA[0] + 1);
        }

        if (pathStartA != -1) {
            // enemyPathA holds two lists, each headed by its length L; the second list starts at
            // enemyPathA[0] + 1. Records are 3 ints: flags, x offset, y offset. Flag bit 0 clips
            // at the strip bottom, bit 1 mirrors, bits 2 to 4 give the layer.
            for (int entry = pathStartA + 1; entry < (pathStartA + enemyPathA[pathStartA]); entry += 3) {
                int flags = enemyPathA[entry];
                int layer = flags >> 2 & 7;
                int clipped = flags & 1;
                int mirror = (flags & 2) != 0 ? 4 : 0;

                int spriteX = projectedY(layer) + enemyPathA[entry + 1];
                int spriteY = (y >> 8) + enemyPathA[entry + 2] + height2;

                if (clipped != 0) {
                    setClipRect(0, 0, 352, (y >> 8) + height2);
                } else {
                    setClipRect(0, 0, 352, 416);
                }

                drawSprite(106, spriteX, spriteY, 36, mirror);
            }

            // Restores the full 352x416 clip, which every later draw assumes.
            setClipRect(0, 0, 352, 416);
        }

        short pathStartB = -1;

        if (proverka___________________________ == 3) {
            pathStartB = 0;
        } else if (proverka___________________________ == 4) {
            pathStartB = (short) (enemyPathB[0] + 1);
        }

        if (pathStartB != -1) {
            for (int entry = pathStartB + 1; entry < (pathStartB + enemyPathB[pathStartB]); entry += 3) {
                int flags = enemyPathB[entry];
                int layer = flags >> 2 & 7;
                int mirror = (flags & 2) != 0 ? 4 : 0;

                drawSprite(107, projectedY(layer) + enemyPathB[entry + 1], (y >> 8) + enemyPathB[entry + 2] + height2, 33, mirror);
            }
        }

        if (!endingFlag) {
            drawSideIcons(projectedY(2), (y >> 8) + height2 + 8 + 18);

            graphics.setColor(0);

            // perspective projection of the court outline
            for (int point = 0; point < (animFrames.length >> 1) << 1; point += 2) {
                int lift = (-counterAy * ( ( 10  <<  8)  + (animFrames[point + 1]) )) >> 8;
                int depth = (cosValue * ( ( 10 << 8)  + (animFrames[point + 1]) )) >> 16;

                // A depth of exactly zero becomes 1 so the two divisions below cannot throw.
                if ((depth += 230) == 0) {
                    depth = 1;
                }

                // The multiply and shift happen before the divide: an offset of 2560 at depth 230
                // gives 2560 * 448 >> 8 = 4480, then 4480 / 230 = 19, so x = 195.
                animTable[point] =  (176 + (  ((animFrames[point] - cameraX))  *  ( (28  *  16)  )  >> 8) / depth);
                animTable[point + 1] = (288 + cameraY) + ( (lift  <<  1)  ) / depth;
            }

            if (bonusMode == 2 && autoPilot || (actors[0].state == 1)) {
                // Bits 8 and 9 of bonusTally pick one of 4 quads, plus 4 on the positive side;
                // byteTableN holds 4 corner indices per quad, so it needs 32 entries. The quad is
                // filled as two triangles sharing the a-c diagonal.
                int quad = (bonusTally >> 8) & 3;
                if (counterAR == 0) {
                    if ((actors[0].posX < 0 ? -1 : 1) > 0) {
                        quad += 4;
                    }
                } else if ((actors[counterAR].posX < 0 ? -1 : 1) > 0) {
                    quad += 4;
                }

                int ax = animTable[byteTableN[quad <<2] << 1];
                int ay = animTable[(byteTableN[quad <<2] << 1) + 1];
                int bx = animTable[byteTableN[(quad <<2) + 1] << 1];
                int by = animTable[(byteTableN[(quad <<2) + 1] << 1) + 1];
                int cx = animTable[byteTableN[(quad <<2) + 2] << 1];
                int cy = animTable[(byteTableN[(quad <<2) + 2] << 1) + 1];
                int dx = animTable[byteTableN[(quad <<2) + 3] << 1];
                int dy = animTable[(byteTableN[(quad <<2) + 3] << 1) + 1];

                if (!(paused || actors[0].state != 1)) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(-65536);
                }

                fillTriangle(ax, ay, bx, by, cx, cy);
                fillTriangle(ax, ay, cx, cy, dx, dy);
            }

            int netBase = animFrames.length;
            // The four net corners are stored after the animFrames pairs, so animTable must hold
            // animFrames.length + 8 ints.
            projectPoint(0, 480 * 16, -192 * 64, animTable, netBase);
            projectPoint(0, 480 * 16, 192 * 64, animTable, netBase + 2);
            projectPoint(0, 320 * 16, -192 * 64, animTable, netBase + 4);
            projectPoint(0, 320 * 16, 192 * 64, animTable, netBase + 6);

            // All but the last 8 byteTableM entries are drawn here, before the actors; the last 4
            // are drawn after them so those segments overlap the actors.
            for (int line = 0; line < byteTableM.length - 8; line += 2) {
                if (line < 6) {
                    graphics.setColor(-26880);
                } else {
                    graphics.setColor(0);
                }

                graphics.drawLine(animTable[byteTableM[line]], animTable[byteTableM[line] + 1], animTable[byteTableM[line + 1]], animTable[byteTableM[line + 1] + 1]);
            }
        }

        if (proverka___________________________ == 5) {
            counterAu = (sinTable[(counterAr >> 5) % 360] *  44  *  16  ) >> 18;
            swingOffsetX = 0;
            swingOffsetY = 0;

            if (actors[0].state > 1) {
                if (actors[0].controlMode == 1) {
                    if ( (gameTime - lastHitTime)  > 3500 && (gameTime - counterAt) > 20000) {
                        int distance = counterAu - (actors[0].posX >> 8);
                        if (distance < 0) {
                            distance = -distance;
                        }

                        int sinceStart = gameTime - actorTimes[actors[0].trackIndex <<1];
                        int sinceEnd = gameTime - actorTimes[(actors[0].trackIndex <<1) + 1];

                        // sinceStart - sinceEnd equals the track's end time minus its start time,
                        // so this tests the track's length, not how far along it gameTime is.
                        if (distance < 15 && (sinceStart - sinceEnd) > 700) {
                            lastHitTime = gameTime;
                            counterAt = gameTime;
                        }
                    } else if ( (gameTime - lastHitTime)  < 3500) {
                        int strikeTime = gameTime - lastHitTime;

                        // t counts from 200 ms after the hit, up to 1300. The offset grows toward
                        // half the gap to actor 0 by t = 650 and then follows (850 - t).
                        if (strikeTime > 200 && strikeTime < 1500) {
                            strikeTime -= 200;
                            int swing = (actors[0].posX - (counterAu <<  8)) * (strikeTime >> 1) / 650;

                            if (strikeTime > 650) {
                                swing = (actors[0].posX - (counterAu <<  8)) * (850 - strikeTime >> 1) / 650;
                            }

                            swingOffsetX = swing >> 8;
                            int targetY = actors[0].screenY;
                            // t * 180 / 1300 sweeps the table index over 0..180 during the strike.
                            swingOffsetY = (sinTable[strikeTime * 180 / 1300 % 360] >> 8) * targetY >> 9;

                            for (int bolt = 0; bolt < 8; bolt++) {
                                graphics.setColor(nextRandomPositive() & 16777214);
                                graphics.drawLine(x + 352 + counterAu + swingOffsetX - 3 + (nextRandomPositive() & 7), (y >> 8) + swingOffsetY, actors[0].screenX, actors[0].screenY - 17);
                            }

                            // The ring grows from 0 to 49 px and restarts every 650 ms.
                            int ringSize = (strikeTime % 650) * 50 / 650;

                            graphics.setColor(16777215);
                            graphics.drawArc(actors[0].screenX - (ringSize >> 1), actors[0].screenY - 17 - (ringSize >> 1), ringSize, ringSize, 0, 360);
                            int boundIndex = actors[0].trackIndex * 3 * 3 + 6;
                            if ((actorBounds[boundIndex] < 0 ? -1 : 1) != (actors[counterAR].posX < 0 ? -1 : 1)) {
                                int targetX = -actorBounds[boundIndex];
                                int start = actorTimes[actors[0].trackIndex <<1];
                                int end = actorTimes[(actors[0].trackIndex <<1) + 1];
                                int halfDuration = end - start >> 1;

                                int[] pathPoint = getPathPoint(0, gameTime + halfDuration);

                                if (pathPoint != null) {
                                    // Clearing pathId also stops the trail drawn for the ball
                                    // further down, which only runs while actors[0].pathId is not
                                    // -1.
                                    placeActor(0, 35840, targetX, -actorBounds[boundIndex + 2], 11 * 100);
                                    actors[0].pathId = -1;
                                    actors[0].pathStep = 0;
                                }
                            }
                        }
                    }
                }
            }

            drawSprite(71, (x + 352 + counterAu + swingOffsetX), (y >> 8) + swingOffsetY, 3, 0);
        }

        // && binds tighter than ||, so state 2 always draws the drops and state 5 only with
        // weatherMode 1 or 2.
        if (proverka___________________________ == 2 || proverka___________________________ == 5 && (weatherMode == 1 || weatherMode == 2)) {
            for (int drop = 0; drop < 100; drop++) {
                // Each drop uses 3 ints: x and y in 1/256 px, and a layer that sets shade, speed
                // and length; the shade is capped at 255.
                int shade = 128 + (indexesR[drop * 3 + 2] << 4);
                if (shade > 255) {
                    shade = 255;
                }

                graphics.setColor(shade << 16 | shade << 8 | shade);

                indexesR[drop * 3] -= accelerationLimit << 2;
                indexesR[drop * 3 + 1] += accelerationLimit * (4 + indexesR[drop * 3 + 2]) << 2;

                if (indexesR[drop * 3] < 0) {
                    indexesR[drop * 3] += 180224;
                }

                // Parses as (416 - ((8 - layer) << 5)) << 8, so layer 0 wraps after 160 px and
                // layer 8 after 416 px.
                if (indexesR[drop * 3 + 1] > 416 - ((8 - indexesR[drop * 3 + 2]) << 5) << 8) {
                    indexesR[drop * 3 + 1] -= 416 * 256;
                }

                int dropX = projectedY(indexesR[drop * 3 + 2]) + (indexesR[drop * 3] >> 8);
                int dropY = (y + indexesR[drop * 3 + 1]) >> 8;
                int length = 2 + (indexesR[drop * 3 + 2] << 1);

                graphics.drawLine(dropX, dropY, dropX - length / 10, dropY + (length * 5 / 10));
            }
        }

        if (endingFlag) {
            // Starts 1000 ms after counterBp; while it is negative the banner scrolls but no page
            // or overlay is drawn.
            int creditsTime = (clock - counterBp) - 1000;
            if (phase == 11) {
                phase = 10;
            }

            graphics.setColor(3915263);
            graphics.fillRect(0, 0, 352, smallFont.getHeight() << 1);

            // Scrolls one pixel per 32 ms and wraps after the screen width plus the text width; at
            // creditsTime 0 the banner is already 93 px in.
            int scroll = (creditsTime + 3000 >> 5) % (352 + stringWidth2(0, labels[151]));

            graphics.setColor(16777215);
            textOffset = 0;
            drawText(0 | 512, labels[151], 352 - scroll, 1, 20);

            int page = creditsTime / 5000;

            // Each page lasts 5000 ms. Captions are read from labels[152 + page], so with 163
            // labels indexesN2 can hold at most 11 pages.
            if (page < indexesN2.length && creditsTime >= 0) {
                int pageTime = creditsTime % 5000;

                int pageKind = 1;
                int pageHeight;

                if (indexesN2[page] == -1) {
                    pageKind = 3;
                    pageHeight = 84;
                } else if (indexesN2[page] == -2) {
                    pageKind = 4;
                    pageHeight = 146;
                } else if (indexesN2[page] >> 31 != 0) {
                    pageKind = 2;
                    pageHeight = getFrameHeight(indexesN2[page] & 0xfffffff);
                } else {
                    pageHeight = getFrameHeight(8) + getFrameHeight(58 + indexesN2[page]);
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
                    drawSprite(8, 176, 364 - slide, 33, 0);

                    int headOffset = -((getFrameWidth(8) >> 1) - indexesK2[8]);
                    drawSprite(58 + indexesN2[page], (176 - headOffset) - (getFrameWidth(8) >> 1) + indexesI2[(8 << 1)] - 1 - 3 - 13, (364 - slide) - indexesI2[(8 << 1) + 1], 36, 0);
                } else if (pageKind == 2) {
                    drawSprite(indexesN2[page] & 0xfffffff, 176, 364 - slide, 33, 0);
                } else if (pageKind == 3) {
                    drawSideIcons(projectedY(2), 330 - slide);
                } else if (pageKind == 4) {
                    drawSprite(1, 164, 364 - slide, 33, 0);
                    drawSprite(65, 124, 304 - slide, 33, 0);
                    drawSprite(4, 176, 364 - slide, 33, 0);
                    drawSprite(65, 204, 292 - slide, 33, 0);
                }

                setClipRect(0, 0, 352, 416);

                // While the page is entering or leaving, the device vibrates every frame and dust
                // is drawn along the clip edge.
                if (slide < 0) {
                    vibrate(100);
                    for (int dust = 0; dust < 16; dust++) {
                        drawSprite(((nextRandomPositive() % 3)  + ( 76 +3)) , 144 + (dust << 2), 361 + (nextRandomPositive() % 6), 3, 0);
                    }
                }

                graphics.setColor(16777215);
                textOffset = 0;
                drawText(0 | 512, labels[page + 152], 176, 1 + smallFont.getHeight(), 17);
            } else if (creditsTime >= 0) {
                drawOverlay();
            }

            return;
        }

        for (int actor = 0; actor < actorCount; actor++) {
            projectPoint(actors[actor].posX, actors[actor].posY, actors[actor].posZ, indexesG, actor <<1);
            actors[actor].screenX = indexesG[actor <<1];
            actors[actor].screenY = indexesG[(actor <<1) +1] + 5;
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
            projectPoint(actors[0].posX, 0, actors[0].posZ, indexesQ2, 0);
            drawSprite(49, indexesQ2[0], indexesQ2[(0 + 1)] + 2, 3, 0);
        }

        if (counterAL != -1 && paused && counterAL < 4) {
            projectPoint(-240 * 64, 0, 100 * 64, gatePos, 0);
            projectPoint(-80 * 64, 0, 100 * 64, gatePos, 2);
            projectPoint(-240 * 64, 0, -100 * 64, gatePos, 4);
            projectPoint(-80 * 64, 0, -100 * 64, gatePos, 6);

            if ((buttonMask & 1) != 0) {
                drawLabelBox(labels[131], gatePos[0], gatePos[1]);
            }

            if ((buttonMask & 2) != 0) {
                drawLabelBox(labels[132], gatePos[2], gatePos[3]);
            }

            if ((buttonMask & 4) != 0) {
                drawLabelBox(labels[133], gatePos[4], gatePos[5]);
            }

            if ((buttonMask & 8) != 0) {
                drawLabelBox(labels[134], gatePos[6], gatePos[7]);
            }
        }

        for (int order = 0; order < actorCount; order++) {
            int actorIndex = drawOrder[order];

            if (actors[actorIndex].visible) {
                if (actors[actorIndex].kind == 2) {
                    // animData holds 4 bytes per animSet and byte 2 is the base offset into
                    // byteTableT; the integer part of animTime picks the step. byteTableT stores
                    // frames counted from 1, hence the -1.
                    int bodyFrame = byteTableT[animData[(actors[actorIndex].animSet << 2) + 2] + (actors[actorIndex].animTime >> 8)] - 1;
                    // Must be 0 or 1: the body is drawn on the pass equal to it and the head on
                    // the other pass, so 0 puts the head over the body and 1 puts it behind. Any
                    // other value draws the head twice and no body.
                    short headBehind = byteTableR[bodyFrame];

                    projectPoint(actors[actorIndex].posX, 0, actors[actorIndex].posZ, indexesQ2, 0);

                    if ((actors[actorIndex].posX < 0 ? -1 : 1) < 0) {
                        drawSprite(78, indexesQ2[0] - 2, indexesQ2[0 + 1], 3, 0);
                    } else {
                        drawSprite(78, indexesQ2[0] - 4, indexesQ2[0 + 1], 3, 0);
                    }

                    int bodyOffset;
                    int pass;
                    if ((actors[actorIndex].posX < 0 ? -1 : 1) < 0) {
                        bodyOffset = -((getFrameWidth(14 + bodyFrame) >> 1) - indexesJ[bodyFrame]);
                        pass = 0;

                        do {
                            if ((pass - headBehind) == 0) {
                                drawSprite(14 + bodyFrame, actors[actorIndex].screenX + bodyOffset, actors[actorIndex].screenY, 33, 0);
                            }

                            if ((pass - headBehind) != 0) {
                                drawSprite(58 + actors[actorIndex].skin, (actors[actorIndex].screenX + bodyOffset) - (getFrameWidth(14 + bodyFrame) >> 1) + indexesH[(bodyFrame << 1)] + 1, actors[actorIndex].screenY - indexesH[(bodyFrame << 1) + 1], 33, 0);
                            }

                            pass++;
                        } while (pass < 2);
                    } else {
                        bodyOffset = -((getFrameWidth(bodyFrame) >> 1) - indexesK2[bodyFrame]);
                        pass = 0;

                        do {
                            if ((pass - headBehind) == 0) {
                                drawSprite(bodyFrame, actors[actorIndex].screenX - bodyOffset, actors[actorIndex].screenY, 33, 0);
                            }

                            if ((pass - headBehind) != 0) {
                                drawSprite(58 + actors[actorIndex].skin, (actors[actorIndex].screenX - bodyOffset) - (getFrameWidth(bodyFrame) >> 1) + indexesI2[(bodyFrame << 1)] - 1 - 3 - 13, actors[actorIndex].screenY - indexesI2[(bodyFrame << 1) + 1], 36, 0);
                            }

                            pass++;
                        } while (pass < 2);
                    }
                } else if (actors[actorIndex].kind == 1) {
                    if (actors[0].pathId != -1) {
                        int trail = 0;

                        // trail of earlier positions along the flight path
                        while (trail < 12) {
                            // 12 samples spread over the last 500 ms, using frames 50 to 54 from
                            // newest to oldest.
                            int trailDelay = trail * 500 / 12;
                            int[] point;

                            if ((point = interpolatePath(actorIndex, gameTime - trailDelay, actors[actorIndex].pathId, true)) != null) {
                                projectPoint(point[0], point[1], point[2], indexesO2, 0);
                                drawSprite(trail * 5 / 12 + 50, indexesO2[0], indexesO2[(0 + 1)] - 17, 3, 0);
                            }

                            trail++;
                        }
                    }

                    // absValue is needed because % keeps the sign of a negative spin; frames run
                    // 43 to 48.
                    drawSprite(43 + absValue((actors[actorIndex].spin >> 8) % 6), actors[actorIndex].screenX, actors[actorIndex].screenY, 33, 0);
                }

                for (int effect = 0; effect < 60; effect += 6) {
                    // effectData holds 60 ints per actor: 10 slots of age, x, y, z and the
                    // projected screen x and y, which are written back into the slot. A negative
                    // age marks an empty slot.
                    int slot = (actorIndex *  10  *  ( ( 5  +  1)  ) + effect);
                    if (effectData[slot] >= 0) {
                        projectPoint(effectData[slot + 1], effectData[slot + 2], effectData[slot + 3], effectData, slot + 4);
                        // The frame runs from 81 at age 0 to 80 at 325 and 79 at 650.
                        drawSprite((2 - ( ( 2  *  effectData[slot] ) / 650) + 79), effectData[slot + 4], effectData[slot + 5], 3, 0);
                    }
                }
            }
        }

        graphics.setColor(0);

        for (int line = byteTableM.length - 4; line < byteTableM.length; line += 2) {
            graphics.drawLine(animTable[byteTableM[line]], animTable[byteTableM[line] + 1], animTable[byteTableM[line + 1]], animTable[byteTableM[line + 1] + 1]);
        }
        drawSprite(104, animTable[byteTableM.length - 12], animTable[byteTableM.length - 11], 33, 0);

        graphics.setColor(-1166541);

        // net mesh between the four projected corners
        int netStart = (animFrames.length);
        int x0 = animTable[netStart];
        int y0 = animTable[netStart + 1];
        int x1 = animTable[netStart + 2];
        int y1 = animTable[netStart + 3];
        int x2 = animTable[netStart + 4];
        int y2 = animTable[netStart + 5];
        int x3 = animTable[netStart + 6];
        int y3 = animTable[netStart + 7];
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

        drawSprite(103, animTable[byteTableM.length - 10], animTable[byteTableM.length - 9] + 4, 33, 0);

        if (bonusMode == 2 && autoPilot) {
            int bonusElapsed = (gameTime - bonusStartTime);

            // Both bounds are needed: they also keep bonusDuration above 1, so the division below
            // cannot be by zero.
            if (bonusElapsed > 0 && bonusElapsed < bonusDuration) {
                graphics.setColor(0);
                graphics.fillRect(10, 10, 352 - (10 + 10), 26);

                // The red part shrinks from 332 px to 0; halfway through bonusDuration it is 166
                // px.
                int sXLength = bonusElapsed *  (352 - ((10 + 10))) / bonusDuration;
                graphics.setColor(-65536);
                graphics.fillRect(10, 10, (352 - (10 + 10)) - sXLength, 26);

                graphics.setColor(-1);
                graphics.drawRect(10, 10, 352 - (10 + 10), 26);
            }
        }

        if (clock - bonusShownTime < 3000) {
            int bonusCombobonusStartTime = bonusPoints;
            drawDigits(new StringBuffer().append("+").append(bonusCombobonusStartTime).toString(), 352 - 4, 4, 24);
        }

        // clock - counterBm is negative while counterBm is still ahead of clock.
        if ((clock - counterBm < 0 || clock - counterBm > 3000 || paused) && activeSlot != 0) {
            int combo = bonusCounter;

            drawDigits(new StringBuffer().append(comboCounter).append(" - ").append(combo).toString(), 352 - 4, 416 - 4, 40);
        }

        if (phase == 11) {
            int value = 500 - ((clock - counterBq) - 3000 - 2000);

            drawPopup(value);
            drawOverlay();
        } else if (phase == 12) {
            int value2 = 500 - (clock - counterBm);
            drawPopup(value2);
        } else if (confirmed) {
            int value3 = 500 - (clock - counterAN);
            drawPopup(value3);
        }

        if ((clock - counterBD) < 5 * 1000) {
            // counterBk is read as a fraction of 256, so 128 shows 50%.
            int percent = (100 * counterBk) / 256;
            drawText(0 | 16, (new StringBuffer().append(percent).append('%').toString()), 0 + 1, 416 - 1, 36);
        }
    }

    /**
     * Box centred on (x, y), twice the text width wide and twice the larger half of the font
     * height tall: a 13 px font gives 7, so 14 px.
     */
    private static void drawLabelBox(String label, int x, int y) {
        int width = stringWidth2(0, label);
        int height = getFontHeight(0) - (getFontHeight(0) >> 1);

        graphics.setColor(15345664);
        graphics.fillRect(x - width, y - height, width << 1, height << 1);

        graphics.setColor(16777215);
        graphics.drawRect(x - width, y - height, width << 1, height << 1);
        drawText(0, label, x, y + (getFontHeight(0) >> 1), 33);
    }

    public GameScreen() {
        // false keeps normal key event delivery.
        super(false);
    }

    /**
     * Stores the midlet and this instance in statics, so the last one constructed wins; the thread
     * is created but not started here.
     */
    public GameScreen(S main) {
        super(false);
        midlet = main;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

}
