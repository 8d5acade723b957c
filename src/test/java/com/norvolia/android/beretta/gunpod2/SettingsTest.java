/*
 * Checks the settings section of MainActivity after the test user logs in against a StandInServer.
 * Each row is driven through its view, dialog or context item, and the value it writes is read
 * back from the default SharedPreferences; clicks that open screens or start services are caught
 * as intents. The debug block is checked by running the started FakeGPSService by hand through a
 * ServiceController, reading its first fix from the log and stopping it, then following the
 * database send to its share intent.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInServer server;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        server = StandInServer.start(new File("stubs/server"));
        prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
        // commit writes the terms flag before the activity is built and reads it.
        prefs.edit().putBoolean("tos.accepted", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.logIn(main, "anna", "anna-pass");
        main.findViewById(R.id.buttonSettings).performClick();
        // The section's views appear only after the click is handled, so the test polls for the
        // shotgun total before driving the rows.
        Host.waitUntil(() -> main.findViewById(R.id.textViewTotalShotguns) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void everyRowStoresItsSetting() {
        // Context items are handed straight to the fragment in R.id.container instead of opening
        // its menu.
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        settings.onContextItemSelected(new RoboMenuItem(R.id.action_hybrid));
        // The stored value is the resource id R.id.hybrid itself; SessionTest writes the same kind
        // of value to choose the session map type.
        assertEquals(R.id.hybrid, prefs.getInt("map.type", 0));
        assertEquals(main.getString(R.string.setting_map_hybrid), text(R.id.textViewMapVisualization));
        settings.onContextItemSelected(new RoboMenuItem(R.id.action_standard));
        assertEquals(R.id.normal, prefs.getInt("map.type", 0));

        enterEmergencyNumber("0612345678");
        assertEquals("0612345678", prefs.getString("emergency.phone", null));
        // An empty entry leaves the earlier number in place, while the dialog still closes.
        enterEmergencyNumber("");
        assertEquals("0612345678", text(R.id.textViewEmergencyPhone));

        assertEquals("0", text(R.id.textViewTotalShotguns));
        main.findViewById(R.id.shotguns).performClick();
        // With no shotgun registered, the row opens RegisterShotgunActivity.
        Intent register = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RegisterShotgunActivity.class.getName(), register.getComponent().getClassName());
        MainApplication.getInstance().getDbHelper().insertUserShotgun(ShootingSession.getInstance().getUserId(), 1, 1, "Trap", 1, 1);
        // The shotgun is inserted directly in the database; the OK result only makes the section
        // recount, giving 1.
        shadowOf(main).receiveResult(register, Activity.RESULT_OK, null);
        assertEquals("1", text(R.id.textViewTotalShotguns));
        // With a shotgun registered, the same row opens the list of registered shotguns instead.
        main.findViewById(R.id.shotguns).performClick();
        assertEquals(RegisteredShotgunsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        main.findViewById(R.id.switchSynchronization).performClick();
        main.findViewById(R.id.switchDataProcessing).performClick();
        main.findViewById(R.id.switchGpsFiler).performClick();
        main.findViewById(R.id.switchDataSync).performClick();
        main.findViewById(R.id.switchDataShare).performClick();
        main.findViewById(R.id.radioButtonHighResolution).performClick();
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails its assertion.
        assertFalse(prefs.getBoolean("enable.synchronization", true));
        assertFalse(prefs.getBoolean("enable.dataprocessing", true));
        assertTrue(prefs.getBoolean("gps.filter", false));
        assertTrue(prefs.getBoolean("mobile.sync", false));
        assertTrue(prefs.getBoolean("mobile.share", false));
        // High resolution is stored as 2; the default of 1 shows the key was written.
        assertEquals(2, prefs.getInt("image.quality", 1));
    }

    @Test
    public void theDebugBlockRunsTheFakeRouteAndSendsTheDatabase() {
        main.findViewById(R.id.checkBoxFakeGPSLocations).performClick();
        Intent start = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(FakeGPSService.class.getName(), start.getComponent().getClassName());
        // The service learns what to do from the action string extra, not from the intent's
        // action.
        assertEquals(FakeGPSService.ACTION_START, start.getStringExtra("action"));
        // run as the system would, started twice: the fix it sends (this host's test provider keeps
        // none, so its log line tells) is the route's first point, in degrees
        ServiceController<FakeGPSService> gps = Robolectric.buildService(FakeGPSService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        Host.waitUntil(() -> ShadowLog.getLogsForTag("FakeGPSService").stream().anyMatch(log -> log.msg.startsWith("send: ")));
        // The pattern takes the two comma-separated numbers after "gps " on the first send line;
        // they are compared to within 1e-4 degrees.
        Matcher fix = Pattern.compile("gps (\\S+),(\\S+) ").matcher(ShadowLog.getLogsForTag("FakeGPSService").stream()
                .filter(log -> log.msg.startsWith("send: ")).findFirst().get().msg);
        assertTrue(fix.find());
        assertEquals(49.506694, Double.parseDouble(fix.group(1)), 1e-4);
        assertEquals(11.080259, Double.parseDouble(fix.group(2)), 1e-4);
        main.findViewById(R.id.checkBoxFakeGPSLocations).performClick();
        // Unchecking both starts the service with ACTION_STOP and stops it.
        Intent stop = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(FakeGPSService.ACTION_STOP, stop.getStringExtra("action"));
        assertEquals(FakeGPSService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The stop intent goes to the same instance as start id 3, as the system would deliver it
        // before stopping.
        gps.withIntent(stop).startCommand(0, 3);
        // The wait ends only once no UpdateGPSThread is alive, so stopping must end the update
        // thread.
        Host.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof FakeGPSService.UpdateGPSThread));
        // restarted by the system after it was killed, it gets no intent
        gps.get().onStartCommand(null, Service.START_FLAG_RETRY, 4);

        main.findViewById(R.id.buttonSendDatabase).performClick();
        // Sending opens a chooser that wraps an ACTION_SEND intent; its stream is gunpod2.db in
        // the external files directory.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(new File(main.getExternalFilesDir(null), "gunpod2.db").getAbsolutePath(),
                ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    private void enterEmergencyNumber(String number) {
        main.findViewById(R.id.emergencyNumber).performClick();
        // The emergency number row opens an alert dialog with a text input and a done button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(number);
        dialog.findViewById(R.id.buttonDone).performClick();
        // The dialog must close even when the entry is empty.
        assertFalse(dialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
