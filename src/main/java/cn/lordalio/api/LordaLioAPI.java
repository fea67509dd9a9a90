/*
 * Wraps the server's HTTP interface. Each public method names an endpoint under BASE_URL and
 * passes its arguments as alternating name and value strings. get sends them in the query string;
 * post sends them as a URL-encoded form body. request adds appkey first, writes any body, and
 * reads the reply from the input or error stream into an APIResult with responseCode, result text
 * and error from getDetail. Every IOException on these paths becomes failed's result with code 0
 * and empty text, so callers check results instead of catching I/O errors.
 */
package cn.lordalio.api;

import cn.lordalio.util.StreamTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 露面服务器的 HTTP 客户端：每个方法发一个请求到 statuses/方法名，返回 APIResult。
 */
public class LordaLioAPI {

	private static final String BASE_URL = "http://api.social-checkin.example/statuses/";
	private static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * Each part starts with "--" plus this text, and the body ends with it plus "--". It must not
	 * occur inside any part, including the photo bytes, or the parts would be split there.
	 */
	private static final String BOUNDARY = "----LordaLioBoundary7d9a3c";

	// ==================== 用户 ====================

	public APIResult register(String nickname, String email, String password, String city) {
		return post("register", "nickname", nickname, "email", email, "password", password, "city", city);
	}

	public APIResult login(String email, String password) {
		return post("login", "email", email, "password", password);
	}

	public APIResult guest() {
		return post("guest");
	}

	public APIResult activation(String device_id) {
		return post("activation", "device_id", device_id);
	}

	public APIResult user_info(String user_id) {
		return get("user_info", "user_id", user_id);
	}

	public APIResult user_info_num(String user_id) {
		return get("user_info_num", "user_id", user_id);
	}

	public APIResult change_user_info(String user_id, String nickname, String url, String sex,
			String province, String city, String info) {
		return post("change_user_info", "user_id", user_id, "nickname", nickname, "url", url, "sex", sex,
				"province", province, "city", city, "info", info);
	}

	public APIResult change_user_password(String user_id, String old_password, String new_password) {
		return post("change_user_password", "user_id", user_id, "old_password", old_password,
				"new_password", new_password);
	}

	public APIResult change_user_mobile(String user_id, String mobile) {
		return post("change_user_mobile", "user_id", user_id, "mobile", mobile);
	}

	// ==================== 地点 ====================

	public APIResult around_area_new(String user_id, String x, String y) {
		return get("around_area_new", "user_id", user_id, "x", x, "y", y);
	}

	public APIResult lbs_new(String user_id, String hex) {
		return get("lbs_new", "user_id", user_id, "hex", hex);
	}

	public APIResult hot_area(String user_id) {
		return get("hot_area", "user_id", user_id);
	}

	public APIResult area_find(String area_name) {
		return get("area_find", "area_name", area_name);
	}

	public APIResult area_info(String area_id) {
		return get("area_info", "area_id", area_id);
	}

	public APIResult area_create(String user_id, String name, String address, String city, String tag_name) {
		return post("area_create", "user_id", user_id, "name", name, "address", address, "city", city,
				"tag_name", tag_name);
	}

	public APIResult area_map(String area_id, String width, String height, String zoom) {
		return get("area_map", "area_id", area_id, "width", width, "height", height, "zoom", zoom);
	}

	public APIResult area_sheik(String area_id) {
		return get("area_sheik", "area_id", area_id);
	}

	public APIResult sheiks(String user_id) {
		return get("sheiks", "user_id", user_id);
	}

	public APIResult area_topics(String area_id, int page) {
		// Page numbers travel as decimal text, so page 2 becomes "page=2" in the query.
		return get("area_topics", "area_id", area_id, "page", String.valueOf(page));
	}

	public APIResult area_around_topics(String area_id, int page) {
		return get("area_around_topics", "area_id", area_id, "page", String.valueOf(page));
	}

	// ==================== 露面 ====================

	public APIResult topic_send(String user_id, String area_id, String content) {
		return post("topic_send", "user_id", user_id, "area_id", area_id, "content", content);
	}

	/**
	 * 带图片的露面：multipart/form-data，图片放在 photo 字段
	 */
	public APIResult topic_send(String user_id, String area_id, String content, String photo) {
		// Builds the body by hand: one part per text field, then the file part named photo with
		// the file's name and an octet-stream type, then the closing boundary. Null field values
		// go as empty text, as in form.
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String[] fields = { "user_id", user_id, "area_id", area_id, "content", content };
			// fields holds name and value pairs, so i steps by two and fields[i + 1] is the value
			// of fields[i].
			for (int i = 0; i < fields.length; i += 2) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
						+ "\"\r\n\r\n" + (fields[i + 1] == null ? "" : fields[i + 1]) + "\r\n").getBytes("UTF-8"));
			}
			// photo is a file path. If the file cannot be opened, FileInputStream throws
			// FileNotFoundException, an IOException, so nothing is sent and failed's result is
			// returned.
			File file = new File(photo);
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// readStream loads the whole file into memory and closes the stream.
			body.write(StreamTool.readStream(new FileInputStream(file)));
			// The CRLF before the closing boundary belongs to the delimiter and ends the file's
			// content; it is not part of the file.
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			// The query is empty, so the URL carries only appkey. The boundary in the Content-Type
			// tells the server where the parts split.
			return request("POST", "topic_send", "", body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY);
		} catch (IOException e) {
			return failed();
		}
	}

	public APIResult topic_answers(String topic_id) {
		return get("topic_answers", "topic_id", topic_id);
	}

	public APIResult topic_answer_send(String topic_id, String user_id, String content) {
		return post("topic_answer_send", "topic_id", topic_id, "user_id", user_id, "content", content);
	}

	public APIResult friends_timeline(String user_id, int page) {
		return get("friends_timeline", "user_id", user_id, "page", String.valueOf(page));
	}

	public APIResult user_timeline(String user_id) {
		return get("user_timeline", "user_id", user_id);
	}

	public APIResult user_topic_answers(String user_id) {
		return get("user_topic_answers", "user_id", user_id);
	}

	public APIResult albums(String user_id) {
		return get("albums", "user_id", user_id);
	}

	public APIResult photo(String photo_id) {
		return get("photo", "photo_id", photo_id);
	}

	// ==================== 好友 ====================

	public APIResult friends(String user_id) {
		// The one-argument form always asks for page 1.
		return friends(user_id, 1);
	}

	public APIResult friends(String user_id, int page) {
		return get("friends", "user_id", user_id, "page", String.valueOf(page));
	}

	public APIResult all_user(String user_id, int page) {
		return get("all_user", "user_id", user_id, "page", String.valueOf(page));
	}

	public APIResult user_find(String name, String user_id) {
		return get("user_find", "name", name, "user_id", user_id);
	}

	public APIResult around_user(String user_id, String x, String y) {
		return get("around_user", "user_id", user_id, "x", x, "y", y);
	}

	public APIResult lbs_user(String hex, String user_id) {
		return get("lbs_user", "hex", hex, "user_id", user_id);
	}

	public APIResult friendships_create(String user_id, String f_id) {
		return post("friendships_create", "user_id", user_id, "f_id", f_id);
	}

	public APIResult friendships_destroy(String user_id, String f_id) {
		return post("friendships_destroy", "user_id", user_id, "f_id", f_id);
	}

	public APIResult message_friend_add(String user_id) {
		return get("message_friend_add", "user_id", user_id);
	}

	public APIResult message_friend_reply(String id, String sort) {
		return post("message_friend_reply", "id", id, "sort", sort);
	}

	// ==================== 消息 ====================

	public APIResult message_send(String user_id, String get_user_id, String content) {
		return post("message_send", "user_id", user_id, "get_user_id", get_user_id, "content", content);
	}

	public APIResult messages(String user_id, int page) {
		return get("messages", "user_id", user_id, "page", String.valueOf(page));
	}

	public APIResult message_answers(String message_id) {
		return get("message_answers", "message_id", message_id);
	}

	public APIResult message_answer_send(String message_id, String user_id, String get_user_id, String content) {
		return post("message_answer_send", "message_id", message_id, "user_id", user_id, "get_user_id",
				get_user_id, "content", content);
	}

	public APIResult message_new_check(String user_id) {
		return get("message_new_check", "user_id", user_id);
	}

	public APIResult message_read(String id) {
		return post("message_read", "id", id);
	}

	// ==================== 徽章与优惠券 ====================

	public APIResult shop_badges(String area_id) {
		return get("shop_badges", "area_id", area_id);
	}

	public APIResult have_shop_badge(String user_id, String area_id) {
		return get("have_shop_badge", "user_id", user_id, "area_id", area_id);
	}

	public APIResult badges(String badge_id, String user_id) {
		return get("badges", "badge_id", badge_id, "user_id", user_id);
	}

	public APIResult apply_badge(String user_id, String other_user_id, String badge_id, String content) {
		return post("apply_badge", "user_id", user_id, "other_user_id", other_user_id, "badge_id", badge_id,
				"content", content);
	}

	public APIResult in_badge(String badge_id, String user_id) {
		return post("in_badge", "badge_id", badge_id, "user_id", user_id);
	}

	public APIResult use_badge(String badge_id, String user_id) {
		return post("use_badge", "badge_id", badge_id, "user_id", user_id);
	}

	public APIResult user_badges(String user_id, String other_user_id) {
		return get("user_badges", "user_id", user_id, "other_user_id", other_user_id);
	}

	public APIResult user_badge(String user_id, String other_user_id) {
		return get("user_badge", "user_id", user_id, "other_user_id", other_user_id);
	}

	public APIResult transfer_badge_page(String badge_id) {
		return get("transfer_badge_page", "badge_id", badge_id);
	}

	public APIResult transfer_badge(String badge_id, String user_id, String attach_user_id) {
		return post("transfer_badge", "badge_id", badge_id, "user_id", user_id, "attach_user_id", attach_user_id);
	}

	public APIResult badge_num(String user_id) {
		return get("badge_num", "user_id", user_id);
	}

	public APIResult message_badge_apply(String user_id) {
		return get("message_badge_apply", "user_id", user_id);
	}

	public APIResult message_badge_reply(String id, String sort) {
		return post("message_badge_reply", "id", id, "sort", sort);
	}

	public APIResult area_coupons(String area_id) {
		return get("area_coupons", "area_id", area_id);
	}

	public APIResult coupon(String coupon_id) {
		return get("coupon", "coupon_id", coupon_id);
	}

	public APIResult get_coupon(String coupon_id, String mobile) {
		return post("get_coupon", "coupon_id", coupon_id, "mobile", mobile);
	}

	// ==================== HTTP ====================

	private APIResult get(String method, String... params) {
		try {
			return request("GET", method, form(params), null, null);
		} catch (IOException e) {
			return failed();
		}
	}

	/**
	 * Same encoding as get, but the form goes in a UTF-8 body and the query part of the URL stays
	 * empty.
	 */
	private APIResult post(String method, String... params) {
		try {
			return request("POST", method, "", form(params).getBytes("UTF-8"), "application/x-www-form-urlencoded");
		} catch (IOException e) {
			return failed();
		}
	}

	/**
	 * Names are appended as given and only values are encoded. For example, form("email", "a b@x",
	 * "password", null) gives "email=a+b%40x&password=", since URLEncoder turns a space into + and
	 * @ into %40.
	 */
	private static String form(String... params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Puts '&' only between pairs, never before the first.
			if (sb.length() > 0) sb.append('&');
			sb.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	private APIResult request(String verb, String method, String query, byte[] body, String contentType) {
		APIResult result = new APIResult();
		try {
			// For example, get("hot_area", "user_id", "7") requests BASE_URL + "hot_area?appkey="
			// + APP_KEY + "&user_id=7". An empty query leaves just the appkey.
			URL url = new URL(BASE_URL + method + "?appkey=" + APP_KEY + (query.length() > 0 ? "&" + query : ""));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(verb);
			// Five seconds to connect and twenty to read. A timeout throws SocketTimeoutException,
			// an IOException, so it ends in failed.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(20 * 1000);
			// setDoOutput and the Content-Type header must be set before getOutputStream connects.
			// After that, the request properties can no longer change.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// getResponseCode sends the request if needed and blocks until the status line
			// arrives.
			result.responseCode = conn.getResponseCode();
			// For a status of 400 or more, getInputStream throws, so the error stream is read
			// instead. When that stream is null, the result text becomes empty.
			InputStream in = result.responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			// The body is decoded as UTF-8 whatever charset the response declares.
			result.result = in == null ? "" : new String(StreamTool.readStream(in), "UTF-8");
		} catch (IOException e) {
			return failed();
		}
		// error is taken from getDetail only after responseCode and result are set; failed follows
		// the same order.
		result.error = result.getDetail();
		return result;
	}

	/**
	 * Code 0 is not an HTTP status, so it marks "no response at all", apart from any server reply.
	 */
	private static APIResult failed() {
		APIResult result = new APIResult();
		result.responseCode = 0;
		result.result = "";
		result.error = result.getDetail();
		return result;
	}
}
