/*
 * Each getInstance call wraps the same private "MagicDictate" preferences file, so separate
 * instances see the same values. Every setter writes through apply, which updates the in-memory
 * values at once and saves to disk in the background. Getters fall back to false, 0, "" or 0L for
 * keys never set or cleared. After removeActiveUser, the token and account type therefore read as
 * empty strings and the remaining time as zero.
 */
package alon.MagicDictate.StoreRoom;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user and the remaining transcription time, kept in SharedPreferences.
 */
public class PreferenceManager {
    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        // Uses the application context, so the wrapper holds no reference to the calling activity.
        preferences = context.getApplicationContext().getSharedPreferences("MagicDictate", Context.MODE_PRIVATE);
    }

    public static PreferenceManager getInstance(Context context) {
        // A new wrapper on each call is cheap, because Android caches the SharedPreferences object
        // per file name.
        return new PreferenceManager(context);
    }

    public boolean isUserActive() {
        return preferences.getBoolean("active", false);
    }

    public void setActiveUser() {
        preferences.edit().putBoolean("active", true).apply();
    }

    // Signing out forgets everything stored for the user.
    public void removeActiveUser() {
        preferences.edit().clear().apply();
    }

    public int getUserID() {
        return preferences.getInt("userID", 0);
    }

    public void setUserID(int userID) {
        preferences.edit().putInt("userID", userID).apply();
    }

    public void setName(String name) {
        preferences.edit().putString("name", name).apply();
    }

    public String getUserEmail() {
        return preferences.getString("email", "");
    }

    public void setUserEmail(String email) {
        preferences.edit().putString("email", email).apply();
    }

    public String getAccountStatus() {
        return preferences.getString("status", "");
    }

    public void setAccountStatus(String status) {
        preferences.edit().putString("status", status).apply();
    }

    public String getUserToken() {
        return preferences.getString("token", "");
    }

    public void setUserToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public void setUserPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public String getUserAccountType() {
        return preferences.getString("type", "");
    }

    public void setUserAccountType(String type) {
        preferences.edit().putString("type", type).apply();
    }

    // Milliseconds, like the recordings' durations.
    public long getTotalTime() {
        return preferences.getLong("totalTime", 0L);
    }

    public void setTotalTime(long totalTime) {
        preferences.edit().putLong("totalTime", totalTime).apply();
    }
}
