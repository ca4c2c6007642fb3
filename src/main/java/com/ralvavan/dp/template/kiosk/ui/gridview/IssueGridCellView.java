/*
 * Grid cell for one issue, built in code rather than from an XML layout: a vertical layout with a
 * cover image above a GridIssueActionPanelView, sized from IssueGridSizeManager. updateUI builds
 * the view tree and sets the cover size that getCoverSize reports. updateModel then fills the
 * title and price for the bound issue. The price logic reads the section type from the view tag,
 * which IssueGridAdapter sets before binding.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.bibliotecanacional.ebooks.android.R;

public class IssueGridCellView extends IssueView implements AFIGenItem<IssueKiosk> {

    /**
     * Cover size, equal to the whole item size; null until updateUI has run.
     */
    private Point _imgSize;

    public IssueGridCellView(Context context) {
        super(context);
    }

    @Override
    public int getXMLLayoutId() {
        // Returns -1 as no layout resource; the views are built in updateUI instead.
        return -1;
    }

    @Override
    protected Point getCoverSize() {
        return _imgSize;
    }

    @Override
    protected void buildPanelView() {

        _panelView = new GridIssueActionPanelView(getContext());
    }

    @Override
    public void updateUI() {

        // Set the root view's params
        setLayoutParams(new AbsListView.LayoutParams(IssueGridSizeManager.getInstance(getContext()).getItemWidth(),
                IssueGridSizeManager.getInstance(getContext()).getItemHeight()));
        setBackgroundResource(R.drawable.afdptek_issues_item_bg_selector);

        // Get paddings
        int paddinV = Pixels.convertDipsToPixels(getContext(), 8);
        int paddinH = Pixels.convertDipsToPixels(getContext(), 4);

        // Create rootlayout
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        _imgSize = new Point();
        _imgSize.set(IssueGridSizeManager.getInstance(getContext()).getItemWidth(), IssueGridSizeManager
                .getInstance(getContext()).getItemHeight());
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp padding at the top and 4 dp at the sides, none at the bottom; the 4 dp sides match
        // the grid's own horizontal padding.
        rootLayout.setPadding(paddinH, paddinV, paddinH, 0);

        {
            // Cover view
            _coverView = new AsyncAnimImageView(getContext());
            // Weight 1 gives the cover whatever height is left after the panel takes its wrapped
            // height.
            _coverView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            _coverView.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
            _coverView.getDefaultImageView().setImageResource(R.drawable.pb_wait);
            _coverView.getAsyncImageView().setImageProcessor(CoverManager.buildShadowImageProcessor(getContext()));

            // panel view
            _panelView = new GridIssueActionPanelView(getContext(), R.layout.issue_panelview_grid);
            _panelView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The panel builds its own views before it is added to the cell.
            _panelView.updateUI();

            // set ids
            _coverView.setId(R.id.AF_issueCover);
            _panelView.setId(R.id.AF_issueButtonsPanelView);

            // Add to containers
            rootLayout.addView(_coverView);
            rootLayout.addView(_panelView);
        }

        // Add rootlayout
        addView(rootLayout);
    }

    @Override
    public void updateModel(IssueKiosk issue) {

        super.updateModel(issue);

        // Text
        if(_displaySetting.contentEquals("date")) {
            _titleView.setText(getFormatedDate());
        }else if(_displaySetting.contentEquals("subtitle")){
            Object subtitle = _issue.getMetaDatas().get("subtitle");
            _titleView.setText(subtitle != null ? String.valueOf(subtitle) : "");
        }else{
            _titleView.setText(_issue.getName());
        }
        int paddingTitlePriceLine = Pixels.convertDipsToPixels(getContext(), 18);
        _titleView.setGravity(Gravity.LEFT | Gravity.CENTER);
        _titleView.setPadding(paddingTitlePriceLine, 0, 0, 0);

        _priceView.setVisibility(View.VISIBLE);
        _priceView.setPadding(0, 0, paddingTitlePriceLine, 0);
        // Set by IssueGridAdapter on each binding; it must be a SectionType or null for this cast
        // to succeed.
        KioskIssuesController.SectionType tag = (KioskIssuesController.SectionType) getTag();

        // It's library or it's not free
        if ((tag == KioskIssuesController.SectionType.LIBRARY) || !issue.isFree()) {
            String value = "";

            if (!TextUtils.isEmpty(issue.getPrice())) {
                value = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);
            }

            // Library cells never show a price, and neither does a paid issue whose formatted
            // price is empty; the title then loses its side padding and is centred in the freed
            // space. For example, a paid issue in a LIBRARY section still hides its price.
            if((tag == KioskIssuesController.SectionType.LIBRARY) || StringUtils.isNullOrEmpty(value)) {
                _priceView.setVisibility(View.GONE);
                _priceView.setPadding(0, 0, 0, 0);
                _titleView.setGravity(Gravity.CENTER);
                _titleView.setPadding(0, 0, 0, 0);
            }else{
                _priceView.setText(value);
            }

        } else {
            _priceView.setText(com.ralvavan.stats.R.string.free);
        }

        if (_dateView != null) {
            // The date line stays hidden in grid cells, even when the title itself shows the date.
            _dateView.setVisibility(View.GONE);
        }

    }
}
