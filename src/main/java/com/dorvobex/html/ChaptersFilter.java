/*
 * Fetches a chapter listing page and turns each non-header row of the table with id listing into a
 * Chapter. Chapters are numbered from 1 in table order and tagged with the manga id given to the
 * constructor or setter.
 */
package com.dorvobex.html;

import com.dorvobex.model.Chapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChaptersFilter extends BaseFilter {

	/**
	 * Stays 0 when the no-argument constructor is used and setMangaId is never called.
	 */
	private int mangaId;

	public ChaptersFilter() {
		super();
	}

	public ChaptersFilter(int mangaId) {
		super();
		this.mangaId = mangaId;
	}

	public void setMangaId(int mangaId) {
		this.mangaId = mangaId;
	}

	public List<Chapter> processChapters(String url) throws ClientProtocolException, IOException {
		String html = getHTML(url);
		Document d = Jsoup.parse(html);
		Elements trs = d.select("table#listing > tbody > tr:not(.table_head)");
		List<Chapter> chapters = new ArrayList<Chapter>();
		Chapter c;
		int i = 0;
		for (Element tr : trs) {
			c = new Chapter();
			// The first cell holds the chapter name and link, the second the release date.
			c.setName(tr.select("td").get(0).text());
			c.setDateRelease(tr.select("td").get(1).text());
			// The number is the row position, so the third row gets 3 whatever the chapter is
			// called.
			c.setNumber(++i);
			c.setMangaId(mangaId);
			// The link's href is relative and gets a fixed site root prepended.
			c.setChapterUrl("http://www.mangareader.net"
					+ tr.select("td").get(0).getElementsByTag("a").first()
							.attr("href"));
			chapters.add(c);
		}
		return chapters;
	}

}
