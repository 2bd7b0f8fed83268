/*
 * Runs the app's start-up. Once the application's init reports a mode, a push start only shows the
 * push text in a bar. Any other start downloads the content for this app id and hands the body to
 * start. start keeps sound content, or falls back to the stored copy, then runs the later steps
 * one after another through their listeners, and only a successful login fills the home view.
 */
package com.bralanor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bralanor.AppsBuilderApplication.ABMode;
import com.bralanor.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher activity: starts the application and runs the start-up flow up to the home screen.
 */
public class AppsBuilderMain extends Activity {

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;
	private TextView home;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		home = (TextView) findViewById(R.id.home);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, mode -> {
			if (mode == ABMode.PUSH) {
				app.getAbMessageBar(this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
			} else {
				String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
				// The cache flag also writes the body to the cached content file. A failed
				// download or unparsable body leaves json null in start, which then relies on the
				// copy getJsonApp already holds.
				Utilities.getRemoteFile(this, url, null, response -> start(response._result), true);
			}
		});
	}

	/**
	 * Takes the downloaded content when it is sound, else the stored or cached copy, then chains
	 * the start-up jobs, each from the previous one's listener.
	 */
	private void start(String content) {
		JSONObject json = null;
		try {
			json = new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (app.checkForIntegrity(this, json) == ABResult.SUCCESS) {
			AppsBuilderApplication.setJsonApp(this, json);
		} else if (AppsBuilderApplication.getJsonApp(this) == null) {
			app.getAbMessageBar(this, true).show("Content not available", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		// The steps run in a fixed order: mailing list, promo popup, beacons, then the app's own
		// login. Each step starts from the previous listener, whatever that listener reports.
		app.mailingList(this, mailed -> app.promoPopup(this, promoted -> app.beacons(this, stored ->
				app.checkAuthApp(this, home, AppsBuilderApplication.getJsonApp(this), result -> {
					// Any result other than SUCCESS leaves the screen as it is, with no home text.
					if (result == ABResult.SUCCESS) {
						showHome();
					}
				}, true))));
	}

	private void showHome() {
		StringBuilder titles = new StringBuilder();
		JSONArray categories = AppsBuilderApplication.getJsonApp(this).optJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			// Each top-level category is fetched by a one-element index path [i]. For example,
			// content whose categories are News, Events and Contacts gives
			// "News\nEvents\nContacts\n", with a trailing newline.
			titles.append(AppsBuilderApplication.getABCategory(this, new ArrayList<Integer>(Arrays.asList(i))).optString("title")).append('\n');
		}
		home.setText(titles);
	}
}
