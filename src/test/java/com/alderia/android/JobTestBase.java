package com.alderia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alderia.stubserver.ApiServer;
import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server replacement on a free port for each test, points the app's base URL at it and
 * clears the signed-in user; helpers make data through the server's own API.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected ApiServer server;

	/** An account made through the server: its id, token and name. */
	protected static class Account {
		String id, token, name, country;
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so tests never clash on a fixed one; url() then
		// carries the chosen port.
		server = new ApiServer(0);
		server.start();
		AppSettings.baseURL = server.url();
		// Cleared before each test so a user stored by an earlier test is never taken as signed
		// in.
		AppSettings.account_id = AppSettings.access_token = AppSettings.name = null;
		AppSettings.country = AppSettings.country2 = null;
	}

	/**
	 * Also ends what the screens of a test leave running, which would act in later tests: the
	 * newsfeed's upload-queue pollers and the Facebook callbacks of resumed screens.
	 */
	@After
	public void stopServer() throws Exception {
		server.stop();
		// Only threads with a frame inside a nested or anonymous class of ProfileFragment are
		// interrupted; the "$" keeps the test runner's own threads out.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains(ProfileFragment.class.getName() + "$"))
				t.interrupt();
		// Session keeps its callbacks in a static list that outlives the test, so it is emptied
		// through reflection.
		Field callbacks = Session.class.getDeclaredField("registered");
		callbacks.setAccessible(true);
		((List<?>) callbacks.get(null)).clear();
	}

	/** Runs the main looper until the condition holds; fails after 15 seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the tasks that background threads posted to the main thread, so their UI
			// updates land before the check.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call())
					return;
			} catch (RuntimeException | AssertionError e) {
				// A condition that throws (a view or row not built yet) counts as "not yet" until
				// the deadline, and then its error is rethrown.
				if (System.currentTimeMillis() > deadline)
					throw e;
			}
			// Fails rather than loops when the condition is still false after the deadline.
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** Runs the main looper for the given time, for answers that should not come. */
	protected void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Builds and starts the activity the app asked for last. */
	protected Activity startNext() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Throws if the app started nothing since the last call, or started something that is not
		// an Activity.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Registers an account through the server (country "sg" unless given). */
	protected Account register(String first, String last, String... country) throws Exception {
		Account a = new Account();
		a.name = first + " " + last;
		// Only the first extra argument is used.
		a.country = country.length > 0 ? country[0] : "sg";
		// The email comes from the names, so registering the same first and last name twice in one
		// test gives the same address.
		JSONObject r = api("POST", "api/accounts", null, "email", (first + "." + last + "@example.com").toLowerCase(),
				"password", "secret1", "retype_password", "secret1", "first_name", first, "last_name", last,
				"gender", "f", "dob_year", "1990", "dob_month", "03", "dob_day", "07", "country", a.country)
				.getJSONObject("results");
		a.id = r.getString("account_id");
		a.token = r.getString("access_token");
		return a;
	}

	/** Makes the account the stored, signed-in user, as a sign-in does. */
	protected void signIn(Account a) throws Exception {
		AppSettings.account_id = a.id;
		AppSettings.access_token = a.token;
		AppSettings.name = a.name;
		AppSettings.country2 = a.country;
		// country2 keeps the code given at registration; country takes the value the server
		// reports for the account.
		AppSettings.country = api("GET", "api/me", a).getJSONObject("results").getJSONObject("country").getString("country");
		AppSettings.writeUser(RuntimeEnvironment.getApplication());
	}

	/** Signs the account in and starts the launcher, which opens the main screen. */
	protected MainActivity main(Account a) throws Exception {
		signIn(a);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		return (MainActivity) startNext();
	}

	/** Calls the server as the account (or with no token), with url-encoded form pairs. */
	protected JSONObject api(String method, String path, Account as, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs are name, value, name, value: an odd count throws. ("a", "1", "b", "x y") gives
		// "a=1&b=x+y".
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append("=")
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		// The token is added to any query the path already has, unencoded.
		String url = server.url() + path + (as == null ? "" : (path.contains("?") ? "&" : "?") + "access_token=" + as.token);
		// Only POST writes a body, so a GET carries its form in the query and other methods send
		// none.
		if (method.equals("GET") && body.length() > 0)
			url += (url.contains("?") ? "&" : "?") + body;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (method.equals("POST")) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		// An error status makes getInputStream throw, so a failed call fails the test instead of
		// returning JSON.
		return new JSONObject(read(c.getInputStream()));
	}

	/** Posts through the server as the account: text and photo files, multipart like the app. */
	protected JSONObject post(Account as, String text, File... photos) throws Exception {
		// The time in the boundary makes it unlikely to appear in the text or the JPEG bytes.
		String boundary = "----jobtest" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The text goes in as is; it is not escaped.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attach_text\"\r\n\r\n" + text + "\r\n").getBytes("UTF-8"));
		for (int i = 0; i < photos.length; i++) {
			// Parts are named photos[0], photos[1], ... in the order the files are given.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photos[" + i + "]\"; filename=\""
					+ photos[i].getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(Files.readAllBytes(photos[i].toPath()));
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary needs the trailing "--" to end the body.
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/posts?access_token=" + as.token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = c.getOutputStream();
		body.writeTo(out);
		out.close();
		return new JSONObject(read(c.getInputStream()));
	}

	/** A small real JPEG file, for uploads and the photo picker. */
	protected File photo(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// 16 by 12 pixels; NotificationsTest tells this photo from the server's avatars by its
		// width of 16.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/**
	 * Reads to the end of the stream but leaves closing it to the caller.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}
}
