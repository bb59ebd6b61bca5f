/*
 * Builds the vertex positions and texture coordinates of a finger model on the CPU and stores them
 * on a TuteRenderer as direct float buffers. The side mesh holds a rounded tip at x ≤ 0, two side
 * strips from x = 0 to LENGTH and a flat end face at x = LENGTH. The top mesh holds a fan of
 * triangles capping the tip, plus one quad over the length. Each section is written as unindexed
 * triangles, two per quad, appended in order through running indices, so the draw ranges in
 * TuteRenderer depend on this exact order and these array sizes. No GL call is made, so it can run
 * before a GL context exists.
 */
package com.evvabex.blocks3d;

import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TuteMeshData {
	/**
	 * Height radius of every cross-section; ring radii are multiplied by it before the xoffset
	 * stretch and the yoffset flare.
	 */
	static final float RADIUS = 1f;
	/**
	 * Length along x of the straight part; the strips, the top quad and the end face all lie
	 * between x = 0 and x = LENGTH.
	 */
	static final float LENGTH = 9f;
	/**
	 * Step count both around the tip (theta) and up each cross-section (alpha); the array sizes
	 * and the renderer's vertex counts scale with it.
	 */
	static final int CIRC_SEGMENTS = 32;
	/**
	 * Fraction of a half-turn swept by alpha: starting at -π/2 and adding π·(2/3)/32 thirty-two
	 * times ends at π/6, so each section stops at height sin(π/6) = 0.5 with half-width cos(π/6) ≈
	 * 0.866 instead of closing over the top.
	 */
	static final float FINGER_CIRCLE_PORTION = 2.0f / 3.0f;

	/**
	 * Fills four local arrays section by section, then copies each into a new buffer on the
	 * renderer, replacing what it held. Positions are x, y, z triples and texture coordinates are
	 * u, v pairs, one per vertex in the same order, so the paired indices must advance together.
	 */
	public static void initData(TuteRenderer renderer) {
		// tip segments plus two side strips and the end face, 6 vertices per quad
		float[] sidePositionsData = new float[CIRC_SEGMENTS * CIRC_SEGMENTS * 6 * 3
				+ 3 * CIRC_SEGMENTS * 6 * 3];
		// 32·32 tip quads plus 32 quads for each strip and for the end face, 6 vertices each: 6720
		// vertices, 20160 position floats and 13440 texture floats; drawFingerSide draws exactly
		// 6720.
		float[] sideTextureCoordinateData = new float[CIRC_SEGMENTS * CIRC_SEGMENTS * 6 * 2
				+ 3 * CIRC_SEGMENTS * 6 * 2];

		// 32 fan triangles (96 vertices) then the 6 vertices of the top quad: 306 position floats
		// and 204 texture floats.
		float[] topPositionsData = new float[CIRC_SEGMENTS * 3 * 3 + 18];
		float[] topTextureCoordinateData = new float[CIRC_SEGMENTS * 2 * 3 + 12];

		// xoffset stretches the tip along x; yoffset widens the strips at x = LENGTH on each side.
		float xoffset = 1.4f;
		float yoffset = 0.2f;

		// Theta walks from π/2 to 3π/2 in steps of π/32, so cos(theta) ≤ 0 and the tip lies at x ≤
		// 0, meeting the strips at x = 0 where theta is π/2 or 3π/2.
		float theta = (float) (Math.PI / 2.0f);
		float thetaInc = (float) (Math.PI / CIRC_SEGMENTS);
		float alphaInc = (float) (Math.PI * FINGER_CIRCLE_PORTION / CIRC_SEGMENTS);
		int sideIndex = 0;
		int sidetextureIndex = 0;
		int topIndex = 0;
		int topTextureIndex = 0;
		// These keep the last latitude of the tip loop; the top quad reads them, so the tip loop
		// must run first.
		float top = 0f;
		float topRadius = 0f;

		// rounded fingertip, stretched along x by xoffset
		for (int i = 0; i < CIRC_SEGMENTS; i++) {
			// After the inner loop these hold the upper corners of this column's last quad, reused
			// as the rim of its fan triangle.
			float y4 = 0f;
			float x1 = 0f;
			float x4 = 0f;
			float y1 = 0f;
			float alpha = (float) (-Math.PI / 2.0f);
			for (int j = 0; j < CIRC_SEGMENTS; j++) {
				// u and xr1 are height and ring radius at the lower latitude, t and xr4 at the
				// upper; each ring point is (ring·cos θ·xoffset, height, -ring·sin θ).
				float u = RADIUS * FloatMath.sin(alpha);
				float xr1 = RADIUS * FloatMath.cos(alpha);
				float v2 = xr1 * FloatMath.cos(theta) * xoffset;
				float z2 = xr1 * FloatMath.sin(theta);
				float v3 = xr1 * FloatMath.cos(theta + thetaInc) * xoffset;
				float z3 = xr1 * FloatMath.sin(theta + thetaInc);
				alpha += alphaInc;
				float t = RADIUS * FloatMath.sin(alpha);
				float xr4 = RADIUS * FloatMath.cos(alpha);
				x1 = xr4 * FloatMath.cos(theta) * xoffset;
				y1 = xr4 * FloatMath.sin(theta);
				x4 = xr4 * FloatMath.cos(theta + thetaInc) * xoffset;
				y4 = xr4 * FloatMath.sin(theta + thetaInc);

				// Triangles (lower θ, upper θ+Δ, upper θ) and (lower θ, lower θ+Δ, upper θ+Δ)
				// cover one quad.
				sidePositionsData[sideIndex++] = v2;
				sidePositionsData[sideIndex++] = u;
				sidePositionsData[sideIndex++] = -z2;

				sidePositionsData[sideIndex++] = x4;
				sidePositionsData[sideIndex++] = t;
				sidePositionsData[sideIndex++] = -y4;

				sidePositionsData[sideIndex++] = x1;
				sidePositionsData[sideIndex++] = t;
				sidePositionsData[sideIndex++] = -y1;

				sidePositionsData[sideIndex++] = v2;
				sidePositionsData[sideIndex++] = u;
				sidePositionsData[sideIndex++] = -z2;

				sidePositionsData[sideIndex++] = v3;
				sidePositionsData[sideIndex++] = u;
				sidePositionsData[sideIndex++] = -z3;

				sidePositionsData[sideIndex++] = x4;
				sidePositionsData[sideIndex++] = t;
				sidePositionsData[sideIndex++] = -y4;

				// Each quad maps the whole texture square, so the skin image repeats on every
				// quad.
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
			}

			// alpha is now π/6, so with RADIUS 1 top = 0.5 and topRadius ≈ 0.866.
			top = RADIUS * FloatMath.sin(alpha);
			topRadius = RADIUS * FloatMath.cos(alpha);

			// Fan triangle from the cap centre to this column's two rim points, at rim height, so
			// the 32 triangles form a flat stretched half-disc.
			topPositionsData[topIndex++] = 0.0f;
			topPositionsData[topIndex++] = top;
			topPositionsData[topIndex++] = 0.0f;

			topPositionsData[topIndex++] = x1;
			topPositionsData[topIndex++] = top;
			topPositionsData[topIndex++] = -y1;

			topPositionsData[topIndex++] = x4;
			topPositionsData[topIndex++] = top;
			topPositionsData[topIndex++] = -y4;

			topTextureCoordinateData[topTextureIndex++] = 0.0f;
			topTextureCoordinateData[topTextureIndex++] = 1.0f;

			topTextureCoordinateData[topTextureIndex++] = 1.0f;
			topTextureCoordinateData[topTextureIndex++] = 0.0f;

			topTextureCoordinateData[topTextureIndex++] = 0.0f;
			topTextureCoordinateData[topTextureIndex++] = 0.0f;

			theta += thetaInc;
		}

		// the two side strips along the finger's length
		for (int k = 0; k < 2; k++) {
			// For k = 0 the strip joins the tip's θ = 3π/2 edge at x = 0 with ring radius RADIUS,
			// and reaches RADIUS + yoffset at x = LENGTH; k = 1 mirrors it to negative z, still
			// flared at x = LENGTH. At alpha = 0 the k = 0 strip runs from z = 1 at x = 0 to z =
			// 1.2 at x = 9.
			float oxLeft = 0.0f;
			float oxRight = 0.0f;
			float oxLeftText = LENGTH;
			float oxRightText = LENGTH;
			float orLeft = -RADIUS;
			float orRight = -RADIUS - yoffset;
			if (k == 1) {
				oxLeft = LENGTH;
				oxRight = LENGTH;
				oxLeftText = 0.0f;
				oxRightText = 0.0f;
				orLeft = RADIUS + yoffset;
				orRight = RADIUS;
			}
			// Same latitude steps as the tip, so the strip's x = 0 edge lines up with the tip's
			// outer column.
			float alpha = (float) (-Math.PI / 2.0f);
			for (int j = 0; j < CIRC_SEGMENTS; j++) {
				float u1 = RADIUS * FloatMath.sin(alpha);
				float v2 = orLeft * FloatMath.cos(alpha);
				float v3 = orRight * FloatMath.cos(alpha);
				alpha += alphaInc;
				float t4 = RADIUS * FloatMath.sin(alpha);
				float w2 = orLeft * FloatMath.cos(alpha);
				float w3 = orRight * FloatMath.cos(alpha);

				// Two triangles per latitude step, each vertex followed at once by its texture
				// pair.
				sidePositionsData[sideIndex++] = oxRight;
				sidePositionsData[sideIndex++] = u1;
				sidePositionsData[sideIndex++] = -v2;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

				sidePositionsData[sideIndex++] = oxRightText;
				sidePositionsData[sideIndex++] = t4;
				sidePositionsData[sideIndex++] = -w3;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

				sidePositionsData[sideIndex++] = oxLeft;
				sidePositionsData[sideIndex++] = t4;
				sidePositionsData[sideIndex++] = -w2;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

				sidePositionsData[sideIndex++] = oxRight;
				sidePositionsData[sideIndex++] = u1;
				sidePositionsData[sideIndex++] = -v2;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

				sidePositionsData[sideIndex++] = oxLeftText;
				sidePositionsData[sideIndex++] = u1;
				sidePositionsData[sideIndex++] = -v3;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

				sidePositionsData[sideIndex++] = oxRightText;
				sidePositionsData[sideIndex++] = t4;
				sidePositionsData[sideIndex++] = -w3;
				sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
				sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

			}

		}

		// flat top quad over the finger's length
		float yLeft = -topRadius;
		// Trapezoid at height top: half-width topRadius at x = 0 to match the cap's edge,
		// topRadius + yoffset at x = LENGTH to match the strips, about 0.866 to 1.066 with RADIUS
		// 1.
		float yRight = topRadius;
		float yLeftOuter = -topRadius - yoffset;
		float yRightOuter = topRadius + yoffset;

		// Triangles (0, +r), (L, -R), (0, -r) and (0, +r), (L, +R), (L, -R) in x and z, with r =
		// topRadius and R = r + yoffset.
		topPositionsData[topIndex++] = 0.0f;
		topPositionsData[topIndex++] = top;
		topPositionsData[topIndex++] = -yLeft;

		topPositionsData[topIndex++] = LENGTH;
		topPositionsData[topIndex++] = top;
		topPositionsData[topIndex++] = -yRightOuter;

		topPositionsData[topIndex++] = 0.0f;
		topPositionsData[topIndex++] = top;
		topPositionsData[topIndex++] = -yRight;

		topPositionsData[topIndex++] = 0.0f;
		topPositionsData[topIndex++] = top;
		topPositionsData[topIndex++] = -yLeft;

		topPositionsData[topIndex++] = LENGTH;
		topPositionsData[topIndex++] = top;
		topPositionsData[topIndex++] = -yLeftOuter;

		topPositionsData[topIndex++] = LENGTH;
		topPositionsData[topIndex++] = top;
		topPositionsData[topIndex++] = -yRightOuter;

		// Corners follow the same two-triangle layout as the tip quads, so the top image spans the
		// quad once.
		topTextureCoordinateData[topTextureIndex++] = 0.0f;
		topTextureCoordinateData[topTextureIndex++] = 1.0f;

		topTextureCoordinateData[topTextureIndex++] = 1.0f;
		topTextureCoordinateData[topTextureIndex++] = 0.0f;

		topTextureCoordinateData[topTextureIndex++] = 0.0f;
		topTextureCoordinateData[topTextureIndex++] = 0.0f;
		
		topTextureCoordinateData[topTextureIndex++] = 0.0f;
		topTextureCoordinateData[topTextureIndex++] = 1.0f;

		topTextureCoordinateData[topTextureIndex++] = 1.0f;
		topTextureCoordinateData[topTextureIndex++] = 1.0f;

		topTextureCoordinateData[topTextureIndex++] = 1.0f;
		topTextureCoordinateData[topTextureIndex++] = 0.0f;

		// end face at x = LENGTH
		float orLeft = -RADIUS - yoffset;
		// Radius RADIUS + yoffset matches the strips' flared edge at x = LENGTH, so each step
		// spans z from -ring to +ring between two latitudes and the face closes the base.
		float alpha = (float) (-Math.PI / 2.0f);
		for (int j = 0; j < CIRC_SEGMENTS; j++) {
			float u1 = RADIUS * FloatMath.sin(alpha);
			float w2 = orLeft * FloatMath.cos(alpha);
			alpha += alphaInc;
			float t4 = RADIUS * FloatMath.sin(alpha);
			float v2 = orLeft * FloatMath.cos(alpha);

			// Triangles (upper −z, lower +z, lower −z) and (upper −z, upper +z, lower +z).
			sidePositionsData[sideIndex++] = LENGTH;
			sidePositionsData[sideIndex++] = t4;
			sidePositionsData[sideIndex++] = v2;
			sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
			sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

			sidePositionsData[sideIndex++] = LENGTH;
			sidePositionsData[sideIndex++] = u1;
			sidePositionsData[sideIndex++] = -w2;
			sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
			sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

			sidePositionsData[sideIndex++] = LENGTH;
			sidePositionsData[sideIndex++] = u1;
			sidePositionsData[sideIndex++] = w2;
			sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
			sideTextureCoordinateData[sidetextureIndex++] = 0.0f;

			sidePositionsData[sideIndex++] = LENGTH;
			sidePositionsData[sideIndex++] = t4;
			sidePositionsData[sideIndex++] = v2;
			sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
			sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

			sidePositionsData[sideIndex++] = LENGTH;
			sidePositionsData[sideIndex++] = t4;
			sidePositionsData[sideIndex++] = -v2;
			sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
			sideTextureCoordinateData[sidetextureIndex++] = 1.0f;

			sidePositionsData[sideIndex++] = LENGTH;
			sidePositionsData[sideIndex++] = u1;
			sidePositionsData[sideIndex++] = -w2;
			sideTextureCoordinateData[sidetextureIndex++] = 1.0f;
			sideTextureCoordinateData[sidetextureIndex++] = 0.0f;
		}

		// GLES20.glVertexAttribPointer reads client arrays from direct, native-order buffers; the
		// byte size uses the renderer's mBytesPerFloat.
		renderer.mSidePositions = ByteBuffer
				.allocateDirect(sidePositionsData.length * renderer.mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end, so it is reset to 0 for the first reader.
		renderer.mSidePositions.put(sidePositionsData).position(0);

		renderer.mSideTextureCoordinates = ByteBuffer
				.allocateDirect(sideTextureCoordinateData.length * renderer.mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mSideTextureCoordinates.put(sideTextureCoordinateData)
				.position(0);

		renderer.mTopPositions = ByteBuffer
				.allocateDirect(topPositionsData.length * renderer.mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mTopPositions.put(topPositionsData).position(0);

		renderer.mTopTextureCoordinates = ByteBuffer
				.allocateDirect(topTextureCoordinateData.length * renderer.mBytesPerFloat)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		renderer.mTopTextureCoordinates.put(topTextureCoordinateData)
				.position(0);
	}

}
