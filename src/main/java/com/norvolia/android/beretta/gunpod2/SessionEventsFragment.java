/*
 * Shows the events of one shooting session in a ListView backed by a StreamAdapter over an events
 * cursor from the database helper. Each row button carries its event id as the view tag, and five
 * shared click listeners either write to the database directly or open a picker, dialog or
 * activity. onCreateView reads the session id from the host activity's intent and loads the
 * equipment and shotgun-name maps that onViewCreated then hands to the adapter. Any change ends in
 * notifyDataSetChanged, and a registered observer swaps in a fresh events cursor. The eventId
 * field carries the tapped event from a listener to onActivityResult or the notes dialog.
 */
package com.norvolia.android.beretta.gunpod2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norvolia.android.beretta.gunpod2.database.DeviceSession;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Map;

public class SessionEventsFragment extends Fragment {
    /**
     * Stays -1 until onCreateView reads "session_id". Every query uses it, so views and listeners
     * depend on that step having run first.
     */
    private long sessionId = -1;
    /**
     * Holds the last event tapped through the photo, video or notes buttons. onActivityResult and
     * the notes Done button read it later, so a newer tap replaces it.
     */
    private long eventId = -1;
    private LongSparseArray<DeviceSession> sessionEquipment = null;
    private LongSparseArray<String> shotgunNames = null;

    /**
     * Each listener is created once per fragment and shared by all rows. It tells rows apart only
     * by the clicked view's tag.
     */
    private SessionEventsFragment.PhotoPickClickListener photoPickListener = new PhotoPickClickListener();
    private SessionEventsFragment.VideoPickClickListener videoPickListener = new VideoPickClickListener();
    private NotesClickListener notesListener = new NotesClickListener();
    private SessionEventsFragment.EventDetailsClickListener eventDetailsListener = new EventDetailsClickListener();
    private SessionEventsFragment.HitTargetClickListener hitTargetListener = new HitTargetClickListener();

    public SessionEventsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the extra is missing, the id is -1 and the queries below run with -1.
        sessionId = getActivity().getIntent().getLongExtra("session_id", -1);

        // Both maps are loaded here because onViewCreated passes them to the StreamAdapter
        // constructor.
        sessionEquipment = MainApplication.getInstance().getDbHelper().getSessionEquipment(ShootingSession.getInstance().getUserId(), sessionId);
        shotgunNames = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), true);

        return inflater.inflate(R.layout.fragment_activity_stream, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri;

        // Codes 3 and 4 store the picked URI as media for eventId. The other listed codes only
        // need RESULT_OK. Unknown codes and failed results return before the list refresh.
        switch (requestCode) {
            case 3:
                if (Activity.RESULT_OK != resultCode || data == null) return;

                uri = data.getData();
                if (uri == null) return;

                // The MIME type is resolved from the content URI through the activity, so the
                // stored media is typed by its actual content.
                MainApplication.getInstance().getDbHelper().addMedia(ShootingSession.getInstance().getUserId(), sessionId, eventId, uri, MediaUtils.getMimeType(getActivity(), uri));
                break;

            case 4:
                if (Activity.RESULT_OK != resultCode || Activity.RESULT_OK != resultCode || data == null) return;

                uri = data.getData();
                if (uri == null) return;

                MainApplication.getInstance().getDbHelper().addMedia(ShootingSession.getInstance().getUserId(), sessionId, eventId, uri, MediaUtils.getMimeType(getActivity(), uri));
                break;

            // The activities behind these codes do their own writing, so a successful result here
            // only refreshes the list.
            case 61441:
            case 61442:
            case 5:
            case 6:
                if (Activity.RESULT_OK != resultCode) return;

                break;

            default:
                return;
        }

        // Calling notifyDataSetChanged fires the observer registered in onViewCreated, and that
        // observer requeries the events.
        ListView listView = getView().findViewById(R.id.events);
        ((CursorAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ListView listView = view.findViewById(R.id.events);

        BaseAdapter streamAdapter = new StreamAdapter(getActivity(), MainApplication.getInstance().getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), sessionId), sessionId, sessionEquipment, shotgunNames, photoPickListener, videoPickListener, notesListener, hitTargetListener, eventDetailsListener);
        // notifyDataSetChanged alone does not requery a cursor. This observer reacts to each
        // notification by loading a new events cursor for the same user and session.
        streamAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                Log.i("DataSetObserver", "onChanged");

                // The adapter is read back from the list view; it is the same StreamAdapter
                // created above.
                StreamAdapter streamAdapter = (StreamAdapter) listView.getAdapter();

                // reload the events cursor without re-triggering this observer
                streamAdapter.unregisterDataSetObserver(this);
                // changeCursor closes the previous cursor and rebinds the rows to the fresh query.
                streamAdapter.changeCursor(MainApplication.getInstance().getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), sessionId));
                streamAdapter.registerDataSetObserver(this);
            }
        });

        listView.setAdapter(streamAdapter);
    }

    class PhotoPickClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag must be a Long, because the cast unboxes it and a different type throws.
            eventId = (long) v.getTag();

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // The result comes back as request code 4 and is stored as media against eventId.
            startActivityForResult(intent, 4);
        }
    }

    class VideoPickClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            eventId = (long) v.getTag();

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

            // The result also arrives as request code 4 and takes the same media-storing path as
            // photos.
            startActivityForResult(intent, 4);
        }
    }

    class NotesClickListener implements View.OnClickListener {

        @Override
        @SuppressLint("InflateParams")
        public void onClick(View view) {
            eventId = (long) view.getTag();

            // A null root is used because the AlertDialog supplies the parent; the SuppressLint
            // covers this.
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_notes, null);

            final EditText editText = dialogView.findViewById(R.id.editTextInput);

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setCustomTitle(null)
                    .setCancelable(true)
                    .setView(dialogView)
                    .create();

            // Reads the event's current notes so the field starts with the stored text.
            final Map<String, Object> row = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), sessionId, eventId);

            editText.setText((String) row.get("notes"));

            dialogView.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });

            dialogView.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The text is trimmed, and blank input is saved as null, so clearing the field
                    // removes the notes instead of storing an empty string.
                    String notes = editText.getText().toString().trim();

                    MainApplication.getInstance().getDbHelper().updateEventNotes(ShootingSession.getInstance().getUserId(), sessionId, eventId, notes.length() > 0 ? notes : null);

                    ListView listView = getView().findViewById(R.id.events);

                    CursorAdapter adapter = (CursorAdapter) listView.getAdapter();

                    // Triggers the observer reload so the row shows the new notes.
                    adapter.notifyDataSetChanged();

                    dialog.dismiss();

                }
            });

            dialog.show();
        }
    }

    class EventDetailsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Passes the event id from the tag and the session id; a successful return under code
            // 5 refreshes the list.
            Intent intent = new Intent(getActivity(), EventDetailsActivity.class)
                    .putExtra("event", (long) v.getTag())
                    .putExtra("session", sessionId);

            startActivityForResult(intent, 5);
        }
    }

    class HitTargetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // This is the same tag-based event id the other listeners use.
            long eventNumber = (long) view.getTag();

            final Map<String, Object> row = MainApplication.getInstance().getDbHelper().getEventDetails(ShootingSession.getInstance().getUserId(), sessionId, eventNumber);

            // Toggles the hit flag. A hit becomes a miss and the list refreshes at once. A miss
            // becomes a hit, and then the target screen opens.
            if ((boolean) row.get("hit_target")) {
                MainApplication.getInstance().getDbHelper().updateEventHit(ShootingSession.getInstance().getUserId(), sessionId, eventNumber, false);

                ListView listView = getView().findViewById(R.id.events);

                CursorAdapter adapter = (CursorAdapter) listView.getAdapter();

                adapter.notifyDataSetChanged();
            } else {
                // The flag is written as true before the activity starts. If that activity does
                // not return RESULT_OK, only the list refresh is skipped.
                MainApplication.getInstance().getDbHelper().updateEventHit(ShootingSession.getInstance().getUserId(), sessionId, eventNumber, true);

                Intent intent = new Intent(getActivity(), HitTargetActivity.class)
                        .putExtra("event", eventNumber)
                        .putExtra("session", sessionId)
                        .putExtra("target", (String) row.get("target"));

                // Code 6 is handled in onActivityResult and refreshes the list on RESULT_OK.
                startActivityForResult(intent, 6);
            }
        }
    }

}
