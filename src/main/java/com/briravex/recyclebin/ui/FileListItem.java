/*
 * Shows one recycled file as a row of an enhanced list adapter: icon, name, size text, and either
 * a selection checkbox or a context-menu dropdown. Row data is computed lazily when the view is
 * bound and cached until isChanged clears the flag. The file's own icon is loaded once on a
 * background task and appears when the row is bound again, which the loader can trigger through
 * the adapter. Row clicks run the hosting activity's default action when it implements
 * FileListItemActivity and accepts this item. Long clicks and the dropdown open the activity's
 * context menu on the tapped view, and selection changes are reported to the adapter.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.recyclebin.R;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.utilities.Counter;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

public class FileListItem extends EnhancedListItem implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Shared by all items: each icon loader increases it when created and decreases it when
     * finished, and the adapter is refreshed only when that decrease returns true.
     */
    private static Counter iCounter = new Counter();

	/**
	 * Implemented by a hosting activity that offers a default action on row clicks;
	 * hasDefaultAction is asked once per item, in the constructor.
	 */
	public interface FileListItemActivity {
		public boolean hasDefaultAction(FileListItem item);
		public void executeDefaultAction(FileListItem item);
	}

    private final Activity iActivity;
    private final RecycledFile iRecycledFile;
    /**
     * Decided once in the constructor; when false, the row layout gets no click listener in either
     * mode.
     */
    private final boolean iAddDefaultAction;
    private boolean iDataLoaded;
    /**
     * Holds a Drawable or a Bitmap; initializeView checks the type and ignores any other object.
     */
    private Object iIconDrawable;
    /**
     * Set when loading starts rather than when it ends, so the loader starts at most once per item
     * even while the drawable is still null.
     */
    private boolean iIconDrawableLoaded;
    private int iIcon;
    private String iName;
    private String iDescription;
    private boolean iChecked;

    public FileListItem(Activity activity, EnhancedArrayAdapter adapter, RecycledFile recycled_file) {
    	super(adapter);
        iActivity = activity;
        iRecycledFile = recycled_file;
        iIconDrawableLoaded = false;
        iDataLoaded = false;
        iIconDrawable = null;
    	// The cast runs only after the instanceof check succeeds, so an activity without the
    	// interface simply yields false.
    	iAddDefaultAction = (iActivity instanceof FileListItemActivity) && ((FileListItemActivity) iActivity).hasDefaultAction(this);
    }

    protected void finalize() throws Throwable {
        iIconDrawable = null;
        super.finalize();
    }

    protected int getFileIconResource(RecycledFile recycled_file) { return ShowFileInfoDialog.getFileIconResource(getContext(), recycled_file); }

    // Returns the cached icon, or starts loading it in background on first call and returns null
    protected Object getFileIconDrawable(RecycledFile recycled_file) {
        // Locking on the item keeps two binds from both seeing the flag false and starting two
        // loaders.
        synchronized (this) {
            if (iIconDrawableLoaded) return iIconDrawable;
            iIconDrawableLoaded = true;
            (new FileListItemIconDrawableLoader()).execute();
        }
        // Callers get null until the load finishes, and keep the resource icon already set on the
        // view.
        return null;
    }

    protected String getFileName(RecycledFile recycled_file) { return recycled_file.getOriginalFile().getName(); }
    protected String getStringFileSize(RecycledFile recycled_file) { return ShowFileInfoDialog.getStringFileSize(getContext(), recycled_file); }
    
    /**
     * Fills the icon resource, name and size text from the overridable getters once, then reuses
     * them until isChanged clears iDataLoaded.
     */
    private void initialize() {
    	if (! iDataLoaded) {
    		iIcon = getFileIconResource(iRecycledFile);
    		iName = getFileName(iRecycledFile);
    		iDescription = getStringFileSize(iRecycledFile);
    		iDataLoaded = true;
    	}
    }
    
	@Override
	public void isChanged() {
		// Only the text and resource icon are recomputed on the next bind; the loaded drawable is
		// kept because iIconDrawableLoaded stays true.
		iDataLoaded = false;
	}

    public int getLayout() { return getBaseLayout(); }

    /**
     * Binds into a row view that may have held another item, so both branches set the
     * visibilities, tags and row-layout listeners, overwriting what was left before.
     */
    public void initializeView(Context context, View view, int position) {
    	initialize();
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(iIcon);
        Object file_icon_drawable = getFileIconDrawable(iRecycledFile);
        if (file_icon_drawable != null) {
            if (file_icon_drawable instanceof Drawable) ((ImageView) view.findViewById(R.id.icon)).setImageDrawable((Drawable) file_icon_drawable);
            else if (file_icon_drawable instanceof Bitmap) ((ImageView) view.findViewById(R.id.icon)).setImageBitmap((Bitmap) file_icon_drawable);
        }
        ((TextView) view.findViewById(R.id.name)).setText(iName);
        ((TextView) view.findViewById(R.id.description)).setText(iDescription);
        // Size text is null for rows such as the folder-up entry, and the description line is then
        // removed from the layout.
        view.findViewById(R.id.description).setVisibility((iDescription == null)?View.GONE:View.VISIBLE);
		// Checkbox mode needs both a selectable item and an adapter in selecting mode; otherwise
		// the dropdown is used.
		boolean show_checkbox = (isSelecteable() && iAdapter.isSelecting());
		if (show_checkbox) {
			view.findViewById(R.id.dropdown).setVisibility(View.GONE);
			// The listener is attached before setChecked; that call reaches onCheckedChanged
			// without a press and with a value equal to iChecked, so nothing changes.
			View checkbox = view.findViewById(R.id.checkbox);
			checkbox.setVisibility(View.VISIBLE);
			((CheckBox) checkbox).setOnCheckedChangeListener(this);
			((CheckBox) checkbox).setChecked(iChecked);
			checkbox.setTag(position);
		    View files_layout = view.findViewById(R.id.file_layout);
		    files_layout.setTag(position);
		    files_layout.setOnClickListener(iAddDefaultAction?this:null);
			// Long clicks are dropped while selecting, so the context menu cannot open in checkbox
			// mode.
			files_layout.setOnLongClickListener(null);
		} else {
			View dropdown = view.findViewById(R.id.dropdown);
			dropdown.setVisibility(isContextMenuAvailable()?View.VISIBLE:View.GONE);
			dropdown.setOnClickListener(this);
			dropdown.setTag(position);
			view.findViewById(R.id.checkbox).setVisibility(View.GONE);
		    View files_layout = view.findViewById(R.id.file_layout);
		    files_layout.setTag(position);
		    files_layout.setOnClickListener(iAddDefaultAction?this:null);
			files_layout.setOnLongClickListener(this);
		}
    }

    /**
     * The file_layout branch casts without checking, because this listener is only set there when
     * iAddDefaultAction is true, which required the interface. The dropdown view is registered
     * only while its context menu opens, so the menu is tied to the tapped view.
     */
    public void onClick(View view) {
    	if (view.getId() == R.id.file_layout) ((FileListItemActivity) iActivity).executeDefaultAction(this);
        else if (view.getId() == R.id.dropdown) {
            iActivity.registerForContextMenu(view);
            iActivity.openContextMenu(view);
            iActivity.unregisterForContextMenu(view);
        }
    }

    /**
     * Checkbox mode is re-evaluated at click time rather than taken from the bind; returning true
     * consumes the long press.
     */
    public boolean onLongClick(View view) {
    	boolean show_checkbox = (isSelecteable() && iAdapter.isSelecting());
		if ((! show_checkbox) && (view.getId() == R.id.file_layout)) {
    		iActivity.registerForContextMenu(view);
            iActivity.openContextMenu(view);
            iActivity.unregisterForContextMenu(view);
            return true;
        }
        return false;
    }

	public void onCheckedChanged(CompoundButton view, boolean checked) {
		if (view.getId() == R.id.checkbox) {
			// Only pressed changes count as user input: they update iChecked and tell the adapter,
			// and an unchanged value is ignored so no duplicate notification is sent.
			if (view.isPressed()) {
				if (iChecked != checked) {
					iChecked = checked;
					iAdapter.selectionChanged(this, iChecked);
				}
			} else if (checked != iChecked) {
				// Change not made by the user: restore the stored state
				view.setPressed(false);
				view.setChecked(iChecked);
			}
		}
	}

    public RecycledFile getRecycledFile() { return iRecycledFile; }

	/**
	 * Programmatic selection refreshes the list and reports to the adapter only when the value
	 * actually changes, so repeating the same value does nothing.
	 */
	public void setSelected(boolean selected) {
		if (iChecked != selected) {
			iChecked = selected;
			notifyDataSetChanged();
			iAdapter.selectionChanged(this, iChecked);
		}
	}

	public boolean isSelected() { return iChecked; }

	/**
	 * Loads the file's icon off the UI thread and writes the result straight into the outer item's
	 * iIconDrawable.
	 */
	private class FileListItemIconDrawableLoader extends AsyncTask<Void, Void, Boolean> {
		
		public FileListItemIconDrawableLoader() {
			iCounter.increase();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			iIconDrawable = ShowFileInfoDialog.getFileIconDrawable(getContext(), iRecycledFile);
			return (iIconDrawable != null);
		}
		
		@Override
		protected void onPostExecute(Boolean loaded) {
			// Runs on the UI thread; the adapter refresh depends on the shared counter's decrease,
			// which is given whether this load produced an icon.
			if (iCounter.decrease(loaded)) iAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Static, so the layout id is available without an item instance.
     */
    public static int getBaseLayout() { return R.layout.file_list_item; }
    protected boolean isContextMenuAvailable() { return true; }
    public boolean isSelecteable() { return true; }
}
