/*
 * Holds process-wide state that the app's screens reach through the static getInstance(). onCreate
 * sets that instance and sets up, in order, the database file (external files directory, else
 * internal), the stored sessions and caches of that database, the sync manager and a byte-limited
 * bitmap cache. getDbHelper, getSyncManager and getImageCache return null until onCreate has run.
 * The user-logged-in and Dinema-active flags live here as well. Logging out clears the Facebook
 * and Twitter tokens, and every login change is announced by a broadcast. Small helpers look up a
 * media file path, keep a per-install UUID and check Wi-Fi.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.Session;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.SyncManager;
import com.norvolia.android.beretta.gunpod2.network.ApiProvider;

import androidx.collection.LruCache;

import com.bumptech.glide.request.target.ViewTarget;

import java.io.File;
import java.util.UUID;

import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class MainApplication extends Application {
    private GunpodDatabase dbHelper = null;
    private SyncManager syncManager = null;
    private LruCache<String, Bitmap> imageCache;

    /**
     * Assigned only in onCreate, so getInstance() returns null before the application has been
     * created.
     */
    private static MainApplication instance;
    public static MainApplication getInstance(){
        return instance;
    }
    public GunpodDatabase getDbHelper(){
        return dbHelper;
    }
    /**
     * Reads the DATA column of the first row the content resolver returns for the URI. The result
     * is null when there is no cursor, the cursor has no rows, or the column is absent. Any cursor
     * that was returned is closed before returning.
     */
    public String getPathFromUri(Uri pUri) {
        final String[] imageProjection= {MediaStore.Images.ImageColumns.DATA};
        Cursor imageCursor = getContentResolver().query(pUri, imageProjection, null, null, null);
        String returnString= null;
        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) {
                final int columnIndex= imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (columnIndex >= 0) {
                    returnString= imageCursor.getString(columnIndex);
                }
            }
            imageCursor.close();
        }
        return returnString;
    }

    /**
     * The flag is stored before the broadcast so receivers read the new value. On logout, the
     * Facebook session and the Twitter token are cleared in separate try blocks, so a failure in
     * one still lets the other and the broadcast run. The broadcast is sent for login and logout
     * alike.
     */
    public void setUserLoggedIn(boolean userLoggedIn){
        this.userLoggedIn=  userLoggedIn;
        Log.v("MainApplication","Broadcasting:com.norvolia.android.beretta.gunpod2.user.changed");
        if (!userLoggedIn) {
            try {
                Session.getActiveSession().closeAndClearTokenInformation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                TwitterFactory.getSingleton().setOAuthAccessToken((AccessToken) null);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.user.changed"));
    }

    public LruCache<String, Bitmap> getImageCache() {
        return imageCache;
    }

    public void setDinemaActive(boolean dinemaActive) {
        this.dinemaActive = dinemaActive;
    }
    public SyncManager getSyncManager() {
        return syncManager;
    }

    /**
     * Generated once and saved under "UUID" with a synchronous commit, so every later call returns
     * the same value until the app's preferences are cleared.
     */
    public String getDeviceUuid(){
        String uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("UUID", null);
        if (uuid == null){
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("UUID",uuid).commit();
        }
        return uuid;
    }

    /**
     * Any exception yields false rather than propagating. This includes a null NetworkInfo on
     * hardware that has no Wi-Fi.
     */
    public boolean isWifiConnected() {
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo wifiNetworkInfo =
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiNetworkInfo.isConnected();
        }catch (Exception e){
            return false;
        }
    }
    private boolean userLoggedIn = false;

    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    private boolean dinemaActive = false;
    public boolean isDinemaActive(){
        return this.dinemaActive;
    }

    @Override
    public void onCreate() {
        // dedicated view tag id for the image loader
        ViewTarget.setTagId(R.id.glide_tag);
        // Set before the database and sync manager are built, so later steps can call
        // getInstance(). getDbHelper() still returns null until the database has been constructed.
        instance = this;
        ApiProvider.setContext(getApplicationContext());
        File dbFile;
        // getExternalFilesDir returns null when shared storage is unavailable, and then the
        // database goes in internal storage instead.
        if (getExternalFilesDir(null) != null){
            dbFile= new File(getExternalFilesDir(null) + "/gunpod2.db");
        }else{
            dbFile=new File(getFilesDir() + "/gunpod2.db");
        }
        dbHelper = new GunpodDatabase(this, dbFile.getAbsolutePath(), null, 3);
        dbHelper.closeOpenSessions();
        dbHelper.loadCaches();
        syncManager = new SyncManager();



        // sizeOf counts each bitmap's bytes, so the limit is 4,194,304 bytes in total, not an
        // entry count. For example, one 1000x1000 ARGB_8888 bitmap takes 4,000,000 bytes, nearly
        // the whole cache.
        imageCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) { // 4 MB
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        // A debug preference that defaults to false, so the fake location service starts only when
        // it has been switched on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug.fakelocation", false)){
            startService(new Intent(this, FakeGPSService.class).putExtra("action", FakeGPSService.ACTION_START));
        }
    }
}
