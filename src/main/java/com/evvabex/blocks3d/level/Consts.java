/*
 * Holds the string keys used for stored game state and four adjacent numeric level ranges, each
 * start one past the previous end; the bonus end lies 1999 above its start, against 999 for the
 * others.
 */
package com.evvabex.blocks3d.level;

public class Consts {
	public static final String GAME_KEY = "game";
	public static final int EASY_START = 0;
	public static final int EASY_END = 999;
	
	public static final int MEDIUM_START = 1000;
	public static final int MEDIUM_END = 1999;
	
	public static final int HARD_START = 2000;
	public static final int HARD_END = 2999;
	
	public static final int BONUS_START = 3000;
	public static final int BONUS_END = 4999;
	
	public static final String LEVEL_STRING_KEY = "clevel";
	public static final String HINT_STRING_KEY = "hints";
	public static final String LEVEL_SWITCH_KEY = "level_switch";
	public static final String FIRST_TIME_KEY = "first_time";
	
	public static final int DIFFICULT_LEVEL_COUNT = 4;
}
