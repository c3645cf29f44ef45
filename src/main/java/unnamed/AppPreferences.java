/*
 * Wraps the default shared preferences with typed getters and setters for the API address, session
 * credentials, push token, notification options, locale, contact sync time and rating prompt
 * timestamps. Each setter writes with commit, so the write finishes on the calling thread before
 * it returns. Getters fall back to fixed defaults when a key is absent. The mark methods store
 * current times, and shouldRequestRating compares those times against a three-day delay.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dormeto.vkmessenger.R;

public class AppPreferences {
	private SharedPreferences prefs;
	private final String defaultApiUrl;

	public AppPreferences(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The address from resources is used whenever no api_url preference is stored.
		this.defaultApiUrl = context.getString(R.string.api_url);
	}

	/**
	 * The API server's address, e.g. "https://localhost:8443".
	 */
	public String getApiUrl() {
		return prefs.getString("api_url", defaultApiUrl);
	}

	/**
	 * Stores the current wall-clock time in milliseconds under the given key.
	 */
	private void markTimestamp(String key) {
		prefs.edit().putLong(key, System.currentTimeMillis()).commit();
	}

	public String getGcmToken() {
		return prefs.getString("gcmToken", null);
	}

	public void setContactsSync(long contactsSync) {
		prefs.edit().putLong("contactsSync", contactsSync).commit();
	}

	/**
	 * Records the first-run time only once: later calls read a nonzero value and leave it
	 * unchanged. It reads the same default preferences file that prefs wraps.
	 */
	public void markFirstRunIfNeeded(Context context) {
		long firstRun = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("firstRunTs", 0L);

		if (firstRun == 0) {
			markTimestamp("firstRunTs");
		}
	}

	public void setGcmToken(String token) {
		prefs.edit().putString("gcmToken", token).commit();
	}

	public void setFirstRun(boolean firstRun) {
		prefs.edit().putBoolean("firstRun", firstRun).commit();
	}

	public String getUid() {
		return prefs.getString("uid", null);
	}

	public void setUid(String uid) {
		prefs.edit().putString("uid", uid).commit();
	}

	public void setPushEnabled(boolean pushEnabled) {
		prefs.edit().putBoolean("push", pushEnabled).commit();
	}

	public void setAccessToken(String accessToken) {
		prefs.edit().putString("accessToken", accessToken).commit();
	}

	public void setVibrate(boolean vibrate) {
		prefs.edit().putBoolean("vibrate", vibrate).commit();
	}

	public boolean isFirstRun() {
		return prefs.getBoolean("firstRun", true);
	}

	public long getContactsSync() {
		return prefs.getLong("contactsSync", 0L);
	}
	
	public void setSecret(String secret) {
		prefs.edit().putString("secret", secret).commit();
	}

	public String getAccessToken() {
		return prefs.getString("accessToken", null);
	}

	public void setLogin(String login) {
		prefs.edit().putString("login", login).commit();
	}

	public String getLogin() {
		return prefs.getString("login", "");
	}

	public void setLocale(String locale) {
		prefs.edit().putString("locale", locale).commit();
	}

	public String getSecret() {
		return prefs.getString("secret", null);
	}

	public boolean isPushEnabled() {
		return prefs.getBoolean("push", true);
	}

	public boolean isVibrate() {
		return prefs.getBoolean("vibrate", true);
	}

	public String getLocale() {
		return prefs.getString("locale", "default");
	}

	public void markRatingRequested() {
		markTimestamp("ratingRequested");
	}

	public long getRatingRequested() {
		return prefs.getLong("ratingRequested", 0L);
	}

	public void markRatingSubmitted() {
		markTimestamp("ratingSubmitted");
	}
	
	public long getRatingSubmitted() {
		return prefs.getLong("ratingSubmitted", 0L);
	}

	/**
	 * True only while no rating was submitted and three days have passed since the later of first
	 * run and the last request. Example: first run at T with no request gives true from T plus
	 * 259200000 ms, and a request at R moves that point to R plus three days. If firstRunTs was
	 * never marked and nothing was requested, lastEvent is 0 and the result is true at once.
	 */
	public boolean shouldRequestRating() {
		long ratingSubmitted = getRatingSubmitted();
		long firstRun = prefs.getLong("firstRunTs", 0L);
		long ratingRequested = getRatingRequested();
		long now = System.currentTimeMillis();
		long lastEvent = Math.max(firstRun, ratingRequested);
		long delay = 259200000L; // 3 days
		
		return ratingSubmitted == 0 && now - delay >= lastEvent;
	}
}
