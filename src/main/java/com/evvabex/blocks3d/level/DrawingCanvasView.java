/*
 * A SurfaceView that registers a SurfaceHolderCallback for its surface events and, after each
 * measure pass, reports its measured width and height to an optional listener set through
 * setSizeChangeListener.
 */
package com.evvabex.blocks3d.level;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class DrawingCanvasView extends SurfaceView {
	
	SurfaceHolderCallback surfaceHolderCallback = SurfaceHolderCallback.getInstance();
	SizeChangeListener sizeChangeListener = null;

	public DrawingCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(surfaceHolderCallback);
		setFocusable(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = 0;
		int measuredHeight = 0;
		// The measured width and height read below are only set by this call, so it must come
		// first.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (sizeChangeListener != null) {
			// Any exception from the listener is caught here, so measuring still completes.
			try {
				measuredWidth = getMeasuredWidth();
				measuredHeight = getMeasuredHeight();
				sizeChangeListener.onSizeChanged(measuredWidth, measuredHeight);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @param sizeChangeListener the sizeChangeListener to set
	 */
	public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
		this.sizeChangeListener = sizeChangeListener;
	}
}
