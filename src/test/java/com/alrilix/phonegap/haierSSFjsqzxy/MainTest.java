package com.alrilix.phonegap.haierSSFjsqzxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.AndroidHost;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	static final String PORTAL = "http://portal.example/mobile/";

	static String launchedPage(AndroidHost host) throws Exception {
		final Activity activity = host.launch().get();
		assertTrue("the WebView was given no page", host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AndroidHost.page(activity) != null;
			}
		}));
		return AndroidHost.page(activity);
	}

	@Test
	public void launchWithoutBackEndShowsPortal() throws Exception {
		assertEquals(PORTAL, launchedPage(new AndroidHost()));
	}
}
