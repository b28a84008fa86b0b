/*
 * Turns Flic 2 button events into app actions. A single click either confirms an accessory test or
 * posts a find notification and runs a test-report task. Holding the button for about 3 seconds
 * starts an alert. Press-down records the time in the static flicPressDown and schedules a check
 * on the static handler. Whichever of that check and the release first sees at least 2999 ms
 * elapsed calls startFlicAlert. When the app process is visible, startFlicAlert opens Tab to start
 * the alert. Otherwise, once per SOS mode, it notifies, marks SOS state in settings and runs
 * SendStartSosThread, which sends the alert request and stores the alert data returned.
 */
package com.sytaren.alerty.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.PrefManager;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.notifications.MessageNotifications;
import com.sytaren.alerty.settings.Contact;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.utils.PhoneTools;
import com.peldevo.library.utils.SysTools;

import eu.alerty.enterprise.R;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2ButtonListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Flic2Receiver extends Flic2ButtonListener {
    private static final String TAG = "FlicReceiver";
    private Context context;
    /**
     * Static, so all instances share it. The no-argument constructor binds it to the looper of the
     * thread that first loads this class.
     */
    private static Handler handler = new Handler();

    /**
     * Zero means no press is pending; otherwise it holds the wall-clock milliseconds of the last
     * press-down. It is shared by all instances.
     */
    private static long flicPressDown = 0;

    /**
     * Runs 3000 ms after a press-down. It rechecks that the press is still pending and at least
     * 2999 ms old, then clears flicPressDown so the release cannot start a second alert.
     */
    private Runnable flicTestHold = new Runnable() {
        @Override
        public void run() {
            if (flicPressDown > 0 && (System.currentTimeMillis() - flicPressDown) >= (3000 - 1)) {
                flicPressDown = 0;
                startFlicAlert(context);
            }
        }
    };

    /**
     * The context is kept for strings, activity starts, settings and the worker thread.
     */
    public Flic2Receiver(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onButtonClickOrHold(Flic2Button flic2Button, boolean wasQueued, boolean lastQueuedEvent, long timestamp, boolean isSingleClick, boolean isDoubleClick) {
        // The age is in milliseconds, since the timestamp is compared with
        // System.currentTimeMillis. A queued click 15 ms old is dropped, while one 5 ms old still
        // counts.
        long age = System.currentTimeMillis() - timestamp;
        if(isSingleClick && !(wasQueued && age >= 10)) {
            // During an accessory test, a click only reports success and sends nothing.
            if (AlertyApplication.testingAccessory) {
                if (AlertyApplication.accessoriesActivity != null) {
                    AlertyApplication.accessoriesActivity.doShowTestSuccessful();
                }
                return;
            }
            MessageNotifications.INSTANCE.create(context.getString(R.string.settings_accessories_flic_find));

            // The user id goes to FlicReceiver's task as its only string argument.
            String userId = String.valueOf(AlertySettingsMgr.getInstance(context).getUserID());
            FlicReceiver.AddFlicTestAsyncTask async = new FlicReceiver.AddFlicTestAsyncTask();
            async.execute(new String[]{userId});
        }
    }

    @Override
    public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueuedEvent, long timestamp, boolean isUp, boolean isDown) {
        long age = System.currentTimeMillis() - timestamp;
        // Queued up or down events older than 2 ms are ignored. For example, a queued press 3 ms
        // old neither starts nor cancels a hold.
        if (wasQueued && age > 2) {
            return;
        }

        if (isDown) {
            // The check is posted before the time is recorded, and both use the same 3000 ms
            // threshold.
            handler.postDelayed(flicTestHold, 3000);
            flicPressDown = System.currentTimeMillis();
        } else {
            // A release always cancels this instance's pending hold check.
            handler.removeCallbacks(flicTestHold);

            // Example: with a press at time t, the check fires at t+3000, starts the alert and
            // sets flicPressDown to 0, so a release at t+3500 takes the else branch. A release at
            // t+2999 that arrives before the check starts the alert from this branch instead.
            if (flicPressDown > 0 && (System.currentTimeMillis() - flicPressDown) >= (3000 - 1)) {
                Log.e("FLIC", "started by up: " + (System.currentTimeMillis() - flicPressDown));
                startFlicAlert(context);
            } else {
                // flicPressDown is reset on a short press and by the hold check's alert; after an
                // alert started here it stays set until the next press-down.
                flicPressDown = 0;
            }
        }
    }

    /**
     * Vibrates for one second and posts notification 1112 on channel_default6 with the find text.
     * It reuses that id, so a newer notification replaces an older one, and tapping it dismisses
     * it.
     */
    public void showNotification(Context context) {
        PhoneTools.doVibratePhone(context, 1000);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_default6", "Flic channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_default6")
                .setSmallIcon(R.drawable.ic_mandown)
                .setContentTitle(context.getString(R.string.app_name))
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.settings_accessories_flic_find)))
                .setContentText(context.getString(R.string.settings_accessories_flic_find));

        notificationManager.notify(1112, builder.build());
    }

    private void startFlicAlert(Context context) {
        if (AlertyApplication.testingAccessory) {
            if (AlertyApplication.accessoriesActivity != null) {
                AlertyApplication.accessoriesActivity.doShowTestSuccessful();
            }
            return;
        }

        // The process lifecycle is STARTED or RESUMED while at least one of the app's activities
        // is started.
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        Lifecycle.State currentState = lifecycle.getCurrentState();

        if(currentState == Lifecycle.State.STARTED || currentState == Lifecycle.State.RESUMED) {//If the user is in the app

            // The same extras as BootReceiver's timer start, but with the external-button source,
            // let Tab begin the alert itself.
            Intent sosIntent = new Intent(context, Tab.class);
            sosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sosIntent.putExtra("startalert", "1");
            sosIntent.putExtra("source", AppConstants.ALERT_SOURCE_EXTERNAL_BUTTON);
            context.startActivity(sosIntent);
        } else if (!AlertyApplication.hasSosModeBeenStarted) {//The user is outside the application currently
            MessageNotifications.INSTANCE.create(context.getString(R.string.avc_notification));
            AlertyApplication.hasSosModeBeenStarted = true;

            AlertySettingsMgr alertyMgr = AlertySettingsMgr.getInstance(context);
            // Discrete mode suppresses the 3 second vibration; the notification still appears.
            if (!alertyMgr.getIsDiscreteMode()) {
                PhoneTools.doVibratePhone(context, 3000);
            }

            AlertyApplication.hasSosModeBeenStarted = true;

            // Mark the SOS mode as started
            alertyMgr.setBoolean("isInSoSMode", true);
            alertyMgr.setBoolean("locked", true);
            alertyMgr.setBoolean("isFollowMeStarted", false);
            // Passing nulls clears any earlier alert data. The thread stores the new values only
            // if the server answers properly.
            alertyMgr.setAlert(null, null, null, null, null);


            // The request runs on a worker thread because Android forbids network access on the
            // main thread.
            SendStartSosThread sendStartSosThread = new SendStartSosThread();
            sendStartSosThread.start();
        }
    }

    class SendStartSosThread extends Thread {
        public SendStartSosThread(){
        }

        @Override
        public void run() {
            // Without a last known location, a fresh Location is used, whose latitude and
            // longitude are 0.0, so the request carries zero coordinates.
            Location location = ((AlertyApplication)AlertyApplication.getAppContext()).lastLocation;
            if(location == null) {
                location = new Location(LocationManager.GPS_PROVIDER);
            }

            DatabaseManager dbManager = ((AlertyApplication)AlertyApplication.getAppContext()).getDbManager();
            AlertySettingsMgr alertySettingsMgr = AlertySettingsMgr.getInstance(context);

            // Recipients start as the entries of the group whose id is stored as active_group_id.
            Contact[] contacts = dbManager.getAllGroupEntry(PrefManager.getInstance(null).getInt("active_group_id"));
            String userName = alertySettingsMgr.getUserName();

            // Collect group recipients
            if(alertySettingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS) {
                userName = dbManager.getSettingsUserName();
                Contact[] guardianContacts = dbManager.getAllGroupEntry(1);
                // Add guardian contacts to selected contacts
                if(guardianContacts != null && guardianContacts.length > 0) {
                    Contact[] contactsAll = new Contact[(contacts == null ? 0 : contacts.length) + guardianContacts.length];
                    if(contacts != null)
                        System.arraycopy(contacts, 0, contactsAll, 0, contacts.length);
                    System.arraycopy(guardianContacts, 0, contactsAll, (contacts == null ? 0 : contacts.length), guardianContacts.length);
                    contacts = contactsAll;
                }
            }

            String message = alertySettingsMgr.getEmergencyMessage();
            if(message == null) {
                // The default text has its _NAME_ placeholder replaced with the user name.
                message = context.getString(R.string.s_user_settings_alertmsg_default_hint).replace("_NAME_", userName);
            }

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Without an active or connecting network, nothing is sent and the alert data stays
            // cleared.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                // Locale.US keeps a dot as the decimal separator, and %f gives six decimals: a
                // latitude of 52.5 becomes 52.500000.
                String urlStr = String.format(Locale.US , URIConstantsPS.ALERTY_URL + "/wss/startalert.php?userid=%d&lang=%s&latitude=%f&longitude=%f", alertySettingsMgr.getUserID(), SysTools.getCurrentLanguageCode(), location.getLatitude(), location.getLongitude());
                // Add recipients
                if(contacts != null) {
                    String userPhoneNumber = alertySettingsMgr.getUserPhoneNumber();
                    // With no stored user number, the suffix test below lets every contact
                    // through.
                    if (userPhoneNumber == null) userPhoneNumber = "";
                    int contactIndex = 0;
                    for (Contact contact : contacts) {
                        if (contact != null && contact.getPhone() != null) {
                            // Spaces and plus signs are removed before encoding, so "+31 6 1234"
                            // becomes "3161234".
                            String contactPhonenumber = HttpHelper.getUtf8Encoded(contact.getPhone().replace(" ", "").replace("+", ""));
                            int minSize = Math.min(userPhoneNumber.length(), contactPhonenumber.length());

                            // The last minSize characters of the two numbers are compared, and a
                            // match is taken to be the user's own number and skipped. Example:
                            // user 31612345678 and contact 612345678 give a minSize of 9, the
                            // suffixes are equal, and the contact is skipped. A contact with an
                            // empty phone gives a minSize of 0 and is also skipped when the user
                            // number is set.
                            if (userPhoneNumber.isEmpty() || !userPhoneNumber.substring(userPhoneNumber.length() - minSize).contentEquals(contactPhonenumber.substring(contactPhonenumber.length() - minSize))) {
                                String contactName = HttpHelper.getUtf8Encoded(contact.getName());
                                // The index counts only contacts that are added, so the parameters
                                // run p1/n1, p2/n2 and so on without gaps.
                                contactIndex++;
                                urlStr += String.format("&p%d=%s&n%d=%s", contactIndex, contactPhonenumber, contactIndex, contactName);
                            }
                        }
                    }
                }

                // The message body also gets the coordinates with 14 decimals, for example "
                // 52.50000000000000 4.90000000000000".
                String extraMessage = String.format(Locale.US , " %.14f %.14f", location.getLatitude(), location.getLongitude());
                urlStr += String.format("&message=%s&name=%s", HttpHelper.getUtf8Encoded(message + extraMessage), HttpHelper.getUtf8Encoded(userName));

                // Any app type other than personal is sent as business.
                if(alertySettingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL)
                    urlStr += "&type=personal";
                else
                    urlStr += "&type=business";

                urlStr += String.format(Locale.US, "&source=%d", AppConstants.ALERT_SOURCE_EXTERNAL_BUTTON);
                // A null response is treated like malformed JSON, so it takes the same warning
                // path.
                String response = HttpHelper.getStringFromURL(urlStr);

                try {
                    if (response == null)
                        throw new JSONException("No response");
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws if alert, room or token is missing. optString returns an
                    // empty string for a missing voice or voicePhone.
                    String alertId = jsonObject.getString("alert");
                    String chatChannel = jsonObject.getString("room");
                    String chatAuthenticationToken = jsonObject.getString("token");
                    String voice = jsonObject.optString("voice");
                    String voicePhone = jsonObject.optString("voicePhone");

                    alertySettingsMgr.setAlert(alertId, chatChannel, chatAuthenticationToken, voice, voicePhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // no alert was opened: the home screen, when it is there, shows the network warning
                    if (AlertScreenPS.getInstance() != null) {
                        // Posting hands the warning to the screen's syncReceived handler instead
                        // of running it on this worker thread.
                        AlertScreenPS.getInstance().syncReceived.post(new Runnable() {
                            public void run() {
                                ((AlertScreenPS) AlertScreenPS.getInstance()).doShowNetworkErrorWarning();
                            }
                        });
                    }
                }
            }
        }
    }
}
