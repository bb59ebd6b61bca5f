/*
 * Shows the main menu and opens one screen per button: level select for play, then the tutorial,
 * social and about screens. Each handler only starts its activity and does not finish this one.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: the main menu, whose buttons open the other screens.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void onClickPlay(View v) {
		startActivity(new Intent(this, LevelSelectActivity.class));
	}

	public void onClickHelp(View v) {
		startActivity(new Intent(this, TuteActivity.class));
	}

	public void onClickSocial(View v) {
		startActivity(new Intent(this, SocialActivity.class));
	}

	public void onClickAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}
}
