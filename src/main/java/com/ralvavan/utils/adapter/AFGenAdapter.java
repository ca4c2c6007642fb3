/*
 * Adapts a list to views of a given class: getView reuses a recycled view only if it has that
 * class, otherwise builds one through the class's public (Context) constructor by reflection. It
 * then binds the view with AFIGenItem.updateModel. The class must therefore both extend View and
 * implement AFIGenItem.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter whose item views are instances of a given {@link AFIGenItem} view class, built with its
 * (Context) constructor and bound to the item of their position.
 */
public class AFGenAdapter<T> extends BaseAdapter {

    protected Context _context;
    protected List<T> _dataItems;
    protected Class<?> _classItem;

    public AFGenAdapter(Context context, List<T> dataItems, Class<?> classItem) {
        _context = context;
        _dataItems = dataItems;
        _classItem = classItem;
    }

    @Override
    public int getCount() {
        // Reads the list live, so changes to it show once the adapter is told of them.
        return _dataItems.size();
    }

    @Override
    public T getItem(int position) {
        return _dataItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so an id changes when items before it are added or removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view of another class is not reused.
        if (view == null || !_classItem.isInstance(view)) {
            // Built views are not cached here; the list view hands them back as convertView.
            view = buildItemView(_context, _classItem);
        }
        ((AFIGenItem<T>) view).updateModel(getItem(position));
        return view;
    }

    /**
     * Builds a view of the item class through its (Context) constructor.
     */
    public static View buildItemView(Context context, Class<?> classItem) {
        try {
            // getConstructor finds only public constructors; any reflection failure, or a class
            // that is not a View, ends as the IllegalArgumentException below.
            return (View) classItem.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot build an item view of " + classItem.getName(), e);
        }
    }
}
