/*
 * Keeps one process-wide shooting session. It records session, equipment, shot, note, media and
 * path rows through the app's GunpodDatabase helper, mirrors counters, distance and a LatLng track
 * in memory, and announces each change with app broadcasts. The expected order is beginSession to
 * create the row and reset state, addEquipment while not running, startSession to resolve device
 * names and begin GPS updates, the record and mark calls during the session, and stopSession to
 * close the row and clear state. As a LocationListener it grows the distance and the track from
 * GPS fixes between startSession and stopSession.
 */
package com.norvolia.android.beretta.gunpod2.database;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.norvolia.android.beretta.gunpod2.DinemaService;
import com.norvolia.android.beretta.gunpod2.MainApplication;
import com.norvolia.android.beretta.gunpod2.MediaUtils;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShootingSession  implements LocationListener {
    /**
     * Lazily created by getInstance; every caller shares this one object and its state.
     */
    private static ShootingSession instance = null;

    /**
     * Gun index written into both the session row and each equipment row.
     */
    private int gunIndex = 0;
    private long userId = 0;
    private String name = null;
    private String username = null;
    private boolean running = false;
    private long sessionId = 0;
    /**
     * Incremented by recordShot and addShotDetail, and reset to 0 by beginSession and stopSession.
     */
    private int shotCount = 0;
    /**
     * Raised by one per markHit call with hit true, and lowered by one per call with hit false.
     */
    private int hits = 0;
    /**
     * Metres accumulated from accepted GPS fixes; getDistance truncates it to whole metres.
     */
    private float distance = 0;
    private long startTime = 0;
    private Location lastLocation = null;
    private Location firstLocation = null;
    /**
     * Upper bound in km/h for the speed implied by two consecutive fixes. startSession sets it to
     * 15 when the gps.filter preference is on, otherwise to 250.
     */
    private double speedLimit = 250;
    private long lastUpdateTime = 0;
    private String title = null;
    /**
     * Equipment entries keyed by the database row id returned when each was inserted.
     */
    private LongSparseArray<DeviceSession> equipment = new LongSparseArray<DeviceSession>();
    /**
     * Maps a user shotgun id to its device slot number, loaded in startSession.
     */
    private LongSparseArray<Long> deviceSlots = new LongSparseArray<Long>();
    /**
     * Maps a device name to a user shotgun id. It is filled in startSession for equipment whose
     * shotgun has a slot with a known name.
     */
    private Map<String, Long> devices = new HashMap<String, Long>();
    /**
     * Points of the path, in arrival order: one per accepted fix and one per event stamped with a
     * location.
     */
    private ArrayList<LatLng> track = new ArrayList<LatLng>();

    public static ShootingSession getInstance() {
        if (instance == null) {
            instance = new ShootingSession();
        }
        return instance;
    }

    //DB()
    public long addEquipment(DeviceSession deviceSession) {
        // Equipment can only be added before the session runs. While running this returns 0;
        // otherwise it returns the row id, and the entry is cached only when that id is positive.
        long result = 0;
        if (!running){
            GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
            // The row uses the current userId, sessionId and gunIndex. Since beginSession clears
            // the cache, equipment goes in after beginSession and before startSession, which reads
            // it.
            long equipmentId = helper.insertSessionEquipment(userId, sessionId, gunIndex, deviceSession);
            if (equipmentId>0){
                equipment.put(equipmentId, deviceSession);
            }
            result = equipmentId;
        }
        return result;
    }

    //DB()
    public long addNote(String message) {
        // Notes are stored only while running, and the method returns 0 in either case.
        if(running){
            GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
            long eventId = helper.insertEventWithNotes(userId, sessionId, message);
            if (eventId>0){
                // When a fix is known, the event gets its longitude and latitude, plus altitude
                // and accuracy cut to int, and the point joins the track.
                if(lastLocation!=null){
                    helper.updateEventLocation(userId, sessionId, eventId,
                            lastLocation.getLongitude(), lastLocation.getLatitude(),
                            (int)lastLocation.getAltitude(),(int)lastLocation.getAccuracy());
                    track.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.position"));
                }
            }

            // The event broadcast is sent whenever the session is running, whatever the insert
            // returned.
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                    .putExtra("type", "notes"));
        }

        return 0;
    }

    public LongSparseArray<DeviceSession> getEquipment(){
        return equipment;
    }

    public void setGunIndex(int gunIndex) {
        this.gunIndex = gunIndex;
    }

    //DB()
    public void recordShot(long equipmentId) {

        // The counter is raised before the insert, whatever the insert returns. Location stamping
        // follows the same pattern as in addNote.
        shotCount++;
        GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
        long eventId = helper.insertEvent(userId, sessionId, equipmentId);
        if (eventId>0){
            if(lastLocation != null){
                helper.updateEventLocation(userId, sessionId, eventId, lastLocation.getLongitude(),
                        lastLocation.getLatitude(), (int)lastLocation.getAltitude(), (int)lastLocation.getAccuracy());
                track.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.position"));
            }
        }

        // Listeners get a shot event and then a statistics refresh.
        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                .putExtra("type", "shot"));
        //update stats
        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.statistics"));
    }

    //DB()
    public void addShotDetail(long equipmentId, int shot, int energy) {
        // Same flow as recordShot, but the stored row also carries the shot value and energy
        // reported for the equipment.
        shotCount++;
        Log.e("Session", "Add shot:" + shot);
        GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
        long eventId = helper.insertDeviceShot(userId, sessionId, equipmentId, shot, energy);
        if (eventId>0){
            if(lastLocation != null){
                helper.updateEventLocation(userId, sessionId, eventId,
                        lastLocation.getLongitude(), lastLocation.getLatitude(), (int)lastLocation.getAltitude(),
                        (int)lastLocation.getAccuracy());
                track.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.position"));
            }
        }

        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                .putExtra("type", "shot"));
        //update stats
        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.statistics"));
    }

    //DB()
    public void addMedia(long eventId, Uri uri, String uuid) {
        GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
        // Attaches media to an existing event, and broadcasts only when the helper reports
        // success.
        if (helper.addMedia(userId, sessionId, eventId, uri, uuid)){
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                    .putExtra("type", "media"));
        }
    }

    //DB()
    public void updateShotTarget(long id, String target) {
        GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
        // The event id and target go to the helper as given. The shot broadcast follows without
        // checking the update's outcome.
        helper.updateEventTarget(userId, sessionId, id, target);

        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                .putExtra("type", "shot"));
    }

    //DB()
    public void markHit(long id, boolean hit, boolean notify) {
        // Adjusts hits by +1 or -1 before persisting. For example, 3 hits followed by markHit(id,
        // false, true) leaves 2. The statistics broadcast is sent even when notify is false.
        hits += hit ? 1 : -1;

        GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
        helper.updateEventHit(userId, sessionId, id, hit);

        if(notify) {
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                    .putExtra("type", "shot"));
        }

        //update stats
        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.statistics"));
    }

    //DB()
    public void addPhoto(Uri uri, String uuid) {
        GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
        // Unlike addMedia, this creates a new media event, then stamps it with the last fix when
        // one exists.
        long eventId = helper.insertMediaEvent(userId, sessionId, uri, uuid);
        if (eventId>0){
            if(lastLocation != null){
                helper.updateEventLocation(userId, sessionId, eventId, lastLocation.getLongitude(), lastLocation.getLatitude(), (int)lastLocation.getAltitude(), (int)lastLocation.getAccuracy());
                track.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.position"));
            }
        }

        MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.event")
                .putExtra("type", "media"));
    }

    //DB()
    public boolean beginSession(int type, String name, String notes) {
        boolean result = false;
        // Creates the session row but leaves running false, so addEquipment still works until
        // startSession.
        if(!running) {
            GunpodDatabase helper = MainApplication.getInstance().getDbHelper();
            sessionId = helper.insertSession(userId, gunIndex, type, name, notes);
            this.title = name;
            shotCount = 0;
            hits = 0;
            firstLocation = null;
            startTime = 0;
            distance = 0;
            track.clear();
            equipment.clear();
            devices.clear();
            // sessionId keeps the helper's result even when it is not positive, and the method
            // then returns false.
            result = sessionId > 0;
        }

        return result;
    }

    public Map<String, Long> getDevices() {
        return devices;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Truncates the value; for example, 152.9 m accumulated returns 152.
     */
    public long getDistance(){
        return (long)distance;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public ArrayList<LatLng> getTrack() {
        return track;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getGunIndex() {
        return gunIndex;
    }

    public Location getFirstLocation() {
        return firstLocation;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getHits() {
        return hits;
    }

    public String getTitle() {
        // Returns the name given to beginSession, or an empty string before any.
        return (title==null) ? "" : title;
    }

    public int getShotCount() { return shotCount; }

    public long getUserId() { return userId; }

    public LongSparseArray<Long> getDeviceSlots() { return deviceSlots; }

    public String getUsername() {
        return username;
    }

    public boolean isRunning() { return running; }

    //DB()
    public boolean startSession() {
        boolean result = false;
        if(!running) {
            // The slot map is reloaded from the helper for the current user on every start,
            // replacing the previous map.
            deviceSlots = MainApplication.getInstance().getDbHelper().getShotgunDeviceIds(userId);
            for (int i = 0; i < equipment.size(); i++) {
                long shotgunId = equipment.valueAt(i).getUserShotgunId();
                // Shotguns missing from the map get -1, and slots of 0 or below are skipped. For
                // example, shotgun 7 in slot 2 is added under the name the helper lists for slot
                // 2.
                long slot = deviceSlots.get(shotgunId, Long.valueOf(-1));
                if (slot > 0) {
                    //convert slot number to name
                    String name = MainApplication.getInstance().getDbHelper().getDeviceNames().get((int) slot, null);
                    if (name != null) {
                        Log.i("Session", "Add dinema device: " + name + " fot user shotgun: " + shotgunId);
                        devices.put(name, Long.valueOf(shotgunId));
                    }
                }
            }
            track.clear();
            // startTime marks when running begins, not when beginSession created the row.
            startTime = System.currentTimeMillis();

            boolean filter = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getBoolean("gps.filter", false);
            speedLimit = filter ? 15 : 250;
            // With lastUpdateTime at 0, the first fix measures its duration from the epoch, so its
            // implied speed is near zero and it passes the limit.
            lastUpdateTime = 0;

            // Seeds both locations from the last known GPS fix, which may be null. Updates are
            // then requested at most every 1000 ms or 1 m, with this object as listener, until
            // removeUpdates in stopSession. Without the location permission there is neither, and
            // the session runs without a path.
            boolean located = MediaUtils.hasLocationPermission(MainApplication.getInstance());
            lastLocation = !located ? null : ((LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            firstLocation = lastLocation;

            if (located) {
                ((LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
            }

            // Announces running=true and starts DinemaService; running is set only after both
            // calls return.
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.session")
                    .putExtra("running", true));
            MainApplication.getInstance().startService(new Intent(MainApplication.getInstance(), DinemaService.class));
            result = true;
            running = true;
        }
        return result;
    }

    //DB()
    public boolean stopSession() {
        boolean result = false;
        if(running) {
            // The result is the helper's endSession value, but the state below is cleared even
            // when that value is false.
            result = MainApplication.getInstance().getDbHelper().endSession(userId, sessionId);
            running = false;
            sessionId = 0;
            track.clear();
            equipment.clear();
            deviceSlots.clear();
            devices.clear();
            shotCount = 0;
            hits = 0;
            startTime = 0;
            distance = 0;
            // lastLocation is kept, so getLastLocation still returns the final fix after stopping.
            firstLocation = null;
            ((LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.session")
                    .putExtra("running", false));
            // DinemaService keeps running when the application reports Dinema as active.
            if (!MainApplication.getInstance().isDinemaActive()){
                MainApplication.getInstance().stopService(new Intent(MainApplication.getInstance(), DinemaService.class));
            }
        }
        return result;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v("session", location.toString());

        // Set here only when startSession found no last known location, or after stopSession
        // cleared it.
        if(firstLocation == null) {
            firstLocation = location;
        }

        if (lastLocation != null && location != null) {
            // distanceTo gives metres, so the speed check below multiplies metres per second by
            // 3.6 to get km/h.
            double value = lastLocation.distanceTo(location);
            long diff = (System.currentTimeMillis()-lastUpdateTime);
            double duration = (diff/(double)1000);
            // The timestamp moves on every fix that has a previous location, even when the fix is
            // rejected below.
            lastUpdateTime = System.currentTimeMillis();

            // skip fixes implying a speed (km/h) above the configured limit
            if(duration>0 && value/duration*3.6 <=speedLimit) {
                // With the filter on, 10 m in 2 s gives 10/2*3.6 = 18 km/h, above 15, so the fix
                // is dropped; 10 m in 4 s gives 9 km/h and is kept.
                distance += value;
                // The stored point is the previous fix, not the new one, so the newest fix joins
                // the track only when a later fix is accepted.
                track.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));

                // The path row holds that same previous point under the current sessionId.
                MainApplication.getInstance().getDbHelper().insertPath(userId, sessionId, lastLocation.getLongitude(), lastLocation.getLatitude());

                MainApplication.getInstance().sendBroadcast(new Intent("com.norvolia.android.beretta.gunpod2.position"));

            }
        }
        // Every fix, accepted or not, becomes the reference for the next distance check and for
        // event stamping.
        lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
