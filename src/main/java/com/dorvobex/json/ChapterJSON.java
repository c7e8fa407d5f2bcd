package com.dorvobex.json;

import com.dorvobex.model.Chapter;
import com.dorvobex.service.MangaTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns webservice JSON replies into Chapter models; a malformed reply makes the whole call throw,
 * so no partial list is returned.
 */
public class ChapterJSON extends BaseJSON{
    
    /**
     * Get all chapters from a manga
     * Devuelve todos los capitulos de un manga
     * 
     * 
     * @param url, The webservice url
     * @param mangaId, The manga's id
     * @return A chapters list
     * @throws JSONException
     * @throws IOException 
     */
    public List<Chapter> getChaptersFromManga(String url, int mangaId) throws JSONException, IOException
    {
        List<Chapter> chapters = new ArrayList<Chapter>();
        
        // The manga id goes in the query, e.g. mangaId 12 gives url + "?manga_id=12".
        String jsonReturn = getReturn(url + "?manga_id=" + mangaId);
        
        // The body must be a top-level JSON array; anything else throws JSONException.
        JSONArray chaptersJSON = new JSONArray(jsonReturn);
        
        for(int i=0; i<chaptersJSON.length(); i++)
        {
            JSONObject chapterJSON = chaptersJSON.getJSONObject(i);
            Chapter chapter = new Chapter();
            // Every field is required: a missing key or wrong type throws JSONException.
            chapter.setIdChapter(chapterJSON.getInt("id_chapter"));
            chapter.setName(chapterJSON.getString("name"));
            chapter.setNumber(chapterJSON.getInt("number"));
            chapter.setMangaId(chapterJSON.getInt("manga_id"));
            chapter.setChapterUrl(chapterJSON.getString("chapter_url"));
            chapter.setDateRelease(chapterJSON.getString("release_date"));
            
            chapters.add(chapter);
        }
        
        return chapters;
    }

    /**
     * Get the chapters that wasn't in the device (Like an update)
     * Devuelve todos los capitulos cuales no estaban en el dispositivo (Como una actualizacion)
     * 
     * 
     * @param url, The webservice url
     * @param mangaTOs, Passed mangas
     * @return Chapters list
     * @throws java.io.IOException
     * @throws org.json.JSONException
     */
    public List<Chapter> getMangaChaptersUpdate(String url, List<MangaTO> mangaTOs) throws IOException, JSONException
    {
        List<Chapter> chapters = new ArrayList<Chapter>();
        
        // An empty mangaTOs list is still posted, as [].
        JSONArray sentJSON = assembleMangaChapterJSON(mangaTOs);
        System.out.println(sentJSON);
        
        JSONArray mangasJSON = postReturnJSONArray(url, sentJSON);
        
        // The reply is an array of arrays, one inner array of chapters per entry; all are
        // flattened into one list in reply order.
        for(int i=0; i<mangasJSON.length(); i++){
            JSONArray chaptersJSON = mangasJSON.getJSONArray(i);
            
            for(int j=0; j<chaptersJSON.length(); j++)
            {
                JSONObject chapterJSON = chaptersJSON.getJSONObject(j);
                Chapter chapter = new Chapter();
                chapter.setIdChapter(chapterJSON.getInt("id_chapter"));
                chapter.setName(chapterJSON.getString("name"));
                chapter.setNumber(chapterJSON.getInt("number"));
                chapter.setMangaId(chapterJSON.getInt("manga_id"));
                chapter.setChapterUrl(chapterJSON.getString("chapter_url"));
                chapter.setDateRelease(chapterJSON.getString("release_date"));
                
                chapters.add(chapter);
            }
        }
        
        return chapters;
    }
    
    //Assemble the JSONObject that will be posted
    //Asambla el JSONObject que se posteara
    private JSONArray assembleMangaChapterJSON(List<MangaTO> mangaTOs) throws JSONException
    {
        // One object per MangaTO, in input order, each holding "mangaId" and "chapters".
        JSONArray mangasJSON = new JSONArray();
        
        for(MangaTO mangaTO : mangaTOs){
            JSONObject mangaJSON = new JSONObject();
            mangaJSON.put("mangaId", mangaTO.getMangaId());
            mangaJSON.put("chapters", mangaTO.getChapters());
            mangasJSON.put(mangaJSON);
        }
        
        return mangasJSON;
    }
}
