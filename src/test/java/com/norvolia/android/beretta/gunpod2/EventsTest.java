/*
 * Robolectric tests of the screens that show, edit, share and delete one event of a saved session.
 * Setup starts a local server from stubs/server and installs a media store. It grants location,
 * logs in through the login screen, syncs and simulates a GPS fix. It then writes a blue JPEG and
 * records the session. Each test opens a screen with an intent carrying "event" and "session"
 * extras. It checks both the views and the rows read back through GunpodDatabase, so it proves
 * that screen actions reach the database. Native graphics mode lets the viewer's pixels and image
 * matrix be read.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvolia.android.beretta.gunpod2.components.ZoomableImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import standin.MediaStoreStandIn;
import standin.StandInServer;

/**
 * One event's screens, on a saved session recorded through the core: a device shot (event 1), a
 * manual shot (2), a note (3) and a photo (4), all at one GPS fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest {
    /**
     * Started before each test and stopped after it, so every test talks to a fresh server.
     */
    private StandInServer server;
    private MediaStoreStandIn mediaStore;
    private GunpodDatabase db;
    /**
     * Taken from the ShootingSession singleton once login has set it, never inserted here.
     */
    private long userId;
    private long sessionId;
    /**
     * The 400 by 300 blue JPEG attached to event 4, whose path the share intents must carry.
     */
    private File photo;

    /**
     * Order matters: the server must be up before login, the user id exists only after login, and
     * the fix is simulated before recording so every event gets the same position.
     */
    @Before
    public void recordSession() throws Exception {
        server = StandInServer.start(new File("stubs/server"));
        mediaStore = MediaStoreStandIn.install();
        // location allowed in the walkthrough
        shadowOf(MainApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Host.logIn finds the login screen that MainActivity started for a result and submits
        // these credentials.
        Host.logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "anna", "anna-pass");
        db = MainApplication.getInstance().getDbHelper();
        userId = ShootingSession.getInstance().getUserId();
        Host.sync();

        // These values come back on the details screen as "120 m", "5 m" and the formatted
        // latitude and longitude, and as position x 9.25 in the share badge.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.25);
        fix.setAltitude(120);
        fix.setAccuracy(5);
        shadowOf((LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        photo = new File(MainApplication.getInstance().getExternalCacheDir(), "photo.jpg");
        // A solid blue bitmap lets the viewer test check the colour at the centre; JPEG quality 90
        // keeps blue high despite lossy compression.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ShootingSession session = ShootingSession.getInstance();
        assertTrue(session.beginSession(1, "Morning", null));
        // The equipment refers to a shotgun row inserted for this user and named "Field gun",
        // which the details screen shows as "Example O/U 200/Field gun".
        long equipmentId = session.addEquipment(new DeviceSession(db.insertUserShotgun(userId, 1, 2, "Field gun", 1, 2), 1, 2, 1, 2));
        assertTrue(session.startSession());
        // Shot number 7 and power 55 reappear on event 1's details screen and in its share badge.
        session.addShotDetail(equipmentId, 7, 55);
        session.recordShot(equipmentId);
        session.addNote("wind from the left");
        // The media store returns a content Uri for the file; the ViewImageActivity that opens it
        // later resolves it back to the file's path.
        session.addPhoto(mediaStore.add(photo), "image/jpeg");
        // The id is read before stopSession, while the session is still current on the singleton.
        sessionId = session.getSessionId();
        assertTrue(session.stopSession());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The details, target and media screens read the event and session ids from these two extras.
     */
    private Intent eventIntent(Class<? extends Activity> screen, long eventId) {
        return new Intent(MainApplication.getInstance(), screen).putExtra("event", eventId).putExtra("session", sessionId);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the row afresh on every call, so each assertion sees what the screen has written at
     * that moment.
     */
    private Map<String, Object> event(long eventId) {
        return db.getEventDetails(userId, sessionId, eventId);
    }

    /**
     * The ids are concatenated into the where clause; the first matching row is this session's
     * totals.
     */
    private JSONObject session() throws Exception {
        return db.queryTableAsJson("sessions", "id_user=" + userId + " AND id_session=" + sessionId).getJSONObject(0);
    }

    @Test
    public void deviceShotDetailsEditTheHitTargetAndNotesThenDelete() throws Exception {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, eventIntent(EventDetailsActivity.class, 1)).setup().get();
        // The stored timestamp is in seconds, so it is multiplied by 1000 for Date. Date and time
        // are then formatted as the screen is expected to show them.
        Date time = new Date((Long) event(1).get("timestamp") * 1000);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(time), text(details, R.id.textViewDate));
        // startsWith plus a space is used because the time label carries more text after the clock
        // time.
        assertTrue(text(details, R.id.textViewTime).startsWith(new SimpleDateFormat("HH:mm:ss").format(time) + " "));
        assertEquals(MediaUtils.formatLongitude(9.25), text(details, R.id.textViewLongitude));
        assertEquals(MediaUtils.formatLatitude(45.5), text(details, R.id.textViewLatitude));
        assertEquals("120 m", text(details, R.id.textViewAltitude));
        assertEquals("5 m", text(details, R.id.textViewAccuracy));
        assertEquals("1", text(details, R.id.textViewShotNumber));
        assertEquals("7", text(details, R.id.textViewShotgunShot));
        assertEquals("55", text(details, R.id.textViewShotPower));
        assertEquals("Example O/U 200/Field gun", text(details, R.id.textViewShotgun));
        assertEquals("12", text(details, R.id.textViewGauge));
        assertEquals("3", text(details, R.id.textViewSize));
        assertEquals("28 g", text(details, R.id.textViewLoad));
        assertEquals("Lead", text(details, R.id.textViewType));

        // Toggling the switch writes hit_target at once and updates the session's
        // successful_shots, without pressing Done.
        details.findViewById(R.id.switchHitTarget).performClick();
        assertEquals(true, event(1).get("hit_target"));
        assertEquals(1, session().getInt("successful_shots"));
        details.findViewById(R.id.target).performClick();
        // The target picker is started for a result; Robolectric does not route results itself, so
        // the result is passed back by hand.
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        HitTargetActivity targets = Robolectric.buildActivity(HitTargetActivity.class, pick).setup().get();
        ListView list = targets.findViewById(R.id.listViewTargets);
        // Position 1 of the target list is expected to be stored as "Pheasant" once Done is
        // pressed.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(targets).getResultCode());
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, shadowOf(targets).getResultIntent());
        ((TextView) details.findViewById(R.id.editTextNotes)).setText("  straight away ");
        // Neither the picked target nor the notes are stored until action_done; on saving, the
        // notes are stored with the surrounding spaces trimmed.
        assertNull(event(1).get("target"));
        shadowOf(details).clickMenuItem(R.id.action_done);
        assertTrue(details.isFinishing());
        assertEquals("Pheasant", event(1).get("target"));
        assertEquals("straight away", event(1).get("notes"));

        // A fresh details screen proves the saved target is read back from the database.
        details = Robolectric.buildActivity(EventDetailsActivity.class, eventIntent(EventDetailsActivity.class, 1)).setup().get();
        assertEquals("Pheasant", text(details, R.id.textViewTarget));
        details.findViewById(R.id.buttonDelete).performClick();
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Deleting keeps the row but marks it with a negative last_modified. The session totals
        // fall from 2 to 1 shots and from 1 to 0 hits, because the deleted shot was the one marked
        // as hit.
        assertTrue(db.queryTableAsJson("events", "id_session=" + sessionId + " AND id_event=1").getJSONObject(0).getLong("last_modified") < 0);
        assertEquals(1, session().getInt("total_shots"));
        assertEquals(0, session().getInt("successful_shots"));
    }

    @Test
    public void noteDetailsUseTheReducedLayoutAndAMissingEventClosesTheScreen() {
        // A note event uses a layout without the shot views, so their ids are not found. It still
        // shows the note text and a media count of 0.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, eventIntent(EventDetailsActivity.class, 3)).setup().get();
        assertNull(details.findViewById(R.id.textViewShotNumber));
        assertNull(details.findViewById(R.id.switchHitTarget));
        assertEquals("wind from the left", text(details, R.id.editTextNotes));
        assertEquals("0", text(details, R.id.textViewTotalFiles));
        ((TextView) details.findViewById(R.id.editTextNotes)).setText("wind from the right");
        shadowOf(details).clickMenuItem(R.id.action_done);
        assertEquals("wind from the right", event(3).get("notes"));

        // A missing event extra, or an id such as 99 with no row, makes the screen finish during
        // create.
        Intent noEvent = new Intent(MainApplication.getInstance(), EventDetailsActivity.class).putExtra("session", sessionId);
        assertTrue(Robolectric.buildActivity(EventDetailsActivity.class, noEvent).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EventDetailsActivity.class, eventIntent(EventDetailsActivity.class, 99)).create().get().isFinishing());
    }

    @Test
    public void hitTargetStoresTheChosenTargetOnTheEventItGetsWith() {
        // The "target" extra preselects "Duck". Clicking position 0 stores "Clay" on event 2 at
        // once, returns it in the result intent and finishes.
        Intent intent = eventIntent(HitTargetActivity.class, 2).putExtra("target", "Duck");
        HitTargetActivity targets = Robolectric.buildActivity(HitTargetActivity.class, intent).setup().get();
        ListView list = targets.findViewById(R.id.listViewTargets);
        assertEquals("Duck", list.getItemAtPosition(list.getCheckedItemPosition()));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Clay", event(2).get("target"));
        assertEquals("Clay", shadowOf(targets).getResultIntent().getStringExtra("target"));
        assertTrue(targets.isFinishing());
    }

    /**
     * Builds a touch event with one pointer per x,y pair; pointer ids equal their index, so an odd
     * trailing value is dropped.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * The image matrix as its nine row-major values, indexed with the Matrix constants.
     */
    private static float[] values(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void photoMediaListOpensTheZoomableViewerAndDeletesTheItem() throws Exception {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, eventIntent(EventDetailsActivity.class, 4)).setup().get();
        // The count label shows the one photo attached to event 4.
        assertEquals("1", text(details, R.id.textViewTotalFiles));
        details.findViewById(R.id.media).performClick();
        Intent mediaIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(4, mediaIntent.getLongExtra("event", -1));
        EventMediaActivity media = Robolectric.buildActivity(EventMediaActivity.class, mediaIntent).setup().get();
        ListView list = media.findViewById(R.id.media);
        View row = list.getChildAt(0);
        // The thumbnail loads asynchronously, so the main looper is run until the image view has a
        // drawable.
        Host.waitUntil(() -> ((ImageView) row.findViewById(R.id.imageViewMedia)).getDrawable() != null);
        assertTrue(((TextView) row.findViewById(R.id.textViewTimestamp)).getText().toString().startsWith("Time: "));
        assertEquals("Longitude: " + MediaUtils.formatLongitude(9.25), ((TextView) row.findViewById(R.id.textViewLongitude)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent imageIntent = shadowOf(media).getNextStartedActivityForResult().intent;
        assertEquals(ViewImageActivity.class.getName(), imageIntent.getComponent().getClassName());
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, imageIntent).setup().get();
        // The zoomable view is the root's first child; it is drawn into a bitmap and its centre
        // pixel must be mostly blue.
        ZoomableImageView image = (ZoomableImageView) ((ViewGroup) viewer.findViewById(R.id.root)).getChildAt(0);
        Bitmap shown = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shown));
        assertTrue(Color.blue(shown.getPixel(image.getWidth() / 2, image.getHeight() / 2)) > 200);
        float scale = values(image)[Matrix.MSCALE_X];
        // Two fingers 100 apart spread to 200 and then to 300; the asserted 1.5 is 300 over 200,
        // the ratio between the two moves.
        image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 300, 200));
        assertEquals(scale * 1.5f, values(image)[Matrix.MSCALE_X], 0.01f);
        image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200, 300, 200));
        image.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 200));
        // After both fingers lift, one finger drags from x 100 to 200, so the horizontal
        // translation must grow by exactly 100.
        float left = values(image)[Matrix.MTRANS_X];
        image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
        image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 100));
        assertEquals(left + 100, values(image)[Matrix.MTRANS_X], 0.01f);

        // The action item is clicked once before the delete and once after it. Idling between lets
        // the list redraw so the row's delete button can be clicked; the second click finishes the
        // screen.
        shadowOf(media).clickMenuItem(R.id.action);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        assertEquals(0, list.getCount());
        shadowOf(media).clickMenuItem(R.id.action);
        assertTrue(media.isFinishing());
        // As with events, the media row stays with a negative last_modified, and the event's
        // media_count drops to 0.
        assertTrue(db.queryTableAsJson("media", "id_session=" + sessionId + " AND id_event=4").getJSONObject(0).getLong("last_modified") < 0);
        assertEquals(0, event(4).get("media_count"));
    }

    @Test
    public void videoPlaysWhenItsButtonIsPressed() throws Exception {
        // A few bytes saved as clip.mp4 are enough, because the shadow VideoView only records the
        // Uri and state. The player must resolve the media store Uri back to the file's Uri.
        File video = new File(MainApplication.getInstance().getExternalCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent intent = new Intent(MainApplication.getInstance(), ViewVideoActivity.class)
                .putExtra("uri", mediaStore.add(video).toString()).putExtra("mime_type", "video/mp4");
        ViewVideoActivity player = Robolectric.buildActivity(ViewVideoActivity.class, intent).setup().get();
        ShadowVideoView shadow = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(Uri.fromFile(video).toString(), shadow.getVideoURIString());
        // Pressing play starts the video and hides the play button.
        player.findViewById(R.id.imageButtonPlay).performClick();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.imageButtonPlay).getVisibility());
    }

    @Test
    public void shareOpensTwitterAndFacebookWithTheEventBadgeOrThePhoto() throws Exception {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, eventIntent(EventDetailsActivity.class, 1)).setup().get();
        // Twitter sharing opens TwitterActivity2 with the badge page url and a JSON payload. The
        // payload's event fields come from event 1: shot 7, the shotgun name, size "3" and
        // longitude 9.25 as position x.
        details.findViewById(R.id.imageButtonShareTwitter).performClick();
        Intent twitter = shadowOf(details).getNextStartedActivity();
        assertEquals(TwitterActivity2.class.getName(), twitter.getComponent().getClassName());
        assertEquals("https://share.example/public/badge_event.php", twitter.getStringExtra("url"));
        JSONObject badge = new JSONObject(twitter.getStringExtra("data"));
        assertEquals("twitter", badge.getString("type"));
        assertEquals("anna", badge.getString("usr"));
        assertEquals(7, badge.getJSONObject("event").getInt("shot"));
        assertEquals("Example O/U 200/Field gun", badge.getJSONObject("event").getJSONObject("shotgun").getString("name"));
        assertEquals("3", badge.getJSONObject("event").getJSONObject("shotgun").getString("size"));
        assertEquals(9.25, badge.getJSONObject("event").getJSONObject("position").getDouble("x"), 0);
        details.findViewById(R.id.imageButtonShareFacebook).performClick();
        Intent facebook = shadowOf(details).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("facebook", new JSONObject(facebook.getStringExtra("data")).getString("type"));

        // The viewer is opened on the stored media url of event 4's first item, as the media list
        // would open it.
        Intent imageIntent = new Intent(MainApplication.getInstance(), ViewImageActivity.class)
                .putExtra("uri", db.getEventMedia(userId, sessionId, 4).valueAt(0).get("media_url")).putExtra("mime_type", "image/jpeg");
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, imageIntent).setup().get();
        // Each pass reopens the share dialog. Each button must start its share screen with the
        // photo's file path and close the dialog.
        for (int button : new int[] {R.id.buttonShareTwitter, R.id.buttonShareFacebook}) {
            shadowOf(viewer).clickMenuItem(R.id.action_share);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
            Intent share = shadowOf(viewer).getNextStartedActivity();
            assertEquals(button == R.id.buttonShareTwitter ? TwitterActivity2.class.getName() : FacebookActivity.class.getName(),
                    share.getComponent().getClassName());
            assertEquals(photo.getAbsolutePath(), share.getStringExtra("file"));
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }
}
