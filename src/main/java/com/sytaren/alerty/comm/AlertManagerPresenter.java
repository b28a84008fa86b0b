package com.sytaren.alerty.comm;

// Interface for adding/removing alarm banners
public interface AlertManagerPresenter {
    /**
     * Called from addAlert each time a new alert is added.
     */
    public void addAlarmBanner(AlertInfo alertInfo);
    /**
     * Called from the network callback thread once the server reports the alert closed.
     */
    public void removeAlarmBanner(AlertInfo alertInfo);
}
