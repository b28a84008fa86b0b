/*
 * Turns Firebase Cloud Messaging traffic into notifications, activity launches and backend calls.
 * When Firebase issues a token, it is sent to the server with the device IMEI and an app-type
 * label through a Retrofit client built on demand. Each incoming data message is dispatched on its
 * "session" field: a URL opens a follow-me notification, the literal "alarm" posts an alarm
 * notification, JSON carries a "command" (ping, voipalarm, incoming, missed, rejectcall,
 * alertend), and no session posts a plain notification. Most notifications share NOTIFICATION_ID,
 * so a new one replaces the one shown, while call notifications use NOTIFICATION_CALL_ID so they
 * can be cancelled on their own. Static instance fields of other screens decide whether an event
 * goes to an open screen or to a notification.
 */
package com.sytaren.alerty.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.ContactsVideoCall;
import com.sytaren.alerty.FollowMeActivity;
import com.sytaren.alerty.IncomingCallDialog;
import com.sytaren.alerty.Tab;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.incomingalert.IncomingAlertActivity;
import com.sytaren.alerty.receivers.IncomingNotificationDismissReceiver;
import com.sytaren.alerty.retrofit.AlertyService;

import eu.alerty.enterprise.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AlertyFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = "AlertyFirebaseMS";
    /**
     * Channel used by the missed-call, alert-end, alarm and plain notifications; this class never
     * creates it, so its sound and importance come from wherever it is registered.
     */
    public static final String CHANNEL_DEFAULT = "channel_default6";
    /**
     * Created in showIncomingCall on Android 10 and later with a silent sound, so the call
     * notification vibrates and lights up without playing a tone.
     */
    public static final String CHANNEL_CALL = "channel_call";
    public static final String CHANNEL_ALARM = "channel_alarm";
    public static final String CHANNEL_MANDOWN = "channel_mandown";
    /**
     * Kept apart from NOTIFICATION_ID so the "missed" command can cancel a ringing call
     * notification without removing any other notification.
     */
    public static final int NOTIFICATION_CALL_ID = 1114;
    /**
     * Shared by every non-call notification; notify with an ID already shown replaces that
     * notification, so only the latest of them is visible.
     */
    public static final int NOTIFICATION_ID = 1113;
    /**
     * Channel for the voipalarm notification built in startIncomingAlertDialog.
     */
    public static final String CHANNEL_INCOMING_ALARM = "channel_incoming_alarm";

    /**
     * Builds a fresh OkHttp client and Retrofit instance on every call, with 60-second connect and
     * read timeouts, the base URL from URIConstantsPS and Gson for bodies. Nothing is cached, so
     * each token upload or keepalive pays the setup cost.
     */
    private AlertyService getAlertyService() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.readTimeout(60, TimeUnit.SECONDS);
        b.connectTimeout(60, TimeUnit.SECONDS);
        OkHttpClient backend = b.build();
        Retrofit webService = new Retrofit.Builder()
                .baseUrl(URIConstantsPS.URL_ALERTY)
                .addConverterFactory(GsonConverterFactory.create())
                .client(backend)
                .build();

        return webService.create(AlertyService.class);
    }

    /**
     * Uploads the token together with the IMEI and a channel label derived from the stored app
     * type.
     */
    private void registerFCMToken(String token) {
        String imei = AlertyApplication.getIMEI();

        int apptype = AlertySettingsMgr.getInstance(getBaseContext()).getAppType();
        String channel_name;
        // Only app type 0 maps to "business"; any other value, for example 1 or 2, maps to
        // "personal".
        if(apptype==0)
            channel_name="business";
        else
            channel_name="personal";

        Call<Void> call = getAlertyService().storeToken(token, imei, channel_name);
        // enqueue runs the request on OkHttp's own threads and returns at once; both callbacks are
        // empty, so the outcome has no effect on the app.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                 } 

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                
            }
        });

    }

    /**
     * Firebase calls this when a token is first issued or rotated; the token is forwarded straight
     * to the backend.
     */
    @Override
 public void onNewToken(String token) {
    super.onNewToken(token);

    registerFCMToken(token);

}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the data payload is read; "message" is the text shown to the user and "session"
        // selects the branch.
        Map<String, String> msgdata = remoteMessage.getData();
        String msg = msgdata.get("message");
        String sessionmsg = msgdata.get("session");

        // A null or empty session falls through to the plain-notification branch at the end.
        if (sessionmsg != null && sessionmsg.length()>0) {
            if (sessionmsg.startsWith("http://") || sessionmsg.startsWith("https://")) {
                showFollowMe(msg, sessionmsg);
                return;
            }

            if(sessionmsg.contentEquals("alarm")) {
                showTwilioAlarm(msg);
                return;
            }

            try {
                // getString and getInt throw JSONException when a key is missing or of the wrong
                // type; the catch below then drops the whole message.
                JSONObject data = new JSONObject(sessionmsg);

                String command = data.getString("command");
                // startsWith, not equality, so "ping42" matches and substring(4) passes "42" on as
                // the user id.
                if (command.startsWith("ping")) {
                    // the user id follows the "ping" prefix
                    runSynchronThread(command.substring(4));

                } else if(command.contentEquals("voipalarm")) {
                    // Every key read here must be present; if any is missing, the exception fires
                    // before the alert dialog or notification is created.
                    int alert = data.getInt("alert");
                    String name = data.getString("name");
                    startIncomingAlertDialog(alert,data.getInt("user"),msg,data.getString("room"),name,data.getString("token"));
                } else if(command.contentEquals("incoming")) {
                    String incomingname = data.getString("name");
                    String senderid = data.getString("user");
                    String roomname = data.getString("room");
                    String token = data.getString("token");

                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                    // context, which has no task of its own. Below Android 10 this intent is
                    // started directly; on newer versions only its extras are copied into
                    // notification intents.
                    Intent intent  = new Intent(getApplicationContext(), IncomingCallDialog.class);
                    intent.putExtra("message", msg);
                    intent.putExtra("room",roomname);
                    intent.putExtra("token",token);
                    intent.putExtra("user",senderid);
                    intent.putExtra("name",incomingname);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    showIncomingCall(intent,msg);
                } else if(command.contentEquals("missed")) {
                    // An open IncomingCallDialog handles the missed state itself; otherwise the
                    // ringing call notification under NOTIFICATION_CALL_ID is removed. In both
                    // cases the missed-call notification below is posted.
                    if(IncomingCallDialog.instance!=null) {
                        IncomingCallDialog.instance.showMissedCall();
                    } else {
                        mNotificationManager.cancel(NOTIFICATION_CALL_ID);
                    }

                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
                    // for the same Tab intent, so stale extras are not reused. FLAG_IMMUTABLE
                    // declares the mutability that recent Android versions require.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                            new Intent(this, Tab.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    String incomingname = data.getString("name");
                    // The format string receives the caller's name as its single argument.
                    String message = String.format(getString(R.string.incoming_call_missed), incomingname);

                    Uri soundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // Defaults 6 is DEFAULT_VIBRATE (2) plus DEFAULT_LIGHTS (4); the sound is set
                    // explicitly to the default notification tone. On Android 8 and later the
                    // channel settings govern instead.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, CHANNEL_DEFAULT)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setDefaults(6)
                                    .setAutoCancel(true)

                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(message))
                                    .setSound(soundUri)
                                    .setContentText(message);
                    mBuilder.setContentIntent(contentIntent);
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                } else if(command.contentEquals("rejectcall")) {
                    // Acts only if a ContactsVideoCall screen currently exists; otherwise the
                    // rejection is dropped.
                    if(ContactsVideoCall.instance!=null) {
                        ContactsVideoCall.instance.callRejected();
                    }
                } else if(command.contentEquals("alertend")) {
                    String incomingname = data.getString("name");
                    String message = String.format(getString(R.string.incoming_alert_end), incomingname);
                    // Defaults 7 combines sound, vibrate and lights; no content intent is attached
                    // to this notification.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, CHANNEL_DEFAULT)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setDefaults(7)
                                    .setAutoCancel(true)

                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(message))
                                    .setContentText(message);

                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }


            } catch (JSONException e) {
                // A malformed session payload is logged and then ignored; nothing is shown to the
                // user.
                e.printStackTrace();
            }
        } else {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, Tab.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String header = getString(R.string.app_name);
            // A message starting with "{" is treated as JSON. For {"title":"A","body":"B"} the
            // header becomes "A" and the text "B". If "title" parses but "body" is missing, the
            // header changes and the raw JSON stays as the text.
            if(msg.startsWith("{")) {
                try {
                    JSONObject obj = new JSONObject(msg);
                    header = obj.getString("title");
                    msg = obj.getString("body");
                } catch (JSONException e) {
                }
            }
            // Defaults -1 is DEFAULT_ALL; PRIORITY_MAX only affects devices older than Android 8,
            // where channels do not exist.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_DEFAULT)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(header)
                            .setDefaults(-1)
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentText(msg);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


        }
    }

    /**
     * Collects charger state, battery percent, cell signal and optionally the last position, then
     * posts a keepalive for the given user id. The work runs on a new thread because execute()
     * blocks, and network calls on the main thread are not allowed on Android.
     */
    protected void runSynchronThread(final String userid) {
        Thread synct = new Thread() {
            public void run() {
                BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                int status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                // reported charger state: 0 other, 1 discharging, 2 charging, 3 full
                int chargerStatus = 0;
                // Any other status, such as not charging or unknown, keeps the value 0. For
                // example, BATTERY_STATUS_FULL reports 3.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        chargerStatus = 2;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        chargerStatus = 1;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        chargerStatus = 3;
                        break;
                }
                // Capacity is the charge percentage, 0 to 100.
                int batteryPct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

                // Remains -1 when there is no cell info, the first cell is of another type, or an
                // exception is caught below.
                int signalLevel = -1;
                // getAllCellInfo needs location permission and throws SecurityException without
                // it; that and a NullPointerException are both caught, leaving the signal at -1.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        if(telephonyManager.getAllCellInfo()!=null && telephonyManager.getAllCellInfo().size()>0) {
                            // Only the first reported cell is measured, and its value is in dBm.
                            // Each technology has its own signal-strength class, hence the chain
                            // of instanceof checks.
                            CellInfo cellinfo = telephonyManager.getAllCellInfo().get(0);
                            if (cellinfo instanceof CellInfoGsm) {
                                final CellSignalStrengthGsm gsm = ((CellInfoGsm) cellinfo).getCellSignalStrength();
                                signalLevel = gsm.getDbm();
                            } else if (cellinfo instanceof CellInfoLte) {
                                final CellSignalStrengthLte lte = ((CellInfoLte) cellinfo).getCellSignalStrength();
                                signalLevel = lte.getDbm();
                            } else if (cellinfo instanceof CellInfoCdma) {
                                final CellSignalStrengthCdma cdma = ((CellInfoCdma) cellinfo).getCellSignalStrength();
                                signalLevel = cdma.getDbm();
                            } else if (cellinfo instanceof CellInfoWcdma) {
                                final CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) cellinfo).getCellSignalStrength();
                                signalLevel = wcdma.getDbm();
                            }

                        }
                    }

                } catch (SecurityException e) {

                } catch (NullPointerException npe) {

                }
                // Boxed Doubles so that null can mean no position, either because the setting is
                // off or because no fix is stored yet.
                Double latitude = null, longitude = null;
                if (AlertySettingsMgr.getInstance(AlertyFirebaseMessagingService.this.getApplicationContext())
                        .getLastPositionEnabled()) {
                    // lastLocation is a field on the application object, read here from the
                    // background thread while other code may update it.
                    Location l = ((AlertyApplication) AlertyFirebaseMessagingService.this.getApplicationContext()).lastLocation;
                    if (l != null) {
                        latitude = l.getLatitude();
                        longitude = l.getLongitude();
                    }
                }


                try {

                    // userid must be a decimal integer for parseInt. The response is never read,
                    // and network failures (IOException) end the thread quietly.
                    Call<Void> call = getAlertyService().keepalive(Integer.parseInt(userid), chargerStatus, batteryPct, signalLevel, latitude, longitude);
                    call.execute();

                } catch (IOException ex) {
                }
            }
        };
        synct.start();
    }
     /**
      * An open AlertScreenPS receives the alert directly; otherwise a keepalive is sent for this
      * device's own stored user id, not the sender's. The notification below is posted in both
      * cases.
      */
     private void startIncomingAlertDialog(int alert,int userid, String message, String room, String name, String token) {
        if(AlertScreenPS.getInstance()!=null) {
            AlertScreenPS.getInstance().setCurrentAlert(alert,userid,message,room,token,name);
        } else {
            runSynchronThread(String.valueOf(AlertySettingsMgr.getInstance(getApplicationContext()).getUserID()));
        }
         // The same PendingIntent serves as the tap action and the "view" button, opening
         // IncomingAlertActivity with the alert details.
         PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                IncomingAlertActivity.instance(this,alert,userid, name, room, token), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


         Intent dismissIntent= new Intent(getApplicationContext(), IncomingNotificationDismissReceiver.class);

         // The receiver gets NOTIFICATION_ID so the decline button can remove this same
         // notification.
         dismissIntent.putExtra("notificationId",NOTIFICATION_ID);

         // A broadcast PendingIntent with FLAG_UPDATE_CURRENT keeps any existing token for request
         // code 0 and only refreshes its extras.
         PendingIntent denyPendingIntent = PendingIntent.getBroadcast(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Uses CHANNEL_INCOMING_ALARM and CATEGORY_ALARM, with defaults 7 (sound, vibrate, lights)
        // and the launcher image decoded as the large icon.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_INCOMING_ALARM)
                        .setSmallIcon(R.drawable.ic_mandown)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(7)
                        .setAutoCancel(true)

                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setContentIntent(contentIntent)

                        .addAction(0, getString(R.string.incoming_alert_view), contentIntent)
                        .addAction(0, getString(R.string.incoming_alert_decline), denyPendingIntent);

         NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void showIncomingCall(Intent intent,final String message) {
        // From Android 10, background apps generally cannot start activities, so the call is shown
        // as a notification there; older versions open IncomingCallDialog directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            // Produces an android.resource URI of the form package name plus the numeric id of
            // R.raw.silence, which the channel uses as its sound.
            Uri uri = Uri.parse( ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + getApplicationContext().getPackageName() + "/" + R.raw.silence);

            // Creating a channel again with an existing id does not change its sound or importance
            // on devices where it was already created; changing those settings requires a new
            // channel id.
            NotificationChannel incomingcall = new NotificationChannel(CHANNEL_CALL, getString(R.string.incoming_call_channel), NotificationManager.IMPORTANCE_HIGH);
            incomingcall.enableLights(true);
            incomingcall.enableVibration(true);
            incomingcall.setSound(uri, audioAttributes);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(incomingcall);




            // Answering opens ContactsVideoCall with room, token and name; the sender's user id is
            // not copied.
            Intent accept  = new Intent(this, ContactsVideoCall.class);
            accept.putExtra("room",intent.getStringExtra("room"));
            accept.putExtra("token",intent.getStringExtra("token"));
            accept.putExtra("name",intent.getStringExtra("name"));
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, accept, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent dismissIntent  = new Intent(this, IncomingCallDialog.class);
            dismissIntent.putExtra("room",intent.getStringExtra("room"));
            dismissIntent.putExtra("token",intent.getStringExtra("token"));
            dismissIntent.putExtra("name",intent.getStringExtra("name"));
            dismissIntent.putExtra("dismiss",true);
            // Both PendingIntents use request code 0 but target different activity classes, so
            // they do not overwrite each other.
            PendingIntent dismiss = PendingIntent.getActivity(this, 0, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this,CHANNEL_CALL)
                            .setSmallIcon(R.drawable.ic_mandown)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                    R.mipmap.ic_launcher))
                            .setContentTitle(getString(R.string.app_name))
                            .setDefaults(7)
                            .setAutoCancel(true)

                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message))
                            .setContentText(message)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setContentIntent(contentIntent)

                            .addAction(0, getString(R.string.incoming_call_answer), contentIntent)
                            .addAction(0, getString(R.string.incoming_call_dismiss), dismiss)
                            .setSound(uri, AudioManager.STREAM_NOTIFICATION);
            // Posted under NOTIFICATION_CALL_ID so a later "missed" command can cancel it.
            mNotificationManager.notify(NOTIFICATION_CALL_ID, mBuilder.build());

        } else {
            // Relies on FLAG_ACTIVITY_NEW_TASK, which was already set when onMessageReceived built
            // this intent.
            startActivity(intent);
        }
    }

    private void showFollowMe(final String message, final String session) {
        // Uses the bundled R.raw.pling sound; on Android 8 and later it reaches the user through
        // the channel, on older versions through setSound below.
        Uri uri= Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.pling);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=26) {
            // The channel id "1234" is the same one passed to the builder below; once created, its
            // sound stays fixed as described for the call channel.
            NotificationChannel channel = new NotificationChannel("1234", "followme", NotificationManager.IMPORTANCE_HIGH);

            channel.setLightColor(Color.GRAY);
            channel.enableLights(true);

            channel.setDescription("Follow me push custom channel for special audio");
            channel.setSound(uri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The session URL carries the followed user in query parameters. For a URL ending
        // "?id=7&name=x", userId becomes 7 and name becomes "x"; a missing name becomes "". The id
        // must be numeric, since parseInt throws on null or other text.
        Uri uridata = Uri.parse(session);
        String followmeid = uridata.getQueryParameter("id");
        String followmename = uridata.getQueryParameter("name");

        Intent intent = new Intent(this, FollowMeActivity.class);
        intent.putExtra("userId", Integer.parseInt(followmeid));
        intent.putExtra("name", (followmename == null) ? "" : followmename);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The same PendingIntent is used for tapping and as a full-screen intent, so the follow-me
        // screen can open over the lock screen when the system allows it.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "1234")
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.app_name))
                        .setDefaults(7)
                        .setSmallIcon(R.drawable.ic_mandown)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setFullScreenIntent(contentIntent, true)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Devices older than Android 8 have no channels, so the sound must be set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < 26) {
            mBuilder.setSound(uri);
        }

        // Shares NOTIFICATION_ID and so replaces any other non-call notification currently shown.
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    /**
     * Posts a notification whose tap opens Tab with startalert "1", an empty url and the
     * ALERT_SOURCE_TWILIO source, so Tab receives the alert request through these extras.
     */
    private void showTwilioAlarm(String message) {
        Intent intent = new Intent(this, Tab.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("startalert", "1");
        intent.putExtra("url", "");
        intent.putExtra("source", AppConstants.ALERT_SOURCE_TWILIO);
        // FLAG_CANCEL_CURRENT on request code 0 makes sure Tab receives these extras and not those
        // of an earlier PendingIntent for the same component.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_DEFAULT)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Larm aktivt")
                        .setDefaults(-1)
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentText(message);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
