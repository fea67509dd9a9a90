/*
 * Stand-in for the weibo4j OAuth 1.0 SDK, which Maven Central does not serve; Sina's sign-in
 * service is not rebuilt. It holds one Weibo account, whose access token is the same at every
 * sign-in, as Sina's was.
 */
package weibo4j;

import weibo4j.http.RequestToken;

public class Weibo {

	public static final String ACCOUNT_TOKEN = "5a1d2c0e9b7f4e63";
	public static final String ACCOUNT_TOKEN_SECRET = "c3ad5df31804db51";

	private String token;
	private String tokenSecret;

	/**
	 * Makes no HTTP call, unlike weibo4j, which asks Sina.
	 */
	public RequestToken getOAuthRequestToken() throws WeiboException {
		return new RequestToken();
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public User getAuthenticatedUser() throws WeiboException {
		if (!ACCOUNT_TOKEN.equals(token) || !ACCOUNT_TOKEN_SECRET.equals(tokenSecret)) {
			throw new WeiboException(401);
		}
		return new User(1658201L, "路过的微博用户", "m", "北京 东城区");
	}
}
