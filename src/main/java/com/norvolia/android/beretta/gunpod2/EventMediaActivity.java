/*
 * Lists the media attached to one event of a shooting session, opens an image or video in a viewer
 * activity when a row is tapped, and lets the user remove media in an edit mode. onCreate loads
 * the event details and the media map from the database helper, filtered by the current user, and
 * MediaAdapter reads those two fields directly each time a row is drawn. The action menu item
 * toggles editMode and replaces the adapter so every row is rebuilt. Delete taps drop entries from
 * mediaList at once; the database rows are deleted only when edit mode is left. Thumbnails come
 * from the application-wide LruCache, keyed by uri and mime type, and on a miss an AsyncTask fills
 * it.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import androidx.collection.LruCache;

import androidx.collection.LongSparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class EventMediaActivity extends AppCompatActivity {
	/**
	 * Stays -1 when the intent lacks the extra, and onCreate then closes the activity.
	 */
	private long eventId = -1;
	private long sessionId = -1;
	/**
	 * Holds the event row; the adapter reads "timestamp" as a Long of seconds and "longitude" and
	 * "latitude" as Doubles from it.
	 */
	private Map<String, Object> eventData = null;
	/**
	 * Keyed by media id, each value holding "media_url" and "mime_type"; adapter positions map
	 * onto it through keyAt and valueAt.
	 */
	private LongSparseArray<HashMap<String, String>> mediaList = null;
	/**
	 * Ids removed in edit mode. They are deleted from the database when edit mode ends and are
	 * returned to the caller as the "media" extra.
	 */
	private ArrayList<Integer> selectedMediaIds = new ArrayList<Integer>();
	/**
	 * Decides whether rows show the delete button or the view arrow, and whether the action item
	 * reads done or modify.
	 */
	private boolean editMode = false;
	/**
	 * One listener serves every row; the row's media id travels in the delete button's tag.
	 */
	private DeleteClickListener deleteListener = new DeleteClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.eventId = this.getIntent().getLongExtra("event", -1);
		this.sessionId = this.getIntent().getLongExtra("session", -1);

		// A missing or negative id ends the activity before any layout is set, so no later code
		// runs with an unset id.
		if ((this.eventId < 0) || (this.sessionId < 0)) {
			this.finish();
			return;
		}

		setContentView(R.layout.activity_event_media);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Both queries are scoped by the user id from the ShootingSession singleton plus the
		// session and event ids.
		this.eventData = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), this.sessionId, this.eventId);
		this.mediaList = MainApplication.getInstance().getDbHelper().getEventMedia(ShootingSession.getInstance().getUserId(), this.sessionId, this.eventId);

		ListView mediaView = (ListView) this.findViewById(R.id.media);
		mediaView.setAdapter(new MediaAdapter(this));
		mediaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The uri and mime type come from the view tags that getView set, not from the
				// adapter data.
				String uri = (String) view.findViewById(R.id.imageViewMedia).getTag();
				String mimeType = (String) view.findViewById(R.id.imageViewVideo).getTag();

				// Rows lacking either value open nothing. Image types go to ViewImageActivity with
				// request code 1, video types to ViewVideoActivity with code 2, and any other type
				// is ignored.
				if ((uri != null) && (mimeType != null)) {
					if (mimeType.startsWith("image")) {
						EventMediaActivity.this.startActivityForResult(new Intent(EventMediaActivity.this, ViewImageActivity.class)
						.putExtra("uri", uri)
						.putExtra("mime_type", mimeType), 1);
					} else if (mimeType.startsWith("video")) {
						EventMediaActivity.this.startActivityForResult(new Intent(EventMediaActivity.this, ViewVideoActivity.class)
						.putExtra("uri", uri)
						.putExtra("mime_type", mimeType), 2);
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The edit menu provides R.id.action, whose title onPrepareOptionsMenu keeps in step with
		// editMode.
		getMenuInflater().inflate(R.menu.edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home :
			this.finish();
			break;
		case R.id.action :
			// Leaving edit mode commits the removals: each collected id is deleted in the
			// database, the ids are set as the result, and the screen closes once no media is
			// left.
			if (this.editMode) {
				this.editMode = false;

				if (this.selectedMediaIds.size() > 0) {
					Iterator<Integer> iterator = this.selectedMediaIds.iterator();

					while (iterator.hasNext()) {
						MainApplication.getInstance().getDbHelper().deleteMedia(ShootingSession.getInstance().getUserId(), this.sessionId, this.eventId, (iterator.next()).longValue());
					}

					this.setResult(Activity.RESULT_OK, new Intent().putExtra("media", this.selectedMediaIds));

					if (this.mediaList.size() == 0) {
						this.finish();
					}
				}
			} else {
				this.editMode = true;
			}

			((ListView) this.findViewById(R.id.media)).setAdapter(new MediaAdapter(this));

			// Setting a new adapter above redraws every row in the new mode, and invalidating the
			// menu makes onPrepareOptionsMenu retitle the action item.
			this.invalidateOptionsMenu();
			break;
		}

		// Returns true for every item, including ones not handled above.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action);
		item.setTitle(this.editMode ? R.string.done : R.string.modify);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Removes only the in-memory entry so the row vanishes at once; the database delete waits
	 * until edit mode ends. Example: a tag of 42L removes key 42 and adds 42 to selectedMediaIds.
	 */
	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			EventMediaActivity.this.mediaList.remove(((Long) v.getTag()).intValue());
			EventMediaActivity.this.selectedMediaIds.add(((Long) v.getTag()).intValue());
			// The result is set here as well as when edit mode ends, so the caller receives the
			// removed ids however the screen closes.
			EventMediaActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("media", EventMediaActivity.this.selectedMediaIds));

			((ListView) EventMediaActivity.this.findViewById(R.id.media)).setAdapter(new MediaAdapter(EventMediaActivity.this));
		}
	}

	/**
	 * Reads mediaList live, so after a removal a fresh adapter shows the shorter list; getItemId
	 * returns the media id that the delete button carries.
	 */
	class MediaAdapter extends BaseAdapter {

		private Context context = null;

		public MediaAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return EventMediaActivity.this.mediaList.size();
		}

		@Override
		public Object getItem(int position) {
			return EventMediaActivity.this.mediaList.valueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return EventMediaActivity.this.mediaList.keyAt(position);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the code below sets visibilities, tags and the location texts
			// on every call.
			View view = (convertView == null)
					? EventMediaActivity.this.getLayoutInflater().inflate(R.layout.event_media_list_item, null)
							: convertView;

			ImageView imageView = (ImageView) view.findViewById(R.id.imageViewMedia);
			ImageView videoView = (ImageView) view.findViewById(R.id.imageViewVideo);
			ImageView viewButton = (ImageView) view.findViewById(R.id.imageViewAction);
			ImageButton deleteButton = (ImageButton) view.findViewById(R.id.imageButtonDelete);
			HashMap<String, String> media = (HashMap<String, String>) this.getItem(position);

			String uri = media.get("media_url");
			String mimeType = media.get("mime_type");
			// These values come from the event, not from the media item, so every row shows the
			// same time and position.
			Long timestamp = (Long) EventMediaActivity.this.eventData.get("timestamp");
			Double longitude = (Double) EventMediaActivity.this.eventData.get("longitude");
			Double latitude = (Double) EventMediaActivity.this.eventData.get("latitude");

			if (editMode) {
				viewButton.setVisibility(View.INVISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setTag(this.getItemId(position));
				deleteButton.setOnClickListener(deleteListener);
			} else {
				viewButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.INVISIBLE);
			}

			// The timestamp is in seconds and is multiplied by 1000 for Date; for example 90
			// becomes 90000 ms. It is formatted in UTC with the pattern from resources.
			if (timestamp != null) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(EventMediaActivity.this.getResources().getString(R.string.date_time_format));
				dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT+00"));

				((TextView) view.findViewById(R.id.textViewTimestamp)).setText(EventMediaActivity.this.getResources().getString(R.string.event_media_timestamp) + dateFormatter.format(new Date(timestamp * 1000)));
			}

			// Without a value the row shows only the label.
			TextView textView = (TextView) view.findViewById(R.id.textViewLongitude);
			if (longitude != null) {
				textView.setText(EventMediaActivity.this.getResources().getString(R.string.event_media_longitude) + MediaUtils.formatLongitude(longitude));
			} else {
				textView.setText(R.string.event_media_longitude);
			}

			textView = (TextView) view.findViewById(R.id.textViewLatitude);
			if (latitude != null) {
				textView.setText(EventMediaActivity.this.getResources().getString(R.string.event_media_latitude) + MediaUtils.formatLatitude(latitude));
			} else {
				textView.setText(R.string.event_media_latitude);
			}

			// These tags are read by the item click listener and by ImageLoadTask to check that
			// the row still shows the same media.
			imageView.setTag(uri);
			videoView.setTag(mimeType);

			View progressBar = view.findViewById(R.id.progress);

			if ((uri != null) && (mimeType != null)) {
				try {
					progressBar.setVisibility(View.VISIBLE);

					if (mimeType.startsWith("video")) {
						videoView.setVisibility(View.VISIBLE);
					} else {
						videoView.setVisibility(View.INVISIBLE);
					}

					LruCache<String, Bitmap> cache = MainApplication.getInstance().getImageCache();
					Bitmap thumbnail = null;
					// Uses the same key format as ImageLoadTask; for example uri "a" with
					// "image/png" gives "a-image/png".
					String key = String.format("%s-%s", uri, mimeType);

					// Locked because background tasks write to the same cache.
					synchronized (cache) {
						thumbnail = cache.get(key);
					}

					// On a miss the progress view stays visible until the task's onPostExecute
					// hides it.
					if (thumbnail == null) {
						new ImageLoadTask(this.context, imageView, progressBar).execute(new String[] {uri, mimeType});
					} else {
						imageView.setImageBitmap(thumbnail);
						progressBar.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// a recycled row shows nothing of the media it showed before
				imageView.setImageBitmap(null);
				videoView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		/**
		 * Runs with params {uri, mimeType}. It checks the cache again, since another task may have
		 * filled it, then builds the thumbnail and caches it only when it is non-null.
		 */
		private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
			private ImageView imageView = null;
			private View progressView = null;
			private Context context = null;
			private String uri = null;

			public ImageLoadTask(Context context, ImageView imageView, View progressView) {
				this.context = context;
				this.imageView = imageView;
				this.progressView = progressView;
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap thumbnail = null;
				LruCache<String, Bitmap> cache = MainApplication.getInstance().getImageCache();
				String key = String.format("%s-%s", params[0], params[1]);
				// Kept so onPostExecute can compare it with the image view's current tag.
				uri = params[0];

				synchronized (cache) {
					thumbnail = cache.get(key);
				}

				if (thumbnail == null) {
					// A null thumbnail is not cached, so the next getView for this media starts
					// another load.
					thumbnail = MediaUtils.createThumbnail(context, Uri.parse(params[0]), params[1]);

					if (thumbnail != null) {
						synchronized (cache) {
							cache.put(key, thumbnail);
						}
					}
				}

				return thumbnail;
			}

			@Override
			protected void onPostExecute(Bitmap thumbnail) {
				// A row recycled for other media meanwhile keeps its own thumbnail
				if (!this.uri.equals(this.imageView.getTag())) return;
				// A null result clears the image and still hides the progress view.
				try {
					this.imageView.setImageBitmap(thumbnail);
					this.progressView.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
