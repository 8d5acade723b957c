/*
 * Lets the user post a comment with an image to Twitter, the image coming either from a local file
 * or from a download. onCreate goes on only if sharing over mobile data is allowed or Wi-Fi is
 * connected; otherwise a dialog closes the screen. A "url" extra starts FetchUrlTask, which posts
 * the "data" extra and hands the response text to DownloadImageTask, while a "file" extra goes
 * through prepareImage instead. Both paths leave the shown picture in sampledBitmap and the file
 * to post in tempImageFile, which the send button hands to TwitterPoster. TwitterReceiver,
 * registered only between onResume and onPause, updates the screen from the poster's broadcasts.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.twitter.TwitterPoster;
import com.norvolia.android.beretta.gunpod2.twitter.TwitterSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class TwitterActivity2 extends AppCompatActivity {
	private TwitterSession twitterSession;
	private TwitterReceiver receiver;
	/**
	 * File handed to TwitterPoster on send; null means there is no image file, because it is not
	 * ready yet or could not be written.
	 */
	private File tempImageFile;
	/**
	 * Address of the last download requested, cut at the first '|', and reused by the retry.
	 */
	private String imageUrl;
	/**
	 * Picture shown in imageViewBadge, set by prepareImage or by a finished download.
	 */
	private Bitmap sampledBitmap;

	public TwitterActivity2() {
		sampledBitmap = null;
		tempImageFile = null;
		imageUrl = null;
		twitterSession = null;
		// The same receiver instance is registered in each onResume and unregistered in each
		// onPause.
		receiver = new TwitterReceiver();
	}

	/**
	 * Decodes the file scaled down, turns it upright from its EXIF orientation, keeps it in
	 * sampledBitmap and writes it as a PNG to a new cache file kept in tempImageFile. Failures are
	 * printed and swallowed, so sampledBitmap or tempImageFile may be left null.
	 */
	private void prepareImage(File file) {
		try {
			int rotateImage = 0;
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// Orientation values other than the three rotations handled below leave the pixels as
			// decoded.
			rotateImage = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass only fills outWidth and outHeight; no pixels are decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// Example: a 3000x2000 image gives log2(3000/512) = 2.55, which rounds to 3, so scale
			// is 8 and the bitmap is 375x250. Images no larger than 512 px on either side keep
			// scale 1.
			int scale = 1;
			// power-of-two sample size that brings the longer side near 512 px
			if (options.outHeight > 512 || options.outWidth > 512)
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(512
								/ (double) Math.max(options.outHeight,
										options.outWidth))
								/ Math.log(0.5)));

			// A fresh Options object, so this decode is not bounds-only; it returns real pixels,
			// or null if the file can't be decoded.
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			sampledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
					options);
			// Each case makes a filtered, rotated copy that replaces sampledBitmap, so width and
			// height swap for 90 and 270.
			Matrix matrix = new Matrix();
			switch (rotateImage) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				sampledBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0,
						sampledBitmap.getWidth(), sampledBitmap.getHeight(),
						matrix, true);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				sampledBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0,
						sampledBitmap.getWidth(), sampledBitmap.getHeight(),
						matrix, true);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				sampledBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0,
						sampledBitmap.getWidth(), sampledBitmap.getHeight(),
						matrix, true);
				break;
			}
			File cacheDir = getCacheDir();
			try {
				// Each call makes a new, uniquely named file in the app's cache directory.
				tempImageFile = File.createTempFile("IMG", "png", cacheDir);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(tempImageFile);
					// PNG is lossless, so the quality value 100 has no effect. A PNG that could not be
					// written is not posted.
					if (!sampledBitmap.compress(CompressFormat.PNG, 100, out))
						tempImageFile = null;
				} catch (Exception e) {
					e.printStackTrace();
					tempImageFile = null;
				} finally {
					try {
						if (out != null)
							out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown instead of the share screen; its close button dismisses the dialog and also finishes
	 * the activity.
	 */
	private void showMobileDataAlert() {
		View alertView = getLayoutInflater().inflate(R.layout.alert_mobile_data,
				null);
		final AlertDialog alert = new AlertDialog.Builder(this).setCancelable(true)
				.setCustomTitle(null).setView(alertView).create();
		alertView.findViewById(R.id.buttonClose).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						alert.dismiss();
						finish();
					}
				});
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the network check, because onCreateOptionsMenu reads it whether or not
		// the layout is set.
		twitterSession = new TwitterSession(this);
		// The "mobile.share" preference defaults to false, so without it only a Wi-Fi connection
		// opens the share screen.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"mobile.share", false)
				|| MainApplication.getInstance().isWifiConnected()) {
			setContentView(R.layout.activity_twitter2);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			tempImageFile = null;
			((TextView) findViewById(R.id.textViewUser)).setText(twitterSession.getScreenName());
			// Rebuilds the menu so that logout's enabled state matches the screen name just shown.
			invalidateOptionsMenu();
			findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			// "url" wins over "file" when both extras are set; with neither, no image is shown and
			// tempImageFile stays null.
			if (getIntent().getStringExtra("url") != null) {
				new FetchUrlTask().execute(getIntent().getStringExtra("url"),
						getIntent().getStringExtra("data"));
			} else if (getIntent().getStringExtra("file") != null) {
				File file = new File(getIntent().getStringExtra("file"));
				// A missing file is skipped without a message, leaving the screen with no image.
				if (file.exists()) {
					try {
						prepareImage(file);
						((ImageView) findViewById(R.id.imageViewBadge))
								.setImageBitmap(sampledBitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			findViewById(R.id.buttonSend).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							String comment = ((TextView) findViewById(R.id.editTextMessage))
									.getText().toString();
							// A new poster is made on each press and is pointed at the OAuth web
							// view in this layout. tempImageFile may still be null if the image is
							// not ready, and the comment is passed as typed, even when empty.
							TwitterPoster twitterPoster = new TwitterPoster(
									TwitterActivity2.this,
									R.id.twitterOAuthWebView,
									"YOUR_TWITTER_CONSUMER_KEY",
									"YOUR_TWITTER_CONSUMER_SECRET");
							twitterPoster.post(comment, tempImageFile);
						}
					});
		} else {
			showMobileDataAlert();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout, menu);
		// Logout is enabled only while somebody is signed in. The receiver re-runs this
		// through invalidateOptionsMenu.
		menu.findItem(R.id.action_logout).setEnabled(
				twitterSession.getScreenName() != null);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not.
		switch (item.getItemId()) {
		case R.id.action_logout:
			try {
				twitterSession.signOut();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// falls through to close the screen
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so broadcasts arrive only while this screen is
		// in front.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(receiver, new IntentFilter(
				"com.norvolia.android.beretta.gunpod2.twitter"));
	}

	/**
	 * Downloads an image by HTTP POST to the first '|'-separated part of its argument, saves it in
	 * the cache and decodes it. Any failure or a status other than 200 gives null, which
	 * onPostExecute retries.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... args) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// Only the text before the first '|' is used, e.g. "a|b" becomes "a". It is stored
				// in imageUrl so a retry requests the same address.
				HttpPost httpPost = new HttpPost(imageUrl = new StringTokenizer(args[0],
						"|").nextToken());
				HttpResponse response = httpclient
						.execute(httpPost);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					File cacheDir = getCacheDir();
					File file = File.createTempFile("IMG", "png", cacheDir);
					InputStream is = response.getEntity().getContent();
					try {
						OutputStream f = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int count;
						try {
							try {
								// Copies the body in 1 KB chunks; the output stream is closed even
								// if a read or write fails.
								while ((count = is.read(buffer)) != -1)
									f.write(buffer, 0, count);
								f.flush();
							} finally {
								f.close();
							}
						} catch (Exception ex) {
							// a broken download is neither shown nor posted, and is tried again
							ex.printStackTrace();
							return null;
						}
					} finally {
						is.close();
					}
					// Only the whole file replaces tempImageFile, so the send button posts the
					// downloaded file once it is complete. Decoding from the saved file means the
					// shown bitmap and the posted file hold the same bytes.
					tempImageFile = file;
					// Decoded at full size with no sampling, unlike prepareImage. A file the
					// decoder can't read gives null and is downloaded again.
					return BitmapFactory.decodeFile(tempImageFile.getPath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The progress bar stays visible through retries and is hidden only once a bitmap
			// arrives.
			if (result != null) {
				findViewById(R.id.progress).setVisibility(View.INVISIBLE);
				ImageView imageViewBadge = (ImageView) findViewById(R.id.imageViewBadge);
				sampledBitmap = result;
				imageViewBadge.setImageBitmap(result);
			} else
				// retry the download after a short pause, while the screen goes on. The retries
				// have no count limit. The chain stops only once the activity is finishing or
				// destroyed.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (!isDestroyed() && !isFinishing())
						new DownloadImageTask().execute(imageUrl);
				}, 1000);
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the "data" extra as the request body to the "url" extra and returns the response text,
	 * which is then used as the image address. A failure or a non-200 status returns null.
	 */
	private class FetchUrlTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				httpPost.setEntity(new StringEntity(params[1]));
				HttpResponse response = httpclient
						.execute(httpPost);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
					return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Hidden here, then shown again at once by the next task's onPreExecute.
			findViewById(R.id.progress).setVisibility(View.INVISIBLE);
			if (result != null) {
				// The image address goes on to DownloadImageTask only while the activity is still
				// alive.
				if (!isDestroyed() && !isFinishing())
					new DownloadImageTask().execute(result);
			} else
				// retry the request after a short pause, while the screen goes on
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					// The retry reads both extras from the intent again, because the task keeps no
					// copy of its parameters.
					if (!isDestroyed() && !isFinishing())
						new FetchUrlTask().execute(getIntent().getStringExtra(
								"url"), getIntent().getStringExtra("data"));
				}, 1000);
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the broadcasts of the action registered in onResume, driven by the boolean extras
	 * "loading", "done", "error" and "show".
	 */
	private class TwitterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("TwitterActivity2", "TwitterBroadcastReceiver");
			((TextView) findViewById(R.id.textViewUser)).setText(twitterSession
					.getScreenName());
			invalidateOptionsMenu();
			// A missing "loading" extra counts as false and hides the progress bar.
			findViewById(R.id.progress).setVisibility(
					intent.getBooleanExtra("loading", false) ? View.VISIBLE
							: View.INVISIBLE);
			// "done" or "error" closes the screen. Otherwise "show" puts the OAuth web view in
			// place of the share form, and its absence switches back.
			if (intent.getBooleanExtra("done", false)
					|| intent.getBooleanExtra("error", false))
				finish();
			else if (intent.getBooleanExtra("show", false)) {
				findViewById(R.id.twitterOAuthWebView).setVisibility(
						View.VISIBLE);
				findViewById(R.id.twitterView).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.twitterOAuthWebView).setVisibility(
						View.INVISIBLE);
				findViewById(R.id.twitterView).setVisibility(View.VISIBLE);
			}
		}
	}
}
