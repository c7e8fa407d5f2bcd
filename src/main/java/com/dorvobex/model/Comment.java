package com.dorvobex.model;

import java.util.Date;

public class Comment {

    /**
     * 0 marks a comment not yet stored. CommentService.saveComment only inserts on 0.
     */
    private int idComment;
    private String text;
    private String author;
    private Date datetime;
    private int mangaId;
    /**
     * The server's running number of the comment within its manga.
     */
    private int number;

    public int getIdComment() {
        return idComment;
    }

    public void setIdComment(int idComment) {
        this.idComment = idComment;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
