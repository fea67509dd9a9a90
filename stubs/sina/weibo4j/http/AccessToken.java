/* Stand-in for weibo4j's AccessToken. */
package weibo4j.http;

public class AccessToken {

	private final String token;
	private final String tokenSecret;

	AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
