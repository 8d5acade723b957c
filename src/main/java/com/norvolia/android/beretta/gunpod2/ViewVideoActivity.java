/*
 * Plays the video named by the "uri" extra in a VideoView, finishing the activity if the file is
 * missing or cannot be resolved. Playback starts only from the play button, which hides itself and
 * attaches a MediaController. The share menu opens a dialog that offers only Facebook, which
 * receives the file path in the "video" extra.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ViewVideoActivity extends AppCompatActivity {
	private void showShareDialog() {
		View alertView = getLayoutInflater().inflate(
				R.layout.alert_dialog_share, null);
		final AlertDialog alert = new AlertDialog.Builder(this).setCancelable(
				true).setCustomTitle(null).setView(alertView).create();
		// Twitter sharing is turned off and dimmed to 30% opacity, so only the Facebook and cancel
		// buttons respond.
		alertView.findViewById(R.id.buttonShareTwitter).setEnabled(false);
		alertView.findViewById(R.id.buttonShareTwitter).setAlpha(0.3f);
		alertView.findViewById(R.id.buttonShareFacebook).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						File file = MediaUtils.getFileFromUri(
								ViewVideoActivity.this,
								Uri.parse(getIntent()
										.getStringExtra("uri")));
						// The path goes in the "video" extra, not "file" as for images, with
						// request code 2 as in ViewImageActivity.
						startActivityForResult(new Intent(ViewVideoActivity.this, FacebookActivity.class).putExtra("video",  file.getAbsolutePath()), 2);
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
		setContentView(R.layout.activity_view_video);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final VideoView videoView = (VideoView) findViewById(R.id.video);
		try {
			File file = MediaUtils.getFileFromUri(this, Uri.parse(getIntent()
					.getStringExtra("uri")));
			if (file != null && file.exists()) {
				videoView.setVideoURI(Uri.fromFile(file));
				// Moves to 10 ms (VideoView.seekTo takes milliseconds) before anything plays.
				videoView.seekTo(10);
			} else
				finish();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		// The listener is set even after finish() above, since finish() does not return from
		// onCreate.
		findViewById(R.id.imageButtonPlay).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The button is hidden after the first press, so the controller is made
						// and attached only once.
						view.setVisibility(View.INVISIBLE);
						MediaController mediaController = new MediaController(
								ViewVideoActivity.this);
						mediaController.setAnchorView(videoView);
						videoView.setMediaController(mediaController);
						videoView.start();
					}
				});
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
