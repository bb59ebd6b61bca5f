/*
 * Runs the interactive tutorial on an OpenGL ES 2.0 surface drawn by TuteRenderer and driven by a
 * TuteEngine. The engine is built and started in each onResume and stopped in onPause, and
 * thingsLoaded records whether onResume got that far so onPause only tears down what exists. Touch
 * events on the frame layout reach the engine as down, move and up coordinates. setQuickMessage,
 * setTitleMessage and showFinishAlert post their work with runOnUiThread, so they can be called
 * from outside the UI thread. The finish dialog either closes the activity or replays the tutorial
 * from step 1.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TuteActivity extends Activity {
    /** Hold a reference to our GLSurfaceView */
    GameSurfaceView mGLSurfaceView;
    TuteRenderer renderer;
    TuteEngine tuteEngine;
    AlertDialog alertDialog = null;
    boolean showAlert = true;
    /**
     * True only after onResume has started the engine and the GL view. onPause checks it to avoid
     * touching a null engine.
     */
    boolean thingsLoaded = false;
    TextView quickText = null;
    TextView titleText = null;
    Button pauseButton = null;
    /**
     * Volatile so a thread other than the UI thread sees the button's latest toggle.
     */
    volatile boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tute);

        mGLSurfaceView = (GameSurfaceView) findViewById(R.id.gl_surface_view);
        quickText = (TextView) findViewById(R.id.quick_text);
        titleText = (TextView) findViewById(R.id.title_text);
        pauseButton = (Button) findViewById(R.id.pause_button);

        // Check if the system supports OpenGL ES 2.0.
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is version 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        // Without ES 2.0 no renderer or touch listener is set, and onResume then shows the
        // graphics error instead of starting anything.
        if (supportsEs2) {
            // Request an OpenGL ES 2.0 compatible context.
            mGLSurfaceView.setEGLContextClientVersion(2);

            // Assign our renderer.
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            renderer = new TuteRenderer(this);
            mGLSurfaceView.setRenderer(renderer);
            FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayout);
            // Returning true from onFrameTouchEvent claims every gesture, so the layout keeps
            // receiving the move and up events after a down.
            layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onFrameTouchEvent(event);
                    }
                });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (!supportsEs2) {
            showGraphicsError();
            thingsLoaded = false;
        } else {
            // Each resume starts unpaused, with a reset level cache and a fresh engine.
            isPaused = false;
            updatePauseButton();
            Levels.resetCache();
            tuteEngine = new TuteEngine(this);
            tuteEngine.start();
            // Only the keep-screen-on flag is cleared in onPause. Fullscreen stays set on the
            // window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mGLSurfaceView.onResume();
            thingsLoaded = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (thingsLoaded) {
            mGLSurfaceView.onPause();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            tuteEngine.stop();
            // With the engine cleared, touches that arrive after pausing throw inside
            // onFrameTouchEvent and are swallowed there.
            tuteEngine = null;
            if (alertDialog != null) {
                try {
                    alertDialog.dismiss();
                } catch (Exception e) {}
                alertDialog = null;
            }
        }
    }

    /**
     * Rewinds the engine's game step to 1 before replaying.
     */
    void onClickReplay() {
        tuteEngine.gameEngine.step = 1;
        tuteEngine.play();
    }

    /**
     * The TextView is changed on the UI thread, and any failure there is ignored.
     */
    void setQuickMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    quickText.setText(message);
                } catch (Exception e) {}
            }
        });
    }

    void setTitleMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    titleText.setText(message);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * getAction() is compared without masking, so pointer-down and pointer-up events from extra
     * fingers never match and are ignored. Moves from any pointer still reach onMove.
     */
    public boolean onFrameTouchEvent(MotionEvent motionEvent) {
        try {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                tuteEngine.onDown(motionEvent.getX(), motionEvent.getY());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                tuteEngine.onMove(motionEvent.getX(), motionEvent.getY());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                tuteEngine.onUp(motionEvent.getX(), motionEvent.getY());
            }
        } catch (Exception e) {}
        return true;
    }

    /**
     * The dialog is kept in alertDialog so onPause can dismiss it. Its positive button closes the
     * tutorial and its negative button replays it.
     */
    void showFinishAlert() {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Great!. Now Take me to the Game...");
                    builder.setPositiveButton(R.string.togame, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                    builder.setNegativeButton(R.string.replay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                onClickReplay();
                            }
                        });
                    try {
                        alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Exception e) {}
                }
            });
    }

    /**
     * Runs directly on the UI thread from onResume. The close button only dismisses the dialog.
     */
    void showGraphicsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The label names the action the next tap will take: "Play" while paused, "Pause" otherwise.
     */
    public void onClickPause(View v) {
        isPaused = !isPaused;
        updatePauseButton();
    }

    void updatePauseButton() {
        if (isPaused) {
            pauseButton.setText("Play");
        } else {
            pauseButton.setText("Pause");
        }
    }
}
