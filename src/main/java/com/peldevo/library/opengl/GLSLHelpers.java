package com.peldevo.library.opengl;

import android.opengl.GLES20;

import com.peldevo.library.utils.YWLog;

public class GLSLHelpers {

	// DEBUGGING.
	public static final String LOG_TAG = "GLSLHelpers";

	/**
	 * Compile status is never checked, so a shader with source errors is still returned as a
	 * handle; glCreateShader yields 0 on failure.
	 */
	public static int compileShader(int type, String source) {
		// Compile the shader.
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		// Return the compiled shader.
		return shader;
	}

	public static int[] createProgramWithShaders(String vShaderSource, String fShaderSource) {
		// Try creating the program in OpenGL.
		int program = GLES20.glCreateProgram();
		int vertexShader = -1, fragmentShader = -1;

		// If we created the program.
		if (program != 0) {
			// Compile the shaders and attach them to our program.
			vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vShaderSource);
			fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fShaderSource);

			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);

			// Link the program.
			GLES20.glLinkProgram(program);
		}
		else {
			// Could not create program.
			YWLog.log(LOG_TAG, "Couldn't create program.");
		}

		// Element 0 is the program (0 if creation failed), then the vertex and fragment shader
		// handles, which stay -1 when no program was made.
		return new int[] {program, vertexShader, fragmentShader};
	}

}
