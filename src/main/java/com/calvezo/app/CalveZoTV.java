/*
 * Application subclass that, once the process creates it, stores itself as a static singleton,
 * copies build, device, locale, screen and resource-string values into static fields on API, and
 * registers a connectivity receiver. Channels and subscriptions live in static holders that
 * callers fill with setChannels and setSubscriptions and read back by id or as a whole.
 * getInstance returns null until onCreate runs, so getVersion and other users of the singleton
 * need the application to have been created first.
 */
package com.calvezo.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings.Secure;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.util.Log;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class CalveZoTV extends Application {

	private static CalveZoTV mInstance = null;
    private static Hashtable<Integer, Channel> channelHolder;
	private static Vector<Subscription> subscriptionsHolder;
    private WifiStateReceiver mWifiStateReceiver;


    public static CalveZoTV getInstance() {
		return mInstance;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before init because init calls getVersion, which reads the instance back
		// through getInstance.
		mInstance = this;

        init();
        registerReceivers();
	}


	private void init() {
        // The instance is discarded; it is created before the static ScreenHelper calls later in
        // init.
        new ScreenHelper(this);

        API.androidApiUrl = getString(R.string.api_url);
        API.androidApiBundleName = getString(R.string.api_name);

        // ApplicationInfo.FLAG_DEBUGGABLE can be used as BuildConfig.DEBUG
        API.isAndroidDebug = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        API.isAndroidDevice = !Build.PRODUCT.equals("sdk");
        API.isAndroidGoogleTV = getPackageManager().hasSystemFeature("com.google.android.tv");
		API.androidAppVersion = getVersion();

        API.androidAppApiVersion = Integer.toString(Build.VERSION.SDK_INT);
        API.androidAppApiRelease = Build.VERSION.RELEASE;
        API.androidDeviceModel = Build.MODEL;
        API.androidDeviceManufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
        API.androidDeviceBuildId = Build.ID;
        API.androidDeviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        API.androidNetworkType = WifiStateReceiver.getNetworkType();
		
		Locale locale = Locale.getDefault();
		String lang = (locale.getLanguage() != null) ? locale.getLanguage() : "en";
		// Non-English languages get English as a lower-weight fallback, e.g. fr becomes fr,en;
		// q=0.5.
		if (lang.equals("en")) {
			API.androidDeviceLanguage = "en";
		} else {
            API.androidDeviceLanguage = lang + ",en; q=0.5";
		}
		String country = locale.getCountry();
		// Language and country are joined with a hyphen and then lowercased, so fr with country CA
		// yields fr-ca, and an empty country leaves just fr.
		if (country != null && country.length() > 0) {
            API.androidDeviceLocale = lang + '-' + country;
		} else {
            API.androidDeviceLocale = lang;
		}
        API.androidDeviceLocale = API.androidDeviceLocale.toLowerCase(Locale.US);
		
		API.androidDeviceTablet = "false";
		if (ScreenHelper.isLargeScreen()) {
            API.androidDeviceTablet = "true";
		}
        API.androidScreenSize = ScreenHelper.getScreenResolution();
        API.androidPackageName = getPackageName();
        API.androidFacebookId = getString(R.string.facebook_id);
        API.androidAffiliateId = getString(R.string.affiliate_id);
        API.androidBambooBuildKey = getString(R.string.bamboo_build_key);
        API.androidAppId = getString(R.string.app_id);
        API.androidAppSecret = getString(R.string.app_secret);
	}


    public WifiStateReceiver getWifiStateReceiver() {
        return mWifiStateReceiver;
    }


    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mWifiStateReceiver = new WifiStateReceiver(this);
        registerReceiver(mWifiStateReceiver, intentFilter);
    }


    @Override
    public void onTerminate() {
        unregisterReceivers();

        super.onTerminate();
    }


    private void unregisterReceivers() {
        // The null check and reset let this run more than once, since unregistering a receiver
        // that is not registered throws.
        if (null != mWifiStateReceiver) {
            unregisterReceiver(mWifiStateReceiver);
            mWifiStateReceiver = null;
        }
    }


	public static String getVersion() {
		// Returned when the package lookup throws; the exception is only logged at debug level.
		String versionName = "1.0";
		CalveZoTV app = CalveZoTV.getInstance();
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            Log.d("getVersion: " + e.getMessage());
        }
		return versionName;
	}
	
	public void setChannels(Hashtable channels){
		this.channelHolder = channels;
	}
	
	/**
	 * Returns null both when no channel table has been set and when the id is not in it.
	 */
	public static Channel getChannel(int channelId) {
		if (channelHolder != null) {
			if (channelHolder.containsKey(channelId)) {
				return channelHolder.get(channelId);
			}
		}
		return null;
	}

	/**
	 * The vector is stored as given, not copied, so later changes by the caller show through
	 * getSubscriptions.
	 */
	public void setSubscriptions(Vector<Subscription> subscriptions) {
		this.subscriptionsHolder = subscriptions;
	}

	public Vector<Subscription> getSubscriptions() {
		return subscriptionsHolder;
	}

}
