// Stand-in for the Flic 2 library's battery reading (see Flic2Manager.java).
package io.flic.flic2libandroid;

public class BatteryLevel {
    private final float voltage;

    BatteryLevel(float voltage) {
        this.voltage = voltage;
    }

    public float getVoltage() {
        return voltage;
    }
}
