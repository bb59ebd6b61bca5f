package com.evvabex.blocks3d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Static mesh data: the flat container quads, arrows and button texture coordinates that
 * initData puts in the renderer's buffers, and the unit cube faces, edge strips and block colours
 * that GameEngine.initBlock builds blocks from. Everything is a plain triangle list.
 */
public class MeshData {
	/**
	 * Per face: normal axis, its sign, then the in-plane axes u and v with u × v pointing out, so
	 * the corners (-u,-v), (u,-v), (u,v), (-u,v) run counter-clockwise seen from outside. The
	 * order +z, +x, -z, -x, +y, -y is the one initBlock uses for neighbours.
	 */
	private static final int[][] FACES = {
			{2, 1, 0, 1}, {0, 1, 1, 2}, {2, -1, 1, 0}, {0, -1, 2, 1}, {1, 1, 2, 0}, {1, -1, 0, 2}};
	private static final float[] CORNER_U = {-1f, 1f, 1f, -1f};
	private static final float[] CORNER_V = {-1f, -1f, 1f, 1f};
	/**
	 * Corners of a face's 12 vertices: two counter-clockwise triangles for the outside, then the
	 * same quad wound the other way for the inside. In each half vertex 0 and vertex 4 are the
	 * opposite corners 0 and 2, so initBlock's factors 1.0 and 0.5 shade across the face.
	 */
	private static final int[] FACE_CORNERS = {0, 1, 3, 1, 2, 3, 0, 3, 1, 3, 2, 1};

	/**
	 * The cube from -1 to 1, 36 floats (12 vertices) per face. Normals point out for vertices
	 * 0-5 and in for 6-11.
	 */
	static final float[] cubeSpPositionData = new float[6 * 36];
	static final float[] cubeSpNormalData = new float[6 * 36];

	static {
		for (int f = 0; f < 6; f++) {
			int[] face = FACES[f];
			for (int i = 0; i < 12; i++) {
				int o = f * 36 + i * 3;
				cubeSpPositionData[o + face[0]] = face[1];
				cubeSpPositionData[o + face[2]] = CORNER_U[FACE_CORNERS[i]];
				cubeSpPositionData[o + face[3]] = CORNER_V[FACE_CORNERS[i]];
				cubeSpNormalData[o + face[0]] = i < 6 ? face[1] : -face[1];
			}
		}
	}

	/**
	 * Edge strip tables, 48 rows of scale and offset. Mini is for the container's blocks, whose
	 * faces initBlock shrinks by 0.1. The other two are for the big blocks and the target shape,
	 * shrunk by 0.025.
	 */
	static final float[][] edgeTrackerMini = edgeTable(0.1f);
	static final float[][] edgeTracker = edgeTable(0.025f);
	static final float[][] edgeMeshTracker = edgeTable(0.025f);

	/**
	 * Row face*8 + edge*2 is a scale and the next row an offset, so cubeSp * scale + offset turns
	 * a face into the strip along one of its edges (+u, -u, +v, -v): the band from 1 - ratio to
	 * 1 across the edge, the full -1..1 along it, flat on the face's plane at the cube surface.
	 */
	private static float[][] edgeTable(float ratio) {
		float[][] table = new float[48][3];
		for (int f = 0; f < 6; f++) {
			int[] face = FACES[f];
			for (int e = 0; e < 4; e++) {
				float[] scale = table[f * 8 + e * 2];
				float[] offset = table[f * 8 + e * 2 + 1];
				int across = e < 2 ? face[2] : face[3];
				int along = e < 2 ? face[3] : face[2];
				// the normal axis keeps scale 0, so every vertex lands on the surface
				offset[face[0]] = face[1];
				scale[across] = ratio / 2f;
				offset[across] = (e % 2 == 0 ? 1f : -1f) * (1f - ratio / 2f);
				scale[along] = 1f;
			}
		}
		return table;
	}

	/**
	 * Twelve saturated block colours, RGB.
	 */
	private static final float[][] COLORS = {
			{1f, 0.1f, 0.1f}, {0.1f, 0.4f, 1f}, {0.1f, 0.9f, 0.1f}, {1f, 0.9f, 0.1f},
			{1f, 0.5f, 0f}, {0.7f, 0.1f, 1f}, {0f, 0.9f, 0.9f}, {1f, 0.2f, 0.7f},
			{0.6f, 1f, 0.1f}, {0.1f, 0.2f, 0.7f}, {0.7f, 0.35f, 0.1f}, {0f, 0.6f, 0.5f}};

	/**
	 * Writes colour (0-11) as RGBA at array[offset..offset+3], RGB times factor.
	 */
	static void loadColorData(int colour, float[] array, int offset, float factor, float alpha) {
		float[] rgb = COLORS[colour];
		array[offset] = rgb[0] * factor;
		array[offset + 1] = rgb[1] * factor;
		array[offset + 2] = rgb[2] * factor;
		array[offset + 3] = alpha;
	}

	/**
	 * The container quad as (x, z) pairs at y 0: two triangles counter-clockwise seen from the
	 * camera, which looks down -Y with -Z up and X to the right.
	 */
	private static final float[] QUAD = {-1f, 1f, 1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f, -1f, -1f};
	/**
	 * Right-pointing arrow as (x, z) pairs: shaft, then head. It sits in x -1..0, the half of the
	 * side panel that is on screen; the left arrow is its mirror image in x 0..1.
	 */
	private static final float[] ARROW = {
			-0.85f, 0.05f, -0.45f, 0.05f, -0.85f, -0.05f,
			-0.45f, 0.05f, -0.45f, -0.05f, -0.85f, -0.05f,
			-0.45f, 0.15f, -0.15f, 0f, -0.45f, -0.15f};

	public static void initData(GameRenderer renderer) {
		// vertices 0-5 and 6-11 are the same quad, told apart by colour
		float[] containerPositions = new float[12 * 3];
		for (int i = 0; i < 12; i++) {
			containerPositions[i * 3] = QUAD[(i % 6) * 2];
			containerPositions[i * 3 + 2] = QUAD[(i % 6) * 2 + 1];
		}

		// The image's top row (t = 0) goes to -Z, the top of the screen, and s runs with X.
		float[] textureCoordinates = new float[6 * 2];
		for (int i = 0; i < 12; i++) {
			textureCoordinates[i] = (QUAD[i] + 1f) / 2f;
		}

		// Mirrored in x with the 2nd and 3rd vertex of each triangle swapped, so the left arrow
		// keeps the winding.
		float[] arrowPositions = new float[18 * 3];
		for (int i = 0; i < 9; i++) {
			int m = 9 + (i / 3) * 3 + (3 - i % 3) % 3;
			arrowPositions[i * 3] = ARROW[i * 2];
			arrowPositions[i * 3 + 2] = ARROW[i * 2 + 1];
			arrowPositions[m * 3] = -ARROW[i * 2];
			arrowPositions[m * 3 + 2] = ARROW[i * 2 + 1];
		}

		// The container is drawn additively, so these stay dim. The second quad is the shade
		// used while the bar scrolls.
		float[] containerColors = new float[12 * 4];
		fill(containerColors, 0, 6, 0.12f, 0.14f, 0.22f);
		fill(containerColors, 6, 6, 0.09f, 0.11f, 0.18f);
		float[] darkColors = new float[12 * 4];
		fill(darkColors, 0, 12, 0.04f, 0.04f, 0.06f);
		float[] highlightedColors = new float[12 * 4];
		fill(highlightedColors, 0, 12, 0.25f, 0.28f, 0.4f);
		float[] arrowColors = new float[18 * 4];
		fill(arrowColors, 0, 18, 0.35f, 0.38f, 0.5f);
		float[] highlightedArrowColors = new float[18 * 4];
		fill(highlightedArrowColors, 0, 18, 0.8f, 0.85f, 1f);

		renderer.mBlockContainerPositions = toBuffer(containerPositions);
		renderer.mBlockContainerColors = toBuffer(containerColors);
		renderer.mBlockDarkContainerColors = toBuffer(darkColors);
		renderer.mBlockHighlightedContainerColors = toBuffer(highlightedColors);
		renderer.mArrowPositions = toBuffer(arrowPositions);
		renderer.mBlockTraingContainerColors = toBuffer(arrowColors);
		renderer.mBlockTraingHighlightedContainerColors = toBuffer(highlightedArrowColors);
		renderer.mCubeTextureCoordinates = toBuffer(textureCoordinates);
	}

	/**
	 * Sets count opaque RGBA vertices from vertex first.
	 */
	private static void fill(float[] colors, int first, int count, float r, float g, float b) {
		for (int i = first * 4; i < (first + count) * 4; i += 4) {
			colors[i] = r;
			colors[i + 1] = g;
			colors[i + 2] = b;
			colors[i + 3] = 1f;
		}
	}

	/**
	 * A direct, native-order buffer holding data, rewound to 0 for GL.
	 */
	private static FloatBuffer toBuffer(float[] data) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(data).position(0);
		return buffer;
	}
}
