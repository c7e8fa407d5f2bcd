/*
 * Decides at launch whether the local database already holds mangas, genres and manga-genre links.
 * When all three counts are above zero, it starts the rank-then-covers refresh chain, opens the
 * home screen and starts downloads. Otherwise it resets any partial data and runs
 * LoadInitDataTask, which fetches each data set in turn while stepping a five-step progress bar,
 * then seeds default preferences before opening the home screen. The refresh tasks read and write
 * a rank timestamp and a manga revision in the default shared preferences, and the initial load is
 * what seeds both values.
 */
package com.dorvobex.android.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvobex.R;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.android.preferences.NotificationScheduler;
import com.dorvobex.android.theme.ThemeFactory;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.dao.MySQLiteHelper;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.model.Genre;
import com.dorvobex.model.Manga;
import com.dorvobex.model.MangaGenre;
import com.dorvobex.service.GenreService;
import com.dorvobex.service.MangaService;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

	private MangaService mangaService;
	private GenreService genreService;
	/**
	 * Becomes true only after all five steps of LoadInitDataTask succeed, and is read in that
	 * task's onPostExecute.
	 */
	private boolean statusOK;
	private View loadAnimation;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is applied before setContentView so the layout is inflated with it; option 1
		// is used when none is stored.
		ThemeFactory.setSelectedTheme(sharedPref.getInt(AndroidConstants.THEME_OPTION, 1));
		ThemeFactory.setTheme(this);
		setContentView(R.layout.activity_main);

		mangaService = new MangaService(getBaseContext());
		genreService = new GenreService(getBaseContext());

		int mangaCount = mangaService.fetchMangaCount();
		int genreCount = genreService.fetchGenreCount();
		int mangaGenreCount = mangaService.fetchMangaGenreCount();

		// Initializes the download manager
		DownloadManager.initialize(getBaseContext());

		// Data counts as complete only when all three tables are non-empty; one or two non-empty
		// tables lead to the reset below.
		if (mangaCount > 0 && genreCount > 0 && mangaGenreCount > 0) {
			// The rank refresh is not awaited: startNewActivity finishes this activity right away
			// while the task runs in the background.
			new UpdateRankTask().execute();
			startNewActivity();
			DownloadManager.startDownloading();
		} else {
			// If only one of these counts has more than zero, we have
			// corrupted data. A clean state should be used by
			// dropping all tables and init the database.
			if (mangaCount > 0 || genreCount > 0 || mangaGenreCount > 0) {
				MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(getApplicationContext());
				mySQLiteHelper.dropAllTables(null);
				mySQLiteHelper.initDatabase(null);
				mySQLiteHelper.close();
			}

			// These views are looked up only on the load path, and LoadInitDataTask's onPreExecute
			// and onProgressUpdate depend on them being set.
			loadAnimation = findViewById(R.id.load_animation);
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			progressBar.setProgress(0);
			// The maximum of 5 matches the five progress steps published by LoadInitDataTask.
			progressBar.setMax(5);
			new LoadInitDataTask().execute();
		}
	}

	private void startNewActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches the full manga list only when the remote revision differs from the stored one. For
	 * example, a stored 0 (never set) against a remote 7 triggers a fetch and stores 7. The stored
	 * revision is written before the list reaches the database in onPostExecute.
	 */
	private class UpdateCoversTask extends AsyncTask<Void, Void, Void> {

		List<Manga> mangas;

		@Override
		protected Void doInBackground(Void... nothing) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

			mangas = null;
			try {
				int mangaRevision = mangaService.fetchMangaRevisionJSON();

				if (sp.getInt(AndroidConstants.MANGA_REVISION, 0) != mangaRevision) {
					mangas = mangaService.fetchAllMangasJSON();

					SharedPreferences.Editor editor = sp.edit();
					editor.putInt(AndroidConstants.MANGA_REVISION, mangaRevision);
					editor.apply();
				}
			} catch (Exception ex) {
				// If the fetch throws, mangas stays null and the new revision is not stored, so
				// the next launch tries again.
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (mangas != null) {
				// Runs on the main thread once the background work has finished.
				mangaService.updateMangas(mangas);
			}
		}
	}

	private class UpdateRankTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

				// This value is set when the initial data is loaded
				if (sharedPref.getLong(AndroidConstants.MANGA_RANK_LAST_UPDATE, 0) != 0) {
					// 3600000 ms is one hour; a timestamp stored two hours ago gives a difference
					// of 7200000 and triggers a refresh.
					if ((new Date()).getTime() - sharedPref.getLong(AndroidConstants.MANGA_RANK_LAST_UPDATE, 0) > 3600000) { // 1 hour of interval
						MangaService mangaService = new MangaService(MainActivity.this);
						List<Manga> mangaRank = mangaService.fetchAllMangaRankJSON();
						mangaService.updateRank(mangaRank);

						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putLong(AndroidConstants.MANGA_RANK_LAST_UPDATE, (new Date()).getTime()); // Current date and time
						editor.apply();
					}
				}
			} catch (Exception ex) {
				// On failure the timestamp keeps its old value, so the next launch retries the
				// refresh.
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The covers check follows the rank task whether the rank refresh ran, was skipped or
			// failed.
			new UpdateCoversTask().execute();
		}
	}

	private class LoadInitDataTask extends AsyncTask<Void, Void, Void> {

		private boolean networkError;
		private int mangaRevision;
		/**
		 * Holds the step count that onProgressUpdate copies to the bar; publishProgress itself
		 * carries no value.
		 */
		private int progress = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadAnimation.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				// Steps run in a fixed order (mangas, genres, links, rank, revision), and the
				// first exception stops the rest.
				List<Manga> mangas = mangaService.fetchAllMangasJSON();
				mangaService.insertMangas(mangas);
				progress = 1;
				publishProgress();

				List<Genre> genres = genreService.fetchAllGenresJSON();
				genreService.insertGenres(genres);
				progress = 2;
				publishProgress();

				List<MangaGenre> mangaGenres = mangaService.fetchAllMangaGenresJSON();
				mangaService.insertMangaGenres(mangaGenres);
				progress = 3;
				publishProgress();

				List<Manga> mangaRank = mangaService.fetchAllMangaRankJSON();
				mangaService.updateRank(mangaRank);
				progress = 4;
				publishProgress();

				// Kept so onPostExecute can store it, which lets UpdateCoversTask skip fetching
				// until the remote revision changes.
				mangaRevision = mangaService.fetchMangaRevisionJSON();
				progress = 5;
				publishProgress();

				statusOK = true;
			} catch (IOException ex) {
				ex.printStackTrace();
				networkError = true;
			} catch (JSONException ex) {
				ex.printStackTrace();
				// A reply that can't be read fails the load as a lost connection does.
				networkError = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			loadAnimation.setVisibility(View.GONE);

			if (statusOK) {
				// Initial preference values
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(AndroidConstants.PREF_NOTIFICATION, true);
				editor.putString(AndroidConstants.PREF_NOTIFICATION_INTERVAL, "1");
				editor.putInt(AndroidConstants.MANGA_SORT_PREF, AndroidConstants.MANGA_SORT_BY_NAME);
				editor.putInt(AndroidConstants.MANGA_FILTER_NEW_PREF, AndroidConstants.MANGA_FILTER_NEW_NO);
				editor.putInt(AndroidConstants.MANGA_FILTER_STATUS_PREF, AndroidConstants.MANGA_FILTER_STATUS_ALL);
				// A non-zero timestamp here is what enables UpdateRankTask's hourly check on later
				// launches.
				editor.putLong(AndroidConstants.MANGA_RANK_LAST_UPDATE, (new Date()).getTime()); // Current date and time
				editor.putInt(AndroidConstants.MANGA_REVISION, mangaRevision);
				editor.apply();

				NotificationScheduler.startScheduleOnSilence(MainActivity.this, MainActivity.this, 1);

				startNewActivity();
			} else if (networkError) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(getString(R.string.connection_error))
						.setMessage(getString(R.string.connection_error_first_time))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closes every activity in this task, because the app has no data
								// to show without a first load.
								finishAffinity();
							}
						})
						.show();
			}
		}

		protected void onProgressUpdate(Void... progress) {
			// Reads the field, not the empty varargs parameter that shadows its name.
			progressBar.setProgress(this.progress);
		}
	}
}
