/*
 * MainActivity's own jobs: home, back, the problem page and its retry, downloads, permissions,
 * recreation and the share dialog.
 */
package com.midalio.ymenterprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Tests call MainActivity's WebViewClient, WebChromeClient and DownloadListener as the WebView
 * would, then check the bar, the problem page, loaded addresses, dialogs and started intents.
 * Because nothing really navigates, the ShadowWebView history and canGoBack are set by hand, and
 * onPageStarted tells the activity which page is current. The fails helper checks the problem
 * page, presses retry and returns the WebView that is current after the retry.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends Screen {
	@Test public void homeLoadsOrScrolls() {
		// History plus onPageStarted put the activity on ABOUT, so the first press of the home
		// button loads HOME; the second press, already on HOME, is expected only to scroll to the
		// top.
		shadow().pushEntryToHistory(ABOUT);
		client().onPageStarted(web(), ABOUT, null);
		click("首页");
		assertEquals(HOME, web().getUrl());
		web().scrollTo(0, 300);
		click("首页");
		assertEquals(0, web().getScrollY());
	}

	/**
	 * Back steps through three cases: history exists, so goBack runs once; no history on another
	 * page, so HOME loads; already on HOME, so the activity finishes.
	 */
	@Test public void backGoesBackThenHomeThenLeaves() {
		ShadowWebView s = shadow();
		s.pushEntryToHistory(HOME);
		s.pushEntryToHistory(ABOUT);
		client().onPageStarted(web(), ABOUT, null);
		click("返回");
		assertEquals(1, s.getGoBackInvocations());
		assertEquals(HOME, web().getUrl());
		s.setCanGoBack(false);
		s.pushEntryToHistory(ABOUT);
		client().onPageStarted(web(), ABOUT, null);
		main.onBackPressed();
		assertEquals(HOME, web().getUrl());
		client().onPageStarted(web(), HOME, null);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/**
	 * Shows the problem page with its message, then retries; returns the WebView after the retry.
	 */
	private WebView fails(String message, String reloads) {
		assertTrue(shows(message));
		// The problem page must also show an image with a drawable set.
		assertNotNull(find(main.getWindow().getDecorView(), ImageView.class, null).getDrawable());
		click("重试");
		assertFalse(shows(message));
		// reloads is the address retry should load, which is not always the failed one.
		assertEquals(reloads, shadowOf(web()).getLastLoadedUrl());
		return web();
	}

	@Test public void problemPageShowsAndRetries() {
		client().onPageStarted(web(), ABOUT, null);
		client().onReceivedError(web(), request(ABOUT, true, false, "GET"), null);
		fails("连接中断，请检查网络后重试", ABOUT);
		// A 404 and a 500 give different messages.
		client().onReceivedHttpError(web(), request(ABOUT, true, false, "GET"), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
		fails("页面没有找到，请返回首页", ABOUT);
		client().onReceivedHttpError(web(), request(ABOUT, true, false, "GET"), new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
		fails("暂时无法打开该页，请稍后重试", ABOUT);
		SslErrorHandler handler = new SslErrorHandler() {};
		client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, ABOUT));
		// An SSL error cancels the handler and never proceeds.
		assertTrue(shadowOf(handler).wasCancelCalled());
		fails("连接验证失败，请检查设备时间和网络", ABOUT);
		// An outside page start shows the out-of-range message, and retry loads ABOUT, the last
		// internal page.
		client().onPageStarted(web(), "https://elsewhere.test/", null);
		fails("页面不在可访问范围内，请返回首页", ABOUT);
		WebView old = web();
		// Returning true marks the lost renderer as handled; after retry a different WebView is
		// current, which web() finds because it searches the view tree on each call.
		assertTrue(client().onRenderProcessGone(old, null));
		assertNotSame(old, fails("页面已停止，点击重试可重新打开", ABOUT));
		// A failed POST is retried by loading HOME rather than by reloading ABOUT.
		client().onReceivedError(web(), request(ABOUT, true, false, "POST"), null);
		fails("连接中断，请检查网络后重试", HOME);
		client().onReceivedError(web(), request(ABOUT, true, false, "GET"), null);
		// The problem page also offers the notebook, started for a result like the bar's button.
		click("打开项目本");
		assertEquals(Notebook.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test public void refusesDownloadsAndPermissions() {
		shadow().getDownloadListener().onDownloadStart(ABOUT + "/a.zip", "agent", "", "application/zip", 10);
		// A download start only shows a toast.
		assertEquals("当前应用已安装，请使用站内分享或复制", ShadowToast.getTextOfLatestToast());
		// A one-element array lets the anonymous request record deny; grant calls fail(), so any
		// grant fails the test.
		boolean[] denied = {false};
		shadow().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse(HOME); }
			public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			public void grant(String[] resources) { fail(); }
			public void deny() { denied[0] = true; }
		});
		assertTrue(denied[0]);
	}

	@Test public void keepsRouteWhenRecreated() {
		// The recorded route must survive recreate, which builds a new activity, so main is read
		// again before web() is called.
		client().doUpdateVisitedHistory(web(), ABOUT, false);
		run.recreate();
		main = run.get();
		assertEquals(ABOUT, web().getUrl());
	}

	@Test public void sharesAndCopiesAddress() {
		String page = "https://studio.example/work?id=3";
		client().onPageStarted(web(), page + "#top", null);
		click("分享");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog shows the address with its fragment removed, as Policy.shareable does.
		assertEquals(page, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps an ACTION_SEND whose text is Brand.NAME, a newline, then the address.
		assertEquals(Brand.NAME + "\n" + page, send.getStringExtra(Intent.EXTRA_TEXT));
		click("分享");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral button copies only the address, without the name.
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(page, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
