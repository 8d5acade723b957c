/*
 * Builds the screen where the user sets up a new shooting session: a session type picked from a
 * context menu, an optional title and notes, and a list of the user's registered shotguns with
 * their ammunition. The shotgun list is rebuilt from the database by populateShotguns, and each
 * row's selection and ammunition choice is kept in shotgunSelections across rebuilds. Tapping a
 * row, or newly checking it, opens AmmunitionActivity with request code 3, and the register button
 * opens RegisterShotgunActivity with code 4. onActivityResult writes those results back and
 * redraws the list, and passes any other request code on to the host SessionFragment. The start
 * button begins the session through ShootingSession, adds one DeviceSession per checked shotgun,
 * then replaces this fragment with SessionMainFragment.
 */
package com.norvolia.android.beretta.gunpod2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.collection.LongSparseArray;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.LocalizedRecord;
import com.norvolia.android.beretta.gunpod2.database.LocalizedOption;
import com.norvolia.android.beretta.gunpod2.database.LocalizedLabel;
import com.norvolia.android.beretta.gunpod2.database.LocalizedChoice;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;
import com.norvolia.android.beretta.gunpod2.database.LocalizedKind;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the form state in fields that the listeners write and the start button reads, so the
 * values outlive the redraws of the shotgun rows.
 */
public class SessionCreateFragment extends Fragment {

  /**
   * Item id of the chosen session-type menu entry, which is the session type's database id; 0
   * until the user picks one.
   */
  private int selectedSessionType = 0;
  /**
   * Updated on every keystroke by the title watcher; null or empty makes the start button build a
   * title from the current date and time.
   */
  private String sessionTitle = null;
  private String sessionNotes = null;
  /** Contains shotguns and settings (load, type) for each of them */
  private LongSparseArray<Map<String, Object>> shotgunSelections = new LongSparseArray<>();
  private ShotgunCheckListener checkListener = new ShotgunCheckListener();
  private ShotgunItemClickListener itemClickListener = new ShotgunItemClickListener();
  /**
   * Receives the activity results this fragment doesn't handle itself, and is handed on to
   * SessionMainFragment when the session starts.
   */
  private SessionFragment host = null;

  /**
   * Registers itself with the host at once, so the host knows this fragment is its secondary one
   * before any view exists.
   */
  public SessionCreateFragment(SessionFragment host) {
    this.host = host;
    host.setSecondarySessionFragment(this);
  }

  /**
   * Used when the system re-creates the fragment: a fresh SessionFragment relays the results, as
   * the one it was built with did.
   */
  public SessionCreateFragment() {
    this(new SessionFragment());
  }

  /**
   * Re-reads the user's shotguns and rebuilds both the row views and shotgunSelections, carrying
   * over each shotgun's earlier map, and with it its enabled state and ammunition choice. Shotguns
   * no longer in the database drop out because only ids from the fresh query are copied into the
   * new array.
   */
  private void populateShotguns(View view) {

    LongSparseArray<String> shotguns =
        MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false);

    ViewGroup root = (ViewGroup) view.findViewById(R.id.shotguns);

    // clear up the shotguns, keeping the last child
    for (int n = 1; n < root.getChildCount(); ) {
      root.removeViewAt(0);
    }

    LongSparseArray<Map<String, Object>> newShotgunSelections = new LongSparseArray<>();

    int cnt = shotguns.size();

    TextView notes = (TextView) view.findViewById(R.id.textViewSessionNotes);

    if (cnt == 0) {
      notes.setText(R.string.session_register_shotgun_notes);
    } else { // cnt > 0
      notes.setText(R.string.session_select_shotgun_notes);

      for (int s = 0; s < shotguns.size(); s++) {
        long sid = shotguns.keyAt(s);

        Map<String, Object> shotgun = MainApplication.getInstance().getDbHelper()
            .getUserShotgunDetails(ShootingSession.getInstance().getUserId(), sid);
        // An existing map is reused as is, so a shotgun's ammunition choice survives a redraw;
        // gauge and size are read from the database only for a shotgun seen for the first time.
        Map<String, Object> selection = shotgunSelections.get(sid, null);
        if (selection == null) {
          selection = new HashMap<>();
          selection.put("name", shotguns.get(sid));
          selection.put("id_gauge", shotgun.get("id_gauge"));
          selection.put("id_size", shotgun.get("id_size"));
          selection.put("id_load", null);
          selection.put("id_type", null);
        }

        Map<String, Object> oldSelection = shotgunSelections.get(sid, null);
        // A lone shotgun starts checked, so with one registered gun the user can press start at
        // once; with two or more every new row starts unchecked.
        boolean enabled = shotguns.size() == 1; // enabled if only 1 shotgun
        if (oldSelection != null && (oldSelection.containsKey("enabled"))) {
          enabled = (boolean) oldSelection.get("enabled");
        }
        selection.put("enabled", enabled);

        newShotgunSelections.put(sid, selection);
      }

      // now update
      shotgunSelections = newShotgunSelections;

      // Second pass builds the views only after the new selections are in place, since the check
      // listener reads shotgunSelections.
      for (int s = 0; s < shotgunSelections.size(); s++) {
        long lid = shotgunSelections.keyAt(s);
        Map<String, Object> selectedShotgun = shotgunSelections.valueAt(s);

        View sgview =
            getActivity().getLayoutInflater().inflate(R.layout.selectable_shotgun, null);

        if (sgview != null) {

          // The parts are joined as gauge, size, type, load, each after the first prefixed with ",
          // "; e.g. with no gauge but a size and a load, the text starts with ", " followed by the
          // size name.
          String details = "";
          Long idg = (Long) selectedShotgun.get("id_gauge");
          if (idg != null) {
            for (LocalizedRecord g : MainApplication.getInstance().getDbHelper().getAmmunitionGauges()) {
              if (g.getId() == idg) {
                details += g.getLocalizedName();
              }
            }
          }

          Long idz = (Long) selectedShotgun.get("id_size");
          if (idz != null) {
            for (LocalizedLabel g : MainApplication.getInstance().getDbHelper().getAmmunitionSizes()) {
              if (g.getId() == idz) {
                details += ", " + g.getLocalizedName();
              }
            }
          }

          Long idt = (Long) selectedShotgun.get("id_type");
          if (idt != null) {
            for (LocalizedChoice g : MainApplication.getInstance().getDbHelper().getAmmunitionTypes()) {
              if (g.getId() == idt) {
                details += ", " + g.getLocalizedName();
              }
            }
          }

          Long idl = (Long) selectedShotgun.get("id_load");
          if (idl != null) {
            for (LocalizedOption g : MainApplication.getInstance().getDbHelper().getAmmunitionLoads()) {
              if (g.getId() == idl) {
                details += ", " + g.getLocalizedName();
              }
            }
          }

          ((TextView) sgview.findViewById(R.id.textViewShotgunName))
              .setText((String) selectedShotgun.get("name"));
          ((TextView) sgview.findViewById(R.id.textViewShotgunInfo)).setText(details);

          // The listener is attached before setChecked, so restoring a checked state fires
          // onCheckedChanged. The map already holds the same enabled value, so the "newly
          // selected" test fails: the start button is enabled but no ammunition screen opens.
          CompoundButton c = (CompoundButton) sgview.findViewById(R.id.check);
          c.setTag(lid);
          c.setOnCheckedChangeListener(checkListener);
          c.setFocusable(false);
          c.setChecked((boolean) selectedShotgun.get("enabled"));

          View content = sgview.findViewById(R.id.content);

          content.setTag(lid);

          content.setOnClickListener(itemClickListener);

          // Inserting at childCount - 1 keeps the kept last child at the bottom of the list.
          root.addView(sgview, root.getChildCount() - 1);
        }
        sgview.setTag(lid);
      }
    }
  }

  /**
   * Keeps the row's "enabled" flag and the start button in step with the check boxes, and opens
   * the ammunition screen when a row goes from unchecked to checked.
   */
  private class ShotgunCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

      alignFieldsRight();

      // The old value must be read before the put below overwrites it, as it tells a fresh
      // selection from a restored one.
      Object old = shotgunSelections.get((Long) buttonView.getTag()).get("enabled"); // old state
      shotgunSelections.get((Long) buttonView.getTag()).put("enabled", isChecked);

      if (isChecked) {
        getView().findViewById(R.id.buttonStart).setEnabled(true);
        if ((old != null) && (!((boolean) old))) { // newly selected, invoke the options
          long oid = (Long) buttonView.getTag();
          Map<String, Object> omap = shotgunSelections.get(oid);

          if (omap != null) { // options
            // Request code 3 comes back to onActivityResult, which stores the chosen type and load
            // for the id sent here; -1 stands for no choice yet.
            startActivityForResult(
                new Intent(getActivity(), AmmunitionActivity.class)
                    .putExtra("id", oid)
                    .putExtra("id_load", (omap.get("id_load") == null) ? -1 : (long) omap.get("id_load"))
                    .putExtra("id_type", (omap.get("id_type") == null) ? -1 : (long) omap.get("id_type")),
                3);
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
          }
        }
      } else {
        // keep start button enabled only while some shotgun is selected
        for (int i = 0; i < shotgunSelections.size(); i++) {
          Map<String, Object> m = shotgunSelections.valueAt(i);
          if (m.containsKey("enabled") && ((boolean) m.get("enabled"))) {
            getView().findViewById(R.id.buttonStart).setEnabled(true);
            return;
          }
        }
        getView().findViewById(R.id.buttonStart).setEnabled(false);
      }
    }
  }

  /**
   * Tapping a row's content area opens the ammunition screen for that shotgun whether or not it is
   * checked.
   */
  private class ShotgunItemClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      long oid = (Long) v.getTag();
      Map<String, Object> omap = shotgunSelections.get(oid);

      alignFieldsRight();

      if (omap != null) { // options
        startActivityForResult(
            new Intent(getActivity(), AmmunitionActivity.class)
                .putExtra("id", oid)
                .putExtra("id_load", (omap.get("id_load") == null) ? -1 : (long) omap.get("id_load"))
                .putExtra("id_type", (omap.get("id_type") == null) ? -1 : (long) omap.get("id_type")),
            3);
        getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
      }
    }
  }

  /**
   * Hides the keyboard for both text fields and sets the window's soft input mode so it stays
   * hidden.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getView().findViewById(R.id.editTextSessionTitle).getWindowToken(), 0);
    imm.hideSoftInputFromWindow(getView().findViewById(R.id.editTextSessionNotes).getWindowToken(), 0);
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  /**
   * Shows both text fields right-aligned, which is their resting look when not being edited, and
   * hides the keyboard; called before every other action on the screen.
   */
  private void alignFieldsRight() {
    ((EditText) getView().findViewById(R.id.editTextSessionTitle)).setGravity(Gravity.RIGHT);
    ((EditText) getView().findViewById(R.id.editTextSessionNotes)).setGravity(Gravity.RIGHT);
    hideKeyboard();
  }

  // extends Fragment

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_session_create, container, false);
  }

  /**
   * Code 4 (shotgun registered) and code 3 (ammunition chosen) are handled here; any other code
   * goes to the host, and the superclass is called in every case.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("FragmentSessionCreate", "Request:" + requestCode + " result:" + resultCode);

    switch (requestCode) {
      case 4: // shotgun registered
        if (Activity.RESULT_OK == resultCode) {
          populateShotguns(getView());
        }
        break;
      case 3: // selected ammunition
        if (Activity.RESULT_OK == resultCode) {
          if (null != data) {
            Map<String, Object> map =
                shotgunSelections.get(data.getLongExtra("id", -1));
            if (map != null) {
              // If the result lacks an extra, the stored value is kept; when that stored value was
              // null, -1 is written instead.
              map.put("id_type", data.getLongExtra("id_type",
                      map.get("id_type") == null ? -1 : (long) map.get("id_type")));
              map.put("id_load", data.getLongExtra("id_load",
                      map.get("id_load") == null ? -1 : (long) map.get("id_load")));
            }
          }
          populateShotguns(getView());
        }
        break;
      // Exceptions from the host are caught and printed, so a failure there doesn't escape this
      // callback.
      default:
        try {
          host.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The activity must be a MainActivity, or this cast throws.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ((MainActivity) activity).setSectionTitle(activity.getString(R.string.title_session), ActionBar.NAVIGATION_MODE_STANDARD);
  }

  /**
   * Wires all listeners, starts the start button disabled, then fills the shotgun list; this order
   * lets populateShotguns enable the button when a checked row is restored.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // set session type
    registerForContextMenu(view.findViewById(R.id.session_type));
    view.findViewById(R.id.session_type)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            alignFieldsRight();
            v.showContextMenu();
          }
        });

    // Both text fields follow the same rule: left-aligned while typed into or tapped,
    // right-aligned once done is pressed or focus is lost.
    EditText et = ((EditText) view.findViewById(R.id.editTextSessionTitle));
    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          v.setGravity(Gravity.RIGHT);
        }
        // Returning false lets the editor's default handling of the action, such as closing the
        // keyboard, still happen.
        return false;
      }
    });
    et.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((TextView) v).setGravity(Gravity.LEFT);
      }
    });
    et.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        et.setGravity(Gravity.LEFT);
        // The field value is kept in sessionTitle so the start button can read it without querying
        // the view.
        sessionTitle = s.toString();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          et.setGravity(Gravity.RIGHT);
        }
      }
    });

    EditText et2 = (EditText) view.findViewById(R.id.editTextSessionNotes);
    et2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          v.setGravity(Gravity.RIGHT);
        }
        return false;
      }
    });
    et2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((TextView) v).setGravity(Gravity.LEFT);
      }
    });
    et2.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        et2.setGravity(Gravity.LEFT);
        sessionNotes = s.toString();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    et2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          et2.setGravity(Gravity.RIGHT);
        }
      }
    });

    // Request code 4 makes onActivityResult redraw the list when a new shotgun is saved.
    getView().findViewById(R.id.buttonRegister)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            alignFieldsRight();
            startActivityForResult(
                new Intent(SessionCreateFragment.this.getActivity(), RegisterShotgunActivity.class),
                4);
          }
        });


    // Disabled until a row is checked; the check listener toggles it afterwards.
    getView().findViewById(R.id.buttonStart).setEnabled(false);
    getView().findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
      @Override
      @SuppressLint("SimpleDateFormat")
      public void onClick(View v) {
        if (!MediaUtils.isBluetoothEnabled() || !MediaUtils.isLocationEnabled(SessionCreateFragment.this.getActivity())) {
          MediaUtils.showAlertDialog(SessionCreateFragment.this.getActivity(), R.string.check_if_location_bluetooth_are_enabled, null);
        }

        alignFieldsRight();

        // An empty title is replaced by the session_title_fmt string filled with the current date
        // and then the current time, each formatted by its own pattern from resources.
        if ((sessionTitle == null) || (sessionTitle.length() == 0)) {
          SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.date_format));
          SimpleDateFormat tf = new SimpleDateFormat(getResources().getString(R.string.time_format));
          String d = df.format(new Date(System.currentTimeMillis()));
          String t = tf.format(new Date(System.currentTimeMillis()));

          sessionTitle = String.format(getActivity().getResources().getString(R.string.session_title_fmt), d, t);
        }

        // Devices are added only after beginSession succeeds, and only for enabled rows.
        if (ShootingSession.getInstance().beginSession(selectedSessionType, sessionTitle, sessionNotes)) {
          for (int i = 0; i < shotgunSelections.size(); i++) {
            Map<String, Object> shotgun = shotgunSelections.valueAt(i);
            long shotgunId = shotgunSelections.keyAt(i);
            if (shotgun != null) {
              Object o = shotgun.get("enabled");
              // Only rows whose "enabled" flag is true become equipment; unchecked rows are
              // ignored even if ammunition was chosen.
              if ((o != null) && ((boolean) o)) {
                // A shotgun without gauge, size, load or type gets 0 for it.
                long gauge = (shotgun.get("id_gauge") == null) ? 0 : (long) shotgun.get("id_gauge");
                long load = (shotgun.get("id_load") == null) ? 0 : (long) shotgun.get("id_load");
                long size = (shotgun.get("id_size") == null) ? 0 : (long) shotgun.get("id_size");
                long type = (shotgun.get("id_type") == null) ? 0 : (long) shotgun.get("id_type");
                ShootingSession.getInstance().addEquipment(
                    new DeviceSession(shotgunId, gauge, size, type, load));
              }
            }
          }

          // Called after all equipment is added, so the session starts with its full device list.
          ShootingSession.getInstance().startSession();

          FragmentTransaction ft = SessionCreateFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
          ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
          // The host is passed on so that SessionMainFragment can take over relaying results; the
          // "main" tag names the new fragment in the container.
          ft.replace(R.id.container, new SessionMainFragment(host), "main");
          ft.commit();
        }
      }
    });

    hideKeyboard();

    populateShotguns(view);
  }

  /**
   * Only items from the session_type group are handled; the item id becomes the session type and
   * its title is shown in the form.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (item.getGroupId() == R.id.session_type) {
      selectedSessionType = item.getItemId();
      ((TextView) getView().findViewById(R.id.textViewSessionType)).setText(item.getTitle());
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the session-type menu fresh each time it opens, from the database's session types.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    alignFieldsRight();

    if (v.getId() == R.id.session_type) {
      for (LocalizedKind p : MainApplication.getInstance().getDbHelper().getSessionTypes()) {
          // Types with a null or empty localized name are left out, so they can't be chosen.
          if ((p.getLocalizedName() != null) && (p.getLocalizedName().length() > 0)) {
            menu.add(R.id.session_type,
                p.getId(), 0,
                p.getLocalizedName());
          }
      }
    }
  }
}
