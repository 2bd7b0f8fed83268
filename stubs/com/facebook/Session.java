/*
 * Stand-in for Facebook's sign-in Session, which is not rebuilt here: only the members that the
 * app calls. Opening a session gives it a new access token and reports OPENED; no Facebook call
 * is made.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	/** The Bundle key under which a session's token is saved. */
	private static final String TOKEN_KEY = "com.facebook.Session.token";

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	/** A session from a token saved in the bundle, or null when none was saved. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session();
		session.accessToken = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.callback = callback;
		return session;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		if (accessToken == null) {
			// An existing token is kept on reopening, while a new session gets a random UUID.
			accessToken = UUID.randomUUID().toString();
		}
		changeState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		changeState(SessionState.CLOSED);
	}

	private void changeState(SessionState newState) {
		state = newState;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		/**
		 * The id is ignored here, while Facebook's Builder sets it as the built session's
		 * application id.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
