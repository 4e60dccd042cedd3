/*
 * The launcher starts MainActivity with its bar and the site's home page; also prints what the
 * first screen shows, for the README's start command.
 */
package com.midalio.ymenterprise;

import static org.junit.Assert.*;

import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Screen {
	@Test public void launches() {
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		List<String> bar = new ArrayList<>();
		for (String label : new String[] {"返回","首页","项目本","分享","重试","打开项目本"})
			if (shows(label)) bar.add(label);
		assertEquals(Arrays.asList("返回","首页","项目本","分享"), bar);
		WebSettings s = web().getSettings();
		assertEquals(HOME, web().getUrl());
		assertTrue(s.getUserAgentString().endsWith(" YMEnterprise/1.0.0 Android"));
		assertTrue(s.getJavaScriptEnabled());
		assertFalse(s.getAllowFileAccess());
		System.out.println("MainActivity shows: bar " + bar + "; WebView " + web().getUrl() + " (agent \""
			+ s.getUserAgentString() + "\", JavaScript on, file access off)");
	}
}
