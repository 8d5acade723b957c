/*
 * Keeps an id and a language-keyed JSON object of names, and turns them into the name for the
 * current device language.
 */
package com.norvolia.android.beretta.gunpod2.database;

import java.util.Locale;

import org.json.JSONObject;

public class LocalizedEntry {
    private int id = 0;
    private JSONObject localizedNames = null;

    public LocalizedEntry(int id, boolean required, JSONObject names) {
        this.id = id;
        localizedNames = names;
    }

    public int getId() {
        return id;
    }

    /**
     * Picks the entry under Locale.getDefault().getLanguage() if present, otherwise under "en". It
     * returns "" when the object is null or neither key yields a string.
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
