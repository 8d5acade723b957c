/*
 * Shows a stored session's summary from a JSON object loaded by session id: title, notes,
 * localized type, start and end times shifted to the session's hour offset, coordinates, shot
 * counts, duration and distance. The two share buttons build a JSON payload with user, control
 * hash, scope, locale, session figures, GPS path and events, then pass it to share activities. The
 * delete button removes the session and finishes the host with RESULT_OK. sessionJson is filled in
 * onViewCreated and read later by buildShareData, so sharing depends on that load having
 * succeeded.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.norvolia.android.beretta.gunpod2.database.LocalizedKind;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionSummaryFragment2 extends Fragment {
    /**
     * -1 means no session id was supplied.
     */
    private long sessionId = -1;
    /**
     * Stays null if loading fails. In that case onViewCreated returns before any button listener
     * is attached, so buildShareData is never reached with it null.
     */
    private JSONObject sessionJson = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sessionId = getActivity().getIntent().getLongExtra("session_id", -1);
        // A missing id or a missing session returns early. The fields keep their layout defaults
        // and the buttons get no listeners.
        if (sessionId < 0) {
            return;
        }

        sessionJson = MainApplication.getInstance().getDbHelper().getSessionJson(ShootingSession.getInstance().getUserId(), sessionId);
        if (sessionJson == null) {
            return;
        }

        // The offset is in whole hours and defaults to 1. Times add offset × 3,600,000 ms to the
        // start or end seconds × 1000; for example, start_time 1000 with gmt 2 gives 1,000,000 +
        // 7,200,000 = 8,200,000 ms with suffix " +02", and gmt -5 gives " -05".
        final int gmt = sessionJson.optInt("gmt", 1);
        String gmtString;
        if (gmt == 0) {
            gmtString = " +00";
        } else if (gmt > 0) {
            gmtString = String.format(" +%02d", gmt);
        } else {
            gmtString = String.format(" -%02d", -gmt);
        }

        ((TextView) view.findViewById(R.id.textViewActivitySessionTitle)).setText(sessionJson.optString("title"));
        ((TextView) view.findViewById(R.id.textViewActivitySessionNotes)).setText(sessionJson.optString("notes"));
        // Scans every session type and fills the field on an id match, with 0 used when
        // "id_session_type" is absent. If nothing matches, the field keeps its layout text.
        for (LocalizedKind kind : MainApplication.getInstance().getDbHelper().getSessionTypes()) {
            if (kind.getId() == sessionJson.optInt("id_session_type", 0)) {
                ((TextView) view.findViewById(R.id.textViewActivitySessionType)).setText(kind.getLocalizedName());
            }
        }
        ((TextView) view.findViewById(R.id.textViewActivitySessionStartTimestamp)).setText(MediaUtils.formatDateTime(sessionJson.optLong("start_time", 0) * 1000 + gmt * 60 * 60 * 1000) + gmtString);

        // The "x" value is shown as longitude and "y" as latitude. If the object is absent, the
        // coordinate fields are left untouched.
        JSONObject jsonObject = sessionJson.optJSONObject("start");
        if (jsonObject != null) {
            ((TextView) view.findViewById(R.id.textViewActivitySessionStartLongitude)).setText(MediaUtils.formatLongitude(jsonObject.optDouble("x")));
            ((TextView) view.findViewById(R.id.textViewActivitySessionStartLatitude)).setText(MediaUtils.formatLatitude(jsonObject.optDouble("y")));
        }

        ((TextView) view.findViewById(R.id.textViewActivitySessionEndTimestamp)).setText(MediaUtils.formatDateTime(sessionJson.optLong("end_time", 0) * 1000 + gmt * 60 * 60 * 1000) + gmtString);

        jsonObject = sessionJson.optJSONObject("end");
        if (jsonObject != null) {
            ((TextView) view.findViewById(R.id.textViewActivitySessionEndLongitude)).setText(MediaUtils.formatLongitude(jsonObject.optDouble("x")));
            ((TextView) view.findViewById(R.id.textViewActivitySessionEndLatitude)).setText(MediaUtils.formatLatitude(jsonObject.optDouble("y")));
        }

        ((TextView) view.findViewById(R.id.textViewActivitySessionTotalShots)).setText(String.valueOf(sessionJson.optInt("total_shots", 0)));
        ((TextView) view.findViewById(R.id.textViewActivitySessionSuccessfulShots)).setText(String.valueOf(sessionJson.optInt("successful_shots", 0)));
        ((TextView) view.findViewById(R.id.textViewActivitySessionSuccessfulShots)).setText(String.valueOf(sessionJson.optInt("successful_shots", 0)));

        // Both times default to 0, so for example 5400 - 1800 = 3600 is passed unchanged to
        // formatDuration.
        long duration = sessionJson.optLong("end_time", 0) - sessionJson.optLong("start_time", 0);

        ((TextView) view.findViewById(R.id.textViewActivitySessionDuration)).setText(MediaUtils.formatDuration(duration));

        // The distance is truncated toward zero before formatting, so 1234.9 is shown as 1234.
        double distance = sessionJson.optDouble("distance", 0);

        ((TextView) view.findViewById(R.id.textViewActivitySessionDistance)).setText(MediaUtils.formatDistance((long)distance));

        // The payload is serialized with scope "twitter" and started under request code 3.
        view.findViewById(R.id.imageButtonShareTwitter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TwitterActivity2.class)
                        .putExtra("data", buildShareData("twitter").toString())
                        .putExtra("url", "https://share.example/public/badge_session.php");

                startActivityForResult(intent, 3);
            }
        });

        view.findViewById(R.id.imageButtonShareFacebook).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FacebookActivity.class)
                        .putExtra("data", buildShareData("facebook").toString())
                        .putExtra("url", "https://share.example/public/badge_session.php");

                // Same as the other share button, with scope "facebook" and request code 4.
                startActivityForResult(intent, 4);
            }
        });

        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Deletes the session, then sets RESULT_OK before finishing so the calling screen
                // can tell a deletion happened.
                MainApplication.getInstance().getDbHelper().deleteSession(ShootingSession.getInstance().getUserId(), sessionId);

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
    }

    // every event is shared as a shot
    private String getEventType(Cursor cursor) {
        return "s_shot";
    }

    /**
     * Any exception while building is printed and the partly filled object is returned, so callers
     * always get a non-null object, possibly missing "session".
     */
    private JSONObject buildShareData(String scope) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("usr", ShootingSession.getInstance().getUsername());
            // "ctl" is the MediaUtils MD5 of the username with a fixed string appended.
            jsonObject.put("ctl", MediaUtils.md5(ShootingSession.getInstance().getUsername() + "YOUR_CTL_SALT"));
            jsonObject.put("type", scope);
            // Joins language and country with a dash, such as "en-US"; an empty country gives
            // "en-".
            jsonObject.put("lang", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

            JSONObject session = new JSONObject();

            session.put("timestamp", sessionJson.optLong("start_time", 0));
            // If start_time is missing, its fallback is end_time, so duration becomes 0; for
            // example, end 5400 with no start gives 5400 - 5400 = 0. If end_time is missing, the
            // result is 0 minus the start.
            session.put("duration", sessionJson.optLong("end_time", 0) - sessionJson.optLong("start_time", sessionJson.optLong("end_time", 0)));
            session.put("distance", sessionJson.optDouble("distance", 0));
            session.put("title", sessionJson.optString("title", ""));

            JSONObject shots = new JSONObject();

            shots.put("total", sessionJson.optInt("total_shots", 0));
            shots.put("successful", sessionJson.optInt("successful_shots", 0));

            session.put("shots", shots);

            JSONArray path = new JSONArray();

            // Path points use the same x-longitude, y-latitude layout as the start and end
            // objects. A null list leaves the path empty.
            List<LatLng> latLngs = MainApplication.getInstance().getDbHelper().getSessionPath(ShootingSession.getInstance().getUserId(), sessionId);
            if (latLngs != null) {
                for (LatLng latLng : latLngs) {
                    path.put(new JSONObject().put("x", latLng.longitude).put("y", latLng.latitude));
                }
            }

            JSONArray events = new JSONArray();
            Cursor cursor = MainApplication.getInstance().getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), sessionId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {

                        // Columns 3 and 4 of the events cursor are read as x and y, and NULL
                        // values become 0.
                        double x = cursor.isNull(3) ? 0 : cursor.getDouble(3);
                        double y = cursor.isNull(4) ? 0 : cursor.getDouble(4);
                        final String eventType = getEventType(cursor);

                        events.put(new JSONObject().put("t", eventType).put("x", x).put("y", y));

                    } while (cursor.moveToNext());

                }

                // The cursor is closed once every row has been added.
                cursor.close();
            }

            // The events and path arrays are attached only after both have been filled.
            session.put("events", events);
            session.put("path", path);

            jsonObject.put("session", session);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }

}
