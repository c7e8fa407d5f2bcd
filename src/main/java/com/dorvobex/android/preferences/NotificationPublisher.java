/*
 * Runs when the repeating alarm broadcast arrives: it fetches chapter updates for the favorite
 * manga off the main thread, stores any new chapters, and posts one notification that opens
 * HomeActivity. onReceive saves the context and intent in fields and calls goAsync, and the
 * background task reads that context and must call finish on the pending result when it is done.
 * Data flows from doInBackground, which fills updatedChapters, to onPostExecute on the main
 * thread, which reads it.
 */
package com.dorvobex.android.preferences;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dorvobex.R;
import com.dorvobex.android.home.HomeActivity;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.model.Chapter;
import com.dorvobex.model.Manga;
import com.dorvobex.service.ChapterService;
import com.dorvobex.service.MangaService;

import java.util.ArrayList;
import java.util.List;

public class NotificationPublisher extends BroadcastReceiver {

	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION = "notification";

	private Context context = null;
	private Intent intent = null;
	private PendingResult pendingResult = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(AndroidConstants.INFO_LABEL, "Favorite update scheduled task running...");
		this.context = context;
		this.intent = intent;
		// Keeps the broadcast, and so the process, alive until the task has finished it.
		this.pendingResult = goAsync();
		new FetchFavoriteUpdatesTask().execute();
	}

	/**
	 * Each broadcast creates a new task instance, so updatedChapters never carries over from an
	 * earlier run.
	 */
	private class FetchFavoriteUpdatesTask extends AsyncTask<Void, Void, Void> {

		private List<Chapter> updatedChapters = null;

		@Override
		protected Void doInBackground(Void... nothing) {
			MangaService mangaService = new MangaService(context);
			List<Manga> favoriteManga = mangaService.fetchFavoriteMangas();
			ChapterService chapterService = new ChapterService(context);
			try {
				// Cleared first so that if the fetch throws, the field stays null and
				// onPostExecute posts nothing.
				updatedChapters = null;
				updatedChapters = chapterService.fetchMangaChaptersUpdateJSON(favoriteManga);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void nothing) {
			// A null list (failed fetch) and an empty list both skip straight to finish, so no
			// notification is shown.
			if (updatedChapters != null && updatedChapters.size() > 0) {
				ChapterService chapterService = new ChapterService(context);
				MangaService mangaService = new MangaService(context);

				chapterService.insertChapters(updatedChapters);

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				List<Manga> mangas = new ArrayList<Manga>();
				// Collects each distinct manga once, matched by id with a linear scan; three
				// chapters from two manga give a list of two.
				for (Chapter chapter : updatedChapters) {
					boolean found = false;
					for (Manga manga : mangas) {
						if (manga.getIdManga() == chapter.getMangaId()) {
							found = true;
							break;
						}
					}
					if (!found)
						mangas.add(mangaService.fetchMangaById(chapter.getMangaId()));
				}

				String message;
				// With a single manga, the message names it and counts the chapters, and two new
				// chapters take the plural string; chapters from several manga get one generic
				// message.
				if (mangas.size() == 1) {
					message = mangas.get(0).getName() + context.getString(R.string.notification_message_has) + updatedChapters.size()
							+ context.getString(R.string.notification_message_new);
					if (updatedChapters.size() == 1)
						message += context.getString(R.string.notification_message_chapter);
					else
						message += context.getString(R.string.notification_message_chapters);
				} else {
					message = context.getString(R.string.notification_message_new_favorite_manga);
				}

				Notification notification = getNotification(message);
				// The fixed id of 0 makes a new notification replace the previous one instead of
				// stacking.
				notificationManager.notify(0, notification);

				Log.i(AndroidConstants.INFO_LABEL, "Favorite update scheduled task finished...");
			}
			// Runs on every path through this method and ends the goAsync broadcast, so the system
			// can release the process.
			pendingResult.finish();
		}

		private int getNotificationIcon() {
			// From Lollipop on, the silhouette icon is used in the status bar; older versions get
			// the full launcher icon.
			boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
			return useWhiteIcon ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher;
		}

		@SuppressWarnings("deprecation")
		private Notification getNotification(String content) {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle(context.getString(R.string.notification_title));
			builder.setContentText(content);
			builder.setSmallIcon(getNotificationIcon());

			Intent notificationIntent = new Intent(context, HomeActivity.class);
			notificationIntent.putExtra(AndroidConstants.OPENED_FROM_NOTIFICATION, true);
			// Activities above an existing HomeActivity are cleared, and with SINGLE_TOP that
			// instance receives the intent through onNewIntent instead of being recreated.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Keeps the low 28 bits of the clock, so the cast gives a non-negative int that
			// differs between runs and each PendingIntent gets its own request code.
			int requestID = (int) (System.currentTimeMillis() & 0xfffffff);
			PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);
			builder.setContentIntent(contentIntent);
			
			Notification notification = builder.build();
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			return notification;
		}
	}
}
