/*
 * Lets the user edit the sort and filter preferences that the manga list reads: sort by name or
 * rank, a new-only checkbox, publication status, and a set of genre ids. Each control is first set
 * from the stored preference, then gets a listener that writes every change at once with apply, so
 * there is no separate save step. The init calls run before the listeners are attached, so
 * restoring the stored state does not write it back. Genres come from GenreService and are shown
 * by GenresGridAdapter, which keeps track of the selection.
 */
package com.dorvobex.android.mangalist.filter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvobex.R;
import com.dorvobex.android.theme.ThemeFactory;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.model.Genre;
import com.dorvobex.service.GenreService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterActivity extends AppCompatActivity {

    private RadioGroup radioSort;
    private SharedPreferences prefs;
    private Toolbar mToolbar;
    private CheckBox checkBoxNewFilter;
    private RadioGroup radioStatus;
    private List<Genre> genres;
    private GenreService genreService;
    private GenresGridAdapter gridAdapter;
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so inflated views use the theme; GenresGridAdapter also
        // resolves its colours from it.
        ThemeFactory.setTheme(FilterActivity.this);
        setContentView(R.layout.activity_filter);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Non-null because the toolbar was installed as the action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        genreService = new GenreService(this);
        genres = genreService.fetchAllGenres();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        radioSort = (RadioGroup) findViewById(R.id.radioSort);
        checkBoxNewFilter = (CheckBox) findViewById(R.id.recent_manga);
        radioStatus = (RadioGroup) findViewById(R.id.radioStatus);
        gridView = (GridView) findViewById(R.id.gridView1);

        // Adapter built after the theme is set, because its constructor reads theme colours.
        gridAdapter = new GenresGridAdapter(this, genres);
        gridView.setAdapter(gridAdapter);

        // Order matters: running these after the listeners are registered would make setChecked
        // fire them and rewrite the same values.
        initRadioSort();
        initCheckboxNewFilter();
        initRadioStatus();
        initGenre();

        radioSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id that matches neither button, such as the -1 a cleared group reports,
                // leaves the preference unchanged.
                if (checkedId == R.id.radioName) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_SORT_PREF, AndroidConstants.MANGA_SORT_BY_NAME);
                    edit.apply();
                }
                if (checkedId == R.id.radioRank) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_SORT_PREF, AndroidConstants.MANGA_SORT_BY_RANK);
                    edit.apply();
                }
            }
        });

        checkBoxNewFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stored as one of two int constants rather than a boolean, matching what
                // initCheckboxNewFilter and the list read.
                if (isChecked) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_FILTER_NEW_PREF, AndroidConstants.MANGA_FILTER_NEW_YES);
                    edit.apply();
                } else {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_FILTER_NEW_PREF, AndroidConstants.MANGA_FILTER_NEW_NO);
                    edit.apply();
                }
            }
        });

        radioStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // As with sort, only the three known button ids write a value.
                if (checkedId == R.id.radioAll) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_ALL);
                    edit.apply();
                }
                if (checkedId == R.id.radioOnGoing) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_ONGOING);
                    edit.apply();
                }
                if (checkedId == R.id.radioComplete) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_COMPLETE);
                    edit.apply();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Toggles first, then reads the whole selection, so the stored set always matches
                // the grid; deselecting the last genre stores an empty set, the same as the
                // default read back.
                gridAdapter.toggleGenre(position);
                gridAdapter.notifyDataSetChanged();
                Set<String> selectedGenres = gridAdapter.getSelectedGenres();

                SharedPreferences.Editor editor = prefs.edit();
                // getSelectedGenres returns a new set on each click, so the stored set is never
                // one that is later changed in place.
                editor.putStringSet(AndroidConstants.MANGA_FILTER_GENRE_PREF, selectedGenres);
                editor.apply();
            }
        });
    }

    private void initRadioSort() {
        // The default matches the list's default; a stored value that is neither constant leaves
        // both buttons unchecked.
        int option = prefs.getInt(AndroidConstants.MANGA_SORT_PREF, AndroidConstants.MANGA_SORT_BY_NAME);
        if (option == AndroidConstants.MANGA_SORT_BY_NAME) {
            RadioButton radio = (RadioButton) findViewById(R.id.radioName);
            radio.setChecked(true);
        } else if (option == AndroidConstants.MANGA_SORT_BY_RANK) {
            RadioButton radio = (RadioButton) findViewById(R.id.radioRank);
            radio.setChecked(true);
        }
    }

    private void initCheckboxNewFilter() {
        // Only the yes value checks the box; any other value leaves it as the layout defines it.
        int option = prefs.getInt(AndroidConstants.MANGA_FILTER_NEW_PREF, AndroidConstants.MANGA_FILTER_NEW_NO);
        if (option == AndroidConstants.MANGA_FILTER_NEW_YES) {
            CheckBox filter = (CheckBox) findViewById(R.id.recent_manga);
            filter.setChecked(true);
        }
    }

    private void initRadioStatus() {
        // A stored value outside the three constants leaves no status button checked.
        int option = prefs.getInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_ALL);
        if (option == AndroidConstants.MANGA_FILTER_STATUS_ALL) {
            RadioButton radio = (RadioButton) findViewById(R.id.radioAll);
            radio.setChecked(true);
        } else if (option == AndroidConstants.MANGA_FILTER_STATUS_ONGOING) {
            RadioButton radio = (RadioButton) findViewById(R.id.radioOnGoing);
            radio.setChecked(true);
        } else if (option == AndroidConstants.MANGA_FILTER_STATUS_COMPLETE) {
            RadioButton radio = (RadioButton) findViewById(R.id.radioComplete);
            radio.setChecked(true);
        }
    }

    private void initGenre() {
        // Ids are stored as strings; an empty set means no genre filter, so there is nothing to
        // mark.
        Set<String> genreIds = prefs.getStringSet(AndroidConstants.MANGA_FILTER_GENRE_PREF, new HashSet<String>());
        if (genreIds.size() > 0) {
            gridAdapter.setSelectedGenres(genreIds);
            gridAdapter.notifyDataSetChanged();
        }
    }
}
