/*
 * Checks the helpers on Sys that the web pages call: dialogs and their buttons, the wait and
 * progress dialogs, relative time and date text, WebView navigation, toasts and page callbacks.
 * Sys posts its dialogs to the main thread, so each check idles the main looper before it reads
 * the latest dialog or the loaded URL.
 */
package cn.lordalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The helpers that the pages call on sys. */
public class BridgeHelpersTest extends ServerTestBase {

	private static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Formats the moment that lies the given number of seconds back, in local time and in the
	 * shape timeFormat expects; ago(310), for example, is five minutes and ten seconds back.
	 */
	private static String ago(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
	}

	@Test
	public void editTextDialogCallsThePageBackWithTheEncodedText() {
		sys.editTextDialog("onEdited", "旧的");
		assertEquals("旧的", inLatestDialog(null).getText().toString());
		inLatestDialog(null).setText("新 的");
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The text is form-encoded in UTF-8 before it goes into the javascript call, so the space
		// becomes + and each Chinese character becomes three percent escapes.
		assertEquals("javascript:onEdited('%E6%96%B0+%E7%9A%84');", loadedUrl());
	}

	@Test
	public void alertTypesSetTheirButtons() {
		// Type 0 shows no positive button, type 1 a positive button only, and type 2 adds a
		// neutral 取消 button; the message is the text given.
		sys.alert("提示", "无按钮", 0);
		assertFalse(latest().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		sys.alert("提示", "确认", 1);
		assertEquals("确认", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertNotEquals(View.VISIBLE, latest().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		sys.alert("提示", "确认取消", 2);
		assertEquals("取消", latest().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("确认取消", String.valueOf(shadowOf(latest()).getMessage()));
	}

	@Test
	public void waitAndProgressDialogsShowAndHide() {
		sys.showWait("请稍候");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Sys.pd.isShowing());
		sys.hideWait();
		shadowOf(Looper.getMainLooper()).idle();
		// hideWait both dismisses the dialog and clears the static Sys.pd, so a later showWait
		// starts from null.
		assertNull(Sys.pd);
		sys.showProgressDialog("加载", "请稍候");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		sys.hideProgressDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void timeAndDateFormats() {
		// Spans under a minute are checked only by their ending because the seconds can shift
		// while the test runs. Longer spans give whole units: 15 days is 2 weeks and 61 days is 2
		// months.
		assertTrue(sys.timeFormat(ago(20)).endsWith("秒前"));
		assertEquals("5分钟前", sys.timeFormat(ago(5 * 60 + 10)));
		assertEquals("3小时前", sys.timeFormat(ago(3 * 3600 + 60)));
		assertEquals("2天前", sys.timeFormat(ago(2 * 86400 + 60)));
		assertEquals("2周前", sys.timeFormat(ago(15 * 86400)));
		assertEquals("2个月前", sys.timeFormat(ago(61 * 86400)));
		assertEquals("1年前", sys.timeFormat(ago(400 * 86400)));
		// Text that is not a timestamp comes back unchanged.
		assertEquals("昨天", sys.timeFormat("昨天"));
		assertEquals("2011年07月05日", sys.dateFormat("2011-07-05 10:48:54"));
	}

	@Test
	public void pageNavigationToastAndHtmlDialog() {
		sys.back();
		// back goes back only when the WebView has history, and it does so through the main
		// looper.
		assertEquals(0, shadowOf(LordaLioActivity.webview).getGoBackInvocations());
		shadowOf(LordaLioActivity.webview).setCanGoBack(true);
		sys.back();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(LordaLioActivity.webview).getGoBackInvocations());
		sys.clearHistory();
		assertTrue(shadowOf(LordaLioActivity.webview).wasClearHistoryCalled());
		sys.callback("javascript:refresh();");
		assertEquals("javascript:refresh();", loadedUrl());
		sys.toast("已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		sys.dialogAlert("<b>公告</b>");
		assertTrue(latest().isShowing());
	}
}
