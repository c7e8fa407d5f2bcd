package com.dorvobex.json;

import com.dorvobex.model.Genre;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the genre list, each entry an id_genre with its description.
 */
public class GenreJSON extends BaseJSON{
    
    /**
     * Get all amngas genres
     * Devuelve todos los generos de mangas
     * 
     * @param url, The webservice url
     * @return A genres list
     * @throws JSONException
     * @throws IOException 
     */
    public List<Genre> getAllGenres(String url) throws JSONException, IOException
    {
        List<Genre> genres = new ArrayList<Genre>();
        
        String jsonReturn = getReturn(url);
            
        // The body must be a JSON array; a missing field in any element throws JSONException and
        // the whole call fails.
        JSONArray genresJSON = new JSONArray(jsonReturn);

        for(int i=0; i<genresJSON.length(); i++)
        {
            JSONObject genreJSON = genresJSON.getJSONObject(i);
            Genre genre = new Genre();
            genre.setIdGenre(genreJSON.getInt("id_genre"));
            genre.setDescription(genreJSON.getString("description"));
            
            genres.add(genre);
        }
        
        return genres;
    }
}
