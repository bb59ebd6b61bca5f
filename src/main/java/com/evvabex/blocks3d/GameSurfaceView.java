package com.evvabex.blocks3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view that the game and tutorial layouts inflate as gl_surface_view. The activities set
 * it up through GLSurfaceView's own methods only.
 */
public class GameSurfaceView extends GLSurfaceView {

	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
