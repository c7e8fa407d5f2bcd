/*
 * Scrapes a chapter's pages in two steps. processHtmlPages reads the options of the page menu and
 * makes one Page per option with its number and page HTML URL. processPage, or processPages for a
 * list, then fetches each page's HTML and copies the src of the element with id img into pageUrl.
 */
package com.dorvobex.html;

import com.dorvobex.model.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PagesFilter extends BaseFilter {

	private int chapterId;

	public PagesFilter(int chapterId) {
		this.chapterId = chapterId;
	}

	public List<Page> processHtmlPages(String url) throws IOException {
		String html = getHTML(url);
		List<Page> pages = new ArrayList<Page>();
		Page page;
		Document d = Jsoup.parse(html);
		Elements eOptions = d.select("#pageMenu > option");
		int pageCount = 0;
		for (Element e : eOptions) {
			page = new Page();
			// Pages are numbered from 1 in option order, so the fifth option becomes page 5.
			page.setNumber(++pageCount);
			// Each option value is a relative path joined to a fixed site root.
			page.setHtmlPageUrl("http://www.mangareader.net" + e.val());
			page.setChapterId(chapterId);
			pages.add(page);
		}
		return pages;
	}

	/**
	 * Fills in and returns the same list, one request per page; an IOException stops the loop,
	 * leaving earlier pages already filled.
	 */
	public List<Page> processPages(List<Page> pages)
			throws ClientProtocolException, IOException {
		for (Page page : pages) {
			Document d = Jsoup.parse(getHTML(page.getHtmlPageUrl()));
			page.setPageUrl(d.getElementById("img").attr("src"));
		}
		return pages;
	}

	public Page processPage(Page page) throws ClientProtocolException,
			IOException {
		Document d = Jsoup.parse(getHTML(page.getHtmlPageUrl()));
		page.setPageUrl(d.getElementById("img").attr("src"));
		return page;
	}

}
