/*
 * Tests the version check against a local HTTP server that answers every request with whatever
 * status and body the test last set. Tests first check the value VersionLoader.loadInBackground
 * returns for good, error and non-JSON answers. They then hand that result to
 * MainActivity.onLoadFinished and onRequestPermissionsResult and inspect the shadowed
 * NotificationManager. Calls run synchronously on the test thread, so each assertion sees the
 * state left by the call just before it.
 */
package jp.co.lanlelia.ICCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lanlelia.ICCardReader.csvexport.VersionLoader;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * The handler reads status and body at request time, not when the context is created, so
	 * loader() must set them before loadInBackground sends its request.
	 */
	private HttpServer server;
	private int status;
	private String body;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; loader() reads the port actually bound from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Each call overwrites the shared status and body, so any earlier loader that runs later gets
	 * the new answer too.
	 */
	private VersionLoader loader(int code, String text) {
		status = code;
		body = text;
		return new VersionLoader(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort() + "/check.php");
	}

	@Test
	public void loaderReturnsVer() {
		assertEquals("2", loader(200, "{\"ver\":\"2\"}").loadInBackground());
	}

	@Test
	public void loaderGivesNullOnErrorStatus() {
		// The body is valid JSON here, so the null must come from the 404 status alone.
		assertNull(loader(404, "{\"ver\":\"2\"}").loadInBackground());
	}

	@Test
	public void loaderGivesNullOnBadJson() {
		assertNull(loader(200, "<html>").loadInBackground());
	}

	@Test
	public void onlyNewerVersionPostsNotification() {
		Application app = RuntimeEnvironment.getApplication();
		// Permission is granted before the activity starts, so only the version decides whether a
		// notification is posted.
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
		MainActivity main = Phone.startMain().get();
		NotificationManager nm = app.getSystemService(NotificationManager.class);

		VersionLoader older = loader(200, "{\"ver\":\"0\"}");
		main.onLoadFinished(older, older.loadInBackground());
		// A version of "0" is expected to post nothing.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		VersionLoader newer = loader(200, "{\"ver\":\"2\"}");
		main.onLoadFinished(newer, newer.loadInBackground());
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.msg_latest_version), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.msg_latest_version_sub), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's tap intent must be an immutable PendingIntent.
		assertTrue(shadowOf(n.contentIntent).isImmutable());
	}

	@Test
	public void notificationGrantPostsOnlyOnceANewerVersionIsKnown() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Phone.startMain().get();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		String[] permission = {"android.permission.POST_NOTIFICATIONS"};
		int[] granted = {PackageManager.PERMISSION_GRANTED};

		shadowOf(app).grantPermissions(permission);
		// A grant arriving before any newer version is known posts nothing.
		main.onRequestPermissionsResult(2, permission, granted);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		shadowOf(app).denyPermissions(permission);
		VersionLoader newer = loader(200, "{\"ver\":\"2\"}");
		main.onLoadFinished(newer, newer.loadInBackground());
		// A newer version found while permission is denied posts nothing at first; the later grant
		// must post the notification for that version.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		shadowOf(app).grantPermissions(permission);
		main.onRequestPermissionsResult(2, permission, granted);
		assertTrue(shadowOf(shadowOf(nm).getNotification(0).contentIntent).isImmutable());
	}
}
