/*
 * Supplies list rows from EnhancedListItem objects while hiding items whose isVisible() is false.
 * Counts, positions and per-position lookups work over the visible items only, while getAllItems
 * and the notify pass reach every stored item. Each item names its own layout and fills its view
 * through initializeView. An optional array of layout ids maps those layouts to view types, so
 * recycled views match the item's layout. A selecting mode and a selection listener are kept on
 * the adapter, and the selection queries also skip hidden items.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	public interface OnSelectionChanged {
		void onSelectionChanged();
	}
	
    /**
     * Selecting mode, read back through isSelecting; changing it redraws the rows.
     */
    private boolean iSelecting = false;
	private OnSelectionChanged iOnSelectionChanged = null;
	/**
	 * Layout resource ids whose array index serves as the view type; an item whose layout is
	 * missing here gets the base class's view type.
	 */
	private int[] iLayoutViews;
	
    public EnhancedArrayAdapter(Context context) {
    	this(context, null);
    }
    
    /**
     * A null layout_views leaves view typing to the base class; the resource id 0 given to super
     * goes unused because getView inflates each item's own layout.
     */
    public EnhancedArrayAdapter(Context context, int[] layout_views) {
        super(context, 0, new ArrayList<EnhancedListItem>());
        iLayoutViews = layout_views;
    }
    
    @Override
    public void add(EnhancedListItem item) {
    	super.add(item);
    }
    
    @Override
    public int getCount() {
        // Only visible items are counted, so the list view treats hidden items as absent.
        int count = super.getCount(), items_count = 0;
        for (int i=0 ; i<count ; i++) {
    		EnhancedListItem item = super.getItem(i);
    		if (item.isVisible()) items_count++;
        }
        return items_count;
    }
    
    // Positions only count visible items
    @Override
    public EnhancedListItem getItem(int position) {
    	// Walks the stored items and decrements position at each visible one. With A visible, B
    	// hidden and C visible, position 1 drops to 0 at A and to -1 at C, so C is returned. Past
    	// the last visible item the method returns null.
    	int count = super.getCount();
    	for (int i=0 ; i<count ; i++) {
			EnhancedListItem item = super.getItem(i);
    		if (item.isVisible()) {
    			position--;
    			if (position < 0) return item;
    		}
    	}
    	return null;
    }
    
    public List<EnhancedListItem> getAllItems() {
    	List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
        int count = super.getCount();
        for (int i=0 ; i<count ; i++) items.add(super.getItem(i));
    	return items;
    }
    
    public List<EnhancedListItem> getItems() {
    	List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
        int count = super.getCount();
        for (int i=0 ; i<count ; i++) {
    		EnhancedListItem item = super.getItem(i);
    		if (item.isVisible()) items.add(item);
        }
    	return items;
    }
    
    public List<EnhancedListItem> getItems(int layout) {
    	List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
        int count = super.getCount();
        for (int i=0 ; i<count ; i++) {
        	// getItem takes visible positions, so any i beyond the visible count yields null,
        	// which the null check skips.
        	EnhancedListItem item = getItem(i);
        	if (item != null && item.getLayout() == layout) items.add(item);
        }
    	return items;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	return getItem(position).isEnabled();
    }
    
    public boolean isVisible(int position) {
    	return getItem(position).isVisible();
    }
    
    public void addAll(List<? extends EnhancedListItem> list) {
        if (list != null) for (EnhancedListItem row : list) add(row);
    }
    
    public void reload(List<? extends EnhancedListItem> list) {
    	// A null list leaves the adapter empty.
    	clear();
    	addAll(list);
    }
    
    @Override
    public int getViewTypeCount() {
    	return (iLayoutViews == null)?super.getViewTypeCount():iLayoutViews.length;
    }
    
    @Override
    public int getItemViewType(int position) {
    	if (iLayoutViews != null) {
	    	// The index of the item's layout in iLayoutViews becomes its view type; with no match
	    	// the loop falls through to the base class.
	    	int layout = getItem(position).getLayout();
	    	for (int i=0 ; i<iLayoutViews.length ; i++)
	    		if (iLayoutViews[i] == layout) return i;
    	}
    	return super.getItemViewType(position);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	EnhancedListItem item = getItem(position);
        if (view == null) {
        	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Inflation happens only when no view is supplied for reuse; a reused view is filled
    		// by initializeView as it is.
    		view = inflater.inflate(item.getLayout(),null);
        }
        item.initializeView(getContext(), view, position);
        return view;
    }
    
    public void setSelecting(boolean selecting) {
    	iSelecting = selecting;
    	notifyDataSetChanged();
    }
    
    public boolean isSelecting() {
    	return iSelecting;
    }
    
    /**
     * Calls the listener if one is set, without passing on the row or the flag.
     */
    public void selectionChanged(EnhancedListItem row, boolean selected) {
    	if (iOnSelectionChanged != null) {
    		iOnSelectionChanged.onSelectionChanged();
    	}
    }
    
    public void setOnSelectionChangedListener(OnSelectionChanged listner) {
    	iOnSelectionChanged = listner;
    }
    
    public List<EnhancedListItem> getSelectedItems() {
    	List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
    	int count = super.getCount();
    	for (int i=0 ; i<count ; i++) {
    		EnhancedListItem item = super.getItem(i);
    		if (item.isVisible() && item.isSelected()) items.add(item);
    	}
    	return items;
    }
    
    public boolean selectionExists() {
    	int count = super.getCount();
    	for (int i=0 ; i<count ; i++) {
    		EnhancedListItem row = super.getItem(i);
    		if (row.isVisible() && row.isSelected()) return true;
    	}
    	return false;
    }
    
    public boolean selectionSupported() {
    	int count = super.getCount();
    	for (int i=0 ; i<count ; i++) {
    		EnhancedListItem row = super.getItem(i);
    		if (row.isVisible() && row.isSelecteable()) return true;
    	}
    	return false;
    }
    
    @Override
    public void notifyDataSetChanged() {
        List<EnhancedListItem> list = getAllItems();
        // Every stored item, hidden ones included, gets isChanged called before observers are
        // notified.
        for (EnhancedListItem row : list) row.isChanged();
		super.notifyDataSetChanged();
    }
};
