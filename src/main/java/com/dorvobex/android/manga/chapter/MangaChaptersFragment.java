/*
 * Shows one manga's chapters in a list where a tap opens a chapter in the reader, a long press
 * selects it, and the download button queues the selected chapters, or all of them when none is
 * selected. Chapters come from the local store through ChapterService; when none are stored,
 * FetchChaptersTask gets them from the network, stores them and builds the adapter, and
 * FetchChapterUpdatesTask later adds new ones to the top. selectCount mirrors the adapter's
 * selection and decides both what a tap does and whether the select/unselect button shows.
 * openedChapter carries the opened chapter's number from openChapter to onActivityResult, and the
 * updating flag is shared by both fetch tasks and searchChapterUpdate.
 */
package com.dorvobex.android.manga.chapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvobex.R;
import com.dorvobex.android.manga.page.ViewPagerPagesActivity;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.service.ChapterService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MangaChaptersFragment extends Fragment {

    private ChapterService chapterService;
    private Manga manga;
    private ListView myList;
    /**
     * Number of selected rows, kept in step with the adapter. Zero means taps open chapters and a
     * download covers every chapter.
     */
    private int selectCount;
    /**
     * Number of the chapter last started in the reader, read back in onActivityResult.
     */
    private int openedChapter;
    /**
     * Set in onViewCreated from stored chapters or in FetchChaptersTask.onPostExecute, so it stays
     * null until one of them has run.
     */
    private MangaChaptersAdapter adapter;
    private FloatingActionButton selectUnselectAction;
    private int primaryDarkColor;

    /**
     * True while a fetch task is pending or running.
     */
    private boolean updating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, a theme reference is followed, so typedValue.data holds
        // the colour value itself.
        getActivity().getBaseContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        this.primaryDarkColor = typedValue.data;

        return inflater.inflate(R.layout.chapters_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.chapterService = new ChapterService(getActivity().getBaseContext());
        this.myList = (ListView) getActivity().findViewById(R.id.list);
        // The caller must put the manga under the "manga" argument, because manga.getIdManga() is
        // read without a null check further down.
        this.manga = (Manga) getArguments().getSerializable("manga");
        FloatingActionButton downloadActionButton = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        selectUnselectAction = (FloatingActionButton) getActivity().findViewById(R.id.select_unselect);
        // Hidden until the first row is selected, and shown by selectUnselect when the count goes
        // from 0 to 1.
        selectUnselectAction.setVisibility(View.GONE);
        selectUnselectAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Acts as a toggle. With 10 chapters and 3 selected, a tap selects all and sets
                // the count to 10. A second tap clears the selection, sets the count to 0 and
                // hides the button.
                if (selectCount != adapter.getCount()) {
                    selectCount = adapter.getCount();
                    adapter.selectAll();
                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.all_chapters_selected), Snackbar.LENGTH_LONG).show();
                } else {
                    selectCount = 0;
                    adapter.unselectAll();
                    selectUnselectAction.setVisibility(View.GONE);

                    Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.all_chapters_unselected), Snackbar.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
            }
        });
        downloadActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String message;
                if (selectCount == 0) {
                    message = getString(R.string.download_all_confirm);
                } else {
                    // The count is placed in front of the string, so 3 selected gives "3" followed
                    // by the string's text.
                    message = selectCount + getString(R.string.download_selected_confirm);
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.download))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The queue must be built before the selection is cleared,
                                        // because addChaptersToDownloadQueueTask reads selectCount
                                        // and the adapter's selected chapters. Clearing first
                                        // would queue every chapter.
                                        addChaptersToDownloadQueueTask();
                                        selectCount = 0;
                                        adapter.unselectAll();
                                        selectUnselectAction.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                        .setNegativeButton(getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();
            }
        });
        // Stored chapters are shown directly. With none stored, they are fetched in a background
        // task, beside a running download when there is one.
        List<Chapter> chapters = chapterService.fetchAllChaptersByMangaId(manga.getIdManga());
        if (chapters.size() > 0) {
            this.adapter = new MangaChaptersAdapter(getActivity(), chapters, manga.getName());
            myList.setAdapter(adapter);
        } else if (DownloadManager.isDownloading()) {
            // The download holds AsyncTask's serial executor until it ends, so this fetch runs in
            // the thread pool.
            new FetchChaptersTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new FetchChaptersTask()
                    .execute();
        }
        myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so the item click listener does not fire
                // as well.
                selectUnselect(position);
                return true;
            }
        });

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Once any row is selected, taps change the selection instead of opening chapters.
                if (selectCount == 0) {
                    openChapter(position);
                } else {
                    selectUnselect(position);
                }
            }
        });
    }

    private void selectUnselect(int position) {
        // The count follows the adapter's result, adding one on true and removing one on false.
        // The button appears at the change from 0 to 1 and hides at the change from 1 to 0.
        if (adapter.select(position)) {
            selectCount++;
            if (selectCount == 1) {
                selectUnselectAction.setVisibility(View.VISIBLE);
            }
        } else {
            selectCount--;
            if (selectCount == 0) {
                selectUnselectAction.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void openChapter(int position) {
        Chapter chapter = (Chapter) myList.getAdapter().getItem(position);
        // Status 1 is the value addChaptersToDownloadQueueTask sets when it queues a chapter, so
        // queued chapters cannot be opened here. Chapters with status 2 are refused as well.
        if (chapter.getDownloadStatus() == 1 || chapter.getDownloadStatus() == 2) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.cannot_open_chapter_title))
                    .setMessage(getString(R.string.cannot_open_chapter_message))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            }
                    ).show();
        } else {
            // Any running download blocks opening a chapter, even one whose own status allows it.
            if (DownloadManager.isDownloading()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.cannot_open_chapter_title))
                        .setMessage(getString(R.string.cannot_open_chapter_message_2))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }
                        ).show();
            } else {
                // Only the last page is copied from the stored record, so the reader starts from
                // the stored position and not from the list item's value.
                Chapter chapterTemp = chapterService.fetchChapterByMangaIdAndChapterNumber(chapter.getMangaId(), chapter.getNumber());
                chapter.setLastPage(chapterTemp.getLastPage());
                Intent intent = new Intent(getActivity(), ViewPagerPagesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("chapter", chapter);
                intent.putExtras(bundle);

                // The read and new flags are saved only the first time a chapter is opened, and
                // before the reader starts.
                if (!chapter.isRead()) {
                    chapter.setIsRead(true);
                    chapter.setIsNew(false);
                    this.chapterService.saveChapter(chapter);
                }
                // This number is kept for onActivityResult, which marks the range between it and
                // the chapter the reader returns. The request code must match the check there.
                this.openedChapter = chapter.getNumber();
                startActivityForResult(intent, AndroidConstants.MANGA_CHAPTER_RETURN_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AndroidConstants.MANGA_CHAPTER_RETURN_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A result without the extra reads as -1, which always takes the lower branch
                // below.
                int closedChapter = data.getIntExtra("chapter_number", -1);
                // Mark every chapter between the opened one and the one the reader ended on as read
                if (closedChapter != openedChapter) {
                    List<Chapter> chapters = adapter.getChapters();
                    if (closedChapter > openedChapter) {
                        for (int i = 0; i < chapters.size(); i++) {
                            if (chapters.get(i).getNumber() > openedChapter && chapters.get(i).getNumber() <= closedChapter) {
                                chapters.get(i).setIsRead(true);
                            }
                        }
                    } else {
                        for (int i = 0; i < chapters.size(); i++) {
                            if (chapters.get(i).getNumber() < openedChapter && chapters.get(i).getNumber() >= closedChapter) {
                                chapters.get(i).setIsRead(true);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is still null while the first FetchChaptersTask runs, so there is nothing to
        // refresh yet.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void searchChapterUpdate() {

        // The updating flag keeps a second fetch from starting while one is still running. It is
        // set here, so a second call made before the task runs finds it set.
        if (!updating) {
            updating = true;
            new FetchChapterUpdatesTask()
                    .execute();
        }
    }

    /**
     * Asks the service for chapters beyond those already listed. It stores them and then adds them
     * to the top of the list on the UI thread.
     */
    private class FetchChapterUpdatesTask extends AsyncTask<Void, Void, List<Chapter>> {

        @Override
        protected List<Chapter> doInBackground(Void... nothing) {
            updating = true;
            List<Chapter> chapters = null;
            try {
                // The current list size is handed to the service through the manga object, which
                // fetchMangaChapterUpdateJSON receives.
                manga.setChapters(adapter.getChapters().size());
                chapters = chapterService.fetchMangaChapterUpdateJSON(manga);
                chapterService.insertChapters(chapters);
            } catch (Exception e) {
                e.printStackTrace();
                // If the fetch succeeded but storing the chapters threw, the fetched list is still
                // returned and shown. If the fetch itself failed, an empty list is returned, which
                // shows the no-updates message.
                if (chapters == null) {
                    chapters = new ArrayList<>();
                }
            }

            return chapters;
        }

        @Override
        protected void onPostExecute(List<Chapter> chapters) {
            // A null activity means the fragment is detached, so the UI is skipped. The flag below
            // is still cleared so later updates can run.
            if (getActivity() != null) {
                try {

                    if (chapters.size() == 0) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.no_updates), Snackbar.LENGTH_LONG).show();
                    } else {
                        for (Chapter chapter : chapters) {

                            // Each chapter is inserted at index 0, so the order of the returned
                            // list is reversed on screen: a, b, c ends up as c, b, a at the top.
                            adapter.getChapters().add(0, chapter);
                        }
                        // The adapter's selection storage grows by the same count, so the
                        // selection keeps one entry for each row after the rows move down.
                        adapter.increaseSelectedArray(chapters.size());
                        adapter.notifyDataSetChanged();
                        Snackbar.make(getActivity().findViewById(android.R.id.content), chapters.size() + getString(R.string.new_chapters_found), Snackbar.LENGTH_LONG).show();

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Cleared on every path, so that searchChapterUpdate can start another update.
            updating = false;
        }
    }

    private class FetchChaptersTask extends AsyncTask<Void, Void, List<Chapter>> {

        @Override
        protected List<Chapter> doInBackground(Void... nothing) {
            // Also set here, so searchChapterUpdate does not start an update while the first load
            // is still running.
            updating = true;
            return fetchAndStoreChapters();
        }

        @Override
        protected void onPostExecute(List<Chapter> chapters) {
            if (getActivity() != null) {
                try {
                    // Replaces the adapter that click handlers and the update task use. An empty
                    // list from a failed fetch still gives a working, empty adapter.
                    adapter = new MangaChaptersAdapter(getActivity(), chapters, manga.getName());
                    myList.setAdapter(adapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            updating = false;
        }
    }

    /**
     * Runs on the task's background thread. It returns the chapters fetched for the manga, or an
     * empty list when the fetch throws.
     */
    private List<Chapter> fetchAndStoreChapters() {

        List<Chapter> chapters = null;
        try {
            chapters = chapterService.fetchChaptersJSON(manga.getIdManga());
            // If storing throws after a successful fetch, the fetched chapters are still returned
            // and shown.
            chapterService.insertChapters(chapters);
        } catch (Exception e) {
            if (chapters == null) chapters = new ArrayList<>();
            e.printStackTrace();
        }

        return chapters;
    }

    private void addChaptersToDownloadQueueTask() {

        List<Chapter> chapters;
        // Uses the same rule as the confirmation dialog: no selection means every chapter in the
        // adapter.
        if (selectCount == 0) {
            chapters = adapter.getChapters();
        } else {
            chapters = adapter.getSelectedChapters();
        }
        try {
            List<Chapter> chapterList = new ArrayList<>();
            for (Chapter c : chapters) {
                // Only status 0 chapters are queued, so repeated requests do not add chapters
                // again. Each queued chapter gets status 1, which also stops it being opened.
                if (c.getDownloadStatus() == 0) {
                    c.setDownloadStatus(1);
                    c.setMangaName(manga.getName());
                    chapterList.add(c);
                }
            }
            // Only the new list is reversed, not the adapter's list, so the chapter lowest in the
            // list is stored and queued first.
            Collections.reverse(chapterList);
            chapterService.updateDownloadStatus(chapterList);
            DownloadManager.addToQueue(chapterList);
            // An active download is left running with the added chapters in its queue. Otherwise a
            // new one is started.
            if (!DownloadManager.isDownloading()) DownloadManager.startDownloading();
            Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.starting_download), Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
