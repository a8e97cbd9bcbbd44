package com.calvezo.mediaserver;

/**
 * Embedded HTTP server that serves the files of one folder to the devices on the local network.
 */
public interface WebServer {

    /**
     * Starts serving.
     *
     * @return true if the server runs
     */
    boolean start();

    /**
     * Stops serving. Does nothing when it does not run.
     */
    void stop();

    /**
     * @return the address of the running server, e.g. "http://192.168.1.20:41235", or null when
     * it does not run
     */
    String getBaseUrl();

    /**
     * @return the folder that is served
     */
    ResourceBase getResourceBase();
}
