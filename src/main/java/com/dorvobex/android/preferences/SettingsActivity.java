/*
 * Hosts SettingsFragment under a toolbar with an up arrow and restarts itself when the stored
 * theme changes. onWindowFocusChanged compares the stored theme option with the theme this
 * instance was built with. If they differ, it records the new theme, sets the new_theme_set flag
 * and recreates the activity. The next onCreate sees the flag, shows a theme-changed Snackbar and
 * clears the flag, so the message appears once.
 */
package com.dorvobex.android.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dorvobex.R;
import com.dorvobex.android.theme.ThemeFactory;
import com.dorvobex.constants.AndroidConstants;

public class SettingsActivity extends AppCompatActivity {

	private SharedPreferences prefs = null;
	private int selectedTheme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		selectedTheme = ThemeFactory.getSelectedTheme();
		// Called before setContentView, because a theme must be in place before the layout is
		// inflated.
		ThemeFactory.setTheme(this);

		setContentView(R.layout.settings_layout);

		// Initializing Toolbar and setting it as the actionbar
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();

		if (prefs.getBoolean("new_theme_set", false)) {
			String message;
			// Themes 2 and 5 have their own message strings; every other theme gets the generic
			// one.
			if (selectedTheme == 2) {
				message = getString(R.string.theme_changed_pink);
			} else if (selectedTheme == 5) {
				message = getString(R.string.theme_changed_purple);
			} else {
				message = getString(R.string.theme_changed);
			}
			Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("new_theme_set", false);
			edit.apply();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Falls back to theme 1 when nothing is stored; this check runs on each focus change, for
		// example after returning from another screen.
		int tempTheme = prefs.getInt(AndroidConstants.THEME_OPTION, 1);
		if (selectedTheme != tempTheme) {
			selectedTheme = tempTheme;
			ThemeFactory.setSelectedTheme(selectedTheme);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("new_theme_set", true);
			edit.apply();
			this.recreate();
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
