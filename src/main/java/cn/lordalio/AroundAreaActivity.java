/*
 * Shows one saved coupon. onCreate fills five text views from Sys.getInfo under fixed keys. It
 * then sends clicks on transfer, collect, use and close to sys.processor, and clicks on details to
 * sys.xiangQing. Each screen builds its own Sys bound to itself.
 */
package cn.lordalio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 看看圈：显示 Sys.do_my_test2 保存的优惠券，按钮交给 sys.processor 处理。
 */
public class AroundAreaActivity extends Activity {

	public Sys sys;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_area);
		sys = new Sys(this);

		((TextView) findViewById(R.id.mytitle)).setText(sys.getInfo("mytitle"));
		((TextView) findViewById(R.id.myinfo)).setText(sys.getInfo("myinfo"));
		((TextView) findViewById(R.id.mytime)).setText(sys.getInfo("mytime"));
		((TextView) findViewById(R.id.shop_tel)).setText(sys.getInfo("shop_tel"));
		((TextView) findViewById(R.id.shop_address)).setText(sys.getInfo("shop_address"));

		int[] buttons = { R.id.transfer, R.id.collect, R.id.use, R.id.close };
		for (int i = 0; i < buttons.length; i++) {
			// Codes follow the array order: transfer 1, collect 2, use 3, close 4. A final copy is
			// needed because the anonymous listener cannot capture the changing loop index.
			final int key = i + 1;
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sys.processor(key);
				}
			});
		}
		findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sys.xiangQing();
			}
		});
	}
}
