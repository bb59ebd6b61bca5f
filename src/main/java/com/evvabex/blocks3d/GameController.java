/*
 * Runs as a background thread that wakes every SLEEP_TIME ms and turns touch state posted on the
 * GameEngine into changes on the GameRenderer's fields, which the renderer then draws. Each tick,
 * run handles these in a fixed order: view refresh, camera rotation, zoom, scrolling of the block
 * container strip, then lifting, dragging and dropping blocks with collision and snap-target
 * searches. After that come finish detection and animation, snap and highlight timers,
 * undo/redo/reset on a ring-buffer history, and the follow-up scroll and depth animations. Touch
 * gestures are detected by comparing engine flags with local copies kept across ticks, so a press,
 * a hold and a release each trigger a different branch. Multi-tick animations keep their counters
 * in run's locals, so only this thread advances them.
 */
package com.evvabex.blocks3d;

import android.opengl.Matrix;

public class GameController extends Thread {

    /**
     * Tick period in milliseconds. Every frame-count limit below is an ms constant divided by
     * this, e.g. SNAPPING_TIME 80 / 20 = 4 ticks.
     */
    static final int SLEEP_TIME = 20;

    /**
     * Two cubes collide only when their centres are closer than (2 - 0.05) * magnifier on every
     * axis. The slack keeps side-by-side cubes, whose centres differ by about 2 * magnifier, from
     * counting as overlapping because of rounding.
     */
    static final float COLLIDE_SLACK = 0.05f;

    /**
     * Widens the per-axis window of the snap-target search during a drag to (2 + 1) * magnifier,
     * so a target is found before the block is exactly over it.
     */
    static final float OVERLAP_SPAN_OFFSET_FACTOR = 1.0f;
    /**
     * Per-axis window of the release-time match search: 2 * magnifier * HOLLO_OFFSET.
     */
    static final float HOLLO_OFFSET = 1;

    /**
     * Snap animation length: 80 / 20 = 4 ticks.
     */
    static final int SNAPPING_TIME = 80;
    /**
     * Delay before the target highlight turns off once no target is found: 70 / 20 truncates to 3
     * ticks.
     */
    static final int HOLLOW_DECAY_LIMIT = 70;
    static final int CONATINER_ANI_STOP_TIME = 1000;
    /**
     * Length of the automatic container scroll after a placed block is dragged back over the
     * container: 500 / 20 = 25 ticks.
     */
    static final int CONATINER_SCROLL_ANI_LIMIT = 500;
    /**
     * Length of one arrow-tap step of the container strip: 1000 / 20 = 50 ticks.
     */
    static final int CONATINER_ANI_LIMIT = 1000;
    /**
     * Ticks between solving a puzzle and starting the finish animation: 200 / 20 = 10.
     */
    static final int FINISHED_WAIT_TIME = 200;
    /**
     * Length of the finish spin: 1000 / 20 = 50 ticks. The per-tick step 360 / 50 is integer
     * division, giving 7.
     */
    static final int FINISHED_ANI_TIME = 1000;

    /**
     * Slack used when marking target cells occupied at lift start and when pushing a dropped block
     * out of collisions. It has the same role as COLLIDE_SLACK.
     */
    static final float OCCUPIED_SLACK = 0.05f;
    /**
     * A target cell counts as filled only if some cube centre lies within 0.1 * magnifier of it on
     * every axis.
     */
    static final float FINISH_CHECK_LIMIT = 0.1f;
    /**
     * Ticks for liftedzdist to return to 0 after a block goes back into the container: 100 / 20 =
     * 5.
     */
    static final int ZDIST_ANI_LIMIT = 100;



    /**
     * Offsets to the eight corners of a cube. Scaled by 0.5 and added to a cube's grid position,
     * they give that cube's corners, used to find the depth extent of the lifted block.
     */
    static final float [][] surround = {
            {-1, -1, -1},
            {-1, -1, 1},
            {-1, 1, -1},
            {-1, 1, 1},
            {1, -1, -1},
            {1, -1, 1},
            {1, 1, -1},
            {1, 1, 1}
    };

    static final float [][] twodsurround = {
            {-1, -1},
            {-1, 1},
            {1, -1},
            {1, 1}
    };

    /**
     * Axis masks tried in order while dragging: 0 takes that axis from the proposed position and 1
     * keeps the block's current value. The first row is the full move and the last keeps the block
     * where it is, so a blocked block can still slide along the axes that are free.
     */
    static final float [][] collideTrim = {
            {0, 0, 0},
            {1, 0, 0},
            {0, 1, 0},
            {0, 0, 1},
            {1, 1, 0},
            {0, 1, 1},
            {1, 0, 1},
            {1, 1, 1},
    };

    /**
     * Shared with the touch-handling side: gesture flags and coordinates are written there and
     * read and cleared here.
     */
    GameEngine engine;
    GameRenderer renderer;

    /**
     * Scratch copy of engine.occupied used while testing whether the lifted block's shape fits
     * with its first cube at one target cell.
     */
    boolean [] localOccupied;
    /**
     * Occupancy the target would have if the block were placed at the best candidate cell found so
     * far.
     */
    boolean [] bestKOccupied;
    /**
     * Volatile so that done() called from another thread is seen by the loop and by the sleep and
     * zoom loops.
     */
    volatile boolean done = false;
    /**
     * Proposed world position of the lifted block while dragging. After release it holds the final
     * position that is written to history and used by the finish check.
     */
    float [] newCoords = new float [3];
    /**
     * Trial position tested against other blocks, built from newCoords and the current position
     * per collideTrim row, or shifted during the release push-out search.
     */
    float [] collideCoords = new float [3];

    /**
     * Copies the renderer reference from the engine, so engine.renderer must already be set when
     * the controller is built.
     */
    GameController(GameEngine engine) {
        this.engine = engine;
        this.renderer = engine.renderer;
        done = false;
    }

    /**
     * Ends the loop after the current tick. It also makes sleepMe return at once and stops
     * animateScale's step loop.
     */
    public void done() {
        done = true;
    }

    /**
     * Main loop, one pass per tick until done. All animation and gesture state lives in the locals
     * declared below, so it persists between ticks but is rebuilt if a new thread is started.
     */
    @Override
    public void run() {

        boolean containerScrollOn = false;
        boolean containerAniOn = false;
        float containerAniStep = 0;
        int containerAniI = 0;
        int containerAniLimit = CONATINER_ANI_LIMIT / SLEEP_TIME;

        float startingLContainerOffset = 0;
        float lastX = 0;

        // Deceleration state after a fling: currentU is the per-tick velocity of the container
        // offset, currentA the per-tick change in velocity, deaclTime the ticks left and
        // indexToTravel the slot the strip will settle on.
        boolean deaccelarting = false;
        float currentU=0;
        float currentA=0;
        int deaclTime =0;
        int indexToTravel=0;

        // Local copies of engine.lifting and engine.pushing. Comparing each with its engine flag
        // tells apart a gesture that has just started, one still in progress and one just
        // released.
        boolean lifting = false;
        boolean pushing = false;
        // -1 means no block is lifted. This is checked at lift start and by the snap animation.
        renderer.liftedIndex= -1;

        // Sized to the target cell count once at thread start.
        localOccupied = new boolean[engine.occupied.length];
        bestKOccupied = new boolean[engine.occupied.length];

        float [] localCoords = new float[3];

        int holloDecayLimt = HOLLOW_DECAY_LIMIT / SLEEP_TIME;
        int holloDecayI = 0;
        boolean holloDecaying = false;

        int snappingI = 0;
        int snappingLimit = SNAPPING_TIME / SLEEP_TIME;
        float [] snappingCoords = new float[3];
        float [] snappingDiffCoords = new float[3];
        // -1 means no snap animation is running.
        int snappingBlockI = -1;

        float [] modelMatrix = new float[16];
        float [] invertedMatrix = new float[16];

        // Lifted block's last committed position in container-view space (L sideways, P, R depth).
        // The touchedR/L values are the previous tick's touch position in the same units; each
        // tick moves the block by the difference between the current and previous touch.
        float startingR = 0;
        float startingL = 0;
        float startingP = 0;
        float touchedR = 0;
        float touchedL = 0;

        // Reference position of the second pointer for the push gesture, mapped with the same
        // ratios as the drag.
        float touchedPy = 0;
        float touchedPx = 0;

        boolean finishWaiting = false;
        int finishWaitingI = 0;
        int finishWaitingLimit = FINISHED_WAIT_TIME / SLEEP_TIME;

        boolean finishAni = false;
        int finishAniI = 0;
        int finishAniLimit = FINISHED_ANI_TIME / SLEEP_TIME;

        // Level captured once; finishedString is indexed by it to tell whether this puzzle was
        // already solved.
        int level = engine.level;

        // Set when the running snap animation must end by taking the block off the board.
        boolean removingSnap = false;

        int scrollAniI = 0;
        final int scrollAniLimit = CONATINER_SCROLL_ANI_LIMIT / SLEEP_TIME; // 25 * 20 = 500 ms
        float targetAniOffset = 0;
        int targetContainerI = 0;
        float diffAniOffset = 0;
        boolean startScrollAni = false;

        float zdistDiff = 0;
        int zdistAniI = 0;
        int zdistAniLimit = ZDIST_ANI_LIMIT / SLEEP_TIME;

        // Set when a solved layout is loaded, so that the layout becomes a history entry on the
        // same tick.
        boolean recordHistory = false;

        while (!done) {

            // On a view refresh, target coordinates are reloaded. If the level is already solved,
            // every block is first put in its solved place and the undo history is emptied, so the
            // push below makes that layout its only entry.
            if (engine.viewRefreshed) {
                if (engine.finishedString.charAt(level) == '1') {
                    loadFinishGame();
                    engine.undoCount = 0;
                    engine.redoCount = 0;
                    engine.undoStart = 0;
                    recordHistory = true;
                }
                loadFinishCoords();
                engine.viewRefreshed = false;
            }

            // Pushes the current board as a new ring-buffer entry. When the count reaches
            // UNDO_LIMIT, the oldest entry is dropped by advancing undoStart. For example, with
            // start 0 and count reaching the limit, count falls back to limit-1, start becomes 1,
            // and the new slot (1 + limit - 1) % limit = 0 overwrites the oldest entry.
            if (recordHistory) {
                engine.redoCount = 0;
                engine.undoCount++;

                if (engine.undoCount == GameEngine.UNDO_LIMIT) {
                    engine.undoCount--;
                    engine.undoStart = (engine.undoStart + 1) % GameEngine.UNDO_LIMIT;
                }

                // The newest entry always sits at (undoStart + undoCount) % UNDO_LIMIT. The entry
                // at count 0 holds the state before any recorded move.
                int index = (engine.undoStart + engine.undoCount) % GameEngine.UNDO_LIMIT;

                for (int i=0; i < renderer.blockCount; i++) {
                    engine.historyPlaced[index][i] = renderer.bPlaced[i];

                    for (int m=0; m < 3; m++) {
                        engine.history[index][i][m] = renderer.bRealCoords[i][m];
                    }
                }

                recordHistory = false;
            }

            int xdiff = 0;
            int ydiff = 0;

            // Camera rotation only acts on the axis that moved more, by a fixed step per tick
            // regardless of drag length. Vertical drags change xangle by 4, and only while it is
            // inside (-65, 65); horizontal drags spin by 5. The deltas are then cleared and the
            // start is moved to the current point, so only new movement triggers the next step.
            // Rotation is ignored during the finish spin.
            if ((!finishAni) && engine.moving) {
                if ((engine.mdiffX != 0) || (engine.mdiffY != 0)) {
                    // if one is greater than the other
                    if (Math.abs(engine.mdiffY) >= Math.abs(engine.mdiffX)) {
                        if ((engine.mdiffY < 0) && (renderer.xangle > -65)) {
                            xdiff -= 4;
                        } else if ((engine.mdiffY > 0) && (renderer.xangle < 65)) {
                            xdiff += 4;
                        }
                    } else {

                        if (engine.mdiffX > 0) {
                            ydiff -= 5;
                        } else if (engine.mdiffX < 0) {
                            ydiff += 5;
                        }
                    }

                    renderer.updateEye(xdiff, ydiff, 0, 0);
                    engine.mdiffY = engine.mdiffX = 0;
                    engine.mstartX = engine.mcurrentX;
                    engine.mstartY = engine.mcurrentY;
                }
            }

            // State 3 marks a board double tap. animateScale blocks this thread for about 20 ticks
            // while it zooms, and any container deceleration is dropped.
            if ((!finishAni) && (engine.boardDoubleTapState == 3)) {
                animateScale();
                deaccelarting = false;
            }

            // Each tick adds the mean of the old and new velocity to the offset (trapezoid steps),
            // so after deaclTime ticks the velocity reaches zero and the total moved equals the
            // planned distance.
            if (deaccelarting) {
                // When finished, the strip settles on the target slot and the arrow highlights are
                // cleared.
                if (deaclTime == 0) {
                    deaccelarting = false;
                    renderer.lContainerIndex = indexToTravel;
                    renderer.containerAnimating = containerScrollOn;
                    renderer.highlightedLTraingle = false;
                    renderer.highlightedRTraingle = false;
                }
                else {
                    float newU = currentU + currentA;
                    renderer.lContaineroffset += (newU + currentU)/2;
                    currentU =  newU;
                    deaclTime --;
                }
            }

            // While the finger is down, the offset follows the drag: a drag across the full screen
            // width moves maxScrollDist. Values are accepted only strictly between -lContainerdiff
            // and -lContainerdiff * (blockCount - 2), i.e. slots 0 to blockCount - 3 via offset =
            // -lContainerdiff * (index + 1). At a bound the drag origin is rebased, so reversing
            // direction moves the strip at once.
            if (containerScrollOn && engine.scrolling) {
                // offset decreases...
                float tmplContaineroffset = startingLContainerOffset + ((engine.currentX - engine.startX)/renderer.screenWidth) * renderer.maxScrollDist;
                if ((tmplContaineroffset < -renderer.lContainerdiff) && (tmplContaineroffset > -renderer.lContainerdiff*(renderer.blockCount-2))) {
                    renderer.lContaineroffset = tmplContaineroffset;
                } else {
                    engine.startX = engine.currentX;
                    startingLContainerOffset=renderer.lContaineroffset;

                }
                // Previous tick's finger x, used for fling speed when the finger lifts.
                lastX = engine.currentX;
            }  else if (containerScrollOn && (!engine.scrolling)) {
                // start deaccel ani
                float momentDist = ((engine.currentX - lastX)*1000)/50;
                // finger up... it will deaccelerate
                indexToTravel = -Math.round(( renderer.lContaineroffset + ((momentDist/renderer.screenWidth) * renderer.maxScrollDist))/ renderer.lContainerdiff) -1;
                // The last tick's movement, times 1000/50 = 20, projects the fling. The nearest
                // slot to the projected offset is clamped to 0 through blockCount - 3. Example
                // with no fling: lContainerdiff 2 and offset -5.2 give -round(-2.6) - 1 = 3 - 1 =
                // 2.
                if (indexToTravel < 0) {
                    indexToTravel = 0;
                }
                if (indexToTravel > renderer.blockCount-3) indexToTravel = renderer.blockCount-3;
                // Remaining distance from the current offset to the target slot's exact offset.
                float targetLdiff =  -renderer.lContainerdiff * (indexToTravel+1) - renderer.lContaineroffset;
                // spread the distance over the deceleration steps
                deaclTime = 40;
                // With U0 = 2D/40 and A = -U0/40, the 40 trapezoid steps sum to 20 * U0 = D.
                // Example: D = -10 gives U0 = -0.5 and A = 0.0125, and the velocity reaches 0
                // after tick 40.
                currentU = targetLdiff/deaclTime *2;
                currentA = -currentU/deaclTime;
                containerScrollOn = false;
                deaccelarting = true;

            }  else if (engine.scrolling) {
                // below lines make it so that if tapped right at the slant edge we now have an index...
                if (!deaccelarting && !containerAniOn) {
                    // A new drag starts from rest at the current slot's exact offset. If the strip
                    // is still moving, it starts from the live offset, the index becomes the
                    // nearest slot and deceleration stops. Pending arrow taps are cleared so they
                    // don't also step the strip.
                    renderer.lContaineroffset = startingLContainerOffset = -renderer.lContainerdiff * (renderer.lContainerIndex+1);
                } else {
                    startingLContainerOffset = renderer.lContaineroffset;
                    renderer.lContainerIndex = -Math.round(renderer.lContaineroffset/renderer.lContainerdiff) - 1;
                    deaccelarting=false;
                }
                lastX = engine.currentX;
                containerScrollOn = true;
                renderer.containerAnimating = containerScrollOn;
                containerAniOn = false;
                engine.touchRight = engine.touchLeft=0;
            }

            // Arrow-tap stepping runs only when the strip is neither dragged nor decelerating. It
            // moves lContainerdiff over 50 equal steps, then sets the exact slot offset to remove
            // float drift.
            if ((!containerScrollOn) && (!deaccelarting)) {
                if (containerAniOn) {
                    if (containerAniI == containerAniLimit) {
                        renderer.lContaineroffset = -renderer.lContainerdiff * (renderer.lContainerIndex+1);
                        containerAniOn = false;
                        renderer.containerAnimating = false;
                    } else {
                        containerAniI++;
                        renderer.lContaineroffset += containerAniStep;
                    }
                }
                // check for container animation
                else if ((engine.touchLeft > 0) || (engine.touchRight > 0)) {

                    // touchLeft and touchRight count pending taps. More left taps move to the
                    // previous slot (offset grows); more right taps move to the next slot. Equal
                    // counts or an end slot cancel the step and clear both counts. One tap is
                    // consumed from each side per step, so queued taps play out one animation at a
                    // time.
                    int touchLeft = engine.touchLeft;
                    int touchRight = engine.touchRight;

                    containerAniI = 0;
                    containerAniStep = renderer.lContainerdiff/containerAniLimit;
                    containerAniOn = true;
                    if ((touchRight < touchLeft) && (renderer.lContainerIndex > 0)) {
                        renderer.lContainerIndex -= 1;
                    }
                    else if ((touchRight > touchLeft) && (renderer.lContainerIndex < renderer.blockCount-3)) {
                        containerAniStep = -containerAniStep;
                        renderer.lContainerIndex += 1;
                    } else {
                        containerAniOn = false;
                        touchLeft=touchRight=0;
                    }
                    if (touchLeft > 0) touchLeft--;
                    if (touchRight > 0) touchRight--;
                    engine.touchRight = touchRight;
                    engine.touchLeft = touchLeft;
                    renderer.containerAnimating = containerAniOn;
                }
            }

            // Lifting only:

            if (engine.lifting && (!lifting)) {
                // lift off from the container
                if (engine.liftedFromContainer) {
                    // Three container slots lie between the two triangle x positions. The touch x
                    // maps to slot floor(3 * (x - ltraingleX) / width), plus the first visible
                    // index. Example: ltraingleX 100, rtraingleX 400, touch 250 gives
                    // floor(450/300) = 1. Only an unplaced block is lifted; otherwise liftedIndex
                    // keeps its value, and if that is -1 the lift is cancelled below.
                    float ltraingleDiff = engine.rtraingleX - engine.ltraingleX;
                    float touchX = engine.startX;
                    int touchedIndex = (int)(Math.floor(3*(touchX - engine.ltraingleX)/ltraingleDiff) + renderer.lContainerIndex);
                    if (!renderer.bPlaced[touchedIndex]) {
                        renderer.liftedzdist = 0;
                        renderer.liftedIndex=touchedIndex;
                    }
                } else {
                    // lift a block already placed on the board
                    int i = engine.liftedIndex;
                    // A placed block's world position goes to container-view space by translating,
                    // applying the board view and then the inverse container view. Matrix entries
                    // 12 to 14 are the translation (L, P, R). Touch coordinates are mapped from
                    // the screen centre with ratios: vertical pixels to the container's depth
                    // span, horizontal pixels to its width.
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.translateM(modelMatrix ,0,  renderer.bRealCoords[i][0], renderer.bRealCoords[i][1], renderer.bRealCoords[i][2]);
                    Matrix.multiplyMM(modelMatrix, 0, renderer.mViewMatrix, 0, modelMatrix, 0);
                    Matrix.invertM(invertedMatrix , 0, renderer.mContainerViewMatrix, 0);
                    Matrix.multiplyMM(modelMatrix, 0, invertedMatrix, 0, modelMatrix, 0);

                    renderer.movingL = startingL = modelMatrix[12]; renderer.movingP = startingP = modelMatrix[13]; renderer.movingR= startingR = modelMatrix[14];
                    float cheightRatio = (engine.container1Z-engine.container2Z)/(renderer.screenHeight-engine.traingleY);
                    touchedR = (engine.currentY - renderer.screenHeight/2) * cheightRatio;
                    float cwidthRatio = (engine.container2X-engine.container1X)/renderer.screenWidth;
                    touchedL = (engine.currentX - renderer.screenWidth/2) * cwidthRatio;
                    renderer.movingLPR = true;
                    renderer.liftedIndex = i;
                }

                // Marks each target cell (row k of combinedBlockInfo, whose centre is index
                // blockCount of bMidCoords) occupied if any cube of another placed block lies
                // within the collision slack on all axes. The lifted block is skipped, so its own
                // cells count as free. Target cells get no bRealCoords offset, so the target shape
                // sits around the origin.
                float [][]blockInfoJ = engine.combinedBlockInfo;
                int j = renderer.blockCount;
                for (int k=0; k < blockInfoJ.length; k++) {
                    boolean foundBlock=false;
                    for (int i=0; i < renderer.blockCount && (!foundBlock); i++) {
                        if (renderer.bPlaced[i] && (renderer.liftedIndex != i)) {
                            float [][] blockInfo = engine.levelInfo[i];
                            for (int l=0; l < blockInfo.length && (!foundBlock); l++) {
                                boolean collide=true;
                                for (int m=0; m < 3; m++) {
                                    // Cube offsets are taken relative to the block's first cube
                                    // and its mid point, then doubled and scaled, so adjacent
                                    // cubes are 2 * magnifier apart.
                                    float jcoords = (blockInfoJ[k][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m] )*2*renderer.magnifier;
                                    float icoords = (blockInfo[l][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + renderer.bRealCoords[i][m];
                                    if (Math.abs(icoords - jcoords) >= (2-OCCUPIED_SLACK)*renderer.magnifier) {
                                        collide = false;
                                        break;
                                    }
                                }
                                if (collide)  {
                                    foundBlock = true;
                                }
                            }
                        }
                    }
                    engine.occupied[k] = foundBlock;
                }
                // The lift is kept only if a block was chosen; otherwise the engine's flag is
                // cleared so the gesture is ignored.
                if (renderer.liftedIndex != -1) lifting = true;
                else engine.lifting=false;
            }
            else if (engine.lifting && lifting) {
                // The drag is in progress; this runs once per tick while the finger stays down.
                int i = renderer.liftedIndex;
                float [][] blockInfo = engine.levelInfo[i];
                int blockCubCount = blockInfo.length;

                float cheightRatio = (engine.container1Z-engine.container2Z)/(renderer.screenHeight-engine.traingleY);

                if (engine.liftedFromContainer) {
                    // A block still in the container rises with vertical drag through liftedzdist,
                    // capped at 0. startY is reset at the end of each tick, so each addition is
                    // one tick's movement.
                    renderer.liftedzdist += ((engine.currentY - engine.startY)*cheightRatio);
                    if (renderer.liftedzdist > 0 ) renderer.liftedzdist = 0;
                }

                /////////////////// real lifting code ///////////////////////////////////////////
                if (renderer.bPlaced[i]) {
                    // For a placed block, the new position is the last committed container-space
                    // position plus the touch movement since the previous tick.
                    float currentTouchedR = (engine.currentY - renderer.screenHeight/2) * cheightRatio;

                    float cwidthRatio = (engine.container2X-engine.container1X)/renderer.screenWidth;
                    float currentTouchedL = (engine.currentX - renderer.screenWidth/2) * cwidthRatio;

                    float currentTouchedPy = 0;
                    float currentTouchedPx = 0;

                    float r = startingR + currentTouchedR-touchedR;
                    float ll = startingL + currentTouchedL-touchedL;
                    float p = startingP;

                    // Outside container1X..container2X sideways, or in front of topBar2Z, further
                    // outward movement is refused but moving back is allowed. Example: startingL
                    // 3, container2X 4, ll 4.5 gives min(4.5, 3) = 3.
                    if (ll > engine.container2X) ll = Math.min(ll, startingL);
                    if (ll < engine.container1X) ll = Math.max(ll, startingL);
                    if (r < engine.topBar2Z) r = Math.max(r, startingR);

                    // With a second finger down, P moves by whichever pointer axis changed more
                    // since the last tick; the one-finger drag never changes P.
                    if (pushing) {
                        currentTouchedPy = (engine.mcurrentY - renderer.screenHeight/2) * cheightRatio;
                        currentTouchedPx = (engine.mcurrentX - renderer.screenWidth/2) * cwidthRatio;

                        if (Math.abs(currentTouchedPx-touchedPx) > Math.abs(currentTouchedPy-touchedPy)) {
                            p = startingP + currentTouchedPx-touchedPx;
                        } else {
                            p = startingP + currentTouchedPy-touchedPy;
                        }
                    }

                    // Container-view position back to world coordinates: apply the container view,
                    // then the inverse board view.
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.translateM(modelMatrix ,0,  ll, p, r);
                    Matrix.multiplyMM(modelMatrix, 0, renderer.mContainerViewMatrix, 0, modelMatrix, 0);
                    Matrix.invertM(invertedMatrix , 0, renderer.mViewMatrix, 0);
                    Matrix.multiplyMM(modelMatrix, 0, invertedMatrix, 0, modelMatrix, 0);

                    for (int j=0; j < 3; j++) newCoords[j] = modelMatrix[j+12];


                    boolean allowFullMove=true;

                    // With overlap allowed, the move is accepted as is and L/P/R keep the
                    // touch-derived values.
                    if (engine.allowOverlap) {
                        for (int m =0; m < 3; m++) {
                            renderer.bRealCoords[i][m] = newCoords[m];
                        }
                        renderer.movingL = ll; renderer.movingP = p; renderer.movingR = r;
                        allowFullMove=false;
                    } else {
                        // Otherwise each collideTrim row is tried in order and the first trial
                        // position that hits no other placed block is accepted. Only the full move
                        // (row 0) keeps the touch-derived L/P/R. If every row is blocked, the
                        // block stays where it was.
                        for (int n=0; n < collideTrim.length; n++) {
                            boolean blocked = false;
                            for (int m=0; m < 3; m++) {
                                if (collideTrim[n][m] == 0)  collideCoords[m] = newCoords[m];
                                else collideCoords[m] = renderer.bRealCoords[i][m];
                            }
                            for (int j=0; j < renderer.blockCount && (!blocked); j++) {
                                if (renderer.bPlaced[j] && (j != i)) {
                                    float [][] blockInfoJ = engine.levelInfo[j];
                                    for (int k=0; k < blockInfoJ.length && (!blocked); k++) {
                                        for (int l=0; l < blockInfo.length && (!blocked); l++) {
                                            boolean collide=true;
                                            for (int m=0; m < 3; m++) {
                                                float jcoords = (blockInfoJ[k][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m]  )*2*renderer.magnifier + renderer.bRealCoords[j][m];
                                                float icoords = (blockInfo[l][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + collideCoords[m];
                                                if (Math.abs(icoords - jcoords) >= (2-COLLIDE_SLACK)*renderer.magnifier) {
                                                    collide = false;
                                                    break;
                                                }
                                            }
                                            if (collide)  {
                                                blocked = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!blocked) {
                                for (int m=0; m < 3; m++) {
                                    renderer.bRealCoords[i][m] = collideCoords[m];
                                }
                                if (n == 0) {
                                    renderer.movingL = ll; renderer.movingP = p; renderer.movingR = r;
                                    allowFullMove=false;
                                }
                                break;
                            }
                        }
                    }
                    // Set when the drag was not fully applied. L/P/R are then rebuilt from the
                    // block's actual world position, so the next tick's deltas start from where it
                    // really is.
                    if (allowFullMove) {
                        Matrix.setIdentityM(modelMatrix, 0);
                        Matrix.translateM(modelMatrix ,0,  renderer.bRealCoords[i][0], renderer.bRealCoords[i][1], renderer.bRealCoords[i][2]);
                        Matrix.multiplyMM(modelMatrix, 0, renderer.mViewMatrix, 0, modelMatrix, 0);
                        Matrix.invertM(invertedMatrix , 0, renderer.mContainerViewMatrix, 0);
                        Matrix.multiplyMM(modelMatrix, 0, invertedMatrix, 0, modelMatrix, 0);
                        renderer.movingL = modelMatrix[12]; renderer.movingP = modelMatrix[13]; renderer.movingR = modelMatrix[14];

                    }

                    touchedR = currentTouchedR;
                    touchedL = currentTouchedL;

                    if (pushing) {
                        touchedPx = currentTouchedPx; touchedPy = currentTouchedPy;
                    }

                    startingR = renderer.movingR;
                    startingL = renderer.movingL;
                    startingP = renderer.movingP;

                    // Snap-target search: a free cell k near the block's first cube (within 3 *
                    // magnifier on each axis) is a candidate. Placing the first cube at k must put
                    // every other cube exactly on a free, unclaimed cell. The closest fitting
                    // candidate by squared distance wins, and localOccupied is reset after each
                    // try.
                    float [][] blockInfoJ = engine.combinedBlockInfo;
                    int j = renderer.blockCount;

                    for (int k=0; k < engine.occupied.length; k++) {
                        bestKOccupied[k] = localOccupied[k] = engine.occupied[k];
                    }

                    int bestK = -1;
                    float bestDist = 0;


                    for (int k=0; k < blockInfoJ.length; k++) {
                        if (!engine.occupied[k]) {
                            boolean collide=true;
                            float dist = 0;
                            // Only the first cube, l = 0, is used for the distance and the window
                            // test.
                            int l = 0;
                            for (int m=0; m < 3; m++) {
                                float jcoords = (blockInfoJ[k][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m]  )*2*renderer.magnifier;
                                float icoords = (blockInfo[l][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + renderer.bRealCoords[i][m];
                                if (Math.abs(icoords - jcoords) >= (2+OVERLAP_SPAN_OFFSET_FACTOR)*renderer.magnifier) {
                                    collide = false;
                                    break;
                                }
                                dist += (jcoords-icoords)*(jcoords-icoords);
                            }
                            // The prefilter lets candidates at equal or smaller distance through.
                            // The strict test further on then keeps the earlier of two equally
                            // close candidates.
                            if (collide && ((bestK == -1) || !(bestDist < dist))) {
                                localOccupied[k] = true;
                                for  (l=1; l < blockInfo.length; l++)  {
                                    for (int m=0; m < 3; m++) {
                                        localCoords[m] = (blockInfo[l][m]  -  blockInfo[0][m] )  +  blockInfoJ[k][m];
                                    }
                                    boolean found = false;
                                    for (int n=0; n < blockInfoJ.length ; n++) {
                                        if (!localOccupied[n]) {
                                            boolean matched = true;
                                            for (int m=0; m < 3; m++) {
                                                // Compared exactly, since both sides are unscaled
                                                // level grid coordinates.
                                                if (localCoords[m]  != blockInfoJ[n][m]) {
                                                    matched = false;
                                                    break;
                                                }
                                            }
                                            if (matched) {
                                                localOccupied[n] = true;
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        collide = false;
                                        break;
                                    }
                                }
                                if (collide && ((bestK == -1) || (bestDist > dist))) {
                                    bestK = k;
                                    bestDist = dist;
                                    for (int n=0; n < engine.occupied.length; n++) {
                                        bestKOccupied[n] = localOccupied[n];
                                    }
                                }
                                for (int n=0; n < engine.occupied.length; n++) {
                                    localOccupied[n] = engine.occupied[n];
                                }
                            }
                        }
                    }

                    // On a fit, the highlight is shown at the chosen cell, aligned to the block's
                    // first cube, and any pending decay is cancelled. With no fit, a decay of a
                    // few ticks starts, unless one is already running.
                    if (bestK != -1) {
                        {
                            int k = bestK;
                            for (int m=0; m < 3; m++)  {
                                renderer.holloCoords[m] = (blockInfoJ[k][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m]  )*2*renderer.magnifier;
                            }
                            renderer.holloI=i;
                            renderer.holloOn=true;
                            holloDecaying = false;
                        }
                    } else {
                        if (!holloDecaying) {
                            holloDecaying = true;
                            holloDecayI = 0;
                        }
                    }
                }
                /////////////////// end of real lifting code ///////////////////////////////////////////////

                float theta = (float)Math.atan(engine.container2Z/renderer.eyeY);

                // Depth extent of the lifted block: each cube corner is rotated by zangle, then by
                // xangle plus theta, where theta comes from atan(container2Z / eyeY). minZdist and
                // maxZdist keep the extremes of that rotated component, and both start at 0.
                float zangler = -(float) Math.toRadians(renderer.zangle);
                float xangler = -(float) Math.toRadians(renderer.xangle) - theta;

                float minZdist=0, maxZdist=0;

                for (int j=0; j < blockCubCount; j++) {
                    for (int k=0; k < 8; k++) {
                        float calcX = blockInfo[j][0]-renderer.bMidCoords[renderer.liftedIndex][0] - blockInfo[0][0] + surround[k][0] * (0.5f);
                        float calcY = blockInfo[j][1]-renderer.bMidCoords[renderer.liftedIndex][1] - blockInfo[0][1] + surround[k][1] * (0.5f);
                        float calcZ = blockInfo[j][2]-renderer.bMidCoords[renderer.liftedIndex][2] - blockInfo[0][2] + surround[k][2] * (0.5f);

                        float sinalpha = calcY;
                        float cosalpha = calcX;

                        float xydist =(float) (cosalpha * Math.sin(zangler) + sinalpha * Math.cos(zangler));

                        sinalpha = calcZ;
                        cosalpha = xydist;

                        float zdist =(float) (cosalpha * Math.sin(xangler) + sinalpha * Math.cos(xangler));

                        if (zdist < minZdist) minZdist = zdist;
                        if (zdist > maxZdist) maxZdist = zdist;

                    }
                }

                // zdist is the container's mid depth. A block rising out of the container moves
                // onto the board once its lowest point passes container2Z. It is placed just past
                // container2Z, allowing for its extent, at its slot's sideways position in the
                // strip, and marked placed. The touch reference is reset, and container scrolling
                // is cancelled.
                float zdist = (engine.container1Z + engine.container2Z)/2;
                if ((engine.liftedFromContainer)  && (!renderer.bPlaced[renderer.liftedIndex])) {
                    float zdistalt = zdist + renderer.liftedzdist;
                    float minR = zdistalt + 2 * minZdist * renderer.scaleMContainer;
                    if (minR < engine.container2Z) {
                        float r = engine.container2Z - 2 * minZdist * renderer.magnifier ;
                        // update the container
                        float l;
                        // During a container animation the live offset is used; otherwise the
                        // exact offset of the current slot.
                        if (renderer.containerAnimating) {
                            l = renderer.lContaineroffset;
                        } else {
                            l = (-renderer.lContainerdiff * (renderer.lContainerIndex+1));
                        }
                        l += (renderer.lContainerdiff)* ( i  );
                        l *= renderer.scaleMContainer;
                        Matrix.setIdentityM(modelMatrix, 0);
                        Matrix.translateM(modelMatrix ,0,  l, 0, r);
                        Matrix.multiplyMM(modelMatrix, 0, renderer.mContainerViewMatrix, 0, modelMatrix, 0);
                        Matrix.invertM(invertedMatrix , 0, renderer.mViewMatrix, 0);
                        Matrix.multiplyMM(modelMatrix, 0, invertedMatrix, 0, modelMatrix, 0);
                        for (int j=0; j < 3; j++) renderer.bRealCoords[renderer.liftedIndex][j] = modelMatrix[j+12];
                        renderer.movingL = l;  renderer.movingP = 0;  renderer.movingR= r;
                        startingL = l; startingP = 0; startingR = r;
                        touchedR = (engine.currentY - renderer.screenHeight/2) * cheightRatio;
                        float cwidthRatio = (engine.container2X-engine.container1X)/renderer.screenWidth;
                        touchedL = (engine.currentX - renderer.screenWidth/2) * cwidthRatio;
                        renderer.movingLPR = true;
                        renderer.bPlaced[renderer.liftedIndex] = true;
                        // haven't actually moved into the container but cancel out attempts to scroll the container
                        engine.startScrolling = false;
                        engine.scrolling = false;
                    }
                }
                // check if the moving element has actually left the container... we can use the R value for this...
                if (!engine.liftedFromContainer) {
                    // A board block whose committed R passes container2Z is treated as back over
                    // the container. liftedzdist takes its offset from mid depth. If its slot is
                    // off screen, the strip scrolls so the slot is the first visible (index below)
                    // or the third visible (index beyond first + 2).
                    float maxR=startingR;
                    if (maxR > engine.container2Z) {
                        renderer.liftedzdist = startingR-zdist;
                        engine.liftedFromContainer=true;
                        // also adjust the container position so that the block is not hidden
                        if (renderer.liftedIndex < renderer.lContainerIndex) {
                            targetAniOffset = -renderer.lContainerdiff * (renderer.liftedIndex+1);
                            targetContainerI=renderer.liftedIndex;
                            startScrollAni = true;
                        } else if (renderer.liftedIndex > renderer.lContainerIndex+2) {
                            targetAniOffset = (-renderer.lContainerdiff * (renderer.liftedIndex+1-2));
                            targetContainerI=renderer.liftedIndex-2;
                            startScrollAni = true;
                        }
                        if (startScrollAni) {
                            float currentAniOffset = -renderer.lContainerdiff * (renderer.lContainerIndex+1);
                            // The scroll runs over 25 ticks from the exact current slot offset.
                            // Example: lContainerdiff 2, first visible index 5, lifted index 1:
                            // target -4, current -12, step 8/25 = 0.32 per tick.
                            diffAniOffset = (targetAniOffset - currentAniOffset)/scrollAniLimit;
                            renderer.lContaineroffset = currentAniOffset;
                            renderer.containerAnimating = true;
                            scrollAniI = 0;
                        }
                    }
                }
                engine.startY = engine.currentX;
                // startY and mstartY are reset to the current pointers, so the next tick's
                // liftedzdist change uses only that tick's movement.
                engine.startY = engine.currentY;
                engine.mstartY = engine.mcurrentY;
            }
            else if ((!engine.lifting) && lifting) {
                // The finger has lifted: the drop is resolved.
                lifting=false;
                renderer.movingLPR = false;
                removingSnap=false;

                float chalfWidth = (engine.container2X - engine.container1X)/2;

                int i;

                // With no snap target, a block whose world coordinate on any axis has magnitude at
                // least the container width snaps outward to twice its position over 4 ticks, then
                // leaves the board.
                if (!renderer.holloOn) {
                    for (int m=0; m < 3; m++) {
                        if (Math.abs(renderer.bRealCoords[renderer.liftedIndex][m]) - 0 * (renderer.bSizeCoords[renderer.liftedIndex][m]+1) * 2 * renderer.magnifier / 2 >= 2*chalfWidth) {
                            // snap it away and take it off the board

                            for (int n=0; n < 3; n++) {
                                snappingCoords[n] =  2*renderer.bRealCoords[renderer.liftedIndex][n];
                                snappingDiffCoords[n] = (snappingCoords[n] - renderer.bRealCoords[renderer.liftedIndex][n])/snappingLimit;
                            }

                            snappingBlockI=renderer.liftedIndex;
                            snappingI=0;
                            removingSnap=true;
                            break;
                        }
                    }
                }
                float theta = (float)Math.atan(engine.container2Z/renderer.eyeY);

                float zangler = -(float) Math.toRadians(renderer.zangle);
                float xangler = -(float) Math.toRadians(renderer.xangle) - theta;

                i = renderer.liftedIndex;
                float [][] blockInfo = engine.levelInfo[i];
                int blockCubCount = blockInfo.length;


                float minZdist=0, maxZdist=0;

                for (int j=0; j < blockCubCount; j++) {
                    for (int k=0; k < 8; k++) {
                        float calcX = blockInfo[j][0]-renderer.bMidCoords[i][0] - blockInfo[0][0] + surround[k][0] * (0.5f);
                        float calcY = blockInfo[j][1]-renderer.bMidCoords[i][1] - blockInfo[0][1] + surround[k][1] * (0.5f);
                        float calcZ = blockInfo[j][2]-renderer.bMidCoords[i][2] - blockInfo[0][2] + surround[k][2] * (0.5f);

                        float sinalpha = calcY;
                        float cosalpha = calcX;

                        float xydist =(float) (cosalpha * Math.sin(zangler) + sinalpha * Math.cos(zangler));

                        sinalpha = calcZ;
                        cosalpha = xydist;

                        float zdist =(float) (cosalpha * Math.sin(xangler) + sinalpha * Math.cos(xangler));

                        if (zdist < minZdist) minZdist = zdist;
                        if (zdist > maxZdist) maxZdist = zdist;

                    }
                }

                // With no snap target, a block released over the container (committed R past
                // container2Z) also snaps out and leaves the board. liftedzdist animates back to 0
                // over 5 ticks; for example, -2 steps by 0.4 per tick.
                float maxR=startingR;
                if (!renderer.holloOn) {
                    if (maxR > engine.container2Z) {
                        for (int n=0; n < 3; n++) {
                            snappingCoords[n] =  2*renderer.bRealCoords[renderer.liftedIndex][n];
                            snappingDiffCoords[n] = (snappingCoords[n] - renderer.bRealCoords[renderer.liftedIndex][n])/snappingLimit;
                        }

                        snappingBlockI=renderer.liftedIndex;
                        snappingI=0;
                        removingSnap=true;
                        zdistDiff = (0 - renderer.liftedzdist)/zdistAniLimit;
                        renderer.zdistAniIndex = renderer.liftedIndex;
                        renderer.zdistAniOn = true;
                        zdistAniI= 0;
                    }
                }

                ///// Match code... only if overlap is allowed
                float [][]blockInfoJ;
                // The match search below may switch the highlight on only to set holloCoords for
                // this drop, so the original state is restored once the snap target is built.
                boolean originalHolloOn = renderer.holloOn;
                // Runs only when overlap is allowed, no highlight is showing and the block is not
                // being removed. It finds the free target cell nearest to any of the block's cubes
                // within the HOLLO_OFFSET window, then shifts the whole block so that cube sits on
                // the cell.
                if ((!removingSnap) && engine.allowOverlap && !renderer.holloOn) {
                    blockInfoJ = engine.combinedBlockInfo;
                    int j = renderer.blockCount;
                    int bestK=-1; int bestL=-1;

                    float bestDist=0;
                    for (int l=0; l < blockInfo.length ; l++) {
                        for (int k=0; k < blockInfoJ.length; k++) {
                            if (!engine.occupied[k]) {
                                boolean collide=true;
                                float dist = 0;
                                for (int m=0; m < 3; m++) {
                                    float jcoords = (blockInfoJ[k][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m]  )*2*renderer.magnifier;
                                    float icoords = (blockInfo[l][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + renderer.bRealCoords[i][m];
                                    if (Math.abs(icoords - jcoords) >= 2*renderer.magnifier*HOLLO_OFFSET) {
                                        collide = false;
                                        break;
                                    }
                                    dist += (jcoords-icoords)*(jcoords-icoords);
                                }
                                if (collide) {
                                    // Because of the negated test, a later candidate at equal
                                    // distance replaces an earlier one.
                                    if ((bestK == -1) || !(bestDist < dist)) {
                                        bestK = k; bestL = l; bestDist = dist;
                                    }
                                }
                            }
                        }
                    }
                    if (bestK != -1) {
                        float jcoords;
                        float icoords;


                        // Adding the cube-to-cell difference to the block's position aligns the
                        // chosen cube exactly with the cell.
                        for (int m=0; m < 3; m++) {
                            jcoords = (blockInfoJ[bestK][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m]  )*2*renderer.magnifier;
                            icoords = (blockInfo[bestL][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + renderer.bRealCoords[i][m];
                            float diff = jcoords - icoords;
                            newCoords[m] = collideCoords[m] = renderer.bRealCoords[i][m] + diff;
                        }
                    } else {
                        for (int m=0; m < 3; m++) {
                            newCoords[m] = collideCoords[m] = renderer.bRealCoords[i][m];
                        }
                    }

                    // Push-out search: round p tries offsets of p * 0.1 * 2 * magnifier along +x,
                    // +y, +z, -x, -y and -z. Round 0 tests the aligned position itself. The first
                    // unblocked position becomes the highlight. Example: magnifier 1, p = 3 gives
                    // offset 0.6. If all 200 rounds are blocked, the highlight is left unchanged.
                    int p=0;
                    int allowFullMoveTime=200;

                    for (; allowFullMoveTime > 0; allowFullMoveTime--, p++) {
                        boolean blocked = false;
                        int q=0;
                        for (; q < 6 ; q++) {
                            for (int m=0; m < 3; m++) {
                                collideCoords[m] = newCoords[m];
                            }

                            int qm = q%3;
                            int multiplier;
                            if (q < 3) multiplier = 1;
                            else multiplier = -1;

                            collideCoords[qm ] = newCoords[qm] + 2*renderer.magnifier * p * 0.1f * multiplier;
                            blocked=false;
                            // The outer j and blockInfoJ are reused here. blockInfoJ is set back
                            // to combinedBlockInfo before the finish check.
                            for (j=0; j < renderer.blockCount && (!blocked); j++) {
                                if (renderer.bPlaced[j] && (j != i)) {
                                    blockInfoJ = engine.levelInfo[j];
                                    for (int k=0; k < blockInfoJ.length && (!blocked); k++) {
                                        for (int l=0; l < blockInfo.length && (!blocked); l++) {
                                            boolean collide=true;
                                            for (int m=0; m < 3; m++) {
                                                float jcoords = (blockInfoJ[k][m] - renderer.bMidCoords[j][m]  -  blockInfoJ[0][m]  )*2*renderer.magnifier + renderer.bRealCoords[j][m];
                                                float coords = ((blockInfo[l][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + collideCoords[m]);
                                                if (Math.abs(coords - jcoords) >= (2-OCCUPIED_SLACK)*renderer.magnifier) {
                                                    collide = false;
                                                    break;
                                                }
                                            }
                                            if (collide)  {
                                                blocked = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!blocked) {
                                renderer.holloI=i;
                                renderer.holloOn=true;
                                holloDecaying = false;

                                for (int m=0; m < 3; m++)  {
                                    // The first-cube terms cancel. holloCoords is collideCoords
                                    // minus the doubled, scaled mid term, and the snap target
                                    // below adds that term back, so the block snaps to
                                    // collideCoords.
                                    renderer.holloCoords[m] = (blockInfo[0][m]  - renderer.bMidCoords[i][m]  -  blockInfo[0][m]  )*2*renderer.magnifier + collideCoords[m];
                                }
                                break;
                            }
                        }
                        if (blocked) {
                            continue;
                        } else {

                            break;
                        }
                    }
                }

                // animate the hollo code
                for (int m=0; m < 3; m++) {
                    // The final position defaults to where the block is now and becomes the snap
                    // target when a highlight is on. History and the finish check therefore
                    // already see the block where the snap will leave it.
                    newCoords[m] = renderer.bRealCoords[renderer.liftedIndex][m];
                }

                // A placed block with a highlight snaps over 4 ticks to holloCoords plus its
                // doubled, scaled mid term, which converts the first-cube cell position into the
                // block's world position.
                if (renderer.bPlaced[renderer.liftedIndex] && renderer.holloOn) {
                    snappingBlockI=renderer.liftedIndex;
                    snappingI=0;
                    for (int m=0; m < 3; m++)  {
                        snappingCoords[m] =
                                renderer.holloCoords[m]
                                        +
                                        renderer.bMidCoords[renderer.liftedIndex][m] * 2 * renderer.magnifier;


                        snappingDiffCoords[m] = (snappingCoords[m] - renderer.bRealCoords[renderer.liftedIndex][m])/snappingLimit;
                        newCoords[m] = snappingCoords[m];
                    }

                }

                renderer.holloOn = originalHolloOn;

                /////// Push the history ///////////
                //////////// Check for the finished game...///////////////////////////////
                boolean finished=true;

                boolean newPlaced;

                // A block being snapped away is recorded as unplaced.
                if (!removingSnap && renderer.bPlaced[renderer.liftedIndex])
                    newPlaced=true;
                else
                    newPlaced=false;

                boolean changedSomething = false;
                // Only the lifted block can have changed, so only it is compared with the newest
                // history entry. A tap that neither moves nor unplaces a block adds no undo step.
                int index = (engine.undoStart + engine.undoCount) % GameEngine.UNDO_LIMIT;
                if (engine.historyPlaced[index][renderer.liftedIndex] != newPlaced) {
                    changedSomething=true;
                } else if (newPlaced) {
                    for (int m=0; m < 3; m++) {
                        if (engine.history [index][renderer.liftedIndex][m] != newCoords[m])
                        changedSomething=true;
                    }
                }
                if (changedSomething) {
                    engine.redoCount = 0;
                    engine.undoCount++;

                    if (engine.undoCount == GameEngine.UNDO_LIMIT) {
                        engine.undoCount--;
                        engine.undoStart = (engine.undoStart + 1) % GameEngine.UNDO_LIMIT;
                    }

                    index = (engine.undoStart + engine.undoCount) % GameEngine.UNDO_LIMIT;


                    // only the lifted block changed, the others are copied from the previous entry
                    for (int m=0; m < renderer.blockCount; m++) {
                        if (m == renderer.liftedIndex) {
                            engine.historyPlaced[index][m] = newPlaced;
                            for (int n=0; n < 3; n++) {
                                engine.history[index][m][n] = newCoords[n];
                            }
                        } else {
                            // The previous entry's slot is (start + count - 1) mod limit. Adding
                            // UNDO_LIMIT keeps the sum non-negative when start + count is 0.
                            int dindex = (engine.undoStart + engine.undoCount + GameEngine.UNDO_LIMIT -1) % GameEngine.UNDO_LIMIT;
                            engine.historyPlaced[index][m] = engine.historyPlaced[dindex][m];
                            for (int n=0; n < 3; n++) {
                                engine.history[index][m][n] = engine.history[dindex][m][n];

                            }
                        }
                    }

                }
                /////// end of pushing history ///////////

                ///////// Real Finished Game Code ///////////////////
                blockInfoJ = engine.combinedBlockInfo;
                {
                    // The puzzle is finished when every target cell has a cube of some placed
                    // block within FINISH_CHECK_LIMIT on all axes, using the final position for
                    // the lifted block. The scan over blocks stops at the first unplaced block, so
                    // only blocks before it are counted.
                    int j = renderer.blockCount;
                    for (int k = 0; k < blockInfoJ.length; k++) {
                        boolean foundBlock = false;
                        for (i = 0; i < renderer.blockCount && !foundBlock; i++) {
                            if (renderer.bPlaced[i]) {
                                blockInfo = engine.levelInfo[i];
                                for (int l = 0; l < blockInfo.length && !foundBlock; l++) {
                                    boolean collide = true;
                                    for (int m = 0; m < 3; m++) {
                                        float jcoords = (blockInfoJ[k][m] - renderer.bMidCoords[j][m] - blockInfoJ[0][m]) * 2 * renderer.magnifier;
                                        float coords = renderer.bRealCoords[i][m];
                                        if (i == renderer.liftedIndex) {
                                            coords = newCoords[m];
                                        }
                                        float icoords = (blockInfo[l][m] - renderer.bMidCoords[i][m] - blockInfo[0][m]) * 2 * renderer.magnifier + coords;
                                        if (Math.abs(icoords - jcoords) >= (FINISH_CHECK_LIMIT) * renderer.magnifier) {
                                            collide = false;
                                            break;
                                        }
                                    }
                                    if (collide) {
                                        foundBlock = true;
                                    }
                                }
                            }
                            else {
                                break;
                            }
                        }
                        if (!foundBlock) {
                            finished=false;
                            break;
                        }
                    }
                }
                // A first solve records the solve and starts the 10-tick wait before the finish
                // animation; a repeat solve only shows a message.
                if (finished) {
                    // check if we have already done this puzzle
                    if (engine.finishedString.charAt(level) != '1') {
                        engine.newPuzzleSolved();
                        finishWaiting = true;
                        finishWaitingI =0;
                    } else {
                        engine.activity.showToast("You have already solved this puzzle...", false);
                    }
                }
                // Clearing the lifted index lets the snap animation below run, since it is
                // abandoned only while its block is lifted.
                renderer.liftedIndex=-1;
                ////////// End of finished code //////////////////
            }

            // After the wait, the engine's finish runnable is posted to the UI thread and the
            // 50-tick spin starts.
            if (finishWaiting) {
                if (finishWaitingI == finishWaitingLimit) {
                    finishWaiting = false;
                    finishAniI = 0;
                    finishAni = true;
                    engine.activity.runOnUiThread(engine.finishRunnable);
                } else {
                    finishWaitingI++;
                }
            }

            // Each tick spins the camera by 7. xdiff is 0 here because drag rotation is skipped
            // while finishAni is set.
            if (finishAni) {
                if (finishAniI == finishAniLimit) {
                    finishAni = false;
                } else {
                    ydiff = 360/finishAniLimit;
                    renderer.updateEye(xdiff, ydiff, 0, 0);
                    finishAniI++;
                }
            }

            // At push start, the second pointer's position is mapped with the same ratios as the
            // drag and stored as the reference for P movement.
            if (engine.pushing && !pushing) {
                float cheightRatio = (engine.container1Z-engine.container2Z)/(renderer.screenHeight-engine.traingleY);
                float cwidthRatio = (engine.container2X-engine.container1X)/renderer.screenWidth;
                touchedPy = (engine.mcurrentY - renderer.screenHeight/2) * cheightRatio;
                touchedPx = (engine.mcurrentX - renderer.screenWidth/2) * cwidthRatio;

                pushing = true;
            }

            if (pushing && !engine.pushing) {
                pushing = false;
            }

            // The highlight turns off on the fourth pass after decay starts (counter 0, 1, 2, then
            // 3 reaches the limit of 3).
            if  (holloDecaying) {
                if (holloDecayI >= holloDecayLimt) {
                    renderer.holloOn = false;
                    holloDecaying = false;
                }
                holloDecayI ++;
            }

            // If the snapping block is lifted again, the animation stops where it is. Otherwise
            // three ticks add a quarter of the distance each and the fourth sets the exact target,
            // unplacing the block if it is being removed and hiding the highlight.
            if (snappingBlockI != -1) {
                if (snappingBlockI == renderer.liftedIndex) {
                    snappingBlockI = -1;
                    snappingI=0;
                } else {
                    snappingI ++;
                    if (snappingI  == snappingLimit) {
                        for (int m=0; m < 3; m++)  {
                            renderer.bRealCoords[snappingBlockI][m] = snappingCoords[m];
                        }
                        if (removingSnap)
                            renderer.bPlaced[snappingBlockI] = false;
                        renderer.holloOn = false;
                        snappingBlockI = -1;
                        snappingI = 0;
                        removingSnap = false;
                    } else {
                        for (int m=0; m < 3; m++)  {
                            renderer.bRealCoords[snappingBlockI][m] += snappingDiffCoords[m];
                        }
                    }
                }
            }

            // Undo restores the entry just before the newest one, then moves one entry from the
            // undo count to the redo count. Each tap flag is handled once and cleared.
            if (engine.undoTouched) {
                if (engine.undoCount > 0) {
                    int index = (engine.undoStart + engine.undoCount + GameEngine.UNDO_LIMIT - 1) % GameEngine.UNDO_LIMIT;
                    for (int i = 0; i < renderer.blockCount; i++) {
                        renderer.bPlaced[i] = engine.historyPlaced[index][i];
                        for (int m = 0; m < 3; m++) {
                            renderer.bRealCoords[i][m] = engine.history[index][i][m];
                        }
                    }
                    engine.undoCount--;
                    engine.redoCount++;
                }
                engine.undoTouched = false;
            }

            // Redo first advances the count, then restores the entry now at the newest slot.
            if (engine.redoTouched) {
                if (engine.redoCount > 0) {
                    engine.undoCount ++;
                    engine.redoCount--;
                    int index = (engine.undoStart + engine.undoCount) % GameEngine.UNDO_LIMIT;
                    for (int i = 0; i < renderer.blockCount; i++) {
                        renderer.bPlaced[i] = engine.historyPlaced[index][i];
                        for (int m = 0; m < 3; m++) {
                            renderer.bRealCoords[i][m] = engine.history[index][i][m];
                        }
                    }
                }
                engine.redoTouched = false;
            }

            // Reset unplaces every block. If anything was placed, it pushes a new entry in which
            // every block is recorded as unplaced, so reset can be undone.
            if (engine.resetTouched) {
                boolean changedSomething=false;
                for (int i=0; i < renderer.blockCount; i++) {
                    if (renderer.bPlaced[i]) {
                        changedSomething=true;
                        renderer.bPlaced[i] = false;
                    }
                }
                // push changes to reset in undo stack
                if (changedSomething) {
                    engine.redoCount = 0;
                    engine.undoCount++;

                    if (engine.undoCount == GameEngine.UNDO_LIMIT) {
                        engine.undoCount--;
                        engine.undoStart = (engine.undoStart + 1) % GameEngine.UNDO_LIMIT;
                    }
                    int index = (engine.undoStart + engine.undoCount) % GameEngine.UNDO_LIMIT;
                    for (int m=0; m < renderer.blockCount; m++) {
                        engine.historyPlaced[index][m] = false;
                    }
                }
                engine.resetTouched = false;
            }

            // Post-lift container scroll: the index follows the nearest slot each tick and is set
            // to the target on the final tick.
            if (startScrollAni) {
                if (scrollAniI == scrollAniLimit) {
                    scrollAniI = 0;
                    renderer.lContainerIndex = targetContainerI;
                    renderer.containerAnimating = false;
                    startScrollAni = false;
                }
                else {
                    scrollAniI ++;
                    renderer.lContaineroffset += diffAniOffset;
                    renderer.lContainerIndex = -Math.round(renderer.lContaineroffset/renderer.lContainerdiff) -1;
                }
            }

            // The liftedzdist return animation waits until any container scroll animation has
            // finished.
            if (renderer.zdistAniOn && (!startScrollAni)) {
                if (zdistAniI == zdistAniLimit) {
                    zdistAniI = 0;
                    renderer.zdistAniOn = false;
                } else {
                    zdistAniI ++;
                    renderer.liftedzdist += zdistDiff;
                }

            }

            sleepMe(SLEEP_TIME);
        }


    }

    /**
     * Returns at once once done is set. An interrupt only ends the sleep early.
     */
    void sleepMe(long time) {
        if (!done) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Puts every block in its solved place and marks it placed. Each block's position is its first
     * cube's place in the combined shape, (block mid + first cube) - (combined mid + combined
     * first cube), times 2 * magnifier.
     */
    void loadFinishGame()  {
        int blockCount = renderer.blockCount;
        for (int i=0; i < blockCount; i++) {
            float [][] blockInfo = engine.levelInfo[i];
            for (int m=0; m < 3; m++) {
                float coord = (((renderer.bMidCoords[i][m] + blockInfo[0][m])
                        -
                        (renderer.bMidCoords[blockCount][m] + engine.combinedBlockInfo[0][m]))
                        *2 * renderer.magnifier);
                renderer.bRealCoords[i][m] = coord;
            }
            renderer.bPlaced[i] = true;
        }
    }

    /**
     * Same solved positions as loadFinishGame, stored in bFinishCoords without touching the board.
     */
    void loadFinishCoords()  {
        int blockCount = renderer.blockCount;
        for (int i=0; i < blockCount; i++) {
            float [][] blockInfo = engine.levelInfo[i];
            for (int m=0; m < 3; m++) {
                float coord = (((renderer.bMidCoords[i][m] + blockInfo[0][m])
                        -
                        (renderer.bMidCoords[blockCount][m] + engine.combinedBlockInfo[0][m]))
                        *2 * renderer.magnifier);
                renderer.bFinishCoords[i][m] = coord;
            }
        }
    }

    /**
     * Toggles the camera height between 15 and 12 (above 13 goes to 12), blocking the game loop
     * for about 20 ticks. Each step sets zoomFactor to the old height divided by the interpolated
     * height. Example: 15 to 12 steps by -0.15, so step 1 gives 15 / 14.85 ≈ 1.0101.
     */
    private void animateScale() {
        int steps = 20;

        float targetEyeY =15;
        if (renderer.eyeY > 13) targetEyeY = 12;
        float eyeYDiff = (targetEyeY - renderer.eyeY)/steps;

        renderer.zoomFactor = 1;
        renderer.zooming = true;

        float eyeY = renderer.eyeY ;

        int i=0;
        for (; i < steps && (!done) ; i++ ) {
            eyeY += eyeYDiff;

            renderer.zoomFactor = renderer.eyeY/eyeY;

            sleepMe(SLEEP_TIME);
        }
        // we need to stop drawing container matrix
        renderer.showContainer = false;
        while (renderer.displaying) {
            Thread.yield();
        }
        // The nearest slot is kept so the strip can be rebuilt at the same slot after
        // initContainerSizes, using the new lContainerdiff.
        int currentlContainerIndex = -Math.round(renderer.lContaineroffset/renderer.lContainerdiff) -1;

        renderer.zooming = false;
        renderer.eyeY = targetEyeY;
        renderer.updateEye(0,0,0,0);
        renderer.updateFixView();
        engine.initPositions();
        renderer.initContainerSizes();

        renderer.lContaineroffset = (-currentlContainerIndex-1)*renderer.lContainerdiff;
        renderer.lContainerIndex = currentlContainerIndex;
        // Waits out any frame in progress before showing the container again.
        while (renderer.displaying) {
            Thread.yield();
        }
        renderer.showContainer = true;
        engine.viewRefreshed = false;
        // Clearing the double-tap state stops the loop from starting the zoom again on the next
        // tick.
        engine.boardDoubleTapState = 0;
    }

}
