/*
 * Reads a subscription package's title, description, price and active flag from JSON. The price
 * stays a string as the server sends it. Missing keys give empty strings and false, so an unknown
 * package is inactive.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * A subscription package; active when the logged-in user has it.
 */
public class Subscription {

    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final boolean mActive;

    public Subscription(JSONObject json) {
        mTitle = json.optString("title");
        mDescription = json.optString("description");
        mPrice = json.optString("price");
        mActive = json.optBoolean("active");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public boolean isActive() {
        return mActive;
    }
}
