/*
 * Builds a three-page ViewPager over the session's fragments; the adapter creates each page on
 * demand and titles it from PAGE_TITLES, and the up button only finishes.
 */
package com.norvolia.android.beretta.gunpod2;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * One saved session (long extra "session_id"): its summary, route map and events, one page each.
 * The pages read the session id from this activity's intent; deleting the session from the
 * summary ends this screen with RESULT_OK.
 */
public class SavedSessionActivity extends AppCompatActivity {
    /**
     * Page titles by position; its length is the page count, so a page added here also needs a
     * case in getItem.
     */
    private static final int[] PAGE_TITLES = { R.string.title_session_summary, R.string.title_session_map, R.string.title_session_stream };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_session);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter keeps the fragments it has created in the fragment manager and
        // calls getItem only for a position it has not built yet.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 2, or any position past it, gives the events page.
                switch (position) {
                    case 0:
                        return new SessionSummaryFragment2();
                    case 1:
                        return new RouteMapFragment();
                    default:
                        return new SessionEventsFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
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
