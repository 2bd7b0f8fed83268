/*
 * Builds a fresh bar from the messagebar layout on every show call and adds it over the activity's
 * content view. The bar holds the message, an optional leading icon and one button. show never
 * removes a bar; the button only hides it, so each call puts a new view on top of earlier ones.
 */
package com.bralanor.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralanor.R;

/**
 * A bar at the bottom of the activity with a message and one button, which hides the bar and
 * calls the listener. Alert bars have their own colour.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	private final Activity activity;
	private final boolean alert;

	public MessageBar(Activity activity, boolean alert) {
		this.activity = activity;
		this.alert = alert;
	}

	/**
	 * @param icon a drawable resource shown before the message, or -1 for none
	 * @param listener may be null
	 */
	public void show(String message, String buttonText, int icon, final OnMessageClickListener listener) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// attachToRoot is false so the bar takes the content view's layout params but is attached
		// only at the end, after its text and click handler are set.
		final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		bar.setBackgroundResource(alert ? R.color.alert : R.color.info);
		TextView messageView = (TextView) bar.findViewById(R.id.mbMessage);
		messageView.setText(message);
		// Zero in the other three slots leaves the top, right and bottom drawables empty.
		if (icon != -1) {
			messageView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		TextView button = (TextView) bar.findViewById(R.id.mbButton);
		button.setText(buttonText);
		button.setOnClickListener(v -> {
			bar.setVisibility(View.GONE);
			if (listener != null) {
				listener.onMessageClick();
			}
		});
		content.addView(bar);
	}
}
