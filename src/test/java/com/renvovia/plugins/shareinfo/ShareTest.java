/*
 * Covers sharing. The ShareInfo plugin shows a platform menu and reports the outcome to its
 * callback. ShareActivity shares from intent extras and finishes with a result code.
 * YXEntryActivity closes at once. What was shared is read back from log entries tagged ShareSDK.
 */
package com.renvovia.plugins.shareinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import backend.TestBackEnd;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import com.alrilix.phonegap.haierSSFjsqzxy.yxapi.YXEntryActivity;
import host.AndroidHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.JsBridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public TestBackEnd backEnd = new TestBackEnd();

	/**
	 * %s takes the text to share; the other fields stay fixed, and url_long is the link the Wechat
	 * share carries.
	 */
	private static final String OPTIONS = "[{\"title\":\"服务单\",\"text\":\"%s\",\"url_image\":\"http://portal.example/mobile/files/qr.png\","
			+ "\"url_long\":\"http://portal.example/mobile/order/1\",\"url_short\":\"http://portal.example/o/1\"}]";

	private JsBridge launch() throws Exception {
		return new JsBridge((CordovaActivity) new AndroidHost().launch().get());
	}

	/** Calls shareinfo as the portal does, and picks the menu entry named. */
	private List<String> shareOn(JsBridge bridge, String text, String name) {
		// shareinfo sends nothing at once. Its result arrives only after a menu item is clicked,
		// so it is read with results().
		assertEquals(Collections.emptyList(), bridge.exec("ShareInfo", "shareinfo", String.format(OPTIONS, text)));
		ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		// The menu must list exactly these two platforms in this order; the click uses the index
		// of the one named.
		assertEquals(Arrays.asList("Wechat", "WechatMoments"), Arrays.asList(menu.getItems()));
		menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(name));
		return bridge.results();
	}

	@Test
	public void shareInfoSharesAWebpageCardOnTheChosenPlatform() throws Exception {
		assertEquals(Arrays.asList("S01 cb1 sOK"), shareOn(launch(), "新的服务单", "Wechat"));
		String shared = ShadowLog.getLogsForTag("ShareSDK").get(0).msg;
		// The card links url_long, not url_short, and uses the web page share type.
		assertTrue(shared, shared.startsWith("Wechat shares [服务单] 新的服务单 url=http://portal.example/mobile/order/1 type=" + Platform.SHARE_WEBPAGE));
	}

	@Test
	public void shareInfoErrorsAndCancelReachTheCallback() throws Exception {
		JsBridge bridge = launch();
		// Empty text fails with status 9 through cb1. The second call gets cb2, and calling
		// onCancel on the plugin sends "cancel" to it.
		assertEquals(Arrays.asList("F09 cb1 snothing to share: no text"), shareOn(bridge, "", "WechatMoments"));
		bridge.exec("ShareInfo", "shareinfo", String.format(OPTIONS, "新的服务单"));
		((ShareInfo) bridge.plugin("ShareInfo")).onCancel(ShareSDK.getPlatform(null, Wechat.NAME), Platform.ACTION_SHARE);
		assertEquals(Arrays.asList("F09 cb2 scancel"), bridge.results());
	}

	/**
	 * setup() runs the activity through resume, and by then it must already be finishing.
	 */
	private static Activity share(String flag, String description, String url, String qr) {
		Intent intent = new Intent().putExtra("shareflag", flag).putExtra("taskname", "服务单").putExtra("description", description)
				.putExtra("url_short", url).putExtra("url_intro", url).putExtra("url_qr", qr);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	@Test
	public void shareActivityFinishesWithTheOutcome() throws Exception {
		// The SinaWeibo case downloads the QR image from the back end. Its log entry, the second,
		// ends with the local share_qr.png and sso=true.
		backEnd.write("files/qr.png", new byte[] { 1, 2, 3 });
		Activity ok = share("weixin", "新的服务单", "http://portal.example/o/1", "");
		assertTrue(ok.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
		Activity weibo = share("SinaWeibo", "新的服务单", "http://portal.example/o/1", "http://portal.example/mobile/files/qr.png");
		assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(1).msg.endsWith("share_qr.png sso=true"));
		// An empty description and URL finish with RESULT_FIRST_USER instead of RESULT_OK.
		Activity invalid = share("weixin", "", "", "");
		assertTrue(invalid.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(invalid).getResultCode());
	}

	@Test
	public void yixinCallbackOpensAndCloses() {
		assertTrue(Robolectric.buildActivity(YXEntryActivity.class, new Intent()).setup().get().isFinishing());
	}
}
