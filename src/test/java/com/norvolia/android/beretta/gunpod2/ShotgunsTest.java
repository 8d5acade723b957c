/*
 * Exercises shotgun registration, device pairing, listing, editing and deletion, the ammunition
 * picker, the Bluetooth-off warning and the broadcasts passed on by DinemaService, all under
 * Robolectric against a StandInServer loaded from stubs/server. Each test starts from logInAndSync
 * and ends with stopServer. The helpers drive the screens through their dialogs. openPairing and
 * save work as a pair through the dinema field: save destroys the service controller that
 * openPairing stored. tap and back share modifyIntent in the same way, so back must follow the tap
 * that opened the screen it closes.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShotgunsTest {
    /**
     * Broadcast action that dinemaPassesNewShotsAndOneButtonPressPerConnection filters on; any
     * other broadcast the app sends is left out of its count.
     */
    private static final String EVENT = "com.norvolia.android.gunpod2.event";
    private StandInServer server;
    private GunpodDatabase db;
    private long userId;
    /**
     * Set by openPairing and destroyed by save; it is null until openPairing has run in the
     * current test.
     */
    private ServiceController<DinemaService> dinema;
    /**
     * Kept by tap so that back can hand the edit screen's result to the list as the answer to that
     * same request.
     */
    private Intent modifyIntent;

    @Before
    public void logInAndSync() {
        server = StandInServer.start(new File("stubs/server"));
        Host.logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "anna", "anna-pass");
        db = MainApplication.getInstance().getDbHelper();
        userId = ShootingSession.getInstance().getUserId();
        Host.sync();
        // With the adapter enabled, the register screen opens without its Bluetooth warning;
        // withBluetoothOffTheRegisterScreenWarnsAndCloses switches it off again to get that
        // warning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registerTwoShotguns() throws Exception {
        // a shotgun from anna's phone number 3, whose ids share a bit with this phone's number 1
        long other = db.insertUserShotgun(userId, 3, 1, "Other phone", 1, 1);
        ActivityController<RegisterShotgunActivity> screen = Robolectric.buildActivity(RegisterShotgunActivity.class).setup();
        RegisterShotgunActivity register = screen.get();
        choose(register, R.id.model, "Example O/U 100");
        // With only a model chosen, Register stays disabled; the gauge chosen next is what the
        // test relies on before registering.
        assertFalse(register.findViewById(R.id.buttonRegister).isEnabled());
        choose(register, R.id.gauge, "20");
        // Choosing a gauge fills in the chamber without the chamber row being touched.
        assertEquals("2\"3/4", text(register, R.id.textViewShotgunChamber));
        ((EditText) register.findViewById(R.id.editTextShotgunName)).setText("Trap");
        // turned, the screen keeps the form
        register = screen.recreate().get();
        assertEquals("Example O/U 100", text(register, R.id.textViewShotgunModel));
        register.findViewById(R.id.buttonRegister).performClick();
        assertTrue(register.isFinishing());
        // Registering closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        register = Robolectric.buildActivity(RegisterShotgunActivity.class).setup().get();
        choose(register, R.id.model, "Example O/U 200");
        // The second model fills in gauge 12 without the gauge row being chosen.
        assertEquals("12", text(register, R.id.textViewShotgunGauge));
        choose(register, R.id.chamber, "3\"1/2");
        register.findViewById(R.id.buttonRegister).performClick();

        // Excluding the row made for the other phone leaves exactly the two shotguns registered on
        // this screen.
        JSONArray rows = db.queryTableAsJson("user_shotguns", "id_user=" + userId + " AND id_user_shotgun<>" + other);
        assertEquals(2, rows.length());
        // Shifting the id right by 24 bits gives this phone's gun index; for example, an index of
        // 1 makes the id at least 1 << 24 = 16777216.
        assertEquals(ShootingSession.getInstance().getGunIndex(), rows.getJSONObject(0).getLong("id_user_shotgun") >> 24);
        // The first row holds the model, gauge and chamber ids the test expects for the first
        // form, including the name typed before recreate; the second has chamber 3 for 3"1/2 and
        // an empty name, since none was typed.
        assertShotgun(rows.getJSONObject(0), 1, 2, 1, "Trap");
        assertShotgun(rows.getJSONObject(1), 2, 1, 3, "");
        assertNotEquals(rows.getJSONObject(0).getLong("id_user_shotgun"), rows.getJSONObject(1).getLong("id_user_shotgun"));
    }

    @Test
    public void pairTheDeviceWhileRegistering() throws Exception {
        RegisterShotgunActivity register = Robolectric.buildActivity(RegisterShotgunActivity.class).setup().get();
        openPairing(register);
        // The advertisement shows up in the pairing field as the device name followed by the
        // address without colons, and it enables Save.
        Host.advertise("00:11:22:33:44:55", 0, 12);
        assertEquals(Host.DINEMA_NAME + " (001122334455)", text(register, R.id.editTextDeviceSerialNumber));
        assertTrue(register.findViewById(R.id.buttonSave).isEnabled());
        // The offset dialog's message is pairing_offset_fmt formatted with 12, the number the
        // advertisement carried; accepting it stores offset 12 with the device.
        answer(R.string.pairing_offset_fmt, 12, AlertDialog.BUTTON_POSITIVE);
        ((EditText) register.findViewById(R.id.editTextDeviceSerialNumber)).append(" ");
        save(register);
        // Back on the register screen, the device id is shown as the bare address.
        assertEquals("001122334455", text(register, R.id.textViewShotgunDeviceId));
        choose(register, R.id.model, "Example Semi-auto 400");
        register.findViewById(R.id.buttonRegister).performClick();
        assertTrue(register.isFinishing());

        JSONArray devices = db.queryTableAsJson("dinema_devices", null);
        assertEquals(1, devices.length());
        assertEquals("001122334455", devices.getJSONObject(0).getString("device_guid"));
        assertEquals(12, devices.getJSONObject(0).getInt("offset"));
        long deviceId = devices.getJSONObject(0).getLong("id_device");
        // The new shotgun row links to the device row just created.
        assertEquals(deviceId, db.queryTableAsJson("user_shotguns", "id_user=" + userId).getJSONObject(0).getLong("id_dinema_device"));

        // the same device for another shotgun: asked first
        register = Robolectric.buildActivity(RegisterShotgunActivity.class).setup().get();
        choose(register, R.id.model, "Example Semi-auto 400");
        openPairing(register);
        Host.advertise("00:11:22:33:44:55", 0, 12);
        // Declining the offset dialog still lets the pairing be saved.
        answer(R.string.pairing_offset_fmt, 12, AlertDialog.BUTTON_NEGATIVE);
        save(register);
        register.findViewById(R.id.buttonRegister).performClick();
        // With a device already linked to another shotgun, Register first asks
        // shotgun_already_resistered and keeps the screen open until that is answered.
        assertFalse(register.isFinishing());
        answer(R.string.shotgun_already_resistered, 0, AlertDialog.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());
        JSONArray rows = db.queryTableAsJson("user_shotguns", "id_user=" + userId);
        // After OK, the first shotgun loses its device link and the new one takes it, so the
        // device ends up linked to a single shotgun.
        assertFalse(rows.getJSONObject(0).has("id_dinema_device"));
        assertEquals(deviceId, rows.getJSONObject(1).getLong("id_dinema_device"));
    }

    @Test
    public void listModifyAndDeleteShotguns() throws Exception {
        int gunIndex = ShootingSession.getInstance().getGunIndex();
        // Both rows use this phone's gun index, so the list screen shows them; only the first gets
        // a device.
        long trap = db.insertUserShotgun(userId, gunIndex, 1, "Trap", 1, 1);
        db.setShotgunDevice(userId, trap, "001122334455", 12);
        long field = db.insertUserShotgun(userId, gunIndex, 4, "Field", 2, 1);

        RegisteredShotgunsActivity list = Robolectric.buildActivity(RegisteredShotgunsActivity.class).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listViewShotguns);
        assertEquals(2, listView.getCount());
        // Each list row reads model, then a slash, then the shotgun's name.
        assertEquals("Example O/U 100/Trap", listView.getItemAtPosition(0));
        assertEquals("Example Semi-auto 400/Field", listView.getItemAtPosition(1));

        ModifyShotgunActivity modify = tap(list, 0);
        // The edit screen gets the row id of the tapped shotgun in the id extra.
        assertEquals(trap, modify.getIntent().getLongExtra("id", -1));
        assertEquals("Example O/U 100", text(modify, R.id.textViewShotgunModel));
        assertEquals("12", text(modify, R.id.textViewShotgunGauge));
        assertEquals("2\"3/4", text(modify, R.id.textViewShotgunChamber));
        assertEquals("Trap", text(modify, R.id.editTextShotgunName));
        assertEquals("001122334455", text(modify, R.id.textViewShotgunDeviceId));
        ((EditText) modify.findViewById(R.id.editTextShotgunName)).setText("Skeet");
        choose(modify, R.id.chamber, "3");
        shadowOf(modify).clickMenuItem(R.id.action_done);
        back(list, modify);
        JSONObject row = db.queryTableAsJson("user_shotguns", "id_user_shotgun=" + trap).getJSONObject(0);
        // The renamed row keeps its model and gauge, and chamber 3 is stored as id 2.
        assertShotgun(row, 1, 1, 2, "Skeet");
        // Editing leaves the device link in place.
        assertEquals(db.getDeviceNames().keyAt(0), row.getLong("id_dinema_device"));
        // The list shows the new name once back has delivered the result.
        assertEquals("Example O/U 100/Skeet", listView.getItemAtPosition(0));

        modify = tap(list, 1);
        modify.findViewById(R.id.buttonDelete).performClick();
        back(list, modify);
        // Delete marks the row with a negative last_modified rather than removing it, yet the list
        // no longer counts it.
        assertTrue(db.queryTableAsJson("user_shotguns", "id_user_shotgun=" + field).getJSONObject(0).getLong("last_modified") < 0);
        assertEquals(1, listView.getCount());
        // After a change, the list screen itself finishes its own request with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void ammunitionShowsTheTablesAndReturnsTheChoice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmmunitionActivity.class)
                .putExtra("id", 7L).putExtra("id_type", 2L).putExtra("id_load", 3L);
        AmmunitionActivity ammunition = Robolectric.buildActivity(AmmunitionActivity.class, intent).setup().get();
        String[] types = { "Other", "Lead", "Steel", "Bismuth", "Tungsten" };
        int[] typeButtons = { R.id.radioButtonAmmunitionType0, R.id.radioButtonAmmunitionType1, R.id.radioButtonAmmunitionType2,
                R.id.radioButtonAmmunitionType3, R.id.radioButtonAmmunitionType4 };
        int[] loadButtons = { R.id.radioButtonAmmunitionLoad0, R.id.radioButtonAmmunitionLoad1, R.id.radioButtonAmmunitionLoad2,
                R.id.radioButtonAmmunitionLoad3, R.id.radioButtonAmmunitionLoad4 };
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], text(ammunition, typeButtons[i]));
            // Load labels follow the order of getAmmunitionLoads.
            assertEquals(db.getAmmunitionLoads().get(i).getLocalizedName(), text(ammunition, loadButtons[i]));
            assertEquals(i == 2, ((RadioButton) ammunition.findViewById(typeButtons[i])).isChecked());
            assertEquals(i == 3, ((RadioButton) ammunition.findViewById(loadButtons[i])).isChecked());
        }
        ammunition.findViewById(R.id.radioButtonAmmunitionType4).performClick();
        ammunition.findViewById(R.id.radioButtonAmmunitionLoad0).performClick();
        shadowOf(ammunition).clickMenuItem(R.id.action_done);

        // Done returns the id unchanged with the newly chosen type 4 and load 0.
        assertEquals(Activity.RESULT_OK, shadowOf(ammunition).getResultCode());
        Intent result = shadowOf(ammunition).getResultIntent();
        assertEquals(7, result.getLongExtra("id", -1));
        assertEquals(4, result.getLongExtra("id_type", -1));
        assertEquals(0, result.getLongExtra("id_load", -1));
    }

    @Test
    public void withBluetoothOffTheRegisterScreenWarnsAndCloses() {
        // Turning the adapter off makes the register screen open with its Bluetooth warning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RegisterShotgunActivity register = Robolectric.buildActivity(RegisterShotgunActivity.class).setup().get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(register.getString(R.string.check_if_bluetooth_is_enabled), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The main looper is run so that the work posted by the button click happens before the
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.isFinishing());

        // a phone without Bluetooth gets the same warning, and OK leaves it on the screen
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        register = Robolectric.buildActivity(RegisterShotgunActivity.class).setup().get();
        warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(register.getString(R.string.check_if_bluetooth_is_enabled), shadowOf(warning).getMessage().toString());
        // Here the neutral button dismisses the warning and leaves the register screen running,
        // unlike the negative button above.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(register.isFinishing());
    }

    @Test
    public void dinemaPassesNewShotsAndOneButtonPressPerConnection() {
        RegisterShotgunActivity register = Robolectric.buildActivity(RegisterShotgunActivity.class).setup().get();
        openPairing(register);
        // Only three broadcasts come from these seven advertisements: repeating number 5 gives no
        // second shot event, 6 gives one, and the flag-1 advertisements, before and after the
        // disconnect, give a single button event between them.
        BluetoothDevice device = Host.advertise("00:11:22:33:44:55", 0, 5);
        Host.advertise("00:11:22:33:44:55", 0, 5);
        Host.advertise("00:11:22:33:44:55", 0, 6);
        Host.advertise("00:11:22:33:44:55", 1, 6);
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        Host.advertise("00:11:22:33:44:55", 1, 6);
        Host.advertise("00:11:22:33:44:55", 1, 6);

        List<Intent> events = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (EVENT.equals(intent.getAction())) {
                events.add(intent);
            }
        }
        // Only EVENT broadcasts are counted; the order of the expected events matches the order of
        // the advertisements.
        assertEquals(3, events.size());
        assertEquals(5, events.get(0).getIntExtra("number", 0));
        assertEquals(6, events.get(1).getIntExtra("number", 0));
        Intent button = events.get(2);
        assertEquals(1, button.getIntExtra("flag", 0));
        assertEquals(100, button.getIntExtra("energy", 0));
        // The button event carries the address without colons and the device name.
        assertEquals("001122334455", button.getStringExtra("address"));
        assertEquals(Host.DINEMA_NAME, button.getStringExtra("name"));
    }

    /** Taps the row, then the item of the menu it opens with that title. */
    private static void choose(Activity activity, int rowId, String title) {
        activity.findViewById(rowId).performClick();
        // The row opens an AlertDialog whose list items are MenuItems, matched here on their
        // titles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                // Idling runs the work posted by the click, so the screen has been updated when
                // choose returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The test fails when no item has that title.
        throw new AssertionError(title + " is not offered");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the pairing screen and runs the DinemaService it starts, as the system would. */
    private void openPairing(RegisterShotgunActivity register) {
        register.findViewById(R.id.device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the device row must have started DinemaService; the started intent is then run
        // through create and startCommand, with flags 0 and start id 1.
        Intent service = shadowOf(register).getNextStartedService();
        assertEquals(DinemaService.class.getName(), service.getComponent().getClassName());
        dinema = Robolectric.buildService(DinemaService.class, service).create().startCommand(0, 1);
    }

    /** Saves the pairing screen; it stops DinemaService, which the system then ends. */
    private void save(RegisterShotgunActivity register) {
        register.findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Save must have stopped DinemaService before the controller stored by openPairing is
        // destroyed.
        assertEquals(DinemaService.class.getName(), shadowOf(register).getNextStoppedService().getComponent().getClassName());
        dinema.destroy();
    }

    /** Answers the dialog on screen, after checking its message. */
    private static void answer(int message, int number, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String expected = RuntimeEnvironment.getApplication().getString(message);
        // With no placeholder in the message, String.format ignores the number, so the helper also
        // works for plain messages with 0.
        assertEquals(String.format(expected, number), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ModifyShotgunActivity tap(RegisteredShotgunsActivity list, int position) {
        ((ListView) list.findViewById(R.id.listViewShotguns)).performItemClick(null, position, position);
        // The intent started for result is kept so back can return the result for it.
        modifyIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ModifyShotgunActivity.class, modifyIntent).setup().get();
    }

    private void back(RegisteredShotgunsActivity list, ModifyShotgunActivity modify) {
        assertTrue(modify.isFinishing());
        // The edit screen's result code is delivered with no data, which is when the list reloads
        // its rows.
        shadowOf(list).receiveResult(modifyIntent, shadowOf(modify).getResultCode(), null);
    }

    private static void assertShotgun(JSONObject row, long model, long gauge, long chamber, String name) throws Exception {
        // Chamber is stored in the id_size column.
        assertEquals(model, row.getLong("id_shotgun"));
        assertEquals(gauge, row.getLong("id_gauge"));
        assertEquals(chamber, row.getLong("id_size"));
        assertEquals(name, row.getString("name"));
    }
}
