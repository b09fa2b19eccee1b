/*
 * Application object that sets up process-wide state when the app starts. It builds the external
 * storage paths, restores a logged-in user from shared preferences, installs a keystore-based SSL
 * socket factory for HTTPS connections, and starts analytics. It also reports a stored install
 * referrer once. Login and logout write the user fields to the same preferences and notify
 * registered listeners. Logout also sends a background request to invalidate the GCM registration
 * ID.
 */
package lt.drabeto.flirtas;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belvovik.mobileads.BelvovikConversionTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javolution.util.FastMap;

import lt.drabeto.flirtas.model.HUser;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;
import lt.drabeto.lib.network.api.ApiResponse;

/**
 * Preference edits here use commit, so the write is finished before listeners run or the method
 * returns.
 */
@SuppressLint("CommitPrefEdits")
public class HotVibes extends Application {

	/**
	 * These static paths stay null until onCreate runs, and each ends with a separator.
	 */
	public static String FILE_CONTAINER;
	public static String FILE_STORAGE;
	public static String FILE_CACHE;
	public static String FILE_THUMBS;

	private SharedPreferences mPrefs;
	private Tracker mTracker;
	private HUser mUser;
    /**
     * Handles count up from 0 and are never reused, even after their listener is removed.
     */
    private int mLastListenerId = 0;
    private FastMap<Integer, HUser.LoginStateListener> mAuthStateListeners = new FastMap<Integer, HUser.LoginStateListener>();

	@Override
	public void onCreate() {
		// Log settings are applied before super.onCreate so that any logging from then on follows
		// the build flag.
		Log.setLogDebugEnabled(BuildConst.FORCE_ENABLE_LOG);
		super.onCreate();

		// For a package named p this gives "<external storage>/Android/data/p/", with files/,
		// cache/ and cache/thumbs/ below it.
		FILE_CONTAINER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator;
		FILE_STORAGE = FILE_CONTAINER + "files" + File.separator;
		FILE_CACHE = FILE_CONTAINER + "cache" + File.separator;
        FILE_THUMBS = FILE_CACHE + "thumbs" + File.separator;

		// The file name must stay the same as the one used in invalidateGCMRegId and
		// ReferralReceiver, because all three read and write the same store.
		mPrefs = getSharedPreferences(BuildConfig.APPLICATION_ID + ".prefs", Context.MODE_PRIVATE);

        // try to login - set up user object if he's already authenticated
        if (mPrefs.contains(BuildConst.PREFS_USER_ID)) {
            // A saved user ID is enough to try a restore, and loadUserData also requires the name.
            loadUserData();
        }

		// mkdirs returns true only when it creates the directory, so .nomedia is written just on
		// first creation. A failure to create the file is ignored.
		if (new File(FILE_STORAGE).mkdirs())
			try {
				new File(FILE_STORAGE, ".nomedia").createNewFile();
			} catch (IOException e) {}
		if (new File(FILE_THUMBS).mkdirs())
			try {
				new File(FILE_THUMBS, ".nomedia").createNewFile();
			} catch (IOException e) {}

		// SSL certificate
		try {

			// Load CAs from an InputStream
			// (could be from a resource or ByteArrayInputStream or ...)
			KeyStore keyStore = KeyStore.getInstance("BKS");
			// From res/raw/trusted
			keyStore.load(getResources().openRawResource(R.raw.trusted), "KEYSTORE_PASSWORD".toCharArray());

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			// The trust managers accept servers whose certificate chains lead to the certificates
			// in the loaded keystore.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			context.init(null, tmf.getTrustManagers(), new SecureRandom());

			// This replaces the default factory for HttpsURLConnections opened afterwards, across
			// the whole process.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

		} catch (Exception e) {
			// On any failure the platform's default SSL setup stays in place and startup
			// continues.
			Log.e("Failed to setup SSL trust manager: ", e);
		}

		// CookieSyncManager.getInstance throws unless createInstance has run, so this step happens
		// at startup.
		CookieSyncManager.createInstance(getApplicationContext());

		// Analytics
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		mTracker = analytics.newTracker(R.string.analytics_acc_id);
		mTracker.enableAutoActivityTracking(true);
		mTracker.enableExceptionReporting(true);

        // ReferralReceiver stores the referrer, and it is handled on the next start and then
        // removed, so each stored referrer is reported at most once.
        String installReferrer = mPrefs.getString(Const.PREFS_INSTALL_REFERRER, null);
        if (installReferrer != null) {
            // The "?" prefix lets Uri parse the raw referrer, such as
            // "utm_source=belvovik&utm_medium=x", as query parameters.
            Uri referrerUri = Uri.parse("?" + installReferrer);
            String utmSource = referrerUri.getQueryParameter("utm_source");
            if (utmSource != null) {
                switch (utmSource) {
                    case "belvovik":
                        new BelvovikConversionTracker().reportAppOpen(this);
                        break;
                }
            }
            // The referrer is removed even when utm_source is absent or unrecognized.
            mPrefs.edit().remove(Const.PREFS_INSTALL_REFERRER).apply();
        }
	}

	public Tracker getTracker() {
		return mTracker;
	}

    public boolean isUserLoggedIn() {
        return mUser != null;
    }

    public HUser getLoggedInUser() {
        return mUser;
    }

    /**
     * A user is built only when both the ID and the name are stored. A missing VIP flag counts as
     * false and the photo is optional. Otherwise mUser stays null.
     */
    private void loadUserData() {
        int uid = mPrefs.getInt(BuildConst.PREFS_USER_ID, -1);
        String uname = mPrefs.getString(BuildConst.PREFS_USER_NAME, null);

        if (uid != -1 && uname != null) {
            boolean uvip = mPrefs.getBoolean(BuildConst.PREFS_USER_VIP, false);
            String userThumbPath = mPrefs.getString(BuildConst.PREFS_USER_PHOTO, null);

            mUser = new HUser(uid, uname, uvip);
            if (userThumbPath != null) mUser.setThumbPath(userThumbPath);
        }
    }

    public int addUserLoginStateListener(HUser.LoginStateListener listener) {
        return addUserLoginStateListener(listener, false);
    }

    /**
     * The returned handle is the key for later removal. With executedOnce the listener also
     * receives its own handle, which it can use to remove itself.
     */
    public int addUserLoginStateListener(HUser.LoginStateListener listener, boolean executedOnce) {
        int listenerHandle = mLastListenerId++;

        if (executedOnce) listener.setIsExecutedOnce(listenerHandle);
        mAuthStateListeners.put(listenerHandle, listener);

        return listenerHandle;
    }

    /**
     * Removing an unknown handle does nothing, and the result is -1 in every case.
     */
    public int removeUserLoginStateListener(Integer listenerHandle) {
       mAuthStateListeners.remove(listenerHandle);
        return -1;
    }

    /**
     * Does nothing if a user is already logged in. The photo path is not saved here, and the
     * preferences are committed before the listeners hear true.
     */
    public void login(int userId, String nickname, boolean isVip) {
        if (mUser == null) {
            Log.d("HotVibes:login: listeners[" + mAuthStateListeners.size() + "]");

            mUser = new HUser(userId, nickname, isVip);

            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putInt(BuildConst.PREFS_USER_ID, userId);
            prefsEditor.putString(BuildConst.PREFS_USER_NAME, nickname);
            prefsEditor.putBoolean(BuildConst.PREFS_USER_VIP, isVip);
            prefsEditor.commit();

            for (HUser.LoginStateListener listener : mAuthStateListeners.values()) {
                listener.onUserStateChanged(true);
            }
        }
    }

	/**
	 * Clears the user, all WebView cookies and the stored user fields. The last URL and GCM ID
	 * keys are not touched. Listeners are told false right away, before the background GCM request
	 * completes.
	 */
	public void logout() {
		Log.d("logout..");

		if (mUser != null) {
			mUser = null;
			CookieManager.getInstance().removeAllCookie();
			SharedPreferences.Editor prefsEditor = mPrefs.edit();
			prefsEditor.remove(BuildConst.PREFS_USER_ID);
			prefsEditor.remove(BuildConst.PREFS_USER_NAME);
			prefsEditor.remove(BuildConst.PREFS_USER_PHOTO);
			prefsEditor.remove(BuildConst.PREFS_USER_VIP);
			prefsEditor.commit();

            HotVibes.invalidateGCMRegId(this);

            for (HUser.LoginStateListener listener : mAuthStateListeners.values()) {
                listener.onUserStateChanged(false);
            }
		}
	}

	public static boolean isStorageReadable() {
        // A read-only mount counts as readable but not writable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

    }

    public static boolean isStorageWritable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	/**
	 * Writes synchronously with commit, so the value is saved before the method returns.
	 */
	public void savePreference(String key, String data) {
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		prefsEditor.putString(key, data);
		prefsEditor.commit();
	}

	/**
	 * Runs on a background AsyncTask. If no registration ID is stored, it registers to get one. It
	 * then posts the ID to the server and clears the stored ID only on HTTP 200, so on failure the
	 * ID is kept.
	 */
	public static void invalidateGCMRegId(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(BuildConfig.APPLICATION_ID + ".prefs", Context.MODE_PRIVATE);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String gcmRegId = prefs.getString(BuildConst.PREFS_GCM_REGID, null);
				if (gcmRegId == null)
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
						gcmRegId = gcm.register(Const.GCM_SENDER_ID);
					} catch (Exception ex) {
						Log.e("Failed to get current GCM registration ID", ex);
					}

				if (gcmRegId != null) {
					ApiResponse response = new HApiRequest(Const.URL + "/settings/invalidate_gcm_regid").setCallMethod(ApiRequest.ApiRequestMethod.POST).addRequestParam("registrationId", gcmRegId).execute();
					if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
						SharedPreferences.Editor preferencesEditor = prefs.edit();
						preferencesEditor.remove(BuildConst.PREFS_GCM_REGID);
						preferencesEditor.commit();
					}
				}

				return null;
			}
		}.execute();
	}

    /**
     * Only the most recent ID is remembered. For IDs 5, 5 the second call returns true, but for 5,
     * 6, 5 the third returns false. An ID of 0 counts as received on the first call.
     */
    private static int sPreviouslyReceivedMessageId = 0;
    public static boolean hasMessageAlreadyBeenReceived(int messageId) {
        boolean hasBeenReceived = false;

        if (messageId == sPreviouslyReceivedMessageId)
            hasBeenReceived = true;
            else
            sPreviouslyReceivedMessageId = messageId;

        return hasBeenReceived;
    }
}
