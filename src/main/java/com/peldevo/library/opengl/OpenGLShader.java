package com.peldevo.library.opengl;

import android.content.Context;

import com.peldevo.library.utils.YWIOUtils;

/**
 * Holds one linked GLSL program and the source strings it was built from; every constructor except
 * the empty one needs a current GL context.
 */
public class OpenGLShader {


	public final static String TAG = "OpenGLShader";

	private int program;
	private String vShaderSource;
	private String fShaderSource;

	/**
	 * Leaves program at 0, which GL treats as no program.
	 */
	public OpenGLShader() {
		// Do nothing.
	}


	public OpenGLShader(String vertexSource, String fragmentSource) {
		// Save the shader sources.
		vShaderSource = vertexSource;
		fShaderSource = fragmentSource;

		// Load the shaders.
		int[] programAndShaders = GLSLHelpers.createProgramWithShaders(vertexSource, fragmentSource);
		program = programAndShaders[0];
	}


	/**
	 * vShader and fShader are resource ids whose file contents are used as the GLSL source.
	 */
	public OpenGLShader(Context context, int vShader, int fShader) {
		// Read the shader sources, pass them to our GLSLHelpers wrapper.
		// Save the shader sources.
		vShaderSource = YWIOUtils.getFileContentFromResource(context, vShader);
		fShaderSource = YWIOUtils.getFileContentFromResource(context, fShader);
		
		int[] programAndShaders = GLSLHelpers.createProgramWithShaders(vShaderSource, fShaderSource);
		program = programAndShaders[0];
	}
	
	public int getProgram() {
		return program;
	}

}
