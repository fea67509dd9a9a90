/*
 * Wraps a LordaLio data and API object together with one hosting activity, so callers can show
 * toasts, progress and alert dialogs, build dialogs in code, and run account, badge and posting
 * calls. Each constructor stores only one activity: methods that use ins need the LordaLioActivity
 * constructor, and getInfo, processor and xiangQing also use around. UI work is posted through
 * ins.runOnUiThread, and most dialogs inflate R.layout.dialog and append views to it. Results go
 * back to the page through ins.webview.loadUrl. do_topic_send starts the picker with request code
 * 1 and the camera with request code 2, and addImg and camImg set the imgFilePath and tipTV that
 * its publish button reads.
 */
package cn.lordalio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lordalio.api.APIResult;
import cn.lordalio.api.LordaLioAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Sys {

	public static final boolean DEBUG = false;

	/**
	 * Every API, storage and user-state call goes through this object. It is created in each
	 * constructor and replaced only through setLordaLio.
	 */
	private LordaLio lordalio;

	/**
	 * Holds the cancelable spinner from showProgressDialog. It is kept apart from pd, so
	 * hideProgressDialog and hideWait each close only their own dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static, so one wait dialog reference is shared by all Sys instances. showWait sets it and
	 * hideWait sets it back to null after dismissing.
	 */
	public static ProgressDialog pd;

	/**
	 * Only one of ins, around and sina is set, depending on which constructor ran; the other two
	 * stay null for the life of the instance.
	 */
	private LordaLioActivity ins;
	private AroundAreaActivity around;
	private SinaLoginActivity sina;

	/**
	 * Path of the image to attach to the next topic post; null means a text-only post. addImg or
	 * camImg set it, and the publish button clears it.
	 */
	private String imgFilePath = null;
	/**
	 * Status label reused by every topic dialog. Only the LordaLioActivity constructor creates it,
	 * so do_topic_send, addImg and camImg rely on that constructor.
	 */
	private TextView tipTV = null;

	/**
	 * Builds LordaLio on the around-area activity; ins and tipTV stay null with this constructor.
	 */
	public Sys(AroundAreaActivity around) {
		this.lordalio = new LordaLio(around);
		this.around = around;
	}

	/**
	 * This is the only constructor that creates tipTV, and it starts with the "no image added"
	 * text.
	 */
	public Sys(LordaLioActivity ins) {
		this.ins = ins;
		this.lordalio = new LordaLio(ins);
		tipTV = new TextView(ins);
		tipTV.setText("未添加图片");
	}

	public Sys(SinaLoginActivity sina) {
		this.lordalio = new LordaLio(sina);
		this.sina = sina;
	}

	public void println(String msg) {
		System.out.println(msg);
	}

	/**
	 * Base URL of the bundled assets. The page loads below hard-code the same prefix instead of
	 * calling this method.
	 */
	public String getRootURL() {
		return "file:///android_asset/";
	}

	public void back() {
		ins.back();
	}

	public void clearHistory() {
		ins.webview.clearHistory();
	}

	public void setMenuGroup(int groupId) {
		ins.menuGroup = groupId;
	}

	public void toast(String msg) {
		Toast.makeText(ins, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The Thread object is used only as a Runnable: its run executes on the UI thread and no new
	 * thread is started. The two true flags make the spinner indeterminate and cancelable, and
	 * cancelling it also stops the current webview load.
	 */
	public void showProgressDialog(final String title, final String msg) {
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(ins, title, msg, true,
						true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								ins.webview.stopLoading();
							}
						});
			}
		});

	}

	/**
	 * The null check covers a call made before showProgressDialog. The field is not cleared after
	 * dismiss, so a later call finds isShowing false and does nothing.
	 */
	public void hideProgressDialog() {

		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				if (progressDialog == null)
					return;
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});

	}

	public void alert(final String title, final String msg) {

		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				new Builder(ins).setTitle(title).setMessage(msg).show();
			}
		});

	}

	/**
	 * type chooses the buttons: 0 shows none, 1 shows a confirm button, and 2 shows confirm plus
	 * cancel. Any other value falls through the switch with no buttons. The handlers are empty, so
	 * a button only closes the dialog. Exceptions are printed, because this runs inside a
	 * UI-thread Runnable with no caller to receive them.
	 */
	public void alert(final String title, final String msg, final int type) {

		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {
					Builder b = new Builder(ins);
					b.setTitle(title);
					b.setMessage(msg);
					switch (type) {
					case 0:
						break;
					case 1:
						b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
									}
								});
						break;
					case 2:
						b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
									}
								});
						b.setNeutralButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
									}
								});
						break;
					}
					b.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * This dialog is not cancelable by the user and is closed only through hideWait.
	 * ProgressDialog.show already displays it before the reference is stored in pd.
	 */
	public void showWait(final String title, final String msg) {
		ins.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd = ProgressDialog.show(ins, title, msg);
				pd.show();
			}
		});

	}

	/**
	 * The shorter overloads pass null for a missing title and message.
	 */
	public void showWait(final String msg) {
		showWait(null, msg);
	}

	public void showWait() {
		showWait(null);
	}

	/**
	 * pd is cleared only when its dialog is showing. It is hidden, dismissed and set to null, so
	 * the next showWait starts with a new dialog.
	 */
	public void hideWait() {

		ins.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd == null) {
					return;
				}
				if (pd.isShowing()) {
					pd.hide();
					pd.dismiss();
					pd = null;
				}
			}
		});

	}

	/**
	 * 显示一个对话框
	 * 
	 * @param html
	 */
	public void dialogAlert(final String html) {

		// Puts a WebView inside the shared dialog layout and renders the given HTML string into it
		// as UTF-8 text/html. The dialog has no buttons and closes only through the back key or a
		// touch outside it.
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);
				WebView wv = new WebView(ins);
				dialogView.addView(wv);
				wv.loadData(html, "text/html", "UTF-8");
				AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();
				dlg.show();
			}
		});

	}

	/**
	 * 编辑框
	 * 
	 * @param okFun
	 */
	public void editTextDialog(final String okFun, final String content) {

		// On confirm, the text is URL-encoded and passed as a single-quoted argument to the
		// JavaScript function named by okFun. For example, okFun "save" and the text "a b" give
		// javascript:save('a+b');, so the page receives encoded text and has to decode it.
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);
				final EditText et = new EditText(ins);
				et.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
				// Width 240 and height 120 are in pixels. They size the box as well as the
				// fill-parent layout parameters.
				et.setWidth(240);
				et.setHeight(120);
				// A null content leaves the box empty, and the one-argument overload passes null.
				if (content != null) {
					et.setText(content);
				}
				dialogView.addView(et);
				dialogView.setPadding(10, 5, 10, 5);
				AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();
				dlg.setButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String content = et.getText().toString();
						content = URLEncoder.encode(content);
						ins.webview.loadUrl("javascript:" + okFun + "('"
								+ content + "');");
					}
				});
				// setButton2 adds the second button. Its empty handler only lets the dialog close.
				dlg.setButton2("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dlg.show();
			}
		});

	}

	/**
	 * Opens the edit dialog with an empty text box.
	 */
	public void editTextDialog(final String okFun) {
		editTextDialog(okFun, null);
	}

	/**
	 * 发布信息对话框
	 * 
	 * @param area_id
	 * @param area_name
	 */

	public void do_topic_send(final String area_id, final String area_name) {
		// Builds a dialog with three rows: a prompt with a text box, an image row (picker, camera,
		// tipTV), and an action row (cancel, publish). Only publish sends anything.
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);
				final AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();
				TextView tv = new TextView(ins);
				tv.setText("在【" + area_name + "】露个面，说句话");

				final EditText et = new EditText(ins);
				et.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
				et.setWidth(240);
				et.setHeight(80);

				LinearLayout ll0 = new LinearLayout(ins);
				ll0.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll0.setOrientation(LinearLayout.VERTICAL);
				ll0.addView(tv);
				ll0.addView(et);
				ll0.setPadding(5, 10, 5, 5);

				LinearLayout ll = new LinearLayout(ins);
				ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(5, 5, 5, 5);
				ll.setBackgroundColor(Color.GRAY);

				LinearLayout ll2 = new LinearLayout(ins);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setPadding(5, 0, 5, 0);
				ll2.setBackgroundColor(Color.GRAY);

				Button btn = new Button(ins);
				btn.setText("添加图片");
				btn.setLayoutParams(new LayoutParams(64, 36));
				btn.getPaint().setTextSize(10);
				btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Request code 1 starts the file picker, whose result addImg
								// handles.
								ins.startActivityForResult(new Intent(ins,FileView.class), 1);
							}
						});
				Button btn2 = new Button(ins);
				btn2.setText("拍照上传");
				btn2.setLayoutParams(new LayoutParams(64, 36));
				btn2.getPaint().setTextSize(10);
				btn2.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Request code 2 starts the camera capture intent, whose result
								// camImg handles. The quality extra is set to 0.
								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								intent.putExtra(
										MediaStore.EXTRA_VIDEO_QUALITY, 0);
								ins.startActivityForResult(intent, 2);
							}
						});

				// tipTV is shared across dialogs, so its size and colour are set again each time a
				// dialog is built.
				tipTV.setLayoutParams(new LayoutParams(80, 36));
				tipTV.setTextColor(Color.WHITE);

				Button btn3 = new Button(ins);
				btn3.setText("发布露面");
				btn3.setLayoutParams(new LayoutParams(200, LayoutParams.FILL_PARENT));
				btn3.getPaint().setTextSize(10);
				btn3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The text is URL-encoded before posting. The three-argument
								// topic_send is used when an image is attached, and the text-only
								// form otherwise.
								String content = et.getText().toString();
								content = URLEncoder.encode(content);
								if (imgFilePath != null) {
									lordalio.topic_send(area_id, content,
											imgFilePath);
								} else {
									lordalio.topic_send(area_id, content);
								}
								dlg.dismiss();

								// Resets the shared state so the next dialog starts without an
								// image. removeAllViews empties tipTV's parent row so tipTV can
								// join a new row later, and any exception there is swallowed.
								imgFilePath = null;
								tipTV.setText("未添加图片");
								try {
									((LinearLayout) tipTV.getParent())
											.removeAllViews();
								} catch (Exception e) {
								}
							}
						});

				Button btn4 = new Button(ins);
				btn4.setText("取消");
				btn4.setLayoutParams(new LayoutParams(64, LayoutParams.FILL_PARENT));
				btn4.getPaint().setTextSize(10);
				btn4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dlg.dismiss();

								// Cancel resets only the label text and empties tipTV's row.
								// imgFilePath is not cleared here, so a path already chosen is
								// still used by the next publish.
								tipTV.setText("未添加图片");
								((LinearLayout) tipTV.getParent())
										.removeAllViews();
							}
						});

				ll.addView(btn);
				ll.addView(btn2);
				// A View can have only one parent. tipTV is detached from an earlier dialog's row
				// before it is added again, because addView throws IllegalStateException for a
				// view that still has a parent.
				if (tipTV.getParent() != null)
					((LinearLayout) tipTV.getParent()).removeView(tipTV);
				ll.addView(tipTV);
				ll2.addView(btn4);
				ll2.addView(btn3);
				dialogView.addView(ll0);
				dialogView.addView(ll);
				dialogView.addView(ll2);
				dlg.show();
			}
		});

	}

	/**
	 * activity回调逻辑：添加文件
	 * 
	 * @param resultCode
	 * @param data
	 */
	public void addImg(int resultCode, Intent data) {
		// The extension is taken from the last dot and compared case-sensitively: "/a/b.png" gives
		// ".png" and is accepted, while "/a/b.PNG" gives ".PNG" and is rejected with a toast. With
		// no dot, lastIndexOf returns -1, Math.max turns that into 0, and the whole path is
		// compared.
		if (resultCode == Activity.RESULT_OK) {
			// The picker activity returns the chosen path in the "ret" extra.
			String filePath = data.getExtras().getString("ret");
			String extName = filePath.substring(Math.max(0, filePath.lastIndexOf('.')));
			HashSet<String> hs = new HashSet<String>();
			hs.add(".jpg");
			hs.add(".png");
			hs.add(".jpeg");
			hs.add(".bmp");
			hs.add(".gif");
			if (hs.contains(extName)) {
				imgFilePath = filePath;
				tipTV.setText("已添加图片");
			} else {
				Toast.makeText(ins, "文件格式不正确", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * activity回调逻辑，使用照相机
	 * 
	 * @param resultCode
	 * @param data
	 */
	public void camImg(int resultCode, Intent data) {
		// Writes the camera's returned bitmap as a JPEG at quality 100 to one fixed path, which
		// overwrites the previous capture, and then marks it for the next post. Any failure, such
		// as a missing "data" extra, is printed and leaves imgFilePath and tipTV unchanged.
		// Results other than RESULT_OK are ignored.
		if (resultCode == Activity.RESULT_OK) {
			try {
				Bitmap bmp = (Bitmap) data.getExtras().get("data");
				String filePath = "/sdcard/lordalio/lordalio_img.jpg";
				// 新建文件夹
				File fp = new File("/sdcard/lordalio");
				// mkdir creates only the last folder, so it succeeds only when /sdcard already
				// exists.
				if (!fp.exists()) {
					fp.mkdir();
				}
				File f = new File(filePath);
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				imgFilePath = filePath;
				tipTV.setText("已添加图片");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the first 10 characters of each timestamp in the form yyyy-MM-dd and rebuilds each one
	 * as yyyy年MM月dd日. The two results are joined with a dash, start date first. Input shorter than
	 * 10 characters, or with fewer than two dashes in that part, throws an index exception.
	 */
	private String changetime(String star, String end) {
		String[] s2 = star.substring(0, 10).split("-");
		String s3 = s2[0] + "年" + s2[1] + "月" + s2[2] + "日";
		String[] e2 = end.substring(0, 10).split("-");
		String e3 = e2[0] + "年" + e2[1] + "月" + e2[2] + "日";
		return s3 + "-" + e3;
	}

	/*
	 * 取得本地看看中info内容的读取函数
	 */
	public String getInfo(String key) {
		// Reads the private "info" preferences that do_my_test2 writes. A missing key returns the
		// fixed "no information" text.
		SharedPreferences sp = around.getSharedPreferences("info", Activity.MODE_PRIVATE);
		return sp.getString(key, "暂无信息");
	}

	/*
	 * processor函数：对应处理各个button点击事件；情况对应1~4
	 */
	public void processor(final int key) {
		// Key 1 closes around and opens the transfer page with the saved badge_id and title. Key 2
		// collects the saved badge, key 3 uses it, and key 4 only closes around. Other keys do
		// nothing.
		SharedPreferences sp = around.getSharedPreferences("info", Activity.MODE_PRIVATE);
		switch (key) {
		case 1:
			around.finish();
			ins.webview.loadUrl("file:///android_asset/"
					+ "frame/transfer_badge.html?"
					+ "badge_id=" + sp.getString("badge_id", "") 
					+ "&title="+ sp.getString("mytitle", ""));
			break;
		case 2:
			String id = sp.getString("badge_id", "");
			APIResult result = lordalio.in_badge(id);
			// A successful call whose body is exactly "400 BAD REQUEST" gets the "sold out or
			// already owned" toast. Any other successful body counts as collected, and a failed
			// call shows the failure toast.
			if (result.isSuccess() && !result.result.equals("400 BAD REQUEST")) {
				Toast.makeText(around, "领取成功", Toast.LENGTH_LONG).show();
			} else if (result.isSuccess()
					&& result.result.equals("400 BAD REQUEST")) {
				Toast.makeText(around, "优惠卷已经发完或您已有此优惠卷", Toast.LENGTH_LONG)
						.show();
			} else
			{
				Toast.makeText(around, "领取失败", Toast.LENGTH_LONG).show();
			}
			break;
		case 3:
			String id1 = sp.getString("badge_id", "");
			// Uses the same three-way check as case 2, but calls use_badge. Its middle branch
			// shows the same message text.
			APIResult result1 = lordalio.use_badge(id1);
			if (result1.isSuccess() && !result1.result.equals("400 BAD REQUEST")) {
				Toast.makeText(around, "使用成功", Toast.LENGTH_LONG).show();
			} else if (result1.isSuccess()
					&& result1.result.equals("400 BAD REQUEST")) {
				Toast.makeText(around, "优惠卷已经发完或您已有此优惠卷", Toast.LENGTH_LONG)
						.show();
			} else
			{
				Toast.makeText(around, "使用失败", Toast.LENGTH_LONG).show();
			}
			break;
		case 4:
			around.finish();
			break;
		}
	}

	/**
	 * Closes the around-area screen and loads the detail page into ins.webview with a fixed name
	 * parameter.
	 */
	public void xiangQing() {
		around.finish();
		ins.webview.loadUrl("file:///android_asset/"
				+ "frame/didianxiangqing.html?name='zhangsan'");
	}

	/*
	 * 供用户更改信息反馈之Toast
	 */
	public void out(final String msg) {

		// Long-duration toast on ins. toast() is the short-duration one.
		Toast.makeText(ins, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 打开对应的看看圈
	 */
	public void do_my_test2(final String badge_id,final String page) {
		// Starts AroundAreaActivity, then posts a task to the UI thread. The task fetches the
		// badge and stores its fields in the "info" preferences, where getInfo and processor read
		// them. Row 0 is the first badge row. Columns 1, 3, 7, 8, 11, 12 and 13 become the values
		// saved under mytitle, myinfo, the start and end used for mytime, shop_tel, shop_address
		// and active.
		Intent intent = new Intent(ins,AroundAreaActivity.class);
		ins.startActivity(intent);
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				String mytitle, myinfo, mytime, mytime_star, mytime_end, shop_tel, shop_address, active;
				lordalio.badges(badge_id);
				// Appending "" turns a null from dataGet into the text "null" instead of a null
				// reference.
				mytitle = lordalio.dataGet("badges", 0, 1)+"";
				myinfo = lordalio.dataGet("badges", 0, 3)+"";
				mytime_star = lordalio.dataGet("badges", 0, 7)+"";
				mytime_end = lordalio.dataGet("badges", 0, 8)+"";
				shop_tel = lordalio.dataGet("badges", 0, 11)+"";
				shop_address = lordalio.dataGet("badges", 0, 12)+"";
				active = lordalio.dataGet("badges", 0, 13)+"";
				// The start and end dates must be at least 10 characters long, or changetime
				// throws and nothing is saved.
				mytime = changetime(mytime_star, mytime_end);
	        	SharedPreferences sp=ins.getSharedPreferences("info", Activity.MODE_PRIVATE);
				Editor edit=sp.edit();
				edit.putString("user_id", getLordaLio().getUser_id()); //保存用户Id
				edit.putString("badge_id", badge_id);				 //保存优惠卷Id
				edit.putString("mytitle", mytitle);					 //保存优惠卷标题
				edit.putString("myinfo", myinfo);					 //保存优惠卷详细信息
				edit.putString("mytime", mytime);					 //保存优惠卷有效期
				edit.putString("shop_tel", shop_tel);				 //保存商家电话
				edit.putString("shop_address", shop_address);		 //保存商家地址
				edit.putString("active", active);					 //？？？此处的信息还没弄清楚
				edit.putString("page", page);
				// commit writes synchronously, so all values are stored before run returns.
				edit.commit();
			}
		});
	}

	/**
	 * Fetches the badge and shows it in a dialog tinted by shop category, with cancel, transfer,
	 * collect and use buttons. The title argument is not used; the transfer button uses the
	 * fetched mytitle.
	 */
	public void do_my_test21(final String badge_id, final String title) {

		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);

				lordalio.badges(badge_id);
				final String mytitle = lordalio.dataGet("badges", 0, 1) + "";
				String myphoto = lordalio.dataGet("badges", 0, 2) + "";
				String myinfo = lordalio.dataGet("badges", 0, 3) + "";
				String mytime_star = lordalio.dataGet("badges", 0, 7) + "";
				String mytime_end = lordalio.dataGet("badges", 0, 8) + "";
				String shop_sort = lordalio.dataGet("badges", 0, 10) + "";
				String mytime = changetime(mytime_star, mytime_end);

				// Each shop_sort value from "0" to "7" maps to a fixed background colour. Any
				// other value, including "null" from a missing field, gives white.
				if (shop_sort.equals("0")) {
					dialogView.setBackgroundColor(Color.rgb(255, 160, 122));
				} else if (shop_sort.equals("1")) {
					dialogView.setBackgroundColor(Color.rgb(186, 85, 211));
				} else if (shop_sort.equals("2")) {
					dialogView.setBackgroundColor(Color.rgb(205, 92, 92));
				} else if (shop_sort.equals("3")) {
					dialogView.setBackgroundColor(Color.rgb(255, 192, 203));
				} else if (shop_sort.equals("4")) {
					dialogView.setBackgroundColor(Color.rgb(255, 105, 180));
				} else if (shop_sort.equals("5")) {
					dialogView.setBackgroundColor(Color.rgb(255, 165, 0));
				} else if (shop_sort.equals("6")) {
					dialogView.setBackgroundColor(Color.rgb(175, 238, 238));
				} else if (shop_sort.equals("7")) {
					dialogView.setBackgroundColor(Color.rgb(154, 205, 50));
				} else {
					dialogView.setBackgroundColor(Color.WHITE);
				}

				// The dialog is shown before its content exists. The views appended below appear
				// in the dialog that is already open.
				final AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();

				dlg.show();

				LinearLayout linearLayout = new LinearLayout(ins);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				ImageView image1 = new ImageView(ins);
				// LoadImageFromWebOperations returns null on any failure, which leaves the
				// ImageView empty.
				image1.setImageDrawable(LoadImageFromWebOperations("http://img.host.example/"
						+ myphoto));
				image1.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				linearLayout.addView(image1);

				LinearLayout linearLayout1 = new LinearLayout(ins);
				TextView tv = new TextView(ins);
				tv.setTextColor(Color.rgb(105, 105, 105));
				tv.setText("优惠券简介：\n\t" + myinfo + "\n"
						+ "\t此徽章可以直接收藏或者使用" + "\n\n" + "\t有效日期：\n" + "\t"
						+ mytime);
				linearLayout1.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				linearLayout1.addView(tv);
				linearLayout1.setPadding(5, 10, 5, 15);

				LinearLayout linearLayout2 = new LinearLayout(ins);
				TextView titleTV = new TextView(ins);
				titleTV.setTextColor(Color.rgb(105, 105, 105));
				titleTV.setText("优惠券：" + mytitle + "\n\n" + "\t");
				titleTV.setHeight(50);
				titleTV.getPaint().setTextSize(24);
				linearLayout2.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				linearLayout2.setOrientation(LinearLayout.VERTICAL);
				linearLayout2.addView(titleTV);
				linearLayout2.setPadding(30, 10, 5, 5);

				// On screen, the title comes first, then the image, the description and the button
				// row.
				dialogView.addView(linearLayout2);
				dialogView.addView(linearLayout);
				dialogView.addView(linearLayout1);

				LinearLayout ll2 = new LinearLayout(ins);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setPadding(20, 0, 5, 0);
				Button btn3 = new Button(ins);
				btn3.setText("使用");
				btn3.setLayoutParams(new LayoutParams(63, LayoutParams.FILL_PARENT));
				btn3.getPaint().setTextSize(20);
				btn3.setTextColor(Color.rgb(105, 105, 105));
				btn3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Use and collect here check only isSuccess. They do not check for the
						// "400 BAD REQUEST" body that processor checks.
						if (lordalio.use_badge(badge_id).isSuccess()) {
							toast("使用成功");
						} else {
							toast("使用失败");
						}
						dlg.dismiss();
					}
				});
				
				Button btn4 = new Button(ins);
				btn4.setText("收藏");
				btn4.setLayoutParams(new LayoutParams(63, LayoutParams.FILL_PARENT));
				btn4.getPaint().setTextSize(20);
				btn4.setTextColor(Color.rgb(105, 105, 105));
				btn4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (lordalio.in_badge(badge_id).isSuccess()) {
							toast("收藏成功");
						} else {
							toast("收藏失败");
						}
						dlg.dismiss();
					}
				});
				
				Button btn5 = new Button(ins);
				btn5.setText("转让");
				btn5.setLayoutParams(new LayoutParams(63, LayoutParams.FILL_PARENT));
				btn5.getPaint().setTextSize(20);
				btn5.setTextColor(Color.rgb(105, 105, 105));
				btn5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ins.webview.loadUrl("file:///android_asset/"
								+ "frame/transfer_badge.html?" + "badge_id="
								+ badge_id + "&title=" + mytitle);
						dlg.dismiss();
					}
				});
				
				Button btn6 = new Button(ins);
				btn6.setText("取消");
				btn6.setLayoutParams(new LayoutParams(63, LayoutParams.FILL_PARENT));
				btn6.getPaint().setTextSize(20);
				btn6.setTextColor(Color.rgb(105, 105, 105));
				btn6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ins.exit();
						dlg.dismiss();
					}
				});

				// Shown from left to right as cancel, transfer, collect and use.
				ll2.addView(btn6);
				ll2.addView(btn5);
				ll2.addView(btn4);
				ll2.addView(btn3);
				dialogView.addView(ll2);
			}
		});

	}

	/**
	 * Opens the URL with URL.getContent, casts the result to InputStream and decodes a Drawable
	 * from it. Any exception, including a network error or a failed cast, is printed and null is
	 * returned.
	 */
	public Drawable LoadImageFromWebOperations(String url) {
		Drawable d;
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(is, "src name");
			is.close();
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			d = null;
		}
		return d;
	}

	// 使用徽章优惠卷
	public void do_use_badge(final String badge_id) {
		// Confirmation dialog: use_badge runs only when the confirm button is pressed, and a short
		// toast reports the outcome. Cancel only closes the dialog.
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);
				final AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();
				dlg.setTitle("使用徽章优惠券");

				TextView tv = new TextView(ins);

				tv.setText("您确认要使用这个徽章么?"
						+ "\n\n" + "\t注意：" + "\n\t请在商家处使用。" + "\n" + "\t此徽章使用之后，将被注销。");

				LinearLayout ll0 = new LinearLayout(ins);
				ll0.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll0.setOrientation(LinearLayout.VERTICAL);
				ll0.addView(tv);
				ll0.setPadding(5, 10, 5, 5);

				LinearLayout ll2 = new LinearLayout(ins);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setPadding(5, 0, 5, 0);
				ll2.setBackgroundColor(Color.GRAY);
				Button btn3 = new Button(ins);
				btn3.setText("确定使用");
				btn3.setLayoutParams(new LayoutParams(200, LayoutParams.FILL_PARENT));
				btn3.getPaint().setTextSize(10);

				btn3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (lordalio.use_badge(badge_id).isSuccess()) {
									toast("使用成功");
								} else {
									toast("使用失败");
								}
								dlg.dismiss();
							}
						});

				Button btn4 = new Button(ins);
				btn4.setText("取消");
				btn4.setLayoutParams(new LayoutParams(64, LayoutParams.FILL_PARENT));
				btn4.getPaint().setTextSize(10);
				btn4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});

				ll2.addView(btn4);
				ll2.addView(btn3);
				dialogView.addView(ll0);
				dialogView.addView(ll2);

				dlg.show();
			}
		});

	}

	// 转让徽章优惠卷
	public void do_transfer_badge(final String badge_id, final String title) {
		// The confirm button opens the transfer page with badge_id and title as query values. The
		// body text is the same as in do_use_badge's dialog.
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);
				final AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();
				dlg.setTitle("把徽章 " + title + " 专送给TA");

				TextView tv = new TextView(ins);

				tv.setText("您确认要使用这个徽章么?"
						+ "\n\n" + "\t注意：" + "\n\t请在商家处使用。" + "\n" + "\t此徽章使用之后，将被注销。");

				LinearLayout ll0 = new LinearLayout(ins);
				ll0.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll0.setOrientation(LinearLayout.VERTICAL);
				ll0.addView(tv);
				ll0.setPadding(5, 10, 5, 5);

				LinearLayout ll2 = new LinearLayout(ins);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setPadding(5, 0, 5, 0);
				ll2.setBackgroundColor(Color.GRAY);
				Button btn3 = new Button(ins);
				btn3.setText("转送");
				btn3.setLayoutParams(new LayoutParams(200, LayoutParams.FILL_PARENT));
				btn3.getPaint().setTextSize(10);

				btn3.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ins.webview.loadUrl("file:///android_asset/"
										+ "frame/transfer_badge.html?" + "badge_id="
										+ badge_id + "&title=" + title);
								dlg.dismiss();
							}
						});

				Button btn4 = new Button(ins);
				btn4.setText("取消");
				btn4.setLayoutParams(new LayoutParams(64, LayoutParams.FILL_PARENT));
				btn4.getPaint().setTextSize(10);
				btn4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});

				ll2.addView(btn4);
				ll2.addView(btn3);
				dialogView.addView(ll0);
				dialogView.addView(ll2);
				dlg.show();
			}
		});

	}

	// 申请徽章优惠卷
	public void do_apply_badge(final String user_id, final String user_name,
			final String badge_id, final String badge_title) {
		// Send calls apply_badge with the typed message exactly as entered, without the URL
		// encoding used for topic posts. user_name and badge_title are only displayed.
		ins.runOnUiThread(new Thread() {
			@Override
			public void run() {
				LayoutInflater factory = LayoutInflater.from(ins);
				LinearLayout dialogView = (LinearLayout) factory.inflate(
						R.layout.dialog, null);
				final AlertDialog dlg = new Builder(ins)
						.setView(dialogView).create();

				TextView tv = new TextView(ins);
				tv.setText("申请 " + user_name + " 赠送给我此徽章:" + badge_title
						+ "\n\n" + "输入你想说的话：");

				final EditText et = new EditText(ins);
				et.setHeight(80);

				LinearLayout ll = new LinearLayout(ins);
				ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(tv);
				ll.addView(et);
				ll.setPadding(5, 10, 5, 5);

				LinearLayout ll2 = new LinearLayout(ins);
				ll2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setPadding(5, 0, 5, 0);
				ll2.setBackgroundColor(Color.GRAY);
				Button btn3 = new Button(ins);
				btn3.setText("发送");
				btn3.setLayoutParams(new LayoutParams(200, LayoutParams.FILL_PARENT));
				btn3.getPaint().setTextSize(10);
				btn3.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								lordalio.apply_badge(user_id, badge_id, et
										.getText().toString());
								dlg.dismiss();
							}
						});

				Button btn4 = new Button(ins);
				btn4.setText("取消");
				btn4.setLayoutParams(new LayoutParams(64, LayoutParams.FILL_PARENT));
				btn4.getPaint().setTextSize(10);
				btn4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});

				ll2.addView(btn4);
				ll2.addView(btn3);
				dialogView.addView(ll);
				dialogView.addView(ll2);

				dlg.show();
			}
		});
	}

	// ==================================== API
	// =============================================

	public LordaLio getLordaLio() {
		return lordalio;
	}

	public void setLordaLio(LordaLio lordalio) {
		this.lordalio = lordalio;
	}

	public long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 回调
	 * 
	 * @param callback
	 */
	public void callback(String callback) {
		// Loads the string into ins.webview as a URL, so a "javascript:" string runs script in the
		// current page. It is also printed to stdout.
		System.out.println(".....>>>" + callback);
		ins.webview.loadUrl(callback);
	}

	/**
	 * 用户登录
	 * 
	 * @param email
	 * @param password
	 * @return
	 */
	public boolean login(String email, String password) {

		// The server body is either a numeric status code or the user JSON. Codes 0, 1, 4, 5 and
		// any other number show an alert and return false. Codes 2 and 3 return true. A body that
		// is not a number raises NumberFormatException and is treated as success.
		boolean login = false;

		APIResult result = new LordaLioAPI().login(email, password);

		if (result.isSuccess()) {
			try {
				int ret = Integer.parseInt(result.result);
				switch (ret) {
				case 0:
					alert("提示", "用户名或密码不能空！", 1);
					break;
				case 1:
					alert("提示", "输入的手机或邮箱不存在！", 1);
					break;
				case 2:
					login = true;
					break;
				case 3:
					login = true;
					break;
				case 4:
					alert("提示", "输入的手机或邮箱有误！", 1);
					break;
				case 5:
					alert("提示", "输入的密码有误！", 1);
					break;
				default:
					alert("提示", "联网失败，请重试！", 1);
					break;
				}
			} catch (NumberFormatException e) {
				login = true;
			}
		} else {
			alert("提示", "联网失败，请重试！", 1);
		}

		// User data is reloaded only when the email differs from the stored one, so logging in
		// again as the same user keeps the cached data. If the body is a bare code such as "2",
		// the JSONObject constructor throws, the exception is printed, and state is left unchanged
		// because clearing happens after parsing.
		if (login && !email.equals(lordalio.getEmail())) {
			// 连接成功获取 User 信息
			// 将 user 信息保存到本地
			try {
				JSONObject jo = new JSONObject(result.result);
				// Clears before filling so no data from the previous user remains. Then it saves
				// the user and the three cached data lists under their keys.
				lordalio.dataClear();
				lordalio.userClear();
				lordalio.user_id = jo.getString("id");
				lordalio.id = lordalio.user_id;
				lordalio.nickname = jo.getString("nickname");
				lordalio.email = jo.getString("email");
				lordalio.city = jo.getString("city");
				lordalio.created = jo.getString("created");
				lordalio.photo_url = jo.getString("photo_url");
				lordalio.password = password;
				lordalio.userSave();
				lordalio.dataSave("_area_badges", lordalio._area_badges);
				lordalio.dataSave("around_area", lordalio.around_area);
				lordalio.dataSave("_user_badges", lordalio._user_badges);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return login;
	}

	/**
	 * 使用已获取的用户信息登录并保存到本地
	 * 
	 * @param id
	 * @param nickname
	 * @param email
	 * @param city
	 * @param created
	 * @param photo_url
	 * @return
	 */
	public boolean login(String id, String nickname, String email, String city,
			String created, String photo_url) {

		// login starts true and never changes, so this overload always saves and returns true. The
		// password is stored as an empty string.
		boolean login = true;

		if (login) {
			// 将 user 信息保存到本地
			lordalio.dataClear();
			lordalio.userClear();
			lordalio.user_id = id;
			lordalio.id = lordalio.user_id;
			lordalio.nickname = nickname;
			lordalio.email = email;
			lordalio.city = city;
			lordalio.created = created;
			lordalio.photo_url = photo_url;
			lordalio.password = "";

			lordalio.userSave();
			lordalio.dataSave("_area_badges", lordalio._area_badges);
			lordalio.dataSave("around_area", lordalio.around_area);
			lordalio.dataSave("_user_badges", lordalio._user_badges);
		}

		return login;
	}

	/**
	 * 游客登录
	 * 
	 * @return
	 */
	public boolean guest() {

		// Unlike login, this never calls userSave. ret is set after the try, so a JSON parse
		// failure still returns true.
		boolean ret = false;
		APIResult result = new LordaLioAPI().guest();
		if (result.isSuccess()) {
			// 连接成功获取 User 信息
			// 将 user 信息保存到本地
			try {
				JSONObject jo = new JSONObject(result.result);
				lordalio.dataClear();
				lordalio.userClear();
				lordalio.user_id = jo.getString("id");
				lordalio.id = lordalio.user_id;
				lordalio.nickname = jo.getString("nickname");
				lordalio.email = jo.getString("email");
				lordalio.city = jo.getString("city");
				lordalio.created = jo.getString("created");
				lordalio.photo_url = jo.getString("photo_url");
				lordalio.password = "";

				lordalio.dataSave("_area_badges", lordalio._area_badges);
				lordalio.dataSave("around_area", lordalio.around_area);
				lordalio.dataSave("_user_badges", lordalio._user_badges);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			ret = true;
		} else {
			alert("提示", "联网失败，请重试！", 1);
		}
		return ret;
	}

	/*
	 * 用户注册 @param nickname @param email @param password @param city @return
	 */
	public boolean regist(String nickname, String email, String password,
			String city) {

		// A numeric body from 0 to 4 is a validation error, and any other number shows the
		// network-failure alert. Only a body that is not a number returns true. No user state is
		// stored here.
		boolean regist = false;

		APIResult result = new LordaLioAPI().register(nickname, email, password,
				city);

		if (result.isSuccess()) {
			try {
				int ret = Integer.parseInt(result.result);
				switch (ret) {
				case 0:
					alert("提示", "用户昵称不符合规则！", 1);
					break;
				case 1:
					alert("提示", "用户密码不符合规则！", 1);
					break;
				case 2:
					alert("提示", "用户邮箱不正确！", 1);
					break;
				case 3:
					alert("提示", "用户邮箱已存在！", 1);
					break;
				case 4:
					alert("提示", "城市不能为空！", 1);
					break;
				default:
					alert("提示", "联网失败，请重试！", 1);
					break;
				}
			} catch (NumberFormatException e) {
				regist = true;
			}
		} else {
			alert("提示", "联网失败，请重试！", 1);
		}

		return regist;
	}

	/**
	 * 上传地理位置
	 * 
	 * @param x
	 * @param y
	 */
	public void location(String x, String y) {
		lordalio.location(x, y);
	}

	/**
	 * 格式化日期，例如：2011-07-05 10:48:54
	 * 
	 * @param date
	 * @return
	 */
	public String dateFormat(String date) {
		// Keeps the first 10 characters and swaps the first two dashes for 年 and 月, then appends
		// 日. For example, "yyyy-MM-dd HH:mm:ss" becomes "yyyy年MM月dd日". Input shorter than 10
		// characters throws.
		String d = date.substring(0, 10);
		return d.replaceFirst("-", "年").replaceFirst("-", "月") + "日";
	}

	/*
	 * 格式化时间，例如：几分钟前 几小时前 几天前 几个月前 几年前
	 */
	public String timeFormat(String time) {
		// Elapsed seconds are stepped through larger units with integer division. For example, 90
		// s gives "1分钟前", and 200000 s gives 3333 minutes, then 55 hours, then "2天前". From 35 days
		// on, months are days/30, so 40 days gives 1 month. Years are months/12, so 400 days gives
		// 13 months and then "1年前". A time in the future gives a negative seconds count, and
		// unparsable input is returned unchanged.
		String s = null;
		try {
			// The time is parsed in the device's default time zone and compared with the current
			// clock.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.SIMPLIFIED_CHINESE);
			Date d = sdf.parse(time);
			long ss = (new Date().getTime() - d.getTime()) / 1000;
			if (ss < 60) {
				s = ss + "秒前";
			} else {
				long mm = ss / 60;
				if (mm < 60) {
					s = mm + "分钟前";
				} else {
					long HH = mm / 60;
					if (HH < 24) {
						s = HH + "小时前";
					} else {
						long dd = HH / 24;
						if (dd < 7) {
							s = dd + "天前";
						} else {
							long ww = dd / 7;
							if (ww < 5) {
								s = ww + "周前";
							} else {
								long MM = dd / 30;
								if (MM < 12) {
									s = MM + "个月前";
								} else {
									long yy = MM / 12;
									s = yy + "年前";
								}
							}
						}
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			s = time;
		}

		return s;
	}

	/**
	 * 获取手机 IMEI 码
	 * 
	 * @return
	 */
	public String getDeviceId() {
		// Reads the device identifier through TelephonyManager on ins. Android requires the
		// phone-state permission for this call.
		return ((TelephonyManager) ins
				.getSystemService(LordaLioActivity.TELEPHONY_SERVICE))
				.getDeviceId();
	}

	/*
	 * 新浪登陆页面
	 */
	public void sinaLogin() {
		// sinaLogin and sinaSyn both open SinaLoginActivity with request code 88. Only the
		// "login_syn" extra, "login" or "syn", tells the two modes apart.
		Intent intent = new Intent(ins, SinaLoginActivity.class);
		intent.putExtra("login_syn", "login");
		ins.startActivityForResult(intent, 88);
	}

	/**
	 * 微博同步登陆页面
	 * 
	 */
	public void sinaSyn() {
		Intent intent = new Intent(ins, SinaLoginActivity.class);
		intent.putExtra("login_syn", "syn");
		ins.startActivityForResult(intent, 88);
	}

	public boolean sina_login_no_ok() {
		        // Each call builds a new LordaLio on ins instead of using the lordalio field, and
		        // passes the fixed key "sina".
		        return new LordaLio(ins).sina_login_no_ok("sina");
	}
	
	public Boolean sina_login_no() {
		 return new LordaLio(ins).sina_login_no("sina");
	}
	
	/**
	 * 微博登录成功logcat中显示微博数据
	 * @param str
	 */
	public void log(String str) {
		// Writes the string to logcat at info level under the tag "ccc".
		Log.i("ccc", str);
	}

}
