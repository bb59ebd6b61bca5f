/*
 * Hosts the level screen, whose drawing view forwards touches and size changes to the LevelEngine
 * singleton. Each resume opens the block database, passes the display size and density to the
 * engine, loads the level and starts its animation. Each pause stops the animation, removes the
 * size listener and closes the database. The public dbAdapter is therefore open only between those
 * two calls.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evvabex.blocks3d.level.BlockDbAdapter;
import com.evvabex.blocks3d.level.DrawingCanvasView;
import com.evvabex.blocks3d.level.LevelEngine;
import com.evvabex.blocks3d.level.SizeChangeListener;

public class LevelActivity extends Activity  implements View.OnTouchListener, SizeChangeListener
{
	private DrawingCanvasView drawingSurface;
	public BlockDbAdapter dbAdapter = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_level);
      drawingSurface = (DrawingCanvasView) findViewById(R.id.drawingSurfaceView);
      drawingSurface.setOnTouchListener(this);
      // Until onResume registers this activity, size changes are not forwarded.
      drawingSurface.setSizeChangeListener(null);
    }

    @Override
   	public void onResume() 
    {
    	 dbAdapter = new BlockDbAdapter(this);
 		dbAdapter.open();
 			
    	drawingSurface.setSizeChangeListener(LevelActivity.this);
    	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		LevelEngine.getInstance().setSizes(this, width, height, getResources().getDisplayMetrics().density);
		
		LevelEngine.getInstance().loadLevel();
		LevelEngine.getInstance().startAnimation();
		
		// If the view has already been measured shorter than the full display height, that height
		// is applied now instead of waiting for a size change callback.
		final int newheight = drawingSurface.getMeasuredHeight();
		if (newheight != 0 && newheight < height)
			onSizeChanged(width, newheight);
		
		super.onResume();
	}
    
	@Override
	public void onPause() 
	{
		LevelEngine.getInstance().stopAnimation();
		drawingSurface.setSizeChangeListener(null);
		
		if (dbAdapter != null)
		{
			dbAdapter.close();
			dbAdapter = null;
		}
		
		super.onPause();
	} 
	
	  /**
	   * Only the exact DOWN, MOVE and UP actions are forwarded, so events from extra fingers are
	   * dropped. Exceptions are printed, and the event is still consumed.
	   */
	  @Override
	  public boolean onTouch(View v, MotionEvent event) 
	  {
		  try
		  {
		    if(event.getAction() == MotionEvent.ACTION_DOWN){
		        LevelEngine.getInstance().touchDown(event.getX(), event.getY());
		    } else if(event.getAction() == MotionEvent.ACTION_MOVE){
		    	LevelEngine.getInstance().touchMove(event.getX(), event.getY());
		    } else if(event.getAction() == MotionEvent.ACTION_UP){
		    	LevelEngine.getInstance().touchUp(event.getX(), event.getY());
		    }
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		  
		  return true;
	  }
	  
	  @Override
	  public void onSizeChanged(int w, int h)
	  {
		 // The height is forwarded only when LevelEngine.levelEngine is already set.
		 if (LevelEngine.levelEngine != null)
			 LevelEngine.getInstance().updateHeight(h);
	  }
	  
	  public void showToast(final String toast, final boolean showLong)
	  {
		 final LevelActivity activity = this;
		 runOnUiThread(new Runnable() {
		      public void run() {
		    	  try
		    	  {
		    		  Toast.makeText(activity, toast, showLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		    	  }
		    	  catch (Exception e)
		    	  {}
		      }
		 });
	  }
}
