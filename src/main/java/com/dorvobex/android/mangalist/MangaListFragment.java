/*
 * Shows the stored mangas in a grid, narrows them by name search, and checks a remote service for
 * mangas newer than the last stored one. There are two lists: mangas holds everything loaded from
 * storage under the saved sort and filter preferences, and mangasSearch is the list the adapter
 * displays, rebuilt from mangas. onCreateView loads the data, attaches the adapter and click
 * handler, then starts a silent background check; refreshMangas starts the same check with
 * Snackbar feedback. Opening a manga clears its new flag in storage, and the grid is redrawn when
 * the fragment resumes.
 */
package com.dorvobex.android.mangalist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorvobex.R;
import com.dorvobex.android.manga.MangaActivity;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.model.Manga;
import com.dorvobex.service.MangaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

public class MangaListFragment extends Fragment {

    private boolean statusOK;
    private List<Manga> mangas;
    private SharedPreferences prefs;
    private MangaService mangaService;
    private MangaListAdapter adapter;
    private GridView gridView;
    private List<Manga> mangasSearch;
    /**
     * Set when an opened manga had its new flag cleared, so onResume redraws the badge once.
     */
    private boolean newOpenedManga;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_manga_list, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView1);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mangaService = new MangaService(getActivity().getBaseContext());
        // Must come before setAdapter, because the first loadMangaList call is what creates the
        // adapter.
        loadMangaList();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), MangaActivity.class);
                // Position indexes mangasSearch, the displayed list, so a click after a search
                // still opens the manga that was tapped.
                Manga openedManga = mangasSearch.get(position);

                if (openedManga.isNew()) {
                    // Both lists hold the same Manga objects, so clearing the flag here clears it
                    // in mangas too; the flag is cleared before putExtra, so the opened screen
                    // also sees it as not new.
                    openedManga.setIsNew(false);
                    mangaService.updateIsNew(openedManga);
                    newOpenedManga = true;
                }
                intent.putExtra("manga", openedManga);
                startActivity(intent);
            }
        });
        // true marks the initial load, which suppresses the no-connection and no-new-manga
        // messages.
        new GetNewMangasTask().execute(true);
        return rootView;
    }

    public void loadMangaList() {
        // Reads the preferences FilterActivity writes; when unset, the defaults are sort by name,
        // no new-only filter, all statuses and an empty genre set.
        mangas = mangaService.fetchAllMangasReduced(prefs.getInt(AndroidConstants.MANGA_SORT_PREF, AndroidConstants.MANGA_SORT_BY_NAME), prefs.getInt(AndroidConstants.MANGA_FILTER_NEW_PREF, AndroidConstants.MANGA_FILTER_NEW_NO), prefs.getInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_ALL), prefs.getStringSet(AndroidConstants.MANGA_FILTER_GENRE_PREF, new HashSet<String>()));
        if (adapter == null) {
            // Copies into a separate list so a search can shrink the displayed list without losing
            // entries from mangas.
            mangasSearch = new ArrayList<>();
            mangasSearch.addAll(mangas);
            adapter = new MangaListAdapter(getActivity(), mangasSearch);
        } else {
            // The adapter keeps mangasSearch, so it is refilled in place.
            adapter.clearData();
            adapter.addData(mangas);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (newOpenedManga) {
            adapter.notifyDataSetChanged();
            newOpenedManga = false;
        }
    }

    public void filterManga(String search) {
        // Rebuilt from mangas on every call, so widening the search brings items back; the match
        // is a case-insensitive substring of the trimmed text, and empty text matches every manga.
        mangasSearch.clear();
        String s = search.trim().toLowerCase();
        for (Manga manga : mangas) {
            if (manga.getName().toLowerCase().contains(s)) {
                mangasSearch.add(manga);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void refreshMangas() {
        // false marks a user-started check, so a failure or an empty result is reported.
        new GetNewMangasTask().execute(false);
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the grid being destroyed; if the fragment instance survives,
        // the next onCreateView refills that same adapter through loadMangaList.
        gridView.setAdapter(null);
        super.onDestroyView();
    }

    private class GetNewMangasTask extends AsyncTask<Boolean, Void, Void> {

        boolean networkError;
        /**
         * Number of mangas fetched and stored, used for the Snackbar text.
         */
        private int mangasFound = 0;
        boolean initLoad;

        @Override
        protected Void doInBackground(Boolean... params) {
            // Both callers pass exactly one value.
            initLoad = params[0];
            try {
                // The highest stored id is the cursor: only mangas after it are requested.
                int mangaId = mangaService.fetchMangaLastId();
                List<Manga> mangas = mangaService.fetchNewMangasJSON(mangaId);
                if (mangas.size() > 0) {
                    mangasFound = mangas.size();
                    for (Manga manga : mangas) {
                        // Flagged before insertion, so the stored rows carry the flag and the grid
                        // shows the "NEW!" badge.
                        manga.setIsNew(true);
                    }
                    mangaService.insertMangas(mangas);
                }
                statusOK = true;
            } catch (IOException e) {
                e.printStackTrace();
                networkError = true;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that can't be read is a failed check too, not "no new manga".
                networkError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The user may have left Home before the check ended; what it found is stored, and
            // the next load shows it.
            if (getActivity() == null) {
                return;
            }
            if (networkError) {
                if (!initLoad) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_connection), Snackbar.LENGTH_LONG).show();
                }
            } else {
                if (mangasFound > 0) {
                    // The count is prefixed to the string resource; 4 found gives "4" followed by
                    // that text.
                    Snackbar.make(getActivity().findViewById(android.R.id.content), mangasFound + getString(R.string.new_manga_found), Snackbar.LENGTH_LONG).show();
                    // onPostExecute runs on the UI thread, so both lists can be changed here. They
                    // are read again from storage, so the new mangas follow the stored sort and
                    // filters. The visible list takes them only if it held every manga, meaning no
                    // search narrowed it: a visible list of 120 out of 120 gets them, but a
                    // searched list of 30 does not.
                    if (mangasSearch.size() == mangas.size()) {
                        loadMangaList();
                    } else {
                        // Only mangas is refreshed here; the searched list stays as it is, and the
                        // new items appear once filterManga runs again, since it rebuilds from
                        // mangas.
                        mangas = mangaService.fetchAllMangasReduced(prefs.getInt(AndroidConstants.MANGA_SORT_PREF, AndroidConstants.MANGA_SORT_BY_NAME), prefs.getInt(AndroidConstants.MANGA_FILTER_NEW_PREF, AndroidConstants.MANGA_FILTER_NEW_NO), prefs.getInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_ALL), prefs.getStringSet(AndroidConstants.MANGA_FILTER_GENRE_PREF, new HashSet<String>()));
                    }
                } else {
                    if (!initLoad) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_new_manga), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
