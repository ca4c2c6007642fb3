package com.ralvavan.utils.adapter;

/**
 * A view that {@link AFGenAdapter} builds for its items and binds to one item of type T.
 */
public interface AFIGenItem<T> {

    /**
     * @return the layout the view inflates, or -1 when it builds itself in code
     */
    int getXMLLayoutId();

    /**
     * Refreshes the view's look, independently of its item.
     */
    void updateUI();

    /**
     * Binds the view to an item.
     */
    void updateModel(T item);
}
