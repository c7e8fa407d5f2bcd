package com.dorvobex.json;

import com.dorvobex.model.MangaGenre;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads manga-to-genre links, one entry per manga_id/genre_id pair, so a manga with three genres
 * appears three times.
 */
public class MangaGenreJSON extends BaseJSON{
    
    /**
     * Getall manga genres
     * Devuelve todos los generos de mangas
     * 
     * @param url, The webservice url
     * @return A mangas genres list
     * @throws JSONException
     * @throws IOException 
     */
    public List<MangaGenre> getAllMangaGenre(String url) throws JSONException, IOException
    {
        List<MangaGenre> mangaGenres = new ArrayList<MangaGenre>();
        
        String jsonReturn = getReturn(url);
            
        // The body must be a JSON array; any missing or non-integer id throws JSONException.
        JSONArray mangaGenresJSON = new JSONArray(jsonReturn);

        for(int i=0; i<mangaGenresJSON.length(); i++)
        {
            JSONObject genreJSON = mangaGenresJSON.getJSONObject(i);
            MangaGenre mangaGenre = new MangaGenre();
            mangaGenre.setMangaId(genreJSON.getInt("manga_id"));
            mangaGenre.setGenreId(genreJSON.getInt("genre_id"));
            
            mangaGenres.add(mangaGenre);
        }
        
        return mangaGenres;
    }
}
