/*
 * Lists the chapters held in DownloadManager's download queue and hands the same adapter to
 * DownloadManager. removeCompleteDownloads walks the adapter's list, takes out each completed
 * chapter, saves it with its new status and reports the count in a Snackbar.
 */
package com.dorvobex.android.downloadqueue;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorvobex.R;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Chapter;
import com.dorvobex.service.ChapterService;

import java.util.List;

public class DownloadQueueFragment extends Fragment {

    private ListView listView;
    private DownloadQueueAdapter adapter;
    private ChapterService chapterService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.download_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (ListView) getActivity().findViewById(R.id.list);
        // The adapter wraps a copy of DownloadManager's queue: a chapter removed here stays in the
        // queue itself, and only its status 4 keeps it out of later copies.
        List<Chapter> chapters = DownloadManager.getChaptersQueue();
        adapter = new DownloadQueueAdapter(getActivity(), chapters);
        listView.setAdapter(adapter);

        DownloadManager.setDownloadQueueAdapter(adapter);
    }

    public void removeCompleteDownloads() {

        // The service is created on first use and then reused; this needs the fragment attached,
        // since getActivity() must not be null.
        if (chapterService == null) {
            chapterService = new ChapterService(getActivity().getBaseContext());
        }

        int removeds = 0;
        // This is the adapter's own list, so removals here change the rows directly.
        List<Chapter> chapters = adapter.getChaptersQueue();
        for (int i = 0; i < chapters.size(); i++) {
            // status 3: download complete
            if (chapters.get(i).getDownloadStatus() == 3) {
                Chapter chapter = chapters.remove(i);
                // Steps back after a removal because the next item has shifted into slot i. With
                // statuses [3, 3, 1], both 3s go and the 1 stays; without the step back the second
                // 3 would be skipped.
                i--;
                removeds++;
                // status 4: removed from the queue
                chapter.setDownloadStatus(4);
                // Each chapter is saved on its own, right after it is taken out.
                chapterService.saveChapter(chapter);
            }
        }

        // The list is refreshed only when something was removed; the message puts the count in
        // front of the string, so two removals read "2" followed by that text.
        if (removeds > 0) {
            Snackbar.make(getActivity().findViewById(android.R.id.content), removeds + getString(R.string.completed_chapters_removed), Snackbar.LENGTH_LONG).show();
            adapter.notifyDataSetChanged();
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_completed_chapters_to_remove), Snackbar.LENGTH_LONG).show();
        }
    }
}
