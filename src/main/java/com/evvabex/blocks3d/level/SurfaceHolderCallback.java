package com.evvabex.blocks3d.level;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The one callback shared by every DrawingCanvasView. While a surface exists, a drawing thread
 * paints LevelEngine onto it each time LevelEngine's invalidated count has moved.
 */
public class SurfaceHolderCallback implements SurfaceHolder.Callback {

	static final int SLEEP_TIME = 20;

	static SurfaceHolderCallback instance;

	DrawingThread thread = null;

	public static SurfaceHolderCallback getInstance() {

		if(instance == null) {
			instance = new SurfaceHolderCallback();
		}

		return instance;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		stopThread();
		thread = new DrawingThread(holder);
		thread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		LevelEngine.getInstance().invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		stopThread();
	}

	/**
	 * The canvas must not be used once the surface is gone, so the thread is joined here.
	 */
	void stopThread() {

		if(thread != null) {
			thread.running = false;
			try {
				thread.join();
			}
			catch(InterruptedException ex) {}
			thread = null;
		}
	}

	class DrawingThread extends Thread {

		volatile boolean running = true;
		SurfaceHolder holder;
		/**
		 * The invalidated count last drawn; -1 makes the first pass draw.
		 */
		int drawn = -1;

		DrawingThread(SurfaceHolder holder) {

			this.holder = holder;
		}

		public void run() {

			while(running) {

				LevelEngine engine = LevelEngine.getInstance();
				int invalidated = engine.invalidated;
				if(invalidated != drawn) {
					Canvas canvas = holder.lockCanvas();
					if(canvas != null) {
						try {
							engine.onDraw(canvas);
							drawn = invalidated;
						}
						catch(Exception ex) {
						}
						finally {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}

				try {
					Thread.sleep(SLEEP_TIME);
				}
				catch(InterruptedException ex) {
				}
			}
		}
	}
}
