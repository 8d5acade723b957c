/*
 * Shows the image named by the "uri" extra in a zoomable view that fills the root layout, turned
 * upright from its EXIF orientation and sampled down from its full size. If the file cannot be
 * found or read, the activity finishes. The share menu item opens a dialog that starts
 * TwitterActivity2 or FacebookActivity with the image's file path in the "file" extra.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.components.ZoomableImageView;

import java.io.File;

public class ViewImageActivity extends AppCompatActivity {
	/**
	 * Twitter is started with request code 1 and Facebook with 2. Each press resolves the file
	 * path from the "uri" extra again, and cancel only dismisses the dialog.
	 */
	private void showShareDialog() {
		View alertView = getLayoutInflater().inflate(
				R.layout.alert_dialog_share, null);
		final AlertDialog alert = new AlertDialog.Builder(this).setCancelable(
				true).setCustomTitle(null).setView(alertView).create();
		alertView.findViewById(R.id.buttonShareTwitter).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivityForResult(
								new Intent(ViewImageActivity.this,
										TwitterActivity2.class).putExtra(
										"file",
										MediaUtils.getFilePathFromUri(
												ViewImageActivity.this,
												Uri.parse(getIntent()
														.getStringExtra("uri")))
												.getAbsolutePath()), 1);
						alert.dismiss();
					}
				});
		alertView.findViewById(R.id.buttonShareFacebook).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivityForResult(
								new Intent(ViewImageActivity.this,
										FacebookActivity.class).putExtra(
										"file",
										MediaUtils.getFilePathFromUri(
												ViewImageActivity.this,
												Uri.parse(getIntent()
														.getStringExtra("uri")))
												.getAbsolutePath()), 2);
						alert.dismiss();
					}
				});
		alertView.findViewById(R.id.buttonCancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						alert.dismiss();
					}
				});
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		File file;
		ZoomableImageView zoomableImageView;
		RelativeLayout.LayoutParams params;
		int rotateImage;
		try {
			// A null path, a missing file or an exception while resolving the extra all end in
			// finish().
			if ((file = MediaUtils.getFilePathFromUri(this,
					Uri.parse(getIntent().getStringExtra("uri")))) != null
					&& file.exists()
					&& (zoomableImageView = new ZoomableImageView(this)) != null) {
				params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				rotateImage = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
				zoomableImageView
						.setLayoutParams(params);
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// The longer screen side is the target, so the sample size is the same in portrait
				// and landscape.
				int viewSize = Math.max(size.x, size.y);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Matrix matrix;
				Bitmap bitmap = null;
				int retry;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				int imageSize = Math.max(options.outWidth, options.outHeight);
				options.inSampleSize = 1;
				options.inJustDecodeBounds = false;
				// Halves imageSize until the longer image side is at most twice viewSize, doubling
				// inSampleSize each time. Example: with a 1920 px screen side the limit is 3840,
				// so a 4000 px image halves once, giving inSampleSize 2 and imageSize 2000.
				for (; imageSize > viewSize * 2; imageSize /= 2)
					options.inSampleSize *= 2;
				matrix = new Matrix();
				// At most four decodes. The finally block adds 1 to inSampleSize after every try,
				// not a doubling, so 2 becomes 3, 4 and 5. decodeFile returning null keeps the
				// loop going, and the view is added whether or not any try gave a bitmap.
				try {
					// retry with a larger sample size while decoding fails
					for (retry = 4; retry > 0 && bitmap == null; --retry)
						try {
							bitmap = BitmapFactory.decodeFile(
									file.getAbsolutePath(), options);
							// each try turns the image from upright, not from the last try
							matrix.reset();
							switch (rotateImage) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								matrix.postRotate(90);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0,
										bitmap.getWidth(), bitmap.getHeight(),
										matrix, true);
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								matrix.postRotate(180);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0,
										bitmap.getWidth(), bitmap.getHeight(),
										matrix, true);
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								matrix.postRotate(270);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0,
										bitmap.getWidth(), bitmap.getHeight(),
										matrix, true);
								break;
							}
							// With no rotation, a null bitmap just clears the view and the loop
							// tries again.
							zoomableImageView.setImageBitmap(bitmap);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							++options.inSampleSize;
						}
					((ViewGroup) findViewById(R.id.root))
							.addView(zoomableImageView);
				} catch (Exception e) {
					e.printStackTrace();
					// An exception outside the per-try catch, such as one from addView, closes the
					// screen.
					finish();
				}
			} else
				finish();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_share:
			showShareDialog();
			break;
		}
		return true;
	}
}
