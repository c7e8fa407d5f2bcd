package com.dorvobex.utils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

/**
 * Unlimited image disk cache over one or two folders. Images are written to the first folder; a
 * read finds the file in the first folder, else in the second one (where pages downloaded before a
 * storage switch stay).
 */
public class DoubleUnlimitedDiskCache extends UnlimitedDiskCache {

    public DoubleUnlimitedDiskCache(File cacheDir) {
        super(cacheDir);
    }

    /**
     * The base class also writes to secondDir when cacheDir cannot be created.
     */
    public DoubleUnlimitedDiskCache(File cacheDir, File secondDir) {
        super(cacheDir, secondDir);
    }

    @Override
    public File get(String imageUri) {
        File file = super.get(imageUri);
        if (!file.exists() && reserveCacheDir != null) {
            File second = new File(reserveCacheDir, fileNameGenerator.generate(imageUri));
            if (second.exists()) {
                return second;
            }
        }
        return file;
    }
}
