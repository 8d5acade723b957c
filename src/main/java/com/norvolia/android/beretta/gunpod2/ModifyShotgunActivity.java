/*
 * Edits one saved shotgun of the current user, chosen by the "id" long intent extra. onCreate
 * copies the stored gauge, chamber, model, name, paired device and pairing offset into activity
 * fields. The two nested fragments read and change those fields directly by casting getActivity().
 * MainFragment shows the fields, offers context menus for gauge, chamber and model, edits the
 * name, deletes the shotgun, or switches to PairingFragment. PairingFragment runs DinemaService
 * while it is resumed and takes a device identifier, typed or received by broadcast, back to a
 * fresh MainFragment. Apart from delete, changes reach the database only through the done action.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.collection.LongSparseArray;

import com.norvolia.android.beretta.gunpod2.database.LocalizedLabel;
import com.norvolia.android.beretta.gunpod2.database.LocalizedRecord;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.Map;

import timber.log.Timber;

public class ModifyShotgunActivity extends AppCompatActivity {
    /**
     * -1 means nothing chosen. The done action is enabled only when all three ids are at least 0
     * and shotgunName is non-null.
     */
    private long gaugeId = -1;
    private long chamberId = -1;
    private long modelId = -1;
    /**
     * Stored with the device link. It stays 0 unless loaded from the database or accepted in the
     * pairing-offset dialog.
     */
    private int pairingOffset = 0;
    /**
     * Null when no device is linked. PairingFragment's Save replaces it with the stripped serial
     * text.
     */
    private String deviceId = null;
    private String shotgunName = null;

    /**
     * The dialog is not cancelable, so the user must pick a button. OK asks the default adapter to
     * enable Bluetooth, and is skipped when the phone has no adapter. Close finishes the activity.
     */
    private void showBluetoothDialog(){
        AlertDialog alert = new AlertDialog.Builder(this).create();

        alert.setTitle(R.string.warning);
        alert.setMessage(getResources().getString(R.string.check_if_bluetooth_is_enabled));
        alert.setCancelable(false);
        alert.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                getResources().getString(R.string.OK),
                (dialog, id) -> {
                    // Enables device Bluetooth, on a phone that has it
                    if (BluetoothAdapter.getDefaultAdapter() != null) BluetoothAdapter.getDefaultAdapter().enable();
                });

        alert.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.close),
                (dialog, id) -> {
                    finish();
                });
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_shotgun);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each key missing from the details map leaves its field at -1, or null for the name,
        // which the done check treats as not chosen.
        Map<String, Object> shotgunDetails = MainApplication.getInstance().getDbHelper().getUserShotgunDetails(ShootingSession.getInstance().getUserId(), getIntent().getLongExtra("id", -1));
        gaugeId = shotgunDetails.containsKey("id_gauge") ? ((Long)shotgunDetails.get("id_gauge")).intValue() : -1;
        chamberId = shotgunDetails.containsKey("id_size") ? ((Long)shotgunDetails.get("id_size")).intValue() : -1;
        modelId = shotgunDetails.containsKey("id_shotgun") ? ((Long)shotgunDetails.get("id_shotgun")).intValue() : -1;
        shotgunName = shotgunDetails.containsKey("name") ? (String)shotgunDetails.get("name") : null;

        // Without a device row the lookup id is -1. get(..., null) then yields null, so deviceId
        // stays null and pairingOffset keeps 0.
        int dinemaDeviceId = shotgunDetails.containsKey("id_dinema_device") ? ((Long)shotgunDetails.get("id_dinema_device")).intValue() : -1;
        deviceId = MainApplication.getInstance().getDbHelper().getDeviceNames().get(dinemaDeviceId, null);
        if (deviceId != null){
            pairingOffset = MainApplication.getInstance().getDbHelper().getDeviceOffsets().get(deviceId);
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores whichever fragment was showing, so adding again would stack a second one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, new MainFragment());
            transaction.commit();
        }
        // Runs on every onCreate, including recreation, so the warning can reappear after rotation
        // while Bluetooth is off.
        if (!MediaUtils.isBluetoothEnabled()){
            showBluetoothDialog();
        }
    }

    /**
     * Home finishes without writing anything. Done writes model, name, gauge and chamber, then the
     * device link and offset, then reports RESULT_OK to the caller.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.action_done) {
                MainApplication.getInstance().getDbHelper().updateUserShotgun(ShootingSession.getInstance().getUserId(),
                        getIntent().getLongExtra("id", -1), modelId, shotgunName, gaugeId, chamberId);
                MainApplication.getInstance().getDbHelper().setShotgunDevice(ShootingSession.getInstance().getUserId(),
                        getIntent().getLongExtra("id", -1), deviceId, pairingOffset);
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Form showing the current values. It is also the TextWatcher for the name field.
     */
    public static class MainFragment extends Fragment implements TextWatcher {
        /**
         * Hides the keyboard for the name field's window. It also sets the window's soft input
         * state to always hidden, so the keyboard does not open by itself when the fragment
         * appears.
         */
        private void hideKeyboard(){
            ((InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getView().findViewById(R.id.editTextShotgunName).getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_modify_shotgun_fragment_main, container,false);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.done, menu);
        }

        /**
         * Starts from the model's catalogue name and counts the user's shotgun names that begin
         * with it; any match appends the count plus one. Example: model "X" with existing names
         * "X" and "X (2)" gives matchCount 2 and returns "X (3)". The match is a prefix test, so
         * "X Sport" would also count toward "X".
         */
        private String buildUniqueName(int id){
            String result = MainApplication.getInstance().getDbHelper().getShotgunNames().get(id);

            LongSparseArray<String>  names = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false);
            int matchCount = 0;
            for (int i=0;i<names.size();i++){
                if (names.valueAt(i).startsWith(result)){
                    matchCount++;
                }
            }
            if (matchCount > 0){
                result = result + " (" + (matchCount + 1) + ")";
            }
            return result;
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Needed so the fragment's onCreateOptionsMenu adds the done item.
            setHasOptionsMenu(true);
            hideKeyboard();
            ModifyShotgunActivity a = (ModifyShotgunActivity)getActivity();

            // The loop does not break, so if several records share the id the last one sets the
            // label. If no record matches, the layout's text stays.
            if (a.gaugeId >= 0){
                for (LocalizedRecord g : MainApplication.getInstance().getDbHelper().getAmmunitionGauges()){
                    if (g.getId() == a.gaugeId){
                        ((TextView) view.findViewById(R.id.textViewShotgunGauge)).setText(g.getLocalizedName());
                    }
                }
            }
            if (a.chamberId >= 0){
                for (LocalizedLabel l : MainApplication.getInstance().getDbHelper().getAmmunitionSizes()){
                    if (l.getId() == a.chamberId){
                        ((TextView) view.findViewById(R.id.textViewShotgunChamber)).setText(l.getLocalizedName());
                    }
                }
            }
            if (a.modelId >= 0){
                ((TextView) view.findViewById(R.id.textViewShotgunModel)).setText(MainApplication.getInstance().getDbHelper().getShotgunNames().get(a.modelId));
            }
            ((TextView) view.findViewById(R.id.textViewShotgunDeviceId)).setText(a.deviceId);
            ((TextView) view.findViewById(R.id.editTextShotgunName)).setText(a.shotgunName);

            // Makes onPrepareOptionsMenu recompute whether done is enabled from the fields just
            // shown.
            getActivity().invalidateOptionsMenu();

            ((EditText) view.findViewById(R.id.editTextShotgunName)).addTextChangedListener(this);
            ((EditText) view.findViewById(R.id.editTextShotgunName)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done aligns the text right and a click aligns it left. Returning false lets
                    // the editor's default done handling still run.
                    if (actionId == EditorInfo.IME_ACTION_DONE){
                            v.setGravity(Gravity.RIGHT);
                    }
                    return false;
                }
            });
            ((EditText) view.findViewById(R.id.editTextShotgunName)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TextView)v).setGravity(Gravity.LEFT);
                }
            });

            // Registration makes a long press open the menu. The click listeners below open the
            // same menu on a tap, and onCreateContextMenu fills it according to the view id.
            registerForContextMenu(view.findViewById(R.id.gauge));
            registerForContextMenu(view.findViewById(R.id.chamber));
            registerForContextMenu(view.findViewById(R.id.model));

            view.findViewById(R.id.gauge).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
            view.findViewById(R.id.chamber).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
            view.findViewById(R.id.model).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
            // The replace is not added to the back stack, so Back does not return here.
            // PairingFragment's Save and Cancel come back by creating a new MainFragment, which
            // re-reads the activity fields.
            view.findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                    transaction.replace(R.id.container, new PairingFragment());
                    transaction.commit();
                }
            });
            // Deletes at once using the intent's id, whatever edits are pending, and reports
            // RESULT_OK.
            view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainApplication.getInstance().getDbHelper().deleteUserShotgun(ShootingSession.getInstance().getUserId(),
                            getActivity().getIntent().getLongExtra("id", -1));
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }
        /**
         * The menu group id tells which list the choice came from, and the item id is the chosen
         * record's id, as set in onCreateContextMenu.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            ModifyShotgunActivity a = (ModifyShotgunActivity)getActivity();
            switch (item.getGroupId()){
                case R.id.gauge:
                    a.gaugeId = item.getItemId();
                    // Here the first match sets the label and the loop stops.
                    for (LocalizedRecord g : MainApplication.getInstance().getDbHelper().getAmmunitionGauges()){
                        if (g.getId() == item.getItemId()){
                            ((TextView) getView().findViewById(R.id.textViewShotgunGauge)).setText(g.getLocalizedName());
                            break;
                        }
                    }
                    break;
                case R.id.chamber:
                    a.chamberId = item.getItemId();
                    for (LocalizedLabel l : MainApplication.getInstance().getDbHelper().getAmmunitionSizes()){
                        if (l.getId() == item.getItemId()){
                            ((TextView) getView().findViewById(R.id.textViewShotgunChamber)).setText(l.getLocalizedName());
                            break;
                        }
                    }
                    break;
                case R.id.model:
                    a.modelId = item.getItemId();
                    ((TextView) getView().findViewById(R.id.textViewShotgunModel)).setText(MainApplication.getInstance().getDbHelper().getShotgunNames().get(item.getItemId()));
                    ((TextView) getView().findViewById(R.id.editTextShotgunName)).setText(a.shotgunName = buildUniqueName(item.getItemId()));
                    break;
            }
            // Refreshes the done item, since a new id may complete the required fields.
            getActivity().invalidateOptionsMenu();
            return super.onContextItemSelected(item);
        }
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // Gauges without a name are left out. Sizes with a null or empty name are left out.
            // Every model is listed, with its long key cast to int as the item id.
            switch (v.getId()){
                case R.id.gauge:
                    for (LocalizedRecord g : MainApplication.getInstance().getDbHelper().getAmmunitionGauges()) {
                        if (g.getLocalizedName() != null){
                            menu.add(R.id.gauge, g.getId(), 0, g.getLocalizedName());
                        }
                    }
                    break;
                case R.id.chamber:
                    for (LocalizedLabel l : MainApplication.getInstance().getDbHelper().getAmmunitionSizes()) {
                        if (l.getLocalizedName() != null && l.getLocalizedName().length() > 0) {
                            menu.add(R.id.chamber, l.getId(), 0, l.getLocalizedName());
                        }
                    }
                    break;
                case R.id.model:
                    for (int i=0;i<MainApplication.getInstance().getDbHelper().getShotgunNames().size();i++){
                        menu.add(R.id.model,
                                (int)MainApplication.getInstance().getDbHelper().getShotgunNames().keyAt(i),
                                0,
                                MainApplication.getInstance().getDbHelper().getShotgunNames().valueAt(i));
                    }
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * An empty name still passes, because onTextChanged stores "" and not null. A disabled
         * icon is drawn at alpha 130 of 255, about half opacity.
         */
        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            ModifyShotgunActivity a = (ModifyShotgunActivity)getActivity();
            boolean enabled = a.chamberId >= 0 && a.gaugeId >= 0 && a.modelId >=0 && a.shotgunName != null;
            MenuItem item = menu.findItem(R.id.action_done);
            if (item != null){
                item.setEnabled(enabled);
                Drawable icon = item.getIcon();
                if (icon != null) icon.setAlpha(enabled ? 255 : 130);
            }
            super.onPrepareOptionsMenu(menu);
        }

        /**
         * This handler writes only the device link and offset, then finishes with RESULT_OK.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_done) {
                MainApplication.getInstance().getDbHelper().setShotgunDevice(ShootingSession.getInstance().getUserId(),
                        getActivity().getIntent().getLongExtra("id", -1),
                        ((ModifyShotgunActivity)getActivity()).deviceId,
                        ((ModifyShotgunActivity)getActivity()).pairingOffset);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Stores the trimmed text. The field is aligned left while it has text and right when
         * empty, and the options menu is refreshed so the done check runs again.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
           ((ModifyShotgunActivity)getActivity()).shotgunName = s.toString().trim();
           ((TextView) getView().findViewById(R.id.editTextShotgunName)).setGravity(
                   s.length() > 0 ? Gravity.LEFT : Gravity.RIGHT);
           getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Pairing screen where the device identifier is typed or filled in from a pairing broadcast.
     */
    public static class PairingFragment extends Fragment implements TextWatcher {
        private void hideKeyboard(){
            EditText editDeviceSerialNumber = getView().findViewById(R.id.editTextDeviceSerialNumber);
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editDeviceSerialNumber.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }


        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onPause() {
            // Clears the active flag and stops DinemaService unless a shooting session still needs
            // it. Unregistering throws IllegalArgumentException when onResume() skipped registration
            // because location was off, so that case is caught.
            super.onPause();
            // Cleared on every pause, while the service is stopped only when no shooting session
            // is running.
            MainApplication.getInstance().setDinemaActive(false);
            if (!ShootingSession.getInstance().isRunning()){
                getActivity().stopService(new Intent(getActivity(), DinemaService.class));
            }
            try{
                getActivity().unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException iae){
                Timber.e(iae);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Bluetooth discovery here needs location. When location is off, both dialog buttons
            // finish the activity: the first after opening location settings, the second directly.
            if (MediaUtils.isLocationEnabled(getActivity())){
                MainApplication.getInstance().setDinemaActive(true);
                getActivity().startService(new Intent(getActivity(), DinemaService.class));

                // This is the only registration, and it is paired with the unregister in onPause.
                getActivity().registerReceiver(pairingReceiver,new IntentFilter("com.norvolia.android.gunpod2.event"));
            }else{
                MediaUtils.showConfirmDialog(getActivity(), R.string.location_is_needed_for_bluetooth,
                        (dialog, which) -> {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            getActivity().finish();
                        },
                        (dialog, which) -> getActivity().finish());
            }
            }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_modify_shotgun_fragment_device_pairing, container,false);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.cancel, menu);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            hideKeyboard();
            ((EditText) view.findViewById(R.id.editTextDeviceSerialNumber)).setText(((ModifyShotgunActivity)getActivity()).deviceId);
            ((EditText) view.findViewById(R.id.editTextDeviceSerialNumber)).addTextChangedListener(this);
            view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    ((ModifyShotgunActivity)getActivity()).deviceId = ((EditText)getView().findViewById(R.id.editTextDeviceSerialNumber)).getText().toString().trim().replace("Beretta GunPodII","").replace(" (","").replace(")","");
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                    transaction.replace(R.id.container, new MainFragment());
                    transaction.commit();
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Cancel returns without touching deviceId. An offset already accepted in the pairing
            // dialog stays set.
            if (item.getItemId() == R.id.action_cancel){
                hideKeyboard();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                transaction.replace(R.id.container, new MainFragment());
                transaction.commit();
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Save is enabled only when the text, stripped the same way Save strips it, is exactly 12
         * characters long. For example, prefix + " (001122334455)" strips to 12 characters and
         * enables Save, while a partially typed 11-character value keeps it disabled.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = ((EditText)getView().findViewById(R.id.editTextDeviceSerialNumber)).getText().toString().trim();
            ((Button) getView().findViewById(R.id.buttonSave)).setEnabled(
                    text.replace("Beretta GunPodII","").replace(" (","").replace(")","").length() == 12);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Writes "name (address)" into the serial field, which runs onTextChanged and so the
         * 12-character check. The "number" extra defaults to 0. Only a positive value raises a
         * dialog that cannot be dismissed without a choice: yes stores the offset and no resets it
         * to 0.
         */
        class PairingReceiver extends BroadcastReceiver{
            @Override
            public void onReceive(Context context, Intent intent) {
                ((EditText)getView().findViewById(R.id.editTextDeviceSerialNumber)).setText(intent.getStringExtra("name") + " (" + intent.getStringExtra("address") + ")");
                final int offset = intent.getIntExtra("number", 0);
                Log.e("TADD",intent.getExtras().toString());

                if (offset > 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.pairing_offset)
                            .setCancelable(false)
                            .setMessage(String.format(getResources().getString(R.string.pairing_offset_fmt), offset))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((ModifyShotgunActivity)getActivity()).pairingOffset = offset;
                                    dialog.dismiss();
                                }})
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((ModifyShotgunActivity)getActivity()).pairingOffset = 0;
                                dialog.dismiss();
                                }})
                            .create().show();
                }
            }
        }

        /**
         * One instance per fragment, so onPause unregisters the same receiver object that onResume
         * registered.
         */
        private PairingReceiver pairingReceiver = new PairingReceiver();
    }
}
