/*
 * Robolectric tests of syncing between the app and the server started from stubs/server. Before
 * each test a media store is installed and the app logs in as anna, and each test then records a
 * session with two shots, a note and a photo. The first test also seeds server rows and a photo,
 * then checks uploads, the download and that a second sync sends nothing. The second test follows
 * a deleted event, and the third runs two syncs with a photo whose name ends in .heic.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.MediaStoreStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
    private StandInServer server;
    private MediaStoreStandIn mediaStore;
    private GunpodDatabase db;
    /**
     * Local id of anna once logged in; the local queries and the last-sync check filter on it.
     */
    private long userId;

    /**
     * The database helper and the user id are read only after Host.logIn has started MainActivity
     * and logged in.
     */
    @Before
    public void logIn() {
        server = StandInServer.start(new File("stubs/server"));
        mediaStore = MediaStoreStandIn.install();
        Host.logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "anna", "anna-pass");
        db = MainApplication.getInstance().getDbHelper();
        userId = ShootingSession.getInstance().getUserId();
    }

    @After
    public void stopServer() {
        // Each test starts its own server in logIn and stops it here.
        server.stop();
    }

    @Test
    public void syncBringsTablesAndRowsBothWaysAndMediaUpAndDown() throws Exception {
        long sessionId = recordSessionWithPhoto("shot.jpg");
        long now = System.currentTimeMillis() / 1000;
        // 7L << 24 | 1 is 117440512 | 1 = 117440513. The session starts 600 seconds before now and
        // ends now, both in seconds.
        server.putRow("anna", "sessions", new JSONObject().put("id_user", 1).put("id_session", 7L << 24 | 1)
                .put("id_session_type", 2).put("start_time", now - 600).put("end_time", now).put("title", "Other phone")
                .put("last_modified", now));
        server.putRow("anna", "media", new JSONObject().put("id_user", 1).put("id_session", 7L << 24 | 1)
                .put("id_event", 1).put("id_media", 0).put("mime_type", "image/png").put("name", "other-phone-photo")
                .put("last_modified", now));
        // These bytes are what the downloaded file must hold after the sync, and still hold after
        // the second one.
        server.putMedia("other-phone-photo", "image/png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        // the other phone synced a second before this one, so the next sync does not bring its rows again
        Thread.sleep(1100);

        Host.sync();

        assertEquals(4, db.getShotgunNames().size());
        assertEquals(3, db.getAmmunitionGauges().size());
        assertEquals(3, db.getAmmunitionSizes().size());
        assertEquals(5, db.getAmmunitionTypes().size());
        assertEquals(5, db.getAmmunitionLoads().size());
        assertEquals(4, db.getSessionTypes().size());
        assertEquals(5, db.getTargets().size());

        assertTrue(server.rows("anna", "sessions").toString().contains("\"id_session\":" + sessionId));
        assertEquals(4, server.rows("anna", "events").length());
        assertEquals("Other phone", db.getSessionJson(userId, 7L << 24 | 1).getString("title"));
        JSONArray media = server.rows("anna", "media");
        // Every media row on the server, both the local photo's and the other phone's, must have
        // its file there.
        for (int i = 0; i < media.length(); i++) {
            assertNotNull(server.media(media.getJSONObject(i).getString("name")));
        }
        // The name comes from the row, with an extension that matches its image/png type.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "GunPod2/other-phone-photo.png");
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Files.readAllBytes(downloaded.toPath()));
        // the scanned file's Uri is stored on its row, so the next sync does not fetch it again
        Host.waitUntil(() -> db.queryTableAsJson("media", "name='other-phone-photo'").optJSONObject(0).has("media_url"));
        // The server's file is now one byte; if the next sync fetched it again, the check below
        // would fail.
        server.putMedia("other-phone-photo", "image/png", new byte[] { 1 });

        // a second sync has nothing to send
        Host.sync();
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Files.readAllBytes(downloaded.toPath()));
        // The last sync time is kept under a key that starts with the user name; 0 means none was
        // stored.
        long lastSync = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getLong("anna-last_sync", 0);
        assertTrue(lastSync > 0);
        // ABS also counts rows with a negative last_modified, as deleted events get. No row
        // changed after the last sync means nothing is left to send.
        for (String table : new String[] { "sessions", "events", "media", "session_equipment" }) {
            assertEquals(0, db.queryTableAsJson(table, "id_user=" + userId + " AND ABS(last_modified)>" + lastSync).length());
        }
    }

    @Test
    public void aDeletedEventGoesUpAndStaysHidden() throws Exception {
        long sessionId = recordSessionWithPhoto("shot.jpg");
        // the server has nothing for anna yet and answers [], and the photo goes up all the same
        Host.sync();
        assertNotNull(server.media(server.rows("anna", "media").getJSONObject(0).getString("name")));
        // Stamps are in whole seconds, so waiting over a second puts the deletion's last_modified
        // after the first sync.
        Thread.sleep(1100);
        assertTrue(db.markEventDeleted(userId, sessionId, 1));
        // A path row for the same session waits on the server, so this sync both sends the
        // deletion and receives a row.
        server.putRow("anna", "paths", new JSONObject().put("id_user", 1).put("id_session", sessionId).put("id_path", 99)
                .put("longitude", 11.08).put("latitude", 49.5).put("last_modified", System.currentTimeMillis() / 1000));
        Host.sync();

        JSONArray events = server.rows("anna", "events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Only event 1, the deleted one, has a negative last_modified on the server.
            assertEquals(event.getLong("id_event") == 1, event.getLong("last_modified") < 0);
        }
        Cursor c = db.queryEvents(userId, sessionId);
        // Three of the four events remain; the deleted one is hidden from queryEvents.
        assertEquals(3, c.getCount());
        c.close();
        // Two shots minus the deleted event 1 leave total_shots at 1.
        assertEquals(1, db.getSessionJson(userId, sessionId).getInt("total_shots"));
    }

    @Test
    public void aPictureOfATypeTheGalleryDoesNotNameIsSkippedAndTheSyncEnds() throws Exception {
        recordSessionWithPhoto("shot.heic");
        Host.sync();
        Host.sync();
        assertEquals(1, server.rows("anna", "media").length());
    }

    private long recordSessionWithPhoto(String fileName) throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The image is always JPEG data, whatever extension fileName has, so shot.heic holds
            // JPEG bytes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri photoUri = mediaStore.add(photo);

        ShootingSession session = ShootingSession.getInstance();
        session.beginSession(1, "Sync me", null);
        long equipmentId = session.addEquipment(new DeviceSession(db.insertUserShotgun(userId, 1, 2, "Mine", 1, 1), 1, 1, 0, 1));
        session.startSession();
        session.recordShot(equipmentId);
        session.recordShot(equipmentId);
        session.addNote("a note");
        session.addPhoto(photoUri, MediaUtils.getMimeType(MainApplication.getInstance(), photoUri));
        long sessionId = session.getSessionId();
        session.stopSession();
        return sessionId;
    }
}
