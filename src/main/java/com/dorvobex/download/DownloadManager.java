/*
 * Keeps a process-wide download queue of chapters in static fields and hands their page images to
 * the Android system download service. initialize must run before anything else: it loads the
 * saved chapters, builds the services and clears the adapter, so setDownloadQueueAdapter has to
 * come after it. startDownloading runs DownloadTask in the background. For each chapter it scrapes
 * the page list with PagesFilter, enqueues a request for each image not already on disk, saves
 * that page and reports progress to the adapter on the UI thread. isDownloading reads the counter
 * the task keeps while inside a chapter.
 */
package com.dorvobex.download;

import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dorvobex.R;
import com.dorvobex.android.downloadqueue.DownloadQueueAdapter;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.html.PagesFilter;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Page;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.dorvobex.utils.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

	private static SharedPreferences prefs;
	private static List<Chapter> chapters;
	private static ChapterService chapterService;
	private static PageService pageService;
	private static android.app.DownloadManager downloadManager;
	private static Context context;
	private static DownloadQueueAdapter downloadQueueAdapter;
	/**
	 * getRequest and checkFileExists both build file names with this generator, so a file saved by
	 * one is found by the other.
	 */
	public static FileNameGenerator fileNameGenerator;
	/**
	 * Raised when a chapter starts and lowered when it ends or throws; isDownloading treats any
	 * nonzero value as busy.
	 */
	private static int downloads = 0;

	public static DownloadQueueAdapter getDownloadQueueAdapter() {
		return downloadQueueAdapter;
	}

	public static void setDownloadQueueAdapter(
			DownloadQueueAdapter downloadQueueAdapter) {
		DownloadManager.downloadQueueAdapter = downloadQueueAdapter;
	}

	/**
	 * Chapters with status 4 are left out of the queue. The list is a copy: removing from it
	 * leaves the queue as it is, removeFromQueue takes a chapter out of the queue itself.
	 */
	public static List<Chapter> getChaptersQueue() {
		List<Chapter> chaptersQueue = new ArrayList<Chapter>();
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).getDownloadStatus() != 4)
				chaptersQueue.add(chapters.get(i));
		}
		return chaptersQueue;
	}

	public static void initialize(Context cont) {
		context = cont;
		fileNameGenerator = DefaultConfigurationFactory
				.createFileNameGenerator();
		chapterService = new ChapterService(context);
		chapters = chapterService.fetchDownloadMangas();
		pageService = new PageService(context);
		downloadManager = (android.app.DownloadManager) cont
				.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadQueueAdapter = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void addToQueue(List<Chapter> newChapters) {
		// Nothing checks for duplicates, and a running task rereads chapters.size() on each pass,
		// so chapters appended mid-run can still be reached.
		chapters.addAll(newChapters);
	}

	public static void removeFromQueue(Chapter chapter) {
		// Removes the first element equal to chapter under its equals method.
		chapters.remove(chapter);
	}

	public static void startDownloading() {
		// Each call starts a new task over the whole queue; chapters whose status is above 2 are
		// skipped inside it.
		new DownloadTask().execute();
	}

	public static boolean checkFileExists(String pageUrl) {
		File file;
		// Both places getRequest can write to are checked, whatever the preference is now, so a
		// page saved before the preference changed still counts as present.
		if (StorageUtils.getExternalPath() != null) {
			file = new File(StorageUtils.getExternalPath() + "/"
					+ fileNameGenerator.generate(pageUrl));
			if (file.exists()) {
				return true;
			}
		}
		file = new File(com.nostra13.universalimageloader.utils.StorageUtils
				.getCacheDirectory(context).getPath() + "/"
				+ fileNameGenerator.generate(pageUrl));
		return file.exists();
	}
	

	private static Request getRequest(String pageUrl) {
		Request request = new Request(Uri.parse(pageUrl));
		request.allowScanningByMediaScanner();
		// The system download stays out of notifications and the Downloads UI; only the title and
		// description from resources are attached.
		request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
		request.setTitle(context.getString(R.string.chapter));
		request.setDescription(context.getString(R.string.downloading));
		request.setVisibleInDownloadsUi(false);
		// The external path is used only when the preference is set and the path resolves.
		// Otherwise the file goes to the image loader's cache dir, where the pages are read.
		if (prefs.getBoolean(AndroidConstants.SAVE_TO_EXTERNAL_SD_PREF, AndroidConstants.SAVE_TO_EXTERNAL_SD_NO)
				&& StorageUtils.getExternalPath() != null) {
			File dir = new File(StorageUtils.getExternalPath() + "/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			request.setDestinationUri(Uri.parse("file://"
					+ StorageUtils.getExternalPath() + "/"
					+ fileNameGenerator.generate(pageUrl)));
		} else {
			request.setDestinationUri(Uri.parse("file://"
					+ com.nostra13.universalimageloader.utils.StorageUtils
							.getCacheDirectory(context).getPath() + "/"
					+ fileNameGenerator.generate(pageUrl)));
		}
		return request;
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Chapter chapter;
			List<Page> pages;
			for (int i = 0; i < chapters.size(); i++) {
				try {
					chapter = chapters.get(i);
					// Only chapters with status 2 or lower are handled, and each handled chapter
					// ends at 3, so a later run skips it.
					if (chapter.getDownloadStatus() <= 2) {
						downloads++;
						PagesFilter pagesFilter = new PagesFilter(
								chapter.getIdChapter());
						pages = pagesFilter.processHtmlPages(chapter
								.getChapterUrl());
						chapter.setPagesDownload(pages);
						int countPage = 0;
						for (Page page : pages) {
							// processHtmlPages gives only page numbers and page HTML URLs;
							// processPage fetches each page to fill in the image URL that the file
							// check and the request need.
							pagesFilter.processPage(page);
							// A page already on disk is neither enqueued nor saved again, but it
							// is still counted below.
							if (!checkFileExists(page.getPageUrl())) {
								downloadManager.enqueue(getRequest(page
										.getPageUrl()));
								pageService.savePage(page);
							}
							countPage++;
							// setPages gets the running count, so after the third of twenty pages
							// the chapter shows 3.
							chapter.setPages(countPage);
							// onProgressUpdate calls the adapter directly, so progress is
							// published only while one is set.
							if (downloadQueueAdapter != null) {
								publishProgress();
							}

						}
						// Status 3 is written once every page is enqueued or found on disk; the
						// system service may still be downloading the files.
						chapter.setDownloadStatus(3);
						chapterService.updateDownloadStatus(chapter);
						downloads--;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The failed chapter was counted above; it stays queued for a later run.
					downloads--;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			// AsyncTask delivers progress on the UI thread, where adapter changes have to be
			// announced.
			downloadQueueAdapter.notifyDataSetChanged();
		}
	}

	public static boolean isDownloading() {
		return downloads != 0;
	}

}
