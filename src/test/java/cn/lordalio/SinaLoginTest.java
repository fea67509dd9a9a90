/*
 * Tests signing in and binding through Sina. Sys starts SinaLoginActivity for a result; the test
 * builds that activity from the intent and feeds a URL to its WebView client as if the page had
 * navigated there. It then reads the activity's result, the toasts and what LordaLio saved, while
 * the stub server answers the calls behind them.
 */
package cn.lordalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sina Weibo sign-in and binding, through SinaLoginActivity as Sys starts it. */
public class SinaLoginTest extends ServerTestBase {

	/** starts the Sina screen as Sys does and has its WebView reach the authorization page */
	private SinaLoginActivity authorize(boolean syn, String url) {
		if (syn) sys.sinaSyn(); else sys.sinaLogin();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		SinaLoginActivity sina = Robolectric.buildActivity(SinaLoginActivity.class, started).setup().get();
		WebView view = sina.webview;
		// With no URL given, the page that the screen itself loaded is passed on.
		String page = url != null ? url : shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page);
		return sina;
	}

	@Test
	public void firstSignInRegistersAndBindsTheSecondFindsTheAccount() {
		SinaLoginActivity first = authorize(false, null);
		assertTrue(first.isFinishing());
		// Result code 88 matches the code that StartupTest feeds the main activity for a sign-in.
		assertEquals(88, shadowOf(first).getResultCode());
		Intent result = shadowOf(first).getResultIntent();
		assertEquals("login", result.getStringExtra("ok"));
		assertEquals("路过的微博用户", result.getStringExtra("nickname"));
		assertEquals("东城区", result.getStringExtra("city"));
		String id = result.getStringExtra("id");
		// A new LordaLio reads the saved user, showing that the sign-in was stored and not just
		// returned.
		assertEquals(id, new LordaLio(activity).getUser_id());

		SinaLoginActivity second = authorize(false, null);
		assertTrue(second.isFinishing());
		// A second sign-in with the same account gives back the same id instead of registering
		// again.
		assertEquals(id, shadowOf(second).getResultIntent().getStringExtra("id"));
	}

	@Test
	public void pageWithoutCodeSignsNobodyIn() {
		// An authorization URL without a code signs no one in: an error toast appears, the screen
		// stays open and the result has no "ok" extra.
		SinaLoginActivity sina = authorize(false, "http://api.t.sina.com.cn/oauth/authorize?oauth_token=0123456789");
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
		assertFalse(sina.isFinishing());
		assertNull(shadowOf(sina).getResultIntent().getStringExtra("ok"));
	}

	@Test
	public void bindCheckAndUnbind() throws Exception {
		signUp("小明", "ming@example.com");
		assertFalse(sys.sina_login_no_ok());
		SinaLoginActivity sina = authorize(true, null);
		assertTrue(sina.isFinishing());
		assertEquals("同步已成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("syn", shadowOf(sina).getResultIntent().getStringExtra("ok"));
		// Binding makes the check true; sina_login_no unbinds once, and a second call returns
		// false.
		assertTrue(sys.sina_login_no_ok());
		assertTrue(sys.sina_login_no());
		assertFalse(sys.sina_login_no_ok());
		assertFalse(sys.sina_login_no());
		// An empty synchronization answer counts as not bound.
		answering("<synchronization></synchronization>", () -> assertFalse(sys.sina_login_no_ok()));
	}

	@Test
	public void provinceAndCityNames() {
		Map<String, String> names = app.getProvinceCity("11", "2");
		assertEquals("北京", names.get("province"));
		assertEquals("西城区", names.get("city"));
	}
}
