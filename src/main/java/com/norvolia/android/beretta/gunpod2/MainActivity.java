/*
 * Hosts the app's sections in R.id.container, putting a new fragment there for each tap on a child
 * of the sections bar. On launch a logged-out user is sent to LoginActivity, whose result either
 * shows the account section or closes the app. The help walkthrough starts whenever a user is
 * logged in and the tos.accepted preference is not yet true.
 */
package com.norvolia.android.beretta.gunpod2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The launcher: the main window, whose container holds the section picked in the bar below it.
 * Nobody can use it before logging in, and the help walkthrough comes up once somebody is logged
 * in, until its terms are accepted.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to recognise the login result.
     */
    public static final int RequestLogin = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewGroup sections = findViewById(R.id.sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            sections.getChildAt(i).setOnClickListener(this);
        }
        if (!MainApplication.getInstance().isUserLoggedIn()) {
            startActivityForResult(new Intent(this, LoginActivity.class), RequestLogin);
        } else if (savedInstanceState == null) {
            showSection(R.id.buttonAccount);
        }
        // Does nothing while logged out; onActivityResult calls it again after a successful login.
        showHelp();
    }

    private void showHelp() {
        if (MainApplication.getInstance().isUserLoggedIn() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tos.accepted", false)) {
            startActivity(new Intent(this, HelpActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        showSection(v.getId());
    }

    private void showSection(int id) {
        Fragment section;
        switch (id) {
            case R.id.buttonSession:
                section = new SessionFragment();
                break;
            case R.id.buttonActivities:
                section = new ActivitiesFragment();
                break;
            case R.id.buttonStatistics:
                section = new StatisticsFragment();
                break;
            case R.id.buttonSettings:
                section = new SettingsFragment();
                break;
            case R.id.buttonAccount:
                section = new AccountFragment();
                break;
            default:
                // Bar children without a section, and any other id, leave the current section in
                // place.
                return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, section).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestLogin) {
            if (resultCode == RESULT_OK) {
                showSection(R.id.buttonAccount);
                showHelp();
            } else {
                // Leaving the login screen without logging in closes the app rather than showing
                // sections with nobody logged in.
                finish();
            }
        }
    }

    /**
     * Shows the section's title; navigationMode is the ActionBar's NAVIGATION_MODE_STANDARD (0) or
     * NAVIGATION_MODE_TABS (2).
     */
    public void setSectionTitle(String title, int navigationMode) {
        setTitle(title);
        getSupportActionBar().setNavigationMode(navigationMode);
    }
}
