/*
 * Loads level layouts from raw resources in groups of ten and keeps the latest group in static
 * fields shared by all callers. A level is a list of blocks, each block is a list of cubes, and
 * each cube is three integer coordinates stored as floats.
 */
package com.evvabex.blocks3d;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Levels {
	
	static final int perSize = 10;
	static int cachedStart = -1;
    static float[][][][] cachedData = null;
	
	public static float[][][] getLevelInfo(int level, Activity context)
    {
		// Rounds down to the start of the group. For example, level 37 gives start 30 and the
		// resource name "data30_39".
		int start = (level / perSize * perSize);
		
		if (cachedStart != start || cachedData == null)
		{
			int loop = 0;
			float[][][][] readData;	
			
			// Makes up to three attempts, sleeping one second after each failure. A missing
			// resource or a malformed line fails an attempt, and null is returned after the third
			// failure.
			while (loop < 3)
			{
				try
			    {
					int end = (start + perSize - 1);
			    	int resId = context.getResources().getIdentifier("data" + start + "_" + end, "raw", context.getPackageName());
	        	     InputStream inputStream = context.getResources().openRawResource(resId); 
	        	     
	        	     InputStreamReader inputreader = new InputStreamReader(inputStream);
	        		 BufferedReader buffreader = new BufferedReader(inputreader);
	        		 String strLine;
	        	
	    		     strLine = buffreader.readLine();
	    		     
	    		     int i = 0;
	    		     // The first line is a single run of comma-separated integers. For each of the
	    		     // ten levels it gives a block count, then for each block a cube count
	    		     // followed by three coordinates per cube.
	    		     String[] levelString = strLine.split(",");
	    		     // Only indices 0 to 9 are filled.
	    		     readData = new float[25][][][];
	    		     
	    		     for (int l = 0; l < perSize; l++)
	    		     {
	    		    	 int blockCount = Integer.parseInt(levelString[i]);
	    		    	 i++;
	    		    	 
	    		    	 float[][][] levelData = new float[blockCount][][];
	    		    	 
	    		    	 for (int b = 0; b < blockCount; b++)
	    		    	 {
	    		    		 int cubeCount = Integer.parseInt(levelString[i]);
	    		    		 i++;
	    		    		 
	    		    		 float[][] cubeData = new float[cubeCount][3];
	    		    		 
	    		    		 for (int c = 0; c < cubeCount; c++)
	    		    		 {
	    		    			 //get three numbers
	    		    			 for (int k = 0; k < 3; k++)
	    		    			 {
	    		    				 cubeData[c][k] = Integer.parseInt(levelString[i]);
	    		    				 i++;
	    		    			 }
	    		    		 }
	    		    		 
	    		    		 levelData[b] = cubeData;
	    		    	 }
	    		    	 
	    		    	 readData[l] = levelData;
	    		     }
	    		     
	    		     buffreader.close();
	    		
	    		     cachedData = readData;
	    		     cachedStart = start;
	    		     return cachedData[level - start];
			    }
			    catch(Exception e)
			    {
			    	loop++;
			    	try 
			    	{
						Thread.sleep(1000);
					} 
			    	catch (InterruptedException e1) 
					{}
			    }
			}
			
			return null;
		}
		else
			return cachedData[level - start];
    }
	
	/**
	 * Makes the next getLevelInfo call reread its group whatever level it asks for.
	 */
	public static void resetCache()
	{
		cachedStart = -1;
		cachedData = null;
	}
	
	public static int getSize()
	{
		return 5000;
	}	
}
