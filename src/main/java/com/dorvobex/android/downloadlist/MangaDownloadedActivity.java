/*
 * Hosts a manga's description, downloaded chapters and extra tabs in a view pager below a toolbar
 * titled with the manga's name. The manga arrives in the intent extras and is reloaded from
 * storage by its id, and the same extras bundle is handed to each tab fragment. The chosen theme
 * is applied before the layout is set and is remembered, so onResume can recreate the activity
 * when the selected theme has changed since then, for example in settings.
 */
package com.dorvobex.android.downloadlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvobex.R;
import com.dorvobex.android.preferences.SettingsActivity;
import com.dorvobex.android.theme.ThemeFactory;
import com.dorvobex.model.Manga;
import com.dorvobex.service.MangaService;

public class MangaDownloadedActivity extends AppCompatActivity{

	private Menu menu;

	private ViewPager mViewPager;
	private MangaDownloadedPagerAdapter mMangaPagerAdapter;
	private Toolbar mToolbar;

	private MangaService mangaService;

	private Manga manga;
	
	private int selectedTheme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTheme = ThemeFactory.getSelectedTheme();
		ThemeFactory.setTheme(this);
		setContentView(R.layout.activity_manga);

		Bundle bundle = getIntent().getExtras();
		manga = (Manga) bundle.get("manga");

		mangaService = new MangaService(getBaseContext());
		// Only the id of the passed manga is used; the stored record replaces it, so the title
		// comes from saved data.
		manga = mangaService.fetchMangaById(manga.getIdManga());

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(manga.getName());

		mMangaPagerAdapter = new MangaDownloadedPagerAdapter(getSupportFragmentManager(),
				getApplicationContext(), bundle);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mMangaPagerAdapter);
		// A limit of 3 keeps up to three tabs alive on each side of the current one, so with three
		// tabs none is destroyed while paging.
		mViewPager.setOffscreenPageLimit(3);		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if(selectedTheme != ThemeFactory.getSelectedTheme()){
    		selectedTheme = ThemeFactory.getSelectedTheme();
    		recreate();
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manga, menu);
		// The refresh action from the shared menu is hidden on this screen.
		menu.findItem(R.id.action_refresh).setVisible(false);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		boolean out = true;
		if (id == R.id.action_settings) {
			Intent mainIntent = new Intent(this, SettingsActivity.class);
			startActivityForResult(mainIntent, 1);
		} else if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
		} else {
			out = super.onOptionsItemSelected(item);
		}
		return out;
	}	
}
