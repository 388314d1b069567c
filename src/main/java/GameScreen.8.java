import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] workBuffer;
    private static int frameCount;
    private static int keyPressed;
    private static int keyReleased;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static int loadIndex;
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static int menuIndex = -1;
    private static int menuTop = 0;
    private static int menuScroll = 0;
    private static int screenWidth = 352;
    private static int screenHeight = 416;
    private static int scrollX;
    private static int scrollY;
    private static int clock;
    private static int fadeLevel;
    private static int fadeStep;
    private static int blinkTimer;
    private static int cursorX;
    private static int cursorY;
    private static int pauseTimer;
    private static byte[] resourceData;
    private static boolean paused;
    private static String[] labels = new String[163];
    private static int viewDistance;
    private static int activeSlot;
    private static int cycleLength;
    private static int screenState;
    private static int screenParam;
    private static boolean confirmed;
    private static int confirmTime;
    private static boolean autoPilot;
    private static int backKey;
    private static int netKey;
    private static int[] actorTimes;
    private static int actorCount;
    private static int lastHitter;
    private static int bonusMode;
    private static byte[] bitFlags;
    private static byte[] animData;
    private static byte[] skillTable;
    private static int opponentSet;
    private static int servingSide;
    private static int[] effectData;
    private static Actor[] actors = new Actor[5];
    private static int buttonMask;
    private static int textScroll;
    private static int lastInputTime;
    private static int screenStartTime;
    private static boolean finishedFlag;

    /**
     * Rebuilds the per-screen setup. confirmTime moves only when the previous screen was not
     * already confirmed, so a run of confirmed screens keeps the first time. screenStartTime and
     * lastInputTime always restart.
     */
    private static void setScreen(int action, int param) {
        boolean confirmedWas = confirmed;
        screenParam = param;
        screenState = action;
        autoPilot = false;
        servingSide = opponentSet;
        if (action == 0) {
            resetScene();
            autoPilot = false;
            viewDistance = 6400;
            buttonMask = 0;
            // Every text screen resets textScroll right after laying out new text, so the text
            // starts from the top.
            drawWrappedText(0, labels[136], 255, 319, true);
            textScroll = 0;
            confirmed = true;
        } else if (action == 1) {
            buttonMask = 2;
            confirmed = false;
        } else if (action == 2) {
            buttonMask = 0;
            drawWrappedText(0, labels[137], 255, 319, true);
            textScroll = 0;
            confirmed = true;
        } else if (action == 3) {
            buttonMask = 8;
            confirmed = false;
        } else if (action == 4) {
            resetScene();
            autoPilot = true;
            buttonMask = 0;
            if (screenParam == 50) {
                drawWrappedText(0, labels[140], 255, 319, true);
                textScroll = 0;
            } else {
                playSound(10, 1);
                drawWrappedText(0, labels[138], 255, 319, true);
                textScroll = 0;
            }
            confirmed = true;
        } else if (action == 5) {
            resetScene();
            actors[0].visible = true;
            moveSprite(0, 5120, 5120, actors[1].posZ);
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
            textScroll = 0;
            confirmed = true;
        } else if (action == 7) {
            drawWrappedText(0, labels[142], 255, 319, true);
            textScroll = 0;
        } else if (action == 8 || action == 10) {
            resetScene();
            actors[0].visible = true;
            moveSprite(0, 5120, 5120, actors[1].posZ);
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
                textScroll = 0;
            } else {
                drawWrappedText(0, labels[145], 255, 319, true);
                textScroll = 0;
            }
            confirmed = true;
        } else if (action == 12) {
            drawWrappedText(0, labels[146], 255, 319, true);
            textScroll = 0;
        } else if (action == 13) {
            drawWrappedText(0, labels[147], 255, 319, true);
            textScroll = 0;
        } else if (action == 14) {
            resetScene();
            viewDistance = 12800;
            // Sets up the same serve layout that placeRacers builds when servingSide is 0: the
            // server at -23040 and the ball 768 in front of it.
            moveSprite(1, -23040, 0, 6400);
            moveSprite(0, actors[1].posX + 768, 2432, actors[1].posZ + 1);
            actors[0].visible = true;
            actors[0].phase = 0;
            actors[0].hitCount = 0;
            autoPilot = true;
            bonusMode = 1;
            finishedFlag = false;
            buttonMask = 255;
            confirmed = false;
        } else if (action == 15) {
            buttonMask = 0;
            drawWrappedText(0, labels[148], 255, 319, true);
            textScroll = 0;
            confirmed = true;
        } else if (action == 16) {
            playSound(10, 1);
            buttonMask = 0;
            drawWrappedText(0, labels[150], 255, 319, true);
            textScroll = 0;
            confirmed = true;
        } else if (action == 50) {
            autoPilot = true;
            buttonMask = 0;
            confirmed = true;
        }
        if (!confirmedWas) {
            confirmTime = clock;
        }
        screenStartTime = clock;
        lastInputTime = clock;
    }

    private static void resetScene() {
        // servingSide is set to opponentSet first, so the toggle in buildScene always ends with it
        // at 0. A nonzero opponentSet also gives the opponents random X positions.
        servingSide = opponentSet;
        buildScene();
        // Moves actors 1 and 2 back to their home spots, overriding the serve spot placeRacers
        // chose. Their prev fields then hold that serve spot.
        moveSprite(1, -15360, 0, 6400);
        moveSprite(2, -15360, 0, -6400);
        actors[1].visible = true;
        actors[2].visible = true;
        actors[3].visible = false;
        actors[4].visible = false;
        bonusMode = 0;
        actors[0].phase = 2;
        actors[0].visible = false;
        actors[1].state = 0;
        actors[1].nextState = 0;
        actors[2].state = 0;
        actors[2].nextState = 0;
        setSpriteMode(1, 0);
        setSpriteMode(2, 0);
    }

    private static void buildScene() {
        moveSprite(1, -15360, 0, 6400);
        actors[1].position = 2;
        actors[1].team = 1;
        actors[1].skill = skillTable[0];
        actors[1].visible = true;
        moveSprite(2, -15360, 0, -6400);
        actors[2].position = 1;
        actors[2].team = 1;
        actors[2].skill = skillTable[1];
        actors[2].visible = true;
        // A zero cycleLength throws ArithmeticException here. When activeSlot is a multiple of
        // cycleLength, actors 3 and 4 keep their previous placement and skill.
        if (activeSlot % cycleLength != 0) {
            moveSprite(3, 15360, 0, 6400);
            actors[3].position = 4;
            actors[3].team = 2;
            // skillTable holds two entries per opponent set. For example, opponentSet 3 reads
            // indices 6 and 7.
            actors[3].skill = skillTable[opponentSet << 1];
            actors[3].baseSkill = actors[3].skill;
            actors[3].visible = true;
            moveSprite(4, 15360, 0, -6400);
            actors[4].position = 3;
            actors[4].team = 2;
            actors[4].skill = skillTable[(opponentSet << 1) + 1];
            actors[4].baseSkill = actors[4].skill;
            actors[4].visible = true;
        }
        // All four players are reset whether or not the opponents were placed. They get slots 0 to
        // 3, and the ball takes slot 4.
        for (int index = 0; index < 4; ++index) {
            actors[index + 1].kind = 2;
            actors[index + 1].nextState = 0;
            actors[index + 1].state = 0;
            setSpriteMode(index + 1, 0);
            actors[index + 1].slot = index;
            actors[index + 1].energy = 3000;
            actors[index + 1].ready = true;
            actors[index + 1].targetIndex = -1;
            actors[index + 1].targetX = 0;
            actors[index + 1].stepX = 0;
            actors[index + 1].stepY = 0;
            actors[index + 1].stepZ = 0;
            actors[index + 1].chargeTime = 0;
        }
        moveSprite(0, actors[1].posX, 20480, actors[1].posZ);
        actors[0].kind = 1;
        actors[0].hitCount = 0;
        actors[0].slot = 4;
        actors[0].owner = -1;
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
            moveSprite(3, (nextRandomPositive() & 1) == 0 ? 5120 : 15360, 0, 6400);
            moveSprite(4, (nextRandomPositive() & 1) == 0 ? 5120 : 15360, 0, -6400);
        }
        placeRacers();
        lastHitter = -1;
    }

    private static void placeRacers() {
        if (servingSide == 0) {
            moveSprite(1, -23040, 0, 6400);
            // The ball sits 768 toward the net from the server, 2432 up, and 1 deeper in Z.
            moveSprite(0, actors[1].posX + 768, 2432, actors[1].posZ + 1);
        } else {
            moveSprite(3, 23040, 0, 6400);
            moveSprite(0, actors[3].posX - 768, 2432, actors[3].posZ + 1);
        }
        bonusMode = 1;
        // the ball and actor 3 are on opposite halves of the court
        if ((actors[0].posX < 0 ? -1 : 1) != (actors[3].posX < 0 ? -1 : 1)) {
            autoPilot = true;
        }
    }

    private static void launchRacers() {
        if (servingSide == 0) {
            placeActor(0, 35840, actors[1].posX, actors[1].posZ, 2200);
        } else {
            placeActor(0, 35840, actors[3].posX, actors[3].posZ, 2200);
        }
        bonusMode = 2;
        autoPilot = false;
        // lastHitter 0 is the ball's own index. isRightSide(0) is false.
        lastHitter = 0;
    }

    /**
     * prev keeps only the position before the latest call. Two calls in a row lose the older
     * position.
     */
    private static void moveSprite(int actor, int x, int y, int z) {
        actors[actor].prevX = actors[actor].posX;
        actors[actor].prevY = actors[actor].posY;
        actors[actor].prevZ = actors[actor].posZ;
        actors[actor].posX = x;
        actors[actor].posY = y;
        actors[actor].posZ = z;
    }

    // -1 when the value lies more than 10240 away from zero, otherwise 1
    private static int signOf(int value) {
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
        // A state flagged 1 in bitFlags can be left at once. Any other state only queues the
        // request in nextState.
        if (bitFlags[actors[actor].state] == 1) {
            setSpriteMode(actor, state);
        } else {
            // While actor 1 is behind -15360, queued requests other than state 2 are dropped.
            if (actor == 1 && actors[actor].posX < -15360 && state != 2) {
                return;
            }

            actors[actor].nextState = state;
        }
    }

    private static void setSpriteMode(int actor, int state) {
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
            // setSpriteMode.
            if (actors[actor].state == 0 && actors[actor].nextState != 0) {
                requestState(actor, actors[actor].nextState);
                actors[actor].nextState = 0;
            }

        }
    }

    private static void updateFrame(int actor) {
        // animData holds 4 bytes per state, and the frame is the second one. For example, state 3
        // reads index 13.
        actors[actor].animFrame = animData[(actors[actor].state << 2) + 1];
    }

    private static void clearFrame(int actor) {
        actors[actor].animFrame = 0;
    }

    private static void chooseAction(int actor, int key, boolean toggle) {
        // Input is ignored during a serve (bonusMode above 0) and under autopilot.
        if (bonusMode <= 0 && !autoPilot) {
            // A player in state 3 with state 2 queued is only redirected when toggle is set.
            if (actors[actor].state != 3 || actors[actor].nextState != 2 || toggle) {
                // This is a rush to the net. A left-side player presses netKey in an interruptible
                // state while the ball is in phase 1 from a right-side hit, and the gap between
                // the ball slot's two actorTimes entries is under 1200.
                if (!isRightSide(actor) && key == netKey && bitFlags[actors[actor].state] == 1 && actorTimes[(actors[0].slot << 1) + 1] - actorTimes[actors[0].slot << 1] < 1200 && actors[0].phase == 1 && isRightSide(lastHitter)) {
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

                    if (key == backKey) {
                        actors[actor].targetX = -15360;
                    } else {
                        if (key == netKey) {
                            if (distance > 15360) {
                                // From deep court, netKey with toggle switches between the back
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
}
