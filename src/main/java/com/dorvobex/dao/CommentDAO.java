/*
 * Stores and reads comments for each manga in the comment table through the database handle
 * inherited from BaseDAO. Each comment carries a number within its manga, which
 * getCommentsByMangaId uses to page backwards from newest to oldest. The datetime is written as
 * epoch milliseconds taken from Date.getTime and rebuilt with new Date when read, so it keeps
 * millisecond precision. cursorToComment reads the six selected columns by position, so both
 * queries list them in the same order.
 */
package com.dorvobex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvobex.model.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentDAO extends BaseDAO {

    public CommentDAO(Context context) {
        super(context);
    }

    /**
     * Returns up to numberPerPage comments whose number is strictly below fromNumber, highest
     * first; to fetch the next page, pass the smallest number of the current page. Example: with
     * numbers 1 to 30, fromNumber 31 and 10 per page return 30 down to 21, and a second call with
     * 21 returns 20 down to 11.
     */
    public List<Comment> getCommentsByMangaId(int mangaId, int fromNumber, int numberPerPage) {

        List<Comment> comments = new ArrayList<Comment>();

        Cursor cursor = database
                .rawQuery(
                        "SELECT id_comment, text, author, datetime, manga_id, number" +
                        " FROM comment" +
                        " WHERE manga_id = ? AND number < ?" +
                        " ORDER BY number desc LIMIT ?", new String[]{String.valueOf(mangaId), String.valueOf(fromNumber), String.valueOf(numberPerPage)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Comment comment = cursorToComment(cursor);
            // The row has already been copied into the comment, so advancing the cursor before
            // adding it does not change the result.
            cursor.moveToNext();

            comments.add(comment);
        }

        cursor.close();

        return comments;
    }

    /**
     * Returns null when no comment matches; if several match, the one read last is returned.
     */
    public Comment getCommentByMangaIdAndNumber(int mangaId, int number) {
        Comment comment = null;

        Cursor cursor = database
                .rawQuery(
                        "SELECT id_comment, text, author, datetime, manga_id, number" +
                                " FROM comment" +
                                " WHERE manga_id = ? AND number = ?", new String[]{String.valueOf(mangaId), String.valueOf(number)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            comment = cursorToComment(cursor);
            cursor.moveToNext();
        }

        cursor.close();

        return comment;
    }

    public Comment insertComment(Comment comment) {

        ContentValues values = new ContentValues();

        values.put("text", comment.getText());
        values.put("author", comment.getAuthor());
        // getDatetime must not be null, since getTime is called on it.
        values.put("datetime", comment.getDatetime().getTime());
        values.put("manga_id", comment.getMangaId());
        values.put("number", comment.getNumber());

        // The row id returned by insert, or -1 on failure, becomes the comment's id.
        int idComment = (int) database.insert("comment", null, values);

        comment.setIdComment(idComment);

        return comment;
    }

    public void insertComments(List<Comment> comments) {
        // Abre una transaccion
        database.beginTransaction();

        // All rows go in under one transaction, committed after the loop; a row that fails to
        // insert returns -1 and does not stop the others.
        for(Comment comment : comments) {
            ContentValues values = new ContentValues();

            values.put("text", comment.getText());
            values.put("author", comment.getAuthor());
            values.put("datetime", comment.getDatetime().getTime());
            values.put("manga_id", comment.getMangaId());
            values.put("number", comment.getNumber());

            database.insert("comment", null, values);
        }

        database.setTransactionSuccessful();
        database.endTransaction();

    }

    public Comment updateComment(Comment comment) {
        ContentValues values = new ContentValues();

        values.put("text", comment.getText());
        values.put("author", comment.getAuthor());
        values.put("datetime", comment.getDatetime().getTime());
        values.put("manga_id", comment.getMangaId());
        values.put("number", comment.getNumber());

        // Matches the row by id_comment and rewrites every other column; the id itself is never
        // changed.
        database.update("comment", values, "id_comment = ?", new String[]{String.valueOf(comment.getIdComment())});

        return comment;
    }

    private Comment cursorToComment(Cursor cursor) {
        Comment comment = new Comment();

        comment.setIdComment(cursor.getInt(0));
        comment.setText(cursor.getString(1));
        comment.setAuthor(cursor.getString(2));
        // Rebuilds the date from the stored epoch milliseconds.
        comment.setDatetime(new Date(cursor.getLong(3)));
        comment.setMangaId(cursor.getInt(4));
        comment.setNumber(cursor.getInt(5));

        return comment;
    }
}
