// The start: runs the app in its host, Robolectric, against the back end stand-in serving the data
// folder given (args[0]), launches it as the launcher would and prints what the app did.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

public class Launcher {

	public static void main(String[] args) throws Exception {
		HttpServer backend = BackendServer.start(new File(args[0]));
		Result result = JUnitCore.runClasses(Run.class);
		backend.stop(0);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			AndroidHost host = new AndroidHost();
			System.out.println("page shown: " + host.launchedPage());
			for (Intent sent : shadowOf(host.app).getBroadcastIntents())
				System.out.println("broadcast: " + sent.getAction() + " name=" + sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((android.app.AlarmManager) host.app.getSystemService(android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm();
			System.out.println("services started: " + host.startedServices() + ", alarm: "
					+ (alarm == null ? "none" : shadowOf(alarm.operation).getSavedIntent().getAction() + " every " + alarm.getIntervalMs() / 60000 + " min"));
		}
	}
}
