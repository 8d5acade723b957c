/*
 * Records two sessions for anna before each test: yesterday three shots with the trap gun and one
 * hit, today two shots each with the trap and skeet guns and three hits. The tests then check the
 * statistics screen's totals per load and type, one graph bar per day, the empty view for a user
 * with no shots, and how choosing a shotgun narrows the numbers. Host.waitUntil holds each check
 * back until the statistics views exist.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private StandInServer server;
    private MainActivity main;
    private long trap;
    private long skeet;

    @Before
    public void recordTwoSessions() {
        server = StandInServer.start(new File("stubs/server"));
        // The tos.accepted preference is set before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit().putBoolean("tos.accepted", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.logIn(main, "anna", "anna-pass");
        long userId = ShootingSession.getInstance().getUserId();
        Host.sync();
        GunpodDatabase db = MainApplication.getInstance().getDbHelper();
        trap = db.insertUserShotgun(userId, 1, 1, "Trap", 1, 1);
        skeet = db.insertUserShotgun(userId, 1, 2, "Skeet", 1, 2);
        // yesterday: 3 shots with the trap gun (type 1, load 2), 1 hit
        long yesterday = recordSession(new long[] { trap, 1, 2 }, 3, 1);
        // Subtracting 86400 seconds, a day, from every event of the first session puts it on the
        // previous day, so the graph gets two bars.
        db.getWritableDatabase().execSQL("UPDATE events SET timestamp=timestamp-86400 WHERE id_user=? AND id_session=?",
                new Object[] { userId, yesterday });
        // today: 2 shots each, trap gun (type 1, load 2) and skeet gun (type 3, load 4), 3 hits
        recordSession(new long[] { trap, 1, 2, skeet, 3, 4 }, 2, 3);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void statisticsShowTotalsPerLoadAndTypeAndOneBarADay() {
        main.findViewById(R.id.buttonStatistics).performClick();
        Host.waitUntil(() -> main.findViewById(R.id.textViewTotalShotsCount) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutWithShots).getVisibility());
        // 7 is 3 shots yesterday plus 2 each today with the two guns.
        assertEquals("7", text(R.id.textViewTotalShotsCount));
        assertEquals("24 g", text(R.id.textViewShotLoadName1));
        // Load 2 has 3 trap shots yesterday plus 2 today, 5 of 7, shown as 71.4%.
        assertEquals("5", text(R.id.textViewShotLoadCount2));
        assertEquals("71.4%", text(R.id.textViewShotLoadPercent2));
        assertEquals("2", text(R.id.textViewShotLoadCount4));
        assertEquals("Lead", text(R.id.textViewShotTypeName1));
        assertEquals("5", text(R.id.textViewShotTypeCount1));
        assertEquals("2", text(R.id.textViewShotTypeCount3));
        // A type with no shots shows 0%.
        assertEquals("0%", text(R.id.textViewShotTypePercent5));
        ViewGroup graph = (ViewGroup) main.findViewById(R.id.graph);
        assertEquals(2, graph.getChildCount());
        // The first bar is yesterday's 3 shots; the second shows today's 3 hits.
        assertEquals("3", ((TextView) graph.getChildAt(0).findViewById(R.id.textViewTotal)).getText().toString());
        assertEquals("3", ((TextView) graph.getChildAt(1).findViewById(R.id.textViewSuccessful)).getText().toString());

        // a user with no shots sees the empty view
        main.findViewById(R.id.buttonAccount).performClick();
        Host.waitUntil(() -> main.findViewById(R.id.buttonLogout) != null);
        main.findViewById(R.id.buttonLogout).performClick();
        Host.logIn(main, "bruno", "bruno-pass");
        main.findViewById(R.id.buttonStatistics).performClick();
        Host.waitUntil(() -> main.findViewById(R.id.layoutWithoutShots) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutWithoutShots).getVisibility());
    }

    @Test
    public void choosingOneShotgunNarrowsTheNumbersToIt() {
        main.findViewById(R.id.buttonStatistics).performClick();
        Host.waitUntil(() -> main.findViewById(R.id.textViewTotalShotsCount) != null);
        // The context item's id is the skeet row id, so only its 2 shots today remain: load 2
        // drops to 0 and load 4 holds all 2, shown as 100%, in a single bar.
        main.getSupportFragmentManager().findFragmentById(R.id.container).onContextItemSelected(new RoboMenuItem((int) skeet));
        assertEquals("2", text(R.id.textViewTotalShotsCount));
        assertEquals("0", text(R.id.textViewShotLoadCount2));
        assertEquals("2", text(R.id.textViewShotLoadCount4));
        assertEquals("100%", text(R.id.textViewShotLoadPercent4));
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.graph)).getChildCount());

        // Item id -1 brings back the totals for all shotguns.
        main.getSupportFragmentManager().findFragmentById(R.id.container).onContextItemSelected(new RoboMenuItem(-1));
        assertEquals("7", text(R.id.textViewTotalShotsCount));
    }

    /** Records a finished session; equipment holds (shotgun, type, load) triples. */
    private static long recordSession(long[] equipment, int shotsEach, int hits) {
        ShootingSession session = ShootingSession.getInstance();
        // beginSession must succeed before any equipment is added.
        assertTrue(session.beginSession(1, null, null));
        // Each triple is a shotgun row id, an ammunition type and a load, so the array length
        // divided by 3 gives the number of guns.
        long[] ids = new long[equipment.length / 3];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = session.addEquipment(new DeviceSession(equipment[3 * i], 1, 1, equipment[3 * i + 1], equipment[3 * i + 2]));
        }
        session.startSession();
        for (long id : ids) {
            for (int shot = 0; shot < shotsEach; shot++) {
                // Shots go gun by gun, shotsEach for each, so today's session has 4 events.
                session.recordShot(id);
            }
        }
        for (int event = 1; event <= hits; event++) {
            // The first hits events are marked as hits: events 1 to 3 of today's 4, or only event
            // 1 of yesterday's 3.
            session.markHit(event, true, false);
        }
        // The session id is read before stopSession so the caller can update that session's events
        // afterwards.
        long sessionId = session.getSessionId();
        session.stopSession();
        return sessionId;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
