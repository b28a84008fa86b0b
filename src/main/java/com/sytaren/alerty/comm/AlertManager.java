/*
 * Keeps a list of alerts, shows a banner for each through the presenter, and polls the alert
 * service about one alert per timer tick until it reports that alert closed. addAlert appends the
 * alert and starts a Timer if none is running. On the Timer thread, checkAlert queries the alert
 * at timerIndex, and its response callback either removes a closed alert with its banner or
 * advances the index. All list and index changes happen under the instance lock, and the timer is
 * cancelled once the list is empty.
 */
package com.sytaren.alerty.comm;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.incomingalert.IncomingAlertInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertManager {
    private ArrayList<AlertInfo> alerts = new ArrayList<AlertInfo>();
    private Timer timer;
    private int timerIndex = 0;                                 // Timer index in round robin query
    public AlertManagerPresenter delegate;                      // AlertsPresenter for adding/removing alarm banners

    /**
     * If the id is already listed, the existing entry is returned unchanged, so repeated calls
     * neither duplicate the alert nor add a second banner.
     */
    public synchronized AlertInfo addAlert(int alertId, int alertUserId, String userName, String message, String roomName, String token) {
        AlertInfo ai = getAlert(alertId);
        if (ai != null) {   // Already added
            return ai;
        }

        // Create a new alarm
        ai = new AlertInfo(alertId, alertUserId, userName, message, roomName, token);
        alerts.add(ai);

        // Add an alarm banner to the screen
        if (delegate != null) {
            delegate.addAlarmBanner(ai);
        }

        // Timer to check the status of the alerts
        if (timer == null) {
            timer = new Timer();
            timerIndex = 0;
            // The first poll runs after 1 second and then every 5 seconds, so with N alerts and
            // successful replies each alert is checked about once every 5*N seconds.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkAlert();
                }
            }, 1000, 5000);
        }

        return ai;
    }

    public synchronized AlertInfo getAlert(int alertId) {
        for (AlertInfo ai : alerts) {
            if (ai.alertId == alertId) {
                return ai;
            }
        }
        return null;
    }

    private synchronized void checkAlert() {
        if (alerts.isEmpty()) {
            return;
        }
        // Query round robin
        final AlertInfo alertInfo = alerts.get(timerIndex);
        Call<IncomingAlertInfo> callGetAlert = AlertScreenPS.getAlertyService().getAlertInfo(String.valueOf(alertInfo.alertId));
        callGetAlert.enqueue(new Callback<IncomingAlertInfo>() {
            @Override
            public void onResponse(Call<IncomingAlertInfo> call, Response<IncomingAlertInfo> response) {
              synchronized (AlertManager.this) {
                // The alert may already be gone if another request for it, sent while this one was
                // pending, reported it closed.
                if (!alerts.contains(alertInfo)) {
                    return;
                }
                boolean isClosed = false;
                if(response.body() != null) {
                    String closedTime = response.body().alertInfo.getClosed();
                    // A closed value that is empty or is the text "null" counts as still open.
                    isClosed = closedTime.length() > 0 && !closedTime.contentEquals("null");
                }
                if(isClosed) {
                    // Closed, remove alarm banner
                    if (delegate != null) {
                        delegate.removeAlarmBanner(alertInfo);
                    }
                    alerts.remove(alertInfo);
                    if (alerts.size() == 0) {
                        // No more alarms to handle from the list - cancel timer
                        timer.cancel();
                        timer = null;
                    } else {
                        // Removal shifts the later entries down, so the index restarts at 0 to
                        // stay in range.
                        timerIndex = 0;
                    }
                } else {
                    // Round robin: with 3 alerts, index 2 becomes (2+1)%3 = 0.
                    timerIndex = (timerIndex + 1) % alerts.size();
                }

              }
            }

            @Override
            public void onFailure(Call<IncomingAlertInfo> call, Throwable t) {
            }
        });
    }

}
