/*
 * Supplies three tabs in a fixed order: description, downloaded chapters and extra, each created
 * with the bundle given to the constructor as its arguments. Page titles come from string
 * resources in the same order. The chapters fragment is kept in a field so the host can reach it
 * through getMangaChaptersFragment; the field is null until position 1 has been requested.
 */
package com.dorvobex.android.downloadlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorvobex.R;
import com.dorvobex.android.manga.description.MangaDescriptionFragment;
import com.dorvobex.android.manga.extra.MangaExtraFragment;

public class MangaDownloadedPagerAdapter extends FragmentPagerAdapter {

	private Context context;
	private Bundle bundle;

	private MangaChaptersDownloadedFragment mangaChaptersFragment;

	public MangaDownloadedPagerAdapter(FragmentManager fm, Context context, Bundle bundle) {
		super(fm);
		this.context = context;
		this.bundle = bundle;
	}

	@Override
	public Fragment getItem(int index) {
		// An index outside 0 to 2 returns null, which the count of 3 keeps the pager from asking
		// for.
		Fragment fragment = null;
		switch (index) {
		case 0:
			MangaDescriptionFragment mangaDescriptionFragment = new MangaDescriptionFragment();
			fragment = mangaDescriptionFragment;
			mangaDescriptionFragment.setArguments(bundle);
			break;
		case 1:
			mangaChaptersFragment = new MangaChaptersDownloadedFragment();
			mangaChaptersFragment.setArguments(bundle);
			fragment = mangaChaptersFragment;
			break;
		case 2:
			MangaExtraFragment mangaExtraFragment = new MangaExtraFragment();
			mangaExtraFragment.setArguments(bundle);
			fragment = mangaExtraFragment;
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title = null;
		switch (position) {
		case 0:
			title = context.getString(R.string.description_section);
			break;
		case 1:
			title = context.getString(R.string.chapters_section);
			break;
		case 2:
			title = context.getString(R.string.extra_section);
			break;
		}

		return title;
	}
	
	public MangaChaptersDownloadedFragment getMangaChaptersFragment(){
		return mangaChaptersFragment;
	}

}
