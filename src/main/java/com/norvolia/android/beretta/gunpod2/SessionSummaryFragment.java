/*
 * Shows a live summary of the current shooting session and lets the user share it. When the view
 * is created, refreshSummary(true) fills every field from the ShootingSession singleton and caches
 * the values it showed. From then on a RepeatingTask calls refreshSummary(false) once a second on
 * the main thread. Only fields whose source value differs from the cache are rewritten, while the
 * duration is rewritten on each tick. The refresher runs between onResume and onPause, and the
 * share buttons pass JSON from buildShareJson to a share activity.
 */
package com.norvolia.android.beretta.gunpod2;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionSummaryFragment extends Fragment  {

    /**
     * Built in onViewCreated (or in onResume if still null), started in onResume and stopped in
     * onPause.
     */
    private RepeatingTask refresher = null;
    /**
     * These fields are the values the view last showed; refreshSummary(false) compares the session
     * against them so unchanged TextViews are not rewritten.
     */
    private Location startLocation = null;
    private Location currentLocation = null;
    private int totalShots = 0;
    private int successfulShots = 0;
    private long distance = 0;

    /**
     * Returns the same type name for every event row; the cursor is not read.
     */
    private String eventTypeName(Cursor cursor) {
        return "s_shot";
    }

    /**
     * Any exception is printed and the object built so far is returned. Because "session" is put
     * last, a failure partway, such as in a database query, yields JSON with only the top-level
     * keys.
     */
    private JSONObject buildShareJson(String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("usr", ShootingSession.getInstance().getUserId());
            // Control value: the MD5 (via MediaUtils.md5) of the user id with a fixed suffix
            // appended.
            jsonObject.put("ctl", MediaUtils.md5(ShootingSession.getInstance().getUserId() + "SHARE_SALT_PLACEHOLDER"));
            jsonObject.put("type", type);
            // Language and country joined by a dash, such as "en-US"; a locale with no country
            // gives "en-".
            jsonObject.put("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

            JSONObject session = new JSONObject();
            // Both values are in seconds. A session that started 125,400 ms ago gets a duration of
            // 125, because of integer division.
            session.put("timestamp", ShootingSession.getInstance().getStartTime() / 1000);
            session.put("duration", (System.currentTimeMillis() - ShootingSession.getInstance().getStartTime()) / 1000);
            session.put("distance", ShootingSession.getInstance().getDistance());
            session.put("title", ShootingSession.getInstance().getTitle());
            JSONObject shots = new JSONObject();
            shots.put("total", ShootingSession.getInstance().getShotCount());
            shots.put("successful", ShootingSession.getInstance().getHits());
            session.put("shots", shots);
            JSONArray path = new JSONArray();
            // A null list leaves the path array empty. Each point is written with x as longitude
            // and y as latitude, the same convention the events use.
            List<LatLng> latLngList = (MainApplication.getInstance()).getDbHelper().getSessionPath(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId());
            if (latLngList != null) {
                for (LatLng latLng : latLngList) {
                    path.put(new JSONObject().put("x", latLng.longitude).put("y", latLng.latitude));
                }
            }
            JSONArray events = new JSONArray();
            // A null cursor leaves the events array empty; otherwise every row becomes one event
            // and the cursor is closed after the last row.
            Cursor cursor = (MainApplication.getInstance()).getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns 3 and 4 are the longitude and latitude. A null coordinate is
                        // sent as 0.0.
                        double longitude = cursor.isNull(3) ? 0.0 : cursor.getDouble(3);
                        double latitude = cursor.isNull(4) ? 0.0 : cursor.getDouble(4);
                        String type_name = eventTypeName(cursor);
                        events.put(new JSONObject().put("t", type_name).put("x", longitude).put("y", latitude));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            session.put("events", events);

            session.put("path", path);
            jsonObject.put("session", session);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // Runs the task at once, then again every intervalMillis on the main thread until stopped.
    class RepeatingTask {

        /**
         * Bound to the main looper, so the wrapped task and its UI updates run on the main thread.
         */
        private Handler handler;

        private int intervalMillis = 1000;
        private Runnable task;

        public RepeatingTask(final Runnable task) {
            this.handler  = new Handler(Looper.getMainLooper());
            // The wrapper reposts itself after each run, so the next run starts intervalMillis
            // after the previous one ends. The wrapper is the Runnable stop has to remove.
            this.task     = new Runnable() {
                @Override
                public void run() {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            };
        }

        /**
         * Calls the wrapper directly, so the first tick runs at once on the calling thread and
         * later ticks are posted.
         */
        public synchronized void start() {
            task.run();
        }

        /**
         * Removes every pending post of the wrapper, which ends the chain of ticks.
         */
        public synchronized void stop() {
            handler.removeCallbacks(task);
        }

    }

    /**
     * Reads getView() throughout, so it may run only while the view exists. It is called from
     * onViewCreated and from ticks between onResume and onPause.
     */
    private void refreshSummary(boolean firstRun) {
        if (firstRun) {
            // The offset arrives in milliseconds and is kept in minutes. For example, +5:30 is
            // 19800000 ms, which gives 330.
            int timezone_offset = TimeZone.getDefault().getOffset(ShootingSession.getInstance().getStartTime()) / 1000 / 60;
            String timezone_str;
            // The sign is written by hand and %02d gets the absolute hours, so an offset of -3
            // shows as " -03" and +2 as " +02"; the minutes follow where the zone has them, as
            // in " +05:30".
            if (timezone_offset == 0) {
                timezone_str = " +00";
            } else {
                if (timezone_offset > 0) {
                    timezone_str = String.format(" +%02d", timezone_offset / 60);
                } else {
                    timezone_str = String.format(" -%02d", -timezone_offset / 60);
                }
                if (timezone_offset % 60 != 0) {
                    timezone_str += String.format(":%02d", Math.abs(timezone_offset % 60));
                }
            }
            ((TextView) getView().findViewById(R.id.textViewTimestamp)).setText(MediaUtils.formatDateTime(ShootingSession.getInstance().getStartTime() + timezone_offset * 60 * 1000L) + timezone_str);

            // A missing location shows the ND string in both coordinate fields.
            startLocation = ShootingSession.getInstance().getFirstLocation();
            if (startLocation != null) {
                ((TextView) getView().findViewById(R.id.textViewStartLatitude)).setText(MediaUtils.formatLatitude(startLocation.getLatitude()));
                ((TextView) getView().findViewById(R.id.textViewStartLongitude)).setText(MediaUtils.formatLongitude(startLocation.getLongitude()));
            } else {
                ((TextView) getView().findViewById(R.id.textViewStartLatitude)).setText(R.string.ND);
                ((TextView) getView().findViewById(R.id.textViewStartLongitude)).setText(R.string.ND);
            }

            currentLocation = ShootingSession.getInstance().getLastLocation();
            if (currentLocation != null) {
                ((TextView) getView().findViewById(R.id.textViewLatitude)).setText(MediaUtils.formatLatitude(currentLocation.getLatitude()));
                ((TextView) getView().findViewById(R.id.textViewLongitude)).setText(MediaUtils.formatLongitude(currentLocation.getLongitude()));
            } else {
                ((TextView) getView().findViewById(R.id.textViewLatitude)).setText(R.string.ND);
                ((TextView) getView().findViewById(R.id.textViewLongitude)).setText(R.string.ND);
            }

            totalShots = ShootingSession.getInstance().getShotCount();
            ((TextView) getView().findViewById(R.id.textViewTotal)).setText(String.valueOf(totalShots));
            successfulShots = ShootingSession.getInstance().getHits();
            ((TextView) getView().findViewById(R.id.textViewSuccessful)).setText(String.valueOf(successfulShots));
            distance = ShootingSession.getInstance().getDistance();
            ((TextView) getView().findViewById(R.id.textViewDistance)).setText(MediaUtils.formatDistance(distance));
        } else {
            // The start location is looked up only until one is found; after that it is not
            // re-read.
            if (startLocation == null) {
                startLocation = ShootingSession.getInstance().getFirstLocation();
                if (startLocation != null) {
                    ((TextView) getView().findViewById(R.id.textViewStartLatitude)).setText(MediaUtils.formatLatitude(startLocation.getLatitude()));
                    ((TextView) getView().findViewById(R.id.textViewStartLongitude)).setText(MediaUtils.formatLongitude(startLocation.getLongitude()));
                }
            }
            Location newLocation = ShootingSession.getInstance().getLastLocation();
            // Rewrites the coordinates when a location appears, disappears, or moves by any
            // distance; two equal locations leave the text as it is.
            if ((currentLocation == null && newLocation != null) || (currentLocation != null && newLocation == null) || (currentLocation != null && newLocation != null && (currentLocation.distanceTo(newLocation) > 0))) {
                currentLocation = newLocation;
                if (currentLocation != null) {
                    ((TextView) getView().findViewById(R.id.textViewLatitude)).setText(MediaUtils.formatLatitude(currentLocation.getLatitude()));
                    ((TextView) getView().findViewById(R.id.textViewLongitude)).setText(MediaUtils.formatLongitude(currentLocation.getLongitude()));
                } else {
                    ((TextView) getView().findViewById(R.id.textViewLatitude)).setText(R.string.ND);
                    ((TextView) getView().findViewById(R.id.textViewLongitude)).setText(R.string.ND);
                }
            }
            // Each counter is read from the session, compared with the cached value, and rewritten
            // only on change.
            if (totalShots != ShootingSession.getInstance().getShotCount()) {
                totalShots = ShootingSession.getInstance().getShotCount();
                ((TextView) getView().findViewById(R.id.textViewTotal)).setText(String.valueOf(totalShots));
            }
            if (successfulShots != ShootingSession.getInstance().getHits()) {
                successfulShots = ShootingSession.getInstance().getHits();
                ((TextView) getView().findViewById(R.id.textViewSuccessful)).setText(String.valueOf(successfulShots));
            }
            if (distance != ShootingSession.getInstance().getDistance()) {
                distance = ShootingSession.getInstance().getDistance();
                ((TextView) getView().findViewById(R.id.textViewDistance)).setText(MediaUtils.formatDistance(distance));
            }
        }
        ((TextView) getView().findViewById(R.id.textViewDuration)).setText(MediaUtils.formatDuration((System.currentTimeMillis() - ShootingSession.getInstance().getStartTime()) / 1000));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Removing the pending ticks keeps refreshSummary from running while the fragment is
        // paused.
        if (refresher != null)
            refresher.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresher is normally already built by onViewCreated; this branch only builds one if
        // none exists.
        if (refresher == null) {
            refresher = new RepeatingTask(new Runnable() {
                @Override
                public void run() {
                    refreshSummary(false);
                }
            });
        }
        // Starting gives an immediate refresh, so values that changed while paused show at once.
        refresher.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_session_summary, container, false);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Only logs the result; request codes 3 and 4 come from the share buttons, and no result
        // is acted on.
        Log.d("FragmentSessionSummary", "Request:" + request + " result:" + result);
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The refresher is created here but not started; onResume starts it.
        refresher = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                refreshSummary(false);
            }
        });
        // The first run fills every field and seeds the cached values that later ticks compare
        // against.
        refreshSummary(true);

        view.findViewById(R.id.imageButtonShareTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JSON is built at click time, so it holds the session as it stands then;
                // request code 3 marks this share.
                startActivityForResult(new Intent(getActivity(), TwitterActivity2.class).putExtra("data", buildShareJson("twitter").toString()).putExtra("url", "https://badges.example/public/badge_session.php"), 3);
            }
        });

        view.findViewById(R.id.imageButtonShareFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the other share button, with the type "facebook" and request code 4.
                startActivityForResult(new Intent(getActivity(), FacebookActivity.class).putExtra("data", buildShareJson("facebook").toString()).putExtra("url", "https://badges.example/public/badge_session.php"), 4);
            }
        });
    }

}
