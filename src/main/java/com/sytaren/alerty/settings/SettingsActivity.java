/*
 * Shows the settings screen: rows open sub-screens for the user account, accessories, indoor
 * locationing, motion sensitivity and alert history, and switches are bound to values kept by the
 * shared AlertySettingsMgr instance. A switch click writes the new value first. Some clicks then
 * show a confirmation dialog, and its cancel path writes the old value back and unchecks the
 * switch. The doAdjust helpers read the stored values back into the switches; onResume calls them
 * so that changes made on other screens or in system settings appear when the user returns.
 * Options that need a storage permission are stored as on only once that permission is granted,
 * either at once or later in onRequestPermissionsResult.
 */
package com.sytaren.alerty.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.TOSActivity;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.peldevo.library.utils.SysLog;
import com.peldevo.library.utils.YWLog;

import eu.alerty.enterprise.R;

import java.io.File;
import java.util.Locale;

public class SettingsActivity extends Activity {

    /**
     * Request codes that tell onRequestPermissionsResult whether a grant belongs to the screenshot
     * upload option or to the log saving option.
     */
    private static final int REQUEST_PERMISSIONS = 1 ;
    private static final int REQUEST_PERMISSION_LOG = 2 ;
    private AlertySettingsMgr settingsMgr = null ;
    private SysLog sysLog = null ;

    private Switch btnTrackingState = null ;
    private Switch btnDiscreteState = null ;
    private Switch btnCameraState = null ;
    private Switch btnLastKnownPosition = null ;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Resource booleans decide whether the man-down sensitivity row and the help contact row
        // exist; GONE also removes them from the layout.
        findViewById(R.id.sensitivity_container).setVisibility(getResources().getBoolean(R.bool.showManDown) ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_help_contact_container).setVisibility(getResources().getBoolean(R.bool.showHelpContact) ? View.VISIBLE : View.GONE);

        // Fetched from the application context, so the instance is not tied to this activity;
        // every switch handler reads and writes its state here.
        settingsMgr = AlertySettingsMgr.getInstance(getApplicationContext());
        sysLog = new SysLog(this.toString());

        findViewById(R.id.user_account).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, UserSettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.accessories).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AccessoriesActivity.class);
                startActivity(intent);
            }
        });

    findViewById(R.id.indoor_locationing).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, IndoorLocationingActivity.class);
            startActivity(intent);
        }
    });


        findViewById(R.id.sensitivity).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SettingsMotionActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SettingsHistoryActivity.class);
                startActivity(intent);
            }
        });

        btnTrackingState = (Switch) findViewById(R.id.BtnTrackingState) ;
        btnDiscreteState = (Switch) findViewById(R.id.BtnDiscreteState) ;
        btnCameraState = (Switch) findViewById(R.id.BtnCameraState) ;

        btnLastKnownPosition = findViewById(R.id.BtnLastKnownPosition) ;
        btnLastKnownPosition.setChecked(settingsMgr.getLastPositionEnabled());
        // Unlike the other switches, this one reacts to checked-state changes, so it also fires
        // when code calls setChecked with a new value, as the cancel path does.
        btnLastKnownPosition.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!isChecked) {
                settingsMgr.setLastPositionEnabled(false);
                doAdjustLastPositionState();
            } else {
                settingsMgr.setLastPositionEnabled(true);
                // The option is stored as enabled before the dialog is answered; Ok leaves it on
                // and Cancel turns it back off.
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.settings_last_known_position)
                        .setMessage(R.string.settings_more_last_known_position_alert)
                        .setNeutralButton("Ok", null)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            settingsMgr.setLastPositionEnabled(false);
                            // setChecked(false) re-enters the listener with isChecked false, which
                            // stores false again and calls setChecked(false) on a switch that is
                            // already unchecked; an unchanged value does not notify, so the
                            // re-entry stops after one level.
                            doAdjustLastPositionState();
                        }).show();
            }
        });


        btnDiscreteState.setChecked(settingsMgr.getIsDiscreteMode());
        btnDiscreteState.setOnTouchListener(new View.OnTouchListener() {
            // swallow drag gestures so the switch only toggles through its click handler
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });
        btnDiscreteState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen from the stored flag, not from the switch's own checked
                // state, so the switch is forced to match afterwards.
                if(settingsMgr.getIsDiscreteMode()) {
                    settingsMgr.setIsDiscreteMode(false) ;
                    btnDiscreteState.setChecked(false);
                } else {
                    settingsMgr.setIsDiscreteMode(true);
                    btnDiscreteState.setChecked(true) ;
                    AlertDialog.Builder db = new AlertDialog.Builder(SettingsActivity.this);
                    db.setTitle(R.string.s_settings_discrete);
                    db.setMessage(R.string.s_settings_discrete_message);
                    db.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsMgr.setIsDiscreteMode(false);
                            btnDiscreteState.setChecked(false);
                        }
                    });
                    db.show();
                }
            }
        });

        btnTrackingState.setChecked(settingsMgr.getIsTracking());
        btnTrackingState.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });
        btnTrackingState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning tracking off also deletes the stored track entries through the database
                // manager before tracking stops.
                if(settingsMgr.getIsTracking()) {
                    settingsMgr.setIsTracking(false) ;
                    ((AlertyApplication)getApplicationContext()).getDbManager().delTrackEntrys();
                    ((AlertyApplication)getApplicationContext()).stopTracking() ;
                } else {
                    // The flag is stored as true before the user answers, but tracking only starts
                    // when Ok is pressed; the Cancel button or dismissing the dialog stores false
                    // and unchecks the switch.
                    settingsMgr.setIsTracking(true);
                    AlertDialog.Builder db = new AlertDialog.Builder(SettingsActivity.this);
                    db.setTitle(R.string.settings_tracking);
                    db.setMessage(R.string.settings_tracking_message);
                    db.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((AlertyApplication)getApplicationContext()).startTracking() ;
                        }
                    });
                    db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsMgr.setIsTracking(false);
                            btnTrackingState.setChecked(false) ;
                        }
                    }) ;
                    db.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            settingsMgr.setIsTracking(false);
                            btnTrackingState.setChecked(false) ;
                        }
                    });
                    db.show() ;
                }
                // show() returns at once, so this still sees true while the dialog is open and
                // keeps the switch checked; a later cancel unchecks it.
                if(settingsMgr.getIsTracking()) {
                    btnTrackingState.setChecked(true) ;
                } else {
                    btnTrackingState.setChecked(false);
                }
            }
        });

        btnCameraState.setChecked(settingsMgr.getUseFrontCamera());
        btnCameraState.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });

        btnCameraState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the front camera off needs no confirmation. Ok has no listener when it
                // is turned on, so the value simply stays stored.
                if(settingsMgr.getUseFrontCamera()) {
                    settingsMgr.setUseFrontCamera(false) ;
                } else {
                    settingsMgr.setUseFrontCamera(true);
                    AlertDialog.Builder db = new AlertDialog.Builder(SettingsActivity.this);
                    db.setTitle(R.string.settings_camera_title);
                    db.setMessage(R.string.settings_camera_message);
                    db.setNeutralButton("Ok", null);
                    db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            settingsMgr.setUseFrontCamera(false);
                            btnCameraState.setChecked(false) ;
                        }
                    });
                    db.show();
                }
                if(settingsMgr.getUseFrontCamera()) {
                    btnCameraState.setChecked(true) ;
                } else {
                    btnCameraState.setChecked(false);
                }
            }
        });

        ((Switch) findViewById(R.id.settings_more_enable_pin)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This switch has only a click listener here; its drag-swallowing touch listener
                // is attached in doAdjustUsePin.
                if(settingsMgr.getIsPinEnabled()) {
                    settingsMgr.setIsPinEnabled(false) ;
                    doAdjustUsePin() ;
                } else {
                    // A new input field is made for each dialog and kept in a field so the button
                    // lambda can read it.
                    pinEditText = new EditText(SettingsActivity.this) ;
                    pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER) ;
                    pinEditText.setHint("0000");
                    new AlertDialog.Builder(SettingsActivity.this, R.style.DialogTheme)
                            .setMessage(R.string.settings_more_enable_pin_alert)
                            .setView(pinEditText)
                            .setPositiveButton(R.string.group_dialog_ok, (dlg, id) -> {
                                String pin = pinEditText.getText().toString() ;
                                // Exactly four characters are accepted. For example "123" or
                                // "12345" stores nothing, shows the error, and the PIN stays
                                // disabled. Number input only limits the keyboard, not the length.
                                if(pin.length() == 4) {
                                    // The same entered value is stored as both the current PIN and
                                    // the last PIN.
                                    settingsMgr.setUserPin( pin );
                                    settingsMgr.setLastUserPin( pinEditText.getText().toString() );
                                    settingsMgr.setIsPinEnabled(true);
                                } else {
                                    // Posting to the handler queues the error dialog to run after
                                    // the current button callback has returned.
                                    handler.post(() -> new AlertDialog.Builder(SettingsActivity.this, R.style.DialogTheme)
                                            .setTitle("4 characters required")
                                            .setNeutralButton("Ok", null)
                                            .show());
                                }
                                // Runs on every outcome because the click has already flipped the
                                // switch. It resets the switch to the stored flag, so a rejected
                                // PIN leaves it unchecked.
                                doAdjustUsePin() ;
                            })
                            .setNegativeButton(R.string.cancel, (dlg, id) -> {
                                // Cancel stores nothing; the switch is only reset to the stored
                                // state.
                                doAdjustUsePin() ;
                            })
                            .show();
                }

            }
        });
    }

    /**
     * Holds the input field of the PIN dialog that is currently open.
     */
    private EditText pinEditText ;

    @Override protected void onResume() {
        super.onResume();
        // Notification policy access can be changed in system settings while this screen is
        // hidden, so each resume re-reads it along with the stored switches.
        doAdjustDNDState() ;
        doAdjustUploadScreenshot() ;
        doAdjustSpeakerphone() ;
        doAdjustLog() ;
        doAdjustUsePin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sysLog.log("onActivityResult()");
    }

    public void onClickInfo(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A Swedish default locale gets its own help page; every other language gets the default
        // page.
        if(Locale.getDefault().getLanguage().equals("sv")) {
            intent.setData(Uri.parse("https://www.vendor-se.example/faq/"));
        } else {
            intent.setData(Uri.parse("https://www.vendor.example/faq/"));
        }
        startActivity(intent);
    }

    public void onClickDND(View v) {
        // Nothing is stored here; the result shows up through doAdjustDNDState when this activity
        // resumes.
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivity(intent) ;
    }

    public void onClickCreateHelp(View v) {
        Intent intent = new Intent(this, SettingsHelpActivity.class);
        startActivity(intent);
    }

    public void onClickScreenshot(View v) {
        // Turning the option off always works. Turning it on without read permission stores
        // nothing yet: the later doAdjust call resets the switch to off, and
        // onRequestPermissionsResult turns it on if the user grants access.
        if(settingsMgr.getUploadScreenshot()) {
            settingsMgr.setUploadScreenshot(false);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    // rationale case: request the permission again
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
                }
            } else {
                settingsMgr.setUploadScreenshot(true);
            }
        }
        doAdjustUploadScreenshot() ;
    }

    public void onClickSpeakerphone(View v) {
        // Flips the stored flag, then redraws the switch from it.
        settingsMgr.setSpeakerphone(!settingsMgr.getSpeakerphone());
        doAdjustSpeakerphone() ;
    }

    private void doAdjustLastPositionState() {
        btnLastKnownPosition.setChecked(settingsMgr.getLastPositionEnabled());
    }

    public void onClickPermissions(View v) {
        // After the user confirms, the system page for this app's details opens, where permissions
        // can be changed.
        new AlertDialog.Builder(this)
            .setMessage(R.string.settings_permissions_alert)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", SettingsActivity.this.getPackageName(), null));
                    startActivity(intent);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    public void onClickTermsOfService(View v) {
        Intent intent = new Intent(this, TOSActivity.class);
        // TOSActivity receives the page URL and title through the "url" and "title" extras.
        intent.putExtra("url", getString(R.string.terms_url));
        intent.putExtra("title", getString(R.string.settings_more_terms_of_service));
        startActivity(intent);
    }

    public void onClickFeedback(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The address comes from resources. The chooser has an empty title, and if no app can
        // handle a mailto intent, nothing happens.
        intent.setData(Uri.parse("mailto:"+getString(R.string.support_email)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, ""));
        } catch(android.content.ActivityNotFoundException anfe) {
        }
    }

    public void onClickLog(View v) {
        // Follows the same flow as onClickScreenshot, but with write permission and
        // REQUEST_PERMISSION_LOG.
        if(settingsMgr.getSaveLog()) {
            settingsMgr.setSaveLog(false) ;
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // rationale case: request the permission again
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_LOG);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_LOG);
                }
            } else {
                settingsMgr.setSaveLog(true);
            }
        }
        doAdjustLog() ;
    }

    public void onClickSendLog(View v) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The attachment is the file named after the log tag plus "_log.txt" in the public
        // Downloads folder, attached without checking that it exists.
        File fDownLoadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fDownLoadDir, YWLog.PACKAGE_LOG_TAG + "_log.txt")));
        try {
            startActivity(Intent.createChooser(intent, ""));
        } catch(ActivityNotFoundException anfe) {
        }
    }

    /**
     * Tapping the header closes the screen.
     */
    public void onClickHead(View v) { finish(); }

    /**
     * The DND switch is never stored in settingsMgr; it only mirrors whether the app holds
     * notification policy access.
     */
    private void doAdjustDNDState() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // check if api version is >= 23 and if so then check if notifications policy access is granted or not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Switch switchDnd = findViewById(R.id.settings_more_dnd) ;
            switchDnd.setChecked(notificationManager.isNotificationPolicyAccessGranted()) ;
            switchDnd.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
                }
            });
        } else {
            // hide dnd controls for old os versions
            findViewById(R.id.settings_more_dnd_layout).setVisibility(View.GONE);
        }
    }

    private void doAdjustUsePin() {
        // Like the other doAdjust helpers, this re-reads the stored flag into its switch and
        // attaches the drag-swallowing touch listener again, so it can be called after every
        // change.
        Switch switchPin = findViewById(R.id.settings_more_enable_pin) ;
        switchPin.setChecked(settingsMgr.getIsPinEnabled());
        switchPin.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });
    }

    private void doAdjustUploadScreenshot() {
        Switch switchScreenshot = findViewById(R.id.settings_more_screenshot) ;
        switchScreenshot.setChecked(settingsMgr.getUploadScreenshot());
        switchScreenshot.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });
    }

    private void doAdjustSpeakerphone() {
        Switch switchSpeakerphone = findViewById(R.id.settings_more_speakerphone) ;
        switchSpeakerphone.setChecked(settingsMgr.getSpeakerphone());
        switchSpeakerphone.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });
    }

    private void doAdjustLog() {
        Switch switchLog = findViewById(R.id.settings_more_log);
        switchLog.setChecked(settingsMgr.getSaveLog()) ;
        switchLog.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                return (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) ;
            }
        });
        // The send-log row is shown only while log saving is enabled, so a log can only be sent
        // after it has been turned on.
        findViewById(R.id.settings_more_send_log).setVisibility(settingsMgr.getSaveLog() ? View.VISIBLE : View.GONE);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The real permission state is checked rather than grantResults. On denial nothing is
        // stored, and the switch stays off from the earlier doAdjust call.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                settingsMgr.setUploadScreenshot(true);
                doAdjustUploadScreenshot() ;
            }
        }
        if (requestCode == REQUEST_PERMISSION_LOG) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                settingsMgr.setSaveLog(true);
                doAdjustLog() ;
            }
        }
    }

    /**
     * A Handler created without a Looper binds to the thread building the activity, the main
     * thread, so posted dialogs run on the UI thread.
     */
    private Handler handler = new Handler() ;
}
