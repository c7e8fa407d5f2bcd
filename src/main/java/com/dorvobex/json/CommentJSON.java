package com.dorvobex.json;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.model.Comment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentJSON extends BaseJSON{
    
    /**
     * Get the comments of a chapter
     * Devuelve los comentarios de un capitulo
     * 
     * @param url, The webservice url
     * @param mangaId, The manga's id
     * @param number, The chapter's number
     * @return Returns a list with comments
     * @throws IOException
     * @throws JSONException
     * @throws ParseException 
     */
    public List<Comment> getComments(String url, int mangaId, int number) throws IOException, JSONException, ParseException
    {
        List<Comment> comments = new ArrayList<Comment>();
        
        // Both values select the comments, e.g. mangaId 3 and number 7 give
        // "?manga_id=3&number=7".
        String jsonReturn = getReturn(url + "?manga_id=" + mangaId + "&number=" + number);
        
        JSONArray commentsJSON = new JSONArray(jsonReturn);
        
        // SimpleDateFormat is not thread-safe, so a new one is made per call. The pattern has no
        // zone, so "2014-03-01T10:15:30.000" is read in the default time zone; text that doesn't
        // match throws ParseException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        
        Comment comment;
        JSONObject commentJSON;
        for(int i=0; i<commentsJSON.length(); i++)
        {
            commentJSON = commentsJSON.getJSONObject(i);
            comment = new Comment();
            comment.setNumber(commentJSON.getInt("number"));
            comment.setText(commentJSON.getString("text"));
            comment.setAuthor(commentJSON.getString("author"));
            comment.setDatetime(dateFormat.parse(commentJSON.getString("datetime")));
            comment.setMangaId(commentJSON.getInt("manga_id"));
            
            comments.add(comment);
        }
        
        return comments;
    }
    
    /**
     * Insert a comment to the database
     * Inserta un comentario a la base de datos
     * 
     * @param comment, The comment
     * @return The inserted comment
     * @throws JSONException
     * @throws IOException
     * @throws ParseException 
     */
    public Comment insertComment(Comment comment) throws JSONException, IOException, ParseException
    {
        JSONObject commentJSON = postReturnJSONObject(WebServiceConstants.INSERT_COMMENT, assembleCommentJSON(comment));
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        
        // The result is rebuilt from the server reply, not from the argument, so number and
        // datetime come from the server; the passed comment is left unchanged.
        comment = new Comment();
        comment.setNumber(commentJSON.getInt("number"));
        comment.setText(commentJSON.getString("text"));
        comment.setAuthor(commentJSON.getString("author"));
        comment.setDatetime(dateFormat.parse(commentJSON.getString("datetime")));
        comment.setMangaId(commentJSON.getInt("manga_id"));
        
        return comment;
    }
    
    //Assemble the JSONObject that will be posted
    //Asambla el JSONObject que se posteara
    private JSONObject assembleCommentJSON(Comment comment) throws JSONException
    {
        // Only text, author and manga_id are sent; number and datetime are left to the server.
        JSONObject json = new JSONObject();
        
        json.put("text", comment.getText());
        json.put("author", comment.getAuthor());
        json.put("manga_id", comment.getMangaId());
        
        return json;
    }
}
