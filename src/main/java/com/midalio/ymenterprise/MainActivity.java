/*
 * Shows the site in a single WebView beneath a row of buttons, and swaps in an offline problem
 * page whenever a page fails to load. Each address given to open is first cleaned by
 * Policy.internal. The Client callbacks then use Policy to cancel, redirect or block anything
 * outside that range. The activity and Client share the fields route, partner and failed: start
 * resets them when a load begins, fail sets failed and hides the WebView, and
 * doUpdateVisitedHistory records the page actually reached. open creates the WebView lazily, and
 * detach removes it so that a later open builds a new one.
 */
package com.midalio.ymenterprise;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class MainActivity extends Notes {
	/**
	 * Request code that pairs the Notebook launch with its result in onActivityResult.
	 */
	private static final int EDIT = 72;
	private FrameLayout stage;
	private WebView web;
	private ProgressBar progress;
	private Button back;
	private ScrollView problem;
	private TextView explanation;
	/**
	 * Last accepted internal address; it is saved across recreation and reused by retry and share.
	 */
	private String route = "https://studio.example/";
	// read from the WebView's request thread in shouldInterceptRequest
	private volatile boolean partner;
	/**
	 * True from fail() until the next start(); while it is set, progress and history callbacks are
	 * ignored and open restarts through start.
	 */
	private boolean failed;
	/**
	 * elapsedRealtime of the last touch-up on the WebView, or 0 once the legacy URL callback has
	 * consumed it.
	 */
	private long lastGesture;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout bar = row();
		bar.setPadding(dp(4), dp(2), dp(4), dp(2));
		back = btn("返回", false, v -> onBackPressed());
		bar.addView(back, grow());
		bar.addView(btn("首页", false, v -> open("https://studio.example/")), grow());
		bar.addView(btn(Brand.BOOK, true, v -> notebook()), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1.4f));
		bar.addView(btn("分享", false, v -> sendPage()), grow());
		root.addView(bar, MATCH_PARENT, WRAP_CONTENT);
		stage = new FrameLayout(this);
		root.addView(stage, fill());
		progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
		stage.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT,dp(3)));
		problem = new ScrollView(this);
		problem.setFillViewport(true);
		problem.setBackgroundColor(Brand.PAPER);
		// The problem page stays hidden until fail shows it.
		problem.setVisibility(View.GONE);
		LinearLayout page = column();
		page.setGravity(Gravity.CENTER);
		page.setPadding(dp(16), dp(20), dp(16), dp(20));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.ic_launcher);
		page.addView(logo, dp(64), dp(64));
		TextView title = text(Brand.NAME,22,Brand.INK);
		title.setPadding(0,dp(15),0,dp(10));
		page.addView(title);
		explanation = text("",16,Brand.INK);
		explanation.setGravity(Gravity.CENTER);
		page.addView(explanation);
		TextView message = text("离线时仍可使用" + Brand.BOOK + "整理需求",14,Brand.ACCENT);
		message.setPadding(0,dp(10),0,dp(20));
		page.addView(message);
		LinearLayout actions = row();
		// Retry reloads route, which the non-GET error paths may already have reset to the home
		// page.
		actions.addView(btn("重试", true, v -> open(route)), grow());
		actions.addView(btn("打开" + Brand.BOOK, false, v -> notebook()), grow());
		page.addView(actions, MATCH_PARENT, WRAP_CONTENT);
		problem.addView(page);
		stage.addView(problem, MATCH_PARENT, MATCH_PARENT);
		// A saved route is used only if Policy.internal still accepts it; otherwise the default
		// home address stays.
		if (state != null && Policy.internal(state.getString("route")) != null) route = Policy.internal(state.getString("route"));
		open(route);
	}

	private void notebook() { startActivityForResult(new Intent(this,Notebook.class), EDIT); }
	@Override protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code,result,data);
		// When the notebook returns OK, the home page's #consult section is opened and the user is
		// prompted to paste.
		if (code == EDIT && result == RESULT_OK) {
			open("https://studio.example/#consult");
			tell("已复制，请在需求栏粘贴并核对后提交");
		}
	}

	private void sendPage() {
		String address = Policy.shareable(route);
		new AlertDialog.Builder(this).setTitle("分享页面").setMessage(address)
			.setPositiveButton("分享", (dialog,i) -> share(Brand.NAME + "\n" + address))
			.setNeutralButton("复制链接", (dialog,i) -> copy(address))
			.setNegativeButton("取消",null).show();
	}

	private void fail(String message) {
		// The WebView is made INVISIBLE rather than GONE, so it keeps its layout behind the
		// problem page.
		failed = true;
		progress.setVisibility(View.GONE);
		explanation.setText(message);
		problem.setVisibility(View.VISIBLE);
		if (web != null) web.setVisibility(View.INVISIBLE);
	}

	private void start(String address) {
		route = address;
		partner = Policy.partner(address);
		failed = false;
		problem.setVisibility(View.GONE);
		web.setVisibility(View.VISIBLE);
		progress.setProgress(0);
		progress.setVisibility(View.VISIBLE);
	}

	private void open(String address) {
		if (web == null && !createWeb()) return;
		String clean = Policy.internal(address);
		if (clean == null) return;
		// Asking for the home page while a healthy home page is already shown only scrolls it to
		// the top, with no reload.
		if (clean.equals(web.getUrl()) && !failed && "https://studio.example/".equals(clean)) {
			web.scrollTo(0,0);
			return;
		}
		// After a failure or on the first load, start runs at once so the problem page hides
		// immediately; otherwise onPageStarted calls it. partner is set before loadUrl so that
		// shouldInterceptRequest judges the first request correctly.
		if (failed || web.getUrl() == null) start(clean);
		partner = Policy.partner(clean);
		web.loadUrl(clean);
	}

	@SuppressLint({"SetJavaScriptEnabled","ClickableViewAccessibility"})
	private boolean createWeb() {
		try {
			WebView.setWebContentsDebuggingEnabled(false);
			web = new WebView(this);
			web.setBackgroundColor(Brand.PAPER);
			WebSettings s = web.getSettings();
			s.setJavaScriptEnabled(true);
			s.setDomStorageEnabled(true);
			s.setAllowFileAccess(false);
			s.setAllowContentAccess(false);
			s.setAllowUniversalAccessFromFileURLs(false);
			s.setAllowFileAccessFromFileURLs(false);
			s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			s.setSupportMultipleWindows(false);
			s.setJavaScriptCanOpenWindowsAutomatically(false);
			s.setMediaPlaybackRequiresUserGesture(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
			// Appends the brand suffix to the default agent, giving for example "<default agent>
			// YMEnterprise/1.0.0 Android".
			s.setUserAgentString(s.getUserAgentString() + " " + Brand.UA);
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
			web.setWebViewClient(new Client());
			web.setWebChromeClient(new WebChromeClient() {
				@Override public void onProgressChanged(WebView view,int value) {
					// Ignores progress from a detached WebView or after a failure, so the bar
					// cannot reappear over the problem page.
					if (view == web && !failed) {
						progress.setProgress(value);
						if (value >= 100) progress.setVisibility(View.GONE);
					}
				}
				// Every page permission request, such as camera or microphone, is denied.
				@Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
			});
			web.setOnTouchListener((view,event) -> {
				// Only records the time; returning false lets the WebView still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_UP) lastGesture = SystemClock.elapsedRealtime();
				return false;
			});
			// Downloads are never started; the user only sees a message.
			web.setDownloadListener((file,agent,disposition,type,length) ->
				tell("当前应用已安装，请使用站内分享或复制"));
			// Index 0 places the WebView under the progress bar and the problem page.
			stage.addView(web,0,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
			return true;
		} catch (RuntimeException e) {
			detach(false);
			fail("无法启动内置网页，请更新系统 WebView 后重试");
			return false;
		}
	}

	/**
	 * Returns true to cancel the navigation, false to let the WebView load it.
	 */
	private boolean navigate(WebView view,String address,boolean touched) {
		// Navigations from a WebView that is no longer current are cancelled.
		if (web != view) return true;
		String clean = Policy.internal(address);
		if (clean != null) {
			// Partner pages open only from a user gesture; automatic redirects into them are
			// cancelled.
			if (Policy.partner(clean) && !touched) return true;
			partner = Policy.partner(clean);
			// If cleaning changed the address, this load is cancelled and the cleaned address is
			// loaded through open.
			if (!clean.equals(address)) { open(clean); return true; }
			return false;
		}
		// Contact links need a touch and a confirming dialog. "tel:" opens the dialer and anything
		// else opens SENDTO; for "tel:123" the dialog shows "123".
		if (touched && Policy.contact(address)) {
			boolean phone = address.startsWith("tel:");
			new AlertDialog.Builder(this).setTitle(phone ? "打开拨号界面" : "打开邮件应用")
				.setMessage(address.substring(address.indexOf(':') + 1))
				.setPositiveButton("继续", (dialog,i) -> {
					try {
						startActivity(new Intent(phone ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, Uri.parse(address)));
					} catch (RuntimeException e) { tell("未找到可用应用"); }
				})
				.setNegativeButton("取消",null).show();
		} else if (touched) tell("只支持浏览本站内容");
		// Any address outside the internal range is cancelled, whether or not a message was shown.
		return true;
	}

	@Override public void onBackPressed() {
		if (web != null && web.canGoBack()) {
			// partner is set from the previous history entry before goBack, so the request filter
			// sees the right value for that page.
			WebBackForwardList list = web.copyBackForwardList();
			WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() - 1);
			partner = item != null && Policy.partner(item.getUrl());
			web.goBack();
		} else if (!"https://studio.example/".equals(route)) open("https://studio.example/");
		else super.onBackPressed();
	}

	@Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("route",route); }

	/**
	 * web is cleared first, so later callbacks from the old view fail their view == web checks and
	 * the next open creates a new one. dead skips stopLoading on a crashed renderer.
	 */
	private void detach(boolean dead) {
		WebView old = web;
		web = null;
		if (old != null) {
			stage.removeView(old);
			if (!dead) old.stopLoading();
			old.destroy();
		}
	}
	@Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
	@Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
	@Override protected void onDestroy() { detach(false); super.onDestroy(); }

	private final class Client extends WebViewClient {
		@TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Subframe loads are cancelled when they are not internal or are partner pages; other
			// internal subframes proceed.
			if (!request.isForMainFrame()) return Policy.internal(request.getUrl().toString()) == null || Policy.partner(request.getUrl().toString());
			return navigate(view,request.getUrl().toString(),request.hasGesture());
		}
		@SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view,String address) {
			// The legacy callback has no gesture flag, so a touch within 1100 ms counts as one.
			// Resetting lastGesture lets one tap authorise at most one navigation.
			boolean touched = lastGesture != 0 && SystemClock.elapsedRealtime() - lastGesture < 1100;
			lastGesture = 0;
			return navigate(view,address,touched);
		}
		@TargetApi(Build.VERSION_CODES.LOLLIPOP) @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// null lets the request load normally; a refused request gets an empty 403 response.
			if (Policy.request(request.getUrl().toString(),request.isForMainFrame(),partner)) return null;
			return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),
				new ByteArrayInputStream(new byte[0]));
		}
		@Override public void onPageStarted(WebView view,String address,Bitmap icon) {
			if (view != web) return;
			// While partner is set, the home address is recorded as its #consult address.
			if (partner && "https://studio.example/".equals(address)) address = "https://studio.example/#consult";
			// A page outside the range, or a partner page reached while partner is false, is
			// stopped and replaced by the problem page.
			if (Policy.internal(address) == null || Policy.partner(address) && !partner) {
				view.stopLoading();
				fail("页面不在可访问范围内，请返回首页");
			} else start(Policy.internal(address));
		}
		@Override public void onPageFinished(WebView view,String address) { if (view == web) progress.setVisibility(View.GONE); }
		@Override public void doUpdateVisitedHistory(WebView view,String address,boolean reload) {
			// History updates keep route and partner matching the page actually shown, but not
			// after a failure.
			if (view == web && !failed && Policy.internal(address) != null) {
				route = Policy.internal(address);
				partner = Policy.partner(address);
			}
		}
		@TargetApi(Build.VERSION_CODES.M) @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error) {
			if (view == web && request.isForMainFrame() && !failed) {
				// A failed non-GET request, such as a form post, resets route to home so that
				// retry does not repeat it.
				if (!"GET".equals(request.getMethod())) route = "https://studio.example/";
				fail("连接中断，请检查网络后重试");
			}
		}
		@TargetApi(Build.VERSION_CODES.M) @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response) {
			// Only main-frame statuses of 400 or more fail the page; 404 gets its own message and
			// the rest share a generic one.
			if (view == web && request.isForMainFrame() && response.getStatusCode() >= 400) {
				if (!"GET".equals(request.getMethod())) route = "https://studio.example/";
				fail(response.getStatusCode() == 404 ? "页面没有找到，请返回首页" : "暂时无法打开该页，请稍后重试");
			}
		}
		@Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) {
			// Every certificate error is cancelled, but only an error on the current route
			// replaces the page.
			handler.cancel();
			if (view == web && route.equals(Policy.internal(error.getUrl()))) fail("连接验证失败，请检查设备时间和网络");
		}
		/**
		 * Returning true keeps the app alive after the renderer dies; retry then rebuilds the
		 * WebView through open.
		 */
		@TargetApi(Build.VERSION_CODES.O) @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail) {
			if (web == view) {
				detach(true);
				fail("页面已停止，点击重试可重新打开");
			}
			return true;
		}
	}
}
