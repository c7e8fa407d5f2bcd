/*
 * Stores comments through a CommentDAO and fetches or posts them through CommentJSON. Local
 * methods open the shared DAO, do their work and close it; the JSON methods build a new
 * CommentJSON per call and write nothing locally.
 */
package com.dorvobex.service;

import android.content.Context;

import com.dorvobex.constants.WebServiceConstants;
import com.dorvobex.dao.CommentDAO;
import com.dorvobex.json.CommentJSON;
import com.dorvobex.model.Comment;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

public class CommentService {

    private CommentDAO commentDAO;

    public CommentService(Context context) {
        this.commentDAO = new CommentDAO(context);
    }

    /**
     * Writes only when idComment is 0; a comment with an id is returned unchanged without being
     * stored.
     */
    public Comment saveComment(Comment comment) {
        this.commentDAO.open();

        if (comment.getIdComment() == 0) {
            this.commentDAO.insertComment(comment);
        }

        this.commentDAO.close();

        return comment;
    }

    /**
     * Inserts each comment whose manga id and number pair is not yet stored, all under one open
     * and close, and returns how many were inserted. E.g. three comments of which one already
     * exists give 2.
     */
    public int saveComments(List<Comment> comments) {
        int commentsSaved = 0 ;
        this.commentDAO.open();

        for ( Comment comment : comments ) {
            if ( commentDAO.getCommentByMangaIdAndNumber(comment.getMangaId(), comment.getNumber()) == null ) {
                this.commentDAO.insertComment(comment);
                commentsSaved++;
            }
        }

        this.commentDAO.close();

        return commentsSaved;
    }

    /**
     * limitStart and limitCount are passed straight to the DAO for paging.
     */
    public List<Comment> getCommentsByMangaId(int mangaId, int limitStart, int limitCount) {
        this.commentDAO.open();
        List<Comment> comments = this.commentDAO.getCommentsByMangaId(mangaId, limitStart, limitCount);
        this.commentDAO.close();

        return comments;
    }

    /**
     * Same CommentJSON call as fetchOldCommentsJSON, differing only in the endpoint constant and
     * in passing the last rather than the first comment number.
     */
    public List<Comment> fetchNewCommentsJSON(int mangaId, int lastCommentNumber) throws JSONException, ParseException, IOException {
        return new CommentJSON().getComments(WebServiceConstants.FETCH_NEW_COMMENTS, mangaId, lastCommentNumber);
    }

    public List<Comment> fetchOldCommentsJSON(int mangaId, int firstCommentNumber) throws JSONException, ParseException, IOException {
        return new CommentJSON().getComments(WebServiceConstants.FETCH_OLD_COMMENTS, mangaId, firstCommentNumber);
    }

    public Comment insertCommentJSON(Comment comment) throws IOException, JSONException, ParseException {
        CommentJSON commentJSON = new CommentJSON();
        Comment commentResponse = commentJSON.insertComment(comment);

        return commentResponse;
    }
}
