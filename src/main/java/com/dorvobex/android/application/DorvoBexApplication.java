/*
 * Keeps the application context and one shared image loader configuration in static fields, both
 * set when the process starts. onCreate stores the context before it builds the configuration,
 * because both builder methods read it. When the user preference asks for external storage and an
 * external path is found, the disk cache uses the external path first and the internal cache
 * directory second. Otherwise only the internal cache directory is used.
 */
package com.dorvobex.android.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvobex.constants.AndroidConstants;
import com.dorvobex.utils.DoubleUnlimitedDiskCache;
import com.dorvobex.utils.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class DorvoBexApplication extends Application {

	private static Context context;
	private static ImageLoaderConfiguration imageLoaderConfiguration;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		setImageLoaderConfigurationFromPreference();
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static ImageLoaderConfiguration getImageLoaderConfiguration() {
		return imageLoaderConfiguration;
	}

	/**
	 * Rebuilds the configuration from the saved preference, so context must already have been set
	 * by onCreate.
	 */
	public static void setImageLoaderConfigurationFromPreference() {
		SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean prefSetExternalSDCard = sharedSettings.getBoolean(AndroidConstants.SAVE_TO_EXTERNAL_SD_PREF, AndroidConstants.SAVE_TO_EXTERNAL_SD_NO);
	    // A null external path forces the internal-only cache even when the preference is on.
	    if (prefSetExternalSDCard && StorageUtils.getExternalPath() != null) {
	    	setImageLoaderConfiguration(true);
		} else {
			setImageLoaderConfiguration(false);
		}	    
	}

	public static void setImageLoaderConfiguration(boolean saveToExternal) {
		File internalCacheDir = com.nostra13.universalimageloader.utils.StorageUtils
				.getCacheDirectory(context);
		if (saveToExternal) {			
			imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context).diskCache(
					new DoubleUnlimitedDiskCache(
							new File(StorageUtils.getExternalPath()),
							internalCacheDir)).build();
		} else {
			imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context).diskCache(
					new DoubleUnlimitedDiskCache(internalCacheDir)).build();
		}
	}
}
