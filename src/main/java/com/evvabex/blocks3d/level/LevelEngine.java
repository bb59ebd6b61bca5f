/*
 * Lays out and draws a horizontally scrolling grid of numbered level buttons for one difficulty
 * range, under a dark top bar that shows the range name and how many of its levels are finished.
 * getInstance hands out one shared object, and setSizes must run before loadLevel or onDraw, since
 * they use its activity, that activity's database adapter and the checkmark bitmap. loadLevel
 * restores the saved level, finish flags and per-range selection, then scrolls to the selected
 * column. Touch callbacks record the finger position and the pressed button, and an
 * AnimationThread turns them into scrollX changes and fling momentum. A tap saves the choice and
 * opens the game, and the invalidated counter grows after each change that alters the picture.
 */
package com.evvabex.blocks3d.level;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.evvabex.blocks3d.GameActivity;
import com.evvabex.blocks3d.LevelActivity;
import com.evvabex.blocks3d.Levels;
import com.evvabex.blocks3d.R;

public class LevelEngine {
	
	static final int ANI_LIMIT = 1000;
	static final int ANI_STOP_TIME = 1000;
	
	public static final float RELATIVE_RSIZE_STICK_RATIO = 0.007222f;

	/**
	 * Holds the single instance once getInstance has created it.
	 */
	public static LevelEngine levelEngine;
	
	LevelActivity activity;
	
	RectF bgRect;
	RectF frontRect, backRect, topRect;
	
	Bitmap checkmarkBmp;
	
	/**
	 * Levels fill the grid column by column, so relative level n sits in column n / ROWS and row n
	 * % ROWS, and COLS columns fit in the view.
	 */
	private final int ROWS = 6;
	private final int COLS = 4;
	private final float MIN_MARGIN = 0.1f;
	/**
	 * Distance in density-independent units that a finger must drift sideways before a press
	 * becomes a scroll; touchMove multiplies it by density.
	 */
	private final float SWYPE_DIST = 10.0f;
	/**
	 * Height of the top bar as a fraction of the button size rsize.
	 */
	public final float TOP_HEIGHT_FACTOR =  0.28f;
	
	RectF checkMarkRect;
	
    float rsize = 0.0f;    
    float originalHeight;
    float numberLabelPaintSize = 0.0f;
    
    /**
     * Entry k is the pixel width of a label with k+1 digits, used to centre button numbers.
     */
    float numberWidths[] = new float[4];
    float topLabelX = 0.0f, topLabelY = 0.0f;

    String currentLevels = "";
    String backLevels = "";
    String frontLevels = "";
    
    final int BG_BMP_WIDTH = 200;
    final int BG_BMP_HEIGHT = 200;    
    
    final int FG_BMP_WIDTH = 200;
    final int FG_BMP_HEIGHT = 200;
    
    Paint bgPaint;
    Paint buttonLinePaint, buttonSelectedLinePaint, buttonPaint, pressedButtonLinePaint;
    Paint topLabelPaint;
    Paint numberLabelPaint, numberLabelBorderPaint;
    Paint topPaint;
    Paint transperent;
    
    Rect bounds;
    
    AnimationThread thread = null;
    
    int invalidated = 0;
    
    int currentLevel = -1;
    
    /**
     * One character per level across all ranges, indexed by absolute level number, where '1' marks
     * a finished level.
     */
    String finishedString = "",
    		levelString = "";

	/**
	 * Inclusive absolute bounds of the range on screen; grid indices are relative to levelStart.
	 */
	int levelStart = 0,
		levelEnd = 0;
  
	/**
	 * "1" to "4" selects Easy, Medium, Hard or Bonus Pack.
	 */
	String levelSwitchIndex = "";
	
	float horMargin = 0.0f,
		  verMargin = 0.0f;
	
	RectF levelRect;
	
	float touchedX = 0,
		  touchedY = 0;
	
	/**
	 * startX is where the last drag delta was applied; the animation thread scrolls by currentX -
	 * startX and then moves startX up to currentX.
	 */
	float startX = 0,
  		  currentX = 0;
	
	boolean moving = false;
	
	/**
	 * Relative index of the button under the finger, or -1 when there is none.
	 */
	int pressedI = -1;
	boolean pressed = false;
	
	/**
	 * When read from storage, slot 0 holds the range index and slots 1 to 4 hold the last chosen
	 * relative level of each range.
	 */
	String[] selectedLevels;
	
	/**
	 * Builds the paints and sizes the layout for the default 240x320 until setSizes runs, and
	 * marks every level unfinished.
	 */
	private LevelEngine() {
		
		bgPaint = new Paint();
		bgPaint.setColor(Color.BLACK);
		
		buttonLinePaint = new Paint();
		buttonLinePaint.setAntiAlias(true);
		buttonLinePaint.setFilterBitmap(true);
		buttonLinePaint.setDither(true);
		buttonLinePaint.setStyle(Paint.Style.STROKE);

		buttonSelectedLinePaint = new Paint();
		buttonSelectedLinePaint.setColor(Color.WHITE);
		buttonSelectedLinePaint.setAntiAlias(true);
		buttonSelectedLinePaint.setFilterBitmap(true);
		buttonSelectedLinePaint.setDither(true);
		buttonSelectedLinePaint.setStyle(Paint.Style.STROKE);

		buttonPaint = new Paint();
		buttonPaint.setColor(Color.rgb(0xd0, 0xd0, 0xd0));
		buttonPaint.setAlpha(200);
		buttonPaint.setAntiAlias(true);
		buttonPaint.setFilterBitmap(true);
		buttonPaint.setDither(true);
		buttonPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		pressedButtonLinePaint = new Paint();
		pressedButtonLinePaint.setColor(Color.rgb(0xb1, 0xfb, 0x17));
		pressedButtonLinePaint.setAntiAlias(true);
		pressedButtonLinePaint.setFilterBitmap(true);
		pressedButtonLinePaint.setDither(true);
		pressedButtonLinePaint.setStyle(Paint.Style.STROKE);	

		topLabelPaint = new Paint();
		topLabelPaint.setColor(Color.WHITE);
		topLabelPaint.setAntiAlias(true);
		topLabelPaint.setTypeface(Typeface.SANS_SERIF);
		topLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE); 

		numberLabelPaint = new Paint();
		numberLabelPaint.setColor(Color.WHITE);
		numberLabelPaint.setAntiAlias(true);
		numberLabelPaint.setTypeface(Typeface.SANS_SERIF);
		numberLabelPaint.setStyle(Paint.Style.FILL);
		
		numberLabelBorderPaint = new Paint();
		numberLabelBorderPaint.setColor(Color.BLACK);
		numberLabelBorderPaint.setAntiAlias(true);
		numberLabelBorderPaint.setTypeface(Typeface.SANS_SERIF);
		numberLabelBorderPaint.setStyle(Paint.Style.STROKE);
		
		topPaint = new Paint();
		topPaint.setColor(Color.BLACK);
		topPaint.setAlpha(190);
		topPaint.setAntiAlias(true);
		topPaint.setFilterBitmap(true);
		topPaint.setDither(true);
		topPaint.setStyle(Paint.Style.FILL_AND_STROKE); 

		transperent = new Paint();
		transperent.setAlpha(120);
		
		bounds = new Rect();	
		
		levelRect = new RectF();
		checkMarkRect = new RectF(); 
		
		scrollX = 0;
		adjustSizes();
		finishedString = "";
		for(int i=0;i<Levels.getSize();i++) {
			finishedString += "0";
		}
							
		selectedLevels = new String[5];
		levelSwitchIndex = "1";
	}

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static LevelEngine getInstance() {
		
		if(levelEngine == null) {
			levelEngine = new LevelEngine();
		}
		
		return levelEngine;
	}

	float width=240.0f, height=320.0f, density = 1;
    
    /**
     * Reserves 60 density units of the height, so h=800 with d=2 leaves height 680; originalHeight
     * keeps the full value as the reference for updateHeight.
     */
    public void setSizes(LevelActivity activity, float w, float h, float d) {
    	
    	width = w;
    	height = h - 60 * d;
    	originalHeight = h;
    	density = d;
    	

        this.activity = activity;

        bgRect = new RectF(0, 0, w, h);
        
		checkmarkBmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.checkmark);
		
		adjustSizes();
		
		
    }
    
    /**
     * Subtracts 9 density units and accepts the result only if it does not exceed the current
     * height and is at most 100 density units below originalHeight; with d=2 and originalHeight
     * 800, results from 600 up to height are kept.
     */
    public void updateHeight(int h) {
    	
    	h -= 9 * density;

    	if(h > height || h < originalHeight - 100 * density)
    		return;
    	height = h;

    	adjustSizes();
    	invalidate();
    }
    
    /**
     * Stops any previous thread and waits for it with join before starting a new one, so two
     * threads never move scrollX at once.
     */
    public void startAnimation() {
		
		if(thread != null) {
			thread.stopThread();
			try {
				thread.join();
			}
			catch(InterruptedException ex) {}
			thread = null;
			System.gc();
		}

		thread = new AnimationThread(this);
		thread.start();

	}	
	
	
    /**
     * Expects a thread from startAnimation; it only clears the running flag and does not wait for
     * the loop to end.
     */
    public synchronized void stopAnimation() {
		
    	thread.stopThread();
		thread = null;
		
	}
	
	/**
	 * rsize is width / 4.5 capped at height / 6.98; for 480x680 that gives min(106.67, 97.42) =
	 * 97.42, then horMargin = (480 - 389.68) / 5 = 18.06 and verMargin = (680 - 27.28 - 584.52) /
	 * 7 = 9.74.
	 */
	void adjustSizes() {

		rsize = width / (COLS + 0.5f);
		rsize = Math.min(rsize, height / 6.98f);
		
		horMargin = (width - COLS * rsize) / (COLS + 1);
		verMargin = (height - 1 * TOP_HEIGHT_FACTOR * rsize - rsize * ROWS) / (ROWS + 1);

		// side areas are vertically centered below the top bar
		float topY = rsize * TOP_HEIGHT_FACTOR * 1.0f + (height - rsize * TOP_HEIGHT_FACTOR * 1.0f - rsize) / 2.0f;
		float horMargin2 = horMargin * 8.0f / 9.0f;
		frontRect = new RectF(width - horMargin2, topY, width, topY + rsize);
		backRect = new RectF(0, topY, horMargin2, topY + rsize);
		topRect = new RectF(0, 0, width, rsize * TOP_HEIGHT_FACTOR * 1.0f);

		// Text sizes and outline widths scale with rsize, so the layout looks the same on any
		// screen.
		topLabelPaint.setTextSize(rsize * 0.18f);
		pressedButtonLinePaint.setStrokeWidth(rsize * 0.025277f);
		buttonSelectedLinePaint.setStrokeWidth(rsize * 0.025277f);
		
		numberLabelPaintSize = rsize / 3;
		numberLabelPaint.setTextSize(numberLabelPaintSize);
		numberLabelBorderPaint.setTextSize(numberLabelPaintSize);
		
		// widths of labels with 1 to 4 digits
		String tmpString = "";
		for(int i=0;i<4;i++) {
			tmpString += "8";
			numberLabelPaint.getTextBounds(tmpString, 0, tmpString.length(), bounds);
			numberWidths[i] = bounds.width();
		}
						
		invalidated++;
		
	}	
	
	public final void invalidate() {
		
		invalidated++;
	}	
	
	/**
	 * Reads "clevel" as "absoluteLevel|finishFlags" and "level_switch" as
	 * "range|sel1|sel2|sel3|sel4". Any exception, such as a malformed value or an index past the
	 * flags, falls back to Easy with every level unfinished.
	 */
	public void loadLevel() {
		
		currentLevel = 0;
		
		try {
			
						
			String tmp = activity.dbAdapter.getValue("clevel");
			String clev = null;
			finishedString = "";
			
			if(tmp != null) {
				String[] split = tmp.split("\\|");
				clev = split[0];
				finishedString = split[1];
				if(finishedString == null || "".equals(finishedString)) {
					finishedString="";
					for(int i=0;i<Levels.getSize();i++) 
						finishedString += "1";
				}
			} 
				
			// Pads missing flags with '0' and resets the saved level to 0; when "clevel" is
			// absent, finishedString is empty, so this also sets clev whenever Levels.getSize() is
			// above zero.
			if(finishedString.length() < Levels.getSize()) {
				
				for(int i=finishedString.length();i<Levels.getSize();i++) 
					finishedString += "0";
				clev = "0";
			
			}
			
			
			String tmpLevelSwitch = activity.dbAdapter.getValue("level_switch");
			// With no saved selection, Easy is shown and every range starts at its first level.
			if(tmpLevelSwitch == null) {

				selectedLevels = new String[5];
				selectedLevels[1] = "0";
				selectedLevels[2] = "0";
				selectedLevels[3] = "0";
				selectedLevels[4] = "0";
				
				levelSwitchIndex = "1";
	
				levelString = "Easy";
				levelStart=Consts.EASY_START;
				levelEnd=Consts.EASY_END;
				
				currentLevel = 0;
				
			}
			else {
				
				// An unknown range index falls back to Easy and rewrites the index to "1".
				selectedLevels = tmpLevelSwitch.split("\\|");
				levelSwitchIndex = selectedLevels[0];
	
				if("1".equals(levelSwitchIndex)) {
					levelString = "Easy";
					levelStart=Consts.EASY_START;
					levelEnd=Consts.EASY_END;
				}
				else if("2".equals(levelSwitchIndex)) {
					levelString = "Medium";
					levelStart=Consts.MEDIUM_START;
					levelEnd=Consts.MEDIUM_END;
				}
				else if("3".equals(levelSwitchIndex)) {
					levelString = "Hard";
					levelStart=Consts.HARD_START;
					levelEnd=Consts.HARD_END;
				}
				else if("4".equals(levelSwitchIndex)) {
					levelString = "Bonus Pack";
					levelStart=Consts.BONUS_START;
					levelEnd=Consts.BONUS_END;
				}
				else {
					levelString = "Easy";
					levelStart=Consts.EASY_START;
					levelEnd=Consts.EASY_END;
					levelSwitchIndex = "1";
				}

			}
			
			
			
			// Counts finished flags in the inclusive range, so a range from 0 to 59 has a total of
			// 60, giving a label such as "Easy - 12 / 60".
			int finishedCount = 0, total = ((levelEnd - levelStart) + 1);
	
			for(int i=levelStart;i<=levelEnd;i++) {
				if(finishedString.charAt(i) == '1') {
					finishedCount++;
				} 
			}
			
			levelString += " - " + finishedCount + " / " + total;
			
			int tmpLevelSwitchIndex = Integer.parseInt(levelSwitchIndex); 
			
			topLabelPaint.getTextBounds(levelString, 0, levelString.length(), bounds);
			numberLabelBorderPaint.setStrokeWidth(2 * density);
			
			topLabelX = (width - bounds.width()) / 2;
			topLabelY = rsize * 0.23f;

			// A saved absolute level inside this range becomes its selection in relative form and
			// is written back; with levelStart 60, a saved 65 becomes "5".
			int level = Integer.parseInt(clev);
			if(level>=levelStart && level<=levelEnd) {
				
				level -= levelStart;
					
				selectedLevels[tmpLevelSwitchIndex] = "" + level;
				
				String val = levelSwitchIndex;
				for(int i=1;i<5;i++) {
					val += "|" + selectedLevels[i];
				}
								
				activity.dbAdapter.addValue("level_switch", val);
				
			}
			
			level = Integer.parseInt(selectedLevels[tmpLevelSwitchIndex]);
			
			// scroll so that the column of the selected level is visible
			int col = level / ROWS;
			// The last column that may start the view, so the final four columns fill the screen;
			// with 60 levels it is 59 / 6 - 3 = 6, and a selection in column 8 is clamped to 6.
			int lastPossible = (levelEnd - levelStart + 1 - 1) / ROWS;
			lastPossible -= 3;
			if(col > lastPossible) col = lastPossible;
			scrollX = col * (rsize + horMargin);
			
			currentLevel = level;
			
		}
		catch(Exception ex) {
			
			// Fallback state used when loading fails at any step.
			finishedString = "";
			for(int i=0;i<Levels.getSize();i++) 
				finishedString += "0";
								
			selectedLevels = new String[5];
			
			selectedLevels[1] = "0";
			selectedLevels[2] = "0";
			selectedLevels[3] = "0";
			selectedLevels[4] = "0";
			
			levelSwitchIndex = "1";
	
			levelString = "Easy";
			levelStart=Consts.EASY_START;
			levelEnd=Consts.EASY_END;
			
			currentLevel = 0;
		}
		
		// Also shown after the fallback, since that selects level 0.
		if(currentLevel==0) {
			activity.showToast("Scroll horizontally to see more puzzles..", true);
		}
		
		
	}
	
	
	
	float scrollX = 0;
	
	/**
	 * Draws from two columns before the first visible one to two after it, skipping indices
	 * outside the range; startI is the first column at least partly on screen, so scrollX 0 gives
	 * (0 - 18.06) / 115.48, which truncates to 0.
	 */
	public void onDraw(Canvas canvas) {
		
			
		canvas.drawRect(bgRect, bgPaint);
		
		canvas.drawRect(topRect, topPaint);
		
		// Reads the field once so every button in this frame uses the same offset while the
		// animation thread keeps changing it.
		float scrollX = this.scrollX;
		
		int startI = (int) ((scrollX - horMargin) / (horMargin + rsize));
		int startLevel = 0;
		
		if(startI<0) startI = 0;
		
		startLevel = startI * ROWS;
		
		for(int i=-2; i<COLS + 2; i++) {

			for(int j=0; j<ROWS; j++) {
								
				int tmpC = (i) * ROWS + startLevel + j;
				if(tmpC<0) continue;
				if(tmpC>=levelEnd - levelStart + 1) continue;
				
				float x = (i + startI) * (rsize + horMargin) + horMargin - scrollX;
				float y = TOP_HEIGHT_FACTOR * rsize + j * (rsize + verMargin) + verMargin;
				
				levelRect.left = x;
				levelRect.top = y;
				
				levelRect.bottom = y + rsize;
				levelRect.right = x + rsize;
				
				canvas.drawRect(levelRect, buttonPaint);
				// The pressed outline takes priority over the selected outline, which takes
				// priority over the plain one.
				if(tmpC == pressedI) 
		    		canvas.drawRect(levelRect, pressedButtonLinePaint);
				else if(currentLevel == tmpC)
		    		canvas.drawRect(levelRect, buttonSelectedLinePaint);
		    	else
		    		canvas.drawRect(levelRect, buttonLinePaint);
				
				String tmpStr = (tmpC + 1) + "";
				// Centres the number using the width of a label with the same digit count, which
				// numberWidths only holds for up to four digits; the baseline is placed so a glyph
				// of height numberLabelPaintSize sits centred vertically.
				float tmpX = x + (rsize - numberWidths[tmpStr.length() - 1])/ 2.0f;
				float tmpY = y + rsize - (rsize - numberLabelPaintSize) / 2.0f;

				// The black stroke is drawn first and the white fill over it, giving outlined
				// digits.
				canvas.drawText(tmpStr, tmpX, tmpY, numberLabelBorderPaint);	
				canvas.drawText(tmpStr, tmpX, tmpY, numberLabelPaint);		
				
				// Finished levels get the checkmark inset by a tenth of the button size on each
				// side, drawn at alpha 120.
				if(
						(finishedString.charAt(levelStart + tmpC) == '1') 
				) {
					checkMarkRect.left = levelRect.left + rsize / 10.0f;
					checkMarkRect.top = levelRect.top + rsize / 10.0f;
					checkMarkRect.right = levelRect.right - rsize / 10.0f;
					checkMarkRect.bottom = levelRect.bottom - rsize / 10.0f;
					
					canvas.drawBitmap(checkmarkBmp, null, checkMarkRect, transperent);
		        } 	
			}			
		}
				
		canvas.drawText(levelString, topLabelX, topLabelY, topLabelPaint);
		
	}
     
	/**
	 * Hit-tests one extra column on each side with the same geometry as onDraw; strict comparisons
	 * mean a touch exactly on an edge selects nothing.
	 */
	public void touchDown(float x, float y) {
    	
    	currentX = x;
    	startX = x;
		touchedX = x;
		touchedY = y;
		pressedI = -1;
		
		float scrollX = this.scrollX;
		
		int startI = (int) ((scrollX - horMargin) / (horMargin + rsize));
		int startLevel = 0;
		
		if(startI<0) startI = 0;
		
		startLevel = startI * ROWS;
		
		for(int i=-1; i<COLS + 1; i++) {
			
			for(int j=0; j<ROWS; j++) {
				
				int tmpC = (i) * ROWS + startLevel + j;
				if(tmpC<0) continue;
				if(tmpC>=levelEnd - levelStart + 1) continue;

				float x2 = (i + startI) * (rsize + horMargin) + horMargin - scrollX;
				float y2 = TOP_HEIGHT_FACTOR * rsize + j * (rsize + verMargin) + verMargin;
				
				if(x > x2 && x < x2 + rsize && y > y2 && y < y2 + rsize) {
					pressedI = tmpC;
		        } 	
			}			
    	}

		invalidated++;
	
	}
	
	/**
	 * With density 2, a drift of more than 20 pixels cancels the press and starts scrolling;
	 * before that currentX stays put, so small jitter does not scroll.
	 */
	public void touchMove(float x, float y) {
		
		if(!moving && (touchedX - x > density * SWYPE_DIST || x - touchedX > density * SWYPE_DIST)) {
			pressedI = -1;
			moving = true;
		}
		if(moving) currentX = x;

	}
	
	/**
	 * Only a press that no swipe cancelled opens a game; clearing moving lets the animation thread
	 * start a fling.
	 */
	public void touchUp(float x, float y) {
		
		currentX = x;
		moving = false;

		if(pressedI >=0 && pressedI < levelEnd - levelStart + 1) {
			
			gotoGame(pressedI);
			
		}
    	
		
		pressedI = -1;
		invalidated++;
	}
	

	/**
	 * Saves the choice in the formats loadLevel reads, storing the level in absolute form under
	 * "clevel"; storage errors are ignored so the game still starts.
	 */
	public void gotoGame(int level) {
		
		try {
			int levelSwitchIndex2 = Integer.parseInt(levelSwitchIndex); 
			selectedLevels[levelSwitchIndex2] = "" + level;
			int currentLevel = level + levelStart;
			activity.dbAdapter.addValue("clevel", currentLevel + "|" + finishedString);
			
			String val = levelSwitchIndex;
			for(int i=1;i<5;i++) {
				val += "|" + selectedLevels[i];
			}
							
			activity.dbAdapter.addValue("level_switch", val);

		}
		catch(Exception ex) {
			
		}

	
        Intent i = new Intent(activity, GameActivity.class);
        activity.startActivity(i);
    	
    }
	
	
    
	/**
	 * Polls the engine's touch state every SLEEP_TIME milliseconds and updates scrollX to follow a
	 * drag or a fling.
	 */
	class AnimationThread extends Thread {
		
		volatile boolean running = false;
        LevelEngine engine;
        float	aniSize = 0.0f;
        
		AnimationThread(LevelEngine engine) {
		
			this.engine = engine;
			aniSize = engine.rsize / 20.0f;
			
		}
		
		public void start() {
			
			running = true;
			super.start();
		}
		
		public void stopThread() {
			
			running = false;
		}
		
		public void run() {
			
			boolean moving = false;
			float deccel = 0;
			float speed = 0;
			boolean aniStarted = false;
			float lastX = 0;
			boolean lastXInited = false;
			int colCount = 0;
			while(running) {
				
				try {
				
					if(!moving && engine.moving) {
						moving = true;
						aniStarted = false;
					}
					else if(moving && !engine.moving) {
						// finger released: continue scrolling with decelerating momentum
						moving = false;
						// Speed is the finger movement in the last tick. A fling lasts 40 ticks
						// and covers speed * 40 / 2, the area under a linear slowdown, so speed 10
						// asks for 200 pixels; after clamping, speed is recomputed as 2 * x / 40
						// and deccel as -speed / 40, so the motion stops exactly at the clamped
						// target.
						if(!lastXInited) lastX = currentX;
						speed = currentX - lastX;
						if(speed != 0) {
							colCount = 40;
							
							float x = (speed * colCount) / 2.0f;
							
							float newScrollX = scrollX - x;
							int lastPossible = (levelEnd - levelStart + 1 - 1) / ROWS;
							lastPossible -= 3;
							if(lastPossible<0) lastPossible = 0;
							float max = lastPossible * (rsize + horMargin);
						
							if(newScrollX > max)
								newScrollX = max;
							if(newScrollX < 0)
								newScrollX = 0;
							
							x = newScrollX - scrollX;
							
							speed = 2 * (x / colCount);
							deccel = - speed / colCount;
							aniStarted = true;
						}
					}
					else {
						// While dragging, scroll by the finger movement since startX and then
						// reset startX, so each delta is applied once; movements within rsize /
						// 1000 of startX leave the offset unchanged.
						float newX = engine.currentX;
						float newStartX = engine.startX; 
						float newScrollX = scrollX;
	
						float accuracy = rsize / 1000f;
						
						boolean edited = true;
						if(newX > newStartX + accuracy) {
							newScrollX = scrollX - (newX - newStartX);
							edited = true;
						}
						if(newX < newStartX - accuracy) {
							newScrollX = scrollX - (newX - newStartX);
							edited = true;
						}
						if(edited) {
							// Keeps scrollX between 0 and the start of the last four columns.
							int lastPossible = (levelEnd - levelStart + 1 - 1) / ROWS;
							lastPossible -= 3;
							if(lastPossible<0) lastPossible = 0;
							float max = lastPossible * (rsize + horMargin);
						
							if(newScrollX > max)
								newScrollX = max;
							if(newScrollX < 0)
								newScrollX = 0;
							
							scrollX = newScrollX;
							invalidated++;
							
							engine.startX = newX;
						}
					}
	
					if(aniStarted) {
						if(colCount == 0) {
						
							aniStarted = false;
						
						} 
						else {
							float newSpeed = speed + deccel;
							
							// Moves by the average of the old and new speed, so the 40 steps add
							// up exactly to the planned distance.
							scrollX += (speed + newSpeed) / 2;
							
							speed = newSpeed;
	
							colCount--;
						}
						
					}
					// Updated on every tick, so on release the speed reflects only the final
					// tick's movement.
					lastX = currentX;
					lastXInited = true;
					
					try {
						Thread.sleep(SLEEP_TIME);
					}
					catch(InterruptedException ex) {
						
					}
					
				}
				catch(Exception ex) {
				}
				
							
			}
			
		}

	}
    
	/**
	 * At 20 ms per tick, a 40-tick fling runs about 0.8 seconds.
	 */
	private final int SLEEP_TIME = 20;	
	
}
