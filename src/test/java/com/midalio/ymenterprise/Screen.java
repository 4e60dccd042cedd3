/*
 * Starts MainActivity from the launcher intent under Robolectric and finds its views. No page
 * loads here, so tests call the WebView's clients as the WebView would.
 */
package com.midalio.ymenterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Before each test, builds MainActivity from the package's launcher intent and runs it through
 * setup, which creates, starts and resumes it. The helpers find views by a depth-first walk from
 * the decor view, click them, then drain the main looper so the effects are visible. request
 * builds a WebResourceRequest with a fixed frame, gesture and method; it is never a redirect and
 * has no headers.
 */
abstract class Screen {
	static final String HOME = "https://studio.example/", ABOUT = "https://studio.example/about";
	Intent launch;
	ActivityController<MainActivity> run;
	MainActivity main;

	@Before public void start() {
		// Using the launcher intent makes the manifest's launcher entry choose the activity, which
		// LaunchTest checks is MainActivity.
		launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.midalio.ymenterprise");
		run = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = run.get();
	}

	/**
	 * Searched again on each call, so it returns whichever WebView is in the tree now, or null if
	 * there is none.
	 */
	WebView web() { return find(main.getWindow().getDecorView(), WebView.class, null); }
	ShadowWebView shadow() { return shadowOf(web()); }
	WebViewClient client() { return shadow().getWebViewClient(); }
	/**
	 * Whether a view with this text is visible on the activity's screen.
	 */
	boolean shows(String text) {
		TextView v = find(main.getWindow().getDecorView(), TextView.class, text);
		// isShown also needs every ancestor to be visible, so text on a hidden problem page counts
		// as not shown.
		return v != null && v.isShown();
	}
	void click(String label) { press(main, label); }
	static void press(Activity a, String label) {
		// Buttons are TextViews, so labels match them too; a missing label throws
		// NullPointerException here.
		find(a.getWindow().getDecorView(), TextView.class, label).performClick();
		idle();
	}
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static <T extends View> T find(View v, Class<T> type, String text) {
		// A parent is checked before its children, in child order, and the first match wins; a
		// non-null text casts to TextView, so text matching needs a TextView type.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return gesture; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
