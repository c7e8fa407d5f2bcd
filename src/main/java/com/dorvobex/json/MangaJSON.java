package com.dorvobex.json;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.model.Manga;
import com.dorvobex.model.MangaGenre;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads manga data from the webservice; each method parses one reply and throws JSONException on
 * any missing field.
 */
public class MangaJSON extends BaseJSON{
    
    /**
     * Get amnga or all mangas
     * Devuelve un manga o todos los mangas
     * 
     * @param url, The webservice url
     * @param mangaId, The manga's id
     * @return A manga or a mangas list
     * @throws IOException
     * @throws JSONException 
     */
    public List<Manga> getAllMangas(String url, int mangaId) throws IOException, JSONException
    {
         //Si no es -1 adjunta el manga id al url
         //If it isn't -1 attach the manga id to the url
         String jsonReturn = getReturn(mangaId != -1? 
                                url + "?manga_id=" + mangaId : 
                                url);
        // The reply is always parsed as an array, so a single requested manga comes back as a
        // one-element list.
        JSONArray mangasJSON = new JSONArray(jsonReturn);

        List<Manga> mangas = new ArrayList<Manga>();
        
        for(int i=0; i<mangasJSON.length(); i++)
        {
            JSONObject mangaJSON = mangasJSON.getJSONObject(i);
            Manga manga = new Manga();
            // Only summary fields are read here; author, score and other details are set only by
            // getMangaDetails.
            manga.setIdManga(mangaJSON.getInt("id_manga"));
            manga.setName(mangaJSON.getString("name"));
            manga.setCoverUrl(mangaJSON.getString("cover_url"));
            manga.setSourceId(mangaJSON.getInt("source_id"));
            manga.setRank(mangaJSON.getInt("rank"));
            
            mangas.add(manga);
        }
        
        return mangas;
    }
    
    /**
     * Get all mangas genres
     * Devuelve todos los generos de un manga
     * 
     * @return A manga genres list
     * @throws IOException
     * @throws JSONException 
     */
    public List<MangaGenre> getAllMangaGenres() throws IOException, JSONException {
        List<MangaGenre> mangaGenres = new ArrayList<MangaGenre>();

        // Same parsing as MangaGenreJSON.getAllMangaGenre, but against a fixed endpoint instead of
        // a passed url.
        String jsonReturn = getReturn(WebServiceConstants.FETCH_ALL_MANGA_GENRES);

        JSONArray mangaGenresJSON = new JSONArray(jsonReturn);

        for (int i = 0; i < mangaGenresJSON.length(); i++) {
            JSONObject genreJSON = mangaGenresJSON.getJSONObject(i);
            MangaGenre mangaGenre = new MangaGenre();
            mangaGenre.setMangaId(genreJSON.getInt("manga_id"));
            mangaGenre.setGenreId(genreJSON.getInt("genre_id"));

            mangaGenres.add(mangaGenre);
        }

        return mangaGenres;
    }
    
    /**
     * Get all mangas rank
     * Devuelve los ranks de todos los mangas
     * 
     * @return Mangas list 
     * @throws IOException
     * @throws JSONException 
     */
    public List<Manga> getAllMangaRank() throws IOException, JSONException {
        List<Manga> mangas = new ArrayList<Manga>();

        String jsonReturn = getReturn(WebServiceConstants.FETCH_ALL_MANGA_RANK);

        JSONArray mangasJSON = new JSONArray(jsonReturn);

        for (int i = 0; i < mangasJSON.length(); i++) {
            JSONObject mangaJSON = mangasJSON.getJSONObject(i);
            Manga manga = new Manga();
            // Only id_manga and rank are set; the returned mangas carry no name or cover.
            manga.setIdManga(mangaJSON.getInt("id_manga"));
            manga.setRank(mangaJSON.getInt("rank"));

            mangas.add(manga);
        }

        return mangas;
    }
    
    /**
     * Rate a manga
     * Califica el manga
     * 
     * 
     * @param url, The webservice url
     * @param mangaId, The manga's id
     * @param deviceUID, The user's device's id
     * @param rate, The manga's rate
     * @throws IOException 
     */
    public void rateManga(String url, int mangaId, String deviceUID, int rate) throws IOException{
        // The reply body is ignored; only an IOException from the request reaches the caller.
        getReturn(url + "?manga_id=" + mangaId + "&device_uid=" + deviceUID + "&rate=" + rate);
    }
    
    /**
     * Get a manga with an additional rate of the user
     * Devuelve el manga con el rate del usuario agregado
     * 
     * @param url, The webservice url
     * @param mangaId, The manga's id
     * @param deviceUID, The user's device's id
     * @return A manga's specific details
     * @throws IOException
     * @throws JSONException 
     */
    public MangaGenreTO getMangaDetails(String url, int mangaId, String deviceUID) throws IOException, JSONException
    {
        // Unlike the list calls, the reply is a single object holding "manga" and "manga_genres".
        String jsonReturnStr = getReturn(url + "?manga_id=" + mangaId + "&device_uid=" + deviceUID);
        
        JSONObject jsonReturn = new JSONObject(jsonReturnStr);
        
        JSONObject mangaJSON = jsonReturn.getJSONObject("manga");
        JSONArray mangaGenresJSON = jsonReturn.getJSONArray("manga_genres");
        
        Manga manga = new Manga();
        // Every field below is required, including user_rate for this device; any missing key
        // throws JSONException and nothing is returned.
        manga.setIdManga(mangaJSON.getInt("id_manga"));
        manga.setName(mangaJSON.getString("name"));
        manga.setAlternateName(mangaJSON.getString("alternate_name"));
        manga.setChapters(mangaJSON.getInt("chapters"));
        manga.setAuthor(mangaJSON.getString("author"));
        manga.setArtist(mangaJSON.getString("artist"));
        manga.setStatus(mangaJSON.getInt("status"));
        manga.setRank(mangaJSON.getInt("rank"));
        manga.setReadDirection(mangaJSON.getInt("read_direction"));
        manga.setYearOfRelease(mangaJSON.getInt("year_release"));
        manga.setDescription(mangaJSON.getString("description"));
        manga.setCoverUrl(mangaJSON.getString("cover_url"));
        manga.setSourceId(mangaJSON.getInt("source_id"));
        // last_update is read as an int, not as a date string.
        manga.setLastUpdate(mangaJSON.getInt("last_update"));
        manga.setScore(mangaJSON.getDouble("score"));
        manga.setVotes(mangaJSON.getInt("votes"));
        manga.setUserRate(mangaJSON.getInt("user_rate"));
                
        List<MangaGenre> mangaGenres = new ArrayList<MangaGenre>();
        MangaGenre mangaGenre;
        JSONObject mangaGenreJSON;
        for(int i=0; i<mangaGenresJSON.length(); i++)
        {
            mangaGenre = new MangaGenre();
            mangaGenreJSON = mangaGenresJSON.getJSONObject(i);
            mangaGenre.setMangaId(mangaGenreJSON.getInt("manga_id"));
            mangaGenre.setGenreId(mangaGenreJSON.getInt("genre_id"));
            
            mangaGenres.add(mangaGenre);
        }
        
        // The manga and its genre links are returned together because both come from one request.
        MangaGenreTO mangaGenreTO = new MangaGenreTO();
        mangaGenreTO.setManga(manga);
        mangaGenreTO.setMangaGenres(mangaGenres);
        
        return mangaGenreTO;
    }
    
    /**
     * Get a parameter value
     * Devuelve el valor de un parametro
     * 
     * @param parameter, The parameter
     * @return The parameter's value 
     * @throws IOException
     * @throws JSONException 
     */
    public String getParameter(String parameter) throws IOException, JSONException{
        
        // The parameter name is appended as the query value; the reply must be an object with a
        // "value" string.
        String jsonReturn = getReturn(WebServiceConstants.FETCH_MANGA_PARAMETER + "?parameter=" + parameter);
        
        JSONObject json = new JSONObject(jsonReturn);
        
        return json.getString("value");
    }
}
