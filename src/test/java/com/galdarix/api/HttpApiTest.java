/*
 * Tests HttpApi's call forms (form post, text post, byte upload and file download) against a local
 * JDK HttpServer on a free port. Each HttpApi is a thread that posts Messages to a main-looper
 * Handler. run() starts it, joins it and then idles the main looper, so the posted messages reach
 * handleMessage and land in the shared received list.
 */
package com.galdarix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
	/**
	 * Filled with 7s in serve(); every path but /form and /upload answers with it, so a download
	 * has a known length (3000) and content.
	 */
	private static final byte[] FILE = new byte[3000];

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private final List<Message> received = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// The Message is copied because the looper recycles the original once handleMessage
			// returns.
			received.add(Message.obtain(msg));
		}
	};

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] request = readAll(exchange);
				String path = exchange.getRequestURI().getPath();
				// /form echoes the decoded body after "hello ", /upload answers with the byte
				// count, and anything else gets FILE. /error also gets status 500.
				byte[] reply = path.equals("/form") ? ("hello " + URLDecoder.decode(new String(request, "UTF-8"), "UTF-8")).getBytes("UTF-8")
						: path.equals("/upload") ? ("got " + request.length).getBytes("UTF-8") : FILE;
				exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Arrays.fill(FILE, (byte) 7);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = exchange.getRequestBody().read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Runs the call to its end, then the main looper, which hands its messages to the handler. */
	private List<Message> run(HttpApi call) throws Exception {
		call.start();
		// The join gives up after 10 s, so a call that hangs fails an assert instead of blocking
		// the run. received is shared by every run, so tests clear it between calls.
		call.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	@Test
	public void textPostSendsFormPairsAndGivesTheBody() throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("name", "张三"));
		assertEquals("hello name=张三", run(new HttpApi(handler, base + "/form", pairs)).get(0).obj);
	}

	@Test
	public void textPostGivesEmptyOnAnErrorStatusOrNoAnswer() throws Exception {
		// A 500 status and a stopped server both still deliver a message, with an empty string as
		// obj.
		assertEquals("", run(new HttpApi(handler, base + "/error")).get(0).obj);
		received.clear();
		server.stop(0);
		assertEquals("", run(new HttpApi(handler, base + "/form")).get(0).obj);
	}

	@Test
	public void uploadGivesEachReply() throws Exception {
		// Two bodies give two reply messages in order: "got 10", then "got 20".
		Vector<byte[]> two = new Vector<byte[]>(Arrays.asList(new byte[10], new byte[20]));
		List<Message> replies = run(new HttpApi(handler, base + "/upload", two));
		assertEquals("got 10", ((String) replies.get(0).obj).trim());
		assertEquals("got 20", ((String) replies.get(1).obj).trim());
		received.clear();
		// The single-body form takes two more strings, and its message's what is
		// RESULT_STATE_SUCC.
		Message one = run(new HttpApi(handler, base + "/upload", "ph", new byte[30], "t1")).get(0);
		assertEquals("got 30", ((String) one.obj).trim());
		assertEquals(HttpApi.RESULT_STATE_SUCC, one.what);
	}

	@Test
	public void downloadReportsProgressAndWritesTheFile() throws Exception {
		File dir = tmp.newFolder();
		// Download form: folder, URL, a tag and the handler. The file is named after the URL's
		// last segment, data.bin.
		List<Message> steps = run(new HttpApi(dir.getPath(), base + "/files/data.bin", "t1", handler));
		assertEquals(HttpApi.DOWNLOADFILE_START, steps.get(0).what);
		// START carries the server's length (3000) as filesize; ING messages follow it.
		assertEquals(3000, steps.get(0).getData().getInt("filesize"));
		assertEquals(HttpApi.DOWNLOADFILE_ING, steps.get(1).what);
		// END is second to last and reports all 3000 bytes as nowsize; one more message follows
		// it, which is not checked.
		Message end = steps.get(steps.size() - 2);
		assertEquals(HttpApi.DOWNLOADFILE_END, end.what);
		assertEquals(3000, end.getData().getInt("nowsize"));
		assertArrayEquals(FILE, Files.readAllBytes(new File(dir, "data.bin").toPath()));
		received.clear();
		// /error answers 500 while still sending the 3000 bytes, yet the download's last message
		// is RESULT_STATE_FAIL.
		List<Message> failed = run(new HttpApi(dir.getPath(), base + "/error", "t2", handler));
		assertEquals(HttpApi.RESULT_STATE_FAIL, failed.get(failed.size() - 1).what);
	}
}
