/*
 * Checks the notice cycle. A boot broadcast leads to one repeating alarm. Firing it makes the
 * service ask the back end's noticeCount for the stored user id and show one notification. A clear
 * broadcast removes it. notices.txt gives user u2 two notices. AndroidHost.runUntil is what
 * creates and runs the services the receivers start, so every wait goes through it.
 */
package com.galdarix.message.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import backend.TestBackEnd;
import com.alrilix.phonegap.haierSSFjsqzxy.main;
import com.galdarix.api.SysInfo;
import host.AndroidHost;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AlrilixServiceTest {
	@Rule
	public TestBackEnd backEnd = new TestBackEnd();

	private AndroidHost host;
	private NotificationManager nm;

	@Before
	public void boot() throws Exception {
		backEnd.notices("u2\tfirst\nu2\tsecond\n");
		host = new AndroidHost();
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// boot() waits until the alarm exists, so each test begins with one scheduled check at
		// index 0.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return alarms().size() > 0;
			}
		});
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Fires the check alarm and runs the app until a notification shows or 2 s pass. */
	private List<Notification> check() throws Exception {
		// Firing sends the alarm's PendingIntent. The service this starts only runs inside
		// runUntil.
		shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
		// The loop also ends after 2 s with no notification. The cases that expect none rely on
		// this, so each of them takes the full 2 s.
		long end = System.currentTimeMillis() + 2000;
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() > 0 || System.currentTimeMillis() > end;
			}
		});
		return shadowOf(nm).getAllNotifications();
	}

	/** Sets what the device reports for a network type; null for a radio it lacks. */
	private void network(int type, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null reports no radio of that type. CONNECTED maps to the connected detailed
		// state and anything else to DISCONNECTED.
		shadowOf(cm).setNetworkInfo(type, state == null ? null : ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, state));
	}

	@Test
	public void bootSchedulesTheHalfHourlyCheck() {
		assertEquals(1, alarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		// 30 * 60 * 1000 = 1,800,000 ms, half an hour.
		assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(AlrilixBroadcastReceiver.ACTION_CHECK_DATA, shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void checkNotifiesNewMessagesAndClearCancels() throws Exception {
		SysInfo.PutSystemSetting(host.app, "userid", "u2");
		List<Notification> shown = check();
		assertEquals(1, shown.size());
		// Two lines of notices.txt start with "u2\t", so countNotices answers 2 and the text gives
		// that count.
		assertEquals("您有2条新消息", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(main.class.getName(), opens.getComponent().getClassName());

		// runUntil returns true only once the clear broadcast has left no notification in the
		// shadow manager.
		host.app.sendBroadcast(new Intent(AlrilixBroadcastReceiver.CLEAR_NOTICE_DATA));
		assertTrue(host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).size() == 0;
			}
		}));

		// Wi-Fi connected with no mobile radio at all must still count as online.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals("a Wi-Fi-only device", 1, check().size());
	}

	@Test
	public void noNotificationWithoutNoticesUserIdOrNetwork() throws Exception {
		// u0 has no lines, so the count is 0. The next checks use an empty user id, then u2 with
		// both networks disconnected; none of the three may notify.
		SysInfo.PutSystemSetting(host.app, "userid", "u0");
		assertEquals("no notices", 0, check().size());
		SysInfo.PutSystemSetting(host.app, "userid", "");
		assertEquals("no user id", 0, check().size());
		SysInfo.PutSystemSetting(host.app, "userid", "u2");
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertEquals("no network", 0, check().size());
		// The alarm stays scheduled through the failed checks.
		assertNotNull(alarms().get(0));
	}
}
