/*
 * Adapts a list to a ViewPager. Each page is a new view of the class given to the constructor,
 * built through AFGenAdapter and filled with its item. Issue views are also given the action
 * listener. The adapter keeps the caller's list itself, so a change to it shows after
 * notifyDataSetChanged, when every page is rebuilt.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.List;

/**
 * Pager adapter showing each item in a page view of the given {@link AFIGenItem} class.
 */
public class IssuePagerAdapter<T> extends PagerAdapter {

    private Context _context;
    private List<T> _items;
    /**
     * Must implement AFIGenItem for the item type, or the cast in instantiateItem fails.
     */
    private Class<?> _classItem;
    private IssueView.IssueActionListener _listener;

    public IssuePagerAdapter(Context context, List<T> items, Class<?> classItem) {
        _context = context;
        _items = items;
        _classItem = classItem;
    }

    public void setListener(IssueView.IssueActionListener listener) {
        // Only pages built later receive it; pages already built keep the listener they got.
        _listener = listener;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        View view = AFGenAdapter.buildItemView(_context, _classItem);
        ((AFIGenItem<T>) view).updateModel(_items.get(position));
        if (view instanceof IssueView) {
            ((IssueView) view).setIssueActionListener(_listener);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key: instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt on every data change so they show the items' current state
        return POSITION_NONE;
    }
}
