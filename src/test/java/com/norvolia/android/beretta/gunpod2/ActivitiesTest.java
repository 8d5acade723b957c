/*
 * Robolectric tests of the Activities section against a stub server and MediaStoreStandIn. Setup
 * logs in and syncs once, then records two sessions through ShootingSession with GPS fixes fed by
 * Host.fix, and opens the section. The tests check the list and syncing, then open Walk in
 * SavedSessionActivity through open and check its summary and share intents, route map, event
 * editing and deletion, reading the results back from GunpodDatabase.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import standin.MediaStoreStandIn;
import standin.StandInServer;

/**
 * The Activities section, with two finished sessions of anna's: "Walk" (a GPS path, two shots, a
 * note and a photo) and, newer, "Short" (one shot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitiesTest {
    private StandInServer server;
    private MediaStoreStandIn mediaStore;
    /**
     * Kept so a test can pause and resume MainActivity to make the section reload.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GunpodDatabase db;
    private long userId;
    /**
     * Session ids of the two recorded sessions, used to open and check them.
     */
    private long walk;
    private long shortSession;

    @Before
    public void recordTwoSessions() throws Exception {
        server = StandInServer.start(new File("stubs/server"));
        mediaStore = MediaStoreStandIn.install();
        // location allowed in the walkthrough
        shadowOf(MainApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Marks the terms accepted so MainActivity does not start the help walkthrough over the
        // test.
        PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit().putBoolean("tos.accepted", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.logIn(main, "anna", "anna-pass");
        db = MainApplication.getInstance().getDbHelper();
        userId = ShootingSession.getInstance().getUserId();
        // This first sync runs before any session exists, so the two sessions recorded below are
        // still new to the server.
        Host.sync();
        // sync sends the rows changed after the second of the last sync
        Thread.sleep(1000);
        // The shotgun named Trap used by both sessions' equipment.
        long trap = db.insertUserShotgun(userId, 1, 1, "Trap", 1, 1);

        ShootingSession session = ShootingSession.getInstance();
        session.beginSession(1, "Walk", "windy morning");
        // addEquipment returns the id that recordShot takes to tie each shot to this shotgun.
        long equipment = session.addEquipment(new DeviceSession(trap, 1, 1, 1, 2));
        session.startSession();
        // The summary and the polyline show only these first two fixes: 0.0005° of latitude is
        // about 55.6 m and 0.0001° of longitude at 49.5° about 7.2 m, which gives the 56m distance
        // checked later.
        Host.fix(49.50670, 11.08030);
        Host.fix(49.50720, 11.08040);
        session.recordShot(equipment);
        // Event 1, the first shot, is marked as a hit; it is the event the events test edits.
        session.markHit(1, true, false);
        Host.fix(49.50770, 11.08050);
        session.recordShot(equipment);
        session.addNote("gusts");
        File photo = new File(main.getExternalCacheDir(), "walk.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo is attached by the Uri that MediaStoreStandIn.add returns.
        session.addPhoto(mediaStore.add(photo), "image/jpeg");
        walk = session.getSessionId();
        session.stopSession();
        // Advances both the Robolectric clock and the real clock by a second, so Short starts
        // later than Walk on either clock; the tests expect Short as the newest row.
        SystemClock.sleep(1000);
        Thread.sleep(1000);
        session.beginSession(2, "Short", null);
        equipment = session.addEquipment(new DeviceSession(trap, 1, 1, 1, 2));
        session.startSession();
        session.recordShot(equipment);
        shortSession = session.getSessionId();
        session.stopSession();

        main.findViewById(R.id.buttonActivities).performClick();
        // The list view exists only once the Activities fragment has been created.
        Host.waitUntil(() -> main.findViewById(R.id.listViewActivities) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theListShowsTheSessionsAndSyncMarksThemSynced() throws Exception {
        ListView list = (ListView) main.findViewById(R.id.listViewActivities);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Short", text(newest, R.id.textViewTitle));
        // Row 0 is the newest session, Short, with one shot; row 1 is Walk with two.
        assertEquals("1", text(newest, R.id.textViewShots));
        assertEquals("2", text(list.getAdapter().getView(1, null, list), R.id.textViewShots));
        // Only the first ten characters of the timestamp, the date part, are compared, so the
        // check holds whatever the time of day.
        assertTrue(text(newest, R.id.textViewTimestamp).startsWith(MediaUtils.formatDateTime(System.currentTimeMillis()).substring(0, 10)));
        // An empty circle marks a session not yet sent to the server.
        assertEquals(R.drawable.ic_circle_empty, marker(newest));

        Fragment activities = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // No connected network is set up yet; the sync action brings up a dialog, which is then
        // dismissed.
        activities.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network so the second sync action can run.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The cursor shown before the sync, kept to check that it gets closed.
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        activities.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        Host.waitUntil(() -> !MainApplication.getInstance().getSyncManager().isSyncing());
        // Both sessions reach the server's sessions rows for this user.
        assertEquals(2, server.rows("anna", "sessions").length());
        // the list reloaded with the sync and let its old rows go
        assertTrue(shown.isClosed());
        // After the sync the newest row shows the filled circle.
        assertEquals(R.drawable.ic_circle_filled, marker(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void aSessionShowsItsSummaryAndShares() throws Exception {
        SavedSessionActivity saved = open(walk);
        // Walk's summary: the start and end latitudes are the first two fixes, and there are two
        // shots with one hit.
        assertEquals("Walk", text(saved, R.id.textViewActivitySessionTitle));
        assertEquals("windy morning", text(saved, R.id.textViewActivitySessionNotes));
        assertEquals("Trap", text(saved, R.id.textViewActivitySessionType));
        assertEquals(MediaUtils.formatLatitude(49.50670), text(saved, R.id.textViewActivitySessionStartLatitude));
        assertEquals(MediaUtils.formatLatitude(49.50720), text(saved, R.id.textViewActivitySessionEndLatitude));
        assertEquals("2", text(saved, R.id.textViewActivitySessionTotalShots));
        assertEquals("1", text(saved, R.id.textViewActivitySessionSuccessfulShots));
        assertEquals("56m", text(saved, R.id.textViewActivitySessionDistance));
        // Duration is checked only for its seconds suffix, since its value depends on how long the
        // run took.
        assertTrue(text(saved, R.id.textViewActivitySessionDuration).endsWith("s"));

        saved.findViewById(R.id.imageButtonShareTwitter).performClick();
        // TwitterActivity2 gets the session as JSON in the data extra, with its title and the
        // two-point path.
        Intent twitter = shadowOf(saved).getNextStartedActivity();
        assertEquals(TwitterActivity2.class.getName(), twitter.getComponent().getClassName());
        JSONObject data = new JSONObject(twitter.getStringExtra("data"));
        assertEquals("Walk", data.getJSONObject("session").getString("title"));
        assertEquals(2, data.getJSONObject("session").getJSONArray("path").length());
        saved.findViewById(R.id.imageButtonShareFacebook).performClick();
        Intent facebook = shadowOf(saved).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // FacebookActivity gets a fixed badge page address in the url extra.
        assertEquals("https://share.example/public/badge_session.php", facebook.getStringExtra("url"));
    }

    @Test
    public void theRouteMapDrawsThePathAndTheEvents() {
        SavedSessionActivity saved = open(walk);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        for (Fragment page : saved.getSupportFragmentManager().getFragments()) {
            // Collects the map from the route page; the callback runs once the main looper is
            // idled below.
            if (page instanceof RouteMapFragment) ((RouteMapFragment) page).getMapAsync(map::set);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One polyline, with the same two points as the summary's path.
        assertEquals(2, map.get().getPolylines().get(0).getPoints().size());
        // the two shots, the note and the photo were all made at a position
        assertEquals(4, map.get().getMarkers().size());
    }

    @Test
    public void theEventsPageAttachesAPhotoEditsANoteAndTogglesAHit() throws Exception {
        SavedSessionActivity saved = open(walk);
        ((ViewPager) saved.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView events = (ListView) saved.findViewById(R.id.events);
        assertEquals(4, events.getAdapter().getCount());
        // Rows list newest first, so row 3 of the four is event 1, the first shot.
        View firstShot = events.getAdapter().getView(3, null, events);

        firstShot.findViewById(R.id.buttonPhoto).performClick();
        Intent pick = shadowOf(saved).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(main.getExternalCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the pick with the Uri of a new image; one media row is then attached to event 1.
        shadowOf(saved).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaStore.add(picked)));
        assertEquals(1, db.getEventMedia(userId, walk, 1).size());

        firstShot.findViewById(R.id.buttonNotes).performClick();
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.editTextInput)).setText("high bird");
        // The note typed into the dialog is stored on event 1 when Done is pressed.
        notes.findViewById(R.id.buttonDone).performClick();
        assertEquals("high bird", db.getEventDetails(userId, walk, 1).get("notes"));

        // The first press clears the hit set during setup.
        firstShot.findViewById(R.id.imageButton).performClick();
        assertEquals(false, db.getEventDetails(userId, walk, 1).get("hit_target"));
        // Setting a hit again also starts HitTargetActivity to choose the target.
        firstShot.findViewById(R.id.imageButton).performClick();
        assertEquals(true, db.getEventDetails(userId, walk, 1).get("hit_target"));
        Intent hitTarget = shadowOf(saved).getNextStartedActivityForResult().intent;
        assertEquals(HitTargetActivity.class.getName(), hitTarget.getComponent().getClassName());

        // A tap on the row itself opens EventDetailsActivity with the event and session ids as
        // long extras.
        firstShot.performClick();
        Intent details = shadowOf(saved).getNextStartedActivityForResult().intent;
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getLongExtra("event", 0));
        assertEquals(walk, details.getLongExtra("session", 0));

        // the hit shot deleted, the other one marked: the summary, shown anew, counts live shots
        db.markEventDeleted(userId, walk, 1);
        events.getAdapter().getView(2, null, events).findViewById(R.id.imageButton).performClick();
        ((ViewPager) saved.findViewById(R.id.pager)).setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(saved, R.id.textViewActivitySessionTotalShots));
        assertEquals("1", text(saved, R.id.textViewActivitySessionSuccessfulShots));
    }

    @Test
    public void deletingASessionTakesItOffTheList() {
        SavedSessionActivity saved = open(walk);
        // Deleting from the summary page finishes with RESULT_OK and removes the session's events
        // from the database.
        saved.findViewById(R.id.buttonDelete).performClick();
        assertTrue(saved.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        assertEquals(0, db.queryEvents(userId, walk).getCount());

        // Pausing and resuming MainActivity makes the Activities list reload, leaving only Short.
        controller.pause().resume();
        ListView list = (ListView) main.findViewById(R.id.listViewActivities);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(shortSession, list.getAdapter().getItemId(0));
    }

    /**
     * Opens a session through the list as a user would. Short is row 0 and Walk row 1, so the row
     * is chosen by comparing row 0's id. The started intent is checked for session_id, and
     * SavedSessionActivity is built from it with the main looper idled so its pages load.
     */
    private SavedSessionActivity open(long sessionId) {
        ListView list = (ListView) main.findViewById(R.id.listViewActivities);
        int position = list.getAdapter().getItemId(0) == sessionId ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, sessionId);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(sessionId, intent.getLongExtra("session_id", -1));
        SavedSessionActivity saved = Robolectric.buildActivity(SavedSessionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return saved;
    }

    private static int marker(View row) {
        // getCreatedFromResId gives the drawable resource that the row's sync marker was made
        // from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewSynchronized)).getDrawable()).getCreatedFromResId();
    }


    /**
     * Reads a TextView's text from the whole activity; the overload below reads it from inside one
     * list row.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
