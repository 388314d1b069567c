/**
 * One actor of a match: actor 0 is the ball, 1 and 2 the player's pair, 3 and 4 the opponents.
 * Positions are in 8.8 fixed point, with the net at x = 0 and the player's side negative.
 */
final class Actor {
    /**
     * One unit is 256 here, so -512 lies two units on the player's side; the tests see the
     * player's pair run towards the net as posX rises towards 0.
     */
    int posX;
    /**
     * For the ball this grows with height: the serve helper takes a falling posY as the ball
     * coming down.
     */
    int posY;
    int posZ;
    int prevX;
    int prevY;
    int prevZ;
    int stepX;
    int stepY;
    int stepZ;
    int screenX;
    int screenY;
    // 1 ball, 2 player
    int kind;
    boolean visible;
    // court position 1..4
    int courtSlot;
    // 1 the player's pair, 2 the computer's
    int team;
    // shown by name labels[86 + character] and head sprite 58 + character
    int character;
    int baseSkill;
    // record of the actor in actorTuning
    int tuningIndex;
    // slot of the actor's path in actorBounds and actorTimes
    int pathSlot;
    // ball: slot whose path is drawn as its trail, -1 for none
    int trailSlot;
    int pathStep;
    int airTime;
    // player action 0..4, a row of frameTable and frameDelays
    int state;
    int nextState;
    int stateTime;
    int animTime;
    int animFrame;
    // ball: 0 waiting for the serve, 1 served, 2 in play, 3 dead
    int phase;
    int energy;
    // ball: touches of the side that has it
    int hitCount;
    int hitType;
    int landingType;
    int controlMode;
    int spin;
    boolean ready;
    int targetIndex;
    int targetX;
    int chargeTime;
    // next record of the actor's ring in effectData
    int effectIndex;
    int hits;
    int height;
    int verticalSpeed;
}
