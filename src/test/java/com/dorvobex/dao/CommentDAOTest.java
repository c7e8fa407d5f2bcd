/*
 * Tests CommentDAO paging by comment number and updating through the object insertComment returns.
 * The comment helper builds a comment with fixed author and text and a date of number seconds
 * after the epoch; numbers turns a result into its list of comment numbers for comparison.
 * getCommentsByMangaId(manga, number, limit) returns comments of that manga numbered below the
 * given number, highest first, at most limit of them.
 */
package com.dorvobex.dao;

import static org.junit.Assert.assertEquals;

import com.dorvobex.model.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentDAOTest {

    private static Comment comment(int mangaId, int number) {
        Comment comment = new Comment();
        comment.setMangaId(mangaId);
        comment.setNumber(number);
        comment.setAuthor("A");
        comment.setText("t");
        comment.setDatetime(new Date(number * 1000L));
        return comment;
    }

    private static List<Integer> numbers(List<Comment> comments) {
        List<Integer> numbers = new ArrayList<>();
        for (Comment comment : comments) {
            numbers.add(comment.getNumber());
        }
        return numbers;
    }

    @Test
    public void pagesGoBackFromTheGivenNumberHighestFirstWithinOneManga() {
        CommentDAO dao = new CommentDAO(RuntimeEnvironment.getApplication());
        dao.open();
        for (int number = 1; number <= 12; number++) {
            dao.insertComment(comment(1, number));
        }
        // A comment of another manga with the highest number checks that paging stays within one
        // manga.
        dao.insertComment(comment(2, 13));

        // Integer.MAX_VALUE as the start gives the ten newest, 12 down to 3; comment 13 of manga 2
        // is left out.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), numbers(dao.getCommentsByMangaId(1, Integer.MAX_VALUE, 10)));
        // Starting at 3 returns only 2 and 1, so the given number itself is excluded.
        assertEquals(Arrays.asList(2, 1), numbers(dao.getCommentsByMangaId(1, 3, 10)));
        // Starting at 10 with limit 2 gives 9 and 8: below the start and cut to the limit.
        assertEquals(Arrays.asList(9, 8), numbers(dao.getCommentsByMangaId(1, 10, 2)));
        dao.close();
    }

    @Test
    public void anInsertedCommentIsUpdatedThroughTheObjectReturned() {
        CommentDAO dao = new CommentDAO(RuntimeEnvironment.getApplication());
        dao.open();
        // The returned object is the one passed to updateComment, and the edit is then read back
        // by manga id and number.
        Comment inserted = dao.insertComment(comment(1, 1));
        inserted.setText("edited");
        dao.updateComment(inserted);
        assertEquals("edited", dao.getCommentByMangaIdAndNumber(1, 1).getText());
        dao.close();
    }
}
