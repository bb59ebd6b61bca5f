/*
 * Runs a scripted, self-playing tutorial on top of the game's engine and renderer. A worker thread
 * moves one or two drawn fingers and, frame by frame, sets the engine's drag, scroll, rotate and
 * push fields the way touch input would. TuteEngine builds a CustomGameEngine bound to the
 * activity's renderer, and start prepares it at the tutorial level and launches a Tutor. The
 * top-bar buttons replace the running Tutor to jump one tip forward or back. The Tutor plays tips
 * in order from the shared step counter and raises the finish alert after the last one. Positions
 * pass between container space, finger space and screen pixels through helpers that leave their
 * results in the shared fields targetX/targetZ and screenX/screenY.
 */
package com.evvabex.blocks3d;

import android.opengl.Matrix;

public class TuteEngine
{
    TuteActivity activity;
    CustomGameEngine gameEngine;
    
    TuteRenderer renderer;
    
    Tutor tutor;

    /**
     * Level number written into gameEngine.level before initLevel runs, so the engine loads the
     * tutorial layout instead of a regular level.
     */
    static final int TUTE_LEVEL = 1001;
    /**
     * Heights are in finger space. A finger at rest hovers at 6.3, drops to 6.0 to touch, and
     * rises to 6.8 between double-tap presses, so a double tap travels a visibly longer way than a
     * normal lift.
     */
    static final float FINGER_REST_HEIGHT = 6.3f;
    static final float FINGER_TOUCH_HEIGHT = 6f;
    static final float FINGER_DOUBLE_REST_HEIGHT = 6.8f;
    
    GameController controller;
    
    TuteEngine(TuteActivity activity)
    {
        this.activity = activity;
        this.renderer = activity.renderer;
        // The engine is created with a null activity. The tutorial activity, context and renderer
        // are assigned on the following lines instead.
        gameEngine = new CustomGameEngine(null);
        // Swipe threshold in pixels is the base distance times screen density, then squared on the
        // next line so it can be compared with squared distances without a square root. For
        // example, a base of 10 at density 2 gives 20 pixels, stored as 400.
        gameEngine.swypeDistSq = GameEngine.SWYPE_DIST * activity.getResources().getDisplayMetrics().density;
        gameEngine.swypeDistSq *= gameEngine.swypeDistSq;
        // Nine times the squared swipe distance equals three times the swipe distance before
        // squaring (3 squared is 9).
        gameEngine.doubleDistSq = 9 * gameEngine.swypeDistSq;
        gameEngine.tuteActivity = activity;
        gameEngine.context = activity;
        gameEngine.renderer = activity.renderer;
        
        // Points the renderer at this engine so that it draws the state the Tutor writes.
        renderer.engine = gameEngine;
    }

    // called to start the tute engine
    void start()
    {
        // Order matters here. The level must be set before initLevel, and the engine must be reset
        // and the view initialised before miniStart begins running it.
        gameEngine.level = TUTE_LEVEL;
        gameEngine.initLevel();
        gameEngine.initVars();
        renderer.initView();
        gameEngine.viewRefreshed = true;
        gameEngine.miniStart();
        
        
        // Step 1 is set before play so the new Tutor starts at the first tip.
        this.gameEngine.step = 1;
        play();
    }

    // called to terminate the tute game engine
    void stop()
    {
        // Content is hidden first. The tutor thread is then joined, so no tip is still writing
        // engine fields when miniStop runs.
        renderer.showContent = false;
        stopTutor();
        gameEngine.miniStop();
        System.gc();
    }

    void stopTutor()
    {
        // Pause is cleared before the tutor is told to finish. The button is updated so that it
        // matches.
        activity.isPaused = false;
        activity.updatePauseButton();
        if(tutor != null)
        {
            // done makes every sleepMe return at once, so the thread drops through its remaining
            // tips quickly. join waits until it has ended, and any exception from the wait is
            // ignored.
            tutor.done();
            try{
            tutor.join();
            }catch(Exception e){}
        }
        tutor = null;
    }

    // called to start playing/replaying a tutoring session
    void play()
    {
        // Fingers are put back at rest before the old thread is stopped and a new one begins with
        // whatever step is current.
        resetFinger();
        if(tutor != null)
        {
            tutor.done();
            try{
            tutor.join();
            }catch(Exception e){}
        }
        tutor = new Tutor(this);
        tutor.start();
    }
    
    void playController()
    {
    }

    // below mimics engine behavior
    // only the top bar buttons are handled here
    public void onDown(float x, float y)
    {
        int j;
        if(y < gameEngine.topBarY){
            // Only buttons 4 and 5 are hit-tested, and only horizontally inside the top bar. If
            // both spans contain x, the later index wins. A touch below the top bar is ignored
            // entirely.
            for(j = 4; j < 6; j++){
                if((x >= gameEngine.buttonX[j]) && (x <= gameEngine.buttonX[j] + gameEngine.buttonWidth)){
                    gameEngine.buttonTouched = j;
                }
            }
            return;
        }
    }

    public void onMove(float x, float y){
    }

    public void onUp(float x, float y)
    {
        // A button fires only if the release is still inside the span of the button that was
        // pressed and still above topBarY. Sliding off cancels it.
        if(gameEngine.buttonTouched != -1){
            if((x >= gameEngine.buttonX[gameEngine.buttonTouched]) && (x <= gameEngine.buttonX[gameEngine.buttonTouched] + gameEngine.buttonWidth)){
                if(y < gameEngine.topBarY){
                    handleButtonTouch(gameEngine.buttonTouched);
                }
            }
        }
        // Reset on every release, so the next press starts without a selected button.
        gameEngine.buttonTouched = -1;
    }

    // forcefully change the current tip (4 = next, 5 = previous)
    void handleButtonTouch(int index)
    {
        if(index == 4)
        {
            // No advance once step is past 7. Pressing next at step 7 sets step 8, and the new
            // Tutor then goes straight to the finish alert.
            if(gameEngine.step > 7) return;
            // The step is read before stopTutor. Once told to finish, the tutor thread still runs
            // its step++ after the tip it was in returns, so reading afterwards could skip a tip.
            // For example, from step 3, next saves 3 and then sets 4, whatever the thread did in
            // between.
            int tempStep = gameEngine.step;
            stopTutor();
            gameEngine.miniStop();
            gameEngine.step = tempStep + 1;
            gameEngine.miniStart();
            play();
        }
        if(index == 5)
        {
            // No going back from the first tip. From step 2, previous saves 2 and restarts the
            // engine and Tutor at step 1.
            if(gameEngine.step <= 1) return;
            int tempStep = gameEngine.step;
            stopTutor();
            gameEngine.miniStop();
            gameEngine.step = tempStep - 1;
            gameEngine.miniStart();
            play();
        }
    }

    // ------------------- Helpers

    float screenX, screenY;
    /**
     * Outputs of convertContainerPosition and revertContainerPosition, overwritten on every call.
     * target2X/target2Z hold the second finger's destination for moveBothFingers.
     */
    float targetX, targetZ, target2X, target2Z;
    
    void positionFinger(float x, float y, float z)
    {
        // Container coordinates are scaled to finger coordinates by the ratio
        // containerBlock2X/container2X (and the Z equivalent). Height passes through unchanged.
        // For example, with container2X 10 and containerBlock2X 4, x 5 maps to 2.
        renderer.fingerX = gameEngine.containerBlock2X * x / gameEngine.container2X;
        renderer.fingerY = y;
        renderer.fingerZ = gameEngine.containerBlock2Z * z / gameEngine.container2Z;
    }
    
    void positionFinger2(float x, float y, float z)
    {
        // Same scaling as positionFinger, applied to the second finger's fields.
        renderer.finger2X = gameEngine.containerBlock2X * x / gameEngine.container2X;
        renderer.finger2Y = y;
        renderer.finger2Z = gameEngine.containerBlock2Z * z / gameEngine.container2Z;
    }
    
    // converts container coordinates into finger coordinates
    void convertContainerPosition(float ax, float az) // only handles playing XZ plane
    {
        // Same scaling as positionFinger, but the result goes to targetX/targetZ, and no height is
        // involved.
        targetX = gameEngine.containerBlock2X * ax / gameEngine.container2X;
        targetZ = gameEngine.containerBlock2Z * az / gameEngine.container2Z;
    }
    
    // the reverse
    void revertContainerPosition(float x, float z)
    {
        // Inverse of convertContainerPosition. A round trip returns the original values as long as
        // the ratios are non-zero.
        targetX = gameEngine.container2X * x / gameEngine.containerBlock2X;
        targetZ = gameEngine.container2Z * z / gameEngine.containerBlock2Z;
    }
    
    void resetFinger()
    {
        // First finger goes to the centre of the container at rest height. The second finger is
        // placed at 1.5 container widths to the left, away from the play area.
        positionFinger(gameEngine.container2X / 2f, FINGER_REST_HEIGHT, gameEngine.container2Z / 2f);
        positionFinger2((-1.5f * gameEngine.container2X), FINGER_REST_HEIGHT, gameEngine.container2Z / 2f);
    }
    
    // don't automatically reset first finger
    void resetSecondFinger()
    {
        positionFinger2((-1.5f * gameEngine.container2X), FINGER_REST_HEIGHT, gameEngine.container2Z / 2f);
    }
    
    // converts from center and cube sizes of 1 into finger like parameters
    void convertSpacePosition(float ax, float ay, float az) // only handles playing XZ plane
    {
        // gameEngine.modelMatrix and invertedMatrix serve as scratch space and are overwritten
        // here. The translation uses 2 times magnifier per unit, the same scale setBlock uses, so
        // whole numbers step one cube at a time.
        Matrix.setIdentityM(gameEngine.modelMatrix, 0);
        Matrix.translateM(gameEngine.modelMatrix, 0, renderer.magnifier * ax * 2f, renderer.magnifier * ay * 2f, renderer.magnifier * az * 2f);
        
        // The point goes through the camera view, then through the inverse of the container view,
        // which expresses it in the container's own frame.
        Matrix.multiplyMM(gameEngine.modelMatrix, 0, renderer.mViewMatrix, 0, gameEngine.modelMatrix, 0);
        Matrix.invertM(gameEngine.invertedMatrix, 0, renderer.mContainerViewMatrix, 0);
        Matrix.multiplyMM(gameEngine.modelMatrix, 0, gameEngine.invertedMatrix, 0, gameEngine.modelMatrix, 0);
        
        // Elements 12 and 14 are the X and Z translation of the column-major matrix. The resulting
        // Y is dropped, because only the XZ plane is mapped onto fingers.
        convertContainerPosition(gameEngine.modelMatrix[12], gameEngine.modelMatrix[14]);
    }
    
    void convertContainerToXY(float x, float z)
    {
        // X from -container2X to +container2X maps linearly onto 0 to screenWidth around the
        // centre. For example, with width 1000 and container2X 5, x 2.5 gives 500 + 100 × 2.5 =
        // 750, and x -5 gives 0. The sign branches give the same result as a single formula.
        if(x == 0){
            screenX = renderer.screenWidth / 2;
        }
        else{
            if(x > 0){
                screenX = renderer.screenWidth / 2 + (renderer.screenWidth / (gameEngine.container2X * 2)) * x;
            }
            else{
                screenX = renderer.screenWidth / 2 - (renderer.screenWidth / (gameEngine.container2X * 2)) * -x;
            }
        }
        // Z maps the same way, but uses container1Z and the screen height, so the full depth
        // including the bar band covers the screen.
        if(z == 0){
            screenY = renderer.screenHeight / 2;
        }
        else{
            if(z > 0){
                screenY = renderer.screenHeight / 2 + (renderer.screenHeight / (gameEngine.container1Z * 2)) * z;
            }
            else{
                screenY = renderer.screenHeight / 2 - (renderer.screenHeight / (gameEngine.container1Z * 2)) * -z;
            }
        }
    }
    
    // converts finger coordinates into screen coordinates
    void convertFingerToXY(float x, float z)
    {
        // This overwrites targetX/targetZ as a side effect. Any target still needed must already
        // be held in a parameter or in target2X/target2Z, which is why the gesture helpers take
        // destinations as arguments.
        revertContainerPosition(x, z);
        convertContainerToXY(targetX, targetZ);
    }

    // ------------------------------------------

    // game engine handles events and updates game stats
    class CustomGameEngine extends GameEngine
    {
        /**
         * Set by TuteEngine's constructor, because the base engine is constructed with a null
         * activity.
         */
        TuteActivity tuteActivity;
        
        public CustomGameEngine(GameActivity activity){super(activity);}
        
        @Override
        void initPositions(){
            // Fingers are put back at rest whenever the engine recomputes its positions, so they
            // stay in line with a resized container.
            super.initPositions();
            resetFinger();
        }
    }
    
    // -------------------------------------------

    // plays the tutoring steps by driving the fingers and the engine state

    class Tutor extends Thread
    {
        TuteEngine engine;
        TuteRenderer renderer;
        
        /**
         * volatile because done() is called from the UI thread while this worker thread polls the
         * flag.
         */
        volatile boolean done;
        
        /**
         * 70 units of sleepMe, at 20 ms each, give 1.4 s between tips.
         */
        static final int STEP_SLEEP = 70;
        
        Tutor(TuteEngine engine)
        {
            this.engine = engine;
            this.renderer = engine.renderer;
            done = false;
        }
        
        public void run()
        {
            // Plain ifs, not else-if, so one run falls through every tip from the current step to
            // the end. Each tip checks done first, and the counter is incremented after each tip.
            if((!done) && (engine.gameEngine.step == 1))
            {
                step1();
                engine.gameEngine.step ++;
            }
            if((!done) && (engine.gameEngine.step == 2))
            {
                step2();
                engine.gameEngine.step ++;
            }
            if((!done) && (engine.gameEngine.step == 3))
            {
                step3();
                engine.gameEngine.step ++;
            }
            if((!done) && (engine.gameEngine.step == 4))
            {
                step4();
                engine.gameEngine.step ++;
            }
            if((!done) && (engine.gameEngine.step == 5))
            {
                step5();
                engine.gameEngine.step ++;
            }
            if((!done) && (engine.gameEngine.step == 6))
            {
                step6();
                engine.gameEngine.step ++;
            }
            if((!done) && (engine.gameEngine.step == 7))
            {
                step7();
                engine.gameEngine.step ++;
            }
            // finished
            if((!done) && (engine.gameEngine.step == 8))
            {
                // Only reached when every tip up to step 8 completed without done being set.
                engine.activity.showFinishAlert();
            }
        }
        
        void step1()
        {
            // Each tip rebuilds its scene from scratch (camera, placed blocks, bar index, finger
            // visibility), so it can be entered directly through the next and previous buttons.
            setView(-20f, 40f);
            parkAllBlocks();
            renderer.lContainerIndex = 0;
            renderer.finger2 = false;
            resetFinger();
            
            engine.activity.setTitleMessage("Tip (1/7) - Basics");
            engine.activity.setQuickMessage("Drag blocks from the bottom bar to fill the 3D skeleton.");
            
            // 120 units is about 2.4 s of reading time before the finger moves.
            sleepMe(120);
            setView(-20f, 40f); // just in case
            
            liftFinger(5);
            // The bar slot is 0.3 of lContainerdiff × scaleMContainer. Z is midway between
            // container2Z and container1Z, the band below the play area where the bottom bar items
            // are targeted in steps 1, 2 and 7.
            convertContainerPosition(renderer.lContainerdiff * renderer.scaleMContainer * ((3)/10f), (engine.gameEngine.container1Z + engine.gameEngine.container2Z) / 2f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            sleepMe(20);
            putFinger(5);
            sleepMe(20);
            // Drop point is the space cell (1, -1, -0.5). dragAndDrop is told the block comes from
            // the bar (lbar true) with index -1.
            convertSpacePosition(1f, -1f, -0.5f);
            dragAndDrop(targetX, FINGER_TOUCH_HEIGHT, targetZ, true, -1, 35); // adding the block
            liftFinger(5);
            resetFingerSlowly();
            
            sleepMe(STEP_SLEEP);
        }

        void step2()
        {
            setView(-20f, 40f);
            parkAllBlocks();
            // Block 1 is pre-placed, so the scene looks as if the previous tip's drop had already
            // happened.
            setBlock(1, 0, 1, 1);
            renderer.lContainerIndex = 0;
            renderer.finger2 = false;
            resetFinger();
            
            engine.activity.setTitleMessage("Tip (2/7) - Scroll");
            engine.activity.setQuickMessage("Scroll the bottom bar horizontally to see all the available blocks.");
            
            sleepMe(50);
            setView(-20f, 40f); // just in case
            // The finger starts one bar spacing in, then drags to x 0 so the bar scrolls left.
            convertContainerPosition(renderer.lContainerdiff * renderer.scaleMContainer, (engine.gameEngine.container1Z + engine.gameEngine.container2Z) / 2f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            sleepMe(20);
            putFinger(5);
            
            convertContainerPosition(0f, (engine.gameEngine.container1Z + engine.gameEngine.container2Z) / 2f);
            scrollLeft(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);

            // After scrolling, a bar item at 1.3 spacings is picked and dropped at space cell (2,
            // 0, 2).
            convertContainerPosition(renderer.lContainerdiff * renderer.scaleMContainer * 1.3f, (engine.gameEngine.container1Z + engine.gameEngine.container2Z) / 2f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            sleepMe(20);
            putFinger(5);
            sleepMe(20);
            
            convertSpacePosition(2f, 0f, 2f);
            dragAndDrop(targetX, FINGER_TOUCH_HEIGHT, targetZ, true, -1, 20); // adding the block
            liftFinger(5);
            resetFingerSlowly();
            
            sleepMe(STEP_SLEEP);
        }
        
        void step3()
        {
            setView(-20f, 40f);
            parkAllBlocks();
            setBlock(1, 0, 1, 1);
            setBlock(4, 1, 2, 2);
            renderer.lContainerIndex = 2;
            renderer.finger2 = false;
            resetFinger();

            engine.activity.setTitleMessage("Tip (3/7) - Rotate");
            engine.activity.setQuickMessage("Drag from an empty place in the space to rotate the view. (You can't rotate blocks individually)");
            
            sleepMe(50);
            setView(-20f, 40f); // just in case
            // Rotation demo: the finger lands at two thirds of the container, then drags to one
            // third and back along X, then to one third and back along Z. It stays down between
            // the four gestures, and each gesture is its own rotate start and end.
            convertContainerPosition(2 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger(5);

            convertContainerPosition(1 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            rotateScreen(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            sleepMe(20);
            convertContainerPosition(2 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            rotateScreen(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            sleepMe(20);
            convertContainerPosition(2 * engine.gameEngine.container2X / 3f, 1 * engine.gameEngine.container2Z / 3f);
            rotateScreen(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            sleepMe(20);
            convertContainerPosition(2 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            rotateScreen(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            
            liftFinger(5);
            
            sleepMe(STEP_SLEEP);
        }
        
        void step4()
        {
            setView(-20f, 40f);
            parkAllBlocks();
            setBlock(1, 0, 1, 1);
            setBlock(4, 1, 2, 2);
            renderer.lContainerIndex = 2;
            renderer.finger2 = false;

            engine.activity.setTitleMessage("Tip (4/7) - Zoom Out");
            engine.activity.setQuickMessage("Double tap an empty place in the space to zoom out the view. Double tap again to zoom in to the default zoom.");
            
            sleepMe(50);
            setView(-20f, 40f); // just in case
            
            // resetFinger is not called in this tip. This move brings the finger from wherever it
            // was to the double-tap spot.
            resetFingerToDoubleTap();
            sleepMe(10);
            putFinger(5);
            sleepMe(10);
            liftDoubleTapFinger(5);
            sleepMe(10);
            putFinger(5);
            sleepMe(10);
            liftDoubleTapFinger(5);
            
            // Zooming is flagged from factor 1, so animateScale chooses the zoom-out direction,
            // from eye 12 to eye 15.
            renderer.zooming = true;
            renderer.zoomFactor = 1f;
            animateScale();
            
            sleepMe(40);
            
            putFinger(5);
            sleepMe(10);
            liftDoubleTapFinger(5);
            sleepMe(10);
            putFinger(5);
            sleepMe(10);
            liftDoubleTapFinger(5);
            
            // zoomFactor is now below 1 after the zoom-out, so this call animates back in. The
            // factor is then forced back to exactly 1.
            animateScale();
            renderer.zooming = false;
            renderer.zoomFactor = 1f;
            
            sleepMe(STEP_SLEEP);
        }
        
        void step5()
        {
            setView(-20f, 40f);
            parkAllBlocks();
            setBlock(1, 0, 1, 1);
            setBlock(4, 1, 2, 2);
            renderer.lContainerIndex = 2;
            renderer.finger2 = false;

            engine.activity.setTitleMessage("Tip (5/7) - Move");
            engine.activity.setQuickMessage("Just Drag & Drop Blocks. And while holding a block from one finger, use another finger to rotate the view (to find a good place to put the block)");
            
            // Only the second finger is sent away. The first keeps its position from the earlier
            // tip.
            engine.resetSecondFinger();
            sleepMe(20);
            
            setView(-20f, 40f); // just in case
            convertSpacePosition(2f, 0f, 2f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger(5);
            convertSpacePosition(3f, 0f, 4f);
            // Picks up block 4 (lbar false, meaning from the space) and keeps holding it. The
            // later rotateScreen2 calls change only the m* and moving fields, so the lift stays
            // active while the second finger rotates the view.
            justDrag(targetX, FINGER_TOUCH_HEIGHT, targetZ, false, 4, 20);

            sleepMe(20);
            
            // The second finger is enabled just before it is used. It works on the left side at
            // -2/3 to -1/3 of container2X, lifting and returning to swipe right twice.
            renderer.finger2 = true;
            convertContainerPosition(-2 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            moveFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            sleepMe(20);
            putFinger2(5);

            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            rotateScreen2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            liftFinger2(5);

            convertContainerPosition(-2 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            moveFinger2(targetX, FINGER_REST_HEIGHT, targetZ, 10);
            putFinger2(5);
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f, 2 * engine.gameEngine.container2Z / 3f);
            rotateScreen2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            liftFinger2(5);
            
            sleepMe(10);

            // The held block is then dragged to space cell (-3, 0, 3) and dropped, ending the
            // gesture begun by justDrag.
            convertSpacePosition(-3f, 0f, 3f);
            continueDrag(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);

            sleepMe(10);
            justDrop();
            
            putFinger(5);

            sleepMe(20);
            // Moves both fingers together to the two rest spots either side of centre.
            resetFingersSlowly();
            
            sleepMe(STEP_SLEEP);
        }

        void step6()
        {
            // Camera angle -220 instead of -20 views the scene from another side. The same angle
            // is used in step 7.
            setView(-220f, 40f);
            parkAllBlocks();
            setBlock(1, 0, 1, 1);
            setBlock(4, 0, 0, 2);
            renderer.lContainerIndex = 2;
            renderer.finger2 = true;

            engine.activity.setTitleMessage("Tip (6/7) - In / Out");
            engine.activity.setQuickMessage("While holding a block from one finger, swipe the bottom bar up/down (or left/right) using another finger to move the block in to / out from the plane of the screen.");
            
            sleepMe(20);
            setView(-220f, 40f); // just in case
            convertSpacePosition(-2f, 0f, 2f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger(5);
            convertSpacePosition(-3f, 0f, 2f);
            justDrag(targetX, FINGER_TOUCH_HEIGHT, targetZ, false, 4, 20);

            sleepMe(10);
            
            // The second finger works in the bar band at X -1/3 container2X. Z lies one third or
            // two thirds of the way from container2Z to container1Z.
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            moveFinger2(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger2(5);

            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (2 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            // Two pushes from the one-third line to the two-thirds line, then two pushes back,
            // with a lift and return between repeats.
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            liftFinger2(5);

            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            moveFinger2(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger2(5);
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (2 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            
            sleepMe(20);
            
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            liftFinger2(5);

            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (2 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            moveFinger2(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger2(5);
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            liftFinger2(5);
            
            sleepMe(30);
            
            // X is offset by a third of the band depth, so these pushes run horizontally: right
            // twice, then once back to the original spot, which together show the left/right form
            // of the same gesture.
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            liftFinger2(5);
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            moveFinger2(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            putFinger2(5);
            
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            
            sleepMe(20);
            
            convertContainerPosition(-1 * engine.gameEngine.container2X / 3f,
                    engine.gameEngine.container2Z + (1 * (engine.gameEngine.container1Z - engine.gameEngine.container2Z)) / 3f);
            pushFinger2(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);
            
            sleepMe(20);
            
            // A Y of 0.5 shifts the projected drop point through the view transform, even though Y
            // itself is discarded afterwards.
            convertSpacePosition(-3f, 0.5f, 2f);
            continueDrag(targetX, FINGER_TOUCH_HEIGHT, targetZ, 20);

            sleepMe(10);
            justDrop();
            
            putFinger(5);

            sleepMe(20);
            // The second finger goes back to its parked spot at -1.5 container widths, not to the
            // mirrored rest spot used in step 5. It is then disabled once the closing pause ends.
            resetFingersSlowly2();
            
            sleepMe(STEP_SLEEP);
            
            renderer.finger2 = false;
        }

        void step7()
        {
            setView(-220f, 40f);
            parkAllBlocks();
            setBlock(1, 0, 1, 1);
            setBlock(4, 0, 0, 1);
            renderer.lContainerIndex = 2;
            renderer.finger2 = false;

            engine.activity.setTitleMessage("Tip (7/7) - Reset");
            engine.activity.setQuickMessage("Drag Blocks back to the bottom bar to remove them from the 3D skeleton.");
            
            sleepMe(20);
            
            setView(-220f, 40f); // just in case

            // The finger starts over the block at space cell (-3, 0.5, 2). It drags block 4 out of
            // the space (lbar false) to the bar band at one third of container2X.
            convertSpacePosition(-3f, 0.5f, 2f);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 20);
            sleepMe(20);
            putFinger(5);
            
            convertContainerPosition(1 * engine.gameEngine.container2X / 3f, (engine.gameEngine.container1Z + engine.gameEngine.container2Z) / 2f);
            dragAndDrop(targetX, FINGER_TOUCH_HEIGHT, targetZ, false, 4, 35); // removing the block
            liftFinger(5);
            sleepMe(20);
            resetFingerSlowly();
            
            sleepMe(STEP_SLEEP);
        }
        
        void done()
        {
            done = true;
        }
        
        // sleeps amount * 20 ms, then waits while the activity is paused
        void sleepMe(int amount)
        {
            // Sleeps in 20 ms slices, so a stop request takes effect within one slice. After done,
            // every call returns at once, so the remaining animation loops finish without delay.
            // While the activity is paused, the thread keeps waiting here. Interruptions and other
            // exceptions are swallowed.
            if(done) return;
            
            try{
                for(int i = 0; i < amount; i++)
                {
                    if(!done) Thread.sleep(20);
                    else break;
                }
                while((!done) && engine.activity.isPaused) Thread.sleep(20);
            }catch(Exception e){}
        }
        
        void liftFinger( int amount )
        {
            // The finger keeps its X/Z and changes only height over amount frames of 20 ms each.
            // The put, double-tap and second-finger variants below work the same way.
            moveFinger(renderer.fingerX, FINGER_REST_HEIGHT, renderer.fingerZ, amount);
        }
        
        void liftDoubleTapFinger( int amount )
        {
            moveFinger(renderer.fingerX, FINGER_DOUBLE_REST_HEIGHT, renderer.fingerZ, amount);
        }
        
        void putFinger( int amount )
        {
            moveFinger(renderer.fingerX, FINGER_TOUCH_HEIGHT, renderer.fingerZ, amount);
        }
        
        void liftFinger2( int amount )
        {
            moveFinger2(renderer.finger2X, FINGER_REST_HEIGHT, renderer.finger2Z, amount);
        }
        
        void putFinger2( int amount )
        {
            moveFinger2(renderer.finger2X, FINGER_TOUCH_HEIGHT, renderer.finger2Z, amount);
        }
        
        void moveFinger( float ax, float ay, float az, int amount )
        {
            // Linear interpolation in amount equal steps of about 20 ms each. The final
            // assignments snap to the exact target, removing float drift. With amount 0 the loop
            // is skipped and the finger jumps straight to the target.
            float diffx = (ax - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (az - renderer.fingerZ) / amount;
            for(int i = 0; i < amount; i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                if(amount > 0) sleepMe(1);
            }
            renderer.fingerX = ax;
            renderer.fingerY = ay;
            renderer.fingerZ = az;
        }
        
        void moveFinger2( float ax, float ay, float az, int amount )
        {
            float diffx = (ax - renderer.finger2X) / amount;
            float diffy = (ay - renderer.finger2Y) / amount;
            float diffz = (az - renderer.finger2Z) / amount;
            for(int i = 0; i < amount; i++)
            {
                renderer.finger2X += diffx;
                renderer.finger2Y += diffy;
                renderer.finger2Z += diffz;
                if(amount > 0) sleepMe(1);
            }
            renderer.finger2X = ax;
            renderer.finger2Y = ay;
            renderer.finger2Z = az;
        }

        // moves both fingers to (targetX, targetZ) and (target2X, target2Z) at the given height
        void moveBothFingers( float ay, int amount )
        {
            // Reads the destinations from the targetX/targetZ and target2X/target2Z fields, which
            // the caller must fill beforehand. Both fingers share the one height ay.
            float diffx = (targetX - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (targetZ - renderer.fingerZ) / amount;
            float diff2x = (target2X - renderer.finger2X) / amount;
            float diff2y = (ay - renderer.finger2Y) / amount;
            float diff2z = (target2Z - renderer.finger2Z) / amount;
            for(int i = 0; i < amount; i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                renderer.finger2X += diff2x;
                renderer.finger2Y += diff2y;
                renderer.finger2Z += diff2z;
                if(amount > 0) sleepMe(1);
            }
            renderer.fingerX = targetX;
            renderer.fingerY = ay;
            renderer.fingerZ = targetZ;
            renderer.finger2X = target2X;
            renderer.finger2Y = ay;
            renderer.finger2Z = target2Z;
        }

        // assumes finger is over that block, finger is not lifted!
        void dragAndDrop(float ax, float ay, float az, boolean lbar, int index, int amount)
        {
            // The start screen point comes from the finger's current position. Index and source
            // are set before startLifting, and one frame is slept so that the start is in place
            // before any lifting frames.
            float diffx = (ax - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (az - renderer.fingerZ) / amount;
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.startX = screenX;
            gameEngine.startY = screenY;
            gameEngine.liftedIndex = index;
            gameEngine.liftedFromContainer = lbar;
            gameEngine.startLifting = true;
            sleepMe(1);
            for(int i = 0; i < amount; i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                // Each frame reports the new screen point and keeps lifting true, so the dragged
                // block follows the finger.
                convertFingerToXY(renderer.fingerX, renderer.fingerZ);
                gameEngine.currentX = screenX;
                gameEngine.currentY = screenY;
                gameEngine.lifting = true;
                if(amount > 0) sleepMe(1);
            }
            renderer.fingerX = ax;
            renderer.fingerY = ay;
            renderer.fingerZ = az;
            // Holds still for 10 frames (about 200 ms), then reports the exact final point before
            // lifting is cleared, so the drop lands at the target and not at the last interpolated
            // frame.
            sleepMe(10);
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.currentX = screenX;
            gameEngine.currentY = screenY;
            gameEngine.lifting = false; // drop
            gameEngine.startLifting = false;
            // finger is at point to be lifted now
        }
        
        // starts a drag without dropping the block
        void justDrag(float ax, float ay, float az, boolean lbar, int index, int amount)
        {
            // Same start as dragAndDrop, but lifting and startLifting stay set, so the block
            // remains held. Finish with continueDrag and justDrop.
            float diffx = (ax - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (az - renderer.fingerZ) / amount;
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.startX = screenX;
            gameEngine.startY = screenY;
            gameEngine.liftedFromContainer = lbar;
            gameEngine.liftedIndex = index;
            gameEngine.startLifting = true;
            sleepMe(1);
            for(int i = 0; i < amount; i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                convertFingerToXY(renderer.fingerX, renderer.fingerZ);
                gameEngine.currentX = screenX;
                gameEngine.currentY = screenY;
                gameEngine.lifting = true;
                if(amount > 0) sleepMe(1);
            }
            // Unlike dragAndDrop, the method ends here with lifting and startLifting still true
            // and the finger still at touch height.
            renderer.fingerX = ax;
            renderer.fingerY = ay;
            renderer.fingerZ = az;
        }

        void continueDrag(float ax, float ay, float az, int amount)
        {
            // Leaves start, index and source untouched, so this continues the lift begun by
            // justDrag. Only current position and lifting are updated.
            float diffx = (ax - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (az - renderer.fingerZ) / amount;
            for(int i = 0; i < amount; i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                convertFingerToXY(renderer.fingerX, renderer.fingerZ);
                gameEngine.currentX = screenX;
                gameEngine.currentY = screenY;
                gameEngine.lifting = true;
                if(amount > 0) sleepMe(1);
            }
            renderer.fingerX = ax;
            renderer.fingerY = ay;
            renderer.fingerZ = az;
        }

        void justDrop()
        {
            // Same ending as dragAndDrop: the final spot is reported before lifting is cleared.
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.currentX = screenX;
            gameEngine.currentY = screenY;
            gameEngine.lifting = false; // drop
            gameEngine.startLifting = false;
            // finger is at point to be lifted now
        }
        
        void scrollLeft(float ax, float ay, float az, int amount)
        {
            float diffx = (ax - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (az - renderer.fingerZ) / amount;
            // Scroll gesture using startX/startY and the scrolling flags. The loop runs amount - 1
            // times, and the last step is covered by the snap. The end is reported and the flags
            // cleared at once, with no dwell as in dragAndDrop.
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.startX = screenX;
            gameEngine.startY = screenY;
            gameEngine.startScrolling = true;
            sleepMe(1);
            for(int i = 0; i < (amount - 1); i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                convertFingerToXY(renderer.fingerX, renderer.fingerZ);
                gameEngine.currentX = screenX;
                gameEngine.currentY = screenY;
                gameEngine.scrolling = true;
                if(amount > 0) sleepMe(1);
            }
            renderer.fingerX = ax;
            renderer.fingerY = ay;
            renderer.fingerZ = az;
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.currentX = screenX;
            gameEngine.currentY = screenY;
            gameEngine.scrolling = false;
            gameEngine.startScrolling = false;
        }
        
        void rotateScreen(float ax, float ay, float az, int amount)
        {
            float diffx = (ax - renderer.fingerX) / amount;
            float diffy = (ay - renderer.fingerY) / amount;
            float diffz = (az - renderer.fingerZ) / amount;
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            // Rotation uses the separate m* fields. mdiff is zeroed at the start and then kept at
            // current minus start in screen pixels. For example, a start at x 300 and current x
            // 450 gives mdiffX 150.
            gameEngine.mstartX = screenX;
            gameEngine.mstartY = screenY;
            gameEngine.mdiffX = gameEngine.mdiffY = 0f;
            gameEngine.startMoving = true;
            sleepMe(1);
            for(int i = 0; i < amount; i++)
            {
                renderer.fingerX += diffx;
                renderer.fingerY += diffy;
                renderer.fingerZ += diffz;
                convertFingerToXY(renderer.fingerX, renderer.fingerZ);
                gameEngine.mcurrentX = screenX;
                gameEngine.mcurrentY = screenY;
                gameEngine.mdiffX = gameEngine.mcurrentX - gameEngine.mstartX;
                gameEngine.mdiffY = gameEngine.mcurrentY - gameEngine.mstartY;
                gameEngine.moving = true;
                if(amount > 0) sleepMe(1);
            }
            renderer.fingerX = ax;
            renderer.fingerY = ay;
            renderer.fingerZ = az;
            // The final difference is written before moving is cleared, so the full rotation is
            // reported.
            convertFingerToXY(renderer.fingerX, renderer.fingerZ);
            gameEngine.mcurrentX = screenX;
            gameEngine.mcurrentY = screenY;
            gameEngine.mdiffX = gameEngine.mcurrentX - gameEngine.mstartX;
            gameEngine.mdiffY = gameEngine.mcurrentY - gameEngine.mstartY;
            gameEngine.moving = false;
            gameEngine.startMoving = false;
        }
        
        void rotateScreen2(float ax, float ay, float az, int amount)
        {
            float diffx = (ax - renderer.finger2X) / amount;
            float diffy = (ay - renderer.finger2Y) / amount;
            float diffz = (az - renderer.finger2Z) / amount;
            // Same as rotateScreen but driven by the second finger. It leaves the first finger's
            // lifting fields alone, so a held block stays held.
            convertFingerToXY(renderer.finger2X, renderer.finger2Z);
            gameEngine.mstartX = screenX;
            gameEngine.mstartY = screenY;
            gameEngine.mdiffX = gameEngine.mdiffY = 0f;
            gameEngine.startMoving = true;
            sleepMe(1);
            for(int i = 0; i < amount; i++)
            {
                renderer.finger2X += diffx;
                renderer.finger2Y += diffy;
                renderer.finger2Z += diffz;
                convertFingerToXY(renderer.finger2X, renderer.finger2Z);
                gameEngine.mcurrentX = screenX;
                gameEngine.mcurrentY = screenY;
                gameEngine.mdiffX = gameEngine.mcurrentX - gameEngine.mstartX;
                gameEngine.mdiffY = gameEngine.mcurrentY - gameEngine.mstartY;
                gameEngine.moving = true;
                if(amount > 0) sleepMe(1);
            }
            renderer.finger2X = ax;
            renderer.finger2Y = ay;
            renderer.finger2Z = az;
            convertFingerToXY(renderer.finger2X, renderer.finger2Z);
            gameEngine.mcurrentX = screenX;
            gameEngine.mcurrentY = screenY;
            gameEngine.mdiffX = gameEngine.mcurrentX - gameEngine.mstartX;
            gameEngine.mdiffY = gameEngine.mcurrentY - gameEngine.mstartY;
            gameEngine.moving = false;
            gameEngine.startMoving = false;
        }
        
        /**
         * Same m* bookkeeping as rotateScreen2, but it raises startPushing/pushing instead of the
         * moving flags. Step 6 uses it in the bar band while a block is held.
         */
        void pushFinger2(float ax, float ay, float az, int amount)
        {
            float diffx = (ax - renderer.finger2X) / amount;
            float diffy = (ay - renderer.finger2Y) / amount;
            float diffz = (az - renderer.finger2Z) / amount;
            convertFingerToXY(renderer.finger2X, renderer.finger2Z);
            gameEngine.mstartX = screenX;
            gameEngine.mstartY = screenY;
            gameEngine.mdiffX = gameEngine.mdiffY = 0f;
            gameEngine.startPushing = true;
            sleepMe(1);
            for(int i = 0; i < amount; i++)
            {
                renderer.finger2X += diffx;
                renderer.finger2Y += diffy;
                renderer.finger2Z += diffz;
                convertFingerToXY(renderer.finger2X, renderer.finger2Z);
                gameEngine.mcurrentX = screenX;
                gameEngine.mcurrentY = screenY;
                gameEngine.mdiffX = gameEngine.mcurrentX - gameEngine.mstartX;
                gameEngine.mdiffY = gameEngine.mcurrentY - gameEngine.mstartY;
                gameEngine.pushing = true;
                if(amount > 0) sleepMe(1);
            }
            renderer.finger2X = ax;
            renderer.finger2Y = ay;
            renderer.finger2Z = az;
            convertFingerToXY(renderer.finger2X, renderer.finger2Z);
            gameEngine.mcurrentX = screenX;
            gameEngine.mcurrentY = screenY;
            gameEngine.mdiffX = gameEngine.mcurrentX - gameEngine.mstartX;
            gameEngine.mdiffY = gameEngine.mcurrentY - gameEngine.mstartY;
            gameEngine.pushing = false;
            gameEngine.startPushing = false;
        }
        
        // move fingers to default reset position again
        void resetFingerSlowly()
        {
            // Returns the first finger to the container centre at rest height over 30 frames,
            // about 0.6 s.
            convertContainerPosition(engine.gameEngine.container2X / 2, engine.gameEngine.container2Z / 2);
            moveFinger(targetX, FINGER_REST_HEIGHT, targetZ, 30);
        }
        
        void resetFingerToDoubleTap()
        {
            // The double-tap spot is centred in X at three quarters of container2Z, at the higher
            // double-tap height.
            convertContainerPosition(engine.gameEngine.container2X / 2, engine.gameEngine.container2Z * 3 / 4f);
            moveFinger(targetX, FINGER_DOUBLE_REST_HEIGHT, targetZ, 30);
        }
        
        void resetFingersSlowly()
        {
            // The second finger's target is computed first and copied into target2X/target2Z,
            // because the next convertContainerPosition overwrites targetX/targetZ.
            convertContainerPosition(-engine.gameEngine.container2X / 2, engine.gameEngine.container2Z / 2);
            target2X = targetX;
            target2Z = targetZ;
            convertContainerPosition(engine.gameEngine.container2X / 2, engine.gameEngine.container2Z / 2);
            moveBothFingers(FINGER_REST_HEIGHT, 30);
        }
        
        // like resetFingersSlowly, but moves the second finger back out of view
        void resetFingersSlowly2()
        {
            // Same as resetFingersSlowly, except the second finger goes to its parked spot at -1.5
            // container widths.
            convertContainerPosition(-1.5f * engine.gameEngine.container2X, engine.gameEngine.container2Z / 2);
            target2X = targetX;
            target2Z = targetZ;
            convertContainerPosition(engine.gameEngine.container2X / 2, engine.gameEngine.container2Z / 2);
            moveBothFingers(FINGER_REST_HEIGHT, 30);
        }
        
        void resetFingers()
        {
            // Instant version of resetFingersSlowly. The fingers are placed directly with no
            // animation or sleeping.
            convertContainerPosition(-engine.gameEngine.container2X / 2, engine.gameEngine.container2Z / 2);
            
            renderer.finger2X = targetX;
            renderer.finger2Y = FINGER_REST_HEIGHT;
            renderer.finger2Z = targetZ;

            convertContainerPosition(engine.gameEngine.container2X / 2, engine.gameEngine.container2Z / 2);
            
            renderer.fingerX = targetX;
            renderer.fingerY = FINGER_REST_HEIGHT;
            renderer.fingerZ = targetZ;
        }
        
        // helper
        
        // forces a fixed camera view with default zoom
        void setView(float zCamera, float xCamera)
        {
            // Angles are set and updateEye is called with zero deltas, which rebuilds the camera
            // for the new angles. Zoom is forced back to the default and holloOn is cleared.
            renderer.zangle = zCamera;
            renderer.xangle = xCamera;
            renderer.updateEye(0, 0, 0, 0);
            renderer.zoomFactor = 1f;
            renderer.zooming = false;
            renderer.holloOn = false;
        }
        
        // animates the zoom between default and zoomed out
        private void animateScale()
        {
            // Eye distance 12 is the default and 15 is zoomed out. zoomFactor is 12/eye, so it
            // runs from 1 down to 0.8. A factor below 1 means currently zoomed out, so the
            // direction reverses.
            int steps = 20;
            float fromEye = 12f;
            float toEye = 15f;
            // define target and current
            if(renderer.zoomFactor < 1f)
            {
                fromEye = 15f;
                toEye = 12f;
            }
            // With 20 steps, each step moves the eye by 0.15. The loop breaks on done, and the
            // final line snaps to the exact target factor either way.
            float step = (toEye - fromEye) / steps;
            renderer.zoomFactor = 12f / fromEye;
            for(int i = 0; i < steps; i++)
            {
                if(done) break;
                fromEye += step;
                renderer.zoomFactor = 12f / fromEye;
                sleepMe(1);
            }
            renderer.zoomFactor = 12f / toEye;
        }
        
        void parkAllBlocks()
        {
            // Clears bPlaced for indices 0 to blockCount - 1. Index blockCount is not touched,
            // because setBlock uses that row as its reference.
            int end = renderer.blockCount;
            for(int i = 0; i < end; i++) renderer.bPlaced[i] = false;
        }
        
        void setBlock(int index, int x, int y, int z)
        {
            // The row at blockCount is the reference point, so bMidCoords must have at least
            // blockCount + 1 rows.
            int lockerIndex = renderer.blockCount;
            
            // On each axis, the real coordinate is (block mid + cell offset) minus (reference mid
            // + combinedBlockInfo[0]), times 2 × magnifier. For example, a mid of 2, an offset of
            // 1, a reference mid of 1 and a combined value of 0 give 2 × 2 × magnifier.
            renderer.bRealCoords[index][0] = 
                ((renderer.bMidCoords[index][0] + x) - (renderer.bMidCoords[lockerIndex][0] + gameEngine.combinedBlockInfo[0][0])) * 2f * renderer.magnifier;
            renderer.bRealCoords[index][1] = 
                ((renderer.bMidCoords[index][1] + y) - (renderer.bMidCoords[lockerIndex][1] + gameEngine.combinedBlockInfo[0][1])) * 2f * renderer.magnifier;
            renderer.bRealCoords[index][2] = 
                ((renderer.bMidCoords[index][2] + z) - (renderer.bMidCoords[lockerIndex][2] + gameEngine.combinedBlockInfo[0][2])) * 2f * renderer.magnifier;
            // Marked as placed so the block is treated as sitting in the space at the coordinates
            // just computed.
            renderer.bPlaced[index] = true;
        }
    }
}
