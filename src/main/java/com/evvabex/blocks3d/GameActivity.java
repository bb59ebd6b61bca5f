/*
 * Hosts the OpenGL ES 2 game screen. On each resume it opens the block database and clears the
 * level cache. It then either starts a GameEngine or, on first launch, stores a flag and opens the
 * tutorial instead. The thingsLoaded flag records which path ran, so onPause tears down only what
 * was created. Touches are split between the engine's two handler sets, one per finger. Result
 * panel, toast and hint counter updates are posted to the UI thread.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvabex.blocks3d.level.BlockDbAdapter;

public class GameActivity extends Activity
{
	GameEngine engine;
	private GLSurfaceView mGLSurfaceView;
	GameRenderer gameRenderer;
	BlockDbAdapter dbAdapter = null;
	/**
	 * True only after onResume has started the engine and resumed the GL surface.
	 */
	boolean thingsLoaded;
	boolean resultsShowing = false;
	/**
	 * Chooses which finger feeds the plain onDown/onMove/onUp handlers and which feeds the "2"
	 * variants. When it is true, pointer index 0 goes to the "2" handlers.
	 */
	boolean primaryIsMover = false;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_game);
	  
	  mGLSurfaceView = (GameSurfaceView) findViewById(R.id.gl_surface_view);
	  ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	  ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	  // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0.
	  // Without it, no renderer or touch listener is attached.
	  final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
	  if (supportsEs2) 
	  {
		  mGLSurfaceView.setEGLContextClientVersion(2);
		  // Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer.
		  mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		  mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		  gameRenderer = new GameRenderer(this);
		  mGLSurfaceView.setRenderer(gameRenderer);
		
		  FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayout);
		  layout.setOnTouchListener(new View.OnTouchListener() {
		
		      @Override
		      public boolean onTouch(View v, MotionEvent event) {
		          return onFrameTouchEvent(event);
		      }
		  });
		} 
	 }

	 protected void onResume() 
	 {
		 super.onResume();
		 hideResultPanel();
		 
		  ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		  ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		  // The check is repeated because onCreate skipped renderer setup on such devices, so the
		  // engine must not be started here either.
		  final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		 if ( ! supportsEs2) 
		 {
			 //show error alert box
			 showGraphicsError();
			 dbAdapter = null;
			 thingsLoaded = false;
		 }
		 else
		 {
			 dbAdapter = new BlockDbAdapter(this);
			 dbAdapter.open();
			 // Forces the next Levels.getLevelInfo call to reread its data from the raw resources.
			 Levels.resetCache();
			 
			 //for the first time launch
			 String firstTime = null;
			 try
			 {
				 firstTime = dbAdapter.getValue("first_time");
			 }
			 catch (Exception e)
			 {}
		
			 // Any stored value other than "0" means this is not the first launch. A missing
			 // value, including one lost to a read exception, or "0" takes the tutorial branch.
			 if (firstTime != null && ! "0".equals(firstTime))
			 {
				 primaryIsMover = false;
				 engine = new GameEngine(this);
				 engine.start();
				 getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_FULLSCREEN);
				 mGLSurfaceView.onResume();
				 thingsLoaded = true;
			 }
			 else
			 {
				 try
				 {
					 // Stores "1" so that the next resume, for example when the user returns from
					 // the tutorial, takes the engine branch.
					 dbAdapter.addValue("first_time", "1");
				 }
				 catch (Exception e)
				 {}
				 
				 thingsLoaded = false;
				 Intent i = new Intent(this, TuteActivity.class);
				 startActivity(i);				 
			 } 
		 }
	 }

	 protected void onPause() 
	 {
		 super.onPause();
		 
		 if ( ! thingsLoaded)
		 {
			 if (dbAdapter != null)
			 {
				 dbAdapter.close();
				 dbAdapter = null;
			 }
		 }
		 else
		 {
			 // The GL surface is paused before the engine is stopped and dropped. A fresh engine
			 // is built on the next resume.
			 mGLSurfaceView.onPause();
			 getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
			 engine.stop();
			 engine = null;
			 
			 if (dbAdapter != null)
			 {
				 dbAdapter.close();
				 dbAdapter = null;
			 }
		 }
	 }
	 
	 void showResultPanel()
	 {
		 View resultLayout = findViewById(R.id.result_layout);
		 resultLayout.setVisibility(View.VISIBLE);
		
		  if (engine != null)
		  {
			  Button nb = (Button) findViewById(R.id.buttonNextGame);
			  
			  // The next button is hidden on the last level, that is when engine.level is 4999,
			  // because Levels.getSize() returns 5000.
			  if (engine.level < Levels.getSize() - 1)
				  nb.setVisibility(View.VISIBLE);
			  else
				  nb.setVisibility(View.INVISIBLE);
	
			  nb.setText("Next Puzzle");
		  }
		 resultLayout.invalidate();
		 resultsShowing = true;
	 }
	 
	 void hideResultPanel()
	 {
		 View resultLayout = findViewById(R.id.result_layout);
		 resultLayout.setVisibility(View.INVISIBLE);
		
		 Button nb = (Button) findViewById(R.id.buttonNextGame);
		 nb.setText("Next Puzzle");
		 
		 resultLayout.invalidate();		 
		 resultsShowing = false;
	 }

	 public void onClickNextGame(View v) 
	 {
		if (engine != null)
			engine.nextGame();
	 }
	 
	 
	 /**
	  * A single-finger press resets primaryIsMover to false, and the finger is then routed by that
	  * flag. With several fingers, pointer-down and pointer-up events use getActionIndex to find
	  * the finger that changed, and move events feed both fingers. Any exception, for example when
	  * engine is null, is swallowed, and every event is reported as consumed.
	  */
	 public boolean onFrameTouchEvent(MotionEvent motionEvent) {
	     try
	     {
	         if (motionEvent.getPointerCount() == 1)
	         {
	        	 if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN)
	        	 {
	        		 primaryIsMover = false;
	        		 engine.onDown(motionEvent.getX(), motionEvent.getY());
	        	 }

	        	 if (motionEvent.getAction() == android.view.MotionEvent.ACTION_MOVE)
	        	 {
	        		 if (primaryIsMover)
	        			 engine.onMove2(motionEvent.getX(), motionEvent.getY());
	        		 else
	        			 engine.onMove(motionEvent.getX(), motionEvent.getY());
	        	 }

	        	 if (motionEvent.getAction() == android.view.MotionEvent.ACTION_UP)
	        	 {
	        		 if (primaryIsMover)
	        			 engine.onUp2(motionEvent.getX(), motionEvent.getY());
	        		 else
	        			 engine.onUp(motionEvent.getX(), motionEvent.getY());
	        	 }
	         }
	         
	         if (motionEvent.getPointerCount() > 1 && ! resultsShowing)
	         {
	        	 final int action = motionEvent.getAction();
	        	 
		         // The masked test also catches pointer-down actions whose pointer index is packed
		         // into the upper bits of the action value.
		         if (action == android.view.MotionEvent.ACTION_POINTER_DOWN || (action & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_POINTER_DOWN)
		        	{
		        		 // If the engine has startMoving set, that state moves to startMoving2 and
		        		 // primaryIsMover becomes true. Pointer 0 then continues on the "2"
		        		 // handlers, and the new pointer 1 starts with the plain onDown.
		        		 if (motionEvent.getActionIndex() == 1)
		        		 {
		        			 //first one down
					         if (engine.startMoving)
					         {
					        	 primaryIsMover = true;
					        	 engine.startMoving = false;
					        	 engine.startMoving2 = true;
					         }

					         if (primaryIsMover)
						        	 engine.onDown(motionEvent.getX(1), motionEvent.getY(1));
						         else
						        	 engine.onDown2(motionEvent.getX(1), motionEvent.getY(1));

		        		 }
		        		 
		        		 // The new pointer 0 is routed by the current flag. The flag is then
		        		 // flipped, which swaps how the two indices are routed afterwards.
		        		 if (motionEvent.getActionIndex() == 0)
		        		 {
		        			 //second one down
		        			 if (primaryIsMover)
		        				 engine.onDown(motionEvent.getX(0), motionEvent.getY(0));
					         else
					        	 engine.onDown2(motionEvent.getX(0), motionEvent.getY(0));

		        			 primaryIsMover = ! primaryIsMover;
		        		 }
		        	}
		        	
		        	if (action == android.view.MotionEvent.ACTION_POINTER_UP || (action & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_POINTER_UP)
		        	{
		        		 if (motionEvent.getActionIndex() == 1)
		        		 {
		        			 //first one up
		        			 if (primaryIsMover)
		        				 engine.onUp(motionEvent.getX(1), motionEvent.getY(1));
		        			 else
		        				 engine.onUp2(motionEvent.getX(1), motionEvent.getY(1));
		        		 }
		        	    
		        		 // Here the flag is flipped before the release is routed, the reverse of
		        		 // the pointer-down order. For example, with the flag false, pointer 0 is
		        		 // released through onUp.
		        		 if (motionEvent.getActionIndex() == 0)
		        		 {
		        			 //second one up
		        			 primaryIsMover = ! primaryIsMover;
		        			 
		        			 if (primaryIsMover)
		        				 engine.onUp(motionEvent.getX(0), motionEvent.getY(0));
		        			 else
		        				 engine.onUp2(motionEvent.getX(0), motionEvent.getY(0));
		        		 }
		        	}
		        	
		        	if ((action & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_MOVE)
		        	{
		        		 // With primaryIsMover true, pointer 0 feeds onMove2 and pointer 1 feeds
		        		 // onMove. When it is false, the pairing is reversed.
		        		 if (primaryIsMover)
		        		 {
		        			 engine.onMove2(motionEvent.getX(0), motionEvent.getY(0));
		        			 engine.onMove(motionEvent.getX(1), motionEvent.getY(1));
		        		 }
		        		 else
		        		 {
		        			 engine.onMove(motionEvent.getX(0), motionEvent.getY(0));
		        			 engine.onMove2(motionEvent.getX(1), motionEvent.getY(1));
		        		 }
		        	}
	         }
	    } 
	    catch (Exception e) 
	    {
	    }

	     return true;
	 }

	 /**
	  * Posting to the UI thread lets any thread call this. Failures are ignored.
	  */
	 void showToast(final String toast, final boolean showLong)
	 {
		 final Activity activity = this;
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
	 
	 /**
	  * Places the hint counter so its bottom-right corner sits at (left, top). For example, top
	  * 300 with a 40 px tall view gives a top margin of 260. The Thread object only serves as a
	  * Runnable and is never started. On any failure the counter is hidden.
	  */
	 void setHintMargins(final int top, final int left)
	 {
		 runOnUiThread(new Thread() {
		      public void run() {
		    	  try
		    	  {		    		  
		    		  TextView textView = (TextView) findViewById(R.id.hintCount);
		    		  textView.setVisibility(View.VISIBLE);	
		    		  
					  int new_top = top - textView.getHeight();
		    		  int new_left = left - textView.getWidth();
		    		  RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    		  llp.setMargins(new_left, new_top, 0, 0);
		    		  textView.setLayoutParams(llp);
	
					 CharSequence cs = textView.getText();
					 textView.setText(cs);
		    		  
		    	  }
		    	  catch (Exception e)
		    	  {
		    		  try
		    		  {
		    			  TextView textView = (TextView) findViewById(R.id.hintCount);
		    			  textView.setVisibility(View.INVISIBLE);
		    		  }
		    		  catch (Exception e1)
		    		  {}
		    	  }
		      }
		 });
	 }
	 
	 /**
	  * Shows the count with the red1 background when it is zero and green2 otherwise. This runs on
	  * the UI thread, and failures are ignored.
	  */
	 void setHintCount(final int count)
	 {
		 runOnUiThread(new Thread() {
		      public void run() {
		    	  try
		    	  {
					TextView textView = (TextView) findViewById(R.id.hintCount);
					
					if (count == 0)
						textView.setBackgroundColor(getResources().getColor(R.color.red1));
					else
						textView.setBackgroundColor(getResources().getColor(R.color.green2));
								
		    		textView.setText("" + count);
		    	  }
		    	  catch (Exception e)
		    	  {}
		      }
		 });
	 }
	 
	 /**
	  * The close button only triggers the dialog's default dismissal, so the activity stays open
	  * with no engine running.
	  */
	 void showGraphicsError()
	 {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
			});

			AlertDialog dialog = builder.create(); // Create the AlertDialog
			dialog.show(); // Show the dialog
	 }
}
