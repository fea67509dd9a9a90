/*
 * Lets the user pick a file, starting at external storage. Tapping a folder lists that folder
 * instead. Tapping a file returns its absolute path as extra "ret" with RESULT_OK and closes the
 * screen. files holds the entries in the same sorted order as the adapter rows, so a click
 * position indexes it directly.
 */
package cn.lordalio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * 文件选择：列出文件夹，点文件夹进入，点文件返回其路径（extra "ret"）。
 */
public class FileView extends ListActivity {

	private File[] files = new File[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		File[] list = dir.listFiles();
		// listFiles gives null for an unreadable folder, so the screen then shows an empty list
		// instead of failing.
		files = list == null ? new File[0] : list;
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files[position];
		if (file.isDirectory()) {
			show(file);
		} else {
			Intent intent = new Intent();
			intent.putExtra("ret", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
