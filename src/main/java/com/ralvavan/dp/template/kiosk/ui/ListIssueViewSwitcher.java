/*
 * Holds two views of the same issue list, a grid and a swiping pager, and shows one at a time with
 * a fade. The constructor builds both adapters over the one shared list and the same action
 * listener, so a data change has to be pushed to both through notifyDataSetChange. The pager's
 * selected page is saved in SettingsManager on every selection and restored from there after each
 * data refresh. showId flips between the two children, and currentDisplayID tracks which one is
 * visible.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridAdapter;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePagerAdapter;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.viewpager.transformer.ZoomOutPageTransformer;
import com.bibliotecanacional.ebooks.android.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ListIssueViewSwitcher extends ViewSwitcher implements ViewPager.OnPageChangeListener {

    /**
     * Public ids passed to showId; they are separate from the child indexes below.
     */
    public static final int DISPLAY_MODE_GRID = 0x14;
    public static final int DISPLAY_MODE_PAGE = 0x15;

    /**
     * Child positions, matching the order of the addView calls in the constructor.
     */
    private static final int GRID_CHILD_INDEX = 0x00;
    private static final int PAGER_CHILD_INDEX = 0x01;

    private GridView _gridView;
    private ViewPager _pagerView;

    private IssueGridAdapter<Issue> _gridAdapter;
    private IssuePagerAdapter<Issue> _pagerAdapter;

    private List<Issue> _issuesList;

    /**
     * Starts as grid because the grid is child 0, which a ViewSwitcher shows first.
     */
    private int currentDisplayID = ListIssueViewSwitcher.DISPLAY_MODE_GRID;

    public ListIssueViewSwitcher(Context context, List<Issue> issuesList, IssueView.IssueActionListener listener, KioskIssuesController.SectionType sectionType) {
        super(context);

        _issuesList = issuesList;

        // Setup adapter
        _gridAdapter = new IssueGridAdapter<Issue>(context, _issuesList, IssueGridCellView.class, sectionType);
        _gridAdapter.setListener(listener);

        // Setup grid view
        _gridView = new GridView(context);
        _gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _gridView.setBackgroundColor(Color.TRANSPARENT);
        _gridView.setFastScrollEnabled(true);
        _gridView.setCacheColorHint(Color.TRANSPARENT);
        _gridView.setSelector(android.R.color.transparent);
        // Fading is on only when the resource string reads "true" in any letter case; any other
        // value turns it off.
        _gridView.setScrollbarFadingEnabled(context.getResources().getString(R.string.afdptek_public_scrollbars_fading_enable)
                .equalsIgnoreCase("true"));
        // Column width comes from the shared size manager, so columns match the width
        // IssueGridCellView gives itself; AUTO_FIT then fits as many columns as the width allows
        // and stretches them to fill what is left.
        _gridView.setColumnWidth(IssueGridSizeManager.getInstance(getContext()).getItemWidth());
        _gridView.setNumColumns(GridView.AUTO_FIT);
        _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        _gridView.setGravity(Gravity.CENTER);
        _gridView.setLongClickable(true);
        _gridView.setAdapter(_gridAdapter);
        int paddinH = Pixels.convertDipsToPixels(getContext(), 4);
        _gridView.setPadding(paddinH, 0, paddinH, 0);

        // setup pager adapter
        _pagerAdapter = new IssuePagerAdapter<Issue>(context, issuesList, IssuePageCellView.class);
        _pagerAdapter.setListener(listener);

        // setup pager view
        _pagerView = new ViewPager(context);
        _pagerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _pagerView.setBackgroundColor(Color.TRANSPARENT);
        // Set off screen page limit
        _pagerView.setOffscreenPageLimit(2);
        _pagerView.setAdapter(_pagerAdapter);
        _pagerView.setOnPageChangeListener(this);
        // Top padding equal to the tab item height keeps pages below that band; grid cells get the
        // same offset from IssueGridAdapter.
        _pagerView.setPadding(0, KioskActionTab.ITEM_HEIGHT, 0, 0);
        _pagerView.setPageTransformer(true, new ZoomOutPageTransformer());
        // The margin for the current orientation; onConfigurationChanged recomputes it.
        _pagerView.setPageMargin(-IssuePageCellView.computePageMargin(context, context.getResources().getConfiguration().orientation));

        // Added in child order without an index: adding at an index shows the wrong child
        addView(_gridView);
        addView(_pagerView);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Compute page margin for the new orientation
        int sideMargins = IssuePageCellView.computePageMargin(getContext(), newConfig.orientation);
        // A negative margin makes neighbouring pages overlap by sideMargins pixels instead of
        // being spaced apart.
        _pagerView.setPageMargin(-sideMargins);
    }

    /**
     * Refreshes both adapters, then moves the pager back to the saved page. The saved position is
     * used only if it lies in 0..count-1 and differs from the current page; for example, with 5
     * issues a saved 7 or -1 is ignored and the pager stays where it is.
     */
    public void notifyDataSetChange(int index) {
        _pagerAdapter.notifyDataSetChanged();
        _gridAdapter.notifyDataSetChanged();
        int lastPos = SettingsManager.getInstance(getContext()).getLastCoverFlowPosition();
        if(lastPos >= 0 && lastPos < _pagerAdapter.getCount())
            if(lastPos != _pagerView.getCurrentItem())
                _pagerView.setCurrentItem(lastPos);
    }

    /**
     * Any id other than the current one triggers showNext, which with two children alternates grid
     * and pager, so callers pass one of the two DISPLAY_MODE constants.
     */
    public void showId(int displayId) {
        if (displayId != currentDisplayID) {
            currentDisplayID = displayId;
            showNext();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Saving each selected page lets notifyDataSetChange restore it after the lists are
        // reloaded.
        SettingsManager.getInstance(getContext()).setLastCoverFlowPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
