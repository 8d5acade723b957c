package e.c.a.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the app's Twitter helper's session, kept under its decompiled name (no library
 * serves the helper; see b): the signed-in screen name, kept in the app's preferences "twitter".
 */
public class c_2 {
    private final SharedPreferences preferences;

    public c_2(Context context) {
        preferences = context.getSharedPreferences("twitter", Context.MODE_PRIVATE);
    }

    /** The signed-in screen name, or null when nobody is signed in. */
    public String b() {
        return preferences.getString("screen_name", null);
    }

    /** Signs out. */
    public void c() {
        preferences.edit().remove("screen_name").commit();
    }

    void a(String screenName) {
        preferences.edit().putString("screen_name", screenName).commit();
    }
}
