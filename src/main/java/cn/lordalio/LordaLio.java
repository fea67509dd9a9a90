/*
 * Keeps one signed-in user's profile and a set of named tables of server data, and drives the
 * calls that refresh them. Profile fields are stored in a "user" file with fixed-order writeUTF
 * records. Every other result is flattened into a String[][] and passed through dataSave, which
 * puts it in the in-memory table and writes a file of the same name under DATAPATH; pages read it
 * back with dataSize and dataGet. Throttled fetchers run on new threads and call back into the
 * page through ins.sys only if that page is still current. The other calls run on the caller's
 * thread, and the last group talks to a social sync service directly over HttpURLConnection.
 */
package cn.lordalio;

import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import cn.lordalio.api.APIResult;
import cn.lordalio.api.LordaLioAPI;
import cn.lordalio.util.StreamTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LordaLio {
	
	/**
	 * HTTP method names passed to setRequestMethod by getResult, getRegisterInfo, getStatus and
	 * getProvinceCity.
	 */
	private static final String GET = "GET";
	private static final String POST = "POST";
	
	/**
	 * getImage, getImages and getAlbumsImage each prepend one of these bases to an image name
	 * taken from server data.
	 */
	private static final String PHOTO_BASE = "http://a.photo-cdn.example/";
	private static final String PHOTO_BASES = "http://s.photo-cdn.example/";
	private static final String ALBUMS_BASE = "http://p.photo-cdn.example/";
	
	/**
	 * App-private files directory plus a trailing slash; every cache file name is appended to it.
	 * Only the three activity constructors set it, so the no-argument and Map constructors leave
	 * it null.
	 */
	private String DATAPATH;
	public boolean isGuest = false;
	/**
	 * Profile fields. user_id is the key sent with almost every API call. The fifteen fields from
	 * user_id to sheik_num are persisted by userSave in this order; x, y and hex are not
	 * persisted.
	 */
	public String user_id = "";
	public String id = "";
	public String nickname = "";
	public String photo_url = "";
	public String sex = "";
	public String province = "";
	public String city = "";
	public String url = "";
	public String email = "";
	public String password = "";
	public String created = "";
	public String info = "";
	public String show_num = "";
	public String friend_num = "";
	public String sheik_num = "";
	/**
	 * Last coordinates passed to location(), read later by the around_user thread; hex is set by
	 * lbs() and read by lbs_user.
	 */
	public String x = "";
	public String y = "";
	public String hex = "";
	
	/**
	 * In-memory cache: the key is a data name that also serves as its file name, and the value
	 * holds rows of string columns whose meaning is fixed by the method that fills that name.
	 * Hashtable rejects null keys and values, which shapes how empty data is handled in dataLoad
	 * and dataSave.
	 */
	private Hashtable<String, String[][]> table = new Hashtable<String, String[][]>();
	
	/**
	 * Page that most recently asked for data. Background fetches compare their own pageurl with it
	 * before running the callback, so a result that arrives after the user has moved to another
	 * page only updates the cache.
	 */
	private String currentURL = "";
	
	private String locationURL = "";
	
	// API
	private LordaLioAPI api;
	
	/**
	 * Target for alerts, toasts, page callbacks and back(); only the LordaLioActivity constructor
	 * assigns ins, and sina and around are only stored.
	 */
	private LordaLioActivity ins;
	private SinaLoginActivity sina;
	private AroundAreaActivity around;
	
	public boolean isGuest() {
		return isGuest;
	}

	public void setGuest(boolean isGuest) {
		this.isGuest = isGuest;
	}
	
	public void setLocationURL(String locationURL) {
		this.locationURL = locationURL;
	}
	/**
	 * Leaves api, DATAPATH and ins unset, so no API, cache or UI method can be used on an instance
	 * built this way.
	 */
	public LordaLio() {}
	
	// 用户数据
	public LordaLio(LordaLioActivity ins) {
		this.ins = ins;
		// getFilesDir returns the app's private directory; the '/' lets file names be concatenated
		// directly.
		this.DATAPATH = ins.getFilesDir().getPath() + '/';
		api = new LordaLioAPI();
		
		// Profile load comes first so user_id is available before anything else runs.
		userLoad();
		
		// Only these six names are preloaded from disk; every other table appears only after its
		// fetch method has saved it.
		dataLoad("hot_area");
		dataLoad("friends");
		dataLoad("user_timeline");
		dataLoad("user_topic_answers");
		dataLoad("sheiks");
		dataLoad("messages");
	}
	/**
	 * Builds a profile from the map returned by getRegisterInfo. All six keys must be present,
	 * because toString on a missing key's null throws NullPointerException. The map's "id" goes
	 * into user_id, not id. No cache or API is set up.
	 */
	public LordaLio(Map map) {
		this.user_id = map.get("id").toString();
		this.nickname = map.get("nickname").toString();
		this.city = map.get("city").toString();
		this.created = map.get("created").toString();
		this.photo_url = map.get("photo_url").toString();
		this.email= map.get("email").toString();
	}
	/**
	 * Same start-up sequence as the LordaLioActivity constructor, but ins stays null.
	 */
	public LordaLio(SinaLoginActivity sina) {
		this.sina = sina;
		this.DATAPATH = sina.getFilesDir().getPath() + '/';
		api = new LordaLioAPI();
		
		userLoad();
		
		dataLoad("hot_area");
		dataLoad("friends");
		dataLoad("user_timeline");
		dataLoad("user_topic_answers");
		dataLoad("sheiks");
		dataLoad("messages");
	}
	/**
	 * Same start-up sequence as the LordaLioActivity constructor, but ins stays null.
	 */
	public LordaLio(AroundAreaActivity around) {
		this.around = around;
		this.DATAPATH = around.getFilesDir().getPath() + '/';
		api = new LordaLioAPI();
		
		userLoad();
		
		dataLoad("hot_area");
		dataLoad("friends");
		dataLoad("user_timeline");
		dataLoad("user_topic_answers");
		dataLoad("sheiks");
		dataLoad("messages");
	}
	// 写用户数据
	public void userSave() {
		try {
			// Overwrites the whole "user" file each time. userLoad must read the fields in exactly
			// this order, so a new field has to be appended in both methods at the same position.
			File file = new File(DATAPATH + "user");
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			
			// writeUTF writes a two-byte length followed by modified UTF-8, so each value is
			// limited to 65535 encoded bytes.
			dos.writeUTF(user_id);
			dos.writeUTF(id);
			dos.writeUTF(nickname);
			dos.writeUTF(photo_url);
			dos.writeUTF(sex);
			dos.writeUTF(province);
			dos.writeUTF(city);
			dos.writeUTF(url);
			dos.writeUTF(email);
			dos.writeUTF(password);
			dos.writeUTF(created);
			dos.writeUTF(info);
			dos.writeUTF(show_num);
			dos.writeUTF(friend_num);
			dos.writeUTF(sheik_num);
			
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 读用户数据
	private void userLoad() {
		try {
			// On first run the file does not exist: FileNotFoundException is printed and every
			// field keeps its "" default. A shorter file stops with EOFException, leaving the
			// fields read so far set and the rest unchanged.
			File file = new File(DATAPATH + "user");
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			
			user_id = dis.readUTF();
			id = dis.readUTF();
			nickname = dis.readUTF();
			photo_url = dis.readUTF();
			sex = dis.readUTF();
			province = dis.readUTF();
			city = dis.readUTF();
			url = dis.readUTF();
			email = dis.readUTF();
			password = dis.readUTF();
			created = dis.readUTF();
			info = dis.readUTF();
			show_num = dis.readUTF();
			friend_num = dis.readUTF();
			sheik_num = dis.readUTF();
			
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 清除用户数据
	public void userClear() {
		// Blanks every persisted profile field and writes the empty record, so the next userLoad
		// cannot restore the previous user. Cached tables are untouched; dataClear handles those.
		user_id = "";
		id = "";
		nickname = "";
		photo_url = "";
		sex = "";
		province = "";
		city = "";
		url = "";
		email = "";
		password = "";
		created = "";
		info = "";
		show_num = "";
		friend_num = "";
		sheik_num = "";
		userSave();
	}
	
	// 读数据
	private void dataLoad(String name) {
		// File layout is written by dataSave: an int row count, then for each row an int column
		// count followed by that many UTF strings.
		DataInputStream dis = null;
		try {
			String[][] obj = null;
			File file = new File(DATAPATH + name);
			dis = new DataInputStream(new FileInputStream(file));
			
			int size = dis.readInt();
			// With a count of 0, obj stays null and Hashtable.put then throws
			// NullPointerException, which the catch absorbs. The name therefore stays absent from
			// table and dataSize reports 0 for it.
			if (size > 0) {
				obj = new String[size][];
				int rowsize = 0;
				for (int i = 0; i < size; i++) {
					// A row length of 0 yields an empty row, matching what dataSave writes for
					// null or empty rows.
					rowsize = dis.readInt();
					obj[i] = new String[rowsize];
					for (int j = 0; j < rowsize; j++) obj[i][j] = dis.readUTF();
				}
			}
			
			dis.close();
			
			table.put(name, obj);
		} catch (Exception e) {
			e.printStackTrace();
			// The stream is also closed on failure, such as a truncated file raising EOFException,
			// so the descriptor is released.
			try {
				if (dis != null) dis.close();
			} catch (IOException ce) {
			}
		}
	}
	
	// 写数据
	public void dataSave(String name, String[][] value) {
		// The table is updated before the file is written, so memory holds the new value even if
		// the write fails. value must not be null, because Hashtable.put throws outside the try.
		table.put(name, value);
		
		try {
			File file = new File(DATAPATH + name);
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			
			// Example: {{"a","b"},{}} is written as 2, then 2 "a" "b", then 0. An empty value is
			// written as a lone 0, which dataLoad turns back into an absent entry.
			if (value != null && value.length > 0) {
				dos.writeInt(value.length);
				String[] row;
				for (int i = 0; i < value.length; i++) {
					row = value[i];
					if (row != null && row.length > 0) {
						dos.writeInt(row.length);
						// Every cell must be non-null, because writeUTF cannot write null; several
						// fetchers pad rows with "" for this reason.
						for (int j = 0; j < row.length; j++) dos.writeUTF(row[j]);
					}
					else dos.writeInt(0);
				}
			}
			else dos.writeInt(0);
			
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 清除数据
	public void dataClear() {
		Set<String> keySet = table.keySet();
		// Takes a snapshot of the keys so each dataSave put happens outside any iteration over the
		// live key set. Each known name is rewritten with zero rows, and its file then holds a
		// single 0. Names that were never loaded or saved keep their files.
		String[] keys = keySet.toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) dataSave(keys[i], new String[0][]);
	}
	
	// API
	public void location(String x, String y) {
		// Stores the coordinates for later around_user calls, then fetches nearby areas
		// synchronously on the caller's thread.
		this.x = x;
		this.y = y;
		around_area(x, y);
	}
	
	/**
	 * Time in milliseconds of the last started request; 0 means never. Each throttled fetcher
	 * below has its own field of this kind.
	 */
	private long user_info_num_time = 0;
   public void user_info_num(final String pageurl, final String callback, long TIME_DIS) {
       // Set even when the request is throttled, so a callback from a request already running
       // still fires if it belongs to this page.
       currentURL = pageurl;
       long ct = System.currentTimeMillis();
       // Throttle check. With TIME_DIS 60000, a first call at time 1000 runs. A call at 30000 is
       // skipped because 29000 < 60000, and a call at 61000 runs again. Passing 0 always runs.
       if(user_info_num_time == 0 || ct - user_info_num_time >= TIME_DIS) {
           // Stamped before the request, so a failed request still blocks retries for the full
           // TIME_DIS.
           user_info_num_time = ct;
           new Thread() {
               public void run() {
                   // Runs on a new thread and reads user_id when the request is made, not when it
                   // is scheduled.
                   APIResult result = api.user_info_num(user_id);
                   if(result.isSuccess()) {
                       try {
                           // Fields are assigned one by one. If a key is missing, getString throws
                           // partway, so earlier fields hold the new values while userSave and the
                           // callback are skipped.
                           JSONObject object=new JSONObject(result.result);
                           id=object.getString("id");
                           nickname=object.getString("nickname");
                           photo_url=object.getString("photo_url");
                           sex=object.getString("sex");
                           province=object.getString("province");
                           city=object.getString("city");
                           url=object.getString("url");
                           email=object.getString("email");
                           info=object.getString("info");
                           show_num=object.getString("show_num");
                           friend_num=object.getString("friend_num");
                           sheik_num=object.getString("sheik_num");
                           userSave();
                           // ins.sys.callback runs the callback for the page only if that page is
                           // still current.
                           if(pageurl.equals(currentURL)) ins.sys.callback(callback);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }
           }.start();
       }
   }
	/**
	 * hot_area rows: 0 id, 1 area_name, 2 address, 3 show_num, 4 area_img.
	 */
	private long hot_area_time = 0;
	public void hot_area(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(hot_area_time == 0 || ct - hot_area_time >= TIME_DIS) {
			hot_area_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.hot_area(user_id);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							// An empty array saves nothing and fires no callback, so the previous
							// cached rows stay visible.
							if(size > 0) {
								JSONObject json;
								String[][] hot_area = new String[size][5];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									hot_area[i][0] = json.getString("id");
                                    hot_area[i][1] = json.getString("area_name");
                                    hot_area[i][2] = json.getString("address");
                                    hot_area[i][3] = json.getString("show_num");
                                    hot_area[i][4] = json.getString("area_img");
								}
								dataSave("hot_area", hot_area);
								// Runs after dataSave, so the page's callback reads the fresh
								// rows.
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	
	private long friends_time = 0;
	/**
	 * Each page replaces the whole "friends" table; pages are not appended. Rows: 0 user_id, 1
	 * user_name, 2 user_photo_url.
	 */
	public void friends(final String pageurl, final String callback, long TIME_DIS, final int page) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(friends_time == 0 || ct - friends_time >= TIME_DIS) {
			friends_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.friends(user_id, page);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] friends = new String[size][3];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									friends[i][0] = json.getString("user_id");
									friends[i][1] = json.getString("user_name");
									friends[i][2] = json.getString("user_photo_url");
                                }
								dataSave("friends", friends);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	

	
	/**
	 * First-page shortcut.
	 */
	public void friends(String pageurl, String callback, long TIME_DIS) {
		friends(pageurl, callback, TIME_DIS, 1);
	}
	
	private long friends_timeline_time = 0;
	/**
	 * Not preloaded by the constructors, so "friends_timeline" is absent until this succeeds once.
	 * Rows: id, content, pic_url, area_id, area_name, user_id, user_name, user_photo_url, created,
	 * show_type.
	 */
	public void friends_timeline(final String pageurl, final String callback, long TIME_DIS, final int page) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(friends_timeline_time == 0 || ct - friends_timeline_time >= TIME_DIS) {
			friends_timeline_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.friends_timeline(user_id, page);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							
							if(size > 0) {
								JSONObject json;
								String[][] friends_timeline = new String[size][10];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									friends_timeline[i][0] = json.getString("id");
									friends_timeline[i][1] = json.getString("content");
									friends_timeline[i][2] = json.getString("pic_url");
									friends_timeline[i][3] = json.getString("area_id");
									friends_timeline[i][4] = json.getString("area_name");
									friends_timeline[i][5] = json.getString("user_id");
									friends_timeline[i][6] = json.getString("user_name");
									friends_timeline[i][7] = json.getString("user_photo_url");
									friends_timeline[i][8] = json.getString("created");
									friends_timeline[i][9] = json.getString("show_type");
								}
								dataSave("friends_timeline", friends_timeline);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	/**
	 * First-page shortcut.
	 */
	public void friends_timeline(String pageurl, String callback, long TIME_DIS) {
		friends_timeline(pageurl, callback, TIME_DIS, 1);
	}
	
	private long user_timeline_time = 0;
	/**
	 * user_timeline keeps the same ten fields as friends_timeline in a different order: created
	 * and show_type sit at 6 and 7, and user_name and user_photo_url at 8 and 9.
	 */
	public void user_timeline(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(user_timeline_time == 0 || ct - user_timeline_time >= TIME_DIS) {
			user_timeline_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.user_timeline(user_id);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] user_timeline = new String[size][10];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									user_timeline[i][0] = json.getString("id");
									user_timeline[i][1] = json.getString("content");
									user_timeline[i][2] = json.getString("pic_url");
									user_timeline[i][3] = json.getString("area_id");
									user_timeline[i][4] = json.getString("area_name");
									user_timeline[i][5] = json.getString("user_id");
									user_timeline[i][6] = json.getString("created");
									user_timeline[i][7] = json.getString("show_type");
		
									user_timeline[i][8] = json.getString("user_name");
									user_timeline[i][9] = json.getString("user_photo_url");
								}
								dataSave("user_timeline", user_timeline);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	private long user_topic_answers_time = 0;
	/**
	 * Rows: 0 id, 1 content, 2 area_id, 3 area_name, 4–6 sender id, name and photo, 7 re_created,
	 * 8 re_content.
	 */
	public void user_topic_answers(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(user_topic_answers_time == 0 || ct - user_topic_answers_time >= TIME_DIS) {
			user_topic_answers_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.user_topic_answers(user_id);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] user_topic_answers = new String[size][9];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									user_topic_answers[i][0] = json.getString("id");
									user_topic_answers[i][1] = json.getString("content");
									user_topic_answers[i][2] = json.getString("area_id");
									user_topic_answers[i][3] = json.getString("area_name");
									user_topic_answers[i][4] = json.getString("send_user_id");
									user_topic_answers[i][5] = json.getString("send_user_name");
									user_topic_answers[i][6] = json.getString("send_user_photo_url");
									user_topic_answers[i][7] = json.getString("re_created");
									user_topic_answers[i][8] = json.getString("re_content");
								}
								dataSave("user_topic_answers", user_topic_answers);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	private long sheiks_time = 0;
	/**
	 * The columns begin with area_id and put area_img second, unlike hot_area: 0 area_id, 1
	 * area_img, 2 area_name, 3 address, 4 show_num.
	 */
	public void sheiks(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(sheiks_time == 0 || ct - sheiks_time >= TIME_DIS) {
			sheiks_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.sheiks(user_id);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] sheiks = new String[size][5];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									sheiks[i][0] = json.getString("area_id");
									sheiks[i][1] = json.getString("area_img");
									sheiks[i][2] = json.getString("area_name");
									sheiks[i][3] = json.getString("address");
									sheiks[i][4] = json.getString("show_num");
								}
								dataSave("sheiks", sheiks);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	private long messages_time = 0;
	/**
	 * Rows: 0 id, 1–3 sender id, name and photo, 4 content, 5 created, 6 message_answer_num. Each
	 * page replaces the table.
	 */
	public void messages(final String pageurl, final String callback, long TIME_DIS, final int page) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(messages_time == 0 || ct - messages_time >= TIME_DIS) {
			messages_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.messages(user_id, page);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] messages = new String[size][7];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									messages[i][0] = json.getString("id");
									messages[i][1] = json.getString("send_user_id");
									messages[i][2] = json.getString("send_user_name");
									messages[i][3] = json.getString("send_user_photo_url");
									messages[i][4] = json.getString("content");
									messages[i][5] = json.getString("created");
									messages[i][6] = json.getString("message_answer_num");
								}
								dataSave("messages", messages);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	/**
	 * First-page shortcut.
	 */
	public void messages(String pageurl, String callback, long TIME_DIS) {
		messages(pageurl, callback, TIME_DIS, 1);
	}
	private long all_user_time = 0;
	/**
	 * Rows: 0 user_id, 1 user_name, 2 photo_url, 3 is_friend. Not preloaded at start-up.
	 */
	public void all_user(final String pageurl, final String callback, long TIME_DIS, final int page) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(all_user_time == 0 || ct - all_user_time >= TIME_DIS) {
			all_user_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.all_user(user_id, page);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] all_user = new String[size][4];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									all_user[i][0] = json.getString("user_id");
									all_user[i][1] = json.getString("user_name");
									all_user[i][2] = json.getString("photo_url");
									all_user[i][3] = json.getString("is_friend");
								}
								dataSave("all_user", all_user);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	private long albums_time = 0;
	/**
	 * Rows: 0 id, 1 name, 2 photo_id, 3 photo_url, 4 num. Not preloaded at start-up.
	 */
	public void albums(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(albums_time == 0 || ct - albums_time >= TIME_DIS) {
			albums_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.albums(user_id);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							if(size > 0) {
								JSONObject json;
								String[][] albums = new String[size][5];
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									albums[i][0] = json.getString("id");
									albums[i][1] = json.getString("name");
									albums[i][2] = json.getString("photo_id");
									albums[i][3] = json.getString("photo_url");
									albums[i][4] = json.getString("num");
								}
								dataSave("albums", albums);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * First-page shortcut.
	 */
	public void all_user(String pageurl, String callback, long TIME_DIS) {
		all_user(pageurl, callback, TIME_DIS, 1);
	}
	
	public String getImage(String image) {
		// String concatenation, not arithmetic: the digit 2 is appended directly after the name,
		// so "a1b" becomes PHOTO_BASE + "a1b2".
		return PHOTO_BASE + image + 2;
	}
	public String getImages(String image) {
		return PHOTO_BASES + image;
	}
	public String getAlbumsImage(String image) {
		return ALBUMS_BASE + image;
	}
	
	// 数据操作
	public int dataSize(String name) {
		// An absent name, including one loaded from an empty file, counts as zero rows.
		String[][] obj = table.get(name);
		return obj == null ? 0 : obj.length;
	}
	
	public String dataGet(String name, int index, int key) {
		String[][] obj = table.get(name);
		// Returns null only when the name is absent. index must be below dataSize(name) and key
		// below that row's width, or an ArrayIndexOutOfBoundsException follows.
		return obj == null ? null : obj[index][key];
	}
	public String getUser_id() {
		return user_id;
	}
	public String getId() {
		return id;
	}
	public String getNickname() {
		return nickname;
	}
	public String getPhoto_url() {
		return photo_url;
	}
	public String getSex() {
		return sex;
	}
	public String getProvince() {
		return province;
	}
	public String getCity() {
		return city;
	}
	public String getUrl() {
		return url;
	}
	public String getEmail() {
		return email;
	}
	public String getPassword() {
		return password;
	}
	public String getInfo() {
		return info;
	}
	public String getShow_num() {
		return show_num;
	}
	public String getFriend_num() {
		return friend_num;
	}
	public String getSheik_num() {
		return sheik_num;
	}
	
	public void area_info(String area_id) {
		// From here on, API methods without a thread run the request on the caller's thread and
		// return after saving. Results go to the cache, which the page reads afterwards.
		APIResult result = api.area_info(area_id);
		if(result.isSuccess()) {
			try {
				// A single-row table: 0 id, 1 area_name, 2 address, 3 area_img.
				String[][] area_info = new String[1][4];
				JSONObject jo = new JSONObject(result.result);
				area_info[0][0] = jo.getString("id");
				area_info[0][1] = jo.getString("area_name");
				area_info[0][2] = jo.getString("address");
				area_info[0][3] = jo.getString("area_img");
				dataSave("area_info", area_info);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public void area_find(String area_name) {
		APIResult result = api.area_find(area_name);
		if(result.isSuccess()) {
			try {
				JSONArray ja = new JSONArray(result.result);
				int size = ja.length();
				// Saved even when the array is empty, so a search with no hits replaces earlier
				// results with zero rows. Columns match sheiks.
				String[][] area_find = new String[size][5];
				JSONObject jo;
				for (int i = 0; i < size; i++) {
					jo = ja.getJSONObject(i);
					area_find[i][0] = jo.getString("area_id");
					area_find[i][1] = jo.getString("area_img");
					area_find[i][2] = jo.getString("area_name");
					area_find[i][3] = jo.getString("address");
					area_find[i][4] = jo.getString("show_num");
				}
				dataSave("area_find", area_find);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void area_sheik(String area_id) {
		APIResult result = api.area_sheik(area_id);
		if(result.isSuccess()) {
			try {
				// Single row: 0 id, 1 sheik_name, 2 sheik_photo_url.
				String[][] area_sheik = new String[1][3];
				JSONObject jo = new JSONObject(result.result);
				area_sheik[0][0] = jo.getString("id");
				area_sheik[0][1] = jo.getString("sheik_name");
				area_sheik[0][2] = jo.getString("sheik_photo_url");
				dataSave("area_sheik", area_sheik);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void area_create(String name, String address, String city, String tag_name) {
		// The created place is tied to the current user_id. On success the alert is followed by
		// ins.back(), which leaves the creation page.
		APIResult result = api.area_create(user_id, name, address, city, tag_name);
		if(result.isSuccess()) {
			ins.sys.alert("提示", "新建地点成功！", Toast.LENGTH_LONG);
			ins.back();
		}
		else ins.sys.alert("提示", "新建地点失败！", Toast.LENGTH_LONG);
	}
	
	private long lbs_user_time = 0;
	/**
	 * Uses the hex stored by the last lbs() call. Results go under "around_user", the same name
	 * and columns that around_user() uses, so whichever finishes last owns that table.
	 */
	public void lbs_user(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(lbs_user_time == 0 || ct - lbs_user_time >= TIME_DIS) {
			lbs_user_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.lbs_user(hex, user_id);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							JSONObject json;
							// The array is allocated before the size check but saved only when
							// non-empty, so an empty reply keeps the previous nearby users.
							String[][] around_user = new String[size][8];
							if(size > 0) {
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									around_user[i][0] = json.getString("user_id");
									around_user[i][1] = json.getString("user_name");
									around_user[i][2] = json.getString("user_photo_url");
									around_user[i][3] = json.getString("area_id");
									around_user[i][4] = json.getString("area_name");
									around_user[i][5] = json.getString("space");
									around_user[i][6] = json.getString("created");
									around_user[i][7] = json.getString("is_friend");
								}
								dataSave("around_user", around_user);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	
	private long around_user_time = 0;
	/**
	 * Uses x and y from the last location() call. Rows: 0 user_id, 1 user_name, 2 user_photo_url,
	 * 3 area_id, 4 area_name, 5 space, 6 created, 7 is_friend.
	 */
	public void around_user(final String pageurl, final String callback, long TIME_DIS) {
		currentURL = pageurl;
		long ct = System.currentTimeMillis();
		if(around_user_time == 0 || ct - around_user_time >= TIME_DIS) {
			around_user_time = ct;
			new Thread() {
				public void run() {
					APIResult result = api.around_user(user_id, x, y);
					if(result.isSuccess()) {
						try {
							JSONArray array = new JSONArray(result.result);
							int size = array.length();
							JSONObject json;
							String[][] around_user = new String[size][8];
							if(size > 0) {
								for (int i = 0; i < array.length(); i++) {
									json = (JSONObject) array.get(i);
									around_user[i][0] = json.getString("user_id");
									around_user[i][1] = json.getString("user_name");
									around_user[i][2] = json.getString("user_photo_url");
									around_user[i][3] = json.getString("area_id");
									around_user[i][4] = json.getString("area_name");
									around_user[i][5] = json.getString("space");
									around_user[i][6] = json.getString("created");
									around_user[i][7] = json.getString("is_friend");
								}
								dataSave("around_user", around_user);
								if(pageurl.equals(currentURL)) ins.sys.callback(callback);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Eleven columns: the friends_timeline fields in the same order, plus have_answer at 10. An
	 * empty reply is still saved as zero rows.
	 */
	public void area_around_topics(String area_id, int page) {
		APIResult result = api.area_around_topics(area_id, page);
		if(result.isSuccess()) {
			try {
				JSONArray ja = new JSONArray(result.result);
				int size = ja.length();
				String[][] area_around_topics = new String[size][11];
				JSONObject json;
				for (int i = 0; i < size; i++) {
					json = (JSONObject) ja.get(i);
					area_around_topics[i][0] = json.getString("id");
					area_around_topics[i][1] = json.getString("content");
					area_around_topics[i][2] = json.getString("pic_url");
					area_around_topics[i][3] = json.getString("area_id");
					area_around_topics[i][4] = json.getString("area_name");
					area_around_topics[i][5] = json.getString("user_id");
					area_around_topics[i][6] = json.getString("user_name");
					area_around_topics[i][7] = json.getString("user_photo_url");
					area_around_topics[i][8] = json.getString("created");
					area_around_topics[i][9] = json.getString("show_type");
					area_around_topics[i][10] = json.getString("have_answer");
				}
				dataSave("area_around_topics", area_around_topics);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * First-page shortcut.
	 */
	public void area_around_topics(String area_id) {
		area_around_topics(area_id, 1);
	}
	
	/**
	 * Same columns as area_around_topics, stored under "area_topics"; an empty reply also replaces
	 * the table.
	 */
	public void area_topics(String area_id, int page) {
		APIResult result = api.area_topics(area_id, page);
		if(result.isSuccess()) {
			try {
				JSONArray ja = new JSONArray(result.result);
				int size = ja.length();
				String[][] area_topics = new String[size][11];
				JSONObject json;
				for (int i = 0; i < size; i++) {
					json = (JSONObject) ja.get(i);
					area_topics[i][0] = json.getString("id");
					area_topics[i][1] = json.getString("content");
					area_topics[i][2] = json.getString("pic_url");
					area_topics[i][3] = json.getString("area_id");
					area_topics[i][4] = json.getString("area_name");
					area_topics[i][5] = json.getString("user_id");
					area_topics[i][6] = json.getString("user_name");
					area_topics[i][7] = json.getString("user_photo_url");
					area_topics[i][8] = json.getString("created");
					area_topics[i][9] = json.getString("show_type");
					area_topics[i][10] = json.getString("have_answer");
				}
				dataSave("area_topics", area_topics);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * First-page shortcut.
	 */
	public void area_topics(String area_id) {
		area_topics(area_id, 1);
	}
	
	public void area_map(String area_id, String width, String height, String zoom) {
		// Width, height and zoom are passed through as strings; the single saved row holds the map
		// url and the zoom the server returned.
		APIResult result = api.area_map(area_id, width, height, zoom);
		if(result.isSuccess()) {
			try {
				JSONObject jo = new JSONObject(result.result);
				String[][] area_map = new String[1][2];
				area_map[0][0] = jo.getString("url");
				area_map[0][1] = jo.getString("zoom");
				dataSave("area_map", area_map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The user_id parameter shadows the field, so this can fetch any user. The result goes to the
	 * "user_info" table and leaves the profile fields alone.
	 */
	public void user_info(String user_id) {
		APIResult result = api.user_info(user_id);
		if(result.isSuccess()) {
			try {
				JSONObject jo = new JSONObject(result.result);
				String[][] user_info = new String[1][9];
				user_info[0][0] = jo.getString("id");
				user_info[0][1] = jo.getString("nickname");
				user_info[0][2] = jo.getString("photo_url");
				user_info[0][3] = jo.getString("sex");
				user_info[0][4] = jo.getString("province");
				user_info[0][5] = jo.getString("city");
				user_info[0][6] = jo.getString("url");
				user_info[0][7] = jo.getString("email");
				user_info[0][8] = jo.getString("info");
				dataSave("user_info", user_info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Synchronous one-argument overload: it stores the twelve fields in the "user_info_num" table
	 * and, unlike the threaded version, does not touch the profile fields or the user file.
	 */
	public void user_info_num(String user_id) {
		APIResult result = api.user_info_num(user_id);
		if(result.isSuccess()) {
			try {
				JSONObject jo = new JSONObject(result.result);
				String[][] user_info_num = new String[1][12];
				user_info_num[0][0] = jo.getString("id");
				user_info_num[0][1] = jo.getString("nickname");
				user_info_num[0][2] = jo.getString("photo_url");
				user_info_num[0][3] = jo.getString("sex");
				user_info_num[0][4] = jo.getString("province");
				user_info_num[0][5] = jo.getString("city");
				user_info_num[0][6] = jo.getString("url");
				user_info_num[0][7] = jo.getString("email");
				user_info_num[0][8] = jo.getString("info");
				user_info_num[0][9] = jo.getString("show_num");
				user_info_num[0][10] = jo.getString("friend_num");
				user_info_num[0][11] = jo.getString("sheik_num");
				dataSave("user_info_num", user_info_num);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void user_find(String name, String user_id) {
		// Both arguments go to the API; the user_id parameter shadows the field. An empty result
		// saves nothing, so earlier search rows remain.
		APIResult result = api.user_find(name, user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] user_find = new String[size][4];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						user_find[i][0] = json.getString("user_id");
						user_find[i][1] = json.getString("user_name");
						user_find[i][2] = json.getString("photo_url");
						user_find[i][3] = json.getString("is_friend");
					}
					dataSave("user_find", user_find);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void other_user_timeline(String user_id) {
		// Same endpoint as user_timeline but for any user id, stored separately so the signed-in
		// user's timeline cache is not overwritten. Columns follow user_timeline's order.
		APIResult result = api.user_timeline(user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] other_user_timeline = new String[size][10];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						other_user_timeline[i][0] = json.getString("id");
						other_user_timeline[i][1] = json.getString("content");
						other_user_timeline[i][2] = json.getString("pic_url");
						other_user_timeline[i][3] = json.getString("area_id");
						other_user_timeline[i][4] = json.getString("area_name");
						other_user_timeline[i][5] = json.getString("user_id");
						other_user_timeline[i][6] = json.getString("created");
						other_user_timeline[i][7] = json.getString("show_type");
						other_user_timeline[i][8] = json.getString("user_name");
						other_user_timeline[i][9] = json.getString("user_photo_url");
					}
					dataSave("other_user_timeline", other_user_timeline);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void other_user_friends(String user_id) {
		// Uses the single-argument api.friends, with no page, for another user; columns match
		// friends.
		APIResult result = api.friends(user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] other_user_friends = new String[size][3];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						other_user_friends[i][0] = json.getString("user_id");
						other_user_friends[i][1] = json.getString("user_name");
						other_user_friends[i][2] = json.getString("user_photo_url");
					}
					dataSave("other_user_friends", other_user_friends);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void other_user_sheiks(String user_id) {
		// Columns match sheiks, stored under "other_user_sheiks".
		APIResult result = api.sheiks(user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] other_user_sheiks = new String[size][5];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						other_user_sheiks[i][0] = json.getString("area_id");
						other_user_sheiks[i][1] = json.getString("area_img");
						other_user_sheiks[i][2] = json.getString("area_name");
						other_user_sheiks[i][3] = json.getString("address");
						other_user_sheiks[i][4] = json.getString("show_num");
					}
					dataSave("other_user_sheiks", other_user_sheiks);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void message_send(String get_user_id, String content) {
		// Sends as the current user_id and reports success or failure only through an alert.
		APIResult result = api.message_send(user_id, get_user_id, content);
		if(result.isSuccess()) ins.sys.alert("提示", "发送成功", Toast.LENGTH_LONG);
		else ins.sys.alert("提示", "发送失败", Toast.LENGTH_LONG);
	}
	
	public void message_answers(String message_id) {
		// The reply is a two-element array: index 0 is the original message object and index 1, if
		// present, is an array of answers.
		APIResult result = api.message_answers(message_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json, jo = (JSONObject) array.get(0);
					JSONArray ja = new JSONArray();
					int _size = 0;
					if(size > 1) {
						ja = (JSONArray) array.get(1);
						_size = ja.length();
					}
					// Row 0 holds the message and rows 1.._size the answers. For example, three
					// answers give four rows. Both row kinds use eight columns with different
					// meanings: the message row has show_type at 7, and answer rows have
					// message_id at 1 and created at 7.
					String[][] message_answers = new String[_size + 1][8];
					message_answers[0][0] = jo.getString("id");
					message_answers[0][1] = jo.getString("send_user_id");
					message_answers[0][2] = jo.getString("send_user_name");
					message_answers[0][3] = jo.getString("send_user_photo_url");
					message_answers[0][4] = jo.getString("get_user_id");
					message_answers[0][5] = jo.getString("content");
					message_answers[0][6] = jo.getString("created");
					message_answers[0][7] = jo.getString("show_type");
					for (int i = 0; i < _size; i++) {
						json = (JSONObject) ja.get(i);
						message_answers[i + 1][0] = json.getString("id");
						message_answers[i + 1][1] = json.getString("message_id");
						message_answers[i + 1][2] = json.getString("send_user_id");
						message_answers[i + 1][3] = json.getString("send_user_name");
						message_answers[i + 1][4] = json.getString("send_user_photo_url");
						message_answers[i + 1][5] = json.getString("get_user_id");
						message_answers[i + 1][6] = json.getString("content");
						message_answers[i + 1][7] = json.getString("created");
					}
					dataSave("message_answers", message_answers);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void message_answer_send(String message_id, String get_user_id, String content) {
		// On success the static webview is reloaded so the page shows the new answer.
		APIResult result = api.message_answer_send(message_id, user_id, get_user_id, content);
		if(result.isSuccess()) {
			ins.sys.alert("提示", "你回复的信息已经成功", Toast.LENGTH_LONG);
			LordaLioActivity.webview.reload();
		}
		else ins.sys.alert("提示", "回复失败！", Toast.LENGTH_LONG);
	}
	
	public void topic_send(String area_id, String content) {
		// On success the matching area's show count is updated locally instead of refetched.
		APIResult result = api.topic_send(user_id, area_id, content);
		if(result.isSuccess()) {
			ins.sys.toast("您在这里露面成功");
			
			int size = around_area.length;
			for (int i = 0; i < size; i++) {
				// Only the first row whose id matches is changed; column 3 holds show_num as text,
				// so "7" becomes "8" and the table is saved. Nothing changes if around_area is
				// still empty.
				if(around_area[i][0].equals(area_id)) {
					around_area[i][3] = String.valueOf(Integer.parseInt(around_area[i][3]) + 1);
					dataSave("around_area", around_area);
					break;
				}
			}
			
			LordaLioActivity.webview.reload();
		}
		else ins.sys.alert("提示", "露面失败！", Toast.LENGTH_LONG);
	}
	
	public void topic_send(String area_id, String content, String photo) {
		// Same as the two-argument version, with a photo attached to the request.
		APIResult result = api.topic_send(user_id, area_id, content, photo);
		if(result.isSuccess()) {
			ins.sys.toast("您在这里露面成功");
			
			int size = around_area.length;
			for (int i = 0; i < size; i++) {
				if(around_area[i][0].equals(area_id)) {
					around_area[i][3] = String.valueOf(Integer.parseInt(around_area[i][3]) + 1);
					dataSave("around_area", around_area);
					break;
				}
			}
			
			LordaLioActivity.webview.reload();
		}
		else ins.sys.alert("提示", "露面失败！", Toast.LENGTH_LONG);
	}
	
	/**
	 * Same two-part reply shape as message_answers: a topic object, then an optional answers
	 * array.
	 */
	public void topic_answers(String topic_id) {
		APIResult result = api.topic_answers(topic_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json, jo = (JSONObject) array.get(0);
					JSONArray ja = new JSONArray();
					int _size = 0;
					if(size > 1) {
						ja = (JSONArray) array.get(1);
						_size = ja.length();
					}
					// Eleven columns so topic and answer rows share one width. Row 0 holds the
					// topic and answer count; answer rows use 0–5 only.
					String[][] topic_answers = new String[_size + 1][11];
					topic_answers[0][0] = jo.getString("id");
					topic_answers[0][1] = jo.getString("content");
					topic_answers[0][2] = jo.getString("pic_url");
					topic_answers[0][3] = jo.getString("area_id");
					topic_answers[0][4] = jo.getString("area_name");
					topic_answers[0][5] = jo.getString("user_id");
					topic_answers[0][6] = jo.getString("user_name");
					topic_answers[0][7] = jo.getString("user_photo_url");
					topic_answers[0][8] = jo.getString("created");
					topic_answers[0][9] = jo.getString("show_type");
					topic_answers[0][10] = jo.getString("topic_answer_num");
					for (int i = 0; i < _size; i++) {
						json = (JSONObject) ja.get(i);
						topic_answers[i + 1][0] = json.getString("id");
						topic_answers[i + 1][1] = json.getString("content");
						topic_answers[i + 1][2] = json.getString("send_user_id");
						topic_answers[i + 1][3] = json.getString("send_user_name");
						topic_answers[i + 1][4] = json.getString("send_user_photo_url");
						topic_answers[i + 1][5] = json.getString("created");
						// Unused answer columns are filled with "" because dataSave's writeUTF
						// cannot write null cells.
						topic_answers[i + 1][6] = "";
						topic_answers[i + 1][7] = "";
						topic_answers[i + 1][8] = "";
						topic_answers[i + 1][9] = "";
						topic_answers[i + 1][10] = "";
					}
					dataSave("topic_answers", topic_answers);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean topic_answer_send(String topic_id, String content) {
		// Returns the transport outcome only; the body is not inspected.
		APIResult result = api.topic_answer_send(topic_id, user_id, content);
		return result.isSuccess();
	}
	
	public void change_user_info(String nickname, String url, String sex, String province, String city, String info) {
		APIResult result = api.change_user_info(user_id, nickname, url, sex, province, city, info);
		if(result.isSuccess()) {
			try {
				// The server replies with a numeric code: 1 saved, 2 personal URL already taken, 3
				// nickname invalid, 4 profile text invalid. Any other number or a non-numeric body
				// shows the generic failure alert.
				int ret = Integer.parseInt(result.result);
				switch (ret) {
				case 1:
					ins.sys.alert("提示", "保存成功！", Toast.LENGTH_LONG);
					break;
				case 2:
					ins.sys.alert("提示", "个性网址已存在！", Toast.LENGTH_LONG);
					break;
				case 3:
					ins.sys.alert("提示", "昵称不符合规范！", Toast.LENGTH_LONG);
					break;
				case 4:
					ins.sys.alert("提示", "个人简介不符合规范！", Toast.LENGTH_LONG);
					break;
				default:
					ins.sys.alert("提示", "保存失败", Toast.LENGTH_LONG);
					break;
				}
			} catch (NumberFormatException e) {
				ins.sys.alert("提示", "保存失败", Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}
		else ins.sys.alert("提示", "保存失败", Toast.LENGTH_LONG);
	}
	
	public void change_user_password(String old_password, String new_password) {
		// Codes: 0 means the old password was wrong and 1 means changed. Anything else, a
		// non-numeric body or a failed request shows the failure alert.
		APIResult result = api.change_user_password(user_id, old_password, new_password);
		if(result.isSuccess()) {
			try {
				int ret = Integer.parseInt(result.result);
				switch (ret) {
				case 0:
					ins.sys.alert("提示", "旧密码错误！", Toast.LENGTH_LONG);
					break;
				case 1:
					ins.sys.alert("提示", "更改成功！", Toast.LENGTH_LONG);
					break;
				default:
					ins.sys.alert("提示", "更改失败", Toast.LENGTH_LONG);
					break;
				}
			} catch (NumberFormatException e) {
				ins.sys.alert("提示", "更改失败", Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}
		else ins.sys.alert("提示", "更改失败", Toast.LENGTH_LONG);
	}
	
	public boolean friendships_destroy(String f_id) {
		// Returns the transport outcome only; the body is not inspected.
		APIResult result = api.friendships_destroy(user_id, f_id);
		return result.isSuccess();
	}
   public void friendships_create(String f_id) {
       APIResult result = api.friendships_create(user_id, f_id);
       if(result.isSuccess()) {
           try {
                   // Codes: 1 request sent and waiting, 2 added, 3 request failed, 5 already
                   // friends, 6 already requested and pending, 7 already requested and refused, -1
                   // cannot add yourself. Other values, including 4, fall to the generic failure
                   // alert.
                   int ret = Integer.parseInt(result.result);
                   switch (ret) {
                   case 1:
                       ins.sys.alert("提示", "申请成功，等待对方回复！", Toast.LENGTH_LONG);
                       break;
                   case 2:
                       ins.sys.alert("提示", "添加好友成功！", Toast.LENGTH_LONG);
                       break;
                   case 3:
                       ins.sys.alert("提示", "申请好友失败！", Toast.LENGTH_LONG);
                       break;
                   case 5:
                       ins.sys.alert("提示", "已经是好友了！", Toast.LENGTH_LONG);
                       break;
                   case 6:
                       ins.sys.alert("提示", "已经申请过,等待审核！", Toast.LENGTH_LONG);
                       break;
                   case 7:
                       ins.sys.alert("提示", "已经申请过,但被拒绝！", Toast.LENGTH_LONG);
                       break;
                       case -1:
                           ins.sys.alert("提示", "不能加自己为好友！", Toast.LENGTH_LONG);
                           break;
                   default:
                       ins.sys.alert("提示", "添加好友失败", Toast.LENGTH_LONG);
                       break;
                   }
                               } catch (NumberFormatException e) {
                   ins.sys.alert("提示", "添加好友失败", Toast.LENGTH_LONG);
                   e.printStackTrace();
               }
       }
       else ins.sys.alert("提示", "添加好友失败", Toast.LENGTH_LONG);
	}
	
	/**
	 * Nearby-area tables shared by around_area, lbs and topic_send. They start with zero rows, so
	 * topic_send's search does nothing before the first successful fetch.
	 */
	public String[][] around_area = new String[0][0];
	public String[][] _user_badges = new String[0][0];
	public String[][] _area_badges = new String[0][0];
	/**
	 * Outcome codes set by around_area (gpsFlag) and lbs (lbsFlag): 2 means not answered yet, 0 a
	 * numeric error reply, 1 a list was received, 3 an empty list or a parse failure. A failed
	 * request leaves the flag unchanged.
	 */
	public int lbsFlag=2,gpsFlag=2;
	/**
	 * When true, around_area and lbs finish by asking the page to refill its nearby-area list.
	 */
	public boolean isAroundArea=false;
	public int getLBSFlag(){
		return lbsFlag;
	} 
	public int getGPSFlag(){
		return gpsFlag;
	} 
	public void setAroundArea(boolean isAroundArea){
		this.isAroundArea = isAroundArea;
		
	}

	
	public void around_area(String x, String y) {
			// Runs synchronously. The reply is either a bare number, which is treated as a failure
			// code, or a JSON array of areas, which is only reached through the
			// NumberFormatException branch.
			APIResult result = api.around_area_new(user_id, x, y);
			if(result.isSuccess()) {
				try {
					int ret = Integer.parseInt(result.result);
					if(ret==0){
						System.out.println("gps fail, ret is 0");
					}else{
						System.out.println("gps fail, ret is " + ret);
					}
					// Every numeric reply counts as a failure, whatever its value.
					gpsFlag=0;
					
				} catch (NumberFormatException e) {
					// a non-numeric result is the JSON list of areas
					System.out.println("gps success, ret is 1");
					System.out.println(result.result);
					// Keeps the current arrays so a parse failure partway through can restore them
					// instead of leaving half-filled replacements.
					String[][] last_area = around_area, last_user_badges = _user_badges, last_area_badges = _area_badges;
					try {
						JSONArray array = new JSONArray(result.result);
						int size = array.length();
						if(size > 0) {
							gpsFlag=1;
							JSONObject json ;
							// All three tables get one row per area so row i refers to the same
							// area in each. _user_badges and _area_badges rows have six slots.
							around_area = new String[size][8];
							_user_badges = new String[size][6];
							_area_badges = new String[size][6];
							for (int i = 0; i < array.length(); i++) {
								json = (JSONObject) array.get(i);

								
								around_area[i][0] = json.getString("id");
								around_area[i][1] = json.getString("area_name");
								around_area[i][2] = json.getString("address");
			                            // Columns: 0 id, 1 area_name, 2 address, 3 show_num, 4
			                            // space, 5 coupon count, 6 area_img, 7 the badge "have"
			                            // value.
			                            around_area[i][3] = json.getString("show_num");
			                            around_area[i][4] = json.getString("space");
			                            around_area[i][6] = json.getString("area_img");

									JSONArray coupon = json.getJSONArray("coupon");
									int size1 = coupon.length();
									around_area[i][5] = String.valueOf(size1); 
									for (int jc = 0; jc < size1; jc++) {
										JSONObject jo = coupon.getJSONObject(jc);
										// Each coupon becomes "bid&&sort&&sort" in slot jc. Slots
										// past the coupon count are left null, not "".
										_area_badges[i][jc] =  jo.getString("bid") + "&&" +jo.getString("sort")+"&&" +jo.getString("sort"); 
									}
								
								
									// badge arrives as a string holding JSON, so it is parsed a
									// second time; its user_badges is also a string-encoded array
									// whose elements are themselves JSON strings.
									JSONObject badge = new JSONObject(json.getString("badge"));
									around_area[i][7] = badge.getString("have");
									JSONArray user_badges_arr =new JSONArray(badge.getString("user_badges"));
									int len=user_badges_arr.length();
									for (int j = 0; j < len; j++) {
										
										JSONObject jsonObject = new JSONObject(user_badges_arr.getString(j));
										_user_badges[i][j] = jsonObject.getString("badge_id");
									}
									// Pads the rest of the six user-badge slots with "". Example:
									// two badges fill slots 0–1, and slots 2–5 become "".
									if(len<6){
										for (int k = len; k < 6; k++) {
											_user_badges[i][k] = "";
										}
										
									}
								
								
							}
								// Each name goes to both the table and its file; these are the
								// same array objects around_area and topic_send keep using.
								dataSave("_area_badges", _area_badges);
								dataSave("around_area", around_area);
								dataSave("_user_badges", _user_badges);
							
							
						}else{
							// An empty list leaves the previous arrays in place.
							gpsFlag=3;
						}
					} catch (Exception ee) {
						// Restores the arrays captured before parsing, so readers never see a
						// partly filled table.
						around_area = last_area; _user_badges = last_user_badges; _area_badges = last_area_badges;
						gpsFlag=3;
						ee.printStackTrace();
					}
				}
			}
		// The page refill runs whatever the outcome, and also when the request failed, so the page
		// can show the flags.
		if(isAroundArea){
			ins.sys.callback("javascript:fill_around_area();");
		}
	}
	/**
	 * Stores hex for later lbs_user calls, then fetches nearby areas by that value. Reply handling
	 * matches around_area.
	 */
	public void lbs(String hex) {
		this.hex = hex;
		APIResult result = api.lbs_new(user_id, hex);

		if(result.isSuccess()) {
			try {
				int ret = Integer.parseInt(result.result);
				if(ret==0){
					System.out.println("lbs fail, ret is 0");
				}else{
					System.out.println("lbs fail, ret is " + ret);
				}
				lbsFlag=0;
			} catch (NumberFormatException e) {
				// a non-numeric result is the JSON list of areas
				System.out.println("lbs success, ret is 1");
				// Unlike around_area, the success flag is set before parsing; an empty list or a
				// parse error then lowers it to 3.
				lbsFlag = 1;
				System.out.println(result.result);
				String[][] last_area = around_area, last_user_badges = _user_badges, last_area_badges = _area_badges;
				try {
					JSONArray array = new JSONArray(result.result);
					int size = array.length();
					
					if(size > 0) {
						JSONObject json ;
						around_area = new String[size][8];
						_user_badges = new String[size][6];
						_area_badges = new String[size][6];
						for (int i = 0; i < array.length(); i++) {
							json = (JSONObject) array.get(i);
                            				around_area[i][0] = json.getString("id");
                            				around_area[i][1] = json.getString("area_name");
                            				around_area[i][2] = json.getString("address");
                            				around_area[i][3] = json.getString("show_num");
                            				around_area[i][4] = json.getString("space");
                            				around_area[i][6] = json.getString("area_img");
							JSONArray coupon = json.getJSONArray("coupon");
							int size1 = coupon.length();
							around_area[i][5] = String.valueOf(size1); 
								for (int jc = 0; jc < size1; jc++) {
								JSONObject jo = coupon.getJSONObject(jc);
								// Coupon slots here hold "bid&&sort", with two parts where
								// around_area writes three.
								_area_badges[i][jc] =  jo.getString("bid") + "&&" +jo.getString("sort"); 
								}
								
							
							
								JSONObject badge = new JSONObject(json.getString("badge"));
								around_area[i][7] = badge.getString("have");
								JSONArray user_badges_arr =new JSONArray(badge.getString("user_badges"));
								int len=user_badges_arr.length();
								for (int j = 0; j < len; j++) {
									
                                    							JSONObject jsonObject = new JSONObject(user_badges_arr.getString(j));
                                    							_user_badges[i][j] = jsonObject.getString("badge_id");
                                    						} 
                                    						if(len<6){
                                    							for (int k = len; k < 6; k++) {
                                    								_user_badges[i][k] = "";
                                            						}
											
								}
							
							
								
							
						}
							dataSave("_area_badges", _area_badges);
							dataSave("around_area", around_area);
							dataSave("_user_badges", _user_badges);
						
						
					}else{
						lbsFlag=3;
					}
				} catch (Exception ee) {
					around_area = last_area; _user_badges = last_user_badges; _area_badges = last_area_badges;
					lbsFlag=3;
					ee.printStackTrace();
				}
			}
		}
		if(isAroundArea) {
			ins.sys.callback("javascript:fill_around_area();");
		}
	}
	public void area_coupons(String area_id) {
		// Rows: 0 id, 1 title, 2 num. An empty reply keeps the earlier rows.
		APIResult result = api.area_coupons(area_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] area_coupons = new String[size][3];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						area_coupons[i][0] = json.getString("id");
						area_coupons[i][1] = json.getString("title");
						area_coupons[i][2] = json.getString("num");
					}
					dataSave("area_coupons", area_coupons);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void coupon(String coupon_id) {
		APIResult result = api.coupon(coupon_id);
		if(result.isSuccess()) {
			try {
				JSONObject json = new JSONObject(result.result);
				// Single row: 0 title, 1 content, 2 photo_url, 3 num.
				String[][] coupon = new String[1][4];
				coupon[0][0] = json.getString("title");
				coupon[0][1] = json.getString("content");
				coupon[0][2] = json.getString("photo_url");
				coupon[0][3] = json.getString("num");
				dataSave("coupon", coupon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void get_coupon(String coupon_id, String mobile) {
		// Success means the transport call succeeded; the body is not checked before the success
		// alert.
		APIResult result = api.get_coupon(coupon_id, mobile);
		if(result.isSuccess()) {
			ins.sys.alert("提示", "请求成功", Toast.LENGTH_LONG);
		}
		else ins.sys.alert("提示", "下载失败", Toast.LENGTH_LONG);
	}
	
	public void shop_badges(String area_id) {
		// Rows: 0 id, 1 title, 2 photo_url, 3 num.
		APIResult result = api.shop_badges(area_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] shop_badges = new String[size][4];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						shop_badges[i][0] = json.getString("id");
						shop_badges[i][1] = json.getString("title");
						shop_badges[i][2] = json.getString("photo_url");
						shop_badges[i][3] = json.getString("num");
					}
					dataSave("shop_badges", shop_badges);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean have_shop_badge(String area_id) {
		// Only a numeric reply of 1 returns true. Any other number, a non-numeric body or a failed
		// request returns false.
		APIResult result = api.have_shop_badge(user_id, area_id);
		if(result.isSuccess()) {
			try {
				int i = Integer.parseInt(result.result);
				switch (i) {
				case 0:
					return false;
				case 1:
					return true;
				default:
					return false;
				}
			} catch (Exception ee) {}
		}
		return false;
	}
	
	public void badges(String badge_id) {
		// Two-part reply: the badge object, then an optional array of holders.
		APIResult result = api.badges(badge_id, user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json, jo = (JSONObject) array.get(0);
					JSONArray ja = new JSONArray();
					int _size = 0;
					if(size > 1) {
						ja = (JSONArray) array.get(1);
					    _size = ja.length();
					}
					// Fourteen columns. Row 0 holds the badge details, and each holder row uses
					// 0–3 (user_id, user_name, user_photo_url, is_friend).
					String[][] badges = new String[_size + 1][14];
					badges[0][0] = jo.getString("id");
					badges[0][1] = jo.getString("title");
					badges[0][2] = jo.getString("photo_url");
					badges[0][3] = jo.getString("info");
					badges[0][4] = jo.getString("num");
					badges[0][5] = jo.getString("draw_num");
					badges[0][6] = jo.getString("show_num");
					badges[0][7] = jo.getString("star_time");
					badges[0][8] = jo.getString("end_time");
					badges[0][9] = jo.getString("condition");
					badges[0][10] = jo.getString("shop_sort");
					badges[0][11] = jo.getString("shop_tel");
					badges[0][12] = jo.getString("shop_address");
					badges[0][13] = jo.getString("active");
					for (int i = 0; i < _size; i++) {
						json = (JSONObject) ja.get(i);
						badges[i + 1][0] = json.getString("user_id");
						badges[i + 1][1] = json.getString("user_name");
						badges[i + 1][2] = json.getString("user_photo_url");
						badges[i + 1][3] = json.getString("is_friend");
						
						// Unused holder columns are set to "" so dataSave can write every cell.
						badges[i + 1][4] = "";
						badges[i + 1][5] = "";
						badges[i + 1][6] = "";
						badges[i + 1][7] = "";
						badges[i + 1][8] = "";
						badges[i + 1][9] = "";
						badges[i + 1][10] = "";
						badges[i + 1][11] = "";
						badges[i + 1][12] = "";
						badges[i + 1][13] = "";
					}
					dataSave("badges", badges);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void apply_badge(String user_id, String badge_id, String content) {
		// The user_id parameter shadows the field; this.user_id is sent as the applicant together
		// with the given user. Codes: 1 applied (toast), 3 shop not found, 4 badge already owned,
		// 5 already applied; others fail.
		APIResult result = api.apply_badge(this.user_id, user_id, badge_id, content);
		if(result.isSuccess()) {
			try {
				int i = Integer.parseInt(result.result);
				switch (i) {
				case 1:
					ins.sys.toast("申请成功");
					break;
				case 3:
					ins.sys.alert("提示", "商家不存在", Toast.LENGTH_LONG);
					break;
				case 4:
					ins.sys.alert("提示", "已经有这个徽章了", Toast.LENGTH_LONG);
					break;
				case 5:
					ins.sys.alert("提示", "已经发个过此申请", Toast.LENGTH_LONG);
					break;
				default:
					ins.sys.alert("提示", "申请失败!", Toast.LENGTH_LONG);
					break;
				}
			} catch (Exception e) {
				ins.sys.alert("提示", "申请失败!", Toast.LENGTH_LONG);
			}
		}
		else ins.sys.alert("提示", "申请失败!", Toast.LENGTH_LONG);
	}
	
	public APIResult in_badge(String badge_id) {
		// Returns the raw result so the caller decides how to read it.
		return api.in_badge(badge_id, user_id);
	}
	public boolean in_badge(String badge_id,String user_id) {
		// Replaces the stored user_id before the request, so every later call made through this
		// object uses the new id.
		this.user_id = user_id;
		APIResult result = api.in_badge(badge_id, this.user_id);
		return result.isSuccess();
	}
	public APIResult use_badge(String badge_id) {
		// Returns the raw result for the caller to inspect.
		return api.use_badge(badge_id, user_id);
	}
	
	public void user_badges(String other_user_id) {
		APIResult result = api.user_badges(user_id, other_user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				// The size check always passes, so an empty reply is still saved and replaces the
				// "user_badges" table with zero rows, unlike ohter_user_badges.
				if(size >= 0) {
					JSONObject json;
					String[][] user_badges = new String[size][6];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						user_badges[i][0] = json.getString("id");
						user_badges[i][1] = json.getString("title");
						user_badges[i][2] = json.getString("photo_url");
						user_badges[i][3] = json.getString("shop_id");
						user_badges[i][4] = json.getString("shop_title");
						user_badges[i][5] = json.getString("is_friend");
					}
					dataSave("user_badges", user_badges);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void ohter_user_badges(String other_user_id) {
		// Passes the two ids to api.user_badges in the opposite order from user_badges, and an
		// empty reply keeps the old rows.
		APIResult result = api.user_badges(other_user_id, user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				if(size > 0) {
					JSONObject json;
					String[][] ohter_user_badges = new String[size][6];
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						ohter_user_badges[i][0] = json.getString("id");
						ohter_user_badges[i][1] = json.getString("title");
						ohter_user_badges[i][2] = json.getString("photo_url");
						ohter_user_badges[i][3] = json.getString("shop_id");
						ohter_user_badges[i][4] = json.getString("shop_title");
						ohter_user_badges[i][5] = json.getString("is_friend");
					}
					dataSave("ohter_user_badges", ohter_user_badges);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void user_badge(String other_user_id) {
		APIResult result = api.user_badge(user_id, other_user_id);
		if(result.isSuccess()) {
			try {
				JSONObject json = new JSONObject(result.result);
				// Single row of thirteen columns: the badge details, then shop_id, shop_title and
				// is_friend.
				String[][] user_badge = new String[1][13];
				user_badge[0][0] = json.getString("id");
				user_badge[0][1] = json.getString("title");
				user_badge[0][2] = json.getString("photo_url");
				user_badge[0][3] = json.getString("info");
				user_badge[0][4] = json.getString("num");
				user_badge[0][5] = json.getString("draw_num");
				user_badge[0][6] = json.getString("show_num");
				user_badge[0][7] = json.getString("star_time");
				user_badge[0][8] = json.getString("end_time");
				user_badge[0][9] = json.getString("condition");
				user_badge[0][10] = json.getString("shop_id");
				user_badge[0][11] = json.getString("shop_title");
				user_badge[0][12] = json.getString("is_friend");
				dataSave("user_badge", user_badge);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void transfer_badge_page(String badge_id) {
		APIResult result = api.transfer_badge_page(badge_id);
		if(result.isSuccess()) {
			try {
				JSONObject json = new JSONObject(result.result);
				// Single row: 0 id, 1 title.
				String[][] transfer_badge_page = new String[1][2];
				transfer_badge_page[0][0] = json.getString("id");
				transfer_badge_page[0][1] = json.getString("title");
				dataSave("transfer_badge_page", transfer_badge_page);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void transfer_badge(String badge_id, String attach_user_id) {
		// On success the page toasts and goes back; on failure it stays.
		APIResult result = api.transfer_badge(badge_id, user_id, attach_user_id);
		if(result.isSuccess()) {
			ins.sys.toast("转让成功！");
			ins.back();
		}
		else ins.sys.alert("徽章转让", "转让失败！", Toast.LENGTH_LONG);
	}
	
	public int badge_num() {
		// Returns the parsed count, or 0 on a failed request or a non-numeric body, so 0 cannot
		// tell "none" from an error.
		APIResult result = api.badge_num(user_id);
		if(result.isSuccess()) {
			try {
				return Integer.parseInt(result.result);
			} catch (Exception e) {}
		}
		return 0;
	}
	
	public void photo(String photo_id) {
		APIResult result = api.photo(photo_id);
		if(result.isSuccess()) {
			try {
				JSONObject json = new JSONObject(result.result);
				// Single row: photo_url and the neighbouring photos' ids (front_id and next_id).
				String[][] photo = new String[1][3];
				photo[0][0] = json.getString("photo_url");
				photo[0][1] = json.getString("front_id");
				photo[0][2] = json.getString("next_id");
				dataSave("photo", photo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public int message_new_check() {
		// Returns the parsed count, or 0 on any failure.
		APIResult result = api.message_new_check(user_id);
		if(result.isSuccess()) {
			try {
				return Integer.parseInt(result.result);
			} catch (Exception e) {}
		}
		return 0;
	}
	
	public void message_friend_add() {
		APIResult result = api.message_friend_add(user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				String[][] message_friend_add = new String[size][4];
				// An empty reply is saved explicitly as zero rows so requests already handled do
				// not linger in the cache.
				if(size > 0) {
					JSONObject json;
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						message_friend_add[i][0] = json.getString("id");
						message_friend_add[i][1] = json.getString("user_id");
						message_friend_add[i][2] = json.getString("user_name");
						message_friend_add[i][3] = json.getString("user_photo_url");
					}
					dataSave("message_friend_add", message_friend_add);
				}
				else dataSave("message_friend_add", new String[0][]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void message_friend_reply(String id, String sort) {
		// The reply is ignored; the caller gets no success or failure signal.
		api.message_friend_reply(id, sort);
	}
	
	public void message_read(String id) {
		api.message_read(id);
	}
	
	public void message_badge_apply() {
		APIResult result = api.message_badge_apply(user_id);
		if(result.isSuccess()) {
			try {
				JSONArray array = new JSONArray(result.result);
				int size = array.length();
				String[][] message_badge_apply = new String[size][4];
				// As with message_friend_add, an empty reply clears the table.
				if(size > 0) {
					JSONObject json;
					for (int i = 0; i < array.length(); i++) {
						json = (JSONObject) array.get(i);
						message_badge_apply[i][0] = json.getString("id");
						message_badge_apply[i][1] = json.getString("user_id");
						message_badge_apply[i][2] = json.getString("user_name");
						message_badge_apply[i][3] = json.getString("user_photo_url");
					}
					dataSave("message_badge_apply", message_badge_apply);
				}
				else dataSave("message_badge_apply", new String[0][]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void message_badge_reply(String id, String sort) {
		api.message_badge_reply(id, sort);
	}
	
	public void activation() {
		try {
			// The marker file makes activation run once per app data directory. It is created
			// before the request, so a failed request is not retried.
			File file = new File(DATAPATH + "activation_.ini");
			if(file.exists()) return;
			else file.createNewFile();
			api.activation(ins.sys.getDeviceId());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void change_user_mobile(String mobile) {
		api.change_user_mobile(user_id, mobile);
	}
	public String sina_login_ok(String source ,String oauth_token ,String oauth_token_secret){
		 Log.i("bbb","tongbu");
		 // Builds a GET query with the source, the current user_id and both tokens appended as
		 // given. Returns the response body, or null on any non-200 reply or exception.
		 String url="http://api.social-checkin.example/statuses/synchronization_setting?appkey=YOUR_APP_KEY&";
		 StringBuffer sb = new StringBuffer(url);
		 sb.append("source="+source);
		 sb.append('&').append("user_id="+user_id);
		 sb.append('&').append("oauth_token="+oauth_token);
		 sb.append('&').append("oauth_token_secret="+oauth_token_secret);
		 return getResult(sb.toString(),GET);
	 }
	 public Boolean sina_login_no(String source){
		 Log.i("bbb","xvxiao");
		 String url="http://api.social-checkin.example/statuses/un_synchronization?appkey=YOUR_APP_KEY&";
		 StringBuffer sb = new StringBuffer(url);
		 sb.append("user_id="+user_id);
		 sb.append('&').append("source="+source);
		 // Returns true only when the body is exactly "200 OK"; a null body from getResult gives
		 // false.
		 return "200 OK".equals(getResult(sb.toString(),GET));
	 }
	 public Boolean sina_login_no_ok(final String source){
		 Log.i("bbb","panduan");
		 String url ="http://api.social-checkin.example/statuses/get_synchronization/xml/?appkey=YOUR_APP_KEY&";
		 StringBuffer sb =new StringBuffer(url);
		 sb.append("user_id="+user_id);
		 sb.append('&').append("source="+source);
		 // Reads the sync status as XML. True only when a non-empty user_id element came back; a
		 // null map or a missing key gives false.
		 Map<String, String> status = getStatus(sb.toString(),GET);
		 String bound_user_id=status==null?null:status.get("user_id");
		 return bound_user_id!=null && !bound_user_id.equals("");
	 }
	 public Map<String, String> register_lordalio(final String nickname,final String sex
				,final String province,final String city){
		 Log.i("bbb","zhuce");
		 // The base URL and the form parameters are kept apart: the parameters travel as the POST
		 // body written by getRegisterInfo.
		 String url="http://api.social-checkin.example/statuses/register/xml/?appkey=YOUR_APP_KEY&sort=sz&";
		 StringBuffer sb =new StringBuffer();
		 sb.append("nickname="+nickname);
		 sb.append('&').append("sex="+sex);
		 sb.append('&').append("province="+province);
		 sb.append('&').append("city="+city);
		 return getRegisterInfo(url, sb.toString(),POST);
		 
	 }
	 public Map<String, String> have_lordalio(final String oauth_token, final String oauth_token_secret){
		 Log.i("bbb","banduansina");
		 String url="http://api.social-checkin.example/statuses/synchronization_login/xml/?appkey=YOUR_APP_KEY&sort=sz&";
		 StringBuffer sb =new StringBuffer(url);
		 sb.append("oauth_token="+oauth_token);
		 sb.append('&').append("oauth_token_secret="+oauth_token_secret);
		 // The tokens go in the query string, and an empty body string is passed.
		 return getRegisterInfo(sb.toString(), "", GET);
	 }
	 public String getResult(String urlStr,String method){
		 String str = null;
		 try {
		   URL url = new URL(urlStr);
		   HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		   conn.setRequestMethod(method);
		   // Connect timeout is 5 seconds; no read timeout is set, so a stalled response can block
		   // the thread.
		   conn.setConnectTimeout(5 * 1000);
		   conn.setDoInput(true);
		   conn.setDoOutput(true);
		   // Only status 200 reads the body, decoded as UTF-8; any other status returns null.
		   if(conn.getResponseCode() == 200) {
			 InputStream stream = conn.getInputStream();
			 byte[] data = StreamTool.readStream(stream);
			 str = new String(data, "utf-8");
		    stream.close();
		  }
		}catch (Exception e) {
		    e.printStackTrace();
		}
		return str;
	 }
	 /**
	  * Looks up a province name and a city name by code in a provinces XML list. The returned map
	  * holds zero, one or both keys, depending on what matched.
	  */
	 public Map<String,String> getProvinceCity(String province,String city){
		 Map<String,String> str = new HashMap<String,String>();
		 InputStream stream = null;
		 OutputStream out = null;
		  try {
		   URL url = new URL("http://api.t.sina.com.cn/provinces.xml");
		   HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		   conn.setRequestMethod(GET);
		   conn.setConnectTimeout(5 * 1000);
		   conn.setDoInput(true);
		   conn.setDoOutput(true);		   
		   if(conn.getResponseCode() == 200){
		     stream = conn.getInputStream();
		     XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		     factory.setNamespaceAware(true);
		     XmlPullParser xpp = factory.newPullParser();
		     xpp.setInput(stream, "utf-8");
		     int event = xpp.getEventType();
		     while(event != XmlPullParser.END_DOCUMENT) {
		     	switch(event) {
		     		case XmlPullParser.START_TAG:
		     			if(xpp.getName().equals("province")){
		     				// Attributes are read by position: attribute 0 is compared with the
		     				// requested code and attribute 1 is stored. A city matches on its own
		     				// code, whatever province element encloses it.
		     				if(xpp.getAttributeValue(0).equals(province)){
		     					str.put("province", xpp.getAttributeValue(1));
		     				}
		     			}
			     		if(xpp.getName().equals("city")){
		     				if(xpp.getAttributeValue(0).equals(city)){
			     				str.put("city",xpp.getAttributeValue(1));
		     				}
		     			}
		     			break;
		     		default:
		     			break;
		     	}
		     	// Stops reading once both names are found, which avoids parsing the rest of the
		     	// list.
		     	if(str.size() == 2){
		     		break;
		     	}
		     	event = xpp.next();
		     }
		   }
		  }
		  catch (Exception e) {
		   e.printStackTrace();
		  }
		  finally {
		   try{
		    stream.close();
		    out.close();
		   }
		   catch (Exception e) {
		    e.printStackTrace();
		   }
		  }
		 return str;
	 }
	 /**
	  * Sends params as the request body and parses an XML user record into a map. Returns null if
	  * the reply was not 200 or if parsing failed before the document start event.
	  */
	 public Map<String , String> getRegisterInfo(String urlStr, String params,String method){
		 	InputStream stream = null;
		   Map<String, String> status = null;
		   OutputStream out = null;
		   try {
		    URL url = new URL(urlStr);
		    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		    conn.setRequestMethod(method);
		    conn.setConnectTimeout(5 * 1000);
		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    // The body is written before getResponseCode, which sends the request, so the
		    // parameters are part of it.
		    out = conn.getOutputStream();
		    if(params!=null){
			    byte[] bytes = params.getBytes();
			    out.write(bytes,0,bytes.length);
		    }		    
		    if(conn.getResponseCode() == 200) {
		     stream = conn.getInputStream();
		     XmlPullParser parser = Xml.newPullParser();
		     parser.setInput(stream, "utf-8");
		     int event = parser.getEventType();
		     while (event != XmlPullParser.END_DOCUMENT){
		      switch (event) {
		      case XmlPullParser.START_DOCUMENT:
		       // The map is created only at the start of the document, so the tag branches below
		       // always have a map to fill.
		       status = new HashMap<String, String>();
		       break;
		      case XmlPullParser.START_TAG:
		       if ("id".equals(parser.getName())) {
		        // nextText returns the element's text and moves past its end tag. Repeated tags
		        // overwrite earlier values.
		        status.put("id", parser.nextText());
		       }
		       if ("nickname".equals(parser.getName())) {
		        status.put("nickname", parser.nextText());
		       }
		       if ("email".equals(parser.getName())) {
				status.put("email", parser.nextText());
		       }
		       if ("city".equals(parser.getName())) {
				status.put("city", parser.nextText());
		       }
		       if ("created".equals(parser.getName())) {
				status.put("created", parser.nextText());
		       }
		       if ("photo_url".equals(parser.getName())) {
				status.put("photo_url", parser.nextText());
		       }
		       break;
		      case XmlPullParser.END_TAG:
		       break;
		      default:
		       break;
		      }
		      event = parser.next();
		     }
		    }
		   }
		   catch (Exception e) {
		    e.printStackTrace();
		   }
		   finally{
			   try {
				out.close();
			    stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 return status;
	 }
	 /**
	  * Same parsing pattern as getRegisterInfo, without a request body, collecting user_id,
	  * source, source_id and both oauth token values.
	  */
	 public Map<String, String> getStatus(String urlStr,String method) {
		 InputStream stream = null;
		 Map<String, String> status = null;  
		   try {
		    URL url = new URL(urlStr);
		    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		    conn.setRequestMethod(method);
		    conn.setConnectTimeout(5 * 1000);
		    conn.setDoInput(true);
		    conn.setDoOutput(true);

		    if(conn.getResponseCode() == 200) {
		     stream = conn.getInputStream();
		     XmlPullParser parser = Xml.newPullParser();
		     parser.setInput(stream, "utf-8");
		     int event = parser.getEventType();
		     while (event != XmlPullParser.END_DOCUMENT){
		      switch (event) {
		      case XmlPullParser.START_DOCUMENT:
		       status = new HashMap<String, String>();
		       break;
		      case XmlPullParser.START_TAG:
		       if ("user_id".equals(parser.getName())) {
		        status.put("user_id", parser.nextText());
		       }
		       if ("source".equals(parser.getName())) {
		        status.put("source", parser.nextText());
		       }
		       if ("source_id".equals(parser.getName())) {
		        status.put("source_id", parser.nextText());
		       }
		       if ("oauth_token".equals(parser.getName())) {
		        status.put("oauth_token", parser.nextText());
		       }
		       if ("oauth_token_secret".equals(parser.getName())) {
		        status.put("oauth_token_secret", parser.nextText());
		       }
		       break;
		      case XmlPullParser.END_TAG:
		       break;
		      default:
		       break;
		      }
		      event = parser.next();
		     }
		    }
		   }
		   catch (Exception e) {
		    e.printStackTrace();
		   }
		   finally{
			   try {
			    stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 return status;
	 }
}
