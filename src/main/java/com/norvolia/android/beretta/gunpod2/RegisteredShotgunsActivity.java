/*
 * Lists the logged-in user's shotguns by name from the database and opens ModifyShotgunActivity
 * for the tapped one. Any RESULT_OK coming back reloads the list and sets this screen's own result
 * to RESULT_OK, so the caller can refresh too.
 */
package com.norvolia.android.beretta.gunpod2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.ArrayList;

/**
 * The logged-in user's shotguns. A tap opens ModifyShotgunActivity with the shotgun's id; once a
 * shotgun is changed or deleted there, the list is read again and this screen returns RESULT_OK.
 */
public class RegisteredShotgunsActivity extends AppCompatActivity {
    /**
     * Shotgun ids mapped to names; its index order is also the list's row order, which lets a
     * tapped position find its id through keyAt.
     */
    private LongSparseArray<String> shotguns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_shotguns);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ListView) findViewById(R.id.listViewShotguns)).setOnItemClickListener((parent, view, position, id) ->
                startActivityForResult(new Intent(this, ModifyShotgunActivity.class).putExtra("id", shotguns.keyAt(position)), 0));
        showShotguns();
    }

    private void showShotguns() {
        // Replaced as a whole on each reload so list positions and keys stay in step with the new
        // adapter.
        shotguns = MainApplication.getInstance().getDbHelper().getUserShotgunNames(ShootingSession.getInstance().getUserId(), false);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < shotguns.size(); i++) {
            names.add(shotguns.valueAt(i));
        }
        ((ListView) findViewById(R.id.listViewShotguns)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            showShotguns();
            // Stays set even if later results are not OK, since nothing clears it.
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
