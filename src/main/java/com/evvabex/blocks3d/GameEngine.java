package com.evvabex.blocks3d;

import android.app.Activity;
import android.opengl.Matrix;
import android.util.Log;

import com.evvabex.blocks3d.level.Consts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// |
// | GameEngine class definition.
// |
public class GameEngine {

	// | Activity references.
	Activity context;
	GameActivity activity;
	// | Renderer references.
	GameRenderer renderer;
	// | Controller reference.
	GameController controller;

	/**
	 * startX, startY is tracking the original, starting position of touch motion
	 */
	float startX, startY;	
	
	/**
	 * currentX, currentY is tracking the current position of touch motion
	 */
	float currentX, currentY;	
	
	/**
	 * how much scrolling we should do on the x
	 */
	float diffX;							
	
	/**
	 * how much scrolling we should do on the y
	 */
	float diffY;									

	/**
	 * starting position of the board moving / pushing touch
	 */
	float mstartX, mstartY;

	/**
	 * current position of the board moving / pushing touch
	 */
	float mcurrentX, mcurrentY;

	/**
	 * distance of the board moving / pushing touch from its starting position
	 */
	float mdiffX, mdiffY;

	// |
	// | Level information.
	// |
	/**
	 * starting position of each cube of each block.
	 */
	float[][][] levelInfo;															// Format [<block index>][<grid id>][<x, y, z>].
	/**
	 * All cubes of all blocks in block order. The indices match occupied.
	 */
	float[][] combinedBlockInfo;													// Format [<cube index>][<x, y, z>].
	int level = 0;																	// Current level number.

	/**
	 * 	true if a new view has been refreshed
	 */
	boolean viewRefreshed = false;

	static final float SWYPE_DIST = 5f;
	/**
	 * squared distance a touch has to travel before the board starts moving
	 */
	float swypeDistSq = SWYPE_DIST * SWYPE_DIST;							
	/**
	 * squared distance allowed between the two taps of a double tap
	 */
	float doubleDistSq = SWYPE_DIST * 3 * SWYPE_DIST * 3;			

	// |
	// | History data.
	// |
	/**
	 * number of history steps kept for undo/redo
	 */
	static final int UNDO_LIMIT = 50;
	/**
	 * History coordinates of each block.
	 */
	float[][][] history = new float[UNDO_LIMIT][16][3];								// Format [<place>][<block index>][<x, y, z>].
	/**
	 * History status of each block.
	 */
	boolean[][] historyPlaced = new boolean[UNDO_LIMIT][16];						// Format [<place>][<block index>].
	/**
	 * history start
	 */
	int undoStart = 0;
	/**
	 * how many undo's required
	 */
	int undoCount = 0;
	/**
	 * how many redo's required
	 */
	int redoCount = 0;

	// |
	// | Game status.
	// |
	boolean[] occupied;
	/**
	 * this is called by the thread when the user finished the game
	 */
	Runnable finishRunnable = null;
	String finishedString = "";
	int availableHints = 0;
	/**
	 * Solves counted toward the next hint, one entry per difficulty from 0 (easy) to 3 (bonus).
	 */
	int[] hintRemaining = new int[Consts.DIFFICULT_LEVEL_COUNT];
	int difficultLevel = 0;
	String hintString = "";
	int currentHints = 0;
	int step = 0;
	int startLevelLimit = 0;
	/**
	 * Inclusive level range reachable with next and previous, set in initVars.
	 */
	int endLevelLimit = 1000;

	/**
	 * for allowing and disallowing overlapping cubes
	 */
	boolean allowOverlap = true;

	// |
	// | Scene information.
	// |
	float container1X = 0;
	float container1Z = 0;
	float container2X = 0;
	float container2Z = 0;
	float containerBlock1X = 0;
	float containerBlock1Z = 0;
	float containerBlock2X = 0;
	float containerBlock2Z = 0;
	float buttonWidth = 0;
	float[] buttonX = new float[8];
	/**
	 * -1 means no button is touched
	 * 0 through 3 means top buttons
	 * 4 is next and 5 is previous
	 */				
	int buttonTouched = -1;		
	float containerWidth = 0;

	// | Temporary data used by different methods.
	/**
	 * which faces of the current cube are covered by a neighbouring cube
	 */
	int[] faceCovered = new int[6];		
	/**
	 * starting point of cubes
	 */
	float[] zcoords = new float[3];		
	/**
	 * doubled offset of the current cube from the starting point
	 */
	float[] mcoords = new float[3];		

	/**
	 * a moving operation is going on
	 */
	boolean moving = false;
	/**
	 * a moving operation is ready to start
	 */
	boolean startMoving = false;
	/**
	 * a moving operation is ready to start, this one is for the second finger
	 */
	boolean startMoving2 = false;
	/**
	 * a scrolling operation is ready to start
	 */
	boolean startScrolling = false;
	/**
	 * user is scrolling the view
	 */
	boolean scrolling = false;

	/**
	 * this is means the triangle Y. The top Y is 0. This is to detect the motion/touch on the
	 * forward/back button
	 */
	float traingleY = 0;
	/**
	 * the blue top bar Y
	 */
	float topBarY = 0;	
	/**
	 * positions of the top bar
	 */
	float topBar1X = 0, topBar1Z = 0, topBar2X = 0, topBar2Z = 0;
	/**
	 * this is means the rightTrianglePositionX.
	 */
	float rtraingleX = 0;		
	/**
	 * this is means the leftTrianglePositionX.
	 */
	float ltraingleX = 0;
	/**
	 * touched on a triangle
	 */
	int touchLeft = 0, touchRight = 0; 
	/**
	 * lifting/ moving a piece operation about to start
	 */
	boolean startLifting = false;
	/**
	 * user is lifting/ moving a piece
	 */
	boolean lifting = false;
	/**
	 * the cube is lifted from the container
	 */		
	boolean liftedFromContainer = false;	
	/**
	 * board double tap occur only if button is up and again down
	 */
	int boardDoubleTapState = 0;
	/**
	 * board tap timestamp
	 */
	long boardTimestamp = 0;
	/**
	 * board tap2 x coord
	 */
	float boardTapx = 0;
	/**
	 * board double tap2 y coord
	 */
	float boardTapy = 0;				

	/**
	 * pushing operation about to start
	 */
	boolean startPushing = false;				// pushing operation about to start
	/**
	 * pushing operation is going on
	 */
	boolean pushing = false;					// pushing operation is going on

	/**
	 * button touched
	 */
	boolean undoTouched = false;				// button touched
	boolean redoTouched = false;				// button touched
	boolean resetTouched = false;				// button touched

	float[][] corners = {{1f, -1f, -1f}, {-1f, 1f, -1f}, {-1f, -1f, 1f}, {-1f, -1f, -1f}};
	float[][] vicorners = {{-1f, -1f, 1f}, {-1f, 1f, 1f}, {1f, -1f, 1f}, {1f, 1f, 1f}};
	/***
	 * cube coords to test if the current world coordinates are inside a cube
	 */
	float[] cubeCoords = new float[3];
	/**
	 * -1 means none; otherwise index of the cube lifted
	 */
	int liftedIndex = -1;		

	/**
	 * Scratch matrices reused by every touch, so picking allocates nothing.
	 */
	float[] modelMatrix = new float[16];
	float[] invertedMatrix = new float[16];
	float[] transformMatrix = new float[16];
	float[] normalizedInPoint = new float[4];
	float[] outPoint = new float[4];
	/**
	 * a new x coord by the unproject() call, or the x after the getXPlainCoords() call
	 */
	float rayX = 0;		
	/**
	 * a new y coord by the unproject() call, or the y after the getXPlainCoords() call
	 */
	float rayY = 0;		
	/**
	 * a new z coord by the unproject() call, or the z after the getXPlainCoords() call
	 */
	float rayZ = 0;		

	/**
	 * public constructor.
	 * @param activity
	 */
	public GameEngine(GameActivity activity) {
		this.activity = activity;
		this.context = activity;
		if (activity != null) {
			this.renderer = activity.gameRenderer;
			renderer.engine = this;
			// The swipe threshold is scaled by screen density. For example, at density 2 the
			// distance is 10 px, swypeDistSq is 100 and doubleDistSq is 900 (3 times the
			// distance). Without an activity, the unscaled defaults stay.
			swypeDistSq = activity.getResources().getDisplayMetrics().density * SWYPE_DIST;
			swypeDistSq = swypeDistSq * swypeDistSq;
			doubleDistSq = swypeDistSq * 9;
		}
		this.finishedString = "";
		// One '0' per level, so finishedString.charAt(level) works for every level.
		for (int i = 0; i < Levels.getSize(); i++) {
			finishedString += "0";
		}

		allowOverlap = true;
	}

	/**
	 * this is only called when a new view is created. This safely creates the controller and such.
	 */
	public void start() {
		// Order matters. The level must be known before initLevel, initLevel allocates occupied
		// before initVars clears it, and loadGame needs blockCount from initLevel and then
		// overwrites its initial layout.
		loadLevelNumber();
		loadHints();

		initLevel();
		initVars();

		renderer.initView();	

		viewRefreshed = true;
		loadGame();	
		miniStart();		
	}

	/**
	 * The old controller thread is stopped and joined before a new one starts, so at most one
	 * controller runs over this engine's state.
	 */
	void miniStart() {
		if (controller != null) {
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {
				// Dummy.
			}			
		}

		// | Start a new controller.
		controller = new GameController(this);
		controller.start();

		System.gc();

		renderer.showContent = true;
	}

	/**
	 * State is persisted while the renderer is hidden and before the controller stops.
	 */
	public void stop() {
		renderer.showContent = false;

		saveHints();
		saveLevelNumber();
		saveGame();

		miniStop();
		System.gc();
	}

	void miniStop() {
		if (controller != null) {
			controller.done();
			try {
				controller.join();
			} catch (Exception e) {
				// Dummy.
			}			
		}		
	}

	/**
	 * this resets the touch, history and view state for the current level.
	 */
	void initVars() {
		moving = false;
		startMoving = false;

		renderer.highlightedLTraingle = false;
		renderer.highlightedRTraingle = false;
		touchLeft = 0;
		touchRight = 0;

		renderer.holloOn = false;						// disabled the hollow mode

		for (int i = 0; i < occupied.length; i++) {
			occupied[i] = false;
		}

		liftedFromContainer = false;
		liftedIndex = -1;
		buttonTouched = -1;

		if (activity != null) {
			finishRunnable = new Thread() {
				@Override
				public void run() {
					activity.showResultPanel();
				}
			};
		}

		for (int i = 0; i < 16; i++) {
			historyPlaced[0][i] = false;
		}
		undoStart = 0;
		undoCount = 0;
		redoCount = 0;

		renderer.eyeY = 12.0f;
		renderer.zooming = false;
		renderer.zoomFactor = 1.0f;

		step = 0;		
		// These limits bound nextGame and prevGame inclusively. A level outside every range keeps
		// the previous limits.
		if (level >= Consts.EASY_START && level <= Consts.EASY_END) {
			startLevelLimit = Consts.EASY_START;
			endLevelLimit = Consts.EASY_END;
		} else if (level >= Consts.MEDIUM_START && level <= Consts.MEDIUM_END) {
			startLevelLimit = Consts.MEDIUM_START;
			endLevelLimit = Consts.MEDIUM_END;
		} else if (level >= Consts.HARD_START && level <= Consts.HARD_END) {
			startLevelLimit = Consts.HARD_START;
			endLevelLimit = Consts.HARD_END;
		} else if (level >= Consts.BONUS_START && level <= Consts.BONUS_END) {
			startLevelLimit = Consts.BONUS_START;
			endLevelLimit = Consts.BONUS_END;
		}			
	}

	/**
	 * this loads the current level number and the solved flags of all levels from the database.
	 */
	void loadLevelNumber() {
		try {
			// Stored as "<level>|<one 0/1 flag per level>". A missing part throws, and the catch
			// restarts at level 0 with nothing solved.
			String[] tokens = activity.dbAdapter.getValue("clevel").split("\\|");
			String currentLevelStr = tokens[0];
			finishedString = tokens[1];

			if (finishedString == null || "".equals(finishedString)) {
				finishedString = "";
				for (int i = 0; i < Levels.getSize(); i++) {
					finishedString += "0";
				}
			}

			// Padding to Levels.getSize() keeps charAt(level) valid when the stored string is
			// shorter than the level list.
			if (finishedString.length() < Levels.getSize()) {
				for (int i = finishedString.length(); i < Levels.getSize(); i++) {
					finishedString += "0";
				}
			}

			level = Integer.parseInt(currentLevelStr);
		} catch (Exception e) {
			// | If the previous load fails, we just start from the beginning.
			level = 0;
			finishedString = "";
			for (int i = 0; i < Levels.getSize(); i++) {
				finishedString += "0";
			}
		}
	}

	/**
	 * this loads the hints saved on the database.
	 */
	void loadHints() {
		try {
			// Stored as "<available>|<count>,<r0>,<r1>,...|<one hint digit per level>". A count
			// above 4 overflows hintRemaining and falls into the reset below.
			String[] tokens = activity.dbAdapter.getValue("hints").split("\\|");
			availableHints = Integer.parseInt(tokens[0]);
			String hintRemainingString = tokens[1];
			hintString = tokens[2];	

			if (hintString == null || "".equals(hintString)) {
				hintString = "";
				for (int i = 0; i < Levels.getSize(); i++) {
					hintString += "0";
				}
			}

			if (hintString.length() < Levels.getSize()) {
				for (int i = hintString.length(); i < Levels.getSize(); i++) {
					hintString += "0";
				}
			}			

			tokens = hintRemainingString.split(",");
			int difficultLevelCount = Integer.parseInt(tokens[0]);
			for (int i = 0; i < difficultLevelCount; i++) {
				hintRemaining[i] = Integer.parseInt(tokens[i+1]);
			}

			if (difficultLevelCount < Levels.getSize()) {
				for (int i = difficultLevelCount; i < hintRemaining.length; i++) {
					hintRemaining[i] = 0;
				}
			}

			activity.setHintCount(availableHints);
		} catch (Exception e) {
			hintString = "";
			for (int i = 0; i < Levels.getSize(); i++) {
				hintString += "0";
			}
			for (int i = 0; i < hintRemaining.length; i++) {
				hintRemaining[i] = 0;
			}
			difficultLevel = 0;
			availableHints = 0;
			currentHints = 0;
			activity.setHintCount(availableHints);
		}
	}

	void loadCurrentHints() {
		if (level >= Consts.EASY_START && level <= Consts.EASY_END) {
			difficultLevel = 0;				// easy level
		} else if (level >= Consts.MEDIUM_START && level <= Consts.MEDIUM_END) {
			difficultLevel = 1;				// medium level
		} else if (level >= Consts.HARD_START && level <= Consts.HARD_END) {
			difficultLevel = 2;				// hard level
		} else if (level >= Consts.BONUS_START && level <= Consts.BONUS_END) {
			difficultLevel = 3;				// bonus levels
		}				

		// Hints used on a level are one decimal digit in hintString, which is why getHint caps
		// them at 9.
		currentHints = Integer.parseInt(String.valueOf(hintString.charAt(level)));
	}

	/**
	 * this saves the hints information to the database.
	 */
	void saveHints() {
		// For example, 2 hints with 1 easy solve pending saves as "2|4,1,0,0,0|" followed by the
		// per-level digits. The count is always written as 4.
		String str = "" + availableHints + "|";
		str += Consts.DIFFICULT_LEVEL_COUNT;
		for (int i = 0; i < hintRemaining.length; i++) {
			str += ("," + hintRemaining[i]);
		}
		str += ("|" + hintString);
		activity.dbAdapter.addValue("hints", str);
	}

	/**
	 * this saves the current level number and the solved flags of all levels.
	 */
	void saveLevelNumber() {
		try {
			activity.dbAdapter.addValue("clevel", level + "|" + finishedString);
		} catch (Exception e) {
			// dummy
		}
	}

	/**
	 * saves the block positions, view angles, history and eye position to the database.
	 */
	void saveGame() {
		// | Single block information.
		try {
			// Format: level, then per block three coordinates each followed by the placed flag
			// (the flag is written three times), then xangle, zangle, undoStart, undoCount,
			// redoCount, then UNDO_LIMIT history rows of blockCount times (x, y, z, flag), then
			// eyeY. loadGame must read in exactly this order.
			String str = "" + level + ",";
			for (int i = 0; i < renderer.blockCount; i++) {
				for (int m = 0; m < 3; m++) {
					str += (renderer.bRealCoords[i][m] + ",");
					str += ((renderer.bPlaced[i] ? "1" : "0") + ",");
				}
			}

			// | Common information.
			str += (renderer.xangle + ",");
			str += (renderer.zangle + ",");
			str += (undoStart + ",");
			str += (undoCount + ",");
			str += ("" + redoCount);

			// | History information.
			for (int j = 0; j < UNDO_LIMIT; j++) {
				for (int i = 0; i < renderer.blockCount; i++) {
					for (int m = 0; m < 3; m++) {
						// The ", " separator leaves a leading space, which Float.parseFloat
						// accepts when reading back.
						str += ", " + (history[j][i][m]);
					}
					str += ("," + (historyPlaced[j][i] ? "1" : "0"));
				}
			}	

			// | Eye position.
			str += "," + renderer.eyeY;

			activity.dbAdapter.addValue("game", str);	
		} catch (Exception e) {
			// Dummy.
		}
	}

	/***
	 * load the game information from the database. It is loaded once when a new view is created if the last level matched.
	 */
	void loadGame() {
		// A parse failure stops part-way, and fields already read keep their new values.
		try {
			String str = activity.dbAdapter.getValue("game");
			if (str != null) {
				String[] tokens = str.split(",");

				// | Single block information.
				int currentLevel = Integer.parseInt(tokens[0]);
				// A saved game is restored only for the same level; otherwise the initial layout
				// from initLevel stays.
				if (currentLevel != level) {
					return;
				}

				int index = 1;
				for (int i = 0; i < renderer.blockCount; i++) {
					for (int m = 0; m < 3; m++) {
						renderer.bRealCoords[i][m] = Float.parseFloat(tokens[index++]);
						renderer.bPlaced[i] = "1".equals(tokens[index++]);
					}
				}

				// | Common information.
				renderer.xangle = Float.parseFloat(tokens[index++]);
				renderer.zangle = Float.parseFloat(tokens[index++]);
				undoStart = Integer.parseInt(tokens[index++]);
				undoCount = Integer.parseInt(tokens[index++]);
				redoCount = Integer.parseInt(tokens[index++]);

				// | History information.
				for (int j = 0; j < UNDO_LIMIT; j++) {
					for (int i = 0; i < renderer.blockCount; i++) {
						for (int m = 0; m < 3; m++) {
							history[j][i][m] = Float.parseFloat(tokens[index++]);
						}
						historyPlaced[j][i] = "1".equals(tokens[index++]);
					}
				}

				// | Eye position.
				renderer.updateEye(0, 0, 0, 0);
				// eyeY is optional at the end; without it, the value set by initVars stays.
				if (index < tokens.length) {
					renderer.eyeY = Float.parseFloat(tokens[index++]);
				}
			}
		} catch (Exception e) {
			// Dummy.
		}
	}

	void newPuzzleSolved() {
		if (activity != null) {
			// Replaces the flag at index level with '1'. This needs finishedString to be longer
			// than level.
			String startStr = finishedString.substring(0, level);
			String endStr = finishedString.substring(level + 1);
			finishedString = startStr + "1" + endStr;

			hintRemaining[difficultLevel] += 1;

			// Earning rules: 3 easy solves or 2 medium solves give one hint, and every hard solve
			// gives one. Bonus solves are counted but never earn a hint.
			if (difficultLevel == 0 && hintRemaining[difficultLevel] >= 3) {
				// 	easy hint earn level
				availableHints += 1;
				hintRemaining[difficultLevel] = 0;
				activity.setHintCount(availableHints);
			} else if (difficultLevel == 1 && hintRemaining[difficultLevel] >= 2) {
				// 	medium hint earn level
				availableHints += 1;
				hintRemaining[difficultLevel] = 0;
				activity.setHintCount(availableHints);
			} else if (difficultLevel == 2) {
				// 	hard hint earn level
				availableHints += 1;
				hintRemaining[difficultLevel] = 0;
				activity.setHintCount(availableHints);
			}
		}
	}

	/**
	 * this computes the screen and world positions of the triangles, containers, top bar and buttons.
	 */
	void initPositions() {
		// The triangle band is the bottom fifth of the screen. For example, a height of 1920 gives
		// 1536.
		traingleY = renderer.screenHeight * 4 / 5;
		rtraingleX = renderer.screenWidth * (1 - 1 / 16.0f);
		ltraingleX = renderer.screenWidth * (1 / 16.0f);

		// | Determing container 1 coordinates.
		getContainerCoords(0, renderer.screenHeight, 0);
		container1X = rayX;
		container1Z = rayZ;

		// | Determine container 2 coordinates.
		getContainerCoords(renderer.screenWidth, renderer.screenHeight * 4 / 5, 0);
		container2X = rayX;
		container2Z = rayZ;

		containerWidth = container2X - container1X;

		getContainerCoords(0, renderer.screenHeight, renderer.blockerY);
		containerBlock1X = rayX;
		containerBlock1Z = rayZ;

		getContainerCoords(renderer.screenWidth, renderer.screenHeight * 4 / 5, renderer.blockerY);
		containerBlock2X = rayX;
		containerBlock2Z = rayZ;

		topBarY = renderer.screenHeight * 1 / 11f;

		getContainerCoords(0, 0, 0);
		topBar1X = rayX;
		topBar1Z = rayZ;
		getContainerCoords(renderer.screenWidth, topBarY, 0);
		topBar2X = rayX;
		topBar2Z = rayZ;	

		// ---------------------------------------
		// | Buttons
		// ---------------------------------------

		buttonWidth = topBarY * 10 / 11f;
		// Button width is 10/11 of the top bar height, capped at width/7.5. For example, at 1080 x
		// 1920: topBarY is about 174.5, the uncapped width is 158.6, the cap is 144, and gap =
		// (1080 - 6*144)/7, about 30.9.
		buttonWidth = Math.min(buttonWidth, renderer.screenWidth / 7.5f);

		float gap = (renderer.screenWidth - 6 * buttonWidth) / 7;

		// | Calculate first four positions from left side.
		float currentX = gap;
		// Buttons 0 to 3 run from the left. Button 4 is the rightmost and button 5 sits left of
		// it.
		for (int i = 0; i < 4; i++) {
			buttonX[i] = currentX;
			currentX += (buttonWidth + gap);
		}

		buttonX[4] = renderer.screenWidth - buttonWidth - gap;
		buttonX[5] = buttonX[4] - buttonWidth - gap;	

		renderer.updateEye(0, 0, 0, 0);	

		if (activity != null) {
			activity.setHintMargins((int) topBarY, (int) (buttonX[3] + buttonWidth));
		}
	}

	/**
	 * Initialize level information. This is called once when a new view is created and every time a next level or previous
	 * level button is pressed in the puzzle.
	 */
	public void initLevel() {
		levelInfo = Levels.getLevelInfo(level, context);

		renderer.blockCount = levelInfo.length;

		int cubeIndex = 0;
		int cubeCount = 0;
		for (int blockIndex = 0; blockIndex < renderer.blockCount; blockIndex++) {
			float[][] blockInfo = levelInfo[blockIndex];
			cubeIndex = blockInfo.length;
			for (int i = 0; i < cubeIndex; i++) {
				for (int m = 0; m < 3; m++) {	
					if (i == 0) {
						renderer.bMinCoords[blockIndex][m] = blockInfo[i][m];
						renderer.bMaxCoords[blockIndex][m] = blockInfo[i][m];
					} else {
						if (renderer.bMinCoords[blockIndex][m] > blockInfo[i][m]) {
							renderer.bMinCoords[blockIndex][m] = blockInfo[i][m];
						}
						if (renderer.bMaxCoords[blockIndex][m] < blockInfo[i][m]) {
							renderer.bMaxCoords[blockIndex][m] = blockInfo[i][m];
						}
					}
					if (i == 0 && blockIndex == 0) {
						// Slot blockCount of the bounds arrays collects the bounds of all cubes
						// together. It is seeded from the very first cube of block 0.
						renderer.bMinCoords[renderer.blockCount][m] = blockInfo[i][m];
						renderer.bMaxCoords[renderer.blockCount][m] = blockInfo[i][m];
					} else {
						if (renderer.bMinCoords[renderer.blockCount][m] > blockInfo[i][m]) {
							renderer.bMinCoords[renderer.blockCount][m] = blockInfo[i][m];
						}
						if (renderer.bMaxCoords[renderer.blockCount][m] < blockInfo[i][m]) {
							renderer.bMaxCoords[renderer.blockCount][m] = blockInfo[i][m];
						}
					}
				}
				cubeCount++;
			}
			renderer.blockCubeCounts[blockIndex] = cubeIndex;
		}
		combinedBlockInfo = new float[cubeCount][3];
		occupied = new boolean[cubeCount];

		cubeIndex = 0;
		for (int blockIndex = 0; blockIndex < renderer.blockCount; blockIndex++) {
			float[][] blockInfo = levelInfo[blockIndex];
			int size = blockInfo.length;
			for (int i = 0; i < size; i++) {
				for (int m = 0; m < 3; m++) {
					combinedBlockInfo[cubeIndex][m] = blockInfo[i][m];
				}
				occupied[cubeIndex] = false;
				cubeIndex++;
			}
			for (int m = 0; m < 3; m++) {
				// Centre of the bounding box relative to the block's first cube. For example,
				// cubes at x = 0, 1, 2 give a box centre offset of 1.
				renderer.bMidCoords[blockIndex][m] = (renderer.bMaxCoords[blockIndex][m] + renderer.bMinCoords[blockIndex][m]) / 2.0f - blockInfo[0][m]; 
				renderer.bSizeCoords[blockIndex][m] = renderer.bMaxCoords[blockIndex][m] - renderer.bMinCoords[blockIndex][m]; 
			}			
		}

		for (int m = 0; m < 3; m++) {
			// combinedBlockInfo[0] requires the level to hold at least one block with at least one
			// cube; an empty level throws here.
			renderer.bMidCoords[renderer.blockCount][m] = (renderer.bMaxCoords[renderer.blockCount][m] + renderer.bMinCoords[renderer.blockCount][m]) / 2.0f - combinedBlockInfo[0][m]; 
			renderer.bSizeCoords[renderer.blockCount][m] = renderer.bMaxCoords[renderer.blockCount][m] - renderer.bMinCoords[renderer.blockCount][m]; 
		}			

		// Old direct buffers are dropped before new ones are allocated for the new level.
		clearBuffers();

		// Buffer slot layout: 0..blockCount-1 are the blocks, blockCount is the combined shape of
		// every cube, and blockCount+1+i is a second mesh of block i. The renderer arrays
		// therefore need at least 2*blockCount+1 entries.
		for (int blockIndex = 0; blockIndex < renderer.blockCount; blockIndex++) {
			float[][] blockInfo = levelInfo[blockIndex];
			initBlock(blockInfo, blockIndex);
			initBlock(blockInfo, renderer.blockCount + blockIndex + 1);
			renderer.bPlaced[blockIndex] = false;
		}

		initBlock(combinedBlockInfo, renderer.blockCount);

		if (activity != null) {
			loadCurrentHints();
		}
	}

	void clearBuffers() {
		for (int i = 0; i < renderer.mBlockPositions.length; i++) {
			if (renderer.mBlockPositions[i] != null) {
				renderer.mBlockPositions[i].clear();
				renderer.mBlockPositions[i] = null;
			}
			if (renderer.mBlockColors[i] != null) {
				renderer.mBlockColors[i].clear();
				renderer.mBlockColors[i] = null;
			}
			if (renderer.mBlockHolloColors[i] != null) {
				renderer.mBlockHolloColors[i].clear();
				renderer.mBlockHolloColors[i] = null;
			}
			if (renderer.mBlockNormals[i] != null) {
				renderer.mBlockNormals[i].clear();
				renderer.mBlockNormals[i] = null;
			}
		}
		System.gc();
	}

	void initBlock(float[][] blockInfo, int blockIndex) {

		int surface = 0;
		int edge = 0;
		int surfaceColors = 0;
		int edgeColors = 0;

		//	calculate sizes
		int size = blockInfo.length;
		for (int i = 0; i < size; i++) {

			float[] icoords = blockInfo[i];
			for (int j = 0; j < 6; j++) {
				faceCovered[j] = 0;
			}			
			for (int j = 0; j < size; j++) {
				if (i == j) {
					continue;
				} else {
					float[] coords = blockInfo[j];
					int sames = 0;
					int diff = 0;
					for (int m = 0; m < 3; m++) {											
						if (icoords[m] == coords[m]) {
							sames++;		
						} else {
							diff = m;
						}
					}
					// Neighbours are found only when two coordinates match exactly and the third
					// differs by exactly one unit after the int cast, so level coordinates are
					// expected in whole grid units. The mapping is +x to face 1, -x to face 3, +y
					// to face 4, -y to face 5, +z to face 0 and -z to face 2.
					int sign = (int) (coords[diff] - icoords[diff]);
					if (sames == 2 && (sign == 1 || sign == -1)) {
						if (diff == 0 && sign == 1) {
							faceCovered[1] = 1;
						} else if (diff == 0 && sign == -1) {
							faceCovered[3] = 1;
						} else if (diff == 1 && sign == 1) {
							faceCovered[4] = 1;
						} else if (diff == 1 && sign == -1) {
							faceCovered[5] = 1;
						} else if (diff == 2 && sign == 1) {
							faceCovered[0] = 1;
						} else if (diff == 2 && sign == -1) {
							faceCovered[2] = 1;
						}	
					}
				}
			}			
			// Only uncovered faces produce geometry. Per face this adds 36 surface floats (12 xyz
			// vertices), 144 edge floats (4 strips of 36), then 48 and 192 color floats (4 per
			// vertex). The color floats follow the vertex buffer, where surface data comes first.
			for (int j = 0; j < 6; j++) {
				if (faceCovered[j] == 0) {
					surface += 36;
					edge += 144;
					surfaceColors += 48;
					edgeColors += 192;
				}
			}							
		}

		float[] cubeVertexData = new float[surface + edge];		
		float[] cubeNormalData = new float[surface + edge];

		for (int i = 0; i < 3; i++) {
			zcoords[i] = blockInfo[0][i];
		}

		// | Load vertex data
		int vindex = 0;
		// Edge strips are written after all surface data in the same array, so one buffer holds
		// both and the renderer can draw either the first part or the whole.
		int eindex = surface;

		for (int i = 0; i < size; i++) {

			float[] icoords = blockInfo[i];
			for (int j = 0; j < 6; j++) {
				faceCovered[j] = 0;
			}			
			for (int j = 0; j < size; j++) {
				if (i == j) {
					continue;
				} else {
					float[] coords = blockInfo[j];
					int sames = 0;
					int diff = 0;
					for (int m = 0; m < 3; m++) {											
						if (icoords[m] == coords[m]) {
							sames++;		
						} else {
							diff = m;
						}
					}
					int sign = (int) (coords[diff] - icoords[diff]);
					if (sames == 2 && (sign == 1 || sign == -1)) {
						if (diff == 0 && sign == 1) {
							faceCovered[1] = 1;
						} else if (diff == 0 && sign == -1) {
							faceCovered[3] = 1;
						} else if (diff == 1 && sign == 1) {
							faceCovered[4] = 1;
						} else if (diff == 1 && sign == -1) {
							faceCovered[5] = 1;
						} else if (diff == 2 && sign == 1) {
							faceCovered[0] = 1;
						} else if (diff == 2 && sign == -1) {
							faceCovered[2] = 1;
						}	
					}
				}
			}

			for (int m = 0; m < 3; m++) {
				// Grid offsets from the first cube are doubled into model offsets. For example, a
				// cube at (2,0,1) relative to the first becomes (4,0,2).
				mcoords[m] = ((icoords[m] - zcoords[m]));
				mcoords[m] *= 2; 
			}						

			// ratio betwen the face size and line size
			float ratio = 0.1f;			

			float[][] edgeData = MeshData.edgeTrackerMini;

			if (blockIndex > renderer.blockCount) {
				ratio = 0.025f;							
				edgeData = MeshData.edgeTracker;
			} else if (blockIndex == renderer.blockCount) {
				ratio = 0.025f;							
				edgeData = MeshData.edgeMeshTracker;				
			}

			for (int j = 0; j < 6; j++) {
				if (faceCovered[j] == 0) {
					for (int k = 0; k < 36; k++) {
						cubeVertexData[vindex + k] = MeshData.cubeSpPositionData[j * 36 + k] * (1 - ratio) + mcoords[k % 3];
						cubeNormalData[vindex + k] = MeshData.cubeSpNormalData[j * 36 + k]; 
					}	
					vindex += 36;

					for (int l = 0; l < 4; l++) {
						for (int k = 0; k < 36; k++) {
							cubeVertexData[eindex + k + (l * 36)] = MeshData.cubeSpPositionData[j * 36 + k] * edgeData[j * 2 * 4 + l * 2][k % 3] 
									+ mcoords[k % 3] + edgeData[j * 2 * 4 + l * 2 + 1][k % 3];
							cubeNormalData[eindex + k + (l * 36)] = MeshData.cubeSpNormalData[j * 36 + k]; 
						}	
					}
					eindex += 144;
				}
			}
		}

		// These are vertex counts (float count / 3). For example, a single cube with all six faces
		// exposed gives 72 surface vertices and 360 in total.
		renderer.faceCounts[blockIndex][0] = surface / 3;
		renderer.faceCounts[blockIndex][1] = (surface + edge) / 3;

		// Initialize the buffers.

		renderer.mBlockPositions[blockIndex] = ByteBuffer.allocateDirect(cubeVertexData.length
				* renderer.mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();

		renderer.mBlockPositions[blockIndex].put(cubeVertexData).position(0);

		renderer.mBlockNormals[blockIndex] = ByteBuffer.allocateDirect(cubeNormalData.length * renderer.mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();		
		renderer.mBlockNormals[blockIndex].put(cubeNormalData).position(0);

		float[] cubeColorData = new float[surfaceColors + edgeColors];

		if (blockIndex == renderer.blockCount) {
			// Only surface and line.
			if (level < Consts.BONUS_START) {
				for (int i = 0; i < surfaceColors; i += 4) {			
					cubeColorData[i] = 1.0f;
					cubeColorData[i + 1] = 1.0f;
					cubeColorData[i + 2] = 1.0f;
					cubeColorData[i + 3] = 0.2f;
				}
				// Each pass covers 48 floats (the header step plus the inner one): 6 vertices at
				// alpha 0.5, then 6 at 0.2. Bonus levels (3000 and up) use 0.6 for the first six
				// instead.
				for (int i = surfaceColors; i < surfaceColors + edgeColors; i += 24) {
					for (int j = 0; j < 6; j++) {
						cubeColorData[j * 4 + i] = 1.0f;
						cubeColorData[j * 4 + i + 1] = 1.0f;
						cubeColorData[j * 4 + i + 2] = 1.0f;
						cubeColorData[j * 4 + i + 3] = 0.5f;
					}
					i += 24;
					for (int j = 0; j < 6; j++) {
						cubeColorData[j * 4 + i] = 1.0f;
						cubeColorData[j * 4 + i + 1] = 1.0f;
						cubeColorData[j * 4 + i + 2] = 1.0f;
						cubeColorData[j * 4 + i + 3] = 0.2f;
					}
				}
			} else {
				for (int i = 0; i < surfaceColors; i += 4) {			
					cubeColorData[i] = 1.0f;
					cubeColorData[i + 1] = 1.0f;
					cubeColorData[i + 2] = 1.0f;
					cubeColorData[i + 3] = 0.2f;
				}
				for (int i = surfaceColors; i < surfaceColors + edgeColors; i += 24) {
					for (int j = 0; j < 6; j++) {
						cubeColorData[j * 4 + i] = 1.0f;
						cubeColorData[j * 4 + i + 1] = 1.0f;
						cubeColorData[j * 4 + i + 2] = 1.0f;
						cubeColorData[j * 4 + i + 3] = 0.6f;
					}
					i += 24;
					for (int j = 0; j < 6; j++) {
						cubeColorData[j * 4 + i] = 1.0f;
						cubeColorData[j * 4 + i + 1] = 1.0f;
						cubeColorData[j * 4 + i + 2] = 1.0f;
						cubeColorData[j * 4 + i + 3] = 0.2f;
					}
				}
			}
		} else {
			// Surface, line and hollow colors.

			float[] cubeHolloColorData = new float[surfaceColors + edgeColors];

			// The second mesh of block i (index blockCount+1+i) maps back to i so both meshes get
			// the same color. Colors repeat every 12 blocks.
			int bindex = blockIndex;
			if (blockIndex > renderer.blockCount) {
				bindex = blockIndex - renderer.blockCount - 1;
			}

			// Each 24-float group is six vertices, given the factors 1.0, 0.75, 0.75, 0.75, 0.5,
			// 0.75 with 0.8. The hollow copy uses 1.0 and 0.3 for all six.
			for (int i = 0; i < surfaceColors; i += 24) {

				MeshData.loadColorData(bindex % 12, cubeColorData, i, 1.0f, 0.8f);
				MeshData.loadColorData(bindex % 12, cubeColorData, i + 4, 0.75f, 0.8f);
				MeshData.loadColorData(bindex % 12, cubeColorData, i + 8, 0.75f, 0.8f);
				MeshData.loadColorData(bindex % 12, cubeColorData, i + 12, 0.75f, 0.8f);
				MeshData.loadColorData(bindex % 12, cubeColorData, i + 16, 0.5f, 0.8f);
				MeshData.loadColorData(bindex % 12, cubeColorData, i + 20, 0.75f, 0.8f);

				for (int j = 0; j < 6; j++) {						
					MeshData.loadColorData(bindex % 12, cubeHolloColorData, j * 4 + i, 1.0f, 0.3f);
				}
			}

			for (int i = surfaceColors; i < surfaceColors + edgeColors; i += 24) {
				for (int j = 0; j < 6; j++) {
					MeshData.loadColorData(bindex % 12, cubeColorData, j * 4 + i, 0.4f, 1.0f);
					MeshData.loadColorData(bindex % 12, cubeHolloColorData, j * 4 + i, 0.4f, 1.0f);
				}
				i += 24;
				for (int j = 0; j < 6; j++) 
				{
					MeshData.loadColorData(bindex % 12, cubeColorData, j * 4 + i, 0.4f, 1.0f);
					MeshData.loadColorData(bindex % 12, cubeHolloColorData, j * 4 + i, 0.4f, 1.0f);						
				}
			}

			renderer.mBlockHolloColors[blockIndex] = ByteBuffer.allocateDirect(cubeHolloColorData.length
					* renderer.mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();		
			renderer.mBlockHolloColors[blockIndex].put(cubeHolloColorData).position(0);
		}

		renderer.mBlockColors[blockIndex] = ByteBuffer.allocateDirect(cubeColorData.length
				* renderer.mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mBlockColors[blockIndex].put(cubeColorData).position(0);
	}	

	// | Touch controller methods.
	/**
	 *	used to register the press
	 */
	public void onDown(float xx, float yy)
	{		
		// -----------------------------------------
		// | While the result panel is shown, only the board and the top right buttons react.
		// -----------------------------------------
		if (activity.resultsShowing && !(yy < topBarY && xx > buttonX[5])) {
			if (yy > topBarY && yy < traingleY) {
				mstartX = xx;
				mstartY = yy;
				startMoving = true;
			}
		} else {
			// Lifting a placed block takes priority, and returning here skips double-tap tracking.
			if (yy > topBarY && checkTouched(xx, yy)) {
		
				startX = xx;
		
				startY = yy;
				startLifting = true;
		
				liftedFromContainer = false;
			
				return;
			} else if (yy < topBarY) {
				for (int i = 0; i < 6; i++) {
					if (xx >= buttonX[i] && xx <= buttonX[i] +buttonWidth) {
							buttonTouched = i;
					}
				}
			} else if (xx > rtraingleX && yy > traingleY) {
				
				renderer.highlightedRTraingle = true;
				touchRight++;
				
			} else if (xx < ltraingleX && yy > traingleY) {
				renderer.highlightedLTraingle = true;
				touchLeft++;
			} else if (yy > traingleY) {
				
				startX = xx;
				
				startY = yy;
				// A touch in the container band starts both scrolling and lifting.
				// liftedFromContainer marks that the piece comes from the container.
				startScrolling = true;			
				
				startLifting = true;
				liftedFromContainer = true;
			} else {
				mstartX = xx;
				mstartY = yy;
				startMoving = true;
			}		
		}
		
		if (startMoving) {
			// Double tap states: 1 after the first down, 2 if released within 500 ms, 3 if the
			// second down comes within 500 ms of the first down and within doubleDistSq of it.
			// Anything else restarts at 1.
			if (boardDoubleTapState == 2) {
				long ctimestamp = System.currentTimeMillis();
				if (ctimestamp - boardTimestamp < 500 && (xx - boardTapx) * (xx - boardTapx) + (yy - boardTapy)*(yy - boardTapy) < doubleDistSq) {
					boardDoubleTapState = 3;
				} else {
					boardDoubleTapState = 0;
				}			
			}
			
			if (boardDoubleTapState == 0) {
				boardTapx = xx;
				boardTapy = yy;
				boardTimestamp = System.currentTimeMillis();
				boardDoubleTapState = 1;
			}
		}
	}
	
	/**
	 * this registers the move
	 */
	public void onMove(float xx, float yy)
	{
		if (startScrolling) {
			diffX = xx - startX;
			diffY = yy - startY;
			
			currentX = xx;
			currentY = yy;
			scrolling = true;
		}		
		if (startLifting) {
			currentX = xx;
			currentY = yy;
			lifting = true;
		}
		
		if (!startScrolling && !startLifting) {
			// The board moves only after the finger passes swypeDistSq, so small jitter still
			// counts as a tap.
			if (startMoving && !moving &&(xx - mstartX)*(xx - mstartX) + (yy - mstartY) * (yy - mstartY) > swypeDistSq) {
				moving = true;
				
			}		
			if (moving) {
				// The offset is measured from the touch start, not from the last move.
				mdiffX = xx - mstartX;
				mdiffY = yy - mstartY;
				mcurrentX = xx;
				mcurrentY = yy;		
			}
		}		
	}
	
	/**
	 * this registers the end of one cycle
	 */
	public void onUp(float xx, float yy)
	{
		startMoving = false;
		moving = false;
		
		if (startScrolling) {
			currentX = xx;
			currentY = yy;
			startScrolling = false;
			scrolling = false;
		}
		if (startLifting) {
			currentX = xx;
			currentY = yy;
			lifting = false;
			
			startLifting = false;
		}
		
		if (boardDoubleTapState == 1) {
			long ctimestamp = System.currentTimeMillis();
			if (ctimestamp - boardTimestamp < 500) {
				boardDoubleTapState = 2;
			} else {
				boardDoubleTapState = 0;
			}
		}		
			
		// A button fires only if the release is still over the same button inside the top bar, so
		// sliding off cancels it.
		if (buttonTouched != -1 && xx >= buttonX[buttonTouched] && xx <= buttonX[buttonTouched] +buttonWidth && yy < topBarY) {
			handleButtonTouch(buttonTouched);								
		}
		
		buttonTouched = -1;
						
		renderer.highlightedRTraingle = false;
		renderer.highlightedLTraingle = false;					
	}

	/**
	 * used to register the press of the second finger
	 */
	public void onDown2(float xx, float yy)
	{
		// A second finger counts only while the first is lifting a piece. Above the triangle band
		// it moves the board; inside the band it pushes.
		if (lifting) {
			if (yy < traingleY) {
				mstartX = xx;
				mstartY = yy;
				startMoving2 = true;
			} else {
				mstartX = xx;
				mstartY = yy;
				startPushing = true;
			}
		}
	}
	
	/**
	 * this registers the move
	 */
	public void onMove2(float xx, float yy)
	{
		if (startPushing) {
			mdiffX = xx - mstartX;
			mdiffY = yy - mstartY;
			
			mcurrentX = xx;
			mcurrentY = yy;
			pushing = true;			
		} else if (startMoving2) {
			
			mdiffX = xx - mstartX;
			mdiffY = yy - mstartY;
			
			mcurrentX = xx;
			mcurrentY = yy;
			moving = true;	
			
		}
	}
	
	/**
	 * this registers the end of one cycle
	 */
	public void onUp2(float xx, float yy)
	{
		startPushing = false;
		pushing = false;			
		
		if (startMoving2) {
			startMoving2 = false;
			moving = false;
		}				
	}

	/**
	 * handles button release
	 * @param buttonIndex
	 */
	void handleButtonTouch(int buttonIndex) {
		if (buttonIndex == 0) {
			undoTouched = true;
		} else if (buttonIndex == 1) {
			redoTouched = true;
		} else if (buttonIndex == 2) {
			resetTouched = true;
		} else if (buttonIndex == 3) {
			// hints
			getHint();
		} else if (buttonIndex == 4) {
			// forward
			nextGame();
		} else if (buttonIndex == 5) {
			// backward
			prevGame();
		}
	}

	/**
	 * this uses a hint from the bank for the current puzzle, or tells why none can be given.
	 */
	void getHint() {
		if (finishedString.charAt(level) == '1') {
			activity.showToast("You have already solved this puzzle. No hints will be given for already solved puzzles.", true);
		} else if (availableHints == 0) {
			String str = "You don't have any hints in the bank. ";
			if (difficultLevel == 0) {
				str += "To earn a hint, you have to finish 3 Easy level puzzles (" + (3 - hintRemaining[0]) + " more to go).";
			} else if (difficultLevel == 1) {
				str += "To earn a hint, you have to finish 2 Medium level puzzles (" + (2 - hintRemaining[1]) + " more to go).";
			} else if (difficultLevel == 2) {
				str += "To earn a hint, you have to finish 1 Hard level puzzle.";
			} else if (difficultLevel == 3) {
				str += "You can't earn hints by solving Bonus puzzles. Solve Easy, Medium, or Hard puzzles to earn points.";
			}
			activity.showToast(str, true);
		} else {
			// max hint limit is 9 per puzzle
			if (currentHints < 9) {
				currentHints++;
				availableHints--;
				activity.setHintCount(availableHints);
				String startStr = hintString.substring(0, level);
				String endStr = hintString.substring(level + 1);
				hintString = startStr + currentHints + endStr;
				if (currentHints == 1) {
					activity.showToast("The place of a block is highlighted in the puzzle space.", false);
				} else {
					activity.showToast("The place of another block is highlighted in the puzzle space.", false);
				}
			} else {
				activity.showToast("Only 9 hints can be shown to a single level.", true);
			}
		}
	}

	/**
	 * loading the next game by incrementing the game
	 */
	void nextGame()
	{				
		if (level < endLevelLimit) {

			// The controller stops and content is hidden, then this waits for the renderer to
			// finish its current frame before the block buffers are replaced.
			miniStop();
			renderer.showContent = false;

			while (renderer.displaying) {
				Thread.yield();
			}

			if (level < endLevelLimit) {
				level++;
			}
			initLevel();
			initVars();   
			renderer.initAllSizes();
			renderer.initView();
			activity.hideResultPanel();
			miniStart();
			renderer.showContent = true;
		}
	}
	
	/**
	 * loading the previous game by decrementing the game
	 */
	void prevGame()
	{				
		if (level > startLevelLimit) {

			miniStop();
			renderer.showContent = false;

			while (renderer.displaying) {
				Thread.yield();
			}

			if (level > startLevelLimit) {
				level--;
			}
			initLevel();
			initVars();   
			renderer.initAllSizes();
			renderer.initView();
			activity.hideResultPanel();
			miniStart();			
			renderer.showContent = true;
		}
	}			

	boolean checkTouched(float touchX, float touchY) {
				
		float lowestDist = 0;
		
		int selected = -1;
		float beta = renderer.zangle;
		float alpha = renderer.xangle;

		Matrix.setIdentityM(modelMatrix, 0);	// Loads identity matrix into modelMatrix.
		// Builds the inverse camera transform. Its translation column (12 to 14) is the eye
		// position used to pick the nearest cube.
		Matrix.rotateM(modelMatrix, 0, -beta, 0, 0, 1);
		Matrix.rotateM(modelMatrix, 0, -alpha, 1, 0, 0);
		Matrix.translateM(modelMatrix, 0, renderer.eyedisp, renderer.eyeY, renderer.eyeYoffset);			

		float xcoords = modelMatrix[12];
		float ycoords = modelMatrix[13];
		float zcoords = modelMatrix[14];
		
		for (int i = 0; i < renderer.blockCount; i++) {
			if (renderer.bPlaced[i]) {									// only blocks placed on the board are checked here
				
				float[][] blockInfo = levelInfo[i];
				for (int p = 0; p < blockInfo.length; p++) {
					
					for (int m = 0; m < 3; m++) {
						// Cube centre in world space: grid offset from the block centre, times 2
						// times magnifier, plus the block's position.
						cubeCoords[m] = (blockInfo[p][m] - renderer.bMidCoords[i][m] - blockInfo[0][m]) * 2.0f * renderer.magnifier + renderer.bRealCoords[i][m];
					}

					for (int m = 0; m < 3; m++) {			 
						
						float currentDist = 0;
						
						if (m == 0) {										// x constant
							getXPlainCoords(touchX, touchY, cubeCoords[0]);
							currentDist = (cubeCoords[1] - rayY) * (cubeCoords[1] - rayY) + (cubeCoords[2] - rayZ) * (cubeCoords[2] - rayZ);
						} else if (m == 1) {								// y constant
							getYPlainCoords(touchX, touchY, cubeCoords[1]);								
							currentDist = (cubeCoords[0] - rayX) * (cubeCoords[0] - rayX) + (cubeCoords[2] - rayZ) * (cubeCoords[2] - rayZ);
						} else {											// z constant
							getZPlainCoords(touchX, touchY, cubeCoords[2]);
							currentDist = (cubeCoords[1] - rayY) * (cubeCoords[1] - rayY) + (cubeCoords[0] - rayX) * (cubeCoords[0] - rayX);
						}										
						
						// A hit is a ray point within 2*magnifier of the cube centre on one of the
						// three planes through it. For example, a magnifier of 1 gives a squared
						// limit of 4.
						float refDist = 2.0f * renderer.magnifier * 2.0f * renderer.magnifier;
						
						if (currentDist <= refDist) {						
							// pick the touched cube nearest to the eye
							float eyeDist = ((cubeCoords[0] - xcoords)) * ((cubeCoords[0] - xcoords)) 
									+ ((cubeCoords[1] - ycoords)) * ((cubeCoords[1] - ycoords)) 
									+ ((cubeCoords[2] - zcoords)) * ((cubeCoords[2] - zcoords));
							
							// Among the hits, the cube closest to the eye wins, so a block in
							// front is lifted rather than one behind it.
							if (selected == -1 || lowestDist > eyeDist) {
								lowestDist = eyeDist;
								selected = i;
							}
						}
					}				
				}
											
			}
		}
		
		// Side effect: liftedIndex is the chosen block, or -1 when nothing was hit.
		liftedIndex = selected;		
		return selected != -1;		
	}

	void getWorldCoords(float touchx1, float touchy1) {
		rayX = touchx1;
		rayY = touchy1;
		rayZ = 0;
		unproject(renderer.mViewMatrix);
		float xw0 = rayX;
		float yw0 = rayY;
		float zw0 = rayZ;
		rayX = touchx1;
		rayY = touchy1;
		rayZ = 1;		
		unproject(renderer.mViewMatrix);
		float xw1 = rayX;
		float yw1 = rayY;
		float zw1 = rayZ;
		rayY = 0;
		rayX = ((rayY - yw0) / (yw1 - yw0)) * (xw1 - xw0) + xw0;
		rayZ = ((rayY - yw0) / (yw1 - yw0)) * (zw1 - zw0) + zw0;
		rayY = -rayZ;			
	}

	void getContainerCoords(float touchx1, float touchy1, float zcoord) {
		rayX = touchx1;
		rayY = touchy1;
		rayZ = 0;
		unproject(renderer.mFixViewMatrix);
		float xw0 = rayX;
		float yw0 = rayY;
		float zw0 = rayZ;
		rayX = touchx1;
		rayY = touchy1;
		rayZ = 1;																
		unproject(renderer.mFixViewMatrix);
		float xw1 = rayX;
		float yw1 = rayY;
		float zw1 = rayZ;
		// Intersects the near-far ray with the plane y = zcoord using t = (zcoord - y0)/(y1 - y0).
		// A ray parallel to the plane divides by zero.
		rayY = zcoord;
		rayX = ((rayY - yw0) / (yw1 - yw0)) * (xw1 - xw0) + xw0;
		rayZ = ((rayY - yw0) / (yw1 - yw0)) * (zw1 - zw0) + zw0;
		// Callers read rayX and rayZ. rayY is left as -rayZ.
		rayY = -rayZ;					
	}

	/**
	 * Input is a screen pixel in rayX and rayY (y from the top) with a depth in rayZ from 0 (near)
	 * to 1 (far). For example, x = 540 on a 1080 wide screen maps to 0 in normalized coordinates.
	 */
	public void unproject(float[] viewMatrix)														// rayX, rayY and rayZ must be set
	{	        				    	

		float screenWidth = renderer.screenWidth;
		float screenHeight = renderer.screenHeight;
		// Screen y grows downward while GL y grows upward, so y is flipped before normalizing.
		float oglTouchY = screenHeight - rayY;				// converting coodinate system for processing

		normalizedInPoint[0] = (rayX * 2.0f / screenWidth) - 1.0f;
		normalizedInPoint[1] = ((oglTouchY * 2.0f) / screenHeight) - 1.0f;
		normalizedInPoint[2] = 2.0f * rayZ - 1.0f;
		normalizedInPoint[3] = 1.0f;			

		Matrix.multiplyMM(transformMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(transformMatrix, 0, renderer.mProjectionMatrix, 0, viewMatrix, 0);
		Matrix.invertM(invertedMatrix, 0, transformMatrix, 0); 
		Matrix.multiplyMV(outPoint, 0, invertedMatrix, 0, normalizedInPoint, 0);

		if (outPoint[3] == 0.0) {
			Log.e("World coords", "ERROR!");
		}
		// Divide by the 4th coordinate to create a 3D point.
		rayX = outPoint[0] / outPoint[3];
		rayY = outPoint[1] / outPoint[3];
		rayZ = outPoint[2] / outPoint[3];
	}

	/**
	 * intersects the ray through the touch point with the world plane y = yCoord;
	 * the result is left in rayX, rayY, rayZ
	 * @param touchX
	 * @param touchY
	 * @param yCoord
	 */
	void getYPlainCoords(float touchX, float touchY, float yCoord) {
		rayX = touchX;
		rayY = touchY;
		rayZ = 0;
		unproject(renderer.mRendViewMatrix);
		float xw0 = rayX;
		float yw0 = rayY;
		float zw0 = rayZ;
		rayX = touchX;
		rayY = touchY;
		rayZ = 1;
		unproject(renderer.mRendViewMatrix);
		float xw1 = rayX;
		float yw1 = rayY;
		float zw1 = rayZ;
		rayY = yCoord;
		rayX = ((rayY - yw0) / (yw1 - yw0)) * (xw1 - xw0) + xw0;
		rayZ = ((rayY - yw0) / (yw1 - yw0)) * (zw1 - zw0) + zw0;					
	}

	/**
	 * intersects the ray through the touch point with the world plane x = xCoord;
	 * the result is left in rayX, rayY, rayZ
	 * @param touchX
	 * @param touchY
	 * @param xCoord
	 */
	void getXPlainCoords(float touchX, float touchY, float xCoord) {
		rayX = touchX;
		rayY = touchY;
		rayZ = 0;
		unproject(renderer.mRendViewMatrix);
		float xw0 = rayX;
		float yw0 = rayY;
		float zw0 = rayZ;
		rayX = touchX;
		rayY = touchY;
		rayZ = 1;
		unproject(renderer.mRendViewMatrix);
		float xw1 = rayX;
		float yw1 = rayY;
		float zw1 = rayZ;
		rayX = xCoord;
		// Same interpolation as getYPlainCoords, with t taken along x. This uses the render view
		// matrix, unlike getContainerCoords.
		rayY = ((rayX - xw0) / (xw1 - xw0)) * (yw1 - yw0) + yw0;
		rayZ = ((rayX - xw0) / (xw1 - xw0)) * (zw1 - zw0) + zw0;										
	}

	/**
	 * intersects the ray through the touch point with the world plane z = zCoord;
	 * the result is left in rayX, rayY, rayZ
	 * @param touchX
	 * @param touchY
	 * @param zCoord
	 */
	void getZPlainCoords(float touchX, float touchY, float zCoord) {
		rayX = touchX;
		rayY = touchY;
		rayZ = 0;
		unproject(renderer.mRendViewMatrix);
		float xw0 = rayX;
		float yw0 = rayY;
		float zw0 = rayZ;
		rayX = touchX;
		rayY = touchY;
		rayZ = 1;
		unproject(renderer.mRendViewMatrix);
		float xw1 = rayX;
		float yw1 = rayY;
		float zw1 = rayZ;
		rayZ = zCoord;
		rayY = ((rayZ - zw0) / (zw1 - zw0)) * (yw1 - yw0) + yw0;
		rayX = ((rayZ - zw0) / (zw1 - zw0)) * (xw1 - xw0) + xw0;				
	}
}
