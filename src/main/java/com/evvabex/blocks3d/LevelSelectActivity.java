/*
 * Lets the player pick a difficulty and then opens the level screen. The "level_switch" database
 * value holds five pipe-separated fields. The click handlers write the first field as 1 to 4. The
 * other four fields are read on resume and written back unchanged.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.evvabex.blocks3d.level.BlockDbAdapter;

public class LevelSelectActivity extends Activity {

	public BlockDbAdapter dbAdapter = null;
	String[] selectedLevels;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_select);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.level_select, menu);
		return true;
	}
	
	@Override
		public void onResume() 
		{
			dbAdapter = new BlockDbAdapter(this);
			dbAdapter.open();
			
			String levelSwitchStr = dbAdapter.getValue("level_switch");
			if (levelSwitchStr == null)
			{
				// When no value is stored yet, all five fields start as "0".
				selectedLevels = new String[5];
				for (int i = 0; i < 5; i++)
					selectedLevels[i] = "0";
			}
			else
			{
				selectedLevels = levelSwitchStr.split("\\|");
			}
			
			super.onResume();
		}
	    
		@Override
		public void onPause() 
		{
			if (dbAdapter != null)
			{
				dbAdapter.close();
				dbAdapter = null;
			}
			
			super.onPause();
		} 
		
		/**
		 * dbAdapter is opened only in onResume, so these handlers depend on being called while the
		 * activity is resumed.
		 */
		public void onClickEasy(View v) 
		{
			dbAdapter.addValue("level_switch", "1" + getSelectedLevelString());
			Intent i = new Intent(this, LevelActivity.class);
			startActivity(i);
		}

		public void onClickMedium(View v) 
		{
			dbAdapter.addValue("level_switch", "2" + getSelectedLevelString());
			Intent i = new Intent(this, LevelActivity.class);
			startActivity(i);
		}
		
		public void onClickHard(View v) 
		{
			dbAdapter.addValue("level_switch", "3" + getSelectedLevelString());
			Intent i = new Intent(this, LevelActivity.class);
			startActivity(i);
		}

		public void onClickBonus(View v)
		{
			dbAdapter.addValue("level_switch", "4" + getSelectedLevelString());
			Intent i = new Intent(this, LevelActivity.class);
			startActivity(i);
		}
		
		/**
		 * Rebuilds fields 1 to 4, each with a leading separator. For example, a stored "2|5|0|3|1"
		 * followed by a Hard click becomes "3|5|0|3|1".
		 */
		String getSelectedLevelString()
		{
			String result = "";
			for (int i = 1; i < 5; i++)
			{
				result += "|" + selectedLevels[i];
			}
			return result;
		}
}
