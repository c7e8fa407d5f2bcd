/*
 * Shows a manga's downloaded chapters and lets the user open one in the page reader, select rows,
 * and delete either the selection or every chapter. A tap opens a chapter only while nothing is
 * selected; once selectCount is above zero, a tap toggles selection the same way a long press
 * does. selectCount follows the number of set flags in the adapter, and the select-all button is
 * visible only while it is above zero. Deleting a chapter resets its stored download state,
 * removes its page files from whichever cache folder holds them, and deletes its page records; the
 * selection is then cleared. When the reader returns, the chapter number it reports is used to
 * mark the chapters in between as read.
 */
package com.dorvobex.android.downloadlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import com.dorvobex.model.Page;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.PageService;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class MangaChaptersDownloadedFragment extends Fragment {

	private Manga manga;
	private ChapterService chapterService;

	private MangaChaptersDownloadedAdapter adapter;
	private ListView myList;
	
	private boolean updating;

	private int primaryDarkColor;

	private FloatingActionButton selectUnselectAction;
	/**
	 * Number of selected rows; zero means the delete button acts on every chapter and a tap opens
	 * the chapter.
	 */
	private int selectCount;
	
	/**
	 * Number of the chapter last started in the reader, compared in onActivityResult with the
	 * number the reader sends back.
	 */
	private int openedChapter;
	
	private PageService pageService;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getActivity().getBaseContext().getTheme();
		theme.resolveAttribute(R.attr.colorPrimaryDark,
				typedValue, true);
		primaryDarkColor = typedValue.data;

		View rootView = inflater.inflate(R.layout.chapters_download_listview, container,
				false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		chapterService = new ChapterService(getActivity().getBaseContext());
		
		// The list and both buttons are looked up in the activity's view tree, not in the
		// fragment's own root view.
		myList = (ListView) getActivity().findViewById(R.id.list);

		manga = (Manga) getArguments().getSerializable("manga");

		FloatingActionButton downloadActionButton = (FloatingActionButton) getActivity()
				.findViewById(R.id.fab);

		selectUnselectAction = (FloatingActionButton) getActivity()
				.findViewById(R.id.select_unselect);
		selectUnselectAction.setVisibility(View.GONE);
		selectUnselectAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A partial selection first becomes a full one, and a second press while
				// everything is selected clears it; for example, with 5 chapters and 2 selected,
				// the first press selects all 5 and sets the count to 5.
				if (selectCount != adapter.getCount()) {
					selectCount = adapter.getCount();
					adapter.selectAll();
					Snackbar
							.make(getActivity().findViewById(
									android.R.id.content),
									getString(R.string.all_chapters_selected),
									Snackbar.LENGTH_LONG).show();
				} else {
					selectCount = 0;
					adapter.unselectAll();
					selectUnselectAction.setVisibility(View.GONE);
					Snackbar
							.make(getActivity().findViewById(
									android.R.id.content),
									getString(R.string.all_chapters_unselected),
									Snackbar.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
			}
		});

		downloadActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message;
				// With nothing selected the dialog asks to delete all chapters; otherwise the
				// count is put in front of the message, for example 3 followed by the
				// selected-chapters text.
				if (selectCount == 0) {
					message = getString(R.string.delete_all_chapters);
				} else {
					message = selectCount
							+ getString(R.string.delete_selected_chapters);
				}
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.warning)).setMessage(message)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										deleteChapters();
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

		List<Chapter> chapters = chapterService
				.fetchAllDownloadedChaptersByMangaId(manga.getIdManga());

		// With no downloaded chapters the list gets no adapter and adapter stays null, which
		// deleteChapters and onResume check for.
		if (chapters.size() > 0) {
			adapter = new MangaChaptersDownloadedAdapter(getActivity(), chapters,
					manga.getName());
			myList.setAdapter(adapter);
		}

		myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, int position, long id) {
				selectUnselect(position);
				// Returning true consumes the long press, so no click fires after it.
				return true;
			}
		});

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (selectCount == 0) {
					openChapter(position);
				} else {
					selectUnselect(position);
				}
			}
		});
	}

	private void deleteChapters() {
		// With no downloaded chapters there is no adapter and nothing to delete.
		if (adapter == null) {
			return;
		}
		List<Chapter> chapters;
		if (selectCount == 0) {
			chapters = adapter.getChapters();
		} else {
			chapters = adapter.getSelectedChapters();
		}
		// Chapters in the download queue are matched by id; while a download runs, the queued copy
		// is given status 4, and otherwise it is taken out of the queue.
		List<Chapter> chaptersQueue = DownloadManager.getChaptersQueue();
		
		if(pageService == null){
			pageService = new PageService(getActivity().getBaseContext());
		}
		// Always processes the first remaining chapter, which is removed at the end of each pass
		int i = 0;
		while (chapters.size() > 0) {
			for(int j = 0; j < chaptersQueue.size(); j++){
				if(chapters.get(i).getIdChapter() == chaptersQueue.get(j).getIdChapter()){
					if (DownloadManager.isDownloading()) {
						chaptersQueue.get(j).setDownloadStatus(4);
					} else {
						DownloadManager.removeFromQueue(chaptersQueue.remove(j));
					}
				}
			}
			// Stored state is reset and saved before the pages are looked up: status 0, no page
			// count, and last page -1.
			chapters.get(i).setDownloadStatus(0);
			chapters.get(i).setPages(0);
			chapters.get(i).setLastPage(-1);
			chapterService.saveChapter(chapters.get(i));
			List<Page> pages = pageService.fetchAllPagesByChapterId(chapters.get(i).getIdChapter());
			for(Page page : pages){
				// Each file name comes from the download manager's name generator applied to the
				// page URL; the internal cache folder is checked first, and the external path only
				// when the file is not found there.
				File fileToDelete = new File(StorageUtils.getCacheDirectory(getActivity().getBaseContext()).getPath() + "/" +  DownloadManager.fileNameGenerator.generate(page.getPageUrl()));
				if(fileToDelete.exists()){
					fileToDelete.delete();
				}else{
					fileToDelete = new File(com.dorvobex.utils.StorageUtils.getExternalPath() + "/" +  DownloadManager.fileNameGenerator.generate(page.getPageUrl()));
					if(fileToDelete.exists()) {
						fileToDelete.delete();	
					}
				}

			}
			pageService.deletePagesByChapterId(chapters.get(i).getIdChapter());
			// The selected chapters are a separate list built by the adapter, so each one must
			// also be removed from the adapter's list; with nothing selected, the working list is
			// the adapter's own list and one removal is enough.
			if (selectCount > 0) {
				adapter.getChapters().remove(chapters.remove(i));
			} else {
				chapters.remove(i);
			}

		}

		Snackbar.make(getActivity().findViewById(android.R.id.content),
				getString(R.string.post_deleted_chapters), Snackbar.LENGTH_LONG).show();
		
		// Clearing the selection after deletion puts the buttons back into their delete-all state.
		selectCount = 0;
		adapter.unselectAll();
		selectUnselectAction.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps selectCount in step with the adapter's flag, showing the select-all button on the
	 * first selection and hiding it when the last one is cleared.
	 */
	private void selectUnselect(int position) {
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
		// Download status 1 or 2: chapter is queued or being downloaded
		if (chapter.getDownloadStatus() != 1
				&& chapter.getDownloadStatus() != 2) {
			// The last page is read back from storage by manga id and chapter number, so the
			// reader gets the stored value rather than the one held in the list.
			Chapter chapterTemp = chapterService.fetchChapterByMangaIdAndChapterNumber(
							chapter.getMangaId(), chapter.getNumber());
			chapter.setLastPage(chapterTemp.getLastPage());

			Intent mainIntent = new Intent(getActivity(), ViewPagerPagesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chapter", chapter);
			mainIntent.putExtras(bundle);

			// Opening an unread chapter marks it read and no longer new, and saves it before the
			// reader starts.
			if (!chapter.isRead()) {
				chapter.setIsRead(true);
				chapter.setIsNew(false);
				chapterService.saveChapter(chapter);
			}
			
			// Remembered for onActivityResult, which checks for the same request code.
			openedChapter = chapter.getNumber();
			startActivityForResult(mainIntent, AndroidConstants.MANGA_CHAPTER_RETURN_CODE);
		} else {
			// A chapter in that state gets this dialog instead of the reader.
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.cannot_open_chapter_title))
					.setMessage(getString(R.string.cannot_open_chapter_message))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();

		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AndroidConstants.MANGA_CHAPTER_RETURN_CODE){
			if (resultCode == Activity.RESULT_OK && data != null) {
				// A missing chapter number comes back as -1.
				int closedChapter = data.getIntExtra("chapter_number", -1);
				if(closedChapter != openedChapter){
					List<Chapter> chapters = adapter.getChapters();
					// Marks as read the chapters passed through in the reader; for example, opened
					// 5 and closed 8 marks chapters 6, 7 and 8, while opened 5 and closed 3 marks
					// chapters 3 and 4. Only the in-memory chapter objects change here.
					if(closedChapter > openedChapter){
						for(int i = 0; i < chapters.size(); i++){
							if(chapters.get(i).getNumber() > openedChapter && chapters.get(i).getNumber() <= closedChapter){
								chapters.get(i).setIsRead(true);
							}
						}
					} else {
						for(int i = 0; i < chapters.size(); i++){
							if(chapters.get(i).getNumber() < openedChapter && chapters.get(i).getNumber() >= closedChapter){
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
		// Redraws the rows on return whenever an adapter exists.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

}
