package com.dorvobex.android.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorvobex.R;
import com.dorvobex.constants.AndroidConstants;

/**
 * Theme picker screen using the activity_theme_picker layout and a ThemePickerAdapter. A tap stores
 * the theme as theme_option, which SettingsActivity reads on return, and closes the screen.
 */
public class ThemePickerView extends Activity {

	private GridView gridView;
	private ThemePickerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_picker);
		adapter = new ThemePickerAdapter(getBaseContext());
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Theme keys start at 1, as in ThemePickerAdapter.
				PreferenceManager.getDefaultSharedPreferences(ThemePickerView.this).edit().putInt(AndroidConstants.THEME_OPTION, position + 1).apply();
				finish();
			}
		});
	}
}
