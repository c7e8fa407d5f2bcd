/*
 * Shows the favorite mangas in a grid and opens MangaActivity for the tapped one. On resume it
 * drops that entry if the service no longer returns it as a favorite. refreshFavorites starts a
 * background task that fetches new chapters for all favorites, stores them, raises each matching
 * manga's chapter counters in place and saves every manga. onPostExecute then redraws the grid and
 * shows how many chapters arrived. The UI and the task share the mangas list, and the updating
 * flag lets refreshFavorites start only one refresh at a time.
 */
package com.dorvobex.android.favoritelist;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorvobex.R;
import com.dorvobex.android.manga.MangaActivity;
import com.dorvobex.android.mangalist.MangaListAdapter;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.MangaService;

import java.util.ArrayList;
import java.util.List;

public class MangaFavoriteListFragment extends Fragment {
    private MangaService mangaService;
    private MangaListAdapter adapter;
    private List<Manga> mangas;
    private GridView gridView;
    /**
     * Position in mangas of the manga opened last, or -1 when no check is pending.
     */
    private int openedManga;
    private FetchFavoriteUpdatesTask fetchFavoriteUpdatesTask;
    private boolean updating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_manga_list, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView1);

        mangaService = new MangaService(getActivity().getBaseContext());
        mangas = mangaService.fetchFavoriteMangas();
        adapter = new MangaListAdapter(getActivity(), mangas);
        openedManga = -1;

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> cardView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MangaActivity.class);
                intent.putExtra("manga", mangas.get(position));
                openedManga = position;
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(openedManga != -1) {
            Manga m = mangaService.fetchFavoriteMangaById(mangas.get(openedManga).getIdManga());
            if(m == null) {
                // The entry is removed by index when the manga is no longer a favorite; the grid
                // is notified either way.
                mangas.remove(openedManga);
            }

            adapter.notifyDataSetChanged();
            openedManga = -1;
        }
    }

    public void refreshFavorites() {
        // Skips while a refresh is running. The flag is set here, on the UI thread, before the
        // task is started, and cleared in onPostExecute.
        if (!updating) {
            // With no favorites nothing is fetched, and the message is shown only while the
            // fragment is attached to an activity.
            if (mangas.size() > 0) {
                updating = true;
                fetchFavoriteUpdatesTask = new FetchFavoriteUpdatesTask();
                fetchFavoriteUpdatesTask.execute();
            } else {
                if (getActivity() != null) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_favorite_manga), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        gridView.setAdapter(null);
        super.onDestroyView();
    }

    private class FetchFavoriteUpdatesTask extends AsyncTask<Void, Void, List<Chapter>> {
        @Override
        protected List<Chapter> doInBackground(Void... nothing) {
            updating = true;
            // Queued behind a running download, the task may start after the user left Home.
            if (getActivity() == null) {
                return new ArrayList<>();
            }
            ChapterService chapterService = new ChapterService(getActivity());
            List<Chapter> chapters;
            try {
                chapters = chapterService.fetchMangaChaptersUpdateJSON(mangas);
                chapterService.insertChapters(chapters);
                for (Chapter ch : chapters) {
                    for (Manga m : mangas) {
                        // Each new chapter is matched to the first manga with its id. For example,
                        // 3 new chapters for a manga at 1 new and 20 total leave it at 4 and 23.
                        // Chapters with no match are still inserted and still counted in the
                        // result.
                        if (ch.getMangaId() == m.getIdManga()) {

                            m.setNewChapters(m.getNewChapters() + 1);
                            m.setChapters(m.getChapters() + 1);
                            break;
                        }
                    }
                }

                for (Manga m : mangas) {
                    // Every manga is saved, including those with no new chapters.
                    mangaService.saveManga(m);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while fetching, inserting or saving yields an empty result, so the
                // user sees the no-updates message.
                chapters = new ArrayList<>();
            }
            return chapters;
        }

        @Override
        protected void onPostExecute(List<Chapter> result) {
            try {
                if (getActivity() != null) {
                    if (result.size() > 0) {
                        // The counters were changed in place in mangas, so notifying the adapter
                        // is enough to redraw them.
                        adapter.notifyDataSetChanged();
                        Snackbar.make(getActivity().findViewById(android.R.id.content), result.size() + getString(R.string.new_favorite_chapters), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_favorite_updates), Snackbar.LENGTH_LONG).show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared outside the try and the activity check, so a failed or detached run still
            // lets the next refresh start.
            updating = false;
        }
    }
}
