/*
 * Turns a single BLE advertisement into a tracked device object and keeps that object's signal,
 * distance and timeout state up to date across later scans. getDevice parses the scan record and
 * builds an Eddystone, iBeacon or generic device, and update folds each later sighting into an
 * existing object. Each sighting with a known txPower adds one raw distance estimate to a list;
 * getDistance averages that list, adjusts it for the input's height and caches the result until
 * the next estimate arrives. A Runnable posted on the main-thread Handler acts as a timeout that
 * update pushes back on every sighting.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class ProximiioBLEDevice implements Parcelable {
    private String address;
    private int rssi;
    private String name;
    private long updatedAt;
    private Runnable runnable;
    public Handler handler;
    /**
     * Raw distance estimates in metres, one per sighting that had a txPower; they are kept until
     * clearAccuracies.
     */
    private ArrayList<Double> distances;
    /**
     * Cached result of getDistance; calculateAccuracy sets it back to null so the next read
     * recomputes it from the list.
     */
    private Double distance;
    /**
     * Cached by getProximity on first read, and overwritten with the other device's value by
     * update.
     */
    private Proximity proximity;
    private ProximiioInput input;
    public Integer txPower;
    public ProximiioInput.InputType type;
    private boolean found;
    private long scannedAt;
    /**
     * When false, getRSSI, getDistance and getProximity hide their values, though
     * getPrivateDistance still returns one.
     */
    private boolean open;
    private boolean misplaced;

    private static final double DEFAULT_SCANNER_HEIGHT = 1.0;

    public enum Proximity {
        UNKNOWN (0),
        IMMEDIATE (1),
        NEAR (2),
        FAR (3);

        /**
         * Indexes by position in declaration order, which matches each constant's value, so
         * fromInt(p.toInt()) returns p; anything outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        static public Proximity fromInt(int i){
            Proximity[] values = Proximity.values();
            return values[i];
        }

        private int value;

        Proximity(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * Adds one estimate only when rssi and txPower are both non-zero; a zero RSSI or a missing
     * txPower adds nothing.
     */
    private void calculateAccuracy() {
        double accuracy = 0.0;
        double ratio = 0.0;
        if (this.rssi != 0 && this.txPower != null && this.txPower != 0) {
            // Both values are normally negative dBm, so the ratio is positive. For example, rssi
            // -70 and txPower -59 give 1.186, and the power curve yields about 3.46 m; rssi -50
            // gives 0.847, and 0.847^10 is about 0.19 m.
            ratio = (double) this.rssi / (double) this.txPower;
            if (ratio < 1.0) {
                accuracy = Math.pow(ratio, 10);
            } else {
                accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            }

            // An infinite result is discarded, so it never reaches the average.
            if (!Double.isInfinite(accuracy)) {
                this.distance = null;
                this.distances.add(accuracy);
            }
        }
    }

    /**
     * Thresholds are in metres: below 0.5 is IMMEDIATE, 0.5 to 4.0 inclusive is NEAR, and above
     * that is FAR. A null or negative distance is UNKNOWN.
     */
    private static Proximity calculateProximity(Double dist) {
        Proximity proximity;

        if (dist == null || dist < 0) {
            proximity = Proximity.UNKNOWN;
        } else if (dist < 0.5) {
            proximity = Proximity.IMMEDIATE;
        } else if (dist <= 4.0) {
            proximity = Proximity.NEAR;
        } else {
            proximity = Proximity.FAR;
        }

        return proximity;
    }

    public enum LostReason {
        TIMED_OUT,
        INPUT_REMOVED,
        SCAN_STOP,
        APPLICATION_CHANGE,
    }

    /**
     * Walks the AD structures in order and keeps the first Eddystone frame or iBeacon it
     * recognises, so later structures in the same record are ignored.
     */
    public static ProximiioBLEDevice getDevice(BluetoothDevice device, int rssi, byte[] scanRecord, boolean open) {
        ProximiioBLEDevice proximiioDevice = null;
        ADPayloadParser tempParser = ADPayloadParser.getInstance();
        List<ADStructure> adStructures = tempParser.parse(scanRecord);
        String address = device.getAddress();
        String name = device.getName();

        for (ADStructure adStructure : adStructures) {
            if (adStructure instanceof Eddystone) {
                switch (((Eddystone) adStructure).getFrameType()) {
                    case UID:
                        EddystoneUID uid = (EddystoneUID) adStructure;
                        String namespace = uid.getNamespaceIdAsString();
                        String instanceID = uid.getInstanceIdAsString();
                        // A UID frame missing either ID builds no device, and the loop goes on to
                        // the next structure.
                        if (namespace != null && instanceID != null) {
                            proximiioDevice = new ProximiioEddystone(address, rssi, name, namespace, instanceID, uid.getTxPower(), open);
                        }
                        break;
                    case EID: {
                        EddystoneEID eid = (EddystoneEID) adStructure;
                        proximiioDevice = new ProximiioEddystone(address, rssi, name, eid.getEIDAsString(), eid.getTxPower(), open);
                        break;
                    }
                    case URL:
                        EddystoneURL url = (EddystoneURL) adStructure;
                        proximiioDevice = new ProximiioEddystone(address, rssi, name, url.getURL(), url.getTxPower(), open);
                        break;
                    case TLM: {
                        EddystoneTLM tlm = (EddystoneTLM) adStructure;
                        // There is no break here, so control falls into the empty default, which
                        // leaves the TLM device unchanged.
                        proximiioDevice = new ProximiioEddystone(address, rssi, name, tlm.getBatteryVoltage(), tlm.getBeaconTemperature(), tlm.getElapsedTime(), tlm.getAdvertisementCount(), open);
                    }
                    default:
                    /* pass */
                }
                if (proximiioDevice == null) {
                    continue;
                } else {
                    break;
                }
            } else if (adStructure instanceof IBeacon) {
                IBeacon ibeacon = (IBeacon) adStructure;
                proximiioDevice = new ProximiioIBeacon(address, rssi, name, ibeacon.getUUID(), ibeacon.getMajor(), ibeacon.getMinor(), ibeacon.getPower(), open);
                break;
            }
        }

        // A record with no recognised beacon structure still yields a device, identified only by
        // its address.
        if (proximiioDevice == null) {
            proximiioDevice = new ProximiioBLEDevice(address, rssi, name, open);
            proximiioDevice.type = ProximiioInput.InputType.GENERIC_BLE;
        }

        // The first estimate is recorded at creation, so a new device already has one distance
        // sample.
        if (proximiioDevice.hasDistance()) {
            proximiioDevice.calculateAccuracy();
        }

        return proximiioDevice;
    }

    public ProximiioBLEDevice(String address, int rssi, String name, boolean open) {
        this.address = address;
        this.rssi = rssi;
        this.name = name;
        this.open = open;
        this.updatedAt = System.nanoTime();
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = null;
        this.distances = new ArrayList<>();
    }

    /**
     * The base device has no beacon ID; equals then falls back to comparing addresses.
     */
    public String getID() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (o instanceof ProximiioBLEDevice) {
            ProximiioBLEDevice device = (ProximiioBLEDevice) o;
            String ID = device.getID();
            // Two devices are equal when the other device's non-null ID matches this one's ID;
            // otherwise they are equal when their addresses match.
            if (ID != null && ID.equals(this.getID())) {
                return true;
            }
            return getAddress().equals(device.getAddress());
        }
        return false;
    }

    /**
     * equals matches on either a shared ID or a shared address, so no single per-device key agrees
     * with it. All devices share one hash value.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        if (input != null) {
            return input.getName();
        }
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProximiioBLEDevice> CREATOR
            = new Parcelable.Creator<ProximiioBLEDevice>() {
        public ProximiioBLEDevice createFromParcel(Parcel in) {
            return new ProximiioBLEDevice(in);
        }

        public ProximiioBLEDevice[] newArray(int size) {
            return new ProximiioBLEDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.address);
        out.writeInt(this.rssi);
        out.writeString(this.name);
        out.writeLong(this.updatedAt);
        out.writeInt(this.distances.size());
        double[] distances_array = new double[this.distances.size()];
        for (int i = 0; i < this.distances.size(); i++) {
            distances_array[i] = this.distances.get(i);
        }
        out.writeDoubleArray(distances_array);
        if (this.distance != null) {
            out.writeInt(1);
            out.writeDouble(this.distance);
        } else {
            out.writeInt(0);
        }
        if (this.proximity != null) {
            out.writeInt(1);
            out.writeInt(this.proximity.toInt());
        } else {
            out.writeInt(0);
        }
        out.writeParcelable(this.input, flags);
        if (this.txPower != null) {
            out.writeInt(1);
            out.writeInt(this.txPower);
        } else {
            out.writeInt(0);
        }
        // type must be set before writing, since it is dereferenced here.
        out.writeInt(this.type.toInt());
        out.writeByte((byte) (found ? 1 : 0));

        out.writeLong(this.scannedAt);
        out.writeByte((byte) (this.open ? 1 : 0));
        out.writeByte((byte) (this.misplaced ? 1 : 0));
    }

    /**
     * Reads in the order writeToParcel writes; the handler and runnable are not part of the
     * parcel.
     */
    public ProximiioBLEDevice(Parcel in) {
        this.address = in.readString();
        this.rssi = in.readInt();
        this.name = in.readString();
        this.updatedAt = in.readLong();
        this.distances = new ArrayList<>();
        int l = in.readInt();
        double[] distances_array = new double[l];
        in.readDoubleArray(distances_array);
        for (int i = 0; i < l; i++) {
            this.distances.add(distances_array[i]);
        }
        if (in.readInt() != 0) {
            this.distance = in.readDouble();
        }
        if (in.readInt() != 0) {
            this.proximity = Proximity.fromInt(in.readInt());
        }
        this.input = in.readParcelable(ProximiioInput.class.getClassLoader());
        if (in.readInt() != 0) {
            this.txPower = in.readInt();
        }
        this.type = ProximiioInput.InputType.fromInt(in.readInt());
        this.found = (in.readByte() != 0);

        this.scannedAt = in.readLong();
        this.open = (in.readByte() != 0);
        this.misplaced = (in.readByte() != 0);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRSSI() {
        if (open) {
            return rssi;
        }
        return Integer.MIN_VALUE;
    }

    public String getName() {
        return name;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public boolean isFound() {
        return found;
    }

    /**
     * Returns the cached value when there is one. Otherwise it averages every stored estimate and
     * caches that. When an input is set, the distance is treated as a hypotenuse over the height
     * difference between the input and a scanner assumed at 1.0 m. For example, an average of 3.46
     * with input height 3.0 gives a difference of 2.0 and sqrt(11.97 - 4.0), about 2.82. An
     * average no larger than the height difference becomes 0.1.
     */
    private Double getDistance(boolean useHeight) {
        Double dist = null;

        if ((useHeight || open) && this.distance != null) {
            dist = this.distance;
        } else if ((useHeight || open) && !this.distances.isEmpty()) {
            double sum = 0.0;
            for (Double value : this.distances) {
                sum += value;
            }
            this.distance = sum / this.distances.size();

            // Project the averaged distance onto the scanner's horizontal plane
            if (this.input != null) {
                double heightDiff = Math.abs(this.input.getHeight() - DEFAULT_SCANNER_HEIGHT);

                if (this.distance > heightDiff) {
                    if (heightDiff != 0) {
                        this.distance = Math.sqrt(Math.pow(this.distance, 2.0) - Math.pow(heightDiff, 2.0));
                    }
                } else {
                    this.distance = 0.1;
                }
            }
            dist = this.distance;
        }

        return dist;
    }

    public Double getDistance() {
        return getDistance(false);
    }

    public Double getPrivateDistance() {
        return getDistance(true);
    }

    /**
     * Unlike hasDistance, which only checks for a txPower, this requires at least one stored
     * estimate.
     */
    public boolean actuallyHasDistance() {
        return !this.distances.isEmpty();
    }

    /**
     * The result is cached on the first call, so later distance changes do not alter it until
     * update replaces the field.
     */
    public Proximity getProximity() {
        if (open) {
            if (this.proximity == null) {
                proximity = calculateProximity(getDistance());
            }
            return proximity;
        } else {
            return Proximity.UNKNOWN;
        }
    }

    public ProximiioInput.InputType getType() {
        return this.type;
    }

    /**
     * For generic BLE devices, the filter's txPower is copied in, which lets later updates add
     * distance estimates.
     */
    public void setInput(ProximiioInput input) {
        this.input = input;
        if (this.type == ProximiioInput.InputType.GENERIC_BLE && input != null && input.getDeviceFilter() != null) {
            txPower = input.getDeviceFilter().getTxPower();
        }
    }

    public ProximiioInput getInput() {
        return this.input;
    }

    public void updateTime() {
        this.updatedAt = System.nanoTime();
    }

    /**
     * Elapsed milliseconds since construction or the last updateTime, using the monotonic nanoTime
     * clock.
     */
    public long updateDelta() {
        return (System.nanoTime() - this.updatedAt) / 1000000;
    }

    /**
     * The runnable is posted on the main looper and fires after delay ms unless update or destroy
     * removes it first.
     */
    public void setRunnable(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.handler.postDelayed(this.runnable, delay);
    }

    /**
     * Copies the newer sighting's signal values, adds a distance estimate, and restarts the
     * pending timeout so it fires delay ms after this sighting.
     */
    public void update(ProximiioBLEDevice device, long delay) {
        proximity = device.proximity;
        rssi = device.rssi;

        open = device.open;

        if (hasDistance()) {
            calculateAccuracy();
        }

        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    public void destroy() {
        // Cancels the pending timeout; if it has already fired or was never set, nothing is left
        // to remove.
        this.handler.removeCallbacks(runnable);
    }

    public void setMisplaced() {
        misplaced = true;
    }

    public boolean isMisplaced() { return misplaced; }

    public boolean hasDistance() {
        return txPower != null;
    }

    public void clearAccuracies() {
        this.distances.clear();
    }

    /**
     * Returns a copy, so callers cannot change the stored estimates.
     */
    public ArrayList<Double> getDistances() {
        return new ArrayList<>(distances);
    }

    public Integer getTxPower() {
        return txPower;
    }

    public static class Comparator implements java.util.Comparator<ProximiioBLEDevice> {
        /**
         * Sorts by ascending getDistance, with devices that have no distance (including null
         * devices) ordered after those that have one.
         */
        public int compare(ProximiioBLEDevice o1, ProximiioBLEDevice o2) {
            Double l = null;
            if (o1 != null) {
                l = o1.getDistance();
            }
            Double r = null;
            if (o2 != null) {
                r = o2.getDistance();
            }

            if (l != null && r != null) {
                if (l < r) {
                    return -1;
                } else if (l > r) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (l != null) {
                return -1;
            } else if (r != null) {
                return 1;
            } else {
                return 0;
            }

        }
    }

    public void setScannedAt() {
        this.scannedAt = System.nanoTime();
    }

    public long getScannedAt() {
        return this.scannedAt;
    }
}
