/*
 * Typed get/set wrapper over the key/value store inherited from SettingsMgr, read through
 * cfgReader and written through cfgWriter, with one shared instance handed out by getInstance.
 * Each setter puts its value and commits at once. The named setters return the commit result,
 * while the generic setInt, setString and the like discard it. Getters supply a default when a key
 * is missing, and the composite setters write several keys in one commit so related values change
 * together.
 */
package com.sytaren.alerty.comm;

import android.content.Context;
import android.text.TextUtils;

import com.peldevo.library.settings.SettingsMgr;

import java.util.Date;

public class AlertySettingsMgr extends SettingsMgr {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AlertySettingsMgr instance;

    public AlertySettingsMgr(Context ctx) {
        super(ctx);
    }

    /**
     * Only the first Context passed is used; later calls return the same instance and ignore their
     * argument.
     */
    public static AlertySettingsMgr getInstance(Context ctx) {
        if (instance == null)
            instance = new AlertySettingsMgr(ctx);
        return instance;
    }

    /**
     * The generic accessors take the caller's key directly, so they reach the same entries as the
     * named methods below; for example, getBoolean("autoAnswer") returns the same value as
     * getAutoAnswer().
     */
    public boolean getBoolean(String key, boolean def) {
        return cfgReader.getBoolean(key, def);
    }
    /**
     * The single-argument getters fall back to false, null or 0 when the key is missing.
     */
    public boolean getBoolean(String key) { return cfgReader.getBoolean(key, false); }
    /**
     * Commits at once but drops the commit result, unlike the named setters further down.
     */
    public void setBoolean(String key, boolean value) { cfgWriter.putBoolean(key, value); cfgWriter.commit(); }

    public String getString(String key, String def){
        return cfgReader.getString(key, def);
    }
    public String getString(String key) { return cfgReader.getString(key, null); }
    public void setString(String key, String value){
        cfgWriter.putString(key, value);
        cfgWriter.commit();
    }

    public int getInt(String key, int def){
        return cfgReader.getInt(key, def);
    }
    public int getInt(String key){ return cfgReader.getInt(key, 0); }
    public void setInt(String key, int value) {
        cfgWriter.putInt(key, value);
        cfgWriter.commit();
    }

    public long getLong(String key, long def){
        return cfgReader.getLong(key, def);
    }
    public long getLong(String key){ return cfgReader.getLong(key, 0); }
    public void setLong(String key, long value) {
        cfgWriter.putLong(key, value);
        cfgWriter.commit();
    }
    // User id returned while no user id has been stored
    public static int defaultUserId=-1;


    public boolean getAutoAnswer() {
        return cfgReader.getBoolean("autoAnswer", false);
    }

    public boolean setAutoAnswer(boolean autoanswer){
        cfgWriter.putBoolean("autoAnswer", autoanswer);
        return cfgWriter.commit();
    }

    /**
     * Falls back to defaultUserId, initially -1, when no id has been stored.
     */
    public int getUserID(){
        return cfgReader.getInt("settingsUserID", defaultUserId);
    }

    public boolean setUserID(int userID){
        cfgWriter.putInt("settingsUserID", userID);
        return cfgWriter.commit();
    }

    public boolean setHeadsetEnabled(boolean enabled) {
        cfgWriter.putBoolean("headsetEnabled", enabled);
        return cfgWriter.commit();
    }

    public boolean getHeadsetEnabled() {
        return cfgReader.getBoolean("headsetEnabled", false);
    }

    public boolean setUserName(String name){
        cfgWriter.putString("userName", name);
        return cfgWriter.commit();
    }

    public String getUserName(){
        return cfgReader.getString("userName", null);
    }

    public boolean setUserPin(String userPin){
        cfgWriter.putString("userPin", userPin);
        return cfgWriter.commit();
    }

    public String getUserPin(){
        return cfgReader.getString("userPin", null);
    }

    public boolean setUserPhoneNumber(String phone){
        cfgWriter.putString("userPhoneNumber", phone);
        return cfgWriter.commit();
    }

    public String getUserPhoneNumber(){
        return cfgReader.getString("userPhoneNumber", null);
    }

    public boolean setIsFacebookLoggedIn(boolean flgIn){
        cfgWriter.putBoolean("isFacebookLoggedIn", flgIn);
        return cfgWriter.commit();
    }

    public boolean getIsFacebookLoggedIn(){
        return cfgReader.getBoolean("isFacebookLoggedIn", false);
    }





    public boolean setIsDiscreteMode(boolean flgDiscrete){
        cfgWriter.putBoolean("isDiscreteMode", flgDiscrete);
        return cfgWriter.commit();
    }

    public boolean getIsDiscreteMode(){
        return cfgReader.getBoolean("isDiscreteMode", false);
    }

    public boolean setIsTracking(boolean isTracking){
        cfgWriter.putBoolean("isTracking", isTracking);
        return cfgWriter.commit();
    }

    public boolean getIsTracking(){
        return cfgReader.getBoolean("isTracking", false);
    }

    public boolean setUseFrontCamera(boolean frontCamera){
        cfgWriter.putBoolean("useFrontCamera", frontCamera);
        return cfgWriter.commit();
    }

    public boolean getUseFrontCamera(){
        return cfgReader.getBoolean("useFrontCamera", false);
    }

    public boolean setUploadScreenshot(boolean flg){
        cfgWriter.putBoolean("uploadScreenshot", flg);
        return cfgWriter.commit();
    }

    public boolean getUploadScreenshot(){
        return cfgReader.getBoolean("uploadScreenshot", false);
    }





    public boolean setSpeakerphone(boolean enabled){
        cfgWriter.putBoolean("speakerPhone", enabled);
        return cfgWriter.commit();
    }

    /**
     * Unlike most flags here, this one defaults to true when never set.
     */
    public boolean getSpeakerphone(){
        return cfgReader.getBoolean("speakerPhone", true);
    }

    public boolean setSaveLog(boolean enabled){
        cfgWriter.putBoolean("saveLog", enabled);
        return cfgWriter.commit();
    }

    public boolean getSaveLog(){
        return cfgReader.getBoolean("saveLog", false);
    }

    public boolean setFbAccessToken(String toc){
        cfgWriter.putString("fbAccessToken", toc);
        return cfgWriter.commit();
    }

    public String getFbAccessToken(){
        return cfgReader.getString("fbAccessToken", null);
    }

    public boolean setFbTokenExpires(String exp) {
        cfgWriter.putString("fbTokenExpires", exp);
        return cfgWriter.commit();
    }

    public String getFbTokenExpires(){
        return cfgReader.getString("fbTokenExpires", null);
    }

    public boolean setEmergencyMessage(String emMsg) {
        cfgWriter.putString("emergencyMessage", emMsg);
        return cfgWriter.commit();
    }

    public String getEmergencyMessage(){
        return cfgReader.getString("emergencyMessage", null);
    }

    public boolean setCompanyContactMax(int max) {
        cfgWriter.putInt("companyContactMax", max);
        return cfgWriter.commit();
    }

    public int getCompanyContactMax() {
        return cfgReader.getInt("companyContactMax", 0);
    }


    public boolean setFirstRun(boolean firstRun){
        cfgWriter.putBoolean("firstRun", firstRun);
        return cfgWriter.commit();
    }

    public boolean getFirstRun(){
        // Defaults to true, so the first-run state holds until setFirstRun(false) has been
        // committed.
        return cfgReader.getBoolean("firstRun", true);
    }

        public boolean setTutorialOpened(boolean tutorial){
            cfgWriter.putBoolean("tutorialOpened", tutorial);
            return cfgWriter.commit();
        }

        public boolean getTutorialOpened(){
            return cfgReader.getBoolean("tutorialOpened", false);
        }



    public boolean setAppType(int appType){
        cfgWriter.putInt("appType", appType);
        return cfgWriter.commit();
    }

    public int getAppType(){
        // Defaults to AppConstants.APP_TYPE_UNDEFINED (-1), so an unset type stays distinct from
        // personal (1) and business (0).
        return cfgReader.getInt("appType", AppConstants.APP_TYPE_UNDEFINED);
    }

    public boolean setUserEmail(String email){
        // Stored under the plain key "email", and the password under "password", separate from the
        // userName and userPin entries.
        cfgWriter.putString("email", email);
        return cfgWriter.commit();
    }

    public String getUserEmail(){
        return cfgReader.getString("email", null);
    }

    public boolean setUserPassword(String password){
        cfgWriter.putString("password", password);
        return cfgWriter.commit();
    }

    public String getUserPassword(){
        return cfgReader.getString("password", null);
    }


    public boolean setHasValidSubscription(boolean hasValidSubscription) {
        cfgWriter.putBoolean("hasValidSubscription", hasValidSubscription);
        return cfgWriter.commit();
    }

    public boolean getHasValidSubscription() {
        return cfgReader.getBoolean("hasValidSubscription", false);
    }

    public boolean setLastPositionEnabled(boolean lastPositionEnabled) {
        cfgWriter.putBoolean("last_position_enabled", lastPositionEnabled);
        return cfgWriter.commit();
    }

    /**
     * Stored under "last_position_enabled", the one snake-case key in this class, which matters
     * when reading it through the generic getBoolean.
     */
    public boolean getLastPositionEnabled() {
        return cfgReader.getBoolean("last_position_enabled", false);
    }

    public boolean setTiltEnabled(boolean tiltEnabled) {
        cfgWriter.putBoolean("tiltEnabled", tiltEnabled);
        return cfgWriter.commit();
    }

    public boolean getTiltEnabled() {
        return cfgReader.getBoolean("tiltEnabled", false);
    }

    public boolean setTiltLevel(int tiltLevel) {
        cfgWriter.putInt("tiltLevel", tiltLevel);
        return cfgWriter.commit();
    }

    public int getTiltLevel() {
        // The tilt level defaults to 0 and is stored separately from the tiltEnabled flag.
        return cfgReader.getInt("tiltLevel", 0);
    }


    public float getAging() {
        return 0.5f;
    }

    public boolean setMotionLevel(float motionLevel) {
        // Stored as a float under "motionLevel" and read back by getMotionlevel, which defaults to
        // 6 when nothing is stored.
        cfgWriter.putFloat("motionLevel", motionLevel);
        return cfgWriter.commit();
    }

    public float getMotionlevel() {
        return cfgReader.getFloat("motionLevel", 6f);
    }

    public String getAlertId() {
        // The five alert getters return null until setAlert has written them.
        return cfgReader.getString("alertId", null);
    }

    public String getRoomName() {
        return cfgReader.getString("roomName", null);
    }

    public String getToken() {
        return cfgReader.getString("token", null);
    }

    public String getVoice() {
        return cfgReader.getString("voice", null);
    }

    public String getVoicePhone() {
        return cfgReader.getString("voicePhone", null);
    }

    /**
     * Writes all five values in one commit, so the five getters above read back values from the
     * same call.
     */
    public boolean setAlert(String alertId, String roomName, String token, String voice, String voicePhone) {
        cfgWriter.putString("alertId", alertId);
        cfgWriter.putString("roomName", roomName);
        cfgWriter.putString("token", token);
        cfgWriter.putString("voice", voice);
        cfgWriter.putString("voicePhone", voicePhone);
        return cfgWriter.commit();
    }

    public int getInvitationCount() {
        // Stored under the key "invitation", not "invitationCount", and defaults to 0.
        return cfgReader.getInt("invitation", 0);
    }

    public boolean setInvitationCount(int count) {
        cfgWriter.putInt("invitation", count);
        return cfgWriter.commit();
    }

    public boolean setAskNetwork(boolean bAskNetwork) {
        cfgWriter.putBoolean("askNetwork", bAskNetwork);
        return cfgWriter.commit();
    }

    public boolean getAskNetwork() {
        // Defaults to false and is independent of the skip list written by addSkipNetwork.
        return cfgReader.getBoolean("askNetwork", false);
    }

    /**
     * Appends to a '|' separated list stored under "skip": with "home" stored, adding "office"
     * gives "home|office". Duplicates are not checked, so adding the same name twice stores it
     * twice.
     */
    public boolean addSkipNetwork(String ssid) {
        String skip = cfgReader.getString("skip", "");
        if (skip.length() != 0) {
            skip += "|";
        }
        skip += ssid;
        cfgWriter.putString("skip", skip);
        return cfgWriter.commit();
    }

    /**
     * Returns null rather than an empty array when nothing is stored; otherwise splits on the
     * regex \| (an escaped pipe) to give back the names added by addSkipNetwork.
     */
    public String[] getSkipNetworks() {
        String skip = cfgReader.getString("skip", "");
        if (skip.length() == 0) {
            return null;
        }
        return TextUtils.split(skip, "\\|");
    }

    /**
     * Stores a null date as 0, which getTimerAlarm maps back to null, and removes the location or
     * address key for a null argument so its getter returns "". The coordinate keys are always
     * removed, so a position saved by the five-argument overload does not outlive the new alarm.
     */
    public boolean setTimerAlarm(Date timerAlarm, String timerLocation, String timerAddress) {
        cfgWriter.putLong("timerAlarm", timerAlarm == null ? 0 : timerAlarm.getTime());
        if (timerLocation != null)
            cfgWriter.putString("timerLocation", timerLocation);
        else
            cfgWriter.remove("timerLocation");

        if (timerAddress != null)
            cfgWriter.putString("timerAddress", timerAddress);
        else
            cfgWriter.remove("timerAddress");

        // Remove entries for Float values
        cfgWriter.remove("timerLatitude");
        cfgWriter.remove("timerLongitude");

        return cfgWriter.commit();
    }

    /**
     * Handles date, location and address the same way as the overload above. The coordinates are
     * stored only when both are non-null; otherwise both keys are removed, so a lone latitude is
     * never kept.
     */
    public boolean setTimerAlarm(Date timerAlarm, String timerLocation, String timerAddress, Float timerLatitude, Float timerLongitude) {
        cfgWriter.putLong("timerAlarm", timerAlarm == null ? 0 : timerAlarm.getTime());
        if (timerLocation != null)
            cfgWriter.putString("timerLocation", timerLocation);
        else
            cfgWriter.remove("timerLocation");

        if (timerAddress != null)
            cfgWriter.putString("timerAddress", timerAddress);
        else
            cfgWriter.remove("timerAddress");

        if (timerLatitude != null && timerLongitude != null) {
            cfgWriter.putFloat("timerLatitude", timerLatitude);
            cfgWriter.putFloat("timerLongitude", timerLongitude);
        } else {
            cfgWriter.remove("timerLatitude");
            cfgWriter.remove("timerLongitude");
        }

        return cfgWriter.commit();
    }

    public Date getTimerAlarm() {
        long timerAlarm = cfgReader.getLong("timerAlarm", 0);
        // 0 marks "no alarm" and is what setTimerAlarm writes for a null date.
        return timerAlarm == 0 ? null : new Date(timerAlarm);

    }

    /**
     * Returns "" rather than null when setTimerAlarm has removed the key or never written it.
     */
    public String getTimerLocation() {
        return cfgReader.getString("timerLocation", "");
    }

    public String getTimerAddress() {
        return cfgReader.getString("timerAddress", "");
    }

    public Float getTimerLatitude() {
        // Checks presence first, so a missing coordinate returns null instead of the 0 default,
        // keeping "not set" distinct from a real 0.0.
        if (!cfgReader.contains("timerLatitude"))
            return null;
        return cfgReader.getFloat("timerLatitude", 0);
    }

    public Float getTimerLongitude() {
        // Uses the same presence check as getTimerLatitude.
        if (!cfgReader.contains("timerLongitude"))
            return null;
        return cfgReader.getFloat("timerLongitude", 0);
    }

    public boolean setAging(float aging) {
        cfgWriter.putFloat("aging", aging);
        return cfgWriter.commit();
    }

    public String getLastUserName() {
        // Defaults to "" rather than null, unlike getUserName.
        return cfgReader.getString("lastUserName", "");
    }

    public boolean setLastUserName(String name) {
        cfgWriter.putString("lastUserName", name);
        return cfgWriter.commit();
    }

    public String getLastUserPin() {
        // The last-user entries are keys separate from userName and userPin, so setting one pair
        // leaves the other untouched; both last-user getters default to "".
        return cfgReader.getString("lastUserPin", "");
    }

    public boolean setLastUserPin(String pin) {
        cfgWriter.putString("lastUserPin", pin);
        return cfgWriter.commit();
    }

    public boolean getIsPinEnabled() {
        // Defaults to true when never set.
        return cfgReader.getBoolean("isPinEnabled", true);
    }

    public boolean setIsPinEnabled(boolean isPinEnabled) {
        cfgWriter.putBoolean("isPinEnabled", isPinEnabled);
        return cfgWriter.commit();
    }

    public int getNotificationCounter() {
        // Defaults to 1, not 0, when no counter has been stored.
        return cfgReader.getInt("notificationCounter", 1);
    }

    public boolean setNotificationCounter(int notificationCounter) {
        cfgWriter.putInt("notificationCounter", notificationCounter);
        return cfgWriter.commit();
    }
}
