/*
 * What the site's links and requests may open or load, through MainActivity's WebViewClient, and
 * the Policy rules behind them.
 */
package com.midalio.ymenterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test calls MainActivity's WebViewClient directly with requests built by Screen.request,
 * then checks the outcome through the WebView's address, started intents, dialogs and toasts. For
 * shouldOverrideUrlLoading, false leaves the load to the WebView and true means the app handled
 * the address itself. The rules test then checks Policy case by case.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends Screen {
	/**
	 * Always a main-frame GET; only the gesture flag varies between calls.
	 */
	private boolean tap(String url, boolean gesture) {
		return client().shouldOverrideUrlLoading(web(), request(url, true, gesture, "GET"));
	}
	/**
	 * Presses the latest dialog's positive button, then drains the main looper so the launch it
	 * posts has run before the next assertion.
	 */
	private void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test public void linksLoadOnlyInsideTheSite() {
		assertFalse(tap(ABOUT, true));
		// Overridden because the address is not yet clean: Policy.internal turns it into ABOUT
		// (https, lower-case host, default port 80 dropped), and the test expects that cleaned
		// form to be what loads.
		assertTrue(tap("HTTP://Studio.Example:80/about", true));
		assertEquals(ABOUT, web().getUrl());
		// The consult anchor is overridden without a gesture but left to the WebView with one.
		assertTrue(tap(HOME + "#consult", false));
		assertFalse(tap(HOME + "#consult", true));
		assertTrue(tap("tel:123", true));
		// The dialog shows the number without its "tel:" scheme, while the dial intent below
		// carries the full address.
		assertEquals("123", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		confirm();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		// With checkActivities(true), Robolectric's startActivity throws for an intent no activity
		// resolves, so the mailto launch finds no app and ends in the toast checked below.
		shadowOf(main.getApplication()).checkActivities(true);
		assertTrue(tap("mailto:a@b.test", true));
		confirm();
		assertEquals("未找到可用应用", ShadowToast.getTextOfLatestToast());
		assertTrue(tap("https://elsewhere.test/", true));
		assertEquals("只支持浏览本站内容", ShadowToast.getTextOfLatestToast());
	}

	@Test public void outsideRequestsGetEmpty403() throws Exception {
		assertNull(client().shouldInterceptRequest(web(), request(ABOUT + "/a.css", false, false, "GET")));
		// Not main frame and not on a partner page, so Policy.request is false; the response is a
		// 403 whose body stream is empty at once.
		WebResourceResponse blocked = client().shouldInterceptRequest(web(), request("https://cdn.test/a.js", false, false, "GET"));
		assertEquals(403, blocked.getStatusCode());
		assertEquals(-1, blocked.getData().read());
	}

	@Test public void rules() {
		assertEquals(ABOUT + "?q=1#top", Policy.internal(ABOUT + "?q=1#top"));
		// Upper-case host, default port 443 and empty path all normalise, giving exactly HOME.
		assertEquals(HOME, Policy.internal("https://STUDIO.example:443"));
		// Refused in order: null, another scheme, a subdomain, a host that only starts with the
		// site's, user info, a non-default port, 443 on http, no host, and a space, which makes
		// URI throw.
		for (String no : new String[] {null, "ftp://studio.example/", "https://a.studio.example/", "https://studio.example.evil.test/",
			"https://user@studio.example/", "https://studio.example:8443/", "http://studio.example:443/", "https:///x", "https://studio.example/a b"})
			assertNull(no, Policy.internal(no));
		assertTrue(Policy.partner("http://studio.example#consult"));
		assertFalse(Policy.partner(HOME + "#consults"));
		assertFalse(Policy.partner(null));
		assertEquals(ABOUT, Policy.shareable(ABOUT + "#top"));
		// An outside route falls back to the fixed address, which equals HOME.
		assertEquals(HOME, Policy.shareable("https://elsewhere.test/"));
		assertTrue(Policy.contact("mailto:a@b.test"));
		// ".+" needs at least one character after the colon.
		assertFalse(Policy.contact("tel:"));
		// Outside requests pass only as https subframes of a partner page.
		assertTrue(Policy.request("https://maps.test/", false, true));
		assertFalse(Policy.request("http://maps.test/", false, true));
		assertFalse(Policy.request("https://maps.test/", true, true));
		assertFalse(Policy.request("https://maps.test/", false, false));
	}
}
