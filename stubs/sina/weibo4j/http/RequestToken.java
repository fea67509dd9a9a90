/*
 * Stand-in for weibo4j's RequestToken: each one is fresh and has its own 6-digit code, which
 * Sina's authorization page shows (the stub server asks verifierOf for it).
 */
package weibo4j.http;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weibo4j.Weibo;
import weibo4j.WeiboException;

public class RequestToken {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> VERIFIERS = new ConcurrentHashMap<String, String>();

	private final String token;

	public RequestToken() {
		token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		VERIFIERS.put(token, String.format("%06d", RANDOM.nextInt(1000000)));
	}

	public String getAuthorizationURL() {
		return "http://api.t.sina.com.cn/oauth/authorize?oauth_token=" + token;
	}

	/**
	 * Checks the code locally, where weibo4j sends it to Sina.
	 */
	public AccessToken getAccessToken(String verifier) throws WeiboException {
		if (verifier == null || !verifier.equals(VERIFIERS.get(token))) {
			throw new WeiboException(401);
		}
		return new AccessToken(Weibo.ACCOUNT_TOKEN, Weibo.ACCOUNT_TOKEN_SECRET);
	}

	/** The code of a token this stand-in issued, or null for any other token. */
	public static String verifierOf(String token) {
		return token == null ? null : VERIFIERS.get(token);
	}
}
