package com.dorvobex.utils;

import android.content.Context;

import com.dorvobex.android.application.DorvoBexApplication;

import java.io.File;

public class StorageUtils {

    /**
     * This method gets the app's cache directory on the secondary external storage
     * @return the directory path, or null if there is no secondary storage
     */
    public static String getExternalPath(){
        Context context =  DorvoBexApplication.getContext();
        File[] storages = context.getExternalCacheDirs();
        // Index 0 is the primary storage; index 1 is the first secondary volume, whose entry is
        // null while that volume is unavailable.
        if(storages.length>1 && storages[1] != null){
            return storages[1].toString();
        }
        return null;
    }
}
