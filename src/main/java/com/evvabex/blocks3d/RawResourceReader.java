package com.evvabex.blocks3d;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text, such as shader source, from res/raw.
 */
public class RawResourceReader {

	/**
	 * Returns the lines of raw resource resId joined with '\n'. A read failure is thrown as a
	 * RuntimeException.
	 */
	public static String readTextFileFromRawResource(Context context, int resId) {
		StringBuilder body = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(resId)))) {
			String separator = "";
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(separator).append(line);
				separator = "\n";
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read raw resource " + resId, e);
		}
		return body.toString();
	}
}
