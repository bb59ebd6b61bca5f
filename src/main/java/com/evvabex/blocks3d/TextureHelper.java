package com.evvabex.blocks3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Turns drawables into GL textures.
 */
public class TextureHelper {

	/**
	 * Uploads the drawable as a new texture with linear filtering and returns its handle. The
	 * texture is left bound to GL_TEXTURE_2D, so the caller may generate mipmaps for it next.
	 */
	public static int loadTexture(Context context, int drawableResId) {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] == 0) {
			throw new RuntimeException("Error generating texture name.");
		}

		// No density scaling, so the image keeps its pixel size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
		if (bitmap == null) {
			GLES20.glDeleteTextures(1, textureHandle, 0);
			throw new RuntimeException("Error decoding drawable " + drawableResId);
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		// GL holds its own copy now.
		bitmap.recycle();
		return textureHandle[0];
	}
}
