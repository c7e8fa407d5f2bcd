/*
 * Two screens of the manga detail view: a full-screen cover viewer, and a fragment that shows a
 * manga's details, favourite state, user rating and genres. The fragment first reads the stored
 * manga by the id in its arguments. It then fetches fresh details in the background, stores them
 * and redraws the fields. The favourite button and that background refresh lock the fragment
 * instance so they don't overwrite each other's changes to the shared manga object. A rating
 * picked in the spinner is sent in its own background task.
 */
package com.dorvobex.android.manga.description;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.android.application.DorvoBexApplication;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.json.MangaGenreTO;
import com.dorvobex.model.Genre;
import com.dorvobex.model.Manga;
import com.dorvobex.service.MangaService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;

public class MangaDescriptionFragment extends Fragment {

    // related to image configuration
    private DisplayImageOptions dOption = null;
    private ImageLoader imageLoader = null;

    private Manga manga;
    /**
     * The rate last held for this manga; a spinner selection equal to it is not sent again.
     */
    private int selectedRate;

    private MangaService mangaService;

    private FloatingActionButton floatingActionButton;
    /**
     * Comma-joined genre names shown on the page; written here and by the refresh task under the
     * fragment lock.
     */
    private String genres = "";
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_broken_image)
                .showImageOnFail(R.drawable.ic_broken_image)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();

        mangaService = new MangaService(getActivity().getBaseContext());

        imageLoader = ImageLoader.getInstance();
        // Any earlier setup of the shared loader is torn down so it is always set up again with
        // the application's configuration.
        if (imageLoader.isInited()) {

            imageLoader.destroy();
        }
        imageLoader.init(DorvoBexApplication.getImageLoaderConfiguration());

        // Only the id is taken from the passed manga; the full record, including the user's rate
        // and favourite flag, comes from the local store.
        manga = mangaService.fetchMangaById(((Manga) getArguments().getSerializable("manga")).getIdManga());
        selectedRate = manga.getUserRate();

        // Stored genres are read only when the stored manga has an artist set; otherwise the field
        // stays empty until the refresh task fills it.
        if (manga.getArtist() != null) {

            genres = convertToString(mangaService.fetchMangaGenres(manga.getIdManga()));
        }

        return inflater.inflate(R.layout.fragment_manga_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        // get the latest manga details from API
        GetMangaDetailsTask task = new GetMangaDetailsTask();
        // The task's onPostExecute fills the text fields, so they stay unset until it finishes,
        // whether or not the fetch succeeds.
        task.execute();

        ImageView imageView = (ImageView) view.findViewById(R.id.manga_cover);
        imageLoader.displayImage(manga.getCoverUrl(), imageView, dOption);

        // The button and the spinner below belong to the host activity's layout, not to this
        // fragment's view.
        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.favorite);
        if (manga.getIsFavorite()) {

            floatingActionButton.setImageResource(R.drawable.favorite_white);

        } else {

            floatingActionButton.setImageResource(R.drawable.favorite_empty);
        }

        floatingActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same lock as the refresh task, so a tap can't land between the task copying the
                // flag and replacing manga.
                synchronized (MangaDescriptionFragment.this) {
                    // The icon and message follow the old value, which is flipped only afterwards
                    // and then saved.
                    if (manga.getIsFavorite()) {

                        floatingActionButton.setImageResource(R.drawable.favorite_empty);
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.removed_favorite), Snackbar.LENGTH_LONG).show();

                    } else {

                        floatingActionButton.setImageResource(R.drawable.favorite_white);
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.added_favorite), Snackbar.LENGTH_LONG).show();

                    }

                    manga.setIsFavorite(!manga.getIsFavorite());
                    mangaService.updateFavorite(manga);
                }
            }
        });

        // Set Cover action
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), CoverImageActivity.class);

                Bundle bundle = new Bundle();
                // Stored under the key that CoverImageActivity reads back.
                bundle.putSerializable("coverURL", manga.getCoverUrl());

                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            }
        });

        Spinner spinner = (Spinner) getActivity().findViewById(R.id.your_score);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.rating_entries, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_row_nothing_selected, getActivity()));
        addSpinnerListener(spinner);
    }

    /**
     * Sends a rate only when the chosen position differs from the held rate; the spinner position
     * is used directly as the rate value.
     */
    private void addSpinnerListener(Spinner spinner) {

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            private int selectedCount;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {

                // Position 0 is never sent as a rate.
                if (position != 0 && selectedRate != position) {

                    RateMangaTask task = new RateMangaTask();
                    task.execute(position);
                }
                this.selectedCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Joins genre descriptions with ", ". For Action and Drama the loop builds ", Action, Drama",
     * and removing the first separator gives "Action, Drama"; an empty list gives "".
     */
    private String convertToString(List<Genre> genresList) {

        String genres = "";
        for (Genre genre : genresList) {

            genres += ", " + genre.getDescription();
        }

        return genres.replaceFirst(", ", "");
    }

    /**
     * Populates the page's fields with values from Manga object.
     */
    private void populateFields() {

        TextView yearRelease = (TextView) view.findViewById(R.id.year_of_release);
        yearRelease.setText(manga.getYearOfRelease() + "");

        TextView status = (TextView) view.findViewById(R.id.status);
        // A status of 1 shows as complete; every other value shows as ongoing.
        status.setText((manga.getStatus() == 1) ? getString(R.string.complete_status) : getString(R.string.ongoing_status));

        TextView author = (TextView) view.findViewById(R.id.author);
        author.setText(manga.getAuthor());

        TextView rank = (TextView) view.findViewById(R.id.ranking);
        // Both 0 and the default constant mean no rank, shown as "-".
        if (manga.getRank() == 0 || manga.getRank() == AndroidConstants.MANGA_DESCRIPTION_RANK_DEFAULT_VALUE) {

            rank.setText("-");

        } else {

            rank.setText(manga.getRank() + "");
        }

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(manga.getDescription());

        TextView score = (TextView) view.findViewById(R.id.score);
        if (manga.getScore() > 0) {

            // Groups thousands and keeps one decimal, so 1234.56 shows as "1,234.6".
            DecimalFormat formatter = new DecimalFormat("###,###.#");
            score.setText(formatter.format(manga.getScore()));

            TextView votes = (TextView) view.findViewById(R.id.votes);
            // The singular label is used for 0 or 1 votes and the plural above 1, for example "(1"
            // plus the singular label plus ")".
            votes.setText("(" + manga.getVotes() + ((manga.getVotes() > 1) ?
                    getString(R.string.votes) : getString(R.string.vote)) + ")");

        } else {

            // No score means the vote count is left unset.
            score.setText("-");
        }

        Spinner yourScore = (Spinner) view.findViewById(R.id.your_score);
        if (manga.getUserRate() != 0) {

            // The rate just read is the one held now, so restoring it sends nothing.
            selectedRate = manga.getUserRate();
            // Selecting the stored position fires the spinner listener, which finds it equal to
            // selectedRate.
            yourScore.setSelection(manga.getUserRate());
        }

        TextView genres = (TextView) view.findViewById(R.id.genres);
        genres.setText(this.genres);
    }

    private class GetMangaDetailsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {

            // The user may have left the screen before this task started.
            if (getActivity() == null) {
                return null;
            }
            try {

                String deviceUID = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The device's Android ID is sent with the request alongside the manga id.
                MangaGenreTO mangaGenreTO = mangaService.fetchMangaDetailsJSON(manga.getIdManga(), deviceUID);
                // A tap on the heart waits until the copy has the flag and replaces manga, so the
                // tap is neither lost nor saved on the old object only.
                synchronized (MangaDescriptionFragment.this) {
                    // The favourite flag and last view are local-only values, so they are copied
                    // onto the fetched copy before it is saved.
                    mangaGenreTO.getManga().setIsFavorite(manga.getIsFavorite());
                    mangaGenreTO.getManga().setLastView(manga.getLastView());

                    mangaService.saveManga(mangaGenreTO.getManga());
                    mangaService.insertMangaGenres(mangaGenreTO.getMangaGenres());

                    // Genres are read back after the insert, so the string reflects what is now
                    // stored.
                    List<Genre> genresList = mangaService.fetchMangaGenres(manga.getIdManga());
                    manga = mangaGenreTO.getManga();
                    genres = convertToString(genresList);
                }

            } catch (IOException e) {

                // On a failed fetch, manga and genres keep their stored values.
                e.printStackTrace();
            } catch (JSONException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            // Runs even when the fetch failed, so the locally stored details are still shown, unless
            // the user has left the screen.
            if (getActivity() != null) {
                populateFields();
            }
        }
    }

    private class RateMangaTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Set only when the rate request returns without throwing.
         */
        boolean success;

        @Override
        protected Void doInBackground(Integer... rate) {

            try {

                String deviceUID = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                mangaService.rateMangaJSON(manga.getIdManga(), deviceUID, rate[0]);
                success = true;
                // Updated only after success, so choosing the same position again after a failure
                // sends it again.
                selectedRate = rate[0];

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            // No dialog once the user has left the screen.
            if (!success && getActivity() != null) {

                // The dialog only informs; its button does nothing beyond closing it.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_title))
                        .setMessage(getString(R.string.rate_fail))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    }
}
