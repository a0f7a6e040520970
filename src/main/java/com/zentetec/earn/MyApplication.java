package com.zentetec.earn;

import android.app.Activity;
import android.app.Application;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.av;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.zentetec.earn.net.InstalledAppsSyncTask;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.LocationHelper;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class MyApplication extends Application {

	/**
	 * Held here rather than by a dialog, so a verification that finishes after its dialog was
	 * dismissed still reaches DialogHelper.onDigitsVerified.
	 */
	private AuthCallback authCallback = new AuthCallback() {
		// Runs on each successful verification and hands the session and number to DialogHelper.
		@Override
		public void success(av session, String phoneNumber) {
			DialogHelper.onDigitsVerified(session, phoneNumber);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The image loader is initialized once here, before any screen displays an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		try {
			Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
		} catch (IllegalStateException alreadyInitialized) {
			// Parse takes one initialization per process; a second Application object in the same
			// process (as in the Robolectric tests) keeps the first one.
		}
	}

	public AuthCallback getAuthCallback() {
		return authCallback;
	}

	/**
	 * Starts what runs behind the main screen once it is up: the country lookup (stored in UserPrefs
	 * and reported as message 0 to MainFragmentActivity's update handler, which must exist by then),
	 * the installed-apps sync, and the device info upload, whose answer is not read.
	 */
	public static void startBackgroundParts(Activity activity) {
		// The country lookup starts on construction; the object itself is not kept.
		new LocationHelper(activity);
		new InstalledAppsSyncTask(activity).execute();
		UserPrefs userPrefs = new UserPrefs(activity);
		// Sends an empty parameter list; the device info is what sendDeviceInfo adds itself.
		new RequestSender().sendDeviceInfo(activity, userPrefs.getBaseUrl() + userPrefs.getDeviceInfoPath(),
				new ArrayList<NameValuePair>(), new ResponseHandler() {
					@Override
					public void onResult(String server_response) {
					}
				});
	}
}
