/*
 * Turns a cursor of session records into list rows, each drawn either as a shot or as a placemark,
 * and fills a horizontal strip of media thumbnails for rows that have media. bindView reads the
 * cursor columns by index and sets titles, row heights and background colour. It also tags the
 * photo, video, notes and shot buttons with the record id, so the shared click listeners can tell
 * which row was tapped. The nested adapter takes thumbnails from the application-wide LruCache or
 * builds them on a background task. Tapping a thumbnail opens an image or video viewer.
 */
package com.norvolia.android.beretta.gunpod2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import androidx.collection.LongSparseArray;
import androidx.collection.LruCache;
import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import timber.log.Timber;

public class StreamAdapter extends CursorAdapter {
	private View.OnClickListener photoClickListener = null;
	private View.OnClickListener videoClickListener = null;
	private View.OnClickListener rowClickListener = null;
	private View.OnClickListener notesClickListener = null;
	private View.OnClickListener shotClickListener = null;
	private Activity activity = null;
	/**
	 * Keyed by the equipment id read from cursor column 1.
	 */
	private LongSparseArray<DeviceSession> equipment = null;
	/**
	 * Keyed by the user shotgun id taken from a DeviceSession in equipment.
	 */
	private LongSparseArray<String> shotgunNames = null;
	/**
	 * Passed with the user id and record id when looking up a row's media.
	 */
	private long sessionId;

	/**
	 * Each item map is read for the keys "media_url", "mime_type" and "name". Items are keyed by
	 * id, so positions follow the sparse array's key order.
	 */
	class MediaAdapter extends BaseAdapter {
		private LongSparseArray<HashMap<String, String>> items = null;
		private Context context = null;
		private LayoutInflater inflater = null;

		public MediaAdapter(Context c, LayoutInflater inflater, LongSparseArray<HashMap<String, String>> items) {
			this.items = items;
			this.context = c;
			this.inflater = inflater;
		}		@Override
		public int getCount() {
			return( items.size() );
		}

		@Override
		public Object getItem(int arg0) {
			return items.valueAt(arg0);
		}

		@Override
		public long getItemId(int position) {
			// Returns the sparse array key, not the position, as the row id.
			return items.keyAt(position);
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imgView = null;
			ImageView videoView = null;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.media_cell, null);

			}
			imgView = (ImageView)convertView.findViewById(R.id.imageViewMedia);
			videoView = (ImageView)convertView.findViewById(R.id.imageViewVideo);
			View progressBar = convertView.findViewById(R.id.progress);

			HashMap<String, String> media = (HashMap<String, String>)getItem(position);
			String mediaUrl = media.get("media_url");
			String mimeType = media.get("mime_type");

			// The tags are read back by the strip's click listener and by ThumbnailTask. The mime
			// type sits on the video overlay view, not on the image view.
			imgView.setTag(R.id.medi_url_tag, mediaUrl);
			videoView.setTag(R.id.mime_type_tag, mimeType);
			// If url or mime type is missing and there is no name, the progress view stays
			// visible.
			progressBar.setVisibility(View.VISIBLE);

			if(mediaUrl != null && mimeType != null) {
				try {
					if(mimeType.startsWith("video")) {
						videoView.setVisibility(View.VISIBLE);
					} else {
						videoView.setVisibility(View.INVISIBLE);
					}

					LruCache<String, Bitmap> cache = MainApplication.getInstance().getImageCache();
					// The key joins url and mime type with a dash, so url "a" with type "b" gives
					// "a-b". The same url under another type is cached separately.
					String key = String.format("%s-%s", mediaUrl, mimeType);
					Bitmap bmp = null;
					// Background ThumbnailTasks read and write the same cache, so every access
					// locks on it.
					synchronized(cache) {
						bmp = cache.get(key);
					}
					// A miss starts one task per bind. The task checks the cache again because an
					// earlier task may have filled it in the meantime.
					if(bmp == null) {
						(new ThumbnailTask(context, imgView, progressBar)).execute(new String [] {mediaUrl, mimeType});
					} else {
						imgView.setImageBitmap(bmp);
						progressBar.setVisibility(View.INVISIBLE);
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			if(media.get("name") != null) {
				/* Try a local file */
				File dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/GunPod2/");
				File localFile = null;
				// listFiles returns null if the directory is missing or unreadable; the null check
				// covers that case. Its order is unspecified, so with several prefix matches it is
				// not fixed which file wins.
				File[] files = dirFile.listFiles();
				// a recycled cell keeps no path of the media it showed before
				imgView.setTag(R.id.image_path_tag, null);

				if(files != null) {
					for(File f : files) {
						if(f.getName().startsWith(media.get("name"))) {
							imgView.setTag(R.id.image_path_tag, f.getAbsolutePath());
							localFile = f;
							break;
						}
					}
				}

				if(localFile != null) {
					Glide.with(context).load(localFile).into(imgView);
				}

				// Hidden here whether or not a matching local file was found.
				progressBar.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		private class ThumbnailTask extends AsyncTask<String, Integer, Bitmap> {
			private ImageView imgView = null;
			private View progress = null;
			private Context context = null;
			private String mediaUrl = null;

			public ThumbnailTask(Context c, ImageView imgView, View progress) {
				this.context = c;
				this.imgView = imgView;
				this.progress = progress;
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				LruCache<String, Bitmap> cache = MainApplication.getInstance().getImageCache();
				String key = String.format("%s-%s", params[0], params[1]);
				Bitmap ret = null;
				// Kept so onPostExecute can compare it with the url currently tagged on the cell.
				mediaUrl = params[0];

				synchronized(cache) {
					ret = cache.get(key);
				}

				if(ret == null) {
					// A null thumbnail is not cached, so a later bind of the same media tries
					// again.
					ret = MediaUtils.createThumbnail(context, Uri.parse(params[0]), params[1]);

					if(ret != null) {
						synchronized(cache) {
							cache.put(key, ret);
						}
					}
				}

				return(ret);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A cell recycled for other media meanwhile keeps its own thumbnail
				if (!mediaUrl.equals(imgView.getTag(R.id.medi_url_tag))) return;
				try {
					// A null result clears the image.
					imgView.setImageBitmap(result);
					progress.setVisibility(View.INVISIBLE);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public StreamAdapter(Activity activity, Cursor c, long sessionId, LongSparseArray<DeviceSession> equipment, LongSparseArray<String> shotgunNames, View.OnClickListener photoClickListener, View.OnClickListener videoClickListener, View.OnClickListener notesClickListener, View.OnClickListener shotClickListener, View.OnClickListener rowClickListener) {
		// Flags 0 register neither auto-requery nor a content observer, so the cursor must be
		// swapped by the caller to refresh.
		super(activity, c, 0);
		this.photoClickListener = photoClickListener;
		this.videoClickListener = videoClickListener;
		this.notesClickListener = notesClickListener;
		this.shotClickListener = shotClickListener;
		this.rowClickListener = rowClickListener;
		this.sessionId = sessionId;
		this.equipment = equipment;
		this.shotgunNames = shotgunNames;
		this.activity = activity;
	}

	/**
	 * A height of -1 (the value of MATCH_PARENT) gives WRAP_CONTENT. Any other value is taken as
	 * dp and converted to pixels, and 0 collapses the view. The view's parent must lay it out with
	 * LinearLayout params, or the cast fails.
	 */
	private View setRowHeight(View v, int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
		lp.height = (-1 == height ? LinearLayout.LayoutParams.WRAP_CONTENT : MediaUtils.dpToPx(this.mContext, height));
		return(v);
	}

	private void setCoordinatesText(TextView t, Cursor item) {
		String placeholder = mContext.getResources().getString(R.string.stream_placeholder_fmt);
		String coordinates = null;

		// Column 3 is printed as longitude and column 4 as latitude. If either is null, both
		// places show the ND string.
		if(item.isNull(3) || item.isNull(4)) {
			String ND = mContext.getResources().getString(R.string.ND);
			coordinates = String.format(placeholder, ND, ND);
		} else {
			coordinates = String.format(placeholder, MediaUtils.formatLongitude(item.getDouble(3)), MediaUtils.formatLatitude(item.getDouble(4)));
		}

		t.setText(coordinates);
	}

	private void bindMediaList(HorizontalListView lv, long mediaForId) {
		/* Without a record id there is no media list to show */
		AdapterView.OnItemClickListener listener = null;

		// For ids of 0 or below, the strip keeps whatever adapter it already had. Only the click
		// listener is cleared, and callers hide the strip by giving it height 0.
		if(mediaForId > 0) {
			// Media is read from the database on the UI thread each time the row is bound.
			LongSparseArray<HashMap<String, String>> hashItemList = MainApplication.getInstance().getDbHelper().getEventMedia(ShootingSession.getInstance().getUserId(), this.sessionId, mediaForId);
			lv.setAdapter(new MediaAdapter(mContext, activity.getLayoutInflater(), hashItemList));
			listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// These tags were set in MediaAdapter.getView on the tapped cell.
					String mediaUrl = (String)arg1.findViewById(R.id.imageViewMedia).getTag(R.id.medi_url_tag);
					String mimeType = (String)arg1.findViewById(R.id.imageViewVideo).getTag(R.id.mime_type_tag);
					String path = (String)arg1.findViewById(R.id.imageViewMedia).getTag(R.id.image_path_tag);

					if(mediaUrl == null && path != null) {
						try {
							mediaUrl = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), path, null, null);
							// the media store may refuse the file and give no Uri
							mediaUrl = mediaUrl == null ? null : Uri.parse(mediaUrl).toString();
						} catch(FileNotFoundException e) {
							Timber.e(e);
						}
					}
					// Mime types that are neither image nor video open nothing. The two request
					// codes let the activity tell image results from video results.
					if(mediaUrl != null && mimeType != null) {
						if(mimeType.startsWith("image")) {
							activity.startActivityForResult(new Intent(mContext, ViewImageActivity.class).putExtra("uri", mediaUrl).putExtra("mime_type", mimeType), 61441);
						} else if(mimeType.startsWith("video")) {
							activity.startActivityForResult(new Intent(mContext, ViewVideoActivity.class).putExtra("uri", mediaUrl).putExtra("mime_type", mimeType), 61442);
						}
					}
				}
			};
		}

		lv.setOnItemClickListener(listener);
	}

	@Override
	public void bindView(View v, Context c, Cursor item) {
		// A non-null column 5 marks a shot. A note counts only if column 10 is non-empty, and
		// media only if column 9 is above zero.
		boolean isShotSignal = item.isNull(5) ? false : true;
		boolean hasNote = item.isNull(10) ? false : ((item.getString(10).length() > 0) ? true : false);
		boolean hasMedia = item.isNull(9) ? false : (item.getInt(9) > 0 ? true : false);
		long recordId = item.getLong(0);
		ImageButton packetStatusButton = (ImageButton)v.findViewById(R.id.imageButton);
		v.setTag(recordId);

		// Column 11 is an offset in hours and defaults to 1 when null. For example, offset 2 adds
		// 7,200,000 ms to column 2's seconds times 1000 and appends " +02". The space in the
		// formatted date becomes a line break, so date and time take two lines.
		int offset = item.isNull(11) ? 1 : item.getInt(11);
		String offsetHuman = offset == 0 ? " +00" : (offset > 0 ? (String.format(" +%02d", offset)) : (String.format(" -%02d", -offset)));
		String timeHuman = MediaUtils.formatDateTime((1000 * item.getLong(2)) +(offset * 60 * 60 * 1000)).replace(" ", "\n") + offsetHuman;
		Log.e("Timestamp", timeHuman);
		((TextView)v.findViewById(R.id.textViewTimestamp)).setText(timeHuman);

		if(isShotSignal) {
			// A hit needs column 7 above zero. The target text in column 8 is shown only for hits.
			boolean hit = item.getInt(7) > 0 ? true : false;
			/* Shot record */
			boolean local = item.isNull(6);
			final long equipmentId = item.getLong(1);

			packetStatusButton.setImageResource(hit ? R.drawable.ic_shot_successful : R.drawable.ic_shot_failed);
			packetStatusButton.setFocusable(false);
			packetStatusButton.setOnClickListener(shotClickListener);
			packetStatusButton.setTag(recordId);

			if(hit && !item.isNull(8)) {
				((TextView)v.findViewById(R.id.textViewTarget)).setText(item.getString(8));
			} else {
				((TextView)v.findViewById(R.id.textViewTarget)).setText("");
			}

			// When either lookup misses, the line is left empty rather than keeping text from a
			// recycled row.
			DeviceSession dev = equipment.get(equipmentId, null);
			if(dev != null) {
				((TextView)v.findViewById(R.id.textViewLine)).setText(shotgunNames.get(dev.getUserShotgunId(), ""));
			} else {
				((TextView)v.findViewById(R.id.textViewLine)).setText("");
			}

			if(local) {
				((TextView)v.findViewById(R.id.textViewTitle)).setText(R.string.stream_manual_shot);
				v.setBackgroundColor(Color.WHITE);
			} else {
				// Negative device shot numbers are shown by absolute value on a light grey
				// background.
				long deviceShot = item.getInt(6);
				((TextView)v.findViewById(R.id.textViewTitle)).setText(String.format(c.getResources().getString(R.string.stream_shot_fmt), Math.abs(deviceShot)));
				v.setBackgroundColor(deviceShot < 0 ? Color.LTGRAY : Color.WHITE);
			}

			View t2 = v.findViewById(R.id.textViewLine2);
			if(hasNote) {
				// MATCH_PARENT is -1, so setRowHeight turns it into WRAP_CONTENT.
				setRowHeight(t2, LinearLayout.LayoutParams.MATCH_PARENT);
				((TextView)t2).setText(item.getString(10));
			} else {
				setRowHeight(t2, 0);
				((TextView)t2).setText(null);
			}

			if(hasMedia) {
				View lv = v.findViewById(R.id.media);
				setRowHeight(lv, 80);
				bindMediaList((HorizontalListView) lv, item.getLong(0));
			} else {
				View lv = v.findViewById(R.id.media);
				setRowHeight(lv, 0);
				// An id of -1 only drops the strip's click listener; the zero height hides any old
				// thumbnails.
				bindMediaList((HorizontalListView) lv, -1L);
			}
		} else {
			/* Placemark record */
			v.setBackgroundColor(Color.WHITE);
			((ImageButton)v.findViewById(R.id.imageButton)).setImageResource(R.drawable.ic_location_place);
			// Clears a shot listener the recycled row may still carry.
			packetStatusButton.setFocusable(false);
			packetStatusButton.setOnClickListener(null);
			((TextView)v.findViewById(R.id.textViewTarget)).setText("");

			// Placemark notes go into textViewLine, so the second line is always collapsed here.
			setRowHeight(v.findViewById(R.id.textViewLine2), 0);

			if(hasMedia) {
				((TextView)v.findViewById(R.id.textViewTitle)).setText(R.string.stream_media);
				((TextView)v.findViewById(R.id.textViewLine)).setText(hasNote ? item.getString(10) : null);
				View lv = v.findViewById(R.id.media);
				setRowHeight(lv, 80);
				bindMediaList((HorizontalListView) lv, item.getLong(0));
			} else {
				View lv = v.findViewById(R.id.media);
				setRowHeight(lv, 0);
				bindMediaList((HorizontalListView) lv, -1L);

				if(hasNote) {
					((TextView)v.findViewById(R.id.textViewTitle)).setText(R.string.stream_notes);
					((TextView)v.findViewById(R.id.textViewLine)).setText(item.getString(10));
				} else {
					((TextView)v.findViewById(R.id.textViewTitle)).setText(R.string.stream_placeholder);
					setCoordinatesText((TextView)v.findViewById(R.id.textViewLine), item);
				}
			}
		}
		
		// Shared listeners read the record id from the tapped button's tag.
		v.findViewById(R.id.buttonPhoto).setTag(recordId);
		v.findViewById(R.id.buttonVideo).setTag(recordId);
		v.findViewById(R.id.buttonNotes).setTag(recordId);

		v.findViewById(R.id.buttonPhoto).setOnClickListener(this.photoClickListener);
		v.findViewById(R.id.buttonVideo).setOnClickListener(this.videoClickListener);
		v.findViewById(R.id.buttonNotes).setOnClickListener(this.notesClickListener);

		// Buttons inside a list row would otherwise take focus away from the row.
		v.findViewById(R.id.buttonPhoto).setFocusable(false);
		v.findViewById(R.id.buttonVideo).setFocusable(false);
		v.findViewById(R.id.buttonNotes).setFocusable(false);

		v.setOnClickListener(rowClickListener);
	}
	

	@SuppressLint("InflateParams") @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows are recycled, so bindView resets every field it uses for both row kinds.
		return activity.getLayoutInflater().inflate(R.layout.stream_item, null);
	}
}
