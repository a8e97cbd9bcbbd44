/*
 * Reads the user's id from JSON; a missing id gives 0.
 */
package com.calvezo.app.api.model;

import org.json.JSONObject;

/**
 * The logged-in user.
 */
public class User {

    private final int mId;

    public User(JSONObject json) {
        mId = json.optInt("id");
    }

    public int getId() {
        return mId;
    }
}
