// Stand-in for the first-generation Flic library's button listener (see FlicManager.java): empty callbacks that a
// subclass overrides.
package io.flic.poiclib;

public class FlicButtonAdapter {
    public void onConnect(FlicButton button) {
    }

    public void onReady(FlicButton button) {
    }

    public void onDisconnect(FlicButton button, int flicError, boolean willReconnect) {
    }

    public void onConnectionFailed(FlicButton button, int status) {
    }

    public void onButtonUpOrDown(FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    }

    public void onButtonClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isClick, boolean isHold) {
    }
}
