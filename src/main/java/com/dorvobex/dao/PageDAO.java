/*
 * Reads and writes rows of the page table through the inherited database handle, turning each
 * result row into a Page with cursorToPage. Pages are found either by their own id_page or by the
 * pair of chapter id and page number. Both full-row SELECTs list the columns in the order
 * cursorToPage reads them. Only insertPage stores the generated row id back into the Page it
 * returns.
 */
package com.dorvobex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvobex.model.Page;

import java.util.ArrayList;
import java.util.List;

public class PageDAO extends BaseDAO {

	public PageDAO(Context context) {
		super(context);
	}

	/**
	 * If several rows share the chapter and number, the loop overwrites page on each pass and
	 * keeps the last one; with no match, null is returned.
	 */
	public Page getPageByChapterIdAndPageNumber(int chapterId, int number) {
		Page page = null;
		Cursor cursor = database
				.rawQuery(
						"SELECT id_page, chapter_id, number, page_url, download_status FROM page WHERE chapter_id = ? AND number = ?",
						new String[] { String.valueOf(chapterId),
								String.valueOf(number) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			page = cursorToPage(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return page;
	}

	public Page insertPage(Page p) {
		ContentValues values = new ContentValues();
		values.put("chapter_id", p.getChapterId());
		values.put("number", p.getNumber());
		values.put("page_url", p.getPageUrl());
		values.put("download_status", p.getDownloadStatus());
		// insert returns the new row id as a long, or -1 when the insert fails; that value is
		// narrowed to int and stored on the page.
		int idPage = (int) database.insert("page", null, values);
		p.setIdPage(idPage);
		return p;
	}

	/**
	 * All inserts share one transaction, so the batch is committed together; unlike insertPage,
	 * the generated ids are not written back into the Page objects. An empty list commits an empty
	 * transaction.
	 */
	public void insertPages(List<Page> pages) {
		database.beginTransaction();
		for (Page p : pages) {
			ContentValues values = new ContentValues();
			values.put("number", p.getNumber());
			values.put("page_url", p.getPageUrl());
			values.put("chapter_id", p.getChapterId());
			values.put("download_status", p.getDownloadStatus());
			database.insert("page", null, values);
		}
		// endTransaction commits only if the transaction was marked successful first; without this
		// call every insert in the batch would be rolled back.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public int getPagesCountByChapterId(int chapterId) {
		int count = 0;
		String query = "SELECT COUNT(*) AS total FROM page WHERE chapter_id = ?";
		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(chapterId) });
		// COUNT(*) yields exactly one row even when the chapter has no pages, so moveToFirst
		// always lands on a row and the result is then 0.
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Rows are matched by id_page, so the Page must carry an id from insertPage or from a read.
	 * The same object is returned, not a fresh read.
	 */
	public Page updatePage(Page p) {
		ContentValues values = new ContentValues();
		values.put("chapter_id", p.getChapterId());
		values.put("number", p.getNumber());
		values.put("page_url", p.getPageUrl());
		values.put("download_status", p.getDownloadStatus());
		database.update("page", values, "id_page = ?",
				new String[] { String.valueOf(p.getIdPage()) });
		return p;
	}
	
	public int deletePagesByChapterId(int idChapter){
		// Returns the number of rows removed, 0 when the chapter had no pages.
		int deleted = database.delete("page", "chapter_id = ?", new String[] { String.valueOf(idChapter)});
		return deleted;
	}

	/**
	 * Rows are matched by chapter id and number rather than id_page, so this works for Pages that
	 * never received an id; those two columns are rewritten with their own values, so only
	 * page_url and download_status change.
	 */
	public Page updatePageByChapterIdAndPageNumber(Page p) {
		ContentValues values = new ContentValues();
		values.put("chapter_id", p.getChapterId());
		values.put("number", p.getNumber());
		values.put("page_url", p.getPageUrl());
		values.put("download_status", p.getDownloadStatus());
		database.update("page", values, "chapter_id = ? AND number = ?",
				new String[] { String.valueOf(p.getChapterId()), String.valueOf(p.getNumber()) });
		return p;
	}
	
	public List<String> getAllDownloadedPagesURL(){
		List<String> pageUrlList = new ArrayList<String>();
		
		// The join keeps only pages whose chapter row exists and has a nonzero download_status;
		// with no such pages the list comes back empty.
		String query = "SELECT p.page_url FROM page p JOIN chapter c ON c.id_chapter = p.chapter_id WHERE c.download_status != 0";
		
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			pageUrlList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return pageUrlList;
	}
	
	public List<Page> getAllPagesByChapterId(int chapterId) {
		List<Page> pages = new ArrayList<Page>();
		// There is no ORDER BY, so the list follows SQLite's row order, not necessarily page
		// number.
		Cursor cursor = database
				.rawQuery(
						"SELECT id_page, chapter_id, number, page_url, download_status FROM page WHERE chapter_id = ?",
						new String[] { String.valueOf(chapterId) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Page p = cursorToPage(cursor);
			pages.add(p);
			cursor.moveToNext();
		}
		cursor.close();
		return pages;
	}

	/**
	 * Columns are read by index, so every query passed here must select these five columns in this
	 * order.
	 */
	private Page cursorToPage(Cursor cursor) {
		Page page = new Page();
		page.setIdPage(cursor.getInt(0));
		page.setChapterId(cursor.getInt(1));
		page.setNumber(cursor.getInt(2));
		page.setPageUrl(cursor.getString(3));
		page.setDownloadStatus(cursor.getInt(4));
		return page;
	}

}
