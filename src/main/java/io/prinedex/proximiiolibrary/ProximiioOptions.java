/*
 * Holds the settings for the notification shown while background components run: mode, channel
 * name and description, group id, title, text and icon. load builds an instance from
 * SharedPreferences, with defaults for missing keys. mergeAndSave copies set values from another
 * instance and writes only the changed keys, and clear removes them all. The same fields go
 * through a Parcel, with the mode preceded by a presence byte.
 */
package io.prinedex.proximiiolibrary;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class ProximiioOptions implements Parcelable {
    /**
     * Notification modes
     * Default ENABLED
     */
    public enum NotificationMode {
        DISABLED(0),
        ENABLED(1),
        REQUIRED(2);

        private int value;

        NotificationMode(int value) {
            this.value = value;
        }

        /**
         * Picks the constant by its position in values(), which equals value here; an int outside
         * 0..2 throws ArrayIndexOutOfBoundsException.
         */
        public static NotificationMode fromInt(int i) {
            NotificationMode[] notificationModes = NotificationMode.values();
            return notificationModes[i];
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * Defaults used by load when a key is absent; the group id defaults to null.
     */
    public static final NotificationMode DEFAULT_MODE = NotificationMode.ENABLED;
    public static final String DEFAULT_CHANNEL_NAME = "Prinedex.io Background Status";
    public static final String DEFAULT_CHANNEL_DESCRIPTION = "Displayed when Prinedex.io background components are active.";
    public static final String DEFAULT_GROUP_ID = null;

    /**
     * Preference keys, shared by load, mergeAndSave and clear so that all three touch the same
     * entries.
     */
    private static final String OPTIONS_MODE = "optionsMode";
    private static final String OPTIONS_GROUP_ID = "optionsGroupID";
    private static final String OPTIONS_CHANNEL_NAME = "optionsChannelName";
    private static final String OPTIONS_CHANNEL_DESCRIPTION = "optionsChannelDescription";
    private static final String OPTIONS_TITLE = "optionsTitle";
    private static final String OPTIONS_TEXT = "optionsText";
    private static final String OPTIONS_ICON = "optionsIcon";

    private NotificationMode notificationMode;
    private String notificationGroupID;
    private String notificationChannelName;
    private String notificationChannelDescription;
    private String notificationTitle;
    private String notificationText;
    /**
     * 0 means no icon: load falls back to 0 and mergeAndSave ignores 0.
     */
    private int notificationIcon;

    /**
     * Leaves every field null and the icon 0; load gives an instance with defaults.
     */
    public ProximiioOptions() {

    }

    /**
     * Reads in the order writeToParcel writes; a zero flag byte leaves notificationMode null.
     */
    public ProximiioOptions(Parcel in) {
        if (in.readByte() != 0) {
            notificationMode = NotificationMode.fromInt(in.readInt());
        }
        notificationGroupID = in.readString();
        notificationChannelName = in.readString();
        notificationChannelDescription = in.readString();
        notificationTitle = in.readString();
        notificationText = in.readString();
        notificationIcon = in.readInt();
    }

    /**
     * Removes every stored key, so the next load returns the defaults.
     */
    public static void clear(SharedPreferences sharedPreferences) {
        sharedPreferences.edit()
                .remove(OPTIONS_MODE)
                .remove(OPTIONS_GROUP_ID)
                .remove(OPTIONS_CHANNEL_NAME)
                .remove(OPTIONS_CHANNEL_DESCRIPTION)
                .remove(OPTIONS_TITLE)
                .remove(OPTIONS_TEXT)
                .remove(OPTIONS_ICON)
                .apply();
    }

    /**
     * Title and text default to null and the icon to 0, so an empty store gives ENABLED mode, the
     * default channel name and description, and no group, title, text or icon.
     */
    public static ProximiioOptions load(SharedPreferences sharedPreferences) {
        return new ProximiioOptions()
                .setNotificationMode(NotificationMode.fromInt(sharedPreferences.getInt(OPTIONS_MODE, DEFAULT_MODE.toInt())))
                .setNotificationGroupID(sharedPreferences.getString(OPTIONS_GROUP_ID, DEFAULT_GROUP_ID))
                .setNotificationChannelName(sharedPreferences.getString(OPTIONS_CHANNEL_NAME, DEFAULT_CHANNEL_NAME))
                .setNotificationChannelDescription(sharedPreferences.getString(OPTIONS_CHANNEL_DESCRIPTION, DEFAULT_CHANNEL_DESCRIPTION))
                .setNotificationTitle(sharedPreferences.getString(OPTIONS_TITLE, null))
                .setNotificationText(sharedPreferences.getString(OPTIONS_TEXT, null))
                .setNotificationIcon(sharedPreferences.getInt(OPTIONS_ICON, 0));
    }

    public String getNotificationChannelDescription() {
        return notificationChannelDescription;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    public String getNotificationGroupID() {
        return notificationGroupID;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public NotificationMode getNotificationMode() {
        return notificationMode;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    /**
     * Each field of options that is set (non-null, or non-zero for the icon) and differs here
     * replaces this one and is queued in one editor. apply runs once, only if something changed.
     * For example, current title "A" and options title "B" store "B", while options title null
     * keeps "A". Null options does nothing.
     */
    public void mergeAndSave(ProximiioOptions options, SharedPreferences sharedPreferences) {
        if (options != null) {
            boolean changed = false;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The mode is merged only when this instance already has one; an instance from the
            // empty constructor keeps mode null.
            if (getNotificationMode() != null && options.getNotificationMode() != null && options.getNotificationMode() != getNotificationMode()) {
                setNotificationMode(options.getNotificationMode());
                editor.putInt(OPTIONS_MODE, getNotificationMode().toInt());
                changed = true;
            }
            if (options.getNotificationGroupID() != null && !options.getNotificationGroupID().equals(getNotificationGroupID())) {
                setNotificationGroupID(options.getNotificationGroupID());
                editor.putString(OPTIONS_GROUP_ID, getNotificationGroupID());
                changed = true;
            }
            if (options.getNotificationChannelName() != null && !options.getNotificationChannelName().equals(getNotificationChannelName())) {
                setNotificationChannelName(options.getNotificationChannelName());
                editor.putString(OPTIONS_CHANNEL_NAME, getNotificationChannelName());
                changed = true;
            }
            if (options.getNotificationChannelDescription() != null && !options.getNotificationChannelDescription().equals(getNotificationChannelDescription())) {
                setNotificationChannelDescription(options.getNotificationChannelDescription());
                editor.putString(OPTIONS_CHANNEL_DESCRIPTION, getNotificationChannelDescription());
                changed = true;
            }
            if (options.getNotificationTitle() != null && !options.getNotificationTitle().equals(getNotificationTitle())) {
                setNotificationTitle(options.getNotificationTitle());
                editor.putString(OPTIONS_TITLE, getNotificationTitle());
                changed = true;
            }
            if (options.getNotificationText() != null && !options.getNotificationText().equals(getNotificationText())) {
                setNotificationText(options.getNotificationText());
                editor.putString(OPTIONS_TEXT, getNotificationText());
                changed = true;
            }
            // A zero icon counts as unset and never overwrites the current one.
            if (options.getNotificationIcon() != 0 && options.getNotificationIcon() != getNotificationIcon()) {
                setNotificationIcon(options.getNotificationIcon());
                editor.putInt(OPTIONS_ICON, getNotificationIcon());
                changed = true;
            }
            // apply writes to disk asynchronously; the in-memory fields are already updated either
            // way.
            if (changed) {
                editor.apply();
            }
        }
    }

    /**
     * Description for notification channel
     * @param notificationChannelDescription String
     */
    public ProximiioOptions setNotificationChannelDescription(String notificationChannelDescription) {
        // Each setter returns this so that load can chain them.
        this.notificationChannelDescription = notificationChannelDescription;
        return this;
    }

    /**
     * Name for notification channel
     * @param notificationChannelName String
     */
    public ProximiioOptions setNotificationChannelName(String notificationChannelName) {
        this.notificationChannelName = notificationChannelName;
        return this;
    }

    /**
     * Notification group for notification
     * @param notificationGroupID String
     */
    public ProximiioOptions setNotificationGroupID(String notificationGroupID) {
        this.notificationGroupID = notificationGroupID;
        return this;
    }

    /**
     *  Notification icon for notification
     * @param notificationIcon int
     */
    public ProximiioOptions setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
        return this;
    }

    /**
     * Set notification mode
     * @param notificationMode NotificationMode
     */
    public ProximiioOptions setNotificationMode(NotificationMode notificationMode) {
        this.notificationMode = notificationMode;
        return this;
    }

    /**
     * Notification text
     * @param notificationText String
     */
    public ProximiioOptions setNotificationText(String notificationText) {
        this.notificationText = notificationText;
        return this;
    }

    /**
     * Notification title
     * @param notificationTitle String
     */
    public ProximiioOptions setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
        return this;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag byte lets a null mode survive the round trip; the reader checks it before
        // reading the int.
        if (notificationMode != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(notificationMode.toInt());
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeString(notificationGroupID);
        dest.writeString(notificationChannelName);
        dest.writeString(notificationChannelDescription);
        dest.writeString(notificationTitle);
        dest.writeString(notificationText);
        dest.writeInt(notificationIcon);
    }

    /**
     * Android rebuilds instances from a Parcel through this, using the Parcel constructor.
     */
    public static final Creator<ProximiioOptions> CREATOR = new Creator<ProximiioOptions>() {
        @Override
        public ProximiioOptions createFromParcel(Parcel in) {
            return new ProximiioOptions(in);
        }

        @Override
        public ProximiioOptions[] newArray(int size) {
            return new ProximiioOptions[size];
        }
    };
}
