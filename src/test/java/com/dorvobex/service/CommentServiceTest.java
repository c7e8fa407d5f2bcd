/*
 * Checks CommentService's local storage without a server. saveComments returns how many comments
 * it stored and skips any whose manga and number pair is already stored. getCommentsByMangaId
 * returns a manga's comments below a number, limited to a count.
 */
package com.dorvobex.service;

import static org.junit.Assert.assertEquals;

import com.dorvobex.model.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CommentServiceTest {

    /**
     * Only the manga, number and text vary; the author and the time of now are the same for every
     * comment.
     */
    private static Comment comment(int mangaId, int number, String text) {
        Comment comment = new Comment();
        comment.setMangaId(mangaId);
        comment.setNumber(number);
        comment.setAuthor("A");
        comment.setText(text);
        comment.setDatetime(new Date());
        return comment;
    }

    @Test
    public void savingSkipsNumbersAlreadyStoredForTheSameManga() {
        CommentService service = new CommentService(RuntimeEnvironment.getApplication());
        assertEquals(2, service.saveComments(Arrays.asList(comment(1, 1, "first"), comment(1, 2, "second"))));
        // Number 2 is stored for manga 1 only.
        assertEquals(2, service.saveComments(Arrays.asList(comment(1, 2, "again"), comment(1, 3, "third"), comment(2, 2, "other"))));

        // Integer.MAX_VALUE as the bound and 10 as the count return every stored comment of manga
        // 1: numbers 1, 2 and 3.
        assertEquals(3, service.getCommentsByMangaId(1, Integer.MAX_VALUE, 10).size());
        // With bound 3 and count 1, the test expects number 2 with its first text, "second", which
        // shows the duplicate "again" was not stored.
        assertEquals("second", service.getCommentsByMangaId(1, 3, 1).get(0).getText());
        assertEquals(1, service.getCommentsByMangaId(2, Integer.MAX_VALUE, 10).size());
    }
}
