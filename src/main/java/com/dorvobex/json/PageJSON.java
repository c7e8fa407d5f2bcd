package com.dorvobex.json;

import com.dorvobex.model.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads page lists; each page's page_url is stored as its HTML page url.
 */
public class PageJSON extends BaseJSON{
    
    /**
     * Get the pages from a chapter
     * Devuelve las paginas de un capitulo
     * 
     * @param url, The webservice url
     * @param chapterId, The chapter's id
     * @return A pages list
     * @throws IOException
     * @throws JSONException 
     */
    public List<Page> getPagesFromChapter(String url, int chapterId) throws IOException, JSONException
    {
        List<Page> pages = new ArrayList<Page>();
        
        // Pages of one chapter only, selected by chapter_id in the query.
        String jsonReturn = getReturn(url + "?chapter_id=" + chapterId);
        
        JSONArray pagesJSON = new JSONArray(jsonReturn);
        
        for(int i=0; i<pagesJSON.length(); i++)
        {
            JSONObject pageJSON = pagesJSON.getJSONObject(i);
            Page page = new Page();
            page.setIdPage(pageJSON.getInt("id_page"));
            page.setNumber(pageJSON.getInt("number"));
            page.setHtmlPageUrl(pageJSON.getString("page_url"));
            page.setChapterId(pageJSON.getInt("chapter_id"));
            
            pages.add(page);
        }
        
        return pages;
    }
    
    /**
     * Devuelve las paginas de capitulos
     * 
     * @param url, The webservice url
     * @param chaptersId, The chapters ids
     * @return A pages list
     * @throws JSONException
     * @throws IOException 
     */
    public List<Page> getChaptersPages(String url, String chaptersId) throws JSONException, IOException
    {
        List<Page> pages = new ArrayList<Page>();
        
        // chaptersId is sent as one string under "chaptersId", passed through unchanged.
        JSONObject sentJSON = new JSONObject();
        sentJSON.put("chaptersId", chaptersId);
        
        // The reply is one flat array covering all requested chapters; chapter_id on each page
        // tells which chapter it belongs to.
        JSONArray pagesJSON = postReturnJSONArray(url, sentJSON);
        
        for(int i=0; i<pagesJSON.length(); i++)
        {
            JSONObject pageJSON = pagesJSON.getJSONObject(i);
            Page page = new Page();
            page.setIdPage(pageJSON.getInt("id_page"));
            page.setNumber(pageJSON.getInt("number"));
            page.setHtmlPageUrl(pageJSON.getString("page_url"));
            page.setChapterId(pageJSON.getInt("chapter_id"));
            
            pages.add(page);
        }
        
        return pages;
    }
}
