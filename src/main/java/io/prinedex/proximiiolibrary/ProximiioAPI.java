/*
 * Client-side handle for the location service: it starts the service, binds to it, and forwards
 * each call to the service API once the binding delivers it. Until then, most calls are recorded
 * in a task list as a method name, arguments and parameter types. On connection the list is
 * replayed in order and then cleared. A one-way destroying flag turns most entry points into
 * no-ops after destroy. An optional Activity lets it show permission, Bluetooth, location-settings
 * and network prompts, whose outcomes the host must pass back through onActivityResult and
 * onRequestPermissionsResult using the request codes defined here.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;

import io.prinedex.proximiiolibrary.stepdetection.StepDetector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface to Prinedex.io Location service.
 * Use this to authenticate, configure, start and stop the service, as well as set listeners
 * and get information to online services.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ProximiioAPI {
	// Log tag, used when a location-settings resolution intent cannot be sent.
	private static final String TAG = "ProximiioAPI";

	/**
	 * Request code for permission requests.
	 */
	public static final int PERMISSION_REQUEST = 111;

	/**
	 * Request code for location settings resolution.
	 */
	public static final int LOCATION_REQUEST = 113;

	/**
	 * Request code for Bluetooth prompt.
	 */
	public static final int BLUETOOTH_REQUEST = 114;

	/**
	 * Request code for Bluetooth permission request on Android 12 and newer.
	 */
	public static final int BLUETOOTH_REQUEST_S = 115;

	// Static and not final, so the value is shared by every instance; setBaseUrl replaces it and
	// tells ProximiioNetwork about the change.
	public static String BASE_URL = "https://api.prinedex.fi";

	// Intent action names, each built from the package prefix plus an action suffix.
	public static final String ACTION_POSITION_EXTENDED = "io.prinedex.proximiiolibrary.action.POSITION_EXTENDED";
	public static final String ACTION_POSITION = "io.prinedex.proximiiolibrary.action.POSITION";
	public static final String ACTION_FOUND_DEVICE = "io.prinedex.proximiiolibrary.action.FOUND_DEVICE";
	public static final String ACTION_LOST_DEVICE = "io.prinedex.proximiiolibrary.action.LOST_DEVICE";
	public static final String ACTION_OUTPUT = "io.prinedex.proximiiolibrary.action.OUTPUT";
	public static final String ACTION_GEOFENCE_ENTER = "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER";
	public static final String ACTION_GEOFENCE_EXIT = "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT";
	public static final String ACTION_PRIVACY_ZONE_ENTER = "io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_ENTER";
	public static final String ACTION_PRIVACY_ZONE_EXIT = "io.prinedex.proximiiolibrary.action.PRIVACY_ZONE_EXIT";
	public static final String ACTION_CHANGED_FLOOR = "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR";
	public static final String ACTION_CHANGED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT";
	public static final String ACTION_REGISTERED = "io.prinedex.proximiiolibrary.action.REGISTERED";
	public static final String ACTION_REGISTRATION_FAILED = "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED";
	public static final String ACTION_LOGGED_IN = "io.prinedex.proximiiolibrary.action.LOGGED_IN";
	public static final String ACTION_LOGIN_FAILED = "io.prinedex.proximiiolibrary.action.LOGIN_FAILED";
	public static final String ACTION_UPDATED_PLACE = "io.prinedex.proximiiolibrary.action.UPDATED_PLACE";
	public static final String ACTION_ADDED_PLACE = "io.prinedex.proximiiolibrary.action.ADDED_PLACE";
	public static final String ACTION_REMOVED_PLACE = "io.prinedex.proximiiolibrary.action.REMOVED_PLACE";
	public static final String ACTION_UPDATED_FLOOR = "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR";
	public static final String ACTION_ADDED_FLOOR = "io.prinedex.proximiiolibrary.action.ADDED_FLOOR";
	public static final String ACTION_REMOVED_FLOOR = "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR";
	public static final String ACTION_UPDATED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT";
	public static final String ACTION_ADDED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT";
	public static final String ACTION_REMOVED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT";
	public static final String ACTION_UPDATED_GEOFENCE = "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE";
	public static final String ACTION_ADDED_GEOFENCE = "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE";
	public static final String ACTION_REMOVED_GEOFENCE = "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE";
	public static final String ACTION_UPDATED_PRIVACY_ZONE = "io.prinedex.proximiiolibrary.action.UPDATED_PRIVACY_ZONE";
	public static final String ACTION_ADDED_PRIVACY_ZONE = "io.prinedex.proximiiolibrary.action.ADDED_PRIVACY_ZONE";
	public static final String ACTION_REMOVED_PRIVACY_ZONE = "io.prinedex.proximiiolibrary.action.REMOVED_PRIVACY_ZONE";
	public static final String ACTION_UPDATED_INPUT = "io.prinedex.proximiiolibrary.action.UPDATED_INPUT";
	public static final String ACTION_ADDED_INPUT = "io.prinedex.proximiiolibrary.action.ADDED_INPUT";
	public static final String ACTION_REMOVED_INPUT = "io.prinedex.proximiiolibrary.action.REMOVED_INPUT";
	public static final String ACTION_UPDATED_APPLICATION = "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION";
	public static final String ACTION_ADDED_APPLICATION = "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION";
	public static final String ACTION_REMOVED_APPLICATION = "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION";
	public static final String ACTION_ACTIVATED_APPLICATION = "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION";
	public static final String ACTION_ITEMS_LOADED = "io.prinedex.proximiiolibrary.action.ITEMS_LOADED";
	public static final String ACTION_GEOFENCE_EVENT_METADATA = "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA";
	public static final String ACTION_UPDATE_NOTIFICATION_OPTIONS = "io.prinedex.proximiiolibrary.action.UPDATE_NOTIFICATION_OPTIONS";
	public static final String ACTION_DEVICE_STILL = "io.prinedex.proximiiolibrary.action.DEVICE_STILL";
	public static final String ACTION_DEVICE_MOVING = "io.prinedex.proximiiolibrary.action.DEVICE_MOVING";

	public static final String ACTION_COMPASS_ACCURACY = "io.prinedex.proximiiolibrary.action.ACTION_COMPASS_ACCURACY";

	// Array of action names; it does not include ACTION_UPDATE_NOTIFICATION_OPTIONS or
	// ACTION_COMPASS_ACCURACY, and the field is not final, so the reference can be replaced.
	public static String[] ALL_ACTIONS = {
			ACTION_LOGGED_IN,
			ACTION_GEOFENCE_ENTER,
			ACTION_GEOFENCE_EXIT,
			ACTION_PRIVACY_ZONE_ENTER,
			ACTION_PRIVACY_ZONE_EXIT,
			ACTION_LOGIN_FAILED,
			ACTION_POSITION,
			ACTION_POSITION_EXTENDED,
			ACTION_FOUND_DEVICE,
			ACTION_LOST_DEVICE,
			ACTION_OUTPUT,
			ACTION_REGISTERED,
			ACTION_REGISTRATION_FAILED,
			ACTION_CHANGED_FLOOR,
			ACTION_ADDED_PLACE,
			ACTION_ADDED_FLOOR,
			ACTION_ADDED_DEPARTMENT,
			ACTION_ADDED_INPUT,
			ACTION_ADDED_GEOFENCE,
			ACTION_ADDED_PRIVACY_ZONE,
			ACTION_ADDED_APPLICATION,
			ACTION_UPDATED_PLACE,
			ACTION_UPDATED_FLOOR,
			ACTION_UPDATED_DEPARTMENT,
			ACTION_UPDATED_INPUT,
			ACTION_UPDATED_GEOFENCE,
			ACTION_UPDATED_PRIVACY_ZONE,
			ACTION_UPDATED_APPLICATION,
			ACTION_REMOVED_PLACE,
			ACTION_REMOVED_FLOOR,
			ACTION_REMOVED_DEPARTMENT,
			ACTION_REMOVED_INPUT,
			ACTION_REMOVED_GEOFENCE,
			ACTION_REMOVED_PRIVACY_ZONE,
			ACTION_REMOVED_APPLICATION,
			ACTION_ITEMS_LOADED,
			ACTION_ACTIVATED_APPLICATION,
			ACTION_CHANGED_DEPARTMENT,
			ACTION_GEOFENCE_EVENT_METADATA,
			ACTION_DEVICE_STILL,
			ACTION_DEVICE_MOVING
	};

	// Intent extra keys, built from the package prefix plus an extra suffix.
	public static final String EXTRA_EVENT = "io.prinedex.proximiiolibrary.extra.event";
	public static final String EXTRA_DEVICE = "io.prinedex.proximiiolibrary.extra.device";
	public static final String EXTRA_INPUT = "io.prinedex.proximiiolibrary.extra.input";
	public static final String EXTRA_AREA = "io.prinedex.proximiiolibrary.extra.area";
	public static final String EXTRA_GEOFENCE = "io.prinedex.proximiiolibrary.extra.geofence";
	public static final String EXTRA_API_CALLBACK = "io.prinedex.proximiiolibrary.extra.apiCallback";
	public static final String EXTRA_COMPLETE_JSON = "io.prinedex.proximiiolibrary.extra.completeJSON";
	public static final String EXTRA_REGISTERED = "io.prinedex.proximiiolibrary.extra.registered";
	public static final String EXTRA_REGISTRATION_ERROR = "io.prinedex.proximiiolibrary.extra.registrationError";
	public static final String EXTRA_DWELL_TIME = "io.prinedex.proximiiolibrary.extra.dwellTime";
	public static final String EXTRA_FLOOR = "io.prinedex.proximiiolibrary.extra.floor";
	public static final String EXTRA_DEPARTMENT = "io.prinedex.proximiiolibrary.extra.department";
	public static final String EXTRA_PLACE = "io.prinedex.proximiiolibrary.extra.place";
	public static final String EXTRA_APPLICATION = "io.prinedex.proximiiolibrary.extra.application";
	public static final String EXTRA_AUTH = "io.prinedex.proximiiolibrary.extra.auth";
	public static final String EXTRA_EVENT_TYPE = "io.prinedex.proximiiolibrary.extra.eventType";
	public static final String EXTRA_ONLINE = "io.prinedex.proximiiolibrary.extra.online";
	public static final String EXTRA_SOURCE = "io.prinedex.proximiiolibrary.extra.source";
	public static final String EXTRA_LOGIN_ERROR = "io.prinedex.proximiiolibrary.extra.loginError";
	public static final String EXTRA_JSON = "io.prinedex.proximiiolibrary.extra.json";
	public static final String EXTRA_ACCURACY = "io.prinedex.proximiiolibrary.extra.accuracy";
	public static final String EXTRA_LAT = "io.prinedex.proximiiolibrary.extra.lat";
	public static final String EXTRA_LON = "io.prinedex.proximiiolibrary.extra.lon";

	/**
	 * UI elements requested by a service.
	 */
	public enum API_UI {
		/**
		 * This service needs network access to work. Failure is signaled to the user.
		 */
		REQUEST_NETWORK,

		/**
		 * This service needs Bluetooth.
		 */
		REQUEST_BLUETOOTH,

		/**
		 * This service needs requested permissions.
		 */
		REQUEST_PERMISSIONS,

		/**
		 * This service needs full location, UI needed to resolve issue.
		 */
		REQUEST_LOCATION
	}

	// Calls made while api is null, kept in call order; onServiceConnected executes each against
	// the service API, then clears the list, so a call is replayed at most once per queueing.
	private final ArrayList<ProximiioAPITask> tasks;

	// Identifies this client to the service for listener registration and for adding and removing
	// foreground clients.
	private final String id;
	private final Context context;

	// Stays null unless destroyService sets it; when null, destroy only unbinds and never calls
	// the service's own destroy.
	private Boolean eraseData;
	// Needed for every UI prompt; while it is null, the prompt methods return without doing
	// anything.
	private Activity activity;
	private ProximiioListener listener;
	private ProximiioServiceAPI api;
	private ProximiioAdmin admin;

	// Set by destroy and never cleared, so after destroy most setters silently ignore their input.
	private boolean destroying;

	// Keeps only the application context, then starts and binds the service at once; api stays
	// null until onServiceConnected, so calls made right after construction are queued.
	public ProximiioAPI(@NonNull String id, @NonNull Context context, @NonNull ProximiioOptions options) {
		this.context = context.getApplicationContext();
		this.id = id;
		tasks = new ArrayList<>();
		startService(options);
	}

	private void startService(@NonNull ProximiioOptions options) {
		// The caller's options are passed through ProximiioStorage.options, and the returned
		// options are what the service receives.
		ProximiioOptions useOptions = ProximiioStorage.options(context, options);

		Intent serviceIntent = new Intent(context, ProximiioService.class);
		serviceIntent.putExtra("options", useOptions);

		// On Android 8.0 and later a foreground start is used unless the notification mode is
		// DISABLED; otherwise a plain start is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				useOptions.getNotificationMode() != ProximiioOptions.NotificationMode.DISABLED) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}

		// Binding is separate from the start above; the bound API reaches this object only through
		// serviceConnection.
		Intent intent = new Intent(context, ProximiioService.class);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}

	@Nullable
	public ProximiioAdmin getAdmin() {
		// Returns null before binding, after destroy, or when the service reports no admin rights.
		if (destroying || api == null || !api.isAdmin()) {
			return null;
		}

		// Created lazily once and then reused for later calls.
		if (admin == null) {
			admin = new ProximiioAdmin(this);
		}

		return admin;
	}

	// Tears down in a fixed order: disable UI, remove this client's listener, optionally destroy
	// the service, unbind, then drop api. If it runs before binding, it only sets the flags, and
	// onServiceConnected calls it again to finish the unbind.
	public void destroy() {
		if (api != null) {
			api.setUIEnabled(this, false);
			api.removeListener(id);
			// Reached with a value only through destroyService; a plain destroy leaves the service
			// running.
			if (eraseData != null) {
				api.destroy(eraseData);
			}
			context.unbindService(serviceConnection);
			api = null;
		}
		activity = null;
		listener = null;
		destroying = true;
		if (admin != null) {
			// Lets an admin that was already handed out see that this API is shutting down.
			admin.setDestroying();
		}
	}

	// Takes effect only on the first call. If the binding is not up yet, the flag is kept and
	// applied when onServiceConnected runs destroy.
	public void destroyService(boolean eraseData) {
		if (!destroying) {
			this.eraseData = eraseData;
			destroy();
		}
	}

	// Checks the Context passed in, not the stored application context.
	public boolean isPdrSupported(@NonNull Context context) {
		return StepDetector.isSupported(context);
	}

	@NonNull
	public String getVisitorID() {
		// A one-element array serves as an out-parameter, so ProximiioStorage.getID can report
		// whether it made a new ID.
		boolean[] created = new boolean[] { false };
		String result =  ProximiioStorage.getID(context, created);
		// The service is asked to create a user only for a newly made ID, and only before destroy;
		// an existing ID is returned as is. The ID is returned even after destroy.
		if (created[0] && !destroying) {
			if (api != null) {
				api.createUser(result);
			} else {
				tasks.add(new ProximiioAPITask(
						"createUser",
						new Object[]{result},
						new Class[]{String.class}
				));
			}
		}
		return result;
	}

	public boolean trySavedLogin() {
		// A true result means only that a saved-token login was sent or queued, not that it
		// succeeded; login outcomes go through other channels.
		if (destroying || ProximiioStorage.getToken(context) == null) {
			return false;
		} else {
			if (api != null) {
				api.loginWithSaved();
			} else {
				tasks.add(new ProximiioAPITask("loginWithSaved", null, null));
			}
			return true;
		}
	}

	public boolean isBluetoothEnabled() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	// A null application is forwarded or queued unchanged.
	public void setApplication(@Nullable String application) {
		if (!destroying) {
			if (api != null) {
				api.setApplication(application);
			} else {
				tasks.add(new ProximiioAPITask(
						"setApplication",
						new Object[]{application},
						new Class[]{String.class}
				));
			}
		}
	}

	public void setLogin(@NonNull String username, @NonNull String password, boolean saveLoginToDevice) {
		if (!destroying) {
			if (api != null) {
				api.login(username, password, saveLoginToDevice);
			} else {
				// The boolean is autoboxed into the argument array, while boolean.class records
				// the primitive parameter type that the replay looks up.
				tasks.add(new ProximiioAPITask(
						"login",
						new Object[]{username, password, saveLoginToDevice},
						new Class[]{String.class, String.class, boolean.class}
				));
			}
		}
	}

	public void setAuth(@NonNull String auth, boolean saveAuthToDevice) {
		if (!destroying) {
			if (api != null) {
				api.auth(auth, saveAuthToDevice);
			} else {
				tasks.add(new ProximiioAPITask(
						"auth",
						new Object[]{auth, saveAuthToDevice},
						new Class[]{String.class, boolean.class}
				));
			}
		}
	}

	// No task is queued here, because onServiceConnected registers whatever listener is stored at
	// that moment; a later call before binding simply replaces it.
	public void setListener(@Nullable ProximiioListener listener) {
		if (!destroying) {
			this.listener = listener;
			if (api != null) {
				api.setListener(id, listener);
			}
		}
	}

	// Before binding, only true is queued; a false value is dropped, because nothing has been set
	// to undo yet.
	public void setForceBluetooth(boolean value) {
		if (!destroying) {
			if (api != null) {
				api.setBLEForced(value);
			} else if (value) {
				tasks.add(new ProximiioAPITask("setBLEForced", new Object[]{true}, new Class[]{boolean.class}));
			}
		}
	}

	// The host Activity must forward its results here. LOCATION_REQUEST passes the result code and
	// data; BLUETOOTH_REQUEST only signals completion; any other code is ignored.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (api != null && !destroying) {
			switch (requestCode) {
				case LOCATION_REQUEST:
					api.locationResult(resultCode, data);
					break;
				case BLUETOOTH_REQUEST:
					api.bluetoothResult();
					break;
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (api != null && !destroying) {
			// Pairs each permission with the grant result at the same index, so both arrays must
			// have the same length.
			HashMap<String, Integer> permissionMap = new HashMap<>(permissions.length);
			for (int i = 0; i < permissions.length; i++) {
				permissionMap.put(permissions[i], grantResults[i]);
			}
			switch (requestCode) {
				// After the general permission result, the flow moves on to the Bluetooth
				// permission and enable check, so that prompt comes after the permission dialog.
				case PERMISSION_REQUEST:
					api.permissionResult(permissionMap);
					checkAndRequestBluetooth();
					break;
				// Android 12+ Bluetooth permission result: the service hears about Bluetooth and
				// the grants, then the enable prompt is tried, which returns early if scan was
				// denied.
				case BLUETOOTH_REQUEST_S:
					api.bluetoothResult();
					api.permissionResult(permissionMap);
					enableBluetooth();
			}
		}
	}

	// Registers this client as in the foreground; expected to be paired with onStop from the
	// host's lifecycle.
	public void onStart() {
		if (!destroying) {
			if (api != null) {
				api.addForegroundClient(id);
			} else {
				tasks.add(new ProximiioAPITask(
						"addForegroundClient",
						new Object[]{id},
						new Class[]{String.class}
				));
			}
		}
	}

	// Does nothing without an Activity, because both the permission request and the enable prompt
	// need one.
	public void checkAndRequestBluetooth() {
		if (activity == null)
			return;

		// On Android 12 and newer, scanning needs runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
		// the enable prompt follows in onRequestPermissionsResult. If the permission is already
		// granted, the enable prompt is requested here directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Only BLUETOOTH_SCAN is checked, but both scan and connect are requested together
			// under BLUETOOTH_REQUEST_S.
			if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[2];
				permissions[0] = Manifest.permission.BLUETOOTH_SCAN;
				permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;

				ActivityCompat.requestPermissions(this.activity, permissions, BLUETOOTH_REQUEST_S);
			} else {
				enableBluetooth();
			}
		} else {
			enableBluetooth();
		}
	}

	// Prompts only when the adapter is off. On Android 12+ without scan permission it returns
	// silently. The prompt's outcome comes back through onActivityResult with BLUETOOTH_REQUEST.
	public void enableBluetooth() {
		if (activity == null)
			return;

		if (!isBluetoothEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			ActivityCompat.startActivityForResult(activity, enableBtIntent, BLUETOOTH_REQUEST, null);
		}
	}

	// Counterpart of onStart; before binding, the removal is queued, so start and stop replay in
	// the order they were called.
	public void onStop() {
		if (!destroying) {
			if (api != null) {
				api.removeForegroundClient(id);
			} else {
				tasks.add(new ProximiioAPITask(
						"removeForegroundClient",
						new Object[]{id},
						new Class[]{String.class}
				));
			}
		}
	}

	public void setAreaTolerance(double enterTolerance, double exitTolerance) {
		// Enter must not exceed exit: (5, 3) throws, while (3, 5) and (4, 4) are accepted. This
		// method is not gated by destroying.
		if (enterTolerance > exitTolerance)
			throw new IllegalStateException("Tolerance for enter must be lower or equal than exit!");

		if (api != null) {
			api.setAreaTolerance(enterTolerance, exitTolerance);
		} else {
			// Queued with Double.class wrapper types, so the replay looks up a method with boxed
			// parameters.
			tasks.add(new ProximiioAPITask(
					"setAreaTolerance",
					new Object[]{enterTolerance, exitTolerance},
					new Class[]{Double.class, Double.class}
			));
		}

	}

	// A null value is forwarded or queued unchanged. Like the other pdr and snap setters below, it
	// does not check destroying.
	public void pdrEnabled(@Nullable Boolean value) {
		if (api != null) {
			api.pdrEnabled(value);
		} else {
			tasks.add(new ProximiioAPITask(
					"pdrEnabled",
					new Object[]{value},
					new Class[]{Boolean.class}
			));
		}
	}

	// A null threshold is forwarded or queued as is; the queued task records Double.class as its
	// parameter type.
	public void pdrCorrectionThreshold(@Nullable Double value) {
		if (api != null) {
			api.pdrCorrectionThreshold(value);
		} else {
			tasks.add(new ProximiioAPITask(
					"pdrCorrectionThreshold",
					new Object[]{value},
					new Class[]{Double.class}
			));
		}
	}

	// Same pattern as pdrEnabled: run now if bound, otherwise queued with a Boolean parameter
	// type.
	public void pdrOnly(@Nullable Boolean value) {
		if (api != null) {
			api.pdrOnly(value);
		} else {
			tasks.add(new ProximiioAPITask(
					"pdrOnly",
					new Object[]{value},
					new Class[]{Boolean.class}
			));
		}
	}

	// Same pattern: forwarded when bound, otherwise queued; null passes through.
	public void snapToRouteEnabled(@Nullable Boolean value) {
		if (api != null) {
			api.snapToRouteEnabled(value);
		} else {
			tasks.add(new ProximiioAPITask(
					"snapToRouteEnabled",
					new Object[]{value},
					new Class[]{Boolean.class}
			));
		}
	}

	// Same pattern as pdrCorrectionThreshold, with a Double parameter type for the replay.
	public void snapToRouteThreshold(@Nullable Double value) {
		if (api != null) {
			api.snapToRouteThreshold(value);
		} else {
			tasks.add(new ProximiioAPITask(
					"snapToRouteThreshold",
					new Object[]{value},
					new Class[]{Double.class}
			));
		}
	}

	public void customInputPosition(@NonNull String input, double lat, double lon, double accuracy) {
		// A null input is ignored despite the NonNull annotation, as is any call after destroy.
		if (destroying || input == null) {
			return;
		}

		if (api != null) {
			api.customInputPosition(input, lat, lon, accuracy);
		} else {
			tasks.add(new ProximiioAPITask(
					"customInputPosition",
					new Object[]{input, lat, lon, accuracy},
					new Class[]{String.class, double.class, double.class, double.class}
			));
		}
	}

	public void setActivity(@Nullable Activity activity) {
		if (!destroying) {
			// The activity is stored first so the prompt methods can use it. The service's UI flag
			// follows whether an activity is set. Before binding, only a non-null activity is
			// queued, since clearing it needs no replay.
			this.activity = activity;
			if (api != null) {
				api.setUIEnabled(this, activity != null);
			} else if (activity != null) {
				tasks.add(new ProximiioAPITask(
						"setUIEnabled",
						new Object[]{this, activity != null},
						new Class[]{ProximiioAPI.class, boolean.class}
				));
			}
		}
	}

	public void setNativeAccuracy(ProximiioApplication.NativeAccuracy value) {
		if (api != null) {
			// Invoked at once through a task rather than directly; if not bound, the call is
			// dropped, not queued.
			ProximiioAPITask task = new ProximiioAPITask("setNativeAccuracy", new Object[]{value}, new Class[]{ProximiioApplication.NativeAccuracy.class});
			task.execute(api);
		}
	}

	public void updateNotificationOptions(ProximiioOptions options) {
		if (api != null) {
			// Same as setNativeAccuracy: run immediately through a task when bound, otherwise
			// discarded.
			ProximiioAPITask task = new ProximiioAPITask("updateNotificationOptions", new Object[]{options}, new Class[]{ProximiioOptions.class});
			task.execute(api);
		}
	}

	public void requestNetwork() {
		if (activity != null) {
			// Posted to the UI thread so callers on other threads can use it; no toast appears
			// without an Activity.
			activity.runOnUiThread(() -> Toast.makeText(activity, "Connect to internet please!", Toast.LENGTH_LONG).show());
		}
	}

	public void requestPermissions(@NonNull String[] permissions) {
		if (activity != null) {
			// The outcome arrives in onRequestPermissionsResult under PERMISSION_REQUEST, which
			// then continues into the Bluetooth check.
			activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST));
		}
	}

	public void requestLocation(@NonNull ResolvableApiException exception) {
		if (activity != null) {
			activity.runOnUiThread(() -> {
				try {
					// The settings outcome returns through onActivityResult under
					// LOCATION_REQUEST; a send failure is only logged, and the service gets no
					// result.
					exception.startResolutionForResult(activity, LOCATION_REQUEST);
				} catch (IntentSender.SendIntentException sendEx) {
					Log.e(TAG, "SendIntentException!", sendEx);
				}
			});
		}
	}

	/**
	 * Register this application with Prinedex.io service.
	 *
	 * @param email        E-mail address of the new account
	 * @param password     Password of the new account
	 * @param firstName    First name
	 * @param lastName     Last name
	 * @param company      Company
	 * @param country      Country
	 * @param background   Background
	 */
	public void register(@NonNull String email,
						 @NonNull String password,
						 @NonNull String firstName,
						 @NonNull String lastName,
						 @NonNull String company,
						 @NonNull String country,
						 @NonNull String background) {
		if (!destroying) {
			if (api != null) {
				api.register(
						email,
						password,
						firstName,
						lastName,
						company,
						country,
						background);
			} else {
				// Queued with seven String parameter types matching the argument order, so the
				// replay finds the seven-argument register.
				tasks.add(new ProximiioAPITask(
						"register",
						new Object[]{
								email,
								password,
								firstName,
								lastName,
								company,
								country,
								background
						},
						new Class[]{
								String.class,
								String.class,
								String.class,
								String.class,
								String.class,
								String.class,
								String.class}));
			}
		}
	}

	public void setBaseUrl(@NonNull String value) {
		// Affects every instance and anything else reading the static field, not just this API.
		BASE_URL = value;
		ProximiioNetwork.baseUrlChanged();
	}

	/**
	 * Delete Network object.
	 *
	 * @param id         Network object id.
	 * @param objectType Type of the object.
	 */
	public void deleteNetworkObject(@NonNull String id, @NonNull ProximiioNetworkObject.ObjectType objectType) {
		if (!destroying) {
			if (api != null) {
				// Forwarded when bound, otherwise queued with its id and type for replay.
				api.deleteNetworkObject(id, objectType);
			} else {
				tasks.add(new ProximiioAPITask(
						"deleteNetworkObject",
						new Object[]{id, objectType},
						new Class[]{String.class, ProximiioNetworkObject.ObjectType.class}
				));
			}
		}
	}

	/**
	 * Edit Network object.
	 *
	 * @param object Network object to edit.
	 */
	public void editNetworkObject(@NonNull ProximiioNetworkObject object) {
		if (!destroying) {
			if (api != null) {
				// Forwarded when bound, otherwise queued until onServiceConnected.
				api.editNetworkObject(object);
			} else {
				tasks.add(new ProximiioAPITask(
						"editNetworkObject",
						new Object[]{object},
						new Class[]{ProximiioNetworkObject.class}
				));
			}
		}
	}

	/**
	 * Delete Application.
	 *
	 * @param applicationId ID of the application to delete.
	 */
	public void deleteApplication(@NonNull String applicationId) {
		if (!destroying) {
			if (api != null) {
				// Forwarded when bound, otherwise queued until onServiceConnected.
				api.deleteApplication(applicationId);
			} else {
				tasks.add(new ProximiioAPITask(
						"deleteApplication",
						new Object[]{applicationId},
						new Class[]{String.class}
				));
			}
		}
	}

	/**
	 * Edit Application.
	 *
	 * @param application Application attributes.
	 */
	public void editApplication(@NonNull ProximiioApplication application) {
		if (!destroying) {
			if (api != null) {
				// Forwarded when bound, otherwise queued until onServiceConnected.
				api.editApplication(application);
			} else {
				tasks.add(new ProximiioAPITask(
						"editApplication",
						new Object[]{application},
						new Class[]{ProximiioApplication.class}
				));
			}
		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// From here on, calls go straight to the service instead of being queued.
			api = ((ProximiioService.Binder)iBinder).getServiceAPI();
			if (!destroying) {
				// Registers the listener stored by setListener before any replay, so events caused
				// by queued calls can reach it.
				api.setListener(id, listener);
			}
			// Queued tasks run even if destroy was already called, and in the same order they were
			// added.
			for (ProximiioAPITask task : tasks) {
				task.execute(api);
			}
			tasks.clear();
			// A destroy requested before binding completes here, with api set, so the unbind and
			// an optional service destroy actually happen.
			if (destroying) {
				destroy();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing api makes later calls queue again until a new connection replays them.
			api = null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			// Same effect as a disconnect: api is cleared and later calls are queued.
			api = null;
		}
	};
}
