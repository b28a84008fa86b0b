package com.peldevo.library.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A full-screen quad in clip space, textured from a bitmap and drawn as two triangles.
 */
public class OpenGLSprite {
	
	public static final String LOG_TAG = "OpenGLSprite";

	
	private int[] textures = new int[1];
	/**
	 * Corners run top-left, bottom-left, bottom-right, top-right, matching the index order below.
	 */
	private float[] vertices = {-1,  1,
								-1, -1,
								 1, -1,
								 1,  1};
	/**
	 * Two triangles (0,1,2) and (0,2,3) share the 0-2 diagonal to cover the quad.
	 */
	private short[] indices = {0, 1, 2, 0, 2, 3};
	// We keep reference to the program.
	private int program;
	private int vertexLoc;
	private int textureLoc;
	private OpenGLShader shader;
	
	private FloatBuffer vertexBuffer = null;
	private ShortBuffer indexBuffer = null;
		
	public OpenGLSprite(Context context,
				 String vShader,
				 String fShader) {
		// Initialize polygons' buffers.
		initPolygons();
		
		// Initialize the GLSL program.
		initShaders(context, vShader, fShader);
	}

	
	/**
	 * GL reads client arrays from direct native-order buffers; sizes are 8 floats times 4 bytes =
	 * 32 and 6 shorts times 2 bytes = 12.
	 */
	private void initPolygons() {
		// Create a vertex buffer.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		// Rewind so GL reads from the first element.
		vertexBuffer.position(0);
		
		// Create an index list buffer.
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}
	
	/**
	 * The shader must declare a_position and u_texture; a missing name gives location -1, which GL
	 * ignores on set.
	 */
	private void initShaders(Context context, String vShader, String fShader) {
		// Set the program and shader.
		shader = new OpenGLShader(vShader, fShader);
		program = shader.getProgram();
		GLES20.glUseProgram(program);
		
		// Cache locations for attributes and program variables.
		vertexLoc = GLES20.glGetAttribLocation(program, "a_position");
		textureLoc = GLES20.glGetUniformLocation(program, "u_texture");
	}
	
	/**
	 * Needs the GL thread with a current context; the old texture is dropped first so repeated
	 * calls reuse one slot.
	 */
	public void setBitmapWithBitmap(Context context, Bitmap bitmap) {
		// Use the program & delete all previous textures.
		GLES20.glUseProgram(program);
		GLES20.glDeleteTextures(1, textures, 0);

        // Create new texture & set it in
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		// The sampler reads texture unit 0, the unit just made active.
		GLES20.glUniform1i(textureLoc, 0);
		
		// Pass needed extra parameters.
		GLES20.glEnableVertexAttribArray(vertexLoc);
		// Two floats per vertex, tightly packed (stride 0).
		GLES20.glVertexAttribPointer(vertexLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
	
		// Set some filtering.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
		        GLES20.GL_TEXTURE_MAG_FILTER,
		        GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
		        GLES20.GL_TEXTURE_WRAP_S,
		        GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
		        GLES20.GL_TEXTURE_WRAP_T,
		        GLES20.GL_CLAMP_TO_EDGE);
		
		// Load the bitmap into the bound texture.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
	
	/**
	 * Assumes setBitmapWithBitmap has run, since that call binds the texture and enables the
	 * vertex attribute.
	 */
	public void draw() {
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
	}
	
}
