package com.dorvobex.android.manga;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvobex.R;
import com.dorvobex.android.manga.chapter.MangaChaptersFragment;
import com.dorvobex.android.preferences.SettingsActivity;
import com.dorvobex.android.theme.ThemeFactory;
import com.dorvobex.model.Manga;
import com.dorvobex.service.MangaService;

/**
 * Manga screen with description, chapters and extra tabs. It is opened with the "manga" extra.
 */
public class MangaActivity extends AppCompatActivity {

	private ViewPager mViewPager;
	private MangaPagerAdapter mMangaPagerAdapter;
	private Toolbar mToolbar;

	private MangaService mangaService;

	private Manga manga;

	private int selectedTheme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured before setContentView, so onResume can recreate on a theme change.
		selectedTheme = ThemeFactory.getSelectedTheme();
		ThemeFactory.setTheme(this);
		setContentView(R.layout.activity_manga);

		Bundle bundle = getIntent().getExtras();
		manga = (Manga) bundle.get("manga");

		mangaService = new MangaService(getBaseContext());
		manga = mangaService.fetchMangaById(manga.getIdManga());

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(manga.getName());

		mMangaPagerAdapter = new MangaPagerAdapter(getSupportFragmentManager(),
				getApplicationContext(), bundle);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mMangaPagerAdapter);
		mViewPager.setOffscreenPageLimit(3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (selectedTheme != ThemeFactory.getSelectedTheme()) {
			selectedTheme = ThemeFactory.getSelectedTheme();
			recreate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_manga, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean out = true;
		if (id == R.id.action_refresh) {
			MangaChaptersFragment chaptersFragment = mMangaPagerAdapter.getMangaChaptersFragment();
			if (chaptersFragment == null) {
				// After a recreate the pager restores its fragments without getItem, under the
				// tag FragmentPagerAdapter gives them.
				chaptersFragment = (MangaChaptersFragment) getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
			}
			if (chaptersFragment != null) {
				chaptersFragment.searchChapterUpdate();
			}
		} else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
		} else {
			out = super.onOptionsItemSelected(item);
		}
		return out;
	}
}
