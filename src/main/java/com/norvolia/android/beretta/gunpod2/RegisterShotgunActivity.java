/*
 * Registers a user's shotgun by hosting two fragments that take turns in R.id.container. The form
 * fragment picks a model, gauge and chamber from context menus, takes a name, and inserts the
 * shotgun into the database. The pairing fragment listens for device broadcasts and hands a device
 * id back to the form. Both fragments keep their shared state in this activity's fields through
 * getActivity() casts, so a selection survives the fragment swaps and, via onSaveInstanceState,
 * recreation of the activity. Choices cascade from model to gauge to chamber, each level narrowed
 * by the getShotgunEquipment map, and registering is possible only once all three ids are set.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.norvolia.android.beretta.gunpod2.database.LocalizedLabel;
import com.norvolia.android.beretta.gunpod2.database.LocalizedRecord;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import timber.log.Timber;

public class RegisterShotgunActivity extends AppCompatActivity {

    /**
     * Selection ids use -1 for "nothing chosen", and every check in the fragments tests for >= 0,
     * so any negative value counts as unset.
     */
    private int selectedGaugeId = -1;
    private int selectedChamberId = -1;
    private int selectedModelId = -1;
    /**
     * Stays 0 unless the user accepts a positive number offered in the pairing dialog, and is
     * passed unchanged to setShotgunDevice.
     */
    private int pairingOffset = 0;

    /**
     * Null until Save is pressed on the pairing fragment, and the register click links no device
     * while it is null.
     */
    private String deviceId = null;
    /**
     * Holds the trimmed text from the name field's onTextChanged, so it is null if the user never
     * typed and "" if only spaces were typed.
     */
    private String shotgunName = null;

    /**
     * The dialog cannot be dismissed by back or by tapping outside it, so the user must either try
     * to switch the radio on or leave the screen.
     */
    private void showBluetoothDisabledDialog() {

        AlertDialog bluetoothOffDialog = new AlertDialog.Builder(this).create();
        bluetoothOffDialog.setTitle(R.string.warning);
        bluetoothOffDialog.setMessage(getResources().getString(R.string.check_if_bluetooth_is_enabled));
        bluetoothOffDialog.setCancelable(false);

        // The neutral button keeps the activity open and only asks the adapter to turn on, without
        // waiting for the result.
        bluetoothOffDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.OK), (dialog, which) -> {
            // a phone without Bluetooth has no adapter
            if (BluetoothAdapter.getDefaultAdapter() != null) BluetoothAdapter.getDefaultAdapter().enable();
        });

        // Closing finishes the activity with no result set, so nothing is registered.
        bluetoothOffDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close), (dialog, which) -> {
            finish();
        });

        bluetoothOffDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_shotgun);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The form is added only on first creation, because on recreation the fragment manager
        // restores whichever fragment was showing, form or pairing; adding again would stack a
        // second fragment in the container.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, new RegisterShotgunActivity.ShotgunFormFragment());
            fragmentTransaction.commit();
        } else {
            // The restored form shows the choices made before the screen was rebuilt
            selectedGaugeId = savedInstanceState.getInt("gauge");
            selectedChamberId = savedInstanceState.getInt("chamber");
            selectedModelId = savedInstanceState.getInt("model");
            pairingOffset = savedInstanceState.getInt("offset");
            deviceId = savedInstanceState.getString("device");
            shotgunName = savedInstanceState.getString("name");
        }

        // Runs on every creation, including after rotation, so the dialog can appear again
        // whenever Bluetooth is still reported off.
        if (!MediaUtils.isBluetoothEnabled())
            showBluetoothDisabledDialog();
    }

    /**
     * Keys must match the ones read back in onCreate. All six values are always written, so a
     * restored bundle never falls back to getInt's default of 0 for a missing key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("gauge", selectedGaugeId);
        outState.putInt("chamber", selectedChamberId);
        outState.putInt("model", selectedModelId);
        outState.putInt("offset", pairingOffset);
        outState.putString("device", deviceId);
        outState.putString("name", shotgunName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow ends the activity with no result. The superclass is still called and its
        // return value used.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment expects its host to be RegisterShotgunActivity and casts getActivity() in
     * almost every method, reading and writing the selection fields directly.
     */
    public static class ShotgunFormFragment extends Fragment implements TextWatcher {

        /**
         * Builds the chamber menu from the full list of ammunition sizes, in that list's order. An
         * entry is kept only if its name is non-empty and the map for the current model and gauge
         * flags it true. The item id is the chamber id and the group is R.id.chamber, which
         * onContextItemSelected uses to route the choice.
         */
        private void addChamberItems(ContextMenu contextMenu) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

            // The map is keyed model -> gauge -> chamber -> flag. A model with no entry yields
            // null and gives an empty menu.
            LongSparseArray<LongSparseArray<Boolean>> modelChamberMap = MainApplication.getInstance().getDbHelper().getShotgunEquipment().get(registerShotgunActivity.selectedModelId);

            if (modelChamberMap != null) {

                LongSparseArray<Boolean> gaugeChamberMap = modelChamberMap.get(registerShotgunActivity.selectedGaugeId);

                if (gaugeChamberMap != null) {

                    ArrayList<LocalizedLabel> chamberItems;

                    chamberItems = MainApplication.getInstance().getDbHelper().getAmmunitionSizes();

                    for (LocalizedLabel chamberItem : chamberItems) {

                        if (chamberItem.getLocalizedName() != null && chamberItem.getLocalizedName().length() > 0) {

                            // The default of false skips chambers missing from the map as well as
                            // chambers stored with a false flag.
                            if (gaugeChamberMap.get(chamberItem.getId(), false)) {

                                MenuItem menuItem = contextMenu.add(R.id.chamber, chamberItem.getId(), 0, chamberItem.getLocalizedName());

                                // Only the chamber currently selected gets the checkmark, so the
                                // user sees the current choice when the menu reopens.
                                if (chamberItem.getId() == registerShotgunActivity.selectedChamberId) {
                                    menuItem.setIcon(R.drawable.ic_checkmark);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * The gauge menu shows only gauges that appear as keys in the current model's map. With no
         * model selected the outer lookup is null and the menu is empty.
         */
        private void addGaugeItems(ContextMenu contextMenu) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

            LongSparseArray<LongSparseArray<Boolean>> modelChamberMap = MainApplication.getInstance().getDbHelper().getShotgunEquipment().get(registerShotgunActivity.selectedModelId);

            if (modelChamberMap != null) {

                ArrayList<LocalizedRecord> gaugeItems;

                gaugeItems = MainApplication.getInstance().getDbHelper().getAmmunitionGauges();

                for (LocalizedRecord gaugeItem : gaugeItems) {

                    if (gaugeItem.getLocalizedName() != null && gaugeItem.getLocalizedName().length() > 0) {

                        // Only the presence of the key counts here. A gauge whose chamber map is
                        // empty still shows, and picking it leads selectGauge to clear the
                        // chamber.
                        if (modelChamberMap.get(gaugeItem.getId(), null) != null) {

                            MenuItem menuItem = contextMenu.add(R.id.gauge, gaugeItem.getId(), 0, gaugeItem.getLocalizedName());

                            if (gaugeItem.getId() == registerShotgunActivity.selectedGaugeId)
                                menuItem.setIcon(R.drawable.ic_checkmark);
                        }
                    }
                }
            }
        }

        /**
         * Lists every model from getShotgunNames in key order, casting each long key to int
         * because menu item ids are ints. The list is fetched again on each pass of the loop.
         */
        private void addModelItems(ContextMenu contextMenu) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

            for (int indx = 0; indx < MainApplication.getInstance().getDbHelper().getShotgunNames().size(); indx++) {

                int modelId = (int) MainApplication.getInstance().getDbHelper().getShotgunNames().keyAt(indx);

                MenuItem menuItem = contextMenu.add(R.id.model, modelId, 0, MainApplication.getInstance().getDbHelper().getShotgunNames().valueAt(indx));

                if (modelId == registerShotgunActivity.selectedModelId)
                    menuItem.setIcon(R.drawable.ic_checkmark);
            }
        }

        /**
         * Stores the id before looking up its label. Once a chamber is chosen, the chamber row is
         * disabled and its arrow hidden, so the chamber stays fixed until a gauge or model change
         * re-enables the row. An id that is not in the sizes list leaves the label and row
         * unchanged.
         */
        private void selectChamber(int chamberId) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

            registerShotgunActivity.selectedChamberId = chamberId;

            // A negative id clears the label and locks the row, which is how the gauge and model
            // steps reset the chamber.
            if (chamberId >= 0) {

                ArrayList<LocalizedLabel> chamberItems;
                chamberItems = MainApplication.getInstance().getDbHelper().getAmmunitionSizes();

                for (LocalizedLabel chamberItem : chamberItems) {

                    if (chamberItem.getId() == registerShotgunActivity.selectedChamberId) {
                        ((TextView)(getView().findViewById(R.id.textViewShotgunChamber))).setText(chamberItem.getLocalizedName());
                        getView().findViewById(R.id.imageViewShotgunChamberNext).setVisibility(View.INVISIBLE);

                        getView().findViewById(R.id.chamber).setEnabled(false);
                        break;
                    }
                }

            } else {

                ((TextView)(getView().findViewById(R.id.textViewShotgunChamber))).setText("");
                getView().findViewById(R.id.imageViewShotgunChamberNext).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.chamber).setEnabled(false);
            }

            // Recomputed here because auto-selection in selectGauge reaches this method without
            // going through onContextItemSelected.
            updateRegisterButton();
        }

        /**
         * Sets the gauge and then settles the chamber level. With a gauge map of one chamber, that
         * chamber is chosen through selectChamber. With, for example, three chambers, the chamber
         * text is cleared and the row unlocked for the user to choose. With no map or an empty
         * map, the chamber is reset through selectChamber(-1).
         */
        private void selectGauge(int gaugeId) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

            registerShotgunActivity.selectedGaugeId = gaugeId;

            if (gaugeId >= 0) {

                ArrayList<LocalizedRecord> gaugeItems;
                gaugeItems = MainApplication.getInstance().getDbHelper().getAmmunitionGauges();

                for (LocalizedRecord gaugeItem : gaugeItems) {

                    if (gaugeItem.getId() == registerShotgunActivity.selectedGaugeId) {

                        ((TextView)(getView().findViewById(R.id.textViewShotgunGauge))).setText(gaugeItem.getLocalizedName());

                        LongSparseArray<LongSparseArray<Boolean>> modelChamberMap = MainApplication.getInstance().getDbHelper().getShotgunEquipment().get(registerShotgunActivity.selectedModelId);

                        if (modelChamberMap != null) {

                            LongSparseArray<Boolean> gaugeChamberMap = modelChamberMap.get(gaugeId);

                            // size() counts every entry whatever its flag, so a map holding one
                            // chamber flagged false still takes the single-entry branch.
                            if (gaugeChamberMap != null && gaugeChamberMap.size() > 0) {

                                // A single available chamber is selected automatically
                                if (gaugeChamberMap.size() == 1) {

                                    selectChamber((int) gaugeChamberMap.keyAt(0));

                                } else {

                                    ((TextView) (getView().findViewById(R.id.textViewShotgunChamber))).setText("");
                                    getView().findViewById(R.id.imageViewShotgunChamberNext).setVisibility(View.VISIBLE);

                                    getView().findViewById(R.id.chamber).setEnabled(true);
                                }

                            } else {

                                selectChamber(-1);
                            }

                        } else {

                            selectChamber(-1);
                        }

                        // Stops at the first matching gauge. An id not found in the gauge list
                        // changes no views and leaves the chamber as it was.
                        break;
                    }
                }

            } else {

                ((TextView)(getView().findViewById(R.id.textViewShotgunGauge))).setText("");
                getView().findViewById(R.id.imageViewShotgunGaugeNext).setVisibility(View.INVISIBLE);

                getView().findViewById(R.id.gauge).setEnabled(false);

                selectChamber(-1);
            }

            updateRegisterButton();
        }

        /**
         * Sets the model and then settles the gauge level in the same way selectGauge settles the
         * chamber, so one menu choice can fill in the gauge and chamber through the nested calls.
         */
        private void selectModel(int modelId) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

            registerShotgunActivity.selectedModelId = modelId;

            if (modelId >= 0) {

                ((TextView)(getView().findViewById(R.id.textViewShotgunModel))).setText(MainApplication.getInstance().getDbHelper().getShotgunNames().get(modelId));

                LongSparseArray<LongSparseArray<Boolean>> modelChamberMap = MainApplication.getInstance().getDbHelper().getShotgunEquipment().get(modelId);

                if (modelChamberMap != null && modelChamberMap.size() != 0) {

                    // With a single gauge there is nothing to choose, so it is selected and the
                    // gauge row is locked after selectGauge has run.
                    if (modelChamberMap.size() == 1) {

                        selectGauge((int) modelChamberMap.keyAt(0));
                        getView().findViewById(R.id.imageViewShotgunGaugeNext).setVisibility(View.INVISIBLE);

                        getView().findViewById(R.id.gauge).setEnabled(false);

                    } else {

                        ((TextView)(getView().findViewById(R.id.textViewShotgunGauge))).setText("");
                        getView().findViewById(R.id.imageViewShotgunGaugeNext).setVisibility(View.VISIBLE);

                        getView().findViewById(R.id.gauge).setEnabled(true);

                        ((TextView)(getView().findViewById(R.id.textViewShotgunChamber))).setText("");
                        getView().findViewById(R.id.imageViewShotgunChamberNext).setVisibility(View.INVISIBLE);

                        getView().findViewById(R.id.chamber).setEnabled(false);

                        selectGauge((int) modelChamberMap.keyAt(0));
                    }
                } else {

                    // A model with no equipment entry resets both gauge and chamber through the -1
                    // cascade.
                    selectGauge(-1);
                }

            } else {

                ((TextView)(getView().findViewById(R.id.textViewShotgunModel))).setText("");
                selectGauge(-1);
            }

            // The nested select calls already refresh the button, so repeating it here only
            // recomputes the same state.
            updateRegisterButton();
        }

        /**
         * Hides any open keyboard using the name field's window token. It also sets the window so
         * the keyboard does not open by itself when this screen appears.
         */
        private void hideKeyboard() {

            EditText editShotgunName = getView().findViewById(R.id.editTextShotgunName);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editShotgunName.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        /**
         * Only the three ids decide this; an empty or missing name does not stop registration.
         */
        private void updateRegisterButton() {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity)getActivity();

            ((Button)getView().findViewById(R.id.buttonRegister)).setEnabled(registerShotgunActivity.selectedChamberId >= 0
                    && registerShotgunActivity.selectedGaugeId >= 0 && registerShotgunActivity.selectedModelId >= 0);
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

            return layoutInflater.inflate(R.layout.activity_register_shotgun_fragment_main, viewGroup, false);
        }

        /**
         * The form is a new instance each time it replaces the pairing fragment, so its labels are
         * rebuilt here from the activity's fields rather than from savedInstanceState.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            hideKeyboard();

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity)getActivity();

            if (registerShotgunActivity.selectedGaugeId >= 0) {

                ArrayList<LocalizedRecord> gaugeItems = MainApplication.getInstance().getDbHelper().getAmmunitionGauges();

                for (LocalizedRecord gaugeItem : gaugeItems) {

                    if (gaugeItem.getId() == registerShotgunActivity.selectedGaugeId) {

                        ((TextView) (view.findViewById(R.id.textViewShotgunGauge))).setText(gaugeItem.getLocalizedName());
                    }
                }
            }

            if (registerShotgunActivity.selectedChamberId >= 0) {

                ArrayList<LocalizedLabel> chamberItems = MainApplication.getInstance().getDbHelper().getAmmunitionSizes();

                for (LocalizedLabel chamberItem : chamberItems) {

                    if (chamberItem.getId() == registerShotgunActivity.selectedChamberId) {

                        ((TextView) (view.findViewById(R.id.textViewShotgunChamber))).setText(chamberItem.getLocalizedName());
                    }
                }
            }

            if (registerShotgunActivity.selectedModelId >= 0) {

                ((TextView)(view.findViewById(R.id.textViewShotgunModel))).setText(MainApplication.getInstance().getDbHelper().getShotgunNames().get(registerShotgunActivity.selectedModelId));
            }

            ((TextView)(view.findViewById(R.id.textViewShotgunDeviceId))).setText(registerShotgunActivity.deviceId);

            ((TextView)(view.findViewById(R.id.editTextShotgunName))).setText(registerShotgunActivity.shotgunName);

            // Runs before the text listener is attached, so the restored name set just above did
            // not pass through onTextChanged. The button state is worked out here directly
            // instead.
            updateRegisterButton();

            ((EditText)view.findViewById(R.id.editTextShotgunName)).addTextChangedListener(this);

            ((EditText)view.findViewById(R.id.editTextShotgunName)).setOnEditorActionListener(new TextView.OnEditorActionListener() { @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                { if (actionId == EditorInfo.IME_ACTION_DONE) v.setGravity(Gravity.RIGHT); return false; } });

            ((EditText)view.findViewById(R.id.editTextShotgunName)).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
                { ((TextView)v).setGravity(Gravity.LEFT); } });

            // Registering lets a long press open each row's menu, and the click listeners below
            // open the same menu on a single tap.
            registerForContextMenu(view.findViewById(R.id.gauge));
            registerForContextMenu(view.findViewById(R.id.chamber));
            registerForContextMenu(view.findViewById(R.id.model));

            view.findViewById(R.id.gauge).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
                { view.showContextMenu(); } });

            view.findViewById(R.id.chamber).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
                { view.showContextMenu(); } });

            view.findViewById(R.id.model).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view)
                { view.showContextMenu(); } });

            // Swaps the form out for the pairing fragment. The form's selections live in the
            // activity, so they are still there when Save or Cancel brings back a new form.
            view.findViewById(R.id.device).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {

                hideKeyboard();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                fragmentTransaction.replace(R.id.container, new RegisterShotgunActivity.DevicePairingFragment());
                fragmentTransaction.commit();
            }});

            // Inserts the shotgun first and only then deals with the device, so the new row id is
            // available for the link.
            view.findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {

                RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity) getActivity();

                String deviceId = registerShotgunActivity.deviceId;
                long shotgunId;

                // Uses the current session's user and gun index together with the activity's
                // selections. shotgunName may be null here when nothing was typed.
                shotgunId = MainApplication.getInstance().getDbHelper().insertUserShotgun(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getGunIndex(),
                        registerShotgunActivity.selectedModelId, registerShotgunActivity.shotgunName, registerShotgunActivity.selectedGaugeId,
                        registerShotgunActivity.selectedChamberId);

                // Link the paired device to the new shotgun, asking first when the device is already registered
                if (deviceId != null) {

                    // Scans the values of every known device name for an exact, case-sensitive
                    // match with the paired id.
                    boolean existent = false;

                    LongSparseArray<String> shotgunDevices = MainApplication.getInstance().getDbHelper().getDeviceNames();

                    for(int indx = 0; indx < shotgunDevices.size(); indx++) {
                        if (deviceId.equals(shotgunDevices.valueAt(indx))) {
                            existent = true;
                            break;
                        }
                    }

                    // Both answers finish with RESULT_OK because the shotgun is already inserted.
                    // Yes links the device anyway, and No leaves the new shotgun without a device.
                    if (existent) {

                        new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.shotgun_already_resistered)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity)getActivity();
                                    // Reads deviceId and pairingOffset from the activity when the
                                    // button is clicked, not from the copies taken when Register
                                    // was pressed.
                                    MainApplication.getInstance().getDbHelper().setShotgunDevice(ShootingSession.getInstance().getUserId(), shotgunId, registerShotgunActivity.deviceId,
                                            registerShotgunActivity.pairingOffset);

                                    dialog.dismiss();
                                    getActivity().setResult(RESULT_OK);
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    getActivity().setResult(RESULT_OK);
                                    getActivity().finish();
                                }
                            })
                            .create().show();

                        // The return keeps the code below from finishing the activity before the
                        // dialog is answered.
                        return;
                    }

                    // A device not yet known is linked without asking.
                    MainApplication.getInstance().getDbHelper().setShotgunDevice(ShootingSession.getInstance().getUserId(), shotgunId, registerShotgunActivity.deviceId,
                            registerShotgunActivity.pairingOffset);
                }

                getActivity().setResult(RESULT_OK);
                getActivity().finish();

            }});
        }

        /**
         * Dispatches on the group id given in the add methods, and the item id is the model, gauge
         * or chamber id itself.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {

            switch (item.getGroupId()) {

                case R.id.gauge:

                    selectGauge(item.getItemId());
                    break;

                case R.id.chamber:

                    selectChamber(item.getItemId());
                    break;

                case R.id.model:

                    selectModel(item.getItemId());
                    break;
            }

            // Already done inside each select method; an item from an unknown group reaches only
            // this refresh.
            updateRegisterButton();

            return super.onContextItemSelected(item);
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * The menu is rebuilt every time it opens, so its entries and checkmark follow the current
         * selection.
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

            switch (view.getId()) {

                case R.id.gauge:

                    addGaugeItems(contextMenu);
                    break;

                case R.id.chamber:

                    addChamberItems(contextMenu);
                    break;

                case R.id.model:

                    addModelItems(contextMenu);
                    break;
            }
        }

        /**
         * Stores the trimmed name but aligns by the raw length, so a name of only spaces is
         * aligned left while stored as "".
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            RegisterShotgunActivity registerShotgunActivity = (RegisterShotgunActivity)getActivity();

            registerShotgunActivity.shotgunName = s.toString().trim();

            if (s.length() > 0) {

                ((TextView)(getView().findViewById(R.id.editTextShotgunName))).setGravity(Gravity.LEFT);

            } else {

                ((TextView)(getView().findViewById(R.id.editTextShotgunName))).setGravity(Gravity.RIGHT);
            }

            updateRegisterButton();
        }
    }

    /**
     * Stays in front only while the user pairs a device. It hands its result to the activity's
     * deviceId and pairingOffset and then swaps the form back in.
     */
    public static class DevicePairingFragment extends Fragment implements TextWatcher {

        /**
         * One receiver instance per fragment, registered in onResume and unregistered in onPause.
         */
        private PairingReceiver pairingReceiver = new PairingReceiver();

        class PairingReceiver extends BroadcastReceiver {

            /**
             * Shows the broadcast's name and address in the field. That setText fires
             * onTextChanged, which decides whether Save is enabled.
             */
            @Override
            public void onReceive(Context context, Intent i) {

                ((EditText)(getView().findViewById(R.id.editTextDeviceSerialNumber))).setText(i.getStringExtra("name") + " (" + i.getStringExtra("address") + ")");

                // A broadcast without the extra gives 0, which shows no dialog and keeps the
                // current offset.
                int number = i.getIntExtra("number", 0);

                // The offset is applied only if the user confirms. Answering No resets it to 0
                // even if an earlier broadcast had set one.
                if (number > 0) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.pairing_offset)
                            .setCancelable(false)
                            .setMessage(String.format(getResources().getString(R.string.pairing_offset_fmt), number))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((RegisterShotgunActivity)getActivity()).pairingOffset = number;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((RegisterShotgunActivity)getActivity()).pairingOffset = 0;
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        }

        /**
         * Uses the serial number field's window token, since this fragment has no name field.
         */
        private void hideKeyboard() {

            EditText editDeviceSerialNumber = getView().findViewById(R.id.editTextDeviceSerialNumber);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editDeviceSerialNumber.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        @Override
        public void onStop() {

            super.onStop();
        }

        /**
         * Marks DinemaService inactive and stops it unless a shooting session is running, so a
         * running session keeps the service.
         */
        @Override
        public void onPause() {

            super.onPause();

            MainApplication.getInstance().setDinemaActive(false);

            if (ShootingSession.getInstance().isRunning() == false)
                getActivity().stopService(new Intent(getActivity(), DinemaService.class));

            // The catch covers the case where onResume took the location-off branch and never
            // registered the receiver.
            try {

                getActivity().unregisterReceiver(pairingReceiver);

            } catch (IllegalArgumentException e) {

                Timber.e(e);
            }
        }

        @Override
        public void onResume() {

            super.onResume();

            // The service and receiver start only when location is on; otherwise the user is asked
            // to enable it.
            if (MediaUtils.isLocationEnabled(getActivity())) {

                MainApplication.getInstance().setDinemaActive(true);

                getActivity().startService(new Intent(getActivity(), DinemaService.class));

                // Only broadcasts with this exact action string reach the receiver.
                getActivity().registerReceiver(pairingReceiver, new IntentFilter("com.norvolia.android.gunpod2.event"));

            } else {

                // Both answers finish the activity, so the form and its selections are dropped.
                // The positive answer opens the location settings first.
                MediaUtils.showConfirmDialog(getActivity(), R.string.location_is_needed_for_bluetooth,
                        (dialog, which) -> {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            getActivity().finish();
                        },
                        (dialog, which) -> {
                            getActivity().finish();
                        });
            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

            return layoutInflater.inflate(R.layout.activity_register_shotgun_fragment_device_pairing, viewGroup, false);
        }

        /**
         * Adds a cancel action, shown only because onViewCreated calls setHasOptionsMenu.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

            menuInflater.inflate(R.menu.cancel, menu);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            // Turns on the options menu so the cancel action appears while this fragment is in
            // front.
            setHasOptionsMenu(true);

            // Keeps the keyboard closed when the pairing screen first appears.
            hideKeyboard();

            ((EditText)view.findViewById(R.id.editTextDeviceSerialNumber)).addTextChangedListener(this);

            // Save returns to the form with the stripped text as the device id. For example,
            // "Beretta GunPodII (ABC123DEF456)" is stored as "ABC123DEF456".
            view.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    hideKeyboard();

                    ((RegisterShotgunActivity)getActivity()).deviceId = ((EditText)getView().findViewById(R.id.editTextDeviceSerialNumber)).getText().toString().trim().replace("Beretta GunPodII", "").replace(" (", "").replace(")", "");

                    // The replacing form rebuilds its labels, including the new device id, from
                    // the activity's fields in its own onViewCreated.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                    fragmentTransaction.replace(R.id.container, new RegisterShotgunActivity.ShotgunFormFragment());
                    fragmentTransaction.commit();
                }
            });
        }

        /**
         * Cancel returns to the form without touching deviceId or pairingOffset. Any offset
         * already accepted in the dialog stays set.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            if (item.getItemId() == R.id.action_cancel) {

                hideKeyboard();

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.replace(R.id.container, new RegisterShotgunActivity.ShotgunFormFragment());
                fragmentTransaction.commit();
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * Save is enabled only when the stripped text is exactly 12 characters. So a 12-character
         * id typed directly, such as ABC123DEF456, passes, while an 11-character one keeps Save
         * disabled.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The text is trimmed here as when it is saved, so surrounding spaces do not count.
            String text = ((EditText)getView().findViewById(R.id.editTextDeviceSerialNumber)).getText().toString().trim();

            // Only the bare 12-character serial number remains once the device label is stripped
            text = text.replace("Beretta GunPodII", "").replace(" (", "").replace(")", "");

            ((Button) getView().findViewById(R.id.buttonSave)).setEnabled(text.length() == 12);
        }
    }
}
