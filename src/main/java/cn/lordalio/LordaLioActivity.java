/*
 * Hosts the app's web pages. onCreate enables JavaScript and exposes a Sys to page scripts as
 * "sys". It keeps link navigation inside the WebView, loads frame/index.html under Sys.getRootURL,
 * starts the PepLocationManager service and forwards each location string to LordaLio.lbs. Results
 * of started screens return through onActivityResult: codes 1 and 2 go to Sys image handlers, and
 * code 88 with ok "login" logs in and reloads the start page.
 */
package cn.lordalio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pep.com.lbs.LBSCriteria;
import pep.com.lbs.LBSListener;
import pep.com.lbs.PepLocationManager;

/**
 * 主界面：WebView 显示 assets/frame/ 下的页面，页面通过 sys 调用 Java。
 */
public class LordaLioActivity extends Activity {

	private static final int MENU_EXIT = 1;
	private static final int MENU_BACK = 2;

	/**
	 * Static, so each new instance of this screen replaces the one shared reference.
	 */
	public static WebView webview;
	public Sys sys;
	/**
	 * Read by onPrepareOptionsMenu: 0 shows only the exit item, 1 only the back item, and any
	 * other value hides both.
	 */
	public int menuGroup = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		sys = new Sys(this);
		webview.addJavascriptInterface(sys, "sys");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps the link in this WebView rather
				// than handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webview.loadUrl(sys.getRootURL() + "frame/index.html");

		startService(new Intent(this, PepLocationManager.class));
		PepLocationManager.requestLocationUpdates(new LBSCriteria(), new LBSListener() {
			public void onLocationChanged(String location) {
				sys.getLordaLio().lbs(location);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		PepLocationManager.registerGPS();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			sys.addImg(resultCode, data);
		} else if (requestCode == 2) {
			sys.camImg(resultCode, data);
		} else if (requestCode == 88 && data != null && "login".equals(data.getStringExtra("ok"))) {
			sys.login(data.getStringExtra("id"), data.getStringExtra("nickname"), data.getStringExtra("email"),
					data.getStringExtra("city"), data.getStringExtra("created"), data.getStringExtra("photo_url"));
			webview.loadUrl(sys.getRootURL() + "frame/index.html");
		}
	}

	public void back() {
		// WebView calls must run on the UI thread, so the back step is posted there, which lets
		// callers on other threads use this method.
		runOnUiThread(new Runnable() {
			public void run() {
				if (webview.canGoBack()) {
					webview.goBack();
				}
			}
		});
	}

	public void exit() {
		stopService(new Intent(this, PepLocationManager.class));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EXIT, 0, "退出");
		menu.add(1, MENU_BACK, 0, "返回");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Group 0 holds the exit item and group 1 the back item, as added in onCreateOptionsMenu.
		menu.setGroupVisible(0, menuGroup == 0);
		menu.setGroupVisible(1, menuGroup == 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_EXIT) {
			exit();
		} else if (item.getItemId() == MENU_BACK) {
			back();
		}
		return true;
	}
}
