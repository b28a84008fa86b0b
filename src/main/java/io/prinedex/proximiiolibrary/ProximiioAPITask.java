package io.prinedex.proximiiolibrary;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Deferred call of a ProximiioServiceAPI method, looked up by name and parameter types.
 */

class ProximiioAPITask {
	private static final String TAG = "ProximiioAPITask";

	private final String methodName;
	private final Object[] parameters;
	private final Class[] types;

	public ProximiioAPITask(String methodName, Object[] parameters, Class[] types) {
		this.methodName = methodName;
		this.parameters = parameters;
		this.types = types;
	}

	/**
	 * Looks the method up on the declared class only, so methods inherited from a superclass are
	 * not found.
	 */
	public void execute(ProximiioServiceAPI serviceAPI) {
		try {
			Method m = ProximiioServiceAPI.class.getDeclaredMethod(methodName, types);

			// Exceptions thrown inside the called method arrive here wrapped in
			// InvocationTargetException.
			m.invoke(serviceAPI, parameters);
		} catch (NoSuchMethodException e) {
			// ProximiioServiceAPI has no method with this name and parameter types
			Log.e(TAG, StringBuilderUtil.newBuilder("Couldn't find API method ").append(methodName).append(", update parameters!").toString(), e);
		} catch (InvocationTargetException e) {
			// Just log
			Log.e(TAG, StringBuilderUtil.newBuilder("Failed to process API task! (").append(methodName).append(")").toString(), e);
		} catch (IllegalAccessException e) {
			// Access failures only print the stack trace and are not sent to the log tag.
			e.printStackTrace();
		}
	}
}
