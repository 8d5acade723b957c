/*
 * Lists the logged-in user's saved shooting sessions and marks each one as synchronized or not
 * against that user's stored last-sync time. It also lets the user start a synchronization from
 * the menu. loadActivities rebuilds the list when the view is created, on each resume, and from
 * three broadcast receivers. These receivers handle user changed, sync finished and dynamic tables
 * stop, and they are registered only between onResume and onPause. The sync menu item and progress
 * bar follow the sync manager's isSyncing state, which is read in onPrepareOptionsMenu each time
 * the menu is invalidated. Tapping a row opens SavedSessionActivity with the row id as
 * "session_id".
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivitiesFragment extends Fragment {

    /**
     * Read in loadActivities and compared in bindView; rows are bound after each load, so they use
     * the value just read from preferences.
     */
    private long lastSyncTime = 0;

    private UserChangedReceiver userChangedReceiver = new UserChangedReceiver();
    private SyncFinishedReceiver syncFinishedReceiver = new SyncFinishedReceiver();
    private DynamicTablesStopReceiver dynamicTablesStopReceiver = new DynamicTablesStopReceiver();

    private void loadActivities()
    {
        // The last-sync time is kept under "<username>-last_sync", one key per user. It
        // defaults to 0 when missing, so every row with a positive last value then gets the empty
        // circle.
        String preferenceName = ShootingSession.getInstance().getUsername() + "-last_sync";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
        lastSyncTime = prefs.getLong(preferenceName, 0);
        // Any exception while loading is caught and ignored; a failed query happens before the old
        // cursor is released, so the list keeps its previous rows instead of crashing.
        try {
            // When no user is logged in, the list keeps whatever adapter it already had.
            if (MainApplication.getInstance().isUserLoggedIn()) {
                // Obtain dedicated ListView from layout
                ListView listView = (ListView) getView().findViewById(R.id.listViewActivities);
                Cursor c = MainApplication.getInstance().getDbHelper().querySessions(ShootingSession.getInstance().getUserId());
                // A new cursor and adapter are created on every load, and the cursor of the
                // adapter they replace is closed.
                if (listView.getAdapter() != null) {
                    ((CursorAdapter) listView.getAdapter()).changeCursor(null);
                }
                // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor and react
                // when its content changes.
                listView.setAdapter(new ActivitiesAdapter(getActivity(), c,
                        CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
            }
        } catch(Exception ex) {
            // ignored
        }
    }

    private void showMobileDataDialog()
    {

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_mobile_data, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setCustomTitle(null)
                .setView(dialogView)
                .create();
        // The dialog can be closed with this button or, being cancelable, with the back button.
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onPause() {
        Log.v("FragmentActivities", "onPause");
        // All three receivers registered in onResume are unregistered here, keeping each register
        // and unregister call paired.
        getActivity().unregisterReceiver(userChangedReceiver);
        getActivity().unregisterReceiver(syncFinishedReceiver);
        getActivity().unregisterReceiver(dynamicTablesStopReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v("FragmentActivities", "onResume");
        super.onResume();
        getActivity().registerReceiver(userChangedReceiver,
                new IntentFilter("com.norvolia.android.beretta.gunpod2.user.changed"));
        getActivity().registerReceiver(syncFinishedReceiver,
                new IntentFilter("com.norvolia.android.beretta.gunpod2.data.synchronization.finished"));
        getActivity().registerReceiver(dynamicTablesStopReceiver,
                new IntentFilter("com.norvolia.android.beretta.gunpod2.data.synchronization.dynamic.tables.stop"));

        // Reloading here covers sync or user changes whose broadcasts arrived while the fragment
        // was paused.
        loadActivities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_activities_main, container, false);
    }

    @Override
    public void onAttach(Activity activity) {

        Log.v("FragmentActivities", "onAttach");

        super.onAttach(activity);
        // Needed so that onCreateOptionsMenu is called and the sync item from R.menu.activities is
        // shown.
        setHasOptionsMenu(true);
        ((MainActivity)activity).setSectionTitle(activity.getString(R.string.title_activities),
                ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activities,menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.v("FragmentActivities", "onViewCreated");

        ListView listView = (ListView) getView().findViewById(R.id.listViewActivities);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // CursorAdapter takes the row id from the cursor's "_id" column, so this id is the
                // session's database id.
                startActivityForResult(new Intent(getActivity(), SavedSessionActivity.class).putExtra("session_id", id), 1);
            }
        });

        loadActivities();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        boolean syncing = MainApplication.getInstance().getSyncManager().isSyncing();
        MenuItem item = menu.findItem(R.id.action_sync);
        // While a sync runs the item is disabled and its icon drawn at alpha 127 out of 255, about
        // half opacity.
        item.setEnabled(!syncing);

        item.getIcon().setAlpha(syncing ? 127 : 255);

        getView().findViewById(R.id.progressBarSync).setVisibility(
                syncing ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_sync:

                // The dialog is shown only when mobile sync is off and Wi-Fi is not connected;
                // with mobile.sync true, sync starts on any connection.
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "mobile.sync", false) &&
                        !MainApplication.getInstance().isWifiConnected()) {

                    showMobileDataDialog();
                }
                else {
                    // start returns true when a sync was started. The menu is then invalidated, so
                    // onPrepareOptionsMenu disables the item and shows the progress bar. If there
                    // is no network at all, the mobile data dialog is shown instead.
                    if(MainApplication.getInstance().getSyncManager().start(
                            ShootingSession.getInstance().getUserId(), this.getContext())) {
                        if (!MediaUtils.isNetworkAvailable(getActivity()))
                            showMobileDataDialog();
                        else
                            getActivity().invalidateOptionsMenu();
                    }
                }
                // Returning true marks the sync item as handled, so no other handler processes it.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the list and invalidates the menu, so onPrepareOptionsMenu re-reads isSyncing and
     * can enable the sync item again.
     */
    class DynamicTablesStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("FragmentActivities", "DynamicTableSynchronizationFinishedReceiver::onReceive");
            loadActivities();
            getActivity().invalidateOptionsMenu();
        }
    }

    class SyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.v("FragmentActivities", "SynchronizationFinishedReceiver::onReceive");
            loadActivities();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Only the list is reloaded, since it is filtered by the session's current user id and the key
     * for that user's last-sync time.
     */
    class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("FragmentActivities", "UserChangedReceiver::onReceive");
            loadActivities();
        }
    }

    /**
     * Binds each session row from the cursor returned by querySessions to activities_list_item
     * views.
     */
    class ActivitiesAdapter extends CursorAdapter {

        public ActivitiesAdapter(Context context, Cursor c, int flags) {

            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Column positions follow querySessions: 2 start time, 3 title (may be null), 4
            // shot count, 7 last (may be null, read as 0), 8 offset.
            String title = cursor.isNull(3) ? "" : cursor.getString(3);
            /* Start time is stored in seconds;
             * column 8 holds the session's timezone offset
             */
            long start = 1000L * cursor.getLong(2);
            int shotCount = cursor.getInt(4);
            long last = cursor.isNull(7) ? 0 : cursor.getLong(7);
            int numTimeZone = cursor.getInt(8);
            String strTimeZone = "";

            // The offset is printed with a sign and two digits: 2 gives " +02", -5 gives " -05", 0
            // gives " +00".
            if (numTimeZone == 0)
                strTimeZone = " +00";
            else if (numTimeZone > 0)
                strTimeZone = String.format(" +%02d", numTimeZone);
            else
                strTimeZone = String.format(" -%02d", -numTimeZone);

            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            textViewTitle.setText(title);

            // SimpleDateFormat formats in the device's default time zone; the stored offset is
            // only appended as text, not applied to the time.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    getResources().getString(R.string.date_time_format));
            ImageView image = (ImageView)view.findViewById(R.id.imageViewSynchronized);

            TextView tw = (TextView)view.findViewById(R.id.textViewTimestamp);
            tw.setText(sdf.format(new Date(start)) + strTimeZone);

            tw = (TextView)view.findViewById(R.id.textViewShots);
            tw.setText(String.valueOf(shotCount));

            // A row changed after the last sync gets the empty circle: last 500 with lastSyncTime
            // 400 shows empty, and last 300 shows filled.
            image.setImageResource(last > lastSyncTime ? R.drawable.ic_circle_empty :
                    R.drawable.ic_circle_filled);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Inflating with a null parent means the item root's layout parameters are not
            // applied.
            return getActivity().getLayoutInflater().inflate(R.layout.activities_list_item, null);
        }
    }
}
