/*
 * Logs a user in from the username and password fields. The password goes to the server only as an
 * MD5 hash, together with a hash of the username with a fixed suffix and the device UUID, and the
 * RxJava result is handled on the main thread. When the server accepts, a local users row is
 * found, refreshed or added, and the server's display name and code are cached in preferences.
 * When the call fails, the local row alone decides. Both successful paths end in loggedIn, and a
 * refusal re-enables the button and shows a dialog.
 */
package com.norvolia.android.beretta.gunpod2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.api.ApiService;
import com.norvolia.android.beretta.gunpod2.database.GunpodDatabase;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;
import com.norvolia.android.beretta.gunpod2.model.LoginRequest;
import com.norvolia.android.beretta.gunpod2.network.ApiProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Logs the user in against the server, or against the local users row when the server is out of
 * reach, and returns RESULT_OK once ShootingSession holds the user.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Holds the login call's subscription so onDestroy can dispose it; a response arriving after
     * the screen is gone then reaches neither finish nor a dialog.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.buttonLogin).setOnClickListener(v -> login(
                ((EditText) findViewById(R.id.editTextUsername)).getText().toString().trim(),
                ((EditText) findViewById(R.id.editTextPassword)).getText().toString()));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void login(final String username, String password) {
        final String pwdMd5 = MediaUtils.md5(password);
        final String uuid = MainApplication.getInstance().getDeviceUuid();
        final GunpodDatabase db = MainApplication.getInstance().getDbHelper();
        // Disabled while the request is out so a second tap cannot send another; only refuse turns
        // it back on, since a success finishes the screen.
        findViewById(R.id.buttonLogin).setEnabled(false);
        disposables.add(ApiProvider.getInstance().getRetrofit().create(ApiService.class)
                .loginUser(new LoginRequest(username, pwdMd5, MediaUtils.md5(username + "SALT_PLACEHOLDER"), uuid))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A null or false loginUser counts as a refusal.
                    if (Boolean.TRUE.equals(response.loginUser)) {
                        // Find the local row, or this phone's row with an older password, or add one
                        long userId = db.findUserId(username, pwdMd5);
                        // findUserId gives 0 for no matching row; the lookup is repeated only when
                        // updatePassword reports that it changed this phone's row for the
                        // username.
                        if (userId == 0 && db.updatePassword(username, uuid, pwdMd5)) {
                            userId = db.findUserId(username, pwdMd5);
                        }
                        if (userId == 0) {
                            userId = db.insertUser(username, uuid, pwdMd5);
                        }
                        // Kept for offline logins: the name shown and the phone's index
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString(username + "-name", response.firstname + " " + response.lastname)
                                .putInt(username + "-c", response.code)
                                .commit();
                        loggedIn(userId, username);
                    } else {
                        refuse();
                    }
                }, error -> {
                    // Server out of reach: the local users row lets a known user in
                    long userId = db.findUserId(username, pwdMd5);
                    // Only a row whose stored hash matches lets the user in, so a user who never
                    // logged in online on this phone is refused.
                    if (userId > 0) {
                        loggedIn(userId, username);
                    } else {
                        refuse();
                    }
                }));
    }

    private void loggedIn(long userId, String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ShootingSession session = ShootingSession.getInstance();
        session.setUserId(userId);
        session.setUsername(username);
        // Falls back to the username and to 0 when no online login has cached these values, as
        // after an offline first use.
        session.setName(prefs.getString(username + "-name", username));
        session.setGunIndex(prefs.getInt(username + "-c", 0));
        MainApplication.getInstance().setUserLoggedIn(true);
        setResult(RESULT_OK);
        finish();
    }

    private void refuse() {
        findViewById(R.id.buttonLogin).setEnabled(true);
        MediaUtils.createOkDialog(this, R.string.login_failed).show();
    }
}
