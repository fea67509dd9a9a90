/*
 * Base for tests that need the app running against the stub server. Before each test it starts a
 * fresh server, grants the phone-state permission, builds the main activity and takes its Sys and
 * LordaLio; after each test it stops the server. The static helpers idle the main looper before
 * they read dialogs, toasts or the WebView, since the app posts that work to the main thread.
 * answering points the proxy port at a one-off server for a single call.
 */
package cn.lordalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.CheckinServer;

/** The started app against a fresh server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected CheckinServer server;
	protected LordaLioActivity activity;
	protected Sys sys;
	protected LordaLio app;

	@Before
	public void startApp() throws Exception {
		server = CheckinServer.start();
		// Granted before the activity is built, so that its setup runs with the permission in
		// place.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity = Robolectric.buildActivity(LordaLioActivity.class).setup().get();
		sys = activity.sys;
		app = sys.getLordaLio();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** registers and logs in a user, giving the user's id */
	protected String signUp(String nickname, String email) {
		sys.regist(nickname, email, "secret1", "北京");
		sys.login(email, "secret1");
		return app.getUser_id();
	}

	/** makes the call against a server that answers every request with this body */
	protected static void answering(String body, Runnable call) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, which differs from the string length for
			// Chinese text.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		other.start();
		String port = System.getProperty("http.proxyPort");
		// Requests that go through the proxy settings now reach this server; the finally block
		// puts the old port back and stops the server even if the call throws.
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
		try {
			call.run();
		} finally {
			System.setProperty("http.proxyPort", port);
			other.stop(0);
		}
	}

	protected static String alertMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static String loadedUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(LordaLioActivity.webview).getLastLoadedUrl();
	}

	/** waits for what a background thread of the app does */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about five seconds, and returns even if the condition
		// never held, leaving the asserts that follow to fail.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the view of the latest dialog that shows this text, or its text field when text is null */
	protected static TextView inLatestDialog(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search in child order that returns the first match: with null text the first
	 * EditText, otherwise the first TextView whose text equals the given text; null if nothing
	 * matches.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && (text == null ? view instanceof EditText
				: text.equals(((TextView) view).getText().toString()))) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
