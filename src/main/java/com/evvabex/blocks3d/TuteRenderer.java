/*
 * Draws one or two fingers over the scene after GameRenderer has drawn its frame. The constructor
 * builds the finger meshes through TuteMeshData, and onSurfaceCreated loads the skin, top and nail
 * textures. onDrawFrame sets a model and view matrix for each finger, then draws the side mesh and
 * the top mesh. Placement and tilt come from the fingerX/Y/Z and finger2 fields, read every frame.
 * The draw methods rely on mModelMatrix, mFingerViewMatrix and the handles that onDrawFrame sets
 * first.
 */
package com.evvabex.blocks3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TuteRenderer extends GameRenderer {
	private int mFingerSkinTextureDataHandle;
	private int mFingerTopTextureDataHandle;
	private int mFingerNailTextureDataHandle;

	FloatBuffer mSidePositions;
	FloatBuffer mSideTextureCoordinates;
	FloatBuffer mTopPositions;
	FloatBuffer mTopTextureCoordinates;
	/**
	 * View matrix with the finger's translation folded in, rebuilt for each finger before its
	 * draws.
	 */
	float[] mFingerViewMatrix = new float[16];
	/**
	 * World position of the first finger, applied as a translation; fingerZ also sets its tilt.
	 */
	float fingerX = 0;
	float fingerY = 6.5f;
	float fingerZ = 0;
	/**
	 * When true, a second, mirrored finger is drawn at finger2X/Y/Z.
	 */
	boolean finger2 = false;
	float finger2X = -.57f;
	float finger2Y = 0.3f;
	float finger2Z = 0.0f;

	/**
	 * Mesh buffers are built here, without a GL context; only the textures wait for
	 * onSurfaceCreated.
	 */
	public TuteRenderer(final Context activityContext) {
		super(activityContext);
		TuteMeshData.initData(this);

	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		super.onSurfaceCreated(glUnused, config);

		// Texture handles need a current GL context, so they are loaded here, again for each new
		// surface.
		mFingerSkinTextureDataHandle = TextureHelper.loadTexture(
				mActivityContext, R.drawable.finger_skin);
		mFingerTopTextureDataHandle = TextureHelper.loadTexture(
				mActivityContext, R.drawable.finger_top);
		mFingerNailTextureDataHandle = TextureHelper.loadTexture(
				mActivityContext, R.drawable.finger_nail);

	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		super.onDrawFrame(glUnused);

		if (showContent) {
			GLES20.glUseProgram(mTexProgramHandle);

			// Locations are looked up from the textured program on every frame.
			mMVPMatrixHandle = GLES20.glGetUniformLocation(mTexProgramHandle,
					"u_MVPMatrix");
			mMVMatrixHandle = GLES20.glGetUniformLocation(mTexProgramHandle,
					"u_MVMatrix");

			mTextureUniformHandle = GLES20.glGetUniformLocation(
					mTexProgramHandle, "u_Texture");
			mPositionHandle = GLES20.glGetAttribLocation(mTexProgramHandle,
					"a_Position");
			mTextureCoordinateHandle = GLES20.glGetAttribLocation(
					mTexProgramHandle, "a_TexCoordinate");
			mMultiplierHandle = GLES20.glGetUniformLocation(mTexProgramHandle,
					"u_Multiplier");

			GLES20.glUniform1f(mMultiplierHandle, 1f);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

			float alpha;
			float theta;
			float beta;
			float scale;
			float x, y, z;

			x = fingerX;
			y = fingerY;
			z = fingerZ;

			// Tilt about x grows with depth: fingerZ = 0 gives -5°, and fingerZ equal to
			// engine.containerBlock1Z gives -40°.
			alpha = -5f - (35f * fingerZ / engine.containerBlock1Z);

			theta = -25f;
			beta = 20f;
			scale = 0.4f;

			// rotateM multiplies on the right, so a vertex is rotated about x first, then z, then
			// y, and scaled by 0.4 last.
			Matrix.setIdentityM(mModelMatrix, 0);
			Matrix.scaleM(mModelMatrix, 0, scale, scale, scale);
			Matrix.rotateM(mModelMatrix, 0, theta, 0f, 1f, 0f);
			Matrix.rotateM(mModelMatrix, 0, beta, 0f, 0f, 1f);
			Matrix.rotateM(mModelMatrix, 0, alpha, 1f, 0f, 0f);
			// Camera at (0, eyeY, 0) looking toward y = -5 with -z as up; translateM then moves
			// the finger in world space before the view applies.
			Matrix.setLookAtM(mFingerViewMatrix, 0, 0f, eyeY, 0, 0f, -5f, 0f,
					0f, 0f, -1f);
			Matrix.translateM(mFingerViewMatrix, 0, x, y, z);

			drawFingerSide();
			drawFingerTop();

			if (finger2) {
				// Mirror of the first finger: opposite tilt sign and a 205° turn about y, which is
				// 180° past the first finger's -25°.
				alpha = 5f + (35f * finger2Z / engine.containerBlock1Z);

				theta = 205f;
				beta = 20f;
				scale = 0.4f;

				Matrix.setIdentityM(mModelMatrix, 0);
				Matrix.scaleM(mModelMatrix, 0, scale, scale, scale);
				Matrix.rotateM(mModelMatrix, 0, theta, 0f, 1f, 0f);
				Matrix.rotateM(mModelMatrix, 0, beta, 0f, 0f, 1f);
				Matrix.rotateM(mModelMatrix, 0, alpha, 1f, 0f, 0f);
				Matrix.setLookAtM(mFingerViewMatrix, 0, 0f, eyeY, 0, 0f, -5f,
						0f, 0f, 0f, -1f);
				Matrix.translateM(mFingerViewMatrix, 0, finger2X, finger2Y,
						finger2Z);

				drawFingerSide();
				drawFingerTop();
			}
		}
	}

	/**
	 * Draws all side vertices with the skin texture on unit 0, reading tightly packed buffers
	 * (stride 0) laid out as in TuteMeshData.
	 */
	private void drawFingerSide() {
		mSidePositions.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT,
				false, 0, mSidePositions);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerSkinTextureDataHandle);
		GLES20.glUniform1i(mTextureUniformHandle, 0);

		mSideTextureCoordinates.position(0);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false, 0, mSideTextureCoordinates);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

		// u_MVMatrix gets view·model, then the same array becomes projection·view·model for
		// u_MVPMatrix.
		Matrix.multiplyMM(mMVPMatrix, 0, mFingerViewMatrix, 0, mModelMatrix, 0);
		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		// Must match TuteMeshData's layout: 32·32·6 tip vertices plus 3·32·6 strip and end-face
		// vertices = 6720.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,
				TuteMeshData.CIRC_SEGMENTS * TuteMeshData.CIRC_SEGMENTS * 6
						+ 3 * TuteMeshData.CIRC_SEGMENTS * 6);
	}

	/**
	 * Draws the top buffers in two ranges with different textures, both sampled from unit 0.
	 */
	private void drawFingerTop() {
		mTopPositions.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT,
				false, 0, mTopPositions);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		GLES20.glUniform1i(mTextureUniformHandle, 0);

		mTopTextureCoordinates.position(0);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false, 0, mTopTextureCoordinates);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

		Matrix.multiplyMM(mMVPMatrix, 0, mFingerViewMatrix, 0, mModelMatrix, 0);
		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		// The first 96 vertices are the cap fan, drawn with the nail image.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFingerNailTextureDataHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, TuteMeshData.CIRC_SEGMENTS
				* 3);

		// The next 6 vertices, from offset 96, are the top quad.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  mFingerTopTextureDataHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, TuteMeshData.CIRC_SEGMENTS * 3,
				2 * 3);
	}

}
