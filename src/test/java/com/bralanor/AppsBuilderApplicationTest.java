/*
 * Robolectric tests that drive the application and the launcher activity against the local server
 * and read the results off the view tree. Asynchronous steps are awaited by polling a condition
 * while the main looper is idled, so posted download callbacks get to run. Bars and overlays are
 * found as the newest child of the content view, which is where MessageBar and the login overlay
 * add themselves. Much state is static, such as the stored app JSON, so each test sets what it
 * reads first.
 */
package com.bralanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bralanor.AppsBuilderApplication.ABResult;
import com.bralanor.AppsBuilderApplication.DownloadData;
import com.google.android.gms.location.LocationClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Needs stubs/server.py running (the README's test command starts it). */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderApplicationTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh activity that setup
	 * has taken to the resumed state.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	/**
	 * A one-element array lets lambdas record a result; null means the listener has not been
	 * called yet.
	 */
	private final ABResult[] result = { null };

	private static void await(BooleanSupplier done) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 seconds in all. The sleep gives background threads
		// time, and the idle runs whatever they posted to the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The view with this id in the newest view over the page, once it shows. */
	private static View top(Activity activity, int id) throws Exception {
		View[] view = { null };
		await(() -> {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// getChildAt gives null for index -1, so an empty content view simply keeps the wait
			// going.
			View last = content.getChildAt(content.getChildCount() - 1);
			view[0] = last == null ? null : last.findViewById(id);
			// Only the newest child is checked, so a hidden bar on top blocks the wait until a
			// newer view is added.
			return view[0] != null && view[0].isShown();
		});
		return view[0];
	}

	private static String text(Activity activity, int id) throws Exception {
		return ((TextView) top(activity, id)).getText().toString();
	}

	private static void setJsonApp(Context context, String json) throws Exception {
		AppsBuilderApplication.setJsonApp(context, new JSONObject(json));
	}

	@Test
	public void startRunsTheFlowToTheHome() throws Exception {
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		((EditText) top(main, R.id.username)).setText("reader@example.org");
		top(main, R.id.ok).performClick();
		top(main, R.id.mbButton).performClick();
		top(main, R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		((EditText) top(main, R.id.username)).setText("reader");
		((EditText) top(main, R.id.password)).setText("secret");
		top(main, R.id.ok).performClick();
		// The titles come from the server's content, one per line with a trailing newline, as
		// showHome builds them.
		await(() -> ((TextView) main.findViewById(R.id.home)).getText().toString().equals("News\nEvents\nContacts\n"));
		// A non-empty id means a device registration answer was stored during start-up.
		assertFalse(AppsBuilderApplication.getAppsBuilderId(main).isEmpty());
	}

	@Test
	public void pushStartShowsItsText() throws Exception {
		Intent push = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		// A push start shows the intent's text in a bar without downloading content.
		assertEquals("Sale today", text(Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get(), R.id.mbMessage));
	}

	@Test
	public void jsonAppComesFromTheStoredCopyThenTheCachedFile() throws Exception {
		// jsonApp is a static cache. It is cleared by reflection so that getJsonApp has to reload
		// from storage.
		Field field = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		field.setAccessible(true);
		app.setAppId(activity, 1);
		field.set(null, null);
		// This assertion needs no stored copy and no cached file for app 1 yet.
		assertNull(AppsBuilderApplication.getJsonApp(app));
		DownloadData[] download = { null };
		// cache=true writes the downloaded body to app 1's cached file, which getJsonApp falls
		// back to.
		Utilities.getRemoteFile(app, app.getServer() + "app/1", null, data -> download[0] = data, true);
		await(() -> download[0] != null);
		assertTrue(AppsBuilderApplication.getJsonApp(app).has("categories"));
		// Once the static is cleared again, the stored copy wins over the cached file.
		setJsonApp(app, "{\"stored\":1}");
		field.set(null, null);
		assertTrue(AppsBuilderApplication.getJsonApp(app).has("stored"));
	}

	@Test
	public void categoryTreeIsWalkedByIndexPath() throws Exception {
		setJsonApp(app, "{\"categories\":[{\"title\":\"A\"},{\"title\":\"B\",\"child\":[{\"title\":\"C\"}]}]}");
		// Path [1,0] is B's child C, so D is added under C and is reached by [1,0,0]. A has no
		// children, so [0,0] gives null.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(1, 0)), new JSONArray("[{\"title\":\"D\"}]"));
		assertEquals("D", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0, 0))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0))));
	}

	@Test
	public void feedIsHandedOverOnce() throws Exception {
		// setNextFeed stores the feed under a new preferences key, and getFeed removes that key as
		// it reads.
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\":1}"));
		assertEquals(1, app.getFeed(activity, key).getInt("feed"));
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}

	@Test
	public void releaseServerIsAlwaysBaseurl() {
		// In this build setServer does not change getServer, which stays the baseurl resource.
		app.setServer(activity, "http://elsewhere/");
		assertEquals(activity.getString(R.string.baseurl), app.getServer());
	}

	@Test
	public void mailingListRegistersOnlyAValidEmail() throws Exception {
		setJsonApp(app, "{\"mailing_list\":{\"enable\":true,\"message_thx\":\"Thanks\"}}");
		app.mailingList(activity, r -> result[0] = r);
		EditText email = (EditText) top(activity, R.id.username);
		View ok = top(activity, R.id.ok);
		// An invalid email shows an error bar and reports nothing. Dismissing that bar lets the
		// later text() call find the thanks bar as the newest view.
		email.setText("not an email");
		ok.performClick();
		top(activity, R.id.mbButton).performClick();
		assertNull(result[0]);
		email.setText("reader@example.org");
		ok.performClick();
		assertEquals("Thanks", text(activity, R.id.mbMessage));
		top(activity, R.id.mbButton).performClick();
		// SUCCESS arrives only after the thanks bar's button is pressed, and the app then
		// remembers the registration.
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void promoPopupShowsTheMessageUntilOk() throws Exception {
		app.promoPopup(activity, r -> result[0] = r);
		View popup = top(activity, R.id.promopopupContainer);
		// The popup's WebView gets the server's promo message through loadDataWithBaseURL.
		assertTrue(shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("Welcome"));
		assertNull(result[0]);
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	@Test
	public void protectedPageOpensOnlyWithTheRightPassword() throws Exception {
		View page = new View(activity);
		// The page starts INVISIBLE, so the later VISIBLE check proves that a successful login
		// revealed it.
		page.setVisibility(View.INVISIBLE);
		// A page option holding an auth object asks for a login. isHome is false, so Cancel stays
		// visible.
		app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{\"auth\":{}}}"), r -> result[0] = r, false);
		((EditText) top(activity, R.id.username)).setText("reader");
		EditText password = (EditText) top(activity, R.id.password);
		View ok = top(activity, R.id.ok);
		password.setText("wrong");
		ok.performClick();
		assertEquals("Wrong user name or password", text(activity, R.id.mbMessage));
		// A wrong password shows the error bar, reports nothing and keeps the overlay open for
		// another try.
		assertNull(result[0]);
		password.setText("secret");
		ok.performClick();
		await(() -> result[0] != null);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertEquals("reader-profile", app.getUserProfile(activity));
	}

	@Test
	public void logoutForgetsTheLogin() throws Exception {
		// A login is stored first, so logout has something to forget.
		app.setTimeoutAuthentication(activity);
		app.setButtonLogout(activity, true, true);
		DownloadData[] answer = { null };
		app.logout(activity, data -> answer[0] = data);
		await(() -> answer[0] != null);
		assertTrue(answer[0]._result.contains("success"));
		// -1 is the value checkForAppAuth treats as no stored login.
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void beaconsAreUpdatedAddedAndDisabled() throws Exception {
		// The first pass stores beacons 1 and 9. The second list changes 1's uuid, adds 2 and no
		// longer holds 9.
		setJsonApp(app, "{\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"old\"},{\"id\":9,\"enabled\":true}]}");
		app.beacons(activity, r -> {});
		setJsonApp(app, "{\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"new\"},{\"id\":2,\"enabled\":true}]}");
		app.beacons(activity, r -> result[0] = r);
		assertEquals(ABResult.SUCCESS, result[0]);
		DBBeaconsAdapter db = new DBBeaconsAdapter(app);
		db.open();
		StringBuilder rows = new StringBuilder();
		for (Cursor c = db.getAllBeacons(); c.moveToNext();) {
			rows.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2)).append(' ');
		}
		db.close();
		// Rows read as id:enabled:uuid sorted by id: 1 is updated, 2 is added with an empty uuid,
		// and 9 is kept but disabled.
		assertEquals("1:1:new 2:1: 9:0: ", rows.toString());
	}

	@Test
	public void remoteImageIsLoadedAndKeptInMemory() throws Exception {
		String url = app.getServer() + "logo.png";
		Bitmap[] image = { null };
		AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
				image[0] = container.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		await(() -> image[0] != null);
		// The server's logo.png is 16 pixels wide.
		assertEquals(16, image[0].getWidth());
		// A max width and height of 0 match the key that get() used, which had no size limits.
		assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
	}

	@Test
	public void messageBarShowsItsTextAndButtonCallsBack() throws Exception {
		boolean[] clicked = { false };
		app.getAbMessageBar(activity, true).show("Hello", "OK", -1, () -> clicked[0] = true);
		assertEquals("Hello", text(activity, R.id.mbMessage));
		top(activity, R.id.mbButton).performClick();
		assertTrue(clicked[0]);
	}

	@Test
	public void facebookLoginStoresTheServersProfile() throws Exception {
		app.facebookLoginClicked(activity, "facebook-app", null, r -> result[0] = r);
		// Opening the session reports at once, so the result is already set; the profile arrives
		// later from the server.
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(app.getFacebookAuthenticate());
		await(() -> app.getUserProfile(activity).startsWith("facebook-user-"));
	}

	@Test
	public void facebookLoginWithoutNetworkAsksForIt() throws Exception {
		// With no active network, isNetworkAvailable gives false, so no login is tried.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "facebook-app", null, r -> result[0] = r);
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertNull(result[0]);
	}

	@Test
	public void locationClientGivesTheLastKnownLocation() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.46);
		// simulateLocation sets the GPS provider's last known location, which getLastLocation
		// returns here.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		app.init(activity, mode -> {});
		LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(activity);
		assertTrue(client.isConnected());
		// A delta of 0 works because the latitude passes through unchanged.
		assertEquals(45.46, client.getLastLocation().getLatitude(), 0);
	}
}
