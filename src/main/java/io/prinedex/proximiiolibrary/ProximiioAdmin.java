/*
 * Checks admin requests to create, edit and delete applications and network objects (places,
 * floors, departments, inputs, geofences, privacy zones), then hands those that pass to the
 * wrapped ProximiioAPI. Public add methods pass a null _id into the same private validators that
 * the edit methods use. Most edit methods first require a non-blank _id. Each validator builds the
 * model object, links it to its parent where one is given, and forwards it through
 * editNetworkObject or api.editApplication. Once setDestroying has been called, every add, edit
 * and delete returns false and makes no API call.
 */
package io.prinedex.proximiiolibrary;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ProximiioAdmin {
	/**
	 * Receives every accepted request; its own result is never read, so a true return here only
	 * means the request was forwarded.
	 */
	private ProximiioAPI api;
	/**
	 * Set once by setDestroying and never cleared in this class, so after that point every public
	 * operation is refused.
	 */
	private boolean destroying = false;

	public ProximiioAdmin(ProximiioAPI proximiioAPI) {
		api = proximiioAPI;
	}

	/**
	 * Shared by the type-specific delete methods, which differ only in the ObjectType they pass.
	 * The _id is not checked, so an empty id is still forwarded.
	 */
	private boolean deleteNetworkObject(String _id, ProximiioNetworkObject.ObjectType objectType) {
		boolean success = false;

		if (!destroying) {
			api.deleteNetworkObject(_id, objectType);

			success = true;
		}

		return success;
	}

	/**
	 * Final step for every non-application add or edit; the destroying check is repeated here
	 * although each caller has already made it.
	 */
	private void editNetworkObject(ProximiioNetworkObject object) {
		if (!destroying) {
			api.editNetworkObject(object);
		}
	}

	/**
	 * Only a non-blank name is checked; all other settings, including null Boolean and Integer
	 * values, are passed into ProximiioApplication unchanged.
	 */
	private boolean validateApplication(String name, boolean eddystones, boolean iBeacons, boolean alriRex, String alriRexApiKey,
										String alriRexApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy accuracy,
										Boolean bluetoothTrilateration, Boolean remoteMode, Boolean isNetworkInterval, Integer networkInterval,
										Boolean geofencePositioning, Integer nativeActivationTime, ProximiioApplication.AccelerometerMode accelerometerMode,
										Boolean inputPositionCheck, Integer inputPositionMargin, Boolean extraBLEInputID, Boolean extraBLEUnregistered,
										String[] unregisteredUUIDs, String[] unregisteredNamespaces, Boolean extraBLEInputPositionCheck, Integer extraBLENetworkInterval, String _id,
										Integer maxBeaconDistance) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				success = true;

				ProximiioApplication application = new ProximiioApplication(_id, name, eddystones, iBeacons, alriRex, alriRexApiKey,
						alriRexApiKeySecret, nativePositioning, accuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval,
						geofencePositioning, nativeActivationTime, accelerometerMode, inputPositionCheck, inputPositionMargin,
						extraBLEInputID, extraBLEUnregistered, unregisteredUUIDs, unregisteredNamespaces, extraBLEInputPositionCheck, extraBLENetworkInterval,
						maxBeaconDistance);

				api.editApplication(application);
			}
		}

		return success;
	}

	/**
	 * Accepts a coordinate array only if it has at least size rows and every row has exactly two
	 * values. For example, with size 3, {{1,2},{3,4}} fails on count, and {{1,2},{3,4},{5,6,7}}
	 * fails on the third row.
	 */
	private boolean validateCoordinates(double[][] coordinates, int size) {
		boolean success = false;

		if (coordinates != null && coordinates.length >= size) {
			success = true;

			for (double[] coordinate : coordinates) {
				if (coordinate.length != 2) {
					success = false;

					break;
				}
			}
		}

		return success;
	}

	/**
	 * Needs both a non-blank name and a parent floor, because the department's parent ID is read
	 * from that floor.
	 */
	private boolean validateDepartment(String name, ProximiioFloor parent, String[] tags, Boolean highlight, Boolean native_highlight, Boolean show_halo, Boolean parent_floor_highlight, Boolean auto_group, Boolean calculate_places, Double marker_color, JSONObject properties, String _id) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				if (parent != null) {
					success = true;

					// Tags are cleaned before construction, so blank entries never reach the
					// department, and a null tag array becomes an empty one.
					tags = getTrimmedTags(tags);

					ProximiioNetworkObject department = new ProximiioDepartment(name, _id, parent.getID(), tags, highlight, native_highlight, show_halo, parent_floor_highlight, auto_group, calculate_places, marker_color, properties);

					department.setParent(parent);

					editNetworkObject(department);
				}
			}
		}

		return success;
	}

	/**
	 * A floor needs a non-blank name and a parent place. A blank address or info is accepted but
	 * stored as null, not rejected.
	 */
	private boolean validateFloor(String name, String address, String info, ProximiioPlace parent, Integer level, JSONObject properties, String _id) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				if (parent != null) {
					success = true;

					// A value of "  " becomes null here, so the floor never stores whitespace-only
					// text.
					if (!validateString(address)) {
						address = null;
					}

					if (!validateString(info)) {
						info = null;
					}

					ProximiioNetworkObject floor = new ProximiioFloor(name, address, info, parent.getID(), _id, null, level, false, properties);

					floor.setParent(parent);

					editNetworkObject(floor);
				}
			}
		}

		return success;
	}

	/**
	 * Circular geofence form. A positive radius is required, while the parent is optional.
	 */
	private boolean validateGeofence(String name, ProximiioNetworkObject parent, double lat, double lon, double radius, String tag, JSONObject properties, String _id) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				if (radius > 0) {
					success = true;

					// With no parent, the parent ID is null. Centre and radius are used and no
					// coordinate array is given, unlike the polygon form of validateGeofence.
					ProximiioNetworkObject geofence = new ProximiioGeofence(name, _id, (parent != null) ? parent.getID() : null, lat, lon, radius, null, tag, null, null, properties, null);

					geofence.setParent(parent);

					editNetworkObject(geofence);
				}
			}
		}

		return success;
	}

	/**
	 * An input is accepted only if its BLE filter matches its type, its EPS and region thresholds
	 * are present when those modes are on, and its name is not blank.
	 */
	private boolean validateInput(String name, ProximiioDepartment parent, ProximiioInput.InputType type, double lat, double lon, ProximiioBLEDeviceFilter bleFilter, Double rssiThreshold, String _id, Boolean epsActive, Double epsRSSIThreshold, Boolean region, Double rssiThresholdEnter, Boolean rssiThresholdEnterEnable, Double timeout, JSONObject properties) {
		boolean success = false;
		boolean rssiEnterCheckOK = true;
		boolean successAllowAdd = false;

		// Each type needs different filter fields: IBEACON needs a UUID, EDDYSTONE needs a
		// namespace and instance ID, and GENERIC_BLE needs an address. Any type not listed here
		// leaves successAllowAdd false.
		switch (type) {
			case IBEACON:
				if (bleFilter != null) {
					successAllowAdd = validateString(bleFilter.getUUID());
				}
				break;
			case EDDYSTONE:
				if (bleFilter != null) {
					successAllowAdd = validateString(bleFilter.getNamespace()) && validateString(bleFilter.getInstanceID());
				}
				break;
			case CUSTOM:
				// CUSTOM is the reverse case: the input is accepted only when no BLE filter is
				// given.
				if (bleFilter == null) {
					successAllowAdd = true;
				}
				break;
			case GENERIC_BLE:
				if (bleFilter != null) {
					successAllowAdd = validateString(bleFilter.getAddress());
				}
				break;
		}

		// If EPS is on, an EPS RSSI threshold must be given. For example, epsActive=true with
		// epsRSSIThreshold=null rejects the input.
		if (epsActive != null && epsActive && epsRSSIThreshold == null) {
			rssiEnterCheckOK = false;
		}

		// Only checked if the EPS check passed. If region is true, an enter threshold is also
		// required, so region=true with rssiThresholdEnter=null fails.
		if (region != null && region && rssiEnterCheckOK) {
			rssiEnterCheckOK = (rssiThresholdEnter != null);
		}

		// The destroying check is folded in here, so the filter and threshold checks above run
		// even after destroying but cannot lead to an API call.
		if (!destroying && rssiEnterCheckOK && validateString(name) && successAllowAdd) {
			success = true;

			ProximiioNetworkObject input = new ProximiioInput(name, (parent != null) ? parent.getID() : null, _id, type, lat, lon, bleFilter, rssiThreshold, epsActive, epsRSSIThreshold, region, rssiThresholdEnter, rssiThresholdEnterEnable, timeout, properties);

			input.setParent(parent);

			editNetworkObject(input);
		}

		return success;
	}

	/**
	 * A place needs only a non-blank name. Info is blanked to null when empty, but the address is
	 * passed on as given, even if blank.
	 */
	private boolean validatePlace(String name, double city_radius, double lat, String address, String info, String[] tags, JSONObject properties, String _id) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				success = true;

				if (!validateString(info)) {
					info = null;
				}

				ProximiioNetworkObject place = new ProximiioPlace(name, city_radius, lat, _id, address, info, getTrimmedTags(tags), properties);

				editNetworkObject(place);
			}
		}

		return success;
	}

	/**
	 * Circular privacy zone, stored as a ProximiioArea of type PRIVACY_ZONES. It needs a non-blank
	 * name and a positive radius, and the icon argument fills the area's first constructor
	 * parameter.
	 */
	private boolean validatePrivacyZone(String name, ProximiioNetworkObject parent, double lat, double lon, double radius, String icon, JSONObject properties) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name) && radius > 0) {
				success = true;

				ProximiioNetworkObject privacyZone = new ProximiioArea(icon, (parent != null) ? parent.getID() : null, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, name, properties, lat, lon, radius, null, false);

				privacyZone.setParent(parent);

				editNetworkObject(privacyZone);
			}
		}

		return success;
	}

	/**
	 * Null, "" and whitespace-only strings all fail. Surrounding spaces are only ignored for this
	 * test; the value itself is not trimmed.
	 */
	private boolean validateString(String string) {
		return (string != null && !string.trim().isEmpty());
	}

	// Create new objects

	public boolean addApplication(String name, boolean eddystones, boolean iBeacons, boolean alriRex, String alriRexApiKey,
								  String alriRexApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy accuracy,
								  Boolean bluetoothTrilateration, Boolean remoteMode, Boolean isNetworkInterval, Integer networkInterval,
								  Boolean geofencePositioning, Integer nativeActivationTime, ProximiioApplication.AccelerometerMode accelerometerMode,
							      Boolean inputPositionCheck, Integer inputPositionMargin, Boolean extraBLEInputID, Boolean extraBLEUnregistered,
								  String[] unregisteredUUIDs, String[] unregisteredNamespaces, Boolean extraBLEInputPositionCheck, Integer extraBLENetworkInterval,
								  Integer maxBeaconDistance) {
		// The add path: the same validation as editApplication, but with a null _id and no id
		// check.
		return validateApplication(name, eddystones, iBeacons, alriRex, alriRexApiKey, alriRexApiKeySecret, nativePositioning, accuracy, bluetoothTrilateration, remoteMode, isNetworkInterval,
				networkInterval, geofencePositioning, nativeActivationTime, accelerometerMode, inputPositionCheck,
				inputPositionMargin, extraBLEInputID, extraBLEUnregistered, unregisteredUUIDs, unregisteredNamespaces, extraBLEInputPositionCheck, extraBLENetworkInterval,
				null, maxBeaconDistance);
	}

	public boolean addDepartment(String name, ProximiioFloor parent, String[] tags, Boolean highlight, Boolean native_highlight, Boolean show_halo, Boolean parent_floor_highlight, Boolean auto_group, Boolean calculate_places, Double marker_color, JSONObject properties) {
		return validateDepartment(name, parent, tags, highlight, native_highlight, show_halo, parent_floor_highlight, auto_group, calculate_places, marker_color, properties, null);
	}

	public boolean addFloor(String name, String address, String info, ProximiioPlace parent, Integer level, JSONObject properties) {
		return validateFloor(name, address, info, parent, level, properties, null);
	}

	public boolean addGeofence(String name, ProximiioNetworkObject parent, double lat, double lon, double radius, String tag, JSONObject properties) {
		return validateGeofence(name, parent, lat, lon, radius, tag, properties, null);
	}

	public boolean addInput(String name, ProximiioDepartment parent, ProximiioInput.InputType type, double lat, double lon, ProximiioBLEDeviceFilter bleFilter, Double rssiThreshold, Boolean epsActive, Double epsRSSIThreshold, Boolean region, Double rssiThresholdEnter, Boolean rssi_scannable, Double timeout, JSONObject properties) {
		return validateInput(name, parent, type, lat, lon, bleFilter, rssiThreshold, null, epsActive, epsRSSIThreshold, region, rssiThresholdEnter, rssi_scannable, timeout, properties);
	}

	public boolean addPlace(String name, double city_radius, double lat, String address, String info, String[] tags, JSONObject properties) {
		return validatePlace(name, city_radius, lat, address, info, tags, properties, null);
	}

	public boolean addPrivacyZone(String name, ProximiioNetworkObject parent, JSONObject properties, double lat, double lon, double radius) {
		return validatePrivacyZone(name, parent, lat, lon, radius, null, properties);
	}

	// Delete network objects

	public boolean deleteApplication(String _id) {
		// Application deletion goes straight to api.deleteApplication instead of
		// deleteNetworkObject, and the _id is not checked.
		boolean success = false;

		if (!destroying) {
			api.deleteApplication(_id);

			success = true;
		}

		return success;
	}

	public boolean deleteDepartment(String _id) {
		return deleteNetworkObject(_id, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
	}

	public boolean deleteFloor(String _id) {
		return deleteNetworkObject(_id, ProximiioNetworkObject.ObjectType.FLOORS);
	}

	public boolean deleteGeofence(String _id) {
		return deleteNetworkObject(_id, ProximiioNetworkObject.ObjectType.GEOFENCES);
	}

	public boolean deleteInput(String _id) {
		return deleteNetworkObject(_id, ProximiioNetworkObject.ObjectType.INPUTS);
	}

	public boolean deletePlace(String _id) {
		return deleteNetworkObject(_id, ProximiioNetworkObject.ObjectType.PLACES);
	}

	public boolean deletePrivacyZone(String _id) {
		return deleteNetworkObject(_id, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES);
	}

	// Edit existing objects

	public boolean editApplication(String name, boolean eddystones, boolean iBeacons, boolean alriRex, String alriRexApiKey,
								   String alriRexApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy accuracy,
								   Boolean bluetoothTrilateration, Boolean remoteMode, Boolean isNetworkInterval, Integer networkInterval,
								   Boolean geofencePositioning, Integer nativeActivationTime, ProximiioApplication.AccelerometerMode accelerometerMode,
								   Boolean inputPositionCheck, Integer inputPositionMargin, Boolean extraBLEInputID, Boolean extraBLEUnregistered,
								   String[] unregisteredUUIDs, String[] unregisteredNamespaces, Boolean extraBLEInputPositionCheck, Integer extraBLENetworkInterval,
								   String _id, Integer maxBeaconDistance) {
		// Short-circuit order: a blank _id returns false before validateApplication runs, so
		// nothing is built or sent.
		return (validateString(_id) &&
				validateApplication(name, eddystones, iBeacons, alriRex, alriRexApiKey, alriRexApiKeySecret, nativePositioning, accuracy, bluetoothTrilateration, remoteMode, isNetworkInterval,
				networkInterval, geofencePositioning, nativeActivationTime, accelerometerMode, inputPositionCheck,
				inputPositionMargin, extraBLEInputID, extraBLEUnregistered, unregisteredUUIDs, unregisteredNamespaces, extraBLEInputPositionCheck, extraBLENetworkInterval,
				_id, maxBeaconDistance));
	}

	public boolean editDepartment(String name, ProximiioFloor parent, String[] tags, Boolean highlight, Boolean native_highlight, Boolean show_halo, Boolean parent_floor_highlight, Boolean auto_group, Boolean calculate_places, Double marker_color, JSONObject properties, String _id) {
		return (validateString(_id) && validateDepartment(name, parent, tags, highlight, native_highlight, show_halo, parent_floor_highlight, auto_group, calculate_places, marker_color, properties, _id));
	}

	public boolean editFloor(String name, String address, String info, ProximiioPlace parent, Integer level, JSONObject properties, String _id) {
		return (validateString(_id) && validateFloor(name, address, info, parent, level, properties, _id));
	}

	public boolean editGeofence(String name, ProximiioNetworkObject parent, double lat, double lon, double radius, String tag, JSONObject properties, String _id) {
		return (validateString(_id) && validateGeofence(name, parent, lat, lon, radius, tag, properties, _id));
	}

	public boolean editInput(String name, ProximiioDepartment parent, ProximiioInput.InputType type, double lat, double lon, ProximiioBLEDeviceFilter bleFilter, Double rssiThreshold, String _id, Boolean epsActive, Double epsRSSIThreshold, Boolean region, Double rssiThresholdEnter, Boolean rssiThresholdEnterEnable, Double timeout, JSONObject properties) {
		return (validateString(_id) && validateInput(name, parent, type, lat, lon, bleFilter, rssiThreshold, _id, epsActive, epsRSSIThreshold, region, rssiThresholdEnter, rssiThresholdEnterEnable, timeout, properties));
	}

	public boolean editPlace(String name, double city_radius, double lat, String address, String info, String[] tags, JSONObject properties, String _id) {
		return (validateString(_id) && validatePlace(name, city_radius, lat, address, info, tags, properties, _id));
	}

	public boolean editPrivacyZone(String name, ProximiioNetworkObject parent, double lat, double lon, double radius, String _id, JSONObject properties) {
		return (validateString(_id) && validatePrivacyZone(name, parent, lat, lon, radius, _id, properties));
	}

	/**
	 * Requests already forwarded are unaffected; only later add, edit and delete calls start
	 * returning false.
	 */
	public void setDestroying() {
		destroying = true;
	}

	/**
	 * Polygon geofence: the shape comes from coords, which need at least three two-value points,
	 * instead of from a centre and radius.
	 */
	public boolean addGeofence(String name, ProximiioNetworkObject parent, double[][] coords, String color, JSONObject properties) {
		return validateGeofence(name, parent, coords, color, properties, null);
	}

	/**
	 * Polygon privacy zone; the color slot of validatePrivacyZone is given null.
	 */
	public boolean addPrivacyZone(String name, JSONObject properties, ProximiioNetworkObject parent, double[][] coords) {
		return validatePrivacyZone(name, parent, coords, null, properties);
	}

	/**
	 * Polygon edits go straight to the validator with the given _id.
	 */
	public boolean editGeofence(String name, ProximiioNetworkObject parent, double[][] coords, String color, JSONObject properties, String _id) {
		return validateGeofence(name, parent, coords, color, properties, _id);
	}

	public boolean editPrivacyZone(String name, ProximiioNetworkObject parent, JSONObject properties, double[][] coords, String _id) {
		return validatePrivacyZone(name, parent, coords, _id, properties);
	}

	/**
	 * Trims each tag and drops the ones that end up empty, keeping order. For example, {" a ", "
	 * ", "b"} becomes {"a", "b"}, and a null array becomes an empty array.
	 */
	private String[] getTrimmedTags(String[] tags) {
		String[] trimmedTags = null;

		if (tags == null) {
			trimmedTags = new String[]{};
		} else {
			ArrayList<String> trimmedTagList = new ArrayList<>(Arrays.asList(tags));
			String tag;

			// The loop walks backwards so that removing index i does not shift the entries still
			// to be visited.
			for (int i = trimmedTagList.size() - 1; i >= 0; i--) {
				tag = trimmedTagList.get(i).trim();

				if (tag.equals("")) {
					trimmedTagList.remove(i);
				} else {
					trimmedTagList.set(i, tag);
				}
			}

			// Passing a zero-length array makes toArray allocate a String array of the right size.
			trimmedTags = trimmedTagList.toArray(new String[]{});
		}

		return trimmedTags;
	}

	/**
	 * Polygon counterpart of the circular validator. Latitude, longitude and radius are passed as
	 * zero, and the coordinate array defines the shape.
	 */
	private boolean validateGeofence(String name, ProximiioNetworkObject parent, double[][] coords, String color, JSONObject properties, String _id) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				if (validateCoordinates(coords, 3)) {
					success = true;

					// The color argument goes into the same constructor position that the circular
					// form fills with its tag.
					ProximiioNetworkObject geofence = new ProximiioGeofence(name, _id, (parent != null) ? parent.getID() : null, 0, 0, 0, coords, color, null, null, properties, null);

					geofence.setParent(parent);

					editNetworkObject(geofence);
				}
			}
		}

		return success;
	}

	/**
	 * Polygon privacy zone. It is built as a PRIVACY_ZONES area whose centre and radius are zero,
	 * with the coordinate array giving the shape.
	 */
	private boolean validatePrivacyZone(String name, ProximiioNetworkObject parent, double[][] coords, String color, JSONObject properties) {
		boolean success = false;

		if (!destroying) {
			if (validateString(name)) {
				if (validateCoordinates(coords, 3)) {
					success = true;

					ProximiioNetworkObject privacyZone = new ProximiioArea(color, (parent != null) ? parent.getID() : null, ProximiioNetworkObject.ObjectType.PRIVACY_ZONES, name, properties, 0, 0, 0, coords, false);

					privacyZone.setParent(parent);

					editNetworkObject(privacyZone);
				}
			}
		}

		return success;
	}
}
