/*
 * Robolectric tests of the app core. Launching MainActivity must create gunpod2.db in the app's
 * external files folder with every expected table. A session driven through the ShootingSession
 * singleton must then land in the database with the right totals, equipment rows and event rows.
 * recordSession drives the singleton in the order it needs: user and gun, begin, equipment, start,
 * shots, note, hit mark, stop. The two session tests each insert their own user, and count filters
 * by that user, so rows from other tests do not enter the counts.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void startBuildsTheDatabaseAndOpensTheMainWindow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.container) != null);
        assertTrue(new File(activity.getExternalFilesDir(null), "gunpod2.db").exists());
        // Counts how many of the seventeen listed names exist as tables in sqlite_master, so 17
        // means none is missing.
        Cursor c = MainApplication.getInstance().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('users','sessions',"
                        + "'events','media','paths','session_equipment','user_shotguns','dinema_devices','session_types',"
                        + "'targets','ammunition_types','ammunition_sizes','ammunition_loads','ammunition_gauges',"
                        + "'shotgun_categories','shotguns','shotgun_equipments')", null);
        // COUNT(*) always yields one row, but the cursor starts before it, so moveToFirst is
        // needed before getInt.
        c.moveToFirst();
        assertEquals(17, c.getInt(0));
        c.close();
    }

    @Test
    public void aSessionIsRecordedThroughTheCore() throws Exception {
        GunpodDatabase db = MainApplication.getInstance().getDbHelper();
        long userId = db.insertUser("anna", "uuid-1", MediaUtils.md5("secret"));
        long sessionId = recordSession(userId);

        // recordSession made two shots and one note, and its markHit call accounts for the single
        // successful shot; hence totals of 2 and 1 and three event rows.
        JSONObject json = db.getSessionJson(userId, sessionId);
        assertEquals(2, json.getInt("total_shots"));
        assertEquals(1, json.getInt("successful_shots"));
        assertEquals("Morning", json.getString("title"));
        assertTrue(json.getLong("end_time") >= json.getLong("start_time"));
        assertEquals(1, count(db, "session_equipment", userId));
        assertEquals(3, count(db, "events", userId));

        // Recording again for the same user after stopSession must open a new session with a
        // different id.
        assertNotEquals(sessionId, recordSession(userId));
    }

    @Test
    public void aDeletedShotLeavesTheSessionButKeepsItsNumber() {
        GunpodDatabase db = MainApplication.getInstance().getDbHelper();
        long userId = db.insertUser("bruno", "uuid-2", MediaUtils.md5("secret"));
        long sessionId = recordSession(userId);

        // Event 2 is the second shot. Once it is deleted, queryEvents returns the first shot and
        // the note, and countShots drops from 2 to 1.
        assertTrue(db.markEventDeleted(userId, sessionId, 2));
        Cursor events = db.queryEvents(userId, sessionId);
        assertEquals(2, events.getCount());
        events.close();
        assertEquals(1, db.countShots(userId));
        // the deleted event's id is not given again
        assertEquals(4, db.insertEventWithNotes(userId, sessionId, "late note"));
    }

    /**
     * Call order matters: beginSession comes before addEquipment, and startSession before
     * recordShot. The session id is read while the session is still open, before stopSession.
     */
    private static long recordSession(long userId) {
        ShootingSession session = ShootingSession.getInstance();
        session.setUserId(userId);
        session.setGunIndex(1);
        assertTrue(session.beginSession(1, "Morning", "windy"));
        long equipmentId = session.addEquipment(new DeviceSession(16777217L, 1, 2, 0, 3));
        assertTrue(equipmentId > 0);
        assertTrue(session.startSession());
        session.recordShot(equipmentId);
        session.recordShot(equipmentId);
        session.addNote("gusts from the left");
        session.markHit(1, true, true);
        long sessionId = session.getSessionId();
        assertTrue(session.stopSession());
        return sessionId;
    }

    /**
     * The table name is concatenated into the SQL, so only fixed names from these tests belong
     * here; the user id is bound as a parameter.
     */
    private static int count(GunpodDatabase db, String table, long userId) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE id_user=?",
                new String[] { String.valueOf(userId) });
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
