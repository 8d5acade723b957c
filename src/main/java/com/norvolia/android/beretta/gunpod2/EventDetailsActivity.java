/*
 * Shows one recorded event of a shooting session and lets the user edit its notes, hit flag and
 * target, open its media, share it, or delete it. The event and session ids come from the intent,
 * and the event is loaded as a map from the database helper. onCreate picks a full or reduced
 * layout depending on whether the event has an absolute shot number, fills the views and installs
 * listeners; only the full layout has the shot fields, hit switch, equipment details and sharing
 * buttons. eventData is shared state: the hit switch updates it in place, the media screen's
 * result reloads it, and saveEdits compares the visible texts against it to decide what to write.
 * A RESULT_OK result tells the caller that something changed.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.LocalizedRecord;
import com.norvolia.android.beretta.gunpod2.database.LocalizedOption;
import com.norvolia.android.beretta.gunpod2.database.LocalizedLabel;
import com.norvolia.android.beretta.gunpod2.database.LocalizedChoice;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import androidx.collection.LongSparseArray;

/**
 * Activity showing the details of a single event of a shooting session.
 */
public class EventDetailsActivity extends AppCompatActivity
{
	/** Id of the event */
	private long eventId = -1;

	/** Id of the session */
	private long sessionId = -1;

	/** Data of the event */
	private Map<String,Object> eventData = null;

	/** Whether the hit target flag was changed */
	private boolean hitChanged = false;

	/**
	 * Create a JSON object containing data to be included in Twitter or Facebook sharing.
	 * @param network facebook or twitter
	 * @return JSON object
	 */
	private JSONObject buildShareJson(String network)
	{
		// Builds a nested object: the top level holds the user, network type and language, and
		// "event" holds the timestamp, shot number, target, shotgun and position sub-objects. Any
		// exception stops the filling, and the partly filled object is still returned.
		JSONObject dataJson = new JSONObject();
		try {
			dataJson.put("usr", ShootingSession.getInstance().getUsername());
			dataJson.put("ctl", MediaUtils.md5(ShootingSession.getInstance().getUsername() + "SECRET_PLACEHOLDER"));
			dataJson.put("type", network);
			// Gives language-country, e.g. "en-US" for an English United States locale, or "en-"
			// when the locale has no country.
			dataJson.put("lang", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry());
			JSONObject eventJson = new JSONObject();
			eventJson.put("timestamp", ((Long)this.eventData.get("timestamp")).longValue());
			// A missing device shot is sent as -1.
			eventJson.put("shot", null == this.eventData.get("device_shot") ? -1 : (Integer)this.eventData.get("device_shot"));
			JSONObject targetJson = new JSONObject();
			// When the hit flag is false the name is sent empty even if a target text is stored,
			// so a shared miss never names a target.
			if ((Boolean)this.eventData.get("hit_target")) {
				targetJson.put("hit", 1);
				targetJson.put("name", this.eventData.get("target"));
			} else {
				targetJson.put("hit", 0);
				targetJson.put("name", "");
			}
			eventJson.put("target", targetJson);
			JSONObject shotgunJson = new JSONObject();
			// Shotgun name, gauge and size are found through the device session of this event's
			// equipment. A missing link leaves shotgunJson empty, and each of the three lookups
			// fails on its own without stopping the others.
			Long idEquipment = (Long)this.eventData.get("id_equipment");
			if (null != idEquipment) {
				// obtain the device sessions of this shooting session
				LongSparseArray<DeviceSession> deviceSessions = MainApplication.getInstance().getDbHelper()
						.getSessionEquipment(ShootingSession.getInstance().getUserId(), this.sessionId);
				if (null != deviceSessions) {
					DeviceSession deviceSession = deviceSessions.get(idEquipment.longValue());
					if (null != deviceSession) {
						try {
							long id = deviceSession.getUserShotgunId();
							LongSparseArray<String> nameMap =
									MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), true);
							String deviceName = nameMap.get(id);
							shotgunJson.put("name", deviceName);
						} catch (Exception e) { }
						try {
							long id = deviceSession.getAmmunitionGauge();
							// A linear scan over all gauges; if several records matched the id,
							// the last one would win because put overwrites the key.
							for (LocalizedRecord record: MainApplication.getInstance().getDbHelper().getAmmunitionGauges()) {
								if (record.getId() == id) {
									shotgunJson.put("gauge", record.getLocalizedName());
								}
							}
						} catch (Exception e) { }
						try {
							long id = deviceSession.getAmmunitionSize();
							for (LocalizedLabel record: MainApplication.getInstance().getDbHelper().getAmmunitionSizes()) {
								if (record.getId() == id) {
									shotgunJson.put("size", record.getLocalizedName());
								}
							}
						} catch (Exception e) { }
					}
				}
			}
			eventJson.put("shotgun", shotgunJson);
			JSONObject positionJson = new JSONObject();
			// Missing coordinates are sent as 0. x carries the longitude and y the latitude.
			positionJson.put("x", null == this.eventData.get("longitude") ? 0 : (Double)this.eventData.get("longitude"));
			positionJson.put("y", null == this.eventData.get("latitude")  ? 0 : (Double)this.eventData.get("latitude"));
			eventJson.put("position", positionJson);
			dataJson.put("event", eventJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataJson;
	}

	/**
	 * Hide the keyboard shown for the notes field.
	 */
	private void hideKeyboard()
	{
		// Hides the keyboard now and also sets the window mode, so the keyboard stays hidden when
		// the window regains focus, such as on resume.
		EditText edit = (EditText)findViewById(R.id.editTextNotes);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		EventDetailsActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Commit the changes to the database.
	 */
	private void saveEdits()
	{
		// Notes are compared after trimming. Because "".equals(null) is false, an empty field is
		// written as an empty string when the stored notes are null.
		String notes = ((TextView)findViewById(R.id.editTextNotes)).getText().toString().trim();
		String target = null;
		// The target view exists only in the full layout, so on the reduced layout the target is
		// never written.
		if (null != ((TextView)findViewById(R.id.textViewTarget))) {
			target = ((TextView)findViewById(R.id.textViewTarget)).getText().toString().trim();
			if (0 == target.length()) {
				target = null;
			}
			// An empty target field counts as null. For example, an empty field with stored "Trap"
			// writes null, a field "Skeet" with stored "Trap" writes "Skeet", and an empty field
			// with stored null or "" writes nothing.
			if (target == null ? null != eventData.get("target") && 0 != ((String)this.eventData.get("target")).length() : !target.equals(eventData.get("target"))) {
				// Each write also sets RESULT_OK so the caller knows to refresh.
				setResult(Activity.RESULT_OK);
				MainApplication.getInstance().getDbHelper().updateEventTarget(ShootingSession.getInstance().getUserId(), sessionId, eventId,
						target);
			}
		}
		if (!notes.equals(eventData.get("notes"))) {
			setResult(Activity.RESULT_OK);
			MainApplication.getInstance().getDbHelper().updateEventNotes(ShootingSession.getInstance().getUserId(), sessionId, eventId, notes);
		}
		// The switch listener has already written hit changes, so here only the result is set.
		if (this.hitChanged) {
			setResult(Activity.RESULT_OK);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 returns from the media screen and 2 from the target picker; results from the
		// sharing screens (3 and 4) are ignored.
		switch (requestCode) {
			case 1:
				// returning RESULT_OK signals there were changes to files (media_count has been updated)
				if (Activity.RESULT_OK == resultCode) {
					// Reloading replaces the whole eventData map, so later comparisons in
					// saveEdits use whatever getEventDetails now returns.
					eventData = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), sessionId, eventId);
					// Only the file count label is refreshed; the other views keep their current,
					// possibly edited, contents.
					int mediaCount = (Integer)eventData.get("media_count");
					((TextView)findViewById(R.id.textViewTotalFiles)).setText(String.valueOf(mediaCount));
					setResult(Activity.RESULT_OK);
				}
				break;
			// The picked target only goes into the text view. It reaches the database when
			// saveEdits compares it on Done.
			case 2:
				// returning RESULT_OK signals a different hit target was obtained
				if (Activity.RESULT_OK == resultCode && null != data) {
					((TextView)findViewById(R.id.textViewTarget)).setText(data.getStringExtra("target"));
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// ids of the event and session to show
		this.eventId = getIntent().getLongExtra("event", -1);
		this.sessionId = getIntent().getLongExtra("session", -1);
		// Missing extras default to -1, so an absent id closes the screen before any layout is
		// set.
		if (0 > this.eventId || 0 > this.sessionId) {
			finish();
			return;
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.eventData = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), this.sessionId, this.eventId);

		// An empty map means the event was not found. In that case no content view is set, and the
		// screen closes as without ids.
		if (this.eventData.size() > 0) {
			// Events without an absolute shot number get the reduced layout, which has no shot,
			// hit, equipment or sharing views.
			boolean full = null != this.eventData.get("absolute_shot");
			setContentView(full ? R.layout.activity_event_details : R.layout.activity_event_details_reduced);
			if (full) {
				findViewById(R.id.imageButtonShareTwitter).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// The request codes are 1 for media, 2 for target, 3 for Twitter and 4 for
						// Facebook. onActivityResult handles only 1 and 2.
						startActivityForResult(new Intent(EventDetailsActivity.this, TwitterActivity2.class)
								.putExtra("data", EventDetailsActivity.this.buildShareJson("twitter").toString())
								.putExtra("url", "https://share.example/public/badge_event.php")
								, 3);
					}
				});
				findViewById(R.id.imageButtonShareFacebook).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						startActivityForResult(new Intent(EventDetailsActivity.this, FacebookActivity.class)
								.putExtra("data", EventDetailsActivity.this.buildShareJson("facebook").toString())
								.putExtra("url", "https://share.example/public/badge_event.php")
								, 4);
					}
				});
			}

			// The timestamp is in seconds and is multiplied by 1000 for Date. The gmt offset is in
			// whole hours: 2 gives " +02", -5 gives " -05", and 0 gives " +00".
			Long timeSeconds = (Long)this.eventData.get("timestamp");
			int gmt = (Integer)this.eventData.get("gmt");
			String gmtText;
			if (0 == gmt) {
				gmtText = " +00";
			} else {
				if (0 < gmt) {
					gmtText = String.format(" +%02d", gmt);
				} else {
					gmtText = String.format(" -%02d", -gmt);
				}
			}
            // SimpleDateFormat formats in the device's default time zone, while the suffix shows
            // the offset stored with the event.
            SimpleDateFormat df = new SimpleDateFormat(getResources().getString(R.string.date_format));
			SimpleDateFormat tf = new SimpleDateFormat(getResources().getString(R.string.time_format));
			((TextView)findViewById(R.id.textViewDate)).setText(df.format(new Date(timeSeconds*1000)));
			((TextView)findViewById(R.id.textViewTime)).setText(tf.format(new Date(timeSeconds*1000)) + gmtText);
			((TextView)findViewById(R.id.textViewLongitude)).setText(null == this.eventData.get("longitude") ? "" : MediaUtils.formatLongitude((Double)this.eventData.get("longitude")));
			((TextView)findViewById(R.id.textViewLatitude)).setText(null == this.eventData.get("latitude")  ? "" : MediaUtils.formatLatitude((Double)this.eventData.get("latitude")));
			((TextView)findViewById(R.id.textViewAltitude)).setText(null == this.eventData.get("altitude") ? "" : this.eventData.get("altitude") + " m");
			((TextView)findViewById(R.id.textViewAccuracy)).setText(null == this.eventData.get("accuracy") ? "" : this.eventData.get("accuracy") + " m");

			// set label showing the number of media files for this event
			int mediaCount = (Integer)this.eventData.get("media_count");
			((TextView)findViewById(R.id.textViewTotalFiles)).setText(String.valueOf(mediaCount));
			// With no media, the arrow shrinks to zero width and the media row gets no click
			// listener, so the media screen cannot be opened.
			View imageViewActionNext = findViewById(R.id.imageViewActionNext);
			ViewGroup.LayoutParams lp = imageViewActionNext.getLayoutParams();
			if (mediaCount > 0) {
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				imageViewActionNext.setLayoutParams(lp);
				imageViewActionNext.setVisibility(View.VISIBLE);
				findViewById(R.id.media).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// The ids are read again from the intent; they equal the fields, which
						// passed the check in onCreate.
						startActivityForResult(new Intent(EventDetailsActivity.this, EventMediaActivity.class)
								.putExtra("event", getIntent().getLongExtra("event", -1))
								.putExtra("session", getIntent().getLongExtra("session", -1))
								, 1);
					}
				});
			} else {
				lp.width = 0;
				imageViewActionNext.setLayoutParams(lp);
				imageViewActionNext.setVisibility(View.INVISIBLE);
			}

			// setText(null) on a TextView shows empty text, so missing device shot or energy
			// values appear blank.
			if (full) {
				((TextView)findViewById(R.id.textViewShotNumber)).setText(String.valueOf(this.eventData.get("absolute_shot")));
				((TextView)findViewById(R.id.textViewShotgunShot)).setText(null == this.eventData.get("device_shot")
						? null
						: String.valueOf(this.eventData.get("device_shot")));
				((TextView)findViewById(R.id.textViewShotPower)).setText(null != this.eventData.get("shot_energy")
						? String.valueOf(this.eventData.get("shot_energy"))
						: null);

				// Opens the target picker with the stored target; its answer arrives as request 2
				// in onActivityResult.
				findViewById(R.id.target).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						startActivityForResult(new Intent(EventDetailsActivity.this, HitTargetActivity.class)
								.putExtra("target", (String)EventDetailsActivity.this.eventData.get("target"))
								, 2);
					}
				});
				// The initial switch state is set before the change listener is installed, so this
				// setChecked does not mark hitChanged.
				boolean hitTarget = (Boolean)this.eventData.get("hit_target");
				View targetView = findViewById(R.id.target);
				if (hitTarget) {
					((CompoundButton)findViewById(R.id.switchHitTarget)).setChecked(true);
					targetView.setClickable(true);
					targetView.setAlpha(1F);
					((TextView)findViewById(R.id.textViewTarget)).setText((String)this.eventData.get("target"));
				} else {
					((CompoundButton)findViewById(R.id.switchHitTarget)).setChecked(false);
					targetView.setClickable(false);
					targetView.setAlpha(.3F);
					((TextView)findViewById(R.id.textViewTarget)).setText("");
				}
				((CompoundButton)findViewById(R.id.switchHitTarget)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton view, boolean checked)
					{
						// A toggle is persisted at once rather than on Done, and hitChanged only
						// makes saveEdits report RESULT_OK.
						EventDetailsActivity.this.hitChanged = true;
						View	targetView = findViewById(R.id.target);
						if (checked) {
							targetView.setClickable(true);
							targetView.setAlpha(1F);
							EventDetailsActivity.this.eventData.put("hit_target", true);
							((TextView)findViewById(R.id.textViewTarget)).setText((String)EventDetailsActivity.this.eventData.get("target"));
						} else {
							targetView.setClickable(false);
							targetView.setAlpha(.3F);
							EventDetailsActivity.this.eventData.put("hit_target", false);
							((TextView)findViewById(R.id.textViewTarget)).setText("");
						}
						// When the event belongs to the session currently held by ShootingSession,
						// the change goes through it; otherwise the database helper is updated
						// directly.
						if (ShootingSession.getInstance().getSessionId() == EventDetailsActivity.this.sessionId) {
							ShootingSession.getInstance().markHit(EventDetailsActivity.this.eventId, checked, true);
						} else {
							MainApplication.getInstance().getDbHelper().updateEventHit(ShootingSession.getInstance().getUserId(),
									EventDetailsActivity.this.sessionId, EventDetailsActivity.this.eventId, checked);
						}
					}
				});

				//
				// equipment details of the device session
				//

				Long idEquipment = (Long)this.eventData.get("id_equipment");
				// The same lookup chain as in buildShareJson, extended with ammunition load and
				// type. Each failed lookup leaves only its own view unfilled.
				if (null != idEquipment) {
					// obtain the device sessions of this shooting session
					LongSparseArray<DeviceSession> deviceSessions = MainApplication.getInstance().getDbHelper()
							.getSessionEquipment(ShootingSession.getInstance().getUserId(), this.sessionId);
					if (null != deviceSessions) {
						DeviceSession deviceSession = deviceSessions.get(idEquipment.longValue());
						if (null != deviceSession) {
							try {
								long id = deviceSession.getUserShotgunId();
								LongSparseArray<String> nameMap =
										MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), true);
								String deviceName = nameMap.get(id);
								((TextView)findViewById(R.id.textViewShotgun)).setText(deviceName);
							} catch (Exception e) { }
							try {
								long id = deviceSession.getAmmunitionGauge();
								for (LocalizedRecord record: MainApplication.getInstance().getDbHelper().getAmmunitionGauges()) {
									if (record.getId() == id) {
										((TextView)findViewById(R.id.textViewGauge)).setText(record.getLocalizedName());
									}
								}
							} catch (Exception e) { }
							try {
								long id = deviceSession.getAmmunitionSize();
								for (LocalizedLabel record: MainApplication.getInstance().getDbHelper().getAmmunitionSizes()) {
									if (record.getId() == id) {
										((TextView)findViewById(R.id.textViewSize)).setText(record.getLocalizedName());
									}
								}
							} catch (Exception e) { }
							try {
								long id = deviceSession.getAmmunitionLoad();
								for (LocalizedOption record: MainApplication.getInstance().getDbHelper().getAmmunitionLoads()) {
									if (record.getId() == id) {
										((TextView)findViewById(R.id.textViewLoad)).setText(record.getLocalizedName());
									}
								}
							} catch (Exception e) { }
							try {
								long id = deviceSession.getAmmunitionType();
								for (LocalizedChoice record: MainApplication.getInstance().getDbHelper().getAmmunitionTypes()) {
									if (record.getId() == id) {
										((TextView)findViewById(R.id.textViewType)).setText(record.getLocalizedName());
									}
								}
							} catch (Exception e) { }
						}
					}
				}
			}

			((EditText)findViewById(R.id.editTextNotes)).setText((String)this.eventData.get("notes"));

			// Marks the event deleted, sets RESULT_OK and closes without saving any pending notes
			// or target edits.
			findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					MainApplication.getInstance().getDbHelper().markEventDeleted(ShootingSession.getInstance().getUserId(), EventDetailsActivity.this.sessionId, EventDetailsActivity.this.eventId);
					setResult(Activity.RESULT_OK);
					finish();
				}
			});

			// hide keyboard
			hideKeyboard();
		} else {
			// getEventDetails returned an empty map, meaning the event was not found.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.done, menu);
		// Inflates the menu that holds the Done action handled in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Done calls saveEdits before closing. The home arrow closes without saving, so unsaved
		// note and target edits are dropped, though hit toggles are already stored.
		switch (item.getItemId()) {
			case R.id.action_done:
				saveEdits();
				finish();
			case android.R.id.home:
				finish();
				break;
			default:
				// do nothing
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}

	@Override
	public void onResume()
	{
		// Hides the keyboard each time the screen comes back to the foreground, not only at
		// creation.
		super.onResume();

		// hide keyboard
		hideKeyboard();
	}
}
