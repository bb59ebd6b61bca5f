/*
 * Shows the about screen with buttons wired from the layout. One button closes the screen, and
 * each of the other three opens a store listing page through an ACTION_VIEW intent.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_about);
	}
	
	public void onClickSkip(View v) 
	{
		finish();
	}
	
	public void onClickColoredBricks(View v) 
	{
		// Any failure to launch the view intent, such as no app being able to handle the URL, is
		// caught and ignored, so the click then does nothing.
		try
		{
			String url = "http://play.google.com/store/apps/details?id=com.blogger.android.meda.coloredbricks";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		catch (Exception e)
		{}
	}
	
	public void onClickStickArts(View v) 
	{
		try
		{
			String url = "http://play.google.com/store/apps/details?id=com.androidmedaapps.stickarts";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		catch (Exception e)
		{}
	}
	
	public void onClickCarrom3D(View v) 
	{
		try
		{
			String url = "http://play.google.com/store/apps/details?id=com.evvabex.carrom3d";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		catch (Exception e)
		{}
	}
}
