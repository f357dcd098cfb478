/*
 * Sets up the application process: it stores the static instance, reads the device id, and starts
 * the analytics, image and experiment libraries. onStart, which LtgActivity calls when the first
 * activity starts, asks the server whether this version is supported. Only if it is supported does
 * onStart go on to download new data and send local changes, and only after initBeforeGoDashboard
 * has set toLoadData. The resumed activity is kept in currentActivity, which lets download results
 * and the update dialog reach whichever screen is showing. versionUnsupported stays set, so each
 * activity resumed afterwards also shows the dialog.
 */
package com.EvmeVan.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.notifications.StudyNotification;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.optimizely.Optimizely;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core Android {@link android.app.Application} object.
 *
 */

public class LtgApp extends Application {

	public static final String LTG_TAG = "LTG";
    public static final String PROFILE_IMAGE_FILE = "fb_user_profile.jpg";

	public static String LTG_DATABASE_PATH = "DB.db";

	/**
	 * Read in onCreate and written as the user's device_uuid when LoaderActivity handles a login.
	 */
	public static String ANDROID_UID;

	/**
	 * Set in onCreate; getInstance returns null before then.
	 */
	private static LtgApp ltgApp;

    private static GoogleAnalytics googleAnalytics;
    public static Tracker googleAnalyticsTracker;

    private boolean isDataDownloaded = false;

	public static LtgApp getInstance() {
		return ltgApp;
	}

    @Override
    public void onCreate() {
        Log.i(LTG_TAG, "starting app");
        super.onCreate();
        ltgApp = this;

        ANDROID_UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));


        // google analytics
        googleAnalytics = GoogleAnalytics.getInstance(this);
        // The dispatch period is in seconds, so hits are batched and sent every two minutes.
        googleAnalytics.setLocalDispatchPeriod(120);
        googleAnalyticsTracker = googleAnalytics.newTracker(getString(R.string.google_analytics_app_id));
        googleAnalyticsTracker.enableAutoActivityTracking(true);
        googleAnalyticsTracker.enableExceptionReporting(true);

        Fresco.initialize(this);
        Optimizely.startOptimizely(getString(R.string.optimzily_key), this);
    }


    /**
     * Stays false until initBeforeGoDashboard sets it, so onStart downloads nothing until a user
     * has been routed toward the dashboard.
     */
    private boolean toLoadData = false;
    public void setLoadData(boolean toLoadData) {
        this.toLoadData = toLoadData;
    }
    public void onStart() {
        checkVersionStatus(new Runnable() {
            @Override
            public void run() {
                if (toLoadData) {
                    isDataDownloaded = false;

                    if (UserInfo.getInstance().isUserLoggedIn()) {
                        Log.i(LTG_TAG, "load new data...");
                        // The download is started and the local flush is started right after it;
                        // the flush does not wait for the download to finish.
                        LtgDatabase.getInstance().downloadData(new LtgDatabase.ContentCallbacks() {

                            @Override
                            public void onDataUploaded() {
                                // A successful download that brought no new data leaves the flag
                                // and the current activity untouched.
                                if (LtgDatabase.getInstance().isNewDataDownloaded()) {
                                    isDataDownloaded = true;
                                    Log.i(LTG_TAG, "finish loading success");
                                    if (currentActivity != null)
                                        currentActivity.onDataUploaded();
                                }
                            }

                            @Override
                            public void onDataUploadFailed() {
                                isDataDownloaded = false;
                                Log.w(LTG_TAG, "finish loading failure");
                                if (currentActivity != null)
                                    currentActivity.onDataUploadFailed();
                            }
                        });

                        Log.i(LTG_TAG, "send local data...");
                        LtgDatabase.getInstance().flush(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(LTG_TAG, "success to send local data");
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                Log.d(LTG_TAG, "failed to send local data");
                            }
                        });
                    }
                }
            }
        });
    }

    public void onStop() {

    }

    /**
     * Sets toLoadData, identifies the user to analytics, schedules study notifications and applies
     * the user's language both to the locale and to the stored "language" preference.
     */
    public void initBeforeGoDashboard(boolean updateUserProgress){
        LtgApp.getInstance().setLoadData(true);
        AnalyticsEvent.identify(User.singleton.get());
        StudyNotification.getInstance().scheduleNotifications();
        LtgUtilities.setLocale(UserInfo.getInstance().getLanguage());

        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putString("language",getResources()
                        .getStringArray(R.array.languages_values)[UserInfo.getInstance().getLanguage().ordinal()])
                .apply();

        if (updateUserProgress) {
            UserProgress.getInstance().update(false);
            UserProfileProgress.getInstance().update();
            PointsSystem.getInstance().update();
        }
    }

    public boolean isDataDownloaded() {
        return isDataDownloaded;
    }
    public void setDataDownloaded(boolean isDataDownloaded) {
        this.isDataDownloaded = isDataDownloaded;
    }

	/**
	 * Asks the server whether this version name is supported on Android. The callback runs on a
	 * failed request, on unreadable JSON, when "objects" is missing or empty, or when the first
	 * object's is_supported is true. It is withheld only when is_supported is false, and in that
	 * case the update dialog is shown instead.
	 */
	private void checkVersionStatus(final Runnable callback) {
		try {
			final String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			final String platform = String.valueOf(User.PLATFORM.Android.ordinal());
			final ServerRequest serverRequest = new ServerRequest.Builder("versionstatus", ServerRequest.RequestName.GET_RESULT)
					.setParams(new String[] {"version", "platform"}, new String[] {versionName, platform})
					.build();
			serverRequest.execute(new Runnable() {
				@Override
				public void run() {
					if (serverRequest.isExecutionSuccess()) {
						try {
							final JSONObject result = new JSONObject(serverRequest.getResponseMessage());
							// getBoolean throws JSONException if is_supported is missing; that
							// falls to the catch below, which lets the callback run.
							if (!result.has("objects") || result.getJSONArray("objects").length() <= 0 || result.getJSONArray("objects").getJSONObject(0).getBoolean("is_supported")) {
								versionUnsupported = false;
								callback.run();
							}
							else {
								// The callback never runs. The dialog shows on the resumed
								// activity and on each one resumed after it.
								versionUnsupported = true;
								if (currentActivity != null)
									currentActivity.showUpdateVersionDialog();
							}
						}
						catch (JSONException e) {
							Log.d(LTG_TAG, "can't check the version status: " + e.getMessage());
							callback.run();
						}
					}
					else {
						callback.run();
					}
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(LTG_TAG, "can't check the version status: " + e.getMessage());
			// If the package info can't be read, the check is skipped and the app continues as if
			// the version were supported.
			callback.run();
		}
	}

    private boolean versionUnsupported = false;
    private LtgActivity currentActivity;
    public LtgActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Also called with null by LtgActivity when a screen pauses or is destroyed; null never shows
     * the dialog.
     */
    public void setCurrentActivity(LtgActivity currentActivity) {
        this.currentActivity = currentActivity;
        if (versionUnsupported && currentActivity != null)
            currentActivity.showUpdateVersionDialog();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes from secondary dex files can
        // load when onCreate uses them.
        MultiDex.install(this);
    }
}
