// Stand-in for Android's own part around the app, with Robolectric as the host: Robolectric records
// service starts and alarms but does not act on them, so this does what the system would. It
// grants the permissions the manifest declares (as installing a targetSdk-19 app does), launches
// the launcher activity, runs the main looper, and creates and starts the services whose start
// was recorded.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	public AndroidHost() throws PackageManager.NameNotFoundException {
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** Starts the launcher activity as the home screen would. */
	public ActivityController<?> launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
	}

	/** Launches the app and runs it until its WebView is given a page; returns that page, or null. */
	public String launchedPage() throws Exception {
		final android.app.Activity activity = launch().get();
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return page(activity) != null;
			}
		});
		return page(activity);
	}

	/** Runs the main thread, and the services started meanwhile, until done holds or 10 s pass. */
	public boolean runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (done.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	/** Creates each service once and hands it every start that was recorded. */
	private void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// Each service class is created once and kept for good. In Android a service that is
			// stopped is destroyed, and its next start creates a new instance through onCreate.
			// Here no service is ever destroyed, and later starts reach the same instance.
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	public java.util.Set<String> startedServices() {
		return services.keySet();
	}

	/** The page a Cordova activity's WebView was last told to show. */
	public static String page(android.app.Activity activity) {
		WebView view = ReflectionHelpers.getField(activity, "appView");
		return view == null ? null : shadowOf(view).getLastLoadedUrl();
	}
}
