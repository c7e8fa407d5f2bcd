/*
 * Shows a manga cover full screen in a zoomable view, loading the image from the URL passed in the
 * launching intent. The same push-down animation pair used when opening this screen is played
 * again when leaving it.
 */
package com.dorvobex.android.manga.description;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorvobex.R;
import com.dorvobex.android.theme.ThemeFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class CoverImageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ThemeFactory.setTheme(this);
        setContentView(R.layout.activity_cover_full);

        // fetch extra data from bundle
        Bundle extras = getIntent().getExtras();
        // The key must match the one the description fragment stores when it opens this screen; a
        // missing key gives a null URL, which shows the broken-image placeholder.
        String coverURL = extras.getString("coverURL");

        DisplayImageOptions dOption = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_broken_image)
                .showImageOnFail(R.drawable.ic_broken_image)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();

        ImageLoader imageLoader = ImageLoader.getInstance();

        PhotoView coverManga = (PhotoView) findViewById(R.id.cover_full);

        imageLoader.displayImage(coverURL, coverManga, dOption);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Called after the superclass so it replaces the default exit animation.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

    }

}
