/*
 * Gives each test a temporary data folder served by BackendServer for the test's length. before()
 * writes a default release and an empty files folder and then starts the server, the helpers
 * rewrite the folder between calls, and after() stops the server before the folder is deleted.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/** The back end stand-in, serving a data folder of the test's own on 127.0.0.1 port 80. */
public class TestBackEnd extends TemporaryFolder {
	private HttpServer server;

	@Override
	protected void before() throws Throwable {
		super.before();
		// BackendServer rereads backend.properties on every request, so a test can replace this
		// default with release() at any time before the app asks.
		release("token=APPTOKEN\nversion=0003\nfile=app-0003.apk\n");
		newFolder("files");
		server = BackendServer.start(getRoot());
	}

	@Override
	protected void after() {
		stop();
		super.after();
	}

	/**
	 * Tests may call this mid-test to take the back end away; the null check and reset let after()
	 * call it again without harm.
	 */
	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public void release(String properties) throws IOException {
		write("backend.properties", properties.getBytes(StandardCharsets.UTF_8));
	}

	public void notices(String lines) throws IOException {
		write("notices.txt", lines.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The path is taken relative to the root, so "files/x" is the file BackendServer serves for a
	 * path ending in files/x. Files.write creates no parent folders.
	 */
	public File write(String path, byte[] content) throws IOException {
		File file = new File(getRoot(), path);
		Files.write(file.toPath(), content);
		return file;
	}
}
