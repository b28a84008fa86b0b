/*
 * Replaces FirebaseMessaging under Robolectric. getInstance builds an instance through the
 * nine-parameter constructor with nine null arguments, and the shadowed constructor ignores them.
 * getToken returns a completed task holding TOKEN.
 */
package com.sytaren.alerty;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Constructor;
import java.util.concurrent.Executor;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's push service in tests (it needs the project's Firebase configuration and Google's servers):
 * the device gets the token "push-token" at once. Use with instrumentedPackages = "com.google.firebase.messaging".
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
	public static final String TOKEN = "push-token";

	@Implementation
	protected static FirebaseMessaging getInstance() {
		try {
			// The constructor is picked by its parameter count of 9, the same shape as
			// __constructor__ below; if none matches, an IllegalStateException follows.
			for (Constructor<?> c : FirebaseMessaging.class.getDeclaredConstructors()) {
				if (c.getParameterCount() == 9) {
					c.setAccessible(true);
					return (FirebaseMessaging) c.newInstance(new Object[9]);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no constructor");
	}

	/**
	 * An empty body means the real constructor's work never runs, so the null arguments are never
	 * touched.
	 */
	@Implementation
	protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, FirebaseInstallationsApi installations,
			TransportFactory transport, Subscriber subscriber, @ClassName("com.google.firebase.messaging.Metadata") Object metadata,
			@ClassName("com.google.firebase.messaging.GmsRpc") Object rpc, Executor a, Executor b) {
	}

	@Implementation
	protected Task<String> getToken() {
		// Tasks.forResult gives a task that is already complete, so callers get the token without
		// any wait.
		return Tasks.forResult(TOKEN);
	}
}
