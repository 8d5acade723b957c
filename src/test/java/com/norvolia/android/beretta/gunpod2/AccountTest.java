/*
 * Robolectric tests of logging in against a stub server that is started from stubs/server before
 * each test and stopped after it. They cover an online login followed by a logout and an offline
 * login, a refused password, and the account details page.
 */
package com.norvolia.android.beretta.gunpod2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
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
    public void logInLogOutAndLogInAgainOffline() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Host.logIn returns the LoginActivity it drove; isFinishing means that login reached
        // loggedIn.
        assertTrue(Host.logIn(main, "anna", "anna-pass").isFinishing());
        assertEquals("Anna Rossi!", ((TextView) main.findViewById(R.id.textViewDisplayName)).getText().toString());
        // The gun index comes from the code the server returned, which the online login cached in
        // preferences.
        assertTrue(ShootingSession.getInstance().getGunIndex() > 0);

        main.findViewById(R.id.buttonLogout).performClick();
        assertFalse(MainApplication.getInstance().isUserLoggedIn());
        // With the server down the login call fails, so only the local users row written by the
        // first login can let the user back in.
        server.stop();
        assertTrue(Host.logIn(main, "anna", "anna-pass").isFinishing());
        assertEquals("anna", ShootingSession.getInstance().getUsername());
        assertTrue(MainApplication.getInstance().isUserLoggedIn());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Host.logIn(main, "anna", "wrong");
        // A refusal leaves the login screen open with the failure dialog showing.
        assertFalse(login.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainApplication.getInstance().isUserLoggedIn());
    }

    @Test
    public void accountDetailsShowTheServersPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.logIn(main, "bruno", "bruno-pass");
        main.findViewById(R.id.buttonAccountDetails).performClick();
        // Builds the details activity from the intent MainActivity started, as the system would.
        Activity details = Robolectric.buildActivity(AccountDetailsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        WebView webView = (WebView) details.findViewById(R.id.webView);
        // The page is loaded some time after the click, so the test polls until the web view has
        // been given data.
        Host.waitUntil(() -> shadowOf(webView).getLastLoadData() != null);
        ShadowWebView.LoadData load = shadowOf(webView).getLastLoadData();
        // what the web view shows: base64 is decoded, other text is read as a URL, which ends at '#'
        String page = "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : load.data.split("#")[0];
        assertTrue(page.contains("Bruno Walker"));
    }
}
