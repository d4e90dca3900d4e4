/*
 * Drives the app's launch through AndroidHost against TestBackEnd and checks four things: the
 * portal page the WebView gets, the upgrade dialog, the launcher shortcut, and that every failed
 * version check still ends on the portal. Each test sets the release before it launches.
 */
package com.alrilix.phonegap.haierSSFjsqzxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import backend.TestBackEnd;
import host.AndroidHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Every launch in these tests must end on this page, with or without an upgrade offer.
	 */
	static final String PORTAL = "http://portal.example/mobile/";

	@Rule
	public TestBackEnd backEnd = new TestBackEnd();

	@Test
	public void launchWithSameVersionShowsPortal() throws Exception {
		assertEquals(PORTAL, new AndroidHost().launchedPage());
		assertNull("no upgrade for the same version", ShadowDialog.getLatestDialog());
	}

	@Test
	public void upgradeDownloadsAndDeletesAFileThatIsNotThisAppSigned() throws Exception {
		// Version 0004 is newer than the default 0003, so an upgrade is offered. The served file
		// is plain text, so it cannot carry the app's signature.
		backEnd.release("token=APPTOKEN\nversion=0004\nfile=app-0004.apk\n");
		backEnd.write("files/app-0004.apk", "not an apk".getBytes("UTF-8"));
		AndroidHost host = new AndroidHost();
		assertEquals(PORTAL, host.launchedPage());
		// The progress dialog is the latest shown, and its title carries the version from the
		// release.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("软件版本升级，版本号：0004", shadowOf((android.app.AlertDialog) progress).getTitle().toString());
		// By the time the portal shows, the dialog is closed, the downloaded file is gone from the
		// files folder and no activity, such as an installer, was started.
		assertFalse(progress.isShowing());
		assertFalse(new File(host.app.getFilesDir(), "app-0004.apk").exists());
		assertNull("no installer for it", shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void firstLaunchAloneAddsTheShortcut() throws Exception {
		AndroidHost host = new AndroidHost();
		// Two launches on one host; of all recorded broadcasts, exactly one may be
		// INSTALL_SHORTCUT, and it must open main.
		host.launchedPage();
		host.launchedPage();
		List<Intent> shortcuts = new ArrayList<Intent>();
		for (Intent sent : shadowOf(host.app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()))
				shortcuts.add(sent);
		assertEquals(1, shortcuts.size());
		assertEquals("服务助手", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent opens = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(main.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void portalOpensWhenTheCheckFailsOrTheUpgradeIsMissing() throws Exception {
		AndroidHost host = new AndroidHost();
		// Each step rewrites the release and relaunches on the same host. OTHER hashes to a
		// different token, so the check answers FAIL. absent.apk gets a 404. notes.txt is no
		// package. Last, no server answers at all.
		backEnd.release("token=OTHER\nversion=0004\nfile=app-0004.apk\n");
		assertEquals("FAIL", PORTAL, host.launchedPage());
		backEnd.release("token=APPTOKEN\nversion=0004\nfile=absent.apk\n");
		assertEquals("file not found", PORTAL, host.launchedPage());
		backEnd.release("token=APPTOKEN\nversion=0004\nfile=notes.txt\n");
		backEnd.write("files/notes.txt", "not a package".getBytes("UTF-8"));
		assertEquals("not an apk", PORTAL, host.launchedPage());
		// After this, after() calls stop() a second time, which the null check allows.
		backEnd.stop();
		assertEquals("no answer", PORTAL, host.launchedPage());
	}
}
