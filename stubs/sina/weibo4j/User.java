/* Stand-in for weibo4j's User: the one account of the Weibo stand-in. */
package weibo4j;

/**
 * Holds four fields; weibo4j's has many more.
 */
public class User {

	private final long id;
	private final String screenName;
	private final String gender;
	private final String location;

	User(long id, String screenName, String gender, String location) {
		this.id = id;
		this.screenName = screenName;
		this.gender = gender;
		this.location = location;
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getGender() {
		return gender;
	}

	public String getLocation() {
		return location;
	}
}
