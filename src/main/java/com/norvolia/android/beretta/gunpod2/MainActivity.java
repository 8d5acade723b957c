package com.norvolia.android.beretta.gunpod2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: the main window, whose container holds the section shown.
 */
public class MainActivity extends AppCompatActivity {
    public static final int RequestLogin = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Shows the section's title; navigationMode is the ActionBar's (0 standard, 2 tabs).
     */
    public void setSectionTitle(String title, int navigationMode) {
        setTitle(title);
        getSupportActionBar().setNavigationMode(navigationMode);
    }
}
