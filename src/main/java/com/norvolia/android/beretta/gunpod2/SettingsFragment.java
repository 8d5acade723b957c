/*
 * Builds the settings screen: after the layout is inflated, onViewCreated loads each stored value
 * from the default shared preferences into its widget, then attaches a listener that writes
 * changes back with commit, so the preferences rather than fields hold the screen's state. The map
 * type is chosen through a context menu whose selection updates both the label and the stored
 * value. The shotgun row opens one of two activities, and onActivityResult refreshes the shotgun
 * count from the database when either returns successfully. A button emails the database file
 * through a chooser, and the fake-location checkbox also starts or stops a service besides saving
 * its flag.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.io.File;

public class SettingsFragment extends Fragment  {

    /**
     * Builds an ACTION_SEND intent that attaches gunpod2.db from the app's external files
     * directory as a stream, with a fixed recipient and subject, and lets the user pick the mail
     * app through a chooser; any exception thrown while building or starting it is printed and
     * swallowed, so a failure leaves the screen unchanged.
     */
    private void sendDatabase() {
        try {
            File sourceLocation = new File(MainApplication.getInstance().getExternalFilesDir(null)  + "/gunpod2.db");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            String to[] = {"devteam@mail.example"};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            // The stream Uri is formed by prefixing the absolute path with the file scheme.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+sourceLocation.getAbsolutePath()));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GunPod2 Database (Android device)");

            startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_main, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 match the two activities the shotgun row launches and both refresh
        // the total the same way, only on RESULT_OK, so a cancelled screen keeps the old count;
        // any other code is ignored.
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    TextView textView = (TextView)getView().findViewById(R.id.textViewTotalShotguns);
                    // Only the size of the list returned for the current session user is used, so
                    // three registered names show "3".
                    int shotgunCount = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false).size();
                    textView.setText(String.valueOf(shotgunCount));
                }
                break;
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    TextView textView = (TextView)getView().findViewById(R.id.textViewTotalShotguns);
                    int shotgunCount = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false).size();
                    textView.setText(String.valueOf(shotgunCount));
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // after super.onAttach and before the title is set.
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(activity.getString(R.string.title_settings), ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Debug settings are hidden
        view.findViewById(R.id.debugSettings).setVisibility(View.GONE);

        try {
            // Looks up the app's own package to append " v" plus its versionName to the debug
            // title; if the lookup fails the exception is only printed and the label keeps its
            // layout text.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getApplication().getPackageName(), 0);
            ((TextView) view.findViewById(R.id.textViewDebug)).setText(getResources().getString(R.string.setting_debug_title)+
                    " v" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView mapVisualization = (TextView) view.findViewById(R.id.textViewMapVisualization);
        // The stored map type is a view resource id, not an index; with nothing stored the
        // satellite label is shown, and a stored id that matches none of the three cases leaves
        // the label's layout text.
        switch (preferences.getInt("map.type", R.id.satellite)) {
            case R.id.normal:
                mapVisualization.setText(R.string.setting_map_standard);
                break;
            case R.id.hybrid:
                mapVisualization.setText(R.string.setting_map_hybrid);
                break;
            case R.id.satellite:
                mapVisualization.setText(R.string.setting_map_satellite);
                break;
        }

        View mapVisualizationLayout = view.findViewById(R.id.mapVisualization);
        // Registering the row for a context menu and calling showContextMenu on click makes a
        // plain tap open the map menu built in onCreateContextMenu.
        registerForContextMenu(mapVisualizationLayout);
        mapVisualizationLayout.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               v.showContextMenu();
           }
        });

        TextView textViewEmergencyPhone = (TextView) view.findViewById(R.id.textViewEmergencyPhone);
        // Without a stored number the label shows the default string resource, which the dialog
        // below also falls back to.
        textViewEmergencyPhone.setText(preferences.getString("emergency.phone", getResources().getString(R.string.setting_emergency_phone_default)));
        view.findViewById(R.id.emergencyNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.alert_dialog_phone, null);
                final EditText editText = (EditText) dialogView.findViewById(R.id.editTextInput);
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setCustomTitle(null);
                dlgAlert.setCancelable(true);
                dlgAlert.setView(dialogView);
                final AlertDialog alertDialog = dlgAlert.create();
                // The input is filled from preferences at click time, so it shows the last saved
                // number rather than the value read when the view was created.
                editText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("emergency.phone", getResources().getString(R.string.setting_emergency_phone_default)));
                dialogView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          alertDialog.dismiss();
                      }
                });
                dialogView.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          String phoneNumber = editText.getText().toString().trim();
                          // Trimmed input shorter than two characters, including empty, is neither
                          // saved nor shown, but the dialog still closes; for example "  5 " trims
                          // to "5" and is dropped, while "112" is committed and displayed.
                          if (phoneNumber.length() > 1) {
                              PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("emergency.phone", phoneNumber).commit();
                              // The label is looked up again from the fragment's current view when
                              // Done is pressed.
                              TextView textViewEmergencyPhone = (TextView) getView().findViewById(R.id.textViewEmergencyPhone);
                              textViewEmergencyPhone.setText(phoneNumber);
                          }
                          alertDialog.dismiss();
                      }
                });
                alertDialog.show();
            }
        });

        view.findViewById(R.id.shotguns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination depends on the current count for the session user: zero names
                // opens RegisterShotgunActivity with request code 1, otherwise
                // RegisteredShotgunsActivity with code 2, and onActivityResult handles both codes.
                boolean noShotguns = 0 == MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false).size();
                int requestCode;
                Intent intent;

                if (noShotguns) {
                    requestCode = 1;
                    intent = new Intent(getActivity(), RegisterShotgunActivity.class);
                } else {
                    requestCode = 2;
                    intent = new Intent(getActivity(), RegisteredShotgunsActivity.class);
                }

                startActivityForResult(intent, requestCode);
            }
        });


        view.findViewById(R.id.buttonSendDatabase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to sendDatabase, which handles its own failures.
                sendDatabase();
            }
        });

        CompoundButton synchronizationSwitch = (CompoundButton)view.findViewById(R.id.switchSynchronization);
        // The checked state is set before the listener is attached so loading the stored value
        // does not write it straight back; every switch and checkbox below keeps the same order.
        // Synchronization defaults to on.
        synchronizationSwitch.setChecked(preferences.getBoolean("enable.synchronization", true));
        synchronizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("enable.synchronization", isChecked).commit();
            }
        });

        CompoundButton dataProcessingSwitch = (CompoundButton)view.findViewById(R.id.switchDataProcessing);
        // Data processing also defaults to on when nothing is stored.
        dataProcessingSwitch.setChecked(preferences.getBoolean("enable.dataprocessing", true));
        dataProcessingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("enable.dataprocessing", isChecked).commit();
            }
        });

        // Quality is stored as 0, 1 or 2 for low, medium and high, defaulting to 1 (medium); any
        // other stored value leaves none of the three buttons checked by this code.
        int imageQuality = preferences.getInt("image.quality", 1);
        switch (imageQuality) {
            case 0:
                ((CompoundButton)view.findViewById(R.id.radioButtonLowResolution)).setChecked(true);
                break;
            case 1:
                ((CompoundButton)view.findViewById(R.id.radioButtonMediumResolution)).setChecked(true);
                break;
            case 2:
                ((CompoundButton)view.findViewById(R.id.radioButtonHighResolution)).setChecked(true);
                break;
        }

        ((CompoundButton)view.findViewById(R.id.radioButtonLowResolution)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the change to checked is stored; the callback with false for a button being
                // unchecked is ignored, so it cannot overwrite the value just written by the newly
                // checked one.
                if (isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("image.quality", 0).commit();
                }
            }
        });

        ((CompoundButton)view.findViewById(R.id.radioButtonMediumResolution)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Stores 1, the same value used as the default when reading.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("image.quality", 1).commit();
                }
            }
        });

        ((CompoundButton)view.findViewById(R.id.radioButtonHighResolution)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Stores 2, which the switch above maps back to the high-resolution button.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("image.quality", 2).commit();
                }
            }
        });

        CompoundButton gpsFiler = (CompoundButton) view.findViewById(R.id.switchGpsFiler);
        // The GPS filter defaults to off.
        gpsFiler.setChecked(preferences.getBoolean("gps.filter", false));
        gpsFiler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("gps.filter", isChecked).commit();
            }
        });

        CompoundButton dataSync = (CompoundButton) view.findViewById(R.id.switchDataSync);
        // Mobile sync defaults to off.
        dataSync.setChecked(preferences.getBoolean("mobile.sync", false));
        dataSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mobile.sync", isChecked).commit();
            }
        });

        CompoundButton dataShare = (CompoundButton) view.findViewById(R.id.switchDataShare);
        // Mobile share defaults to off.
        dataShare.setChecked(preferences.getBoolean("mobile.share", false));
        dataShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("mobile.share", isChecked).commit();
            }
        });

        ((CompoundButton) view.findViewById(R.id.checkBoxSimulateShot)).setChecked(preferences.getBoolean("debug.simulateshot", false));
        ((CompoundButton) view.findViewById(R.id.checkBoxSimulateShot)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("debug.simulateshot", isChecked).commit();
            }
        });

        ((CompoundButton) view.findViewById(R.id.checkBoxFakeGPSLocations)).setChecked(preferences.getBoolean("debug.fakelocation", false));
        ((CompoundButton) view.findViewById(R.id.checkBoxFakeGPSLocations)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saves the flag first, because the start or stop decision below reads it back
                // from preferences.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("debug.fakelocation", isChecked).commit();

                // commit is synchronous, so reading the key back through the application context
                // returns the value just written, which equals isChecked.
                boolean fakeGPSActive = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication()).getBoolean("debug.fakelocation", false);
                if (fakeGPSActive) {
                    // The start request is delivered as ACTION_START in the "action" extra of a
                    // startService intent.
                    getActivity().getApplication().startService(new Intent(getActivity().getApplication(), FakeGPSService.class).putExtra("action", FakeGPSService.ACTION_START));
                } else {
                    try {
                        // Stopping sends ACTION_STOP through startService, blocks the calling
                        // thread for one second, then calls stopService, so the stop action is
                        // sent before the service is stopped; any exception, including an
                        // interrupted sleep, is printed and ignored.
                        getActivity().getApplication().startService(new Intent(getActivity().getApplication(), FakeGPSService.class).putExtra("action", FakeGPSService.ACTION_STOP));
                        Thread.sleep(1000 /* a second */);
                        getActivity().getApplication().stopService(new Intent(getActivity().getApplication(), FakeGPSService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        TextView textViewTotalShotguns = (TextView)view.findViewById(R.id.textViewTotalShotguns);
        // Shows the starting count with the same query that onActivityResult repeats after the
        // shotgun screens return.
        int shotgunCount = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false).size();
        textViewTotalShotguns.setText(String.valueOf(shotgunCount));

        ((CompoundButton) view.findViewById(R.id.checkBoxForceSynchronization)).setChecked(preferences.getBoolean("debug.force.synchronization", false));
        ((CompoundButton) view.findViewById(R.id.checkBoxForceSynchronization)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Like the other debug checkboxes, only the preference is written; nothing else
                // reacts here.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("debug.force.synchronization", isChecked).commit();
            }
        });

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        TextView mapVisualization = (TextView) getView().findViewById(R.id.textViewMapVisualization);
        // Each action stores the map view id that onViewCreated reads back, so the ids here and
        // the cases there must stay in step; unrecognised items go to the superclass, whose result
        // says whether they were handled.
        switch (item.getItemId()) {
            case R.id.action_standard:
                mapVisualization.setText(R.string.setting_map_standard);
                preferences.edit().putInt("map.type", R.id.normal).commit();
                return true;
            case R.id.action_satellite:
                mapVisualization.setText(R.string.setting_map_satellite);
                preferences.edit().putInt("map.type", R.id.satellite).commit();
                return true;
            case R.id.action_hybrid:
                mapVisualization.setText(R.string.setting_map_hybrid);
                preferences.edit().putInt("map.type", R.id.hybrid).commit();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same setting_map menu is inflated for any registered view; in this code only the map
        // visualization row is registered.
        getActivity().getMenuInflater().inflate(R.menu.setting_map, menu);
    }
}
