/*
 * Opens a downloaded issue from the folder named by the intent and pages through its images with a
 * ViewPager. onCreate loads the ZaveDocument once and keeps the page files found on disk in
 * _pages. The title comes from the intent, or from the document when the intent gives none. The
 * inner adapter reads _pages and builds one ImageView per page on demand, decoding each image
 * through decodePage. When no page can be read, the screen shows a centred message instead of the
 * pager.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bibliotecanacional.ebooks.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of a downloaded issue in reading order, one page a screen. A multi-part issue
 * shows the pages fetched so far.
 */
public class ReaderActivity extends Activity {

    /** Folder of the unzipped zave */
    public static final String EXTRA_ZAVE_PATH = "extra_zave_path";
    /** Name of the issue, shown as the title */
    public static final String EXTRA_ISSUE_NAME = "extra_issue_name";

    /**
     * Files of the pages to show, in reading order. The adapter's count and positions index this
     * list, so it is set before the adapter exists and is not changed afterwards.
     */
    private List<File> _pages = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_ISSUE_NAME);
        try {
            ZaveDocument document = ZaveDocument.load(getIntent().getStringExtra(EXTRA_ZAVE_PATH));
            _pages = document.getAvailablePages();
            if (title == null) {
                title = document.getTitle();
            }
        } catch (IOException e) {
            // A missing or unreadable documentInfo.xml leaves no pages, which leads to the empty
            // message below rather than a crash.
            _pages = new ArrayList<File>();
        }
        if (title != null) {
            setTitle(title);
        }
        // Also reached by a readable document whose listed page files are all absent.
        if (_pages.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setGravity(Gravity.CENTER);
            empty.setText(R.string.app_reader_no_pages);
            setContentView(empty);
            return;
        }
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagesAdapter());
        setContentView(pager);
    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView page = new ImageView(ReaderActivity.this);
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The bitmap is decoded on the UI thread each time the pager instantiates the page;
            // destroyItem only removes the view.
            page.setImageBitmap(decodePage(_pages.get(position)));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Decodes a page at no more than about twice the screen's size.
     */
    private Bitmap decodePage(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // The longer screen side bounds the decode, so turning the device does not call for
        // another size.
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        // Doubles the sample while halving again would still leave the longer side at least twice
        // the screen. A 4000 px page on a 1000 px screen gives 4000/2 = 2000 ≥ 2000, so the sample
        // becomes 2; then 4000/4 = 1000 < 2000 stops, decoding at 2000 px. An unreadable file
        // leaves the bounds at zero or below, so the sample stays 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= screen * 2) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
