package com.norvolia.android.beretta.gunpod2;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;
import com.norvolia.android.beretta.gunpod2.api.ApiService;
import com.norvolia.android.beretta.gunpod2.model.AccountInfoRequest;
import com.norvolia.android.beretta.gunpod2.network.ApiProvider;
import com.norvolia.android.beretta.gunpod2.network.RetrofitFactory;

import java.util.HashMap;

public class AccountDetailsActivity extends AppCompatActivity {
	private f.a.r.a disposables;
	private RetrofitFactory apiClient = ApiProvider.getInstance();

	public AccountDetailsActivity() {
		disposables = new f.a.r.a();
	}

	// Requests the account page for the given credentials and shows it in the web view.
	private void loadAccountDetails(HashMap<String, String> userInfo, final WebView webView) {

		// The map keys "username" and "pwd_md5" must match what getUserCredentials returns; a
		// missing key passes null into the request.
		AccountInfoRequest info = new AccountInfoRequest(userInfo.get("username"), userInfo.get("pwd_md5"));

		disposables.c(apiClient.getRetrofit()
				.a(ApiService.class)
				.getAccountInfo(info)
				.a(f.a.q.b.a.a())
				.a(
						response -> {
							// A null response leaves the web view as it is.
							if (response != null) {
								webView.loadData(response, "text/html", "gzip");
							}
						}, error -> {
							Log.e("skljdf", error.getMessage());
							// Any request error closes the screen instead of leaving an empty
							// page.
							finish();
						})

		);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = (WebView) findViewById(R.id.webView);
		// If reading the credentials fails, the error is only printed and the screen stays open
		// with an empty web view.
		try {
			loadAccountDetails(MainApplication.getInstance().getDbHelper().getUserCredentials(ShootingSession.getInstance().getUserId()), webView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
