/*
 * Shows the account page of the current session's user. onCreate looks up that user's stored
 * credentials and sends them through the Retrofit ApiService. loadAccountDetails then loads the
 * returned HTML into the layout's WebView on the main thread. The subscription is kept in a
 * CompositeDisposable that onDestroy clears, so a late reply is dropped. A failed request logs the
 * error and closes the activity.
 */
package com.norvolia.android.beretta.gunpod2;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;
import com.norvolia.android.beretta.gunpod2.api.ApiService;
import com.norvolia.android.beretta.gunpod2.model.AccountInfoRequest;
import com.norvolia.android.beretta.gunpod2.network.ApiProvider;
import com.norvolia.android.beretta.gunpod2.network.RetrofitFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class AccountDetailsActivity extends AppCompatActivity {
	private CompositeDisposable disposables;
	private RetrofitFactory apiClient = ApiProvider.getInstance();

	public AccountDetailsActivity() {
		disposables = new CompositeDisposable();
	}

	// Requests the account page for the given credentials and shows it in the web view.
	private void loadAccountDetails(HashMap<String, String> userInfo, final WebView webView) {

		// The map keys "username" and "pwd_md5" must match what getUserInfo returns; a
		// missing key passes null into the request.
		AccountInfoRequest info = new AccountInfoRequest(userInfo.get("username"), userInfo.get("pwd_md5"));

		// The subscription goes into disposables so onDestroy can cancel it, and observeOn
		// delivers both callbacks on the main thread, where the WebView must be touched.
		disposables.add(apiClient.getRetrofit()
				.create(ApiService.class)
				.getAccountInfo(info)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						response -> {
							// A null response leaves the web view empty.
							if (response != null) {
								// Plain text would be read as a URL, where '%' and '#' mean something else
								webView.loadData(Base64.encodeToString(response.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
							}
						}, error -> {
							Log.e("skljdf", String.valueOf(error.getMessage()));
							// On failure the activity closes rather than showing a blank page.
							finish();
						})

		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = findViewById(R.id.webView);
		// Any exception from the database lookup or from building the request is only printed, and
		// the page stays empty.
		try {
			loadAccountDetails(MainApplication.getInstance().getDbHelper().getUserInfo(ShootingSession.getInstance().getUserId()), webView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Disposing the pending request keeps its callbacks from touching a destroyed web view or
		// calling finish.
		disposables.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item, not only home, is reported as handled.
		return true;
	}
}
