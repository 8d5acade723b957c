package com.norvolia.android.beretta.gunpod2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.database.LocalizedEntry;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.ArrayList;

/**
 * The targets of the static tables, the one in the "target" extra checked. A tap returns RESULT_OK
 * with the chosen name in "target"; when the "event" and "session" extras name an event, the
 * target is also stored on it here, since those callers do not read the result; an event of the
 * running session goes through ShootingSession, which tells the live stream and map.
 */
public class HitTargetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hit_target);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ArrayList<String> names = new ArrayList<String>();
        for (LocalizedEntry target : MainApplication.getInstance().getDbHelper().getTargets()) {
            names.add(target.getLocalizedName());
        }
        ListView list = findViewById(R.id.listViewTargets);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        list.setItemChecked(names.indexOf(getIntent().getStringExtra("target")), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            long eventId = getIntent().getLongExtra("event", -1);
            long sessionId = getIntent().getLongExtra("session", -1);
            if (eventId >= 0 && sessionId == ShootingSession.getInstance().getSessionId()) {
                ShootingSession.getInstance().updateShotTarget(eventId, names.get(position));
            } else if (eventId >= 0 && sessionId >= 0) {
                MainApplication.getInstance().getDbHelper().updateEventTarget(ShootingSession.getInstance().getUserId(), sessionId, eventId, names.get(position));
            }
            setResult(RESULT_OK, new Intent().putExtra("target", names.get(position)));
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
