/*
 * Tests call Sys and the LordaLio held in app, then read back the rows LordaLio keeps through
 * dataGet(list, row, column) and dataSize, along with the alert, toast and dialog text. showUp is
 * the shared step: it locates the user at X, Y, opens the show-up dialog for the first place in
 * around_area, posts the given text and returns that place's id. hex rebuilds the location string
 * the way LbsManager.reportLocation builds it, so lbs can be fed exact records.
 */
package cn.lordalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pep.com.lbs.PepLocationManager;

/** Accounts, profile, places near me, places, check-ins and albums, through Sys and LordaLio. */
public class AccountPlacesTest extends ServerTestBase {

	/**
	 * Passed to sys.location as x then y; placesNearMeNearestFirstAndTheirFlags expects two places
	 * for this point.
	 */
	private static final String X = "116.4109", Y = "39.9123";

	/**
	 * Two lower-case hex digits per UTF-8 byte, matching reportLocation. For example, "dev=1" has
	 * bytes 64 65 76 3d 31 and gives "6465763d31"; %02x pads the digits and prints negative bytes
	 * unsigned.
	 */
	static String hex(String record) {
		StringBuilder sb = new StringBuilder();
		for (byte b : record.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private String showUp(String text) {
		sys.location(X, Y);
		// Column 0 of a place row is its id and column 1 its name, which do_topic_send takes in
		// that order.
		String area = app.dataGet("around_area", 0, 0);
		sys.do_topic_send(area, app.dataGet("around_area", 0, 1));
		inLatestDialog(null).setText(text);
		inLatestDialog("发布露面").performClick();
		return area;
	}

	@Test
	public void registeredUserLogsInAndIsRestoredOnRestart() {
		assertTrue(sys.regist("小明", "ming@example.com", "secret1", "北京"));
		assertTrue(sys.login("ming@example.com", "secret1"));
		String id = app.getUser_id();
		assertFalse(id.isEmpty());

		// A new LordaLioActivity builds a new Sys and LordaLio, so matching id and nickname show
		// the login outlived the first instance.
		LordaLio restarted = Robolectric.buildActivity(LordaLioActivity.class).setup().get().sys.getLordaLio();
		assertEquals(id, restarted.getUser_id());
		assertEquals("小明", restarted.getNickname());
	}

	@Test
	public void guestGetsAnAccount() {
		assertTrue(sys.guest());
		assertFalse(app.getUser_id().isEmpty());
		assertTrue(app.getNickname().startsWith("游客"));
	}

	@Test
	public void profileCountsAndChanges() throws Exception {
		String id = signUp("小明", "ming@example.com");
		showUp("第一次露面");
		app.user_info_num(id);
		assertEquals("1", app.dataGet("user_info_num", 0, 9));
		assertEquals("1", app.dataGet("user_info_num", 0, 11));

		// The page form of the call finishes later, so the test waits until the callback URL is
		// the last one loaded.
		app.user_info_num("profile.html", "javascript:fill_profile();", 0);
		await(() -> "javascript:fill_profile();".equals(loadedUrl()));
		assertEquals("javascript:fill_profile();", loadedUrl());
		assertEquals("1", app.getShow_num());

		app.change_user_info("小明", "xiaoming", "1", "11", "1", "喜欢咖啡");
		assertEquals("保存成功！", alertMessage());
		app.user_info(id);
		assertEquals("xiaoming", app.dataGet("user_info", 0, 6));
		signUp("小红", "hong@example.com");
		// A second user asking for the same personal URL "xiaoming" gets the "already exists"
		// alert.
		app.change_user_info("小红", "xiaoming", "2", "11", "1", "");
		assertEquals("个性网址已存在！", alertMessage());

		// The password change applies to whoever is logged in, which is 小红 after the second
		// signUp. So "wrong1" fails, signUp's "secret1" works, and 小红 then logs in with "secret2".
		app.change_user_password("wrong1", "secret2");
		assertEquals("旧密码错误！", alertMessage());
		app.change_user_password("secret1", "secret2");
		assertEquals("更改成功！", alertMessage());
		assertTrue(sys.login("hong@example.com", "secret2"));

		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
		app.activation();
		// Activation reads the device id set just above; the check is that activation_.ini appears
		// in the app's files folder.
		assertTrue(new File(activity.getFilesDir(), "activation_.ini").exists());
	}

	@Test
	public void locationLibraryStringGivesTheNearbyPlaces() throws Exception {
		signUp("小明", "ming@example.com");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ServiceController<PepLocationManager> service = Robolectric.buildService(PepLocationManager.class).create();
		// the started screen's listener, as onCreate registered it before the service ran
		activity = Robolectric.buildActivity(LordaLioActivity.class).setup().get();
		app = activity.sys.getLordaLio();
		app.setAroundArea(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2380);
		fix.setLongitude(121.4801);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4100, 12345);
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSimOperator("46000");
		shadowOf(telephony).setCellLocation(cell);
		// Idling the main looper for 180 seconds lets LbsManager's self-reposting timer run. Its
		// first timed step always reports, because lastReport starts at -1; the report carries the
		// simulated GPS fix to the listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));

		// the flag is set before the list is read; the page callback comes last
		await(() -> "javascript:fill_around_area();".equals(loadedUrl()));
		// Flag 1 is the value that placesNearMeNearestFirstAndTheirFlags also gets for a record
		// whose gps field yields places.
		assertEquals(1, app.getLBSFlag());
		assertEquals("南京路书店", app.dataGet("around_area", 0, 1));
		service.destroy();
	}

	@Test
	public void hotPlacesFindAndCreate() throws Exception {
		signUp("小明", "ming@example.com");
		String area = showUp("喝咖啡");
		app.hot_area("hot.html", "javascript:fill_hot();", 0);
		await(() -> app.dataSize("hot_area") > 0);
		assertEquals(area, app.dataGet("hot_area", 0, 0));
		assertEquals("1", app.dataGet("hot_area", 0, 3));

		app.area_find("东来顺");
		assertEquals(1, app.dataSize("area_find"));
		assertEquals("东来顺(东安市场店)", app.dataGet("area_find", 0, 2));

		app.area_create("新开的面馆", "王府井大街1号", "北京", "餐饮");
		assertEquals("新建地点成功！", alertMessage());
		app.area_find("面馆");
		String created = app.dataGet("area_find", 0, 0);
		app.area_info(created);
		assertEquals("新开的面馆", app.dataGet("area_info", 0, 1));
		app.area_map(created, "320", "240", "15");
		assertTrue(app.dataGet("area_map", 0, 0).contains("size=320x240"));
		app.area_sheik(area);
		assertEquals("小明", app.dataGet("area_sheik", 0, 1));
	}

	@Test
	public void showUpSendsTextThenAPickedPhoto() throws Exception {
		String id = signUp("小明", "ming@example.com");
		sys.location(X, Y);
		sys.do_topic_send(app.dataGet("around_area", 0, 0), app.dataGet("around_area", 0, 1));
		// Backing out of the first dialog posts nothing. The showUp below is therefore the first
		// show-up, and column 3 reads 1.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		showUp("只说一句话");
		assertEquals("您在这里露面成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", app.dataGet("around_area", 0, 3));

		File photo = new File(activity.getCacheDir(), "coffee.jpg");
		// The bytes include CR LF (0x0d 0x0a) so that the multipart body must carry line breaks
		// inside the file unchanged; the readback below compares every byte.
		Files.write(photo.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 0x0d, 0x0a, 4 });
		sys.do_topic_send(app.dataGet("around_area", 0, 0), app.dataGet("around_area", 0, 1));
		inLatestDialog("添加图片").performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileView.class.getName(), picker.intent.getComponent().getClassName());
		// The first returned path is refused with a format toast and nothing is attached. The
		// second, the written .jpg, is accepted and the dialog shows 已添加图片.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("ret", "/sdcard/photo"));
		assertEquals("文件格式不正确", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("ret", photo.getAbsolutePath()));
		assertNotNull(inLatestDialog("已添加图片"));
		inLatestDialog(null).setText("带图");
		inLatestDialog("发布露面").performClick();
		assertEquals("2", app.dataGet("around_area", 0, 3));

		app.other_user_timeline(id);
		String pic = app.dataGet("other_user_timeline", 0, 2);
		// The album image URL must serve exactly the uploaded bytes.
		try (InputStream in = new URL(app.getAlbumsImage(pic)).openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void placeListWithAnEntryMissingAFieldKeepsTheLastList() throws Exception {
		signUp("小明", "ming@example.com");
		sys.location(X, Y);
		String area = app.dataGet("around_area", 0, 0);
		// The second entry lacks area_name. Each path into the list, sys.location and app.lbs,
		// sets its flag to 3 and the earlier list stays. The final show-up on area then succeeds
		// against that list.
		String list = "[{\"id\":\"9\",\"area_name\":\"新店\"},{\"id\":\"10\"}]";
		answering(list, () -> sys.location(X, Y));
		assertEquals(3, app.getGPSFlag());
		answering(list, () -> app.lbs(hex("dev=1;cells=460,00,1,2;aps=;gps=")));
		assertEquals(3, app.getLBSFlag());
		sys.do_topic_send(area, app.dataGet("around_area", 0, 1));
		inLatestDialog(null).setText("还在这里");
		inLatestDialog("发布露面").performClick();
		assertEquals("您在这里露面成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicAnswersTimelinesAndAlbums() throws Exception {
		String id = signUp("小明", "ming@example.com");
		String area = showUp("第一条");
		showUp("第二条");
		app.user_timeline("me.html", "javascript:mine();", 0);
		// Both show-ups must be listed before the newest, row 0, is read.
		await(() -> app.dataSize("user_timeline") == 2);
		// the show-up dialog sends its text URL-encoded, and it is kept so
		assertEquals("第二条", URLDecoder.decode(app.dataGet("user_timeline", 0, 1), "UTF-8"));
		String topic = app.dataGet("user_timeline", 0, 0);

		signUp("小红", "hong@example.com");
		assertTrue(app.topic_answer_send(topic, "说得好"));
		app.topic_answers(topic);
		assertEquals("1", app.dataGet("topic_answers", 0, 10));
		assertEquals("说得好", app.dataGet("topic_answers", 1, 1));
		app.area_topics(area);
		assertEquals("1", app.dataGet("area_topics", 0, 10));
		app.area_around_topics(area);
		assertEquals(2, app.dataSize("area_around_topics"));

		// Switches back to 小明, who receives 小红's answer to his topic.
		assertTrue(sys.login("ming@example.com", "secret1"));
		app.user_topic_answers("answers.html", "javascript:answers();", 0);
		await(() -> app.dataSize("user_topic_answers") > 0);
		assertEquals("说得好", app.dataGet("user_topic_answers", 0, 8));
		app.friends_timeline("friends.html", "javascript:timeline();", 0);
		await(() -> app.dataSize("friends_timeline") > 0);
		assertEquals("第二条", URLDecoder.decode(app.dataGet("friends_timeline", 0, 1), "UTF-8"));

		File photo = new File(activity.getCacheDir(), "a.png");
		Files.write(photo.toPath(), new byte[] { 1, 2 });
		app.topic_send(area, "图一", photo.getAbsolutePath());
		app.topic_send(area, "图二", photo.getAbsolutePath());
		app.albums("albums.html", "javascript:albums();", 0);
		await(() -> app.dataSize("albums") > 0);
		// Two photos sent to the same place count 2 in column 4.
		assertEquals("2", app.dataGet("albums", 0, 4));
		String newest = app.dataGet("albums", 0, 2);
		app.photo(newest);
		// Columns 1 and 2 link each photo to its neighbours. The newest has an empty column 1 and
		// the older id in column 2; the older points back to the newest in column 1 and has an
		// empty column 2.
		assertEquals("", app.dataGet("photo", 0, 1));
		String older = app.dataGet("photo", 0, 2);
		app.photo(older);
		assertEquals(newest, app.dataGet("photo", 0, 1));
		assertEquals("", app.dataGet("photo", 0, 2));
	}

	@Test
	public void registerAndLoginCodesReachTheirAlerts() {
		// Each row is nickname, email, password, city and the expected alert; each row breaks one
		// rule.
		String[][] registrations = { { "", "a@example.com", "secret1", "北京", "用户昵称不符合规则！" },
				{ "甲", "a@example.com", "123", "北京", "用户密码不符合规则！" },
				{ "甲", "not-an-email", "secret1", "北京", "用户邮箱不正确！" },
				{ "甲", "a@example.com", "secret1", "", "城市不能为空！" } };
		for (String[] r : registrations) {
			assertFalse(sys.regist(r[0], r[1], r[2], r[3]));
			assertEquals(r[4], alertMessage());
		}
		assertTrue(sys.regist("甲", "a@example.com", "secret1", "北京"));
		// The same email cannot register twice, even with another nickname.
		assertFalse(sys.regist("乙", "a@example.com", "secret1", "北京"));
		assertEquals("用户邮箱已存在！", alertMessage());

		// Each row is login, password and the expected alert.
		String[][] logins = { { "", "", "用户名或密码不能空！" }, { "b@example.com", "secret1", "输入的手机或邮箱不存在！" },
				{ "a-example", "secret1", "输入的手机或邮箱有误！" }, { "a@example.com", "wrong12", "输入的密码有误！" } };
		for (String[] l : logins) {
			assertFalse(sys.login(l[0], l[1]));
			assertEquals(l[2], alertMessage());
		}
	}

	@Test
	public void failedConnectionIsNoSuccess() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port, which closes when the try block ends, so nothing
		// listens there. The login's connection then fails, and request turns the IOException into
		// failed's code-0 result.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		assertFalse(sys.login("a@example.com", "secret1"));
		assertEquals("联网失败，请重试！", alertMessage());
	}

	@Test
	public void placesNearMeNearestFirstAndTheirFlags() {
		signUp("小明", "ming@example.com");
		sys.location(X, Y);
		assertEquals(1, app.getGPSFlag());
		assertEquals(2, app.dataSize("around_area"));
		assertEquals("星巴克(王府井店)", app.dataGet("around_area", 0, 1));
		assertEquals("232", app.dataGet("around_area", 1, 4));
		assertEquals("2", app.dataGet("around_area", 0, 5));
		// Non-numeric coordinates give GPS flag 0, while "0.0", "0.0" gives 3.
		sys.location("东经", "北纬");
		assertEquals(0, app.getGPSFlag());
		sys.location("0.0", "0.0");
		assertEquals(3, app.getGPSFlag());
		// An empty gps field with no earlier fix gives LBS flag 0, and a 0.0,0.0 fix gives 3.
		// After a real fix, a later record without gps gives 1 and still lists the place found
		// near that fix.
		app.lbs(hex("dev=1;cells=460,00,1,2;aps=;gps="));
		assertEquals(0, app.getLBSFlag());
		app.lbs(hex("dev=1;cells=460,00,1,2;aps=;gps=0.0,0.0"));
		assertEquals(3, app.getLBSFlag());
		app.lbs(hex("dev=1;cells=460,00,1,2;aps=;gps=31.2380,121.4800"));
		app.lbs(hex("dev=1;cells=460,00,1,2;aps=;gps="));
		assertEquals(1, app.getLBSFlag());
		assertEquals("南京路书店", app.dataGet("around_area", 0, 1));
	}
}
