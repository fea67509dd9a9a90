/*
 * Checks the app's own start-up screens without the stub server: the main activity's start page,
 * its JavaScript bridge and location service, and its options menu. It also covers how a Sina
 * sign-in result is handled, the file picker, and the coupon screen filled from saved preferences.
 * Each test builds fresh activities through start() or Robolectric.
 */
package cn.lordalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pep.com.lbs.PepLocationManager;

/** The start, its options menu, the Sina result, the file picker and the coupon screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private static LordaLioActivity start() {
		return Robolectric.buildActivity(LordaLioActivity.class).setup().get();
	}

	@Test
	public void startLoadsTheStartPageWithSysAndStartsTheLocationService() {
		LordaLioActivity activity = start();
		assertEquals("file:///android_asset/frame/index.html", shadowOf(LordaLioActivity.webview).getLastLoadedUrl());
		// The same Sys object the activity holds is what the pages reach as sys.
		assertSame(activity.sys, shadowOf(LordaLioActivity.webview).getJavascriptInterface("sys"));
		assertEquals(PepLocationManager.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void optionsMenuShowsTheGroupSysNames() {
		LordaLioActivity activity = start();
		// A PopupMenu supplies a real Menu to pass to the menu callbacks, because the options menu
		// is not handed out here.
		Menu menu = new PopupMenu(activity, LordaLioActivity.webview).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Group 0 is visible by default; setMenuGroup(1) swaps which item shows once the menu is
		// prepared again.
		assertTrue(menu.getItem(0).isVisible());
		assertFalse(menu.getItem(1).isVisible());
		activity.sys.setMenuGroup(1);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isVisible());
		assertTrue(menu.getItem(1).isVisible());
		// Item 0 quits: the activity finishes and stops the location service.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(activity.isFinishing());
		assertEquals(PepLocationManager.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void sinaLoginResultSavesTheUserForTheNextStart() {
		LordaLioActivity activity = start();
		activity.sys.sinaLogin();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent result = new Intent().putExtra("ok", "login").putExtra("id", "1234").putExtra("nickname", "微博用户")
				.putExtra("email", "").putExtra("city", "北京").putExtra("created", "2026-12-01 10:00:00")
				.putExtra("photo_url", "");
		// Result code 88 with "ok" set to login saves the user and reloads the start page.
		shadowOf(activity).receiveResult(request, 88, result);
		assertEquals("file:///android_asset/frame/index.html", shadowOf(LordaLioActivity.webview).getLastLoadedUrl());

		// A second start reads back the saved id and nickname.
		LordaLio restarted = start().sys.getLordaLio();
		assertEquals("1234", restarted.getUser_id());
		assertEquals("微博用户", restarted.getNickname());
	}

	@Test
	public void filePickerOpensFoldersAndReturnsAFile() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
		folder.mkdirs();
		File photo = new File(folder, "shop.jpg");
		photo.createNewFile();
		FileView picker = Robolectric.buildActivity(FileView.class).setup().get();
		ListView list = picker.getListView();
		// Folders are listed with a trailing slash, and clicking one lists its contents.
		assertEquals("DCIM/", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertEquals("shop.jpg", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Picking a file finishes with RESULT_OK and puts the file's absolute path under "ret".
		assertEquals(photo.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("ret"));
	}

	@Test
	public void couponScreenShowsTheSavedCouponAndCloses() {
		// The coupon screen reads its fields from the "info" preferences.
		start().getSharedPreferences("info", Activity.MODE_PRIVATE).edit().putString("mytitle", "咖啡买一送一")
				.putString("shop_address", "王府井大街138号").commit();
		AroundAreaActivity screen = Robolectric.buildActivity(AroundAreaActivity.class).setup().get();
		assertEquals("咖啡买一送一", ((TextView) screen.findViewById(R.id.mytitle)).getText().toString());
		assertEquals("王府井大街138号", ((TextView) screen.findViewById(R.id.shop_address)).getText().toString());
		// A field with no saved value shows 暂无信息.
		assertEquals("暂无信息", ((TextView) screen.findViewById(R.id.shop_tel)).getText().toString());
		screen.findViewById(R.id.close).performClick();
		assertTrue(screen.isFinishing());
	}
}
