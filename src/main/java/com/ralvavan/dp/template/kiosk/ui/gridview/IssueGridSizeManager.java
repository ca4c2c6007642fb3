/*
 * Computes a grid cell's size and its text sizes once, from the device type and the configured
 * cover orientation, and shares them through one lazily created instance. The grid view and every
 * cell read their sizes from it, so a setter changes the values seen by all later callers.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.bibliotecanacional.ebooks.android.R;

public class IssueGridSizeManager {
	
	private static IssueGridSizeManager sInstance;
	
	private Context _context;
	
	private int _itemWidth;
	private int _itemHeight;
	private int _titleTextSize;
	private int _priceTextSize;
	
	private boolean _isVerticalCover;
	private boolean _isHorizontalCover;
	
	public static IssueGridSizeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IssueGridSizeManager(context);
        }
        return sInstance;
	}
	
	private IssueGridSizeManager(Context context) {
	    
        // The application context is kept so the shared instance does not hold on to the first
        // caller's context.
        _context = context.getApplicationContext();
        
		// The cover counts as vertical only when the resource reads "vertical" in any case;
		// setHorizontalCover later changes only the horizontal flag.
		_isVerticalCover = _context.getResources().getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical");	
		_isHorizontalCover = !_isVerticalCover;
        if (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.TABLET) {
            // Tablet cells are 296 x 396 dp, or 296 x 456 dp with vertical covers after the extra
            // 60 dp.
            _itemWidth = Pixels.convertDipsToPixels(_context, 296);
            _itemHeight = Pixels.convertDipsToPixels(_context, 396);
            if(_isVerticalCover)
                _itemHeight += Pixels.convertDipsToPixels(_context, 60);
            // Text sizes are stored as plain numbers; the unit is left to whoever applies them.
            _titleTextSize = 22;
            _priceTextSize = 18;
        } else {
            // Phone cells are 220 x 300 dp, or 220 x 340 dp with vertical covers after the extra
            // 40 dp.
            _itemWidth = Pixels.convertDipsToPixels(_context, 220);
            _itemHeight = Pixels.convertDipsToPixels(_context, 300);
            if(_isVerticalCover)
                _itemHeight += Pixels.convertDipsToPixels(_context, 40);
            _titleTextSize = 16;
            _priceTextSize = 14;
        }

	}
	
	public int getItemWidth() {
		return _itemWidth;
	}
	public void setItemWidth(int itemWidth) {
		_itemWidth = itemWidth;
	}
	public int getItemHeight() {
		return _itemHeight;
	}
	public void setItemHeight(int itemHeight) {
		_itemHeight = itemHeight;
	}
	public boolean isHorizontalCover() {
		return _isHorizontalCover;
	}
	public void setHorizontalCover(boolean isHorizontalCover) {
		_isHorizontalCover = isHorizontalCover;
	}
	public int getTitleTextSize() {
		return _titleTextSize;
	}
	public void setTitleTextSize(int titleTextSize) {
		_titleTextSize = titleTextSize;
	}
	public int getPriceTextSize() {
		return _priceTextSize;
	}
	public void setPriceTextSize(int priceTextSize) {
		_priceTextSize = priceTextSize;
	}
	
}
