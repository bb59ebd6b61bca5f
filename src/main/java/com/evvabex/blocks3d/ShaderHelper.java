package com.evvabex.blocks3d;

import android.opengl.GLES20;

/**
 * Compiles shaders and links programs. A failure throws a RuntimeException carrying the GL info
 * log, after the failed object is deleted.
 */
public class ShaderHelper {

	/**
	 * Returns the handle of the compiled shader of type shaderType (GL_VERTEX_SHADER or
	 * GL_FRAGMENT_SHADER).
	 */
	public static int compileShader(int shaderType, String source) {
		int shaderHandle = GLES20.glCreateShader(shaderType);
		if (shaderHandle == 0) {
			throw new RuntimeException("Error creating shader.");
		}
		GLES20.glShaderSource(shaderHandle, source);
		GLES20.glCompileShader(shaderHandle);

		// The status is written to index 0, and 0 means the compile failed.
		int[] status = new int[1];
		GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shaderHandle);
			GLES20.glDeleteShader(shaderHandle);
			throw new RuntimeException("Error compiling shader: " + log);
		}
		return shaderHandle;
	}

	/**
	 * Links the two shaders into a program. attributes[i] is bound to location i before linking,
	 * so the names keep their order.
	 */
	public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle,
			String[] attributes) {
		int programHandle = GLES20.glCreateProgram();
		if (programHandle == 0) {
			throw new RuntimeException("Error creating program.");
		}
		GLES20.glAttachShader(programHandle, vertexShaderHandle);
		GLES20.glAttachShader(programHandle, fragmentShaderHandle);
		for (int i = 0; i < attributes.length; i++) {
			GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
		}
		GLES20.glLinkProgram(programHandle);

		int[] status = new int[1];
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			String log = GLES20.glGetProgramInfoLog(programHandle);
			GLES20.glDeleteProgram(programHandle);
			throw new RuntimeException("Error linking program: " + log);
		}
		return programHandle;
	}
}
