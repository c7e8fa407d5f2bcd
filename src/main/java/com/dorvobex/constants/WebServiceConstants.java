/*
 * Web service endpoint addresses, each built by appending a path to HOME, so changing HOME moves
 * every endpoint at once.
 */
package com.dorvobex.constants;

public interface WebServiceConstants {

    String HOME = "http://203.0.113.10/dorvobex/api/";
    String FETCH_ALL_GENRES = HOME + "genre/all";
    String FETCH_ALL_MANGAS = HOME + "manga/all";
    String FETCH_ALL_MANGA_RANK = HOME + "manga/all/rank";
    String FETCH_ALL_MANGA_GENRES = HOME + "manga/all/genres";
    String FETCH_ALL_CHAPTERS = HOME + "chapter/all";
    String FETCH_MANGA_CHAPTERS_UPDATE = HOME + "manga/chapter/new";
    /**
     * These two endpoints name script files, while the others use plain resource paths.
     */
    String FETCH_ALL_PAGES = HOME + "fetch_all_pages.php";
    String FETCH_CHAPTERS_PAGES = HOME + "fetch_chapters_pages.php";
    String FETCH_NEW_COMMENTS = HOME + "comment/new";
    String FETCH_OLD_COMMENTS = HOME + "comment/old";
    String INSERT_COMMENT = HOME + "comment";
    String FETCH_MANGA_DETAILS = HOME + "manga";
    String RATE_MANGA = HOME + "manga/rate";
    String FETCH_MANGA_PARAMETER = HOME + "parameter";
    String FETCH_NEW_MANGAS = HOME + "manga/new";
}
