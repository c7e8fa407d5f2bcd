/*
 * Shows the settings screen and reacts to its preferences. The favorite-update checkbox starts or
 * cancels the alarm through NotificationScheduler, and the interval list reschedules it. A cache
 * entry deletes cached images after confirmation, and the external SD checkbox switches the image
 * loader configuration. prefSetFNIntervalFlag holds the last interval read or chosen and is shared
 * by the two notification listeners. Cache clearing keeps every file whose name is in the list of
 * downloaded page hashes from PageService.
 */
package com.dorvobex.android.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;

import com.dorvobex.R;
import com.dorvobex.android.application.DorvoBexApplication;
import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.download.DownloadManager;
import com.dorvobex.service.PageService;
import com.dorvobex.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * Interval in hours, kept as the string stored in preferences; it is parsed with
	 * Integer.parseInt, so it must hold a whole number.
	 */
	private String prefSetFNIntervalFlag = "1";
	private SharedPreferences sp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Seeded from the saved interval, with a default of one hour.
		prefSetFNIntervalFlag = sp.getString(AndroidConstants.PREF_NOTIFICATION_INTERVAL, "1");
		final ListPreference prefSetFNInterval = (ListPreference) findPreference(AndroidConstants.PREF_NOTIFICATION_INTERVAL);
		final CheckBoxPreference prefSetFN = (CheckBoxPreference) findPreference(AndroidConstants.PREF_NOTIFICATION);

		prefSetFN.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The click listener runs after the checkbox has toggled, so isChecked gives the
				// new state; unchecking cancels the alarm and disables the interval list.
				if (!prefSetFN.isChecked()) {
					NotificationScheduler.cancelSchedule(getActivity(), getActivity());
					prefSetFNInterval.setEnabled(false);
				} else {
					NotificationScheduler.startSchedule(getActivity(), getActivity(), Integer.parseInt(prefSetFNIntervalFlag));
					prefSetFNInterval.setEnabled(true);
				}
				return true;
			}
		});

		prefSetFNInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Reschedules only when the value actually changes; returning true lets the
				// preference store the new value.
				if (!prefSetFNIntervalFlag.equals(newValue.toString())) {
					prefSetFNIntervalFlag = newValue.toString();
					NotificationScheduler.startSchedule(getActivity(), getActivity(), Integer.parseInt(prefSetFNIntervalFlag));
				}
				return true;
			}
		});

		Preference actClearCache = findPreference("actClearCache");
		actClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_image_on_cache_title))
						.setMessage(getString(R.string.delete_image_on_cache_message))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteImagesOnCache();
							}
						}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).show();
				return true;
			}
		});

		CheckBoxPreference prefSetExternalSDCard = (CheckBoxPreference) findPreference(AndroidConstants.SAVE_TO_EXTERNAL_SD_PREF);
		// When no external path exists at creation, the option cannot be toggled at all.
		if (StorageUtils.getExternalPath() == null) {
			prefSetExternalSDCard.setEnabled(false);
		}
		prefSetExternalSDCard.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning the option on is refused when no external path exists or a download is
				// running, and returning false keeps the old value; turning it off is always
				// accepted.
				if (newValue instanceof Boolean) {
					Boolean boolVal = (Boolean) newValue;
					if (boolVal) {
						if (StorageUtils.getExternalPath() == null) {
							Snackbar.make(getActivity().findViewById(android.R.id.content),
									getString(R.string.no_valid_sd_card),
									Snackbar.LENGTH_LONG).show();
							return false;
						} else if (DownloadManager.isDownloading()) {
							Snackbar.make(getActivity().findViewById(android.R.id.content),
									getString(R.string.cannot_change_sd_card),
									Snackbar.LENGTH_LONG).show();
							return false;
						}
					}
					// Reached for both true and false once the change is accepted, so the image
					// loader follows the new choice.
					DorvoBexApplication.setImageLoaderConfiguration(boolVal);
				}
				return true;
			}
		});
	}

	private void deleteImagesOnCache(File dir, List<String> pageURLs) {
		// Deletes each file whose name matches no entry in pageURLs; with files a and b and a list
		// holding only b, only a is removed. Each file is compared against the whole list.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			boolean found = false;
			for (int j = 0; j < pageURLs.size(); j++) {
				if (files[i].getName().equals(pageURLs.get(j))) {
					found = true;
					break;
				}
			}
			if (!found)
				files[i].delete();
		}
	}

	/**
	 * Clears the image loader's cache directory and, when present, the SD card path. Any exception
	 * shows the failure Snackbar, and files deleted before it stay deleted.
	 */
	private void deleteImagesOnCache() {
		try {
			PageService pageService = new PageService(getActivity().getBaseContext());
			// These names are matched against cache file names, so downloaded pages survive the
			// clean-up.
			List<String> pageURLs = pageService.getAllDownloadedPagesURLAsHash();
			File internalCacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(getActivity());
			deleteImagesOnCache(internalCacheDir, pageURLs);
			// The external path is looked up again, and that directory is scanned only if it
			// exists.
			if (StorageUtils.getExternalPath() != null) {
				File externalCacheDir = new File(StorageUtils.getExternalPath());
				if (externalCacheDir.exists())
					deleteImagesOnCache(externalCacheDir, pageURLs);
			}
			Snackbar.make(getActivity().findViewById(android.R.id.content),
					getString(R.string.cache_deleted_success),
					Snackbar.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
			Snackbar.make(getActivity().findViewById(android.R.id.content),
					getString(R.string.cache_deleted_failed),
					Snackbar.LENGTH_LONG).show();
		}
	}

}
