/* Stand-in for weibo4j's WeiboException: carries the HTTP status of the refusal. */
package weibo4j;

public class WeiboException extends Exception {

	private final int statusCode;

	public WeiboException(int statusCode) {
		super("HTTP " + statusCode);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
