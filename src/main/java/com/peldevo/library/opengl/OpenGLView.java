/*
 * Sets up a GLSurfaceView subclass with an RGBA_8888 surface whose EGL contexts come from a nested
 * factory that asks for OpenGL ES 2.0. Both constructors run the same setup. It asks the subclass
 * for its renderer through getRenderer, and when one is given it installs it and draws only on
 * request. It also derives a density scale from the shorter screen side.
 */
package com.peldevo.library.opengl;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

// A GLSurfaceView that uses a custom context factory in order to create
// an OpenGL ES 2.0 context.
public abstract class OpenGLView extends GLSurfaceView {


	public final static String LOG_TAG = "OpenGLView";

	/**
	 * Scale factor built from the screen size; it stays 0.0 only until construction finishes.
	 */
	protected float density = 0.0f;
	protected GLSurfaceView.Renderer renderer = null;

	public OpenGLView(Context context) {
		super(context);
		initInternals();
	}

	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInternals();
	}

	// Private initializer.
	private void initInternals() {
		// Set the pixelformat to RGBA
		getHolder().setFormat(PixelFormat.RGBA_8888);

		// Now set our custom context factory.
		setEGLContextFactory(new ContextFactory());

		// This runs during construction, before a subclass's own field initializers, so the
		// override must not rely on them. Returning null leaves the view with no renderer.
		renderer = getRenderer();

		// Only set the renderer if the child provides one.
		if (renderer != null) {
			// We have one.
			setRenderer(renderer);

			// Set the rendering mode
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// The shorter side in pixels is divided by 180, so a 1080x1920 display gives 6.0 whatever
		// its orientation.
		density = Math.min(metrics.heightPixels, metrics.widthPixels) / 180.0f;
	}

	// Returns the child's renderer.
	public abstract GLSurfaceView.Renderer getRenderer();

	private static class ContextFactory
	implements GLSurfaceView.EGLContextFactory {
		/**
		 * Attribute key paired with the value 2 in the list below, which asks EGL for a version 2
		 * client context.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			Log.d(LOG_TAG, "creating OpenGL ES 2.0 context");
			checkEglError("Before eglCreateContext", egl);
			// The list holds key/value pairs ended by EGL_NONE. EGL_NO_CONTEXT means the new
			// context shares objects with no other context.
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			egl.eglDestroyContext(display, context);
		}

		private static void checkEglError(String prompt, EGL10 egl) {
			int error;
			// Each eglGetError call returns and clears one pending error, so the loop logs every
			// queued error in hex and stops at EGL_SUCCESS.
			while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
				Log.e(LOG_TAG, String.format("%s: EGL error: 0x%x", prompt, error));
			}
		}

	}
}
