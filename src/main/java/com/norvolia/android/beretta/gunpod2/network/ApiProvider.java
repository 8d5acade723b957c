/*
 * Lazily builds one shared RetrofitFactory for the fixed base URL. setContext must run before the
 * first getInstance, because SecureHttpClient reads its certificate through that context. A later
 * setContext does not change a factory that is already built.
 */
package com.norvolia.android.beretta.gunpod2.network;

import android.content.Context;

public class ApiProvider {
    private static RetrofitFactory instance;
    private static Context appContext;

    public static RetrofitFactory getInstance() {
        if (instance == null) {
            instance = RetrofitFactory.create(appContext,
                    "https://api-server.example/");
        }
        return instance;
    }
    public static void setContext(Context context) {
        appContext = context;
    }
}
