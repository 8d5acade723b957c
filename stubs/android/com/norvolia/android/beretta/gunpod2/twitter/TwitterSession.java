package com.norvolia.android.beretta.gunpod2.twitter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the app's Twitter helper's session (no library serves the helper; see
 * TwitterPoster): the signed-in screen name, kept in the app's preferences "twitter".
 */
public class TwitterSession {
    private final SharedPreferences preferences;

    public TwitterSession(Context context) {
        preferences = context.getSharedPreferences("twitter", Context.MODE_PRIVATE);
    }

    /** The signed-in screen name, or null when nobody is signed in. */
    public String getScreenName() {
        return preferences.getString("screen_name", null);
    }

    /** Signs out. */
    public void signOut() {
        preferences.edit().remove("screen_name").commit();
    }

    void signIn(String screenName) {
        preferences.edit().putString("screen_name", screenName).commit();
    }
}
