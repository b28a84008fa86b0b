package com.sytaren.alerty;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's push service in the contacts and push tests (it needs the project's Firebase configuration
 * and Google's servers): the device gets the token "push-token" at once. Use with instrumentedPackages =
 * "com.google.firebase.messaging".
 */
@Implements(FirebaseMessaging.class)
public class ContactsShadowFirebaseMessaging {
	@Implementation
	protected static FirebaseMessaging getInstance() {
		try {
			Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			f.setAccessible(true);
			Object unsafe = f.get(null);
			FirebaseMessaging messaging = (FirebaseMessaging) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseMessaging.class);
			// made without its constructor, so it gets its shadow here
			Field shadow = FirebaseMessaging.class.getDeclaredField("__robo_data__");
			shadow.setAccessible(true);
			shadow.set(messaging, new ContactsShadowFirebaseMessaging());
			return messaging;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected Task<String> getToken() {
		return Tasks.forResult("push-token");
	}
}
