/*
 * Preference keys and their allowed values, plus intent extra names, log labels and a result code,
 * shared across the app as interface constants.
 */
package com.dorvobex.constants;

public interface AndroidConstants {

    String DEBUG_LABEL = "DEBUG";
    String INFO_LABEL = "INFO";
    String MANGA_REVISION = "manga_revision";
    String MANGA_RANK_LAST_UPDATE = "last_rank_update";
    int MANGA_DESCRIPTION_RANK_DEFAULT_VALUE = 9999999;
    String SAVE_TO_EXTERNAL_SD_PREF = "prefSetExternalSDCard";
    /**
     * The two boolean values stored under SAVE_TO_EXTERNAL_SD_PREF.
     */
    boolean SAVE_TO_EXTERNAL_SD_NO = false;
    boolean SAVE_TO_EXTERNAL_SD_YES = true;
    String PREF_NOTIFICATION = "prefSetFN";
    String PREF_NOTIFICATION_INTERVAL = "prefSetFNInterval";

    String THEME_OPTION = "theme_option";

    String MANGA_SORT_PREF = "mangaSort";
    /**
     * Int values stored under MANGA_SORT_PREF; the filter groups below follow the same
     * key-then-values layout.
     */
    int MANGA_SORT_BY_NAME = 1;
    int MANGA_SORT_BY_RANK = 2;

    String MANGA_FILTER_STATUS_PREF = "statusFilter";
    int MANGA_FILTER_STATUS_ALL = 0;
    int MANGA_FILTER_STATUS_ONGOING = 1;
    int MANGA_FILTER_STATUS_COMPLETE = 2;

    String MANGA_FILTER_NEW_PREF = "newFilter";
    int MANGA_FILTER_NEW_NO = 0;
    int MANGA_FILTER_NEW_YES = 1;

    String MANGA_FILTER_GENRE_PREF = "genreFilter";

    String OPENED_FROM_NOTIFICATION = "fromNotification";

    int MANGA_CHAPTER_RETURN_CODE = 42;
}
