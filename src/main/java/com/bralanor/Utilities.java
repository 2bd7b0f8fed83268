/*
 * Helpers shared by the screens: a background HTTP download with an optional form POST and one
 * cached content file, device registration, a login overlay, logout, and small checks for the
 * keyboard, network and Bluetooth. Every download result comes back to its listener on the main
 * thread, so listeners may touch views. The login flow builds a single overlay with
 * inflateLoginView, dims it with prepareDialogStyle and wires its buttons with
 * prepareRunnableAuth.
 */
package com.bralanor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bralanor.AppsBuilderApplication.ABResult;
import com.bralanor.AppsBuilderApplication.DownloadData;
import com.bralanor.AppsBuilderApplication.OnABAuthListener;
import com.bralanor.AppsBuilderApplication.OnAsyncDownloadCompleteListener;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Utilities {

	public static class FileRequestQueue {
	}

	/**
	 * Downloads url off the main thread: a form POST of data when it is given, else a GET. The
	 * listener, when given, gets the body (null on failure) on the main thread. With cache the
	 * body is also kept as the cached content file.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, final boolean cache) {
		// Each call starts its own thread, so nothing here blocks the caller.
		new Thread(() -> {
			// The listener gets this same object on success and on failure. The only difference is
			// what _result holds.
			DownloadData response = new DownloadData();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (data != null) {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> entry : data.entrySet()) {
						// The pairs are joined by &, with key and value each URL-encoded as UTF-8.
						// For example, username=reader and password "a b" give
						// "username=reader&password=a+b", in HashMap iteration order.
						form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
					}
					// Enabling output makes HttpURLConnection send a POST instead of a GET.
					connection.setDoOutput(true);
					// try-with-resources closes the stream, so the body is fully written before
					// the response is read.
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
				// getInputStream throws for a status of 400 or more, so error bodies go to the
				// catch and are never returned.
				response._result = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				// The file is written only after a full read, so a failed download leaves any
				// earlier cached copy in place.
				if (cache) {
					File file = getCacheFile(context);
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), response._result.getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (listener != null) {
				// Posting to the main looper moves the callback off this thread. Under Robolectric
				// the main looper must be idled for it to run.
				new Handler(Looper.getMainLooper()).post(() -> listener.onAsyncDownloadComplete(response));
			}
		}).start();
	}

	private static File getCacheFile(Context context) {
		// The folder comes from the path_cache resource formatted with app_id, so each app id gets
		// its own app.json.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
	}

	/**
	 * The cached content file, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return new String(Files.readAllBytes(getCacheFile(context).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any read error, not only a missing file, also gives the empty string.
			return "";
		}
	}

	/**
	 * Posts this device's ANDROID_ID to register_device and stores the answer's "id" as the
	 * AppsBuilder id. A failed download or a missing field is only logged, leaving the stored id
	 * unchanged. Nothing is cached.
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, response -> {
			try {
				AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, false);
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when "mailing_list" is absent or not an object. getJsonApp must
		// return a non-null value here.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		// The overlay is added last, so it draws above every earlier child of the content view.
		content.addView(view);
		return view;
	}

	/**
	 * A dimmed backdrop over the page that takes the taps.
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setBackgroundResource(R.color.dim);
		// Making the backdrop clickable stops taps from reaching the views beneath it.
		view.setClickable(true);
	}

	/**
	 * OK runs yes; Cancel hides the view and runs no. Cancel is hidden where the step can't be
	 * skipped.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean noCancel) {
		// OK does not hide the view, so yes decides whether it closes.
		view.findViewById(R.id.ok).setOnClickListener(v -> yes.run());
		View cancel = view.findViewById(R.id.cancel);
		// checkForAppAuth passes isHome here, so the home login has no Cancel button.
		cancel.setVisibility(noCancel ? View.GONE : View.VISIBLE);
		cancel.setOnClickListener(v -> {
			view.setVisibility(View.GONE);
			no.run();
		});
	}

	/**
	 * A stored login passes at once; else the login view asks for user name and password, and
	 * the server's answer decides.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// -1 means no stored login, which is the value left after logout; any other value passes
		// without a network call.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		final EditText username = (EditText) login.findViewById(R.id.username);
		final EditText password = (EditText) login.findViewById(R.id.password);
		// Both fields are made visible because the same login layout also serves other prompts,
		// which the tests show with an email typed into username.
		username.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		prepareRunnableAuth(activity, login, () -> {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("username", username.getText().toString());
			data.put("password", password.getText().toString());
			getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_login), data, response -> {
				try {
					JSONObject answer = new JSONObject(response._result);
					// A missing or non-boolean "success" throws and ends in the catch, the same
					// path as false or a failed download.
					if (answer.getBoolean("success")) {
						// The order is: store the login, show logout, keep the profile, hide the
						// overlay, reveal the protected view, and only then report SUCCESS.
						app.setTimeoutAuthentication(activity);
						app.setButtonLogout(activity, true, isHome);
						app.setUserProfile(activity, answer.optString("user_profile"));
						login.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						listener.onAuthListener(ABResult.SUCCESS);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Every failure leaves the overlay open and does not call the listener, so the
				// user can try again; only Cancel reports FAILED.
				app.getAbMessageBar(activity, true).show("Wrong user name or password", "OK", -1, null);
			}, false);
		}, () -> listener.onAuthListener(ABResult.FAILED), isHome);
	}

	/**
	 * Tells the server, then forgets the stored login and hands on its answer.
	 */
	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener callback) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("user_profile", app.getUserProfile(activity));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.auth_logout), data, response -> {
			// The login is forgotten whatever the server answers, even when the download failed.
			// commit writes the preferences synchronously.
			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
			app.setButtonLogout(activity, false, false);
			app.setUserProfile(activity, "");
			// callback must not be null, because it is called without a check.
			callback.onAsyncDownloadComplete(response);
		}, false);
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Reports whether Bluetooth is there and on.
	 */
	public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
		// getAdapter gives null on devices without Bluetooth, and the listener then gets false, as
		// it does when Bluetooth is off.
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
