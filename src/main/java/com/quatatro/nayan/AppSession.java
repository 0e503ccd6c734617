/*
 * Stores the signed-in user's profile, app settings and counters in one private SharedPreferences
 * file, read back through typed getters. Each setter writes through the single Editor made in the
 * constructor and commits at once, so the value is on disk before the setter returns and any
 * getter sees it straight away. Getters supply defaults for keys never written, and those defaults
 * set behaviour on a fresh install: first-run flags read true and encryption reads enabled.
 * addMana and deductMana move the mana counter in steps of 10 and keep it within 0 to 600.
 */
package com.quatatro.nayan;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quatatro.nayan.utils.AppUtils;

public class AppSession {

    private SharedPreferences sharedPreferences = null;
    /**
     * One Editor shared by all setters; commit writes every pending put made through it, so a put
     * left uncommitted would be saved by the next setter's commit.
     */
    private SharedPreferences.Editor editor = null;
    /**
     * Name of the preferences file; changing it makes every stored value read back as its default.
     */
    private static final String SHARED_PREFERENCES = "nayan_specialist_sp";
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String EMAIL = "email";
    private static final String MOBILE = "mobile";
    private static final String ADDRESS = "address";
    private static final String CITY_MAPPING = "city_mapping";
    private static final String OFFENCE_MAPPING = "offence_mapping";
    private static final String USER_SESSION_DETAILS = "user_session_details";
    private static final String ENCRYPTION = "encryption";
    private static final String CAMERA = "camera";
    private static final String TRANSPARENCY = "transparency";
    private static final String MANA = "mana";
    private static final String DRIVER_DESTROY_TIME = "driver_destroy_time";
    private static final String DRIVER_ALLOCATED_STORAGE = "driver_allocated_storage";
    private static final String DRIVER_FIRST_RUN = "driver_first_run";
    private static final String SPECIALIST_FIRST_RUN = "specialist_first_run";
    private static final String UPLOAD_NETWORK_TYPE = "upload_network_type";
    private static final String LATEST_APP_VERSION = "latest_app_version";
    private static final String SUBSCRIPTION = "subscription";
    private static final String USER_TYPE = "user_type";

    /**
     * Opens the file in MODE_PRIVATE and keeps its Editor for all later writes.
     */
    public AppSession(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Writes all seven profile fields in one commit, so they are saved together; a null argument
     * stores no value for that key, and its getter then falls back to its default.
     */
    public void setSession(String userID, String userName, String cityMapping, String offenceMapping, String emailId, String mobileNumber, String address) {
        editor.putString(USER_ID, userID);
        editor.putString(USER_NAME, userName);
        editor.putString(CITY_MAPPING, cityMapping);
        editor.putString(OFFENCE_MAPPING, offenceMapping);
        editor.putString(EMAIL, emailId);
        editor.putString(MOBILE, mobileNumber);
        editor.putString(ADDRESS, address);
        editor.commit();
    }

    /**
     * Returns null until setSession has stored an id.
     */
    public String getUserId() {
        return sharedPreferences.getString(USER_ID, null);
    }

    public String getUserName() {
        return sharedPreferences.getString(USER_NAME, null);
    }

    /**
     * Unlike the id, name and email getters, an unset mapping, mobile or address reads as an empty
     * string, not null.
     */
    public String getCityMapping() {
        return sharedPreferences.getString(CITY_MAPPING, "");
    }

    public String getOffenceMapping() {
        return sharedPreferences.getString(OFFENCE_MAPPING, "");
    }

    public String getEmail() {
        return sharedPreferences.getString(EMAIL, null);
    }

    public String getMobile() {
        return sharedPreferences.getString(MOBILE, "");
    }

    public String getAddress() {
        return sharedPreferences.getString(ADDRESS, "");
    }

    /**
     * Appends to the stored list with a comma instead of replacing it: stored "a" plus "b" becomes
     * "a,b", while an empty or absent value just takes "b". The list keeps growing until
     * clearUserSessionDetails runs.
     */
    public void setUserSessionDetails(String userSessionDetails) {
        String sessionDetails;
        if (getUserSessionDetails() != null && !TextUtils.isEmpty(getUserSessionDetails())) {
            sessionDetails = getUserSessionDetails() + "," + userSessionDetails;
        } else {
            sessionDetails = userSessionDetails;
        }
        editor.putString(USER_SESSION_DETAILS, sessionDetails);
        editor.commit();
    }

    /**
     * Putting null removes the key, so getUserSessionDetails returns null again and the next
     * append starts a fresh list.
     */
    public void clearUserSessionDetails() {
        editor.putString(USER_SESSION_DETAILS, null);
        editor.commit();
    }

    public String getUserSessionDetails() {
        return sharedPreferences.getString(USER_SESSION_DETAILS, null);
    }

    public void setUserType(String userType) {
        editor.putString(USER_TYPE, userType);
        editor.commit();
    }

    public String getUserType() {
        return sharedPreferences.getString(USER_TYPE, null);
    }

    public void setEncryption(boolean value) {
        editor.putBoolean(ENCRYPTION, value);
        editor.commit();
    }

    public boolean isEncryptionEnabled() {
        // Encryption reads as enabled until a value is stored.
        return sharedPreferences.getBoolean(ENCRYPTION, true);
    }

    public void setCameraType(String value) {
        editor.putString(CAMERA, value);
        editor.commit();
    }

    public String getCameraType() {
        // Reads "BACKCAM" until a camera type is stored.
        return sharedPreferences.getString(CAMERA, "BACKCAM");
    }

    public void setTransparency(boolean value) {
        editor.putBoolean(TRANSPARENCY, value);
        editor.commit();
    }

    public boolean getTransparency() {
        return sharedPreferences.getBoolean(TRANSPARENCY, false);
    }

    /**
     * Caps the value at 600 but does not floor it at zero, so a direct call can store a negative
     * number.
     */
    public void setMana(int value) {
        value = (value > 600) ? 600 : value;
        editor.putInt(MANA, value);
        editor.commit();
    }

    public int getMana() {
        return sharedPreferences.getInt(MANA, 0);
    }

    /**
     * Adds 10, then clamps to 600: 595 becomes 605, then 600.
     */
    public void addMana(){
        int mana = getMana();
        mana += 10;
        mana = mana > 600 ? 600 : mana;
        setMana(mana);
    }

    /**
     * Subtracts 10, then clamps to 0: 5 becomes -5, then 0.
     */
    public void deductMana(){
        int mana = getMana();
        mana -= 10;
        mana = mana < 0 ? 0 : mana;
        setMana(mana);
    }

    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    public void setDriverDestroyTime() {
        editor.putLong(DRIVER_DESTROY_TIME, System.currentTimeMillis());
        editor.commit();
    }

    public long getDriverDestroyTime() {
        // With no stamp stored the default is the current time, so an elapsed time worked out from
        // it comes to about zero instead of being measured from the epoch.
        return sharedPreferences.getLong(DRIVER_DESTROY_TIME, System.currentTimeMillis());
    }

    public void clearDriverDestroyTime() {
        // Removes the key, so later reads fall back to the current time.
        editor.remove(DRIVER_DESTROY_TIME);
        editor.commit();
    }

    public void setDriverAllocatedStorage(long value) {
        editor.putLong(DRIVER_ALLOCATED_STORAGE, value);
        editor.commit();
    }

    public long getDriverAllocatedStorage() {
        // The default is 75% of the first value from AppUtils.getStorageDetails, parsed as a
        // double and truncated: "1000" gives 750. It is computed on every call, even when a stored
        // value exists, and a non-numeric value throws NumberFormatException.
        long defaultStorage = (long) (Double.parseDouble(AppUtils.getStorageDetails().first) * 0.75);
        return sharedPreferences.getLong(DRIVER_ALLOCATED_STORAGE, defaultStorage);
    }

    public void setDriverFirstRun() {
        // Only records that the first run is over; nothing in this class sets the flag back to
        // true.
        editor.putBoolean(DRIVER_FIRST_RUN, false);
        editor.commit();
    }

    public boolean isDriverFirstRun() {
        // Reads true until setDriverFirstRun has been called.
        return sharedPreferences.getBoolean(DRIVER_FIRST_RUN, true);
    }

    public void setSpecialistFirstRun() {
        editor.putBoolean(SPECIALIST_FIRST_RUN, false);
        editor.commit();
    }

    public boolean isSpecialistFirstRun() {
        // Reads true until setSpecialistFirstRun has been called.
        return sharedPreferences.getBoolean(SPECIALIST_FIRST_RUN, true);
    }

    public void setUploadNetworkType(int networkType) {
        editor.putInt(UPLOAD_NETWORK_TYPE, networkType);
        editor.commit();
    }

    public int getUploadNetworkType() {
        // Reads 2 until setUploadNetworkType stores a value.
        return sharedPreferences.getInt(UPLOAD_NETWORK_TYPE, 2);
    }

    public void setLatestAppVersion(int appVersion) {
        editor.putInt(LATEST_APP_VERSION, appVersion);
        editor.commit();
    }

    public int getLatestAppVersion() {
        // Reads 33 until setLatestAppVersion stores a value.
        return sharedPreferences.getInt(LATEST_APP_VERSION, 33);
    }

    public void setSubscription(boolean value) {
        editor.putBoolean(SUBSCRIPTION, value);
        editor.commit();
    }

    public boolean isSubscribed() {
        // Reads false until setSubscription stores a value.
        return sharedPreferences.getBoolean(SUBSCRIPTION, false);
    }
}
