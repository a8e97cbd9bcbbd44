// Stand-in for the app's server (see the class comment).
package com.calvezo.host.server;

import com.calvezo.app.api.API;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the app's server (R.string.api_url): a small HTTP server on the loopback address
 * that answers every request of com.calvezo.app.api.API from the data in server-data.json beside
 * this class. It opens sessions, checks logins, tells each user's streams apart by what the user
 * has subscribed to, keeps the recordings it is sent (in memory) and lists them back, builds the
 * VAST document of its pre-roll ad, and refuses bad input with an HTTP error and
 * {"error": message}. It knows the duration of each medium it serves (see media()).
 */
public final class ApiServer implements HttpHandler {

    /** The running server of this JVM (a Runnable that stops it), whichever class loader made it. */
    private static final String RUNNING = ApiServer.class.getName();
    /** The running server's media: their durations in ms by URL, as a map of the JDK's. */
    private static final String MEDIA = RUNNING + ".media";
    /** A live stream has no end: it plays an hour here. */
    private static final long LIVE_MS = 3600000;
    private static final long BIND_RETRY_MS = 60000;

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JSONObject mData;
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final List<JSONObject> mRecordings = new ArrayList<JSONObject>();
    private final Map<String, Long> mMedia = new ConcurrentHashMap<String, Long>();

    private static final class Session {
        long expires;
        JSONObject user;
    }

    /** Refusal of a request: its HTTP status and message. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer(String baseUrl) throws IOException, JSONException {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        InputStream in = ApiServer.class.getResourceAsStream("server-data.json");
        mData = new JSONObject(new String(read(in), "UTF-8"));
        addMedia(mData.getJSONArray("channels"), null);
        addMedia(mData.getJSONArray("movies"), "minutes");
        JSONObject vast = mData.getJSONObject("ads").getJSONObject("vast");
        for (Iterator<String> names = vast.keys(); names.hasNext(); ) {
            JSONObject ad = vast.getJSONObject(names.next());
            mMedia.put(url(ad.getString("media")), ad.getLong("seconds") * 1000);
        }
        URI uri = URI.create(mBaseUrl);
        InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
        HttpServer server = null;
        long giveUp = System.currentTimeMillis() + BIND_RETRY_MS;
        while (server == null) {
            try {
                server = HttpServer.create(address, 0);
            } catch (BindException e) {
                // another program holds the port for now
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        mServer = server;
        mServer.createContext("/", this);
        mServer.start();
    }

    /**
     * Starts the server on the address the app was given (API.androidApiUrl, set from
     * R.string.api_url when the application starts). Does nothing when it already runs.
     */
    public static void start() throws IOException {
        if (API.androidApiUrl == null) {
            throw new IllegalStateException("API.androidApiUrl is set when the application starts");
        }
        start(API.androidApiUrl);
    }

    public static synchronized void start(String baseUrl) throws IOException {
        if (System.getProperties().get(RUNNING) == null) {
            final ApiServer server;
            try {
                server = new ApiServer(baseUrl);
            } catch (JSONException e) {
                throw new IOException("server-data.json: " + e.getMessage());
            }
            System.getProperties().put(MEDIA, server.mMedia);
            System.getProperties().put(RUNNING, new Runnable() {
                @Override
                public void run() {
                    server.mServer.stop(0);
                }
            });
        }
    }

    /**
     * Stops the server; its sessions and recordings are gone.
     */
    public static synchronized void stop() {
        System.getProperties().remove(MEDIA);
        Runnable stopper = (Runnable) System.getProperties().remove(RUNNING);
        if (stopper != null) {
            stopper.run();
        }
    }

    /**
     * The media that the running server serves (a channel's or a movie's stream, a recording, an ad's media
     * file): their durations in ms by URL.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> media() {
        Map<String, Long> media = (Map<String, Long>) System.getProperties().get(MEDIA);
        return (media != null) ? media : Collections.<String, Long>emptyMap();
    }

    /** The streams of the items: an item's duration is its own minutes, or a live stream's hour. */
    private void addMedia(JSONArray items, String minutes) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONArray streams = items.getJSONObject(i).getJSONArray("streams");
            long ms = (minutes != null) ? items.getJSONObject(i).getLong(minutes) * 60000 : LIVE_MS;
            for (int s = 0; s < streams.length(); s++) {
                mMedia.put(url(streams.getJSONObject(s).getString("path")), ms);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        String body;
        try {
            synchronized (this) {
                body = answer(exchange);
            }
            if (body.startsWith("<")) {
                type = "text/xml; charset=UTF-8";
            } else if (exchange.getRequestURI().getPath().equals("/record")) {
                status = 201;
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = error(refusal.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private String answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (post) {
            params.putAll(params(new String(read(exchange.getRequestBody()), "UTF-8")));
        }
        if (path.equals("/ads/vast")) {
            return vast(params.get("ad"));
        }
        boolean change = path.equals("/init") || path.equals("/login") || path.equals("/logout")
                || path.equals("/record");
        if (change != post) {
            throw new Refusal(405, "Method not allowed");
        }
        if (path.equals("/init")) {
            return init(exchange, params).toString();
        }
        Session session = session(exchange);
        JSONObject user = session.user;
        if (path.equals("/channel")) {
            return channelInfo(user, channel(params.get("id")), params.get("quality")).toString();
        } else if (path.equals("/record")) {
            return record(user, params).toString();
        } else if (path.equals("/login")) {
            session.user = login(params.get("login"), params.get("password"));
            return new JSONObject().put("user", userJson(session.user)).toString();
        } else if (path.equals("/logout")) {
            session.user = null;
            return "{}";
        } else if (path.equals("/guide")) {
            return new JSONObject().put("programs", guide(channel(params.get("channel")))).toString();
        } else if (path.equals("/subscriptions")) {
            return new JSONObject().put("subscriptions", subscriptions(user)).toString();
        } else if (path.equals("/recordings")) {
            return new JSONObject().put("recordings", recordings(user)).toString();
        } else if (path.equals("/movies")) {
            JSONArray movies = new JSONArray();
            JSONArray all = mData.getJSONArray("movies");
            for (int i = 0; i < all.length(); i++) {
                movies.put(movie(user, all.getJSONObject(i), false));
            }
            return new JSONObject().put("movies", movies).toString();
        } else if (path.equals("/movie")) {
            return movie(user, find(mData.getJSONArray("movies"), "id", number(params.get("id")), "No such movie"), true)
                    .toString();
        }
        throw new Refusal(404, "No such request: " + path);
    }

    // ---- sessions and users

    private JSONObject init(HttpExchange exchange, Map<String, String> params) throws Exception {
        JSONObject app = mData.getJSONObject("app");
        if (!app.getString("id").equals(params.get("appId"))
                || !app.getString("secret").equals(params.get("appSecret"))) {
            throw new Refusal(403, "Unknown application");
        }
        String id = exchange.getRequestHeaders().getFirst("X-Session");
        Session session = (id != null) ? mSessions.get(id) : null;
        if (session == null || session.expires <= System.currentTimeMillis()) {
            // an expired session loses its login
            id = UUID.randomUUID().toString();
            session = new Session();
            mSessions.put(id, session);
        }
        session.expires = System.currentTimeMillis()
                + mData.getJSONObject("session").getLong("ttlMinutes") * 60000L;
        JSONObject user = session.user;
        boolean subscriber = user != null && user.getJSONArray("subscriptions").length() > 0;

        JSONObject result = new JSONObject();
        result.put("session", new JSONObject().put("id", id).put("expires", session.expires)
                .put("homeUrl", url(mData.getJSONObject("operator").getString("homeUrl"))));
        result.put("setting", mData.getJSONObject("setting"));
        result.put("tracker", mData.getBoolean("tracker"));
        JSONObject share = new JSONObject(mData.getJSONObject("share").toString());
        result.put("share", share.put("url", url(share.getString("url"))));
        result.put("user", userJson(user));
        result.put("subscriber", subscriber);
        result.put("groups", mData.getJSONArray("groups"));
        result.put("featured", mData.getJSONObject("featured"));

        JSONArray channels = new JSONArray();
        JSONArray adsChannels = new JSONArray();
        JSONArray all = mData.getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            JSONObject channel = new JSONObject();
            for (String key : new String[] {"id", "title", "alias", "type", "free", "freeSdMode", "fake", "vod",
                    "vox", "upnp", "adult", "tvGuide"}) {
                channel.putOpt(key, c.opt(key));
            }
            int channelId = c.getInt("id");
            channel.put("group", groupOf(channelId));
            channel.put("logo", url("/images/channel" + channelId + ".png"));
            channel.put("logoExtraBig", url("/images/channel" + channelId + "-xl.png"));
            channel.put("url", url(c.optString("url")));
            channel.put("vodUrl", url(c.optString("vodUrl")));
            // parental control blocks adult channels
            channel.put("watchable", !(c.optBoolean("adult") && user != null && user.optBoolean("parentalControl")));
            channels.put(channel);
            if (c.optBoolean("ads") && !subscriber) {
                adsChannels.put(channelId);
            }
        }
        result.put("channels", channels);

        JSONObject ads = mData.getJSONObject("ads");
        JSONObject clientAds = new JSONObject().put("channels", adsChannels);
        if (!subscriber) {
            // a guest gets the interstitial first; a logged-in user who has not subscribed, the IMA pre-roll
            if (user == null) {
                clientAds.put("interstitial", ads.getJSONObject("interstitial"));
            }
            JSONObject ima = ads.getJSONObject("ima");
            clientAds.put("ima", new JSONObject().put("skipTime", ima.getInt("skipTime"))
                    .put("vastUrl", url("/ads/vast?ad=" + ima.getString("ad"))));
            clientAds.put("banners", ads.getJSONArray("banners"));
        }
        result.put("ads", clientAds);
        return result;
    }

    private Session session(HttpExchange exchange) throws Refusal {
        String id = exchange.getRequestHeaders().getFirst("X-Session");
        Session session = (id != null) ? mSessions.get(id) : null;
        if (session == null || session.expires <= System.currentTimeMillis()) {
            throw new Refusal(401, "Session expired");
        }
        return session;
    }

    private JSONObject login(String login, String password) throws Exception {
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            throw new Refusal(400, "Login and password required");
        }
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("login").equals(login) && user.getString("password").equals(password)) {
                return user;
            }
        }
        throw new Refusal(403, "Wrong login or password");
    }

    private static Object userJson(JSONObject user) throws JSONException {
        return (user == null) ? JSONObject.NULL
                : new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name"));
    }

    /**
     * True when the item needs no package or the user has subscribed to its package.
     */
    private boolean entitled(JSONObject user, JSONObject item) throws Exception {
        String pack = item.optString("package", "");
        if (pack.isEmpty()) {
            return true;
        }
        if (user != null) {
            JSONArray ids = user.getJSONArray("subscriptions");
            for (int i = 0; i < ids.length(); i++) {
                if (pack.equals(find(mData.getJSONArray("subscriptions"), "id", ids.getInt(i), "")
                        .getString("package"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- channels, streams and the guide

    private JSONObject channelInfo(JSONObject user, JSONObject channel, String quality) throws Exception {
        if (!"low".equals(quality) && !"high".equals(quality)) {
            throw new Refusal(400, "Unknown quality: " + quality);
        }
        if (channel.optBoolean("fake")) {
            throw new Refusal(400, "Not a channel to play");
        }
        boolean entitled = entitled(user, channel);
        JSONArray streams = new JSONArray();
        // the asked quality first
        for (String first : new String[] {quality, null}) {
            JSONArray all = channel.getJSONArray("streams");
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                boolean asked = s.getString("quality").equalsIgnoreCase(quality);
                if ((first != null) == asked) {
                    boolean free = entitled || channel.optBoolean("free")
                            || (channel.optBoolean("freeSdMode") && s.getString("quality").equals("LOW"));
                    streams.put(stream(s, free, channel.optBoolean("recordable"),
                            channel.optLong("freeWatchSeconds", -1)));
                }
            }
        }
        JSONObject info = new JSONObject().put("id", channel.getInt("id")).put("streams", streams)
                .put("recordable", channel.optBoolean("recordable"))
                .put("recordSlot", user != null && recordings(user).length() < user.getInt("recordSlots"));
        JSONObject local = channel.optJSONObject("local");
        if (local != null) {
            info.put("local", true).put("startTimeout", local.getInt("timeout"))
                    .put("startTimeoutMessage", local.getString("message"));
        }
        return info;
    }

    /**
     * A stream the user may watch without limit has no watch timeout.
     */
    private JSONObject stream(JSONObject s, boolean free, boolean recordable, long freeWatchSeconds)
            throws JSONException {
        return new JSONObject().put("url", url(s.getString("path"))).put("quality", s.getString("quality"))
                .put("free", free).put("recordable", recordable).put("watchTimeout", free ? -1 : freeWatchSeconds);
    }

    private JSONObject channel(String id) throws Exception {
        return find(mData.getJSONArray("channels"), "id", number(id), "No such channel");
    }

    private String groupOf(int channelId) throws JSONException {
        JSONArray groups = mData.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray ids = groups.getJSONObject(i).getJSONArray("channels");
            for (int j = 0; j < ids.length(); j++) {
                if (ids.getInt(j) == channelId) {
                    return groups.getJSONObject(i).getString("title");
                }
            }
        }
        return "";
    }

    /**
     * Today's programs of the channel, in the server's time zone, in time order.
     */
    private JSONArray guide(JSONObject channel) throws Exception {
        if (!channel.optBoolean("tvGuide")) {
            throw new Refusal(404, "No TV guide for this channel");
        }
        List<JSONObject> programs = new ArrayList<JSONObject>();
        JSONArray all = mData.getJSONArray("guide");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getInt("channel") == channel.getInt("id")) {
                String[] time = p.getString("start").split(":");
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                start.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                long startMs = start.getTimeInMillis();
                programs.add(new JSONObject().put("channelId", channel.getInt("id"))
                        .put("title", p.getString("title")).put("description", p.getString("description"))
                        .put("start", startMs).put("stop", startMs + p.getLong("minutes") * 60000L));
            }
        }
        Collections.sort(programs, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("start"), b.optLong("start"));
            }
        });
        return new JSONArray(programs);
    }

    // ---- recordings

    private JSONObject record(JSONObject user, Map<String, String> params) throws Exception {
        if (user == null) {
            throw new Refusal(401, "Login required");
        }
        JSONObject channel = channel(params.get("channel"));
        if (!channel.optBoolean("recordable")) {
            throw new Refusal(403, "This channel can not be recorded");
        }
        long start = number(params.get("start"));
        long stop = number(params.get("stop"));
        JSONObject rules = mData.getJSONObject("recording");
        if (stop < start || start < System.currentTimeMillis() - rules.getLong("keepHours") * 3600000L) {
            throw new Refusal(400, "The recording lies in the past");
        }
        if (stop - start < rules.getLong("minSeconds") * 1000L) {
            throw new Refusal(400, "The recording is too short");
        }
        if (recordings(user).length() >= user.getInt("recordSlots")) {
            throw new Refusal(403, "No free record slot");
        }
        String title = params.get("title");
        int id = mRecordings.size() + 1;
        JSONObject recording = new JSONObject().put("id", id).put("userId", user.getInt("id"))
                .put("channelId", channel.getInt("id")).put("channel", channel.getString("title"))
                .put("title", (title == null || title.trim().isEmpty()) ? channel.getString("title") : title)
                .put("description", params.containsKey("description") ? params.get("description") : "")
                .put("start", start).put("stop", stop)
                .put("url", url("/recordings/" + id + ".mp4"))
                .put("image", url("/images/channel" + channel.getInt("id") + "-xl.png"));
        mRecordings.add(recording);
        mMedia.put(recording.getString("url"), stop - start);
        return new JSONObject().put("id", id);
    }

    /**
     * The user's recordings, newest first.
     */
    private JSONArray recordings(JSONObject user) throws Exception {
        if (user == null) {
            throw new Refusal(401, "Login required");
        }
        JSONArray result = new JSONArray();
        for (int i = mRecordings.size() - 1; i >= 0; i--) {
            if (mRecordings.get(i).getInt("userId") == user.getInt("id")) {
                result.put(mRecordings.get(i));
            }
        }
        return result;
    }

    // ---- subscriptions, movies and ads

    private JSONArray subscriptions(JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = mData.getJSONArray("subscriptions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            boolean active = false;
            JSONArray ids = (user != null) ? user.getJSONArray("subscriptions") : new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                active |= ids.getInt(j) == s.getInt("id");
            }
            result.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                    .put("description", s.getString("description")).put("price", s.getString("price"))
                    .put("active", active));
        }
        return result;
    }

    private JSONObject movie(JSONObject user, JSONObject m, boolean withStreams) throws Exception {
        JSONObject movie = new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
                .put("description", m.getString("description")).put("genres", m.getJSONArray("genres"))
                .put("preview", url(m.getString("preview")));
        if (withStreams) {
            boolean free = m.optBoolean("free") || entitled(user, m);
            JSONArray streams = new JSONArray();
            JSONArray all = m.getJSONArray("streams");
            for (int i = 0; i < all.length(); i++) {
                streams.put(stream(all.getJSONObject(i), free, false, m.optLong("freeWatchSeconds", -1)));
            }
            movie.put("streams", streams);
        }
        return movie;
    }

    /**
     * The VAST 3.0 document of an ad of the data.
     */
    private String vast(String name) throws Exception {
        JSONObject ad = mData.getJSONObject("ads").getJSONObject("vast").optJSONObject(String.valueOf(name));
        if (ad == null) {
            throw new Refusal(404, "No such ad");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"3.0\"><Ad id=\"" + name + "\"><InLine>"
                + "<Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + "<![CDATA[" + url(ad.getString("media")) + "]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>\n";
    }

    // ---- plumbing

    /** A path of the data as an address on this server; empty stays empty. */
    private String url(String path) {
        return path.isEmpty() ? "" : mBaseUrl + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static JSONObject find(JSONArray items, String key, long value, String notFound) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong(key) == value) {
                return items.getJSONObject(i);
            }
        }
        throw new Refusal(404, notFound);
    }

    private static long number(String value) throws Refusal {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + value);
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = (eq < 0) ? pair : pair.substring(0, eq);
                String value = (eq < 0) ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
