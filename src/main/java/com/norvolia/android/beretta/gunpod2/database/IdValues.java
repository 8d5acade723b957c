/*
 * Holds an integer id with a list of long values. The list starts empty, and getValues returns
 * that same list, so callers fill it in place.
 */
package com.norvolia.android.beretta.gunpod2.database;

import java.util.ArrayList;

import org.json.JSONObject;

public class IdValues {
    private int id = 0;
    private ArrayList<Long> values = null;

    public IdValues(int id, JSONObject json) {
        this.id = id;
        this.values = new ArrayList<Long>();
    }

    public int getId() {
        return id;
    }

    public ArrayList<Long> getValues() {
        return values;
    }

}
