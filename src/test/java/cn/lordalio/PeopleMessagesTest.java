/*
 * Exercises friends, nearby people and messages between several signed-up users, switching who is
 * signed in with as(). Some calls deliver their results on a background thread (friends, all_user,
 * around_user, lbs_user, messages). Each of these is followed by await on the data size or the
 * loaded URL before anything is read; the other calls are checked at once through alert messages
 * or LordaLio's data.
 */
package cn.lordalio;

import static org.junit.Assert.*;

import org.junit.Test;

/** Friends, people near me and messages, through LordaLio as the pages call it. */
public class PeopleMessagesTest extends ServerTestBase {

	/**
	 * Every account here was made by signUp with the same password, so logging back in needs only
	 * the email.
	 */
	private void as(String email) {
		assertTrue(sys.login(email, "secret1"));
	}

	@Test
	public void askAcceptListAndRemoveFriends() throws Exception {
		String ming = signUp("小明", "ming@example.com");
		String hong = signUp("小红", "hong@example.com");
		String gang = signUp("小刚", "gang@example.com");
		// The user signed up last is still signed in, so every ask comes from them: to themselves,
		// to an unknown id, twice to the first user and once to the second, each with its own
		// alert.
		String[][] asks = { { gang, "不能加自己为好友！" }, { "9999", "申请好友失败！" }, { ming, "申请成功，等待对方回复！" },
				{ ming, "已经申请过,等待审核！" }, { hong, "申请成功，等待对方回复！" } };
		for (String[] ask : asks) {
			app.friendships_create(ask[0]);
			assertEquals(ask[1], alertMessage());
		}

		as("ming@example.com");
		app.message_friend_add();
		assertEquals(gang, app.dataGet("message_friend_add", 0, 1));
		// Replying "1" to the first request accepts it, after which a new ask between the two
		// reports that they are already friends.
		app.message_friend_reply(app.dataGet("message_friend_add", 0, 0), "1");
		app.friendships_create(gang);
		assertEquals("已经是好友了！", alertMessage());
		app.friendships_create(hong);
		assertEquals("申请成功，等待对方回复！", alertMessage());
		app.friends("friends.html", "javascript:friends();", 0);
		await(() -> app.dataSize("friends") > 0);
		assertEquals("小刚", app.dataGet("friends", 0, 1));

		as("hong@example.com");
		app.message_friend_add();
		// The second user holds two requests, and the earlier one, from the third user, is at
		// index 0; replying "0" refuses it, as the third user's later ask reports.
		assertEquals(2, app.dataSize("message_friend_add"));
		app.message_friend_reply(app.dataGet("message_friend_add", 0, 0), "0");
		app.friendships_create(ming);
		// Asking someone who has already asked you completes the friendship at once.
		assertEquals("添加好友成功！", alertMessage());
		app.user_find("小", hong);
		assertEquals("1", app.dataGet("user_find", 0, 3));
		assertEquals("0", app.dataGet("user_find", 2, 3));

		as("gang@example.com");
		app.friendships_create(hong);
		assertEquals("已经申请过,但被拒绝！", alertMessage());
		app.other_user_friends(ming);
		assertEquals(2, app.dataSize("other_user_friends"));
		// Removing a friendship works once; the second call finds none and returns false.
		assertTrue(app.friendships_destroy(ming));
		assertFalse(app.friendships_destroy(ming));
		app.all_user("users.html", "javascript:users();", 0);
		await(() -> app.dataSize("all_user") > 0);
		assertEquals("0", app.dataGet("all_user", 1, 3));
	}

	@Test
	public void peopleNearAPointOrALocationString() throws Exception {
		signUp("小明", "ming@example.com");
		sys.location("116.4109", "39.9123");
		// Posting at the first nearby place records the first user there, which around_user later
		// shows in column 4.
		app.topic_send(app.dataGet("around_area", 0, 0), "来了");
		signUp("小红", "hong@example.com");
		app.location("116.4125", "39.9140");
		app.around_user("near.html", "javascript:near();", 0);
		await(() -> app.dataSize("around_user") > 0);
		assertEquals("小明", app.dataGet("around_user", 0, 1));
		assertEquals("星巴克(王府井店)", app.dataGet("around_user", 0, 4));
		// Column 5 holds "232" for these two points.
		assertEquals("232", app.dataGet("around_user", 0, 5));

		app.lbs(AccountPlacesTest.hex("dev=2;cells=460,00,7,8;aps=;gps=39.9140,116.4125"));
		app.lbs_user("near.html", "javascript:lbsNear();", 0);
		// lbs_user answers by loading its callback URL, so the wait is on that URL; the call also
		// refills the around_user data.
		await(() -> "javascript:lbsNear();".equals(loadedUrl()));
		assertEquals("javascript:lbsNear();", loadedUrl());
		assertEquals("小明", app.dataGet("around_user", 0, 1));
	}

	@Test
	public void sendListAnswerAndReadMessages() throws Exception {
		String ming = signUp("小明", "ming@example.com");
		String hong = signUp("小红", "hong@example.com");
		app.message_send(ming, "今晚一起吃饭？");
		assertEquals("发送成功", alertMessage());

		as("ming@example.com");
		// The one unread message stays counted until message_read below brings the count back to
		// 0.
		assertEquals(1, app.message_new_check());
		app.messages("messages.html", "javascript:messages();", 0);
		await(() -> app.dataSize("messages") > 0);
		assertEquals("今晚一起吃饭？", app.dataGet("messages", 0, 4));
		String message = app.dataGet("messages", 0, 0);
		app.message_answer_send(message, hong, "好的");
		assertEquals("你回复的信息已经成功", alertMessage());
		app.message_answers(message);
		assertEquals("好的", app.dataGet("message_answers", 1, 6));
		app.message_read(message);
		assertEquals(0, app.message_new_check());

		app.message_send("9999", "给谁？");
		assertEquals("发送失败", alertMessage());
	}
}
