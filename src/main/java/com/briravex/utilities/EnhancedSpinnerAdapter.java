/*
 * Adapts a set of id-to-text pairs for an Android Spinner. Items live in a SparseArray, so a
 * position is an index into its key-sorted order, and getItemId gives back the key at that
 * position. Each call to getView or getDropDownView inflates a fresh row and shows the text
 * through StringUtilities.reduce, with a shorter limit for the closed spinner than for the
 * drop-down list. addItem updates storage and then calls every registered observer in turn, which
 * is how an attached widget learns to refresh.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.recyclebin.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter  {
	private static final int MAX_SHORT_TITLE_LENGTH = 25, MAX_DROP_DOWN_TITLE_LENGTH = 40;
	public static final int NO_ITEM = -1;

	private Context iContext;
	private SparseArray<String> iItems; 
	private List<DataSetObserver> iObservers;
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		super();
		iContext = context;
		// The given pairs are copied into a new array, so later changes to the caller's array do
		// not reach this adapter.
		iItems = new SparseArray<String>();
		if(items != null) {
			for(int i=0;i<items.size();i++) iItems.put(items.keyAt(i), items.valueAt(i));
		}
		iObservers = new ArrayList<DataSetObserver>();
	}

	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if(items != null) {
			// Ids are list indexes, so the list a, b becomes id 0 for a and id 1 for b.
			for(int i=0;i<items.size();i++) iItems.put(i, items.get(i));
		}
	}

	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if(items != null) {
			for(int i=0;i<items.length;i++) iItems.put(i, items[i]);
		}
	}

	/**
	 * The list and array constructors chain through this one to create empty storage and the
	 * observer list before they fill in items.
	 */
	EnhancedSpinnerAdapter(Context context) {
		this(context, (SparseArray<String>) null);
	}

	public int addItem(int id, String value) {
		iItems.put(id, value);
		notifyDataSetChanged();
		return iItems.size()-1;
	}
	
	public void addItem(String value) {
		// Uses the current count as the id: with ids {0, 5} the new value gets id 2. If an item
		// already has an id equal to the count, put overwrites that item.
		addItem(iItems.size(), value);
	}

	@Override
	public int getCount() {
		return iItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Position is an index in ascending id order, not the id itself; with ids {3, 1}, position
		// 0 holds id 1.
		return iItems.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return iItems.keyAt(position);
	}

	/**
	 * Linear scan over positions. Returns NO_ITEM when the id is absent.
	 */
	public int getItemIndex(long id) {
		for (int i=0;i<iItems.size();i++) {
			if (iItems.keyAt(i) == id) return i;
		}
		return NO_ITEM;
	}

	public int getItemIndex(String value){
		for (int i=0;i<iItems.size();i++) {
			if (iItems.valueAt(i).equals(value)) return i;
		}
		return NO_ITEM;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convert_view, ViewGroup parent) {
		// A new row is inflated on every call, and convert_view is not reused.
		View view = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_SHORT_TITLE_LENGTH));
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return android.R.layout.simple_spinner_item;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The lock keeps add, remove and notify from interleaving; a null or already registered
		// observer is ignored.
		synchronized (iObservers) {
			if ((observer != null) && (!iObservers.contains(observer))) iObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}

	public void notifyDataSetChanged() {
		synchronized (iObservers) {
			// Observers run on the calling thread while the lock is held.
			for(DataSetObserver observer : iObservers) observer.onChanged();
		}
	}

	@Override
	public View getDropDownView(int position, View convert_view, ViewGroup parent) {
		View view = ((LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return view;
	}

	public List<Integer> getIdentifiers() {
		List<Integer> result = new ArrayList<Integer>();
		// Ids come back in position order, matching getValues index for index.
		for (int i=0;i<iItems.size();i++) result.add(iItems.keyAt(i));
		return result;
	}

	public List<String> getValues() {
		List<String> result = new ArrayList<String>();
		for (int i=0;i<iItems.size();i++) result.add(iItems.valueAt(i));
		return result;
	}
}
