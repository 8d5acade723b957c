/*
 * Wraps an id and a JSON object of labels keyed by language code. The resolved label is then
 * adjusted by three literal text substitutions.
 */
package com.norvolia.android.beretta.gunpod2.database;

import java.util.Locale;

import org.json.JSONObject;

public class LocalizedLabel {
    private int id = 0;
    private JSONObject localizedNames = null;

    public LocalizedLabel(int id, JSONObject labels) {
        this.id = id;
        this.localizedNames = labels;
    }

    public int getId() {
        return id;
    }

    /**
     * The text is chosen by the device language, then "en", then "". Each replace acts on every
     * occurrence, in order. For example, "23/4" becomes 2"3/4, "31/2" becomes 3"1/2, and "3 - x"
     * becomes 3" - x.
     */
    public String getLocalizedName(){
        String result = "";
        String language = Locale.getDefault().getLanguage();
        if(this.localizedNames!=null) {
            if(this.localizedNames.has(language)) {
                result = this.localizedNames.optString(language, "");
            } else {
                result = this.localizedNames.optString("en", "");
            }
        }

        result = result.replace("23/4", "2\"3/4");
        result = result.replace("31/2", "3\"1/2");
        result = result.replace("3 -", "3\" -");

        return result;
    }
}
