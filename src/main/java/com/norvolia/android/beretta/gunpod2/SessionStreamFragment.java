/*
 * Lists the current session's events and lets the user attach a photo, video or notes to an event,
 * open its details, or toggle whether it hit the target. Each click listener reads the event id
 * from the clicked view's tag and either opens a dialog or starts an activity with request code 5,
 * 9, 16 or 6. For a capture, the camera writes to a temp file in the external cache;
 * onActivityResult moves it into a public GunPod2 folder, records its path in pendingEventIds and
 * asks the media scanner to index it, and onScanCompleted then attaches the scanned URI to the
 * event. Any change reported by the adapter makes it query the events again.
 */
package com.norvolia.android.beretta.gunpod2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.CursorAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStreamFragment extends Fragment implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Event of the last photo, video or notes click; -1 until one happens. Capture results and the
     * notes dialog read it later, so a second click before a result arrives retargets the first.
     */
    private long selectedEventId = -1;
    /**
     * Loaded once in onCreateView for the current user and session and handed to the adapter.
     */
    private LongSparseArray<DeviceSession> sessionEquipment = null;
    private LongSparseArray<String> shotgunNames = null;

    private PhotoCaptureClickListener photoClickListener = new PhotoCaptureClickListener();
    private VideoCaptureClickListener videoClickListener = new VideoCaptureClickListener();
    private NotesClickListener notesClickListener = new NotesClickListener();
    private EventDetailsClickListener detailsClickListener = new EventDetailsClickListener();
    private HitTargetClickListener hitTargetClickListener = new HitTargetClickListener();
    private AdapterRefreshReceiver adapterRefreshReceiver = new AdapterRefreshReceiver();

    /**
     * Temp file the camera writes to; cleared after onActivityResult has tried to move it out.
     */
    private File pendingMediaFile = null;
    /**
     * Path of each moved media file mapped to its event id, held until the scanner reports that
     * path; a concurrent map because it is written in onActivityResult and read in
     * onScanCompleted.
     */
    private Map<String, Long> pendingEventIds = new ConcurrentHashMap<>();

    private MediaScannerConnection mediaScanner;

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        String utcTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile puts a generated number between prefix and suffix, so two captures in the
        // same second still get distinct names in the external cache directory.
        return File.createTempFile("IMG_" + utcTimeStamp + "_", ".jpg", getActivity().getExternalCacheDir());
    }

    @SuppressLint("SimpleDateFormat")
    private File createVideoFile() throws IOException {
        String utcTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("MOV_" + utcTimeStamp + "_", ".mp4", getActivity().getExternalCacheDir());
    }

    @Override
    public void onDestroyView() {
        this.getActivity().unregisterReceiver(adapterRefreshReceiver);
        // Paired with the connect in onCreateView.
        mediaScanner.disconnect();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.sessionEquipment = MainApplication.getInstance().getDbHelper().getSessionEquipment(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId());
        this.shotgunNames = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), true);

        // Connected here and disconnected in onDestroyView().
        this.mediaScanner = new MediaScannerConnection(this.getActivity(), this);
        // Scans requested in onActivityResult go through this connection.
        this.mediaScanner.connect();

        return inflater.inflate(R.layout.fragment_session_stream, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("FragmentSessionStream", "Request:" + requestCode + " result:" + resultCode);
        switch(requestCode) {
            case 5: // event details
                if (Activity.RESULT_OK == resultCode) {
                    // notifyDataSetChanged reaches the observer set up in onViewCreated, which
                    // swaps in a freshly queried cursor so edits made in the details screen show.
                    ListView view = this.getView().findViewById(R.id.events);
                    ((CursorAdapter)view.getAdapter()).notifyDataSetChanged();
                }
                break;
            case 9: // photo capture
                if (Activity.RESULT_OK == resultCode && this.pendingMediaFile != null && this.pendingMediaFile.exists()) {
                    // The photo goes to a GunPod2 folder under public Pictures, created on demand;
                    // if it cannot be created, the temp file and pendingMediaFile are left as they
                    // are.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/GunPod2/");

                    if(dir.exists() || dir.mkdirs()) {
                        File out = new File(dir, this.pendingMediaFile.getName());
                        // renameTo can fail when source and target lie on different file systems;
                        // the file is then copied instead, and the temp is deleted only after a
                        // successful copy, with a failed delete ignored.
                        if (!this.pendingMediaFile.renameTo(out)) {
                            if (MediaUtils.copyFile(this.pendingMediaFile, out)) {
                                if (!this.pendingMediaFile.delete()) {
                                    // Ignore
                                }
                            }
                        }
                        // Cleared whether or not the move worked, so a later capture starts from a
                        // fresh temp file.
                        this.pendingMediaFile = null;
                        // onScanCompleted looks up this path to attach the media to the event,
                        // when the file got there.
                        if (out.exists()) {
                            this.pendingEventIds.put(out.getAbsolutePath(), this.selectedEventId);
                            this.mediaScanner.scanFile(out.getAbsolutePath(), null);
                        }
                    }
                }
                break;
            case 16: // video capture
                if (Activity.RESULT_OK == resultCode && this.pendingMediaFile != null && this.pendingMediaFile.exists()) {
                    // The same steps as for photos, with a GunPod2 folder under public Movies as
                    // the target.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "/GunPod2/");

                    if(dir.exists() || dir.mkdirs()) {
                        File out = new File(dir, this.pendingMediaFile.getName());
                        if (!this.pendingMediaFile.renameTo(out)) {
                            if (MediaUtils.copyFile(this.pendingMediaFile, out)) {
                                if (!this.pendingMediaFile.delete()) {
                                    // Ignore
                                }
                            }
                        }
                        this.pendingMediaFile = null;
                        if (out.exists()) {
                            this.pendingEventIds.put(out.getAbsolutePath(), this.selectedEventId);
                            this.mediaScanner.scanFile(out.getAbsolutePath(), null);
                        }
                    }
                }
                break;
        }
        // Passed on for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView list = (ListView)view.findViewById(R.id.events);

        // The first cursor comes straight from queryEvents; later cursors come from the observer
        // below.
        final StreamAdapter adapter = new StreamAdapter(
                this.getActivity(),
                MainApplication.getInstance().getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId()),
                ShootingSession.getInstance().getSessionId(),
                this.sessionEquipment,
                this.shotgunNames,
                this.photoClickListener,
                this.videoClickListener,
                this.notesClickListener,
                this.hitTargetClickListener,
                this.detailsClickListener
        );

        // Each notifyDataSetChanged on the adapter lands here and swaps in a new cursor for the
        // same user and session. The observer is unregistered around changeCursor because
        // changeCursor notifies observers itself, which would otherwise call this method again
        // without end; changeCursor also closes the old cursor.
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                super.onChanged();
                Log.i("DataSetObserver", "onChanged");
                StreamAdapter a = ((StreamAdapter)list.getAdapter());
                a.unregisterDataSetObserver(this);
                a.changeCursor(MainApplication.getInstance().getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId()));
                a.registerDataSetObserver(this);
            }
        });

        list.setAdapter(adapter);

        // Unregistered in onDestroyView() along with the media scanner disconnect.
        this.getActivity().registerReceiver(adapterRefreshReceiver, new IntentFilter("com.norvolia.android.beretta.gunpod2.event"));
    }

    @Override
    public void onMediaScannerConnected() { }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Scans of paths that were not queued are ignored, and each queued entry is removed on
        // first use, so a repeated callback for the same path adds no second media record.
        if(this.pendingEventIds.containsKey(path)) {
            long eventId = this.pendingEventIds.get(path);
            this.pendingEventIds.remove(path);
            // The MIME type is taken from the content URI the scanner returned, not from the file
            // extension.
            String mime = MediaUtils.getMimeType(this.getActivity(), uri);
            ShootingSession.getInstance().addMedia(eventId, uri, mime);
        }
    }

    /**
     * Refreshes the event list when an event broadcast is received
     */
    class AdapterRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Event broadcasts trigger the adapter's observer, which queries the events again.
            ListView view = getView().findViewById(R.id.events);
            ((CursorAdapter)view.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Capture a photograph from the camera
     */
    class PhotoCaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The tag must hold a Long event id; the cast and unboxing throw otherwise, which
                // the catch below swallows.
                selectedEventId = (long)v.getTag();
                pendingMediaFile = SessionStreamFragment.this.createImageFile();
                // getUriForFile needs a FileProvider registered under packageName + ".provider"
                // whose paths cover the external cache directory, since the camera app cannot
                // write to a plain file path.
                Uri contentUri = FileProvider.getUriForFile(SessionStreamFragment.this.getActivity(), SessionStreamFragment.this.getActivity().getApplicationContext().getPackageName() + ".provider", pendingMediaFile);
                SessionStreamFragment.this.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, contentUri), 9);
            } catch (Exception e) {
                // Any failure while creating the file or starting the camera is only printed, and
                // no result comes back.
                e.printStackTrace();
            }
        }
    }

    /**
     * Record video with the camera
     */
    class VideoCaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                selectedEventId = (long)v.getTag();
                pendingMediaFile = SessionStreamFragment.this.createVideoFile();
                Uri contentUri = FileProvider.getUriForFile(SessionStreamFragment.this.getActivity(), SessionStreamFragment.this.getActivity().getApplicationContext().getPackageName() + ".provider", pendingMediaFile);
                SessionStreamFragment.this.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, contentUri), 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the event details activity
     */
    class EventDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The details screen receives the event and session ids; a RESULT_OK for code 5
            // refreshes the list.
            SessionStreamFragment.this.startActivityForResult(new Intent(SessionStreamFragment.this.getActivity(), EventDetailsActivity.class).putExtra("event", (long)v.getTag()).putExtra("session", ShootingSession.getInstance().getSessionId()), 5);
        }
    }

    /**
     * Toggles the target-hit icon for an event <br>
     * If the target icon for the event is currently 'off', then the hit-target activity is started
     */
    class HitTargetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            long eventId = (long)v.getTag();
            Map<String, Object> event = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId(), eventId);
            // Unboxing requires hit_target to be present as a Boolean in the details map.
            boolean hitTarget = (boolean)event.get("hit_target");
            if(hitTarget) {
                // Turning a hit off calls markHit(eventId, false, true) and refreshes the list in
                // place; turning it on calls markHit(eventId, true, false) and then opens the
                // hit-target screen with the event's target value.
                ShootingSession.getInstance().markHit(eventId, false, true);
                ListView view = getView().findViewById(R.id.events);
                ((CursorAdapter)view.getAdapter()).notifyDataSetChanged();
            } else {
                ShootingSession.getInstance().markHit(eventId, true, false);
                SessionStreamFragment.this.startActivityForResult(new Intent(SessionStreamFragment.this.getActivity(), HitTargetActivity.class).putExtra("event", eventId).putExtra("session", ShootingSession.getInstance().getSessionId()).putExtra("target", (String)event.get("target")), 6);
            }
        }
    }

    /**
     * Shows the notes editor
     */
    class NotesClickListener implements View.OnClickListener {
        @Override
        @SuppressLint("InflateParams")
        public void onClick(View v) {
            // Stored because the Done handler runs later and writes the notes to this event.
            SessionStreamFragment.this.selectedEventId = (long)v.getTag();
            LayoutInflater inflater = SessionStreamFragment.this.getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.alert_dialog_notes, null);
            final EditText text = dialogLayout.findViewById(R.id.editTextInput);
            final AlertDialog dialog = new AlertDialog.Builder(SessionStreamFragment.this.getActivity())
                    .setCustomTitle(null)
                    .setCancelable(true)
                    .setView(dialogLayout)
                    .create();
            Map<String, Object> event = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId(), SessionStreamFragment.this.selectedEventId);
            // The dialog opens with the event's current notes; null shows an empty field.
            text.setText((String)event.get("notes"));
            dialogLayout.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialogLayout.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String notes = text.getText().toString().trim();
                    // Text is trimmed, and blank input stores null rather than an empty string,
                    // e.g. "  " becomes "" and then null.
                    MainApplication.getInstance().getDbHelper().updateEventNotes(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId(), SessionStreamFragment.this.selectedEventId, (notes.length() > 0 ? notes : null));
                    ListView view = getView().findViewById(R.id.events);
                    ((CursorAdapter)view.getAdapter()).notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
