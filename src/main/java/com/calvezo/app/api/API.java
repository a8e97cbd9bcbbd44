/*
 * Talks to the app's server and keeps what the init answer says about the session, user, settings,
 * sharing, featured group and ads. Each public request method builds a parameter map and passes it
 * to request, which encodes it as a query string or a form body, adds the session id and wraps the
 * reply in an HttpResponse. call and parse then turn refusals and unreadable bodies into
 * IOException. init must run first: it fills the cached state and sets the session that later
 * requests carry. login and logout replace the user and clear the subscriptions the application
 * caches.
 */
package com.calvezo.app.api;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.api.model.Program;
import com.calvezo.app.api.model.Recording;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Setting;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.player.ads.config.AdsConfig;
import com.calvezo.player.ads.googleima.ImaConfig;
import com.calvezo.player.ads.interstitial.InterstitialAdsConfig;
import com.calvezo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import de.greenrobot.event.EventBus;

/**
 * The client of the app's server. Requests are JSON over HTTP: reads are GETs and changes are
 * POSTs with form parameters, every request after init names the session in the X-Session
 * header, and a refused request answers with an HTTP error and {"error": message}. The request
 * methods block, so they run off the main thread.
 */
public class API {

    /**
     * Tag under which request logs the method and URL of every request.
     */
    private static final String TAG = Log.makeLogTag(API.class);

    private static final String HEADER_SESSION = "X-Session";
    /**
     * Milliseconds, used for both the connect and the read timeout, so a request can wait up to 15
     * s to connect and again up to 15 s on each read.
     */
    private static final int TIMEOUT = 15000;

    // Device and app facts, set once at process start; the init request sends them.
    public static String androidApiUrl;
    public static String androidApiBundleName;
    public static boolean isAndroidDebug;
    public static boolean isAndroidDevice;
    public static boolean isAndroidGoogleTV;
    public static String androidAppVersion;
    public static String androidAppApiVersion;
    public static String androidAppApiRelease;
    public static String androidDeviceModel;
    public static String androidDeviceManufacturer;
    public static String androidDeviceBuildId;
    public static String androidDeviceId;
    public static String androidNetworkType;
    public static String androidDeviceLanguage;
    public static String androidDeviceLocale;
    public static String androidDeviceTablet;
    public static String androidScreenSize;
    public static String androidPackageName;
    public static String androidFacebookId;
    public static String androidAffiliateId;
    public static String androidBambooBuildKey;
    public static String androidAppId;
    public static String androidAppSecret;

    /**
     * Created lazily by getInstance; this one object holds all the session and cached server
     * state.
     */
    private static API sInstance;

    private final Location mLocation = new Location();
    /**
     * Volatile so a request thread sees a session that init set on another thread; readers copy it
     * to a local before checking and using it.
     */
    private volatile Session mSession;
    private volatile User mUser;
    /**
     * Starts from an empty object so getSetting never returns null, even before the first init.
     */
    private Setting mSetting = new Setting(new JSONObject());
    private Share mShare;
    private Group mFeaturedGroup;
    /**
     * Null when the last init answer had no interstitial section; readAds sets it.
     */
    private InterstitialAdsConfig mInterstitialAdsConfig;
    /**
     * Null when the last init answer had no ima section; readAds sets it.
     */
    private ImaConfig mGoogleImaConfig;
    private boolean mSubscriber;
    private boolean mGoogleTrackerEnabled;
    /**
     * Holds the ids of channels that show ads; readAds replaces the set rather than changing it.
     */
    private Set<Integer> mAdsChannels = new HashSet<Integer>();
    private List<Banner> mBanners = new ArrayList<Banner>();

    /**
     * Synchronized so two threads asking at the same moment get the same instance.
     */
    public static synchronized API getInstance() {
        if (sInstance == null) {
            sInstance = new API();
        }
        return sInstance;
    }

    /**
     * True while an init succeeded and its session has not expired.
     */
    public static boolean isAvailable() {
        // Read once so the null check and the expiry check look at the same session, even if init
        // replaces it meanwhile.
        Session session = getInstance().mSession;
        return session != null && !session.isExpired();
    }

    public Session getSession() {
        return mSession;
    }

    public Setting getSetting() {
        return mSetting;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Null when the server has nothing to share.
     */
    public Share getShare() {
        return mShare;
    }

    /**
     * The group listed before all others; null when there is none.
     */
    public Group getFeaturedGroup() {
        return mFeaturedGroup;
    }

    public InterstitialAdsConfig getInterstitialAdsConfig() {
        return mInterstitialAdsConfig;
    }

    public ImaConfig getGoogleImaConfig() {
        return mGoogleImaConfig;
    }

    /**
     * A subscriber sees no banners.
     */
    public boolean isSubscriber() {
        return mSubscriber;
    }

    public boolean isChannelAdsEnabled(Channel channel) {
        // A null channel has no ads; the ids come from the ads.channels list of the last init.
        return channel != null && mAdsChannels.contains(channel.getId());
    }

    public List<Banner> getBanners() {
        return mBanners;
    }

    public boolean isGoogleTrackerEnabled() {
        return mGoogleTrackerEnabled;
    }

    public boolean isLoggedIn() {
        // Follows mUser, which init, login and logout replace.
        return mUser != null;
    }

    /**
     * Null when nobody is logged in.
     */
    public User getUser() {
        return mUser;
    }

    /**
     * Opens or renews the session and loads everything the live screen needs.
     *
     * @return "groups" as Vector&lt;Group&gt; (a new one each call) and "channels" as
     * Hashtable&lt;Integer, Channel&gt;
     */
    public Map<String, Object> init() throws IOException {
        // LinkedHashMap keeps the order of the puts, so the form body lists the parameters in this
        // order; request drops any entry whose value is null, such as a missing affiliate id.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appId", androidAppId);
        params.put("appSecret", androidAppSecret);
        params.put("bundle", androidApiBundleName);
        params.put("package", androidPackageName);
        params.put("version", androidAppVersion);
        params.put("debug", String.valueOf(isAndroidDebug));
        params.put("device", String.valueOf(isAndroidDevice));
        params.put("googleTv", String.valueOf(isAndroidGoogleTV));
        params.put("sdk", androidAppApiVersion);
        params.put("release", androidAppApiRelease);
        params.put("model", androidDeviceModel);
        params.put("manufacturer", androidDeviceManufacturer);
        params.put("build", androidDeviceBuildId);
        params.put("deviceId", androidDeviceId);
        params.put("network", androidNetworkType);
        params.put("locale", androidDeviceLocale);
        params.put("tablet", androidDeviceTablet);
        params.put("screen", androidScreenSize);
        params.put("facebookId", androidFacebookId);
        params.put("affiliateId", androidAffiliateId);
        params.put("buildKey", androidBambooBuildKey);
        // The coordinates are sent only for a valid location; otherwise the server gets neither
        // key.
        if (mLocation.isValid()) {
            params.put("latitude", String.valueOf(mLocation.getLatitude()));
            params.put("longitude", String.valueOf(mLocation.getLongitude()));
        }
        // The previous session, if any, goes along in the header. call throws on a refused or
        // unreadable answer before any field below is touched, so a failed init leaves the earlier
        // state as it was.
        JSONObject json = call("POST", "init", params);

        Vector<Group> groups = new Vector<Group>();
        JSONArray array = json.optJSONArray("groups");
        // A missing array gives no groups rather than an error; the null check is part of the loop
        // condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            groups.add(new Group(array.optJSONObject(i)));
        }
        Hashtable<Integer, Channel> channels = new Hashtable<Integer, Channel>();
        array = json.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            Channel channel = new Channel(array.optJSONObject(i));
            // Keyed by channel id: when two channels share an id the later one wins, and a channel
            // without an id goes under 0.
            channels.put(channel.getId(), channel);
        }

        JSONObject object = json.optJSONObject("setting");
        // A missing "setting" gives settings built from an empty object, not null.
        mSetting = new Setting(object != null ? object : new JSONObject());
        object = json.optJSONObject("share");
        mShare = (object != null) ? new Share(object) : null;
        object = json.optJSONObject("featured");
        mFeaturedGroup = (object != null) ? new Group(object) : null;
        // optBoolean gives false for a missing key, so an answer without it means no subscriber
        // and no tracker.
        mSubscriber = json.optBoolean("subscriber");
        mGoogleTrackerEnabled = json.optBoolean("tracker");
        readAds(json.optJSONObject("ads"));
        readUser(json);
        // The session is set last, so isAvailable turns true only after the rest of the state is
        // in place.
        mSession = new Session(json.optJSONObject("session"));

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("groups", groups);
        result.put("channels", channels);
        return result;
    }

    /**
     * A null "ads" object counts as empty, which leaves both ad configs null and clears the ad
     * channels and banners.
     */
    private void readAds(JSONObject ads) {
        if (ads == null) {
            ads = new JSONObject();
        }
        JSONObject object = ads.optJSONObject("interstitial");
        // Cleared first so an answer without this section drops the config an earlier init set.
        mInterstitialAdsConfig = null;
        if (object != null) {
            mInterstitialAdsConfig = new InterstitialAdsConfig(object.optString("adUnitId"));
            // A missing skipTime falls back to AdsConfig.NO_SKIP_TIMEOUT.
            mInterstitialAdsConfig.setSkipTime(object.optInt("skipTime", AdsConfig.NO_SKIP_TIMEOUT));
        }
        object = ads.optJSONObject("ima");
        mGoogleImaConfig = null;
        if (object != null) {
            mGoogleImaConfig = new ImaConfig(object.optString("vastUrl"));
            mGoogleImaConfig.setSkipTime(object.optInt("skipTime", AdsConfig.NO_SKIP_TIMEOUT));
        }
        Set<Integer> channels = new HashSet<Integer>();
        JSONArray array = ads.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt gives 0 for an entry that is not a number.
            channels.add(array.optInt(i));
        }
        // New collections are built and then swapped in, so a banner list handed out before this
        // init keeps its old content.
        mAdsChannels = channels;
        List<Banner> banners = new ArrayList<Banner>();
        array = ads.optJSONArray("banners");
        for (int i = 0; array != null && i < array.length(); i++) {
            banners.add(new Banner(array.optJSONObject(i)));
        }
        mBanners = banners;
    }

    private void readUser(JSONObject json) {
        JSONObject user = json.optJSONObject("user");
        // An answer without "user" leaves nobody logged in locally.
        mUser = (user != null) ? new User(user) : null;
    }

    /**
     * @param quality "low" or "high": its stream comes first
     * @return null when the server refuses (e.g. an unknown channel or an expired session)
     */
    public ChannelInfo getChannelInfo(int channelId, String quality) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(channelId));
        params.put("quality", quality);
        // This uses request rather than call, so any unsuccessful answer returns null instead of
        // throwing; a successful body that is not JSON still throws.
        HttpResponse response = request("GET", "channel", params);
        return response.isSuccessful() ? new ChannelInfo(parse(response)) : null;
    }

    /**
     * Asks the server to keep a recording; a refusal comes back as the response code and the
     * server's reason, not as an exception.
     */
    public HttpResponse record(RecordingRequest recording) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel", String.valueOf(recording.getChannelId()));
        params.put("start", String.valueOf(recording.getStart()));
        params.put("stop", String.valueOf(recording.getStop()));
        // A null title or description is left out of the form, because request skips null values;
        // start and stop go as decimal numbers.
        params.put("title", recording.getTitle());
        params.put("description", recording.getDescription());
        return request("POST", "record", params);
    }

    /**
     * @return false when the server refuses the login or the password; other refusals (e.g. an
     * expired session) are exceptions
     */
    public boolean login(String login, String password) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("login", login);
        params.put("password", password);
        HttpResponse response = request("POST", "login", params);
        // Checked before the general success test, so a 403 becomes false rather than an
        // exception.
        if (response.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
            return false;
        }
        if (!response.isSuccessful()) {
            throw new IOException(response.getResponseMessage());
        }
        // The user comes from the answer's "user" object; an answer without it leaves nobody
        // logged in even though true is returned.
        readUser(parse(response));
        onAuthorizationChanged();
        return true;
    }

    public void logout() throws IOException {
        // call throws on a refusal, so the local user is cleared only after the server accepted
        // the logout.
        call("POST", "logout", Collections.<String, String>emptyMap());
        mUser = null;
        onAuthorizationChanged();
    }

    private void onAuthorizationChanged() {
        // subscriptions are the user's own
        CalveZoTV app = CalveZoTV.getInstance();
        // The application object may be null; the event is posted either way.
        if (app != null) {
            app.setSubscriptions(null);
        }
        EventBus.getDefault().post(new ApiEvent.AuthorizationChanged());
    }

    /**
     * The programs of a channel, in time order.
     */
    public List<Program> getTvGuide(int channelId) throws IOException {
        // A missing "programs" array gives an empty list.
        JSONArray array = call("GET", "guide", Collections.singletonMap("channel", String.valueOf(channelId)))
                .optJSONArray("programs");
        List<Program> programs = new ArrayList<Program>();
        for (int i = 0; array != null && i < array.length(); i++) {
            programs.add(new Program(array.optJSONObject(i)));
        }
        return programs;
    }

    /**
     * The packages on offer, the user's marked active; kept by the application until the next
     * init, login or logout.
     */
    public Vector<Subscription> getSubscriptions() throws IOException {
        CalveZoTV app = CalveZoTV.getInstance();
        // The list cached in the application is reused as it stands; only a null there, as after
        // onAuthorizationChanged, makes this ask the server again.
        Vector<Subscription> subscriptions = (app != null) ? app.getSubscriptions() : null;
        if (subscriptions == null) {
            subscriptions = new Vector<Subscription>();
            JSONArray array = call("GET", "subscriptions", Collections.<String, String>emptyMap())
                    .optJSONArray("subscriptions");
            for (int i = 0; array != null && i < array.length(); i++) {
                subscriptions.add(new Subscription(array.optJSONObject(i)));
            }
            // Without an application object nothing is cached, so every call asks the server.
            if (app != null) {
                app.setSubscriptions(subscriptions);
            }
        }
        return subscriptions;
    }

    /**
     * The logged-in user's recordings, newest first.
     */
    public List<Recording> getRecordings() throws IOException {
        JSONArray array = call("GET", "recordings", Collections.<String, String>emptyMap())
                .optJSONArray("recordings");
        List<Recording> recordings = new ArrayList<Recording>();
        for (int i = 0; array != null && i < array.length(); i++) {
            recordings.add(new Recording(array.optJSONObject(i)));
        }
        return recordings;
    }

    /**
     * The on-demand movies, without their streams.
     */
    public List<Movie> getMovies() throws IOException {
        JSONArray array = call("GET", "movies", Collections.<String, String>emptyMap())
                .optJSONArray("movies");
        List<Movie> movies = new ArrayList<Movie>();
        for (int i = 0; array != null && i < array.length(); i++) {
            movies.add(new Movie(array.optJSONObject(i)));
        }
        return movies;
    }

    /**
     * A movie with the streams the user may watch.
     */
    public Movie getMovie(int movieId) throws IOException {
        // The whole answer is the movie object.
        return new Movie(call("GET", "movie", Collections.singletonMap("id", String.valueOf(movieId))));
    }

    /**
     * A request whose refusal is an exception with the server's reason.
     */
    private JSONObject call(String method, String path, Map<String, String> params) throws IOException {
        HttpResponse response = request(method, path, params);
        if (!response.isSuccessful()) {
            throw new IOException(response.getResponseMessage());
        }
        // A successful answer still throws IOException when its body is not a JSON object.
        return parse(response);
    }

    private static JSONObject parse(HttpResponse response) throws IOException {
        try {
            return new JSONObject(response.getBody());
        } catch (JSONException e) {
            // Wrapped so callers handle a bad body and a network failure as the same IOException.
            throw new IOException("Bad answer: " + e.getMessage());
        }
    }

    private HttpResponse request(String method, String path, Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        // Keys and values are UTF-8 percent-encoded, with a space as "+". For id 5 and quality
        // high the query is id=5&quality=high, in the map's own iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                query.append(query.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        boolean post = "POST".equals(method);
        // The path is appended to androidApiUrl with no separator, so the base must end where the
        // path begins, e.g. ".../api/" + "channel". A GET adds the query after "?" only when it is
        // not empty; a POST sends it as the body.
        String url = androidApiUrl + path + (!post && query.length() > 0 ? "?" + query : "");
        Log.d(TAG, method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (androidDeviceLanguage != null) {
                connection.setRequestProperty("Accept-Language", androidDeviceLanguage);
            }
            // Copied once so the header uses one session even if init replaces it meanwhile; a
            // request with no session yet goes without the header.
            Session session = mSession;
            if (session != null) {
                connection.setRequestProperty(HEADER_SESSION, session.getId());
            }
            if (post) {
                // setDoOutput must come before getOutputStream, and the stream is closed before
                // getResponseCode so the whole body is sent first.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which can be null; the
            // body is then empty.
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            String body = (in != null) ? read(in) : "";
            String message = connection.getResponseMessage();
            if (code >= 400) {
                // For a body {"error":"Session expired"} the message becomes "Session expired"; a
                // JSON body without "error" keeps the HTTP reason.
                try {
                    message = new JSONObject(body).optString("error", message);
                } catch (JSONException ignore) {
                    // not the server's own refusal: keep the HTTP reason
                }
            }
            return new HttpResponse(code, message, body);
        } finally {
            // Runs after the body was read, and also when anything above throws, so the connection
            // is always released.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream; the 4096-byte buffer limits
            // each read, not the size of the body.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Closing in finally also covers a read that throws.
            in.close();
        }
    }
}
