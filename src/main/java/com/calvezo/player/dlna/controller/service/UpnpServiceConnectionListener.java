/*
 * Callback pair for a UPnP service binding coming up and going away; each is given the service
 * concerned.
 */
package com.calvezo.player.dlna.controller.service;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Hears when the UPnP service connects and disconnects.
 */
public interface UpnpServiceConnectionListener {

    void onServiceConnected(AndroidUpnpService service);

    void onServiceDisconnected(AndroidUpnpService service);
}
