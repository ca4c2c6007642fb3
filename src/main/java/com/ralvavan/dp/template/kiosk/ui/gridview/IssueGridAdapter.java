package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

/**
 * T is the adapter's item type, not tied to the kiosk model class. It can be bound to any item
 * type.
 */
public class IssueGridAdapter<T> extends AFGenAdapter<T> {
	private IssueView.IssueActionListener _listener;

	public IssueView.IssueActionListener getListener() {
		return _listener;
	}

	public void setListener(IssueView.IssueActionListener listener) {
		_listener = listener;
	}

	private KioskIssuesController.SectionType _sectionType;

	public IssueGridAdapter(Context c, List<T> dataItems, Class<?> classItem, KioskIssuesController.SectionType sectionType) {

		super(c, dataItems, classItem);

		_sectionType = sectionType;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Every cell accepts clicks; no position is ever disabled.
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast requires the item class given to the constructor to produce IssueView
		// instances. The tag and listener are set on every call because convertView may be
		// recycled from another position. A new cell is built here so that it has its tag
		// before the base adapter binds it.
		if (convertView == null || !_classItem.isInstance(convertView)) {
			convertView = buildItemView(_context, _classItem);
		}
		convertView.setTag(_sectionType);
		IssueView v = (IssueView) super.getView(position, convertView, parent);
		v.setIssueActionListener(_listener);
		v.setPadding(0, KioskActionTab.ITEM_HEIGHT, 0 ,0);
		return v;
	}
}
