/*
 * Runs the app once as a phone would start it, against the stub server, and prints the start page
 * and the signed-in user. It asserts nothing and is meant to be run by hand with the command in
 * its class comment.
 */
package cn.lordalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pep.com.lbs.PepLocationManager;
import stubserver.CheckinServer;

/**
 * Starts the app as the phone would, with the server replacement behind the proxy settings:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CheckinServer server = CheckinServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
		// The location service is created before the activity so that the app starts with it
		// running.
		Robolectric.buildService(PepLocationManager.class).create();
		LordaLio app = Robolectric.buildActivity(LordaLioActivity.class).setup().get().sys.getLordaLio();
		System.out.println("start page: " + shadowOf(LordaLioActivity.webview).getLastLoadedUrl());
		System.out.println("signed-in user: " + (app.getUser_id().isEmpty() ? "none" : app.getUser_id() + " " + app.getNickname()));
		server.stop();
	}
}
