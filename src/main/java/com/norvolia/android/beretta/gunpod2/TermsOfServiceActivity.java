/*
 * Shows the terms-of-service layout with an up button that closes it.
 */
package com.norvolia.android.beretta.gunpod2;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the terms of service, opened from the help walkthrough.
 */
public class TermsOfServiceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Reports every menu item as handled, not only home, so none reaches the superclass.
        return true;
    }
}
