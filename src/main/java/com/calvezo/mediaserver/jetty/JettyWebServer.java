/*
 * Embedded Jetty server that serves the files of one ResourceBase. start builds a server with a
 * small thread pool and one connector on port 0, so the system picks a free port, then installs a
 * file handler that adds the configured headers to each response. getBaseUrl combines the current
 * Wi-Fi IPv4 address with the port actually bound. start, stop and getBaseUrl are synchronized on
 * the instance, so mServer is never seen half set up; a failed start leaves mServer null, so start
 * can be tried again.
 */
package com.calvezo.mediaserver.jetty;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.calvezo.mediaserver.ResourceBase;
import com.calvezo.mediaserver.WebServer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Jetty server for the files of one folder, on a free port of all interfaces. Every response
 * carries the given headers; byte ranges are served, so a receiver can seek.
 */
public class JettyWebServer implements WebServer {
    /**
     * Log tag for start and stop failures.
     */
    private static final String TAG = JettyWebServer.class.getName();

    /**
     * The application context, used only to reach the Wi-Fi service.
     */
    private final Context mContext;
    private final ResourceBase mResourceBase;
    /**
     * Sent on every response, including errors for missing files; the map is read on Jetty's
     * threads for each request.
     */
    private final Map<String, String> mHeaders;
    /**
     * Non-null only while the server runs.
     */
    private Server mServer;

    public JettyWebServer(final Context context, final ResourceBase resourceBase, final Map<String, String> headers) {
        mContext = context.getApplicationContext();
        mResourceBase = resourceBase;
        mHeaders = headers;
    }

    @Override
    public synchronized boolean start() {
        // A second start of a running server does nothing and reports success.
        if (mServer != null) {
            return true;
        }
        // At most 8 and at least 2 threads serve the requests.
        final Server server = new Server(new QueuedThreadPool(8, 2));
        // One acceptor and one selector thread are enough for the few devices on the local
        // network.
        final ServerConnector connector = new ServerConnector(server, 1, 1);
        // Port 0 lets the system choose a free port; getBaseUrl reads the one it chose.
        connector.setPort(0);
        server.addConnector(connector);
        final ResourceHandler files = new ResourceHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                               HttpServletResponse response) throws IOException, ServletException {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    // Headers are set before the file is written, because they cannot be added
                    // once the response is committed.
                    response.setHeader(header.getKey(), header.getValue());
                }
                super.handle(target, baseRequest, request, response);
            }
        };
        files.setResourceBase(mResourceBase.getDirectory().getAbsolutePath());
        // A directory request gets no file listing.
        files.setDirectoriesListed(false);
        server.setHandler(files);
        try {
            server.start();
            mServer = server;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start web server", e);
            // The half-started server is stopped so that its threads and port are released.
            stop(server);
            return false;
        }
    }

    @Override
    public synchronized void stop() {
        if (mServer != null) {
            // mServer is cleared even when stopping fails, so a later start builds a new server.
            stop(mServer);
            mServer = null;
        }
    }

    /**
     * Stop failures are only logged, so callers never see an exception.
     */
    private static void stop(final Server server) {
        try {
            server.stop();
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop web server", e);
        }
    }

    @Override
    public synchronized String getBaseUrl() {
        if (mServer == null) {
            return null;
        }
        // The first connector is the one added in start, and getLocalPort gives the port the
        // system chose for port 0.
        final int port = ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
        return "http://" + getHostAddress() + ":" + port;
    }

    @Override
    public ResourceBase getResourceBase() {
        return mResourceBase;
    }

    /**
     * The Wi-Fi IPv4 address, which the devices on the network reach; without Wi-Fi the loopback
     * address.
     */
    @SuppressWarnings("deprecation")
    private String getHostAddress() {
        // The address is read on every getBaseUrl call, so a change of network shows in the next
        // URL.
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        final int ip = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        // Zero is read when there is no Wi-Fi connection or no Wi-Fi service.
        if (ip == 0) {
            return "127.0.0.1";
        }
        // The address is stored with its first byte lowest.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
