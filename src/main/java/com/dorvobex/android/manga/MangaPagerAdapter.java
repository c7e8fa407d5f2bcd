/*
 * Supplies the three tabs of a manga screen (description, chapters and extra), each built with the
 * same argument bundle and titled from string resources. The chapters fragment is kept in a field
 * so callers can reach it through getMangaChaptersFragment, which returns null until getItem(1)
 * has run.
 */
package com.dorvobex.android.manga;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorvobex.R;
import com.dorvobex.android.manga.chapter.MangaChaptersFragment;
import com.dorvobex.android.manga.description.MangaDescriptionFragment;
import com.dorvobex.android.manga.extra.MangaExtraFragment;

public class MangaPagerAdapter extends FragmentPagerAdapter {

	private MangaChaptersFragment mangaChaptersFragment;
	private Context context;
	private Bundle bundle;

	public MangaPagerAdapter(FragmentManager fm, Context context, Bundle bundle) {
		super(fm);
		this.context = context;
		this.bundle = bundle;
	}

	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;

		// Indexes outside 0 to 2 return null; getCount limits the pager to those three.
		switch (index) {
			case 0:
				MangaDescriptionFragment mangaDescriptionFragment = new MangaDescriptionFragment();
				mangaDescriptionFragment.setArguments(bundle);
				fragment = mangaDescriptionFragment;
				break;
			case 1:
				// Replaced each time the pager recreates the chapters page, so the getter returns
				// the latest instance.
				mangaChaptersFragment = new MangaChaptersFragment();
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
		switch (position) {
			case 0:
				return context.getString(R.string.description_section);
			case 1:
				return context.getString(R.string.chapters_section);
			case 2:
				return context.getString(R.string.extra_section);
		}

		return null;
	}

	public MangaChaptersFragment getMangaChaptersFragment() {
		return mangaChaptersFragment;
	}
}
