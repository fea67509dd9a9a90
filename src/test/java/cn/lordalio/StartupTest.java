package cn.lordalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pep.com.lbs.PepLocationManager;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void startLoadsIndex() {
		Robolectric.buildService(PepLocationManager.class).create();
		LordaLioActivity a = Robolectric.buildActivity(LordaLioActivity.class).setup().get();
		assertEquals("file:///android_asset/frame/index.html", shadowOf(LordaLioActivity.webview).getLastLoadedUrl());
		assertSame(a.sys, shadowOf(LordaLioActivity.webview).getJavascriptInterface("sys"));
	}
}
