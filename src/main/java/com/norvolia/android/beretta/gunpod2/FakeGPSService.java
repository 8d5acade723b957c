/*
 * Simulates a GPS fix moving along a fixed route and feeds it to Android's location system as a
 * test provider. onCreate parses the route string into the waypoints list. onStartCommand reads an
 * "action" extra and either starts a worker thread or stops it. Each tick, the thread turns the
 * time elapsed since the start into distance travelled, finds that point between two waypoints,
 * and publishes it as a Location. The service fills the waypoints list in onCreate, before any
 * start, and the thread only reads it.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class FakeGPSService extends Service {
    public static String ACTION_START = "com.norvolia.android.beretta.gunpod2.FakeGPSService.start";
    public static String ACTION_STOP = "com.norvolia.android.beretta.gunpod2.FakeGPSService.stop";

    /**
     * One fix every 3000 ms; at the default 5 m/s that puts consecutive fixes about 15 m apart.
     */
    private static long updateIntervalMs = 3000;
    /**
     * Points are separated by single spaces, and each point is written as "longitude,latitude" in
     * degrees.
     */
    private static String routeCoordinates = "11.080259,49.506694 11.080323,49.506868 11.080474,49.507063 11.080549,49.507237 11.080688,49.507432 11.080849,49.507655 11.080989,49.507843 11.081139,49.508032 11.081268,49.508157 11.081396,49.508296 11.081611,49.508401 11.081933,49.50847 11.082351,49.508491 11.082748,49.508547 11.083049,49.508554 11.08337,49.508617 11.083703,49.508645 11.084025,49.508742 11.08439,49.508833 11.084604,49.508951 11.084679,49.509111 11.084819,49.509265 11.085066,49.509397 11.085387,49.509397 11.085677,49.509439 11.085999,49.509453 11.086321,49.509481 11.086611,49.509474 11.086879,49.509501 11.087061,49.509585 11.087276,49.509704 11.08749,49.509801 11.087694,49.509885 11.087952,49.510031 11.088145,49.510177 11.088145,49.510386 11.088188,49.510539 11.088091,49.510679 11.087898,49.510811 11.087694,49.510923 11.08748,49.511048 11.087297,49.511125 11.08705,49.511201 11.086739,49.511306 11.086557,49.511396 11.086342,49.51148 11.086096,49.511543 11.085795,49.511577 11.085548,49.511612 11.085205,49.511612 11.084851,49.511605 11.084626,49.511466 11.084518,49.511355 11.084229,49.511194 11.084046,49.511062 11.083864,49.510985 11.083617,49.510895 11.083435,49.510839 11.083038,49.510735 11.082727,49.510728 11.082437,49.510811 11.082072,49.510923 11.081804,49.511055 11.081547,49.511132 11.081353,49.511187 11.081096,49.511201 11.08086,49.511229 11.080517,49.511229 11.080077,49.511222 11.07969,49.511208 11.079497,49.511194 11.079186,49.511173 11.078961,49.511111 11.078693,49.510944 11.078435,49.510839 11.078188,49.5107 11.078027,49.510526 11.077877,49.510324 11.077706,49.510149 11.077588,49.50994 11.07747,49.509773 11.077266,49.509662 11.077083,49.509529 11.076922,49.509376 11.076826,49.509258 11.07674,49.509111 11.076633,49.508923 11.076547,49.508693 11.076515,49.508456 11.076483,49.508289 11.076386,49.508073 11.076021,49.507962 11.075678,49.507885 11.075388,49.507725 11.075195,49.507565 11.075109,49.507425 11.074991,49.50707 11.074948,49.506791 11.074927,49.506652 11.074884,49.506478 11.074541,49.506353 11.074337,49.506213 11.074294,49.50606 11.074294,49.505774 11.074573,49.505621 11.074852,49.505572 11.07527,49.505496 11.075689,49.505482 11.076161,49.505468 11.076772,49.50551 11.077137,49.505558 11.077523,49.505614 11.077931,49.505656 11.078467,49.505781 11.0788,49.505893 11.079015,49.505983 11.079283,49.506088 11.07954,49.506192 11.079744,49.506269 11.079937,49.506373 11.080109,49.506492";

    /**
     * Segment i runs from waypoint i to waypoint i+1.
     */
    private ArrayList<LatLng> waypoints = new ArrayList<LatLng>();


    /**
     * Walks the route once per thread; onStartCommand sets metersPerSecond and randomizeSpeed
     * before start() is called.
     */
    class UpdateGPSThread extends Thread {
        /**
         * Cleared either by a stop command or by updatePosition reaching the last waypoint, and
         * both loops in run test it.
         */
        public boolean running;
        public double metersPerSecond;
        public boolean randomizeSpeed;
        private double latitude;
        private double longitude;
        private float bearing;
        /**
         * Despite its name, this is the start time of the whole route, because progress is
         * measured as total distance from the first waypoint.
         */
        private long segmentStartMillis;
        /**
         * Compared directly with a distance in meters, so GeoUtils.distance must return meters
         * too.
         */
        double[] segmentLengths;
        /**
         * Only used when randomizeSpeed is set.
         */
        private double lastProgress = 0;

        /**
         * Turns elapsed time into distance, then subtracts segment lengths until the remainder
         * falls inside one segment. Example: at 5 m/s after 10 s the progress is 50 m; with
         * segments of 20 m and 40 m, 50 passes the first, 30 remains, 30 < 40, so the point is
         * 0.75 of the way along segment 1.
         */
        private void updatePosition() {

            double currentProgress = (double) (System.currentTimeMillis() - segmentStartMillis) / 1000 * metersPerSecond;
            if (randomizeSpeed) {
                // Randomize the progress around the last value
                currentProgress = lastProgress + (Math.random() * 2) * (currentProgress - lastProgress);
                // The next increment is measured from this randomized value, so an overshoot
                // shrinks the following step. Example: last 30, time says 45, factor 1.5 gives
                // 52.5; if time then says 60, the next delta is only 7.5.
                lastProgress = currentProgress;
            }

            for (int i = 0; i < waypoints.size() - 1; i++) {
                if (currentProgress < segmentLengths[i]) {
                    // Runs from 0 at waypoint i toward 1 at waypoint i+1, and the next lines
                    // interpolate linearly in degrees.
                    double ratio = currentProgress / segmentLengths[i];
                    latitude = waypoints.get(i).latitude;
                    latitude -= (waypoints.get(i).latitude - waypoints.get(i + 1).latitude) * ratio;
                    longitude = waypoints.get(i).longitude;
                    longitude -= (waypoints.get(i).longitude - waypoints.get(i + 1).longitude) * ratio;
                    // The bearing stays constant across a segment and jumps at each waypoint.
                    bearing = GeoUtils.initialBearing(waypoints.get(i), waypoints.get(i + 1));
                    return;
                }
                // Shifts the remaining distance so that it counts from the start of the next
                // segment.
                currentProgress -= segmentLengths[i];
            }
            // Reached the end
            latitude = waypoints.get(waypoints.size() - 1).latitude;
            longitude = waypoints.get(waypoints.size() - 1).longitude;
            // The fix at the last waypoint is still sent once and slept on before both loops exit;
            // the bearing keeps its value from the last segment.
            running = false;
        }


        @Override
        public void run() {
            Log.i("FakeGPSService", "Starting UpdateGPSThread");
            running = true;
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Flags declare no altitude but do declare speed and bearing, which matches what each
            // fix sets. Android rejects this unless the app is allowed to mock locations.
            lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false,
                    false, true, true, 1, 1);
            lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

            // The inner loop only ends once running is false, so this body runs at most once.
            while (running) {
                segmentStartMillis = System.currentTimeMillis();
                // Calculate the lengths of all distances

                segmentLengths = new double[waypoints.size() - 1];
                // n waypoints give n-1 segments. An empty list makes the array size negative and
                // stops the thread here.
                for (int i = 0; i < waypoints.size() - 1; i++) {
                    segmentLengths[i] = GeoUtils.distance(waypoints.get(i), waypoints.get(i + 1));
                }

                while (running) {
                    updatePosition();
                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setTime(System.currentTimeMillis());
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                    loc.setBearing(bearing);
                    loc.setSpeed((float) metersPerSecond);
                    // Reported accuracy in meters, fixed for every fix.
                    loc.setAccuracy(10);
                    try {
                        // makeComplete fills in fields, such as elapsed realtime, that the test
                        // provider requires. If it is not found, getMethod throws, the error is
                        // logged, and the fix is still sent as it is.
                        Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
                        if (locationJellyBeanFixMethod != null) {
                            locationJellyBeanFixMethod.invoke(loc);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, loc);
                    Log.i("FakeGPSService", "send: " + loc.toString());

                    try {
                        // An interrupt from a stop cuts this sleep short; the exception is ignored
                        // and the loop re-checks running.
                        Thread.sleep(updateIntervalMs);
                    } catch (Exception e) {
                    }
                }
            }
            // The route is over: the test provider goes, and the device's own GPS is back
            lm.removeTestProvider(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Null before the first start and again after a stop.
     */
    private UpdateGPSThread updateThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Only works as a started service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        waypoints.clear();
        // A doubled space yields an empty entry, which fails the length check below and is
        // skipped.
        String[] points = routeCoordinates.split(" ");
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                String[] latLong = points[i].split(",");
                // Entries without a comma are skipped, and one that fails to parse is logged and
                // dropped, so a bad pair loses only that waypoint.
                if ((latLong != null) && (latLong.length > 1)) {
                    try {
                        double longitude = Double.parseDouble(latLong[0]);
                        double latitude = Double.parseDouble(latLong[1]);
                        // The route string lists each point with the longitude first; LatLng
                        // takes the latitude first, in degrees.
                        LatLng point = new LatLng(latitude, longitude);
                        waypoints.add(point);
                        Log.i("FakeGPSService","add: " + point.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // A restart by the system after it killed the service brings no intent, and no action
        String action = intent == null ? null : intent.getStringExtra("action");
        if (action != null) {
            // A start while the route runs leaves that run going, so that a stop still ends it
            if (action.equalsIgnoreCase(ACTION_START) && (updateThread == null || !updateThread.isAlive())) {
                updateThread = new UpdateGPSThread();
                // Speed defaults to 5 m/s and randomizing defaults to off when the extras are
                // missing.
                updateThread.metersPerSecond = intent.getDoubleExtra("MperSec", 5);
                updateThread.randomizeSpeed = intent.getBooleanExtra("randomizespeed", false);
                updateThread.start();
            } else if (intent.getStringExtra("action").equalsIgnoreCase(ACTION_STOP)) {
                if (updateThread != null) {
                    // The interrupt lets the thread exit without waiting out the sleep, and run
                    // then removes the test provider.
                    updateThread.running = false;
                    updateThread.interrupt();
                    updateThread = null;
                    // The next start re-creates the service, and onCreate parses the route again.
                    stopSelf();
                }
            }
        }
        //the START_STICKY flag let the service run till you stop him.
        return START_STICKY;
    }
}
