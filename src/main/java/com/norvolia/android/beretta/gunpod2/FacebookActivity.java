/*
 * Posts a picture or a video to Facebook with an optional message, but only when the
 * "mobile.share" preference is set or Wi-Fi is connected; otherwise an alert closes the screen.
 * The media comes from exactly one of three intent extras, checked in order. With "url",
 * ContentFetchTask posts "data" to that URL and ImageDownloadTask downloads the image it names.
 * With "file", prepareImage decodes, downsamples and rotates a local image. With "video",
 * loadVideoThumbnail shows a preview. These loaders leave photo and photoFile for the send button,
 * which builds a photo or video upload request on the active Facebook session. Alongside, the
 * session is opened, the user's name is shown and publish permissions are requested.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FacebookActivity extends AppCompatActivity {
	/**
	 * The bitmap shown in the badge view and uploaded for photo posts.
	 */
	private Bitmap photo = null;
	/**
	 * The first '|'-separated token of the fetched content; ImageDownloadTask retries reuse it.
	 */
	private String photoUrl = null;
	/**
	 * The file uploaded for video posts; for images it is a PNG copy written to the cache
	 * directory.
	 */
	private File photoFile = null;

	/**
	 * Passing results to the active session lets its login and permission flows complete.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPreferences.getBoolean("mobile.share", false) || MainApplication.getInstance().isWifiConnected()) {
			this.setContentView(R.layout.activity_share_facebook);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// Load image from URL, file or video
			if (this.getIntent().getStringExtra("url") != null) {
				// The "data" extra is sent as the POST body, and the response body supplies the
				// image address.
				String data = this.getIntent().getStringExtra("data");
				new ContentFetchTask().execute(this.getIntent().getStringExtra("url"), data);
			} else if (this.getIntent().getStringExtra("file") != null) {
				File file = new File(this.getIntent().getStringExtra("file"));

				if (file.exists()) {
					try {
						this.prepareImage(file);
						((ImageView) this.findViewById(R.id.imageViewBadge)).setImageBitmap(this.photo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (this.getIntent().getStringExtra("video") != null) {
				File videoFile = new File(this.getIntent().getStringExtra("video"));

				if (videoFile.exists()) {
					try {
						this.loadVideoThumbnail(videoFile);
						((ImageView) this.findViewById(R.id.imageViewBadge)).setImageBitmap(this.photo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Add event handlers
			this.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FacebookActivity.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);

					String message = ((TextView) FacebookActivity.this.findViewById(R.id.editTextMessage)).getText().toString();
					Request request = null;

					// The upload type follows the presence of the "video" extra, not which loader
					// succeeded.
					if (FacebookActivity.this.getIntent().getStringExtra("video") == null) {
						request = Request.newUploadPhotoRequest(Session.getActiveSession(), FacebookActivity.this.photo, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								// The activity closes only when response.getError() is null; otherwise it
								// stays open.
								if (response.getError() == null) {
									FacebookActivity.this.finish();
								}
							}
						});

						// A blank message is left out; for videos the text goes in "description"
						// instead of "message".
						if (message.trim().length() > 0) {
							request.getParameters().putString("message", message);
						}
					} else {
						try {
							request = Request.newUploadVideoRequest(Session.getActiveSession(), FacebookActivity.this.photoFile, new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									if (response.getError() == null) {
										FacebookActivity.this.finish();
									}
								}
							});

							if (message.trim().length() > 0) {
								request.getParameters().putString("description", message);
							}
						} catch (Exception e) {
							// If building the video request throws, the activity closes without
							// posting.
							e.printStackTrace();
							FacebookActivity.this.finish();
						}
					}

					if (request != null) {
						request.executeAsync();
					} else {
						FacebookActivity.this.finish();
					}
				}
			});

			// Passing true allows the login UI to appear when no session is cached.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						for (String permission : session.getPermissions()) {
							Log.v("Permission", permission);
						}

						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								((TextView) FacebookActivity.this.findViewById(R.id.textViewUser)).setText(user.getName());
							}
						}).executeAsync();

						// When the check fails for either name, both publish permissions are
						// requested with a callback that does nothing.
						if (!Session.isPublishPermission("publish_actions") || !Session.isPublishPermission("publish_stream")) {
							Session.NewPermissionsRequest requestNewPermissions = new Session.NewPermissionsRequest(FacebookActivity.this, Arrays.asList("publish_actions", "publish_stream"));
							requestNewPermissions.setCallback(new Session.StatusCallback() {
								@Override
								public void call(Session session, SessionState state, Exception exception) {
								}
							});

							session.requestNewPublishPermissions(requestNewPermissions);
						}
					}
				}
			});
		} else {
			// Without permission to use mobile data nothing is loaded, and the alert's close
			// button ends the activity.
			this.showMobileDataAlert();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home :
			this.finish();
			break;
		// The finally block closes the screen even if clearing the session throws.
		case R.id.action_logout :
			try {
				Session.getActiveSession().closeAndClearTokenInformation();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.finish();
			}
			break;
		}

		return true;
	}

	/**
	 * A failed EXIF read returns early, leaving photo and photoFile unchanged.
	 */
	private void prepareImage(File file) {
		// Adjust image orientation 
		int orientation = 0;

		try {
			orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Decode and scale image
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding bounds only yields the pixel size without allocating the bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);

			int inSampleSize = 1;

			if ((options.outHeight > 512) || (options.outWidth > 512)) {
				// Picks a power of two near the size divided by 512, rounded on the log scale, so
				// sides can stay above 512. Example: a 3000 px side gives log2(5.86)=2.55, rounded
				// to 3, so 8 and 375 px; a 1400 px side gives 1.45, rounded to 1, so 2 and 700 px.
				inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(512 / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			}


			// New options clear inJustDecodeBounds so this decode returns pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			this.photo = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

			Matrix matrix = new Matrix();

			// Only the three rotation values are applied; flips and undefined orientations keep
			// the decoded bitmap as it is.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180 :
				matrix.postRotate(180);
				this.photo = Bitmap.createBitmap(this.photo, 0, 0, this.photo.getWidth(), this.photo.getHeight(), matrix, true);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90 :
				matrix.postRotate(90);
				this.photo = Bitmap.createBitmap(this.photo, 0, 0, this.photo.getWidth(), this.photo.getHeight(), matrix, true);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270 :
				matrix.postRotate(270);
				this.photo = Bitmap.createBitmap(this.photo, 0, 0, this.photo.getWidth(), this.photo.getHeight(), matrix, true);
				break;
			}

			File cacheDir = this.getCacheDir();

			try {
				// PNG is lossless, so the quality of 100 passed below has no effect on the saved
				// file.
				this.photoFile = File.createTempFile("IMG", "png", cacheDir);
				FileOutputStream out = null;

				try {
					out = new FileOutputStream(this.photoFile);
					this.photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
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

	private void loadVideoThumbnail(File videoFile) {
		// photoFile is set only after the thumbnail call returns without an exception.
		this.photoFile = null;

		try {
			if (videoFile.exists()) {
				this.photo = MediaUtils.getFileThumbnail(this, videoFile);
				this.photoFile = videoFile;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showMobileDataAlert() {
		final View alertView = this.getLayoutInflater().inflate(R.layout.alert_mobile_data, null);
		// Being cancelable, the dialog can also be dismissed with back, which leaves the activity
		// open.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(true).setCustomTitle(null).setView(alertView).create();

		alertView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				FacebookActivity.this.finish();
			}
		});

		alertDialog.show();
	}

	/**
	 * Downloads the image at the address in params[0] by POST, saves it to a cache file, and
	 * decodes it from there.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap photo = null;

			try {
				HttpClient httpClient = new DefaultHttpClient();
				// Only the text before the first '|' is used; for example "A|B" yields "A".
				// Retries pass photoUrl, which has no '|', so it is returned unchanged.
				StringTokenizer parts = new StringTokenizer(params[0], "|");

				FacebookActivity.this.photoUrl = parts.nextToken();
				HttpPost httpRequest = new HttpPost(FacebookActivity.this.photoUrl);

				HttpResponse httpResponse = httpClient.execute(httpRequest);

				// Any status other than 200 returns null, which starts another attempt.
				if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
					try {
						File cacheDir = FacebookActivity.this.getCacheDir();
						FacebookActivity.this.photoFile = File.createTempFile("IMG", "png", cacheDir);

						InputStream inputStream = httpResponse.getEntity().getContent();
						OutputStream out = null;

						try {
							out = new FileOutputStream(FacebookActivity.this.photoFile);
						} catch (Exception e) {
							// When the output file cannot be opened, the input is closed and the
							// exception goes to the outer handler.
							inputStream.close();
							throw e;
						}

						try {
							// Copies the body to the file in 1024-byte chunks.
							byte[] buf = new byte[1024];

							for (int read = 0; (read = inputStream.read(buf)) != -1;) {
								out.write(buf, 0, read);
							}

							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
							// a broken download is neither shown nor posted, and is tried again
							FacebookActivity.this.photoFile.delete();
						} finally {
							try {
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						try {
							inputStream.close();
							// A file deleted after a failed copy cannot be decoded, so photo stays
							// null and the download is retried.
							photo = BitmapFactory.decodeFile(FacebookActivity.this.photoFile.getPath());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return photo;
		}

		@Override
		protected void onPostExecute(Bitmap photo) {
			// On success the progress view is hidden and the bitmap is kept for the upload.
			if (photo != null) {
				FacebookActivity.this.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
				ImageView imageView = (ImageView) FacebookActivity.this.findViewById(R.id.imageViewBadge);
				FacebookActivity.this.photo = photo;
				imageView.setImageBitmap(photo);
			} else {
				// After a failed download it tries again with photoUrl a second later, while the
				// screen goes on. There is no retry limit; it stops only once the activity is
				// finishing or destroyed.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (!FacebookActivity.this.isDestroyed() && !FacebookActivity.this.isFinishing()) {
						new ImageDownloadTask().execute(FacebookActivity.this.photoUrl);
					}
				}, 1000);
			}
		}

		@Override
		protected void onPreExecute() {
			FacebookActivity.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts params[1] as a string body to params[0] and returns the response body on status 200,
	 * otherwise null.
	 */
	private class ContentFetchTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String content = null;

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				StringEntity httpEntity = new StringEntity(params[1]);

				httpPost.setEntity(httpEntity);

				HttpResponse httpResponse = httpClient.execute(httpPost);

				if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
					content = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return content;
		}

		@Override
		protected void onPostExecute(String url) {
			// ImageDownloadTask's onPreExecute shows the progress view again when the download
			// starts.
			FacebookActivity.this.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

			// The content is handed on whole; ImageDownloadTask keeps only its first '|' token as
			// the address.
			if (url != null) {
				if (!FacebookActivity.this.isDestroyed() && !FacebookActivity.this.isFinishing()) {
					new ImageDownloadTask().execute(url);
				}
			} else {
				// On null it fetches again with the original extras a second later, as long as the
				// activity is still alive.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (!FacebookActivity.this.isDestroyed() && !FacebookActivity.this.isFinishing()) {
						new ContentFetchTask().execute(FacebookActivity.this.getIntent().getStringExtra("url"), FacebookActivity.this.getIntent().getStringExtra("data"));
					}
				}, 1000);
			}
		}

		@Override
		protected void onPreExecute() {
			FacebookActivity.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
	}
}
