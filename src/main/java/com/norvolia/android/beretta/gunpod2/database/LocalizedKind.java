/*
 * Stores an integer id with per-language names in a JSON object. getLocalizedName chooses the one
 * matching the device's default locale.
 */
package com.norvolia.android.beretta.gunpod2.database;

import java.util.Locale;

import org.json.JSONObject;

public class LocalizedKind {
    private int id = 0;
    private JSONObject localizedNames = null;

    public LocalizedKind(int id, JSONObject names) {
        this.id = id;
        localizedNames = names;
    }

    public int getId() {
        return id;
    }

    /**
     * Tries the current language code first, then "en", and returns "" when the names object is
     * null or lacks both keys.
     */
    public String getLocalizedName(){
        String result = "";
        String language = Locale.getDefault().getLanguage();
        if(localizedNames!=null) {
            if(localizedNames.has(language)) {
                result = localizedNames.optString(language, "");
            } else {
                result = localizedNames.optString("en", "");
            }
        }
        return result;
    }
}
