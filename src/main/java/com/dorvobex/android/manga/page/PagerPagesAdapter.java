/*
 * Feeds a ViewPager with one chapter's pages, framed by edge slots that the activity uses to
 * change chapter. Pager position 0 is a leading slot, positions 1 to n hold the n pages, and
 * position n+1 is a trailing slot that exists only while lastChapter is false. Each page view
 * loads its image URL through the shared ImageLoader, and a tap on it toggles the header menu
 * found in the activity's layout. The activity keeps currentPosition and the chapter number up to
 * date, then calls the two label setters to refresh the header text.
 */
package com.dorvobex.android.manga.page;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.dorvobex.R;
import com.dorvobex.model.Page;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PagerPagesAdapter extends PagerAdapter {

    private List<Page> pages;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Shows a loading drawable while fetching, the broken-image drawable for an empty URI or a
     * failed load, and caches images in memory and on disk.
     */
    private DisplayImageOptions dOption = null;
    private final ImageLoader imageLoader;
    /**
     * Pager position, so 1 is the first page; it feeds the page label.
     */
    private int currentPosition = 0;
    /**
     * Starts false, so the first tap hides the header.
     */
    private boolean show;
    private boolean firstChapter;
    private boolean lastChapter;

    private View menuHeader;
    private View menuFooter;
    private TextView chapterLabel;
    private TextView pageLabel;
    private String chapterNumber;

    private AdView adView;

    /**
     * The header and both labels are looked up in the activity's view tree, so the activity must
     * already have set a content view holding menu_header. Otherwise the header lookup returns
     * null and the label lookups throw.
     */
    public PagerPagesAdapter(Activity activity, List<Page> pages, int chapterNumber, ViewPager mViewPager) {
        this.chapterNumber = chapterNumber + "";
        this.pages = pages;
        this.mContext = activity.getBaseContext();
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.dOption = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loading).showImageForEmptyUri(R.drawable.ic_broken_image).showImageOnFail(
                R.drawable.ic_broken_image).cacheInMemory(true).cacheOnDisk(true).build();
        imageLoader = ImageLoader.getInstance();
        //initialize top menu and page number/chapter number fields
        this.menuHeader = activity.findViewById(R.id.menu_header);
        this.chapterLabel = (TextView) menuHeader.findViewById(R.id.chapter_label);
        this.pageLabel = (TextView) menuHeader.findViewById(R.id.page_label);
        this.adView = (AdView) activity.findViewById(R.id.adView);
        this.currentPosition = 1;
    }

    protected void setChapterLabelText() {
        chapterLabel.setText(mContext.getString(R.string.chapter) + ": " + chapterNumber);
    }

    protected void setPageLabelText() {
        // With currentPosition 3 and 20 pages the label reads "<page>: 3/20".
        pageLabel.setText(mContext.getString(R.string.page) + ": " + currentPosition + "/" + pages.size());
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged rebuild all live page views, which is how
        // the activity shows page data that changed after a view was built.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // With 10 pages there are 12 positions (0 to 11) in a middle chapter, and 11 in the last
        // chapter, which has no trailing slot.
        return pages.size() + 1 + (lastChapter ? 0 : 1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        // Edge slots get an inflated view that is never attached, so they show as blank; the
        // activity reacts to them in its page change listener.
        if(position != 0 && position != pages.size() + 1) {
            final PhotoView imageView = (PhotoView) itemView.findViewById(R.id.manga_page);

            // Pager position p maps to list index p - 1. The URL is read only here, so later
            // changes to a Page show once the view is rebuilt.
            imageLoader.displayImage(pages.get(position - 1).getPageUrl(), imageView, dOption);

            imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    display();
                }
            });

            container.addView(itemView);
        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((PhotoView) object);
    }

    private void display() {
        // show true means the header is hidden: it slides down from one header height above into
        // place and becomes visible. Otherwise it slides up and is set GONE. setFillAfter keeps
        // the final transform, and show flips after each tap.
        if (show) {
            TranslateAnimation animate = new TranslateAnimation(0, 0, -menuHeader.getHeight(), 0);
            animate.setDuration(500);
            animate.setFillAfter(true);
            menuHeader.startAnimation(animate);
            menuHeader.setVisibility(View.VISIBLE);
        } else {
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -menuHeader.getHeight());
            animate.setDuration(500);
            animate.setFillAfter(true);
            menuHeader.startAnimation(animate);
            menuHeader.setVisibility(View.GONE);
        }
        show = !show;
    }

    public boolean isFirstChapter() {
        return firstChapter;
    }

    public void setFirstChapter(boolean firstChapter) {
        this.firstChapter = firstChapter;
    }

    public boolean isLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(boolean lastChapter) {
        this.lastChapter = lastChapter;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setChapterNumber(String chapterNumber) {
        this.chapterNumber = chapterNumber;
    }
}
