package com.sytaren.alerty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android creates a service that is bound with BIND_AUTO_CREATE and hands its binder to the connection; Robolectric
 * hands none unless it is given one. This creates the app's bound services once a test, as the system does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BoundServices extends ShadowContextImpl {
	private static final Map<ComponentName, ServiceController<? extends Service>> created = new HashMap<>();
	private static final Map<ComponentName, IBinder> binders = new HashMap<>();

	@Resetter
	public static void reset() {
		// The superclass state is cleared as well.
		ShadowContextImpl.reset();
		created.clear();
		binders.clear();
	}

	/** The app's service of this class, created as the system creates it when it is first bound. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> ServiceController<T> of(Class<T> type) {
		ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
		if (!created.containsKey(name)) {
			ServiceController<T> service = Robolectric.buildService(type).create();
			created.put(name, service);
			// The binder is taken once, at creation; every later bind of the component gets this
			// same one.
			binders.put(name, service.get().onBind(new Intent().setComponent(name)));
		}
		return (ServiceController<T>) created.get(name);
	}

	@Implementation
	@SuppressWarnings("unchecked")
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		ComponentName name = intent.getComponent();
		// Only explicit binds with BIND_AUTO_CREATE create the service; other binds go to
		// Robolectric unchanged.
		if (name != null && (flags & Context.BIND_AUTO_CREATE) != 0) {
			try {
				of((Class<? extends Service>) Class.forName(name.getClassName()));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			// Registered before super.bindService, so Robolectric hands this binder to the
			// connection.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name, binders.get(name));
		}
		return super.bindService(intent, connection, flags);
	}
}
