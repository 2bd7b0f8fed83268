/*
 * Acts as the app-wide Application object that holds shared state and drives the startup steps.
 * The parsed app JSON lives in a static field and is mirrored in SharedPreferences under "json".
 * Lazy singletons cover the Volley image queue and loader, the location client and a MediaPlayer.
 * Preference accessors cover auth, logout buttons, profile, Facebook and mailing-list flags. init
 * must run first, because it sets the demo flag and app id that getServer and getJsonApp rely on.
 * The startup dialogs (mailing list, promo popup, beacons) each report back through
 * OnJobCompleteListener, and Facebook login routes session changes back here through call.
 */
package com.bralanor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.bralanor.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so that facebookLoginClicked can pass this object as the
 * session callback, with every status change arriving in call.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	/**
	 * Every preference read and write in this class uses this one file name, so keys such as
	 * "json", "server", "first_start" and "auth_timeout" share a single store.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.bralanor.AB_SHARED_PREFERENCES";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.bralanor.intent.action.services";
	public static final String AB_BROADCAST = "com.bralanor.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.bralanor.intent.action.beacons_services";
	
    public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final int AB_NOTIFICATION_AUDIO = 0;
	/**
	 * In-memory copy of the app JSON, filled lazily by getJsonApp or directly by setJsonApp; being
	 * static, it is shared by every activity and by the static helpers.
	 */
	private static JSONObject jsonApp;
	/**
	 * Last feed parsed by getFeed; when a parse fails the field keeps its previous value, and that
	 * value is returned.
	 */
	private JSONObject feeds;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private boolean noLandscape;
	private boolean gpsEnabled;
	/**
	 * Set by init from the demo resource; getServer uses it to choose between the baseurl resource
	 * and the stored server value.
	 */
	private static boolean demo;
	/**
	 * Stays 0 until setAppId runs; getJsonApp writes the JSON back to preferences only when this
	 * is non-zero.
	 */
	private static int APP_ID;
	private String server;
	
	/**
	 * Handed to BitmapLruImageCache when getImageLoader first builds the shared loader.
	 */
	private static final int MEMORY_CACHE = 4194304;
	private static RequestQueue requestImgQueue;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	private static WebView advWebView;
	
	/**
	 * Read by getGoogleServicesLocationClient, which returns whatever this holds after asking
	 * AppsBuilderExtra to set up location retrieval.
	 */
	public static LocationClient mLocationClient;
	
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.bralanor.PUSH_INTENT";
	
	private static final String TAG = "AppsBuilderApplication";
	/**
	 * Stored by facebookLoginClicked together with activity below; facebookView reads both once
	 * the session opens, so login must start through that method.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	private MediaPlayer player;
	/**
	 * Set true when facebookLoginClicked begins opening a session.
	 */
	public boolean facebookSessionStarted = false;
	
	/****
	 * First method called by AB: sets up the application and reports the start mode.
	 * 
	 * @param activity
	 * 			the starting activity
	 * @param callback
	 * 			receives the mode (PUSH, DEMO or RELEASE)
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {
		// A launch from a push notification carries this extra; that path reports PUSH and skips
		// all setup below, including the demo flag and the app id.
		String pushIntent = activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT);
	    if (pushIntent != null) {
	    	callback.callback(ABMode.PUSH);
	    } else {
	    	
			/* init application */
			setAppLayoutTab(false);
			// Layout flags are reset to false on every non-push start, before anything else reads
			// them.
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Only the exact resource string "1" turns on demo mode; any other value means
			// release.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it under
			// "server".
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			
			/* register notification */
			Utilities.registerDevice(activity);
			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// The app id is parsed only in release mode, and parseInt throws if the resource
				// is not an integer; in demo mode APP_ID keeps its previous value, which is 0 on a
				// fresh process.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
	    }
	}

	/**
	 * True only when the app JSON has a "beacons" key whose array is non-empty; for example,
	 * "beacons": [] gives false.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray beaconList = getJsonApp(activity).optJSONArray("beacons");
			if (beaconList.length() > 0) {
				beacons = true;
			}
		}
		return beacons;
	}
	
	/**
	 * Builds a new MessageBar on each call; nothing is cached.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean alert) {
		return new MessageBar(activity, alert);
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		// Setup is attempted only while the field is still null; the result may still be null if
		// setUserLocationRetrieve does not assign it.
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}

    private void setAppDemo(boolean isDemo) {
		demo = isDemo;
	}
	
	public static boolean isDemoApp() {
		return demo;
	}
	
	public static RequestQueue getRequestImgQueue(Activity activity) {
		// Created once per process and started immediately; later calls return the same queue
		// whatever activity they pass.
		if (requestImgQueue == null) { 
			// The disk cache directory is the path_cache format filled with the app_id resource
			// plus "/images" under the cache dir; if path_cache were "ab_%s" and app_id "42", it
			// would be cacheDir/ab_42/images.
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	/**
	 * Restituisce l oggetto ImageLoader.
	 * 
	 * @return ImageLoader
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		// The first call builds the memory cache and a loader on the shared request queue, so
		// image requests and loader requests go through the same queue and disk cache.
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	/**
	 * Verifica se l'orientamento deve essere bloccato a verticale.
	 * 
	 * @return noLandscape boolean
	 */
	public boolean noLandscape() {
		return this.noLandscape;
	}

	/**
	 * Imposta la proprietà di blocco orientamento verticale/orizzontale.
	 */
	public void setNoLandscape(boolean isNoLandscape) {
		this.noLandscape = isNoLandscape;
	}
	
	private void setGpsEnabled(Boolean isEnabled) {
		this.gpsEnabled = isEnabled;
	}
	
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}
	
	public void setButtonLogout(Context context, boolean enabled, boolean homeLogout) {
        // Both flags are written to the shared preference file; getButtonLogoutEnabled and
        // isButtonMenuLogoutHome read them back with false as the default.
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
    }
	
	public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }
	
	public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean isFixedMenu) {
		this.isLayoutFixedMenu = isFixedMenu;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean isTab) {
		this.isLayoutTab= isTab;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean isTabSlide) {
		this.isLayoutTabSlide = isTabSlide;
	}
	
	public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the current epoch time in milliseconds; getTimeoutAuthentication returns -1 when
        // it was never set.
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }
	
	public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only the first time it is ever called for this preference file, and it clears
	 * the flag as a side effect, so a second call in the same launch already returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
        	settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
	}
	
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no id has been stored.
        return settings.getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity activity, int appId) {
		// Kept in a static field so that the static getAppId and getJsonApp can read it without an
		// instance.
		APP_ID = appId;
	}
	
	public void setServer(Activity activity, String server) {
		// A null or empty argument falls back to the baseurl resource; the chosen value is then
		// persisted through the Application's own preferences.
		if (server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
	}
	
	public String getServer() {
		// In release mode the baseurl resource always wins and overwrites the field. In demo mode
		// the field is used, then the stored "server", then baseurl, so a custom server only takes
		// effect in demo mode.
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else {
			if (server == null) {
				SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				server = settings.getString("server", getString(R.string.baseurl));		
			}
		}
		return server;
	}
	
	public static int getAppId() {
		return APP_ID;
	}
	
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// Uses the current millisecond time as the key and returns it; the caller later passes
		// this key to getFeed. If feeds is null, the exception is caught and the key is still
		// returned with nothing stored.
		String key = String.valueOf(System.currentTimeMillis());
    	try {
	        activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return key;
	}
	
	public JSONObject getFeed(Activity activity, String key) {
		// Reads the entry and removes it, so each key can be read only once. A missing key gives
		// "", which fails to parse, and the method then returns the previous feeds value, or null
		// if none was ever set.
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    	activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
    	try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this.feeds;
	}
	
	public static void setJsonApp(Context context, JSONObject infos) {
		// The memory copy is updated before the write, so it is changed even when infos.toString
		// then throws on null.
		jsonApp = infos;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", infos.toString()).commit();
	}
	
	public static JSONObject getJsonApp(Context context) {
		// Resolution order is the memory copy, then the "json" preference, then
		// Utilities.getCacheJsonFile. If parsing fails, jsonApp stays null and the next call tries
		// again.
		if (jsonApp == null) {
	        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	        String sInfos = settings.getString("json", "");
	        if (TextUtils.isEmpty(sInfos)) {
	        	sInfos = Utilities.getCacheJsonFile(context);
	        }
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Writes the JSON back to preferences only once an app id is set, so a JSON read from
			// the cache file is not persisted before setAppId runs.
			if (getAppId() != 0 && jsonApp != null) {
				setJsonApp(context, jsonApp); /* update JSONObject in App Preferences */
			}
		}
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
	}
	
	public WebView getAdvWebView() {
		// Static, so every instance and activity sees the same WebView.
		return advWebView;
	}
	
	public void setAdvWebView(WebView webView) {
		advWebView = webView;
	}
	
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}
	
	public static interface OnJobCompleteListener {
        public void callback(ABResult result);
    }
	
	/**
	 * Result passed through OnJobCompleteListener and OnABAuthListener; each flow in this class
	 * that reports a result reports SUCCESS.
	 */
	public enum ABResult {
    	SUCCESS, FAILED
    };
    
    public enum ABMode {
    	DEMO, RELEASE, PUSH
    };
    
    public MediaPlayer getMediaPlayer() {
    	// One player is created lazily per Application and reused by every caller.
    	if (this.player == null) {
    		this.player = new MediaPlayer();
    	}
    	return this.player;
    }
	
    public ABResult checkForIntegrity(Activity activity, JSONObject jsonApp) {
    	// SUCCESS only for a non-null JSON that has a non-empty "categories" array; the activity
    	// argument plays no part.
    	return (jsonApp != null && jsonApp.has("categories") && (jsonApp.optJSONArray("categories").length() > 0)) ? ABResult.SUCCESS : ABResult.FAILED; 
    }
    
    public interface OnSuccessListener {
        public void callback(boolean response);
    }
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		Utilities.logout(activity, callback);
	}
	
	public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		try {
			// Auth is on when json.pageoption.auth is an object and its "enable" value is not
			// false, which defaults to true. For example, {"pageoption":{"auth":{}}} starts the
			// check, while {"auth":{"enable":false}} gives SUCCESS at once.
			if (json != null && json.has("pageoption")) {
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (auth != null && enable) {
	        // Utilities.checkForAppAuth runs on the UI thread and receives the listener; the else
	        // branch calls the listener synchronously on the caller's thread.
	        prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
	        });
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		// With a null parent the runnable is dropped and never runs, so any callback it would have
		// fired is never called.
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
    }
	
	public void checkForAuth(final Activity activity) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
        try {
	        JSONObject pageoption = jsonApp.optJSONObject("pageoption");
	        // Clears both logout preference flags only when pageoption exists without an "auth"
	        // key; a missing pageoption leaves them unchanged, and a null jsonApp is caught below.
	        if (pageoption != null) {
	        	if (!pageoption.has("auth")) {
	        		setButtonLogout(activity, false, false);
	        	}
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
       	/* if mailing list is enabled then show the proper view */
    	JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        // The dialog appears only when the mailing list is enabled and the user has not yet
        // registered or declined; otherwise the callback fires at once with SUCCESS.
        if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
        	final String mailingListMessageThanks = mailingList.optString("message_thx", "");
        	final String mailingListMessage = mailingList.optString("message", "");
    		Runnable yesClick = new Runnable() {
    			public void run() {
    				Utilities.hideSoftwareKeyboard(activity);
    				boolean cancel = false;
    		        // Finds the email field through the activity rather than through the inflated
    		        // dialog view, so the dialog must be part of the activity's views by the time
    		        // the button is pressed.
    		        EditText emailView = (EditText) activity.findViewById(R.id.username);
    		        String emailSet = emailView.getText().toString();
    		        EmailValidator ev = EmailValidator.getInstance();
    		        if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
    		            cancel = true;
    		        }
    		        MessageBar mMessageBar = getAbMessageBar(activity, false);
    		        // An empty or invalid address shows a retry bar and leaves the dialog open,
    		        // and the callback is not called.
    		        if (cancel) {
    		        	mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
    			            @Override
    			            public void onMessageClick() { }
    			        });
    		        } else {
    		        	// Marked registered before the request is sent, and no listener is passed,
    		        	// so the outcome of the request is not observed here.
    		        	setMailingListRegistered(true);
    		        	(activity.findViewById(R.id.login)).setVisibility(View.GONE);
    		        	HashMap<String, String> data = new HashMap<String, String>();
    		        	String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
    		        	data.put("email", emailSet);
    		        	Utilities.getRemoteFile(activity, sUrl, data, null, false);
    		        	// The job callback fires only when the user taps OK on the thank-you bar.
    		        	mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
    				            @Override
    				            public void onMessageClick() {
    				            	callback.callback(ABResult.SUCCESS);
    				            }
    		        	});
    		        }
    	      }
        	};
        	Runnable noClick = new Runnable() {
    			public void run() {
    				// Declining also marks the user as registered, so the dialog is not offered
    				// again.
    				setMailingListRegistered(true);
    				callback.callback(ABResult.SUCCESS);
    	      }
        	};
	        // Builds the dialog on the UI thread and wires yesClick and noClick to its buttons
	        // through prepareRunnableAuth.
	        prepareRunnableMainThread(activity, new Runnable() {
				@Override
        		public void run() {
        			View view = Utilities.inflateLoginView(activity);
        			Utilities.prepareDialogStyle(activity, view);
        			TextView messageView = (TextView) view.findViewById(R.id.message);
        			EditText emailView = (EditText) view.findViewById(R.id.username);
        			messageView.setText(mailingListMessage);
        	        emailView.setHint("email@");
        	        emailView.setText("");
        	        emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        	        emailView.setVisibility(View.VISIBLE);
        	        Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
        		}
	        });
        } else {
        	callback.callback(ABResult.SUCCESS);
        }
	}
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
		// The promo URL is the server plus the get_promo_popup format filled with the app id.
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					String content = new JSONObject(response._result).optString("message");
					// An empty or missing "message" skips the popup and reports SUCCESS straight
					// away.
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
				        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
				        // Posting to the content view moves the inflation and WebView work onto
				        // the main thread from the download callback.
				        container.post(new Runnable() {
				            @Override
				            public void run() {
				                final AppsBuilderApplication app = (AppsBuilderApplication)activity.getApplication();
				                // Inflating with container as the root attaches the popup to the
				                // activity's content view; the lookup then runs on that root.
				                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
				                mContainer.setVisibility(View.VISIBLE);
				                final WebView mWebView = (WebView)mContainer.findViewById(R.id.content);
				                final TextView mButton = (TextView)mContainer.findViewById(R.id.mbButton);
				                mButton.setText("OK");
				                mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The popup is hidden rather than removed, so it stays in
										// the view hierarchy; another call would inflate a second
										// copy.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
				                });
				                // The HTML is loaded with the server as base URL, so relative
				                // links and images in it resolve against the server.
				                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
				            }
				        });	
					}
				} catch (Exception e) {
					// Any failure, including a non-JSON response, still reports SUCCESS, so the
					// startup chain always continues.
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
        }, false);
	}
	
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
		// position is a path of indexes into nested "child" arrays; a null or empty path leaves
		// the tree unchanged.
		if (position == null || position.size() == 0) return;
		try {
			JSONArray categories = getJsonApp(activity).getJSONArray("categories");
			int i = 0;
			// Walks every index but the last; for [2,0] this reaches categories[2].child, and the
			// last step sets child[0].child to childCategories.
			for (; i < position.size() - 1; i++) {
				categories =  categories.getJSONObject(position.get(i)).getJSONArray("child"); 
			} 
			// Only the in-memory JSON is changed; nothing is written to preferences. A bad index
			// throws JSONException, which is caught, so the tree is not changed there.
			categories.getJSONObject(position.get(i)).put("child", childCategories); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}
	
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {
    	JSONObject json = getJsonApp(activity);
    	// An empty or null path returns the whole app JSON rather than a single category.
    	if (positions == null || positions.size() == 0) return json;
    	try {
	    	try {
	    		JSONArray categories = json.getJSONArray("categories");
	    		int i = 0;
	    		// Same walk as addContentToTree: [1,3] returns categories[1].child[3].
	    		for (; i < positions.size() - 1; i++) {
	    			categories =  categories.getJSONObject(positions.get(i)).getJSONArray("child"); 
	    		}
	    		json = categories.getJSONObject(positions.get(i));
	    	} catch (NullPointerException e) {
	    		e.printStackTrace();
	    		json = null;
	    	}
    	} catch (JSONException e) {
    		e.printStackTrace();
    		json = null;
    	}
    	return json;
    }
    
    /**
     * Async Interfaces.
     */
    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData data);
    }
    
    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue data);
    }
    
    static final class DownloadData {
        /**
         * Raw response text, which callers parse as JSON.
         */
        public String _result;
        public Bundle _args;
    }
    
    /**
     * Async functions
     */
    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject json);
    }
    
    public interface OnABAuthListener {
        public void onAuthListener(ABResult result);
    }
    
    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }
    
    /**
     * Get/Set UserProfile.
     * 
     */
    public void setUserProfile(Context context, String profile) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }
    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }
    public boolean enabledUserProfile(Context context) {
    	String profile = getUserProfile(context);
    	// True only when the stored profile is longer than 3 characters; the default "" and a
    	// string like "{}" both give false.
    	return (profile.length() > 3);
    }
    
    /**
     * Facebook auth method for login.
     */
    public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
    	// Stored for facebookView, which reports to this callback and uses this activity's
    	// Application once the session opens.
    	this.activity = activity;
    	this.authCallback = callback;
    	Session session = null;
		if (session == null) {
			// Restores a session from saved state when there is one, otherwise builds a new
			// session with the given Facebook id, and makes it the active session.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(facebookId).build();
			}
			Session.setActiveSession(session);
			// A session with a cached token is opened right away, without waiting for the state
			// check below.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}
		// Only the CREATED, CLOSED_LOGIN_FAILED and CLOSED states start a login; an opening or
		// opened session falls through with no action.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				// A session that is neither open nor closed is opened on itself; a closed one goes
				// through openActiveSession, which may show the login UI.
				if (!session.isOpened() && !session.isClosed()) {
					this.facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					this.facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
				// Without a network only a message bar is shown, and the auth callback is never
				// called.
				app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

    /**
     * Facebook session status callback.
     */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every session state change is handled the same way, including ones that start before
		// facebookLoginClicked returns.
		facebookView(session);
	}
	
	private void facebookView(final Session session) {
		// Only an opened session does anything: it persists the Facebook flag, starts the profile
		// request and reports SUCCESS.
		if (session.isOpened()) {
			setFacebookPreferences(true);
			
			/** Background Facebook Service **/
			new Thread(new Runnable() {
				@Override
	            public void run() {
					// Runs on a background thread and reads this.activity, so facebookLoginClicked
					// must have stored it first.
					final AppsBuilderApplication app = (AppsBuilderApplication)AppsBuilderApplication.this.activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
					data.put("token", session.getAccessToken());
		        	Utilities.getRemoteFile(AppsBuilderApplication.this.getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
						        // Stores the "user_profile" value as a string; a response that is
						        // not JSON or lacks the key is caught and leaves the profile
						        // unchanged.
						        app.setUserProfile(AppsBuilderApplication.this.getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
			        }, false);
	            }
			 }).start();
			
			/** Redirect to page **/
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}
	
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
		Session session = Session.getActiveSession();
        // An already closed session is left as it is, and the Facebook preference is not touched.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
	}
	
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		// Without beacons in the app JSON the callback fires at once, and Bluetooth is not
		// checked.
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
			return;
		}
		JSONObject json = getJsonApp(getApplicationContext());
		JSONArray ibeacons = json.optJSONArray("beacons");
		if (ibeacons != null && ibeacons.length() > 0) {
			Log.i(TAG, "beacon");
			List<Integer> ids = new ArrayList<Integer>();
			DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
			dbHelper.open();
			// Every stored beacon is disabled first, so rows whose id is absent from the JSON stay
			// disabled after the sync.
			dbHelper.disableAllBeacons();
			Cursor c = dbHelper.getAllBeacons();
			// Existing ids are collected before the loop, so each JSON beacon is either updated in
			// place or added as a new row.
			while(c.moveToNext()) {
			    ids.add(c.getInt(c.getColumnIndex("_id")));
			}
			c.close();
			for(int x = 0; x < ibeacons.length(); x++) {
				JSONObject ibeacon = ibeacons.optJSONObject(x);
				if (ids.contains(ibeacon.optInt("id"))) {
					// An update overwrites every field, and the beacon is re-enabled or left
					// disabled according to its "enabled" value.
					dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));	
				} else {
					dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));	
				}
			}
			dbHelper.close();
			// The job callback is called only from the Bluetooth check's listener, so completion
			// waits on verifyBluetooth.
			Utilities.verifyBluetooth(activity, new AppsBuilderApplication.OnSuccessListener() {
			    @Override
			    public void callback(boolean response) {
			    	callback.callback(ABResult.SUCCESS);
				}
			});
		}
	}
}
