/*
 * Lets the user pick an ammunition type and an ammunition load from two radio groups, and returns
 * the choice to the caller. onCreate reads the caller's "id", "id_type" and "id_load" extras, each
 * -1 when absent. It then sets listeners that copy the checked button's tag into selectedType or
 * selectedLoad. Next it labels and tags five buttons per group from the first five database
 * entries and checks the one whose id matches the incoming selection. The done action sends all
 * three values back with RESULT_OK, while the up button just finishes. Both exits play the same
 * slide animation.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public class AmmunitionActivity extends AppCompatActivity {
	/**
	 * Passed back unchanged; nothing in this activity edits it.
	 */
	private long selectedId = -1;
	private long selectedType = -1;
	private long selectedLoad = -1;

	/**
	 * The selectedId parameter shadows the field and holds the group's current selection, type or
	 * load.
	 */
	private void bindRadioButton(int id, String localizedName, long choiceId, long selectedId) {
		RadioButton radioButton = (RadioButton) findViewById(id);
		// A null or empty name keeps the text set in the layout.
		if (localizedName != null && localizedName.length() > 0) {
			radioButton.setText(localizedName);
		}
		// The tag must be set before setChecked, because checking fires the group listener
		// installed earlier, which reads this tag.
		radioButton.setTag(choiceId);
		if (selectedId == choiceId) {
			radioButton.setChecked(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ammunition);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.selectedId = getIntent().getLongExtra("id", -1);
		this.selectedType = getIntent().getLongExtra("id_type", -1);
		this.selectedLoad = getIntent().getLongExtra("id_load", -1);
		RadioGroup radioGroupType = (RadioGroup) findViewById(R.id.radioGroupAmmunitionType);
		RadioGroup radioGroupLoad = (RadioGroup) findViewById(R.id.radioGroupAmmunitionLoad);
		radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Relies on the checked button carrying the Long tag set by bindRadioButton; the
				// cast unboxes it.
				selectedType = (long) findViewById(checkedId).getTag();
			}
		});
		radioGroupLoad.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectedLoad = (long) findViewById(checkedId).getTag();
			}
		});
		// Button i is bound to list entry i, so each list must hold at least five entries, and
		// each call fetches the list again. Example: with id_type 3 and entry 2 having id 3,
		// button 2 starts checked. If no entry matches, nothing is checked and selectedType keeps
		// the incoming value.
		bindRadioButton(R.id.radioButtonAmmunitionType0, MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(0).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(0).getId(), selectedType);
		bindRadioButton(R.id.radioButtonAmmunitionType1, MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(1).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(1).getId(), selectedType);
		bindRadioButton(R.id.radioButtonAmmunitionType2, MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(2).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(2).getId(), selectedType);
		bindRadioButton(R.id.radioButtonAmmunitionType3, MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(3).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(3).getId(), selectedType);
		bindRadioButton(R.id.radioButtonAmmunitionType4, MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(4).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionTypes().get(4).getId(), selectedType);

		// Loads are bound the same way as types, with the same five-entry requirement.
		bindRadioButton(R.id.radioButtonAmmunitionLoad0, MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(0).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(0).getId(), selectedLoad);
		bindRadioButton(R.id.radioButtonAmmunitionLoad1, MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(1).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(1).getId(), selectedLoad);
		bindRadioButton(R.id.radioButtonAmmunitionLoad2, MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(2).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(2).getId(), selectedLoad);
		bindRadioButton(R.id.radioButtonAmmunitionLoad3, MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(3).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(3).getId(), selectedLoad);
		bindRadioButton(R.id.radioButtonAmmunitionLoad4, MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(4).getLocalizedName(),
				MainApplication.getInstance().getDbHelper().getAmmunitionLoads().get(4).getId(), selectedLoad);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than home and done fall through to the final return true.
		switch (item.getItemId()) {
			default:
				break;
			// Up finishes without setResult, so the caller gets the default RESULT_CANCELED.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
				return true;
			case R.id.action_done:
				// A group the user never touched returns the value received, or -1 if none was
				// passed.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("id", this.selectedId)
						.putExtra("id_load", this.selectedLoad)
						.putExtra("id_type", this.selectedType);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
				return true;
		}
		return true;
	}
}
