/*
 * Shows one manga chapter in a swipeable pager and moves to the neighbouring chapter when the
 * reader swipes onto the empty slot before the first page or after the last. onCreate reads the
 * chapter from the intent and builds the adapter from stored pages, or starts FetchPageListTask
 * when none are stored. That task reads the page list from the chapter URL, installs a new adapter
 * and starts a chain of FetchPageTask runs. Each run processes one page and refreshes the pager
 * when that page is near the reader; the chain stores the whole list once the last page is done.
 * Every page selection saves the position as the chapter's resume point.
 */
package com.dorvobex.android.manga.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dorvobex.R;
import com.dorvobex.android.theme.ThemeFactory;
import com.dorvobex.html.PagesFilter;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Page;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.dorvobex.utils.NetworkUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.List;

public class ViewPagerPagesActivity extends AppCompatActivity {

    private ViewPager mViewPager;

    private PagesFilter pagesFilter;
    private PageService pageService;
    private ChapterService chapterService;

    private boolean threadActive;
    /**
     * True when the reader arrived from the following chapter: pages are then processed from last
     * to first and the pager opens on the last page.
     */
    private boolean reverseDownload;
    private List<Page> pages;
    private Chapter chapter;
    /**
     * 0-based index into pages of the next page for FetchPageTask, unlike pager positions, which
     * start pages at 1.
     */
    private int pageDownload;
    private PagerPagesAdapter mPagerPagesAdapter;
    /**
     * Set by FetchPageTask when a page request fails; its onPostExecute then shows the failure
     * dialog instead of continuing.
     */
    private boolean networkException;
    /**
     * Id, not number, of the manga's last chapter; it is compared with chapter ids to decide
     * whether the adapter gets a trailing slot.
     */
    private int lastChapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeFactory.setTheme(this);
        setContentView(R.layout.pages_activity);
        this.networkException = false;
        this.mViewPager = (ViewPager) findViewById(R.id.pager);

        // [START setup_ad_view]
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Create an ad request. Check your logcat output for the hashed device ID to
        // get test ads on a physical device, e.g. "Use AdRequest.Builder.addTestDevice("ABCDE0123") to get test ads on this device."
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        // [END setup_ad_view]

        chapter = (Chapter) getIntent().getExtras().getSerializable("chapter");
        this.pageService = new PageService(getBaseContext());
        if(chapterService == null) {
            chapterService = new ChapterService(getBaseContext());
        }
        lastChapter = chapterService.fetchLastChapterByMangaId(chapter.getMangaId()).getIdChapter();
        pages = pageService.fetchAllPagesByChapterId(chapter.getIdChapter());
        // -1 marks a chapter with no resume point, set when the reader leaves it; position 1 is
        // its first page.
        if(chapter.getLastPage() == -1) {
            chapter.setLastPage(1);
        }
        mViewPager.setCurrentItem(chapter.getLastPage());
        // The position is saved before changeChapter runs, so an edge slot is briefly stored too.
        // The setCurrentItem calls in changeChapter fire this listener again and save the
        // corrected position.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                chapter.setLastPage(position);
                chapterService.saveChapter(chapter);
                changeChapter(position);
            }
        });
        // Stored pages were already processed, so no network is needed; otherwise the list is
        // fetched.
        if(pages.size() > 0) {
            setAdapterLoad();
        } else {
            new FetchPageListTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        final Intent output = getIntent();
        // Returns the chapter the reader ended on under "chapter_number", which may differ from
        // the one opened after chapter changes.
        setResult(RESULT_OK, output.putExtra("chapter_number", chapter.getNumber()));
        finish();
    }

    /**
     * With 20 pages, position 21 is the trailing slot and leads to chapter number + 1, and
     * position 0 leads to number - 1. Any other position is an ordinary page.
     */
    private void changeChapter(int position) {
        if(position == mPagerPagesAdapter.getPages().size() + 1) {
            //check if in the db there's the next chapter
            Chapter nextChapterTemp = chapterService.fetchChapterByMangaIdAndChapterNumber(chapter.getMangaId(), chapter.getNumber() + 1);
            // Null when no chapter with the next number is stored; then only the labels are
            // refreshed.
            if (nextChapterTemp != null) {
                //update current chapter last position
                chapterService.saveChapter(chapter);
                //check if in the db there are pages of the this chapter
                nextChapterTemp = chapterService.fetchChapterByMangaIdAndChapterNumber(chapter.getMangaId(), chapter.getNumber() + 1);
                List<Page> pagesTemp = pageService.fetchAllPagesByChapterId(nextChapterTemp.getIdChapter());
                // Offline with no stored pages, the pager returns to the last page and the method
                // exits before the labels are refreshed.
                if(pagesTemp.size() == 0) {
                    if(!NetworkUtils.isOnline(getApplicationContext())) {
                        mPagerPagesAdapter.setCurrentPosition(mPagerPagesAdapter.getPages().size());
                        mViewPager.setCurrentItem(mPagerPagesAdapter.getPages().size());
                        displayConnectionErrorMessage();
                        return;
                    }
                    // Clearing the left chapter's resume point makes it reopen on page 1, since
                    // onCreate maps -1 to 1.
                    chapter.setLastPage(-1);
                    chapterService.saveChapter(chapter);
                    chapter = nextChapterTemp;
                    reverseDownload = false;
                    // Asynchronous: the adapter is replaced later by setAdapter, so the labels set
                    // below still belong to the old adapter.
                    new FetchPageListTask().execute();
                } else {
                    chapter.setLastPage(-1);
                    chapterService.saveChapter(chapter);
                    chapter = nextChapterTemp;
                    pages = pagesTemp;
                    // A fresh adapter for the stored pages, with a trailing slot unless this is
                    // the manga's last chapter, opened on page 1.
                    mPagerPagesAdapter = new PagerPagesAdapter(this, pagesTemp, chapter.getNumber(), mViewPager);
                    if(lastChapter == chapter.getIdChapter()) {
                        mPagerPagesAdapter.setLastChapter(true);
                    } else {
                        mPagerPagesAdapter.setLastChapter(false);
                    }
                    mViewPager.setAdapter(mPagerPagesAdapter);
                    mPagerPagesAdapter.setCurrentPosition(1);
                    mViewPager.setCurrentItem(1);
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.chapter_changed), Snackbar.LENGTH_LONG).show();
                }
                // Reaching a chapter marks it read, whether its pages were stored or are being
                // fetched.
                if(!chapter.isRead()) {
                    chapter.setIsRead(true);
                    chapterService.updateIsReadStatus(chapter);
                }
            }
        } else if(position == 0 && chapter.getNumber() == 1) {
            mPagerPagesAdapter.setCurrentPosition(1);
            mViewPager.setCurrentItem(1);
        } else if(position == 0) {
            Chapter prevChapterTemp = chapterService.fetchChapterByMangaIdAndChapterNumber(chapter.getMangaId(), chapter.getNumber() - 1);
            if (prevChapterTemp != null) {
                // The chapter being left loses its resume point before the switch.
                chapter.setLastPage(-1);
                chapterService.saveChapter(chapter);
                Chapter leftChapter = chapter;
                chapter = chapterService.fetchChapterByMangaIdAndChapterNumber(chapter.getMangaId(), chapter.getNumber() - 1);
                //check if in the db there are pages of the this chapter
                List<Page> pagesTemp = pageService.fetchAllPagesByChapterId(chapter.getIdChapter());
                if(pagesTemp.size() == 0) {
                    if(!NetworkUtils.isOnline(getApplicationContext())) {
                        // Offline with no stored pages: back in the chapter shown, on its first
                        // page, which stores its resume point again.
                        chapter = leftChapter;
                        mPagerPagesAdapter.setCurrentPosition(1);
                        mViewPager.setCurrentItem(1);
                        displayConnectionErrorMessage();
                        return;
                    }
                    // Processing starts at the last page, and setAdapter opens the pager there.
                    reverseDownload = true;
                    new FetchPageListTask().execute();
                } else {
                    pages = pagesTemp;
                    mPagerPagesAdapter = new PagerPagesAdapter(this, pagesTemp, chapter.getNumber(), mViewPager);
                    mViewPager.setAdapter(mPagerPagesAdapter);
                    // Opens on the last page of the previous chapter, pager position n for n
                    // pages.
                    mPagerPagesAdapter.setCurrentPosition(pages.size());
                    mViewPager.setCurrentItem(pages.size());
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.chapter_changed), Snackbar.LENGTH_LONG).show();
                }
                if(!chapter.isRead()) {
                    chapter.setIsRead(true);
                    chapterService.updateIsReadStatus(chapter);
                }
            }
        } else {
            mPagerPagesAdapter.setCurrentPosition(position);
        }
        // Refreshed after every selection, edge slots included, except on the offline paths that
        // return early.
        mPagerPagesAdapter.setChapterLabelText();
        mPagerPagesAdapter.setPageLabelText();
    }

    /**
     * Called after a page list is fetched. The snackbar shows only when an adapter is being
     * replaced, so not on a first load from onCreate. The last-chapter flag is set before the
     * pager reads getCount.
     */
    private void setAdapter() {
        if(mPagerPagesAdapter != null) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.chapter_changed), Snackbar.LENGTH_LONG).show();
        }
        mPagerPagesAdapter = new PagerPagesAdapter(this, pages, chapter.getNumber(), mViewPager);
        mPagerPagesAdapter.setLastChapter(lastChapter == chapter.getIdChapter());
        mViewPager.setAdapter(mPagerPagesAdapter);
        if(!reverseDownload) {
            mPagerPagesAdapter.setCurrentPosition(1);
            mViewPager.setCurrentItem(1);
        } else {
            mPagerPagesAdapter.setCurrentPosition(pages.size());
            mViewPager.setCurrentItem(pages.size());
        }
    }

    /**
     * Called from onCreate with stored pages. The last-chapter flag is set after setAdapter, so
     * notifyDataSetChanged makes the pager read getCount again.
     */
    private void setAdapterLoad() {
        if(mPagerPagesAdapter != null) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.chapter_changed), Snackbar.LENGTH_LONG).show();
        }
        mPagerPagesAdapter = new PagerPagesAdapter(this, pages, chapter.getNumber(), mViewPager);
        mViewPager.setAdapter(mPagerPagesAdapter);
        if(lastChapter == chapter.getIdChapter()) {
            mPagerPagesAdapter.setLastChapter(true);
        } else {
            mPagerPagesAdapter.setLastChapter(false);
        }
        mPagerPagesAdapter.notifyDataSetChanged();
        // From onCreate the resume point is never -1, since -1 is replaced by 1 there.
        if(chapter.getLastPage() != -1) {
            mPagerPagesAdapter.setCurrentPosition(chapter.getLastPage());
            mViewPager.setCurrentItem(chapter.getLastPage());
        } else {
            if(!reverseDownload) {
                mPagerPagesAdapter.setCurrentPosition(1);
                mViewPager.setCurrentItem(1);
            } else {
                mPagerPagesAdapter.setCurrentPosition(pages.size());
                mViewPager.setCurrentItem(pages.size());
            }
        }
    }

    /**
     * The dialog's button only dismisses it; the reader stays in the chapter.
     */
    public void displayConnectionErrorMessage() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.load_pages_fail_title))
                .setMessage(getString(R.string.load_pages_fail_message_2)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * First stage: builds the page list from the chapter URL. An exception is printed and the list,
     * which on a chapter change still holds the previous chapter's pages, is dropped, so a failure
     * shows up as a null or empty list in onPostExecute.
     */
    protected class FetchPageListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                // Kept in a field because FetchPageTask reuses it for each page.
                pagesFilter = new PagesFilter(chapter.getIdChapter());
                pages = pagesFilter.processHtmlPages(chapter.getChapterUrl());
                if(!reverseDownload) {
                    pageDownload = 0;
                } else {
                    // The reverse start is the last index, for example 19 for 20 pages.
                    pageDownload = pages.size() - 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                pages = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // On failure the dialog's OK leaves the activity through onBackPressed.
            if(pages == null || pages.size() == 0) {
                new AlertDialog.Builder(ViewPagerPagesActivity.this).setTitle(getString(R.string.load_pages_fail_title))
                        .setMessage(getString(R.string.load_pages_fail_message)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }).show();
            } else {
                // The adapter is installed before the chain starts, since FetchPageTask reads its
                // current position.
                setAdapter();
                threadActive = true;
                new FetchPageTask().execute();
            }
        }
    }

    /**
     * Processes one page per run and starts the next run from onPostExecute, so within a chain
     * pages are processed one at a time, in order.
     */
    private class FetchPageTask extends AsyncTask<Void, Void, Void> {

        // The chapter this chain reads; once the reader has moved to another one, the chain ends.
        private final Chapter chainChapter = chapter;

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                // Works on the Page object held in the list; the call's result is not read.
                pagesFilter.processPage(pages.get(pageDownload));
            } catch (IOException me) {
               me.printStackTrace();
               // A failed request (IOException) ends the chain, and the list is not stored. Any other
               // exception is printed and the index still advances past that page.
               networkException = true;
                return null;
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Reached after success or a non-IO exception; the index moves one step in the
            // download direction.
            if(!reverseDownload) {
                pageDownload++;
            } else {
                pageDownload--;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // A run started for an earlier chapter stops here, without refreshing, continuing or
            // storing anything.
            if(chainChapter != chapter) {
                return;
            }
            // Uses the already advanced index against the pager position: with the reader at
            // position 5, any index from 1 to 9 triggers a rebuild of the live views so nearby
            // pages show processed data. Farther pages update when rebuilt later.
            if(pageDownload >= mPagerPagesAdapter.getCurrentPosition() - 4 && pageDownload <= mPagerPagesAdapter.getCurrentPosition() + 4) {
                mPagerPagesAdapter.notifyDataSetChanged();
            }
            if(!networkException) {
                if(!reverseDownload) {
                    // Forward chains end when the index reaches pages.size() and reverse chains
                    // end at -1. Then the whole list is stored, so the next opening takes the
                    // stored path in onCreate.
                    if (pageDownload < pages.size()) {
                        new FetchPageTask().execute();
                    } else {
                        pageService.insertPages(pages);
                    }
                } else {
                    if(pageDownload >= 0) {
                        new FetchPageTask().execute();
                    } else {
                        pageService.insertPages(pages);
                    }
                }
            } else {
                // A failed page request shows the load failure dialog, and its OK leaves the
                // activity.
                new AlertDialog.Builder(ViewPagerPagesActivity.this).setTitle(getString(R.string.load_pages_fail_title))
                        .setMessage(getString(R.string.load_pages_fail_message)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }).show();
            }
        }
    }
}
