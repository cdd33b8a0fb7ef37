/*
 * Base for rows of an EnhancedArrayAdapter list: each item holds the adapter that owns it and
 * reaches its Context and change notification through it. Each item also has a visibility flag
 * that starts true, and subclasses supply the layout, fill the inflated view and report selection.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	protected EnhancedArrayAdapter iAdapter;
	private boolean iVisible;

	protected EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
		iVisible = true;
	}

	protected Context getContext() {
		return iAdapter.getContext();
	}

	protected void notifyDataSetChanged() {
		iAdapter.notifyDataSetChanged();
	}

	public boolean isVisible() {
		return iVisible;
	}

	public void setVisible(boolean visible) {
		iVisible = visible;
	}

	public abstract int getLayout();
	public abstract void initializeView(Context context, View view, int position);
	
	@SuppressWarnings("static-method")
	public void isChanged() {}
	
	public abstract boolean isSelecteable();
	public abstract boolean isSelected();

	/**
	 * Every item counts as enabled unless a subclass overrides this.
	 */
	@SuppressWarnings("static-method")
	public boolean isEnabled() {
		return true;
	}
}
