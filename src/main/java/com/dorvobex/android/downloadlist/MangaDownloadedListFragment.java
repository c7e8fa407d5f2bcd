/*
 * Shows the downloaded mangas from MangaService in a grid and opens MangaDownloadedActivity for
 * the tapped one. The tapped position is kept in openedManga. On resume the fragment asks the
 * service for that manga again and drops it from the list if it is no longer found.
 */
package com.dorvobex.android.downloadlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorvobex.R;
import com.dorvobex.android.mangalist.MangaListAdapter;
import com.dorvobex.model.Manga;
import com.dorvobex.service.MangaService;

import java.util.List;

public class MangaDownloadedListFragment extends Fragment {

    private MangaService mangaService;
    private MangaListAdapter adapter;
    private List<Manga> mangas;
    private GridView gridView;
    /**
     * Index into mangas of the entry opened last, or -1 when no check is pending on resume.
     */
    private int openedManga;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_manga_list, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView1);

        mangaService = new MangaService(getActivity().getBaseContext());
        mangas = mangaService.fetchMangasDownloaded();
        adapter = new MangaListAdapter(getActivity(), mangas);
        openedManga = -1;

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> cardView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MangaDownloadedActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("manga", mangas.get(position));
                // The "download" flag travels with the manga in the same extras bundle.
                bundle.putBoolean("download", true);
                intent.putExtras(bundle);
                // Set before startActivity so onResume, which runs when the user comes back, knows
                // which entry to recheck.
                openedManga = position;
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (openedManga != -1) {
            Manga m = mangaService.fetchMangaDownloaded(mangas.get(openedManga).getIdManga());
            if (m == null) {
                // remove(int) removes by index: if position 2 was opened and is gone, every later
                // entry shifts up by one.
                mangas.remove(openedManga);
            }
            adapter.notifyDataSetChanged();
            // Reset so a later resume that follows no tap skips the lookup.
            openedManga = -1;
        }
    }

    @Override
    public void onDestroyView() {
        gridView.setAdapter(null);
        super.onDestroyView();
    }
}
