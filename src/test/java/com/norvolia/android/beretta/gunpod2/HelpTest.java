/*
 * Robolectric test of the first start. MainActivity first starts only the login screen; once
 * Host.logIn succeeds, it fills its container and starts HelpActivity. The test pages through all
 * eight help pages, checking each title and which page dot is active. On given pages it works the
 * controls that store preferences or start other screens. A local server from stubs/server is
 * started before each test and stopped after it, so the login can be answered.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvolia.android.beretta.gunpod2.components.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Indexed by pager position: entry n is the title and the dot expected for page n.
     */
    private static final int[] TITLES = { R.string.help_page_1_title, R.string.help_page_2_title, R.string.help_page_3_title,
            R.string.help_page_4_title, R.string.help_page_5_title, R.string.help_page_6_title, R.string.help_page_7_title,
            R.string.help_page_8_title };
    private static final int[] DOTS = { R.id.imageViewPage1, R.id.imageViewPage2, R.id.imageViewPage3, R.id.imageViewPage4,
            R.id.imageViewPage5, R.id.imageViewPage6, R.id.imageViewPage7, R.id.imageViewPage8 };
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(new File("stubs/server"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartLogsInThenWalksThroughTheHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the login screen alone, then the walkthrough once somebody is logged in
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Nothing else is started until somebody has logged in.
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.logIn(main, "anna", "anna-pass");
        assertTrue(MainApplication.getInstance().isUserLoggedIn());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        // After login, the next started screen is the help walkthrough, built from that same
        // intent.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // no permission is granted yet: the app says it will close
        assertEquals(help.getString(R.string.the_application_will_close),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(help);
        // Setting each page in turn stands in for the user swiping through the eight pages.
        for (int page = 0; page < 8; page++) {
            pager.setCurrentItem(page);
            assertEquals(help.getString(TITLES[page]), ((TextView) help.findViewById(R.id.textViewHelpTitle)).getText().toString());
            for (int dot = 0; dot < 8; dot++) {
                // Only the dot of the current page uses the active drawable; the other seven use
                // the plain one.
                assertEquals(dot == page ? R.drawable.ic_page_indicator_active : R.drawable.ic_page_indicator,
                        shadowOf(((ImageView) help.findViewById(DOTS[dot])).getDrawable()).getCreatedFromResId());
            }
            switch (page) {
                case 3:
                    // The stored default is read as true, so false proves the click turned
                    // synchronization off.
                    help.findViewById(R.id.switchSynchronization).performClick();
                    assertFalse(prefs.getBoolean("enable.synchronization", true));
                    // longer labels make the measured switch wider
                    Switch sync = (Switch) help.findViewById(R.id.switchSynchronization);
                    // UNSPECIFIED lets the switch take the width its labels need; longer on and
                    // off labels must then measure wider.
                    sync.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int width = sync.getMeasuredWidth();
                    sync.setTextOn("Synchronize every session");
                    sync.setTextOff("Keep every session here");
                    sync.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    assertTrue(sync.getMeasuredWidth() > width);
                    break;
                case 4:
                    help.findViewById(R.id.buttonShotguns).performClick();
                    assertEquals(RegisterShotgunActivity.class.getName(),
                            shadowOf(help).getNextStartedActivity().getComponent().getClassName());
                    break;
                case 5:
                    help.findViewById(R.id.switchDataProcessing).performClick();
                    // One click turns data processing off, stored under its own preference key.
                    assertFalse(prefs.getBoolean("enable.dataprocessing", true));
                    break;
                case 6:
                    help.findViewById(R.id.buttonReadTOS).performClick();
                    assertEquals(TermsOfServiceActivity.class.getName(),
                            shadowOf(help).getNextStartedActivity().getComponent().getClassName());
                    // Exit stays disabled until the terms are accepted with the checkbox, which is
                    // ticked before moving to the last page.
                    assertFalse(help.findViewById(R.id.buttonExit).isEnabled());
                    help.findViewById(R.id.checkBoxAccept).performClick();
                    break;
                case 7:
                    assertTrue(help.findViewById(R.id.buttonExit).isEnabled());
                    // On the last page Exit is enabled; pressing it finishes the walkthrough and
                    // stores tos.accepted as true.
                    help.findViewById(R.id.buttonExit).performClick();
                    break;
            }
        }
        assertTrue(help.isFinishing());
        assertTrue(prefs.getBoolean("tos.accepted", false));
    }
}
