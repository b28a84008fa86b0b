/*
 * Models a tree of network objects: each node has an id, an ObjectType, a parent link and children
 * grouped by type. Nodes convert to and from JSON through ProximiioJSONHelper, and to and from a
 * Parcel. Parceling one node writes the whole connected tree, with the parent nested before the
 * children. A static set of already-written nodes, cleared when the outermost writeToParcel
 * returns, keeps any node from being written twice. The Parcel constructor reads in the same order
 * and rebuilds the links in both directions.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProximiioNetworkObject implements Parcelable {
    private static final String TAG = "ProximiioNetworkObject";

    public enum ObjectType {
        PLACES(0),
        FLOORS(1),
        DEPARTMENTS(2),
        INPUTS(3),
        GEOFENCES(4),
        PRIVACY_ZONES(5);

        private int value;

        ObjectType(int value) {
            this.value = value;
        }

        /**
         * Picks the constant by its position in values(), which equals value for every constant
         * here; an int outside 0..5 throws ArrayIndexOutOfBoundsException.
         */
        public static ObjectType fromInt(int i) {
            ObjectType[] objectTypes = ObjectType.values();
            return objectTypes[i];
        }

        public int toInt() {
            return value;
        }
    }

    public static final int MAX_PARENTS = 3;

    private String id;
    private ObjectType type;
    private String parentID;
    private ProximiioNetworkObject parent;
    private String name;
    private String description;
    private String extraDescription;
    /**
     * Direct children keyed by type; a key appears only once addChild has added a child of that
     * type.
     */
    private HashMap<ObjectType, ArrayList<ProximiioNetworkObject>> children;
    private JSONObject metadata;

    // Parcelable
    private static HashSet<ProximiioNetworkObject> PARCEL_OBJECTS = new HashSet<>();
    /**
     * PARCEL_OBJECTS holds every node written during the current top-level writeToParcel, and
     * PARCEL_BEGIN is true while that call runs; being static, both are shared by all instances
     * and threads.
     */
    private static boolean PARCEL_BEGIN = false;

    /**
     * Reads exactly what writeToParcel writes, in order: id, type, parentID, name, description,
     * extraDescription, metadata flag and string, parent flag and nested parent, then the children
     * array.
     */
    public ProximiioNetworkObject(Parcel in) {
        id = in.readString();
        type = ObjectType.fromInt(in.readInt());
        parentID = in.readString();
        name = in.readString();
        description = in.readString();
        extraDescription = in.readString();
        if (in.readByte() != 0) {
            try {
                metadata = new JSONObject(in.readString());
            } catch (JSONException e) {
                // Unparseable metadata leaves metadata null while the rest of the object still
                // loads.
                Log.w(TAG, "Failed to parse parcel!", e);
            }
        }
        // A parent is present only if the writer had not written it yet; the parent's own child
        // array then skipped this node, so it is added to the parent here.
        if (in.readByte() != 0) {
            parent = in.readParcelable(ProximiioNetworkObject.class.getClassLoader());
            parent.addChild(this);
        }
        if (this.children == null) {
            this.children = new HashMap<>();
        }
        // Each child was written after this node was marked as written, so it carries no parent
        // and is linked back here.
        for (Parcelable parcel : in.readParcelableArray(ProximiioNetworkObject.class.getClassLoader())) {
            if (parcel instanceof ProximiioNetworkObject) {
                ProximiioNetworkObject proximiioNetworkObject = (ProximiioNetworkObject) parcel;
                proximiioNetworkObject.setParent(this);
                addChild(proximiioNetworkObject);
            }
        }
    }

    /**
     * Returns null when rawJSON is null or not valid JSON, and for PRIVACY_ZONES, which has no
     * case.
     */
    public static ProximiioNetworkObject fromJSON(String rawJSON, ObjectType type) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(rawJSON);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        ProximiioNetworkObject result;
        switch (type) {
            case PLACES:
                result = ProximiioJSONHelper.getPlace(jsonObject);
                break;
            case FLOORS:
                result = ProximiioJSONHelper.getFloor(jsonObject);
                break;
            case DEPARTMENTS:
                result = ProximiioJSONHelper.getDepartment(jsonObject);
                break;
            case INPUTS:
                result = ProximiioJSONHelper.getInput(jsonObject);
                break;
            case GEOFENCES:
                result = ProximiioJSONHelper.getGeofence(jsonObject);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public ProximiioNetworkObject(String id, String parentID, ObjectType type, String name, JSONObject metadata) {
        this.id = id;
        this.name = name;
        this.parentID = parentID;
        this.type = type;
        this.metadata = metadata;

        children = new HashMap<>();
    }

    /**
     * Adds without a duplicate check and leaves the child's parent link unchanged.
     */
    public void addChild(ProximiioNetworkObject child) {
        ArrayList<ProximiioNetworkObject> list = children.get(child.getType());
        if (list == null) {
            list = new ArrayList<>();
            children.put(child.getType(), list);
        }
        list.add(child);
    }

    /**
     * Equal ids mean equal nodes, whatever the type; removeChild and the parcel bookkeeping match
     * on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProximiioNetworkObject) {
            return id.equals(((ProximiioNetworkObject) obj).id);
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Collects descendants at every depth; with no types it returns them all. The filter only
     * decides what is added, not where the walk goes, so a place's getAllChildren(DEPARTMENTS)
     * still reaches departments under its floors.
     */
    public ArrayList<ProximiioNetworkObject> getAllChildren(ObjectType... types) {
        HashSet<ObjectType> hashSet = new HashSet<>(types.length);
        Collections.addAll(hashSet, types);
        ArrayList<ProximiioNetworkObject> result = new ArrayList<>();
        return getAllChildren(result, this, hashSet);
    }

    /**
     * Direct children only; with no types all of them are returned.
     */
    public ArrayList<ProximiioNetworkObject> getChildren(ObjectType... types) {
        ArrayList<ProximiioNetworkObject> result = new ArrayList<>();
        if (types.length == 0) {
            for (ArrayList<ProximiioNetworkObject> objects : children.values()) {
                result.addAll(objects);
            }
        } else {
            for (ObjectType type : types) {
                ArrayList<ProximiioNetworkObject> objects = children.get(type);
                if (objects != null) {
                    result.addAll(objects);
                }
            }
        }
        return result;
    }

    /**
     * Joins the two parts with a comma: "Lobby" and "Wing A" give "Lobby, Wing A", only "Wing A"
     * gives "Wing A", and null comes back when the result is empty.
     */
    public String getDescription() {
        StringBuilder stringBuilder = new StringBuilder();
        if (description != null) {
            stringBuilder.append(description);
        }
        if (extraDescription != null) {
            if (description != null) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(extraDescription);
        }
        return stringBuilder.length() != 0 ? stringBuilder.toString() : null;
    }

    public String getID() {
        return id;
    }

    /**
     * Casts to the subclass matching type, so type must agree with the runtime class;
     * PRIVACY_ZONES gives null.
     */
    public String getJSON() {
        JSONObject jsonObject;
        switch (type) {
            case PLACES:
                jsonObject = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace) this);
                break;
            case FLOORS:
                jsonObject = ProximiioJSONHelper.getFloorJSON((ProximiioFloor) this);
                break;
            case DEPARTMENTS:
                jsonObject = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment) this);
                break;
            case INPUTS:
                jsonObject = ProximiioJSONHelper.getInputJSON((ProximiioInput) this);
                break;
            case GEOFENCES:
                jsonObject = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence) this);
                break;
            default:
                jsonObject = null;
                break;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    public ProximiioNetworkObject getParent() {
        return parent;
    }

    public String getParentID() {
        return parentID;
    }

    /**
     * The array has length maxCount, nearest parent first, with nulls past the top of the chain; a
     * department under a floor under a place with maxCount 3 gives floor, place, null.
     */
    public ProximiioNetworkObject[] getParents(int maxCount) {
        return getParents(maxCount, 0, new ProximiioNetworkObject[maxCount], this);
    }

    public ObjectType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Mirrors writeMultidimensionalDoubleArray: a length, -1 meaning null, then that many double
     * arrays.
     */
    public double[][] readMultidimensionalDoubleArray(Parcel in) {
        double[][] result = null;
        int length = in.readInt();
        if (length >= 0) {
            result = new double[length][];
            for (int i = 0; i < length; i++) {
                result[i] = in.createDoubleArray();
            }
        }
        return result;
    }

    /**
     * ArrayList.remove matches by equals, so the first child with the same id goes; its parent
     * link stays.
     */
    public void removeChild(ProximiioNetworkObject child) {
        ArrayList<ProximiioNetworkObject> list = children.get(child.getType());
        if (list != null) {
            list.remove(child);
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    public void setParent(ProximiioNetworkObject parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(name);
        if (description != null) {
            stringBuilder.append(", ");
            stringBuilder.append(description);
        }
        if (extraDescription != null) {
            stringBuilder.append(", ");
            stringBuilder.append(extraDescription);
        }
        return stringBuilder.toString();
    }

    /**
     * Copies parentID, name and metadata, never description. When this parentID is null or
     * differs, the node leaves its old parent and extraDescription is cleared. The result is true
     * only for a real change: null to null gives false yet still detaches, "a" to "b" gives true,
     * "a" to "a" gives false and keeps the parent.
     */
    public boolean update(ProximiioNetworkObject other) {
        boolean isParentChanged = false;
        if (parentID == null || !parentID.equals(other.parentID)) {
            isParentChanged = parentID != null || other.parentID != null;
            if (parent != null) {
                parent.removeChild(this);
                parent = null;
            }
            extraDescription = null;
        }
        parentID = other.parentID;
        name = other.name;
        metadata = other.metadata;
        return isParentChanged;
    }

    public void writeMultidimensionalDoubleArray(Parcel dest, double[][] array) {
        if (array != null) {
            dest.writeInt(array.length);
            for (double[] a : array) {
                dest.writeDoubleArray(a);
            }
        } else {
            dest.writeInt(-1);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the outermost call, not the nested writes of parents and children, clears the
        // shared state at the end.
        boolean isRoot = !PARCEL_BEGIN;
        if (!PARCEL_BEGIN) {
            PARCEL_BEGIN = true;
        }
        // Marked before parent and children are written so that they skip this node.
        PARCEL_OBJECTS.add(this);
        dest.writeString(id);
        dest.writeInt(type.toInt());
        dest.writeString(parentID);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(extraDescription);
        if (metadata != null) {
            dest.writeByte((byte) 1);
            dest.writeString(metadata.toString());
        } else {
            dest.writeByte((byte) 0);
        }
        if (parent != null && !PARCEL_OBJECTS.contains(parent)) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(parent, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        ArrayList<ProximiioNetworkObject> childrenToSave = new ArrayList<>();
        for (Map.Entry<ObjectType, ArrayList<ProximiioNetworkObject>> entry : children.entrySet()) {
            for (ProximiioNetworkObject child : entry.getValue()) {
                if (!PARCEL_OBJECTS.contains(child)) {
                    childrenToSave.add(child);
                }
            }
        }
        dest.writeParcelableArray(childrenToSave.toArray(new Parcelable[0]),0);
        if (isRoot) {
            PARCEL_OBJECTS.clear();
            PARCEL_BEGIN = false;
        }
    }

    private static ProximiioNetworkObject[] getParents(int maxCount, int i, ProximiioNetworkObject[] parents, ProximiioNetworkObject inner) {
        ProximiioNetworkObject parent = inner.getParent();
        if (parent != null) {
            parents[i] = parent;
            ++i;
            if (i < maxCount) {
                parents = ProximiioNetworkObject.getParents(maxCount, i, parents, parent);
            }
        }
        return parents;
    }

    /**
     * Adds the matching child lists of inner, then descends into every child, matched or not.
     */
    private static ArrayList<ProximiioNetworkObject> getAllChildren(ArrayList<ProximiioNetworkObject> result,
                                                                    ProximiioNetworkObject inner,
                                                                    HashSet<ObjectType> types) {
        for (Map.Entry<ObjectType, ArrayList<ProximiioNetworkObject>> entry : inner.children.entrySet()) {
            if (types.isEmpty() || types.contains(entry.getKey())) {
                result.addAll(entry.getValue());
            }
            for (ProximiioNetworkObject child : entry.getValue()) {
                ProximiioNetworkObject.getAllChildren(result, child, types);
            }
        }
        return result;
    }
}
