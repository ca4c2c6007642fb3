/*
 * Builds in code a vertical page for one issue on top of IssueView: cover, title, date, a
 * scrolling synopsis and the grid action panel. The cover size is derived from the grid's item
 * size. The cover and synopsis share the height left after the views sized to their content.
 * getCoverSize answers the size set by updateUI.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.gridview.GridIssueActionPanelView;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.bibliotecanacional.ebooks.android.R;

/**
 * Page of one issue: a large cover, its name, date and synopsis, and its action panel.
 */
public class IssuePageCellView extends IssueView implements AFIGenItem<IssueKiosk> {

    /**
     * Set by updateUI; null until it has run.
     */
    private Point _coverSize;

    public IssuePageCellView(Context context) {
        super(context);
    }

    /**
     * @return the side margin of a page in pixels; pages overlap by it so the neighbouring covers
     *         show at the edges (wider in landscape)
     */
    public static int computePageMargin(Context context, int orientation) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 pixel wide portrait screen gives 129 (129.6 truncated); a 1920 pixel
        // wide landscape screen gives 480.
        float ratio = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.25f : 0.12f;
        return (int) (screenWidth * ratio);
    }

    @Override
    public int getXMLLayoutId() {
        return -1;
    }

    @Override
    protected void buildPanelView() {
        _panelView = new GridIssueActionPanelView(getContext());
    }

    @Override
    protected Point getCoverSize() {
        return _coverSize;
    }

    @Override
    public void updateUI() {
        IssueGridSizeManager sizes = IssueGridSizeManager.getInstance(getContext());
        // Pages show the cover at one and a half times its grid size
        _coverSize = new Point(sizes.getItemWidth() * 3 / 2, sizes.getItemHeight() * 3 / 2);
        int padding = Pixels.convertDipsToPixels(getContext(), 8);

        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setPadding(padding, padding, padding, padding);

        _coverView = new AsyncAnimImageView(getContext());
        _coverView.setId(R.id.AF_issueCover);
        // Zero height with weight 3, against the synopsis's weight 1, splits the height left after
        // title, date and panel 3 to 1: 400 spare pixels give 300 to the cover and 100 to the
        // synopsis.
        _coverView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f));
        // While the cover loads, the wait drawable shows, scaled to fit.
        _coverView.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        _coverView.getDefaultImageView().setImageResource(R.drawable.pb_wait);
        // Loaded covers get the drop shadow, which makes them wider and taller by the shadow
        // width.
        _coverView.getAsyncImageView().setImageProcessor(CoverManager.buildShadowImageProcessor(getContext()));

        TextView titleView = new TextView(getContext());
        titleView.setId(R.id.AF_issueTitle);
        titleView.setGravity(Gravity.CENTER);

        TextView dateView = new TextView(getContext());
        dateView.setId(R.id.AF_issueDate);
        dateView.setGravity(Gravity.CENTER);
        dateView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));

        ScrollView synopsisScroll = new ScrollView(getContext());
        // The synopsis scrolls inside its share of the height instead of pushing the panel off the
        // page.
        synopsisScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView synopsisView = new TextView(getContext());
        synopsisView.setId(R.id.AF_issueSynopsis);
        synopsisView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        synopsisScroll.addView(synopsisView);

        // The panel is made with the grid panel layout and built at once with updateUI, before the
        // page is added.
        _panelView = new GridIssueActionPanelView(getContext(), R.layout.issue_panelview_grid);
        _panelView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _panelView.updateUI();

        rootLayout.addView(_coverView);
        rootLayout.addView(titleView);
        rootLayout.addView(dateView);
        rootLayout.addView(synopsisScroll);
        rootLayout.addView(_panelView);
        addView(rootLayout);
    }

    @Override
    public void updateModel(IssueKiosk issue) {
        // Only hands the issue to IssueView.
        super.updateModel(issue);
    }
}
