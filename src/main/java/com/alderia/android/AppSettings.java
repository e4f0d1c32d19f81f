package com.alderia.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The application: holds the signed-in user, the open local database and the HTTP helpers every
 * screen uses. onCreate runs before any activity, whichever one the process starts on.
 */
public class AppSettings extends Application {

	public static final String TIMEOUT_ERROR = "TIMEOUT_ERROR";
	static final int TIMEOUT = 30000;

	public static String account_id, access_token, name, country, country2, version;
	public static AppSQLiteSource source;
	/**
	 * Read from the base_url and client_secret string resources when the application starts.
	 */
	public static String baseURL, clientSecret;

	private static AsyncHttpClient client = new AsyncHttpClient();

	@Override
	public void onCreate() {
		super.onCreate();
		baseURL = getString(R.string.base_url);
		clientSecret = getString(R.string.client_secret);
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		source = new AppSQLiteSource(this);
		source.open();
		client.setTimeout(TIMEOUT);
	}

	/**
	 * Base URL, path (with or without a leading slash, possibly already holding a query), then the
	 * client secret and access token when asked for, then the extras, which start with '&'.
	 */
	static String buildURL(String path, boolean secret, boolean token, String extras) {
		String url = baseURL + (path.startsWith("/") ? path.substring(1) : path);
		String query = (secret ? "&client_secret=" + clientSecret : "")
				+ (token ? "&access_token=" + access_token : "") + (extras == null ? "" : extras);
		if (query.length() == 0)
			return url;
		return url + (url.contains("?") ? query : "?" + query.substring(1));
	}

	public static String getURL(String path, boolean secret, boolean token, String extras) {
		return request(buildURL(path, secret, token, extras), null);
	}

	public static String postURL(String path, List<NameValuePair> attr, boolean secret, boolean token) {
		StringBuilder body = new StringBuilder();
		try {
			for (NameValuePair pair : attr) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
						.append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
		}
		return request(buildURL(path, secret, token, ""), body.toString());
	}

	/**
	 * Blocking GET, or POST of a form when body is not null; returns the body text, TIMEOUT_ERROR
	 * on a time-out and "" on any other failure.
	 */
	private static String request(String url, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			in.close();
			return bytes.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			return TIMEOUT_ERROR;
		} catch (Exception e) {
			return "";
		}
	}

	public static void agetURL(Context context, String path, boolean secret, boolean token, String extras,
			RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(context, buildURL(path, secret, token, extras), params, handler);
	}

	public static void apostURL(String path, boolean secret, boolean token, RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.post(buildURL(path, secret, token, ""), params, handler);
	}

	public static void writeUser(Context context) {
		source.writeUser(name, account_id, access_token, country, country2);
	}

	/**
	 * Forgets the signed-in user: the stored row, the "config" and "ad" preferences, the values
	 * held here and any Facebook session.
	 */
	public static void logout(Activity activity) {
		source.deleteUser();
		activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
		activity.getSharedPreferences("ad", Context.MODE_PRIVATE).edit().clear().commit();
		account_id = access_token = name = country = country2 = null;
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
	}

	/**
	 * Shows the HTML with every link turned into a URLSpanNoUnderline, so in-app links open their
	 * screens.
	 */
	public static void stripUnderlines(TextView textView, FragmentActivity activity, String html, String rawHtml,
			boolean color) {
		Spannable s = new SpannableString(Html.fromHtml(html));
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL(), activity, rawHtml, color), start, end, 0);
		}
		textView.setText(s);
	}

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
