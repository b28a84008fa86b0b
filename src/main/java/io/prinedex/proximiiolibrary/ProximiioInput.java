/*
 * Models one positioning input source of a given InputType at a latitude/longitude, with a BLE
 * device filter, a height, and three on/off flags, each paired with a threshold. The public
 * constructor and update both go through init, which fills any null boxed option from the static
 * defaults and sets the description from the type. Instances cross component boundaries as
 * Parcelables: writeToParcel and the private Parcel constructor must keep the same field order,
 * after the superclass state. Department, floor and place are found by walking the parent chain.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProximiioInput extends ProximiioNetworkObject {

	/**
	 * Each constant carries a 1-based code, and that code is what goes into a Parcel.
	 */
	public enum InputType {
		IBEACON(1),
		EDDYSTONE(2),
		CUSTOM(3),
		GENERIC_BLE(4);

		private final int value;

		private InputType(int val) {
			value = val;
		}

		public int toInt() {
			return value;
		}

		public static InputType fromInt(int val) {
			// Maps a code back through ordinal order, so the constants must stay declared in code
			// order. For example, 2 becomes values()[1], which is EDDYSTONE. A code outside 1..4
			// throws ArrayIndexOutOfBoundsException.
			return InputType.values()[val-1];
		}
	}

	public final static double DEFAULT_HEIGHT = 2;
	/**
	 * The other defaults are public and non-final, so changing them affects inputs built
	 * afterwards. The unassigned threshold defaults start at 0.0.
	 */
	public static boolean DEFAULT_FIX_POSITION = false;
	public static double DEFAULT_FIX_POSITION_THRESHOLD;
	public static boolean DEFAULT_FIX_LEVEL = false;
	public static double DEFAULT_FIX_LEVEL_THRESHOLD;
	public static boolean DEFAULT_TRANSITIONAL = false;
	public static double DEFAULT_TRANSITIONAL_THRESHOLD;

	private InputType type;
	private double lat;
	private double lon;
	private ProximiioBLEDeviceFilter deviceFilter;

	private double height;
	private boolean fixPosition = DEFAULT_FIX_POSITION;
	private double fixPositionThreshold  = DEFAULT_FIX_POSITION_THRESHOLD;
	private boolean fixLevel = DEFAULT_FIX_LEVEL;
	private double fixLevelThreshold = DEFAULT_FIX_LEVEL_THRESHOLD;
	private boolean transitional = DEFAULT_TRANSITIONAL;
	private double transitionalThreshold = DEFAULT_TRANSITIONAL_THRESHOLD;


	/**
	 * Boxed parameters let callers pass null to mean "use the current default". Each default is
	 * read at call time, not at class load.
	 */
	private void init(InputType inputType, double latitude, double longitude, ProximiioBLEDeviceFilter filter, Double height, Boolean fixPosition, Double fixPositionThreshold, Boolean fixLevel, Double fixLevelThreshold, Boolean transitional, Double transitionalThreshold) {
		this.type = inputType;
		this.lat = latitude;
		this.lon = longitude;
		this.deviceFilter = filter;

		// Missing values fall back to the defaults
		this.height = height != null ? height : DEFAULT_HEIGHT;
		this.fixPosition = fixPosition != null ? fixPosition : DEFAULT_FIX_POSITION;
		this.fixPositionThreshold = fixPositionThreshold != null ? fixPositionThreshold : DEFAULT_FIX_POSITION_THRESHOLD;
		this.fixLevel = fixLevel != null ? fixLevel : DEFAULT_FIX_LEVEL;
		this.fixLevelThreshold = fixLevelThreshold != null ? fixLevelThreshold : DEFAULT_FIX_LEVEL_THRESHOLD;
		this.transitional = transitional != null ? transitional : DEFAULT_TRANSITIONAL;
		this.transitionalThreshold = transitionalThreshold != null ? transitionalThreshold : DEFAULT_TRANSITIONAL_THRESHOLD;

		// The description is the lowercased constant name. For example, GENERIC_BLE gives
		// "generic_ble".
		setDescription(type.toString().toLowerCase());
	}

	public ProximiioInput(String id, String name, String parentId, InputType inputType, double latitude, double longitude, ProximiioBLEDeviceFilter filter, Double height, Boolean fixPosition, Double fixPositionThreshold, Boolean fixLevel, Double fixLevelThreshold, Boolean transitional, Double transitionalThreshold, JSONObject jsonObject) {
		// Registers the object as an INPUTS network object before init sets the input-specific
		// fields.
		super(parentId, name, ObjectType.INPUTS, id, jsonObject);
		init(inputType, latitude, longitude, filter, height, fixPosition, fixPositionThreshold, fixLevel, fixLevelThreshold, transitional, transitionalThreshold);
	}

	/**
	 * ProximiioDepartment containing the input
	 */
	public ProximiioDepartment getDepartment() {
		// The cast assumes the direct parent is a department and throws ClassCastException
		// otherwise.
		return (ProximiioDepartment) super.getParent();
	}

	public boolean isFixPosition() {
		return fixPosition;
	}

	public void setFixPosition(boolean fixPosition) {
		this.fixPosition = fixPosition;
	}

	public double getFixPositionThreshold() {
		return fixPositionThreshold;
	}

	public void setFixPositionThreshold(double fixPositionThreshold) {
		this.fixPositionThreshold = fixPositionThreshold;
	}

	public boolean isFixLevel() {
		return fixLevel;
	}

	public void setFixLevel(boolean fixLevel) {
		this.fixLevel = fixLevel;
	}

	public double getFixLevelThreshold() {
		return fixLevelThreshold;
	}

	public void setFixLevelThreshold(double fixLevelThreshold) {
		this.fixLevelThreshold = fixLevelThreshold;
	}

	public boolean isTransitional() {
		return transitional;
	}

	public void setTransitional(boolean transitional) {
		this.transitional = transitional;
	}

	public double getTransitionalThreshold() {
		return transitionalThreshold;
	}

	public void setTransitionalThreshold(double transitionalThreshold) {
		this.transitionalThreshold = transitionalThreshold;
	}

	public ProximiioPlace getPlace() {
		// Takes index 2 of a three-entry parent array, so it depends on the hierarchy being
		// exactly this deep.
		return (ProximiioPlace)((ProximiioNetworkObject[])getParents(3))[2]; // parents: department, floor, place
	}

	public ProximiioFloor getFloor() {
		return (ProximiioFloor)((ProximiioNetworkObject[])getParents(2))[1]; // parents: department, floor
	}

	public ProximiioBLEDeviceFilter getDeviceFilter() {
		return deviceFilter;
	}

	public double getHeight() {
		return height;
	}

	public InputType getInputType() {
		return type;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	@Override
	public boolean update(ProximiioNetworkObject input) {
		if (input instanceof ProximiioInput) {
			ProximiioInput in = (ProximiioInput)input;
			// Copies every field from the other input. Its options are primitives autoboxed to
			// non-null, so no default is applied here. A non-input argument skips this copy and
			// only reaches the superclass update.
			this.init(((ProximiioInput) input).type, ((ProximiioInput) input).lat, ((ProximiioInput) input).lon, ((ProximiioInput) input).deviceFilter, in.height, in.fixPosition, in.fixPositionThreshold, in.fixLevel, in.fixLevelThreshold, in.transitional, in.transitionalThreshold);
		}

		return super.update(input);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Booleans are written as 1/0 ints and the type as its 1-based code. The read order in the
		// Parcel constructor must mirror this sequence exactly.
		out.writeInt(type.toInt());
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeParcelable(deviceFilter, flags);
		out.writeDouble(height);
		out.writeInt(fixPosition ? 1 : 0);
		out.writeDouble(fixPositionThreshold);
		out.writeInt(fixLevel ? 1 : 0);
		out.writeDouble(fixLevelThreshold);
		out.writeInt(transitional ? 1 : 0);
		out.writeDouble(transitionalThreshold);
	}

	public static final Parcelable.Creator<ProximiioInput> CREATOR = new Parcelable.Creator<ProximiioInput>() {
		public ProximiioInput createFromParcel(Parcel in) {
			return new ProximiioInput(in);
		}

		public ProximiioInput[] newArray(int size) {
			return new ProximiioInput[size];
		}
	};

	private ProximiioInput(Parcel in) {
		super(in);
		type = InputType.fromInt(in.readInt());
		lat = in.readDouble();
		lon = in.readDouble();
		// The filter's own class loader is needed so the nested Parcelable can be recreated.
		deviceFilter = in.readParcelable(ProximiioBLEDeviceFilter.class.getClassLoader());
		height = in.readDouble();
		// Any nonzero int is read as true, matching the 1/0 written above.
		fixPosition = in.readInt() != 0;
		fixPositionThreshold = in.readDouble();
		fixLevel = in.readInt() != 0;
		fixLevelThreshold = in.readDouble();
		transitional = in.readInt() != 0;
		transitionalThreshold = in.readDouble();
	}
}
