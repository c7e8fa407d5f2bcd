package com.dorvobex.android.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorvobex.R;
import com.dorvobex.android.downloadlist.MangaDownloadedListFragment;
import com.dorvobex.android.downloadqueue.DownloadQueueFragment;
import com.dorvobex.android.favoritelist.MangaFavoriteListFragment;
import com.dorvobex.android.mangalist.MangaListFragment;

/**
 * Four tabs: mangas, favourites, downloaded mangas and the download queue. It keeps the fragment of
 * each page, whether made by getItem or restored by the FragmentManager after a recreate.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

	private Context context;
	private Fragment[] fragments = new Fragment[4];

	public HomePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new MangaListFragment();
		case 1:
			return new MangaFavoriteListFragment();
		case 2:
			return new MangaDownloadedListFragment();
		default:
			return new DownloadQueueFragment();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments[position] = fragment;
		return fragment;
	}

	/**
	 * The favourites, downloaded and queue pages load their lists when their views are made, so
	 * they are rebuilt on notifyDataSetChanged; the manga list keeps its search.
	 */
	@Override
	public int getItemPosition(Object object) {
		return object instanceof MangaListFragment ? POSITION_UNCHANGED : POSITION_NONE;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		int[] titles = {R.string.manga_list_section, R.string.favorites_section,
				R.string.downloaded_section, R.string.download_queue_section};
		return context.getString(titles[position]);
	}

	/**
	 * The getters return null until the page has been built.
	 */
	public MangaListFragment getMangaListFragment() {
		return (MangaListFragment) fragments[0];
	}

	public MangaFavoriteListFragment getMangaFavoriteListFragment() {
		return (MangaFavoriteListFragment) fragments[1];
	}

	public DownloadQueueFragment getDownloadQueueFragment() {
		return (DownloadQueueFragment) fragments[3];
	}
}
