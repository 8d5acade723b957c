/*
 * Hosts a three-page session screen (summary, map and stream) whose pages stay in step with
 * action-bar tabs, and listens for device event broadcasts while its view exists. An event whose
 * flag bit 0 is clear counts as a shot: the sender's address is looked up in ShootingSession and
 * shot details are added to the matching equipment entry, with a per-address counter and time kept
 * in default shared preferences to fill gaps. An event with that bit set either ends the session,
 * when the close dialog is open, or shows a popup with its number and flag. The add menu opens a
 * dialog for manual shots, photos, videos and notes; captured media goes through a temp file, is
 * moved to public storage and joins the session once the media scanner returns its uri. The
 * scanner and receivers are set up in onCreateView and onViewCreated and released in
 * onDestroyView, so those calls must stay paired.
 */
package com.norvolia.android.beretta.gunpod2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.collection.LongSparseArray;
import androidx.viewpager.widget.ViewPager;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment hosting the session summary, map and stream pages.
 */
public class SessionMainFragment extends Fragment implements ActionBar.TabListener, MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch the dialogs
     * directly; it reads the flag, number, address and energy extras.
     */
    class ShotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int flag = intent.getIntExtra("flag", 0);

            // Bit 0 clear marks a shot: flag 2 is a shot and flag 3 is not. A missing flag
            // defaults to 0 and so counts as a shot.
            boolean is_shot = (flag & 0x01) == 0;

            if (!is_shot) {
                // With the debug.simulateshot preference on, every event is taken as a shot, so
                // the close-session and popup paths below are never reached.
                is_shot = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("debug.simulateshot", false);
            }

            // Any open shot popup is closed before either path runs, so at most one is on screen;
            // a failing dismiss is ignored and the field is still cleared.
            try {
                if (shotDialog != null) {
                    shotDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                shotDialog = null;
            }

            if (!is_shot) {
                Log.e("FragmentSessionMain", "Not a shot!");

                // A non-shot event while the close-session dialog is open ends the session: the
                // final counter is checked for missed shots, then the session is stopped.
                if (null != closeSessionDialog) {
                    try {
                        closeSessionDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        closeSessionDialog = null;
                    }

                    Log.e("FragmentSessionMain", "verifyShots");

                    verifyShots(intent);

                    showSummaryFragment();

                    // Returning here skips the popup, so ending the session never shows one.
                    return;
                }

                if (null != shotDialog) {
                    try {
                        shotDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        shotDialog = null;
                    }
                }

                // Otherwise the event only shows a popup with its number and flag; the session is
                // not changed.
                LayoutInflater inflater = getActivity().getLayoutInflater();

                View view = inflater.inflate(R.layout.alert_dialog_shot, null);

                shotDialog = new AlertDialog.Builder(getActivity())
                        .setCustomTitle(null)
                        .setCancelable(true)
                        .setView(view)
                        .create();

                TextView shotNumberView = (TextView) view.findViewById(R.id.textViewShotNumber);

                shotNumberView.setText(String.format(getResources().getString(R.string.shot_number_fmt), intent.getIntExtra("number", 0)));

                TextView shotFlagView = (TextView) view.findViewById(R.id.textViewShotFlag);

                shotFlagView.setText(String.format(getResources().getString(R.string.shot_flag_fmt), intent.getIntExtra("flag", 0)));

                view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Clearing the field as well keeps later dismiss calls in ShotReceiver
                        // from acting on this dialog again.
                        shotDialog.dismiss();
                        shotDialog = null;
                    }

                });

                shotDialog.show();
            } else {
                // Verify that device/shot identify doesn't differ by more than one event
                String address = intent.getStringExtra("address");

                // An event without an address records nothing. Colons are stripped so the key
                // matches the devices map and the preference keys below.
                if (address != null) {
                    address = address.replace(":", "");

                    // Events from devices missing from the session's devices map are ignored.
                    if (ShootingSession.getInstance().getDevices().containsKey(address)) {
                        // Add shot
                        long shotgunId = ShootingSession.getInstance().getDevices().get(address);

                        LongSparseArray<DeviceSession> equipment = ShootingSession.getInstance().getEquipment();

                        // Only the first equipment entry with this device's shotgun id is
                        // updated. The break below ends the search.
                        for (int i = 0; i < equipment.size(); i++) {
                            if (equipment.valueAt(i).getUserShotgunId() == shotgunId) {
                                Object offset = MainApplication.getInstance().getDbHelper()
                                        .getDeviceOffsets().get(address);

                                // Each recorded number is the device counter minus this offset:
                                // offset 100 and counter 105 record shot 5. A missing offset
                                // counts as 0.
                                int counterOffset = offset != null ? (int) offset : 0;

                                // The previous counter and the second it arrived are kept per
                                // address; 0 means nothing is stored yet.
                                int last_counter = PreferenceManager.getDefaultSharedPreferences(context)
                                        .getInt(address + "-last_shot_counter", 0);

                                long last_timestamp = PreferenceManager.getDefaultSharedPreferences(context)
                                        .getLong(address + "-last_shot_timestamp", 0L);

                                int counter = intent.getIntExtra("number", 0);

                                // No stored counter, or a step of at most one, records the shot as
                                // received. A counter equal to or below the stored one also takes
                                // this branch and is recorded.
                                if (last_counter <= 0 || (counter - last_counter) <= 1) {
                                    ShootingSession.getInstance()
                                            .addShotDetail(equipment.keyAt(i), counter - counterOffset,
                                                    intent.getIntExtra("energy", 0));
                                } else {
                                    // Number of events greater than one!
                                    long now = System.currentTimeMillis() / 1000;
                                    int session_count = ShootingSession.getInstance().getShotCount();

                                    // Trace: stored counter 5, new counter 8, offset 0 and more
                                    // than 60 seconds since the last event give tstamp_off -1, so
                                    // entries -6 and -7 with energy 0 are added, then 8 with the
                                    // received energy; within 60 seconds the gap entries would be
                                    // 6 and 7.
                                    int tstamp_off = (now - last_timestamp) > 60 ? -1 : 1;

                                    // Gap entries are added only when the session already holds
                                    // shots; otherwise just the received shot is recorded.
                                    if (session_count > 0) {
                                        // Create fake entries
                                        for (int j = last_counter + 1; j < counter; j++) {
                                            ShootingSession.getInstance()
                                                    .addShotDetail(equipment.keyAt(i), (j - counterOffset) * tstamp_off, 0);
                                        }
                                    }

                                    // Then record as received
                                    ShootingSession.getInstance()
                                            .addShotDetail(equipment.keyAt(i), counter - counterOffset,
                                                    intent.getIntExtra("energy", 0));
                                }

                                // The raw counter, not offset-adjusted, is stored with the current
                                // second; commit writes at once, so the next broadcast reads the
                                // new values.
                                PreferenceManager.getDefaultSharedPreferences(context)
                                        .edit()
                                        .putInt(address + "-last_shot_counter",
                                                intent.getIntExtra("number", 0))
                                        .putLong(address + "-last_shot_timestamp",
                                                System.currentTimeMillis() / 1000)
                                        .commit();

                                break;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads the current state through MediaUtils on each Bluetooth state broadcast, not from the
     * intent extras.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {

        /**
         * Holds the state read on the last broadcast; nothing else in this file reads it.
         */
        boolean bluetoothEnabled;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The Bluetooth and location receivers share one settingsDialog. It is built on the
            // first change and then reused, each receiver setting its own message before it shows
            // it. It shows while the setting is off and is dismissed once the setting is back on.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                bluetoothEnabled = MediaUtils.isBluetoothEnabled();

                if (settingsDialog == null) {
                    settingsDialog = MediaUtils.createOkDialog(getActivity(), R.string.ble_setting_changed_message);

                    if (bluetoothEnabled) {
                        // A newly created dialog dismissed here was never shown; it stays in the
                        // field for reuse.
                        settingsDialog.dismiss();
                    } else {
                        settingsDialog.show();
                    }
                } else {
                    if (bluetoothEnabled) {
                        settingsDialog.dismiss();
                    } else {
                        settingsDialog.setMessage(getString(R.string.ble_setting_changed_message));
                        settingsDialog.show();
                    }
                }
            }
        }

    }

    /**
     * Only the GPS provider is checked, so other providers changing never bring up the dialog.
     */
    public class LocationStateReceiver extends BroadcastReceiver {

        boolean gpsEnabled;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);

                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (settingsDialog == null) {
                    settingsDialog = MediaUtils.createOkDialog(getActivity(), R.string.location_setting_changed_message);

                    if (gpsEnabled) {
                        settingsDialog.dismiss();
                    } else {
                        settingsDialog.show();
                    }
                } else {
                    if (gpsEnabled) {
                        settingsDialog.dismiss();
                    } else {
                        settingsDialog.setMessage(getString(R.string.location_setting_changed_message));
                        settingsDialog.show();
                    }
                }
            }
        }

    }

    /**
     * Shared by both state receivers and null until the first state change arrives after the view
     * is created.
     */
    private androidx.appcompat.app.AlertDialog settingsDialog;

    /**
     * Returns the fixed fragment instances held in the fields below instead of building new ones,
     * so this fragment keeps direct references such as streamFragment for forwarding results.
     */
    public class SessionPagerAdapter extends FragmentPagerAdapter {

        public SessionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return summaryFragment;

                case 1:
                    return mapFragment;

                case 2:
                    return streamFragment;
            }

            // Positions outside 0 to 2 yield null; getCount keeps the pager inside that range.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Titles are upper-cased in the default locale, and the same strings label the tabs built
         * in onViewCreated.
         */
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();

            switch (position) {
                case 0:
                    return SessionMainFragment.this.getString(R.string.title_session_summary).toUpperCase(l);

                case 1:
                    return SessionMainFragment.this.getString(R.string.title_session_map).toUpperCase(l);

                case 2:
                    return SessionMainFragment.this.getString(R.string.title_session_stream).toUpperCase(l);
            }

            return null;
        }

    }

    private SessionPagerAdapter pagerAdapter;

    /**
     * Temp file given to the camera app; takePhoto or recordVideo sets it and a successful result
     * moves it and clears it. Only one capture can be pending, as a new one overwrites it.
     */
    private File pendingMediaFile = null;

    /**
     * Connected in onCreateView and disconnected in onDestroyView.
     */
    private MediaScannerConnection mediaScanner;

    private ViewPager viewPager;

    private SessionSummaryFragment summaryFragment = new SessionSummaryFragment();

    private MapFragment mapFragment = new MapFragment();

    private SessionStreamFragment streamFragment = new SessionStreamFragment();

    /**
     * Takes activity results this fragment does not handle and is passed on to the next
     * SessionCreateFragment.
     */
    private SessionFragment controller = null;

    private AlertDialog sessionDialog = null;
    /**
     * shotDialog and closeSessionDialog are set to null when closed, so a null check tells whether
     * each is open; ShotReceiver picks its path from closeSessionDialog this way.
     */
    private AlertDialog shotDialog = null;
    private AlertDialog closeSessionDialog = null;

    /**
     * Built once per fragment, registered in onViewCreated and unregistered in onDestroyView.
     */
    private ShotReceiver shotReceiver = new ShotReceiver();
    private LocationStateReceiver locationReceiver = new LocationStateReceiver();
    private BluetoothStateReceiver bluetoothReceiver = new BluetoothStateReceiver();

    /**
     * Hands itself to the controller at construction, so the controller can reach this fragment.
     */
    public SessionMainFragment(SessionFragment controller) {
        this.controller = controller;

        controller.setPrimarySessionFragment(this);
    }

    /**
     * Used when the system re-creates the fragment: a fresh SessionFragment relays the results, as
     * the one it was built with did.
     */
    public SessionMainFragment() {
        this(new SessionFragment());
    }

    @Override
    public void onDestroyView() {
        // Teardown mirrors setup. unregisterReceiver throws for a receiver that is not registered,
        // so these calls depend on onViewCreated having registered all three.
        mediaScanner.disconnect();

        getActivity().unregisterReceiver(shotReceiver);
        getActivity().unregisterReceiver(locationReceiver);
        getActivity().unregisterReceiver(bluetoothReceiver);

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The scanner connects here and stays connected until onDestroyView. Results from scanFile come back
        // to onScanCompleted, which adds the file to the session.
        mediaScanner = new MediaScannerConnection(getActivity(), this);

        mediaScanner.connect();

        return inflater.inflate(R.layout.fragment_session_main, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("FragmentSessionMain", "Request:" + requestCode + " result:" + resultCode);

        // Codes 1 and 2 come from takePhoto and recordVideo; the listed codes go to the stream
        // page; anything else goes to the controller.
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    // The camera writes into pendingMediaFile. If the result is not OK or the file
                    // is missing, nothing moves and the field keeps the temp file.
                    if (pendingMediaFile != null && pendingMediaFile.exists()) {
                        File pictures_dir = new File(Environment.
                                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                "/GunPod2/");

                        // The destination folder is created on first use; if that fails, nothing
                        // is moved or scanned.
                        if (pictures_dir.exists() || pictures_dir.mkdirs()) {
                            File dest = new File(pictures_dir, pendingMediaFile.getName());

                            // renameTo fails across file systems, so the file is then copied; the
                            // temp file is deleted only if the copy succeeded.
                            if (!pendingMediaFile.renameTo(dest)) {
                                if (MediaUtils.copyFile(pendingMediaFile, dest)) {
                                    pendingMediaFile.delete();
                                }
                            }

                            pendingMediaFile = null;

                            // Scanning adds the file to the media store; onScanCompleted then adds
                            // its uri to the session.
                            mediaScanner.scanFile(dest.getAbsolutePath(), null);
                        }
                    }
                }

                break;

            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    if (pendingMediaFile != null && pendingMediaFile.exists()) {
                        File movies_dir = new File(Environment.
                                getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                                "/GunPod2/");

                        if (movies_dir.exists() || movies_dir.mkdirs()) {
                            File dest = new File(movies_dir, pendingMediaFile.getName());

                            // Same steps as the photo case, into the public Movies folder.
                            if (!pendingMediaFile.renameTo(dest)) {
                                if (MediaUtils.copyFile(pendingMediaFile, dest)) {
                                    pendingMediaFile.delete();
                                }
                            }

                            pendingMediaFile = null;

                            mediaScanner.scanFile(dest.getAbsolutePath(), null);
                        }
                    }
                }

                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 16:
                // These codes are forwarded to the stream page, which handles them itself.
                streamFragment.onActivityResult(requestCode, resultCode, data);

                break;

            default:
                try {
                    // Any exception from the controller is swallowed, so a failure there never
                    // reaches the host.
                    controller.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }

                break;
        }

        // The base call runs for every code, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity; any other activity fails the cast below.
        super.onAttach(activity);

        ((MainActivity) activity)
            .setSectionTitle(activity.getString(R.string.title_session), ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the add action, which onOptionsItemSelected turns into the session dialog.
        inflater.inflate(R.menu.add, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setHasOptionsMenu(true);

        // The child fragment manager makes the three pages belong to this fragment, so they go
        // when it is removed.
        pagerAdapter = new SessionPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.pagerSession);

        viewPager.setAdapter(pagerAdapter);

        // A limit of 2 keeps all three pages alive from any position, so the map and stream pages
        // are not rebuilt on swipes.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // This keeps the selected tab in step with swipes. The tab listener's onTabSelected does the
            // reverse for tab clicks.
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

        });

        // Tabs are cleared first because the action bar belongs to the activity and may still
        // carry tabs from an earlier view of this fragment.
        actionBar.removeAllTabs();

        // Without saved state the map page, index 1, opens first. The "tab" value is written by onSaveInstanceState
        // when state is saved.
        int initial_tab = 1;

        if (savedInstanceState != null) {
            initial_tab = savedInstanceState.getInt("tab", 1);
        }

        // Tab i is added for page i, so tab positions equal page indices for onTabSelected and
        // onPageSelected; only the tab at initial_tab is added as selected.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab();

            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setTabListener(this);

            actionBar.addTab(tab, i, i == initial_tab);
        }

        view.findViewById(R.id.buttonStopSession).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // While a device is still tied to an equipment entry, closing goes through the
                // confirm dialog. Otherwise the session closes at once.
                if (hasConnectedDevices()) {
                    showCloseSessionDialog();
                } else {
                    showSummaryFragment();
                }
            }

        });

        // This custom action carries the device events handled by ShotReceiver.
        getActivity().registerReceiver(shotReceiver,
                new IntentFilter("com.norvolia.android.gunpod2.event"));
        // The location and Bluetooth receivers take system broadcasts.
        getActivity().registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            showSessionDialog();
        }

        // The base result is returned even when the add item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The selected tab index goes under "tab" for onViewCreated to restore.
        if (outState != null) {
            outState.putInt("tab", ((AppCompatActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only equipment without a device slot is offered, the same set that sets up the shot
        // button in showSessionDialog.
        LongSparseArray<String> devices = getUnboundDeviceNames();

        for (int i = 0; i < devices.size(); i++) {
            // The menu item id carries the shotgun id so that the click can pass it to
            // recordManualShot.
            menu.add(0, (int) devices.keyAt(i), 0, devices.valueAt(i))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        recordManualShot(menuItem.getItemId());

                        // The session dialog that opened this menu is closed once the shot is
                        // recorded.
                        if (null != sessionDialog) {
                            try {
                                sessionDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                sessionDialog = null;
                            }
                        }

                        return true;
                    }

                });
        }
    }

    /**
     * Nothing is needed on connect; files are scanned only after a capture result arrives.
     */
    @Override
    public void onMediaScannerConnected() {

    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("FragmentSessionMain", "Scan completed:" + path + " " + uri.toString());

        // Photos and videos both go through addPhoto, with the MIME type looked up from the
        // returned uri.
        ShootingSession.getInstance().addPhoto(uri, MediaUtils.getMimeType(getActivity(), uri));
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab position equals page index because tabs were added in page order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Only the first equipment entry with this shotgun id is passed to recordShot. If nothing
     * matches, nothing happens.
     */
    private void recordManualShot(long shotgunId) {
        for (int i = 0; i < ShootingSession.getInstance().getEquipment().size(); i++) {
            if (shotgunId == ShootingSession.getInstance().getEquipment().valueAt(i).getUserShotgunId()) {
                ShootingSession.getInstance().recordShot(ShootingSession.getInstance().getEquipment().keyAt(i));

                break;
            }
        }
    }

    /**
     * Called only from ShotReceiver when a non-shot event arrives with the close dialog open; it
     * brings the stored counter in line with the device's final count before the session stops.
     */
    private void verifyShots(Intent intent) {
        try {
            if (null != closeSessionDialog) {
                closeSessionDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
           closeSessionDialog = null;
        }

        String address = intent.getStringExtra("address");

        if (address != null) {
            address = address.replace(":", "");

            if (ShootingSession.getInstance().getDevices().containsKey(address)) {
                long shotgunId = ShootingSession.getInstance().getDevices().get(address);
                LongSparseArray<DeviceSession> equipment = ShootingSession.getInstance().getEquipment();

                for (int i = 0; i < equipment.size(); i++) {
                    if (equipment.valueAt(i).getUserShotgunId() == shotgunId) {
                        Object offset = MainApplication.getInstance().getDbHelper()
                                .getDeviceOffsets().get(address);

                        int counterOffset = offset != null ? (int) offset : 0;

                        int last_counter = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getInt(address + "-last_shot_counter", 0);

                        long last_timestamp = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getLong(address + "-last_shot_timestamp", 0L);

                        int counter = intent.getIntExtra("number", 0);

                        // Trace: stored 5, counter 8, offset 0, within 60 seconds: entries 6, 7
                        // and 8 are added, all with energy 0, because this loop runs through
                        // counter itself; the energy extra is not used on this path.
                        if (last_counter > 0 && (counter - last_counter) > 1) {
                            long now = System.currentTimeMillis() / 1000;
                            int session_count = ShootingSession.getInstance().getShotCount();

                            int tstamp_off = (now - last_timestamp) > 60 ? -1 : 1;

                            if (session_count > 0) {
                                // Create new entries
                                for (int j = last_counter + 1; j <= counter; j++) {
                                    ShootingSession.getInstance()
                                            .addShotDetail(equipment.keyAt(i),
                                                    (j - counterOffset) * tstamp_off,
                                                    0);
                                }
                            }
                        } else if (counter > last_counter) {
                            // A step of one, or any rise when nothing was stored, records the
                            // counter with its energy; an equal or lower counter records nothing.
                            ShootingSession.getInstance()
                                    .addShotDetail(equipment.keyAt(i), counter - counterOffset,
                                            intent.getIntExtra("energy", 0));
                        }

                        // The stored counter is updated in every case, so the next gap check for
                        // this address starts from this value.
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putInt(address + "-last_shot_counter", intent.getIntExtra("number", 0))
                                .putLong(address + "-last_shot_timestamp", System.currentTimeMillis() / 1000)
                                .commit();

                        break;
                    }
                }
            }
        }
    }

    /**
     * This returns true when any equipment entry's shotgun id is among the values of the devices
     * map.
     */
    private boolean hasConnectedDevices() {
        LongSparseArray<DeviceSession> equipment = ShootingSession.getInstance().getEquipment();
        Collection<Long> ds = ShootingSession.getInstance().getDevices().values();

        for (int i = 0; i < equipment.size(); i++) {
            if (ds.contains(equipment.valueAt(i).getUserShotgunId())) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // The timestamp only makes the name readable; createTempFile adds its own unique digits
        // between prefix and suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";

        // The file starts in the app's external cache and is moved to public storage by
        // onActivityResult after a successful capture.
        return File.createTempFile(imageFileName, /* prefix */
                ".jpg",     /* suffix */
                getActivity().getExternalCacheDir() /* directory */);
    }

    @SuppressLint("SimpleDateFormat")
    private File createVideoFile() throws IOException {
        // Same naming as createImageFile, with an MOV_ prefix and an .mp4 suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "MOV_" + timeStamp + "_";

        return File.createTempFile(videoFileName, /* prefix */
                ".mp4",     /* suffix */
                getActivity().getExternalCacheDir() /* directory */);
    }

    private LongSparseArray<String> getUnboundDeviceNames() {
        LongSparseArray<String> ret = new LongSparseArray<>();

        for (int i = 0; i < ShootingSession.getInstance().getEquipment().size(); i++) {
            DeviceSession session = ShootingSession.getInstance().getEquipment().valueAt(i);

            // A missing slot reads as -1; any negative value marks equipment with no device, and
            // only these can take a manual shot.
            long did = ShootingSession.getInstance().getDeviceSlots().get(session.getUserShotgunId(), -1L);

            if (did < 0) {
                // Keyed by shotgun id, so two entries sharing an id appear once; the name comes
                // from the database row for the session's user.
                ret.put(session.getUserShotgunId(), (String) MainApplication.getInstance().getDbHelper()
                        .getUserShotgunDetails(ShootingSession.getInstance().getUserId(), session.getUserShotgunId())
                        .get("name"));
            }
        }

        return ret;
    }

    private void showNotesDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.alert_dialog_notes, null);

        final EditText textInput = (EditText) view.findViewById(R.id.editTextInput);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(null)
                .setCancelable(true)
                .setView(view)
                .create();

        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });

        view.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String text = textInput.getText().toString().trim();

                // An empty or blank note is passed as null.
                ShootingSession.getInstance().addNote(text.length() == 0 ? null : text);

                dialog.dismiss();
            }

        });

        dialog.show();
    }

    private void takePhoto() {
        try {
            // The file must exist before the intent is built, since FileProvider makes a content
            // uri for it and the camera writes there.
            pendingMediaFile = createImageFile();

            // The authority is the package name plus .provider and must match the provider the app
            // declares.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplicationContext().getPackageName() + ".provider", pendingMediaFile));

            // Request code 1 routes the result to the photo case in onActivityResult.
            startActivityForResult(takePictureIntent, 1);
        } catch (Exception e) {
            // A failure only logs; if the file was already created, pendingMediaFile still holds
            // it.
            e.printStackTrace();
        }
    }

    private void recordVideo() {
        try {
            pendingMediaFile = createVideoFile();

            Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplicationContext().getPackageName() + ".provider", pendingMediaFile));

            // Request code 2 routes the result to the video case in onActivityResult.
            startActivityForResult(videoCaptureIntent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSessionDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.alert_dialog_session, null);

        sessionDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setCustomTitle(null)
                .setView(view)
                .create();

        // The shot button depends on unbound devices: none disables it, one records directly,
        // several open the context menu built in onCreateContextMenu.
        if (0 == getUnboundDeviceNames().size()) {
            view.findViewById(R.id.buttonShot).setEnabled(false);
            ((Button) view.findViewById(R.id.buttonShot)).setTextColor(Color.LTGRAY);
        } else {
            final LongSparseArray<String> devices = getUnboundDeviceNames();

            if (1 == devices.size()) {
                view.findViewById(R.id.buttonShot).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        recordManualShot(devices.keyAt(0));

                        if (null != sessionDialog) {
                            try {
                                sessionDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                sessionDialog = null;
                            }
                        }
                    }

                });
            } else {
                // Several devices: let the user pick one from a context menu
                registerForContextMenu(view.findViewById(R.id.buttonShot));

                view.findViewById(R.id.buttonShot).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        view.showContextMenu();
                    }

                });
            }
        }

        view.findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog closes before the camera app starts.
                sessionDialog.dismiss();

                takePhoto();
            }

        });

        view.findViewById(R.id.buttonVideo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sessionDialog.dismiss();

                recordVideo();
            }

        });

        view.findViewById(R.id.buttonNotes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sessionDialog.dismiss();

                showNotesDialog();
            }

        });

        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sessionDialog.dismiss();
            }

        });

        sessionDialog.show();
    }

    private void showCloseSessionDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.alert_dialog_close_session, null);

        closeSessionDialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(null)
                .setCancelable(true)
                .setView(view)
                // Cancelled with back or a tap outside, the session goes on as if never asked
                .setOnCancelListener(dialog -> {
                    closeSessionDialog = null;
                    DinemaService.forceSendEvent = false;
                })
                .create();

        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The session is stopped first; the dialog then closes even if stopSession
                // declined, in which case this screen stays.
                showSummaryFragment();

                try {
                    closeSessionDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeSessionDialog = null;
                }
            }

        });

        // The flag is set after the dialog is shown. While the dialog is open, a non-shot event
        // from the device ends the session through ShotReceiver; cancelling it clears both.
        closeSessionDialog.show();

        DinemaService.forceSendEvent = true;
    }

    private void showSummaryFragment() {
        // Only a true result from stopSession leaves this screen; on false nothing changes here.
        if (ShootingSession.getInstance().stopSession()) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            // This fragment is removed and a new create screen added in one transaction, sharing
            // the same controller; removal runs onDestroyView, which unregisters the receivers.
            transaction.remove(this);

            transaction.add(R.id.container, new SessionCreateFragment(controller), "create");

            transaction.commit();
        }
    }

}
