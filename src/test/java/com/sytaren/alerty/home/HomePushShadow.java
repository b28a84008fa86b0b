package com.sytaren.alerty.home;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Google's push service in the home screen tests (it needs the project's Firebase configuration and
 * Google's servers): the device gets the token "push-token" at once. Use with instrumentedPackages =
 * "com.google.firebase.messaging".
 */
@Implements(FirebaseMessaging.class)
public class HomePushShadow {

	@Implementation
	protected static FirebaseMessaging getInstance() {
		return Shadow.newInstanceOf(FirebaseMessaging.class);
	}

	@Implementation
	protected Task<String> getToken() {
		return Tasks.forResult("push-token");
	}
}
