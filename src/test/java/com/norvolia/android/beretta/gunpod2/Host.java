package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;
import com.norvolia.android.beretta.gunpod2.database.SyncManager;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * What the tests do as the device and its user: wait for the app's background work, log in
 * through the login screen, and advertise as the Dinema device.
 */
final class Host {
    static final String DINEMA_NAME = "Beretta GunPodII"; // the name DinemaService accepts (DinemaService:51)

    private Host() {
    }

    /** Runs the main looper until the condition holds (the app's network calls run on other threads). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in and sends the login screen that the activity started; returns the login screen. */
    static LoginActivity logIn(Activity from, String username, String password) {
        Intent intent;
        do {
            // the screens started since then lie on top of it
            intent = shadowOf(from).getNextStartedActivityForResult().intent;
        } while (!LoginActivity.class.getName().equals(intent.getComponent().getClassName()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, username, password);
        waitUntil(() -> login.isFinishing() || login.findViewById(R.id.buttonLogin).isEnabled());
        if (login.isFinishing()) {
            shadowOf(from).receiveResult(intent, shadowOf(login).getResultCode(), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return login;
    }

    static void type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    /** Runs a sync for the logged-in user, as the Activities section starts it, and waits for its end. */
    static void sync() {
        SyncManager syncManager = MainApplication.getInstance().getSyncManager();
        assertTrue(syncManager.start(ShootingSession.getInstance().getUserId(), MainApplication.getInstance()));
        waitUntil(() -> !syncManager.isSyncing());
    }

    /**
     * A GPS fix, a second after the last one on both clocks (the app asks for one a second at
     * most, and the session times each leg with the wall clock).
     */
    static void fix(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        SystemClock.sleep(1100);
        Thread.sleep(1100);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Dinema device at that address advertises to the scan callback that DinemaService
     * registered: bytes 19-26 are version 1.0, the flags, the shot counter (little-endian) and the
     * energy.
     */
    static BluetoothDevice advertise(String address, int flags, int counter) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(DINEMA_NAME);
        byte[] record = new byte[31];
        record[19] = 1;
        record[21] = (byte) flags;
        for (int i = 0; i < 4; i++) {
            record[22 + i] = (byte) (counter >> (8 * i));
        }
        record[26] = 100;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -50, record);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }
}
