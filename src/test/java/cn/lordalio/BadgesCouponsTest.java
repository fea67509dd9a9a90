/*
 * Drives the badge and coupon features end to end against the stub server. Each test signs a user
 * up, places them at a fixed point, and takes the first nearby place as the shop and its first
 * badge. It then works the coupon screen, the coupon dialogs or LordaLio calls, and checks toasts,
 * alert messages, loaded URLs and the data LordaLio keeps under each call's name. The shop field
 * links the setup helper to the later have_shop_badge checks, so a test must call badgeOfTheShop
 * before reading it.
 */
package cn.lordalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Shops' badges and coupons: the coupon screen, applying, transferring and coupons. */
public class BadgesCouponsTest extends ServerTestBase {

	/**
	 * Set by badgeOfTheShop; a later call for a second user overwrites it with the id found at
	 * that point.
	 */
	private String shop;

	/** signs a user up at the coffee shop, giving the id of its badge */
	private String badgeOfTheShop(String nickname, String email) {
		signUp(nickname, email);
		sys.location("116.4109", "39.9123");
		// The value at indexes 0,0 of the around_area data, filled by the location call above, is
		// taken as the shop; shop_badges then fills the data read on the next line.
		shop = app.dataGet("around_area", 0, 0);
		app.shop_badges(shop);
		return app.dataGet("shop_badges", 0, 0);
	}

	private AroundAreaActivity couponScreen(String badge) {
		// do_my_test2 only asks the main activity to start the screen and Robolectric does not
		// launch it, so the started intent is taken from the shadow and the screen is built from
		// it with the extras it carries.
		sys.do_my_test2(badge, "1");
		Intent started = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(AroundAreaActivity.class, started).setup().get();
	}

	@Test
	public void couponScreenCollectsUsesAndTransfers() {
		String badge = badgeOfTheShop("小明", "ming@example.com");
		AroundAreaActivity screen = couponScreen(badge);
		assertEquals("咖啡买一送一", ((TextView) screen.findViewById(R.id.mytitle)).getText().toString());
		assertEquals("2026年01月01日-2027年12月31日", ((TextView) screen.findViewById(R.id.mytime)).getText().toString());
		assertEquals("010-65280001", ((TextView) screen.findViewById(R.id.shop_tel)).getText().toString());

		// Each row pairs the button's label before a click with the toast after it: a first
		// collect or use succeeds and the repeat is refused, so the order of the rows matters.
		String[][] clicks = { { "收藏", "领取成功" }, { "收藏", "优惠卷已经发完或您已有此优惠卷" }, { "使用", "使用成功" },
				{ "使用", "优惠卷已经发完或您已有此优惠卷" } };
		int[] ids = { R.id.collect, R.id.collect, R.id.use, R.id.use };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(clicks[i][0], ((TextView) screen.findViewById(ids[i])).getText().toString());
			screen.findViewById(ids[i]).performClick();
			assertEquals(clicks[i][1], ShadowToast.getTextOfLatestToast());
		}
		// Once the coupon is used, the user no longer holds the shop's badge.
		assertFalse(app.have_shop_badge(shop));

		screen.findViewById(R.id.transfer).performClick();
		// Transfer closes the screen and sends the main WebView to the transfer page, with the
		// badge id and title in the query.
		assertTrue(screen.isFinishing());
		assertEquals("file:///android_asset/frame/transfer_badge.html?badge_id=" + badge + "&title=咖啡买一送一", loadedUrl());
		// A fresh screen is needed for details because the first one is finishing.
		couponScreen(badge).findViewById(R.id.details).performClick();
		assertTrue(loadedUrl().startsWith("file:///android_asset/frame/didianxiangqing.html?"));
	}

	@Test
	public void applyForABadgeAndTheHolderAccepts() {
		String badge = badgeOfTheShop("小明", "ming@example.com");
		String ming = app.getUser_id();
		// The first user takes the badge so that there is a holder to apply to.
		assertTrue(app.in_badge(badge).isSuccess());
		badgeOfTheShop("小红", "hong@example.com");
		String hong = app.getUser_id();
		// Calling apply_badge directly with the applicant's own id gives this alert; the dialog
		// path below, aimed at the holder, is the one that succeeds.
		app.apply_badge(hong, badge, "送我吧");
		assertEquals("商家不存在", alertMessage());
		sys.do_apply_badge(ming, "小明", badge, "咖啡买一送一");
		inLatestDialog(null).setText("送我吧");
		inLatestDialog("发送").performClick();
		assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
		// A second application to the same holder for the same badge is refused.
		app.apply_badge(ming, badge, "再申请");
		assertEquals("已经发个过此申请", alertMessage());

		assertTrue(sys.login("ming@example.com", "secret1"));
		app.message_badge_apply();
		assertEquals(hong, app.dataGet("message_badge_apply", 0, 1));
		// Answering the application at index 0,0 with "1" passes the badge on: the holder's count
		// drops to 0, and the applicant then holds the shop's badge.
		app.message_badge_reply(app.dataGet("message_badge_apply", 0, 0), "1");
		assertEquals(0, app.badge_num());

		assertTrue(sys.login("hong@example.com", "secret1"));
		assertTrue(app.have_shop_badge(shop));
		app.apply_badge(ming, badge, "还要");
		assertEquals("商家不存在", alertMessage());
		app.badges(badge);
		assertEquals("1", app.dataGet("badges", 0, 5));
		assertEquals("小红", app.dataGet("badges", 1, 1));
	}

	@Test
	public void transferABadgeToAFriend() {
		String badge = badgeOfTheShop("小红", "hong@example.com");
		String hong = app.getUser_id();
		badgeOfTheShop("小明", "ming@example.com");
		// The user signed in second takes the badge that the first user's setup found, giving a
		// count of one.
		assertTrue(app.in_badge(badge).isSuccess());
		assertEquals(1, app.badge_num());
		app.transfer_badge_page(badge);
		assertEquals("咖啡买一送一", app.dataGet("transfer_badge_page", 0, 1));

		// Transferring to the first user succeeds once; the repeat fails because the sender no
		// longer holds the badge.
		app.transfer_badge(badge, hong);
		assertEquals("转让成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, app.badge_num());
		app.transfer_badge(badge, hong);
		assertEquals("转让失败！", alertMessage());
		// Both lookups by the receiver's id show the badge, the second with the shop's name in
		// column 11.
		app.ohter_user_badges(hong);
		assertEquals("咖啡买一送一", app.dataGet("ohter_user_badges", 0, 1));
		app.user_badge(hong);
		assertEquals("星巴克(王府井店)", app.dataGet("user_badge", 0, 11));
	}

	@Test
	public void getCouponsUntilNoneIsLeft() {
		badgeOfTheShop("小明", "ming@example.com");
		app.area_coupons(shop);
		String coupon = app.dataGet("area_coupons", 0, 0);
		assertEquals("饮品九折券", app.dataGet("area_coupons", 0, 1));
		// The stub server lets two downloads of this coupon through and refuses the third;
		// afterwards column 3 of the coupon data reads "0".
		String[] answers = { "请求成功", "请求成功", "下载失败" };
		for (String answer : answers) {
			app.get_coupon(coupon, "13800000000");
			assertEquals(answer, alertMessage());
		}
		app.coupon(coupon);
		assertEquals("0", app.dataGet("coupon", 0, 3));
	}

	@Test
	public void couponDialogShowsThePictureCollectsUsesAndTransfers() {
		String badge = badgeOfTheShop("小明", "ming@example.com");
		sys.do_my_test21(badge, "咖啡买一送一");
		// The title view's parent's parent is the dialog content; its second child holds the
		// picture as its first child, so this depends on the layout that do_my_test21 builds.
		ViewGroup dialogView = (ViewGroup) inLatestDialog("优惠券：咖啡买一送一\n\n\t").getParent().getParent();
		ImageView picture = (ImageView) ((ViewGroup) dialogView.getChildAt(1)).getChildAt(0);
		assertNotNull(picture.getDrawable());
		inLatestDialog("收藏").performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.have_shop_badge(shop));

		// do_use_badge opens a confirmation dialog, and its 确定使用 button does the use.
		sys.do_use_badge(badge);
		inLatestDialog("确定使用").performClick();
		assertEquals("使用成功", ShadowToast.getTextOfLatestToast());
		assertFalse(app.have_shop_badge(shop));

		sys.do_my_test21(badge, "咖啡买一送一");
		inLatestDialog("转让").performClick();
		assertEquals("file:///android_asset/frame/transfer_badge.html?badge_id=" + badge + "&title=咖啡买一送一", loadedUrl());
		// The title in the transfer URL comes from this argument, not from the badge's own title.
		sys.do_transfer_badge(badge, "拿铁");
		inLatestDialog("转送").performClick();
		assertEquals("file:///android_asset/frame/transfer_badge.html?badge_id=" + badge + "&title=拿铁", loadedUrl());
	}
}
