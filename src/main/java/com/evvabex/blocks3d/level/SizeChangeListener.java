/*
 * Callback contract for receiving a new width and height as ints.
 */
package com.evvabex.blocks3d.level;

public interface SizeChangeListener {

	public void onSizeChanged(int w, int h);
}
