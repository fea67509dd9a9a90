/*
 * Runs the Sina Weibo OAuth 1.0 authorization inside a WebView and turns the resulting access
 * token into either an app sign-in or an account binding. onCreate obtains a request token,
 * installs a WebViewClient for the chosen mode and loads the authorization URL. When
 * shouldOverrideUrlLoading reports a navigation on the authorization host, the client fetches that
 * page again over HttpURLConnection, scrapes a six-digit verifier and exchanges it for an access
 * token. The launching Intent doubles as the result Intent: the client callbacks and onKeyDown put
 * an "ok" extra and profile fields on it before finishing.
 */
package cn.lordalio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.lordalio.util.StreamTool;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weibo4j.User;
import weibo4j.Weibo;
import weibo4j.WeiboException;
import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

/**
 * Hosts the weibo4j OAuth 1.0 browser flow. The "login_syn" extra picks the mode: "login" signs
 * the user in and returns profile extras, "syn" only binds the token to the current account. The
 * result is returned with code 88, unless no request token could be had.
 */
public class SinaLoginActivity extends Activity {

	public WebView webview;
	/**
	 * Set in onCreate before any page loads; isAuthorizationPage and both clients read it, so it
	 * must be non-null once the WebView starts navigating.
	 */
	public RequestToken requestToken=null;
	public String url;
	public String login_syn;
	/**
	 * The launching Intent, reused as the result Intent, so extras put on it here travel back to
	 * the caller.
	 */
	public Intent intent;
	/**
	 * Created only in login mode, inside the client callback once a token is obtained.
	 */
	public Sys sys;
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.i(this.getClass().getName(), "onCreate");
		// Must be present, since equals is called on it below without a null check; only "login"
		// and "syn" start a flow, and any other value leaves a blank screen with result 88 and no
		// "ok" extra.
		login_syn=this.getIntent().getStringExtra("login_syn");
		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(PixelFormat.TRANSPARENT);
		this.setContentView(R.layout.test);
		webview = (WebView) this.findViewById(R.id.webview);
        new WebView(this) {
        };
        WebSettings setting = webview.getSettings();
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(false);
        setting.setJavaScriptEnabled(true);
        
        setting.setSupportMultipleWindows(false);
        setting.setLightTouchEnabled(true);
        
        webview.setHorizontalScrollBarEnabled(true);
        webview.setHorizontalScrollbarOverlay(true);
        webview.setVerticalScrollBarEnabled(true);
        webview.setVerticalScrollbarOverlay(true);
        webview.requestFocus();
        webview.setWebChromeClient(new WebChromeClient());
        
        intent=this.getIntent();
		// Set before any Weibo object is built below, so the weibo4j calls in both modes see these
		// properties.
		System.setProperty("weibo4j.oauth.consumerKey", "YOUR_CONSUMER_KEY");
		System.setProperty("weibo4j.oauth.consumerSecret", "YOUR_CONSUMER_SECRET");
		if(login_syn.equals("login"))
		{
	        
	        Weibo weibo = new Weibo();
	        try {
				// On failure the screen closes with a message; no result is set.
				requestToken=weibo.getOAuthRequestToken();
			} catch (WeiboException e) {
				e.printStackTrace();
				Toast.makeText(this, "联网失败，请重试！", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
	        
	        WebViewClient wc=new WebViewClient(){
	    		// A field of the client rather than a local, so a verifier scraped on one
	    		// navigation stays set for later calls, unlike the syn client where it is reset
	    		// per call.
	    		String oauth_verifier=null;
	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon)
	        	{
	        		if(url.length()>85)
	        		{
	    				view.stopLoading();
	        		}
	        		super.onPageStarted(view, url, favicon);
	        	}
	        	@Override
	        		public boolean shouldOverrideUrlLoading(WebView view, String url)
	        		{
	        		    try{
	        		    	
	        		    	// Only navigations with the same protocol and host as the
	        		    	// authorization URL are scraped; all others get the WebView's default
	        		    	// handling.
	        		    	if(!isAuthorizationPage(url))
	        		    	{
	        		    		return super.shouldOverrideUrlLoading(view, url);
	        		    	}
	        		    	// The page is requested a second time over a separate HTTP GET so its
	        		    	// HTML can be searched; a non-200 response leaves the verifier unset.
	        		    	URL page = new URL(url);
	        				HttpURLConnection conn = (HttpURLConnection) page.openConnection();
	        				
	        				conn.setRequestMethod("GET");
	        				conn.setConnectTimeout(5000);
	        				conn.setDoInput(true);
	        				conn.setDoOutput(false);
	        				if(conn.getResponseCode() == 200){
	        					byte[] data = StreamTool.readStream(conn.getInputStream());
	        					String pageHtml = new String(data, "utf-8");
	        					
	        					// 从授权页面中提取6位授权码
	        					Pattern p=Pattern.compile("<font size=\"4\"><b>获取到授权码：[^0-9]*[0-9]+</b></font>");
	        					Matcher m=p.matcher(pageHtml);
	        					if(m.find())
	        					{
	        						String codeNum=m.group();
	        						// The first match also contains the digit 4 from size="4";
	        						// requiring six consecutive digits skips it, so a tag ending
	        						// in 123456</b></font> yields 123456, while a five-digit code
	        						// leaves oauth_verifier null.
	        						p=Pattern.compile("[0-9]{6}");
	        						m=p.matcher(codeNum);
	        						if(m.find())
	        						{
	        							oauth_verifier=m.group();
	        						}
	        					}
	        				}
	        				AccessToken accessToken=null;
	        				// A missing verifier, from no match or a non-200 page, is reported as
	        				// a credentials error and the token exchange is skipped.
	        				if(oauth_verifier!=null&&!oauth_verifier.equals(""))
	        				{
	        					
			    				try {
			    						   // A 401 only logs a line; accessToken stays null and
			    						   // nothing more happens on this navigation.
			    						   accessToken = requestToken.getAccessToken(oauth_verifier);
			    				        } catch (WeiboException te) {
			    				            if (401 == te.getStatusCode()) {
			    				                System.out.println("Unable to get the access token.");
			    				            } else {
			    				                te.printStackTrace();
			    				            }
			    				     }
	        				}else
	    				    {
	    				        Toast.makeText(SinaLoginActivity.this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
	    				    }
	        				if(accessToken!=null)
	        				{
	        					LordaLio lordaLio=new LordaLio(SinaLoginActivity.this);
	        					String nickname="";
	        					
	        					Weibo wb=new Weibo();
	        					wb.setToken(accessToken.getToken(), accessToken.getTokenSecret());
	        					User user = wb.getAuthenticatedUser();
	        					nickname=""+user.getId();
	        					nickname=user.getScreenName();
	        					String gender=user.getGender();
	        					// Gender letters become codes: f to 2, m to 1, n to 0; any other
	        					// value is passed on unchanged.
	        					if(gender.equals("f"))
	        						gender="2";
	        					else if(gender.equals("m"))
	        						gender="1";
	        					else if(gender.equals("n"))
	        						gender="0";
	        					String province="",city="";
	        					// Split on single spaces: "A B" gives province A and city B, a
	        					// single word gives only a province, and extra words are dropped.
	        					String[] location=user.getLocation().split(" ");
	        					if(location.length>0)
	        					{
	        						province=location[0];
	        					}
	        					if(location.length>1)
	        					{
	        						city=location[1];
	        					}
	        					// An empty map means no app account is bound to this token pair
	        					// yet, so one is registered from the Weibo profile; otherwise the
	        					// returned map supplies the result extras directly.
	        					Map<String,String> havedLordaLio=lordaLio.have_lordalio(accessToken.getToken(), accessToken.getTokenSecret());
	        					if(havedLordaLio.size()==0)
	        					{
	        						havedLordaLio=lordaLio.register_lordalio(nickname, gender, province, city);
	        						sys=new Sys(SinaLoginActivity.this);
	        						sys.login(havedLordaLio.get("id"), havedLordaLio.get("nickname"), havedLordaLio.get("email"), havedLordaLio.get("city"), havedLordaLio.get("created"), havedLordaLio.get("photo_url"));
	        						String resultString=sys.getLordaLio().sina_login_ok("sina", accessToken.getToken(), accessToken.getTokenSecret());
	        						// Only the exact reply "200 OK" counts; any other reply keeps
	        						// the screen open with a failure message and no extras added.
	        						if(resultString.equals("200 OK"))
	        						{
	        							Toast.makeText(SinaLoginActivity.this, "登入成功！", Toast.LENGTH_LONG).show(); 
	        							
	        							intent.putExtra("ok", "login");
	        							intent.putExtra("id", havedLordaLio.get("id"));
	        							intent.putExtra("nickname", havedLordaLio.get("nickname"));
	        							intent.putExtra("email", havedLordaLio.get("email"));
	        							intent.putExtra("city", havedLordaLio.get("city"));
	        							intent.putExtra("created", havedLordaLio.get("created"));
	        							intent.putExtra("photo_url", havedLordaLio.get("photo_url"));
	        							SinaLoginActivity.this.finish();
	        						}else {
	        							Toast.makeText(SinaLoginActivity.this, "登入失败！", Toast.LENGTH_LONG).show(); 
	        						}
	        					}else {
	        						// An already bound account is signed in without calling
	        						// sina_login_ok, and sys is constructed but login is not
	        						// called on it.
	        						Toast.makeText(SinaLoginActivity.this, "登入成功！", Toast.LENGTH_LONG).show();
	        			        	sys=new Sys(SinaLoginActivity.this);
	        			        	intent.putExtra("ok", "login");
	        			        	intent.putExtra("id", havedLordaLio.get("id"));
	        			        	intent.putExtra("nickname", havedLordaLio.get("nickname"));
	        			        	intent.putExtra("email", havedLordaLio.get("email"));
	        			        	intent.putExtra("city", havedLordaLio.get("city"));
	        			        	intent.putExtra("created", havedLordaLio.get("created"));
	        			        	intent.putExtra("photo_url", havedLordaLio.get("photo_url"));
	        			        	SinaLoginActivity.this.finish();
	        					}
	        					
	        				}
	        				
	        			}catch (Exception e) {
							// Failures in the fetch, the exchange or the profile calls land here;
							// the screen stays open on the current page.
							e.printStackTrace();
							Toast.makeText(SinaLoginActivity.this, "登入失败！", Toast.LENGTH_LONG).show();
						}
	        			
	        			// Returns the WebViewClient default, so the WebView still loads the URL
	        			// itself after the scrape.
	        			return super.shouldOverrideUrlLoading(view, url);
	        		}
	        	
	        };
			webview.setWebViewClient(wc);
	        webview.loadUrl(requestToken.getAuthorizationURL());
		}
	     
        if(login_syn.equals("syn"))
        {
        	// Put on before the flow starts, so a result from this mode carries "syn" unless Back
        	// replaces it.
        	intent.putExtra("ok", "syn");
        	Weibo weibo = new Weibo();
	        try {
				requestToken=weibo.getOAuthRequestToken();
			} catch (WeiboException e) {
				e.printStackTrace();
				Toast.makeText(this, "联网失败，请重试！", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
	        WebViewClient wc=new WebViewClient(){
	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon)
	        	{
	        		if(url.length()>85)
	        		{
	    				view.stopLoading();
	        		}
	        		super.onPageStarted(view, url, favicon);
	        	}
	        	@Override
	        		public boolean shouldOverrideUrlLoading(WebView view, String url)
	        		{
	        			System.setProperty("weibo4j.oauth.consumerKey", "YOUR_CONSUMER_KEY");
	        			System.setProperty("weibo4j.oauth.consumerSecret", "YOUR_CONSUMER_SECRET");
	        			try{
	        				// A local here, so each navigation starts without a verifier.
	        				String oauth_verifier=null;
	        				if(!isAuthorizationPage(url))
	        				{
	        					return super.shouldOverrideUrlLoading(view, url);
	        				}
	        			URL page = new URL(url);
	        				HttpURLConnection conn = (HttpURLConnection) page.openConnection();
	        				
	        				conn.setRequestMethod("GET");
	        				conn.setConnectTimeout(5000);
	        				conn.setDoInput(true);
	        				conn.setDoOutput(false);
	        				if(conn.getResponseCode() == 200){
	        					byte[] data = StreamTool.readStream(conn.getInputStream());
	        					String pageHtml = new String(data, "utf-8");
	        					
	        					// 从授权页面中提取6位授权码
	        					Pattern p=Pattern.compile("<font size=\"4\"><b>获取到授权码：[^0-9]*[0-9]+</b></font>");
	        					Matcher m=p.matcher(pageHtml);
	        					if(m.find())
	        					{
	        						String codeNum=m.group();
	        						p=Pattern.compile("[0-9]{6}");
	        						m=p.matcher(codeNum);
	        						if(m.find())
	        						{
	        							oauth_verifier=m.group();
	        						}
	        					}
	        				}
	        				AccessToken accessToken=null;
	        				if(oauth_verifier!=null&&!oauth_verifier.equals(""))
	        				{
	        					
			    				try {
			    						   accessToken = requestToken.getAccessToken(oauth_verifier);
			    				        } catch (WeiboException te) {
			    				            if (401 == te.getStatusCode()) {
			    				                System.out.println("Unable to get the access token.");
			    				            } else {
			    				                te.printStackTrace();
			    				            }
			    				     }
	        				}else
	    				    {
	    				        Toast.makeText(SinaLoginActivity.this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
	    				    }
	        				if(accessToken!=null)
	        				{
	        					Weibo wb=new Weibo();
	        					wb.setToken(accessToken.getToken(), accessToken.getTokenSecret());
	        					
	        					LordaLio lordaLio=new LordaLio(SinaLoginActivity.this);
	        					// Binds the token pair to the current app account; on "200 OK" the
	        					// screen closes, otherwise it stays open with no message.
	        					String resultString=lordaLio.sina_login_ok("sina",accessToken.getToken(),accessToken.getTokenSecret());
	        					if(resultString.equals("200 OK"))
	        					{
	        						Toast.makeText(SinaLoginActivity.this, "同步已成功！", Toast.LENGTH_LONG).show();
			        				SinaLoginActivity.this.finish();
	        					}
	        				}
	        					
	        			}catch (Exception e) {
							// Failures in this mode only log; no message is shown.
							e.printStackTrace();
						}
	        			 
	        			return super.shouldOverrideUrlLoading(view, url);
	        		}
	        	
	        };
			webview.setWebViewClient(wc);
	        webview.loadUrl(requestToken.getAuthorizationURL());
        }
        // Runs right after the flows are started, not after they finish; extras added later by the
        // callbacks or onKeyDown go onto this same intent object.
        setResult(88,intent);
        
	}
	/**
	 * Compares protocol and host case-insensitively and ignores port, path and query, so any page
	 * on the authorization host matches; an unparsable URL gives false.
	 */
	private boolean isAuthorizationPage(String pageUrl) {
		try {
			URL auth = new URL(requestToken.getAuthorizationURL());
			URL page = new URL(pageUrl);
			return auth.getProtocol().equalsIgnoreCase(page.getProtocol())
					&& auth.getHost().equalsIgnoreCase(page.getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back replaces any earlier "ok" value with "back" and closes with code 88, even in
			// the middle of authorization; returning true consumes the key.
			intent.putExtra("ok", "back");
			setResult(88,intent);
			this.finish();
            ret = true;
        }
        else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }
}
