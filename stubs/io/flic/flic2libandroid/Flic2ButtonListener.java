// Stand-in for the Flic 2 library's button listener (see Flic2Manager.java): empty callbacks that a subclass
// overrides.
package io.flic.flic2libandroid;

public abstract class Flic2ButtonListener {
    public Flic2ButtonListener() {
    }

    public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) {
    }

    public void onButtonClickOrHold(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold) {
    }
}
