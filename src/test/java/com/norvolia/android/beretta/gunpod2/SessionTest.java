/*
 * Drives the session section of MainActivity end to end under Robolectric. Each test logs the test
 * user in against a StandInServer, registers two shotguns and starts a session through the start
 * helper. It then feeds the session device advertisements, GPS fixes, manual events and screen
 * rebuilds through Host. Results are read back as JSON from GunpodDatabase tables and from the
 * views, dialogs and intents the screens leave behind. ShootingSession is a singleton reached
 * through getInstance, so the screens and the assertions share its running session, and each test
 * must stop it afterwards.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import standin.MediaStoreStandIn;
import standin.StandInServer;

/**
 * The Session section: anna's trap gun is paired with a stand-in Dinema device (offset 2), her
 * skeet gun is not, and has no gauge or size recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
    /**
     * Bluetooth address of the paired device. Its colon-free form goes to setShotgunDevice and
     * also prefixes the per-device preference keys used in the filler test.
     */
    private static final String DEVICE = "AA:BB:CC:00:11:22";
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GunpodDatabase db;
    private long userId;
    /**
     * Row ids returned by insertUserShotgun. The same values serve as view tags for finding each
     * shotgun's row in the list.
     */
    private long trap;
    private long skeet;

    @Before
    public void openTheSessionSection() {
        // The server starts before anything else, so the login and every request in the test reach
        // a running instance.
        server = StandInServer.start(new File("stubs/server"));
        MediaStoreStandIn.install();
        // Location and camera permissions are granted up front; createAndStartASession revokes the
        // location ones to check that the session runs without them.
        shadowOf(MainApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit writes the terms flag at once, before the activity is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit().putBoolean("tos.accepted", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.logIn(main, "anna", "anna-pass");
        db = MainApplication.getInstance().getDbHelper();
        userId = ShootingSession.getInstance().getUserId();
        Host.sync();
        trap = db.insertUserShotgun(userId, 1, 1, "Trap", 1, 1);
        // The pairing offset of 2 shows in the assertions: each stored device_shot sits two below
        // the counter that was advertised, so an advertised 5 is expected as 3.
        db.setShotgunDevice(userId, trap, DEVICE.replace(":", ""), 2);
        // The skeet gun gets zeros for the two values the trap gun has as 1, matching the class
        // note that it has no gauge or size.
        skeet = db.insertUserShotgun(userId, 2, 3, "Skeet", 0, 0);
        main.findViewById(R.id.buttonSession).performClick();
        // The section's views appear only after the click is handled, so the test polls for the
        // start button before start looks for the create fragment.
        Host.waitUntil(() -> main.findViewById(R.id.buttonStart) != null);
    }

    @After
    public void stopServer() {
        // Stopping the singleton's session keeps a running session from leaking into the next
        // test.
        ShootingSession.getInstance().stopSession();
        server.stop();
    }

    @Test
    public void createAndStartASession() throws Exception {
        // The trap row shows the gauge and size recorded for it; the skeet row has none to show.
        assertEquals("12, 2\"3/4", text(row(trap), R.id.textViewShotgunInfo));
        // without the location permission the session runs, with its map; in India the start shows
        // its half-hour zone
        shadowOf(MainApplication.getInstance()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        long sessionId;
        try {
            sessionId = start(null);
        } finally {
            TimeZone.setDefault(zone);
        }
        // Of the child pages, only SessionSummaryFragment carries the timestamp, so the other
        // pages are skipped.
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("main").getChildFragmentManager().getFragments()) {
            if (page instanceof SessionSummaryFragment) {
                // 19800000 ms is 5.5 hours, the +05:30 offset, added to the start time before it
                // is formatted the way the summary is expected to show it.
                assertEquals(MediaUtils.formatDateTime(ShootingSession.getInstance().getStartTime() + 19800000L) + " +05:30",
                        text(page.getView(), R.id.textViewTimestamp));
            }
        }

        JSONObject session = db.getSessionJson(userId, sessionId);
        // A null title in start leaves the field as the screen filled it, which is expected to
        // begin with "Session of ".
        assertTrue(session.getString("title").startsWith("Session of "));
        // 2 is the id of the skeet menu item that start picks in the session_type group.
        assertEquals(2, session.getInt("id_session_type"));
        JSONArray equipment = db.queryTableAsJson("session_equipment", "id_user=" + userId + " AND id_session=" + sessionId);
        assertEquals(2, equipment.length());
        // Equipment rows come back in the order the guns were checked, trap first; the second row
        // carries the type 3 and load 4 that start gave the skeet gun.
        assertEquals(skeet, equipment.getJSONObject(1).getLong("id_user_shotgun"));
        assertEquals(3, equipment.getJSONObject(1).getLong("id_ammunition_type"));
        assertEquals(4, equipment.getJSONObject(1).getLong("id_ammunition_load"));
        // The main fragment is still present, so denying location did not end the session screen.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("main"));
    }

    @Test
    public void deviceShotsComeInWithFillersForMissedCounters() throws Exception {
        long sessionId = start("Trap morning");
        // The session started DinemaService; it must run before any advertisement can reach the
        // session.
        runDinema();
        Host.advertise(DEVICE, 0, 5);
        Host.advertise(DEVICE, 0, 6);
        Host.advertise(DEVICE, 0, 9);
        // A repeated counter must add no event.
        Host.advertise(DEVICE, 0, 9);

        // ORDER BY id_event keeps the rows in arrival order, which the arrays below follow.
        JSONArray events = db.queryTableAsJson("events", "id_user=" + userId + " AND id_session=" + sessionId + " ORDER BY id_event");
        assertEquals(5, events.length());
        // Advertised 5 and 6 become 3 and 4. The jump to 9 is stored as 7, with fillers 5 and 6
        // for the two counters never heard, marked by shot_energy 0. The second 9 adds nothing, so
        // there are five events.
        int[] counters = { 3, 4, 5, 6, 7 };
        int[] energies = { 100, 100, 0, 0, 100 };
        for (int i = 0; i < 5; i++) {
            assertEquals(counters[i], events.getJSONObject(i).getInt("device_shot"));
            assertEquals(energies[i], events.getJSONObject(i).getInt("shot_energy"));
        }
    }

    @Test
    public void fillersAreNegatedAfterAMinuteOfSilenceAndNeverComeFirst() throws Exception {
        // The key is DEVICE without colons plus a suffix; 20 stands for the counter left behind by
        // an earlier session.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("AABBCC001122-last_shot_counter", 20).commit();
        long sessionId = start("Second round");
        runDinema();
        // the counter moved on since the last session, but this session holds no shot yet
        Host.advertise(DEVICE, 0, 23);
        // Setting the last shot time 120 seconds in the past makes the next gap follow more than a
        // minute of silence.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("AABBCC001122-last_shot_timestamp", System.currentTimeMillis() / 1000 - 120).commit();
        Host.advertise(DEVICE, 0, 26);

        JSONArray events = db.queryTableAsJson("events", "id_user=" + userId + " AND id_session=" + sessionId + " ORDER BY id_event");
        assertEquals(4, events.length());
        // Raw 23 is stored as 21, with no fillers for the gap from 20, because fillers never come
        // first. Raw 26 is stored as 24, and the missed raw 24 and 25 become fillers 22 and 23,
        // negated because of the silence.
        int[] counters = { 21, -22, -23, 24 };
        for (int i = 0; i < 4; i++) {
            assertEquals(counters[i], events.getJSONObject(i).getInt("device_shot"));
        }
    }

    @Test
    public void manualShotNotePhotoAndVideoBecomeEvents() throws Exception {
        long sessionId = start("By hand");
        Fragment session = main.getSupportFragmentManager().findFragmentByTag("main");

        // The add dialog is reopened for each event. Events are created in the order shot, note,
        // photo, video, which fixes the indexes asserted below.
        session.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        latestDialog().findViewById(R.id.buttonShot).performClick();
        session.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        latestDialog().findViewById(R.id.buttonNotes).performClick();
        ((EditText) latestDialog().findViewById(R.id.editTextInput)).setText("wind from the left");
        latestDialog().findViewById(R.id.buttonDone).performClick();
        capture(session, R.id.buttonPhoto);
        capture(session, R.id.buttonVideo);
        // The media rows are written only after the captured files are handled, so the test polls
        // until both exist before reading events.
        Host.waitUntil(() -> db.queryTableAsJson("media", "id_user=" + userId).length() == 2);

        JSONArray events = db.queryTableAsJson("events", "id_user=" + userId + " AND id_session=" + sessionId + " ORDER BY id_event");
        assertEquals(4, events.length());
        assertEquals(1, events.getJSONObject(0).getInt("absolute_shot"));
        // A shot added by hand carries an absolute_shot number but no device counter.
        assertFalse(events.getJSONObject(0).has("device_shot"));
        assertEquals("wind from the left", events.getJSONObject(1).getString("notes"));
        JSONArray media = db.queryTableAsJson("media", "id_user=" + userId + " ORDER BY id_event");
        assertEquals("image/jpeg", media.getJSONObject(0).getString("mime_type"));
        assertEquals("video/mp4", media.getJSONObject(1).getString("mime_type"));
        // The photo belongs to event 3, after the manual shot and the note.
        assertEquals(3, media.getJSONObject(0).getInt("id_event"));
    }

    @Test
    public void gpsFixesGrowThePathTheSummaryAndTheMap() throws Exception {
        // The filter and the map type are written before start, so the new session and its map
        // read them.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("gps.filter", true).putInt("map.type", R.id.hybrid).commit();
        long sessionId = start("Walk");
        // 0.00002 degrees of latitude is about 2.2 m, which is the "2m" expected as the distance
        // at 214.
        Host.fix(49.50670, 11.08030);
        Host.fix(49.50672, 11.08030);
        ShootingSession.getInstance().recordShot(ShootingSession.getInstance().getEquipment().keyAt(0));
        // Marking shot 1 as a hit is what gives exactly one ic_marker3 marker below; the second
        // shot keeps ic_marker2.
        ShootingSession.getInstance().markHit(1, true, true);
        // 42 m in a second: faster than the filter's 15 km/h, left out of the path and distance
        Host.fix(49.50710, 11.08030);
        ShootingSession.getInstance().recordShot(ShootingSession.getInstance().getEquipment().keyAt(0));
        // Idling a second of looper time lets the periodic summary refresh run before the text
        // views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, db.getSessionPath(userId, sessionId).size());
        assertEquals(MediaUtils.formatLatitude(49.50670), text(main, R.id.textViewStartLatitude));
        // The current latitude shows the latest fix even though the filter kept it out of the path
        // and the distance.
        assertEquals(MediaUtils.formatLatitude(49.50710), text(main, R.id.textViewLatitude));
        assertEquals("2m", text(main, R.id.textViewDistance));
        String duration = text(main, R.id.textViewDuration);
        // A real sleep is used because advancing only the looper clock is not expected to change
        // the duration text.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(duration, text(main, R.id.textViewDuration));

        Fragment session = main.getSupportFragmentManager().findFragmentByTag("main");
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        for (Fragment page : session.getChildFragmentManager().getFragments()) {
            // The map arrives through the getMapAsync callback, which is only delivered when the
            // looper is idled at 225.
            if (page instanceof MapFragment) ((MapFragment) page).getMapAsync(map::set);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Two recorded shots give two markers.
        assertEquals(2, map.get().getMarkers().size());
        int hits = 0;
        for (Marker marker : map.get().getMarkers()) {
            if (marker.getIconResourceId() == R.drawable.ic_marker3) hits++;
            else assertEquals(R.drawable.ic_marker2, marker.getIconResourceId());
        }
        assertEquals(1, hits);
        // The accuracy circle follows the latest fix, including the one the filter dropped.
        assertEquals(49.50710, map.get().getCircles().get(0).getCenter().latitude, 1e-9);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.get().getMapType());
    }

    @Test
    public void theStreamShowsEventsAndMarksHitsNotesAndDetails() throws Exception {
        long sessionId = start("Stream");
        runDinema();
        Host.advertise(DEVICE, 0, 5);
        ShootingSession.getInstance().addNote("clay broke high");
        shadowOf(Looper.getMainLooper()).idle();
        ListView events = (ListView) main.findViewById(R.id.events);
        // Two items are expected: the note added after the shot sits at position 0, so the list
        // shows the newest item first.
        assertEquals(2, events.getAdapter().getCount());
        View note = events.getAdapter().getView(0, null, events);
        View shot = events.getAdapter().getView(1, null, events);
        assertEquals(main.getString(R.string.stream_notes), text(note, R.id.textViewTitle));
        assertEquals("clay broke high", text(note, R.id.textViewLine));
        // The shot title carries 3, the stored counter of advertised 5.
        assertEquals(String.format(main.getString(R.string.stream_shot_fmt), 3), text(shot, R.id.textViewTitle));
        assertEquals("Example O/U 100/Trap", text(shot, R.id.textViewLine));

        shot.findViewById(R.id.imageButton).performClick();
        // The hit button opens HitTargetActivity for a result; the test builds that screen from
        // the captured intent.
        Intent hitTarget = shadowOf(main).getNextStartedActivityForResult().intent;
        HitTargetActivity targets = Robolectric.buildActivity(HitTargetActivity.class, hitTarget).setup().get();
        ListView list = (ListView) targets.findViewById(R.id.listViewTargets);
        // Picking the first target writes hit_target and target straight into the database; no
        // result is passed back to main.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, db.getEventDetails(userId, sessionId, 1).get("hit_target"));
        assertEquals("Clay", db.getEventDetails(userId, sessionId, 1).get("target"));
        // The row is built again so it reflects the updated details.
        shot = events.getAdapter().getView(1, null, events);
        assertEquals("Clay", text(shot, R.id.textViewTarget));
        // On a shot already marked as hit, the same button clears hit_target without opening a
        // screen.
        shot.findViewById(R.id.imageButton).performClick();
        assertEquals(false, db.getEventDetails(userId, sessionId, 1).get("hit_target"));

        shot.findViewById(R.id.buttonNotes).performClick();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.editTextInput)).setText("pulled");
        notes.findViewById(R.id.buttonDone).performClick();
        assertEquals("pulled", db.getEventDetails(userId, sessionId, 1).get("notes"));

        // A click on the row itself opens EventDetailsActivity with the event number and the
        // session id as extras.
        events.getAdapter().getView(1, null, events).performClick();
        Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra("event", 0));
        assertEquals(sessionId, details.getLongExtra("session", 0));
    }

    @Test
    public void stoppingWaitsForTheDevicesButton() throws Exception {
        long sessionId = start("Stop");
        runDinema();
        // This fix gives the track a position where the later missed shots can be placed.
        Host.fix(49.50670, 11.08030);
        Host.advertise(DEVICE, 0, 5);
        // Stopping opens a dialog that waits for the device's button instead of ending the
        // session.
        main.findViewById(R.id.buttonStopSession).performClick();
        // cancelled with back, the dialog leaves the session to go on when the button is pressed
        ShadowDialog.getLatestDialog().cancel();
        // A button press at counter 5 arrives after the dialog was cancelled and must not stop the
        // session.
        Host.advertise(DEVICE, 1, 5);
        assertTrue(ShootingSession.getInstance().isRunning());
        main.findViewById(R.id.buttonStopSession).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShootingSession.getInstance().isRunning());

        // the missed shots 6 and 7 come with the press, placed where the track has just ended
        Host.advertise(DEVICE, 1, 8);
        // The press that arrives while the dialog is open ends the session.
        assertFalse(ShootingSession.getInstance().isRunning());
        // Four shots: raw 5, fillers for raw 6 and 7, and raw 8.
        assertEquals(4, db.getSessionJson(userId, sessionId).getInt("total_shots"));
        assertTrue(db.getSessionJson(userId, sessionId).getLong("end_time") > 0);
        // The create fragment returns once the session has ended.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("create"));
    }

    @Test
    public void theScreenIsRebuiltBeforeAndDuringASession() throws Exception {
        // recreate hands back a new activity instance, so main is read again after each rebuild.
        controller.recreate();
        main = controller.get();
        start("Turned");
        Host.fix(49.50670, 11.08030);
        ShootingSession.getInstance().recordShot(ShootingSession.getInstance().getEquipment().keyAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // the new map shows the shot taken before
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        for (Fragment page : main.getSupportFragmentManager().findFragmentByTag("main").getChildFragmentManager().getFragments()) {
            if (page instanceof MapFragment) ((MapFragment) page).getMapAsync(map::set);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.get().getMarkers().size());
        // the map of the screen it replaced asks for no more fixes
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one MapFragment is still listening, so the replaced screen's map has
        // unregistered.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().stream().filter(l -> l instanceof MapFragment).count());
        main.findViewById(R.id.buttonStopSession).performClick();
        // The close button ends the session without waiting for a device press; no device runs in
        // this test.
        latestDialog().findViewById(R.id.buttonClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShootingSession.getInstance().isRunning());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("create"));
    }

    /** Checks both shotguns, gives each its ammunition, picks Skeet as type and starts. */
    private long start(String title) throws Exception {
        // Looked up by tag, the create fragment receives the session type choice at 339.
        Fragment create = main.getSupportFragmentManager().findFragmentByTag("create");
        ammunition(trap, 1, 2);
        ammunition(skeet, 3, 4);
        // The item id 2 is stored as the session's id_session_type; its group id lets the fragment
        // tell it apart from other context items.
        RoboMenuItem skeetType = new RoboMenuItem(2);
        skeetType.setGroupId(R.id.session_type);
        skeetType.setTitle("Skeet");
        create.onContextItemSelected(skeetType);
        if (title != null) {
            ((EditText) main.findViewById(R.id.editTextSessionTitle)).setText(title);
        }
        main.findViewById(R.id.buttonStart).performClick();
        // Idling runs the work that the start click posts before isRunning is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShootingSession.getInstance().isRunning());
        return ShootingSession.getInstance().getSessionId();
    }

    /** Checks the shotgun's row and answers the ammunition screen it opens. */
    private void ammunition(long shotgun, long type, long load) {
        row(shotgun).findViewById(R.id.check).performClick();
        // Checking a row opens AmmunitionActivity for a result, answered here with the shotgun id
        // and the chosen type and load.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AmmunitionActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("id", shotgun).putExtra("id_type", type).putExtra("id_load", load));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(long shotgun) {
        // The long autoboxes to a Long, and findViewWithTag matches tags with equals, so a row
        // must be tagged with a Long of the same id.
        View row = main.findViewById(R.id.shotguns).findViewWithTag(shotgun);
        assertNotNull(row);
        return row;
    }

    /** Runs the DinemaService the session started, as the system would. */
    private void runDinema() {
        // Taking the next started service only works if starting the session started
        // DinemaService.
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(DinemaService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DinemaService.class, service).create().startCommand(0, 1);
    }

    /** Opens the add dialog, takes the photo or video the camera app would, and returns it. */
    private void capture(Fragment session, int button) throws Exception {
        session.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        latestDialog().findViewById(button).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera intent names its output Uri. The test writes the file into the external cache
        // dir under that Uri's last path segment, where the app is expected to look.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(main.getExternalCacheDir(), output.getLastPathSegment()))) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
                // A 32 by 24 JPEG is enough for the media row to be recorded as image/jpeg.
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // A video gets eight bytes as its content; the media row is expected as video/mp4.
                out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
            }
        }
        // The result carries no data, since the capture was written to EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The add, notes and stop dialogs are all AlertDialogs, so the latest dialog is cast to that
     * type.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
