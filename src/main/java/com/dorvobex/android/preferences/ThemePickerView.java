package com.dorvobex.android.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.dorvobex.R;

/**
 * Theme picker screen using the activity_theme_picker layout and a ThemePickerAdapter.
 */
public class ThemePickerView extends Activity {

	private GridView gridView;
	private ThemePickerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_picker);
		adapter = new ThemePickerAdapter(getBaseContext());
	}
}
