/*
 * Replacement of the check-in server (http://api.social-checkin.example/statuses/...), of Sina's
 * authorization page and provinces list (http://api.t.sina.com.cn/...), of the photo hosts and
 * of the badge and coupon picture host (http://img.host.example/, one placeholder.png for every
 * badge and coupon photo_url it gave), which can't be had here. One HTTP server on 127.0.0.1,
 * state in memory; start() points the JVM's proxy settings at it, and it answers by the request's
 * Host header and path, so no URL of the app changes. Shops, their badges and coupons, and
 * Sina's provinces come from seed.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4j.http.RequestToken;

public class CheckinServer implements HttpHandler {

	static final String SEED = "stubs/server/seed.json";
	/** places and people within this many metres are "near" */
	static final double RADIUS = 3000;
	static final int PAGE_SIZE = 10;
	/** the text Sys.processor reads, sent with status 200 */
	static final String NONE_LEFT = "400 BAD REQUEST";
	/** the one picture img.host.example shows for every badge and coupon */
	static final String PLACEHOLDER_FILE = "stubs/server/placeholder.png";

	static class User {
		String id, nickname, email = "", password = "", city = "", province = "", sex = "", url = "", info = "",
				mobile = "", created;
		Double x, y;
		Area lastArea;
		String lastShow = "";
		Set<User> friends = new LinkedHashSet<User>();
	}

	static class Area {
		String id, name, address, city, tag = "", tel = "", sort = "";
		double x, y;
		List<Badge> badges = new ArrayList<Badge>();
		List<Coupon> coupons = new ArrayList<Coupon>();
	}

	static class Topic {
		String id, content, pic, created;
		User user;
		Area area;
		List<Reply> answers = new ArrayList<Reply>();
	}

	/** an answer to a topic or to a message */
	static class Reply {
		String id, content, created;
		User from, to;
	}

	static class Message extends Reply {
		boolean read;
		List<Reply> answers = new ArrayList<Reply>();
	}

	/** a friend request or a badge application; state 0 waiting, 1 accepted, 2 refused */
	static class Request {
		String id;
		User from, to;
		Badge badge;
		int state;
	}

	static class Badge {
		String id, title, info, start, end, condition;
		int num, drawn;
		Area shop;
	}

	static class Coupon {
		String id, title, content;
		int num;
		Area shop;
	}

	static class Holding {
		Badge badge;
		User user;
	}

	static class Bad extends Exception {
		Bad(String message) {
			super(message);
		}
	}

	private final HttpServer server;
	private int seq = 1000;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Area> areas = new LinkedHashMap<String, Area>();
	private final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
	private final Map<String, Message> messages = new LinkedHashMap<String, Message>();
	private final Map<String, Request> requests = new LinkedHashMap<String, Request>();
	private final Map<String, Badge> badges = new LinkedHashMap<String, Badge>();
	private final Map<String, Coupon> coupons = new LinkedHashMap<String, Coupon>();
	private final List<Holding> holdings = new ArrayList<Holding>();
	private final Map<String, double[]> seen = new HashMap<String, double[]>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	/** user id + source -> {user id, source, token, secret} */
	private final Map<String, String[]> bindings = new LinkedHashMap<String, String[]>();
	private final Set<String> devices = new LinkedHashSet<String>();
	private final JSONArray provinces;
	private final byte[] placeholder;

	private CheckinServer() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(SEED).toPath()), StandardCharsets.UTF_8));
		JSONArray shops = seed.getJSONArray("shops");
		for (int i = 0; i < shops.length(); i++) {
			JSONObject s = shops.getJSONObject(i);
			Area a = newArea(s.getString("name"), s.getString("address"), s.getString("city"), s.getDouble("x"),
					s.getDouble("y"));
			a.tel = s.getString("tel");
			a.sort = s.getString("sort");
			JSONArray list = s.getJSONArray("badges");
			for (int j = 0; j < list.length(); j++) {
				JSONObject o = list.getJSONObject(j);
				Badge b = new Badge();
				b.id = next();
				b.shop = a;
				b.title = o.getString("title");
				b.info = o.getString("info");
				b.num = o.getInt("num");
				b.start = o.getString("star_time");
				b.end = o.getString("end_time");
				b.condition = o.getString("condition");
				a.badges.add(b);
				badges.put(b.id, b);
			}
			list = s.getJSONArray("coupons");
			for (int j = 0; j < list.length(); j++) {
				JSONObject o = list.getJSONObject(j);
				Coupon c = new Coupon();
				c.id = next();
				c.shop = a;
				c.title = o.getString("title");
				c.content = o.getString("content");
				c.num = o.getInt("num");
				a.coupons.add(c);
				coupons.put(c.id, c);
			}
		}
		provinces = seed.getJSONArray("provinces");
		placeholder = Files.readAllBytes(new File(PLACEHOLDER_FILE).toPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts a server with fresh state on a free port and points http.proxyHost/http.proxyPort at it. */
	public static CheckinServer start() throws Exception {
		CheckinServer s = new CheckinServer();
		s.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
		return s;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// ==================================== HTTP

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] out;
		try {
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (contentType.startsWith("multipart/form-data")) {
				multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), p, files);
			} else {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			Object answer;
			synchronized (this) {
				if (host.endsWith("photo-cdn.example")) {
					answer = photos.get(path.substring(1));
				} else if (host.equals("img.host.example")) {
					answer = shopPictures().contains(path.substring(1)) ? placeholder : null;
					// not image/png: for that the JVM's URL.getContent(), unlike Android's, gives no InputStream
					type = "application/octet-stream";
				} else if (host.equals("api.t.sina.com.cn")) {
					answer = sina(path, p);
					type = path.endsWith(".xml") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8";
				} else if (host.equals("api.social-checkin.example") && path.startsWith("/statuses/")) {
					String method = path.substring(10).replaceFirst("/+$", "");
					if (method.endsWith("/xml")) {
						type = "text/xml; charset=utf-8";
						answer = xml(method.substring(0, method.length() - 4), p);
					} else {
						answer = api(method, p, files);
					}
				} else {
					answer = null;
				}
			}
			if (answer == null) {
				status = 404;
				out = "404 NOT FOUND".getBytes(StandardCharsets.UTF_8);
			} else {
				out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Bad | RuntimeException | JSONException e) {
			status = 400;
			out = ("400 BAD REQUEST: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split);
			String data = part.substring(split + 4).replaceFirst("\r\n$", "");
			Matcher m = name.matcher(head);
			if (!m.find()) continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) {
				files.put(m.group(1), bytes);
			} else {
				p.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	// ==================================== the check-in API

	private Object api(String method, Map<String, String> p, Map<String, byte[]> files) throws Bad, JSONException {
		User u;
		Area a;
		switch (method) {
		// ---------- accounts and profile
		case "register": {
			String email = p.getOrDefault("email", "");
			if (p.getOrDefault("nickname", "").trim().isEmpty()) return 0;
			if (p.getOrDefault("password", "").length() < 6) return 1;
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return 2;
			if (byEmail(email) != null) return 3;
			if (p.getOrDefault("city", "").trim().isEmpty()) return 4;
			u = newUser(p.get("nickname"));
			u.email = email;
			u.password = p.get("password");
			u.city = p.get("city");
			return account(u);
		}
		case "login": {
			String email = p.getOrDefault("email", "");
			String password = p.getOrDefault("password", "");
			if (email.isEmpty() || password.isEmpty()) return 0;
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return 4;
			u = byEmail(email);
			if (u == null) return 1;
			if (!u.password.equals(password)) return 5;
			return account(u);
		}
		case "guest":
			u = newUser("游客");
			u.nickname += u.id;
			return account(u);
		case "activation":
			devices.add(req(p, "device_id"));
			return 1;
		case "user_info":
			return profile(user(p, "user_id"));
		case "user_info_num": {
			User me = user(p, "user_id");
			return profile(me).put("show_num", count(topics.values(), t -> t.user == me))
					.put("friend_num", me.friends.size()).put("sheik_num", count(areas.values(), x -> sheik(x) == me));
		}
		case "change_user_info": {
			u = user(p, "user_id");
			String url = p.getOrDefault("url", "");
			if (p.getOrDefault("nickname", "").trim().isEmpty()) return 3;
			if (p.getOrDefault("info", "").length() > 140) return 4;
			for (User other : users.values()) {
				if (other != u && !url.isEmpty() && url.equals(other.url)) return 2;
			}
			u.nickname = p.get("nickname");
			u.url = url;
			u.sex = p.getOrDefault("sex", "");
			u.province = p.getOrDefault("province", "");
			u.city = p.getOrDefault("city", "");
			u.info = p.getOrDefault("info", "");
			return 1;
		}
		case "change_user_password":
			u = user(p, "user_id");
			if (!u.password.equals(p.get("old_password"))) return 0;
			u.password = req(p, "new_password");
			return 1;
		case "change_user_mobile":
			user(p, "user_id").mobile = req(p, "mobile");
			return 1;

		// ---------- location and places
		case "around_area_new":
		case "lbs_new": {
			u = user(p, "user_id");
			double[] point = method.equals("lbs_new") ? locate(req(p, "hex")) : point(p);
			if (point == null) return 0;
			u.x = point[0];
			u.y = point[1];
			return nearAreas(u);
		}
		case "hot_area": {
			user(p, "user_id");
			List<Area> list = new ArrayList<Area>(areas.values());
			Collections.reverse(list);
			list.sort(Comparator.comparingInt(x -> -shows(x)));
			JSONArray ja = new JSONArray();
			for (Area x : page(list, 1)) {
				ja.put(o("id", x.id, "area_name", x.name, "address", x.address, "show_num", shows(x), "area_img", ""));
			}
			return ja;
		}
		case "area_find": {
			String name = req(p, "area_name");
			return placeList(filter(areas.values(), x -> x.name.contains(name)));
		}
		case "area_info":
			a = area(p, "area_id");
			return o("id", a.id, "area_name", a.name, "address", a.address, "area_img", "");
		case "area_create":
			u = user(p, "user_id");
			if (u.x == null) throw new Bad("no location of the user");
			a = newArea(req(p, "name"), p.getOrDefault("address", ""), p.getOrDefault("city", ""), u.x, u.y);
			a.tag = p.getOrDefault("tag_name", "");
			return o("id", a.id, "area_name", a.name, "address", a.address, "area_img", "");
		case "area_map":
			a = area(p, "area_id");
			return o("url", "http://maps.social-checkin.example/staticmap?center=" + a.y + "," + a.x + "&zoom="
					+ req(p, "zoom") + "&size=" + req(p, "width") + "x" + req(p, "height"), "zoom", p.get("zoom"));
		case "area_sheik": {
			a = area(p, "area_id");
			User sheik = sheik(a);
			if (sheik == null) throw new Bad("nobody has shown up here");
			return o("id", sheik.id, "sheik_name", sheik.nickname, "sheik_photo_url", "");
		}
		case "sheiks": {
			User me = user(p, "user_id");
			return placeList(filter(areas.values(), x -> sheik(x) == me));
		}
		case "area_topics": {
			Area place = area(p, "area_id");
			return topicList(page(newest(filter(topics.values(), t -> t.area == place)), page(p)));
		}
		case "area_around_topics": {
			Area place = area(p, "area_id");
			return topicList(page(newest(filter(topics.values(), t -> distance(t.area, place.x, place.y) <= RADIUS)), page(p)));
		}

		// ---------- check-ins and albums
		case "topic_send": {
			Topic t = new Topic();
			t.user = user(p, "user_id");
			t.area = area(p, "area_id");
			t.id = next();
			t.content = p.getOrDefault("content", "");
			t.pic = "";
			if (files.containsKey("photo")) {
				t.pic = "topic" + t.id + ".jpg";
				photos.put(t.pic, files.get("photo"));
			}
			t.created = now();
			t.user.lastArea = t.area;
			t.user.lastShow = t.created;
			topics.put(t.id, t);
			return topic(t);
		}
		case "topic_answers": {
			Topic t = topics.get(req(p, "topic_id"));
			if (t == null) throw new Bad("no such topic");
			JSONArray ja = new JSONArray();
			for (Reply r : t.answers) {
				ja.put(o("id", r.id, "content", r.content, "send_user_id", r.from.id, "send_user_name",
						r.from.nickname, "send_user_photo_url", "", "created", r.created));
			}
			return new JSONArray().put(topic(t).put("topic_answer_num", t.answers.size())).put(ja);
		}
		case "topic_answer_send": {
			Topic t = topics.get(req(p, "topic_id"));
			if (t == null) throw new Bad("no such topic");
			Reply r = reply(user(p, "user_id"), t.user, req(p, "content"));
			t.answers.add(r);
			return o("id", r.id, "content", r.content, "created", r.created);
		}
		case "friends_timeline": {
			User me = user(p, "user_id");
			return topicList(page(newest(filter(topics.values(), t -> t.user == me || me.friends.contains(t.user))), page(p)));
		}
		case "user_timeline": {
			User me = user(p, "user_id");
			return topicList(page(newest(filter(topics.values(), t -> t.user == me)), 1));
		}
		case "user_topic_answers": {
			User me = user(p, "user_id");
			JSONArray ja = new JSONArray();
			for (Topic t : newest(filter(topics.values(), x -> x.user == me))) {
				for (Reply r : t.answers) {
					ja.put(o("id", t.id, "content", t.content, "area_id", t.area.id, "area_name", t.area.name,
							"send_user_id", r.from.id, "send_user_name", r.from.nickname, "send_user_photo_url", "",
							"re_created", r.created, "re_content", r.content));
				}
			}
			return ja;
		}
		case "albums": {
			u = user(p, "user_id");
			List<Topic> album = album(u);
			JSONArray ja = new JSONArray();
			if (!album.isEmpty()) {
				ja.put(o("id", u.id, "name", u.nickname + "的露面照片", "photo_id", album.get(0).id, "photo_url",
						album.get(0).pic, "num", album.size()));
			}
			return ja;
		}
		case "photo": {
			Topic t = topics.get(req(p, "photo_id"));
			if (t == null || t.pic.isEmpty()) throw new Bad("no such photo");
			List<Topic> album = album(t.user);
			int i = album.indexOf(t);
			return o("photo_url", t.pic, "front_id", i > 0 ? album.get(i - 1).id : "", "next_id",
					i < album.size() - 1 ? album.get(i + 1).id : "");
		}

		// ---------- people
		case "friends": {
			u = user(p, "user_id");
			List<User> list = new ArrayList<User>(u.friends);
			Collections.reverse(list);
			JSONArray ja = new JSONArray();
			for (User f : page(list, page(p))) {
				ja.put(o("user_id", f.id, "user_name", f.nickname, "user_photo_url", ""));
			}
			return ja;
		}
		case "all_user": {
			User me = user(p, "user_id");
			return people(page(newest(filter(users.values(), x -> x != me)), page(p)), me);
		}
		case "user_find": {
			u = user(p, "user_id");
			String name = req(p, "name");
			return people(filter(users.values(), x -> x.nickname.contains(name)), u);
		}
		case "around_user":
		case "lbs_user": {
			User me = user(p, "user_id");
			double[] point = method.equals("lbs_user") ? locate(req(p, "hex")) : point(p);
			if (point == null) return 0;
			List<User> near = filter(users.values(), x -> x != me && x.x != null && distance(x, point) <= RADIUS);
			near.sort(Comparator.comparingDouble(x -> distance(x, point)));
			JSONArray ja = new JSONArray();
			for (User x : near) {
				ja.put(o("user_id", x.id, "user_name", x.nickname, "user_photo_url", "", "area_id",
						x.lastArea == null ? "" : x.lastArea.id, "area_name", x.lastArea == null ? "" : x.lastArea.name,
						"space", Math.round(distance(x, point)), "created", x.lastShow, "is_friend", friend(me, x)));
			}
			return ja;
		}
		case "friendships_create": {
			u = user(p, "user_id");
			User f = users.get(req(p, "f_id"));
			if (f == u) return -1;
			if (f == null) return 3;
			if (u.friends.contains(f)) return 5;
			for (Request r : requests.values()) {
				if (r.badge == null && r.from == f && r.to == u && r.state == 0) {
					r.state = 1;
					befriend(u, f);
					return 2;
				}
				if (r.badge == null && r.from == u && r.to == f) return r.state == 2 ? 7 : 6;
			}
			request(u, f, null);
			return 1;
		}
		case "friendships_destroy": {
			u = user(p, "user_id");
			User f = user(p, "f_id");
			if (!u.friends.remove(f) | !f.friends.remove(u)) throw new Bad("not friends");
			for (Request r : new ArrayList<Request>(requests.values())) {
				if (r.badge == null && (r.from == u && r.to == f || r.from == f && r.to == u)) requests.remove(r.id);
			}
			return 1;
		}
		case "message_friend_add":
		case "message_badge_apply": {
			u = user(p, "user_id");
			boolean friendRequests = method.equals("message_friend_add");
			JSONArray ja = new JSONArray();
			for (Request r : requests.values()) {
				if (r.to == u && r.state == 0 && (r.badge == null) == friendRequests) {
					ja.put(o("id", r.id, "user_id", r.from.id, "user_name", r.from.nickname, "user_photo_url", ""));
				}
			}
			return ja;
		}
		case "message_friend_reply":
		case "message_badge_reply": {
			Request r = requests.get(req(p, "id"));
			String sort = req(p, "sort");
			if (r == null || r.state != 0 || (r.badge == null) != method.equals("message_friend_reply")
					|| !sort.matches("[01]")) {
				throw new Bad("no such request waiting");
			}
			if (sort.equals("1") && r.badge == null) {
				befriend(r.from, r.to);
			} else if (sort.equals("1")) {
				Holding h = holding(r.badge, r.to);
				if (h == null || holding(r.badge, r.from) != null) throw new Bad("the badge can't move");
				holdings.remove(h);
				hold(r.badge, r.from);
			}
			r.state = sort.equals("1") ? 1 : 2;
			return 1;
		}

		// ---------- messages
		case "message_send": {
			Message m = new Message();
			m.from = user(p, "user_id");
			m.to = user(p, "get_user_id");
			m.content = req(p, "content");
			m.id = next();
			m.created = now();
			messages.put(m.id, m);
			return o("id", m.id, "content", m.content, "created", m.created);
		}
		case "messages": {
			User me = user(p, "user_id");
			JSONArray ja = new JSONArray();
			for (Message m : page(newest(filter(messages.values(), x -> x.to == me)), page(p))) {
				ja.put(o("id", m.id, "send_user_id", m.from.id, "send_user_name", m.from.nickname,
						"send_user_photo_url", "", "content", m.content, "created", m.created, "message_answer_num",
						m.answers.size()));
			}
			return ja;
		}
		case "message_answers": {
			Message m = message(p);
			JSONArray ja = new JSONArray();
			for (Reply r : m.answers) {
				ja.put(o("id", r.id, "message_id", m.id, "send_user_id", r.from.id, "send_user_name", r.from.nickname,
						"send_user_photo_url", "", "get_user_id", r.to.id, "content", r.content, "created", r.created));
			}
			return new JSONArray().put(o("id", m.id, "send_user_id", m.from.id, "send_user_name", m.from.nickname,
					"send_user_photo_url", "", "get_user_id", m.to.id, "content", m.content, "created", m.created,
					"show_type", m.read ? 1 : 0)).put(ja);
		}
		case "message_answer_send": {
			Message m = message(p);
			Reply r = reply(user(p, "user_id"), user(p, "get_user_id"), req(p, "content"));
			m.answers.add(r);
			return o("id", r.id, "content", r.content, "created", r.created);
		}
		case "message_new_check": {
			User me = user(p, "user_id");
			return count(messages.values(), m -> m.to == me && !m.read);
		}
		case "message_read":
			message(p).read = true;
			return 1;

		// ---------- badges and coupons
		case "shop_badges": {
			a = area(p, "area_id");
			JSONArray ja = new JSONArray();
			for (Badge b : a.badges) {
				ja.put(o("id", b.id, "title", b.title, "photo_url", badgePhoto(b), "num", b.num));
			}
			return ja;
		}
		case "have_shop_badge": {
			User me = user(p, "user_id");
			Area shop = area(p, "area_id");
			return count(holdings, h -> h.user == me && h.badge.shop == shop) > 0 ? 1 : 0;
		}
		case "badges": {
			Badge b = badge(p);
			u = user(p, "user_id");
			String today = now();
			JSONObject jo = badgeDetail(b).put("shop_sort", b.shop.sort).put("shop_tel", b.shop.tel)
					.put("shop_address", b.shop.address)
					.put("active", b.start.compareTo(today) <= 0 && today.compareTo(b.end) <= 0 ? 1 : 0);
			JSONArray ja = new JSONArray();
			for (Holding h : holdings) {
				if (h.badge == b) {
					ja.put(o("user_id", h.user.id, "user_name", h.user.nickname, "user_photo_url", "", "is_friend",
							friend(u, h.user)));
				}
			}
			return new JSONArray().put(jo).put(ja);
		}
		case "apply_badge": {
			u = user(p, "user_id");
			User holder = users.get(req(p, "other_user_id"));
			Badge b = badges.get(req(p, "badge_id"));
			if (b == null || holder == null || holding(b, holder) == null) return 3;
			if (holding(b, u) != null) return 4;
			for (Request r : requests.values()) {
				if (r.badge == b && r.from == u && r.to == holder && r.state == 0) return 5;
			}
			request(u, holder, b);
			return 1;
		}
		case "in_badge": {
			Badge b = badge(p);
			u = user(p, "user_id");
			if (b.num <= 0 || holding(b, u) != null) return NONE_LEFT;
			b.num--;
			b.drawn++;
			hold(b, u);
			return 1;
		}
		case "use_badge": {
			Holding h = holding(badge(p), user(p, "user_id"));
			if (h == null) return NONE_LEFT;
			holdings.remove(h);
			return 1;
		}
		case "user_badges": {
			User owner = user(p, "user_id");
			User other = user(p, "other_user_id");
			JSONArray ja = new JSONArray();
			for (Holding h : newest(filter(holdings, x -> x.user == owner))) {
				ja.put(o("id", h.badge.id, "title", h.badge.title, "photo_url", badgePhoto(h.badge), "shop_id",
						h.badge.shop.id, "shop_title", h.badge.shop.name, "is_friend", friend(owner, other)));
			}
			return ja;
		}
		case "user_badge": {
			u = user(p, "user_id");
			User other = user(p, "other_user_id");
			List<Holding> held = newest(filter(holdings, h -> h.user == other));
			if (held.isEmpty()) throw new Bad("no badge");
			Badge b = held.get(0).badge;
			return badgeDetail(b).put("shop_id", b.shop.id).put("shop_title", b.shop.name).put("is_friend",
					friend(u, other));
		}
		case "transfer_badge_page": {
			Badge b = badge(p);
			return o("id", b.id, "title", b.title);
		}
		case "transfer_badge": {
			Badge b = badge(p);
			Holding h = holding(b, user(p, "user_id"));
			User to = user(p, "attach_user_id");
			if (h == null || holding(b, to) != null) throw new Bad("the badge can't move");
			holdings.remove(h);
			hold(b, to);
			return 1;
		}
		case "badge_num": {
			User me = user(p, "user_id");
			return count(holdings, h -> h.user == me);
		}
		case "area_coupons": {
			a = area(p, "area_id");
			JSONArray ja = new JSONArray();
			for (Coupon c : a.coupons) {
				ja.put(o("id", c.id, "title", c.title, "num", c.num));
			}
			return ja;
		}
		case "coupon": {
			Coupon c = coupon(p);
			return o("title", c.title, "content", c.content, "photo_url", couponPhoto(c), "num", c.num);
		}
		case "get_coupon": {
			Coupon c = coupon(p);
			req(p, "mobile");
			if (c.num <= 0) throw new Bad("none left");
			c.num--;
			return 1;
		}

		// ---------- Sina binding
		case "synchronization_setting": {
			u = user(p, "user_id");
			String source = req(p, "source");
			String token = req(p, "oauth_token");
			String secret = req(p, "oauth_token_secret");
			bindings.values().removeIf(b -> b[1].equals(source) && b[2].equals(token));
			bindings.put(u.id + "/" + source, new String[] { u.id, source, token, secret });
			return "200 OK";
		}
		case "un_synchronization":
			if (bindings.remove(user(p, "user_id").id + "/" + req(p, "source")) == null) throw new Bad("not bound");
			return "200 OK";
		default:
			return null;
		}
	}

	/** the XML answers of the Sina binding */
	private Object xml(String method, Map<String, String> p) throws Bad {
		switch (method) {
		case "get_synchronization": {
			String[] b = bindings.get(user(p, "user_id").id + "/" + req(p, "source"));
			if (b == null) return "<synchronization><user_id></user_id></synchronization>";
			return "<synchronization>" + tag("user_id", b[0]) + tag("source", b[1]) + tag("source_id", "")
					+ tag("oauth_token", b[2]) + tag("oauth_token_secret", b[3]) + "</synchronization>";
		}
		case "synchronization_login":
			for (String[] b : bindings.values()) {
				if (b[2].equals(p.get("oauth_token")) && b[3].equals(p.get("oauth_token_secret"))) {
					return userXml(users.get(b[0]));
				}
			}
			return "<user></user>";
		case "register": {
			User u = newUser(req(p, "nickname"));
			u.sex = p.getOrDefault("sex", "");
			u.province = p.getOrDefault("province", "");
			u.city = p.getOrDefault("city", "");
			return userXml(u);
		}
		default:
			return null;
		}
	}

	/** Sina's own host: the authorization page with the request token's code, and the provinces */
	private Object sina(String path, Map<String, String> p) throws JSONException {
		// Under OAuth 1.0, Sina's real authorize page first asks the user to sign in and allow
		// access before it shows a code. This stub skips both steps. It at once shows the code
		// that RequestToken.verifierOf gives for the oauth_token, or a failure text when it gives
		// null.
		if (path.equals("/oauth/authorize")) {
			String code = RequestToken.verifierOf(p.get("oauth_token"));
			return "<html><body>" + (code == null ? "<p>授权失败：无效的请求</p>"
					: "<font size=\"4\"><b>获取到授权码：" + code + "</b></font>") + "</body></html>";
		}
		if (path.equals("/provinces.xml")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><provinces>");
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject pr = provinces.getJSONObject(i);
				sb.append("<province id=\"").append(pr.getString("id")).append("\" name=\"").append(pr.getString("name"))
						.append("\">");
				JSONArray cities = pr.getJSONArray("cities");
				for (int j = 0; j < cities.length(); j++) {
					JSONObject c = cities.getJSONObject(j);
					sb.append("<city id=\"").append(c.getString("id")).append("\" name=\"").append(c.getString("name"))
							.append("\"/>");
				}
				sb.append("</province>");
			}
			return sb.append("</provinces>").toString();
		}
		return null;
	}

	// ==================================== state

	private String next() {
		return String.valueOf(++seq);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private User newUser(String nickname) {
		User u = new User();
		u.id = next();
		u.nickname = nickname;
		u.created = now();
		users.put(u.id, u);
		return u;
	}

	private Area newArea(String name, String address, String city, double x, double y) {
		Area a = new Area();
		a.id = next();
		a.name = name;
		a.address = address;
		a.city = city;
		a.x = x;
		a.y = y;
		areas.put(a.id, a);
		return a;
	}

	private Reply reply(User from, User to, String content) {
		Reply r = new Reply();
		r.id = next();
		r.from = from;
		r.to = to;
		r.content = content;
		r.created = now();
		return r;
	}

	private void request(User from, User to, Badge badge) {
		Request r = new Request();
		r.id = next();
		r.from = from;
		r.to = to;
		r.badge = badge;
		requests.put(r.id, r);
	}

	private static void befriend(User a, User b) {
		a.friends.add(b);
		b.friends.add(a);
	}

	private void hold(Badge b, User u) {
		Holding h = new Holding();
		h.badge = b;
		h.user = u;
		holdings.add(h);
	}

	private Holding holding(Badge b, User u) {
		for (Holding h : holdings) {
			if (h.badge == b && h.user == u) return h;
		}
		return null;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (email.equalsIgnoreCase(u.email)) return u;
		}
		return null;
	}

	private int shows(Area a) {
		return count(topics.values(), t -> t.area == a);
	}

	/** the user with the most shows at the place, or null */
	private User sheik(Area a) {
		Map<User, Integer> shows = new HashMap<User, Integer>();
		User best = null;
		for (Topic t : topics.values()) {
			if (t.area != a) continue;
			shows.merge(t.user, 1, Integer::sum);
			if (best == null || shows.get(t.user) > shows.get(best)) best = t.user;
		}
		return best;
	}

	private List<Topic> album(User u) {
		return newest(filter(topics.values(), t -> t.user == u && !t.pic.isEmpty()));
	}

	/**
	 * The point of a location string of the location library (the hex of
	 * "dev=..;cells=mcc,mnc,lac,cid|..;aps=bssid,level|..;gps=lat,lon"): its GPS fix, which is
	 * remembered for its cells and access points, or else a point remembered for one of them.
	 */
	private double[] locate(String hex) throws Bad {
		if (!hex.matches("([0-9a-fA-F]{2})+")) throw new Bad("hex");
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Map<String, String> record = new HashMap<String, String>();
		for (String field : new String(bytes, StandardCharsets.UTF_8).split(";")) {
			int eq = field.indexOf('=');
			if (eq > 0) record.put(field.substring(0, eq), field.substring(eq + 1));
		}
		List<String> keys = new ArrayList<String>();
		for (String cell : record.getOrDefault("cells", "").split("\\|")) {
			if (!cell.isEmpty()) keys.add("cell " + cell);
		}
		for (String ap : record.getOrDefault("aps", "").split("\\|")) {
			if (!ap.isEmpty()) keys.add("ap " + ap.split(",")[0]);
		}
		String[] gps = record.getOrDefault("gps", "").split(",");
		if (gps.length == 2) {
			double[] point = { Double.parseDouble(gps[1]), Double.parseDouble(gps[0]) };
			for (String key : keys) {
				seen.put(key, point);
			}
			return point;
		}
		for (String key : keys) {
			if (seen.containsKey(key)) return seen.get(key);
		}
		return null;
	}

	private static double[] point(Map<String, String> p) {
		try {
			return new double[] { Double.parseDouble(p.get("x")), Double.parseDouble(p.get("y")) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** metres between two points, x the longitude and y the latitude */
	private static double metres(double x1, double y1, double x2, double y2) {
		double dx = (x1 - x2) * 111320 * Math.cos(Math.toRadians((y1 + y2) / 2));
		double dy = (y1 - y2) * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static double distance(Area a, double x, double y) {
		return metres(a.x, a.y, x, y);
	}

	private static double distance(User u, double[] point) {
		return metres(u.x, u.y, point[0], point[1]);
	}

	// ==================================== answers

	private JSONArray nearAreas(User u) throws JSONException {
		List<Area> near = filter(areas.values(), x -> distance(x, u.x, u.y) <= RADIUS);
		near.sort(Comparator.comparingDouble(x -> distance(x, u.x, u.y)));
		JSONArray ja = new JSONArray();
		for (Area a : near) {
			JSONArray coupon = new JSONArray();
			for (Badge b : a.badges) {
				coupon.put(o("bid", b.id, "sort", "badge"));
			}
			for (Coupon c : a.coupons) {
				coupon.put(o("bid", c.id, "sort", "coupon"));
			}
			JSONArray held = new JSONArray();
			for (Holding h : holdings) {
				if (h.user == u && h.badge.shop == a) held.put(o("badge_id", h.badge.id));
			}
			ja.put(o("id", a.id, "area_name", a.name, "address", a.address, "show_num", shows(a), "space",
					Math.round(distance(a, u.x, u.y)), "area_img", "", "coupon", coupon, "badge",
					o("have", held.length() > 0 ? 1 : 0, "user_badges", held)));
		}
		return ja;
	}

	private JSONArray placeList(List<Area> list) throws JSONException {
		JSONArray ja = new JSONArray();
		for (Area a : list) {
			ja.put(o("area_id", a.id, "area_img", "", "area_name", a.name, "address", a.address, "show_num", shows(a)));
		}
		return ja;
	}

	private static JSONObject topic(Topic t) throws JSONException {
		return o("id", t.id, "content", t.content, "pic_url", t.pic, "area_id", t.area.id, "area_name", t.area.name,
				"user_id", t.user.id, "user_name", t.user.nickname, "user_photo_url", "", "created", t.created,
				"show_type", t.pic.isEmpty() ? 0 : 1, "have_answer", t.answers.isEmpty() ? 0 : 1);
	}

	private static JSONArray topicList(List<Topic> list) throws JSONException {
		JSONArray ja = new JSONArray();
		for (Topic t : list) {
			ja.put(topic(t));
		}
		return ja;
	}

	private static JSONArray people(List<User> list, User asker) throws JSONException {
		JSONArray ja = new JSONArray();
		for (User x : list) {
			ja.put(o("user_id", x.id, "user_name", x.nickname, "photo_url", "", "is_friend", friend(asker, x)));
		}
		return ja;
	}

	private static JSONObject account(User u) throws JSONException {
		return o("id", u.id, "nickname", u.nickname, "email", u.email, "city", u.city, "created", u.created,
				"photo_url", "");
	}

	private static JSONObject profile(User u) throws JSONException {
		return o("id", u.id, "nickname", u.nickname, "photo_url", "", "sex", u.sex, "province", u.province, "city",
				u.city, "url", u.url, "email", u.email, "info", u.info);
	}

	private static String userXml(User u) {
		return "<user>" + tag("id", u.id) + tag("nickname", u.nickname) + tag("email", u.email) + tag("city", u.city)
				+ tag("created", u.created) + tag("photo_url", "") + "</user>";
	}

	private static String tag(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	/** the fields that the badges and user_badge answers share */
	private JSONObject badgeDetail(Badge b) throws JSONException {
		return o("id", b.id, "title", b.title, "photo_url", badgePhoto(b), "info", b.info, "num", b.num, "draw_num",
				b.drawn, "show_num", shows(b.shop), "star_time", b.start, "end_time", b.end, "condition", b.condition);
	}

	/** the photo_url names given for badges and coupons */
	private Set<String> shopPictures() {
		Set<String> names = new HashSet<String>();
		for (Badge b : badges.values()) {
			names.add(badgePhoto(b));
		}
		for (Coupon c : coupons.values()) {
			names.add(couponPhoto(c));
		}
		return names;
	}

	private static String couponPhoto(Coupon c) {
		return "coupon" + c.id + ".png";
	}

	private static String badgePhoto(Badge b) {
		return "badge" + b.id + ".png";
	}

	private static int friend(User a, User b) {
		return a.friends.contains(b) ? 1 : 0;
	}

	// ==================================== helpers

	private static JSONObject o(Object... pairs) throws JSONException {
		JSONObject jo = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			jo.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		}
		return jo;
	}

	private static String req(Map<String, String> p, String name) throws Bad {
		String value = p.get(name);
		if (value == null || value.isEmpty()) throw new Bad("missing " + name);
		return value;
	}

	private User user(Map<String, String> p, String name) throws Bad {
		User u = users.get(req(p, name));
		if (u == null) throw new Bad("no such user " + p.get(name));
		return u;
	}

	private Area area(Map<String, String> p, String name) throws Bad {
		Area a = areas.get(req(p, name));
		if (a == null) throw new Bad("no such place " + p.get(name));
		return a;
	}

	private Badge badge(Map<String, String> p) throws Bad {
		Badge b = badges.get(req(p, "badge_id"));
		if (b == null) throw new Bad("no such badge");
		return b;
	}

	private Coupon coupon(Map<String, String> p) throws Bad {
		Coupon c = coupons.get(req(p, "coupon_id"));
		if (c == null) throw new Bad("no such coupon");
		return c;
	}

	private Message message(Map<String, String> p) throws Bad {
		Message m = messages.get(p.containsKey("message_id") ? p.get("message_id") : req(p, "id"));
		if (m == null) throw new Bad("no such message");
		return m;
	}

	private static int page(Map<String, String> p) {
		try {
			return Math.max(1, Integer.parseInt(p.get("page")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** page n (from 1) of a list */
	private static <T> List<T> page(List<T> list, int n) {
		int from = Math.min(list.size(), (n - 1) * PAGE_SIZE);
		return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
	}

	/** things kept in the order they were made, newest first */
	private static <T> List<T> newest(List<T> list) {
		Collections.reverse(list);
		return list;
	}

	private static <T> List<T> filter(Iterable<T> all, Predicate<T> keep) {
		List<T> list = new ArrayList<T>();
		for (T t : all) {
			if (keep.test(t)) list.add(t);
		}
		return list;
	}

	private static <T> int count(Iterable<T> all, Predicate<T> keep) {
		return filter(all, keep).size();
	}
}
