/*
 * Exercises the SetMsg and UtilTools Cordova plugins through JsBridge on a launched activity, with
 * guide.bin (3000 bytes of 'g') on the back end. Results come back as encoded bridge messages:
 * success or failure, keep flag, PluginResult status number, callback id and payload. Callback ids
 * cb1, cb2 and so on count the calls made on one bridge. Downloads report JSON progress objects.
 * One run comes from another thread to cover the install prompt, and one uses a server that sends
 * no length.
 */
package com.renvovia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import backend.TestBackEnd;
import com.galdarix.api.SysInfo;
import host.AndroidHost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.JsBridge;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private static final String FILE_URL = "http://portal.example/mobile/files/guide.bin";

	@Rule
	public TestBackEnd backEnd = new TestBackEnd();

	private AndroidHost host;
	private JsBridge bridge;

	@Before
	public void launch() throws Exception {
		byte[] content = new byte[3000];
		Arrays.fill(content, (byte) 'g');
		backEnd.write("files/guide.bin", content);
		host = new AndroidHost();
		// setup() has run create through resume, so the activity's appView and its plugins exist
		// when JsBridge reads them.
		bridge = new JsBridge((CordovaActivity) host.launch().get());
	}

	@Test
	public void setUserIdStoresTheIdTheAppSends() {
		// S01 is success, no keep, status 1 (OK); "sOK" is the string payload "OK".
		assertEquals(Arrays.asList("S01 cb1 sOK"), bridge.exec("SetMsg", "setuserid", "[\"u42\"]"));
		// The stored id is read back by loading the settings into the static SysInfo.UserId.
		SysInfo.GetSystemSetting(host.app);
		assertEquals("u42", SysInfo.UserId);
	}

	@Test
	public void downloadFileReportsProgressThenTheFile() throws Exception {
		List<String> results = bridge.exec("UtilTools", "downloadfile", "[\"" + FILE_URL + "\",{}]");
		// Keep flag 1 holds the callback open across messages. The first has status 0 and the
		// total, and only its prefix is fixed. The last has status 1 and progress 100.
		assertTrue(results.get(0), results.get(0).startsWith("S11 cb1 {\"status\":0,\"total\":3000,\"file\":\"guide.bin\""));
		assertEquals("S11 cb1 {\"status\":1,\"total\":3000,\"file\":\"guide.bin\",\"progress\":100}", results.get(results.size() - 1));
		// With no dirName the file goes to the app's files folder, named after the URL.
		assertEquals(3000, new File(host.app.getFilesDir(), "guide.bin").length());

		File dir = new File(host.app.getCacheDir(), "downloads");
		// This call comes from another thread. Main-thread work it posts, such as the prompt
		// dialog, runs when the main looper is idled afterwards. The file lands in dir, and an
		// ACTION_VIEW for the package is started.
		results = fromBridgeThread("UtilTools", "downloadfile", "[\"" + FILE_URL + "\",{\"fileName\":\"guide.apk\",\"dirName\":\""
				+ dir + "\",\"install\":true,\"prompttitle\":\"下载\",\"promptinfo\":\"请稍候\"}]");
		assertTrue(results.get(results.size() - 1).startsWith("S11 cb2 {\"status\":1"));
		assertFalse("the prompt closes", ShadowDialog.getLatestDialog().isShowing());
		File apk = new File(dir, "guide.apk");
		assertEquals(3000, apk.length());
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// A length of 0 in sendResponseHeaders makes the JDK server use chunked encoding, so no
		// Content-Length reaches the client. The plugin then sends one message with total -1 and
		// progress 0.
		HttpServer live = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		live.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(new byte[3000]);
				exchange.close();
			}
		});
		live.start();
		results = bridge.exec("UtilTools", "downloadfile", "[\"http://127.0.0.1:" + live.getAddress().getPort() + "/live.bin\",{}]");
		live.stop(0);
		assertEquals("no length given", Arrays.asList("S11 cb3 {\"status\":1,\"total\":-1,\"file\":\"live.bin\",\"progress\":0}"), results);
	}

	/** Calls a plugin from a thread of its own, as Cordova's JavaScript bridge does, then runs the main thread. */
	private List<String> fromBridgeThread(final String service, final String action, final String jsonArgs) throws Exception {
		// The thread fills this list. If it has not finished within the 10 s join, get(0) throws.
		final List<List<String>> results = new ArrayList<List<String>>();
		Thread js = new Thread() {
			public void run() {
				results.add(bridge.exec(service, action, jsonArgs));
			}
		};
		js.start();
		js.join(10000);
		// Idling after the join runs what the call posted to the main thread, so the dialog state
		// can be checked after the return.
		shadowOf(Looper.getMainLooper()).idle();
		return results.get(0);
	}

	@Test
	public void toastShowsTheText() {
		assertEquals(Arrays.asList("S11 cb1 sOK"), bridge.exec("UtilTools", "toast", "[\"已保存\"]"));
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteFileRemovesIt() throws Exception {
		File file = new File(host.app.getFilesDir(), "old.txt");
		Files.write(file.toPath(), "x".getBytes());
		// The payload is the string "succ".
		assertEquals(Arrays.asList("S11 cb1 ssucc"), bridge.exec("UtilTools", "deletefile", "[\"" + file + "\"]"));
		assertFalse(file.exists());
	}

	@Test
	public void badCallsGiveErrors() throws Exception {
		// An empty argument array fails with status 8 (JSON_EXCEPTION) and an unknown action with
		// 7 (INVALID_ACTION). A 404 file gives 9 (ERROR) and a bad URL 6 (IO_EXCEPTION), each with
		// a string message.
		assertTrue(bridge.exec("SetMsg", "setuserid", "[]").get(0).startsWith("F08 cb1 "));
		assertTrue(bridge.exec("SetMsg", "clear", "[]").get(0).startsWith("F07 cb2 "));
		assertTrue(bridge.exec("UtilTools", "downloadfile", "[\"http://portal.example/mobile/files/none.bin\",{}]").get(0)
				.startsWith("F19 cb3 s文件没有找到"));
		assertTrue(bridge.exec("UtilTools", "downloadfile", "[\"not a url\",{}]").get(0).startsWith("F16 cb4 s网络连接失败"));

		// overwrite:false keeps an existing file. The single message reports total 0 and progress
		// 100, and the content stays "kept".
		File kept = new File(host.app.getFilesDir(), "guide.bin");
		Files.write(kept.toPath(), "kept".getBytes());
		assertEquals(Arrays.asList("S11 cb5 {\"status\":1,\"total\":0,\"file\":\"guide.bin\",\"progress\":100}"),
				bridge.exec("UtilTools", "downloadfile", "[\"" + FILE_URL + "\",{\"overwrite\":false}]"));
		assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
	}
}
