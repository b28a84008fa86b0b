package io.prinedex.proximiiolibrary;

import android.location.Location;

import org.json.JSONObject;

/**
 * Listener for events in the Prinedex.io library, such as found devices and position changes
 */
public abstract class ProximiioListener {
	/**
	 * Every callback in this listener does nothing by default, so a subclass overrides only the
	 * events it needs. This value is passed to registrationFailed.
	 */
	public enum RegistrationError {
		INVALID_EMAIL,
		EMAIL_ALREADY_REGISTERED,
		NETWORK_ERROR,
		UNKNOWN_ERROR,
		ORGANIZATION_ALREADY_REGISTERED
	}

	/**
	 * Passed to loginFailed.
	 */
	public enum LoginError {
		LOGIN_FAILED,
		NETWORK_ERROR,
		UNKNOWN_ERROR
	}

	/**
	 * Called when position updates
	 */
    public void position(Location location) {

    }

	/**
	 * Position update found
	 *
	 * @param latitude			Latitude in WGS-84
	 * @param longitude			Longitude in WGS-84
	 * @param accuracy			Meters
	 */
	public void position(double latitude, double longitude, double accuracy) {

	}

	/**
	 * Same values as position(double, double, double), plus the event type of the update.
	 */
	public void positionExtended(double latitude, double longitude, double accuracy, ProximiioGeofence.EventType updateType) {

	}

	/**
	 * Device found
	 */
    public void foundDevice(ProximiioBLEDevice device, boolean incapsulated) {

    }

	/**
	 * Device lost
	 */
    public void lostDevice(ProximiioBLEDevice device, boolean incapsulated) {

    }

	/**
	 * New department added
	 */
    public void addedDepartment(ProximiioDepartment department) {

    }

	/**
	 * Department updated
	 */
    public void updatedDepartment(ProximiioDepartment department) {

    }

	/**
	 * Department removed
	 */
    public void removedDepartment(ProximiioDepartment department) {

    }

	/**
	 * Department changed
	 */
	public void changedDepartment(ProximiioDepartment department) {

	}

	/**
	 * Added geofence
	 */
    public void addedGeofence(ProximiioGeofence geofence) {

    }

	/**
	 * Updated geofence
	 */
	public void updatedGeofence(ProximiioGeofence geofence) {

	}

	/**
	 * Removed geofence
	 */
	public void removedGeofence(ProximiioGeofence geofence) {

	}

	/**
	 * Privacy zone added
	 */
	public void addedPrivacyZone(ProximiioArea area) {

	}

	/**
	 * Privacy zone updated
	 */
	public void updatedPrivacyZone(ProximiioArea area) {

	}

	/**
	 * Privacy zone removed
	 */
	public void removedPrivacyZone(ProximiioArea area) {

	}

	/**
	 * State that device is moving or likely moving
	 */
	public void deviceMoving() {

	}

	/**
	 * State that device is still or likely still
	 */
	public void deviceStill() {

	}

	/**
	 * Floor changed
	 */
	public void changedFloor(ProximiioFloor floor) {

	};

	/**
	 * Floor updated
	 */
	public void updatedFloor(ProximiioFloor floor) {

	};

	/**
	 * Floor removed
	 */
	public void removedFloor(ProximiioFloor floor) {

	};

	/**
	 * Floor added
	 */
	public void addedFloor(ProximiioFloor floor) {

	};

	/**
	 * Place added
	 */
	public void addedPlace(ProximiioPlace place) {

	}

	/**
	 * Place updated
	 */
	public void updatedPlace(ProximiioPlace place) {

	}

	/**
	 * Place removed
	 */
	public void removedPlace(ProximiioPlace place) {

	}

	/**
	 * ProximiioGeofence exit
	 */
	public void geofenceExit(ProximiioGeofence exit, Long peek) {

	}

	/**
	 * ProximiioGeofence enter event
	 */
	public void geofenceEnter(ProximiioGeofence enter) {

	}

	/**
	 * Input source has been added
	 */
	public void addedInput(ProximiioInput inputSource) {

	}

	/**
	 * Updated some data for input source
	 */
	public void updatedInput(ProximiioInput inputSource) {

	}

	/**
	 * Input source has been removed
	 */
	public void removedInput(ProximiioInput inputSource) {

	}

	/**
	 * Application has been added
	 */
	public void addedApplication(ProximiioApplication application) {

	}

	/**
	 * Updated some data for application
	 */
	public void updatedApplication(ProximiioApplication application) {

	}

	/**
	 * Application has been removed
	 */
	public void removedApplication(ProximiioApplication application) {

	}


	/**
	 * Application activated
	 */
	public void activatedApplication(ProximiioApplication application) {

	}

	/**
	 * Enter privacy zone
	 */
	public void privacyZoneEnter(ProximiioArea privacyZone) {

	}

	/**
	 * Exit privacy zone
	 */
	public void privacyZoneExit(ProximiioArea privacyZone) {

	};

	/**
	 * Register was success for this application
	 */
	public void registered() {

	}

	/**
	 * Problem with registration of this application
	 */
	public void registrationFailed(RegistrationError error) {

	}

	/**
	 * Compass accuracy
	 */
	public void compassAccuracy(Integer accuracy) {

	}

	/**
	 * Logged in
	 */
	public void loggedIn(boolean validToken, String errorMessage) {

	}

	/**
	 * Login failed
	 */
	public void loginFailed(LoginError error) {

	}

	/**
	 * Items loaded from back-end, initial data
	 */
	public void itemsLoaded() {

	}

	/**
	 * Text output hook; it does nothing by default.
	 */
	public void output(String message) {

	}

	/**
	 * JSON output hook; it does nothing by default.
	 */
	public void output(JSONObject message) {

	}

	/**
	 * Returns null unless overridden. An override can build a JSON object from the geofence
	 * event's position, duration, input and type.
	 */
	public JSONObject geofenceEventMetadata(double lat, double lon, Double height, ProximiioGeofence geofence, Long fenceDuration, ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
		return null;
	}
}
